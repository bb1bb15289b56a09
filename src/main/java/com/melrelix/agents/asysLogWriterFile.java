/*
 * Appends timestamped lines to a log file and can roll it over by size, month, week or day.
 * startParms reads the NAME, ENCODING, DATEFORMAT, TMODE and TPARAM attributes, seeds the size
 * counter or period stamp from any existing file, opens it for appending and writes a start
 * banner. Each logMessage call builds the line and checks whether the current file must be rolled.
 * reOpen then renames that file with a timestamp suffix and opens a fresh one under the configured
 * name. logMessage is synchronized, so only one thread at a time updates the rollover state.
 */
package com.melrelix.agents;

import com.melrelix.util.asysTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;

public class asysLogWriterFile implements asysLogWriterIF
{    
    /**
     * Values for m_tmode; the default 0 means the file is never rolled over.
     */
    private static int TMODE_SIZE = 1;
    private static int TMODE_MONTHLY = 2;
    private static int TMODE_WEEKLY = 3;
    private static int TMODE_DAILY = 4;
    
    /**
     * Characters of formatted lines written since the last rollover, without the CRLF; startParms
     * seeds it with the existing file's length in bytes.
     */
    private long m_totSize = 0;
    /**
     * Holds "yyyyMMdd" in monthly and daily mode, and the week-of-year number as text in weekly
     * mode.
     */
    private String m_logDate = ""; // Used for the monthly, weekly and daily modes
    private long m_tsize = 10 * 1024 * 1024; // 10 megs
    private int m_tmode = 0;
    private SimpleDateFormat m_filenameFormatter;
    private SimpleDateFormat m_logDateFormatter;
    private Calendar m_calendar; 
    private Calendar m_tmpCal; 
    private String m_fileName = "log/server.log";
    /**
     * Empty means the platform default charset; reOpen reuses this value.
     */
    private String m_encoding = "";
    
    OutputStreamWriter m_log = null;
    SimpleDateFormat m_formatter;
    String m_lastError = "";
    
    public asysLogWriterFile() 
    {
        m_formatter = new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm:ss");
        m_filenameFormatter = new SimpleDateFormat("yyyyMMddhhmmss");
        m_logDateFormatter= new SimpleDateFormat("yyyyMMdd");
        m_calendar  = Calendar.getInstance();
        m_tmpCal  = Calendar.getInstance();
    }
    
    public void setConsole(asysTrace console)
    {
    }

    public synchronized void logMessage(String src, int severity, int msgId, String defMsg,
                           String ins1, String ins2)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(m_formatter.format(new Date(asysAgent.getCurrentTimeMillis())));
        // Id 0, used by the start banner and by debug lines, gets a single space instead of a
        // bracketed id.
        if (msgId != 0)
        {
            sb.append(" [");
            sb.append(Integer.toString(msgId));
            sb.append("] ");
        }
        else
            sb.append(" ");
        if (ins1 == null)
            ins1 = "";
        if (ins2 == null)
            ins2 = "";
        // The inserts are quoted for replaceFirst, so "$" or "\" in ins1/ins2 are copied
        // literally.
        defMsg = defMsg.replaceFirst("%1", Matcher.quoteReplacement(ins1));
        // Text arriving through asysLog already has its first %1 and %2 replaced, so these calls
        // act only on leftover markers or on direct calls.
        defMsg = defMsg.replaceFirst("%2", Matcher.quoteReplacement(ins2));
        sb.append(defMsg);

