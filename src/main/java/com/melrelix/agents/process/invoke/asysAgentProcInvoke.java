/*
 * Runs remotely invoked work handlers for an agent. Incoming process transactions are routed by
 * the prefix of their handler id to a per-prefix procWork object, and each procWork has its own
 * thread and command queue. The agent thread only enqueues transactions with putTrans, while each
 * worker thread drains its queue and replies to each transaction. A handler is expected to receive
 * its parameters, then its model, then work requests; the worker and model objects are built by
 * reflection on the first work request and reused afterwards. procWork is also the workerContext
 * handed to the worker, so callbacks such as workDone leave results in fields that run() copies
 * into the reply.
 */
package com.melrelix.agents.process.invoke;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.process.asysConnectInternal;
import com.melrelix.agents.process.modelBase;
import com.melrelix.agents.process.worker;
import com.melrelix.agents.process.workerContext;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class  asysAgentProcInvoke extends asysAgent {
    /**
     * Default gateway and server names that getXvarmGateway hands to workers on request.
     */
    public String m_xvarmGateway = "XVARM_MAIN";
    public String m_xvarmServer  = "LocalHost:2102";

    /**
     * Written by worker threads when loading or custom code fails and reported by
     * CONTROL_GETAGENTHEALTH; nothing in this class sets it back to 1.
     */
    private int    m_healthLevel  = 1;  // 1 - normal, 2 - handler load error, 3 - custom code error
    private String m_healthStatus = "running normally...";

    /**
     * Maps the handler prefix (the text before the first dot of an "_id") to its procWork, so all
     * handlers sharing a prefix share one queue, one thread and one worker object.
     */
    private Hashtable m_procs = new Hashtable ();

    public void startParms( String tag, Hashtable parms ) {
    }
    public void endParms( String tag ) {
    }
    /**
     * Performs no setup; procWork objects and their threads are created lazily by findProc when
     * the first transaction for a prefix arrives.
     */
    public boolean start() {
        return true;
    }
    public void stopAsync() {
    }
    /**
     * Runs on the agent thread: process commands are only queued for the owning procWork, which
     * sends the reply later from its own thread, while status and health queries are answered
     * here.
     */
    public void processAsync( asysTransact t ) {
        if ( t.m_cmd == asysCmnd.PROCESS_REMOTE_SENDPARMS || t.m_cmd == asysCmnd.PROCESS_REMOTE_SENDMODEL || t.m_cmd == asysCmnd.PROCESS_REMOTE_SENDWORK ) {

            asysParmHashtable p = (asysParmHashtable) t.m_parm;
            // The "_id" value selects the procWork; see findProc for how it is reduced to a key.
            String handler = p.getValue( "_id" );

            procWork pw = findProc( handler );
            pw.putTrans( t );
        }
        else if ( t.m_cmd == asysCmnd.CONTROL_GETACTIVITY ) {

            asysParmHashtable p = (asysParmHashtable) t.m_parm;
            String handler = p.m_id;

            // The id "$general$" asks for a summary of every known handler prefix rather than the
            // status of one.
            if ( handler.equals( "$general$" ) ) {
                asysParmResult res = new asysParmResult();

                Enumeration e = m_procs.keys();
                while ( e.hasMoreElements() ) {

                    handler = (String) e.nextElement();
                    procWork pw = (procWork) m_procs.get( handler );

                    asysParmVector rec = new asysParmVector();
                    // Each record holds the proc class, the prefix key, the worker class, the
                    // model class and the oper module, all as last set by a SENDMODEL, or empty
                    // strings if none has arrived yet.
                    rec.setValues( pw.m_procClass, handler, pw.m_workClass, pw.m_workModelClass, pw.m_operModule );
                    res.add( rec );
                }

                t.m_data = res;
                respond( t );
            }
            else { // Specific
                // Status lookups use the stored key directly, so the id here must equal a prefix
                // as stored by findProc, not the full dotted handler id.
                procWork pw = (procWork) m_procs.get( handler );
                if ( pw != null ) {
                    pw.handleStatus( t );
                }
                else {
                    respond( t, 3, 5070, "Error finding or initializing work process object for a status request.", "", "" );
                }
            }
        }
        else if ( t.m_cmd == asysCmnd.CONTROL_GETAGENTHEALTH ) {
            // report current health
            asysParmList l = (asysParmList) t.m_data;
            // Adds one row of type, name, status text and numeric level to the list supplied in
            // the request, then returns it with the transaction.
            asysParmVector v = new asysParmVector ();

            v.setValues( m_type, m_name, m_healthStatus, Integer.toString( m_healthLevel ) );
            l.add( v );

            respond( t );
        }
    }
    /**
     * Precondition: the handler contains a dot, since indexOf returns -1 otherwise and substring
     * then throws. For example "sales.approve" is keyed as "sales".
     */
    private procWork findProc( String handler ) {
        int pos = handler.indexOf( "." );
        String handlerProc = handler.substring( 0, pos );

        procWork pw = (procWork) m_procs.get( handlerProc );

        if ( pw == null ) {
            // The new worker thread is started before the entry is stored; this is safe here
            // because putTrans is called only after findProc returns.
            pw = new procWork( this );
            Thread th = new Thread( pw, "ProcWorker" );
            th.start();

            m_procs.put( handlerProc, pw );
        }

        return pw;
    }
    /**
     * Holds the state of one handler prefix: the model description from SENDMODEL, the parameters
     * from SENDPARMS and the lazily built worker, all touched only by its own thread apart from
     * the queue.
     */
    class  procWork implements Runnable, workerContext {
        private asysAgent       m_env;

        private String          m_workClass = "";
        private String          m_workModelClass = "";
        private String          m_procClass = "";
        private String          m_operModule = "";
        private asysParmList    m_workModelData = null;
        private worker          m_work = null;
        private asysParmHashtable m_parmMap;
        private asysParmList    m_outParms;
        private String          m_retIsExpt;
        private String          m_resExptReason;
        private boolean         m_stop  = false;

        /**
         * Filled by putTrans on the agent thread and emptied by run on the worker thread; both
         * waitTrans and putTrans synchronize on this procWork.
         */
        public Vector   m_cmdQueue = new Vector ();

        public procWork( asysAgent env ) {
            m_env = env;
        }
        /**
         * The thread exits only after the queue has drained, because run checks that the queue is
         * empty as well as this flag.
         */
        public synchronized void stop() {
            m_stop =  true;
            notify();
        }
        /**
         * Delegates status to the worker, and replies with error 5070 when no worker has been
         * built yet, for example before the first SENDWORK.
         */
        public void handleStatus( asysTransact t ) {
            if ( m_work != null ) {
                m_work.handleStatus( t );
            }
            else {
                respond( t, 3, 5070, "Error finding or initializing work process object for a status request.", "", "" );
            }
        }
        public void run() {
            asysTransact t;

            boolean bok = true;

            while ( bok ) {

                waitTrans();
                if ( m_cmdQueue.size() == 0 && m_stop ) {
                    bok = false; // stopped and nothing left to process
                }
                else {
                    for ( int i=0; i < m_cmdQueue.size(); i++ ) {
                        // Always takes the head of the queue, so transactions are handled in
                        // arrival order.
                        t = (asysTransact) m_cmdQueue.elementAt( 0 );
                        m_cmdQueue.removeElementAt( 0 );

                        asysParmHashtable p = (asysParmHashtable) t.m_parm;
                        // Stores the parameter map and output list for the next work call, then
                        // replies with a fresh map whose "modelok" is "1" if model data is already
                        // held, letting the sender know whether a model must still be sent.
                        if ( t.m_cmd == asysCmnd.PROCESS_REMOTE_SENDPARMS ) {
                            m_parmMap = (asysParmHashtable) t.m_parm;
                            m_outParms = (asysParmList) t.m_data;

                            p = new asysParmHashtable();
                            if ( m_workModelData == null ) {
                                p.setValue( "modelok", "0" );
                            }
                            else {
                                p.setValue( "modelok", "1" );
                            }

                            t.m_parm = p;
                            respond( t );
                        }
                        else if ( t.m_cmd == asysCmnd.PROCESS_REMOTE_SENDMODEL ) {
                            // Class names are only recorded here; they are loaded on the next
                            // SENDWORK that finds no worker, so a later SENDMODEL does not replace
                            // a worker that already exists.
                            m_workClass = p.getValue( "_class" );
                            m_workModelClass = p.getValue( "_modelclass" );
                            m_procClass = p.getValue( "_procclass" );
                            m_operModule = p.getValue( "_opermodule" );

                            m_workModelData = (asysParmList) t.m_data;
                            respond( t );
                        }
                        else if ( t.m_cmd == asysCmnd.PROCESS_REMOTE_SENDWORK ) {

                            if ( m_work == null ) {
                                StringBuffer err = new StringBuffer ();

                                // If setup fails, the error reply is sent here and m_work stays
                                // null, so the block below is skipped and the transaction gets
                                // only this one reply.
                                if ( !setupWorkObjects( err ) ) {
                                    respond( t, 3, 5059, "An error occuring setting up a remote agent invoked application (%1).", err.toString(), "" );
                                }
                            }
                            if ( m_work != null ) {

                                String procDesc         = p.getValue( "procDesc" );
                                String startTime        = p.getValue( "startTime" );
                                String actInstId        = p.getValue( "actInstId" );
                                String procInstId       = p.getValue( "procInstId" );
                                String actClassId       = p.getValue( "actClassId" );

                                String handler          = p.getValue( "handler" );
                                String pri              = p.getValue( "pri" );
                                String createTime       = p.getValue( "createTime" );
                                String readyTime        = p.getValue( "readyTime" );
                                String procDef          = p.getValue( "procDef" );
                                String procRev          = p.getValue( "procRev" );

                                try {
                                    // The worker is expected to call back into this context, for
                                    // example getInputParmRequest and workDone, which update
                                    // m_parmMap, m_outParms and the exception fields read just
                                    // below.
                                    boolean ret = m_work.processWork( this, procDesc, startTime, actInstId, procInstId, actClassId, handler, pri, createTime, readyTime, procDef, procRev );

                                    // Copies the exception flag and reason that the worker last
                                    // reported through workDone or the expt callbacks into the
                                    // reply map.
                                    m_parmMap.setValue( "_EXPT", m_retIsExpt );
                                    m_parmMap.setValue( "_EXPTREASON", m_resExptReason );

                                    if ( ret ) {
                                        m_parmMap.setValue( "_RET", "1" );
                                    }
                                    else {
                                        m_parmMap.setValue( "_RET", "0" );
                                    }
                                    t.m_parm = m_parmMap;
                                    t.m_data = m_outParms;

                                    respond( t );
                                }
                                catch ( Exception e ) {
                                    // Any exception from custom code is turned into an exception
                                    // reply with "_RET" of "0", and the agent health drops to
                                    // level 3.
                                    m_parmMap.setValue( "_EXPT", "1" );
                                    m_parmMap.setValue( "_EXPTREASON", "Unhandled Exception : " + e.getMessage() );
                                    m_parmMap.setValue( "_RET", "0" );
                                    t.m_parm = m_parmMap;
                                    t.m_data = m_outParms;

                                    respond( t );

                                    m_healthLevel  = 3;
                                    m_healthStatus = "Serious custom code error(s)";
                                }
                            }
                        }
                    }
                }
            }
        }
        /**
         * Waits only when the queue is empty, and the check runs under the same lock as putTrans,
         * so a transaction queued before the wait begins is not missed. Exceptions from wait are
         * ignored and simply return to run.
         */
        private synchronized void    waitTrans() {
            try {
                if ( m_cmdQueue.size() == 0 ) {
                    wait();
                }
            }
            catch ( Exception e ) {
            }
        }
        public synchronized void     putTrans( asysTransact t ) {
            m_cmdQueue.addElement( t );
            notify();
        }
        /**
         * Gives the worker the parameter map and output list stored by the latest SENDPARMS.
         */
        public boolean getInputParmRequest( worker requestor, String handler, String procDef, String procRec, String procInstId, String actClassId ) {
            requestor.setParmMap( m_parmMap, m_outParms );
            return true;
        }
        public boolean getAttachmentRequest( worker requestor, String handler, String procDef, String procRec, String procInstId ) {
            return true;
        }
        public boolean getAllFieldsRequest( worker requestor, String handler, String procDef, String procRev, String procInstId  ) {
            return true;
        }
        public boolean reserveAct( String procDef, String procRev, String procInstId, String actInstId, String from ) {
            return true;
        }
        /**
         * Records the worker's results; isExpt true becomes "1" and false becomes "0", which run
         * then copies into "_EXPT".
         */
        public boolean workDone( asysParmHashtable parmMap, asysParmList outParms, String handler, String procDef, String procRev, String procInstId, String actInstId, boolean isExpt, String exptReason ) {
            m_parmMap = parmMap;
            m_outParms = outParms;

            m_retIsExpt = "0";
            if ( isExpt ) {
                m_retIsExpt = "1";
            }
            m_resExptReason = exptReason;
            return true;
        }
        /**
         * Keeps the returned maps and clears the exception flag to "0", but leaves m_resExptReason
         * as it was.
         */
        public boolean exptRetry( asysParmHashtable parmMap, asysParmList outParms, String handler, String procDef, String procRev, String procInstId, String actInstId ) {
            m_parmMap = parmMap;
            m_outParms = outParms;

            m_retIsExpt = "0";
            return true;
        }
        public boolean exptSkip( asysParmHashtable parmMap, asysParmList outParms, String handler, String procDef, String procRev, String procInstId, String actInstId ) {
            m_parmMap = parmMap;
            m_outParms = outParms;

            m_retIsExpt = "0";
            return true;
        }
        public asysConnectInternal getInternalCon() {
            return null;
        }
        /**
         * Precondition: the first public constructor of each named class takes no arguments, since
         * it is invoked with an empty argument array. Returns false with a message in err and
         * m_work cleared on any failure, so the next SENDWORK tries again.
         */
        private boolean setupWorkObjects( StringBuffer err ) {
            try {
                // With no SENDMODEL yet, the class name is the empty string, so loading fails and
                // health is set to level 2.
                Class  workClass  = Class.forName( m_workClass );
                Object args[]     = new Object[0];
                Constructor cons[]   = workClass.getConstructors();
                m_work   = (worker) cons[0].newInstance( args );
            }
            catch ( Exception e ) {
                err.append ( "Worker class : " + e.getMessage() );
                m_healthLevel = 2;
                m_healthStatus = "Serious error loading handler";
                return false;
            }
            modelBase model = null;
            try {
                Class  modelClass = Class.forName( m_workModelClass );
                Object args[]     = new Object[0];
                Constructor cons[]   = modelClass.getConstructors();
                model = (modelBase) cons[0].newInstance( args );

                ByteArrayInputStream bs = makeFileStream( m_workModelData );
                // The text is decoded with the same "Unicode" charset makeFileStream used to
                // encode it. A null stream from makeFileStream makes this constructor throw, which
                // lands in the model-class catch below.
                BufferedReader fi = new BufferedReader( new InputStreamReader( bs, "Unicode" ) );

                // A model that rejects its details clears m_work without changing the health
                // fields.
                if ( !model.readDetails( fi, err ) ) {
                    m_work = null;
                    return false;
                }
            }
            catch ( Exception e ) {
                err.append ( "Worker model class : " + e.getMessage() );
                m_healthLevel = 2;
                m_healthStatus = "Serious error loading handler  model";
                m_work = null;
                return false;
            }
            // The worker is given its model only after both objects are built and the model has
            // read its details.
            m_work.setModel( m_env, model );
            return true;
        }
        /**
         * Joins each row's m_value followed by CRLF into one text, so rows "a" and "b" become
         * "a\r\nb\r\n", and returns it as bytes. Returns null if anything throws, including when
         * no model data has been received.
         */
        public  ByteArrayInputStream makeFileStream( asysParmList iFile ) {
            try {
                asysParmNameValue row;

                StringWriter xml = new StringWriter( 2000 );
                for ( int i=0; i < iFile.count(); i++ ) {
                    row = (asysParmNameValue) iFile.get( i );

                    xml.write( row.m_value );
                    xml.write( "\r\n" );
                }
                return new ByteArrayInputStream( xml.toString().getBytes( "Unicode" ) );
            }
            catch ( Exception e ) {
                return null;
            }
        }
        /**
         * Appends to the caller's buffers rather than replacing their contents, so callers should
         * pass empty buffers.
         */
        public void getXvarmGateway( StringBuffer server, StringBuffer adapter ) {
            server.append( m_xvarmServer );
            adapter.append( m_xvarmGateway );
        }
    }
}
