/*
 * Runs a migration agent that keeps one configuration entry per server, gateway and content class,
 * starting and stopping a processor for each on request. startParms fills the configuration from
 * CCLASS, LOGGING and DEFAULTS elements, and startFinal then loads the run log. processAsync
 * handles management activity, health, pulse and scheduler commands, and sends every other
 * transaction to the processor chosen by its "idx" parameter. startProcess creates that processor
 * and marks the entry active; processStopped marks it dormant again and appends the run to the
 * log. The position of an entry in m_cfgs is its identity throughout, and m_runLog exists only
 * once startFinal has run, so history requests and processStopped depend on it.
 */
package com.melrelix.agents.migration;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysRunLog;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class asysAgentMig extends asysAgent {

    /**
     * One cclassCfg per CCLASS element, in file order; an element's position here is the index
     * passed to its processor and carried back in transactions as "idx".
     */
    private Vector m_cfgs;
    private String m_logDir;
    private String m_logFile;
    private String m_encoding;
    private int m_maxLogEntries;
    private String m_dateFormat;

    /**
     * Defaults copied into each CCLASS entry while it is parsed, so a DEFAULTS element only
     * affects CCLASS elements that come after it in the file.
     */
    private int m_defaultMaxReqs;
    private int m_defaultBundleSize;

    private asysRunLog m_runLog;

    /**
     * Reported in health responses; processors update them through setHealthLevel.
     */
    private int m_healthLevel;
    private String m_healthStatus;

    // default abort is 5 minutes (5 * 60 * 1000)
    public long m_aborttime = 300000;

    // The time difference from the server in minutes.
    public static int m_timeDiff = 0;
    /**
     * Passed unchanged to every processor created by startProcess.
     */
    private int m_errMaxIgnore;

    /**
     * Fallback for CCLASS entries without MAXLISTSIZE; DEFAULTS can replace it, but only for
     * entries parsed afterwards.
     */
    public int m_defaultMaxListSize;

    public asysAgentMig() {
        super();

        m_cfgs = new Vector();

        m_logDir = "";
        m_logFile = "";
        m_encoding = "";
        m_maxLogEntries = 10;
        m_dateFormat = "yyyy-MM-dd 'at' hh:mm:ss";
        m_defaultMaxReqs = 4;
        m_defaultBundleSize = 100;

        m_healthLevel = 1;
        m_healthStatus = "running normally...";

        m_errMaxIgnore = 100;
        m_defaultMaxListSize = 20000;

        // Only a positive difference from asysAgentData is copied; zero or negative leaves the
        // static value as it is, and a TIMEDIFF default read later overrides it.
        if (asysAgentData.m_timeDiff > 0) {
            m_timeDiff = asysAgentData.m_timeDiff;
        }
    }

    /**
     * Start of read parms from the CFG file stage. Parsing of the CFG file uses
     * this metaphor
     *
     * startParms at startElement endParms at endElement
     */
    @Override
    public void startParms( String name, Hashtable attrs ) {
        // Each CCLASS element becomes a new entry; absent optional attributes fall back to the
        // current agent defaults or to the cclassCfg constructor values.
        if (name.equals("CCLASS")) {
            cclassCfg c = new cclassCfg();
            c.m_server = (String) attrs.get("AGENTDATASERVER");

            // A server with no port gets ":2102" appended, so "host" becomes "host:2102"; an empty
            // server stays empty. Later lookups must use the stored form.
            int npos = c.m_server.indexOf(":");
            if (c.m_server.length() > 0 && npos < 0)
                c.m_server = c.m_server + ":2102";

            c.m_gateway = (String) attrs.get("TARGET");
            String s = (String) attrs.get("CCLASS");
            // An absent or empty CCLASS keeps the constructor value "*".
            if (s != null && !s.equals("")) c.m_cclass = s;

            // MAXREQS and BUNDLESIZE fall back to the defaults as they stand at this point of
            // parsing.
            s = (String) attrs.get("MAXREQS");
            if (s != null && s.length() > 0)
                c.m_maxReqs = Integer.parseInt(s);
            else
                c.m_maxReqs = m_defaultMaxReqs;

            s = (String) attrs.get("BUNDLESIZE");
            if (s != null && s.length() > 0)
                c.m_bundleSize = Integer.parseInt(s);
            else
                c.m_bundleSize = m_defaultBundleSize;

            // Filters and their parameters are normalised to "" when missing, so the processor
            // never receives null for them.
            s = (String) attrs.get("PUTFILTERS");
            if (s != null && s.length() > 0)
                c.m_filters = s;
            else
                c.m_filters = "";

            s = (String) attrs.get("FILTERPARMS");
            if (s != null && s.length() > 0)
                c.m_filterParms = s;
            else
                c.m_filterParms = "";

            // MANUAL, DEBUG and MIGSTAT are set only when present, otherwise they keep "NO", ""
            // and "NO" from the constructor.
            s = (String) attrs.get("MANUAL");
            if (s != null && s.length() > 0)
                c.m_manual = s;

            s = (String) attrs.get("DEBUG");
            if (s != null && s.length() > 0)
                c.m_debug = s;

            s = (String) attrs.get("MIGSTAT");
            if (s != null && s.length() > 0)
                c.m_migstat = s;

            // The per-class limit is always assigned here, either parsed or from
            // m_defaultMaxListSize, replacing the constructor's 20000.
            s = (String) attrs.get("MAXLISTSIZE");
            if (s != null && s.length() > 0)
                c.m_maxlistsize = Integer.parseInt(s);
            else
                c.m_maxlistsize = m_defaultMaxListSize;

            // Appending fixes this entry's index for the life of the agent.
            m_cfgs.addElement(c);

        } else if (name.equals("LOGGING")) {
            // If any step throws, such as a missing MAXENTRIES, the settings already read are kept
            // and the rest keep their previous values.
            try {
                String datef = (String) attrs.get("DATEFORMAT");
                if (datef != null && datef.length() > 0) m_dateFormat = datef;

                // BASEDIR is created, parent directories included, if it does not yet exist.
                m_logDir = (String) attrs.get("BASEDIR");
                File btmp = new File(m_logDir);
                if (!btmp.exists()) btmp.mkdirs();

                // For BASEDIR "/logs" and agent name "mig1" this gives "/logs/mig1_master.xml",
                // the summary file read by startFinal.
                m_logFile = m_logDir + "/" + m_name + "_master.xml";
                m_maxLogEntries = Integer.parseInt((String) attrs.get("MAXENTRIES"));

                String encoding = (String) attrs.get("ENCODING");
                if (encoding != null && encoding.length() > 0) m_encoding = encoding;

            } catch (Exception iEx) { // should log this

            }

        } else if (name.equals("DEFAULTS")) {
            // Each default is replaced only when its attribute is present and non-empty.
            String def;

            def = (String) attrs.get("MAXREQS");
            if (def != null && def.length() > 0) m_defaultMaxReqs = Integer.parseInt(def);

            def = (String) attrs.get("BUNDLESIZE");
            if (def != null && def.length() > 0) m_defaultBundleSize = Integer.parseInt(def);

            // abort time
            def = (String) attrs.get("ABORTTIME"); // in seconds
            // Seconds are converted to milliseconds as a long, so "120" gives 120000.
            if (def != null && def.length() > 0) m_aborttime = Integer.parseInt(def) * 1000L;

            // agent current system time difference
            def = (String) attrs.get("TIMEDIFF"); // in minutes
            // Minutes, stored in the static field that getCurrentTimeMillis uses for every caller.
            if (def != null && def.length() > 0) m_timeDiff = Integer.parseInt(def);

            def = (String) attrs.get("MAXIGNOREERRORS");
            if (def != null && def.length() > 0) m_errMaxIgnore = Integer.parseInt(def);

            def = (String) attrs.get("MAXLISTSIZE");
            if (def != null && def.length() > 0) m_defaultMaxListSize = Integer.parseInt(def);

        }

    }

    /**
     * End of read parms from the CFG file stage
     */
    @Override
    public void endParms( String name ) {
    }

    /**
     * start the final agent modules
     */
    @Override
    public boolean startFinal() {

        // read the last run file and set up the log cache
        m_runLog = new asysRunLog(m_encoding);
        // Loads earlier runs from the master log so history requests can include them.
        m_runLog.readRuns(m_logFile);

        return true;
    }

    /**
     * stop any running async starts
     */
    @Override
    public void stopAsync() {
    }

    /**
     * Get Schedulable task information
     */
    @Override
    public asysParmList getSchedTasks( String mach ) {
        // Two task descriptions, start and stop, each declaring three parameters; the scheduler
        // returns them as parm1 to parm3, which handleSchedParms and handleSchedStart read as
        // server, gateway and content class.
        asysParmList l = new asysParmList();

        asysParmHashtable h = new asysParmHashtable();

        h.setValue("machine", mach);
        h.setValue("agent", m_name);
        h.setValue("command", String.valueOf(asysCmnd.MIG_SCHED_START)); // migration start
        h.setValue("description", "Migration Start");
        h.setValue("suspend", "No");
        h.setValue("status", "No");
        h.setValue("stop", "No");
        h.setValue("parameters", "3");
        h.setValue("parm1", "Server");
        h.setValue("parm2", "Gateway");
        h.setValue("parm3", "Content Class");
        l.add(h);

        h = new asysParmHashtable();

        h.setValue("machine", mach);
        h.setValue("agent", m_name);
        h.setValue("command", String.valueOf(asysCmnd.MIG_SCHED_STOP)); // migration stop
        h.setValue("description", "Migration Stop");
        h.setValue("suspend", "No");
        h.setValue("status", "No");
        h.setValue("stop", "No");
        h.setValue("parameters", "3");
        h.setValue("parm1", "Server");
        h.setValue("parm2", "Gateway");
        h.setValue("parm3", "Content Class");
        l.add(h);

        return (l);
    }

    /**
     * process agent asynchronous transactions
     */
    @Override
    public void processAsync( asysTransact t ) {
        asysParmHashtable p;
        int idx;
        cclassCfg cc;

        // Management, health, pulse and scheduler commands are handled here; any other command is
        // taken as belonging to a content class processor.
        if (t.m_cmd == asysCmnd.CONTROL_GETACTIVITY) // activity, handle special separately
        {
            handleActivity(t);
        } else if (t.m_cmd == asysCmnd.CONTROL_GETAGENTHEALTH) { // health
            asysParmList l = (asysParmList) t.m_data;
            asysParmVector v = new asysParmVector();

            // Row of agent type, name, status text and level, as last set by setHealthLevel.
            v.setValues(m_type, m_name, m_healthStatus, Integer.toString(m_healthLevel));
            l.add(v);

            respond(t);

        } else if (t.m_cmd == asysCmnd.CONTROL_GETAGENTPULSE) {
            respond(t);

        } else if (t.m_cmd == asysCmnd.SCHED_VALPARMS_CMND) { // schedule parms
            handleSchedParms(t);

        } else if (t.m_cmd == asysCmnd.SCHED_START_CMND) { // schedule start
            handleSchedStart(t);

        } else if (t.m_cmd == asysCmnd.SCHED_STOP_CMND) {
            // Stop, continue, suspend and status scheduler commands are refused with return code 2
            // and their own reason codes.
            respond(t, 2, 3013, "The schedule stop command is not support - migration agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);

        } else if (t.m_cmd == asysCmnd.SCHED_CONTINUE_CMND) {
            respond(t, 2, 3014, "The schedule continue command is not support - migration agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);

        } else if (t.m_cmd == asysCmnd.SCHED_SUSPEND_CMND) {
            respond(t, 2, 3015, "The schedule suspend command is not support - migration agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);

        } else if (t.m_cmd == asysCmnd.SCHED_GETSTATUS_CMND) {
            respond(t, 2, 3016, "The schedule get status command is not support - migration agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);

        } else {
            // The "idx" parameter selects the configuration entry; when that class has no
            // processor the transaction is ignored.
            p = (asysParmHashtable) t.m_parm;
            idx = Integer.parseInt(p.getValue("idx"));

            cc = (cclassCfg) m_cfgs.elementAt(idx);

            try {
                if (cc.m_proc != null) cc.m_proc.handleResponse(t);

            } catch (Exception uEx) {
                // A failing response aborts the class's processor at once with the exception text
                // before logging and dumping the transaction.
                if (cc.m_proc != null) cc.m_proc.setAbortImmediate(uEx.getMessage());

                String cls = uEx.getClass().getName();
                dumpTrans(t);
                m_baseLog.logMessage(110, "An unhandled Exception occurred processing an agent transaction in agent %1 (%2).  The transaction content has been dumped.", m_name, "Exception Class " + cls + ", Details=" + uEx.getMessage());
                dumpTrace(uEx);

                // A reply is sent only when flags is 2, with return code 3 and reason 110, so the
                // sender is not left waiting.
                if (t.m_flags == 2) { // sender expects a response
                    t.m_rCode = 3;
                    t.m_reason1 = 110;

                    String msg = m_baseLog.getMessage(110, "An unhandled Exception occurred processing an agent transaction in agent %1 (%2).  The transaction content has been dumped.", m_name, uEx.getMessage());
                    t.m_errMsg = msg;

                    m_localAgents.dispatchResponse(t);
                }
            }
        }
    }

    /**
     * Handle Management interface activity
     */
    private synchronized void handleActivity( asysTransact t ) {
        // Synchronized with processStopped, so entry state and processor are not read while a
        // processor is reporting its end.
        asysParmNameValue p = (asysParmNameValue) t.m_parm;

        if (p.m_name.equals("getclasses")) {
            asysParmList l = new asysParmList();

            for (int i = 0; i < m_cfgs.size(); i++) {
                cclassCfg c = (cclassCfg) m_cfgs.elementAt(i);
                asysParmVector s = new asysParmVector();

                // Active entries describe themselves through their processor; dormant ones produce
                // a seven-column row with "0", the identity, "-", "Idle" and "-".
                if (c.m_state == 1)
                    c.m_proc.getStatus(s);
                else { s.add("0");
                    s.add(c.m_server);
                    s.add(c.m_gateway);
                    s.add(c.m_cclass);
                    s.add("-");
                    s.add("Idle");
                    s.add("-"); }

                l.add(s);
            }

            t.m_data = l;

        } else if (p.m_name.equals("startclass")) {
            // The value is "server*gateway*class"; StringTokenizer skips empty tokens, so a
            // leading "*" means no server: "*gw*docs" gives server "", gateway "gw", class "docs".
            StringTokenizer st = new StringTokenizer(p.m_value, "*");
            String server = "";
            if (!p.m_value.startsWith("*")) server = st.nextToken(); // gateway only
            String gateway = st.nextToken(), cclass = st.nextToken();

            // An unknown class gets its own error response and returns early, so the final respond
            // is not reached and only one reply is sent.
            int idx = findCClass(server, gateway, cclass);
            if (idx < 0) {
                respond(t, 3, 3002, "Invalid content class %1 specified.", p.m_value);
                return;
            }

            // Has no effect if the class is already active.
            startProcess(idx);

        } else if (p.m_name.equals("stopclass")) {
            StringTokenizer st = new StringTokenizer(p.m_value, "*");
            String server = "";
            if (!p.m_value.startsWith("*")) server = st.nextToken(); // gateway only
            String gateway = st.nextToken(), cclass = st.nextToken();

            int idx = findCClass(server, gateway, cclass);
            if (idx < 0) {
                respond(t, 3, 3002, "Invalid content class %1 specified.", p.m_value);
                return;
            }

            // Only asks the processor to stop; the entry stays active until processStopped is
            // called.
            stopProcess(idx);

        } else if (p.m_name.equals("logcfg")) {
            asysParmList l = new asysParmList();
            asysParmVector row = new asysParmVector();

            row.setValues("Log File Directory", m_logDir);
            l.add(row);

            row = new asysParmVector();
            row.setValues("Master Log File", m_logFile);
            l.add(row);

            row = new asysParmVector();
            row.setValues("Maximum runs to keep", Integer.toString(m_maxLogEntries));
            l.add(row);

            row = new asysParmVector();
            row.setValues("Date Format", m_dateFormat);
            l.add(row);

            t.m_data = l;

        } else if (p.m_name.equals("history")) {
            asysParmList l = new asysParmList();
            // Summary rows come from the run log loaded in startFinal and updated by
            // processStopped.
            m_runLog.getRunSummary(l);

            t.m_data = l;

        } else if (p.m_name.equals("historydetail")) {
            StringTokenizer st = new StringTokenizer(p.m_value, "*");
            String server = "";
            if (!p.m_value.startsWith("*")) server = st.nextToken(); // gateway only
            String gateway = st.nextToken(), cclass = st.nextToken();

            asysParmList l = new asysParmList();
            // Uses the same leading "*" rule as startclass to pick the class whose runs are
            // listed.
            m_runLog.getRunDetail(server, gateway, cclass, l);

            t.m_data = l;
        }

        // Every branch that does not return early ends here; an unrecognised name is answered with
        // the transaction data unchanged.
        respond(t);
    }

    /**
     * Handle various scheduling commands
     */
    private void handleSchedParms( asysTransact t ) {
        int idx;

        // Validation only: nothing is started or stopped. A null m_data means the parameters name
        // a configured class, otherwise a name/value pair describes the problem.
        if (t.m_subCmd == asysCmnd.MIG_SCHED_START) // START
        {
            asysParmNameValue rdata = null;

            // Without parameters the request is refused with reason 3010 and no validation data.
            if (t.m_parm == null) {
                respond(t, 3, 3010, "No data to validate for migration start command - agent (%1).", m_name, "");
                return;

            } else {
                asysParmHashtable h = (asysParmHashtable) t.m_parm;

                String server = h.getValue("parm1");
                String gateway = h.getValue("parm2");
                String cclass = h.getValue("parm3");

                idx = findCClass(server, gateway, cclass);
                if (idx < 0) {
                    rdata = new asysParmNameValue();
                    rdata.m_name = "Server, Gateway, or Content Class";
                    rdata.m_value = "Invalid content class (" + server + "*" + gateway + "*" + cclass + ") specified.";
                }
            }

            t.m_data = rdata;
            respond(t);

        } else if (t.m_subCmd == asysCmnd.MIG_SCHED_STOP) // STOP
        {
            asysParmNameValue rdata = null;

            // Same checks as the start branch, with reason 3011 for missing parameters.
            if (t.m_parm == null) {
                respond(t, 3, 3011, "No data to validate for migration stop command - agent (%1).", m_name);
                return;

            } else {
                asysParmHashtable h = (asysParmHashtable) t.m_parm;

                String server = h.getValue("parm1");
                String gateway = h.getValue("parm2");
                String cclass = h.getValue("parm3");

                idx = findCClass(server, gateway, cclass);
                if (idx < 0) {
                    rdata = new asysParmNameValue();
                    rdata.m_name = "Server, Gateway, or Content Class";
                    rdata.m_value = "Invalid content class (" + server + "*" + gateway + "*" + cclass + ") specified.";
                }
            }

            t.m_data = rdata;
            respond(t);

        } else // Not supported
        {
            // Any other sub-command is refused with reason 3012.
            respond(t, 3, 3012, "Schedule command not supported by this agent (%1).", m_name);
        }
    }

    private void handleSchedStart( asysTransact t ) {
        String srcMach = "", srcAgent = "";
        String execid = "", taskid = "", desc = "";
        int retCode = 1;

        // Only the two migration sub-commands offered by getSchedTasks are accepted.
        if (t.m_subCmd != asysCmnd.MIG_SCHED_START && t.m_subCmd != asysCmnd.MIG_SCHED_STOP) {
            respond(t, 3, 3012, "Schedule command not supported by this agent (%1).", m_name);
            return;

        } else {
            asysParmHashtable h = (asysParmHashtable) t.m_parm;

            if (h == null && t.m_subCmd == asysCmnd.MIG_SCHED_START) {
                respond(t, 3, 3010, "No data to validate for migration start command - agent (%1).", m_name, "");
                return;

            } else if (h == null && t.m_subCmd == asysCmnd.MIG_SCHED_STOP) {
                respond(t, 3, 3011, "No data to validate for migration stop command - agent (%1).", m_name);
                return;

            } else {
                // The execution and task ids are kept so the completion message can be matched by
                // the scheduler.
                execid = h.getValue("execid");
                taskid = h.getValue("taskid");
                srcMach = t.m_srcMach;
                srcAgent = t.m_srcAgent;
            }

            String server = h.getValue("parm1");
            String gateway = h.getValue("parm2");
            String cclass = h.getValue("parm3");

            // Code 0 is reported whenever the class is found, even if start or stop had nothing to
            // do in the current state; an unknown class gives code 1.
            int idx = findCClass(server, gateway, cclass);
            if (idx >= 0) {
                if (t.m_subCmd == asysCmnd.MIG_SCHED_START)
                    startProcess(idx);

                else if (t.m_subCmd == asysCmnd.MIG_SCHED_STOP) stopProcess(idx);

                retCode = 0;
                desc = "The schedule command was started successfully";

            } else {
                retCode = 1;
                desc = "Invalid content class (" + server + "*" + gateway + "*" + cclass + ") specified.";
            }

            // return status to Scheduler
            respond(t);

            asysTransact ft = newTransact(asysCmnd.SCHED_FINISHED, 1);
            h = new asysParmHashtable();
            h.setValue("execid", execid);
            h.setValue("taskid", taskid);
            h.setValue("code", String.valueOf(retCode));
            h.setValue("description", desc);

            ft.m_parm = h;
            // Sent back to the agent and machine that issued the command.
            send(ft, srcAgent, srcMach);
        }
    }

    /**
     * Config class, class cfg's
     */
    private class cclassCfg {

        /**
         * Identity of a content class as configured; findCClass compares all three fields exactly.
         */
        public String m_server;
        public String m_gateway;
        public String m_cclass = "*";
        public int m_maxReqs;
        public int m_bundleSize;

        public String m_lastError;
        /**
         * Set to 1 by startProcess and back to 0 by processStopped.
         */
        public int m_state;
        public String m_filters;
        public String m_filterParms;
        public String m_manual;
        public String m_debug;
        public String m_migstat;
        public int m_maxlistsize;

        /**
         * Non-null only while the entry is active.
         */
        public asysAgentMigProcess m_proc;

        public cclassCfg() {
            m_lastError = "";
            m_filters = "";
            m_filterParms = "";
            m_manual = "NO";
            m_state = 0; // 0 - dormant, 1 - active
            m_proc = null;

            m_debug = "";
            m_migstat = "NO";
            m_maxlistsize = 20000;
        }
    }

    /**
     * find a content class idend by server, gatway, class
     */
    private int findCClass( String server, String gateway, String cclass ) {
        // Returns the first entry matching all three strings exactly, or -1; a later duplicate
        // cannot be found. A lookup with "host" misses an entry stored as "host:2102".
        int ret = -1;

        for (int i = 0; i < m_cfgs.size(); i++) {
            cclassCfg cc = (cclassCfg) m_cfgs.elementAt(i);

            if (cc.m_server.equals(server) && cc.m_gateway.equals(gateway) && cc.m_cclass.equals(cclass)) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * start a content class
     */
    private void startProcess( int idx ) {
        // The state is set to 1 before the processor is created and started, so a second start
        // request does nothing.
        cclassCfg cc = (cclassCfg) m_cfgs.elementAt(idx);

        if (cc.m_state == 0) {
            cc.m_state = 1;
            // The processor receives this agent and its index together with the entry's settings
            // and the agent-wide date format and error limit.
            cc.m_proc = new asysAgentMigProcess(this, idx, cc.m_server, cc.m_gateway, cc.m_cclass, m_dateFormat, cc.m_maxReqs, cc.m_bundleSize, cc.m_filters, cc.m_filterParms, m_errMaxIgnore);
            cc.m_proc.setManual(cc.m_manual);

            cc.m_proc.setDebugger(cc.m_debug);
            cc.m_proc.setMigStatDb(cc.m_migstat);
            cc.m_proc.setMaxListSize(cc.m_maxlistsize);

            // Settings are applied before start, so the processor begins with them in place.
            cc.m_proc.start();

        }
    }

    /**
     * stop a content class
     */
    private void stopProcess( int idx ) {
        cclassCfg cc = (cclassCfg) m_cfgs.elementAt(idx);

        // Dormant entries are left alone; an exception from stop is logged with its trace and not
        // passed on.
        if (cc.m_state == 1) {
            try {
                cc.m_proc.stop();

            } catch (Exception uEx) {
                m_baseLog.logMessage(110, "An unhandled Exception occurred processing an agent transaction in agent %1 (%2).  The transaction content has been dumped.", m_name, "stopProcess, Exception Class " + uEx.getClass() + ", Details=" + uEx.getMessage());
                dumpTrace(uEx);
            }
        }
    }

    /**
     * a content class processor reports done
     */
    public synchronized void processStopped( int idx, String err, String start,
            String duration, Vector detailNames, Vector detailValues ) {
        // Clears the processor and marks the entry dormant, so it can be started again.
        cclassCfg cc = (cclassCfg) m_cfgs.elementAt(idx);
        cc.m_lastError = err;
        cc.m_state = 0;
        cc.m_proc = null;

        // Per-class detail file: for agent "mig1", server "host:2102", gateway "gw" and class
        // "docs" this gives "<dir>/mig1_host_2102_gw_docs.xml", the colon becoming an underscore.
        String dFile = m_logDir + "/" + m_name + "_" + cc.m_server.replace(':', '_') + "_" + cc.m_gateway + "_" + cc.m_cclass + ".xml";
        // The run log keeps at most m_maxLogEntries runs; a write failure is logged with reason
        // 3001 and the log's last error.
        boolean logOk = m_runLog.addRun(cc.m_server, cc.m_gateway, cc.m_cclass, dFile, start, duration, detailNames, detailValues, m_maxLogEntries);
        if (!logOk) m_compLog.logMessage(3001, "Error writing or updating the migration manager logs (%1).", m_runLog.m_lastError, "");
    }

    public synchronized void processStopped( int idx, String err,
            String start, String end, String duration,
            Vector detailNames, Vector detailValues ) {
        // Same bookkeeping as the form above, for callers that also pass an end time.
        cclassCfg cc = (cclassCfg) m_cfgs.elementAt(idx);
        cc.m_lastError = err;
        cc.m_state = 0;
        cc.m_proc = null;

        String dFile = m_logDir + "/" + m_name + "_" + cc.m_server.replace(':', '_') + "_" + cc.m_gateway + "_" + cc.m_cclass + ".xml";
        boolean logOk = m_runLog.addRun(cc.m_server, cc.m_gateway, cc.m_cclass, dFile, start, duration, detailNames, detailValues, m_maxLogEntries);

        if (!logOk) m_compLog.logMessage(3001, "Error writing or updating the migration manager logs (%1).", m_runLog.m_lastError, "");
    }

    /**
     * a content class processor reporting it's health
     */
    public void setHealthLevel( int level, String status ) {
        // Values are kept until the next call and returned in each health response.
        m_healthLevel = level;
        m_healthStatus = status;
    }
    
    /**
     * Returns the time in millis adjusted with the server's time
     */
    public static long getCurrentTimeMillis() {
        // A difference of -30 minutes subtracts 1800000 ms; the long factor keeps the product from
        // overflowing int.
        long datetime = System.currentTimeMillis();
        // the following adds the time difference from the server, configured
        // in minutes under the migration agent defaults section
        datetime = datetime + (m_timeDiff * 60 * 1000L);
        return datetime;
    }

    public static String getOrgCache(final String scache) {
        String orgscache = scache;
        // Cuts the text at the first "##EXPIRE##", so "abc##EXPIRE##123" gives "abc"; text without
        // the marker is returned unchanged.
        int pos = orgscache.indexOf("##EXPIRE##");
        if (pos >= 0) {
            orgscache = orgscache.substring(0, pos);
        }
        return orgscache;
    }
}
