/*
 * Writes a UTF-8 HTML page that holds a titled table of key/value pairs, two pairs to a row. Calls
 * must go in order: startFile, then writeEntry1 and writeEntry2 in turn, then finishFile. All of
 * them share the writer that startFile opens in m_log. Failures return false and append the
 * exception message to the caller's buffer; finishFile reports none.
 */
package com.melrelix.agents.data.db;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

// This class writes a generic HTML file with a table of key/value entries

public class contentHtml
{
    /**
     * Written as-is by startFile, ahead of the table.
     */
    public String[] header =
        {
        "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\r\n",
        "<HTML><HEAD><META content=\"text/html; charset=unicode\" http-equiv=Content-Type></HEAD>\r\n",
        "<link href=\"/xvarm/xvarm.css\" rel=\"stylesheet\" type=\"text/css\">\r\n",
        "<BODY>\r\n"
        };

    public String[] footer =
        {
        "</BODY>\r\n",
        "</HTML>\r\n"
        };

    /**
     * Null until startFile succeeds. A write before then throws NullPointerException, which the
     * catch turns into a false return.
     */
    private OutputStreamWriter m_log;

    //************************************************************************************************************
    public boolean startFile(String file, String label, String id, StringBuffer err)
    {
        try
        {
            // Opens with append set to false, so an existing file is replaced.
            m_log = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
            writeLines(header, err);
            m_log.write("<TABLE WIDTH=90% align=center CELLSPACING=10 BORDER=0>\r\n");
            // The id becomes a bold title spanning the four columns, followed by a rule row.
            m_log.write("<TR><TD align=center colspan=4><strong>" + id + "</strong></TD><TR>\r\n");
            m_log.write("<TR><TD align=center colspan=4><HR></TD><TR>\r\n");
            return true;
        }
        catch (Exception e)
        {
            err.append(e.getMessage());
            return false;
        }
    }

    //************************************************************************************************************
    public boolean writeEntry1(String key, String value, StringBuffer err)
    {
        try
        {
            // Opens a row and writes its first pair in two 25% cells. The row stays open until
            // writeEntry2 closes it.
            m_log.write("<TR><TD align=right width=25%>&nbsp;&nbsp;&nbsp;" + key + "</TD>\r\n");
            m_log.write("<TD align=left width=25%><em><font color=#800000>&nbsp;&nbsp;&nbsp;" + value + "</font></em></TD>\r\n");
            return true;
        }
        catch (Exception e)
        {
            err.append(e.getMessage());
            return false;
        }
    }

    //************************************************************************************************************
    public boolean writeEntry2(String key, String value, StringBuffer err)
    {
        try
        {
            // Writes the second pair of the row and closes it with </TR>.
            m_log.write("<TD align=right width=25%>&nbsp;&nbsp;&nbsp;" + key + "</TD>\r\n");
            m_log.write("<TD align=left width=25%><em><font color=#800000>&nbsp;&nbsp;&nbsp;" + value + "</font></em></TD></TR>\r\n");
            return true;
        }
        catch (Exception e)
        {
            err.append(e.getMessage());
            return false;
        }
    }

    //************************************************************************************************************
    public void finishFile()
    {
        try
        {
            m_log.write("</TABLE>\r\n");
            // Errors from the footer and from close are thrown away.
            writeLines(footer, new StringBuffer());
            m_log.close();
        }
        catch (Exception e) {}
    }

    //************************************************************************************************************
    private boolean writeLines(String[] lines, StringBuffer err)
    {
        try
        {
            // Stops at the first line that fails, leaving the lines after it unwritten.
            for (int i = 0; i < lines.length; i++)
            {
                m_log.write(lines[i]);
            }
            return true;
        }
        catch (Exception e)
        {
            err.append(e.getMessage());
            return false;
        }
    }
}
