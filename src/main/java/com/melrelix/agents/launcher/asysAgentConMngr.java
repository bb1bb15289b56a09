package com.melrelix.agents.launcher;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *	Class for agents that have external connection pools.
 *
 * This is a generic class that might be useful for other types of agents.
 * This class manages external connection pools.  It is not specific to a 
 * particular product or protocol.  It has no knowledge of products or 
 * objects.  Connections are TCP/IP sockets.
 * <p>
 * The constructor takes an idle timeout value for connections.
 * After the agent is fully populated and configuration checked,
 * the agent will call asysAgentConMngr.start(). This 
 * method will take a logging interface that is used for writing
 * error and information messages.  Pool information must be added
 * to this agent before the start call.  For example, an agent
 * may add a connection pool for "localhost:2099".  This would
 * make a pool that connects to host localhost and port 2099.  The
 * name of the pool is "localhost:2099".  This string is used to 
 * track connections and errors.  The caller also sets the number
 * of connects that can be pooled.  The pre-connect option
 * will cause the pool to initiate connections to each member of the
 * pool immediately.
 * <p>
 * After the agent is started, it will try
 * to get pool connections.  This class will open connections
 * when needed.  When an operation is completed with a pool
 * connection, the caller tells the conMngr if the connection had
 * good status or not.  A bad status will cause the connection to be closed
 * immediately rather than reused.
 */

public class asysAgentConMngr {
	private Hashtable m_pools = new Hashtable();
	private asysLogIF m_log ;
	private int m_timeout =0;
	
	public asysAgentConMngr(int idleTime)
	{
		// The idle timeout is only stored; the pools do not read it.
		m_timeout = idleTime;	// idle timeout for connections
		}

	///////////////////////////
	// called by agent framework
	///////////////////////////
	public boolean	start(asysLogIF log)
	{ // called when agent starts
		boolean bOk = true;

		m_log = log;
		
		// start each pool
		Enumeration e = m_pools.elements();
		while( e.hasMoreElements() ) {
			conPool p = (conPool)e.nextElement();
			// bOk keeps only the last pool's result, so an earlier pool that failed to pre-connect
			// can be hidden by a later one that succeeded.
			bOk = p.start();
		}
		return bOk;
		}
	
	public void stop()
	{
		// wind down any connects
		// stop each pool
		Enumeration e = m_pools.elements();
		while( e.hasMoreElements() ) {
			conPool p = (conPool)e.nextElement();
			p.stop();
		}
		}
	
	public asysParmList getStatus(String prefix)
	{ // build status list showing connects to pools
		asysParmList l = new asysParmList();
		Enumeration e = m_pools.elements();
		while( e.hasMoreElements() ) {
			conPool p = (conPool)e.nextElement();
			p.addConnectStatus(l, prefix);
			}
		return l;
		}
	
	public asysParmList getPoolConfig()
	{ // build config list of pools
		asysParmList l = new asysParmList();
		Enumeration e = m_pools.elements();
		while( e.hasMoreElements() ) {
			conPool p = (conPool)e.nextElement();
			asysParmVector row = new asysParmVector();
			p.addPoolConfig(row);
			l.add(row);
		}
		return l;
	}
	
	//////////////
	// pool stuff
	//////////////

	public void addPool(String name, int count, boolean precon)
	{ 
		conPool p = new conPool(name, count, precon);
		m_pools.put(name, p);
		}
	
	/**
	 * Pool lookup is synchronized on the manager, and the pool's own getConnect is synchronized on
	 * the pool; releaseConnect takes neither lock at the manager level.
	 */
	public synchronized SocketConn getConnect(String name, StringBuffer fatalErr)
	{ // get a connection to the named pool
		conPool p = (conPool)m_pools.get(name);
		if (p != null){
			return p.getConnect(fatalErr);
		} else {
			// fatalErr is appended to, not cleared, so callers should pass an empty buffer to tell
			// the failure reasons apart.
			fatalErr.append("Invalid connect pool");
			return null;
		}
		
	}
	
	public void releaseConnect(SocketConn con, int lastRet)
	{ // return connection to the pool its assigned to
		conPool p = (conPool)m_pools.get(con.poolName);
		if (p != null){
			p.releaseConnect(con, lastRet);
		} else {
			System.out.println("asysgentConMngr.releaseConnect() null");
			
		}

		}

	public boolean isPoolConnectProblem() {
		Enumeration e = m_pools.elements();
		while( e.hasMoreElements() ) {
			conPool p = (conPool)e.nextElement();

			// True as soon as any pool's most recent connect attempt failed; a later successful
			// connect in that pool clears it.
			if (p.m_connectError) return true;

		}
		return false;
	}

	////////////////////////////////////////////
	// each connect currently is a socket  link
	////////////////////////////////////////////
	class SocketConn {
	    public String poolName = "";
	    public Socket sock = null;
	    public Integer sockId = null;
	    
	    public SocketConn(Socket s, Integer id, String pName) {
	        sock = s;
	        sockId = id;
	        poolName = pName;
	    }
	}

	private class conPool {
	    private static final int READY = 0;
	    private static final int INUSE = 1;
	    private static final int NOINIT = 2;
	    
	    private String m_name = "p1";
	    private int m_count = 1;
	    private boolean m_precon = false;
	    
	    public boolean m_connectError = false;

	    private int [] m_state;
	    private SocketConn [] m_con;
	    private int [] m_useCount;
	    private int [] m_transCount;
	    
	    /**
	     * Ids only increase, and releaseConnect matches sockets by id, so each connection needs a
	     * distinct one.
	     */
	    private int m_linkId =0; // id given to the next connection

