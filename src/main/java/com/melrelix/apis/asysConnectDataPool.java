/*
 * Sends transactions to an archive server over pooled socket clients, follows redirect replies to
 * other archive servers, and reports each redirect's outcome back to the home server. xmit takes a
 * client from the sockClientPool keyed by the current "server:port" and stamps credentials and
 * routing fields on the request. It retries and fails over across m_servers using the inherited
 * m_badServers table, then hands the reply to handleRedirects, handleExtPutFile,
 * handleUpdRetention or the API's xmitResponse before releasing the client. Connections to other
 * servers come from exSockets, a keyed cache whose own thread closes idle ones. refreshPools
 * expires pooled sockets past m_timeToLive and probes bad servers; close stops the pools, the
 * cache and that thread.
 */
package com.melrelix.apis;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmRedirect;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysSockClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//********************************************  Main Class ********************************************
public class asysConnectDataPool extends asysConnectSimple
{
   
	/**
	 * Credentials copied onto every transaction xmit sends; setCredentials pushes all three into
	 * another connection.
	 */
	private String m_user="";
    private String m_pswd="";
    private String m_authCode="";
    /**
     * Cache of connections to servers other than the home one, keyed by upper-cased "server:port";
     * every getConnect is paired with done, and close calls closeAll.
     */
    private exSockets m_exSocks = new exSockets ();

    /**
     * Passed to each asysSockClient built later by the pools and by exSocket, so setTimeout only
     * affects sockets created after it is called.
     */
    private int m_timeOut = 0;
    /**
     * Milliseconds: 600 * 1000 = 600000, so a pooled socket is closed once its last checkout or
     * release is 600 s old at a check, which refreshPools runs about every 10 s.
     */
    private long m_timeToLive = 600 * 1000;
    /**
     * Keys are the trimmed host plus ":" plus port, e.g. "host1:2102"; xmit and close rebuild the
     * key the same way, so a host whose key differs from the constructor's would not be found.
     */
    public Hashtable<String, sockClientPool> m_pools=null;
    /**
     * Background thread that checks the pools; created once in the constructor and stopped by
     * close.
     */
    private refreshPools m_poolChecker = null;

    public asysConnectDataPool (String server, int port, String client, String user, String pswd)
    {
        super (server, port, client);
        m_user = user;
        m_pswd = pswd;
        
        // The pool map is built while holding the class lock; each pool is started before it is
        // put in the map, so a stored pool already has its slot arrays.
        synchronized(asysConnectDataPool.class)
        {
	        if(m_pools==null)
	        {
	        	// With a server list, each entry gets its own pool; arguments 1, false, true mean
	        	// one slot, no connecting at start, and growth on demand.
	        	if(m_servers!=null)
	        	{
	        		m_pools = new Hashtable<String, sockClientPool>(m_servers.length);
		        	for(int i=0;i<m_servers.length;i++)
		    	   {
		    		  String strKey = m_servers[i].trim()+":"+
		    		                  Integer.toString(m_port);
		    		  sockClientPool scPool = new sockClientPool(strKey,
		    				                                      m_servers[i].trim(),
		    				                                      m_port,1,false,true);
		    		  // start allocates the slot arrays that getConnect and releaseConnect index,
		    		  // so a pool must be started before xmit uses it.
		    		  scPool.start();
		    		  m_pools.put(strKey, scPool);
		    	   }
	        	}
	        	else
	        	{
	        		// Without a server list, only the single configured server gets a pool.
	        		m_pools = new Hashtable<String, sockClientPool>();
		    		String strKey = m_server+":"+
		    		                Integer.toString(m_port);
		    		sockClientPool scPool = new sockClientPool(strKey,
		    				                                    m_server,
		    				                                    m_port,1,false,true);
		    		scPool.start();
		    		m_pools.put(strKey, scPool);
	        	}
	        	
	        	// Its constructor starts the thread at once, so pool checks run from this point.
	        	m_poolChecker = new refreshPools();
	        }
        }
    }

    public asysConnectDataPool(String server, int port, String client, 
    		                   String user, String pswd, long timeToLive)
    {
    	// Set after the pools and checker already exist; check reads m_timeToLive on every pass,
    	// so the new value applies from the next pass.
    	this(server, port, client, user, pswd);
    	m_timeToLive = timeToLive;
    }

    /**
     * Both this and setPswdCode overwrite the same field, which xmit sends with the next
     * transaction.
     */
    public void setNewPassword (String pswd)
    {
        m_pswd = pswd;
    }

    @Override
    public void setPswdCode (String code)
    {
        m_pswd = code;
    }

    public String getUser () { return m_user; }

    @Override
    public void setAuthCode (String code)
    {
        m_authCode = code;
    }

    public String getAuthCode ()
    {
        return m_authCode;
    }

    /**
     * Copies from this connection into con, not the other way round.
     */
    public void setCredentials (asysConnectDataPool con)
    {
        con.m_user = m_user;
        con.m_pswd = m_pswd;
        con.m_authCode = m_authCode;
    }

