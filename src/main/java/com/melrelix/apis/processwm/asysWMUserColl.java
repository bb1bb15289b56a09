/*
 * Loads every user through one PROCESS request keyed "$USER$" and holds them as asysWMUser objects
 * for indexed access. retrieve sends the request, and xmitResponse rebuilds m_users from the reply
 * rows. When saveOrg was passed to the constructor, xmitResponse also keeps the raw reply in
 * m_xmlData, whether or not the request failed.
 */
package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysWMUserColl extends asysApiBase
{
	private int m_op;
	public Vector m_users = new Vector();

	public asysWMUserColl(asysConnectBase connect, boolean saveOrg)
	{
		setConnect(connect);
		m_saveOrg = saveOrg;
	}

	public int retrieve()
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		createParm(t, "$USER$", asysCmnd.PROCESS_USR_GETALLUSERS);
		int rc = xmit(t);
		return rc;
	}

	public int xmitResponse(asysTransact t)
	{
		if (t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else
		{
			if (m_op ==1)
			{
				asysParmResult res = (asysParmResult) t.m_data;
				m_users.clear();
				for (int i = 0; i < res.count(); i++)
				{
					asysParmVector row = res.get(i);
					asysWMUser user  = new asysWMUser(getConnect());
					// Only columns 2 and 3 of each row are used; columns 0 and 1 are ignored.
					user.m_id = row.get(2);
					user.m_descr = row.get(3);
					m_users.addElement(user);
				}
			}
		}
		if (m_saveOrg)
		{
			m_xmlData = t.m_orgData;
		}
		return t.m_rCode;
	}

	public int getCollCount()
	{
		return m_users.size();
	}
	public asysApiBase getCollObject(int index)
	{
		// Out-of-range indexes return null instead of throwing.
		if (index>=0 && index<m_users.size())
			return (asysApiBase) m_users.elementAt(index);
		else
			return null;
	}
}
