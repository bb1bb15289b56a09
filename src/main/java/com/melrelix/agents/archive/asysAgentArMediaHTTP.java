/*
 * Stores and fetches archive files on one or more HTTP nodes through an HTTPInterface that
 * initialize builds from the agent parameters. initialize splits BASEURL on ';' into NodeTimer
 * entries. It then starts two worker threads, a NodeChecker and a GetDeleter, and keeps them in a
 * Hashtable on m_scheduler.m_conMngr, so agents that share the scheduler use one pair. The
 * NodeChecker probes every node each five seconds and records the servers that fail. The
 * GetDeleter removes downloaded temp copies once they are older than DELETEDAGE. The get, put,
 * delete, exists, inventory, retention, health and info handlers build remote keys by prefixing
 * m_basedir and reply through m_parent.respond. Downloads land in TEMPDIR/GET and uploads are
 * staged in TEMPDIR/PUT. In batch mode a list put stores all files as one remote object and
 * rewrites each key as "target,offset,size".
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListSpool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class asysAgentArMediaHTTP extends asysAgentArMedia
{
	/**
	 * Semicolon-separated node URLs from BASEURL; initialize turns each token into one NodeTimer
	 * in allNodes.
	 */
	private String m_baseUrl = "";
	/**
	 * BASEDIR, trimmed and without a trailing '/'. When it is non-empty, every handler sends
	 * m_basedir + "/" + key to the server; when empty, the key is sent unchanged.
	 */
	private String m_basedir = "";
	/**
	 * Count of numbered subdirectories that new keys rotate over in handlePreparePut (HASHDIRS,
	 * default 10). It is the modulus there, so zero makes the rotation throw ArithmeticException.
	 */
	private int m_hashDirs = 10;
	private int m_secureType = 1;
	private String m_secureUser = "";
	private String m_securePswd = "";
	private String m_secureDomain = "";
	private String m_secureServer = "";
	private String m_tempDir = "";
	/**
	 * Retry count and wait in milliseconds, passed unchanged to every m_http get, put and
	 * setRetention call. initialize resets the count to the number of nodes unless RETRIES is
	 * given.
	 */
	private int m_retries = 10;
	private int m_retryWait = 5000;
	/**
	 * Trimmed RETENTION text. It is set only when the value parses as an int and stays ""
	 * otherwise; it is handed to the HTTPInterface constructor.
	 */
	private String m_retention = "";
	/**
	 * One NodeTimer per BASEURL token. It is read by getTimer, handleHealthStatus and isMulti, and
	 * by the NodeChecker that this agent's initialize creates.
	 */
	private Vector allNodes = new Vector();
	/**
	 * Round-robin cursor for getTimer. It is reduced modulo the node count after each step, so it
	 * stays inside the list.
	 */
	private int m_pos;
	private int m_hash;
	private int currNode = 0;
	/**
	 * Hash directory index for keys that have no target volume. It cycles 0..m_hashDirs-1 and is
	 * changed only inside the synchronized handlePreparePut.
	 */
	private int currHash = 0;
	private HTTPInterface m_http;
	/**
	 * SimpleDateFormat pattern from DATEFORMAT. When set, every new key gets a dated directory
	 * level.
	 */
	private String m_dateformat = "";
	
	/**
	 * TIMEOUT value, handed to the HTTPInterface constructor.
	 */
	private int m_connTimeOut = 10000;
	
	/**
	 * Connection pool limits and idle timeout from MAXTOTALCONNECTIONS, MAXHOSTCONNECTIONS and
	 * IDLETIMEOUT, all passed to HTTPInterface.
	 */
	private int maxTotalConnections = 30;
	private int maxHostConnections = 30;
	private int idleTimeout = 120;
	/**
	 * BATCH TRUE/YES. A list put is then stored as one remote object and not as one object per
	 * file.
	 */
	private boolean m_bBatch =  false;
	/**
	 * Milliseconds a downloaded temp file is kept before GetDeleter removes it. It comes from
	 * DELETEDAGE in seconds times 1000, and defaults to one hour.
	 */
	private long m_deletedAge = 0;
	/**
	 * FILESYSTEMKB TRUE/YES makes handleGetInfo divide the space figures by 1024.
	 */
	private boolean m_kb = false;
	
	
/**
 * Only resets the cursors; all configuration and the HTTP client are set up later by initialize.
 */
public asysAgentArMediaHTTP()
{
	m_pos = 0;
	m_hash = 0;
}

/**
 * Stops the shared workers under the scheduler lock and clears m_conMngr, so the next initialize
 * or startThreads builds a fresh pair. It then stops this agent's own thread. Because the pair is
 * kept on the scheduler, this also stops it for other agents that read the same m_conMngr.
 */
public void stop()
{
	synchronized(m_scheduler)
	{
		if(m_scheduler.m_conMngr != null) {
			Hashtable localThreads = (Hashtable)m_scheduler.m_conMngr;
			
			GetDeleter deleterThread = (GetDeleter)(localThreads.get("THREAD_GETDELETER"));
			NodeChecker checkThread = (NodeChecker)(localThreads.get("THREAD_NODECHECKER"));
			
			if (deleterThread != null)
			{
				// GetDeleter.stop only clears its flag. Its thread finishes the current
				// five-second sleep and pass, then deletes every queued file with delete(true)
				// before it ends.
				deleterThread.stop();
				deleterThread = null;
				System.out.println( "GetDeleter stopped()");
			}

			if (checkThread != null )
			{
				checkThread.stop();
				checkThread = null;
				System.out.println( "NodeChecker stopped()");
			}
			
			m_scheduler.m_conMngr = null;
		}
	}
	
	m_thread.stop();
}
/**
 * Calls m_thread.run() first, then registers a new worker pair only if none is on the scheduler
 * yet; this is the same check-and-create step initialize performs.
 */
public void startThreads() 
{
		m_thread.run();
		synchronized(m_scheduler)
		{
			if(m_scheduler.m_conMngr == null) {

				Hashtable localThreads = new Hashtable();
				GetDeleter delThread = new GetDeleter();
				NodeChecker checkThread = new NodeChecker(allNodes, m_basedir, m_http);
				
				localThreads.put("THREAD_GETDELETER",delThread);
				localThreads.put("THREAD_NODECHECKER",checkThread);
				
				System.out.println( "GetDeleter started()");
				System.out.println( "NodeChecker started()");
				
				m_scheduler.m_conMngr = localThreads;

			}
		}	
}

/**
 * Returns the next node that the NodeChecker has not flagged, or null when every node is flagged
 * or the list is empty. An empty list never reaches the modulo. Example with three nodes, m_pos 2
 * and node 2 flagged: node 2 is checked and m_pos wraps to 0, then node 0 is returned and m_pos is
 * left at 1.
 */
public NodeTimer getTimer()
{
	NodeTimer nTimer = null;
	
	// Round-robin over the nodes, skipping those flagged as bad
	for (int i = 0; i < allNodes.size(); i++)
	{
		NodeTimer tTimer = (NodeTimer)allNodes.elementAt(m_pos++);
		m_pos %= allNodes.size();
		if (!isBadConnection(tTimer))
		{
			nTimer = tTimer;
			break;
		}
	}
	return nTimer;
}

/**
 * Requires the worker pair to be registered, as initialize does. If m_conMngr is null, the
 * Hashtable lookup throws NullPointerException. The answer reflects the last five-second probe,
 * not a live check.
 */
public boolean isBadConnection(NodeTimer nTimer)
{
	Hashtable localThreads = (Hashtable)m_scheduler.m_conMngr;
	NodeChecker checkThread = (NodeChecker)(localThreads.get("THREAD_NODECHECKER"));
	return checkThread.isBadConnection(nTimer.m_server);
}

/**
 * The GetDeleter worker thread deletes the local temp files created for Get
 * operations.  Files are queued and deleted once they are older than the
 * configured age.
 */
private class GetDeleter implements Runnable
{
	/** List of objects to delete */
	private Vector m_list;
	/**
	 * Set true by the constructor and false by stop. run tests it only after each sleep and
	 * delete, so shutdown can take up to five seconds.
	 */
	private boolean keepGoing = false;
	
	/**
	 * Add a new file to the local deletion process
	 * 
	 * @param strPath  Path to add
	 */
	public synchronized void addPath(String strPath)
	{
		// The entry is stamped with the current time, so the list stays ordered oldest first;
		// delete depends on this order.
		ObjTimer timer = new ObjTimer(strPath);
		m_list.addElement(timer);
	}

	/**
	 * Shut the deleter down
	 */
	public synchronized void stop()
	{
		keepGoing = false;
	}

