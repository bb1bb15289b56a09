package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

//--------------------------------------------------------------------------
//-- Class: prodProcAudit
//-- Description: This class defines the 'Agent Process' audit trail.  The
//-- purpose is to give an easy-to-read summary of the progress of a process
//-- instance.  One or more audit trail instances may be constructed from a
//-- prodProcInst.
//--------------------------------------------------------------------------
public class prodProcAudit {
    //-- process events --
    public static final int CREATE      =  1;  // activity created
    public static final int READY       =  2;  // activity ready
    public static final int RESERVE     =  3;  // activity reserved
    public static final int COMPLETE    =  4;  // activity complete
    public static final int EXIT        =  5;  // activity exit
    public static final int UNCHECK     =  6;  // activity un-check-out
    public static final int EXPT        =  7;  // activity exception
    public static final int EXPTRETRY   =  8;  // activity exception retry
    public static final int EXPTSKIP    =  9;  // activity exception skip/complete
    public static final int SUSPEND     = 10;  // proc/activity suspend
    public static final int RESUME      = 11;  // proc/activity resume
    public static final int TERMINATE   = 12;  // process terminate
    public static final int PROCSTART   = 13;  // process start
    public static final int PROCCOMPLETE= 14;  // process complete

    //===== instance attributes =====
    private asysAgentProcess   m_env;        // process environment
    private prodProcInst       m_pinst;      // process instance

    private SimpleDateFormat   m_formatter;  // formats date


    //--------------------------------------------------------------------------
    //-- Method: prodProcAudit (constructor)
    //--
    //-- Parameters:
    //--    env                  (i) asysAgentProcess; environment passed
    //--                             to all methods called
    //--    pinst                (i) prodProcInst; the process instance
    //--
    //-- Description: Initialize the instance attributes.
    //--------------------------------------------------------------------------
    public prodProcAudit(asysAgentProcess env, prodProcInst pinst) {

        //---------------------------
        //-- Save incoming parameters.
        //---------------------------
        m_env = env;
        m_pinst = pinst;

        //------------------------------------------------
        //-- Set up the date/time formatter based on config.
        //------------------------------------------------
        m_formatter = new SimpleDateFormat(m_env.m_dateFormat);

    }  //-- End of method: prodProcAudit (constructor)


    //--------------------------------------------------------------------------
    //-- Method: makeSeqAudit
    //--
    //-- Returns:
    //--    asysParmResult     : result rows
    //--       colum 0           : when date
    //--       colum 1           : event
    //--       colum 2           : who/thing
    //--       colum 3           : actor
    //--       colum 4           : detail
    //--
    //-- Description: Makes the audit trail and returns it
    //-- in a parameter result.
    //--------------------------------------------------------------------------
    public asysParmResult makeSeqAudit() {


        //---------------------------------------------
        //-- Build empty audit record list for process.
        //---------------------------------------------
        Vector allEvents = new Vector();
        Vector actEvents = new Vector();
        Vector recs = new Vector();
        makeProcSequence(actEvents);
        // Process events go in before any activity events, which the sort relies on to list them
        // first at equal times.
        addEvents(allEvents, actEvents);


        //-----------------------------------------------------
        //-- Process each activity creating the activity trail.
        //-----------------------------------------------------
        for (int i = 0; i < m_pinst.m_data.m_acts.size(); i++) {
            prodActInst ainst = (prodActInst)m_pinst.m_data.m_acts.elementAt(i);
            // The same vector is reused for every activity. Clearing it is safe because addEvents
            // has already copied the references into allEvents.
            actEvents.clear();
            makeActSequence(ainst, actEvents);
            addEvents(allEvents, actEvents);
        }


        //--------------------------------------------------------------------
        //-- Sort the events by time, then build the output resultset.
        //--------------------------------------------------------------------
        sortEvents(allEvents);
        asysParmResult res = new asysParmResult();
        for (int i = 0; i < allEvents.size(); i++) {
            pEvent e = (pEvent)allEvents.elementAt(i);
            res.add(e.makeResult());
        }
        return res;

    }  //-- End of method: makeSeqAudit


