package com.melrelix.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Fills the placeholders of an SQL template with values, in the order given.
 *  %s  quoted string (N'' when unicode), quotes in the value doubled
 *  %a  quoted string, never N'' (ascii ids)
 *  %d  the value as it stands (numbers, table and column names)
 *  %f  a float, as it stands
 *  %t  a timestamp: "" is the database's current time, else the value as it stands
 * An empty %d or %f value gives NULL.
 */
public class asysSqlUtils
{
    private String m_template;
    private Vector m_parms = new Vector();

    public asysSqlUtils(String template)
    {
        m_template = template;
    }

    /** Replaces all values. */
    public void setParms(String... parms)
    {
        m_parms.removeAllElements();
        for (int i = 0; i < parms.length; i++)
            m_parms.addElement(parms[i]);
    }

    /** Adds one value after the others. */
    public void addParm(String parm)
    {
        m_parms.addElement(parm);
    }

    /**
     * Each recognised placeholder takes the next value in order. With more placeholders than
     * values, the missing ones count as null: %s and %a give NULL, %d and %f give NULL, and %t
     * gives the current time. Values beyond the last placeholder are ignored.
     */
    public String buildSql(boolean isUnicode, int dbType)
    {
        StringBuffer sql = new StringBuffer();
        int p = 0;
        int len = m_template.length();
        for (int i = 0; i < len; i++)
        {
            char c = m_template.charAt(i);
            // A '%' followed by any other character, or at the very end, is copied as it stands.
            // For example, "50%" and "%x" stay unchanged.
            if (c == '%' && i + 1 < len && "sadft".indexOf(m_template.charAt(i + 1)) >= 0)
            {
                char type = m_template.charAt(++i);
                String val = p < m_parms.size() ? (String)m_parms.elementAt(p) : null;
                p++;
                sql.append(makeValue(type, val, isUnicode, dbType));
            }
            else
                sql.append(c);
        }
        return sql.toString();
    }

    private static String makeValue(char type, String val, boolean isUnicode, int dbType)
    {
        switch (type)
        {
        case 's':
        case 'a':
            if (val == null)
                return "NULL";
            String q = scrubSQLParm(val);
            // Type 5 also doubles backslashes, after the quotes are doubled. For example, it\'s
            // becomes it\\''s.
            if (dbType == 5)
                q = q.replace("\\", "\\\\");
            if (type == 's' && isUnicode)
                return "N'" + q + "'";
            return "'" + q + "'";
        case 't':
            if (val == null || val.length() == 0)
                return currentTime(dbType);
            return val;
        // Only 'd' and 'f' reach here, because buildSql passes only the letters of "sadft".
        default:
            if (val == null || val.length() == 0)
                return "NULL";
            return val;
        }
    }

    /** The current time as each database writes it. */
    private static String currentTime(int dbType)
    {
        switch (dbType)
        {
        case 1:
        case 4:
            return "GETDATE()";
        case 2:
        case 6:
        case 8:
            return "sysdate";
        case 3:
            return "CURRENT TIMESTAMP";
        case 7:
            return "CURRENT";
        default:
            return "CURRENT_TIMESTAMP";
        }
    }

    /** Doubles the single quotes of a value put between quotes. */
    public static String scrubSQLParm(String val)
    {
        if (val == null)
            return "";
        return val.replace("'", "''");
    }

    /**
     * Runs the template as a prepared statement, the values bound in order. A width above 0 pads
     * the value with blanks to a fixed-width column where the database compares them with blanks
     * (Oracle-like types 2, 6, 8). Returns the update count, -1 on error (text in err).
     */
    public static int executePreparedSql(Object con, String template, String[] vals, int[] widths,
                                         boolean isUnicode, int dbType, StringBuffer err)
    {
        StringBuffer sql = new StringBuffer();
        Vector types = new Vector();
        Vector binds = new Vector();
        int p = 0;
        int len = template.length();
        for (int i = 0; i < len; i++)
        {
            char c = template.charAt(i);
            if (c == '%' && i + 1 < len && "sadft".indexOf(template.charAt(i + 1)) >= 0)
            {
                char type = template.charAt(++i);
                String val = p < vals.length ? vals[p] : null;
                int width = (widths != null && p < widths.length) ? widths[p] : 0;
                p++;
                // An empty %t becomes SQL text, not a '?', so it adds nothing to types or binds.
                // That keeps bind i at parameter i + 1.
                if (type == 't' && (val == null || val.length() == 0))
                {
                    sql.append(currentTime(dbType));
                    continue;
                }
                // The value is padded but never cut. For example, "AB" at width 5 binds as "AB
                // ", and a 7-character value stays 7 characters.
                if (val != null && width > 0 && (dbType == 2 || dbType == 6 || dbType == 8))
                {
                    StringBuffer pad = new StringBuffer(val);
                    while (pad.length() < width)
                        pad.append(' ');
                    val = pad.toString();
                }
                sql.append('?');
                types.addElement(new Character(type));
                binds.addElement(val);
            }
            else
                sql.append(c);
        }

        PreparedStatement s = null;
        try
        {
            s = ((Connection)con).prepareStatement(sql.toString());
            for (int i = 0; i < binds.size(); i++)
            {
                char type = ((Character)types.elementAt(i)).charValue();
                String val = (String)binds.elementAt(i);
                // %d is parsed as a long, so "12.5" or " 7" throws NumberFormatException and the
                // call returns -1. %s, %a and a non-empty %t bind as strings.
                if (type == 'd' || type == 'f')
                {
                    if (val == null || val.length() == 0)
                        s.setNull(i + 1, type == 'd' ? java.sql.Types.BIGINT : java.sql.Types.DOUBLE);
                    else if (type == 'f')
                        s.setDouble(i + 1, Double.parseDouble(val));
                    else
                        s.setLong(i + 1, Long.parseLong(val));
                }
                else
                    s.setString(i + 1, val);
            }
            int count = s.executeUpdate();
            s.close();
            return count;
        }
        catch (SQLException se)
        {
            err.append("JDBC Error : " + se.getMessage());
        }
        catch (NumberFormatException ne)
        {
            err.append("Invalid number : " + ne.getMessage());
        }
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (SQLException e) {}
        }
        return -1;
    }

    /**
     * The partition table of an element: element ids begin with the year they were made in
     * (yyyyMMddHHmmss...), so each year has its own table, e.g. asysElement_2024.
     */
    public static String getPartitionTableName(String baseTable, String elementId)
    {
        // A null id, or one shorter than four characters after trimming, uses the base table
        // itself. For example, ("asysElement", "2024051712") gives asysElement_2024.
        String id = elementId == null ? "" : elementId.trim();
        if (id.length() < 4)
            return baseTable;
        return baseTable + "_" + id.substring(0, 4);
    }
}
