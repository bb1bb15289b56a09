/*
 * Runs reads, inserts and deletes against a user-alias table for a transaction. Each handler casts
 * the supplied object to a JDBC connection, reads its inputs from the transaction's parameter
 * hashtable and builds SQL through asysSqlUtils with the configured prefix. Results or error
 * details (return code 3, reason 6967, table name and JDBC message as inserts) are written back
 * onto the transaction state, which is set to state 8. The write handlers call setPoolCommit on
 * the named pool only after their statements succeed. The unicode flag, database type and prefix
 * given to the constructor are shared by every SQL build.
 */
package com.melrelix.agents.data.process;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class procAlias {

	/**
	 * The unicode flag and database type are passed to every buildSql call, and the prefix is
	 * prepended to every table name.
	 */
	private boolean		m_isUnicode		= false;
	private int			m_dbType		= 1;
	private String		m_prefix		= "";

	public procAlias(boolean isUnicode, int dbType, String prefix) {
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}

	/*
	 * Get a user's alias list.
	 */
	public void handleGetUserAlias(Object con, asysTransState ts) {
		StringBuffer err = new StringBuffer();
		Connection dbcon = (Connection) con;
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String user = p.getValue("user");
		String table = p.getValue("table");

		try {
			Statement s = dbcon.createStatement();
			asysSqlUtils su = new asysSqlUtils(
					"select UserId, Alias, Created, Expiration, Purpose from " + m_prefix + "%d where UserId=%s");
			su.setParms(table, user);
			ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
			asysParmResult res = new asysParmResult();
			// Each row becomes a five-value vector in column order: user id, alias, creation time,
			// expiration, purpose.
			while (rs.next()) {
				asysParmVector row = new asysParmVector();

				row.setValues(rs.getString(1).trim(), rs.getString(2).trim());

				Timestamp d = rs.getTimestamp(3);
				// Milliseconds become whole seconds by integer division, so 1500 ms gives "1".
				row.add(Long.toString(d.getTime() / 1000));

				row.setValues(rs.getString(4).trim());

				//
				// Purpose might be null - in which case we should still return
				// the whole vector
				//
				String tmp = rs.getString(5);
				if (tmp == null)
					tmp = "";
				tmp = tmp.trim();
				row.setValues(tmp);
				res.add(row);
			}
			rs.close();
			s.close();
			// The result is stored only after the whole loop completes; on SQLException m_resData
			// is left as it was.
			ts.m_resData = res;
			ts.m_state = 8;
		} catch (SQLException se) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6967;
			ts.m_resDefMsg = "Error accessing or updating user alias table %1 (%2).";
			ts.m_resIns1 = table;
			ts.m_resIns2 = "JDBC Error : " + se.getMessage();
			ts.m_state = 8;
		}
	}

	/*
	 * Get an alias's details.
	 */
	public void handleGetAliasUser(Object con, asysTransState ts) {
		StringBuffer err = new StringBuffer();
		Connection dbcon = (Connection) con;
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String alias = p.getValue("alias");
		String table = p.getValue("table");

		try {
			Statement s = dbcon.createStatement();
			asysSqlUtils su = new asysSqlUtils(
					"select UserId, Alias, Created, Expiration, Purpose from " + m_prefix + "%d where Alias=%s");
			su.setParms(table, alias);
			ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
			asysParmResult res = new asysParmResult();
			while (rs.next()) {
				asysParmVector row = new asysParmVector();

				// The column order matches handleGetUserAlias, but expiration and purpose are
				// added here in one call.
				row.setValues(rs.getString(1).trim(), rs.getString(2).trim());

				Timestamp d = rs.getTimestamp(3);
				row.add(Long.toString(d.getTime() / 1000));

				// Purpose might be null
				String tmp = rs.getString(5);
				if (tmp == null)
					tmp = "";
				row.setValues(rs.getString(4).trim(), tmp.trim());
				res.add(row);
			}
			rs.close();
			s.close();
			ts.m_resData = res;
			ts.m_state = 8;
		} catch (SQLException se) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6967;
			ts.m_resDefMsg = "Error accessing or updating user alias table %1 (%2).";
			ts.m_resIns1 = table;
			ts.m_resIns2 = "JDBC Error : " + se.getMessage();
			ts.m_state = 8;
		}
	}

	/*
	 * Add a user-alias.
	 */
	public void handleAddAlias(Object con, asysTransState ts, String pool) {
		Connection dbcon = (Connection) con;
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String table = p.getValue("table");

		try {
			String user = p.getValue("user");
			String alias = p.getValue("alias");
			String expire = p.getValue("expire");
			String purpose = p.getValue("purpose");
			String from = p.getValue("from");

			StringBuffer err = new StringBuffer();
			asysSqlUtils su = null;
			// A non-empty "from" value fills the third column through its own placeholder;
			// otherwise a different placeholder receives an empty string and asysSqlUtils decides
			// the value.
			if (from.length() > 0) {
				su = new asysSqlUtils("insert into " + m_prefix + table + " values (%s,%s,%f,%d,%d)");
				su.setParms(user, alias, from, expire, purpose);
			} else {
				su = new asysSqlUtils("insert into " + m_prefix + table + " values (%s,%s,%t,%d,%d)");
				su.setParms(user, alias, "", expire, purpose);
			}
			String sql = su.buildSql(m_isUnicode, m_dbType);

			// executeSql appends the JDBC message to err on failure, and that text becomes the
			// second insert.
			boolean ret = executeSql((Connection) con, sql, err);
			if (!ret) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6967;
				ts.m_resDefMsg = "Error accessing or updating user alias table %1 (%2).";
				ts.m_resIns1 = table;
				ts.m_resIns2 = err.toString();
				ts.m_state = 8;
			} else {
				// The commit is requested only when the insert succeeded.
				ts.setPoolCommit(pool);
			}
			ts.m_state = 8;
		} catch (Exception e) {
		}
	}

	/*
	 * Add a user-alias. Updated method.
	 */
	public void handleAddAlias2(Object con, asysTransState ts, String pool) {
		Connection dbcon = (Connection) con;
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String table = p.getValue("table");

		String user = p.getValue("user");
		String alias = p.getValue("alias");
		String purpose = p.getValue("purpose");
		String from = p.getValue("from");

		// expiresecs is an offset in seconds from the row's creation time. A non-numeric value
		// makes parseLong throw NumberFormatException, which is not caught in this method.
		long secs = Long.parseLong(p.getValue("expiresecs"));

		StringBuffer err = new StringBuffer();
		asysSqlUtils su = null;
		if (from.length() > 0) {
			su = new asysSqlUtils("insert into " + m_prefix + table + " values (%s,%s,%f,%d,%d)");
			// Expiration is inserted as 0 and filled in by the update below once the stored
			// creation time is known.
			su.setParms(user, alias, from, "0", purpose);
		} else {
			su = new asysSqlUtils("insert into " + m_prefix + table + " values (%s,%s,%t,%d,%d)");
			su.setParms(user, alias, "", "0", purpose);
		}
		String sql = su.buildSql(m_isUnicode, m_dbType);

		boolean ret = executeSql((Connection) con, sql, err);
		if (!ret) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6967;
			ts.m_resDefMsg = "Error accessing or updating user alias table %1 (%2).";
			ts.m_resIns1 = table;
			ts.m_resIns2 = err.toString();
			ts.m_state = 8;
			return;
		}

		// When secs is zero or negative, the stored expiration stays 0 and only the insert is
		// committed.
		if (secs > 0) {
			//
			// Now we have to populate the expiry time field.
			// Get added record creation time.
			//
			try {
				Statement s = dbcon.createStatement();
				su = new asysSqlUtils("select Created from " + m_prefix + "%d where UserId=%s and Alias=%s");
				su.setParms(table, user, alias);
				ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
				// A missing row is raised as an SQLException, so it is reported through the same
				// error fields as a JDBC failure.
				if (!rs.next()) {
					rs.close();
					s.close();
					throw new SQLException("No row returned for alias " + alias);
				}

				Timestamp d = rs.getTimestamp(1);
				// For example, a Created time of 1,000,000,000,000 ms with expiresecs 3600 gives
				// 1,000,000,000 + 3600 = 1,000,003,600.
				secs = d.getTime() / 1000 + secs;

				rs.close();
				s.close();
			} catch (SQLException se) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6967;
				ts.m_resDefMsg = "Error accessing or updating user alias table %1 (%2).";
				ts.m_resIns1 = table;
				ts.m_resIns2 = "JDBC Error : " + se.getMessage();
				ts.m_state = 8;
				return;
			}

			//
			// Update the record with new time.
			//
			su = new asysSqlUtils("update " + m_prefix + table + " set Expiration=%d where UserId=%s and Alias=%s");
			su.setParms(Long.toString(secs), user, alias);
			sql = su.buildSql(m_isUnicode, m_dbType);

			ret = executeSql((Connection) con, sql, err);
			if (!ret) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6967;
				ts.m_resDefMsg = "Error accessing or updating user alias table %1 (%2).";
				ts.m_resIns1 = table;
				ts.m_resIns2 = err.toString();
				ts.m_state = 8;
				return;
			}
		}

		// This is reached only after the insert, and the update when one is needed, have
		// succeeded. Each failure returns early and skips the commit.
		ts.setPoolCommit(pool);
		ts.m_state = 8;
	}

	/*
	 * Remove an alias from the list.
	 */
	public void handleRemAlias(Object con, asysTransState ts, String pool) {
		Connection dbcon = (Connection) con;
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String table = p.getValue("table");
		try {
			String user = p.getValue("user");
			String alias = p.getValue("alias");

			StringBuffer err = new StringBuffer();
			// The affected-row count is not checked, so a delete that matches no row still reaches
			// setPoolCommit.
			asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + table + " where UserId=%s and Alias=%s");
			su.setParms(user, alias);
			String sql = su.buildSql(m_isUnicode, m_dbType);

			boolean ret = executeSql((Connection) con, sql, err);
			if (!ret) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6967;
				ts.m_resDefMsg = "Error accessing or updating user alias table %1 (%2).";
				ts.m_resIns1 = table;
				ts.m_resIns2 = err.toString();
				ts.m_state = 8;
			} else {
				ts.setPoolCommit(pool);
			}
			ts.m_state = 8;
		} catch (Exception e) {
		}
	}

	//
	// Execute the specified SQL statement.
	//
	private boolean executeSql(Connection con, String sql, StringBuffer err) {
		// Returns true whenever executeUpdate completes, whatever the number of rows affected. On
		// SQLException it appends the message to err and returns false, leaving the caller to fill
		// in the error fields.
		try {
			Statement s = con.createStatement();
			s.executeUpdate(sql);
			s.close();
			return true;
		} catch (SQLException se) {
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}
	}
}
