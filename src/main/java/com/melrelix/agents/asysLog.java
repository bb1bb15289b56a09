/*
 * Loads numbered message definitions from text files into a table, then formats messages and hands
 * them to every registered writer in the order they were added. addMsgFile first probes whether a
 * file reads as UTF-16 with lines of at most 512 characters, and otherwise uses the platform
 * charset. It then feeds each line to processMsgLine, which fills one definition across several
 * calls through m_curDef. logMessage, debug and getMessage replace the first %1 and %2 via
 * doSubstitution. setData must run before any lookup, because misses and read errors write to
 * m_console.
 */
package com.melrelix.agents;

import com.melrelix.util.asysTrace;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class asysLog implements asysLogIF
{
    private String m_title;
    private asysTrace m_console;
    private Vector m_writers = new Vector();
    private Hashtable m_entries = new Hashtable();
    /**
     * Definition being filled: set by a MESSAGEID line and cleared by a line holding only ".";
     * while it is null, every line except MESSAGEID is ignored.
     */
    private msgDef m_curDef = null;
    /**
     * debug produces output only for levels up to this value; with the default 0, only level 0 or
     * lower passes.
     */
    private int m_debug = 0;

    class msgDef
    {
        public int m_id;
        public String m_severity = "";
        /**
         * 1 for ERROR, 2 for WARNING and 3 for INFORMATIONAL; any other SEVERITY text leaves the
         * default 1.
         */
        public int m_intSeverity = 1;
        public String m_symbol = "";
        public String m_language = "";
        public String m_value = "";
    }

    public void setData(String title, String msgFile, asysTrace console)
    {
        m_console = console;
        m_title = title;
        addMsgFile(msgFile);
    }

    public void addMsgFile(String msgFile)
    {
        // Check if the file is Unicode
        boolean isUnicode = true;
        InputStreamReader streamTst = null;
        try
        {
            streamTst = new InputStreamReader(new FileInputStream(msgFile), "Unicode");
            int by = streamTst.read();
            int lineIndex = 0;
            boolean sawEol = false;
            while (by != -1)
            {
                if (by == 10 || by == 13)
                {
                    lineIndex = 0;
                    sawEol = true;
                }
                else
                {
                    lineIndex++;
                    if (lineIndex > 512)
                        throw new Exception("Not an Unicode file");
                }
                by = streamTst.read();
            }
            // A single-byte file decoded this way never yields a CR or LF character.
            if (!sawEol)
                throw new Exception("Not an Unicode file");
            // Reaching here means every line fitted in 512 characters and a line end was found,
            // so isUnicode stays true.
            streamTst.close();
        } catch (Exception e)
        {
            // Any failure, including a missing file, selects the platform default charset; a
            // missing file then fails again below and is reported there.
            isUnicode = false;
            if (streamTst != null)
                try {streamTst.close();} catch (Exception e1) {}
        }

        // Read the message file line by line
        try
        {
            BufferedReader fi;
            if (isUnicode)
                fi = new BufferedReader(new InputStreamReader(
                                new FileInputStream(msgFile), "Unicode"));
            else
                fi = new BufferedReader(new InputStreamReader(new FileInputStream(msgFile)));
            char [] line = new char[512];
            int lineIndex = 0;
            int by = fi.read();
            while (by != -1)
            {
                // CR and LF each end a line, so CRLF produces an extra empty line, which
                // processMsgLine ignores.
                if (by == 10 || by == 13)
                {
                    processMsgLine(new String(line, 0, lineIndex));
                    lineIndex = 0;
                } else
                {
                    line[lineIndex] = (char)by;
                    lineIndex++;
                }
                by = fi.read();
            }
            if (lineIndex > 0)
                processMsgLine(new String(line, 0, lineIndex));
            fi.close();
        } catch (Exception e)
        {
            // Entries parsed before the failure stay in the table; the rest of the file is
            // skipped.
            m_console.writeln("Error (%1) reading message file %2",
                e.getClass().getName(), msgFile);
        }
    }

    /**
     * Example block: "MessageId=100", "Severity=Warning", "Disk %1 is full%0", "." creates key
     * "100" with severity 2 and text "Disk %1 is full". The verb is the upper-cased text before
     * the first "=", so verbs match in any case but must have no space before the "=".
     */
    private void processMsgLine(String line)
    {
        line = line.trim();
        if (line.equals(""))
            return;
        if (line.equals("."))
        {
            m_curDef = null;
            return;
        }
        String verb = "";
        int pos = line.indexOf("=");
        if (pos > 0)
            verb = line.substring(0, pos).toUpperCase();
        // A MESSAGEID line while a definition is open falls through to the text branch below, so
        // each block must be closed with "." before the next one starts.
        if (m_curDef == null)
        {
            if (verb.equals("MESSAGEID"))
            {
                String msgNum = line.substring(pos+1, line.length());
                m_curDef = new msgDef();
                // A non-numeric id throws NumberFormatException, which stops reading the rest of
                // the file in addMsgFile.
                m_curDef.m_id = Integer.parseInt(msgNum);
                // A repeated number replaces the earlier entry, so a file loaded later overrides
                // one loaded earlier.
                m_entries.put(msgNum, m_curDef);
            }
            return;
        }
        else if (verb.equals("SEVERITY"))
        {
            m_curDef.m_severity =
                line.substring(pos+1, line.length());
            m_curDef.m_severity = m_curDef.m_severity.toUpperCase();
            if (m_curDef.m_severity.equals("ERROR"))
                m_curDef.m_intSeverity = 1;
            else if (m_curDef.m_severity.equals("WARNING"))
                m_curDef.m_intSeverity = 2;
            else if (m_curDef.m_severity.equals("INFORMATIONAL"))
                m_curDef.m_intSeverity = 3;
        }
        else if (verb.equals("FACILITY"))
        {
        }
        else if (verb.equals("SYMBOLICNAME"))
            m_curDef.m_symbol = line.substring(pos+1, line.length());
        else if (verb.equals("LANGUAGE"))
            m_curDef.m_language = line.substring(pos+1, line.length());
        else
        {
            // Any line without a known verb, including one with no "=", becomes the text, so a
            // text spread over several lines keeps only its last line. "%0" and everything after
            // it are cut, unless "%0" starts the line.
            pos = line.indexOf("%0");
            if (pos > 0)
                line = line.substring(0, pos);
            m_curDef.m_value = line;
        }
    }

    public void setWriter(asysLogWriterIF writer)
    {
        m_writers.addElement(writer);
    }

    public void logMessage(int msgId, String defMsg, String ins1, String ins2)
    {
        logMessage(msgId, "", defMsg, ins1, ins2);
    }

    /**
     * Example: with title "AGT", extra "", entry 100 holding "Cannot open %1" and ins1 "a.dat",
     * the result is "[AGT] Cannot open a.dat" at the entry's severity. An unknown id uses defMsg
     * at severity 1 after a console note. Writers get the finished text plus the raw inserts.
     */
    public void logMessage(int msgId, String extra, String defMsg,
                           String ins1, String ins2)
    {
        String msgNum;
        int severity = 1;
        msgDef md = (msgDef)m_entries.get(msgNum = Integer.toString(msgId));
        String baseMsg;
        if (md == null)
        {
            baseMsg = defMsg;
            m_console.writeln("No message entry found for message %1", msgNum);
        }
        else
        {
            baseMsg = md.m_value;
            severity = md.m_intSeverity;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("[" + m_title + "] " + extra);
        baseMsg = doSubstitution(baseMsg, ins1, ins2);
        sb.append(baseMsg);
        baseMsg = sb.toString();

        for (int i = 0; i < m_writers.size(); i++)
        {
            asysLogWriterIF lw = (asysLogWriterIF)m_writers.elementAt(i);
            lw.logMessage(m_title, severity, msgId, baseMsg, ins1, ins2);
        }
    }

    public int getDebugLevel()
    { return m_debug; }

    public void setDebugLevel(int debug)
    { m_debug = debug; }

    /**
     * With m_debug 3 and title "AGT", debug(2, "x=%1", "5", null) sends "[LV:2] [AGT] x=5" to each
     * writer with severity 1 and id 0.
     */
    public void debug(int level, String defMsg, String ins1, String ins2)
    {
        if (m_debug < level)
            return;

        int severity = 1;
        String baseMsg = defMsg;

        StringBuffer sb = new StringBuffer();
        sb.append("[LV:" + level + "] ");
        sb.append("[" + m_title + "] ");
        baseMsg = doSubstitution(baseMsg, ins1, ins2);
        sb.append(baseMsg);
        baseMsg = sb.toString();

        for (int i = 0; i < m_writers.size(); i++)
        {
            asysLogWriterIF lw = (asysLogWriterIF)m_writers.elementAt(i);
            lw.logMessage(m_title, severity, 0, baseMsg, ins1, ins2);
        }
    }

    /**
     * Uses the same lookup as logMessage, but returns the substituted text without the title
     * prefix and without calling any writer.
     */
    public String getMessage(int msgId, String defMsg, String ins1, String ins2)
    {
        String msgNum;
        msgDef md = (msgDef)m_entries.get(msgNum = Integer.toString(msgId));
        String baseMsg;
        if (md == null)
        {
            baseMsg = defMsg;
            m_console.writeln("No message entry found for message %1", msgNum);
        }
        else
            baseMsg = md.m_value;
        return doSubstitution(baseMsg, ins1, ins2);
    }

    /**
     * Replaces only the first %1, then the first %2 of that result, so a "%2" inside ins1 is
     * itself replaced; a null insert that gets used is appended as "null". Example: "a %1 b %2"
     * with "x" and "y" gives "a x b y".
     */
    private String doSubstitution(String baseMsg, String ins1, String ins2)
    {
        StringBuffer sbm = new StringBuffer();
        int pos = baseMsg.indexOf("%1");
        if (pos > -1)
        {
            sbm.append(baseMsg.substring(0, pos));
            sbm.append(ins1);
            sbm.append(baseMsg.substring(pos+2));
        }
        else
            sbm.append(baseMsg);
        baseMsg = sbm.toString();
        sbm.setLength(0);
        pos = baseMsg.indexOf("%2");
        if (pos > -1)
        {
            sbm.append(baseMsg.substring(0, pos));
            sbm.append(ins2);
            sbm.append(baseMsg.substring(pos+2));
        }
        else
            sbm.append(baseMsg);
        return sbm.toString();
    }
}
