/*
 * Loads either the aggregate indexes of a DATA engine or all of its indexes into m_indexes, as
 * asysAggrIndex objects that share this object's connection and message source. Each retrieve
 * method sets m_op and sends one command. xmitResponse turns each reply row into an index: op 1
 * reads seven columns, including the algorithms and status, and op 2 reads only the id,
 * description and two classes. The list can then be searched by id, filtered into a new
 * collection, or walked through the collection accessors.
 */
package com.melrelix.apis.searchaggr;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAggrIndexColl extends asysApiBase
{
  // instance attributes
  private int m_op;
  private asysWebMsg m_wMsg = null;

  public Vector m_indexes = new Vector();

  // constructors
  public asysAggrIndexColl(asysConnectBase connect, boolean saveOrg, asysWebMsg wMsg)
  {
    setConnect(connect);
    // When true, the raw data of every reply, failed ones included, is kept in m_xmlData.
    m_saveOrg = saveOrg;
    m_wMsg = wMsg;
  }
                     
  // public methods
  public int retrieveAggrIndexes(String engine)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    createParm(t,engine,asysCmnd.AGGR_ADM_GETAGGRINDEXES);
    return(xmit(t));
  }

  public int retrieveOtherIndexes(String engine)
  {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    createParm(t,engine,asysCmnd.AGGR_ADM_GETALLINDEXES);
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
      // Rows are appended without clearing m_indexes, so loading twice, or calling both retrieve
      // methods, yields one combined list.
      for (int i=0;i<res.count();i++)
      {
        asysParmVector row = res.get(i);
        asysAggrIndex idx = new asysAggrIndex(getConnect(),m_wMsg);
        idx.m_indexId = row.get(2);
        idx.m_descr = row.get(3);
        idx.m_userSClass = row.get(4);
        idx.m_adminSClass = row.get(5);
        idx.m_fieldAlg = row.get(6);
        idx.m_filterAlg = row.get(7);
        idx.m_status = row.get(8);
        m_indexes.addElement(idx);
      }
    }
    else if (m_op == 2)
    {
      asysParmResult res = (asysParmResult)t.m_data;
      for (int i=0;i<res.count();i++)
      {
        asysParmVector row = res.get(i);
        // Indexes built here keep the default algorithms and a status of 0, since these rows are
        // not read for those columns.
        asysAggrIndex idx = new asysAggrIndex(getConnect(),m_wMsg);
        idx.m_indexId = row.get(2);
        idx.m_descr = row.get(3);
        idx.m_userSClass = row.get(4);
        idx.m_adminSClass = row.get(5);
        m_indexes.addElement(idx);
      }
    }    
    if (m_saveOrg)
      m_xmlData = t.m_orgData;
    return(t.m_rCode);
  }

  public asysAggrIndex findIndex(String id)
  {
    asysAggrIndex ret = null;
    for (int i=0;i<m_indexes.size();i++)
    {
      ret = (asysAggrIndex) m_indexes.elementAt(i);
      // Returns the first index whose id matches, or null when none does.
      if (ret.m_indexId.equals(id))
        break;
      ret = null;
    }
    return(ret);
  }

  public asysAggrIndexColl makeExclude(Vector exIds, String own)
  {
    // The result keeps no raw data and holds the same index objects as this collection, not
    // copies, so a change made through either collection shows in both. It leaves out every id in
    // exIds as well as own: with X, Y, Z, exIds [Y] and own Z, it holds only X.
    asysAggrIndexColl ret = new asysAggrIndexColl(getConnect(),false,m_wMsg);
    for (int i=0;i<m_indexes.size();i++)
    {
      asysAggrIndex idx = (asysAggrIndex) m_indexes.elementAt(i);
      boolean found = false;
      for (int j=0;j<exIds.size();j++)
      {
        String tst = (String) exIds.elementAt(j);
        if (tst.equals(idx.m_indexId))
        {
          found = true;
          break;
        }
      }
      if (idx.m_indexId.equals(own))
        found = true;
      if (!found)
        ret.m_indexes.addElement(idx);
    }
    return(ret);
  }
  
  // collection implementations
  @Override
  public int getCollCount()
  {
    return(m_indexes.size());
  }

  @Override
  public asysApiBase getCollObject(int index)
  {
    if ((index >= 0) && (index < m_indexes.size()))
      return((asysApiBase) m_indexes.elementAt(index));
    return(null);
  }
}
