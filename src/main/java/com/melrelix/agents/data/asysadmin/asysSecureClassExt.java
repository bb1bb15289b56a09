/*
 * Keeps an in-memory cache of the secure classes and per-role privileges stored for one AuthMngrId
 * in the asysSecureClassExt and asysSecureAccessExt tables, and answers access checks from it.
 * Every public operation is synchronized, and loads the class list through basicCache before it
 * reads or changes anything. Role rights for a class are loaded on demand through classCache.
 * Mutating calls write to the database first and change the cache only after the statement
 * succeeds. Results come back as the int codes below, with details of a failure left in
 * m_lastError.
 */
package com.melrelix.agents.data.asysadmin;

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
*    Security implementation class for data server.
*/
public class asysSecureClassExt
{
	/**
	 * Return codes of the public methods; NEEDCON means the cache had to be loaded but no
	 * connection was passed.
	 */
	public static final int OK = 0;
	public static final int NOAUTH = 1;
	public static final int YESAUTH = 2;
	public static final int NEEDCON = 3;
	// If one of these is returned, look at m_lastError to see what happened.
	public static final int DBERROR = 4;
	/**
	 * Returned by hasAuthority for an ELEMENTLEVEL class, in place of a yes or no answer.
	 */
	public static final int ELELEVEL = 5;

	/**
	 * Values held in SecureClass.m_SecureType. hasAuthority treats PUBLICLEVEL as always allowed
	 * and ELEMENTLEVEL as ELELEVEL, and checks role rights for every other value.
	 */
	public static final int GROSSLEVEL = 1;
	public static final int ELEMENTLEVEL = 2;
	public static final int SUPERLEVEL = 3;
	public static final int PUBLICLEVEL = 4;

	/**
	 * Never reset on success, so it is only meaningful right after a call returned false, DBERROR
	 * or an empty admin class.
	 */
	public String m_lastError = ""; // a string describing the last error that occured in operations.

	// Contains a list of all available secure classes. Indexed by class id. SecureClasses hold all
	// information for the class.
	private boolean m_classesCached = false; // initialization flag. false if not yet done.
	/**
	 * Holds the same SecureClass objects as m_secureClass, in id order: initialize loads them
	 * sorted by SQL, and addSClass inserts by case-insensitive comparison.
	 */
	private Vector m_secureVector = new Vector();
	/**
	 * Keyed by the trimmed SecureClassId, so lookups must pass ids without padding.
	 */
	private Hashtable m_secureClass = new Hashtable();
	private boolean m_isUnicode = false;
	/**
	 * These settings feed every buildSql call and table name. Changing them does not reload the
	 * cache; only clear() makes the next call read again.
	 */
	private int m_dbType = 1;
	private String m_prefix = "";
	private String m_superGroup = "SUPER";
	private String m_authMngr = "";

	/**
	 * A role equal to this name passes every role check in hasAuthority and sees every class in
	 * the filtered sclassResults.
	 */
	public void setSuperGroup(String group) { m_superGroup = group; }
	public String getSuperGroup() { return m_superGroup; }

	public void setAuthMngr(String authMngr) { m_authMngr = authMngr; }
	
	public void setUnicode(boolean isUnicode, int dbType, String prefix) {
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}
	
	// This method initializes the top level cache.
	private boolean initialize(Object con)
	{
		// On SQLException m_classesCached stays false, so the next call tries to load again.
		Connection dbcon = (Connection) con;
		try {
			Statement s = dbcon.createStatement();
			// The ORDER BY gives m_secureVector its initial sorted order.
			asysSqlUtils su = new asysSqlUtils ("select * from " + m_prefix + "asysSecureClassExt where AuthMngrId=%s order by SecureClassId");
			su.setParms(m_authMngr);
			ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
			while (rs.next()) {
				SecureClass sc = new SecureClass();
				sc.readDb(rs);
				m_secureClass.put(sc.m_SecureClassId, sc);
				m_secureVector.addElement(sc);
			}
			rs.close();
			s.close();

			m_classesCached = true;
			return true;
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return false;
		}
	}

