/*
 * Routes process-management database requests on a transaction to four SQL helper objects,
 * choosing for each subcommand which connection pool to use and which counter to raise. Start-up
 * parameters set the instance pool name and the index, revision and alias table names. The kernal
 * injection then builds the helpers from the main pool's Unicode flag, database type and table
 * prefix, so setKernal must run before any transaction is handled. Each request takes a connection
 * through getConnect, which, when none is free, marks the transaction as waiting for that pool
 * instead of doing the work. handleStatus exposes the counters and configuration.
 */
package com.melrelix.agents.data.process;

import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysPlainCounter;

import java.util.Hashtable;

public class procMain extends asysAgentDbEngine {
	// SQL connection identifiers
	private String m_dbPool;
	/**
	 * Base name from INDEXID; the revision and alias table names fall back to it plus a suffix
	 * when not given.
	 */
	private String m_indexId;
	private String m_revTable;
	private String m_aliasTable;
	// Process management SQL's
	private procDefMaster m_master;
	/**
	 * These helpers are created only in setKernal, and handleTrans dereferences them directly, so
	 * that call must have happened first.
	 */
	private procDefInstance m_instance;
	private procWorkInstance m_workInst;
	private procAlias m_alias;
	// counters
	private asysPlainCounter m_stats;

	// Base Constructor
	public procMain() {
		super();
		// Assign proc/data SQL identifiers
		m_dbPool = "master";
		m_indexId = "";
		m_revTable = "";
		m_aliasTable = "";
		// Initialise handlers
		m_stats = new asysPlainCounter();
		// Seeding at zero makes these counters appear in the status list before any request;
		// handleTrans adds 1 to the matching one per dispatched request.
		m_stats.update("Admin Transactions", 0);
		m_stats.update("Instance Reads", 0);
		m_stats.update("Instance Updates", 0);
	}

	// Called at start up
	public void startParms(String e, Hashtable h) {
		// Only the ENGINE section is read; any other section name leaves every default untouched.
		if (e.equals("ENGINE")) {
			String ss = (String) h.get("DBPOOL");
			// A missing or empty DBPOOL keeps "master".
			if (ss != null && ss.length() > 0) {
				m_dbPool = ss;
			}
			m_indexId = (String) h.get("INDEXID");
			m_revTable = (String) h.get("REVTABLE");
			if (m_revTable == null || m_revTable.length() == 0) {
				// Example: INDEXID "PM" with no REVTABLE gives "PM_REVS", and ALIASTABLE below
				// falls back the same way to "PM_ALIAS".
				m_revTable = m_indexId + "_REVS";
			}
			m_aliasTable = (String) h.get("ALIASTABLE");
			if (m_aliasTable == null || m_aliasTable.length() == 0) {
				m_aliasTable = m_indexId + "_ALIAS";
			}
		}
	}

	// Special call to inject kernal into agent
	public void setKernal(asysAgentDbKernal kernal) {
		// Base behaviour
		super.setKernal(kernal);
		// Assign proc/data SQL connection
		boolean suniType = m_kernal.isUnicodeConnect(m_mainPool);
		// All three settings come from the main pool, and every helper gets the same ones, even
		// those later given instance-pool connections.
		int udbType = m_kernal.getDbType(m_mainPool);
		String pfix = m_kernal.getDbTablePrefix(m_mainPool);
		m_master = new procDefMaster(suniType, udbType, pfix);
		m_instance = new procDefInstance(suniType, udbType, pfix);
		m_workInst = new procWorkInstance(suniType, udbType, pfix);
		m_alias = new procAlias(suniType, udbType, pfix);
	}

