/*
 * Handles administrative transactions that read, create, update and delete engine, auth-manager
 * and post-processor class definitions. handleClassTrans routes each subcommand to one handler.
 * Read handlers fetch rows through asysEngines and pass them to setEngineResults. Write handlers
 * first run a check*AdminLevel test against the caller's access tokens for the class's security
 * class. Every handler works on the shared asysTransState: it takes a connection from the pool
 * named at construction and leaves a numeric code in m_state. After a write, it marks that pool
 * for commit when the engine call returned 0 and for rollback otherwise.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

/**
 * Engine processing routines.
 */
public class nativeCfgCmdClass
{
	/**
	 * Data-access object behind every lookup and change; each of its calls here returns an int
	 * code that setEngineResults interprets.
	 */
	private asysEngines m_eng;
	/**
	 * Pool name used for every getCon call and for the commit, rollback and m_needPool markers set
	 * on the transaction state.
	 */
	private String m_dbPool;
	
	/**
	 * Both values are kept for the life of the object and shared by all handlers; nothing here
	 * checks them for null.
	 */
	public nativeCfgCmdClass(asysEngines eng, String poolName)
	{
		m_eng = eng;
		m_dbPool = poolName;
	}
	
	public void handleClassTrans(asysTransState state, asysParmHashtable parms)
	{
		// A subcommand matching none of the cases falls through silently, leaving the state
		// exactly as the caller passed it in.
		switch (parms.m_subCmd)
		{	// Engine Class		
			case asysCmnd.NATIVE_CFGADM_GETENGINECLASS:	handleGetEngineClass(state, parms);			break;
			case asysCmnd.NATIVE_CFGADM_ADDENGINECLASS:	handleAddEngineClass(state, parms);			break;
			case asysCmnd.NATIVE_CFGADM_UPDENGINECLASS:	handleUpdEngineClass(state, parms);			break;
			case asysCmnd.NATIVE_CFGADM_DELENGINECLASS:	handleDelEngineClass(state, parms);			break;
			// AuthMngr Class		
			case asysCmnd.NATIVE_CFGADM_GETAUTHMNGRCLASS:	handleGetAuthMngrClass(state, parms);		break;
			case asysCmnd.NATIVE_CFGADM_ADDAUTHMNGRCLASS:	handleAddAuthMngrClass(state, parms);		break;
			case asysCmnd.NATIVE_CFGADM_UPDAUTHMNGRCLASS:	handleUpdAuthMngrClass(state, parms);		break;
			case asysCmnd.NATIVE_CFGADM_DELAUTHMNGRCLASS:	handleDelAuthMngrClass(state, parms);		break;
			// PostProc Class		
			case asysCmnd.NATIVE_CFGADM_GETPOSTPROCCLASS:	handleGetPostProcClass(state, parms);		break;
			case asysCmnd.NATIVE_CFGADM_ADDPOSTPROCCLASS:	handleAddPostProcClass(state, parms);		break;
			case asysCmnd.NATIVE_CFGADM_UPDPOSTPROCCLASS:	handleUpdPostProcClass(state, parms);		break;
			case asysCmnd.NATIVE_CFGADM_DELPOSTPROCCLASS:	handleDelPostProcClass(state, parms);		break;
			// Class Attributes		
			case asysCmnd.NATIVE_CFGADM_GETENGINECLASSATTRS:		handleGetEngineClassAttrs(state, parms);		break;
			case asysCmnd.NATIVE_CFGADM_GETAUTHMNGRCLASSATTRS:		handleGetAuthMngrClassAttrs(state, parms);		break;
			case asysCmnd.NATIVE_CFGADM_GETPOSTPROCCLASSATTRS:		handleGetPostProcClassAttrs(state, parms);		break;
		}
	}
	
	//
	// Engine Class Processing
	//
	
	private void handleGetEngineClass(asysTransState state, asysParmHashtable parms)
	{
		// Reads run no admin-level check up front; they only register ADMIN_* through
		// setEngineResults as the filter token for the returned rows.
		Object con = state.m_db.getCon(m_dbPool);
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();
		
		int ret = m_eng.getAdminEngineClassResults(con, res, err);
		setEngineResults(ret, res, state, err, "ADMIN_*");
	}

