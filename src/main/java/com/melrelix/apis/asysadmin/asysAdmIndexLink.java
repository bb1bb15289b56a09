/*
 * Holds one link between indexes: source and destination field lists, a link type and the linked
 * index id. These are readable through getField as SRCFIELDS, DSTFIELDS, LINKTYPE, LINKINDEXID and
 * INDEXID, with an empty string for any other name. xmitResponse only records error details and
 * returns the return code.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;

public class asysAdmIndexLink extends asysApiBase
{
  private int        m_op;

  public String      m_indexId     = "";
  public String      m_srcFieldList= "";
  public String      m_dstFieldList= "";
  public String      m_linkType    = "";
  public String      m_linkIndexId = "";

  public asysAdmIndexLink(asysConnectBase c)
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
    if (fname.equals("SRCFIELDS"))
    {
      return m_srcFieldList;
    }
    if (fname.equals("DSTFIELDS"))
    {
      return m_dstFieldList;
    }
    if (fname.equals("LINKTYPE"))
    {
      return m_linkType;
    }
    if (fname.equals("LINKINDEXID"))
    {
      return m_linkIndexId;
    }
    return "";
  }
}
