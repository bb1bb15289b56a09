/*
 * Keeps an in-memory copy of content classes, states, the links between them and each state's
 * locations, read from the prefixed asysContentClass, asysState, asysContentState and
 * asysStateLocation tables. The first synchronized call that goes through cacheSet loads every
 * table through cache(). After that, reads are answered from the cached vectors and hashtables.
 * Mutators write to the database first and then apply the same change to the cached objects.
 * getSnapshot builds a per-class cclassSnapshot from the cache and keeps it in m_snapshots until a
 * change to that class or one of its states, or setCache(), removes it. Int-returning methods
 * report OK, NEEDCON or DBERROR and append JDBC or lookup messages to the caller's StringBuffer.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.agents.data.asys.nativeSql;
import com.melrelix.agents.data.asys.nativeSqlResult;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class asysCClass {

	/**
	 * Status codes: NEEDCON means a connection was required but null was passed, and DBERROR
	 * covers both failed SQL and ids that are not in the cache.
	 */
	public static final int OK = 0;
	public static final int NEEDCON = 1;
	public static final int DBERROR = 2;

	/**
	 * Set to true only at the very end of a cache() run that succeeded, so a load that fails
	 * partway leaves it false and the next cached call loads again.
	 */
	private boolean							m_cclassesCached = false;
	/**
	 * m_cclassVector and m_cclasses hold the same ContentClass objects: the vector keeps listing
	 * order and the hashtable finds a class by its trimmed id, so every add or remove must update
	 * both.
	 */
	private Vector 							m_cclassVector = new Vector();
	private Hashtable 						m_cclasses= new Hashtable();
	/**
	 * m_stateVector and m_states follow the same pairing for StateClass objects, keyed by StateId.
	 */
	private Vector 							m_stateVector = new Vector();
	private Hashtable 						m_states= new Hashtable();
	/**
	 * Built cclassSnapshot objects, keyed by content class id.
	 */
	private Hashtable						m_snapshots = new Hashtable();
	private boolean							m_isUnicode = false;
	/**
	 * Passed to every asysSqlUtils.buildSql call; the value 5 also switches the state condition
	 * column name to Cond.
	 */
	private int								m_dbType = 1;
	private String							m_prefix = "";


	/**
	 * The prefix is put in front of every table name in every query, and the other two values go
	 * to each buildSql call, so the new settings only affect statements built after this call.
	 */
	public void setUnicode(boolean isUnicode, int dbType, String prefix ) {
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}

	private boolean cache(Object con, StringBuffer err) {
		Connection	dbcon = (Connection)con;
		// The flag and all four collections are reset before any query runs, so a failure leaves
		// an empty, unloaded cache rather than a mix of old and new rows.
		m_cclassesCached = false;
		m_cclassVector.clear();
		m_cclasses.clear();
		m_stateVector.clear();
		m_states.clear();

		try {

			Statement	s = dbcon.createStatement();
			ResultSet	rs = s.executeQuery("select * from " + m_prefix + "asysContentClass order by ContentClassId");

			while(rs.next()) {
				ContentClass	cc = new ContentClass();
				cc.readDb(rs);

				m_cclassVector.addElement(cc);
				m_cclasses.put(cc.m_ContentClassId, cc);
			}

			rs.close();
			s.close();

			// Link rows are read in a second pass, after the class result set is closed.
			// ContentClass.readDetails clears m_states, so the states themselves are loaded only
			// after every class has its links.
			for (int i=0; i < m_cclassVector.size(); i++) {
				ContentClass cc = (ContentClass)m_cclassVector.elementAt(i);
				// An early return keeps the error text from readDetails and leaves
				// m_cclassesCached false.
				if (cc.readDetails(dbcon, err) == false) {
					return false;
				}
			}
			
			s = dbcon.createStatement();
			rs = s.executeQuery("select * from " + m_prefix + "asysState order by StateId");

			while(rs.next()) {
				StateClass	sc = new StateClass();
				sc.readDb(rs);

				m_stateVector.addElement(sc);
				m_states.put(sc.m_StateId, sc);
			}

			rs.close();
			s.close();
			
			// Each state's location rows are loaded the same way, one query per state.
			for (int i=0; i < m_stateVector.size(); i++) {
				StateClass sc = (StateClass)m_stateVector.elementAt(i);
				if (sc.readDetails(dbcon, err) == false) {
					return false;
				}
			}
			
			
		} catch (SQLException se) {
			err.append("JDBC error :: "+se.getMessage());
			return false;
		}

		m_cclassesCached = true;
		return true;
	}



	/**
	 * Removes the class's link rows in asysContentState first and then the class row. The second
	 * delete runs only when the first succeeded.
	 */
	private boolean deleteDb(Connection con, String id, StringBuffer err) {
		asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysContentState where ContentClassId=%s");
		su.setParms(id);
		String sql1 = su.buildSql(m_isUnicode, m_dbType);
		su = new asysSqlUtils("delete from " + m_prefix + "asysContentClass where ContentClassId=%s");
		su.setParms(id);
		String sql2 = su.buildSql(m_isUnicode, m_dbType);

		boolean ret = executeSql(con, sql1, err);
		if (ret) {
			ret = executeSql(con, sql2, err);
		}

		return ret;
	}




	private boolean deleteStateDb(Connection con, String id, StringBuffer err) {
		// Link rows from content classes in asysContentState and location rows go first for the
		// same reason.
		asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysContentState where StateId=%s");
		su.setParms(id);
		String sql0 = su.buildSql(m_isUnicode, m_dbType);
		su = new asysSqlUtils("delete from " + m_prefix + "asysStateLocation where StateId=%s");
		su.setParms(id);
		String sql1 = su.buildSql(m_isUnicode, m_dbType);
		su = new asysSqlUtils("delete from " + m_prefix + "asysState where StateId=%s");
		su.setParms(id);
		String sql2 = su.buildSql(m_isUnicode, m_dbType);

		// The three deletes run in order, and each one runs only if the one before it succeeded.
		// The first failure ends the chain, and its message is already in err.
		boolean ret = executeSql(con, sql0, err);
		if (ret) {
			ret = executeSql(con, sql1, err);
		}
		if (ret) {
			ret = executeSql(con, sql2, err);
		}

		return ret;
	}








	/**
	 * One asysContentClass row. As an inner class it uses the outer object's prefix, database
	 * settings, state map and snapshot table.
	 */
	public class ContentClass {
		public	String	m_ContentClassId = "";
		public	String	m_Descr = "";
		public	String	m_UserSClass = "";
		public	String	m_AdminSClass = "";

		/**
		 * Values are given in table column order. The fields are set only after the insert
		 * succeeds, so on failure the object keeps its empty defaults.
		 */
		public boolean addDb(Connection con, String id, String descr, String userSClass, String adminSClass, StringBuffer err) {
			
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysContentClass values (%s,%s,%s,%s)");
			su.setParms(id, descr, userSClass, adminSClass);
			String sql = su.buildSql(m_isUnicode, m_dbType);
			
			boolean ret = executeSql(con, sql, err);
			if (ret) {
				m_ContentClassId = id;
				m_Descr = descr;
				m_UserSClass = userSClass;
				m_AdminSClass = adminSClass;
			}
			return ret;
		}

		/**
		 * id is used only in the WHERE clause, so the key itself never changes. Only this class's
		 * cached snapshot is dropped.
		 */
		public boolean updateDb(Connection con, String id, String descr, String userSClass, String adminSClass, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysContentClass set Descr=%s, UserSClass=%s, AdminSClass=%s where ContentClassId=%s");
			su.setParms(descr, userSClass, adminSClass, id);
			String sql = su.buildSql(m_isUnicode, m_dbType);

			boolean ret = executeSql(con, sql, err);
			if (ret) {
				m_ContentClassId = id;
				m_Descr = descr;
				m_UserSClass = userSClass;
				m_AdminSClass = adminSClass;
				m_snapshots.remove(id);
			}
			return ret;
		}

		/**
		 * Values are trimmed, so trailing blanks from fixed-width columns do not break the later
		 * equals and hashtable lookups by id.
		 */
		public void readDb(ResultSet rs) throws SQLException {
			m_ContentClassId = rs.getString("ContentClassId").trim();
			m_Descr = rs.getString("Descr").trim();
			m_UserSClass = rs.getString("UserSClass").trim();
			m_AdminSClass = rs.getString("AdminSClass").trim();
		}


		/**
		 * The values after the empty string and AdminSClass line up with the four columns set in
		 * getAdminResults.
		 */
		public void updateResAdminRow(asysParmVector row) {
			row.setValues("", m_AdminSClass, m_ContentClassId, m_Descr, m_UserSClass, m_AdminSClass);
		}

		/**
		 * Same layout as the admin row, but it carries UserSClass and only the three user columns.
		 */
		public void updateResUserRow(asysParmVector row) {
			row.setValues("", m_UserSClass, m_ContentClassId, m_Descr, m_UserSClass);
		}




		/**
		 * State ids linked to this class. They are in StateId order as read by readDetails, and
		 * addState appends to the end.
		 */
		public Vector	m_ourstates = new Vector();


		/**
		 * The link row holds the class id and then the state id. The state id is not checked
		 * against the loaded states.
		 */
		public boolean addState(Connection con, String sid, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysContentState values(%s,%s)");
			su.setParms(m_ContentClassId, sid);
			String sql = su.buildSql(m_isUnicode, m_dbType);

			boolean ret = executeSql(con, sql, err);
			if (ret) {
				m_ourstates.addElement(sid);
				m_snapshots.remove(m_ContentClassId);
			}
			return ret;
		}

		/**
		 * Only the first matching id is removed from m_ourstates. The snapshot is dropped because
		 * its state lists depend on the links.
		 */
		public boolean removeState(Connection con, String sid, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysContentState where ContentClassId=%s and StateId=%s");
			su.setParms(m_ContentClassId, sid);
			String sql = su.buildSql(m_isUnicode, m_dbType);

			boolean ret = executeSql(con, sql, err);
			if (ret) {
				for (int i=0; i < m_ourstates.size(); i++) {
					String s = (String)m_ourstates.elementAt(i);
					if (s.equals(sid)) {
						m_ourstates.removeElementAt(i);
						break;
					}
				}

				m_snapshots.remove(m_ContentClassId);
			}
			return ret;
		}

		/**
		 * m_states here is the outer object's state map, so this empties the loaded states.
		 * m_ourstates is appended to without being cleared, so each call adds the rows again to
		 * whatever is already in the list.
		 */
		public boolean readDetails(Connection con, StringBuffer err) {

			m_states.clear();

			try {
				Statement s = con.createStatement();
				asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysContentState where ContentClassId=%s order by StateId");
				su.setParms(m_ContentClassId);

				ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));

				while(rs.next()) {
					String stateId = rs.getString("StateId").trim();
					m_ourstates.addElement(stateId);
				}

				rs.close();
				s.close();
				return true;

			} catch (SQLException se) {
				err.append("JDBC error :: "+se.getMessage());
				return false;
			}
		}

	
		/**
		 * Builds one admin row per linked id, looked up in the outer state map, in m_ourstates
		 * order. getCClassStatesAdminResults then reorders the rows with sortStateResults.
		 */
		public void getStateResults(asysParmResult res) {
			res.getColumnList().setValues("STATEID","DESCR","TIMING","CONDITION","ADMINSCLASS");
			res.getColumnClass().setValues("","","","","");

			for (int i=0; i < m_ourstates.size(); i++) {
				String stateId = (String)m_ourstates.elementAt(i);
				StateClass	sc = (StateClass)m_states.get(stateId);
				asysParmVector row = new asysParmVector();
				sc.updateResAdminRow(row);
				res.add(row);
			}
		}


		/**
		 * Linear scan using exact, case-sensitive string comparison.
		 */
		public boolean containsState(String stateId) {
			for (int i=0; i < m_ourstates.size(); i++) {
				String tst = (String)m_ourstates.elementAt(i);
				if (tst.equals(stateId)) {
					return true;
				}
			}

			return false;
		}

	}







	/**
	 * One asysState row plus its location rows in m_locs.
	 */
	public class StateClass {
		public	String	m_StateId = "";
		public	String	m_Descr = "";
		public	int		m_Timing = 0;
		public	String	m_Condition = "";
		public	String	m_AdminSClass = "";


		/**
		 * Timing is passed as text to fill the %d slot, and the values follow the table's column
		 * order.
		 */
		public boolean addDb(Connection con, String id, String descr, int timing, String condition, String adminSClass, StringBuffer err) {
			
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysState values (%s,%s,%d,%s,%s)");
			su.setParms(id, descr, Integer.toString(timing), condition,
				adminSClass);
			String sql = su.buildSql(m_isUnicode, m_dbType);
			
			boolean ret = executeSql(con, sql, err);
			if (ret) {
				m_StateId = id;
				m_Descr = descr;
				m_Timing = timing;
				m_Condition = condition;
				m_AdminSClass = adminSClass;
			}
			return ret;
		}

		/**
		 * Timing is not part of the update, so it keeps the value set at creation or read from the
		 * database. stateChanged drops the snapshots of every class linked to this state.
		 */
		public boolean updateDb(Connection con, String id, String descr, String condition, String adminSClass, StringBuffer err) {
			asysSqlUtils su = null;
			
			// database type 5 names the condition column "Cond"
			if (m_dbType == 5) {
				su = new asysSqlUtils("update " + m_prefix + "asysState set Descr=%s, Cond=%s, AdminSClass=%s where StateId=%s");
			} else {
				su = new asysSqlUtils("update " + m_prefix + "asysState set Descr=%s, Condition=%s, AdminSClass=%s where StateId=%s");
			}
			
			su.setParms(descr, condition, adminSClass, id);
			String sql = su.buildSql(m_isUnicode, m_dbType);

			boolean ret = executeSql(con, sql, err);
			if (ret) {
				m_StateId = id;
				m_Descr = descr;
				m_Condition = condition;
				m_AdminSClass = adminSClass;
				stateChanged();
			}
			return ret;
		}

		public void readDb(ResultSet rs) throws SQLException {
			m_StateId = rs.getString("StateId").trim();
			m_Descr = rs.getString("Descr").trim();

			// getInt returns 0 for a SQL NULL, and 0 matches none of the timing lists in
			// getSnapshot.
			m_Timing = rs.getInt("Timing");
			
			if (m_dbType == 5) {
				m_Condition = rs.getString("Cond");
			} else {
				m_Condition = rs.getString("Condition");
			}
			
			m_AdminSClass = rs.getString("AdminSClass").trim();
			// Only the condition is checked for null, so an empty or missing condition is always
			// stored as "" rather than null.
			if (m_Condition != null) {
				m_Condition = m_Condition.trim();
			} else {
				m_Condition = "";
			}
		}


		/**
		 * The fifth value is the timing as text. sortStateResults reads it back at index 4 to
		 * order the rows.
		 */
		public void updateResAdminRow(asysParmVector row) {
			row.setValues("", m_AdminSClass, m_StateId, m_Descr, Integer.toString(m_Timing), m_Condition, m_AdminSClass);
		}




		/**
		 * StateLocClass entries for this state, in the order the database returned them or the
		 * order they were added.
		 */
		public Vector	m_locs = new Vector();


		/**
		 * The cached entry is built from the arguments rather than read back from the database.
		 */
		public boolean addLocation(Connection con, String location, int loctype, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysStateLocation values(%s,%s,%d)");
			su.setParms(m_StateId, location, Integer.toString(loctype));
			String sql = su.buildSql(m_isUnicode, m_dbType);

			boolean ret = executeSql(con, sql, err);
			if (ret) {
				StateLocClass	loc = new StateLocClass();
				loc.m_StateId = m_StateId;
				loc.m_Location = location;
				loc.m_LocationType = loctype;
				m_locs.addElement(loc);
				stateChanged();
			}
			return ret;
		}

		/**
		 * Matches on both location and type, and removes only the first matching cached entry.
		 */
		public boolean removeLocation(Connection con, String location, int loctype, StringBuffer err) {
			asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysStateLocation where StateId=%s and Location=%s and LocationType=%d");
			su.setParms(m_StateId, location, Integer.toString(loctype));
			String sql = su.buildSql(m_isUnicode, m_dbType);

			boolean ret = executeSql(con, sql, err);
			if (ret) {
				for (int i=0; i < m_locs.size(); i++) {
					StateLocClass	loc = (StateLocClass)m_locs.elementAt(i);
					if (loc.m_Location.equals(location) && loc.m_LocationType == loctype) {
						m_locs.removeElementAt(i);
						break;
					}
				}

				stateChanged();
			}
			return ret;
		}

		/**
		 * Clearing m_locs first means a second call replaces the list instead of adding
		 * duplicates.
		 */
		public boolean readDetails(Connection con, StringBuffer err) {

			m_locs.clear();

			try {
				Statement s = con.createStatement();
				asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysStateLocation where StateId=%s");
				su.setParms(m_StateId);

				ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));

				while(rs.next()) {
					StateLocClass loc = new StateLocClass();
					loc.readDb(rs);

					m_locs.addElement(loc);
				}

				rs.close();
				s.close();
				return true;

			} catch (SQLException se) {
				err.append("JDBC error :: "+se.getMessage());
				return false;
			}
		}

	
		/**
		 * Every row carries this state's AdminSClass, and the location type is given as text.
		 */
		public void getLocResults(asysParmResult res) {
			res.getColumnList().setValues("LOCATION","TYPE");
			res.getColumnClass().setValues("","");

			for (int i=0; i < m_locs.size(); i++) {
				StateLocClass loc = (StateLocClass)m_locs.elementAt(i);
				asysParmVector row = new asysParmVector();
				row.setValues("", m_AdminSClass, loc.m_Location, Integer.toString(loc.m_LocationType));
				res.add(row);
			}
		}




		private void stateChanged() {
			// Drop the cached snapshot of every content class that uses this state
			for (int i=0; i < m_cclassVector.size(); i++) {
				ContentClass cc = (ContentClass)m_cclassVector.elementAt(i);
				if (cc.containsState(m_StateId)) {
					m_snapshots.remove(cc.m_ContentClassId);
				}
			}
		}

	}







	/**
	 * One asysStateLocation row, held in StateClass.m_locs.
	 */
	public class StateLocClass {
		public	String	m_StateId = "";
		public	String	m_Location = "";
		public	int		m_LocationType = 0;

		public void readDb(ResultSet rs) throws SQLException {
			m_StateId = rs.getString("StateId").trim();
			m_Location = rs.getString("Location").trim();
			m_LocationType = rs.getInt("LocationType");
		}
	}






	/**
	 * Returns "" on any failure. When the cache is unloaded and con is null, cacheSet returns
	 * NEEDCON without appending to err, so the caller gets "" and no message.
	 */
	public synchronized String getAdminSClass(Object con, String id, StringBuffer err) {
		String sret = "";
		int ret = cacheSet(con, err);
		if (ret == OK) {
			ContentClass c = (ContentClass)m_cclasses.get(id);
			if (c == null) {
				err.append("Content Class " + id + " not found");
			} else {
				sret = c.m_AdminSClass;
			}
		}

		return sret;
	}

	/**
	 * Rows follow m_cclassVector order, which is the database order from the load with new classes
	 * inserted by create.
	 */
	public synchronized int getAdminResults(Object con, asysParmResult res, StringBuffer err) {
		int ret = cacheSet(con, err);
		if (ret == OK) {
			res.getColumnList().setValues("CONTENTCLASSID","DESCR","USERSCLASS","ADMINSCLASS");
			res.getColumnClass().setValues("","","","");
			
			for (int i=0; i < m_cclassVector.size(); i++) {
				ContentClass cc = (ContentClass)m_cclassVector.elementAt(i);
				asysParmVector row = new asysParmVector();
				cc.updateResAdminRow(row);
				res.add(row);
			}
		}

		return ret;
	}

	/**
	 * cacheSet runs before the insert so the new object is added to a loaded cache, where the next
	 * cached call will not reload and overwrite it.
	 */
	public synchronized int create(Object con, String id, String descr, String userSClass, String adminSClass, StringBuffer err) {
		if (con == null) {
			return NEEDCON;
		}

		int ret = cacheSet(con, err);
		if (ret != OK) {
			return ret;
		}

		ContentClass c = new ContentClass();

		if (c.addDb((Connection)con, id, descr, userSClass, adminSClass, err) == false) {
			return DBERROR;
		}

		// If the id is already in the map, the new object replaces the old one there.
		m_cclasses.put(c.m_ContentClassId, c);

		boolean inserted = false;
		// Inserts before the first class whose id compares greater, ignoring case. With ids A and
		// C, the new id b compares -1 against A and 1 against C, so it goes in at index 1. If no
		// id compares greater, the class is appended.
		for (int i=0; i < m_cclassVector.size(); i++) {
			ContentClass tst = (ContentClass)m_cclassVector.elementAt(i);
			int compare = tst.m_ContentClassId.compareToIgnoreCase(c.m_ContentClassId);
			if (compare > 0) {
				m_cclassVector.insertElementAt(c, i);
				inserted = true;
				break;
			}
		}

		if (inserted == false) {
			m_cclassVector.addElement(c);
		}

		return ret;
	}

	/**
	 * The class must already be in the cache; an unknown id returns DBERROR without touching the
	 * database.
	 */
	public synchronized int update(Object con, String id, String descr, String userSClass, String adminSClass, StringBuffer err) {
		if (con == null) {
			return NEEDCON;
		}

		int ret = cacheSet(con, err);
		if (ret != OK) {
			return ret;
		}

		ContentClass c = (ContentClass)m_cclasses.get(id);
		if (c == null) {
			err.append("Content Class " + id + " not found");
			ret = DBERROR;
		} else {

			if (c.updateDb((Connection)con, id, descr, userSClass, adminSClass, err) == false) {
				ret = DBERROR;
			}
		}

		return ret;
	}

	/**
	 * Unlike the other mutators, this does not call cacheSet, so it works on an unloaded cache. It
	 * also drops any cached snapshot for the id.
	 */
	public synchronized int delete(Object con, String id, StringBuffer err) {
		int ret = OK;
		if (con == null) {
			return NEEDCON;
		}

		if (deleteDb((Connection)con, id, err) == false) {
			return DBERROR;
		}

		m_cclasses.remove(id);
		m_snapshots.remove(id);

		for (int i=0; i < m_cclassVector.size(); i++) {
			ContentClass c = (ContentClass)m_cclassVector.elementAt(i);
			if (c.m_ContentClassId.equals(id)) {
				m_cclassVector.removeElementAt(i);
				break;
			}
		}

		return ret;
	}

	/**
	 * Returns the class's states ordered by timing code from 1 to 5.
	 */
	public synchronized int getCClassStatesAdminResults(Object con, String id, asysParmResult res, StringBuffer err) {
		int ret = cacheSet(con, err);
		if (ret == OK) {
			ContentClass c = (ContentClass)m_cclasses.get(id);
			if (c == null) {
				err.append("Content Class " + id + " not found");
				ret = DBERROR;
			} else {
				c.getStateResults(res);
				sortStateResults(res);
			}
		}

		return ret;
	}


	/**
	 * Both the database row and the cached link are changed only through the class found in the
	 * cache.
	 */
	public synchronized int addCClassState(Object con, String id, String stateid, StringBuffer err) {
		if (con == null) {
			return NEEDCON;
		}

		int ret = cacheSet(con, err);
		if (ret == OK) {
			ContentClass c = (ContentClass)m_cclasses.get(id);
			if (c == null) {
				err.append("Content Class " + id + " not found");
				ret = DBERROR;
			} else {
				if (c.addState((Connection)con, stateid, err) == false) {
					ret = DBERROR;
				}
			}
		}

		return ret;
	}

	public synchronized int removeCClassState(Object con, String id, String stateid, StringBuffer err) {
		if (con == null) {
			return NEEDCON;
		}

		int ret = cacheSet(con, err);
		if (ret == OK) {
			ContentClass c = (ContentClass)m_cclasses.get(id);
			if (c == null) {
				err.append("Content Class " + id + " not found");
				ret = DBERROR;
			} else {
				if (c.removeState((Connection)con, stateid, err) == false) {
					ret = DBERROR;
				}
			}
		}

		return ret;
	}




	public synchronized String getStateAdminSClass(Object con, String id, StringBuffer err) {
		String sret = "";
		int ret = cacheSet(con, err);
		if (ret == OK) {
			StateClass s = (StateClass)m_states.get(id);
			if (s == null) {
				err.append("Content State " + id + " not found");
			} else {
				sret = s.m_AdminSClass;
			}
		}

		return sret;
	}


	public synchronized int getStateAdminResults(Object con, asysParmResult res, StringBuffer err) {
		int ret = cacheSet(con, err);
		if (ret == OK) {
			res.getColumnList().setValues("STATEID","DESCR","TIMING","CONDITION","ADMINSCLASS");
			res.getColumnClass().setValues("","","","","");
			
			for (int i=0; i < m_stateVector.size(); i++) {
				StateClass sc = (StateClass)m_stateVector.elementAt(i);
				asysParmVector row = new asysParmVector();
				sc.updateResAdminRow(row);
				res.add(row);
			}
		}

		return ret;
	}



	/**
	 * Bypasses the cache. If the query returns no rows, "0" and "9" are reported; if it returns
	 * several rows, the last row's two values are used.
	 */
	public synchronized int getRangeAdminResults(Object con, String cclassId, asysParmResult res, StringBuffer err) {
		if (con == null) {
			return NEEDCON;
		}

		Connection dbcon = (Connection)con;
		int	ret = OK;

		nativeSqlResult	sqlres = new nativeSqlResult();
		try {
			boolean	ok = false;

			String beginCond = "0";
			String endCond = "9";

			ok = nativeSql.getMigStatus((Connection)con, cclassId, sqlres, m_isUnicode, m_dbType, m_prefix, err);
			if (ok) {

				ResultSet rs = sqlres.m_resSet;
				while (rs.next()) {
					beginCond = rs.getString(1);
					endCond = rs.getString(2);
				}

				rs.close();
				sqlres.m_statement.close();

				res.getColumnList().setValues("CONTENTCLASSID","BEGINCOND","ENDCOND");
				res.getColumnClass().setValues("","","");

				asysParmVector row = new asysParmVector();
				row.setValues("", cclassId, beginCond, endCond);
				res.add(row);

			} else {
				ret = DBERROR;
			}

		} catch (SQLException se) {
			err.append("JDBC error :: "+se.getMessage());
			ret = DBERROR;
		}

		return ret;
	}

	/**
	 * Unlike the read side, m_dbType is not passed along here, and the cache is not touched.
	 */
	public synchronized int updateRange(Object con, String cclassId, String beginCond, String endCond, StringBuffer err) {
		if (con == null) {
			return NEEDCON;
		}

		boolean	ok = nativeSql.insertMigStatus((Connection)con, cclassId, beginCond, endCond, m_isUnicode, m_prefix, err);
		int ret = OK;
		if (!ok) {
			ret = DBERROR;
		}

		return ret;
	}




	/**
	 * Same flow as create: load the cache, insert into the database, then put the state into the
	 * map and insert it in id order, ignoring case.
	 */
	public synchronized int createState(Object con, String id, String descr, int timing, String condition, String adminSClass, StringBuffer err) {
		if (con == null) {
			return NEEDCON;
		}

		int ret = cacheSet(con, err);
		if (ret != OK) {
			return ret;
		}

		StateClass s = new StateClass();

		if (s.addDb((Connection)con, id, descr, timing, condition, adminSClass, err) == false) {
			return DBERROR;
		}

		m_states.put(s.m_StateId, s);

		boolean inserted = false;
		for (int i=0; i < m_stateVector.size(); i++) {
			StateClass tst = (StateClass)m_stateVector.elementAt(i);
			int compare = tst.m_StateId.compareToIgnoreCase(s.m_StateId);
			if (compare > 0) {
				m_stateVector.insertElementAt(s, i);
				inserted = true;
				break;
			}
		}

		if (inserted == false) {
			m_stateVector.addElement(s);
		}

		return ret;
	}



	/**
	 * Looks up the state by id in the cache and returns DBERROR without any SQL if it is not
	 * there.
	 */
	public synchronized int updateState(Object con, String id, String descr, String condition, String adminSClass, StringBuffer err) {
		if (con == null) {
			return NEEDCON;
		}

		int ret = cacheSet(con, err);
		if (ret != OK) {
			return ret;
		}

		StateClass s = (StateClass)m_states.get(id);
		if (s == null) {
			err.append("Content Class State " + id + " not found");
			ret = DBERROR;
		} else {

			if (s.updateDb((Connection)con, id, descr, condition, adminSClass, err) == false) {
				ret = DBERROR;
			}
		}

		return ret;
	}



	/**
	 * Like delete, this skips cacheSet, so it also works when the cache is not loaded.
	 */
	public synchronized int deleteState(Object con, String id, StringBuffer err) {
		int ret = OK;
		if (con == null) {
			return NEEDCON;
		}

		if (deleteStateDb((Connection)con, id, err) == false) {
			return DBERROR;
		}

		m_states.remove(id);

		for (int i=0; i < m_cclassVector.size(); i++) {
			ContentClass cc = (ContentClass)m_cclassVector.elementAt(i);
			if (cc.containsState(id)) {
				m_snapshots.remove(cc.m_ContentClassId);
				// removeElement removes the first occurrence and returns true while one was found,
				// so the empty loop removes every copy of the id.
				while (cc.m_ourstates.removeElement(id)) {
				}
			}
		}

		// Only the first vector entry with this id is removed, matching the single map entry
		// removed above.
		for (int i=0; i < m_stateVector.size(); i++) {
			StateClass s = (StateClass)m_stateVector.elementAt(i);
			if (s.m_StateId.equals(id)) {
				m_stateVector.removeElementAt(i);
				break;
			}
		}

		return ret;
	}



	/**
	 * Location rows come out in m_locs order.
	 */
	public synchronized int getStateLocationAdminResults(Object con, String id, asysParmResult res, StringBuffer err) {
		int ret = cacheSet(con, err);
		if (ret == OK) {
			StateClass s = (StateClass)m_states.get(id);
			if (s == null) {
				err.append("Content Class State " + id + " not found");
				ret = DBERROR;
			} else {
				s.getLocResults(res);
			}
		}

		return ret;
	}


	/**
	 * Changing a location also drops the snapshots of every class that links this state.
	 */
	public synchronized int addStateLocation(Object con, String id, String loc, int loctype, StringBuffer err) {
		if (con == null) {
			return NEEDCON;
		}

		int ret = cacheSet(con, err);
		if (ret == OK) {
			StateClass s = (StateClass)m_states.get(id);
			if (s == null) {
				err.append("Content Class State " + id + " not found");
				ret = DBERROR;
			} else {
				if (s.addLocation((Connection)con, loc, loctype, err) == false) {
					ret = DBERROR;
				}
			}
		}

		return ret;
	}

	public synchronized int removeStateLocation(Object con, String id, String loc, int loctype, StringBuffer err) {
		if (con == null) {
			return NEEDCON;
		}

		int ret = cacheSet(con, err);
		if (ret == OK) {
			StateClass s = (StateClass)m_states.get(id);
			if (s == null) {
				err.append("Content Class State " + id + " not found");
				ret = DBERROR;
			} else {
				if (s.removeLocation((Connection)con, loc, loctype, err) == false) {
					ret = DBERROR;
				}
			}
		}

		return ret;
	}




	public synchronized cclassSnapshot getSnapshot(Object con, String id, StringBuffer err) {

		// Snapshots are returned before cacheSet runs, so a cached snapshot stays until setCache()
		// or a mutation removes it.
		cclassSnapshot	ss = (cclassSnapshot)m_snapshots.get(id);

		if (ss != null) {
			return ss;
		}

		int ret = cacheSet(con, err);
		if (ret == OK) {

			// An unknown id returns null with a message in err, and nothing is cached, so the next
			// call looks it up again.
			ContentClass	cc = (ContentClass)m_cclasses.get(id);
			if (cc == null) {
				err.append("Content Class " + id + " not found");
			} else {
				ss = new cclassSnapshot();
				ss.m_ContentClassId = cc.m_ContentClassId;
				ss.m_UserSClass = cc.m_UserSClass;

				for (int i=0; i < cc.m_ourstates.size(); i++) {
					String stateId = (String)cc.m_ourstates.elementAt(i);

					// Linked ids that are not in the state map are skipped and do not appear in
					// the snapshot.
					StateClass sc = (StateClass)m_states.get(stateId);

					if (sc != null) {
						cclassSnapshot.cstate sstate = ss.newState();
						sstate.m_condition = sc.m_Condition;
						sstate.m_locs = new String[sc.m_locs.size()];
						sstate.m_locTypes = new int[sc.m_locs.size()];

						for (int j=0; j < sc.m_locs.size(); j++) {
							StateLocClass slc = (StateLocClass)sc.m_locs.elementAt(j);
							sstate.m_locs[j] = slc.m_Location;
							sstate.m_locTypes[j] = slc.m_LocationType;
						}

						// sort the state into the snapshot list for its timing code
						if (sc.m_Timing == 1) {
							ss.m_cReqStates.addElement(sstate);

						} else if (sc.m_Timing == 2) {
							ss.m_cOptStates.addElement(sstate);

						} else if (sc.m_Timing == 3) {
							ss.m_rBefStates.addElement(sstate);

						} else if (sc.m_Timing == 4) {
							ss.m_rAftStates.addElement(sstate);

						} else if (sc.m_Timing == 5) {
							ss.m_oStates.addElement(sstate);
						}
					}
				}

				// Cached only after every state has been sorted, so a later call returns this same
				// object until it is removed.
				m_snapshots.put(id, ss);
			}
		}

		return ss;
	}





	/**
	 * Rows follow m_cclassVector order and carry only the user columns.
	 */
	public synchronized int getUserResults(Object con, asysParmResult res, StringBuffer err) {
		int ret = cacheSet(con, err);
		if (ret == OK) {
			res.getColumnList().setValues("CONTENTCLASSID","DESCR","USERSCLASS");
			res.getColumnClass().setValues("","","");
			
			for (int i=0; i < m_cclassVector.size(); i++) {
				ContentClass cc = (ContentClass)m_cclassVector.elementAt(i);
				asysParmVector row = new asysParmVector();
				cc.updateResUserRow(row);
				res.add(row);
			}
		}

		return ret;
	}

	/**
	 * Returns "" on any failure, in the same way as getAdminSClass.
	 */
	public synchronized String getUserSClass(Object con, String id, StringBuffer err) {
		String sret = "";
		int ret = cacheSet(con, err);
		if (ret == OK) {
			ContentClass c = (ContentClass)m_cclasses.get(id);
			if (c == null) {
				err.append("Content Class " + id + " not found");
			} else {
				sret = c.m_UserSClass;
			}
		}

		return sret;
	}




	/**
	 * A connection is needed only while the cache is unloaded. Once it is loaded, callers may pass
	 * null and still get OK.
	 */
	private int cacheSet(Object con, StringBuffer err) {

		if (m_cclassesCached == false) {
			if (con == null) {
				return NEEDCON;
			}

			if (cache(con, err) == false) {
				return DBERROR;
			}
		}

		return OK;
	}

	/**
	 * Forces a reload on the next cached call. Cached snapshots are dropped.
	 */
	public void setCache() {
		m_cclassesCached = false;
		m_snapshots.clear();
	}



	/**
	 * The JDBC message is appended to err and false is returned, so each caller decides which code
	 * to report.
	 */
	private boolean executeSql(Connection con, String sql, StringBuffer err) {
		try {

			Statement s = con.createStatement();
			s.executeUpdate(sql);
			s.close();
			return true;
	
		} catch( SQLException se ) { 
			err.append("JDBC error :: "+se.getMessage());
			return false;
		}

	}





	/**
	 * Makes five passes over the rows and parses the value at index 4 as an int. Pass i copies the
	 * rows whose value equals i+1, so rows with timings 3, 1, 3 come out as 1, 3, 3, and rows with
	 * equal values keep their order. Rows with any other value are dropped, and non-numeric text
	 * throws NumberFormatException.
	 */
	public void sortStateResults(asysParmResult res) {
		asysParmResult ret = new asysParmResult();

		for (int i=0; i < 5; i++) {
			for (int j=0; j < res.count(); j++) {
				asysParmVector row = res.get(j);
				int tst = Integer.parseInt(row.get(4));
				if (tst == i+1) {
					ret.add(row);
				}
			}
		}

		// The rows are copied back into the caller's result object rather than replacing it, so
		// references the caller already holds stay valid.
		res.removeAll();

		for (int i=0; i < ret.count(); i++) {
			res.add(ret.get(i));
		}
	}


}
