/*
 * Declares a log writer that takes a trace console, records numbered messages with source and
 * severity, brackets parameter sets, closes, and reports its last error.
 */
package com.melrelix.agents;

import com.melrelix.util.asysTrace;

import java.util.Hashtable;

public interface asysLogWriterIF {
    void setConsole(asysTrace trace);

    void logMessage(String source, int severity, int msgNumber, String text, String ins1, String ins2);

    void startParms(String name, Hashtable parms);

    void endParms(String name);

    void close();

    String getLastError();
}
