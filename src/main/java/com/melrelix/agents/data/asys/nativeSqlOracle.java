/*
 * Runs Oracle stored procedures through JDBC for the agent's element, archive, checksum, version,
 * folder and ACL lookups. Every method builds a "{call <pre>sp_asys...}" statement, binds its
 * inputs in order and registers the last parameter with CURSOR. After execute it reads that
 * parameter back as a ResultSet. Some methods copy the rows into caller-supplied objects or
 * StringBuffers and close everything themselves. The rest store the open statement and ResultSet
 * in a nativeSqlResult, and the caller must read and close them. On SQLException each method
 * appends "JDBC Error : " plus the driver message to err, closes what it opened, and returns
 * false, -1 or null.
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

public class nativeSqlOracle
{
  // Required oracle constants
  public static int CURSOR = -10;
  /**
   * Built once by the static initializer for the zone named in asysAgentData.m_localTime when the
   * class loads. It stays null if that construction throws. The timestamp reads in
   * getElementArchives use getCal() instead of this field.
   */
  public static GregorianCalendar cal;
	static
	{
	  // An exception here, such as a null zone ID, is caught and printed with the agent's current
	  // time, so class loading still succeeds.
	  try
	  {
	    System.out.println("GregorianCalendar initialize for local timezone : " +asysAgentData.m_localTime);
	    cal = new GregorianCalendar(TimeZone.getTimeZone(asysAgentData.m_localTime));
	  }
	  catch (Exception e)
	  {
	    System.err.println(asysAgent.getCurrentTime());
	    e.printStackTrace();
	  }
	}
	
  /**
   * Returns a new calendar on every call, so a call never shares a mutable Calendar with another
   * thread and always uses the current value of m_localTime. TimeZone.getTimeZone gives GMT for an
   * ID it does not recognise. Null is returned only if construction throws, and callers then read
   * timestamps in the JVM default zone.
   */
  private static GregorianCalendar getCal()
  {
    try
    {
      GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(asysAgentData.m_localTime));
      return cal;
    }
    catch (Exception e)
    {
      return null;
    }
  }
	
	//----------Custom Command Method-----------
  
  /**
   * this method will execute the jdbc call to execute a stored proc
   * and fill in the Element's id, description, security class
   * and element class.
   */
  public static boolean getElementRecord(Connection con, String eid,
                                        nativeCmdUsrElement.cElement e, 
                                        String pre, 
                                        StringBuffer err)
  {
    // Declared before the try so the catch block can close whichever of the two was opened before
    // the failure.
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      // The prefix is concatenated directly in front of the procedure name. For example, pre
      // "ASYS." gives "{call ASYS.sp_asysGetElementRecord (?, ?)}", and an empty prefix calls the
      // bare name. Parameter 1 is the element id and parameter 2 is the returned cursor.
      s = con.prepareCall("{call " + pre + "sp_asysGetElementRecord (?, ?)}");
      s.setString(1 ,eid);
      // The out parameter must be registered before execute, otherwise getObject(2) has no value
      // to return.
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);
      // Each row overwrites the same fields, so with several rows the last one wins. With no rows
      // e keeps its previous values and the method still returns true.
      while(rs.next())
      {
        e.m_elementId = rs.getString(1).trim();
        e.m_descr = rs.getString(2);
        e.m_userSClass = rs.getString(3).trim();
        e.m_eClassId = rs.getString(4).trim();
        // Only the description is checked for null. A null description becomes "" so callers can
        // use it without testing it.
        if(e.m_descr == null) e.m_descr = "";
      }
      // On success the cursor and statement are closed here. Nothing is handed back to the caller.
      rs.close();
      s.close();

      return true;
    }
    catch (SQLException se)
    {
      // The message is appended, not assigned, so text the caller already put in err is kept in
      // front of it.
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException ee) {}}
      if (s != null) {try { s.close(); } catch (SQLException ee) {}}
      return false;
    }
  }

  /**
   * this method will execute the jdbc call to execute a stored proc
   * and return the Locations for a ContentObject.
   */
  public static boolean getElementArchives(Connection con, String eid, 
                                           nativeTrans locs, 
                                           String pre, 
                                           StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      // Obtained once per call and used for all three timestamp columns of every row.
      GregorianCalendar cal  = getCal();
      s = con.prepareCall("{call " + pre + "sp_asysGetElementArchives (?, ?)}");
      s.setString(1 ,eid);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);
      nativeTrans.ContentLoc cloc;
      // The location list is replaced before reading, so locations from an earlier call on the
      // same nativeTrans are dropped. With zero rows it stays an empty Vector.
      locs.m_locs = new Vector <nativeTrans.ContentLoc>();
      int pos = 0;
      while(rs.next())
      {
        cloc = locs.newLoc();
// get element_id, volume_id, file_key, file_size, create_date, 
// last_access, content_type, content_class_name, write_date, 
// retention_period, checksum
        cloc.m_elementId = rs.getString(1).trim();
        // Columns 1 to 3 are trimmed. Column 4 is read with getLong, which under JDBC yields 0 for
        // SQL NULL.
        cloc.m_volumeId = rs.getString(2).trim();
        cloc.m_fileKey = rs.getString(3).trim();
        cloc.m_fileSize = rs.getLong(4);
        // Passing the calendar makes the driver interpret the stored date in the m_localTime zone
        // instead of the JVM default. The same choice is repeated for columns 6 and 9.
        if (cal != null)
          cloc.m_createDate = rs.getTimestamp (5, cal);
        else
          cloc.m_createDate = rs.getTimestamp (5);
        
        if (cal != null)
          cloc.m_lastAccess = rs.getTimestamp (6, cal);
        else
          cloc.m_lastAccess = rs.getTimestamp(6);
        
        cloc.m_contentType = rs.getInt(7);
        
        String tmp = rs.getString(8);
        // A null content class becomes "", so m_contentClassId is never null after a successful
        // read.
        if(tmp == null) cloc.m_contentClassId = "";
        else cloc.m_contentClassId = tmp.trim();

        if (cal != null)
          cloc.m_writeDate = rs.getTimestamp(9, cal);
        else
          cloc.m_writeDate = rs.getTimestamp(9);
        
        // getInt returns 0 for a SQL NULL retention period, so 0 cannot be told apart from an
        // absent value. The checksum in column 11 is stored untrimmed and may be null.
        cloc.m_retentionPeriod = rs.getInt(10);
        cloc.m_checksum = rs.getString(11);
        // Records the zero-based row order. For example, the third row returned gets m_loopPos 2.
        cloc.m_loopPos = pos;
        pos++;
      }
      rs.close();
      s.close();

      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }

  /**
   * this method will execute the jdbc call to get the CheckSum
   * info from the DB
   * null is returned in case the element is not found
   * or an exception occurs
   */
  public static String[] getChksum(Connection con, String strArcId,
                            String strChksumVal, String pre, StringBuffer err)
  {
    // Stays null unless the cursor returns at least one row.
    String[] res = null;
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetCheckSum (?,?,?)}");
      s.setString(1 ,strArcId);
      s.setString(2 ,strChksumVal);
      s.registerOutParameter(3, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(3);
      // Only the first row is read. The array holds columns 1 and 2, and either entry may be null.
      if(rs.next())
      {
        res = new String[2];
        res[0] = rs.getString(1);
        res[1] = rs.getString(2);
      }
      rs.close();
      s.close();
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      // Null is returned both here and when no row matched. A caller can tell the two apart only
      // by checking whether err grew.
      return null;
    }
    return res;
  }

  /**
   * this method will execute the jdbc call to check 
   * if a given checksum exists in the DB, based on
   * archive_id, file_key and the chksum-val.
   * -1 is returned in case an exception occurs
   */
  public static int getChksumCnt(Connection con, String strArcId, 
                          String strFileKey, String strChksumVal, 
                          String pre, StringBuffer err)
  {
    // Starting at 0 means an empty cursor is reported as a count of 0.
    int res = 0;
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetCheckSumCnt (?,?,?,?)}");
      s.setString(1 ,strArcId);
      s.setString(2 ,strFileKey);
      s.setString(3 ,strChksumVal);
      s.registerOutParameter(4, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(4);
      // Keeps column 1 of the last row. With a single count row this is that count, so a positive
      // value means the checksum was found for this archive and file key.
      while(rs.next())
      {
        res = rs.getInt(1);
      }
      rs.close();
      s.close();
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      // -1 marks a JDBC failure, so callers must test for a negative value before treating the
      // result as a count.
      return -1;
    }
    return res;
  }

  /**
   * this method will execute the jdbc call to check 
   * if a given checksum exists for other files in the 
   * same element record.
   * -1 is returned in case an exception occurs
   */
  public static int getChksumOtherCnt(Connection con, String strElementId, 
                                      String strArchiveId, String strFileKey,
                                      String strChksumVal, 
                                      String pre, StringBuffer err)
  {
    // Same count pattern as getChksumCnt, but the element id is passed as an extra first parameter
    // ahead of archive, file key and checksum. Result is 0 for no rows and -1 on error.
    int res = 0;
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetCheckSumOtherCnt (?,?,?,?,?)}");
      s.setString(1 ,strElementId);
      s.setString(2 ,strArchiveId);
      s.setString(3 ,strFileKey);
      s.setString(4 ,strChksumVal);
      s.registerOutParameter(5, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(5);
      while(rs.next())
      {
        res = rs.getInt(1);
      }
      rs.close();
      s.close();
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return -1;
    }
    return res;
  }

  /**
   * check if an element is part of another element or 
   * whether another element is part of it.
   * -1 is returned in case an exception occurs
   */
  public static int getBundledCnt(Connection con, String keyVal, 
                                  String strBtwStart, String strBtwEnd, 
                                  String pre, StringBuffer err)
  {
    // Count of bundled relations for keyVal. The two range bounds go to the procedure as strings,
    // so their format is whatever the procedure compares against. Result is 0 for no rows and -1
    // on error.
    int res = 0;
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetBundledCnt (?,?,?,?)}");
      s.setString(1 ,keyVal);
      s.setString(2 ,strBtwStart);
      s.setString(3 ,strBtwEnd);
      s.registerOutParameter(4, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(4);
      while(rs.next())
      {
        res = rs.getInt(1);
      }
      rs.close();
      s.close();
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return -1;
    }
    return res;
  }


  /**
   * Returns the internal static-container content as an open cursor.
   */
  public static boolean getStaticContainerContent(Connection con, String eid, 
                                                  nativeSqlResult res, 
                                                  String pre, StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      // Procedure name ending I. The External variant below calls the one ending E with the same
      // single element-id input.
      s = con.prepareCall("{call " + pre + "sp_asysGetStaticContentI (?,?)}");
      s.setString(1 ,eid);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);

      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;

      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }

  /**
   * Same as getStaticContainerContent but calls the E procedure, and res must be drained and
   * closed the same way.
   */
  public static boolean getStaticContainerContentExternal(Connection con, 
                                                          String eid, 
                                                          nativeSqlResult res, 
                                                          String pre, 
                                                          StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetStaticContentE (?,?)}");
      s.setString(1 ,eid);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);

      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;

      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }
  

  /**
   * Child folders of folderId come back as an open cursor in res. The caller reads and closes it.
   */
  public static boolean getSubFolders(Connection con, String folderId, 
                                      nativeSqlResult res, String pre, 
                                      StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetSubFolders (?,?)}");
      s.setString(1 ,folderId);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);

      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;

      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }
  
  /**
   * Both the cache id and the element id are bound, and the cursor is the third parameter. res
   * owns the statement and cursor afterwards.
   */
  public static boolean getCacheElements(Connection con, String cacheId, 
                                            String eid,
                                            nativeSqlResult res, 
                                            String pre, 
                                            StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetCacheObjects (?,?,?)}");
      s.setString(1 ,cacheId);
      s.setString(2 ,eid);
      s.registerOutParameter(3, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(3);
      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;
      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
 }
	
   /**
     * this method will execute the  stored proc
     * and return the migration status data according to the content class id of the storage tiers 
     * and the asys machine id.
    */
   public static boolean getMigStatus (Connection con, String cclassId, 
                                       String machineid, 
                                       nativeSqlResult res, String pre, 
                                       StringBuffer err)
    {
      CallableStatement s = null;
      ResultSet rs = null;
      try
      {
        // Binds the content class id, then the machine id, then the cursor. The order must match
        // the procedure's parameter list.
        s = con.prepareCall("{call " + pre + "sp_asysGetMigStatus(?,?,?)}");
        s.setString(1 ,cclassId);
        s.setString(2, machineid);
        s.registerOutParameter(3, CURSOR);
        s.execute();
        rs = (ResultSet) s.getObject(3);
        // got data. set it into the resultset.
        res.m_statement = s;
        res.m_resSet = rs;
        return true;
      }
      catch (SQLException se)
      {
        err.append ("JDBC Error : " + se.getMessage());
        if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
        if (s != null) {try { s.close(); } catch (SQLException e) {}}
        return false;
      }
    }

  /**
     * get the elements for migration of a content class
     * within the given begin and end conditions.
    */
   public static boolean getMigrationElements (Connection con, 
                                               String beginCond, 
                                               String endCond, 
                                               String cclassId,
                                               int checkHint, 
                                               nativeSqlResult res, 
                                               String pre, 
                                               StringBuffer err)
    {
      CallableStatement s = null;
      ResultSet rs = null;
      try
      {
        // The begin and end conditions are passed as strings and checkHint as an integer. The
        // cursor is parameter 5, and the caller takes ownership of it through res.
        s = con.prepareCall("{call " + pre + "sp_asysGetMigrationObjects (?,?,?,?,?)}"); 
        s.setString(1 ,beginCond);
        s.setString(2 ,endCond);
        s.setString(3, cclassId);
        s.setInt(4, checkHint);
        s.registerOutParameter(5, CURSOR);
        s.execute();
        rs = (ResultSet) s.getObject(5);
        // got data. set it into the resultset.
        res.m_statement = s;
        res.m_resSet = rs;
        return true;
      }
      catch (SQLException se)
      {
        err.append ("JDBC Error : " + se.getMessage());
        if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
        if (s != null) {try { s.close(); } catch (SQLException e) {}}
        return false;
      }
    }
   
  /**
   * Element attributes come back as an open cursor in res, which the caller must close after
   * reading.
   */
  public static boolean getElementAttrs(Connection con, String eid, 
                                        nativeSqlResult res, String pre, 
                                        StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetElementAttrs (?,?)}");
      s.setString(1 ,eid);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);

      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;

      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }
  
  /**
   * Calls the same archives procedure as getElementArchives but copies only the size, create date
   * and content class of the first row as strings. The values are appended to the caller's
   * buffers, so those buffers should start empty.
   */
  public static boolean getElementCClass(Connection con, String eid, 
                                         StringBuffer cclass, 
                                         StringBuffer fsize, StringBuffer cdate, 
                                         String pre, StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetElementArchives (?, ?)}");
      s.setString(1 ,eid);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);
      // take the first archive record only
      if(rs.next())
      {
        // StringBuffer.append(String) writes "null" for a null value, so a null size or date
        // column appears as the text "null", not as empty.
        fsize.append(rs.getString(4));
        cdate.append(rs.getString(5));
        String tmp = rs.getString(8);
        // A null content class clears the whole buffer, including anything the caller had put
        // there.
        if(tmp == null) cclass.setLength(0);
        else cclass.append(tmp.trim());
      }
      // Reached with an empty buffer only when no archive row exists and fsize started empty. For
      // example, an element with no archives yields fsize "0" while cdate and cclass are
      // unchanged.
      if(fsize.length() == 0) fsize.append("0");
      rs.close();
      s.close();

      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }
  
  
  /**
   * Cross references of the element come back as an open cursor in res, and the caller must close
   * both objects.
   */
  public static boolean getElementXRefs(Connection con, String eid, 
                                        nativeSqlResult res, String pre, 
                                        StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetXRefs (?,?)}");
      s.setString(1 ,eid);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);

      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;

      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }
  /**
   * Lists elements on volume vid, with eid passed as the second input. The cursor is left open in
   * res.
   */
  public static boolean getElementsByVol(Connection con, String vid, 
                                         String eid,  
                                         nativeSqlResult res, String pre, 
                                         StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetElemsByVol (?,?,?)}");
      s.setString(1 ,vid);
      s.setString(2 ,eid);
      s.registerOutParameter(3, CURSOR);
      // Sets a 100000-row limit on the statement before it executes.
      s.setMaxRows(100000);
      s.execute();
      rs = (ResultSet) s.getObject(3);
      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;
      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }
  
  public static boolean getXRefSecureClass(Connection con, String eid, 
                                           String attachId, 
                                           StringBuffer sclass, 
                                           String pre, StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      // Looks up the cross-reference record for the element and attachment pair. Only column 1 of
      // the first row, trimmed, is appended to sclass.
      s = con.prepareCall("{call " + pre + "sp_asysGetXRefRecord (?,?,?)}");
      s.setString(1 ,eid);
      s.setString(2, attachId);
      s.registerOutParameter(3, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(3);
      if(rs.next())
      {
        sclass.append(rs.getString (1).trim());
      }
      rs.close();
      s.close();  
      // Success is judged by the buffer length, not by whether a row was found. If sclass was
      // already non-empty on entry, this returns true even when no row matched.
      if(sclass.length() != 0) return true;
      else
      {
        // Not-found is reported without the "JDBC Error : " prefix, which lets callers tell a
        // missing attachment from a database failure.
        err.append ("Element attachment not found");
        return false;
      }
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }
  
  // get the element userData and check hint
  public static boolean getElementContentUserData(Connection con, String eid, 
                                                  StringBuffer uData, 
                                                  StringBuffer checkHint, 
                                                  String pre, StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetContentStatusData " +
                          "(?, ?)}");
      s.setString(1 ,eid);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);
      while(rs.next())
      {
        String d = rs.getString(1);
        if(d != null) uData.append(d.trim());
        // Column 2 is appended without a null check, so a null hint adds the text "null".
        checkHint.append(rs.getString(2));
      }
      rs.close();
      s.close();
      // Returns true even when the cursor is empty, leaving both buffers as they were.
      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }

  /**
   * get the current version for a versioned element
   */
  public static boolean getVersion (Connection con, String eid, 
                                    nativeSqlResult res, String pre, 
                                    StringBuffer err)
  {
    // The version data for eid is handed to the caller as an open cursor in res.
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetVersion (?,?)}");
      s.setString (1 ,eid);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject (2);
      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;
      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }

  /**
   * get the current version status for a versioned element
   */
  public static boolean getVersionStatus (Connection con, String eid, 
                                          nativeSqlResult res, 
                                          String pre, StringBuffer err)
  {
    // Returns the version-status cursor for eid through res. The caller closes it.
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetVersionStatus (?,?)}");
      s.setString(1 ,eid);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);
      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;
      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }


  /**
   * get the elements per version for a versioned element
   */
  public static boolean getVersionElements (Connection con, String vid, 
                                            nativeSqlResult res, String pre, 
                                            StringBuffer err)
  {
    // Takes a version id, not an element id. The cursor in res lists the elements for that
    // version.
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetVersionElement (?,?)}");
      s.setString(1, vid);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);
      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;
      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }

  /**
   * get the version elements for a versioned element
   */
  public static boolean getVersionTree (Connection con, String vid, 
                                        nativeSqlResult res, 
                                        String pre, StringBuffer err)
  {
    // Calls the revision-details procedure for version id vid and leaves the cursor open in res.
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetRevisionDetails (?,?)}");
      s.setString (1, vid);
      s.registerOutParameter (2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject (2);
      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;
      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }

  /**
   * get the version history for a versioned element
   */
  public static boolean getVersionHistory (Connection con, String vid, 
                                           nativeSqlResult res, 
                                           String pre, StringBuffer err)
  {
    // Calls the version-action procedure, so each row of the cursor in res is one recorded action
    // for vid.
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetVersionAction (?,?)}");
      s.setString(1, vid);
      s.registerOutParameter(2, CURSOR); 
      s.execute();
      rs = (ResultSet) s.getObject(2);
      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;
      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }
  
  
  /**
   * Same count pattern as the checksum counts, keyed by element id, version and revision. It
   * returns 0 when no row comes back, the last row's column 1 otherwise, and -1 on SQLException.
   */
  public static int getVersionCnt (Connection con, String elementId, 
                                   String version, String revision, 
                                   String pre, StringBuffer err)
  {
    int res = 0;
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetVersionCnt (?,?,?,?)}");
      s.setString (1 ,elementId);
      s.setString(2 ,version);
      s.setString(3 ,revision);
      s.registerOutParameter(4, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(4);
      while(rs.next())
      {
        res = rs.getInt(1);
      }
      rs.close();
      s.close();
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return -1;
    }
    return res;
  }
  
  /**
   * Filters history by element, version string and an integer action code, bound in that order
   * ahead of the cursor in parameter 4.
   */
  public static boolean getSpecificVersionHistory (Connection con, 
                                                   String eid, String ver, 
                                                   int action, 
                                                   nativeSqlResult res, 
                                                   String pre, StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetVerSpecAction (?,?,?,?)}");
      s.setString(1, eid);
      s.setString (2, ver);
      s.setInt (3, action);
      s.registerOutParameter(4, CURSOR); 
      s.execute();
      rs = (ResultSet) s.getObject(4);
      // got data. set it into the resultset .
      res.m_statement = s;
      res.m_resSet = rs;
      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }
  
  /**
   * The current time is passed as an int, and the procedure selects the checkouts it considers
   * timed out. The result is an open cursor in res.
   */
  public static boolean getCheckoutTimeouts(Connection con, int now, 
                                            nativeSqlResult res, String pre, 
                                            StringBuffer err)
  {
    CallableStatement s = null;
    ResultSet rs = null;
    try
    {
      s = con.prepareCall("{call " + pre + "sp_asysGetTimedoutCheckouts (?,?)}");
      s.setInt(1, now);
      s.registerOutParameter(2, CURSOR);
      s.execute();
      rs = (ResultSet) s.getObject(2);
      // got data. set it into the resultset.
      res.m_statement = s;
      res.m_resSet = rs;

      return true;
    }
    catch (SQLException se)
    {
      err.append ("JDBC Error : " + se.getMessage());
      if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
      if (s != null) {try { s.close(); } catch (SQLException e) {}}
      return false;
    }
  }  

   /**
    * Access-control rows for eid come back as an open cursor in res, which the caller must read
    * and close.
    */
   public static boolean getACL(Connection con, String eid, 
                                nativeSqlResult res, String pre, StringBuffer err)
    {
      CallableStatement s = null;
      ResultSet rs = null;
      try
      {
        s = con.prepareCall("{call " + pre + "sp_asysGetACL (?,?)}");
        s.setString(1 ,eid);
        s.registerOutParameter(2, CURSOR);
        s.execute();
        rs = (ResultSet) s.getObject(2);
        // got data. set it into the resultset.
        res.m_statement = s;
        res.m_resSet = rs;
        return true;
      }
      catch (SQLException se)
      {
        err.append("JDBC Error : " + se.getMessage());
        if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
        if (s != null) {try { s.close(); } catch (SQLException e) {}}
        return false;
      }
    }
   
    public static boolean getDynamicContainer(Connection con, String eid, 
                                              StringBuffer indexId, 
                                              StringBuffer criteria,
                                              String pre, StringBuffer err)
    {
      CallableStatement s = null;
      ResultSet rs = null;
      try
      {
        s = con.prepareCall("{call " + pre + "sp_asysGetDynamicContainer (?,?)}");
        s.setString(1 ,eid);
        s.registerOutParameter(2, CURSOR);
        s.execute();
        rs = (ResultSet) s.getObject(2);
        String tmp;
        // read the index id and criteria into the buffers.
        while(rs.next())
        {
          // Column 1 is fetched, but its value is replaced on the next line, so only columns 2 and
          // 3 reach the buffers.
          tmp = rs.getString(1);
          tmp = rs.getString(2);
          // Null columns become "" before trimming. With several rows, the index ids and the
          // criteria are each concatenated without a separator.
          if(tmp == null) tmp = "";
          indexId.append(tmp.trim());
          tmp = rs.getString(3);
          if(tmp == null) tmp = "";
          criteria.append(tmp.trim());
        }
        rs.close();
        s.close();
        // Returns true with both buffers unchanged when the container has no row.
        return true;
      }
      catch (SQLException se)
      {
        err.append ("JDBC Error : " + se.getMessage());
        if (rs != null) {try { rs.close(); } catch (SQLException e) {}}
        if (s != null) {try { s.close(); } catch (SQLException e) {}}
        return false;
      }
    }
   


}
