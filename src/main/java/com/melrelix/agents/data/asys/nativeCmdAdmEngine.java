package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

/**
 * Admin transaction handler for the server table; each handler sets ts.m_state so the caller knows
 * whether to finish (8), ask for access tokens or filter results (7), or retry with another
 * connection (1).
 */
public class nativeCmdAdmEngine 
{
	//reference to objects needed
	private asysAgentDbEngine m_env;
	private asysEngines m_eng;
	private String m_pool;

	public nativeCmdAdmEngine(asysAgentDbEngine env, asysEngines eng, String pool)
	{
		m_env = env;
		m_eng = eng;
		m_pool = pool;
	}//end constructor

	/**
	 * Dispatches on the sub-command; an unknown value falls through with ts left untouched.
	 */
	public void handleEngineTrans(asysTransState ts, asysParmHashtable p)
	{
		switch(p.m_subCmd)
		{
			case asysCmnd.NATIVE_ADM_GETSERVERS:
				this.handleGetServers(ts, p);
				break;
			case asysCmnd.NATIVE_ADM_ADDSERVER:
				this.handleAddServer(ts, p);
				break;
			case asysCmnd.NATIVE_ADM_UPDSERVER:
				this.handleUpdServer(ts, p);
				break;
			case asysCmnd.NATIVE_ADM_DELSERVER:
				this.handleDelServer(ts, p);
				break;
			case asysCmnd.NATIVE_ADM_UPDSERVERADDR:
				this.handleUpdServerAddr(ts, p);
				break;
		}//end switch
	}//end handlEngineTrans()

	private void handleGetServers(asysTransState ts, asysParmHashtable p) 
	{
		//process the action; status==0 means success, 1==need another connection, 2==error
		Object con = ts.m_db.getCon(m_pool);
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();

		// The listing needs no admin check up front; results are returned with state 7 and
		// filtered against the "ADMIN_*" token.
		int ret = m_eng.getAdminServerResults(con, res, err);
		this.setEngineResults(ret, res, ts, err, "ADMIN_*");
	}//end handleGetServers()

	private void handleAddServer(asysTransState ts, asysParmHashtable p) 
	{
		StringBuffer err = new StringBuffer();
		
		//make sure caller is administrator for this level of backend
		String adminSClass = p.getValue("adminsclass");
		if(this.checkEngineAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null, err)==false)
			return;

		//process the action; status==0 means success, 1==need another connection, 2==error
		Object con = ts.m_db.getCon(m_pool);
		final int perr = m_eng.createServer(con, p.getValue("serverid"),
				p.getValue("descr"),
				p.getValue("address"),
				Integer.parseInt(p.getValue("port")),
				adminSClass,
				err);
		this.setEngineResults(perr, null, ts, err, "");

