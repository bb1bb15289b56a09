/*
 * Caches users and groups (roles) read from prefixed admin tables, and writes administrative
 * changes through JDBC statements and stored procedures, updating the cache after each successful
 * write. The synchronized public methods check the cached-all flags and load a single record or a
 * whole table when needed. They then fill asysParmResult rows and return OK, NEEDCON or DBERROR,
 * with the reason left in m_lastError. UserClass and GroupClass each hold one record and run their
 * own SQL. Group member rows are read per group and folded into each cached user's group list,
 * following nested groups. Attribute-table definitions are loaded once by getAttrInfo and drive
 * the typed inserts and reads of extended attributes.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.data.asys.ext.asysExtXedrmUser;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysPasswordDB;
import com.melrelix.util.asysSqlUtils;

import java.lang.reflect.Constructor;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance owns all the cached state below. Its public entry points lock on the instance,
 * while the inner classes reach the enclosing object's prefix, unicode flag, error field and
 * attribute maps.
 */
public class asysUsersGroupsDB {

	// user data class

	// function return code
	public static final int OK = 0;
	/**
	 * Returned when the needed records are not cached and no connection was passed, so nothing
	 * could be loaded.
	 */
	public static final int NEEDCON = 2;
	/**
	 * Returned when a query, stored procedure or lookup fails; the failing step normally writes
	 * the reason into m_lastError first.
	 */
	public static final int DBERROR = 3;

	// group member type
	public static final int USERMEMBER = 1;
	/**
	 * MemberType values of asysRoleMember rows: 1 marks a user member and 2 a nested role. The
	 * same numbers are passed to the user and group delete procedures.
	 */
	public static final int ROLEMEMBER = 2;

	// result structure
	public class UserClass {

		/**
		 * One cached user: profile fields loaded by readDb, the password pair set by setPw or
		 * readUsersPasswd, the ids of groups it belongs to, and its name/value attributes.
		 */
		public String m_UserId = "";
		public String m_Descr = "";
		public int m_Priority = 0;
		 // date count in millisecond since January 1, 1970, 00:00:00 GMT
		public long m_PwLastChange = 0;
		public String m_AdminSClass = "";
		// admin context refinement of the user
		public String m_EncryptPw = "";
		/**
		 * Holds the plain password when the m_pswd cipher is in use. When
		 * asysAgentData.m_xedrmuserclass names a class, it holds the same encrypted text as
		 * m_EncryptPw, and validate compares against it in that form.
		 */
		public String m_DecryptPw = "";
		/**
		 * Ids of groups this user belongs to, directly or through nested groups; addGroup keeps
		 * each id once.
		 */
		public ArrayList m_groupLists = new ArrayList();
		/**
		 * Attribute name to value, filled from asysUserAttr; addAttrDb uses it to choose between
		 * insert and update.
		 */
		public Hashtable m_userAttrs = new Hashtable();

		// administrator interface functions
		public boolean addDb(
							Connection con,
							String userid,
							String descr,
							int pri,
							String sclass,
							String srcPw) {

			// The fields are copied into this object before the password is encrypted and the add
			// procedure is called. userid goes in as parameters 1 and 6 and the encrypted password
			// as 7. On failure the object keeps the new values, but addUser does not cache it.
			CallableStatement s = null;

			try {

				m_UserId = userid;
				m_Descr = descr;
				m_Priority = pri;
				// The same timestamp is stored here and sent to the procedure, so the cached
				// change time matches the database row.
				m_PwLastChange = asysAgent.getCurrentTimeMillis();
				m_AdminSClass = sclass;
				try {
					// Encryption runs before any SQL, so a failing cipher returns false with the
					// database untouched.
					setPw(srcPw);
				} catch( Exception e ) {
					e.printStackTrace();
					m_lastError = "USERPASSWD encypt Error (" + e.getMessage() + ")";
					return false;
				}

				// The prefix is placed in front of the procedure name, as it is for every table
				// name here, so all schema objects share the prefix set by setUnicode.
				s = con.prepareCall("{call " + m_prefix + "sp_asysAdminAddUser (?, ?, ?, ?, ?, ?, ?)}");

				s.setString(1, userid);
				s.setString(2, descr);
				s.setInt(3, pri);
				s.setTimestamp(4, new java.sql.Timestamp(m_PwLastChange));
				s.setString(5, sclass);
				s.setString(6, userid);
				s.setString(7, m_EncryptPw);

				s.executeUpdate();

				s.close();
				return true;

			} catch (SQLException se) {

				m_lastError = "JDBC error :: " + se.getMessage();
				// The statement is closed here as well, because the success path closes it only
				// after executeUpdate returns.
				if (s != null) {
					try {
						s.close();
					} catch (SQLException e) {
					}
					;
				}
				return false;
			}

		}