	// Service requests for connections
	public void handleTrans(asysTransState tk) {
		// The parameter is cast without a check, so it must be an asysParmHashtable; its m_subCmd
		// selects the branch.
		asysParmHashtable hash = (asysParmHashtable) tk.m_parm;
		Object mcon;
		Object con;
		switch (hash.m_subCmd) {
		case asysCmnd.PROCESS_DB_GETMACHINE: // get machine (exe)
			// Typical branch: obtain a connection, count the request, delegate; when no connection
			// is free the branch returns with getConnect's waiting state left on the transaction
			// and the helper is not called.
			con = getConnect(tk, m_mainPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_master.handleGetMachine(con, tk, m_indexId, m_revTable, m_aliasTable);
			}
			return;
		case asysCmnd.PROCESS_DB_GETPROCCLASSES: // get class names
			con = getConnect(tk, m_mainPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_master.handleGetProcClasses(con, tk);
			}
			return;
		case asysCmnd.PROCESS_DB_GETPROCS: // get proc definitions
			// Definitions are read through the instance pool, whereas class-name lookups use the
			// main pool.
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_master.handleGetProcs(con, tk);
			}
			return;
		case asysCmnd.PROCESS_DB_GETUSRPROCCLASSES: // get user class names
			con = getConnect(tk, m_mainPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_master.handleUsrGetProcClasses(con, tk);
			}
			return;
		case asysCmnd.PROCESS_DB_GETUSRPROCS: // user get proc definitions
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				// Both pools are needed: the instance connection is taken first, then the main
				// one, and the helper runs only when both are present, receiving the main
				// connection as its first argument.
				mcon = getConnect(tk, m_mainPool);
				if (mcon != null) {
					m_stats.update("Admin Transactions", 1);
					m_master.handleUsrGetProcs(mcon, con, tk);
				}
			}
			return;
		case asysCmnd.PROCESS_DB_ADDTEMPPROC: // add temp procdef
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_instance.handleAddTempProc(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_HASPROCAUTH: // Has temp procdef
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_instance.handleHasProcAuth(con, tk);
			}
			return;
		case asysCmnd.PROCESS_DB_FILTERAUTH: // response from call
			// No database work here: the result already carried by the transaction becomes the
			// response, the request's auth value is recorded as a filter result token, and the
			// state is set to 7.
			asysParmResult result = (asysParmResult) tk.m_trans.m_data;
			String cauth = hash.getValue("auth");
			tk.m_resData = result;
			tk.m_auth.addFilterResToken(cauth);
			tk.m_state = 7;
			return;
		case asysCmnd.PROCESS_DB_DELTEMPPROC: // delete temp procdef
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_instance.handleDelTempProc(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_UPDPROCREC: // update activation status
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_instance.handleUpdProcStatus(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_GETREMAGENTS: // remote agent list (exe async)
			con = getConnect(tk, m_mainPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_master.handleGetRemAgents(con, tk);
			}
			return;
		case asysCmnd.PROCESS_DB_ADDREMAGENT: // add remote agent
			con = getConnect(tk, m_mainPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_master.handleAddRemAgent(con, tk, m_mainPool);
			}
			return;
		case asysCmnd.PROCESS_DB_UPDREMAGENT: // update remote agent
			con = getConnect(tk, m_mainPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_master.handleUpdRemAgent(con, tk, m_mainPool);
			}
			return;
		case asysCmnd.PROCESS_DB_DELREMAGENT: // delete remote agent
			con = getConnect(tk, m_mainPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_master.handleDelRemAgent(con, tk, m_mainPool);
			}
			return;
		case asysCmnd.PROCESS_DB_EXECUTESQL: // execute sql
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Instance Updates", 1);
				m_instance.handleExecuteSql(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_EXECUTEMULTISQL: // execute batch multi insert
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Instance Updates", 1);
				m_instance.handleExecuteMultiSql(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_EXECUTESELECTSQL: // execute select
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Instance Reads", 1);
				// Select results also get the kernal's list manager.
				m_instance.handleExecuteSelectSql(con, tk, m_dbPool,
						m_kernal.m_listMngr);
			}
			return;
		case asysCmnd.PROCESS_DB_CREATEINSTTABLES: // create instance artifacts
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_instance.handleCreateInstTables(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_GETINSTRECORD: // get instance meta-data
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_instance.handleGetInstRecord(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_GETINSTREVSTATUS: // get instance status
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_instance.handleGetInstRevStatus(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_UPDINSTRECORD: // set instance meta-data
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_instance.handleUpdInstRecord(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_GETACTINST: // get active instances
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Instance Reads", 1);
				m_workInst.handleGetActInst(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_GETPROCINST: // get proc instances
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Instance Reads", 1);
				m_workInst.handleGetProcInst2(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_GETACTHIST: // get activity definition history
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Instance Reads", 1);
				m_workInst.handleGetActHist(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_GETACTEXPT: // get activity exceptions
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Instance Reads", 1);
				m_workInst.handleGetActExpt(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_HASPROCUSRAUTH: // Authorisation request
			String uauth = hash.getValue("auth");
			String userSClass = hash.getValue("usersclass");
			String user = hash.getValue("user");
			// An unknown class/auth pair is recorded together with the user name and gives state
			// 7; a pair already held gives state 8 and changes nothing.
			if (tk.m_auth.getAccessToken(userSClass, uauth) == null) {
				tk.m_trans.m_user = user;
				tk.m_auth.addAccessToken(userSClass, uauth);
				tk.m_state = 7;
			} else {
				tk.m_state = 8;
			}
			return;
		case asysCmnd.PROCESS_DB_GETREMAGENTDETAILS: // remote agent getter
			con = getConnect(tk, m_mainPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_master.handleGetRemAgentDetails(con, tk);
			}
			return;
		case asysCmnd.PROCESS_DB_CREATESUBPROCTABLE: // create subprocess table
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_instance.handleCreateSubprocTable(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_DELREVISIONRECS: // delete revision records
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_instance.handleDeleteRevisionRecs(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_GETACTINSTSP: // get active instances
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Instance Reads", 1);
				m_workInst.handleGetActInst2(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_GETUSERALIAS: // user alias record (get)
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Alias Transactions", 1);
				m_alias.handleGetUserAlias(con, tk);
			}
			return;
		case asysCmnd.PROCESS_DB_GETALIASUSER: // alias user record (get)
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Alias Transactions", 1);
				m_alias.handleGetAliasUser(con, tk);
			}
			return;
		case asysCmnd.PROCESS_DB_ADDUSERALIAS: // user alias record (add)
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Alias Transactions", 1);
				m_alias.handleAddAlias2(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_REMUSERALIAS: // user alias record (ren/del)
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Alias Transactions", 1);
				m_alias.handleRemAlias(con, tk, m_dbPool);
			}
			return;
		case asysCmnd.PROCESS_DB_CHECKINSTTABLES: // check instance artifacts
			con = getConnect(tk, m_dbPool);
			if (con != null) {
				m_stats.update("Admin Transactions", 1);
				m_instance.handleCheckInstTables(con, tk);
			}
			return;
		}
		// Subcommands matched above all return before this point, so only unmatched ones reach the
		// inherited default handler.
		defaultHandler(tk);
	}

	// Grab a con from the pool or request for one if not avilable
	private Object getConnect(asysTransState tk, String dbi) {
		// Null means no connection from this pool is available to the transaction now; state 1 and
		// m_needPool tell the caller which pool to supply.
		Object con = tk.m_db.getCon(dbi);
		if (con == null) {
			tk.m_state = 1;
			tk.m_db.m_needPool = dbi;
		}
		return con;
	}

	// Report current status
	public asysParmBase handleStatus(asysParmBase priv) {
		// priv must be an asysParmNameValue; its name picks which report is returned.
		asysParmNameValue c = (asysParmNameValue) priv;
		if (c.m_name.equals("oppage")) {
			// The "oppage" report is a servlet path carried as the name with an empty value.
			return new asysParmNameValue(
					"/servlet/asyservlets.process.asysOperDataProc", "");
		}
		if (c.m_name.equals("counters")) {
			asysParmList stats = new asysParmList();
			// Counter names and values are copied into the list by makeList.
			m_stats.makeList(stats);
			return stats;
		}
		if (c.m_name.equals("config")) {
			// The "config" report lists the instance pool, index id and revision table; any other
			// name falls through to null.
			asysParmList conf = new asysParmList();
			asysParmNameValue nv = new asysParmNameValue("Instance Database",
					m_dbPool);
			conf.add(nv);
			nv = new asysParmNameValue("Manager Index Table", m_indexId);
			conf.add(nv);
			nv = new asysParmNameValue("Manager Revision Table", m_revTable);
			conf.add(nv);
			return conf;
		}
		return null;
	}
}
