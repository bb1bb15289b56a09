/*
 * Holds one content class's id, description and m_userSClass value, which asysUsrCClassColl fills
 * from result rows. getField reads these fields by upper-case name, and xmitResponse only records
 * an error when the return code is nonzero.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;

/**
 * Content class information class
 */
public class asysUsrCClass extends asysApiBase
{
	
	private int m_op;  
	// data
	public String m_contentClassId;
	public String m_descr;
	public String m_userSClass;
	
	public asysUsrCClass(asysConnectBase connect)
	{
		m_contentClassId = "";
		m_descr = "";
		m_userSClass = "";
		setConnect(connect);
	}

	/**
	 * Handle the transaction response
	 */ 
	public int xmitResponse(asysTransact msg)
	{
		if (msg.m_rCode != 0)
		{
			setLastError(msg.m_errMsg,msg.m_reason1,msg.m_reason2);	
		}
		else if (m_op == 1)
		{
		}
		return(msg.m_rCode);
	}
	
	/**
	 * Get field value
	 */
	public String getField(String fname)
	{
		// Names are matched case-sensitively, and any unknown name gives an empty string.
		String ret = "";
		if (fname.equals("CONTENTCLASSID"))
		{
			ret = m_contentClassId;
		}
		else if (fname.equals("DESCR"))
		{
			ret = m_descr;
		}
		else if (fname.equals("USERSCLASS"))
		{
			ret = m_userSClass;
		}
		return(ret);
	}

}
