/*
 * Queues database transactions and runs each one through a data engine, authorization managers and
 * post-processors until a reply is sent. handleTrans wraps an incoming asysTransact in an
 * asysTransState, picks its engine from the parameter id, queues it by priority and calls
 * dispatch. dispatch drains three priority lists and advances each state through the numbered
 * state machine in dispatchTrans. Work that may block is handed to the thread pool built by
 * startup through procDeferred, which queues the state again and starts another dispatch pass when
 * it ends. transDone commits or rolls back each held connection, releases it, and then either
 * answers the caller or resends the transaction after a deadlock or lost connection, up to
 * transactionRetries times. startup must run before any state is handed to the pool, because
 * executorService stays null until then.
 */
package com.melrelix.agents.data;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysListMngr;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysTrace;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the three priority lists, which are shared between the caller's thread and the pool
 * threads. It also holds the thread pool and the components each transaction passes through.
 */
public class asysAgentDbKernal
{
    //
    // Constants.
    //

    public static final int DISPATCH_ADDLAST = 0;
    /**
     * Sets where addPriorityQueue and dispatchTransList put a state in its list. ADDLAST appends
     * it, so the oldest state runs first. ADDFIRST inserts it at index 0, so the most recently
     * queued state runs first.
     */
    public static final int DISPATCH_ADDFIRST = 1;
    /**
     * TRANSACTION_RETRIES is the default of the transactionRetries field, the retry limit;
     * asysAgentData starts its m_retries setting from it too.
     */
    public static final int TRANSACTION_RETRIES = 100;

    //
    // Private data.
    //

    private asysAgentDbConMngr m_conMngr = null;
    /**
     * Set only by the constructor that takes nListTimeout. Locally opened list reads and closes,
     * and stop, go through it.
     */
    public asysListMngr m_listMngr = null;
    /**
     * Values are asysAgentDbEngine objects, looked up by the engine name taken from the request,
     * either the part before "::" or the transaction id.
     */
    private Hashtable m_engines;
    /**
     * Each element is cast to asysAgentDbAuthNull. List order decides which manager runs first in
     * dispatchAuthSync and which match wins in dispatchAuthDirect.
     */
    private Vector m_authMngrs;
    private Vector m_postProcs;
    public asysAgentData m_shell;
    /**
     * A state whose m_priority is 1 is queued here, 2 goes to m_transMid, and any other value goes
     * to m_transLow. Each single add or remove is synchronized, but a sequence of calls is not.
     */
    private List<asysTransState> m_transTop;
    private List<asysTransState> m_transMid;
    private List<asysTransState> m_transLow;

    private asysTrace m_threadTrace;

    /**
     * The last enumerated engine whose handlesUnknown returns true, or null if there is none.
     * Requests naming an engine missing from m_engines are routed to its m_ourId.
     */
    private asysAgentDbEngine m_unkEngine = null;
    /**
     * Used by dispatchAuthSync when no configured manager lists the transaction's engine.
     */
    private asysAgentDbAuthPass m_authPass;

    private int dispatchAlgorithm = DISPATCH_ADDLAST;

    /**
     * Built in startup. dispatchDeferred throws a NullPointerException if it is reached before
     * that.
     */
    private ThreadPoolExecutor executorService = null;
    /**
     * Only numbers the thread names. New threads are created when idle threads above the core size
     * expire, so the numbers keep growing.
     */
    private AtomicInteger threadCount = new AtomicInteger(0);

    /**
     * These three values are read only in startup, so their setters change nothing once the pool
     * exists. minThreadCount is the core size, kept alive even when idle. kernalThreadAliveTime is
     * in seconds and applies only to threads above the core size.
     */
    private int minThreadCount = 10;
    private int maxThreadCount = Integer.MAX_VALUE;
    private int kernalThreadAliveTime = 60;
    private int transactionRetries = TRANSACTION_RETRIES;

    public void setKernalThreadAliveTime(int kernalThreadAliveTime) {
        this.kernalThreadAliveTime = kernalThreadAliveTime;
    }

    public void setMinThreadCount(int minThreadCount) {
        this.minThreadCount = minThreadCount;
    }

    public void setMaxThreadCount(int maxThreadCount) {
        this.maxThreadCount = maxThreadCount;
    }

    /**
     * Needs m_shell, so it can only be called after construction. Any value other than
     * DISPATCH_ADDFIRST is logged as ADD_LAST and also behaves as append, because every check
     * compares against ADDFIRST only.
     */
    public void setDispatchAlgorithm(int dispatchAlgorithm) {
        this.dispatchAlgorithm = dispatchAlgorithm;
        String al = "ADD_LAST";
        if(dispatchAlgorithm == DISPATCH_ADDFIRST) {
            al = "ADD_FIRST";
        }
        m_shell.m_compLog.debug(1,"DBKernal dispatch algorithm :"+al,"","");
    }

    public int getTransactionRetries() {
        return transactionRetries;
    }

    public void setTransactionRetries(int transactionRetries) {
        this.transactionRetries = transactionRetries;
    }

    //
    // Construction / destruction.
    //

