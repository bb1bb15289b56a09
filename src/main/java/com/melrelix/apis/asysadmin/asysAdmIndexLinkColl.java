/*
 * Loads the links defined for one index with a native admin command sent to the given engine. A
 * successful reply (m_op 1) becomes one asysAdmIndexLink per row, appended to m_links. findLink
 * looks links up by destination index, and getCollCount and getCollObject expose the list by
 * position.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysAdmIndexLinkColl extends asysApiBase
{
  private int        m_op;
  public  Vector     m_links  = new Vector();

  public asysAdmIndexLinkColl(asysConnectBase c, boolean saveOrg)
  {
    setConnect(c);
    m_saveOrg = saveOrg;
  }

  public int retrieveLinks(String engine, String indexId)
  {
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                       "DATA");
    asysParmHashtable p = createParm(t,engine,
                            asysCmnd.NATIVE_ADM_GETINDXLINKS);
    p.setValue("indexid",indexId);
    return xmit(t);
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
      //force to ParmResult
      asysParmResult res = (asysParmResult)t.m_data;

      // Columns 2 to 6 hold the index id, source fields, destination fields, link type and linked
      // index id.
      for (int i = 0 ; i < res.count(); i++)
      {
        asysParmVector row = res.get(i);
        asysAdmIndexLink l = new asysAdmIndexLink(getConnect());
        l.m_indexId      = row.get(2);
        l.m_srcFieldList = row.get(3);
        l.m_dstFieldList = row.get(4);
        l.m_linkType     = row.get(5);
        l.m_linkIndexId  = row.get(6);
        m_links.addElement(l);
      }
    }
    // Outside the return-code test, so the raw data of a failed reply is kept too.
    if (m_saveOrg)
    {
      m_xmlData = t.m_orgData;
    }
    return t.m_rCode;
  }

  /**
   * Matches on m_linkIndexId, not m_indexId, so dstIndex names the linked index; returns the first
   * match, or null.
   */
  public asysAdmIndexLink findLink(String dstIndex)
  {
    asysAdmIndexLink ret = null;

    for (int i = 0 ; i < m_links.size(); i++)
    {
      ret = (asysAdmIndexLink)m_links.elementAt(i);
      if (ret.m_linkIndexId.equals(dstIndex))
      {
        break; //found mapping
      }
      ret = null;
    }
    return ret;
  }

  @Override
  public int getCollCount()
  {
    return m_links.size();
  }

  @Override
  public asysApiBase getCollObject(int index)
  {
    asysApiBase ret = null;
    // Negative or too-large indexes give null.
    if (index >= 0 && index < m_links.size())
    {
      ret =(asysApiBase)m_links.elementAt(index);
    }
    return ret;
  }


}
