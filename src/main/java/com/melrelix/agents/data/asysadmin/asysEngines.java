/*
 * Keeps an in-memory copy of a farm's component definitions: engine, authority manager and post
 * processor classes, their instances, and the servers they run on. initialize loads everything
 * over one connection, and the inner classes' readExtra methods also read through that stored
 * connection. The synchronized admin methods write each change to the database through executeSql
 * first, and they change the cached vectors and maps only when that SQL succeeded, returning OK,
 * NEEDCON or DBERROR. Runtime queries such as getLocalEngines and getEnginesOfType read the cache
 * alone and find servers by address and port. setUnicode and setFarmUCode affect only SQL built
 * and addresses parsed after they run, so they belong before initialize.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * <p>
 * Overview: asysEngines holds the engine, authority manager, post processor
 * and server definitions of a farm as read from the farm tables.
 * 
 */

public class asysEngines {
	/**
	 * Return codes of the admin methods. OK means the work was done. NEEDCON means the connection
	 * argument was null, and nothing was attempted. DBERROR covers both an id missing from the
	 * cache and failed SQL, and in either case a message is appended to err.
	 */
	public final static int OK = 0;
	public final static int NEEDCON = 1;
	public final static int DBERROR = 2;
	
	/**
	 * Written only by initialize, when a SQLException ends loading. The admin methods report
	 * through their err buffers instead and never touch this field.
	 */
	public String            m_lastError = "";
	
	/**
	 * Connection handed to initialize. Every readExtra method reads through this connection, while
	 * each admin method writes through the connection passed to that call, so the two can differ.
	 */
	private Connection       m_con;
	/**
	 * Class lists are kept ordered by id. initialize reads them with ORDER BY, and the create
	 * methods insert each new class before the first element whose id compares greater, ignoring
	 * case.
	 */
	private Vector			 m_engineClass = new Vector();
	private Vector           m_authMngrClass = new Vector();
	private Vector           m_postProcClass = new Vector();
	/**
	 * Holds the same DataEngine objects as m_engines: the vector gives an ordered walk and the
	 * Hashtable gives lookup by EngineId. initialize, createEngine and deleteEngine change both
	 * together.
	 */
	private Vector			 m_engineVector = new Vector();
	private Hashtable        m_engines = new Hashtable();
	/**
	 * Authority managers and post processors have no map, so getAuthMngr and getPostProc find them
	 * by a linear search of these vectors.
	 */
	private Vector			 m_authMngr = new Vector();
	private Vector           m_postProc = new Vector();
	/**
	 * Mirrors m_servers the way the engine pair works: findServer and the admin results walk the
	 * vector, while getServer uses the map keyed by ServerId.
	 */
	private Vector           m_serverVector = new Vector();
	private Hashtable        m_servers = new Hashtable();
	/**
	 * The unicode flag and database type are passed to asysSqlUtils.buildSql for every statement
	 * with parameters, so a change through setUnicode applies only to SQL built afterwards.
	 */
	private boolean          m_isUnicode = false;
	private int              m_dbType = 1;
	private String           m_prefix = "";
	//farm code used to pick the real address out of a server address list
	private String 			 m_farmUCode = "";
	
	/**
	 * Specify unicode mode setting
	 * 
	 * @param isUnicode - unicode mode
	 * @param dbType - database type
	 * @param tableprefix - prefix of the farm table names
	 */
	public void setUnicode(boolean isUnicode, int dbType, String tableprefix) {
		m_isUnicode = isUnicode; m_dbType = dbType;
		// The prefix is concatenated onto every table name at the moment each query runs,
		// including the delete helpers and the inner classes' statements, so it must be set before
		// initialize.
		m_prefix = tableprefix;
	}

	/**
	 * Specify the farm code
	 * 
	 * @param ucode - farm code
	 */
	public void setFarmUCode(String ucode) {
		// Read by Server.setAddress each time an address is parsed. Servers parsed earlier keep
		// the real address chosen with the previous code until their address is set again.
		m_farmUCode = ucode;
	}
	
	/**
	 * Initialize engine list from database
	 * 
	 * @param con
	 * @return boolean
	 */
	public boolean initialize(Object con) {
		// The cast requires a java.sql.Connection; any other object throws ClassCastException
		// before the try block. The field is kept so that every later readExtra reads through the
		// same connection.
		m_con = (Connection) con;
		try {
			Statement s;
			ResultSet rs;
			// Read engine classes
			{
				// Each block creates its own Statement, walks the whole result set, then closes
				// the result set and statement before the next block starts.
				s = m_con.createStatement();
				rs = s.executeQuery("select * from "+m_prefix+"asysEngineClass order by EngineClassId");
				while (rs.next()) {
					EngineClass ec = new EngineClass();
					ec.readDb(rs);
					m_engineClass.addElement(ec);
				} // end while
				rs.close(); s.close();
			}
			// Read authority manager classes
			{
				s = m_con.createStatement();
				rs = s.executeQuery("select * from "+m_prefix+"asysAuthMngrClass order by AuthMngrClassId");
				while (rs.next()) {
					AuthMngrClass ac = new AuthMngrClass();
					ac.readDb(rs);
					m_authMngrClass.addElement(ac);
				} // end while
				rs.close(); s.close();
			}
			// Read post processor classes
			{
				s = m_con.createStatement();
				rs = s.executeQuery("select * from "+m_prefix+"asysPostProcClass order by PostProcClassId");
				while (rs.next()) {
					PostProcClass pc = new PostProcClass();
					pc.readDb(rs);
					m_postProcClass.addElement(pc);
				} // end while
				rs.close(); s.close();
			}
			// Read engine extras for runtime view
			for (int i = 0; i < m_engineClass.size(); i++) {
				EngineClass ec = (EngineClass) m_engineClass.elementAt(i);
				ec.readExtra();
			}
			// Read authority manager extras for runtime view
			for (int i = 0; i < m_authMngrClass.size(); i++) {
				AuthMngrClass ac = (AuthMngrClass) m_authMngrClass.elementAt(i);
				ac.readExtra();
			}
			// Read post processor extras for runtime view
			for (int i = 0; i < m_postProcClass.size(); i++) {
				PostProcClass pc = (PostProcClass) m_postProcClass.elementAt(i);
				pc.readExtra();
			}
			// Read engines
			{
				// Each engine goes into both the ordered vector and the map keyed by its trimmed
				// EngineId. If an id were read twice, the vector would hold both rows but the map
				// only the later one.
				s = m_con.createStatement();
				rs = s.executeQuery("select * from " + m_prefix
						+ "asysEngine order by EngineId");
				while (rs.next()) {
					DataEngine de = new DataEngine();
					de.readDb(rs);
					m_engineVector.addElement(de);
					m_engines.put(de.m_EngineId, de);
				} // end while
				rs.close();
				s.close();
			}
			// Read engine attributes
			for (int i = 0; i < m_engineVector.size(); i++) {
				DataEngine de = (DataEngine) m_engineVector.elementAt(i);
				de.readExtra();
			}
			// Read authority managers
			{
				// Authority managers have no map, only the ordered vector, so lookups by id scan
				// it.
				s = m_con.createStatement();
				rs = s.executeQuery("select * from " + m_prefix
						+ "asysAuthMngr order by AuthMngrId");
				while (rs.next()) {
					AuthMngr am = new AuthMngr();
					am.readDb(rs);
					m_authMngr.addElement(am);
				} // end while
				rs.close();
				s.close();
			}
			// Read authority manager attributes and engine assignments
			for (int i = 0; i < m_authMngr.size(); i++) {
				AuthMngr am = (AuthMngr) m_authMngr.elementAt(i);
				am.readExtra();
			}
			// Read servers
			{
				// Server addresses are parsed by setAddress as each row is read. The farm code
				// must already be set for the real address to be picked from a farm-code list.
				s = m_con.createStatement();
				rs = s.executeQuery("select * from " + m_prefix
						+ "asysServer order by ServerId");
				while (rs.next()) {
					Server se = new Server();
					se.readDb(rs);
					m_serverVector.addElement(se);
					m_servers.put(se.m_ServerId, se);
				} // end while
				rs.close();
				s.close();
			}
			// Read post processors
			{
				s = m_con.createStatement();
				rs = s.executeQuery("select * from " + m_prefix
						+ "asysPostProc order by PostProcId");
				while (rs.next()) {
					PostProc pp = new PostProc();
					pp.readDb(rs);
					m_postProc.addElement(pp);
				} // end while
				rs.close();
				s.close();
			}
			// Read post processor attributes and engine assignments
			for (int i = 0; i < m_postProc.size(); i++) {
				PostProc pp = (PostProc) m_postProc.elementAt(i);
				pp.readExtra();
			}
			// For database types 2, 6 and 8 only, the static asysAgentData.volumeidVarchar flag is
			// worked out; other types leave it as it is. Both checks run only while the flag is
			// false, so once it becomes true no later initialize call changes it back.
			if (m_dbType == 2 || m_dbType == 6 || m_dbType == 8) {
				// Stays true when the column lookup finds no row or is skipped; the length check
				// below then decides.
				boolean volumeDlm = true;
				//check whether the volume id column is a fixed CHAR(16)
				if (!asysAgentData.volumeidVarchar && m_dbType != 6) {
					s = m_con.createStatement();
					// The table name here is the fixed upper-case 'ASYSVOLUME' with no prefix,
					// unlike the length query below, which prepends m_prefix.
					rs = s.executeQuery("select data_length,DATA_TYPE from user_tab_columns where table_name='ASYSVOLUME' and column_name='VOLUMEID'");
					while (rs.next()) {
						volumeDlm = false;
						// Both comparisons are on strings, ignoring case. Only a CHAR column whose
						// length reads back as "16" keeps the flag false; a VARCHAR of length 16
						// or a CHAR of length 20 sets it true.
						if (rs.getString(2).equalsIgnoreCase("CHAR") && rs.getString(1).equalsIgnoreCase("16"))
							asysAgentData.volumeidVarchar = false;
						else
							asysAgentData.volumeidVarchar = true;
					}
					rs.close();
					s.close();
				}
				
				//additional check by volume id length
				if (!asysAgentData.volumeidVarchar && volumeDlm) {
					s = m_con.createStatement();
					rs = s.executeQuery("select min(length(volumeid)),max(length(volumeid)) from " + m_prefix + "asysvolume");
					while (rs.next()) {
						String minLen = rs.getString(1);
						String maxLen = rs.getString(2);
						// min and max come back null when the table has no rows, and then the flag
						// is left unchanged.
						if (minLen == null || maxLen == null)
							continue;
						if (minLen.equalsIgnoreCase("16") && maxLen.equalsIgnoreCase("16"))
							asysAgentData.volumeidVarchar = false;
						else
							asysAgentData.volumeidVarchar = true;
					}
					rs.close();
					s.close();
				}
			}
			// Nothing was written, so the transaction used by the reads is ended with a rollback
			// rather than a commit.
			m_con.rollback();
		} // end try
		catch (SQLException se) {
			// On failure the rollback is tried and its own error is ignored. The message goes to
			// m_lastError and false is returned. Entries added to the lists before the error stay
			// in place, and nothing is cleared on entry, so a second call appends to what is
			// already loaded.
			try {
				m_con.rollback();
			} catch (SQLException e) {
			}
			m_lastError = "Database error reading engine definitions :: " + se.getMessage();
			return false;
		}
		return true;
	} // end of initialize()
	
	/**
	 * Deletes only the asysServer row. Engines, authority managers and post processors whose
	 * ServerId names this server are not touched.
	 */
	private boolean deleteServerDb(Connection con, String id, StringBuffer err) {
		asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysServer where ServerId=%s");
		su.setParms(id);
		String sql1 = su.buildSql(m_isUnicode,m_dbType);		
		boolean ret = executeSql(con,sql1,err);
		return ret;
	} // end of deleteServerDb()
	
	/**
	 * Builds all four statements, then runs them with the child tables first: attributes,
	 * authority manager links, post processor links, and last the engine row. The chain stops at
	 * the first failure, with its message in err. Deletes already run are not undone here, because
	 * this class issues no commit or rollback in its admin paths.
	 */
	private boolean deleteEngineDb(Connection con, String id, StringBuffer err) {
		asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysEngineAttr where EngineId=%s");
		su.setParms(id);
		String sql1 = su.buildSql(m_isUnicode,m_dbType);
		su = new asysSqlUtils("delete from "+m_prefix+"asysEngineAuth where EngineId=%s");
		su.setParms(id);
		String sql2 = su.buildSql(m_isUnicode,m_dbType);
		su = new asysSqlUtils("delete from "+m_prefix+"asysEnginePostProc where EngineId=%s");
		su.setParms(id);
		String sql3 = su.buildSql(m_isUnicode,m_dbType);
		su = new asysSqlUtils("delete from "+m_prefix+"asysEngine where EngineId=%s");
		su.setParms(id);
		String sql4 = su.buildSql(m_isUnicode,m_dbType);
		boolean ret = executeSql(con,sql1,err);
		if (ret) {
			ret = executeSql(con,sql2,err);
			if (ret) {
				ret = executeSql(con,sql3,err);
				if (ret)
					ret = executeSql(con,sql4,err);
			}
		}
		return ret;
	} // end of deleteEngineDb()

