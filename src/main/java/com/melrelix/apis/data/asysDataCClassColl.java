package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * Class representing a collection of asysDataCClass objects
 * 
 * This class will be constructed internally in the APIs based on outgoing engine data
 *
 */
 	
public class asysDataCClassColl extends asysApiBase
 {
	private int		m_op;
	
	/**
	 * Vector attribute returned by queries of an engine, being a vector of asysDataCClass objects
	 */
	public Vector m_classes = new Vector();
	
	
	/**
	 * CTOR for list of UDT/Content Classes
	 * @param cnect	Connect object to use
	 * @param saveOrgData	True to keep original CSV result stream received
	 * 
	 */
	public asysDataCClassColl(asysConnectBase cnect, boolean saveOrgData)
	 {	super();
		setConnect(cnect);
		m_saveOrg = saveOrgData;
	 }
	
	/**
	 * Retrieve the UDT/Content Classes of a repository engine.
	 * <p>
	 * 	On return, the vector m_classes will be populated with the collection of UDT/Content Classes returned
	 * @param engine	UDT/Content Class-aware repository engine to query
	 * @return	ReturnCode from request
	 * 
	 */
	public int retrieve(String engine)
	 {
		// The response handler only reads rows when m_op is 1, so it must be set before xmit runs.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		createParm(t, engine, asysCmnd.NATIVE_USR_GETCONTENTCLASSES);
		return xmit(t);
	 }


	/**
	 * Method called internally after server response received. As part of response processing, the apis move the response data received into attributes of this and any sub-objects of this UDT/Content Class object.
	 * @param t Transact object that makes up the response received
	 * @return	ReturnCode from the response
	 * 
	 */
	public int xmitResponse(asysTransact t)
	 {
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else
		 {	if (m_op == 1)		// Class-Collection
		 	 {	asysParmResult res = (asysParmResult) t.m_data;
		 		// Each call appends to m_classes without clearing it, so a second retrieve on the
		 		// same object adds duplicate entries.
		 		for (int idx = 0; idx < res.count(); idx++)
		 		 {	asysParmVector row = res.get(idx);
		 			asysDataCClass c = new asysDataCClass(getConnect());
		 			// Columns 2, 3 and 4 of each result row hold the ID, description and security
		 			// class; columns 0 and 1 are not read here.
		 			c.m_contentClassId = row.get(2);
		 			c.m_descr = row.get(3);
		 			c.m_userSClass = row.get(4);
		 			m_classes.addElement(c);
		 		 }
		 	 }
		 }
		
		// The raw response is kept even on failure when saveOrgData was true, so m_xmlData may
		// hold an error stream.
		if (m_saveOrg)
			m_xmlData = t.m_orgData;

		return t.m_rCode;
	 }
	 
	/**
	 * Return an asysDataCClass object from the vector m_classes that has a specified UDT/Contents Class ID.
 	 * @param contentClassId	Case-sensitive UDT/Content Class ID to locate.
	 * @return	asysDataCClass object with requested UDT/Content Class ID; <b>null</b> if not found.
	 */
	public asysDataCClass findCClass(String contentClassId)
	 {asysDataCClass ret = null;
	 
		// Returns the first exact, case-sensitive match; if IDs repeat, later entries are never
		// found.
		for (int idx = 0; idx < m_classes.size(); idx++)
		 {	ret = (asysDataCClass) m_classes.elementAt(idx);
			if (ret.m_contentClassId.equals(contentClassId))
				break;
			// Resetting ret on a miss means that running off the end of the loop returns null, not
			// the last element.
			ret = null;
		 }

		return ret;
	 }
	 
	/**
	 * Standard method to return the number of UDT/Content Class objects in this collection
	 * @return	Number of items in m_classes vector
	 */
	public int getCollCount()
	 {
		return m_classes.size();
	 }

	/**
	 * Standard method to return a specific low level object included in this collection
	 * @param idx	Number in the collection to return, starting at 0 
	 * @return	One of the asysDataCClass objects from the collection
	 */
	public asysApiBase getCollObject(int idx)
	 {
		asysApiBase ret = null;

		// An index outside 0..size-1 returns null instead of throwing.
		if (idx >= 0 && idx < m_classes.size())
			ret = (asysApiBase) m_classes.elementAt(idx);

		return ret;
	 }

 }
