/*
 * Keeps one pool of WebDAV connections per configured node and hands connections out across the
 * nodes in round-robin order. addPool() records settings, and start() builds each pool and
 * launches a thread that runs checkBit() every m_nodecheck milliseconds to probe each node and
 * mark it failed or restart it. getConnect() skips nodes whose m_connectError is set, and
 * releaseConnect() gives a connection back to whichever pool holds it. Selection, release, error
 * marking and health sweeps all lock m_pools. Pools must be added before start(), since the node
 * name array is sized and filled only there.
 */
package com.melrelix.agents.archive;

import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;
import org.apache.webdav.lib.WebdavResource;

public class asysAgentArMediaWebDavConMngr
{
    /**
     * Trimmed pool name to xPool; the table also serves as the lock shared by getConnect,
     * releaseConnect, setConnectionPoolError and checkBit.
     */
    private Hashtable m_pools = new Hashtable();
    private boolean m_started = false;
    private boolean m_stopped = false;
    
    private int m_nodesNum = 0;
    /**
     * Index into m_nodesName of the next node getConnect() tries; after each step it is wrapped
     * back into 0..m_nodesNum-1.
     */
    private int m_roundRobinPos = 0;
    /**
     * Filled in Hashtable enumeration order at start(), and that order, not the order of addPool
     * calls, sets the round-robin sequence.
     */
    private String[] m_nodesName;
    
    
    /**
     * Runnable run by the health-check thread; stop() clears it after telling it to stop.
     */
    private checkAlive ca = new checkAlive();
    /**
     * Pause between health sweeps: 1000*60*1 = 60000 ms. It is public, and the loop reads it again
     * before each sleep.
     */
    public long m_nodecheck = 1000*60*1; // every 1 minutes check node is working properly or not    

    // All configuration must be setup before this will work
    public synchronized boolean start()
    {
    	// A second start() returns at once, so pools and the checker thread are created only once.
    	if( m_started == true )
    		return true;
    	
    	boolean bOk = true;
    	
        // The node count and name array are fixed here, so a pool added later is never reached by
        // getConnect() or checkBit().
        m_nodesNum = m_pools.size();
        m_nodesName = new String[m_nodesNum];        
        
        //create all connection pools defined in configuration  
        Enumeration e = m_pools.elements();
        int i = 0;
        while( e.hasMoreElements() )
        {
            xPool p = (xPool) e.nextElement();
            p.start();
            m_nodesName[i++] = p.m_name;
        }
        
        // The checker starts only after every pool is started and m_nodesName is filled, because
        // checkBit() walks that array.
        Thread t = new Thread( ca, "ArMediaWebDavConMngr" );
        t.start();  //checking all webDav nodes working properly or not every m_nodecheck milliseconds
        
    	m_started = bOk;
        return bOk;
    }

    // Close all connections and get ready to terminate
    public void stop()
    {
        // A second stop() does nothing.
        if( m_stopped == true )
            return;

        if( ca != null )
        {
            // The checker only clears its flag here; its loop exits at the next check of the flag,
            // after its current sweep and sleep finish.
            ca.stop();
            ca = null;
        }
        
        Enumeration e = m_pools.elements();
        while( e.hasMoreElements() )
        {
            xPool p = (xPool) e.nextElement();
            // Each pool closes its own open connections and resets its slots.
            if( p != null )
              p.stop();
        }
        m_stopped = true;
    }

    public asysParmList getStatus()
    {
        // One row per connection slot across all pools, built by each pool's addConnectStatus().
        asysParmList l = new asysParmList();

        Enumeration e = m_pools.elements();
        while( e.hasMoreElements() )
        {
            xPool p = (xPool) e.nextElement();
            p.addConnectStatus( l );
        }
        return( l );
    }

    public asysParmList getPoolConfig()
    {
        // One row per pool holding name, URI, slot count and TRUE/FALSE for preconnect.
        asysParmList l = new asysParmList();

        Enumeration e = m_pools.elements();
        while( e.hasMoreElements() )
        {
            xPool p = (xPool) e.nextElement();
            asysParmVector row = new asysParmVector();
            p.addPoolConfig( row );
            l.add( row );
        }
        return( l );
    }

