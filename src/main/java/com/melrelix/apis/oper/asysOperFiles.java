package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * asysOperFiles defines a set of methods for retrieving a text file from and 
 * uploading a file to a running Connect Platform node.
 * When m_saveOrg is set, the raw data returned from the server is stored in m_xmlData. 
 */
public class asysOperFiles extends asysApiBase
{
  private asysParmList m_file = null;
  /**
   * Tells xmitResponse how to read the reply for the last request sent.
   */
  private final static int GETTEXT = 1;
  private final static int UPLOADFILE = 2;
  private int m_op;

 /**
  * Construct asysOperFiles for the given connection.
  * @param c connection to use.
  * @param saveOrg whether to keep the raw response data.
  */
  public asysOperFiles(asysConnectBase c, boolean saveOrg)
  {
    super();
    setConnect(c);
    m_saveOrg = saveOrg;
  }

  /**
   * Retrieve the text of a file from the Connect server.
   *
   * @param name the name of the file to retrieve.
   * @param maxLines the number of lines to retrieve.
   * @return int error code.
   */
  public int retrieveText(String name, int maxLines)
  {
      m_op = GETTEXT;
      asysTransact t = newTransact(asysCmnd.CONTROL_GETTEXTFILE, "CONTROL");
      // The line limit travels as the value, in decimal text.
      asysParmNameValue p = new asysParmNameValue(name,Integer.toString(maxLines));
      t.m_parm = p;
      return xmit(t);
  }

  /**
   * Upload a local file to the Connect Platform node.
   *
   * @param src the file to be uploaded including the path.
   * @param dest destination file name to be used on the Connect Platform node.
   * @return int error code.
   */
  public int uploadFile(String src, String dest)
  {
    m_op = UPLOADFILE;
    asysParmFile pf = new asysParmFile();

    try {
      File f = new File(src);
      FileInputStream fis = new FileInputStream(f);
      pf.m_srcFile = src;
      pf.setStream(fis);
      pf.m_size = f.length();
      pf.m_localFile = dest;
    } catch (FileNotFoundException fnf) { setLastError("File " + src + " not found"); return RCODE_FILENOTFOUND; }

    asysTransact t = newTransact(asysCmnd.CONTROL_UPLOADFILE, "CONTROL");
    // Type 3 marks the transaction as carrying a file stream in m_data rather than in m_parm.
    t.m_type = 3;
    t.m_data = pf;
    return xmit(t);
  }

  /**
   * Process transaction response data.
   * 
   * @param t response transaction
   * @return int error code. 
   */
  @Override
  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0) 
    {
      this.setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    }

    if (m_op == GETTEXT) {
 	  // The list is stored even on a nonzero return code.
 	  m_file  = (asysParmList) t.m_data;
      setList(m_file);
    } else if (m_op == UPLOADFILE) {

    }

    if (m_saveOrg) m_xmlData = t.m_orgData;
    return t.m_rCode;
  }

  
}
