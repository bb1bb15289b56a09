/*
 * Fetches from an engine the secure classes granted for a privilege and keeps each as an
 * asysUsrSecureClass in m_sclass. findClass, getCollCount and getCollObject all read that vector.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysUsrSecureClassColl extends asysApiBase {
  private int m_op;

  public Vector m_sclass = new Vector();

  public asysUsrSecureClassColl (asysConnectBase c,boolean saveOrg) {
    setConnect(c);
    m_saveOrg = saveOrg;
  }
  /**
   * The engine name addresses the request, the privilege goes in "priv", and "include" is sent
   * empty.
   */
  public int retrieveForPriv (String engine,String priv) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.NATIVE_GETAUTHCLASSES);
    p.setValue("priv",priv);
    p.setValue("include","");
    return xmit(t);
  }
  
  public int xmitResponse (asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
    } else {
      if (m_op == 1) {
        asysParmResult res = (asysParmResult) t.m_data;
        // Columns 2 and 3 give class ID and description; m_sclass is never cleared, so repeated
        // retrievals append to it.
        for (int i=0;i<res.count();i++) {
          asysParmVector row = res.get(i);
          asysUsrSecureClass s = new asysUsrSecureClass(getConnect());
          s.m_secureClassId = row.get(2);
          s.m_descr = row.get(3);
          m_sclass.addElement(s);
        }
      }
    }
    // The raw reply is kept whenever saveOrg was requested, even after an error.
    if (m_saveOrg)
      m_xmlData = t.m_orgData;
    return t.m_rCode;
  }
  /**
   * Linear scan returning the first class whose ID equals id; ret is reset after every miss, so no
   * match returns null.
   */
  public asysUsrSecureClass findClass (String id) {
    asysUsrSecureClass ret = null;
    for (int i=0;i<m_sclass.size();i++) {
      ret = (asysUsrSecureClass) m_sclass.elementAt(i);
      if (ret.m_secureClassId.equals(id)) {
        break;
      }
      ret = null;
    }
    return ret;
  }
  public int getCollCount () {
    return m_sclass.size();
  }
  /**
   * Indexes outside 0 to size-1 give null.
   */
  public asysApiBase getCollObject (int index) {
    if (index >= 0 && index < m_sclass.size())
      return (asysApiBase)m_sclass.elementAt(index);
    else
      return null;
  }
}