	private void handleGetEngineClassAttrs(asysTransState state, asysParmHashtable parms)
	{
		Object con = state.m_db.getCon(m_dbPool);
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();
		
		// The clsid parameter selects which class's attributes are returned; it is handed to the
		// engine call unchecked.
		int ret = m_eng.getAdminEngineClassAttrResults(con, parms.getValue("clsid"), res, err);
		setEngineResults(ret, res, state, err, "ADMIN_*");
	}

	private void handleAddEngineClass(asysTransState state, asysParmHashtable parms)
	{
		StringBuffer err = new StringBuffer();
		// A new class has no stored row to look up, so the requested security class itself is
		// checked for ADMIN_CREATE (getclass false, no class returned).
		String sclass = parms.getValue("adminsclass");
		
		if (checkEngineClassAdminLevel(state, sclass, "ADMIN_CREATE", false, null, err))
		{
			Object con = state.m_db.getCon(m_dbPool);
			int ret = m_eng.createEngineClass(con, 
					parms.getValue("engineid"), 
					parms.getValue("descr"), 
					parms.getValue("runtime"), 
					parms.getValue("admin"), 
					sclass, 
					err);
			// res is null for writes, so setEngineResults yields state 8 for every code except 1
			// and 2, and the commit or rollback marker below is set in every case.
			setEngineResults(ret, null, state, err, "");
			// Worked outcomes: ret 0 gives state 8 plus commit; ret 2 gives the error fields,
			// state 8 and rollback; ret 1 gives state 1 with m_needPool set, and also rollback.
			if (ret == 0)
			{
				state.setPoolCommit(m_dbPool);
			}
			else
			{
				state.setPoolRollback(m_dbPool);
			}
		}
	}
	
	private void handleUpdEngineClass(asysTransState state, asysParmHashtable parms)
	{
		StringBuffer err = new StringBuffer();
		// Filled by the admin-level check with the class's current security class, so the move to
		// the requested adminsclass can be vetted.
		StringBuffer oldsclass = new StringBuffer();
		String engid = parms.getValue("engineid");
		
		// Order matters: the check must run first because it fills oldsclass, and short-circuiting
		// means checkChangeSClass runs only once the caller holds ADMIN_UPDATE on the stored
		// security class.
		if (checkEngineClassAdminLevel(state, engid, "ADMIN_UPDATE", true, oldsclass, err)
			&& nativeUtils.checkChangeSClass(state, oldsclass.toString(), parms.getValue("adminsclass")))
		{
			Object con = state.m_db.getCon(m_dbPool);

			int ret = m_eng.updateEngineClass(con, 
				parms.getValue("engineid"), 
				parms.getValue("descr"), 
				parms.getValue("runtime"), 
				parms.getValue("admin"), 
				parms.getValue("adminsclass"), 
				err);
			setEngineResults(ret, null, state, err, "");
			if (ret == 0)
			{
				state.setPoolCommit(m_dbPool);
			}
			else
			{
				state.setPoolRollback(m_dbPool);
			}
		}
	}
	
	private void handleDelEngineClass(asysTransState state, asysParmHashtable parms)
	{
		StringBuffer err = new StringBuffer();
		String engid = parms.getValue("engineid");
		
		// Deletion checks ADMIN_DELETE against the security class stored for the existing engine
		// class; the old class is not needed, so null is passed.
		if (checkEngineClassAdminLevel(state, engid, "ADMIN_DELETE", true, null, err))
		{
			Object con = state.m_db.getCon(m_dbPool);
			int ret = m_eng.deleteEngineClass(con, engid, err);
			setEngineResults(ret, null, state, err, "");
			if (ret == 0)
			{
				state.setPoolCommit(m_dbPool);
			}
			else
			{
				state.setPoolRollback(m_dbPool);
			}
		}
	}
	
	//
	// AuthMngr Class Processing
	//
	
