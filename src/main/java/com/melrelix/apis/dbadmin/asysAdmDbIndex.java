package com.melrelix.apis.dbadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/** 
 Database Administration Core Manager API object used to maintain apsys_index entries
 <br>This object is used to perform maintenance of a single apsys_index database entry.
 <br>
 <br>Most data fields are identified and accessed using member variables. To get data,
 <br>just read the variable. To set it for update, just change the value. See the 
 <br>apsys_index database definition for details.
 <br>
 <br>
 <br>Related Objects:
 <br> asysSesAdmDb - The Database Administration ASYS Session API object used from the client side to access the admin methods
 <br> asysAdmDbFactory - The Database Administration Interface Factory object used to access Database admin engine methods
 <br> asysAdmDbInterface - The Database Administration interface object
 */
public class asysAdmDbIndex extends asysApiBase
{
	/* private data */
	private int m_op;
	/** remember for message conversion */
	private asysWebMsg m_wMsg = null;
	
	/* Data */
	/** Index-Id read/write */
	public String m_indexId = "";
	/** Descr read/write */
	public String m_descr = "";
	/** UsersClass read/write */
	public String m_userSClass = "";
	/** AdminClass read/write */
	public String m_adminSClass = "";
	/** DefEClass read/write */
	public String m_defEClass = "";
	/** Status, updated by enable and disable */
	public String m_status = "";

	/**
	 * Null until retrieveFields succeeds; getFieldCount, getField and findField throw
	 * NullPointerException before that.
	 */
	private asysParmResult m_fields;
	/**
	 * Null until retrieveStmts succeeds; getStmtCount and getStmt fail before that.
	 */
	private asysParmResult m_stmts;


	
	/**
	 * Construct the APIs Engine object. Must be called first
	 * @param c The Connect object
	 */
	public asysAdmDbIndex(asysConnectBase c, asysWebMsg wMsg) {
		setConnect(c);
		m_wMsg = wMsg;
	}

	/**
	 * Create an index providing index data in member variables
	 * @param engine The name of the engine to use
	 */
	public int create(String engine) {
		// Description is required as well as the id; status is sent as given.
		if ( isBlank(m_indexId) || isBlank(m_descr) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_CREATEINDEX);
		p.setValue("indexid",m_indexId);
		p.setValue("descr",m_descr);
		p.setValue("usersclass",m_userSClass);
		p.setValue("adminsclass",m_adminSClass);
		p.setValue("defeclass",m_defEClass);
		p.setValue("status",m_status);
		return xmit(t);
		}

	/**
	 * Update an index providing index data in member variables
	 * @param engine The name of the engine to use
	 */
	public int update(String engine) {
		if ( isBlank(m_indexId) || isBlank(m_descr) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Update uses 3506 while create uses 3503; delete is 3505 and enable and disable share
		// 3504.
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_UPDATEINDEX);
		p.setValue("indexid",m_indexId);
		p.setValue("descr",m_descr);
		p.setValue("usersclass",m_userSClass);
		p.setValue("adminsclass",m_adminSClass);
		p.setValue("defeclass",m_defEClass);
		p.setValue("status",m_status);
		return xmit(t);
		}

