package com.melrelix.apis.dataadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
    This class represents a collection of element classes as an object.
    @see com.melrelix.apis.asysApiBase
*/
public class asysAdmDataEClassColl extends asysApiBase {
	/**
	 * Set to 1 before each retrieval so xmitResponse() reads element class rows.
	 */
	private int m_op;
	private asysWebMsg m_wMsg = null;
	/** Vector of asysAdmDataEClass items - collections of element classes for the data engine. */
	public Vector m_eclasses = new Vector();
	
	/** 
	 	This class returns the collection of element classes for a data engine through retrieveEClasses() method call.
	 	Constructs an instance of this class and associate a valid connection object
	 	to it so that connection related operations can be performed through it.
	 	
		@param c the connection abstraction object through which this class initiates data
		requests from the server.
		@param saveOrg if true, the raw XML responses sent by server will be saved
		within this object.
		@param wMsg will be used to retrieve messages - if provided
	*/
	public asysAdmDataEClassColl(asysConnectBase c, boolean saveOrg,asysWebMsg wMsg) {
		this.setConnect(c);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}

	/** 
		This method retrieves the collection of element classes defined for a data engine.
		The items are available through getCollObject() method.
		@param engine the identifier of the search engine.
		@return the transmission (and server process) response code; 0 on success
		@see #getCollObject
	*/
	public int retrieveEClasses(String engine) {
		// Results are added to m_eclasses without clearing it first, so calling this twice
		// duplicates entries.
		m_op = 1;
		asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		this.createParm(t, engine, asysCmnd.DATA_ADM_GETECLASSES);
		return this.xmit(t);
	}


	/** This method is called from xmit() method when the transmit() method receives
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
			asysParmResult res = (asysParmResult)t.m_data;
			for (int i = 0; i < res.count(); i++) {
				asysParmVector row = res.get(i);
				// Each item gets this collection's connection and message source, so it can send
				// its own requests.
				asysAdmDataEClass e = new asysAdmDataEClass(this.getConnect(),m_wMsg);
				//  Server returns these fields in this order. Retrieve accordingly.
				//asysDSElemClass_ClassId,asysDSElemClass_Descr,
		  		//asysDSElemClass_iContainer,asysDSElemClass_eContainer,asysDSElemClass_dContainer,
		  		//asysDSElemClass_UsersClass,asysDSElemClass_AdminClass
				e.m_eClassId = row.get(2);
				e.m_descr = row.get(3);
				e.m_internalContainer = row.get(4);
				e.m_externalContainer = row.get(5);
				e.m_dynamicContainer = row.get(6);
				e.m_userSClass = row.get(7);
				e.m_adminSClass = row.get(8);            
				m_eclasses.addElement(e);
			}
		} 
		// The raw reply is kept whether or not the request succeeded.
		if (m_saveOrg)
			m_xmlData = t.m_orgData;
		return t.m_rCode;
	}

	/** Search for an EClass within the collection for a specific Id.
		@param id the id to be searched for.
		@return the asysAdmDataEClass object with the given Id, or null if not found.
	*/
	public asysAdmDataEClass findEClass(String id) {
		asysAdmDataEClass ret = null;
		for (int i = 0; i < m_eclasses.size(); i++) {
			ret = (asysAdmDataEClass)m_eclasses.elementAt(i);
			// This finds the first item with a matching id and returns null if none matches.
			// Unlike findIndex(), it sets no error.
			if (ret.m_eClassId.equals(id))
				break;
			ret = null;
		}
		return ret;
	}
	/** Returns the number of items in this collection. */
	@Override
	public int getCollCount() {
		return m_eclasses.size();
	}
	/** Returns the item for the given position. (0 to getCollCount()-1)
		@param index  the index (position) of the item requested.
		@return the requested element class object
	*/
	@Override
	public asysApiBase getCollObject(int index) {
		// A position out of range returns null rather than throwing.
		if (index >= 0 && index < m_eclasses.size())
			return (asysApiBase)m_eclasses.elementAt(index);
		else 
			return null;
	}    
}