	/**
	 * Removes the class's access rows first and its class row second, both scoped to m_authMngr.
	 * If the second delete fails, the first has already been executed and false is returned.
	 */
	private boolean deleteDb(Connection con, String classid)
	{
		try {
			asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysSecureAccessExt where AuthMngrId=%s and SecureClassId=%s");
			su.setParms(m_authMngr, classid);
			String sql = su.buildSql(m_isUnicode, m_dbType);
			Statement s = con.createStatement();
			int rowsAffected = s.executeUpdate(sql);
			s.close();

			su = new asysSqlUtils("delete from " + m_prefix + "asysSecureClassExt where AuthMngrId=%s and SecureClassId=%s");
			su.setParms(m_authMngr, classid);
			sql = su.buildSql(m_isUnicode, m_dbType);
			s = con.createStatement();
			rowsAffected = s.executeUpdate(sql);
			s.close();
			return true;
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return false;
		}
	}
	

	// Represents a secure class
	public class SecureClass
	{
		/**
		 * Inner class, so it reads the outer m_prefix, m_authMngr and settings and writes the
		 * outer m_lastError.
		 */
		public String m_SecureClassId = "";
		public String m_Descr = "";
		public int m_SecureType = 0;
		public String m_AdminSClass = "";

		/**
		 * Column order in the insert is AuthMngrId, id, descr, type, admin class. The fields are
		 * set only after the insert succeeds, so a failed insert leaves this object empty.
		 */
		public boolean addDb(Connection con, String id, String descr, int type, String sclass)
		{
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysSecureClassExt values (%s,%s,%s,%d,%s)");
			su.setParms(m_authMngr, id, descr, Integer.toString(type), sclass);
			String sql = su.buildSql(m_isUnicode, m_dbType);
			try {
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				m_SecureClassId = id;
				m_Descr = descr;
				m_SecureType = type;
				m_AdminSClass = sclass;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}

			return true;
		}

		/**
		 * Only Descr and AdminSClass change. The row count is not checked, so an update that
		 * matches no row still returns true and updates the cache.
		 */
		public boolean updateDb(Connection con, String id, String descr, String sclass)
		{
			asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysSecureClassExt set Descr=%s, AdminSClass=%s where AuthMngrId=%s and SecureClassId=%s");
			su.setParms(descr, sclass, m_authMngr, id);
			String sql = su.buildSql(m_isUnicode, m_dbType);
			try {
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				m_Descr = descr;
				m_AdminSClass = sclass;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}

			return true;
		}

		public void readDb(ResultSet rs) throws SQLException
		{
			// Trimmed so that cache keys match the ids callers pass in.
			m_SecureClassId = rs.getString("SecureClassId").trim();
			m_Descr = rs.getString("Descr").trim();
			m_SecureType = rs.getInt("SecureType");
			m_AdminSClass = rs.getString("AdminSClass").trim();
		}

		// hasRights is read only on request when the rules are needed. Not needed for list of classes.
		public boolean m_hasRights = false;
		/**
		 * One Privilege per role id. Its m_allPrivileges holds every privilege of that role in
		 * this class.
		 */
		public Hashtable m_rights = new Hashtable(); // of privileges indexed by roleId.
	
		/**
		 * Rebuilds m_rights from scratch. The first row for a role becomes the stored Privilege,
		 * and later rows for that role only append their privilege to it. m_hasRights is set only
		 * after the loop, so a failed read is retried by the next classCache.
		 */
		public boolean readRights(Connection con)
		{
			m_rights.clear();
			try {
				Statement s = con.createStatement();
				asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysSecureAccessExt where AuthMngrId=%s and SecureClassId=%s order by Priviledge");
				su.setParms(m_authMngr, m_SecureClassId);
				ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
				while (rs.next()) {
					Privilege p = new Privilege();
					p.readDb(rs);
					Privilege existing = (Privilege) m_rights.get(  p.m_RoleId  );
					if (existing == null  ) {
						m_rights.put(  p.m_RoleId, p  );
						p.m_allPrivileges.add(p.m_Privilege);
					} else
						existing.m_allPrivileges.add(p.m_Privilege);
				}
				m_hasRights = true;
				rs.close();
				s.close();
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}

			return true;
		}

