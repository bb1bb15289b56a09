/*
 * Keeps an in-memory cache of search index definitions and aggregate index definitions, and writes
 * changes to two JDBC connections. The master connection holds the general index table, and the
 * data connection holds the aggregate tables for components, fields and field maps. Each public
 * operation calls cacheSet first, which loads everything once through cache(). It then changes the
 * database and, only when the SQL succeeds, updates the cached objects so the cache stays in step.
 * Results are returned as asysParmResult rows or as an aggrSnapshot, and status codes OK, NEEDCON
 * and DBERROR report what happened, with error text appended to the caller's StringBuffer.
 */
package com.melrelix.agents.data.searchaggr;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Most public operations are synchronized on this instance because they read and change the shared
 * hashtables and vectors and the m_cached flag.
 */
public class 
aggrDefs

  {

  /**
   * Status codes returned by the int-valued operations: OK on success, NEEDCON when a needed
   * connection is null, and DBERROR when SQL fails or an index id is unknown.
   */
  public static final int OK    = 0;
  public static final int NEEDCON   = 1;
  public static final int DBERROR   = 2;

  /**
   * These four settings are passed to every asysSqlUtils.buildSql call or prepended to table
   * names, so all generated SQL shares the same dialect settings and table prefix.
   */
  private boolean m_isUnicode = false;
  private int m_dbType = 1;
  /**
   * Prepended to every table name, so with a prefix of "X_" the query reads from X_asysIndexes.
   */
  private String m_prefix = "";
  /**
   * Engine id whose indexes are treated as owned. Only these get AggrIndex entries in cache(), and
   * new or updated indexes are written with this engine id.
   */
  private String m_ourEngine;
  /**
   * Set true only after cache() finishes without an SQLException, and reset by clear(). cacheSet
   * reloads whenever it is false.
   */
  private boolean m_cached = false;

  /**
   * Every row of the master index table, keyed by trimmed IndexId, for lookups by id.
   */
  private Hashtable m_allIndexes = new Hashtable();
  /**
   * The same IndexClass objects as m_allIndexes, kept in list order for building result rows.
   * createIndex inserts in case-insensitive id order, and deleteIndex removes by id, to keep the
   * two collections matching.
   */
  private Vector    m_allIndexesVector = new Vector();
  /**
   * AggrIndex objects keyed by IndexId, filled by cache() only for indexes whose EngineId equals
   * m_ourEngine.
   */
  private Hashtable m_aggrIndexes = new Hashtable();

  public aggrDefs(boolean isUnicode, int dbType, String prefix, String ourEngine)
    {
    m_isUnicode   = isUnicode;
    m_dbType      = dbType;
    m_prefix      = prefix;
    m_ourEngine   = ourEngine;
    }

  /**
   * Empties all three collections and marks the cache stale, so the next operation that reaches
   * cacheSet reloads from the database.
   */
  public synchronized void clear()
    {
    m_allIndexes.clear();
    m_allIndexesVector.clear();
    m_aggrIndexes.clear();
    m_cached = false;
    }

  /**
   * Loads the cache in three passes: all master index rows ordered by IndexId, then the ids owned
   * by m_ourEngine, then each owned id's aggregate rows from the data connection. Details are read
   * only after every aggregate row is collected. An SQLException at any pass appends the message,
   * returns false and leaves m_cached false, so a later call retries the whole load.
   */
  private boolean cache(Object mastercon, Object con, StringBuffer err)
    { 
    Connection  mdbcon = (Connection)mastercon;
    Connection  dbcon  = (Connection)con;
    // Cleared before any query, so a failed load never leaves stale master rows mixed with new
    // ones.
    m_cached = false;
    m_allIndexes.clear ();
    m_allIndexesVector.clear ();
    try
      {
      Statement s = mdbcon.createStatement ();
      asysSqlUtils su = new asysSqlUtils ("select * from " + m_prefix + "asysIndexes order by IndexId");
      ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
      while (rs.next ())
        {
        IndexClass ic = new IndexClass ();
        ic.readDb (rs);
        m_allIndexesVector.addElement (ic);
        m_allIndexes.put (ic.m_IndexId, ic);
        }
      rs.close ();
      s.close ();
  
      s = mdbcon.createStatement ();               // now get our engine's indexes
      su = new asysSqlUtils ("select IndexId from " + m_prefix + "asysIndexes where EngineId=%s");
      su.setParms (m_ourEngine);
      rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
      // Trimmed ids of indexes whose EngineId matches m_ourEngine. If there are none, the
      // aggregate tables are not queried at all.
      Vector v = new Vector();
      while (rs.next ())
        v.addElement (rs.getString ("IndexId").trim ());
      rs.close ();
      s.close ();
  
      if (v.size () > 0)
        {
        Vector tmp = new Vector ();
        for (int k = 0; k < v.size (); k++)
          {
          // One query per owned id on the data connection. A missing asysAggrIndex row simply adds
          // nothing for that id.
          s = dbcon.createStatement ();              // now get our engine's aggr indexes
          su = new asysSqlUtils ("select * from " + m_prefix + "asysAggrIndex where IndexId=%s");
          su.setParms ((String)v.elementAt (k));
          rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
          while (rs.next ())
            {
            AggrIndex ai = new AggrIndex ();
            ai.readDb (rs);
            m_aggrIndexes.put (ai.m_IndexId, ai);
            tmp.addElement (ai);
            }
          rs.close ();
          s.close ();
          }
        // Each collected AggrIndex fills its component, field and field-map lists with three more
        // queries on the data connection.
        for (int i = 0; i < tmp.size (); i++)
          {                                          // populate details for this aggr
          AggrIndex ai = (AggrIndex)tmp.elementAt (i);
          ai.readDetails (dbcon);
          }
        }
      m_cached = true;
      return true;
      }
    catch (SQLException se)
      {
      err.append("JDBC error :: " + se.getMessage());
      return false;
      }
    }

  /**
   * Builds five delete statements for one index id, then runs them child tables first: field maps,
   * fields, components and the aggregate row on the data connection, then the master row last.
   * Each step runs only if the previous one returned true, so if the component delete fails, the
   * aggregate and master rows stay and err holds that JDBC message.
   */
  public boolean deleteDb(Connection mcon, Connection con, String id, StringBuffer err)
    {
    asysSqlUtils su = new asysSqlUtils ("delete from " + m_prefix + "asysAggrFieldMap where IndexId=%s");
    su.setParms (id);
    String sql1 = su.buildSql(m_isUnicode, m_dbType);
    su = new asysSqlUtils ("delete from " + m_prefix + "asysAggrFields where IndexId=%s");
    su.setParms (id);
    String sql2 = su.buildSql(m_isUnicode, m_dbType);
    su = new asysSqlUtils ("delete from " + m_prefix + "asysAggrComp where IndexId=%s");
    su.setParms (id);
    String sql3 = su.buildSql(m_isUnicode, m_dbType);
    su = new asysSqlUtils ("delete from " + m_prefix + "asysAggrIndex where IndexId=%s");
    su.setParms (id);
    String sql4 = su.buildSql(m_isUnicode, m_dbType);
    su = new asysSqlUtils ("delete from " + m_prefix + "asysIndexes where IndexId=%s");
    su.setParms (id);
    String sql5 = su.buildSql(m_isUnicode, m_dbType);

    boolean ret = executeSql (con, sql1, err);   // fieldMaps
    if (ret)
      ret = executeSql (con, sql2, err);         // fields
    if (ret)
      ret = executeSql (con, sql3, err);         // comps
    if (ret)
      ret = executeSql (con, sql4, err);         // index
    if (ret)
      ret = executeSql (mcon, sql5, err);        // top level
    return ret;
    }

  /**
   * One row of the master index table. Its add and update methods change the in-memory fields only
   * after the SQL succeeds.
   */
  public class IndexClass
    {
    public String m_IndexId = "";
    public String m_Descr = "";
    public String m_EngineId = "";
    public String m_UserSClass = "";
    public String m_AdminSClass = "";

    /**
     * The insert lists values by position with no column names, so the argument order id, descr,
     * engine, userSClass, adminSClass must match the table's column order.
     */
    public boolean addDb(Connection con, String id, String descr, String engine, String userSClass, String adminSClass, StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils ("insert into " + m_prefix + "asysIndexes values (%s,%s,%s,%s,%s)");
      su.setParms (id, descr, engine, userSClass, adminSClass);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql (con, sql, err);
      if (ret)
        {
        m_IndexId = id;
        m_Descr = descr;
        m_EngineId = engine;
        m_UserSClass = userSClass;
        m_AdminSClass = adminSClass;
        }
      return ret;
      }

    /**
     * Parameters are given in placeholder order, with id last for the where clause. IndexId itself
     * is never changed.
     */
    public boolean updateDb(Connection con, String id, String descr, String engine, String userSClass, String adminSClass, StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils ("update " + m_prefix + "asysIndexes set Descr=%s, EngineId=%s, UserSClass=%s, AdminSClass=%s where IndexId=%s");
      su.setParms (descr, engine, userSClass, adminSClass, id);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql (con, sql, err);
      if (ret)
        {
        m_Descr = descr;
        m_EngineId = engine;
        m_UserSClass = userSClass;
        m_AdminSClass = adminSClass;
        }
      return ret;
      }

    /**
     * Every column is trimmed, so padded fixed-width values compare equal to the trimmed ids used
     * as hashtable keys. A null column would throw here and end the whole cache load.
     */
    public void readDb(ResultSet rs) throws SQLException
      {    
      m_IndexId = rs.getString ("IndexId").trim ();
      m_Descr = rs.getString ("Descr").trim ();
      m_EngineId = rs.getString ("EngineId").trim ();
      m_UserSClass = rs.getString ("UserSClass").trim ();
      m_AdminSClass = rs.getString ("AdminSClass").trim ();
      }

    /**
     * After two leading values, fills IndexId, Descr, UserSClass and AdminSClass, in the same
     * order as the first columns that the admin results declare.
     */
    public void updateResAdminRow (asysParmVector row)
      {
      row.setValues ("", m_AdminSClass, m_IndexId, m_Descr, m_UserSClass, m_AdminSClass);
      }

    /**
     * The full id joins the given engine, the index id and "DEF" with "::", so engine "E1" and
     * index "X" give "E1::X::DEF".
     */
    public void updateResUserRow (asysParmVector row, String engineId)
      {
      row.setValues ("", m_UserSClass, m_IndexId, engineId + "::" + m_IndexId + "::DEF", m_Descr, 
          m_UserSClass, engineId);
      }

    }  // end IndexClass

  /**
   * One aggregate index for an owned id. It owns its ordered lists of component ids, fields and
   * field maps, and every change method writes SQL to the data connection before touching those
   * lists.
   */
  public class AggrIndex
    {
    public String m_IndexId = "";
    /**
     * Algorithm selectors stored as plain ints and passed through to rows and snapshots. Status is
     * set to 1 by enable, and getUserResults lists only indexes with status 1.
     */
    public int m_MissFieldAlg = 0;
    public int m_FilterAlg = 0;
    public int m_Status = 0;

    /**
     * The insert writes Status as the literal 0, so a new aggregate index starts with status 0 and
     * m_Status keeps its default of 0.
     */
    public boolean addDb(Connection con, String id, int missFldAlg, int filterAlg, StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils ("insert into " + m_prefix + "asysAggrIndex values (%s,%d,%d,0)");
      su.setParms (id, Integer.toString (missFldAlg), Integer.toString (filterAlg));
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql (con, sql, err);
      if (ret)
        {
        m_IndexId = id;
        m_MissFieldAlg = missFldAlg;
        m_FilterAlg = filterAlg;
        }
      return ret;
      }

    public boolean updateDb(Connection con, String id, int missFldAlg, int filterAlg, StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils ("update " + m_prefix + "asysAggrIndex set MissFieldAlg=%d, FilterAlg=%d where IndexId=%s");
      su.setParms (Integer.toString (missFldAlg), Integer.toString (filterAlg), id);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql (con, sql, err);
      if (ret)
        {
        m_MissFieldAlg = missFldAlg;
        m_FilterAlg = filterAlg;
        }
      return ret;
      }

    /**
     * Turning on with enable == 1 needs at least one component and one field in the cached lists.
     * Any other value skips that check and is written as given. The where clause uses m_IndexId,
     * not the id argument.
     */
    public boolean enable(Connection con, String id, int enable, StringBuffer err)
      {
      if (enable == 1)
        {
        if (m_compIndexes.size () == 0 || m_fields.size () == 0)
          {
          err.append ("Must define fields and components");
          return false;
          }
        }
      asysSqlUtils su = new asysSqlUtils ("update " + m_prefix + "asysAggrIndex set Status=%d where IndexId=%s");
      su.setParms (Integer.toString (enable), m_IndexId);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql (con, sql, err);
      if (ret)
        m_Status = enable;
      return ret;
      }

    public void readDb(ResultSet rs) throws SQLException
      {    
      m_IndexId = rs.getString ("IndexId").trim ();
      m_MissFieldAlg = rs.getInt ("MissFieldAlg");
      m_FilterAlg = rs.getInt ("FilterAlg");
      m_Status = rs.getInt ("Status");
      }

    /**
     * Adds MissFieldAlg, FilterAlg and Status as strings, matching the last three admin result
     * columns.
     */
    public void updateResAdminRow (asysParmVector row)
      {
      row.setValues (Integer.toString (m_MissFieldAlg), Integer.toString (m_FilterAlg), 
                                            Integer.toString (m_Status));
      }

    public void updateResUserRow (asysParmVector row)
      {
      // Apart from the status, every user row gets the same fixed strings for the element columns,
      // whatever the index holds.
      row.setValues ("1", "0", "1", Integer.toString (m_Status), "2");
      }
      
    /**
     * Component ids are kept in CompIndexId order as loaded, and later additions are appended.
     */
    public Vector m_compIndexes = new Vector ();     // list of IndexId
    public Vector m_fields = new Vector ();          // AggrIndexField
    public Vector m_fieldMaps = new Vector ();       // AggrIndexFieldMap
    
    /**
     * Three queries, one per detail table. Fields are read ordered by FieldOrder, so vector
     * position follows the stored order. Field maps are read in no set order. Each call appends,
     * so calling it twice on one object duplicates entries.
     */
    public void readDetails (Connection con) throws SQLException
      {
      Statement s = con.createStatement ();
      asysSqlUtils su = new asysSqlUtils ("select * from " + m_prefix + "asysAggrComp where IndexId=%s order by CompIndexId");
      su.setParms (m_IndexId);
      ResultSet rs = s.executeQuery (su.buildSql (m_isUnicode, m_dbType));
      while (rs.next ())
        {
        String compIndex = rs.getString ("CompIndexId").trim ();
        m_compIndexes.addElement (compIndex);
        }
      rs.close ();
      s.close ();

      s = con.createStatement ();
      su = new asysSqlUtils ("select * from " + m_prefix + "asysAggrFields where IndexId=%s order by FieldOrder");
      su.setParms (m_IndexId);
      rs = s.executeQuery (su.buildSql (m_isUnicode, m_dbType));
      while (rs.next ())
        {
        AggrIndexField af = new AggrIndexField ();
        af.readDb (rs);
        m_fields.addElement (af);
        }
      rs.close ();
      s.close ();

      s = con.createStatement ();
      su = new asysSqlUtils ("select * from " + m_prefix + "asysAggrFieldMap where IndexId=%s");
      su.setParms (m_IndexId);
      rs = s.executeQuery (su.buildSql (m_isUnicode, m_dbType));
      while (rs.next ())
        {
        AggrIndexFieldMap afm = new AggrIndexFieldMap ();
        afm.readDb (rs);
        m_fieldMaps.addElement (afm);
        }
      rs.close ();
      s.close ();
      }

    /**
     * Lists every field in vector order. Each row gets two leading empty values and then the index
     * id, field id, description and order, matching the four declared columns.
     */
    public void makeFieldResult(asysParmResult res)
      {
      res.getColumnList ().setValues ("INDEXID", "FIELDID", "DESCR", "FIELDORDER");
      res.getColumnClass ().setValues ("", "", "", "");
      for (int i = 0; i < m_fields.size (); i++)
        {
        AggrIndexField af = (AggrIndexField)m_fields.elementAt (i);
        asysParmVector row = new asysParmVector ();
        af.updateResAdminRow (row);
        res.add (row);
        }
      }

    /**
     * Example with three fields: fieldOrder 0 or 5 appends with order 4 and no renumbering.
     * fieldOrder 2 inserts the row with order 2, places it at vector slot 1, then renumbers all
     * four rows to 1 through 4, so the old second and third fields become 3 and 4.
     */
    public boolean addField(Connection con, String fieldId, String descr, int fieldOrder, StringBuffer err)
      {
      boolean needReorder = true;
      if (fieldOrder == 0 || fieldOrder > m_fields.size ())
        {
        needReorder = false;
        fieldOrder = m_fields.size () + 1;
        }
      AggrIndexField af = new AggrIndexField ();
      boolean ret = af.addDb (con, m_IndexId, fieldId, descr, fieldOrder, err);
      if (ret)
        {
        if (needReorder)
          {
          // Placed in the list before renumbering, because reorderFields writes FieldOrder from
          // each element's list position.
          m_fields.insertElementAt (af, fieldOrder - 1);
          ret = reorderFields (con, err);
          }
        else
          m_fields.addElement (af);
        }
      return ret;
      }
    
    /**
     * Deletes the field row, then every field map that uses it. The cached lists change only after
     * both deletes succeed. If the field is not in the cached list, no renumbering happens.
     */
    public boolean deleteField(Connection con, String fieldId, StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils ("delete from " + m_prefix + "asysAggrFields where IndexId=%s and FieldId=%s");
      su.setParms (m_IndexId, fieldId);
      String sql = su.buildSql (m_isUnicode, m_dbType);
      boolean ret = executeSql (con, sql, err);
      if (ret)
        {
        su = new asysSqlUtils ("delete from " + m_prefix + "asysAggrFieldMap where IndexId=%s and FieldId=%s");
        su.setParms (m_IndexId, fieldId);
        sql = su.buildSql (m_isUnicode, m_dbType);
        ret = executeSql (con, sql, err);
        if (ret)
          {
          for (int i = 0; i < m_fields.size (); i++)
            {
            AggrIndexField af = (AggrIndexField)m_fields.elementAt (i);
            if (af.m_FieldId.equals (fieldId))
              {
              m_fields.removeElementAt (i);
              // Closes the gap in stored orders, so deleting the second of three fields renumbers
              // the remaining two to 1 and 2.
              ret = reorderFields (con, err);
              break;
              }
            }
          // Each pass removes one matching map and rescans from the start, because removing inside
          // the index loop would shift the next element into the current slot. It stops after a
          // pass that finds no match.
          boolean oneDeleted = true;
          while (oneDeleted)
            {
            oneDeleted = false;
            for (int i = 0; i < m_fieldMaps.size (); i++)
              {
              AggrIndexFieldMap fm = (AggrIndexFieldMap)m_fieldMaps.elementAt (i);
              if (fm.m_FieldId.equals (fieldId))
                {
                m_fieldMaps.removeElementAt (i);
                oneDeleted = true;
                break;
                }
              }
            }
          return ret;
          }
        }
      return ret;
      }

    /**
     * direction 1 swaps the field with the one before it, and any other value swaps it with the
     * one after. Moving the first field up or the last field down, or naming an unknown field,
     * changes nothing and returns true.
     */
    public boolean changeFieldOrder(Connection con, String fieldId, int direction, StringBuffer err)
      {
      boolean ret = true;
      for (int i = 0; i < m_fields.size (); i++)
        {
        AggrIndexField af = (AggrIndexField)m_fields.elementAt (i);
        if (af.m_FieldId.equals (fieldId))
          {
          if (direction == 1)                      // move up
            {
            if (i > 0)
              {
              m_fields.removeElementAt (i);
              m_fields.insertElementAt (af, i - 1);
              ret = reorderFields (con, err);
              }
            }
          else
            {
            if (i < m_fields.size () - 1)
              {
              m_fields.removeElementAt (i);
              m_fields.insertElementAt (af, i + 1);
              ret = reorderFields (con, err);
              }
            }
          break;
          }
        }
      return ret;
      }

    /**
     * Rewrites FieldOrder as position plus one for every field, so after any insert, delete or
     * move the stored orders run 1, 2, 3 with no gaps. One asysSqlUtils is reused with new
     * parameters each time. On the first failure it stops, so earlier rows already hold new orders
     * and later rows keep their old ones, both in the database and in memory.
     */
    private boolean reorderFields(Connection con, StringBuffer err)
      {
      boolean ret = true;
      asysSqlUtils su = new asysSqlUtils ("update " + m_prefix + "asysAggrFields set FieldOrder=%d where IndexId=%s and FieldId=%s");
      for (int i = 0; i < m_fields.size (); i++)
        {
        AggrIndexField aif = (AggrIndexField)m_fields.elementAt (i);
        su.setParms (Integer.toString (i+1), aif.m_IndexId, aif.m_FieldId);
        String sql = su.buildSql (m_isUnicode, m_dbType);
        ret = executeSql (con, sql, err);
        if (!ret)
          break;
        aif.m_FieldOrder = i + 1;
        }
      return ret;
      }

    /**
     * The description comes from the master index cache, and ids missing from it are shown with
     * "???" rather than skipped.
     */
    public void makeCompIndexResult(asysParmResult res)
      {
      res.getColumnList ().setValues ("INDEXID", "DESCR");
      res.getColumnClass ().setValues ("", "");
      for (int i = 0; i < m_compIndexes.size (); i++)
        {
        asysParmVector row = new asysParmVector ();
        String compId = (String)m_compIndexes.elementAt (i);
        IndexClass ic = (IndexClass)m_allIndexes.get (compId);
        if (ic != null)
          row.setValues ("", "", compId, ic.m_Descr);
        else
          row.setValues ("", "", compId, "???");
        res.add (row);
        }
      }

    /**
     * Appends the id after a successful insert without checking the list for it, so if the
     * database accepts a repeat, the id appears twice.
     */
    public boolean addCompIndex(Connection con, String compId, StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils ("insert into " + m_prefix + "asysAggrComp values (%s,%s)");
      su.setParms (m_IndexId, compId);
      String sql = su.buildSql (m_isUnicode, m_dbType);
      boolean ret = executeSql (con, sql, err);
      if (ret)
        m_compIndexes.addElement (compId);
      return ret;
      }
    
    /**
     * Removes the component link, then every field map tied to that component. The cached list
     * drops only the first matching id, and the field maps are pruned with the same rescan loop as
     * deleteField.
     */
    public boolean deleteCompIndex(Connection con, String compId, StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils ("delete from " + m_prefix + "asysAggrComp where IndexId=%s and CompIndexId=%s");
      su.setParms (m_IndexId, compId);
      String sql = su.buildSql (m_isUnicode, m_dbType);
      boolean ret = executeSql (con, sql, err);
      if (ret)
        {
        su = new asysSqlUtils ("delete from " + m_prefix + "asysAggrFieldMap where IndexId=%s and CompIndexId=%s");
        su.setParms (m_IndexId, compId);
        sql = su.buildSql (m_isUnicode, m_dbType);
        ret = executeSql (con, sql, err);
        if (ret)
          {
          for (int i = 0; i < m_compIndexes.size (); i++)
            {
            String tst = (String)m_compIndexes.elementAt (i);
            if (tst.equals (compId))
              {
              m_compIndexes.removeElementAt (i);
              break;
              }
            }
          boolean oneDeleted = true;
          while (oneDeleted)
            {
            oneDeleted = false;
            for (int i = 0; i < m_fieldMaps.size (); i++)
              {
              AggrIndexFieldMap fm = (AggrIndexFieldMap)m_fieldMaps.elementAt (i);
              if (fm.m_CompIndexId.equals (compId))
                {
                m_fieldMaps.removeElementAt (i);
                oneDeleted = true;
                break;
                }
              }
            }
          return ret;
          }
        }
      return ret;
      }

    /**
     * Returns only the maps whose component equals compId. An unknown compId yields the column
     * headers and no rows.
     */
    public void makeFieldMapResult(asysParmResult res, String compId)
      {
      res.getColumnList ().setValues ("INDEXID", "FIELDID", "COMPINDEX", "SRCFIELD");
      res.getColumnClass ().setValues ("", "", "", "");
      for (int i = 0; i < m_fieldMaps.size (); i++)
        {
        AggrIndexFieldMap afm = (AggrIndexFieldMap)m_fieldMaps.elementAt (i);
        if (afm.m_CompIndexId.equals (compId))
          {
          asysParmVector row = new asysParmVector ();
          row.setValues ("", "", m_IndexId, afm.m_FieldId, afm.m_CompIndexId, afm.m_SrcFieldId);
          res.add (row);
          }
        }
      }

    /**
     * No check is made that the field or component exists in the cached lists. The map is cached
     * only if the insert succeeds.
     */
    public boolean addFieldMap(Connection con, String fieldId, String compIndex, String srcField, StringBuffer err)
      {
      AggrIndexFieldMap afm = new AggrIndexFieldMap ();
      boolean ret = afm.addDb (con, m_IndexId, fieldId, compIndex, srcField, err);
      if (ret)
        m_fieldMaps.addElement (afm);
      return ret;
      }

    /**
     * Deletes by index, field and component, then removes only the first cached map with that
     * field and component.
     */
    public boolean removeFieldMap(Connection con, String fieldId, String compId, StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils ("delete from " + m_prefix + "asysAggrFieldMap where IndexId=%s and FieldId=%s and CompIndexId=%s");
      su.setParms (m_IndexId, fieldId, compId);
      String sql = su.buildSql (m_isUnicode, m_dbType);
      boolean ret = executeSql (con, sql, err);
      if (ret)
        {
        for (int i = 0; i < m_fieldMaps.size (); i++)
          {
          AggrIndexFieldMap afm = (AggrIndexFieldMap)m_fieldMaps.elementAt (i);
          if (afm.m_FieldId.equals (fieldId) && afm.m_CompIndexId.equals (compId))
            {
            m_fieldMaps.removeElementAt (i);
            break;
            }
          }
        }
      return ret;
      }

    }  // end AggrIndex

  /**
   * One filter field of an aggregate index. Its m_FieldOrder is kept equal to list position plus
   * one by AggrIndex.reorderFields.
   */
  private class AggrIndexField
    {
    public String m_IndexId;                                    // index this applies to
    public String m_FieldId;
    public String m_FieldDesc;
    public int m_FieldOrder;                                    // order to do the filtering

    public void readDb(ResultSet rs) throws SQLException
      {
      m_IndexId = rs.getString ("IndexId").trim ();
      m_FieldId = rs.getString ("FieldId").trim ();
      m_FieldDesc = rs.getString ("FieldDesc").trim ();
      m_FieldOrder = rs.getInt ("FieldOrder");
      }

    /**
     * The caller chooses fieldOrder. addField passes either an append position or an insert
     * position that reorderFields later rewrites.
     */
    public boolean addDb(Connection con, String id, String fieldId, String descr, int fieldOrder, StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils ("insert into " + m_prefix + "asysAggrFields values (%s,%s,%s,%d)");
      su.setParms (id, fieldId, descr, Integer.toString (fieldOrder));
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql (con, sql, err);
      if (ret)
        {
        m_IndexId = id;
        m_FieldId = fieldId;
        m_FieldDesc = descr;
        m_FieldOrder = fieldOrder;
        }
      return ret;
      }

    public void updateResAdminRow (asysParmVector row)
      {
      row.setValues ("", "", m_IndexId, m_FieldId, m_FieldDesc, Integer.toString (m_FieldOrder));
      }

    }  // end AggrIndexField

  /**
   * Links one aggregate field to a source field of one component index.
   */
  private class AggrIndexFieldMap
    {
    public String m_IndexId;
    public String m_FieldId;
    public String m_CompIndexId;
    public String m_SrcFieldId;

    public void readDb(ResultSet rs) throws SQLException
      {
      m_IndexId = rs.getString ("IndexId").trim ();
      m_FieldId = rs.getString ("FieldId").trim ();
      m_CompIndexId = rs.getString ("CompIndexId").trim ();
      m_SrcFieldId = rs.getString ("SrcFieldId").trim ();
      }

    /**
     * The four values are inserted by position in the order index, field, component, source field.
     */
    public boolean addDb(Connection con, String id, String fieldId, String compIndex, String srcField, StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils ("insert into " + m_prefix + "asysAggrFieldMap values (%s,%s,%s,%s)");
      su.setParms (id, fieldId, compIndex, srcField);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql (con, sql, err);
      if (ret)
        {
        m_IndexId = id;
        m_FieldId = fieldId;
        m_CompIndexId = compIndex;
        m_SrcFieldId = srcField;
        }
      return ret;
      }

    }  // end AggrIndexFieldMap

  /**
   * Returns "" when the cache can't be loaded or the id is unknown. With NEEDCON nothing is
   * appended to err, so an empty result with empty err means a connection was missing.
   */
  public String getAdminSClass (Object mcon, Object con, String id, StringBuffer err)
    {
    String sret = "";
    int ret = cacheSet (mcon, con, err);
    if (ret == aggrDefs.OK)
      {
      IndexClass ic = (IndexClass)m_allIndexes.get (id);
      if (ic == null)
        err.append ("Index " + id + " not found");
      else
        sret = ic.m_AdminSClass;
      }
    return sret;
    }
    
  /**
   * Builds the same "engine::index::DEF" form as IndexClass.updateResUserRow, but with the index's
   * own EngineId rather than m_ourEngine.
   */
  public String getFullIndexId (Object mcon, Object con, String id, StringBuffer err)
    {
    String sret = "";
    int ret = cacheSet (mcon, con, err);
    if (ret == aggrDefs.OK)
      {
      IndexClass ic = (IndexClass)m_allIndexes.get (id);
      if (ic == null)
        err.append ("Index " + id + " not found");
      else
        sret = ic.m_EngineId + "::" + ic.m_IndexId + "::DEF";
      }
    return sret;
    }
    
  /**
   * Rows come only from indexes that have an AggrIndex, which cache() creates only for owned ones.
   * They follow the vector order, and each row gets IndexClass values followed by AggrIndex
   * values.
   */
  public synchronized int getAdminResults(Object mcon, Object con, asysParmResult res, StringBuffer err)
    {                                                // all client-able indexes (success)
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      res.getColumnList ().setValues ("INDEXID", "DESCR", "USERSCLASS", "ADMINSCLASS", "MISSFIELDALG", 
                                      "FILTERALG", "STATUS");
      res.getColumnClass ().setValues ("", "", "", "", "", "");
      for (int i = 0; i < m_allIndexesVector.size (); i++)
        {
        IndexClass ic = (IndexClass)m_allIndexesVector.elementAt (i);
        AggrIndex ai = (AggrIndex)m_aggrIndexes.get (ic.m_IndexId);
        if (ai != null)                               // should not happen, but just knock any orphans
          {
          asysParmVector row = new asysParmVector ();
          ic.updateResAdminRow (row);
          ai.updateResAdminRow (row);
          res.add (row);
          }
        }
      }
    return ret;
    }

  /**
   * Lists every master index, owned or not, with only the four IndexClass columns.
   */
  public synchronized int getAllAdminResults(Object mcon, Object con, asysParmResult res, StringBuffer err)
    {                                                // all indexes regardless of engine (success)
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      res.getColumnList ().setValues ("INDEXID", "DESCR", "USERSCLASS", "ADMINSCLASS");
      res.getColumnClass ().setValues ("", "", "", "");
      for (int i = 0; i < m_allIndexesVector.size (); i++)
        {
        IndexClass ic = (IndexClass)m_allIndexesVector.elementAt (i);
        asysParmVector row = new asysParmVector ();
        ic.updateResAdminRow (row);
        res.add (row);
        }
      }
    return ret;
    }

  /**
   * Writes the master row first, then the aggregate row, and returns DBERROR on whichever fails.
   * The caches are updated only after both succeed.
   */
  public synchronized int createIndex(Object mcon, Object con, String id, String descr, String userSClass, String adminSClass,
                                      int fieldAlg, int filterAlg, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      IndexClass ic = new IndexClass ();
      if (!ic.addDb ((Connection)mcon, id, descr, m_ourEngine, userSClass, adminSClass, err))
        return aggrDefs.DBERROR;
      AggrIndex ai = new AggrIndex ();
      if (!ai.addDb ((Connection)con, id, fieldAlg, filterAlg, err))
        return aggrDefs.DBERROR;
      m_allIndexes.put (id, ic);
      // The first existing id greater than the new one, compared ignoring case, decides the slot.
      // With ids "A" and "C", a new "b" goes before "C"; with no greater id it is appended.
      boolean inserted = false;                      // keep vector ordered so can return user results in order
      for (int i = 0; i < m_allIndexesVector.size (); i++)
        {
        IndexClass tst = (IndexClass)m_allIndexesVector.elementAt (i);
        int compare = tst.m_IndexId.compareToIgnoreCase (ic.m_IndexId);
        if (compare > 0)
          {
          m_allIndexesVector.insertElementAt (ic, i);
          inserted = true;
          break;
          }
        }
      if (!inserted)
        m_allIndexesVector.addElement (ic);
      m_aggrIndexes.put (id, ai);
      }
    return ret;
    }

  /**
   * The engine is always rewritten as m_ourEngine. Both cached objects must exist, so ids owned by
   * other engines report not found.
   */
  public synchronized int updateIndex(Object mcon, Object con, String id, String descr, String userSClass, String adminSClass,
                                      int fieldAlg, int filterAlg, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      IndexClass ic = (IndexClass)m_allIndexes.get (id);
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ic != null && ai != null)
        {
        if (!ic.updateDb ((Connection)mcon, id, descr, m_ourEngine, userSClass, adminSClass, err))
          return aggrDefs.DBERROR;
        if (!ai.updateDb ((Connection)con, id, fieldAlg, filterAlg, err))
          return aggrDefs.DBERROR;
        }
      else
        {
        err.append ("Aggregage Index not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  /**
   * Does not load the cache. Removal from the collections is done only after deleteDb succeeds,
   * and removing an id that was never cached has no effect.
   */
  public synchronized int deleteIndex(Object mcon, Object con, String id, StringBuffer err)
    {
    int ret = aggrDefs.OK;
    if (con == null || mcon == null)
      ret = aggrDefs.NEEDCON;
    else
      {
      if (deleteDb ((Connection)mcon, (Connection)con, id, err))
        {
        m_allIndexes.remove (id);
        m_aggrIndexes.remove (id);
        for (int i = 0; i < m_allIndexesVector.size (); i++)
          {
          IndexClass ic = (IndexClass)m_allIndexesVector.elementAt (i);
          if (ic.m_IndexId.equals (id))
            {
            m_allIndexesVector.removeElementAt (i);
            break;
            }
          }
        }
      else
        ret = aggrDefs.DBERROR;
      }
    return ret;
    }

  /**
   * A null master connection works only while the cache is loaded. Otherwise cacheSet returns
   * NEEDCON because it needs both connections to load.
   */
  public synchronized int enableIndex(Object mcon, Object con, String id, int enable, StringBuffer err)
    {
    if (con == null)                // allow mcon to be null
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ai != null)
        {
        if (!ai.enable ((Connection)con, id, enable, err))
          ret = aggrDefs.DBERROR;
        }
      else
        {
        err.append ("Aggregage Index not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  /**
   * This and the operations below share one shape: both connections are required, the cache is
   * loaded, the owned AggrIndex is looked up, and an unknown id appends a message and returns
   * DBERROR.
   */
  public synchronized int getFieldAdminResults(Object mcon, Object con, String id, asysParmResult res, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ai != null)
        ai.makeFieldResult (res);
      else
        {
        err.append ("Aggregage Index " + id + " not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  /**
   * A false result from AggrIndex.addField becomes DBERROR, whether the insert failed or a later
   * renumbering failed.
   */
  public synchronized int addField(Object mcon, Object con, String id, String fieldId, String descr, int fieldOrder, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ai != null)
        {
        if (!ai.addField ((Connection)con, fieldId, descr, fieldOrder, err))
          ret = aggrDefs.DBERROR;
        }
      else
        {
        err.append ("Aggregage Index " + id + " not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  public synchronized int delField(Object mcon, Object con, String id, String fieldId, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ai != null)
        {
        if (!ai.deleteField ((Connection)con, fieldId, err))
          ret = aggrDefs.DBERROR;
        }
      else
        {
        err.append ("Aggregage Index " + id + " not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  /**
   * Passes direction straight to changeFieldOrder, so only 1 means up and every other value means
   * down.
   */
  public synchronized int moveField(Object mcon, Object con, String id, String fieldId, int direction, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ai != null)
        {
        if (!ai.changeFieldOrder ((Connection)con, fieldId, direction, err))
          ret = aggrDefs.DBERROR;
        }
      else
        {
        err.append ("Aggregage Index " + id + " not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  /**
   * Lists the component indexes of one aggregate index, with descriptions from the master cache.
   */
  public synchronized int getCompIndexAdminResults(Object mcon, Object con, String id, asysParmResult res, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ai != null)
        ai.makeCompIndexResult (res);
      else
        {
        err.append ("Aggregage Index " + id + " not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  public synchronized int addCompIndex(Object mcon, Object con, String id, String compId, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ai != null)
        {
        if (!ai.addCompIndex ((Connection)con, compId, err))
          ret = aggrDefs.DBERROR;
        }
      else
        {
        err.append ("Aggregage Index " + id + " not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  public synchronized int deleteCompIndex(Object mcon, Object con, String id, String compId, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ai != null)
        {
        if (!ai.deleteCompIndex ((Connection)con, compId, err))
          ret = aggrDefs.DBERROR;
        }
      else
        {
        err.append ("Aggregage Index " + id + " not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  /**
   * Rows are limited to one component; compId is not checked against the component list.
   */
  public synchronized int getFieldMapAdminResults(Object mcon, Object con, String id, String compId, asysParmResult res, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ai != null)
        ai.makeFieldMapResult (res, compId);
      else
        {
        err.append ("Aggregage Index " + id + " not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  public synchronized int addFieldMap(Object mcon, Object con, String id, String fieldId, String compIndex, String srcField, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ai != null)
        {
        if (!ai.addFieldMap ((Connection)con, fieldId, compIndex, srcField, err))
          ret = aggrDefs.DBERROR;
        }
      else
        {
        err.append ("Aggregage Index " + id + " not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  public synchronized int deleteFieldMap(Object mcon, Object con, String id, String fieldId, String compIndex, StringBuffer err)
    {
    if (con == null || mcon == null)
      return aggrDefs.NEEDCON;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (id);
      if (ai != null)
        {
        if (!ai.removeFieldMap ((Connection)con, fieldId, compIndex, err))
          ret = aggrDefs.DBERROR;
        }
      else
        {
        err.append ("Aggregage Index " + id + " not found");
        ret = aggrDefs.DBERROR;
        }
      }
    return ret;
    }

  /**
   * The row order follows m_allIndexesVector, which createIndex keeps sorted after inserts.
   */
  public synchronized int getUserResults(Object mcon, Object con, asysParmResult res, StringBuffer err)
    {                                                // our engine's indexes (success)
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      res.getColumnList ().setValues ("INDEXID", "FULLID", "DESCR", "USERSCLASS", "ENGINEID", "HASELEMENTS", "HASDUPS", "ELEMENTYPE", "STATUS", "INDEXTYPE");
      res.getColumnClass ().setValues ("", "", "", "", "", "", "", "", "");
      for (int i = 0; i < m_allIndexesVector.size (); i++)
        {
        IndexClass ic = (IndexClass)m_allIndexesVector.elementAt (i);
        AggrIndex ai = (AggrIndex)m_aggrIndexes.get (ic.m_IndexId);
        if (ai != null && ai.m_Status == 1)         // this also filters non-owned
          {
          asysParmVector row = new asysParmVector ();
          ic.updateResUserRow (row, m_ourEngine);
          ai.updateResUserRow (row);
          res.add (row);
          }
        }
      }
    return ret;
    }

  /**
   * Returns null on any failure: missing connections, load error, or an id without both cached
   * objects. A snapshot lines its vectors up by component position, so m_indexes, m_engines,
   * m_fieldMaps and m_bwFieldMaps entry i all describe the same component.
   */
  public synchronized aggrSnapshot makeSnapshot(Object mcon, Object con, String indexId, StringBuffer err)
    {
    aggrSnapshot ss = null;
    int ret = cacheSet ((Connection)mcon, (Connection)con, err);
    if (ret == aggrDefs.OK)
      {
      AggrIndex ai = (AggrIndex)m_aggrIndexes.get (indexId);
      IndexClass ic = (IndexClass)m_allIndexes.get (indexId);
      if (ai != null && ic != null)
        {
        ss = new aggrSnapshot ();
        ss.m_MissFieldAlg = ai.m_MissFieldAlg;
        ss.m_FilterAlg = ai.m_FilterAlg;
              // setup the comp indexes
        for (int i = 0; i < ai.m_compIndexes.size (); i++)
          {
          // A component absent from the master cache still keeps its slot, with "" as its engine,
          // so the later vectors stay aligned.
          String compId = (String)ai.m_compIndexes.elementAt (i);
          ss.m_indexes.addElement (compId);
          IndexClass compClass = (IndexClass)m_allIndexes.get (compId);
          if (compClass != null)
            ss.m_engines.addElement (compClass.m_EngineId);
          else
            ss.m_engines.addElement ("");
          }
              // setup the main fields
        for (int i = 0; i < ai.m_fields.size (); i++)
          {
          AggrIndexField af = (AggrIndexField)ai.m_fields.elementAt (i);
          ss.m_fields.addElement (af.m_FieldId);
          ss.m_fieldDescs.addElement (af.m_FieldDesc);
          }
              // setup field maps for each comp index
        for (int i = 0; i < ss.m_indexes.size (); i++)
          {                                          // index at this idx is the comp id
          // For each component, one map from aggregate field to source field and one reverse map.
          // If two fields map to the same source field, the reverse map keeps only the later one.
          String id = (String)ss.m_indexes.elementAt (i);
          Hashtable ssMap = new Hashtable ();
          Hashtable bwSSMap = new Hashtable ();
          ss.m_fieldMaps.addElement (ssMap);
          ss.m_bwFieldMaps.addElement (bwSSMap);
          for (int j = 0; j < ai.m_fieldMaps.size (); j++)
            {                                        // fields for this comp id
            AggrIndexFieldMap fm = (AggrIndexFieldMap)ai.m_fieldMaps.elementAt (j);
            if (fm.m_CompIndexId.equals (id))
              {
              ssMap.put (fm.m_FieldId, fm.m_SrcFieldId);
              bwSSMap.put (fm.m_SrcFieldId, fm.m_FieldId);
              }
            }
          }
        }
      else
        err.append ("Aggregage Index not found");
      }
    return ss;
    }

// private stuff

  private int cacheSet (Object mastercon, Object con, StringBuffer err)
    {
    // Loads only when not yet cached, so after the first success null connections are accepted and
    // no database access happens here.
    if (!m_cached)
      {
      if (con == null || mastercon == null)
        return aggrDefs.NEEDCON;
      if (!cache (mastercon, con, err))
        return aggrDefs.DBERROR;
      }
    return aggrDefs.OK;
    }
    
  /**
   * Runs one update statement and reports failure only through the false return and the "JDBC
   * error :: " text appended to err.
   */
  private boolean executeSql(Connection con, String sql, StringBuffer err)
    {
    try
      {
      Statement s = con.createStatement();
      s.executeUpdate(sql);
      s.close();
      return true;
      }
    catch(SQLException se)
      {
      err.append("JDBC error :: " + se.getMessage());
      return false;
      }
    }

  }
