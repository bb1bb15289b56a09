/*
 * Reads database structure through JDBC metadata. The static getTables lists the tables seen
 * through the connection's default catalog and schema as catalog/schema/name rows, and
 * getTableColumns lists one table's columns. Both cast the Object they are given to a Connection.
 * On any exception they return null and append the message to err.
 */
package com.melrelix.agents.data.db;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

//**************************************************************************
//**************************************************************************
public class discover
{
    public static final int OK = 0;
    public static final int NEEDCON = 1;
    public static final int DBERROR = 2;

    private boolean m_isUnicode = false;
    private int m_dbType = 1;


    //**************************************************************************
    public discover() {}

    //**************************************************************************
    public void setUnicode(boolean isUnicode, int dbType)
    {
        m_isUnicode = isUnicode;
        m_dbType = dbType;
    }

    //**************************************************************************
    public static asysParmResult getTables(Object con, StringBuffer err)
    {
        Connection dbCon = (Connection)con;

        asysParmResult res = new asysParmResult();
        asysParmVector rec;

        try
        {
            DatabaseMetaData meta = dbCon.getMetaData();
            String[] tableTypes = new String[1];
            // Only the TABLE type is asked for, so views and system tables are left out.
            tableTypes[0] = "TABLE";

            // get the list of tables, using the JDBC/ODBC default catalog and schema
            ResultSet tables = meta.getTables(null, null, "%", tableTypes);

            while (tables.next())
            {
                rec = new asysParmVector();

                // JDBC columns 1 to 3 are TABLE_CAT, TABLE_SCHEM and TABLE_NAME. A null catalog or
                // schema becomes "" here.
                String catalog = tables.getString(1);
                String schema = tables.getString(2);
                String table = tables.getString(3);

                if (catalog == null)  { catalog = "";  }
                if (schema == null)   { schema = "";   }

                // A null table name still adds an empty record, so there is one record for each
                // metadata row.
                if (table != null)
                {
                    rec.setValues(catalog, schema, table);
                }
                res.add(rec);
            }
        }
        catch (Exception e)
        {
            err.append("JDBC Error --> " + e.getMessage());
            return null;
        }
        return res;
    }

    //**************************************************************************
    public static asysParmResult getTableColumns(Object con, String table, StringBuffer err)
    {
        Connection dbCon = (Connection)con;

        asysParmResult res = new asysParmResult();
        asysParmVector rec;

        try
        {
            DatabaseMetaData meta = dbCon.getMetaData();

            // get the list of columns for the table, using the JDBC/ODBC default catalog and schema
            ResultSet cols = meta.getColumns(null, null, table,"%");

            while (cols.next())
            {
                rec = new asysParmVector();

                // Columns 3 to 7 are TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME and
                // COLUMN_SIZE. The numeric ones are read as strings.
                rec.setValues(cols.getString(3), cols.getString(4), cols.getString(5), cols.getString(6), cols.getString(7));
                res.add(rec);
            }
        }
        catch (Exception e)
        {
            err.append("JDBC Error --> " + e.getMessage());
            return null;
        }
        return res;
    }

    //**************************************************************************
    private boolean executeSql(Connection con, String sql, StringBuffer err)
    {
        try
        {
            // Runs one statement through executeUpdate and reports only success or failure; the
            // update count is discarded.
            Statement s  = con.createStatement();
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
