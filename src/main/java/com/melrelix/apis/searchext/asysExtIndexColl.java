/*
 * Retrieves the list of external indexes from an engine and turns each reply row into an
 * asysExtIndex held in m_indexes. The row whose id is "$$DASLPROFILE$$" is handled differently: it
 * supplies the collection-wide PHP, workspace and profile settings instead. findIndex and
 * makeExclude search and filter the loaded list.
 */
package com.melrelix.apis.searchext;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysExtIndexColl extends asysApiBase
{
  private int m_op;
  private asysWebMsg m_wMsg = null;
  public int m_nUseWSProfile = 0;
  public String m_PHP = "";
  public String m_WorkSpace = "";
  public String m_WSProfile = "";

  public Vector m_indexes = new Vector();

  public asysExtIndexColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
  {
    setConnect(c);
    m_saveOrg = saveOrg;
    m_wMsg = wMsg;
  }

  public int retrieveExtIndexes(String engine)
  {
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    createParm(t, engine, asysCmnd.EXT_ADM_GETEXTINDEXES);
    return xmit(t);
  }

  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0)
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    else if (m_op == 1) {
      // Row columns are 2 id, 3 description, 4 and 5 user and admin class, 6 status, 7 PHP, 8
      // workspace, 9 validation module, 10 profile and 11 profile flag; status and flag are parsed
      // as integers. Rows are appended to m_indexes without clearing it first.
      asysParmResult res = (asysParmResult)t.m_data;
      for (int i = 0; i < res.count(); ++i) {
        asysParmVector row = res.get(i);
        String id = row.get(2);
        if (id.equals("$$DASLPROFILE$$")) {
          m_PHP = row.get(7);
          m_WorkSpace = row.get(8);
          m_WSProfile = row.get(10);
          m_nUseWSProfile = Integer.parseInt(row.get(11));
        } else {
          // The new index gets this collection's connection and message source but no engine id.
          asysExtIndex idx = new asysExtIndex(getConnect(), m_wMsg);
          idx.m_indexId = id;
          idx.m_descr = row.get(3);
          idx.m_userSClass = row.get(4);
          idx.m_adminSClass = row.get(5);
          idx.m_nStatus = Integer.parseInt(row.get(6));
          idx.m_PHP = row.get(7);
          idx.m_WorkSpace = row.get(8);
          idx.m_searchValidationModule = row.get(9);
          idx.m_WSProfile = row.get(10);
          idx.m_nUseWSProfile = Integer.parseInt(row.get(11));
          m_indexes.addElement(idx);
        }
      }
    }
    // The raw reply is kept whenever m_saveOrg is set, including after an error.
    if (m_saveOrg) {
      m_xmlData = t.m_orgData;
    }
    return t.m_rCode;
  }

  public asysExtIndex findIndex(String id)
  {
    asysExtIndex ret = null;

    for (int i = 0; i < m_indexes.size(); ++i) {
      ret = (asysExtIndex)m_indexes.elementAt(i);
      if (ret.m_indexId.equals(id))
        break;
      ret = null;
    }
    return ret;
  }

  /**
   * Returns a new collection that shares the same asysExtIndex objects, minus every id in exIds
   * and the id own. With A, B and C, exIds [B] and own C, only A remains. The profile settings are
   * not carried over.
   */
  public asysExtIndexColl makeExclude(Vector exIds, String own)
  {
    asysExtIndexColl ret = new asysExtIndexColl(getConnect(), false, m_wMsg);
    for (int i = 0; i < m_indexes.size(); ++i) {
      asysExtIndex idx = (asysExtIndex)m_indexes.elementAt(i);
      boolean found = false;
      for (int j = 0; j < exIds.size(); ++j) {
        String tst = (String)exIds.elementAt(j);
        if (tst.equals(idx.m_indexId)) {
          found = true;
          break;
        }
      }
      if (idx.m_indexId.equals(own))
        found = true;
      if (!found)
        ret.m_indexes.addElement(idx);
    }
    return ret;
  }

  public int getCollCount()
  {
    return m_indexes.size();
  }

  public asysApiBase getCollObject(int index)
  {
    // Returns null for an index outside the list.
    if (index >= 0 && index < m_indexes.size()) {
      return (asysApiBase)m_indexes.elementAt(index);
    }
    return null;
  }
}