	    public conPool(String name, int count, boolean precon){
	        if (name != null) m_name = name;
	        m_count = count;
	        m_precon = precon;
	    }
	    
	    public boolean start() {
	        boolean bOk = true;
	        
	        // Slot arrays are allocated here, so start must run before getConnect, releaseConnect
	        // or stop; a second start discards existing connections without closing them.
	        m_state = new int[m_count];
	        m_con = new SocketConn[m_count];
	        m_useCount = new int[m_count];
	        m_transCount = new int[m_count];
	        
	        for (int i=0; i<m_count ;i++) {
	            m_state[i] = NOINIT;
	            m_con[i] = null;
	            m_useCount[i] = 0;
	            m_transCount[i] = 0;
	        }
	        
	        if (m_precon){
	            // set up the connections; stop at the first failure
	            for (int i=0; i<m_count ;i++) {
	                SocketConn con = makeConnect();
			if (con == null){
			  bOk = false;
			    return bOk;
				}

	                m_state[i] = READY;
	                m_con[i] = con;
	            }
	        }
	        
	        return bOk;
	    }
	    
	    public void stop() {
	        for (int i=0; i<m_count ;i++) {
		    if (m_state[i] == READY || m_state[i] == INUSE){
			SocketConn con = m_con[i];
			try { 
			    if (con!=null) con.sock.close(); 
			}
	                catch(Exception ex) {}

	            }
	            m_state[i] = NOINIT;
	            m_con[i] = null;
		    }
	        }
	    
	   public synchronized SocketConn getConnect(StringBuffer fatalErr) {
	        SocketConn ret = null;
	        int i;
	        // Idle open connections are reused first; a new socket is opened only when none is
	        // READY.
	        for (i=0; i<m_count ;i++) {
	            if (m_state[i] == READY){
	                ret = m_con[i];
	                m_state[i] = INUSE;
	                m_useCount[i]++;
                    m_transCount[i]++;
	                break;
	            }
	        }
	        if (ret == null) { // create new one and add it
	            // Only one NOINIT slot is tried per call, so a failed connect returns null with
	            // "Error generating connection" instead of trying further slots.
	            for (i=0; i<m_count ;i++) {
	                if (m_state[i] == NOINIT){
	                    ret = makeConnect();
	                    if (ret != null){
	                        m_con[i] = ret;
	                        m_state[i] = INUSE;
	                        m_useCount[i]++;
	                        m_transCount[i]++;
						} else {
							fatalErr.append("Error generating connection");
						}
	                    break;
		    }
	            }
	        }
	        // The "all in use" message is added only when no other error was recorded.
	        if (ret == null && fatalErr.length() < 1){
				fatalErr.append("All connections in PROCESS.");
			}
	        
	        return ret;
	        }
	        
	    public synchronized void releaseConnect(SocketConn con, int lastError) {
	        if (con == null)
	            return;
	        
	        for (int i=0; i<m_count ;i++) {
	            // Any empty slot met while scanning is retried immediately with a pre-connect, not
	            // just the slot being released.
	            if (m_con[i] == null){
	                m_state[i] = NOINIT;
	                
	                if (m_precon){
	                    SocketConn new_con = makeConnect();
	                    if (new_con != null){
	                        m_state[i] = READY;
	                        m_con[i] = new_con;
	       					}
					}
	                
	                
	            } else if (m_con[i].sockId == con.sockId) {
	                // found the connect
	                if (lastError == 0) {
	                    m_state[i] = READY;
	                } else {
	                    // close connection and bring in new one
	                    try { if (con.sock != null) con.sock.close(); }
	                    catch(Exception ex) {}
	                    m_con[i] = null;
	                    m_state[i] = NOINIT;

	                    if (m_precon){
	                        SocketConn new_con = makeConnect();
	                        if (new_con != null){
	                            m_state[i] = READY;
	                            m_con[i] = new_con;
						}
					}
	                
	                }
	            }
	        }
	        }
	   
	   public void addConnectStatus(asysParmList l, String prefix)
	   {
		   for (int i=0; i<m_count ;i++) {
			   asysParmVector row = new asysParmVector();
			   row.add(prefix + m_name);
			   if (m_state[i] == READY){
				   row.add("Ready");
			   } else if (m_state[i] == INUSE){
				   row.add("Processing");
			   } else {
				   row.add("No Connect");
			   }
			   row.add(Integer.toString(m_useCount[i]));
			   l.add(row);
		   }
		   }

	   
	   public void addPoolConfig(asysParmVector row)
	   {
		   row.add(m_name);
		   row.add(Integer.toString(m_count));
		   }

	   private synchronized SocketConn makeConnect(){
		   // the pool name has the format HOST:PORT
		   // a failed connect sets the connect error flag
			Integer linkId = new Integer(m_linkId++);
	   		   
			Socket sk = null;
			Socket sk1 = null;
			sk = new Socket();
			sk1 = sk;
		try {
			// The pool name must be "host:port"; a name with no colon or a non-numeric port raises
			// an exception and counts as a failed connect.
			String [] cinfo = m_name.split(":");
		    // Both socket options are set before connect, as they must be for them to affect the
		    // connection.
		    sk1.setTcpNoDelay(true);
		    sk1.setReuseAddress(true);
			sk.connect( new InetSocketAddress(cinfo[0], Integer.parseInt(cinfo[1])) );		
			m_connectError = false;
			SocketConn con = new SocketConn(sk, linkId, m_name);
			return con;
		} catch(Exception ex) {
			m_log.debug( 0, "Connection fail to %1 (%2)", m_name, ex.getMessage());
			m_connectError = true;
			return null;
			}
	   }
	}};
