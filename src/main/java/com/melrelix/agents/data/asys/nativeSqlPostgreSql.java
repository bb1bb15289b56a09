/*
 * Wraps calls to PostgreSQL stored functions through JDBC. Each static method builds an
 * escape-syntax call whose function name is the caller's prefix plus a fixed name, binds string or
 * int arguments, registers parameter 1 as a cursor and reads that cursor back as a ResultSet. Some
 * methods copy the rows into objects or buffers the caller passed and then close everything.
 * Others hand the open statement and result set to a nativeSqlResult and leave closing to the
 * caller. Each method reports a SQLException by appending its message to err and returning false,
 * -1 or null, after closing whatever it opened; the archive lookups read timestamps through a
 * calendar built from the configured local time zone.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.data.asysAgentData;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds no instance state: every member is static, and the only shared state is the two static
 * fields.
 */
public class nativeSqlPostgreSql {

    /**
     * JDBC type code passed to registerOutParameter for the returned cursor. 1111 is the value of
     * java.sql.Types.OTHER, which the PostgreSQL driver accepts for a refcursor result. Some
     * methods pass the literal 1111 instead, which is the same value.
     */
    public static int CURSOR = 1111;

    /**
     * Set once by the static initializer and left null if that initializer fails. The archive
     * lookups call getCal and declare a local calendar of the same name, so they do not read this
     * field.
     */
    public static GregorianCalendar cal;

    static {
        // Runs once when the class is first loaded, so asysAgentData.m_localTime must already hold
        // the zone ID at that point. TimeZone.getTimeZone falls back to GMT for an unrecognised
        // ID, and a null ID throws NullPointerException, which the catch below reports.
        try {
            System.out.println("GregorianCalendar initialize for local timezone : " + asysAgentData.m_localTime);
            cal = new GregorianCalendar(TimeZone.getTimeZone(asysAgentData.m_localTime));
        } catch (Exception e) {
            // Any failure is logged with a timestamp and swallowed, leaving cal null; class
            // loading still succeeds.
            System.err.println(asysAgent.getCurrentTime());
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh calendar on every call, so no mutable Calendar instance is shared between
     * calls. Returns null instead of throwing when the zone cannot be built (for example with a
     * null m_localTime). Callers then read timestamps in the JVM default zone.
     */
    private static GregorianCalendar getCal() {
        try {
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(asysAgentData.m_localTime));
            return cal;
        } catch (Exception e) {
            return null;
        }
    }

        // returns sys-class, sys-desc
    public static boolean getElementRecord(Connection con, String eid, nativeCmdUsrElement.cElement e,
                                           String pre, StringBuffer err) {


    	// Fills e from the element's row and returns true. The cursor columns are element ID,
    	// description, user class and element class, in that order.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        // pre is pasted directly in front of the function name. For example, pre "arch." yields {
        // ? = call arch.sp_asysGetElementRecord (?)}, so the prefix must be valid SQL name text.
        try {

            // The refcursor returned in parameter 1 can be read only while the surrounding
            // transaction is still open.
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetElementRecord (?)}");
            // Index 1 is the function's return value, the leading ? in the call text, so the
            // element ID binds to index 2.
            s.registerOutParameter(1, 1111);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			// If several rows come back, each overwrites the same fields, so the last row wins.
			// With no rows, e is left untouched and the method still returns true.
			while( rs.next() )
			{
				// Columns 1, 3 and 4 are trimmed directly and so must be non-null. Only the
				// description in column 2 gets a null fallback, applied after the read.
				e.m_elementId = rs.getString(1).trim();
				e.m_descr = rs.getString(2);
				e.m_userSClass = rs.getString(3).trim();
				e.m_eClassId = rs.getString(4).trim();
				if( e.m_descr == null ) e.m_descr = "";
			}

            // Closing on the success path happens inside the try. A failing close is therefore
            // reported through err like any other SQLException, and the method returns false.
            rs.close();
            s.close();
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			// Close failures here are ignored so that the original error stays the one reported in
			// err.
			if (rs != null) { try { rs.close(); } catch(SQLException e1) {} }
            if (s != null) { try { s.close(); } catch(SQLException e1) {} }
			return false;
		}
    }