    public void addPool( String name, String uri, String user, String pswd, String count, String precon )
    {
        // The pool is built before the duplicate check, so a bad count throws
        // NumberFormatException even for a name already present. Names are compared after trim(),
        // and the first pool under a name wins.
        xPool p = new xPool( name, uri, user, pswd, count, precon );
        if( !m_pools.containsKey( name.trim() ) )
            m_pools.put( name.trim(), p );
    }

    // Return a WebdavResource connection.
    public synchronized WebdavResource getConnect( StringBuffer fatalErr )
    {
        // Needs start() to have run with at least one pool. The first node found without
        // m_connectError answers, and its pool's result is returned as it is. That result can be
        // null when all of that node's slots are busy or a new connection fails, and no other node
        // is tried in that case.
        boolean exitOk = false;       
        int abnormalNodes = 0; //no available nodes
        synchronized( m_pools )
        {
            while( !exitOk )
            {
                // The cursor is read and then advanced, so consecutive calls start at consecutive
                // nodes.
                xPool p = (xPool) m_pools.get( m_nodesName[m_roundRobinPos++].trim() );
                int beforePos = m_roundRobinPos;
                m_roundRobinPos %= m_nodesNum;
                if( p != null )
                {    
                    if( p.m_connectError == false )
                    {
                        exitOk = true;
                        return( p.getConnect( fatalErr ) );
                    }
                    else
                    {
                        abnormalNodes++;
                        System.out.println( "WebDav " + p.m_name + " is in abnormal situation, Trying another node." );                    
                        // Pauses 1 s only when the cursor did not wrap to 0. With 3 nodes, reading
                        // index 0 leaves beforePos 1 and the cursor 1, so it sleeps. Reading index
                        // 2 gives beforePos 3 and cursor 0, so it does not.
                        if( beforePos == m_roundRobinPos )
                        {
                            try{ Thread.sleep( 1000 ); }catch( Exception e ){}
                        }
                        // Failures are counted, not positions. After as many failed nodes as there
                        // are nodes (e.g. 3 of 3), the call gives up with null and a message, even
                        // if the cursor started mid-list.
                        if( abnormalNodes == m_nodesNum ) //check all nodes
                        {
                            exitOk = true;
                            fatalErr.append( "WebDav All nodes in the abnormal situation" );
                            return( null );
                        }                        
                    }
                }
                else
                {
                    // A name with no pool counts as a failed node in the same way.
                    abnormalNodes++;
                    System.out.println( "WebDav " + p.m_name + " is in abnormal situation (xPool == null), Trying another node." );
                    if( beforePos == m_roundRobinPos )
                    {
                        try{ Thread.sleep( 1000 ); }catch( Exception e ){}
                    }
                    if( abnormalNodes == m_nodesNum ) //check all nodes
                    {
                        exitOk = true;
                        fatalErr.append( "WebDav All nodes in the abnormal situation" );
                        return( null );
                    }
                }
            }
            return( null ); //never goto here
        }        
    }

    // Allow the incomming WebdavResource to be used again.
    public void releaseConnect( WebdavResource con, int lastRet )
    {
        // Pools are asked in turn until one reports, by returning 1, that it holds this exact
        // object. A connection no pool holds is ignored. lastRet 0 keeps the connection for reuse,
        // and any other value closes and discards it.
        synchronized( m_pools )
        {
            int rCnt;
            Enumeration em = m_pools.elements();
            while( em.hasMoreElements() )
            {
                xPool p = (xPool) em.nextElement();
                if( p != null )
                {
                    rCnt = p.releaseConnect( con, lastRet );
                    if( rCnt > 0 )
                    {
                        break;
                    }
                }
            }
        }    
    }
    
    // check there is problem connect or not.
    public boolean isPoolConnectProblem()
    {
        // True when any pool is flagged. It reads the flags without taking the m_pools lock.
        Enumeration e = m_pools.elements();
        while( e.hasMoreElements() )
        {
            xPool p = (xPool) e.nextElement();
            if( p.m_connectError == true )
                return( true );
        }
        return( false );
    }
    
    // set the pool had connect error
    public void setConnectionPoolError( String name )
    {
        synchronized( m_pools )
        {
            // The name must match a pool key after trim(). The pool's slots are dropped without
            // closing, and only checkBit() clears the flag again.
            xPool p = (xPool) m_pools.get( name.trim() );
            p.m_connectError = true;
            p.stopCascade();
        }            
    }

