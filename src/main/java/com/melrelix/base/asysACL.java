/*
 * Keeps an access list of owner names plus user and group grants, each grant being a role, a
 * privilege and a description stored at the same index in three parallel vectors. Grants are added
 * and removed under the object lock. userHasPriv and grpHasPriv check them through the shared
 * wildcard rule in hasPriv, and makeResult flattens them into a four-column asysParmResult. The
 * vectors stay null until the first grant of their kind, so every reader checks for null first.
 */
package com.melrelix.base;

import com.melrelix.agents.data.asysAgentData;

import java.util.Vector;

/**
* this is a class used to hold ACL records for the system
*/
public class asysACL {
	public String m_id = "";
	public String m_userOwner = "";
	public String m_grpOwner = "";
	/**
	 * m_users, m_uPrivs and m_uDescrs must have equal size, because index i in each of them
	 * describes one grant.
	 */
	public Vector m_users;
	public Vector m_uPrivs;
	public Vector m_uDescrs;
	/**
	 * Group grants follow the same parallel-vector rule as the user grants.
	 */
	public Vector m_grps;
	public Vector m_gPrivs;
	public Vector m_gDescrs;
	/**
	 * Set when the object is built and reset by touched().
	 */
	public long m_touched = asysAgentData.getCurrentTimeMillis();

	public void touched() {
		m_touched = asysAgentData.getCurrentTimeMillis();
	}

	public synchronized void addUserPriv(String user, String priv, String descr) {
		// All three vectors are created together so their indexes stay aligned; a duplicate grant
		// is appended again, not merged.
		if (m_users == null) 
		{
			m_users = new Vector();
			m_uPrivs = new Vector();
			m_uDescrs = new Vector();
		}
		m_users.addElement(user);
		m_uPrivs.addElement(priv);
		m_uDescrs.addElement(descr);
	}

	public synchronized void removeUserPriv(String user, String priv, String descr) {
		if (m_users != null) 
		{
			for (int i = 0; i < m_users.size(); i++) 
			{
				String tstUser = (String)m_users.elementAt(i);
				String tstPriv = (String)m_uPrivs.elementAt(i);
				String tstDescr = (String)m_uDescrs.elementAt(i);
				// Only an entry matching all three strings is removed, and only the first such
				// entry; the break stops the loop before the shifted indexes could skip the next
				// element.
				if (tstUser.equals(user) && tstPriv.equals(priv) && tstDescr.equals(descr)) 
				{
					m_users.removeElementAt(i);
					m_uPrivs.removeElementAt(i);
					m_uDescrs.removeElementAt(i);
					break;
				}
			}
		}
	}

	public synchronized void addGrpPriv(String grp, String priv, String descr) {
		if (m_grps == null) 
		{
			m_grps = new Vector();
			m_gPrivs = new Vector();
			m_gDescrs = new Vector();
		}
		m_grps.addElement(grp);
		m_gPrivs.addElement(priv);
		m_gDescrs.addElement(descr);
	}

	public synchronized void removeGrpPriv(String grp, String priv, String descr) {
		if (m_grps != null) 
		{
			for (int i = 0; i < m_grps.size(); i++) 
			{
				String tstGrp = (String)m_grps.elementAt(i);
				String tstPriv = (String)m_gPrivs.elementAt(i);
				String tstDescr = (String)m_gDescrs.elementAt(i);
				if (tstGrp.equals(grp) && tstPriv.equals(priv) && tstDescr.equals(descr)) 
				{
					m_grps.removeElementAt(i);
					m_gPrivs.removeElementAt(i);
					m_gDescrs.removeElementAt(i);
					break;
				}
			}
		}
	}

	public synchronized asysParmResult makeResult() {
		asysParmResult res = new asysParmResult();
		res.getColumnList().setValues("ROLE", "PRIV", "DESCR", "TYPE");
		res.getColumnClass().setValues("", "", "", "");
		if (m_users != null) 
		{
			for (int i = 0; i < m_users.size(); i++) 
			{
				asysParmVector row = new asysParmVector();
				row.add((String)m_users.elementAt(i));
				row.add((String)m_uPrivs.elementAt(i));
				row.add((String)m_uDescrs.elementAt(i));
				// TYPE is "3" for user rows and "4" for group rows, and user rows always come
				// before group rows.
				row.add("3");
				res.add(row);
			}
		}
		if (m_grps != null) 
		{
			for (int i = 0; i < m_grps.size(); i++) 
			{
				asysParmVector row = new asysParmVector();
				row.add((String)m_grps.elementAt(i));
				row.add((String)m_gPrivs.elementAt(i));
				row.add((String)m_gDescrs.elementAt(i));
				row.add("4");
				res.add(row);
			}
		}
		return res;
	}

	public synchronized boolean userHasPriv(String user, String priv) {
		// The owner passes without any grant being consulted.
		if (m_userOwner.equals(user)) return true;
		if (m_users != null) 
		{
			for (int i = 0; i < m_users.size(); i++) 
			{
				String tstUser = (String)m_users.elementAt(i);
				String tstPriv = (String)m_uPrivs.elementAt(i);
				// A grant to user "*" applies to every user.
				if ((tstUser.equals(user) || tstUser.equals("*")) && hasPriv(tstPriv, priv)) return true;
			}
		}
		return false;
	}

	public synchronized boolean grpHasPriv(String grp, String priv) {
		if (m_grpOwner.equals(grp)) return true;
		if (m_grps != null) 
		{
			for (int i = 0; i < m_grps.size(); i++) 
			{
				String tstGrp = (String)m_grps.elementAt(i);
				String tstPriv = (String)m_gPrivs.elementAt(i);
				// Unlike user grants, there is no "*" entry that matches every group.
				if (tstGrp.equals(grp) && hasPriv(tstPriv, priv)) return true;
			}
		}
		return false;
	}

	/**
	 * Not synchronized itself, so each grpHasPriv call takes the lock separately and grants may
	 * change between groups. Returns true at the first group that passes; an empty vector gives
	 * false.
	 */
	public boolean grpsHavePriv(Vector grps, String priv) {
		for (int i = 0; i < grps.size(); i++) 
		{
			String tstGrp = (String)grps.elementAt(i);
			if (grpHasPriv(tstGrp, priv)) return true;
		}
		return false;
	}

	private boolean hasPriv(String aclPriv, String reqPriv) {
		// A trailing "*" on the stored privilege grants every requested privilege with that
		// prefix, e.g. "report.*" grants "report.view". This branch is checked first, so a bare
		// "*" grants everything.
		if (aclPriv.endsWith("*")) 
		{
			String start = aclPriv.substring(0, aclPriv.length()-1);
			return reqPriv.startsWith(start);
		}
		//  else if the requested priv is wild
		else if (reqPriv.endsWith("*")) 
		{
			// A wild request such as "report.*" is satisfied by any stored privilege starting with
			// "report.", e.g. "report.view".
			String start = reqPriv.substring(0, reqPriv.length()-1);
			return aclPriv.startsWith(start);
		}
		//  else they both have to match exactly
		else return aclPriv.equals(reqPriv);
		
	}
}