	// returns nativeTrans object
    public static boolean getElementArchivesForMASK(Connection con, String eid, nativeTrans locs,
        String pre,StringBuffer err) {


    	// Replaces locs.m_locs with a new Vector and builds one ContentLoc per cursor row through
    	// locs.newLoc, using the mask-side stored function. Returns true even when no rows come
    	// back.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            // A null calendar, meaning the zone could not be built, makes every timestamp read
            // below use the JVM default zone instead.
            GregorianCalendar cal = getCal();
            s = con.prepareCall("{ ? = call " + pre + "sp_maskGetElementArchives (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			// Set before reading, so an element with no archive rows ends with an empty Vector
			// rather than the previous contents.
			locs.m_locs = new Vector<>();
            // pos records each row's 0-based order in the cursor. Three rows get m_loopPos 0, 1
            // and 2.
            int pos= 0;
			while( rs.next() )
			{
				nativeTrans.ContentLoc cloc = locs.newLoc();
				// Columns 1 to 3 are trimmed without a null check, so they must be non-null.
				// Column 8 is the only text column given an empty-string fallback.
				cloc.m_elementId = rs.getString(1).trim();
				cloc.m_volumeId = rs.getString(2).trim();
				cloc.m_fileKey = rs.getString(3).trim();
				cloc.m_fileSize = rs.getLong(4);
                if( cal != null ) {
				    // getTimestamp with a Calendar uses that calendar's zone to interpret a stored
				    // value that carries no zone. The same column can therefore read as a
				    // different instant under a different m_localTime.
				    cloc.m_createDate = rs.getTimestamp(5, cal );
                }
                else {
				    cloc.m_createDate = rs.getTimestamp(5 );
                }
                if( cal != null ) {
				    cloc.m_lastAccess = rs.getTimestamp(6, cal );
                }
                else {
				    cloc.m_lastAccess = rs.getTimestamp(6 );
                }
				// Columns 7 and 10 are read with getInt, which yields 0 for SQL NULL. The checksum
				// in column 11 is kept as returned and may be null.
				cloc.m_contentType = rs.getInt(7);
				String tmp = rs.getString(8);
				if( tmp == null ) cloc.m_contentClassId = "";
				else cloc.m_contentClassId = tmp.trim();
                if( cal != null ) {
				    cloc.m_writeDate = rs.getTimestamp(9, cal );
                }
                else {
				    cloc.m_writeDate = rs.getTimestamp(9 );
                }
				cloc.m_retentionPeriod = rs.getInt(10);
				cloc.m_checksum = rs.getString(11);
				cloc.m_loopPos = pos;
					pos++;
			}
			
            rs.close();
            s.close();
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

	// returns nativeTrans object
    public static boolean getElementArchives(Connection con, String eid, nativeTrans locs,
        String pre,StringBuffer err) {


    	// Fills locs exactly as getElementArchivesForMASK does, differing only in the stored
    	// function called. getElementCClass reads columns 4, 5 and 8 of this same function's
    	// cursor.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            GregorianCalendar cal = getCal();
            // Same column layout as the mask variant.
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetElementArchives (?)}");
            // 1111 here is the same value as CURSOR.
            s.registerOutParameter(1, 1111);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			locs.m_locs = new Vector<>();
            int pos= 0;
			while( rs.next() )
			{
				nativeTrans.ContentLoc cloc = locs.newLoc();
				cloc.m_elementId = rs.getString(1).trim();
				cloc.m_volumeId = rs.getString(2).trim();
				cloc.m_fileKey = rs.getString(3).trim();
				cloc.m_fileSize = rs.getLong(4);
                if( cal != null ) {
				    cloc.m_createDate = rs.getTimestamp(5, cal );
                }
                else {
				    cloc.m_createDate = rs.getTimestamp(5 );
                }
                if( cal != null ) {
				    cloc.m_lastAccess = rs.getTimestamp(6, cal );
                }
                else {
				    cloc.m_lastAccess = rs.getTimestamp(6 );
                }
				cloc.m_contentType = rs.getInt(7);
				String tmp = rs.getString(8);
				if( tmp == null ) cloc.m_contentClassId = "";
				else cloc.m_contentClassId = tmp.trim();
                if( cal != null ) {
				    cloc.m_writeDate = rs.getTimestamp(9, cal );
                }
                else {
				    cloc.m_writeDate = rs.getTimestamp(9 );
                }
				cloc.m_retentionPeriod = rs.getInt(10);
				cloc.m_checksum = rs.getString(11);
				cloc.m_loopPos = pos;
					pos++;
			}
			
            rs.close();
            s.close();
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

    /**
     * Returns the first two columns of the first row only. It returns null both when no row
     * matches and when a SQLException occurs; only err, which is appended to solely on error,
     * tells the two apart. Either element of the array may itself be null.
     */
    public static String[] getChksum(Connection con, String strArcId, String strChksumVal,
        String pre, StringBuffer err) {

        String [] res = null;
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            // The archive ID binds to index 2 and the checksum value to index 3, following the
            // order of the ? marks after the function name.
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetCheckSum (?,?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, strArcId);
            s.setString(3, strChksumVal);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			if( rs.next())
			{
				res = new String[2];
				res[0]= rs.getString(1);
				res[1]= rs.getString(2);
            }
            rs.close();
            s.close();
            return res;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return null;
		}
    }

    public static int getChksumCnt(Connection con, String strArcId, String strFileKey,
        String strChksumVal, String pre, StringBuffer err) {

        // Starts at 0, so an empty cursor yields 0. With several rows, the last row's column 1
        // wins, and -1 marks a SQLException. A cursor with a single row holding 3 returns 3.
        int res= 0;
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetCheckSumCnt (?,?,?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, strArcId);
            s.setString(3, strFileKey);
            s.setString(4, strChksumVal);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			while( rs.next())
			{
				// getInt returns 0 for SQL NULL, so a null count looks the same as an empty
				// cursor.
				res = rs.getInt(1);
            }
            rs.close();
            s.close();
            return res;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return -1;
		}
    }

