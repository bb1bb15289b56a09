/*
 * Lends the archive agent's media worker threads out by command type. Each asysAgentArMedia is
 * wrapped in a mediaIF carrying its op names ("read", "write", "delete") and a READY/INUSE state.
 * getAvailThread() picks the first idle thread offering the needed op and marks it busy, and the
 * caller must hand it back with setThreadAvail(), as callIteraterOp() and callVerboseOp() do. The
 * class also keeps a one-shot store of objects under generated ids and a table of per-id lock
 * objects. initialize(), terminate(), newTrans() and processDone() are empty in this class.
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Hashtable;
import java.util.Vector;

public class asysAgentArSched
{ 
    protected asysLogIF m_log;
    protected asysAgent m_parent;

    /**
     * Generated id to saved object; an entry is removed when it is read back.
     */
    private Hashtable m_privs = new Hashtable();
	/**
	 * Next id to hand out, starting at 1.
	 */
	private int m_privId = 1;
    /**
     * mediaIF entries in registration order; earlier threads are preferred by getAvailThread().
     */
    private Vector m_threads = new Vector();
    public Object m_conMngr = null;
    public int m_conUsers = 0;      // agents holding m_conMngr; the last one to close it closes it

    public void setDetails( asysLogIF log, Hashtable parms, asysAgent parent )
    {
        m_log = log;
        m_parent = parent;

        // Called after m_log and m_parent are set, so an overriding initialize() can use them.
        initialize( parms );
    }

    // Open Implementation 
    protected void initialize( Hashtable parms ) // parms are not used in this class
    {
    }

    protected void terminate()
    {
    }

    public void setThread( asysAgentArMedia m, Vector ops )
    {
        // The ops Vector itself is kept, not copied, and the new thread starts READY.
        mediaIF mi = new mediaIF( m, ops );
        m_threads.addElement( mi );
    }

    /**
     * Returns null when no idle thread offers the op for cmd. Example: A offers read and is busy,
     * B offers write and is idle, and cmd is DATA_GETFILE. A sets busy, B adds "write" to sb, and
     * at the end sb is cleared because A could serve later.
     */
    public asysAgentArMedia getAvailThread( int cmd, StringBuffer sb )
    {
        asysAgentArMedia ret = null;
        boolean busy = false;
    
        for( int i=0; i<m_threads.size(); i++ )
        {
            mediaIF m = (mediaIF) m_threads.elementAt( i );
            // A matching thread is marked INUSE at once, so a second caller cannot take it before
            // setThreadAvail().
            if( m.isReady( cmd ) == true )
            {
                ret = m.m_media;
                m.setReady( false );
                break;
            }    
            else if( m.m_state == mediaIF.READY )
            {
                // An idle thread lacking the op adds its op names to sb, comma-separated across
                // threads.
                if( sb != null )
                {
                    for( int j=0; j<m.m_ops.size(); j++ )
                    {
                        String s = (String) m.m_ops.elementAt( j );
                        if( sb.length() > 0 )
                            sb.append( "," + s );
                        else
                            sb.append( s );
                    }
                }
            }    
            else if( new mediaIF( m.m_media, m.m_ops ).isReady( cmd ) )
            {
                // A busy thread offers the command: the request waits for it
                busy = true;
            }
        }
        // The ops of idle threads are named (and the request refused) only when no thread offers it
        if( ret == null && busy && sb != null )
            sb.setLength( 0 );
        // The no-thread case is traced only when the parent has a non-empty debugger id.
        if( ret == null )
        	if( (m_parent.m_debuggerId != null) && (m_parent.m_debuggerId.length() > 0) )
        		asysAgent.m_debugTracer.logMessage( m_parent.m_debuggerId, "asysAgentArSched", "[" + m_parent.m_name + "] getAvailThread(),cmd:" + cmd + ", No available threads." );
        return( ret );
    }

    public void newTrans( asysTransact t )
    {
    }
    
    public void setThreadAvail( asysAgentArMedia media )
    {
        // Matches by object identity, and only the first match is set back to READY.
        for( int i=0; i<m_threads.size(); i++ )
        {
            mediaIF m = (mediaIF) m_threads.elementAt( i );
            if( m.m_media == media )
            {
                m.setReady( true );
                break;
            }    
        }    
    }

    public void processDone( asysAgentArMedia m )
    {
    }

    public void stopThreads()
    {
        // Each thread is stopped and then terminated in registration order; the READY/INUSE states
        // are left unchanged.
        for( int i=0; i<m_threads.size(); i++ )
        {
            mediaIF m = (mediaIF) m_threads.elementAt( i );
            m.m_media.stop();
            m.m_media.terminate();
        }
    }

    public asysParmList makeThreadList()
    {
        // One row per thread holding its state word and its comma-joined ops.
        asysParmList ret = new asysParmList();
        for( int i=0; i<m_threads.size(); i++ )
        {
            mediaIF m = (mediaIF) m_threads.elementAt( i );
            asysParmVector row = new asysParmVector();
            m.setStatusLine( row );
            ret.add( row );
        }    
        return( ret );
    }

    ///////////////////////////////////////////////
    // Handle iterator and verbose command methods
    ///////////////////////////////////////////////
    synchronized public void callIteraterOp( int limitSeconds )
    {
        asysAgentArMedia ret = null;
        // DATA_GETFILE borrows any idle thread offering "read". With none idle, the call does
        // nothing. The thread is handed back once handleIterator() returns.
        ret =( getAvailThread( asysCmnd.DATA_GETFILE, null ) );
        if( ret != null )
        {
            ret.handleIterator( limitSeconds );
            setThreadAvail( ret );
        }    
    }
    
    synchronized public void callVerboseOp( int limitSeconds )
    {
        asysAgentArMedia ret = null;
        // Same borrowing rule as callIteraterOp(), running the verbose work instead.
        ret =( getAvailThread( asysCmnd.DATA_GETFILE, null ) );
        if( ret != null )
        {
            ret.handleVerbose( limitSeconds );
            setThreadAvail( ret );
        }    
    }
    
    ///////////////////////////////////////////////////
    // Arsched private stuff
    ///////////////////////////////////////////////////
    public class mediaIF
    {
        public static final int READY = 1;
        public static final int INUSE = 2;

        public asysAgentArMedia m_media;
        private Vector m_ops;
        private int m_state;

        public mediaIF( asysAgentArMedia m, Vector ops )
        {
            m_media = m;
            m_ops = ops;
            m_state = READY;
        }

        /**
         * Only a READY thread can qualify. Each command maps to one op name, DATA_MEDIAREADY and
         * CONTROL_GETAGENTHEALTH accept any idle thread, and any other command gives false.
         */
        public boolean isReady( int cmd )
        {
            boolean ok = false;

            if( m_state == READY )
            {
                if( cmd == asysCmnd.DATA_GETFILE )
                {
                    ok = hasOp( "read" );
                }
                else if( cmd == asysCmnd.DATA_GETFILES )
                {
                    ok = hasOp( "read" );
                }
                else if( cmd == asysCmnd.DATA_PUTFILE )
                {
                    ok = hasOp( "write" );
                }
                else if( cmd == asysCmnd.DATA_PUTFILES )
                {
                    ok = hasOp( "write" );
                }
                else if( cmd == asysCmnd.DATA_SENDDIRECT )
                {
                    ok = hasOp( "read" );
                }
                else if( cmd == asysCmnd.DATA_PUTFILESDIRECT )
                {
                    ok = hasOp( "write" );
                }
                else if( cmd == asysCmnd.DATA_DELETEFILE )
                {
                    ok = hasOp( "delete" );
                }
                else if( cmd == asysCmnd.DATA_DELETEFILES )
                {
                    ok = hasOp( "delete" );
                }
                else if( cmd == asysCmnd.DATA_FILEEXIST )
                {
                    ok = hasOp( "read" );
                }
                else if( cmd == asysCmnd.DATA_FILESEXIST )
                {
                    ok = hasOp( "read" );
                }
                else if( cmd == asysCmnd.DATA_GETINVENTORY )
                {
                    ok = hasOp( "read" );
                }
                else if( cmd == asysCmnd.DATA_GETAGENTLIST )
                {
                    ok = hasOp( "read" );
                }
                else if( cmd == asysCmnd.DATA_GETAGENTCLOSE )
                {
                    ok = hasOp( "read" );
                }
                else if( cmd == asysCmnd.DATA_UPDRETENTION )
                {
                    ok = hasOp( "write" );
                }
                else if( cmd == asysCmnd.DATA_CONTROLFILE )
                {
                    ok = hasOp( "write" );
                }
                else if( cmd == asysCmnd.DATA_GETINFO )
                {
                	ok = hasOp( "read" );
                }
                else if( cmd == asysCmnd.DATA_MEDIAREADY ||
                		 cmd == asysCmnd.CONTROL_GETAGENTHEALTH )
                {
                    ok = true;
                }
            }
            return( ok );
        }

        public void setReady( boolean ready )
        {
            if( ready == true )
                m_state = READY;
            else
                m_state = INUSE;
        }

        /**
         * Exact, case-sensitive match against the thread's op names.
         */
        public boolean hasOp( String op )
        {
            boolean ok = false;
            for( int i=0; i<m_ops.size(); i++ )
            {
                String s = (String) m_ops.elementAt( i );
                if( s.equals( op ) )
                {
                    ok = true;
                    break;
                }    
            }
            return( ok );
        }

        public void setStatusLine( asysParmVector row )
        {
            // State word first, then all ops joined with commas, e.g. "Ready" and "read,write".
            if( m_state == READY )
                row.setValues( "Ready" );
            else
                row.setValues( "Processing" );
            
            StringBuffer allOps = new StringBuffer();
            for( int i=0; i<m_ops.size(); i++ )
            {
                String s = (String) m_ops.elementAt( i );
                if( allOps.length() > 0 )
                    allOps.append( "," + s );
                else
                    allOps.append( s );
            }    
            row.setValues( allOps.toString() );
        }
    }    

    ///////////////////////////
    // Private stuff
    public synchronized String savePrivate( Object obj )
    {
        // Ids are "1", "2", "3" and so on in call order, so each save gets a new key.
        String ret = Integer.toString( m_privId++ );
        m_privs.put( ret, obj );
        return( ret );
    }

    public synchronized Object getPrivate( String key )
    {
        Object ret = null;
        // One-shot read: the object is removed as it is returned, so a second read or an unknown
        // key gives null.
        if( m_privs.containsKey( key ) == true )
        {
            ret = m_privs.get( key );
            m_privs.remove( key );
        }
        return( ret );
    }
    
    private Hashtable htBlob = new Hashtable();
    /**
     * The first String stored for an id is returned for every later call with an equal id. Callers
     * that synchronize on it therefore share one monitor even when they pass different String
     * instances.
     */
    protected synchronized Object getSyncObject( String objid )
    {
    	Object oBlobId = htBlob.get( objid );
    	if( oBlobId == null ) 
    	{
    		oBlobId = objid;
    		htBlob.put( objid, oBlobId );
    	}	
    	return( oBlobId );
    }    

    protected synchronized void releaseSyncObject( String objid )
    {
    	// After removal, the next getSyncObject() for this id stores a new instance, which no
    	// longer shares a monitor with one a caller still holds.
    	htBlob.remove( objid );
    }
}