    //--------------------------------------------------------------------------
    //-- Method: makeProcSequence
    //--
    //-- Parameters:
    //--    recs                 (io) Vector<pEvent>; trail info
    //--
    //-- Description: Generates audit records for the process.
    //--------------------------------------------------------------------------
    private void makeProcSequence(Vector recs) {


        //---------------------------------------------------------------
        //-- Record the process start.
        //---------------------------------------------------------------
        {
            pEvent e = new pEvent(m_pinst.m_data.m_startTime, PROCSTART,
                                  "", "", "");
            recs.addElement(e);
        }


        //---------------------------------------------------------
        //-- If the process is complete, add the process complete
        //-- just after the latest activity exit.
        //---------------------------------------------------------
        if (m_pinst.m_data.m_state == prodProcInst.COMPLETED) {
            long maxTime = 0L;
            for (int i = 0; i < m_pinst.m_data.m_acts.size(); i++) {
                prodActInst ainst = (prodActInst)m_pinst.m_data.m_acts.elementAt(i);
                if (ainst.m_exitTime > maxTime) maxTime = ainst.m_exitTime;
            }
            // One second past the latest activity exit, so the sort places the process completion
            // after every exit. For example, exits at 500 and 740 give a completion time of 741.
            // With no activities the time is 1, which sorts near the start of the trail.
            maxTime = maxTime + 1L;  // bumped time at the end ...
            pEvent e = new pEvent(maxTime, PROCCOMPLETE,
                                  "", "", "");
            recs.addElement(e);
        }


        //-----------------------------------------------
        //-- Output entries for the process level resumes,
        //-- suspends and terminates.
        //-----------------------------------------------
        for (int i = 0; i < m_pinst.m_data.m_hists.size(); i++) {
            prodActHist hist = (prodActHist)m_pinst.m_data.m_hists.elementAt(i);
            // Actions 5, 4 and 6 are process-wide resume, suspend and terminate. They name no
            // activity, so the detail reads "(all activities)".
            if (hist.m_action == prodActHist.HIST_RESUME) {
                pEvent e = new pEvent(hist.m_timestamp, RESUME,
                                      "", hist.m_actor, "(all activities)");
                recs.addElement(e);
            } else if (hist.m_action == prodActHist.HIST_SUSPEND) {
                pEvent e = new pEvent(hist.m_timestamp, SUSPEND,
                                      "", hist.m_actor, "(all activities)");
                recs.addElement(e);
            } else if (hist.m_action == prodActHist.HIST_TERMINATE) {
                pEvent e = new pEvent(hist.m_timestamp, TERMINATE,
                                      "", hist.m_actor, "(all activities)");
                recs.addElement(e);
            }
        }


    }  //-- End of method: makeProcSequence


