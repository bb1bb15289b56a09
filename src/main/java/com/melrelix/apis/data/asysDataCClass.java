package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;

/**
 * Class representing an enterprise UDT/Content Class attribute
 * 
 * This class will be constructed internally in the APIs based on outgoing engine data
 *
 */
 	
public class asysDataCClass extends asysApiBase
 {
	/**
	 * m_op is never assigned in this class, so it stays 0 and the m_op == 1 branch in xmitResponse
	 * is never taken.
	 */
	private int		m_op;
	
	/**
	 * String ID of this UDT/Content Class.
	 */
	public String m_contentClassId = "";
	/**
	 * Description of this UDT/Content Class.
	 */
	public String m_descr = "";
	/**
	 * ID of the user's security class for this UDT/Content Class.
	 */
	public String m_userSClass = "";
	
	
	/**
	 * CTOR for CLass-Retrieve
	 * @param cnect	Connect object to use
	 */
	public asysDataCClass(asysConnectBase cnect)
	 {	super();
		setConnect(cnect);
	 }


	/**
	 * Method called internally after server response received. As part of response processing, the apis move the response data received into attributes of this UDT/Content Class object
	 * @param t Transact object that makes up the response received
	 * @return	ReturnCode from the response
	 * 
	 */
	public int xmitResponse(asysTransact t)
	 {
		// A non-zero return code records the error text and both reasons; on success nothing is
		// copied, because the fields are filled by the collection that built this object.
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else
		 {	if (m_op == 1)
		 		;	//nothing to do
		 }

		return t.m_rCode;
	 }
	 
	/**
	 * Returns current value of the requested field.
 	 * @param name	Name of the attribute. Values are;
 	 * 		CONTENTCLASSID	DESCR	USERSCLASS
	 * @return	Current value of the requested attribute
	 */
	public String getField(String name)
	 {String ret = "";
	 
		// Names are matched case-sensitively; an unknown name returns the empty string, never
		// null.
		if (name.equals("CONTENTCLASSID"))
			ret = m_contentClassId;
		else if (name.equals("DESCR"))
			ret = m_descr;
		else if (name.equals("USERSCLASS"))
			ret = m_userSClass;

		return ret;
	 }

 }
