/*
 * Holds the fields of one user profile, which asysAdmProfileColl fills from a result row and
 * getField reads back by upper-case name; an unrecognised name gives an empty string. xmitResponse
 * records the error text and reasons when the transaction's return code is nonzero and passes that
 * code back to the caller.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;

/**
 * This object is used to represent an administration user profile
 * in the melrelix environment.
 */

public class asysAdmProfile extends asysApiBase
{
	private int m_op;
	/**
	 * Fields start as empty strings, so a profile that was never filled reports "" rather than
	 * null.
	 */
	public String m_profileId = "";
	public String m_descr = "";
	public String m_pswdPolicy = "";
	public String m_priority = "";
	public String m_followRoles = "";
	public String m_attrs = "";
	public String m_adminSClass = "";

	public asysAdmProfile(asysConnectBase connect)
	{
		setConnect(connect);
	}
		
	public int retrieveProperties(String thruEngine)
	{
		m_op = 1;
		return 0;
	}

	public int xmitResponse(asysTransact t)
	{
		if (t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else if (m_op == 1)
		{
		}
		return t.m_rCode;
	}
	
	public String getField(String fname)
	{
		if ( fname.equals("PROFILEID") )
		{
			return m_profileId;
		}
		else if ( fname.equals("DESCR") )
		{
			return m_descr;
		}
		else if ( fname.equals("PSWDPOLICY") )
		{
			return m_pswdPolicy;
		}
		else if ( fname.equals("PRIORITY") )
		{
			return m_priority;
		}
		else if ( fname.equals("FOLLOWROLES") )
		{
			return m_followRoles;
		}
		else if ( fname.equals("ATTRS") )
		{
			return m_attrs;
		}
		else if ( fname.equals("ADMINSCLASS") )
		{
			return m_adminSClass;
		}
		return "";
	}
}
