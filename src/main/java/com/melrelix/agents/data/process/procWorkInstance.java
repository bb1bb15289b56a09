package com.melrelix.agents.data.process;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysSqlUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Custom DBP methods for reading process and activity instance data.
 */
public class procWorkInstance {

	//****** properties used/imported from DBP
	public static int CURSOR = -10;
	private boolean m_isUnicode = false;
	private int m_dbType = 1;
	private String m_prefix = "";

	//*****************************************
	// DBP constructor
	//*****************************************

	public procWorkInstance (boolean isUnicode, int dbType, String prefix) {
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
		// JDBC type code of the cursor out parameter depends on the database
		if (m_dbType == 2) {
			// CURSOR is static, so every instance shares it. The most recent constructor with type
			// 2, 8 or 9 decides its value, and other types leave the current value unchanged. It
			// starts at -10.
			CURSOR = -10;
		} else if (m_dbType == 8) {
			CURSOR = -17;
		} else if (m_dbType == 9) {
			CURSOR = Types.OTHER;
		}
	}

	//*****************************************
	// DBP custom methods
	//*****************************************

	/**
	 * Might be something like:
	 * {GetActInst :: sql=... , max=1000}
	 */
	public void handleGetActInst(Object con, asysTransState ts, String pool) {
		// Builds the SQL from the "sql" template, adding the values from m_trans.m_data in order,
		// and returns one row of 16 values per record, with timestamps as whole seconds.
		StringBuffer err = new StringBuffer();
		Connection dbcon = (Connection) con;

		// get parms
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String template = p.getValue("sql");
		asysParmVector parms = (asysParmVector) ts.m_trans.m_data;

		// create statement from template
		asysSqlUtils su = new asysSqlUtils(template);
		for (int i=0; i < parms.count(); i++) {
			su.addParm(parms.get(i));
		}
		String sql = su.buildSql(m_isUnicode, m_dbType);

		// execute statement
		int maxrows = Integer.parseInt(p.getValue("max"));
		// max is parsed before this try, so a missing or non-numeric value throws
		// NumberFormatException instead of setting the SQL error status.
		try {
			Statement s = dbcon.createStatement();
			// The driver returns at most maxrows rows; in JDBC a value of 0 means no limit.
			s.setMaxRows(maxrows);
			ResultSet rs = s.executeQuery(sql);

			// process result set
			asysParmResult res = new asysParmResult();
			int totalRecs = 0;
			// The guard is tested before the count goes up, so on its own it stops only after
			// maxrows + 1 rows. With max=0 the driver sets no limit, but the loop still reads
			// exactly one row.
			while (rs.next() && totalRecs <= maxrows) {
				totalRecs++;
				asysParmVector row = new asysParmVector();
				// Columns 1, 2 and 10 must not be null: trim and getTime would throw
				// NullPointerException, which is not caught here.
				row.add(rs.getString(1).trim());
				Timestamp d = rs.getTimestamp(2);
				// Integer division truncates milliseconds; for example, 1700000000123 ms becomes
				// "1700000000".
				row.add(Long.toString(d.getTime() / 1000));  // INT secs
				row.add(getString(rs, 3));
				row.add(getString(rs, 4));
				row.add(getString(rs, 5));
				row.add(getString(rs, 6));
				row.add(getString(rs, 7));
				row.add(getString(rs, 8));
				row.add(getString(rs, 9));
				d = rs.getTimestamp(10);
				row.add(Long.toString(d.getTime() / 1000));  // INT secs
				d = rs.getTimestamp(11);
				if (d == null) {
				    // Nullable timestamps (columns 11, 12, 13 and 15) are sent as "0".
				    row.add("0");  
				} else {
				    row.add(Long.toString(d.getTime() / 1000));  // INT secs
				}
				d = rs.getTimestamp(12);
				if (d == null) {
				    row.add("0");
				} else {
				    row.add(Long.toString(d.getTime() / 1000));  // INT secs
				}
				// add the 13th column
				d = rs.getTimestamp(13);
				if (d == null) {
				    row.add("0");
				} else {
				    row.add(Long.toString(d.getTime() / 1000));  // INT secs
				}
				// add the 14th column -- sortReason
				String sr = rs.getString(14);
				if (sr == null) {
					row.add("");    // value of StrSortReason
				} else {
				    row.add(sr.trim());    // value of StrSortReason
				}
				d = rs.getTimestamp(15);
				if (d == null) {
				    row.add("0");  
				} else {
				    row.add(Long.toString(d.getTime() / 1000));  // INT secs
				}
				// Unlike columns 3 to 9, this value is not trimmed and may be null.
				row.add(rs.getString(16));
				// add records to result
				res.add(row);
			}

			// close the result set and statement
			rs.close();
			s.close();

			// add result summary to transaction parms
			p.setValue("totalrecs", Integer.toString(totalRecs));

			// process is successful if it gets here
			ts.m_resData = res;
			// Success and SQL failure both end in state 8. A failure is marked by m_resRcode 3 and
			// reason 6726, with the driver message in m_resIns1.
			ts.m_state = 8;
		} catch (SQLException se) {
			// set an error status record
			ts.m_resRcode = 3;
			ts.m_resReason = 6726;
			ts.m_resDefMsg = "An error occurred in a dynamic SELECT statement (%1).";
			ts.m_resIns1 = "JDBC Error : "+ se.getMessage();
			ts.m_state = 8;
		}
	}

