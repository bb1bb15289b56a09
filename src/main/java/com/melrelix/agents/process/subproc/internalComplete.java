/*
 * Runs a background worker that ties internal sub-processes to the parent activity that started
 * them. State-change commands are added with putTrans and taken off by run on the thread created
 * in start. A child's completion or termination becomes a work-done call on the parent activity,
 * carrying the child's field values. If the parent is suspended, those values and a link status
 * are parked in the "_sub" and "_subupd" tracking tables instead; they are replayed when the
 * parent becomes ready, and removed when it is terminated. Each command is handled while holding
 * m_sync, and counters record what was handled for handleStatus.
 */
package com.melrelix.agents.process.subproc;

import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.asysConnectInternal;
import com.melrelix.agents.process.dbDynamic;
import com.melrelix.agents.process.transInternal;
import com.melrelix.agents.process.transInternalProc;
import com.melrelix.agents.process.transInternalSub;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

import java.util.Enumeration;
import java.util.Vector;

public class internalComplete implements Runnable {

    
    /**
     * Values of the LinkStatus column: PROC while the child is still running, DONE when it
     * completed while the parent was suspended and its fields wait in the "_subupd" table, EXPT
     * when it was terminated while the parent was suspended.
     */
    public static final String LINKSTAT_PROC	= "1";
    public static final String LINKSTAT_DONE	= "2";
    public static final String LINKSTAT_EXPT	= "3";
    
    /**
     * History action code set on the parent's work-done call when a child completes normally; the
     * termination paths set no history.
     */
    public static final int HIST_SUBPROC = 8;
    
    /**
     * Process states, compared with the new state in queued commands and with the parent state
     * returned by an output map request.
     */
    public static final int READY 		= 1;
    public static final int SUSPENDED 	= 2;
    public static final int COMPLETED 	= 3;
    public static final int TERMINATED 	= 4;

    private asysAgentProcess m_env;
    private String   m_id;
    /**
     * Lock held for the whole handling of one command; setSyncObject can replace it with a lock
     * shared with other code.
     */
    private Object	m_sync = new Object();
    /**
     * Connection passed to every transInternalProc request this class sends.
     */
    private asysConnectInternal m_internalCon;
    private asysPlainCounter m_counts;

    /**
     * FIFO of transInternalSub commands; putTrans appends under the object monitor and run removes
     * from the head.
     */
    private Vector m_cmdQueue = new Vector();
    /**
     * When true and the queue is empty, run leaves its loop and the thread ends.
     */
    private boolean m_stop = false;

    /**
     * The tracking tables are named from id, so two instances with the same id read and write the
     * same rows.
     */
    public internalComplete(asysAgentProcess env, String id) {
	m_env = env;
	m_id = id;
	m_internalCon = new asysConnectInternal(m_env,m_id,false);
	m_counts = new asysPlainCounter();
	// Seeds the normal-completion counter at zero before any command is handled.
	m_counts.update("Total Normal Completions",0);
    }
	
    /** Sets the lock held while a queued transaction is handled;
     * null installs a private lock object.
     */
    public void setSyncObject(Object sync) {
	// A command already being handled keeps the lock it took at entry; the new object applies from
	// the next command.
	if (sync != null) m_sync = sync;
	else {
	    m_sync = new Object();
	}
    }
	
    /**
     * Creates an instance and starts its worker thread at once; callers keep the returned object
     * to feed it with putTrans. The private lock stays in effect until setSyncObject is called.
     */
    public static internalComplete start(asysAgentProcess env, String id) {
	internalComplete ic = new internalComplete(env,id);
	Thread th = new Thread(ic,"Process_internalComplete");
	th.start();
	return ic;
    }
	
    /**
     * Blocks on this object's monitor only when nothing is queued, and putTrans's notify wakes it.
     * Any exception, including an interrupt, is swallowed and run simply rechecks the queue.
     */
    private synchronized void waitTrans() {
	try {
	    if (m_cmdQueue.size() == 0) wait();
	} catch (Exception e) { }
    }
	
    /**
     * Synchronized like waitTrans, so a command added between the empty check and the wait cannot
     * be missed: notify needs the monitor that wait released.
     */
    public synchronized void putTrans(transInternalSub tr) {
	m_cmdQueue.addElement(tr);
	notify();
    }
	
