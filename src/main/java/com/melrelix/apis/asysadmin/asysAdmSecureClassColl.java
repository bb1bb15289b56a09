/*
 * Loads security classes into m_sclass, either through an authentication component forwarded by an
 * engine or directly from an engine. The four retrieval overloads differ only in the command and
 * the optional privilege filter they send. All of them set m_op to 1, so xmitResponse parses every
 * reply the same way. Each created asysAdmSecureClass shares this collection's connection and
 * message source, so its later create, update or delete calls use the same server and message
 * text.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
 * This object is used to represent a collection of security
 * classes in the melrelix environment.
 */

public class asysAdmSecureClassColl extends asysApiBase
{
	private int m_op;
	private asysWebMsg m_wMsg = null;
	public Vector m_sclass = new Vector();

	public asysAdmSecureClassColl(asysConnectBase connect, boolean saveOrg,
		asysWebMsg wMsg)
	{
		setConnect(connect);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}
	
	public int retrieveClasses(String thruEngine, String auth)
	{
		// op 1: load the collection
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(
			t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "sclasses");
		return xmit(t);
	}

	/**
	 * Sends "sclassesforpriv" instead of "sclasses" and passes the privilege and include values
	 * unchanged.
	 */
	public int retrieveClasses(String thruEngine, String auth, 
		String priv, String include)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(
			t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "sclassesforpriv");
		p.setValue("priv", priv);
		p.setValue("include", include);
		return xmit(t);
	}

	public int retrieveClassesFromEngine(String engine)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// The engine answers NATIVE_GETAUTHCLASSES itself, so no auth id or command name is set.
		createParm(t, engine, asysCmnd.NATIVE_GETAUTHCLASSES);
		return xmit(t);
	}

	public int retrieveClassesFromEngine(String engine,
		String priv, String include)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(
			t, engine, asysCmnd.NATIVE_GETAUTHCLASSES);
		p.setValue("priv", priv);
		p.setValue("include", include);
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
				asysAdmSecureClass s = new asysAdmSecureClass(
					getConnect(), m_wMsg);
				// Columns 2 to 5 fill class id, description, security type and admin security
				// class; columns 0 and 1 are not used.
				s.m_secureClassId = row.get(2);
				s.m_descr = row.get(3);
				s.m_secureType =  row.get(4);
				s.m_adminSClass = row.get(5);
				m_sclass.addElement(s);
			}
		}	
		// The raw reply is kept even on error when saveOrg was set.
		if ( m_saveOrg ) m_xmlData = t.m_orgData;
		return t.m_rCode;
	}

	public asysAdmSecureClass findClass(String id)
	{
		asysAdmSecureClass ret = null;
		for ( int i = 0; i < m_sclass.size(); i++ )
		{
			ret = (asysAdmSecureClass)m_sclass.elementAt(i);	
			// The first match by class id wins; the result is null when no element matches.
			if ( ret.m_secureClassId.equals(id) ) break;
			ret = null;
		}
		return ret;
	}

	public int getCollCount()
	{
		return m_sclass.size();
	}

	public asysApiBase getCollObject(int index)
	{
		if ( index >= 0 && index < m_sclass.size() )
		{
			return (asysApiBase)m_sclass.elementAt(index);
		}
		return null;
	}

}
