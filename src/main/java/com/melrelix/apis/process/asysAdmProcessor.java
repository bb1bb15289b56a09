/*
 * Represents one process definition and sends its administration requests. Definition changes
 * (create, update, delete, enable) go to the "$ADMIN$" target with the process id as a value,
 * while the staging calls address the process id itself and carry no values. getStagingInfo is the
 * only call using op 2: xmitResponse copies the reply's status and checked values into fields, and
 * getStagingInfo then compares checked with the transaction's user to set m_checkedMe.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

public class asysAdmProcessor extends asysApiBase {
  /**
   * 1 for requests whose reply is ignored, 2 for the staging query.
   */
  private int m_op;
  public String m_elementId = "";
  public String m_id = "";
  public String m_descr = "";
  public String m_procClass = "";
  public String m_state = "";
  public String m_userSClass = "";
  public String m_adminSClass = "";
  public String m_stagingStatus = "";
  /**
   * Holds the checked value from the last successful staging query; it may be null.
   */
  public String m_checked = "";
  /**
   * True when the last staging query found m_checked equal to the transaction's user.
   */
  public boolean m_checkedMe = false;


  public asysAdmProcessor(asysConnectBase c) {
    setConnect(c);
  }


  // create
  public int create() {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_ADDPROC);
    p.setValue("id",m_id);
    p.setValue("descr",m_descr);
    p.setValue("procclass",m_procClass);
    p.setValue("usersclass",m_userSClass);
    p.setValue("adminsclass",m_adminSClass);
    // A new process is always sent with state "0", whatever m_state holds; enable sets the state
    // later.
    p.setValue("state","0");

    return(xmit(t));

  } // create


  // update
  public int update() {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_UPDPROC);
    p.setValue("id",m_id);
    p.setValue("descr",m_descr);
    // Update uses the keys uclass and aclass, not the usersclass and adminsclass sent by create,
    // and sends no procclass.
    p.setValue("uclass",m_userSClass);
    p.setValue("aclass",m_adminSClass);

    return(xmit(t));

  } // update


  // delete
  public int delete() {
    // Delete sends only the id; the other fields are not used.
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_DELPROC);
    p.setValue("id",m_id);

    return(xmit(t));

  } // delete


  // getStagingInfo
  public int getStagingInfo() {
    int ret;
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    createParm(t,m_id,asysCmnd.PROCESS_ADM_GETSTAGINGINFO);

    ret = xmit(t);

    // Runs after xmit, so m_checked already holds this reply's value; on a failed request
    // m_checkedMe keeps its earlier value.
    if (ret == 0) {
      if (m_checked != null && m_checked.equals(t.m_user))
        m_checkedMe = true;
      else
        m_checkedMe = false;
    }

    return(ret);

  } // getStagingInfo


  // startEdits
  public int startEdits() {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    // Only the process id and the staging command are sent; save, clear, commit and release use
    // the same shape.
    createParm(t,m_id,asysCmnd.PROCESS_ADM_RESERVESTAGING);

    return(xmit(t));

  } // startEdits


  // saveEdits
  public int saveEdits() {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    createParm(t,m_id,asysCmnd.PROCESS_ADM_SAVESTAGING);

    return(xmit(t));

  } // saveEdits


  // clearEdits
  public int clearEdits() {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    createParm(t,m_id,asysCmnd.PROCESS_ADM_CLEARSTAGING);

    return(xmit(t));

  } // clearEdits


  // commitEdits
  public int commitEdits() {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    createParm(t,m_id,asysCmnd.PROCESS_ADM_COMMITSTAGING);

    return(xmit(t));

  } // commitEdits


  // unReserveEdits
  public int unReserveEdits() {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    createParm(t,m_id,asysCmnd.PROCESS_ADM_RELEASESTAGING);

    return(xmit(t));

  } // unReserveEdits


  // enable
  public int enable(boolean enabled) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_ENABLEPROC);
    p.setValue("id",m_id);
    // true sends state "2" and false sends "1".
    if (enabled)
      p.setValue("state","2");
    else
      p.setValue("state","1");

    return(xmit(t));

  } // enable


  // xmitResponse
  @Override
  public int xmitResponse(asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);

    } else {
      if (m_op == 1) {

      } else if (m_op == 2) {
        asysParmHashtable p = (asysParmHashtable)t.m_parm;
        // Either value may be null if the reply does not include it; getStagingInfo treats a null
        // checked value as not checked by the current user.
        m_stagingStatus = p.getValue("status");
        m_checked = p.getValue("checked");
      }
    }

    return(t.m_rCode);

  } // xmitResponse


  // getField
  @Override
  public String getField(String fname) {
    // Unknown names, including the staging fields, give an empty string.
    if (fname.equals("ELEMENTID"))
      return(m_elementId);
    else if (fname.equals("ID"))
      return(m_id);
    else if (fname.equals("DESCR"))
      return(m_descr);
    else if (fname.equals("PROCCLASS"))
      return(m_procClass);
    else if (fname.equals("STATE"))
      return(m_state);
    else if (fname.equals("USERSCLASS"))
      return(m_userSClass);
    else if (fname.equals("ADMINSCLASS"))
      return(m_adminSClass);
    else
      return("");

  } // getField


} // asysAdmProcessor