    //--------------------------------------------------------------------------
    //-- Method: makeActSequence
    //--
    //-- Parameters:
    //--    ainst                (io) prodActInst; activity instance changed
    //--    recs                 (io) Vector<pEvent>; trail info
    //--
    //-- Description: Generates audit records for an activity instance based
    //-- on its state and the history entries.
    //--------------------------------------------------------------------------
    private void makeActSequence(prodActInst ainst, Vector recs) {
        String msg;


        //---------------------------------------------------------
        //-- Process the creation of the activity instance _and the
        //-- change to the Created state.
        //---------------------------------------------------------
        if (ainst.m_state == prodActInst.PREREADY) {
            msg = ""; StringBuffer err = new StringBuffer();
            StringBuffer checkHint = new StringBuffer();

            //-- If not all conditions are met, indicate that the --
            //-- activity cannot be readied ...                   --
            if (!ainst.entryJoinComplete(err)) {
                msg = "Wait and-join";
            } else {
                if (!ainst.entryCondsComplete(checkHint, err)) {
                    // When entry conditions are incomplete, checkHint must hold an integer string,
                    // or Integer.parseInt throws NumberFormatException. A positive value is a wake
                    // time in seconds; zero or less means there is no known time.
                    int cHint = Integer.parseInt(checkHint.toString());
                    if (cHint > 0)
                         msg = "Wait until " + m_formatter.format(new Date((long)cHint*1000L));
                    else msg = "Wait indefinitely";
                }
            }
            addCreate(ainst, recs, msg);

        } else if (ainst.m_state == prodActInst.READY) {
            msg = "";
            if (ainst.m_model != null) {
                // A positive return is a deadline in seconds. Zero or less leaves the message
                // empty. Activities without a model get no deadline.
                int cHint = ainst.evaluateTimeouts(0);
                if (cHint > 0)
                     msg = "Deadline at " + m_formatter.format(new Date((long)cHint*1000L));
            }
            addReady(ainst, recs, msg);

        } else if (ainst.m_state == prodActInst.RESERVE) {
            msg = "";
            if (ainst.m_model != null) {
                int cHint = ainst.evaluateTimeouts(0);
                if (cHint > 0)
                     msg = "Deadline at " + m_formatter.format(new Date((long)cHint*1000L));
            }
            // A reserved activity also shows its ready row, so the trail reads ready and then
            // reserved.
            addReady(ainst, recs, msg);
            addReserve(ainst, recs);

        } else if (ainst.m_state == prodActInst.COMPLETE) {
            msg = ""; StringBuffer err = new StringBuffer();
            StringBuffer checkHint = new StringBuffer();

            //-- If not all conditions are met, indicate that the --
            //-- activity cannot be completed ...                 --
            if (!ainst.exitCondsComplete(checkHint, err)) {
                // As with the entry conditions, checkHint must hold an integer string here; a
                // positive value is a time in seconds.
                int cHint = Integer.parseInt(checkHint.toString());
                if (cHint > 0)
                     msg = "Wait until " + m_formatter.format(new Date((long)cHint*1000L));
                else msg = "Wait indefinitely";
            }
            addReady(ainst, recs, "");
            addReserve(ainst, recs);
            addComplete(ainst, recs, msg);

        } else if (ainst.m_state == prodActInst.EXIT) {
            addReady(ainst, recs, "");
            addReserve(ainst, recs);
            addExit(ainst, recs);

        } else if (ainst.m_state == prodActInst.EXPT) {
            // When there is a ready time, the activity gets the full ready, reserve and complete
            // rows. When there is none, it shows only its creation.
            if (ainst.m_readyTime > 0) {
                addReady(ainst, recs, "");
                addReserve(ainst, recs);
                addComplete(ainst, recs, "");
            } else {
                addCreate(ainst, recs, "");
            }
        }


        //--------------------------------------------------
        //-- If the activity was ever un-checked or re-assigned
        //-- scan across the history entries and add records
        //-- for these.
        //--------------------------------------------------
        for (int i = 0; i < m_pinst.m_data.m_hists.size(); i++) {
            prodActHist hist = (prodActHist)m_pinst.m_data.m_hists.elementAt(i);
            // Only history entries for this activity instance are used. Action 0 is an
            // un-check-out.
            if (hist.m_action == prodActHist.HIST_UNCHECK && hist.m_actInstId.equals(ainst.m_actInstId)) {
               pEvent e = new pEvent(hist.m_timestamp, UNCHECK,
                                     ainst.m_actClassId, hist.m_actor, "");
               recs.addElement(e);
            } else if (hist.m_action == prodActHist.HIST_ORGCHECKOUT && hist.m_actInstId.equals(ainst.m_actInstId)) {
               // For history action 7, the detail must hold a numeric time in seconds.
               // Long.parseLong throws NumberFormatException otherwise. The extra RESERVE row is
               // placed at that earlier checkout time, not at the history timestamp.
               long orgCheckout = Long.parseLong(hist.m_detail);
               pEvent e = new pEvent(orgCheckout, RESERVE,
                                     ainst.m_actClassId, hist.m_actor, "");
               recs.addElement(e);
            }
        }


        //--------------------------------------------------
        //-- If the activity has ever excepted scan across
        //-- the history entries and add records for these.
        //--------------------------------------------------
        for (int i = 0; i < m_pinst.m_data.m_hists.size(); i++) {
            prodActHist hist = (prodActHist) m_pinst.m_data.m_hists.elementAt(i);
            if (hist.m_action == prodActHist.HIST_EXPT && hist.m_actInstId.equals(ainst.m_actInstId)) {
                // The exception record found for this activity instance is dereferenced directly.
                // An action-1 history entry therefore requires a matching exception record.
                prodActExpt expt = m_pinst.m_data.findOrgExpt(ainst.m_actInstId);
                pEvent e = new pEvent(hist.m_timestamp, EXPT,
                                      ainst.m_actClassId, hist.m_actor, expt.m_exptReason);
                recs.addElement(e);

            } else if (hist.m_action == prodActHist.HIST_EXPTRETRY && hist.m_actInstId.equals(ainst.m_actInstId)) {
                pEvent e = new pEvent(hist.m_timestamp, EXPTRETRY,
                                      ainst.m_actClassId, hist.m_actor, "");
                recs.addElement(e);

            } else if (hist.m_action == prodActHist.HIST_EXPTSKIP && hist.m_actInstId.equals(ainst.m_actInstId)) {
                pEvent e = new pEvent(hist.m_timestamp, EXPTSKIP,
                                      ainst.m_actClassId, hist.m_actor, "");
                recs.addElement(e);

            } else if (hist.m_action >= 10 && hist.m_actInstId.equals(ainst.m_actInstId)) {
                // History actions numbered 10 and above pass straight through as the event code,
                // so they share the numbering of the event constants from SUSPEND upward. Their
                // history detail becomes the row detail.
                pEvent e = new pEvent(hist.m_timestamp, hist.m_action,
                                      ainst.m_actClassId, hist.m_actor, hist.m_detail);
                recs.addElement(e);
            }
        }


    }  //-- End of method: makeActSequence