	/**
	 * Might be something like:
	 * {GetActInst2 :: def=.., rev=..., id=..., max=1000}
	 */
	public void handleGetActInst2(Object con, asysTransState ts, String pool) {
		// Same 16-value row layout as handleGetActInst, but rows come from a per-definition,
		// per-revision stored procedure called with the instance id.
		StringBuffer err = new StringBuffer();
		Connection dbcon = (Connection) con;

		// get parms
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String def = p.getValue("def");
		String rev = p.getValue("rev");
		String procInstId = p.getValue("id");

		// execute statement
		int maxrows = Integer.parseInt(p.getValue("max"));
		CallableStatement s = null;
		ResultSet rs = null;
		try {
			// def and rev are built into the procedure name, so both must hold only letters,
			// digits or underscores. An empty value passes this check.
			if (!isNamePart(def) || !isNamePart(rev)) {
				throw new SQLException("Invalid stored procedure name");
			}
			// For example, def "ORD" and rev "3" call m_prefix + "sp_bpmGetAInst_ORD_3".
			String storProc = "sp_bpmGetAInst_"+def+"_"+rev;
			// Types 2, 8 and 9 return the rows through a second out parameter registered with
			// CURSOR. All other types return the result set from the call itself.
			if (m_dbType != 2 && m_dbType != 8 && m_dbType != 9) {
				s = dbcon.prepareCall("{call "+m_prefix+storProc+" (?)}");
				s.setString(1, procInstId);
				rs = s.executeQuery(); 
			} else {
				s = dbcon.prepareCall("{call "+m_prefix+storProc+" (?,?)}");
				s.setString(1, procInstId);
				s.registerOutParameter(2, CURSOR);		
				s.execute();
				rs = (ResultSet) s.getObject(2);
			}				

			// process result set
			asysParmResult res = new asysParmResult();
			int totalRecs = 0;
			// No setMaxRows is applied here, so this guard is the only limit: max=1000 reads up to
			// 1001 rows.
			while (rs.next() && totalRecs <= maxrows) {
				totalRecs++;
				asysParmVector row = new asysParmVector();
				row.add(rs.getString(1).trim());
				Timestamp d = rs.getTimestamp(2);
				row.add(Long.toString(d.getTime() / 1000));  // INT secs
				row.add(getString(rs, 3));
				row.add(getString(rs, 4));
				row.add(getString(rs, 5));
				row.add(getString(rs, 6));
				row.add(getString(rs, 7));
				row.add(getString(rs, 8));
				row.add(getString(rs, 9));
				d = rs.getTimestamp(10);
				row.add(Long.toString(d.getTime() / 1000));  // INT secs
				d = rs.getTimestamp(11);
				if (d == null) {
				    row.add("0");  
				} else {
				    row.add(Long.toString(d.getTime() / 1000));  // INT secs
				}
				d = rs.getTimestamp(12);
				if (d == null) {
				    row.add("0");
				} else {
				    row.add(Long.toString(d.getTime() / 1000));  // INT secs
				}
				// add the 13th column
				d = rs.getTimestamp(13);
				if (d == null) {
				    row.add("0");
				} else {
				    row.add(Long.toString(d.getTime() / 1000));  // INT secs
				}
				// add the 14th column -- sortReason
				String sr = rs.getString(14);
				if (sr == null) {
					row.add("");    // value of StrSortReason
				} else {
				    row.add(sr.trim());    // value of StrSortReason
				}
				d = rs.getTimestamp(15);
				if (d == null) {
				    row.add("0");  
				} else {
				    row.add(Long.toString(d.getTime() / 1000));  // INT secs
				}
				row.add(rs.getString(16));
				// add records to result
				res.add(row);
			}

			// close the result set and statement
			rs.close();
			s.close();

			// add result summary to transaction parms
			p.setValue("totalrecs", Integer.toString(totalRecs));

			// process is successful if it gets here
			ts.m_resData = res;
			ts.m_state = 8;
		} catch (SQLException se) {
			// set an error status record
			ts.m_resRcode = 3;
			ts.m_resReason = 6726;
			ts.m_resDefMsg = "An error occurred in a dynamic SELECT statement (%1).";
			ts.m_resIns1 = "JDBC Error : "+ se.getMessage();
			ts.m_state = 8;
		}
	}