	private void handleGetAuthMngrClass(asysTransState state, asysParmHashtable parms)
	{
		Object con = state.m_db.getCon(m_dbPool);
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();
		
		// Same read path as the engine list, against the auth-manager class table.
		int ret = m_eng.getAdminAuthMngrClassResults(con, res, err);
		setEngineResults(ret, res, state, err, "ADMIN_*");
	}

	private void handleGetAuthMngrClassAttrs(asysTransState state, asysParmHashtable parms)
	{
		Object con = state.m_db.getCon(m_dbPool);
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();
		
		int ret = m_eng.getAdminAuthMngrClassAttrResults(con, parms.getValue("clsid"), res, err);
		setEngineResults(ret, res, state, err, "ADMIN_*");
	}

	private void handleAddAuthMngrClass(asysTransState state, asysParmHashtable parms)
	{
		StringBuffer err = new StringBuffer();
		String sclass = parms.getValue("adminsclass");
		
		// As with engines, the requested security class is checked for ADMIN_CREATE before any row
		// is written.
		if (checkAuthMngrClassAdminLevel(state, sclass, "ADMIN_CREATE", false, null, err))
		{
			Object con = state.m_db.getCon(m_dbPool);
			int ret = m_eng.createAuthMngrClass(con, 
					parms.getValue("authmngrid"), 
					parms.getValue("descr"), 
					parms.getValue("runtime"), 
					parms.getValue("admin"), 
					sclass, 
					err);
			setEngineResults(ret, null, state, err, "");
			if (ret == 0)
			{
				state.setPoolCommit(m_dbPool);
			}
			else
			{
				state.setPoolRollback(m_dbPool);
			}
		}
	}
	
	private void handleUpdAuthMngrClass(asysTransState state, asysParmHashtable parms)
	{
		StringBuffer err = new StringBuffer();
		StringBuffer oldsclass = new StringBuffer();
		// Holds the auth-manager id; it keys the lookup of the stored security class.
		String engid = parms.getValue("authmngrid");
		
		// The check fills oldsclass before checkChangeSClass compares it with the requested class,
		// so these two calls cannot be swapped.
		if (checkAuthMngrClassAdminLevel(state, engid, "ADMIN_UPDATE", true, oldsclass, err)
			&& nativeUtils.checkChangeSClass(state, oldsclass.toString(), parms.getValue("adminsclass")))
		{
			Object con = state.m_db.getCon(m_dbPool);

			int ret = m_eng.updateAuthMngrClass(con, 
					parms.getValue("authmngrid"), 
					parms.getValue("descr"), 
					parms.getValue("runtime"), 
					parms.getValue("admin"), 
					parms.getValue("adminsclass"), 
					err);
			setEngineResults(ret, null, state, err, "");
			if (ret == 0)
			{
				state.setPoolCommit(m_dbPool);
			}
			else
			{
				state.setPoolRollback(m_dbPool);
			}
		}
	}
	
	private void handleDelAuthMngrClass(asysTransState state, asysParmHashtable parms)
	{
		StringBuffer err = new StringBuffer();
		String engid = parms.getValue("authmngrid");
		
		if (checkAuthMngrClassAdminLevel(state, engid, "ADMIN_DELETE", true, null, err))
		{
			Object con = state.m_db.getCon(m_dbPool);
			// Only the id is passed; the outcome code drives the same result mapping and commit or
			// rollback as the other writes.
			int ret = m_eng.deleteAuthMngrClass(con, engid, err);
			setEngineResults(ret, null, state, err, "");
			if (ret == 0)
			{
				state.setPoolCommit(m_dbPool);
			}
			else
			{
				state.setPoolRollback(m_dbPool);
			}
		}
	}
	
	
	//
	// Postprocessor Class Processing
	//
	
	private void handleGetPostProcClass(asysTransState state, asysParmHashtable parms)
	{
		Object con = state.m_db.getCon(m_dbPool);
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();
		
		// Same read path, against the post-processor class table.
		int ret = m_eng.getAdminPostProcClassResults(con, res, err);
		setEngineResults(ret, res, state, err, "ADMIN_*");
	}

