package com.melrelix.apis.dbadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/** 
 Database Administration Core Manager API object used to maintain apsys_eclassfuncparm entries
 <br>This object is used to perform maintenance of a single apsys_eclassfuncparm database entry.
 <br>
 <br>Most data fields are identified and accessed using member variables. To get data,
 <br>just read the variable. To set it for update, just change the value. See the 
 <br>apsys_eclassfuncparm database definition for details.
 <br>
 <br>
 <br>Related Objects:
 <br> asysSesAdmDb - The Database Administration ASYS Session API object used from the client side to access the admin methods
 <br> asysAdmDbFactory - The Database Administration Interface Factory object used to access Database admin engine methods
 <br> asysAdmDbInterface - The Database Administration interface object
 */
public class asysAdmDbEClassFuncParm extends asysApiBase
{
	/* private data */
	private int m_op;
	/** remember for message conversion   */
	private asysWebMsg m_wMsg = null;
	
	/* Data */
	public String m_eClassId = "";
	/**
	 * Together with m_eClassId and m_parm these form the key used by update and delete.
	 */
	public String m_funcName = "";
	public String m_parm = "";
	public String m_descr = "";
	/**
	 * Sent as decimal text, e.g. 40 becomes "40"; defaults to 0 when not set.
	 */
	public int m_maxLength = 0;
	public int m_type = 0;

	
	/**
	 * Construct the APIs Engine object. Must be called first
	 * @param c The Connect object
	 */
	public asysAdmDbEClassFuncParm(asysConnectBase c, asysWebMsg wMsg) {
		setConnect(c);
		m_wMsg = wMsg;
	}

	/**
	 * Add E-Class Function Parm providing function parm data in member variables
	 * @param engine The name of the engine to use
	 */
	public int create(String engine) {
		// All three key fields are required; description may be empty.
		if ( isBlank(m_eClassId) || isBlank(m_funcName) || isBlank(m_parm) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_ADDECLFUNCPARM);
		p.setValue("eclassid",m_eClassId);
		p.setValue("funcname",m_funcName);
		p.setValue("parm",m_parm);
		p.setValue("descr",m_descr);
		// Numbers are sent as text because parameters are string values.
		p.setValue("maxlen",Integer.toString(m_maxLength));
		p.setValue("type",Integer.toString(m_type));
		return xmit(t);
		}

	/**
	 * Update an E-Class Function Parm providing function parm data in member variables
	 * @param engine The name of the engine to use
	 */
	public int update(String engine) {
		if ( isBlank(m_eClassId) || isBlank(m_funcName) || isBlank(m_parm) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_UPDECLFUNCPARM);
		p.setValue("eclassid",m_eClassId);
		p.setValue("funcname",m_funcName);
		p.setValue("parm",m_parm);
		p.setValue("descr",m_descr);
		p.setValue("maxlen",Integer.toString(m_maxLength));
		p.setValue("type",Integer.toString(m_type));
		return xmit(t);
		}

	/**
	 * Delete an E-Class Function Parm using the E-Class Id, function name and parm in the member variables
	 * @param engine The name of the engine to use
	 */
	public int delete(String engine) {
		// No blank check, so empty keys reach the server unchanged.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_DELECLFUNCPARM);
		p.setValue("eclassid",m_eClassId);
		p.setValue("funcname",m_funcName);
		p.setValue("parm",m_parm);
		return xmit(t);
		}
	
	/** Handle the response from the server */
	public int xmitResponse(asysTransact t) {
		if ( t.m_rCode != 0 ) {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else {
			// Every operation here uses m_op 1, so no response data is stored.
			if ( m_op == 1 ) {
				}
			}
		return t.m_rCode;
		}

	
	/* Private Validation methods */

	// set error
	private int setErr(String page, String msg) {
		if ( m_wMsg != null ) {
			msg = m_wMsg.getMsg(page, msg);
		}
		setLastError(msg);
		return 3;
		}
	// isBlank
	private boolean isBlank(String val) {
		if ( val == null || val.length()==0 ) return true;
		return false;
		}
}