	/**
	 * Delete old files
	 * @param bDeleteAll  Indicates the deleter should ignore the timer when deleting and delete all
	 *                    files specified.  The intention of this is when we are shutting down.
	 */
	public synchronized void delete(boolean bDeleteAll)
	{
		// Walks from the head of the list and stops at the first entry that is not yet older than
		// m_deletedAge; because entries are oldest first, every later one is newer too. Example:
		// with m_deletedAge 3600000, an entry queued ten minutes ago gives 600000 <= 3600000, so
		// the walk stops and that entry and all after it stay queued.
		long now = System.currentTimeMillis();
		
		while (m_list.size() > 0)
		{
			ObjTimer entry;
			
			entry = (ObjTimer)m_list.elementAt(0);
			
			if (!bDeleteAll && (now - entry.m_time) <= m_deletedAge)
				break;
			
			// A failed delete is ignored and the entry is still removed, so that path is not tried
			// again.
			try{File file = new File(entry.m_name);file.delete();}catch(Exception e){}
			m_list.removeElementAt(0);
		}
	}
	
	/**
	 * Run loop to call the delete every so many seconds
	 */
	public void run()
	{
		while(keepGoing)
		{
			try
			{
				// Sleeping before each pass limits the deletes to one sweep every five seconds. An
				// interrupt or any other exception is swallowed and the loop goes on.
				Thread.currentThread().sleep(5000);
				delete(false);
			}
		catch (Exception e)
		{
			}
		}
		
		// Reached after stop: every remaining queued file is deleted, whatever its age.
		delete(true);
	}

	/**
	 * Construct a new temp file deleter
	 */
	public GetDeleter()
	{
		// The thread starts inside the constructor, so m_list and keepGoing must be set before
		// thread.start() or run could see them unset.
		m_list = new Vector();
		keepGoing = true;
		Thread thread = new Thread(this);
		thread.start();		
	}
}


/**
 * Deletes every plain file directly inside TEMPDIR/GET and TEMPDIR/PUT and leaves subdirectories
 * alone. Queued GetDeleter entries for these files then fail silently when their turn comes.
 */
protected void terminate()
{
	String szFile = m_tempDir +  "/" + "GET";
	File f = new File(szFile);

	if (f.isDirectory())
	{
		File[] files = f.listFiles();
		for(int i=0;i<files.length;i++)
		{
			if(files[i].isFile())
			{
				File f2 = files[i].getAbsoluteFile();
				f2.delete();			
			}
		}
	}
	
	szFile = m_tempDir +  "/" + "PUT";
	f = new File(szFile);
	if (f.isDirectory())
	{
		File[] files = f.listFiles();
		for(int i=0;i<files.length;i++)
		{
			if(files[i].isFile())
			{
				File f2 = files[i].getAbsoluteFile();
				f2.delete();			
			}
		}
	}
}

/**
 * Utility object to bundle a file and a time
 *
 */
private class ObjTimer
{
	public ObjTimer(String strName)
	{
		m_name = strName;
		m_time = System.currentTimeMillis();
	}
	
	public String m_name = "";
	public long m_time;
}
/**
 * Background prober. Every five seconds it asks HTTPInterface.checkHTTPStatus about each node and
 * keeps the failing server strings in badConnections, which getTimer and isBadConnection read.
 */
public class NodeChecker implements Runnable{
	private Vector nodeList = null;
	private boolean keepGoing = true;
	private String baseDir = "";
	/**
	 * Used as a set keyed by NodeTimer.m_server, with empty-string values. A server is flagged
	 * after one failed probe and cleared after one successful probe.
	 */
	private Hashtable badConnections = new Hashtable();
	private HTTPInterface httpHandle = null;

	public NodeChecker(Vector nList, String strBaseDir, HTTPInterface httpIF) {
		nodeList = nList;
		baseDir = strBaseDir;
		httpHandle = httpIF; 
		keepGoing = true;
		Thread thread = new Thread( this, "HttpNodeChecker" );
        thread.start();		
    }

	public boolean isBadConnection (String strServer) {
		return badConnections.containsKey(strServer);
	}

	public synchronized void stop()
	{
		keepGoing = false;
	}
    
	public void check()
	{
		// Iterates the Vector shared with the agent that created this checker; it is the node list
		// of the agent whose initialize ran first on the scheduler.
		Enumeration nodes = nodeList.elements();
		
		while (nodes.hasMoreElements())
		{
			NodeTimer node = (NodeTimer)nodes.nextElement();
			StringBuffer buf = new StringBuffer();
			
			// Probes with the enclosing agent's m_basedir; buf receives the failure text that is
			// printed below.
			if (httpHandle.checkHTTPStatus(node, m_basedir, buf))
			{
				badConnections.remove(node.m_server);
			}
			else
			{
				System.out.println("NodeChecker - " + buf.toString() + " (" + node.m_server + ")");
				badConnections.put(node.m_server, ""); 
			}
		}
	}
	
	/**
	 * The first probe comes five seconds after construction, so until then every node counts as
	 * good. Exceptions from a probe are printed with a timestamp and the loop keeps running.
	 */
	public void run(){
		while (keepGoing) {
			try{
				Thread.sleep(5000);
				check();
			}
		catch (Exception e){
			 System.err.println(asysAgent.getCurrentTime());
			 e.printStackTrace();
		}
	}		
}


	/**
	 * Starts the thread with nodeList and httpHandle left null. Each check then throws
	 * NullPointerException, which run catches and prints.
	 */
	public NodeChecker() 
	{
		keepGoing = true;
		Thread thread = new Thread(this);
		thread.start();		
}}

/**
 * Removes the $RETENTION$ entry from the filter list and returns the matching
 * retention value taken from the parameter list.
 */
private long getRetention(StringBuffer retention, StringBuffer period)
{
	try
	{
	long lretention = 0;
	String szretention = retention.toString();
	String szperiod = period.toString();
	
	if (szretention.indexOf("$RETENTION$") > -1)
	{		
		String[] tempstr = split(szretention,";");		
		retention.delete(0,retention.length());	
		
		for(int i=0;i<tempstr.length;i++)
		{
			if (tempstr[i].trim().equalsIgnoreCase("$RETENTION$"))
			{
				lretention = i;
			}
			else
			{
				if (i==(tempstr.length-1))
				{
					retention.append(tempstr[i]);
				}
				else
				{
					retention.append( tempstr[i] ).append(";");
				}
			}
		}
		String[] periodstr = split(szperiod,";");
		period.delete(0,period.length());
		try
		{
			if (lretention > 0)
			{
				// Any marker index above zero reads the second value, periodstr[1], and not the
				// value at the marker's own index.
				lretention = Long.valueOf(periodstr[1].trim()).longValue();
				period.append(periodstr[0]);
			}
			else
			{
				lretention = Long.valueOf(periodstr[0].trim()).longValue();
				if (periodstr.length>1)
					period.append(periodstr[1]);
			}
		}
		catch(Exception e)
		{
			System.err.println(asysAgent.getCurrentTime());
			e.printStackTrace();
			lretention=0;	
		}
				
	}										
	
	return lretention;
	}
	catch(NullPointerException  e)
	{
		 throw e;
	}
}

/**
 * StringTokenizer treats separator as a set of characters and drops empty tokens. So "a;;b" yields
 * two elements, and a string of only separators yields an empty array.
 */
private String[] split(String original,String separator) {
	Vector nodes = new Vector();
	StringTokenizer tokenizer = new StringTokenizer(original, separator);
	while(tokenizer.hasMoreTokens()) {
		nodes.addElement( tokenizer.nextToken() );
	}
	String[] result = new String[ nodes.size() ];
	if( nodes.size()>0 ) {
		for(int loop=0; loop<nodes.size(); loop++) 
		result[loop] = (String)nodes.elementAt(loop);
	}
	return result;
}

