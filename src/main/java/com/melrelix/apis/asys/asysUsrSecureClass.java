/*
 * Carries one secure class ID and description, read by getField under the names "SECURECLASSID"
 * and "DESCR", with "" for any other name; xmitResponse only records errors.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;

public class asysUsrSecureClass extends asysApiBase {
  private int m_op;
  
  public String m_secureClassId ="";
  public String m_descr= "";
  
  
  public asysUsrSecureClass (asysConnectBase c) {
    setConnect(c);
  }
  
  public int xmitResponse (asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
    } else {
      if (m_op == 1 || m_op == 2 || m_op == 3) {
      } else if (m_op == 4) {
      }
    }
    return t.m_rCode;
  }
  public String getField (String fname) {
    if (fname.equals("SECURECLASSID")) {
      return m_secureClassId;
    } else if (fname.equals("DESCR")) {
      return m_descr;
    } else
      return "";
  }
}