    //--------------------------------------------------------------------------
    //-- Method: addCreate
    //--
    //-- Parameters:
    //--    recs                 (io) Vector<pEvent>; trail info
    //--
    //-- Description: Records creation event.
    //--------------------------------------------------------------------------
    private void addCreate(prodActInst ainst, Vector recs, String msg) {

        //---------------------------------------------------------------
        //-- Process the creation of the activity instance _and the
        //-- change to the Created state.
        //---------------------------------------------------------------
        pEvent e = new pEvent(ainst.m_createTime, CREATE, ainst.m_actClassId, "", msg);
        recs.addElement(e);
    }


    //--------------------------------------------------------------------------
    //-- Method: addReady
    //--
    //-- Parameters:
    //--    recs                 (io) Vector<pEvent>; trail info
    //--
    //-- Description: Records ready out of creation event.
    //--------------------------------------------------------------------------
    private void addReady(prodActInst ainst, Vector recs, String msg) {

        // With no ready time this adds nothing at all, not even the create row.
        if (ainst.m_readyTime > 0) {

            //---------------------------------------------------------------------
            //-- If the ready event occurred within threshold seconds then don't
            //-- bother with the ready state ...
            //---------------------------------------------------------------------
            if (!isClose(ainst.m_readyTime, ainst.m_createTime)) {
                pEvent e = new pEvent(ainst.m_createTime, CREATE, ainst.m_actClassId, "", msg);
                recs.addElement(e);
                e = new pEvent(ainst.m_readyTime, READY, ainst.m_actClassId, "", "");
                recs.addElement(e);

            } else {
                pEvent e = new pEvent(ainst.m_readyTime, CREATE, ainst.m_actClassId, "", "(+ready) "+msg);
                recs.addElement(e);
            }
        }
    }


    //--------------------------------------------------------------------------
    //-- Method: addReserve
    //--
    //-- Parameters:
    //--    recs                 (io) Vector<pEvent>; trail info
    //--
    //-- Description: Records that the activity is reserved.
    //--------------------------------------------------------------------------
    private void addReserve(prodActInst ainst, Vector recs) {

        // Both a positive reserve time and a non-empty reserve id are required for the row. The
        // reserve id must not be null.
        if (ainst.m_reserveTime > 0 && ainst.m_reserveId.length() > 0) {
            String detail = "";
            // Handler types 3 and 4 put the model's handler into the detail column. Other types
            // leave the detail empty.
            if (ainst.m_model != null && (ainst.m_model.m_handlerType == prodModelAct.SUBPROC || ainst.m_model.m_handlerType == prodModelAct.PROGRAM)) {
                detail = ainst.m_model.m_handler;
            }
            pEvent e = new pEvent(ainst.m_reserveTime, RESERVE, ainst.m_actClassId, ainst.m_reserveId, detail);
            recs.addElement(e);
        }
    }


    //--------------------------------------------------------------------------
    //-- Method: addComplete
    //--
    //-- Parameters:
    //--    recs                 (io) Vector<pEvent>; trail info
    //--
    //-- Description: Records completion of an activity.
    //--------------------------------------------------------------------------
    private void addComplete(prodActInst ainst, Vector recs, String msg) {

        // A completion time of zero or less adds no row.
        if (ainst.m_completeTime > 0) {
            pEvent e = new pEvent(ainst.m_completeTime, COMPLETE, ainst.m_actClassId, ainst.m_reserveId, msg);
            recs.addElement(e);
        }
    }


