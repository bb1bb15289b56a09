package com.melrelix.agents.data.asysadmin;

import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

//------------------------------------------------------------
// Cache and administration of the attribute index definitions
//------------------------------------------------------------
public class asysOpenIndexUG{
    public static final int OK = 0;        // All func(s) return this on successful completion
    public static final int NEEDCON = 1;   // All func(s) return this if a connection is requred
    public static final int DBERROR = 2;   // All func(s) return this on database errors

    /**
     * m_indexVector holds the indexes in InstName order as loaded, and m_indexs maps the id to the
     * same objects. m_snapShots is separate. Reloading the index cache does not clear it, and
     * entries are dropped one id at a time whenever that index or its fields change.
     */
    private boolean m_indexsCached = false;  // Flag indicating if the index table has been cached
    private Vector m_indexVector = new Vector();
    private Hashtable m_indexs = new Hashtable();  // Used for speedy lookup
    private Hashtable m_snapShots = new Hashtable();

    /** 
    *  Set the unicode flag. Should be called immediately after instantiation.
    * 
    *  @param isUnicode    flag indicating if Unicode is used
    *  @param dbType    the database product
    *  @param prefix    Prefix for all asysmt tables
    */
    public void setUnicode(boolean isUnicode, int dbType, String prefix)
    {
        m_isUnicode = isUnicode;
        m_dbType = dbType;
        m_prefix = prefix;
    }

    private boolean m_isUnicode = false;  // Flag indicating if Unicode is used
    private int m_dbType = 1;  // DB type
    private String m_prefix="";  // database prefix

    //------------------------------------------------------------
    // cache the tables from the database
    //------------------------------------------------------------
    private boolean cache(Object con,  // Database connection
                          StringBuffer err)  // Returned error message
    {
        // The flag is cleared first, so a failed load leaves the cache marked as not loaded and
        // the next call retries.
        Connection dbcon = (Connection)con;

        m_indexsCached = false; // Force cache to be rebuilt
        m_indexVector.clear();
        m_indexs.clear();

        try
        {
            Statement s = dbcon.createStatement();

            asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysAttrDefs order by InstName");
            ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
            while (rs.next())
            {
                IndexClass ic = new IndexClass();
                ic.readDb(rs);
                // Each index row loads its fields through a second statement on the same
                // connection while rs is still open.
                ic.readDetails(dbcon);

                m_indexVector.addElement(ic);
                m_indexs.put(ic.m_IndexId, ic);
            }
            rs.close();
            s.close();
            m_indexsCached = true;
            return true;
        }
        catch (SQLException se)
        {
            err.append("JDBC error :: " + se.getMessage());
            return false;
        }
    }

    //------------------------------------------------------------
    // delete an indextable/attrname from the database
    //------------------------------------------------------------
    private boolean deleteDb(Connection con,               // Connection to the database
                             String id,               // Attrname
                             StringBuffer err)  // Returned error message
    {
        // The snapshot is dropped before the delete is tried, so it is rebuilt on the next
        // makeSnapshot even if the delete fails.
        m_snapShots.remove(id); // Must reset cache

        asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysAttrDefFields where InstName=%s");
        su.setParms(id);
        String sql1 = su.buildSql(m_isUnicode, m_dbType);

        su = new asysSqlUtils("delete from " + m_prefix + "asysAttrDefs where InstName=%s");
        su.setParms(id);
        String sql2 = su.buildSql(m_isUnicode, m_dbType);

        // execute the first SQL command
        boolean ret = executeSql(con, sql1, err);
        if(ret)
            // if successful execute the second SQL command
            ret = executeSql(con, sql2, err);

        return ret;
    }

    //------------------------------------------------------------
    // class describing a index
    //------------------------------------------------------------
    public class IndexClass
    {
        public String m_IndexId;
        public int m_Type;
        public int m_Status;
        public String m_Descr;
        public String m_EngineId;
        public String m_UserSClass;
        public String m_AdminSClass;
        public Vector m_fields;

        public IndexClass() {
            m_IndexId = "";
            // New objects start with Type and Status set to 1.
            m_Type = 1;
            m_Status = 1;
            m_Descr = "";
            m_EngineId = "";
            m_UserSClass = "";
            m_AdminSClass = "";
            m_fields = new Vector();
        }

        //------------------------------------------------------------
        // add a new row to the database
        //------------------------------------------------------------
        public boolean addDb(Connection con,        // Connection to the database
                             String id,        // Index name
                             int iType,        // Index type
                             int iStatus,        // Index status
                             String descr,        // description
                             String engineId,        // Engine ID
                             String userSClass,        // User section class
                             String adminSClass,        // Admin section class
                             StringBuffer err)  // Returned error message
        {
            // build the SQL command
            asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysAttrDefs values (%s,%d,%d,%s,%s,%s,%s)");
            // Values follow the table's column order: InstName, Type, Status, Descr, EngineId,
            // UserSClass, AdminSClass.
            su.setParms(id, Integer.toString(iType), Integer.toString(iStatus), descr, engineId, userSClass, adminSClass);
            String sql = su.buildSql(m_isUnicode, m_dbType);

            // execute the SQL command
            boolean ret = executeSql(con, sql, err);
            if(ret)
            {
                // if successful, modify the cached version
                m_IndexId = id.trim();
                m_Type = iType;
                m_Status = iStatus;
                m_Descr = descr;
                m_EngineId = engineId.trim();
                m_UserSClass = userSClass.trim();
                m_AdminSClass = adminSClass.trim();
            }

            return ret;
        }

