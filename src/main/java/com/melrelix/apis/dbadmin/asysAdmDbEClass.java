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
 Database Administration Core Manager API object used to maintain apsys_eclass entries
 <br>This object is used to perform maintenance of a single apsys_eclass database entry.
 <br>
 <br>Most data fields are identified and accessed using member variables. To get data,
 <br>just read the variable. To set it for update, just change the value. See the 
 <br>apsys_eclass database definition for details.
 <br>
 <br>
 <br>Related Objects:
 <br> asysSesAdmDb - The Database Administration ASYS Session API object used from the client side to access the admin methods
 <br> asysAdmDbFactory - The Database Administration Interface Factory object used to access Database admin engine methods
 <br> asysAdmDbInterface - The Database Administration interface object
 */
public class asysAdmDbEClass extends asysApiBase
{
	/* private data */
	private int m_op;
	/** remember for message conversion */
	private asysWebMsg m_wMsg = null;
	
	/* Data */
	/** E-Class-Id read/write */
	public String m_eClassId = "";
	/** StatementId read/write */
	public String m_statementId = "";
	/** ContentType read/write */
	public String m_contentType = "";
	/** ContentStatement read/write */
	public String m_contentStatement = "";
	/** ContentParms read/write */
	public String m_contentParms = "";
	/** SClassStatement read/write */
	public String m_sClassStatement = "";
	/** UserSClass read/write */
	public String m_userSClass = "";
	/** AdminSClass read/write */
	public String m_adminSClass = "";
	
	/* object collections */
	private asysParmResult m_attrs = new asysParmResult();
	/**
	 * Filled only by retrieveFunctions, which clears it first, so it holds just the rows of the
	 * latest successful call.
	 */
	private Vector m_funcs = new Vector();


	/**
	 * Construct the APIs Engine object. Must be called first
	 * @param c The Connect object
	 */
	public asysAdmDbEClass(asysConnectBase c, asysWebMsg wMsg) {
		// setConnect must run before any transaction, since getConnect is also passed on to every
		// function object built from a response.
		setConnect(c);
		// May be null; setErr then stores the raw message text instead of a converted one.
		m_wMsg = wMsg;
	}

	/**
	 * Create an E-Class in the database providing apsys_eclass data in member variables
	 * @param engine The name of the engine to use
	 */
	public int create(String engine) {
		// Only the id is checked; every other field is sent as is, so empty strings reach the
		// server as empty values.
		if ( isBlank(m_eClassId) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		// m_op tells xmitResponse how to read the reply; 1 means no response data is kept.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// 3531 is the create request; update, delete and the statement, attribute and function
		// calls each use their own number in the 3531-3540 range.
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_CREATEECLASS);
		p.setValue("eclassid",m_eClassId);
		p.setValue("statementid",m_statementId);
		p.setValue("contenttype",m_contentType);
		// m_contentStatement is not sent here, although it is filled when the object comes from a
		// collection.
		p.setValue("contentparms",m_contentParms);
		p.setValue("sclassstatement",m_sClassStatement);
		p.setValue("usersclass",m_userSClass);
		p.setValue("adminsclass",m_adminSClass);
		return xmit(t);
		}

	/**
	 * Update an E-Class in the database providing apsys_eclass data in member variables
	 * @param engine The name of the engine to use
	 */
	public int update(String engine) {
		// Unlike create, the statement id is not sent on update, so changing m_statementId here
		// has no effect on the server.
		if ( isBlank(m_eClassId) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_UPDECLASS);
		p.setValue("eclassid",m_eClassId);
		p.setValue("contenttype",m_contentType);
		p.setValue("contentparms",m_contentParms);
		p.setValue("sclassstatement",m_sClassStatement);
		p.setValue("usersclass",m_userSClass);
		p.setValue("adminsclass",m_adminSClass);
		return xmit(t);
		}

	/**
	 * Delete an E-Class from the database using the E-Class id in the member variable
	 * @param engine The name of the engine to use
	 */
	public int delete(String engine) {
		// No blank check here, so an empty id is passed straight to the server.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_DELETEECLASS);
		p.setValue("eclassid",m_eClassId);
		return xmit(t);
		}

	/**
	 * Add an E-Class Statement using the E-Class Id in the member variables
	 * @param engine The name of the engine to use
	 * @param statementId The Statement Id to create
	 * @param statement The Statement text
	 */
	public int addStatement(String engine, String statementId, String statement) {
		// The E-Class id itself is not checked, only the two arguments.
		if ( isBlank(statementId) || isBlank(statement) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_ADDECLASSSTMT);
		p.setValue("eclassid",m_eClassId);
		p.setValue("statementid",statementId);
		p.setValue("statement",statement);
		return xmit(t);
		}

	/**
	 * Update an E-Class Statement using the E-Class Id in the member variables
	 * @param engine The name of the engine to use
	 * @param statementId The Statement Id to update
	 * @param statement The Statement text
	 */
	public int updateStatement(String engine, String statementId, String statement) {
		if ( isBlank(statementId) || isBlank(statement) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_UPDECLASSSTMT);
		p.setValue("eclassid",m_eClassId);
		p.setValue("statementid",statementId);
		p.setValue("statement",statement);
		return xmit(t);
		}

