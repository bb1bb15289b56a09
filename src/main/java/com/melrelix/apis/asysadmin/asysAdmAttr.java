package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

/** This class encapsulate an attribute and value */
public class asysAdmAttr extends asysApiBase
{
  /**
   * Never read in the shown code.
   */
  private int m_op;

  public String m_attr = "";
  public String m_val  = "";

  public asysAdmAttr(asysConnectBase connect)
  {
    setConnect(connect);
  }

  // asysApiBase abstract methods ...

  /** Returns a named field value */
  public String getField(String fname)
  {
    if (fname.equals("ATTR")) return m_attr;
    else if (fname.equals("VALUE")) return m_val;
    else return "";
  }
}