    // Probe every node and mark it failed or restart it depending on the result
    public void checkBit()
    {
        // The whole sweep holds m_pools, so getConnect() waits until it ends. Each probe is a
        // fresh connection outside the pool's slots and is not stored in them.
        synchronized( m_pools )
        {
            for( int i=0; i<m_nodesNum; i++)
            {
                xPool p = (xPool) m_pools.get( m_nodesName[i].trim() );
                if( p != null )
                {  
                    StringBuffer err = new StringBuffer();
                    WebdavResource wr = p.makeConnect( err );                                
                    if( wr != null && err.length() < 1 )
                    {
                        String msg = wr.getStatusMessage();
                        // Only the status text "OK (200)", in any letter case, counts as healthy.
                        // Any other status, an error text or a null connection marks the node
                        // failed.
                        if( msg.equalsIgnoreCase("OK (200)") )
                        {
                            if( p.m_connectError == true )
                            {
                                // Recovery: stopCascade() cleared the pool's start flag earlier,
                                // so start() rebuilds all slots as NOINIT, or preconnects them
                                // when configured.
                                p.m_connectError = false;
                                p.start();
                            }
                            // The probe is closed whatever status it reported.
                            try { wr.close(); }catch( Exception e ) {}
                        }
                        else
                        {
                            try { wr.close(); }catch( Exception e ) {}
                            // Only the change from healthy to failed drops the slots, so a node
                            // that stays down is not reset on every sweep.
                            if( p.m_connectError == false )
                            {
                                p.m_connectError = true;
                                p.stopCascade();
                            }
                        }
                    }    
                    else
                    {
                        if( p.m_connectError == false )
                        {
                            p.m_connectError = true;
                            p.stopCascade();
                        }
                    }    
                }
            }
        }    
    }
    
    /**
     * One node's pool of m_count slots. Index i of m_state, m_con, m_useCount and m_transCount
     * describes the same slot.
     */
    private class xPool
    {
        // Members
        private static final int READY = 0;
        /**
         * Slot states: READY holds an idle open connection, INUSE one handed out, and NOINIT none.
         */
        private static final int INUSE = 1;
        private static final int NOINIT = 2;

        private boolean m_startFlg = false;
        private String  m_name = "p1";
        private String  m_uri = "";
        private String  m_user = "";
        private String  m_pswd = "";
        private int     m_count = 1;
        private boolean m_precon = false; //Prestart: Is there a connection
        public boolean m_connectError = false; //has the pool had problem connect
        private int[]   m_state;
        private WebdavResource[] m_con;
        /**
         * Grants per slot. Release never resets it, and getStatus() reports it.
         */
        private int[] m_useCount;
        /**
         * Grants since the last release with error code 0, which sets it back to 0.
         */
        private int[] m_transCount;
        
        // Constructor
        // Perform the following steps:
        //   Initialize
        public xPool( String name, String uri, String user, String pswd, String count, String precon )
        {
            if( name != null ) m_name = name;
            if( uri != null ) m_uri = uri;
            if( user != null ) m_user = user;
            if( pswd != null ) m_pswd = pswd;
            // Integer.parseInt throws on a non-numeric count. Preconnect is on only for exactly
            // "TRUE", case-sensitive.
            if( count != null ) m_count = Integer.parseInt( count );
            if( precon != null )
            {
                if( precon.equals("TRUE") )
                    m_precon = true; //handle connection pre setup
            }    
        }
    