	/**
	 * Retrieve E-Class Attributes using the E-Class Id in the member variables
	 * The attributes will be available using getAttr methods of this object
	 * @param engine The name of the engine to use
	 */
	public int retrieveAttrs(String engine) {
		// Reply rows are kept as returned and read through getAttrName and getAttrValue.
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_GETECLASSATTRS);
		p.setValue("eclassid",m_eClassId);
		return xmit(t);
		}

	/**
	 * Add an E-Class Attribute using the E-Class Id in the member variables
	 * @param engine The name of the engine to use
	 * @param name The Attribute Name
	 * @param value The Attribute Value
	 */
	public int addAttr(String engine, String name, String value) {
		// The value may be blank or null; only the name is required.
		if ( isBlank(name) ) {
			return setErr("entryerrs","Parameter must not be blank");
		}
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_ADDECLASSATTR);
		p.setValue("eclassid",m_eClassId);
		p.setValue("name",name);
		p.setValue("value",value);
		return xmit(t);
		}

	/**
	 * Remove an E-Class Attribute using the E-Class Id in the member variables
	 * @param engine The name of the engine to use
	 * @param name The Attribute Name
	 */
	public int deleteAttr(String engine, String name) {
		// No blank check on the name, so an empty one is sent unchanged.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_DELECLASSATTR);
		p.setValue("eclassid",m_eClassId);
		p.setValue("name",name);
		return xmit(t);
		}
	
	/**
	 * Retrieve E-Class Functions using the E-Class Id in the member variables
	 * The functions will be available in the Functions Collection of this object
	 * @param engine The name of the engine to use
	 */
	public int retrieveFunctions(String engine) {
		// Reply rows are turned into function objects in xmitResponse.
		m_op = 3;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");		
		asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_GETECLFUNCS);
		p.setValue("eclassid",m_eClassId);
		return xmit(t);
		}

	/** Handle the response from the server */
	public int xmitResponse(asysTransact t) {
		// On failure the collections keep their earlier contents, since only the success branch
		// replaces them.
		if ( t.m_rCode != 0 ) {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else {
			if ( m_op == 1 ) {
				}
			else if ( m_op == 2 ) {
				// Replaces the whole result, so indexes from an earlier retrieve no longer apply.
				m_attrs = (asysParmResult) t.m_data;
				}
			else if ( m_op == 3 ) {
				// Rows read columns 2 to 5; columns 0 and 1 are not used here.
				asysParmResult res = (asysParmResult) t.m_data;
				// Cleared so repeated retrieves do not pile up duplicate entries.
				m_funcs.clear();
				for ( int i = 0; i < res.count(); i++ ) {
					asysParmVector row =res.get(i);
					asysAdmDbEClassFunc ef = new asysAdmDbEClassFunc(getConnect(), m_wMsg);
					// The function takes its id from this object rather than from the row.
					ef.m_eClassId = m_eClassId;
					ef.m_funcName = row.get(2);
					ef.m_statement = row.get(3);
					ef.m_instAuthRequired = row.get(4);
					ef.m_eClassAuthRequired = row.get(5);
					m_funcs.addElement(ef);
					}
				}
			}
		return t.m_rCode;
		}

	/**
	 * get Attribute count
	 * @return the attribute count
	 */
	public int getAttrCount() {
		// Before retrieveAttrs this counts the empty initial result.
		return m_attrs.count();
		}

	/**
	 * Get Attribute Name
	 * @param idx The index to get the attribute Name
	 * @return The attribute Name
	 */
	public String getAttrName(int idx) {
		// Column 2 holds the name and column 3 the value; an idx out of range is not checked here.
		return m_attrs.get(idx).get(2);
		}

	/**
	 * Get Attribute Value
	 * @param idx The index to get the attribute Value
	 * @return The attribute Value
	 */
	public String getAttrValue(int idx) {
		return m_attrs.get(idx).get(3);
		}
	
	/**
	 * get Functions collection count
	 * @return the functions count
	 */
	public int getFuncCollCount() {
		return m_funcs.size();
		}

	/**
	 * get a E-Class Function object
	 * @param index The index to get the function object for
	 * @return The function object, or null if the index is out of range
	 */
	public asysApiBase getFuncCollObject(int index) {
		// Out-of-range indexes give null instead of throwing.
		if ( index>=0 && index<m_funcs.size() ) {
			return (asysApiBase)(m_funcs.elementAt(index));
			}
		return null;
		}
	
	/**
	 * get the Statement converted for HTML
	 * @return the converted statement
	 */
	
	public String getHTMLStatement() {
		// Uses m_contentStatement, which is only set when the object was filled from a collection
		// row.
		return asysParmBase.cleanChars(m_contentStatement);
		}
	
	/* Private Validation methods */

	// set error
	private int setErr(String page, String msg) {
		// Uses page as the lookup key and msg as the default text for the message handler.
		if ( m_wMsg != null ) {
			msg = m_wMsg.getMsg(page, msg);
		}
		setLastError(msg);
		// Return code 3 marks a local validation failure with no transaction sent.
		return 3;
		}
	// isBlank
	private boolean isBlank(String val) {
		// Whitespace-only strings count as not blank.
		if ( val == null || val.length()==0 ) return true;
		return false;
		}
}
