package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysAgentDbAuthNull;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.asysProfile;
import com.melrelix.agents.data.asysadmin.asysSecureClass;
import com.melrelix.agents.data.asysadmin.asysUsersGroups;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysPassword;
import com.melrelix.util.asysPlainCounter;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the native <code>AUTHMNGR</code> instance type which serves as a security manager
 * for users and groups defined by the gateway.  This, in turn, calls the
 * security manager for <code>SECURITY</code> instances for security decisions.
 */
public class nativeAuth extends asysAgentDbAuthNull
{
/**
 * Overridden to implement the reading of the parameters from the settings.
 *
 * @param name		Name of the parameter
 * @param attrs		Attributes on that parameter as a hashtable
 */
 public void startParms(String name, Hashtable attrs)
 {
	if (name.equals("AUTHMNGR"))
	{
		String pool = (String)attrs.get("DBPOOL");
		if ((pool != null) && (pool.length() > 0))
			m_dbPool = pool;

		// These values aren't required
		try
		{
			String parm = (String)attrs.get("PSWDTRIES");
			if ((parm != null) && (parm.length() > 0))
				m_pswdTries = Integer.parseInt(parm);
			parm = (String)attrs.get("PSWDTIME");
			if ((parm != null) && (parm.length() > 0))
				m_pswdTime = Integer.parseInt(parm);

			parm = (String)attrs.get("SORTGROUP");
			if ((parm != null) && (parm.length() > 0))
				m_sortGroupMembers = parm;
		}
		catch(Exception e) {}

		String pfile = (String)attrs.get("PSWDFILE");
		if ((pfile != null) && (pfile.length() > 0))
			m_pswdFile = pfile;
	}
 }

/**
 * Overridden to set up any internal class structures that need to be
 * done based on the settings from the XML parsing.
 *
 * @param id		Id of the agent
 * @param mainPool 	name of the main pool needed as a default for the AGENT instance
 * @param engs		Reference to classes automatically decoded
 * @param mainCon 	Object reference to the main database connector for<br>
 						internal functions
 */
 public void initialize(String id, String mainPool, asysEngines engs,
  						Object mainCon)
 {
	super.initialize(id, mainPool, engs, mainCon);

	if (m_dbPool.length() == 0)
		m_dbPool = m_mainPool;

	m_pswd = new asysPassword();
	if (m_pswd.getLastErrorCode() != 0)
	{
		m_log.logMessage(6760,
			"Error loading or initializing the password control class (ErrCode=%1, %2).  No users can access information through the gateway until the problem is resolved.",
			Integer.toString(m_pswd.getLastErrorCode()), m_pswd.getLastErrorMsg());
	}
	else if (m_pswd.setPasswordFile(m_pswdFile) != 0)
	{
		m_log.logMessage(6760,
			"Error loading or initializing the password control class (ErrCode=%1, %2).  No users can access information through the gateway until the problem is resolved.",
			Integer.toString(m_pswd.getLastErrorCode()), m_pswd.getLastErrorMsg());
	}

	m_secure = new nativeAuthSecurity(this, m_ourId, m_dbPool, m_userGroups,
		m_secureClass, m_pswd, m_stats, m_pswdTries, m_pswdTime);

	m_stats.update("Total Checks", 0);
	m_stats.update("Failed User Validations", 0);
	m_stats.update("Failed Authorizations", 0);
	m_stats.update("Results Filtered", 0);
 }

/**
 * Overridden to intercept the kernal setting during intialization.  Once here,
 * the unicode settings for connection pools are read because some of the
 * routes work with unicode data.
 *
 * @param k		Reference to the kernal class
 */
 public void setKernal(asysAgentDbKernal k)
 {
	super.setKernal(k);

	boolean isUnicode = m_kernal.isUnicodeConnect(m_dbPool);
	int dbType = m_kernal.getDbType(m_dbPool);
	String pre = m_kernal.getDbTablePrefix(m_dbPool);
	m_userGroups.setUnicode(isUnicode, dbType, pre);
	m_userGroups.setSortGroup(m_sortGroupMembers);
	m_secureClass.setUnicode(isUnicode, dbType, pre);
	m_profiles.setUnicode(isUnicode, dbType, pre);
 }

/**
 * Overridden so that when inbound translations occur, this is given the chance to
 * authorize the current user against the requested data service.
 *
 * @param ts		Transaction state shell for this translation
 */
 public void	authorizeTrans(asysTransState ts)
 {
 	m_secure.authorizeTrans(ts);
 }

/**
 * Intercepts status operations before the agent looks at them
 *
 * @param priv		The incoming message
 * @return		Message to return, or null if nothing is to happen
 */
 public asysParmBase handleStatus(asysParmBase priv)
 {
	// Check to see what the query is about
	asysParmNameValue in = (asysParmNameValue)priv;

	if (in.m_name.equals("oppage"))
	{
		return new asysParmNameValue("/servlet/asyservlets.asysOperDataNative", "");
	}
	if (in.m_name.equals("counters"))
	{
		asysParmList l = new asysParmList();
		m_stats.makeList(l);
		return l;
	}
	if (in.m_name.equals("config"))
	{
		asysParmList l = new asysParmList();
		asysParmNameValue row = new asysParmNameValue("User/Group Database", m_dbPool);
		l.add(row);
		row = new asysParmNameValue("Password File", m_pswdFile);
		l.add(row);
		return l;
	}
		// we didn't recognize this request
	return null;
 }

/**
 * Implements any translations that can be done out of the control loop.
 *
 * @param ts		Transaction state shell for this translation
 */
 public void	handleTrans(asysTransState ts)
 {
	Object con = ts.m_db.getCon(m_dbPool);
	asysParmHashtable p = (asysParmHashtable)ts.m_parm;

	String authCmd = p.getValue("authcmd");
	if (authCmd.equals("info"))
		handleInfo(ts);
	else if (authCmd.equals("users"))
		handleUsers(ts, con);
	else if (authCmd.equals("getuser"))
		handleGetUser(ts, con);
	else if (authCmd.equals("usersattrs"))
		handleUserAttrs(ts, con, p);
	else if (authCmd.equals("adduser"))
		handleAddUser(ts, con, p);
	else if (authCmd.equals("upduser"))
		handleUpdUser(ts, con, p);
	else if (authCmd.equals("adduserattr"))
		handleAddUserAttr(ts, con, p);
	else if (authCmd.equals("deluserattr"))
		handleDelUserAttr(ts, con, p);
	else if (authCmd.equals("deluser"))
		handleDelUser(ts, con, p);
	else if (authCmd.equals("groups"))
		handleGroups(ts, con);
	else if (authCmd.equals("addgroup"))
		handleAddGroup(ts, con, p);
	else if (authCmd.equals("addgroupattr"))
		handleAddGroupAttr(ts, con, p);
	else if (authCmd.equals("updgroup"))
		handleUpdGroup(ts, con, p);
	else if (authCmd.equals("delgroup"))
		handleDelGroup(ts, con, p);
	else if (authCmd.equals("delgroupattr"))
		handleDelGroupAttr(ts, con, p);
	else if (authCmd.equals("groupattrs"))
		handleGroupAttrs(ts, con, p);
	else if (authCmd.equals("usermembers"))
		handleUserMembers(ts, con, p.getValue("group"));
	else if (authCmd.equals("groupmembers"))
		handleGroupMembers(ts, con, p.getValue("user"));
	else if (authCmd.equals("addusergrp"))
		handleAddUserGroup(ts, con, p);
	else if (authCmd.equals("delusergrp"))
		handleDelUserGroup(ts, con, p);
	else if (authCmd.equals("sclasses"))
		handleSecureClasses(ts, con, p);
	else if (authCmd.equals("sclassesforpriv"))
	{
		m_secure.makeClassResultPriv(ts);
		if (ts.m_state == 2)
			ts.m_state = 3;
	}
	else if (authCmd.equals("sclassgrps"))
		handleSecureClassGroups(ts, con, p);
	else if (authCmd.equals("sclassprivs"))
		handleSecureClassPrivs(ts, con, p);
	else if (authCmd.equals("addsclasspriv"))
		handleAddSecureClassPriv(ts, con, p);
	else if (authCmd.equals("delsclasspriv"))
		handleDeleteSecureClassPriv(ts, con, p);
	else if (authCmd.equals("addsclass"))
		handleAddSecureClass(ts, con, p);
	else if (authCmd.equals("updsclass"))
		handleUpdSecureClass(ts, con, p);
	else if (authCmd.equals("delsclass"))
		handleDeleteSecureClass(ts, con, p);
	else if (authCmd.equals("profiles"))
		handleProfiles(ts, con);
	else if (authCmd.equals("defschanged"))
	{
		m_userGroups.clear();
		ts.m_state = 8;
	}
	else if (authCmd.equals("usr_updpswd"))
		handleUserUpdPswd(ts, con, p);
	else
	{
		ts.m_resRcode = 3;
		ts.m_resReason = 6600;
		ts.m_resDefMsg = "The security manager received an unknown transaction (%1).";
		ts.m_resIns1 = authCmd;
		ts.m_state = 8;
	}
 }

/**
 * Handles the <b>informational</b> calls into the security manager.
 */
 private void handleInfo(asysTransState ts)
 {
	asysParmHashtable p = (asysParmHashtable)ts.m_parm;
	asysParmResult res = new asysParmResult();
	res.getColumnList().setValues("PROPERTY", "VALUE");
	res.getColumnClass().setValues("", "");

	asysParmVector row = new asysParmVector();
	row.setValues("Manager Id", m_ourId);
	res.add(row);

	asysEngines.AuthMngr me = m_shEngineDefs.getAuthMngr(m_ourId);
	if (me != null)
	{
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

		row = new asysParmVector();
		row.setValues("Database Pool", m_dbPool);
		res.add(row);
	}

	ts.m_resData = res;
	ts.m_state = 8;
 }

/**
 * Handles the <b>getusers</b> call out to the native database agent.
 */
 private void handleUsers(asysTransState ts, Object con)
 {
	asysParmResult res = new asysParmResult();
	int ret = m_userGroups.userResults(con, res);
	if (ret == 0)
	{
		// The admin users' format ends with a password column: it goes back empty, so that no
		// stored password is sent out (an update that sends it back empty keeps the password).

		for (int i = 0; i < res.m_items.size(); i++)
		{
			asysParmVector row = (asysParmVector)res.m_items.elementAt(i);
			row.add("");
		}
	}
	setUserGroupResults(ret, res, ts, "ADMIN_*");
 }

/**
 * Handles the <b>getuser</b> call out to the native database agent.
 */
 private void handleGetUser(asysTransState ts, Object con)
 {
	asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
	String user = p.getValue("user");

	asysParmResult res = new asysParmResult();
	asysParmResult retRes = new asysParmResult();
	int ret = m_userGroups.userResults(con, res);
	if (ret == 0)
	{
		// The admin users' format ends with a password column: it goes back empty, as in
		// handleUsers.

		boolean found = false;
		for (int i = 0; i < res.m_items.size(); i++)
		{
			asysParmVector row = (asysParmVector)res.m_items.elementAt(i);
			String userId = row.get(2);
			if (userId.equals(user))
			{
				row.add("");

				retRes.add(row);
				break;
			}
		}
	}
	setUserGroupResults(ret, retRes, ts, "ADMIN_*");
 }

/**
 * Used when a new user is to be added.
 */
 private void handleAddUser(asysTransState ts, Object con, asysParmHashtable p)
 {
	String adminSClass = p.getValue("sclass");
	if (checkUserAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null))
	{
		int ret = m_userGroups.addUser(con, p.getValue("userid"), p.getValue("descr"),
				Integer.parseInt(p.getValue("pri")), adminSClass);
		setUserGroupResults(ret, null, ts, "");
		if (ret == 0)
		{
			// Create the user id in the password controller
			ret = m_pswd.create(p.getValue("userid"), p.getValue("pswd"));
			if (ret == 0)
			{
				ts.setPoolCommit(m_dbPool);
				// Something changed in the manager definitions
				notifyChange("XVARM", "", "");
			}
			else
			{
				ts.setAllPoolRollback();
				ts.m_resRcode = 3;
				ts.m_resReason = 6763;
				ts.m_resDefMsg = "An internal error %1 creating or updating a user password.";
				ts.m_resIns1 = Integer.toString(ret);
				ts.m_state = 8;
			}
		}
		else
			ts.setPoolRollback(m_dbPool);
	}
 }