	/**
	 * Same order as deleteEngineDb: attributes, then engine links, then the manager row, stopping
	 * at the first failure.
	 */
	private boolean deleteAuthMngrDb(Connection con, String id, StringBuffer err) {
		asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysAuthMngrAttr where AuthMngrId=%s");
		su.setParms(id);
		String sql1 = su.buildSql(m_isUnicode,m_dbType);
		su = new asysSqlUtils("delete from "+m_prefix+"asysEngineAuth where AuthMngrId=%s");
		su.setParms(id);
		String sql2 = su.buildSql(m_isUnicode,m_dbType);
		su = new asysSqlUtils("delete from "+m_prefix+"asysAuthMngr where AuthMngrId=%s");
		su.setParms(id);
		String sql3 = su.buildSql(m_isUnicode,m_dbType);		
		boolean ret = executeSql(con,sql1,err);
		if (ret) {
			ret = executeSql(con,sql2,err);
			if (ret)
				ret = executeSql(con,sql3,err);
		}
		return ret;
	} // end of deleteAuthMngrDb()
	
    /**
     * Same chain for post processors: attributes, then the asysEnginePostProc links, then the row
     * itself.
     */
    private boolean deletePostProcDb(Connection con, String id, StringBuffer err) {
		asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysPostProcAttr where PostProcId=%s");
		su.setParms(id);
		String sql1 = su.buildSql(m_isUnicode,m_dbType); 
		su = new asysSqlUtils("delete from "+m_prefix+"asysEnginePostProc where PostProcId=%s");
		su.setParms(id);
		String sql2 = su.buildSql(m_isUnicode,m_dbType);
		su = new asysSqlUtils("delete from "+m_prefix+"asysPostProc where PostProcId=%s");
		su.setParms(id);
		String sql3 = su.buildSql(m_isUnicode,m_dbType);		
		boolean ret = executeSql(con,sql1,err);
		if (ret) {
			ret = executeSql(con,sql2,err);
			if (ret)
				ret = executeSql(con,sql3,err);
		}
		return ret;
	} // end of deletePostProcDb()

    /**
     * Deletes the class row only. Its ClassAttr rows are not removed here.
     */
    private boolean deleteEngineClassDb(Connection con, String id, StringBuffer err) {
		asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysEngineClass where EngineClassId=%s");
		su.setParms(id);
		String sql1 = su.buildSql(m_isUnicode,m_dbType);		
		boolean ret = executeSql(con,sql1,err);
		return ret;
	} // end of deleteEngineClassDb()
    
    private boolean deleteAuthMngrClassDb(Connection con, String id, StringBuffer err) {
		asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysAuthMngrClass where AuthMngrClassId=%s");
		su.setParms(id);
		String sql1 = su.buildSql(m_isUnicode,m_dbType);		
		boolean ret = executeSql(con,sql1,err);
		return ret;
	} // end of deleteAuthMngrClassDb()
    
    private boolean deletePostProcClassDb(Connection con, String id, StringBuffer err) {
		asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysPostProcClass where PostProcClassId=%s");
		su.setParms(id);
		String sql1 = su.buildSql(m_isUnicode,m_dbType);		
		boolean ret = executeSql(con,sql1,err);
		return ret;
	} // end of deletePostProcClassDb()
    
	/**
	 * Non-static inner class: it reads the outer instance's prefix, unicode flag, database type,
	 * m_con and executeSql, so it is created through an asysEngines object.
	 */
	public class EngineClass {
		public String  m_EngineClassId = "";
		public String  m_RuntimeModule = "";
		public String  m_AdminModule = "";
		public String  m_Descr = "";
		public String  m_AdminSClass = "";

		public Hashtable m_attrs = new Hashtable();
		
		public EngineClass() {
		} // end of EngineClass()

		/**
		 * EngineClassId and AdminSClass are trimmed without a null check, so those columns must be
		 * non-null. Descr and the two module names map null to "" and are trimmed otherwise.
		 */
		public void readDb(ResultSet rs) throws SQLException {
			m_EngineClassId = rs.getString("EngineClassId").trim();
			m_Descr = rs.getString("Descr");
			m_RuntimeModule = rs.getString("RuntimeModule");
			m_AdminModule = rs.getString("AdminModule");
			m_AdminSClass = rs.getString("AdminSClass").trim();
			if (m_Descr == null)
				m_Descr = "";
			else
				m_Descr = m_Descr.trim();
			if (m_RuntimeModule == null)
				m_RuntimeModule = "";
			else
				m_RuntimeModule = m_RuntimeModule.trim();
			if (m_AdminModule == null)
				m_AdminModule = "";
			else
				m_AdminModule = m_AdminModule.trim();
		} // end of readDb()
		
		/**
		 * Reads through the outer m_con, so it works only after initialize has stored a
		 * connection. Attribute names are kept exactly as read, case included, which is why
		 * getAttr tries two spellings.
		 */
		public void readExtra() throws SQLException {
			Statement s;
			ResultSet res;
			asysSqlUtils su;
			s = m_con.createStatement();
			su = new asysSqlUtils("select * from "+m_prefix+"asysEngineClassAttr where EngineClassId=%s");
			su.setParms(m_EngineClassId);
			res = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (res.next()) {
				String parm = res.getString("AttrName");
				String val = res.getString("AttrValue");
				if (val == null) val = "";
				m_attrs.put(parm,val);
			}
			res.close();
			s.close();
		} // end of readExtra()
		
		/**
		 * The row starts with "" and m_AdminSClass, followed by five values in the order of the
		 * column list set by getAdminEngineClassResults. AdminSClass therefore appears both in the
		 * lead and as the last column.
		 */
		public void addResAdminRow(asysParmVector row) {
			row.setValues("", m_AdminSClass, m_EngineClassId, m_Descr, m_RuntimeModule, m_AdminModule, m_AdminSClass);
		} // end of addResAdminRow()
		
		/**
		 * Sets a two-column ATTR/VALUE header, then adds one row per attribute in the Hashtable's
		 * enumeration order, which is not defined. An empty attribute table gives the header
		 * alone.
		 */
		public void addResAdminAttrs(asysParmResult res) {
			res.getColumnList().setValues("ATTR", "VALUE");
			res.getColumnClass().setValues("", "");
			Enumeration e = m_attrs.keys();
			while (e.hasMoreElements()) {
				String attr = (String) e.nextElement();
				String value = (String) m_attrs.get(attr);
				asysParmVector row = new asysParmVector();
				row.setValues("", m_AdminSClass, attr, value);
				res.add(row);
			}
		} // end of addResAdminAttrs()
	
		/**
		 * Tries the all-lowercase key, then the all-uppercase key, otherwise returns def. For a
		 * stored key "MaxConn", getAttr("MaxConn", "5") looks for "maxconn" and "MAXCONN", finds
		 * neither and returns "5". A null attr throws NullPointerException.
		 */
		public String getAttr(String attr, String def) {
			attr = attr.toLowerCase();
			String val = (String) m_attrs.get(attr);
			if (val != null) return val;
			attr = attr.toUpperCase();
			val = (String) m_attrs.get(attr);
			if (val != null) return val;
			return def;
		} // end of getAttr()
		
