/*
 * Acts as the native data engine: it reads pool settings from configuration, builds one handler
 * object per command family, gives each handler the database properties of its pool, and routes
 * every incoming transaction to a handler by sub-command. initialize must run after startParms,
 * because it only fills pools still left empty. initialize must also run before setKernal, because
 * setKernal calls handlers that initialize creates. setKernal also starts up to three background
 * workers: the inner volume inspector, a physical volume manager and an active manager. The class
 * also runs recycle-bin emptying and scheduled deletes by sending engine commands, answers status
 * queries, checks access tokens, and orders work items by volume. Scheduled deletes share
 * schedStopFlag and schedDeleteContinueFlag with whoever stops or resumes them.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysArchiveBackup;
import com.melrelix.agents.data.asysadmin.asysCCache;
import com.melrelix.agents.data.asysadmin.asysCClass;
import com.melrelix.agents.data.asysadmin.asysDomain;
import com.melrelix.agents.data.asysadmin.asysEClass;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.asysFieldType;
import com.melrelix.agents.data.asysadmin.asysFilter;
import com.melrelix.agents.data.asysadmin.asysOpenIndex;
import com.melrelix.agents.data.asysadmin.asysVolume;
import com.melrelix.agents.data.asysadmin.eclassSnapshot;
import com.melrelix.base.asysACL;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;
import com.melrelix.util.asysTrace;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
*   This class performs the default handling for all commands.
*/
public class nativeMain extends asysAgentDbEngine {

    /**
     * Pool names for instance data, element classes, index definitions, content and network; each
     * stays empty unless startParms sets it, and initialize replaces any empty one with the main
     * pool.
     */
    public String                     m_dbPool = "";
    public String                     m_dbPool_EClass = "";
    public String                     m_dbPool_Index = "";
    public String                     m_dbPool_Content = "";
    public String                     m_dbPool_Network = "";
    public SimpleDateFormat           m_idFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Definition caches that exist with the engine; initialize passes them to the admin handlers,
     * and setKernal gives each the properties of its own pool.
     */
    public asysEClass                 m_eClasses = new asysEClass();
    public asysFieldType              m_fieldTypes = new asysFieldType();
    public asysOpenIndex              m_openIndexs = new asysOpenIndex();
    public asysArchive                m_archives = new asysArchive();
    public asysVolume                 m_volumes = new asysVolume();
    public asysFilter                 m_filters = new asysFilter();
    public asysCCache                 m_caches = new asysCCache();
    public asysCClass                 m_cclasses = new asysCClass();
    /**
     * Set from the domain argument of initialize; null before that call.
     */
    public asysDomain                 m_domains;

