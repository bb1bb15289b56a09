/*
 * Holds one process group's id, description and security class, and sends add, update and delete
 * requests for it to the engine. create, update and delete each build a PROCESS_PROCCMD
 * transaction under $ADMIN$ with a PROCESS_ADM_FORWARDAUTH parameter, where authcmd selects the
 * action, and send it with xmit. xmitResponse records any error and returns the engine's code.
 * getField returns the fields by name, and webMsg translates validation messages through the
 * optional asysWebMsg.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/**
 *  object to represent a process group.
 * 
 */
public class asysAdmProcGroup extends asysApiBase {

	/**
	 * 1 for create or update and 2 for delete; it is set before sending so that xmitResponse knows
	 * which request is being answered.
	 */
	private int m_op;
	private asysWebMsg m_wMsg = null;

	public String m_roleId = "";
	public String m_descr = "";
	public String m_adminSClass = "";


/**
 * asysAdmProcGroup default constructor
 * @param c asysConnectBase
 */
public asysAdmProcGroup(asysConnectBase c, asysWebMsg wMsg)
{
	setConnect(c);
	m_wMsg = wMsg;
}


public int create(String thruEngine, String auth) {
	m_op = 1;

	// check data
	if (m_roleId == null || m_roleId.trim().length() == 0) {
		String error = webMsg("asysauth.groupedit", "Invalid Group Id");
		setLastError(error);
		return 3;
	} else if (m_descr == null || m_descr.trim().length() == 0) {
		String error = webMsg("asysauth.groupedit", "Invalid Description");
		setLastError(error);
		return 3;
	}

	// set up for call
	asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
	asysParmHashtable p = createParm(t, "$ADMIN$", asysCmnd.PROCESS_ADM_FORWARDAUTH);
	// The caller's auth value is sent as id, separately from the group id in groupid.
	p.setValue("id", auth);
	p.setValue("authcmd", "addgroup");
	p.setValue("groupid", m_roleId);
	p.setValue("descr", m_descr);
	p.setValue("sclass", m_adminSClass);

	return xmit(t);
}


public int update(String thruEngine, String auth) {
	m_op = 1;

	// check data
	if (m_roleId == null || m_roleId.trim().length() == 0) {
		String error = webMsg("asysauth.groupedit", "Invalid Group Id");
		setLastError(error);
		return 3;
	} else if (m_descr == null || m_descr.trim().length() == 0) {
		String error = webMsg("asysauth.groupedit", "Invalid Description");
		setLastError(error);
		return 3;
	}

	// set up for call
	asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
	asysParmHashtable p = createParm(t, "$ADMIN$", asysCmnd.PROCESS_ADM_FORWARDAUTH);
	p.setValue("id", auth);
	p.setValue("authcmd", "updgroup");
	p.setValue("groupid", m_roleId);
	p.setValue("descr", m_descr);
	p.setValue("sclass", m_adminSClass);

	return xmit(t);
}


public int delete(String thruEngine, String auth) {
	m_op = 2;


	// set up for call
	asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
	// Unlike create and update, delete checks no field before sending and passes only the group
	// id.
	asysParmHashtable p = createParm(t, "$ADMIN$", asysCmnd.PROCESS_ADM_FORWARDAUTH);
	p.setValue("id", auth);
	p.setValue("authcmd", "delgroup");
	p.setValue("groupid", m_roleId);

	return xmit(t);
}

	
public int xmitResponse(asysTransact t) {
	if (t.m_rCode != 0) {
		setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
	} 
	if (m_op == 1) {	// Create/Update
	} else if (m_op == 2) { // Delete
	} 
	return t.m_rCode;
}


public String getField(String fname) {

	if (fname.equals("ROLEID")) {
		return m_roleId;
	} else if (fname.equals("DESCR")) {
		return m_descr;
	} else if (fname.equals("SHORTDESCR")) {
		// A description of 50 characters or more is cut to its first 50 and followed by " ...", so
		// a 60-character text becomes 54 characters.
		int len = m_descr.length();
		if (len < 50) return m_descr;
		return m_descr.substring(0, 50) + " ...";
	} else if (fname.equals("ADMINSCLASS")) {
		return m_adminSClass;
	}
	return "";
}


/**
 * Returns msg itself when no asysWebMsg was supplied.
 */
private String webMsg(String page, String msg) {
	String ret = msg;
	if (m_wMsg != null) {
		ret = m_wMsg.getMsg(page, msg);
	}
	return ret;
}


}
