package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
    This class represents a collection of indexes retrieved from all
    open data gateways. 
*/
public class asysDataIndexColl extends asysApiBase {
	/**
	 * Selects how xmitResponse() reads a successful reply; 1 means an index list reply. It is set
	 * just before each xmit(), so a reply is always read for the most recent request.
	 */
	private int m_op;
	/** The collection of search engines. */
	public asysDataGatewayColl m_engs;
	/** The collection of indexes.(Vector of asysDataIndex) */
	public Vector m_indexs = new Vector();
	/** The engines whose index retrieval failed. */
	public Vector m_unkEngines = new Vector();
	/** The collection of servers for the unprocessed searches. */
	public Vector m_unkServers = new Vector(); 
	/** The collection of error messages from the unprocessed search requests. */
	public Vector m_unkErrors = new Vector(); 

	/** 
	 	Constructs an instance of this class and associate a valid connection object
	 	to it so that connection related operations can be performed through it.
		@param c the connection object through which this class initiates data
		requests from the server.
		@param saveOrg if true, the raw XML responses sent by server will be saved
		within this object.
	*/
	public asysDataIndexColl(asysConnectBase c, boolean saveOrg) {
		this.setConnect(c);
		m_saveOrg = saveOrg;
	}

	/** 
		This method retrieves all the indexes available on the server that match 
		the specified criteria. It first retrieves all open data gateways
		(through an asysDataGatewayColl and its retrieve() method) and then calls
		retrieveIndexes() for each data gateway.
		The contents of this collection instance will be accumulated by indexes
		from all gateways. Gateways whose retrieval fails are recorded in
		m_unkEngines, m_unkServers and m_unkErrors.
		@param type the index type requested.
		@param access the access type for the indexes to be retrieved.
		@return the response code of the gateway retrieval.
	*/
	public int retrieveAll(int type, String access) {
		// A fresh gateway collection is built on every call, so m_engs always reflects the latest
		// retrieval. Indexes and unknown-engine entries from earlier calls are kept, not cleared.
		m_engs = new asysDataGatewayColl(this.getConnect(), false);
		int ret = m_engs.retrieve();
		// A failed gateway retrieval leaves no gateways to loop over; only the gateway
		// collection's error is copied here.
		if (ret == 0) {
			for (int i = 0; i < m_engs.getCollCount(); i++) {
				asysDataGateway g = (asysDataGateway)m_engs.getCollObject(i);
				// Each call appends to m_indexs through xmitResponse(), so indexes from all
				// gateways pile up in one collection.
				int iret = retrieveIndexes(g.m_gatewayId, type, access);
				// A failure on one gateway does not stop the loop. Its id, server and error are
				// added at the same position in all three unk vectors, so index i refers to one
				// gateway in each.
				if (iret != 0) {
					m_unkEngines.addElement(g.m_gatewayId);
					m_unkServers.addElement(g.m_serverId);
					m_unkErrors.addElement(this.getLastError());
				}
			}
		} else
			this.setLastError(m_engs);
		// Only the gateway retrieval code is returned, so 0 is still returned when some
		// per-gateway retrievals failed. Callers must check getFieldCount("UNKENGINE") to find
		// those.
		return ret;
	}
	/** 
		This method retrieves the indexes of a single data engine that match 
		the specified criteria.
		@param engine id of the data search engine.
		@param type the index type requested.
		@param access the access type for the indexes to be retrieved.
		@return the transmission response code.
	*/
	public int retrieveIndexes(String engine,int type,String access) {
		// Tells xmitResponse() to parse index rows from the reply.
		m_op = 1;
		asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = this.createParm(t, engine, asysCmnd.DATA_GETINDEXES);
		p.setValue("type", Integer.toString(type));
		p.setValue("access", access);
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
			// Reply rows are read as a result set only when the response code is 0.
			asysParmResult res = (asysParmResult)t.m_data;
			for (int i = 0; i < res.count(); i++) {
				asysParmVector row = res.get(i);
				asysDataIndex idx = new asysDataIndex(this.getConnect());
//  Server returns these fields in this order. Retrieve accordingly.
//	asysSearch_IndexID,asysSearch_FullID,asysSearch_Description,asysSearch_AppClass,
//	asysSearch_Engine,asysSearch_Elements,asysSearch_Duplicates,
//	asysSearch_ElementType,asysSearch_State,asysSearch_IndexType
				idx.m_indexId = row.get(2);
				// The data fields start at column 2, and each column lines up with the server
				// field order listed above. For example, column 6 holds the engine id and column 9
				// holds the element type.
				idx.m_fullId = row.get(3);
				idx.m_descr = row.get(4);
				idx.m_userSClass = row.get(5);
				idx.m_engineId = row.get(6);
				idx.m_hasElements = row.get(7);
				idx.m_hasDuplicates = row.get(8);
				idx.m_elementType = row.get(9);
				idx.m_status = row.get(10);
				idx.m_indexType = row.get(11);
				m_indexs.addElement(idx);
			}
		}
		// The raw reply is kept even when the request failed.
		if (m_saveOrg)
			m_xmlData = t.m_orgData;
		return t.m_rCode;
	}

	/**
        Returns a subset index collection containing only indexes belonging to
            the specified engine.
        @param engId the data engine Id for which the indexes will be returned.
        @return the subset as an asysDataIndexColl object.       
     */
    public asysDataIndexColl makeEngineSubset(String engId) {
        asysDataIndexColl coll;
        coll = new asysDataIndexColl(this.getConnect(), false);
        for (int i = 0; i < m_indexs.size(); i++) {
            asysDataIndex idx = (asysDataIndex)m_indexs.elementAt(i);
            // This throws if an index has a null engine id. An index is added by reference, not
            // copied, so the subset shares its objects with this collection.
            if (idx.m_engineId.equals(engId))
                coll.m_indexs.addElement(idx);
        }
        return coll;
    } 
    /**
        This utility returns a subset index collection containing only
            indexes of element type "1" or "3" belonging to the specified engine.
        @param engId the data engine Id for which the indexes will be returned.
        @return the subset as an asysDataIndexColl object.       
     */
    public asysDataIndexColl makeEngineSubsetRWOnly(String engId) {
        asysDataIndexColl coll;
        coll = new asysDataIndexColl(this.getConnect(), false);
        for (int i = 0; i < m_indexs.size(); i++) {
            asysDataIndex idx = (asysDataIndex)m_indexs.elementAt(i);
            // A null element type is set to an empty string in place on the shared index so the
            // equals checks below cannot throw.
            if (idx.m_elementType == null )
        		idx.m_elementType = "";
            if (idx.m_engineId.equals(engId)) {
            	// Only element types "1" and "3" pass; any other value, including an empty one, is
            	// left out.
            	if ((idx.m_elementType.equals("1") ||
            			idx.m_elementType.equals("3") )) {
            		coll.m_indexs.addElement(idx);
            	}
            }
        }
        return coll;
    }    

	/** 
		Search for an index within the collection for a specific index Id.
		@param id the index Id to be searched for.
		
		@return the asysDataIndex object that represents the index with 
				the given Id. An error message is set if no matching
				index is found in the collection.
	*/
	public asysDataIndex findIndex(String id) {
		asysDataIndex ret = null;
		for (int i = 0; i < m_indexs.size(); i++) {
			ret = (asysDataIndex)m_indexs.elementAt(i);
			// ret is cleared after each miss, so it is non-null only when a match was found. An
			// empty collection returns null and sets the error.
			if (ret.m_indexId.equals(id))
				break;
			ret = null;
		}
		if (ret == null)
			this.setLastError("There are no results named '"+id+"'.");
		return ret;
	}
	/** 
		Search for an index within the collection for a specific full index Id.
		@param id the full index Id to be searched for.
		
		@return the asysDataIndex with the given full index Id. An error message
				is set if no matching index is found in the collection.
	*/
	public asysDataIndex findFullIndex(String id) {
		asysDataIndex ret = null;
		for (int i = 0; i < m_indexs.size(); i++) {
			ret = (asysDataIndex)m_indexs.elementAt(i);
			// Matches on the full id rather than the index id. The null and error behaviour is the
			// same as in findIndex().
			if (ret.m_fullId.equals(id))
				break;
			ret = null;
		}
		if (ret == null)
			this.setLastError("There are no results named '"+id+"'.");
		return ret;
	}
	/** 
		@param engineId the engine id for which the server id should be retrieved
		@return the server Id for the given gateway Id, or an empty string if not found.
	*/
	public String getServerId(String engineId) {
		String ret = "";
		// m_engs is only set by retrieveAll(). Before that has run, this loop throws instead of
		// returning an empty string.
		for (int i = 0; i < m_engs.getCollCount(); i++) {
			asysDataGateway g = (asysDataGateway)m_engs.getCollObject(i);
			if (g.m_gatewayId.equals(engineId)) {
				ret = g.m_serverId;
				break;
			}
		}
		return ret;
	}

	/** 
		Returns the number of items in this collection. 
		@return the number of items in this collection. 
	*/
	@Override
	public int getCollCount() {
		return m_indexs.size();
	}
	/** 
		Returns the item for the given position. 
		@param index  the index (position) of the item requested (0 to getCollCount()-1)
		@return the specified item
	*/
	@Override
	public asysApiBase getCollObject(int index) {
		if (index >= 0 && index < m_indexs.size())
			return (asysApiBase)m_indexs.elementAt(index);
		else 
			return null;
	}    
	/** 
		Returns the number of field items in this calling object. 
		@param fname  the field name: "UNKENGINE", "UNKSERVER", or "UNKERROR"
		@return the number of field items of the specified field in this collection. 
	*/
	@Override
	public int getFieldCount(String fname) {
		// All three names report the size of m_unkEngines. That is valid because retrieveAll()
		// always grows the three vectors together.
		if (!fname.equals("UNKENGINE") && !fname.equals("UNKSERVER") && !fname.equals("UNKERROR"))
			return 0;
		else
			return m_unkEngines.size();
	}   
	/** 
		Returns the requested field in this collection. 
		@param fname  the field name: "UNKENGINE", "UNKSERVER", or "UNKERROR"
		@param index  the index (position) of the item requested (0 to getFieldCount()-1)
		@return the field value, or an empty string if not available.
	*/
	@Override
	public String getField(String fname, int index) {
		// An unknown name or an index out of range falls through to return an empty string.
		if (fname.equals("UNKENGINE")) {
			if (index >= 0 && index < m_unkEngines.size())
				return (String)m_unkEngines.elementAt(index);
		} else 	if (fname.equals("UNKSERVER")) {
			if (index >= 0 && index < m_unkServers.size())
				return (String)m_unkServers.elementAt(index);
		} else 	if (fname.equals("UNKERROR")) {
			if (index >= 0 && index < m_unkErrors.size())
				return (String)m_unkErrors.elementAt(index);
		}
		return "";
	}    

}