    @Override
    public int xmit (asysApiBase a)
    {
    	// Pool lookup uses the current m_server, which failover in this method and refreshPools
    	// can change, so later calls may use another server's pool.
    	asysSockClient m_sock = m_pools.get(m_server+":"+
    	                                    Integer.toString(m_port)).getConnect();
        // Kept because the retention branch reads ARCHIVE and RETENTION from the request's
        // parameters after the reply arrives.
        asysTransact oriTran = a.m_out;
        
        //1:if debug
        if (m_debug)
            m_sock.setDebug(m_debug);
        
        //2:Set host name
        m_sock.setHostName (m_setOurHostname);
        // Counts passes through xmit on the current server; the recursion below stops after the
        // second pass and failover resets it to 0.
        m_tryCount++;
        
        //3:Set transaction status information
        a.m_out.m_targetMach = m_server + ":" + Integer.toString (m_port);
        a.m_out.m_srcAgent = m_client;
        a.m_out.m_srcMach = m_sock.m_ourHost;
        a.m_out.m_user = m_user;
        a.m_out.m_pswd = m_pswd;
        a.m_out.m_authCode = m_authCode;
        
        //4:Use the socket to send data
        asysTransact tOut = null;
        try
        {
        	// An exception is only printed and leaves tOut null, so it counts the same as a null
        	// reply.
        	tOut = m_sock.Transact (a.m_out);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
        try
        {
	        // A second Transact on the same socket follows if the first gave no reply.
	        if (tOut == null)
	        {
	        	System.out.println("Try once more Transact()");
	        	tOut = m_sock.Transact (a.m_out);
	        }
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
        // Both attempts failed: releaseConnect(true) closes the client and resets its slot, so the
        // recursive retry gets a fresh connection. Trace: the first pass makes m_tryCount 1 and
        // recurses; the second makes it 2, does not recurse and falls through to failover. Each
        // server therefore gets up to two passes of two Transact calls.
        if (tOut == null)
        {        	
            setLastError ("asysConnectData::xmit 1 --> " + m_sock.m_lastError);
            m_pools.get(m_server + ":" +
		                Integer.toString(m_port)).releaseConnect(m_sock, true);
            
            if (m_tryCount < 2)
                return xmit (a);
            
            // Failover marks the current server bad and retries on the first listed server not
            // marked. Example with servers "a" and "b": "a" fails twice, so {a} is bad and
            // m_server becomes "b"; "b" fails twice, so nothing is left, m_server returns to "a",
            // the table is cleared and RCODE_COMMERROR is returned.
            if (m_servers != null)
            {
            	synchronized(m_badServers)
            	{
		            m_badServers.put (m_server + ":" + m_port, "");
            	}
                for (int i=0; i<m_servers.length; i++)
                {
                    if (! m_badServers.containsKey (m_servers[i].trim() + ":" + m_port))
                    {
                        m_server = m_servers[i].trim();
                        m_tryCount = 0;
                        System.out.println ("retry connect to " + m_server + ":" + m_port);
                        return xmit (a);
                    }
                }
                m_server = m_servers[0].trim();
                m_badServers.clear();
            }
            m_tryCount = 0;
            
            return RCODE_COMMERROR;
        }
        else if (m_servers != null)
        {
        	// A successful reply clears the current server from the bad table, so refreshPools
        	// stops probing it.
        	synchronized(m_badServers)
        	{
	        	if (m_badServers.containsKey(m_server + ":" + m_port))
	                m_badServers.remove (m_server + ":" + m_port);
        	}
        }
        // Reset so the next request starts with a full retry budget on this server.
        m_tryCount = 0;
        
        //5:Processing of redirects
        int ret = 0;
        // The reply type decides the handler: 1 or 2 are redirects; an add-element reply whose
        // FILEREQUIRED is "1" needs a local file pushed; 6 is a retention update; anything else
        // goes to the API. Afterwards the client goes back with reconnect false, which marks it
        // READY and stamps the release time that the TTL check measures from.
        if (tOut.m_type == 1 || tOut.m_type == 2)
            ret = handleRedirects (tOut, m_sock, a);
        else
        if (tOut.m_parm != null && tOut.m_parm.m_subCmd == asysCmnd.DATA_ADDELEMENT && tOut.m_parm.getValue ("FILEREQUIRED").equals ("1"))
            ret = handleExtPutFile (tOut, m_sock, a);
        else
        if (tOut.m_type == 6)//If it is a retention 
        {
        	// The request's parameters must be an asysParmHashtable for this cast to succeed.
        	asysParmHashtable ph = (asysParmHashtable)oriTran.m_parm;
        	String archiveId = ph.getValue("ARCHIVE");
        	String retention = ph.getValue("RETENTION");
        	ret = handleUpdRetention(tOut, archiveId, retention, a);
        }
        else
            ret = a.xmitResponse (tOut);
        
        //6: Release the socket back to the pool
        m_pools.get(m_server+":"+
        	        Integer.toString(m_port)).releaseConnect(m_sock, false);

        return ret;
    }

    /**
     * Only sockets created after this call use the new value; open ones keep theirs.
     */
    public void setTimeout (int timeOut)
    {
        m_timeOut = timeOut;
    }

    @Override
    public void close ()
    {
        // Each pool is stopped by the same key the constructor built, then every cached connection
        // is closed.
        super.close ();
        
        if(m_servers!=null)
        {
    	    for(int i=0;i<m_servers.length;i++)
   	        {
        	    m_pools.get(m_servers[i].trim()+":"+
        		            Integer.toString(m_port)).stop();
   	        } 
        }
        else
        	m_pools.get(m_server+":"+
		                Integer.toString(m_port)).stop();
        
        m_exSocks.closeAll();
        
        // done only sets a flag, so the checker thread ends after its current sleep.
        if(m_poolChecker!=null)
           m_poolChecker.done();
    }

    /**
     * Builds a fresh transaction addressed to server:port and agent with flags 2; callers fill in
     * m_cmd, m_parm and m_data.
     */
    public asysTransact makeTransact (String server, int port, String agent, String ourHost)
    {
        asysTransact ret = new asysTransact();
        ret.m_targetMach = server + ":" + Integer.toString (port);
        ret.m_targetAgent = agent;
        ret.m_srcAgent = m_client;
        ret.m_srcMach = ourHost;
        ret.m_flags = 2;
        return ret;
    }

    /**
     * Follows a redirect reply by doing the named transfer on the target archive server, then
     * sends a DATA_ENGINECMD done message on the home socket with the outcome. The home server's
     * reply may be another redirect, handled by recursion, or a final answer passed to the API.
     */
    private int handleRedirects (asysTransact t, asysSockClient homeSock, asysApiBase a)
    {
        exSocket s = null;
        boolean useHomeSock = false;
        int redirCmd, datType, doneCmd = 0, ret = 0;
        boolean isList;
        asysTransact lastRes = null;
        boolean successFlg = true;
        asysParmBase data = null;
        // Collects rcode, reason and errmsg for the done message; only the PUT, GET and COPY
        // branches and the batch loop set rcode, so other redirect types send it without one.
        asysParmHashtable finalResponse = new asysParmHashtable();
        String ourHost = homeSock.m_ourHost;
        String srcEngine = "";
        int transId = 0;
        String archiveId;
        StringBuffer err;
        asysTransact res;
        // Stays -1 unless the first phase of a PUT returns rcode 0, which is what allows the
        // second phase.
        int res_flag = -1;
        
        // A batch has redirects in t.m_parm and files in t.m_data at matching positions, so index
        // i of each bundle belongs together.
        if (t.m_descr != null && t.m_descr.equals ("BATCHGET"))
        {
            asysParmBundle rpb = (asysParmBundle) t.m_parm;
            asysParmBundle fpb = (asysParmBundle) t.m_data;
            Hashtable archives = new Hashtable();
            Hashtable files = new Hashtable();
            
            // Files are grouped by target agent, and the first redirect seen for an agent stands
            // for the whole group. Example: agents A, B, A with files f0, f1, f2 give A -> [f0,
            // f2] and B -> [f1].
            for (int i=0; i<rpb.count(); i++)
            {
                asysParmRedirect r = (asysParmRedirect) rpb.get(i);
                if (! files.containsKey (r.m_agent))
                {
                    asysParmList fpl = new asysParmList();
                    fpl.add ((asysParmFile) fpb.get(i));//add a element,it is a instance of asysParmFile
                    files.put (r.m_agent, fpl);
                    archives.put (r.m_agent, r);
                }
                else
                {
                    asysParmList fpl = (asysParmList) files.get (r.m_agent);
                    fpl.add ((asysParmFile) fpb.get(i));
                }
            }
            
            // One DATA_GETFILES per agent group; Hashtable key order is unspecified, so groups are
            // not sent in input order.
            Enumeration em = files.keys();
            while (em.hasMoreElements())
            {
                // Releases the previous group's cached connection before choosing the next; a
                // wrapper around the home socket is never passed to done.
                if (! useHomeSock && s != null)
                    m_exSocks.done (s);
                s = null;
                useHomeSock = false;
                archiveId = (String) em.nextElement();
                asysParmRedirect r = (asysParmRedirect) archives.get (archiveId);
                data = (asysParmList) files.get (archiveId);
             
                //1:Build transaction object
                String conInfo = r.m_mach + ":" + Integer.toString (r.m_port);
                srcEngine = r.m_srcEngine;//Get source engine
                transId = r.m_transId;//Get source transaction id(transid)
                
                // A non-empty m_archiveInfo of the form "host:port" replaces the redirect's own
                // target and changes r in place.
                if (t.m_archiveInfo != null && ! t.m_archiveInfo.equals(""))
                {
                	int pos = t.m_archiveInfo.indexOf(":");
                	
                	// Without a colon s stays null, so the check after the transaction setup
                	// overwrites this error with one naming the original target, then stops the
                	// loop.
                	if(pos<0)
                	{
                		copyRedirectError (finalResponse, null, 
                		                   "Invalid archive info.(\"" + t.m_archiveInfo + "\")");
                	}
                	else
                	{
                		String t_mach = t.m_archiveInfo.substring(0, pos);
                		String t_port = t.m_archiveInfo.substring(pos+1, t.m_archiveInfo.length());
                		r.m_mach = t_mach;
                		// A non-numeric port makes Integer.parseInt throw NumberFormatException
                		// out of this method.
                		r.m_port = Integer.parseInt(t_port);
                		
                		//Try to find if the sock is the home connecting sock
    	                if (homeSock.m_server.equalsIgnoreCase (r.m_mach) && homeSock.m_port == r.m_port)
    	                {
    	                	// The target is the home socket's server and port, matched with a
    	                	// case-insensitive host, so the transfer reuses the home connection
    	                	// through a wrapper that is not in the cache.
    	                	s = new exSocket ();
    	                    s.m_sock = homeSock;
    	                    s.m_exServer = homeSock.m_server;
    	                    s.m_exPort = homeSock.m_port;
    	                    useHomeSock = true;
    	                }
    	                else
    	                //Check If the socket is an pool member socket
    	                {
    	                	// Any configured server with the home port also reuses the home
    	                	// socket, even when its host differs from the home socket's host.
    	                	if(m_servers!=null)
    	                	{
				                for(int i=0;i<m_servers.length;i++)
				                {
				                	if(m_servers[i].equalsIgnoreCase(r.m_mach)&&
				                	   m_port==r.m_port)
				                	{
				                		s = new exSocket ();
				                        s.m_sock = homeSock;
				                        s.m_exServer = homeSock.m_server;
				                        s.m_exPort = homeSock.m_port;
				                        useHomeSock = true;
				                        break;
				                	}
				                }
    	                	}
    	                	
    	                	//If the sock is not found.
    	                	//Retrieve another sock in the m_exSocks pool
                            if (s == null)
    	                	{
                                // Otherwise a cached connection is used; it shares one wrapper per
                                // host:port and opens its socket on first xmit.
                                s = m_exSocks.getConnect (r.m_mach, r.m_port);
    	                	}
    	                }
                	}

                }
                else if (homeSock.m_server.equalsIgnoreCase (r.m_mach) && homeSock.m_port == r.m_port)
                {
                	// Same reuse rules as the m_archiveInfo case above, applied to the redirect's
                	// own target.
                	s = new exSocket ();
                    s.m_sock = homeSock;
                    s.m_exServer = homeSock.m_server;
                    s.m_exPort = homeSock.m_port;
                    useHomeSock = true;
                }
                else
                {
                	if(m_servers!=null)
                	{
		                for(int i=0;i<m_servers.length;i++)
		                {
		                	if(m_servers[i].equalsIgnoreCase(r.m_mach)&&
		                	   m_port==r.m_port)
		                	{
		                		s = new exSocket ();
		                        s.m_sock = homeSock;
		                        s.m_exServer = homeSock.m_server;
		                        s.m_exPort = homeSock.m_port;
		                        useHomeSock = true;
		                        break;
		                	}
		                }
                	}

                    if (s == null)
                	{
                        s = m_exSocks.getConnect (r.m_mach, r.m_port);
                	}
                }
                // Batch redirects are always multi-file downloads, so the done code is the
                // GETSDONE one.
                redirCmd = asysCmnd.DATA_GETFILES;
                doneCmd = asysCmnd.NATIVE_USR_GETSDONE;
                isList = true;
	            asysTransact tput = makeTransact (r.m_mach, r.m_port, r.m_agent, ourHost);
	            tput.m_cmd = redirCmd;
	            tput.m_data = data;
	            
	            // No connection: record a communication error naming the target and stop handling
	            // further groups.
	            if (s == null)
	            {
	                copyRedirectError (finalResponse, null, conInfo);
	                successFlg = false;
	                break;
	            }
	
	            // Downloaded data goes to the API's output stream and listener.
	            lastRes = s.xmit (tput, null, a.m_fileOut, a.m_listenerOut);
	            // One failed group stops the loop, so rcode "0" is set only when every group
	            // succeeded.
	            if (lastRes == null || lastRes.m_rCode != 0)
	            {
	                copyRedirectError (finalResponse, lastRes, s.m_lastError);
	                successFlg = false;
	                break;
	            }
            }
            if (successFlg)
               finalResponse.setValue ("rcode", "0");
        }
        else
        {
            // A single redirect carries one asysParmRedirect in m_parm; the data to transfer is in
            // t.m_data.
            asysParmRedirect r = (asysParmRedirect) t.m_parm;
            data = t.m_data;
            
            //1:Build transaction object
            String conInfo = r.m_mach + ":" + Integer.toString (r.m_port);
            srcEngine = r.m_srcEngine;
            transId = r.m_transId;
            
          //Get connection of the target archive server
            if (t.m_archiveInfo != null && ! t.m_archiveInfo.equals(""))
            {
            	// Unlike the batch path, an m_archiveInfo target always goes through the cache,
            	// even when it names the home server.
            	int pos = t.m_archiveInfo.indexOf(":");
            	
            	if(pos<0)
            	{
            		copyRedirectError (finalResponse, null, 
            		                   "Invalid archive info.(\"" + t.m_archiveInfo + "\")");
            	}
            	else
            	{
            		String t_mach = t.m_archiveInfo.substring(0, pos);
            		String t_port = t.m_archiveInfo.substring(pos+1, t.m_archiveInfo.length());
            		r.m_mach = t_mach;
            		r.m_port = Integer.parseInt(t_port);
            		// A non-numeric port here also throws NumberFormatException out of the method.
            		s = m_exSocks.getConnect (r.m_mach, r.m_port);
            	}

            }
            else if (homeSock.m_server.equalsIgnoreCase (r.m_mach) && homeSock.m_port == r.m_port)
            {
            	// Reuse the home socket for the home target, as in the batch path.
            	s = new exSocket ();
                s.m_sock = homeSock;
                s.m_exServer = homeSock.m_server;
                s.m_exPort = homeSock.m_port;
                useHomeSock = true;
            }
            else
            {
            	// A configured server on the home port also reuses the home socket.
            	if(m_servers!=null)
            	{
	                for(int i=0;i<m_servers.length;i++)
	                {
	                	if(m_servers[i].equalsIgnoreCase(r.m_mach)&&
	                	   m_port==r.m_port)
	                	{
	                		s = new exSocket ();
	                        s.m_sock = homeSock;
	                        s.m_exServer = homeSock.m_server;
	                        s.m_exPort = homeSock.m_port;
	                        useHomeSock = true;
	                        break;
	                	}
	                }
            	}

                if (s == null)
            	{
                    s = m_exSocks.getConnect (r.m_mach, r.m_port);
            	}
            }

            // PUT runs in two phases: the first transaction, with no stream, announces the upload,
            // and its reply's m_data describes the file or files; the second sends that
            // description together with the file content.
            if (r.m_type == asysParmRedirect.REDIR_TYPE_PUT)
            {
                // Type 1 means a single file (DATA_PUTFILE, data type 3); any other type is a file
                // list (DATA_PUTFILES, data type 4).
                if (t.m_type == 1)
                {
                    redirCmd = asysCmnd.DATA_PUTFILE;
                    datType = 3;
                    doneCmd = asysCmnd.NATIVE_USR_PUTDONE;
                    isList = false;
                }
                else
                {
                    redirCmd = asysCmnd.DATA_PUTFILES;
                    datType = 4;
                    doneCmd = asysCmnd.NATIVE_USR_PUTSDONE;
                    isList = true;
                }

                asysTransact tput = makeTransact (r.m_mach, r.m_port, r.m_agent, ourHost);
                tput.m_cmd = redirCmd;
                tput.m_data = data;
                
                res = null;
                res_flag = -1;
                // With no connection res stays null and finalResponse keeps no rcode from this
                // branch.
                if (s != null)
                {
                   // Phase one sends no input or output streams.
                   res = s.xmit (tput, null, null);
                   
                   if(res != null && res.m_rCode == 0)
                	   res_flag = 0;
                   else
                   {
                	   copyRedirectError (finalResponse, res, s.m_lastError);
                   }
                   
                }
                
                // Phase two runs only when phase one returned rcode 0.
                if (res != null && res_flag == 0)
                {
                    err = new StringBuffer();
                    boolean fOk = true;

                    // When the API supplies the input stream, the size written into the reply's
                    // single file entry is taken from that stream instead of opening local files.
                    if (a.m_fileIn != null)
                    {
                        asysParmFile pf = (asysParmFile) res.m_data;
                        try
                        {
                        	
                        	// FileInputStream: channel size in bytes; a zero size leaves the size
                        	// from the server reply unchanged.
                        	if(a.m_fileIn instanceof FileInputStream)
                        	{
                        	   FileInputStream fis = (FileInputStream)a.m_fileIn;
                        	   long l = fis.getChannel().size();
                        	   if(l>0)
                        	      pf.m_size = fis.getChannel().size();
                        	}
                        	else
                        	if(a.m_fileIn instanceof ByteArrayInputStream)
                        	{
                        		// ByteArrayInputStream: available() equals the unread byte count;
                        		// zero also leaves the reply's size.
                        		int l = a.m_fileIn.available();
                        		if(l>0)
                        		pf.m_size = (long)a.m_fileIn.available();
                        	}
                        	else
                        		pf.m_size = 0;
                        }
                        catch(IOException ie)
                        {
                        	ie.printStackTrace();
                        }
	                    fOk = true;
                    }
	                else
	                {
                        // Otherwise the local files named in the reply are opened and sized; a
                        // list reply is expected when isList is true.
                        fOk = openFiles (res.m_data, isList, err);
	                }

                    // Any local file that fails to open fails the whole upload with rcode 3,
                    // reason 101.
                    if (! fOk)
                    {
                        finalResponse.setValue ("rcode", Integer.toString (3));
                        finalResponse.setValue ("reason", "101");
                        finalResponse.setValue ("errmsg", "Client file opened error (" + err.toString() + ")");
                    }
                    else
                    {
                        // Phase two resends the reply's file data and descr, with the original
                        // request parameters, to the same target agent.
                        asysTransact tput2 = makeTransact (r.m_mach, r.m_port, r.m_agent, ourHost);
                        tput2.m_cmd = redirCmd;
                        tput2.m_data = res.m_data;
                        tput2.m_type = datType;
                        tput2.m_descr = res.m_descr;
                        tput2.m_parm = a.m_out.m_parm;

                        // Content comes from a.m_fileIn when the API supplied it; otherwise it is
                        // null and openFiles has attached streams to the file entries.
                        lastRes = s.xmit (tput2, a.m_fileIn, null, a.m_listenerOut);

                        if (lastRes != null && lastRes.m_rCode == 0)
                        {
                            // The upload reply's data replaces data, so the done message to the
                            // home server carries it.
                            data = lastRes.m_data;
                            finalResponse.setValue ("rcode", "0");
                        }
                        else
                        {
                            copyRedirectError (finalResponse, lastRes, s.m_lastError);
                        }
                    }
                }
            }
            else if (r.m_type == asysParmRedirect.REDIR_TYPE_GET)
            {
                // Type 1 is a single-file download, otherwise a list; the done code follows the
                // same split.
                if (t.m_type == 1)
                {
                    redirCmd = asysCmnd.DATA_GETFILE;
                    doneCmd = asysCmnd.NATIVE_USR_GETDONE;
                    isList = false;
                }
                else
                {
                    redirCmd = asysCmnd.DATA_GETFILES;
                    doneCmd = asysCmnd.NATIVE_USR_GETSDONE;
                    isList = true;
                }

                asysTransact tput = makeTransact (r.m_mach, r.m_port, r.m_agent, ourHost);
                tput.m_cmd = redirCmd;
                tput.m_data = data;

                if (s != null)
                {
                    // Downloaded content goes to the API's output stream, with progress reported
                    // to its listener.
                    lastRes = s.xmit (tput, null, a.m_fileOut, a.m_listenerOut);
                    if (lastRes != null && lastRes.m_rCode == 0)
                    {
                        finalResponse.setValue ("rcode", "0");
                    }
                    else
                    {
                        copyRedirectError (finalResponse, lastRes, s.m_lastError);
                    }
                }
                else
                {
                    // No connection: report a communication error naming the target.
                    copyRedirectError (finalResponse, null, conInfo);
                }
            }
            else if (r.m_type == asysParmRedirect.REDIR_TYPE_COPY)
            {
                // Both branches send DATA_SENDDIRECT with COPYDONE; only isList differs, and this
                // branch does not read it later.
                if (t.m_type == 1)
                {
                    redirCmd = asysCmnd.DATA_SENDDIRECT;
                    doneCmd = asysCmnd.NATIVE_USR_COPYDONE;
                    isList = false;
                }
                else
                {
                    redirCmd = asysCmnd.DATA_SENDDIRECT;
                    doneCmd = asysCmnd.NATIVE_USR_COPYDONE;
                    isList = true;
                }

                asysTransact tput = makeTransact (r.m_mach, r.m_port, r.m_agent, ourHost);
                tput.m_cmd = redirCmd;

                //Rebuild the request from the properties of the original data
                asysParmHashtable od = (asysParmHashtable) data;
                // The copy request is rebuilt from fields of the original data, which must be an
                // asysParmHashtable with archiveid, addr, key, uniqueId, size, volume, filters and
                // filterParms.
                asysParmHashtable p = new asysParmHashtable();
                p.setValue ("archiveid", od.getValue ("archiveid"));
                p.setValue ("addr", od.getValue ("addr"));
                asysParmList l = new asysParmList();
                asysParmFile fout = new asysParmFile();
                fout.m_key = od.getValue ("key");
                fout.m_uniqueId = od.getValue ("uniqueId");
                // size must be a decimal number, or Long.parseLong throws NumberFormatException.
                fout.m_size = Long.parseLong (od.getValue ("size"));
                fout.m_targetVol = od.getValue ("volume");
                fout.m_filters = od.getValue ("filters");
                fout.m_filterParms = od.getValue ("filterParms");
                l.add (fout);
                tput.m_parm = p;
                tput.m_data = l;

                res = s.xmit (tput, null, null);
                if (res != null && res.m_rCode == 0)
                {
                    data = res.m_data;
                    finalResponse.setValue ("rcode", "0");
                }
                else
                {
                    copyRedirectError (finalResponse, res, s.m_lastError);
                }
            }
        }

        //Finalize Processing
        asysTransact done = makeTransact (homeSock.m_server, homeSock.m_port, t.m_srcAgent, ourHost);
        // The done message goes to the home server, addressed to the agent that sent the redirect,
        // with the source engine id, done code and transid so the server can match it to the
        // transaction.
        done.m_cmd = asysCmnd.DATA_ENGINECMD;
        finalResponse.m_id = srcEngine;//Set source engine
        finalResponse.m_subCmd = doneCmd;//Set message code
        finalResponse.setValue ("transid", Integer.toString (transId));//Set source transaction id(transid)
        done.m_parm = finalResponse;
        done.m_data = data;
        done.m_user = t.m_user;
        done.m_pswd = t.m_pswd;
        done.m_authCode = t.m_authCode;
        // The last remote reply's descr is passed along so the home server sees what the archive
        // server returned.
        if (lastRes != null)
            done.m_descr = lastRes.m_descr;
        // Sent on failure as well, so the home server always learns the redirect's outcome.
        asysTransact tOut = homeSock.Transact (done);

        // The cached connection is released only after the done message; the home socket stays
        // with xmit, which returns it to its pool.
        if (! useHomeSock && s != null)
            m_exSocks.done (s);

        // No reply to the done message is a communication error; a redirect reply starts another
        // round on the same home socket.
        if (tOut == null)
        {
            setLastError ("asysConnectData::xmit 2 --> " + homeSock.m_lastError);
            ret = RCODE_COMMERROR;
        }
        else
        if (tOut.m_type == 1 || tOut.m_type == 2)
           ret = handleRedirects (tOut, homeSock, a);
        else
           ret = a.xmitResponse (tOut);

        return ret;
    }

    /**
     * Handles a server request to push a local file to the machine in t.m_srcMach, then passes t,
     * updated with the outcome, to the API.
     */
    private int handleExtPutFile (asysTransact t, asysSockClient homeSock, asysApiBase a)
    {
        int ret = 0;
        // Used when m_srcMach has no colon or a non-numeric port. Examples: "arch1:3000" gives
        // arch1 and 3000, "arch1" gives arch1 and 2102, "arch1:x" gives arch1 and 2102.
        int nPort = 2102;//Default Port Value
        String szMach = t.m_srcMach;
        int pos = t.m_srcMach.indexOf(":");
        
        if(pos>=0)
        {
        	szMach = t.m_srcMach.substring(0,pos);
        	try
        	{
        		nPort = Integer.parseInt(t.m_srcMach.substring(pos+1));
        	}
        	catch(Exception e)
        	{}
        }
        exSocket s = m_exSocks.getConnect (szMach, nPort);
        // Source and target are swapped, so the push is addressed back to the machine and agent
        // that asked for it.
        asysTransact tput = new asysTransact();
        tput.m_targetMach = t.m_srcMach;
        tput.m_targetAgent = t.m_srcAgent;
        tput.m_srcAgent = t.m_targetAgent;
        tput.m_srcMach = t.m_targetMach;
        tput.m_flags = 2;
        tput.m_cmd = asysCmnd.DATA_ENGINECMD;
        tput.m_parm = t.m_parm;
        tput.m_data = t.m_data;

        try
        {
            // The reply's data must be a single asysParmFile whose m_srcFile is opened and
            // streamed; its size is the file length.
            asysParmFile pf = (asysParmFile) tput.m_data;
            File f = new File (pf.m_srcFile);
            FileInputStream fs = new FileInputStream (f);
            pf.setStream (fs);
            pf.m_size = f.length();
            tput.m_type = 3;
            tput.m_user = t.m_user;
            tput.m_pswd = t.m_pswd;
            tput.m_authCode = t.m_authCode;
            asysTransact res = s.xmit (tput, null, null);

            // On success the push reply's parameters replace t's, so the API sees what the archive
            // server returned.
            if (res != null && res.m_rCode == 0)
                t.m_parm = res.m_parm;
            else
            if (res != null)
            {
                t.m_rCode = res.m_rCode;
                t.m_errMsg = res.m_errMsg;
            }
            else
            {
                // No reply at all: rcode 3, reason 100, with the connection's last error in the
                // message.
                t.m_rCode = 3;
                t.m_reason1 = 100;
                t.m_errMsg = "Couldn't communicate with archive server (" + s.m_lastError + ")";
            }
        }
        catch (Exception e)
        {
            // Covers a file that cannot be opened and any other exception raised while preparing
            // or sending.
            t.m_rCode = 3;
            t.m_reason1 = 101;
            t.m_errMsg = "Client file opened error (" + e.getMessage() + ")";
        }
        // Released before the response is handed on, whatever the outcome.
        m_exSocks.done (s);
        ret = a.xmitResponse (t);

        return ret;
    }

    /**
     * t.m_parm lists archive names in "archives" and their "host:port" servers in "servers",
     * comma-separated and in parallel; t.m_data maps each archive name to a file location. Each
     * archive matching archiveId case-insensitively, or every archive when archiveId is "*", gets
     * a DATA_UPDRETENTION carrying the retention. One result per archive is joined with "##" into
     * "newlocs". Example: archives "A1,A2,A3", archiveId "a2", success with empty descr gives
     * "NOT##DONE##NOT".
     */
    private int handleUpdRetention (asysTransact t, String archiveId, String retention, asysApiBase a)
    {
        exSocket s = null;
        
        //Step 1: Get the input object ;
        asysParmHashtable ph = (asysParmHashtable)t.m_parm;
        asysParmHashtable ph_locs = (asysParmHashtable)t.m_data;
        
        //Step 2: Examine the input parameter;
        if(ph!=null && ph_locs!=null)
        {
            String archives = ph.getValue("archives");
            String servers = ph.getValue("servers");
            // Indexes i of both arrays pair an archive with its server, so "servers" needs at
            // least as many entries as "archives".
            String[] arcInfos = archives.split(",");//Get the archive array
            String[] serverInfos = servers.split(",");//Get the server info array
            
            ph_locs.setValue("archives", archives);//Set the archives zone
            StringBuffer returnVal = new StringBuffer();//Return value
            
            // An empty archiveId fails with rcode 3, reason 404 before anything is sent.
            if(archiveId==null ||
            	archiveId.length()<1)
            {
            	t.m_rCode = 3;
            	t.m_reason1 = 404;
            	t.m_errMsg = "Invalid archiveId.(" + archiveId + ")";
            	return a.xmitResponse (t);
	         }

	         try
	         {
				// Retention must parse as an int of at least -1; -1 passes, -2 is rejected, and a
				// non-numeric value fails through the catch with the exception class and message.
				int tempRet = Integer.parseInt(retention);
				
				if(tempRet<-1)
				{
					t.m_rCode = 3;
					t.m_reason1 = 404;
					t.m_errMsg = "Invalid retention value.(" + retention + ")";
					return a.xmitResponse (t);
				}
			 }
	         catch(Exception e)
	         {
	        	t.m_rCode = 3;
	            t.m_reason1 = 404;
	            t.m_errMsg = e.getClass().toString() + ":" + e.getMessage();
	            return a.xmitResponse (t);
	         }
            
		     boolean sendToAll = false;
		     if(archiveId.equals("*"))
		    	 sendToAll = true;
		     
            //Step 3: Process all around in the archive array
		    for(int i=0;i<arcInfos.length;i++)
		    {
		    	// Skipped archives still add "NOT" so result positions line up with the archive
		    	// list.
		    	if(!sendToAll)
		    	   if(!arcInfos[i].toUpperCase().equals(archiveId.toUpperCase()))
		    	   {
		    		  returnVal.append("NOT");
		    		  if(i<arcInfos.length-1)
		    			  returnVal.append("##");
		    		  continue;
		    	   }
		    		  
		        //Step 3.1 : Get and substitute archives;
		        asysTransact tput = new asysTransact();
				// Addressed to the archive's server and agent, replying to this transaction's
				// target; the retention value travels in m_descr.
				tput.m_targetMach = serverInfos[i];
				tput.m_targetAgent = arcInfos[i];
				tput.m_srcAgent = t.m_targetAgent;
				tput.m_srcMach = t.m_targetMach;
				tput.m_flags = 2;
				tput.m_cmd = asysCmnd.DATA_UPDRETENTION;
				tput.m_descr = retention;
				
                try
                {
                	//1.2 set file key
                    asysParmFile pf = new asysParmFile ();
                    // The file key for the update is the location stored under this archive's
                    // name.
                    String fileLoc = ph_locs.getValue(arcInfos[i]);
	                pf.m_key = fileLoc;
	                tput.m_data = pf;
	                //1.3 Get the server and port;
	                String[] conInfos = serverInfos[i].split(":");
	                //1.4 Get the exSocket;
	                s = m_exSocks.getConnect (conInfos[0], Integer.parseInt(conInfos[1]));
	                //1.5 Send transaction out and get response;
	                asysTransact res = s.xmit (tput, null, null);
	                // A success adds the server's descr, or "DONE" when it is empty, plus a
	                // separator unless this is the last archive.
	                if (res != null && res.m_rCode == 0)
	                {
	                    //Set values into returning-value stringbuffer.
	                    if(res.m_descr!=null && res.m_descr.length()>=1)
	                       returnVal.append(res.m_descr);
	                    else
	                    	returnVal.append("DONE");
	                    if(i<arcInfos.length-1)
	                        returnVal.append("##");
	                }
	                else
	                {
	                	// A failed update sets rcode 3 with the server's rcode as reason, releases
	                	// the connection and stops the loop, so later archives add no entries.
	                	if(res!=null)
                        {
                           t.m_rCode = 3;
                           t.m_reason1 = res.m_rCode;
                           t.m_errMsg = res.m_errMsg;
                        }
		                m_exSocks.done (s);
		                break;
	                }
                }
                catch (Exception e)
                {
                    // An exception, such as a bad "host:port" entry or a failed connect, marks
                    // reason 101 but the loop goes on with the next archive.
                    t.m_rCode = 3;
                    t.m_reason1 = 101;
                    t.m_errMsg = "Client file opened error (" + e.getMessage() + ")";
                }
                m_exSocks.done (s);
		    }//end for
		    
		    // ph_locs is t's own data object, so the response handed to the API carries newlocs
		    // even when the loop stopped early.
		    ph_locs.setValue("newlocs", returnVal.toString());
		    a.m_out.m_data = ph_locs;
        }//end if
        // Missing parameter or data tables send t back unchanged.
        return a.xmitResponse (t);
    }

    /**
     * Fills rcode, reason and errmsg in ht: from the reply when there is one, or rcode 3, reason
     * 100 and a message containing commErr when there is none.
     */
    private void copyRedirectError (asysParmHashtable ht, asysTransact t, String commErr)
    {
        if (t == null)
        {
            ht.setValue ("rcode", Integer.toString (3));
            ht.setValue ("reason", "100");
            ht.setValue ("errmsg", "Couldn't communicate with archive server (" + commErr + ")");
        }
        else
        {
            ht.setValue ("rcode", Integer.toString (t.m_rCode));
            ht.setValue ("reason", Integer.toString (t.m_reason1));
            ht.setValue ("errmsg", t.m_errMsg);
        }
    }

    /**
     * Opens the local source file of each file entry (list or single), attaches its stream and
     * sets m_size from the file length; messages are appended to err and the result is false if
     * any entry failed.
     */
    private boolean openFiles (asysParmBase fileRef, boolean list, StringBuffer err)
    {
        boolean ret = true;
        if (list)
        {
            //Processing asysParmList
            asysParmList l = (asysParmList) fileRef;
            // A failed entry does not stop the loop, so err gathers every failure message.
            for (int i=0; i<l.count(); i++)
            {
                asysParmFile pf = (asysParmFile) l.get(i);
                try
                {
                	// A "DIRECT:" prefix is cut from the path and no stream is opened; only the
                	// size is set. Example: "DIRECT:/data/a.bin" gives "/data/a.bin".
                	String DIRECT="DIRECT:";
                	boolean bDirect=false;
                	String srcFile=pf.m_srcFile;
                	if(srcFile.indexOf(DIRECT)>=0)
                	{
                		srcFile=srcFile.substring(DIRECT.length());
                		bDirect=true;
                	}
                	File f = new File (srcFile);
                	if(! bDirect)
                	{
	                    FileInputStream fs = new FileInputStream (f);
	                    pf.setStream (fs);
                	}
                	// File.length returns 0 for a missing file, so a DIRECT entry that does not
                	// exist gets size 0 instead of an error.
                	pf.m_size = f.length();
                }
                catch (Exception e)
                {
                    err.append (e.getMessage());
                    ret = false;
                }
            }
        }
        else
        {
          	//Processing asysParmFile
            try
            {
                // Single mode follows the same DIRECT rule for one asysParmFile.
                asysParmFile pf = (asysParmFile) fileRef;
                
            	String DIRECT="DIRECT:";
            	boolean bDirect=false;
            	String srcFile=pf.m_srcFile;
            	if(srcFile.indexOf(DIRECT)>=0)
            	{
            		srcFile=srcFile.substring(DIRECT.length());
            		bDirect=true;
            	}
            	File f = new File (srcFile);
            	if(! bDirect)
            	{
	                FileInputStream fs = new FileInputStream (f);
	                pf.setStream (fs);
            	}
                
                pf.m_size = f.length();
            }
            catch (Exception e)
            {
                err.append (e.getMessage());
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Downloads one file by key from the archive at mach:port into locFile without going through a
     * redirect. Returns 0 on success, 3 when there is no reply, or the server's rcode; failures
     * also set the API's last error.
     */
    public int getArchiveDirect (asysApiBase a, String mach, int port, String archive, String locFile, 
    		                     long fsize, String fkey, String filter, String filterParms)
    {
        exSocket s = null;
        boolean useHomeSock = false;
        int ret = 0;

        // The home socket here is the inherited m_transmit, created on first use, and is separate
        // from the pooled clients that xmit uses.
        if (m_transmit == null)
            m_transmit = new asysSockClient (m_server, m_port, m_timeOut);
        
        asysSockClient homeSock = (asysSockClient) m_transmit;
        homeSock.setHostName (m_setOurHostname);
        String ourHost = homeSock.m_ourHost;
        
        // Same reuse rules as handleRedirects: the home server, or any configured server on the
        // home port, uses the home socket; other targets use the cache.
        if (homeSock.m_server.equalsIgnoreCase (mach) && homeSock.m_port == port)
        {
            s = new exSocket();
            s.m_sock = homeSock;
            s.m_exServer = homeSock.m_server;
            s.m_exPort = homeSock.m_port;
            useHomeSock = true;
        }
        else
        {
        	if(m_servers!=null)
        	{
                for(int i=0;i<m_servers.length;i++)
                {
                	if(m_servers[i].equalsIgnoreCase(mach) &&
                	   m_port==port)
                	{
                		s = new exSocket ();
                        s.m_sock = homeSock;
                        s.m_exServer = homeSock.m_server;
                        s.m_exPort = homeSock.m_port;
                        useHomeSock = true;
                        break;
                	}
                }
        	}

            if (s == null)
        	{
        	    s = m_exSocks.getConnect (mach, port);
        	}
        }

        // The archive name is the target agent of the request.
        asysTransact tget = makeTransact (mach, port, archive, ourHost);
        tget.m_cmd = asysCmnd.DATA_GETFILE;
        
        asysParmFile pf = new asysParmFile();
        pf.m_localFile = locFile;
        pf.m_size = fsize;
        pf.m_key = fkey;
        pf.m_filters = filter;
        pf.m_filterParms = filterParms;
        tget.m_data = pf;
        
        // No streams are passed; the file's destination is the locFile set in the file entry, and
        // the listener gets progress.
        asysTransact res = s.xmit (tget, null, null, a.m_listenerOut);
        if (res == null)
        {
            a.setLastError ("asysConnectData::xmit 3 --> " + s.m_lastError);
            ret = 3;
        }
        else
        if (res.m_rCode != 0)
        {
            a.setLastError ("asysConnectData::archive -- > " + res.m_errMsg);
            ret = res.m_rCode;
        }
        
        // Only cached connections are released; the home socket stays open for later calls.
        if (! useHomeSock)
            m_exSocks.done (s);

        return ret;
    }

    public int getArchiveDirect (asysApiBase a, String mach, int port, String archive, String locFile, 
    		                     long fsize, String fkey, String filter, String filterParms, String elementId)
    {
        exSocket s = null;
        boolean useHomeSock = false;
        int ret = 0;

        if (m_transmit == null)
            m_transmit = new asysSockClient (m_server, m_port, m_timeOut);
        asysSockClient homeSock = (asysSockClient) m_transmit;
        homeSock.setHostName (m_setOurHostname);
        String ourHost = homeSock.m_ourHost;
        
        if (homeSock.m_server.equalsIgnoreCase (mach) && homeSock.m_port == port)
        {
            s = new exSocket();
            s.m_sock = homeSock;
            s.m_exServer = homeSock.m_server;
            s.m_exPort = homeSock.m_port;
            useHomeSock = true;
        }
        else
        {
        	if(m_servers!=null)
        	{
                for(int i=0;i<m_servers.length;i++)
                {
                	if(m_servers[i].equalsIgnoreCase(mach) &&
                	   m_port==port)
                	{
                		s = new exSocket ();
                        s.m_sock = homeSock;
                        s.m_exServer = homeSock.m_server;
                        s.m_exPort = homeSock.m_port;
                        useHomeSock = true;
                        break;
                	}
                }
        	}

            if (s == null)
        	{
        	    s = m_exSocks.getConnect (mach, port);
        	}
        }

        asysTransact tget = makeTransact (mach, port, archive, ourHost);
        tget.m_cmd = asysCmnd.DATA_GETFILE;
        
        asysParmFile pf = new asysParmFile();
        pf.m_localFile = locFile;
        pf.m_size = fsize;
        pf.m_key = fkey;
        pf.m_filters = filter;
        pf.m_filterParms = filterParms;
        // Same as the other overload, except that the element id is sent as the file's unique id.
        pf.m_uniqueId = elementId;
        
        tget.m_data = pf;
        
        asysTransact res = s.xmit (tget, null, null, a.m_listenerOut);
        if (res == null)
        {
            a.setLastError ("asysConnectData::xmit 3 --> " + s.m_lastError);
            ret = 3;
        }
        else
        if (res.m_rCode != 0)
        {
            a.setLastError ("asysConnectData::archive -- > " + res.m_errMsg);
            ret = res.m_rCode;
        }
        
        if (! useHomeSock)
            m_exSocks.done (s);

        return ret;
    }
    
    /**
     * Sends DATA_CONTROLFILE for a file key and copies every entry of the reply's parameter table
     * into ht. Adds "filekey" when the server returns a different key. Returns 0, 3 when there is
     * no reply, or the server's rcode.
     */
    public int controlArchiveDirect (asysApiBase a, String mach, int port, String archive, String fkey, String filter, String filterParms, Hashtable ht)
    {
        exSocket s = null;
        boolean useHomeSock = false;
        int ret = 0;

        // Built with the two-argument constructor, so this socket does not get m_timeOut.
        if (m_transmit == null)
            m_transmit = new asysSockClient (m_server, m_port);

        asysSockClient homeSock = (asysSockClient) m_transmit;
        homeSock.setHostName (m_setOurHostname);
        String ourHost = homeSock.m_ourHost;
        if (homeSock.m_server.equalsIgnoreCase (mach) && homeSock.m_port == port)
        {
            s = new exSocket();
            s.m_sock = homeSock;
            s.m_exServer = homeSock.m_server;
            s.m_exPort = homeSock.m_port;
            useHomeSock = true;
        }
        else
        {
        	if(m_servers!=null)
        	{
                for(int i=0;i<m_servers.length;i++)
                {
                	if(m_servers[i].equalsIgnoreCase(mach) &&
                	   m_port==port)
                	{
                		s = new exSocket ();
                        s.m_sock = homeSock;
                        s.m_exServer = homeSock.m_server;
                        s.m_exPort = homeSock.m_port;
                        useHomeSock = true;
                        break;
                	}
                }
        	}

            if (s == null)
        	{
        	    s = m_exSocks.getConnect (mach, port);
        	}
        }

        asysTransact tget = makeTransact (mach, port, archive, ourHost);
        tget.m_cmd = asysCmnd.DATA_CONTROLFILE;

        // The request's parameter table is empty; it is replaced by the reply's table below.
        asysParmHashtable p = new asysParmHashtable();
        asysParmFile pf = new asysParmFile();
        pf.m_key = fkey;
        pf.m_filters = filter;
        pf.m_filterParms = filterParms;
        tget.m_parm = p;
        tget.m_data = pf;
        
        asysTransact res = s.xmit (tget, null, null);
        if (res == null)
        {
            a.setLastError ("asysConnectData::xmit --> " + s.m_lastError);
            ret = 3;
        }
        else
        if (res.m_rCode != 0)
        {
            a.setLastError ("asysConnectData::archive --> " + res.m_errMsg);
            ret = res.m_rCode;
        }

        if (! useHomeSock)
            m_exSocks.done (s);

        // Reply parameters are copied even when rcode is non-zero; the reply's m_parm must be an
        // asysParmHashtable.
        if (res != null)
        {
            p = (asysParmHashtable) res.m_parm;
            Hashtable hret = p.m_table;
            Enumeration e = hret.keys();
            String key;
            while (e.hasMoreElements())
            {
                key = (String) e.nextElement();
                ht.put (key, hret.get (key));
            }
            // Reports the key only when it changed, e.g. fkey "K1" and reply key "K2" put
            // "filekey" -> "K2".
            asysParmFile npf = (asysParmFile) res.m_data;
            if (npf != null && ! npf.m_key.equals (fkey))
                ht.put ("filekey", npf.m_key);
        }

        return ret;
    }

    /**
     * Shares one exSocket per upper-cased "server:port" and starts a reaper thread that closes
     * wrappers idle for several check rounds. getConnect returns the existing wrapper for a key
     * whether or not it is marked in use.
     */
    public class exSockets implements Runnable
    {
        /**
         * Maps upper-cased "server:port" to its exSocket.
         */
        private Hashtable m_socks = new Hashtable();
        /**
         * True while the reaper thread should keep looping; getConnect starts a new thread when it
         * finds this false.
         */
        private boolean m_threadRunning = false;

        public synchronized exSocket getConnect (String server, int port)
        {
            // Host is upper-cased so "Arch1" and "ARCH1" share one wrapper.
            String key = server.toUpperCase() + ":" + Integer.toString (port);
            exSocket s = (exSocket) m_socks.get (key);
            if (s == null)
            {
                //No exSocket in the pool,then create a new one.
                s = new exSocket();
                s.m_exServer = server;
                s.m_exPort = port;
                // No socket is opened here; exSocket.xmit opens it on first use.
                s.m_inUse = true;
                s.m_lastUse = 0;
                m_socks.put (key, s);
                // The reaper only starts when a new wrapper is added while it is not running.
                if (! m_threadRunning)
                {
                    m_threadRunning = true;
                    Thread t = new Thread (this);
                    t.start();
                }
                return s;
            }
            else
            {
                //Exists in the pools
                s.m_inUse = true;
                s.m_lastUse = 0;
                return s;
            }
        }

        /**
         * Marks the wrapper idle. A wrapper with no socket, never used or dropped after failed
         * retries, is removed, so the next getConnect builds a new one.
         */
        public synchronized void done (exSocket s)
        {
            s.m_inUse = false;
            if (s.m_sock == null)
            {
                String key = s.m_exServer.toUpperCase() + ":" + Integer.toString (s.m_exPort);
                m_socks.remove (key);
            }
        }

        /**
         * Closes every cached socket and clears the running flag so the reaper exits after its
         * current sleep; entries stay in the map with no socket.
         */
        public synchronized void closeAll ()
        {
            Enumeration e = m_socks.elements();
            while (e.hasMoreElements())
            {
                exSocket s = (exSocket) e.nextElement();
                s.close();
                m_threadRunning = false;
            }
        }

        /**
         * Each call adds one to the idle count of every idle wrapper it visits; one whose count
         * goes above 4 is closed and removed. The call then returns at once: 1 if wrappers remain,
         * or 0 with the reaper stopped when the map is empty.
         */
        public synchronized int checkTimeouts ()
        {
	        Enumeration e = m_socks.keys();
	        while (e.hasMoreElements())
	        {
	            String key = (String) e.nextElement();
	            
	            exSocket s = (exSocket) m_socks.get (key);
	            if (! s.m_inUse)
	            {
	                s.m_lastUse++;
	                // getConnect resets the count to 0, so a wrapper is closed on the fifth check
	                // in a row that finds it idle.
	                if (s.m_lastUse > 4)
	                {
	                    s.close();
	                    m_socks.remove (key);
	                    if (m_socks.size() == 0)
	                    {
	                        m_threadRunning = false;
	                        return 0;
	                    }
	                    else
	                        return 1;
	                }
	            }
	        }
	        return 0;
        }

        @Override
        public void run ()
        {
            // Counts seconds slept; checks run when it reaches 60, so about once a minute, and an
            // idle wrapper is closed after about five minutes.
            int m_ticks = 0;
            while (m_threadRunning)
            {
                try
                {
                    Thread.sleep (2000);
                    m_ticks += 2;
                    // checkTimeouts is called again while it reports 1, because it returns after
                    // removing a single wrapper.
                    if (m_ticks == 60)
                    {
                        while (checkTimeouts() > 0)
                           ;
                        m_ticks = 0;
                    }
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Wraps a socket to one server: either a cached connection whose asysSockClient is opened on
     * first xmit, or the home socket reused for a redirect.
     */
    private class exSocket
    {
        public String m_exServer;
        public int m_exPort;
        public asysSockClient m_sock = null;
        /**
         * Number of reaper checks that found this wrapper idle; reset by getConnect.
         */
        public int m_lastUse = 0;
        public boolean m_inUse = false;
        public String m_lastError = "";
        /**
         * Counts attempts within one xmit so that a failed transaction is retried only once.
         */
        public int m_tryCount = 0;

        /**
         * Passes a null listener; with these argument types the call goes to the
         * ByteArrayOutputStream overload below.
         */
        public asysTransact xmit (asysTransact t, ByteArrayInputStream fIn, ByteArrayOutputStream fOut)
        {
            return xmit (t, fIn, fOut, null);
        }

        public asysTransact xmit (asysTransact t, InputStream fIn, ByteArrayOutputStream fOut, 
        		                  asysSnooperListenerIF listener)
        {
            // Opens the socket lazily with the outer timeout and debug setting.
            if (m_sock == null)
            {
                m_sock = new asysSockClient (m_exServer, m_exPort, m_timeOut);
                if (m_debug)
                    m_sock.setDebug (m_debug);
            }
            
            m_tryCount++;
            
            asysTransact tOut = m_sock.Transact (t, fIn, fOut, listener);
             
            // On failure the error is saved, the socket is closed and dropped, and one retry runs
            // on a new socket. Trace: the first call makes m_tryCount 1 and retries; the retry
            // makes it 2 and returns null, leaving m_sock null so done removes the wrapper. If the
            // wrapper holds the home socket, that socket is closed too.
            if (tOut == null)
            {
                m_lastError = "asysConnectData::xmit 4 --> " + m_sock.m_lastError;
                m_sock.Close();
                m_sock = null;
                
                if (m_tryCount < 2)
                    return xmit (t, fIn, fOut, listener);

                m_tryCount = 0;
                return null;
            }
            m_tryCount = 0;
            
            return tOut;
        }
        
        /**
         * Same open, retry and reset logic for a general OutputStream destination.
         */
        public asysTransact xmit (asysTransact t, InputStream fIn, 
        		                  OutputStream fOut, 
        		                  asysSnooperListenerIF listener)
        {
            if (m_sock == null)
            {	
                m_sock = new asysSockClient (m_exServer, m_exPort, m_timeOut);
                if (m_debug)
                    m_sock.setDebug (m_debug);
            }

            m_tryCount++;
            
            asysTransact tOut = m_sock.Transact (t, fIn, fOut, listener);
            
            if (tOut == null)
            {
            	m_lastError = "asysConnectData::xmit 4 --> " + m_sock.m_lastError;
                m_sock.Close();
                m_sock = null;
                
                if (m_tryCount < 2)
                    return xmit (t, fIn, fOut, listener);
                
                m_tryCount = 0;
                return null;
            }
            m_tryCount = 0;
            
            return tOut;
        }
        
        /**
         * Leaves m_sock null, so the next xmit would open a new socket.
         */
        public void close ()
        {
            if (m_sock != null)
            {
                m_sock.Close();
                m_sock = null;
            }
        }
    }
    
    /**
     * Runs on its own thread, started by the constructor. Every 10 s it calls check on each pool,
     * then probes each bad server with a plain TCP connect and clears the reachable ones. When the
     * first listed server is no longer bad, m_server goes back to it, so later xmit calls return
     * to the primary server.
     */
    private class refreshPools implements Runnable
    {
    	private boolean m_isDone=false;
    	/**
    	 * Milliseconds between passes: 10 * 1000 = 10000.
    	 */
    	private long m_interval=10*1000;

		/**
		 * Starting the thread in the constructor means creating this object is enough to begin
		 * checking.
		 */
		public refreshPools()
		{
			Thread t = new Thread (this);
			t.start();
		}

		/**
		 * Ends the loop after the current sleep; a pass already running finishes first.
		 */
		public synchronized void done()
		{
			m_isDone = true;
		}
		
		@Override
		public void run()
		{
			while(!m_isDone)
			{
				try
				{
					Thread.sleep(m_interval);
					
					// A pool that is missing from the map is skipped.
					Enumeration emm = m_pools.keys();
					while(emm.hasMoreElements())
				    {
						String strServerInfo = (String)emm.nextElement();
						sockClientPool scp = m_pools.get(strServerInfo);
						if(scp==null)
							continue;
						scp.check();
				    }
					
					if(m_servers!=null)
					{
						Hashtable badServers=null;
						synchronized(m_badServers)
			        	{
							// A copy is taken under the lock so the connect probes below, which
							// can block, run without holding m_badServers.
							badServers = (Hashtable)m_badServers.clone();
			        	}
						
					    if(badServers!=null&&badServers.size()>=1)
					    {
					    	Enumeration emm1 = badServers.keys();
					    	while(emm1.hasMoreElements())
					    	{
					    		String bServerInfo = (String)emm1.nextElement();
					    		String[] tInfo = bServerInfo.split(":");
					    		Socket s = null;
					    		try
					    		{
					    			// Entries are "host:port"; a successful connect and close is
					    			// enough to clear the server, and any failure leaves it
					    			// marked.
					    			s = new Socket(tInfo[0], Integer.parseInt(tInfo[1]));
					    			s.close();
					    			synchronized(m_badServers)
					            	{
					    				if(m_badServers.containsKey(bServerInfo))
			        				       m_badServers.remove(bServerInfo);
					            	}
					    		}
					    		catch(Exception ne)
					    		{}
					    	}
					    	// Runs only on passes where the copy had at least one bad server.
					    	if(! m_badServers.containsKey (m_servers[0].trim() + ":" + Integer.toString(m_port)))
                            {
						       m_server = m_servers[0].trim();
					       }
					    }//end if badServers!=null
					}//end if servers!=null
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
    }
        
//--------------------------------------------Pool Of Socket Clients ---------------------------------------
    public class sockClientPool
    {
    	/**
    	 * Slot states of a pool of asysSockClient connections to one server: READY is connected
    	 * and free, INUSE is checked out, NOINIT has no connection, CONNECTING is being opened.
    	 * getConnect takes a READY slot, else connects a NOINIT one, else grows the arrays by one
    	 * when auto-extend is on. releaseConnect returns or discards a client, and check closes
    	 * slots past the TTL.
    	 */
    	private static final int READY=0;
    	private static final int INUSE=1;
    	private static final int NOINIT=2;
    	private static final int CONNECTING=3;
    	
    	/**
    	 * Defaults are replaced by the constructor, except that the name is kept when null is
    	 * passed.
    	 */
    	private String m_name="p1";
    	private String m_sServer="localhost";
    	private int m_sPort=2102;
    	private int m_count=1;
    	private boolean m_precon=false;
    	private boolean m_autoext=false;
    	
    	/**
    	 * Parallel arrays of length m_count, one entry per slot, allocated by start and regrown by
    	 * getConnect.
    	 */
    	private int[] m_state;
    	private asysSockClient[] m_con;
    	private long[] m_useCount;
    	private long[] m_lastTime;
    	/**
    	 * Raised by each successful getConnect and lowered by each release of a client found in
    	 * the pool.
    	 */
    	private int m_inuseCount=0;
    	
    	private String m_lastError="";
    	private boolean m_isActivated=false;
    	
    	public sockClientPool(String name,String server,int port,
    			              int count,boolean precon,boolean autoext)
    	{
    		if(name!=null)
    			m_name = name;
    		m_count = count;
    		m_sServer = server;
    		m_sPort = port;
    		m_precon = precon;
    		m_autoext = autoext;
    	}
    	
    	public String getLastError()
    	{
    		return m_lastError;
    	}
    	
    	/**
    	 * Calling it again on an active pool does nothing. With precon each slot connects now, and
    	 * the first failure stores the error and returns false, leaving the pool inactive so a
    	 * later start reallocates everything.
    	 */
    	public synchronized boolean start()
    	{
    		if(m_isActivated)
    			return true;
    		
    		boolean bOk=true;
    		
    		m_state = new int[m_count];
    		m_con = new asysSockClient[m_count];
    		m_useCount = new long[m_count];
    		m_lastTime = new long[m_count];
    		for(int i=0;i<m_count;i++)
    		{
    			m_state[i] = sockClientPool.NOINIT;
    			m_con[i] = null;
    			m_useCount[i] = 0;
    			m_lastTime[i] = 0;
    		}
    		// Without precon every slot stays NOINIT, and connections open lazily in getConnect.
    		if(m_precon)
    		{
    			StringBuffer errmsg = new StringBuffer();
    			for(int i=0;i<m_count;i++)
        		{
    				asysSockClient con = makeConnect(errmsg);
    				if(con==null)
    				{
    					bOk = false;
    					m_lastError = errmsg.toString();
    					break;
    				}
    				else
    				{
    					m_state[i] = sockClientPool.READY;
    	    			m_con[i] = con;
    	    			m_lastTime[i] = 0;
    				}
        		}
    		}
    		
    		m_isActivated = bOk;
    		return bOk;
    	}
    	
    	/**
    	 * Closes READY and INUSE clients, resets every slot and marks the pool inactive; start
    	 * must run again before use.
    	 */
    	public synchronized void stop()
    	{
    		if(!m_isActivated)
    			return;
    		
    		for(int i=0;i<m_count;i++)
    		{
    			if(m_state[i]==sockClientPool.READY||
    			   m_state[i]==sockClientPool.INUSE)
    			{
    				asysSockClient con = m_con[i];
    				try
    				{
    				   con.Close();
    				}
    				catch(Exception e)
    				{}
    			}

    			m_state[i] = sockClientPool.NOINIT;
			    m_con[i] = null;
			    m_lastTime[i] = 0;
    		}
    		m_isActivated = false;
    	}
    	
    	/**
    	 * Closes clients whose last checkout or release time is at least m_timeToLive ago. INUSE
    	 * slots count from checkout time. Example: TTL 600000, release at 1000000, check at
    	 * 1600000: 600000 >= 600000 closes the slot.
    	 */
    	public void check()
    	{
    		if(!m_isActivated)
    			return;
    		
    		synchronized(m_state)
    		{
    			long cTime = System.currentTimeMillis();
	    		for(int i=0;i<m_count;i++)
	    		{
	    			if((m_state[i]==sockClientPool.READY||
	     			    m_state[i]==sockClientPool.INUSE)&&
	     			    m_lastTime[i]>0)
	    			{
	    				// Slots whose time is 0 were never used or were already reset, and the
	    				// test above skips them.
	    				if(cTime - this.m_lastTime[i]>=m_timeToLive)
	    				{
	    					System.out.println("Closing the timeout socket,["+this.m_con[i].m_server+":"+this.m_con[i].m_port+"] - " + (cTime - this.m_lastTime[i]) + " >= " + m_timeToLive);
	    					try
	    					{
	    					    m_con[i].Close();
	    					}
	    					catch(Exception e)
	    					{}
	    					
	    					m_con[i] = null;
	    					m_state[i]=sockClientPool.NOINIT;
	    					m_lastTime[i]=0;
	    				}
	    			}
	    		}//End -> for(int i=0;i<m_count;i++)
    		}
    	}
    		
    	
    	/**
    	 * Returns the live array, so callers see later counts and can change them.
    	 */
    	public long[] getUsedCount()
    	{
    		return this.m_useCount;
    	}
    	
    	public int getInUseCount()
    	{
    		return m_inuseCount;
    	}
    	
    	public int getPoolCount()
    	{
    		return this.m_count;
    	}
    	
    	/**
    	 * Three steps: take the first READY slot; else connect the first NOINIT slot; else, with
    	 * auto-extend and fewer than 10000 slots, add a slot. Example: one slot INUSE by another
    	 * caller leads to growth to two slots, with the new slot 1 INUSE.
    	 */
    	public synchronized asysSockClient getConnect()
    	{
    		StringBuffer errmsg = new StringBuffer();
    		asysSockClient ret=null;
    		
    		long cTime = System.currentTimeMillis();
    		
    		// The READY scan also holds the m_state array lock, which check takes, so a slot
    		// cannot be expired while it is being handed out.
    		synchronized(m_state)
    		{
	    		for(int i=0;i<m_count;i++)
	    		{
	    			if(m_state[i]==sockClientPool.READY)
	    			{
	    				ret = m_con[i];
	    				m_state[i] = sockClientPool.INUSE;
	    				m_useCount[i]++;
	    				m_lastTime[i] = cTime;
	    				break;
	    			}
	    		}
    		}
    		if(ret==null)
    		{
    			// Only the first NOINIT slot is tried; if its connect fails the scan stops and
    			// growth is tried next.
    			for(int i=0;i<m_count;i++)
	    		{
    				if(m_state[i]==sockClientPool.NOINIT)
    				{
    					m_state[i] = sockClientPool.CONNECTING;
    					ret = makeConnect(errmsg);
    					if(ret!=null)
    					{
    						m_con[i] = ret;
	    				    m_state[i] = sockClientPool.INUSE;
		    				m_useCount[i]++;
		    				m_lastTime[i] = cTime;
    						break;
    					}
    					else
    					{
    						m_state[i] = sockClientPool.NOINIT;
    						m_lastError = "Error generating connection : "+errmsg.toString();
    						break;
    					}
    				}//End ->if(m_state[i]==sockClientPool.NOINIT)
	    		}
    		}//end of if(ret==null)
    		// The arrays are copied one slot larger; m_count only rises when the new connection is
    		// made.
    		if(m_autoext &&
    		   ret == null &&
    		   m_count<10000)//自动扩展连接池
    		{
    			int[] old_state = m_state;
        		asysSockClient[] old_con = m_con;
        		long[] old_useCount = m_useCount;
        		long[] old_lastTime = m_lastTime;
        		
        		m_state = new int[m_count+1];
        		m_con = new asysSockClient[m_count+1];
        		m_useCount = new long[m_count+1];
        		m_lastTime = new long[m_count+1];
        		for(int i=0;i<m_count;i++)
                {
		           m_state[i] = old_state[i];
		           m_con[i] = old_con[i];
		           m_useCount[i] = old_useCount[i];
		           m_lastTime[i] = old_lastTime[i]; 
                }
        		
        		// The new slot's use count starts at 1 because it is handed out at once.
        		m_state[m_count] = sockClientPool.CONNECTING;
        		ret = makeConnect(errmsg);
        		if(ret!=null)
				{
					m_con[m_count] = ret;
    				m_state[m_count] = sockClientPool.INUSE;
    				m_useCount[m_count] = 1;
    				m_lastTime[m_count] = cTime;
    				
    				m_count++;
				}
				else
				{
					m_state[m_count] = sockClientPool.NOINIT;
					m_lastError = "Error generating connection : "+errmsg.toString();
				}
    		}
    		if(ret!=null)
    		{
    			m_inuseCount++;
    		}
    		
    		return ret;
    	}//End -> getConnect
    	
    	/**
    	 * Finds the slot by identity. reconnect false makes it READY and stamps the release time
    	 * for the TTL check; true closes it and resets it to NOINIT so the next getConnect opens a
    	 * new one. A client not in the pool is ignored.
    	 */
    	public synchronized void releaseConnect(asysSockClient con,
    			                   boolean reconnect)
    	{
    		for(int i=0;i<m_count;i++)
    		{
    			if(m_con[i]==con)
    			{
    				if(!reconnect)
    				{
	    				m_state[i] = sockClientPool.READY;
	    				m_lastTime[i] = System.currentTimeMillis();
    				}
    				else
    				{
    					try
        				{
    						con.Close();
        				}
    					catch(Exception ce)
    					{}
    					
    					m_con[i] = null;
    					m_state[i] = sockClientPool.NOINIT;
    					m_lastTime[i] = 0;
    				}
    				
    				m_inuseCount--;
    				break;
    			}
    		}
    	}
    	
    	/**
    	 * One label per slot, in slot order.
    	 */
    	public Vector getConnectStatus()
    	{
    		Vector status = new Vector();
    		for(int i=0;i<m_count;i++)
    		{
    			if(m_state[i]==sockClientPool.READY)
    				status.add("Ready");
    			else
    			if(m_state[i]==sockClientPool.INUSE)
    				status.add("Processing");
    			else
    			if(m_state[i]==sockClientPool.CONNECTING)
    				status.add("Connecting");
    			else
    				status.add("No Connect");
    		}
    		return status;
    	}
    	
    	/**
    	 * Always builds a new client with the outer connection's timeout; err gets nothing here.
    	 */
    	private asysSockClient makeConnect(StringBuffer err)
    	{
    		return new asysSockClient (m_sServer, m_sPort, m_timeOut);
    	}
    }//End -> Class : sockClientPool
}
