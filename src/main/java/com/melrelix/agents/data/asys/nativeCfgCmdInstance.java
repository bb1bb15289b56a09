/*
 * Dispatches configuration administration subcommands for engines, authentication managers and
 * post-processors to handlers that list or change their records through an asysEngines object,
 * using a connection from one named database pool. handleInstanceTrans picks a handler by the
 * subcommand code in the parameter table. List handlers fetch a result set straight away. Change
 * handlers first run an admin-level check on an admin security class; only when it passes do they
 * call the matching asysEngines method and mark the pool for commit or rollback by its return
 * code. Every handler that gets that far reports through setEngineResults, which turns the return
 * code into fields on the shared asysTransState.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

/**
 * This class handles the instances the ASYSTEM CONFIGURATION subcommands.
 **/
public class nativeCfgCmdInstance
{
	/**
	 * Performs every database read and write for the handlers; each call gets the pool connection
	 * and an error buffer that the call may fill with text.
	 */
	private asysEngines m_eng;
	/**
	 * Pool name used three ways: to fetch a connection, to mark that pool for commit or rollback,
	 * and to record in ts.m_db.m_needPool when a call returns 1.
	 */
	private String      m_dbPool;

	/**
	 * Constructor.
	 **/
	public nativeCfgCmdInstance(asysEngines e, String pool)
	{
		m_eng = e;
		m_dbPool = pool;
	}

