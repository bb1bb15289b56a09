package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysAgentDbAuthNull;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.asysFieldTypeUG;
import com.melrelix.agents.data.asysadmin.asysOpenIndexUG;
import com.melrelix.agents.data.asysadmin.asysProfile;
import com.melrelix.agents.data.asysadmin.asysSecureClass;
import com.melrelix.agents.data.asysadmin.asysUsersGroupsDB;
import com.melrelix.agents.data.asysadmin.indexSnapshotUG;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysPasswordDB;
import com.melrelix.util.asysPlainCounter;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

/** Driver to perform userid checking and security class checks against 
*	records in an SQL database.  Password checking and verification is
*	also performed. */
public class nativeAuthDB extends asysAgentDbAuthNull {
	/** Database Pool attached to. */
	private		String	m_dbPool = "";
	/** Number of password tries before suspending the password for
	*	the user. */
	private		int		m_pswdTries = 3;
	/** Number of minutes to suspend the user's password for. */
	private		int		m_pswdTime = 60;

	/** Users, groups, and group memberships */
	private		asysUsersGroupsDB	m_userGroups = new asysUsersGroupsDB();
	/** Secure classes. */
	private		asysSecureClass		m_secureClass = new asysSecureClass();
	/** Profiles. */
	private		asysProfile			m_profiles = new asysProfile();
	/** Field type table maintenance. */
	private		asysFieldTypeUG		m_fTypeUG;
	/** Open index table maintenance. */
	private		asysOpenIndexUG		m_oIndexUG;
	/** Password checker.  Used to validate passwords or update/verify
	*	the password control file. */
	private		asysPasswordDB		m_pswd;
	/** Name of the password control file. */
	private		String				m_pswdFile = "asysontrol";

	/** Table of security classes, groups, and user definitions. */
	private		nativeAuthSecurityDB	m_secure;
	/** Statistics for the Admin module. */
	private		asysPlainCounter	m_stats = new asysPlainCounter();

	/** Process a new NVP element in the definition file.
	*	@param n Name of this element.
	*	@param a Hashtable of the NVPs associated with this element. */
	public void startParms(String n, Hashtable a) {
		// Only the AUTHMNGR element is read, and other names are ignored. A missing or empty value
		// keeps the field's current value.
		if ( n.equals("AUTHMNGR") ) {
			String p = (String) a.get("DBPOOL");
			if ( (p != null) && (p.length() > 0) )
				m_dbPool = p;
			try {
				// PSWDTRIES and PSWDTIME share one try. A non-numeric PSWDTRIES leaves both at
				// their current values (defaults 3 and 60). A non-numeric PSWDTIME keeps only that
				// one. The exception is dropped silently.
				p = (String) a.get("PSWDTRIES");
				if ( (p != null) && (p.length() > 0) )
					m_pswdTries = Integer.parseInt(p);
				p = (String) a.get("PSWDTIME");
				if ( (p != null) && (p.length() > 0) )
					m_pswdTime = Integer.parseInt(p);
			} catch (Exception e) {
			}
			// PSWDFILE is outside the try, so it applies even when a number above fails to parse.
			p = (String) a.get("PSWDFILE");
			if ( (p != null) && (p.length() > 0) )
				m_pswdFile = p;
		}
	}

	/** Initialize this security manager.
	*	@param id Manager ID
	*	@param p Database Pool of the shell or alternate pool
	*	@param engs Definitions of engines from the server configuration
	*		file.
	*	@param con Storage for a JDBC connection - not used for us. */
	public void initialize(String id, String p, asysEngines engs, Object con) {
		super.initialize(id, p, engs, con);
		// An empty DBPOOL falls back to m_mainPool, read after super.initialize has run.
		if ( m_dbPool.length() == 0 )
			m_dbPool = m_mainPool;
		m_pswd = new asysPasswordDB();
		// A load failure is only logged. Initialization goes on, and the same m_pswd is still
		// handed to m_userGroups and m_secure.
		if ( m_pswd.getLastErrorCode() != 0 ) {
			m_log.logMessage(6760, "Error loading or initializing the password control class (ErrCode=%1, %2).  No users can access information through the gateway until the problem is resolved.",
							 Integer.toString(m_pswd.getLastErrorCode()), m_pswd.getLastErrorMsg());
		}
		m_userGroups.setPasswd(m_pswd);
		// The tries and time limits are passed as ints, so startParms must run before this for
		// configured values to reach m_secure. m_stats is shared, so what m_secure counts shows in
		// the "counters" status.
		m_secure = new nativeAuthSecurityDB(this, m_ourId, m_dbPool,
									 m_userGroups, m_secureClass, 
									 m_pswd, m_stats, m_pswdTries, m_pswdTime);
		m_fTypeUG = new asysFieldTypeUG();
		m_oIndexUG = new asysOpenIndexUG();
		// Stats
		m_stats.update("Total Checks", 0);
		m_stats.update("Failed User Validations", 0);
		m_stats.update("Failed Authorizations", 0);
		m_stats.update("Results Filtered", 0);
	}

	/** Point to the current shell database access driver.  Computes and
	*	stores the Unicode and DB type of our own pool for easy access.
	*	@param k Database shell. */
	public void setKernal(asysAgentDbKernal k) {
		// m_pswd, m_fTypeUG and m_oIndexUG are created in initialize, so this must run after it.
		// The Unicode flag, DB type and table prefix come from this manager's pool, not the
		// shell's main pool.
		super.setKernal(k);
		boolean uc = m_kernal.isUnicodeConnect(m_dbPool);
		int dbt = m_kernal.getDbType(m_dbPool);
		String tp = m_kernal.getDbTablePrefix(m_dbPool);
		m_userGroups.setUnicode(uc, dbt, tp);
		m_secureClass.setUnicode(uc, dbt, tp);
		m_profiles.setUnicode(uc, dbt, tp);
		// Give the password control file access to the shell
		m_pswd.setShell(m_kernal.m_shell);
		m_fTypeUG.setUnicode(uc, dbt, tp);
		m_oIndexUG.setUnicode(uc, dbt, tp);
	}

	/** Transaction requires authorization check.  Call the secure
	*	manager to actually handle this.
	*	@param ts Transaction Information. */
	public void authorizeTrans(asysTransState ts) {
		// Let the security class manager do its work
		m_secure.authorizeTrans(ts);
	}

	/** Return model status specific to this auth manager.
	*	@param priv NVP describing the parm data
	*	@return Results, which are NVPs */
	public asysParmBase handleStatus(asysParmBase priv) {
		// priv must be an asysParmNameValue, or the cast throws ClassCastException. An unknown
		// name returns null.
		asysParmNameValue		in = (asysParmNameValue) priv;
		if ( in.m_name.equals("oppage") ) {
			return new asysParmNameValue("/servlet/" +
									  "asyservlets.asysOperDataNative", "");
		} else if ( in.m_name.equals("counters") ) {
			asysParmList	l = new asysParmList();
			m_stats.makeList(l);
			return l;
		} else if ( in.m_name.equals("config") ) {
			asysParmList	l = new asysParmList();
			asysParmNameValue	row = new asysParmNameValue("User/Group Database",
													 m_dbPool);
			l.add(row);
			row = new asysParmNameValue("Password File",
								 "asysontrol");
			l.add(row);
			return l;
		}
		return null;
	}

