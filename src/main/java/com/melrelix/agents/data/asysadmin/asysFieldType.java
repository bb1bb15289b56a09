/*
 * Keeps an in-memory cache of field-type rows from the asysFieldType table, together with each
 * type's allowed values from asysFieldList, and makes every database change through methods that
 * also update that cache. Each public synchronized method first calls cacheSet, which loads both
 * tables on first use or after setCache clears the flag. It then works on m_fields, for lookup by
 * id, and m_fieldVector, for ordered listing. The inner FieldTypeClass holds one row and its list
 * values, and it builds its own SQL from the outer prefix, Unicode flag and database type, so
 * setUnicode belongs before the first load. Results come back as OK, NEEDCON or DBERROR, and any
 * error text is appended to the caller's err buffer.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/*
 * FieldType class
 *
 */

public class asysFieldType {

  public static final int LIST_OPTIONAL = 1;
  public static final int LIST_VALIDATE = 2;

  // To store the fields
  public class FieldTypeClass {

    /**
     * One field per asysFieldType column; defaults are empty strings and zeros until addDb or
     * readDb fills them.
     */
    public String m_FieldTypeId = "";
    public String m_Descr = "";
    public int m_SqlType = 0;
    public int m_EntryLength = 0;
    public String m_EntryMask = "";
    public int m_CanSearch = 0;
    public int m_Required = 0;
    public int m_ListType = 0;
    public int m_HasDepth = 0;
    public String m_IndexValidationModule = "";
    public String m_SearchValidationModule = "";
    public String m_AdminSClass = "";

    /**
     * Uses a positional insert with no column list, so the twelve values must follow the table's
     * column order. The object's fields are set only after the insert succeeds, so a failed insert
     * leaves them at their defaults.
     */
    public boolean addDb(Connection con, String id, String descr, int sqlType, int entryLength, String entryMask,
        int canSearch, int required, int listType, int hasDepth, String iValidation, String sValidation,
        String adminSClass, StringBuffer err) {
      asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysFieldType"
          + " values (%s,%s,%d,%d,%s,%d,%d,%d,%d,%s,%s,%s)");
      su.setParms(id, descr, Integer.toString(sqlType), Integer.toString(entryLength), entryMask,
          Integer.toString(canSearch), Integer.toString(required), Integer.toString(listType),
          Integer.toString(hasDepth), iValidation, sValidation, adminSClass);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql(con, sql, err);
      if (ret) {
        m_FieldTypeId = id;
        m_Descr = descr;
        m_SqlType = sqlType;
        m_EntryLength = entryLength;
        m_EntryMask = entryMask;
        m_CanSearch = canSearch;
        m_Required = required;
        m_ListType = listType;
        m_HasDepth = hasDepth;
        m_IndexValidationModule = iValidation;
        m_SearchValidationModule = sValidation;
        m_AdminSClass = adminSClass;
      }
      return ret;
    }

