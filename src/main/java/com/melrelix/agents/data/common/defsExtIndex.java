/*
 * Keeps an in-memory cache of index definitions and edits them in two databases at once. Header
 * rows in asysIndexes, filtered by the adapter id, are read and written through the master
 * connection. Extension rows in asysExtIndexes and their ordered field rows in asysExtFields go
 * through the second connection. Most public methods first call cacheSet, which loads the cache
 * once, and then either build asysParmResult tables from it or run SQL through executeSql. The
 * in-memory objects change only after their statement succeeds. Call setUnicode and setAdapterId
 * before the first cached call, because both feed the SQL that fills the cache.
 */
package com.melrelix.agents.data.common;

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
 * The public methods are synchronized on this instance, so the shared vector and maps below are
 * read and changed by one caller at a time. Once a load succeeds, m_indexsCached stays true for
 * the life of the object, and nothing here reloads it.
 */
public class defsExtIndex {
    
    
    /**
     * Used three ways: as the EngineId filter when loading headers, as the EngineId written by
     * createIndex and updateIndex, and as the first part of FULLID in user rows.
     */
    private     String                          m_adapterId     = "";

    /* Error codes */
    public static final int     OK = 0;
    /**
     * Returned when a connection the call needs is null, including the case where the cache is
     * still empty and cacheSet has no connection to load it with.
     */
    public static final int     NEEDCON = 1;
    /**
     * Returned when a statement fails or when an id is missing from the cache; in both cases err
     * has text appended.
     */
    public static final int     DBERROR = 2;

    /**
     * Set true only at the end of a complete load. cache clears it first, so a failed load is
     * retried on the next call.
     */
    private boolean             m_indexsCached = false;
    /**
     * Headers in display order: as returned by "order by IndexId", and kept ordered by createIndex
     * using a case-insensitive comparison.
     */
    private Vector              m_indexVector = new Vector();
    /**
     * IndexId to IndexClass, for lookups by id; holds the same objects as m_indexVector.
     */
    private Hashtable           m_indexs = new Hashtable();
    /**
     * IndexId to DocsIndexClass. It can lack ids that m_indexs has, so every lookup here is
     * checked for null.
     */
    private Hashtable           m_docsIndexs = new Hashtable();


    public defsExtIndex(){        
    }

    

    /* ============ SQL Stuff ============ */
    private boolean             m_isUnicode = false;
    /**
     * Dialect flags for statements on the second connection, which holds the asysExt* tables. The
     * two master fields below are used only for asysIndexes.
     */
    private int                 m_dbType = 1;
    private boolean             m_isMasterUnicode = false;
    private int                 m_masterDbType = 1;
    private String              m_prefix = "";

    /**
     * The values are read each time SQL is built, so a change affects every later statement but
     * not data already cached. The prefix is put before every table name; for example, prefix "T_"
     * makes the query read "T_asysIndexes".
     */
    public void setUnicode(boolean unicode, int dbtype, boolean masterUnicode, int masterDbtype, String prefix){
        m_isUnicode = unicode;
        m_dbType = dbtype;
        m_isMasterUnicode = masterUnicode;
        m_masterDbType = masterDbtype;
        m_prefix = prefix; 
    }