	/** Main entry for all subsequent authorization handling. Determines 
	*	exactly what was asked for and handles it. All responses must end
	*	with a full result as either a final or error result.
	*	@param ts Transaction Information */
	public void handleTrans(asysTransState ts) {
		// con is fetched once and may be null; handlers receive it as is. The field type and open
		// index handlers fetch their own connection instead.
		Object		con = ts.m_db.getCon(m_dbPool);
		asysParmHashtable	p = (asysParmHashtable) ts.m_parm;
		String		authCmd = p.getValue("authcmd");
		// Handle the request
		if ( authCmd.equals("info") )
			handleInfo(ts);
		else if ( authCmd.equals("users") )
			handleUsers(ts, con);
		else if ( authCmd.equals("getuser") )
			handleGetUser(ts, con);
		else if ( authCmd.equals("usersattrs") )
			handleUserAttrs(ts, con, p);
		else if ( authCmd.equals("adduser") )
			handleAddUser(ts, con, p);
		else if ( authCmd.equals("upduser") )
			handleUpdUser(ts, con, p);
		else if ( authCmd.equals("adduserattr") )
			handleAddUserAttr(ts, con, p);
		else if ( authCmd.equals("deluserattr") )
			handleDelUserAttr(ts, con, p);
		else if ( authCmd.equals("deluser") )
			handleDelUser(ts, con, p);
		else if ( authCmd.equals("groups") )
			handleGroups(ts, con);
		else if ( authCmd.equals("addgroup") )
			handleAddGroup(ts, con, p);
		else if ( authCmd.equals("addgroupattr") )
			handleAddGroupAttr(ts, con, p);
		else if ( authCmd.equals("updgroup") )
			handleUpdGroup(ts, con, p);
		else if ( authCmd.equals("delgroup") )
			handleDelGroup(ts, con, p);
		else if ( authCmd.equals("delgroupattr") )
			handleDelGroupAttr(ts, con, p);
		else if ( authCmd.equals("groupattrs") )
			handleGroupAttrs(ts, con, p);
		else if ( authCmd.equals("usermembers") )
			handleUserMembers(ts, con, p.getValue("group"));
		else if ( authCmd.equals("alluserscnt") )
			handleAllUsersCnt(ts, con);
		else if ( authCmd.equals("allgroupscnt") )
			handleAllGroupsCnt(ts, con);
		else if ( authCmd.equals("groupmembers") )
			handleGroupMembers(ts, con, p.getValue("user"));
		else if ( authCmd.equals("addusergrp") )
			handleAddUserGroup(ts, con, p);
		else if ( authCmd.equals("delusergrp") )
			handleDelUserGroup(ts, con, p);
		else if ( authCmd.equals("sclasses") )
			handleSecureClasses(ts, con, p);
		else if ( authCmd.equals("sclassesforpriv") ) {
			// Only a state of 2 is moved to 3. Any other state from makeClassResultPriv passes
			// through.
			m_secure.makeClassResultPriv(ts);
			if ( ts.m_state == 2 )
				ts.m_state = 3;
		} else if ( authCmd.equals("sclassgrps") )
			handleSecureClassGroups(ts, con, p);
		else if ( authCmd.equals("sclassprivs") )
			handleSecureClassPrivs(ts, con, p);
		else if ( authCmd.equals("addsclasspriv") )
			handleAddSecureClassPriv(ts, con, p);
		else if ( authCmd.equals("delsclasspriv") )
			handleDeleteSecureClassPriv(ts, con, p);
		else if ( authCmd.equals("addsclass") )
			handleAddSecureClass(ts, con, p);
		else if ( authCmd.equals("updsclass") )
			handleUpdSecureClass(ts, con, p);
		else if ( authCmd.equals("delsclass") )
			handleDeleteSecureClass(ts, con, p);
		else if ( authCmd.equals("profiles") )
			handleProfiles(ts, con);
		else if ( authCmd.equals("defschanged") ) {
			// defschanged only clears m_userGroups and finishes with state 8 and no result data.
			m_userGroups.clear();
			ts.m_state = 8;
		} else if ( authCmd.equals("usr_updpswd") ) {
			handleUserUpdPswd(ts, con, p);
		} else if ( authCmd.equals("get_fieldtypes") ) {
			handleGetFieldTypesUG(ts, p);
		} else if ( authCmd.equals("add_fieldtype") ) {
			handleAddFieldTypeUG(ts, p);
		} else if ( authCmd.equals("del_fieldtype") ) {
			handleDelFieldTypeUG(ts, p);
		} else if ( authCmd.equals("upd_fieldtype") ) {
			handleUpdFieldTypeUG(ts, p);
		} else if ( authCmd.equals("get_indexfields") ) {
			handleGetIndxFieldsUG(ts, p);
		} else if ( authCmd.equals("get_indexes") ) {
			handleGetOpenIndxsUG(ts, p);
		} else if ( authCmd.equals("add_index") ) {
			handleAddOpenIndx(ts, p);
		} else if ( authCmd.equals("upd_index") ) {
			handleUpdOpenIndx(ts, p);
		} else if ( authCmd.equals("del_index") ) {
			handleDelOpenIndx(ts, p);
		} else if ( authCmd.equals("enable_index") ) {
			handleEnableIndex(ts, p);
		} else if ( authCmd.equals("exists_index") ) {
			handleIndexExists(ts, p);
		} else if ( authCmd.equals("add_idxfield") ) {
			handleAddIndxField(ts, p);
		} else if ( authCmd.equals("upd_idxfield") ) {
			handleUpdIndxField(ts, p);
		} else if ( authCmd.equals("del_idxfield") ) {
			handleDelIndxField(ts, p);
		} else if ( authCmd.equals("reorder_idxfield") ) {
			handleReorderIndxField(ts, p);
		} else {
			// An unknown command ends with error 6600 and the command text as insert 1. No commit
			// or rollback is requested.
			ts.m_resRcode = 3;
			ts.m_resReason = 6600;
			ts.m_resDefMsg = "The security manager received an unknown transaction (%1).";
			ts.m_resIns1 = authCmd;
			ts.m_state = 8;
			return;
		}
	}

