/*
 * Keeps the list of indexes defined on an engine. retrieveIndexes sends one engine command and
 * sets m_op to 1. On a successful reply, xmitResponse turns each row into an asysAdmDbIndex that
 * shares this connection and message source. findIndex, getCollCount and getCollObject then read
 * that list. A failed reply records the error and leaves the list as it was.
 */
package com.melrelix.apis.dbadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmDbIndexColl extends asysApiBase
{
  private int m_op;
  private asysWebMsg m_wMsg = null;

  /**
   * Holds asysAdmDbIndex objects and is filled only by a successful retrieveIndexes reply.
   */
  public Vector m_indexes  = new Vector();

  public asysAdmDbIndexColl(asysConnectBase c,
                            boolean saveOrg,
                            asysWebMsg wMsg)
  {
    setConnect(c);
    m_saveOrg = saveOrg;
    m_wMsg = wMsg;
  }

  public int retrieveIndexes(String engine)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    createParm(t, engine, asysCmnd.STRUCDB_ADM_GETINDEXES);
    return(xmit(t));
  }

  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    } else {
      // Rows replace any indexes held from an earlier retrieveIndexes call.
      if (m_op == 1) {
        // Fetch indexes
        m_indexes.removeAllElements();
        asysParmResult res = (asysParmResult)t.m_data;
        for (int i = 0; i < res.count(); i++) {
          asysParmVector row = res.get(i);

          asysAdmDbIndex idx = new asysAdmDbIndex(getConnect(), m_wMsg);
          idx.m_indexId = row.get(2);
          idx.m_descr = row.get(3);
          idx.m_userSClass = row.get(4);
          idx.m_adminSClass = row.get(5);
          idx.m_defEClass = row.get(6);
          idx.m_status = row.get(7);

          m_indexes.addElement(idx);
        }
      }
    }
    // Runs on both success and failure, so the raw reply is kept even when the list is unchanged.
    if (m_saveOrg)
      m_xmlData = t.m_orgData;
    return(t.m_rCode);
  }

  /**
   * Searches in order and returns the first index whose id equals the argument, or null when none
   * matches or the list is empty.
   */
  public asysAdmDbIndex findIndex(String id)
  {
    asysAdmDbIndex ret = null;
    for (int i = 0; i < m_indexes.size(); i++) {
      ret = (asysAdmDbIndex)m_indexes.elementAt(i);
      if (ret.m_indexId.equals(id))
        break;
      ret = null;
    }
    return(ret);

  }

  public int getCollCount()
  {
    return(m_indexes.size());
  }

  public asysApiBase getCollObject(int index)
  {
    // Out-of-range positions give null rather than an exception; with three indexes, both 3 and -1
    // return null.
    if (index >= 0 && index < m_indexes.size())
      return((asysApiBase)m_indexes.elementAt(index));
    else
      return(null);
  }
}