	private void handleGetPostProcClassAttrs(asysTransState state, asysParmHashtable parms)
	{
		Object con = state.m_db.getCon(m_dbPool);
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();
		
		int ret = m_eng.getAdminPostProcClassAttrResults(con, parms.getValue("clsid"), res, err);
		setEngineResults(ret, res, state, err, "ADMIN_*");
	}

	private void handleAddPostProcClass(asysTransState state, asysParmHashtable parms)
	{
		StringBuffer err = new StringBuffer();
		String sclass = parms.getValue("adminsclass");
		
		// The requested security class is checked for ADMIN_CREATE, with no stored row consulted.
		if (checkPostProcClassAdminLevel(state, sclass, "ADMIN_CREATE", false, null, err))
		{
			Object con = state.m_db.getCon(m_dbPool);
			int ret = m_eng.createPostProcClass(con, 
					parms.getValue("postprocid"), 
					parms.getValue("descr"), 
					parms.getValue("runtime"), 
					parms.getValue("admin"), 
					sclass, 
					err);
			setEngineResults(ret, null, state, err, "");
			if (ret == 0)
			{
				state.setPoolCommit(m_dbPool);
			}
			else
			{
				state.setPoolRollback(m_dbPool);
			}
		}
	}
	
	private void handleUpdPostProcClass(asysTransState state, asysParmHashtable parms)
	{
		StringBuffer err = new StringBuffer();
		StringBuffer oldsclass = new StringBuffer();
		// Holds the post-processor id used both for the security-class lookup and for the update
		// itself.
		String engid = parms.getValue("postprocid");
		
		if (checkPostProcClassAdminLevel(state, engid, "ADMIN_UPDATE", true, oldsclass, err)
			&& nativeUtils.checkChangeSClass(state, oldsclass.toString(), parms.getValue("adminsclass")))
		{
			Object con = state.m_db.getCon(m_dbPool);

			int ret = m_eng.updatePostProcClass(con, 
					parms.getValue("postprocid"), 
					parms.getValue("descr"), 
					parms.getValue("runtime"), 
					parms.getValue("admin"), 
					parms.getValue("adminsclass"), 
					err);
			setEngineResults(ret, null, state, err, "");
			if (ret == 0)
			{
				state.setPoolCommit(m_dbPool);
			}
			else
			{
				state.setPoolRollback(m_dbPool);
			}
		}
	}
	
	private void handleDelPostProcClass(asysTransState state, asysParmHashtable parms)
	{
		StringBuffer err = new StringBuffer();
		String engid = parms.getValue("postprocid");
		
		if (checkPostProcClassAdminLevel(state, engid, "ADMIN_DELETE", true, null, err))
		{
			Object con = state.m_db.getCon(m_dbPool);
			// On any non-zero code the pool is marked for rollback, including code 1, where state
			// 1 is also set.
			int ret = m_eng.deletePostProcClass(con, engid, err);
			setEngineResults(ret, null, state, err, "");
			if (ret == 0)
			{
				state.setPoolCommit(m_dbPool);
			}
			else
			{
				state.setPoolRollback(m_dbPool);
			}
		}
	}
	
	//
	// Helper routines
	//
	
	private void setEngineResults(int ret, asysParmResult res, asysTransState state, StringBuffer err, String accesstok)
	{
		// Code 1 sets state 1 and names this handler's pool in m_needPool; no result or error
		// fields are touched.
		if (ret == 1)
		{
			state.m_state = 1;
			state.m_db.m_needPool = m_dbPool;
		}
		else if (ret == 2)
		{
			// Code 2 reports a table-access failure: return code 3, reason 6707, the engine's
			// error text as the %1 insert, and state 8.
			state.m_resRcode = 3;
			state.m_resReason = 6707;
			state.m_resDefMsg = "Error accessing the server or engine tables (%1).";
			state.m_resIns1 = err.toString();
			state.m_state = 8;
		}
		else if (res != null)
		{
			// Any other code with a result set (the reads) attaches the rows, registers accesstok
			// as the filter token and sets state 7; without a result (the writes) only state 8 is
			// set.
			state.m_resData = res;
			state.m_auth.addFilterResToken(accesstok);
			state.m_state = 7;
		}
		else
		{
			state.m_state = 8;
		}
	}
	
