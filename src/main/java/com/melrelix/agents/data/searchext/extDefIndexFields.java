/*
 * Manages the ordered list of field definitions for one index, keeping the asysExtFields table and
 * the in-memory vector m_fields in step. addField, deleteField and changeFieldOrder change the
 * table or the vector, then may call reorderFields. reorderFields rewrites each row's FieldOrder
 * as its 1-based position in m_fields, so the vector's order decides field order. readDB builds
 * the vector from rows a caller supplies, getExtField looks entries up by position or id, and
 * makeFieldResult copies them into a query result. All SQL uses the parent's prefix, Unicode flag,
 * database type and executeSql.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class extDefIndexFields
{
    //***
    //*** This class describes all the fields that pertain to this Index. It uses
    //*** extDefIndexField to describe each field.
    //***
    
    public String       m_IndexId = "";
    /**
     * Position in this vector defines field order; reorderFields writes position+1 back to each
     * entry and row.
     */
    public Vector       m_fields = new Vector();
    
    /**
     * Shared owner providing the table prefix, SQL dialect settings and executeSql for every
     * statement built here.
     */
    public extDefs      m_parent = null;
    
    //***
    //*** Constructor
    //***
    public extDefIndexFields(extDefs parent)
    {
        m_parent = parent;
    }
    
    //***
    //*** Add an index field to the table
    //***
    protected boolean addDB(Connection con, String fieldId, String fieldDesc,
            int nFieldOrder, String fieldMap, int nFieldSize, int nFieldType,
            String fieldMask,
            String fieldSearchValidationModule,
            StringBuffer err)
    {
        boolean     ret;
        String      sql;
        
        // make the sql
        fieldMap = fieldMap.toUpperCase();
        asysSqlUtils        su = new asysSqlUtils("insert into " + m_parent.m_prefix + "asysExtFields values (%s,%s,%s,%s,%d,%d,%d,%s,%s)");
        // Arguments follow the insert's slots: index id, field id, upper-cased map, description,
        // then order, size and type as decimal strings for the %d slots, then mask and validation
        // module.
        su.setParms(m_IndexId, fieldId, fieldMap, fieldDesc, Integer.toString(nFieldOrder), Integer.toString(nFieldSize), Integer.toString(nFieldType), fieldMask, fieldSearchValidationModule);
        sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
        
        // execute sql
        ret = m_parent.executeSql(con, sql, err);
        
        return(ret);
    }
    
    //***
    //*** Update an index field in the table
    //***
    protected boolean updateDB(Connection con, String fieldId, String fieldDesc,
            int nFieldOrder, String fieldMap, int nFieldSize, int nFieldType,
            String fieldMask,
            String fieldSearchValidationModule,
            StringBuffer err)
    {
        boolean     ret;
        String      sql;
        
        // make the sql
        fieldMap = fieldMap.toUpperCase();
        asysSqlUtils        su = new asysSqlUtils("update " + m_parent.m_prefix + "asysExtFields set FieldDesc=%s, FieldOrder=%d, FieldMap=%s, FieldSize=%d, FieldType=%d, FieldMask=%s, SearchValidationModule=%s where IndexId=%s and FieldId=%s");
        // The SET values come first, then the WHERE keys (index id, field id), so the field id
        // itself is never changed by an update.
        su.setParms(fieldDesc, Integer.toString(nFieldOrder), fieldMap, Integer.toString(nFieldSize), Integer.toString(nFieldType), fieldMask, fieldSearchValidationModule, m_IndexId, fieldId);
        sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
        
        // execute sql
        ret = m_parent.executeSql(con, sql, err);
        
        return(ret);
    }
    
    //***
    //*** Delete an index field from the table
    //***
    protected boolean deleteDB(Connection con, String fieldId, StringBuffer err)
    {
        boolean     ret;
        String      sql;
        
        // make the sql
        asysSqlUtils        su = new asysSqlUtils("delete from " + m_parent.m_prefix + "asysExtFields where IndexId=%s and FieldId=%s");
        su.setParms(m_IndexId, fieldId);
        sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
        
        // execute sql
        ret = m_parent.executeSql(con, sql, err);
        
        // Only the table row is removed; deleteField removes the vector entry and renumbers.
        return(ret);
    }
    
    //***
    //*** Read an index field definition from the table
    //***
    protected void readDB(ResultSet rs) throws SQLException
    {
        extDefIndexField ef = new extDefIndexField();
        
        ef.m_FieldId                        = rs.getString("FieldId").trim();
        ef.m_FieldDesc                      = rs.getString("FieldDesc").trim();
        // getInt yields 0 for SQL NULL, so the numeric columns need no guard, unlike the string
        // columns.
        ef.m_nFieldOrder                    = rs.getInt("FieldOrder");
        ef.m_FieldMap                       = rs.getString("FieldMap").trim();
        ef.m_nFieldSize                         = rs.getInt("FieldSize");
        ef.m_nFieldType                         = rs.getInt("FieldType");
        try {
            // A null mask makes trim throw; the catch, which also covers a failed read of the
            // column, stores an empty string, and the same holds for the validation module below.
            ef.m_FieldMask                      = rs.getString("FieldMask").trim();
        } catch (Exception e2) {
            ef.m_FieldMask                      = "";
        }
        try {
            ef.m_FieldSearchValidationModule    = rs.getString("SearchValidationModule").trim();
        } catch (Exception e3) {
            ef.m_FieldSearchValidationModule    = "";
        }
        
        // Rows are appended in the order the caller's result set delivers them, and reorderFields
        // later numbers fields by this order, so the caller's query order decides field order.
        m_fields.addElement(ef);
    }
    
    //***
    //*** Get the size of all fields for this Index
    //***
    protected int size()
    {
        return(m_fields.size());
    }
    
    //***
    //*** Get an index field definition
    //***
    protected extDefIndexField getExtField(int idx)
    {
        extDefIndexField ef = null;
        
        // Out-of-range indices, including negatives, give null instead of throwing.
        if (idx < size() && idx >= 0)
        {
            ef = (extDefIndexField) m_fields.elementAt(idx);
        }
        return(ef);
    }
    
    //***
    //*** Get an index field definition by name
    //***
    protected extDefIndexField getExtField(String fieldName)
    {
        for (int i=0; i<size(); i++)
        {
            extDefIndexField ef = (extDefIndexField) m_fields.elementAt(i);
            // Exact, case-sensitive id match; the first hit wins, and null means there is no such
            // field.
            if (ef.m_FieldId.equals(fieldName))
                return(ef);
        }
        return(null);
    }
    
    //***
    //*** Add index field details to a result set
    //***
    protected void updateResAdminRow(asysParmVector row)
    {
        // Seeds each result row with index-level values before the field adds its own eight.
        row.setValues("", "", m_IndexId);
    }
    
    //***
    //*** Make a query result object of all index fields
    //***
    protected void makeFieldResult(asysParmResult res)
    {
        // Nine columns: the index id first, then the eight values that
        // extDefIndexField.updateResAdminRow writes.
        res.getColumnList().setValues("INDEXID", "FIELDID", "DESCR", "FIELDORDER", "FIELDMAP", "FIELDSIZE", "FIELDTYPE", "FIELDMASK", "SEARCHVALIDATIONMODULE");
        res.getColumnClass().setValues("", "", "", "", "", "", "", "", "");
        for (int i=0; i<m_fields.size(); i++)
        {
            extDefIndexField ef = (extDefIndexField) m_fields.elementAt(i);
            asysParmVector  row = new asysParmVector();
            updateResAdminRow(row);
            ef.updateResAdminRow(row);
            res.add(row);
        }
    }
    
    //***
    //*** Add an index field
    //***
    protected boolean addField(Connection con, String fieldId, String fieldDesc,
        int fieldOrder, String fieldMap, int fieldSize, int nFieldType,
        String fieldMask,
        String fieldSearchValidationModule,
        StringBuffer err)
    {
        boolean     ret = false;
        boolean     needReorder = false;
        
        // just add one
        fieldMap = fieldMap.toUpperCase();
        needReorder = true;
        // 0, or a position beyond the current count, means append: with 3 fields, order 0 or 7
        // becomes 4 and no renumbering is needed. Any other value, such as 2, inserts at that
        // 1-based position and renumbers the rest.
        if (fieldOrder == 0 || fieldOrder > m_fields.size())
        {
            needReorder = false;
            fieldOrder = m_fields.size() + 1;
        }
        // The row is inserted with the requested order first, so for a mid-list insert a later row
        // briefly shares its number until reorderFields rewrites them.
        ret = addDB(con, fieldId, fieldDesc, fieldOrder, fieldMap, fieldSize,
            nFieldType, fieldMask, fieldSearchValidationModule, err);
        // The vector is only changed after the insert succeeds.
        if (ret == true)
        {
            extDefIndexField ef = new extDefIndexField();
            ef.m_FieldId = fieldId;
            ef.m_FieldDesc = fieldDesc;
            ef.m_nFieldOrder = fieldOrder;
            ef.m_FieldMap = fieldMap;
            ef.m_nFieldSize = fieldSize;
            ef.m_nFieldType = nFieldType;
            ef.m_FieldMask = fieldMask;
            ef.m_FieldSearchValidationModule = fieldSearchValidationModule;
            
            // adjust vector
            if (needReorder == true)
            {
                // fieldOrder-1 turns the 1-based order into a vector index; reorderFields then
                // rewrites every row, so inserting at 2 among A,B,C gives A=1, new=2, B=3, C=4.
                // Its result replaces ret, so addField can return false even though the row was
                // inserted.
                m_fields.insertElementAt(ef, fieldOrder-1);
                ret = reorderFields(con, err);
            }
            else
            {
                m_fields.addElement(ef);
            }
        }
        
        return(ret);
    }
    
    //***
    //*** Delete an index field.
    //***
    protected boolean deleteField(Connection con, String fieldId, StringBuffer err)
    {
        boolean     ret = false;
        
        ret = deleteDB(con, fieldId, err);
        if (ret == true)
        {
            for (int i=0; i<m_fields.size(); i++)
            {
                extDefIndexField ef = (extDefIndexField) m_fields.elementAt(i);
                if (ef.m_FieldId.equals(fieldId))
                {
                    m_fields.removeElementAt(i);
                    // Renumbering closes the gap: deleting B from A=1, B=2, C=3 leaves A=1, C=2.
                    // If the id is not in the vector, the delete's result is returned and nothing
                    // is renumbered.
                    ret = reorderFields(con, err);
                    break;
                }
            }
        }
        
        return(ret);
    }
    
    //***
    //*** Modify this index fields order.
    //***
    protected boolean changeFieldOrder(Connection con, String fieldId, int direction, StringBuffer err)
    {
        // Starts true, so an unknown id, or a field already at the top or bottom, reports success
        // with no change.
        boolean     ret = true;
        
        for (int i=0; i<m_fields.size(); i++)
        {
            extDefIndexField ef = (extDefIndexField) m_fields.elementAt(i);
            if (ef.m_FieldId.equals(fieldId))
            {
                // 1 moves the field one place earlier; any other value moves it one place later.
                if (direction == 1)
                {
                    // move it up by one
                    if (i > 0)
                    {
                        m_fields.removeElementAt(i);
                        // Removing and then inserting at i-1 swaps the field with its neighbour:
                        // moving C up in A,B,C gives A,C,B, renumbered 1,2,3.
                        m_fields.insertElementAt(ef, i-1);
                        ret = reorderFields(con, err);
                    }
                }
                else
                {
                    // move it down by one
                    if (i < m_fields.size()-1)
                    {
                        m_fields.removeElementAt(i);
                        m_fields.insertElementAt(ef, i+1);
                        ret = reorderFields(con, err);
                    }
                }
                // Stops at the first match, so only one field moves per call.
                break;
            }
        }
        
        return(ret);
    }
    
    //***
    //*** Reorder the fields for this Index so that the field Order in the table
    //*** matches what we have in memory. This function is called after this class
    //*** rearranges an indexes fields.
    //***
    private boolean reorderFields(Connection con, StringBuffer err)
    {
        boolean     ret = true;
        String      sql;
        
        // make the sql
        asysSqlUtils        su = new asysSqlUtils("update " + m_parent.m_prefix + "asysExtFields set FieldOrder=%d where IndexId=%s and FieldId=%s");
        // Every field is rewritten on each call, one UPDATE per field, whether or not its order
        // changed.
        for (int i=0; i<m_fields.size(); i++)
        {
            extDefIndexField ef = (extDefIndexField) m_fields.elementAt(i);
            
            // set the new field order
            su.setParms(Integer.toString(i+1), m_IndexId, ef.m_FieldId);
            // The same template object gets new parameters for each row before building its SQL.
            sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
            
            // execute sql
            ret = m_parent.executeSql(con, sql, err);
            // The loop stops at the first failed update: earlier rows and entries hold new
            // numbers, while later ones keep their old values in both the table and memory.
            if (ret == false)
            {
                break;
            }
            else
            {
                // adjust the field order in memory
                ef.m_nFieldOrder = i+1;
            }
        }
        
        return(ret);
    }
}
