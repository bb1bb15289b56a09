/*
 * Carries out client and internal requests against one workflow process instance: reading its
 * attributes, changing its state, checking activities out and in, applying field changes, handling
 * timer deadlines and answering subprocess parameter requests. Each handler first fills whatever
 * parts of the shared prodProcInstCache it needs, using the m_haveX flag or the matching getX
 * loader. Handlers that change the instance collect SQL in a dbDynamic and queue, check-hint,
 * state-change and event notices in separate buckets, then hand them all to commitUpdates.
 * commitUpdates runs the SQL and sends the notices only if the SQL succeeds; on failure it drops
 * this object from the processor cache so the next call reloads from the tables. Client requests
 * are answered through m_env.respond; internal transInternalProc requests are answered through
 * m_env.procRespond.
 */
package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.dbDynamic;
import com.melrelix.agents.process.transInternalProc;
import com.melrelix.agents.process.transInternalQueue;
import com.melrelix.agents.process.transInternalSub;
import com.melrelix.agents.process.transInternalTime;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asys.asysUsrIndex;
import com.melrelix.apis.process.asysAdmLiteralParser;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One object of this class fronts one process instance inside its prodProcessor. Every handler
 * relies on the lazy-load idiom "!m_data.m_haveX && !m_data.getX(t)": the loader runs only when
 * that part is not cached yet, and the handler returns at once if the loader reports false.
 * Handlers that change the in-memory state before the database commit rely on removeFromCache
 * after any failure, because the cache may no longer match the tables.
 */
public class prodProcInst {

    /** set attributes in process instance */
    private static final int ATTRSET = 1;
    /** delete attributes from a process instance */
    private static final int ATTRDEL = 2;

    /** process instance states */
    public static final int READY = 1;
    /**
     * These values are compared with m_data.m_state and written to the instance table's State and
     * the activity table's MasterState. Suspend is accepted only from READY and resume only from
     * SUSPENDED. Terminate is accepted from any state except TERMINATED. continueProc moves the
     * instance to COMPLETED once every activity has exited.
     */
    public static final int SUSPENDED = 2;
    public static final int COMPLETED = 3;
    public static final int TERMINATED = 4;

    /** types of attribute information to return for a process instance */
    public static final int PROCINST_ATTRS_GENERAL = 1;
    /**
     * handleGetInstAttrs reads these from the "type" parameter. Each base selector N has a twin
     * N+4 that forces a reload from the tables even when that part is already cached. For example,
     * 2 returns the cached model fields, while 6 reloads them first and then returns them.
     */
    public static final int PROCINST_ATTRS_DATA = 2;
    public static final int PROCINST_ATTRS_EXDATA = 3;
    public static final int PROCINST_ATTRS_ATTACH = 4;
    public static final int PROCINST_ATTRS_GENERAL_WREFRESH = 5;
    public static final int PROCINST_ATTRS_DATA_WREFRESH = 6;
    public static final int PROCINST_ATTRS_EXDATA_WREFRESH = 7;
    public static final int PROCINST_ATTRS_ATTACH_WREFRESH = 8;

    /** types of attribute information to return for an activity instance */
    public static final int ACTINST_ATTRS_GENERAL = 1;
    /**
     * handleGetActInstAttrs uses this selector to look up the exception record attached to the
     * given activity instance ID, rather than the activity instance itself.
     */
    public static final int ACTINST_ATTRS_EXPT = 2;

    /** action values */
    public static final String WIATTRNAME_ACTION = "ACTION";
    /**
     * Name of the request parameter that carries the exception reason text. It is read only in the
     * EXPT branch of handleCheckinAct and is passed unchanged to actException.
     */
    public static final String WIATTRNAME_EXPTREASON = "EXPTREASON";
    /**
     * Values accepted in the ACTION parameter by handleCheckinAct and handleTestCheckinAct. A
     * missing value, or any value not listed here, is treated as an ordinary checkin of field
     * values.
     */
    public static final String WIATTRCTRL_COMPLETE = "COMPLETE";
    public static final String WIATTRCTRL_UNCHECK = "UNCHECK";
    public static final String WIATTRCTRL_EXPT = "EXPT";
    public static final String WIATTRCTRL_EXPTRETRY = "EXPTRETRY";
    public static final String WIATTRCTRL_EXPTSKIP = "EXPTSKIP";

    /** ways a process instance might be created */
    public static final int PROCINST_CREATE_USER = 0;
    public static final int PROCINST_CREATE_SUBPROC = 1;

    /** environment for the wfists product */
    private asysAgentProcess m_env;
    /** process description for this instance */
    public prodProcessor m_proc;
    /** in-memory process instance data; this might be updated on-demand */
    public prodProcInstCache m_data;
    /** formatted date support */
    private SimpleDateFormat m_formatter;

    /**
     * Initializes a process instance.  This only sets member variables.
     * @param env wfists product environment
     * @param proc the process
     */
    public prodProcInst(asysAgentProcess env, prodProcessor proc) {
        // The two constructors differ only in whether an element ID is handed to the cache. The
        // cache also gets a back reference to this object, so the cache and its owner always point
        // at each other.
        m_env = env;
        m_proc = proc;
        m_data = new prodProcInstCache(env, proc, this);
        // The pattern comes from the environment's configured date format. The formatter is used
        // only to render the start time in the general attribute list.
        m_formatter = new SimpleDateFormat(m_env.m_dateFormat);
    }

    /**
     * Initializes a process instance.  This only sets member variables.
     * @param env wfists product environment
     * @param proc the process
     * @param eid the process instance ID
     */
    public prodProcInst(asysAgentProcess env, prodProcessor proc, String eid) {
        m_env = env;
        m_proc = proc;
        m_data = new prodProcInstCache(env, proc, this, eid);
        m_formatter = new SimpleDateFormat(m_env.m_dateFormat);
    }

    /*** PUBLIC METHODS ************************************************** */

    /******************************************************************************
     * <p>Sends back a selected list of instance attributes.
     *	
     * @param t the transaction request
     * @param p the transaction parameters; the instance is the procInstId
     *
     *****************************************************************************/
    public void handleGetInstAttrs(asysTransact t, asysParmHashtable p) {
        // A value that is not numeric makes parseInt throw NumberFormatException before any branch
        // runs. A numeric value matching no selector falls through to the final error response.
        int type = Integer.parseInt(p.getValue("type"));
        if (type == PROCINST_ATTRS_GENERAL
                || type == PROCINST_ATTRS_GENERAL_WREFRESH) {
            // Because of short-circuit evaluation, getGeneralInfo runs only when basic state is
            // not cached or a refresh was asked for. If it reports false, the method returns
            // without building a result.
            if ((!m_data.m_haveBasicState
                    || type == PROCINST_ATTRS_GENERAL_WREFRESH)
                    && !m_data.getGeneralInfo(t)) {
                return;
            }
            // Activity instances are loaded only when they are missing. A GENERAL_WREFRESH request
            // reloads the general information but keeps any cached activity list.
            if (!m_data.m_haveActs && !m_data.getActInstances(t)) {
                return;
            }
            // Each record is a (key, value, label) triple. Built-in attributes use $-wrapped keys
            // so that they cannot clash with model field IDs, which the DATA branch uses as keys.
            asysParmResult res = new asysParmResult();
            asysParmVector rec = new asysParmVector();
            rec.setValues("$ID$", m_data.m_elementId, "ProcInstId");
            res.add(rec);
            rec = new asysParmVector();
            rec.setValues("$DESCR$", m_data.m_descr, "Description");
            res.add(rec);
            rec = new asysParmVector();
            // Priority comes from getPriority() on the cache rather than from a stored field, so
            // the value reflects whatever the cache computes at this moment.
            rec.setValues("$PRI$", Integer.toString(m_data.getPriority()),
                    "Priority");
            res.add(rec);
            rec = new asysParmVector();
            rec.setValues("$STATE$", Integer.toString(m_data.m_state), "State");
            res.add(rec);
            rec = new asysParmVector();
            rec.setValues("$CREATEMETHOD$",
                    Integer.toString(m_data.m_createMethod), "Create Method");
            res.add(rec);
            rec = new asysParmVector();
            rec.setValues("$CREATEDATA$", m_data.m_createData, "Create Data");
            res.add(rec);
            rec = new asysParmVector();
            rec.setValues("$RESPONSESTATE$",
                    Integer.toString(m_data.m_responseState), "Response State");
            res.add(rec);
            rec = new asysParmVector();
            // m_startTime is held in seconds, while Date expects milliseconds, hence the multiply
            // by 1000L. The long literal keeps the product from overflowing an int: a start time
            // of 90 becomes 90000 ms.
            rec.setValues("$STARTTIME$",
                    m_formatter.format(new Date(m_data.m_startTime * 1000L)),
                    "Start Time");
            res.add(rec);
            rec = new asysParmVector();
            // Definition ID and revision come from the process description that owns this
            // instance, not from the instance cache.
            rec.setValues("$DEFID$", m_proc.m_procId, "Definition ID");
            res.add(rec);
            rec = new asysParmVector();
            rec.setValues("$DEFREV$", m_proc.m_rev, "Definition Revision");
            res.add(rec);
            // The result replaces the request's data, and respond sends the same transaction
            // object back to the requester.
            t.m_data = res;
            m_env.respond(t);
        } else if (type == PROCINST_ATTRS_DATA
                || type == PROCINST_ATTRS_DATA_WREFRESH) {
            // Model field values are refreshed through getGeneralInfo, the same loader as the
            // general attributes, but the cache flag tested here is m_haveFlds.
            if ((!m_data.m_haveFlds || type == PROCINST_ATTRS_DATA_WREFRESH)
                    && !m_data.getGeneralInfo(t)) {
                return;
            }
            asysParmResult res = new asysParmResult();
            // m_flds and m_fldDescrs on the model are parallel vectors indexed together, so output
            // follows the model's field order. A model field with no instance value is sent as an
            // empty string rather than left out. For example, with fields A,B and only A set, the
            // result is A=value and B="".
            for (int i = 0; i < m_proc.m_model.m_flds.size(); i++) {
                String fldId = (String) m_proc.m_model.m_flds.elementAt(i);
                String fldDescr = (String) m_proc.m_model.m_fldDescrs
                        .elementAt(i);
                String val = (String) m_data.m_flds.get(fldId);
                if (val == null)
                    val = "";
                asysParmVector rec = new asysParmVector();
                rec.setValues(fldId, val, fldDescr);
                res.add(rec);
            }
            t.m_data = res;
            m_env.respond(t);
        } else if (type == PROCINST_ATTRS_EXDATA
                || type == PROCINST_ATTRS_EXDATA_WREFRESH) {
            // Extended fields are the instance fields not necessarily declared in the model. They
            // are loaded by getExFields into m_exFlds, a Hashtable.
            if ((!m_data.m_haveExFlds || type == PROCINST_ATTRS_EXDATA_WREFRESH)
                    && !m_data.getExFields(t)) {
                return;
            }
            asysParmResult res = new asysParmResult();
            Enumeration e = m_data.m_exFlds.keys();
            while (e.hasMoreElements()) {
                String fld = (String) e.nextElement();
                String val = (String) m_data.m_exFlds.get(fld);
                if (val == null)
                    val = "";
                asysParmVector rec = new asysParmVector();
                rec.setValues(fld, val, "");
                res.add(rec);
            }
            // Hashtable enumeration order is unspecified, so the records are sorted before the
            // reply is sent. This gives the same key order for the same field set on every call.
            res.sort(0);
            t.m_data = res;
            m_env.respond(t);
        } else if (type == PROCINST_ATTRS_ATTACH
                || type == PROCINST_ATTRS_ATTACH_WREFRESH) {
            if ((!m_data.m_haveAttachments || type == PROCINST_ATTRS_ATTACH_WREFRESH)
                    && !m_data.getAttachments(t)) {
                return;
            }
            asysParmResult res = new asysParmResult();
            // m_attachIds and m_attachDescrs are parallel vectors. The description is used both as
            // the record value and as its label.
            for (int i = 0; i < m_data.m_attachIds.size(); i++) {
                String fld = (String) m_data.m_attachIds.elementAt(i);
                String val = (String) m_data.m_attachDescrs.elementAt(i);
                asysParmVector rec = new asysParmVector();
                rec.setValues(fld, val, val);
                res.add(rec);
            }
            t.m_data = res;
            m_env.respond(t);
        } else
            m_env.respond(t, 3, 5073,
                    "Invalid process instance attribute filter.", "", "");
    }

