package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/**
	This class is responsible for the creating, updating, and deleting of field types.
	*/
public class asysAdmFieldTypeUG extends asysApiBase{
	/** The field type id */
	public String m_fieldTypeId;
	/** The description of the field type */
	public String m_descr;
	/** The sql type (1=Char, 0=Numeric) */
	public String m_sqlType;
	/** The field length of the value */
	public String m_entryLength;
	/** The administrators group to which they belong */
	public String m_adminSClass;
	
	
	/**
	 * Holds the code of the last request sent; only 1 to 3 are ever set in this class.
	 */
	private int m_op;
	private asysWebMsg m_wMsg = null;	

	/** Constructor for the class. The connection is used for all of the calls
	to the appserver.
	@param c The connection object.
	@param wMsg the web message.
	 */
	public asysAdmFieldTypeUG(asysConnectBase c, asysWebMsg wMsg) {
		// Fields start empty rather than null so getField and the request builders never see null
		// from a fresh object.
		m_fieldTypeId = "";
		m_descr = "";
		m_sqlType = "";
		m_entryLength = "";
		m_adminSClass = "";
		
		// save off appserver engine connection info
		setConnect(c);
		m_wMsg = wMsg;
	}
	
	/** Create a new field type
	@param thruEngine Specifies the engine and node that will handle this request.
	@param auth Specifies the authorization code
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int create(String thruEngine, String auth) {
		// validate required fields
		if ((m_fieldTypeId==null) || (m_fieldTypeId.trim().length()==0)) {
        // The same checks as asysAdmFieldType.create run before anything is sent; each failure
        // returns 3 and records one message.
        String error = webMsg("asys.fieldedit","Invalid Field Type Class Id");
		  setLastError(error);
			return (3);
		}
		if ((m_descr==null) || (m_descr.trim().length()==0)) {
        String error = webMsg("asys.fieldedit","Invalid Description");
		  setLastError(error);
			return (3);
		}
		int len = 0;
		try {
		  len = Integer.parseInt(m_entryLength);
		} catch (Exception e) {
        String error = webMsg("asys.fieldedit","Invalid Field Length");
		  setLastError(error);
			return (3);
		}
		// Length must be within 0 to 32767 inclusive, for example "0" is accepted and "-1" or
		// "40000" are not.
		if ((len < 0) || (len > 32767)) {
        String error = webMsg("asys.fieldedit","Invalid Field Length");
		  setLastError(error);
			return (3);
		}
		
		// now construct a transaction object
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Every call in this class uses request 1000 and selects the action through "authcmd",
		// carrying the authorization code under "id".
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id",auth);
		// Only the five fields of this class are sent; there is no mask, search, list or
		// validation-module data in this form.
		p.setValue("authcmd","add_fieldtype");
		p.setValue("fieldid",m_fieldTypeId);
		p.setValue("descr", m_descr);
		p.setValue("sqltype", m_sqlType);
		p.setValue("entrylength", m_entryLength);
		p.setValue("adminsclass",m_adminSClass);
		return (xmit(t));
	}

	/** Update a field type
	@param thruEngine Specifies the engine and node that will handle this request.
	@param auth Specifies the authorization code
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int update(String thruEngine, String auth) {

		// validate required fields
		if ((m_fieldTypeId==null) || (m_fieldTypeId.trim().length()==0)) {
        String error = webMsg("asys.fieldedit","Invalid Field Type Class Id");
		  setLastError(error);
			return (3);
		}
		if ((m_descr==null) || (m_descr.trim().length()==0)) {
        String error = webMsg("asys.fieldedit","Invalid Description");
		  setLastError(error);
			return (3);
		}
		int len = 0;
		try {
		  len = Integer.parseInt(m_entryLength);
		} catch (Exception e) {
        String error = webMsg("asys.fieldedit","Invalid Field Length");
		  setLastError(error);
			return (3);
		}
		if ((len < 0) || (len > 32767)) {
        String error = webMsg("asys.fieldedit","Invalid Field Length");
		  setLastError(error);
			return (3);
		}
		
		// now construct a transaction object
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id",auth);
		// Same request and keys as create, differing only in the "upd_fieldtype" command.
		p.setValue("authcmd","upd_fieldtype");
		p.setValue("fieldid",m_fieldTypeId);
		p.setValue("descr", m_descr);
		p.setValue("sqltype", m_sqlType);
		p.setValue("entrylength", m_entryLength);
		p.setValue("adminsclass", m_adminSClass);
		return (xmit(t));
	}

	/** Delete a field type
	@param thruEngine Specifies the engine and node that will handle this request.
	@param auth Specifies the authorization code
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int delete(String thruEngine, String auth) {
		// now construct a transaction object
		m_op = 3;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id",auth);
		p.setValue("authcmd","del_fieldtype");
		p.setValue("fieldid", m_fieldTypeId);
		return (xmit(t));
	}

	/** This is used internally to handle the response to the transaction
	*/
	public int xmitResponse(asysTransact t) {
		// handle the response
    if (t.m_rCode!=0) {
		  setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else {
			// The list includes 4 and 5, which this class never sets; a success reply changes
			// nothing either way.
			if ((m_op==1) || (m_op==2) || (m_op==3) || (m_op==4) || (m_op==5)) {
				// nothing to do here
			}
		}
		return (t.m_rCode);
	}
	
	/** This is used to get fields from the object
	@param fname the name of the field to get
	@return The value of the field
	*/
	public String getField(String fname) {
	  if (fname.equals("FIELDTYPEID")) return (m_fieldTypeId);
	  if (fname.equals("DESCR")) return (m_descr);
	  if (fname.equals("SQLTYPE")) return (m_sqlType);
	  if (fname.equals("ENTRYLENGTH")) return (m_entryLength);
	  if (fname.equals("ADMINSCLASS")) return (m_adminSClass);
		return ("");
	}

	private String webMsg(String page, String msg) {
	  if (m_wMsg!=null) return (m_wMsg.getMsg(page, msg));
		return (msg);
	}
}
