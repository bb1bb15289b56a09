/*
 * Builds and sends requests to the process service for process instances and their activities.
 * Each send method sets the numeric command code in m_cmd, sets m_rsp to true, and copies its
 * arguments into the matching fields. It then passes the object itself to MessageTransport.xmit
 * with destination s, casts the reply back to this type, and returns whatever processResponse
 * decides. The object keeps its fields between calls, so values set by one request stay until
 * another call overwrites them. Field lists built with addPInstField and addReqField grow on the
 * object across calls.
 */
package com.melrelix.agents.process;

import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;

import java.io.PrintWriter;

public class transInternalProc extends transInternal
{
    /**
     * m_rev and m_procInstId name the process revision and instance that most send methods work
     * on; they keep their last values after the call returns.
     */
    public String m_rev;
    public String m_procInstId;
    public String m_actClass;
    public String m_actInst;
    public String m_handler;
    /**
     * The constructors and sendWorkDone clear the three exception flags; sendWorkRetry and
     * sendWorkSkip each set only their own flag and leave the others as they were.
     */
    public boolean m_isExpt;
    public boolean m_isExptRetry;
    public boolean m_isExptSkip;
    public String m_exptReason;
    public int m_historyAction;
    public String m_historyHandler;
    public String m_historyDetail;
    public asysParmHashtable m_parmMap;
    public asysParmList m_outParms;
    public asysParmResult m_flds;
    public String m_descr;
    /**
     * The creation options copied from the sendCreateProcInst arguments.
     */
    public int m_cMethod;
    public String m_cData;
    public int m_rState;
    public int m_pri;
    /**
     * m_fldVals holds column/value pairs from addPInstField and m_reqFlds holds names from
     * addReqField; each list is created on first use and nothing here empties it.
     */
    public asysParmList m_fldVals;
    public asysParmList m_reqFlds;
    public int m_procState;
    
    /**
     * Sets the same defaults as the connection constructor, but runs the superclass no-arg
     * constructor instead.
     */
    public transInternalProc() {
        this.m_isExpt = false;
        this.m_isExptRetry = false;
        this.m_isExptSkip = false;
        this.m_historyAction = 0;
        this.m_historyHandler = "";
        this.m_historyDetail = "";
        this.m_procState = 0;
    }
    
    public transInternalProc(final asysConnectInternal obj) {
        super(obj);
        this.m_isExpt = false;
        this.m_isExptRetry = false;
        this.m_isExptSkip = false;
        this.m_historyAction = 0;
        this.m_historyHandler = "";
        this.m_historyDetail = "";
        this.m_procState = 0;
    }
    
    /**
     * Command 25 asks for the input parameters of an activity class. Like every send method here,
     * it returns processResponse's verdict on the reply from xmit.
     */
    public boolean sendInputParmRequest(final String s, final String rev, final String procInstId, final String actClass) {
        this.m_cmd = 25;
        this.m_rsp = true;
        this.m_rev = rev;
        this.m_procInstId = procInstId;
        this.m_actClass = actClass;
        return processResponse((transInternalProc) MessageTransport.xmit(this, s));
    }
    
    /**
     * Command 33 leaves m_actClass and m_actInst as they were, so earlier values stay on the
     * object.
     */
    public boolean sendAttachmentRequest(final String s, final String rev, final String procInstId) {
        this.m_cmd = 33;
        this.m_rsp = true;
        this.m_rev = rev;
        this.m_procInstId = procInstId;
        return processResponse((transInternalProc) MessageTransport.xmit(this, s));
    }
    
    /**
     * Command 26 asks for output parameters, keyed by activity instance instead of activity class.
     */
    public boolean sendOutputParmRequest(final String s, final String rev, final String procInstId, final String actInst) {
        this.m_cmd = 26;
        this.m_rsp = true;
        this.m_rev = rev;
        this.m_procInstId = procInstId;
        this.m_actInst = actInst;
        return processResponse((transInternalProc) MessageTransport.xmit(this, s));
    }
    
    /**
     * Commands 27 for done, retry and skip share one code and differ only in which exception flag
     * is set; the done request clears the retry and skip flags so a reused object does not send
     * them again.
     */
    public boolean sendWorkDone(final String s, final String rev, final String procInstId, final String actInst, final boolean isExpt, final String exptReason) {
        this.m_cmd = 27;
        this.m_rsp = true;
        this.m_rev = rev;
        this.m_procInstId = procInstId;
        this.m_actInst = actInst;
        this.m_isExpt = isExpt;
        this.m_isExptRetry = false;
        this.m_isExptSkip = false;
        this.m_exptReason = exptReason;
        return processResponse((transInternalProc) MessageTransport.xmit(this, s));
    }
    
