package com.melrelix.apis.dbadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/** 
 Database Administration Core Manager API object used to maintain apsys_eclass collection
 <br>This object is used to return a collection of apsys_eclass entries.
 <br>
 <br>retrieveEClasses can be used to populate the contents of the collection and getCollObject can be used to access
 <br>each entry individually.
 <br>
 <br>
 <br>Related Objects:
 <br> asysSesAdmDb - The Database Administration ASYS Session API object used from the client side to access the admin methods
 <br> asysAdmDbFactory - The Database Administration Interface Factory object used to access Database admin engine methods
 <br> asysAdmDbInterface - The Database Administration interface object
 */
public class asysAdmDbEClassColl extends asysApiBase
{
	/* private data */
	private int m_op;
	/** remember for data conversion */
	private asysWebMsg m_wMsg = null;
	
	/* Data */
	/** the collection of E-Classes */
	public Vector m_eclasses = new Vector();


	/**
	 * Construct the APIs Engine Coll object
	 * @param c The Connect object
	 * @param saveOrg Whether to keep the original response data
	 * @param wMsg the WEB message handler for data conversion
	 */
	public asysAdmDbEClassColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg) {
		setConnect(c);
		// When set, xmitResponse keeps the raw reply in m_xmlData, even for failed calls.
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}

	/**
	 * Retrieve a list of E-Classes and put them in the collection
	 * @param engine The name of the engine to use
	 */
	public int retrieveEClasses(String engine) {
		// 3530 lists all E-Classes; no filter parameters are added.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		createParm(t, engine, asysCmnd.STRUCDB_ADM_GETECLASSES);
		return xmit(t);
		}
	
	/** Handle the response from the server */
	public int xmitResponse(asysTransact t) {
		if ( t.m_rCode != 0 ) {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else {
			if ( m_op == 1 ) {
				asysParmResult res = (asysParmResult) t.m_data;
				// The collection is never cleared, so calling retrieveEClasses twice leaves every
				// entry in it twice.
				for ( int i = 0; i < res.count(); i++ ) {
					asysParmVector row =res.get(i);
					asysAdmDbEClass e = new asysAdmDbEClass(getConnect(), m_wMsg);
					// Column order 2 to 9 must match the server row layout; columns 0 and 1 are
					// skipped.
					e.m_eClassId = row.get(2);
					e.m_statementId = row.get(3);
					e.m_contentType = row.get(4);
					e.m_contentStatement = row.get(5);
					e.m_contentParms = row.get(6);
					e.m_sClassStatement = row.get(7);
					e.m_userSClass = row.get(8);
					e.m_adminSClass = row.get(9);
					m_eclasses.addElement(e);
					}
				}
			}
		// Done after both branches so failures also keep the raw data.
		if ( m_saveOrg ) m_xmlData = t.m_orgData;
		return t.m_rCode;
		}
	
	/**
	 * Find a particular E-Class in the collection
	 * @param id The E-Class id to find
	 * @return The E-Class object.  If not found, it will return null rather than an empty object
	 */
	public asysAdmDbEClass findEClass(String id) {
		// ret is reset to null after each miss so a failed search returns null, not the last
		// entry.
		asysAdmDbEClass ret = null;
		for ( int i = 0; i < m_eclasses.size(); i++ ) {
			ret = (asysAdmDbEClass) m_eclasses.elementAt(i);
			// Matching is case-sensitive; a null id never matches.
			if ( ret.m_eClassId.equals(id) ) break;
			ret = null;
			}
		return ret;
		}
	
	/**
	 * get collection count
	 * @return the count of items in the collection
	 */
	public int getCollCount() {
		return m_eclasses.size();
		}

	/**
	 * get a E-Class object
	 * @param index The index to get the object for
	 * @return The object, or null if the index is out of range
	 */
	public asysApiBase getCollObject(int index) {
		// Out-of-range indexes give null instead of throwing.
		if ( index>=0 && index<m_eclasses.size() ) {
			return (asysApiBase)(m_eclasses.elementAt(index));
			}
		return null;
		}
}
