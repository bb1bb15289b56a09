/*
 * Builds and sends user-administration requests, each forwarded under the "$ADMIN$" target to the
 * authority named by the auth argument, with an authcmd string picking the action. The public
 * fields describe one user and are sent as the request values. create and update need a non-blank
 * user id and description, and the attribute calls need a non-blank user id and attribute name;
 * otherwise they return 3 with a localized error. m_userAttrs is a local copy of the user's
 * attributes: retrieveAttrs refills it from the reply, and addAttr and deleteAttr change it only
 * when the server accepted the change.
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

import java.util.Enumeration;
import java.util.Hashtable;

public class asysAdmProcUser extends asysApiBase {
  /**
   * Selects what xmitResponse does with a successful reply; only 5 (retrieveAttrs) uses the reply
   * data.
   */
  private int m_op;
  /**
   * Optional message source for error texts; when it is null the built-in English text is used.
   */
  private asysWebMsg m_wMsg = null;
  public String m_userId = "";
  public String m_descr = "";
  public String m_priority = "";
  public String m_pwLastChange = "";
  public String m_adminSClass = "";
  public String m_pswd = "";
  /**
   * Maps attribute name to value; it is a raw Hashtable, so keys and values are cast back to
   * String on read.
   */
  public Hashtable m_userAttrs = new Hashtable();


  public asysAdmProcUser(asysConnectBase c,asysWebMsg wMsg) {
    setConnect(c);
    m_wMsg = wMsg;
  }

  // addAttr
  public int addAttr(
    String thruEngine,
    String auth,
    String attr,
    String val
  ) {
  int ret;

    if ((m_userId == null) || (m_userId.trim().length() == 0)) {
      String error = webMsg("asysauth.useredit","Invalid User Id");
      setLastError(error);
      // 3 marks a local validation failure, and no request is sent in that case.
      return(3);

    } else if ((attr == null) || (attr.trim().length() == 0)) {
      String error = webMsg("asysauth.useredit","Invalid User Attribute");
      setLastError(error);
      return(3);

    }

    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","adduserattr");
    p.setValue("userid",m_userId);
    p.setValue("sclass",m_adminSClass);
    p.setValue("attr",attr);
    p.setValue("value",val);

    ret = xmit(t);

    // Only a zero return code updates the local copy, so the map never shows an attribute the
    // server rejected.
    if (ret == 0)
      m_userAttrs.put(attr,val);

    return(ret);

  } // addAttr


  // create
  public int create(String thruEngine,String auth) {
    if ((m_userId == null) || (m_userId.trim().length() == 0)) {
      String error = webMsg("asysauth.useredit","Invalid User Id");
      setLastError(error);
      return(3);

    } else if ((m_descr == null) || (m_descr.trim().length() == 0)) {
      String error = webMsg("asysauth.useredit","Invalid Description");
      setLastError(error);
      return(3);

    }

    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","adduser");
    p.setValue("userid",m_userId);
    p.setValue("descr",m_descr);
    p.setValue("pri",m_priority);
    p.setValue("sclass",m_adminSClass);
    // The password is sent from m_pswd as held; update sends the same set of values as create,
    // with authcmd upduser instead of adduser.
    p.setValue("pswd",m_pswd);

    return(xmit(t));

  } // create


  // update
  public int update(String thruEngine,String auth) {
    if ((m_userId == null) || (m_userId.trim().length() == 0)) {
      String error = webMsg("asysauth.useredit","Invalid User Id");
      setLastError(error);
      return(3);

    } else if ((m_descr == null) || (m_descr.trim().length() == 0)) {
      String error = webMsg("asysauth.useredit","Invalid Description");
      setLastError(error);
      return(3);

    }

    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","upduser");
    p.setValue("userid",m_userId);
    p.setValue("descr",m_descr);
    p.setValue("pri",m_priority);
    p.setValue("sclass",m_adminSClass);
    p.setValue("pswd",m_pswd);

    return(xmit(t));

  } // update


  // delete
  public int delete(String thruEngine,String auth) {
    // Uses op 2, which xmitResponse treats like op 1: nothing from the reply is kept.
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","deluser");
    p.setValue("userid",m_userId);

    return(xmit(t));

  } // delete


  // deleteAttr
  public int deleteAttr(
    String thruEngine,
    String auth,
    String attr
  ) {
  int ret;

    if ((m_userId == null) || (m_userId.trim().length() == 0)) {
      String error = webMsg("asysauth.useredit","Invalid User Id");
      setLastError(error);
      return(3);

    } else if ((attr == null) || (attr.trim().length() == 0)) {
      String error = webMsg("asysauth.useredit","Invalid User Attribute");
      setLastError(error);
      return(3);

    }

    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","deluserattr");
    p.setValue("userid",m_userId);
    p.setValue("sclass",m_adminSClass);
    p.setValue("attr",attr);

    ret = xmit(t);

    if (ret == 0)
      m_userAttrs.remove(attr);

    return(ret);

  } // deleteAttr


  // addToGroup
  public int addToGroup(String thruEngine,String auth,String groupid) {
    // Ops 3 and 4, like 1 and 2, leave all local state untouched on success.
    m_op = 3;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","addusergrp");
    p.setValue("userid",m_userId);
    p.setValue("groupid",groupid);

    return(xmit(t));

  } // addToGroup


  // deleteFromGroup
  public int deleteFromGroup(String thruEngine,String auth,String groupid) {
    m_op = 4;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","delusergrp");
    p.setValue("userid",m_userId);
    p.setValue("groupid",groupid);

    return(xmit(t));

  } // deleteFromGroup


  // retrieveAttrs
  public int retrieveAttrs(
    String thruEngine,
    String auth
  ) {
    if ((m_userId == null) || (m_userId.trim().length() == 0)) {
      String error = webMsg("asysauth.useredit","Invalid User Id");
      setLastError(error);
      return(3);

    }

    // Op 5 makes a successful reply replace m_userAttrs completely.
    m_op = 5;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","usersattrs");
    p.setValue("userid",m_userId);

    return(xmit(t));

  } // retrieveAttrs


  // xmitResponse
  @Override
  public int xmitResponse(asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);

    } else {
      if (m_op == 1) {

      } else if (m_op == 2) {

      } else if (m_op == 3) {

      } else if (m_op == 4) {

      } else if (m_op == 5) {
        asysParmResult res;
        int i;

        // Clearing first drops attributes the server no longer reports. Each row then adds column
        // 3 as the name and column 4 as the value, so a repeated name keeps the last row's value.
        m_userAttrs.clear();
        res = (asysParmResult)t.m_data;
        for(i = 0;i < res.count();i++) {
          asysParmVector row = res.get(i);
          m_userAttrs.put(row.get(3),row.get(4));
        }
      }
    }

    return(t.m_rCode);

  } // xmitResponse


  // getAttribute
  public String getAttribute(String attr) {
    String ret;

    if ((attr == null) || (attr.trim().length() == 0)) {
      String error = webMsg("asysauth.useredit","Invalid User Attribute");
      setLastError(error);
      return(null);
    }

    // Reads only the local copy, so it reflects the last retrieveAttrs plus any later successful
    // add or delete calls; returns null when the name is not held.
    ret = (String)m_userAttrs.get(attr);

    return(ret);

  } // getAttribute


  // getAttrCount
  public int getAttrCount() {
    return(m_userAttrs.size());

  } // getAttrCount


  // getAttr
  public String getAttr(int idx) {
    String ret = "";
    Enumeration e;
    int enVal;

    // Walks the key enumeration until the counter reaches idx. Hashtable key order is not
    // insertion order and can change as entries are added, so an index is only stable while the
    // map is unchanged. An idx outside 0..size-1 gives an empty string.
    for(e = m_userAttrs.keys(),enVal = 0;e.hasMoreElements();enVal++) {
      if (idx == enVal) {
        ret = (String)e.nextElement();
        break;

      } else {
        e.nextElement();
      }
    }

    return(ret);

  } // getAttr


  // getField
  @Override
  public String getField(String fname) {
    // Unknown names give an empty string rather than null.
    if (fname.equals("USERID"))
      return(m_userId);
    else if (fname.equals("DESCR"))
      return(m_descr);
    else if (fname.equals("SHORTDESCR")) {
      // Keeps id plus description under 50 characters. For example, a 10-character id with a
      // 45-character description (55 in all) cuts the description to 50-10 = 40 characters and
      // appends " ...", while a 45-character total returns it whole.
      int len = m_userId.length() + m_descr.length();
      if (len < 50 )
        return(m_descr);
      else {
        return(m_descr.substring(0,50-m_userId.length()) + " ...");
      }
    } else if (fname.equals("PRIORITY"))
      return(m_priority);
    else if (fname.equals("PWLASTCHANGE"))
      return(m_pwLastChange);
    else if (fname.equals("ADMINSCLASS"))
      return(m_adminSClass);
    else if (fname.equals("PSWD"))
      return(m_pswd);
    else
      return("");

  } // getField


  /**
   * Looks up the text for the given page key through m_wMsg, falling back to msg itself.
   */
  private String webMsg(String page,String msg) {
    if (m_wMsg != null)
      return(m_wMsg.getMsg(page,msg));
    else
      return(msg);

  } // webMsg

} // asysAdmProcUser
