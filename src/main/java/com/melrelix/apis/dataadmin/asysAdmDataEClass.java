package com.melrelix.apis.dataadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
    This class represents a single element class of a data engine.
*/
public class asysAdmDataEClass extends asysApiBase {
	/**
	 * Set before each xmit(): 1 means the reply needs no parsing, and 2 means an attribute list
	 * reply.
	 */
	private int m_op;
	private asysWebMsg m_wMsg = null;
	/** The element class id. */
	public String m_eClassId = "";
	/** The element class description string. */
	public String m_descr = "";
	/** The value for the internal container. */
	public String m_internalContainer = "0";
	/** The value for the external container. */
	public String m_externalContainer = "0";
	/** The value for the dynamic container. */
	public String m_dynamicContainer = "0";
	/** The user search class of this element class. */
	public String m_userSClass = "";
	/** The admin search class of this element class. */
	public String m_adminSClass = "";
	/** Vector of strings (attribute names) filled by retrieveAttrs().
		The value at the same index in m_attrVals belongs to the name. */
	public Vector m_attrs = new Vector();
	/** Vector of strings (attribute values) filled by retrieveAttrs().
		The name at the same index in m_attrs belongs to the value. */
	public Vector m_attrVals = new Vector();

	/** 
		Constructs an instance of this class and associate a valid connection object
		to it so that connection related operations can be performed through it.
		@param c the connection object through which this class initiates data
		requests from the server.
		@param wMsg will be used to retrieve messages - if provided
	*/
	public asysAdmDataEClass(asysConnectBase c, asysWebMsg wMsg) {
		this.setConnect(c);
		m_wMsg = wMsg;
	}


	/** 
		This method creates a new element class on server. The instance variable represents 
		the object contents to be created.
		@param engine the identifier of the search engine.
		@return the transmission (and server process) response code, or 3 if the
			class id or description is empty.
	*/
	public int create(String engine) {
		// Blank or whitespace-only ids are rejected on the client with code 3, and nothing is sent
		// to the server.
		if (m_eClassId == null || m_eClassId.trim().length() == 0) {
			String error = webMsg("asys.eclassedit","Invalid Element Class Id");
			this.setLastError(error);
			return 3;
		}
		if (m_descr == null || m_descr.trim().length() == 0) {
			String error = webMsg("asys.eclassedit","Invalid Description");
			this.setLastError(error);
			return 3;
		}
		m_op = 1;
		asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Create uses request 250 and update uses 251. The two send the same field set.
		asysParmHashtable p = this.createParm(t, engine, asysCmnd.DATA_ADM_ADDECLASS);
		p.setValue("classid",m_eClassId);
		p.setValue("descr",m_descr);
		p.setValue("icontainer",m_internalContainer);
		p.setValue("econtainer",m_externalContainer);
		p.setValue("dcontainer",m_dynamicContainer);
		p.setValue("usersclass",m_userSClass);
		p.setValue("adminsclass",m_adminSClass);
		return this.xmit(t);
	}
	/** 
		This method updates an element class on server. The instance variable represents 
		the object contents to be updated.
		@param engine the identifier of the search engine.
		@return the transmission (and server process) response code, or 3 if the
			class id or description is empty.
	*/
	public int update(String engine) {
		// Same checks as create(), returning code 3 before any request is sent.
		if (m_eClassId == null || m_eClassId.trim().length() == 0) {
			String error = webMsg("asys.eclassedit","Invalid Element Class Id");
			this.setLastError(error);
			return 3;
		}
		if (m_descr == null || m_descr.trim().length() == 0) {
			String error = webMsg("asys.eclassedit","Invalid Description");
			this.setLastError(error);
			return 3;
		}		
		m_op = 1;
		asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = this.createParm(t, engine, asysCmnd.DATA_ADM_UPDECLASS);
		p.setValue("classid",m_eClassId);
		p.setValue("descr",m_descr);
		p.setValue("icontainer",m_internalContainer);
		p.setValue("econtainer",m_externalContainer);
		p.setValue("dcontainer",m_dynamicContainer);
		p.setValue("usersclass",m_userSClass);
		p.setValue("adminsclass",m_adminSClass);
		return this.xmit(t);
	}
	/** 
		This method deletes an element class from server.
		@param engine the identifier of the search engine.
		@return the transmission (and server process) response code.
	*/
	public int delete(String engine) {
		// No validation happens here, so an empty id is sent to the server as it is.
		m_op = 1;
		asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = this.createParm(t, engine, asysCmnd.DATA_ADM_DELECLASS);
		p.setValue("classid",m_eClassId);
		return this.xmit(t);
	}

