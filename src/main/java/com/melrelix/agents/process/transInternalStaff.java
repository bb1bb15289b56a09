/*
 * Asks a target, through the connection's xmit, for the roles of one user and reports whether the
 * reply succeeded.
 */
package com.melrelix.agents.process;

import java.io.PrintWriter;
import java.util.Vector;

public class transInternalStaff extends transInternal {
	public String m_user = "";
	/**
	 * The role id and description vectors start null, and nothing in this class fills them.
	 */
	public Vector m_roleIds = null;
	public Vector m_roleDescrs = null;

	public transInternalStaff(asysConnectInternal connect) {
		super(connect);
		m_user = "";
		m_roleIds = null;
		m_roleDescrs = null;
	}

	/**********************
	 * Commands 
	 */ 
	public boolean getUserRoles(String target, String user) {
		transInternalStaff in;
		m_user = user;
		m_cmd = GETUSERROLES;
		in = (transInternalStaff)m_connect.xmit(this,target);
		if (isSuccess(in) == true) 
			return true;
		return false;
	}

	/**********************
	 * C Overrides
	 */

	@Override
	protected void dumpTransDetail(PrintWriter pDump) {
		try {
			pDump.println("----- Internal State -----");
			pDump.println("Class = transInternalStaff");
			pDump.println("Command = " + Integer.toString(m_cmd));
		}
		catch (Exception e) {};
	}
}
