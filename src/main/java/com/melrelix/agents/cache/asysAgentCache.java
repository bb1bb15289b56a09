/*
 * Schedules and runs cache cleanup for one or more configured gateway caches, started either by a
 * timer or by schedule start commands from a controller. Configuration arrives through startParms
 * as CACHE elements, each followed by its SCHEDULE and CLEAN elements, plus LOGGING settings;
 * startFinal then loads the run log and starts a timer thread that calls checkRunnable. A run
 * either starts one asysAgentCacheProcess directly or first asks the data agent for every cache on
 * the gateway and starts one process per cache. Each entry moves through its m_state values, and
 * processorStopped returns it to waiting and records the run once its processes have stopped.
 */
package com.melrelix.agents.cache;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysRunLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class asysAgentCache extends asysAgent
{
    /**
     * One configured cleanup target, created per CACHE element and stored in m_cfgs; its position
     * there is the idx used in data agent requests and process callbacks.
     */
    private class cacheCfg
    {
        public String   m_server;
        public String   m_gateway;
        /**
         * "*" means the whole gateway: startEntry then asks the data agent for the cache list
         * instead of starting one process.
         */
        public String   m_cache = "*";
        /**
         * Only "auto" entries are started by checkRunnable; other values run only through a
         * schedule start command.
         */
        public String   m_run = "auto";
        /**
         * Minutes after agent startup before the first automatic run, used only while m_lastRun is
         * 0.
         */
        public int      m_startAfter = 30;
        /**
         * Minutes from the end of the last run to the next automatic run.
         */
        public int      m_runEvery = 30;
        public int      m_pctFree = 0;

        /**
         * Time in milliseconds when the last run ended; 0 means no run has finished since the
         * agent started.
         */
        public long     m_lastRun = 0;
        /**
         * checkRunnable and handleSchedStart only start entries in state 0, so an entry left in
         * state 3 is not started again by either.
         */
        public int      m_state = 0; // 0 = waiting, 1 = running, 2 = get caches, 3 = delisted
        /**
         * Processes of the current run, indexed by the subIdx each was built with; cleared before
         * each new run so index and position match.
         */
        public Vector   m_procs = new Vector();
        /**
         * Processes still running for this entry; processorStopped returns the entry to waiting
         * when it reaches 0.
         */
        public int      m_numRunning = 0;
        public String   m_lastError = "";
    }

    /**
     * Configs in the order their CACHE elements were read; indexes into this Vector travel in data
     * agent requests and process callbacks, so entries are never removed.
     */
    private     Vector      m_cfgs = new Vector();
    private     long        m_started = 0;

    /**
     * Most recent CACHE config; SCHEDULE and CLEAN elements update this one, so they must follow a
     * CACHE element.
     */
    private     cacheCfg    m_cur;

    private String          m_logDir = "";
    private String          m_logFile = "";
    private String          m_encoding = "";

    /**
     * Number of runs kept per cache, passed to asysRunLog.addRun.
     */
    private     int         m_maxLogEntries = 10;
    /**
     * SimpleDateFormat pattern for the schedule report, also passed to each cleanup process.
     */
    private     String      m_dateFormat = "yyyy-MM-dd 'at' hh:mm:ss";

    private     asysRunLog  m_runLog;

    /**
     * Running processes of all configs, listed by the "active" activity request.
     */
    private     Vector      m_allActive = new Vector();

    private     int         m_healthLevel = 1;
    private     String      m_healthStatus = "running normally...";

    public asysAgentCache()
    {
    }

    public void startParms(String szName, Hashtable htAttrs)
    {
        if(szName.equals("CACHE"))
        {
            cacheCfg c = new cacheCfg();
            // A server given without a port gets ":2102" appended, so "host" is stored as
            // "host:2102"; an empty server is left empty.
            c.m_server  =   (String)htAttrs.get("AGENTDATASERVER");

            // Set default port
            int npos = c.m_server.indexOf(":");
            if(c.m_server.length() > 0 && npos < 0)
                c.m_server += ":2102";

            c.m_gateway =   (String)htAttrs.get("TARGET");

            String s    =   (String)htAttrs.get("CACHE");
            if(s != null && !s.equals(""))
                c.m_cache = s;

            m_cur = c;
            m_cfgs.addElement(c);
        }
        else if(szName.equals("SCHEDULE"))
        {
            // If STARTAFTER fails to parse, the exception also skips RUNEVERY, leaving both at
            // their defaults; if only RUNEVERY fails, STARTAFTER is kept.
            m_cur.m_run = (String)htAttrs.get("RUN");
            try
            {
                String s = (String)htAttrs.get("STARTAFTER");
                m_cur.m_startAfter = Integer.parseInt(s);
                s = (String)htAttrs.get("RUNEVERY");
                m_cur.m_runEvery = Integer.parseInt(s);
            }
            catch(Exception e)
            {
            }
        }
        else if(szName.equals("CLEAN"))
        {
            try
            {
                String s = (String)htAttrs.get("PCTFREE");
                m_cur.m_pctFree = Integer.parseInt(s);
            }
            catch(Exception e)
            {
            }
        }
        else if(szName.equals("LOGGING"))
        {
            try
            {
                String datef = (String)htAttrs.get("DATEFORMAT");
                if(datef != null && datef.length() > 0)
                    m_dateFormat = datef;

                m_logDir = (String)htAttrs.get("BASEDIR");
                // Master log path is BASEDIR + "/" + agent name + "_master.xml", for example
                // "/logs/cache1_master.xml".
                m_logFile = m_logDir + "/" + m_name + "_master.xml";

                // A missing or non-numeric MAXENTRIES throws here and skips the ENCODING setting,
                // though the date format and log paths set above are kept.
                m_maxLogEntries = Integer.parseInt((String)htAttrs.get("MAXENTRIES"));

                String encoding = (String)htAttrs.get("ENCODING");

                if (  (encoding != null)  && (encoding.length() > 0) )
                    m_encoding = encoding;

            }
            catch(Exception e)
            {
            }
        }
    }

    public void endParms(String szName)
    {
    }

    public boolean startFinal()
    {
        // The run log must exist before the timer thread starts, because runs started by the timer
        // are recorded through it in processorStopped.
        m_runLog = new asysRunLog(m_encoding);

        // Read the run log file
        m_runLog.readRuns(m_logFile);

        // Record startup time so that we can tell if we need to run on startup
        m_started = asysAgentData.getCurrentTimeMillis();

        timerThread tt = new timerThread();
        Thread t = new Thread(tt, "CacheTimer");
        t.start();

        return true;
    }

    public void stopAsync()
    {
    }

    /**
     * Advertises the single schedulable command; its three parameters arrive back as parm1, parm2
     * and parm3 and are matched against the configs by findCache.
     */
    public asysParmList getSchedTasks(String szMach)
    {
        asysParmList l = new asysParmList();

        asysParmHashtable h = new asysParmHashtable();
        h.setValue("machine", szMach);
        h.setValue("agent", m_name);
        h.setValue("command", String.valueOf(asysCmnd.CACHE_SCHED_START));

        h.setValue("description", "Cache Cleanup Start");

        h.setValue("suspend", "No");
        h.setValue("status", "No");
        h.setValue("stop", "No");

        h.setValue("parameters", "3");
        h.setValue("parm1", "Server");
        h.setValue("parm2", "Gateway");
        h.setValue("parm3", "Cache Id");

        l.add(h);

        return l;
    }



    public void processAsync(asysTransact t)
    {
        if(t.m_cmd == asysCmnd.CONTROL_GETACTIVITY)
            handleActivity(t);
        else if(t.m_cmd == asysCmnd.CONTROL_GETAGENTPULSE)
            respond(t);
        else if(t.m_cmd == asysCmnd.SCHED_VALPARMS_CMND)
            handleSchedParms(t);
        else if(t.m_cmd == asysCmnd.SCHED_START_CMND)
            handleSchedStart(t);
        else if(t.m_cmd == asysCmnd.SCHED_STOP_CMND)
            respond(t, asysTransact.RCODE_WARNING, 2011, "The schedule stop command is not support - cache agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
        else if(t.m_cmd == asysCmnd.SCHED_CONTINUE_CMND)
            respond(t, asysTransact.RCODE_WARNING, 2012, "The schedule continue command is not support - cache agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
        else if(t.m_cmd == asysCmnd.SCHED_SUSPEND_CMND)
            respond(t, asysTransact.RCODE_WARNING, 2013, "The schedule suspend command is not support - cache agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
        else if(t.m_cmd == asysCmnd.SCHED_GETSTATUS_CMND)
            respond(t, asysTransact.RCODE_WARNING, 2014, "The schedule get status command is not support - cache agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
        else if(t.m_cmd == asysCmnd.CONTROL_GETAGENTHEALTH)
        {
            // Report the agent health
            asysParmList l = (asysParmList)t.m_data;

            asysParmVector  v = new asysParmVector();
            v.setValues(m_type, m_name, m_healthStatus, Integer.toString(m_healthLevel));
            l.add(v);
            respond(t);
        }
        else    // Should be agent data response
        {
            // Remaining transactions are data agent responses: a cache list answer goes to
            // handleGetAllCachesResponse, anything else is routed by its idx into m_cfgs and
            // subidx into that config's m_procs.
            asysParmHashtable   p = (asysParmHashtable)t.m_parm;
            if(p.m_subCmd == asysCmnd.NATIVE_BATCH_GETALLCACHES)
                handleGetAllCachesResponse(t);
            else
            {
                int idx = Integer.parseInt(p.getValue("idx"));
                int subIdx = Integer.parseInt(p.getValue("subidx"));

                cacheCfg    cc   = (cacheCfg)m_cfgs.elementAt(idx);
                asysAgentCacheProcess proc = (asysAgentCacheProcess)cc.m_procs.elementAt(subIdx);
                proc.handleResponse(t);
            }
        }
    }

    /**
     * Synchronized with the other state-changing methods so the reported lists are not changed
     * while being read.
     */
    private synchronized void handleActivity(asysTransact t)
    {
        asysParmNameValue   p = (asysParmNameValue)t.m_parm;
        if(p.m_name.equals("active"))
        {
            asysParmList    l = new asysParmList();
            for(int i=0; i < m_allActive.size(); i++)
            {
                asysAgentCacheProcess proc = (asysAgentCacheProcess)m_allActive.elementAt(i);

                asysParmVector  row = new asysParmVector();
                proc.getStatus(row);
                l.add(row);
            }
            t.m_data = l;

            respond(t);
        }
        else if(p.m_name.equals("logcfg"))
        {
            asysParmList    l = new asysParmList();

            asysParmVector  row = new asysParmVector();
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

            respond(t);
        }
        else if(p.m_name.equals("schedule"))
        {
            asysParmList    l = new asysParmList();

            SimpleDateFormat    df = new SimpleDateFormat(m_dateFormat);

            for(int i=0; i < m_cfgs.size(); i++)
            {
                cacheCfg cc = (cacheCfg)m_cfgs.elementAt(i);

                asysParmVector  row = new asysParmVector();
                row.add(cc.m_server);
                row.add(cc.m_gateway);
                row.add(cc.m_cache);

                // Only state 1 reads as Running; states 0, 2 and 3 all show as Waiting.
                if(cc.m_state == 1)
                    row.add("Running");
                else
                    row.add("Waiting");

                row.add(Integer.toString(cc.m_pctFree));

                row.add(cc.m_run);
                if(cc.m_run.equals("auto"))
                    row.add(Integer.toString(cc.m_runEvery));
                else
                    row.add("N/A");

                if(cc.m_lastRun > 0)
                {
                    Date d = new Date(cc.m_lastRun);
                    row.add(df.format(d));
                }
                else
                    row.add("--");

                l.add(row);
            }

            t.m_data = l;

            respond(t);
        }
        else if(p.m_name.equals("history"))
        {
            asysParmList    l = new asysParmList();
            m_runLog.getRunSummary(l);

            t.m_data = l;
            respond(t);
        }
        else if(p.m_name.equals("historydetail"))
        {
            // The value is "server*gateway*cache"; StringTokenizer skips a leading "*", so
            // "*gw1*c1" gives server "", gateway "gw1", cache "c1", while "host:2102*gw1*c1" gives
            // all three.
            StringTokenizer st = new StringTokenizer(p.m_value, "*");
            String szSrv = "";
            if(!p.m_value.startsWith("*"))
                szSrv = st.nextToken();

            String szGtw = st.nextToken();
            String szCch = st.nextToken();

            asysParmList    l = new asysParmList();
            m_runLog.getRunDetail(szSrv, szGtw, szCch, l);

            t.m_data = l;
            respond(t);
        }
    }

    /**
     * Validation only: a null m_data in the response means the parameters name a configured cache,
     * otherwise rdata carries the field name and the error text.
     */
    private void handleSchedParms(asysTransact t)
    {
        if(t.m_subCmd == asysCmnd.CACHE_SCHED_START)
        {
            asysParmNameValue rdata = null;

            // The parm contains a parm hashtable with schedule parameters
            if(t.m_parm == null)
            {
                respond(t, asysTransact.RCODE_ERROR, 2015, "No data to validate for cache start command - agent (%1).", m_name, "");
                return;
            }

            asysParmHashtable h = (asysParmHashtable)t.m_parm;
            String szSrv =  h.getValue("parm1");
            String szGtw =  h.getValue("parm2");
            String szCch =  h.getValue("parm3");

            int idx = findCache(szSrv, szGtw, szCch);
            if(idx < 0)
            {
                rdata = new asysParmNameValue();
                rdata.m_name = "Server, Gateway, or Cache id";
                rdata.m_value = "Invalid cache (" + szSrv + "*" + szGtw + "*" + szCch + ") specified.";
            }

            t.m_data = rdata;
            respond(t);
        }
        else
            respond(t, asysTransact.RCODE_ERROR, 2016, "Schedule command not supported by this agent (%1).", m_name);
    }

    /**
     * Starts a configured cache on request and reports the outcome to the sender as a
     * SCHED_FINISHED message with code 0 for started, 1 for busy and 2 for an unknown cache.
     */
    private void handleSchedStart(asysTransact t)
    {
        int             retCode = 1;
        String          desc    = "";

        String          srcMach = "";
        String          srcAgent = "";
        String          execid = "";
        String          taskid = "";

        if(t.m_subCmd == asysCmnd.CACHE_SCHED_START)
        {
            // Need to save execution id and task id
            asysParmHashtable   h = (asysParmHashtable)t.m_parm;
            if(h == null)
            {
                respond(t, asysTransact.RCODE_ERROR, 2015, "No data to validate for cache start command - agent (%1).", m_name, "");
                return;
            }

            execid                   = h.getValue("execid");
            taskid                   = h.getValue("taskid");

            srcMach = t.m_srcMach;
            srcAgent = t.m_srcAgent;

            String szSrv =  h.getValue("parm1");
            String szGtw =  h.getValue("parm2");
            String szCch =  h.getValue("parm3");

            int idx = findCache(szSrv, szGtw, szCch);
            if(idx >= 0)
            {
                cacheCfg cc = (cacheCfg)m_cfgs.elementAt(idx);
                if(cc.m_state == 0)
                {
                    // State is set to 1 before startEntry, which may change it to 2 or 3 for "*"
                    // entries; the return code stays 0 in either case.
                    cc.m_state = 1;
                    startEntry(cc, idx);
                    retCode = 0;
                    desc = "The schedule command was started successfully.";
                }
                else
                {
                    retCode = 1;
                    desc = "Cache " + szSrv + "*" + szGtw + "*" + szCch + " is busy.";
                }
            }
            else
            {
                retCode = 2;
                desc = "Invalid cache " + szSrv + "*" + szGtw + "*" + szCch + " specified.";
            }

            // The finished message below is sent as soon as the start attempt is made, not when
            // the cleanup processes stop.
            respond(t);

            // Send schedule finished message back to the controller
            asysTransact    ft = newTransact(asysCmnd.SCHED_FINISHED, asysTransact.NORSP);
            h = new asysParmHashtable();
            h.setValue("execid", execid);
            h.setValue("taskid", taskid);
            h.setValue("code", String.valueOf(retCode));
            h.setValue("description", desc);
            ft.m_parm = h;
            send(ft, srcAgent, srcMach);
    }
        else
            respond(t, asysTransact.RCODE_ERROR, 2016, "Schedule command not supported by this agent (%1).", m_name);
    }

    /**
     * Called by the timer thread; starts each waiting auto entry whose start or repeat interval
     * has passed.
     */
    private synchronized void checkRunnable()
    {
        long now = asysAgentData.getCurrentTimeMillis();

        for(int i=0; i < m_cfgs.size(); i++)
        {
            cacheCfg cc = (cacheCfg)m_cfgs.elementAt(i);
            if(cc.m_state == 0 && cc.m_run.equals("auto"))
            {
                if(cc.m_lastRun == 0)
                {
                    // Check the startup elapsed time
                    int start = (int)((now - m_started) / 1000L);
                    // Elapsed seconds divided by 60 gives whole minutes, so with m_startAfter 30,
                    // 1799 seconds (29 minutes) waits and the next tick after 1800 seconds starts
                    // the run.
                    if(start/60 >= cc.m_startAfter)
                    {
                        // Started - waiting, need to run now
                        cc.m_state = 1;
                        startEntry(cc, i);
                    }
                }
                else
                {
                    // Determine time since last run - since this was not cold start don't worry about start after
                    int run = (int)((now - cc.m_lastRun) / 1000L);
                    // The interval counts from the end of the previous run, since processorStopped
                    // and the list response handler set m_lastRun when a run finishes.
                    if(run/60 >= cc.m_runEvery)
                    {
                        // Start cache cleanup
                        cc.m_state = 1;
                        startEntry(cc, i);
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first config whose server, gateway and cache all match exactly, or
     * -1; a config read as "host" is stored as "host:2102", so parm1 must include the port.
     */
    private int findCache(String szSrv, String szGtw, String szCch)
    {
        int ret = -1;
        for(int i=0; i < m_cfgs.size(); i++)
        {
            cacheCfg cc = (cacheCfg)m_cfgs.elementAt(i);

            if(cc.m_server.equals(szSrv) && cc.m_gateway.equals(szGtw) && cc.m_cache.equals(szCch))
            {
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * Starts one run of a config: a named cache gets a single process with subIdx 0, while "*"
     * first sends a cache list request that is answered in handleGetAllCachesResponse.
     */
    private void startEntry(cacheCfg cc, int idx)
    {
        if(cc.m_cache.equals("*"))
        {
            // Ask the data agent for the list of all caches on the gateway
            asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);

            asysParmHashtable   p = new asysParmHashtable();
            p.m_id = cc.m_gateway;
            p.m_subCmd = asysCmnd.NATIVE_BATCH_GETALLCACHES;
            // The index comes back in the response so the answer can be matched to this config.
            p.setValue("idx", Integer.toString(idx));
            t.m_parm = p;

            boolean sendOk = send(t, "DATA", cc.m_server);
            if(!sendOk)
            {
                // Logs the message and log entries
                m_compLog.logMessage(  2001,
                                            "Unable to send to data agent on server %1.  Cache cleanup will be stopped on that server.",
                                            cc.m_server,
                                            "");

                cc.m_lastError = m_compLog.getMessage(  2001,
                                                        "Unable to send to data agent on server %1.  Cache cleanup will be stopped on that server.",
                                                        cc.m_server,
                                                        "");

                cc.m_state = 3;                 // Server not found
                setHealthLevel(5, "Error sending to data agent");

            }
            else
                cc.m_state = 2;                 // Waiting for update
        }
        else
        {
            // Set before the process starts so its stop callback counts down from the right total.
            cc.m_numRunning = 1;
            cc.m_procs.removeAllElements();
            asysAgentCacheProcess proc = new asysAgentCacheProcess(this, idx, 0, cc.m_server, cc.m_gateway, cc.m_cache, cc.m_pctFree, m_dateFormat);
            cc.m_procs.addElement(proc);
            m_allActive.addElement(proc);
            proc.start();
        }
    }

    /**
     * Synchronized with processorStopped, so a process that stops early waits until m_numRunning
     * holds the full count.
     */
    private synchronized void handleGetAllCachesResponse(asysTransact t)
    {
        asysParmHashtable   p = (asysParmHashtable)t.m_parm;

        int idx = Integer.parseInt(p.getValue("idx"));
        cacheCfg cc = (cacheCfg)m_cfgs.elementAt(idx);

        if(t.m_rCode == 0)
        {

            asysParmList l = (asysParmList)t.m_data;
            if(l != null && l.count() > 0)
            {
                // Cleared first so each process built with subIdx i sits at position i, which is
                // how responses for it are routed.
                cc.m_procs.removeAllElements();
                cc.m_numRunning = l.count();
                cc.m_state = 1;

                for(int i=0; i < l.count(); i++)
                {
                    asysParmVector row = (asysParmVector)l.get(i);
                    String szCch = row.get(0);

                    asysAgentCacheProcess proc = new asysAgentCacheProcess(this, idx, i, cc.m_server, cc.m_gateway, szCch, cc.m_pctFree, m_dateFormat);
                    cc.m_procs.addElement(proc);
                    m_allActive.addElement(proc);
                    proc.start();
                }
            }
            else
            {
                // An empty list counts as a finished run, so the next automatic attempt waits
                // m_runEvery minutes.
                cc.m_lastRun = asysAgentData.getCurrentTimeMillis();
                cc.m_state = 0;
            }
        }
        else
        {
            // Error response from data agent
            m_compLog.logMessage(  2002,
                                        "Error response received getting cache list from gateway %1.  Transaction error :: %2.",
                                        cc.m_gateway,
                                        t.m_errMsg);

            cc.m_lastError = m_compLog.getMessage(  2002,
                                                    "Error response received getting cache list from gateway %1.  Transaction error :: %2.",
                                                    cc.m_gateway,
                                                    t.m_errMsg);

            // After an error the entry returns to waiting and retries after m_runEvery minutes,
            // since m_lastRun is set.
            cc.m_lastRun = asysAgentData.getCurrentTimeMillis();
            cc.m_state = 0;
            setHealthLevel(5, "Error response getting cache list from data agent");

        }
    }

    /**
     * Callback from each cleanup process when it ends; updates the entry's count and state, drops
     * the process from the active list and appends the run to the log.
     */
    public synchronized void processorStopped(int idx, String szError, String szStartTime, String szElapsed, Vector vParmNames, Vector vParmValues, String szCache)
    {
        cacheCfg    cc   = (cacheCfg)m_cfgs.elementAt(idx);
        cc.m_numRunning--;
        // Each stop overwrites the error, so the value left is from the last process to stop.
        cc.m_lastError = szError;
        if(cc.m_numRunning == 0)
        {
            cc.m_lastRun = asysAgentData.getCurrentTimeMillis();
            cc.m_state = 0;
        }

        // Remove the specified processor from the active list
        for(int i=0; i < m_allActive.size(); i++)
        {
            asysAgentCacheProcess proc = (asysAgentCacheProcess)m_allActive.elementAt(i);
            // Matches on cache name alone and removes only the first such entry.
            if(proc.m_cache.equals(szCache))
            {
                m_allActive.removeElementAt(i);
                break;
            }
        }

        // Detail file name joins agent name, server with ':' replaced by '_', gateway and cache,
        // for example "/logs/cache1_host_2102_gw1_c1.xml".
        String dFile = m_logDir + "/" + m_name + "_" + cc.m_server.replace(':', '_') + "_" + cc.m_gateway + "_" + szCache + ".xml";

        boolean logOk = m_runLog.addRun(cc.m_server, cc.m_gateway, szCache, dFile, szStartTime, szElapsed, vParmNames, vParmValues, m_maxLogEntries);

        if (!logOk)
        {
            m_compLog.logMessage(  2010,
                                        "Error writing or updating the cache logs (%1).",
                                        m_runLog.m_lastError,
                                        "");
        }
    }

    /**
     * Level 1 is the initial normal value; this file sets 5 on data agent errors, and the pair is
     * returned by CONTROL_GETAGENTHEALTH.
     */
    public void setHealthLevel(int nLevel, String szHealthStatus)
    {
      m_healthLevel = nLevel;
      m_healthStatus = szHealthStatus;

    } // end of setHealthLevel() method

    /**
     * First check runs after 10 seconds, later checks every 60 seconds; any exception, including
     * an interrupt, ends the loop silently and automatic scheduling stops.
     */
    class timerThread implements Runnable
    {
        private boolean m_first = true;

        public void run()
        {
            try
            {
                while(true)
                {
                    if(m_first)
                    {
                        m_first = false;
                        Thread.sleep(10000);
                    }
                    else
                        Thread.sleep(60000);

                    checkRunnable();
                }
            }
            catch(Exception e)
            {
            }
        }
    }

}
