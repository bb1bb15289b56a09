/*
 * Drives the process agent's startup as a chain of gateway requests in which each reply triggers
 * the next: the index list, the server machine details, the process classes, then the processors.
 * initiateStartup sends the first request. handleStartupResponse is called with each reply in
 * m_res, stores its data and sends the next request according to m_subState. A false return ends
 * the chain, either after the processors arrive or on an error, and m_inError tells the two apart.
 */
package com.melrelix.agents.process;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

public class transStartup extends trans {
	public static final int GETINDEXES = 0;
	public static final int GETSERVER 	= 1;
	public static final int GETPROCCLASSES = 2;
	public static final int GETPROCESSORS	= 3;

	/**
	 * Set by a failed reply, a failed send or a missing index. It stays false when the chain
	 * completes normally.
	 */
	public boolean m_inError = false;
	public asysParmResult m_indexes = null;
	public String m_server = "";
	public String m_indexId = "";
	public String m_revTable = "";
	public String m_aliasTable = "";
	public String m_table = "";
	public String m_dbType = "";
	public String m_isUnicode = "";
	public String m_prefix = "";
	public asysParmResult m_procClasses = null;
	public asysParmResult m_procs = null;

	public transStartup() {
		super(GETINDEXES);
	}

	public boolean initiateStartup(asysAgentProcess parent) {
		asysParmHashtable p;
		StringBuffer err;

		p = new asysParmHashtable();
		p.setValue("type","-1");
		p.setValue("access","");
		err = new StringBuffer();
		// The sub state is set before sending, so the reply is handled as the index list.
		m_subState = GETINDEXES;
		if (parent.m_cmnds.sendNativeGateway(this, 211, p, null, err) == false) {
			handleSendError(parent);
			return false;
		}
		return true;
	}

	public boolean handleStartupResponse(asysAgentProcess parent) {
		boolean rval= true;
		StringBuffer err;
		asysParmHashtable p = null;

		if (isResponseError(parent,m_res) == true)
			return false;

		err = new StringBuffer();

		switch (m_subState) {
			case GETINDEXES:
							// Each case stores its reply, then advances m_subState before sending
							// the next request, so the following reply lands in the next case.
							m_indexes = (asysParmResult)m_res.m_data;
							p = new asysParmHashtable();
							p.setValue("hostname",parent.m_localAgents.getOurTarget());
							p.setValue("ipaddress",parent.m_localAgents.getOurIPTarget());
							m_subState = GETSERVER;
							if (parent.m_cmnds.sendProcGateway(this, asysCmnd.PROCESS_DB_GETMACHINE,
								p,null,err) == false) {
								handleSendError(parent);
								rval = false;
							}
							break;
			case GETSERVER:
							p = (asysParmHashtable)m_res.m_parm;
							m_server = p.getValue("server");
							m_revTable = p.getValue("revtable");
							m_aliasTable = p.getValue("aliastable");
							m_indexId = p.getValue("indexid");
							m_dbType = p.getValue("dbtype");
							m_isUnicode = p.getValue("unicode");
							m_prefix = p.getValue("tblprefix");

							// With no matching index nothing more is sent, so rval becomes false and
							// m_inError is set.
							if (ourIndexExists() == false) {
								m_inError = true;
								rval = false;
								break;
							}
							p = new asysParmHashtable();
							m_subState = GETPROCCLASSES;
							if (parent.m_cmnds.sendProcGateway(this, asysCmnd.PROCESS_DB_GETPROCCLASSES,
								p,null,err) == false) {
								handleSendError(parent);
								rval = false;
							}
							break;
			case GETPROCCLASSES:
							m_procClasses = (asysParmResult)m_res.m_data;
							p = new asysParmHashtable();
							// m_table was chosen by ourIndexExists while the server reply was
							// being handled.
							p.setValue("table",m_table);
							m_subState = GETPROCESSORS;
							if (parent.m_cmnds.sendProcGateway(this, asysCmnd.PROCESS_DB_GETPROCS,
								p,null,err) == false) {
								handleSendError(parent);
								rval = false;
							}
							break;
			case GETPROCESSORS:
							m_procs = (asysParmResult)m_res.m_data;
							// Processors are the last step, so false here means completion, with
							// m_inError still false.
							rval = false;
							break;
		}
		return rval;
	}	

	private boolean ourIndexExists() {
		String tstId;
		asysParmVector row;
		String indexId = "";
		int i;

		// First looks for a row whose element at index 2 equals the index id the server reported.
		// On a match, that id becomes m_table and m_indexId takes the row's element at index 3.
		for (i=0; i<m_indexes.count(); i++) {
			row = m_indexes.get(i);
			tstId = row.get(2);
			if (tstId.equals(m_indexId) == true) {
				m_table = m_indexId;
				m_indexId = row.get(3);
				return true;
			}
		}
		// Falls back to a name built from the server: for server "S1" it looks for "PROCESS_S1"
		// and, if found, sets m_revTable to "PROCESS_S1_REVS", replacing the revision table from
		// the server reply.
		indexId = "PROCESS_" + m_server;
		for (i=0; i<m_indexes.count(); i++) {
			row = m_indexes.get(i);
			tstId = row.get(2);
			if (tstId.equals(indexId) == true) {
				m_indexId = row.get(3);
				m_table = indexId;
				m_revTable = indexId + "_REVS";
				return true;
			}
		}
		return false;
	}

	private boolean isResponseError(asysAgentProcess parent, asysTransact t) {
		// Any non-zero return code counts as an error, and the reply's error message is placed in
		// the log entry.
		if (t.m_rCode != 0) {
			m_inError = true;
			parent.m_compLog.logMessage(5003,
				"Error received during process agent startup (%1).  Startup will be attempted again in 1 minute.",
					t.m_errMsg, "");
			return true;
		}
		return false;
	}

	private void handleSendError(asysAgentProcess parent) {
		m_inError = true;
		parent.m_compLog.logMessage(5002, "Error sending to a required gateway.  Startup will be attempted again in 1 minute.","","");
	}
}
