package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
	This class is responsible for returning field types.
	*/
public class asysAdmFieldTypeColl extends asysApiBase{
	/** A list of all of the field types */
	public Vector m_ftypes;
	
	/**
	 * Only 1 is used, meaning a full list retrieval.
	 */
	private int m_op;
	private asysWebMsg m_wMsg = null;	

	/** Constructor for the class. The connection is used for all of the calls
	to the appserver.
	@param c The connection object.
	@param saveOrg If true, the Xml from the appserver is preserved.
	@param wMsg the web message.
	 */
	public asysAdmFieldTypeColl(asysConnectBase c,boolean saveOrg,asysWebMsg wMsg) {
		// The list is never cleared, so calling retrieveFTypes twice on one object appends a
		// second copy of every row.
		m_ftypes = new Vector();

		// save off appserver engine connection info
		setConnect(c);
		// m_saveOrg and m_xmlData are inherited; when true the raw reply is kept even if the
		// request failed.
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}

	/** Get all of the field types
	@param engine Specifies the engine and node that will handle this request.
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int retrieveFTypes(String engine) {
		// now construct a transaction object
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Request 1120 takes no parameters beyond the engine, so the returned parameter table is
		// not needed.
		createParm(t, engine, asysCmnd.NATIVE_ADM_GETFIELDTYPES);
		return (xmit(t));
	}

	/** This is used internally to handle the response to the transaction
	*/
	public int xmitResponse(asysTransact t) {
    if (t.m_rCode!=0) {
		  setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else {
			if (m_op==1) {
				// Reply columns 2 to 13 map in order to the twelve asysAdmFieldType fields;
				// columns 0 and 1 are not read.
				asysParmResult res = (asysParmResult)t.m_data;
				for (int i = 0; i < res.count(); i++) {
					asysParmVector row = res.get(i);
					// Each row becomes its own object sharing this connection and message source,
					// so its create, update and delete calls can be used directly.
					asysAdmFieldType f = new asysAdmFieldType(getConnect(),m_wMsg);
					f.m_fieldTypeId = row.get(2);
					f.m_descr = row.get(3);
					f.m_sqlType = row.get(4);
					f.m_entryLength = row.get(5);
					f.m_entryMask = row.get(6);
					f.m_canSearch = row.get(7);
					f.m_required = row.get(8);
					f.m_listType = row.get(9);
					f.m_hasDepth = row.get(10);
					f.m_indexValidationModule = row.get(11);
					f.m_searchValidationModule = row.get(12);
					f.m_adminSClass = row.get(13);
					m_ftypes.addElement(f);
				}
			}
		}
		if (m_saveOrg) m_xmlData = t.m_orgData;
		return (t.m_rCode);
	}

	/** This is used to find a field type by field type id.
	@param id The field type id to find
	@return The field type object, or null if the field type was not found	*/
	public asysAdmFieldType findType(String id) {
		asysAdmFieldType ret = null;
		for (int i = 0; i < m_ftypes.size(); i++) {
			ret = (asysAdmFieldType)m_ftypes.elementAt(i);
			// Comparison is exact and case-sensitive; with duplicate ids the first match in reply
			// order wins, and no match returns null.
			if (ret.m_fieldTypeId.equals(id)) break;
			ret = null;
		}
		return (ret);
	}

	/** This is used to get the number of objects in this collection
	@return The number of objects in the collection
	*/
	public int getCollCount() {
		return (m_ftypes.size());
	}
	
	/** This is used to get a specific object from the collection by an index. Note that the
	first object is at index 0, and the last object is at index getCollCount() - 1.
	@param index which index of the object in the collection to get
	@return The object at the specified index, or null if the index is out of range
	*/
	public asysApiBase getCollObject(int index) {
		// Out-of-range indexes, including any index on an empty list, return null instead of
		// throwing.
		if ((index < 0) || (index >= m_ftypes.size())) return (null);
		return ((asysApiBase)m_ftypes.elementAt(index));
	}

}