    /**
     * Command handlers, all null until initialize creates them; setKernal and handleTrans use
     * them, so both require initialize to have run.
     */
    public nativeCmdAdmEClass         m_cmdAdmEClass;
    public nativeCmdAdmIndex          m_cmdAdmIndex;
    public nativeCmdAdmContent        m_cmdAdmContent;
    public nativeCmdAdmCClass         m_cmdAdmCClass;
    public nativeCmdUsrCompound       m_cmdUserCompound;
    public nativeCmdUsrContent        m_cmdUserContent;
    public nativeCmdUsrContentClass   m_cmdUserCClass;
    public nativeCmdUsrContentClassRet m_cmdUserCClassRet;
    public nativeCmdUsrElement        m_cmdUserElement;
    public nativeCmdUsrIndex          m_cmdUserIndex;
    public nativeCmdUsrContainer      m_cmdUserContainer;
    public nativeCmdUsrVersion        m_cmdUserVersion;
    public nativeCmdUsrAcl            m_cmdUserAcl;
    public nativeCmdBatchContent      m_cmdBatchContent;
    public nativeCmdBatchMigrate      m_cmdBatchMigrate;
    public nativeCmdIndexBackup       m_cmdIndexBackup;
    /**
     * Named counters: initialize seeds them with 0, handleTrans adds to "Total Transactions", and
     * the "counters" status query lists them.
     */
    public asysPlainCounter           m_stats = new asysPlainCounter();
    /**
     * Created in setKernal after its default is set to enabled.
     */
    public asysTrace                  m_dbgTrace;
    /**
     * Created only when the reserve volume limit is positive; stop checks for null before stopping
     * it.
     */
    private inspectorThread           m_inspectorThread = null;
    /**
     * Created in setKernal only when the physical check iteration is positive; handleTrans passes
     * it DATA_GETINFO replies.
     */
    private PhysicalVolumeManager     physicalVolumeManager = null;
    /**
     * Created in setKernal when the active check iteration is positive, or created on the first
     * ACTIVE_SYNC command otherwise.
     */
    private ActiveActiveManager       activeManager = null;
    /**
     * If still empty at the end of setKernal, it takes the shell's debugger id.
     */
    public String                     m_debuggerId = "";
    /**
     * Parsed from TRANSCACHERETENTION; it stays 0 when that value is missing or not a number, and
     * only a positive value is passed to the compound handler.
     */
    private int                       transCacheRetention = 0;
    /**
     * Read by the line loop in handleSchedDelete. That method clears it at the start of each file
     * run and sets it after the last bundle; handleSchedDeleteStop sets it to end a run early.
     */
    public boolean                    schedStopFlag  = false;
    /**
     * handleSchedDelete clears it before sending each bundle, then polls it once a second. Within
     * this class it becomes true only after more than 1000 polls, so each bundle waits about 1000
     * seconds at most unless another caller sets this public flag.
     */
    public boolean                    schedDeleteContinueFlag = false;

/**
*   This method receives cached response messages from the adapter's configuration file.
*   @param name The name of the paramater.
*   @param attrs The attributes of the cached response.
*/
    public void startParms(String name, Hashtable attrs)
    {
        // Only the ENGINE element is read; every other parameter name is ignored.
        if (name.equals("ENGINE"))
        {
            // A pool attribute replaces the current value only when present and non-empty, so a
            // missing DBPOOL_INDEX leaves the index pool empty for initialize to fill.
            String pool = (String)attrs.get("DBPOOL");
            if (pool != null && pool.length() > 0) m_dbPool = pool;
            pool = (String)attrs.get("DBPOOL_ECLASS");
            if (pool != null && pool.length() > 0) m_dbPool_EClass = pool;
            pool = (String)attrs.get("DBPOOL_INDEX");
            if (pool != null && pool.length() > 0) m_dbPool_Index = pool;
            pool = (String)attrs.get("DBPOOL_CONTENT");
            if (pool != null && pool.length() > 0) m_dbPool_Content = pool;
            pool = (String)attrs.get("DBPOOL_NETWORK");
            if (pool != null && pool.length() > 0) m_dbPool_Network = pool;
            // A missing value makes parseInt(null) throw NumberFormatException, as does a value
            // such as "abc"; the catch keeps the previous retention, which is 0 by default.
            String tmp = (String)attrs.get("TRANSCACHERETENTION");
            try
            {
                transCacheRetention = Integer.parseInt(tmp);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Finishes setup after the base class has stored its fields. It sets pool defaults, creates
     * every command handler, passes the log and the retention setting to them, and seeds the
     * counters. Admin handlers receive the caches and the pool they work on; user and batch
     * handlers receive this engine and reach pools and caches through it.
     */
    public void initialize(String id, String mainPool, asysEngines engs, asysDomain doms, Object mainCon)
    {
        // m_mainPool, m_ourId and m_log, read below, are inherited fields, and they are read only
        // after this base call.
        super.initialize(id, mainPool, engs, doms, mainCon);

        m_domains = doms;
        // Every pool not named in configuration falls back to the main pool. For example, with
        // only DBPOOL_INDEX="IDX" given, the index pool is IDX and the other four use the main
        // pool.
        if (m_dbPool.length() == 0) m_dbPool = m_mainPool;
        if (m_dbPool_EClass.length() == 0) m_dbPool_EClass = m_mainPool;
        if (m_dbPool_Index.length() == 0) m_dbPool_Index = m_mainPool;
        if (m_dbPool_Content.length() == 0) m_dbPool_Content = m_mainPool;
        if (m_dbPool_Network.length() == 0) m_dbPool_Network = m_mainPool;

        m_cmdAdmEClass = new nativeCmdAdmEClass(m_eClasses, m_dbPool_EClass);
        // The index admin handler is the only admin handler given this engine plus the index, main
        // and instance pools and the adapter id; the others receive only their caches and one
        // pool.
        m_cmdAdmIndex = new nativeCmdAdmIndex(this, m_fieldTypes, m_openIndexs, m_dbPool_Index, m_mainPool, m_dbPool, m_ourId);
        m_cmdAdmContent = new nativeCmdAdmContent(m_archives, m_volumes, m_filters, m_caches, m_dbPool_Content);
        m_cmdAdmCClass = new nativeCmdAdmCClass(m_cclasses, m_dbPool_Content);
        m_cmdUserContent = new nativeCmdUsrContent(this);
        m_cmdUserCClass = new nativeCmdUsrContentClass(this);
        m_cmdUserCClassRet = new nativeCmdUsrContentClassRet(this);
        m_cmdUserElement = new nativeCmdUsrElement(this);
        m_cmdUserIndex = new nativeCmdUsrIndex(this);
        m_cmdUserCompound = new nativeCmdUsrCompound(this);
        m_cmdUserContainer = new nativeCmdUsrContainer(this);
        m_cmdUserVersion = new nativeCmdUsrVersion(this);
        m_cmdUserAcl = new nativeCmdUsrAcl(this);
        m_cmdBatchContent = new nativeCmdBatchContent(this);
        m_cmdBatchMigrate = new nativeCmdBatchMigrate(this);
        m_cmdIndexBackup = new nativeCmdIndexBackup(this);
        // Only a positive retention overrides the compound handler's own setting.
        if (transCacheRetention > 0)
        {
            m_cmdUserCompound.setTransCacheRetention(transCacheRetention);
        }

        // Only these handlers and the volume cache receive the log; the rest are not given one
        // here.
        m_volumes.setLog(m_log);
        m_cmdUserCompound.setLog(m_log);
        m_cmdUserContent.setLog(m_log);
        m_cmdUserCClass.setLog(m_log);
        m_cmdUserElement.setLog(m_log);
        m_cmdBatchMigrate.setLog(m_log);

        // Seeding each counter with 0 lets it appear in the counters status list before any
        // transaction updates it.
        m_stats.update("Total Transactions", 0);
        m_stats.update("Creates", 0);
        m_stats.update("Batch Creates", 0);
        m_stats.update("Retrieves", 0);
        m_stats.update("Searches", 0);
    }

    /**
     * Applies the database properties of each pool (unicode flag, type and table prefix) to the
     * objects that use that pool, sets up the debug trace, and starts the configured background
     * workers. The handlers it calls are created in initialize, so that method must already have
     * run.
     */
    public void setKernal(asysAgentDbKernal k)
    {
        // m_kernal is read right after this base call.
        super.setKernal(k);

        // The instance pool's properties go to every user, batch and backup handler and to the
        // index admin handler.
        boolean isUnicode = m_kernal.isUnicodeConnect(m_dbPool);
        int dbType = m_kernal.getDbType(m_dbPool);
        // The static CURSOR value is shared by every instance: type 2 sets -10, type 8 sets -17,
        // and any other type leaves the current value unchanged.
        if (dbType == 2)
        {
            nativeSqlOracle.CURSOR = -10;
        }
        else if (dbType == 8)
        {
            nativeSqlOracle.CURSOR = -17;
        }
        String pre = m_kernal.getDbTablePrefix(m_dbPool);
        m_cmdUserElement.setUnicode(isUnicode, dbType, pre);
        m_cmdUserContent.setUnicode(isUnicode, dbType, pre);
        m_cmdUserCClass.setUnicode(isUnicode, dbType, pre);
        m_cmdUserCClassRet.setUnicode(isUnicode, dbType, pre);
        m_cmdUserContainer.setUnicode(isUnicode, dbType, pre);
        m_cmdUserVersion.setUnicode(isUnicode, dbType, pre);
        m_cmdUserAcl.setUnicode(isUnicode, dbType, pre);
        m_cmdUserIndex.setUnicode(isUnicode, dbType, pre);
        m_cmdBatchContent.setUnicode(isUnicode, dbType, pre);
        m_cmdBatchMigrate.setUnicode(isUnicode, dbType, pre);
        m_cmdIndexBackup.setUnicode(isUnicode, dbType, pre);
        m_cmdAdmIndex.setUnicode(isUnicode, dbType, pre);

        // The element class cache uses the element class pool, which may differ from the instance
        // pool.
        isUnicode = m_kernal.isUnicodeConnect(m_dbPool_EClass);
        dbType = m_kernal.getDbType(m_dbPool_EClass);
        pre = m_kernal.getDbTablePrefix(m_dbPool_EClass);
        m_eClasses.setUnicode(isUnicode, dbType, pre);

        // Volumes, archives, filters, content caches and content classes all use the content pool.
        isUnicode = m_kernal.isUnicodeConnect(m_dbPool_Content);
        dbType = m_kernal.getDbType(m_dbPool_Content);
        pre = m_kernal.getDbTablePrefix(m_dbPool_Content);
        m_volumes.setUnicode(isUnicode, dbType, pre);
        m_archives.setUnicode(isUnicode, dbType, pre);
        m_filters.setUnicode(isUnicode, dbType, pre);
        m_caches.setUnicode(isUnicode, dbType, pre);
        m_cclasses.setUnicode(isUnicode, dbType, pre);

        // Open indexes receive both the index pool's properties and the main pool's properties;
        // field types receive only the index pool's.
        isUnicode = m_kernal.isUnicodeConnect(m_dbPool_Index);
        dbType = m_kernal.getDbType(m_dbPool_Index);
        pre = m_kernal.getDbTablePrefix(m_dbPool_Index);
        boolean isMasterUnicode = m_kernal.isUnicodeConnect(m_mainPool);
        int masterDbType = m_kernal.getDbType(m_mainPool);
        String pre2 = m_kernal.getDbTablePrefix(m_mainPool);
        m_fieldTypes.setUnicode(isUnicode, dbType, pre);
        m_openIndexs.setUnicode(isUnicode, dbType, pre, isMasterUnicode, masterDbType, pre2);

        // The default is set before create so the trace starts enabled unless configuration says
        // otherwise.
        k.m_shell.m_traces.setTraceDefault("NativeDbgTrace", "ENABLED", "TRUE");
        m_dbgTrace = k.m_shell.m_traces.create("NativeDbgTrace");

        try
        {
            // The inspector runs only for a positive reserve limit, and m_bUsingInspector is set
            // only after the thread has started; any exception here is swallowed without a log.
            if (asysAgentData.m_reserveVolumeLimit > 0)
            {
                m_inspectorThread = new nativeMain.inspectorThread();
                Thread t = new Thread(m_inspectorThread, "Inspector");
                t.start();
                asysAgentData.m_bUsingInspector = true;
            }
        }
        catch(Exception e) { }

        try
        {
                // The physical volume manager runs on its own thread, using the content pool; a
                // failure is printed with the current time and does not stop the other workers
                // from starting.
                if(asysAgentData.m_iterCheckPhysical > 0) {
                        physicalVolumeManager  = new PhysicalVolumeManager(m_kernal,this,m_dbPool_Content);
                        Thread t = new Thread(physicalVolumeManager, "PhysicalVolumeManager");
                        t.start();

                }
        }
        catch(Exception e) {
                System.err.println(asysAgent.getCurrentTime()  );
                e.printStackTrace();
        }

        try
        {
                // Same pattern for the active manager; if it is not started here, handleTrans
                // creates one on demand for ACTIVE_SYNC.
                if(asysAgentData.m_iterCheckActive > 0) {
                        activeManager  = new ActiveActiveManager(m_kernal,this,m_dbPool_Content);
                        Thread t = new Thread(activeManager, "ActiveManager");
                        t.start();

                }
        }
        catch(Exception e) {
                System.err.println(asysAgent.getCurrentTime()  );
                e.printStackTrace();
        }

         // An id set before this point is kept; only a null or empty id is replaced.
         if(m_debuggerId == null || m_debuggerId.length() < 1)
                        m_debuggerId = m_kernal.m_shell.m_debuggerId;
    }

    /**
     * Stops each worker that was created. The inspector's stop first runs one last inspection pass
     * on the calling thread.
     */
    public void stop()
    {
        if (m_inspectorThread != null) m_inspectorThread.stop();

        if (physicalVolumeManager != null) physicalVolumeManager.stop();
        if (activeManager != null) activeManager.stop();
    }

    /**
     * Routes one transaction. Transactions with flag value 3 are either volume info replies or
     * replies sent to the container handler, except for the two scheduled sub-commands, which fall
     * through. Otherwise a few sub-commands are handled before the authorization step. All other
     * transactions count toward the total and, unless exempt, need a user token, and then go to
     * the first handler whose sub-command range contains them. Ranges include their start value
     * and exclude their end value.
     */
    public void handleTrans(asysTransState ts)
    {
        if (ts.m_trans.m_flags == 3)
        {
            // A DATA_GETINFO reply updates the physical volume manager and finishes at state 8
            // without any authorization step.
            if (ts.m_trans.m_cmd == asysCmnd.DATA_GETINFO) {
                    asysParmHashtable p = (asysParmHashtable)ts.m_parm;
                    physicalVolumeManager.updateVolume(p);
                    ts.m_state = 8;
                    return;
            }

            // The two scheduled delete sub-commands go through normal dispatch even with flag
            // value 3; every other flag-3 transaction goes to the container handler's response
            // path.
            if (ts.m_parm.m_subCmd == asysCmnd.NATIVE_USR_EMPTYELEMENTSSHED
                || ts.m_parm.m_subCmd == asysCmnd.NATIVE_SCHED_DELELEMENT)
            {
            }
            else
            {
                m_cmdUserContainer.handleResponse(ts, m_kernal.m_listMngr);
                return;
            }
        }
        asysParmHashtable p = (asysParmHashtable)ts.m_parm;
        // update vmach iid for the virual machine id
        if(asysAgentData.m_farmCloud) {
                // In farm cloud mode, the target machine is written into the parameters as "vmach"
                // before any handler sees them.
                p.setValue("vmach", ts.m_trans.m_targetMach);
        }
        if (p.m_subCmd == asysCmnd.ACTIVE_SYNC)
        {
             // The manager is created here if setKernal did not start one, and its job runs on the
             // calling thread before the transaction ends at state 8.
             if(activeManager == null) activeManager  = new ActiveActiveManager(m_kernal,this,m_dbPool_Content);
             activeManager.job();
             ts.m_state = 8;
             return;
        }
        else if (p.m_subCmd == asysCmnd.NATIVE_USR_UPDFILESIZE)
        {
            // File size updates skip counting and authorization; the state is forced to 8 unless
            // the handler set state 1 to have the command processed again.
            m_cmdUserCompound.handleTrans(ts, p);
            if (ts.m_state != 1) ts.m_state = 8;
            return;
        }
        // Engine commands do not require user authorization
        boolean isEngineCmd = false;
        // Deleting elements and creating elements are treated as engine commands: they are neither
        // counted nor checked for a user token.
        if (p.m_subCmd == asysCmnd.NATIVE_USR_DELELEMENTS
            || p.m_subCmd == asysCmnd.NATIVE_USR_CREELEMENT) isEngineCmd = true;
        if (isEngineCmd == false)
        {
            // A transaction is counted only on a pass where it holds no auth tokens and no
            // database connections.
            if (ts.m_auth.m_toks.size() == 0
                && ts.m_db.m_connects.size() == 0) m_stats.update("Total Transactions", 1);
            // Transactions carrying the "$$00$$" auth code, such as the ones this class sends
            // itself, skip the user token check; otherwise a missing token is requested, and the
            // method returns at state 7 without dispatching.
            if (needUserAuth(p) && !ts.m_trans.m_authCode.equals("$$00$$"))
            {
                asysTransState.authToken at = ts.m_auth.getUserToken();
                if (at == null)
                {
                    ts.m_auth.addUserToken();
                    ts.m_state = 7;
                    return;
                }
            }
        }

        // The first branch whose range or code matches wins, so the order of these checks decides
        // where a value falls if two ranges ever overlap.
        if (p.m_subCmd >= asysCmnd.NATIVE_USR_ELEMENTSTART
            && p.m_subCmd < asysCmnd.NATIVE_USR_ELEMENTEND)
        {
            m_cmdUserElement.handleElementTrans(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_USR_COMPOUNDSTART
            && p.m_subCmd < asysCmnd.NATIVE_USR_COMPOUNDEND)
        {
            m_cmdUserCompound.handleTrans(ts, p);
        }
        else if (p.m_subCmd == asysCmnd.DATA_INDEXSEARCH)
        {
            m_cmdUserIndex.handleSearch(ts, p, m_kernal.m_listMngr);
        }
        else if (p.m_subCmd == asysCmnd.DATA_GETINDEXES)
        {
            m_cmdUserIndex.handleGetIndexes(ts, p);
        }
        else if (p.m_subCmd == asysCmnd.DATA_GETINDEXFIELDS)
        {
            m_cmdUserIndex.handleGetIndexFields(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_USR_CONTAINERSTART
            && p.m_subCmd < asysCmnd.NATIVE_USR_CONTAINEREND)
        {
            m_cmdUserContainer.handleContainerTrans(ts, p, m_kernal.m_listMngr);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_USR_VERSTART
            && p.m_subCmd < asysCmnd.NATIVE_USR_VEREND)
        {
            m_cmdUserVersion.handleVersionTrans(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_USR_ACLSTART
            && p.m_subCmd < asysCmnd.NATIVE_USR_ACLEND)
        {
            m_cmdUserAcl.handleAclTrans(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_USR_INDEXSTART
            && p.m_subCmd < asysCmnd.NATIVE_USR_INDEXEND)
        {
            m_cmdUserIndex.handleIndexTrans(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_USR_CCLASSSTART
            && p.m_subCmd < asysCmnd.NATIVE_USR_CCLASSEND)
        {
            m_cmdUserCClassRet.handleCClassTrans(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_USR_CONTENTSTART
            && p.m_subCmd < asysCmnd.NATIVE_USR_CONTENTEND)
        {
            m_cmdUserContent.handleContentTrans(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_BATCH_BATCHCONTENTSTART
            && p.m_subCmd < asysCmnd.NATIVE_BATCH_BATCHCONTENTEND)
        {
            m_cmdBatchContent.handleTrans(ts, p, m_kernal.m_listMngr);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_BATCH_BATCHMIGRATESTART
            && p.m_subCmd < asysCmnd.NATIVE_BATCH_BATCHMIGRATEEND)
        {
            m_cmdBatchMigrate.handleTrans(ts, p, m_kernal.m_listMngr);
        }

        else if (p.m_subCmd >= asysCmnd.NATIVE_ADM_ECLASSSTART
            && p.m_subCmd < asysCmnd.NATIVE_ADM_ECLASSEND)
        {
            m_cmdAdmEClass.handleTrans(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_ADM_FLDTYPESTART
            && p.m_subCmd < asysCmnd.NATIVE_ADM_FLDTYPEEND)
        {
            m_cmdAdmIndex.handleFldTypeTrans(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_ADM_OPENINDXSTART
            && p.m_subCmd < asysCmnd.NATIVE_ADM_OPENINDXEND)
        {
            m_cmdAdmIndex.handleOpenIndexTrans(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_ADM_CONTENTSTART
            && p.m_subCmd < asysCmnd.NATIVE_ADM_CONTENTEND)
        {
            m_cmdAdmContent.handleContentTrans(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_ADM_CCLASSSTART
            && p.m_subCmd < asysCmnd.NATIVE_ADM_CCLASSSEND)
        {
            m_cmdAdmCClass.handleCClassTrans(ts, p);
        }
        else if (p.m_subCmd >= asysCmnd.NATIVE_ADM_ENGINESTART
            && p.m_subCmd < asysCmnd.NATIVE_ADM_ENGINEEND)
        {
            // A new engine admin handler is built for each engine command instead of being kept in
            // a field.
            new nativeCmdAdmEngine(this, m_shEngineDefs, m_mainPool).handleEngineTrans(ts, p);
        }

        else if (p.m_subCmd == asysCmnd.NATIVE_EMPTYRECYCLEBIN)
        {
            handleEmptyRecycleBin(ts);
        }
        else if (p.m_subCmd == asysCmnd.NATIVE_INFO)
        {
            handleInfo(ts);
        }
        else if (p.m_subCmd == asysCmnd.NATIVE_IDXBACKUP)
        {
            m_cmdIndexBackup.handleIDXBackup(ts, p);
        }
        else if (p.m_subCmd == asysCmnd.NATIVE_IDXBACKUP_STOP)
        {
            m_cmdIndexBackup.handleIDXBackupStop(ts, p);
        }
        else if (p.m_subCmd == asysCmnd.EXT_USR_CREELEMENT)
        {
            // External element creation and each scheduled delete bundle share the compound
            // handler with the compound range.
            m_cmdUserCompound.handleTrans(ts, p);
        }
        else if (p.m_subCmd == asysCmnd.NATIVE_SCHED_DELETE)
        {
                handleSchedDelete(ts);
        }
        else if (p.m_subCmd == asysCmnd.NATIVE_SCHED_DELELEMENT) {
            m_cmdUserCompound.handleTrans(ts, p);
        }
        else if (p.m_subCmd == asysCmnd.NATIVE_SCHED_DELETE_STOP) {
                handleSchedDeleteStop(ts, p);
        }
        else
        {
            // Sub-commands outside every range and code above go to the inherited default handler.
            defaultHandler(ts);
        }
    }

    /**
     * Sets schedStopFlag so that the read loop in handleSchedDelete stops before its next line. It
     * then reports the task as finished with code 0 to the requesting agent and machine, without
     * waiting for that loop to end.
     */
    private void handleSchedDeleteStop(asysTransState ts, asysParmHashtable p) {
        String execid = p.getValue("execid");
        String taskid = p.getValue("taskid");
        String srcMach = p.getValue("smach");
        String srcAgent = p.getValue("sagent");
        String desc = "delete was stopped successfully";
        schedStopFlag = true;
        asysTransact ft = m_kernal.m_shell.newTransact(asysCmnd.SCHED_FINISHED, 1);
        asysParmHashtable rh = new asysParmHashtable();
        rh.setValue("execid", execid);
        rh.setValue("taskid", taskid);
        rh.setValue("code", String.valueOf(0));
        rh.setValue("description", desc);
        ft.m_parm = rh;
        m_kernal.m_shell.send(ft, srcAgent, srcMach);
        ts.m_state = 8;
    }

    /**
     * Returns false for the listed maintenance, completion and scheduled sub-commands and for the
     * whole batch content and batch migrate ranges. Because && binds tighter than ||, each
     * start/end pair is tested as one range. For example, a sub-command equal to
     * NATIVE_BATCH_BATCHMIGRATESTART returns false.
     */
    private boolean needUserAuth(asysParmHashtable p)
    {
        boolean ret = true;
        if (p.m_subCmd == asysCmnd.DATA_DEFSCHANGED
            || p.m_subCmd == asysCmnd.NATIVE_USR_PUTDONE
            || p.m_subCmd == asysCmnd.NATIVE_USR_PUTSDONE
            || p.m_subCmd == asysCmnd.NATIVE_USR_GETDONE
            || p.m_subCmd == asysCmnd.NATIVE_USR_GETSDONE
            || p.m_subCmd == asysCmnd.NATIVE_EMPTYRECYCLEBIN
            || p.m_subCmd == asysCmnd.NATIVE_SCHED_DELETE
            || p.m_subCmd == asysCmnd.NATIVE_USR_ADDELEMENTBATCH
            || p.m_subCmd == asysCmnd.NATIVE_USR_EXECSTORPROC
            || p.m_subCmd >= asysCmnd.NATIVE_BATCH_BATCHCONTENTSTART
            && p.m_subCmd < asysCmnd.NATIVE_BATCH_BATCHCONTENTEND
            || p.m_subCmd >= asysCmnd.NATIVE_BATCH_BATCHMIGRATESTART
            && p.m_subCmd < asysCmnd.NATIVE_BATCH_BATCHMIGRATEEND) ret = false;
        return ret;
    }

    /**
     * Builds a PROPERTY/VALUE result. The adapter id row is always present; the description, class
     * id, class description and admin servlet rows are added only when an engine definition exists
     * for this adapter id.
     */
    private void handleInfo(asysTransState ts)
    {
        asysParmResult res = new asysParmResult();
        res.getColumnList().setValues("PROPERTY", "VALUE");
        res.getColumnClass().setValues("","");

        asysParmVector row = new asysParmVector();
        row.setValues("Adapter Id", m_ourId);
        res.add(row);

        asysEngines.DataEngine me = m_shEngineDefs.getEngine(m_ourId);
        if (me != null)
        {
            row = new asysParmVector();
            row.setValues("Description", me.m_Descr);
            res.add(row);
            row = new asysParmVector();
            row.setValues("Class Id", me.m_EngineClassId);
            res.add(row);
            asysEngines.EngineClass ec = m_shEngineDefs.getEngineClass(me.m_EngineClassId);
            row = new asysParmVector();
            row.setValues("Class Description", ec.m_Descr);
            res.add(row);
            row = new asysParmVector();
            row.setValues("Admin servlet", ec.m_AdminModule);
            res.add(row);
        }
        ts.m_resData = res;
        ts.m_state = 8;
    }

    /**
     * Selects recycle-bin entries, optionally only those older than a number of days. It sends
     * them as one engine command to DATA, or reports to the scheduler that there was nothing to
     * empty. A "days" value that is not a number makes parseInt throw out of this method.
     */
    private void handleEmptyRecycleBin(asysTransState ts)
    {
        int idays = 0;

        asysParmHashtable p = (asysParmHashtable)ts.m_parm;
        String days = p.getValue("days");
        String execid = p.getValue("execid");
        String taskid = p.getValue("taskid");
        String srcMach = p.getValue("smach");
        String srcAgent = p.getValue("sagent");

        if (days != null && days.length() > 0) idays = Integer.parseInt(days);
        String select = null;
        String pre = m_kernal.getDbTablePrefix(m_dbPool);
        // The cutoff is midnight today moved back by the number of days. For example, with days=7
        // and a run at 15:20 on day D, the cutoff is 00:00:00.000 on day D-7, and only entries
        // with an earlier RecycleDate are selected; a negative value moves the cutoff into the
        // future.
        if (idays != 0)
        {
            GregorianCalendar now = new GregorianCalendar();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            now.set(Calendar.HOUR_OF_DAY, 00);
            now.set(Calendar.MINUTE, 00);
            now.set(Calendar.SECOND, 00);
            now.set(Calendar.MILLISECOND, 00);
            now.add(Calendar.DATE, -1 * idays);
            Date d = now.getTime();
            String sdate = formatter.format(d);
            // The cutoff is placed in the SQL as a quoted literal in milliseconds format, and both
            // table names take the instance pool's prefix.
            select = "select a.ElementId, a.RecycleType, b.EClassId from " + pre + "RECYCLEBIN_TBL a, " + pre + "asysElement b "
                + "WHERE a.ElementId = b.ElementId and RecycleDate < '" + sdate + "'";
        }
        else
        {
            // With days absent, empty or 0, every recycle-bin entry that has a matching element
            // row is selected.
            select = "select a.ElementId, a.RecycleType, b.EClassId from " + pre + "RECYCLEBIN_TBL a, " + pre + "asysElement b "
                + "WHERE a.ElementId = b.ElementId";
        }
        Vector list = m_cmdUserIndex.handleSearchRecycleBin(ts, select, m_kernal.m_listMngr);

        asysParmList plist = new asysParmList();
        // The command has to be re-processed
        if (list == null && ts.m_state == 1) return;

        if (list != null && list.size() > 0)
        {
            for(int i=0; i < list.size(); i++)
            {
                // results are going to the data engine, need to convert the eid back to the external value
                asysParmHashtable elem = new asysParmHashtable();
                Hashtable h = (Hashtable)list.get(i);
                // Search results hold internal ids, so each one is converted to its external form
                // before it is sent.
                String uniqueId = nativeCmdUsrElement.convertExternalId((String)h.get("eid"));
                elem.setValue("eid", uniqueId);
                elem.setValue("type", (String)h.get("type"));
                plist.add(elem);
            }
            // One DATA_ENGINECMD carries every element and the scheduler's ids. It is sent with
            // the "$$00$$" user and auth code, which lets it pass the user token check in
            // handleTrans; "count" is the number of elements sent.
            asysTransact t = m_kernal.m_shell.newTransact(asysCmnd.DATA_ENGINECMD, 2);
            t.m_user = "$$00$$";
            t.m_authCode = "$$00$$";
            t.m_id = m_ourId;
            asysParmHashtable p1 = new asysParmHashtable();
            p1.m_id = m_ourId;
            p1.m_subCmd = asysCmnd.NATIVE_USR_EMPTYELEMENTSSHED;
            p1.setValue("execid", execid);
            p1.setValue("taskid", taskid);
            p1.setValue("smach", srcMach);
            p1.setValue("sagent", srcAgent);
            p1.setValue("count", Integer.toString(list.size()));
            t.m_parm = p1;
            t.m_data = plist;
            m_kernal.m_shell.send(t, "DATA", "");
            ts.m_state = 8;
        }
        else
        {
            String desc = "There are no elements to empty out of the " + m_ourId + " recycle bin.";
            // A finished notice goes out only when both execid and taskid are non-empty; otherwise
            // the transaction just ends at state 8.
            if (execid != null && execid.length() > 0 && taskid != null && taskid.length() > 0)
            {
                asysTransact ft = m_kernal.m_shell.newTransact(asysCmnd.SCHED_FINISHED, 1);
                asysParmHashtable rh = new asysParmHashtable();
                rh.setValue("execid", execid);
                rh.setValue("taskid", taskid);
                rh.setValue("code", String.valueOf(0));
                rh.setValue("description", desc);
                ft.m_parm = rh;
                m_kernal.m_shell.send(ft, srcAgent, srcMach);
            }
            ts.m_state = 8;
        }
    }


    /*
     *  Scheduler delete process
     */
    private void handleSchedDelete(asysTransState ts)
    {
        int idays = 0;
        String listFileName = "";
        int totalCnt = 0;
        // Used when "bundlesize" is absent or not a number. A value of 0 would make the modulo
        // below throw ArithmeticException, and the catch block reports that to the scheduler.
        int bundleCnt = 10;

        asysParmHashtable p = (asysParmHashtable)ts.m_parm;
        p.getValue("dtype");
        String execid = p.getValue("execid");
        String taskid = p.getValue("taskid");
        String srcMach = p.getValue("smach");
        String srcAgent = p.getValue("sagent");
        String filePath = p.getValue("filepath");
        String startElementid = p.getValue("startelementid");
        String endElementid = p.getValue("endelementid");
        String generalData = p.getValue("generaldata");
        String bundleSize = p.getValue("bundlesize");
        String listDir = p.getValue("listdir");

        if (bundleSize != null && bundleSize.length() > 0)
                try {bundleCnt = Integer.parseInt(bundleSize);} catch(Exception zz) {}
        // A file path of one character or less is ignored. The range search runs only when both
        // element ids and the general data are each longer than one character, and it returns the
        // name of the file it wrote.
        if(filePath != null && filePath.length() > 1) {
                     listFileName = filePath;
        }
        else if(startElementid != null && endElementid != null && generalData != null &&
            startElementid.length() > 1 && endElementid.length() > 1 && generalData.length() >1) {
              listFileName = m_cmdUserIndex.handleSearchShcedDelete(ts, generalData, startElementid, endElementid, listDir);
        }

        // The command has to be re-processed
        if (ts.m_state == 1) return;

        if (listFileName != null && !listFileName.equalsIgnoreCase("")) {
            BufferedReader br = null;
            // Cleared at the start of each run, so a stop request that arrived before this point
            // has no effect on this run.
            schedStopFlag  = false;
            try {
                br = new BufferedReader(new FileReader(listFileName));
                String line = "";
                String lastEid = "";
                asysParmList plist = new asysParmList();
                // Each line is taken as one element id as it stands; the loop ends at end of file
                // or when schedStopFlag is set.
                while((line = br.readLine()) != null && !schedStopFlag) {

                    int whileCount = 0;
                    asysParmHashtable elem = new asysParmHashtable();
                    lastEid = line;
                    elem.setValue("eid", line);
                    plist.add(elem);
                    totalCnt++;
                    // Creates bundles of listsize bundleCnt for processing
                    if(totalCnt % bundleCnt == 0) {
                        asysTransact t = m_kernal.m_shell.newTransact(asysCmnd.DATA_ENGINECMD, 2);
                        t.m_user = "$$00$$";
                        t.m_authCode = "$$00$$";
                        t.m_id = m_ourId;
                        asysParmHashtable p1 = new asysParmHashtable();
                        p1.m_id = m_ourId;
                        p1.m_subCmd = asysCmnd.NATIVE_SCHED_DELELEMENT;
                        p1.setValue("execid", execid);
                        p1.setValue("taskid", taskid);
                        p1.setValue("smach", srcMach);
                        p1.setValue("count", Integer.toString(totalCnt));
                        p1.setValue("sagent", srcAgent);
                        p1.setValue("lasteid", lastEid);
                        t.m_parm = p1;
                        t.m_data = plist;
                        // The flag is cleared before sending, and this thread then blocks, polling
                        // once a second, until the flag is set or more than 1000 polls have
                        // passed.
                        schedDeleteContinueFlag = false;
                        m_kernal.m_shell.send(t, "DATA", "");
                        // Wait for the response
                        while(schedDeleteContinueFlag == false) {
                            Thread.sleep(1000L);
                            whileCount++;
                            if(whileCount > 1000)  schedDeleteContinueFlag = true;
                        }
                        // A new list starts the next bundle, so later lines are not added to the
                        // list attached to the transaction already sent.
                        plist = new asysParmList();
                    }
                }
                // Last bundle
                asysTransact t = m_kernal.m_shell.newTransact(asysCmnd.DATA_ENGINECMD, 2);
                t.m_user = "$$00$$";
                t.m_authCode = "$$00$$";
                t.m_id = m_ourId;
                asysParmHashtable p1 = new asysParmHashtable();
                p1.m_id = m_ourId;
                p1.m_subCmd = asysCmnd.NATIVE_SCHED_DELELEMENT;
                p1.setValue("execid", execid);
                p1.setValue("taskid", taskid);
                p1.setValue("smach", srcMach);
                p1.setValue("count", Integer.toString(totalCnt));
                p1.setValue("sagent", srcAgent);
                p1.setValue("lasteid", lastEid);
                t.m_parm = p1;
                t.m_data = plist;
                schedStopFlag  = true;
                m_kernal.m_shell.send(t, "DATA", "");
            } catch(Exception e) {
                // On any failure, the exception message is logged, then reported to the scheduler
                // as the description with code 0, and the method returns at state 8; the finally
                // block still closes the reader.
                m_kernal.m_shell.m_compLog.logMessage(6815,
                        "handleSchedDelete Exception %1 ",
                        e.getMessage(), "");
                e.printStackTrace();
                // Report the exception to the scheduler and return
                String desc = e.getMessage();
                asysTransact ft = m_kernal.m_shell.newTransact(asysCmnd.SCHED_FINISHED, 1);
                asysParmHashtable rh = new asysParmHashtable();
                rh.setValue("execid", execid);
                rh.setValue("taskid", taskid);
                rh.setValue("code", String.valueOf(0));
                rh.setValue("description", desc);
                ft.m_parm = rh;
                m_kernal.m_shell.send(ft, srcAgent, srcMach);
                ts.m_state = 8;
                return;
            } finally {
                try {
                    if(br != null) br.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            ts.m_state = 8;
        }
        else {
            // Reached when no list file name was produced; as with the recycle bin, a notice is
            // sent only when both scheduler ids are present.
            String desc = "There are no delete elements to empty out of the " + m_ourId + " handleSchedDelete.";
            if (execid != null && execid.length() > 0 && taskid != null && taskid.length() > 0) {
                asysTransact ft = m_kernal.m_shell.newTransact(asysCmnd.SCHED_FINISHED, 1);
                asysParmHashtable rh = new asysParmHashtable();
                rh.setValue("execid", execid);
                rh.setValue("taskid", taskid);
                rh.setValue("code", String.valueOf(0));
                rh.setValue("description", desc);
                ft.m_parm = rh;
                m_kernal.m_shell.send(ft, srcAgent, srcMach);
            }
            ts.m_state = 8;
        }
    }

    /**
     * Answers a named status query: "oppage" returns the operator servlet path, "counters" the
     * statistics, "config" the five pool names, and "idxbkp" one status per running index backup.
     * Any other name returns null.
     */
    public asysParmBase handleStatus(asysParmBase priv)
    {
        asysParmNameValue in = (asysParmNameValue)priv;
        if (in.m_name.equals("oppage"))
        {
            return new asysParmNameValue("/servlet/asyservlets.asysOperDataNative", "");
        }
        else if (in.m_name.equals("counters"))
        {
            asysParmList l = new asysParmList();
            m_stats.makeList(l);
            return l;
        }
        else if (in.m_name.equals("config"))
        {
            asysParmList l = new asysParmList();
            asysParmNameValue row = new asysParmNameValue("Instance Database", m_dbPool);
            l.add(row);
            row = new asysParmNameValue("Element Class Definitions", m_dbPool_EClass);
            l.add(row);
            row = new asysParmNameValue("Index/Field Definitions", m_dbPool_Index);
            l.add(row);
            row = new asysParmNameValue("Content/Storage Definitions", m_dbPool_Content);
            l.add(row);
            row = new asysParmNameValue("Domain Definitions", m_dbPool_Network);
            l.add(row);
            return l;
        }
        if (in.m_name.equals("idxbkp"))
        {
            asysParmList pl = new asysParmList();
            // With no backup processes, an empty list is returned rather than null.
            if (m_cmdIndexBackup.m_archiveBkpProcs != null
                && m_cmdIndexBackup.m_archiveBkpProcs.size() > 0)
            {
                Enumeration em = m_cmdIndexBackup.m_archiveBkpProcs.elements();
                while (em.hasMoreElements())
                {
                    asysArchiveBackup ab = (asysArchiveBackup)em.nextElement();
                    pl.add(ab.getStatus());
                }
            }
            return pl;
        }
        return null;
    }

    /**
     * Checks access for one element. For the "ACL" security class, the token is keyed by element
     * id. A missing token returns false; if an ACL is found, it is added as a token and the state
     * is set to 7, and if none is found the state is left unchanged. For any other class, the
     * token is keyed by class name: a missing token is requested at state 7 and false is returned,
     * and an existing token returns its m_accessAuth.
     */
    public boolean beenAuthorized(asysTransState ts, String eid, String uSClass, String access)
    {
        boolean ret = true;

        if (uSClass.equals("ACL"))
        {
            if (ts.m_auth.getAccessToken(eid, access) == null)
            {
                ret = false;
                asysACL acl = m_cmdUserAcl.getACL(ts, eid);
                if (acl != null)
                {
                    ts.m_auth.addAccessToken(eid, access, acl);
                    ts.m_state = 7;
                }
            }
        }
        else
        {
            asysTransState.authToken at = ts.m_auth.getAccessToken(uSClass, access);
            if (at == null)
            {
                ts.m_auth.addAccessToken(uSClass, access);
                ts.m_state = 7;
                ret = false;
            }
            else ret = at.m_accessAuth;
        }
        return ret;
    }

    /**
     * Looks up the element's security class and delegates to beenAuthorized; an element that
     * cannot be found returns false, and the error text is dropped.
     */
    public boolean beenAuthorizedElement(asysTransState ts, String eid, String access)
    {
        StringBuffer err = new StringBuffer();
        nativeCmdUsrElement.cElement e = m_cmdUserElement.getElementRecord(ts, eid, err);
        if (e == null) return false;
        return beenAuthorized(ts, eid, e.m_userSClass, access);
    }

    /**
    *   Called to filter results.
    */
    public void  filterResults(Connection con, asysTransState ts, asysParmResult res, String access)
    {
        /*
        *   The interface does not require the initial cache of any ACL definitions.  This code is
        *   provided for future use if it is desirable to cache the ACL definitions for every query.
        */
        Hashtable acls = null;
        for (int i=0; i < res.count(); i++)
        {
            asysParmVector row = res.get(i);
            // If the ACL user security class is found, then a cache of the ACL definitions is maintained for this result
            // in order to post-process (filter) the results
            if (row.get(1).equals("ACL"))
            {
                if (acls == null) acls = new Hashtable();
                asysACL acl = m_cmdUserAcl.getACL(ts, nativeCmdUsrElement.convertExternalId(row.get(0)));
                if (acl == null) break;
                acls.put(row.get(0), acl);
            }
        }
        ts.m_resData = res;
        ts.m_auth.addFilterResToken(access, acls);
        ts.m_state = 7;
    }

    /**
    * This method is called to get an entity class definition.
    * @param ts the current agent transaction state
    * @param eclass the entity class id
    * @param err the error message from an error occurring calling this method
    * @return the entity class snapshot
    */
    public eclassSnapshot getEClassSnapshot(asysTransState ts, String eclass, StringBuffer err)
    {
        Object con = ts.m_db.getCon(m_dbPool_EClass);
        eclassSnapshot ret = m_eClasses.getSnapshot(con, eclass, err);
        // A null snapshot with no error text means the definition still has to be loaded through
        // the element class pool: state 1 and m_needPool ask for that pool, and the transaction is
        // processed again. A null with error text becomes an error response at state 8.
        if (ret == null && err.length() == 0)
        {
            // The entity class definition has not been loaded yet, the single connection to the
            // entity class pool will need to be grabbed...
            ts.m_state = 1;
            ts.m_db.m_needPool = m_dbPool_EClass;
        }
        else if (ret == null)
        {
            // An error occurred preparing or selecting the SQL
            ts.m_resRcode = 3;
            ts.m_resReason = 6700;
            ts.m_resDefMsg = "Error accessing the entity class tables (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
        }
        return ret;
    }

    /**
     * Returns the same transaction object, changed in place: for compound sub-commands with saved
     * private data, the original parameters, data and command replace the current ones. The log
     * message uses the sub-command read before that restore.
     */
    public asysTransact resetTrans(asysTransState ts)
    {
        asysTransact t = ts.m_trans;
        asysParmHashtable p = (asysParmHashtable)t.m_parm;
        // Compound transactions get their original parameters, data and command restored
        if (p.m_subCmd >= asysCmnd.NATIVE_USR_COMPOUNDSTART
            && p.m_subCmd < asysCmnd.NATIVE_USR_COMPOUNDEND)
        {
            nativeTrans nt = (nativeTrans)ts.getPrivate("trans");
            if (nt != null)
            {
                t.m_parm = nt.m_orgParms;
                t.m_data = nt.m_orgData;
                t.m_cmd = nt.m_orgCmd;
            }
        }
        m_kernal.m_shell.m_compLog.logMessage(6815,
            "The transaction %1 was reset due to a database lost connection or deadlock.",
            Integer.toString(p.m_subCmd), "");
        return t;
    }

    /**
    * All of these methods reaarange the list in a sorted order, for the volume,
    * and re-order the items beased on there volume so most if not all puts/deletes are batached together
    */
    public Vector sortBatchItem(Vector list)
    {
        int cnt = list.size();
        Vector res = new Vector(cnt);
        Vector sorted = new Vector(cnt);
        for (int i=0; i < cnt; i++)
        {
            nativeTrans.batchItem bi = (nativeTrans.batchItem)list.elementAt(i);
            sorted.add(bi.m_putVol);
        }
        Collections.sort(sorted);
        int prevPos = -1;
        String lastVol = "";
        for (int i=0; i < sorted.size(); i++)
        {
            String volumeId = (String)sorted.elementAt(i);
            if (i == 0) lastVol = volumeId;
            // A change of volume restarts the search from the beginning of the list; a match is
            // always found, because every sorted id came from the list.
            if (lastVol.equals(volumeId) == false) prevPos = -1;
            // Check all items from the original unsorted list...
            for (int j=0; j < list.size(); j++)
            {
                nativeTrans.batchItem bi = (nativeTrans.batchItem)list.elementAt(j);
                if (volumeId.equals(bi.m_putVol) && prevPos < j)
                {
                    res.add(bi);
                    prevPos = j;
                    lastVol = bi.m_putVol;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Same ordering as sortBatchItem, keyed on each delete location's target volume.
     */
    public Vector sortDeleteLoc(Vector list)
    {
        int cnt = list.size();
        Vector res = new Vector(cnt);
        Vector sorted = new Vector(cnt);
        for (int i=0; i < cnt; i++)
        {
            nativeTrans.DeleteLoc dl = (nativeTrans.DeleteLoc)list.elementAt(i);
            sorted.add(dl.m_targetVol);
        }
        Collections.sort(sorted);
        int prevPos = -1;
        String lastVol = "";
        for (int i=0; i < sorted.size(); i++)
        {
            String volumeId = (String)sorted.elementAt(i);
            if (i == 0) lastVol = volumeId;
            if (lastVol.equals(volumeId) == false) prevPos = -1;
            for (int j=0; j < list.size(); j++)
            {
                nativeTrans.DeleteLoc dl = (nativeTrans.DeleteLoc)list.elementAt(j);
                if (volumeId.equals(dl.m_targetVol) && prevPos < j)
                {
                    res.add(dl);
                    prevPos = j;
                    lastVol = dl.m_targetVol;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Same ordering as sortBatchItem, keyed on each content location's volume id.
     */
    public Vector sortContentLoc(Vector list)
    {
        int cnt = list.size();
        Vector res = new Vector(cnt);
        Vector sorted = new Vector(cnt);
        for (int i=0; i < cnt; i++)
        {
            nativeTrans.ContentLoc cl = (nativeTrans.ContentLoc)list.elementAt(i);
            sorted.add(cl.m_volumeId);
        }
        Collections.sort(sorted);
        int prevPos = -1;
        String lastVol = "";
        for (int i=0; i < sorted.size(); i++)
        {
            String volumeId = (String)sorted.elementAt(i);
            if (i == 0) lastVol = volumeId;
            if (lastVol.equals(volumeId) == false) prevPos = -1;
            for (int j=0; j < list.size(); j++)
            {
                nativeTrans.ContentLoc cl = (nativeTrans.ContentLoc)list.elementAt(j);
                if (volumeId.equals(cl.m_volumeId) && prevPos < j)
                {
                    res.add(cl);
                    prevPos = j;
                    lastVol = cl.m_volumeId;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Same ordering as sortBatchItem, keyed on column 1 of each row; the rows themselves are
     * returned in a Vector.
     */
    public Vector sortAsysParmList(asysParmList pl)
    {
        int cnt = pl.count();
        Vector res = new Vector(cnt);
        Vector sorted = new Vector(cnt);
        for (int i=0; i < cnt; i++)
        {
            asysParmVector row = (asysParmVector)pl.get(i);
            sorted.add(row.get(1));
        }
        Collections.sort(sorted);
        int prevPos = -1;
        String lastVol = "";
        for (int i=0; i < sorted.size(); i++)
        {
            String volumeId = (String)sorted.elementAt(i);
            if (i == 0) lastVol = volumeId;
            if (lastVol.equals(volumeId) == false) prevPos = -1;
            for (int j=0; j < pl.count(); j++)
            {
                asysParmVector row = (asysParmVector)pl.get(j);
                String volId = row.get(1);
                if (volumeId.equals(volId) && prevPos < j)
                {
                    res.add(row);
                    prevPos = j;
                    lastVol = volId;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Returns only the keys in ascending order; every key must be a String, or the cast fails.
     */
    public Vector sortHashtable(Hashtable hash)
    {
        Vector res = new Vector(hash.size());
        Enumeration e = hash.keys();
        while (e.hasMoreElements())
        {
            String volid = (String) e.nextElement();
            res.add(volid);
        }
        Collections.sort(res);
        return res;
    }

    /**
     * Background loop that waits m_reserveVolumeIter seconds, then runs a volume inspection unless
     * one is already running. In batch update mode, it gets a content pool connection and releases
     * it with 1 after a failed inspection or 0 after a successful one; otherwise it calls the
     * inspection without a connection.
     */
    class inspectorThread implements Runnable
    {
        /**
         * Set by stop; the loop checks it both before and after each wait.
         */
        private boolean m_terminate = false;

        public void run()
        {
            while (m_terminate == false)
            {
                waitTime();
                // Checking again after the wait means a stop that woke the thread does not trigger
                // one more pass, since stop has already run one.
                if (m_terminate == false)
                {
                    long currentTime = asysAgentData.getCurrentTimeMillis();
                    // A pass is skipped while the volume cache reports an inspection in progress,
                    // so passes do not overlap.
                    if (m_volumes.m_isInspectorRunning == false)
                    {
                        if (asysAgentData.m_batchUpdate)
                        {
                            StringBuffer sb = new StringBuffer();
                            // A missing connection is logged with the pool name and the error
                            // text, and the pass is skipped until the next wait ends.
                            Object con = m_kernal.getConnect(m_dbPool_Content, sb);
                            if (con != null)
                            {
                                boolean res = m_volumes.callInspectationWithUpdate(con, currentTime, asysAgentData.m_reserveVolumeLimit, sb);
                                if (res == false)
                                {
                                    m_kernal.m_shell.m_compLog.logMessage(6704,
                                        "Error accessing the volume definition tables (%1).",
                                        sb.toString(), "");
                                    m_kernal.releaseConnect(m_dbPool_Content, con, 1);
                                }
                                else
                                {
                                    m_kernal.releaseConnect(m_dbPool_Content, con, 0);
                                }
                            }
                            else
                            {
                                m_kernal.m_shell.m_compLog.logMessage(6410,
                                    "An error occurred committing database data to a connection in pool %1.  JDBC Return (%2).",
                                    m_dbPool_Content, sb.toString());
                            }
                        }
                        else
                        {
                            m_volumes.callInspectation(currentTime, asysAgentData.m_reserveVolumeLimit);
                        }
                    }
                }
            }
        }

        /**
         * Synchronized so that wait holds the monitor; it returns after the interval, on notify
         * from stop, or on an interrupt, which is ignored. An interval of 0 calls wait(0), which
         * waits until notified.
         */
        private synchronized void waitTime()
        {
            try
            {
                wait(asysAgentData.m_reserveVolumeIter * 1000L);
            }
            catch(Exception e) {}
        }

        /**
         * Runs one final inspection on the caller's thread, whether or not an inspection is
         * already in progress. It then sets m_terminate and calls notify, which wakes the loop if
         * it is waiting; a loop busy in a pass sees m_terminate at its next check. Because
         * waitTime releases the monitor while waiting, this synchronized method can enter.
         */
        public synchronized void stop()
        {
            long currentTime = asysAgentData.getCurrentTimeMillis();
            if (asysAgentData.m_batchUpdate)
            {
                StringBuffer sb = new StringBuffer();
                Object con = m_kernal.getConnect(m_dbPool_Content, sb);
                if (con != null)
                {
                    boolean res = m_volumes.callInspectationWithUpdate(con, currentTime, asysAgentData.m_reserveVolumeLimit, sb);
                    if (res == false)
                    {
                        m_kernal.m_shell.m_compLog.logMessage(6704,
                            "Error accessing the volume definition tables (%1).",
                            sb.toString(), "");
                        m_kernal.releaseConnect(m_dbPool_Content, con, 1);
                    }
                    else
                    {
                        m_kernal.releaseConnect(m_dbPool_Content, con, 0);
                    }
                }
                else
                {
                    m_kernal.m_shell.m_compLog.logMessage(6410,
                        "An error occurred committing database data to a connection in pool %1.  JDBC Return (%2).",
                        m_dbPool_Content, sb.toString());
                }
            }
            else
            {
                m_volumes.callInspectation(currentTime, asysAgentData.m_reserveVolumeLimit);
            }
            m_terminate = true;
            this.notify();
        }
    }
}
