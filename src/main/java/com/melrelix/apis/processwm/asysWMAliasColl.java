package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
* asysWMAliasColl class provides support for alias collections
*
* Methods:
*          retrieveAliases: retrieve all aliases
*          retrieveAliasUsers: retrieve all aliases users
**/

public class asysWMAliasColl extends asysApiBase
{

	public		Vector			m_aliases = new Vector();		// alias collection

	private		int				m_op;							// internal operation

	/**
	* @param c asysConnectBase
	* @param saveOrg boolean keep the original response data
	**/

	public asysWMAliasColl(asysConnectBase c, boolean saveOrg)
	{
		setConnect(c);
		m_saveOrg = saveOrg;
	}

	/**
	* retrieve all aliases
	*
	* @return integer return code
	**/

	public int retrieveAliases()
	{
		// Both retrievals use op 1 because their rows share the same seven-column layout.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		createParm(t, "$USER$", asysCmnd.PROCESS_USR_GETUSERALIAS);

		return xmit(t);
	}

	/**
	* retrieve all alias users
	*
	* @return integer return code
	**/

	public int retrieveAliasUsers()
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		createParm(t, "$USER$", asysCmnd.PROCESS_USR_GETALIASUSER);

		return xmit(t);
	}

	/**
	* process response
	*
	* @param t asysTransact
	* @return integer return code
	**/

	public int xmitResponse(asysTransact t)
	{
		asysParmResult res;
		asysParmVector row;
		asysWMAlias alias;
		int i;

		if(t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else
		{
			if(m_op == 1)
			{
				res = (asysParmResult) t.m_data;
				// Cleared only on success, so a failed retrieval leaves the previous collection in
				// place.
				m_aliases.clear();
				for(i = 0; i < res.count(); i++)
				{
					row = res.get(i);
					// Each alias shares this collection's connection, so calls made on it go
					// through the same session.
					alias = new asysWMAlias(getConnect());
					alias.m_user = row.get(0);
					alias.m_alias = row.get(1);
					alias.m_created = row.get(2);
					alias.m_expiration = row.get(3);
					alias.m_purpose = row.get(4);
					// Columns 5 and 6 must hold numeric strings, otherwise NumberFormatException
					// aborts the fill and leaves a partial list.
					alias.m_timeCreated = Long.parseLong(row.get(5));
					alias.m_timeExpiration = Long.parseLong(row.get(6));
					m_aliases.addElement(alias);
				}
			}
		}
		if(m_saveOrg)
			m_xmlData = t.m_orgData;
		return t.m_rCode;
	}

	/**
	* retrieve number of aliases
	*
	* @return integer number of alias items
	**/

	public int getCollCount()
	{
		return m_aliases.size();
	}

	/**
	* retrieve indexed alias
	*
	* @param index integer index value
	* @return asysWMAlias
	**/

	public asysApiBase getCollObject(int index)
	{
		asysApiBase ret = null;

		// An index out of range gives null instead of an exception.
		if(index < 0 || index >= m_aliases.size())
		{
			ret = null;
		}
		else
		{
			ret = (asysApiBase) m_aliases.elementAt(index);
		}
		return ret;
	}

}
