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
public class asysAdmFieldType extends asysApiBase{
	/** The field type id */
	public String m_fieldTypeId;
	/** The description of the field type */
	public String m_descr;
	/** The sql type (1=Char, 0=Numeric) */
	public String m_sqlType;
	/** The field length of the value */
	public String m_entryLength;
	/** The entry mask */
	public String m_entryMask;
	/** Can this be searched on (1=true 0=false) */
	public String m_canSearch;
	/** Is this field required (1=true 0=false) */
	public String m_required;
	/** How many list values  (0=Zero, 1=One, Many=2, Const=3) */
	public String m_listType;
	/** Does this field type have depth (1=true 0=false) */
	public String m_hasDepth;
	/** The index validation module */
	public String m_indexValidationModule;
	/** The search validation module */
	public String m_searchValidationModule;
	/** The administrators group to which they belong */
	public String m_adminSClass;
	
	
	/**
	 * Records which request was sent last so xmitResponse can tell the replies apart; create,
	 * update, delete and the list calls set 1 to 5 in that order.
	 */
	private int m_op;
	/**
	 * May be null, in which case error text falls back to the untranslated English message.
	 */
	private asysWebMsg m_wMsg = null;	

	/** Constructor for the class. The connection is used for all of the calls
	to the appserver.
	@param c The connection object.
	@param wMsg the web message.
	 */
	public asysAdmFieldType(asysConnectBase c, asysWebMsg wMsg) {
		// Every field starts as an empty string rather than null, so getField and the request
		// builders never hand null to a caller from a fresh object.
		m_fieldTypeId = "";
		m_descr = "";
		m_sqlType = "";
		m_entryLength = "";
		m_entryMask = "";
		m_canSearch = "";
		m_required = "";
		m_listType = "";
		m_hasDepth = "";
		m_indexValidationModule = "";
		m_searchValidationModule = "";
		m_adminSClass = "";
		
		// save off appserver engine connection info
		setConnect(c);
		m_wMsg = wMsg;
	}
	
	/** Create a new field type
	@param thruEngine Specifies the engine and node that will handle this request.
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int create(String thruEngine) {
		// validate required fields
		if ((m_fieldTypeId==null) || (m_fieldTypeId.trim().length()==0)) {
        // Validation stops at the first failure and returns 3 without sending anything, so only
        // one error message is recorded per call.
        String error = webMsg("asys.fieldedit","Invalid Field Type Class Id");
		  setLastError(error);
			return (3);
		}
		if ((m_descr==null) || (m_descr.trim().length()==0)) {
        String error = webMsg("asys.fieldedit","Invalid Description");
		  setLastError(error);
			return (3);
		}
		// The length must parse as an int; an empty, null or non-numeric value fails here with the
		// same message as an out-of-range one.
		int len = 0;
		try {
		  len = Integer.parseInt(m_entryLength);
		} catch (Exception e) {
        String error = webMsg("asys.fieldedit","Invalid Field Length");
		  setLastError(error);
			return (3);
		}
		// Accepted range is 0 to 32767 inclusive, the positive range of a signed 16-bit value; for
		// example "32768" parses but is rejected.
		if ((len < 0) || (len > 32767)) {
        String error = webMsg("asys.fieldedit","Invalid Field Length");
		  setLastError(error);
			return (3);
		}
		
		// now construct a transaction object
		m_op = 1;
		// m_op is set before the request is built so the response handler sees the operation it
		// belongs to.
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Request code 1121 creates a field type; update and delete use 1123 and 1122 with the
		// same "fieldid" key.
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_ADM_ADDFIELDTYPE);
		p.setValue("fieldid",m_fieldTypeId);
		p.setValue("descr", m_descr);
		p.setValue("sqltype", m_sqlType);
		p.setValue("entrylength", m_entryLength);
		p.setValue("entrymask", m_entryMask);
		p.setValue("cansearch", m_canSearch);
		p.setValue("required", m_required);
		// The key is spelled "listype" here and in update, while getField uses "LISTTYPE"; the two
		// name sets are separate and must not be merged.
		p.setValue("listype", m_listType);
		p.setValue("hasdepth", m_hasDepth);
		p.setValue("ivalid", m_indexValidationModule);
		p.setValue("svalid", m_searchValidationModule);
		p.setValue("adminsclass",m_adminSClass);
		// The status comes from xmitResponse, which returns the reply's m_rCode unchanged.
		return (xmit(t));
	}

	/** Update a field type
	@param thruEngine Specifies the engine and node that will handle this request.
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int update(String thruEngine) {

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
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_ADM_UPDFIELDTYPE);
		p.setValue("fieldid",m_fieldTypeId);
		p.setValue("descr", m_descr);
		p.setValue("sqltype", m_sqlType);
		p.setValue("entrylength", m_entryLength);
		p.setValue("entrymask", m_entryMask);
		p.setValue("cansearch", m_canSearch);
		p.setValue("required", m_required);
		p.setValue("listype", m_listType);
		p.setValue("hasdepth", m_hasDepth);
		p.setValue("ivalid", m_indexValidationModule);
		p.setValue("svalid", m_searchValidationModule);
		p.setValue("adminsclass", m_adminSClass);
		return (xmit(t));
	}

	/** Delete a field type
	@param thruEngine Specifies the engine and node that will handle this request.
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int delete(String thruEngine) {
		// now construct a transaction object
		m_op = 3;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_ADM_DELFIELDTYPE);
		p.setValue("fieldid", m_fieldTypeId);
		return (xmit(t));
	}

	/** Add a field list
	@param thruEngine Specifies the engine and node that will handle this request.
	@param val the value of the list
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int addFieldList(String thruEngine, String val) {
		// now construct a transaction object
		m_op = 4;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_ADM_ADDFLDTYPELIST);
		p.setValue("fieldid", m_fieldTypeId);
		p.setValue("val", val);
		return (xmit(t));
	}

	/** Delete a field list
	@param thruEngine Specifies the engine and node that will handle this request.
	@param val the value of the list
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int deleteFieldList(String thruEngine, String val) {
		// now construct a transaction object
		m_op = 5;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_ADM_DELFLDTYPELIST);
		p.setValue("fieldid", m_fieldTypeId);
		p.setValue("val", val);
		return (xmit(t));
	}

	/** This is used internally to handle the response to the transaction
	*/
	public int xmitResponse(asysTransact t) {
		// handle the response
    if (t.m_rCode!=0) {
		  // A non-zero reply code stores the appserver's message and both reasons for the
		  // getStatusMessage and getReason calls.
		  setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else {
			// No operation here returns data, so a success reply leaves every field unchanged.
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
	  if (fname.equals("ENTRYMASK")) return (m_entryMask);
	  if (fname.equals("CANSEARCH")) return (m_canSearch);
	  if (fname.equals("REQUIRED")) return (m_required);
	  if (fname.equals("LISTTYPE")) return (m_listType);
	  if (fname.equals("HASDEPTH")) return (m_hasDepth);
	  if (fname.equals("IMODULE")) return (m_indexValidationModule);
	  if (fname.equals("SMODULE")) return (m_searchValidationModule);
	  if (fname.equals("ADMINSCLASS")) return (m_adminSClass);
		return ("");
	}

	/**
	 * Looks up the page-specific text for msg, or returns msg itself when no message source was
	 * given.
	 */
	private String webMsg(String page, String msg) {
	  if (m_wMsg!=null) return (m_wMsg.getMsg(page, msg));
		return (msg);
	}
}
