/*
 * Fetches lists of users from the authority and holds them as asysAdmProcUser objects for lookup
 * and generic collection access. All three retrieve methods use op 1, so every successful reply is
 * turned into users the same way: row columns 2 to 7 fill m_userId through m_pswd in field order.
 * Each new user shares this collection's connection and message source, so it can send its own
 * requests.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmProcUserColl extends asysApiBase {
  private int m_op;
  private asysWebMsg m_wMsg = null;
  public Vector m_users;
  /**
   * Set only from a "readonly" value of "1" in a successful reply.
   */
  public boolean m_readOnly;


  public asysAdmProcUserColl(asysConnectBase c,boolean saveOrg,asysWebMsg wMsg) {
    m_users = new Vector();
    m_readOnly = false;
    setConnect(c);
    // When true, each reply's original data is kept in m_xmlData, whether or not the request
    // succeeded.
    m_saveOrg = saveOrg;

    m_wMsg = wMsg;
  }

  // retrieveUsers
  public int retrieveUsers(
    String thruEngine,
    String auth
  ) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","users");

    return(xmit(t));

  } // retrieveUsers


  // retrieveUser
  public int retrieveUser(
    String thruEngine,
    String auth,
    String user
  ) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","getuser");
    p.setValue("user",user);

    return(xmit(t));

  } // retrieveUser


  // retrieveUsers
  public int retrieveUsers(
    String thruEngine,
    String auth,
    String group
  ) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_FORWARDAUTH);
    p.setValue("id",auth);
    // Shares its method name with the all-users call; the extra group argument selects the members
    // of that group.
    p.setValue("authcmd","usermembers");
    p.setValue("group",group);

    return(xmit(t));

  } // retrieveUsers


  // xmitResponse
  @Override
  public int xmitResponse(asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);

    } else if (m_op == 1) {
      asysParmResult res;
      int i;

      res = (asysParmResult)t.m_data;
      // Users are appended and m_users is not emptied first, so a second retrieve on the same
      // object adds to those already held.
      for(i = 0;i < res.count();i++) {
        asysParmVector row = res.get(i);
        asysAdmProcUser u = new asysAdmProcUser(getConnect(),m_wMsg);
        u.m_userId = row.get(2);
        u.m_descr = row.get(3);
        u.m_priority = row.get(4);
        u.m_pwLastChange = row.get(5);
        u.m_adminSClass = row.get(6);
        u.m_pswd = row.get(7);
        m_users.addElement(u);
      }

      asysParmHashtable p = (asysParmHashtable)t.m_parm;
      String readOnly = p.getValue("readonly");
      // A missing or different value leaves the flag as it was, so once it is true it stays true
      // for this object.
      if (readOnly != null)
        if (readOnly.equals("1"))
          m_readOnly = true;
    }

    if (m_saveOrg)
      m_xmlData = t.m_orgData;

    return(t.m_rCode);

  } // xmitResponse


  // findUser
  public asysAdmProcUser findUser(String id) {
    asysAdmProcUser ret = null;
    int i;

    // Linear scan by exact user id that returns the first match or null; ret doubles as the cursor
    // and is reset on each miss.
    for(i = 0;i < m_users.size();i++) {
      ret = (asysAdmProcUser)m_users.elementAt(i);
      if (ret.m_userId.equals(id))
        break;
      else
        ret = null;
    }

    return(ret);

  } // findUser


  // makeSubset
  public asysAdmProcUserColl makeSubset(Vector exclude) {
  // The subset gets saveOrg false and shares the same user objects rather than copies. Exclusion
  // is by exact user id, and each user is checked against the whole exclude list.
  asysAdmProcUserColl ret = new asysAdmProcUserColl(getConnect(),false,m_wMsg);

  int i,j;

    for(i = 0;i < m_users.size();i++) {
      asysAdmProcUser u = (asysAdmProcUser)m_users.elementAt(i);
      boolean found = false;

      for(j = 0;j < exclude.size();j++) {
        String tstUser = (String)exclude.elementAt(j);
        if (tstUser.equals(u.m_userId)) {
          found = true;
          break;
        }
      }

      if (!found)
        ret.m_users.addElement(u);
    }

    return(ret);

  } // makeSubset


  // getCollCount
  @Override
  public int getCollCount() {
    return(m_users.size());

  } // getCollCount


  // getCollObject
  @Override
  public asysApiBase getCollObject(int index) {
    if ((index >= 0) && (index < m_users.size()))
      return((asysApiBase)m_users.elementAt(index));
    else
      return(null);

  } // getCollObject


} // asysAdmProcUserColl