/**
 * Handles the <b>addUserAttr</b> call out to the native database agent.
 */
 private void handleAddUserAttr(asysTransState ts, Object con, asysParmHashtable p)
 {
	// Check permissions for updating this user
	String id = p.getValue("userid");
	StringBuffer oldSClass = new StringBuffer();
	if (checkUserAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass))
	{
		String attr = p.getValue("attr");
		if ((attr == null) || (attr.equals("")))
		{
			// No attribute name, so this is an external attribute
			// check for two names in the parent
			String tblName = p.getValue("tblname");
			String record = p.getValue("record");
			if ((tblName != null) && (!tblName.equals("")) &&
				(record != null) && (!record.equals("")))
			{
				String cols[] = record.split("#%%#");
				Hashtable records = new Hashtable(cols.length);
				for (int i = 0; i < cols.length; i++)
				{
					String tmp[] = cols[i].split("#::#", -1);
					records.put(tmp[0], tmp[1]);
				}
				int ret = m_userGroups.addUserAttrImmediate(con, p.getValue("userid"), tblName, records);
				setUserGroupResults(ret, null, ts, "");
				if (ret == 0)
					ts.setPoolCommit(m_dbPool);
				else
					ts.setPoolRollback(m_dbPool);
			}
		}
		else
		{
			int ret = m_userGroups.addUserAttr(con, p.getValue("userid"), p.getValue("attr"), p.getValue("value"));
			setUserGroupResults(ret, null, ts, "");
			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
 }

/**
 * Used when a user is to be updated.  The parameters were passed in from the servlet so they
 * could be counted on (like valid user) by now.
 */
 private void handleUpdUser(asysTransState ts, Object con, asysParmHashtable p)
 {
	// Check permissions for updating this user
	String id = p.getValue("userid");
	StringBuffer oldSClass = new StringBuffer();
	if (checkUserAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass) &&
		nativeUtils.checkChangeSClass(ts, oldSClass.toString(), p.getValue("sclass")))
	{
		StringBuffer pswd = new StringBuffer();
		int ret = m_pswd.getPswd(id, pswd);
		boolean pswdChanged = false;
		if (ret == 0)
		{
			// The user lists send the password back empty: an empty one keeps the stored one.
			if (p.getValue("pswd").length() > 0 && !p.getValue("pswd").equals(pswd.toString()))
				pswdChanged = true;
		}
		else
		{
			if (ret != 105)
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6763;
				ts.m_resDefMsg = "An internal error %1 creating or updating a user password.";
				ts.m_resIns1 = Integer.toString(ret);
				ts.m_state = 8;
				return;
			}
			pswdChanged = true;
		}

		ret = m_userGroups.updateUser(con, id, p.getValue("descr"), Integer.parseInt(p.getValue("pri")),
			p.getValue("sclass"), pswdChanged);
		setUserGroupResults(ret, null, ts, "");
		if (ret == 0)
		{
			if (pswdChanged)
				ret = m_pswd.update(id, p.getValue("pswd"));
			else
				ret = 0;

			if (ret == 0)
			{
				ts.setPoolCommit(m_dbPool);
				// This significantly changed the manager definitions, so update a file
				notifyChange("XVARM", "", "");
			}
			else
			{
				ts.setAllPoolRollback();
				ts.m_resRcode = 3;
				ts.m_resReason = 6763;
				ts.m_resDefMsg = "An internal error %1 creating or updating a user password.";
				ts.m_resIns1 = Integer.toString(ret);
				ts.m_state = 8;
			}
		}
		else
			ts.setPoolRollback(m_dbPool);
	}
 }

