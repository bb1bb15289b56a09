/*
 * Carries work-queue and process-instance notifications between the process agent and the
 * "$QUEUEMNGR$" target. Most commands fill in the definition id and revision and are handed to
 * procForward without a result. sendQueueRequest and sendQueueClose instead go through
 * m_connect.xmit and report isSuccess on the reply. Activity lists are accumulated with the add
 * methods before the matching send.
 */
package com.melrelix.agents.process;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

public class transInternalQueue extends transInternal {
	public String m_defId;
	public String m_rev;
	public String m_instTable;
	public String m_actTable;
	/**
	 * Maps each handler to its activity class id. A second addActHandler call for the same handler
	 * replaces the earlier class id.
	 */
	public Hashtable m_actHandlers;
	/**
	 * Holds asysParmVector records when filled by addNewActNotify and activity instance id strings
	 * when filled by addRemAct. Both methods add to this same vector, so a mix of the two ends up
	 * in whichever update is sent next.
	 */
	public Vector m_acts;
	public String m_newDescr;
	public int    m_newPri;
	public String m_procInstId;
	public String m_handler;
	public asysParmResult m_res;

	public transInternalQueue() {
		super();
	}

	public transInternalQueue(asysConnectInternal connect) {
		super(connect);
	}
	
	/**********************
	 * Commands 
	 */ 

	/*************
	 * Command 10
	 */
	public void sendQueueDetails(asysAgentProcess env, String from, String rev) {
		m_cmd = SETQUEUEDETAILS;
		m_defId = from;
		m_rev = rev;
		env.procForward(this,"","$QUEUEMNGR$");
	}

	// Command 10 Response
	public void addActHandler(String actClassId, String handler) {
		if (m_actHandlers == null)
			m_actHandlers = new Hashtable();
		m_actHandlers.put(handler, actClassId);
	}

	/*************
	 * Command 17
	 */
	public void sendQueueRemove(asysAgentProcess env, String from, String rev) {
		m_cmd = REMQUEUEDETAILS;
		m_defId = from;
		m_rev = rev;
		env.procForward(this, "", "$QUEUEMNGR$");
	}

	/*************
	 * Command 11
	 */
	public void sendQueueNewUpdate(asysAgentProcess env, String from, String rev) {
		// An empty or never-filled list sends nothing and leaves m_cmd unchanged.
		if ((m_acts != null) && (m_acts.size() > 0)) {
			m_cmd = NEWACTNOTIFY;
			m_defId = from;
			m_rev = rev;
			env.procForward(this,"","$QUEUEMNGR$");
		}
	}

	public void addNewActNotify(asysParmVector rec) {
		if (m_acts == null)
			m_acts = new Vector();
		m_acts.addElement(rec);
	}

	/*************
	 * Command 12
	 */
	public void sendQueueRemUpdate(asysAgentProcess env, String from, String rev) {
		if ((m_acts != null) && (m_acts.size() > 0)) {
			m_cmd = REMACTNOTIFY;
			m_defId = from;
			m_rev = rev;
			env.procForward(this, "", "$QUEUEMNGR$");
		}
	}

	public void addRemAct(String actInstId) {
		if (m_acts == null)
			m_acts = new Vector();
		m_acts.addElement(actInstId);
	}

	/*************
	 * Command 13
	 */
	public boolean sendQueueRequest(asysAgentProcess env, String handler) {
		transInternalQueue in;

		m_cmd = GETQUEUEWORK;
		m_handler = handler;
		in = (transInternalQueue)m_connect.xmit(this,"$QUEUEMNGR$");
		if (isSuccess(in) == true)
			return true;
		return false;
	}

	/*************
	 * Command 14
	 */
	public boolean sendQueueClose(asysAgentProcess env, String handler) {
		transInternalQueue in;

		m_cmd = CLOSEQUEUE;
		m_handler = handler;
		in = (transInternalQueue)m_connect.xmit(this,"$QUEUEMNGR$");
		if (isSuccess(in) == true)
			return true;
		return false;
	}

	/*************
	 * Command 15
	 */
	public void sendQueueNotify(asysAgentProcess env, String handler) {
		String procId;
		int pos;

		// The handler must look like "proc.rest": for "P1.h2" the message goes to target "P1" with
		// m_handler set to "h2". With no dot, pos is -1, and with a leading dot it is 0; in both
		// cases nothing is sent.
		pos = handler.indexOf(".");
		if (pos > 0) {
			procId = handler.substring(0,pos);
			m_handler = handler.substring(pos+1);

			m_cmd = QUEUENOTIFY;
			env.procForward(this,"",procId);
		}
	}

	/*************
	 * Command 16
	 */
	public static void sendProcInstDescrNotify(asysAgentProcess env, String from, String rev,
															String procInstId, String newDescr) {
		transInternalQueue tq;

		// Builds a fresh transaction, so no existing queue transaction's state is touched. The two
		// static notifiers differ only in carrying a new description or a new priority.
		tq = new transInternalQueue();
		tq.m_cmd = PROCINSTNOTIFY;
		tq.m_defId = from;
		tq.m_rev = rev;
		tq.m_procInstId = procInstId;
		tq.m_newDescr = newDescr;
		env.procForward(tq,"","$QUEUEMNGR$");
	}

	public static void sendProcInstPriNotify(asysAgentProcess env, String from, String rev,
															String procInstId, int newPri) {
		transInternalQueue tq;

		tq = new transInternalQueue();
		tq.m_cmd = PROCINSTPRINOTIFY;
		tq.m_defId = from;
		tq.m_rev = rev;
		tq.m_procInstId = procInstId;
		tq.m_newPri = newPri;
		env.procForward(tq,"","$QUEUEMNGR$");
	}

	//*********************
	//**  Transaction C methods
	//**             
	@Override
	protected void dumpTransDetail(PrintWriter pDump) {
		try {
			pDump.println("----- Internal State -----");
			pDump.println("Class = transInternalQueue");
			pDump.println("Command = " + Integer.toString(m_cmd));
		}
		catch (Exception e) {};
	}

}
