/*
 * Loads agent configuration from five database tables (engine classes, authorization manager
 * classes, engines, authorization managers and servers) into in-memory vectors, then answers which
 * engines and authorization managers belong to a given machine. initialize must run first. It
 * fills the vectors that getLocalEngines and getLocalAuthMngrs scan, and it also supplies the
 * connection that the inner record classes use for their follow-up attribute queries. Both lookup
 * methods resolve an address:port string to a Server record, match records to it by server id, and
 * then look up each match's class to report its runtime module. Results go into parallel vectors
 * that the caller supplies.
 */
package com.melrelix.agents.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class asysAgentDbDefs {

	/**
	 * Holds the message from the last failed initialize. A successful run does not clear it.
	 */
	public  String				m_lastError = "";

	/**
	 * Kept after initialize because DataEngine and AuthMngr run their own queries on it while the
	 * outer result set is still open.
	 */
	private Connection			m_con;
	private Vector				m_engineClass = new Vector ();
	private Vector				m_authMngrClass = new Vector ();
	private Vector				m_engine = new Vector ();
	private Vector				m_authMngr = new Vector ();
	private Vector				m_server = new Vector ();
	/**
	 * Prepended to every table name queried, including the tables queried by the inner record
	 * classes.
	 */
	private String				m_prefix = "";

	//
	// initialize
	//

	public boolean initialize (Object con) {

		// The argument is typed Object but must be a java.sql.Connection, or this cast throws
		// ClassCastException before the try block is reached.
		m_con = (Connection) con;

		try {

			//
			// read engine class definitions
			//

			Statement				s;
			ResultSet				rs;

			// Each table is read with its own statement, which is closed before the next one
			// opens. Records are appended in result order, and that is the order the lookup
			// methods later scan.
			s = m_con.createStatement ();
			rs = s.executeQuery ("select * from " + m_prefix + "asysEngineClass");
			while (rs.next ()) {
				EngineClass ec = new EngineClass ();
				ec.readDb (rs);
				m_engineClass.addElement (ec);
			}
			rs.close ();
			s.close ();

			//
			// read authorization manager class definitions
			//

			s = m_con.createStatement ();
			rs = s.executeQuery ("select * from " + m_prefix + "asysAuthMngrClass");
			while (rs.next ()) {
				AuthMngrClass ac = new AuthMngrClass ();
				ac.readDb (rs);
				m_authMngrClass.addElement (ac);
			}
			rs.close ();
			s.close ();

			//
			// read engine definitions
			//

			s = m_con.createStatement ();
			// For each engine row, DataEngine.readDb issues a further attribute query on the same
			// connection while this result set is still open.
			rs = s.executeQuery ("select * from " + m_prefix + "asysEngine");
			while (rs.next ()) {
				DataEngine de = new DataEngine ();
				de.readDb (rs);
				m_engine.addElement (de);
			}
			rs.close ();
			s.close ();

			//
			// read authorization manager definitions
			//

			s = m_con.createStatement ();
			rs = s.executeQuery ("select * from " + m_prefix + "asysAuthMngr");
			while (rs.next ()) {
				AuthMngr am = new AuthMngr ();
				am.readDb (rs);
				m_authMngr.addElement (am);
			}
			rs.close ();
			s.close ();

			//
			// read server definitions
			//

			s = m_con.createStatement ();
			rs = s.executeQuery ("select * from " + m_prefix + "asysServer");
			while (rs.next ()) {
				Server se = new Server ();
				se.readDb (rs);
				m_server.addElement (se);
			}
			rs.close ();
			s.close ();

			//
			// definitions read, rollback
			//

			m_con.rollback ();
			
			// Reaching this point means all five tables loaded and the read transaction was ended
			// by the rollback above.
			return true;

		} catch (SQLException se) {

			// On any SQL error the transaction is rolled back and a second failure is ignored. The
			// vectors keep the rows read before the error, so a partial load is possible, and
			// callers must check the false return and m_lastError.
			try { m_con.rollback (); } catch (SQLException e) {}
			m_lastError = "Database error reading engine definitions :: " + se.getMessage ();
			return false;
		}
	}

	//
	// class EngineClass
	//

	public class EngineClass {

		//
		// data
		//

		public String			m_EngineClassId = "";
		public String			m_RuntimeModule = "";
		public String			m_AdminModule = "";
		public String			m_Descr = "";
		public String			m_AdminSClass = "";

		//
		// readDb : read engine class from database
		//

		public void readDb (ResultSet rs) throws SQLException {

			// Id columns are trimmed so they compare equal with ids from the other tables, which
			// are trimmed the same way. Description and module columns are kept as read.
			m_EngineClassId = rs.getString ("EngineClassId").trim ();
			m_Descr = rs.getString ("Descr");
			m_RuntimeModule = rs.getString ("RuntimeModule");
			m_AdminModule = rs.getString ("AdminModule");
			m_AdminSClass = rs.getString ("AdminSClass").trim ();
		}
	}

	//
	// class AuthMngrClass
	//

	public class AuthMngrClass {

		//
		// data
		//

		public String			m_AuthMngrClassId = "";
		public String			m_RuntimeModule = "";
		public String			m_AdminModule = "";
		public String			m_Descr = "";
		public String			m_AdminSClass = "";

		//
		// readDb : read auth mngr class from database
		//

		public void readDb (ResultSet rs) throws SQLException {

			// Same column layout as EngineClass, keyed by AuthMngrClassId.
			m_AuthMngrClassId = rs.getString ("AuthMngrClassId").trim ();
			m_Descr = rs.getString ("Descr");
			m_RuntimeModule = rs.getString ("RuntimeModule");
			m_AdminModule = rs.getString ("AdminModule");
			m_AdminSClass = rs.getString ("AdminSClass").trim ();
		}
	}

	//
	// class DataEngine
	//

	public class DataEngine {

		//
		// data
		//

		public String			m_EngineId = "";
		public String			m_EngineClassId = "";
		public String			m_ServerId = "";
		public String			m_Descr = "";
		public String			m_AdminSClass = "";

		/**
		 * Maps each Parm to its Val from this engine's attribute rows; a repeated Parm keeps the
		 * last row read.
		 */
		public Hashtable		m_attrs = new Hashtable ();

		//
		// readDb : read engine from database
		//

		public void readDb (ResultSet rs) throws SQLException {

			m_EngineId = rs.getString ("EngineId").trim ();
			m_Descr = rs.getString ("Descr");
			m_EngineClassId = rs.getString ("EngineClassId").trim ();
			m_ServerId = rs.getString ("ServerId").trim ();
			m_AdminSClass = rs.getString ("AdminSClass").trim ();

			Statement				s;
			ResultSet				res;

			// quotes in the id are doubled so the literal stays intact
			s = m_con.createStatement ();
			// DataEngine can use m_con and m_prefix because it is a non-static inner class bound
			// to the asysAgentDbDefs instance that created it.
			res = s.executeQuery ("select * from " + m_prefix + "asysEngineAttr where EngineId='" + m_EngineId.replace ("'", "''") + "'");
			while (res.next ()) {
				String parm = res.getString ("Parm");
				String val = res.getString ("Val");
				m_attrs.put (parm, val);
			}

			res.close ();
			s.close ();
		}
	}

	//
	// class AuthMngr
	//

	public class AuthMngr {

		//
		// data
		//

		public String			m_AuthMngrId = "";
		public String			m_AuthMngrClassId = "";
		public String			m_ServerId = "";
		public String			m_Descr = "";
		public String			m_AdminSClass = "";

		public Hashtable		m_attrs = new Hashtable ();
		/**
		 * Ids of the engines linked to this manager, in the order the link rows arrive;
		 * getLocalAuthMngrs numbers them ENG1, ENG2 and so on.
		 */
		public Vector			m_engines = new Vector ();

		//
		// readDb : read auth mngr from database
		//

		public void readDb (ResultSet rs) throws SQLException {

			m_AuthMngrId = rs.getString ("AuthMngrId").trim ();
			m_Descr = rs.getString ("Descr");
			m_AuthMngrClassId = rs.getString ("AuthMngrClassId").trim ();
			m_ServerId = rs.getString ("ServerId").trim ();
			m_AdminSClass = rs.getString ("AdminSClass").trim ();

			Statement				s;
			ResultSet				res;

			// quotes in the id are doubled so the literal stays intact
			String quotedId = m_AuthMngrId.replace ("'", "''");

			s = m_con.createStatement ();
			res = s.executeQuery ("select * from " + m_prefix + "asysAuthMngrAttr where AuthMngrId='" + quotedId + "'");
			while (res.next ()) {
				String parm = res.getString ("Parm");
				String val = res.getString ("Val");
				m_attrs.put (parm, val);
			}
			res.close ();
			s.close ();

			s = m_con.createStatement ();
			// A second query on the link table collects this manager's engine ids, trimmed like
			// the other ids.
			res = s.executeQuery ("select * from " + m_prefix + "asysEngineAuth where AuthMngrId='" + quotedId + "'");
			while (res.next ()) {
				String engineId = res.getString ("EngineId").trim ();
				m_engines.addElement (engineId);
			}
			res.close ();
			s.close ();
		}
	}

	//
	// class Server
	//

	public class Server {

		//
		// data
		//

		public String			m_ServerId = "";
		public String			m_Descr = "";
		public String			m_Address = "";
		/**
		 * Compared with the port parsed from a machSpec. JDBC getInt yields 0 for a SQL NULL.
		 */
		public int				m_Port = 0;
		public String			m_AdminSClass = "";

		//
		// readDb : read server from database
		//

		public void readDb (ResultSet rs) throws SQLException {

			m_ServerId = rs.getString ("ServerId").trim ();
			m_Descr = rs.getString ("Descr");
			m_Address = rs.getString ("Address");
			m_Port = rs.getInt ("Port");
			m_AdminSClass = rs.getString ("AdminSClass").trim ();
		}
	}

	//
	// getLocalEngines
	//

	public void getLocalEngines (String machSpec, Vector names, Vector classes, Vector attrs) {

		//
		// find server
		//

		Server srvr = findServer (machSpec);
		// If no server matches, nothing is appended to any of the three vectors.
		if (srvr != null) {

			for (int i = 0; i < m_engine.size (); i++) {

				DataEngine e = (DataEngine) m_engine.elementAt (i);
				// An engine is tied to the machine only through this server id match.
				if (e.m_ServerId.equals (srvr.m_ServerId)) {

					//
					// found local engine
					//

					names.addElement (e.m_EngineId);
					// names and attrs each get one element per matching engine. The attribute
					// table passed is the engine's own Hashtable, not a copy, so a caller that
					// changes it changes the loaded definition.
					attrs.addElement (e.m_attrs);

					//
					// find engine class -- assume found
					//

					for (int j = 0; j < m_engineClass.size (); j++) {
						EngineClass ec = (EngineClass) m_engineClass.elementAt (j);
						if (ec.m_EngineClassId.equals (e.m_EngineClassId)) {
							classes.addElement (ec.m_RuntimeModule);
							break;
						}
					}
				}
			}
		}
	}

	//
	// getLocalAuthMngrs
	//

	public void getLocalAuthMngrs (String machSpec, Vector names, Vector classes, Vector attrs) {

		//
		// find server
		//

		Server srvr = findServer (machSpec);
		if (srvr != null) {

			for (int i = 0; i < m_authMngr.size (); i++) {

				AuthMngr a = (AuthMngr) m_authMngr.elementAt (i);
				if (a.m_ServerId.equals (srvr.m_ServerId)) {

					//
					// found local auth mngr
					//

					names.addElement (a.m_AuthMngrId);

					// A shallow copy is taken so the ENGn entries added next do not build up in
					// the stored attributes across calls. For example, linked engines [E1, E2] add
					// ENG1=E1 and ENG2=E2.
					Hashtable parms = (Hashtable) a.m_attrs.clone ();
					for (int k = 0; k < a.m_engines.size (); k++) {
						parms.put ("ENG" + Integer.toString (k + 1), a.m_engines.elementAt (k));
					}
					attrs.addElement (parms);

					//
					// find auth mngr class -- assume found
					//

					for (int j = 0; j < m_authMngrClass.size (); j++) {
						AuthMngrClass ac = (AuthMngrClass) m_authMngrClass.elementAt (j);
						if (ac.m_AuthMngrClassId.equals (a.m_AuthMngrClassId)) {
							classes.addElement (ac.m_RuntimeModule);
							break;
						}
					}
				}
			}
		}
	}

	/// PRIVATE METHODS ///

	//
	// findServer : try to find server record given machSpec
	//

	private Server findServer (String machSpec) {

		Server ret = null;

		// machSpec must have the form address:port. For "host1:8080", pos is 5, mach is "host1"
		// and nport is 8080. A missing colon or a non-numeric port throws.
		int pos = machSpec.indexOf (":");
		String mach = machSpec.substring (0, pos);
		String port = machSpec.substring (pos + 1, machSpec.length ());
		int nport = Integer.parseInt (port);

		for (int i = 0; i < m_server.size (); i++) {
			Server tst = (Server) m_server.elementAt (i);
			// The address is compared exactly, case and padding included, because m_Address is not
			// trimmed on load. The first server in load order wins.
			if (tst.m_Address.equals (mach) && tst.m_Port == nport) {
				ret = tst;
				break;
			}
		}

		return ret;
	}
}
