/*
 * Sends process-administration requests for one subject id and keeps the list of processes the
 * server returns. setInfo fixes the id and the source name ("staging" by default) that every
 * request carries. The two retrieve methods set m_op to 2 so that xmitResponse stores the result
 * rows, while add and remove set it to 1 and keep nothing. Columns 2 and 3 of each stored row are
 * then read as process id and description.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

public class asysAdmProcSubInternal extends asysApiBase {
  /**
   * 1 for change requests and 2 for list requests; xmitResponse reads it to decide whether the
   * reply's data is kept.
   */
  private int m_op;
  public String m_id = "";
  public String m_from = "staging";
  private asysParmResult m_procs;

  public asysAdmProcSubInternal(asysConnectBase c) {
    setConnect(c);
  }


  public void setInfo(String id,String from) {
    m_id = id;
    m_from = from;
  }

  // retrieveProcs
  public int retrieveProcs() {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,m_id,asysCmnd.PROCESS_ADMSUBPROCI_GETPROCS);
    p.setValue("from",m_from);
    return(xmit(t));

  } // retrieveProcs

  public int retrieveAvailProcs() {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,m_id,asysCmnd.PROCESS_ADMSUBPROCI_GETALLPROCS);
    p.setValue("from",m_from);
    return(xmit(t));

  } // retrieveAvailProcs


  // addProc
  public int addProc(String id) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,m_id,asysCmnd.PROCESS_ADMSUBPROCI_ADDPROC);
    p.setValue("id",id);
    return(xmit(t));

  } // addProc


  // removeProc
  public int removeProc(String id) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,m_id,asysCmnd.PROCESS_ADMSUBPROCI_REMPROC);
    p.setValue("id",id);
    return(xmit(t));

  } // removeProc



  // xmitResponse
  @Override
  public int xmitResponse(asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);

    } else {
      if (m_op == 1) {

      } else if (m_op == 2) {
        // A later successful list request replaces this result; add and remove leave it as it is.
        m_procs = (asysParmResult)t.m_data;
      }
    }

    return(t.m_rCode);

  } // xmitResponse


  // getProcCount
  public int getProcCount() {
    // Stays 0 until a list request has succeeded, since m_procs is only assigned on a successful
    // op-2 reply.
    if (m_procs != null)
      return(m_procs.count());
    else
      return(0);

  } // getProcCount


  // getProcId
  public String getProcId(int idx) {
    asysParmVector row = m_procs.get(idx);
    return(row.get(2));

  } // getProcId


  // getProcDescr
  public String getProcDescr(int idx) {
    asysParmVector row = m_procs.get(idx);
    return(row.get(3));

  } // getProcDescr


} // asysAdmProcSubInternal
