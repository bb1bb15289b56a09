/*
 * Reads records from the asys tables through JDBC, as static helpers that each prepare one
 * parameterized query on a caller-supplied Connection. The load and count methods read their rows
 * at once, copy values into caller-owned objects or StringBuffers, and close the statement and
 * result set before returning. The open methods execute the query and hand the still-open
 * PreparedStatement and ResultSet to a QueryResult, so the caller iterates and must close both. On
 * SQLException every method appends "JDBC Error : " plus the driver message to the error buffer,
 * closes what it opened, and returns false, or -1 for the counts.
 */
package com.melrelix.agents.data.asys;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Holds no fields, so calls share no state beyond the Connection the caller passes; transactions
 * and closing that connection stay with the caller.
 */
public class AsysQueries {

  /**
   * Copies the matching asysElement row into the caller's element object. The loop overwrites the
   * fields once per row, so with several rows the last one wins. With none, element keeps its
   * prior values and the method still returns true, so a caller checking for existence must look
   * at the fields rather than the return value.
   */
  public static boolean loadElement(Connection con, String elementId, ElementData.cElement element, StringBuffer error){
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try{
      // Populating element values.
      pstmt = con.prepareStatement("select ElementId, Descr, UserSClass, EClassId from asysElement where ElementId=?");
      pstmt.setString(1, elementId);
      rs = pstmt.executeQuery();

      // Reading the results from the ResultSet.
      while(rs.next()){
        element.elementId  = rs.getString(1).trim();
        element.descr      = rs.getString(2);
        element.userSClass = rs.getString(3).trim();
        element.eClassId   = rs.getString(4).trim();
        // Descr is the only column here guarded against SQL NULL; it becomes "" so callers can use
        // it without a null check, while the other three columns are trimmed directly.
        if( element.descr == null )
          element.descr = "";
      }
      // Closing here on success frees the cursor before returning; the catch below repeats the
      // closes because an exception skips this line.
      rs.close(); pstmt.close();
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      // Each close sits in its own try so that a failure closing the result set still lets the
      // statement be closed, and close errors never replace the message already appended to error.
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Counts content rows whose FileKey matches the argument as a LIKE pattern, not rows by
   * VolumeId. The value is bound as given, so any % or _ it contains acts as a wildcard. Returns
   * -1 on failure so a real count of 0 stays distinguishable.
   */
  public static int countContentElements(Connection con, String volumeId, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;
    int               count = 0;

    try{
      pstmt = con.prepareStatement("select count(ElementId) from asysContentElement where FileKey like ?");

      pstmt.setString(1, volumeId);

      rs = pstmt.executeQuery();

      // An aggregate without GROUP BY yields one row, so the loop runs once; count stays 0 only if
      // the driver returns no row.
      while (rs.next()) {
        count = rs.getInt(1);
      }

      rs.close();
      pstmt.close();
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return -1;
    }
    return count;
  }

  /**
   * Counts asysVersionElement rows for one element and version. A null or empty revision drops the
   * Revision filter: for version "2" with revision "" every revision of version 2 is counted,
   * while revision "1" counts only rows with Version "2" and Revision "1".
   */
  public static int countVersionElements(Connection con, String elementId, String version, String revision, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;
    int               count = 0;

    try{
      // Two statements with different placeholder counts are needed because the bindings must
      // match the SQL; the shared code after the branch only executes pstmt.
      if (revision == null || revision.length() <= 0) {
        pstmt = con.prepareStatement("select count(ElementId) from asysVersionElement where ElementId=? and Version=?");
        
        pstmt.setString(1, elementId);
        pstmt.setString(2, version);
      }
      else {
        pstmt = con.prepareStatement("select count(ElementId) from asysVersionElement where ElementId=? and Version=? and Revision=?");
        
        pstmt.setString(1, elementId);
        pstmt.setString(2, version);
        pstmt.setString(3, revision);
      }

      rs = pstmt.executeQuery();

      while (rs.next()) {
        count = rs.getInt(1);
      }

      rs.close();
      pstmt.close();
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return -1;
    }
    return count;
  }

  /**
   * Rebuilds archiveList.contentLocs from every asysContentElement row for the element. Each row
   * fills the object returned by archiveList.newContentLoc() in place; nothing in this method adds
   * it to contentLocs, so collecting the locations rests on newContentLoc.
   */
  public static boolean loadContentElement(Connection con, String elementId, ArchiveList archiveList, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try{
      pstmt = con.prepareStatement("select ElementId, VolumeId, FileKey, FileSize, CreateDate, LastAccess, ContentType, ContentClassId, Retention, CheckHint from asysContentElement where ElementId=?");
      pstmt.setString(1, elementId);
      rs = pstmt.executeQuery();
      // The vector is replaced before reading, so an element with no content rows ends with an
      // empty vector rather than the locations from an earlier call.
      archiveList.contentLocs = new Vector<ArchiveList.ContentLoc>();
      while (rs.next()) {
        ArchiveList.ContentLoc contentLoc = archiveList.newContentLoc();
        contentLoc.elementId = rs.getString(1).trim();
        contentLoc.volumeId = rs.getString(2).trim();
        contentLoc.fileKey = rs.getString(3).trim();
        // getInt returns 0 for SQL NULL, so a missing FileSize, ContentType or CheckHint reads as
        // 0, while getDate leaves the date fields null.
        contentLoc.fileSize = rs.getInt(4);
        contentLoc.createDate = rs.getDate(5);
        contentLoc.lastAccess = rs.getDate(6);
        contentLoc.contentType = rs.getInt(7);
        // ContentClassId may be NULL and is stored as "" in that case; the three string columns
        // above are trimmed without a check.
        String ccid = rs.getString(8);
        if (ccid != null)
          contentLoc.contentClassId = ccid.trim();
        else
          contentLoc.contentClassId = "";
        contentLoc.retention = rs.getDate(9);
        contentLoc.checkHint = rs.getInt(10);
      }
      rs.close(); pstmt.close();
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Lists the elements of a static container by joining membership rows in asysStaticContainer to
   * asysElement, in ElementOrder. The inner join drops members whose ContentId has no asysElement
   * row; openMissingStaticContainerElements returns exactly those ids.
   */
  public static boolean openStaticContainerElements(Connection con, String containerId, QueryResult queryResult, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select a.ElementId, a.Descr, a.UserSClass, a.EClassId from asysElement a, asysStaticContainer b where b.ElementId=? and a.ElementId=b.ContentId order by ElementOrder");

      pstmt.setString(1, containerId);

      rs = pstmt.executeQuery();

      // On success nothing is closed here: the QueryResult receives both objects, and the caller
      // must close the result set and statement after reading.
      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Returns the ContentId of each container member that has no asysElement row, in ElementOrder,
   * the complement of openStaticContainerElements for the same container.
   */
  public static boolean openMissingStaticContainerElements(Connection con, String containerId, QueryResult queryResult, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select ContentId from asysStaticContainer where ElementId=? and ContentId not in (select ElementId from asysElement) order by ElementOrder");

      pstmt.setString(1, containerId);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Lists a cache's objects joined to their content rows, giving VolumeId, FileKey and FileSize;
   * objects with no asysContentElement row are left out. Only ElementIds strictly greater than
   * startingElementId are kept, and rows come oldest LastAccess first, not in ElementId order.
   */
  public static boolean openCacheObjects(Connection con, String cacheId, String startingElementId, QueryResult queryResult, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select a.ElementId, VolumeId, FileKey, FileSize from asysCacheObject a, asysContentElement b where CacheId=? and a.ElementId=b.ElementId and a.ElementId > ? order by a.LastAccess");

      pstmt.setString(1, cacheId);
      pstmt.setString(2, startingElementId);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Returns the BeginCond and EndCond rows recorded in asysMigStatus for one content class.
   */
  public static boolean openMigStatus(Connection con, String contentClassId, QueryResult queryResult, StringBuffer error) { 
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select BeginCond, EndCond from asysMigStatus where ContentClassId=?");

      pstmt.setString(1, contentClassId);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Selects content rows in the half-open ElementId range from fromId up to but excluding toId,
   * for one content class and with CheckHint below the given value, in ElementId order; checkHint
   * 3 keeps rows with CheckHint 2 but not 3. Column positions differ from loadContentElement: here
   * GeneralData is 9, CheckHint 10, WriteDate 11 and Retention 12, so readers must index by this
   * select list.
   */
  public static boolean openContentElementsForMigration(Connection con, String fromId, String toId, String contentClassId, int checkHint, QueryResult queryResult, StringBuffer error) { 
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select ElementId, VolumeId, FileKey, FileSize, CreateDate, LastAccess, ContentType, ContentClassId, GeneralData, CheckHint, WriteDate, Retention from asysContentElement where ElementId >= ? and ElementId < ? and ContentClassId=? and CheckHint < ? order by ElementId");

      pstmt.setString(1, fromId);
      pstmt.setString(2, toId);
      pstmt.setString(3, contentClassId);
      pstmt.setInt(4, checkHint);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Returns the name/value attribute rows of one element ordered by AttrName.
   */
  public static boolean openElementAttributes(Connection con, String elementId, QueryResult queryResult, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select ElementId, AttrName, AttrValue from asysElementAttr where ElementId=? order by AttrName");

      pstmt.setString(1, elementId);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  // Load content info for an element.
  public static boolean loadContentInfo(Connection con, String elementId, StringBuffer contentClassId, StringBuffer fileSize, StringBuffer cdate, StringBuffer error){
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try{
      pstmt = con.prepareStatement("select FileSize, CreateDate, ContentClassId from asysContentElement where ElementId=?");
      pstmt.setString(1, elementId);
      rs = pstmt.executeQuery();
      // Only the first matching row is read. Values are appended, so callers should pass empty
      // buffers; a NULL ContentClassId instead clears contentClassId entirely, discarding anything
      // the caller had put there. CreateDate arrives as the driver's string form of the date.
      if( rs.next() ){
        fileSize.append(rs.getString(1));
        cdate.append(rs.getString(2));
        String ccid = rs.getString(3);
        if (ccid == null)
          contentClassId.setLength(0);
        else
          contentClassId.append(ccid.trim());
      }
      // Defaults the size to "0" when nothing was appended, e.g. for an unknown element: fileSize
      // becomes "0", cdate and contentClassId are left as passed, and the method still returns
      // true.
      if( fileSize.length() == 0 )
        fileSize.append("0");
      rs.close(); pstmt.close();
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  // Populate element attachments as QueryResult.
  public static boolean openXRefs(Connection con, String elementId, QueryResult queryResult, StringBuffer error) { 
    PreparedStatement pstmt = null;
    ResultSet         rs = null;
    try{
      // Populate element attachments.
      pstmt = con.prepareStatement("select ElementId, AttachId, Descr, Connect, Content, ContentType, IsRedaction, UserSClass from asysXRef where ElementId=? order by AttachId");
      pstmt.setString(1, elementId);
      rs = pstmt.executeQuery();
      // Attachment rows from asysXRef come ordered by AttachId, each with its description,
      // connection, content, content type, redaction flag and UserSClass.
      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Lists content rows on one volume joined to asysElement for the EClassId, keeping ElementIds
   * greater than startingElementId in ElementId order. Content rows with no asysElement row are
   * left out.
   */
  public static boolean openElementsForVolume(Connection con, String volumeId, String startingElementId, QueryResult queryResult, StringBuffer error) { 
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select a.ElementId, a.VolumeId, a.FileKey, a.FileSize, a.CreateDate, a.LastAccess, a.ContentType, a.ContentClassId, b.EClassId from asysContentElement a, asysElement b where a.VolumeId=? and b.ElementId = a.ElementId and a.ElementId > ? order by a.ElementId");

      pstmt.setString(1, volumeId);
      pstmt.setString(2, startingElementId);
      // The driver returns at most 100000 rows per call and silently drops the rest. Because rows
      // are ordered by ElementId and filtered by ElementId > startingElementId, passing the last
      // ElementId read as the next startingElementId continues where the previous batch stopped.
      pstmt.setMaxRows(100000);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  // Retrieves UserSClass of an element attachment.
  public static boolean loadXRefUserSClass(Connection con, String elementId, String attachId, StringBuffer userSClass, StringBuffer error){
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try{
      pstmt = con.prepareStatement("select UserSClass from asysXRef where ElementId=? and AttachId=?");
      pstmt.setString(1, elementId);
      pstmt.setString(2, attachId);
      rs = pstmt.executeQuery();
      // Only the first row is used, and its UserSClass is trimmed before being appended to the
      // caller's buffer.
      if( rs.next() ){
        userSClass.append(rs.getString(1).trim());
      }
      rs.close(); pstmt.close();
      // An empty buffer after the query is treated as not found: no matching attachment, or a
      // UserSClass that is blank after trimming. Because the value is appended, this check needs
      // the caller to pass an empty buffer.
      if( userSClass.length() == 0 ){
        error.append("Element attachment not found");
        return false;
      }
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Appends GeneralData (trimmed, skipped when NULL) and CheckHint as text for the element. With
   * no matching row both buffers stay as passed and the method returns true; with several rows
   * their values are concatenated.
   */
  public static boolean loadGeneralData(Connection con, String elementId, StringBuffer generalData, StringBuffer checkHint, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select GeneralData, CheckHint from asysContentElement where ElementId=?");

      pstmt.setString(1, elementId);

      rs = pstmt.executeQuery();

      while(rs.next()) {
        String gd = rs.getString(1);
        if (gd != null)
          generalData.append(gd.trim());
        checkHint.append(rs.getString(2));
      }

      rs.close();
      pstmt.close();
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Returns the asysVersion row giving the element's current version, current revision and status.
   */
  public static boolean openVersion(Connection con, String elementId, QueryResult queryResult, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select ElementId, CurrentVersion, CurrentRevision, Status from asysVersion where ElementId=?");

      pstmt.setString(1, elementId);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Returns the per-version status rows of an element ordered by Version, with CheckOut and
   * CheckTimeout.
   */
  public static boolean openVersionStatus(Connection con, String elementId, QueryResult queryResult, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select ElementId, Version, CheckOut, CheckTimeout from asysVersionStatus where ElementId=? order by Version");

      pstmt.setString(1, elementId);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Returns the element's version rows with their CompElement, ordered by Version then Revision,
   * so all revisions of a version come together.
   */
  public static boolean openVersionElements(Connection con, String elementId, QueryResult queryResult, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select ElementId, CompElement, Version, Revision from asysVersionElement where ElementId=? order by Version, Revision");

      pstmt.setString(1, elementId);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Joins each version row of the element to its asysVersionAction rows on ElementId, Version and
   * Revision, keeping only actions whose code is 2, newest Occurred first, with the Actor and time
   * of each.
   */
  public static boolean openCheckedInVersionActions(Connection con, String elementId, QueryResult queryResult, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select a.ElementId, CompElement, a.Version, a.Revision, b.Actor, b.Occurred from asysVersionElement a, asysVersionAction b where a.ElementId=b.ElementId and a.Version=b.Version and a.Revision=b.Revision and a.ElementId=? and b.Action=2 order by b.Occurred desc");

      pstmt.setString(1, elementId);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Returns every action recorded for the element across versions, newest Occurred first.
   */
  public static boolean openVersionActions(Connection con, String elementId, QueryResult queryResult, StringBuffer error) { 
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select ElementId, Version, Revision, Action, Actor, Occurred, Comment from asysVersionAction where ElementId=? order by Occurred desc");

      pstmt.setString(1, elementId);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Narrows the action listing to one version and one action code; all revisions of that version
   * are included, newest first.
   */
  public static boolean openVersionActionsByVersion(Connection con, String elementId, String version, int action, QueryResult queryResult, StringBuffer error) { 
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select ElementId, Version, Revision, Action, Actor, Occurred, Comment from asysVersionAction where ElementId=? and Version=? and Action=? order by Occurred desc");

      pstmt.setString(1, elementId);
      pstmt.setString(2, version);
      pstmt.setInt(3, action);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Finds checkouts whose CheckOut is non-empty and whose CheckTimeout is non-zero and below
   * timeout. With timeout 1000, a row with CheckTimeout 999 is returned while 1000 is not, and
   * rows with CheckTimeout 0 are never returned however large timeout is.
   */
  public static boolean openTimedOutCheckouts(Connection con, int timeout, QueryResult queryResult, StringBuffer error) {
    PreparedStatement pstmt = null;
    ResultSet         rs = null;

    try{
      pstmt = con.prepareStatement("select ElementId, Version, CheckOut, CheckTimeout from asysVersionStatus where CheckOut != '' and CheckTimeout != 0 and CheckTimeout < ?");

      pstmt.setInt(1, timeout);

      rs = pstmt.executeQuery();

      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  // Populate element ACL as QueryResult.
  public static boolean openAdhocAuths(Connection con, String elementId, QueryResult queryResult, StringBuffer error) { 
    PreparedStatement pstmt = null;
    ResultSet         rs = null;
    try{
      // Populate element ACL.
      pstmt = con.prepareStatement("select ElementId, UserRole, Privilege, Descr, PrivilegeType from asysAdhocAuth where ElementId=? order by UserRole");
      pstmt.setString(1, elementId);
      rs = pstmt.executeQuery();
      // Rows come ordered by UserRole, giving the role, privilege, description and privilege type
      // of each entry.
      queryResult.statement = pstmt;
      queryResult.resultSet = rs;
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }

  /**
   * Appends the IndexId and Criteria of the element's dynamic container to the caller's buffers,
   * trimmed, with NULL read as "". No row leaves both buffers unchanged and still returns true;
   * several rows would be concatenated with no separator.
   */
  public static boolean loadDynamicContainer(Connection con, String elementId, StringBuffer index_id, StringBuffer criteria, StringBuffer error) { 
    PreparedStatement pstmt = null;
    ResultSet         rs = null;
    try{
      pstmt = con.prepareStatement("select ElementId, IndexId, Criteria from asysDynamicContainer where ElementId=?");
      pstmt.setString(1, elementId);
      rs = pstmt.executeQuery();
      while( rs.next() ){
        // The ElementId column is read but not used.
        rs.getString(1);
        String aindex_id = rs.getString(2);
        if (aindex_id == null) aindex_id = "";
        index_id.append(aindex_id.trim());
        String acriteria = rs.getString(3);
        if (acriteria == null) acriteria = "";
        criteria.append(acriteria.trim());
      }
      rs.close(); pstmt.close();
    }catch(SQLException se){
      error.append("JDBC Error : "+se.getMessage());
      try{ if( rs != null )rs.close(); }catch(SQLException ignored){}
      try{ if( pstmt != null )pstmt.close(); }catch(SQLException ignored){}
      return false;
    }
    return true;
  }
}
