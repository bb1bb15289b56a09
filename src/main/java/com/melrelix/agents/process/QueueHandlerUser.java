package com.melrelix.agents.process;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Date;
import java.util.Vector;

/**
* The class QueueHandlerUser is responsible for returning the entire list of activity instances available to the authenticated user.
*/
public class QueueHandlerUser extends QueueHandler {
    /**
    * The class constructor.
    * @param m_env the process agent.
    * @param m_mngr the process manager.
    */
    public QueueHandlerUser(asysAgentProcess m_env, asysAgentProcQueueMngr m_mngr) {
        super(m_env,m_mngr);
        return;
    }

    /**
    * Add a process/revision source to the queue.
    * @param procDef the process definition id.
    * @param procRev the revision of the process definition id.
    * @param instTab the name of the process instance table.
    * @param actTab the name of the activities instance table.
    */
    @Override
    public void addSource(String procDef, String procRev, String instTab, String actTab) {
        // Unlike QueueHandler.addSource, the procdef filter is not checked; every source is kept.
        queueSrc src = new queueSrc();
        src.m_procDef = procDef;
        src.m_procRev = procRev;
        src.m_instTable = instTab;
        src.m_actTable = actTab;
        m_srcs.addElement(src);
        return;
    }

    /**
    * This method does nothing.  It is in place to meet the interface specification.  Since
    * everything is returned, nothing can be ignored.
    * @param procDef the process definition id.
    * @param procRev the revision of the process definition id.
    * @return an indicator of whether this process definition/revision is a source (always true).
    */
    @Override
    public boolean isSource(String procDef, String procRev) {
        return true;
    }

    /**
    * This method clears the definition revision item for clear so the next query has a fresh queue.
    * @param procDef the process definition id.
    * @param procRev the revision of the process definition id.
    * @param recs  a vector of ready activity instances that will be in the queue.
    */
    @Override
    public void newActs(String procDef, String procRev, Vector recs) {
        // The new records are not inspected; any new activity for this source drops its cache.
        for (int i=0;i<m_srcs.size();i++) {
            queueSrc src = (queueSrc)m_srcs.elementAt(i);
            if (src.m_procDef.equals(procDef) && src.m_procRev.equals(procRev)) {
                src.m_items = new asysParmResult();
                src.m_moreInDb = true;
                break;
            }
        }
        return;
    }

    /**
    * This method clears the definition revision item so the next query has a fresh queue.
    * @param procDef the process definition id.
    * @param procRev the revision of the process definition id.
    * @param actInsts a vector of activity instances that were removed.
    */
    @Override
    public void remActs(String procDef, String procRev, Vector actInsts) {
        // The whole cache is dropped instead of single rows, so the next work list requeries.
        for (int i=0;i<m_srcs.size();i++) {
            queueSrc src = (queueSrc)m_srcs.elementAt(i);
            if (src.m_procDef.equals(procDef) && src.m_procRev.equals(procRev)) {
                src.m_items = new asysParmResult();
                src.m_moreInDb = true;
                break;
            }
        }
        return;
    }

    /**
    * This method returns the work list that has been build based on the parameters set for a query vector.
    * @param max the maximum number of records to return.
    * @param err  a buffer for error messages.
    * @return a result containing the worklist records, or null on error.
    */
    @Override
    public asysParmResult getWorkList(int max, StringBuffer err) {
        asysParmResult res = new asysParmResult(); // result vector
        // Marks start fresh each call, so the same rows come back until a cache changes.
        sortStat ss = new sortStat();

        // setNextSort runs only while i < max, so no row is marked without being returned.
        for(int i=0; i<max && setNextSort(ss); i++) {
                ss.setRecStat(ss.m_sortRow, ss.m_sortCol);
                //
                // Make an available record.
                //
                queueSrc src = (queueSrc)m_srcs.elementAt(ss.m_sortRow);
                asysParmVector rec = makeReturnRec(src, src.m_items.get(ss.m_sortCol));
                res.add(rec);
        }

        // try to refresh anyone who needs it
        Vector refList = needRefresh(ss);
        // Refetch with twice max and rebuild, discarding res; m_isEmpty is not updated here.
        if (refList.size() > 0) {
            for(int i=0; i<refList.size(); i++) {
                queueSrc src = (queueSrc)refList.elementAt(i);
                // getActInstances and makeReturnRec are private in both classes, so only this
                // override reaches the reserved-rows query below.
                if (getActInstances(src, max*2, err) == false) {
                    return null;
                }
            }
            // ok, let's get our records again...will be faster this time
            return getWorkList(max, err);
        }
        return res;
    }

