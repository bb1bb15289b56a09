package com.melrelix.agents.data.ldap;

import com.melrelix.agents.data.asysAgentDbAuthNull;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.asysSecureClassExt;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysPlainCounter;
import com.melrelix.util.ldap.IUserGroups;
import com.melrelix.util.ldap.jndiADUserGroups;
import com.melrelix.util.ldap.jndiConnect;
import com.melrelix.util.ldap.jndiDefaultUserGroups;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Authorization manager module backed by LDAP (JNDI) user and group sources,
 * either Microsoft Active Directory or another standards conforming server.
 * 
 * Security class membership and access definitions are kept in a set of
 * external tables on the configured database pool.
 * 
 */
public class ldapAuth extends asysAgentDbAuthNull {
	private String						m_dbPool = "";
	private String						m_ldapType = "";
	private String						m_ldapUrl = "";
	private String						m_ldapUser = "";
	private String						m_ldapPswd = "";
	private String						m_ldapRoot = "";		// Shared root
	private String						m_superGroup = "";
	
	//	Default LDAP properties: user properties
	private String						m_userRoot = "";
	private String						m_userFilter = "(|(objectclass=person))";
	private String						m_userIdAttr = "uid";
	private String						m_userDescrAttr = "cn";
	
	//	Default LDAP properties: group properties
	private String						m_grpRoot = "";
	private String						m_grpFilter = "(|(objectclass=groupOfUniqueNames))";
	private String						m_grpIdAttr = "cn";
	private String						m_grpDescrAttr = "description";
	private String						m_grpMemberAttr = "uniquemember";
	
	//	+ + + + Helper objects + + + +
	private UserGroupCache				m_userGroups;
	private asysSecureClassExt			m_secureClass;
	private ldapAuthSecurity			m_secure;
	private asysPlainCounter			m_stats;
	
	/**
	 * Plug-in constructor.
	 * 
	 */
	public ldapAuth() {
		super();
		m_stats = new asysPlainCounter();
	}
	
	
	/**
	 * Initialization entry point (startElement event).
	 * 
	 */
	public void startParms(String tag, Hashtable attrs) {
		String tmp;
		
		if (tag.equals("AUTHMNGR")) {
			// Optional database, if more than one DB defined
			tmp = (String) attrs.get("DBPOOL");
			if (tmp != null && tmp.length() > 0) {
				m_dbPool = tmp;
			}
			//	LDAP type (Active Directory or other standards conforming server)
			m_ldapType = (String) attrs.get("LDAPTYPE");
			// A missing or empty LDAPTYPE means Active Directory. Any other value, compared
			// without case, selects the default JNDI helpers.
			if (m_ldapType == null || m_ldapType.length() == 0) {
				m_ldapType = "ActiveDirectory";
			}
			//	Connection URL, user and password
			m_ldapUrl = (String) attrs.get("LDAPURL");
			// URL, user, password and root are never left null, so later length and indexOf calls
			// need no null checks.
			if (m_ldapUrl == null) {
				m_ldapUrl = "";
			}
			m_ldapUser = (String) attrs.get("LDAPUSER");
			if (m_ldapUser == null) {
				m_ldapUser = "";
			}
			m_ldapPswd = (String) attrs.get("LDAPPSWD");
			if (m_ldapPswd == null) {
				m_ldapPswd = "";
			}
			//	Root to search from
			m_ldapRoot = (String) attrs.get("LDAPROOT");
			if (m_ldapRoot == null) {
				m_ldapRoot = "";
			}
			//	Super group id
			m_superGroup = (String) attrs.get("SUPERGROUP");
			if (m_superGroup == null || m_superGroup.length() == 0) {
				m_superGroup = "SUPER";
			}
			//	User properties overrides
			tmp = (String) attrs.get("USERROOT");
			if (tmp != null && tmp.length() > 0) {
				m_userRoot = tmp;
			}
			tmp = (String) attrs.get("USERFILTER");
			if (tmp != null && tmp.length() > 0) {
				m_userFilter = tmp;
			}
			tmp = (String) attrs.get("USERIDATTR");
			if (tmp != null && tmp.length() > 0) {
				m_userIdAttr = tmp;
			}
			tmp = (String) attrs.get("USERDESCRATTR");
			if (tmp != null && tmp.length() > 0) {
				m_userDescrAttr = tmp;
			}
			//	Group properties overrides
			tmp = (String) attrs.get("GRPROOT");
			if (tmp != null && tmp.length() > 0) {
				m_grpRoot = tmp;
			}
			tmp = (String) attrs.get("GRPFILTER");
			if (tmp != null && tmp.length() > 0) {
				m_grpFilter = tmp;
			}
			tmp = (String) attrs.get("GRPIDATTR");
			if (tmp != null && tmp.length() > 0) {
				m_grpIdAttr = tmp;
			}
			tmp = (String) attrs.get("GRPDESCRATTR");
			if (tmp != null && tmp.length() > 0) {
				m_grpDescrAttr = tmp;
			}
			tmp = (String) attrs.get("GRPMEMBERATTR");
			if (tmp != null && tmp.length() > 0) {
				m_grpMemberAttr = tmp;
			}
			//	If user/group roots still empty, get from base root parm
			if (m_userRoot.length() == 0) {
				m_userRoot = m_ldapRoot;
			}
			if (m_grpRoot.length() == 0) {
				m_grpRoot = m_ldapRoot;
			}
		}
	}
	