    /******************************************************************************
     * <p>Processes a suspend command.
     *	
     * @param t the transaction request
     * @param p the transaction parameters; the instance is the procInstId
     *
     *****************************************************************************/
    public void handleProcInstSuspend(asysTransact t, asysParmHashtable p) {
        // One error buffer is shared by the authority check and by commitUpdates, so any text
        // either of them appends ends up in the same place.
        StringBuffer err = new StringBuffer();
        // The privilege is checked before anything is loaded, so a refused request causes no table
        // reads.
        if (!m_proc.checkUserAuthority("WFUSER_SUSPEND", t.m_user,
                t.m_pswd, t.m_authCode, err)) {
            m_env.respond(t, 3, 5044,
                    "The user %1 does not have a required privilege on process %2.",
                    t.m_user, m_proc.m_procId);
            return;
        }
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(t))
            return;
        if (!m_data.m_haveActs && !m_data.getActInstances(t))
            return;
        // Only a READY instance may be suspended. In any other state the reply quotes the current
        // state number, for example 3 for an instance that has already completed.
        if (m_data.m_state != prodProcInst.READY) {
            m_env.respond(t, 3, 5044,
                    "The process instance is in the wrong state (%1) to change state.",
                    Integer.toString(m_data.m_state), "");
            return;
        }
        // These buckets only collect work: dyn holds SQL, qNotify new-ready notices, tNotify
        // check-hint changes, sNotify state changes and eNotify events. Nothing in them takes
        // effect until commitUpdates. qNotify stays empty in this handler.
        dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
        transInternalQueue qNotify = new transInternalQueue();
        transInternalTime tNotify = new transInternalTime(m_data.m_elementId);
        transInternalSub sNotify = new transInternalSub();
        postEvents eNotify = new postEvents(m_proc.m_events, this);
        prodActHist hist = new prodActHist(m_env, this);
        // The history record is written into dyn so it is persisted with the state change, and it
        // is also added to the cache so later audits in this session see it without a reload.
        hist.newFromProc(dyn, this, 4, t.m_user,
                "Process instance suspended");
        m_data.addHist(hist);
        String sql;
        // addStatement fills the %d/%a markers in order. Here they are the table name, the new
        // state and the instance element ID, so the instance row and all of its activity rows
        // change together in one batch.
        sql = "update " + m_env.m_prefix + "%d set State=%d where ElementId=%a";
        dyn
                .addStatement(sql, m_proc.m_instTable,
                        Integer.toString(prodProcInst.SUSPENDED),
                        m_data.m_elementId);
        sql = "update " + m_env.m_prefix
                + "%d set MasterState=%d where ProcInstId=%a";
        dyn.addStatement(sql, m_proc.m_actTable, Integer
                .toString(prodProcInst.SUSPENDED), m_data.m_elementId);
        transInternalQueue remNotify = new transInternalQueue();
        // Each activity with a pending check hint gets its hint set to 0. handleTimeout acts only
        // on hints greater than 0, so the timer stops firing for this instance while it is
        // suspended.
        for (int i = 0; i < m_data.m_acts.size(); i++) {
            prodActInst ainst = (prodActInst) m_data.m_acts.elementAt(i);
            if (ainst.m_checkHint > 0) {
                tNotify.addCheckHintUpdate(ainst.m_actInstId, 0);
            }
            // add remove notify if READY or CHECKEDOUT
            if (ainst.m_state == prodActInst.READY
                    || ainst.m_state == prodActInst.RESERVE) {
                remNotify.addRemAct(ainst.m_actInstId);
            }
        }
        // The queue removals are sent here, before commitUpdates executes the SQL, so they go out
        // whatever the database outcome is.
        remNotify.sendQueueRemUpdate(m_env, m_proc.m_procId, m_proc.m_rev);
        // The cache is moved to SUSPENDED before the commit. If the commit fails, commitUpdates
        // evicts this object so the stale state is not reused.
        m_data.m_state = prodProcInst.SUSPENDED;
        // setStateChangeActs fills sNotify from the cached activities. commitUpdates sends those
        // state changes only after the SQL succeeds.
        m_data.setStateChangeActs(sNotify);
        eNotify.add(postEvents.EVT_PROCSUSPEND, null);
        commitUpdates(t, dyn, qNotify, tNotify, sNotify, eNotify, err);
    }

    /******************************************************************************
     * <p>Processes a resume command.
     *	
     * @param t the transaction request
     * @param p the transaction parameters
     *
     *****************************************************************************/
    public void handleProcInstResume(asysTransact t, asysParmHashtable p) {
        StringBuffer err = new StringBuffer();
        // Resuming is guarded by the same privilege name as suspending, so any user who may
        // suspend may also resume.
        if (!m_proc.checkUserAuthority("WFUSER_SUSPEND",
                t.m_user, t.m_pswd, err)) {
            m_env
                    .respond(
                            t,
                            3,
                            5044,
                            "The user %1 does not have a required privilege on process %2.",
                            t.m_user, m_proc.m_procId);
            return;
        }
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(t))
            return;
        if (!m_data.m_haveActs && !m_data.getActInstances(t))
            return;
        // Only a SUSPENDED instance may be resumed. A READY instance is rejected here as well,
        // with its state number in the message.
        if (m_data.m_state != prodProcInst.SUSPENDED) {
            m_env.respond(t, 3, 5044,
                    "The process instance is in the wrong state (%1) to change state.",
                    Integer.toString(m_data.m_state), "");
            return;
        }
        dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
        transInternalQueue qNotify = new transInternalQueue();
        transInternalTime tNotify = new transInternalTime(m_data.m_elementId);
        transInternalSub sNotify = new transInternalSub();
        postEvents eNotify = new postEvents(m_proc.m_events, this);
        prodActHist hist = new prodActHist(m_env, this);
        hist.newFromProc(dyn, this, 5, t.m_user,
                "Process instance resumed");
        m_data.addHist(hist);
        String sql;
        sql = "update " + m_env.m_prefix + "%d set State=%d where ElementId=%a";
        dyn.addStatement(sql, m_proc.m_instTable, Integer
                .toString(prodProcInst.READY), m_data.m_elementId);
        sql = "update " + m_env.m_prefix
                + "%d set MasterState=%d where ProcInstId=%a";
        dyn.addStatement(sql, m_proc.m_actTable, Integer
                .toString(prodProcInst.READY), m_data.m_elementId);
        // This undoes what suspend did. Stored check hints are re-sent with their real values
        // instead of 0, and READY or RESERVE activities are re-queued through qNotify. Unlike
        // suspend's removals, these notices go out only after the commit succeeds.
        for (int i = 0; i < m_data.m_acts.size(); i++) {
            prodActInst ainst = (prodActInst) m_data.m_acts.elementAt(i);
            if (ainst.m_checkHint > 0) {
                tNotify.addCheckHintUpdate(ainst.m_actInstId, ainst.m_checkHint);
            }
            // add new notify if READY or CHECKEDOUT
            if (ainst.m_state == prodActInst.READY
                    || ainst.m_state == prodActInst.RESERVE) {
                qNotify.addNewActNotify(ainst.makeWorkRecord());
            }
        }
        m_data.m_state = prodProcInst.READY;
        m_data.setStateChangeActs(sNotify);
        eNotify.add(postEvents.EVT_PROCRESUME, null);
        commitUpdates(t, dyn, qNotify, tNotify, sNotify, eNotify, err);
    }

    /******************************************************************************
     * <p>Processes a terminate command.
     *	
     * @param t the transaction request
     * @param p the transaction parameters
     *
     *****************************************************************************/
    public void handleProcInstTerminate(asysTransact t, asysParmHashtable p) {
        StringBuffer err = new StringBuffer();
        if (!m_proc.checkUserAuthority("WFUSER_TERMINATE",
                t.m_user, t.m_pswd, t.m_authCode, err)) {
            m_env
                    .respond(
                            t,
                            3,
                            5044,
                            "The user %1 does not have a required privilege on process %2.",
                            t.m_user, m_proc.m_procId);
            return;
        }
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(t))
            return;
        if (!m_data.m_haveActs && !m_data.getActInstances(t))
            return;
        // Any state other than TERMINATED is accepted, so completed and suspended instances can
        // also be terminated.
        if (m_data.m_state == prodProcInst.TERMINATED) {
            m_env.respond(t, 3, 5044,
                    "The process instance is in the wrong state (%1) to change state.",
                    Integer.toString(m_data.m_state), "");
            return;
        }
        // The real work happens in doTerminate, which is shared with handleInternalTerminate. Here
        // the requesting user is recorded as the actor, and the reply to t is sent from within
        // commitUpdates.
        doTerminate(t, t.m_user, err);
    }

    /******************************************************************************
     * <p>Returns a sequential history audit.
     *	
     * @param t the transaction request
     * @param p the transaction parameters
     *
     *****************************************************************************/
    public void handleProcInstSeqAudit(asysTransact t, asysParmHashtable p) {
        StringBuffer err = new StringBuffer();
        // WFUSER_ANY is the privilege checked by the read-only handlers, including this audit and
        // the activity listings.
        if (!m_proc.checkUserAuthority("WFUSER_ANY", t.m_user,
                t.m_pswd, err)) {
            m_env
                    .respond(
                            t,
                            3,
                            5044,
                            "The user %1 does not have a required privilege on process %2.",
                            t.m_user, m_proc.m_procId);
            return;
        }
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(t))
            return;
        if (!m_data.m_haveActs && !m_data.getActInstances(t))
            return;
        // The audit needs the general state, activities, exceptions and history all cached, so
        // each is loaded in turn and the first failure ends the request.
        if (!m_data.m_haveExpts && !m_data.getExptRecs(t))
            return;
        if (!m_data.m_haveHists && !m_data.getHistoryRecs(t))
            return;
        // prodProcAudit builds the sequential audit from this object's cache, which is why every
        // part is loaded first.
        prodProcAudit audit = new prodProcAudit(m_env, this);
        t.m_data = audit.makeSeqAudit();
        m_env.respond(t);
    }

    /******************************************************************************
     * <p>Destroys a process instance.
     *	
     * @param t the transaction request
     * @param p the transaction parameters
     *
     *****************************************************************************/
    public void handleProcInstDestroy(asysTransact t, asysParmHashtable p) {
        StringBuffer err = new StringBuffer();
        if (!m_proc.checkUserAuthority("WFUSER_TERMINATE",
                t.m_user, t.m_pswd, t.m_authCode, err)) {
            m_env
                    .respond(
                            t,
                            3,
                            5044,
                            "The user %1 does not have a required privilege on process %2.",
                            t.m_user, m_proc.m_procId);
            return;
        }
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(t))
            return;
        if (!m_data.m_haveActs && !m_data.getActInstances(t))
            return;
        if (!m_data.m_haveAttachments && !m_data.getAttachments(t))
            return;
        // The instance's content folder is deleted before any table rows. If that delete fails,
        // the handler stops with no database changes made.
        asysUsrElement ue = new asysUsrElement(m_proc.m_xvarmCon);
        // The folder element ID has the form gateway::instanceId::WFOLDER, for example
        // "G1::E42::WFOLDER".
        ue.m_elementId = m_env.m_xvarmGateway + "::" + m_data.m_elementId
                + "::WFOLDER";
        int xret = ue.delete();
        if (xret != 0) {
            m_env.respond(t, 3, 5033,
                    "Error updating a process instance field.  See the DATA agent log message for details.",
                    "", "");
            return;
        }
        dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
        transInternalQueue qNotify = new transInternalQueue();
        transInternalTime tNotify = new transInternalTime(m_data.m_elementId);
        transInternalSub sNotify = new transInternalSub();
        postEvents eNotify = new postEvents(m_proc.m_events, this);
        // One delete template serves the activity, exception and history tables, since each is
        // keyed by ProcInstId. The instance's own row is set to TERMINATED in the cache below.
        String sql = "delete from " + m_env.m_prefix
                + "%d where ProcInstId=%a";
        dyn.addStatement(sql, m_proc.m_actTable, m_data.m_elementId);
        dyn.addStatement(sql, m_proc.m_exptTable, m_data.m_elementId);
        dyn.addStatement(sql, m_proc.m_histTable, m_data.m_elementId);
        transInternalQueue remNotify = new transInternalQueue();
        for (int i = 0; i < m_data.m_acts.size(); i++) {
            prodActInst ainst = (prodActInst) m_data.m_acts.elementAt(i);
            if (ainst.m_checkHint > 0) {
                tNotify.addCheckHintUpdate(ainst.m_actInstId, 0);
            }
            // add remove notify if READY or CHECKEDOUT
            if (ainst.m_state == prodActInst.READY
                    || ainst.m_state == prodActInst.RESERVE) {
                remNotify.addRemAct(ainst.m_actInstId);
            }
        }
        remNotify.sendQueueRemUpdate(m_env, m_proc.m_procId, m_proc.m_rev);
        m_data.m_state = prodProcInst.TERMINATED;
        m_data.setStateChangeActs(sNotify);
        // The outcome of the commit decides whether attachments are removed and the object is
        // dropped from cache. On failure, commitUpdates has already answered t and evicted this
        // object.
        boolean ok = commitUpdates(t, dyn, qNotify, tNotify, sNotify, eNotify,
                err);
        if (ok) {
            // The "atop" value "1" also deletes the attachment elements. Any other value leaves
            // them in place.
            String atOp = p.getValue("atop");
            if (atOp.equals("1")) {
                for (int i = 0; i < m_data.m_attachIds.size(); i++) {
                    String eid = (String) m_data.m_attachIds.elementAt(i);
                    // The gateway is the part before the first "::", so "G1::A7" yields "G1". Only
                    // attachments held on this agent's own gateway are deleted.
                    int pos = eid.indexOf("::");
                    String eGateway = eid.substring(0, pos);
                    if (m_env.m_xvarmGateway.equals(eGateway)) {
                        asysUsrElement e = new asysUsrElement(m_proc.m_xvarmCon);
                        e.m_elementId = eid;
                        e.delete();
                    }
                }
            }
            // A destroyed instance must not be served from cache again, so it is evicted once the
            // commit has succeeded.
            m_proc.removeFromCache(this);
        }
    }

    /******************************************************************************
     * <p>Returns a list of activity instances for the process.
     *	
     * @param t the transaction request
     * @param p the transaction parameters
     *
     *****************************************************************************/
    public void handleProcInstActAudit(asysTransact t, asysParmHashtable p) {
        StringBuffer err = new StringBuffer();
        if (!m_proc.checkUserAuthority("WFUSER_ANY", t.m_user,
                t.m_pswd, err)) {
            m_env
                    .respond(
                            t,
                            3,
                            5044,
                            "The user %1 does not have a required privilege on process %2.",
                            t.m_user, m_proc.m_procId);
            return;
        }
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(t))
            return;
        if (!m_data.m_haveActs && !m_data.getActInstances(t))
            return;
        if (!m_data.m_haveExpts && !m_data.getExptRecs(t))
            return;
        if (!m_data.m_haveHists && !m_data.getHistoryRecs(t))
            return;
        // A missing, empty or "0" type returns every activity record. Any other value is parsed as
        // an integer state filter, for example "2" lists only activities whose state is 2.
        String type = p.getValue("type");
        if (type == null || type.length() == 0 || type.equals("0")) {
            t.m_data = m_data.makeActRecs();
        } else {
            t.m_data = m_data.makeActRecsState(Integer.parseInt(type));
        }
        m_env.respond(t);
    }

    /******************************************************************************
     * <p>Checks out an activity and returns a list of the activity
     * attributes and fields.
     *	
     * @param t the transaction request
     * @param p the transaction parameters; the instance is the process instance ID
     *
     *****************************************************************************/
    public void handleCheckoutAct(asysTransact t, asysParmHashtable p) {
        StringBuffer err = new StringBuffer();
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(t))
            return;
        if (!m_data.m_haveActs && !m_data.getActInstances(t))
            return;
        String actInstId = p.getValue("actinstid");
        // When isActChecked reports true, the database update is skipped entirely. The code still
        // removes the item from the queues and returns the work item.
        if (!m_data.isActChecked(actInstId, t)) {
            // isActAvailable decides whether the activity may be checked out. When it reports
            // false the handler returns at once.
            if (!m_data.isActAvailable(actInstId, t))
                return;
            dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
            // This update runs on the gateway connection and executes immediately instead of going
            // through commitUpdates. It therefore writes no history and fires no events.
            dyn.m_con = m_proc.m_gatewayCon;
            // The reserve columns are set to the requesting user and to a time built from an empty
            // %t argument. The ActInstId and ProcInstId conditions together limit the update to
            // one row of this instance.
            dyn
                    .addStatement(
                            "update "
                                    + m_env.m_prefix
                                    + "%d set State=%d, ReserveId=%s, ReserveTime=%t where ActInstId=%a and ProcInstId=%a",
                            m_proc.m_actTable, Integer
                                    .toString(3), t.m_user,
                            "", actInstId, m_data.m_elementId);
            if (!dyn.execute(err)) {
                m_env.respond(t, 3, 5032,
                        "An error occurred updating instance table %1.",
                        m_proc.m_actTable);
                return;
            }
        }
        // The work item is pulled from the ready queues so that no other user sees it while it is
        // checked out.
        transInternalQueue notify = new transInternalQueue();
        notify.addRemAct(actInstId);
        notify.sendQueueRemUpdate(m_env, m_proc.m_procId, m_proc.m_rev);
        // updateActInst applies the reservation to the cached activity and returns the work-item
        // vector sent back to the caller.
        asysParmVector witem = m_data.updateActInst(actInstId, t.m_user);
        t.m_data = witem;
        m_env.respond(t);
    }

    /******************************************************************************
     * <p>Processes a checkin for an old-style process.
     *	
     * @param t the transaction request
     * @param p the transaction parameters; the instance is the process instance ID
     *
     *****************************************************************************/
    public void handleCheckinAct(asysTransact t, asysParmHashtable p) {
        StringBuffer err = new StringBuffer();
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(t))
            return;
        // The old description is captured right after the general state loads, and the old
        // priority right after the activities load. After the commit they are compared with the
        // new values to decide whether to send change notices.
        String oldDescr = m_data.m_descr;
        if (!m_data.m_haveActs && !m_data.getActInstances(t))
            return;
        int oldPri = m_data.getPriority();
        String actInstId = p.getValue("actinstid");
        // A checkin is refused unless isActChecked confirms the activity is currently checked out.
        if (!m_data.isActChecked(actInstId, t)) {
            m_env
                    .respond(
                            t,
                            3,
                            5035,
                            "Workitem %1 for process instance %2 is not currently checked out.",
                            actInstId, procSignature());
            return;
        }
        prodActInst ainst = m_data.findActivity(actInstId);
        prodModelAct amodel = m_proc.m_model.getActModel(ainst.m_actClassId);
        dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
        transInternalQueue qNotify = new transInternalQueue();
        transInternalTime tNotify = new transInternalTime(m_data.m_elementId);
        transInternalSub sNotify = new transInternalSub();
        postEvents eNotify = new postEvents(m_proc.m_events, this);
        String coAction = p.getValue(WIATTRNAME_ACTION);
        // An exception raised during checkout first records the checkout period using the
        // activity's stored reserve ID and time. actException then marks the activity, creates the
        // exception work item and writes records, with the user as actor and exception type 0.
        if (coAction != null && coAction.equals(WIATTRCTRL_EXPT)) {
            prodActHist hist = new prodActHist(m_env, this);
            hist.newOrgCheckout(dyn, ainst, ainst.m_reserveId,
                    ainst.m_reserveTime);
            m_data.addHist(hist);
            String exptReason = p.getValue(WIATTRNAME_EXPTREASON);
            actException(ainst, t.m_user, 0, exptReason,
                    dyn, qNotify, tNotify);
            eNotify.add(postEvents.EVT_ACTException, ainst);
        } else if (coAction != null && coAction.equals(WIATTRCTRL_EXPTRETRY)) {
            if (!m_data.m_haveExpts && !m_data.getExptRecs(t))
                return;
            ainst.updateExptExit(dyn);
            prodActInst orgainst = m_data.findExptAct(actInstId);
            orgainst.updateExptRetry(dyn);
            eNotify.add(postEvents.EVT_ACTREADY, orgainst);
            prodActExpt expt = m_data.findExpt(ainst.m_actInstId);
            if (expt != null)
                expt.updateExit(dyn, "1"); // mark as resolved
            prodActHist hist = new prodActHist(m_env, this);
            hist.newFromProc(dyn, orgainst, 2, t.m_user,
                    "User initiated Exception retry");
            m_data.addHist(hist);
            qNotify.addNewActNotify(orgainst.makeWorkRecord());
            if (orgainst.m_checkHint > 0)
                tNotify.addCheckHintUpdate(orgainst.m_actInstId,
                        orgainst.m_checkHint);
        } else if (coAction != null && coAction.equals(WIATTRCTRL_EXPTSKIP)) {
            if (!m_data.m_haveExpts && !m_data.getExptRecs(t))
                return;
            ainst.updateExptExit(dyn);
            prodActInst orgainst = m_data.findExptAct(actInstId);
            prodActExpt expt = m_data.findExpt(ainst.m_actInstId);
            if (expt != null)
                expt.updateExit(dyn, "2"); // mark as skipped
            prodActHist hist = new prodActHist(m_env, this);
            hist.newFromProc(dyn, orgainst, 3, t.m_user,
                    "User initiated Exception skip");
            m_data.addHist(hist);
            if (!orgainst.updateCheckinCompleteExit(dyn, err)) {
                m_env.respond(t, 3, 5034,
                        "An error occurred processing process instance %1. (%2).",
                        procSignature(), err.toString());
                m_proc.removeFromCache(this);
                return;
            }
            if (orgainst.m_state == prodActInst.EXIT) {
                eNotify.add(postEvents.EVT_ACTCOMPLETE, orgainst);
                continueProc(orgainst, dyn, qNotify, tNotify, sNotify, eNotify,
                        err);
            } else {
                eNotify.add(postEvents.EVT_ACTWAITEXIT, orgainst);
                if (orgainst.m_checkHint > 0) {
                    tNotify.addCheckHintUpdate(orgainst.m_actInstId,
                            orgainst.m_checkHint);
                }
            }
        } else if (coAction != null && coAction.equals(WIATTRCTRL_UNCHECK)) {
            prodActHist hist = new prodActHist(m_env, this);
            hist.newOrgCheckout(dyn, ainst, t.m_user, ainst.m_reserveTime);
            m_data.addHist(hist);
            ainst.updateUnCheck(dyn);
            qNotify.addNewActNotify(ainst.makeWorkRecord());
            eNotify.add(postEvents.EVT_ACTREADY, ainst);
            hist = new prodActHist(m_env, this);
            hist.newFromProc(dyn, ainst, 0, t.m_user,
                    "User initiated uncheckout");
            m_data.addHist(hist);
        } else {
            // okay, a real checkin.
            asysParmList flds = (asysParmList) t.m_data;
            // The before-execute handler sees the incoming field list before anything is written.
            // A result flagged abort, or a null result with error text, ends the request and
            // evicts this object so the next call reloads from the tables.
            prodEventsBase.updateResult eUpd = m_proc.m_events
                    .handleActivityBeforeExecuteEvent(m_proc.m_model, this,
                            ainst, flds, err);
            if (eUpd != null && eUpd.isAbort()) {
                m_env
                        .respond(t, 3, 5095,
                                "The transaction has been aborted - %1.%", err
                                        .toString());
                m_proc.removeFromCache(this);
                return;
            }
            if (eUpd == null && err.length() > 0) {
                m_env
                        .respond(
                                t,
                                3,
                                5094,
                                "An error occurred executing a JavaScript event handler (%1) - %2.",
                                procSignature(), err.toString());
                m_proc.removeFromCache(this);
                return;
            }

            // doFieldUpdates writes fields to the content store at once and adds the matching SQL
            // and notices to the buckets. A failure leaves partial content-store changes, and
            // eviction forces a reload.
            if (!doFieldUpdates(flds, dyn, qNotify, tNotify, sNotify, eNotify,
                    err)) {
                m_env.respond(t, 3, 5034,
                        "An error occurred processing process instance %1. (%2).",
                        procSignature(), err.toString());
                m_proc.removeFromCache(this);
                return;
            }
            // The hint is compared before and after the checkin so that a timer update is sent
            // only when it actually changed.
            int oldCheckHint = ainst.m_checkHint;
            if (!ainst.updateCheckinCompleteExit(dyn, err)) {
                m_env.respond(t, 3, 5034,
                        "An error occurred processing process instance %1. (%2).",
                        procSignature(), err.toString());
                m_proc.removeFromCache(this);
                return;
            }
            if (oldCheckHint != ainst.m_checkHint) {
                tNotify.addCheckHintUpdate(ainst.m_actInstId, ainst.m_checkHint);
            }
            // Reaching EXIT means the activity's exit conditions held, so continueProc follows the
            // outgoing path. Otherwise the activity waits for a later data change or timeout to
            // re-evaluate it.
            if (ainst.m_state == prodActInst.EXIT) {
                eNotify.add(postEvents.EVT_ACTCOMPLETE, ainst);
                continueProc(ainst, dyn, qNotify, tNotify, sNotify, eNotify,
                        err);
            } else {
                eNotify.add(postEvents.EVT_ACTWAITEXIT, ainst);
            }
        }
        // commitUpdates has already replied to t. The description and priority notices are sent
        // only when the commit succeeded and the value differs from the one captured before the
        // changes.
        if (commitUpdates(t, dyn, qNotify, tNotify, sNotify, eNotify, err)) {
            if (!m_data.m_descr.equals(oldDescr)) {
                transInternalQueue.sendProcInstDescrNotify(m_env,
                        m_proc.m_procId, m_proc.m_rev, m_data.m_elementId,
                        m_data.m_descr);
            }
            if (oldPri != m_data.getPriority()) {
                transInternalQueue.sendProcInstPriNotify(m_env,
                        m_proc.m_procId, m_proc.m_rev, m_data.m_elementId,
                        m_data.getPriority());
            }
        }
    }

    /******************************************************************************
     * <p>Processes a test checkin for an old-style process.
     *	
     * @param t the transaction request
     * @param p the transaction parameters; the instance is the process instance ID
     *
     *****************************************************************************/
    public void handleTestCheckinAct(asysTransact t, asysParmHashtable p) {
        StringBuffer err = new StringBuffer();
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(t))
            return;
        if (!m_data.m_haveActs && !m_data.getActInstances(t))
            return;
        String actInstId = p.getValue("actinstid");
        // The current activity list is captured before anything changes. makeDiffActivityList
        // later reports what the simulated checkin would have started or ended.
        Hashtable curActs = m_data.makeCurrentActivityList();
        prodActInst ainst = m_data.findActivity(actInstId);
        prodModelAct amodel = m_proc.m_model.getActModel(ainst.m_actClassId);
        dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
        transInternalQueue qNotify = new transInternalQueue();
        transInternalTime tNotify = new transInternalTime(m_data.m_elementId);
        transInternalSub sNotify = new transInternalSub();
        postEvents eNotify = new postEvents(m_proc.m_events, this);
        String coAction = p.getValue(WIATTRNAME_ACTION);
        if ((coAction != null && coAction.equals(WIATTRCTRL_EXPT))
                || (coAction != null && coAction.equals(WIATTRCTRL_EXPTRETRY))
                || (coAction != null && coAction.equals(WIATTRCTRL_EXPTSKIP))
                || (coAction != null && coAction.equals(WIATTRCTRL_UNCHECK))) {
            // nothing changes in the process
        } else {
            // okay, a real checkin.
            asysParmList flds = (asysParmList) t.m_data;
            // The field changes go straight into the cache through setNewFieldValues, skipping the
            // content store and the before-execute event. dyn is never executed and the buckets
            // are never sent, so nothing reaches the tables or other agents.
            setNewFieldValues(1, flds, dyn, qNotify, tNotify, sNotify,
                    eNotify, err);
            int oldCheckHint = ainst.m_checkHint;
            if (!ainst.updateCheckinCompleteExit(dyn, err)) {
                m_env
                        .respond(
                                t,
                                3,
                                5034,
                                "An error occurred processing process instance %1. (%2).",
                                procSignature(), err.toString());
                m_proc.removeFromCache(this);
                return;
            }
            if (ainst.m_state == prodActInst.EXIT) {
                continueProc(ainst, dyn, qNotify, tNotify, sNotify, eNotify, err);
            }
        }
        // The reply is the difference between the activity list captured earlier and the list
        // after the simulated checkin and path following.
        t.m_data = m_data.makeDiffActivityList(curActs);
        // Evicting this object throws away the in-memory changes the simulation made, so later
        // requests reload the real state.
        m_proc.removeFromCache(this);
        m_env.respond(t);
    }

    /******************************************************************************
     * <p>Sets attributes directly in the process instance.
     *	
     * @param t the transaction request
     * @param p the transaction parameters
     *
     *****************************************************************************/
    public void handleSetPInstAttrs(asysTransact t, asysParmHashtable p) {
        StringBuffer err = new StringBuffer();
        // Setting or deleting instance attributes directly requires the WFUSER_UPDATE privilege.
        if (!m_proc.checkUserAuthority("WFUSER_UPDATE", t.m_user,
                t.m_pswd, t.m_authCode, err)) {
            m_env
                    .respond(
                            t,
                            3,
                            5044,
                            "The user %1 does not have a required privilege on process %2.",
                            t.m_user, m_proc.m_procId);
            return;
        }
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(t))
            return;
        String oldDescr = m_data.m_descr;
        if (!m_data.m_haveActs && !m_data.getActInstances(t))
            return;
        int oldPri = m_data.getPriority();
        dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
        transInternalQueue qNotify = new transInternalQueue();
        transInternalTime tNotify = new transInternalTime(m_data.m_elementId);
        transInternalSub sNotify = new transInternalSub();
        postEvents eNotify = new postEvents(m_proc.m_events, this);
        asysParmList flds = (asysParmList) t.m_data;
        // The process-level before-data handler can abort the update or report a script error.
        // Either way the request ends before any field is written.
        prodEventsBase.updateResult eUpd = m_proc.m_events
                .handleProcessBeforeDataEvent(m_proc.m_model, this, flds, err);
        if (eUpd != null && eUpd.isAbort()) {
            m_env.respond(t, 3, 5095,
                    "The transaction has been aborted - %1.%", err.toString());
            m_proc.removeFromCache(this);
            return;
        }
        if (eUpd == null && err.length() > 0) {
            m_env
                    .respond(
                            t,
                            3,
                            5094,
                            "An error occurred executing a JavaScript event handler (%1) - %2.",
                            procSignature(), err.toString());
            m_proc.removeFromCache(this);
            return;
        }
        if (!doFieldUpdates(flds, dyn, qNotify, tNotify, sNotify, eNotify, err)) {
            m_env.respond(t, 3, 5034,
                    "An error occurred processing process instance %1. (%2).",
                    procSignature(), err.toString());
            m_proc.removeFromCache(this);
            return;
        }
        // dyn is executed here rather than through commitUpdates so that the after-data event runs
        // between the notices and eNotify.fire. The order is: reply, queue, hints, state changes,
        // description, priority, after-data event, queued events.
        if (dyn.execute(err)) {
            m_env.respond(t);
            qNotify.sendQueueNewUpdate(m_env, m_proc.m_procId, m_proc.m_rev);
            tNotify
                    .sendCheckHintUpdate(m_env, m_proc.m_procId, m_proc.m_rev);
            sNotify.sendStateChange(m_env, m_proc.m_procId, m_proc.m_rev);
            if (!m_data.m_descr.equals(oldDescr)) {
                transInternalQueue.sendProcInstDescrNotify(m_env,
                        m_proc.m_procId, m_proc.m_rev, m_data.m_elementId,
                        m_data.m_descr);
            }
            if (oldPri != m_data.getPriority()) {
                transInternalQueue.sendProcInstPriNotify(m_env,
                        m_proc.m_procId, m_proc.m_rev, m_data.m_elementId,
                        m_data.getPriority());
            }
            // The after-data handler runs only after the tables are committed. It is given the
            // same field list and logs to the component log.
            m_proc.m_events.handleProcessAfterDataEvent(m_proc.m_model, this,
                    flds, m_env.m_compLog);
            eNotify.fire(m_env.m_compLog);
            return;
        }
        // The failure reply mirrors the one in commitUpdates, and eviction discards cache changes
        // that setNewFieldValues made before the failed execute.
        m_env
                .respond(
                        t,
                        3,
                        5036,
                        "An error occurred updating one or more instance tables for process instance %1."
                                + "  See the DATA agent log message for details.",
                        procSignature(), "");
        m_proc.removeFromCache(this);
    }

    /******************************************************************************
     * <p>Removes attributes directly in the process instance.
     *	
     * @param t the transaction request
     * @param p the transaction parameters
     *
     *****************************************************************************/
    public void handleDelPInstAttrs(asysTransact t, asysParmHashtable p) {
        StringBuffer err = new StringBuffer();
        if (!m_proc.checkUserAuthority("WFUSER_UPDATE", t.m_user,
                t.m_pswd, t.m_authCode, err)) {
            m_env
                    .respond(
                            t,
                            3,
                            5044,
                            "The user %1 does not have a required privilege on process %2.",
                            t.m_user, m_proc.m_procId);
            return;
        }
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(t))
            return;
        String oldDescr = m_data.m_descr;
        if (!m_data.m_haveActs && !m_data.getActInstances(t))
            return;
        int oldPri = m_data.getPriority();
        dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
        transInternalQueue qNotify = new transInternalQueue();
        transInternalTime tNotify = new transInternalTime(m_data.m_elementId);
        transInternalSub sNotify = new transInternalSub();
        postEvents eNotify = new postEvents(m_proc.m_events, this);
        asysParmList flds = (asysParmList) t.m_data;
        // The before-data event is raised for deletions too, with the list of fields to be
        // removed.
        prodEventsBase.updateResult eUpd = m_proc.m_events
                .handleProcessBeforeDataEvent(m_proc.m_model, this, flds, err);
        if (eUpd != null && eUpd.isAbort()) {
            m_env.respond(t, 3, 5095,
                    "The transaction has been aborted - %1.%", err.toString());
            m_proc.removeFromCache(this);
            return;
        }
        if (eUpd == null && err.length() > 0) {
            m_env
                    .respond(
                            t,
                            3,
                            5094,
                            "An error occurred executing a JavaScript event handler (%1) - %2.",
                            procSignature(), err.toString());
            m_proc.removeFromCache(this);
            return;
        }
        // removeFields deletes from the content store and then from the cache, re-evaluating
        // waiting activities as setting values does.
        if (!removeFields(flds, dyn, qNotify, tNotify, sNotify, eNotify, err)) {
            m_env.respond(t, 3, 5034,
                    "An error occurred processing process instance %1. (%2).",
                    procSignature(), err.toString());
            m_proc.removeFromCache(this);
            return;
        }
        // The commit and notice sequence matches handleSetPInstAttrs, including the after-data
        // event after the commit.
        if (dyn.execute(err)) {
            m_env.respond(t);
            qNotify.sendQueueNewUpdate(m_env, m_proc.m_procId, m_proc.m_rev);
            tNotify
                    .sendCheckHintUpdate(m_env, m_proc.m_procId, m_proc.m_rev);
            sNotify.sendStateChange(m_env, m_proc.m_procId, m_proc.m_rev);
            if (!m_data.m_descr.equals(oldDescr)) {
                transInternalQueue.sendProcInstDescrNotify(m_env,
                        m_proc.m_procId, m_proc.m_rev, m_data.m_elementId,
                        m_data.m_descr);
            }
            if (oldPri != m_data.getPriority()) {
                transInternalQueue.sendProcInstPriNotify(m_env,
                        m_proc.m_procId, m_proc.m_rev, m_data.m_elementId,
                        m_data.getPriority());
            }
            m_proc.m_events.handleProcessAfterDataEvent(m_proc.m_model, this,
                    flds, m_env.m_compLog);
            eNotify.fire(m_env.m_compLog);
            return;
        }
        m_env
                .respond(
                        t,
                        3,
                        5036,
                        "An error occurred updating one or more instance tables for process instance %1."
                                + "  See the DATA agent log message for details.",
                        procSignature(), "");
        m_proc.removeFromCache(this);
    }

    /******************************************************************************
     * <p>Sends back a selected list of activity instance attributes.
     *	
     * @param t the transaction request
     * @param p the transaction parameters
     *
     *****************************************************************************/
    public void handleGetActInstAttrs(asysTransact t, asysParmHashtable p) {
        StringBuffer err = new StringBuffer();
        if (!m_proc.checkUserAuthority("WFUSER_ANY", t.m_user,
                t.m_pswd, err)) {
            m_env
                    .respond(
                            t,
                            3,
                            5044,
                            "The user %1 does not have a required privilege on process %2.",
                            t.m_user, m_proc.m_procId);
            return;
        }
        // General activity attributes need only the activity list, and exception attributes need
        // only the exception records. General state is not loaded for either.
        int type = Integer.parseInt(p.getValue("type"));
        if (type == ACTINST_ATTRS_GENERAL) {
            if (!m_data.m_haveActs && !m_data.getActInstances(t))
                return;
            String actInstId = p.getValue("actinstid");
            // findActivity looks the ID up in the cached list. A null result ends the handler with
            // no reply.
            prodActInst ainst = m_data.findActivity(actInstId);
            if (ainst == null)
                return;
            t.m_data = ainst.setAttrs();
            m_env.respond(t);
        } else if (type == ACTINST_ATTRS_EXPT) {
            if (!m_data.m_haveExpts && !m_data.getExptRecs(t))
                return;
            String actInstId = p.getValue("actinstid");
            // findExpt is keyed by activity instance ID and returns null when that activity has no
            // exception record.
            prodActExpt expt = m_data.findExpt(actInstId);
            if (expt == null)
                return;
            t.m_data = expt.setAttrs();
            m_env.respond(t);
        }
    }

    /*** TIMEOUT INVOKED METHOD ******************************************* */

    /******************************************************************************
     * <p>Processes a deadline activity.
     *	
     * @param tt the internal message
     *
     *****************************************************************************/
    public void handleTimeout(transInternalTime tt) {
        // This runs from a timer with no client transaction, so loaders get null and failures are
        // logged instead of returned to anyone.
        StringBuffer err = new StringBuffer();
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(null)) {
            m_env.m_compLog.logMessage(5040, "Error accessing one or more instance"
                    + " tables.  See the DATA agent log message for details.",
                    "", "");
            return;
        }
        if (!m_data.m_haveActs && !m_data.getActInstances(null)) {
            m_env.m_compLog.logMessage(5040,
                    "Error accessing one or more instance"
                            + " tables.  See the DATA agent log message for details.",
                    "", "");
            return;
        }
        // Only READY instances are processed. This matches suspend and terminate, which zero the
        // hints of a halted instance.
        if (m_data.m_state != prodProcInst.READY)
            return;
        // Time is compared in whole seconds, the unit of the check hints. For example, 5250 ms
        // becomes 5.
        int checkNow = (int) (asysAgentData.getCurrentTimeMillis() / 1000);
        for (int i = 0; i < m_data.m_acts.size(); i++) {
            // These hold the chosen outcome for one activity. -1 means no exception, or no
            // data-driven state change, was found.
            int exptType = -1;
            String exptReason = "";
            int newState = -1;
            prodActInst ainst = (prodActInst) m_data.m_acts.elementAt(i);
            // Only activities whose hint is set and already due are examined. With a hint of 100
            // and checkNow of 120 the activity is processed; with a hint of 150 it waits.
            if (ainst.m_checkHint > 0 && ainst.m_checkHint <= checkNow) {
                // The process-start deadline is tested before the activity-start deadline, so when
                // both are due the exception is recorded as type 3. Activities already EXIT,
                // COMPLETE or EXPT are never raised by either deadline.
                int psOut = ainst.evaluateProcStartTimeout();
                int asOut = ainst.evaluateActStartTimeout();
                if (psOut > 0 && psOut <= checkNow
                        && ainst.m_state != prodActInst.EXIT
                        && ainst.m_state != prodActInst.COMPLETE
                        && ainst.m_state != prodActInst.EXPT) {
                    exptType = 3;
                    exptReason = "Process start deadline";
                } else if (asOut > 0 && asOut <= checkNow
                        && ainst.m_state != prodActInst.EXIT
                        && ainst.m_state != prodActInst.COMPLETE
                        && ainst.m_state != prodActInst.EXPT) {
                    exptType = 4;
                    exptReason = "Activity start deadline";
                } else {
                    // A PREREADY activity is tested for an entry timeout, which raises exception
                    // type 5. If there is none and datawait reads "0", entryExpire may flag a
                    // data-driven change instead. Only whether newState differs from -1 matters
                    // below, because updateDataChange decides the real state.
                    if (ainst.m_state == prodActInst.PREREADY) {
                        StringBuffer datawait = new StringBuffer();
                        if (ainst.entryTimeout(checkNow, datawait, err)) {
                            // Error text from a timeout check stops the whole pass. Activities
                            // later in the list wait for the next timer call.
                            if (err.length() > 0) {
                                m_env.m_compLog.logMessage(5043,
                                        "An error occurred processing timeout"
                                                + " events (%1).", err
                                                .toString(), "");
                                return;
                            }
                            exptType = 5;
                            exptReason = "Entry condition timeout";
                        } else {
                            if (datawait.toString().equals("0")) {
                                if (ainst.entryExpire(checkNow, err)) {
                                    if (err.length() > 0) {
                                        m_env.m_compLog.logMessage(5043,
                                                "An error occurred processing"
                                                        + " timeout events (%1)."
                                                        , err.toString(), "");
                                        return;
                                    }
                                    newState = 2;
                                }
                            }
                        }
                    } else if (ainst.m_state == prodActInst.COMPLETE) {
                        StringBuffer datawait = new StringBuffer();
                        if (ainst.exitTimeout(checkNow, datawait, err)) {
                            if (err.length() > 0) {
                                m_env.m_compLog.logMessage(5043,
                                        "An error occurred processing timeout"
                                                + " events (%1).", err
                                                .toString(), "");
                                return;
                            }
                            exptType = 6;
                            exptReason = "Exit condition timeout";
                        } else {
                            if (datawait.toString().equals("0")) {
                                if (ainst.exitExpire(checkNow, err)) {
                                    if (err.length() > 0) {
                                        m_env.m_compLog.logMessage(5043,
                                                "An error occurred processing"
                                                        + " timeout events (%1)."
                                                        , err.toString(), "");
                                        return;
                                    }
                                    newState = 5;
                                }
                            }
                        }
                    }
                }
                // Each activity's outcome is committed in its own batch. An activity processed
                // earlier stays committed even if a later one fails and the loop returns.
                if (exptType != -1) {
                    dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
                    transInternalQueue qNotify = new transInternalQueue();
                    transInternalTime tNotify = new transInternalTime(
                            m_data.m_elementId);
                    transInternalSub sNotify = new transInternalSub();
                    postEvents eNotify = new postEvents(m_proc.m_events, this);
                    // An exit timeout also records the checkout period with the activity's stored
                    // reserve ID and time, as the EXPT checkin action does.
                    if (exptType == 6) {
                        prodActHist hist = new prodActHist(m_env, this);
                        hist.newOrgCheckout(dyn, ainst, ainst.m_reserveId,
                                ainst.m_reserveTime);
                        m_data.addHist(hist);
                    }
                    // The actor is recorded as "SYSTEM", and the exception type and reason are the
                    // pair chosen above.
                    actException(ainst, "SYSTEM", exptType, exptReason, dyn,
                            qNotify, tNotify);
                    eNotify.add(postEvents.EVT_ACTException, ainst);
                    if (!commitUpdates(null, dyn, qNotify, tNotify, sNotify,
                            eNotify, err)) {
                        m_env.m_compLog.logMessage(5043,
                                "An error occurred processing timeout events"
                                        + " (%1).", err.toString(), "");
                        return;
                    }
                    // remove the activity from the work queues
                    qNotify = new transInternalQueue();
                    qNotify.addRemAct(ainst.m_actInstId);
                    qNotify.sendQueueRemUpdate(m_env, m_proc.m_procId,
                            m_proc.m_rev);
                }
                if (newState != -1) {
                    dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
                    transInternalQueue qNotify = new transInternalQueue();
                    transInternalTime tNotify = new transInternalTime(
                            m_data.m_elementId);
                    transInternalSub sNotify = new transInternalSub();
                    postEvents eNotify = new postEvents(m_proc.m_events, this);
                    // updateDataChange re-evaluates the activity against the current data. The
                    // resulting state decides whether it is queued as ready or passed to
                    // continueProc.
                    if (!ainst.updateDataChange(dyn, err)) {
                        m_env.m_compLog.logMessage(5043,
                                "An error occurred processing timeout events"
                                        + " (%1).", err.toString(), "");
                        return;
                    }
                    if (ainst.m_state == prodActInst.READY) {
                        qNotify.addNewActNotify(ainst.makeWorkRecord());
                        eNotify.add(postEvents.EVT_ACTREADY, ainst);
                    } else if (ainst.m_state == prodActInst.EXIT) {
                        eNotify.add(postEvents.EVT_ACTCOMPLETE, ainst);
                        // handleTimeout is the only caller here that checks continueProc's result.
                        // A failed path follow is logged and ends the pass.
                        if (!continueProc(ainst, dyn, qNotify, tNotify,
                                sNotify, eNotify, err)) {
                            m_env.m_compLog.logMessage(5043,
                                    "An error occurred processing timeout"
                                            + " events (%1).", err.toString(),
                                    "");
                            return;
                        }
                    }
                    // Any non-zero hint is re-sent, so the timer is told of the activity's next
                    // due time.
                    if (ainst.m_checkHint != 0) {
                        tNotify.addCheckHintUpdate(ainst.m_actInstId,
                                ainst.m_checkHint);
                    }
                    if (!commitUpdates(null, dyn, qNotify, tNotify, sNotify,
                            eNotify, err)) {
                        m_env.m_compLog.logMessage(5043,
                                "An error occurred processing timeout events"
                                        + " (%1).", err.toString(), "");
                        return;
                    }
                }
            }
        }
    }

    /*** SUBROUTINE WORKFLOW METHODS ************************************************ */

    /******************************************************************************
     * <p>Processes an internal transaction to get a set of input parameters for
     * a subroutine invocation.
     *	
     * @param tp the internal transaction
     *
     *****************************************************************************/
    public void handleGetInParms(transInternalProc tp) {
        StringBuffer err = new StringBuffer();
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(null)) {
            tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
            m_env.procRespond(tp);
            return;
        }
        // Input parameters are served only while the parent instance is READY. Otherwise the reply
        // carries an error.
        if (m_data.m_state != prodProcInst.READY) {
            tp.setError(5050, "Process instance %1 no longer active.",procSignature(), "");
            m_env.procRespond(tp);
            return;
        }
        // With no model for the requested activity class, empty input and output lists are
        // returned instead of an error.
        prodModelAct m = m_proc.m_model.getActModel(tp.m_actClass);
        if (m != null) {
            // okay, set up a generic field reference list and get the field values
            Vector flds = new Vector();
            Hashtable fldVals = new Hashtable();
            Vector activityVars = new Vector();
            // All fields needed for evaluation are collected first. A "field" parameter needs its
            // source field, and any other type needs every variable its expression refers to, from
            // m_srcParmVars.
            for (int i=0; i < m.m_srcParms.size(); i++) {
                String pType = (String) m.m_srcParmTypes.elementAt(i);
                if (pType.equals("field"))
                    flds.addElement(m.m_srcParms.elementAt(i));
                else {
                    Vector newVars = (Vector) m.m_srcParmVars.elementAt(i);
                    for (int j=0; j < newVars.size(); j++)
                        flds.addElement(newVars.elementAt(j));
                }
            }
            if (flds.size() > 0) {
                // getFieldValues fails when any referenced field has no value, so a single missing
                // field rejects the whole request.
                if (!getFieldValues(flds, fldVals, err)) {
                    tp.setError(5051, "An error occurred processing an internal event (%1).",err.toString(), "");
                    m_env.procRespond(tp);
                    return;
                }
            }
            // put together the input parm map
            asysParmHashtable p = new asysParmHashtable();
            // Input parameter names are parallel to the sources. A "field" source is copied as is,
            // for example in-parm "Amt" from field "Total" = "10" gives Amt=10. Other sources are
            // computed by evaluating their parsed expression against the fetched values.
            for (int i=0; i < m.m_srcParms.size(); i++) {
                String pType = (String) m.m_srcParmTypes.elementAt(i);
                if (pType.equals("field")) {
                    p.setValue((String)m.m_inParms.elementAt(i), (String) fldVals.get((String)m.m_srcParms.elementAt(i)));
                } else {
                    asysAdmLiteralParser parser = (asysAdmLiteralParser) m.m_srcParmExprs.elementAt(i);
                    String val = parser.evaluate(fldVals);
                    p.setValue((String)m.m_inParms.elementAt(i), val);
                }
            }
            // make the output parm list
            asysParmList l = new asysParmList();
            // Only output parameters with a non-empty destination are listed. They carry just a
            // name, to be filled in by the subroutine.
            for (int i=0; i < m.m_outParms.size(); i++) {
                String tst = (String) m.m_dstParms.elementAt(i);
                if (tst.length() > 0) {
                    asysParmNameValue val = new asysParmNameValue();
                    val.m_name = (String) m.m_outParms.elementAt(i);
                    l.add(val);
                }
            }
            tp.m_parmMap = p;
            tp.m_outParms = l;
        } else {
            tp.m_parmMap = new asysParmHashtable();
            tp.m_outParms = new asysParmList();
        }
        m_env.procRespond(tp);
    }

    /******************************************************************************
     * <p>Processes an internal transaction to get a set of output parameters from
     * a completed subroutine invocation.
     *	
     * @param tp the internal transaction
     *
     *****************************************************************************/
    public void handleGetOutParms(transInternalProc tp) {
        StringBuffer err = new StringBuffer();
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(null)) {
            tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
            m_env.procRespond(tp);
            return;
        }
        // even if not READY, we still have to reply with output parms
        tp.m_procState = m_data.m_state;
        if (m_data.m_state != prodProcInst.READY) {
              tp.setError(5050, "Process instance %1 no longer active.",procSignature(), "");
        }
        if (!m_data.m_haveActs && !m_data.getActInstances(null)) {
            tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
            m_env.procRespond(tp);
            return;
        }
        // find the activity, convert the output parms to a hashmap
        prodActInst ainst = m_data.findActivity(tp.m_actInst);
        // Each output parameter with a non-empty destination field is mapped to that destination's
        // name, so the caller knows where each returned value belongs.
        prodModelAct m = m_proc.m_model.getActModel(ainst.m_actClassId);
        asysParmHashtable p = new asysParmHashtable();
        for (int i=0; i < m.m_outParms.size(); i++) {
            String parm = (String) m.m_outParms.elementAt(i);
            String dst = (String) m.m_dstParms.elementAt(i);
            if (dst.length() > 0)
                p.setValue(parm, dst);
        }
        tp.m_parmMap = p;
        m_env.procRespond(tp);
    }

    /******************************************************************************
     * <p>Processes an internal transaction to get a set of field values when
     * a subprocess is created.
     *	
     * @param tp the internal transaction
     *
     *****************************************************************************/
    public void handleGetFieldValues(transInternalProc tp) {
        StringBuffer err = new StringBuffer();
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(null)) {
            tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
            m_env.procRespond(tp);
            return;
        }
        // okay, we have the information, we just have to look up the field values
        // and put them into the output map
        Hashtable fldVals = null;
        // A request naming specific fields gets only those, through getFieldValues, which fails on
        // any missing value. With no list, every cached model field value is returned without
        // loading extended fields.
        if (tp.m_reqFlds != null) {
            Vector flds = new Vector();
            fldVals = new Hashtable();
            for (int i=0; i < tp.m_reqFlds.count(); i++) {
                asysParmNameValue nv = (asysParmNameValue) tp.m_reqFlds.get(i);
                flds.addElement(nv.m_name);
            }
            if (!getFieldValues(flds, fldVals, err)) {
                tp.setError(5051, "An error occurred processing an internal event (%1).",err.toString(), "");
                m_env.procRespond(tp);
                return;
            }
        } else
            fldVals = m_data.m_flds;
        asysParmHashtable p = new asysParmHashtable();
        Enumeration e = fldVals.keys();
        while (e.hasMoreElements()) {
            String fld = (String) e.nextElement();
            String val = (String) fldVals.get(fld);
            p.setValue(fld, val);
        }
        tp.m_parmMap = p;
        m_env.procRespond(tp);
    }

    /******************************************************************************
     * <p>Processes an internal transaction to get the list of attachments of
     * the process instance.
     *	
     * @param tp the internal transaction
     *
     *****************************************************************************/
    public void handleGetAttachments(transInternalProc tp) {
        StringBuffer err = new StringBuffer();
        // Only the attachment list is needed, so general state and activities are not loaded.
        if (!m_data.m_haveAttachments && !m_data.getAttachments(null)) {
            tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
            m_env.procRespond(tp);
            return;
        }
        // put the attachment ids and descriptions into the result
        asysParmResult res = new asysParmResult();
        for (int i = 0; i < m_data.m_attachIds.size(); i++) {
            String fld = (String)m_data.m_attachIds.elementAt(i);
            String val = (String)m_data.m_attachDescrs.elementAt(i);
            asysParmVector rec = new asysParmVector();
            // Records carry two values, ID and description, with no label, unlike the three-value
            // records of handleGetInstAttrs.
            rec.setValues(fld, val);
            res.add(rec);
        }
        tp.m_flds = res;
        m_env.procRespond(tp);
    }

    /******************************************************************************
     * <p>Processes an internal transaction to mark a subroutine workitem as complete.
     * This can be called to indicate an exception occurred, and it can also be called
     * to indicate the activity exit conditions have been met.  When the exit conditions
     * have been met, the output parameters are also present.
     *	
     * @param tp the internal transaction
     *
     *****************************************************************************/
    public void handleWorkDone(transInternalProc tp) {
        StringBuffer err = new StringBuffer();
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(null)) {
            tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
            m_env.procRespond(tp);
            return;
        }
        // The old description and priority are captured as in handleCheckinAct, so change notices
        // can be sent after a successful commit.
        String oldDescr = m_data.m_descr;
        if (!m_data.m_haveActs && !m_data.getActInstances(null)) {
            tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
            m_env.procRespond(tp);
            return;
        }
        int oldPri = m_data.getPriority();
        prodActInst ainst = m_data.findActivity(tp.m_actInst);
        prodModelAct amodel = m_proc.m_model.getActModel(ainst.m_actClassId);
        dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
        transInternalQueue qNotify = new transInternalQueue();
        transInternalTime tNotify = new transInternalTime(m_data.m_elementId);
        transInternalSub sNotify = new transInternalSub();
        postEvents eNotify = new postEvents(m_proc.m_events, this);
        // okay, markdone
        if (tp.m_isExpt) {
            eNotify.add(postEvents.EVT_ACTException, ainst);
            actException(ainst, amodel.m_handler, 1, tp.m_exptReason, dyn, qNotify, tNotify);
        } else if (tp.m_isExptRetry) {
            if (!m_data.m_haveExpts && !m_data.getExptRecs(null)) {
                tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
                m_env.procRespond(tp);
                return;
            }
            // Retry uses the shared actExptRetry. ainst is the exception work item and the
            // returned handler is the actor.
            actExptRetry(ainst, tp.m_handler, "Retry by invoked handler", dyn, qNotify, tNotify, eNotify);
        } else if (tp.m_isExptSkip) {
            if (!m_data.m_haveExpts && !m_data.getExptRecs(null)) {
                tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
                m_env.procRespond(tp);
                return;
            }
            // The skip logic repeats the EXPTSKIP checkin branch, with the invoked handler as
            // actor.
            ainst.updateExptExit(dyn);
            prodActInst orgainst = m_data.findExptAct(ainst.m_actInstId);
            prodActExpt expt = m_data.findExpt(ainst.m_actInstId);
            if (expt != null)
                expt.updateExit(dyn, "2"); // mark as skipped
            prodActHist hist = new prodActHist(m_env, this);
            hist.newFromProc(dyn, orgainst, 3, tp.m_handler, "Skip by invoked handler");
            m_data.addHist(hist);
            if (!orgainst.updateCheckinCompleteExit(dyn, err)) {
                tp.setError(5034, "An error occurred processing process instance %1. (%2).",procSignature(), err.toString());
                m_env.procRespond(tp);
                m_proc.removeFromCache(this);
                return;
            }
            if (orgainst.m_state == prodActInst.EXIT) {
                eNotify.add(postEvents.EVT_ACTCOMPLETE, orgainst);
                continueProc(orgainst, dyn, qNotify, tNotify, sNotify, eNotify, err);
            } else {
                eNotify.add(postEvents.EVT_ACTWAITEXIT, ainst);
                if (orgainst.m_checkHint > 0)
                    tNotify.addCheckHintUpdate(orgainst.m_actInstId, orgainst.m_checkHint);
            } 
        } else {
            // map the returned output parameters onto process fields
            asysParmList flds = new asysParmList();
            for (int i=0; i < tp.m_outParms.count(); i++) {
                asysParmNameValue parmVal = (asysParmNameValue) tp.m_outParms.get(i);
                for (int j=0; j < amodel.m_outParms.size(); j++) {
                    String tst = (String) amodel.m_outParms.elementAt(j);
                    if (tst.equals(parmVal.m_name)) {
                        String fld = (String)amodel.m_dstParms.elementAt(j);
                        if (fld.equals("$AUDIT$")) {
                            tp.m_historyAction = 100;
                            tp.m_historyDetail = parmVal.m_value;
                        } else {
                            asysParmField af = new asysParmField();
                            af.m_col = fld;
                            af.m_value = parmVal.m_value;
                            flds.add(af);
                        }
                        break;
                    }
                }    
            }
            // The mapped fields pass through the same before-execute event as a user checkin, with
            // the same abort and script-error handling.
            prodEventsBase.updateResult eUpd = 
                        m_proc.m_events.handleActivityBeforeExecuteEvent(m_proc.m_model, this, ainst, flds, err);
            if (eUpd != null && eUpd.isAbort()) {
                tp.setError(5095, "The transaction has been aborted - %1.%", err.toString(), "");
                m_env.procRespond(tp);
                m_proc.removeFromCache(this);
                return;
            }
            if (eUpd == null && err.length() > 0) {
                tp.setError(5094,"An error occurred executing a JavaScript event handler (%1) - %2.", 
                                        procSignature(), err.toString());
                m_env.procRespond(tp);
                m_proc.removeFromCache(this);
                return;
            }
            // out parm field updates
            if (!doFieldUpdates(flds, dyn, qNotify, tNotify, sNotify, eNotify, err)) {
                tp.setError(5034, "An error occurred processing process instance %1. (%2).", 
                                    procSignature(), err.toString());
                m_env.procRespond(tp);
                m_proc.removeFromCache(this);
                return;
            }
            // history record
            if (tp.m_historyAction > 0) {
                prodActHist hist = new prodActHist(m_env, this);
                hist.newUserDefined(dyn, ainst, tp.m_historyAction, tp.m_historyHandler, tp.m_historyDetail);
                m_data.addHist(hist);
            }
            int oldCheckHint = ainst.m_checkHint;
            if (!ainst.updateCheckinCompleteExit(dyn, err)) {
                tp.setError(5034, "An error occurred processing process instance %1. (%2).", 
                                procSignature(), err.toString());
                m_env.procRespond(tp);
                m_proc.removeFromCache(this);
                return;
            }
            if (oldCheckHint != ainst.m_checkHint) {
                tNotify.addCheckHintUpdate(ainst.m_actInstId, ainst.m_checkHint);
            }
            if (ainst.m_state == prodActInst.EXIT) {
                eNotify.add(postEvents.EVT_ACTCOMPLETE, ainst);
                continueProc(ainst, dyn, qNotify, tNotify, sNotify, eNotify, err);
            } else {
                eNotify.add(postEvents.EVT_ACTWAITEXIT, ainst);
            }
        }
        // With a null transaction, commitUpdates puts its failure text into err and replies to no
        // one, so this handler sets the error on tp and answers it itself.
        if (!commitUpdates(null, dyn, qNotify, tNotify, sNotify, eNotify, err)) {
            tp.setError(5036, "An error occurred updating one or more instance tables for process instance %1." + 
                    "  See the DATA agent log message for details.", procSignature(), "");
            m_env.procRespond(tp);
        } else {       
            if (!m_data.m_descr.equals(oldDescr)) {
                transInternalQueue.sendProcInstDescrNotify(m_env, m_proc.m_procId, m_proc.m_rev, 
                                                                                                    m_data.m_elementId, m_data.m_descr);
            }
            if (oldPri != m_data.getPriority()) {
                transInternalQueue.sendProcInstPriNotify(m_env, m_proc.m_procId, m_proc.m_rev, 
                                                    m_data.m_elementId, m_data.getPriority());
            }
            m_env.procRespond(tp);           
        }
    }

    /******************************************************************************
     * <p>Processes an internal transaction to reserve a subroutine activity.
     *	
     * @param tp the internal transaction
     *
     *****************************************************************************/
    public void handleReserveAct(transInternalProc tp) {
        StringBuffer err = new StringBuffer();
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(null)) {
            tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
            m_env.procRespond(tp);
            return;
        }
        if (!m_data.m_haveActs && !m_data.getActInstances(null)) {
            tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
            m_env.procRespond(tp);
            return;
        }
        String actInstId = tp.m_actInst;
        dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
        // As in handleCheckoutAct, the reservation runs on the gateway connection and executes at
        // once, here with the RESERVE state and the invoked handler as the reserving ID.
        dyn.m_con = m_proc.m_gatewayCon;
        dyn.addStatement("update " + m_env.m_prefix + "%d set State=%d, ReserveId=%s, ReserveTime=%t where ActInstId=%a and ProcInstId=%a",
        m_proc.m_actTable, Integer.toString(prodActInst.RESERVE), tp.m_handler, "", actInstId, m_data.m_elementId);
        if (!dyn.execute(err)) {
            tp.setError(5032,"An error occurred updating instance table %1.", m_proc.m_actTable, "");
            m_env.procRespond(tp);
            return;
        }
        transInternalQueue notify = new transInternalQueue();
        notify.addRemAct(actInstId);
        notify.sendQueueRemUpdate(m_env, m_proc.m_procId, m_proc.m_rev);
        // The cached activity is updated after the table write and queue removal. The returned
        // work item is not sent back; tp is answered as is.
        m_data.updateActInst(actInstId, tp.m_handler);
        m_env.procRespond(tp);
    }

    /******************************************************************************
     * <p>Processes an internal transaction to terminate the process.
     *	
     * @param tp the internal transaction
     *
     *****************************************************************************/
    public void handleInternalTerminate(transInternalProc tp) {
        StringBuffer err = new StringBuffer();
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(null)) {
            tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
            m_env.procRespond(tp);
            return;
        }
        if (!m_data.m_haveActs && !m_data.getActInstances(null)) {
            tp.setError(5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.","", "");
            m_env.procRespond(tp);
            return;
        }
        // "$PARENTPROCESS" is recorded as the terminating actor. Errors reach tp through err,
        // since no client transaction is passed to doTerminate.
        if (!doTerminate(null, "$PARENTPROCESS", err))
            tp.setError(5069, "A database error occurred terminating a process (%1).", 
                                            err.toString(), "");
        m_env.procRespond(tp);
    }

    /*** PRIVATE METHODS ************************************************** */

    /******************************************************************************
     * <p>Creates the standard gateway transaction request to an outside
     * agent/interface.
     *	
     * @param cmd the command to put in the sub-command field
     * @return the transaction request
     *
     *****************************************************************************/
    public asysTransact getGatewayTrans (int cmd) {
        // The request is built from the environment's transaction factory, with the given command
        // placed in the parameter table's sub-command field.
        asysTransact out = m_env.newTransact(asysCmnd.DATA_ENGINECMD, 2);
        asysParmHashtable p = new asysParmHashtable();
        p.m_subCmd = cmd;
        out.m_parm = p;
        return out;
    }

    /******************************************************************************
     * <p>Continues processing of an old-style process instance after completing an activity.
     *	
     * @param ainst the activity instance that completed
     * @param dyn the execution bucket
     * @param qNotify the ready list change bucket
     * @param tNotify the check hint change bucket
     * @param sNotify the gateway agent state change bucket
     * @param eNotify the event bucket
     * @param err the error return
     * @return whether the method succeeded
     * 
     *****************************************************************************/
    private boolean continueProc(prodActInst ainst, dbDynamic dyn, transInternalQueue qNotify, 
                    transInternalTime tNotify, transInternalSub sNotify, postEvents eNotify, StringBuffer err) {
        // followPath creates the next activities into the same buckets. If it fails, the completed
        // activity is put into exception with actor "Internal" and type 2, and false is returned.
        if (!m_proc.followPath(this, ainst.m_model, ainst.m_priority, dyn, qNotify, tNotify, eNotify, err)) {
            actException(ainst, "Internal", 2, err.toString(), dyn, qNotify, tNotify);
            eNotify.add(postEvents.EVT_ACTException, ainst);
            return false;
        }
        // Once every activity has exited, the instance and its activity rows are marked COMPLETED
        // in the same batch as the activity's own completion.
        if (m_data.allActsExit()) {
            String sql;
            sql = "update " + m_env.m_prefix + "%d set State=%d where ElementId=%a";
            dyn.addStatement(sql, m_proc.m_instTable, Integer.toString(prodProcInst.COMPLETED), m_data.m_elementId);
            sql = "update " + m_env.m_prefix + "%d set MasterState=%d where ProcInstId=%a";
            dyn.addStatement(sql, m_proc.m_actTable, Integer.toString(prodProcInst.COMPLETED), m_data.m_elementId);
            m_data.m_state = prodProcInst.COMPLETED;
            m_data.setStateChangeActs(sNotify);
            eNotify.add(postEvents.EVT_PROCCOMPLETE, null);
        }
        return true;
    }

    /******************************************************************************
     * <p>Sends out all updates to other agents and into the database.  This method
     * attempts to execute the dynamic statement collection to update the database,
     * and if that is successful, sends out the transaction respond message to
     * the requester (if present) and any other new-ready notifies, timer notifies,
     * sub-engine notifies, and internal events.  If the database update fails, the method 
     * sends back a system error to the client and removes the process instance from
     * the cache so it will be re-initialized on the next invocation.
     *	
     * @param t the client transaction request (null if not present)
     * @param dyn the dynamic statement collection
     * @param qNotify the new-ready notify bucket
     * @param tNotify the timer notify bucket
     * @param sNotify the sub-engine notify bucket
     * @param eNotify the internal event bucket
     * @param err the error return
     * @return whether the update succeeded or not
     *
     *****************************************************************************/
    private boolean commitUpdates(asysTransact t, dbDynamic dyn, transInternalQueue qNotify, 
                    transInternalTime tNotify, transInternalSub sNotify, postEvents eNotify, StringBuffer err) {
        // The requester is answered before the notices go out, and only after the SQL succeeds. A
        // null eNotify is allowed and simply fires no events.
        if (dyn.execute(err)) {
            if (t != null)
                m_env.respond(t);
            qNotify.sendQueueNewUpdate(m_env, m_proc.m_procId, m_proc.m_rev);
            tNotify.sendCheckHintUpdate(m_env, m_proc.m_procId, m_proc.m_rev);
            sNotify.sendStateChange(m_env, m_proc.m_procId, m_proc.m_rev);
            if (eNotify != null)
                eNotify.fire(m_env.m_compLog);
            return true;
        }
        // Without a client transaction, the failure text is appended to err for the caller to log
        // or forward. Either way this object is evicted so that partly applied cache changes are
        // not reused.
        if (t != null)
            m_env.respond(t, 3, 5036, 
                "An error occurred updating one or more instance tables for process instance %1."
                + "  See the DATA agent log message for details.", procSignature(), "");
        else
            err.append(m_env.m_compLog.getMessage(5036, 
                "An error occurred updating one or more instance tables for process instance %1."
                + "  See the DATA agent log message for details.", procSignature(), ""));
        m_proc.removeFromCache(this);
        return false;
    }

    /******************************************************************************
     * <p>Returns a process instance signature identifying the process instance.
     *	
     * @return the signature
     *
     *****************************************************************************/
    public String procSignature() {
    	// The signature reads elementId (procId.rev), for example "E42 (Order.3)".
    	return m_data.m_elementId + " (" + m_proc.m_procId + "." + m_proc.m_rev + ")";
    }

    /******************************************************************************
     * <p>Updates all variable field values, and then updates the attributes.  If
     * the variables changed any activity completion states, it tries to propogate
     * forward from all waiting activities.  All updates are tracked in the
     * output object collections.
     *	
     * @param flds the set of field assignments to change
     * @param dyn the database transaction's dynamic statement collection
     * @param qNotify the new-ready notify collection
     * @param tNotify the check time notify collection
     * @param sNotify the sub-engine notify collection
     * @param eNotify the internal event bucket
     * @param err the error return 
     * @return the method's success or failure
     *
     *****************************************************************************/
    private boolean doFieldUpdates(asysParmList flds, dbDynamic dyn, transInternalQueue qNotify, 
                    transInternalTime tNotify, transInternalSub sNotify, postEvents eNotify, StringBuffer err) {

        // let's do indexes
        asysUsrIndex ui = new asysUsrIndex(m_proc.m_xvarmCon);
        // Standard-field index values go to one index whose ID is gateway::instTable::DEF. They
        // are gathered across all fields and written in one update for this instance below.
        ui.setIndex(m_env.m_xvarmGateway + "::" + m_proc.m_instTable + "::DEF");
        int xret = 0;
        boolean stdIdxs = false;
        Vector content = new Vector();
        // Each field is routed by name. $DESCR$ updates the element description and the Descr
        // index, and $PRI$ re-prioritises every activity not yet EXIT. Model-standard fields go to
        // the index, names with "::" after position 0 are deferred as content, and anything else
        // becomes an attribute of the TMP element. "G::X" is content, but "::X" has "::" at 0 and
        // becomes an attribute.
        for (int i=0; i < flds.count(); i++) {
            asysParmField row = (asysParmField) flds.get(i);
            if (row.m_col.equals("$DESCR$")) {
                asysUsrElement ue = new asysUsrElement(m_proc.m_xvarmCon);
                ue.m_elementId = m_env.m_xvarmGateway + "::" + m_data.m_elementId + "::TMP";
                xret = ue.updateDescr(row.m_value);
                if (xret != 0) {
                    err.append(m_env.m_compLog.getMessage(5033, 
                        "Error updating a process instance field.  See the DATA agent log message for details.", "", ""));
                    return false; 
                }
                ui.addIndexValue("Descr", row.m_value);
                stdIdxs = true;
            } else if (row.m_col.equals("$PRI$")) {
                for (int j=0; j < m_data.m_acts.size(); j++) {
                    prodActInst ainst = (prodActInst) m_data.m_acts.elementAt(j);
                    if (ainst.m_state != prodActInst.EXIT)
                        ainst.updatePri(dyn, row.m_value);
                }
            } else if (m_proc.m_model.isFldStandard(row.m_col)) {
                ui.addIndexValue(row.m_col, row.m_value);
                stdIdxs = true;
            } else if (row.m_col.indexOf("::") > 0) {
                // Content entries are held back until the index update has succeeded.
                content.addElement(row);
            } else {
                asysUsrElement ue = new asysUsrElement(m_proc.m_xvarmCon);
                ue.m_elementId = m_env.m_xvarmGateway + "::" + m_data.m_elementId + "::TMP";
                xret = ue.addAttr(row.m_col, row.m_value);
                if (xret != 0) {
                    err.append(m_env.m_compLog.getMessage(5033, 
                        "Error updating a process instance field.  See the DATA agent log message for details.", "", ""));
                    return false; 
                }
            }
        }
        // The index is written only when at least one description or standard field was supplied.
        if (stdIdxs) {
            xret = ui.update(m_data.m_elementId);
            if (xret != 0) {
                err.append(m_env.m_compLog.getMessage(5033, 
                    "Error updating a process instance field.  See the DATA agent log message for details.", "", ""));
                return false; 
            }
        }
        for (int i=0; i < content.size(); i++) {
            asysParmField row = (asysParmField) content.elementAt(i);
            asysUsrElement ue = new asysUsrElement(m_proc.m_xvarmCon);
            ue.m_elementId = m_data.m_elementId;
            // Each content entry is inserted under the instance's plain element ID, without the
            // gateway prefix used for the TMP element.
            xret = ue.insert(row.m_col);
            if (xret != 0) {
                err.append(m_env.m_compLog.getMessage(5033, 
                    "Error updating a process instance field.  See the DATA agent log message for details.", "", ""));
                return false; 
            }
        }
        // All fields, including $DESCR$ and $PRI$, are also applied to the cache, which then
        // re-evaluates waiting activities.
        if (!setNewFieldValues (prodProcInst.ATTRSET, flds, dyn, qNotify, tNotify, sNotify, eNotify, err))
            return false;
        return true;
    }

    /******************************************************************************
     * <p>Removed a list of field attributes
     *	
     * @param flds the set of field assignments to change
     * @param dyn the database transaction's dynamic statement collection
     * @param qNotify the new-ready notify collection
     * @param tNotify the check time notify collection
     * @param sNotify the sub-engine notify collection
     * @param eNotify the internal event bucket
     * @param err the error return 
     * @return the method's success or failure
     *
     *****************************************************************************/
    private boolean removeFields(asysParmList flds, dbDynamic dyn, transInternalQueue qNotify, 
                    transInternalTime tNotify, transInternalSub sNotify, postEvents eNotify, StringBuffer err) {

        // let's do indexes
        asysUsrIndex ui = new asysUsrIndex(m_proc.m_xvarmCon);
        ui.setIndex(m_env.m_xvarmGateway + "::" + m_proc.m_instTable + "::DEF");
        int xret = 0;
        Vector content = new Vector();
        for (int i=0; i < flds.count(); i++) {
            asysParmField row = (asysParmField) flds.get(i);
            // Deletion has no $DESCR$ or $PRI$ cases and writes no index. Standard fields are
            // skipped in the content store, but they are still removed from the cache by
            // setNewFieldValues.
            if (row.m_col.indexOf("::") > 0) {
                content.addElement(row);
            } else if (!m_proc.m_model.isFldStandard(row.m_col)) {
                asysUsrElement ue = new asysUsrElement(m_proc.m_xvarmCon);
                ue.m_elementId = m_env.m_xvarmGateway + "::" + m_data.m_elementId + "::TMP";
                xret = ue.deleteAttr(row.m_col);
                if (xret != 0) {
                    err.append(m_env.m_compLog.getMessage(5033, 
                        "Error updating a process instance field.  See the DATA agent log message for details.", "", ""));
                    return false; 
                }
            }
        }
        for (int i=0; i < content.size(); i++) {
            asysParmField row = (asysParmField) content.elementAt(i);
            asysUsrElement ue = new asysUsrElement(m_proc.m_xvarmCon);
            ue.m_elementId = m_data.m_elementId;
            xret = ue.remove(row.m_col);
            if (xret != 0) {
                err.append(m_env.m_compLog.getMessage(5033, 
                    "Error updating a process instance field.  See the DATA agent log message for details.", "", ""));
                return false; 
            }
        }
        if (!setNewFieldValues (prodProcInst.ATTRDEL, flds, dyn, qNotify, tNotify, sNotify, eNotify, err))
            return false;
        return true;
    }

    /******************************************************************************
     * <p>Updates  all variables in the process instance attributes and transitions from
     * all active activity instances waiting on an event.  Events for transition updating
     * are saved in the event queue.
     *	
     * @param mode ATTRSET to set the field values, ATTRDEL to delete them
     * @param flds the set of field assignments to change
     * @param dyn the database transaction's dynamic statement collection
     * @param qNotify the new-ready notify collection
     * @param tNotify the check time notify collection
     * @param sNotify the sub-engine notify collection
     * @param eNotify the internal event bucket
     * @param err the error return 
     * @return the method's success or failure
     *
     *****************************************************************************/
    private boolean setNewFieldValues (int mode, asysParmList flds, dbDynamic dyn, transInternalQueue qNotify, 
                    transInternalTime tNotify, transInternalSub sNotify, postEvents eNotify, StringBuffer err) {
        // update all the variables no matter what else happens 
        if (mode == prodProcInst.ATTRSET) {
            // Cache values change before any waiting activity is re-evaluated, so updateDataChange
            // sees the new data. A mode other than ATTRSET or ATTRDEL changes no fields but still
            // re-evaluates the waiters.
            for (int i=0; i < flds.count(); i++) {
                asysParmField row = (asysParmField) flds.get(i);
                m_data.updateFieldValue(row.m_col, row.m_value);
            }
        } else if (mode == prodProcInst.ATTRDEL) {
            for (int i=0; i < flds.count(); i++) {
                asysParmField row = (asysParmField) flds.get(i);
                m_data.deleteFieldValue(row.m_col);
            }
        }
        // now update the wait-state activities
        Vector waiters = m_data.getWaitActs();
        for (int i=0; i < waiters.size(); i++) {
            prodActInst ainst = (prodActInst) waiters.elementAt(i);
            int oldCheckHint = ainst.m_checkHint;
            if (!ainst.updateDataChange(dyn, err)) {
                return false;
            }
            if (ainst.m_state == prodActInst.READY) {
                eNotify.add(postEvents.EVT_ACTREADY, ainst);
                qNotify.addNewActNotify(ainst.makeWorkRecord());
            } else if (ainst.m_state == prodActInst.EXIT) {
                // A waiter that reaches EXIT continues along its path at once, so one field change
                // can finish several activities and complete the instance.
                eNotify.add(postEvents.EVT_ACTCOMPLETE, ainst);
                // continue along the process path from the completed activity
                continueProc(ainst, dyn, qNotify, tNotify, sNotify,eNotify, err);
            }
            if (ainst.m_checkHint != oldCheckHint)
                tNotify.addCheckHintUpdate(ainst.m_actInstId, ainst.m_checkHint);
        }
        return true;
    }

    /******************************************************************************
     * <p>Gets field values for a list of fields
     * @param flds the fields to retrieve
     * @param vals the returned values
     * @param err the error return 
     * @return the method's success or failure
     *
     *****************************************************************************/

    public boolean getFieldValues (Vector flds, Hashtable vals, StringBuffer err) {
        if (!m_data.m_haveBasicState && !m_data.getGeneralInfo(null)) {
            err.append(m_env.m_compLog.getMessage(5040, "Error accessing one or more instance"
                + " tables.  See the DATA agent log message for details.", "", ""));
            return false;
        }
        // Extended fields are loaded only when the request names a field outside the model. A
        // request made only of model fields needs just the general state.
        if (!m_proc.m_model.isFieldSubset(flds)) {
            if (!m_data.m_haveExFlds && !m_data.getExFields(null)) {
                err.append(m_env.m_compLog.getMessage(5040, "Error accessing one or more instance"
                    + " tables.  See the DATA agent log message for details.", "", ""));
                return false;
            }
        }
        for (int i=0; i < flds.size(); i++) {
            String fldId = (String) flds.elementAt(i);
            // A field with no value fails the whole request with a 5039 message. vals may already
            // hold the fields found before it.
            String fldVal = m_data.getFieldValue(fldId);
            if (fldVal != null)
                vals.put(fldId, fldVal);
            else {
                err.append(m_env.m_compLog.getMessage(5039, 
                    "An expression referenced a variable (%1) without a value.", fldId, ""));
                return false;
            }
        }
        return true;
    }

    /******************************************************************************
     * <p>Processes an activity exception.  It marks the activity as being in
     * exception, adds an exception activity linked to the activity, and adds
     * exception and history records.  It also updates the activity's check hint.
     *	
     * @param ainst the activity instance
     * @param actor the name of the function that took the action (any part after
     *			a "." is removed), or the operator/userid
     * @param exptType the exception type
     * @param exptReason the description of the exception
     * @param dyn the execution bucket
     * @param qNotify the ready list change bucket
     * @param tNotify the check hint change bucket
     * 
     *****************************************************************************/
    private void actException (prodActInst ainst, String actor, int exptType, String exptReason,
                    dbDynamic dyn, transInternalQueue qNotify, transInternalTime tNotify) {
        // Text from the first "." on is dropped, so "Handler.run" becomes "Handler". A leading
        // ".", at position 0, is kept.
        int pos = actor.indexOf(".");   // get rid of function name
        if (pos > 0)
            actor = actor.substring(0, pos);
        prodModelAct amodel = m_proc.m_model.getActModel(ainst.m_actClassId);
        // The original activity is marked as in exception and its new check hint is sent, so
        // deadline timers follow the changed state.
        ainst.updateExpt(dyn);
        tNotify.addCheckHintUpdate(ainst.m_actInstId, ainst.m_checkHint);
        // A new exception work item is created for the model's exception handler. It is added to
        // the cache and queued as ready for whoever handles exceptions.
        prodActInst act = new prodActInst(m_env, this, null);
        act.newAsException(dyn, exptType, ainst, m_proc.m_model.m_exptHandler);
        m_data.addAct(act);
        qNotify.addNewActNotify(act.makeWorkRecord());
        // add exception and history records
        if (exptReason == null)
            exptReason = "";
        prodActExpt expt = new prodActExpt(m_env, this);
        // The exception record links the new exception item's ID to the original activity's ID.
        // findExptAct and findExpt later rely on this link.
        expt.newFromProc(dyn, act.m_actInstId, ainst.m_actInstId, exptType, exptReason);
        m_data.addExpt(expt);    
        prodActHist hist = new prodActHist(m_env, this);
        // History is written against the original activity with action 1 and the trimmed actor.
        hist.newFromProc(dyn, ainst, 1, actor, "Exception");
        m_data.addHist(hist);
    }

    /******************************************************************************
     * <p>Processes an activity Retry exception.  This calls updateExptExit on
     * the exception workitem, calls updateExptRetry on the original activity,
     * and updates the exception record with the handling action.  
     * It adds a retry history record linked to the original activity, queues
     * it as ready and updates its check hint.
     *	
     * @param ainst the activity instance
     * @param actor the person or process that triggered the retry
     * @param comment the audit trail comment
     * @param dyn the execution bucket
     * @param qNotify the ready list change bucket
     * @param tNotify the check hint change bucket
     * @param eNotify the event queue
     * 
     *****************************************************************************/
    private void actExptRetry (prodActInst ainst, String actor, String comment, dbDynamic dyn, 
                    transInternalQueue qNotify, transInternalTime tNotify, postEvents eNotify) {
        // ainst is the exception work item, and findExptAct resolves it to the activity it was
        // raised for. That original is retried, re-queued, given a ready event and sent its hint
        // if one is set.
        ainst.updateExptExit(dyn);
        prodActInst orgainst = m_data.findExptAct(ainst.m_actInstId);
        orgainst.updateExptRetry(dyn);
        prodActExpt expt = m_data.findExpt(ainst.m_actInstId);
        if (expt != null)
            expt.updateExit(dyn, "1"); // mark as resolved
        prodActHist hist = new prodActHist(m_env, this);
        hist.newFromProc(dyn, orgainst, 2, actor, comment);
        m_data.addHist(hist);
        qNotify.addNewActNotify(orgainst.makeWorkRecord());
        eNotify.add(postEvents.EVT_ACTREADY, orgainst);
        if (orgainst.m_checkHint > 0)
            tNotify.addCheckHintUpdate(orgainst.m_actInstId, orgainst.m_checkHint);
    }

    /******************************************************************************
     * <p>Terminates a process instance.
     *	
     * @param t the client transaction (null if none present)
     * @param actor the name of the terminating process or user
     * @param err the error return
     * @return the status of terminating the process
     *
     *****************************************************************************/
    private boolean doTerminate (asysTransact t, String actor, StringBuffer err) {
        dbDynamic dyn = new dbDynamic(m_env, m_proc.m_procId);
        transInternalQueue qNotify = new transInternalQueue();
        transInternalTime tNotify = new transInternalTime(m_data.m_elementId);
        transInternalSub sNotify = new transInternalSub();
        postEvents eNotify = new postEvents(m_proc.m_events, this);
        prodActHist hist = new prodActHist(m_env, this);
        // The termination history, both table updates and the check-hint resets follow the same
        // pattern as suspend, with TERMINATED as the state.
        hist.newFromProc(dyn, this, 6, actor, "Process instance terminated");
        m_data.addHist(hist);
        String sql;
        sql = "update " + m_env.m_prefix + "%d set State=%d where ElementId=%a";
        dyn.addStatement(sql, m_proc.m_instTable, Integer.toString(prodProcInst.TERMINATED), m_data.m_elementId);
        sql = "update " + m_env.m_prefix + "%d set MasterState=%d where ProcInstId=%a";
        dyn.addStatement(sql, m_proc.m_actTable, Integer.toString(prodProcInst.TERMINATED), m_data.m_elementId);
        transInternalQueue remNotify = new transInternalQueue();
        for (int i=0; i < m_data.m_acts.size(); i++) {
            prodActInst ainst = (prodActInst) m_data.m_acts.elementAt(i);
            if (ainst.m_checkHint > 0) {
                tNotify.addCheckHintUpdate(ainst.m_actInstId, 0);
            }
            // add remove notify if READY or CHECKEDOUT
            if (ainst.m_state == prodActInst.READY || ainst.m_state == prodActInst.RESERVE)
                remNotify.addRemAct(ainst.m_actInstId);
        }
        // Queue removals are sent before commitUpdates runs the SQL. A failed commit therefore
        // still leaves the activities off the work queues.
        remNotify.sendQueueRemUpdate(m_env, m_proc.m_procId, m_proc.m_rev);
        m_data.m_state = prodProcInst.TERMINATED;
        m_data.setStateChangeActs(sNotify);
        // With a client transaction, commitUpdates replies to it. With a null transaction, the
        // failure text is left in err.
        return commitUpdates(t, dyn, qNotify, tNotify, sNotify, eNotify, err);
    }
}
