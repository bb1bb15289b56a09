/*
 * Runs plain SQL requests (selects, single and batched updates, database info) against one
 * configured connection pool, and keeps transactions open across requests as sessions keyed by a
 * numeric id. handleTrans dispatches on the request's sub-command. The data handlers get or reuse
 * a session through newTransaction, which writes a new id back into the request parameters so
 * later commit, rollback or cancel requests can find it. Sessions live in m_session and the
 * statement each one is running lives in m_statements; both are shared with a timer thread started
 * by startParms. About once a second that thread rolls back sessions idle past the commit timeout
 * and cancels statements running past the query timeout. Idle stamps are zeroed while a request is
 * handled, so the timer skips sessions in use.
 */
package com.melrelix.agents.data.sql;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysListMngr;
import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;
import com.melrelix.util.asysPlainCounter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TransactSql extends asysAgentDbEngine {
	/**
	 * Name of the kernel connection pool used for every connection; the ENGINE tag's DBPOOL
	 * attribute replaces it.
	 */
	private String m_dbPool = "master";
	/**
	 * This flag and m_dbType are filled by setKernal from the pool and are only echoed back by
	 * handleDbInfo.
	 */
	private boolean m_isUnicode;
	private int m_dbType;

	/**
	 * Idle limit for an open session, measured from the end of its last request; past it the timer
	 * rolls the session back. COMMITTIMEOUT sets it in seconds.
	 */
	private long m_commitTimeout = 10 * 1000; // commit timeout in milly second
	/**
	 * How long a registered statement may run before the timer cancels it; QUERYTIMEOUT sets it in
	 * seconds.
	 */
	private long m_queryTimeout = 1 * 60 * 1000; // select timeout in milly second
	/**
	 * Row cap for selects whose request leaves "max" empty; MAXROW overrides it.
	 */
	private int m_maxrow = 10000; // maximum fetch row
	/**
	 * Next session id. It is read and incremented under the engine's own lock, so ids start at 1
	 * and are not reused while the engine lives.
	 */
	private int inCount = 1; // increase
	private asysPlainCounter m_stats = new asysPlainCounter();
	/**
	 * Maps session id to SqlSession and is shared with the timer thread, which sweeps it while
	 * holding its lock.
	 */
	private Hashtable m_session = new Hashtable();
	private SessionTimeout sessionTimeout = null;
	private boolean m_bAutoCommit = false;
	/**
	 * Maps session id to the statement that session is executing now. An entry exists only between
	 * prepare and the handler's finally block, so cancel and the query timeout can reach it.
	 */
	private Hashtable m_statements = new Hashtable();

	/**
	 * Engine settings come from the ENGINE tag only; other tags just reset the counters.
	 */
	public void startParms(String topTag, Hashtable attrs) {
		if (topTag.equals("ENGINE")) {
			String pool = (String) attrs.get("DBPOOL");

			if (pool != null && pool.length() > 0) {
				m_dbPool = pool;
			}

			String autocommit = (String) attrs.get("AUTOCOMMIT");

			if (autocommit != null && "YES".equalsIgnoreCase(autocommit)) {
				m_bAutoCommit = true;
			}

			String timeout = (String) attrs.get("QUERYTIMEOUT");

			if (timeout != null && timeout.length() > 0) {
				try {
					// Seconds become milliseconds, e.g. QUERYTIMEOUT="30" gives 30000; the L makes
					// the product a long. A value that does not parse leaves the default.
					m_queryTimeout = Integer.parseInt(timeout) * 1000L;
				} catch (Exception e) {
				}
			}

			timeout = (String) attrs.get("COMMITTIMEOUT");

			if (timeout != null && timeout.length() > 0) {
				try {
					m_commitTimeout = Integer.parseInt(timeout) * 1000L;
				} catch (Exception e) {
				}
			}

			String maxrow = (String) attrs.get("MAXROW");

			if (maxrow != null && maxrow.length() > 0) {
				try {
					m_maxrow = Integer.parseInt(maxrow);
				} catch (Exception e) {
				}
			}

			// With the defaults both limits are positive, so the timer runs unless both are set to
			// zero or less; stop() ends it.
			if (m_commitTimeout > 0 || m_queryTimeout > 0) {
				sessionTimeout = new SessionTimeout();
				Thread t = new Thread(sessionTimeout, "TransactSql Timer");
				t.start();
			}
		}

		// Registers both counters at zero so they show in the status list before any request.
		m_stats.update("SQL Selects", 0);
		m_stats.update("SQL Inserts/Updates", 0);
	}

	/**
	 * The unicode flag and database type are read for the pool name held at this moment, so
	 * startParms must have parsed DBPOOL first for them to match.
	 */
	public void setKernal(asysAgentDbKernal k) {
		super.setKernal(k);
		m_isUnicode = m_kernal.isUnicodeConnect(m_dbPool);
		m_dbType = m_kernal.getDbType(m_dbPool);
	}

	/**
	 * The session's idle stamp is zeroed before dispatch so the timer cannot roll it back
	 * mid-request, and it is restamped afterwards. Because newTransaction writes a new id into p,
	 * a session created during this call is stamped too; a session the handler already dropped is
	 * skipped.
	 */
	public void handleTrans(asysTransState ts) {
		asysParmHashtable p = (asysParmHashtable) ts.m_parm;
		setTimeoutQuarantine(p, true);

		if (p.m_subCmd == asysCmnd.PLAINSQL_SELECT) {
			handleSelect(ts, p, (asysParmList) ts.m_trans.m_data,
					m_kernal.m_listMngr);
		} else if (p.m_subCmd == asysCmnd.PLAINSQL_UPDATE) {
			handleUpdate(ts, p, (asysParmList) ts.m_trans.m_data);
		} else if (p.m_subCmd == asysCmnd.PLAINSQL_UPDATES) {
			handleUpdates(ts, p, (asysParmList) ts.m_trans.m_data);
		} else if (p.m_subCmd == asysCmnd.PLAINSQL_DBINFO) {
			handleDbInfo(ts, p);
		} else if (p.m_subCmd == asysCmnd.PLAINSQL_COMMIT) { // commit
			handleCommit(ts, p);
		} else if (p.m_subCmd == asysCmnd.PLAINSQL_ROLLBACK) { // abort
			handleRollback(ts, p);
		} else if (p.m_subCmd == asysCmnd.PLAINSQL_CANCEL) { // cancel
			handleCancel(ts, p);
		} else if (p.m_subCmd == asysCmnd.PLAINSQL_GETSESSION) { // getsession
			handleGetSession(ts, p);
		} else {
			defaultHandler(ts);
		}

		// a database connection is still needed from the pool
		if (ts.m_state == 1) {
			ts.m_db.m_needPool = m_dbPool;
		}

		setTimeoutQuarantine(p, false);
	}

	/**
	 * true parks the session by setting its stamp to 0, which evalTimeout treats as never
	 * expiring; false restarts the idle clock. Requests with no known session id are ignored.
	 */
	private void setTimeoutQuarantine(asysParmHashtable p, boolean flag) {
		String sessionid = p.getValue("sessionid");

		if (sessionid == null) {
			return;
		}

		SqlSession sess = (SqlSession) m_session.get(sessionid);

		if (sess == null) {
			return;
		}

		if (flag) {
			sess.m_lastUse = 0;
		} else {
			sess.m_lastUse = asysAgent.getCurrentTimeMillis();
		}
	}

	/**
	 * Same scheme for the running-statement clock that queryTimeout reads. Handlers start it when
	 * they register a statement and clear it in their finally blocks.
	 */
	private void setQueryTimeoutQuarantine(SqlSession sess, boolean flag) {
		if (sess == null) {
			return;
		}

		if (flag) {
			sess.m_queryLastUse = 0;
		} else {
			sess.m_queryLastUse = asysAgent.getCurrentTimeMillis();
		}
	}

	/**
	 * One pooled connection held open across requests, with its id and the two clocks the timer
	 * checks. m_con is null once the session has committed or rolled back.
	 */
	class SqlSession {
		private long m_lastUse = 0;
		private long m_queryLastUse = 0;
		private String tranId;
		private Connection m_con = null;

		SqlSession(Connection con, String tranId) {
			this.tranId = tranId;
			m_con = con;
		}

		/**
		 * Rolls back, then always returns the connection to the pool in finally, flagging it for
		 * reconnection if the rollback failed. m_con is then nulled so a second call does nothing.
		 * The error is rethrown after the release.
		 */
		private void rollback() throws java.sql.SQLException {
			int reConnect = 0;

			if (m_con != null) {
				try {
					m_con.rollback();
					m_log.debug(
							5,
							"TransactSql - rollback complete SqlSession (sessionid:%1)",
							tranId, "");
				} catch (java.sql.SQLException e) {
					m_log.debug(
							0,
							"error occurred while rollback SqlSession of TransactSql (sessionid:%1)",
							tranId, "");
					reConnect = 1;

					throw e;
				} finally {
					m_kernal.releaseConnect(m_dbPool, m_con, reConnect);
					m_con = null;
					m_log.debug(5,
							"TransactSql - released db connection (sessionid:%1)",
							tranId, "");
				}
			}

			// Clears both clocks so the timer ignores the session even if it stays in m_session.
			m_lastUse = 0;
			m_queryLastUse = 0;
		}

		/**
		 * Mirrors rollback: the connection is released on success or failure, reconnect is flagged
		 * on error, and the exception still reaches the caller.
		 */
		private void commit() throws java.sql.SQLException {
			int reConnect = 0;

			if (m_con != null) {
				try {
					m_con.commit();
					m_log.debug(
							5,
							"TransactSql - commit complete SqlSession (sessionid:%1)",
							tranId, "");
				} catch (java.sql.SQLException e) {
					m_log.debug(
							0,
							"error occurred while commit SqlSession of TransactSql (sessionid:%1)",
							tranId, "");
					reConnect = 1;

					throw e;
				} finally {
					m_kernal.releaseConnect(m_dbPool, m_con, reConnect);
					m_con = null;
					m_log.debug(5,
							"TransactSql - released db connection (sessionid:%1)",
							tranId, "");
				}
			}

			m_lastUse = 0;
			m_queryLastUse = 0;
		}

		private void removeMe() {
			synchronized (m_session) {
				m_session.remove(tranId);
			}
		}

		/**
		 * Returns true after rolling back and dropping a session whose idle time exceeds timeOut.
		 * E.g. last use 1000 ms, now 12500 ms, limit 10000 ms: 11500 > 10000, so it expires. A
		 * stamp of 0 means in use or finished, and such a session never expires. Rollback errors
		 * are swallowed because the connection is released anyway.
		 */
		private boolean evalTimeout(long timeOut) {
			if (m_lastUse == 0) {
				return false;
			}

			long now = asysAgent.getCurrentTimeMillis();

			if (now - m_lastUse > timeOut) {
				try {
					rollback();
				} catch (Exception e) {
				}

				m_lastUse = 0;
				// This runs on the timer thread, which already holds the m_session lock; Java
				// locks are reentrant, so removeMe does not block.
				removeMe();
				m_log.debug(4, "TransactSql - rollback by timeout (sessionid:%1)",
						tranId, "");

				return true;
			}

			return false;
		}

		/**
		 * Cancels the session's registered statement once it has run longer than timeOut, then
		 * forgets the statement. The session and its connection stay registered.
		 */
		private boolean queryTimeout(long timeOut) {
			if (m_queryLastUse == 0) {
				return false;
			}

			long now = asysAgent.getCurrentTimeMillis();

			if (now - m_queryLastUse > timeOut) {
				try {
					Statement s = (Statement) m_statements.get(tranId);

					if (s != null) {
						s.cancel();
					}
				} catch (Exception e) {
				}

				synchronized (m_session) {
					m_statements.remove(tranId);
				}

				m_queryLastUse = 0;
				m_log.debug(4,
						"TransactSql - canceled by query timeout (sessionid:%1)",
						tranId, "");

				return true;
			}

			return false;
		}
	}

	/**
	 * Returns null when "sessionid" is absent or unknown, e.g. after a timeout removed the
	 * session.
	 */
	private SqlSession getSession(asysParmHashtable p) {
		String sessionid = p.getValue("sessionid");

		if (sessionid != null) {
			SqlSession sess = (SqlSession) m_session.get(sessionid);

			if (sess != null) {
				return sess;
			}
		}

		return null;
	}

	/**
	 * Reuses the caller's session if one exists; otherwise borrows a connection and registers a
	 * new session. When no session can be had, it fills the error result and returns null.
	 */
	private SqlSession newTransaction(asysTransState ts, asysParmHashtable p) {
		SqlSession sess = getSession(p);
		Connection con = null;

		if (sess != null) {
			return sess;
		}

		if (sess == null) { // new session case
			StringBuffer sb = new StringBuffer();
			con = (Connection) m_kernal.getConnect(m_dbPool, sb);

			// The kernel reports failure either by returning null or by writing text into sb; that
			// text becomes the error insert.
			if ((con == null) || (sb.length() > 0)) {
				ts.m_resRcode = 3; // transaction doesn't complete
				ts.m_resReason = 6403;
				ts.m_resDefMsg = "Fatal error obtaining a database connection to complete the transaction [%1].  Check the server log for details.";
				ts.m_resIns1 = sb.toString();
				ts.m_state = 12;

				return null;
			}

			// Locking the engine keeps inCount++ atomic when requests run concurrently.
			synchronized (this) {
				String sessionid = Long.toString(inCount++);
				sess = new SqlSession(con, sessionid);
				m_session.put(sessionid, sess);
				m_log.debug(5,
						"TransactSql - getted db connection (sessionid:%1)",
						sess.tranId, "");
				// Writing the id back into p lets the reply carry it and lets later requests find
				// the session.
				p.setValue("sessionid", sessionid);
			}
		}

		return sess;
	}

	/**
	 * The finally removes the session even when the commit fails, so a failed commit cannot be
	 * retried with the same id.
	 */
	private void handleCommit(asysTransState ts, asysParmHashtable p) {
		Connection con = null;
		SqlSession sess = getSession(p);

		if (sess != null) {
			con = sess.m_con;
		}

		// A missing session and one whose connection was already released give the same error. The
		// message states the limit in seconds, e.g. the default 10000 ms shows as 10secs.
		if (con == null) {
			ts.m_resRcode = 3; // transaction doesn't complete
			ts.m_resReason = 6727;
			ts.m_resDefMsg = "An error occurred in a dynamic INSERT or UPDATE statement (%1).";
			ts.m_resIns1 = "commit : invalid sessionid, or session timeout. It should be done within "
					+ (m_commitTimeout / 1000) + "secs.";
			ts.m_state = 8;

			return;
		}

		try {
			sess.commit();
		} catch (java.sql.SQLException e) {
			ts.m_resRcode = 3; // transaction doesn't complete
			ts.m_resReason = 6727;
			ts.m_resDefMsg = "An error occurred in a dynamic INSERT or UPDATE statement (%1).";
			ts.m_resIns1 = "JDBC error(commit) : " + e.getMessage();
			ts.m_state = 8;

			return;
		} finally {
			sess.removeMe();
		}

		ts.m_state = 8;
	}

	/**
	 * Mirrors handleCommit with a rollback; the session is dropped whatever the outcome.
	 */
	private void handleRollback(asysTransState ts, asysParmHashtable p) {
		Connection con = null;
		SqlSession sess = getSession(p);

		if (sess != null) {
			con = sess.m_con;
		}

		if (con == null) {
			ts.m_resRcode = 3; // transaction doesn't complete
			ts.m_resReason = 6727;
			ts.m_resDefMsg = "An error occurred in a dynamic INSERT or UPDATE statement (%1).";
			ts.m_resIns1 = "rollback : invalid sessionid, or session timeout. It should be done within "
					+ (m_commitTimeout / 1000) + "secs.";
			ts.m_state = 8;

			return;
		}

		try {
			sess.rollback();
		} catch (java.sql.SQLException e) {
			ts.m_resRcode = 3; // transaction doesn't complete
			ts.m_resReason = 6727;
			ts.m_resDefMsg = "An error occurred in a dynamic INSERT or UPDATE statement (%1).";
			ts.m_resIns1 = "JDBC error(rollback) : " + e.getMessage();
			ts.m_state = 8;

			return;
		} finally {
			sess.removeMe();
		}

		ts.m_state = 8;
	}

	/**
	 * If the session is executing a statement, that statement is cancelled; otherwise the whole
	 * transaction is rolled back and the connection released. Either way the session leaves
	 * m_session.
	 */
	private void handleCancel(asysTransState ts, asysParmHashtable p) {
		Connection con = null;
		SqlSession sess = getSession(p);

		if (sess != null) {
			con = sess.m_con;
		}

		if (con == null) {
			ts.m_resRcode = 3; // transaction doesn't complete
			ts.m_resReason = 6727;
			ts.m_resDefMsg = "An error occurred in a dynamic INSERT or UPDATE statement (%1).";
			ts.m_resIns1 = "cancel : invalid sessionid. It should be done within "
					+ (m_commitTimeout / 1000) + "secs.";
			ts.m_state = 8;

			return;
		}

		try {
			Statement s = (Statement) m_statements.get(sess.tranId);

			if (s != null) {
				s.cancel();
			} else {
				m_log.debug(4,
						"No processing statement exists. (sessionid:%1)",
						sess.tranId, "");
				sess.rollback();
			}
		} catch (java.sql.SQLException e) {
			ts.m_resRcode = 3; // transaction doesn't complete
			ts.m_resReason = 6726;
			ts.m_resDefMsg = "An error occurred in a dynamic Cancel statement (%1).";
			ts.m_resIns1 = "JDBC error(cancel) : " + e.getMessage();
			ts.m_state = 8;

			return;
		} finally {
			sess.removeMe();
		}

		ts.m_state = 8;
	}

	/**
	 * Opens or reuses a session only to hand its id back through p; no statement runs.
	 */
	private void handleGetSession(asysTransState ts, asysParmHashtable p) {
		SqlSession sess = newTransaction(ts, p);

		if (sess == null) {
			return;
		}

		ts.m_state = 8;
	}

	/**
	 * Runs a select with positional string parameters and returns rows inline or spooled to a
	 * server list. The finally block always commits and drops the session, so a select never
	 * leaves a session open. Work pending from an earlier update in the same session is committed
	 * with it.
	 */
	private void handleSelect(asysTransState ts, asysParmHashtable p,
			asysParmList l, asysListMngr lMngr) {
		SqlSession sess = newTransaction(ts, p);
		Connection con = null;

		if (sess == null) {
			return;
		}

		con = sess.m_con;

		Vector vars = new Vector();
		asysParmNameValue var;

		// Only entries whose names start with VAR0 are bound, in list order, as parameters 1, 2
		// and so on.
		if (l != null) {
			for (int i = 0; i < l.count(); i++) {
				var = (asysParmNameValue) l.get(i);

				if (var.m_name.startsWith("VAR0")) {
					vars.add(var.m_value);
				}
			}
		}

		m_stats.update("SQL Selects", 1);

		String sql = p.getValue("sql");
		String islist = p.getValue("islist");
		String max = p.getValue("max");

		boolean maxexist = false;
		int maxrow = m_maxrow;

		// An empty max uses m_maxrow, and a positive value such as "500" caps the result at 500
		// rows. "0" skips setMaxRows, so no cap is applied.
		if (max.length() > 0 && !max.equalsIgnoreCase("0")) {
			maxexist = true;
			maxrow = Integer.parseInt(max);
		}

		PreparedStatement s = null;
		ResultSet rs = null;

		try { // construct the select statement
			s = con.prepareStatement(sql);
			// The statement is registered before it executes so handleCancel and the query timer
			// can reach it while executeQuery blocks.
			m_statements.put(sess.tranId, s);
			setQueryTimeoutQuarantine(sess, false);

			for (int i = 0; i < vars.size(); i++) {
				String s1 = (String) vars.elementAt(i);
				s.setString(i + 1, s1);
			}

			m_log.debug(5,
					"TransactSql Query = %1 , values = %2",
					sql, vars.toString());

			if (maxexist || max.length() == 0) {
				s.setMaxRows(maxrow);
			}

			// calculate max row size from meta data
			// construct row in colList
			// at end of row build, add row to spool
			rs = s.executeQuery();

			ResultSetMetaData meta = rs.getMetaData();
			asysParmResult res = new asysParmResult();
			asysParmVector colList = res.getColumnList();
			asysParmVector colClass = res.getColumnClass();
			int i;

			int maxrowsize = 0;

			// JDBC columns are 1-based, hence i + 1. rowsize is the sum of display sizes, e.g.
			// widths 10 and 25 give 35; this sum sizes the spool's rows.
			for (i = 0; i < meta.getColumnCount(); i++) {
				colList.add(meta.getColumnLabel(i + 1));
				colClass.add("");
				maxrowsize += meta.getColumnDisplaySize(i + 1);
			}

			asysParmHashtable pRet = new asysParmHashtable();
			pRet.setValue("rowsize", Integer.toString(maxrowsize));

			pRet.setValue("sql", sql);
			pRet.setValue("max", max);
			// For result list process
			asysListSpool spool = null;

			// With islist "0" the rows go in the reply; any other value streams them into a new
			// spool list and returns its id instead.
			if (islist.equals("0")) {
				pRet.setValue("listid", "");
			} else {
				spool = lMngr.createList(maxrowsize, "");
				pRet.setValue("listid", spool.m_listId);
				spool.setColInfo(colList, colClass);
			}

			String sessionid = p.getValue("sessionid");

			if (sessionid != null) {
				pRet.setValue("sessionid", sessionid);
			}

			pRet.m_subCmd = p.m_subCmd;
			ts.m_resParm = pRet;

			int totalRecs = 0;

			// Each value is trimmed and SQL NULL becomes an empty string, so NULL and blank reach
			// the caller alike.
			while (rs.next()) {
				totalRecs++;

				asysParmVector row = new asysParmVector();
				row.setValues("", "");

				for (i = 0; i < meta.getColumnCount(); i++) {
					String val = rs.getString(i + 1);

					if (val != null) {
						val = val.trim();
					} else {
						val = "";
					}

					row.add(val);
				}

				if (spool != null) {
					// A failed spool write ends the reply with an error, marks the last row and
					// closes the list. The finally block still commits and closes.
					if (!spool.addRow(row)) {
						ts.m_resRcode = 3; // transaction doesn't complete
						ts.m_resReason = 6725;
						ts.m_resDefMsg = "An error occurred spooling a dynamic select statement to a server file (%1).";
						ts.m_resIns1 = spool.m_lastError;
						ts.m_state = 8;

						spool.setLastRow();
						lMngr.closeList(spool.m_listId);

						return;
					}
				} else {
					res.add(row);
				}
			}

			pRet.setValue("totalrecs", Integer.toString(totalRecs));
			ts.m_resData = res;
			ts.m_state = 8;

			if (spool != null) {
				spool.setLastRow();
			}
		} catch (java.sql.SQLException se) {
			ts.m_resRcode = 3; // transaction doesn't complete
			ts.m_resReason = 6726;
			ts.m_resDefMsg = "An error occurred in a dynamic SELECT statement (%1).";
			ts.m_resIns1 = "JDBC Error : (" + se.getErrorCode() + ")"
					+ se.getMessage();
			ts.m_state = 8;

			return;
		} finally {
			// The statement is unregistered and its query clock stopped before closing, so the
			// timer cannot cancel a finished statement.
			m_statements.remove(sess.tranId);
			setQueryTimeoutQuarantine(sess, true);

			try {
				// The session is removed before committing so the timer sweep cannot also act on
				// it. The commit also releases the connection.
				sess.removeMe();
				sess.commit();
			} catch (Exception e) {
			}

			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}

			try {
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {
			}

			vars.clear();
		}
	}

	/**
	 * Runs one data-changing statement with VAR0 parameters. With AUTOCOMMIT the session commits
	 * and closes at once. Otherwise it stays open, and the reply carries its id and the row count
	 * for a later commit or rollback.
	 */
	private void handleUpdate(asysTransState ts, asysParmHashtable p,
			asysParmList l) {
		SqlSession sess = newTransaction(ts, p);
		Connection con = null;

		if (sess == null) {
			return;
		}

		con = sess.m_con;

		Vector vars = new Vector();
		asysParmNameValue var;

		if (l != null) {
			for (int i = 0; i < l.count(); i++) {
				var = (asysParmNameValue) l.get(i);

				if (var.m_name.startsWith("VAR0")) {
					vars.add(var.m_value);
				}
			}
		}

		m_stats.update("SQL Inserts/Updates", 1);

		String sql = p.getValue("sql");
		PreparedStatement s = null;

		try {
			s = con.prepareStatement(sql);
			m_statements.put(sess.tranId, s);
			setQueryTimeoutQuarantine(sess, false);

			for (int i = 0; i < vars.size(); i++) {
				String s1 = (String) vars.elementAt(i);
				s.setString(i + 1, s1);
			}

			m_log.debug(5,
					"TransactSql Query = %1 , values = %2",
					sql, s.toString());

			int rowsAffected = s.executeUpdate();
			p.setValue("rowsaffected", Integer.toString(rowsAffected));

			if (m_bAutoCommit) {
				sess.removeMe();
				sess.commit();
			}

			ts.m_resParm = p;
			ts.m_state = 8;

			return;
		} catch (java.sql.SQLException se) {
			ts.m_resRcode = 3; // transaction doesn't complete
			ts.m_resReason = 6727;
			ts.m_resDefMsg = "An error occurred in a dynamic INSERT or UPDATE statement (%1).";
			ts.m_resIns1 = "JDBC Error : (" + se.getErrorCode() + ")"
					+ se.getMessage();
			ts.m_state = 8;

			// Any SQL error rolls back and closes the session even without AUTOCOMMIT, so earlier
			// uncommitted work in that session is lost too.
			try {
				sess.removeMe();
				sess.rollback();
			} catch (java.sql.SQLException e) {
			}

			return;
		} finally {
			m_statements.remove(sess.tranId);
			setQueryTimeoutQuarantine(sess, true);

			try {
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {
			}

			vars.clear();
		}
	}

	/**
	 * Runs several statements in one session. Each statement's SQL text travels as an entry name,
	 * and its parameters as VAR<index>-<n> entries whose index is the statement's list position.
	 */
	private void handleUpdates(asysTransState ts, asysParmHashtable p,
			asysParmList l) {
		SqlSession sess = newTransaction(ts, p);
		Connection con = null;

		if (sess == null) {
			return;
		}

		con = sess.m_con;

		asysParmNameValue var, nsql;
		String rowstr = "";
		asysParmList rows = new asysParmList();
		Hashtable allvars = new Hashtable();
		boolean bError = false;
		int pos;
		String newIndex = "";

		// group the variables by statement index: VAR<index>-<n>
		for (int i = 0; i < l.count(); i++) {
			var = (asysParmNameValue) l.get(i);

			// E.g. "VAR2-1" has its dash at 4, giving index "2"; a name with no dash yields -1 and
			// fails the check.
			if (var.m_name.startsWith("VAR")) {
				pos = var.m_name.indexOf("-");

				if (pos < 3) {
					bError = true;
				} else {
					newIndex = var.m_name.substring(3, pos);
				}

				if (bError) {
					ts.m_resRcode = 3; // transaction doesn't complete
					ts.m_resReason = 6727;
					ts.m_resDefMsg = "An error occurred in a dynamic INSERT or UPDATE statement (%1).";
					ts.m_resIns1 = "Variable integrity Error : " + var.m_name;
					ts.m_state = 8;
					allvars.clear();

					// A malformed name rolls the session back only under AUTOCOMMIT; otherwise the
					// session stays open for the caller.
					if (m_bAutoCommit) {
						sess.removeMe();

						try {
							sess.rollback();
						} catch (java.sql.SQLException e) {
						}
					}

					return;
				}

				Vector vars = (Vector) allvars.get(newIndex);

				if (vars == null) {
					vars = new Vector();
					allvars.put(newIndex, vars);
				}

				vars.add(var.m_value);
			}
		}

		m_stats.update("SQL Inserts/Updates", 1);

		// Non-VAR entries run in list order. Each entry's value is overwritten with its row count,
		// and rowsaffected collects the counts, e.g. "3,0,1," with a trailing comma.
		for (int i = 0; i < l.count(); i++) {
			nsql = (asysParmNameValue) l.get(i);

			if (!nsql.m_name.startsWith("VAR")) {
				String sql = nsql.m_name;
				PreparedStatement s = null;

				try {
					s = con.prepareStatement(sql);
					m_statements.put(sess.tranId, s);
					setQueryTimeoutQuarantine(sess, false);

					// The key is the statement's own list position, so the SQL at position 0 takes
					// the VAR0-* values, bound in the order they appear in the list.
					Vector vars = (Vector) allvars.get(Integer.toString(i));

					if (vars != null) {
						for (int j = 0; j < vars.size(); j++) {
							String s1 = (String) vars.elementAt(j);
							s.setString(j + 1, s1);
						}
					}

					m_log.debug(5,
							"TransactSql Query = %1 , values = %2",
							sql, s.toString());

					int rowsAffected = s.executeUpdate();
					nsql.m_value = Integer.toString(rowsAffected);
					rowstr += nsql.m_value + ",";
					rows.add(nsql);
				} catch (java.sql.SQLException se) {
					ts.m_resRcode = 3; // transaction doesn't complete
					ts.m_resReason = 6727;
					ts.m_resDefMsg = "An error occurred in a dynamic INSERT or UPDATE statement (%1).";
					ts.m_resIns1 = "JDBC Error : (" + se.getErrorCode() + ")"
						+ se.getMessage();
					ts.m_state = 8;
					allvars.clear();

					// The first failing statement rolls back every earlier one in the session and
					// stops the batch.
					try {
						sess.removeMe();
						sess.rollback();
					} catch (java.sql.SQLException e) {
					}

					return;
				} finally {
					m_statements.remove(sess.tranId);
					setQueryTimeoutQuarantine(sess, true);

					try {
						if (s != null) {
							s.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}

		allvars.clear();
		p.setValue("rowsaffected", rowstr);

		try {

			// Without AUTOCOMMIT the session stays open with all its statements pending.
			if (m_bAutoCommit) {
				sess.removeMe();
				sess.commit();
			}
		} catch (java.sql.SQLException se) {
			ts.m_resRcode = 3; // transaction doesn't complete
			ts.m_resReason = 6727;
			ts.m_resDefMsg = "An error occurred in a dynamic INSERT or UPDATE statement (%1).";
			ts.m_resIns1 = "JDBC Error : (" + se.getErrorCode() + ")"
					+ se.getMessage();
			ts.m_state = 8;

			return;
		}

		ts.m_resData = rows;
		ts.m_resParm = p;
		ts.m_state = 8;

	}

	/**
	 * Reports the product name, configured type and unicode flag through p. The connection is used
	 * only to read metadata; it is committed and released afterwards only under AUTOCOMMIT.
	 */
	private void handleDbInfo(asysTransState ts, asysParmHashtable p) {
		SqlSession sess = newTransaction(ts, p);
		Connection con = null;

		if (sess == null) {
			return;
		}

		con = sess.m_con;

		try {
			p.setValue("product", con.getMetaData().getDatabaseProductName());
			p.setValue("dbtype", Integer.toString(m_dbType));

			String isUnicode = "0";

			if (m_isUnicode) {
				isUnicode = "1";
			}

			p.setValue("isunicode", isUnicode);
			ts.m_resParm = p;
		} catch (java.sql.SQLException se) {
			ts.m_resRcode = 3; // transaction doesn't complete
			ts.m_resReason = 6726;
			ts.m_resDefMsg = "An error occurred in a dynamic SELECT statement (%1).";
			ts.m_resIns1 = "JDBC Error : " + se.getMessage();
		} finally {
			try {
				if (m_bAutoCommit) {
					sess.removeMe();
					sess.commit();
				}
			} catch (Exception e) {
			}
		}

		// Reached on success and on error alike.
		ts.m_state = 8;
	}

	/**
	 * The request name selects the reply: the operator page path, the counter list, or the pool in
	 * use. Any other name returns null.
	 */
	public asysParmBase handleStatus(asysParmBase priv) {
		asysParmNameValue in = (asysParmNameValue) priv;

		if (in.m_name.equals("oppage")) {
			return new asysParmNameValue("/servlet/asyservlets.asysOperDataNative",
					"");
		} else if (in.m_name.equals("counters")) {
			asysParmList l = new asysParmList();
			m_stats.makeList(l);

			return l;
		} else if (in.m_name.equals("config")) {
			asysParmList l = new asysParmList();
			asysParmNameValue row = new asysParmNameValue("Access to Database",
					m_dbPool);
			l.add(row);

			return l;
		} else

		return null;
	}

	/**
	 * Tells the timer thread to finish; open sessions are left as they are.
	 */
	public void stop() {
		if (sessionTimeout != null) {
			sessionTimeout.close();
		}
	}

	/**
	 * Background sweep that wakes about once a second and applies both timeouts to every session.
	 */
	class SessionTimeout implements Runnable {
		private boolean m_stop = false;

		/**
		 * notify wakes a pending wait, so the thread exits without waiting out the second.
		 */
		public synchronized void close() {
			m_stop = true;
			notify();
		}

		public void run() {
			while (!m_stop) {
				pause();

				if (!m_stop) {
					// Holding the m_session lock keeps removeMe calls on other threads from
					// changing the table during the enumeration.
					synchronized (m_session) {
						Enumeration e = m_session.elements();

						while (e.hasMoreElements()) {
							SqlSession sess = (SqlSession) e.nextElement();
							sess.evalTimeout(m_commitTimeout);
							sess.queryTimeout(m_queryTimeout);
						}
					}
				}
			}
		}

		/**
		 * Checking m_stop inside the same monitor that close uses means a close issued just before
		 * the wait is not missed.
		 */
		private synchronized void pause() {
			try {
				if (!m_stop) {
					wait(1000);
				}
			} catch (Exception e) {
			}
		}
	}
}