	/**
	 * Post injection initialization.
	 * 
	 */
	public void initialize(String id, String poolId, asysEngines engineDefs, Object shellCon) {
		super.initialize(id, poolId, engineDefs, shellCon);
		// m_mainPool is only known after super.initialize, which is why the DBPOOL fallback is not
		// done in startParms.
		if (m_dbPool.length() == 0) {
			m_dbPool = m_mainPool;
		}
		// Counters are registered at zero so they show in the "counters" status list before any
		// check happens.
		m_stats.update("Total Checks", 0);
		m_stats.update("Failed User Validations", 0);
		m_stats.update("Failed Authorizations", 0);
		m_stats.update("Results Filtered", 0);
	}
	
	
	/**
	 * Register the kernal object and set up the LDAP and security class helpers.
	 * 
	 */
	public void setKernal(asysAgentDbKernal kernal) {
		super.setKernal(kernal);
		boolean isUnicode = m_kernal.isUnicodeConnect(m_dbPool);
		int dbType = m_kernal.getDbType(m_dbPool);
		String pre = m_kernal.getDbTablePrefix(m_dbPool);
		
		//	If password is coded, resolve it
		if (m_ldapPswd.startsWith("$$")) {
			m_ldapPswd = m_kernal.m_shell.getExtPassword(m_ldapPswd);
		}
		
		//	Parse domain + parts from ldapUser
		String preDomain = "";
		int pos = m_ldapUser.indexOf("\\");
		if (pos > 0) {
			// preDomain excludes the backslash: "CORP\svc" gives "CORP". A leading backslash (pos
			// 0) is ignored the same way.
			preDomain = m_ldapUser.substring(0, pos);
		}
		String postDomain = "";
		pos = m_ldapUser.indexOf("@");
		if (pos > 0) {
			postDomain = m_ldapUser.substring(pos, m_ldapUser.length());
		}
		
		//	Initialize this AFTER kernel is set
		jndiConnect jCon = new jndiConnect(m_ldapUrl, preDomain, postDomain);
		IUserGroups jUsersGroups = null;
		//	JNDI object depends on value of ldapType
		if (m_ldapType.equalsIgnoreCase("ActiveDirectory")) {
			jUsersGroups = new jndiADUserGroups(m_ldapRoot, preDomain, postDomain);
			//	Instantiate user groups cache specific to this manager
			m_userGroups = new UserGroupCache(jCon, jUsersGroups, m_ldapUser, m_ldapPswd);
		} else {
			jUsersGroups = new jndiDefaultUserGroups(m_userRoot, m_userFilter, m_grpRoot, m_grpFilter, m_grpMemberAttr, m_grpIdAttr, m_grpDescrAttr, m_userIdAttr, m_userDescrAttr);
			//	Instantiate user groups cache specific to this manager
			m_userGroups = new UserGroupDefaultCache(jCon, jUsersGroups, m_ldapUser, m_ldapPswd, m_ldapRoot);
		}
		//	Need to instantiate security class extension code
		m_secureClass = new asysSecureClassExt();
		m_secureClass.setSuperGroup(m_superGroup);
		m_secureClass.setAuthMngr(m_ourId);
		m_secureClass.setUnicode(isUnicode, dbType, pre);
		
		//	We use the LDAP specific security code
		m_secure = new ldapAuthSecurity(m_ourId, m_dbPool, m_userGroups, m_secureClass, m_stats);
	}
	
	
	/**
	 * Authorize request token; delegated to the LDAP specific security code.
	 * 
	 */
	public void authorizeTrans(asysTransState st) {
		m_secure.authorizeTrans(st);
	}
	
	
	/**
	 * Return status data (operator page, counters, configuration).
	 * 
	 */
	public asysParmBase handleStatus(asysParmBase statusIn) {
		asysParmNameValue in = (asysParmNameValue) statusIn;
		// The status request is expected to be a name/value parm whose name picks the kind of data
		// returned.
		if (in.m_name.equals("oppage")) {
			return new asysParmNameValue("/servlet/asyservlets.asysOperDataNative", "");
		} else if (in.m_name.equals("counters")) {
			asysParmList l = new asysParmList();
			m_stats.makeList(l);
			return l;
		} else if (in.m_name.equals("config")) {
			asysParmList l = new asysParmList();
			asysParmNameValue row = new asysParmNameValue("User/Group Database", m_dbPool);
			l.add(row);
			return l;
		}
		// Any other status name returns null.
		return null;
	}
	
	
	/**
	 * The LDAP security provider. 
	 * 
	 */
	public void handleTrans(asysTransState st) {
		Object con = st.m_db.getCon(m_dbPool);
		asysParmHashtable p = (asysParmHashtable) st.m_parm;
		String cmd = p.getValue("authcmd");
		
		if (cmd.equals("info")) {							// For Status page
			handleInfo(st);
		} else if (cmd.equals("users")) {
			handleUsers(st, con, p);
		} else if (cmd.equals("getuser")) {
			handleGetUser(st, con, p);
		} else if (cmd.equals("usersattrs")) {
			st.m_state = 8;
			st.m_resData = new asysParmResult();
		} else if (cmd.equals("groups")) {
			handleGroups(st, con, p);
		} else if (cmd.equals("usermembers")) {
			handleUserMembers(st, con, p.getValue("group"));
		} else if (cmd.equals("groupmembers")) {
			handleGroupMembers(st, con, p.getValue("user"));
		} else if (cmd.equals("sclasses")) {
			handleSecureClasses(st, con, p);
		} else if (cmd.equals("sclassesforpriv")) {		// sclasses for priv table ctrl
			m_secure.makeClassResultPriv(st);
			// A result state of 2 is turned into 3. Other states pass through unchanged.
			if (st.m_state == 2) st.m_state = 3;
		} else if (cmd.equals("sclassgrps")) {
			handleSecureClassGroups(st, con, p);
		} else if (cmd.equals("sclassprivs")) {
			handleSecureClassPrivs(st, con, p);
		} else if (cmd.equals("addsclasspriv")) {
			handleAddSecureClassPriv(st, con, p);
		} else if (cmd.equals("delsclasspriv")) {
			handleDeleteSecureClassPriv(st, con, p);
		} else if (cmd.equals("addsclass")) {
			handleAddSecureClass(st, con, p);
		} else if (cmd.equals("updsclass")) {
			handleUpdSecureClass(st, con, p);
		} else if (cmd.equals("delsclass")) {
			handleDeleteSecureClass(st, con, p);
		} else if (cmd.equals("defschanged")) {
			// Cached security class definitions are dropped so the next access reads them again
			// from the tables.
			m_secureClass.clear();
			st.m_state = 8;
		} else {
			//	Unknown command
			st.m_resRcode = 3;
			st.m_resReason = 6450;
			st.m_resDefMsg = "The LDAP security manager received an unknown transaction (%1).";
			st.m_resIns1 = cmd;
			st.m_state = 8;
		}
	}
	