    /**
    * This method queries the process instance and activity instance tables for the ready activity
    * instances reserved by the handler.
    * @param src the queueSrc that needs to get refreshed.
    * @param max the maximum number of records to return.
    * @param err  a buffer for error messages.
    * @return true on success, false on error.
    */
    private boolean getActInstances(queueSrc src, int max, StringBuffer err) {
        asysTransact t = m_mngr.getGatewayTrans(asysCmnd.PROCESS_DB_GETACTINST);
        asysParmVector parms = new asysParmVector();
        StringBuffer sql = new StringBuffer();
        sql.append("select Descr,StartTime,ActInstId,ProcInstId,ActClassId,Handler,Priority,b.State,MasterState,CreateTime,ReadyTime,CompleteTime,ExitTime,ReserveId,ReserveTime,CheckHint from ");
        // State 3 with ReserveId bound to m_handler selects rows reserved by this handler, instead
        // of the State 2 rows QueueHandler queries for.
        sql.append(m_env.m_prefix+src.m_instTable+" a, "+m_env.m_prefix+src.m_actTable+" b where a.ElementId=b.ProcInstId and b.State=3 and MasterState=1 and ReserveId=%s");
        parms.add(m_handler);

        if (m_filter.length() > 0 ) {
            // the filter is not applied
        }
        if (m_sortBy.length() > 0 ) {
            if (m_sortBy.equals(SORTREADY)) {
                sql.append(" order by ReadyTime");
            } else if (m_sortBy.equals(SORTPRI)) {
                sql.append(" order by Priority, ReadyTime");
            }
        }
        src.m_tryMax = max;
        t.m_data = parms;
        asysParmHashtable p = (asysParmHashtable)t.m_parm;
        p.setValue("sql", sql.toString());
        p.setValue("max", Integer.toString(max));
        asysTransact in = m_gatewayCon.xmit(t);
        if (in == null) {
            src.m_items = new asysParmResult(); // set empty
            src.m_moreInDb = true;
            err.append(m_gatewayCon.m_lastError);
            return false;
        } else if (in.m_rCode != 0) {
            src.m_items = new asysParmResult(); // set empty
            src.m_moreInDb = true;
            err.append(in.m_errMsg);
            return false;
        }
        src.m_items = (asysParmResult)in.m_data;
        if (src.m_items.count() < max) src.m_moreInDb = false; // all records are read
        else src.m_moreInDb = true;
        return true;
    }

    /**
    * This method creates the VectorItem to return in the work list.
    * @param src the queueSrc.
    * @param srcRec  this is the record from the database.
    * @return a vector item of the queue work item.
    */
    private asysParmVector makeReturnRec(queueSrc src, asysParmVector srcRec) {
        // Builds the same 13 fields as QueueHandler.makeReturnRec; keep the two layouts in step.
        asysParmVector dst = new asysParmVector();
        dst.add(srcRec.get(0)); // descr
        int i = Integer.parseInt(srcRec.get(1));
        // i*1000L multiplies as long, so millisecond values beyond the int range do not overflow.
        dst.add(m_formatter.format(new java.util.Date(i*1000L)));        // StartTime
        dst.add(srcRec.get(2)); // ActInstId
        dst.add(src.m_procDef+":"+src.m_procRev+":"+srcRec.get(3));     // process instance
        dst.add(srcRec.get(4)); // act class id
        dst.add(srcRec.get(5)); // handler
        dst.add(srcRec.get(6)); // priority
        i = Integer.parseInt(srcRec.get(9));
        dst.add(m_formatter.format(new java.util.Date(i*1000L)));
        i = Integer.parseInt(srcRec.get(10));
        dst.add(m_formatter.format(new java.util.Date(i*1000L)));
        dst.add(src.m_procDef);
        dst.add(src.m_procRev);
        String tst = srcRec.get(4);
        if (tst.endsWith("_$EXPT$")) dst.add("1");
        else dst.add("0");
        String cHint = srcRec.get(15);
        dst.add(cHint);
        // A CheckHint of "0" has no time, so an empty string takes its place.
        if (cHint.equals("0")) dst.add("");
        else dst.add(m_formatter.format(new java.util.Date(Long.parseLong(cHint)* 1000L)));
        return dst;
    }
}
