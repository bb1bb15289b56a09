package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/**
	This class is responsible for adding, updating, and deleting filters.
	*/
public class asysAdmFilter extends asysApiBase{
	/** The filter id */
	public String m_filterId;
	/** The description of the filter */
	public String m_descr;
	/** The type of the filter */
	public String m_type;
	/** The module name */
	public String m_moduleName;
	/** The types supported */
	public String m_typesSupported;
	/** The administrators group to which they belong */
	public String m_adminSClass;
	/** The usage */
	public String m_usage;
	/** The parms */
	public String m_parms;
	
	
	/**
	 * Every request in this class sets 1, so the value does not tell create, update and delete
	 * apart.
	 */
	private int m_op;
	private asysWebMsg m_wMsg = null;	

	/** Constructor for the class. The connection is used for all of the calls
	to the appserver.
	@param c The connection object.
	@param wMsg the web message.
	 */
	public asysAdmFilter(asysConnectBase c, asysWebMsg wMsg) {
		// All fields start empty rather than null; usage and parms are filled only by archive
		// retrievals and are never sent.
		m_filterId = "";
		m_descr = "";
		m_type = "";
		m_moduleName = "";
		m_typesSupported = "";
		m_adminSClass = "";
		m_usage = "";
		m_parms = "";
		
		// save off appserver engine connection info
		setConnect(c);
		m_wMsg = wMsg;
	}
	
	/** Create a new filter
	@param engine Specifies the engine and node that will handle this request.
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int create(String engine) {
		// validate required fields
		if ((m_filterId==null) || (m_filterId.trim().length()==0)) {
        String error = webMsg("asys.filteredit","Invalid Filter Id");
		  setLastError(error);
			return (3);
		}
		if ((m_descr==null) || (m_descr.trim().length()==0)) {
        String error = webMsg("asys.filteredit","Invalid Description");
		  setLastError(error);
			return (3);
		}
		
		
		// now construct a transaction object
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Request 1181 creates a filter, 1182 updates it and 1183 deletes it; all three send
		// "filterid".
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDFILTER);
		p.setValue("filterid",m_filterId);
		p.setValue("descr", m_descr);
		p.setValue("type", m_type);
		p.setValue("module", m_moduleName);
		p.setValue("types", m_typesSupported);
		p.setValue("adminsclass",m_adminSClass);
		return (xmit(t));
	}

	/** Update a filter
	@param engine Specifies the engine and node that will handle this request.
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int update(String engine) {

		// validate required fields
		if ((m_filterId==null) || (m_filterId.trim().length()==0)) {
        String error = webMsg("asys.filteredit","Invalid Filter Id");
		  setLastError(error);
			return (3);
		}
		if ((m_descr==null) || (m_descr.trim().length()==0)) {
        String error = webMsg("asys.filteredit","Invalid Description");
		  setLastError(error);
			return (3);
		}
		
		// now construct a transaction object
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_UPDFILTER);
		p.setValue("filterid",m_filterId);
		p.setValue("descr", m_descr);
		p.setValue("type", m_type);
		p.setValue("module", m_moduleName);
		p.setValue("types", m_typesSupported);
		p.setValue("adminsclass",m_adminSClass);
		return (xmit(t));
	}

	/** Delete a filter
	@param engine Specifies the engine and node that will handle this request.
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int delete(String engine) {
		// now construct a transaction object
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELFILTER);
		p.setValue("filterid", m_filterId);
		return (xmit(t));
	}

	/** This is used internally to handle the response to the transaction
	*/
	public int xmitResponse(asysTransact t) {
		// handle the response
    if (t.m_rCode!=0) {
		  setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else {
			// A success reply carries nothing to store for any filter request.
			if (m_op==1) {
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
	  if (fname.equals("FILTERID")) return (m_filterId);
	  if (fname.equals("DESCR")) return (m_descr);
	  if (fname.equals("TYPE")) return (m_type);
	  if (fname.equals("MODULE")) return (m_moduleName);
	  if (fname.equals("TYPES")) return (m_typesSupported);
	  if (fname.equals("ADMINSCLASS")) return (m_adminSClass);
	  if (fname.equals("USAGE")) return (m_usage);
	  if (fname.equals("PARMS")) return (m_parms);
		return ("");
	}

	private String webMsg(String page, String msg) {
	  if (m_wMsg!=null) return (m_wMsg.getMsg(page, msg));
		return (msg);
	}
}
