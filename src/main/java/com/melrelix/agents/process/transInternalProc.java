/*
 * Builds and sends process-engine requests as one reusable transaction object. Each send method
 * writes its arguments into the public fields, sets m_cmd and m_rsp, and hands itself to
 * m_connect.xmit with the target definition. It then reports isSuccess on the transaction that
 * xmit returns. Fields are not cleared between sends, so values from one call stay on the object
 * and go out with later commands unless overwritten. Field lists for process creation and
 * requested fields are built with the add methods before the matching send.
 */
package com.melrelix.agents.process;

import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;

import java.io.PrintWriter;

public class transInternalProc extends transInternal {
	// Command 25 
	public String m_rev;
	public String m_procInstId;
	public String m_actClass;
	public String m_actInst;
	public String m_handler;

	// Command 27
	public boolean m_isExpt;
	/**
	 * Retry and skip flags are set by their send methods and cleared once the reply is received,
	 * so an object reused after one of them does not carry the flag on the next command 27.
	 */
	public boolean m_isExptRetry;
	public boolean m_isExptSkip;
	public String m_exptReason;
	// Command 27 Response
	public int   m_historyAction;
	public String m_historyHandler;
	public String m_historyDetail;
	public asysParmHashtable m_parmMap;
	public asysParmList m_outParms;
	// Command 28 Response
	public asysParmResult m_flds;

	// Command 30
	public String m_descr;
	public int  m_cMethod;
	public String m_cData;
	public int  m_rState;
	public int	m_pri;
	/**
	 * Holds the process-instance field values for command 30 as column/value pairs added by
	 * addPInstField. sendCreateProcInst creates the list empty if no field was added, so the
	 * request carries a list even then.
	 */
	public asysParmList m_fldVals;
	// Command 31
	public asysParmList m_reqFlds;

	// Procedure Middleware State Info
	public int m_procState;

	public transInternalProc() {
		super();
		m_isExpt = false;
		m_isExptRetry = false;
		m_isExptSkip = false;
		m_historyAction = 0;
		m_historyHandler = "";
		m_historyDetail = "";
		m_procState = 0;
	}

	/**
	 * Starts in the same state as the no-argument constructor, but is bound to the given
	 * connection, which every send method uses through m_connect.
	 */
	public transInternalProc(asysConnectInternal connect) {
		super(connect);
		m_isExpt = false;
		m_isExptRetry = false;
		m_isExptSkip = false;
		m_historyAction = 0;
		m_historyHandler = "";
		m_historyDetail = "";
		m_procState = 0;
	}

	public boolean sendInputParmRequest(String def, String rev, String procInst, String actClass) {
		transInternalProc in;

		// Each send sets the command and m_rsp before xmit. The outcome comes from the transaction
		// that xmit returns, cast to this class and checked with isSuccess.
		m_cmd = GETPARMINPUTS;
		m_rsp = true;
		m_rev = rev;
		m_procInstId = procInst;
		m_actClass = actClass;
		in = (transInternalProc)m_connect.xmit(this,def);

		if (isSuccess(in) == true)
			return true;
		return false;
	}

	public boolean sendAttachmentRequest(String def, String rev, String procInst) {
		transInternalProc in;

		m_cmd = GETATTACHMENTS;
		m_rsp = true;
		m_rev = rev;
		m_procInstId = procInst;
		in = (transInternalProc)m_connect.xmit(this,def);

		if (isSuccess(in) == true)
			return true;
		return false;
	}

	public boolean sendOutputParmRequest(String def, String rev, String procInst, String actInst) {
		transInternalProc in;

		m_cmd = GETPARMOUTPUTS;
		m_rsp = true;
		m_rev = rev;
		m_procInstId = procInst;
		m_actInst = actInst;
		in = (transInternalProc)m_connect.xmit(this,def);
		if (isSuccess(in) == true)
			return true;
		return false;
	}

	public boolean sendWorkDone(String def, String rev, String procInst, String actInst, 
								 boolean isExpt, String exptReason) {
		transInternalProc in;

		m_cmd = WORKDONE;
		m_rsp = true;
		m_rev = rev;
		m_procInstId = procInst;
		m_actInst = actInst;
		// Nothing in this class clears m_isExpt, so it stays set after this call and goes out with
		// any later command 27 sent on this object.
		m_isExpt = isExpt;
		m_exptReason = exptReason;
		in = (transInternalProc)m_connect.xmit(this,def);
		if (isSuccess(in) == true)
			return true;
		return false;
	}