		// add attribute for user
		public boolean addAttrDb(Connection con, String id, String attr, String value) {

			// Insert versus update is decided from the cached attribute map, not from the table,
			// so this relies on readUserAttrs having filled the map when the user was loaded.
			asysSqlUtils su = null;

			if (m_userAttrs.containsKey(attr) == false) {
				su = new asysSqlUtils("insert into " + m_prefix + "asysUserAttr values (%s,%s,%s)");
				su.setParms(id, attr, value);
			} else {
				su = new asysSqlUtils("update " + m_prefix + "asysUserAttr set AttrValue=%s where UserId=%s and AttrName=%s");
				su.setParms(value, id, attr);
			}

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try {
				Statement s = con.createStatement();
				int rowsAffected = s.executeUpdate(sql);
				s.close();

				// A statement that matched no rows still returns true but leaves the cached map as
				// it was.
				if (rowsAffected > 0) {
					m_userAttrs.put(attr, value);
				}

				return true;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		// add extended attribute for user
		public boolean addAttrDbImmediate(Connection con, String id, String tblName, Hashtable record) {

			// Builds one insert into the extended table tblName. The first column is the key
			// column UserId, and the rest follow the keys of record, each value slot typed by that
			// column's AttrFieldType.
			asysSqlUtils su = null;
			int colCount = record.size();

			StringBuffer sCol = new StringBuffer();
			StringBuffer sVal = new StringBuffer();

			// Column names fill the %d slots and the user id fills the leading %s slot; the
			// parameters added after the loop follow exactly this order.
			sCol.append("%d,");
			sVal.append("%s,");

			int colCnt = 0;

			// m_attrInfo is read directly without loading it, so getAttrInfo must already have run
			// on this instance for the table to be found.
			AttrDefClass adc = (AttrDefClass) m_attrInfo.get(tblName);
			if (adc == null) {
				m_lastError = "JDBC error :: There is no user attribute table. (" + tblName + ")";
				return false;
			}

			for (Enumeration e = record.keys(); e.hasMoreElements(); ) {
				colCnt++;

				String key = (String) e.nextElement();
				AttrDefRecClass adrc = (AttrDefRecClass) adc.m_records.get(key);

				if (adrc == null) {
					m_lastError = "JDBC error :: There is no field. (" + key + ")";
					return false;
				}

				AttrFieldType aft = (AttrFieldType) m_attrColType.get(adrc.m_colType);
				if (aft == null) {
					m_lastError = "JDBC error :: There is no field type. (" + adrc.m_colType + ")";
					return false;
				}

				// sqlType values 1 to 5 select the %s, %a, %d, %t or %f slot that asysSqlUtils
				// formats for this column.
				if (aft.m_sqlType == 1) {
					sVal.append("%s");
				} else if (aft.m_sqlType == 2) {
					sVal.append("%a");
				} else if (aft.m_sqlType == 3) {
					sVal.append("%d");
				} else if (aft.m_sqlType == 4) {
					sVal.append("%t");
				} else if (aft.m_sqlType == 5) {
					sVal.append("%f");
				}

				sCol.append("%d");
				// Separators go only between entries. With two keys, sCol ends as %d,%d,%d and
				// sVal as %s, followed by the two typed slots joined by a comma.
				if (colCnt < colCount) {
					sCol.append(",");
					sVal.append(",");
				}
			}

			su = new asysSqlUtils("insert into " + tblName + " (" + sCol.toString() + ") values (" + sVal.toString() + ")");

			su.addParm("UserId");

			// Both loops enumerate the same unmodified Hashtable, so the column names and their
			// values come out in the same order.
			for (Enumeration e = record.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				su.addParm(key);
			}

			su.addParm(id);

			for (Enumeration e = record.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				su.addParm((String) record.get(key));
			}

			String sql = su.buildSql(m_isUnicode, m_dbType);
			try {
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				con.commit(); // force commit when autocommit mode is disabled

				// No cache entry is kept for extended rows; addExtAttrsToRes reads them back from
				// the table on every request.
				return true;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		// add immediate attribute for user
		public boolean addAttrDbImmediate(Connection con, String id, String attr, String value) {

			// Same insert-or-update choice as addAttrDb, followed by a commit on the connection.
			asysSqlUtils su = null;

			if (m_userAttrs.containsKey(attr) == false) {
				su = new asysSqlUtils("insert into " + m_prefix + "asysUserAttr values (%s,%s,%s)");
				su.setParms(id, attr, value);
			} else {
				su = new asysSqlUtils("update " + m_prefix + "asysUserAttr set AttrValue=%s where UserId=%s and AttrName=%s");
				su.setParms(value, id, attr);
			}

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try {
				Statement s = con.createStatement();
				int rowsAffected = s.executeUpdate(sql);
				s.close();
				con.commit(); // force commit when autocommit mode is disabled

				if (rowsAffected > 0) {
					m_userAttrs.put(attr, value);
				}

				return true;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		// delete attribute for user
		public boolean delAttrDb(Connection con, String id, String attr) {
			asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysUserAttr where UserId=%s and AttrName=%s");

			su.setParms(id, attr);

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try {
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				// The cache entry is dropped even when no row matched, so after a successful call
				// the map never holds the attribute.
				m_userAttrs.remove(attr);

				return true;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		// delete extended attribute for user
		public boolean delExtAttrDb(Connection con, String id, String tblname) {
			// The table name goes straight into the SQL text, so only names registered in
			// asysAttrDefs are accepted. isAttrTable loads the definitions on first use.
			if (!isAttrTable(con, tblname)) {
				m_lastError = "JDBC error :: There is no user attribute table. (" + tblname + ")";
				return false;
			}

			asysSqlUtils su = new asysSqlUtils("delete from " + tblname + " where UserId=%s");

			su.setParms(id);

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try {
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();

				return true;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		/**
		 * If m_xedrmuserclass names a class, its first public constructor is invoked with no
		 * arguments, and its encrypt result fills both fields. Otherwise m_pswd encrypts and the
		 * plain text is kept for validate.
		 */
		private void setPw(String srcPw) throws Exception {
			String xedrmUserClass = asysAgentData.m_xedrmuserclass;
			if ((xedrmUserClass != null) && (xedrmUserClass.length() > 0)) {
				Constructor[] cons = Class.forName(xedrmUserClass).getConstructors();
				m_EncryptPw = ((asysExtXedrmUser) cons[0].newInstance(new Object[0])).encrypt(srcPw);
				m_DecryptPw = m_EncryptPw;
			} else {
				m_EncryptPw = m_pswd.encryptPw(srcPw);
				m_DecryptPw = srcPw;
			}
		}

		/**
		 * Rewrites the profile through the update procedure, using the same parameter layout as
		 * addDb. The cached fields change before the call and are not restored if it fails.
		 */
		public boolean updateDb(
				Connection con,
				String userid,
				String descr,
				int pri,
				String sclass,
				String srcPw) {

			CallableStatement s = null;

			try {
				m_UserId = userid;
				m_Descr = descr;
				m_Priority = pri;
				m_PwLastChange = asysAgent.getCurrentTimeMillis();
				m_AdminSClass = sclass;
				try {
					// the user lists send the password back empty: an empty one keeps the stored one
					if (srcPw.length() > 0)
						setPw(srcPw);
				} catch (Exception e) {
					m_lastError = "USERPASSWD encypt Error (" + e.getMessage() + ")";
					return false;
				}

				s = con.prepareCall("{call " + m_prefix + "sp_asysAdminUpdUser (?, ?, ?, ?, ?, ?, ?)}");

				s.setString(1, userid);
				s.setString(2, descr);
				s.setInt(3, pri);
				s.setTimestamp(4, new java.sql.Timestamp(m_PwLastChange));
				s.setString(5, sclass);
				s.setString(6, userid);
				s.setString(7, m_EncryptPw);

				s.executeUpdate();

				s.close();
				return true;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				if (s != null) {
					try {
						s.close();
					} catch (SQLException e) {
					}
					;
				}
				return false;
			}
		}

		/**
		 * Password-only change: srcPw is always re-encrypted, even when empty. The id is sent
		 * twice together with the new timestamp, and the profile fields stay as cached.
		 */
		public boolean updateDb(Connection con, String userid, String srcPw) {

			// admin change password only

			CallableStatement s = null;

			try {
				m_UserId = userid;
				m_PwLastChange = asysAgent.getCurrentTimeMillis();
				try {
					setPw(srcPw);
				} catch (Exception e) {
					m_lastError = "USERPASSWD encypt Error (" + e.getMessage() + ")";
					return false;
				}

				s = con.prepareCall("{call " + m_prefix + "sp_asysAdminUpdUserPw (?, ?, ?, ?)}");

				s.setString(1, userid);
				s.setTimestamp(2, new java.sql.Timestamp(m_PwLastChange));
				s.setString(3, userid);
				s.setString(4, m_EncryptPw);

				s.executeUpdate();

				s.close();
				return true;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				if (s != null) {
					try {
						s.close();
					} catch (SQLException e) {
					}
					;
				}
				return false;
			}
		}

		// db access methods
		public void readDb(ResultSet rs) throws SQLException {

			// Reads one asysUser row; text columns are trimmed because trimmed ids serve as cache
			// keys. The password is not in this row and comes later from asysUserPw.
			m_UserId = rs.getString("UserId").trim();
			m_Descr = rs.getString("Descr").trim();
			m_Priority = rs.getInt("Priority");
			Timestamp ts = rs.getTimestamp("PwLastChange");
			m_PwLastChange = ts.getTime();
			m_AdminSClass = rs.getString("AdminSClass").trim();

		}

		/**
		 * One asysUserAttr row becomes one map entry. A NULL value is stored as an empty string,
		 * and a repeated name overwrites the earlier value.
		 */
		public void readAttrDb(ResultSet rs) throws SQLException {

			String attr = rs.getString("AttrName").trim();
			String value = rs.getString("AttrValue");
			if (value == null) {
				value = "";
			}
			value = value.trim();

			m_userAttrs.put(attr, value);

		}

		// result methods
		private void addResRow(asysParmResult res, SimpleDateFormat formatter) {

			// The caller passes one formatter, so a single SimpleDateFormat serves the whole list.
			// Priority is sent as decimal text, and the admin class fills both the object id field
			// and its own column.
			asysParmVector row = new asysParmVector();
			row.setValues(
				"", // agentId
				m_AdminSClass, // objectId
				m_UserId,
				m_Descr,
				Integer.toString(m_Priority),
				formatter.format(new Date(m_PwLastChange)),
				m_AdminSClass,
				""); // the password column goes back empty: no stored password is sent out

			res.add(row);

		}

		/**
		 * Appends one row per cached attribute carrying the user id and the name/value pair. It
		 * returns at once when there are none; Hashtable order is arbitrary, hence the sort that
		 * follows.
		 */
		public void addAttrsToRes(asysParmResult res) {

			if (m_userAttrs.isEmpty()) {
				return;
			}

			for (Enumeration e = m_userAttrs.keys(); e.hasMoreElements(); ) {

				String attr = (String) e.nextElement();
				String value = (String) m_userAttrs.get(attr);

				asysParmVector row = new asysParmVector();
				row.setValues("", "", m_UserId, attr, value);
				res.add(row);
			}

			if (res.count() > 0) {
				res.sort(2); // sort by attr
			}
		}

		// Add extended attributes for user to result 
		public int addExtAttrsToRes(Object con, String userid, String tblname, asysParmResult res) {

			// Reads the extended row for this user from tblname and adds one row per defined
			// column in ascending column order. Each row reads extattr, an empty field, the column
			// order, the column name and the value.
			Connection dbcon = (Connection) con;

			// Relies on getAttrInfo having loaded the definitions; a null or unregistered table
			// name returns DBERROR before any query.
			AttrDefClass adc = (tblname == null) ? null : (AttrDefClass) m_attrInfo.get(tblname);
			if (adc == null) {
				m_lastError = "JDBC error :: There is no user attribute table. (" + tblname + ")";
				return DBERROR;
			}

			try {
				Statement s = dbcon.createStatement();
				ResultSet rs = s.executeQuery("select * from " + tblname + " where UserId='" + escapeQuotes(userid) + "'");

				Vector records = adc.orderByColOrder(adc.SORT_ASC);
				Vector extAttrs = null;

				// Only the first matching row is used. With no row nothing is added and OK is
				// still returned.
				if (rs.next()) {
					extAttrs = readAttributeDb(rs, records);
				}

				rs.close();
				s.close();

				if (extAttrs != null) {
					for (int i = 0; i < extAttrs.size(); i++) {
						String[] attrVals = (String[]) extAttrs.get(i);

						asysParmVector row = new asysParmVector();
						row.setValues("extattr", "", attrVals[2], attrVals[0], attrVals[1]);
						res.add(row);
					}
				}

				return OK;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return DBERROR;
			}
		}

		// public access methods
		public String getAttr(String name) {

			// Returns null when the name is absent, which userAttr replaces with the caller's
			// default.
			return (String) m_userAttrs.get(name);

		}

		public void addGroup(String groupId) {
			// The linear contains check keeps each group id once, even when readMembers and
			// sortGroupMembers both add it.
			boolean found = m_groupLists.contains(groupId);

			if (!found) {
				m_groupLists.add(groupId);
			}
		}

		public void copyGroups(Vector target) {

			// Sorts this user's own list in place before copying, so target receives the ids in
			// ascending order.
			Collections.sort(m_groupLists);

			for (int i = 0; i < m_groupLists.size(); i++) {
				target.addElement(m_groupLists.get(i));
			}
		}

		public void removeGroup(String roleid) {
			m_groupLists.remove(roleid);
		}

	}

	public class GroupClass {

		/**
		 * One cached role: id, description and admin class from asysRole, plus member lists filled
		 * by readMembers.
		 */
		public String m_RoleId = "";
		public String m_Descr = "";
		public String m_AdminSClass = "";

		// administrator interface
		public boolean addDb(Connection con, String id, String descr, String sclass) {

			// Inserts id, description and admin class in that column order. Unlike
			// UserClass.addDb, the fields are set only after the insert succeeds.
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysRole values (%s,%s,%s)");

			su.setParms(id, descr, sclass);

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try {
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();

				m_RoleId = id;
				m_Descr = descr;
				m_AdminSClass = sclass;
				return true;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}

		}

		public boolean updateDb(Connection con, String id, String descr, String sclass) {

			// Changes only the description and admin class of the row; the role id stays as it is.
			asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysRole set Descr=%s, AdminSClass=%s where RoleId=%s");

			su.setParms(descr, sclass, id);

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try {
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				m_Descr = descr;
				m_AdminSClass = sclass;

				return true;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}

		}

		public void readDb(ResultSet rs) throws SQLException {
			m_RoleId = rs.getString("RoleId").trim();
			m_Descr = rs.getString("Descr").trim();
			m_AdminSClass = rs.getString("AdminSClass").trim();
		}

		// result methods
		private void addResRow(asysParmResult res) {

			// The row layout matches the ROLEID, DESCR, ADMINSCLASS column list after the agent
			// and object fields.
			asysParmVector row = new asysParmVector();

			row.setValues("", // agentId
			m_AdminSClass, // objectId
			m_RoleId, m_Descr, m_AdminSClass);

			res.add(row);

		}

		// member info
		public boolean m_hasMembers = false;
		/**
		 * Ids of direct user members. m_hasMembers above turns true after a complete readMembers,
		 * after which readGroupMembers skips this group.
		 */
		public ArrayList m_memberUsers = new ArrayList();
		/**
		 * Nested role members kept as GroupMember rows; isUserInGroup follows them.
		 */
		public Vector m_memberGroups = new Vector();

		public boolean readMembers(Connection con) {

			// Both lists are cleared first, so a repeated read replaces the member lists rather
			// than appending to them.
			m_memberUsers.clear();
			m_memberGroups.clear();

			boolean ret = true;

			try {
				Statement s = con.createStatement();

				asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysRoleMember where RoleId=%s");
				su.setParms(m_RoleId);
				ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));

				while (rs.next()) {
					GroupMember gm = new GroupMember();

					gm.readDb(rs);

					// When not all users are cached, a user member is also loaded into the user
					// cache. A member id with no asysUser row makes readUsers fail, which stops
					// the loop, and the whole read returns false.
					if (gm.m_MemberType == USERMEMBER) {

						m_memberUsers.add(gm.m_MemberId);

						if (m_usersCached == false) {
							if (readUsers(con, gm.m_MemberId) == false) {
								ret = false;
								break;
							}
						}

						// The lookup misses only when all users are cached and this id is not
						// among them. Such a member stays in the id list, but no user gets the
						// group.
						Object tmp = m_users.get(gm.m_MemberId);

						if (tmp == null) {
							continue;
						}

						UserClass userInfo = (UserClass) tmp;
						userInfo.addGroup(m_RoleId);

					} else if (gm.m_MemberType == ROLEMEMBER) {
						m_memberGroups.addElement(gm);
					}
				}

				rs.close();
				s.close();

				// m_hasMembers is set only when the loop ran to the end, so a failed read is tried
				// again on the next call.
				if (ret == true) {
					m_hasMembers = true;
				}

				return ret;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		public void removeUser(String userid) {
			m_memberUsers.remove(userid);
		}

		public void addUser(String userid) {
			// binarySearch returns a negative index when the id is absent, and the id is then
			// appended at the end. The search relies on the order that getUsers leaves by sorting.
			int index = Collections.binarySearch(m_memberUsers, userid);

			if (index < 0) {
				m_memberUsers.add(userid);
			}
		}

		public Vector getUsers() {
			Vector ret = new Vector();

			// Sorts the member list in place and returns a new Vector, so callers may call
			// removeUser while walking the result.
			Collections.sort(m_memberUsers);

			for (int i = 0; i < m_memberUsers.size(); i++) {
				ret.addElement(m_memberUsers.get(i));
			}

			return ret;
		}

		// add extended attributes for group
		public boolean addAttrDbImmediate(Connection con, String id, String tblName, Hashtable record) {

			asysSqlUtils su = null;

			int colCount = record.size();

			StringBuffer sCol = new StringBuffer();
			StringBuffer sVal = new StringBuffer();

			sCol.append("%d,");
			sVal.append("%s,");

			int colCnt = 0;

			AttrDefClass adc = (AttrDefClass) m_attrInfo.get(tblName);
			if (adc == null) {
				m_lastError = "JDBC error :: There is no group attribute table. (" + tblName + ")";
				return false;
			}

			for (Enumeration e = record.keys(); e.hasMoreElements(); ) {
				colCnt++;

				String key = (String) e.nextElement();
				AttrDefRecClass adrc = (AttrDefRecClass) adc.m_records.get(key);

				if (adrc == null) {
					m_lastError = "JDBC error :: There is no field. (" + key + ")";
					return false;
				}

				AttrFieldType aft = (AttrFieldType) m_attrColType.get(adrc.m_colType);
				if (aft == null) {
					m_lastError = "JDBC error :: There is no field type. (" + adrc.m_colType + ")";
					return false;
				}

				if (aft.m_sqlType == 1) {
					sVal.append("%s");
				} else if (aft.m_sqlType == 2) {
					sVal.append("%a");
				} else if (aft.m_sqlType == 3) {
					sVal.append("%d");
				} else if (aft.m_sqlType == 4) {
					sVal.append("%t");
				} else if (aft.m_sqlType == 5) {
					sVal.append("%f");
				}

				sCol.append("%d");
				if (colCnt < colCount) {
					sCol.append(",");
					sVal.append(",");
				}
			}

			su = new asysSqlUtils("insert into " + tblName + " (" + sCol.toString() + ") values (" + sVal.toString() + ")");

			su.addParm("RoleId");

			for (Enumeration e = record.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				su.addParm(key);
			}

			su.addParm(id);

			for (Enumeration e = record.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				su.addParm((String) record.get(key));
			}

			String sql = su.buildSql(m_isUnicode, m_dbType);
			try {
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				con.commit(); // force commit when autocommit mode is disabled

				return true;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		// delete extended attribute for group
		public boolean delExtAttrDb(Connection con, String id, String tblname) {
			// Deletes the group's rows from a registered extended table, matching on RoleId.
			if (!isAttrTable(con, tblname)) {
				m_lastError = "JDBC error :: There is no group attribute table. (" + tblname + ")";
				return false;
			}

			asysSqlUtils su = new asysSqlUtils("delete from " + tblname + " where RoleId=%s");

			su.setParms(id);

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try {
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();

				return true;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		// Add extended attributes for group to result 
		public int addExtAttrsToRes(Object con, String groupid, String tblname, asysParmResult res) {

			Connection dbcon = (Connection) con;

			AttrDefClass adc = (tblname == null) ? null : (AttrDefClass) m_attrInfo.get(tblname);
			if (adc == null) {
				m_lastError = "JDBC error :: There is no group attribute table. (" + tblname + ")";
				return DBERROR;
			}

			try {
				Statement s = dbcon.createStatement();
				// Same reading and row layout as the user version, matching the row whose RoleId
				// equals groupid.
				ResultSet rs = s.executeQuery("select * from " + tblname + " where RoleId='" + escapeQuotes(groupid) + "'");

				Vector records = adc.orderByColOrder(adc.SORT_ASC);
				Vector extAttrs = null;

				if (rs.next()) {
					extAttrs = readAttributeDb(rs, records);
				}

				rs.close();
				s.close();

				if (extAttrs != null) {
					for (int i = 0; i < extAttrs.size(); i++) {
						String[] attrVals = (String[]) extAttrs.get(i);

						asysParmVector row = new asysParmVector();
						row.setValues("extattr", "", attrVals[2], attrVals[0], attrVals[1]);
						res.add(row);
					}
				}

				return OK;
			} catch (SQLException se) {
				m_lastError = "JDBC error :: " + se.getMessage();
				return DBERROR;
			}
		}

	}

	// member info 
	protected class GroupMember {

		/**
		 * One asysRoleMember row: the owning role, the member id, and a MemberType compared
		 * against USERMEMBER and ROLEMEMBER.
		 */
		public String m_RoleId = "";
		public String m_MemberId = "";
		public int m_MemberType = 0;

		// db access methods
		public void readDb(ResultSet rs) throws SQLException {

			m_RoleId = rs.getString("RoleId").trim();
			m_MemberId = rs.getString("MemberId").trim();
			m_MemberType = rs.getInt("MemberType");

		}

	}

	/**
	 * Shared by every inner class. Each failure overwrites it, and nothing clears it on success.
	 */
	public String m_lastError = ""; // last error string

	// data members
	protected boolean m_usersCached = false; // true => all users cached
	/**
	 * Keyed by trimmed user id. Entries may exist while m_usersCached is false, because single
	 * lookups add users one at a time.
	 */
	protected Hashtable m_users = new Hashtable(); // cached users
	/**
	 * Holds the same ids as the keys of m_users, as a list that listings can sort and page
	 * through.
	 */
	protected ArrayList m_userVector = new ArrayList();
	/**
	 * Set only by the full readGroups load; single-group lookups leave it false.
	 */
	protected boolean m_groupsCached = false; // true => all groups cached
	protected Hashtable m_groups = new Hashtable(); // cached groups
	/**
	 * Holds the same ids as the keys of m_groups, sorted before each full or paged listing.
	 */
	protected ArrayList m_groupVector = new ArrayList();
	/**
	 * When true, readGroupMembers and the member queries skip loading member lists; clear sets it
	 * back to false.
	 */
	protected boolean m_haveMembers = false;
	// true => group memberships cached

	// non-unicode information
	private boolean m_isUnicode = false;
	private int m_dbType = 1;
	private String m_prefix = "";

	/**
	 * Sets the unicode flag, database type and table prefix that every SQL string built afterwards
	 * uses, so it comes before any database work. Records already cached are not reloaded.
	 */
	public void setUnicode(boolean isUnicode, int dbType, String prefix) {
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}

	// doubles single quotes so the value can be placed inside a SQL string literal
	private static String escapeQuotes(String value) {
		// Used wherever a value is concatenated into a quoted literal instead of going through
		// asysSqlUtils. For example, it's becomes it''s, and null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	// true when the name is a registered attribute table
	private boolean isAttrTable(Connection con, String tblname) {
		// The error text goes into a throwaway buffer, so only m_lastError keeps the reason for a
		// failed load.
		getAttrInfo(con, new StringBuffer());
		return (tblname != null) && m_attrInfo.containsKey(tblname);
	}

/*
	This class is used to extract information from "AttrDefFields" table of
	the asysadmin database.
	This class corresponds to one tuple(row) of the "AttrDefFields" table.
*/
	public class AttrDefRecClass
	{
		// data members
		public String m_instName = "";		//	instance name of attribute table
		public String m_colName = "";		//	column name of attribute table
		public String m_descr	= "";		//	description of column
		public String m_colType = "";		//	column type of attribute table
		public int	  m_colOrder = 0;		//	column order of attribute table


		public AttrDefRecClass() {}

		//	Read records from ResultSet "rs" from attribute record table.
		public void readDefRecs(ResultSet rs) throws SQLException
		{
			// The key fields are trimmed because they serve as keys in m_attrInfo, m_records and
			// m_attrColType; the description is kept as read.
			m_instName    = rs.getString("InstName" ).trim();
			m_colName     = rs.getString("ColName"  ).trim();
			m_descr       = rs.getString("Descr"    );
			m_colType     = rs.getString("ColType"  ).trim();
			m_colOrder    = rs.getInt   ("ColOrder" );
		}	

		public boolean addDefRecs(Connection con)
		{
			// Inserts this column definition with its order sent through a %d slot. The owning
			// AttrDefClass map is not updated here; putRecs does that separately.
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysAttrDefFields values (%s,%s,%s,%s,%d)");

			su.setParms(m_instName,m_colName,m_descr,m_colType,Integer.toString(m_colOrder));

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try
			{
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				return true;
			}
			catch(SQLException se)
			{
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		public boolean delDefRecs(Connection con)
		{
			// Matches one row by instance and column name. AttrDefClass.delRecs calls it and drops
			// the map entry only when it returns true.
			asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysAttrDefFields where InstName=%s and ColName=%s");

			su.setParms(m_instName,m_colName);

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try
			{
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				return true;
			}
			catch(SQLException se)
			{
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}
	};

/*
	This class is used to extract information from "AttrDefs" table of
	the asysadmin database.
	This class corresponds to one tuple(row) of the "AttrDefs" table and
	hold attribute record information for each tuple.
*/
	public class AttrDefClass
	{
		// data members
		public String m_instName = "";	//	instance name of attribute table
		public int   m_type		 = 0;	//	type of attribute
		public int   m_status	 = 0;	//	status

		/**
		 * Column name to AttrDefRecClass; putRecs replaces any entry with the same column name.
		 */
		public Hashtable m_records = new Hashtable();      

		/**
		 * Mode values for orderByColOrder: only 0 sorts ascending, and any other value sorts
		 * descending.
		 */
		public int SORT_ASC = 0;
		public int SORT_DESC = 1;

		public AttrDefClass() {}

		//	Read records from ResultSet "rs" from attribute table.
		public void readDef(ResultSet rs) throws SQLException
		{
			m_instName    = rs.getString("InstName").trim();
			m_type        = rs.getInt   ("Type"    );
			m_status      = rs.getInt   ("Status"  );
		}

		public void putRecs(AttrDefRecClass adrc) throws java.sql.SQLException
		{
			m_records.put(adrc.m_colName,adrc);
		}

		//	Delete records from DB and data member 'm_records'
		public void delRecs(Connection con, AttrDefRecClass adrc) throws java.sql.SQLException
		{
			// A failed delete is reported only through m_lastError and the unchanged map; this
			// body itself throws nothing.
			boolean ret = adrc.delDefRecs(con);
			if ( ret )
				m_records.remove(adrc.m_colName);
		}

		public boolean addDef(Connection con)
		{
			// Inserts the definition row only; its field rows are added one at a time through
			// AttrDefRecClass.addDefRecs.
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysAttrDefs values (%s,%d,%d)");

			su.setParms(m_instName,Integer.toString(m_type),Integer.toString(m_status));

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try
			{
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				return true;
			}
			catch(SQLException se)
			{
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		public boolean delDef(Connection con)
		{
			String sql;
			Statement s;

			try
			{
				// Field rows are deleted before the definition row. If the second delete fails,
				// the fields are already gone and m_records is already empty.
				asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysAttrDefFields where InstName=%s");
				su.setParms(m_instName);
				sql = su.buildSql(m_isUnicode, m_dbType);
				s = con.createStatement();
				s.executeUpdate(sql);

				// m_records is reset between the two deletes, so the map matches the table after
				// the first step.
				m_records = new Hashtable();

				su = new asysSqlUtils("delete from "+m_prefix+"asysAttrDefs where InstName=%s");
				su.setParms(m_instName);
				sql = su.buildSql(m_isUnicode, m_dbType);
				s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				return true;
			}
			catch(SQLException se)
			{
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		/**
		 * Returns the column definitions ordered by m_colOrder, or null when none are loaded. For
		 * example, orders 3, 1, 2 come out as 1, 2, 3 in mode 0 and as 3, 2, 1 in any other mode.
		 */
		public Vector orderByColOrder(int mode)
		{
			Vector ordered = null;

			if( (m_records == null) || (m_records.size()<1))
			{
				return ordered; 
			}

			int rcCount = m_records.size();
			int[] temp = new int[rcCount];
			int cnt = 0, i = 0, j = 0, tmp = 0;

			for(Enumeration e = m_records.elements(); e.hasMoreElements();)
			{
				AttrDefRecClass adrc = (AttrDefRecClass)e.nextElement();
				temp[cnt++] = adrc.m_colOrder;
			}			
				
			// Exchange sort on the copied order values: position i is compared with every later
			// position and swapped when out of order.
			if(mode == 0){ //	bubble sort - ascending sort
				for(i=0; i<temp.length; i++)
				{
					for(j=i+1; j<temp.length; j++)
					{
						tmp = 0;
						if(temp[i]>temp[j])
						{
							tmp = temp[i];
							temp[i] = temp[j];
							temp[j] = tmp;
						}
					}
				}
			}
			else { //	bubble sort - descending sort
				for(i=0; i<temp.length; i++)
				{
					for(j=i+1; j<temp.length; j++)
					{
						tmp = 0;
						if(temp[i]<temp[j])
						{
							tmp = temp[i];
							temp[i] = temp[j];
							temp[j] = tmp;
						}
					}
				}
			}
			
			ordered = new Vector(rcCount);

			for(int k=0; k<rcCount; k++)
			{
				// Each record whose order equals temp[k] is inserted at index k. With distinct
				// order values, exactly one record matches each k.
				for(Enumeration e1 = m_records.elements(); e1.hasMoreElements();)
				{
					AttrDefRecClass adrc = (AttrDefRecClass)e1.nextElement();
					if ( adrc.m_colOrder == temp[k]) 
					{
						ordered.add(k,adrc);
					}
				}
			}

			return ordered;
		}
	};

/*
	This class is used to extract information from "AttrFieldType" table of
	the asysadmin database.
	This class corresponds to one tuple(row) of the "AttrFieldType" table and
	hold attribute record information for each tuple.
*/
	public class AttrFieldType
	{
		// data members
		public String m_colType = "";	//	column type of attribute table
		public String m_descr	= "";	//	description of column
		/**
		 * Read as 1 to 5 by the insert builders and by readAttributeDb to choose a placeholder or
		 * a ResultSet getter.
		 */
		public int m_sqlType	= 0;	//	type of sql
		public int m_length		= 0;	//	length of field

		public AttrFieldType() {}

		//	Read records from ResultSet "rs" from attribute table.
		public void readFieldType(ResultSet rs) throws SQLException
		{
			// ColType is trimmed because AttrDefRecClass.m_colType values are looked up by it in
			// m_attrColType.
			m_colType  = rs.getString( "ColType" ).trim();
			m_descr    = rs.getString( "Descr"   );
			m_sqlType  = rs.getInt  ( "SqlType" );
			m_length   = rs.getInt  ( "EntryLength" );
		}

		public boolean addFieldType(Connection con)
		{
			// Inserts column type, description, SQL type and length in that order, with the two
			// numbers sent through %d slots.
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysAttrFieldType values (%s,%s,%d,%d)");

			su.setParms(m_colType,m_descr,Integer.toString(m_sqlType),Integer.toString(m_length));

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try
			{
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				return true;
			}
			catch(SQLException se)
			{
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}

		public boolean delFieldType(Connection con)
		{
			// Deletes by column type only; the cached m_attrColType map is left unchanged.
			asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysAttrFieldType where ColType=%s");

			su.setParms(m_colType);

			String sql = su.buildSql(m_isUnicode, m_dbType);

			try
			{
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
				return true;
			}
			catch(SQLException se)
			{
				m_lastError = "JDBC error :: " + se.getMessage();
				return false;
			}
		}
	};

	// Read records from ResultSet "rs" to resultSet "res"
	// colsName is used to get type and order of column
	public Vector readAttributeDb (ResultSet rs, Vector colsName) throws SQLException {

		// Reads the current row of rs column by column in the order of colsName. It returns one
		// String[3] per column holding the name, the value as text and the column order, or null
		// when colsName is empty.
		Vector res = new Vector();

		for (int i = 0; i < colsName.size(); i++) {
			AttrDefRecClass adrc = (AttrDefRecClass) colsName.get(i);
			AttrFieldType aft = (AttrFieldType) m_attrColType.get(adrc.m_colType);
			String attr = adrc.m_colName;
			String value = "";

			// An unknown column type aborts the whole read with an SQLException, which
			// addExtAttrsToRes turns into DBERROR.
			if (aft == null) {
				throw new SQLException("There is no field type. (" + adrc.m_colType + ")");
			}

			if (aft.m_sqlType == 1) {
				value = rs.getString(adrc.m_colName);
			} else if (aft.m_sqlType == 2) {
				value = rs.getString(adrc.m_colName);
			} else if (aft.m_sqlType == 3) {
				// Numeric getters return 0 for SQL NULL, so a missing integer reads as 0 and a
				// missing float as 0.0. Text types become the empty string below.
				value = Integer.toString(rs.getInt(adrc.m_colName));
			} else if (aft.m_sqlType == 4) {
				value = rs.getString(adrc.m_colName);
			} else if (aft.m_sqlType == 5) {
				value = Float.toString(rs.getFloat(adrc.m_colName));
			}

			if (value == null) {
				value = "";
			}

			String[] attrVals = new String[3];
			attrVals[0] = attr;
			attrVals[1] = value;
			attrVals[2] = Integer.toString(adrc.m_colOrder);

			res.add(i, attrVals);
		}

		if (res.size() < 1) {
			return null;
		} 

		return res;
	}

	/**
	 * Cipher used by setPw and readUsersPasswd when m_xedrmuserclass is empty. Set it through
	 * setPasswd before users are loaded in that mode.
	 */
	private asysPasswordDB m_pswd;
	
	public void setPasswd(asysPasswordDB pw) {
		m_pswd = pw;
	}

	// db query methods (no synchronized)
	public boolean readUsers(Object con) {

		// true when every user read is already cached (no password to read)
		boolean res = true;

		// Loads every asysUser row not already cached, together with its attributes, and then the
		// password of each newly added user. m_usersCached becomes true only when all those
		// password reads succeed, so a later call can complete a partial load. Timing is printed
		// to standard output.
		long start = System.currentTimeMillis();
		System.out.println("Loading all users");

		Vector new_users = new Vector(10);

		Connection dbcon = (Connection) con;

		int i = 0;

		try {
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysUser order by UserId");

			while (rs.next()) {
				UserClass uc = new UserClass();
				uc.readDb(rs);
				// Users cached by earlier single lookups are kept as they are and not read again.
				if (m_users.containsKey(uc.m_UserId)) {
					continue;
				}

				readUserAttrs(dbcon, uc);

				m_users.put(uc.m_UserId, uc);
				m_userVector.add(uc.m_UserId);

				new_users.addElement(uc.m_UserId);
			}

			rs.close();
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return false;
		}

		// read the password for each new user
		for (; i < new_users.size(); i++) {
			// Passwords are read after the user query is closed, with one query per new user; the
			// first failure ends the loop.
			res = readUsersPasswd(dbcon, (String) new_users.get(i));
			if (res == false) {
				break;
			}
		}

		if (res) {
			m_usersCached = true;
		}

		long end = System.currentTimeMillis();
		System.out.println("Loading time : " + (end - start));
		
		return res;
	}

	/**
	 * Loads one user with attributes and password, unless everything is cached or the id is
	 * already present. An id with no asysUser row sets "Not registered UserID" and returns false;
	 * otherwise the result of the password read is returned.
	 */
	private boolean readUsers(Object con, String userId) {

		boolean res = false;

		if (m_usersCached || (m_users.containsKey(userId))) {
			return true;
		}

		Connection dbcon = (Connection) con;
		boolean isUserExists = false;

		try {
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysUser where UserId='" + escapeQuotes(userId) + "'");

			while (rs.next()) {
				UserClass uc = new UserClass();
				uc.readDb(rs);

				if (m_users.containsKey(uc.m_UserId)) {
					continue;
				}

				readUserAttrs(dbcon, uc);

				m_users.put(uc.m_UserId, uc);
				m_userVector.add(uc.m_UserId);

				isUserExists = true;
			}

			rs.close();
			s.close();

			if (isUserExists == false) {
				m_lastError = "Not registered UserID : " + userId;
				return false;
			}

		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return false;
		}

		if (isUserExists == true) {
			res = readUsersPasswd(dbcon, userId);
		}

		return res;
	}

	/**
	 * Copies the stored encrypted password into the cached user and derives m_DecryptPw from it.
	 * Rows for users not in the cache or with a NULL password are skipped. Any exception,
	 * including a failing decrypt, returns false with its message.
	 */
	private boolean readUsersPasswd(Connection dbcon, String userId) {
		String xedrmUserClass = asysAgentData.m_xedrmuserclass;
		try{
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery("select EncryptPasswd from " + m_prefix + "asysUserPw where UserId='" + escapeQuotes(userId) + "'");
	
			while (rs.next()) {
				String encPw = rs.getString("EncryptPasswd");
	
				UserClass uc = (UserClass) m_users.get(userId);
	
				if( (uc == null) || (encPw == null) ) {
					continue;
				}
	
				uc.m_EncryptPw = encPw;
	
				if((xedrmUserClass != null) && (xedrmUserClass.length() > 0)) {
					uc.m_DecryptPw = encPw;
				} else {
					uc.m_DecryptPw = m_pswd.decryptPw(encPw);
				}
			}
	
			rs.close();
			s.close();
			return true;
		} catch (Exception se) {
			m_lastError = se.getMessage();
			return false;
		}
	}

	// Read attributes for user
	private boolean readUserAttrs(Object con, UserClass uc) {

		// Fills the user's attribute map from asysUserAttr, ordered by name; readAttrDb overwrites
		// any entry with the same name.
		Connection dbcon = (Connection) con;

		try {
			Statement s = dbcon.createStatement();

			ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysUserAttr where UserId='" + escapeQuotes(uc.m_UserId)
					+ "' order by AttrName");

			while (rs.next()) {
				uc.readAttrDb(rs);
			}

			rs.close();
			s.close();

			return true;
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return false;
		}
	}

	// load all groups
	private boolean readGroups(Object con) {

		// Loads every asysRole row not yet cached and marks all groups as cached; member lists are
		// not read here.
		System.out.println("Loading all groups");

		Connection dbcon = (Connection) con;

		try {
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysRole order by RoleId");

			while (rs.next()) {
				GroupClass gc = new GroupClass();
				gc.readDb(rs);

				if (m_groups.containsKey(gc.m_RoleId)) {
					continue;
				}

				m_groups.put(gc.m_RoleId, gc);
				m_groupVector.add(gc.m_RoleId);
			}

			rs.close();
			s.close();
			m_groupsCached = true;
			return true;
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return false;
		}
	}

	/**
	 * Single-group load that returns true even when no row matches, so callers check m_groups
	 * themselves afterwards.
	 */
	private boolean readGroups(Object con, String grpId) {

		if (m_groupsCached) {
			return true;
		}

		if (m_groups.containsKey(grpId)) {
			return true;
		}

		Connection dbcon = (Connection) con;

		try {
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysRole where RoleId='" + escapeQuotes(grpId) + "'");

			while (rs.next()) {
				GroupClass gc = new GroupClass();
				gc.readDb(rs);

				if (m_groups.containsKey(gc.m_RoleId)) {
					continue;
				}

				m_groups.put(gc.m_RoleId, gc);
				m_groupVector.add(gc.m_RoleId);
			}

			rs.close();
			s.close();

			return true;
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return false;
		}
	}

	/**
	 * The group must already be in m_groups. Its members are read once per group, and every cached
	 * user's group list is then recomputed through sortGroupMembers.
	 */
	private boolean readGroupMembers(Object con, String grpId) {

		boolean ret = true;
		Connection dbcon = (Connection) con;

		GroupClass gc = (GroupClass) m_groups.get(grpId);

		if (m_haveMembers || gc.m_hasMembers) {
			return true;
		}

		if (gc.readMembers(dbcon) == false) {
			ret = false;
		}

		if (ret) {
			sortGroupMembers();
		}

		return ret;
	}

	/**
	 * Sorts both id lists, then tests every cached user against every cached group, so the work
	 * grows with users times groups. Membership through nested groups also adds the outer group.
	 */
	private void sortGroupMembers() {

		Collections.sort(m_userVector);
		Collections.sort(m_groupVector);

		for (int i = 0; i < m_userVector.size(); i++) {
			String userId = (String) m_userVector.get(i);
			UserClass uc = (UserClass) m_users.get(userId);

			for (int j = 0; j < m_groupVector.size(); j++) {
				String grpId = (String) m_groupVector.get(j);
				GroupClass gc = (GroupClass) m_groups.get(grpId);
				if (isUserInGroup(uc.m_UserId, gc)) {
					uc.addGroup(gc.m_RoleId);
                }
			}
		}
	}

	/**
	 * Checks direct members first, then each nested role found in the cache, recursively. Nested
	 * roles whose member lists were never read add nothing. Example: user u is a member of B, and
	 * B is nested in A, so the check for A returns true.
	 */
	private boolean isUserInGroup(String user, GroupClass gc) {

		if (gc.m_memberUsers.contains(user)) {
			return true;
		}

		for (int i = 0; i < gc.m_memberGroups.size(); i++) {

			GroupMember subGroup = (GroupMember) gc.m_memberGroups.elementAt(i);

			GroupClass subClass = (GroupClass) m_groups.get(subGroup.m_MemberId);

			if ((subClass != null) && isUserInGroup(user, subClass)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Calls the delete procedure with the id, the user member type and encUserId; the caller
	 * updates the cache afterwards.
	 */
	private boolean deleteUserDb(Connection con, String userid, String encUserId) {

		CallableStatement s = null;

		try {

			s = con.prepareCall("{call " + m_prefix + "sp_asysAdminDelUser (?,?,?)}");

			s.setString(1, userid);
			s.setInt(2, USERMEMBER);
			s.setString(3, encUserId);

			s.executeUpdate();
			s.close();
			return true;

		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
				;
			}

			return false;
		}

	}

	/**
	 * Deletes the user's row from the named extended table first, then the user itself. A null or
	 * empty name skips the extended step, and a failure there leaves the user in place.
	 */
	private boolean deleteUserDb(Connection con, String userid, String encUserId, String tblname) {

		if ((tblname == null) || (tblname.equals(""))) {
			return deleteUserDb(con, userid, encUserId);
		}

		if (!isAttrTable(con, tblname)) {
			m_lastError = "JDBC error :: There is no user attribute table. (" + tblname + ")";
			return false;
		}

		Statement s = null;

		try {
			asysSqlUtils su = new asysSqlUtils("delete from " + tblname + " where UserId=%s");

			su.setParms(userid);

			String sql = su.buildSql(m_isUnicode, m_dbType);

			s = con.createStatement();
			s.executeUpdate(sql);
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
				;
			}

			return false;
		}

		return deleteUserDb(con, userid, encUserId);
	}

	/**
	 * Inserts a direct membership row as role id, user id and member type 1.
	 */
	private boolean addUserGroupDb(Connection con, String userid, String groupid) {

		try {
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysRoleMember values(%s,%s,%d)");
			su.setParms(groupid, userid, Integer.toString(USERMEMBER));

			String sql = su.buildSql(m_isUnicode, m_dbType);

			Statement s = con.createStatement();
			s.executeUpdate(sql);
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return false;
		}

		return true;
	}

	/**
	 * Deletes only the direct user membership row for this role and user; nested role rows are
	 * untouched.
	 */
	private boolean deleteUserGroupDb(Connection con, String userid, String groupid) {

		try {
			asysSqlUtils su =
				new asysSqlUtils("delete from " + m_prefix + "asysRoleMember where RoleId=%s and MemberId=%s and MemberType=%d");

			su.setParms(groupid, userid, Integer.toString(USERMEMBER));

			String sql = su.buildSql(m_isUnicode, m_dbType);

			Statement s = con.createStatement();
			s.executeUpdate(sql);
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return false;
		}

		return true;
	}

	/**
	 * Calls the group delete procedure with the role id and the role member type.
	 */
	private boolean deleteGroupDb(Connection con, String groupid) {

		CallableStatement s = null;

		try {

			s = con.prepareCall("{call " + m_prefix + "sp_asysAdminDelGroup (?,?)}");

			s.setString(1, groupid);
			s.setInt(2, ROLEMEMBER);

			s.executeUpdate();
			s.close();

			return true;

		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
				;
			}

			return false;
		}

	}

	/**
	 * Deletes the group's row from the named extended table before the group itself. A null or
	 * empty name skips that step.
	 */
	private boolean deleteGroupDb(Connection con, String groupid, String tblname) {

		if ((tblname == null) || (tblname.equals(""))) {
			return deleteGroupDb(con, groupid);
		}

		if (!isAttrTable(con, tblname)) {
			m_lastError = "JDBC error :: There is no group attribute table. (" + tblname + ")";
			return false;
		}

		Statement s = null;

		try {
			asysSqlUtils su = new asysSqlUtils("delete from " + tblname + " where RoleId=%s");

			su.setParms(groupid);

			String sql = su.buildSql(m_isUnicode, m_dbType);

			s = con.createStatement();
			s.executeUpdate(sql);
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
				;
			}

			return false;
		}

		return deleteGroupDb(con, groupid);
	}

	// public methods
	synchronized public void clear() {

		// Empties the user and group caches so the next calls reload them; attribute definitions
		// and field types stay loaded.
		m_usersCached = false;
		m_users.clear();
		m_userVector.clear();

		m_groupsCached = false;
		m_groups.clear();
		m_groupVector.clear();

		m_haveMembers = false;

	}

	/**
	 * Loads all users when not yet cached, then adds one row per user in ascending id order.
	 */
	synchronized public int userResults(Object con, asysParmResult res) {

		if (m_usersCached == false) {
			if (con == null) {
				return NEEDCON;
			}

			if (readUsers(con) == false) {
				return DBERROR;
			}
		}

		// set column list
		res.getColumnList().setValues("USERID", "DESCR", "PRIORITY", "PWLASTCHANGE", "ADMINSCLASS", "DECRYPTPW");
		// set column class
		res.getColumnClass().setValues("", "", "", "", "", "");

		// The pattern uses a 12-hour clock with no AM/PM marker.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm:ss");

		// display based on sort order
		Collections.sort(m_userVector);

		for (int i = 0; i < m_userVector.size(); i++) {
			String userId = (String) m_userVector.get(i);
			UserClass uc = (UserClass) m_users.get(userId);
			uc.addResRow(res, formatter);
		}

		return OK;
	}

	synchronized public int userResults(Object con, asysParmResult res, int startPos, int rowNum) {

		if (m_usersCached == false) {
			if (con == null) {
				return NEEDCON;
			}

			if (readUsers(con) == false) {
				return DBERROR;
			}
		}

		// set column list
		res.getColumnList().setValues("USERID", "DESCR", "PRIORITY", "PWLASTCHANGE", "ADMINSCLASS", "DECRYPTPW");
		// set column class
		res.getColumnClass().setValues("", "", "", "", "", "");

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm:ss");

		// display based on sort order
		Collections.sort(m_userVector);

		// A startPos equal to the size is accepted and yields no rows; anything larger is an
		// error. Example: with 10 users, startPos 8 and rowNum 5 add rows 8 and 9.
		if (startPos > m_userVector.size()) {
			m_lastError = "JDBC error :: Invalid start position in the user list.";
			return DBERROR;
		}

		int cnt = 0;
		for (int i = startPos; i < m_userVector.size() && cnt < rowNum; cnt++, i++) {
			String userId = (String) m_userVector.get(i);
			UserClass uc = (UserClass) m_users.get(userId);
			uc.addResRow(res, formatter);
		}

		return OK;
	}

	synchronized public int userAttrsResults(Object con, String userid, asysParmResult res) {

		// A connection is needed only when not everything is cached, because plain attributes are
		// served from the cache.
		if (!m_usersCached && (con == null)) {
			return NEEDCON;
		}

		UserClass uc = null;
		StringBuffer err = new StringBuffer();

		if (userRecord(con, userid, err)) {
			uc = (UserClass) m_users.get(userid);

			// set column list
			res.getColumnList().setValues("USERID", "ATTR", "ATTRVAL");
			// set column class
			res.getColumnClass().setValues("", "", "");

			uc.addAttrsToRes(res);
		} else {
			return DBERROR;
		}

		return OK;
	}

	// Add extended attributes of user to result 
	synchronized public int userAttrsResults(Object con, String userid, String tblname, asysParmResult res) {

		// Always needs a connection, because extended attributes are read from the table rather
		// than the cache.
		if (con == null) {
			return NEEDCON;
		}

		UserClass uc = null;
		StringBuffer err = new StringBuffer();

		if (userRecord(con, userid, err)) {
			uc = (UserClass) m_users.get(userid);

			// set column list
			res.getColumnList().setValues("USERID", "ATTR", "ATTRVAL");
			// set column class
			res.getColumnClass().setValues("", "", "");

			return uc.addExtAttrsToRes(con, userid, tblname, res);
		} else {
			return DBERROR;
		}

	}

	// Add extended attributes of group to result 
	synchronized public int groupAttrsResults(Object con, String groupid, String tblname, asysParmResult res) {

		// Always needs a connection; the group only has to exist, and its extended row is read
		// from tblname.
		if (con == null) {
			return NEEDCON;
		}

		GroupClass gc = null;
		StringBuffer err = new StringBuffer();

		if (groupRecord(con, groupid, err)) {
			gc = (GroupClass) m_groups.get(groupid);

			// set column list
			res.getColumnList().setValues("ROLEID", "ATTR", "ATTRVAL");
			// set column class
			res.getColumnClass().setValues("", "", "");

			return gc.addExtAttrsToRes(con, groupid, tblname, res);
		} else {
			return DBERROR;
		}

	}

	/**
	 * Appends either the cached value or def to val. val is not cleared first, so the caller
	 * should pass an empty buffer.
	 */
	synchronized public int userAttr(Object con, String userid, String attr, String def, StringBuffer val) {

		if (!m_usersCached && (con == null)) {
			return NEEDCON;
		}

		UserClass uc = null;
		StringBuffer err = new StringBuffer();

		if (userRecord(con, userid, err)) {
			uc = (UserClass) m_users.get(userid);
			String ret = uc.getAttr(attr);
			if (ret != null) {
				val.append(ret);
			} else {
				val.append(def);
			}
		} else {
			return DBERROR;
		}
		return OK;
	}

	/**
	 * True when the id is cached after an optional single-user load. With no connection and an
	 * incomplete cache, it returns false without writing to err.
	 */
	synchronized public boolean userRecord(Object con, String id, StringBuffer err) {

		if (m_usersCached == false) {
			if (con == null) {
				return false;
			}

			if (readUsers(con, id) == false) {
				err.append(m_lastError);
				return false;
			}
		}

		boolean ret = m_users.containsKey(id);

		if (!ret) {
			err.append("User not found");
		}

		return ret;
	}

	/**
	 * Group counterpart of userRecord, loading only the requested role when groups are not all
	 * cached.
	 */
	synchronized public boolean groupRecord(Object con, String id, StringBuffer err) {

		if (m_groupsCached == false) {
			if (con == null) {
				return false;
			}

			if (readGroups(con, id) == false) {
				err.append(m_lastError);
				return false;
			}
		}

		boolean ret = m_groups.containsKey(id);

		if (!ret) {
			err.append("Group not found");
		}

		return ret;
	}

	/**
	 * Set once the matching load succeeds; no method here resets them, including clear.
	 */
	private boolean m_attrInfoChecked = false;
	private boolean m_attrColTypeChecked = false;
	private Hashtable m_attrInfo = new Hashtable(); // table name -> attribute info
	private Hashtable m_attrColType = new Hashtable(); // column type -> column info

	/**
	 * Loads every definition with its column records, then the field types, at most once per
	 * instance. A failure while reading field types goes into err and m_lastError, but the method
	 * still returns true.
	 */
	synchronized public boolean getAttrInfo(Object con, StringBuffer err) {

		if (m_attrInfoChecked == true) {
			return true;
		}

		if (con == null) {
			return false;
		}

		Connection dbcon = (Connection) con;

		try {
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysAttrDefs");

			while (rs.next()) {
				AttrDefClass adc = new AttrDefClass();
				adc.readDef(rs);
				getAttrDefRecs(con, adc);
				m_attrInfo.put(adc.m_instName, adc);
			}

			rs.close();
			s.close();

			m_attrInfoChecked = true;

		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			System.out.println(m_lastError);
			err.append(m_lastError);
			return false;
		}

		getAttrFieldType(con, err);

		return true;
	}

	/**
	 * Reads one definition's column records, ordered by ColOrder, into adc.m_records.
	 */
	private boolean getAttrDefRecs(Object con, AttrDefClass adc) {

		Connection dbcon = (Connection) con;

		try {
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysAttrDefFields where InstName='" + escapeQuotes(adc.m_instName)
					+ "' order by ColOrder");

			while (rs.next()) {
				AttrDefRecClass adrc = new AttrDefRecClass();
				adrc.readDefRecs(rs);
				adc.putRecs(adrc);
			}

			rs.close();
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return false;
		}

		return true;
	}

	/**
	 * Loads the column-type table once, keyed by trimmed ColType.
	 */
	private boolean getAttrFieldType(Object con, StringBuffer err) {

		if (m_attrColTypeChecked == true) {
			return true;
		}

		Connection dbcon = (Connection) con;

		try {
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysAttrFieldType");

			while (rs.next()) {
				AttrFieldType aft = new AttrFieldType();
				aft.readFieldType(rs);
				m_attrColType.put(aft.m_colType, aft);

			}

			rs.close();
			s.close();

			m_attrColTypeChecked = true;
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			err.append(m_lastError);
			return false;
		}

		return true;
	}

	// NV context calls
	synchronized public String getUserAdminSClass(Object con, String id, StringBuffer err) {

		// Returns an empty string both for a missing user and on failure; err tells the two apart.
		if (!m_usersCached) {
			if (con == null) {
				return "";
			}

			if (readUsers(con, id) == false) {
				err.append(m_lastError);
				return "";
			}
		}

		UserClass uc = (UserClass) m_users.get(id);

		if (uc != null) {
			return uc.m_AdminSClass;
		}

		err.append("User " + id + " not found.");
		return "";
	}

	/**
	 * Loads all groups when not yet cached, then adds one row per group in ascending id order.
	 */
	synchronized public int groupResults(Object con, asysParmResult res) {

		if (m_groupsCached == false) {
			if (con == null) {
				return NEEDCON;
			}

			if (readGroups(con) == false) {
				return DBERROR;
			}
		}

		// set column list
		res.getColumnList().setValues("ROLEID", "DESCR", "ADMINSCLASS");

		// set column class
		res.getColumnClass().setValues("", "", "");

		// display based on sort order
		Collections.sort(m_groupVector);

		for (int i = 0; i < m_groupVector.size(); i++) {
			String grpId = (String) m_groupVector.get(i);
			GroupClass gc = (GroupClass) m_groups.get(grpId);

			gc.addResRow(res);
		}

		return OK;
	}

	synchronized public int groupResults(Object con, asysParmResult res, int startPos, int rowNum) {

		if (m_groupsCached == false) {
			if (con == null) {
				return NEEDCON;
			}

			if (readGroups(con) == false) {
				return DBERROR;
			}
		}

		// set column list
		res.getColumnList().setValues("ROLEID", "DESCR", "ADMINSCLASS");

		// set column class
		res.getColumnClass().setValues("", "", "");

		// display based on sort order
		Collections.sort(m_groupVector);

		// Same paging rule as userResults: a startPos equal to the size yields no rows, and a
		// larger one is an error.
		if (startPos > m_groupVector.size()) {
			m_lastError = "JDBC error :: Invalid start position in the group list.";
			return DBERROR;
		}

		int cnt = 0;
		for (int i = startPos; i < m_groupVector.size() && cnt < rowNum; cnt++, i++) {
			String grpId = (String) m_groupVector.get(i);
			GroupClass gc = (GroupClass) m_groups.get(grpId);

			gc.addResRow(res);
		}

		return OK;
	}

	/**
	 * Loads each listed group when not all are cached. Rows follow the order of grps, and unknown
	 * ids are skipped without error.
	 */
	synchronized public int groupResults(Object con, Vector grps, asysParmResult res) {

		if (m_groupsCached == false) {

			if (con == null) {
				return NEEDCON;
			}

			for (int i = 0; i < grps.size(); i++) {
				String groupid = (String) grps.elementAt(i);

				if (readGroups(con, groupid) == false) {
					return DBERROR;
				}
			}
		}

		// set column list
		res.getColumnList().setValues("ROLEID", "DESCR", "ADMINSCLASS");

		// set column class
		res.getColumnClass().setValues("", "", "");

		for (int i = 0; i < grps.size(); i++) {
			String groupid = (String) grps.elementAt(i);
			GroupClass gc = (GroupClass) m_groups.get(groupid);

			if (gc != null) {
				gc.addResRow(res);
			}
		}

		return OK;
	}

	/**
	 * Returns an empty string when the group is missing or loading fails; a missing group also
	 * sets m_lastError.
	 */
	synchronized public String getGroupAdminSClass(Object con, String id, StringBuffer err) {

		if (m_groupsCached == false) {
			if (con == null) {
				return "";
			}

			if (readGroups(con, id) == false) {
				err.append(m_lastError);
				return "";
			}
		}

		GroupClass gc = (GroupClass) m_groups.get(id);

		if (gc != null) {
			return gc.m_AdminSClass;
		}

		err.append("Group " + id + " not found.");
		m_lastError = err.toString();

		return "";
	}

	/**
	 * Always needs a connection, because direct memberships are queried each time. Each role found
	 * is loaded with its members, which refreshes group lists through sortGroupMembers; the user's
	 * list is then copied, sorted, into groups.
	 */
	synchronized public int groupMembers(Object con, String user, Vector groups) {

		if (con == null) {
			return NEEDCON;
		}

		// read the user record
		if (m_usersCached == false) {
			if (con == null) {
				return NEEDCON;
			}

			if (readUsers(con, user) == false) {
				return DBERROR;
			}
		}

		Connection dbcon = (Connection) con;
		int ret = OK;

		// scan every record.  need to optimize later
		try {
			Statement s = dbcon.createStatement();
			ResultSet rs =
				s.executeQuery("select RoleId from " + m_prefix + "asysRoleMember where MemberId='" + escapeQuotes(user) + "' and MemberType='"
						+ Integer.toString(USERMEMBER) + "'");

			while (rs.next()) {

				String grpId = rs.getString("RoleId").trim();

				if (m_groupsCached == false) {
					if (readGroups(con, grpId) == false) {
						ret = DBERROR;
						break;
					}
				}

				if (m_haveMembers == false) {
					if (readGroupMembers(con, grpId) == false) {
						ret = DBERROR;
						break;
					}
				}
			}

			rs.close();
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return DBERROR;
		}

		if (ret == OK) {
			// since groups is a local buffer, don't have to double buffer
			UserClass uc = (UserClass) m_users.get(user);

			// No ids are added when the user is not in the cache.
			if (uc != null) {
				uc.copyGroups(groups);
			}
		}

		return ret;
	}

	/**
	 * Lists the groups found by groupMembers in ascending id order. An error code from it is
	 * returned unchanged, with no rows added.
	 */
	synchronized public int groupMemberResults(Object con, asysParmResult res, String user) {

		Vector groups = new Vector();
		int ret = groupMembers(con, user, groups);

		if (ret == OK) {

			// set column list
			res.getColumnList().setValues("ROLEID", "DESCR", "ADMINSCLASS");

			// set column class
			res.getColumnClass().setValues("", "", "");

			for (int i = 0; i < groups.size(); i++) {
				GroupClass gc = (GroupClass) m_groups.get(groups.elementAt(i));
				gc.addResRow(res);
			}
		}

		return ret;
	}

	/**
	 * Loads the group, each direct user member and the group's member list, then emits one user
	 * row per member in ascending id order. Ids whose user is not cached are removed from the
	 * group's list instead of being listed.
	 */
	synchronized public int userMemberResults(Object con, asysParmResult res, String groupid) {

		if (con == null) {
			return NEEDCON;
		}

		if (m_groupsCached == false) {
			if (con == null) {
				return NEEDCON;
			}

			if (readGroups(con, groupid) == false) {
				return DBERROR;
			}
		}

		Connection dbcon = (Connection) con;
		int ret = OK;

		try {
			Statement s = dbcon.createStatement();
			ResultSet rs =
				s.executeQuery("select MemberId from " + m_prefix + "asysRoleMember where RoleId='" + escapeQuotes(groupid)
						+ "' and MemberType='" + Integer.toString(USERMEMBER) + "'");

			// don't need to double buffer
			while (rs.next()) {
				String userId = rs.getString("MemberId").trim();

				if (m_usersCached == false) {
					if (readUsers(con, userId) == false) {
						ret = DBERROR;
						break;
					}
				}

				if (m_haveMembers == false) {
					if (readGroupMembers(con, groupid) == false) {
						ret = DBERROR;
						break;
					}
				}
			}

			rs.close();
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return DBERROR;
		}

		if (ret == OK) {

			GroupClass gc = (GroupClass) m_groups.get(groupid);

			// set column list
			res.getColumnList().setValues("USERID", "DESCR", "PRIORITY", "PWLASTCHANGE", "ADMINSCLASS", "DECRYPTPW");

			// set column class
			res.getColumnClass().setValues("", "", "", "", "", "");

			if (gc != null) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm:ss");

				// getUsers returns a copy, so the removeUser calls below do not disturb this loop.
				Vector users = gc.getUsers();

				for (int i = 0; i < users.size(); i++) {
					String userid = (String) users.elementAt(i);
					UserClass uc = (UserClass) m_users.get(userid);

					if (uc != null) {
						uc.addResRow(res, formatter);
					} else {
						gc.removeUser(userid);
					}
				}
			}
		}

		return ret;
	}

	// Getting a page of the member list of a group
	synchronized public int userMemberResults(Object con, asysParmResult res, String groupid, int startPos, int rowNum) {

		if (con == null) {
			return NEEDCON;
		}

		if (m_groupsCached == false) {
			if (con == null) {
				return NEEDCON;
			}

			if (readGroups(con, groupid) == false) {
				return DBERROR;
			}
		}

		Connection dbcon = (Connection) con;
		int ret = OK;

		try {
			Statement s = dbcon.createStatement();
			ResultSet rs =
				s.executeQuery("select MemberId from " + m_prefix + "asysRoleMember where RoleId='" + escapeQuotes(groupid)
						+ "' and MemberType='" + Integer.toString(USERMEMBER) + "'");

			// don't need to double buffer
			while (rs.next()) {
				String userId = rs.getString("MemberId").trim();

				if (m_usersCached == false) {
					if (readUsers(con, userId) == false) {
						ret = DBERROR;
						break;
					}
				}

				if (m_haveMembers == false) {
					if (readGroupMembers(con, groupid) == false) {
						ret = DBERROR;
						break;
					}
				}
			}

			rs.close();
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return DBERROR;
		}

		if (ret == OK) {

			GroupClass gc = (GroupClass) m_groups.get(groupid);

			// set column list
			res.getColumnList().setValues("USERID", "DESCR", "PRIORITY", "PWLASTCHANGE", "ADMINSCLASS", "DECRYPTPW");

			// set column class
			res.getColumnClass().setValues("", "", "", "", "", "");

			if (gc != null) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm:ss");

				Vector users = gc.getUsers();

				// cnt counts skipped users and validCnt counts emitted rows; uncached ids count
				// toward neither. Example: members a to f with startPos 2 and rowNum 3 emit c, d
				// and e.
				int validCnt = 0;
				int cnt = 0;

				for (int i = 0; i < users.size(); i++) {
					String userid = (String) users.elementAt(i);
					UserClass uc = (UserClass) m_users.get(userid);

					if (uc != null) {
						if (cnt < startPos) {
							cnt++;
							continue;
						}
						uc.addResRow(res, formatter);
						validCnt++;
					} else {
						gc.removeUser(userid);
					}
					if (validCnt >= rowNum) {
						break;
					}
				}
			}
		}

		return ret;
	}

	// Getting User count
	synchronized public int readAllUsersCnt(Object con, asysParmResult res) {

		// Needs a connection even when the answer comes from the cache. The single row carries the
		// count in its third field.
		if (con == null) {
			return NEEDCON;
		}

		// If all users are cached, 
		if (m_usersCached) {
			// set column list
			res.getColumnList().setValues("RESCNT");

			// set column class
			res.getColumnClass().setValues("");

			asysParmVector row = new asysParmVector();
			row.setValues("", "", Integer.toString(m_users.size()));
			res.add(row);

			return OK;
		}

		Connection dbcon = (Connection) con;
		int res_cnt = 0;
		int ret = OK;

		try {
			Statement s = dbcon.createStatement();
			// When not everything is cached, the table is counted, because the cache may hold only
			// some users.
			ResultSet rs = s.executeQuery("select count(UserId) from " + m_prefix + "asysUser");

			if (rs.next()) {
				res_cnt = rs.getInt(1);
			}

			rs.close();
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return DBERROR;
		}

		if (ret == OK) {
			// set column list
			res.getColumnList().setValues("RESCNT");

			// set column class
			res.getColumnClass().setValues("");

			asysParmVector row = new asysParmVector();
			row.setValues("", "", Integer.toString(res_cnt));
			res.add(row);
		}

		return ret;
	}

	// Getting Group count
	synchronized public int readAllGroupsCnt(Object con, asysParmResult res) {

		// Group counterpart of readAllUsersCnt, counting from m_groups or from asysRole.
		if (con == null) {
			return NEEDCON;
		}

		// If all groups are cached, 
		if (m_groupsCached) {
			// set column list
			res.getColumnList().setValues("RESCNT");

			// set column class
			res.getColumnClass().setValues("");

			asysParmVector row = new asysParmVector();
			row.setValues("", "", Integer.toString(m_groups.size()));
			res.add(row);

			return OK;
		}

		Connection dbcon = (Connection) con;
		int res_cnt = 0;
		int ret = OK;

		try {
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery("select count(RoleId) from " + m_prefix + "asysRole");

			if (rs.next()) {
				res_cnt = rs.getInt(1);
			}

			rs.close();
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return DBERROR;
		}

		if (ret == OK) {
			// set column list
			res.getColumnList().setValues("RESCNT");

			// set column class
			res.getColumnClass().setValues("");

			asysParmVector row = new asysParmVector();
			row.setValues("", "", Integer.toString(res_cnt));
			res.add(row);
		}

		return ret;
	}

	/**
	 * Same loading as userMemberResults, but appends the member ids in ascending order to retUsers
	 * without checking the user cache.
	 */
	synchronized public int userMemberVector(Object con, Vector retUsers, String groupid) {

		if (con == null) {
			return NEEDCON;
		}

		if (m_groupsCached == false) {
			if (con == null) {
				return NEEDCON;
			}

			if (readGroups(con, groupid) == false) {
				return DBERROR;
			}
		}

		Connection dbcon = (Connection) con;
		int ret = OK;

		try {
			Statement s = dbcon.createStatement();
			ResultSet rs =
				s.executeQuery("select MemberId from " + m_prefix + "asysRoleMember where RoleId='" + escapeQuotes(groupid)
						+ "' and MemberType='" + Integer.toString(USERMEMBER) + "'");

			// don't need to double buffer
			while (rs.next()) {
				String userId = rs.getString("MemberId").trim();

				if (m_usersCached == false) {
					if (readUsers(con, userId) == false) {
						ret = DBERROR;
						break;
					}
				}

				if (m_haveMembers == false) {
					if (readGroupMembers(con, groupid) == false) {
						ret = DBERROR;
						break;
					}
				}
			}

			rs.close();
			s.close();
		} catch (SQLException se) {
			m_lastError = "JDBC error :: " + se.getMessage();
			return DBERROR;
		}

		if (ret == OK) {
			GroupClass gc = (GroupClass) m_groups.get(groupid);
			if (gc != null) {
				Vector users = gc.getUsers();

				for (int i = 0; i < users.size(); i++) {
					String userid = (String) users.elementAt(i);
					retUsers.addElement(userid);
				}
			}
		}

		return ret;
	}

	// add operations
	synchronized public int addUser(
				Object con,
				String userid,
				String descr,
				int pri,
				String sclass,
				String encPw) {

		// Writes the user through UserClass.addDb and caches it only on success. The encPw
		// argument goes to setPw, which encrypts it.
		if (con == null) {
			return NEEDCON;
		}

		UserClass uc = new UserClass();

		if (uc.addDb((Connection) con, userid, descr, pri, sclass, encPw) == false) {
			return DBERROR;
		}

		m_users.put(uc.m_UserId, uc);
		m_userVector.add(userid);

		return OK;
	}

	/**
	 * The user is loaded first, so its attribute map is present for the insert-or-update choice in
	 * addAttrDb.
	 */
	synchronized public int addUserAttr(Object con, String userid, String attr, String value) {

		if (con == null) {
			return NEEDCON;
		}

		UserClass uc = null;
		StringBuffer err = new StringBuffer();
		boolean ret = userRecord(con, userid, err);

		if (ret) {

			uc = (UserClass) m_users.get(userid);
			if (uc.addAttrDb((Connection) con, userid, attr, value) == false) {
				return DBERROR;
			}
		} else {
			return DBERROR;
		}

		return OK;
	}

	/**
	 * Checks the user exists, then inserts the extended record, which is committed at once.
	 */
	synchronized public int addUserAttrImmediate(Object con, String userid, String tblName, Hashtable record) {

		if (con == null) {
			return NEEDCON;
		}

		UserClass uc = null;
		StringBuffer err = new StringBuffer();
		boolean ret = userRecord(con, userid, err);

		if (ret) {

			uc = (UserClass) m_users.get(userid);
			if (uc.addAttrDbImmediate((Connection) con, userid, tblName, record) == false) {
				return DBERROR;
			}
		} else {
			return DBERROR;
		}

		return OK;
	}

	/**
	 * Checks the role exists, then inserts its extended record through GroupClass, which commits
	 * at once.
	 */
	synchronized public int addGroupAttrImmediate(Object con, String roleId, String tblName, Hashtable record) {

		if (con == null) {
			return NEEDCON;
		}

		GroupClass gc = null;
		StringBuffer err = new StringBuffer();
		boolean ret = groupRecord(con, roleId, err);

		if (ret) {

			gc = (GroupClass) m_groups.get(roleId);
			if (gc.addAttrDbImmediate((Connection) con, roleId, tblName, record) == false) {
				return DBERROR;
			}
		} else {
			return DBERROR;
		}

		return OK;
	}

	synchronized public int addUserAttrImmediate(Object con, String userid, String attr, String value) {

		if (con == null) {
			return NEEDCON;
		}

		UserClass uc = null;
		StringBuffer err = new StringBuffer();
		boolean ret = userRecord(con, userid, err);

		if (ret) {
			uc = (UserClass) m_users.get(userid);
			if (uc.addAttrDbImmediate((Connection) con, userid, attr, value) == false) {
				return DBERROR;
			}
		} else {
			return DBERROR;
		}

		return OK;
	}

	// update operations
	synchronized public int updateUser(
				Object con,
				String userid,
				String descr,
				int pri,
				String sclass,
				String srcPw) {

		// The user must be in the cache after loading; an empty srcPw keeps the stored password.
		if (con == null) {
			return NEEDCON;
		}

		if (m_usersCached == false) {
			if (readUsers(con, userid) == false) {
				return DBERROR;
			}
		}

		UserClass uc = (UserClass) m_users.get(userid);

		if (uc == null) {
			m_lastError = "User " + userid + " not found.";
			return DBERROR;
		}

		if (uc.updateDb((Connection) con, userid, descr, pri, sclass, srcPw) == false) {
			return DBERROR;
		}

		return OK;
	}

	/**
	 * After the database delete, the id is dropped from each cached group in the user's list and
	 * from both user collections. Groups not in that list keep the id until userMemberResults
	 * prunes it.
	 */
	synchronized public int deleteUser(Object con, String userid) {

		if (con == null) {
			return NEEDCON;
		}

		if (m_usersCached == false) {
			if (readUsers(con, userid) == false) {
				return DBERROR;
			}
		}

		UserClass uc = (UserClass) m_users.get(userid);

		if (uc == null) {
			m_lastError = "User " + userid + " not found.";
			return DBERROR;
		}

		// The procedure receives the cached, trimmed id as encUserId.
		if (deleteUserDb((Connection) con, userid, uc.m_UserId) == false) {
			return DBERROR;
		}

		for (int i = 0; i < uc.m_groupLists.size(); i++) {

			String grpId = (String) uc.m_groupLists.get(i);
			GroupClass gc = (GroupClass) m_groups.get(grpId);

			if (gc != null) {
				gc.removeUser(userid);
			}
		}

		m_users.remove(userid);
		m_userVector.remove(userid);

		return OK;
	}

	/**
	 * Same cache cleanup as deleteUser, after deleteUserDb has also cleared the row in tblname.
	 */
	synchronized public int deleteUser(Object con, String userid, String tblname) {

		if (con == null) {
			return NEEDCON;
		}

		if (m_usersCached == false) {
			if (readUsers(con, userid) == false) {
				return DBERROR;
			}
		}

		UserClass uc = (UserClass) m_users.get(userid);

		if (uc == null) {
			m_lastError = "User " + userid + " not found.";
			return DBERROR;
		}

		if (deleteUserDb((Connection) con, userid, uc.m_UserId, tblname) == false) {
			return DBERROR;
		}

		for (int i = 0; i < uc.m_groupLists.size(); i++) {

			String grpId = (String) uc.m_groupLists.get(i);
			GroupClass gc = (GroupClass) m_groups.get(grpId);

			if (gc != null) {
				gc.removeUser(userid);
			}
		}

		m_users.remove(userid);
		m_userVector.remove(userid);

		return OK;
	}

	/**
	 * Deletes one attribute row and drops it from the user's cached map.
	 */
	synchronized public int deleteUserAttr(Object con, String userid, String attr) {

		if (con == null) {
			return NEEDCON;
		}

		UserClass uc = null;
		StringBuffer err = new StringBuffer();
		boolean ret = userRecord(con, userid, err);

		if (ret) {
			uc = (UserClass) m_users.get(userid);
			if (uc.delAttrDb((Connection) con, userid, attr) == false) {
				return DBERROR;
			}
		} else {
			return DBERROR;
		}

		return OK;
	}

	/**
	 * Deletes the user's rows from a registered extended table; the user stays cached.
	 */
	synchronized public int deleteUserExtAttr(Object con, String userid, String tblname) {

		if (con == null) {
			return NEEDCON;
		}

		UserClass uc = null;
		StringBuffer err = new StringBuffer();
		boolean ret = userRecord(con, userid, err);

		if (ret) {
			uc = (UserClass) m_users.get(userid);
			if (uc.delExtAttrDb((Connection) con, userid, tblname) == false) {
				return DBERROR;
			}
		} else {
			return DBERROR;
		}

		return OK;
	}

	/**
	 * Caches the group only after the insert succeeds. Its member lists start empty, with
	 * m_hasMembers false.
	 */
	synchronized public int addGroup(Object con, String groupid, String descr, String sclass) {

		if (con == null) {
			return NEEDCON;
		}

		GroupClass gc = new GroupClass();

		if (gc.addDb((Connection) con, groupid, descr, sclass) == false) {
			return DBERROR;
		} else {
			m_groups.put(gc.m_RoleId, gc);
			m_groupVector.add(groupid);
		}

		return OK;
	}

	/**
	 * The group must be in the cache after loading; the update changes its description and admin
	 * class.
	 */
	synchronized public int updateGroup(Object con, String roleid, String descr, String sclass) {

		if (con == null) {
			return NEEDCON;
		}

		if (m_groupsCached == false) {
			if (readGroups(con, roleid) == false) {
				return DBERROR;
			}
		}

		GroupClass gc = (GroupClass) m_groups.get(roleid);

		if (gc == null) {
			m_lastError = "Group " + roleid + " not found.";
			return DBERROR;
		}

		if (gc.updateDb((Connection) con, roleid, descr, sclass) == false) {
			return DBERROR;
		}

		return OK;
	}

	synchronized public int deleteGroup(Object con, String groupid) {

		if (con == null) {
			return NEEDCON;
		}

		if (m_groupsCached == false) {
			if (readGroups(con, groupid) == false) {
				return DBERROR;
			}
		}

		// The database delete runs before the cache lookup, so a group missing from the cache is
		// still deleted there. Its cached members then lose the group from their lists.
		if (deleteGroupDb((Connection) con, groupid) == false) {
			return DBERROR;
		}

		GroupClass gc = (GroupClass) m_groups.get(groupid);

		for (int i = 0; (gc != null) && (i < gc.m_memberUsers.size()); i++) {
			String userId = (String) gc.m_memberUsers.get(i);
			UserClass uc = (UserClass) m_users.get(userId);

			uc.removeGroup(groupid);
		}

		m_groups.remove(groupid);
		m_groupVector.remove(groupid);

		return OK;
	}

	synchronized public int deleteGroup(Object con, String groupid, String tblname) {

		if (con == null) {
			return NEEDCON;
		}

		if (m_groupsCached == false) {
			if (readGroups(con, groupid) == false) {
				return DBERROR;
			}
		}

		// Same as deleteGroup, except deleteGroupDb first clears the group's row in tblname when a
		// name is given.
		if (deleteGroupDb((Connection) con, groupid, tblname) == false) {
			return DBERROR;
		}

		GroupClass gc = (GroupClass) m_groups.get(groupid);

		for (int i = 0; (gc != null) && (i < gc.m_memberUsers.size()); i++) {
			String userId = (String) gc.m_memberUsers.get(i);
			UserClass uc = (UserClass) m_users.get(userId);

			uc.removeGroup(groupid);
		}

		m_groups.remove(groupid);
		m_groupVector.remove(groupid);

		return OK;
	}

	/**
	 * Deletes the group's rows from a registered extended table; the group stays cached.
	 */
	synchronized public int deleteGroupExtAttr(Object con, String groupid, String tblname) {

		if (con == null) {
			return NEEDCON;
		}

		GroupClass gc = null;
		StringBuffer err = new StringBuffer();
		boolean ret = groupRecord(con, groupid, err);

		if (ret) {
			gc = (GroupClass) m_groups.get(groupid);
			if (gc.delExtAttrDb((Connection) con, groupid, tblname) == false) {
				return DBERROR;
			}
		} else {
			return DBERROR;
		}

		return OK;
	}

	/**
	 * Loads both records, inserts the membership, and then updates the user's group list and the
	 * group's member list in the cache.
	 */
	synchronized public int addUserToGroup(Object con, String userid, String groupid) {

		if (con == null) {
			return NEEDCON;
		}

		if (m_usersCached == false) {
			if (readUsers(con, userid) == false) {
				return DBERROR;
			}
		}

		if (m_groupsCached == false) {
			if (readGroups(con, groupid) == false) {
				return DBERROR;
			}
		}

		if (addUserGroupDb((Connection) con, userid, groupid)) {

			UserClass uc = (UserClass) m_users.get(userid);

			if (uc != null) {
				uc.addGroup(groupid);
			}

			GroupClass gc = (GroupClass) m_groups.get(groupid);

			if (gc != null) {
				gc.addUser(userid);
			}

		} else {
			return DBERROR;
		}

		return OK;
	}

	/**
	 * Removes only the direct membership row. Groups reached through nesting stay in the user's
	 * list until the member lists are recomputed.
	 */
	synchronized public int deleteUserFromGroup(Object con, String userid, String groupid) {

		if (con == null) {
			return NEEDCON;
		}

		if (m_usersCached == false) {
			if (readUsers(con, userid) == false) {
				return DBERROR;
			}
		}

		if (m_groupsCached == false) {
			if (readGroups(con, groupid) == false) {
				return DBERROR;
			}
		}

		if (deleteUserGroupDb((Connection) con, userid, groupid)) {

			UserClass uc = (UserClass) m_users.get(userid);

			if (uc != null) {
				uc.removeGroup(groupid);
			}

			GroupClass gc = (GroupClass) m_groups.get(groupid);

			if (gc != null) {
				gc.removeUser(userid);
			}

		} else {
			return DBERROR;
		}

		return OK;
	}

	/**
	 * Checks a password against the cache only, with no connection, so the user must already be
	 * loaded. It returns 0 on a match, 101 for an unknown user or a failing encryption, and 105 on
	 * a mismatch; a later mismatch replaces 101 with 105.
	 */
	public int validate(String userid, String srcPw) {

		int nRC = 0;

		UserClass uc = (UserClass) m_users.get(userid);

		if (uc == null) {
			return 101;
		}

		try {
			String xedrmUserClass = asysAgentData.m_xedrmuserclass;
			// When m_xedrmuserclass names a class, the input is encrypted first, because
			// m_DecryptPw then holds the encrypted form; otherwise plain texts are compared.
			if((xedrmUserClass != null) && (xedrmUserClass.length() > 0)) {
				asysExtXedrmUser aex = null;
				Class encryptClass = Class.forName(xedrmUserClass);
				Object[] args = {};
				Constructor[] cons = encryptClass.getConstructors();
				aex = (asysExtXedrmUser) cons[0].newInstance(args);
				srcPw = aex.encrypt(srcPw);
			}
		} catch( Exception e ) {
			e.printStackTrace();
			nRC = 101;
		}

		if (!uc.m_DecryptPw.equals(srcPw)) {
			nRC = 105;
		}

		return nRC;
	}

	/**
	 * Password-only update through the three-argument updateDb, which re-encrypts srcPw even when
	 * it is empty.
	 */
	synchronized public int updateUserPw(Object con, String userid, String srcPw) {

		if (con == null) {
			return NEEDCON;
		}

		if (m_usersCached == false) {
			if (readUsers(con, userid) == false) {
				return DBERROR;
			}
		}

		UserClass uc = (UserClass) m_users.get(userid);

		if (uc == null) {
			m_lastError = "User " + userid + " not found.";
			return DBERROR;
		}

		if (uc.updateDb((Connection) con, userid, srcPw) == false) {
			return DBERROR;
		}

		return OK;
	}

}