		/**
		 * Relies on m_rights already being loaded, since the duplicate check only looks at the
		 * cache. A privilege already cached returns true with no database write.
		 */
		public boolean addPriv(Connection con, String roleid, String priv)
		{
			// is it already present?
			boolean add = true;
			Privilege privObj = (Privilege) m_rights.get(roleid);
			if (privObj != null)
				if (privObj.hasPriv(priv))
					add = false;
			// add it if necessary.
			if (add) {
				asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysSecureAccessExt values (%s,%s,%s,%s)");
				su.setParms(m_authMngr, m_SecureClassId, roleid, priv);
				String sql = su.buildSql(m_isUnicode, m_dbType);
				try {
					Statement s = con.createStatement();
					s.executeUpdate(sql);
					s.close();
					// A role seen for the first time gets a Privilege whose m_Privilege is this
					// first privilege; the list is filled by addPriv below.
					if (privObj == null) {
						privObj = new Privilege();
						privObj.m_SecureClassId = m_SecureClassId;
						privObj.m_RoleId = roleid;
						privObj.m_Privilege = priv;
						m_rights.put(roleid, privObj);
					}
					privObj.addPriv(priv);
				} catch (SQLException se) {
					m_lastError = "JDBC error :: " + se.getMessage();
					return false;
				}
			}

			return true;
		}

		/**
		 * Issues the delete only when the cached rights hold this role and privilege; otherwise it
		 * returns true and changes nothing.
		 */
		public boolean delPriv(Connection con, String roleid, String priv)
		{
			// is it defined?
			boolean del = true;
			Privilege privObj = (Privilege) m_rights.get(roleid);
			if (privObj != null) {
				if (!privObj.hasPriv(priv))
					del = false;
			} else
				del = false;
			// delete if necessary.
			if (del) {
				asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysSecureAccessExt where AuthMngrId=%s and SecureClassId=%s and RoleId=%s and Priviledge=%s");
				su.setParms(m_authMngr, m_SecureClassId, roleid, priv);
				String sql = su.buildSql(m_isUnicode, m_dbType);
				try {
					Statement s = con.createStatement();
					s.executeUpdate(sql);
					s.close();
					privObj.removePriv(priv);
					// Dropping an emptied role keeps it out of getGroupList.
					if (privObj.m_allPrivileges.size() == 0)
						m_rights.remove(roleid);
				} catch (SQLException se) {
					m_lastError = "JDBC error :: " + se.getMessage();
					return false;
				}
			}

			return true;
		}

		/**
		 * Deletes every privilege row of the role in this class, but only if the role is in the
		 * cache; an unknown role returns true.
		 */
		public boolean delGroupPriv(Connection con, String roleid)
		{
			Privilege privObj = (Privilege) m_rights.get(roleid);
			if (privObj != null) {
				asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysSecureAccessExt where AuthMngrId=%s and SecureClassId=%s and RoleId=%s");
				su.setParms(m_authMngr, m_SecureClassId, roleid);
				String sql = su.buildSql(m_isUnicode, m_dbType);
				try {
					Statement s = con.createStatement();
					s.executeUpdate(sql);
					s.close();
					m_rights.remove(roleid);
				} catch (SQLException se) {
					m_lastError = "JDBC error :: " + se.getMessage();
					return false;
				}
			}
	
			return true;
		}

		public void addResRow(asysParmResult res)
		{
			asysParmVector row = new asysParmVector();
			// Writes six values: an empty first value, admin class, id, description, type as text,
			// and admin class again.
			row.setValues("", m_AdminSClass, m_SecureClassId, m_Descr, Integer.toString(m_SecureType), m_AdminSClass);
			res.add(row);
		}