        //------------------------------------------------------------
        // update a row in the database
        //------------------------------------------------------------
        public boolean updateDb(Connection con,        // Connection to the database
                                String id,        // Index ID/name
                                int iType,        // Index Type
                                int iStatus,        // Index Status
                                String descr,        // Description
                                String engineId,        // Engine ID
                                String userSClass,        // User section class
                                String adminSClass,        // Admin section class
                                StringBuffer err)  // Returned error message
        {
            // build the SQL command
            asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysAttrDefs set Type=%d, Status=%d, Descr=%s, EngineId=%s, UserSClass=%s, AdminSClass=%s where InstName=%s");
            su.setParms(Integer.toString(iType), Integer.toString(iStatus), descr, engineId, userSClass, adminSClass, id);
            String sql = su.buildSql(m_isUnicode, m_dbType);

            // execute the SQL command
            boolean ret = executeSql(con, sql, err);
            if(ret)
            {
                // if successful, modify the cached version
                m_snapShots.remove(m_IndexId); // Must reset cache

                m_Type = iType;
                m_Status = iStatus;
                if(descr == null)
                    m_Descr = "";
                else
                    m_Descr = descr;
                m_EngineId = engineId.trim();
                m_UserSClass = userSClass.trim();
                m_AdminSClass = adminSClass.trim();
            }

            return ret;
        }

        //------------------------------------------------------------
        // Read the row from the database
        //------------------------------------------------------------
        public void readDb(ResultSet rs)
           throws SQLException
        {
            // Descr may be null and then becomes "". It is not trimmed here, unlike the field
            // Descr in IndexFieldClass.readDb.
            m_IndexId = rs.getString("InstName").trim();
            m_Type = rs.getInt("Type");
            m_Status = rs.getInt("Status");
            m_Descr = rs.getString("Descr");
            if(m_Descr == null)
                m_Descr = "";
            m_EngineId = rs.getString("EngineId").trim();
            m_UserSClass = rs.getString("UserSClass").trim();
            m_AdminSClass = rs.getString("AdminSClass").trim();
        }

        //------------------------------------------------------------
        // Fill the result vectors
        //------------------------------------------------------------
        public void updateResAdminRow(asysParmVector row)
        {
            row.setValues("", // ResName
                          m_AdminSClass,
                          m_IndexId,
                          Integer.toString(m_Type),
                          Integer.toString(m_Status),
                          m_Descr,
                          m_EngineId,
                          m_UserSClass,
                          m_AdminSClass);
        }

        //------------------------------------------------------------
        // Fill the result vectors
        //------------------------------------------------------------
        public void updateResUserRow(asysParmVector row, 
                                     String engineId) 
        {
            // For engine "E1" and index "IDX", the OrderBy value is "E1::IDX::AUTH".
            row.setValues("", // ResName
                          m_UserSClass, // SecClass
                          m_IndexId, // ClassObj
                          engineId + "::" + m_IndexId + "::AUTH", // OrderBy
                          m_Descr, // Descr
                          m_UserSClass, // LangList
                          engineId);  // EngineList
        }

        //------------------------------------------------------------
        // update the status field on the database
        //------------------------------------------------------------
        public boolean enable(Connection con,        // DB Connection
                              int enable,        // Enable code
                              StringBuffer err)  // Returned error message
        {
            // build the SQL command
            asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysAttrDefs set Status=%d where InstName=%s");
            // The row is chosen by the cached m_IndexId, so the index must already exist in
            // memory.
            su.setParms(Integer.toString(enable), m_IndexId);
            String sql = su.buildSql(m_isUnicode, m_dbType);

            // execute the SQL command
            boolean ret = executeSql(con, sql, err);
            if(ret)
            {
                // if successful, modify the cached version
                m_snapShots.remove(m_IndexId); // Must reset cache
                
                m_Status = enable;
            }

            return ret;
        };

        //------------------------------------------------------------
        // Read the index columns from the database
        //------------------------------------------------------------
        public void readDetails(Connection con)
           throws SQLException
        {
            // retrieve all the attributes
            Statement s = con.createStatement();
            // Rows come in ColOrder order, so position i in m_fields normally holds ColOrder i+1.
            // Fields are appended without clearing m_fields, so this is meant for a freshly built
            // IndexClass.
            asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysAttrDefFields where InstName=%s order by ColOrder");
            su.setParms(m_IndexId);
            ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
            while (rs.next())
            {
                IndexFieldClass f = new IndexFieldClass();
                f.readDb(rs);
                m_fields.addElement(f);
            }
            rs.close();
            s.close();
        }

        //------------------------------------------------------------
        // Method that returns an admin formatted fields list
        //------------------------------------------------------------
        public void addResAdminFields(asysParmResult res)
        {
            asysParmVector row;

            // Each call resets the column names. Rows start with "" and UserSClass, followed by
            // the five named values.
            res.getColumnList().setValues("INSTNAME", "COLNAME", "DESCR", "COLTYPE", "USERSCLASS");
            res.getColumnClass().setValues("","","","","");

            for(int i = 0; i < m_fields.size(); i++)
            {
                IndexFieldClass fc = (IndexFieldClass)m_fields.elementAt(i);
                row = new asysParmVector();
                row.setValues("",
                              fc.m_UserSClass,
                              fc.m_IndexId,
                              fc.m_UserColumn,
                              fc.m_Descr,
                              fc.m_FieldTypeId,
                              fc.m_UserSClass);
                res.add(row);
            }
        }