protected void initialize( Hashtable params ) throws Exception
{
	// A missing BASEDIR becomes "", which means keys are sent to the server without a prefix.
	m_basedir = (String)params.get("BASEDIR");
	if (m_basedir == null)
		m_basedir = "";
	else
		m_basedir = m_basedir.trim();
	
	// truncate the last '/' on the base directory
	if (m_basedir.length() > 0 && m_basedir.charAt(m_basedir.length() - 1) == '/')
		m_basedir = m_basedir.substring(0, m_basedir.length() - 1);
	
	
	// A non-numeric HASHDIRS is ignored and the default of 10 is kept.
	String hashDirsStr = (String)params.get("HASHDIRS");
	if(hashDirsStr != null) 
	{
		try { m_hashDirs = Integer.parseInt(hashDirsStr); }
		catch(Exception e) {}
	}
	
	m_baseUrl = (String)params.get("BASEURL");
		
	// SECURETYPE has no guard. A missing or non-numeric value throws out of initialize, so nothing
	// below runs: no node list, no HTTP client, no workers.
	m_secureType = Integer.parseInt((String)params.get("SECURETYPE"));
	m_secureUser = (String)params.get("SECUREUSER");
	m_securePswd = (String)params.get("SECUREPSWD");
	m_secureDomain = (String)params.get("SECUREDOMAIN");
	m_secureServer = (String)params.get("SECURESERVER");
	m_tempDir = (String)params.get("TEMPDIR");
	
	// Create the GET and PUT subdirectories under TEMPDIR
	if (m_tempDir != null && m_tempDir.trim().length() > 0)
	{
		try
		{
			// Only one trailing '/' is removed. Failures while creating the GET and PUT
			// subdirectories are swallowed.
			if (m_tempDir.charAt(m_tempDir.length() - 1) == '/') 
			{
				m_tempDir = m_tempDir.substring(0, m_tempDir.length() - 1);
			}
			
			String szFile = m_tempDir + File.separator + "GET";
			File dir = new File(szFile);
			if (!dir.exists())
				dir.mkdirs();
		
		
			szFile = m_tempDir + File.separator + "PUT";
			dir = new File(szFile);
			if (!dir.exists())
				dir.mkdirs();
		}
		catch (Exception e)
		{
		}
	}
	else
	{
		// A blank TEMPDIR becomes "". Temp paths built later then start with File.separator, for
		// example File.separator + "GET".
		m_tempDir = "";
	}
		
		String strBatch = ( String )params.get( "BATCH" );	
		
		// Everything in this block shares one catch. The first uncaught failure, for example a
		// non-numeric RETRIES, is logged at level 0 and the settings after it keep their defaults.
		// The HTTP client and workers below are still created.
		try
		{
			String value = ( String )params.get( "RETRYWAIT" );
			
			if (value != null && value.length() > 0)
			{
				try
				{
					m_retryWait = Integer.parseInt(value);
				}
				catch(Exception ex)
					{m_log.debug( 1, "Initializing warning : %1",  ex.getMessage(),"");}
			}

			value = ( String )params.get( "RETENTION" );
			
			try
			{
				if( value != null )
				{
					// m_retentionPeriod receives the integer, or -2 when parsing fails; handlePut
					// reads -2 as "add no retention prefix". m_retention is set only when parsing
					// succeeds.
					m_retentionPeriod = Integer.parseInt( value.trim());
					m_retention = value.trim();
				}
			}
			catch( Exception exc )
			{
				m_retentionPeriod = -2;
			}
			

			value = ( String )params.get( "TIMEOUT" );

			if (value != null )
			{
				try
				{
					m_connTimeOut = Integer.parseInt(value);
				}
				catch(Exception ex)
					{m_log.debug( 1, "Initializing warning : %1",  ex.getMessage(),"");}
			}
			
			value = (String)params.get( "MAXTOTALCONNECTIONS" );
			if (value != null)
			{
				try
				{
					maxTotalConnections = Integer.parseInt(value);
				}
				catch(Exception ex)
					{m_log.debug( 1, "Hcap Initializing warning : %1",  ex.getMessage(),"");}
			}
			
			value = (String)params.get( "MAXHOSTCONNECTIONS" );
			if (value != null)
			{
				try
				{
					maxHostConnections = Integer.parseInt(value);
				}
				catch(Exception ex)
					{m_log.debug( 1, "Hcap Initializing warning : %1",  ex.getMessage(),"");}
			}
			
			value = (String)params.get( "IDLETIMEOUT" );
			if (value != null)
			{
				try
				{
					idleTimeout = Integer.parseInt(value);
				}
				catch(Exception ex)
					{m_log.debug( 1, "Hcap Initializing warning : %1",  ex.getMessage(),"");}
			}

			String kb = (String)params.get("FILESYSTEMKB");
			if(kb != null && (kb.equalsIgnoreCase("TRUE") || kb.equalsIgnoreCase("YES")))
				m_kb = true;
				
			// A null BASEURL makes the StringTokenizer constructor throw NullPointerException. The
			// outer catch handles it, and allNodes stays empty.
			StringTokenizer tokenizer = new StringTokenizer(m_baseUrl, ";");
			
			while (tokenizer.hasMoreTokens())
			{				
				String url = tokenizer.nextToken();
				NodeTimer node = new NodeTimer(url);
				allNodes.addElement(node);
			}
			// RETRIES defaults to the node count.
			m_retries =  allNodes.size();
			value = ( String )params.get( "RETRIES" );
			
			if (value != null && value.length() > 0)
				m_retries = Integer.parseInt(value);
			
			value = ( String )params.get( "DATEFORMAT" );
			if(	value != null && value.length() > 0)
			{
				m_dateformat= value;				
			}

			if (strBatch != null && (strBatch.equalsIgnoreCase("TRUE") || strBatch.equalsIgnoreCase("YES")))
				m_bBatch = true;
			// Get the time at which the temp file is deleted
			value = (String)params.get("DELETEDAGE");
			// DELETEDAGE is given in seconds, for example "30" gives 30000 ms. A missing or
			// unparsable value gives 3600000, one hour.
			if( value != null )
			{
				try
				{
					m_deletedAge = Long.parseLong(value);
					m_deletedAge = m_deletedAge * 1000;
				}
				catch(Exception ex) {
					m_deletedAge = 60L * 60L * 1000L;
					}
			}
			else
				m_deletedAge = 60L * 60L * 1000L;
			
		}
		catch(Exception ex)
		{
				m_log.debug( 0, "Initializing warning : %1",  ex.getMessage(),"");
		}
	
		
		// Built after the settings block, so it receives whatever values parsed before any failure
		// there. m_retention is "" unless RETENTION parsed.
		m_http = new HTTPInterface(this, m_retention, m_secureType, m_secureUser, m_securePswd,	m_secureDomain, m_secureServer,	m_tempDir, m_connTimeOut, maxTotalConnections, maxHostConnections);
		m_http.setIdleTimeout(idleTimeout);
		
		//startup the NodeChecker thread and GetDeleter
		synchronized(m_scheduler)
		{
			if(m_scheduler.m_conMngr == null) {

				Hashtable localThreads = new Hashtable();
				GetDeleter delThread = new GetDeleter();
				NodeChecker checkThread = new NodeChecker(allNodes, m_basedir, m_http);
				
				localThreads.put("THREAD_GETDELETER",delThread);
				localThreads.put("THREAD_NODECHECKER",checkThread);
				
				m_scheduler.m_conMngr = localThreads;
				
				System.out.println( "GetDeleter started()");
				System.out.println( "NodeChecker started()");

			}
		}	
}

/**
 * Queues a local file for delayed deletion. It needs the worker pair registered on the scheduler,
 * or the lookup throws NullPointerException.
 */
private void addDeleterPath(String strPath)
{
	Hashtable localThreads = (Hashtable)m_scheduler.m_conMngr;
	GetDeleter delThread = (GetDeleter)(localThreads.get("THREAD_GETDELETER"));

	delThread.addPath(strPath);
}

/**
 * Downloads one file, or each file of a list, into TEMPDIR/GET and attaches an open
 * FileInputStream to its asysParmFile. Example: key "vol1/3/abc.bin" is downloaded to
 * GET/abc.bin_<millis>_<thread id>; the time and thread id keep concurrent requests for the same
 * key apart. A single get replies with type 3. A list replies once with type 4 after every item
 * succeeds, or with error 505 at the first failure.
 */