		/**
		 * Appends to ret without clearing it. The order follows Hashtable key enumeration, which
		 * is unspecified.
		 */
		public void getGroupList(Vector ret)
		{
			Enumeration e = m_rights.keys();
			while (e.hasMoreElements())
				ret.addElement(e.nextElement());
		}

		/**
		 * Adds one row per privilege of the role, or nothing if the role has no rights here.
		 */
		public void getGroupPrivList(String roleid, asysParmResult res)
		{
			Privilege existing = (Privilege) m_rights.get(  roleid  );
			if (existing != null)
				existing.addResRows(res, m_AdminSClass);
		}
	}

	/**
	 * All privileges of one role in one secure class; m_Privilege keeps only the first one read or
	 * added.
	 */
	private class Privilege
	{
		public String m_SecureClassId = "";
		public String m_RoleId = "";
		public String m_Privilege = "";
		public Vector m_allPrivileges = new Vector();

		public void readDb(ResultSet rs) throws SQLException
		{
			m_SecureClassId = rs.getString("SecureClassId").trim();
			m_RoleId = rs.getString("RoleId").trim();
			m_Privilege = rs.getString("Priviledge").trim();
		}

		/**
		 * sclass is the owning class's admin class, written as the second value of each row.
		 */
		public void addResRows(asysParmResult res, String sclass)
		{
			for (int i = 0; i < m_allPrivileges.size(); i++) {
				asysParmVector row = new asysParmVector();
				row.setValues("", sclass, m_SecureClassId, m_RoleId, (String) m_allPrivileges.elementAt(i));
				res.add(row);
			}
		}

		// Returns true if priv is in list of all privileges.
		public boolean hasPriv(String priv)
		{
			// Exact, case-sensitive match; trailing-star wildcards are only honoured by
			// hasPrivilege.
			for (int i = 0; i < m_allPrivileges.size(); i++) {
				String s = (String) m_allPrivileges.elementAt(i);
				if (s.equals(priv))
					return true;
			}

			return false;
		}

		/**
		 * Inserts priv before the first entry that sorts lower, else appends. For example, [c, a]
		 * plus b: c vs b is positive, a vs b is negative, so b goes in at 1, giving [c, b, a].
		 */
		public void addPriv(String priv)
		{
			boolean inserted = false;
			for (int i = 0; i < m_allPrivileges.size(); i++) {
				String tst = (String) m_allPrivileges.elementAt(i);
				int compare = tst.compareTo(priv);
				if (compare < 0) {
					m_allPrivileges.insertElementAt(priv, i);
					inserted = true;
					break;
				}
			}

			if (!inserted)
				m_allPrivileges.addElement(priv);
		}

		public void removePriv(String priv)
		{
			// Removes only the first equal entry; an absent priv leaves the list unchanged.
			for (int i = 0; i < m_allPrivileges.size(); i++) {
				String s = (String) m_allPrivileges.elementAt(i);
				if (s.equals(priv)) {
					m_allPrivileges.removeElementAt(i);
					break;
				}
			}
		}
	}

	// Clears the cache.
	public synchronized void clear()
	{
		// Dropping the SecureClass objects also drops their rights, so both levels reload on next
		// use.
		m_classesCached = false;
		m_secureVector.clear();
		m_secureClass.clear();
	}