	/**
	 * Returns true only when the caller may perform level on an engine class. With getclass true,
	 * id is an engine id whose stored security class is looked up and, when adminsclassRet is
	 * given, appended to it. With getclass false, id is already the security class.
	 */
	private boolean checkEngineClassAdminLevel(asysTransState state, String id, String level, boolean getclass, StringBuffer adminsclassRet, StringBuffer err)
	{
		boolean oktocontinue = false;
		Object con = state.m_db.getCon(m_dbPool);
		String sclass = "";
		
		if (getclass)
		{
			sclass = m_eng.getAdminEngineClassSClass(con, id, err);
			if (adminsclassRet != null)
			{
				adminsclassRet.append(sclass);
			}
		}
		else
		{
			sclass = id;
		}
		
		// Example: class S, no error, no ADMIN_UPDATE token for S, so addAccessToken records (S,
		// ADMIN_UPDATE), state becomes 7 and false is returned, and the handler stops; if the
		// token already exists, true is returned.
		if (sclass.length() != 0 && err.length() == 0)
		{
			if (state.m_auth.getAccessToken(sclass, level) == null)
			{
				state.m_auth.addAccessToken(sclass, level);
				state.m_state = 7;
			}
			else
			{
				oktocontinue = true;
			}
		}
		else if (sclass.length() == 0 && err.length() > 0)
		{
			setEngineResults(2, null, state, err, "");
		}
		else if (sclass.length() == 0 && err.length() == 0 && con == null)
		{
			setEngineResults(1, null, state, err, "");
		}
		
		return oktocontinue;
	}
	
	/**
	 * Same decision table as checkEngineClassAdminLevel, except the stored security class is read
	 * through the auth-manager lookup.
	 */
	private boolean checkAuthMngrClassAdminLevel(asysTransState state, String id, String level, boolean getclass, StringBuffer adminsclassRet, StringBuffer err)
	{
		boolean oktocontinue = false;
		Object con = state.m_db.getCon(m_dbPool);
		String sclass = "";
		
		if (getclass)
		{
			sclass = m_eng.getAdminAuthMngrClassSClass(con, id, err);
			if (adminsclassRet != null)
			{
				adminsclassRet.append(sclass);
			}
		}
		else
		{
			sclass = id;
		}
		
		if (sclass.length() != 0 && err.length() == 0)
		{
			if (state.m_auth.getAccessToken(sclass, level) == null)
			{
				state.m_auth.addAccessToken(sclass, level);
				state.m_state = 7;
			}
			else
			{
				oktocontinue = true;
			}
		}
		else if (sclass.length() == 0 && err.length() > 0)
		{
			setEngineResults(2, null, state, err, "");
		}
		else if (sclass.length() == 0 && err.length() == 0 && con == null)
		{
			setEngineResults(1, null, state, err, "");
		}
		
		return oktocontinue;
	}
	
	/**
	 * Same decision table again, reading the stored security class through the post-processor
	 * lookup; false leaves the caller's handler doing nothing further.
	 */
	private boolean checkPostProcClassAdminLevel(asysTransState state, String id, String level, boolean getclass, StringBuffer adminsclassRet, StringBuffer err)
	{
		boolean oktocontinue = false;
		Object con = state.m_db.getCon(m_dbPool);
		String sclass = "";
		
		if (getclass)
		{
			sclass = m_eng.getAdminPostProcClassSClass(con, id, err);
			if (adminsclassRet != null)
			{
				adminsclassRet.append(sclass);
			}
		}
		else
		{
			sclass = id;
		}
		
		if (sclass.length() != 0 && err.length() == 0)
		{
			if (state.m_auth.getAccessToken(sclass, level) == null)
			{
				state.m_auth.addAccessToken(sclass, level);
				state.m_state = 7;
			}
			else
			{
				oktocontinue = true;
			}
		}
		else if (sclass.length() == 0 && err.length() > 0)
		{
			setEngineResults(2, null, state, err, "");
		}
		else if (sclass.length() == 0 && err.length() == 0 && con == null)
		{
			setEngineResults(1, null, state, err, "");
		}
		
		return oktocontinue;
	}
}