	/**
	 * Return selected information about this authentication manager.
	 * 
	 * @param st
	 */
	private void handleInfo(asysTransState st) {
		asysParmHashtable p = (asysParmHashtable) st.m_parm;
		asysParmResult res = new asysParmResult();
		res.getColumnList().setValues("PROPERTY", "VALUE");
		res.getColumnClass().setValues("", "");
		asysParmVector row;
		//	The standard manager details - always
		row = new asysParmVector();
		row.setValues("Manager Id", m_ourId);
		res.add(row);
		// Without a definition for this manager id, only the id row is returned.
		asysEngines.AuthMngr me = m_shEngineDefs.getAuthMngr(m_ourId);
		if (me != null) {
			row = new asysParmVector();
			row.setValues("Description", me.m_Descr);
			res.add(row);
			row = new asysParmVector();
			row.setValues("Class Id", me.m_AuthMngrClassId);
			res.add(row);
			asysEngines.AuthMngrClass ac = m_shEngineDefs.getAuthMngrClass(me.m_AuthMngrClassId);
			if (ac != null) {
			row = new asysParmVector();
			row.setValues("Class Description", ac.m_Descr);
			res.add(row);
			row = new asysParmVector();
			row.setValues("Admin servlet", ac.m_AdminModule);
			res.add(row);
			}
			
			//	AuthPlugin specific data
			row = new asysParmVector();
			row.setValues("Database Pool", m_dbPool);
			res.add(row);
		}
		st.m_resData = res;
		st.m_state = 8;
	}
	
