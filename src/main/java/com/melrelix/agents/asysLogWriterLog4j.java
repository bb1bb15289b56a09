/*
 * Forwards each message to a Log4j logger named by the SECTION attribute, as an optional bracketed
 * id followed by the text with its first %1 and %2 replaced. startParms must run first, and it
 * requires a NAME attribute even though only SECTION is used.
 */
package com.melrelix.agents;

import com.melrelix.util.asysTrace;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class asysLogWriterLog4j implements asysLogWriterIF
{
    Logger m_log = null;
    String m_lastError = "";
    
    public void setConsole(asysTrace console)
    {
    }

    public synchronized void logMessage(String src, int severity, int msgId, String defMsg,
                           String ins1, String ins2)
    {
        StringBuffer sb = new StringBuffer();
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
        defMsg = defMsg.replaceFirst("%1", java.util.regex.Matcher.quoteReplacement(ins1));
        defMsg = defMsg.replaceFirst("%2", java.util.regex.Matcher.quoteReplacement(ins2));
        sb.append(defMsg);

        try
        {
            // Every message is logged at ERROR level whatever its severity; if m_log is null or
            // logging throws, the message is dropped.
            m_log.error(sb.toString());
        } catch (Exception e) {}
    }
    
    public void close()
    {
    }
    
    public String getLastError()
    { return m_lastError; }

    public void startParms(String name, Hashtable attrs)
    {
        String file = (String)attrs.get("NAME");
        if (file != null)
        {
            try
            {
                // On success the banner is logged at once; a failure here only sets m_lastError.
                m_log = LogManager.getLogger((String)attrs.get("SECTION"));
                logMessage("", 0, 0, "***** Log Started *****", "", "");
            } catch (Exception e)
            {
                m_lastError = e.getMessage();
            }
        }
        else
        {
            m_lastError = "File 'name' parameter not specified";
        }
    }

    public void endParms(String name) {}
}
