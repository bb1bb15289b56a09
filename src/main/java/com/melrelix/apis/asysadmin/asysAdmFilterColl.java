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
	This class is responsible for returning the filters.
	*/
public class asysAdmFilterColl extends asysApiBase{
	/** A list of all of the filters */
	public Vector m_filters;
	
	/**
	 * 1 is the full filter list and 2 the filters of one archive; the response handler reads more
	 * columns for 2.
	 */
	private int m_op;
	private asysWebMsg m_wMsg = null;	

	/** Constructor for the class. The connection is used for all of the calls
	to the appserver.
	@param c The connection object.
	@param saveOrg If true, the Xml from the appserver is preserved.
	@param wMsg the web message.
	 */
	public asysAdmFilterColl(asysConnectBase c,boolean saveOrg,asysWebMsg wMsg) {
		// Never cleared, so each retrieval appends to what is already here, possibly mixing full
		// and archive lists.
		m_filters = new Vector();

		// save off appserver engine connection info
		setConnect(c);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}

	/** Get all of the filters
	@param engine Specifies the engine and node that will handle this request.
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int retrieveFilters(String engine) {
		// now construct a transaction object
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Request 1180 needs no parameters beyond the engine.
		createParm(t, engine, asysCmnd.NATIVE_ADM_GETFILTERS);
		return (xmit(t));
	}

	/** Get filters for an archive
	@param engine Specifies the engine and node that will handle this request.
	@param archive The archive id for which the filters are needed
	@return The status code. Use the getStatusCode to get the specific code, and use the 
	getStatusMessage, getReason1, and getReason2Methods to get the specific error.
	 */
	public int retrieveArchiveFilters(String engine, String archive) {
		// Set before sending so the reply is parsed with the archive layout that includes usage
		// and parms.
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Request 1169 returns the filters attached to the given archive.
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_GETARCHIVEFILTERS);
		p.setValue("archiveid",archive);
		return (xmit(t));
	}

	/** This is used internally to handle the response to the transaction
	*/
	public int xmitResponse(asysTransact t) {
    if (t.m_rCode!=0) {
		  setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else {
			if ((m_op==1) || (m_op==2)) {
				// Both replies share columns 2 to 7 for id, description, type, module, supported
				// types and admin class.
				asysParmResult res = (asysParmResult)t.m_data;
				for (int i = 0; i < res.count(); i++) {
					asysParmVector row = res.get(i);
					asysAdmFilter f = new asysAdmFilter(getConnect(),m_wMsg);
					f.m_filterId = row.get(2);
					f.m_descr = row.get(3);
					f.m_type = row.get(4);
					f.m_moduleName = row.get(5);
					f.m_typesSupported = row.get(6);
					f.m_adminSClass = row.get(7);
					// archive filter rows also carry usage and parms
					if (m_op==2) {
					  f.m_usage = row.get(8);
					  f.m_parms = row.get(9);
					}
					m_filters.addElement(f);
				}
			}
		}
		// Keeps the raw reply when asked, even on failure.
		if (m_saveOrg) m_xmlData = t.m_orgData;
		return (t.m_rCode);
	}

	/** This is used to find a filter by filter id.
	@param id The filter id to find
	@return The filter object, or null if the filter was not found	*/
	public asysAdmFilter findFilter(String id) {
		asysAdmFilter ret = null;
		for (int i = 0; i < m_filters.size(); i++) {
			ret = (asysAdmFilter)m_filters.elementAt(i);
			// Exact, case-sensitive match; the first duplicate wins and no match returns null.
			if (ret.m_filterId.equals(id)) break;
			ret = null;
		}
		return (ret);
	}

	/** This is used to get the number of objects in this collection
	@return The number of objects in the collection
	*/
	public int getCollCount() {
		return (m_filters.size());
	}
	
	/** This is used to get a specific object from the collection by an index. Note that the
	first object is at index 0, and the last object is at index getCollCount() - 1.
	@param index which index of the object in the collection to get
	@return The object at the specified index, or null if the index is out of range
	*/
	public asysApiBase getCollObject(int index) {
		// Out-of-range indexes return null instead of throwing.
		if ((index < 0) || (index >= m_filters.size())) return (null);
		return ((asysApiBase)m_filters.elementAt(index));
	}

}
