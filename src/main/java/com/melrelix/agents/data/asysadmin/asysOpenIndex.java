/*
 * Keeps an in-memory cache of the open indexes of one engine by joining header rows from a master
 * database (asysIndexes) with detail rows, fields and links read from a second database. It then
 * answers admin and user listing requests from that cache. Every public operation except
 * deleteIndex and the setters first calls cacheSet, which loads everything through cache on the
 * first call, or after setCache clears the flag, and returns NEEDCON when a connection is missing.
 * Changes are written to the database first, and the in-memory objects change only when the SQL
 * succeeds. Each such change removes the stored snapshot of the affected index, so makeSnapshot
 * rebuilds it on its next call. The inner classes are non-static, so they share the outer
 * prefixes, SQL dialect settings and snapshot map.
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

// Holds in memory all data about
// sysadmin open indexes, which
// indexes are available for administrator
// which for users, etc.
public class asysOpenIndex
{
   /**
    * Selects which asysIndexes rows cache loads and is written into new and updated header rows.
    * It is read only during a load, so changing it after the cache is filled has no effect until
    * setCache forces a reload.
    */
   private String       m_engineId = "";

   /**
    * Return codes of the public int operations. OK means the cache is ready and the work
    * succeeded. NEEDCON means a connection required for this call was null. DBERROR means a
    * statement failed or the index id was not found, with the reason appended to err.
    */
   public static final int OK = 0;
   public static final int NEEDCON = 1;
   public static final int DBERROR = 2;

   /**
    * Set true only at the end of a complete load in cache. cacheSet uses it to decide whether a
    * reload, and therefore both connections, are needed.
    */
   private boolean      m_indexsCached = false;
   /**
    * IndexClass headers in list order, which drives the row order of the admin and user listings.
    * Loading fills it sorted by IndexId, and createIndex keeps it sorted ignoring case.
    */
   private Vector       m_indexVector = new Vector();
   /**
    * IndexId to IndexClass lookup, holding the same objects as m_indexVector.
    */
   private Hashtable    m_indexs = new Hashtable();
   /**
    * IndexId to OpenIndexClass lookup for the detail rows, with each object carrying its fields
    * and links.
    */
   private Hashtable    m_openIndexs = new Hashtable();
   /**
    * IndexId to the indexSnapshot built by makeSnapshot. An entry is reused until any change to
    * that index removes it.
    */
   private Hashtable    m_snapShots = new Hashtable();
   /**
    * Dialect settings passed to buildSql for statements on the detail database. The
    * m_isMasterUnicode and m_masterDbType pair below does the same for the master database.
    */
   private boolean      m_isUnicode = false;
   private int          m_dbType = 1; 
   private boolean      m_isMasterUnicode = false;
   private int          m_masterDbType = 1; 
   /**
    * Prepended to every detail table name (asysOpenIndex, asysOpenIndexFields,
    * asysOpenIndexLinks).
    */
   private String       m_prefix = "";
   /**
    * Prepended to the master table name asysIndexes.
    */
   private String       m_mprefix = "";

   /**
    * Sets the SQL build options for both databases. Call it before the first load, because the
    * prefixes and dialect are built into every statement text when that statement is made.
    */
   public void setUnicode(boolean isUnicode, int dbType,
   																	String prefix,
   																	boolean isMasterUnicode, int masterDbType,
                        										String mprefix)
   {
   	m_isUnicode = isUnicode;
   	m_dbType = dbType;
   	m_prefix = prefix;
   	m_isMasterUnicode = isMasterUnicode;
   	m_masterDbType = masterDbType;
   	m_mprefix = mprefix;
   }

   /**
    * Loads the whole cache in two phases. First it reads all headers of m_engineId from the master
    * database. Then, for each header, it queries asysOpenIndex on the detail database and reads
    * that index's fields and links. On SQLException the message is appended to err and false is
    * returned, leaving the flag false.
    */
   private boolean cache(Object mastercon, Object con, StringBuffer err)
   {
      Connection  mdbcon = (Connection) mastercon;
      Connection  dbcon = (Connection) con;

      Statement      s;
      ResultSet      rs;
      IndexClass     ic;
      OpenIndexClass oic;

      // The flag is cleared before any reading, so a load that fails partway is still seen as
      // unloaded and the next cacheSet call retries it.
      m_indexsCached = false;
      m_indexVector.clear();
      m_indexs.clear();
      
      try {
         // Read index headers from master db for
         // this engine
         s = mdbcon.createStatement();
         // %s is filled by setParms and formatted by buildSql for the master dialect. The ordering
         // by IndexId gives m_indexVector its initial sorted order.
         asysSqlUtils su = new asysSqlUtils("select * from "+m_mprefix+"asysIndexes where EngineId=%s order by IndexId");
         su.setParms(m_engineId);
         rs = s.executeQuery(su.buildSql(m_isMasterUnicode, m_masterDbType));
         while (rs.next()) {
            ic = new IndexClass();
            ic.readDb(rs);
            m_indexVector.addElement(ic);
            // The key is the trimmed id set by readDb, so later lookups must use ids without
            // surrounding blanks.
            m_indexs.put(ic.m_IndexId,ic);
         }
         rs.close();
         s.close();

         // Issues one detail query per header. A header with no asysOpenIndex row gets no
         // OpenIndexClass entry, and later lookups for that id report it as not found.
         for (int i=0; i<m_indexVector.size(); ++i) {
            ic = (IndexClass) m_indexVector.elementAt(i);
            
            s = dbcon.createStatement();
            su = new asysSqlUtils("select * from "+m_prefix+"asysOpenIndex where IndexId=%s");
            su.setParms(ic.m_IndexId);
            rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
            while (rs.next()) {
               oic = new OpenIndexClass();
               oic.readDb(rs);
               m_openIndexs.put(oic.m_IndexId, oic);
               // Reads the fields (ordered by ColOrder) and links of this index on the same detail
               // connection.
               oic.readDetails(dbcon);
            }
            rs.close();
            s.close();
         }
         m_indexsCached = true;
      } catch (SQLException se) {
         err.append("JDBC error :: "+se.getMessage());
         return false;
      }
      return true;
   }

   /**
    * Removes an index from both databases. The cached snapshot is dropped first. Four statements
    * then run on the detail database: links where this index is the source, links where it is the
    * target, its fields, and its asysOpenIndex row. The master header row is deleted last.
    */
   private boolean deleteDb(Connection mcon, 
                            Connection con,
                            String id,
                            StringBuffer err)
   {
      m_snapShots.remove(id);

      asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysOpenIndexLinks where IndexId=%s");
      su.setParms(id);
      String sql1 = su.buildSql(m_isUnicode, m_dbType);

      su = new asysSqlUtils("delete from "+m_prefix+"asysOpenIndexLinks where LinkIndexId=%s");      
      su.setParms(id);
      String sql2 = su.buildSql(m_isUnicode, m_dbType);

      su = new asysSqlUtils("delete from "+m_prefix+"asysOpenIndexFields where IndexId=%s");
      su.setParms(id);
      String sql3 = su.buildSql(m_isUnicode, m_dbType);

      su = new asysSqlUtils("delete from "+m_prefix+"asysOpenIndex where IndexId=%s");      
      su.setParms(id);
      String sql4 = su.buildSql(m_isUnicode, m_dbType);

      su = new asysSqlUtils("delete from "+m_mprefix+"asysIndexes where IndexId=%s");
      su.setParms(id);
      String sql5 = su.buildSql(m_isMasterUnicode, m_masterDbType);
      
      // Each statement runs as a separate update. The chain stops at the first failure, whose
      // message is in err, and the remaining statements are not run.
      boolean ret = executeSql(con, sql1, err);
      if (ret) ret = executeSql(con, sql2, err); 
      if (ret) ret = executeSql(con, sql3, err); 
      if (ret) ret = executeSql(con, sql4, err); 
      if (ret) ret = executeSql(mcon, sql5, err); 
      return ret;
   }


   /**
    * Only stores the id and does not reset the cache. Call setCache afterwards if a load has
    * already happened.
    */
   public void setEngineId(String engineId)
   {
      m_engineId = engineId;
   }


   // Returns admin security class for 
   // given open index.
   public synchronized String getAdminSClass(Object con, Object mcon, String id, StringBuffer err)
   {
   	  String sret = "";
      int ret = cacheSet((Connection) mcon, (Connection) con, err);
      if (ret == OK) {
         IndexClass ic = (IndexClass) m_indexs.get(id);
         if (ic == null) {
         	err.append("Index "+id+" not found");
         } else {
         	sret = ic.m_AdminSClass;
      	 }
      }
      return sret; 
   }

   	
   // Updates resultSet with all open indexs
   // for this engine.
   public synchronized int getAdminResults(Object con, Object mcon, asysParmResult res, StringBuffer err)
   {
   	  int ret = cacheSet((Connection) mcon, (Connection) con, err);
   	  if (ret == OK) {
     	 res.getColumnList().setValues("INDEXID","DESCR","USERSCLASS","ADMINSCLASS",
                                      "USERTABLE","HASELEMENTS","HASDUPS","SECURECOLUMN",
                                      "IMODULE","SMODULE","INDEXTYPE","ELEMENTYPE","STATUS");
         res.getColumnClass().setValues("","","","","","","","","","","","","");
         for (int i=0; i<m_indexVector.size(); ++i) {
             IndexClass ic = (IndexClass) m_indexVector.elementAt(i);
             asysParmVector row = new asysParmVector();
             ic.updateResAdminRow(row);
             OpenIndexClass oic = (OpenIndexClass) m_openIndexs.get(ic.m_IndexId); 
             oic.updateResAdminRow(row);
             res.add(row);
         }
       }
       return ret;
   }
   
   
   // Adds new open index.
   // If con or mcon null need to recache.
   public synchronized int createIndex(Object con,Object mcon,
                                       String id, String descr, String userSClass, String adminSClass,
                                       String table,int hasElements,int hasDups, String secureCol,
                                       String iModule, String sModule, 
                                       int type, int etype, StringBuffer err)
   {
   	  
   	  if (con == null || mcon == null) return NEEDCON;

   	  int ret = cacheSet((Connection) mcon, (Connection) con, err);
      if (ret == OK) {
        IndexClass     ic = new IndexClass();
      
        if (!ic.addDb((Connection) mcon, id,descr,m_engineId,
                                                  userSClass, adminSClass, err)) return DBERROR;

        OpenIndexClass oic = new OpenIndexClass();
        if (!oic.addDb((Connection) con, id,table,hasElements,hasDups,secureCol,
                                              iModule,sModule,type,etype,0,err)) return DBERROR;

        m_indexs.put(id,ic);
      	boolean inserted = false;
      	// Inserts before the first id that sorts after the new one, ignoring case. For example,
      	// with A and C present, adding b compares A to b (negative), then C to b (positive),
      	// giving A, b, C. If no id sorts after, the loop ends and the header is appended.
      	for (int i=0; i<m_indexVector.size(); ++i) {
      	   IndexClass tst = (IndexClass) m_indexVector.elementAt(i);
      	   int compare = tst.m_IndexId.compareToIgnoreCase(ic.m_IndexId);
      	   if (compare>0) {
      		  m_indexVector.insertElementAt(ic,i);
              inserted = true;
              break;
           }
      	}
      	if (!inserted) m_indexVector.addElement(ic);
        
      	// The new OpenIndexClass starts with empty field and link lists, matching a detail row
      	// that has no children yet.
      	m_openIndexs.put(id,oic);
      }
      return ret;
   }

   // Updates an existing open index. 
   public synchronized int updateIndex(Object con, Object mcon,
                                       String id, String descr, String userSClass, String adminSClass,
                                       String table,int hasElements,int hasDups, String secureCol, String iModule,
                                       String sModule, int type, int etype, StringBuffer err)
   {
      if (con == null || mcon == null) return NEEDCON;

   	  int ret = cacheSet((Connection) mcon, (Connection) con, err);
      if (ret == OK) {
       	IndexClass ic = (IndexClass) m_indexs.get(id);
       	if (ic == null) {
       	    err.append("Index "+id+" not found");
            ret = DBERROR;
       	} else if (!ic.updateDb((Connection) mcon,id,descr,m_engineId,userSClass,adminSClass,err)) {
    		ret = DBERROR;
       	} else {
       		OpenIndexClass oic = (OpenIndexClass) m_openIndexs.get(id);
       		if (!oic.updateDb((Connection) con,id,table,hasElements,hasDups,secureCol,
                                    iModule,sModule,type,etype,0,err)) {
       			ret = DBERROR;
       		}
       	}
      }
      return ret;
   }


   // Deletes given open index.
   public synchronized int deleteIndex(Object con, Object mcon, String id, StringBuffer err)
   {
      int ret = OK;
      
      if (con == null || mcon == null) return NEEDCON;
   	  
      if (!deleteDb((Connection) mcon, (Connection) con, id, err)) {
    	ret = DBERROR;
      } else {
        m_indexs.remove(id);
        m_openIndexs.remove(id);
      	for (int i=0; i<m_indexVector.size(); ++i) {
       	   IndexClass ic = (IndexClass) m_indexVector.elementAt(i);
       	   if (ic.m_IndexId.equals(id)) {
       		  m_indexVector.removeElementAt(i);
       		  break;
       	   }
      	}
      }
   	  
   	  return ret;
   }


   // Enables/disables given open index
   public synchronized int enableIndex(Object con, Object mcon,
                                       String id, int enable, StringBuffer err)
   {
      if (con == null) return NEEDCON;

      int ret = cacheSet((Connection) mcon, (Connection) con, err);
      if (ret == OK) {
      	OpenIndexClass oic = (OpenIndexClass) m_openIndexs.get(id);
      	if (oic == null) {
      		err.append("Index "+id+" not found");
            ret = DBERROR;
       	} else if (!oic.enable((Connection) con,enable,err)) {
           	ret = DBERROR;
       	}
      }
      return ret;
   }
   
      
   // Gets all fields for given index
   public synchronized int getFieldResults(String id, Object con, Object mcon, 
                                           asysParmResult res, StringBuffer err)
   {
      int ret = cacheSet((Connection) mcon, (Connection) con, err);
      if (ret == OK) {
        IndexClass ic = (IndexClass) m_indexs.get(id);
        OpenIndexClass oi = (OpenIndexClass) m_openIndexs.get(id);
        if (oi == null || ic == null) {
        	err.append("OpenIndex "+id+" not found");
        	return DBERROR;
        }
        oi.addResAdminFields(ic.m_AdminSClass, res);
      }      
      return ret;
   }


   // Adds a field for index
   public synchronized int addIndexField(Object con, Object mcon,
                                         String id, String col, String descr, 
                                         String typeId, String userSClass, int colorder, 
                                         StringBuffer err)
   {
      if (con == null) return NEEDCON;

      int ret = cacheSet((Connection) mcon, (Connection) con, err);
      if (ret == OK) {
      	OpenIndexClass oic = (OpenIndexClass) m_openIndexs.get(id);
      	if (oic == null) {
      		err.append("Index "+id+" not found");
            ret = DBERROR;
       	} else if (!oic.addField((Connection) con, col ,descr, typeId, userSClass, colorder, err)) {
           	ret = DBERROR;
     	}
      }
      return ret;
   }

   
   // Deletes a field for an index
   public synchronized int deleteIndexField(Object con, Object mcon,
                                            String id, String col, StringBuffer err)
   {
      if (con == null) return NEEDCON;

      int ret = cacheSet((Connection) mcon, (Connection) con, err);
      if (ret == OK) {
      	OpenIndexClass oic = (OpenIndexClass) m_openIndexs.get(id);
      	if (oic == null) {
      		err.append("Index "+id+" not found");
            ret = DBERROR;
       	} else if (!oic.removeField((Connection) con, col, err)) {
           	ret = DBERROR;
     	}
      }
      return ret;
   }

   
   // Updates a field order for an index
   public synchronized int updateIndexFieldOrder(Object con, Object mcon,
                                                 String id, String col, int direction, StringBuffer err)
   {
      if (con == null) return NEEDCON;

      int ret = cacheSet((Connection) mcon, (Connection) con, err);
      if (ret == OK) {
      	OpenIndexClass oic = (OpenIndexClass) m_openIndexs.get(id);
      	if (oic == null) {
      		err.append("Index "+id+" not found");
            ret = DBERROR;
       	} else if (!oic.changeFieldOrder((Connection) con, col, direction, err)) {
           	ret = DBERROR;
     	}
      }
      return ret;
   }


   // Updates a field for an index
   public synchronized int updateIndexField(Object con, Object mcon,
                                            String id, String col, String descr, 
                                            String typeId, String userSClass, StringBuffer err)
   {
      if (con == null) return NEEDCON;

      int ret = cacheSet((Connection) mcon, (Connection) con, err);
      if (ret == OK) {
      	OpenIndexClass oic = (OpenIndexClass) m_openIndexs.get(id);
      	if (oic == null) {
      		err.append("Index "+id+" not found");
            ret = DBERROR;
       	} else if (!oic.updateField((Connection) con, col ,descr, typeId, userSClass, err)) {
           	ret = DBERROR;
     	}
      }
      return ret;
   }

   
   // Gets all links for given index
   public synchronized int getLinkResults(String id, Object con, Object mcon, 
                                          asysParmResult res, StringBuffer err)
   {
      int ret = cacheSet((Connection) mcon, (Connection) con, err);
      if (ret == OK) {
        IndexClass ic = (IndexClass) m_indexs.get(id);
        OpenIndexClass oi = (OpenIndexClass) m_openIndexs.get(id);
        if (oi == null || ic == null) {
            err.append("OpenIndex "+id+" not found");
            return DBERROR;
        }
        oi.addResAdminLinks(ic.m_AdminSClass, res);
      }
      return ret;
   }

   
   // Makes sure open index table is loaded into memory
   // and create an index descripton.
   // No need for DB during search.
   public synchronized indexSnapshot makeSnapshot(Object mcon, Object con,
   						 							   			  String indexId, StringBuffer err)
    {
       indexSnapshot ret = null;
       int cache = cacheSet((Connection) mcon, (Connection) con, err);

       if (cache == OK) {
    	  IndexClass     ic = (IndexClass) m_indexs.get(indexId);
    	  OpenIndexClass oi = (OpenIndexClass) m_openIndexs.get(indexId);
    	  if (oi == null || ic == null) {
    		  err.append("Index "+indexId+" not found");
    	  } else {
    		   ret = (indexSnapshot) m_snapShots.get(indexId);
    		   if (ret == null) {
              ret = new indexSnapshot();
              
              ret.m_IndexId = ic.m_IndexId;
              ret.m_UserSClass = ic.m_UserSClass;

              ret.m_UserTable  = oi.m_UserTable;
              ret.m_HasElements = oi.m_HasElements;
              ret.m_HasDuplicates = oi.m_HasDuplicates;
              ret.m_SecureColumn = oi.m_SecureColumn;
              ret.m_IndexValidationModule = oi.m_IndexValidationModule;
              ret.m_SearchValidationModule = oi.m_SearchValidationModule;
              ret.m_ElementType = oi.m_ElementType;
    			  	
              // New parallel vectors, where entry i of each describes the same field and the order
              // is the m_fields order (ColOrder). For example, fields X then Y give cols [X, Y]
              // with their type ids and security classes at the same positions.
              ret.m_fieldCols = new Vector();
              ret.m_fieldTypeIds = new Vector();
              ret.m_fieldSClasses = new Vector();
              for (int i=0; i<oi.m_fields.size(); ++i) {
            	 IndexFieldClass ifc = (IndexFieldClass) oi.m_fields.elementAt(i);
            	 ret.m_fieldCols.addElement(ifc.m_UserColumn);
            	 ret.m_fieldTypeIds.addElement(ifc.m_FieldTypeId);
            	 ret.m_fieldSClasses.addElement(ifc.m_UserSClass);
    		  }
              m_snapShots.put(indexId,ret);
           }
    	  }
      }
      return ret;
   }
   


   // Gets User List of enabled indexes.
   // if type ==  2 gets indexes of type 2 and type 1
   // if type == -1 gets all indexes
   // else         gets only that type of index.
   public synchronized int getUserResults(Object con, Object mcon,
                                          int type,
                                          String engineId,
                                          asysParmResult res, StringBuffer err)
   {
   	  int ret = cacheSet((Connection) mcon, (Connection) con, err);
   	  if (ret == OK) {
   	     res.getColumnList().setValues("INDEXID","FULLID","DESCR","USERSCLASS","ENGINEID",
                                          "HASELEMENTS","HASDUPS","ELEMENTYPE","STATUS",
                                          "INDEXTYPE");
         res.getColumnClass().setValues("","","","","","","","","");

         for (int i=0; i<m_indexVector.size(); ++i) {
         	IndexClass ic = (IndexClass) m_indexVector.elementAt(i);
         	OpenIndexClass oic = (OpenIndexClass) m_openIndexs.get(ic.m_IndexId);
         	if (oic != null && ((type == -1) || 
         		   (type == 2    && oic.m_IndexType == 1) ||
         		   (                oic.m_IndexType  == type))) {
             if (oic.m_Status == 1) {      		 
         	 	  asysParmVector row = new asysParmVector();
         	 	  ic.updateResUserRow(row, engineId);
         	 	  oic.updateResUserRow(row);
         	 	  res.add(row);
             }
            }
         }
   	  }
   	  return ret;
   }


   // Returns the fields of a User index
   public synchronized int getUserFieldResults(Object con, Object mcon,
                                               String indexId, 
                                               asysParmResult res, StringBuffer err)
   {
   	  int ret = cacheSet((Connection) mcon, (Connection) con, err);
   	  if (ret == OK) {
	     OpenIndexClass oic = (OpenIndexClass) m_openIndexs.get(indexId);
	     if (oic == null) {
	    	 err.append("Index "+indexId+" not found");
	         ret = DBERROR;
	     } else {
	 		 oic.addResUserFields(res);
	     }
   	  }
      return ret;
   }
   

   // Returns vector of snapshots for all open indexes that have elements
   public synchronized Vector getAllUserElementTables(Object con, Object mcon, StringBuffer err)
   {
   	  Vector vret = null;
      int ret = cacheSet((Connection) mcon, (Connection) con, err);
      if (ret == OK) {
    	  vret = new Vector();
    	  
       	  Enumeration e = m_openIndexs.elements();
       	  while (e.hasMoreElements()) {
       		  OpenIndexClass oic = (OpenIndexClass) e.nextElement();
       		  if (oic.m_HasElements == 1) {
   	              indexSnapshot ss = new indexSnapshot();
   	              ss.m_IndexId = oic.m_IndexId;
   	              ss.m_UserTable = oic.m_UserTable;
   	              ss.m_HasElements = oic.m_HasElements;
   	              ss.m_HasDuplicates = oic.m_HasDuplicates;
   	              ss.m_fieldCols = new Vector();
   	              ss.m_fieldTypeIds = new Vector();
   	              for (int i=0; i<oic.m_fields.size(); ++i) {
   	            	 IndexFieldClass ifc = (IndexFieldClass) oic.m_fields.elementAt(i);
   	            	 ss.m_fieldCols.addElement(ifc.m_UserColumn);
   	            	 ss.m_fieldTypeIds.addElement(ifc.m_FieldTypeId);
   	              }
   	              vret.addElement(ss);
       		  }
       	  }
      }
   	  return vret;
   }
   
   
   /**
    * Connections are checked only when a load is needed, so once the cache is loaded, calls with
    * null connections still return OK. DBERROR leaves the reason from cache in err.
    */
   private int cacheSet(Object mastercon, Object con, StringBuffer err)
   {
      if (!m_indexsCached) {
         if (con == null || mastercon == null) return NEEDCON;
         if (!cache(mastercon,con,err)) return DBERROR;
      }
      return OK;
   }


   // Clears cache, so that indexes can be 
   // re-read from database for next operation
   public void setCache()
   {
      m_indexsCached = false;
   }

   
   /**
    * Runs one update statement and returns true on success. On SQLException it appends "JDBC error
    * :: " and the message to err and returns false. The affected row count is not checked, so a
    * statement matching no rows still counts as success.
    */
   private boolean executeSql(Connection con, String sql, StringBuffer err)
   {
      Statement s;
      
      try {
         s = con.createStatement();
         s.executeUpdate(sql);
         s.close();
         return true;
      } catch (SQLException se) {
    	 err.append("JDBC error :: "+se.getMessage());
         return false;
      }
   }


   /////////////////////////////////////////////////////////////////////
   // Class defining open indexes as stored in master DB
   /////////////////////////////////////////////////////////////////////
   public class IndexClass
   {
   	   /**
   	    * Header row of asysIndexes. All values except the id can be rewritten through updateDb.
   	    */
   	   public String       m_IndexId = "";
       public String       m_Descr = "";
       public String       m_EngineId = "";
       public String       m_UserSClass = "";
       public String       m_AdminSClass = "";

       /**
        * Inserts a header whose values must follow the table's column order: id, description,
        * engine, user class, admin class. The object's fields are set only when the insert
        * succeeds.
        */
       public boolean addDb(Connection con, String id,
                            String descr, String engine,
                            String userSClass, String adminSClass, StringBuffer err)
       {
          boolean ret;
          asysSqlUtils su = new asysSqlUtils("insert into "+m_mprefix+"asysIndexes values (%s,%s,%s,%s,%s)");
          su.setParms(id,descr,engine,userSClass,adminSClass);
          String sql = su.buildSql(m_isMasterUnicode, m_masterDbType);
          ret = executeSql(con,sql,err);
          if (ret) {
             m_IndexId      = id;
             m_Descr        = descr;
             m_EngineId     = engine;
             m_UserSClass   = userSClass;
             m_AdminSClass  = adminSClass;
          }
          return ret;
       }

       /**
        * Updates the header keyed by id. On success it drops the snapshot, which copies the user
        * security class, and then updates the fields in memory.
        */
       public boolean updateDb(Connection con,String id,
                               String descr, String engine,
                               String userSClass, String adminSClass, StringBuffer err)
       {
           boolean ret;
           asysSqlUtils su = new asysSqlUtils("update "+m_mprefix+"asysIndexes set Descr=%s, EngineId=%s, UserSClass=%s, AdminSClass=%s where IndexId=%s");
           su.setParms(descr,engine,userSClass,adminSClass,id);
           String sql = su.buildSql(m_isMasterUnicode, m_masterDbType);
           ret = executeSql(con,sql,err);
           if (ret) {
              m_snapShots.remove(m_IndexId);
              
              m_Descr = descr;
              m_EngineId = engine;
              m_UserSClass = userSClass;
              m_AdminSClass = adminSClass;
           }
           return ret;
       }

       /**
        * Trims every string column, so ids read here match ids compared elsewhere without trailing
        * blanks.
        */
       public void readDb(ResultSet rs) throws SQLException
       {
           m_IndexId     = rs.getString("IndexId").trim();
           m_Descr       = rs.getString("Descr").trim();
           m_EngineId    = rs.getString("EngineId").trim();
           m_UserSClass  = rs.getString("UserSClass").trim();
           m_AdminSClass = rs.getString("AdminSClass").trim();
       }
       
       /**
        * Row layout: an empty string and the admin security class, then the values for INDEXID,
        * DESCR, USERSCLASS and ADMINSCLASS.
        */
       public void updateResAdminRow(asysParmVector row)
       {
      	  // INDEXID, DESCR, USERSCLASS, ADMINSCLASS
          row.setValues("",m_AdminSClass,m_IndexId,m_Descr,m_UserSClass,m_AdminSClass);
       }

       /**
        * FULLID joins the engine id, index id and the literal DEF with double colons. For example,
        * engine E1 and index IX give E1::IX::DEF.
        */
       public void updateResUserRow(asysParmVector row, String engineId)
       {
      	  // INDEXID, FULLID, DESCR, USERSCLASS, ENGINEID
          row.setValues("",m_UserSClass, m_IndexId, engineId+"::"+m_IndexId+"::DEF", m_Descr, m_UserSClass,engineId);
       }
   }


   //////////////////////////////////////////////////////////////////////
   // Class defining indexes as stored in IX tables
   //////////////////////////////////////////////////////////////////////
   public class OpenIndexClass
   {
      // User visible fields
      public String          m_IndexId       = "";
      /**
       * Detail values of one index from asysOpenIndex. The snapshots copy the table, both flags,
       * the secure column, the validation modules and the element type.
       */
      public String          m_UserTable     = "";
      public int             m_HasElements   = 0;
      public int             m_HasDuplicates = 0;
      public String          m_SecureColumn = "";
      /**
       * The two module names are null until addDb or readDb sets them, and readDb turns a null
       * column into an empty string.
       */
      public String          m_IndexValidationModule;
      public String          m_SearchValidationModule;
      /**
       * Compared against the type argument of getUserResults.
       */
      public int             m_IndexType = 0;
      public int             m_ElementType = 0;
      /**
       * Only rows with 1 are listed to users. enable sets it and createIndex starts it at 0.
       */
      public int             m_Status = 0;
       
      
      // Add a new open index to DB
      public boolean addDb(Connection con, String id,
                           String userTable,int hasElements,int hasDuplicates, String secureColumn,
                           String iModule, String sModule, 
                           int indexType, int elementType, int status, StringBuffer err)
      {
         boolean ret;
         // Ten positional values in table column order. The %d placeholders are given decimal
         // strings made with Integer.toString.
         asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysOpenIndex values (%s,%s,%d,%d,%s,%s,%s,%d,%d,%d)");
         su.setParms(id,userTable,Integer.toString(hasElements),Integer.toString(hasDuplicates),secureColumn,iModule,sModule,
                                    Integer.toString(indexType),Integer.toString(elementType),Integer.toString(status));
         String     sql = su.buildSql(m_isUnicode, m_dbType);
         ret = executeSql(con, sql, err);
         
         if (ret) {
            m_IndexId       = id;
            m_UserTable     = userTable;
            m_HasElements   = hasElements;
            m_HasDuplicates = hasDuplicates;
            m_SecureColumn  = secureColumn;
            m_IndexValidationModule = iModule;
            m_SearchValidationModule = sModule;
            m_IndexType = indexType;
            m_ElementType = elementType;
            m_Status = status;
         }
         return ret;
      }


      // Update pre-existing open index
      public boolean updateDb(Connection con, String id,
                              String userTable,int hasElements,int hasDuplicates, String secureColumn,
                              String iModule, String sModule, 
                              int indexType, int elementType, int status, StringBuffer err)
      {
         boolean ret;
         // Status is not among the updated columns, so the status argument is ignored and m_Status
         // stays as it was.
         asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysOpenIndex set UserTable=%s, HasElements=%d, HasDuplicates=%d, SecureColumn=%s, IndexValidationModule=%s, SearchValidationModule=%s, IndexType=%d, ElementType=%d where IndexId=%s");
         su.setParms(userTable,Integer.toString(hasElements),Integer.toString(hasDuplicates),secureColumn,iModule,sModule,
                                    Integer.toString(indexType),Integer.toString(elementType),id);
         String sql = su.buildSql(m_isUnicode, m_dbType);
         ret = executeSql(con,sql,err);
         
         if (ret) {
        	// The snapshot copies several of these values, so it is dropped before the fields
        	// change.
        	m_snapShots.remove(m_IndexId);
        	
        	m_UserTable      = userTable;
            m_HasElements    = hasElements;
            m_HasDuplicates  = hasDuplicates;
            m_SecureColumn   = secureColumn;
            m_IndexValidationModule = iModule;
            m_SearchValidationModule = sModule;
            m_IndexType = indexType;
            m_ElementType = elementType;
         }
         return ret;
      }


      // Enable open index
      public boolean enable(Connection con, int enable, StringBuffer err)
      {
    	 boolean ret;
         // Writes the raw enable value as Status. Only 1 makes the index visible in user listings.
         asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysOpenIndex set Status=%d where IndexId=%s");
         su.setParms(Integer.toString(enable),m_IndexId);
         String sql = su.buildSql(m_isUnicode, m_dbType);
         ret = executeSql(con,sql,err);
         
         if (ret) {
        	m_snapShots.remove(m_IndexId);
            m_Status          = enable;
         }
         return ret;
      }
      
      
      // Read open index back from DB
      public void readDb(ResultSet rs) throws SQLException
      {
         m_IndexId       = rs.getString("IndexId").trim();
         m_UserTable     = rs.getString("UserTable").trim();
         m_HasElements   = rs.getInt("HasElements");
         m_HasDuplicates = rs.getInt("HasDuplicates");
         // These three columns may be null in the database and are normalized at the end of this
         // method, while the other string columns are trimmed directly.
         m_SecureColumn  = rs.getString("SecureColumn");
         m_IndexValidationModule = rs.getString("IndexValidationModule");
         m_SearchValidationModule = rs.getString("SearchValidationModule");
         m_IndexType     = rs.getInt("IndexType");
         m_ElementType   = rs.getInt("ElementType");
         m_Status        = rs.getInt("Status");
         if (m_SecureColumn == null) m_SecureColumn = ""; else m_SecureColumn = m_SecureColumn.trim();
         if (m_IndexValidationModule == null) m_IndexValidationModule = ""; else m_IndexValidationModule = m_IndexValidationModule.trim();
         if (m_SearchValidationModule == null) m_SearchValidationModule = ""; else m_SearchValidationModule = m_SearchValidationModule.trim();
      }
      
      
      // Read all index fields of this open index from db
      public Vector m_fields = new Vector();
      /**
       * m_fields holds IndexFieldClass entries in ColOrder order, and that position drives the
       * snapshot vectors and reorderFields. m_links holds IndexLinkClass entries in read order.
       */
      public Vector m_links  = new Vector();
      
      /**
       * Appends to m_fields and m_links without clearing them. Cache calls it once on each freshly
       * built OpenIndexClass.
       */
      public void readDetails(Connection con) throws SQLException
      {
         Statement s;
         ResultSet rs;
         IndexFieldClass f;
         IndexLinkClass  l;

         s = con.createStatement();
         asysSqlUtils su = new asysSqlUtils("select * from "+m_prefix+"asysOpenIndexFields where IndexId=%s order by ColOrder");
         su.setParms(m_IndexId);
         rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
         while (rs.next()) {
            f = new IndexFieldClass();
            f.readDb(rs);
            m_fields.addElement(f);         	
         }
         rs.close();
         s.close();
         
         s = con.createStatement();
         su = new asysSqlUtils("select * from "+m_prefix+"asysOpenIndexLinks where IndexId=%s");         
         su.setParms(m_IndexId);
         rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
         while (rs.next()) {
            l = new IndexLinkClass();
            l.readDb(rs);
            m_links.addElement(l);         	
         }
         rs.close();
         s.close();
      }


      //////////////////////////////  GET ALL USER INDEX INFO   ///////////////////////////////////

      public void updateResUserRow(asysParmVector row)
      {
      	 // HASELEMENTS, HASDUPLICATES, ELEMENTYPE, STATUS, INDEXTYPE
         row.setValues(Integer.toString(m_HasElements),
        		       Integer.toString(m_HasDuplicates),
        		       Integer.toString(m_ElementType),
        		       Integer.toString(m_Status),
        		       Integer.toString(m_IndexType));
      }


      //////////////////////////////  GET ALL ADMIN INDEX INFO   /////////////////////////////////

      public void updateResAdminRow(asysParmVector row)
      {
      	 // USERTABLE, HASELEMENTS, HASDUPLICATES, SECURECOLUMN, INDEXVALIDATIONMODULE, SEARCHVALIDATIONMODULE, INDEXTYPE, ELEMENTTYPE, STATUS
         row.setValues(m_UserTable,
        		       Integer.toString(m_HasElements),
        		       Integer.toString(m_HasDuplicates),
        		       m_SecureColumn,
					   m_IndexValidationModule,
					   m_SearchValidationModule,
        		       Integer.toString(m_IndexType),
        		       Integer.toString(m_ElementType),
        		       Integer.toString(m_Status));
      }
      
      
      //////////////////////////////  GET ALL ADMIN FIELD INFO  ///////////////////////////////////
      
      public void addResAdminFields(String adminSClass, asysParmResult res)
      {
    	  // INDEXID, USERCOLUMN, DESCR, FIELDTYPEID, USERSCLASS
    	  res.getColumnList().setValues("INDEXID","USERCOLUMN","DESCR","FIELDTYPEID","USERSCLASS");
    	  // Five named columns with empty classes. Each row below adds an empty string and the
    	  // given admin security class before the five values.
    	  res.getColumnClass().setValues("","","","","");
    	  
          for (int i=0; i<m_fields.size(); ++i) {
            IndexFieldClass fc = (IndexFieldClass) m_fields.elementAt(i);
            asysParmVector row = new asysParmVector();
            row.setValues("",adminSClass,fc.m_IndexId,fc.m_UserColumn,fc.m_Descr,fc.m_FieldTypeId,fc.m_UserSClass);
            res.add(row);
          }    	     	  
      }

      /**
       * Row layout: an empty string and the field security class, then type id, column,
       * description, the security class again and a fixed "0".
       */
      public void addResUserFields(asysParmResult res)
      {
          for (int i=0; i<m_fields.size(); ++i) {
            asysParmVector row = new asysParmVector(); 	  
        	IndexFieldClass fc = (IndexFieldClass) m_fields.elementAt(i);
        	row.setValues("",fc.m_UserSClass,fc.m_FieldTypeId,fc.m_UserColumn,fc.m_Descr,fc.m_UserSClass, "0");
        	res.add(row);
          }
      }

      
       
      //////////////////////////////  ADD/UPDATE FIELD   /////////////////////////////////

      // When colorder == 0 field goes to last column
      public boolean addField(Connection con, String col, String descr, 
                              String typeId, String userSClass, 
                              int colorder, StringBuffer err)
      {
    	 // Decides the field's position. colorder counts from 1, and 0 or any value past the end
    	 // appends. For example, with 3 fields, 0 or 5 inserts ColOrder 4 with no renumbering. A
    	 // value of 2 inserts at list position 1 and then rewrites ColOrder 1 to 4 for all fields,
    	 // so the second row briefly shares number 2 until reorderFields runs.
    	 boolean ret;
    	 boolean needReorder = true;
    	 
    	 if (colorder == 0 || colorder > m_fields.size()) {
    		 colorder = m_fields.size() + 1;
    		 needReorder = false;
     	 }
    	 
         IndexFieldClass fc = new IndexFieldClass();
         ret = fc.addDb(con,m_IndexId,col,descr,typeId, userSClass, colorder, err);
         if (ret) {
        	if (needReorder) {
           	    m_fields.insertElementAt(fc,colorder - 1);
           		ret = reorderFields(con, err);
           	} else {
           		m_fields.addElement(fc);
            }
         }
         
         // Removed whether or not the insert succeeded.
         m_snapShots.remove(m_IndexId);
         return ret;
      }

      
      /**
       * Matches the column name exactly. If no field matches, nothing is written and true is
       * returned.
       */
      public boolean updateField(Connection con, String col, String descr, 
                                 String typeid, String userSClass, StringBuffer err)
      {
    	  boolean ret = true;
    	  
    	  for (int i=0; i<m_fields.size(); ++i) {
    		IndexFieldClass fc = (IndexFieldClass) m_fields.elementAt(i);
    		if (fc.m_UserColumn.equals(col)) {
    		   ret = fc.updateDb(con,descr,typeid, userSClass,err);
    		   break;
    		}
    	  }
    	  
          m_snapShots.remove(m_IndexId);
    	  return ret;
      }


      //////////////////////////////  REMOVE/REORDER FIELD   /////////////////////////////////
      
      public boolean removeField(Connection con, String col, StringBuffer err)
      {
    	// Deletes the database row first. Only on success is the field removed from m_fields and
    	// the remaining fields renumbered. For example, removing the second of four leaves
    	// ColOrder 1, 2, 3 with no gap.
    	boolean ret;
        asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+"asysOpenIndexFields where IndexId=%s and UserColumn=%s");
    	su.setParms(m_IndexId,col);
    	String sql = su.buildSql(m_isUnicode, m_dbType);
        ret = executeSql(con, sql, err);
        
        if (ret) {
           for (int i=0; i<m_fields.size(); ++i) {
            IndexFieldClass fc = (IndexFieldClass) m_fields.elementAt(i);
            if (fc.m_UserColumn.equals(col)) {
               m_fields.removeElementAt(i);
               ret = reorderFields(con, err);
               break;
            }
           }
        }
        m_snapShots.remove(m_IndexId);
        return ret;
      }
      

      // direction == 1 moves the field one position left, anything else one position right
      public boolean changeFieldOrder(Connection con, String col, int direction, StringBuffer err)
      {
      	// Moves the field one slot. Direction 1 moves it toward position 0, and any other value
      	// moves it toward the end. A move past either end does nothing and returns true; otherwise
      	// every field is renumbered. For example, moving the third of three with direction 1 makes
      	// the order A, C, B with ColOrder 1, 2, 3.
      	boolean ret = true;

        for (int i=0; i<m_fields.size(); ++i) {
        	IndexFieldClass fc = (IndexFieldClass) m_fields.elementAt(i);
        	if (fc.m_UserColumn.equals(col)) {
        		if (direction == 1) {
        			if (i>0) {
        				m_fields.removeElementAt(i);
        				m_fields.insertElementAt(fc,i-1);
        				ret = reorderFields(con, err);
        			}
        		} else {
        			if (i<m_fields.size()-1) {
        				m_fields.removeElementAt(i);
        				m_fields.insertElementAt(fc,i+1);
        				ret = reorderFields(con, err);
        			}
        		}
        		break;
        	}
        }
        m_snapShots.remove(m_IndexId);
      	return ret;
      }
      

      /**
       * Rewrites ColOrder as position plus one for every field, one UPDATE per field keyed by
       * index id and column. It stops at the first failure, so rows and m_ColOrder values before
       * that point hold the new numbers while later ones keep the old ones.
       */
      public boolean reorderFields(Connection con, StringBuffer err)
      {
    	boolean ret = true;
        asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysOpenIndexFields set ColOrder=%d where IndexId=%s and UserColumn=%s");
       	for (int i=0; i<m_fields.size(); ++i) {
      	   String sql;
      	   IndexFieldClass ifc = (IndexFieldClass) m_fields.elementAt(i);
      	   su.setParms(Integer.toString(i+1),ifc.m_IndexId,ifc.m_UserColumn);
      	   sql = su.buildSql(m_isUnicode, m_dbType);
      	   ret = executeSql(con,sql,err);
      	   if (!ret) break;
      	   ifc.m_ColOrder = i+1;
      	}
      	return ret;
      }
     
     
      //////////////////////////  ADD/REMOVE LINKED FIELDS   /////////////////////////////////
      
      public void addResAdminLinks(String adminSClass, asysParmResult res)
      {
    	  // INDEXID, SRCFIELDLIST, DSTFIELDLIST, LINKTYPE, LINKINDEX
    	  res.getColumnList().setValues("INDEXID","SRCFIELDS","DSTFIELDS","LINKTYPE","LINKINDEX");
    	  // Five named columns with empty classes. Each row adds an empty string and the admin
    	  // security class before the values.
    	  res.getColumnClass().setValues("","","","","");

          for (int i=0; i<m_links.size(); ++i) {
            IndexLinkClass lc = (IndexLinkClass) m_links.elementAt(i);
            asysParmVector row = new asysParmVector();
            // The link type is sent as its decimal string.
            row.setValues("",adminSClass,lc.m_IndexId,lc.m_SrcFieldList,lc.m_DstFieldList,Integer.toString(lc.m_LinkType),lc.m_LinkIndexId);
            res.add(row);
          }    	     	  
      }
   }

   /////////////////////////////////////////////////////////////////////
   // Class defining fields as stored in db
   /////////////////////////////////////////////////////////////////////
   public class IndexFieldClass
   {
   	  /**
   	   * Field row of asysOpenIndexFields, identified by IndexId together with UserColumn.
   	   */
   	  public String       m_IndexId = "";
      public String       m_UserColumn = "";
      public String       m_Descr = "";
      public String       m_FieldTypeId = "";
      public String       m_UserSClass = "";
      public int          m_ColOrder = 0;

      /**
       * Inserts six positional values: id, column, description, type id, security class and
       * ColOrder. On success the object takes these values and the index's snapshot is dropped.
       */
      public boolean addDb(Connection con, String id,
                           String userColumn, String descr, 
                           String fieldTypeId, String userSClass, int colOrder, StringBuffer err)
      {
         boolean ret;
         asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysOpenIndexFields values (%s,%s,%s,%s,%s,%d)");
         su.setParms(id,userColumn,descr,fieldTypeId,userSClass,Integer.toString(colOrder));
         String sql = su.buildSql(m_isUnicode, m_dbType);
         ret = executeSql(con, sql, err);
         if (ret) {
            m_IndexId       = id;
            m_UserColumn     = userColumn;
            m_Descr         = descr;
            m_FieldTypeId   = fieldTypeId;
            m_UserSClass    = userSClass;
            m_ColOrder      = colOrder;
            m_snapShots.remove(m_IndexId);
         }
         return ret;
      }
      
      /**
       * The key comes from this object's own IndexId and UserColumn, so the column name is never
       * changed here.
       */
      public boolean updateDb(Connection con, String descr, 
                              String typeid, String userSClass, StringBuffer err)
      {
         boolean ret;
         asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysOpenIndexFields set Descr=%s, FieldTypeId=%s, UserSClass=%s where IndexId=%s and UserColumn=%s");
         su.setParms(descr, typeid, userSClass,m_IndexId, m_UserColumn);
         String sql = su.buildSql(m_isUnicode, m_dbType);
         ret = executeSql(con,sql,err);
         if (ret) {
        	m_snapShots.remove(m_IndexId);
            m_Descr         = descr;
            m_FieldTypeId   = typeid;
            m_UserSClass    = userSClass;
         }
         return ret;
      }
      
      /**
       * Trims every string column. ColOrder is read as stored, and m_fields is filled in that
       * order by readDetails.
       */
      public void readDb(ResultSet rs) throws SQLException
      {
         m_IndexId       = rs.getString("IndexId").trim();
         m_UserColumn    = rs.getString("UserColumn").trim();
         m_Descr         = rs.getString("Descr").trim();
         m_FieldTypeId   = rs.getString("FieldTypeId").trim();
         m_UserSClass    = rs.getString("UserSClass").trim();
         m_ColOrder      = rs.getInt("ColOrder");
      }
   }
   

   /////////////////////////////////////////////////////////////////////
   // Class defining links as stored in db
   /////////////////////////////////////////////////////////////////////
   public class IndexLinkClass
   {
      /**
       * Link row of asysOpenIndexLinks. deleteDb removes rows where an index appears either as
       * IndexId or as LinkIndexId.
       */
      public String       m_IndexId = "";
      public String       m_SrcFieldList = "";
      public String       m_DstFieldList = "";
      public int          m_LinkType = 0;
      public String       m_LinkIndexId = "";
      
      
      /**
       * Inserts five positional values: id, source list, destination list, link type and linked
       * index id. On success the object takes them and the index's snapshot is dropped.
       */
      public boolean addDb(Connection con, String id,
                           String srcFieldList, String dstFieldList, int linkType, String linkIndexId, StringBuffer err)
      {
    	 boolean ret;
    	 asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysOpenIndexLinks values (%s,%s,%s,%d,%s)");
    	 su.setParms(id,srcFieldList,dstFieldList,Integer.toString(linkType),linkIndexId);
         String sql = su.buildSql(m_isUnicode, m_dbType);
         ret = executeSql(con, sql, err);
         if (ret) {
            m_IndexId          = id;
            m_SrcFieldList     = srcFieldList;
            m_DstFieldList     = dstFieldList;
            m_LinkType         = linkType;
            m_LinkIndexId      = linkIndexId;
            m_snapShots.remove(m_IndexId);
         }
         return ret;
      }
      
      /**
       * Trims every string column. The link type is read as an int and shown as text in
       * addResAdminLinks.
       */
      public void readDb(ResultSet rs) throws SQLException
      {
         m_IndexId          = rs.getString("IndexId").trim();
         m_SrcFieldList     = rs.getString("SrcFieldList").trim();
         m_DstFieldList     = rs.getString("DstFieldList").trim();
         m_LinkType         = rs.getInt("LinkType");
         m_LinkIndexId      = rs.getString("LinkIndexId").trim();
      }
   }
}