	/** 
		This method adds an attribute to the associated element class on server.
		@param engine the identifier of the search engine.
		@param attr		attribute name to be associated with an element class
		@param val		attribute value associated with the attr
		@return the transmission (and server process) response code, or 3 if the
			name or value is empty.
	*/
	public int addAttr(String engine,String attr,String val) {
		// Both the name and the value must be non-blank; otherwise code 3 is returned and nothing
		// is sent.
		if (attr == null || attr.trim().length() == 0) {
			String error = webMsg("asys.eclassattr","Invalid Attribute Name");
			this.setLastError(error);
			return 3;
		}
		if (val == null || val.trim().length() == 0) {
			String error = webMsg("asys.eclassattr","Invalid Attribute Value");
			this.setLastError(error);
			return 3;
		}		
		m_op = 1;
		asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = this.createParm(t, engine, asysCmnd.DATA_ADM_ADDECLASSATTR);
		p.setValue("classid",m_eClassId);
		p.setValue("attr",attr);
		p.setValue("val",val);
		return this.xmit(t);
	}
	/** 
		This method deletes an attribute of the element class on server.
		@param engine the identifier of the search engine.
		@param attr		attribute name to be removed from the element class
		@return the transmission (and server process) response code.
	*/
	public int deleteAttr(String engine,String attr) {
		// The attribute name is not checked before it is sent.
		m_op = 1;
		asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = this.createParm(t, engine, asysCmnd.DATA_ADM_DELECLASSATTR);
		p.setValue("classid",m_eClassId);
		p.setValue("attr",attr);
		return this.xmit(t);
	}

	/** 
		This method retrieves the attributes of this element class from server. The
		results will be accessible through getAttrCount(), getAttr() and getAttrValue() methods.
		@param engine the identifier of the search engine.
		@return the transmission (and server process) response code.
	*/
	public int retrieveAttrs(String engine) {
		m_op = 2;
		asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = this.createParm(t, engine, asysCmnd.DATA_ADM_GETECLASSATTRS);
		// The key is "eclassid" here, while the other requests use "classid".
		p.setValue("eclassid",m_eClassId);
		return this.xmit(t);
	}

	/** 
		This method is called from xmit() method when the transmit() method receives
			the response back from server. This method interpret the response and fill in the 
			instance variables accordingly.

		@param t the transaction object received from server.
		@return the transmission response code.
	*/
	@Override
	public int xmitResponse(asysTransact t) {
		if (t.m_rCode != 0) {
			this.setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else if (m_op == 1) {
			// nothing to process
		} else if (m_op == 2) {
			// Cleared before filling, so a repeated call replaces the attributes rather than
			// adding to them. A failed call leaves the old list in place.
			m_attrs.clear();
			m_attrVals.clear();
			asysParmResult res = (asysParmResult)t.m_data;
			for (int i = 0; i < res.count(); i++) {
				asysParmVector row = res.get(i);
				//  Server returns these fields in this order. Retrieve accordingly.
		  		//	asysDSElemClass_ALLColl_Order,asysDSElemClass_ALLColl_ClassId,
		  		//	asysDSElemClass_ALLColl_Attr,asysDSElemClass_ALLColl_Val
				m_attrs.addElement(row.get(2));
				m_attrVals.addElement(row.get(3));
			}
		}
		return t.m_rCode;
	}
	/**
		This utility returns the number of attributes collected on this element class.
		Any attribute becomes accessible with getAttr(index) and its value by getAttrValue(index).
		The collection is established by retrieveAttrs() method.
		@return the number of attributes in the collection (may be 0).
	*/
	public int getAttrCount() {
		return m_attrs.size();
	}
	/**
		This utility returns the attribute name (if any) at the specified index. The attribute is collected through retrieveAttrs()
		method.
		@param idx index value to be returned
		@return attribute name. Zero-length string denotes no attribute is available at the given index.
	*/
	public String getAttr(int idx) {
		String ret = "";
		// An index out of range gives an empty string instead of an exception.
		if (idx < 0 || m_attrs.size() <= idx) {
			;
		} else
			ret = (String)m_attrs.elementAt(idx);
		return ret;
	}
	/**
		This utility returns element class attribute value (if any) on the specified index. The attribute is collected through retrieveAttrs()
		method.
		@param idx index value to be returned
		@return attribute value that is associated with the name on the collection at index. 
		Zero-length string denotes no attribute value is available at the given index.
		@see #retrieveAttrs
	*/
	public String getAttrValue(int idx) {
		String ret = "";
		if (idx < 0 || m_attrVals.size() <= idx) {
			;
		} else
			ret = (String)m_attrVals.elementAt(idx);
		return ret;
	}


	/** Returns the requested field in this object in String format.
		@param fname  the field name: "ECLASSID", "DESCR", "ICONTAINER", "ECONTAINER",
		"DCONTAINER", "USERSCLASS" or "ADMINSCLASS"
		@return the value of the requested field, or an empty string for an unknown name.
	*/
	@Override
	public String getField(String fname) {
		// This throws if fname is null; any unknown name returns an empty string.
		if (fname.equals("ECLASSID")) {
			return m_eClassId;
		} else if (fname.equals("DESCR")) {
			return m_descr;
		} else if (fname.equals("ICONTAINER")) {
			return m_internalContainer;
		} else if (fname.equals("ECONTAINER")) {
			return m_externalContainer;
		} else if (fname.equals("DCONTAINER")) {
			return m_dynamicContainer;
		} else if (fname.equals("USERSCLASS")) {
			return m_userSClass;
		} else if (fname.equals("ADMINSCLASS")) {
	        return m_adminSClass;

      	} else {
			return "";
		}
	}

	/// ------- PRIVATE UTILITIES
	private String webMsg(String page,String msg) {
		// Without an asysWebMsg, the fallback text is used as the message.
		if (m_wMsg != null)
			return m_wMsg.getMsg(page,msg);
		else
			return msg;
	}


}
