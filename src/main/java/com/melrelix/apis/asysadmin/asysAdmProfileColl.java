/*
 * Fetches all user profiles from an authentication component reached through an engine and keeps
 * one asysAdmProfile per row. retrieveProfiles sets m_op to 1 and sends a forwarded "profiles"
 * command. xmitResponse converts the rows on success or records the error, and saves the raw reply
 * in m_xmlData when saveOrg was set. findProfile, getCollCount and getCollObject then read
 * m_profiles.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * This object is used to represent a collection of administration 
 * user profiles in the melrelix environment.
 */

public class asysAdmProfileColl extends asysApiBase
{
	private int m_op;
	public Vector m_profiles = new Vector();

	public asysAdmProfileColl(asysConnectBase connect, boolean saveOrg)
	{
		setConnect(connect);
		m_saveOrg = saveOrg;
	}
	
	public int retrieveProfiles(String thruEngine, String auth)
	{
		// op 1: load the collection
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(
			t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "profiles");
		return xmit(t);
	}

	public int xmitResponse(asysTransact t)
	{
		if (t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else if (m_op == 1)
		{
			asysParmResult res = null;
			asysParmVector row = null;
			res = (asysParmResult)t.m_data;
			for ( int i = 0; i < res.count(); i++ )
			{
				row = res.get(i);
				asysAdmProfile p = new asysAdmProfile(getConnect());
				// Columns 0 and 1 are skipped; columns 2 to 8 fill profile id, description,
				// password policy, priority, follow roles, attributes and admin security class, in
				// that order.
				p.m_profileId = row.get(2);
				p.m_descr = row.get(3);
				p.m_pswdPolicy = row.get(4);
				p.m_priority = row.get(5);
				p.m_followRoles = row.get(6);
				p.m_attrs = row.get(7);
				p.m_adminSClass = row.get(8);
				m_profiles.addElement(p);
			}
		}	
		if ( m_saveOrg ) m_xmlData = t.m_orgData;
		return t.m_rCode;
	}

	public asysAdmProfile findProfile(String id)
	{
		// Returns the first profile whose id matches, or null when none does, because ret is
		// cleared after each miss.
		asysAdmProfile ret = null;
		for ( int i = 0; i < m_profiles.size(); i++ )
		{
			ret = (asysAdmProfile)m_profiles.elementAt(i);	
			if ( ret.m_profileId.equals(id) ) break;
			ret = null;
		}
		return ret;
	}
	
	public int getCollCount()
	{
		return m_profiles.size();
	}

	public asysApiBase getCollObject(int index)
	{
		if ( index >= 0 && index < m_profiles.size() )
		{
			return (asysApiBase)m_profiles.elementAt(index);
		}
		return null;
	}

}
