/*
 * Holds one user's id and description, as filled by asysWMUserColl, and returns them for the exact
 * names "ID" and "DESCR"; any other name yields an empty string.
 */
package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

public class asysWMUser extends asysApiBase
{
	public asysWMUser(asysConnectBase connect)
	{
		setConnect(connect);
	}

	public String m_id = "";
	public String m_descr = "";

	public String getField(String fname)
	{
		if(fname.equals("ID")) return (m_id);
		if(fname.equals("DESCR")) return (m_descr);

		return "";
	}

}