    /**
     * Loads in two phases: all headers for this adapter from the master connection, then, for each
     * header, its extension rows and their fields from the second connection. Any SQLException
     * from either phase, including one from readDetails, ends the load with false and leaves
     * m_indexsCached false.
     */
    private boolean cache(Object mastercon, Object con, StringBuffer err) {
        Connection      mdbcon = (Connection)mastercon;
        Connection      dbcon = (Connection)con;
        Statement       s;
        ResultSet       rs;
        asysSqlUtils    su;

        // The collections are emptied before reading, so a retry after a partial, failed load does
        // not add duplicate entries.
        m_indexsCached = false;
        m_indexVector.clear();
        m_indexs.clear();
        m_docsIndexs.clear();

        try
        {
            /* Read all indexes */
            s = mdbcon.createStatement();
            // %s is filled by setParms with m_adapterId; the master dialect flags are used because
            // asysIndexes is on the master connection.
            su = new asysSqlUtils("select * from " + m_prefix + "asysIndexes where EngineId=%s order by IndexId");
            su.setParms(m_adapterId);
            rs = s.executeQuery(su.buildSql(m_isMasterUnicode,  m_masterDbType));
            while (rs.next()) {
                IndexClass    ic = new IndexClass();
                ic.readDb(rs);
                m_indexVector.addElement(ic);
                // If two rows share an IndexId, the map keeps the later one while the vector keeps
                // both.
                m_indexs.put(ic.m_IndexId,ic);
            }
            rs.close();
            s.close();

            // A header with no matching asysExtIndexes row gets no entry in m_docsIndexs.
            // getUserResults, getAdminResults and updateIndex check for that case.
            for (int i = 0;i < m_indexVector.size(); i++) {
                IndexClass ic = (IndexClass)m_indexVector.elementAt(i);
                // A new statement is opened for each header, and each is closed after its rows are
                // read.
                s = dbcon.createStatement();
                su = new asysSqlUtils("select * from " + m_prefix + "asysExtIndexes where IndexId=%s");
                su.setParms(ic.m_IndexId);
                rs = s.executeQuery(su.buildSql(m_isUnicode,  m_dbType));
                while (rs.next()) {
                    DocsIndexClass   dic = new DocsIndexClass();
                    dic.readDb(rs);
                    m_docsIndexs.put(dic.m_IndexId,dic);
                    // Called after the put, using the same second connection; it appends the field
                    // rows to this object's m_fields in FieldOrder order.
                    dic.readDetails(dbcon);
                }
                rs.close();
                s.close();
            }

            // Reached only when both phases finished without an exception.
            m_indexsCached = true;
        }
        catch(SQLException se)
        {
            // The message is appended to any text already in err, and cacheSet turns false into
            // DBERROR.
            err.append("JDBC error :: " + se.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Deletes the child rows before the header: attributes, fields and extension rows on con, then
     * the header on mcon. The chain stops at the first failure and returns false. No rollback is
     * issued here, so statements that already ran stay applied.
     */
    public boolean deleteDb(Connection mcon, Connection con, String id, StringBuffer err) {
        boolean ret;
        String s1,s2,s3,s4;
        asysSqlUtils su;

        su = new asysSqlUtils("delete from " + m_prefix + "asysExtIndexAttr where IndexId=%s");
        su.setParms(id);
        s1 = su.buildSql(m_isUnicode,  m_dbType);

        su = new asysSqlUtils("delete from " + m_prefix + "asysExtFields where IndexId=%s");
        su.setParms(id);
        s2 = su.buildSql(m_isUnicode,  m_dbType);

        su = new asysSqlUtils("delete from " + m_prefix + "asysExtIndexes where IndexId=%s");
        su.setParms(id);
        s3 = su.buildSql(m_isUnicode,  m_dbType);

        su = new asysSqlUtils("delete from " + m_prefix + "asysIndexes where IndexId=%s");
        su.setParms(id);
        // Built with the master flags because it runs on mcon, unlike the three statements above.
        s4 = su.buildSql(m_isMasterUnicode, m_masterDbType);

        ret = executeSql(con, s1, err);
        if (ret)
            ret = executeSql(con, s2, err);
        if (ret)
            ret = executeSql(con, s3, err);
        if (ret)
            ret = executeSql(mcon, s4, err);

        return ret;
    }
    /* =================================== */

    /* =======  Internal Classes  =======  */
    public class IndexClass  {
        /* Table : asysIndexes */
        public      String     m_IndexId;
        /**
         * The five fields mirror the asysIndexes columns that readDb reads; all start as empty
         * strings.
         */
        public      String     m_Descr;
        public      String     m_EngineId;
        public      String     m_UserSClass;
        public      String     m_AdminSClass;


         public IndexClass()
        {
            m_IndexId=""; m_Descr=""; m_EngineId=""; m_UserSClass=""; m_AdminSClass="";
        }

        /**
         * The values are positional, in the order id, descr, engine, userSClass, adminSClass, so
         * they depend on the column order of asysIndexes. The fields are set only if the insert
         * succeeded.
         */
        public boolean addDb(Connection con, String id, String descr, String engine, String userSClass, String adminSClass, StringBuffer err) {
            boolean ret;
            String s;
            asysSqlUtils su;

            su = new asysSqlUtils("insert into " + m_prefix + "asysIndexes values (%s,%s,%s,%s,%s)");
            su.setParms(id, descr, engine, userSClass, adminSClass);
            s = su.buildSql(m_isMasterUnicode, m_masterDbType);

            ret = executeSql(con, s, err);
            if (ret) {
                m_IndexId = id;
                m_Descr = descr;
                m_EngineId = engine;
                m_UserSClass = userSClass;
                m_AdminSClass = adminSClass;
            }
            return ret;
        }

        public boolean updateDb(Connection con, String id, String descr, String engine, String userSClass, String adminSClass, StringBuffer err) {
            boolean ret;
            String s;
            asysSqlUtils su;

            // IndexId is only the key in the where clause, so m_IndexId is not changed on success.
            su = new asysSqlUtils("update " + m_prefix + "asysIndexes set Descr=%s, EngineId=%s, UserSClass=%s, AdminSClass=%s where IndexId=%s");
            su.setParms(descr, engine, userSClass, adminSClass, id);
            s = su.buildSql(m_isMasterUnicode, m_masterDbType);

            ret = executeSql(con, s, err);
            if (ret) {
                m_Descr = descr;
                m_EngineId = engine;
                m_UserSClass = userSClass;
                m_AdminSClass = adminSClass;
            }
            return ret;
        }

        public void readDb(ResultSet rs) throws SQLException
        {
            // Every column is trimmed, which removes padding from fixed-width character columns
            // before the ids are used as map keys.
            m_IndexId = rs.getString("IndexId").trim();
            m_Descr = rs.getString("Descr").trim();
            m_EngineId = rs.getString("EngineId").trim();
            m_UserSClass = rs.getString("UserSClass").trim();
            m_AdminSClass = rs.getString("AdminSClass").trim();
        }

        /**
         * getAdminResults then passes the same row to DocsIndexClass.updateResAdminRow, when an
         * extension row exists, to add status, m_Php, m_Workspace and the validation module.
         */
        public void updateResAdminRow(asysParmVector row){
            row.setValues("",m_AdminSClass,m_IndexId,m_Descr,m_UserSClass,m_AdminSClass);
        }

        public void updateResUserRow(asysParmVector row){
            // FULLID is built as adapter id, "::", index id, "::DEF"; for example, adapter "A1"
            // and index "INV" give "A1::INV::DEF".
            row.setValues("",m_UserSClass,m_IndexId,m_adapterId + "::" + m_IndexId + "::DEF",m_Descr,m_UserSClass,m_adapterId);
        }
    };

    public class DocsIndexClass {
        /* Table : asysExtIndexes */
        public      String      m_IndexId;
        /**
         * Only the value 1 makes updateResUserRow return true, so only indexes with status 1
         * appear in getUserResults.
         */
        public      int         m_Status;
        public      String      m_Php;
        public      String      m_Workspace;
        public      String      m_SearchValidationModule;

        public DocsIndexClass()
        {
            m_IndexId=""; m_Status=0; m_Php=""; m_Workspace=""; m_SearchValidationModule = "";
        }

        /**
         * status is turned into text to fill the %d placeholder. The fields are set only after the
         * insert succeeds.
         */
        public boolean addDb(Connection con, String id, int status, String php, String workspace, String smodule, StringBuffer err) {
            boolean ret;
            String s;
            asysSqlUtils su;

            su = new asysSqlUtils("insert into " + m_prefix + "asysExtIndexes values (%s,%d,%s,%s,%s)");
            su.setParms(id, Integer.toString(status), php, workspace, smodule);
            s = su.buildSql(m_isUnicode, m_dbType);

            ret = executeSql(con, s, err);
            if (ret) {
                m_IndexId = id;
                m_Status = status;
                m_Php = php;
                m_Workspace = workspace;
                m_SearchValidationModule = smodule;
            }
            return ret;
        }

        /**
         * Status is not part of this update; it changes only through enable.
         */
        public boolean updateDb(Connection con, String id, String php, String workspace, String smodule, StringBuffer err) {
            boolean ret;
            String s;
            asysSqlUtils su;

            su = new asysSqlUtils("update " + m_prefix + "asysExtIndexes set PHP=%s, Workspace=%s, SearchValidationModule=%s where IndexId=%s");
            su.setParms(php, workspace, smodule, id);
            s = su.buildSql(m_isUnicode, m_dbType);

            ret = executeSql(con, s, err);
            if (ret) {
                m_Php = php;
                m_Workspace = workspace;
                m_SearchValidationModule = smodule;
            }
            return ret;
        }

        /**
         * Uses this object's own m_IndexId. Any int is written as is and copied to m_Status only
         * on success.
         */
        public boolean enable(Connection con, int enable, StringBuffer err) {
            boolean ret;
            String s;
            asysSqlUtils su;

            su = new asysSqlUtils("update " + m_prefix + "asysExtIndexes set Status=%d where IndexId=%s");
            su.setParms(Integer.toString(enable), m_IndexId);
            s = su.buildSql(m_isUnicode, m_dbType);

            ret = executeSql(con, s, err);
            if (ret) {
                m_Status = enable;
            }
            return ret;
        }

        public void readDb(ResultSet rs) throws SQLException
        {
            m_IndexId = rs.getString("IndexId").trim();
            m_Status = rs.getInt("Status");
            m_Php = rs.getString("PHP").trim();
            m_Workspace = rs.getString("Workspace").trim();
            // Only this column is allowed to be null; a null becomes "" before trimming.
            String val = rs.getString("SearchValidationModule");
            if (val == null)
                val = "";
            m_SearchValidationModule = val.trim();
        }


        /* Table : asysExtFields */
        public      Vector     m_fields = new Vector();


        /**
         * Appends to m_fields without clearing it. It is safe to call once because cache creates a
         * new DocsIndexClass for every row it reads.
         */
        public void readDetails(Connection con) throws SQLException
        {
            ResultSet rs;
            Statement s;
            asysSqlUtils su;
            s = con.createStatement();
            su = new asysSqlUtils("select * from " + m_prefix + "asysExtFields where IndexId=%s order by FieldOrder");
            su.setParms(m_IndexId);
            rs = s.executeQuery(su.buildSql(m_isUnicode,  m_dbType));
            while (rs.next()) {
                IndexFieldClass     f = new IndexFieldClass();
                f.readDb(rs);
                m_fields.addElement(f);
            }
            rs.close();
            s.close();
        }

 

        /* === Adapter Update === */
        public boolean updateResUserRow(asysParmVector row){
            // The row gets four fixed values followed by the status text. The return value tells
            // getUserResults whether to add the row.
            row.setValues("1","0","1",Integer.toString(m_Status),"2");

            if (m_Status == 1)
                return true;
            return false;
        }


        /* === Control === */
        public void updateResAdminRow(asysParmVector row){
            row.setValues(Integer.toString(m_Status),m_Php,m_Workspace,m_SearchValidationModule);
        }


        /* === Field stuff === */
        public void addResAdminFields(String adminSClass, asysParmResult res){
            // Sets the column names, then adds one row per field in list order, each starting with
            // two empty values.
            res.getColumnList().setValues("INDEXID","FIELDID","FIELDMAP","FIELDDESC","FIELDORDER","FIELDSIZE","FIELDTYPE", "FIELDMASK", "VALIDATION");
            res.getColumnClass().setValues("","","","","","","","");
            for (int i=0; i<m_fields.size(); i++) {
                IndexFieldClass     fc;
                fc = (IndexFieldClass)m_fields.elementAt(i);
                asysParmVector row = new asysParmVector();
                row.setValues("","",fc.m_IndexId,fc.m_FieldId,fc.m_FieldMap,fc.m_FieldDesc,Integer.toString(fc.m_FieldOrder),Integer.toString(fc.m_FieldSize),Integer.toString(fc.m_FieldType), fc.m_FieldMask, fc.m_SearchValidationModule);
                res.add(row);
            }
        }
        
        /**
         * Only adds rows, one per field in list order; it sets no column list, so the result's
         * columns are left to the caller.
         */
        public void addResUserFields(asysParmResult res){
            for (int i=0; i<m_fields.size(); i++) {
                asysParmVector row = new asysParmVector();
                IndexFieldClass     fc = (IndexFieldClass)m_fields.elementAt(i);
                row.setValues("","",Integer.toString(fc.m_FieldType),fc.m_FieldId,fc.m_FieldDesc,"","","1",Integer.toString(fc.m_FieldSize),fc.m_FieldMask,"1","0","0","0");
                res.add(row);
            }
        }

        /**
         * The new field goes at the end: with three fields cached, fieldOrder becomes 4. It joins
         * m_fields only if the insert succeeded.
         */
        public boolean addField(Connection con, String fieldId, String fieldDesc, String fieldMap, int fieldSize,
                int fieldType, String fieldMask, String validation, StringBuffer err){

            int                 fieldOrder;
            IndexFieldClass     fc;
            boolean             ret;

            fieldOrder = m_fields.size() + 1;
            fc = new IndexFieldClass();
            ret = fc.addDb(con, m_IndexId,fieldId,fieldDesc,fieldMap,fieldOrder,fieldSize,fieldType,fieldMask, validation, err);
            if (ret)
                m_fields.addElement(fc);
            return ret;
        }

        /**
         * Updates the first field whose id matches. If none matches, no SQL runs and true is
         * returned.
         */
        public boolean updateField(Connection con, String fieldId, String fieldDesc, String fieldMap, int fieldSize,
                int fieldType, String fieldMask, String validation, StringBuffer err){

            int                 i;
            IndexFieldClass     fc;
            boolean             ret = true;

            for (i=0; i<m_fields.size(); i++) {
                fc = (IndexFieldClass)m_fields.elementAt(i);
                if (fc.m_FieldId.equals(fieldId)) {
                    ret = fc.updateDb(con, m_IndexId, fieldId,fieldDesc,fieldMap,fieldSize,fieldType,fieldMask, validation, err);
                    break;
                }
            }
            return ret;
        }

        /**
         * The delete runs first. Only if it succeeds is the field dropped from the list and the
         * rest renumbered. For example, A(1), B(2), C(3) with B removed leaves C written as 2. If
         * the id is not cached, the result of the delete alone is returned.
         */
        public boolean removeField(Connection con, String fieldId, StringBuffer err) {
            boolean                 ret;
            String                  sql;
            asysSqlUtils            su;
            int                     i;
            IndexFieldClass         fc;

            su = new asysSqlUtils("delete from " + m_prefix + "asysExtFields where IndexId=%s and FieldId=%s");
            su.setParms(m_IndexId, fieldId);
            sql = su.buildSql(m_isUnicode, m_dbType);

            ret = executeSql(con, sql, err);
            if (ret) {
                for (i=0; i<m_fields.size(); i++) {
                    fc = (IndexFieldClass)m_fields.elementAt(i);
                    if (fc.m_FieldId.equals(fieldId)) {
                        m_fields.removeElementAt(i);
                        ret = reorderFields(con, err);
                        break;
                    }
                }
            }
            return ret;
        }

        /**
         * Direction 1 moves the field one place toward the front, and any other value moves it one
         * place back. At either end, or when the id is not found, nothing changes and true is
         * returned. For example, [A,B,C] moving C with direction 1 gives [A,C,B], and then
         * FieldOrder is rewritten as 1,2,3.
         */
        public boolean changeFieldOrder(Connection con, String fieldId, int direction, StringBuffer err) {
            IndexFieldClass         fc;
            boolean                 ret = true;
            int                     i;

            for (i=0; i<m_fields.size(); i++) {
                fc = (IndexFieldClass)m_fields.elementAt(i);
                if (fc.m_FieldId.equals(fieldId)) {
                    if (direction == 1) {
                        if (i > 0) {
                            m_fields.removeElementAt(i);
                            m_fields.insertElementAt(fc,i-1);
                            ret = reorderFields(con, err);
                        }
                    }
                    else {
                        if (i < (m_fields.size() - 1)) {
                            m_fields.removeElementAt(i);
                            m_fields.insertElementAt(fc,i+1);
                            ret = reorderFields(con, err);
                        }
                    }
                    break;
                }
            }
            return ret;
        }

        /**
         * Rewrites FieldOrder for every field as its list position plus one, one UPDATE each,
         * reusing su with new parameters. On the first failure it stops. Earlier fields keep their
         * new numbers, and later fields keep their old in-memory numbers while the list order has
         * already been changed by the caller.
         */
        private boolean reorderFields(Connection con, StringBuffer err) {
            asysSqlUtils                su;
            int                         i;
            String                      sql;
            IndexFieldClass             ifc;
            boolean                     ret = true;

            su = new asysSqlUtils("update " + m_prefix + "asysExtFields set FieldOrder=%d where IndexId=%s and FieldId=%s");
            for (i=0; i<m_fields.size(); i++) {
                ifc = (IndexFieldClass)m_fields.elementAt(i);
                su.setParms(Integer.toString(i+1), ifc.m_IndexId, ifc.m_FieldId);
                sql = su.buildSql(m_isUnicode, m_dbType);
                ret = executeSql(con, sql, err);
                if (!ret)
                    break;
                // Each field's number changes in memory only after its own UPDATE succeeded.
                ifc.m_FieldOrder = i+1;
            }
            return ret;
        }
    }

    public class IndexFieldClass  {
        /**
         * These fields mirror the asysExtFields columns read by readDb; m_FieldOrder is the
         * 1-based position kept in step by reorderFields.
         */
        public      String     m_IndexId;
        public      String     m_FieldId;
        public      String     m_FieldMap;
        public      String     m_FieldDesc;
        public      int        m_FieldOrder;
        public      int        m_FieldSize;
        public      int        m_FieldType;
        public      String     m_FieldMask;
        public      String     m_SearchValidationModule;

        public IndexFieldClass()
        {
            m_IndexId=""; m_FieldId=""; m_FieldMap=""; m_FieldDesc=""; m_FieldOrder=0; m_FieldSize=0; m_FieldType=0;
            m_FieldMask=""; m_SearchValidationModule="";
        }

		/**
		 * setParms puts fieldMap before fieldDesc, unlike the parameter list, because the values
		 * are positional in the table's column order. Every field is copied in only on success.
		 */
		public boolean addDb(Connection con, String indexId,String fieldId,String fieldDesc,String fieldMap,
                int fieldOrder, int fieldSize,int fieldType,String fieldMask, String validation, StringBuffer err) {
            boolean         ret;
            String          sql;
            asysSqlUtils    su;

            su = new asysSqlUtils("insert into " + m_prefix + "asysExtFields values (%s,%s,%s,%s,%d,%d,%d,%s,%s)");
            su.setParms(indexId, fieldId,fieldMap,fieldDesc,Integer.toString(fieldOrder),Integer.toString(fieldSize),Integer.toString(fieldType),fieldMask, validation);
            sql = su.buildSql(m_isUnicode, m_dbType);
            ret = executeSql(con, sql, err);
            if (ret) {
                m_IndexId = indexId; m_FieldId = fieldId; m_FieldMap = fieldMap; m_FieldDesc = fieldDesc;
                m_FieldOrder = fieldOrder; m_FieldSize = fieldSize; m_FieldType = fieldType; m_FieldMask = fieldMask;
                m_SearchValidationModule = validation;
            }
			return ret;
		}

        /**
         * The key is indexId plus fieldId. FieldOrder is not touched here; only reorderFields
         * changes it.
         */
        public boolean updateDb(Connection con, String indexId, String fieldId, String fieldDesc, String fieldMap,
                int fieldSize,int fieldType,String fieldMask, String validation, StringBuffer err) {
            boolean         ret;
            String          sql;
            asysSqlUtils    su;

            su = new asysSqlUtils("update " + m_prefix + "asysExtFields set FieldDesc=%s,FieldMap=%s,FieldSize=%d,FieldType=%d,FieldMask=%s,SearchValidationModule=%s where IndexId=%s and FieldId=%s");
            su.setParms(fieldDesc,fieldMap,Integer.toString(fieldSize),Integer.toString(fieldType),fieldMask, validation, indexId, fieldId);
            sql = su.buildSql(m_isUnicode, m_dbType);

            ret = executeSql(con, sql, err);
            if (ret) {
                m_FieldDesc = fieldDesc; m_FieldMap = fieldMap; m_FieldSize = fieldSize; m_FieldType = fieldType; m_FieldMask = fieldMask;
                m_SearchValidationModule = validation;
            }
			return ret;
		}

		/**
		 * Unlike DocsIndexClass.readDb, every string column here is trimmed directly, with no null
		 * check.
		 */
		public void readDb(ResultSet rs) throws SQLException {
            m_IndexId = rs.getString("IndexId").trim();
            m_FieldId = rs.getString("FieldId").trim();
            m_FieldMap = rs.getString("FieldMap").trim();
            m_FieldDesc = rs.getString("FieldDesc").trim();
            m_FieldOrder = rs.getInt("FieldOrder");
            m_FieldSize = rs.getInt("FieldSize");
            m_FieldType = rs.getInt("FieldType");
            m_FieldMask = rs.getString("FieldMask").trim();
            m_SearchValidationModule = rs.getString("SearchValidationModule").trim();
		}
    };



    /* =================================
     *  Root Adapter Public functions
     * =================================
     */

    public void setAdapterId(String adapterId){
        // Affects SQL built after this call. A cache that is already loaded keeps the headers read
        // with the previous id.
        m_adapterId = adapterId;
    }
    
    /* =======  Get Engine Admin Class  ======= */
    public synchronized String getAdminSClass(Object con, Object mcon, String id, StringBuffer err){
        int             ret;
        String          sret = "";
        IndexClass      ic;

        // The casts let null pass through to cacheSet. When the load fails, or the id is unknown,
        // an empty string is returned and err explains which.
        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            ic = (IndexClass)m_indexs.get(id);
            if (ic == null) {
                err.append("Index "+id+" not found");
            }
            else
                sret = ic.m_AdminSClass;
        }
        return sret;
    }
      

    /* =======  Create Engine Admin Results ======= */
    public synchronized int getAdminResults(Object con, Object mcon, asysParmResult res, StringBuffer err){
        int         ret;
        IndexClass  ic;
        DocsIndexClass dic;
        asysParmVector  row;

        // Eight column names. Each row is built from the header, then from the extension row when
        // one is cached.
        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            res.getColumnList().setValues("INDEXID","DESCR","USERSCLASS","ADMINSCLASS","STATUS", "PHP", "WORKSPACE", "SMODULE");
            res.getColumnClass().setValues("","","","","","","");
            for (int i=0; i<m_indexVector.size(); i++) {
                ic = (IndexClass)m_indexVector.elementAt(i);
                row = new asysParmVector();
                ic.updateResAdminRow(row);

                // A cached header may have no extension row. Then dic is null here and the row
                // holds only the header values.
                dic = (DocsIndexClass)m_docsIndexs.get(ic.m_IndexId);
                if (dic != null)
                    dic.updateResAdminRow(row);

                res.add(row);
            }
        }
        return ret;
    }

    /* =======  Create Engine Admin Index ======= */
    public synchronized int createIndex(Object con, Object mcon, String id, String descr, String userSClass, String adminSClass, int status, String php, String workspace, String smodule, StringBuffer err){
        int             i, ret;
        boolean         inserted;
        IndexClass      ic, tst;
        DocsIndexClass  dic;

        // Both connections are required because the header goes to mcon and the extension row to
        // con.
        if ((con == null) || (mcon == null))
            return NEEDCON;
        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            ic = new IndexClass();
            // The header is inserted first. If the extension insert then fails, that header row
            // stays in asysIndexes, and neither object is added to the cache.
            if (!ic.addDb((Connection)mcon, id, descr, m_adapterId, userSClass, adminSClass,err))
                return DBERROR;

            dic = new DocsIndexClass();
            if (!dic.addDb((Connection)con, id, status, php, workspace, smodule, err))
                return DBERROR;

            m_indexs.put(id,ic);
            inserted = false;
            // Inserts before the first id that compares greater, ignoring case. For example,
            // ["A","C"] with "b" added: "A" vs "b" is less, "C" vs "b" is greater, so it goes at
            // index 1 and gives ["A","b","C"]. With no greater id, it is appended.
            for (i = 0; i < m_indexVector.size(); i++) {
                tst = (IndexClass)m_indexVector.elementAt(i);
                int compare = tst.m_IndexId.compareToIgnoreCase(ic.m_IndexId);
                if  (compare > 0) {
                    m_indexVector.insertElementAt(ic, i);
                    inserted = true;
                    break;
                }
            }
            if (!inserted)
                m_indexVector.addElement(ic);

            m_docsIndexs.put(id, dic);
        }
        return ret;
    }

