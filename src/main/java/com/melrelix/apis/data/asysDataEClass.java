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
 * Class representing an enterprise Element Class
 * 
 * This class will be constructed internally in the APIs based on outgoing engine data
 *
 */
 	
public class asysDataEClass extends asysApiBase
 {
	private int		m_op;
	
	/**
	 * String ID of the engine this Element Class belongs to.
	 */
	public String m_engine = "";
	/**
	 * String ID of this Element Class.
	 */
	public String m_eClassId = "";
	/**
	 * Description of this Element Class.
	 */
	public String m_descr = "";
	/**
	 * Equivalent to containerType in the API specification. 0 = Non-Container, 1 = Container
	 */
	public String m_internalContainer = "0";
	/**
	 * Equivalent to container in the API specification. 0 = Non-Container, 1 = Container
	 */
	public String m_externalContainer = "0";
	/**
	 * 0 = Non-Container, 1 = Container
	 */
	public String m_dynamicContainer = "0";
	/**
	 * ID of the user's security class for this Element Class.
	 */
	public String m_userSClass = "";
	/**
	 * Vector of the attributes associated to this Element Class.
	 */
	public Vector m_attrs = new Vector();
	/**
	 * Contains values for each attribute in the vector m_attrs by position.
	 */
	public Vector m_attrVals = new Vector();
	
	
	/**
	 * CTOR for EClass-Retrieve
	 * @param cnect	Connect object to use
	 */
	public asysDataEClass(asysConnectBase cnect)
	 {	super();
		setConnect(cnect);
	 }

	/**
	 * Retrieve attributes for this Element Class. Before calling this method, the m_eClassId and m_engine attributes should be populated. The result returned is placed in the m_attrs and m_attrVals vectors.
	 * @return	ReturnCode from the request.
	 */
	public int retrieveAttrs()
	 {
		// m_op must be 1 before xmit, or the response rows are not copied into m_attrs and
		// m_attrVals.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// The request goes to m_engine and sends m_eClassId, so both must be set first; the
		// overload below does this.
		asysParmHashtable p = createParm(t, m_engine, asysCmnd.DATA_GETECLASSATTRS);
		p.setValue("eclassid", m_eClassId);
		return xmit(t);
	 }

	/**
	 * Retrieve attributes for a specific Element Class. After calling this method the object will be populated correctly.
	 * @param eclassId	ID of the Element Class to retrieve attributes for.
	 * @param engine	ID of the engine where this Element Class job should be sent to.
	 * @return	ReturnCode from the request.
	 */
	public int retrieveAttrs(String eclassId, String engine)
	 {
		m_eClassId = eclassId;
		m_engine = engine;

		return retrieveAttrs();
	 }

	/**
	 * Method called internally after server response received. As part of response processing, the apis move the response data received into attributes of this Element Class object.
	 * @param t Transact object that makes up the response received.
	 * @return	ReturnCode from the response.
	 * 
	 */
	public int xmitResponse(asysTransact t)
	 {
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else
		 {	if (m_op == 1)
		 	 {	asysParmResult res = (asysParmResult) t.m_data;
		 		// Names and values are appended in step, so index i of m_attrs matches index i of
		 		// m_attrVals; repeated calls append again without clearing.
		 		for (int idx = 0; idx < res.count(); idx++)
		 		 {	asysParmVector row = res.get(idx);
		 			m_attrs.addElement(row.get(2));
		 			m_attrVals.addElement(row.get(3));
		 		 }
		 	 }
		 }

		return t.m_rCode;
	 }
	 
	/**
	 * Returns number of string attributes currently assigned to the Element Class
	 * @return	Number of attributes assigned.
	 */
	public int getAttrCount()
	 {
		return m_attrs.size();
	 }

	/**
	 * Returns the attribute string assigned to the Element Class at position idx
 	 * @param idx	Number of attribute to get, starting at 0
	 * @return	Value of the string attribute at position idx
	 */
	public String getAttr(int idx)
	 {String ret = "";
	 
		// An index outside 0..size-1 gives the empty string.
		if (m_attrs.size() > idx && idx >= 0)
			ret = (String) m_attrs.elementAt(idx);
		return ret;
	 }

	/**
	 * Returns the value of the attribute string assigned to the Element Class at position idx
 	 * @param idx	Number of attribute value to get, starting at 0
	 * @return	Value of the string attribute at position idx
	 */
	public String getAttrValue(int idx)
	 {String ret = "";
	 
		if (m_attrVals.size() > idx && idx >= 0)
			ret = (String) m_attrVals.elementAt(idx);

		return ret;
	 }

	/**
	 * Returns the value of a specific attribute assigned to the Element Class.
 	 * @param attr	The attribute which we want to know its value.
	 * @return	Value of the attribute requested.
	 */
	public String findAttrValue(String attr)
	 {String ret = "";
	 
	 	// Name matching is case-insensitive, unlike getField; the first match wins, and no match
	 	// gives the empty string.
	 	for (int idx = 0; idx < m_attrs.size(); idx++)
		 {	String name = (String) m_attrs.elementAt(idx);
		 	if (name.equalsIgnoreCase(attr))
		 	 {	ret = (String) m_attrVals.elementAt(idx);
		 		break;
		 	 }
		 }
		return ret;
	 }

	/**
	 * Returns current value of the requested field.
 	 * @param name	Name of the attribute. Values are;
 	 * ECLASSID		DESCR			ICONTAINER
 	 * ECONTAINER	DCONTAINER		USERSCLASS
	 * @return	Current value of the requested attribute.
	 */
	public String getField(String name)
	 {String ret = "";
	 
		// Names are case-sensitive; an unknown name gives the empty string.
		if (name.equals("ECLASSID"))
			ret = m_eClassId;
		else if (name.equals("DESCR"))
			ret = m_descr;
		else if (name.equals("ICONTAINER"))
			ret = m_internalContainer;
		else if (name.equals("ECONTAINER"))
			ret = m_externalContainer;
		else if (name.equals("DCONTAINER"))
			ret = m_dynamicContainer;
		else if (name.equals("USERSCLASS"))
			ret = m_userSClass;

		return ret;
	 }

 }