    /**
     * Retry uses command 27 with m_isExptRetry set, while m_isExpt and m_exptReason keep whatever
     * they last held.
     */
    public boolean sendWorkRetry(final String s, final String rev, final String procInstId, final String actInst, final String handler) {
        this.m_cmd = 27;
        this.m_rsp = true;
        this.m_rev = rev;
        this.m_procInstId = procInstId;
        this.m_actInst = actInst;
        this.m_handler = handler;
        this.m_isExptRetry = true;
        return processResponse((transInternalProc) MessageTransport.xmit(this, s));
    }
    
    public boolean sendWorkSkip(final String s, final String rev, final String procInstId, final String actInst, final String handler) {
        this.m_cmd = 27;
        this.m_rsp = true;
        this.m_rev = rev;
        this.m_procInstId = procInstId;
        this.m_actInst = actInst;
        this.m_handler = handler;
        this.m_isExptSkip = true;
        return processResponse((transInternalProc) MessageTransport.xmit(this, s));
    }
    
    /**
     * Command 28 changes only m_cmd and m_rsp, so instance fields from earlier calls stay as they
     * are.
     */
    public boolean sendGetFields(final String s) {
        this.m_cmd = 28;
        this.m_rsp = true;
        return processResponse((transInternalProc) MessageTransport.xmit(this, s));
    }
    
    /**
     * Command 29 names the handler that should reserve the activity instance.
     */
    public boolean sendReserveAct(final String s, final String rev, final String procInstId, final String actInst, final String handler) {
        this.m_cmd = 29;
        this.m_rsp = true;
        this.m_rev = rev;
        this.m_procInstId = procInstId;
        this.m_actInst = actInst;
        this.m_handler = handler;
        return processResponse((transInternalProc) MessageTransport.xmit(this, s));
    }
    
    public boolean sendCreateProcInst(final String s, final String descr, final int cMethod, final String cData, final int rState, final int pri) {
        this.m_cmd = 30;
        this.m_rsp = true;
        this.m_descr = descr;
        this.m_cMethod = cMethod;
        this.m_cData = cData;
        this.m_rState = rState;
        this.m_pri = pri;
        // Guarantees m_fldVals is not null when the request goes out, even if addPInstField was
        // never called.
        if (this.m_fldVals == null) {
            this.m_fldVals = new asysParmList();
        }
        return processResponse((transInternalProc) MessageTransport.xmit(this, s));
    }
    
    /**
     * Duplicates are not merged: two calls with col "A" add two separate entries.
     */
    public void addPInstField(final String col, final String value) {
        if (this.m_fldVals == null) {
            this.m_fldVals = new asysParmList();
        }
        final asysParmField field = new asysParmField();
        field.m_col = col;
        field.m_value = value;
        this.m_fldVals.add(field);
    }
    
    /**
     * Command 31 names the instance whose field values are wanted.
     */
    public boolean sendGetFieldValues(final String s, final String rev, final String procInstId) {
        this.m_cmd = 31;
        this.m_rsp = true;
        this.m_rev = rev;
        this.m_procInstId = procInstId;
        return processResponse((transInternalProc) MessageTransport.xmit(this, s));
    }
    
    /**
     * Adds an entry that carries only a name; its value is left unset.
     */
    public void addReqField(final String name) {
        if (this.m_reqFlds == null) {
            this.m_reqFlds = new asysParmList();
        }
        final asysParmNameValue nameValue = new asysParmNameValue();
        nameValue.m_name = name;
        this.m_reqFlds.add(nameValue);
    }
    
    /**
     * Command 32 names the instance to terminate by revision and id.
     */
    public boolean sendTerminateRequest(final String s, final String rev, final String procInstId) {
        this.m_cmd = 32;
        this.m_rsp = true;
        this.m_rev = rev;
        this.m_procInstId = procInstId;
        return processResponse((transInternalProc) MessageTransport.xmit(this, s));
    }
    
    /**
     * Any exception from the writer is discarded, so dumping state never throws to the caller.
     */
    protected void dumpState(final PrintWriter printWriter) {
        try {
            printWriter.println("----- Internal State -----");
            printWriter.println("Class = transInternalProc");
            printWriter.println("Command = " + Integer.toString(this.m_cmd));
        }
        catch (Exception ex) {}
    }
}