	/**
	 * Each row holds 7 fixed values followed by "flds" extra columns starting at column 8. For
	 * example, flds=3 reads columns 8 to 10, giving 10 values. There is no row limit, and column 7
	 * must not be null.
	 */
	public void handleGetProcInst(Object con, asysTransState ts, String pool) {
		StringBuffer err = new StringBuffer();
		Connection dbcon = (Connection) con;

		// get parms
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String template = p.getValue("sql");
		asysParmVector parms = (asysParmVector) ts.m_trans.m_data;

		// create statement from template
		asysSqlUtils su = new asysSqlUtils(template);
		for (int i=0; i < parms.count(); i++) {
			su.addParm(parms.get(i));
		}
		String sql = su.buildSql(m_isUnicode, m_dbType);

		// execute statement
        int pFlds     = Integer.parseInt(p.getValue("flds"));
		try {
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery(sql);

			// process result set
			asysParmResult res = new asysParmResult();
			int totalRecs = 0;
			while (rs.next()) {
				totalRecs++;
				asysParmVector row = new asysParmVector();
				row.add(getString(rs,1));
				row.add(getString(rs,2));
				row.add(getString(rs,3));
				row.add(getString(rs,4));
				row.add(getString(rs,5));
				row.add(getString(rs,6));
				Timestamp d = rs.getTimestamp(7);
				row.add(Long.toString(d.getTime() / 1000));  // INT secs
				// A null extra column becomes "", so every row has the same length.
				for (int i=0; i< pFlds; i++) {
					// add the i column
					String colVal = rs.getString(8+i);
					if (colVal != null) {
						row.add(colVal.trim()); 
					} else {
						row.add("");    
					}
				}
				// add records to result
				res.add(row);
			}

			// close the result set and statement
			rs.close();
			s.close();

			// add result summary to transaction parms
			p.setValue("totalrecs", Integer.toString(totalRecs));

			// process is successful if it gets here
			ts.m_resData = res;
			ts.m_state = 8;
		} catch (SQLException se) {
			// set an error status record
			ts.m_resRcode = 3;
			ts.m_resReason = 6726;
			ts.m_resDefMsg = "An error occurred in a dynamic SELECT statement (%1).";
			ts.m_resIns1 = "JDBC Error : "+ se.getMessage();
			ts.m_state = 8;
		}
	}