		//commit and notify if need be
		if(perr==0)
		{
			// Commit and notification happen only on status 0; status 1 and 2 both roll the pool
			// back.
			ts.setPoolCommit(m_pool);
			this.notifyChange(p, "create");
		}
		else
			ts.setPoolRollback(m_pool);
	}//end AddServer()

	private void handleUpdServer(asysTransState ts, asysParmHashtable p) 
	{
		StringBuffer err = new StringBuffer();

		//make sure caller is administrator for this level of backend
		StringBuffer oldSClass = new StringBuffer();
		String id = p.getValue("serverid");
		// The stored adminsclass of the existing server is checked, not the requested one, and is
		// captured in oldSClass for the change check below.
		if(this.checkEngineAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass, err)==false)
			return;
		//make sure access token for admin class can be changed by caller
		if(nativeUtils.checkChangeSClass(ts, oldSClass.toString(), 
				p.getValue("adminsclass"))==false)
			return;

		//process the action; status==0 means success, 1==need another connection, 2==error
		Object con = ts.m_db.getCon(m_pool);
		final int perr = m_eng.updateServer(con, p.getValue("serverid"),
				p.getValue("descr"),
				p.getValue("address"),
				Integer.parseInt(p.getValue("port")),
				p.getValue("adminsclass"),
				err);
		this.setEngineResults(perr, null, ts, err, "");

		//commit and notify if need be
		if(perr==0)
		{
			ts.setPoolCommit(m_pool);
			this.notifyChange(p, "update");
		}
		else
			ts.setPoolRollback(m_pool);
	}//end UpdServer()

	private void handleUpdServerAddr(asysTransState ts, asysParmHashtable p) 
	{
		StringBuffer err = new StringBuffer();

		//make sure caller is administrator for this level of backend
		StringBuffer oldSClass = new StringBuffer();
		String id = p.getValue("serverid");
		// Only address and port change here, so no adminsclass change check is needed.
		if(this.checkEngineAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass, err)==false)
			return;

		//process the action; status==0 means success, 1==need another connection, 2==error
		Object con = ts.m_db.getCon(m_pool);
		final int perr = m_eng.updateServer(con, p.getValue("serverid"),
				p.getValue("address"),
				Integer.parseInt(p.getValue("port")),
				err);
		this.setEngineResults(perr, null, ts, err, "");

		//commit and notify if need be
		if(perr==0)
		{
			ts.setPoolCommit(m_pool);
			// The notification still copies descr and adminsclass from the request, which this
			// sub-command does not update.
			this.notifyChange(p, "update");
		}
		else
			ts.setPoolRollback(m_pool);
	}//end UpdServerAddr()

	private void handleDelServer(asysTransState ts, asysParmHashtable p) 
	{
		StringBuffer err = new StringBuffer();

		//make sure caller is administrator for this level of backend
		String id = p.getValue("serverid");
		// Delete needs no old adminsclass, so null is passed for adminRet.
		if(this.checkEngineAdminLevel(ts, id, "ADMIN_DELETE", true, null, err)==false)
			return;

		//process the action; status==0 means success, 1==need another connection, 2==error
		Object con = ts.m_db.getCon(m_pool);
		final int perr = m_eng.deleteServer(con, id, err);
		this.setEngineResults(perr, null, ts, err, "");

		//commit and notify if need be
		if(perr==0)
		{
			ts.setPoolCommit(m_pool);
			//notify the change to clients
			this.notifyChange(p, "delete");
		}
		else
			ts.setPoolRollback(m_pool);
	}//end DelServer()

	/**
	 * Maps an engine status onto the transaction: 1 asks for a connection from m_pool, 2 sets
	 * error 6707, otherwise results go through filtering (state 7) or the transaction ends (state
	 * 8).
	 */
	private void setEngineResults(int ret, asysParmResult res, asysTransState ts, 
			StringBuffer err, String access)
	{
		if(ret==1)
		{
			ts.m_state = 1;	
			ts.m_db.m_needPool = m_pool;
		}//end need another connection
		else if(ret==2)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6707;
			ts.m_resDefMsg = "Error accessing the server or engine tables (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
		}//end unexpected error
		else if(res!=null)
		{
			ts.m_resData = res;
			ts.m_auth.addFilterResToken(access);
			ts.m_state = 7;
		}//end results to need filter
		else
			ts.m_state = 8;
	}//end engineResults

	/**
	 * Returns true only when the caller already holds the level token for the adminsclass. On
	 * false, ts has been set to retry, error, or request the token, except when the lookup returns
	 * empty with a connection and no error, where ts is left unchanged.
	 */
	private boolean checkEngineAdminLevel(asysTransState ts, String id, String level, boolean exists, 
				StringBuffer adminRet, StringBuffer err)
	{
		boolean okContinue = false;
		Object con = ts.m_db.getCon(m_pool);
		String adminSClass = "";
		//get the adminsclass from the engine specified
		if(exists)
		{
			adminSClass = m_eng.getAdminServerSClass(con, id, err);
			if(adminRet!=null) adminRet.append(adminSClass);
		}
		else
			adminSClass = id;
		if(adminSClass.length()==0 || err.length()>0)
		{
			if(adminSClass.length()==0 && err.length()>0)
				//the adminsclass lookup failed, treat as an error
				this.setEngineResults(2, null, ts, err, "");
			else if(adminSClass.length()==0 && err.length()==0 && con==null)
				//engine or adminclass lookup requires a new connection
				this.setEngineResults(1, null, ts, err, "");
		}//end no collection, error or request for more transactions
		else
		{	//check administrator to perform this operation
			if(ts.m_auth.getAccessToken(adminSClass, level)==null)
			{	//missing access level, request the required access token
			    // Requesting the token and returning state 7 lets the transaction come back once
			    // the token is resolved.
			    ts.m_auth.addAccessToken(adminSClass, level);
			    ts.m_state = 7;
			}//end invalid access level
			else
				okContinue = true;
		}//end check access to adminsclass
		return okContinue;
	}//end checkEngineAdminLevel()

	private void notifyChange(asysParmHashtable p, String func)
	{
		//build the change data for the notification
		asysParmHashtable d = new asysParmHashtable();
		d.setValue("func", func);
		d.setValue("serverid", p.getValue("serverid"));
		// A delete notification carries only func and serverid.
		if(func.equals("delete")==false)
		{	//All changable elements except the key (ie serverid)
			d.setValue("descr", p.getValue("descr"));
			d.setValue("address", p.getValue("address"));
			d.setValue("port", p.getValue("port"));
			d.setValue("adminsclass", p.getValue("adminsclass"));
		}//end is not a delete operation
		m_env.notifyChange("server", "", d);
	}//end notifyChange()

}//end nativeCmdAdmEngine
