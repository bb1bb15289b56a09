/*
 * Propagates a process instance's state change up to its parent and down to its sub-processes.
 * setSubStateChange records the parent, and setParentStateChange collects sub-process targets.
 * sendStateChange then forwards a new SUBSTATECHANGE transaction to the parent if one is set. It
 * also forwards this object as PARENTSTATECHANGE to every collected sub-process, so both
 * directions can go out from one call.
 */
package com.melrelix.agents.process;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class transInternalSub extends transInternal {
	public String m_defId;
	public String m_rev;
	public String m_procInstId;
	public int 	  m_newState;
	public String m_parent;
	public Hashtable m_subs;

	public transInternalSub() {
		m_parent = null;
		m_subs = null;
	}

	/*********************
	 * Commands
	 */

	public void sendStateChange(asysAgentProcess env, String proc, String rev) {
		String subProc;
		Enumeration e;
		int pos;
		transInternalSub ts;

		if( m_parent != null )
        {
			ts = new transInternalSub();
			ts.m_cmd = SUBSTATECHANGE;
			ts.m_defId = proc;
			ts.m_rev = rev;
			ts.m_procInstId = m_procInstId;
			ts.m_newState = m_newState;
			ts.m_parent = m_parent;
			env.procForward(ts,"",m_parent);
        }
		if (m_subs != null) {
			m_cmd = PARENTSTATECHANGE;
			m_defId = proc;
			m_rev = rev;
			e = m_subs.keys();
			while (e.hasMoreElements()) {
				// Each sub-process key is cut at its first dot to get the forwarding target, so
				// "P2.a1" goes to "P2". A key with no dot, or one starting with a dot, is used
				// whole.
				subProc = (String)e.nextElement();		
				pos = subProc.indexOf(".");
				if (pos > 0)
					subProc = subProc.substring(0,pos);
				env.procForward(this,m_defId,subProc);
			}
		}
	}

	/*****************
	 * Command 40
	 */
	public void setSubStateChange(String subproc, String procInstId, int state) {
		m_parent = subproc;
		m_procInstId = procInstId;
		m_newState = state;
	}

	/*****************
	 * Command 41
	 */
	public void setParentStateChange(String subproc, String procInstId, int state, String actInstId) {
		m_procInstId = procInstId;
		m_newState = state;
		if (m_subs == null)
			m_subs = new Hashtable();
		// The sub-process is stored as both key and value, so adding the same one twice keeps a
		// single entry and it is forwarded only once.
		m_subs.put(subproc,subproc);
	}

	//*********************
	//**  Transaction C methods
	//**             
	@Override
	protected void dumpTransDetail(PrintWriter pDump) {
		try {
			pDump.println("----- Internal State -----");
			pDump.println("Class = transInternalSub");
			pDump.println("Command = " + Integer.toString(m_cmd));
		}
		catch (Exception e) {};
	}

}