        //------------------------------------------------------------
        // Add an index column to the database
        //------------------------------------------------------------
        public boolean addField(Connection con,        // Connection to the database
                                String col,        // Table Column
                                String descr,        // Description
                                String typeId,        // Field Type
                                int colorder,        // Column order in index
                                String userSClass,        // User security section
                                StringBuffer err)  // Returned error message
        {
            // colorder is 1-based. With three fields, colorder 0 or 5 appends the new field as
            // number 4 without renumbering. colorder 2 inserts it at position 1, and then every
            // field is renumbered 1 to 4.
            boolean needReorder = true;

            // if no specific position was given, put this column to the end
            if(colorder == 0 || colorder > m_fields.size())
            {
                needReorder = false;
                colorder = m_fields.size() + 1;
            }

            IndexFieldClass fc = new IndexFieldClass();
            // The new row is written with the requested ColOrder first. Any row already holding
            // that number is moved on by reorderFields.
            boolean ret = fc.addDb(con, m_IndexId, col, descr, typeId, colorder, userSClass, err);
            if(ret)
            {
                if(needReorder)
                {
                    m_fields.insertElementAt(fc, colorder - 1);

                    // We put the field at the specified location
                    // We must now reorder the index in memory and on the database
                    ret = reorderFields(con, err);
                }
                else
                    m_fields.addElement(fc);
            }
            // The snapshot is dropped whether or not the add succeeded.
            m_snapShots.remove(m_IndexId); // Must reset cache
            return ret;
        }

        //------------------------------------------------------------
        // Renumber the column order of all fields, in memory
        // and on the database
        //------------------------------------------------------------
        public boolean reorderFields(Connection con,        // Connection to the databse
                                     StringBuffer err)  // Returned error message
        {
            // Sets every field's ColOrder to its list position plus one, so positions 0, 1, 2 get
            // 1, 2, 3. Stops at the first failed update: fields before it carry the new numbers,
            // and fields after it keep their old ones both in memory and on the database.
            boolean ret = true;

            // build the SQL command
            asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysAttrDefFields set ColOrder=%d where InstName=%s and ColName=%s");

            for(int i = 0; i < m_fields.size(); i++)
            {
                IndexFieldClass ifc = (IndexFieldClass)m_fields.elementAt(i);
                // The same su is reused, and setParms replaces the parameters for each field.
                su.setParms(Integer.toString(i+1), ifc.m_IndexId, ifc.m_UserColumn);
                String sql = su.buildSql(m_isUnicode, m_dbType);

                // execute the SQL command
                ret = executeSql(con, sql, err);
                if(!ret)
                    break;
                else
                    ifc.m_ColOrder = i+1;

            }

            return ret;
        }

        //------------------------------------------------------------
        // Change the column order of a field in the attribute index,
        // in memory and on the database
        //------------------------------------------------------------
        public boolean changeFieldOrder(Connection con,        // DB Connection 
                                        String col,        // Column to change
                                        int direction,        // Direction: Up, Down
                                        StringBuffer err)  // Returned error message
        {
            boolean ret = true;
            int i;
            IndexFieldClass fc;

            // A direction of 1 moves the column toward the start, and any other value moves it
            // toward the end. If the column is not found or is already at that edge, nothing
            // changes and true is returned.
            for(i = 0; i < m_fields.size(); i++)
            {
                fc = (IndexFieldClass)m_fields.elementAt(i);
                if(fc.m_UserColumn.equals(col))
                {
                    if(direction == 1) // Up
                    {
                        if(i > 0)
                        {
                            m_fields.removeElementAt(i);
                            m_fields.insertElementAt(fc, i - 1);

                            // We must now reorder the index in memory and on the database
                            ret = reorderFields(con, err);
                        }
                    }
                    else
                    {
                        if(i < (m_fields.size() -1))
                        {
                            m_fields.removeElementAt(i);
                            m_fields.insertElementAt(fc, i + 1);

                            // We must now reorder the index in memory and on the database
                            ret = reorderFields(con, err);
                        }
                    }
                    break;
                }
            }
            m_snapShots.remove(m_IndexId); // Must reset cache
            return ret;
        }

        //------------------------------------------------------------
        // Remove a Column from a Index, in memory and on the database
        //------------------------------------------------------------
        public boolean removeField(Connection con,        // DB Connection 
                                   String col,        // Column to remove
                                   StringBuffer err)  // Returned error message
        {
            // build the SQL command to remove on the database
            asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysAttrDefFields where InstName=%s and ColName=%s");
            su.setParms(m_IndexId, col);
            String sql = su.buildSql(m_isUnicode, m_dbType);

            // execute the SQL command
            boolean ret = executeSql(con, sql, err);
            // Memory changes only after the table row is gone. The remaining fields are renumbered
            // so no gap is left: removing the second of three leaves ColOrder 1 and 2. If col is
            // not in the cached list, only the table row is removed and true is returned.
            if(ret)
            {
                for(int i = 0; i < m_fields.size(); i++)
                {
                    IndexFieldClass fc = (IndexFieldClass)m_fields.elementAt(i);
                    if(fc.m_UserColumn.equals(col))
                    {
                        m_fields.removeElementAt(i);

                        // We must now reorder the index in memory and on the database
                        ret = reorderFields(con, err);
                        break;
                    }
                }
            }
            m_snapShots.remove(m_IndexId); // Must reset cache
            return ret;
        }

