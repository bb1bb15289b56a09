/*
 * Echoes each message to the trace console; setConsole must be called before logging, and the
 * parameter hooks do nothing.
 */
package com.melrelix.agents;

import com.melrelix.util.asysTrace;

import java.util.Hashtable;

public class asysLogWriterConsole implements asysLogWriterIF
{    
    String m_lastError = "";
    private asysTrace m_console;

    public void setConsole(asysTrace console)
    {
        m_console = console;
    }

    public synchronized void logMessage(String src, int severity, int msgId, String defMsg,
                           String ins1, String ins2)
    {
        // The text is appended to the format and only the id is passed as the first insert, giving
        // "-- <id> <text>"; severity and the inserts are ignored.
        m_console.writeln("-- %1 " + defMsg, Integer.toString(msgId));
    }
    
    public void close()
    {
    }
    
    public String getLastError()
    {
        return m_lastError; 
    }

    public void startParms(String name, Hashtable attrs) {}
    public void endParms(String name) {}
}
