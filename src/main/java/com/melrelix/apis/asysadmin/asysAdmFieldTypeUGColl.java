package com.melrelix.apis.asysadmin;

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
	This class is responsible for returning field types.
	*/
public class asysAdmFieldTypeUGColl extends asysApiBase{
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
	public asysAdmFieldTypeUGColl(asysConnectBase c,boolean saveOrg,asysWebMsg wMsg) {
		// Never cleared, so repeated retrievals on one object append duplicate entries.
		m_ftypes = new Vector();

		// save off appserver engine connection info
		setConnect(c);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}

	/** Get all of the field types
	@param thruEngine Specifies the engine that will handle this request.
	@param auth Specifies the authorization code
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int retrieveFTypes(String thruEngine, String auth) {
		// now construct a transaction object
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Request 1000 with the "get_fieldtypes" command, authorized by the code passed as "id".
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd","get_fieldtypes");
		return (xmit(t));
	}

	/** This is used internally to handle the response to the transaction
	*/
	public int xmitResponse(asysTransact t) {
    if (t.m_rCode!=0) {
		  setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else {
			if (m_op==1) {
				// Reply columns 2 to 6 map in order to the five asysAdmFieldTypeUG fields; a reply
				// in the wider 1120 layout would map the wrong columns.
				asysParmResult res = (asysParmResult)t.m_data;
				for (int i = 0; i < res.count(); i++) {
					asysParmVector row = res.get(i);
					asysAdmFieldTypeUG f = new asysAdmFieldTypeUG(getConnect(),m_wMsg);
					f.m_fieldTypeId = row.get(2);
					f.m_descr = row.get(3);
					f.m_sqlType = row.get(4);
					f.m_entryLength = row.get(5);
					f.m_adminSClass = row.get(6);
					m_ftypes.addElement(f);
				}
			}
		}
		// Keeps the raw reply when asked, whether the request succeeded or failed.
		if (m_saveOrg) m_xmlData = t.m_orgData;
		return (t.m_rCode);
	}

	/** This is used to find a field type by field type id.
	@param id The field type id to find
	@return The field type object, or null if the field type was not found	*/
	public asysAdmFieldTypeUG findType(String id) {
		asysAdmFieldTypeUG ret = null;
		for (int i = 0; i < m_ftypes.size(); i++) {
			ret = (asysAdmFieldTypeUG)m_ftypes.elementAt(i);
			// Exact, case-sensitive match; the first of any duplicates is returned, and no match
			// returns null.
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
		// Out-of-range indexes return null instead of throwing.
		if ((index < 0) || (index >= m_ftypes.size())) return (null);
		return ((asysApiBase)m_ftypes.elementAt(index));
	}

}
