/*
 * Holds user elements fetched from a data engine, filled by one of two requests.
 * retrieve(elementId) turns each reply row into an asysUsrElement appended to m_elements, while
 * retrieveElementsByVol keeps the reply as a row-addressable asysDataResult in m_results.
 * xmitResponse reads the reply according to m_op, which the last request set. getCollCount and
 * getCollObject read m_results while it is open and fall back to m_elements otherwise, so close()
 * decides which of the two stores callers see.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysUsrElementColl extends asysApiBase {
  /**
   * Request kind remembered for xmitResponse: 1 is the element-contents list, 2 is the by-volume
   * result set.
   */
  private int m_op;
  private String m_engine = null;
  private asysDataResult m_results = null;
  
  public Vector m_elements = new Vector();
  
  public asysUsrElementColl (asysConnectBase c,boolean saveOrg) {
    setConnect(c);
    m_saveOrg = saveOrg;
  }

  public void close () {
    if (m_results != null) {
      m_results.close();
      m_results = null;
    }
  }
  
  public int retrieveElementsByVol (String volumeId,String engine) {
    m_op = 2;
    m_engine = engine;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.NATIVE_USR_GETELEMENTSBYVOL);
    p.setValue("vid",volumeId);
    return xmit(t);
  }
  public int retrieve (String elementId) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,elementId,asysCmnd.NATIVE_USR_GETELEMENTCONTENTS);
    p.setValue("eid",elementId);
    p.setValue("islist","0");
    int ret = xmit(t);
    if (ret == 0) {
      for (int i=0;i<m_elements.size();i++) {
        asysUsrElement e = (asysUsrElement) m_elements.elementAt(i);
        // After a successful list load, only elements from container source "3" whose description
        // still equals their short ID get an extra property fetch, one call per such element.
        if (e.m_containerSource.equals("3") && e.getShortID().equals(e.m_descr)) {
          e.retrieveProps("",false,false);
        }
      }
    }
    return ret;
  }
  
  public int xmitResponse (asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
    } else {
      // Closing any earlier result set first makes getCollCount and getCollObject fall back to
      // m_elements for list replies.
      close();
      if (m_op == 1) {
        // element list
        asysParmResult res = (asysParmResult) t.m_data;
        for (int i=0;i<res.count();i++) {
          asysParmVector row = res.get(i);
          asysUsrElement e = new asysUsrElement(getConnect());
          
          e.m_elementId = row.get(0);
          e.m_descr = row.get(3);
          e.m_userSClass = row.get(4);
          e.m_eClassId = row.get(5);
          e.m_containerSource = row.get(6);
          
          // A blank or whitespace-only class is shown as "N/A".
          if (e.m_userSClass.trim().length() == 0) {
            e.m_userSClass = "N/A";
          }
          // For source "3" the description and class come from the element ID itself, e.g.
          // "A::/x/y/name:v::CLS" gives class "CLS", then the middle "/x/y/name:v" is cut at ":"
          // to "/x/y/name", its edge slashes are stripped, and the last path part "name" becomes
          // the description.
          if (e.m_containerSource.equals("3")) {
            int pos;
            pos = e.m_elementId.indexOf("::");
            if (pos >= 0) {
              String szTmp = e.m_elementId.substring(pos+2);
              pos = szTmp.indexOf("::");
              if (pos >= 0) {
                e.m_eClassId = szTmp.substring(pos+2);
                szTmp = szTmp.substring(0,pos);
                pos = szTmp.indexOf(":");
                if (pos >= 0) {
                  szTmp = szTmp.substring(0,pos);
                }
                if (szTmp.charAt(szTmp.length()-1) == '/') 
                  szTmp = szTmp.substring(0,szTmp.length()-1);
                if (szTmp.charAt(0) == '/') 
                  szTmp = szTmp.substring(1);
                pos = szTmp.lastIndexOf("/");
                if (pos >= 0)
                  szTmp = szTmp.substring(pos+1);
                e.m_descr = szTmp;
              }
            }
          }
          m_elements.addElement(e);
        }
      } else if (m_op == 2) {
        // retrieve by volume
        m_results = new asysDataResult(getConnect());
        m_results.setResultInfo(t,m_engine);
        m_results.m_maxCount = 1000;
        m_results.nextRow();
      }
    }
    // The raw reply data is kept whenever saveOrg was requested, on failure as well as success.
    if (m_saveOrg)
      m_xmlData = t.m_orgData;
    return t.m_rCode;
  }
  
  public int getCollCount () {
    if (m_results != null)
      return m_results.m_totalRecs;
    else
      return m_elements.size();
  }
  /**
   * In result-set mode a zero-based index maps to row position index+1, and a fresh element is
   * built from columns 0 to 8 on every call. The size column must parse as a long, otherwise
   * parseLong throws NumberFormatException. Column -2 supplies the full element ID only when it is
   * non-empty.
   */
  public asysApiBase getCollObject (int index) {
    if (m_results != null) {
      // result set
      if (m_results.setRowPos(index+1)) {
        asysUsrElement e = new asysUsrElement(getConnect());
        e.m_elementId = m_results.getColValue(0);
        e.m_volumeId = m_results.getColValue(1);
        e.m_contentKey = m_results.getColValue(2);
        e.m_contentSize = Long.parseLong(m_results.getColValue(3));
        e.m_contentDate = m_results.getColValue(4);
        e.m_lastAccessDate = m_results.getColValue(5);
        e.m_contentType = m_results.getColValue(6);
        e.m_cClassId = m_results.getColValue(7);
        String tmpEClass = m_results.getColValue(8);
        if (tmpEClass != null && tmpEClass.length() > 0) 
          e.m_eClassId = tmpEClass;
        String tmpFullElementId = m_results.getColValue(-2);
        if (tmpFullElementId != null && tmpFullElementId.length() > 0) 
          e.m_fullElementId = tmpFullElementId;
        
        return e;
      } else
        return null;
    } else {
      // In list mode an index at or past the end gives null.
      if (index < m_elements.size())
        return (asysApiBase)m_elements.elementAt(index);
      else 
        return null;
    }
  }
}
