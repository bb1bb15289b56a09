/*
 * Serves per-element access control lists: reading them, changing the user or group owner, and
 * adding or removing privilege entries. The lists are stored as database rows and cached as
 * asysACL objects. handleAclTrans dispatches on the subcommand. Each handler converts the external
 * element id, checks authorization and loads the ACL through getACL, which tries the cache first
 * and then readDbACL. It writes the database and updates the cached ACL only after a successful
 * write, while holding the ACL's lock. readDbACL maps entry type 1 to user owner, 2 to group
 * owner, 3 to user privilege and 4 to group privilege. A failed write sets return code 3 with
 * reason 6790 and rolls back every pool, while success commits m_dbPool.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.base.asysACL;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class nativeCmdUsrAcl
{
	/**
	 * Upper bound on cached ACLs; putCache evicts one entry whenever a put pushes the count above
	 * it.
	 */
	private static final int MAXCACHE 		= 200;
	private boolean     m_isUnicode;
	private	int         m_dbType;
	private	String      m_prefix = "";
	private nativeMain  m_env;
	/**
	 * Element id to asysACL; every access synchronizes on the map itself.
	 */
	private Hashtable   m_cache   = new Hashtable();


	public nativeCmdUsrAcl (nativeMain env) {
		m_env = env;
	}



	/**
	 * Unicode flag and prefix go to every nativeSql call; the database type is used only when
	 * reading an ACL.
	 */
	public void setUnicode (boolean isUnicode, int dbType, String prefix) {
		m_isUnicode = isUnicode;
		m_dbType    = dbType;
		m_prefix    = prefix;
	}



	public void handleAclTrans (asysTransState ts, asysParmHashtable p) {
		// An unknown subcommand falls through with no state change.
		switch (p.m_subCmd) {
			case asysCmnd.NATIVE_USR_ACLGETALL:
				handleGetAll (ts, p);
				break;
			case asysCmnd.NATIVE_USR_ACLCHANGEUSER:
				handleChangeUser (ts, p);
				break;
			case asysCmnd.NATIVE_USR_ACLCHANGEGROUP:
				handleChangeGroup (ts, p);
				break;
			case asysCmnd.NATIVE_USR_ACLADDENTRY:
				handleAddEntry (ts, p);
				break;
			case asysCmnd.NATIVE_USR_ACLREMENTRY:
				handleRemEntry (ts, p);
				break;
		}
	}



	/**
	 * Needs no connection up front; getACL takes one only on a cache miss. Reading requires
	 * USER_ANY, while every change handler requires USER_GRANT.
	 */
	private void handleGetAll (asysTransState ts, asysParmHashtable p) {
		StringBuffer err  = new StringBuffer();
		String eid   = p.getValue ("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);
		asysACL      acl;

		// check auth
		if (!m_env.beenAuthorizedElement(ts, iEid, "USER_ANY")) {
			return;
		}

		acl = getACL (ts, iEid);
		if (acl == null) {
			return;
		}

		// set up Parm Hash
		p.setValue ("uowner", acl.m_userOwner);
		p.setValue ("gowner", acl.m_grpOwner);
		ts.m_resParm = p;

		// make result
		asysParmResult res = acl.makeResult ();
		ts.m_resData = res;
		ts.m_state   = 8;
		return;
	}



	private void handleChangeUser (asysTransState ts, asysParmHashtable p) {
		Object con;
		StringBuffer err = new StringBuffer();
		String eid       = p.getValue ("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);
		String user      = p.getValue ("newowner");
		String oldOwner  = p.getValue ("oldowner");
		String priv,descr;
		boolean ok;
		asysACL acl;

		// safety check
		if (oldOwner == null) oldOwner = "";
		priv = p.getValue ("priv");
		if (priv == null) priv = "";
		descr = p.getValue ("descr");
		if (descr == null) descr = "";

		// get connection
		con    = ts.m_db.getCon (m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}

		// check auth
		if (!m_env.beenAuthorizedElement(ts, iEid, "USER_GRANT")) {
			return;
		}

		// get ACL
		acl = getACL (ts, iEid);
		if (acl == null) {
			return;
		}

		// update
		synchronized (acl) {
			ok = false;
			// Empty oldowner replaces the type 1 owner row: the current owner, taken from the
			// cache, is deleted and the new one added with an empty privilege. Otherwise the type
			// 3 entry moves from oldOwner to user, keeping priv and descr. Example: oldowner ""
			// and newowner "userB" delete (eid, current owner, 1) and add (eid, userB, "", 1).
			if (oldOwner.equals("")) {
				if (nativeSql.delAclEntry((Connection) con, iEid, acl.m_userOwner, 1, m_isUnicode, m_prefix, err)) {
					if (nativeSql.addAclEntry((Connection) con, iEid, user, "", 1, m_isUnicode, m_prefix, err)) ok = true;
				}
			} else {
				if (nativeSql.delAclEntry((Connection) con, iEid, oldOwner, priv, descr, 3, m_isUnicode, m_prefix, err)) {
					if (nativeSql.addAclEntry((Connection) con, iEid, user, priv, descr, 3, m_isUnicode, m_prefix, err)) ok = true;
				}
			}
			
			// The add runs only if the delete succeeded, so a failure in either leaves ok false
			// and err holding the message.
			if (!ok) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6790;
				ts.m_resDefMsg = "Database error accessing asysAdhocAuth table (%1).";
				ts.m_resIns1   = err.toString();
				ts.setAllPoolRollback ();
			} else {
				ts.setPoolCommit (m_env.m_dbPool);
				// The owner in the cache is updated only on the type 1 path; on the type 3 path
				// the cached privilege is moved instead.
				if (oldOwner.equals("")) {
					acl.m_userOwner = user;
				} else {
					acl.removeUserPriv (oldOwner, priv, descr);
					acl.addUserPriv (user, priv, descr);
				}
			}
			ts.m_state   = 8;
		}
		return;
	}



	private void handleChangeGroup (asysTransState ts, asysParmHashtable p) {
		Object con;
		StringBuffer err = new StringBuffer();
		String   eid = p.getValue ("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);
		String   grp = p.getValue ("newowner");
		String oldOwner = p.getValue("oldowner");
		String   priv,descr;
		boolean  ok;
		asysACL  acl;

		// safety check
		if (oldOwner == null) oldOwner = "";
		priv = p.getValue ("priv");
		if (priv == null) priv = "";
		descr = p.getValue ("descr");
		if (descr == null) descr = "";

		// get connection
		con    = ts.m_db.getCon (m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}

		// check auth
		if (!m_env.beenAuthorizedElement(ts, iEid, "USER_GRANT")) {
			return;
		}

		// get ACL
		acl = getACL (ts, iEid);
		if (acl == null) {
			return;
		}

		// update
		synchronized (acl) {
			ok = false;
			if (oldOwner.equals("")) {
				if (nativeSql.delAclEntry((Connection) con, iEid, acl.m_grpOwner, 2, m_isUnicode, m_prefix, err)) {
					// Unlike the user case, an empty newowner is accepted: the old group row is
					// deleted, none is added, and the cached group owner or privilege is cleared.
					if (grp.length() > 0) {
						if (nativeSql.addAclEntry((Connection) con, iEid, grp, "", 2, m_isUnicode, m_prefix, err)) ok = true;
					} else {
						ok = true;
					}
				}
			} else {
				if (nativeSql.delAclEntry((Connection) con, iEid, oldOwner, priv, descr, 4, m_isUnicode, m_prefix, err)) {
					if (grp.length() > 0) {
						if (nativeSql.addAclEntry((Connection) con, iEid, grp, priv, descr, 4, m_isUnicode, m_prefix, err)) ok = true;
					} else {
						ok = true;
					}
				}
			}
			if (!ok) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6790;
				ts.m_resDefMsg = "Database error accessing asysAdhocAuth table (%1).";
				ts.m_resIns1   = err.toString();
				ts.setAllPoolRollback ();
			} else {
				ts.setPoolCommit (m_env.m_dbPool);
				if (oldOwner.equals("")) {
					acl.m_grpOwner = grp;
				} else {
					acl.removeGrpPriv (oldOwner, priv, descr);
					if (grp.length() > 0) acl.addGrpPriv (grp, priv, descr);
				}
			}
			ts.m_state   = 8;
		}
		return;
	}



	private void handleAddEntry (asysTransState ts, asysParmHashtable p) {
		Object con;
		StringBuffer err = new StringBuffer();
		String      eid  = p.getValue ("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);
		String      role = p.getValue ("role");
		String      priv = p.getValue ("priv");
		// ptype must be a decimal integer; Integer.parseInt throws NumberFormatException for
		// anything else, including null.
		int         pType= Integer.parseInt(p.getValue ("ptype"));
		String      descr= p.getValue ("descr");
		boolean     ok;
		asysACL     acl;

		// safety check
		if (descr == null) descr = "";

		// get connection
		con    = ts.m_db.getCon (m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}

		// check auth
		if (!m_env.beenAuthorizedElement(ts, iEid, "USER_GRANT")) {
			return;
		}

		// get ACL
		acl = getACL (ts, iEid);
		if (acl == null) {
			return;
		}

		// update
		synchronized (acl) {
			ok = false;
			if (nativeSql.addAclEntry((Connection) con, iEid, role, priv, descr, pType, m_isUnicode, m_prefix, err)) {
				ok = true;
			}
			if (!ok) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6790;
				ts.m_resDefMsg = "Database error accessing asysAdhocAuth table (%1).";
				ts.m_resIns1   = err.toString();
				ts.setAllPoolRollback ();
			} else {
				ts.setPoolCommit (m_env.m_dbPool);
				// Only privilege types 3 and 4 are mirrored into the cached ACL; any other type
				// changes only the database.
				if (pType == 3) {
					acl.addUserPriv (role, priv, descr);
				} else if (pType == 4) {
					acl.addGrpPriv (role, priv, descr);
				}
			}
			ts.m_state   = 8;
		}
		return;
	}



	private void handleRemEntry (asysTransState ts, asysParmHashtable p) {
		Object con;
		StringBuffer err = new StringBuffer();
		String   eid = p.getValue ("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);
		String   role = p.getValue ("role");
		String   priv = p.getValue ("priv");
		int      pType= Integer.parseInt(p.getValue ("ptype"));
		String   descr= p.getValue ("descr");
		boolean  ok;
		asysACL  acl;

		// safety check
		if (descr == null) descr = "";

		// get connection
		con    = ts.m_db.getCon (m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}

		// check auth
		if (!m_env.beenAuthorizedElement(ts, iEid, "USER_GRANT")) {
			return;
		}

		// get ACL
		acl = getACL (ts, iEid);
		if (acl == null) {
			return;
		}

		// update
		synchronized (acl) {
			ok = false;
			if (nativeSql.delAclEntry((Connection) con, iEid, role, priv, descr, pType, m_isUnicode, m_prefix, err)) {
				ok = true;
			}
			if (!ok) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6790;
				ts.m_resDefMsg = "Database error accessing asysAdhocAuth table (%1).";
				ts.m_resIns1   = err.toString();
				ts.setAllPoolRollback ();
			} else {
				ts.setPoolCommit (m_env.m_dbPool);
				// Removal mirrors the add: only types 3 and 4 touch the cached ACL.
				if (pType == 3) {
					acl.removeUserPriv (role, priv, descr);
				} else if (pType == 4) {
					acl.removeGrpPriv (role, priv, descr);
				}
			}
			ts.m_state   = 8;
		}
		return;
	}



	/**
	 * Returns null in two cases. With no connection it sets state 1 and m_needPool; when the read
	 * fails it sets state 8 with the error. Callers simply return on null.
	 */
	public asysACL getACL (asysTransState ts, String eid) {
		Object con;
		StringBuffer err = new StringBuffer();
		asysACL      ret = getCache (eid);

		if (ret == null) {
			con   = ts.m_db.getCon (m_env.m_dbPool);
			if (con == null) {
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool;
				return null;
			}

			ret = readDbACL ((Connection) con, eid, err);
			if (ret == null) {
				ts.m_resRcode  = 3;
				ts.m_resReason = 6790;
				ts.m_resDefMsg = "Database error accessing asysAdhocAuth table (%1).";
				ts.m_resIns1   = err.toString();
				ts.setAllPoolRollback ();
				ts.m_state   = 8;
				return null;
			}
			putCache (ret);
		}
		return ret;
	}



	public void removeCache (String id) {
		synchronized (m_cache) {
			m_cache.remove (id);
		}
	}



	/**
	 * On success it drops the cache entry and commits but leaves m_state alone, so the calling
	 * handler goes on.
	 */
	public boolean deleteACL (asysTransState ts, String eid) {
		Object con;
		StringBuffer err = new StringBuffer();

		con    = ts.m_db.getCon (m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return false;
		}

		if (!nativeSql.delAllAclEntry((Connection) con, eid, m_prefix, err)) {
			ts.m_resRcode  = 3;
			ts.m_resReason = 6790;
			ts.m_resDefMsg = "Database error accessing asysAdhocAuth table (%1).";
			ts.m_resIns1   = err.toString();
			ts.setAllPoolRollback ();
			ts.m_state   = 8;
			return false;
		}

		removeCache (eid);
		ts.setPoolCommit (m_env.m_dbPool);
		return true;
	}



	/**
	 * Adds a type 1 owner row for the requesting user with empty privilege and description; the
	 * cache is not touched.
	 */
	public boolean addInitialACL (asysTransState ts, String eid) {
		Object con;
		StringBuffer err = new StringBuffer();

		con    = ts.m_db.getCon (m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return false;
		}

		if (!nativeSql.addAclEntry((Connection) con, eid, ts.m_trans.m_user, "", "", 1, m_isUnicode, m_prefix, err)) {
			ts.m_resRcode  = 3;
			ts.m_resReason = 6790;
			ts.m_resDefMsg = "Database error accessing asysAdhocAuth table (%1).";
			ts.m_resIns1   = err.toString();
			ts.setAllPoolRollback ();
			ts.m_state   = 8;
			return false;
		}

		ts.setPoolCommit (m_env.m_dbPool);
		return true;
	}






	/**
	 * touched() refreshes the timestamp that putCache compares when evicting.
	 */
	private asysACL getCache (String id) {
		asysACL ret = null;

		synchronized (m_cache) {
			ret = (asysACL) m_cache.get(id);
			if (ret != null) ret.touched();
		}
		return ret;
	}



	/**
	 * Eviction is a linear scan for the smallest m_touched. Example: a put that brings the map to
	 * 201 entries removes the one touched longest ago, leaving 200.
	 */
	private void putCache (asysACL acl) {
		synchronized (m_cache) {
			m_cache.put (acl.m_id, acl);
			if (m_cache.size() > MAXCACHE) {
				// evict the least recently touched entry
				String keyOldest = "";
				long   timeOldest= Long.MAX_VALUE;
				String key;
				asysACL tstAcl;
				for (Enumeration e = m_cache.keys(); e.hasMoreElements();) {
					key = (String) e.nextElement();
					tstAcl = (asysACL) m_cache.get(key);
					if (tstAcl.m_touched < timeOldest) {
						timeOldest = tstAcl.m_touched;
						keyOldest  = key;
					}
				}
				m_cache.remove (keyOldest);
			}
		}
	}



	/**
	 * Returns null when the query fails or a SQLException occurs, with the message in err. If the
	 * query succeeds but returns no rows, the result is an ACL with only its id set.
	 */
	private asysACL readDbACL (Connection con, String eid, StringBuffer err) {
		nativeSqlResult sres = new nativeSqlResult();
		asysACL         ret  = null;
		ResultSet       rs;
		String          role, priv,descr;
		int             pType;

		if (nativeSql.getACL (con, eid, sres, m_dbType, m_prefix, err)) {
			try {
				ret = new asysACL ();
				ret.m_id = eid;
				rs  = sres.m_resSet;
				while (rs.next()) {
					// Column 2 is the role, trimmed; column 3 is the privilege, trimmed or "" when
					// null; column 4 is the description, kept untrimmed; column 5 is the entry
					// type.
					role  = rs.getString(2).trim();
					priv  = rs.getString(3);
					if (priv == null) priv = ""; else priv = priv.trim();
					descr = rs.getString(4);
					if (descr == null) descr = "";
					pType = rs.getInt(5);
					// Rows with a type outside 1 to 4 are skipped.
					switch (pType) {
						case 1:
							ret.m_userOwner = role;
							break;
						case 2:
							ret.m_grpOwner = role;
							break;
						case 3:
							ret.addUserPriv (role, priv, descr);
							break;
						case 4:
							ret.addGrpPriv (role, priv, descr);
							break;
					}
				}
				rs.close();
				sres.m_statement.close();
			} catch (SQLException se) {
				err.append (se.getMessage());
				ret = null;
			}
		}
		return ret;
	}
}
