/*
 * Creates, updates and deletes one security class and grants or revokes privileges on it by
 * sending forwarded auth commands through an engine. Each public action sets m_op and checks its
 * required input locally. It then builds a DATA_ENGINECMD transaction carrying the auth id, a
 * command name and the class id. xmitResponse records the server's error details when the return
 * code is nonzero. Validation messages go through webMsg, so they are localised when an asysWebMsg
 * was supplied.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/**
 * This object is used to represent an administration security class
 * in the melrelix environment.
 */

public class asysAdmSecureClass extends asysApiBase
{
	// 1 create/update, 2 delete, 3 add privilege, 4 delete privilege
	private int m_op;
	/**
	 * Optional message source for error text; when null, the built-in English text is used.
	 */
	private asysWebMsg m_wMsg = null;
	public String m_secureClassId = "";
	public String m_descr = "";
	public String m_secureType = "";
	public String m_adminSClass = "";

	public asysAdmSecureClass(asysConnectBase connect, asysWebMsg wMsg)
	{
		setConnect(connect);
		m_wMsg = wMsg;
	}
		
	public int create(String thruEngine, String auth)
	{
		// Both the id and the description must hold non-blank text, since trim makes
		// whitespace-only values fail too. A failed check returns 3 without sending anything and
		// leaves the message as the last error.
		m_op = 1;

		//check the fields
		if (m_secureClassId == null || 
			m_secureClassId.trim().length() == 0)
		{	
			// The first argument names the message page used for the lookup when a message source
			// is present.
			String error = webMsg("asysauth.sclassedit",
				"Invalid Security Class Id");
			setLastError(error);
			return 3;
		}
	
		if (m_descr == null || 
			m_descr.trim().length() == 0)
		{	
			String error = webMsg("asysauth.sclassedit",
				"Invalid Description");
			setLastError(error);
			return 3;
		}

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(
			t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "addsclass");
		p.setValue("classid", m_secureClassId);
		p.setValue("descr", m_descr);
		// Only create sends the security type; update sends the same values under "updsclass" but
		// leaves the type out.
		p.setValue("type", m_secureType);
		p.setValue("sclass", m_adminSClass);
		return xmit(t);
	}

	public int update(String thruEngine, String auth)
	{
		m_op = 1;

		//check the fields
		if (m_secureClassId == null || 
			m_secureClassId.trim().length() == 0)
		{	
			String error = webMsg("asysauth.sclassedit",
				"Invalid Security Class Id");
			setLastError(error);
			return 3;
		}
	
		if (m_descr == null || 
			m_descr.trim().length() == 0)
		{	
			String error = webMsg("asysauth.sclassedit",
				"Invalid Description");
			setLastError(error);
			return 3;
		}

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(
			t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "updsclass");
		p.setValue("classid", m_secureClassId);
		p.setValue("descr", m_descr);
		p.setValue("sclass", m_adminSClass);
		return xmit(t);
	}

	public int delete(String thruEngine, String auth)
	{
		// Delete sends only the class id and does no local check on it.
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(
			t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "delsclass");
		p.setValue("classid", m_secureClassId);
		return xmit(t);
	}

	public int addPriv(String thruEngine, String auth,
			String groupid, String priv)
	{
		// A missing or blank privilege stops the grant before transmission with return code 3.
		m_op = 3;

		//check the fields
		if (priv == null || 
			priv.trim().length() == 0)
		{	
			String error = webMsg("asysauth.sclass",
				"Invalid privilege");
			setLastError(error);
			return 3;
		}

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(
			t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "addsclasspriv");
		p.setValue("classid", m_secureClassId);
		p.setValue("groupid", groupid);
		p.setValue("priv", priv);
		return xmit(t);
	}

	public int deletePriv(String thruEngine, String auth,
			String groupid, String priv)
	{
		// Unlike addPriv, revoking passes groupid and priv through without a local check.
		m_op = 4;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(
			t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "delsclasspriv");
		p.setValue("classid", m_secureClassId);
		p.setValue("groupid", groupid);
		p.setValue("priv", priv);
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
		}
		else if (m_op == 2)
		{
		}
		else if (m_op == 3)
		{
		}
		else if (m_op == 4)
		{
		}
		return t.m_rCode;
	}
	
	public String getField(String fname)
	{
		if ( fname.equals("SECURECLASSID") )
		{
			return m_secureClassId;
		}
		else if ( fname.equals("DESCR") )
		{
			return m_descr;
		}
		else if ( fname.equals("SECURETYPE") )
		{
			return m_secureType;
		}
		else if ( fname.equals("ADMINSCLASS") )
		{
			return m_adminSClass;
		}
		return "";
	}

	private String webMsg(String page, String msg)
	{
		// Without a message source the default text comes back unchanged; for example,
		// webMsg("asysauth.sclass", "Invalid privilege") then yields "Invalid privilege".
		if ( m_wMsg != null )
		{
			return m_wMsg.getMsg(page, msg);
		}
		return msg;
	}
}
