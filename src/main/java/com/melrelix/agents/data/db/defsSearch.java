/*
 * Caches search index definitions read from two databases and applies each administrative change
 * to both the database rows and the cached objects. Index headers are asysIndexes rows whose
 * EngineId equals the adapter id, read through the master connection. Each header's DbIndexClass,
 * with its fields, statements and statement outputs, is read through the second connection. Every
 * public entry point except deleteIndex first calls cacheSet, which loads everything once through
 * cache and reuses it after that. Results come back as OK, NEEDCON or DBERROR, with message text
 * appended to the caller's StringBuffer, and getSearchSql turns an index's table-type statement
 * plus a criteria list into a select string with ? placeholders.
 */
package com.melrelix.agents.data.db;

import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class defsSearch
  {
  /**
   * Statement type that buildSearch looks for; only a statement whose m_Type equals this value can
   * produce search SQL.
   */
  private static int SEARCH_TABLE = 1;
  private static int SEARCH_STMTS = 2;

  /**
   * Engine id that cache uses to filter asysIndexes, that createIndex and updateIndex write as
   * EngineId, and that user rows use as a prefix of the full id. The cache is loaded only once, so
   * this must be set before the first call that reaches cacheSet.
   */
  private String m_adapterId = "";

  /**
   * Status codes returned by the public methods: NEEDCON when a required connection is null,
   * DBERROR for SQL failures and unknown ids.
   */
  public static final int OK = 0;
  public static final int NEEDCON = 1;
  public static final int DBERROR = 2;

  /**
   * Becomes true only after both phases of cache finish without an SQLException. While it stays
   * false, each cacheSet call tries the full load again.
   */
  private boolean m_indexsCached = false;
  /**
   * IndexClass objects in display order. The load query fills it in IndexId order, and createIndex
   * inserts new entries by case-insensitive comparison. Admin and user result rows follow this
   * order.
   */
  private Vector m_indexVector = new Vector();
  /**
   * Maps IndexId to the same IndexClass objects held in m_indexVector.
   */
  private Hashtable m_indexs = new Hashtable();
  /**
   * Maps IndexId to the DbIndexClass with its details loaded. An index can have a header without
   * an entry here, which is why the lookups test both maps.
   */
  private Hashtable m_dbIndexs = new Hashtable();

  /**
   * Settings for SQL run on the non-master connection, passed to buildSql. A m_dbType of 6 also
   * changes the statement column name that StatementClass reads and writes.
   */
  private boolean m_isUnicode = false;
  private int m_dbType = 1;
  private String m_prefix = "";
  private String m_mprefix = "";
  /**
   * Settings for SQL run on the master connection: the asysIndexes select, insert, update and
   * delete.
   */
  private boolean m_isMasterUnicode = false;
  private int m_masterDbType = 1;

  public void setUnicode(boolean isUnicode,int dbType,String prefix,
                         boolean isMasterUnicode,int masterDbType,String mprefix)
    {
    // Only SQL built after this call uses the new values; objects already cached are not reread.
    m_isUnicode = isUnicode;
    m_dbType = dbType;
    m_prefix = prefix;
    m_isMasterUnicode = isMasterUnicode;
    m_masterDbType = masterDbType;
    m_mprefix = mprefix;
    }

  /**
   * Rebuilds the whole cache in two phases. First it reads the index headers from the master
   * connection, then for each header it reads its asysDbIndex row and details from the second
   * connection. On an SQLException the collections keep whatever was read so far, but the flag
   * stays false, so the next cacheSet clears them and starts again.
   */
  private boolean cache(Object mastercon,Object con,StringBuffer err)
    {
    Connection mdbcon = (Connection)mastercon;
    Connection dbcon = (Connection)con;
    // The flag is cleared before anything else so that a failed or partial load is never treated
    // as complete.
    m_indexsCached = false;
    m_indexVector.clear();
    m_indexs.clear();
    m_dbIndexs.clear();
    try
      {
      Statement s = mdbcon.createStatement();
      // Filters by the adapter id. The ORDER BY gives m_indexVector its initial IndexId order.
      asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysIndexes where EngineId=%s order by IndexId");
      su.setParms(m_adapterId);
      ResultSet rs = s.executeQuery(su.buildSql(m_isMasterUnicode,m_masterDbType));
      while (rs.next())
        {
        IndexClass ic = new IndexClass();
        ic.readDb(rs);
        m_indexVector.addElement(ic);
        // Keyed by the trimmed IndexId. A repeated id would replace the map entry while both
        // objects stay in the vector.
        m_indexs.put(ic.m_IndexId,ic);
        }
      rs.close();
      s.close();

      // Second phase, one query per index header. An index with no asysDbIndex row gets no
      // m_dbIndexs entry.
      for (int i=0; i<m_indexVector.size(); ++i)
        {
        IndexClass ic = (IndexClass)m_indexVector.elementAt(i);
        s = dbcon.createStatement();
        su = new asysSqlUtils("select * from " + m_prefix + "asysDbIndex where IndexId=%s");
        su.setParms(ic.m_IndexId);
        rs = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
        while (rs.next())
          {
          DbIndexClass dic = new DbIndexClass();
          dic.readDb(rs);
          // Stored under the id read from asysDbIndex, so it matches the header key only when both
          // tables hold the same trimmed id.
          m_dbIndexs.put(dic.m_IndexId,dic);
          // Loads the fields, the statements and each statement's outputs with further queries on
          // dbcon.
          dic.readDetails(dbcon);
          }
        rs.close();
        s.close();
        }
      // Set only here, after every index and its details have loaded.
      m_indexsCached = true;

      return true;
      }
    catch(SQLException se)
      {
      // The message is appended to err, and cacheSet turns the false return into DBERROR.
      err.append("JDBC error :: " + se.getMessage());
      return false;
      }
    }

  /**
   * Deletes every row tied to one index, children before parents: outputs, inputs, statements,
   * fields and the asysDbIndex row on con, then the asysIndexes header on mcon. Each statement
   * runs on its own, and the first failure stops the chain, leaving the earlier deletes in place.
   * The cache is not touched here; deleteIndex handles that.
   */
  public boolean deleteDb(Connection mcon,Connection con,String id,StringBuffer err)
    {
    asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysDbSearchOuts where IndexId=%s");
    su.setParms(id);
    String sql0 = su.buildSql(m_isUnicode,m_dbType);
    su = new asysSqlUtils("delete from " + m_prefix + "asysDbSearchIns where IndexId=%s");
    su.setParms(id);
    String sql1 = su.buildSql(m_isUnicode,m_dbType);
    su = new asysSqlUtils("delete from " + m_prefix + "asysDbSearchStatements where IndexId=%s");
    su.setParms(id);
    String sql2 = su.buildSql(m_isUnicode,m_dbType);
    su = new asysSqlUtils("delete from " + m_prefix + "asysDbIndexFields where IndexId=%s");
    su.setParms(id);
    String sql3 = su.buildSql(m_isUnicode,m_dbType);
    su = new asysSqlUtils("delete from " + m_prefix + "asysDbIndex where IndexId=%s");
    su.setParms(id);
    String sql4 = su.buildSql(m_isUnicode,m_dbType);
    su = new asysSqlUtils("delete from " + m_prefix + "asysIndexes where IndexId=%s");
    su.setParms(id);
    // Built with the master settings because this one runs on mcon.
    String sql5 = su.buildSql(m_isMasterUnicode,m_masterDbType);

    // Each later step runs only if all earlier ones returned true, so the header row on the master
    // connection is deleted last.
    boolean ret = executeSql(con,sql0,err);
    if (ret)
      {
      ret = executeSql(con,sql1,err);
      }
    if (ret)
      {
      ret = executeSql(con,sql2,err);
      }
    if (ret)
      {
      ret = executeSql(con,sql3,err);
      }
    if (ret)
      {
      ret = executeSql(con,sql4,err);
      }
    if (ret)
      {
      ret = executeSql(mcon,sql5,err);
      }

    return ret;
    }


  //------------------------------ SearchOutClass class --------------------------//
  public class SearchOutClass
    {
    /**
     * Mirrors one asysDbSearchOuts row: one output column of one statement. OutOrder sets its
     * position in the select list, and IsKey and IsSClass are passed through to buildSearch
     * callers.
     */
    public String m_IndexId = "";
    public int m_StatementId = 0;
    public String m_OutField = "";
    public int m_OutOrder = 0;
    public int m_IsKey = 0;
    public int m_IsSClass = 0;

    /**
     * Inserts values by position, so the argument order must match the table's column order.
     * Integer arguments are turned into strings to fill the %d slots. The object's fields are set
     * only after the insert succeeds, so a failed call leaves it at its defaults.
     */
    public boolean addDb(Connection con,String indexId,int statementId,String outField,
                      int outOrder,int isKey,int isSClass,StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysDbSearchOuts values (%s,%d,%s,%d,%d,%d)");
      su.setParms(indexId,Integer.toString(statementId),outField,Integer.toString(outOrder),
                  Integer.toString(isKey),Integer.toString(isSClass));
      String sql = su.buildSql(m_isUnicode,m_dbType);
      boolean ret = executeSql(con,sql,err);
      if (ret)
        {
        m_IndexId = indexId;
        m_StatementId = statementId;
        m_OutField = outField;
        m_OutOrder = outOrder;
        m_IsKey = isKey;
        m_IsSClass = isSClass;
        }
      return ret;
      }

    /**
     * Changes only the two flags of the row found by IndexId, StatementId and OutField; OutOrder
     * is left alone. executeSql ignores the update count, so a key that matches no row still
     * returns true and changes the cached flags.
     */
    public boolean updateDb(Connection con,String indexId,int statementId,String outField,
                            int isKey,int isSClass,StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysDbSearchOuts set isKey=%d, isSClass=%d where IndexId=%s and StatementId=%d and OutField=%s");
      su.setParms(Integer.toString(isKey),Integer.toString(isSClass),indexId,
                  Integer.toString(statementId),outField);
      String sql = su.buildSql(m_isUnicode,m_dbType);
      boolean ret = executeSql(con,sql,err);
      if (ret)
        {
        m_IsKey = isKey;
        m_IsSClass = isSClass;
        }
      return ret;
      }

    /**
     * Reads one row of the statement-outputs query and trims the string columns.
     */
    public void readDb(ResultSet rs) throws SQLException
      {
      m_IndexId = rs.getString("IndexId").trim();
      m_StatementId = rs.getInt("StatementId");
      m_OutField = rs.getString("OutField").trim();
      m_OutOrder = rs.getInt("OutOrder");
      m_IsKey = rs.getInt("IsKey");
      m_IsSClass = rs.getInt("IsSClass");
      }
    }
  //--------------------------- end SearchOutClass class -------------------------//

  //-------------------------------- StatementClass class --------------------------//
  public class StatementClass
    {
    /**
     * Mirrors one asysDbSearchStatements row. m_outs holds its outputs in OutOrder order, and
     * m_Type is compared with SEARCH_TABLE by buildSearch.
     */
    public String m_IndexId = "";
    public int m_StatementId = 0;
    public String m_Statement = "";
    public String m_EClass = "";
    public int m_Type = 0;
    public Vector m_outs = new Vector();

    /**
     * Called by DbIndexClass.readDetails right after readDb, so m_IndexId and m_StatementId are
     * already set. It appends to m_outs without clearing it.
     */
    public void readDetails(Connection con) throws SQLException
      {
      Statement s = con.createStatement();
      asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysDbSearchOuts where IndexId=%s and StatementId=%d order by OutOrder");
      su.setParms(m_IndexId,Integer.toString(m_StatementId));
      ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
      while (rs.next())
        {
        SearchOutClass o = new SearchOutClass();
        o.readDb(rs);
        m_outs.addElement(o);
        }
      rs.close();
      s.close();
      }

    public boolean addDb(Connection con,String indexId,int statementId,String statement,
                         String eClass,int type,StringBuffer err)
      {
      // Positional insert; the five values must follow the table's column order.
      asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysDbSearchStatements values (%s,%d,%s,%s,%d)");
      su.setParms(indexId,Integer.toString(statementId),statement,eClass,Integer.toString(type));
      String sql = su.buildSql(m_isUnicode,m_dbType);
      boolean ret = executeSql(con,sql,err);
      if (ret)
        {
        m_IndexId = indexId;
        m_StatementId = statementId;
        m_Statement = statement;
        m_EClass = eClass;
        m_Type = type;
        }
      return ret;
      }

    /**
     * Rewrites the text, EClass and Type of the row keyed by IndexId and StatementId. The ids
     * themselves never change, and the cached fields change only when the update succeeds.
     */
    public boolean updateDb(Connection con,String indexId,int statementId,String statement,
                         String eClass,int type,StringBuffer err)
      {
      asysSqlUtils su = null;
      // database type 6 keeps the statement text in a column named Stmt
      if (m_dbType == 6)
        {
        su = new asysSqlUtils("update " + m_prefix + "asysDbSearchStatements set Stmt=%s,EClass=%s,Type=%d where IndexId=%s and StatementId=%d");
        }
      else
        {
        su = new asysSqlUtils("update " + m_prefix + "asysDbSearchStatements set Statement=%s,EClass=%s,Type=%d where IndexId=%s and StatementId=%d");
        }
      su.setParms(statement,eClass,Integer.toString(type),indexId,Integer.toString(statementId));
      String sql = su.buildSql(m_isUnicode,m_dbType);
      boolean ret = executeSql(con,sql,err);
      if (ret)
        {
        m_Statement = statement;
        m_EClass = eClass;
        m_Type = type;
        }
      return ret;
      }

    public void readDb(ResultSet rs) throws SQLException
      {
      m_IndexId = rs.getString("IndexId").trim();
      m_StatementId = rs.getInt("StatementId");
      // Uses the same column-name switch as updateDb; the two must agree, or rows written on a
      // type 6 database would be read from the wrong column.
      if (m_dbType == 6)
        {
        m_Statement = rs.getString("Stmt").trim();
        }
      else
        {
        m_Statement = rs.getString("Statement").trim();
        }
      m_EClass = rs.getString("EClass").trim();
      m_Type = rs.getInt("Type");
      }

    /**
     * The new output's order is one past the current count; for example, with two cached outputs
     * the new one gets OutOrder 3. It is added to m_outs only if the insert succeeds.
     */
    public boolean addOutput(Connection con,String outField,int isKey,int isSClass,StringBuffer err)
      {
      int order = m_outs.size() + 1;
      SearchOutClass sout = new SearchOutClass();
      boolean ret = sout.addDb(con,m_IndexId,m_StatementId,outField,order,isKey,isSClass,err);
      if (ret)
        {
        m_outs.addElement(sout);
        }
      return ret;
      }

    /**
     * Finds the output by exact, case-sensitive OutField match and updates the first one found. An
     * unknown field adds a message and returns false.
     */
    public boolean updateOutput(Connection con,String outField,int isKey,int isSClass,StringBuffer err)
      {
      for (int i=0; i<m_outs.size(); ++i)
        {
        SearchOutClass sout = (SearchOutClass)m_outs.elementAt(i);
        if (sout.m_OutField.equals(outField))
          {
          return sout.updateDb(con,m_IndexId,m_StatementId,outField,isKey,isSClass,err);
          }
        }
      err.append("Output field not found");
      return false;
      }

    /**
     * Deletes the database row first, then removes the first cached output with that field name.
     * It returns true when the delete runs without an exception, even if no row or cached entry
     * matched. It uses its own Statement, so its error prefix reads "JDBC Error".
     */
    public boolean deleteOutput(Connection con,String outField,StringBuffer err)
      {
      try
        {
        Statement s = con.createStatement();
        asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysDbSearchOuts where IndexId=%s and StatementId=%d and OutField=%s");
        su.setParms(m_IndexId,Integer.toString(m_StatementId),outField);
        s.executeUpdate(su.buildSql(m_isUnicode,m_dbType));
        s.close();

        for (int i=0; i<m_outs.size(); ++i)
          {
          SearchOutClass sout = (SearchOutClass)m_outs.elementAt(i);
          if (sout.m_OutField.equals(outField))
            {
            m_outs.removeElementAt(i);
            return true;
            }
          }
        return true;
        }
      catch(SQLException e)
        {
        err.append("JDBC Error :: " + e.getMessage());
        return false;
        }
      }

    /**
     * Fills res with the five output columns. Each row starts with two empty strings before the
     * values named by the column list, the same two-entry lead used by the other row builders
     * here.
     */
    public void addResAdminOuts(asysParmResult res)
      {
      res.getColumnList().setValues("STATEMENTID","FIELD","ORDER","ISKEY","ISSCLASS");
      res.getColumnClass().setValues("","","","","");

      for (int i=0; i<m_outs.size(); ++i)
        {
        SearchOutClass sc = (SearchOutClass)m_outs.elementAt(i);
        asysParmVector row = new asysParmVector();
        row.setValues("","",Integer.toString(sc.m_StatementId),sc.m_OutField,
                      Integer.toString(sc.m_OutOrder),Integer.toString(sc.m_IsKey),
                      Integer.toString(sc.m_IsSClass));
        res.add(row);
        }
      }

    }//class
  //------------------------------ end StatementClass class ----------------------//


  //--------------------------- IndexFieldClass class -----------------------------//
  public class IndexFieldClass
    {
    /**
     * Mirrors one asysDbIndexFields row: one search input field of an index. m_FieldOrder is kept
     * equal to its position plus one by DbIndexClass.
     */
    public String m_IndexId = "";
    public String m_FieldId = "";
    public String m_FieldDesc = "";
    public int m_FieldOrder = 0;
    public int m_FieldSize = 0;
    public String m_FieldType = "";
    public String m_FieldMask = "";
    public String m_SearchValidationModule = "";

    /**
     * Positional insert of eight values; validation fills the SearchValidationModule column. The
     * fields are set only after the insert succeeds.
     */
    public boolean addDb(Connection con,String indexId,String fieldId,String fieldDesc,int fieldOrder,
                         int fieldSize,String fieldType,String fieldMask,
                         String validation,StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysDbIndexFields values (%s,%s,%s,%d,%d,%s,%s,%s)");
      su.setParms(indexId,fieldId,fieldDesc,Integer.toString(fieldOrder),
                  Integer.toString(fieldSize),fieldType,fieldMask,
                  validation);
      String sql = su.buildSql(m_isUnicode,m_dbType);
      boolean ret = executeSql(con,sql,err);
      if (ret)
        {
        m_IndexId = indexId;
        m_FieldId = fieldId;
        m_FieldDesc = fieldDesc;
        m_FieldOrder = fieldOrder;
        m_FieldSize = fieldSize;
        m_FieldType = fieldType;
        m_FieldMask = fieldMask;
        m_SearchValidationModule = validation;
        }
      return ret;
      }

    /**
     * Updates the descriptive columns of the row keyed by IndexId and FieldId. FieldOrder is not
     * changed here; reorderFields owns it.
     */
    public boolean updateDb(Connection con,String indexId,String fieldId,String fieldDesc,
                            int fieldSize,String fieldType,String fieldMask,
                            String validation,StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysDbIndexFields set FieldDesc=%s,FieldSize=%d,FieldType=%s,FieldMask=%s,SearchValidationModule=%s where IndexId=%s and FieldId=%s");
      su.setParms(fieldDesc,Integer.toString(fieldSize),
                  fieldType,fieldMask,validation,indexId,fieldId);
      String sql = su.buildSql(m_isUnicode,m_dbType);
      boolean ret = executeSql(con,sql,err);
      if (ret)
        {
        m_FieldDesc = fieldDesc;
        m_FieldSize = fieldSize;
        m_FieldType = fieldType;
        m_FieldMask = fieldMask;
        m_SearchValidationModule = validation;
        }
      return ret;
      }

    /**
     * Reads one row of the fields query; the string columns are trimmed.
     */
    public void readDb(ResultSet rs) throws SQLException
      {
      m_IndexId = rs.getString("IndexId").trim();
      m_FieldId = rs.getString("FieldId").trim();
      m_FieldDesc = rs.getString("FieldDesc").trim();
      m_FieldOrder = rs.getInt("FieldOrder");
      m_FieldSize = rs.getInt("FieldSize");
      m_FieldType = rs.getString("FieldType").trim();
      m_FieldMask = rs.getString("FieldMask").trim();
      m_SearchValidationModule = rs.getString("SearchValidationModule").trim();
      }
    }
  //-------------------------- end IndexFieldClass class ---------------------------//

  //---------------------------- DbIndexClass class --------------------------------//
  public class DbIndexClass
    {
    /**
     * Mirrors one asysDbIndex row: the index's default EClass and Status, plus its cached fields
     * and statements.
     */
    public String m_IndexId = "";
    public String m_DefEClass = "";
    public int m_Status = 0;

    /**
     * An object built here starts with empty field and statement lists, so createIndex can cache
     * it without calling readDetails.
     */
    public boolean addDb(Connection con,String id,String defEClass,int status,
                         StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysDbIndex values (%s,%s,%d)");
      su.setParms(id,defEClass,Integer.toString(status));
      String sql = su.buildSql(m_isUnicode,m_dbType);
      boolean ret = executeSql(con,sql,err);
      if (ret)
        {
        m_IndexId = id;
        m_DefEClass = defEClass;
        m_Status = status;
        }
      return ret;
      }

    public boolean updateDb(Connection con,String id,String defEClass,int status,
                            StringBuffer err)
      {
      // Rewrites defEClass and Status for the row with this IndexId; the cached copy follows only
      // on success.
      asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysDbIndex set defEClass=%s, Status=%d where IndexId=%s");
      su.setParms(defEClass,Integer.toString(status),id);
      String sql = su.buildSql(m_isUnicode,m_dbType);
      boolean ret = executeSql(con,sql,err);
      if (ret)
        {
        m_DefEClass = defEClass;
        m_Status = status;
        }
      return ret;
      }

    /**
     * Stores the given value as Status without checking it. Only a Status of 1 makes the index
     * appear in getUserResults, as updateResUserRow shows.
     */
    public boolean enable(Connection con,int enable,StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysDbIndex set Status=%d where IndexId=%s");
      su.setParms(Integer.toString(enable),m_IndexId);
      String sql = su.buildSql(m_isUnicode,m_dbType);
      boolean ret = executeSql(con,sql,err);
      if (ret)
        {
        m_Status = enable;
        }
      return ret;
      }

    /**
     * Reads one row of the asysDbIndex query; the string columns are trimmed.
     */
    public void readDb(ResultSet rs) throws SQLException
      {
      m_IndexId = rs.getString("IndexId").trim();
      m_DefEClass = rs.getString("DefEClass").trim();
      m_Status = rs.getInt("Status");
      }


    /**
     * m_fields is loaded in FieldOrder order and is then renumbered as position plus one by
     * reorderFields. m_stmts keeps the order the statements query returns, since that query has no
     * ORDER BY.
     */
    public Vector m_fields = new Vector();
    public Vector m_stmts = new Vector();

    /**
     * Runs two queries. For each statement row it calls readDetails, which issues a third query
     * for that statement's outputs while this result set is still open.
     */
    public void readDetails(Connection con) throws SQLException
      {
      Statement s = con.createStatement();
      asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysDbIndexFields where IndexId=%s order by FieldOrder");
      su.setParms(m_IndexId);
      ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
      while (rs.next())
        {
        IndexFieldClass f = new IndexFieldClass();
        f.readDb(rs);
        m_fields.addElement(f);
        }
      rs.close();
      s.close();
      s = con.createStatement();
      su = new asysSqlUtils("select * from " + m_prefix + "asysDbSearchStatements where IndexId=%s");
      su.setParms(m_IndexId);
      rs = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
      while (rs.next())
        {
        StatementClass sc = new StatementClass();
        sc.readDb(rs);
        m_stmts.addElement(sc);
        sc.readDetails(con);
        }
      rs.close();
      s.close();
      }

    public boolean updateResUserRow(asysParmVector row)
      {
      // Appends five fixed or status values after the five from IndexClass.updateResUserRow,
      // filling HASELEMENTS, HASDUPS, ELEMENTYPE, STATUS and INDEXTYPE in that order.
      row.setValues("1","0","1",Integer.toString(m_Status),"2");

      // The return value tells getUserResults whether to add the row, so indexes with any Status
      // other than 1 are hidden from users.
      if (m_Status == 1) return true;
      else return false;
      }

    public void updateResAdminRow(asysParmVector row)
      {
      // Adds the values for the last two admin columns, DEFECLASS and STATUS, after the ones
      // IndexClass wrote.
      row.setValues(m_DefEClass,Integer.toString(m_Status));
      }

    /**
     * Lists the cached fields in their current order under eight column names. Each row leads with
     * two empty strings, then the field's values in column order.
     */
    public void addResAdminFields(String adminSClass,asysParmResult res)
      {
      res.getColumnList().setValues("INDEXID","FIELDID","FIELDDESC","FIELDORDER","FIELDSIZE",
                                    "FIELDTYPE","FIELDMASK","VALIDATION");

      res.getColumnClass().setValues("","","","","","","","");
      for (int i=0; i<m_fields.size(); ++i)
        {
        IndexFieldClass fc = (IndexFieldClass)m_fields.elementAt(i);
        asysParmVector row = new asysParmVector();
        row.setValues("","",fc.m_IndexId,fc.m_FieldId,fc.m_FieldDesc,
                      Integer.toString(fc.m_FieldOrder),
                      Integer.toString(fc.m_FieldSize),
                      fc.m_FieldType,fc.m_FieldMask,
                      fc.m_SearchValidationModule);
        res.add(row);
        }
      }

    /**
     * Adds one row per field in current order and sets no column list. The field's type, id,
     * description, size and mask sit among fixed filler values at set positions.
     */
    public void addResUserFields(asysParmResult res)
      {
      for (int i=0; i<m_fields.size(); ++i)
        {
        asysParmVector row = new asysParmVector();
        IndexFieldClass fc = (IndexFieldClass)m_fields.elementAt(i);
        row.setValues("","",fc.m_FieldType,fc.m_FieldId,fc.m_FieldDesc,
                      "","","1",Integer.toString(fc.m_FieldSize),fc.m_FieldMask,
                      "1","0","0","0");
        res.add(row);
        }
      }

    public boolean addField(Connection con,String fieldId,String fieldDesc,int fieldSize,
                         String fieldType,String fieldMask,String validation,StringBuffer err)
      {
      // New fields go last; for example, with three fields the new one gets FieldOrder 4.
      // Positions stay 1..n because removeField renumbers after every delete.
      int fieldOrder = m_fields.size() + 1;
      IndexFieldClass fc = new IndexFieldClass();
      boolean ret = fc.addDb(con,m_IndexId,fieldId,fieldDesc,fieldOrder,
                             fieldSize,fieldType,fieldMask,validation,err);
      if (ret)
        {
        m_fields.addElement(fc);
        }
      return ret;
      }

    /**
     * Updates the first field with a matching id. A fieldId that is not cached changes nothing and
     * still returns true, while the statement methods report "not found" in that case.
     */
    public boolean updateField(Connection con,String fieldId,String fieldDesc,int fieldSize,
                            String fieldType,String fieldMask,String validation,StringBuffer err)
      {
      boolean ret = true;
      for (int i=0; i<m_fields.size(); ++i)
        {
        IndexFieldClass fc  = (IndexFieldClass)m_fields.elementAt(i);
        if (fc.m_FieldId.equals(fieldId))
          {
          ret = fc.updateDb(con,m_IndexId,fieldId,fieldDesc,fieldSize,fieldType,fieldMask,
                            validation,err);
          break;
          }
        }
      return ret;
      }

    /**
     * Deletes the database row first. If the field is cached, it drops it and rewrites every
     * remaining order; for example, removing B from A,B,C leaves C with FieldOrder 2. If the field
     * is not cached, the delete result is returned without renumbering.
     */
    public boolean removeField(Connection con,String fieldId,StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysDbIndexFields where IndexId=%s and FieldId=%s");
      su.setParms(m_IndexId,fieldId);
      String sql = su.buildSql(m_isUnicode,m_dbType);
      boolean ret = executeSql(con,sql,err);
      if (ret)
        {
        for (int i=0; i<m_fields.size(); ++i)
          {
          IndexFieldClass fc = (IndexFieldClass)m_fields.elementAt(i);
          if (fc.m_FieldId.equals(fieldId))
            {
            m_fields.removeElementAt(i);
            ret = reorderFields(con,err);
            break;
            }
          }
        }
      return ret;
      }

    /**
     * A direction of 1 swaps the field with the one before it, and any other value swaps it with
     * the one after. For example, moving C up in A,B,C gives A,C,B, which reorderFields writes as
     * orders 1,2,3. Moving past either end, or an unknown id, does nothing and returns true.
     */
    public boolean changeFieldOrder(Connection con,String fieldId,int direction,StringBuffer err)
      {
      boolean ret = true;

      for (int i=0; i<m_fields.size(); ++i)
        {
        IndexFieldClass fc = (IndexFieldClass)m_fields.elementAt(i);
        if (fc.m_FieldId.equals(fieldId))
          {
          // found...
          if (direction == 1)
            {
            // up
            if (i > 0)
              {
              m_fields.removeElementAt(i);
              m_fields.insertElementAt(fc,i-1);
              ret = reorderFields(con,err);
              }
            }
          else
            {
            // down
            if (i < m_fields.size()-1)
              {
              m_fields.removeElementAt(i);
              m_fields.insertElementAt(fc,i+1);
              ret = reorderFields(con,err);
              }
            }
          break;
          }  // if field matched...
        }    // for...
      return ret;
      }

    /**
     * Writes FieldOrder as position plus one for every field, one update per row, reusing one
     * template with fresh parameters each time. The loop stops at the first failure, so earlier
     * rows and their cached orders are already updated while later ones keep their old values, and
     * false is returned.
     */
    public boolean reorderFields(Connection con,StringBuffer err)
      {
      boolean ret = true;
      asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysDbIndexFields set FieldOrder=%d where IndexId=%s and FieldId=%s");
      for (int i=0; i<m_fields.size(); ++i)
        {
        IndexFieldClass ifc = (IndexFieldClass)m_fields.elementAt(i);
        su.setParms(Integer.toString((i+1)),m_IndexId,ifc.m_FieldId);
        String sql = su.buildSql(m_isUnicode,m_dbType);
        ret = executeSql(con,sql,err);
        if (ret)
          {
          ifc.m_FieldOrder = i+1;
          }
        else
          {
          break;
          }
        }
      return ret;
      }

    /**
     * Adds one row per statement in m_stmts order, two empty strings first, then id, text, EClass
     * and Type. The column list is not set here.
     */
    public void addResStatements(asysParmResult res)
      {
      for (int i=0; i<m_stmts.size(); ++i)
        {
        asysParmVector row = new asysParmVector();
        StatementClass sc = (StatementClass)m_stmts.elementAt(i);
        row.setValues("","",Integer.toString(sc.m_StatementId),sc.m_Statement,
                      sc.m_EClass,Integer.toString(sc.m_Type));
        res.add(row);
        }
      }

    /**
     * Chooses the smallest positive id not already cached; for example, with ids 1, 2 and 4 the
     * new statement gets 3. The search ends because only a finite number of ids are taken. retId
     * gets the id, and m_stmts gets the statement, only when the insert succeeds.
     */
    public boolean addStatement(Connection con,String statement,String eClass,int type,
                             StringBuffer retId,StringBuffer err)
      {

      int statementId = 1;
      boolean done = false;

      while (!done)
        {
        boolean found = false;
        for (int i=0; i<m_stmts.size(); ++i)
          {
          StatementClass sc = (StatementClass)m_stmts.elementAt(i);
          if (sc.m_StatementId == statementId)
            {
            found = true;
            break;
            }
          }
        if (!found) done = true;
        else statementId++;
        }

      StatementClass sc = new StatementClass();
      boolean ret = sc.addDb(con,m_IndexId,statementId,statement,eClass,type,err);
      if (ret)
        {
        m_stmts.addElement(sc);
        retId.append(Integer.toString(statementId));
        }
      return ret;
      }

    /**
     * Finds the statement by id and passes the update to it; an unknown id adds a message and
     * returns false.
     */
    public boolean updateStatement(Connection con,int statementId,String statement,String eClass,int type,
                                StringBuffer err)
      {
      for (int i=0; i<m_stmts.size(); ++i)
        {
        StatementClass sc = (StatementClass)m_stmts.elementAt(i);
        if (sc.m_StatementId == statementId)
          {
          return sc.updateDb(con,m_IndexId,statementId,statement,eClass,type,err);
          }
        }
      err.append("Statement not found");
      return false;
      }

    /**
     * Finds the statement by id and lets addOutput append the output at the next order.
     */
    public boolean addStatementOut(Connection con,int statementId,String outField,int isKey,int isSClass,StringBuffer err)
      {
      for (int i=0; i<m_stmts.size(); ++i)
        {
        StatementClass sc = (StatementClass)m_stmts.elementAt(i);
        if (sc.m_StatementId == statementId)
          {
          return sc.addOutput(con,outField,isKey,isSClass,err);
          }
        }
      err.append("Statement not found");
      return false;
      }

    /**
     * Finds the statement by id; updateOutput then finds the output by field name.
     */
    public boolean updateStatementOut(Connection con,int statementId,String outField,int isKey,int isSClass,StringBuffer err)
      {
      for (int i=0; i<m_stmts.size(); ++i)
        {
        StatementClass sc = (StatementClass)m_stmts.elementAt(i);
        if (sc.m_StatementId == statementId)
          {
          return sc.updateOutput(con,outField,isKey,isSClass,err);
          }
        }
      err.append("Statement not found");
      return false;
      }

    /**
     * Finds the statement by id; an unknown id adds a message and returns false without running
     * any SQL.
     */
    public boolean deleteStatementOut(Connection con,int statementId,String outField,StringBuffer err)
      {
      for (int i=0; i<m_stmts.size(); ++i)
        {
        StatementClass sc = (StatementClass)m_stmts.elementAt(i);
        if (sc.m_StatementId == statementId)
          {
          return sc.deleteOutput(con,outField,err);
          }
        }
      err.append("Statement not found");
      return false;
      }

    /**
     * Lists the outputs of one statement. An unknown stmtId leaves res unchanged and reports no
     * error.
     */
    public void addResAdminStmtOuts(asysParmResult res,int stmtId)
      {
      for (int i=0; i<m_stmts.size(); ++i)
        {
        StatementClass sc = (StatementClass)m_stmts.elementAt(i);
        if (stmtId == sc.m_StatementId)
          {
          sc.addResAdminOuts(res);
          break;
          }
        }
      }

    /**
     * Builds search SQL from the first statement in m_stmts whose type is SEARCH_TABLE, as "select
     * outputs from <statement text> where ...". For example, criteria (NAME,=,AND) and
     * (CITY,like,OR) give "NAME = ? AND CITY like ?". The output vectors get parallel entries in
     * OutOrder order. An empty return string marks failure, which getSearchSql checks.
     */
    public String buildSearch(asysParmList criteria,Vector outFlds,Vector outKeys,Vector outSClass,
                              StringBuffer outEClass,StringBuffer err)
      {
      // Find the statement first...
      StatementClass stmt = null;

      StringBuffer sql = new StringBuffer();
      for (int i=0; i<m_stmts.size(); ++i)
        {
        StatementClass sc = (StatementClass)m_stmts.elementAt(i);
        if (sc.m_Type == defsSearch.SEARCH_TABLE)
          {
          // format the sql... First the select part...
          sql.append("select ");
          // Output columns are joined with commas in the OutOrder order set when the outputs were
          // loaded or added.
          for (int j=0; j<sc.m_outs.size(); ++j)
            {
            SearchOutClass so = (SearchOutClass)sc.m_outs.elementAt(j);
            if (j > 0) sql.append(",");
            sql.append(so.m_OutField);
            }

          // Then the from part...
          sql.append(" from ");
          // The statement text is used as the from clause, so it may hold a table name or a join.
          sql.append(sc.m_Statement);
          // With an empty criteria list the SQL ends with " where " and has no condition.
          sql.append(" where ");

          // Each criterion's joining operator is written before the next criterion, so the last
          // criterion's m_oper is never used.
          String priorOper = "";
          for (int j=0; j<criteria.count(); ++j)
            {
            asysParmField fld = (asysParmField)criteria.get(j);
            sql.append(priorOper);
            sql.append(fld.m_col);
            sql.append(" " + fld.m_colOper + " ");
            // the value is a parameter, bound by the caller in the order of the criteria
            sql.append("?");
            priorOper = " " + fld.m_oper + " ";
            }
          // Only the first matching statement is used; any later table-type statements are
          // ignored.
          stmt = sc;
          break;
          }
        }

      // No table-type statement gives an empty string and an error message. Some SQL may already
      // be in the local buffer, but it is not returned.
      if (stmt == null)
        {
        err.append("No Search Statement Matches");
        return "";
        }
      else
        {
        // complete passing back the outputs..
        for (int k=0; k<stmt.m_outs.size(); ++k)
          {
          SearchOutClass so = (SearchOutClass)stmt.m_outs.elementAt(k);
          outFlds.addElement(so.m_OutField);
          outKeys.addElement(Integer.toString(so.m_IsKey));
          outSClass.addElement(Integer.toString(so.m_IsSClass));
          }
        // An empty statement EClass falls back to the index's default EClass.
        if (stmt.m_EClass.length() > 0)
          {
          outEClass.append(stmt.m_EClass);
          }
        else
          {
          outEClass.append(m_DefEClass);
          }
        return sql.toString();
        }
      }

    }//class
  //---------------------------- end DbIndexClass class ----------------------------//


  //---------------------------- IndexClass class ----------------------------------//
  public class IndexClass
    {
    /**
     * Mirrors one asysIndexes row on the master connection. The id links it to its DbIndexClass in
     * m_dbIndexs.
     */
    public String m_IndexId = "";
    public String m_Descr = "";
    public String m_EngineId = "";
    public String m_UserSClass = "";
    public String m_AdminSClass = "";


    /**
     * Built with the master settings because it runs on the master connection. createIndex passes
     * the adapter id as engine, so the new row matches the cache's EngineId filter.
     */
    public boolean addDb(Connection con,String id,String descr,String engine,
                         String userSClass,String adminSClass,StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysIndexes values (%s,%s,%s,%s,%s)");
      su.setParms(id,descr,engine,userSClass,adminSClass);
      String sql = su.buildSql(m_isMasterUnicode,m_masterDbType);
      boolean ret = executeSql(con,sql,err);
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
     * Rewrites every column except IndexId, including EngineId, which updateIndex always sets to
     * the adapter id.
     */
    public boolean updateDb(Connection con,String id,String descr,String engine,
                            String userSClass,String adminSClass,StringBuffer err)
      {
      asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysIndexes set Descr=%s, EngineId=%s, UserSClass=%s, AdminSClass=%s where IndexId=%s");
      su.setParms(descr,engine,userSClass,adminSClass,id);
      String sql = su.buildSql(m_isMasterUnicode,m_masterDbType);
      boolean ret = executeSql(con,sql,err);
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
     * Reads one row of the asysIndexes query; the string columns are trimmed.
     */
    public void readDb(ResultSet rs) throws SQLException
      {
      m_IndexId = rs.getString("IndexId").trim();
      m_Descr = rs.getString("Descr").trim();
      m_EngineId = rs.getString("EngineId").trim();
      m_UserSClass = rs.getString("UserSClass").trim();
      m_AdminSClass = rs.getString("AdminSClass").trim();
      }

    public void updateResAdminRow(asysParmVector row)
      {
      // Writes the leading two entries, empty and AdminSClass, then INDEXID, DESCR, USERSCLASS and
      // ADMINSCLASS. DbIndexClass.updateResAdminRow adds the rest.
      row.setValues("",m_AdminSClass,m_IndexId,m_Descr,m_UserSClass,m_AdminSClass);
      }

    public void updateResUserRow(asysParmVector row)
      {
      // FULLID joins the adapter id, the index id and DEF with "::". For example, adapter A1 and
      // index X give "A1::X::DEF". The leading two entries are empty and UserSClass.
      row.setValues("",m_UserSClass,m_IndexId,
                    m_adapterId + "::" + m_IndexId + "::DEF",
                    m_Descr,m_UserSClass,m_adapterId);
      }

    }//class
  //---------------------------- end IndexClass class ------------------------------//

  //---------------------------- setAdapterId --------------------------------------//
  public void setAdapterId(String adapterId)
    {
    // Affects which indexes are cached only while the cache is not yet loaded. After that it still
    // changes the EngineId of new and updated rows and the FULLID in user rows.
    m_adapterId = adapterId;
    }

  //---------------------------- getAdminSClass ------------------------------------//
  public synchronized String getAdminSClass(Object con,Object mcon,String id,StringBuffer err)
    {
    // Returns an empty string on any failure, so callers must check err to tell that apart from a
    // real empty value.
    String sret = "";

    // Callers pass con before mcon, but cacheSet takes the master connection first, so the
    // arguments are swapped here and in every entry point.
    int ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      IndexClass ic = (IndexClass)m_indexs.get(id);
      if (ic == null)
        {
        err.append("Index " + id + " not found");
        }
      else
        {
        sret = ic.m_AdminSClass;
        }
      }
    return sret;
    }

  //---------------------------- getAdminResults -----------------------------------//
  public synchronized int getAdminResults(Object con,Object mcon,asysParmResult res,StringBuffer err)
    {
    // The cache-load status is returned unchanged. When it is not OK, res is left untouched.
    int ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      // Six columns: four from IndexClass and DEFECLASS and STATUS from DbIndexClass. A header
      // with no DbIndexClass gets a row without those two values.
      res.getColumnList().setValues("INDEXID","DESCR","USERSCLASS","ADMINSCLASS","DEFECLASS","STATUS");
      res.getColumnClass().setValues("","","","","","");
      for (int i=0; i<m_indexVector.size(); ++i)
        {
        IndexClass ic = (IndexClass)m_indexVector.elementAt(i);
        asysParmVector row = new asysParmVector();
        ic.updateResAdminRow(row);

        DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(ic.m_IndexId);
        if (dic != null) dic.updateResAdminRow(row);

        res.add(row);
        }
      }
    return ret;
    }

  //---------------------------- createIndex ---------------------------------------//
  public synchronized int createIndex(Object con,Object mcon,String id,String descr,
                         String userSClass,String adminSClass,
                         String defEClass,int status,
                         StringBuffer err)
    {
    int ret;
    // Needs both connections because the header goes to the master database and the asysDbIndex
    // row to the other one.
    if (con == null || mcon == null) return defsSearch.NEEDCON;

    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      IndexClass ic = new IndexClass();
      // The header is inserted first. If the asysDbIndex insert then fails, the header row stays
      // and the cache is not changed.
      if (!ic.addDb((Connection)mcon,id,descr,m_adapterId,userSClass,adminSClass,err)) return defsSearch.DBERROR;
      DbIndexClass dic = new DbIndexClass();
      if (!dic.addDb((Connection)con,id,defEClass,status,err)) return defsSearch.DBERROR;
      // The cache is changed only after both inserts succeed.
      m_indexs.put(id,ic);
      // Inserts before the first id that sorts after the new one, ignoring case, so the vector
      // stays ordered; for example, "beta" goes between "alpha" and "Gamma". If no id sorts after
      // it, the new index is appended.
      boolean inserted = false;
      for (int i=0; i<m_indexVector.size(); ++i)
        {
        IndexClass tst = (IndexClass)m_indexVector.elementAt(i);
        int compare = tst.m_IndexId.compareToIgnoreCase(ic.m_IndexId);
        if (compare > 0)
          {
          m_indexVector.insertElementAt(ic,i);
          inserted = true;
          break;
          }
        }
      if (!inserted)
        {
        m_indexVector.addElement(ic);
        }
      m_dbIndexs.put(id,dic);
      }
    return ret;
    }

  //---------------------------- updateIndex ---------------------------------------//
  public synchronized int updateIndex(Object con,Object mcon,String id,String descr,
                         String userSClass,String adminSClass,
                         String defEClass,int status,
                         StringBuffer err)
    {
    int ret;
    // The master row is updated first. A missing DbIndexClass or a failed second update leaves the
    // master change in place.
    if (con == null || mcon == null) return defsSearch.NEEDCON;

    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      IndexClass ic = (IndexClass)m_indexs.get(id);
      if (ic == null)
        {
        err.append("Index " + id + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        if (!ic.updateDb((Connection)mcon,id,descr,m_adapterId,userSClass,adminSClass,err))
          {
          ret = defsSearch.DBERROR;
          }
        else
          {
          DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(id);
          if (dic == null)
            {
            err.append("Index " + id + " not found");
            ret = defsSearch.DBERROR;
            }
          else if (!dic.updateDb((Connection)con,id,defEClass,status,err)) ret = defsSearch.DBERROR;
          }
        }
      }
    return ret;
    }

  //---------------------------- deleteIndex ---------------------------------------//
  public synchronized int deleteIndex(Object con,Object mcon,String id,StringBuffer err)
    {
    int ret = defsSearch.OK;
    // Calls no cacheSet. The rows are deleted whether or not the cache is loaded, and the cache
    // entries are removed by exact id only after every delete succeeds.
    if (con == null || mcon == null) return defsSearch.NEEDCON;

    if (deleteDb((Connection)mcon,(Connection)con,id,err))
      {
      m_indexs.remove(id);
      m_dbIndexs.remove(id);

      // Case-sensitive match, unlike the ordering comparison in createIndex.
      for (int i=0; i<m_indexVector.size(); ++i)
        {
        IndexClass ic = (IndexClass)m_indexVector.elementAt(i);
        if (ic.m_IndexId.equals(id))
          {
          m_indexVector.removeElementAt(i);
          break;
          }
        }

      }
    else ret = defsSearch.DBERROR;
    return ret;
    }

  //---------------------------- enableIndex ---------------------------------------//
  public synchronized int enableIndex(Object con,Object mcon,String id,int enable,StringBuffer err)
    {
    int ret = defsSearch.OK;
    // Only con is checked up front. A null mcon matters only when the cache still needs loading,
    // in which case cacheSet returns NEEDCON.
    if (con == null) return defsSearch.NEEDCON;

    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(id);
      if (dic == null)
        {
        err.append("Index " + id + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        if (!dic.enable((Connection)con,enable,err)) ret = defsSearch.DBERROR;
        }
      }
    return ret;
    }

  //------------------------------ getFieldResults ---------------------------------//
  public synchronized int getFieldResults(String id,Object con,Object mcon,
                                          asysParmResult res,StringBuffer err)
    {
    // Both maps must hold the id. The admin SClass is passed through to the row builder.
    int ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      IndexClass ic = (IndexClass)m_indexs.get(id);
      DbIndexClass di = (DbIndexClass)m_dbIndexs.get(id);

      if (di == null || ic == null)
        {
        err.append("OpenIndex " + id + " not found");
        return defsSearch.DBERROR;
        }
      di.addResAdminFields(ic.m_AdminSClass,res);
      }
    return ret;
    }

  //------------------------------ addIndexField -----------------------------------//
  public synchronized int addIndexField(Object con,Object mcon,String indexId,
                                        String fieldId,String fieldDesc,int fieldSize,
                                        String fieldType,String fieldMask,String validation,
                                        StringBuffer err)
    {
    int ret;
    if (con == null) return defsSearch.NEEDCON;

    // The field is added at the end of the index's list on con; mcon is used only if the cache
    // must be loaded.
    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(indexId);
      if (dic == null)
        {
        err.append("Index " + indexId + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        if (!dic.addField((Connection)con,fieldId,fieldDesc,fieldSize,
                          fieldType,fieldMask,validation,err))
          {
          ret = defsSearch.DBERROR;
          }
        }
      }
    return ret;
    }

  //----------------------------- deleteIndexField ---------------------------------//
  public synchronized int deleteIndexField(Object con,Object mcon,String id,
                                           String fieldId,StringBuffer err)
    {
    int ret;
    if (con == null) return defsSearch.NEEDCON;

    // The database delete and the renumbering of the remaining fields happen inside removeField.
    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(id);
      if (dic == null)
        {
        err.append("Index " + id + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        if (!dic.removeField((Connection)con,fieldId,err)) ret = defsSearch.DBERROR;
        }
      }
    return ret;
    }

  //----------------------------- updateIndexFieldOrder ---------------------------//
  public synchronized int updateIndexFieldOrder(Object con,Object mcon,String id,
                                           String fieldId,int direction,StringBuffer err)
    {
    // direction follows changeFieldOrder: 1 moves the field earlier, anything else moves it later.
    int ret;

    if (con == null) return defsSearch.NEEDCON;

    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(id);
      if (dic == null)
        {
        err.append("Index " + id + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        if (!dic.changeFieldOrder((Connection)con,fieldId,direction,err)) ret = defsSearch.DBERROR;
        }
      }
    return ret;
    }

  //----------------------------- updateIndexField --------------------------------//
  public synchronized int updateIndexField(Object con,Object mcon,String id,String fieldId,
                                           String fieldDesc,int fieldSize,
                                           String fieldType,String fieldMask,String validation,
                                           StringBuffer err)
    {
    int ret;
    if (con == null) return defsSearch.NEEDCON;

    // A fieldId unknown to the cache still yields OK, because updateField returns true in that
    // case.
    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(id);
      if (dic == null)
        {
        err.append("Index " + id + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        if (!dic.updateField((Connection)con,fieldId,fieldDesc,fieldSize,
                             fieldType,fieldMask,validation,err))
          {
          ret = defsSearch.DBERROR;
          }
        }
      }
    return ret;
    }
  //------------------------------ getStmtResults ----------------------------------//
  public synchronized int getStmtResults(String id,Object con,Object mcon,
                                         asysParmResult res,StringBuffer err)
    {
    // Statement rows need both the header and the DbIndexClass, like the field listing.
    int ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      IndexClass ic = (IndexClass)m_indexs.get(id);
      DbIndexClass di = (DbIndexClass)m_dbIndexs.get(id);

      if (di == null || ic == null)
        {
        err.append("OpenIndex " + id + " not found");
        return defsSearch.DBERROR;
        }
      di.addResStatements(res);
      }
    return ret;
    }

  //------------------------------ addIndexStatement--------------------------------//
  public synchronized int addIndexStatement(Object con,Object mcon,String indexId,
                                         String statement,String eClass,int type,
                                         StringBuffer retId,StringBuffer err)
    {
    int ret;
    if (con == null) return defsSearch.NEEDCON;

    // On success retId holds the new statement id chosen by addStatement.
    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(indexId);
      if (dic == null)
        {
        err.append("Index " + indexId + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        if (!dic.addStatement((Connection)con,statement,eClass,type,retId,err))
          {
          ret = defsSearch.DBERROR;
          }
        }
      }
    return ret;
    }

  //------------------------------ updateIndexStatement ----------------------------//
  public synchronized int updateIndexStatement(Object con,Object mcon,String indexId,int statementId,
                                         String statement,String eClass,int type,
                                         StringBuffer retId,StringBuffer err)
    {
    int ret;
    if (con == null) return defsSearch.NEEDCON;

    // retId is not written by this method.
    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(indexId);
      if (dic == null)
        {
        err.append("Index " + indexId + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        if (!dic.updateStatement((Connection)con,statementId,statement,eClass,type,err))
          {
          ret = defsSearch.DBERROR;
          }
        }
      }
    return ret;
    }

  //----------------------------- addIndexStatementOut -----------------------------//

  public synchronized int addIndexStatementOut(Object con,Object mcon,String indexId,int statementId,
                                         String outField,int isKey,int isSClass,
                                         StringBuffer err)
    {
    int ret;
    if (con == null) return defsSearch.NEEDCON;

    // The new output goes after the statement's existing outputs.
    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(indexId);
      if (dic == null)
        {
        err.append("Index " + indexId + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        if (!dic.addStatementOut((Connection)con,statementId,outField,isKey,isSClass,err))
          {
          ret = defsSearch.DBERROR;
          }
        }
      }
    return ret;
    }

  //----------------------------- updateIndexStatementOut -----------------------------//
  public synchronized int updateIndexStatementOut(Object con,Object mcon,String indexId,int statementId,
                                         String outField,int isKey,int isSClass,
                                         StringBuffer err)
    {
    int ret;
    if (con == null) return defsSearch.NEEDCON;

    // Only IsKey and IsSClass of the matched output are changed.
    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(indexId);
      if (dic == null)
        {
        err.append("Index " + indexId + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        if (!dic.updateStatementOut((Connection)con,statementId,outField,isKey,isSClass,err))
          {
          ret = defsSearch.DBERROR;
          }
        }
      }
    return ret;
    }

  //-------------------------------deleteIndexStatementOut------------------------------//
  public synchronized int deleteIndexStatementOut(Object con,Object mcon,String indexId,int statementId,
                                         String outField,StringBuffer err)
    {
    int ret;
    if (con == null) return defsSearch.NEEDCON;

    // OK is returned even when no output with that field name existed, as long as the delete
    // raised no error.
    ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(indexId);
      if (dic == null)
        {
        err.append("Index " + indexId + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        if (!dic.deleteStatementOut((Connection)con,statementId,outField,err))
          {
          ret = defsSearch.DBERROR;
          }
        }
      }
    return ret;
    }

  //----------------------------- getStmtOutResults ----------------------------------//
  public synchronized int getStmtOutResults(String id,int stmtId,Object con,Object mcon,
                                       asysParmResult res,StringBuffer err)
    {
    // An unknown stmtId still returns OK, with res unchanged.
    int ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      IndexClass ic = (IndexClass)m_indexs.get(id);
      DbIndexClass di = (DbIndexClass)m_dbIndexs.get(id);

      if (di == null || ic == null)
        {
        err.append("Database Index " + id + " not found");
        return defsSearch.DBERROR;
        }
      di.addResAdminStmtOuts(res,stmtId);
      }
    return ret;
    }

  //----------------------------- getUserResults ---------------------------------//
  public synchronized  int getUserResults(Object con,Object mcon,asysParmResult res,StringBuffer err)
    {
    // Lists only indexes that have a DbIndexClass whose Status is 1, in m_indexVector order.
    int ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      // Ten columns: five from IndexClass.updateResUserRow and five from
      // DbIndexClass.updateResUserRow.
      res.getColumnList().setValues("INDEXID","FULLID","DESCR","USERSCLASS","ENGINEID",
                                    "HASELEMENTS","HASDUPS","ELEMENTYPE","STATUS",
                                    "INDEXTYPE");
      res.getColumnClass().setValues("","","","","","","","","");
      for (int i=0; i<m_indexVector.size(); ++i)
        {
        IndexClass ic = (IndexClass)m_indexVector.elementAt(i);
        DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(ic.m_IndexId);
        if (dic != null)
          {
          asysParmVector row = new asysParmVector();
          ic.updateResUserRow(row);
          boolean isReady = dic.updateResUserRow(row);
          if (isReady) res.add(row);
          }
        }
      }

    return ret;
    }

  //----------------------------- getUserFieldResults ----------------------------------//
  public synchronized int getUserFieldResults(Object con,Object mcon,String indexId,asysParmResult res,
                                              StringBuffer err)
    {
    // No column list is set before addResUserFields adds its rows.
    int ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(indexId);
      if (dic == null)
        {
        err.append("Index " + indexId + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        dic.addResUserFields(res);
        }
      }
    return ret;
    }


  //----------------------------- getSearchSql ------------------------------------------//
  public synchronized int getSearchSql(Object con,Object mcon,String indexId,
                          asysParmList criteria,StringBuffer sql,
                          Vector outFlds,Vector outKeys,Vector outSClass,StringBuffer outEClass,
                          StringBuffer err)
    {
    // sql, the three vectors and outEClass are appended to rather than replaced, so callers should
    // pass them empty. The SQL has one ? per criterion, to be bound in the criteria's order.
    int ret = cacheSet((Connection)mcon,(Connection)con,err);
    if (ret == defsSearch.OK)
      {
      DbIndexClass dic = (DbIndexClass)m_dbIndexs.get(indexId);
      if (dic == null)
        {
        err.append("Index " + indexId + " not found");
        ret = defsSearch.DBERROR;
        }
      else
        {
        String retSql = dic.buildSearch(criteria,outFlds,outKeys,outSClass,outEClass,err);
        // An empty string from buildSearch means no table-type statement was found, and its
        // message is already in err.
        if (retSql.length() == 0)
          {
          ret = defsSearch.DBERROR;
          }
        else
          {
          sql.append(retSql);
          }
        }
      }
    return ret;
    }


  //------------------------------- cacheSet --------------------------------------//
  private int cacheSet(Object mastercon,Object con,StringBuffer err)
    {
    // Connections are checked only when a load is needed. Once the cache is loaded this returns OK
    // even if both are null, so the read-only methods can then run without connections.
    if (!m_indexsCached)
      {
      // NEEDCON is returned before any query, so a missing connection never marks the cache as
      // loaded.
      if (con == null || mastercon == null) return defsSearch.NEEDCON;
      if (!cache(mastercon,con,err)) return defsSearch.DBERROR;
      }
    return defsSearch.OK;
    }

  //------------------------------ executeSql -----------------------------------------//
  private boolean executeSql(Connection con,String sql,StringBuffer err)
    {
    try
      {
      // Runs one update statement. The affected-row count is ignored, so success means only that
      // no SQLException was thrown.
      Statement s = con.createStatement();
      s.executeUpdate(sql);
      s.close();
      return true;
      }
    catch(SQLException se)
      {
      // Every caller passes this false on, and the public methods report it as DBERROR with this
      // message in err.
      err.append("JDBC error :: " + se.getMessage());
      return false;
      }
    }
  }