/**
 * Used when a user is to be removed.  The parameters were passed in from the servlet so they
 * could be counted on (like valid user) by now.
 */
 private void handleDelUser(asysTransState ts, Object con, asysParmHashtable p)
 {
	// Check permissions for updating this user
	String id = p.getValue("userid");
	if (checkUserAdminLevel(ts, id, "ADMIN_DELETE", true, null))
	{
		int ret = m_userGroups.deleteUser(con, id, p.getValue("tblname"));
		setUserGroupResults(ret, null, ts, "");
		if (ret == 0)
		{
			ts.setPoolCommit(m_dbPool);
			m_pswd.delete(id);

			// This significantly changed the manager definitions, so update a file
			notifyChange("XVARM", "", "");
		}
		else
			ts.setPoolRollback(m_dbPool);
	}
 }

/**
 * Handles the <b>getuserattrs</b> call out to the native database agent.
 */
 private void handleUserAttrs(asysTransState ts, Object con, asysParmHashtable p)
 {
	asysParmResult res = new asysParmResult();
	String tblname = p.getValue("tblname");
	int ret = 0;
	if ((tblname == null) || (tblname.equals("")))
		ret = m_userGroups.userAttrsResults(con, p.getValue("userid"), res);
	else
		ret = m_userGroups.userAttrsResults(con, p.getValue("userid"), p.getValue("tblname"), res);
	setUserGroupResults(ret, res, ts, "ADMIN_*");
 }