    public asysAgentDbKernal (asysAgentDbConMngr conMngr, Hashtable engines, Vector authMngrs, Vector postProcs, String listDir, asysAgentData shell)
    {
        // The engine table and component vectors are kept by reference and are also walked below,
        // so each engine, auth manager and post-processor gets a back-reference to this kernel
        // before any transaction arrives.
        m_conMngr = conMngr;
        m_engines = engines;
        m_authMngrs = authMngrs;
        m_postProcs = postProcs;
        m_shell = shell;

        // Create the transaction queues.
        m_transTop = Collections.synchronizedList ( new ArrayList<asysTransState>() );
        m_transMid = Collections.synchronizedList ( new ArrayList<asysTransState>() );
        m_transLow = Collections.synchronizedList ( new ArrayList<asysTransState>() );

        // Set the kernal for the engines, auth managers, and post processors.
        Enumeration e = engines.elements();
        while ( e.hasMoreElements() )
        {
            asysAgentDbEngine en = (asysAgentDbEngine)e.nextElement();
            en.setKernal ( this );

            // Does this engine handle unknown ids.
            if ( en.handlesUnknown() )
                m_unkEngine = en;
        }

        for (int i = 0; i < authMngrs.size(); i++)
        {
            // Every auth manager entry must be an asysAgentDbAuthNull or a subclass, or this cast
            // throws ClassCastException and construction fails.
            asysAgentDbAuthNull auth = (asysAgentDbAuthNull)authMngrs.elementAt(i);

            auth.setKernal ( this );
        }

        for (int i = 0; i < postProcs.size(); i++)
        {
            asysAgentDbPostProc pproc = (asysAgentDbPostProc)postProcs.elementAt(i);

            pproc.setKernal ( this );
        }

        // Create some internal traces.
        m_threadTrace = m_shell.m_traces.create ( "GatewayThreads" );

        // Create the pass-through auth manager.
        m_authPass = new asysAgentDbAuthPass();
        // The pass-through manager is given the id "xpassthru" and no engine list. It is never
        // matched by engine in the loops and is only called as the fallback.
        m_authPass.initialize ( "xpassthru", "", null, null );
        m_authPass.setKernal ( this );
    }

    public asysAgentDbKernal (asysAgentDbConMngr conMngr, Hashtable engines,
                              Vector authMngrs, Vector postProcs, String listDir,
                              int nListTimeout, asysAgentData shell)
    {
        this(conMngr,engines,authMngrs,postProcs,listDir,shell);

        // The list manager is tied to the local agent's own target. isLocal later uses it to tell
        // lists opened here from lists of other servers.
        m_listMngr = new asysListMngr ( shell, listDir, nListTimeout, shell.m_localAgents.getOurTarget() );
    }

    //
    // Public methods.
    //