    /* =======  Update Engine Admin Index ======= */
    public synchronized int updateIndex(Object con, Object mcon, String id, String descr, String userSClass, String adminSClass, String php, String workspace, String smodule, StringBuffer err){
        int             ret;
        IndexClass      ic;
        DocsIndexClass  dic;

        if ((con == null) || (mcon == null))
            return NEEDCON;
        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            ic = (IndexClass)m_indexs.get(id);
            // Both the header and the extension row must be cached before anything is written.
            if ((ic == null) || (m_docsIndexs.get(id) == null)) {
                err.append("Index "+id+" not found");
                ret = DBERROR;
            }
            else {
                // The header is updated first. A later failure of the extension update leaves the
                // header change in place.
                if (!ic.updateDb((Connection)mcon, id, descr, m_adapterId, userSClass, adminSClass, err))
                    ret = DBERROR;
                else {
                    // The extension row was checked above, so this lookup is not null.
                    dic = (DocsIndexClass)m_docsIndexs.get(id);
                    if (!dic.updateDb((Connection)con, id, php, workspace, smodule, err))
                        ret = DBERROR;
                }
            }
        }
        return ret;
    }


    /* =======  Delete Engine Admin Index ======= */
    public synchronized int deleteIndex(Object con, Object mcon, String id, StringBuffer err){
        int             i, ret = OK;
        boolean         ok;
        IndexClass      ic;

        if ((con == null) || (mcon == null))
            return NEEDCON;
        // Works on the database without cacheSet. If the cache is empty, the removals below find
        // nothing and do nothing.
        ok = deleteDb((Connection)mcon, (Connection)con, id, err);
        if (!ok)
            ret = DBERROR;
        else {
            m_indexs.remove(id);
            m_docsIndexs.remove(id);

            for (i = 0; i < m_indexVector.size(); i++) {
                ic = (IndexClass)m_indexVector.elementAt(i);
                // Exact, case-sensitive match; only the first matching header is removed from the
                // vector.
                if (ic.m_IndexId.equals(id)) {
                    m_indexVector.removeElementAt(i);
                    break;
                }
            }
        }
        return ret;
    }

    /* =======  Enable Disable Engine Admin Index ======= */
    public synchronized int enableIndex(Object con, Object mcon, String id, int enable, StringBuffer err){
        int             ret;
        DocsIndexClass  dic;

        // Only con is checked here, but cacheSet still returns NEEDCON when mcon is null and the
        // cache is not loaded.
        if (con == null)
            return NEEDCON;
        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            dic = (DocsIndexClass)m_docsIndexs.get(id);
            if (dic == null) {
                err.append("Index "+id+" not found");
                ret = DBERROR;
            }
            else {
                if (!dic.enable((Connection)con, enable, err))
                    ret = DBERROR;
            }
        }
        return ret;
    }

    /* ======= Engine Admin Index Fields stuff ======= */
    public synchronized int getFieldResults(String id, Object con, Object mcon, asysParmResult res, StringBuffer err){
        int             ret = OK;
        IndexClass      ic;
        DocsIndexClass  di;

        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            ic = (IndexClass)m_indexs.get(id);
            di = (DocsIndexClass)m_docsIndexs.get(id);
            // Both the header and the extension row must exist. adminSClass is passed on from the
            // header.
            if ((di == null)  || (ic == null)){
                err.append("OpenIndex "+id+" not found");
                return DBERROR;
            }
            di.addResAdminFields(ic.m_AdminSClass, res);
        }
        return ret;
    }

    /**
     * Looks up the extension row by indexId and appends a new field at the end of its list. Only
     * con is needed once the cache is loaded.
     */
    public synchronized int addIndexField(Object con, Object mcon, String indexId, String fieldId, String fieldDesc,
                String fieldMap, int fieldSize, int fieldType,  String fieldMask, String validation, StringBuffer err){
        int             ret;
        DocsIndexClass  dic;

        if (con == null)
            return NEEDCON;
        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            dic = (DocsIndexClass)m_docsIndexs.get(indexId);
            if (dic == null) {
                err.append("Index "+indexId+" not found");
                ret = DBERROR;
            }
            else {
                if (!dic.addField((Connection)con, fieldId, fieldDesc, fieldMap, fieldSize, fieldType, fieldMask, validation, err))
                    ret = DBERROR;
            }
        }
        return ret;
    }


    /**
     * Looks up the extension row and removes the field, which also renumbers the remaining fields.
     */
    public synchronized int deleteIndexField(Object con, Object mcon, String indexId, String fieldId, StringBuffer err){
        int             ret;
        DocsIndexClass  dic;

        if (con == null)
            return NEEDCON;
        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            dic = (DocsIndexClass)m_docsIndexs.get(indexId);
            if (dic == null) {
                err.append("Index "+indexId+" not found");
                ret = DBERROR;
            }
            else {
                if (!dic.removeField((Connection)con, fieldId, err))
                    ret = DBERROR;
            }
        }
        return ret;
    }

    /**
     * direction follows DocsIndexClass.changeFieldOrder: 1 moves the field toward the front, and
     * any other value moves it back.
     */
    public synchronized int updateIndexFieldOrder(Object con, Object mcon, String indexId, String fieldId, int direction, StringBuffer err){
        int             ret;
        DocsIndexClass  dic;

        if (con == null)
            return NEEDCON;
        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            dic = (DocsIndexClass)m_docsIndexs.get(indexId);
            if (dic == null) {
                err.append("Index "+indexId+" not found");
                ret = DBERROR;
            }
            else {
                if (!dic.changeFieldOrder((Connection)con, fieldId, direction, err))
                    ret = DBERROR;
            }
        }
        return ret;
    }

    /**
     * Updates the first field with a matching fieldId. An unknown fieldId returns OK without any
     * SQL.
     */
    public synchronized int updateIndexField(Object con, Object mcon, String indexId, String fieldId, String fieldDesc,
            String fieldMap, int fieldSize, int fieldType,  String fieldMask, String validation, StringBuffer err){
        int             ret;
        DocsIndexClass  dic;

        if (con == null)
            return NEEDCON;
        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            dic = (DocsIndexClass)m_docsIndexs.get(indexId);
            if (dic == null) {
                err.append("Index "+indexId+" not found");
                ret = DBERROR;
            }
            else {
                if (!dic.updateField((Connection)con, fieldId, fieldDesc, fieldMap, fieldSize, fieldType, fieldMask, validation, err))
                    ret = DBERROR;
            }
        }
        return ret;
    }

    /**
     * Ten column names. Headers without an extension row are skipped, and rows whose status is not
     * 1 are built but not added.
     */
    public synchronized int getUserResults(Object con, Object mcon, asysParmResult res, StringBuffer err){
        int             ret;
        boolean         isReady;
        IndexClass      ic;
        DocsIndexClass  dic;
        asysParmVector  row;

        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            res.getColumnList().setValues("INDEXID","FULLID","DESCR","USERSCLASS","ENGINEID","HASELEMENTS", "HASDUPS", "ELEMENTYPE", "STATUS", "INDEXTYPE");
            res.getColumnClass().setValues("","","","","","","","","");
            for (int i=0; i<m_indexVector.size(); i++) {
                ic = (IndexClass)m_indexVector.elementAt(i);
                dic = (DocsIndexClass)m_docsIndexs.get(ic.m_IndexId);
                if (dic != null) {
                    row = new asysParmVector();
                    ic.updateResUserRow(row);
                    isReady = dic.updateResUserRow(row);
                    if (isReady)
                        res.add(row);
                }
            }
        }
        return ret;
    }

    /**
     * Adds field rows only; the caller's result keeps whatever column list it already has.
     */
    public synchronized int getUserFieldResults(Object con, Object mcon, String indexId, asysParmResult res, StringBuffer err){
        int             ret;
        DocsIndexClass  dic;

        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            dic = (DocsIndexClass)m_docsIndexs.get(indexId);
            if (dic == null) {
                err.append("Index "+indexId+" not found");
                ret = DBERROR;
            }
            else
                dic.addResUserFields(res);
        }
        return ret;
    }


    /**
     * m_Php is appended to lib and m_Workspace to profile, so anything already in those buffers
     * stays in front.
     */
    public synchronized int getIndexSnapshot(Object con, Object mcon, String indexId, StringBuffer lib, StringBuffer profile, StringBuffer err){
        int             ret;
        DocsIndexClass  dic;

        ret = cacheSet((Connection)mcon, (Connection)con, err);
        if (ret == OK){
            dic = (DocsIndexClass)m_docsIndexs.get(indexId);
            if (dic == null) {
                err.append("Index "+indexId+" not found");
                ret = DBERROR;
            }
            else {
                lib.append(dic.m_Php);
                profile.append(dic.m_Workspace);
            }
        }
        return ret;
    }


    /**
     * Once the cache is loaded, the connections are not looked at, so null connections are
     * accepted. Before that, both must be present, or NEEDCON is returned.
     */
    private int cacheSet(Object mastercon, Object con, StringBuffer err){
        int     ret;

        ret = OK;
        if (!m_indexsCached){
            if ((con == null) || (mastercon == null))
                return NEEDCON;
            if (!cache(mastercon, con, err))
                return DBERROR;
        }
        return ret;
    }

    /**
     * One statement per call, closed on success. The row count from executeUpdate is ignored, so a
     * statement that matches no rows still returns true.
     */
    private boolean executeSql(Connection con, String sql, StringBuffer err) {
        Statement   s;

        try
        {
            s = con.createStatement();
            s.executeUpdate(sql);
            s.close();
        }
        catch(SQLException se)
        {
            // As in cache, the message is appended, so several failures in one call add up in err.
            err.append("JDBC error :: " + se.getMessage());
            return false;
        }
        return true;
    }
}