        //------------------------------------------------------------
        // Method that updates a index field
        //------------------------------------------------------------
        public boolean updateField(Connection con,        // Connection to the database 
                                   String colName,        // Column Name
                                   String descr,        // Description
                                   String colType,        // Column Type ID
                                   String userSClass,        // User Class
                                   StringBuffer err)  // Returned error message
        {
            boolean ret = true;

            // An unknown colName writes nothing and returns true.
            for(int i = 0; i < m_fields.size(); i++)
            {
                IndexFieldClass fc = (IndexFieldClass)m_fields.elementAt(i);
                if(fc.m_UserColumn.equals(colName))
                {
                    ret = fc.updateDb(con, descr, colType, userSClass, err);
                    break;
                }
            }

            m_snapShots.remove(m_IndexId); // Must reset cache
            return ret;
        }

        //------------------------------------------------------------
        // Method that returns all user formatted fields list
        //------------------------------------------------------------
        public void addResUserFields(asysParmResult res)
        {
            asysParmVector row;

            for(int i = 0; i < m_fields.size(); i++)
            {
                row = new asysParmVector();
                IndexFieldClass fc = (IndexFieldClass)m_fields.elementAt(i);
                // Unlike getFieldResults, no column names are set. Each row is "", UserSClass,
                // type id, column, Descr, UserSClass and a fixed "0".
                row.setValues( "", // ResName
                               fc.m_UserSClass,
                               fc.m_FieldTypeId,
                               fc.m_UserColumn,
                               fc.m_Descr,
                               fc.m_UserSClass,
                               "0");
                res.add(row);
            }
        }
    }

    //------------------------------------------------------------
    // class describing a object index field
    //------------------------------------------------------------
    public class IndexFieldClass
    {
        public String m_IndexId;
        public String m_UserColumn;
        public String m_Descr;
        public String m_FieldTypeId;
        public int m_ColOrder;
        public String m_UserSClass;

        public IndexFieldClass() {
            m_IndexId = "";
            m_UserColumn = "";
            m_Descr = "";
            m_FieldTypeId = "";
            m_ColOrder = 0;
            m_UserSClass = "";
        }

        //------------------------------------------------------------
        // add a new row to the database
        //------------------------------------------------------------
        public boolean addDb(Connection con,        // Connection to the database
                             String id,        // Object index name
                             String userColumn,        // User column name
                             String descr,        // Description
                             String fieldTypeId,        // Field Type Id
                             int colOrder,        // order in the index
                             String userSClass,        // User section class
                             StringBuffer err)  // Returned error message
        {
            // build the SQL command
            asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysAttrDefFields values (%s,%s,%s,%s,%d,%s)");
            // Values follow the table's column order: InstName, ColName, Descr, ColType, ColOrder,
            // UserSClass.
            su.setParms(id, userColumn, descr, fieldTypeId, Integer.toString(colOrder), userSClass);
            String sql = su.buildSql(m_isUnicode, m_dbType);

            // execute the SQL command
            boolean ret = executeSql(con, sql, err);
            if(ret)
            {
                // if successful, modify the cached version
                m_IndexId = id.trim();
                m_UserColumn = userColumn.trim();
                m_Descr = descr;
                m_FieldTypeId = fieldTypeId.trim();
                m_ColOrder = colOrder;
                m_UserSClass = userSClass.trim();
                // Drops the snapshot of the index this field now belongs to.
                m_snapShots.remove(m_IndexId); // Must reset cache
            }

            return ret;
        }

        //------------------------------------------------------------
        // update a row in the database
        //------------------------------------------------------------
        public boolean updateDb(Connection con,        // Connection to the database
                                String descr,        // Description
                                String typeid,        // Field Type ID
                                String userSClass,        // User section class
                                StringBuffer err)  // Returned error message
        {
            // build the SQL command
            asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysAttrDefFields set Descr=%s, ColType=%s, UserSClass=%s where InstName=%s and ColName=%s");
            // The row is chosen by the cached index id and column name, so neither can be changed
            // through this method.
            su.setParms(descr, typeid, userSClass, m_IndexId, m_UserColumn);
            String sql = su.buildSql(m_isUnicode, m_dbType);

            // execute the SQL command
            boolean ret = executeSql(con, sql, err);
            if(ret)
            {
                // if successful, modify the cached version
                m_snapShots.remove(m_IndexId); // Must reset cache

                m_Descr = descr;
                m_FieldTypeId = typeid.trim();
                m_UserSClass = userSClass.trim();
            }

            return ret;
        }

        //------------------------------------------------------------
        // read the row from the database
        //------------------------------------------------------------
        public void readDb(ResultSet rs)
           throws SQLException
        {
            m_IndexId = rs.getString("InstName").trim();
            m_UserColumn = rs.getString("ColName").trim();
            m_Descr = rs.getString("Descr");
            // A null Descr becomes "". Otherwise it is trimmed.
            m_Descr = (m_Descr == null) ? "" : m_Descr.trim();
            m_FieldTypeId = rs.getString("ColType").trim();
            m_ColOrder = rs.getInt("ColOrder");
            m_UserSClass = rs.getString("UserSClass").trim();
        }
    }

    //------------------------------------------------------------
    // public method for getting the admin security class
    //------------------------------------------------------------
    public synchronized String getAdminSClass(Object con,        // Connection to the database
                                              String id,        // Object Index name
                                              StringBuffer err)  // Returned error message
    {
        String sret = "";

        // get the cache set
        int ret = cacheSet((Connection)con, err);
        if(ret == OK)
        {
            // retrieve the index from the cache
            IndexClass ic = (IndexClass)m_indexs.get(id);
            if(ic == null)
                err.append("Index " + id + " not found");
            else 
                sret = ic.m_AdminSClass;
        }
        return sret;
    }