		/**
		 * The insert names no columns, so the five values must follow the table's column order.
		 * The fields change only when the insert succeeds, and id is stored as given, without the
		 * trim that readDb applies.
		 */
		public boolean addDb(Connection con, String id, String descr, String runtime, String admin, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysEngineClass values (%s,%s,%s,%s,%s)");
			su.setParms(id, descr, runtime, admin, adminSClass);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_EngineClassId = id;
				m_Descr = descr;
				m_RuntimeModule = runtime;
				m_AdminModule = admin;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of addDb()
		
		/**
		 * EngineClassId is the key and never changes here. The other four fields are replaced in
		 * the database and, only on success, in the object.
		 */
		public boolean updateDb(Connection con, String descr, String runtime, String admin, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysEngineClass set Descr=%s, RuntimeModule=%s, AdminModule=%s, AdminSClass=%s where EngineClassId=%s");
			su.setParms(descr, runtime, admin, adminSClass, m_EngineClassId);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_Descr = descr;
				m_RuntimeModule = runtime;
				m_AdminModule = admin;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of updateDb()
	} // End EngineClass
	
	/**
	 * Same layout and behaviour as EngineClass, against asysAuthMngrClass and
	 * asysAuthMngrClassAttr; only the id column differs.
	 */
	public class AuthMngrClass {
		public String  m_AuthMngrClassId = "";
		public String  m_RuntimeModule = "";
		public String  m_AdminModule = "";
		public String  m_Descr = "";
		public String  m_AdminSClass = "";

		public Hashtable m_attrs = new Hashtable();
		
		public AuthMngrClass() {
		} // end of AuthMngrClass()

		/**
		 * As in EngineClass, the id and AdminSClass columns must be non-null, while null
		 * descriptions and module names become "".
		 */
		public void readDb(ResultSet rs) throws SQLException {
			m_AuthMngrClassId = rs.getString("AuthMngrClassId").trim();
			m_Descr = rs.getString("Descr");
			m_RuntimeModule = rs.getString("RuntimeModule");
			m_AdminModule = rs.getString("AdminModule");
			m_AdminSClass = rs.getString("AdminSClass").trim();
			if (m_Descr == null)
				m_Descr = "";
			else
				m_Descr = m_Descr.trim();
			if (m_RuntimeModule == null)
				m_RuntimeModule = "";
			else
				m_RuntimeModule = m_RuntimeModule.trim();
			if (m_AdminModule == null)
				m_AdminModule = "";
			else
				m_AdminModule = m_AdminModule.trim();
		} // end of readDb()
 		
		/**
		 * Fills m_attrs from asysAuthMngrClassAttr through the connection initialize stored.
		 */
		public void readExtra() throws SQLException {
			Statement s;
			ResultSet res;
			asysSqlUtils su;
			s = m_con.createStatement();
			su = new asysSqlUtils("select * from "+m_prefix+"asysAuthMngrClassAttr where AuthMngrClassId=%s");
			su.setParms(m_AuthMngrClassId);
			res = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (res.next()) {
				String parm = res.getString("AttrName");
				String val = res.getString("AttrValue");
				if (val == null) val = "";
				m_attrs.put(parm,val);
			}
			res.close();
			s.close();
		} // end of readExtra()
		
		/**
		 * The lead values match EngineClass rows, and the remaining five follow the columns set by
		 * getAdminAuthMngrClassResults.
		 */
		public void addResAdminRow(asysParmVector row) {
			row.setValues("", m_AdminSClass, m_AuthMngrClassId, m_Descr, m_RuntimeModule, m_AdminModule, m_AdminSClass);
		} // end of addResAdminRow()
		
		public void addResAdminAttrs(asysParmResult res) {
			res.getColumnList().setValues("ATTR", "VALUE");
			res.getColumnClass().setValues("", "");
			Enumeration e = m_attrs.keys();
			while (e.hasMoreElements()) {
				String attr = (String) e.nextElement();
				String value = (String) m_attrs.get(attr);
				asysParmVector row = new asysParmVector();
				row.setValues("", m_AdminSClass, attr, value);
				res.add(row);
			}
		} // end of addResAdminAttrs()
	
		/**
		 * Same lower-then-upper lookup as EngineClass.getAttr, so a key stored in mixed case is
		 * never found.
		 */
		public String getAttr(String attr, String def) {
			attr = attr.toLowerCase();
			String val = (String) m_attrs.get(attr);
			if (val != null) return val;
			attr = attr.toUpperCase();
			val = (String) m_attrs.get(attr);
			if (val != null) return val;
			return def;
		} // end of getAttr()
		
		/**
		 * Positional insert into asysAuthMngrClass, in the same value order as EngineClass.addDb;
		 * the cache fields change only on success.
		 */
		public boolean addDb(Connection con, String id, String descr, String runtime, String admin, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysAuthMngrClass values (%s,%s,%s,%s,%s)");
			su.setParms(id, descr, runtime, admin, adminSClass);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_AuthMngrClassId = id;
				m_Descr = descr;
				m_RuntimeModule = runtime;
				m_AdminModule = admin;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of addDb()
		
		/**
		 * Updates the four non-key columns by the current m_AuthMngrClassId.
		 */
		public boolean updateDb(Connection con, String descr, String runtime, String admin, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysAuthMngrClass set Descr=%s, RuntimeModule=%s, AdminModule=%s, AdminSClass=%s where AuthMngrClassId=%s");
			su.setParms(descr, runtime, admin, adminSClass, m_AuthMngrClassId);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_Descr = descr;
				m_RuntimeModule = runtime;
				m_AdminModule = admin;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // updateDb()
	} // End AuthMngrClass

	/**
	 * Same layout and behaviour as EngineClass, against asysPostProcClass and
	 * asysPostProcClassAttr.
	 */
	public class PostProcClass {
		public String  m_PostProcClassId = "";
		public String  m_RuntimeModule = "";
		public String  m_AdminModule = "";
		public String  m_Descr = "";
		public String  m_AdminSClass = "";

		public Hashtable m_attrs = new Hashtable();
		
		public PostProcClass() {
		} // end of PostProcClass()

		/**
		 * Non-null id and AdminSClass are required, as in the other class readers.
		 */
		public void readDb(ResultSet rs) throws SQLException {
			m_PostProcClassId = rs.getString("PostProcClassId").trim();
			m_Descr = rs.getString("Descr");
			m_RuntimeModule = rs.getString("RuntimeModule");
			m_AdminModule = rs.getString("AdminModule");
			m_AdminSClass = rs.getString("AdminSClass").trim();
			if (m_Descr == null)
				m_Descr = "";
			else
				m_Descr = m_Descr.trim();
			if (m_RuntimeModule == null)
				m_RuntimeModule = "";
			else
				m_RuntimeModule = m_RuntimeModule.trim();
			if (m_AdminModule == null)
				m_AdminModule = "";
			else
				m_AdminModule = m_AdminModule.trim();
		} // end of readDb()
 		
		/**
		 * Fills m_attrs from asysPostProcClassAttr through the connection stored by initialize.
		 */
		public void readExtra() throws SQLException {
			Statement s;
			ResultSet res;
			asysSqlUtils su;
			s = m_con.createStatement();
			su = new asysSqlUtils("select * from "+m_prefix+"asysPostProcClassAttr where PostProcClassId=%s");
			su.setParms(m_PostProcClassId);
			res = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (res.next()) {
				String parm = res.getString("AttrName");
				String val = res.getString("AttrValue");
				if (val == null) val = "";
				m_attrs.put(parm,val);
			}
			res.close();
			s.close();
		} // end of readExtra()
		
		/**
		 * Five trailing values line up with the column list of getAdminPostProcClassResults.
		 */
		public void addResAdminRow(asysParmVector row) {
			row.setValues("", m_AdminSClass, m_PostProcClassId, m_Descr, m_RuntimeModule, m_AdminModule, m_AdminSClass);
		} // end of addResAdminRow()
		
		public void addResAdminAttrs(asysParmResult res) {
			res.getColumnList().setValues("ATTR", "VALUE");
			res.getColumnClass().setValues("", "");
			Enumeration e = m_attrs.keys();
			while (e.hasMoreElements()) {
				String attr = (String) e.nextElement();
				String value = (String) m_attrs.get(attr);
				asysParmVector row = new asysParmVector();
				row.setValues("", m_AdminSClass, attr, value);
				res.add(row);
			}
		} // end of addResAdminAttrs()
	
		/**
		 * Lowercase key, then uppercase key, then def, as in the other class types.
		 */
		public String getAttr(String attr, String def) {
			attr = attr.toLowerCase();
			String val = (String) m_attrs.get(attr);
			if (val != null) return val;
			attr = attr.toUpperCase();
			val = (String) m_attrs.get(attr);
			if (val != null) return val;
			return def;
		} // end of getAttr()
		
		/**
		 * Positional five-value insert; the fields are set only after executeSql returns true.
		 */
		public boolean addDb(Connection con, String id, String descr, String runtime, String admin, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysPostProcClass values (%s,%s,%s,%s,%s)");
			su.setParms(id, descr, runtime, admin, adminSClass);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_PostProcClassId = id;
				m_Descr = descr;
				m_RuntimeModule = runtime;
				m_AdminModule = admin;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of addDb()
		
		/**
		 * Only the four non-key columns change; the id stays fixed.
		 */
		public boolean updateDb(Connection con, String descr, String runtime, String admin, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysPostProcClass set Descr=%s, RuntimeModule=%s, AdminModule=%s, AdminSClass=%s where PostProcClassId=%s");
			su.setParms(descr, runtime, admin, adminSClass, m_PostProcClassId);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_Descr = descr;
				m_RuntimeModule = runtime;
				m_AdminModule = admin;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // updateDb()
	} // End PostProcClass
	
	/**
	 * One engine row. Its class and server are set at creation, and afterwards only Descr,
	 * AdminSClass and attributes change through the admin methods.
	 */
	public class DataEngine {
		public String  m_EngineId = "";
		public String  m_EngineClassId = "";
		public String  m_ServerId = "";
		public String  m_Descr = "";
		public String  m_AdminSClass = "";

		public Hashtable m_attrs = new Hashtable();
		
		public DataEngine() {
		} // end of DataEngine()

		/**
		 * Descr is kept exactly as returned, so it may be null or padded, unlike the class
		 * readers. The other four columns are trimmed directly and must be non-null.
		 */
		public void readDb(ResultSet rs) throws SQLException {
			m_EngineId = rs.getString("EngineId").trim();
			m_Descr = rs.getString("Descr");
			m_EngineClassId = rs.getString("EngineClassId").trim();
			m_ServerId = rs.getString("ServerId").trim();
			m_AdminSClass = rs.getString("AdminSClass").trim();
		} // end of readDb()

		public void readExtra() throws SQLException {
			Statement s;
			ResultSet res;
			asysSqlUtils su;
			s = m_con.createStatement();
			su = new asysSqlUtils("select * from "+m_prefix+"asysEngineAttr where EngineId=%s");
			su.setParms(m_EngineId);
			res = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (res.next()) {
				String parm = res.getString("AttrName");
				String val = res.getString("AttrValue");
				// A null AttrValue is stored as "", as in the class readers, because a Hashtable
				// cannot hold null values.
				if (val == null) val = "";
				m_attrs.put(parm,val);
			}
			res.close();
			s.close();
		} // end of readExtra()
		
		/**
		 * Lead values as in the class rows, then EngineId, Descr, EngineClassId, ServerId and
		 * AdminSClass, matching getAdminEngineResults.
		 */
		public void addResAdminRow(asysParmVector row) {
			row.setValues("", m_AdminSClass, m_EngineId, m_Descr, m_EngineClassId, m_ServerId, m_AdminSClass);
		} // end of addResAdminRow()
		
		/**
		 * EngineClassId and ServerId are written as given; nothing here checks that the class or
		 * the server exists in the cache.
		 */
		public boolean addDb(Connection con, String id, String descr, String engineClassId, String serverId, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysEngine values (%s,%s,%s,%s,%s)");
			su.setParms(id, descr, engineClassId, serverId, adminSClass);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_EngineId = id;
				m_Descr = descr;
				m_EngineClassId = engineClassId;
				m_ServerId = serverId;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of addDb()
		
		/**
		 * The where clause uses the id argument, not m_EngineId. updateEngine passes the id it
		 * found the engine under, so the two agree on that path.
		 */
		public boolean updateDb(Connection con, String id, String descr, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysEngine set Descr=%s, AdminSClass=%s where EngineId=%s");
			su.setParms(descr, adminSClass, id);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_Descr = descr;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of updateDb()
		
		/**
		 * Two-column ATTR/VALUE result with one row per cached attribute, in undefined Hashtable
		 * order.
		 */
		public void addResAdminAttrs(asysParmResult res) {
			res.getColumnList().setValues("ATTR", "VALUE");
			res.getColumnClass().setValues("", "");
			Enumeration e = m_attrs.keys();
			while (e.hasMoreElements()) {
				String attr = (String) e.nextElement();
				String value = (String) m_attrs.get(attr);
				asysParmVector row = new asysParmVector();
				row.setValues("", m_AdminSClass, attr, value);
				res.add(row);
			}
		} // end of addResAdminAttrs()
		
		/**
		 * Runs an update when the cached table already has the name and an insert otherwise, so it
		 * relies on m_attrs matching asysEngineAttr. With {"port"="80"} cached,
		 * addAttr("port","81") updates, while addAttr("Port","81") inserts, because the lookup is
		 * case-sensitive. The cache changes only after the SQL succeeds.
		 */
		public boolean addAttr(Connection con, String name, String value, StringBuffer err) {
			String sql = "";
			if (m_attrs.containsKey(name)) {
				asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysEngineAttr set AttrValue=%s where EngineId=%s and AttrName=%s");
				su.setParms(value, m_EngineId, name);
				sql = su.buildSql(m_isUnicode,m_dbType);
			} else {
				asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysEngineAttr values(%s,%s,%s)");
				su.setParms(m_EngineId, name, value);
				sql = su.buildSql(m_isUnicode,m_dbType);
			}
			boolean ret = executeSql(con,sql,err);
			if (ret)
				m_attrs.put(name, value);
			return ret;
		} // end of addAttr()
		
		/**
		 * A delete that matches no row still succeeds under executeUpdate, so removing an unknown
		 * name returns true and the cache removal does nothing.
		 */
		public boolean removeAttr(Connection con, String name, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysEngineAttr where EngineId=%s and AttrName=%s");
			su.setParms(m_EngineId, name);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret)
				m_attrs.remove(name);
			return ret;
		} // end of removeAttr()
		
	} // end DataEngine

	/**
	 * An authority manager row together with its attributes and the engine ids linked to it in
	 * asysEngineAuth.
	 */
	public class AuthMngr {
		public String  m_AuthMngrId = "";
		public String  m_AuthMngrClassId = "";
		public String  m_ServerId = "";
		public String  m_Descr = "";
		public String  m_AdminSClass = "";

		public Hashtable m_attrs = new Hashtable();
		/**
		 * Engine ids in the order they were read or added. Nothing stops the same id from
		 * appearing twice if addToEngine is called twice for it.
		 */
		public Vector    m_engines = new Vector();
		
		public AuthMngr() {
		} // end of AuthMngr()

		public void readDb(ResultSet rs) throws SQLException {
			m_AuthMngrId = rs.getString("AuthMngrId").trim();
			m_Descr = rs.getString("Descr");
			m_AuthMngrClassId = rs.getString("AuthMngrClassId").trim();
			m_ServerId = rs.getString("ServerId").trim();
			m_AdminSClass = rs.getString("AdminSClass").trim();
		} // end of readDb()

		/**
		 * Two queries in turn, each through its own statement: attributes into m_attrs, then
		 * engine links into m_engines. The first statement is closed before the second opens.
		 */
		public void readExtra() throws SQLException {
			Statement s;
			ResultSet res;
			asysSqlUtils su;
			s = m_con.createStatement();
			su = new asysSqlUtils("select * from "+m_prefix+"asysAuthMngrAttr where AuthMngrId=%s");
			su.setParms(m_AuthMngrId);
			res = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (res.next()) {
				String parm = res.getString("AttrName");
				String val = res.getString("AttrValue");
				if (val == null) val = "";
				m_attrs.put(parm,val);
			}
			res.close();
			s.close();
			s = m_con.createStatement();
			su = new asysSqlUtils("select * from "+m_prefix+"asysEngineAuth where AuthMngrId=%s");
			su.setParms(m_AuthMngrId);
			res = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (res.next()) {
				String engineId = res.getString("EngineId").trim();
				m_engines.addElement(engineId);
			}
			res.close();
			s.close();
		} // end of readExtra()
		
		/**
		 * Joins engine ids with commas and no spaces, so ["E1","E2"] gives "E1,E2" and an empty
		 * list gives "". The result fills the ENGINES column of getAdminAuthMngrResults.
		 */
		public void addResAdminRow(asysParmVector row) {
			StringBuffer engs = new StringBuffer();
			for (int i = 0; i < m_engines.size(); i++) {
				String engineId = (String) m_engines.elementAt(i);
				if (engs.length() > 0)
					engs.append(","+engineId);
				else
					engs.append(engineId);
			}
			row.setValues("", m_AdminSClass, m_AuthMngrId, m_Descr, m_AuthMngrClassId, m_ServerId, engs.toString(), m_AdminSClass);
		} // end of addResAdminRow()
		
		/**
		 * Positional insert into asysAuthMngr. The new object's engine list stays empty until
		 * addToEngine is called.
		 */
		public boolean addDb(Connection con, String id, String descr, String authClassId, String serverId, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysAuthMngr values (%s,%s,%s,%s,%s)");
			su.setParms(id, descr, authClassId, serverId, adminSClass);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_AuthMngrId = id;
				m_Descr = descr;
				m_AuthMngrClassId = authClassId;
				m_ServerId = serverId;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of addDb()
		
		/**
		 * Updates by the id argument and changes only Descr and AdminSClass; class and server stay
		 * as created.
		 */
		public boolean updateDb(Connection con, String id, String descr, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysAuthMngr set Descr=%s, AdminSClass=%s where AuthMngrId=%s");
			su.setParms(descr, adminSClass, id);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_Descr = descr;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of updateDb()
		
		public void addResAdminAttrs(asysParmResult res) {
			res.getColumnList().setValues("ATTR", "VALUE");
			res.getColumnClass().setValues("", "");
			Enumeration e = m_attrs.keys();
			while (e.hasMoreElements()) {
				String attr = (String) e.nextElement();
				String value = (String) m_attrs.get(attr);
				asysParmVector row = new asysParmVector();
				row.setValues("", m_AdminSClass, attr, value);
				res.add(row);
			}
		} // end of addResAdminAttrs()
		
		/**
		 * Same update-or-insert choice as DataEngine.addAttr, made by a case-sensitive check of
		 * the cached names against asysAuthMngrAttr.
		 */
		public boolean addAttr(Connection con, String name, String value, StringBuffer err) {
			String sql = "";
			if (m_attrs.containsKey(name)) {
				asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysAuthMngrAttr set AttrValue=%s where AuthMngrId=%s and AttrName=%s");
				su.setParms(value, m_AuthMngrId, name);
				sql = su.buildSql(m_isUnicode,m_dbType);
			} else {
				asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysAuthMngrAttr values(%s,%s,%s)");
				su.setParms(m_AuthMngrId, name, value);
				sql = su.buildSql(m_isUnicode,m_dbType);
			}
			boolean ret = executeSql(con,sql,err);
			if (ret)
				m_attrs.put(name, value);
			return ret;
		} // end of addAttr()
		
		/**
		 * Deleting a name that is not stored still returns true, and the cache is left unchanged.
		 */
		public boolean removeAttr(Connection con, String name, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysAuthMngrAttr where AuthMngrId=%s and AttrName=%s");
			su.setParms(m_AuthMngrId, name);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret)
				m_attrs.remove(name);
			return ret;
		} // end of removeAttr()
		
		/**
		 * Writes the link with the constant 1 as its third column and, on success, appends the
		 * engine id. The id is not checked against m_engines or the loaded engines.
		 */
		public boolean addToEngine(Connection con, String engineId, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysEngineAuth values(%s,%s,1)");
			su.setParms(m_AuthMngrId, engineId);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret)
				m_engines.addElement(engineId);
			return ret;
		} // end of addToEngine()
		
		/**
		 * The delete removes every matching row, but the loop drops only the first cached copy.
		 * For example, a cached list ["E1","E2","E1"] with engineId "E1" becomes ["E2","E1"].
		 */
		public boolean removeFromEngine(Connection con, String engineId, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysEngineAuth where AuthMngrId=%s and EngineId=%s");
			su.setParms(m_AuthMngrId, engineId);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				for (int i = 0; i < m_engines.size(); i++) {
					String tst = (String) m_engines.elementAt(i);
					if (tst.equals(engineId)) {
						m_engines.removeElementAt(i);
						break;
					}
				} // end for
			}
			return ret;
		} // end of removeFromEngine()
		
	} // end of AuthMngr

	/**
	 * A server row. setAddress splits the stored Address into m_Address, which lookups and the
	 * "address:port" strings use, and a chosen m_RealAddress, while m_FullAddress keeps the text
	 * as stored.
	 */
	public class Server {
		public String  m_ServerId = "";
		public String  m_Descr = "";
		//Address may be real ip, virtual ip, or virtual;realip pair and only the virtual address of a pair is used for connections
		public String  m_Address = "";
		/**
		 * Chosen by setAddress from the part after ';' or from a farm-code list; see the branches
		 * there.
		 */
		public String  m_RealAddress = "";
		public int     m_Port = 0;
		public String  m_AdminSClass = "";
		//full address as stored, returned in the admin rows
		public String  m_FullAddress = "";
		
		public Server() {
		} // end of Server()

		/**
		 * fullAddr must be non-null, since indexOf is called on it first. A ';' after the first
		 * character selects the pair form. Otherwise a leading "0:" selects the farm-code form,
		 * and anything else is a single address used for both fields.
		 */
		public void setAddress(String fullAddr) {
			String _virtualip="",_realip="";
			int pos = fullAddr.indexOf(";");
			boolean checkActive = fullAddr.startsWith("0:");
			if (pos > 0) { //assume virtual ip[;case1 real ip,real ip,...;case2 farmCode:realip,farmCode:real ip,]
				int realpos = -1;
				_virtualip = fullAddr.substring(0,pos).trim();
				_realip = fullAddr.substring(pos+1).trim();
				if (m_farmUCode.length()>0) {
					realpos = _realip.indexOf(m_farmUCode+":");
					if (realpos>0)
						_realip = _realip.substring(realpos);
				}
				int colpos=-1;
				colpos = _realip.indexOf(":"); //assume there is at most one colon in this farm string
				if (colpos>0) 
					_realip = _realip.substring(colpos+1);
				int commapos=-1;
				commapos = _realip.indexOf(",");
				if (commapos>0)
					_realip = _realip.substring(0,commapos);
			} else {
				if (checkActive) {//real active ip
					//virtual unknown
					int realpos = -1;
					if (m_farmUCode.length()>0) {
						// Unlike the pair branch, realpos > -1 accepts a match at any index,
						// including the start of the string.
						realpos = fullAddr.indexOf(m_farmUCode+":");
						if (realpos>-1) {
							_realip = fullAddr.substring(realpos);
							int colpos=-1;
							colpos = _realip.indexOf(":"); //assume there is at most one colon in this farm string
							if (colpos>0) 
								_realip = _realip.substring(colpos+1);
							int commapos=-1;
							commapos = _realip.indexOf(",");
							if (commapos>0)
								_realip = _realip.substring(0,commapos);
							//real ip is virtual ip then
							_virtualip = _realip;
						}
					}
				} else {
					//single address used as both virtual and real ip
					_virtualip = fullAddr;
					// Also reached when ';' is the first character, because pos is then 0; the
					// whole string, ';' included, becomes both addresses.
					_realip = fullAddr;
				}
			}
			// All three fields are replaced together, so no part of an earlier address survives a
			// new one.
			m_Address = _virtualip; m_RealAddress = _realip; m_FullAddress = fullAddr;
		}
		/**
		 * The port goes through %d as a string made by Integer.toString. The address is parsed
		 * with the farm code set at the time of this call.
		 */
		public boolean addDb(Connection con, String id, String descr, String addr, int port, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysServer values (%s,%s,%s,%d,%s)");
			su.setParms(id, descr, addr, Integer.toString(port), adminSClass);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_ServerId = id;
				m_Descr = descr;
				setAddress(addr);
				m_Port = port;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of addDb()
		
		/**
		 * Also resets m_ServerId to id. updateServer passes the id it found the server under, so
		 * the map key and the field stay equal.
		 */
		public boolean updateDb(Connection con, String id, String descr, String addr, int port, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysServer set Descr=%s, Address=%s, Port=%d, AdminSClass=%s where ServerId=%s");
			su.setParms(descr, addr, Integer.toString(port), adminSClass, id);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_ServerId = id;
				m_Descr = descr;
				setAddress(addr);
				m_Port = port;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of updateDb()
		
		/**
		 * Used by the shorter updateServer overload. Descr and AdminSClass are not part of the
		 * statement and stay as they are.
		 */
		public boolean updateDb(Connection con, String id, String addr, int port, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysServer set Address=%s, Port=%d where ServerId=%s");
			su.setParms(addr, Integer.toString(port), id);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				setAddress(addr);
			}
			return ret;
		} // end of updateDb()
		
		/**
		 * ServerId and AdminSClass must be non-null. Address is parsed at once, and a null there
		 * would throw inside setAddress. Descr is kept as returned.
		 */
		public void readDb(ResultSet rs) throws SQLException {
			m_ServerId = rs.getString("ServerId").trim();
			m_Descr = rs.getString("Descr");
			setAddress(rs.getString("Address"));
			m_Port = rs.getInt("Port");
			m_AdminSClass = rs.getString("AdminSClass").trim();
		} // end of readDb()
		
		/**
		 * Shows m_FullAddress, the text as stored, rather than the parsed address, so the admin
		 * view returns what was written.
		 */
		public void addResAdminRow(asysParmVector row) {
			row.setValues("", m_AdminSClass, m_ServerId, m_Descr, m_FullAddress, Integer.toString(m_Port), m_AdminSClass);
		} // end of addResAdminRow()
	} // end of Server()

	/**
	 * Same structure as AuthMngr, against asysPostProc, asysPostProcAttr and the
	 * asysEnginePostProc link table.
	 */
	public class PostProc {
		public String  m_PostProcId = "";
		public String  m_PostProcClassId = "";
		public String  m_ServerId = "";
		public String  m_Descr = "";
		public String  m_AdminSClass = "";

		public Hashtable m_attrs = new Hashtable();
		public Vector    m_engines = new Vector();
		
		public PostProc() {
		} // end of PostProc()

		public void readDb(ResultSet rs) throws SQLException {
			m_PostProcId = rs.getString("PostProcId").trim();
			m_Descr = rs.getString("Descr");
			m_PostProcClassId = rs.getString("PostProcClassId").trim();
			m_ServerId = rs.getString("ServerId").trim();
			m_AdminSClass = rs.getString("AdminSClass").trim();
		} // end of readDb()

		/**
		 * Reads attributes first, then engine links, each with its own statement closed before the
		 * next opens.
		 */
		public void readExtra() throws SQLException {
			Statement s;
			ResultSet res;
			asysSqlUtils su;
			s = m_con.createStatement();
			su = new asysSqlUtils("select * from "+m_prefix+"asysPostProcAttr where PostProcId=%s");
			su.setParms(m_PostProcId);
			res = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (res.next()) {
				String parm = res.getString("AttrName");
				String val = res.getString("AttrValue");
				if (val == null) val = "";
				m_attrs.put(parm,val);
			}
			res.close();
			s.close();
			s = m_con.createStatement();
			su = new asysSqlUtils("select * from "+m_prefix+"asysEnginePostProc where PostProcId=%s");
			su.setParms(m_PostProcId);
			res = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (res.next()) {
				String engineId = res.getString("EngineId").trim();
				m_engines.addElement(engineId);
			}
			res.close();
			s.close();
		} // end of readExtra()
		
		/**
		 * Comma-joined engine ids for the ENGINES column of getAdminPostProcResults; an empty list
		 * gives "".
		 */
		public void addResAdminRow(asysParmVector row) {
			StringBuffer engs = new StringBuffer();
			for (int i = 0; i < m_engines.size(); i++) {
				String engineId = (String) m_engines.elementAt(i);
				if (engs.length() > 0)
					engs.append(","+engineId);
				else
					engs.append(engineId);
			}
			row.setValues("", m_AdminSClass, m_PostProcId, m_Descr, m_PostProcClassId, m_ServerId, engs.toString(), m_AdminSClass);
		} // end of addResAdminRow()
		
		/**
		 * Positional insert; the new object starts with no attributes and no engine links.
		 */
		public boolean addDb(Connection con, String id, String descr, String postClassId, String serverId, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysPostProc values (%s,%s,%s,%s,%s)");
			su.setParms(id, descr, postClassId, serverId, adminSClass);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_PostProcId = id;
				m_Descr = descr;
				m_PostProcClassId = postClassId;
				m_ServerId = serverId;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of addDb()
		
		/**
		 * Only Descr and AdminSClass change, keyed by the id argument.
		 */
		public boolean updateDb(Connection con, String id, String descr, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysPostProc set Descr=%s, AdminSClass=%s where PostProcId=%s");
			su.setParms(descr, adminSClass, id);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_Descr = descr;
				m_AdminSClass = adminSClass;
			}
			return ret;
		} // end of updateDb()
		
		/**
		 * ATTR/VALUE header, then one row per attribute in undefined order.
		 */
		public void addResAdminAttrs(asysParmResult res) {
			res.getColumnList().setValues("ATTR", "VALUE");
			res.getColumnClass().setValues("", "");
			Enumeration e = m_attrs.keys();
			while (e.hasMoreElements()) {
				String attr = (String) e.nextElement();
				String value = (String) m_attrs.get(attr);
				asysParmVector row = new asysParmVector();
				row.setValues("", m_AdminSClass, attr, value);
				res.add(row);
			}
		} // end of addResAdminAttrs()
		
		/**
		 * Update when the name is already cached, insert otherwise; the case-sensitive lookup
		 * decides between them, as in DataEngine.addAttr.
		 */
		public boolean addAttr(Connection con, String name, String value, StringBuffer err) {
			String sql = "";
			if (m_attrs.containsKey(name)) {
				asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysPostProcAttr set AttrValue=%s where PostProcId=%s and AttrName=%s");
				su.setParms(value, m_PostProcId, name);
				sql = su.buildSql(m_isUnicode,m_dbType);
			} else {
				asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysPostProcAttr values(%s,%s,%s)");
				su.setParms(m_PostProcId, name, value);
				sql = su.buildSql(m_isUnicode,m_dbType);
			}
			boolean ret = executeSql(con,sql,err);
			if (ret)
				m_attrs.put(name, value);
			return ret;
		} // end of addAttr()
		
		/**
		 * Succeeds even when no row matches, leaving the cache unchanged.
		 */
		public boolean removeAttr(Connection con, String name, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysPostProcAttr where PostProcId=%s and AttrName=%s");
			su.setParms(m_PostProcId, name);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret)
				m_attrs.remove(name);
			return ret;
		} // end of removeAttr()
		
		/**
		 * The link row has only two values here, with no constant third column as asysEngineAuth
		 * has. A repeated add appends the engine id again.
		 */
		public boolean addToEngine(Connection con, String engineId, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysEnginePostProc values(%s,%s)");
			su.setParms(m_PostProcId, engineId);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret)
				m_engines.addElement(engineId);
			return ret;
		} // end of addToEngine()
		
		/**
		 * Drops only the first cached copy of engineId after the delete succeeds.
		 */
		public boolean removeFromEngine(Connection con, String engineId, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysEnginePostProc where PostProcId=%s and EngineId=%s");
			su.setParms(m_PostProcId, engineId);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				for (int i = 0; i < m_engines.size(); i++) {
					String tst = (String) m_engines.elementAt(i);
					if (tst.equals(engineId)) {
						m_engines.removeElementAt(i);
						break;
					}
				} // end for
			}
			return ret;
		} // end of removeFromEngine()
		
	} // end of PostProc
	
	/**
	 * Get definitions of runtime engines across farm using given machine
	 * specification to resolve current server.
	 * 
	 * @param machSpec - server using name:port format
	 * @param machIPSpec - server using ip format
	 * @param names - collect names list here
	 * @param classes - collect classes list here
	 * @param attrs - collect attribute sets here
	 */
	public void getLocalEngines(String machSpec, String machIPSpec, Vector names,
			Vector classes, Vector attrs) {
		// Only the engines of this server are listed. names, attrs and classes grow in step, one
		// entry per engine at the same index.
		Server srvr = findServer(machSpec,machIPSpec);
		// With srvr != null in the loop condition, an unresolved server adds nothing. The
		// attribute table added is the engine's own m_attrs object, where the authority manager
		// and post processor versions hand out clones.
		for (int i = 0; srvr != null && i < m_engineVector.size(); i++) {
			DataEngine e = (DataEngine) m_engineVector.elementAt(i);
			if (!e.m_ServerId.equals(srvr.m_ServerId))
				continue;
			names.addElement(e.m_EngineId);
			attrs.addElement(e.m_attrs);
			// getEngineClass returns null for an unknown class id, and ec is dereferenced at once,
			// so every engine on this server needs a class present in m_engineClass.
			EngineClass ec = getEngineClass(e.m_EngineClassId);
			classes.addElement(ec.m_RuntimeModule);
		}
	} // end of getLocalEngines()

	/**
	 * Get definitions of runtime authority managers across farm using given machine
	 * specification to resolve current server.
	 * 
	 * @param machSpec - server using name:port format
	 * @param machIPSpec - server using ip format
	 * @param names - collect names list here
	 * @param classes - collect classes list here
	 * @param attrs - collect attribute sets here
	 */
	public void getLocalAuthMngrs(String machSpec, String machIPSpec, Vector names, Vector classes,
			Vector attrs) {
		// Only managers whose ServerId equals the resolved server's id are listed; names, attrs
		// and classes grow in step at the same index.
		Server srvr = findServer(machSpec,machIPSpec);
		for (int i = 0; srvr != null && i < m_authMngr.size(); i++) {
			AuthMngr a = (AuthMngr) m_authMngr.elementAt(i);
			if (!a.m_ServerId.equals(srvr.m_ServerId))
				continue;
			names.addElement(a.m_AuthMngrId);
			// The clone lets the ENGn keys go only into the copy handed out. Engines are numbered
			// from 1 in list order: links ["E1","E7"] add ENG1="E1" and ENG2="E7", replacing any
			// stored attribute of those names in the copy.
			Hashtable parms = (Hashtable) a.m_attrs.clone();
			for (int k = 0; k < a.m_engines.size(); k++) {
				parms.put("ENG"+Integer.toString(k+1),
					a.m_engines.elementAt(k));
			}
			attrs.addElement(parms);
			// As with engines, the class must be loaded, because ac is used without a null check.
			AuthMngrClass ac = getAuthMngrClass(a.m_AuthMngrClassId);
			classes.addElement(ac.m_RuntimeModule);
		}
	} // end of getLocalAuthMngrs()

	/**
	 * Get definitions of runtime post processors across farm using given machine
	 * specification to resolve current server.
	 * 
	 * @param machSpec - server using name:port format
	 * @param machIPSpec - server using ip format
	 * @param names - collect names list here
	 * @param classes - collect classes list here
	 * @param attrs - collect attribute sets here
	 */
	public void getLocalPostProcs(String machSpec, String machIPSpec, Vector names,
			  Vector classes, Vector attrs) {
		// Same server filter and parallel vectors as getLocalAuthMngrs.
		Server srvr = findServer(machSpec,machIPSpec);
		for (int i = 0; srvr != null && i < m_postProc.size(); i++) {
			PostProc p = (PostProc) m_postProc.elementAt(i);
			if (!p.m_ServerId.equals(srvr.m_ServerId))
				continue;
			names.addElement(p.m_PostProcId);
			// A cloned attribute table gains ENG1, ENG2 and so on, one per linked engine, leaving
			// the cached table unchanged.
			Hashtable parms = (Hashtable) p.m_attrs.clone();
			for (int k = 0; k < p.m_engines.size(); k++) {
				parms.put("ENG"+Integer.toString(k+1),
					p.m_engines.elementAt(k));
			}
			attrs.addElement(parms);
			PostProcClass pc = getPostProcClass(p.m_PostProcClassId);
			classes.addElement(pc.m_RuntimeModule);
		}
	} // end of getLocalPostProcs()
	
	/**
	 * Lookup an engine by id
	 * 
	 * @param id - database engine id
	 * @return DataEngine
	 */
	public DataEngine getEngine(String id) {
		// Exact, case-sensitive map lookup that gives null for an unknown id. A null id throws
		// NullPointerException from Hashtable.get.
		DataEngine de = (DataEngine) m_engines.get(id);
		return de;
	} // end of getEngine()

	/**
	 * Lookup an engine class by id
	 * 
	 * @param id - database engine class id
	 * @return EngineClass
	 */
	public EngineClass getEngineClass(String id) {
		// Linear, case-sensitive search where the first match wins; null when none matches.
		for (int i = 0; i < m_engineClass.size(); i++) {
			EngineClass ec = (EngineClass) m_engineClass.elementAt(i);
			if (ec.m_EngineClassId.equals(id))
				return ec;
		}
		return null;
	} // end of getEngineClass()

	/**
	 * Get the list of authority managers that this engine is assigned to. 
	 * The internal message format is a comma separated list of names.
	 * 
	 * @param id - database engine id
	 * @return String
	 */
	public String getEngineAuthMngrs(String id) {
		// Scans every authority manager's engine list, and break stops after the first match, so
		// each manager appears once even if it links the engine twice. If AM1 and AM3 link E1 and
		// AM2 links E2, E1 gives "AM1,AM3" in m_authMngr order; no match gives "".
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < m_authMngr.size(); i++) {
			AuthMngr am = (AuthMngr) m_authMngr.elementAt(i);
			for (int j = 0; j < am.m_engines.size(); j++) {
				String eid = (String) am.m_engines.elementAt(j);
				if (eid.equals(id)) {
					if (ret.length() == 0)
						ret.append(am.m_AuthMngrId);
					else {
						ret.append(",");
						ret.append(am.m_AuthMngrId);
					}
					break;				
				}
			}
		}
		return ret.toString();
	} // end of getEngineAuthMngrs()

	/**
	 * Get the list of post processors that this engine is assigned to. 
	 * The internal message format is a comma separated list of names.
	 * 
	 * @param id - database engine id
	 * @return String
	 */
	public String getEnginePostProcs(String id) {
		// Same scan over post processors. Each one appears at most once, in m_postProc order, and
		// "" means no post processor links the engine.
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < m_postProc.size(); i++) {
			PostProc pp = (PostProc) m_postProc.elementAt(i);
			for (int j = 0; j < pp.m_engines.size(); j++) {
				String eid = (String) pp.m_engines.elementAt(j);
				if (eid.equals(id)) {
					if (ret.length() == 0)
						ret.append(pp.m_PostProcId);
					else {
						ret.append(",");
						ret.append(pp.m_PostProcId);
					}
					break;				
				}
			}
		}
		return ret.toString();
	} // end of getEnginePostProcs()
	
	/**
	 * Lookup an authority manager by id
	 * 
	 * @param id - database authority manager id
	 * @return AuthMngr
	 */
	public AuthMngr getAuthMngr(String id) {
		// Linear search in list order, with exact comparison; null for an unknown id.
		for (int i = 0; i < m_authMngr.size(); i++) {
			AuthMngr am = (AuthMngr) m_authMngr.elementAt(i);
			if (am.m_AuthMngrId.equals(id))
				return am;
		}
		return null;
	} // end of getAuthMngr()

	/**
	 * Lookup an authority manager class by id
	 * 
	 * @param id - database authority manager class id
	 * @return AuthMngrClass
	 */
	public AuthMngrClass getAuthMngrClass(String id) {
		// Exact match over the class list; null when absent, which getLocalAuthMngrs does not
		// check for.
		for (int i = 0; i < m_authMngrClass.size(); i++) {
			AuthMngrClass ac = (AuthMngrClass) m_authMngrClass.elementAt(i);
			if (ac.m_AuthMngrClassId.equals(id))
				return ac;
		}
		return null;
	} // end of getAuthMngrClass()

	/**
	 * Lookup an post processor by id
	 * 
	 * @param id - database post processor id
	 * @return PostProc
	 */
	public PostProc getPostProc(String id) {
		// Linear search over m_postProc; null when absent.
		for (int i = 0; i < m_postProc.size(); i++) {
			PostProc pp = (PostProc) m_postProc.elementAt(i);
			if (pp.m_PostProcId.equals(id))
				return pp;
		}
		return null;
	} // end of getPostProc()

	/**
	 * Lookup a post processor class by id
	 * 
	 * @param id - database post processor class id
	 * @return PostProcClass
	 */
	public PostProcClass getPostProcClass(String id) {
		// Exact match over the post processor classes; null when absent.
		for (int i = 0; i < m_postProcClass.size(); i++) {
			PostProcClass pc = (PostProcClass) m_postProcClass.elementAt(i);
			if (pc.m_PostProcClassId.equals(id))
				return pc;
		}
		return null;
	} // end of getPostProcClass()

	/**
	 * Lookup a Server by id
	 * 
	 * @param id - server id
	 * @return Server
	 */
	public Server getServer(String id) {
		// Map lookup that gives null for unknown ids; the address builders below use the null to
		// skip components whose server is missing.
		return (Server) m_servers.get(id);
	} // end of getServer()

	/**
	 * Get list of engines across whole farm except those assigned to the
	 * given server.
	 * 
	 * @param serverId - exclude all engines assigned to this server
	 * @param names - Vector of engine names returned here
	 * @param classes - Vector of engine classes returned here
	 */
	public void getOtherEngines(String serverId, Vector names, Vector classes) {
		// classes receives class ids, not the runtime module names that getLocalEngines returns.
		// names and classes grow in step, and the server id comparison is exact.
		for (int i = 0; i < m_engineVector.size(); i++) {
			DataEngine e = (DataEngine) m_engineVector.elementAt(i);
			if (!e.m_ServerId.equals(serverId)) {
				names.addElement(e.m_EngineId);
				classes.addElement(e.m_EngineClassId);
			}
		}
	} // end of getOtherEngines()

	/**
	 * Query farm engines that meet the given criteria.
	 * 
	 * @param eClass - look for engines of this class. Leave empty for any.
	 * @param minus - a single engine to exclude from this list
	 * @param eIds - Vector of engine ids returned here
	 * @param eAddrs - Vector of engine TCP addresses returned here in system
	 * standard "name:port" format.
	 */
	public void getEnginesOfType(String eClass, String minus, Vector eIds, Vector eAddrs) {
		for (int i = 0; i < m_engineVector.size(); i++) {
			DataEngine e = (DataEngine) m_engineVector.elementAt(i);
			if ((e.m_EngineClassId.equals(eClass) || eClass.length() == 0) && !e.m_EngineId.equals(minus)) {
				Server s = getServer(e.m_ServerId);
				if (s != null) {
					eIds.addElement(e.m_EngineId);
					eAddrs.addElement(s.m_Address+":"+Integer.toString(s.m_Port));
				}
			}
		}
	} // end of getEnginesOfType()
	
	/**
	 * Collect the unique server addresses of all engines in the farm, excluding 
	 * address from minus.
	 * 
	 * @param minus - a single tcp address in the form IP:port
	 * @param eAddrs - Hashtable with IP:port identifiers for all servers where
	 * there is at least one engine defined on the server
	 */
	public void getUniqueEngineAddrs(String minus, Hashtable eAddrs) {
		// Keys and values are both the address, so a server hosting several engines is added once.
		// minus is compared with the built "address:port" string ignoring case. eAddrs is not
		// cleared, so entries from earlier calls remain.
		for (int i = 0; i < m_engineVector.size(); i++) {
			DataEngine e = (DataEngine) m_engineVector.elementAt(i);
			Server s = getServer(e.m_ServerId);
			if (s != null) {
				String addr = s.m_Address+":"+Integer.toString(s.m_Port);
				if (!addr.equalsIgnoreCase(minus))
					eAddrs.put(addr,addr);
			}
		}
	} // end of getUniqueEngineAddrs()
	
	/**
	 * Query farm authority managers that meet the given criteria. Engines are
	 * also collected with each authority manager.
	 * 
	 * @param aClass - look for authority managers of this class. Leave empty for any.
	 * @param minus - a single authority manager to exclude from this list
	 * @param aIds - Vector of authority manager ids returned here
	 * @param eIds - Vector of engine ids returned here
	 * @param eAddrs - Vector of engine TCP addresses returned here in system
	 * standard "name:port" format.
	 */
	public void getAuthMngrsOfType(String aClass, String minus, Vector aIds, Vector eIds, Vector eAddrs) {
		// Adds one triple per engine link, with all three vectors growing in step. The address is
		// the authority manager's own server, not the engine's. AM1 on server S1 linked to E1 and
		// E2 adds two entries, both with S1's address, and a manager with no links adds nothing.
		for (int i = 0; i < m_authMngr.size(); i++) {
			AuthMngr am = (AuthMngr) m_authMngr.elementAt(i);
			if ((am.m_AuthMngrClassId.equals(aClass) || aClass.length() == 0) && !am.m_AuthMngrId.equals(minus)) {
				for (int j = 0; j < am.m_engines.size(); j++) {
					String eid = (String) am.m_engines.elementAt(j);
					Server s = getServer(am.m_ServerId);
					if (s != null) {
						aIds.addElement(am.m_AuthMngrId);
						eIds.addElement(eid);
						eAddrs.addElement(s.m_Address+":"+Integer.toString(s.m_Port));
					}
				}
			}
		}
	} // end of getAuthMngrsOfType()
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// AgentAdmin support methods
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public synchronized String getAdminServerSClass(Object con,
			String id, StringBuffer err) {
		// Answered from the cache, so the connection argument is not used. An unknown id returns
		// "" and appends a message to err, so callers must look at err rather than at the return
		// value.
		String sret = "";
		Server s = (Server) m_servers.get(id);
		if (s == null)
			err.append("Server "+id+" not found");
		else
			sret = s.m_AdminSClass;
		return sret;
	} // end of getAdminServerSClass()

	public synchronized int getAdminServerResults(Object con,
			asysParmResult res, StringBuffer err) {
		// Reads only the cache, so con may be null, err is never written and the result is always
		// OK. The five column names match the trailing values of Server.addResAdminRow.
		int ret=OK;
		res.getColumnList().setValues("SERVERID", "DESCR", "ADDRESS", "PORT", "ADMINSCLASS");
		res.getColumnClass().setValues("", "", "", "", "");
		for (int i = 0; i < m_serverVector.size(); i++) {
			Server s = (Server) m_serverVector.elementAt(i);
			asysParmVector row = new asysParmVector();
			s.addResAdminRow(row);
			res.add(row);
		}
		return ret;
	} // end of getAdminServerResults()

	public synchronized int createServer(Object con, String id, String desc,
			String addr, int port, String adminSClass, StringBuffer err) {
		// con is checked before any work, and a null con returns NEEDCON without writing to err.
		if (con == null)
			return NEEDCON;
		Server s = new Server();
		if (!s.addDb((Connection) con, id, desc, addr, port, adminSClass, err)) {
			return DBERROR;
		}
		// The cache changes only after the insert succeeded. In the sorted insert, adding "B" to
		// ids ["a","c"] compares "a" (negative) and then "c" (positive), so it lands at index 1.
		// An equal id compares 0 and goes after it, and with no greater id the new server is
		// appended.
		m_servers.put(s.m_ServerId,s);
		boolean inserted = false;
		for (int i = 0; i < m_serverVector.size(); i++) {
			Server tst = (Server) m_serverVector.elementAt(i);
			int compare = tst.m_ServerId.compareToIgnoreCase(s.m_ServerId);
			if (compare > 0) {
				m_serverVector.insertElementAt(s,i);
				inserted = true;
				break;
			}
		} // end for
		if (!inserted)
			m_serverVector.addElement(s);
		return OK;
	} // end of createServer()

	public synchronized int updateServer(Object con, String id, String desc,
			String addr, int port, String adminSClass, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// The lookup uses the cache, so an id that was never loaded gives DBERROR with a message
		// even when the row exists in the database.
		Server s = (Server) m_servers.get(id);
		if (s == null) {
			err.append("Server "+id+" not found");
			ret = DBERROR;
		} else {
			if (!s.updateDb((Connection) con, id, desc, addr, port,
					adminSClass, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of updateServer()

	/**
	 * Same checks as the longer overload; only address and port are passed on to Server.updateDb.
	 */
	public synchronized int updateServer(Object con, String id, String addr, int port, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		Server s = (Server) m_servers.get(id);
		if (s == null) {
			err.append("Server "+id+" not found");
			ret = DBERROR;
		} else {
			if (!s.updateDb((Connection) con, id, addr, port, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of updateServer()
	
	/**
	 * After the delete succeeds, the map entry is removed and the loop drops the first vector
	 * entry with an exactly equal id.
	 */
	public synchronized int deleteServer(Object con, String id, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		if (deleteServerDb((Connection) con, id, err)) {
			m_servers.remove(id);
			for (int i = 0; i < m_serverVector.size(); i++) {
				Server s = (Server) m_serverVector.elementAt(i);
				if (s.m_ServerId.equals(id)) {
					m_serverVector.removeElementAt(i);
					break;
				}
			}
		} else {
			ret = DBERROR;
		}
		return ret;
	} // end of deleteServer()
	
	/**
	 * Applies the same change as createServer to the cache alone: no connection, no SQL and no
	 * return code. The address is parsed with the current farm code, and the vector keeps its
	 * case-insensitive order.
	 */
	public synchronized void createServerCache(String id, String desc,
			String addr, int port, String adminSClass) {
		Server s = new Server();
		s.m_ServerId = id; s.m_Descr = desc;
		s.setAddress(addr); s.m_Port = port;
		s.m_AdminSClass = adminSClass;
		m_servers.put(s.m_ServerId,s);
		boolean inserted = false;
		for (int i = 0; i < m_serverVector.size(); i++) {
			Server tst = (Server) m_serverVector.elementAt(i);
			int compare = tst.m_ServerId.compareToIgnoreCase(s.m_ServerId);
			if (compare > 0) {
				m_serverVector.insertElementAt(s,i);
				inserted = true;
				break;
			}
		} // end for
		if (!inserted)
			m_serverVector.addElement(s);
	} // end of createServerCache()

	public synchronized void updateServerCache(String id, String desc,
			String addr, int port, String adminSClass) {
		// An unknown id is ignored without any message, since there is no err buffer here.
		Server s = (Server) m_servers.get(id);
		if (s != null) {
			s.m_Descr = desc;
			s.setAddress(addr); s.m_Port = port;
			s.m_AdminSClass = adminSClass;
		}
	} // end of updateServerCache()

	/**
	 * Cache-only removal from both the map and the vector; an absent id changes nothing.
	 */
	public synchronized void deleteServerCache(String id) {
		m_servers.remove(id);
		for (int i = 0; i < m_serverVector.size(); i++) {
			Server s = (Server) m_serverVector.elementAt(i);
			if (s.m_ServerId.equals(id)) {
				m_serverVector.removeElementAt(i);
				break;
			}
		}
	} // end of deleteServerCache()

	/**
	 * Cache lookup through getEngineClass; an unknown id returns "" with a message in err.
	 */
	public synchronized String getAdminEngineClassSClass(Object con,
			String id, StringBuffer err) {
		String sret = "";
		EngineClass ec = getEngineClass(id);
		if (ec == null)
			err.append("EngineClass "+id+" not found");
		else
			sret = ec.m_AdminSClass;
		return sret;
	} // end of getAdminEngineClassSClass()

	public synchronized int getAdminEngineClassResults(
			Object con, asysParmResult res, StringBuffer err) {
		int ret=OK;
		// Five columns matching the trailing values of EngineClass.addResAdminRow; the method
		// never fails.
		res.getColumnList().setValues("CLASSID", "DESCR", "RUNTIMEMODULE", "ADMINMODULE", "ADMINSCLASS");
		res.getColumnClass().setValues("", "", "", "", "");
		for (int i = 0; i < m_engineClass.size(); i++) {
			EngineClass ec = (EngineClass) m_engineClass.elementAt(i);
			asysParmVector row = new asysParmVector();
			ec.addResAdminRow(row);
			res.add(row);
		}
		return ret;
	} // end of getAdminEngineClassResults()

	/**
	 * Inserts the database row, then places the class in the list by the same case-insensitive
	 * ordered insert used for servers. Classes have no map, so this is the only cache step.
	 */
	public synchronized int createEngineClass(Object con, String id,
			String desc, String runtime, String admin, String adminSClass,
			StringBuffer err) {
		if (con == null)
			return NEEDCON;
		EngineClass ec = new EngineClass();
		if (!ec.addDb((Connection) con, id, desc, runtime, admin, adminSClass, err)) {
			return DBERROR;
		}
		boolean inserted = false;
		for (int i = 0; i < m_engineClass.size(); i++) {
			EngineClass tst = (EngineClass) m_engineClass.elementAt(i);
			int compare = tst.m_EngineClassId.compareToIgnoreCase(ec.m_EngineClassId);
			if (compare > 0) {
				m_engineClass.insertElementAt(ec,i);
				inserted = true;
				break;
			}
		} // end for
		if (!inserted)
			m_engineClass.addElement(ec);
		return OK;
	} // end of createEngineClass()

	public synchronized int updateEngineClass(Object con, String id, String desc,
			String runtime, String admin, String adminSClass, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Found in the cache by exact id; a missing class gives DBERROR without any SQL being run.
		EngineClass ec = getEngineClass(id);
		if (ec == null) {
			err.append("Engine Class "+id+" not found");
			ret = DBERROR;
		} else {
			if (!ec.updateDb((Connection) con, desc, runtime, admin, adminSClass, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of updateEngineClass()
	
	public synchronized int deleteEngineClass(Object con, String id, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// The list entry goes only after the delete succeeded, and with it the attributes held on
		// that object.
		if (deleteEngineClassDb((Connection) con, id, err)) {
			for (int i = 0; i < m_engineClass.size(); i++) {
				EngineClass ec = (EngineClass) m_engineClass.elementAt(i);
				if (ec.m_EngineClassId.equals(id)) {
					m_engineClass.removeElementAt(i);
					break;
				}
			}
		} else {
			ret = DBERROR;
		}
		return ret;
	} // end of deleteEngineClass()
	
	public synchronized int getAdminEngineClassAttrResults(
			Object con, String id, asysParmResult res, StringBuffer err) {
		// Searches the list directly with the same exact match as getEngineClass. An unknown id
		// leaves res untouched and returns DBERROR.
		for (int i = 0; i < m_engineClass.size(); i++) {
			EngineClass ec = (EngineClass) m_engineClass.elementAt(i);
			if (ec.m_EngineClassId.equals(id)) {
				ec.addResAdminAttrs(res);
				return OK;
			}
		}
		err.append("Engine class "+id+" not found");
		return DBERROR;
	} // end of getAdminEngineClassAttrResults()

	public synchronized String getAdminAuthMngrClassSClass(Object con,
			String id, StringBuffer err) {
		String sret = "";
		// Cache lookup; "" plus a message in err when the class id is not loaded.
		AuthMngrClass ac = getAuthMngrClass(id);
		if (ac == null)
			err.append("Authority Manager Class "+id+" not found");
		else
			sret = ac.m_AdminSClass;
		return sret;
	} // end of getAdminAuthMngrClassSClass()

	public synchronized int getAdminAuthMngrClassResults(
			Object con, asysParmResult res, StringBuffer err) {
		int ret=OK;
		// Same five columns as the engine class results, filled by AuthMngrClass.addResAdminRow.
		res.getColumnList().setValues("CLASSID", "DESCR", "RUNTIMEMODULE", "ADMINMODULE", "ADMINSCLASS");
		res.getColumnClass().setValues("", "", "", "", "");
		for (int i = 0; i < m_authMngrClass.size(); i++) {
			AuthMngrClass ac = (AuthMngrClass) m_authMngrClass.elementAt(i);
			asysParmVector row = new asysParmVector();
			ac.addResAdminRow(row);
			res.add(row);
		}
		return ret;
	} // end of getAdminAuthMngrClassResults()

	public synchronized int createAuthMngrClass(Object con, String id,
			String desc, String runtime, String admin, String adminSClass,
			StringBuffer err) {
		if (con == null)
			return NEEDCON;
		AuthMngrClass ac = new AuthMngrClass();
		// On success the class is inserted in case-insensitive id order; on failure the list is
		// unchanged.
		if (!ac.addDb((Connection) con, id, desc, runtime, admin, adminSClass, err)) {
			return DBERROR;
		}
		boolean inserted = false;
		for (int i = 0; i < m_authMngrClass.size(); i++) {
			AuthMngrClass tst = (AuthMngrClass) m_authMngrClass.elementAt(i);
			int compare = tst.m_AuthMngrClassId.compareToIgnoreCase(ac.m_AuthMngrClassId);
			if (compare > 0) {
				m_authMngrClass.insertElementAt(ac,i);
				inserted = true;
				break;
			}
		} // end for
		if (!inserted)
			m_authMngrClass.addElement(ac);
		return OK;
	} // end of createAuthMngrClass()

	public synchronized int updateAuthMngrClass(Object con, String id, String desc,
			String runtime, String admin, String adminSClass, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// An id not in the cache gives DBERROR before any SQL.
		AuthMngrClass ac = getAuthMngrClass(id);
		if (ac == null) {
			err.append("Authority Manager Class "+id+" not found");
			ret = DBERROR;
		} else {
			if (!ac.updateDb((Connection) con, desc, runtime, admin, adminSClass, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of updateAuthMngrClass()
	
	public synchronized int deleteAuthMngrClass(Object con, String id, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Removes the row, then the first list entry with an equal id.
		if (deleteAuthMngrClassDb((Connection) con, id, err)) {
			for (int i = 0; i < m_authMngrClass.size(); i++) {
				AuthMngrClass ac = (AuthMngrClass) m_authMngrClass.elementAt(i);
				if (ac.m_AuthMngrClassId.equals(id)) {
					m_authMngrClass.removeElementAt(i);
					break;
				}
			}
		} else {
			ret = DBERROR;
		}
		return ret;
	} // end of deleteAuthMngrClass()
	
	public synchronized int getAdminAuthMngrClassAttrResults(
			Object con, String id, asysParmResult res, StringBuffer err) {
		// An unknown id leaves res untouched and returns DBERROR with a message.
		for (int i = 0; i < m_authMngrClass.size(); i++) {
			AuthMngrClass ac = (AuthMngrClass) m_authMngrClass.elementAt(i);
			if (ac.m_AuthMngrClassId.equals(id)) {
				ac.addResAdminAttrs(res);
				return OK;
			}
		}
		err.append("Authority manager class "+id+" not found");
		return DBERROR;
	} // end of getAdminAuthMngrClassAttrResults()

	public synchronized String getAdminPostProcClassSClass(Object con,
			String id, StringBuffer err) {
		String sret = "";
		// Cache lookup; returns "" and appends to err when the class is missing.
		PostProcClass pc = getPostProcClass(id);
		if (pc == null)
			err.append("Post Processor Class "+id+" not found");
		else
			sret = pc.m_AdminSClass;
		return sret;
	} // end of getAdminPostProcClassSClass()

	public synchronized int getAdminPostProcClassResults(
			Object con, asysParmResult res, StringBuffer err) {
		int ret=OK;
		// Five columns that line up with PostProcClass.addResAdminRow.
		res.getColumnList().setValues("CLASSID", "DESCR", "RUNTIMEMODULE", "ADMINMODULE", "ADMINSCLASS");
		res.getColumnClass().setValues("", "", "", "", "");
		for (int i = 0; i < m_postProcClass.size(); i++) {
			PostProcClass pc = (PostProcClass) m_postProcClass.elementAt(i);
			asysParmVector row = new asysParmVector();
			pc.addResAdminRow(row);
			res.add(row);
		}
		return ret;
	} // end of getAdminPostProcClassResults()

	public synchronized int createPostProcClass(Object con, String id,
			String desc, String runtime, String admin, String adminSClass,
			StringBuffer err) {
		if (con == null)
			return NEEDCON;
		PostProcClass pc = new PostProcClass();
		// Database insert first, then the ordered list insert, as for the other class types.
		if (!pc.addDb((Connection) con, id, desc, runtime, admin, adminSClass, err)) {
			return DBERROR;
		}
		boolean inserted = false;
		for (int i = 0; i < m_postProcClass.size(); i++) {
			PostProcClass tst = (PostProcClass) m_postProcClass.elementAt(i);
			int compare = tst.m_PostProcClassId.compareToIgnoreCase(pc.m_PostProcClassId);
			if (compare > 0) {
				m_postProcClass.insertElementAt(pc,i);
				inserted = true;
				break;
			}
		} // end for
		if (!inserted)
			m_postProcClass.addElement(pc);
		return OK;
	} // end of createPostProcClass()

	public synchronized int updatePostProcClass(Object con, String id, String desc,
			String runtime, String admin, String adminSClass, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// A missing class is reported without touching the database.
		PostProcClass pc = getPostProcClass(id);
		if (pc == null) {
			err.append("Post Processor Class "+id+" not found");
			ret = DBERROR;
		} else {
			if (!pc.updateDb((Connection) con, desc, runtime, admin, adminSClass, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of updatePostProcClass()
	
	public synchronized int deletePostProcClass(Object con, String id, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// The cache entry goes only after the database delete returns true.
		if (deletePostProcClassDb((Connection) con, id, err)) {
			for (int i = 0; i < m_postProcClass.size(); i++) {
				PostProcClass pc = (PostProcClass) m_postProcClass.elementAt(i);
				if (pc.m_PostProcClassId.equals(id)) {
					m_postProcClass.removeElementAt(i);
					break;
				}
			}
		} else {
			ret = DBERROR;
		}
		return ret;
	} // end of deletePostProcClass()
	
	public synchronized int getAdminPostProcClassAttrResults(
			Object con, String id, asysParmResult res, StringBuffer err) {
		// Exact id search; on a miss res is untouched and DBERROR is returned.
		for (int i = 0; i < m_postProcClass.size(); i++) {
			PostProcClass pc = (PostProcClass) m_postProcClass.elementAt(i);
			if (pc.m_PostProcClassId.equals(id)) {
				pc.addResAdminAttrs(res);
				return OK;
			}
		}
		err.append("Event manager class "+id+" not found");
		return DBERROR;
	} // end of getAdminPostProcClassAttrResults()

	public synchronized String getAdminEngineSClass(Object con,
			String id, StringBuffer err) {
		String sret = "";
		// Map lookup by exact EngineId; an unknown id returns "" with a message in err.
		DataEngine e = (DataEngine) m_engines.get(id);
		if (e == null)
			err.append("Engine "+id+" not found");
		else
			sret = e.m_AdminSClass;
		return sret;
	} // end of getAdminEngineSClass()

	public synchronized int getAdminEngineResults(Object con,
			asysParmResult res, StringBuffer err) {
		int ret=OK;
		// Five columns matching the trailing values of DataEngine.addResAdminRow.
		res.getColumnList().setValues("ENGINEID", "DESCR", "ENGINECLASSID", "SERVERID", "ADMINSCLASS");
		res.getColumnClass().setValues("", "", "", "", "");
		for (int i = 0; i < m_engineVector.size(); i++) {
			DataEngine e = (DataEngine) m_engineVector.elementAt(i);
			asysParmVector row = new asysParmVector();
			e.addResAdminRow(row);
			res.add(row);
		}
		return ret;
	} // end of getAdminEngineResults()

	public synchronized int createEngine(Object con, String id, String desc,
			String classId, String serverId, String adminSClass, StringBuffer err) {
		if (con == null)
			return NEEDCON;
		// A new engine starts with an empty attribute table; attributes come later through
		// addEngineAttr.
		DataEngine e = new DataEngine();
		if (!e.addDb((Connection) con, id, desc, classId, serverId, adminSClass, err)) {
			return DBERROR;
		}
		// Both the map and the ordered vector receive the engine, so getEngine and the vector
		// walks see it at once.
		m_engines.put(e.m_EngineId,e);
		boolean inserted = false;
		for (int i = 0; i < m_engineVector.size(); i++) {
			DataEngine tst = (DataEngine) m_engineVector.elementAt(i);
			int compare = tst.m_EngineId.compareToIgnoreCase(e.m_EngineId);
			if (compare > 0) {
				m_engineVector.insertElementAt(e,i);
				inserted = true;
				break;
			}
		} // end for
		if (!inserted)
			m_engineVector.addElement(e);
		return OK;
	} // end of createEngine()

	public synchronized int updateEngine(Object con, String id, String desc,
			String adminSClass, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Only Descr and AdminSClass can change here; class and server stay as created.
		DataEngine e = (DataEngine) m_engines.get(id);
		if (e == null) {
			err.append("Engine "+id+" not found");
			ret = DBERROR;
		} else {
			if (!e.updateDb((Connection) con, id, desc, adminSClass, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of updateEngine()
	
	public synchronized int deleteEngine(Object con, String id, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// The database rows go first. Only after the whole chain succeeds is the engine removed
		// from both the map and the vector. Cached links from authority managers and post
		// processors to the removed id are dropped as well.
		if (deleteEngineDb((Connection) con, id, err)) {
			m_engines.remove(id);
			for (int i = 0; i < m_engineVector.size(); i++) {
				DataEngine e = (DataEngine) m_engineVector.elementAt(i);
				if (e.m_EngineId.equals(id)) {
					m_engineVector.removeElementAt(i);
					break;
				}
			}
			for (int i = 0; i < m_authMngr.size(); i++) {
				// removeElement returns true while a match remains, so the empty while body
				// repeats until every copy of id is gone: ["E1","E2","E1"] becomes ["E2"].
				AuthMngr am = (AuthMngr) m_authMngr.elementAt(i);
				while (am.m_engines.removeElement(id));
			}
			for (int i = 0; i < m_postProc.size(); i++) {
				PostProc pp = (PostProc) m_postProc.elementAt(i);
				while (pp.m_engines.removeElement(id));
			}
		} else {
			ret = DBERROR;
		}
		return ret;
	} // end of deleteEngine()
	
	public synchronized int getAdminEngineAttrResults(
			Object con, String id, asysParmResult res, StringBuffer err) {
		int ret=OK;
		// Read from the cache, so con is not used and may be null.
		DataEngine e = (DataEngine) m_engines.get(id);
		if (e == null) {
			err.append("Engine "+id+" not found");
			ret = DBERROR;
		} else
			e.addResAdminAttrs(res);
		return ret;
	} // end of getAdminEngineAttrResults()

	public synchronized int addEngineAttr(Object con, String id, String attr,
			String val, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// An unknown engine gives DBERROR; otherwise DataEngine.addAttr picks update or insert
		// from the cached names.
		DataEngine e = (DataEngine) m_engines.get(id);
		if (e == null) {
			err.append("Engine "+id+" not found");
			ret = DBERROR;
		} else {
			if (!e.addAttr((Connection) con, attr, val, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of addEngineAttr()
	
	public synchronized int removeEngineAttr(Object con, String id, String attr, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Delegates to DataEngine.removeAttr, which returns true even when the name is not stored.
		DataEngine e = (DataEngine) m_engines.get(id);
		if (e == null) {
			err.append("Engine "+id+" not found");
			ret = DBERROR;
		} else {
			if (!e.removeAttr((Connection) con, attr, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of removeEngineAttr()

	public synchronized String getAdminAuthMngrSClass(Object con,
			String id, StringBuffer err) {
		String sret = "";
		// Linear lookup; "" plus a message in err when the id is unknown.
		AuthMngr a = getAuthMngr(id);
		if (a == null)
			err.append("Authority Manager "+id+" not found");
		else
			sret = a.m_AdminSClass;
		return sret;
	} // end of getAdminAuthMngrSClass()

	public synchronized int getAdminAuthMngrResults(Object con,
			asysParmResult res, StringBuffer err) {
		int ret=OK;
		// Six columns, with ENGINES holding the comma-joined engine ids built by
		// AuthMngr.addResAdminRow.
		res.getColumnList().setValues("AUTHMNGRID", "DESCR", "AUTHMNGRCLASSID", "SERVERID", "ENGINES", "ADMINSCLASS");
		res.getColumnClass().setValues("", "", "", "", "", "");
		for (int i = 0; i < m_authMngr.size(); i++) {
			AuthMngr a = (AuthMngr) m_authMngr.elementAt(i);
			asysParmVector row = new asysParmVector();
			a.addResAdminRow(row);
			res.add(row);
		}
		return ret;
	} // end of getAdminAuthMngrResults()

	public synchronized int createAuthMngr(Object con, String id, String desc,
			String classId, String serverId, String adminSClass, StringBuffer err) {
		if (con == null)
			return NEEDCON;
		// A new manager starts with no attributes and no engine links, and is placed in
		// case-insensitive id order.
		AuthMngr a = new AuthMngr();
		if (!a.addDb((Connection) con, id, desc, classId, serverId, adminSClass, err)) {
			return DBERROR;
		}
		boolean inserted = false;
		for (int i = 0; i < m_authMngr.size(); i++) {
			AuthMngr tst = (AuthMngr) m_authMngr.elementAt(i);
			int compare = tst.m_AuthMngrId.compareToIgnoreCase(a.m_AuthMngrId);
			if (compare > 0) {
				m_authMngr.insertElementAt(a,i);
				inserted = true;
				break;
			}
		} // end for
		if (!inserted)
			m_authMngr.addElement(a);
		return OK;
	} // end of createAuthMngr()

	public synchronized int updateAuthMngr(Object con, String id, String desc,
			String adminSClass, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// A missing manager gives DBERROR before any SQL.
		AuthMngr a = getAuthMngr(id);
		if (a == null) {
			err.append("Authority Manager "+id+" not found");
			ret = DBERROR;
		} else {
			if (!a.updateDb((Connection) con, id, desc, adminSClass, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of updateAuthMngr()
	
	public synchronized int deleteAuthMngr(Object con, String id, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// After the three-step delete, the manager object is dropped from the list, and its engine
		// links go with it.
		if (deleteAuthMngrDb((Connection) con, id, err)) {
			for (int i = 0; i < m_authMngr.size(); i++) {
				AuthMngr a = (AuthMngr) m_authMngr.elementAt(i);
				if (a.m_AuthMngrId.equals(id)) {
					m_authMngr.removeElementAt(i);
					break;
				}
			}
		} else {
			ret = DBERROR;
		}
		return ret;
	} // end of deleteAuthMngr()
	
	public synchronized int getAdminAuthMngrAttrResults(
			Object con, String id, asysParmResult res, StringBuffer err) {
		int ret=OK;
		// Read from the cache only; an unknown id returns DBERROR with res untouched.
		AuthMngr a = getAuthMngr(id);
		if (a == null) {
			err.append("Authority Manager "+id+" not found");
			ret = DBERROR;
		} else
			a.addResAdminAttrs(res);
		return ret;
	} // end of getAdminAuthMngrAttrResults()

	public synchronized int addAuthMngrAttr(Object con, String id, String attr,
			String val, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Delegates to AuthMngr.addAttr, whose update-or-insert choice follows the cached names.
		AuthMngr a = getAuthMngr(id);
		if (a == null) {
			err.append("Authority Manager "+id+" not found");
			ret = DBERROR;
		} else {
			if (!a.addAttr((Connection) con, attr, val, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of addAuthMngrAttr()
	
	public synchronized int removeAuthMngrAttr(Object con, String id, String attr, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Removing a name that was never stored still returns OK.
		AuthMngr a = getAuthMngr(id);
		if (a == null) {
			err.append("Authority Manager "+id+" not found");
			ret = DBERROR;
		} else {
			if (!a.removeAttr((Connection) con, attr, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of removeAuthMngrAttr()

	public synchronized int addAuthMngrEngine(Object con, String id, String engineId, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// engineId is written as given; nothing checks that it names a loaded engine or that the
		// link is not already present.
		AuthMngr a = getAuthMngr(id);
		if (a == null) {
			err.append("Authority Manager "+id+" not found");
			ret = DBERROR;
		} else {
			if (!a.addToEngine((Connection) con, engineId, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of addAuthMngrEngine()
	
	public synchronized int removeAuthMngrEngine(Object con, String id, String engineId, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Only the first cached copy of engineId is dropped, while the database delete removes
		// every matching row.
		AuthMngr a = getAuthMngr(id);
		if (a == null) {
			err.append("Authority Manager "+id+" not found");
			ret = DBERROR;
		} else {
			if (!a.removeFromEngine((Connection) con, engineId, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of removeAuthMngrEngine()

	public synchronized String getAdminPostProcSClass(Object con,
			String id, StringBuffer err) {
		String sret = "";
		// Linear lookup; "" plus a message in err when the post processor is not loaded.
		PostProc p = getPostProc(id);
		if (p == null)
			err.append("Post Processor "+id+" not found");
		else
			sret = p.m_AdminSClass;
		return sret;
	} // end of getAdminPostProcSClass()

	public synchronized int getAdminPostProcResults(Object con,
			asysParmResult res, StringBuffer err) {
		int ret=OK;
		// Six columns filled by PostProc.addResAdminRow, including the comma-joined ENGINES.
		res.getColumnList().setValues("POSTPROCID", "DESCR", "POSTPROCCLASSID", "SERVERID", "ENGINES", "ADMINSCLASS");
		res.getColumnClass().setValues("", "", "", "", "", "");
		for (int i = 0; i < m_postProc.size(); i++) {
			PostProc p = (PostProc) m_postProc.elementAt(i);
			asysParmVector row = new asysParmVector();
			p.addResAdminRow(row);
			res.add(row);
		}
		return ret;
	} // end of getAdminPostProcResults()

	public synchronized int createPostProc(Object con, String id, String desc,
			String classId, String serverId, String adminSClass, StringBuffer err) {
		if (con == null)
			return NEEDCON;
		// A new post processor starts without attributes or engine links and joins m_postProc in
		// case-insensitive id order.
		PostProc p = new PostProc();
		if (!p.addDb((Connection) con, id, desc, classId, serverId, adminSClass, err)) {
			return DBERROR;
		}
		boolean inserted = false;
		for (int i = 0; i < m_postProc.size(); i++) {
			PostProc tst = (PostProc) m_postProc.elementAt(i);
			int compare = tst.m_PostProcId.compareToIgnoreCase(p.m_PostProcId);
			if (compare > 0) {
				m_postProc.insertElementAt(p,i);
				inserted = true;
				break;
			}
		} // end for
		if (!inserted)
			m_postProc.addElement(p);
		return OK;
	} // end of createPostProc()

	public synchronized int updatePostProc(Object con, String id, String desc,
			String adminSClass, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Only Descr and AdminSClass change; a missing id gives DBERROR.
		PostProc p = getPostProc(id);
		if (p == null) {
			err.append("Post Processor "+id+" not found");
			ret = DBERROR;
		} else {
			if (!p.updateDb((Connection) con, id, desc, adminSClass, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of updatePostProc()
	
	public synchronized int deletePostProc(Object con, String id, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Runs the attribute, link and row deletes, then drops the first list entry with an equal
		// id.
		if (deletePostProcDb((Connection) con, id, err)) {
			for (int i = 0; i < m_postProc.size(); i++) {
				PostProc p = (PostProc) m_postProc.elementAt(i);
				if (p.m_PostProcId.equals(id)) {
					m_postProc.removeElementAt(i);
					break;
				}
			}
		} else {
			ret = DBERROR;
		}
		return ret;
	} // end of deletePostProc()
	
	public synchronized int getAdminPostProcAttrResults(
			Object con, String id, asysParmResult res, StringBuffer err) {
		int ret=OK;
		// An unknown id returns DBERROR with res left untouched.
		PostProc p = getPostProc(id);
		if (p == null) {
			err.append("Post Processor "+id+" not found");
			ret = DBERROR;
		} else
			p.addResAdminAttrs(res);
		return ret;
	} // end of getAdminPostProcAttrResults()

	public synchronized int addPostProcAttr(Object con, String id, String attr,
			String val, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Delegates to PostProc.addAttr after the cache lookup.
		PostProc p = getPostProc(id);
		if (p == null) {
			err.append("Post Processor "+id+" not found");
			ret = DBERROR;
		} else {
			if (!p.addAttr((Connection) con, attr, val, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of addPostProcAttr()
	
	public synchronized int removePostProcAttr(Object con, String id, String attr, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Delegates to PostProc.removeAttr, which succeeds even when the name is absent.
		PostProc p = getPostProc(id);
		if (p == null) {
			err.append("Post Processor "+id+" not found");
			ret = DBERROR;
		} else {
			if (!p.removeAttr((Connection) con, attr, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of removePostProcAttr()

	public synchronized int addPostProcEngine(Object con, String id, String engineId, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// The link is written for whatever engineId is given, and on success the id is appended to
		// the cached list.
		PostProc p = getPostProc(id);
		if (p == null) {
			err.append("Post Processor "+id+" not found");
			ret = DBERROR;
		} else {
			if (!p.addToEngine((Connection) con, engineId, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of addPostProcEngine()
	
	public synchronized int removePostProcEngine(Object con, String id, String engineId, StringBuffer err) {
		int ret=OK;
		if (con == null)
			return NEEDCON;
		// Drops the first cached copy of engineId after the database delete succeeds.
		PostProc p = getPostProc(id);
		if (p == null) {
			err.append("Post Processor "+id+" not found");
			ret = DBERROR;
		} else {
			if (!p.removeFromEngine((Connection) con, engineId, err)) {
				ret = DBERROR;
			}
		}
		return ret;
	} // end of removePostProcEngine()

	/******************************************************************************************************/
	// Internal utility functions
	/******************************************************************************************************/
	
	private Server findServer(String machSpec, String machIPSpec) {
		// Tries machSpec first, then machIPSpec, each as "host:port". "node1:7000" matches a
		// server whose m_Address is "NODE1" with port 7000, since case is ignored. A machSpec
		// without ':' returns null at once, a machIPSpec without ':' throws from substring, and a
		// non-numeric port throws NumberFormatException.
		Server ret = null;
		int pos = machSpec.indexOf(":");
		if (pos < 0) return null;
		String mach = machSpec.substring(0,pos);
		String port = machSpec.substring(pos + 1,machSpec.length());
		int nport = Integer.parseInt(port);
		for (int i = 0; i < m_serverVector.size(); i++) {
			Server tst = (Server) m_serverVector.elementAt(i);
			// Matches against m_Address, the virtual or single address chosen by setAddress, never
			// against m_RealAddress; the first match in vector order wins.
			if (tst.m_Address.equalsIgnoreCase(mach) && tst.m_Port == nport) {
				ret = tst;
				break;
			}
		}
		// The IP form is consulted only when the name form matched no server.
		if (ret == null) {
			pos = machIPSpec.indexOf(":");
			String ip = machIPSpec.substring(0,pos);
			port = machIPSpec.substring(pos + 1,machIPSpec.length());
			nport = Integer.parseInt(port);
			for (int i = 0; i < m_serverVector.size(); i++) {
				Server tst = (Server) m_serverVector.elementAt(i);
				if (tst.m_Address.equalsIgnoreCase(ip) && tst.m_Port == nport) {
					ret = tst;
					break;
				}
			}
		}
		return ret;
	} // end of findServer()
	
	/**
	 * Runs one update statement on the caller's connection and commits nothing, so the caller
	 * commits or rolls back the whole chain. The JDBC message is appended to err, which may
	 * already hold text from earlier steps.
	 */
	private boolean executeSql(Connection con, String sql, StringBuffer err) {
		try {
			Statement s = con.createStatement();
			s.executeUpdate(sql);
			s.close();
			return true;
		}
		catch (SQLException se) {
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}
	} // end of executeSql()
}