    public void startup ()
    {
        // Names each pool thread "DBKernal-Thread-" plus a counter, so the first thread is
        // DBKernal-Thread-1.
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable,
                        "DBKernal-Thread-"+threadCount.incrementAndGet());
                return thread;
            }
        };
        // A SynchronousQueue holds no tasks. Each execute hands the work to an idle thread or
        // starts a new one, and once maxThreadCount threads are busy execute throws
        // RejectedExecutionException, which dispatchDeferred handles.
        executorService = new ThreadPoolExecutor(minThreadCount,maxThreadCount, kernalThreadAliveTime,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),threadFactory);
    }

    public void stop ()
    {
        // Lists are closed before the engines stop, and engines stop before the pool is shut down.
        // Tasks already running may still reach them while the pool drains.
        m_listMngr.closeAll();

        // Stop the engines.
        Enumeration e = m_engines.elements();
        while ( e.hasMoreElements() )
        {
            asysAgentDbEngine en = (asysAgentDbEngine)e.nextElement();

            en.stop();
        }

        // Shut down the thread pool.
        executorService.shutdown();
        try {
            // Waits up to 5 seconds for running tasks. If they are still running, it interrupts
            // them with shutdownNow and waits another 5 seconds, then only reports on stderr.
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    System.err.println("Pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            // If the stopping thread is interrupted while waiting, the pool is forced down and the
            // interrupt flag is restored so callers can still see it.
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Returns true as soon as any post-processor's engine list has an exact, case-sensitive match
     * for the engine name, and false when there are no post-processors at all.
     */
    public boolean hasPostProcs (String engine)
    {
        for (int i = 0; i < m_postProcs.size(); i++)
        {
            asysAgentDbPostProc pproc = (asysAgentDbPostProc)m_postProcs.elementAt(i);

            for (int j = 0; j < pproc.m_engines.size(); j++)
            {
                String s = (String)pproc.m_engines.elementAt(j);
                if (s.equals(engine))
                    return true;
            }
        }

        return false;
    }

    public void handleTrans (asysTransact t)
    {
        asysTransState ts = null;

        // Batch gets carry the engine in the EID of the first bundle entry.
        if ( t.m_parm.m_id != null && t.m_parm.m_id.equals( "BATCHGET") )
        {
            // A batch must carry an asysParmBundle whose first entry is an asysParmHashtable. The
            // engine is the EID text before the first "::", so "ENG::k1" selects "ENG". An EID of
            // "::k1" gives an empty engine name.
            asysParmBundle pb = (asysParmBundle)t.m_data;
            asysParmHashtable ph = (asysParmHashtable)pb.get(0);
            String eid = ph.getValue("EID");

            // A missing EID, or one without "::", is rejected with reason 6555 and the EID as the
            // second insert.
            if ( eid != null && eid.indexOf("::") >= 0 )
            {
                String[] tmp = eid.split("::");
                String engine = tmp[0];

                // An unknown engine goes to the catch-all engine when there is one. Without one,
                // it is rejected when the caller expects a reply (flags 2); otherwise the batch
                // is queued under the unknown name as given.
                if ( ! m_engines.containsKey(tmp[0]) && m_unkEngine == null && t.m_flags == 2 )
                {
                    m_shell.respond(t,3,6409,"No data engine has been initialized called %1.",engine);
                    return;
                }

                // This check runs after the rejection above, so an unknown engine is either
                // refused, rerouted to the catch-all engine, or kept as given when there is no
                // catch-all and flags is not 2.
                if ( ! m_engines.containsKey(tmp[0]) && m_unkEngine != null )
                    engine = m_unkEngine.m_ourId;

                // Batch states copy parameters and data but not m_descr, unlike engine commands
                // below. They are dispatched at once, and the general path below is skipped.
                ts = new asysTransState(t,engine);
                ts.m_parm = t.m_parm;
                ts.m_data = t.m_data;

                addPriorityQueue(ts);
                dispatch(0);
                return;
            } else {
                m_shell.respond(t,3,6555,"Invalid request received for gateway=%1, error:%2.","",eid);
                return;
            }
        }

        String engine = "";

        // With m_flags 3 the transaction's own id names the engine. Otherwise findEngine takes it
        // from the parameter id.
        if ( t.m_flags == 3 )
            engine = t.m_id;
        else
            engine = findEngine ( t.m_parm );

        // Check command for processing methods.
        if ( t.m_cmd == asysCmnd.DATA_ENGINECMD || t.m_cmd == asysCmnd.DATA_GETINFO )
        {
            // Ensure that engine for trans is ready.
            if ( ! m_engines.containsKey( engine ) )
            {
                // An unknown engine with no catch-all engine is rejected (answered for flags 2).
                if ( m_unkEngine == null )
                {
                    if ( t.m_flags == 2 )
                        m_shell.respond(t,3,6409,"No data engine has been initialized called %1.",engine);
                    return;
                }

                engine = m_unkEngine.m_ourId;
            }

            // Start a transaction.
            ts = new asysTransState ( t, engine );
            // m_descr is copied so transDone can put a changed description on the reply.
            ts.m_parm = t.m_parm;
            ts.m_data = t.m_data;
            ts.m_descr = t.m_descr;
        }
        else if ( t.m_cmd == asysCmnd.DATA_LISTREAD )
        {
            // With m_flags 3 the list request is kept for the named engine, with no list-manager
            // state. Otherwise a list opened here gets state 13, which dispatchTrans sends to a
            // pool thread that calls m_listMngr.handleRead. A list owned elsewhere is forwarded to
            // the catch-all engine, or refused with reason 6411 when there is none.
            if (t.m_flags == 3) {
                ts = new asysTransState(t, engine);
            } else {
                // Determine if this list opened locally, if so then handle locally.
                if (m_listMngr.isLocal(t)) {
                    ts = new asysTransState(t, engine);
                    ts.m_state = 13;
                } else if (m_unkEngine == null) {
                    // a list of another server and no engine to reach it
                    m_shell.respond(t,3,6411,"The list id %1 specified by an application is not valid.",((asysParmHashtable)t.m_parm).getValue("listid"));
                    return;
                } else {
                    ts = new asysTransState(t, m_unkEngine.m_ourId);
                }
            }
            ts.m_parm = t.m_parm;
        }
        else if ( t.m_cmd == asysCmnd.DATA_LISTCLOSE )
        {
            if (t.m_flags == 3) {
                ts = new asysTransState(t, engine);
            } else {
                // Determine if this list opened locally, if so then handle locally.
                if (m_listMngr.isLocal(t)) {
                    ts = new asysTransState(t, engine);
                    // State 14 sends the close to m_listMngr.handleClose on a pool thread, in the
                    // same way state 13 does for reads.
                    ts.m_state = 14;
                } else if (m_unkEngine == null) {
                    m_shell.respond(t,3,6411,"The list id %1 specified by an application is not valid.",((asysParmHashtable)t.m_parm).getValue("listid"));
                    return;
                } else {
                    ts = new asysTransState(t, m_unkEngine.m_ourId);
                }
            }
            ts.m_parm = t.m_parm;
        }

        // Queue the transaction.
        addPriorityQueue ( ts );
        // The pass starts on the calling thread, so inline steps such as authorization or
        // post-processing can run here before handleTrans returns.
        dispatch ( 0 );
    }

    /**
     * The size check and remove are two separate calls on the synchronized list. If another
     * dispatching thread empties the list between them, remove throws and the exception is turned
     * into null, which callers treat as an empty list.
     */
    private  asysTransState getTrans(List<asysTransState> transList, int index)
    {
        asysTransState ts = null;
        if(transList.size() > index) {
            try {
                ts = transList.remove(index);
            } catch (Exception e) {
                //ignore
                return null;
            }
        }
        return ts;
    }

    /**
     * Takes states from the head until one is dispatched, then returns true. A state that cannot
     * start because no connection is free moves to the next list: top to mid, mid to low, low to
     * top. For example, top holding A (waiting) and B (ready) leaves A in mid and dispatches B.
     * The state's m_priority is unchanged, so addPriorityQueue later puts it back in its own list.
     */
    private boolean dispatchTransList(List<asysTransState> transList, List<asysTransState> nextTransList) {
        asysTransState ts = getTrans(transList, 0);
        while (ts != null) {
            if (dispatchTrans(ts)) {
                return true;
            } else {
                if(dispatchAlgorithm == DISPATCH_ADDFIRST) {
                    nextTransList.add(0,ts);
                } else {
                    nextTransList.add(ts);
                }
            }
            ts = getTrans(transList, 0);
        }
        return false;
    }

    /**
     * Each successful dispatch calls dispatch again, starting from the top list, so one call
     * recurses once per state it handles. The count only controls the debug log, which is written
     * once more than 10 states have been handled in one call.
     */
    private void dispatch(int count)
    {
        boolean oneProcessed = false;

        if(count > 10) {
            m_shell.m_compLog.debug(4, "DBKernal dispatch Top:"+m_transTop.size()+", Mid:"+m_transMid.size()+", Low:"+m_transLow.size(), "", "");
        }

        oneProcessed = dispatchTransList(m_transTop, m_transMid);

        if(!oneProcessed) {
            oneProcessed = dispatchTransList(m_transMid, m_transLow);
        }

        if(!oneProcessed) {
            oneProcessed = dispatchTransList(m_transLow, m_transTop);
        }

        if (oneProcessed) {
            // start from high priority list
            count++;
            dispatch(count);
        }
    }

    /**
     * States 1 to 5 need a connection first and then move to 6, 7, 9, 10 or 11. States 6, 13 and
     * 14 always run on a pool thread. State 8 is finishing, 12 is a connection failure, and 7, 9,
     * 10 and 11 run inline unless connections are held. Returns false only when no connection is
     * free yet, or for a state number not listed here.
     */
    private boolean dispatchTrans (asysTransState ts)
    {
        boolean ret = false;

        if ( ts.m_state == 13
                || ts.m_state == 14
                || ts.m_state == 6 )
        {
            dispatchDeferred ( ts );

            ret = true;
        }
        else if ( ts.m_state == 8 )
        {
            boolean keepTransGoing = transDone ( ts );

            if ( keepTransGoing )
            {
                // transDone has already released these connections. Clearing the table lets state
                // 11 run inline, since no connections are held, and keeps post-processors from
                // seeing released connections.
                ts.m_db.m_connects.clear();

                ts.m_state = 11;

                dispatchPostDone ( ts );
            }

            ret = true;
        }
        else if ( ts.m_state == 12 )
        {
            transDone ( ts );

            ret = true;
        }
        else if ( ts.m_state == 1 )
        {
            // getConnect fills sb only on a fatal error. An empty sb with no connection means the
            // pool is busy, so the state stays queued until a pool thread finishes and calls
            // dispatch again.
            StringBuffer sb = new StringBuffer();

            // Fetch the needed connection.
            if ( getConnect ( ts, sb ) )
            {
                ts.m_state = 6;

                dispatchDeferred ( ts );

                ret = true;
            }
            else if ( sb.length() > 0 )
            {
                // getConnect has already set state 12 and error 6403, so transDone rolls back and
                // answers with that error.
                transDone ( ts );

                ret = true;
            }
        }
        else if ( ts.m_state == 2 )
        {
            StringBuffer sb = new StringBuffer();

            // Fetch the needed connection.
            if ( getConnect ( ts, sb ) )
            {
                ts.m_state = 7;

                dispatchDeferred ( ts );

                ret = true;
            }
            else if ( sb.length() > 0 )
            {
                transDone ( ts );

                ret = true;
            }
        }
        else if ( ts.m_state == 3 )
        {
            StringBuffer sb = new StringBuffer();

            // Fetch the needed connection.
            if ( getConnect ( ts, sb ) )
            {
                ts.m_state = 9;

                dispatchDeferred ( ts );

                ret = true;
            }
            else if ( sb.length() > 0 )
            {
                transDone ( ts );

                ret = true;
            }
        }
        else if ( ts.m_state == 4 )
        {
            StringBuffer sb = new StringBuffer();

            // Fetch the needed connection.
            if ( getConnect ( ts, sb ) )
            {
                ts.m_state = 10;

                dispatchDeferred ( ts );

                ret = true;
            }
            else if ( sb.length() > 0 )
            {
                transDone ( ts );

                ret = true;
            }
        }
        else if ( ts.m_state == 5 )
        {
            StringBuffer sb = new StringBuffer();

            // Fetch the needed connection.
            if ( getConnect ( ts, sb ) )
            {
                ts.m_state = 11;

                dispatchDeferred ( ts );

                ret = true;
            }
            else if ( sb.length() > 0 )
            {
                transDone ( ts );

                ret = true;
            }
        }
        else if ( ts.m_state == 7 )
        {
            // Execute authorization in a separate thread when SQL connections are held.
            if ( ts.m_db.m_connects.size() > 0 )
                dispatchDeferred ( ts );
            else
                dispatchAuthSync ( ts );

            ret = true;
        }
        else if ( ts.m_state == 9 )
        {
            // Execute direct authority manager in a separate thread when SQL connections are held.
            if ( ts.m_db.m_connects.size() > 0 )
                dispatchDeferred ( ts );
            else
                dispatchAuthDirect ( ts );

            ret = true;
        }
        else if ( ts.m_state == 10 )
        {
            // Execute post processor in a separate thread when SQL connections are held.
            if ( ts.m_db.m_connects.size() > 0 )
                dispatchDeferred ( ts );
            else
                dispatchPostDirect ( ts );

            ret = true;
        }
        else if ( ts.m_state == 11 )
        {
            // Execute post processor in a separate thread when SQL connections are held.
            if ( ts.m_db.m_connects.size() > 0 )
                dispatchDeferred ( ts );
            else
                dispatchPostDone ( ts );

            ret = true;
        }

        return ret;
    }

    /**
     * When the pool is at maxThreadCount, the state is marked failed with state 8 and queued
     * again. The dispatch pass that called this then finishes it through transDone instead of
     * retrying the work.
     */
    private void dispatchDeferred ( asysTransState ts )
    {
        procDeferred pd = new procDeferred ( ts );
        try {
            executorService.execute(pd);
        } catch (RejectedExecutionException e) {
            m_shell.m_compLog.debug(4, "DBKernal thread reached to top. increase the maximum thread count. current size : %1",maxThreadCount+"","");
            unhandledException(ts, new Exception("DBKernal thread reached to top. increase the maximum thread count. current size : "+maxThreadCount),"DBKernal_ThreadExecutor",false);
            addPriorityQueue ( ts );
        }
    }

    /**
     * Runs on a pool thread for state 6. The engine moves the state on, and the state is always
     * queued again afterward. An exception from the engine, or an engine name missing from
     * m_engines, becomes error 6416 with state 8.
     */
    private void dispatchSync ( asysTransState ts, boolean fromThread )
    {
        asysAgentDbEngine e = (asysAgentDbEngine)m_engines.get ( ts.m_engine );

        if ( e != null )
        {
            try
            {
                e.handleTrans ( ts );
            }
            catch ( Exception uEx )
            {
                System.err.println(asysAgent.getCurrentTime());
                uEx.printStackTrace();
                unhandledException ( ts, uEx, "engine=" + e.m_ourId );
            }

            // Requeue the transaction.
            addPriorityQueue ( ts );
        } else {
            Exception tmpEx = new Exception("");
            System.err.println(asysAgent.getCurrentTime());
            tmpEx.printStackTrace();
            unhandledException(ts, tmpEx, "engine=" + ts.m_engine);
            addPriorityQueue(ts);
        }
    }

    private void dispatchAuthSync ( asysTransState ts )
    {
        // Runs each manager that lists this engine, in vector order. While a manager leaves the
        // state at 6, the next one runs. The first one that sets any other state has the state
        // queued and ends the loop. For example, with A and B both listing engine X, A keeping 6
        // lets B run, and B setting 8 queues the state. In every path the state is queued exactly
        // once.
        boolean oneAttached = false;

        for (int i = 0; i < m_authMngrs.size(); i++)
        {
            asysAgentDbAuthNull auth = (asysAgentDbAuthNull)m_authMngrs.elementAt(i);

            // Find an auth mngr for this engine.
            boolean inLoop = false;
            for (int j = 0; j < auth.m_engines.size(); j++)
            {
                String s = (String)auth.m_engines.elementAt(j);
                if (s.equals(ts.m_engine))
                {
                    oneAttached = true;
                    inLoop = true;
                    break;
                }
            }

            if (inLoop)
            {
                try
                {
                    auth.authorizeTrans ( ts );
                }
                catch( Exception uEx )
                {
                    uEx.printStackTrace();
                    unhandledException ( ts, uEx, "authmngr=" + auth.m_ourId );
                }

                if (ts.m_state != 6)
                {
                    addPriorityQueue ( ts );
                    break;
                }
            }
        }

        // Pass through mechanism, even though no auth mngr was attached.
        if (!oneAttached)
        {
            // No manager lists this engine, so the pass-through manager decides. Its result is
            // queued here, unless it left state 6, in which case the check below queues it.
            m_authPass.authorizeTrans(ts);

            if (ts.m_state != 6)
                addPriorityQueue(ts);
        }

        if (ts.m_state == 6)
            addPriorityQueue(ts);
    }

    /**
     * A non-empty m_target accepts only the manager with that exact id, and others are skipped. An
     * empty target accepts the first manager whose engine list has the transaction's engine. With
     * no match the state fails with 6414 and state 8. The state is always queued once at the end.
     */
    private void dispatchAuthDirect ( asysTransState ts )
    {
        boolean found = false;

        for (int i = 0; i < m_authMngrs.size(); i++)
        {
            asysAgentDbAuthNull auth = (asysAgentDbAuthNull)m_authMngrs.elementAt(i);

            // Find a specific mngr.
            if ( auth.m_ourId.equals ( ts.m_target ) )
            {
                try
                {
                    auth.handleTrans ( ts );
                }
                catch( Exception uEx )
                {
                    unhandledException ( ts, uEx, "authmngr=" + auth.m_ourId );
                }

                // Found so dont keep checking.
                found = true;
                break;
            }
            else if ( !ts.m_target.equals ( "" ))
            {
                continue;
            }

            // Find an auth mngr for this engine.
            for (int j = 0; j < auth.m_engines.size(); j++)
            {
                String s = (String)auth.m_engines.elementAt(j);
                if (s.equals(ts.m_engine))
                {
                    try
                    {
                        auth.handleTrans ( ts );
                    }
                    catch( Exception uEx )
                    {
                        unhandledException ( ts, uEx, "authmngr=" + auth.m_ourId );
                    }

                    // Found so dont keep checking.
                    found = true;
                }
            }

            // If we found an authorizer, break out of processing list.
            if ( found )
                break;
        }

        // If we didnt find an authorizer, then fail transaction.
        if ( !found )
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6414;
            ts.m_resDefMsg = "Cannot find authority manager %1 for a direct transaction.";
            ts.m_resIns1 = ts.m_target;
            ts.m_state = 8;
        }

        addPriorityQueue ( ts );
    }

    /**
     * Matches post-processors only by id against m_target. With no match the state fails with 6415
     * and state 8. The state is queued in every case.
     */
    private void dispatchPostDirect ( asysTransState ts )
    {
        boolean found = false;

        for (int i = 0; i < m_postProcs.size(); i++)
        {
            asysAgentDbPostProc pproc = (asysAgentDbPostProc)m_postProcs.elementAt(i);

            // Find a specific post proc.
            if ( pproc.m_ourId.equals ( ts.m_target ) )
            {
                try
                {
                    pproc.handleTrans ( ts );
                }
                catch( Exception uEx )
                {
                    unhandledException ( ts, uEx, "postproc=" + pproc.m_ourId );
                }

                // Found so dont keep checking.
                found = true;
                break;
            }
        }

        // If we didnt find the post processor, then fail transaction.
        if ( !found )
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6415;
            ts.m_resDefMsg = "Cannot find post processor %1 for a direct transaction.";
            ts.m_resIns1 = ts.m_target;
            ts.m_state = 8;
        }

        addPriorityQueue ( ts );
    }

    /**
     * Runs each post-processor listed for this engine once per state, recording ids in
     * m_pprocsDone. One that moves the state away from 11, for example to fetch a connection, is
     * not recorded, so it is called again when the state returns to 11, while earlier ones are
     * skipped.
     */
    private void dispatchPostDone ( asysTransState ts )
    {
        for (int i = 0; i < m_postProcs.size(); i++)
        {
            asysAgentDbPostProc pproc = (asysAgentDbPostProc)m_postProcs.elementAt(i);

            // Find a post processor for this engine.
            boolean inLoop = false;
            for (int j = 0; j < pproc.m_engines.size(); j++)
            {
                String s = (String)pproc.m_engines.elementAt(j);
                if (s.equals(ts.m_engine))
                {
                    inLoop = true;
                    break;
                }
            }

            if (inLoop)
            {
                if ( ts.m_pprocsDone == null )
                    ts.m_pprocsDone = new Hashtable();

                if ( !ts.m_pprocsDone.containsKey ( pproc.m_ourId ) )
                {
                    try
                    {
                        pproc.postProcessTrans ( ts );
                    }
                    catch( Exception uEx )
                    {
                        // A failing post-processor is recorded as done so it is not called again.
                        // m_trans is cleared, so the transDone run for state 8 sends no reply.
                        unhandledException ( ts, uEx, "postproc=" + pproc.m_ourId );
                        ts.m_pprocsDone.put ( pproc.m_ourId, pproc.m_ourId );
                        ts.m_trans = null;
                    }

                    if (ts.m_state != 11)
                    {
                        addPriorityQueue ( ts );
                        break;
                    }

                    // So we can do several postprocs.
                    else
                    {
                        ts.m_pprocsDone.put ( pproc.m_ourId, pproc.m_ourId );
                    }
                }
            }
        }

        if (ts.m_state == 11)
        {
            // The caller was already answered by transDone at state 8. This last transDone only
            // commits or rolls back and releases the post-processors' connections, and sends
            // nothing because m_trans is null. Its return value is ignored.
            ts.m_trans = null;

            transDone ( ts );
        }
    }

    private void addPriorityQueue(asysTransState ts) {
        // m_runCnt counts every queuing of this state. From the 101st on, each queuing marks the
        // state failed with state 8, so the next pass goes to transDone instead of looping
        // further.
        ts.m_runCnt++;
        if (ts.m_runCnt > 100) {
            asysAgentDbEngine e = (asysAgentDbEngine)m_engines.get ( ts.m_engine );
            if(e != null) {
                unhandledException(ts, new Exception("exceeded the valid process limit, 100"), "engine=" + e.m_ourId);
            } else {
                unhandledException(ts, new Exception("exceeded the valid process limit, 100"), "engine=DATA");
            }
        }

        if (ts.m_priority == 1)
            if (dispatchAlgorithm == DISPATCH_ADDFIRST) {
                m_transTop.add(0, ts);
            } else {
                m_transTop.add(ts);
            }
        else if (ts.m_priority == 2)
            if (dispatchAlgorithm == DISPATCH_ADDFIRST) {
                m_transMid.add(0, ts);
            } else {
                m_transMid.add(ts);
            }
        else if (dispatchAlgorithm == DISPATCH_ADDFIRST) {
            m_transLow.add(0, ts);
        } else {
            m_transLow.add(ts);
        }
    }

    /**
     * Runs on the pool thread that just finished. The dispatch pass can therefore run on several
     * threads at once, each draining the shared lists.
     */
    private void threadDone ( procDeferred pd )
    {
        // Start any transactions that were waiting on connections.
        dispatch(0);
    }

    //
    // Inner classes.
    //

    class procDeferred implements Runnable
    {
        /**
         * Cleared before threadDone so the finished task no longer refers to the state. A state
         * number not handled in run is neither processed nor queued again.
         */
        private asysTransState m_ts = null;

        procDeferred ( asysTransState ts )
        {
            setTrans(ts);
        }

        @Override
        public void run ()
        {
            if ( m_ts != null )
            {
                if ( m_ts.m_state == 6 ) {
                    dispatchSync(m_ts, true);
                }
                else if ( m_ts.m_state == 13 )
                {
                    // The list manager works on the pool thread, and the state is then queued so
                    // its next state is handled by a later pass.
                    m_listMngr.handleRead ( m_ts );
                    addPriorityQueue(m_ts);
                }
                else if ( m_ts.m_state == 14 )
                {
                    m_listMngr.handleClose ( m_ts );
                    addPriorityQueue(m_ts);
                }
                else if ( m_ts.m_state == 7 )
                {
                    dispatchAuthSync(m_ts);
                }
                else if ( m_ts.m_state == 9 )
                {
                    dispatchAuthDirect ( m_ts );
                }
                else if ( m_ts.m_state == 10 )
                {
                    dispatchPostDirect ( m_ts );
                }
                else if ( m_ts.m_state == 11 )
                {
                    dispatchPostDone ( m_ts );
                }

                m_ts = null;
                threadDone ( this );
            }
        }

        public void setTrans ( asysTransState ts )
        {
            m_ts = ts;
        }
    }

    //
    // Private methods.
    //

    private boolean transDone ( asysTransState ts )
    {
        // Returns false only when the transaction was resent for another try, which tells
        // dispatchTrans to skip post-processing. In every other case, including errors, it returns
        // true.
        int lostConnect = 0;
        boolean keepTransGoing = true;
        boolean hadDeadlock = false;

        // If we had an error, then rollback all pools.
        if ( ts.m_resRcode == 3 )
        {
            // Rollback all open connections, since the whole transaction failed.
            ts.setAllPoolRollback();

            // See if we had a deadlock.
            String pool;
            // For each held pool, the connection manager checks both error inserts for a deadlock.
            // The first hit sets lostConnect, so connections are released as lost and the
            // transaction is resent. The log names the sub-command for engine commands and the
            // command number otherwise.
            Enumeration e = ts.m_db.m_connects.keys();
            while ( e.hasMoreElements()  )
            {
                pool = (String)e.nextElement();
                if (m_conMngr.hadDeadlock(pool, ts.m_resIns1) || m_conMngr.hadDeadlock(pool, ts.m_resIns2)) {
                    hadDeadlock = true;
                    lostConnect = 1;

                    String dCmd="?";
                    asysTransact t = ts.m_trans;
                    if ( t != null && t.m_cmd == asysCmnd.DATA_ENGINECMD ) {
                        asysParmHashtable p = (asysParmHashtable)t.m_parm;
                        dCmd = Integer.toString(p.m_subCmd);
                    } else if ( t != null ) {
                        dCmd = Integer.toString(t.m_cmd);
                    }
                    String inserts  = "[" + ts.m_resIns1 + "]  [" + ts.m_resIns2+"]";
                    m_shell.m_compLog.logMessage(6429,"A deadlock has been detected processing command %1 %2. Retrying transaction...",dCmd,inserts);
                    break;
                }
            }

            m_shell.m_compLog.debug ( 5, "(transDone) " + ts.m_resDefMsg, ts.m_resIns1, ts.m_resIns2 );

            // If we have rollback file data, need to notify the owner.
            if ( ts.m_rollbackFileInfo != null )
            {
                // Each entry holds target, machine spec and file key. A delete notice is sent to
                // the target for each entry, but an entry is skipped when its key prefix before
                // the first comma matches the previous entry's. For example, keys "k1,a", "k1,b",
                // "k2,a" send notices for "k1,a" and "k2,a". A key with no comma, or one starting
                // with a comma, is always sent.
                String key = "";
                for (int i = 0; i < ts.m_rollbackFileInfo.size(); i++)
                {
                    String[] infos = (String[])ts.m_rollbackFileInfo.get(i);

                    int pos = infos[2].indexOf(',');
                    if (pos > 0)
                    {
                        String tkey = infos[2].substring(0, pos);
                        if (key.equals(tkey))
                            continue;

                        key = tkey;
                    }

                    String machSpec = infos[1];

                    asysTransact notify = m_shell.newTransact ( asysCmnd.DATA_DELETEFILE, 1 );
                    asysParmFile pf = new asysParmFile();
                    pf.m_key = infos[2];
                    notify.m_data = pf;

                    m_shell.send ( notify, infos[0], machSpec );
                }
            }
        }

        // The file list is dropped on success as well, so owners are notified only for failed
        // transactions.
        if ( ts.m_rollbackFileInfo != null )
        {
            ts.m_rollbackFileInfo.clear();
            ts.m_rollbackFileInfo = null;
        }

        // Check if we need to commit or rollback any connections in this transaction.
        Enumeration e = ts.m_db.m_connects.keys();
        while ( e.hasMoreElements() )
        {
            String pool = (String)e.nextElement();
            asysTransState.connectState cs = (asysTransState.connectState)ts.m_db.m_connects.get ( pool );

            // A connectState of 1 is committed and 2 is rolled back, and any other value is left
            // alone. A failed commit turns the result into error 6410. A failed rollback is taken
            // as a lost connection, which triggers release as lost and a retry.
            if ( cs.m_state == 1 )
            {
                try
                {
                    Connection realCon = (Connection)cs.m_con;
                    realCon.commit();
                }
                catch ( SQLException se )
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6410;
                    ts.m_resDefMsg = "An error occurred committing database data to a connection in pool %1.  JDBC Return (%2).";
                    ts.m_resIns1 = pool;
                    ts.m_resIns2 = se.getMessage();
                }
            }
            else if ( cs.m_state == 2 )
            {
                try
                {
                    Connection realCon = (Connection)cs.m_con;
                    realCon.rollback();
                }
                catch ( SQLException se )
                {
                    m_shell.m_compLog.logMessage(6428,"A connection to the database has been lost. Closing connection and retrying transaction (%1)...",se.getMessage(),"");

                    lostConnect = 1;
                }
            }
        }

        // Ensure all connections are released.
        Enumeration eC = ts.m_db.m_connects.keys();
        while ( eC.hasMoreElements() )
        {
            String pool = (String)eC.nextElement();
            asysTransState.connectState cs = (asysTransState.connectState)ts.m_db.m_connects.get ( pool );

            Connection con = (Connection)cs.m_con;

            // The same lostConnect value is passed for every pool, so one lost connection or
            // deadlock marks all of this transaction's connections.
            m_conMngr.releaseConnect ( pool, con, lostConnect );
        }

        // Turn the transaction around.
        asysTransact t = ts.m_trans;
        if ( t != null )
        {
            // Only transactions with m_flags 2 get a reply. The result data, type, and any
            // description or parameter bundle replaced during processing are copied onto the
            // reply.
            if( lostConnect == 0 && !hadDeadlock ){
                if ( t.m_flags == 2 )
                {
                    t.m_data = ts.m_resData;

                    // Might want to change the description.
                    if ( ts.m_descr != null && ts.m_descr.length() > 0 )
                        t.m_descr = ts.m_descr;

                    // Might want to use modified command bundle from post proc.
                    if ( ts.m_resParm != null )
                        t.m_parm = ts.m_resParm;

                    t.m_type = ts.m_resDatType;

                    // Codes 0 and 1 go back as the reply's m_rCode. Any other code is sent with
                    // its reason, default message and both inserts.
                    if ( ts.m_resRcode == 0 || ts.m_resRcode == 1 )
                    {
                        t.m_rCode = ts.m_resRcode;

                        m_shell.respond ( t );
                    }
                    else
                    {
                        m_shell.respond ( t, ts.m_resRcode, ts.m_resReason, ts.m_resDefMsg,
                                ts.m_resIns1, ts.m_resIns2 );

                    }
                }
            } else {
                // Retry the transaction after a lost connection or deadlock.
                asysAgentDbEngine e2 = (asysAgentDbEngine)m_engines.get ( ts.m_engine );
                if ( e2 != null ) {
                    // The engine's resetTrans builds the transaction to resend. When the engine is
                    // not found, the original transaction is resent.
                    t = e2.resetTrans ( ts );
                }
                // The counter is compared before it is incremented, so with the default of 100 a
                // transaction is resent 100 times. The 101st failure is answered with the stored
                // error, whatever its flags.
                if(t.m_retryCount++ < transactionRetries) {
                    m_shell.sendDirect(t);
                    keepTransGoing = false;
                } else {
                    m_shell.respond ( t, ts.m_resRcode, ts.m_resReason, ts.m_resDefMsg,
                        ts.m_resIns1, ts.m_resIns2);
                }
            }
        }

        return keepTransGoing;
    }

    /**
     * Answers now when m_flags is 2 and then clears m_trans, so the later transDone, which only
     * answers when m_trans is set, sends nothing. Unlike transDone, it does not copy m_descr.
     */
    public void respondTrans ( asysTransState ts )
    {
        asysTransact t = ts.m_trans;

        if ( t != null )
        {
            if ( t.m_flags == 2 )
            {
                t.m_data = ts.m_resData;

                // Might want to use modified command bundle from post proc.
                if ( ts.m_resParm != null )
                    t.m_parm = ts.m_resParm;

                t.m_type = ts.m_resDatType;

                if ( ts.m_resRcode == 0 || ts.m_resRcode == 1 )
                    m_shell.respond ( t );
                else
                    m_shell.respond ( t, ts.m_resRcode, ts.m_resReason, ts.m_resDefMsg, ts.m_resIns1, ts.m_resIns2 );
            }

            ts.m_trans = null;
        }
    }

    public void dispatchInternalTrans ( asysTransState ts )
    {
        // The state counts toward the 100-queuing limit in addPriorityQueue like any other, and
        // the pass runs on the calling thread.
        addPriorityQueue ( ts );
        dispatch(0);
    }

    public boolean isUnicodeConnect ( String pool )
    {
        // This getter and the two below pass straight through to the connection manager for the
        // named pool.
        return m_conMngr.isUnicodeConnect ( pool );
    }

    public int getDbType ( String pool )
    {
        return m_conMngr.getDbType ( pool );
    }

    public String getDbTablePrefix ( String s )
    {
        return m_conMngr.getDbTablePrefix ( s );
    }

    //
    // Private methods.
    //

    private String findEngine ( asysParmBase p )
    {
        // "ENG::rest" gives "ENG". An id with no "::", or one starting with "::", is returned
        // whole. A null parameter gives an empty name, which no engine key is shown to match.
        String ret = "";

        if ( p != null )
        {
            int pos = p.m_id.indexOf ( "::" );

            if ( pos > 0 )
                ret = p.m_id.substring ( 0, pos );
            else
                ret = p.m_id;
        }

        return ret;
    }

    private boolean getConnect ( asysTransState ts, StringBuffer sb )
    {
        // Has three outcomes. A connection is stored under m_needPool and true is returned. If the
        // pool is busy and sb is empty, the state is left as is. If sb holds a fatal error, error
        // 6403 is recorded with state 12.
        boolean ret = false;

        // Fetch the needed connection.
        Object con = m_conMngr.getConnect ( ts.m_db.m_needPool, sb );

        if ( con != null )
        {
            ts.m_db.setCon ( ts.m_db.m_needPool, con );
            ret = true;
        }
        else if ( sb.length() > 0 )
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6403;
            ts.m_resDefMsg = "Fatal error obtaining a database connection to complete the transaction [%1].  Check the server log for details.";
            ts.m_resIns1 = sb.toString();
            ts.m_state = 12;
        }

        return ret;
    }

    public Object getConnect ( String poolName , StringBuffer sb)
    {
        // Gives a component a connection outside the transaction's own table. The caller must hand
        // it back through releaseConnect.
        Object con = m_conMngr.getConnect(poolName ,sb);
        return con;
    }

    public void releaseConnect ( String pool, Object con, int lastError )
    {
        // The connection must be a java.sql.Connection, or the cast throws. lastError is passed
        // through as the lost-connection flag.
        m_conMngr.releaseConnect ( pool, (Connection)con, lastError );
    }

    private void unhandledException ( asysTransState ts, Exception uEx, String compId )
    {
        unhandledException ( ts, uEx, compId , true);
    }

    private void unhandledException ( asysTransState ts, Exception uEx, String compId , boolean dump)
    {
        // Rolls back every pool, records error 6416 with the exception text and component, and
        // sets state 8. It does not queue the state, so each caller queues it afterward.
        ts.setAllPoolRollback();
        ts.m_resRcode = 3;
        ts.m_resReason = 6416;
        ts.m_resDefMsg = "An unhandled Exception (%1) was thrown by the %2 component.";
        ts.m_resIns1 = uEx.toString();
        ts.m_resIns2 = compId;
        ts.m_state = 8;
        // dump transaction
        ts.dumpTransaction();
        dumpTrace(uEx);
    }

    static int m_cnt = 0;

    protected void dumpTrace(Exception e){
        try{
            // The file name is the time, down to milliseconds, with a 12-hour clock, then m_cnt,
            // then "_TRACE_DBKernal.log". It is opened in append mode in the working directory.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_hhmmssSSS");
            String file = formatter.format(new Date(asysAgent.getCurrentTimeMillis()));
            // m_cnt is static, so all kernels share it. It cycles from 1 to 99 so dumps made
            // within the same millisecond get different names.
            m_cnt++;
            if ( m_cnt > 99 )
                m_cnt = 1;
            file = file + Integer.toString(m_cnt) + "_TRACE_DBKernal.log";
            FileOutputStream fDump = new FileOutputStream(file, true);
            PrintWriter pDump = new PrintWriter (fDump, true);
            pDump.println(asysAgent.getCurrentTime());
            e.printStackTrace(pDump);
            fDump.close(); pDump.close();
        }catch (Exception e1){
            e1.getMessage();
        }

    }


}