        // Work
        // Perform the following steps:
        //   Start all of the necessary data members
        public boolean start()
        {
            if( m_startFlg == true )
                return true;
                
            boolean bOk = true;
    
            // All arrays are rebuilt at size m_count with every slot NOINIT, so connections from
            // an earlier start are no longer referenced.
            m_state = new int[m_count];
            m_con = new WebdavResource[m_count];
            m_useCount = new int[m_count];
            m_transCount = new int[m_count];
            
            for( int i=0; i<m_count; i++ )
            {
                m_state[i] = NOINIT;
                m_con[i] = null;
                m_useCount[i] = 0;
                m_transCount[i] = 0;
            }
            m_startFlg = true;
            
            if( m_precon == true )
            {
                // Slots are opened in order, and the loop stops at the first failure. That failure
                // makes start() return false, and the remaining slots stay NOINIT for getConnect()
                // to open later.
                for( int i=0; i<m_count; i++ )
                {
                    StringBuffer err = new StringBuffer();
                    WebdavResource con = makeConnect( err );
                    if( con == null )
                    {
                        bOk = false;
                        System.out.println( "WebDav connection fail to " + m_name );
                        break;
                    }
                    m_state[i] = READY;
                    m_con[i] = con;
                    System.out.println( "WebDav connection successful to " + m_name );
                }
            }
            return( bOk );
        }
        
        // Close all connections and stop working.
        public void stop()
        {
            if( m_startFlg != true )
                return;
                    
            for( int i=0; i<m_count; i++ )
            {
                // Only READY and INUSE slots can hold a connection to close. Every slot ends
                // NOINIT, and clearing the start flag lets the next start() rebuild.
                if( (m_state[i] == READY) || (m_state[i] == INUSE) )
                {
                    WebdavResource con = m_con[i];
                    try
                    {
                        if ( con != null )
                            con.close();
                    }    
                    catch( Exception e ) { }
                }
                m_state[i] = NOINIT;
                m_con[i] = null;
            }
            m_startFlg = false;            
        }    
        
        // Drop all connections without closing them and stop working.
        public void stopCascade()
        {
            if( m_startFlg != true )
                return;
            
            // Unlike stop(), the references are dropped without calling close().
            for( int i=0; i<m_count; i++ )
            {
                m_state[i] = NOINIT;
                m_con[i] = null;
            }
            m_startFlg = false;            
        }    

        // Return a WebdavResource connection.
        public synchronized WebdavResource getConnect( StringBuffer fatalErr )
        {
            WebdavResource ret = null;
            
            // First pass reuses the lowest-numbered READY slot. On success fatalErr is replaced by
            // the pool name, so the caller learns which node served it.
            for( int i=0; i<m_count; i++ )
            {
                if( m_state[i] == READY )
                {
                    ret = m_con[i];
                    m_state[i] = INUSE;
                    m_useCount[i] = m_useCount[i] + 1;
                    m_transCount[i] = m_transCount[i] + 1;
                    fatalErr.setLength( 0 );
                    fatalErr.append( m_name );
                    break;
                }
            }
    
            if ( ret == null )
            {
                // Only when nothing is idle does it open a connection, in the first NOINIT slot
                // and with one attempt. When every slot is INUSE it returns null and leaves
                // fatalErr unchanged.
                for( int i=0; i<m_count; i++ )
                {
                    if( m_state[i] == NOINIT )
                    {
                        StringBuffer err = new StringBuffer();
                        ret = makeConnect( err );
                        if( ret != null )
                        {
                            m_con[i] = ret;
                            m_state[i] = INUSE;
                            m_useCount[i] = m_useCount[i] + 1;
                            m_transCount[i] = m_transCount[i] + 1;
                            m_connectError = false;
                            fatalErr.setLength( 0 );
                            fatalErr.append( m_name );
                        }    
                        else 
                        {
                            // Flagging the node makes the manager's getConnect() skip it until
                            // checkBit() sees it answer "OK (200)".
                            m_connectError = true;
                            fatalErr.append( "Error generating connection, " + err.toString() );
                        }
                        break;
                    }
                }
            }
            return( ret );
        }
        
        public synchronized int releaseConnect( WebdavResource con, int lastError )
        {
            // Slots are matched by object identity. The return value is 1 when a slot held the
            // connection and 0 otherwise.
            for( int i=0; i<m_count; i++ )
            {
                if( m_con[i] == con )
                {
                    // Error code 0 marks the slot READY, keeping the connection for reuse.
                    if( lastError == 0 )
                    {
                        m_transCount[i] = 0;
                        m_state[i] = READY;
                    }    
                    else
                    {
                        if( con != null )
                            try { con.close(); }catch( Exception e ) {}
                        // Any other code closes the connection and frees the slot, so the next
                        // getConnect() opens a fresh one.
                        m_con[i] = null;
                        m_state[i] = NOINIT;
                    }
                return( 1 );
                }
            }    
            return( 0 );
        }
        