	/**
	 * Transaction handler for "users".
	 * 
	 * @param st
	 * @param con
	 * @param p
	 */
	private void handleUsers(asysTransState st, Object con, asysParmHashtable p) {
		asysParmResult res = new asysParmResult();
		int ret = m_userGroups.userResults(res);
		if (ret == 0) {
			//	Append a placeholder column to each user row
			for (int i=0; i<res.m_items.size(); i++) {
				asysParmVector row = (asysParmVector) res.m_items.elementAt(i);
				String userId = row.get(2);
				StringBuffer cond = new StringBuffer();
				row.add("??");
			}
		}
		p.setValue("readonly", "1");
		// The readonly flag is set before the results are authorized and filtered with the ADMIN_*
		// token.
		setUserGroupResults(ret, res, st, "ADMIN_*");
	}
	
	/**
	 * Transaction handler for "getuser".
	 * 
	 * @param st
	 * @param con
	 * @param p
	 */
	private void handleGetUser(asysTransState st, Object con, asysParmHashtable p) {
		String user = p.getValue("user");
		asysParmResult res = new asysParmResult();
		asysParmResult retRes = new asysParmResult();
		int ret = m_userGroups.userResults(res);
		if (ret == 0) {
			for (int i=0; i<res.m_items.size(); i++) {
				asysParmVector row = (asysParmVector) res.m_items.elementAt(i);
				String userId = row.get(2);
				// Only the first row with a matching id is returned. With no match, or on an LDAP
				// error, retRes stays empty.
				if (userId.equals(user)) {
					retRes.add(row);
					StringBuffer cond = new StringBuffer();
					row.add("??");
					break;
				}
			}
		}
		p.setValue("readonly", "1");
		setUserGroupResults(ret, retRes, st, "ADMIN_*");
	}
	
	/**
	 * Transaction handler for "groups".
	 * 
	 * @param st
	 * @param con
	 * @param p
	 */
	private void handleGroups(asysTransState st, Object con, asysParmHashtable p) {
		asysParmResult res = new asysParmResult();
		int ret = m_userGroups.groupResults(res);
		p.setValue("readonly", "1");
		setUserGroupResults(ret, res, st, "ADMIN_*");
	}
	