	// This is the primary security function.
	// It is a synchronized function to keep the asysSecureClassExt internal data structure synchronized. Un-synchronized, 
	// every caller could be using same data in dynamic allocation at the same time.
	// Return value is an integer indicating whether or not access is allowed.
	//    con   = A database connection in case necessary.
	//    secureClass = class being tested.
	//    roleIds   = Names of the groups to which the user belongs.
	//    priv	= Privileges needed to execute the operation.
	public synchronized int hasAuthority(Object con, String secureClass, Vector roleIds, String priv)
	{		
		Connection dbcon = (Connection) con;
		// Needs a connection only while the class list is not cached. Unknown class ids fall
		// through to NOAUTH.
		int ret = basicCache(con);
		if (ret != OK)
			return ret;

		// Checked after basicCache, so NONE still returns NEEDCON when nothing is cached and con
		// is null.
		if (secureClass.equals("NONE"))
			return YESAUTH;

		// Find the secure class.
		SecureClass sc = (SecureClass) m_secureClass.get(secureClass);
		if (sc != null) {
			ret = classCache(con, sc);
			if (ret != OK)
				return ret;

			// If its PUBLIC, then anything is allowed.
			if (sc.m_SecureType == PUBLICLEVEL)
				return YESAUTH;
			else if (sc.m_SecureType == ELEMENTLEVEL)
				return ELELEVEL;

			// Otherwise look at roles. If one group is allowed, then return YESAUTH.
			for (int i = 0; i < roleIds.size(); i++) {
				String role = (String) roleIds.elementAt(i);
				if (role.equals(m_superGroup))
					return YESAUTH;

				Privilege p = (Privilege) sc.m_rights.get(   (String) roleIds.elementAt(i)  );
				// For example, rights EDIT -> [READ*], roles [EDIT] and priv READ.X: the prefix
				// READ matches READ.X, so the result is YESAUTH.
				if (p != null)
					if (hasPrivilege(p.m_allPrivileges, priv))
						return YESAUTH;
			}
		}

		return NOAUTH;
	}

	// Return the list of security classes in a result.
	public synchronized int sclassResults(Object con, asysParmResult res)
	{
		// Lists every cached class without loading or checking any rights.
		int ret = basicCache(con);
		if (ret != OK)
			return ret;

		res.getColumnList().setValues("CLASSID", "DESCR", "TYPE", "ADMINSCLASS");
		res.getColumnClass().setValues("", "", "", "");
		for (int i = 0; i < m_secureVector.size(); i++) {
			SecureClass sc = (SecureClass) m_secureVector.elementAt(i);
			sc.addResRow(res);
		}

		return OK;
	}

	// Return the list of security classes the roles have access to in a result.
	public synchronized int sclassResults(Object con, asysParmResult res, Vector roleIds, String priv, String include)
	{
		int ret = basicCache(con);
		if (ret != OK)
			return ret;

		boolean superUser = false;
		for (int i = 0; i < roleIds.size(); i++) {
			String roleId = (String) roleIds.elementAt(i);
			if (roleId.equals(m_superGroup))
				superUser = true;
		}

		res.getColumnList().setValues("CLASSID", "DESCR", "TYPE", "ADMINSCLASS");
		res.getColumnClass().setValues("", "", "", "");
		for (int i = 0; i < m_secureVector.size(); i++) {
			SecureClass sc = (SecureClass) m_secureVector.elementAt(i);
			if (!sc.m_SecureClassId.equals("ACL")) {
				if (superUser)
					sc.addResRow(res);
				else if (sc.m_SecureClassId.equals(include))
					sc.addResRow(res);
				else {
					ret = hasAuthority(con, sc.m_SecureClassId, roleIds, priv);
					// Any code other than YESAUTH or NOAUTH ends the method with res partly
					// filled. An ELEMENTLEVEL class therefore makes it return ELELEVEL.
					if (ret == YESAUTH)
						sc.addResRow(res);
					else if (ret != NOAUTH)
						return ret;
				}
			}
		}

		// Adds a row for the NONE id that hasAuthority always allows; its type 4 equals
		// PUBLICLEVEL.
		asysParmVector row = new asysParmVector();
		row.setValues("", "", "NONE", "No Security", "4", "NONE");
		res.add(row);

		// Sort & return
		res.sort(2);
		return OK;
	}

	// Called to get the admin class of a secure class.
	public synchronized String getAdminSClass(Object con, String id, StringBuffer err)
	{
		// With no cache and a null con it returns an empty string and leaves err untouched. An
		// empty result can also be a real, empty admin class.
		if (!m_classesCached)
			if (con == null)
				return "";
			else if (!initialize(con)) {
				err.append(m_lastError);
				return "";
			}

		SecureClass sc = (SecureClass) m_secureClass.get(id);
		if (sc != null)
			return sc.m_AdminSClass;
		else
			err.append("Secure Class " + id + " not found.");

		return "";
	}