        public void addConnectStatus( asysParmList l )
        {
            // Rows hold pool name, "Ready", "Processing" or "No Connect", and the slot's use
            // count.
            for( int i=0; i<m_count; i++ )
            {
            	asysParmVector row = new asysParmVector();
                row.add( m_name );
                if( m_state[i] == READY )
                    row.add( "Ready" );
                else if( m_state[i] == INUSE )
                    row.add( "Processing" );
                else
                    row.add( "No Connect" );
                row.add( Integer.toString( m_useCount[i] ) );
                l.add( row );
            }                
        }    
        
        public void addPoolConfig( asysParmVector row )
        {
            row.add( m_name );
            row.add( m_uri );
            row.add( Integer.toString( m_count ) );
            if( m_precon == true )
                row.add( "TRUE" );
            else
                row.add( "FALSE" );
        }    
        
        public synchronized WebdavResource makeConnect( StringBuffer err )
        {
            // The trailing "/" is written back into m_uri, so it is added once and kept for later
            // calls and for addPoolConfig().
            if( m_uri.endsWith( "/" ) == false && m_uri.endsWith( "\\" ) == false )
                m_uri = m_uri + "/";
    
            HttpURL httpURL = null;
            WebdavResource wdResource = null;
            try {
                // The first attempt sends no credentials.
                httpURL = uriToHttpURL(m_uri);
                if (wdResource != null) {
                    wdResource.close();
                    wdResource.setHttpURL(httpURL);
                }
                else {
                    wdResource = new WebdavResource(httpURL);
                    // Only a collection is accepted. Any other resource type gives null and an
                    // explanation in err.
                    if (wdResource.getResourceType().isCollection()){
                    }
                    else {
                        wdResource = null;
                        httpURL = null;
                        err.append( m_uri + " is not a collection! Use open/connect only for collections!");
                        return( null );
                    }
                }
            }
            catch (org.apache.commons.httpclient.HttpException we) {
                // A 401 answer triggers one retry with the configured user and password set as the
                // URL's user info. Any other HTTP error ends the call with null.
                if ( we.getReasonCode() == HttpStatus.SC_UNAUTHORIZED ) {
                    // retry with the configured credentials
                    try {
                        if (wdResource != null) {
                            try { wdResource.close(); } catch (IOException e) {}
                            wdResource = null;
                        }
                        httpURL = null;
                        httpURL = uriToHttpURL(m_uri);
                        httpURL.setUserinfo(m_user, m_pswd);
                        wdResource = new WebdavResource(httpURL);
                        if (wdResource.getResourceType().isCollection()){
                            return( wdResource );
                        }
                        else {
                            wdResource = null;
                            httpURL = null;
                            err.append( m_uri + " is not a collection! Use open/connect only for collections!");
                            return( null );
                        }
                    }
                    catch (Exception e2) {
                        wdResource = null;
                        httpURL = null;
                        // Errors are reported in err as the exception class and message, and null
                        // is returned.
                        err.append( e2.getClass().toString() + ", " + e2.getMessage() );
                        return( null );
                    }
                }
                else {
                    wdResource = null;
                    httpURL = null;
                    err.append( we.getClass().toString() + ", " + we.getMessage() );
                    return( null );
                }
            }
            catch(Exception ex ) {
                wdResource = null;
                httpURL = null;
                err.append( ex.getClass().toString() + ", " + ex.getMessage() );
                return( null );            
            }
            return( wdResource );
        }
        
        private HttpURL uriToHttpURL(String uri) throws URIException {
            return uri.startsWith("https") ? new HttpsURL(uri) : new HttpURL(uri);
        }
    }
    
    /**
     * Background loop for the health-check thread started by start().
     */
    class checkAlive implements Runnable //check node is working or not
    {
        private boolean m_start = true;
        
        public void run()
        {
        	// Each round sweeps all nodes first and then sleeps, so the first check happens right
        	// after start().
        	while( m_start == true )
            {
                checkBit();
                try { Thread.sleep( m_nodecheck ); }catch( Exception e ){}    
            }                
        }    
        
        public synchronized void stop()
        {
            // Only clears the flag; a sleep in progress is not interrupted.
            m_start = false;
        }    
    }
    	
}