	/**
	 * Might be something like:
	 * {GetProcInst2 :: def=..., rev=..., flds=..., id=...}
	 */
	public void handleGetProcInst2(Object con, asysTransState ts, String pool) {
		// Same row layout as handleGetProcInst, read from the stored procedure named from def and
		// rev under the same name check and cursor rules as handleGetActInst2.
		StringBuffer err = new StringBuffer();
		Connection dbcon = (Connection) con;

		// get parms
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String def = p.getValue("def");
		String rev = p.getValue("rev");
        int pFlds     = Integer.parseInt(p.getValue("flds"));
		String procInstId = p.getValue("id");

		// execute statement
		CallableStatement s = null;
        ResultSet rs = null;
		try {
			if (!isNamePart(def) || !isNamePart(rev)) {
				throw new SQLException("Invalid stored procedure name");
			}
			String storProc = "sp_bpmGetPInst_"+def+"_"+rev;
			if (m_dbType != 2 && m_dbType != 8 && m_dbType != 9) {
				s = dbcon.prepareCall("{call "+m_prefix+storProc+" (?)}");
				s.setString(1, procInstId);
				rs = s.executeQuery(); 
			} else {
				s = dbcon.prepareCall("{call "+m_prefix+storProc+" (?,?)}");
				s.setString(1, procInstId);
				s.registerOutParameter(2, CURSOR);		
				s.execute();
				rs = (ResultSet) s.getObject(2);
			}				

			// process result set
			asysParmResult res = new asysParmResult();
			int totalRecs = 0;
			while (rs.next()) {
				totalRecs++;
				asysParmVector row = new asysParmVector();
				row.add(getString(rs,1));
				row.add(getString(rs,2));
				row.add(getString(rs,3));
				row.add(getString(rs,4));
				row.add(getString(rs,5));
				row.add(getString(rs,6));
				Timestamp d = rs.getTimestamp(7);
				row.add(Long.toString(d.getTime() / 1000));  // INT secs
				for (int i=0; i< pFlds; i++) {
					// add the i column
					String colVal = rs.getString(8+i);
					if (colVal != null) {
						row.add(colVal.trim()); 
					} else {
						row.add("");    
					}
				}
				// add records to result
				res.add(row);
			}

			// close the result set and statement
			rs.close();
			s.close();

			// add result summary to transaction parms
			p.setValue("totalrecs", Integer.toString(totalRecs));

			// process is successful if it gets here
			ts.m_resData = res;
			ts.m_state = 8;
		} catch (SQLException se) {
			// set an error status record
			ts.m_resRcode = 3;
			ts.m_resReason = 6726;
			ts.m_resDefMsg = "An error occurred in a dynamic SELECT statement (%1).";
			ts.m_resIns1 = "JDBC Error : "+ se.getMessage();
			ts.m_state = 8;
		}
	}

	public void handleGetActHist(Object con, asysTransState ts, String pool) {
		StringBuffer err = new StringBuffer();
		Connection dbcon = (Connection) con;

		// get parms
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String template = p.getValue("sql");
		asysParmVector parms = (asysParmVector) ts.m_trans.m_data;

		// create statement from template
		asysSqlUtils su = new asysSqlUtils(template);
		for (int i=0; i < parms.count(); i++) {
			// On database type 3, a parameter exactly equal to "Timestamp" (case-sensitive) is
			// replaced with "Tstamp". Other values, and all other types, pass unchanged.
			if ((m_dbType == 3) && (parms.get(i)).equals("Timestamp")) {
				su.addParm("Tstamp"); 
			} else {
				su.addParm(parms.get(i));
			}
		}
		String sql = su.buildSql(m_isUnicode, m_dbType);

		// execute statement
		try {
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery(sql);

			// process result set
			asysParmResult res = new asysParmResult();
			int totalRecs = 0;
			// Each row holds 7 values; a null timestamp in column 7 is sent as "0".
			while (rs.next() ) {
				totalRecs++;
				asysParmVector row = new asysParmVector();
				row.add(getString(rs,1));
				row.add(getString(rs,2));
				row.add(getString(rs,3));
				row.add(getString(rs,4));
				row.add(getString(rs,5));
				row.add(getString(rs,6));
				Timestamp d = rs.getTimestamp(7);
				if (d == null) {
				    row.add("0");  
				} else {
				    row.add(Long.toString(d.getTime() / 1000));  // INT secs
				}
				// add records to result
				res.add(row);
			}

			// close the result set and statement
			rs.close();
			s.close();

			// add result summary to transaction parms
			p.setValue("totalrecs", Integer.toString(totalRecs));

			// process is successful if it gets here
			ts.m_resData = res;
			ts.m_state = 8;
		} catch (SQLException se) {
			// set an error status record
			ts.m_resRcode = 3;
			ts.m_resReason = 6726;
			ts.m_resDefMsg = "An error occurred in a dynamic SELECT statement (%1).";
			ts.m_resIns1 = "JDBC Error : "+ se.getMessage();
			ts.m_state = 8;
		}
	}