    //--------------------------------------------------------------------------
    //-- Method: addExit
    //--
    //-- Parameters:
    //--    recs                 (io) Vector<pEvent>; trail info
    //--
    //-- Description: Records exit of an activity.
    //--------------------------------------------------------------------------
    private void addExit(prodActInst ainst, Vector recs) {

        pEvent e = null;

        //---------------------------------------------------------------------
        //-- If the complete and exit events occurred within threshold seconds then
        //-- don't bother with the complete state ...
        //---------------------------------------------------------------------
        if (!isClose(ainst.m_completeTime, ainst.m_exitTime)) {
            e = new pEvent(ainst.m_completeTime, COMPLETE, ainst.m_actClassId, ainst.m_reserveId, "");
            recs.addElement(e);
            e = new pEvent(ainst.m_exitTime, EXIT, ainst.m_actClassId, "", "");
            recs.addElement(e);

        } else {
            e = new pEvent(ainst.m_exitTime, COMPLETE, ainst.m_actClassId, "", "(+exit)");
            recs.addElement(e);
        }
    }


    //--------------------------------------------------------------------------
    //-- Method: adjustRecs
    //--
    //-- Parameters:
    //--    recs                 (io) Vector<pEvent>; trail info
    //--
    //-- Description: Makes final adjustments to placement of records.
    //--------------------------------------------------------------------------
    private void adjustRecs(Vector recs) {

        for (int i = 0; i < recs.size(); i++) {
            pEvent e = (pEvent)recs.elementAt(i);

            //-----------------------------------------------------------------
            //-- Subtract 2 seconds from all skip and retry entries.
            //-----------------------------------------------------------------
            if (e.m_event == EXPTSKIP || e.m_event == EXPTRETRY) {
                // Skip and retry rows move 2 seconds earlier. For example, 1000 becomes 998.
                e.m_when = e.m_when - 2;

            //-----------------------------------------------------------------
            //-- Subtract 1 second from times where event is a related exception.
            //-----------------------------------------------------------------
            } else if (e.m_event == COMPLETE && e.m_what.indexOf("_$EXPT$") > 0) {
                e.m_when = e.m_when - 1;
            }
        }


    }  //-- End of method: adjustRecs


    //--------------------------------------------------------------------------
    //-- Method: adjustActEnds
    //--
    //-- Parameters:
    //--    recs                 (io) Vector<pEvent>; trail info
    //--
    //-- Description: Causes same-time events to be adjusted and placed to produce
    //-- a natural sequence of activity transitions.
    //--------------------------------------------------------------------------
    private void adjustActEnds(Vector recs) {

        for (int i = 0; i < recs.size(); i++) {
            pEvent e = (pEvent)recs.elementAt(i);

            //---------------------------------------------------------
            //-- Scan the remaining entries and collect those with the
            //-- same time as this one ...
            //---------------------------------------------------------
            boolean lookDone = false;
            int idx = i + 1;
            Vector group = new Vector();
            group.addElement(e);
            while (!lookDone) {
                if (idx >= recs.size()) {
                    lookDone = true;
                } else {
                    pEvent ae = (pEvent)recs.elementAt(idx);
                    if (e.m_when == ae.m_when) {
                        group.addElement(ae);

                    } else {
                        lookDone = false;
                    }
                    idx++;
                }
            }

            //---------------------------------------------------------------
            //-- If there are more than one entries in the group then reorder.
            //---------------------------------------------------------------
            if (group.size() > 1) {
                // The group is rewritten only when sortGroup reports a reorder; it currently
                // always returns false.
                if (sortGroup(group)) {
                    for (int j = 0; j < group.size(); j++) {
                        recs.removeElementAt(i);
                    }
                    for (int j = 0; j < group.size(); j++) {
                        recs.insertElementAt(group.elementAt(j), i+j);
                    }
                    i = i + group.size() - 1;
                }
            }
        }
    }  //-- End of method: adjustActEnds


    //--------------------------------------------------------------------------
    //-- Method: sortGroup
    //--
    //-- Parameters:
    //--    group                (io) Vector<pEvent>; trail info
    //--
    //-- Description: Reorders records in a same-time group; currently never
    //-- reorders and always returns false.
    //--------------------------------------------------------------------------
    private boolean sortGroup(Vector group) {
        boolean isExptSkip = false;
        return false;

    }  //-- End of method: sortGroup