	// Returns the list of groups defined for the class in "grps".
	public synchronized int sclassGroups(String classid, Object con, Vector grps)
	{
		// An unknown classid returns OK with grps unchanged.
		int ret = basicCache(con);
		if (ret != OK)
			return ret;

		SecureClass sc = (SecureClass) m_secureClass.get(classid);
		if (sc != null) {
			ret = classCache(con, sc);
			if (ret != OK)
				return ret;

			sc.getGroupList(grps);
		}

		return ret;
	}

	// Returns the list of priviledges for the group that has rights to the class.
	public synchronized int sclassGroupPrivs(String classid, String roleid, Object con, asysParmResult res)
	{
		int ret = basicCache(con);
		if (ret != OK)
			return ret;

		SecureClass sc = (SecureClass) m_secureClass.get(classid);
		if (sc != null) {
			ret = classCache(con, sc);
			if (ret != OK)
				return ret;

			sc.getGroupPrivList(roleid, res);
		}

		return ret;
	}

	// Add the secure class.
	public synchronized int addSClass(String classid, String descr, int stype, String adminSClass, Object con)
	{
		// Always needs a connection, because it writes even when nothing is cached.
		if (con == null)
			return NEEDCON;
		
		SecureClass sc = new SecureClass();
		if (sc.addDb((Connection) con, classid, descr, stype, adminSClass)) {
			// Marked loaded with empty rights, so classCache will not query rights for the new
			// class. If nothing is cached, the next initialize reads the class from the table
			// instead.
			sc.m_hasRights = true;

			if (m_classesCached) {
				m_secureClass.put(sc.m_SecureClassId, sc);

				// m_secureVector is always sorted, so insert properly.
				boolean inserted = false;
				// For example, with [ADMIN, USERS] and new id Docs: ADMIN vs Docs is negative and
				// USERS vs Docs is positive, so Docs is inserted at index 1.
				for (int i = 0; i < m_secureVector.size(); i++) {
					SecureClass tst = (SecureClass) m_secureVector.elementAt(i);
					int compare = tst.m_SecureClassId.compareToIgnoreCase(sc.m_SecureClassId);
					if (compare > 0) {
						m_secureVector.insertElementAt(sc, i);
						inserted = true;
						break;
					}
				}
				if (!inserted)
					m_secureVector.addElement(sc);
			}
		} else
			return DBERROR;

		return OK;
	}

	// Update the security class.
	public synchronized int updateSClass(Object con, String id, String descr, String sclass)
	{
		if (con == null)
			return NEEDCON;

		// The cache is needed to find the object to update; an id missing from it gives DBERROR
		// with a message.
		if (!m_classesCached)
			if (!initialize(con))
				return DBERROR;

		SecureClass sc = (SecureClass) m_secureClass.get(id);
		if (sc == null) {
			m_lastError = "SecureClass " + id + " not found.";
			return DBERROR;
		}

		if (!sc.updateDb((Connection) con, id, descr, sclass))
			return DBERROR;
		else
			return OK;
	}

	// Deletes a security class
	public synchronized int deleteSClass(String classid, Object con)
	{
		if (con == null)
			return NEEDCON;
		
		// Deletes from the database even when nothing is cached. A cached class that is not in the
		// vector still ends with OK.
		if (deleteDb((Connection) con, classid)) {
			// This should always be done if caching to make sure no stale ones remain in cache.
			if (m_classesCached) {
				m_secureClass.remove(classid);
				for (int i = 0; i < m_secureVector.size(); i++) {
					SecureClass sc = (SecureClass) m_secureVector.elementAt(i);
					if (sc.m_SecureClassId.equals(classid)) {
						m_secureVector.removeElementAt(i);
						return OK;
					}
				}
			} else
				return OK;
		} else
			return DBERROR;

		return OK;
	}
	
