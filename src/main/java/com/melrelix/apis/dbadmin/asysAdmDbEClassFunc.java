package com.melrelix.apis.dbadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/** 
 Database Administration Core Manager API object used to maintain apsys_eclassfunc entries
 <br>This object is used to perform maintenance of a single apsys_eclassfunc database entry.
 <br>
 <br>Most data fields are identified and accessed using member variables. To get data,
 <br>just read the variable. To set it for update, just change the value. See the 
 <br>apsys_eclassfunc database definition for details.
 <br>
 <br>
 <br>Related Objects:
 <br> asysSesAdmDb - The Database Administration ASYS Session API object used from the client side to access the admin methods
 <br> asysAdmDbFactory - The Database Administration Interface Factory object used to access Database admin engine methods
 <br> asysAdmDbInterface - The Database Administration interface object
 */
public class asysAdmDbEClassFunc extends asysApiBase
{
	/* private data */
	private int m_op;
	/** remember for message conversion */
	private asysWebMsg m_wMsg = null;
	
	/* Data */
	public String m_eClassId = "";
	/**
	 * Flag fields are passed through as strings with no check on their content.
	 */
	public String m_funcName = "";
	public String m_statement = "";
	public String m_instAuthRequired = "";
	public String m_eClassAuthRequired = "";

	/* object collections */
	private Vector m_parms = new Vector();

	
	/**
	 * Construct the APIs Engine object. Must be called first
	 * @param c The Connect object
	 */
	public asysAdmDbEClassFunc(asysConnectBase c, asysWebMsg wMsg) {
		// The connection is passed on to each parm object built by retrieveParms.
		setConnect(c);
		m_wMsg = wMsg;
	}

	/**
	 * Add E-Class Function providing function data in member variables
	 * @param engine The name of the engine to use
	 */
	public int create(String engine) {
		// Both keys must be set; statement and flags may be empty.
		if ( isBlank(m_eClassId) || isBlank(m_funcName) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// 3541 to 3543 create, update and delete; 3547 lists parms.
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_ADDECLFUNC);
		p.setValue("eclassid",m_eClassId);
		p.setValue("funcname",m_funcName);
		p.setValue("stmt",m_statement);
		p.setValue("instauth",m_instAuthRequired);
		p.setValue("eclassauth",m_eClassAuthRequired);
		return xmit(t);
		}

	/**
	 * Update an E-Class Function providing function data in member variables
	 * @param engine The name of the engine to use
	 */
	public int update(String engine) {
		if ( isBlank(m_eClassId) || isBlank(m_funcName) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_UPDECLFUNC);
		p.setValue("eclassid",m_eClassId);
		p.setValue("funcname",m_funcName);
		p.setValue("stmt",m_statement);
		p.setValue("instauth",m_instAuthRequired);
		p.setValue("eclassauth",m_eClassAuthRequired);
		return xmit(t);
		}

	/**
	 * Delete an E-Class Function using the E-Class Id and function name in the member variables
	 * @param engine The name of the engine to use
	 */
	public int delete(String engine) {
		// No blank check, so empty keys are sent as is.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_DELETEECLFUNC);
		p.setValue("eclassid",m_eClassId);
		p.setValue("funcname",m_funcName);
		return xmit(t);
		}
	
	/**
	 * Retrieve E-Class Function Parms using the E-Class Id and function name in the member variables
	 * The parms will be available in the Parameters Collection of this object
	 * @param engine The name of the engine to use
	 */
	public int retrieveParms(String engine) {
		// Reply rows become parm objects in xmitResponse.
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_GETECLFUNCPARMS);
		p.setValue("eclassid",m_eClassId);
		p.setValue("funcname",m_funcName);
		return xmit(t);
		}

	/** Handle the response from the server */
	public int xmitResponse(asysTransact t) {
		if ( t.m_rCode != 0 ) {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else {
			if ( m_op == 1 ) {
				}
			else if ( m_op == 2 ) {
				// On failure this branch is skipped and the old parm list is kept.
				asysParmResult res = (asysParmResult) t.m_data;
				// Cleared so repeated retrieves replace, not add to, the list.
				m_parms.clear();
				for ( int i = 0; i < res.count(); i++ ) {
					asysParmVector row =res.get(i);
					asysAdmDbEClassFuncParm fp = new asysAdmDbEClassFuncParm(getConnect(), m_wMsg);
					fp.m_eClassId = m_eClassId;
					fp.m_funcName = m_funcName;
					fp.m_parm = row.get(2);
					fp.m_descr = row.get(3);
					// Integer.parseInt throws NumberFormatException on an empty or non-numeric
					// column, aborting the loop with the list partly filled.
					fp.m_maxLength = Integer.parseInt(row.get(4));
					fp.m_type = Integer.parseInt(row.get(5));
					m_parms.addElement(fp);
					}
				}
			}
		return t.m_rCode;
		}
	
	/**
	 * get Function Parm Collection count
	 * @return the E-Class Function Parm count
	 */
	public int getParmCollCount() {
		return m_parms.size();
		}

	/**
	 * Get an E-Class Function Parm Object
	 * @param index The index to get the object for
	 * @return The E-Class Function Parm object, or null if the index is out of range
	 */
	public asysApiBase getParmCollObject(int index) {
		if ( index>=0 && index<m_parms.size() ) {
			return (asysApiBase)(m_parms.elementAt(index));
			}
		return null;
		}
	
	/**
	 * get the Statement formatted for HTML
	 * @return The formatted statement
	 */
	public String getHTMLStatement() {
		// Returns the statement with characters converted for HTML output.
		return asysParmBase.cleanChars(m_statement);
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