    /**
     * Answers a status request by replacing the transaction's data with the current counters and
     * sending it back through the environment.
     */
    public void handleStatus(asysTransact t) {
	asysParmList l = new asysParmList();
	m_counts.makeList(l);
	t.m_data = l;
	m_env.respond(t);
    }

    /**
     * Repeats until m_stop is set while the queue is empty. Each command is removed from the head
     * before handling, so one that fails and is skipped with continue is not retried.
     */
    public void run() {
	boolean bok = true;
	while (bok) {
	    waitTrans();
	    if (m_cmdQueue.size() == 0 && m_stop) {
		bok = false;
		continue;
	    }
	    // The bound is re-read after each removal while i grows, so one pass may leave commands
	    // queued; waitTrans then returns without waiting and the next pass takes them. Example:
	    // with 4 queued, i=0 and i=1 handle two, then i=2 is not below the new size 2.
	    for (int i=0; i<m_cmdQueue.size(); i++) {
		transInternalSub tr = (transInternalSub)m_cmdQueue.elementAt(0);
		m_cmdQueue.removeElementAt(0);
		if (tr.m_cmd == transInternal.PARENTSTATECHANGE) { // parent state change
		    m_counts.update("Parent State Change",1);
		    synchronized(m_sync) {
			StringBuffer err = new StringBuffer();
			//Vector records
		        Vector parentActId	= new Vector();
			Vector childInstId	= new Vector();
			Vector childDef	= new Vector();
		        Vector childRev	= new Vector();
			Vector linkStatus	= new Vector();
			// Loads every link row of this parent into the parallel vectors, one index per child;
			// a failed lookup drops the whole command.
			if (!getParentInfo(tr.m_procInstId, parentActId, 
				childInstId,childDef,childRev,linkStatus,err)) {
			    m_counts.update("Tracking DB Errors",1);
			    m_env.m_compLog.logMessage(5066,
				"Error getting information from internal sub-process tracking table(s) for processor %1 (%2).",m_id + 
					", parentInstId=" + tr.m_procInstId, err.toString());
			    continue;
			}
			//Normal SUSPENDED (2) does not need special handling
			if (tr.m_newState == TERMINATED && parentActId.size() > 0) {
			    m_counts.update("Parent Terminated",1);
			    for (int j=0; j<parentActId.size(); j++) {
			        String sLinkStat = (String)linkStatus.elementAt(j);
				// Only children still running get a terminate request; a DONE or EXPT child has
				// already ended.
				if (sLinkStat.equals(LINKSTAT_PROC)) {
    				    handleSubTerminate ((String)childInstId.elementAt(j),
					(String)childDef.elementAt(j),(String)childRev.elementAt(j));
				}
				//else EXPT status does not require action 
			    }
			    // Removes all link rows and all parked field rows of this parent, since none can
			    // be delivered any more.
			    if (!delTrackingRec(tr.m_procInstId, true, err)) {
			      m_counts.update("Tracking DB Errors",1);
			      m_env.m_compLog.logMessage(5062,
				"Error deleting from internal sub-process tracking table(s) : %1 (%2).",
				  "ParentInstId=" + tr.m_procInstId,
				  err.toString());
			      continue;
			    }		
			} else if (tr.m_newState == READY && parentActId.size() > 0) {
			    m_counts.update("Parent Ready",1); 
			    for (int j=0; j<parentActId.size(); j++) {
				// PROC links are skipped because the child has not ended; each DONE or EXPT link
				// is replayed as a work-done call on its parent activity, using the definition and
				// revision carried by the command.
				if (!LINKSTAT_PROC.equals(linkStatus.elementAt(j)))
				handlePendingComplete ((String)childInstId.elementAt(j),
					tr.m_defId, tr.m_rev,tr.m_procInstId,
					(String)parentActId.elementAt(j),
					(String)childDef.elementAt(j),(String)childRev.elementAt(j),
					(String)linkStatus.elementAt(j));
			    }
			}
		    }//synchronized
		} else if (tr.m_cmd == transInternal.SUBSTATECHANGE) { // sub-process state change
		    synchronized(m_sync) {
			m_counts.update("Sub-Process State Change",1);
			StringBuffer parentInstId = new StringBuffer();
			StringBuffer parentActId = new StringBuffer();
			StringBuffer parentDef = new StringBuffer();
			StringBuffer parentRev = new StringBuffer();
			StringBuffer childDef = new StringBuffer();
			StringBuffer childRev = new StringBuffer();

			StringBuffer err = new StringBuffer();
			// An empty parentInstId after a successful lookup means no link row names this child.
			if (!getChildsParentInfo(tr.m_procInstId,
			    parentInstId,parentActId,parentDef,parentRev,
			    childDef,childRev,err)) {
			    m_counts.update("Tracking DB Errors",1);
			    m_env.m_compLog.logMessage(5066,
				"Error getting information from internal sub-process tracking table(s) for processor %1 (%2).",m_id + 
					", childInstId=" + tr.m_procInstId, err.toString());
			    continue;
			}
			if (parentInstId.length() > 0) { //else it is not a tracked sub-process
			    // Only TERMINATED and COMPLETED are forwarded; other child states change nothing.
			    if (tr.m_newState == TERMINATED) {
				m_counts.update("Terminated Completions",1);
				handleSubStateTerminate(tr.m_procInstId,
				    parentDef.toString(),parentRev.toString(),
				    parentInstId.toString(),parentActId.toString(),
				    childDef.toString(),childRev.toString());
			    } else if (tr.m_newState == COMPLETED) {
				m_counts.update("Total Normal Completions",1);
				handleSubStateComplete(tr.m_procInstId,
				    parentDef.toString(),parentRev.toString(),
				    parentInstId.toString(),parentActId.toString(),
				    childDef.toString(),childRev.toString());
			    }
			}
		    }//synchronized
		}
	    }//for
	}
    }