	// Function to add a priv to an otherwise empty secure class, used for bootstrapping.
	public synchronized int addSClassPriv(String classid, String roleid, String priv, Object con)
	{
		if (con == null)
			return NEEDCON;
		
		int ret = basicCache(con);
		if (ret != OK)
			return ret;
		
		SecureClass sc = (SecureClass) m_secureClass.get(classid);
		if (sc != null) {
			// Rights are loaded first so that addPriv's duplicate check sees the stored rows.
			ret = classCache(con, sc);
			if (ret != OK)
				return ret;

			if (!sc.addPriv((Connection) con, roleid, priv))
				ret = DBERROR;
		} else {
			ret = DBERROR;
			m_lastError = "Security class " + classid + " not found on the server";
		}
		
		return ret;
	}

	// Function to delete a priv from a secure class.
	public synchronized int deleteSClassPriv(String classid, String roleid, String priv, Object con)
	{
		if (con == null)
			return NEEDCON;
		
		int ret = basicCache(con);
		if (ret != OK)
			return ret;
		
		SecureClass sc = (SecureClass) m_secureClass.get(classid);
		if (sc != null) {
			ret = classCache(con, sc);
			if (ret != OK)
				return ret;

			if (!sc.delPriv((Connection) con, roleid, priv))
				ret = DBERROR;
		} else {
			ret = DBERROR;
			m_lastError = "Security class " + classid + " not found on the server";
		}
		
		return ret;
	}
	
	// Deletes all privileges of a group in every secure class.
	public synchronized int deleteAllGroupPrivs(String roleid, Object con)
	{
		if (con == null)
			return NEEDCON;
		
		int ret = basicCache(con);
		if (ret != OK)
			return ret;
		
		// Read all security classes.
		for (int i = 0; i < m_secureVector.size(); i++) {
			SecureClass sc = (SecureClass) m_secureVector.elementAt(i);
			ret = classCache(con, sc);
			if (ret != OK)
				return ret;
		}
		
		// Stops at the first failed delete; deletes already made in earlier classes stay done.
		for (int i = 0; i < m_secureVector.size(); i++) {
			SecureClass sc = (SecureClass) m_secureVector.elementAt(i);
			if (!sc.delGroupPriv((Connection) con, roleid)) {
				ret = DBERROR;
				break;
			}
		}
		
		return ret;
	}

	// Matches priv against the list, where a trailing "*" on either side acts as a prefix wildcard.
	private boolean hasPrivilege(Vector privs, String priv)
	{
		// For example, stored ADMIN.READ and requested ADMIN.*: the prefix ADMIN. matches, so the
		// result is true. A requested * has an empty prefix and matches any entry without a star.
		String privClassPrefix = "";
		boolean privIsClass = priv.endsWith("*");
		if (privIsClass)
			privClassPrefix = priv.substring(0, priv.length() - 1);

		for (int i = 0; i < privs.size(); i++) {
			String tstPriv = (String) privs.elementAt(i);
			if (tstPriv.equals(priv))
				return true;
			else if (tstPriv.endsWith("*")) {
				String prefix = tstPriv.substring(0, tstPriv.length() - 1);
				if (priv.startsWith(prefix))
					return true;
			} else if (privIsClass)
				if (tstPriv.startsWith(privClassPrefix))
					return true;
		}

		return false;
	}

	private int basicCache(Object con)
	{
		// A loaded cache works without a connection; con is needed only for the first load.
		if (!m_classesCached)
			if (con == null)
				return NEEDCON;
			else if (!initialize(con))
				return DBERROR;
		
		return OK;
	}

	private int classCache(Object con, SecureClass sc)
	{
		// Reads a class's rights only once per cache lifetime, until clear() drops the class
		// objects.
		if (!sc.m_hasRights)
			if (con == null)
				return NEEDCON;
			else if (!sc.readRights((Connection) con))
				return DBERROR;
			
		return OK;
	}
}
