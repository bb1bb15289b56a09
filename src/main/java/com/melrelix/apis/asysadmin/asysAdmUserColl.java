/*
 * Retrieves user lists from an authentication manager through an engine: all users, one user by
 * name, or the members of a group, each list form optionally paged by start position and row
 * count. It can also ask for the total number of users. Every request is a forwarded auth command,
 * and m_op tells xmitResponse whether the reply holds user rows (1) or a count (2). User rows
 * become asysAdmUser objects in m_users, which findUser and the position accessors read.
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

public class asysAdmUserColl extends asysApiBase
{
  public Vector m_users;

  private int m_op;
  private asysWebMsg m_wMsg;
  /**
   * Total reported by the last count request; it stays 0 until one succeeds.
   */
  private int m_allUsersCnt;
  
  public asysAdmUserColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
  {
    m_wMsg = null;
    m_users = new Vector();
    m_allUsersCnt = 0;
    setConnect(c);
    m_saveOrg = saveOrg;
    m_wMsg = wMsg;
  }
  
  public int retrieveUsers(String thruEngine, String auth)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "users");
    return xmit(t);
  }

  public int retrieveUsers(String thruEngine, String auth, int startPos, int rowNum)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "users");
    // Paging values are sent as decimal text, so startPos 100 and rowNum 50 become "100" and "50".
    p.setValue("startpos", Integer.toString(startPos));
    p.setValue("rownum", Integer.toString(rowNum));
    return xmit(t);
  }

  public int retrieveUser(String thruEngine, String auth, String user)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "getuser");
    p.setValue("user", user);
    return xmit(t);
  }

  public int retrieveUsers(String thruEngine, String auth, String group)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "usermembers");
    p.setValue("group", group);
    return xmit(t);
  }

  public int retrieveUsers(String thruEngine, String auth, String group, int startPos, int rowNum)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "usermembers");
    p.setValue("group", group);
    p.setValue("startpos", Integer.toString(startPos));
    p.setValue("rownum", Integer.toString(rowNum));
    return xmit(t);
  }

  public int xmitResponse(asysTransact t)
  {
    if(t.m_rCode != 0)
    {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
      return t.m_rCode;
    }
    if(m_op == 1)
    {
      asysParmResult res = (asysParmResult)t.m_data;
      // Rows are appended without clearing m_users, so successive retrieves on the same collection
      // add to the earlier users.
      for(int i = 0; i < res.count(); i++)
      {
        asysParmVector row = res.get(i);
        asysAdmUser u = new asysAdmUser(getConnect(), m_wMsg);
        // User fields start at column 2, in the order id, description, priority, last password
        // change, class and password.
        int colint = 2;
        u.m_userId = row.get(colint++);
        u.m_descr = row.get(colint++);
        u.m_priority = row.get(colint++);
        u.m_pwLastChange = row.get(colint++);
        u.m_adminSClass = row.get(colint++);
        u.m_pswd = row.get(colint++);
        m_users.addElement(u);
      }
    }
    else if(m_op == 2)
    {
      asysParmResult res = (asysParmResult)t.m_data;
      // only the first row carries the count
      if(res.count() > 0)
      {
        asysParmVector row = res.get(0);
        int colint = 2;
        String tmp_cnt = row.get(colint++);
        // The count arrives as text in column 2, and text that is not a decimal number throws
        // NumberFormatException.
        m_allUsersCnt = Integer.parseInt(tmp_cnt);
      }
    }

    // The raw reply is kept only when saveOrg was set at construction, and this applies to both
    // request kinds.
    if(m_saveOrg == true)
      m_xmlData = t.m_orgData;
    return t.m_rCode;
  }
  
  public asysAdmUser findUser(String id)
  {
    asysAdmUser ret = null;
    for(int i = 0; i < m_users.size(); i++)
    {
      ret = (asysAdmUser)m_users.elementAt(i);
      // Returns the first user with a matching id, or null. When appended retrieves leave
      // duplicates, the earliest one is returned.
      if(ret.m_userId.equals(id))
        break;
      ret = null;
    }

    return ret;
  }
  
  public int getCollCount()
  {
    return m_users.size();
  }
  
  public asysApiBase getCollObject(int colId)
  {
    if(colId >= 0 && colId < m_users.size())
      return (asysApiBase)m_users.elementAt(colId);
    else
      return null;
  }

  public int retrieveAllUsersCount(String thruEngine, String auth)
  {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "alluserscnt");
    return xmit(t);
  }


  public int getAllUsersCount()
  {
    return m_allUsersCnt;
  }
}
