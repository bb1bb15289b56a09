/*
 * Loads process-engine groups through an administrative forward-auth request and keeps them as
 * asysAdmProcGroup objects in m_groups. Each retrieve method builds a PROCESS transaction
 * addressed to $ADMIN$, differing only in its authcmd value and extra argument, and sets m_op to 1
 * before xmit. xmitResponse then reads m_op, turns each result row into a group and appends it.
 * findGroup, makeSubset and the collection accessors all read m_groups, so they find nothing until
 * a retrieval has succeeded.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmProcGroupColl extends asysApiBase {
	/**
	 * Set by each request method before xmit so that xmitResponse knows how to read the reply;
	 * only the value 1 is used here.
	 */
	private int 			m_op;
	private asysWebMsg 		m_wMsg = null;
	
	/**
	 * Holds asysAdmProcGroup objects; a later successful retrieval appends to the groups already
	 * held rather than replacing them.
	 */
	public Vector 			m_groups = new Vector();
	/**
	 * Becomes true when a reply carries readonly equal to "1"; nothing in this class sets it back
	 * to false.
	 */
	public boolean      	m_readOnly = false;

	public asysAdmProcGroupColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg) {
		setConnect(c);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}
	
	public int retrieveGroups(String thruEngine, String auth)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, "$ADMIN$", asysCmnd.PROCESS_ADM_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "groups");
		
		return xmit(t);
	}
	
	/**
	 * Same request shape as the two-argument form, but with authcmd groupmembers and the given
	 * user added.
	 */
	public int retrieveGroups(String thruEngine, String auth, String user)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, "$ADMIN$", asysCmnd.PROCESS_ADM_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "groupmembers");
		p.setValue("user", user);
		
		return xmit(t);
	}

	/**
	 * Same request shape again, with authcmd sclassgrps and the class id added.
	 */
	public int retrieveSClassGroups(String thruEngine, String auth, String classid)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, "$ADMIN$", asysCmnd.PROCESS_ADM_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "sclassgrps");
		p.setValue("classid", classid);
		
		return xmit(t);
	}
		
	public int xmitResponse(asysTransact t)
	{
		// A nonzero reply code records the error and leaves m_groups and m_readOnly untouched.
		if (t.m_rCode != 0) {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else if (m_op == 1)
		{
			asysParmResult res = (asysParmResult)t.m_data;
			int i=0;
			while (i<res.count())
			{
				asysParmVector row = res.get(i);
				asysAdmProcGroup g = new asysAdmProcGroup(getConnect(), m_wMsg);
				
				// Result columns 2, 3 and 4 hold the role id, description and admin class; the
				// earlier columns are not read.
				g.m_roleId = row.get(2);
				g.m_descr = row.get(3);
				g.m_adminSClass = row.get(4);

				m_groups.addElement(g);

				i++;
			}

			asysParmHashtable p = (asysParmHashtable)t.m_parm;
			String readOnly = p.getValue("readonly");
			if (readOnly != null && readOnly.equals("1")) m_readOnly = true;
		}

		// With m_saveOrg set, the raw reply is also kept in m_xmlData, whether or not the request
		// succeeded.
		if (m_saveOrg) m_xmlData = t.m_orgData;

		return t.m_rCode;	
	}
	
	/**
	 * Linear scan that returns the first group whose role id equals id, or null when none matches
	 * or the collection is empty.
	 */
	public asysAdmProcGroup findGroup(String id)
	{
		asysAdmProcGroup ret = null;

		int i=0;
		while (i<m_groups.size())
		{
			ret = (asysAdmProcGroup)m_groups.elementAt(i);
			if (ret.m_roleId.equals(id)) {
				break;
			}

			ret = null;
			i++;
		}

		return ret;
	}
	
	/**
	 * Builds a new collection without a connection-level copy of the reply, holding every group
	 * whose role id is not in exclude. The group objects are shared with this collection, not
	 * copied. With groups A, B, C and exclude [B], the result holds A and C.
	 */
	public asysAdmProcGroupColl makeSubset(Vector exclude)
	{
		asysAdmProcGroupColl ret = new asysAdmProcGroupColl(getConnect(), false, m_wMsg);

		int i=0;
		while (i<m_groups.size())
		{
			asysAdmProcGroup g = (asysAdmProcGroup)m_groups.elementAt(i);
			boolean found = false;

			int j = 0;
			while (j<exclude.size())
			{
				String tstGroup = (String)exclude.elementAt(j);
				if (tstGroup.equals(g.m_roleId)) 
				{
					found = true;
					break;
				}

				j++;
			}

			if (!found) ret.m_groups.addElement(g);

			i++;
		}

		return ret;
	}

	public int getCollCount()
	{
		return m_groups.size();
	}

	/**
	 * Returns null for an index outside 0..size-1 instead of letting Vector throw.
	 */
	public asysApiBase getCollObject(int index)	{
		if (index < 0 || index >= m_groups.size()) return null;

		return (asysApiBase) m_groups.elementAt(index);
	}
}
