package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

/**
* asysWMAlias class provides support for user aliases
*
* Methods:
*          addAlias: add a new alias
*          addAlias: add alias to a specific user
*          removeAlias: remove alias
*          setAlias: enter the impersonating mode
*          clearAlias: exit the impersonating mode
**/
public class asysWMAlias extends asysApiBase
{

	public		String			m_user = "";				// scheduler user
	public		String			m_alias = "";				// scheduler alias
	public		String			m_created = "";				// alias creation time
	public		String			m_expiration = "";			// alias expiration time
	public		String			m_purpose = "";				// alias purpose
	public		long			m_timeCreated = 0;
	public		long			m_timeExpiration = 0;

	private		String			m_authCode = "";

	private		int				m_op;						// internal operation

	/**
	* @param c asysConnectBase
	**/

	public asysWMAlias(asysConnectBase c)
	{
		setConnect(c);
	}

	/**
	* add a new alias
	*
	* @param alias String new alias name
	* @param expire integer expire in days
	* @param purpose integer alias purpose
	* @return integer return code
	**/

	public int addAlias(String alias, int expire, int purpose)
	{
		asysParmHashtable p;

		// Add and remove share op 1, which xmitResponse handles without storing anything from the
		// response.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		p = createParm(t, "$USER$", asysCmnd.PROCESS_USR_ADDUSERALIAS);
		p.setValue("alias", alias);
		p.setValue("expire", Integer.toString(expire));
		p.setValue("purpose", Integer.toString(purpose));

		return xmit(t);
	}

	/**
	* add alias
	*
	* @param alias String new alias name
    * @param from String user name
	* @param expire integer expire in days
	* @param purpose integer alias purpose
	* @return integer return code
	**/
	public int addAlias(String alias, String from, int expire, int purpose)
	{
		asysParmHashtable p;

		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		p = createParm(t, "$USER$", asysCmnd.PROCESS_USR_ADDUSERALIAS);
		p.setValue("alias", alias);
		p.setValue("from", from);
		p.setValue("expire", Integer.toString(expire));
		p.setValue("purpose", Integer.toString(purpose));

		return xmit(t);
	}

	/**
	* remove alias
	*
	* @param alias String new alias name
	* @return integer return code
	**/

	public int removeAlias(String alias)
	{
		asysParmHashtable p;

		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		p = createParm(t, "$USER$", asysCmnd.PROCESS_USR_REMUSERALIAS);
		p.setValue("alias", alias);

		return xmit(t);
	}

	/**
	* enter impersonating mode
	*
	* @param user String user name
	* @return integer return code
	**/

	public int setAlias(String user)
	{
		asysParmHashtable p;
		int ret;

		m_op = 2;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		p = createParm(t, "$USER$", asysCmnd.PROCESS_USR_SETALIASUSER);
		p.setValue("impersonate", user);
		ret = xmit(t);
		if(ret == 0)
		{
			// The auth code stored by xmitResponse is installed on the connection only when the
			// call succeeds, which switches the connection into impersonating mode.
			getConnect().setAuthCode(m_authCode);
		}
		return ret;
	}

	/**
	* exit impersonating mode
	*
	* @return integer return code
	**/

	public int clearAlias()
	{
		// Leaving impersonating mode is local only: the connection's auth code is emptied and no
		// request is sent, so this always returns 0.
		getConnect().setAuthCode("");
		return 0;
	}

	/**
	* process response
	*
	* @param t asysTransact
	* @return integer return code
	**/

	public int xmitResponse(asysTransact t)
	{
		asysParmHashtable p;

		if(t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else
		{
			if(m_op == 2)
			{
				p = (asysParmHashtable) t.m_parm;
				// Only the impersonation request stores an auth code; add and remove requests
				// share op 1 and leave it unchanged.
				m_authCode = p.getValue("authcode");
			}
		}
		// The raw response is kept, whether or not the call failed, only when m_saveOrg is set.
		if(m_saveOrg)
			m_xmlData = t.m_orgData;
		return t.m_rCode;
	}

	/**
	* retrieve field value
	*
	* @param fname String field name
	* @return String field value
	**/

	public String getField(String fname)
	{
		// Unknown field names give an empty string; the numeric times have no field name here.
		if(fname.equals("USER"))
		{
			return m_user;
		}
		else if(fname.equals("ALIAS"))
		{
			return m_alias;
		}
		else if(fname.equals("CREATED"))
		{
			return m_created;
		}
		else if(fname.equals("EXPIRATION"))
		{
			return m_expiration;
		}
		else if(fname.equals("PURPOSE"))
		{
			return m_purpose;
		}
		return "";
	}

}