	/** Return all index field types.  Specify an authorization token
	*	to limit the rows returned.	Caller should perform a security
	*	check anyway.
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleGetFieldTypesUG(asysTransState ts,
									   asysParmHashtable p) {
		Object			con = ts.m_db.getCon(m_dbPool);
		asysParmResult		res = new asysParmResult();
		StringBuffer		err = new StringBuffer();
		int					ret = m_fTypeUG.getAdminResults(con, res, err);
		setFieldTypeUGResults(ret, res, ts, err, "ADMIN_*");
	}

	/** Add a new table field type.
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleAddFieldTypeUG(asysTransState ts,
									  asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		String		adminSClass = p.getValue("adminsclass");
		if ( checkFieldTypeAdminLevel(ts, adminSClass, "ADMIN_CREATE",
									  false, null, err) ) {
			Object				con = ts.m_db.getCon(m_dbPool);
			// sqltype and entrylength must be numeric, or Integer.parseInt throws
			// NumberFormatException before any write.
			int					ret = m_fTypeUG.create(con, p.getValue("fieldid"),
													p.getValue("descr"),
													Integer.parseInt(p.getValue("sqltype")),
													Integer.parseInt(p.getValue("entrylength")),
													adminSClass, err);
			setFieldTypeUGResults(ret, null, ts, err, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Delete a table field type.
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleDelFieldTypeUG(asysTransState ts,
									  asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		String				id = p.getValue("fieldid");
		if ( checkFieldTypeAdminLevel(ts, id, "ADMIN_DELETE", true, null,
									  err) ) {
			Object				con = ts.m_db.getCon(m_dbPool);
			int					ret = m_fTypeUG.delete(id, con, err);
			setFieldTypeUGResults(ret, null, ts, err, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Update a table field type.
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleUpdFieldTypeUG(asysTransState ts,
									  asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		StringBuffer		oldSClass = new StringBuffer();
		String				id = p.getValue("fieldid");
		// The old admin class captured by the check is compared with the new one, and
		// checkChangeSClass must pass before the update runs.
		if ( checkFieldTypeAdminLevel(ts, id, "ADMIN_UPDATE", true,
									   oldSClass, err) ) {
			// Check the admin security class change
			if ( nativeUtils.checkChangeSClass(ts, oldSClass.toString(),
										p.getValue("adminsclass")) ) {
				Object				con = ts.m_db.getCon(m_dbPool);
				int					ret = m_fTypeUG.update(con, id,
													p.getValue("descr"),
													Integer.parseInt(p.getValue("sqltype")),
													Integer.parseInt(p.getValue("entrylength")),
													p.getValue("adminsclass"), err);
				setFieldTypeUGResults(ret, null, ts, err, "");
				if ( ret == 0 ) {
					ts.setPoolCommit(m_dbPool);
				} else {
					ts.setPoolRollback(m_dbPool);
				}
			}
		}
	}

	/** Return the results of a field type table transaction.  Errors are
	*	handled.  Return switches to security handle on non-error.
	*	@param ret Return code.
	*	@param res Result set or NULL.
	*	@param ts Transaction state information.
	*	@param err SQL error or create error message.
	*	@param access Auth token to filter the results. */
	private void setFieldTypeUGResults(int ret, asysParmResult res,
									   asysTransState ts,
									   StringBuffer err,
									   String access) {
		// Return codes here are 1 to park on m_dbPool (state 3), 2 for error 6701, and anything
		// else for success. The user/group and security class helpers use other numbers for the
		// same outcomes, so a code must go to the helper that matches the call that produced it.
		if ( ret == 1 ) {
			ts.m_state = 3;
			ts.m_db.m_needPool = m_dbPool;
		} else if ( ret == 2 ) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6701;
			ts.m_resDefMsg = "Error accessing the index field type tables (%1).";
			ts.m_resIns1 = "the extended attributes for user and group," +
						   err.toString();
			ts.m_state = 8;
		} else {
			ts.m_state = 8;
			ts.m_resData = res;
			// Writers pass "" and get no filtering. Readers pass "ADMIN_*" so authorizeTrans can
			// limit the rows returned. State 8 is set first, and authorizeTrans may replace it.
			if ( (res != null) && (! access.equals("")) ) {
				ts.m_auth.addFilterResToken(access);
				m_secure.authorizeTrans(ts);
			}
		}
	}

	/** Check the user's credentials against an admin access level
	*	for the field type specified by the identifier.
	*	@param ts Transaction state object.
	*	@param id For new entry, the identifier of the admin security
	*		class.  For existing entry, the identifier of the field type.
	*	@param level Name of the token to check.
	*	@param exists True if the object exists in the file containing
	*		the admin class.
	*	@param adminRet Returned admin class if not null
	*	@param err Holder of SQL error.
	*	@return True if all is well & continue, false if done. */
	private boolean checkFieldTypeAdminLevel(asysTransState ts,
											 String id, String level,
											 boolean exists,
											 StringBuffer adminRet,
											 StringBuffer err) {
		boolean			okContinue = false;
		Object			con = ts.m_db.getCon(m_dbPool);
		String			adminSClass = "";
		if ( exists ) {
			adminSClass = m_fTypeUG.getAdminSClass(con, id, err);
			if ( adminRet != null )
				adminRet.append(adminSClass);
		} else {
			// For a new entry the caller passes the admin security class itself, so nothing is
			// read. For an existing entry the class is read from the field type row.
			adminSClass = id;
		}
		// There are three outcomes. A known class with no read error goes to the token check. A
		// read error fails the transaction with code 2. An empty class with no error parks it with
		// code 1 (state 3, m_needPool set). Only the first path can return true.
		if ( (adminSClass.length() != 0) && (err.length() == 0) ) {
			// A token already on ts skips the security call and lets the caller proceed. Otherwise
			// the token is added and authorizeTrans decides. Only a resulting state of 6 lets the
			// caller continue; any other state stays on ts for the dispatcher to act on.
			if ( ts.m_auth.getAccessToken(adminSClass, level) == null ) {
				// We're going to have to process this in order to get
				// the admin user's token
				ts.m_auth.addAccessToken(adminSClass, level);
				m_secure.authorizeTrans(ts);
				if ( ts.m_state == 6 )
					okContinue = true;
			} else {
				okContinue = true;
			}
		} else if ( (adminSClass.length() == 0) && (err.length() > 0) ) {
			setFieldTypeUGResults(2, null, ts, err, "");
		} else if ( (adminSClass.length() == 0) && (err.length() == 0) ) {
			// Not in the list - enter pending
			setFieldTypeUGResults(1, null, ts, err, "");
		}
		return okContinue;
	}

	/** Return all fields in an index.  Specify an authorization token
	*	to limit the rows returned.	Caller should perform a security
	*	check anyway. 
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleGetIndxFieldsUG(asysTransState ts,
									   asysParmHashtable p) {
		Object			con = ts.m_db.getCon(m_dbPool);
		String			id = p.getValue("indexid");
		asysParmResult		res = new asysParmResult();
		StringBuffer		err = new StringBuffer();
		int					ret = m_oIndexUG.getFieldResults(id, con, res, err);
		setOpenIndexResults(ret, res, ts, err, "ADMIN_*");
	}

	/** Return all open indexes.  Specify an authorization token
	*	to limit the rows returned.	Caller should perform a security
	*	check anyway.
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleGetOpenIndxsUG(asysTransState ts,
									  asysParmHashtable p) {
		Object			con = ts.m_db.getCon(m_dbPool);
		asysParmResult		res = new asysParmResult();
		StringBuffer		err = new StringBuffer();
		int					ret = m_oIndexUG.getAdminResults(con, res, err);
		setOpenIndexResults(ret, res, ts, err, "ADMIN_*");
	}

	/** Add a new open index.
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleAddOpenIndx(asysTransState ts,
								   asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		String		adminSClass = p.getValue("adminsclass");
		if ( checkOpenIndexAdminLevel(ts, adminSClass, "ADMIN_CREATE",
									  false, null, err) ) {
			Object				con = ts.m_db.getCon(m_dbPool);
			// type must be numeric, or Integer.parseInt throws NumberFormatException before any
			// write.
			int					ret = m_oIndexUG.createIndex(con, p.getValue("indexid"),
													Integer.parseInt(p.getValue("type")),
													0, p.getValue("descr"),
													p.getValue("engine"),
													p.getValue("usersclass"),
													adminSClass, err);
			setOpenIndexResults(ret, null, ts, err, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Update an existing open index. */
	private void handleUpdOpenIndx(asysTransState ts,
								   asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		StringBuffer		oldSClass = new StringBuffer();
		String				id = p.getValue("indexid");
		// The old admin class captured by the check is compared with the new one, and
		// checkChangeSClass must pass before the update runs.
		if ( checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true,
									   oldSClass, err) ) {
			// Check the admin security class change
			if ( nativeUtils.checkChangeSClass(ts, oldSClass.toString(),
										p.getValue("adminsclass")) ) {
				Object				con = ts.m_db.getCon(m_dbPool);
				int					ret = m_oIndexUG.updateIndex(con, p.getValue("indexid"),
														Integer.parseInt(p.getValue("type")),
														0, p.getValue("descr"),
														p.getValue("engine"),
														p.getValue("usersclass"),
														p.getValue("adminsclass"), err);
				setOpenIndexResults(ret, null, ts, err, "");
				if ( ret == 0 ) {
					ts.setPoolCommit(m_dbPool);
				} else {
					ts.setPoolRollback(m_dbPool);
				}
			}
		}
	}

	/** Delete an open index. */
	private void handleDelOpenIndx(asysTransState ts,
								   asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		String				id = p.getValue("indexid");
		if ( checkOpenIndexAdminLevel(ts, id, "ADMIN_DELETE", true, null,
									  err) ) {
			Object				con = ts.m_db.getCon(m_dbPool);
			int					ret = m_oIndexUG.deleteIndex(con, p.getValue("indexid"), err);
			setOpenIndexResults(ret, null, ts, err, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Update whether an open index is enabled or not. When enabling,
	*	either runs the supplied index table SQL or, if the table is not
	*	there, returns the SQL to create it. */
	private void handleEnableIndex(asysTransState ts,
								   asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		String				enable = p.getValue("enable");
		String				id = p.getValue("indexid");
		// Exactly "0" disables the index and needs ADMIN_UPDATE. Any other value enables it and
		// needs ADMIN_CREATE, because enabling may create the index table.
		if ( enable.equals("0") ) {
			// No table creation
			if ( checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true,
										  null, err) ) {
				Object				con = ts.m_db.getCon(m_dbPool);
				int					ret = m_oIndexUG.enableIndex(con, id, 0, err);
				setOpenIndexResults(ret, null, ts, err, "");
				if ( ret == 0 ) {
					ts.setPoolCommit(m_dbPool);
				} else {
					ts.setPoolRollback(m_dbPool);
				}
			}
		} else {
			// Have to make sure the index table exists, and if not, see
			// if we can create it.
			Object				instcon = ts.m_db.getCon(m_dbPool);
			// With no connection for the pool yet, state 1 with m_needPool asks for one before the
			// admin check, which needs a connection to read the index row.
			if ( instcon == null ) {
				ts.m_state = 1;
				ts.m_db.m_needPool = m_dbPool;
				return;
			}
			if ( checkOpenIndexAdminLevel(ts, id, "ADMIN_CREATE", true,
										  null, err) ) {
				Object				con = ts.m_db.getCon(m_dbPool);
				String				sql = p.getValue("sql");
				// Enabling takes two passes. Without sql, the table is probed; if it cannot be
				// reached, the create statements are returned as the result with nothing
				// committed. The client then sends them back in sql. If the table is already
				// reachable, the index is enabled in the first pass.
				if ( sql.length() > 0 ) {
					if ( con == null ) {
						ts.m_state = 1;
						ts.m_db.m_needPool = m_dbPool;
						return;
					}
					// Try to execute away - SQL was generated earlier
					boolean		ok = m_oIndexUG.executeTableSql((Connection) instcon,
							sql, err);
					if ( ! ok ) {
						ts.m_resRcode = 3;
						ts.m_resReason = 6730;
						ts.m_resDefMsg = "Error creating an index table or associated index for index %1 (%2).";
						ts.m_resIns1 = id;
						ts.m_resIns2 = "the extended attributes for user and group," +
									   err.toString();
						ts.m_state = 8;
						return;
					} else {
						// No error - update the commit status
						int					ret = m_oIndexUG.enableIndex(con, id, 1, err);
						setOpenIndexResults(ret, null, ts, err, "");
						if ( ret == 0 ) {
							ts.setPoolCommit(m_dbPool);
						} else {
							ts.setPoolRollback(m_dbPool);
						}
					}
				} else {
					indexSnapshotUG		ss = m_oIndexUG.makeSnapshot(con, id, err);
					if ( ss != null ) {
						Hashtable			flds = m_fTypeUG.getFieldTypeSnapshot(con, err);
						if ( flds != null ) {
							boolean				exists = m_oIndexUG.canAccessIndex((Connection) instcon,
									ss, flds);
							if ( ! exists ) {
								// Not there - send back the create sql
								asysParmList		sqllist = new asysParmList();
								m_oIndexUG.buildTableCreate(ss, flds, sqllist);
								ts.m_resData = sqllist;
								ts.m_state = 8;
								return;
							} else {
								// No error - update the commit status
								int					ret = m_oIndexUG.enableIndex(con, id, 1, err);
								setOpenIndexResults(ret, null, ts, err, "");
								if ( ret == 0 ) {
									ts.setPoolCommit(m_dbPool);
								} else {
									ts.setPoolRollback(m_dbPool);
								}
							}
						} else {
							// A failed field type snapshot is reported through the field type
							// helper (reason 6701), and a failed index snapshot below through the
							// open index helper (6702). An empty error in either case parks
							// instead of failing.
							if ( err.length() > 0 )
								setFieldTypeUGResults(2, null, ts, err, "");
							else
								setFieldTypeUGResults(1, null, ts, err, "");
						}
					} else {
						if ( err.length() > 0 )
							setOpenIndexResults(2, null, ts, err, "");
						else
							setOpenIndexResults(1, null, ts, err, "");
					}
				}
			}
		}
	}

	/** Check value determines whether the open index table really is there.
	*	Connection should always be valid.
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleIndexExists(asysTransState ts, asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		String				id = p.getValue("indexid");
		Object				instcon = ts.m_db.getCon(m_dbPool);
		// With no connection for the pool yet, state 1 with m_needPool asks for one. This check
		// only reads, so nothing is committed.
		if ( instcon == null ) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_dbPool;
			return;
		}
		Object				con = ts.m_db.getCon(m_dbPool);
		indexSnapshotUG		ss = m_oIndexUG.makeSnapshot(con, id, err);
		if ( ss != null ) {
			Hashtable			flds = m_fTypeUG.getFieldTypeSnapshot(con, err);
			if ( flds != null ) {
				asysParmHashtable		h = new asysParmHashtable();
				boolean					exists = m_oIndexUG.canAccessIndex((Connection) instcon,
						ss, flds);
				if ( ! exists ) {
					// Not there
					h.setValue("exists", "no");
				} else {
					h.setValue("exists", "yes");
				}
				// The result is a single "exists" value of "yes" or "no", and the transaction ends
				// with state 8.
				ts.m_resData = h;
				ts.m_state = 8;
				return;
			} else {
				if ( err.length() > 0 )
					setFieldTypeUGResults(2, null, ts, err, "");
				else
					setFieldTypeUGResults(1, null, ts, err, "");
			}
		} else {
			if ( err.length() > 0 )
				setOpenIndexResults(2, null, ts, err, "");
			else
				setOpenIndexResults(1, null, ts, err, "");
		}
	}

	/** Add a new field to the open index.
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleAddIndxField(asysTransState ts,
									asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		String				id = p.getValue("indexid");
		if ( checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true,
									  null, err) ) {
			Object				con = ts.m_db.getCon(m_dbPool);
			// Make sure the field type exists
			String				typeId = p.getValue("typeid");
			// The field type must exist before the column is added. A nonzero code goes to the
			// field type helper, so 1 parks and 2 fails, and no pool commit or rollback is
			// requested.
			int					fret = m_fTypeUG.typeExists(con, typeId, err);
			if ( fret != 0 ) {
				setFieldTypeUGResults(fret, null, ts, err, "");
				return;
			}
			// Can add
			int					ret = m_oIndexUG.addIndexField(con, id,
													p.getValue("col"),
													p.getValue("descr"),
													p.getValue("typeid"),
													p.getValue("usersclass"),
													Integer.parseInt(p.getValue("colorder")),
													err);
			setOpenIndexResults(ret, null, ts, err, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Delete a field from the open index.
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleDelIndxField(asysTransState ts,
									asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		String				id = p.getValue("indexid");
		if ( checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true,
									  null, err) ) {
			Object				con = ts.m_db.getCon(m_dbPool);
			int					ret = m_oIndexUG.deleteIndexField(con, id,
														  p.getValue("col"), err);
			setOpenIndexResults(ret, null, ts, err, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Update a field from the open index.
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleUpdIndxField(asysTransState ts,
									asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		String				id = p.getValue("indexid");
		if ( checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true,
									  null, err) ) {
			Object				con = ts.m_db.getCon(m_dbPool);
			int					ret = m_oIndexUG.updateIndexField(con, id,
													  p.getValue("col"),
													  p.getValue("descr"),
													  p.getValue("typeid"),
													  p.getValue("usersclass"), err);
			setOpenIndexResults(ret, null, ts, err, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Reorder a field in an open index.
	*	@param ts Transaction information
	*	@param p Parameters for the transaction, if any */
	private void handleReorderIndxField(asysTransState ts,
										asysParmHashtable p) {
		StringBuffer		err = new StringBuffer();
		String				id = p.getValue("indexid");
		if ( checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true,
									  null, err) ) {
			Object				con = ts.m_db.getCon(m_dbPool);
			int					ret = m_oIndexUG.updateIndexFieldOrder(con, id,
														  p.getValue("col"),
														  Integer.parseInt(p.getValue("direction")), err);
			setOpenIndexResults(ret, null, ts, err, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Return the results of an open index transaction.  Errors are
	*	handled.  Return switches to security handle on non-error.
	*	@param ret Return code.
	*	@param res Result set or NULL.
	*	@param ts Transaction state information.
	*	@param err SQL error or create error message.
	*	@param access Auth token to filter the results. */
	private void setOpenIndexResults(int ret, asysParmResult res,
									 asysTransState ts,
									 StringBuffer err,
									 String access) {
		// Here 1 parks on m_dbPool (state 3), 2 is error 6702, and anything else is success, the
		// same numbering as the field type helper.
		if ( ret == 1 ) {
			ts.m_state = 3;
			ts.m_db.m_needPool = m_dbPool;
		} else if ( ret == 2 ) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6702;
			ts.m_resDefMsg = "Error accessing the open index definition tables (%1).";
			ts.m_resIns1 = "the extended attributes for user and group," +
						   err.toString();
			ts.m_state = 8;
		} else {
			ts.m_state = 8;
			ts.m_resData = res;
			if ( (res != null) && (! access.equals("")) ) {
				ts.m_auth.addFilterResToken(access);
				m_secure.authorizeTrans(ts);
			}
		}
	}

	/** Check the user's credentials against an admin access level
	*	for the open index specified by the identifier.
	*	@param ts Transaction state object.
	*	@param id For new entry, the identifier of the admin security
	*		class.  For existing entry, the identifier of the open index.
	*	@param level Name of the token to check.
	*	@param exists True if the object exists in the file containing
	*		the admin class.
	*	@param adminRet Returned admin class if not null
	*	@param err Holder of SQL error.
	*	@return True if all is well & continue, false if done. */
	private boolean checkOpenIndexAdminLevel(asysTransState ts,
											 String id, String level,
											 boolean exists,
											 StringBuffer adminRet,
											 StringBuffer err) {
		boolean			okContinue = false;
		Object			con = ts.m_db.getCon(m_dbPool);
		String			adminSClass = "";
		if ( exists ) {
			// For an existing index the class is read from the index row; for a new index the
			// caller passes the admin class itself.
			adminSClass = m_oIndexUG.getAdminSClass(con, id, err);
			if ( adminRet != null )
				adminRet.append(adminSClass);
		} else {
			adminSClass = id;
		}
		if ( (adminSClass.length() != 0) && (err.length() == 0) ) {
			if ( ts.m_auth.getAccessToken(adminSClass, level) == null ) {
				// We're going to have to process this in order to get
				// the admin user's token
				ts.m_auth.addAccessToken(adminSClass, level);
				m_secure.authorizeTrans(ts);
				if ( ts.m_state == 6 )
					okContinue = true;
			} else {
				okContinue = true;
			}
		} else if ( (adminSClass.length() == 0) && (err.length() > 0) ) {
			setOpenIndexResults(2, null, ts, err, "");
		} else if ( (adminSClass.length() == 0) && (err.length() == 0) ) {
			// Not in the list - enter pending
			setOpenIndexResults(1, null, ts, err, "");
		}
		return okContinue;
	}

	/** Return information about the security class manager.
	*	@param ts Transaction Information. */
	private void handleInfo(asysTransState ts) {
		asysParmHashtable p = (asysParmHashtable) ts.m_parm;
		// Return the security class
		asysParmResult	res = new asysParmResult();
		res.getColumnList().setValues("PROPERTY", "VALUE");
		res.getColumnClass().setValues("", "");
		asysParmVector	row = new asysParmVector();
		row.setValues("Manager Id", m_ourId);
		res.add(row);
		// Only the Manager Id row is always returned. Description, class and pool rows need this
		// manager in the engine definitions, and the two class rows also need its class.
		asysEngines.AuthMngr	me = m_shEngineDefs.getAuthMngr(m_ourId);
		if ( me != null ) {
			row = new asysParmVector();
			row.setValues("Description", me.m_Descr);
			res.add(row);
			row = new asysParmVector();
			row.setValues("Class Id", me.m_AuthMngrClassId);
			res.add(row);
			asysEngines.AuthMngrClass	ac = 
					m_shEngineDefs.getAuthMngrClass(me.m_AuthMngrClassId);
			if (ac != null) {
			row = new asysParmVector();
			row.setValues("Class Description", ac.m_Descr);
			res.add(row);
			row = new asysParmVector();
			row.setValues("Admin servlet", ac.m_AdminModule);
			res.add(row);
			}
			row = new asysParmVector();
			row.setValues("Database Pool", m_dbPool);
			res.add(row);
		}
		ts.m_resData = res;
		ts.m_state = 8;
	}

	/** Return all users, optionally starting at some position.
	*	@param ts Transaction information
	*	@param con Open connection to the database */
	private void handleUsers(asysTransState ts, Object con) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String startPos = p.getValue("startpos");
		String rowNum = p.getValue("rownum");
		
		asysParmResult res = new asysParmResult();
		
		int ret = 0;
		// Paging is used only when startpos is non-empty. rownum must then be numeric too, or
		// Integer.parseInt throws NumberFormatException, including for null.
		if ( (startPos != null) && (startPos.length() > 0) ) {
			ret = m_userGroups.userResults(con, res, Integer.parseInt(startPos),
							Integer.parseInt(rowNum));
		} else {
			ret = m_userGroups.userResults(con, res);
		}
		
		setUserGroupResults(ret, res, ts, "ADMIN_*");
	}

	/** Return a single user.
	*	@param ts Transaction information
	*	@param con Open connection to the database */
	private void handleGetUser(asysTransState ts, Object con) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String user = p.getValue("user");
		asysParmResult res = new asysParmResult();
			
		asysParmResult retRes = new asysParmResult();
			
		int ret = m_userGroups.userResults(con, res);
		for (int i = 0; i < res.m_items.size(); i++) {
			asysParmVector row = (asysParmVector) res.m_items.elementAt(i);
			// Every user is read and only rows whose third column (index 2) equals user are kept.
			// ret from the full read still decides park or error, and no match gives an empty
			// result.
			if ( row.get(2).equals(user) ) {
				retRes.add(row);
			}
		}
		setUserGroupResults(ret, retRes, ts, "ADMIN_*");
	}

	/** Add a new user and perform an immediate global update.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleAddUser(asysTransState ts, Object con,
							   asysParmHashtable p) {
		String	adminSClass = p.getValue("sclass");
		if ( checkUserAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null) ) {
			int ret = m_userGroups.addUser(con, p.getValue("userid"),
										p.getValue("descr"),
										Integer.parseInt(p.getValue("pri")),
										adminSClass, p.getValue("pswd"));
			setUserGroupResults(ret, null, ts, "");
			// User, group, membership and security class changes call notifyChange after the
			// commit request. Attribute, field type and open index changes do not.
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
				notifyChange("XVARMDB", "", "");
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Add a user's extended attribute.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleAddUserAttr(asysTransState ts, Object con,
							   asysParmHashtable p) {
		String id = p.getValue("userid");
		StringBuffer oldSClass = new StringBuffer();
		if ( checkUserAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass) ) {
			String attr = p.getValue("attr");
			// A non-empty attr takes the single name/value path and ignores tblname and record.
			// Otherwise both tblname and record must be non-empty for the table row insert to run.
			if ( (attr != null) && (! attr.equals("")) ) {
				int ret = m_userGroups.addUserAttr(con, p.getValue("userid"), p.getValue("attr"),
						p.getValue("value"));
				setUserGroupResults(ret, null, ts, "");
				if ( ret == 0 ) {
					ts.setPoolCommit(m_dbPool);
				} else {
					ts.setPoolRollback(m_dbPool);
				}
			} else {				
				String tblName = p.getValue("tblname");
				String record = p.getValue("record");
				if ( (tblName != null) && (! tblName.equals("")) &&
					 (record != null) && (! record.equals("")) ) {
					// A record is columns joined by "#%%#", each a name and value joined by
					// "#::#". For example, "DEPT#::#42#%%#NOTE#::#" gives DEPT=42 and NOTE="",
					// because the limit of -1 keeps the empty trailing value. A column without
					// "#::#" splits to one element, and tmp[1] throws
					// ArrayIndexOutOfBoundsException. A repeated name keeps its last value.
					String[] cols = record.split("#%%#");
					Hashtable<String, String> records =
						new Hashtable<String, String>(cols.length);
					for (int i = 0; i<cols.length; i++) {
						String tmp[] = cols[i].split("#::#", -1);
						records.put(tmp[0], tmp[1]);
					}
					int ret = m_userGroups.addUserAttrImmediate(con, p.getValue("userid"), tblName, records);
					setUserGroupResults(ret, null, ts, "");
					if ( ret == 0 ) {
						ts.setPoolCommit(m_dbPool);
					} else {
						ts.setPoolRollback(m_dbPool);
					}
				}
			}
		}
	}

	/** Update an existing user and perform an immediate global update.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleUpdUser(asysTransState ts, Object con,
							   asysParmHashtable p) {
		String id = p.getValue("userid");
		StringBuffer oldSClass = new StringBuffer();
		// The old admin class captured by the check is compared with the requested one, and
		// checkChangeSClass must pass before anything is written.
		if ( checkUserAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass) ) {
			// Check the admin security class change
			if ( nativeUtils.checkChangeSClass(ts, oldSClass.toString(),
										p.getValue("sclass")) ) {
				int ret = m_userGroups.updateUser(con, id, p.getValue("descr"),
												Integer.parseInt(p.getValue("pri")),
												p.getValue("sclass"), p.getValue("pswd"));
				setUserGroupResults(ret, null, ts, "");
				if ( ret == 0 ) {
					ts.setPoolCommit(m_dbPool);
					notifyChange("XVARMDB", "", "");
				} else {
					ts.setPoolRollback(m_dbPool);
				}
			}
		}
	}

	/** Delete an existing user and perform an immediate global update.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleDelUser(asysTransState ts, Object con,
							   asysParmHashtable p) {
		String id = p.getValue("userid");
		if ( checkUserAdminLevel(ts, id, "ADMIN_DELETE", true, null) ) {
			int ret = m_userGroups.deleteUser(con, id, p.getValue("tblname"));
			setUserGroupResults(ret, null, ts, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
				notifyChange("XVARMDB", "", "");
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Return all an existing user's extended attributes.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleUserAttrs(asysTransState ts, Object con,
							   asysParmHashtable p) {
		asysParmResult res = new asysParmResult();
		String tblname = p.getValue("tblname");
		int ret = 0;
		if ( (tblname != null) && (! tblname.equals("")) ) {
			ret = m_userGroups.userAttrsResults(con, p.getValue("userid"), p.getValue("tblname"), res);
		} else {
			ret = m_userGroups.userAttrsResults(con, p.getValue("userid"), res);
		}
		setUserGroupResults(ret, res, ts, "ADMIN_*");
	}

	/** Delete an existing user extended attribute name/value or the
	*	user's extended attributes table entry.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleDelUserAttr(asysTransState ts, Object con,
							   asysParmHashtable p) {
		String id = p.getValue("userid");
		String attr = p.getValue("attr");
		String tblName = p.getValue("tblname");
		if ( checkUserAdminLevel(ts, id, "ADMIN_DELETE", true, null) ) {
			int ret = 0;
			// A non-empty attr wins over tblName. With both empty, ret stays 0, so success is
			// reported and a commit requested with nothing deleted.
			if ( (attr != null) && (! attr.equals("")) ) {
				ret = m_userGroups.deleteUserAttr(con, id, attr);
			} else if ( (tblName != null) && (! tblName.equals("")) ) {
				ret = m_userGroups.deleteUserExtAttr(con, id, tblName);
			}
			setUserGroupResults(ret, null, ts, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Add a user to a group.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleAddUserGroup(asysTransState ts, Object con,
									asysParmHashtable p) {
		String gid = p.getValue("groupid");
		if ( checkGroupAdminLevel(ts, gid, "ADMIN_UPDATE", true, null) ) {
			StringBuffer err = new StringBuffer();
			String userId = p.getValue("userid");
			// The user must exist before the membership is added. Not found with no error parks on
			// the pool below; not found with an error fails with 6601.
			boolean userFound = m_userGroups.userRecord(con, userId, err);
			if (!userFound && (err.length() > 0))
			{
				// Error
				ts.m_resRcode = 3;
				ts.m_resReason = 6601;
				ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				return;
			}
			else if (userFound)
			{
				Vector groups = new Vector();
				int ret = m_userGroups.groupMembers(con, userId, groups);
				if (ret == 0)
					{
					// Look in each group for the current name
					boolean inGroup = false;
					// A duplicate membership is rejected with 6608 before any insert, so nothing
					// is written or rolled back.
					for (int i=0; i<groups.size(); i++) {
						String grp = (String) groups.elementAt(i);
						if ( grp.equals(gid) ) {
							inGroup = true;
							break;
						}
					}
					if ( inGroup ) {
						// Already there
						ts.m_resRcode = 3;
						ts.m_resReason = 6608;
						ts.m_resDefMsg = "The user %1 is already in the group %2.";
						ts.m_resIns1 = userId;
						ts.m_resIns2 = gid;
						ts.m_state = 8;
						return;
					}
					// Can add
					ret = m_userGroups.addUserToGroup(con, userId, gid);
					setUserGroupResults(ret, null, ts, "");
					if ( ret == 0 ) {
						ts.setPoolCommit(m_dbPool);
						notifyChange("XVARMDB", "", "");
					} else {
						ts.setPoolRollback(m_dbPool);
					}
				} else {
					// A failed membership read goes to the user/group helper, which parks on 2 or
					// fails on 3, and the pool is rolled back.
					setUserGroupResults(ret, null, ts, "");
					ts.setPoolRollback(m_dbPool);
				}
			}
			else
			{
				ts.m_state = 3;
				ts.m_db.m_needPool = m_dbPool;
			}
		}
	}

	/** Delete a user from a group.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleDelUserGroup(asysTransState ts, Object con,
									asysParmHashtable p) {
		String gid = p.getValue("groupid");
		if ( checkGroupAdminLevel(ts, gid, "ADMIN_UPDATE", true, null) ) {
			int ret = m_userGroups.deleteUserFromGroup(con, p.getValue("userid"), gid);
			setUserGroupResults(ret, null, ts, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
				notifyChange("XVARMDB", "", "");
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Return the users that are members of a group, optionally starting
	*	at some position.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param group Group to find users for. */
	private void handleUserMembers(asysTransState ts, Object con,
							   String group) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String startPos = p.getValue("startpos");
		String rowNum = p.getValue("rownum");
		
		asysParmResult res = new asysParmResult();
		
		int ret = 0;
		// Same paging rule as the user list: a non-empty startpos needs a numeric rownum.
		if ( (startPos != null) && (startPos.length() > 0) ) {
			ret = m_userGroups.userMemberResults(con, res, group,
							Integer.parseInt(startPos),
							Integer.parseInt(rowNum));
		} else {
			ret = m_userGroups.userMemberResults(con, res, group);
		}
		
		setUserGroupResults(ret, res, ts, "ADMIN_*");
	}

	/** Handle an all users count request.
	*	@param ts Transaction State
	*	@param con Connection */
	private void handleAllUsersCnt(asysTransState ts, Object con) {
		asysParmResult	res = new asysParmResult();
		int ret = m_userGroups.readAllUsersCnt(con, res);
		setUserGroupResults(ret, res, ts, "ADMIN_*");
	}

	/** Handle an all groups count request.
	*	@param ts Transaction State
	*	@param con Connection */
	private void handleAllGroupsCnt(asysTransState ts, Object con) {
		asysParmResult	res = new asysParmResult();
		int ret = m_userGroups.readAllGroupsCnt(con, res);
		setUserGroupResults(ret, res, ts, "ADMIN_*");
	}

	/** Handle a members for group request.
	*	@param ts Transaction State
	*	@param con Connection
	*	@param user User to find groups for. */
	private void handleGroupMembers(asysTransState ts, Object con, String user) {
		asysParmResult	res = new asysParmResult();
		int ret = m_userGroups.groupMemberResults(con, res, user);
		setUserGroupResults(ret, res, ts, "ADMIN_*");
	}

	/** Return all groups.  Specify an authorization token to limit the 
	*	rows returned.	Caller should perform a security check anyway.
	*	@param ts Transaction information
	*	@param con Open connection to the database */
	private void handleGroups(asysTransState ts, Object con) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String startPos = p.getValue("startpos");
		String rowNum = p.getValue("rownum");
		
		asysParmResult res = new asysParmResult();
		
		int ret = 0;
		// Same paging rule as the user list: a non-empty startpos needs a numeric rownum.
		if ( (startPos != null) && (startPos.length() > 0) ) {
			ret = m_userGroups.groupResults(con, res,
							Integer.parseInt(startPos),
							Integer.parseInt(rowNum));
		} else {
			ret = m_userGroups.groupResults(con, res);
		}
		
		setUserGroupResults(ret, res, ts, "ADMIN_*");
	}

	/** Return all group extended attributes.  Caller should perform a 
	 * security check anyway.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleGroupAttrs(asysTransState ts, Object con,
							   asysParmHashtable p) {
		asysParmResult	res = new asysParmResult();
		String tblname = p.getValue("tblname");
		int ret = 0;
		// Without tblname nothing is read, and ret 0 returns the empty result.
		if ( (tblname != null) && (! tblname.equals("")) ) {
			ret = m_userGroups.groupAttrsResults(con, p.getValue("groupid"),
							p.getValue("tblname"), res);
		}
		setUserGroupResults(ret, res, ts, "ADMIN_*");
	}

	/** Add a new group.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleAddGroup(asysTransState ts, Object con,
								asysParmHashtable p) {
		String adminSClass = p.getValue("sclass");
		if ( checkGroupAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null) ) {
			int ret = m_userGroups.addGroup(con, p.getValue("groupid"),
										p.getValue("descr"), adminSClass);
			setUserGroupResults(ret, null, ts, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
				notifyChange("XVARMDB", "", "");
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Add a new group extended attribute.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleAddGroupAttr(asysTransState ts, Object con,
									asysParmHashtable p) {
		String tblName = p.getValue("tblname");
		// && short-circuits, so the admin check, which may park or fail the transaction, runs only
		// when a table name is given.
		if ( (tblName != null) && (! tblName.equals("")) &&
			 checkGroupAdminLevel(ts, p.getValue("groupid"), "ADMIN_UPDATE", true, null) ) {
			String record = p.getValue("record");
			if ( (record != null) && (! record.equals("")) ) {
				// Same record format as for user attributes: "#%%#" between columns, "#::#"
				// between name and value. An empty value is kept, and a column lacking "#::#"
				// throws ArrayIndexOutOfBoundsException.
				String[] cols = record.split("#%%#");
				Hashtable<String, String> records =
					new Hashtable<String, String>(cols.length);
				for (int i = 0; i<cols.length; i++) {
					String tmp[] = cols[i].split("#::#", -1);
					records.put(tmp[0], tmp[1]);
				}	
				int ret = m_userGroups.addGroupAttrImmediate(con, p.getValue("groupid"),
					tblName, records);
				setUserGroupResults(ret, null, ts, "");
				if ( ret == 0 ) {
					ts.setPoolCommit(m_dbPool);
				} else {
					ts.setPoolRollback(m_dbPool);
				}
			}
		}
	}

	/** Update an existing group.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleUpdGroup(asysTransState ts, Object con,
								asysParmHashtable p) {
		String gid = p.getValue("groupid");
		StringBuffer oldSClass = new StringBuffer();
		// The old admin class captured by the check is compared with the new one, and
		// checkChangeSClass must pass before the update runs.
		if ( checkGroupAdminLevel(ts, gid, "ADMIN_UPDATE", true, oldSClass) ) {
			// Check the admin security class change
			if ( nativeUtils.checkChangeSClass(ts, oldSClass.toString(),
										p.getValue("sclass")) ) {
				int ret = m_userGroups.updateGroup(con, gid,
											p.getValue("descr"),
											p.getValue("sclass"));
				setUserGroupResults(ret, null, ts, "");
				if ( ret == 0 ) {
					ts.setPoolCommit(m_dbPool);
					notifyChange("XVARMDB", "", "");
				} else {
					ts.setPoolRollback(m_dbPool);
				}
			}
		}
	}

	/** Delete an existing group.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleDelGroup(asysTransState ts, Object con,
								asysParmHashtable p) {
		String groupid = p.getValue("groupid");
		if ( checkGroupAdminLevel(ts, groupid, "ADMIN_DELETE", true, null) ) {
			// Group privileges are deleted before the group, in the same pool transaction, so a
			// failed group delete rolls both back. If the privilege delete fails,
			// setSecureClassResults has already parked or failed the transaction, and no commit or
			// rollback is requested here. On success it sets state 8 with no data, which
			// setUserGroupResults then overwrites.
			int ret = m_secureClass.deleteAllGroupPrivs(groupid, con);
			setSecureClassResults(ret, null, ts, "");
			if ( ret == 0 ) {
				ret = m_userGroups.deleteGroup(con, groupid, p.getValue("tblname"));
				setUserGroupResults(ret, null, ts, "");
				if ( ret == 0 ) {
					ts.setPoolCommit(m_dbPool);
					notifyChange("XVARMDB", "", "");
				} else {
					ts.setPoolRollback(m_dbPool);
				}
			}
		}
	}

	/** Delete an existing group extended attribute.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleDelGroupAttr(asysTransState ts, Object con,
									asysParmHashtable p) {
		String id = p.getValue("groupid");
		String tblName = p.getValue("tblname");
		if ( ! checkGroupAdminLevel(ts, id, "ADMIN_DELETE", true, null) )
			return;
		int ret = 0;
		// With an empty tblname, ret stays 0, so success is reported and a commit requested
		// without a delete.
		if ( (tblName != null) && (! tblName.equals("")) ) {
			ret = m_userGroups.deleteGroupExtAttr(con, id, tblName);
		}
		setUserGroupResults(ret, null, ts, "");
		if ( ret == 0 ) {
			ts.setPoolCommit(m_dbPool);
		} else {
			ts.setPoolRollback(m_dbPool);
		}
	}

	/** Return all security classes.  Caller should perform a security check anyway.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleSecureClasses(asysTransState ts, Object con,
									 asysParmHashtable p) {
		asysParmResult	res = new asysParmResult();
		int ret = m_secureClass.sclassResults(con, res);
		setSecureClassResults(ret, res, ts, "ADMIN_*");
	}

	/** Return who the groups are for a secure class.  This information 
	 * should only be useful to an admin.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleSecureClassGroups(asysTransState ts, Object con,
									 asysParmHashtable p) {
		String classid = p.getValue("classid");
		Vector grps = new Vector();
		int ret = m_secureClass.sclassGroups(classid, con, grps);
		// On success this sets state 8 with no data. The group lookup below then replaces that
		// result with the filtered group rows for the collected ids.
		setSecureClassResults(ret, null, ts, "");				
		if ( ret == 0) {
			asysParmResult	res = new asysParmResult();
			ret = m_userGroups.groupResults(con, grps, res);
			setUserGroupResults(ret, res, ts, "ADMIN_*");
		}
	}

	/** Handle a show security classes of privileges request.
	*	@param ts Transaction State
	*	@param con Connection
	*	@param p Params to use. */
	private void handleSecureClassPrivs(asysTransState ts, Object con,
									 asysParmHashtable p) {
		String classid = p.getValue("classid");
		String groupid = p.getValue("groupid");
		asysParmResult	res = new asysParmResult();
		// This passes an empty filter token, so the privilege rows are returned without row
		// filtering.
		int ret = m_secureClass.sclassGroupPrivs(classid, groupid, con, res);
		setSecureClassResults(ret, res, ts, "");		
	}

	/** Add a new security class.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleAddSecureClass(asysTransState ts, Object con,
									  asysParmHashtable p) {
		String classid = p.getValue("classid");
		String descr = p.getValue("descr");
		String type = p.getValue("type");
		String sclass = p.getValue("sclass");
		
		// The requested sclass is the admin class for the new class, so ADMIN_CREATE is checked
		// against it before the class exists.
		if ( checkSClassAdminLevel(ts, sclass, "ADMIN_CREATE", false, null) ) {
			int ret = m_secureClass.addSClass(classid, descr,
										  Integer.parseInt(type),
										  sclass, con);
			setSecureClassResults(ret, null, ts, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
				notifyChange("XVARMDB", "", "");
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Update an existing security class.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleUpdSecureClass(asysTransState ts, Object con,
									  asysParmHashtable p) {
		String classid = p.getValue("classid");
		String descr = p.getValue("descr");
		String sclass = p.getValue("sclass");
		
		StringBuffer oldSClass = new StringBuffer();
		// The old admin class is compared with sclass, and checkChangeSClass must pass before the
		// update runs.
		if ( checkSClassAdminLevel(ts, classid, "ADMIN_UPDATE", true, oldSClass) ) {
			// Check the admin security class change
			if ( nativeUtils.checkChangeSClass(ts, oldSClass.toString(), sclass) ) {
				int ret = m_secureClass.updateSClass(con, classid, descr, sclass);
				setSecureClassResults(ret, null, ts, "");
				if ( ret == 0 ) {
					ts.setPoolCommit(m_dbPool);
					notifyChange("XVARMDB", "", "");
				} else {
					ts.setPoolRollback(m_dbPool);
				}
			}
		}
	}

	/** Delete an existing security class.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleDeleteSecureClass(asysTransState ts, Object con,
										 asysParmHashtable p) {
		String classid = p.getValue("classid");
		if ( checkSClassAdminLevel(ts, classid, "ADMIN_DELETE", true, null) ) {
			int ret = m_secureClass.deleteSClass(classid, con);
			setSecureClassResults(ret, null, ts, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
				notifyChange("XVARMDB", "", "");
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Add privileges to a security class for a group.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleAddSecureClassPriv(asysTransState ts, Object con,
										  asysParmHashtable p) {
		String classid = p.getValue("classid");
		String groupid = p.getValue("groupid");
		String priv = p.getValue("priv");
		// Granting and revoking both need ADMIN_GRANT on the admin class read for classid.
		if ( checkSClassAdminLevel(ts, classid, "ADMIN_GRANT", true, null) ) {
			int ret = m_secureClass.addSClassPriv(classid, groupid, priv, con);
			setSecureClassResults(ret, null, ts, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
				notifyChange("XVARMDB", "", "");
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Delete privileges from a security class for a group.
	*	@param ts Transaction information
	*	@param con Open connection to the database
	*	@param p Parameters for the transaction, if any */
	private void handleDeleteSecureClassPriv(asysTransState ts, Object con,
											 asysParmHashtable p) {
		String classid = p.getValue("classid");
		String groupid = p.getValue("groupid");
		String priv = p.getValue("priv");
		if ( checkSClassAdminLevel(ts, classid, "ADMIN_GRANT", true, null) ) {
			int ret = m_secureClass.deleteSClassPriv(classid, groupid, priv, con);
			setSecureClassResults(ret, null, ts, "");
			if ( ret == 0 ) {
				ts.setPoolCommit(m_dbPool);
				notifyChange("XVARMDB", "", "");
			} else {
				ts.setPoolRollback(m_dbPool);
			}
		}
	}

	/** Return a list of the WFO profiles available.
	*	@param ts Transaction state information. */
	private void handleProfiles(asysTransState ts, Object con) {
		asysParmResult	res = new asysParmResult();
		int ret = m_profiles.profileResults(con, res);
		setProfileResults(ret, res, ts);
	}

	/** Return the results of a users or groups transaction.  Errors are
	*	handled.
	*	@param ret Return code.
	*	@param res Result set or NULL.
	*	@param ts Transaction state information.
	*	@param access Auth token to filter the results. */
	private void setUserGroupResults(int ret, asysParmResult res,
									 asysTransState ts, String access) {
		// Here 2 parks on m_dbPool (state 3), 3 is error 6601 with m_userGroups.m_lastError, and
		// anything else is success.
		if ( ret == 2 ) {
			ts.m_state = 3;
			ts.m_db.m_needPool = m_dbPool;
		} else if ( ret == 3 ) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6601;
			ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
			ts.m_resIns1 = m_userGroups.m_lastError;
			ts.m_state = 8;
		} else {
			ts.m_state = 8;
			ts.m_resData = res;
			if ( (res != null) && (! access.equals("")) ) {
				ts.m_auth.addFilterResToken(access);
				m_secure.authorizeTrans(ts);
			}
		}
	}

	/** Check the user's credentials against an admin access level
	*	for the user specified by the identifier.
	*	@param ts Transaction state object.
	*	@param id For new entry, the identifier of the admin security
	*		class.  For existing entry, the identifier of the user.
	*	@param level Name of the token to check.
	*	@param exists True if the object exists in the file containing
	*		the admin class.
	*	@param adminRet Returned admin class if not null
	*	@return True if all is well & continue, false if done. */
	private boolean checkUserAdminLevel(asysTransState ts,
											 String id, String level,
											 boolean exists,
											 StringBuffer adminRet) {
		StringBuffer	err = new StringBuffer();
		boolean			okContinue = false;
		Object			con = ts.m_db.getCon(m_dbPool);
		String			adminSClass = "";
		if ( exists ) {
			// Unlike the other checks, an empty class is not appended to adminRet. An empty class
			// with no error then parks the transaction (code 2).
			adminSClass = m_userGroups.getUserAdminSClass(con, id, err);
			if ( (! adminSClass.equals("")) && (adminRet != null) )
				adminRet.append(adminSClass);
		} else {
			adminSClass = id;
		}
		if ( (adminSClass.length() != 0) && (err.length() == 0) ) {
			if ( ts.m_auth.getAccessToken(adminSClass, level) == null ) {
				// We're going to have to process this in order to get
				// the admin user's token
				ts.m_auth.addAccessToken(adminSClass, level);
				m_secure.authorizeTrans(ts);
				if ( ts.m_state == 6 )
					okContinue = true;
			} else {
				okContinue = true;
			}
		} else if ( (adminSClass.length() == 0) && (err.length() > 0) ) {
			setUserGroupResults(3, null, ts, "");
		} else if ( (adminSClass.length() == 0) && (err.length() == 0) ) {
			// Not in the list - enter pending
			setUserGroupResults(2, null, ts, "");
		}
		return okContinue;
	}

	/** Check the user's credentials against an admin access level
	*	for the group specified by the identifier.
	*	@param ts Transaction state object.
	*	@param id For new entry, the identifier of the admin security
	*		class.  For existing entry, the identifier of the group.
	*	@param level Name of the token to check.
	*	@param exists True if the object exists in the file containing
	*		the admin class.
	*	@param adminRet Returned admin class if not null
	*	@return True if all is well & continue, false if done. */
	private boolean checkGroupAdminLevel(asysTransState ts,
											 String id, String level,
											 boolean exists,
											 StringBuffer adminRet) {
		StringBuffer	err = new StringBuffer();
		boolean			okContinue = false;
		Object			con = ts.m_db.getCon(m_dbPool);
		String			adminSClass = "";
		if ( exists ) {
			// For an existing group the class is read from the group row; for a new group the
			// caller passes the admin class itself.
			adminSClass = m_userGroups.getGroupAdminSClass(con, id, err);
			if ( adminRet != null )
				adminRet.append(adminSClass);
		} else {
			adminSClass = id;
		}
		if ( (adminSClass.length() != 0) && (err.length() == 0) ) {
			if ( ts.m_auth.getAccessToken(adminSClass, level) == null ) {
				// We're going to have to process this in order to get
				// the admin user's token
				ts.m_auth.addAccessToken(adminSClass, level);
				m_secure.authorizeTrans(ts);
				if ( ts.m_state == 6 )
					okContinue = true;
			} else {
				okContinue = true;
			}
		} else if ( (adminSClass.length() == 0) && (err.length() > 0) ) {
			setUserGroupResults(3, null, ts, "");
		} else if ( (adminSClass.length() == 0) && (err.length() == 0) ) {
			// Not in the list - enter pending
			setUserGroupResults(2, null, ts, "");
		}
		return okContinue;
	}

	/** Return the results of a security class transaction.  Errors are
	*	handled.
	*	@param ret Return code.
	*	@param res Result set or NULL.
	*	@param ts Transaction state information.
	*	@param access Auth token to filter the results. */
	private void setSecureClassResults(int ret, asysParmResult res,
									   asysTransState ts, String access) {
		// Here 3 parks on m_dbPool (state 3), 4 is error 6602 with m_secureClass.m_lastError, and
		// anything else is success.
		if ( ret == 3 ) {
			ts.m_state = 3;
			ts.m_db.m_needPool = m_dbPool;
		} else if ( ret == 4 ) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6602;
			ts.m_resDefMsg = "Error accessing the security class tables (%1).";
			ts.m_resIns1 = m_secureClass.m_lastError;
			ts.m_state = 8;
		} else {
			ts.m_resData = res;
			ts.m_state = 8;
			if ( (res != null) && (! access.equals("")) ) {
				ts.m_auth.addFilterResToken(access);
				m_secure.authorizeTrans(ts);
			}
		}
	}

	/** Check the user's credentials against an admin access level
	*	for the security class specified by the identifier.
	*	@param ts Transaction state object.
	*	@param id For new entry, the identifier of the admin security
	*		class.  For existing entry, the identifier of the security class.
	*	@param level Name of the token to check.
	*	@param exists True if the object exists in the file containing
	*		the admin class.
	*	@param adminRet Returned admin class if not null
	*	@return True if all is well & continue, false if done. */
	private boolean checkSClassAdminLevel(asysTransState ts,
											 String id, String level,
											 boolean exists,
											 StringBuffer adminRet) {
		StringBuffer	err = new StringBuffer();
		boolean			okContinue = false;
		Object			con = ts.m_db.getCon(m_dbPool);
		String			adminSClass = "";
		if ( exists ) {
			// For an existing security class its own admin class is read; for a new one the caller
			// passes the requested admin class.
			adminSClass = m_secureClass.getAdminSClass(con, id, err);
			if ( adminRet != null )
				adminRet.append(adminSClass);
		} else {
			adminSClass = id;
		}
		if ( (adminSClass.length() != 0) && (err.length() == 0) ) {
			if ( ts.m_auth.getAccessToken(adminSClass, level) == null ) {
				// We're going to have to process this in order to get
				// the admin user's token
				ts.m_auth.addAccessToken(adminSClass, level);
				m_secure.authorizeTrans(ts);
				if ( ts.m_state == 6 )
					okContinue = true;
			} else {
				okContinue = true;
			}
		} else if ( (adminSClass.length() == 0) && (err.length() > 0) ) {
			setSecureClassResults(4, null, ts, "");
		} else if ( (adminSClass.length() == 0) && (err.length() == 0) ) {
			// Not in the list - enter pending
			setSecureClassResults(3, null, ts, "");
		}
		return okContinue;
	}

	/** Returned profile names.
	*	Fill in the resource variables.
	*	@param ret Return value.
	*	@param res Result set.
	*	@param ts Transaction state information. */
	private void setProfileResults(int ret, asysParmResult res,
								   asysTransState ts) {
		// Here 1 parks on m_dbPool (state 3), 2 is error 6603, and anything else is success. No
		// filter token is applied to profiles.
		if ( ret == 1 ) {
			ts.m_state = 3;
			ts.m_db.m_needPool = m_dbPool;
		} else if ( ret == 2 ) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6603;
			ts.m_resDefMsg = "Error accessing the user profile tables (%1).";
			ts.m_resIns1 = m_profiles.m_lastError;
			ts.m_state = 8;
		} else {
			ts.m_resData = res;
			ts.m_state = 8;
		}
	}

	/** Handle update user's pswd request.
	*	@param ts Transaction state
	*	@param con Database connection
	*	@param p Parsed Payload. */
	private void handleUserUpdPswd(asysTransState ts, Object con,
								   asysParmHashtable p) {
		StringBuffer			err = new StringBuffer();
		// The caller's own record is loaded first. Not found with no error parks on the pool
		// (state 3); not found with an error fails with 6601.
		boolean					userFound = m_userGroups.userRecord(con, ts.m_trans.m_user,
																err);
		if ( (! userFound) && (err.length() > 0) ) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6601;
			ts.m_resDefMsg = "Error accessing the user or group tables (%1).%";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		} else if ( ! userFound ) {
			// Park
			ts.m_state = 3;
			ts.m_db.m_needPool = m_dbPool;
			return;
		}
		// We have to make sure current pswd is ok
		if ( m_userGroups.validate(ts.m_trans.m_user, ts.m_trans.m_pswd) != 0 ) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6761;
			ts.m_resDefMsg = "The password for user %1 is not correct.";
			ts.m_resIns1 = ts.m_trans.m_user;
			ts.m_state = 8;
			return;
		}
		// Update the information
		String					newPswd = p.getValue("pswd");
		int						ret = m_userGroups.updateUserPw(con, ts.m_trans.m_user, newPswd);
		if ( ret == 0 ) {
			// Success only calls notifyChange. State 8 is set below on both paths.
			notifyChange("XVARMDB", "", "");
		} else {
			// On failure every pool of the transaction is rolled back, not only m_dbPool, and the
			// nonzero return code becomes insert 1.
			ts.setAllPoolRollback();
			ts.m_resRcode = 3;
			ts.m_resReason = 6763;
			ts.m_resDefMsg = "An internal error %1 creating or updating a user password.";
			ts.m_resIns1 = Integer.toString(ret);
		}
		ts.m_state = 8;
	}
}