    //------------------------------------------------------------
    // Fill the result object
    //------------------------------------------------------------
    public synchronized int getAdminResults(Object con,        // DB Connection
                                            asysParmResult res,  // Results
                                            StringBuffer err)  // Returned error message
    {
        asysParmVector row;
        IndexClass ic;

        // get the cache set
        int ret = cacheSet((Connection)con, err);
        if(ret == OK)
        {
            // Each row carries "" and AdminSClass before the seven named values.
            res.getColumnList().setValues("INSTNAME", "TYPE", "STATUS", "DESCR", "ENGINEID", "USERSCLASS", "ADMINSCLASS");
            res.getColumnClass().setValues("","","","","","","");

            for(int i = 0; i < m_indexVector.size(); i++)
            {
                ic = (IndexClass)m_indexVector.elementAt(i);
                row = new asysParmVector();
                ic.updateResAdminRow(row);
                res.add(row);
            }
        }
        return ret;
    }

    //------------------------------------------------------------
    // public method for creating a index
    // This is an admin command
    //------------------------------------------------------------
    public synchronized int createIndex(Object con,        // Connection to the database
                                        String id,        // Index name
                                        int iType,        // Index Type
                                        int iStatus,        // Status
                                        String descr,        // Descriptioon
                                        String engineId,        // Engine
                                        String userSClass,        // User section class
                                        String adminSClass,        // Admin section class
                                        StringBuffer err)  // Returned error message
    {
        if(con == null)
        {
            return NEEDCON;
        }

        // get the cache set
        int ret = cacheSet((Connection)con, err);
        if(ret == OK)
        {
            // if successful, create and add it to the cache
            IndexClass ic = new IndexClass();
            if(!ic.addDb((Connection)con, id, iType, iStatus, descr, engineId, userSClass, adminSClass, err))
                return DBERROR;

            // Insert the index in the cache
            m_indexs.put(id, ic);

            boolean inserted = false;
            // Case is ignored when placing the new index. With "Alpha" and "delta" cached,
            // "Charlie" goes between them.
            for(int i = 0; i < m_indexVector.size(); i++)
            {
                IndexClass tst = (IndexClass)m_indexVector.elementAt(i);
                int compare = tst.m_IndexId.compareToIgnoreCase(ic.m_IndexId);
                if(compare > 0)
                {
                    m_indexVector.insertElementAt(ic, i);
                    inserted = true;
                    break;
                }
            }

            if(!inserted)
                m_indexVector.addElement(ic);

        }
        return ret;
    }

    //------------------------------------------------------------
    // public method for updating a index
    // This is an admin command
    //------------------------------------------------------------
    public synchronized int updateIndex(Object con,        // Connection to the database
                                        String id,        // Index Name
                                        int iType,        // Index Type
                                        int iStatus,        // Status
                                        String descr,        // Description
                                        String engineId,        // Engine
                                        String userSClass,        // User section class
                                        String adminSClass,        // Admin section class
                                        StringBuffer err)  // Returned error message
    {
        if(con == null)
        {
            return NEEDCON;
        }

        // get the cache set
        int ret = cacheSet((Connection)con, err);
        if(ret == OK)
        {
            // retieve the database row to be updated from the cache
            IndexClass ic = (IndexClass)m_indexs.get(id);
            if(ic == null)
            {
                err.append("Index " + id + " not found");
                // Unlike asysFilter.update, a missing index counts as an error here.
                ret = DBERROR;
            }
            else if(!ic.updateDb((Connection)con, id, iType, iStatus, descr, engineId, userSClass, adminSClass, err))
                ret = DBERROR;
        }
        return ret;
    }

    //------------------------------------------------------------
    // public method for deleting a index
    // This is an admin command
    //------------------------------------------------------------
    public synchronized int deleteIndex(Object con,        // Connection to the database
                                        String id,        // Index Name
                                        StringBuffer err)  // Returned error message
    {
        int ret = OK;
        if(con == null)
        {
            return NEEDCON;
        }

        // No cache load is done. The in-memory removal only matters when the cache is already
        // loaded, and it happens only when both deletes succeed.
        if(!deleteDb((Connection)con, id, err))
            return DBERROR;

        // Remove the index from the cache
        m_indexs.remove(id);
        for(int i = 0; i < m_indexVector.size(); i++)
        {
            IndexClass ic = (IndexClass)m_indexVector.elementAt(i);
            // The match is exact, so case matters here.
            if(ic.m_IndexId.equals(id))
            {
                m_indexVector.removeElementAt(i);
                break;
            }
        }

        return ret;
    }

    //------------------------------------------------------------
    // public method for enabling/disabling a index
    // This is an admin command
    //------------------------------------------------------------
    public synchronized int enableIndex(Object con,        // Connection to the database
                                        String id,        // Index Name
                                        int enable,        // Status
                                        StringBuffer err)  // Returned error message
    {
        if(con == null)
        {
            return NEEDCON;
        }

        // get the cache set
        int ret = cacheSet((Connection)con, err);
        if(ret == OK)
        {
            // retieve the database row to be updated from the cache
            IndexClass ic = (IndexClass)m_indexs.get(id);
            if(ic == null)
            {
                err.append("Index " + id + " not found");
                ret = DBERROR;
            }
            else if(!ic.enable((Connection)con, enable, err))
                ret = DBERROR;
        }
        return ret;
    }