    public static int getChksumOtherCnt(Connection con, String strElementId, String strArchiveId,
        String strFileKey, String strChksumVal, String pre, StringBuffer err) {

        // Follows the same counting rule as getChksumCnt, with the element ID bound as an extra
        // first argument: 0 for no rows, the last row's value otherwise, and -1 on error.
        int res= 0;
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetCheckSumOtherCnt (?,?,?,?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, strElementId);
            s.setString(3, strArchiveId);
            s.setString(4, strFileKey);
            s.setString(5, strChksumVal);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			while( rs.next())
			{
				res = rs.getInt(1);
            }
            rs.close();
            s.close();
            return res;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return -1;
		}
    }

    public static int getBundledCnt(Connection con, String keyVal, String strBtwStart,
        String strBtwEnd, String pre, StringBuffer err) {

        // Follows the same counting rule as getChksumCnt. The two range bounds are bound as
        // strings, not as dates or numbers, so their text must already be in the form the function
        // accepts.
        int res= 0;
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetBundledCnt (?,?,?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, keyVal);
            s.setString(3, strBtwStart);
            s.setString(4, strBtwEnd);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			while( rs.next())
			{
				res = rs.getInt(1);
            }
            rs.close();
            s.close();
            return res;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return -1;
		}
    }

	// returns nativeSqlResult object
    public static boolean getStaticContainerContent(Connection con, String eid, 
        nativeSqlResult res, String pre,StringBuffer err) {


    	// On success, the statement and the open result set are stored in res and not closed here.
    	// The caller owns both and must close them once it has read the rows.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetStaticContentI (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			// Assigned only after getObject succeeds. On failure, res keeps whatever it held
			// before and is given nothing that was opened here.
			res.m_statement = s;
			res.m_resSet = rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

	// returns nativeSqlResult object
    public static boolean getStaticContainerContentExternal(Connection con, String eid, 
        nativeSqlResult res, String pre,StringBuffer err) {


    	// Performs the same hand-off as getStaticContainerContent but calls
    	// sp_asysGetStaticContentE instead of sp_asysGetStaticContentI.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetStaticContentE (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement = s;
			res.m_resSet = rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

	// returns nativeSqlResult object
    public static boolean getSubFolders(Connection con, String folderId, 
        nativeSqlResult res, String pre,StringBuffer err) {


    	// Binds the folder ID as the only argument and leaves the open cursor in res for the
    	// caller to read and close.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetSubFolders (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, folderId);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement = s;
			res.m_resSet = rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }


	// returns nativeSqlResult object
    public static boolean getCacheElements(Connection con, String cacheId, String eid, 
        nativeSqlResult res, String pre,StringBuffer err) {


    	// The cache ID binds to index 2 and the element ID to index 3, matching the parameter
    	// order in the call text. The result is handed off open through res.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetCacheObjects (?,?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, cacheId);
            s.setString(3, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement = s;
			res.m_resSet = rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

	// returns nativeSqlResult object
    public static boolean getMigStatus(Connection con, String cclassId, String machineid, 
        nativeSqlResult res, String pre,StringBuffer err) {


    	// The content class ID and the machine ID are bound in that order, and the result is left
    	// open in res for the caller.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetMigStatus(?,?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, cclassId);
            s.setString(3, machineid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement = s;
			res.m_resSet = rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

	// returns nativeSqlResult object
    public static boolean getMigrationElements(Connection con, String beginCond, String endCond, 
        String cclassId, int checkHint, nativeSqlResult res, String pre,
        StringBuffer err) {


    	// The two condition strings, the content class ID and the integer checkHint are bound as
    	// parameters 2 to 5 in call-text order. Swapping two same-typed arguments here changes the
    	// query without any error.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetMigrationObjects (?,?,?,?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, beginCond);
            s.setString(3, endCond);
            s.setString(4, cclassId);
            s.setInt(5, checkHint);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement = s;
			res.m_resSet = rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

	// returns nativeSqlResult object
    public static boolean getElementAttrs(Connection con, String eid, nativeSqlResult res, 
        String pre,StringBuffer err) {


    	// Leaves the element's attribute cursor open in res; the caller closes both the statement
    	// and the result set.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetElementAttrs (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement = s;
			res.m_resSet = rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

	// returns cclass, fsize, cdate (of the first archive row)
    public static boolean getElementCClass(Connection con, String eid, 
        StringBuffer cclass, StringBuffer fsize, StringBuffer cdate, String pre,
        StringBuffer err) {


    	// Reads only the first row of sp_asysGetElementArchives, the function getElementArchives
    	// calls. It takes size, create date and content class from columns 4, 5 and 8 as plain
    	// strings. The date is therefore the driver's text form rather than a calendar-adjusted
    	// timestamp.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetElementArchives (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			if (rs.next()) 
			{
				// StringBuffer.append of a null String adds the text null, so a SQL NULL in column
				// 4 or 5 appears as that word.
				fsize.append(rs.getString(4));
				cdate.append(rs.getString(5));
				String tmp = rs.getString(8);
				// A null content class clears cclass entirely, discarding anything the caller had
				// put there before.
				if( tmp == null ) cclass.setLength(0);
				else cclass.append(tmp.trim());
			}
            // Guarantees fsize is not empty, but only when it was empty on entry. With no archive
            // row, fsize becomes "0" while cdate and cclass stay as they were.
            if( fsize.length() == 0 ) fsize.append("0");
			
            rs.close();
            s.close();
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

	// returns nativeSqlResult object
    public static boolean getElementXRefs(Connection con, String eid, nativeSqlResult res, 
        String pre,StringBuffer err) {


    	// Leaves the cross-reference cursor open in res; closing is the caller's job.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetXRefs (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement = s;
			res.m_resSet = rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

	// returns nativeSqlResult object
    public static boolean getElementsByVol(Connection con, String vid, String eid, 
    	nativeSqlResult res, String pre,StringBuffer err) {


    	// Binds the volume ID and element ID in that order and hands the open cursor to res.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetElemsByVol (?,?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, vid);
            s.setString(3, eid);
            // Statement.setMaxRows sets 100000 as the row limit for result sets this statement
            // produces. It is set before execute so that it is in place when the call runs.
            s.setMaxRows(100000);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement = s;
			res.m_resSet = rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }
	
	// returns attached element secure-class Id by attach Id
    public static boolean getXRefSecureClass(Connection con, String eid, String attachId,
        		StringBuffer sclass, String pre, StringBuffer err) {


    	// Success is judged by the length of sclass after the read, so sclass must be empty on
    	// entry. A non-empty buffer would give true even when no attachment row exists.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetXRefRecord (?,?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.setString(3, attachId);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			if (rs.next()) 
			{
				// Column 1 is trimmed with no null check, so the secure class in the returned row
				// must be non-null.
				sclass.append(rs.getString(1).trim());
			}
			rs.close();
			s.close();
			if( sclass.length() != 0) return true;
			// A missing row is reported through err just as a JDBC failure is, and both return
			// false. Callers can tell them apart only by the message text.
			err.append("Element attachment not found");
			return false;
		}
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
	}

	// returns uData, checkHint 
    public static boolean getElementContentUserData(Connection con, String eid, 
        StringBuffer uData, StringBuffer checkHint, String pre, StringBuffer err) {

		// For every row, appends column 1 (trimmed, skipped when null) to uData and column 2 to
		// checkHint. Several rows therefore concatenate into each buffer with no separator: rows
		// ("a ", 1) and ("b", 2) leave uData "ab" and checkHint "12".
		String d;
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetContentStatusData (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			while (rs.next()) 
			{
				d = rs.getString(1); 
				if( d != null ) uData.append(d.trim());
				// Column 2 is appended as returned, so a SQL NULL becomes the text null.
				checkHint.append(rs.getString(2));
			}
			
            rs.close();
            s.close();
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

	// returns nativeSqlResult object 
	public static boolean getVersion(Connection con, String eid, nativeSqlResult res,
		String pre, StringBuffer err)
	{
		// Hands the element's version cursor to res unread; the caller must close the statement
		// and result set it receives.
		CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetVersion (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement= s;
			res.m_resSet= rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
	}

	// returns nativeSqlResult object
	public static boolean getVersionStatus(Connection con, String eid, nativeSqlResult res,
		String pre, StringBuffer err)
	{
		// Performs the same open hand-off as getVersion, using the version-status function.
		CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetVersionStatus (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement= s;
			res.m_resSet= rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
	}

	// returns nativeSqlResult object
	public static boolean getVersionElements(Connection con, String eid, nativeSqlResult res,
		String pre, StringBuffer err)
	{
		// Performs the same open hand-off as getVersion, using sp_asysGetVersionElement.
		CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetVersionElement (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement= s;
			res.m_resSet= rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}

	}

	// returns nativeSqlResult object
	public static boolean getVersionTree(Connection con, String eid, nativeSqlResult res,
		String pre, StringBuffer err)
	{
		// Performs the same open hand-off as getVersion, using sp_asysGetRevisionDetails.
		CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetRevisionDetails (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement= s;
			res.m_resSet= rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}

	}

	// returns nativeSqlResult object
	public static boolean getVersionHistory(Connection con, String eid, nativeSqlResult res,
		String pre, StringBuffer err)
	{
		// Performs the same open hand-off as getVersion, using sp_asysGetVersionAction.
		CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetVersionAction (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement= s;
			res.m_resSet= rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
	}

	// returns int
    public static int getVersionCnt(Connection con, String elementId, String version,
        String revision, String pre, StringBuffer err) {


        // Follows the same counting rule as getChksumCnt: 0 when the cursor is empty, the last
        // row's column 1 otherwise, and -1 on a SQLException. Version and revision are bound as
        // strings.
        int res= 0;
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetVersionCnt (?,?,?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, elementId);
            s.setString(3, version);
            s.setString(4, revision);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			while( rs.next())
			{
				res = rs.getInt(1);
            }
            rs.close();
            s.close();
            return res;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return -1;
		}
    }

	// returns nativeSqlResult object
	public static boolean getSpecificVersionHistory(Connection con, String eid, String ver, 
			int action, nativeSqlResult res, String pre, StringBuffer err)
	{
		// The element ID and version are bound as strings and the action as an int at index 4. The
		// open result is handed to res for the caller to read and close.
		CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetVerSpecAction (?,?,?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.setString(3, ver);
            s.setInt(4, action);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement= s;
			res.m_resSet= rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
	}


	// returns nativeSqlResult object
    public static boolean getCheckoutTimeouts(Connection con, int now, nativeSqlResult res,
		String pre,StringBuffer err) {


    	// now is bound with setInt, so the caller supplies the time value as an int rather than a
    	// timestamp. The open result is handed to res.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetTimedoutCheckouts (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setInt(2, now);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement= s;
			res.m_resSet= rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

	// returns acl permissions for an element
	public static boolean getACL(Connection con, String eid, nativeSqlResult res, String pre,
		StringBuffer err)
	{
		// Leaves the element's ACL cursor open in res; the caller reads the permission rows and
		// then closes both objects.
		CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetACL (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			res.m_statement= s;
			res.m_resSet= rs;
			return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}

	}

	// returns index Id and criteria
    public static boolean getDynamicContainer(Connection con, String eid, StringBuffer indexId,
		StringBuffer criteria, String pre, StringBuffer err) {


    	// For each row, appends trimmed columns 2 and 3 to indexId and criteria, treating null as
    	// empty. Several rows concatenate with no separator. With no rows, both buffers stay
    	// unchanged and the method still returns true.
    	CallableStatement s= null;
        ResultSet rs= null;
        
        try {
            s = con.prepareCall("{ ? = call " + pre + "sp_asysGetDynamicContainer (?)}");
            s.registerOutParameter(1, nativeSqlPostgreSql.CURSOR);
            s.setString(2, eid);
            s.execute();
            // result set
            rs= (ResultSet) s.getObject(1);
			String tmp;
			while( rs.next())
			{
				tmp = rs.getString(1);
				tmp = rs.getString(2);
				if( tmp == null ) tmp = "";
				indexId.append(tmp.trim());
				tmp = rs.getString(3);
				if( tmp == null ) tmp = "";
				criteria.append(tmp.trim());
            }
            rs.close();
            s.close();
            return true;
        }
		catch (SQLException se) {
			err.append("JDBC Error : " + se.getMessage());
			if (rs != null) { try { rs.close(); } catch(SQLException e) {} }
            if (s != null) { try { s.close(); } catch(SQLException e) {} }
			return false;
		}
    }

}