    //--------------------------------------------------------------------------
    //-- Class: pEvent
    //--
    //-- Description: This nested class represents an event record.
    //--------------------------------------------------------------------------
    private class pEvent {
        //===== attributes =====
        public long m_when;
        public int  m_event;
        public String m_what;
        public String m_actor;
        public String m_detail;
        public String m_swhen;

        //--------------------------------------------------------------------------
        //-- Method: pEvent (constructor)
        //--
        //-- Parameters:
        //--    when              (i) long; time passes as secs
        //--    event             (i) int; event identifier
        //--    what              (i) String; who/thing affected
        //--    actor             (i) String; actor name
        //--    detail            (i) String; event detail
        //--
        //-- Description: Initializes instance attributes.
        //--------------------------------------------------------------------------
        public pEvent(long when, int event, String what, String actor, String detail) {
            m_when = when;
            m_event = event;
            m_what = what;
            m_actor = actor;
            m_detail = detail;

        }  //-- End of method: pEvent (constructor)


        //--------------------------------------------------------------------------
        //-- Method: pEvent (constructor)
        //--
        //-- Parameters:
        //--    swhen             (i) String; time passes as String
        //--    event             (i) int; event identifier
        //--    what              (i) String; who/thing affected
        //--    actor             (i) String; actor name
        //--    detail            (i) String; event detail
        //--
        //-- Description: Initializes instance attributes.
        //--------------------------------------------------------------------------
        public pEvent(String swhen, int event, String what, String actor, String detail) {
            // The numeric time stays 0 here, so in the sort such an event ranks with the earliest.
            m_swhen = swhen;
            m_event = event;
            m_what = what;
            m_actor = actor;
            m_detail = detail;

        }  //-- End of method: pEvent (constructor)


        //--------------------------------------------------------------------------
        //-- Method: makeResult
        //--
        //-- Returns:
        //--    asysParmVector    : result row
        //--       [0]               : when date
        //--       [1]               : event
        //--       [2]               : who/thing
        //--       [3]               : actor
        //--       [4]               : detail
        //--
        //-- Description: Builds a result row for this record.
        //--------------------------------------------------------------------------
        public asysParmVector makeResult() {
            asysParmVector row = new asysParmVector();
            // Events built with a text time print that text as is. All others format m_when, which
            // is in seconds, through the enclosing audit's formatter.
            if (m_swhen == null) {
                 row.add(m_formatter.format(new Date(m_when*1000L))); // when global
            } else {
                 row.add(m_swhen);  // when timestamp
            }
            // The event column holds the numeric code, not a name.
            row.add(Integer.toString(m_event)); // event (local)

            row.add(m_what);                    // what
            row.add(m_actor);                   // actor
            row.add(m_detail);                  // detail

            return row;
        }


    }  //-- End of nested class: pEvent

    private void sortEvents(Vector events) {
        int minIdx = 0;
        Vector tmp = new Vector();
        while (events.size() > 0) {
            // Selection sort by time in seconds: each pass takes the earliest remaining event, and
            // because only a strictly smaller time replaces the pick, events with equal times keep
            // their insertion order. Process-level events are added before any activity events, so
            // at equal times they come first, and each activity's events stay in the order
            // makeActSequence produced them. Cost grows with the square of the event count.
            long minTime = 2000000000L;
            for (int i = 0; i < events.size(); i++) {
                pEvent e = (pEvent)events.elementAt(i);
                if (e.m_when < minTime) {
                    minTime = e.m_when;
                    minIdx = i;
                }
            }
            tmp.addElement(events.elementAt(minIdx));
            events.removeElementAt(minIdx);
        }
        for (int i = 0; i < tmp.size(); i++) {
            events.addElement(tmp.elementAt(i));
        }
    }

    private void addEvents(Vector all, Vector part) {
        for (int i = 0; i < part.size(); i++) {
            all.addElement(part.elementAt(i));
        }
    }

    private boolean isClose(long t1, long t2) {
        // Absolute difference in seconds, with either argument order. Times 100 and 102 count as
        // close; 100 and 103 do not.
        long diff = t1 - t2;
        if (t2 > t1) diff = t2 - t1;
        if (diff < 3) return true;
        return false;
    }


}  //-- End of class: prodProcAudit