	/**
	 * Each row holds 8 values; columns 5 and 6 are timestamps in whole seconds, or "0" when null.
	 */
	public void handleGetActExpt(Object con, asysTransState ts, String pool) {
		StringBuffer err = new StringBuffer();
		Connection dbcon = (Connection) con;

		// get parms
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String template = p.getValue("sql");
		asysParmVector parms = (asysParmVector) ts.m_trans.m_data;

		// create statement from template
		asysSqlUtils su = new asysSqlUtils(template);
		for (int i=0; i < parms.count(); i++) {
			su.addParm(parms.get(i));
		}
		String sql = su.buildSql(m_isUnicode, m_dbType);

		// execute statement
		try {
			Statement s = dbcon.createStatement();
			ResultSet rs = s.executeQuery(sql);

			// process result set
			asysParmResult res = new asysParmResult();
			Timestamp d;
			int totalRecs = 0;
			while (rs.next() ) {
				totalRecs++;
				asysParmVector row = new asysParmVector();
				row.add(getString(rs,1));
				row.add(getString(rs,2));
				row.add(getString(rs,3));
				row.add(getString(rs,4));
				d = rs.getTimestamp(5);
				if (d == null) {
				    row.add("0");  
				} else {
				    row.add(Long.toString(d.getTime() / 1000));  // INT secs
				}
				d = rs.getTimestamp(6);
				if (d == null) {
				    row.add("0");  
				} else {
				    row.add(Long.toString(d.getTime() / 1000));  // INT secs
				}
				row.add(getString(rs,7));
				row.add(getString(rs,8));
				// add records to result
				res.add(row);
			}

			// close the result set and statement
			rs.close();
			s.close();

			// add result summary to transaction parms
			p.setValue("totalrecs", Integer.toString(totalRecs));

			// process is successful if it gets here
			ts.m_resData = res;
			ts.m_state = 8;
		} catch (SQLException se) {
			// set an error status record
			ts.m_resRcode = 3;
			ts.m_resReason = 6726;
			ts.m_resDefMsg = "An error occurred in a dynamic SELECT statement (%1).";
			ts.m_resIns1 = "JDBC Error : "+ se.getMessage();
			ts.m_state = 8;
		}
	}

	//*****************************************
	// utility methods
	//*****************************************

	//----------------------------------------------------------------
	// executeSql -- execute a single SQL string
	// NOTE: use only with valid SQL that has no bind variables!
	//----------------------------------------------------------------

	private boolean executeSql(Connection con, String sql, StringBuffer err) {
		try {
			// Execute sql
			Statement s = con.createStatement();
			s.executeUpdate(sql);

			// Close the statement
			s.close();
		} catch (SQLException se) {
			// The message is appended, so any earlier text in err is kept.
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}

		return true;
	}

	//----------------------------------------------------------------
	// Returns true if the value may form part of a stored procedure
	// name, i.e. consists only of letters, digits and underscores.
	//----------------------------------------------------------------
	private static boolean isNamePart(String val) {
		// A null value is rejected, but an empty string passes. isLetterOrDigit also accepts
		// non-ASCII letters and digits.
		if (val == null)
			return false;
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_')
				return false;
		}
		return true;
	}

	//----------------------------------------------------------------
	// Returns the trimmed String value of the resultset data or an
	// empty string if the value is null.
	//----------------------------------------------------------------
	private String getString(ResultSet rs, int col) throws SQLException {
		// Null and blank values both come back as "", so callers cannot tell them apart.
		String val = rs.getString(col);
		if (val != null)
			val = val.trim();
		else
			val = "";
		return val;
	}
}
