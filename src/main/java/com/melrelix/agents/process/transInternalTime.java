/*
 * Sends check-hint details, removals and updates to the "$DEADLINE$" target through procForward,
 * without waiting for a result. Check-hint pairs are collected with addCheckHintUpdate before
 * sendCheckHintUpdate. An expiry is forwarded to the process definition target itself.
 */
package com.melrelix.agents.process;

import java.io.PrintWriter;
import java.util.Vector;

public class transInternalTime extends transInternal {
	public String m_defId;
	public String m_rev;
	public String m_actTable;
	public Vector m_acts;			// Vector of Strings
	/**
	 * Runs parallel to m_acts: the hint at each index belongs to the activity id at the same
	 * index.
	 */
	public Vector m_checkHints;
	public String m_procInstId = null;

	public transInternalTime() {
		super();
	}
	public transInternalTime(String procInstId) {
		super();
		m_procInstId = procInstId;
	}

	public transInternalTime(asysConnectInternal connect) {
		super(connect);
	}
	
	// Commands 

	public void sendQueueDetails(asysAgentProcess env, String from, String rev) {
		m_cmd = SETCHECKHINTDETAILS;
		m_defId = from;
		m_rev = rev;
		env.procForward(this,"","$DEADLINE$");
	}

	/*************
	 * Command 23
	 */
	public void sendQueueRemove(asysAgentProcess env, String from, String rev) {
		m_cmd = REMCHECKHINTDETAILS;
		m_defId = from;
		m_rev = rev;
		env.procForward(this, "", "$DEADLINE$");
	}

	public void sendCheckHintUpdate(asysAgentProcess env, String from, String rev) {
		if ((m_acts != null) && (m_acts.size() > 0)) {
			m_cmd = UPDCHECKHINT;
			m_defId = from;
			m_rev = rev;
			env.procForward(this,"","$DEADLINE$");
		}
	}

	public void addCheckHintUpdate(String actInstId, int checkHint) {
		if (m_acts == null) {
			m_acts = new Vector();
			m_checkHints = new Vector();
		}
		m_acts.addElement(actInstId);
		// Each hint is stored as decimal text, so a hint of 30 is kept as "30". Both vectors are
		// created together and grow together, which keeps them the same length.
		m_checkHints.addElement(Integer.toString(checkHint));
	}

	public void sendCheckHintExpire(asysAgentProcess env, String proc, String rev,
														String procInstId, String actInstId) {
		m_cmd = CHECKHINTEXPIRE;
		m_defId = proc;
		m_rev = rev;
		m_procInstId = procInstId;
		// Unlike the other sends, this one goes to the proc argument rather than to "$DEADLINE$".
		env.procForward(this,"", proc);
	}

	/**********************
	 * C Overrides
	 */

	@Override
	protected void dumpTransDetail(PrintWriter pDump) {
		try {
			pDump.println("----- Internal State -----");
			pDump.println("Class = transInternalTime");
			pDump.println("Command = " + Integer.toString(m_cmd));
		}
		catch (Exception e) {};
	}

};