protected void handleGet( asysTransact t, boolean bList )
{
	StringBuffer buf = new StringBuffer();;
	String strFile = "";
	String key = "";

	if (!bList)
	{
		asysParmFile pf = (asysParmFile)t.m_data;
		if(m_basedir.length() <= 0)
			key = pf.m_key;
		else
			key = m_basedir + "/" + pf.m_key;
		
		try
		{
			int n = key.lastIndexOf("/");
			strFile = m_tempDir +  File.separator + "GET" + File.separator + key.substring( n+1, key.length()) + "_" + System.currentTimeMillis()+ "_" + Thread.currentThread().getId();
			
			// For $SEGMENT$, the number after the first comma of m_filterParms becomes m_size, and
			// ",<filterParms>" is appended to the key sent to the server. Example: filterParms
			// "1024,500" gives size 500 and key "...abc.bin,1024,500".
			if( pf.m_filters.equals("$SEGMENT$") ){
				int pos = pf.m_filterParms.indexOf( ",");
				long size = ( Long.parseLong( pf.m_filterParms.substring( pos+1 ).trim() ));				
				pf.m_size = size;
				key += ( "," +  pf.m_filterParms );
			}
			
			// On failure the HTTP layer's text in buf becomes the 505 message, and the error is
			// charged to the volume named by the first key segment.
			if( !m_http.get(1,m_retries,m_retryWait, strFile, key, buf))
			{
				m_parent.respond( t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", buf.toString(), key );
				m_volStatus.updateError( getVolume( pf.m_key ), "Get error :: " +buf.toString()  );
				return;
			}

			String strNewFile = strFile;
			try
			{
				// Content filters ($SEGMENT$ excluded) turn the download into a new file. A null
				// or empty result makes the method return without a further reply; otherwise the
				// raw download is queued for deletion.
				if (pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$"))
				{
					strNewFile = handleGetFilter(t, strFile, pf.m_filters, pf.m_filterParms);		
					
					if( strNewFile == null || strNewFile.length()<1 )
						return;				
					
					// Add the source file to the deleter
					addDeleterPath(strFile);
				}
			}
			catch (Exception ex)
			{
				m_log.debug( 4, "filtering warning : %1",  ex.getMessage(),"" );
				throw ex;
			}
			finally
			{
			}
			
			// Create an InputStream based on the file - any exceptions propagate up to return a failure
			File file = new File(strNewFile);
			// The stream is opened before the reply and the file is queued for deletion only after
			// it. The deleter removes it no earlier than m_deletedAge later, which leaves the
			// consumer time to read.
			FileInputStream iFile = new FileInputStream(file);
			
			// Set it into the object and return
			pf.setStream(iFile);
			pf.m_size = file.length();
			t.m_type = 3;
			m_parent.respond(t);
			m_volStatus.updateReads( getVolume( pf.m_key ), 1  );

			addDeleterPath( strNewFile );
		}
		catch( Exception ex )
		{
			m_parent.respond( t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", ex.getMessage(), key );
			m_volStatus.updateError( getVolume( pf.m_key ), "Get error :: "  + ex.getMessage() );
			return;
		}
	}
	else
	{
		asysParmList list = (asysParmList)t.m_data;
		for( int i=0; i<list.count(); i++ )
		{
			asysParmFile pf = (asysParmFile)list.get(i);
			
			if(m_basedir.length() <= 0)
				key = pf.m_key;
			else
				key = m_basedir + "/" + pf.m_key;
			
			try
			{
				int n = key.lastIndexOf("/");
				strFile = m_tempDir +  File.separator + "GET" + File.separator + key.substring( n+1, key.length()) + "_" + System.currentTimeMillis()+ "_" + Thread.currentThread().getId();

				if( pf.m_filters.equals("$SEGMENT$") ){
					int pos = pf.m_filterParms.indexOf( ",");
					long size = ( Long.parseLong( pf.m_filterParms.substring( pos+1 ).trim() ));				
					pf.m_size = size;
					key += ( "," +  pf.m_filterParms );
				}

				if( !m_http.get(1,m_retries,m_retryWait, strFile, key, buf))
				{
					// Closes the streams already attached to earlier items so a failed list leaves
					// no open files. The current item has no stream yet.
					for( int j=0; j< i; j++) { 
						pf = (asysParmFile)list.get(j);
						try{ pf.m_stream.close(); }catch(Exception e){}
					}
					
					m_parent.respond( t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", buf.toString(), key );
					m_volStatus.updateError( getVolume( pf.m_key ), "Get error :: "  + buf.toString() );
					return;
				}

				String strNewFile = strFile;
				try
				{
					if (pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$") )
					{
						strNewFile = handleGetFilter(t, strFile, pf.m_filters, pf.m_filterParms);
						// Only an empty result is checked here. A null from handleGetFilter throws
						// on length() and is reported through the catch below as error 505.
						if( strNewFile.length() == 0 )
							 return;
						
						// Add the source file to the deleter
						addDeleterPath(strFile);
					}
				}
				catch (Exception ex)
				{
					m_log.debug( 4, "filtering warning : %1",  ex.getMessage(),"" );
					throw ex;
				}
				finally
				{
				}
				
				// Create an InputStream based on the file - any exceptions propagate up to return a failure
				File file = new File(strNewFile);
				FileInputStream iFile = new FileInputStream(file);
				pf.setStream(iFile);
				pf.m_size = file.length();
				m_volStatus.updateReads( getVolume( pf.m_key ), 1  );

				addDeleterPath( strNewFile );						   
			}
			catch( Exception ex )
			{
				for( int j=0; j< i; j++) { 
					pf = (asysParmFile)list.get(j);
					try{ pf.m_stream.close(); }catch(Exception e){}
				}
				m_parent.respond( t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", ex.getMessage(), key );
				m_volStatus.updateError( getVolume( pf.m_key ), "Get error :: "  + ex.getMessage() );
				return;
			}
		}
		// Reached only when every item succeeded.
		t.m_type = 4;
		m_parent.respond(t);
	}
	return;
}

/**
 * m_http.exists returns a size, or a negative value when the file is absent; text in buf marks a
 * failed check. Example: size 0 still answers "valid" with "0", because the test is >= 0.
 */
protected void handleFileExists( asysTransact t )
{
	StringBuffer buf = new StringBuffer();
	String strFile = "";
	
	asysParmNameValue parm = (asysParmNameValue)t.m_parm;

	if(m_basedir.length() <= 0)
		strFile = parm.m_value;
	else
		strFile = m_basedir + "/" + parm.m_value;
	
	long lSize = m_http.exists(strFile, buf);
	
	// An empty buf means the check ran. "valid" with the size or "invalid" with 0 is returned, and
	// any text in buf turns into error 517.
	if (buf.length() == 0)// no error
	{
		asysParmVector result = new asysParmVector();
		
		if (lSize >= 0)
			result.setValues("valid", Long.toString( lSize), parm.m_value);
		else
			result.setValues("invalid", "0", parm.m_value);

		t.m_data = result;
		m_parent.respond( t  );
	}
	else 
		m_parent.respond( t, 3, 517, "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", buf.toString(), strFile );
}
						
/**
 * Checks each name in order and adds a "valid"/"invalid" vector per name. The first error replies
 * 517 and stops, with t.m_data holding only the results gathered so far.
 */
protected void handleFilesExist( asysTransact t ) 
{
	StringBuffer buf = new StringBuffer();
	String strFile = "";
	
	asysParmList results = new asysParmList();
	asysParmList parms = (asysParmList)t.m_parm;
	
	// The list is attached before the loop, so the error reply also carries the partial results.
	t.m_data = results;
	
	for( int i=0; i<parms.count(); i++ )
	{
		asysParmNameValue parm = (asysParmNameValue)parms.get(i);
		
		if (m_basedir.length() <= 0)
			strFile = parm.m_value;
		else
			strFile = m_basedir + "/" + parm.m_value;
			
		long lSize = m_http.exists(strFile, buf);

		if (buf.length() != 0)
		{
			m_parent.respond( t, 3, 517, "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", buf.toString(), strFile );
			return; // error
		}
		
		asysParmVector result = new asysParmVector();
		
		if (lSize >= 0)
			result.setValues("valid", Long.toString( lSize), parm.m_value);
		else
			result.setValues("invalid", "0", parm.m_value);

		results.add(result);	
	}
	
	// no error
	m_parent.respond( t  );
}

/**
 * Direct variant used without a transaction. It returns -1 when every file was fetched, or the
 * index of the failing item, with the message in buf. Streams and sizes go on dstList entries,
 * which must line up by index with srcList.
 */
protected int handleDirectGet(asysParmList srcList, asysParmList dstList, StringBuffer buf)
{
	for( int i=0; i<srcList.count(); i++ )
	{
		asysParmFile pfSrc = (asysParmFile)srcList.get(i);
		asysParmFile pfDst = (asysParmFile)dstList.get(i);
		String strFile = "";
		
		String key = "";
		if(m_basedir.length() <= 0)
			key = pfSrc.m_key;
		else
			key = m_basedir + "/" + pfSrc.m_key;
	
		try
		{
			int n = key.lastIndexOf("/");
			// The substring stops one character short of the key's end. Example: "a/b/file.bin"
			// gives temp name "file.bi_<millis>_<thread id>".
			strFile = m_tempDir +  File.separator + "GET" + File.separator + key.substring( n+1, key.length()-1) + "_" + System.currentTimeMillis()+ "_" + Thread.currentThread().getId();
			
			if( !m_http.get(1,m_retries,m_retryWait, strFile, key, buf))
			{
				// Clear out the streams for the files we had been working on
				for( int j=0; j<i; j++)
				{
					pfSrc = (asysParmFile)dstList.get(j);
					try{ pfSrc.m_stream.close(); }catch(Exception e){}
				}
				
				// and respond with failure
				String strErr = buf.toString();
				buf.append( "Error=" +strErr+  ", File=" + key );
				m_volStatus.updateError( getVolume( pfSrc.m_key ), "Get error :: "  + buf.toString() );
				return i;
			}
			
			// Create an InputStream based on the file - any exceptions propagate up to return a failure
			File file = new File(strFile);
			FileInputStream iFile = new FileInputStream(file);
			// m_srcFile gives the caller the temp path behind the stream; that file is also queued
			// for delayed deletion below.
			pfDst.m_srcFile = strFile;
			pfDst.setStream(iFile);
			pfDst.m_size = file.length();
			m_volStatus.updateReads( getVolume( pfSrc.m_key ), 1  );

			addDeleterPath( strFile );
		}
		catch( Exception ex )
		{
			// Clear out the streams for the files we had been working on
			for( int j=0; j<i; j++)
			{
				pfSrc = (asysParmFile)dstList.get(j);
				try{ pfSrc.m_stream.close(); }catch(Exception e){}
			}
			
			// and respond with failure
			buf.append( "Error=" +ex.getMessage()+  ", File=" + key );
			m_volStatus.updateError( getVolume( pfSrc.m_key ), "Get error :: "  + ex.getMessage() );
			return i;
		}
	}

	// Indicate we were successful
	return -1;
}


/**
 * Assigns each new file its remote key and local staging path, then makes sure the remote
 * directory exists. It is synchronized so that reading and advancing currHash cannot interleave
 * between threads. Example without a target volume, with basedir "arch", DATEFORMAT "yyyyMMdd" and
 * currHash 3 of 10: dir is "arch/<date>/3", the key is "<date>/3/<uniqueId>.bin" and currHash
 * becomes 4. With a target volume, the hash comes from m_volStatus and currHash is left alone.
 */
protected synchronized void handlePreparePut( asysTransact t, boolean bList )
{
	//add dir0,dir1,dir2..for speed up file sys 
	//system auto gen or spec

	String dateDir = getDateFormat();
	StringBuffer buf = new StringBuffer();
	String dir = "";
	
	if (!bList)
	{
		asysParmFile pf = (asysParmFile)t.m_data;

		if (pf.m_targetVol.equals(""))
		{
			if(m_basedir.length() <= 0)
				dir = dateDir + Integer.toString(currHash); 
			else
				dir = m_basedir + "/" + dateDir + Integer.toString(currHash); 
			
			pf.m_key = dateDir + Integer.toString(currHash)+ "/" + pf.m_uniqueId + ".bin";
			currHash = (currHash + 1) % m_hashDirs;
		}
		else
		{
			int hash = m_volStatus.getCurrentHash(pf.m_targetVol, m_hashDirs);

			if(m_basedir.length() <= 0)
				dir = pf.m_targetVol + "/" + dateDir + Integer.toString(hash);
			else
				dir = m_basedir + "/" + pf.m_targetVol + "/" + dateDir + Integer.toString(hash);
				
			pf.m_key = pf.m_targetVol + "/" + dateDir + Integer.toString(hash)+ "/" + pf.m_uniqueId + ".bin";		

			m_volStatus.updateWrites( pf.m_targetVol, 1  );
		}
		
		// The result of createDir is not checked; a failure shows up only when the later put
		// fails.
		m_http.createDir(dir,buf);
		
		// A numeric $RETENTION$ parameter is appended to the key, for example "…/id.bin" becomes
		// "…/id.binR30". A non-numeric one leaves the key unchanged here; handlePut rejects it
		// later.
		if (pf.m_filters.equals("$RETENTION$"))
		{
			try
			{
				Long.parseLong(pf.m_filterParms);
				pf.m_key += ( "R"+  pf.m_filterParms );
			}
			catch (Exception e)
			{
			}
		}

		// Staging file named only by uniqueId, under TEMPDIR/PUT.
		pf.m_localFile = m_tempDir +  File.separator + "PUT" + File.separator + pf.m_uniqueId;
		
	}
	else
	{
		asysParmList list = (asysParmList)t.m_data;
		for( int i=0; i<list.count(); i++ )
		{
			asysParmFile pf = (asysParmFile)list.get(i);

			if (pf.m_targetVol.equals(""))
			{
				if (m_basedir.length() <= 0)
					dir = dateDir + Integer.toString(currHash);
				else
					dir = m_basedir + "/" + dateDir + Integer.toString(currHash);
					
				pf.m_key = dateDir + Integer.toString(currHash)+ "/" + pf.m_uniqueId + ".bin";
				currHash = (currHash + 1) % m_hashDirs;
			}
			else
			{				
				int hash = m_volStatus.getCurrentHash(pf.m_targetVol, m_hashDirs);

				if(m_basedir.length() <= 0)
					dir = pf.m_targetVol + "/" + dateDir + Integer.toString(hash);
				else
					dir = m_basedir + "/" + pf.m_targetVol + "/" + dateDir + Integer.toString(hash);
					
				pf.m_key = pf.m_targetVol + "/" + dateDir + Integer.toString(hash) + "/" + pf.m_uniqueId + ".bin";
				
				m_volStatus.updateWrites( pf.m_targetVol, 1  );
			}
			
			m_http.createDir(dir,buf);
			dir = dir + "/" + pf.m_uniqueId;
			
			if (pf.m_filters.equals("$RETENTION$"))
			{
				try 
				{
					Long.parseLong(pf.m_filterParms);
					pf.m_key += ( "R"+  pf.m_filterParms );
				}
				catch (Exception e)
				{
				}
			}

			pf.m_localFile = m_tempDir + File.separator + "PUT" + File.separator + pf.m_uniqueId;

			// Unfiltered items of a batch list get the "MERGEFILETO##" prefix. handlePut looks for
			// "##" and uploads the file named after it as an already merged bundle.
			if(  m_bBatch && pf.m_filters.length() < 1)
			{
				pf.m_localFile = "MERGEFILETO##"+m_tempDir + File.separator + "PUT" + File.separator + pf.m_uniqueId ;
			}
		}
	}
	m_parent.respond( t );
}
	


protected void handlePut( asysTransact t, boolean bList )
{	
	StringBuffer buf = new StringBuffer();
	
	// Pass back a processOK normally

	t.m_type = 0;

	// If there was an error during the file transfer, report it here and quit

	if( t.m_rCode != 0 )
	{
		//log error
		m_parent.m_compLog.logMessage( 516, "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "" );
		m_parent.respond( t );
		return;
	}

	// Example: m_retentionPeriod 30 gives descr "30::". A value of -2, set when RETENTION did not
	// parse, adds nothing.
	if (m_retentionPeriod > -2)
		t.m_descr = Integer.toString(m_retentionPeriod) + "::";
	
	if( !bList ) // Single put
	{
		asysParmFile pf = (asysParmFile)t.m_data;
		String key = "";
		
		if(m_basedir.length() <= 0)
			key = pf.m_key;
		else
			key = m_basedir + "/" + pf.m_key;
		
		try
		{

			String retention = "";
			// $RETENTION$ requires a numeric parameter, which is then sent with the put. A
			// non-numeric one replies 506 before any upload.
			if (pf.m_filters.equals("$RETENTION$"))
			{
				try
				{
					Long.parseLong(pf.m_filterParms);	
					retention = pf.m_filterParms;
				}
				catch (Exception e)
				{
					String errmsg="Invalid retetion time";			
					m_parent.respond(t,3,506,"An error occurred creating or writing a new file for a PUT operation (%1).",errmsg);
					m_volStatus.updateError( pf.m_targetVol, "Put error :: " +errmsg  );
					return;
				}	
			}
			
			// m_xfer "TRUE" means the data is in pf.m_stream. Otherwise it was staged in
			// pf.m_localFile.
			if (!pf.m_xfer.equals("TRUE"))
			{
			
				long lFileSize = pf.m_size;
				// Filters that do not start with '$' are content filters applied to the staged
				// file; '$' markers are only flags. After filtering, targetVol gets
				// "::AFTER::<length>" and the filtered length is uploaded.
				if (pf.m_filters.length() > 0 && !pf.m_filters.startsWith("$") )
				{
					if( !handlePutFilter(t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, 0) )
					{
						try{File file = new File(pf.m_localFile);file.delete();}catch(Exception e){}
						return; // Error was handled in routine
					}
				
					File file = new File(pf.m_localFile);
				
					if( !file.exists() ) 
					{
						String errmsg="file not found";
						m_parent.respond(t,3,506,"An error occurred creating or writing a new file for a PUT operation (%1).",errmsg);
						m_volStatus.updateError( pf.m_targetVol, "Put error :: " +errmsg  );
						return;
					}
					pf.m_targetVol = pf.m_targetVol + "::AFTER::" + Long.toString( file.length() );
					lFileSize = file.length();
				}

				FileInputStream iFile = new FileInputStream(pf.m_localFile);

				// The staged file is deleted only after a successful upload; on failure it stays
				// in TEMPDIR/PUT.
				if( !m_http.put(1,m_retries,m_retryWait, iFile, lFileSize, key, retention, buf) )
				{
					iFile.close();
					m_parent.respond(t,3,506,"An error occurred creating or writing a new file for a PUT operation (%1).",buf.toString());
					m_volStatus.updateError( pf.m_targetVol, "Put error ::" + buf.toString() );
					return;
				} 	
				iFile.close();
		
				// And delete it now we are done with it
				try{File file = new File(pf.m_localFile);file.delete();}catch(Exception e){}
			}
			else
			{
				// Put the stream directly

					if( !m_http.put(1,m_retries,m_retryWait, pf.m_stream, pf.m_size, key, retention, buf) )
					{
						pf.m_stream.close();
						m_parent.respond(t,3,506,"An error occurred creating or writing a new file for a PUT operation (%1).",buf.toString());
						m_volStatus.updateError( pf.m_targetVol, "Put error :: " + buf.toString() );
						return;
					} 	
					pf.m_stream.close();
			}
		}
		catch (Exception ex)
		{
			// buf may still be empty when the exception came from opening the staged file, so the
			// 506 message can carry no detail.
			m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", buf.toString() );
			m_volStatus.updateError( pf.m_targetVol, "Put error :: "  + buf.toString() );
			return;
		}
		
		m_parent.respond( t );
	}
	else // List put
	{
		asysParmList list = (asysParmList)t.m_data; // List to put
		boolean bCancel = false;
		boolean isPreparedBundleFile = false;
		String tuname =  Thread.currentThread().getName();
		
		// Non-batch lists upload each item to its own key in order. The first failure replies 506
		// and sets bCancel; items uploaded before it stay on the server.
		if( !m_bBatch )
		{
			for( int i=0; i<list.count(); i++ )
			{
				asysParmFile pf = (asysParmFile)list.get(i);
				String key = "";
				if(m_basedir.length() <= 0)
					key = pf.m_key;
				else
					key = m_basedir + "/" + pf.m_key;
					
				String retention = "";
				if (pf.m_filters.equals("$RETENTION$"))
				{
					try
					{
						Long.parseLong(pf.m_filterParms);	
						retention = pf.m_filterParms;
					}
					catch (Exception e)
					{
						String errmsg="Invalid retetion time";			
						m_parent.respond(t,3,506,"An error occurred creating or writing a new file for a PUT operation (%1).",errmsg);
						m_volStatus.updateError( pf.m_targetVol, "Put error :: " + errmsg);
						return;
					}	
				}
				
				try
				{
					if (pf.m_xfer.equals("TRUE"))
					{
						if (pf.m_filters.length() > 0 && !pf.m_filters.startsWith("$") ) // need to put to a file to do the filter operation
						{
							// A streamed item with a content filter must first be finalized to
							// pf.m_localFile, because handlePutFilter works on that file.
							if (!pf.finalizeFile(buf) )
							{
								m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", buf.toString() );
								m_volStatus.updateError( getVolume( pf.m_targetVol ), "Put error :: " + buf.toString());
								bCancel = true;
								break;
							} 
							
							if( !handlePutFilter(t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, i) )
							{
								try{File file = new File(pf.m_localFile);file.delete();}catch(Exception e){}
								return; // Error was handled in routine
							}
							
							File file = new File(pf.m_localFile);
							if( file.exists() ) pf.m_targetVol = pf.m_targetVol + "::AFTER::" + Long.toString( file.length() );
							FileInputStream iFile = new FileInputStream(file);
							
							
							
							if( !m_http.put(1,m_retries,m_retryWait, iFile, file.length(), key, retention, buf) )
							{
								if (pf.m_stream != null ) pf.m_stream.close();
								iFile.close();
								m_parent.respond(t,3,506,"An error occurred creating or writing a new file for a PUT operation (%1).",buf.toString());
								m_volStatus.updateError( pf.m_targetVol, "Put error :: " + buf.toString() );
								bCancel = true;
								break;
							}
							iFile.close();
																					
							// And delete it now we are done with it
							try{File fileDel = new File(pf.m_localFile);fileDel.delete();}catch(Exception e){}
						}
						else
						{
							if ( !m_http.put(1,m_retries,m_retryWait, pf.m_stream, pf.m_size, key, retention, buf) )
							{
								pf.m_stream.close();
								m_parent.respond(t,3,506,"An error occurred creating or writing a new file for a PUT operation (%1).",buf.toString());
								m_volStatus.updateError( pf.m_targetVol, "Put error :: " + buf.toString() );
								bCancel = true;
								break;
							}
							pf.m_stream.close();
						}
					}
					else 
					{
						if(pf.m_localFile.indexOf("MERGEFILETO##") >= 0)
						{
							isPreparedBundleFile = true;
							break;
						}
						
						if (pf.m_filters.length() > 0 && !pf.m_filters.startsWith("$") )
						{
							if( !handlePutFilter(t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, i) )
							{
								try{File file = new File(pf.m_localFile);file.delete();}catch(Exception e){}
								return; // Error was handled in routine
							}
							
							File file = new File(pf.m_localFile);
							if( file.exists() ) pf.m_targetVol = pf.m_targetVol + "::AFTER::" + Long.toString( file.length() );
							
							if( !m_bBatch)
							{
								FileInputStream iFile = new FileInputStream(file);
								
								if( !m_http.put(1,m_retries,m_retryWait, iFile, file.length(), key, retention, buf) )
								{
									iFile.close();
									m_parent.respond(t,3,506,"An error occurred creating or writing a new file for a PUT operation (%1).",buf.toString());
									m_volStatus.updateError( pf.m_targetVol, "Put error :: " + buf.toString() );
									bCancel = true;
									break;
								} 
								
								iFile.close();
								
								try{File fileDel = new File(pf.m_localFile);fileDel.delete();file.delete();}catch(Exception e){}
							}	
						}
						else
						{
							if(!m_bBatch)
							{
								FileInputStream iFile = new FileInputStream(pf.m_localFile);
								if( !m_http.put(1,m_retries,m_retryWait, iFile, pf.m_size, key, retention, buf) )
								{
									iFile.close();
									m_parent.respond(t,3,506,"An error occurred creating or writing a new file for a PUT operation (%1).",buf.toString());
									m_volStatus.updateError( pf.m_targetVol, "Put error :: " + buf.toString() );
									bCancel = true;
									break;
								} 	
								iFile.close();
						
								// And delete it now we are done with it
								try{File file = new File(pf.m_localFile);file.delete();}catch(Exception e){}
							}
						}

					}
				}
				catch (Exception ex)
				{
					m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", buf.toString() );
					m_volStatus.updateError( pf.m_targetVol, "Put error :: "  + buf.toString() );
					bCancel = true;
					break;
				}
			}
		}	
		
		if( bCancel )
			return; // Error was handled in routine

		// Batch mode has two routes. If any non-streamed item's local path holds "##" after
		// position 0, the list counts as a prepared bundle and the file named after "##" in the
		// first item is uploaded as is. Otherwise every item is appended into a new http*.tmp
		// file, in TEMPDIR when one is set.
		if( m_bBatch )
		{
			long lFileSize = 0;
			File getFile = null;
			FileOutputStream oFile = null;
			String targetVol = "";
			String targetKey = "";

			for( int i=0; i<list.count(); i++ )
			{
				asysParmFile pf = (asysParmFile)list.get(i);
				if( pf.m_xfer.equals("FALSE") )
				{
					int pos = pf.m_localFile.indexOf( "##" );
					if ( pos > 0 )
					{
						isPreparedBundleFile = true;
						break;
					}
				}
			}

			if (isPreparedBundleFile)
			{
				for( int i=0; i<list.count(); i++ )
				{
					asysParmFile pf = (asysParmFile)list.get(i);
					
					// The first item supplies the remote key and volume for the whole bundle;
					// later items keep only their offsets.
					if (i == 0)
					{
						targetKey = pf.m_key;
						targetVol = pf.m_targetVol;
						int pos = pf.m_localFile.indexOf( "##" );
						if (pos < 0)
						{
							m_parent.respond( t, 3, 506, "Invalid file key (%1).", pf.m_localFile );
							m_volStatus.updateError( targetVol, "Put error :: Invalid file key (%1)." + pf.m_localFile );
							bCancel = true;
						}
						else
						{
							String filename = pf.m_localFile.substring(pos+2);
							getFile = new File(filename);
						}	
					}
					

					// Each key becomes the item's byte offset in the bundle. Example sizes 100,
					// 250 and 40 give offsets 0, 100 and 350, with 390 bytes in total.
					pf.m_key = Long.toString(lFileSize);
					lFileSize = lFileSize + pf.m_size;
				}
			}
			else
			{
				try
				{
					// An empty m_tempDir lets createTempFile use the JVM default temp directory.
					if ( m_tempDir.length() == 0 )
						getFile = File.createTempFile( "http", ".tmp" );
					else
						getFile = File.createTempFile( "http", ".tmp", new File( m_tempDir ) );
					
					oFile = new FileOutputStream(getFile, true);
				
					for( int i=0; i<list.count(); i++ )
					{
						asysParmFile pf = (asysParmFile)list.get(i);

						// The first pass runs all content filters and replaces m_size with the
						// filtered length, so the offsets computed later match the bytes actually
						// written.
						if (pf.m_filters.length() > 0 && !pf.m_filters.startsWith("$") ) // need to put to a file to do the filter operation
						{
							if (!pf.finalizeFile(buf) )
							{
								m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", buf.toString() );
								m_volStatus.updateError( getVolume( pf.m_targetVol ), "Put error :: " + buf.toString() );
								bCancel = true;
								break;
							}	
							
							if( !handlePutFilter(t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, i) )
							{
								try{File file = new File(pf.m_localFile);file.delete();}catch(Exception e){}
								bCancel = true;
								break; // Error was handled in routine
							}

							File file = new File(pf.m_localFile);
							
							if( file.exists() )
							{
								pf.m_targetVol = pf.m_targetVol + "::AFTER::" + Long.toString( file.length() );
								pf.m_size = file.length();
							}
						}	
					}

					if (!bCancel)
					{
						for( int i=0; i<list.count(); i++ )
						{
							asysParmFile pf = (asysParmFile)list.get(i);
							if (i == 0)
							{
								targetKey = pf.m_key;
								targetVol = pf.m_targetVol;
							}
							//write to one tmp
							long iSize = 512 * 1024;
							long iTotalBytesRead = 0;
							long iBytesRead = 0;
							boolean bEOF = false;
							byte[] buffer;
							try
							{
								if (pf.m_filters.length() > 0 && !pf.m_filters.startsWith("$"))
								{
									// Filtered items are read back from their filtered local file,
									// not from the original transfer stream.
									pf.m_stream = new FileInputStream(new File(pf.m_localFile));
								}
								while (!bEOF)
								{
									if (pf.m_size < iSize)
										iSize = pf.m_size;

									if( (pf.m_size - iTotalBytesRead) <=  iSize )
										iSize = ( pf.m_size - iTotalBytesRead );
								
									buffer = new byte[(int)iSize];
								
									// A read of -1 before m_size bytes are copied is an error. The
									// loop otherwise stops once m_size bytes have been
									// written.
									iBytesRead = pf.m_stream.read( buffer, 0, (int)iSize );
									if (iBytesRead > -1)
									{
										iTotalBytesRead += iBytesRead;
										oFile.write(buffer, 0, (int)iBytesRead);
									}
									else
										throw new IOException("Stream ended before the declared size");
									if (iTotalBytesRead >= pf.m_size )
									{
										bEOF = true;	
									}
								}								
							}
							catch( Exception ex )
							{
								m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", ex.getMessage() );
								m_volStatus.updateError( targetVol, "Put error :: "  + ex.getMessage() );
								bCancel = true;
								break;					
							}
							finally
							{
								if( pf.m_stream != null ) pf.m_stream.close();
							}
										
							pf.m_key = Long.toString(lFileSize);
							lFileSize = lFileSize + pf.m_size;
						}
					} 
				}
				catch( Exception ex )
				{																														   	
					m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", ex.getMessage() );
					m_volStatus.updateError( targetVol, "Put error :: "  + ex.getMessage() );
					bCancel = true;
				}
				finally
				{
					try{ if( oFile != null ) oFile.close(); }catch( Exception e ) {}
				}
			}
			
			if (!bCancel)
			{
				FileInputStream iFile = null;
				try
				{
					String key = "";
					
					if (m_basedir.length() <= 0)
						key = targetKey;
					else
						key = m_basedir + "/" + targetKey;
					
					iFile = new FileInputStream(getFile);
					
					// The whole bundle is stored with one upload to the first item's key, with no
					// retention value.
					if(!m_http.put(1, m_retries, m_retryWait, iFile, getFile.length(), key, "", buf))
					{
						iFile.close();
						m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", buf.toString());
						m_volStatus.updateError( targetVol, "Put error :: " + buf.toString() );
						bCancel = true;
					}
					else
					{
						// On success, writes are counted once per item against the first item's
						// volume. Each key becomes "targetKey,offset,size", for example
						// "vol/3/id.bin,100,250".
						m_volStatus.updateWrites( targetVol, list.count() );
						for (int i = 0; i < list.count(); i++)
						{
							asysParmFile pf = (asysParmFile)list.get(i);
							pf.m_key = targetKey + "," + pf.m_key + "," + Long.toString(pf.m_size);
						}
					}
				}
				catch(Exception ex) 
				{
					m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", ex.getMessage());
					m_volStatus.updateError( targetVol, "Put error :: "  + ex.getMessage() );
					bCancel = true;
				}
				finally
				{
					// The bundle file is removed whether or not the upload succeeded; on the
					// prepared route that is the file named after "##". Per-item staging files are
					// removed only on the merge route.
					try{ getFile.delete(); }catch( Exception e ){}
					if (!isPreparedBundleFile)
					{
						for( int i=0; i<list.count(); i++ )
						{
							asysParmFile pf = (asysParmFile)list.get(i);
							try{new File(pf.m_localFile).delete();}catch(Exception e){}
						}
					}
					try{ if( iFile != null ) iFile.close(); }catch( Exception e ) {}
				}
			}
		}
		// Every error path above has already replied, so this reply is sent only on success.
		if (!bCancel)
			m_parent.respond(t);
	}
}

/**
 * A "target,offset,size" key is cut at the first comma and written back to pf.m_key. Deleting any
 * member of a batch bundle therefore deletes the whole remote object. Replies go through
 * handleTransResponse and depend on t.m_flags.
 */
protected void handleDelete( asysTransact t, boolean bList )
{
	StringBuffer buf = new StringBuffer();

	if( !bList ) // Single delete 
	{
		asysParmFile pf = (asysParmFile)t.m_data;
		String szKey = pf.m_key;
		
		int pos = szKey.indexOf( ',');
                if( pos > -1 ){
			szKey = szKey.substring( 0, pos);
			pf.m_key = szKey;
		}	

		String key = "";
		if (m_basedir.length() <= 0)
			key = pf.m_key;
		else
			key = m_basedir + "/" + pf.m_key;
		
		if( m_http.delete( key, buf ) ) {
			handleTransResponse(t, 0, 0, "", "", "");
			m_volStatus.updateDeletes( getVolume( pf.m_key ), 1 );
		}
		else {
			// Any false result is reported as "File doesn't exist." whatever text the HTTP layer
			// left in buf.
			handleTransResponse(t, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", key, "File doesn't exist.");
			m_volStatus.updateError( getVolume( pf.m_key ), "Delete error"  );
		}
	}
	else // List delete
	{
		asysParmList list = (asysParmList)t.m_data;
		for( int i=0; i<list.count(); i++ )
		{
			asysParmFile pf = (asysParmFile)list.get(i);
			
			String szKey = pf.m_key;
			
			int pos = szKey.indexOf( ',');
                	if( pos > -1 ){
				szKey = szKey.substring( 0, pos);
				pf.m_key = szKey;
			}	

			String key = "";
			if (m_basedir.length() <= 0)
				key = pf.m_key;
			else
				key = m_basedir + "/" + pf.m_key;
			
			// The list stops at the first failed delete; deletes already done are not undone.
			if( !m_http.delete( key, buf )) {
				handleTransResponse(t, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", key, "File doesn't exist.");
				m_volStatus.updateError( getVolume( pf.m_key ), "Delete error"  );
				return;	
			}else {
				m_volStatus.updateDeletes( getVolume( pf.m_key ), 1 );
			}
		}
		handleTransResponse(t, 0, 0, "", "", "");
	}
}

/**
 * Streams the volume listing into a spool of 76-byte rows with FILEKEY and SIZE columns. The list
 * id, row size and total are returned in the request parameters, and the rows are read later
 * through handleGetInventoryList and closed through handleGetInventoryClose. With a basedir, the
 * path gets a trailing '/'; without one it is the bare volume name.
 */
protected void handleGetInventory(asysTransact t) {
	StringBuffer buf = new StringBuffer();
	String BASE_DIR = "";
	
	asysParmNameValue parm = new asysParmNameValue();
	
	asysParmHashtable params = (asysParmHashtable)t.m_parm;
	
	if(m_basedir.length() <= 0)
		BASE_DIR = params.getValue("volume");
	else
		BASE_DIR = m_basedir + "/" + params.getValue("volume") + "/";
	
	
	asysParmResult result = new asysParmResult();
	result.getColumnList().setValues("FILEKEY","SIZE");
	result.getColumnClass().setValues("","");
		
	params.setValue("rowsize","76");
	asysListSpool spool = ((asysAgentArchive)m_parent).m_listMngr.createList(76, "");
	params.setValue("listid",spool.m_listId);
	
	spool.setColInfo(result.getColumnList(),result.getColumnClass());

	if( !m_http.getInventory( BASE_DIR, spool, 0, buf ) ) {
		((asysAgentArchive)m_parent).m_listMngr.closeList(spool.m_listId);
		m_parent.respond( t, 3, 505, "An error occurred accessing a volume for an INVENTORY operation (Error=%1) (Volume=%2).", buf.toString(), BASE_DIR );
		return;
	}
	spool.setLastRow(); 
	params.setValue("totalrecs", Integer.toString(spool.m_total));
		
	t.m_data = result;
	m_parent.respond( t );
}

protected void handleGetInventoryList(asysTransact t) {
	((asysAgentArchive)m_parent).m_listMngr.handleRead(t);
}

protected void handleGetInventoryClose(asysTransact t) {
	((asysAgentArchive)m_parent).m_listMngr.handleClose(t);
}
/**
 * t.m_descr must be a plain number, because the parse is outside the try and a bad value throws
 * out of the method without a reply. Keys are cut at the first comma as in handleDelete, so a
 * bundle member changes the retention of the whole bundle object.
 */
protected void handleUpdRetention(asysTransact t)
{
	StringBuffer errmsg =  new StringBuffer();
	asysParmFile parm = (asysParmFile)t.m_data;
	// t.m_descr must be a plain number, or parseLong throws before the try. Zero means nothing to
	// update and a success reply.
	long lretention = Long.parseLong(t.m_descr);
	try
	{
		if (lretention != 0)
		{
			String szKey = parm.m_key;
		
			int pos = szKey.indexOf( ',');
        		if( pos > -1 )szKey = szKey.substring( 0, pos);	

			String key = "";
			if (m_basedir.length() <= 0)
				key = szKey;
			else
				key = m_basedir + "/" + szKey;
				
			errmsg = new StringBuffer("");
			
			String szretention = Long.toString(lretention);

			boolean ret = m_http.setRetention(1,m_retries,m_retryWait, key,szretention, errmsg);
			
			if (ret)
			{
				handleTransResponse(t, 0, 0, "", "", "");
			}
			else
			{
				String szerr = errmsg.toString();
				m_parent.respond(t,3,535,"Error updating retention period [%1] (%2).",parm.m_key,szerr);
				m_volStatus.updateError( getVolume( parm.m_key ), "retention error :: " +szerr  );
			}
		}
		else
			handleTransResponse(t, 0, 0, "", "", "");
	}
	catch (Exception e)
	{		
		String szerr = e.getClass().toString()+ ", "+e.getMessage();
		m_parent.respond(t,3,535,"Error updating retention period [%1] (%2).",parm.m_key,szerr);
		m_volStatus.updateError( getVolume( parm.m_key ), "retention error :: " +szerr  );
	}
}

/**
 * Probes every node live instead of using the NodeChecker's cached flags, and stops at the first
 * failure. Status "1" means all nodes answered; "5" names the failing server. An empty node list
 * counts as healthy.
 */
protected void handleHealthStatus(asysTransact t) {
	StringBuffer errmsg = new StringBuffer();
	asysParmList list = (asysParmList)t.m_data;
	asysParmVector v = new asysParmVector();

	boolean bGood = true, bTmp;
	String badServer = "";
	Enumeration nodes = allNodes.elements();
	
	while (nodes.hasMoreElements()) 
	{
		NodeTimer node = (NodeTimer)nodes.nextElement();
		badServer = node.m_server;
		StringBuffer buf  = new StringBuffer();
		bTmp = m_http.checkHTTPStatus(node, m_basedir, buf);
		
		if(!bTmp)
		{
			bGood = false;
			break;
		}
	}
	
	if(bGood)
		v.setValues(m_parent.m_type, m_parent.m_name, "running normally...","1");
	else
		v.setValues(m_parent.m_type, m_parent.m_name, "can't access " + badServer,"5");
		
	list.add(v);
	
	m_parent.respond(t);
}


/**
 * getSpace is expected to return "total,free,usable". Fewer than three fields, or a null result,
 * sets all three to -1. With FILESYSTEMKB the values are divided with integer division, for
 * example 10000000 becomes 9765. A non-numeric field throws out of the method without a reply.
 */
protected void handleGetInfo( asysTransact t )
{
	asysParmHashtable p = (asysParmHashtable)t.m_parm;
	String strVolumeName = p.getValue("mountpt");
	StringBuffer errmsg = new StringBuffer();
	Long lTotal;
	Long lFree;
	Long uSpace;
	
	String all = m_http.getSpace(errmsg);
	if (all == null)
		all = "";
	String[] values  = all.split(",");
	
	if (values == null || values.length <3)
	{
		m_parent.m_compLog.debug( 0, "An error occurred accessing a physical file system "+
			"for a GETINFO operation (%1)", errmsg.toString(), "" );
		p.setValue( "totalspace", "-1" );
		p.setValue( "freespace", "-1" );
		p.setValue( "usablespace", "-1" );
	}
	else if( m_kb )
	{
		 lTotal = (Long.parseLong(values[0]))/1024;
		 lFree = (Long.parseLong(values[1]))/1024;
		 uSpace = (Long.parseLong(values[2]))/1024;
		
		p.setValue( "totalspace", lTotal.toString() );
		p.setValue( "freespace", lFree.toString() );
		p.setValue( "usablespace", uSpace.toString() );
	}
	else
	{
		p.setValue( "totalspace", values[0] );
		p.setValue( "freespace", values[1] );
		p.setValue( "usablespace", values[2] );
	}
	m_parent.respond( t );
}

/**
 * Supports only $EXIST$, which sets result TRUE/FALSE, and $RETENTION$, which sets the retention
 * of the file. Any other filter replies 506. A non-numeric retention parameter throws
 * NumberFormatException, which the catch turns into 506.
 */
protected void handleControl( asysTransact t )
{
	String sFile = "";
	asysParmHashtable p = (asysParmHashtable)t.m_parm;
	asysParmFile pf = (asysParmFile)t.m_data;

	if(m_basedir.length() <= 0)
		sFile = pf.m_key;
	else
		sFile = m_basedir + "/" + pf.m_key;

	try 
	{
		StringBuffer errmsg = new StringBuffer("");
		
		if( pf.m_filters.equals("$EXIST$"))
		{
			if( m_http.exists( sFile, errmsg) >= 0 )
				p.setValue("result","TRUE");
			else
				p.setValue("result","FALSE");
		}
		else if (pf.m_filters.equals("$RETENTION$"))
		{
			//check long
			Long lretention = Long.parseLong(pf.m_filterParms);		
			String strretention = pf.m_filterParms;
			
			if (strretention.length() > 0)
			{
				boolean ret = m_http.setRetention(1,m_retries,m_retryWait, sFile,strretention, errmsg);
				if (!ret)
				{
					String errb = "CONTROL// retention error ("+errmsg.toString()  +")";
					m_parent.respond(t,3,506,"An error occurred creating or writing a new file for a PUT operation (%1).",errb);
					m_volStatus.updateError( getVolume( pf.m_key ), "Control error :: " +errb  );
					return;
				}
			}
		}
		else
		{
			String sResult = "CONTROL// not supported filter:"+pf.m_filters;
			m_parent.respond(t,3,506,"An error occurred creating or writing a new file for a PUT operation (%1).",sResult);
			m_volStatus.updateError( getVolume( pf.m_key ), "Control error :: " +sResult  );
			return;
		}

	}
	catch( Exception ex )
	{
			m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", ex.getMessage() );
			m_volStatus.updateError( getVolume( pf.m_key ), "Control error :: "  + ex.getMessage() );
			return;
	}

	finally{}
	m_parent.respond( t );
}


private boolean copyContent( asysParmFile pf, StringBuffer buf )
{
	return false;
}

/**
 * Sends a reply only when t.m_flags is 2. For any other flag, a failure is only logged and a
 * success is silent.
 */
private void handleTransResponse( asysTransact t, int rCode, int msgNo, String msgText, String param1, String param2 )
{
	if( t.m_flags == 2 )
	{
		if( rCode == 0 )
			m_parent.respond( t );
		else
			m_parent.respond( t, rCode, msgNo, msgText, param1, param2 );
	}
	else
	{
		if( rCode != 0 ) m_parent.m_compLog.logMessage( msgNo, msgText, param1, param2 );
	}
}

/**
 * Returns the first path segment, used as the volume name for statistics. Examples: "vol1/3/a.bin"
 * gives "vol1", "/vol1/3/a.bin" gives "/vol1" with its slash kept, and "a.bin" gives "a.bin".
 */
private String getVolume(String key)
{
	int pos = -1;
	
	if (key.startsWith("/"))
		pos = key.indexOf("/",1);
	else
		pos =key.indexOf("/");
	
	if (pos > 0)
		return key.substring(0, pos);
	else
		return key;
}

/**
 * Sizes the buffer from available() and makes one read call. It returns only what that call
 * delivers, and closes the stream either way on success.
 */
private byte[] readStream( asysParmFile pf, StringBuffer buf )
{
	try
	{
		int iSize = pf.m_stream.available();
		byte[] buffer = new byte[iSize];
		pf.m_stream.read( buffer );
		pf.m_stream.close();
		return buffer;
	}
	catch( Exception ex )
	{
		buf.append( "IO Exception reading stream - " + ex.getMessage() );
		return null;
	}
}

/**
 * True when BASEURL listed two or more nodes.
 */
public boolean isMulti()
{
	return allNodes.size() > 1;
}

// Returns the date directory prefix (with trailing '/') or "" when no DATEFORMAT is configured
private String getDateFormat()
{
	if (m_dateformat.length() > 0)
	{
		SimpleDateFormat format = new SimpleDateFormat(m_dateformat);
		return format.format(new Date(asysAgent.getCurrentTimeMillis())) + "/";
	}
	return "";
}

/**
 * Holds only the node URL string, which is also the key for the NodeChecker's badConnections set.
 */
public class NodeTimer
{
	public String m_server;
	
	public NodeTimer(String server)
	{
		m_server = server;
	}
}
}
