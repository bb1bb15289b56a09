/*
 * Wraps a set of stored procedures behind static methods. Each method takes an open JDBC
 * connection, a prefix placed before the procedure name in an EXEC call, and a StringBuffer that
 * collects error text. Every method binds its arguments by position and executes the call. It then
 * either copies rows into caller-supplied objects and closes the statement and result set itself,
 * or hands both to a nativeSqlResult for the caller to read and close. SQLException is caught in
 * every method: its message is appended to the error buffer after "JDBC Error : ", any statement
 * or result set already opened is closed, and a failure value (false, null or -1, by return type)
 * is returned. No state is kept between calls, so the methods can be called in any order.
 */
package com.melrelix.agents.data.asys;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The class has no fields, so the connection, prefix and error buffer are passed into every call
 * instead of being held here.
 */
public class nativeSqlAltibase {
    
    /**
     * Fills the caller's element record from the rows returned for one element id. Every row
     * overwrites the same four fields, so the last row wins if several come back. If none come
     * back, the record is left as it was and the method still returns true.
     */
    public static boolean getElementRecord(Connection con,String eid,nativeCmdUsrElement.cElement e, String pre, StringBuffer err)
    {  
       CallableStatement s=null;
       ResultSet rs=null;

       try {
	       s=con.prepareCall("EXEC "+pre+"sp_asysGetElementRecord(?)");
	       s.setString(1,eid);
	       s.execute();
	       rs=s.getResultSet();
	       while (rs.next()) {
		       // Id, secure class and class id are trimmed of surrounding whitespace, while the
		       // description keeps its spacing.
		       e.m_elementId=rs.getString(1).trim();
		       e.m_descr=rs.getString(2);
		       e.m_userSClass=rs.getString(3).trim();
		       e.m_eClassId=rs.getString(4).trim();
			   // A null description becomes an empty string, so later code can read the field
			   // without a null check.
			   if (e.m_descr==null) e.m_descr="";
		   }
	       // On success the result set and statement are closed here. The catch block closes only
	       // what was actually assigned, which covers a failure partway through the try.
	       rs.close(); s.close();
	       return true;
	   }
       catch(SQLException se) {
            // The error text is appended rather than assigned, so messages from earlier calls
            // sharing the same buffer are kept in front of it.
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e1){}
            if (s!=null) try { s.close();} catch(SQLException e1){}
	       return false;
	   }
	}
	
    /**
     * Looks up a checksum by archive id and checksum value and returns the first two string
     * columns of the first row as a two-element array. The result is null both when no row matches
     * and when an SQLException occurs. The two cases differ only in that the error buffer gains
     * text in the second.
     */
    public static String[] getChksum(Connection con, String strArcId, String strChksumVal, String pre, StringBuffer err)
    {
      String [] res=null;
      CallableStatement s=null;
      ResultSet rs=null;
	   
      try
      {	
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetCheckSum(?,?)");
	   s.setString(1,strArcId);
	   s.setString(2,strChksumVal);
	   s.execute();

	   rs=s.getResultSet();
	   // Only the first row is read; any further rows are discarded when the result set is closed.
	   if (rs.next())
	   {
               res=new String[2];
               res[0]=rs.getString(1);
               res[1]=rs.getString(2);
	   }

	   rs.close();
	   s.close();
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return null;
	}
       return res;
    }
    
    /**
     * Returns the integer count reported for an archive id, file key and checksum value. It
     * returns 0 when no row comes back and -1 on an SQLException, so callers can tell an error
     * from a zero count.
     */
    public static int getChksumCnt(Connection con,  String strArcId, String strFileKey, String strChksumVal, String pre, StringBuffer err)
    {
      int res=0;
      CallableStatement s=null;
      ResultSet rs=null;
	   
      try
      {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetCheckSumCnt (?,?,?)");
	   s.setString(1,strArcId);
	   s.setString(2,strFileKey);
	   s.setString(3,strChksumVal);
	   s.execute();
	   rs=s.getResultSet();
			
	   // If several rows come back, each overwrites res, so the value from the last row is
	   // returned.
	   while (rs.next())
	   {
	      res=rs.getInt(1);
          }
	   rs.close();
	   s.close();
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return -1;
	}
	
	return  res;
    }
    
    /**
     * Follows the same count pattern as getChksumCnt, with the element id as an extra first
     * argument. It returns the last row's first column, 0 for no rows and -1 on error.
     */
    public static int getChksumOtherCnt(Connection con, String strElementId, String strArchiveId, String strFileKey, String strChksumVal, String pre, StringBuffer err)
    {
      int res=0;
      CallableStatement s=null;
      ResultSet rs=null;
	   
      try
      {	 
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetCheckSumOtherCnt (?,?,?,?)");
	   s.setString(1,strElementId);
	   s.setString(2,strArchiveId);
	   s.setString(3,strFileKey);
	   s.setString(4,strChksumVal);
	   s.execute();
	   
	   rs=s.getResultSet();
			
	   while (rs.next())
	   {
	      res=rs.getInt(1);
          }
	   rs.close();
	   s.close();
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return -1;
	}
       return res;
    }
    
    /**
     * Returns a count for a key between a start and an end value, using the same convention of 0
     * for no rows and -1 on error.
     */
    public static int getBundledCnt(Connection con, String keyVal, String strBtwStart, String strBtwEnd, String pre, StringBuffer err)
    {
      int res=0;
      CallableStatement s=null;
      ResultSet rs=null;
	  
      try
      {
          // The procedure parameters are bound in a different order from the Java signature: start
          // and end go to positions 1 and 2, and keyVal to position 3. A change on either side
          // must keep this mapping.
          s=con.prepareCall("EXEC "+pre+"sp_asysGetBundledCnt (?,?,?)");
	   s.setString(1,strBtwStart);
	   s.setString(2,strBtwEnd);
	   s.setString(3,keyVal);
	   s.execute();
	   
	   rs=s.getResultSet();
			
	   while (rs.next())
	   {
	      res=rs.getInt(1);
         }
	   rs.close();
	   s.close();
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return -1;
	}
       return res;
    }
	
    /**
     * Loads every archive location row for an element into locs, creating one ContentLoc per row
     * through locs.newLoc() and copying eleven columns into it. Returns true even when no rows
     * come back; then locs.m_locs is a new Vector and newLoc() is never called.
     */
    public static boolean getElementArchives(Connection con, String eid, nativeTrans locs, String pre, StringBuffer err)
    {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {	
          s=con.prepareCall("EXEC "+pre+"sp_asysGetElementArchives(?)");
	   s.setString(1,eid);
	   s.execute();
	   rs=s.getResultSet();
	   // The location list is replaced before any row is read, so entries held earlier in
	   // locs.m_locs are dropped on every call, including one that later fails.
	   locs.m_locs=new Vector<nativeTrans.ContentLoc>();

	   int pos=0;
	   while (rs.next())
	   {
	       nativeTrans.ContentLoc cloc=locs.newLoc();
	       cloc.m_elementId=rs.getString(1).trim();
	       cloc.m_volumeId=rs.getString(2).trim();
	       cloc.m_fileKey=rs.getString(3).trim();
	       // Size and content type are read with getInt, so under JDBC rules a NULL column yields
	       // 0. The timestamp columns can still yield null.
	       cloc.m_fileSize=rs.getInt(4);
	       cloc.m_createDate=rs.getTimestamp(5);
	       cloc.m_lastAccess=rs.getTimestamp(6);
	       cloc.m_contentType=rs.getInt(7);
	       // A null content class becomes an empty string; a non-null one is trimmed like the id
	       // columns.
	       String tmp=rs.getString(8); if (tmp==null) cloc.m_contentClassId=""; else cloc.m_contentClassId=tmp.trim();
	       cloc.m_writeDate=rs.getTimestamp(9);
	       cloc.m_retentionPeriod=rs.getInt(10);
		   cloc.m_checksum=rs.getString(11);
	       // m_loopPos records the zero-based row order, independent of any column value: the
	       // first row gets 0 and the third gets 2.
	       cloc.m_loopPos=pos; pos++;
          }
	   rs.close();
	   s.close();
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
       return true;
    }

    /**
     * Runs the internal static-content query for an element and parks the open statement and
     * result set in res without reading any row. On failure the two assignments are never reached,
     * so res keeps its earlier values and false is returned.
     */
    public static boolean getStaticContainerContent(Connection con, String eid,nativeSqlResult res, String pre, StringBuffer err)
    {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetStaticContentI(?)");
	   s.setString(1,eid);
	   s.execute();
	   rs=s.getResultSet();
		
	   // statement and result set stay open; the caller reads and closes them
	   res.m_statement=s;
	   res.m_resSet=rs;
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
   	return true;
    }

    /**
     * Counterpart of getStaticContainerContent that calls the external-content procedure. The same
     * handoff applies, so the caller must close res.m_resSet and res.m_statement when done.
     */
    public static boolean getStaticContainerContentExternal(Connection con, String eid,nativeSqlResult res, String pre, StringBuffer err) {
        CallableStatement s=null;
        ResultSet rs=null;
       try
       {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetStaticContentE (?)");
	   s.setString(1,eid);
	   s.execute();
	   rs=s.getResultSet();
		
	   res.m_statement=s;
	   res.m_resSet=rs;
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
    return true;
}

    /**
     * Hands back the open result of the sub-folder query for folderId; the caller reads the rows
     * and owns closing them.
     */
    public static boolean getSubFolders(Connection con,String folderId,nativeSqlResult res, String pre, StringBuffer err)
    {
        CallableStatement s=null;
        ResultSet rs=null;

       try {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetSubFolders(?)");
	   s.setString(1,folderId);
	   s.execute();
	   rs=s.getResultSet();
		
	   res.m_statement=s;
	   res.m_resSet=rs;
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
    	return true;
    }

    /**
     * Binds the cache id first and the element id second, then passes the open result through res
     * like the other deferred queries.
     */
    public static boolean getCacheElements(Connection con, String cacheId, String eid,nativeSqlResult res, String pre, StringBuffer err)
    {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetCacheObjects (?,?)");
	   s.setString(1,cacheId);
	   s.setString(2,eid);
           s.execute();
	   rs=s.getResultSet();

	   res.m_statement=s;
	   res.m_resSet=rs;
      }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
    return true;
    }
	
    /**
     * Returns the migration status rows for a content class id and machine id through res, leaving
     * statement and result set open for the caller.
     */
    public static boolean getMigStatus(Connection con, String cclassId, String machineid,nativeSqlResult res, String pre, StringBuffer err) {
       CallableStatement s=null;
       ResultSet rs=null;

       try {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetMigStatus(?,?)");
	   s.setString(1,cclassId);
	   s.setString(2,machineid);
	   s.execute();
	   rs=s.getResultSet();
		
	   res.m_statement=s;
	   res.m_resSet=rs;
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
    	return true;
    }

	/**
	 * Binds the begin condition, end condition, content class id and an integer check hint, in
	 * that order. The open result is handed to res unread.
	 */
	public static boolean getMigrationElements(Connection con, String beginCond, String endCond, String cclassId, int checkHint, nativeSqlResult res, String pre, StringBuffer err)
    {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetMigrationObjects (?,?,?,?)");
	   s.setString(1,beginCond);
	   s.setString(2,endCond);
	   s.setString(3,cclassId);
	   s.setInt(4,checkHint);
           s.execute();
	   rs=s.getResultSet();
	   
	   res.m_statement=s;
	   res.m_resSet=rs;
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
    return true;
    }

    /**
     * Passes the attribute rows for one element back through res unread.
     */
    public static boolean getElementAttrs(Connection con, String eid, nativeSqlResult res, String pre, StringBuffer err) {
    	CallableStatement s=null;
    	ResultSet rs=null;
    	try {
    		s=con.prepareCall("EXEC "+pre+"sp_asysGetElementAttrs (?)");
    		s.setString(1,eid);
    		s.execute();
    		rs=s.getResultSet();
    		res.m_statement=s;
    		res.m_resSet=rs;
    	}
    	catch(SQLException se) {
    		err.append("JDBC Error : "+se.getMessage());
    		if (rs!=null) try { rs.close();} catch(SQLException e){}
    		if (s!=null) try { s.close();} catch(SQLException e){}
    		return false;
    	}
    	return true;
    } 
	
    /**
     * Safe null-handling for the content class column.
     */
    public static boolean getElementCClass(Connection con, String eid, StringBuffer cclass, StringBuffer fsize, StringBuffer cdate, String pre, StringBuffer err) {
       // Calls the same element-archives procedure as getElementArchives but reads only its first
       // row. Size comes from column 4 and creation date from column 5, both as strings, and the
       // content class from column 8. Values are appended to the caller's buffers rather than
       // replacing what they hold.
       CallableStatement s=null;
       ResultSet rs=null;

       try {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetElementArchives (?)");
	   s.setString(1,eid);
	   s.execute();
	   rs=s.getResultSet();
	   
	   if (rs.next()) {
	       fsize.append(rs.getString(4));
	       cdate.append(rs.getString(5));
	       // A null content class clears the buffer entirely, while a non-null one is trimmed and
	       // appended, so the two branches treat any existing buffer content differently.
	       String tmp=rs.getString(8); if (tmp==null) cclass.setLength(0); else cclass.append(tmp.trim());
	   }
            // If no row comes back and the caller passed an empty size buffer, the size defaults
            // to "0"; cdate and cclass stay as passed in.
            if (fsize.length()==0) fsize.append("0");
	    rs.close();	s.close();
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
    return true;
    }


    /**
     * Cross-reference rows for one element are handed back open through res.
     */
    public static boolean getElementXRefs(Connection con, String eid, nativeSqlResult res, String pre, StringBuffer err)
    {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
          s=con.prepareCall("EXEC "+pre+"sp_asysGetXRefs (?)");
	  s.setString(1,eid);
          s.execute();
	  rs=s.getResultSet();
	   
	  res.m_statement=s;
	  res.m_resSet=rs;
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
	return true;
    }

    /**
     * Fetches the elements stored on one volume, bound as volume id then element id, and hands the
     * open result to res.
     */
    public static boolean getElementsByVol(Connection con, String vid, String eid, nativeSqlResult res, String pre, StringBuffer err)
    {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetElemsByVol (?,?)");
	    s.setString(1,vid);
	    s.setString(2,eid);
	    // setMaxRows caps the rows the driver returns from this statement at 100000; under JDBC,
	    // rows past the cap are dropped without an error.
	    s.setMaxRows(100000); // allow large result sets

	    s.execute();
	   rs=s.getResultSet();
	   
	   res.m_statement=s;
	   res.m_resSet=rs;
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
	return true;
    }

    /**
     * Looks up the secure class of one attachment of an element. Returns true only when sclass is
     * non-empty after the read, so the caller is expected to pass an empty buffer. When no row
     * matches, it appends "Element attachment not found" to err and returns false.
     */
    public static boolean getXRefSecureClass(Connection con, String eid, String attachId, StringBuffer sclass, String pre, StringBuffer err) {
       CallableStatement s=null;
       ResultSet rs=null;
       
       try {
	    s=con.prepareCall("EXEC "+pre+"sp_asysGetXRefRecord (?,?)");
	    s.setString(1,eid);
	    s.setString(2,attachId);
	    s.execute();
	   rs=s.getResultSet();

	   if (rs.next()) sclass.append(rs.getString(1).trim());
	   rs.close();
	   s.close();
	   // Statement and result set are closed before the outcome is decided, so both the found and
	   // the not-found paths leave nothing open.
	   if (sclass.length()!=0) return true;
       	   err.append("Element attachment not found");
	   return false; 
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
    }

    /**
     * Collects content status data for an element. Column 1 is trimmed and appended to uData when
     * it is not null, and column 2 is appended to checkHint.
     */
    public static boolean getElementContentUserData(Connection con, String eid, StringBuffer uData, StringBuffer checkHint, String pre, StringBuffer err)
    {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetContentStatusData (?)");
	    s.setString(1,eid);
	    s.execute();
	   rs=s.getResultSet();

	   // Every row is appended with no separator, and the method does not limit the row count. For
	   // example, two rows holding "ab" and "cd" in column 1 leave uData as "abcd".
	   while (rs.next()) {
	       String d=rs.getString(1); if (d!=null) uData.append(d.trim());
	       checkHint.append(rs.getString(2));
	   }
	   rs.close();
	   s.close();
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}

    return true;
    }

    /**
     * Version rows for one element are passed back open through res for the caller to read and
     * close.
     */
    public static boolean getVersion(Connection con, String eid, nativeSqlResult res, String pre, StringBuffer err) {
       CallableStatement s=null;
       ResultSet rs=null;

       try {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetVersion (?)");
	   s.setString(1,eid);
	   s.execute();
	   rs=s.getResultSet();
	   
	   res.m_statement=s;
	   res.m_resSet=rs;
      }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
	
    	return true;
    }

    /**
     * Uses the same deferred pattern for the version status procedure.
     */
    public static boolean getVersionStatus(Connection con, String eid, nativeSqlResult res, String pre, StringBuffer err) {
       CallableStatement s=null;
       ResultSet rs=null;

       try {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetVersionStatus (?)");
	   s.setString(1,eid);
	   s.execute();
	   rs=s.getResultSet();
	   
	   res.m_statement=s; 
	   res.m_resSet=rs;
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
	return true;
    }

    /**
     * Uses the same deferred pattern for the version element procedure. A false return with err
     * filled means res was not assigned by this call.
     */
    public static boolean getVersionElements(Connection con, String eid, nativeSqlResult res, String pre, StringBuffer err) {
       CallableStatement s=null;
       ResultSet rs=null;

       try {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetVersionElement (?)");
	   s.setString(1,eid);
	   s.execute();
	   rs=s.getResultSet();

	   res.m_statement=s; 
	   res.m_resSet=rs;
       }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
	return true;
    }

    /**
     * Passes the revision-detail rows for an element back open through res.
     */
    public static boolean getVersionTree(Connection con, String eid, nativeSqlResult res, String pre, StringBuffer err) {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetRevisionDetails (?)");
	   s.setString(1,eid);
	   s.execute();
	   rs=s.getResultSet();
	   
	   res.m_statement=s;
	   res.m_resSet=rs;
      }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
	return true;
    }

    /**
     * Passes the version action rows for an element back open through res.
     */
    public static boolean getVersionHistory(Connection con, String eid,nativeSqlResult res, String pre, StringBuffer err) {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetVersionAction (?)");
	   s.setString(1,eid);
	   s.execute();
	   rs=s.getResultSet();
	   
	   res.m_statement=s;
	   res.m_resSet=rs;
      }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
	return true;
    }

    /**
     * Counts the rows matching an element id, version and revision. Returns the first column of
     * the last row, 0 when none come back and -1 on an SQLException.
     */
    public static int getVersionCnt(Connection con, String elementId, String version, String revision, String pre, StringBuffer err) {
       int res=0;

       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetVersionCnt (?,?,?)");
	   s.setString(1,elementId);
	   s.setString(2,version);
	   s.setString(3,revision);
	   s.execute();
	   rs=s.getResultSet();
	   
	   while (rs.next()) res=rs.getInt(1);
	   rs.close();
	   s.close();
      }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return -1;
	}
    return res;
    }

    /**
     * Binds the element id, the version string and an integer action code, then hands the open
     * result to res like the other history queries.
     */
    public static boolean getSpecificVersionHistory(Connection con, String eid, String ver, int action, nativeSqlResult res, String pre, StringBuffer err) {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetVerSpecAction (?,?,?)");
	   s.setString(1,eid);
	   s.setString(2,ver);
	   s.setInt(3,action);
	   s.execute();
	   rs=s.getResultSet();
	   
	   res.m_statement=s; 
	   res.m_resSet=rs;
      }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
	return true;
    }

    /**
     * Passes now unchanged as an int parameter and returns the open result of timed-out checkouts
     * through res.
     */
    public static boolean getCheckoutTimeouts(Connection con, int now, nativeSqlResult res, String pre, StringBuffer err)
    {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
	   s=con.prepareCall("EXEC "+pre+"sp_asysGetTimedoutCheckouts (?)");
	   s.setInt(1,now);
	   s.execute();
	   rs=s.getResultSet();
	   
	   res.m_statement=s; 
	   res.m_resSet=rs;
      }
       catch(SQLException se) {
            err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
	return true;
    }

    /**
     * Returns the access-control rows for an element through res, open and unread.
     */
    public static boolean getACL(Connection con, String eid, nativeSqlResult res, String pre, StringBuffer err) {
    CallableStatement s=null;
    ResultSet rs=null;

    try
    {
       s=con.prepareCall("EXEC "+pre+"sp_asysGetACL (?)");
       s.setString(1,eid);
       s.execute();
       rs=s.getResultSet();
       
       res.m_statement=s;
       res.m_resSet=rs;
   }
   catch(SQLException se) {
        err.append("JDBC Error : "+se.getMessage()); 
        if (rs!=null) try { rs.close();} catch(SQLException e){}
        if (s!=null) try { s.close();} catch(SQLException e){}
	   return false;
	}

	return true;
    }


    /**
     * Reads the index id and criteria of a dynamic container from columns 2 and 3 of each row.
     * Nulls become empty strings, and values are trimmed before they are appended.
     */
    public static boolean getDynamicContainer(Connection con, String eid, StringBuffer indexId, StringBuffer criteria, String pre, StringBuffer err)
    {
       CallableStatement s=null;
       ResultSet rs=null;

       try
       {
           s=con.prepareCall("EXEC "+pre+"sp_asysGetDynamicContainer (?)");
	   s.setString(1,eid);
	   s.execute();
	   rs=s.getResultSet();
	  
	   // Each row is appended to the caller's buffers with no separator, so several rows would
	   // give joined index ids and joined criteria.
	   while (rs.next())
	   {
	      String tmp=rs.getString(1); 
	      tmp=rs.getString(2); if (tmp==null) tmp=""; indexId.append(tmp.trim());
	      tmp=rs.getString(3); if (tmp==null) tmp=""; criteria.append(tmp.trim());
          }
	   rs.close();
	   s.close();
       }
       catch(SQLException se) {
	       err.append("JDBC Error : "+se.getMessage()); 
            if (rs!=null) try { rs.close();} catch(SQLException e){}
            if (s!=null) try { s.close();} catch(SQLException e){}
	       return false;
	}
	return true;
    }
}
