/*
 * Fetches server properties or a server file and exposes them, the properties as name/value rows
 * and the file as a byte stream. m_op decides whether a successful reply fills m_data or m_iFile.
 * The getters and makeFileStream therefore need the matching retrieve call to have succeeded
 * first.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

public class asysProcMisc extends asysApiBase {
  private int m_op;
  private asysParmResult m_data = null;
  private asysParmList m_iFile = null;

  public asysProcMisc(asysConnectBase c,boolean saveOrg) {
    setConnect(c);
    m_saveOrg = saveOrg;
  }


  // retrieveProperties
  public int retrieveProperties() {
    m_op = 1;
    // The properties command is the transaction's own command, with no parameter table.
    asysTransact t = newTransact(asysCmnd.PROCESS_ADM_GETPROPS,"PROCESS");
    return(xmit(t));

  } // retrieveProperties


  // retrieveFile
  public int retrieveFile(String serverFile) {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_GETFILE);
    p.setValue("file",serverFile);

    return(xmit(t));

  } // retrieveFile


  // xmitResponse
  @Override
  public int xmitResponse(asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);

    } else {
      if (m_op == 1) {
        m_data = (asysParmResult)t.m_data;

      } else if (m_op == 2) {
        m_iFile = (asysParmList)t.m_data;
      }

      // Unlike the collection classes here, this class saves the original reply only on success.
      if (m_saveOrg)
        m_xmlData = t.m_orgData;
    }

    return(t.m_rCode);

  } // xmitResponse


  // getPropCount
  public int getPropCount() {
    return(m_data.count());

  } // getPropCount


  // getPropName
  public String getPropName(int idx) {
    asysParmVector prop = m_data.get(idx);
    // Column 0 holds the name and column 1 holds the value.
    return(prop.get(0));

  } // getPropName


  // getPropValue
  public String getPropValue(int idx) {
    asysParmVector prop = m_data.get(idx);
    return(prop.get(1));

  } // getPropValue


  // makeFileStream
  public ByteArrayInputStream makeFileStream() {
    try {
      StringWriter xml = new StringWriter(2000);
      int i;

      // Each line value is written followed by CRLF, so n lines give n line breaks, including one
      // after the last line.
      for(i = 0;i < m_iFile.count();i++) {
        asysParmNameValue row = (asysParmNameValue)m_iFile.get(i);
        xml.write(row.m_value);
        xml.write("\r\n");
      }

      // The text is encoded with Java's "Unicode" charset, which is UTF-16 with a byte-order mark.
      // Any exception, such as no file having been retrieved, yields null.
      return(new ByteArrayInputStream(xml.toString().getBytes("Unicode")));

    } catch (Exception e) {

      return(null);
    }

  } // makeFileStream

} // asysProcMisc
