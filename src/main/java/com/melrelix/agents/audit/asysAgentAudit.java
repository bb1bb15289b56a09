/*
 * Loads audit writer classes by reflection as configuration elements arrive and keeps each one in
 * a table keyed by its upper-cased ID, with a parallel table holding "start" or "stop" for each
 * key. Configuration flows through startParms and endParms: each AUDITWRITER element creates and
 * registers a writer, and later elements go to the writer created most recently. Requests arrive
 * at processAsync, which answers health and activity queries itself and sends audit traffic either
 * to every writer or to a comma-separated list of writer names. That list comes from the request
 * or from group ranges set by a post-processing message. Every reply goes through
 * handleTransResponse, which answers only callers that asked for a response and otherwise logs
 * errors.
 */
package com.melrelix.agents.audit;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysTrace;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class asysAgentAudit extends asysAgent {

    /**
     * Holds one row describing the agent itself (name, type, desc, opclass), added the first time
     * an AUDITWRITER element ends; getConfig hands it out for the "agentparms" activity.
     */
    private asysParmList m_parmsList       = new asysParmList(); // agent's parms
    /**
     * One asysParmHashtable per AUDITWRITER element holding id (upper-cased), name and opclass, in
     * configuration order; read by getAgentActivityMain and returned by getAllWriterNames.
     */
    private asysParmList m_parmsWriterList = new asysParmList(); // writer names & id's
    /**
     * Overwritten by every AUDITWRITER element, so after configuration it names only the last
     * writer's class.
     */
    private String       m_auditWriterClass = "";  // writer classname from configuration
    /**
     * Keys are upper-cased writer IDs and values are writer instances; only writers whose creation
     * succeeded are stored.
     */
    private Hashtable    m_auditWriters;      // writer objects hashtable
    /**
     * Uses the same keys as m_auditWriters, because startParms puts into both together, so a
     * non-null status here always has a writer behind it.
     */
    private Hashtable    m_auditWritersStatus; // writers status
    /**
     * The writer that receives nested configuration elements; it is reset to null at the start of
     * each creation attempt, so a failed creation leaves it null.
     */
    private asysAgentAuditWriter m_curAuditWriter;

    /**
     * Created only in endParms, so writeToTrace drops messages until the first AUDITWRITER element
     * has ended.
     */
    private asysTrace m_agentTrace;
    /**
     * Counts AUDIT_PUT and AUDIT_GET requests; name-value requests always count, while hashtable
     * requests count only when they carry no auditsender. getActivity reports the total.
     */
    private int       m_nTotalTrans; // transactions under audit
    /**
     * Set by start and stopAsync, and recomputed by checkAgentStatus after a single writer is
     * started or stopped.
     */
    private String    m_agentStatus;
    /**
     * Keeps the trace setup and the agent row in endParms to a single run, even when there are
     * several AUDITWRITER elements.
     */
    private boolean   m_blnTraceSet;

    /**
     * Maps an upper-cased group name to its asysAuditPPStru; filled by handleAuditPostProcParms
     * and searched by getWriter.
     */
    private Hashtable m_htGroup;

    private int       m_nDBType;
    private String    m_szGroup;

    /**
     * Health levels seen in this code: 1 normal, 3 after any writer fails to load, and 5 when
     * start finds that no writer was created. No later success resets them.
     */
    public              int m_nHealthLevel;
    public              String m_szHealthStatus;

    /**
     * Counts successful creations only, so start reads zero as "every configured writer failed, or
     * none was configured".
     */
    private             int m_nWriters;

    /**
     * The agent begins with no writers and with status "stop" until start is called.
     */
    public asysAgentAudit() {
        m_auditWriters       = new Hashtable();
        m_auditWritersStatus = new Hashtable();
        m_blnTraceSet        = false;
        m_htGroup = new Hashtable();
        m_nDBType = 1;
        m_szGroup = "";
        m_nHealthLevel = 1;
        m_szHealthStatus = "running normally...";
        m_nWriters = 0;

        m_curAuditWriter = null;

        m_nTotalTrans = 0;
        m_agentStatus = "stop";
    } // asysAgentAudit constructor


    /**
     * Returns true only when the class loads, its constructor runs and the result casts to
     * asysAgentAuditWriter. Any exception, such as a missing class, a wrong type or no public
     * constructor, is logged as 1001 and traced, and the health level drops to 3.
     */
    private boolean createAuditWriter(String className, String name) {
        boolean             blnOK = false;

        try {

            m_curAuditWriter = null;

            Class auditClass = Class.forName(className);
            Object[] args = new Object[0];
            // The first constructor in getConstructors' array is called with no arguments; if it
            // needs parameters, newInstance throws and the catch below handles it.
            Constructor[] cons = auditClass.getConstructors();
            m_curAuditWriter = (asysAgentAuditWriter)
                (cons[0].newInstance(args));
            // Gives the writer this agent's name before setDetails and startParms run on it.
            m_curAuditWriter.m_szAuditAgentName = m_name;

            blnOK = true;
            m_nWriters ++;
        }
        catch(Exception e) {
            m_compLog.logMessage(1001,
                "Fatal error geting audit writer [ %1 ] (%2).",
                className,e.getMessage());
            writeToTrace("Fatal error geting audit writer [ " +
                className + " ] (" + e.getMessage() + ").");
            blnOK = false;
            m_nHealthLevel = 3;
            m_szHealthStatus = "At least one writer can not be started";
        }

        return blnOK;
    } // createAuditWriter

    public void startParms(String name, Hashtable attrs) {
        asysParmHashtable          ht = null;
        String                     s;
        String                     key, value;

        // Create the parms name and writerID hashtable for writers
        Enumeration e = attrs.keys();
        while(e.hasMoreElements()) {
            key = (String)e.nextElement();
            value = (String)attrs.get(key);
            if (name.equals("AUDITWRITER")) {
                if (key.equalsIgnoreCase("id")) {
                    if (ht == null)   ht = new asysParmHashtable();
                    value = value.toUpperCase();
                    ht.setValue("id", value);
                }
                else if (key.equalsIgnoreCase("name")) {
                    if (ht == null)   ht = new asysParmHashtable();
                    ht.setValue("name", value);
                }
                else if (key.equalsIgnoreCase("opclass")) {
                    if (ht == null)   ht = new asysParmHashtable();
                    ht.setValue("opclass", value);
                }
            }
        }
        // A row is added only if the element had at least one of id, name or opclass.
        if (ht != null)       m_parmsWriterList.add(ht);


        if (name.equals("AUDITWRITER")) {
            // These lookups use the exact keys "CLASS" and "ID", unlike the case-insensitive loop
            // above.
            m_auditWriterClass = (String)attrs.get("CLASS");
            s = (String)attrs.get("ID");
            // With no CLASS attribute no writer is created, and m_curAuditWriter keeps pointing at
            // the previous writer.
            if (m_auditWriterClass != null)
                if (createAuditWriter(m_auditWriterClass, s)) {
                    // A new writer is registered as "stop"; it runs only after start or a
                    // startwriter request.
                    s = s.toUpperCase();
                    m_auditWritersStatus.put(s, "stop");
                    m_auditWriters.put(s, m_curAuditWriter);
                    // The writer gets the log and a back reference to this agent before it reads
                    // its own element's attributes.
                    m_curAuditWriter.setDetails(m_compLog, this);
                    m_curAuditWriter.startParms(name, attrs);
                }
        }
        else {
            // If no writer has been created yet, or the last creation failed, m_curAuditWriter is
            // null here and the element is skipped.
            if (m_curAuditWriter != null)
                m_curAuditWriter.startParms(name, attrs);
        }
    } // startParms


    /**
     * Only the end of an AUDITWRITER element does anything here; the ends of nested elements are
     * not passed to the writer.
     */
    public void endParms(String name) {
        asysParmVector row;

        if (name.equals("AUDITWRITER")) {
            if (!m_blnTraceSet) {
                // Sets the AuditAgent trace default to enabled before creating it.
                m_traces.setTraceDefault("AuditAgent", "ENABLED", "TRUE");
                m_agentTrace = m_traces.create("AuditAgent");
                row = new asysParmVector();
                row.setValues("name", m_name);
                row.setValues("type", m_type);
                row.setValues("desc", m_desc);
                row.setValues("opclass", m_opclass);
                m_parmsList.add(row);
                m_blnTraceSet = true;
            }
            if (m_curAuditWriter != null)
                m_curAuditWriter.endParms(name);
        }
    } // endParms


    /**
     * Starts each registered writer not already marked "start", records its new status and logs
     * message 1000. The agent is marked started and true is returned whether or not any writer
     * exists.
     */
    public boolean start() {
        asysAgentAuditWriter  writer;
        String                name, status;

        Enumeration e = m_auditWriters.keys();
        while (e.hasMoreElements()) {
            name = (String)e.nextElement();
            status = (String)m_auditWritersStatus.get(name);
            if (!status.equals("start")) {
                writer = (asysAgentAuditWriter)m_auditWriters.get(name);
                writer.start();
                m_auditWritersStatus.put(name,"start");

                m_compLog.logMessage(1000,"Audit writer %1 started [ %2 ].",
                    name, writer.writerClassName());
                writeToTrace("Audit writer [" + name + "] is started.");
            }
        } // while
        m_agentStatus = "start";
        writeToTrace("Audit Agent [" + m_name + "] is started.");
        if (m_nWriters == 0) {
            m_nHealthLevel = 5;
            m_szHealthStatus = "No writer can be started";
        }
        return true;
    } // start

    /**
     * Intentionally empty; starting happens in start.
     */
    public void startReady() {
    } // startReady

    /**
     * Mirrors start: each writer not already "stop" is stopped and logged with 1002. The health
     * level is left unchanged.
     */
    public void stopAsync() {
        asysAgentAuditWriter  writer;
        String                name, status;

        Enumeration e = m_auditWriters.keys();
        while (e.hasMoreElements()) {
            name = (String)e.nextElement();
            status = (String)m_auditWritersStatus.get(name);
            if (!status.equals("stop")) {
                writer = (asysAgentAuditWriter)m_auditWriters.get(name);
                writer.stop();
                m_auditWritersStatus.put(name,"stop");

                m_compLog.logMessage(1002,"Audit writer %1 is stopped [ %2 ].",
                    name, writer.writerClassName());
                writeToTrace("Audit writer [" + name + "] is stopped.");
            }
        } // while
        m_agentStatus = "stop";
        writeToTrace("Audit agent [" + m_name + "] is stopped.");
    } // stopAsync


    // in case this is a response to a data agent request, handle it
    //
    public synchronized void processAsync(asysTransact t) {
        // Tests run in order: data-engine responses, post-processing configuration and health
        // queries are handled first and return; everything else is routed by its parameter type to
        // every writer or to named ones.
        asysParmHashtable         ht;
        asysParmNameValue         nv;
        asysParmList              pl;
        asysAgentAuditWriter      aw;
        asysTransact              tt;
        String                    szSender, szWriter;
        String                    szSubCmd;
        String                    szWriters, szActivity, status;
        Enumeration               e;
        StringTokenizer           st;

        if ((t.m_cmd == asysCmnd.DATA_ENGINECMD) && (t.m_flags == asysTransact.RSP)) {
            handleDataAgentResponse(t);
            return;
        }

        if (t.m_cmd == asysCmnd.AUDIT_XML_CONFIG) {
            handleAuditPostProcParms(t);
            return;
        }

        // Adds one row (type, name, status text, level) to the caller's list when one is supplied,
        // then replies with success.
        if (t.m_cmd == asysCmnd.CONTROL_GETAGENTHEALTH) {
            pl = (asysParmList)t.m_data;
            if (pl != null) {
                asysParmVector v = new asysParmVector();

                v.setValues(m_type, m_name,
                    m_szHealthStatus, Integer.toString(m_nHealthLevel));
                pl.add(v);
            }
            handleTransResponse(t, 0, 0, "", "", "");
            return;
        }

        szWriters = szSender = null;
        szActivity = "";
        // The class is compared by its exact name, so subclasses of either parameter type match
        // neither branch.
        if (t.m_parm.getClass().getName().equals(
            "com.melrelix.base.asysParmHashtable")) {
            ht = (asysParmHashtable)t.m_parm;
            szSender = ht.getValue("auditsender");
            String hasDone = ht.getValue("hasDone");
            // A request already marked hasDone=YES is dropped with no reply.
            if (hasDone != null && hasDone.equals("YES")) {
                return;
            }
            if (szSender == null || szSender.equals("")) {
                if (t.m_cmd == asysCmnd.AUDIT_PUT || t.m_cmd == asysCmnd.AUDIT_GET) {
                    m_nTotalTrans ++;
                }
            }
            szWriters  = ht.getValue("dest");
            szActivity = ht.getValue("auditActivity");

            if (szWriters == null)      szWriters = "";
            // With no "dest", getWriter picks the destination from the group ranges using the
            // numeric sub-command, and falls back to "all" when no group matches.
            if (szWriters.equals(""))
                szWriters       = getWriter(ht.m_subCmd);
            szSubCmd   = ht.getValue("subCmd");
            // Writers read the sub-command as the "subCmd" string, so the numeric field is copied
            // in when that string is absent (getValue gives "" then).
            if (szSubCmd == null || szSubCmd.length() == 0) {
                ht.setValue("subCmd", Integer.toString(ht.m_subCmd));
            }
        }
        else if (t.m_parm.getClass().getName().equals(
            "com.melrelix.base.asysParmNameValue")) {
            nv = (asysParmNameValue)t.m_parm;
            // For name-value parameters, NAME holds the writer list and VALUE holds the activity
            // name.
            szWriters  = nv.getValue("NAME");
            szActivity = nv.getValue("VALUE");
            if (szWriters == null)      szWriters = "";
            if (t.m_cmd == asysCmnd.AUDIT_PUT || t.m_cmd == asysCmnd.AUDIT_GET) {
                m_nTotalTrans ++;
            }
        }

        if (szActivity == null)        szActivity = "";

        // the following method to forward the DB queries to all preloggers
        //     or to the specified prelogger
        if (szWriters.equalsIgnoreCase("all")) {
            switch (t.m_cmd) {
            case asysCmnd.CONTROL_GETACTIVITY: // activity for agent or writer
                if (szActivity.equalsIgnoreCase("activityMain"))
                    getAgentActivityMain(t, szActivity);
                else
                    getAgentActivity(t, szActivity);
                break;
            case asysCmnd.AUDIT_GET:
            case asysCmnd.AUDIT_PUT:
                synchronized(t) {
                    e = m_auditWriters.keys();
                    while (e.hasMoreElements()) {
                        // Each writer gets its own copy of the transaction.
                        tt       = t.makeCopy();
                        szWriter = (String)e.nextElement();
                        status   = (String)m_auditWritersStatus.get(szWriter);
                        aw       = (asysAgentAuditWriter)
                            m_auditWriters.get(szWriter);
                        sendWriter(tt, status, aw, szWriter);
                    } // while loop
                }
                break;
            default:
                break;
            } // switch
        }
        else {
            // Tokens are upper-cased but not trimmed, so in "A, B" the second name is looked up as
            // " B".
            st = new StringTokenizer(szWriters, ",");
            synchronized(t) {
                // Each writer named in "dest" gets its own copy, so one writer's reply does not
                // change what the next writer receives.
                while (st.hasMoreTokens()) {
                    tt = t.makeCopy();
                    szWriter = st.nextToken();
                    szWriter = szWriter.toUpperCase();
                    status   = (String)m_auditWritersStatus.get(szWriter);
                    // A name that is not configured is treated as started, so sendWriter sees a
                    // null writer and answers "Undefined audit writer name" instead of a silent
                    // no-op; start, stop and detail requests keep the null status and answer so.
                    if (status == null && !szActivity.equalsIgnoreCase("startwriter")
                        && !szActivity.equalsIgnoreCase("stopwriter")
                        && !szActivity.equalsIgnoreCase("writerdetail"))
                        status = "start";

                    aw  = (asysAgentAuditWriter)m_auditWriters.get(szWriter);
                    switch (tt.m_cmd) {
                    case asysCmnd.CONTROL_GETACTIVITY: // activity for agent or writer
                        // The writer status is answered from the status table without contacting
                        // the writer. For an unconfigured name, "X" say, the status was forced to
                        // "start" above, so the row reads (X, start). Activity names not listed
                        // here get no reply.
                        if (szActivity.equalsIgnoreCase("writerstatus")) {
                            pl = new asysParmList();
                            asysParmVector row = new asysParmVector();
                            row.setValues(szWriter, status);
                            pl.add(row);
                            tt.m_data  = pl;
                            handleTransResponse(tt, 0, 0, "", "", "");
                        }
                        else if (szActivity.equalsIgnoreCase("startwriter"))
                            startWriter(tt, status, aw, szWriter);
                        else if (szActivity.equalsIgnoreCase("stopwriter"))
                            stopWriter(tt, status, aw, szWriter);
                        else if (szActivity.equalsIgnoreCase("writerparms") ||
                                szActivity.equalsIgnoreCase("activity")
                            ) {
                            // writerparms and activity are passed to the writer, which produces
                            // its own reply.
                            sendWriter(tt, status, aw, szWriter);
                        }
                        else if (szActivity.equalsIgnoreCase("writerdetail"))
                            writerDetail(tt, status, aw, szWriter);
                        break;
                    case asysCmnd.AUDIT_GET:
                    case asysCmnd.AUDIT_PUT:
                        sendWriter(tt, status, aw, szWriter);
                        break;
                    default:
                        // Any other command goes to defaultProcess once for each named writer.
                        defaultProcess(tt);
                        break;
                    } // switch
                }
            } // synchronized
        }
    } // processAsync


    /**
     * A started writer takes the transaction and replies itself; a started status with no writer
     * gives error 1003; any other non-null status gives an empty success.
     */
    protected void sendWriter(asysTransact t, String status,
        asysAgentAuditWriter aw, String szWriter)
    {
        if (status != null) {
            if (status.equals("start")) {
                if(aw != null)
                    aw.newTrans(t);
                else
                {
                    handleTransResponse(t,
                        asysTransact.RCODE_ERROR,
                        1003, "Undefined audit writer name [%1].",
                        szWriter, "");
                }
            }
            else {
                // Clears the payload so a stopped writer's reply carries no data.
                t.m_data  = null;
                handleTransResponse(t, 0, 0, "", "", "");
            }
        } else {
            handleTransResponse(t, asysTransact.RCODE_ERROR, 1003,
                "Undefined audit writer name [ %1 ].", szWriter, "");
        }
    }


    /**
     * A null activity is treated like "refresh" or "activity". startagent and stopagent run start
     * or stopAsync and reply with null data; unknown names get error 1004.
     */
    public void getAgentActivity(asysTransact t, String szActivity) {
        asysParmList    pl;
        pl = null;

        if (szActivity == null)
            pl = getActivity();
        else if (szActivity.equalsIgnoreCase("refresh"))
            pl = getActivity();
        else if (szActivity.equalsIgnoreCase("activity"))
            pl = getActivity();
        else if (szActivity.equalsIgnoreCase("agentparms"))
            pl = getConfig();
        else if (szActivity.equalsIgnoreCase("writernames"))
            pl = getAllWriterNames();
        else if (szActivity.equalsIgnoreCase("writerstatus"))
            pl = getWriterStatus("all");
        else if (szActivity.equalsIgnoreCase("startagent"))
            start();
        else if (szActivity.equalsIgnoreCase("stopagent"))
            stopAsync();
        else {
            t.m_data = null;
            handleTransResponse(t, asysTransact.RCODE_ERROR, 1004,
                "Undefined activity name [ %1 ] for audit agent.",
                szActivity, "");
            return;
        }
        t.m_data  = pl;
        handleTransResponse(t, 0, 0, "", "", "");
    } // getAgentActivity

    /**
     * Builds one row: the agent name, two empty columns, then name, id and opclass for each
     * configured writer. With two writers the row holds 3 + 6 = 9 values.
     */
    public void getAgentActivityMain(asysTransact t, String szActivity) {
        asysParmList              pl = new asysParmList();
        asysParmVector            row = new asysParmVector();
        asysParmHashtable         ht;

        row.setValues(m_name);
        row.setValues("");
        row.setValues("");
        for(int i=0;i<m_parmsWriterList.count();i++)
        {
            ht = (asysParmHashtable)m_parmsWriterList.get(i);
            row.setValues(ht.getValue("name"), ht.getValue("id"),
                ht.getValue("opclass"));
        }
        pl.add(row);
        t.m_data  = pl;
        handleTransResponse(t,0, 0, "", "", "");
    }

    /**
     * Returns the agent's own list object, not a new one.
     */
    public asysParmList getConfig() {
        return m_parmsList;
    } // getConfig


    /**
     * A null status means the name is not configured (processAsync leaves it null for
     * startwriter), which gives error 1003. Otherwise the writer is started only if needed,
     * success is returned either way, and the agent status is then recomputed.
     */
    protected void startWriter(asysTransact t, String status,
        asysAgentAuditWriter aw, String szWriter)
    {
        if (status != null) {
            if (!status.equals("start")) {
                aw.start();
                m_auditWritersStatus.put(szWriter,"start");

                m_compLog.logMessage(1000,
                    "Audit writer %1 is started [ %2 ].",
                    szWriter, aw.writerClassName());
                writeToTrace("Audit writer [" + szWriter + "] is started.");
            }
            handleTransResponse(t, 0, 0, "", "", "");
            m_agentStatus = checkAgentStatus();
        } // status != null
        else {
            handleTransResponse(t, asysTransact.RCODE_ERROR, 1003,
                "Undefined audit writer name [ %1 ].", szWriter, "");
        }
    }


    /**
     * Mirrors startWriter; the agent status turns "stop" only when no writer is still started.
     */
    protected void stopWriter(asysTransact t, String status,
        asysAgentAuditWriter aw, String szWriter)
    {
        if (status != null) {
            if (!status.equals("stop")) {
                aw.stop();
                m_auditWritersStatus.put(szWriter,"stop");

                m_compLog.logMessage(1002,
                    "Audit writer %1 is stopped [ %2 ].",
                    szWriter, aw.writerClassName());
                writeToTrace("Audit writer [" + szWriter + "] is stopped.");
            }
            handleTransResponse(t, 0, 0, "", "", "");
            m_agentStatus = checkAgentStatus();
        } // status != null
        else {
            handleTransResponse(t, asysTransact.RCODE_ERROR, 1003,
                "Undefined audit writer name [ %1 ].", szWriter, "");
        }
    }


    /**
     * A started writer answers the detail request itself; otherwise the reply is an empty success,
     * and unlike in sendWriter the data is not cleared first.
     */
    protected void writerDetail(asysTransact t, String status,
        asysAgentAuditWriter aw, String szWriter)
    {
        if (status != null) {
            if (status.equals("start")) {
                aw.newTrans(t);
            }
            else
                handleTransResponse(t, 0, 0, "", "", "");
        } // status != null
        else
            handleTransResponse(t, asysTransact.RCODE_ERROR, 1003,
                "Undefined audit writer name [ %1 ].", szWriter, "");
    }


    /**
     * Returns a single row: agent status, agent name and the audited-transaction count as a
     * decimal string.
     */
    protected asysParmList getActivity() {
        asysParmList           pl = new asysParmList();
        asysParmVector         row;

        row = new asysParmVector();
        row.setValues(m_agentStatus);
        row.setValues(m_name);
        row.setValues(Integer.toString(m_nTotalTrans));
        pl.add(row);

        return pl;
    } // getActivity


    /**
     * A null name, or exactly "all", selects every writer; any other name is matched
     * case-insensitively. Rows follow Hashtable enumeration order, not configuration order.
     */
    protected asysParmList getWriterStatus(String szWriterName) {
        asysParmList                   pl = new asysParmList();
        asysParmVector                 row;
        String                         name, status;
        boolean                        blnAdd;

        Enumeration e = m_auditWriters.keys();
        while (e.hasMoreElements()) {
            name = (String)e.nextElement();
            blnAdd = false;
            if ((szWriterName == null) || szWriterName.equals("all"))
                blnAdd = true;
            else if (szWriterName.equalsIgnoreCase(name))
                blnAdd = true;
            if (blnAdd) {
                status = (String)m_auditWritersStatus.get(name);
                row = new asysParmVector();
                row.setValues(name, status);
                pl.add(row);
            }
        }
        return pl;
    } // getWriterStatus


    protected asysParmList getAllWriterNames() {
        return m_parmsWriterList;
    }

    /**
     * Returns "start" if any writer is started and "stop" otherwise, including when no writers
     * exist.
     */
    protected String checkAgentStatus() {
        String                      status, name;
        boolean                     blnStatus = false;

        Enumeration e = m_auditWritersStatus.keys();
        while (e.hasMoreElements()) {
            name = (String)e.nextElement();
            status = (String)m_auditWritersStatus.get(name);
            if (status.equals("start")) {
                blnStatus = true;
                break;
            }
        } // while
        if (blnStatus)
            return "start";
        else
            return "stop";
    } // checkAgentStatus


    protected void writeToTrace(String message) {
        if (m_agentTrace != null)
            m_agentTrace.writeln(message);
    } // writeToTrace


    /**
     * Passes a data-engine response to the writer whose ID is in auditsender. The lookup is exact,
     * so the sender value must match the upper-cased key; other parameter types, or a missing
     * sender, are dropped.
     */
    protected void handleDataAgentResponse(asysTransact t) {
        asysAgentAuditWriter    writer;
        asysParmHashtable       p;
        String                  szWriter;

        if ((t.m_parm != null) &&
            (t.m_parm.getClass().getName().equals(
                "com.melrelix.base.asysParmHashtable"))) {
            p =(asysParmHashtable)t.m_parm;
            szWriter = p.getValue("auditsender");
            if (szWriter != null) {
                writer = (asysAgentAuditWriter)m_auditWriters.get(szWriter);
                writer.handleRSP(t);
            }
        }
    } // handleDataAgentResponse

    // Param t cmd == 703: post-processing parameters for the writers
    private void handleAuditPostProcParms(asysTransact t) {

        // For each group G in "auditgroups" it reads G_RANGE, G_LIST and G_DEST into a new
        // structure stored under G. For example, "sec,ops" reads SEC_RANGE through OPS_DEST. The
        // table is never cleared, so earlier groups stay and a repeated name is replaced.
        asysParmHashtable        pht;
        String                    key, value, szGroup;
        StringTokenizer            st;
        Enumeration                e;
        asysAgentAuditWriter    writer;
        String                    name;
        asysAuditPPStru            pps;

        pht = (asysParmHashtable)t.m_parm;

        m_nDBType = Integer.parseInt(pht.getValue("dbtype"));
        m_szGroup = pht.getValue("auditgroups");
        st = new StringTokenizer(m_szGroup, ",");
        while (st.hasMoreTokens()) {
            szGroup = st.nextToken();
            szGroup = szGroup.toUpperCase();

            pps = new asysAuditPPStru();

            key = szGroup + "_RANGE";
            value = pht.getValue(key);
            pps.setValues("range", value);

            key = szGroup + "_LIST";
            value = pht.getValue(key);
            pps.setValues("list", value);

            key = szGroup + "_DEST";
            value = pht.getValue(key);
            pps.setValues("dest", value);

            m_htGroup.put(szGroup, pps);
        } // while

        // Every registered writer receives the full group table and database type.
        e = m_auditWriters.keys();
        while (e.hasMoreElements()) {
            name = (String)e.nextElement();
            writer = (asysAgentAuditWriter)m_auditWriters.get(name);
            writer.setPostProcParms(m_nDBType, m_szGroup, m_htGroup, m_name);
        } // while
    } // handleAuditPostProcParms

    /**
     * Checks groups in Hashtable order and returns the dest of the first one whose inclusive
     * range, or failing that whose list, contains cmd. With a range of 100..199, a cmd of 150
     * matches. If groups overlap, the enumeration order decides which one wins.
     */
    private String getWriter(int cmd) {
        String                    name, szWriter;
        Enumeration                e;
        asysAuditPPStru            pps;
        boolean                    blnOK = false;

        szWriter = "all";
        e = m_htGroup.keys();
        while (e.hasMoreElements()) {
            name = (String)e.nextElement();
            pps = (asysAuditPPStru)m_htGroup.get(name);

            for (int j=0; j < pps.m_nRangeSize; j++) {
                if (cmd >= pps.m_nRange[0][j] &&
                    cmd <= pps.m_nRange[1][j]) {

                    blnOK    = true;
                    szWriter = pps.m_szDest;
                    break;
                }
            } // for

            if (!blnOK) {
                for (int j=0; j < pps.m_nListSize; j++) {
                    if (cmd == pps.m_nList[j]) {
                        blnOK    = true;
                        szWriter = pps.m_szDest;
                        break;
                    }
                } // for
            }
            if (blnOK)
                break;
        } // while (e.hasMoreElements())

        return szWriter;
    } // getWriter


    /**
     * Only RSP_REQUESTED transactions get a reply, with respond(t) for success or the error form
     * otherwise. For other transactions success is silent and errors are logged, for example 1003
     * with the writer name.
     */
    protected void handleTransResponse(asysTransact t, int err,
        int msg, String smsg, String ins1, String ins2) {

        if (t.m_flags == asysTransact.RSP_REQUESTED) {
            if (err == 0) {
                respond(t);
            } else {
                respond(t, err, msg, smsg, ins1, ins2);
            }
        } else if (err != 0) {
            m_compLog.logMessage(msg, smsg, ins1, ins2);
        }

    } // handleTransResponse

} // asysAgentAudit
