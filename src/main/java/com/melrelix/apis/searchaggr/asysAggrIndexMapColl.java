/*
 * Fetches the field mappings between one aggregate index and one component index and holds them in
 * m_maps as asysAggrIndexMap objects on the same connection. retrieveIndexMap sends the command,
 * and xmitResponse builds one map per reply row from columns 2 to 5. Callers can then find a map
 * by field id, pull out the field or source-field ids as lists, or walk the collection.
 */
package com.melrelix.apis.searchaggr;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysAggrIndexMapColl extends asysApiBase
{
  // instance attributes
  private int m_op;
  public Vector m_maps = new Vector();

  // constructors
  public asysAggrIndexMapColl(asysConnectBase connect, boolean saveOrg)
  {
    setConnect(connect);
    m_saveOrg = saveOrg;
  }

  // public methods
  public int retrieveIndexMap(String engine,String indexId,String compId)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_GETAGGRFIELDMAPS);
    p.setValue("indexid",indexId);
    p.setValue("compid",compId);
    return(xmit(t));
  }

    // implementations
  @Override
  public int xmitResponse(asysTransact t)
  {
    // handle the response
    if (t.m_rCode != 0)
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
    else if (m_op == 1)
    {
      asysParmResult res = (asysParmResult)t.m_data;
      // m_maps is not cleared first, so a second retrieve appends to the maps already held.
      for (int i=0;i<res.count();i++)
      {
        asysParmVector row = res.get(i);
        asysAggrIndexMap imap = new asysAggrIndexMap(getConnect());
        imap.m_indexId = row.get(2);
        imap.m_fieldId = row.get(3);
        imap.m_compIndexId = row.get(4);
        imap.m_srcFieldId = row.get(5);
        m_maps.addElement(imap);
      }
    }
    if (m_saveOrg)
      m_xmlData = t.m_orgData;
    return(t.m_rCode);
  }

  public asysAggrIndexMap findMap(String fieldId)
  {
    asysAggrIndexMap ret = null;
    for (int i=0;i<m_maps.size();i++)
    {
      ret = (asysAggrIndexMap) m_maps.elementAt(i);
      // Returns the first map whose field id matches, or null when none does.
      if (ret.m_fieldId.equals(fieldId))
        break;
      ret = null;
    }
    return(ret);
  }

  public Vector getSrcFields()
  {
    // Builds a new vector on each call, one entry per map in list order, so duplicates and nulls
    // are kept as stored; getFields does the same for field ids.
    Vector ret = new Vector();
    for (int i=0;i<m_maps.size();i++)
    {
       asysAggrIndexMap map = (asysAggrIndexMap) m_maps.elementAt(i);
       ret.addElement(map.m_srcFieldId);
    }
    return(ret);
  }

  public Vector getFields()
  {
    Vector ret = new Vector();
    for (int i=0;i<m_maps.size();i++)
    {
       asysAggrIndexMap map = (asysAggrIndexMap) m_maps.elementAt(i);
       ret.addElement(map.m_fieldId);
    }
    return(ret);
  }

  // collection implementations
  @Override
  public int getCollCount()
  {
    return(m_maps.size());
  }

  @Override
  public asysApiBase getCollObject(int index)
  {
    // Indexes out of range, including negative ones, return null instead of throwing.
    if ((index >= 0) && (index < m_maps.size()))
      return((asysApiBase) m_maps.elementAt(index));
    return(null);
  }
}
