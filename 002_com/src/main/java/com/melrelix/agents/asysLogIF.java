/*
 * Declares a message logger that is set up with a name, path, trace, message files and a writer,
 * and then logs or formats numbered messages with three inserts.
 */
package com.melrelix.agents;

import com.melrelix.util.asysTrace;

public interface asysLogIF {
    void setData(String name, String path, asysTrace trace);

    void addMsgFile(String fileName);

    void setWriter(asysLogWriterIF writer);

    void logMessage(int msgNumber, String ins1, String ins2, String ins3);

    String getMessage(int msgNumber, String ins1, String ins2, String ins3);
}
