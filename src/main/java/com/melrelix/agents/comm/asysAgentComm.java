/*
 * Runs the communications agent that carries transactions between machines over sockets.
 * startParms collects settings from SOCKETS and THROTTLE blocks, start builds a blocking or
 * non-blocking sockets manager from them, startFinal starts listening, and stopReady terminates
 * it. Transactions handed to processAsync are either handled as commands to this agent or sent out
 * through the manager, while incoming traffic and socket errors come back through the inner
 * transIn callback. The manager is null until start runs, so start must precede startFinal,
 * processAsync, handleCmnd and stopReady, which use it without a check.
 */
package com.melrelix.agents.comm;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysAbstractSockSrvr;
import com.melrelix.comm.asysSockSrvr;
import com.melrelix.comm.asysSockSrvrAsync;
import com.melrelix.comm.asysTransactInIF;
import com.melrelix.util.asysTrace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class asysAgentComm extends asysAgent
{
	private String m_hostName   = "";
	/**
	 * Kept as raw strings and parsed only in start; an empty string means not configured, so the
	 * manager's own default stays in force.
	 */
	private String m_maxBuff    = "";
	private String m_backlogSize = "";
	/**
	 * Used when no PORT attribute is given.
	 */
	private int m_socketPort    = 2100;
	private asysAbstractSockSrvr m_socketMngr = null;
	private asysTrace m_trace;
	/**
	 * Maps a target name to its rate as the original string; only entries whose rate parses as an
	 * integer are stored, and the table is handed to the manager's constructor.
	 */
	private java.util.Hashtable m_throttle = new Hashtable();
	/**
	 * Milliseconds; 0 means CLIENTTIMEOUT was absent or empty, and the value is passed to the
	 * manager as is.
	 */
	private long m_clientTimeout = 0;
	/**
	 * Seconds; applied to the manager only when greater than 0.
	 */
	private int m_soTimeout = 0;

	/**
	 * Starts at level 1 and is changed only by the transIn callbacks; CONTROL_GETAGENTHEALTH
	 * reports both fields.
	 */
	private int m_healthLevel = 1;
	private String m_healthStatus = "running normally...";

	private String m_vHost;
	private String m_vIP;
	private int m_vPort;

	/**
	 * Produces fourteen digits, year through second, for the header of each dump section.
	 */
	private SimpleDateFormat m_idFormatter;
	private boolean m_debug = false;
	private boolean m_bCheckFileSize = false;
	private boolean m_nonBlocking = false;
	private String m_byteBufferTempPath = "";
	private int m_memoryByteBufferSize = 0;
	private int m_fileByteBufferSize = 0;
	private int m_workerPoolCount = 0;
	private int m_workerMaxPoolCount = 0;
	private int m_senderPoolCount = 0;
	private int m_senderMaxPoolCount = 0;

	/**
	 * Static, so it is shared by every instance; any instance seeing FILEPERMISSION turns it on,
	 * and nothing here turns it off.
	 */
	public static boolean m_bCheckFilePermission = false;

	public asysAgentComm()
	{
		m_vHost = "";
		m_vIP = "";
		m_vPort = 0;
		m_idFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
	}

	/** Override startParms to handle the configuration parameters   */
	public void startParms( String name, Hashtable attrs )
	{
		// Block names are compared case-sensitively and any other block is ignored. Each attribute
		// overwrites its field only when present, so several SOCKETS blocks merge, with later
		// values winning.
		if ( name.equals( "SOCKETS" ) )
		{
			String strHostName = (String)attrs.get( "HOSTNAME" );
			if (strHostName != null)
			  m_hostName = strHostName;
			String strMaxBuff = (String)attrs.get( "MAXBUFF" );
			if (strMaxBuff != null)
			  m_maxBuff = strMaxBuff;
			String strBacklogSize = (String) attrs.get( "BACKLOG" );
			if (strBacklogSize != null)
			  m_backlogSize = strBacklogSize;
			String stmp;
			stmp = (String)attrs.get( "VIRTUALHOST" );
			if (stmp != null)
			  m_vHost = stmp;
			stmp = (String)attrs.get( "VIRTUALIP" );
			if (stmp != null)
			  m_vIP = stmp;
			stmp = (String)attrs.get( "VIRTUALPORT" );
			// An empty VIRTUALPORT leaves 0, but a non-numeric one makes parseInt throw out of
			// startParms.
			if (stmp != null)
			if (stmp.length() > 0)
			  m_vPort = Integer.parseInt( stmp );

			String ourPort = (String)attrs.get( "PORT" );
			// There is no length check here, so any PORT value that is not an integer, including
			// an empty one, makes parseInt throw.
			if ( ourPort != null )
				m_socketPort = Integer.parseInt( ourPort );

			// CLIENTTIMEOUT is given in minutes, kept in milliseconds
			String cTo = (String) attrs.get("CLIENTTIMEOUT");
			if (cTo != null)
			  if (cTo.length() > 0) {
			    // For example, CLIENTTIMEOUT=5 becomes 5 * 60 * 1000 = 300000 ms.
			    m_clientTimeout = Long.parseLong(cTo);
			    m_clientTimeout = m_clientTimeout * 60 * 1000;
			  }

			// SOTIMEOUT is given in minutes, kept in seconds
			cTo = (String) attrs.get("SOTIMEOUT");
			if (cTo != null)
			  if (cTo.length() > 0) {
			    // For example, SOTIMEOUT=2 becomes 120 seconds.
			    m_soTimeout = Integer.parseInt(cTo);
			    m_soTimeout = m_soTimeout * 60;
			  }

                        // DEBUG = "YES" for debug tracing
			cTo = (String) attrs.get("DEBUG");
			// Only YES or TRUE, in any case, sets the flag; any other value leaves it as it was,
			// and no value sets it back to false.
			if (cTo != null)
			  if (cTo.length() > 0)
			    if (cTo.equalsIgnoreCase("YES") || cTo.equalsIgnoreCase("TRUE")) {
			      m_compLog.debug(1, "DEBUG Flag is ON", "", "");
			      m_debug = true;
			    }

			// CHECKFILESIZE = "YES" to check the size of file transferred.
			cTo = (String) attrs.get("CHECKFILESIZE");
			if (cTo != null)
			  if (cTo.length() > 0)
			    if (cTo.equalsIgnoreCase("YES") || cTo.equalsIgnoreCase("TRUE")) {
			      m_bCheckFileSize = true;
			      m_compLog.debug(1, "CHECKFILESIZE Flag is ON", "", "");
			    }

			// FILEPERMISSION = "YES" to turn on file permission checking
			cTo = (String) attrs.get("FILEPERMISSION");
			if (cTo != null)
			  if (cTo.length() > 0)
			    if (cTo.equalsIgnoreCase("YES") || cTo.equalsIgnoreCase("TRUE"))
			    {
			      m_bCheckFilePermission = true;
			      m_compLog.debug(1, "FILEPERMISSION Flag is ON", "", "");
			    }

			// Non-blocking Transmission Mode
			cTo = (String) attrs.get("NONBLOCKING");
			if (cTo != null)
			  if (cTo.length() > 0) 
			    if (cTo.equalsIgnoreCase("YES") || cTo.equalsIgnoreCase("TRUE")) 
			    {
			      m_compLog.debug(1, "NON-BLOCKING mode is enabled", "", "");
			      m_nonBlocking = true;
			    }

                        // BYTEBUFFER TEMP PATH
			cTo = (String)attrs.get("BYTEBUFFERTEMPPATH");
                        // Empty values are skipped so the defaults remain; these buffer and
                        // receiver pool values reach the manager only in non-blocking mode.
                        if (cTo != null && cTo.length() > 0) 
			  m_byteBufferTempPath = cTo;

			cTo = (String)attrs.get("BYTEBUFFERMEMSIZE");
			if (cTo != null && cTo.length() > 0) 
			  m_memoryByteBufferSize = Integer.parseInt(cTo);

			cTo = (String)attrs.get("BYTEBUFFERFILESIZE");
			if (cTo != null && cTo.length() > 0) 
			  m_fileByteBufferSize = Integer.parseInt(cTo);

			cTo = (String)attrs.get("RECEIVERPOOLCOUNT");
			if (cTo != null && cTo.length() > 0) 
			  m_workerPoolCount = Integer.parseInt(cTo);

			cTo = (String)attrs.get("RECEIVERPOOLMAXCOUNT");
			if (cTo != null && cTo.length() > 0) 
			  m_workerMaxPoolCount = Integer.parseInt(cTo);

			cTo = (String)attrs.get("SENDERPOOLCOUNT");
			if (cTo != null && cTo.length() > 0) 
			  m_senderPoolCount = Integer.parseInt(cTo);

			cTo = (String)attrs.get("SENDERPOOLMAXCOUNT");
			if (cTo != null && cTo.length() > 0) 
			  m_senderMaxPoolCount = Integer.parseInt(cTo);
		}
		else
			if ( name.equals ( "THROTTLE" ) )
			{
				String target = (String)attrs.get( "TARGET" );
				String rate = (String)attrs.get( "MAXRATE" );

				// An entry is kept only when TARGET and MAXRATE are both non-empty and the rate is
				// an integer. For example, MAXRATE=50 is stored as "50", while "50k" fails
				// parseInt and the block is silently dropped. A repeated target overwrites the
				// earlier rate.
				if (target != null)
					if ( target.length() > 0 )
						if (rate != null)
							if ( rate.length() > 0 )
							{   try
							    {
								// only numeric rates are accepted
								Integer.parseInt (rate);
								m_throttle.put( target, rate );
							    }
							    catch ( Exception e ) {}
							}

			}
	}

	/** Override endParms ... nothing to do ...  */
	public void endParms( String name )
	{
	}

	/** Start method, create the trace and the sockets manager, complete initialization...  */
	public boolean start(){
		// Sets the CommDebug defaults before the trace is created; transIn.trace writes to this
		// trace.
		m_traces.setTraceDefault( "CommDebug", "ENABLED", "TRUE");
		m_trace = m_traces.create( "CommDebug" );
		// Both managers get a new transIn, so their callbacks reach this agent. Buffer and worker
		// settings exist only on the async class, hence the casts, and they are set before
		// initialize.
		if ( m_nonBlocking ) {
		  m_socketMngr = new asysSockSrvrAsync( new transIn(), m_hostName, m_socketPort,
                                                        m_throttle, m_clientTimeout, m_vHost, m_vIP, m_vPort);
		  ((asysSockSrvrAsync)m_socketMngr).setByteBufferTempPath(m_byteBufferTempPath);
		  ((asysSockSrvrAsync)m_socketMngr).setMemoryByteBufferSize(m_memoryByteBufferSize);
		  ((asysSockSrvrAsync)m_socketMngr).setFileByteBufferSize(m_fileByteBufferSize);
		  ((asysSockSrvrAsync)m_socketMngr).setWorkerPoolCount(m_workerPoolCount);
		  ((asysSockSrvrAsync)m_socketMngr).setWorkerMaxPoolCount(m_workerMaxPoolCount);
		} else {
		  m_socketMngr = new asysSockSrvr( new transIn(), m_hostName, m_socketPort,
                                                   m_throttle, m_clientTimeout, m_vHost, m_vIP, m_vPort);
		}

		// A non-numeric MAXBUFF throws out of start, whereas a bad BACKLOG below is caught and
		// ignored.
		if (m_maxBuff != null)
		    	if (! m_maxBuff.equals(""))
		    	    m_socketMngr.setMaxBuff(Integer.parseInt(m_maxBuff));

		if (m_soTimeout > 0)
		  m_socketMngr.setSoTimeout(m_soTimeout);

		// The debug and file-size setters run only when the flag is true, so otherwise the manager
		// keeps its own setting.
		if (m_debug)
		  m_socketMngr.setDebug(m_debug);

		if (m_bCheckFileSize)
		  m_socketMngr.setCheckFileSize(m_bCheckFileSize);
		
		if (m_backlogSize != null)
		    if (! m_backlogSize.equals(""))
			try {
			  m_socketMngr.setBacklogSize( Integer.parseInt(m_backlogSize));
			  m_compLog.debug(3, "BACKLOG SIZE is " + m_backlogSize, "", "");
			} catch (Exception e) {}
			    
                if (m_debuggerId != null)
		  if (m_debuggerId.length() > 0)
		    m_socketMngr.setDebugger(m_debuggerId);

		// initialize reports failure through m_lastError rather than an exception. A non-empty
		// value makes start log 301 and return false before any address is registered.
		m_socketMngr.initialize();
		if ( m_socketMngr.m_lastError.length() > 0)
		{
			m_compLog.logMessage( 301, "Error starting up sockets manager (%1).", m_socketMngr.m_lastError, "" );
			setLastError( "Sockets startup error" );
			return false;
		}
		// Publishes the real and virtual addresses the manager resolved in initialize, so this
		// must come after initialize succeeds.
		m_localAgents.setOurTarget( m_socketMngr.m_ourAddress, m_socketMngr.m_ourIPAddress );
		m_localAgents.setOurVTarget( m_socketMngr.m_ourVAddress, m_socketMngr.m_ourVIPAddress );
		return true;
	}

	/** Start method, complete initialization, started now the agent is activated and listening
	   to the outside world...  */
	public boolean startFinal()
	{
		// New connections are accepted only from here on, after start has succeeded.
		m_socketMngr.startListening();
		m_compLog.logMessage( 300, "Listening on well known port %1.", Integer.toString( m_socketPort ), "" );
		return true;
	}

	/** You may need to perform some actions when the agent requests to be stopped   */
	public void stopAsync(){
	}

	/** All other active tasks have been stopped, the agent can be shutdown immediately   */
	public void stopReady(){
		m_socketMngr.terminate();
	}


	/** Process a new transaction: commands for this agent are handled here,
	   everything else is sent out through the sockets manager  */
	public void processAsync( asysTransact t )
	{
		// Only a transaction for this agent that asks for a response is handled locally; one for
		// this agent with other flags goes out through sendOut like any other.
		if ( t.m_targetAgent.equals( m_name ) && t.m_flags == asysTransact.RSP_REQUESTED )
			handleCmnd( t );
		else
			m_socketMngr.sendOut( t );
	}


	/**
	 * Advertises a single schedulable task, the transaction dump, with one parameter, parm1, the
	 * file path that handleSchedStart passes to dumpLogging.
	 */
	public asysParmList getSchedTasks(String mach)
	{
		asysParmList l = new asysParmList();
		asysParmHashtable h = new asysParmHashtable();
		h.setValue("machine", mach);
		h.setValue("agent", m_name);
		h.setValue("command", String.valueOf(asysCmnd.COMM_SCHED_TRDUMP));
		h.setValue("description", "COMM Transaction Dump");
		h.setValue("suspend", "No");
		h.setValue("status", "No");
		h.setValue("stop", "No");

		h.setValue("parameters", "1");
		h.setValue("parm1", "File Path");
		l.add(h);

		return l;
	}

	public void handleCmnd( asysTransact t )
	{
		// With no parameter the reply holds the manager's summary properties; with a name-value
		// parameter its name selects the detail category, such as "dedicated" or "transact" as
		// dumpLogging uses.
		if ( t.m_cmd == asysCmnd.CONTROL_GETACTIVITY ) {
			if ( t.m_parm == null ) {
				asysParmHashtable d = new asysParmHashtable();
				m_socketMngr.getProps(d);
				t.m_data = d;
			} else {
				asysParmNameValue p = (asysParmNameValue)t.m_parm;
				asysParmList d = new asysParmList();
				m_socketMngr.getDetails( p.m_name, d );
				t.m_data = d;
			}
			respond( t );

		} else if ( t.m_cmd == asysCmnd.CONTROL_GETAGENTHEALTH ) {
			// Appends a row of type, name, status and level to the list already in m_data, so the
			// requester must supply that list; level 5 is sent as "5".
			asysParmList l = (asysParmList)t.m_data;
			asysParmVector v = new asysParmVector();
			v.setValues( m_type, m_name, m_healthStatus, Integer.toString( m_healthLevel ) );
			l.add( v );
			respond( t );

		} else if ( t.m_cmd == asysCmnd.CONTROL_DISCONNECT ) {
			// After disconnecting, the reply carries the refreshed "transact" details; with no
			// parameter it responds with m_data unchanged.
			if ( t.m_parm != null ) {
				asysParmNameValue p = (asysParmNameValue)t.m_parm;
				m_socketMngr.disconnect( p.m_name, p.m_value );
				asysParmList d = new asysParmList();
				m_socketMngr.getDetails( "transact", d );
				t.m_data = d;
			}
			respond( t );
		} else if ( t.m_cmd == asysCmnd.SCHED_START_CMND ) {
			handleSchedStart(t);
		}
	}

	private void handleSchedStart(asysTransact t){
		String execid = "";
        	String taskid = "";
        	String desc = "";
        	String srcMach = "";
        	String srcAgent = "";
        	// Only the dump sub-command is accepted: a missing parameter table gives error 312, a
        	// failed dump gives 313 with the collected message, and any other sub-command gives
        	// 314.
        	if (t.m_subCmd == asysCmnd.COMM_SCHED_TRDUMP)
		{
			asysParmHashtable h = (asysParmHashtable)t.m_parm;
			if (h == null){
				respond( t, asysTransact.RCODE_ERROR, 312, "The schedule start command has no parameter - comm agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				return;
			}
			StringBuffer err = new StringBuffer();
			boolean res = dumpLogging(h.getValue("parm1"), err);

			if (!res){
				respond( t, asysTransact.RCODE_ERROR, 313, "COMM transaction dump logging fail (%1). %2.", m_name, err.toString());
				return;
			}
			execid = h.getValue("execid");
			taskid = h.getValue("taskid");
			srcMach = t.m_srcMach;
			srcAgent = t.m_srcAgent;
			desc = "The COMM transaction dump was finished successfully";
		}
		else
		{
			respond( t, asysTransact.RCODE_ERROR, 314, "Schedule command not supported by this agent (%1).", m_name, "");
			return;
		}

		// On success the request gets no direct reply; instead a new no-response SCHED_FINISHED
		// transaction carrying the request's execid and taskid, code "0" and the description goes
		// to the requesting machine and agent.
		asysTransact ft = newTransact(asysCmnd.SCHED_FINISHED, asysTransact.NORSP);

		asysParmHashtable h = new asysParmHashtable();
        	h.setValue("execid", execid);
        	h.setValue("taskid", taskid);
        	h.setValue("code", String.valueOf(0));
        	h.setValue("description", desc);
        	ft.m_parm = h;

        	send(ft, srcAgent, srcMach);
	}

	private boolean dumpLogging(String fileLoc, StringBuffer err)
	{
		boolean res = true;
		java.io.File logFile = new File(fileLoc);
		String lineFeed = "\r\n";
	    	try{
		    // A missing file is created, and an existing one is appended to, since FileWriter is
		    // opened in append mode, so successive dumps add sections one after another.
		    if (!logFile.exists())
	    	    {
			res = logFile.createNewFile();
			if (!res){
				err.append("File creation fail - " + fileLoc);
				return false;
			}
		    }

		    // Any exception during creation or writing is caught below; its message goes into err
		    // and false is returned.
		    BufferedWriter outfile = new BufferedWriter(new FileWriter(logFile, true));

		    asysParmList d = new asysParmList();
		    m_socketMngr.getDetails("dedicated", d);

		    asysParmList t = new asysParmList();
		    m_socketMngr.getDetails("transact", t);

		    // The stamp comes from the agent's clock and begins each section.
		    String dateStr = m_idFormatter.format( new Date(asysAgent.getCurrentTimeMillis()) );

		    outfile.write("[" + dateStr + "]");
		    outfile.write(lineFeed);

		    // Writes key=value lines ending in CRLF. Dedicated rows have five columns: source,
		    // bytes sent, files sent, bytes received, files received. Two rows give dedicates=2
		    // followed by the d0_* and d1_* keys in list order.
		    outfile.write("dedicates=" + d.count());
		    outfile.write(lineFeed);
		    for (int i=0; i<d.count(); ++i){
			asysParmVector con = (asysParmVector)d.get(i);
			outfile.write("d" + i + "_source=" + con.get(0));
			outfile.write(lineFeed);

			outfile.write("d" + i + "_bytessent=" + con.get(1));
			outfile.write(lineFeed);

			outfile.write("d" + i + "_filessent=" + con.get(2));
			outfile.write(lineFeed);

			outfile.write("d" + i + "_bytesreceived=" + con.get(3));
			outfile.write(lineFeed);

			outfile.write("d" + i + "_filesreceived=" + con.get(4));
			outfile.write(lineFeed);
		    }

		    // Transact rows have six columns in a different order: source, state, bytes received,
		    // bytes sent, files received, files sent.
		    outfile.write("transacts=" + t.count());
		    outfile.write(lineFeed);
		    for (int i=0; i<t.count(); ++i){
			asysParmVector con = (asysParmVector)t.get(i);
			outfile.write("t" + i + "_source=" + con.get(0));
			outfile.write(lineFeed);

			outfile.write("t" + i + "_state=" + con.get(1));
			outfile.write(lineFeed);

			outfile.write("t" + i + "_bytesreceived=" + con.get(2));
			outfile.write(lineFeed);

			outfile.write("t" + i + "_bytessent=" + con.get(3));
			outfile.write(lineFeed);

			outfile.write("t" + i + "_filesreceived=" + con.get(4));
			outfile.write(lineFeed);

			outfile.write("t" + i + "_filessent=" + con.get(5));
			outfile.write(lineFeed);
		    }

		    outfile.close();
		}catch (Exception e){
		    err.append(e.getMessage());
		    return false;
		}
		return true;
	}


	/**
	 * The callback object the manager calls back into; as an inner class it reads and updates the
	 * enclosing agent's fields.
	 */
	class transIn implements asysTransactInIF
	{
		public void newTransaction( asysTransact t )
		{
			// When no local agent accepts the transaction, error 302 goes back only if a response
			// was requested; otherwise the transaction is dropped without a log entry.
			if ( ! m_localAgents.dispatchDirect( t ) )
				if ( t.m_flags == asysTransact.RSP_REQUESTED )
					respond( t, asysTransact.RCODE_ERROR, 302, "Target agent %1 is not available on server %2.", t.m_targetAgent, t.m_targetMach );
		}

		public void errorTransaction( asysTransact t, String err )
		{
		  // A failed send becomes error response 303 when the sender expects a response, and
		  // otherwise is only logged as 304.
		  if (t.m_flags == asysTransact.RSP_REQUESTED)
		    respond( t, asysTransact.RCODE_ERROR, 303, "An unexpected error occurred trying to send to server %1 (%2).", t.m_targetMach, err );
		  else
		    m_compLog.logMessage( 304, "An unexpected error occurred trying to send to machine %1 (%2).", t.m_targetMach, err );
		}

		public void errorListening( String err )
		{
			m_compLog.logMessage( 308, "Communications agent no longer listening on an incoming socket (%1).", err, "" );
			// Level 5 and this status are what the health command reports from now on; setHealth
			// lets the manager set any level and message.
			m_healthLevel =  5;
			m_healthStatus = "No longer accepting new connections";
		}

		public void setHealth( int healthLevel, String msg )
		{
			m_healthLevel = healthLevel;
			m_healthStatus = msg;
		}

		public void errorLog(String err )
		{
			m_compLog.logMessage( 309, "Sockets warning: %1.", err, "" );
		}
		public void trace(String msg)
		{
			m_trace.writeln(msg);
		}

		/**
		 * Debug output and the debug level both come from the agent's component log, so the
		 * manager follows the agent's debug setting.
		 */
		public void debug(int level, String err, String inst1, String inst2)
		{
		  m_compLog.debug(level, err, inst1, inst2);
		}

		public int getDebugLevel()
		{
		  return m_compLog.getDebugLevel();
		}

	}
}