	/**
	 * Delete an index using the Index Id in the member variables
	 * @param engine The name of the engine to use
	 */
	public int delete(String engine) {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_DELETEINDEX);
		p.setValue("indexid",m_indexId);
		return xmit(t);
		}

	/**
	 * Enable an index using the Index Id in the member variables
	 * @param engine The name of the engine to use
	 */
	public int enable(String engine) {
		// m_status is only changed once the server reply succeeds.
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_ENABLEDBINDX);
		p.setValue("indexid",m_indexId);
		// The same request turns on or off by this flag: "1" enables, "0" disables.
		p.setValue("enable","1");
		return xmit(t);
		}
	
	/**
	 * Disable an index using the Index Id in the member variables
	 * @param engine The name of the engine to use
	 */
	public int disable(String engine) {
		m_op = 3;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_ENABLEDBINDX);
		p.setValue("indexid",m_indexId);
		p.setValue("enable","0");
		return xmit(t);
		}
	
	/**
	 * Define an Index Field for the index id in the member variables, using the field data passed in
	 * @param engine The name of the engine to use
	 */
	public int createField(String engine, String fieldId, String fieldDesc, int fieldSize, String fieldType, String fieldMask, String validation ) {
		// The size is sent as text, e.g. 10 becomes "10"; mask and validation may be empty.
		if ( isBlank(m_indexId) || isBlank(fieldId) || isBlank(fieldDesc) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_CREATEFIELD);
		p.setValue("indexid",m_indexId);
		p.setValue("fieldId",fieldId);
		p.setValue("fieldDesc",fieldDesc);
		p.setValue("fieldSize",Integer.toString(fieldSize));
		p.setValue("fieldType",fieldType);
		p.setValue("fieldMask",fieldMask);
		p.setValue("validation",validation);
		return xmit(t);
		}
	
	/**
	 * Retrieve Index Fields available in this index
	 * They can be accessed using getField() methods
	 * @param engine The name of the engine to use
	 */
	public int retrieveFields(String engine) {
		m_op = 4;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_GETFIELDS);
		p.setValue("indexid",m_indexId);
		return xmit(t);
		}

	/**
	 * Retrieve Index statements available in this index
	 * They can be accessed using getStmt() methods
	 * @param engine The name of the engine to use
	 */
	public int retrieveStmts(String engine) {
		m_op = 5;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_GETSTMTS);
		p.setValue("indexid",m_indexId);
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
				// Keeps the local status in line with the enable request without a reload.
				m_status = "1";
				}
			else if ( m_op == 3 ) {
				m_status = "0";
				}
			else if ( m_op == 4 ) {
				m_fields = (asysParmResult)(t.m_data);
				}
			else if ( m_op == 5 ) {
				m_stmts = (asysParmResult)(t.m_data);
				}
			}
		return t.m_rCode;
		}
	
	/**
	 * get field to index data
	 * @param fname The field name to return data for 
	 * @return Field data
	 */
	public String getField(String fname) {
		// Names must be upper case; any other name returns an empty string.
		if ( fname.equals("INDEXID") ) return m_indexId;
		else if ( fname.equals("DESCR") ) return m_descr;
		else if ( fname.equals("USERSCLASS") ) return m_userSClass;
		else if ( fname.equals("ADMINSCLASS") ) return m_adminSClass;
		else if ( fname.equals("DEFECLASS") ) return m_defEClass;
		else if ( fname.equals("STATUS") ) return m_status;
		return "";
		}

	/**
	 * get Field count
	 * @return the index field count
	 */
	public int getFieldCount() {
		return m_fields.count();
		}

	/**
	 * get an index field object
	 * @param idx The index to get the field for
	 * @return The asysAdmDbIndexField object the field data is returned in
	 */
	public asysAdmDbIndexField getField(int idx) {
		// A new object is built on each call, so changing it does not touch m_fields.
		asysAdmDbIndexField ret = new asysAdmDbIndexField(getConnect(), m_wMsg);
		ret.m_indexId = m_fields.get(idx).get(2);
		ret.m_fieldId = m_fields.get(idx).get(3);
		ret.m_fieldDesc = m_fields.get(idx).get(4);
		ret.m_fieldOrder = m_fields.get(idx).get(5);
		ret.m_fieldSize = m_fields.get(idx).get(6);
		ret.m_fieldType = m_fields.get(idx).get(7);
		ret.m_fieldMask = m_fields.get(idx).get(8);
		ret.m_searchValidationModule = m_fields.get(idx).get(9);
		return ret;
		}

	/**
	 * find an index field object
	 * @param fieldId The field id to find
	 * @return The asysAdmDbIndexField object the field data is returned in
	 */
	public asysAdmDbIndexField findField(String fieldId) {
		// Returns an empty object, not null, when no field matches; the last match wins if ids
		// repeat.
		asysAdmDbIndexField ret = new asysAdmDbIndexField(getConnect(), m_wMsg);
		for ( int i = 0; i < m_fields.count(); i++ ) {
			if ( m_fields.get(i).get(3).equals(fieldId) ) {
				ret.m_indexId = m_fields.get(i).get(2);
				ret.m_fieldId = m_fields.get(i).get(3);
				ret.m_fieldDesc = m_fields.get(i).get(4);
				ret.m_fieldOrder = m_fields.get(i).get(5);
				ret.m_fieldSize = m_fields.get(i).get(6);
				ret.m_fieldType = m_fields.get(i).get(7);
				ret.m_fieldMask = m_fields.get(i).get(8);
				ret.m_searchValidationModule = m_fields.get(i).get(9);
				}
			}
		return ret;
		}

	/**
	 * get index statement count
	 * @return the index statement count
	 */
	public int getStmtCount() {
		return m_stmts.count();
		}

	/**
	 * get an index statement object
	 * @param idx The index to get the statement for
	 * @return The asysAdmDbIndexStmt object the statement data is returned in
	 */
	public asysAdmDbIndexStmt getStmt(int idx) {
		asysAdmDbIndexStmt ret = new asysAdmDbIndexStmt(getConnect(), m_wMsg);
		// The index id comes from this object, not from the statement row.
		ret.m_indexId = m_indexId;
		ret.m_statementId = m_stmts.get(idx).get(2);
		ret.m_statement = m_stmts.get(idx).get(3);
		ret.m_eClass = m_stmts.get(idx).get(4);
		ret.m_type = m_stmts.get(idx).get(5);
		return ret;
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
