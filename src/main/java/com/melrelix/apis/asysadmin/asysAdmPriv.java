package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

/**
 * This object is used to represent an administration  (sclassprivs) 
 * privilege in the melrelix environment.
 */

public class asysAdmPriv extends asysApiBase
{
	/**
	 * Not used by this class; entries are filled by asysAdmPrivColl.
	 */
	private int m_op;
	public String m_secureClassId = "";
	public String m_roleId = "";
	public String m_priv = "";

	public asysAdmPriv(asysConnectBase connect)
	{
		setConnect(connect);
	}
	
	/**
	 * Unknown field names give an empty string.
	 */
	public String getField(String fname)
	{
		if ( fname.equals("SECURECLASSID") )
		{
			return m_secureClassId;
		}
		else if ( fname.equals("ROLEID") )
		{
			return m_roleId;
		}
		else if ( fname.equals("PRIV") )
		{
			return m_priv;
		}
		return "";
	}

}