/**
 * Handles the <b>delUserAttr</b> call out to the native database agent.
 */
 private void handleDelUserAttr(asysTransState ts, Object con, asysParmHashtable p)
 {
	String id = p.getValue("userid");
	String attr = p.getValue("attr");
	String tblName = p.getValue("tblname");
	if (checkUserAdminLevel(ts, id, "ADMIN_DELETE", true, null))
	{
		int ret = 0;
		if ((attr != null) && (!attr.equals("")))
			ret = m_userGroups.deleteUserAttr(con, id, attr);
		else if ((tblName != null) && (!tblName.equals("")))
			ret = m_userGroups.deleteUserExtAttr(con, id, tblName);

		setUserGroupResults(ret, null, ts, "");
		if (ret == 0)
			ts.setPoolCommit(m_dbPool);
		else
			ts.setPoolRollback(m_dbPool);
	}
 }

/**
 * Handles the <b>addusertogroup</b> call out to the native database agent.
 */
 private void handleAddUserGroup(asysTransState ts, Object con, asysParmHashtable p)
 {
	String gid = p.getValue("groupid");
	if (checkGroupAdminLevel(ts, gid, "ADMIN_UPDATE", true, null))
	{
		// Perform the operation
		StringBuffer err = new StringBuffer();
		String userId = p.getValue("userid");
		boolean userFound = m_userGroups.userRecord(con, userId, err);
		if (userFound == false)
		{
			// Un-expected
			if (err.length() > 0)
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6601;
				ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				return;
			}
			ts.m_state = 3;
			ts.m_db.m_needPool = m_dbPool;
			return;
		}

		// Make sure that this definition isn't already set up in this group
		Vector groups = new Vector();
		int ret = m_userGroups.groupMembers(con, userId, groups);
		if (ret == 0)
		{
			// Set up the message so that the data tells about the error
			// if necessary
			boolean inGroup = false;
			for (int i = 0; i < groups.size(); i++)
			{
				String grp = (String)groups.elementAt(i);
				if (grp.equals(gid))
				{
					inGroup = true;
					break;
				}
			}

			if (inGroup)
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6608;
				ts.m_resDefMsg = "The user %1 is already in the group %2.";
				ts.m_resIns1 = userId;
				ts.m_resIns2 = gid;
				ts.m_state = 8;
				return;
			}
			else
			{
				// Group didn't already exist, so add the new group to
				// the set of groups for this user
				ret = m_userGroups.addUserToGroup(con, userId, gid);
				setUserGroupResults(ret, null, ts, "");
				if (ret == 0)
				{
					ts.setPoolCommit(m_dbPool);

					// This can have a big impact on how definitions are handled,
					// so update the XVARM file
					notifyChange("XVARM", "", "");
				}
				else
					ts.setPoolRollback(m_dbPool);
			}
		}
		else
		{
			setUserGroupResults(ret, null, ts, "");
			ts.setPoolRollback(m_dbPool);
		}
	}
 }

/**
 * Handles the <b>delusergroup</b> call out to the native database agent.
 */
 private void handleDelUserGroup(asysTransState ts, Object con, asysParmHashtable p)
 {
	String gid = p.getValue("groupid");
	if (checkGroupAdminLevel(ts, gid, "ADMIN_UPDATE", true, null))
	{
		int ret = m_userGroups.deleteUserFromGroup(con, p.getValue("userid"), gid);
		setUserGroupResults(ret, null, ts, "");
		if (ret == 0)
		{
			ts.setPoolCommit(m_dbPool);

			// This can have a big impact on how definitions are handled,
			// so update the XVARM file
			notifyChange("XVARM", "", "");
		}
		else
			ts.setPoolRollback(m_dbPool);
	}
 }

/**
 * Handles the <b>getgroups</b> call out to the native database agent.
 */
 private void handleGroups(asysTransState ts, Object con)
 {
	asysParmResult res = new asysParmResult();
	int ret = m_userGroups.groupResults(con, res);
	setUserGroupResults(ret, res, ts, "ADMIN_*");
 }

/**
 * Handles the <b>getgroupattrs</b> call out to the native database agent.
 */
 private void handleGroupAttrs(asysTransState ts, Object con, asysParmHashtable p)
 {
	asysParmResult res = new asysParmResult();
	String tblname = p.getValue("tblname");
	int ret = 0;
	if ((tblname != null) && (!tblname.equals("")))
		ret = m_userGroups.groupAttrsResults(con, p.getValue("groupid"), p.getValue("tblname"), res);

	setUserGroupResults(ret, res, ts, "ADMIN_*");
 }

