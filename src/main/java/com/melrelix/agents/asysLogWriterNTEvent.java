/*
 * Reports messages to the Windows event log through JNI wrappers. startParms registers an event
 * source "asys<KEY>" under the EventLog Application registry key for each of nine fixed keys whose
 * message DLL exists in the NAME directory. logMessage maps asysLog's severities 1 to 3 onto an
 * event type and the top two bits of the event id. It then reports the id with the two inserts;
 * the formatted text itself is not sent.
 */
package com.melrelix.agents;

import com.melrelix.jni.win32.asysJniWin32EventLog;
import com.melrelix.jni.win32.asysJniWin32RegKey;
import com.melrelix.util.asysTrace;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class asysLogWriterNTEvent implements asysLogWriterIF
{
    String m_lastError = "";
    private asysTrace m_console;
    /**
     * Maps each key to whether its event source has been registered; startParms sets it to true
     * after the registry values are written.
     */
    Hashtable m_msgDlls = null;

    public asysLogWriterNTEvent()
    {
        m_msgDlls = new Hashtable();
        m_msgDlls.put("ARCHIVE", new Boolean(false));
        m_msgDlls.put("BASE", new Boolean(false));
        m_msgDlls.put("COMM", new Boolean(false));
        m_msgDlls.put("DATA", new Boolean(false));
        m_msgDlls.put("IMPORT", new Boolean(false));
        m_msgDlls.put("CACHE", new Boolean(false));
        m_msgDlls.put("MIGRATION", new Boolean(false));
        m_msgDlls.put("SCHEDULER", new Boolean(false));
        m_msgDlls.put("AUDIT", new Boolean(false));
    }
    
    public void setConsole(asysTrace console)
    {
        m_console = console;
    }

    public synchronized void logMessage(String src, int severity, int msgId, String defMsg,
                           String ins1, String ins2)
    {
        int WINNT_EVENTLOG_SUCCESS = 0;
        int WINNT_EVENTLOG_ERROR_TYPE = 1;
        int WINNT_EVENTLOG_WARNING_TYPE = 2;
        int WINNT_EVENTLOG_INFORMATION_TYPE = 4;

        try
        {
            asysJniWin32EventLog log = new asysJniWin32EventLog();
            int ntType, ntSeverity;
            // Example: severity 2 gives type 2 and severity bits 2, so id 100 is reported as 100 |
            // (2 << 30), which is 0x80000064. Severity 1 sets both top bits, 3 sets only the lower
            // one, and anything else leaves both clear.
            switch (severity)
            {
                case 1:
                    ntType = 1;
                    ntSeverity = 3;
                    break;
                case 2:
                    ntType = 2;
                    ntSeverity = 2;
                    break;
                case 3:
                    ntType = 4;
                    ntSeverity = 1;
                    break;
                default:
                    ntType = 0;
                    ntSeverity = 0;
            }

            // A null insert makes length() throw, which the catch below turns into m_lastError.
            if (ins1.length() == 0)
                ins1 = "";
            if (ins2.length() == 0)
                ins2 = "";

            log.reportEvent(msgId | (ntSeverity << 30), "asys" + src, ntType, ins1, ins2);
        } catch (Exception e)
        {
            m_lastError = "NT event logMessage failed:  " + e.getMessage();
        }
    }
    
    public void close()
    {
    }
    
    public String getLastError()
    { return m_lastError; }

    public void startParms(String name, Hashtable attrs)
    {
        String file = (String)attrs.get("NAME");
        if (file == null)
        {
            m_lastError = "NT event startParms failed:  No message dll path specified in conf.xml";
            return;
        }

        try
        {
            // Hashtable enumeration order is unspecified. A missing DLL is recorded and skipped,
            // so m_lastError names the last one missed, while an exception stops the remaining
            // keys.
            Enumeration e = m_msgDlls.keys();
            while (e.hasMoreElements())
            {
                String key = (String)e.nextElement();

                // With NAME "lib" and key BASE, this checks "lib\asysBASEmsg.dll".
                File dllFile = new File(file + "\\asys" + key + "msg.dll");
                if (!dllFile.exists())
                {
                    m_lastError = "NT event startParms failed:  Cannot find dll: " + file + "\\asys" + key + "msg.dll";
                    continue;
                }

                // -2147483646 is HKEY_LOCAL_MACHINE
                asysJniWin32RegKey reg = new asysJniWin32RegKey(-2147483646, "SYSTEM\\CurrentControlSet\\Services\\EventLog\\Application\\asys" + key);
                reg.createKey();
                reg.setValue("EventMessageFile", file + "\\asys" + key + "msg.dll");
                reg.setValue("TypesSupported", new Integer(255));
                m_msgDlls.put(key, new Boolean(true));
            }
        } catch (Exception e)
        {
            m_lastError = "NT event startParms failed:  " + e.getMessage();
        }
    }

    public void endParms(String name) {}
}
