/*
 * Keeps the name/value attributes of one index both in the asysExtIndexAttr table and in the
 * in-memory list m_vAttrs, and copies that list into a query result. Each change method (addAttr,
 * updateAttr, deleteAttr) first runs its SQL through the matching ...DB method and the parent's
 * executeSql. Only after that succeeds does it alter m_vAttrs, so the list follows the table.
 * Attribute names passed in are upper-cased before they reach SQL or the list. readDB fills the
 * list from rows that a caller has already queried.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class extDefIndexAttrs
{
    //***
    //*** This class describes Folder Attributes. Folder attributes keep more
    //*** information about an index.
    //***
    
    protected String                m_IndexId = "";
    /**
     * Holds extDefIndexAttr entries in load and insertion order; updateAttr and deleteAttr stop at
     * the first entry whose name matches.
     */
    protected Vector                m_vAttrs = new Vector();
    
    /**
     * Supplies the table prefix, Unicode flag, database type, executeSql and the row count of the
     * last statement; every SQL-building method dereferences it.
     */
    private extDefs                 m_parent = null;
    
    //***
    //*** Constructor
    //***
    public extDefIndexAttrs(extDefs parent)
    {
        m_parent = parent;
    }
    
    //***
    //*** Add an index attribute to the database
    //***
    protected boolean addDB(Connection con, String attrName, String attrValue, StringBuffer err)
    {
        boolean     ret = false;
        String      sql = null;
        
        // make the sql
        asysSqlUtils        su = new asysSqlUtils("insert into " + m_parent.m_prefix + "asysExtIndexAttr values (%s,%s,%s)");
        attrName = attrName.toUpperCase();
        // Values fill the three %s slots in column order: index id, upper-cased name, value.
        su.setParms(m_IndexId, attrName, attrValue);
        // The final text depends on the parent's Unicode flag and database type, so the same call
        // can yield different SQL for different databases.
        sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
        
        // execute sql
        ret = m_parent.executeSql(con, sql, err);
        
        return(ret);
    }
    
    //***
    //*** Update an index attribute in the database
    //***
    protected boolean updateDB(Connection con, String attrName, String attrValue, StringBuffer err)
    {
        boolean     ret = false;
        String      sql = null;
        
        // make the sql
        attrName = attrName.toUpperCase();
        asysSqlUtils        su = new asysSqlUtils("update " + m_parent.m_prefix + "asysExtIndexAttr set AttrValue=%s where IndexId=%s and AttrName=%s");
        // The new value comes first for the SET slot, then the two WHERE keys.
        su.setParms(attrValue, m_IndexId, attrName);
        sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
        
        // execute sql
        ret = m_parent.executeSql(con, sql, err);
        
        // if we could not find one, add one...
        if (ret == true && m_parent.m_rowsAffected <= 0)
        {
            // An update that succeeded but touched no rows means the attribute is new, so it is
            // inserted instead. For example, updating COLOR on an index with no COLOR row runs the
            // update (0 rows) and then an insert. A failed update is returned as is, without
            // trying the insert.
            ret = addDB(con, attrName, attrValue, err);
        }
        
        return(ret);
    }
    
    //***
    //*** Delete an index attribute from the database
    //***
    protected boolean deleteDB(Connection con, String attrName, StringBuffer err)
    {
        boolean     ret = false;
        String      sql = null;
        
        // make the sql
        attrName = attrName.toUpperCase();
        asysSqlUtils        su = new asysSqlUtils("delete from " + m_parent.m_prefix + "asysExtIndexAttr where IndexId=%s and AttrName=%s");
        su.setParms(m_IndexId, attrName);
        sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
        
        // execute sql
        ret = m_parent.executeSql(con, sql, err);
        
        // Only executeSql's result is returned; unlike updateDB, no row count is checked here.
        return(ret);
    }
    
    //***
    //*** Read an index attribute from the database.
    //***
    protected void readDB(ResultSet rs) throws SQLException
    {
        extDefIndexAttr ia = new extDefIndexAttr();
        
        // IndexId and AttrName are trimmed with no guard, so a null in either column throws out of
        // readDB and no entry is added.
        ia.m_IndexId   = rs.getString("IndexId").trim();
        ia.m_AttrName  = rs.getString("AttrName").trim();
        try {
            // A null AttrValue makes trim throw; the catch turns that, or a failed read of this
            // column, into an empty value.
            ia.m_AttrValue = rs.getString("AttrValue").trim();
        } catch (Exception e1) {
            ia.m_AttrValue = "";
        }
        
        // Entries are appended in the order the caller walks the result set; names are trimmed but
        // not upper-cased here, unlike those added through addAttr.
        m_vAttrs.addElement(ia);
    }
    
    //***
    //*** Add index attribute details to a result set
    //***
    protected void updateResAdminRow(asysParmVector row)
    {
        // Writes the index-level values into a fresh row before makeAttrResult lets the attribute
        // add its own.
        row.setValues("", "", m_IndexId);
    }
    
    //***
    //*** Make a query result object of all folder attributes
    //***
    protected void makeAttrResult(asysParmResult res)
    {
        // Declares three columns with empty class names; each row is then built fresh, seeded with
        // index values and filled by the attribute, in list order.
        res.getColumnList().setValues("INDEXID", "ATTRNAME", "ATTRVALUE");
        res.getColumnClass().setValues("", "", "");
        for (int i=0; i<m_vAttrs.size(); i++)
        {
            extDefIndexAttr ia = (extDefIndexAttr) m_vAttrs.elementAt(i);
            asysParmVector  row = new asysParmVector();
            updateResAdminRow(row);
            ia.updateResAdminRow(row);
            res.add(row);
        }
    }
    
    //***
    //*** Add an index attribute
    //***
    protected boolean addAttr(Connection con, String attrname, String attrvalue, StringBuffer err)
    {
        boolean     ret = false;
        
        // just add one
        attrname = attrname.toUpperCase();
        // A null value is stored as an empty string both in the table and in memory.
        if (attrvalue == null)
        {
            attrvalue = "";
        }
        ret = addDB(con, attrname, attrvalue, err);
        // The list is only extended after the insert succeeds, so a failed insert leaves m_vAttrs
        // unchanged; no in-memory duplicate check is made.
        if (ret == true)
        {
            extDefIndexAttr ia = new extDefIndexAttr();
            ia.m_IndexId = m_IndexId;
            ia.m_AttrName = attrname;
            ia.m_AttrValue = attrvalue;
            m_vAttrs.addElement(ia);
        }
        
        return(ret);
    }
    
    //***
    //*** Update an index attribute. If one does not exist, it is added.
    //***
    protected boolean updateAttr(Connection con, String attrname, String attrvalue, StringBuffer err)
    {
        boolean     ret = false;
        extDefIndexAttr     ia = null;
        boolean     blnFound = false;
        
        attrname = attrname.toUpperCase();
        if (attrvalue == null)
        {
            attrvalue = "";
        }
        // updateDB may insert rather than update, so after success the list is patched in place or
        // extended to match the table.
        ret = updateDB(con, attrname, attrvalue, err);
        if (ret == true)
        {
            // adjust vector
            for (int i=0; i<m_vAttrs.size(); i++)
            {
                ia = (extDefIndexAttr) m_vAttrs.elementAt(i);
                // Exact, case-sensitive match against the upper-cased name; only the first match
                // is changed.
                if (ia.m_AttrName.equals(attrname))
                {
                    blnFound = true;
                    ia.m_AttrValue = attrvalue;
                    break;
                }
            }
            
            // Reached when the table now has the attribute but the list did not, such as after
            // updateDB fell back to an insert.
            if (blnFound == false)
            {
                // add it...
                ia = new extDefIndexAttr();
                ia.m_IndexId = m_IndexId;
                ia.m_AttrName = attrname;
                ia.m_AttrValue = attrvalue;
                m_vAttrs.addElement(ia);
            }
        }
        
        return(ret);
    }
    
    //***
    //*** Delete an index attribute. If one does not exist, we just return
    //*** with success.
    //***
    protected boolean deleteAttr(Connection con, String attrname, StringBuffer err)
    {
        boolean     ret = false;
        
        attrname = attrname.toUpperCase();
        // The list is only touched after the delete succeeds; if no entry matches, the list stays
        // as is and the database result is still returned.
        ret = deleteDB(con, attrname, err);
        if (ret == true)
        {
            for (int i=0; i<m_vAttrs.size(); i++)
            {
                extDefIndexAttr ia = (extDefIndexAttr) m_vAttrs.elementAt(i);
                if (ia.m_AttrName.equals(attrname))
                {
                    // Only the first matching entry is removed, and the loop breaks at once so the
                    // shifted indices are not walked.
                    m_vAttrs.removeElementAt(i);
                    break;
                }
            }
        }
        
        return(ret);
    }
}
