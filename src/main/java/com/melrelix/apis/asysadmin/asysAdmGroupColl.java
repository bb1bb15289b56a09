/*
 * Retrieves lists of groups and a total group count through forwarded-auth requests. Each retrieve
 * method sets m_op and sends one authcmd. For m_op 1, xmitResponse turns every result row into an
 * asysAdmGroup that shares this connection and message source and appends it to m_groups; m_op 2
 * instead stores the first row's count in m_allGroupsCnt. findGroup, getCollCount and
 * getCollObject then read m_groups.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmGroupColl extends asysApiBase
{
  private int              m_op;
  private asysWebMsg       m_wMsg   = null;
  public Vector            m_groups = new Vector();
  /**
   * Total from the last successful allgroupscnt reply; it stays 0 until one arrives, or if that
   * reply has no rows.
   */
  private int              m_allGroupsCnt = 0;

  /**
   * saveOrg decides whether xmitResponse keeps the raw reply data in m_xmlData.
   */
  public asysAdmGroupColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
  {
    setConnect(c);
    m_saveOrg = saveOrg;
    m_wMsg = wMsg;
  }

  /**
   * Requests groups with authcmd groups and no paging parameters.
   */
  public int retrieveGroups(String thruEngine, String auth)
  {
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                       "DATA");
    asysParmHashtable p = createParm(t,thruEngine,
                            asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","groups");
    return xmit(t);
  }

  /**
   * Paged form: startPos and rowNum are sent as decimal strings, for example 20 and 10 become
   * startpos 20 and rownum 10.
   */
  public int retrieveGroups(String thruEngine, String auth, int startPos, int rowNum)
  {
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                       "DATA");
    asysParmHashtable p = createParm(t,thruEngine,
                            asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","groups");
    p.setValue("startpos",Integer.toString(startPos));
    p.setValue("rownum",Integer.toString(rowNum));
    return xmit(t);
  }

  // get groups attached to a user
  public int retrieveGroups(String thruEngine, String auth, String user)
  {
    // Uses authcmd groupmembers with the user parameter; the reply rows are parsed like the other
    // group lists, since m_op is 1.
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                       "DATA");
    asysParmHashtable p = createParm(t,thruEngine,asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","groupmembers");
    p.setValue("user",user);

    return xmit(t);
  }

  // get groups for a security class
  public int retrieveSClassGroups(String thruEngine, String auth, String classid)
  {
    // Uses authcmd sclassgrps with classid; the rows become asysAdmGroup entries, as with the
    // other m_op 1 requests.
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                       "DATA");
    asysParmHashtable p = createParm(t,thruEngine,asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","sclassgrps");
    p.setValue("classid",classid);

    return xmit(t);
  }



  /**
   * Rows are appended to m_groups without emptying it first, so successive retrievals on one
   * instance accumulate; the raw data is saved whenever m_saveOrg is set, even after an error,
   * because that check sits outside the return-code test.
   */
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

      for (int i = 0 ; i < res.count(); i++)
      {
        asysParmVector row = res.get(i);
        asysAdmGroup g = new asysAdmGroup(getConnect(), m_wMsg);
        // Columns 2, 3 and 4 hold the group id, description and security class.
        g.m_roleId = row.get(2);
        g.m_descr  = row.get(3);
        g.m_adminSClass = row.get(4);
        m_groups.addElement(g);
      }
    }
    else if (m_op == 2)
    {
      //force to ParmResult
      asysParmResult res = (asysParmResult)t.m_data;

      if (res.count() > 0)
      {
        asysParmVector row = res.get(0);
        String tmp_cnt = row.get(2); // all groups total count
        // The count arrives as text in column 2 of the first row; a non-numeric value makes
        // parseInt throw NumberFormatException.
        m_allGroupsCnt = Integer.parseInt(tmp_cnt);
      }
    }
    
    if (m_saveOrg)
    {
      m_xmlData = t.m_orgData;
    }
    return t.m_rCode;
  }


  /**
   * Linear scan that returns the first group whose id equals id exactly, or null when none matches
   * or the list is empty.
   */
  public asysAdmGroup findGroup(String id)
  {
    asysAdmGroup ret = null;

    for (int i = 0 ; i < m_groups.size(); i++)
    {
      ret = (asysAdmGroup)m_groups.elementAt(i);
      if (ret.m_roleId.equals(id))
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
    return m_groups.size();
  }

  @Override
  public asysApiBase getCollObject(int index)
  {
    asysApiBase ret = null;
    // Out-of-range indexes, including negatives, give null instead of an exception.
    if (index >= 0 && index < m_groups.size())
    {
      ret =(asysApiBase)m_groups.elementAt(index);
    }
    return ret;
  }

  /**
   * Sets m_op to 2 so the reply is read as a count instead of group rows.
   */
  public int retrieveAllGroupsCount(String thruEngine, String auth) {
    m_op = 2;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                       "DATA");
    asysParmHashtable p = createParm(t,thruEngine,
                            asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","allgroupscnt");
    
    return xmit(t);
  }

  public int getAllGroupsCount() {
    return m_allGroupsCnt;
  }

}