    /**
     * The id parameter is placed last because it fills the where clause; FieldTypeId itself is
     * never changed, and the cached fields change only if the statement runs without an
     * SQLException.
     */
    public boolean updateDb(Connection con, String id, String descr, int sqlType, int entryLength, String entryMask,
        int canSearch, int required, int listType, int hasDepth, String iValidation, String sValidation,
        String adminSClass, StringBuffer err) {
      asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysFieldType"
          + " set Descr=%s, SqlType=%d, EntryLength=%d, EntryMask=%s, CanSearch=%d, Required=%d,"
          + " ListType=%d, HasDepth=%d, IndexValidationModule=%s, SearchValidationModule=%s,"
          + " AdminSClass=%s where FieldTypeId=%s");
      su.setParms(descr, Integer.toString(sqlType), Integer.toString(entryLength), entryMask,
          Integer.toString(canSearch), Integer.toString(required), Integer.toString(listType),
          Integer.toString(hasDepth), iValidation, sValidation, adminSClass, id);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql(con, sql, err);
      if (ret) {
        m_Descr = descr;
        m_SqlType = sqlType;
        m_EntryLength = entryLength;
        m_EntryMask = entryMask;
        m_CanSearch = canSearch;
        m_Required = required;
        m_ListType = listType;
        m_HasDepth = hasDepth;
        m_IndexValidationModule = iValidation;
        m_SearchValidationModule = sValidation;
        m_AdminSClass = adminSClass;
      }
      return ret;
    }

    /**
     * FieldTypeId, Descr and AdminSClass are trimmed straight away, so a null in any of them
     * raises NullPointerException. The other three string columns get an empty-string fallback
     * below.
     */
    public void readDb(ResultSet rs) throws SQLException {
      m_FieldTypeId = rs.getString("FieldTypeId").trim();
      m_Descr = rs.getString("Descr").trim();
      m_SqlType = rs.getInt("SqlType");
      m_EntryLength = rs.getInt("EntryLength");
      m_EntryMask = rs.getString("EntryMask");
      m_CanSearch = rs.getInt("CanSearch");
      m_Required = rs.getInt("Required");
      m_ListType = rs.getInt("ListType");
      m_HasDepth = rs.getInt("HasDepth");
      m_IndexValidationModule = rs.getString("IndexValidationModule");
      m_SearchValidationModule = rs.getString("SearchValidationModule");
      m_AdminSClass = rs.getString("AdminSClass").trim();
      if (m_EntryMask == null) {
        m_EntryMask = "";
      } else {
        m_EntryMask = m_EntryMask.trim();
      }
      if (m_IndexValidationModule == null) {
        m_IndexValidationModule = "";
      } else {
        m_IndexValidationModule = m_IndexValidationModule.trim();
      }
      if (m_SearchValidationModule == null) {
        m_SearchValidationModule = "";
      } else {
        m_SearchValidationModule = m_SearchValidationModule.trim();
      }
    }

    /**
     * m_hasDetails turns true only after readDetails succeeds. m_list holds trimmed ListItem
     * strings in the order the unsorted select returns them; only addList places a new value in
     * case-insensitive order.
     */
    public boolean m_hasDetails = false;
    public Vector m_list = new Vector();

    /**
     * Clears the list first so repeated calls replace the values rather than adding to them. If an
     * SQLException occurs, the list may be partly filled and m_hasDetails is not set.
     */
    public boolean readDetails(Connection con, StringBuffer err) {
      m_list.clear();
      try {
        Statement s = con.createStatement();
        asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysFieldList"
            + " where FieldTypeId=%s");
        su.setParms(m_FieldTypeId);
        ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
        while (rs.next()) {
          m_list.addElement(rs.getString("ListItem").trim());
        }
        rs.close();
        s.close();
        m_hasDetails = true;
      } catch (SQLException se) {
        err.append("JDBC error :: " + se.getMessage());
        return false;
      }
      return true;
    }

    /**
     * Exact, case-sensitive match against the cached values; an empty list gives false, and a null
     * val throws NullPointerException.
     */
    public boolean valueInList(String val) {
      boolean ret = false;
      for (int i = 0; i < m_list.size(); i++) {
        if (val.equals((String) m_list.elementAt(i))) {
          ret = true;
          break;
        }
      }
      return ret;
    }

    /**
     * The row starts with an empty string and m_AdminSClass, followed by the twelve values in the
     * order of the getAdminResults column headers, so AdminSClass appears twice.
     */
    public void addResAdminRow(asysParmResult res) {
      asysParmVector row = new asysParmVector();
      row.setValues("", m_AdminSClass, m_FieldTypeId, m_Descr, Integer.toString(m_SqlType),
          Integer.toString(m_EntryLength), m_EntryMask, Integer.toString(m_CanSearch),
          Integer.toString(m_Required), Integer.toString(m_ListType), Integer.toString(m_HasDepth),
          m_IndexValidationModule, m_SearchValidationModule, m_AdminSClass);
      res.add(row);
    }

    /**
     * Replaces the result's column headers with ATTR and VALUE, then adds one row per cached value
     * with "--" as its attribute.
     */
    public void addResAdminList(asysParmResult res) {
      res.getColumnList().setValues("ATTR", "VALUE");
      res.getColumnClass().setValues("", "");
      for (int i = 0; i < m_list.size(); i++) {
        String val = (String) m_list.elementAt(i);
        asysParmVector row = new asysParmVector();
        row.setValues("", m_AdminSClass, "--", val);
        res.add(row);
      }
    }

    /**
     * After a successful insert, the value goes in front of the first entry that compares greater
     * ignoring case. For example, with [apple, Cherry] and "banana", "Cherry" compares greater, so
     * the list becomes [apple, banana, Cherry]. A value equal to an entry ignoring case is placed
     * after it, and nothing stops duplicates in memory.
     */
    public boolean addList(Connection con, String val, StringBuffer err) {
      String sql = "";
      asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysFieldList values(%s,%s)");
      su.setParms(m_FieldTypeId, val);
      sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql(con, sql, err);
      if (ret) {
        boolean inserted = false;
        for (int i = 0; i < m_list.size(); i++) {
          String tst = (String) m_list.elementAt(i);
          int compare = tst.compareToIgnoreCase(val);
          if (compare > 0) {
            // place object at this point
            m_list.insertElementAt(val, i);
            inserted = true;
            break;
          }
        }
        if (!inserted) {
          m_list.addElement(val);
        }
      }
      return ret;
    }

    /**
     * The SQL delete removes every matching row, but only the first exact, case-sensitive match is
     * removed from the cached list.
     */
    public boolean deleteList(Connection con, String val, StringBuffer err) {
      asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysFieldList where"
          + " FieldTypeId=%s and ListItem=%s");
      su.setParms(m_FieldTypeId, val);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql(con, sql, err);
      if (ret) {
        for (int i = 0; i < m_list.size(); i++) {
          String tst = (String) m_list.elementAt(i);
          if (tst.equals(val)) {
            m_list.removeElementAt(i);
            break;
          }
        }
      }
      return ret;
    }
  }

  // Returns
  public static final int OK = 0;
  /**
   * NEEDCON means a connection was required but null was passed; DBERROR covers both SQL failures
   * and unknown ids.
   */
  public static final int NEEDCON = 1;
  public static final int DBERROR = 2;

  /**
   * m_fieldsCached gates reloading. m_fieldVector holds the types in listing order, and m_fields
   * maps each trimmed FieldTypeId to the same FieldTypeClass objects.
   */
  private boolean m_fieldsCached = false;
  private Vector m_fieldVector = new Vector();
  private Hashtable m_fields = new Hashtable();

  // Database settings, including the prefix for all the tables
  private boolean m_isUnicode = false;
  private int m_dbType = 1;
  private String m_prefix = "";

  /**
   * Changing these values does not clear the cache; data already loaded stays until setCache
   * forces a reload.
   */
  public void setUnicode(boolean isUnicode, int dbType, String prefix) {
    m_isUnicode = isUnicode;
    m_dbType = dbType;
    m_prefix = prefix;
  }

  // Local methods
  private boolean cache(Object con, StringBuffer err) {
    // Clears the flag and both collections before reading, so a failure partway through leaves a
    // partial cache with the flag false, and the next cacheSet reloads. Rows arrive in the
    // database's FieldTypeId order, which may differ from the case-insensitive order create uses.
    Connection dbcon = (Connection) con;
    m_fieldsCached = false;
    m_fieldVector.clear();
    m_fields.clear();
    try {
      Statement s = dbcon.createStatement();
      ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysFieldType order by FieldTypeId");
      while (rs.next()) {
        FieldTypeClass fc = new FieldTypeClass();
        fc.readDb(rs);
        m_fieldVector.addElement(fc);
        m_fields.put(fc.m_FieldTypeId, fc);
      }
      rs.close();
      s.close();
      // now get each list
      for (int i = 0; i < m_fieldVector.size(); i++) {
        // Values are fetched with one query per type, after the type statement is closed, and the
        // first failure ends the load with false.
        FieldTypeClass fc = (FieldTypeClass) m_fieldVector.elementAt(i);
        if (!fc.readDetails(dbcon, err)) {
          return false;
        }
      }
      m_fieldsCached = true;
    } catch (SQLException se) {
      err.append("JDBC error :: " + se.getMessage());
      return false;
    }
    return true;
  }

  /**
   * List rows are deleted before the type row, and both SQL strings are built before either runs.
   * Neither cached collection changes unless both statements succeed.
   */
  private boolean deleteDb(Connection con, String id, StringBuffer err) {
    // delete all entries with the defined type
    asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysFieldList where FieldTypeId=%s");
    su.setParms(id);
    String sql1 = su.buildSql(m_isUnicode, m_dbType);
    su = new asysSqlUtils("delete from " + m_prefix + "asysFieldType where FieldTypeId=%s");
    su.setParms(id);
    String sql2 = su.buildSql(m_isUnicode, m_dbType);
    boolean ret = executeSql(con, sql1, err);
    if (ret) {
      ret = executeSql(con, sql2, err);
      if (ret) {
        m_fields.remove(id);
        for (int i = 0; i < m_fieldVector.size(); i++) {
          FieldTypeClass f = (FieldTypeClass) m_fieldVector.elementAt(i);
          if (f.m_FieldTypeId.equals(id)) {
            m_fieldVector.removeElementAt(i);
            break;
          }
        }
      }
    }
    return ret;
  }

  // Public methods

  // admin
  public synchronized int getAdminResults(Object con, asysParmResult res, StringBuffer err) {
    // There is no null-connection check here, so a warm cache lets the listing work without a
    // connection, while a cold cache with null returns NEEDCON from cacheSet.
    int ret = cacheSet((Connection) con, err);
    if (ret == OK) {
      res.getColumnList().setValues("FIELDTYPEID", "DESCR", "SQLTYPE", "ENTRYLENGTH", "ENTRYMASK", "CANSEARCH",
          "REQUIRED", "LISTTYPE", "HASDEPTH", "IVALID", "SVALID", "ADMINSCLASS");
      res.getColumnClass().setValues("", "", "", "", "", "", "", "", "", "", "", "");
      for (int i = 0; i < m_fieldVector.size(); i++) {
        FieldTypeClass fc = (FieldTypeClass) m_fieldVector.elementAt(i);
        fc.addResAdminRow(res);
      }
    }
    return ret;
  }

  // create
  public synchronized int create(Object con, String id, String descr, int sqlType, int entryLength, String entryMask,
      int canSearch, int required, int listType, int hasDepth, String iValidation, String sValidation,
      String adminSClass, StringBuffer err) {
    // A null connection is rejected even when the cache is loaded, because the insert always needs
    // one.
    if (con == null) {
      return NEEDCON;
    }
    int ret = cacheSet((Connection) con, err);
    if (ret == OK) {
      FieldTypeClass f = new FieldTypeClass();
      if (!f.addDb((Connection) con, id, descr, sqlType, entryLength, entryMask, canSearch, required, listType,
          hasDepth, iValidation, sValidation, adminSClass, err)) {
        return DBERROR;
      }
      // put replaces any cached entry that has the same id.
      m_fields.put(f.m_FieldTypeId, f);
      // add to the sorted list
      boolean inserted = false;
      // The same case-insensitive ordering as addList; for example, with ids [ADDR, zip], a new
      // "Name" goes before "zip".
      for (int i = 0; i < m_fieldVector.size(); i++) {
        FieldTypeClass tst = (FieldTypeClass) m_fieldVector.elementAt(i);
        int compare = tst.m_FieldTypeId.compareToIgnoreCase(f.m_FieldTypeId);
        if (compare > 0) {
          // place object at this point
          m_fieldVector.insertElementAt(f, i);
          inserted = true;
          break;
        }
      }
      if (!inserted) {
        m_fieldVector.addElement(f);
      }
    }
    return ret;
  }

  // delete
  public synchronized int delete(String id, Object con, StringBuffer err) {
    // After a successful deleteDb, an id that was not cached simply leaves both collections
    // unchanged, and OK is still returned.
    if (con == null) {
      return NEEDCON;
    }
    int ret = cacheSet((Connection) con, err);
    if (ret == OK) {
      if (!deleteDb((Connection) con, id, err)) {
        return DBERROR;
      }
    }
    return ret;
  }

  // update
  public synchronized int update(Object con, String id, String descr, int sqlType, int entryLength, String entryMask,
      int canSearch, int required, int listType, int hasDepth, String iValidation, String sValidation,
      String adminSClass, StringBuffer err) {
    if (con == null) {
      return NEEDCON;
    }
    int ret = cacheSet((Connection) con, err);
    if (ret == OK) {
      // Lookups use the trimmed ids stored by readDb, so an id with padding spaces is reported as
      // not found.
      FieldTypeClass f = (FieldTypeClass) m_fields.get(id);
      if (f == null) {
        err.append("Field Type " + id + " not found");
        return DBERROR;
      }
      if (!f.updateDb((Connection) con, id, descr, sqlType, entryLength, entryMask, canSearch, required, listType,
          hasDepth, iValidation, sValidation, adminSClass, err)) {
        return DBERROR;
      }
    }
    return ret;
  }

  // get list
  public synchronized int getListResults(String id, Object con, asysParmResult res, StringBuffer err) {
    // Reads only the cached values, so a warm cache needs no connection.
    int ret = cacheSet((Connection) con, err);
    if (ret == OK) {
      FieldTypeClass f = (FieldTypeClass) m_fields.get(id);
      if (f == null) {
        err.append("Field Type " + id + " not found");
        return DBERROR;
      }
      f.addResAdminList(res);
    }
    return ret;
  }

  // add list value
  public synchronized int addList(Object con, String id, String val, StringBuffer err) {
    if (con == null) {
      return NEEDCON;
    }
    int ret = cacheSet((Connection) con, err);
    if (ret == OK) {
      FieldTypeClass f = (FieldTypeClass) m_fields.get(id);
      if (f == null) {
        err.append("Field Type " + id + " not found");
        return DBERROR;
      }
      if (!f.addList((Connection) con, val, err)) {
        return DBERROR;
      }
    }
    return ret;
  }

  // delete list value
  public synchronized int deleteList(Object con, String id, String val, StringBuffer err) {
    if (con == null) {
      return NEEDCON;
    }
    int ret = cacheSet((Connection) con, err);
    if (ret == OK) {
      FieldTypeClass f = (FieldTypeClass) m_fields.get(id);
      if (f == null) {
        err.append("Field Type " + id + " not found");
        return DBERROR;
      }
      if (!f.deleteList((Connection) con, val, err)) {
        return DBERROR;
      }
    }
    return ret;
  }

  // getAdminSClass
  public synchronized String getAdminSClass(Object con, String id, StringBuffer err) {
    // An empty string comes back both on failure and for a blank AdminSClass, so only err tells
    // the two apart.
    String sret = "";
    int ret = cacheSet((Connection) con, err);
    if (ret == OK) {
      FieldTypeClass f = (FieldTypeClass) m_fields.get(id);
      if (f == null) {
        err.append("Field Type " + id + " not found");
      } else {
        sret = f.m_AdminSClass;
      }
    }
    return sret;
  }

  // check that the type exists
  public synchronized int typeExists(Object con, String id, StringBuffer err) {
    // A missing id returns DBERROR, the same code as a database failure, with the reason added to
    // err.
    int ret = cacheSet((Connection) con, err);
    if (ret == OK) {
      FieldTypeClass f = (FieldTypeClass) m_fields.get(id);
      if (f == null) {
        err.append("Field Type " + id + " not found");
        return DBERROR;
      }
    }
    return ret;
  }

  // Copy of the cached field types, or null if the cache could not be loaded
  public synchronized Hashtable getFieldTypeSnapshot(Object con, StringBuffer err) {
    // Hashtable.clone is shallow: the returned table is separate, but it shares the FieldTypeClass
    // objects that later updateDb and addList calls change.
    Hashtable hret = null;
    int ret = cacheSet((Connection) con, err);
    if (ret == OK) {
      hret = (Hashtable) m_fields.clone();
    }
    return hret;
  }

  /**
   * The connection is checked only when a load is needed; once the cache is loaded, a null
   * connection still gives OK.
   */
  private int cacheSet(Connection con, StringBuffer err) {
    // make sure we have a definitive cache
    if (!m_fieldsCached) {
      if (con == null) {
        return NEEDCON;
      }
      if (!cache(con, err)) {
        return DBERROR;
      }
    }
    return OK;
  }

  // Set cache to not completed
  public void setCache() {
    // Not synchronized; it only clears the flag, so the next synchronized call reloads both
    // tables.
    m_fieldsCached = false;
  }

  /**
   * The affected-row count is ignored, so an update or delete that matches no rows still returns
   * true.
   */
  private boolean executeSql(Connection con, String sql, StringBuffer err) {
    try {
      // Create a Statement
      Statement s = con.createStatement();
      // Execute the update
      s.executeUpdate(sql);
      // close everything
      s.close();
      return true;
    } catch (SQLException se) {
      err.append("JDBC error :: " + se.getMessage());
      return false;
    }
  }
}