/**
 * Used when a new group is to be added.
 */
 private void handleAddGroup(asysTransState ts, Object con, asysParmHashtable p)
 {
	String adminSClass = p.getValue("sclass");
	if (checkGroupAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null))
	{
		int ret = m_userGroups.addGroup(con, p.getValue("groupid"), p.getValue("descr"), adminSClass);
		setUserGroupResults(ret, null, ts, "");
		if (ret == 0)
		{
			ts.setPoolCommit(m_dbPool);
			// Something changed in the manager definitions
			notifyChange("XVARM", "", "");
		}
		else
			ts.setPoolRollback(m_dbPool);
	}
 }

/**
 * Used when a new group attribute is added.
 */
 private void handleAddGroupAttr(asysTransState ts, Object con, asysParmHashtable p)
 {
	String tblName = p.getValue("tblname");
	if ((tblName != null) && (!tblName.equals("")) &&
		checkGroupAdminLevel(ts, p.getValue("groupid"), "ADMIN_UPDATE", true, null))
	{
		String record = p.getValue("record");
		if ((record != null) && (!record.equals("")))
		{
			String cols[] = record.split("#%%#");
			Hashtable records = new Hashtable(cols.length);
			for (int i = 0; i < cols.length; i++)
			{
				String tmp[] = cols[i].split("#::#", -1);
				records.put(tmp[0], tmp[1]);
			}
			int ret = m_userGroups.addGroupAttrImmediate(con, p.getValue("groupid"), tblName, records);
			setUserGroupResults(ret, null, ts, "");
			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
 }

/**
 * Used when a group is to be updated.  The parameters were passed in from the servlet so they
 * could be counted on (like valid group) by now.
 */
 private void handleUpdGroup(asysTransState ts, Object con, asysParmHashtable p)
 {
	String gid = p.getValue("groupid");
	StringBuffer oldSClass = new StringBuffer();
	if (checkGroupAdminLevel(ts, gid, "ADMIN_UPDATE", true, oldSClass) &&
		nativeUtils.checkChangeSClass(ts, oldSClass.toString(), p.getValue("sclass")))
	{
		int ret = m_userGroups.updateGroup(con, gid, p.getValue("descr"), p.getValue("sclass"));
		setUserGroupResults(ret, null, ts, "");
		if (ret == 0)
		{
			ts.setPoolCommit(m_dbPool);

			// This significantly changed the manager definitions, so update a file
			notifyChange("XVARM", "", "");
		}
		else
			ts.setPoolRollback(m_dbPool);
	}
 }

/**
 * Used when a group is to be removed.  The parameters were passed in from the servlet so they
 * could be counted on (like valid groups) by now.  A part of the delete is removing all
 * the privileges from the group too.
 */
 private void handleDelGroup(asysTransState ts, Object con, asysParmHashtable p)
 {
	// Check permissions for updating this group
	String groupid = p.getValue("groupid");
	if (checkGroupAdminLevel(ts, groupid, "ADMIN_DELETE", true, null))
	{
		// Remove any privileges defined for this group
		int ret = m_secureClass.deleteAllGroupPrivs(groupid, con);
		setSecureClassResults(ret, null, ts, "");
		if (ret == 0)
		{
			// Now delete just the group entry itself
			ret = m_userGroups.deleteGroup(con, groupid, p.getValue("tblname"));
			setUserGroupResults(ret, null, ts, "");
			if (ret == 0)
			{
				ts.setPoolCommit(m_dbPool);

				// This significantly changed the manager definitions, so update a file
				notifyChange("XVARM", "", "");
			}
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
 }

/**
 * Used when a group attribute is to be removed.
 */
 private void handleDelGroupAttr(asysTransState ts, Object con, asysParmHashtable p)
 {
	String id = p.getValue("groupid");
	String tblName = p.getValue("tblname");
	if (!checkGroupAdminLevel(ts, id, "ADMIN_DELETE", true, null))
		return;
	int ret = 0;
	if ((tblName != null) && (!tblName.equals("")))
		ret = m_userGroups.deleteGroupExtAttr(con, id, tblName);
	setUserGroupResults(ret, null, ts, "");
	if (ret == 0)
		ts.setPoolCommit(m_dbPool);
	else
		ts.setPoolRollback(m_dbPool);
 }

/**
 * Handles the <b>usersingroup</b> call out to the native database agent.
 */
 private void handleUserMembers(asysTransState ts, Object con, String group)
 {
	asysParmResult res = new asysParmResult();
	int ret = m_userGroups.userMemberResults(con, res, group);
	if (ret == 0)
	{
		// The admin users' format ends with a password column: it goes back empty, so that no
		// stored password is sent out (an update that sends it back empty keeps the password).

		for (int i = 0; i < res.m_items.size(); i++)
		{
			asysParmVector row = (asysParmVector)res.m_items.elementAt(i);
			row.add("");
		}
	}
	setUserGroupResults(ret, res, ts, "ADMIN_*");
 }

/**
 * Handles the <b>groupsforuser</b> call out to the native database agent.
 */
 private void handleGroupMembers(asysTransState ts, Object con, String user)
 {
	asysParmResult res = new asysParmResult();
	int ret = m_userGroups.groupMemberResults(con, res, user);
	setUserGroupResults(ret, res, ts, "ADMIN_*");
 }

/**
 * Handles the <b>sclasses</b> call out to the native database agent.
 */
 private void handleSecureClasses(asysTransState ts, Object con, asysParmHashtable p)
 {
	asysParmResult res = new asysParmResult();
	int ret = m_secureClass.sclassResults(con, res);
	setSecureClassResults(ret, res, ts, "ADMIN_*");
 }

/**
 * Handles the <b>sclassgroups</b> call out to the native database agent.
 */
 private void handleSecureClassGroups(asysTransState ts, Object con, asysParmHashtable p)
 {
	String classid = p.getValue("classid");
	Vector grps = new Vector();
	int ret = m_secureClass.sclassGroups(classid, con, grps);
	setSecureClassResults(ret, null, ts, "");
	if (ret == 0)
	{
		// Now get all the group records so we can tell what group these are
		asysParmResult res = new asysParmResult();
		ret = m_userGroups.groupResults(con, grps, res);
		setUserGroupResults(ret, res, ts, "ADMIN_*");
	}
 }

/**
 * Handles the <b>sclassprivs</b> call out to the native database agent.
 */
 private void handleSecureClassPrivs(asysTransState ts, Object con, asysParmHashtable p)
 {
	String classid = p.getValue("classid");
	String groupid = p.getValue("groupid");
	// Build the result of the privileges
	asysParmResult res = new asysParmResult();
	int ret = m_secureClass.sclassGroupPrivs(classid, groupid, con, res);
	setSecureClassResults(ret, res, ts, "");
 }

/**
 * Used when a new security class is added.
 */
 private void handleAddSecureClass(asysTransState ts, Object con, asysParmHashtable p)
 {
	String classid = p.getValue("classid");
	String descr = p.getValue("descr");
	String type = p.getValue("type");
	String sclass = p.getValue("sclass");
	if (checkSClassAdminLevel(ts, sclass, "ADMIN_CREATE", false, null))
	{
		int ret = m_secureClass.addSClass(classid, descr, Integer.parseInt(type), sclass, con);
		setSecureClassResults(ret, null, ts, "");
		if (ret == 0)
		{
			ts.setPoolCommit(m_dbPool);
			// Something changed in the manager definitions
			notifyChange("XVARM", "", "");
		}
		else
			ts.setPoolRollback(m_dbPool);
	}
 }
/**
 * Used when a security class is to be updated.  The parameters were passed in from the servlet so they
 * could be counted on (like valid security class) by now.
 */
 private void handleUpdSecureClass(asysTransState ts, Object con, asysParmHashtable p)
 {
	String classid = p.getValue("classid");
	String descr = p.getValue("descr");
	String sclass = p.getValue("sclass");
	StringBuffer oldSClass = new StringBuffer();
	if (checkSClassAdminLevel(ts, classid, "ADMIN_UPDATE", true, oldSClass) &&
		nativeUtils.checkChangeSClass(ts, oldSClass.toString(), sclass))
	{
		int ret = m_secureClass.updateSClass(con, classid, descr, sclass);
		setSecureClassResults(ret, null, ts, "");
		if (ret == 0)
		{
			ts.setPoolCommit(m_dbPool);
			// Something (the administration ability) that significantly changed the manager definitions
			notifyChange("XVARM", "", "");
		}
		else
			ts.setPoolRollback(m_dbPool);
	}
 }

/**
 * Used when a security class is to be removed.  The parameters were passed in from the servlet so they
 * could be counted on (like valid security class) by now.
 */
 private void handleDeleteSecureClass(asysTransState ts, Object con, asysParmHashtable p)
 {
	String classid = p.getValue("classid");
	if (checkSClassAdminLevel(ts, classid, "ADMIN_DELETE", true, null))
	{
		int ret = m_secureClass.deleteSClass(classid, con);
		setSecureClassResults(ret, null, ts, "");
		if (ret == 0)
		{
			ts.setPoolCommit(m_dbPool);
			// Something changed in the manager definitions
			notifyChange("XVARM", "", "");
		}
		else
			ts.setPoolRollback(m_dbPool);
	}
 }

/**
 * Used each time a security class is added to a group.
 */
 private void handleAddSecureClassPriv(asysTransState ts, Object con, asysParmHashtable p)
 {
	// Verify that the user can operate on some priv
	String classid = p.getValue("classid");
	String groupid = p.getValue("groupid");
	String priv = p.getValue("priv");
	if (checkSClassAdminLevel(ts, classid, "ADMIN_GRANT", true, null))
	{
		int ret = m_secureClass.addSClassPriv(classid, groupid, priv, con);
		setSecureClassResults(ret, null, ts, "");
		if (ret == 0)
		{
			ts.setPoolCommit(m_dbPool);
			// Something significantly changed the manager definitions
			notifyChange("XVARM", "", "");
		}
		else
			ts.setPoolRollback(m_dbPool);
	}
 }

/**
 * Used when a security class privilege needs to be removed for a group.
 */
 private void handleDeleteSecureClassPriv(asysTransState ts, Object con, asysParmHashtable p)
 {
	// Verify that the user can operate on some priv
	String classid = p.getValue("classid");
	String groupid = p.getValue("groupid");
	String priv = p.getValue("priv");
	if (checkSClassAdminLevel(ts, classid, "ADMIN_GRANT", true, null))
	{
		int ret = m_secureClass.deleteSClassPriv(classid, groupid, priv, con);
		setSecureClassResults(ret, null, ts, "");
		if (ret == 0)
		{
			ts.setPoolCommit(m_dbPool);
			// Something changed in the manager definitions
			notifyChange("XVARM", "", "");
		}
		else
			ts.setPoolRollback(m_dbPool);
	}
 }

/**
 * Handles the <b>profiles</b> call out to the native database agent.
 */
 private void handleProfiles(asysTransState ts, Object con)
 {
	asysParmResult res = new asysParmResult();
	int ret = m_profiles.profileResults(con, res);
	setProfileResults(ret, res, ts);
 }

/**
 * Makes the results of the user and group stuff, which processes in a very similar
 * manner.
 *
 * @param ret			Return code from the method that was called; 2 means the database
 *				pool is needed and 3 means an error
 * @param res			Result set (if it was returned)
 * @param ts			Transaction to handle the return
 * @param access		Access name pattern to authorize against (produced from parameters)
 */
 private void setUserGroupResults(int ret, asysParmResult res, asysTransState ts, String access)
 {
	if (ret == 2 /* ASDRET_NEEDPOOL */)
	{
		ts.m_state = 3;
		ts.m_db.m_needPool = m_dbPool;
	}
	else if (ret == 3 /* ASDRET_ERROR */)
	{
		ts.m_resRcode = 3;
		ts.m_resReason = 6601;
		ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
		ts.m_resIns1 = m_userGroups.m_lastError;
		ts.m_state = 8;
	}
	else
	{
		// At this point we need to check the access for this.
		// Depending on the field we got back, this may turn into a filter instead
		// of a failed authorization
		ts.m_state = 8;
		ts.m_resData = res;
		if ((res != null) && (!access.equals("")))
		{
			ts.m_auth.addFilterResToken(access);
			m_secure.authorizeTrans(ts);
		}
	}
 }

/**
 * Checks if the caller can do the firm operation that was sent in
 *
 * @param id			ID of the user we're checking (or the admin security class if the user doesn't exist yet)
 * @param level			Level of access to check for
 * @param exists 		True if this user already exists, which makes a different group to check
 * @param adminRet 		Return parameter for the admin security group
 *
 * @return 			True if you passed, false if you failed (and trans state set)
 */
private boolean checkUserAdminLevel(asysTransState ts, String id, String level, boolean exists, StringBuffer adminRet)
{
	StringBuffer err = new StringBuffer();
	boolean okContinue = false;
	Object con = ts.m_db.getCon(m_dbPool);
	String adminSClass = "";
	if (exists)
	{
		adminSClass = m_userGroups.getUserAdminSClass(con, id, err);
		if (!adminSClass.equals("") && adminRet != null)
			adminRet.append(adminSClass);
	}
	else
		adminSClass = id;

	if ((adminSClass.length() != 0) && (err.length() == 0))
	{
		// Now check their rights to it
		if (ts.m_auth.getAccessToken(adminSClass, level) == null)
		{
			ts.m_auth.addAccessToken(adminSClass, level);
			m_secure.authorizeTrans(ts);
			if (ts.m_state == 6)
				okContinue = true;
		}
		else
			okContinue = true;
	}
	else if ((adminSClass.length() == 0) && (err.length() > 0))
	{
		setUserGroupResults(3 /* ASDRET_ERROR */, null, ts, "");
	}
	else if ((adminSClass.length() == 0) && (err.length() == 0))
	{
		setUserGroupResults(2 /* ASDRET_NEEDPOOL */, null, ts, "");
	}

	return okContinue;
}

/**
 * This is similar to the checkUserAdminLevel() function.  It allows the caller
 * to set the current transaction to a state based upon the information
 * supplied by the caller and current state of the operation (database, etc).
 *
 * @param id			ID of the group we're checking (or the admin security class if the group doesn't exist yet)
 * @param level			Level of access to check for
 * @param exists		true if the group already exists, false if it doesn't yet
 * @param adminRet 		Return information on what the admin was
 * @return 			True if you passed, false if you failed (and trans state set)
 */
private boolean checkGroupAdminLevel(asysTransState ts, String id, String level, boolean exists, StringBuffer adminRet)
{
	StringBuffer err = new StringBuffer();
	boolean okContinue = false;
	Object con = ts.m_db.getCon(m_dbPool);
	String adminSClass = "";
	if (exists)
	{
		adminSClass = m_userGroups.getGroupAdminSClass(con, id, err);
		if (adminRet != null)
			adminRet.append(adminSClass);
	}
	else
		adminSClass = id;

	if ((adminSClass.length() != 0) && (err.length() == 0))
	{
		// Now check their rights to it
		if (ts.m_auth.getAccessToken(adminSClass, level) == null)
		{
			ts.m_auth.addAccessToken(adminSClass, level);
			m_secure.authorizeTrans(ts);
			if (ts.m_state == 6)
				okContinue = true;
		}
		else
			okContinue = true;
	}
	else if ((adminSClass.length() == 0) && (err.length() > 0))
	{
		setUserGroupResults(3 /* ASDRET_ERROR */, null, ts, "");
	}
	else if ((adminSClass.length() == 0) && (err.length() == 0))
	{
		setUserGroupResults(2 /* ASDRET_NEEDPOOL */, null, ts, "");
	}
	return okContinue;
}

/**
 * Makes the results of the security class stuff, which processes in a very similar
 * manner.
 *
 * @param ret			Return code from the method that was called; 3 means the database
 *				pool is needed and 4 means an error
 * @param res			Result set (if it was returned)
 * @param ts			Transaction to handle the return
 * @param access		Access name pattern to authorize against (produced from parameters)
 */
 private void setSecureClassResults(int ret, asysParmResult res, asysTransState ts, String access)
 {
	if (ret == 3 /* asysSecClass.ASDRET_NEEDPOOL */)
	{
		ts.m_state = 3;
		ts.m_db.m_needPool = m_dbPool;
	}
	else if (ret == 4 /* asysSecClass.ASDRET_ERROR */)
	{
		ts.m_resRcode = 3;
		ts.m_resReason = 6602;
		ts.m_resDefMsg = "Error accessing the security class tables (%1).";
		ts.m_resIns1 = m_secureClass.m_lastError;
		ts.m_state = 8;
	}
	else
	{
		// At this point we need to check the access for this.
		// Depending on the field we got back, this may turn into a filter instead
		// of a failed authorization
		ts.m_resData = res;
		ts.m_state = 8;
		if ((res != null) && (!access.equals("")))
		{
			ts.m_auth.addFilterResToken(access);
			m_secure.authorizeTrans(ts);
		}
	}
 }

/**
 * Checks if the caller can do the firm operation that was sent in
 */
 private boolean checkSClassAdminLevel(asysTransState ts, String id, String level, boolean exists, StringBuffer adminRet)
 {
	StringBuffer err = new StringBuffer();
	boolean okContinue = false;
	Object con = ts.m_db.getCon(m_dbPool);
	String adminSClass = "";
	if (exists)
	{
		adminSClass = m_secureClass.getAdminSClass(con, id, err);
		if (adminRet != null)
			adminRet.append(adminSClass);
	}
	else
		adminSClass = id;

	if ((adminSClass.length() != 0) && (err.length() == 0))
	{
		// Now check their rights to it
		if (ts.m_auth.getAccessToken(adminSClass, level) == null)
		{
			ts.m_auth.addAccessToken(adminSClass, level);
			m_secure.authorizeTrans(ts);
			if (ts.m_state == 6)
				okContinue = true;
		}
		else
			okContinue = true;
	}
	else if ((adminSClass.length() == 0) && (err.length() > 0))
	{
		setSecureClassResults(4 /* ASDRET_ERROR */, null, ts, "");
	}
	else if ((adminSClass.length() == 0) && (err.length() == 0))
	{
		setSecureClassResults(3 /* ASDRET_NEEDPOOL */, null, ts, "");
	}

	return okContinue;
}

/**
 * Makes the results of the user profile stuff, which processes in a very similar
 * manner.
 *
 * @param ret			Return code from the method that was called; 1 means the database
 *				pool is needed and 2 means an error
 * @param res			Result set (if it was returned)
 * @param ts			Transaction to handle the return
 */
 private void setProfileResults(int ret, asysParmResult res, asysTransState ts)
 {
	if (ret == 1 /* ASDRET_NEEDPOOL */)
	{
		ts.m_state = 3;
		ts.m_db.m_needPool = m_dbPool;
	}
	else if (ret == 2 /* ASDRET_ERROR */)
	{
		ts.m_resRcode = 3;
		ts.m_resReason = 6603;
		ts.m_resDefMsg = "Error accessing the user profile tables (%1).";
		ts.m_resIns1 = m_profiles.m_lastError;
		ts.m_state = 8;
	}
	else
	{
		ts.m_resData = res;
		ts.m_state = 8;
	}
 }

/**
 * Called when a user account needs to update the password for themselves.  This includes checking
 * the old password out against the one that was passed in.
 *
 * @param ts			Transaction state
 * @param con			Connection to the database for gateway tables
 * @param p			Update information
 */
 private void handleUserUpdPswd(asysTransState ts, Object con, asysParmHashtable p)
 {
	// Make sure the current password is correct, as far as the pswd controller is
	// concerned, and then update the pswd
	StringBuffer err = new StringBuffer();
	boolean userFound = m_userGroups.userRecord(con, ts.m_trans.m_user, err);
	if (userFound == false)
	{
		// Un-expected
		if (err.length() > 0)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6601;
			ts.m_resDefMsg = "Error accessing the user or group tables (%1).%";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}
		ts.m_state = 3;
		ts.m_db.m_needPool = m_dbPool;
		return;
	}

	StringBuffer pswd = new StringBuffer();
	int ret = m_pswd.getPswd(ts.m_trans.m_user, pswd);
	if (ret == 0)
	{
		if (!ts.m_trans.m_pswd.equals(pswd.toString()))
		{
			// Wrong old password for user
			ts.m_resRcode = 3;
			ts.m_resReason = 6761;
			ts.m_resDefMsg = "The password for user %1 is not correct.";
			ts.m_resIns1 = ts.m_trans.m_user;
			ts.m_state = 8;
			return;
		}

		String newPswd = p.getValue("pswd");
		ret = m_pswd.update(ts.m_trans.m_user, newPswd);
		if (ret == 0)
		{
			// This can have a big impact on how definitions are handled,
			// so update the XVARM file
			notifyChange("XVARM", "", "");
		}
		else
		{
			ts.setAllPoolRollback();
			ts.m_resRcode = 3;
			ts.m_resReason = 6763;
			ts.m_resDefMsg = "An internal error %1 creating or updating a user password.";
			ts.m_resIns1 = Integer.toString(ret);
		}
		ts.m_state = 8;
		return;
	}
	else
	{
		// We didn't get a password for a known user, a bit strange
		ts.m_resRcode = 3;
		ts.m_resReason = 6763;
		ts.m_resDefMsg = "An internal error %1 creating or updating a user password.";
		ts.m_resIns1 = Integer.toString(ret);
		ts.m_state = 8;
	}
 }

// Specific data storage for this agent
 private	String m_dbPool = "";	// Which pool are we using
 private int m_pswdTries = 3;	// How many times can you try for a password?
 private int m_pswdTime = 60;	// How long you are locked out after the failed tries

 private asysUsersGroups m_userGroups = new asysUsersGroups();
 private asysSecureClass m_secureClass = new asysSecureClass();
 private asysProfile m_profiles = new asysProfile();
 private asysPassword m_pswd;			// Password controller
 private String m_pswdFile = "xcontrol";	// Name of file
 private String m_sortGroupMembers = "NO";	// Do we sort the group membership string?

 private nativeAuthSecurity m_secure;

 private asysPlainCounter m_stats = new asysPlainCounter(); // What to report on
}
