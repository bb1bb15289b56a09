package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;

/**
 *  structure to hold proc class definition.
 * 
 */
public class asysAdmProcClass extends asysApiBase {

	/**
	 * Never set in this class, so it stays 0 and the m_op == 1 branch never runs.
	 */
	private int m_op;
	
	// attribs
	public String m_procClassId = "";
	public String m_descr = "";
	public String m_procType = "";
	public String m_runtimeModule = "";
	public String m_adminModule = "";
	public String m_operModule = "";
	public String m_adminSClass = "";

/**
 * asysAdmProcClass default constructor
 * @param c asysConnectBase
 */
public asysAdmProcClass(asysConnectBase c)
{
	setConnect(c);
}

/**
 * Called by base class to process response data for this particular command
 * @param t asysTransact
 * @return int completion code
 */
public int xmitResponse(asysTransact t) {
	// The response carries no fields for this object; only the error is recorded.
	if (t.m_rCode != 0) {
		setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
	} else if (m_op == 1) {
	} 
	return t.m_rCode;
}


/**
 * override parent getField - to get fields of this structure dynamically by field name
 * @param fname field name
 * @return the field value or "" if field does not exist
 */
public String getField(String fname) {

	if (fname.equals("PROCCLASSID")) {
		return m_procClassId;
	} else if (fname.equals("DESCR")) {
		return m_descr;
	} else if (fname.equals("PROCTYPE")) {
		return m_procType;
	} else if (fname.equals("RUNTIMEMODULE")) {
		return m_runtimeModule;
	} else if (fname.equals("ADMINMODULE")) {
		return m_adminModule;
	} else if (fname.equals("OPERMODULE")) {
		return m_operModule;
	} else if (fname.equals("ADMINSCLASS")) {
		return m_adminSClass;
	}
	return "";
}




}
