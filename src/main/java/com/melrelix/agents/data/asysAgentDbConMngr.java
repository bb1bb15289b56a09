/*
 * Keeps named pools of JDBC connections. Each pool tracks a fixed number of slots through parallel
 * arrays and hands out connections either opened up front or on first demand. Released connections
 * return to the pool or are closed after an error or after a set number of transactions. An
 * optional background thread sleeps for a set interval and then runs a trivial query on each ready
 * connection. Callers are expected to call addPool and setCheckQuery first, then start, then
 * matched getConnect/releaseConnect pairs, and finally stop.
 */
package com.melrelix.agents.data;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class asysAgentDbConMngr {
	/**
	 * Maps each pool name to its dbPool; adding a pool under an existing name replaces the earlier
	 * one.
	 */
	private Hashtable m_pools = new Hashtable();
	private asysLogIF m_log;
	/**
	 * Only setCheckQuery sets this, and start reads it, so setCheckQuery must run before start for
	 * the check thread to be launched.
	 */
	private boolean m_checkQueryEnable = false;
	/**
	 * Both values are milliseconds: 10 s and 5 min by default, replaced by seconds times 1000 in
	 * setCheckQuery.
	 */
	private int m_checkQueryTimeout = 10000;
	private int m_validationInterval = 300000;
	private checkQuery checkQueryThread = null;

	public asysAgentDbConMngr() {
	}

	// =======================================================================
	public boolean start(asysLogIF log) {
		// Pools start in Hashtable order, which is undefined, so after a failure it is
		// unpredictable which pools were started and which were skipped.
		boolean bOk = true;

		m_log = log;

		// Enumerate through pools and start connections
		Enumeration e = m_pools.elements();
		while (e.hasMoreElements()) {
			dbPool p = (dbPool) e.nextElement();
			bOk = p.start();
			if (!bOk)
				break;
		}

		// Start the Check queryThread
		if (m_checkQueryEnable)
			checkQueryThread = new checkQuery();

		// The check thread is created even when a pool failed to start.
		return bOk;
	}

	// ==========================================================================
	public void stop() {
		// Enumerate through pools and stop connections
		Enumeration e = m_pools.elements();
		while (e.hasMoreElements()) {
			dbPool p = (dbPool) e.nextElement();
			// A pool that was never started returns at once, because its state array is still
			// null.
			p.stop();
		}

		// Stop the checkQuery Thread
		if (checkQueryThread != null) {
			// This only clears keepGoing, so the thread exits once its current sleep of up to
			// m_validationInterval ends.
			checkQueryThread.stop();
			checkQueryThread = null;
		}
	}

	// =============================================================================
	// Get Connection Status
	public asysParmList getStatus() {
		// Holds one row per slot across all pools: pool name, state text and use count.
		asysParmList l = new asysParmList();

		// Enumerate through pools and get connect status
		Enumeration e = m_pools.elements();
		while (e.hasMoreElements()) {
			dbPool p = (dbPool) e.nextElement();
			p.addConnectStatus(l);
		}

		return l;
	}

	public asysParmList getPoolConfig() {
		asysParmList l = new asysParmList();

		Enumeration e = m_pools.elements();
		while (e.hasMoreElements()) {
			dbPool p = (dbPool) e.nextElement();
			// Holds one row per pool: name, driver, joined connect strings, slot count, unicode
			// flag and a database label.
			asysParmVector row = new asysParmVector();
			p.addPoolConfig(row);
			l.add(row);
		}

		return l;
	}

	// ===========================================================================
	public void addPool(String name, String driver, Vector cons, String user, String pswd, String count, String precon, String unicode,
			String dbType, String maxTrans, String prefix, String connectionProperties, String connectionTimeout) {
		// The dbPool constructor parses count, dbType and maxTrans, so a non-numeric value throws
		// NumberFormatException from here and the pool is not added.
		dbPool p = new dbPool(name, driver, cons, user, pswd, count, precon, unicode, dbType, maxTrans, prefix, connectionProperties,
				connectionTimeout);
		m_pools.put(name, p);
	}

	// ===========================================================================
	public synchronized Connection getConnect(String name, StringBuffer fatalErr) {
		// A null return with fatalErr still empty means every slot is busy, so a retry may
		// succeed. Text in fatalErr means the pool name is unknown or a new connection could not
		// be opened.
		Connection ret = null;
		dbPool p;

		p = (dbPool) m_pools.get(name);
		if (p != null)
			ret = p.getConnect(fatalErr);
		else
			fatalErr.append("Invalid connect pool");

		return ret;
	}

	// ===========================================================================
	public void releaseConnect(String name, Connection con, int lastRet) {
		dbPool p;

		p = (dbPool) m_pools.get(name);
		if (p != null) {
			// A lastRet of 0 keeps the connection for reuse; any other value closes it. An unknown
			// pool name is ignored.
			p.releaseConnect(con, lastRet);
		}
	}

	// ===========================================================================
	public boolean isUnicodeConnect(String name) {
		dbPool p;

		p = (dbPool) m_pools.get(name);
		if (p != null)
			return p.m_unicode;
		return false;
	}

	// ===========================================================================
	public int getDbType(String name) {
		dbPool p;

		p = (dbPool) m_pools.get(name);
		if (p != null)
			return p.m_dbType;

		return 1; // Default to SQL Server
	}

	// ===========================================================================
	public String getDbTablePrefix(String s) {
		dbPool pool = (dbPool) m_pools.get(s);
		if (pool != null)
			return pool.m_prefix;
		// Returns whatever prefix was passed to addPool, so this can be null.
		return "";
	}

	// =================================================================================
	// Set Validate Connections
	public void setCheckQuery(int checkTimeout, int validationInt) {
		m_checkQueryEnable = true;
		// For example, checkTimeout 10 becomes 10000 ms, and the check query later gets 10000 /
		// 1000 = 10 seconds as its query timeout.
		m_checkQueryTimeout = checkTimeout * 1000; // mSecs
		m_validationInterval = validationInt * 1000; // mSecs
	}

	// =================================================================================
	public boolean hadDeadlock(String pool, String errMsg) {
		int pos;
		dbPool p;
		boolean ret = false;

		p = (dbPool) m_pools.get(pool);
		// Matching is a case-sensitive substring search, and the phrase depends on the pool's
		// dbType. Types 5 and 9 accept any "deadlock". An unknown pool or any other type gives
		// false.
		if (p != null) {
			pos = -1;

			// SQL Server
			if (p.m_dbType == 1)
				pos = errMsg.indexOf("deadlock victim");

			// Oracle, Informix, Tibero
			else if (p.m_dbType == 2 || p.m_dbType == 7 || p.m_dbType == 8)
				pos = errMsg.indexOf("deadlock detected");

			// DB2
			else if (p.m_dbType == 3)
				pos = errMsg.indexOf("deadlock or timeout");

			// Sybase, Altibase
			else if (p.m_dbType == 4 || p.m_dbType == 6)
				pos = errMsg.indexOf("deadlock situation");

			// MySQL
			else if (p.m_dbType == 5) {
				pos = errMsg.indexOf("deadlock");
			} else if (p.m_dbType == 9) {
				pos = errMsg.indexOf("deadlock");
			}

			if (pos >= 0)
				ret = true;
		}

		return ret;
	}

	// =================================================================================
	public boolean isPoolConnectProblem() {
		Enumeration e;
		dbPool p;

		e = m_pools.elements();
		while (e.hasMoreElements()) {
			p = (dbPool) e.nextElement();
			// This flag is set when a pool's latest connect attempt failed on every connect
			// string, and cleared by its next success.
			if (p.m_connectError)
				return true;
		}
		return false;
	}

	/**
	 * Slot i is described by m_state[i], m_con[i], m_useCount[i] and m_transCount[i]; start
	 * allocates all four arrays with length m_count.
	 */
	private class dbPool {

		/**
		 * NOINIT means no open connection in the slot, READY means open and idle, INUSE means
		 * handed to a caller.
		 */
		private static final int READY = 0;
		private static final int INUSE = 1;
		private static final int NOINIT = 2;

		private String m_name = "p1";
		private String m_driver = "";
		private Vector m_cons = null;
		private String m_user = "";
		private String m_pswd = "";
		private int m_count = 1;
		private boolean m_precon = false;
		public boolean m_unicode = false;
		public int m_dbType = 1;
		public String m_prefix;
		/**
		 * A value of 0 turns off recycling a connection after a set number of transactions.
		 */
		public int m_maxTrans = 0;
		public boolean m_connectError = false;

		private String connectionProperties;
		/**
		 * Login timeout in seconds; 0, which is also the value when parsing fails, makes
		 * makeConnect use 300.
		 */
		private int connectionTimeout;

		private int[] m_state;
		private Connection[] m_con;
		private int[] m_useCount;
		private int[] m_transCount;

		public dbPool(String name, String driver, Vector cons, String user, String pswd, String count, String precon, String unicode,
				String dbType, String maxTrans, String prefix, String connectionProperties, String connectionTimeout) {
			if (name != null)
				m_name = name;

			if (driver != null)
				m_driver = driver;

			if (cons != null)
				m_cons = cons;

			if (user != null)
				m_user = user;

			if (pswd != null)
				m_pswd = pswd;

			if (count != null)
				m_count = Integer.parseInt(count);

			if ((precon != null) && precon.equals("TRUE"))
				m_precon = true;

			if ((unicode != null) && unicode.equals("TRUE"))
				m_unicode = true;

			if (dbType != null && dbType.length() > 0)
				m_dbType = Integer.parseInt(dbType);

			if (maxTrans != null && maxTrans.length() > 0)
				m_maxTrans = Integer.parseInt(maxTrans);

			m_prefix = prefix;

			this.connectionProperties = connectionProperties;
			try {
				// A null or non-numeric string is caught here and leaves the timeout at 0.
				this.connectionTimeout = Integer.parseInt(connectionTimeout);
			} catch (Exception e) {
			}
			;
		}

		public boolean start() {
			boolean bOk = true;
			Connection con;
			// Calling start again replaces the arrays and drops references to connections that are
			// still open.
			m_state = new int[m_count];
			m_con = new Connection[m_count];
			m_useCount = new int[m_count];
			m_transCount = new int[m_count];

			for (int i = 0; i < m_count; i++) {
				m_state[i] = NOINIT;
				m_con[i] = null;
				m_useCount[i] = 0;
				m_transCount[i] = 0;
			}

			// If we are in PRECON mode, then connect now.
			if (m_precon) {
				// In precon mode filling stops at the first failure. Later slots stay NOINIT and
				// can still be opened on demand by getConnect.
				for (int i = 0; i < m_count; i++) {
					con = makeConnect();
					if (con == null) {
						bOk = false;
						break;
					}

					m_state[i] = READY;
					m_con[i] = con;
				}
			}

			return bOk;
		}

		public void stop() {
			if (m_state == null)
				return;
			// close each open connection
			for (int i = 0; i < m_count; i++) {
				if ((m_state[i] == READY) || (m_state[i] == INUSE)) {
					Connection con = m_con[i];
					try {
						if (con != null) {
							// Auto-commit is off, so rollback discards any uncommitted work before
							// the close.
							con.rollback();
							con.close();
						}
					} catch (SQLException se) {
						m_log.logMessage(6402, "Error closing connection to database %1 [%2].", "Driver=" + m_driver + ",Connect="
								+ makeConDisplay(), se.getMessage());

					}
				}
				// Every slot is reset whether or not the close succeeded.
				m_state[i] = NOINIT;
				m_con[i] = null;
			}
		}

		// //===========================================================================
		public synchronized Connection getConnect(StringBuffer fatalErr) {
			Connection ret = null;
			// if fatalErr is populated then this error cannot be resolved by retrying

			// Look for a ready connection
			for (int i = 0; i < m_count; i++) {
				if (m_state[i] == READY) {
					ret = m_con[i];
					m_state[i] = INUSE;
					m_useCount[i]++;
					m_transCount[i]++;
					break;
				}
			}

			// If not found, then look for one not opened yet
			if (ret == null) {
				for (int i = 0; i < m_count; i++) {
					// At most one new connection is tried per call, and the loop breaks after the
					// first NOINIT slot whether or not the connect worked.
					if (m_state[i] == NOINIT) {
						ret = makeConnect();
						if (ret != null) {
							m_con[i] = ret;
							m_state[i] = INUSE;
							m_useCount[i]++;
							m_transCount[i]++;
						} else
							fatalErr.append("Error generating connection");

						break;
					}
				}
			}

			return ret;
		}

		// ==========================================================================
		public synchronized void releaseConnect(Connection con, int lastError) {
			for (int i = 0; i < m_count; i++) {
				// The slot is found by reference identity, so a connection that did not come from
				// this pool is ignored.
				if (m_con[i] == con) {
					// If error occurred, then mark as NOINIT
					if (lastError == 0) {
						// See if we exceeded number of transactions per connection
						if (m_maxTrans > 0 && m_transCount[i] >= m_maxTrans) {
							m_transCount[i] = 0;
							try {
								con.close();
							} catch (SQLException e) {
							}

							m_con[i] = null;
							m_state[i] = NOINIT;

						} else
							m_state[i] = READY;
					} else {
						try {
							con.close();
						} catch (SQLException e) {
						}

						m_con[i] = null;
						m_state[i] = NOINIT;
					}

					break;
				}
			}
		}

		// ==========================================================================
		public void addConnectStatus(asysParmList l) {
			asysParmVector row;

			if (m_state == null)
				return;

			for (int i = 0; i < m_count; i++) {
				row = new asysParmVector();
				row.add(m_name);
				if (m_state[i] == READY)
					row.add("Ready");
				else if (m_state[i] == INUSE)
					row.add("Processing");
				else
					row.add("No Connect");

				// The use count is never reset on reconnect, so it covers every connection the
				// slot has held since start.
				row.add(Integer.toString(m_useCount[i]));

				l.add(row);
			}
		}

		public void addPoolConfig(asysParmVector row) {
			row.add(m_name);
			row.add(m_driver);
			String connect = makeConDisplay();
			row.add(connect);
			row.add(Integer.toString(m_count));
			if (m_unicode)
				row.add("Yes");
			else
				row.add("No");
			if (m_dbType == 1)
				row.add("SQLServer");
			else if (m_dbType == 2)
				row.add("ORACLE");
			else if (m_dbType == 3)
				row.add("DB2");
			else if (m_dbType == 4)
				row.add("Sybase");
			else if (m_dbType == 5)
				row.add("MySQL");
			else if (m_dbType == 6)
				row.add("Altibase");
			else if (m_dbType == 7)
				row.add("Informix");
			else if (m_dbType == 8)
				row.add("Tibero");
			else if (m_dbType == 9)
				row.add("postgreSql");
			else
				row.add("???");

		}

		public String makeConDisplay() {
			StringBuffer ret = new StringBuffer();

			// For example, connect strings A and B display as "A ## B".
			for (int i = 0; i < m_cons.size(); i++) {
				if (ret.length() > 0)
					ret.append(" ## ");

				ret.append((String) m_cons.elementAt(i));
			}

			return ret.toString();
		}

		// ==========================================================================
		private synchronized Connection makeConnect() {
			Connection ret = null;
			String strCon = "";

			// Connect strings are tried in order, and the first success ends the loop. Each
			// failure is logged as 6401 before the next string is tried.
			for (int i = 0; i < m_cons.size(); i++) {
				strCon = (String) m_cons.elementAt(i);
				try {
					// Create the connection with the DB driver
					Class.forName(m_driver);
					Properties info = null;
					// Additional connection parameters given as "key=value;key=value"
					if (connectionProperties != null && connectionProperties.length() > 0) {
						// The string is split on ';' and each item at its first '=', so "a=1;b=2"
						// gives keys a and b.
						String[] properties = connectionProperties.split(";");
						if (properties != null) {
							for (int ii = 0; ii < properties.length; ii++) {
								if (properties[ii] != null && properties[ii].length() >= 1) {
									int colindex = properties[ii].indexOf('=');
									String key = properties[ii].substring(0, colindex);
									String value = properties[ii].substring(colindex + 1);
									if (info == null)
										info = new Properties();
									info.put(key, value);
								}
							}
						}
						// User and password go into the Properties only when at least one item was
						// parsed; otherwise the three-argument getConnection is used.
						if (info != null) {
							info.put("user", m_user);
							info.put("password", m_pswd);
						}
					}
					Connection con = null;

					// DriverManager.setLoginTimeout is global to the JVM, so this value also
					// applies to other connections opened through DriverManager.
					if (connectionTimeout != 0)
						DriverManager.setLoginTimeout(connectionTimeout);
					else
						DriverManager.setLoginTimeout(300);

					// Type 7 connects with the URL alone, so its credentials must be part of the
					// connect string.
					if (m_dbType == 7)
						con = DriverManager.getConnection(strCon);
					else if (info == null)
						con = DriverManager.getConnection(strCon, m_user, m_pswd);
					else
						con = DriverManager.getConnection(strCon, info);
					// With auto-commit off, callers must commit their own work; release and stop
					// never commit.
					con.setAutoCommit(false);

					// For Sybase - make sure chained transactions are disabled
					if (m_dbType == 4) {
						Statement s = con.createStatement();
						s.executeUpdate("SET CHAINED OFF");
						s.close();
					}

					ret = con;

					// reset our connect error flag
					m_connectError = false;

					break;
				} catch (Exception ex) {
					m_log.logMessage(6401, "Error connecting to database %1 [%2].", "Driver=" + m_driver + ",Connect=" + strCon,
							"Class " + ex.getClass().getName() + ", Detail= " + ex.getMessage());
				}
			}

			// set our connect error flag
			if (ret == null) {
				m_connectError = true;
			}
			return ret;
		}

		/**
		 * Runs a check query on every ready connection of this pool.
		 *
		 * @param dbname
		 *            : pool name
		 */
		public void getcheckQueryConnect(String dbname) {
			// The query is chosen from dbType. It runs only on READY slots, failures are only
			// printed, and slot states are left unchanged.
			Connection ret = null;
			String checkQuery = "";
			// Create Check Query
			// SQL Server
			if (m_dbType == 1) {
				checkQuery = "select 1";
			}
			// Oracle
			else if (m_dbType == 2) {
				checkQuery = "select 1 from dual";
			}
			// DB2
			else if (m_dbType == 3) {
				checkQuery = "select 1 from sysibm.sysdummy1";
			}
			// Sybase
			else if (m_dbType == 4) {
				checkQuery = "select 1";
			}
			// MySQL
			else if (m_dbType == 5) {
				checkQuery = "select 1";
			}
			// Altibase
			else if (m_dbType == 6) {
				checkQuery = "select 1 from dual";
			}
			// Informix
			else if (m_dbType == 7) {
				checkQuery = "select 1";
			}
			// Tibero
			else if (m_dbType == 8) {
				checkQuery = "select 1 from dual";
			}
			// postgreSql
			else if (m_dbType == 9) {
				checkQuery = "select 1";
			}

			m_log.debug(3, "[checkQuery]  %1 DBBNAME =  %2 ", checkQuery, dbname);

			// Look for a ready connection
			for (int i = 0; i < m_count; i++) {
				if (m_state[i] == READY) {
					ret = m_con[i];
					// Use checkQuery
					try {
						// Check DB Connection with
						java.sql.Statement s = ret.createStatement();
						// if QueryTime out is reached, a SQLException is thrown (timeout in seconds)
						s.setQueryTimeout(m_checkQueryTimeout / 1000);
						// Execute the check query
						ResultSet rs = s.executeQuery(checkQuery);
						rs.close();
						s.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Created by start when checks are enabled; its constructor starts the thread that runs this
	 * loop.
	 */
	public class checkQuery implements Runnable {
		boolean keepGoing = true;

		@Override
		public void run() {
			m_log.debug(1, "[checkQuery START] validationInterval %1 sec , CheckQueryTimeOut %2 sec", Integer
					.toString(m_validationInterval / 1000), Integer.toString(m_checkQueryTimeout / 1000));
			while (keepGoing) {
				try {
					// The thread sleeps before each pass, so the first check comes one full
					// interval after start, 300000 ms (5 min) by default.
					Thread.sleep(m_validationInterval);
					Enumeration<String> emm = m_pools.keys();
					while (emm.hasMoreElements()) {
						String dbname = emm.nextElement();
						dbPool p = (dbPool) m_pools.get(dbname);
						if (p != null) {
							// Check Connection Command
							p.getcheckQueryConnect(dbname);
						}
					}
				} catch (Exception exception) {
					// Any exception during a pass is logged and printed, and the loop carries on
					// with the next sleep.
					m_log.debug(0, "[checkQuery Error] checkQuery  Exception : %1 ", exception.getMessage(), "");
					exception.printStackTrace();
				}
			}
		}

		public checkQuery() {
			// start already checks this flag, so here it only matters if checkQuery is built
			// somewhere else.
			if (m_checkQueryEnable) {
				Thread thread = new Thread(this);
				thread.start();
			}
		}

		public synchronized void stop() {
			keepGoing = false;
		}
	}
}
