/*
 * Sends a staff request, command 6, for one staff key through MessageTransport and hands the reply
 * to processResponse. queueItems and retryItems start as null.
 */
package com.melrelix.agents.process;

import java.io.PrintWriter;
import java.util.Vector;

public class StaffTransInternal extends transInternal
{
    public String staffKey;
    public Vector queueItems;
    public Vector retryItems;
    
    public StaffTransInternal(final asysConnectInternal obj) {
        super(obj);
        this.staffKey = "";
        this.queueItems = null;
        this.retryItems = null;
    }
    
    /**
     * Stores the key and sets m_cmd to 6, then returns processResponse's verdict on the reply.
     */
    public boolean sendStaffRequest(final String s, final String staffKey) {
        this.staffKey = staffKey;
        this.m_cmd = 6;
        return processResponse((StaffTransInternal) MessageTransport.xmit(this, s));
    }
    
    protected void dumpState(final PrintWriter printWriter) {
        try {
            printWriter.println("----- Internal State -----");
            printWriter.println("Class = transInternalStaff");
            printWriter.println("Command = " + Integer.toString(this.m_cmd));
        }
        catch (Exception ex) {}
    }
}