    //------------------------------------------------------------
    // public method for fetching attribute index fields results
    //------------------------------------------------------------
    public synchronized int getFieldResults(String id,        // Index Name
                                            Object con,        // Connection to the database
                                            asysParmResult res,  // Returned results
                                            StringBuffer err)  // Returned error message
    {
        // get the cache set
        int ret = cacheSet((Connection)con, err);
        if(ret == OK)
        {
            IndexClass ic = (IndexClass)m_indexs.get(id);
            if(ic == null)
            {
                err.append("Attribute Index " + id + " not found");
                // A missing index returns DBERROR at once and adds no rows.
                return DBERROR;
            }

            ic.addResAdminFields(res);
        }
        return ret;
    }

    //------------------------------------------------------------
    // public method for adding a attribute index field
    // This is an admin command
    //------------------------------------------------------------
    public synchronized int addIndexField(Object con,        // Connection to the database
                                          String id,        // Index Name
                                          String col,        // Column Name
                                          String descr,        // Description
                                          String typeId,        // Type ID
                                          String userSClass,        // User section class
                                          int colorder,        // Column order
                                          StringBuffer err)  // Returned error message
    {
        if(con == null)
        {
            return NEEDCON;
        }

        // get the cache set
        int ret = cacheSet((Connection)con, err);
        if(ret == OK)
        {
            // retieve the database row to be updated from the cache
            IndexClass ic = (IndexClass)m_indexs.get(id);
            if(ic == null)
            {
                err.append("Index " + id + " not found");
                ret = DBERROR;
            }
            else if(!ic.addField((Connection)con, col, descr, typeId, colorder, userSClass, err))
                ret = DBERROR;
        }
        return ret;
    }

    //------------------------------------------------------------
    // public method for deleting a attribute index field
    // This is an admin command
    //------------------------------------------------------------
    public synchronized int deleteIndexField(Object con,        // Connection to the database
                                             String id,        // Index Name
                                             String col,        // Column Name
                                             StringBuffer err)  // Returned error message
    {
        if(con == null)
        {
            return NEEDCON;
        }

        // get the cache set
        int ret = cacheSet((Connection)con, err);
        if(ret == OK)
        {
            // retieve the database row to be updated from the cache
            IndexClass ic = (IndexClass)m_indexs.get(id);
            if(ic == null)
            {
                err.append("Index " + id + " not found");
                ret = DBERROR;
            }
            else if(!ic.removeField((Connection)con, col, err))
                ret = DBERROR;
        }

        return ret;
    }

    //------------------------------------------------------------
    // public method for updating the order of a attribute index field
    // This is an admin command
    //------------------------------------------------------------
    public synchronized int updateIndexFieldOrder(Object con,        // Connection to the database  
                                                  String id,        // Index Name
                                                  String col,        // Column  
                                                  int direction,        // Order (Up, Down)
                                                  StringBuffer err)  // Returned error message
    {
        if(con == null)
        {
            return NEEDCON;
        }

        // get the cache set
        int ret = cacheSet((Connection)con, err);
        if(ret == OK)
        {
            // retieve the database row to be updated from the cache
            IndexClass oic = (IndexClass)m_indexs.get(id);
            if(oic == null)
            {
                err.append("Index " + id + " not found");
                ret = DBERROR;
            }
            else if(!oic.changeFieldOrder((Connection)con, col, direction, err))
                ret = DBERROR;
        }
        return ret;
    }

    //------------------------------------------------------------
    // public method for updating a attribute index field
    // This is an admin command
    //------------------------------------------------------------
    public synchronized int updateIndexField(Object con,        // Connection to the database
                                             String id,        // Index Name
                                             String colName,        // Column Name
                                             String descr,        // Description
                                             String colType,        // Type ID
                                             String userSClass,        // User Security Section
                                             StringBuffer err)  // Returned error message
    {
        if(con == null)
        {
            return NEEDCON;
        }

        // get the cache set
        int ret = cacheSet((Connection)con, err);
        if(ret == OK)
        {
            IndexClass oic = (IndexClass)m_indexs.get(id);
            if(oic == null)
            {
                err.append("Index " + id + " not found");
                ret = DBERROR;
            }
            else if(!oic.updateField((Connection)con, colName, descr, colType, userSClass, err))
                ret = DBERROR;
        }

        return ret;
    }

    //------------------------------------------------------------
    // public method used to get a indextable snaposhot
    //------------------------------------------------------------
    public synchronized indexSnapshotUG makeSnapshot(Object con,        // Connection to the database
                                                     String indexId,        // Index ID
                                                     StringBuffer err)  // Returned error message
    {
        // Returns null if the cache cannot be loaded or the index is unknown. A stored snapshot is
        // handed to every caller as it is, until its entry is dropped from m_snapShots.
        indexSnapshotUG ret = null;

        // get the cache set
        int cache = cacheSet((Connection)con, err);
        if(cache == OK)
        {
            // look up the index in the cache
            IndexClass ic = (IndexClass)m_indexs.get(indexId);
            if(ic == null)
            {
                err.append("Index " + indexId + " not found");
                return ret;
            }

            // reuse a stored snapshot if there is one
            ret = (indexSnapshotUG)m_snapShots.get(indexId);
            if(ret == null)
            {
                // build the snapshot from the cache
                ret = new indexSnapshotUG();
                ret.m_IndexId = ic.m_IndexId;
                ret.m_Type = ic.m_Type;
                ret.m_Status = ic.m_Status;
                ret.m_Descr = ic.m_Descr;
                ret.m_EngineId = ic.m_EngineId;
                ret.m_UserSClass = ic.m_UserSClass;
                ret.m_AdminSClass = ic.m_AdminSClass;
                // The three vectors are parallel: entry i of each describes the i-th field in
                // ColOrder order.
                ret.m_fieldCols = new Vector();
                ret.m_fieldTypeIds = new Vector();
                ret.m_fieldSClasses = new Vector();

                // get the fields from the Index
                for(int i = 0; i < ic.m_fields.size(); i++)
                {
                    IndexFieldClass ifc = (IndexFieldClass)ic.m_fields.elementAt(i);
                    ret.m_fieldCols.addElement(ifc.m_UserColumn);
                    ret.m_fieldTypeIds.addElement(ifc.m_FieldTypeId);
                    ret.m_fieldSClasses.addElement(ifc.m_UserSClass);
                }

               // Must store in the cache
                m_snapShots.put(indexId, ret);
            }
        }
        
        return ret;
    }