	/**
	 * Transaction handler for "usermembers".
	 * 
	 * @param st
	 * @param con
	 * @param groupId
	 */
	private void handleUserMembers(asysTransState st, Object con, String groupId) {
		asysParmResult res = new asysParmResult();
		int ret = m_userGroups.userMemberResults(res, groupId);
		//	Append a placeholder column to each user row
		if (ret == 0) {
			for (int i=0; i<res.m_items.size(); i++) {
				asysParmVector row = (asysParmVector) res.m_items.elementAt(i);
				String userId = row.get(2);
				StringBuffer cond = new StringBuffer();
				row.add("??");
			}
		}
		setUserGroupResults(ret, res, st, "ADMIN_*");
	}
	
	/**
	 * Transaction handler for "groupmembers".
	 * 
	 * @param st
	 * @param con
	 * @param userId
	 */
	private void handleGroupMembers(asysTransState st, Object con, String userId) {
		asysParmResult res = new asysParmResult();
		int ret = m_userGroups.groupMemberResults(res, userId);
		setUserGroupResults(ret, res, st, "ADMIN_*");
	}
	
	/**
	 * Transaction handler for "sclasses".
	 * 
	 * @param st
	 * @param con
	 * @param p
	 */
	private void handleSecureClasses(asysTransState st, Object con, asysParmHashtable p) {
		asysParmResult res = new asysParmResult();
		int ret = m_secureClass.sclassResults(con, res);
		setSecureClassResults(ret, res, st, "ADMIN_*");
	}
	
	/**
	 * Transaction handler for "sclassgrps".
	 * 
	 * @param st
	 * @param con
	 * @param p
	 */
	private void handleSecureClassGroups(asysTransState st, Object con, asysParmHashtable p) {
		String classId = p.getValue("classid");
		Vector grps = new Vector();
		int ret = m_secureClass.sclassGroups(classId, con, grps);
		// With an empty access string this only records the outcome. On ret 0 the state and data
		// are replaced by the group lookup below. On ret 3 or 4 the error state set here is what
		// remains.
		setSecureClassResults(ret, null, st, "");
		if (ret == 0) {
			//	We got valid groups - get "real group results"
			asysParmResult res = new asysParmResult();
			ret = m_userGroups.groupResults(grps, res);
			setUserGroupResults(ret, res, st, "ADMIN_*");
		}
	}
	
	/**
	 * Transaction handler for "sclassprivs".
	 * 
	 * @param st
	 * @param con
	 * @param p
	 */
	private void handleSecureClassPrivs(asysTransState st, Object con, asysParmHashtable p) {
		String classId = p.getValue("classid");
		String groupId = p.getValue("groupid");
		asysParmResult res = new asysParmResult();
		int ret = m_secureClass.sclassGroupPrivs(classId, groupId, con, res);
		setSecureClassResults(ret, res, st, "");
	}
	
	/**
	 * Transaction handler for "addsclass".
	 * 
	 * @param st
	 * @param con
	 * @param p
	 */
	private void handleAddSecureClass(asysTransState st, Object con, asysParmHashtable p) {
		String classId = p.getValue("classid");
		String descr = p.getValue("descr");
		String type = p.getValue("type");
		String parms = p.getValue("sclass");
		//	This is a protected operation, verify before proceeding
		if (checkSClassAdminLevel(st, parms, "ADMIN_CREATE", false, null)) {
			// The type must be a numeric string: Integer.parseInt throws on null or non-numeric
			// input before anything is written.
			int ret = m_secureClass.addSClass(classId, descr, Integer.parseInt(type), parms, con);
			setSecureClassResults(ret, null, st, "");
			if (ret == 0) {
				// Commit and change notification happen only on ret 0. Any other code rolls the
				// pool back.
				st.setPoolCommit(m_dbPool);
				notifyChange("LDAP", "", "");
			} else {
				st.setPoolRollback(m_dbPool);
			}
		}
	}
	
	/**
	 * Transaction handler for "updsclass".
	 * 
	 * @param st
	 * @param con
	 * @param p
	 */
	private void handleUpdSecureClass(asysTransState st, Object con, asysParmHashtable p) {
		String classId = p.getValue("classid");
		String descr = p.getValue("descr");
		String parms = p.getValue("sclass");
		//	This is a protected operation, verify before proceeding
		StringBuffer oldAdminSC = new StringBuffer();
		// The change check runs only if the admin level check passed, because it relies on
		// oldAdminSC, which the first call fills.
		if (checkSClassAdminLevel(st, classId, "ADMIN_UPDATE", true, oldAdminSC) && checkChangeSClass(st, oldAdminSC.toString(), parms)) {
			int ret = m_secureClass.updateSClass(con, classId, descr, parms);
			setSecureClassResults(ret, null, st, "");
			if (ret == 0) {
				st.setPoolCommit(m_dbPool);
				notifyChange("LDAP", "", "");
			} else {
				st.setPoolRollback(m_dbPool);
			}
		}
	}
	
