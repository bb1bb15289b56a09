package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * Class representing a collection of asysDataEClass objects
 * 
 * This class will be constructed internally in the APIs based on outgoing engine data
 *
 */
 	
public class asysDataEClassColl extends asysApiBase
 {
	private int		m_op;
	
	/**
	 * String ID of the engine where the Element Classes belong to.
	 */
	public String m_engine = "";
	/**
	 * Vector attribute returned from the engine, being a vector of asysDataEClass objects
	 */
	public Vector m_eclasses = new Vector();
	
	
	/**
	 * CTOR for list of Element Classes
	 * @param cnect	Connect object to use
	 * @param saveOrgData	True to keep original CSV result stream received
	 * 
	 */
	public asysDataEClassColl(asysConnectBase cnect, boolean saveOrgData)
	 {	super();
		setConnect(cnect);
		m_saveOrg = saveOrgData;
	 }
	
	/**
	 * Retrieve the Element Classes of a repository engine
	 * <p>
	 * 	On return, the vector m_eclasses will be populated with the collection of Element Classes returned.
	 * @param engine	String id of the engine to get Element Classes for.
	 * @return	ReturnCode from this request.
	 * 
	 */
	public int retrieve(String engine)
	 {
		// m_engine is stored so that each child EClass built in xmitResponse carries the engine it
		// came from.
		m_op = 1;
		m_engine = engine;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		createParm(t, engine, asysCmnd.DATA_GETECLASSES);
		return xmit(t);
	 }


	/**
	 * Method called internally after server response received. As part of response processing, the apis move the response data received into attributes of this and any sub-objects of this Element Class object.
	 * @param t Transact object that makes up the response received
	 * @return	ReturnCode from the response
	 * 
	 */
	public int xmitResponse(asysTransact t)
	 {
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else
		 {	if (m_op == 1)		// Query-Collection
		 	 {	asysParmResult res = (asysParmResult) t.m_data;
		 		// Rows are appended without clearing m_eclasses, so repeated retrieves add
		 		// duplicates.
		 		for (int idx = 0; idx < res.count(); idx++)
		 		 {	asysParmVector row = res.get(idx);
		 			asysDataEClass e = new asysDataEClass(getConnect());
		 			e.m_engine = m_engine;
		 			// Result columns 2 to 7 map in order to ID, description, the three container
		 			// flags and the security class.
		 			e.m_eClassId = row.get(2);
		 			e.m_descr = row.get(3);
		 			e.m_internalContainer = row.get(4);
		 			e.m_externalContainer = row.get(5);
		 			e.m_dynamicContainer = row.get(6);
		 			e.m_userSClass = row.get(7);
		 			m_eclasses.addElement(e);
		 		 }
		 	 }
		 }
		
		if (m_saveOrg)
			m_xmlData = t.m_orgData;

		return t.m_rCode;
	 }

	/**
	 * Return an asysDataEClass object from the vector m_eclasses that has a specified Element Class ID.
 	 * @param eclassId	ID of the Element Class to find.
	 * @return	Element Class found; <b>null</b> if not found.
	 */
	public asysDataEClass findEClass(String eclassId)
	 {asysDataEClass ret = null;
	 
		for (int idx = 0; idx < m_eclasses.size(); idx++)
		 {	ret = (asysDataEClass) m_eclasses.elementAt(idx);
			if (ret.m_eClassId.equals(eclassId))
				break;
			// A miss resets ret, so the method returns null when no ID matches.
			ret = null;
		 }

		return ret;
	 }

	/**
	 * Return an asysDataEClass object from the vector m_eclasses that has the Element Class ID of the element ID specified.
 	 * @param elementId ID of the Element to find its Element Class for.
	 * @return	Element Class found.
	 */
	public asysDataEClass findEClassForElement(String elementId)
	 {asysDataEClass ec = null;

		// Takes the text after the last "::" as the class ID; for example "a::b::DOC" looks up
		// "DOC". With no "::", pos is -1 and the whole string is used.
		int pos = elementId.lastIndexOf("::");
		String id = (pos < 0) ? elementId : elementId.substring(pos + 2, elementId.length());		 
		ec = findEClass(id);

		return ec;
	 }

	/**
	 * Number of Element Classes stored in the m_eclasses vector.
 	 * @return	Number of Element Classes.
	 */
	public int getCollCount()
	 {
		return m_eclasses.size();
	 }

	/**
	 * Call m_eclasses.elementAt(index). If the index is out of bounds, returns null.
 	 * @param index index into the m_eclasses vector.
	 * @return	An asysDataEClass object.
	 */
	public asysApiBase getCollObject(int index)
	 {
		 asysApiBase ret = null;

		if (index >= 0 && index < m_eclasses.size())
			ret = (asysApiBase) m_eclasses.elementAt(index);

		return ret;
	 }

 }
