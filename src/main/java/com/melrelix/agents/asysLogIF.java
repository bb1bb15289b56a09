/*
 * Contract for a message logger: load numbered message files, register writers, then log, look up
 * or debug-print messages with up to two inserts.
 */
package com.melrelix.agents;

import com.melrelix.util.asysTrace;

public interface asysLogIF
{
    public void setData(String title, String msgFile, asysTrace console);

    public void addMsgFile(String msgFile);

    public void setWriter(asysLogWriterIF writer);

    public void logMessage(int msgId, String defMsg, String ins1, String ins2);
    public void logMessage(int msgId, String extra, String defMsg, String ins1, String ins2);

    public String getMessage(int msgId, String defMsg, String ins1, String ins2);

    public void debug(int level, String defMsg, String ins1, String ins2);

    /**
     * In asysLog, debug output appears only when its level is at most this value.
     */
    public void setDebugLevel(int level);

    public int getDebugLevel();
}