	/**
	 * Transaction handler for "delsclass".
	 * 
	 * @param st
	 * @param con
	 * @param p
	 */
	private void handleDeleteSecureClass(asysTransState st, Object con, asysParmHashtable p) {
		String classId = p.getValue("classid");
		//	This is a protected operation, verify before proceeding
		if (checkSClassAdminLevel(st, classId, "ADMIN_DELETE", true, null)) {
			int ret = m_secureClass.deleteSClass(classId, con);
			setSecureClassResults(ret, null, st, "");
			if (ret == 0) {
				st.setPoolCommit(m_dbPool);
				notifyChange("LDAP", "", "");
			} else {
				st.setPoolRollback(m_dbPool);
			}
		}
	}
	
	/**
	 * Transaction handler for "addsclasspriv".
	 * 
	 * @param st
	 * @param con
	 * @param p
	 */
	private void handleAddSecureClassPriv(asysTransState st, Object con, asysParmHashtable p) {
		String classId = p.getValue("classid");
		String groupId = p.getValue("groupid");
		String priv = p.getValue("priv");
		//	This is a protected operation, verify before proceeding
		if (checkSClassAdminLevel(st, classId, "ADMIN_GRANT", true, null)) {
			int ret = m_secureClass.addSClassPriv(classId, groupId, priv, con);
			setSecureClassResults(ret, null, st, "");
			if (ret == 0) {
				st.setPoolCommit(m_dbPool);
				notifyChange("LDAP", "", "");
			} else {
				st.setPoolRollback(m_dbPool);
			}
		}
	}
	
	/**
	 * Transaction handler for "delsclasspriv".
	 * 
	 * @param st
	 * @param con
	 * @param p
	 */
	private void handleDeleteSecureClassPriv(asysTransState st, Object con, asysParmHashtable p) {
		String classId = p.getValue("classid");
		String groupId = p.getValue("groupid");
		String priv = p.getValue("priv");
		//	This is a protected operation, verify before proceeding
		if (checkSClassAdminLevel(st, classId, "ADMIN_GRANT", true, null)) {
			int ret = m_secureClass.deleteSClassPriv(classId, groupId, priv, con);
			setSecureClassResults(ret, null, st, "");
			if (ret == 0) {
				st.setPoolCommit(m_dbPool);
				notifyChange("LDAP", "", "");
			} else {
				st.setPoolRollback(m_dbPool);
			}
		}
	}
	
	/**
	 * Set the results for the transaction. Check for errors and set up an LDAP error response.
	 * 
	 * @param ret
	 * @param res
	 * @param st
	 * @param access
	 */
	private void setUserGroupResults(int ret, asysParmResult res, asysTransState st, String access) {
		// Only ret 3 is treated as an LDAP error. Every other code delivers res as the result,
		// even when it is null.
		if (ret == UserGroupCache.DBERROR) {
			st.m_resRcode = 3;
			st.m_resReason = 6451;
			st.m_resDefMsg = "Error accessing the LDAP user or group sources (%1).";
			// The LDAP error text is passed through validUnicode before being used as the message
			// insert.
			st.m_resIns1 = asysParmBase.validUnicode(m_userGroups.m_lastError);
			st.m_state = 8;
		} else {
			st.m_state = 8;
			st.m_resData = res;
			// The filter token and re-authorization happen only when there is a result and an
			// access name. Mutating handlers pass "" to skip both.
			if (res != null && !access.equals("")) {
				st.m_auth.addFilterResToken(access);
				m_secure.authorizeTrans(st);
			}
		}
	}
	