	/**
	 * Instance command delegator.
	 **/
	public void handleInstanceTrans(asysTransState ts, asysParmHashtable p)
	{
		// A code that matches no case reaches the default branch, which sets nothing on ts.
		int cmd = p.m_subCmd;

		switch (cmd)
		{
			case asysCmnd.NATIVE_CFGADM_GETENGINES:
				this.handleGetEngines(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_ADDENGINE:
				this.handleAddEngine(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_UPDENGINE:
				this.handleUpdEngine(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_DELENGINE:
				this.handleDelEngine(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_GETENGINEATTRS:
				this.handleGetEngineAttrs(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_ADDENGINEATTR:
				this.handleAddEngineAttr(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_DELENGINEATTR:
				this.handleDelEngineAttr(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_GETAUTHMNGRS:
				this.handleGetAuthMngrs(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_ADDAUTHMNGR:
				this.handleAddAuthMngr(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_UPDAUTHMNGR:
				this.handleUpdAuthMngr(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_DELAUTHMNGR:
				this.handleDelAuthMngr(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_GETAUTHMNGRATTRS:
				this.handleGetAuthMngrAttrs(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_ADDAUTHMNGRATTR:
				this.handleAddAuthMngrAttr(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_DELAUTHMNGRATTR:
				this.handleDelAuthMngrAttr(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_ADDAUTHMNGRENG:
				this.handleAddAuthMngrEng(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_DELAUTHMNGRENG:
				this.handleDelAuthMngrEng(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_GETPOSTPROCS:
				this.handleGetPostProcs(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_ADDPOSTPROC:
				this.handleAddPostProc(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_UPDPOSTPROC:
				this.handleUpdPostProc(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_DELPOSTPROC:
				this.handleDelPostProc(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_GETPOSTPROCATTRS:
				this.handleGetPostProcAttrs(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_ADDPOSTPROCATTR:
				this.handleAddPostProcAttr(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_DELPOSTPROCATTR:
				this.handleDelPostProcAttr(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_ADDPOSTPROCENG:
				this.handleAddPostProcEng(ts, p);
				break;

			case asysCmnd.NATIVE_CFGADM_DELPOSTPROCENG:
				this.handleDelPostProcEng(ts, p);
				break;

			default:
				break;
		}
	}

	/**
	 * Handle GETENGINES.
	 **/
	private void handleGetEngines(asysTransState ts, asysParmHashtable p)
	{
		// The connection is fetched on each call and passed to m_eng unchanged; the check methods
		// treat a null connection from getCon as a pool not yet obtained.
		Object          con  = ts.m_db.getCon(m_dbPool);
		asysParmResult  res  = new asysParmResult();
		StringBuffer    err  = new StringBuffer();
		int             ret  = m_eng.getAdminEngineResults(con, res, err);

		// Read handlers are the only ones that pass a result object, so only they store result
		// data; "ADMIN_*" becomes the filter token added for that data.
		this.setEngineResults(ret, res, ts, err, "ADMIN_*");
	}

	/**
	 * Handle ADDENGINE.
	 **/
	private void handleAddEngine(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		// Nothing exists yet for a create, so the requested admin security class itself is checked
		// (exists is false) and no class is read back (adminRet is null).
		String       adminSClass = p.getValue("adminsclass");

		// True only when the caller already holds the ADMIN_CREATE token for that class; otherwise
		// the check has already set ts and the handler does nothing more.
		if (this.checkEngineAdminLevel(
			ts, adminSClass, "ADMIN_CREATE", false, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret =
				m_eng.createEngine(
					con,
					p.getValue("engineid"),
					p.getValue("descr"),
					p.getValue("classid"),
					p.getValue("serverid"),
					adminSClass,
					err);
			// With a null result, any return code other than 1 or 2 sets m_state to 8 rather than
			// 7.
			this.setEngineResults(ret, null, ts, err, "");

			// Commit only on 0; any other code, including 1 and 2, marks the pool for rollback.
			// Example: ret 2 sets the error fields from err and then rolls back.
			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}

	/**
	 * Handle UPDENGINE.
	 **/
	private void handleUpdEngine(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		// Receives the record's current admin class during the check so it can be compared with
		// the requested one.
		StringBuffer oldSClass = new StringBuffer();
		String       id = p.getValue("engineid");

		// An update is checked against the existing record's class, looked up by engine id, not
		// against the class being requested.
		if (this.checkEngineAdminLevel(
			ts, id, "ADMIN_UPDATE", true, oldSClass, err)) {
			// If nativeUtils.checkChangeSClass returns false, no update runs and the pool is
			// marked for neither commit nor rollback here.
			if (nativeUtils.checkChangeSClass(
				ts, oldSClass.toString(), p.getValue("adminsclass"))) {
				Object con = ts.m_db.getCon(m_dbPool);

				int ret =
					m_eng.updateEngine(
						con,
						p.getValue("engineid"),
						p.getValue("descr"),
						p.getValue("adminsclass"),
						err);
				this.setEngineResults(ret, null, ts, err, "");

				if (ret == 0)
					ts.setPoolCommit(m_dbPool);
				else
					ts.setPoolRollback(m_dbPool);
			}
		}
	}
	
	/**
	 * Handle DELENGINE.
	 **/
	private void handleDelEngine(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("engineid");

		// Deleting needs ADMIN_DELETE on the record's current class; the same id is passed to the
		// check and to deleteEngine.
		if (this.checkEngineAdminLevel(ts, id, "ADMIN_DELETE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);
			int    ret = m_eng.deleteEngine(con, id, err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
	
	/**
	 * Handle GETENGINEATTRS.
	 **/
	private void handleGetEngineAttrs(asysTransState ts, asysParmHashtable p)
	{
		Object          con  = ts.m_db.getCon(m_dbPool);
		asysParmResult  res  = new asysParmResult();
		StringBuffer    err  = new StringBuffer();
		// Attributes are listed for the single engine id taken from the parameters.
		int             ret  = m_eng.getAdminEngineAttrResults(
			con, p.getValue("engineid"), res, err);

		this.setEngineResults(ret, res, ts, err, "ADMIN_*");
	}

	/**
	 * Handle ADDENGINEATTR.
	 **/
	private void handleAddEngineAttr(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("engineid");

		// Adding an attribute needs ADMIN_UPDATE on the engine's current class, the same level as
		// an update.
		if (this.checkEngineAdminLevel(
			ts, id, "ADMIN_UPDATE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);
			
			int ret =
				m_eng.addEngineAttr(
					con,
					p.getValue("engineid"),
					p.getValue("attr"),
					p.getValue("value"),
					err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}

	/**
	 * Handle DELENGINEATTR.
	 **/
	private void handleDelEngineAttr(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("engineid");

		if (this.checkEngineAdminLevel(
			ts, id, "ADMIN_UPDATE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			// Removal is keyed by engine id and attribute name only; no value is passed.
			int ret =
				m_eng.removeEngineAttr(
					con, p.getValue("engineid"), p.getValue("attr"), err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}

	/**
	 * Handle GETAUTHMNGRS.
	 **/
	private void handleGetAuthMngrs(asysTransState ts, asysParmHashtable p)
	{
		Object          con  = ts.m_db.getCon(m_dbPool);
		asysParmResult  res  = new asysParmResult();
		StringBuffer    err  = new StringBuffer();
		// Same flow as the engine listing, reading the authentication manager rows.
		int             ret  = m_eng.getAdminAuthMngrResults(con, res, err);
	
		this.setEngineResults(ret, res, ts, err, "ADMIN_*");
	}
	
	/**
	 * Handle ADDAUTHMNGR.
	 **/
	private void handleAddAuthMngr(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       adminSClass = p.getValue("adminsclass");

		// Same create pattern as engines, but the class is checked through
		// checkAuthMngrAdminLevel.
		if (this.checkAuthMngrAdminLevel(
			ts, adminSClass, "ADMIN_CREATE", false, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret =
				m_eng.createAuthMngr(
					con,
					p.getValue("authmngrid"),
					p.getValue("descr"),
					p.getValue("classid"),
					p.getValue("serverid"),
					adminSClass,
					err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
	
	/**
	 * Handle UPDAUTHMNGR.
	 **/
	private void handleUpdAuthMngr(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		StringBuffer oldSClass = new StringBuffer();
		String       id = p.getValue("authmngrid");

		// The current class is read from the authentication manager record by authmngrid and
		// copied into oldSClass for the change check.
		if (this.checkAuthMngrAdminLevel(
			ts, id, "ADMIN_UPDATE", true, oldSClass, err)) {
			if (nativeUtils.checkChangeSClass(
				ts, oldSClass.toString(), p.getValue("adminsclass"))) {
				Object con = ts.m_db.getCon(m_dbPool);

				int ret =
					m_eng.updateAuthMngr(
						con,
						p.getValue("authmngrid"),
						p.getValue("descr"),
						p.getValue("adminsclass"),
						err);
				this.setEngineResults(ret, null, ts, err, "");

				if (ret == 0)
					ts.setPoolCommit(m_dbPool);
				else
					ts.setPoolRollback(m_dbPool);
			}
		}
	}
	
	/**
	 * Handle DELAUTHMNGR.
	 **/
	private void handleDelAuthMngr(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("authmngrid");

		// ADMIN_DELETE is checked on the authentication manager's current class before
		// deleteAuthMngr.
		if (this.checkAuthMngrAdminLevel(
			ts, id, "ADMIN_DELETE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret = m_eng.deleteAuthMngr(con, id, err);
			this.setEngineResults(ret, null, ts, err, "");
			
			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
	
	/**
	 * Handle GETAUTHMNGRATTRS.
	 **/
	private void handleGetAuthMngrAttrs(asysTransState ts, asysParmHashtable p)
	{
		Object          con  = ts.m_db.getCon(m_dbPool);
		asysParmResult  res  = new asysParmResult();
		StringBuffer    err  = new StringBuffer();
		// Attribute listing for one authentication manager, filtered by the "ADMIN_*" token.
		int             ret  = m_eng.getAdminAuthMngrAttrResults(
			con, p.getValue("authmngrid"), res, err);
	
		this.setEngineResults(ret, res, ts, err, "ADMIN_*");
	}

	/**
	 * Handle ADDAUTHMNGRATTR.
	 **/
	private void handleAddAuthMngrAttr(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("authmngrid");

		// ADMIN_UPDATE on the authentication manager's class is required to add an attribute.
		if (this.checkAuthMngrAdminLevel(
			ts, id, "ADMIN_UPDATE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret =
				m_eng.addAuthMngrAttr(
					con,
					p.getValue("authmngrid"),
					p.getValue("attr"),
					p.getValue("value"),
					err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}

	/**
	 * Handle DELAUTHMNGRATTR.
	 **/
	private void handleDelAuthMngrAttr(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("authmngrid");

		// Removal needs the same ADMIN_UPDATE level as adding.
		if (this.checkAuthMngrAdminLevel(
			ts, id, "ADMIN_UPDATE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret =
				m_eng.removeAuthMngrAttr(
					con, p.getValue("authmngrid"), p.getValue("attr"), err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
	
	/**
	 * Handle ADDAUTHMNGRENG.
	 **/
	private void handleAddAuthMngrEng(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("engineid");

		// Linking uses the engine's admin class with ADMIN_UPDATE; the authmngrid value goes
		// straight to addAuthMngrEngine.
		if (this.checkEngineAdminLevel(
			ts, id, "ADMIN_UPDATE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret =
				m_eng.addAuthMngrEngine(
					con, p.getValue("authmngrid"), id, err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
	
	/**
	 * Handle DELAUTHMNGRENG.
	 **/
	private void handleDelAuthMngrEng(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("engineid");

		// Unlinking mirrors linking: the check is on the engine id, with the same ADMIN_UPDATE
		// level.
		if (this.checkEngineAdminLevel(
			ts, id, "ADMIN_UPDATE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret = 
				m_eng.removeAuthMngrEngine(con, p.getValue("authmngrid"), id, err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
	
	/**
	 * Handle GETPOSTPROCS.
	 **/
	private void handleGetPostProcs(asysTransState ts, asysParmHashtable p)
	{
		Object          con  = ts.m_db.getCon(m_dbPool);
		asysParmResult  res  = new asysParmResult();
		StringBuffer    err  = new StringBuffer();
		// Same flow as the engine listing, reading post-processor rows.
		int             ret  = m_eng.getAdminPostProcResults(con, res, err);
	
		this.setEngineResults(ret, res, ts, err, "ADMIN_*");
	}
	
	/**
	 * Handle ADDPOSTPROC.
	 **/
	private void handleAddPostProc(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       adminSClass = p.getValue("adminsclass");

		// Create checks the requested class through checkPostProcAdminLevel with exists false.
		if (this.checkPostProcAdminLevel(
			ts, adminSClass, "ADMIN_CREATE", false, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret =
				m_eng.createPostProc(
					con,
					p.getValue("postprocid"),
					p.getValue("descr"),
					p.getValue("classid"),
					p.getValue("serverid"),
					adminSClass,
					err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
	
	/**
	 * Handle UPDPOSTPROC.
	 **/
	private void handleUpdPostProc(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		StringBuffer oldSClass = new StringBuffer();
		String       id = p.getValue("postprocid");

		// The current post-processor class is collected into oldSClass, then compared with the
		// requested adminsclass.
		if (this.checkPostProcAdminLevel(
			ts, id, "ADMIN_UPDATE", true, oldSClass, err)) {
			if (nativeUtils.checkChangeSClass(
				ts, oldSClass.toString(), p.getValue("adminsclass"))) {
				Object con = ts.m_db.getCon(m_dbPool);

				int ret =
					m_eng.updatePostProc(
						con,
						p.getValue("postprocid"),
						p.getValue("descr"),
						p.getValue("adminsclass"),
						err);
				this.setEngineResults(ret, null, ts, err, "");

				if (ret == 0)
					ts.setPoolCommit(m_dbPool);
				else
					ts.setPoolRollback(m_dbPool);
			}
		}
	}
	
	/**
	 * Handle DELPOSTPROC.
	 **/
	private void handleDelPostProc(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("postprocid");

		// ADMIN_DELETE on the post-processor's current class is needed before deletePostProc.
		if (this.checkPostProcAdminLevel(
			ts, id, "ADMIN_DELETE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret = m_eng.deletePostProc(con, id, err);
			this.setEngineResults(ret, null, ts, err, "");
			
			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
	
	/**
	 * Handle GETPOSTPROCATTRS.
	 **/
	private void handleGetPostProcAttrs(asysTransState ts, asysParmHashtable p)
	{
		Object          con  = ts.m_db.getCon(m_dbPool);
		asysParmResult  res  = new asysParmResult();
		StringBuffer    err  = new StringBuffer();
		// Attribute listing for one post-processor id.
		int             ret  = m_eng.getAdminPostProcAttrResults(
			con, p.getValue("postprocid"), res, err);
	
		this.setEngineResults(ret, res, ts, err, "ADMIN_*");
	}
	
	/**
	 * Handle ADDPOSTPROCATTR.
	 **/
	private void handleAddPostProcAttr(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("postprocid");

		// Adding a post-processor attribute needs ADMIN_UPDATE on its current class.
		if (this.checkPostProcAdminLevel(
			ts, id, "ADMIN_UPDATE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret =
				m_eng.addPostProcAttr(
					con,
					p.getValue("postprocid"),
					p.getValue("attr"),
					p.getValue("value"),
					err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}

	/**
	 * Handle DELPOSTPROCATTR.
	 **/
	private void handleDelPostProcAttr(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("postprocid");

		// Removal needs the same level as adding.
		if (this.checkPostProcAdminLevel(
			ts, id, "ADMIN_UPDATE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret =
				m_eng.removePostProcAttr(
					con, p.getValue("postprocid"), p.getValue("attr"), err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}

	/**
	 * Handle ADDPOSTPROCENG.
	 **/
	private void handleAddPostProcEng(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("engineid");

		// As with authentication managers, linking a post-processor is checked on the engine's
		// class; postprocid is passed to addPostProcEngine as given.
		if (this.checkEngineAdminLevel(
			ts, id, "ADMIN_UPDATE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret =
				m_eng.addPostProcEngine(
					con, p.getValue("postprocid"), id, err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
	
	/**
	 * Handle DELPOSTPROCENG.
	 **/
	private void handleDelPostProcEng(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String       id = p.getValue("engineid");

		// The check is on the engine id with ADMIN_UPDATE, as for linking.
		if (this.checkEngineAdminLevel(
			ts, id, "ADMIN_UPDATE", true, null, err)) {
			Object con = ts.m_db.getCon(m_dbPool);

			int ret = 
				m_eng.removePostProcEngine(con, p.getValue("postprocid"), id, err);
			this.setEngineResults(ret, null, ts, err, "");

			if (ret == 0)
				ts.setPoolCommit(m_dbPool);
			else
				ts.setPoolRollback(m_dbPool);
		}
	}
	
	/**
	 * Set the transaction state and results from an engine call's return code.
	 **/
	private void setEngineResults(
		int             ret,
		asysParmResult  res,
		asysTransState  ts,
		StringBuffer    err,
		String          access)
	{
		// The pool name is recorded in m_needPool alongside m_state 1.
		if (ret == 1) {     // a connection from the pool is needed
			ts.m_state = 1;
			ts.m_db.m_needPool = m_dbPool;
		} else if (ret == 2) {
			ts.m_resRcode  = 3;
			ts.m_resReason = 6707;
			ts.m_resDefMsg = "Error accessing the server or engine tables (%1).";
			ts.m_resIns1   = err.toString();
			ts.m_state     = 8;
		} else {
			// Every other code lands here, including negatives. Example: handleGetEngines with ret
			// 0 stores res, adds the "ADMIN_*" filter token and sets m_state 7; a change handler
			// with ret 0 has a null res and gets 8.
			if (res != null) {
				ts.m_resData = res;
				ts.m_auth.addFilterResToken(access);
				ts.m_state = 7;
			} else
				ts.m_state = 8;
		}
	}

	/**
	 * Check the engine admin level.
	 **/
	private boolean checkEngineAdminLevel(
		asysTransState  ts,
		String          id,
		String          level,
		boolean         exists,
		StringBuffer    adminRet,
		StringBuffer    err)
	{
		// Returns true only when a non-empty class was found with no error text and the caller
		// already holds the token for that class and level.
		boolean okContinue = false;
		// The connection is fetched before the lookup so that a null connection can be told apart
		// from a class that is simply empty.
		Object  con = ts.m_db.getCon(m_dbPool);
		String  adminSClass = "";

		if (exists) {
			// The lookup may write error text into err; adminRet receives the class even when it
			// is empty.
			adminSClass = m_eng.getAdminEngineSClass(con, id, err);
			if (adminRet != null) adminRet.append(adminSClass);
		} else
			adminSClass = id;

		// Cases: class and no error with no token: the token is requested, m_state becomes 7 and
		// the result is false. Class with no error and the token held: true. Empty class with
		// error text: error results. Empty class, no error and no connection: pool-needed results.
		// Any other mix leaves ts unchanged and returns false.
		if (adminSClass.length() != 0 && err.length() == 0) {
			// A null token means the caller does not yet hold this level for this class.
			if (ts.m_auth.getAccessToken(adminSClass, level) == null) {
				ts.m_auth.addAccessToken(adminSClass, level);
				ts.m_state = 7;
			} else
				okContinue = true;
		} else if ((adminSClass.length() == 0) && (err.length() > 0))
			this.setEngineResults(2, null, ts, err, "");
		else if ((adminSClass.length() == 0) && (err.length() == 0) && (con == null))
			this.setEngineResults(1, null, ts, err, "");

		return okContinue;
	}

	/**
	 * Check the authmngr admin level.
	 **/
	private boolean checkAuthMngrAdminLevel(
		asysTransState  ts,
		String          id,
		String          level,
		boolean         exists,
		StringBuffer    adminRet,
		StringBuffer    err)
	{
		// Same decision rules as the engine check; only the class lookup differs.
		boolean okContinue = false;
		Object  con = ts.m_db.getCon(m_dbPool);
		String  adminSClass = "";

		if (exists) {
			// The class is read from the authentication manager record through
			// getAdminAuthMngrSClass.
			adminSClass = m_eng.getAdminAuthMngrSClass(con, id, err);
			if (adminRet != null) adminRet.append(adminSClass);
		} else
			adminSClass = id;

		// A missing token is requested and false is returned, so the calling handler stops without
		// touching the pool.
		if (adminSClass.length() != 0 && err.length() == 0) {
			if (ts.m_auth.getAccessToken(adminSClass, level) == null) {
				ts.m_auth.addAccessToken(adminSClass, level);
				ts.m_state = 7;
			} else
				okContinue = true;
		} else if ((adminSClass.length() == 0) && (err.length() > 0))
			this.setEngineResults(2, null, ts, err, "");
		else if ((adminSClass.length() == 0) && (err.length() == 0) && (con == null))
			this.setEngineResults(1, null, ts, err, "");

		return okContinue;
	}

	/**
	 * Check the post proc admin level.
	 **/
	private boolean checkPostProcAdminLevel(
		asysTransState  ts,
		String          id,
		String          level,
		boolean         exists,
		StringBuffer    adminRet,
		StringBuffer    err)
	{
		// Same decision rules as the engine check, applied to post-processor records.
		boolean okContinue = false;
		Object  con = ts.m_db.getCon(m_dbPool);
		String  adminSClass = "";

		if (exists) {
			// The class is read through getAdminPostProcSClass; any lookup error text goes into
			// err.
			adminSClass = m_eng.getAdminPostProcSClass(con, id, err);
			if (adminRet != null) adminRet.append(adminSClass);
		} else
			adminSClass = id;

		// Error text from the lookup blocks continuation even when a class was returned.
		if (adminSClass.length() != 0 && err.length() == 0) {
			if (ts.m_auth.getAccessToken(adminSClass, level) == null) {
				ts.m_auth.addAccessToken(adminSClass, level);
				ts.m_state = 7;
			} else
				okContinue = true;
		} else if ((adminSClass.length() == 0) && (err.length() > 0))
			this.setEngineResults(2, null, ts, err, "");
		else if ((adminSClass.length() == 0) && (err.length() == 0) && (con == null))
			this.setEngineResults(1, null, ts, err, "");

		return okContinue;
	}
}
