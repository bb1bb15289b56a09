/*
 * Fetches the privileges granted on a security class and keeps one asysAdmPriv per returned row.
 * retrievePrivs sets m_op to 1 and sends an "sclassprivs" command through the given engine,
 * filtered by class id and group id. xmitResponse fills m_privs on success or records the error,
 * and saves the raw reply when requested at construction. getCollCount and getCollObject then read
 * the filled vector.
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
 * (sclassprivs) privileges in the melrelix environment.
 */

public class asysAdmPrivColl extends asysApiBase
{
	private int m_op;
	public Vector m_privs = new Vector();

	public asysAdmPrivColl(asysConnectBase connect, boolean saveOrg)
	{
		setConnect(connect);
		m_saveOrg = saveOrg;
	}
	
	public int retrievePrivs(String thruEngine, String auth, 
						String classid, String groupid)
	{
		// op 1: load the collection
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(
			t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "sclassprivs");
		p.setValue("classid", classid);
		p.setValue("groupid", groupid);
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
				asysAdmPriv p = new asysAdmPriv(getConnect());
				// Columns 0 and 1 are skipped; columns 2, 3 and 4 hold the class id, role id and
				// privilege.
				p.m_secureClassId = row.get(2);
				p.m_roleId = row.get(3);
				p.m_priv =  row.get(4);
				m_privs.addElement(p);
			}
		}	
		if ( m_saveOrg ) m_xmlData = t.m_orgData;
		return t.m_rCode;
	}

	public int getCollCount()
	{
		return m_privs.size();
	}

	public asysApiBase getCollObject(int index)
	{
		// An out-of-range index gives null instead of throwing.
		if ( index >= 0 && index < m_privs.size() )
		{
			return (asysApiBase)m_privs.elementAt(index);
		}
		return null;
	}

}
