/*
 * Holds one index field description, filled column by column by a collection, and exposes it
 * through getField under upper-case names, returning an empty string for any other name.
 * xmitResponse records the error message and both reasons on a nonzero return code and passes the
 * code back.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;

public class asysAdmIndexField extends asysApiBase
{
  private int        m_op;

  public String      m_indexId     = "";
  public String      m_userColumn  = "";
  public String      m_descr       = "";
  public String      m_fieldTypeId = "";
  public String      m_userSClass  = "";

  public asysAdmIndexField(asysConnectBase c)
  {
    setConnect(c);
  }

  @Override
  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0)
    {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    }
    else if (m_op == 1)
    {

    }
    return t.m_rCode;
  }

  @Override
  public String getField(String fname)
  {
    if (fname.equals("INDEXID"))
    {
      return m_indexId;  //db column name in uppercase
    }
    if (fname.equals("USERCOLUMN"))
    {
      return m_userColumn;
    }
    if (fname.equals("DESCR"))
    {
      return m_descr;
    }
    if (fname.equals("FIELDTYPEID"))
    {
      return m_fieldTypeId;
    }
    if (fname.equals("USERSCLASS"))
    {
      return m_userSClass;
    }
    return "";
  }
}