	public boolean sendWorkRetry(String def, String rev, String procInst, String actInst, String actor) {
		transInternalProc in;

		// A retry goes out as the same WORKDONE command as normal completion. Only m_isExptRetry,
		// true just around the xmit call, tells the two apart, and m_handler is taken from the
		// actor argument.
		m_cmd = WORKDONE;
		m_rsp = true;
		m_rev = rev;
		m_procInstId = procInst;
		m_actInst = actInst;
		m_handler = actor;
		m_isExptRetry = true;
		in = (transInternalProc)m_connect.xmit(this,def);
		m_isExptRetry = false;
		if (isSuccess(in) == true)
			return true;
		return false;
	}

	public boolean sendWorkSkip(String def, String rev, String procInst, String actInst, String actor) {
		transInternalProc in;

		// Follows the retry pattern, using m_isExptSkip in place of m_isExptRetry.
		m_cmd = WORKDONE;
		m_rsp = true;
		m_rev = rev;
		m_procInstId = procInst;
		m_actInst = actInst;
		m_handler = actor;
		m_isExptSkip = true;
		in = (transInternalProc)m_connect.xmit(this,def);
		m_isExptSkip = false;
		if (isSuccess(in) == true)
			return true;
		return false;
	}

	public boolean sendGetFields(String def) {
		transInternalProc in;

		// Only the command is set here. m_rev, m_procInstId and the other fields keep whatever an
		// earlier send left and are transmitted as they are.
		m_cmd = GETFIELDS;
		m_rsp = true;
		in = (transInternalProc)m_connect.xmit(this,def);
		if (isSuccess(in) == true)
			return true;
		return false;
	}

	public boolean sendReserveAct(String def, String rev, String procInst, String actInst, String handler) {
		transInternalProc in;

		m_cmd = RESERVEACT;
		m_rsp = true;
		m_rev = rev;
		m_procInstId = procInst;
		m_actInst = actInst;
		m_handler = handler;
		in = (transInternalProc)m_connect.xmit(this,def);
		if (isSuccess(in) == true)
			return true;
		return false;
	}

	public boolean sendCreateProcInst(String def, String descr, int cMethod, String cData, int rState, int pri) {
		transInternalProc in;
	
		m_cmd = CREATEPINST;
		m_rsp = true;
		m_descr = descr;
		m_cMethod = cMethod;
		m_cData = cData;
		m_rState = rState;
		m_pri = pri;
		// Makes sure the request carries a non-null, possibly empty, field list even when
		// addPInstField was never called.
		if (m_fldVals == null)
			m_fldVals = new asysParmList();
		in = (transInternalProc)m_connect.xmit(this,def);
		if (isSuccess(in) == true)
			return true;
		return false;
	}

	public void addPInstField(String fld, String val) {
		asysParmField pfld;

		if (m_fldVals == null)
			m_fldVals = new asysParmList();
		pfld = new asysParmField();
		pfld.m_col = fld;
		pfld.m_value = val;
		// Entries accumulate across calls and are never removed here, so reusing the object for a
		// second creation resends the earlier fields too.
		m_fldVals.add(pfld);
	}

	public boolean sendGetFieldValues(String def, String rev, String procInst) {
		transInternalProc in;

		m_cmd = GETFIELDVALUES;
		m_rsp = true;
		m_rev = rev;
		m_procInstId = procInst;
		in = (transInternalProc)m_connect.xmit(this,def);
		if (isSuccess(in) == true)
			return true;
		return false;
	}

	public void addReqField(String fld) {
		asysParmNameValue nv;

		if (m_reqFlds == null)
			m_reqFlds = new asysParmList();
		nv = new asysParmNameValue();
		nv.m_name = fld;
		// Only the name is set on each entry. The list grows with every call, so a name added
		// twice appears twice.
		m_reqFlds.add(nv);
	}

	public boolean sendTerminateRequest(String def, String rev, String procInst) {
		transInternalProc in;

		m_cmd = TERMINATESUB;
		m_rsp = true;
		m_rev = rev;
		m_procInstId = procInst;
		in = (transInternalProc)m_connect.xmit(this,def);
		if (isSuccess(in) == true)
			return true;
		return false;
	}


	/*****************
	 * C Overrides
	 */

	@Override
	protected void dumpTransDetail(PrintWriter pDump) {
		try {
			// Writes only the class name and command number. Any exception raised while printing
			// is swallowed, so a dump cannot disturb the caller.
			pDump.println("----- Internal State -----");
			pDump.println("Class = transInternalProc");
			pDump.println("Command = " + Integer.toString(m_cmd));
		}
		catch (Exception e) {};
	}

};