        // Rollover is checked before writing, so the line that triggers it goes to the new file.
        // Example with TPARAM "10": m_tsize is 10240. At 10200 characters, a 60-character line
        // brings the total to 10260, so the file is renamed and the counter resets to 0. That line
        // is then written to the fresh file without being counted.
        if (m_tmode > 0)
        {
            if (m_tmode == TMODE_SIZE)
            {
                m_totSize += sb.length();
                if (m_totSize > m_tsize)
                {
                    reOpen();
                    m_totSize = 0;
                }
            }
            else if (m_tmode == TMODE_MONTHLY)
            {
                if (!isSameMonth(m_logDate))
                {
                    reOpen();
                    m_logDate = m_logDateFormatter.format(new Date(asysAgent.getCurrentTimeMillis()));
                }
            }
            else if (m_tmode == TMODE_WEEKLY)
            {
                // Weeks are compared by Calendar.WEEK_OF_YEAR alone, under the default locale's
                // week rules.
                if (!isSameWeek(m_logDate))
                {
                    reOpen();
                    m_calendar.setTime(new Date(asysAgent.getCurrentTimeMillis()));
                    m_logDate = Integer.toString(m_calendar.get(Calendar.WEEK_OF_YEAR));
                }
            }
            else if (m_tmode == TMODE_DAILY)
            {
                if (!isSameDate(m_logDate))
                {
                    reOpen();
                    m_logDate = m_logDateFormatter.format(new Date(asysAgent.getCurrentTimeMillis()));
                }
            }
            
        }
        