    //------------------------------------------------------------
    // Checks if we can access a given index
    //------------------------------------------------------------
    public boolean canAccessIndex(Connection con, // DB Connection
                                  indexSnapshotUG ss,
                                  Hashtable flds)  // field types
    {
        // Only the first field is tested. The result is false if the snapshot has no fields or
        // that field's type id is not in flds. Not synchronized.
        boolean ret = false;

        String tstCol = "";
        String tstColType = "";
        int i = 0;
        asysFieldTypeUG.FieldTypeClass ft = null;
        if(i < ss.m_fieldCols.size())
        {
            tstCol = (String)ss.m_fieldCols.elementAt(0);
            tstColType = (String)ss.m_fieldTypeIds.elementAt(0);
            ft = (asysFieldTypeUG.FieldTypeClass)flds.get(tstColType);
        }
        if(ft == null)
            return ret;

        // build the SQL command
        StringBuffer sql = new StringBuffer();
        sql.append("select * from " + m_prefix + ss.m_IndexId + " where " + tstCol + "=");
        
        // Type 1 compares against a quoted literal, and every other type uses a bare number.
        if(ft.m_SqlType == 1) // char column
            sql.append("'1'");
        else
            sql.append("1");

        try {
            Statement s = con.createStatement();
            ResultSet rs = s.executeQuery(sql.toString());
            // A successful query is enough for true, even with no rows. Any SQLException gives
            // false and adds no message.
            if(rs.next())
            {
                // Only checks that the query can be run
            }
            rs.close();
            s.close();
            ret = true;
        }
        catch (SQLException e)
        {
        }

        return ret;
    }

    //------------------------------------------------------------
    // Builds the SQL to create a table
    //------------------------------------------------------------
    public void buildTableCreate(indexSnapshotUG ss, Hashtable flds, asysParmList sqlLines)
    {
        asysParmNameValue line;
        StringBuffer sql = new StringBuffer();
        
        // Counting ElementId first means every field column is preceded by ", ".
        int totalCols = 0;

        sql.append("create table " + m_prefix + ss.m_IndexId + "(");

        // The key column comes first, so every following column
        // is preceded by a comma
        sql.append("ElementId char(16) not null");
        totalCols++;

        for(int i = 0; i < ss.m_fieldCols.size(); i++)
        {
            String col = (String)ss.m_fieldCols.elementAt(i);
            String colType = (String)ss.m_fieldTypeIds.elementAt(i);
            // flds must hold every type id in the snapshot, because ft is used straight away.
            asysFieldTypeUG.FieldTypeClass ft = (asysFieldTypeUG.FieldTypeClass)flds.get(colType);

            if(totalCols > 0)
                sql.append(", ");

            sql.append(col + " ");
            // Each SqlType maps to a column type that depends on m_dbType. A dbType not listed for
            // that SqlType leaves the column with no type after its name.
            if(ft.m_SqlType == 1)
            {
                if(m_dbType == 2)
                    sql.append("varchar2 (" + Integer.toString(ft.m_EntryLength) + ")");
                else
                    sql.append("varchar (" + Integer.toString(ft.m_EntryLength) + ")");
            }
            else if(ft.m_SqlType == 3)
            {
                if(m_dbType == 1 || m_dbType == 5 || m_dbType == 7)
                    sql.append("nvarchar (" + Integer.toString(ft.m_EntryLength) + ")");
                else if(m_dbType == 2)
                    sql.append("nvarchar2 (" + Integer.toString(ft.m_EntryLength) + ")");
                else if(m_dbType == 4)
                    sql.append("univarchar (" + Integer.toString(ft.m_EntryLength) + ")");
                else if(m_dbType == 6 || m_dbType == 9)
                    sql.append("varchar (" + Integer.toString(ft.m_EntryLength) + ")");
            }
            else if(ft.m_SqlType == 2)
                sql.append("integer");
            else if(ft.m_SqlType == 4)
            {
                if(m_dbType == 1 || m_dbType == 4 || m_dbType == 5 || m_dbType == 7)
                    sql.append("datetime");
                else if(m_dbType == 2 || m_dbType == 6)
                    sql.append("date");
                else if(m_dbType == 3 || m_dbType == 9)
                    sql.append("timestamp");
            }
            else if(ft.m_SqlType == 5)
                sql.append("float");

            totalCols++;
        }

        // For dbType 1, prefix "p_", index "IDX" and one type-1 field C1 of length 10, the result
        // is "create table p_IDX(ElementId char(16) not null, C1 varchar (10),  constraint PK_IDX
        // primary key (ElementId)) on ASYSINDEX". The constraint name has no prefix.
        sql.append(", ");
        if(m_dbType == 7)
            sql.append(" primary key (ElementId)");
        else
            sql.append(" constraint PK_" + ss.m_IndexId+ " primary key (ElementId)");
        
        // dbType 1 and 4 get no ';'. The others end with ';', which executeTableSql splits on.
        if(m_dbType == 1 || m_dbType == 4)
            sql.append(") on ASYSINDEX");
        else if(m_dbType == 2 || m_dbType == 6 || m_dbType == 9)
            sql.append(") TABLESPACE ASYSINDEX;");
        else if(m_dbType == 3 || m_dbType == 7)
            sql.append(") in ASYSINDEX;");
        else if(m_dbType == 5)
            sql.append(") ENGINE = InnoDB;");

        line = new asysParmNameValue("Main Table", sql.toString());
        sqlLines.add(line);

        // Now deal with the indexes
        int tmpIdx = 1;
        // One index is made per field, numbered in field order. With the example above, this gives
        // "create index p_IDX_1 on p_IDX(C1) on ASYSINDEX".
        for(int i = 0; i < ss.m_fieldCols.size(); i++)
        {
            String col = (String)ss.m_fieldCols.elementAt(i);
            String colType = (String)ss.m_fieldTypeIds.elementAt(i);
            asysFieldTypeUG.FieldTypeClass ft = (asysFieldTypeUG.FieldTypeClass)flds.get(colType);

            sql.setLength(0);
            sql.append("create index " + m_prefix + ss.m_IndexId + "_" + Integer.toString(tmpIdx) + " on " + m_prefix + ss.m_IndexId + "(" + col + ")");
            tmpIdx++;

            if(m_dbType == 1 || m_dbType == 4)
                sql.append(" on ASYSINDEX");
            else if(m_dbType == 2 || m_dbType == 6 || m_dbType == 9)
                sql.append(" TABLESPACE ASYSINDEX;");
            else if(m_dbType == 3 || m_dbType == 5)
                sql.append(" ;");
            else if(m_dbType == 7)
                sql.append(" in ASYSINDEX;");

            col = " Index";
            // Every index line gets the same name, " Index", with a leading space.
            line = new asysParmNameValue(" Index", sql.toString());
            sqlLines.add(line);
        }

    }