	/**
	 * Set the results for the transaction. Check for errors and set up a DB wait
	 * or a DB error response.
	 * 
	 * @param ret
	 * @param res
	 * @param st
	 * @param access
	 */
	private void setSecureClassResults(int ret, asysParmResult res, asysTransState st, String access) {
		if (ret == asysSecureClassExt.NEEDCON) {
			//	This is generally a pooled database error
			st.m_state = 3;
			st.m_db.m_needPool = m_dbPool;
		} else if (ret == asysSecureClassExt.DBERROR) {
			//	SQL error in accessing the external tables
			st.m_resRcode = 3;
			st.m_resReason = 6452;
			st.m_resDefMsg = "Error accessing the external security class tables (%1).";
			st.m_resIns1 = m_secureClass.m_lastError;
			st.m_state = 8;
		} else {
			st.m_resData = res;
			st.m_state = 8;
			if (res != null && !access.equals("")) {
				st.m_auth.addFilterResToken(access);
				m_secure.authorizeTrans(st);
			}
		}
	}

	/**
	 * When creating or deleting/updating security classes, the user needs specific
	 * admin access in order to be able to do that.
	 * 
	 * @param st
	 * @param sClassOrClassId
	 * @param admin
	 * @param getAdmin - if true, sClassOrClassId is a class id whose admin class is looked up;
	 *   otherwise sClassOrClassId is itself the admin class
	 * @param adminRet - if not null, receives the admin class found
	 * @return
	 */
	private boolean checkSClassAdminLevel(asysTransState st, String sClassOrClassId, String admin, boolean getAdmin, StringBuffer adminRet) {
		StringBuffer err = new StringBuffer();
		boolean okContinue = false;
		Object con = st.m_db.getCon(m_dbPool);
		String adminSClass = "";
		if (getAdmin) {
			//	Need to find what admin sclass is for this class id
			adminSClass = m_secureClass.getAdminSClass(con, sClassOrClassId, err);
			if (adminRet != null) adminRet.append(adminSClass);
		} else {
			//	Here, the adminSClass is the parms
			adminSClass = sClassOrClassId;
		}
		// If the lookup returns both a class and an error text, none of the branches applies:
		// state is left as is and false is returned.
		if (adminSClass.length() != 0 && err.length() == 0) {
			//	Found the admin class; authorize unless the user already holds the token
			if (st.m_auth.getAccessToken(adminSClass, admin) == null) {
				st.m_auth.addAccessToken(adminSClass, admin);
				m_secure.authorizeTrans(st);
				if (st.m_state == 6) okContinue = true;
			} else {
				okContinue = true;
			}
		} else if (adminSClass.length() == 0 && err.length() > 0) {
			//	Error looking up the admin class
			setSecureClassResults(3, null, st, "");
		} else if (adminSClass.length() == 0 && err.length() == 0) {
			//	No class record was found for the class id
			setSecureClassResults(2, null, st, "");
		}
		return okContinue;
	}
	
	/**
	 * When the admin class of an existing class changes, the user needs access
	 * to delete the old one and create the new one. Missing tokens are added
	 * and the transaction is flagged for authorization.
	 * 
	 * @param st
	 * @param oldSClass
	 * @param newSClass
	 * @return
	 */
	private boolean checkChangeSClass(asysTransState st, String oldSClass, String newSClass) {
		boolean okContinue = true;
		// Keeping the same admin class needs no extra tokens. When it changes, both missing tokens
		// may be added in one pass before the transaction is sent back for authorization in state
		// 7.
		if (!oldSClass.equals(newSClass)) {
			//	Need to confirm the delete or create, or both...
			if (st.m_auth.getAccessToken(oldSClass, "ADMIN_DELETE") == null) {
				//	Need to authorize
				st.m_auth.addAccessToken(oldSClass, "ADMIN_DELETE");
				st.m_state = 7;
				okContinue = false;
			}
			if (st.m_auth.getAccessToken(newSClass, "ADMIN_CREATE") == null) {
				//	Need to authorize
				st.m_auth.addAccessToken(newSClass, "ADMIN_CREATE");
				st.m_state = 7;
				okContinue = false;
			}
		}
		return okContinue;
	}
	
	
}