        // If m_log is null (before startParms or after close) or the write fails, the line is
        // dropped without setting m_lastError.
        try
        {
            m_log.write(sb.toString() + "\r\n");
            m_log.flush();
        } catch (Exception e) {}   
    }
    
    public void close()
    {
        try {if (m_log != null) {m_log.close(); m_log = null;}} catch (Exception e) {}
    }
    
    public String getLastError()
    { return m_lastError; }

    public void startParms(String name, Hashtable attrs)
    {
        String file = (String)attrs.get("NAME");
        String encoding = (String)attrs.get("ENCODING");
        // A missing ENCODING leaves m_encoding as it was, and the local value "" selects the
        // default charset below.
        if (encoding == null)
            encoding = "";
        else
            m_encoding = encoding;
        String dateFormat = (String)attrs.get("DATEFORMAT");
        if (dateFormat != null && !dateFormat.equals(""))
            m_formatter = new SimpleDateFormat(dateFormat);
        
        // Determine type of trimming
        String tmode = (String)attrs.get("TMODE");
        // TMODE "1" rolls by size; "2" rolls by time, with TPARAM MONTHLY (the default), WEEKLY or
        // DAILY in any letter case. Any other TMODE value leaves m_tmode unchanged.
        if (tmode != null)
        {
            
            String tparam = (String)attrs.get("TPARAM");
            if (tmode.equals("1"))
            {
                m_tmode = TMODE_SIZE;
                if (tparam != null)
                {
                    try
                    {
                        // TPARAM is in kilobytes, so "2048" gives 2097152 characters; a
                        // non-numeric value restores the 10 MiB default.
                        m_tsize = Integer.parseInt(tparam) * 1024;
                    }
                    catch (Exception e)
                    {
                        m_tsize = 10 * 1024 * 1024; // 10 megs
                    }
                }
            }
            else if (tmode.equals("2"))
            {
                m_tmode = TMODE_MONTHLY;
                if (tparam != null)
                {
                    if (tparam.equalsIgnoreCase("MONTHLY"))
                    {
                        m_tmode = TMODE_MONTHLY;
                    }
                    else if (tparam.equalsIgnoreCase("WEEKLY"))
                    {
                        m_tmode = TMODE_WEEKLY;
                    }
                    else if (tparam.equalsIgnoreCase("DAILY"))
                    {
                        m_tmode = TMODE_DAILY;
                    }
                }
            }
        }
                
        if (file != null)
        {
            m_fileName = file;
            
            // determine the size of the existing file, and set last date
            File tFile = new File(file);
            if (tFile.exists())
            {
                // Seeding from the existing file makes the size limit span restarts, and a file
                // last modified in an earlier period is rolled on the first message.
                m_totSize = tFile.length();
                if (m_tmode == TMODE_MONTHLY || m_tmode == TMODE_DAILY)
                    m_logDate = m_logDateFormatter.format(new Date(tFile.lastModified()));
                else if (m_tmode == TMODE_WEEKLY)
                {
                    m_tmpCal.setTime(new Date(tFile.lastModified()));
                    m_logDate = Integer.toString(m_tmpCal.get(Calendar.WEEK_OF_YEAR));
                }
            }
            else 
            {
                m_totSize = 0;
                if (m_tmode == TMODE_MONTHLY || m_tmode == TMODE_DAILY)
                    m_logDate = m_logDateFormatter.format(new Date(asysAgent.getCurrentTimeMillis()));
                else if (m_tmode == TMODE_WEEKLY)
                {
                    m_calendar.setTime(new Date(asysAgent.getCurrentTimeMillis()));
                    m_logDate = Integer.toString(m_calendar.get(Calendar.WEEK_OF_YEAR));
                }
            }
            
            try
            {
                if (encoding.equals(""))
                    m_log = new OutputStreamWriter(new FileOutputStream(file, true));
                else
                    m_log = new OutputStreamWriter(new FileOutputStream(file, true), encoding);
                // The banner goes through logMessage, so it also runs the rollover check and may
                // rename an old file first.
                logMessage("", 0, 0, "***** Log Started *****", "", "");
            } catch (Exception e)
            {
                // On a failure such as an unsupported encoding name, the open is retried with the
                // default charset, and m_encoding is cleared so reOpen does the same.
                m_lastError = e.getMessage();
                try
                {
                    m_log = new OutputStreamWriter(new FileOutputStream(file, true));
                    m_encoding = "";
                    logMessage("", 0, 0, "***** Log Started *****", "", "");
                } catch (Exception e1)
                {
                    m_lastError = e1.getMessage();
                }
            }
        }
        else
        {
            m_lastError = "File 'name' parameter not specified";
        }
    }

    public void endParms(String name) {}

    // Trim file and reopen
    private void reOpen()
    {
        close();
        // rename to trimmed file.
        File tFile = new File(m_fileName);
        // The current file becomes name_<timestamp>, and a new file with the configured name is
        // opened in append mode. If that open fails, m_log stays null and lines are dropped until
        // a later reOpen or startParms succeeds.
        tFile.renameTo(new File(m_fileName + "_" + m_filenameFormatter.format(new Date(asysAgent.getCurrentTimeMillis()))));
        
        // open new logger
        try
        {
            if (m_encoding.equals(""))
                m_log = new OutputStreamWriter(new FileOutputStream(m_fileName, true));
            else
                m_log = new OutputStreamWriter(new FileOutputStream(m_fileName, true), m_encoding);
        } catch (Exception e)
        { m_lastError = e.getMessage(); }
    }
    
    private boolean isSameMonth(String monthStr)
    {
        String tmpStr = m_logDateFormatter.format(new Date(asysAgent.getCurrentTimeMillis()));
        
        // Compares year and month: the first six characters of the stored "yyyyMMdd" stamp must
        // prefix today's stamp, so the stored stamp needs at least six characters.
        String strTmp = monthStr.substring(0, 6);
        if (tmpStr.startsWith(strTmp)) return true;
                
        return false;
    }
    private boolean isSameWeek(String weekStr)
    {
        m_calendar.setTime(new Date(asysAgent.getCurrentTimeMillis()));
        int tmp = m_calendar.get(Calendar.WEEK_OF_YEAR);
        if (weekStr.equals(Integer.toString(tmp))) return true;
                
        return false;
    }

    private boolean isSameDate(String dateStr)
    {
        String tmpStr = m_logDateFormatter.format(new Date(asysAgent.getCurrentTimeMillis()));
        // Exact "yyyyMMdd" match, so the file rolls on the first message after the date changes in
        // the default time zone.
        if (tmpStr.equals(dateStr)) return true;
                
        return false;
    }
}