    //------------------------------------------------------------
    // Runs all the SQL that Creates a table
    //------------------------------------------------------------
    public boolean executeTableSql(Connection con,        // DB Connection
                                   String sql,        // SQL Statement
                                   StringBuffer err)  // Returned error message
    {
        boolean ret;
        try {
            // For dbType 1 and 4 the whole text runs as one statement. For the others listed, it
            // is split at each ';', blank pieces are skipped, and each piece runs on its own, so a
            // ';' inside a literal would also split it. The first failure stops the run, and
            // earlier pieces have already executed. Any other dbType runs nothing and returns
            // true.
            if(m_dbType == 1 || m_dbType == 4)
            {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();
            }
            else if(m_dbType == 2 || m_dbType == 3 || 
                    m_dbType == 5 || m_dbType == 6 || m_dbType == 7 || m_dbType == 9)
            {
                // run each ';' separated statement on its own
                StringTokenizer st = new StringTokenizer(sql, ";");

                while (st.hasMoreTokens())
                {
                    String sqlLine = st.nextToken();
                    sqlLine = sqlLine.trim();
                    if(sqlLine.length() > 0)
                    {
                        Statement s = con.createStatement();
                        s.executeUpdate(sqlLine);
                        s.close();
                    }
                }
            }

            ret = true;
        }
        catch (SQLException se)
        {
            err.append("JDBC error :: " + se.getMessage());
            ret = false;
        }

        return ret;
    }

    //------------------------------------------------------------
    // Fill the result object with the user fields of an indextable
    //------------------------------------------------------------
    public synchronized int getUserFieldResults(Object con,  // DB Connection
                                                Object mcon, // DB Connection
                                                String indexId,  // Index name
                                                asysParmResult res,  // Results
                                                StringBuffer err)  // Returned error message
    {
        int ret;
        IndexClass oic;

        // get the cache set
        ret = cacheSet((Connection)con, err);
        if(ret == OK)
        {
            // look up the index in the cache
            oic = (IndexClass)m_indexs.get(indexId);
            if(oic == null)
            {
                err.append("Index " + indexId + " not found");
                return DBERROR;
            }

            oic.addResUserFields(res);
        }
        return ret;
    }


    //------------------------------------------------------------
    // convenience function, used to service all types of caching
    //------------------------------------------------------------
    private int cacheSet(Object con,              // Connection to the database
                         StringBuffer err) // Returned error message
    {
        // Must be called from within a synchronized method

        if(!m_indexsCached)
        {
            // get all the respurces from the database
            if(con == null)
            {
                // NEEDCON only comes back while the cache is not loaded. A loaded cache never uses
                // con.
                return NEEDCON;
            }
            else if(!cache(con, err))
                return DBERROR;
        }
        return OK;
    }

    //------------------------------------------------------------
    // convenience function, used to reset the cache flag
    //------------------------------------------------------------
    public void setCache()
    {
        // This one is not synchronized, shouldn't matter much anyway
        m_indexsCached = false;
    }

    //------------------------------------------------------------
    // convenience function, used to avoid cut & paste logic
    //------------------------------------------------------------
    private boolean executeSql(Connection con, String sql, StringBuffer err)
    {
        try {
            // Any SQLException is turned into false, with its message appended to err.
            Statement s = con.createStatement();
            s.executeUpdate(sql);
            s.close();
            return true;
        }
        catch (SQLException se)
        {
            err.append("JDBC error :: " + se.getMessage());
            return false;
        }
    }

}