    //
    // Internal Methods
    //
    
    private void handleSubStateComplete (String childInst, //Child Info
	String parentDef, String parentRev, 	//Parent Info
	String parentInst, String parentActId,
    	String childDef, String childRev) {
	    
      // Forwards a completed child to its parent activity. The output map request both returns
      // which child fields the parent wants and reports the parent's state when the parent cannot
      // accept them.
      StringBuffer err = new StringBuffer();
      //First get output parms if any from PARENT side, if suspended go
      //into a local queue. When the parent becomes ready again the
      //queued results are completed from the tracking tables.
      transInternalProc tOuts = new transInternalProc(m_internalCon);
      // On failure, m_procState picks the path: a suspended parent gets the results parked, a
      // terminated parent loses its link rows, and anything else is logged with the child still
      // tracked.
      if (!tOuts.sendOutputParmRequest(parentDef,parentRev,parentInst,parentActId)) {
	if (tOuts.m_procState == SUSPENDED) { //parent suspended
	  queueSubStateResults(tOuts,childInst,parentDef,parentRev,
		  parentInst,parentActId,childDef,childRev);
	} else if (tOuts.m_procState == TERMINATED) { //parent terminated
	  if (!delTrackingRec(parentInst, false, err)) {
	    m_env.m_compLog.logMessage(5062,
		"Error deleting from internal sub-process tracking table(s) : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),
		err.toString());
	  }
	} else {
	  // The reply's message id, default text and inserts are formatted into one string for the log
	  // entry.
	  String ins = m_env.m_compLog.getMessage(tOuts.m_msgId,tOuts.m_defMsg,tOuts.m_ins1,tOuts.m_ins2);
	  m_env.m_compLog.logMessage(5065,
		"Internal error getting sub-process output map from parent : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),ins);
	} 
	return;
      }

      //gather results into tDone.m_outParms.
      transInternalProc tDone = new transInternalProc(m_internalCon);
      // Starts empty so that a parent whose map names no fields still gets a work-done call, with
      // no parameters.
      tDone.m_outParms = new asysParmList();

      //read child side fields into ParmList.
      if (tOuts.m_parmMap.m_table.size() > 0) {
	transInternalProc tFlds = new transInternalProc(m_internalCon);
	// Keys of the parent's map are the child-side source field names; their values are fetched
	// from the child in one request.
	Enumeration e = tOuts.m_parmMap.m_table.keys();
	while (e.hasMoreElements()) {
	    String srcFld = (String)e.nextElement();
	    tFlds.addReqField(srcFld);
	}
	if (!tFlds.sendGetFieldValues(childDef,childRev,childInst)) {
	    String ins = m_env.m_compLog.getMessage(tFlds.m_msgId,tFlds.m_defMsg,tFlds.m_ins1,tFlds.m_ins2);
      	    m_env.m_compLog.logMessage(5064,
		"Internal error getting sub-process source fields : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),ins);
	    return;
	}
	Enumeration e1 = tFlds.m_parmMap.m_table.keys();
	while (e1.hasMoreElements()) {
		String srcFld = (String)e1.nextElement();
		String val = (String)tFlds.m_parmMap.m_table.get(srcFld);
		asysParmNameValue nv = new asysParmNameValue(srcFld,val);
		// Each parameter keeps the child's field name; no renaming through the map happens here.
		tDone.m_outParms.add(nv);
	}//while from child
      }//if

      //history
      tDone.m_historyAction = HIST_SUBPROC;
      tDone.m_historyHandler = m_id;
      tDone.m_historyDetail = "Sub-process " + childDef + " (" + childRev + ") " 
	+ childInst;

      // Completes the parent activity without the exception flag. The link row is deleted only
      // after this succeeds, so a failed call leaves the child tracked.
      if (!tDone.sendWorkDone(parentDef,parentRev,parentInst,parentActId,false,"")) {
	String ins = m_env.m_compLog.getMessage(tDone.m_msgId,tDone.m_defMsg,tDone.m_ins1,tDone.m_ins2);
	m_env.m_compLog.logMessage(5063,
		"Internal error completing sub-process work item : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),ins);
	return;
      }
      //Ok now delete the tracking record.
      if (!delTrackingRec(parentInst, parentActId, false, err)) {
  	m_env.m_compLog.logMessage(5062,
		"Error deleting from internal sub-process tracking table(s) : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),
		err.toString());
	return;
      }
    }

    /**
     * Handles a terminated child the way handleSubStateComplete handles a completed one, but sends
     * no child fields and no history. The parent activity is completed with the exception flag set
     * and a reason naming the child, and a suspended parent gets an EXPT link status instead.
     */
    private void handleSubStateTerminate (String childInst, //Child Info
	String parentDef, String parentRev, 	//Parent Info
	String parentInst, String parentActId,
    	String childDef, String childRev) {

      StringBuffer err = new StringBuffer();
      transInternalProc tOuts = new transInternalProc(m_internalCon);
      // The output map is requested only to learn whether the parent can take the result now; its
      // contents are not used.
      if (!tOuts.sendOutputParmRequest(parentDef,parentRev,parentInst,parentActId)) {
	if (tOuts.m_procState == SUSPENDED) { //parent suspended
	  queueSubStateExptResults(childInst,parentDef,parentRev,
		  parentInst,parentActId,childDef,childRev);
	} else if (tOuts.m_procState == TERMINATED) { //parent terminated
	  if (!delTrackingRec(parentInst, false, err)) {
	    m_env.m_compLog.logMessage(5062,
		"Error deleting from internal sub-process tracking table(s) : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),
		err.toString());
	  }
	} else {
	  String ins = m_env.m_compLog.getMessage(tOuts.m_msgId,tOuts.m_defMsg,tOuts.m_ins1,tOuts.m_ins2);
	  m_env.m_compLog.logMessage(5065,
		"Internal error getting sub-process output map from parent : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),ins);
	}
	return;
      }

      transInternalProc tDone = new transInternalProc(m_internalCon);
      tDone.m_outParms = new asysParmList();
      // For childDef "A", childRev "2" and childInst "77" the reason reads "Sub-process A (2) 77
      // terminated".
      String exptReason = "Sub-process " + childDef + " (" + childRev + ") " + childInst + " terminated";
      if (!tDone.sendWorkDone(parentDef,parentRev,parentInst,parentActId,true,exptReason)) {
	String ins = m_env.m_compLog.getMessage(tDone.m_msgId,tDone.m_defMsg,tDone.m_ins1,tDone.m_ins2);
	m_env.m_compLog.logMessage(5063,
		"Internal error completing sub-process work item : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),ins);
	return;
      }
      if (!delTrackingRec(parentInst, parentActId, false, err)) {
  	m_env.m_compLog.logMessage(5062,
		"Error deleting from internal sub-process tracking table(s) : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),
		err.toString());
	return;
      }
    }

    /**
     * Parks a completed child's results for a suspended parent. It fetches the mapped child fields
     * as handleSubStateComplete does, then marks the link DONE and stores each field as a
     * "_subupd" row for handlePendingComplete to read back.
     */
    private void queueSubStateResults (transInternalProc tOuts,
	String childInst, String parentDef, String parentRev, String parentInst, 
	String parentActId,
    	String childDef, String childRev) {
	    
      StringBuffer err = new StringBuffer();
      //gather results into outParms.
      asysParmList outParms = new asysParmList();

      //read child side fields into ParmList.
      if (tOuts.m_parmMap.m_table.size() > 0) {
	transInternalProc tFlds = new transInternalProc(m_internalCon);
	Enumeration e = tOuts.m_parmMap.m_table.keys();
	while (e.hasMoreElements()) {
	    String srcFld = (String)e.nextElement();
	    tFlds.addReqField(srcFld);
	}
	if (!tFlds.sendGetFieldValues(childDef,childRev,childInst)) {
	    String ins = m_env.m_compLog.getMessage(tFlds.m_msgId,tFlds.m_defMsg,tFlds.m_ins1,tFlds.m_ins2);
      	    m_env.m_compLog.logMessage(5064,
		"Internal error getting sub-process source fields : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),ins);
	    // On a failed read nothing is written, so the link keeps its earlier status.
	    return;
	}
	Enumeration e1 = tFlds.m_parmMap.m_table.keys();
	while (e1.hasMoreElements()) {
		String srcFld = (String)e1.nextElement();
		String val = (String)tFlds.m_parmMap.m_table.get(srcFld);
		asysParmNameValue nv = new asysParmNameValue(srcFld,val);
		outParms.add(nv);
	}//while from child
      }//if

      //Write this new information
      if (!updateTrackingRec(parentInst, parentActId,
      		LINKSTAT_DONE,outParms,err)) {
  	m_env.m_compLog.logMessage(5067,
		"Error updating information for internal sub-process tracking table(s) for processor %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),
		err.toString());
	return;
      }
    }

    /**
     * Parks a terminated child for a suspended parent: only the link status changes, to EXPT, and
     * no field rows are written.
     */
    private void queueSubStateExptResults (String childInst,
	String parentDef, String parentRev, String parentInst, 
	String parentActId, String childDef, String childRev) {

      StringBuffer err = new StringBuffer();
      //Write this new information
      if (!updateTrackingRec(parentInst, parentActId,
      		LINKSTAT_EXPT,new asysParmList(),err)) {
  	m_env.m_compLog.logMessage(5067,
		"Error updating information for internal sub-process tracking table(s) for processor %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),
		err.toString());
	return;
      }
    }

    /**
     * Asks the child's process to terminate. A failure is only logged; run deletes the parent's
     * tracking rows afterwards either way.
     */
    private void handleSubTerminate (String childInstId,
	String childDef,String childRev) {

      transInternalProc tTerm = new transInternalProc(m_internalCon); 
      if (!tTerm.sendTerminateRequest(childDef,childRev,childInstId)) {
	String ins = m_env.m_compLog.getMessage(tTerm.m_msgId,tTerm.m_defMsg,tTerm.m_ins1,tTerm.m_ins2);
  	m_env.m_compLog.logMessage(5068,
		"Internal error terminating a sub-process : %1 (%2).",
		"ChildDef=" + childDef + " (" + childRev + ") " + "ID=" + childInstId,
		ins);
	return;
      }
    }

    /**
     * Replays a parked result when the parent becomes ready. It rebuilds the parameter list from
     * the "_subupd" rows and completes the activity, with history for a DONE link, or with the
     * exception flag and a reason for an EXPT link.
     */
    private void handlePendingComplete (
	String childInst,   		//Caller info
	String parentDef, String parentRev,	//Parent Info
	String parentInst, String parentActId,
    	String childDef, String childRev,
	String linkStatus) {

      StringBuffer err = new StringBuffer();
      Vector flds = new Vector();
      Vector vals = new Vector();
      // For an EXPT link no field rows were written, so the list stays empty.
      if (!getFldUpdateInfo (parentInst,parentActId,flds,vals,err)) {
	m_env.m_compLog.logMessage(5066,
		"Error getting information from internal sub-process tracking table(s) for processor %1 (%2).",m_id + 
		", parentInstId=" + parentInst, err.toString());
        return;
      }
      transInternalProc tDone = new transInternalProc(m_internalCon); 
      tDone.m_outParms = new asysParmList();
      // flds and vals are parallel: index i of each comes from the same row.
      for (int i=0; i<flds.size(); i++) {
	asysParmNameValue nv = new asysParmNameValue();
        nv.m_name = (String)flds.elementAt(i);
        nv.m_value = (String)vals.elementAt(i);
	tDone.m_outParms.add(nv);
      }

      boolean expt  = false;
      String exptReason = "";
      if (linkStatus.equals(LINKSTAT_EXPT)) {
	expt = true;
	exptReason = "Sub-process " + childDef + " (" + childRev + ") " + childInst + " terminated";
      } else {
      //history
      tDone.m_historyAction = HIST_SUBPROC;
      tDone.m_historyHandler = m_id;
      tDone.m_historyDetail = "Sub-process " + childDef + " (" + childRev + ") " 
	+ childInst;
      }
      if (!tDone.sendWorkDone(parentDef,parentRev,parentInst,parentActId,expt,exptReason)) {
	String ins = m_env.m_compLog.getMessage(tDone.m_msgId,tDone.m_defMsg,tDone.m_ins1,tDone.m_ins2);
	m_env.m_compLog.logMessage(5063,
		"Internal error completing sub-process work item : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),ins);
	return;
      }

      // Removes only this activity's link row and its "_subupd" rows.
      if (!delTrackingRec(parentInst, parentActId, true, err)) {
  	m_env.m_compLog.logMessage(5062,
		"Error deleting from internal sub-process tracking table(s) : %1 (%2).",
		recSignature(childInst,parentDef,parentRev,parentInst,parentActId,childDef,childRev),
		err.toString());
	return;
      }
    }

    //
    // Db methods
    //
    private boolean getChildsParentInfo (String childInstId,
        StringBuffer parentInstId, StringBuffer parentActId,
	StringBuffer parentDef, StringBuffer parentRev,
	StringBuffer childDef, StringBuffer childRev,
	StringBuffer err) {

      // Finds the link row for a child. Returns true on a successful query even when no row
      // matches, leaving every buffer empty, and only the first row is used. The buffers are
      // appended to, so callers pass fresh ones.
      dbDynamic dyn = new dbDynamic(m_env,m_id);
      dyn.addStatement("select ParentProcInstId,ParentActInstId," +
        "ParentDefId,ParentDefRev," +
	"ChildDefId,ChildRev from " +
		m_env.m_prefix + "%d where ChildProcInstId=%a",m_id + "_sub",
	childInstId);	

      // The first argument matches the six selected columns, which getField reads below by index
      // in select order.
      if (dyn.executeSelect(6,100,err)) {
	if (dyn.getCount() > 0) {
	  parentInstId.append(dyn.getField(0,0));
	  parentActId.append(dyn.getField(0,1));
	  parentDef.append(dyn.getField(0,2));
	  parentRev.append(dyn.getField(0,3));
	  childDef.append(dyn.getField(0,4));
	  childRev.append(dyn.getField(0,5));
	}
	return true;
      }
      return false;
    }

    private boolean getParentInfo (String parentInstId, 
	Vector parentActId, Vector childInstId, Vector childDef,
	Vector childRev, Vector linkStatus, StringBuffer err) {
	    
      // Loads every link row of a parent into the caller's vectors; true with empty vectors means
      // the parent has no tracked children.
      dbDynamic dyn = new dbDynamic(m_env,m_id);
      dyn.addStatement("select ParentActInstId,ChildProcInstId," +
		"ChildDefId,ChildRev," +
		"LinkStatus from " +
		m_env.m_prefix + "%d where ParentProcInstId=%a",m_id + "_sub",
	parentInstId);	

      if (dyn.executeSelect(5,100,err)) {
	for (int i=0; i<dyn.getCount(); i++) {
		parentActId.addElement(dyn.getField(i,0));
		childInstId.addElement(dyn.getField(i,1));
		childDef.addElement(dyn.getField(i,2));
		childRev.addElement(dyn.getField(i,3));
		linkStatus.addElement(dyn.getField(i,4));
	}
	return true;
      }
      return false;
    }

    private boolean getFldUpdateInfo (String parentInstId, String actInstId,
	Vector flds, Vector vals, StringBuffer err) {
	    
      // Reads the field rows parked for one parent activity, as name and value pairs.
      dbDynamic dyn = new dbDynamic(m_env,m_id);
      dyn.addStatement("select Field,NewVal from " +
	m_env.m_prefix + "%d " +
      	"where ParentProcInstId=%a and ParentActInstId=%a",m_id + "_subupd",
        parentInstId,actInstId);	
      if (dyn.executeSelect(2,100,err)) {
	for (int i=0; i<dyn.getCount(); i++) {
	  flds.addElement(dyn.getField(i,0));
	  vals.addElement(dyn.getField(i,1));
	}
	return true;
      }
      return false;
    }

    private boolean updateTrackingRec(String pPinst, String pActInst,
                                     String linkStatus,
				     asysParmList outParms, StringBuffer err) {

      // Queues the link status update and one insert per parameter, then runs them all in a single
      // execute call; with two parameters, three statements run. False, with text in err, reports
      // a failure.
      dbDynamic dyn = new dbDynamic(m_env,m_id); 
      dyn.addStatement("update " + m_env.m_prefix + "%d set LinkStatus=%d " +
	"where ParentProcInstId=%a and ParentActInstId=%a",
	m_id + "_sub",
	linkStatus,pPinst,pActInst);

      for (int i=0; i<outParms.count(); i++) {
	asysParmNameValue nv = (asysParmNameValue)outParms.get(i);
        dyn.addStatement("insert into " +
	m_env.m_prefix + "%d (ParentProcInstId,ParentActInstId,Field, NewVal) " +
	"values (%a,%a,%s,%s)", m_id + "_subupd",
	pPinst,pActInst,nv.m_name,nv.m_value);
      }
      return dyn.execute(err);
    }

    /**
     * Clears every link row of a parent and, with delFlds, every parked field row as well.
     */
    private boolean delTrackingRec(String parentInstId, boolean delFlds, StringBuffer err) {
      dbDynamic dyn = new dbDynamic(m_env,m_id);
      dyn.addStatement("delete from " +
	m_env.m_prefix + "%d where ParentProcInstId=%a", m_id + "_sub", parentInstId);
	
      if (delFlds) {
        dyn.addStatement("delete from " +
	  m_env.m_prefix + "%d where ParentProcInstId=%a", m_id + "_subupd", parentInstId);
      }
      return dyn.execute(err);
    }
    /**
     * Same as the overload above, but limited to one parent activity.
     */
    private boolean delTrackingRec(String parentInstId, String actInstId,
    			boolean delFlds, StringBuffer err) {
      dbDynamic dyn = new dbDynamic(m_env,m_id);
      dyn.addStatement("delete from " +
	m_env.m_prefix + "%d where ParentProcInstId=%a and ParentActInstId=%a", 
	m_id + "_sub", parentInstId, actInstId);
	
      if (delFlds) {
        dyn.addStatement("delete from " +
	  m_env.m_prefix + "%d where ParentProcInstId=%a and ParentActInstId=%a",
	  m_id + "_subupd", parentInstId, actInstId);
      }
      return dyn.execute(err);
    }

    private String recSignature (
      String childInst, // caller info
      String parentDef, String parentRev, String parentInst, // parent info
      String parentActId, String childDef, String childRev) // child info
    {
	// Builds the record key used in log entries. With m_id "S", parentDef "P", parentRev "1",
	// parentInst "10", parentActId "4", childDef "C", childRev "2" and childInst "20", the result
	// is "SUBPROC=S,pdef=P,prev=1,pinst=10,pactinst=4,cdef=C,crev=2,cinst=20".
	StringBuffer sig = new StringBuffer();
	sig.append("SUBPROC=" + m_id);
	sig.append(",pdef=" + parentDef);
	sig.append(",prev=" + parentRev);
	sig.append(",pinst=" + parentInst);
	sig.append(",pactinst=" + parentActId);
	sig.append(",cdef=" + childDef);
	sig.append(",crev=" + childRev);
	sig.append(",cinst=" + childInst);
	return sig.toString();
    }
}
