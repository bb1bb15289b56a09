/*
 * Acts as the server's control agent: it takes configuration elements through startParms and
 * endParms, builds log writers, a debug tracer, the local agents and a list of external servers,
 * then start brings every agent up in three phases and stopAsync takes them down in two. Agents
 * that fail start or startFinal are removed from the shared collection and are skipped by later
 * phases. processAsync sends most commands to the operator agent, handles shutdown itself, and
 * runs a health check that asks each local agent in turn. The health check keeps its progress in
 * the m_curHealth fields and the nowRunning flag, and passes one parameter list from agent to
 * agent so that rows build up across replies.
 */
package com.melrelix.agents.control;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysAgentCollection;
import com.melrelix.agents.asysDebug;
import com.melrelix.agents.asysDebugTraceIF;
import com.melrelix.agents.asysLog;
import com.melrelix.agents.asysLogWriterIF;
import com.melrelix.agents.asysTraceMngr;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysLicenseMngr;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysBytePooler;
import com.melrelix.util.asysConfigIF;
import com.melrelix.util.asysConfigReader;
import com.melrelix.util.asysTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

public class asysAgentControl extends asysAgent implements asysConfigIF {
	// All the configuration information
	private Vector               m_logWriters = new Vector();

	private asysAgentContOperator m_oper; // operator agent
	
	// Parameters/running vars
	public  String 				 m_cfgFile = "";
	/**
	 * Each entry is a Hashtable with an "address" key and an optional "name" key, taken from
	 * EXTERNSERVER elements.
	 */
	public  Vector				 m_servers;
	/**
	 * Health-check cursor: a snapshot of agent names, the index of the agent whose reply is
	 * expected next, the original request to answer at the end, and the operation name taken from
	 * that request.
	 */
	private Vector               m_allHealthAgents;
	private int                  m_curHealthIdx;
	private asysTransact         m_curHealthTrans;
	private String               m_curHealthOp;
    /**
     * Reported as the last value of CONTROL's health row. Higher is worse: a failed agent launch
     * sets 5, and a failed log writer or debug tracer sets 4.
     */
    public int                 	 m_healthLevel = 1;
    public String                m_healthStatus = "running normally...";
	
	/**
	 * The port, host and license path are taken from the COMM agent's nested elements during
	 * parsing and passed to the license manager in start. The port stays 2100 if no PORT is given.
	 */
	private  int                 m_nCommPortNumber = 2100;
	private  String              m_szCurrentAgentName;
	private  String              m_hostName;
	private  String              m_licFilePath;
	/**
	 * Comes from a LOGWRITER LEVEL attribute, falling back to 0 if it won't parse. It is applied
	 * to the base log and to every agent's component log.
	 */
	private  int                 m_debugLevel = 0;
	private  asysDebugTraceIF    m_debugTracer = null;
	
	/**
	 * Allows only one health check at a time, and every path that ends a check clears it.
	 */
	private boolean nowRunning = false;

	public asysAgentControl() {
		m_servers = new Vector();
		// The operator is bound to this agent so that delegated commands and password lookups can
		// reach its state.
		m_oper = new asysAgentContOperator(this);//create operator agent
	}
	
	/**
	 * Reports configuration, license and agent failures to the console and logs rather than
	 * aborting. Failed agents are dropped, and no return path shown yields false.
	 */
	public boolean start(String configFile, asysTrace console) 
	{
		// Do basic initialization so we can report any errors
		m_cfgFile = configFile;
		m_console = console; // for reporting
		m_name = "CONTROL"; // this agent
		m_type = "CONTROL";
		// Must exist before the config is parsed, because launchAgent adds each agent to it.
		// CONTROL is added as well, so it takes part in the start phases, the stop phases and the
		// health check.
		m_localAgents = new asysAgentCollection(this); // needs to be set for config file reader
		m_localAgents.add("CONTROL",this);
		m_traces = new asysTraceMngr();

		// Register the server for tracing
		asysTransact t;
		t = newTransact(asysCmnd.CONTROL_PULSE,asysTransact.NORSP);
		send(t,"CONTROL","");
		
		m_console.writeln("Starting server");
		m_console.writeln("Reading configuration %1",configFile);
		asysConfigReader cr = new asysConfigReader(configFile,this);
		// A non-empty string means the parse failed, but start carries on with whatever had been
		// configured up to that point.
		String cfgError = cr.parse();
		if (cfgError.length() > 0) 
		{
			m_console.writeln("Error parsing config file %1 (%2)",configFile,cfgError);
			// The base log is created only when the SERVER element closes, so it can be missing if
			// parsing stopped early.
			if (m_baseLog != null) 
			{
				m_baseLog.logMessage(103,"Error reading config file %1 (%2).",configFile,cfgError);
			}
		}
		// Log some information to help with any debugging
		if ( m_baseLog != null ) {
	        long mem = Runtime.getRuntime().freeMemory();
			m_baseLog.logMessage(114,"JVM free memory=%1.",Long.toString(mem),"");
			m_baseLog.logMessage(115,"JVM extensions in %1.",System.getProperty("java.ext.dirs"),"");
	        SAXParserFactory factory = SAXParserFactory.newInstance(); 
	        m_baseLog.debug(1,"SAX Parser = %1.",factory.getClass().getCanonicalName(),"");
		}
		StringBuffer err = new StringBuffer();
		// Has to come after parsing, because the port, host and license path are gathered from the
		// COMM agent's elements.
		m_licManager = new asysLicenseMngr(m_cfgFile, m_nCommPortNumber, m_hostName, m_licFilePath);
		  
		if (! m_licManager.initialize( err )) 
		{
			m_baseLog.logMessage(117,
				"The license controller software could not be initialized (%1).",err.toString(),"");
		}
		
		m_console.writeln("Starting server agents");
		// Some agents may depend on others so first will start all in the config file, then
		//  two phases of readiness checks.
		String aname = "";
		// Phase one gives each agent the license manager and calls its no-argument start;
		// CONTROL's inherited start runs here too. Agents that fail are removed.
		Vector avs = m_localAgents.getAll();
		for (int i=0; i<avs.size(); i++) {
			aname = (String)avs.elementAt(i);
			asysAgent agent = m_localAgents.get(aname);
			// the license manager must be set before starting the agents
			agent.m_licManager = m_licManager; 
			m_baseLog.logMessage(100,"Agent %1 initializing...",aname,"");
			boolean startOk =  agent.start();
			if (! startOk ) {
				m_baseLog.logMessage(104,"Fatal error starting agent %1 (%2).",aname,agent.getLastError());
				m_localAgents.remove(aname);//in this case remove the agent from collection
			} else {
				// Register for tracer events from this agent
				t = newTransact(asysCmnd.CONTROL_PULSE,asysTransact.NORSP);
				send(t,aname,"");
			}
		}
		// 1st phase readiness
		avs = m_localAgents.getAll();
		for (int i=0; i<avs.size(); i++) {
			aname = (String)avs.elementAt(i);
			asysAgent agent = m_localAgents.get(aname);      
			agent.startReady();
		}
		// 2nd phase readiness
		for (int i=0; i<avs.size(); i++) {
			aname = (String)avs.elementAt(i);
			asysAgent agent = m_localAgents.get(aname);
			 boolean startOk = agent.startFinal();
			 if (! startOk ) {
				 m_baseLog.logMessage(104,"Fatal error starting agent %1 (%2).",
					aname+"(Final)",agent.getLastError());
				 m_localAgents.remove(aname);//in this case remove the agent from collection
			 }
		}
		// "TRUE" in any letter case deletes the config file once startup is done. The default set
		// in startParms is "FALSE".
		if ( m_deleteConf.equalsIgnoreCase("TRUE") ) {
			new File(configFile).delete();
			m_console.writeln("Config file deleted.");
			m_baseLog.debug(1, "Config file deleted. = %1.",configFile,"");
		}
		m_baseLog.debug(1, "Config Filename = %1.",configFile,"");
		System.out.println( "Xtorm Start Time :: " +  getCurrentTime() );  //start time control

		m_console.writeln("Ready");		
	    return true;
	}

	// Stops all agents, then the log writers
	public void stopAsync() 
	{
		m_console.writeln("Stopping Server");

		// Do a two phase shutdown
		m_console.writeln("Stopping server agents");
		String aname = "";
		Vector avs = m_localAgents.getAll();
		avs = m_localAgents.getAll();
		// First pass calls stopReady on every agent, CONTROL included, so each one can prepare
		// before any of them is stopped.
		for (int i=0; i<avs.size(); i++) {
			aname = (String)avs.elementAt(i);
			asysAgent agent = m_localAgents.get(aname);
			m_baseLog.logMessage(105,"Agent %1 stopping.",aname+"(Previous phase)","");
			agent.stopReady();
		}
		// Second pass stops every agent except CONTROL, whose trace manager and license manager
		// are closed directly below.
		for (int i=0; i<avs.size(); i++) {
			aname = (String)avs.elementAt(i);
			if (! aname.equals("CONTROL")) { // we'll handle CONTROL manually
				asysAgent agent = m_localAgents.get(aname);
				m_baseLog.logMessage(105,"Agent %1 stopping.",aname,"");
				agent.stop();
			}
		}	
		// Shut down CONTROL's own resources
		m_traces.closeAll(); 
		m_licManager.close();
		m_baseLog.logMessage(106,"Agent CONTROL stopped normally.","","");

		// Close the log writers 
		m_console.writeln("Stopping log writers");

		// Log writers close after the agents so that the agents' stop messages and CONTROL's own
		// "stopped" message can still be written.
		for (int i=0; i<m_logWriters.size(); i++) {
			asysLogWriterIF lw = (asysLogWriterIF)m_logWriters.elementAt(i);        
			lw.close();
		}
		// These exist only when a SYSTEMOUT attribute redirected the standard streams, and a
		// failure while closing the file is ignored.
		if ( sysOutFile != null ) {
			try {
				sysOutFile.close();
			} catch(Exception e) {
			}
		}
		if ( sysOutStream != null )
			sysOutStream.close();

		// Note: The m_console is the server's console interface, not a reference to the log writer
		//  so will still be open
		m_logWriters.removeAllElements();
		m_console.writeln("Server Stopped");
		// The debug tracer is closed last, after the final console message.
		if ( m_debugTracer != null )
			m_debugTracer.close();
	}
	
	// Current XML file parsing context
	private asysLogWriterIF m_curLogWriter = null;
	/**
	 * Set by launchAgent and cleared when the AGENT element ends. While it is set, nested elements
	 * are forwarded to that agent.
	 */
	private asysAgent m_curAgent = null;
	/**
	 * Flags for the element currently open. startParms tests them in a fixed order, so an open
	 * LOGWRITER claims all nested elements before any other branch is tried.
	 */
	private boolean m_inServer = false;
	private boolean m_inLocalAgents = false;
	private boolean m_inAgent = false;
	private boolean m_inLogWriter = false;
	private boolean m_inServerList = false;
	/**
	 * Filled from SERVER attributes, with defaults applied there when an attribute is missing.
	 */
	private String  m_baseLogname = "";
	private String  m_deleteConf = "";

	// XML file entry point
	public void startParms(String szName, Hashtable attrs) 
	{
		// Initial config start
		if (szName.equals("SERVER")) 
		{
			// BASEMSG defaults to "msg/base.mc". BYTEBUFFER turns the shared byte pool on only for
			// "TRUE" in any case; any other value or no value turns it off.
			m_inServer = true;
			m_baseLogname = (String)attrs.get("BASEMSG");
			if ( m_baseLogname == null )
				m_baseLogname = "msg/base.mc";
			m_deleteConf = (String)attrs.get("DELETECONF");
			if ( m_deleteConf == null )
				m_deleteConf = "FALSE";

			String byteBuffer = (String)attrs.get("BYTEBUFFER");
			if ( byteBuffer != null && byteBuffer.equalsIgnoreCase("TRUE") )
				asysBytePooler.getInstance().setEnabled(true);
			else
				asysBytePooler.getInstance().setEnabled(false);

		}
		// Server log writers
		else if (m_inServer && szName.equals("LOGWRITER")) 
		{
			// LOGWRITER counts only inside SERVER. LEVEL is trimmed before parsing, so " 3 " gives
			// 3 and "abc" gives 0, and if several writers set LEVEL the last one wins.
			createLogWriter((String)attrs.get("CLASS")); 
			String sdebug =  (String)attrs.get("LEVEL");
			if ( sdebug != null ) {
				sdebug = sdebug.trim();
				try {
					m_debugLevel = Integer.parseInt( sdebug );
				}catch(Exception e) {
					m_debugLevel = 0;
				}
			}
			
			setSystemOut((String)attrs.get("SYSTEMOUT"));
			// The flag is raised after the LOGWRITER element itself is handled, so only its
			// children are forwarded to the writer.
			m_inLogWriter = true;
		}
		else if (m_inLogWriter) 
		{
			// Remember that by convention we use getLastError to return setup errors
			if ( m_curLogWriter != null ) {
				// Children go to the writer created most recently. If that writer could not be
				// created, the field is null and the children are dropped.
				m_curLogWriter.startParms(szName,attrs);
				String sErr = m_curLogWriter.getLastError();
				if (! sErr.equals(""))
					m_console.writeln("Error initializing log writer (%1)",sErr);
			}
		}
		else if (szName.equals("DEBUGTRACER")) {
			// Reflection creates the tracer; a later DEBUGGER element expects this to have already
			// set m_debugTracer.
			createDebugTracer((String)attrs.get("CLASS")); 
		}
		else if (szName.equals("DEBUGGER")) {
			m_debugTracer.startParms(szName,attrs);
			String sErr = m_debugTracer.getLastError();
			if (! sErr.equals(""))
				m_console.writeln("Error initializing debug tracer (%1)",sErr);
		}
		else if (szName.equals("LOCALAGENTS")) 
		{
			// TIMEDIFF and MACHINEID are parsed as integers into inherited fields.
			m_inLocalAgents = true;
			String s = (String)attrs.get("TIMEDIFF");
			if (s!=null) {
				m_timeDiff = Integer.parseInt(s);
			}
			s = (String)attrs.get("MACHINEID");
			if (s!=null) {
				m_machineId = Integer.parseInt(s);
			}
		}
		else if ( szName.equals("AGENT") && m_inLocalAgents) 
		{
			// Only AGENT elements inside LOCALAGENTS launch an agent. If launching fails,
			// m_curAgent stays null and the agent's nested elements are ignored.
			m_inAgent = true;
			m_szCurrentAgentName    = (String)attrs.get("NAME");
			launchAgent(attrs); // Current agent will default to that for processing parms
		}
		else if (m_inAgent) 
		{	
			if ( m_curAgent != null ) {
				// For the COMM agent, any nested element can provide PORT, HOSTNAME or LICENSE,
				// and an empty value keeps the earlier one. The element is still forwarded to the
				// agent afterwards.
				if ( m_szCurrentAgentName.equals("COMM") ) {// Getting port number
					String port = (String)attrs.get("PORT");
					if (port!=null && port.length() > 0) m_nCommPortNumber = Integer.parseInt (port);
						// HOSTNAME is read whether or not PORT was present; its indentation does
						// not place it under the PORT test.
						String ipaddr = (String)attrs.get("HOSTNAME"); // Get host name
						if (ipaddr!=null && ipaddr.length() > 0) m_hostName = ipaddr;

					String licFile = (String)attrs.get("LICENSE");	// Get license path
					if (licFile!=null && licFile.length() > 0) m_licFilePath = licFile;
				}
				m_curAgent.startParms(szName,attrs);
			}
		}
		else if (szName.equals("SERVERLIST")) 
		{
			m_inServerList = true;
		}
		else if ( m_inServerList && szName.equals("EXTERNSERVER") ) 
		{
			// A name longer than 16 characters is cut to its first 16. An entry with no ADDRESS is
			// dropped, and an empty NAME leaves out the "name" key.
			Hashtable h = new Hashtable();
			boolean bInsert = false;
			String addr = (String)attrs.get("ADDRESS");
			String name = (String)attrs.get("NAME");
			if (name != null  && name.length() > 16 )
				name = name.substring(0,16);
			if ( addr != null && addr.length() > 0 ) {
				h.put("address",addr);
				bInsert = true;
			}
			if ( name != null && name.length() > 0 ) {
				h.put("name",name);
			}
			if ( bInsert )
				m_servers.addElement( h );
		}
	}  
	
	/**
	 * Clears the context flags as elements close. A closing tag inside an AGENT that matches no
	 * earlier branch is passed to that agent, and the AGENT end itself is not.
	 */
	public void endParms(String szName) 
	{
		if (szName.equals("SERVER") && m_inServer) 
		{
			m_inServer = false;
			// Now an opportunity to create the base log writer to do server logged messages
			m_baseLog = new asysLog();
			m_baseLog.setData("BASE",m_baseLogname,m_console);
			m_baseLog.setDebugLevel( m_debugLevel );
			for (int i=0; i<m_logWriters.size(); i++) {
				m_baseLog.setWriter((asysLogWriterIF)m_logWriters.elementAt(i));
			}

			m_compLog = m_baseLog; // CONTROL logs through the base log
		}
		else if ( m_inLogWriter && szName.equals("LOGWRITER")) 
		{
			m_inLogWriter = false;
		}
		else if ( szName.equals("DEBUGTRACER")) 
		{
			// The static tracer shared by all agents is created once and wraps this instance's
			// tracer. A second DEBUGTRACER end does not replace it.
			if ( asysAgent.m_debugTracer == null ) {
				asysAgent.m_debugTracer = new asysDebug();
				asysAgent.m_debugTracer.setWriter( m_debugTracer );
			}
		}
		else if ( szName.equals("LOCALAGENTS") && m_inLocalAgents) 
		{
			m_inLocalAgents = false;
		}
		else if ( szName.equals("AGENT") && m_inAgent) 
		{
			m_inAgent = false;
			m_curAgent = null;
		}
		else if ( szName.equals("SERVERLIST") && m_inServerList) 
		{
			m_inServerList = false;
		}
		else if ( m_inAgent && m_curAgent != null) 
		{ 
			m_curAgent.endParms(szName);
		}
	}
	
	/**
	 * Only commands in the listed cases are handled, and anything else is silently ignored.
	 */
	public void processAsync(asysTransact t) 
	{
		switch (t.m_cmd) {

			case asysCmnd.CONTROL_GETAGENTS:
			case asysCmnd.CONTROL_GETTRACES:
			case asysCmnd.CONTROL_SETTRACEOPTION:
			case asysCmnd.CONTROL_SETTRACEENABLED:
			case asysCmnd.CONTROL_GETTRACEBUFFER:
			case asysCmnd.CONTROL_CLEARTRACEBUFFER:
			case asysCmnd.CONTROL_GETTEXTFILE:
			case asysCmnd.CONTROL_GETSERVERS:
			case asysCmnd.CONTROL_GETACTIVITY:
			case asysCmnd.CONTROL_CHANGEPSWD:
			case 20:
			case 21:
			case asysCmnd.CONTROL_UPLOADFILE:
			case asysCmnd.CONTROL_GETEXTPSWDS:
			case asysCmnd.CONTROL_ADDEXTPSWD:
			case asysCmnd.CONTROL_DELEXTPSWD:
			case asysCmnd.CONTROL_GETVERSION:
			case asysCmnd.CONTROL_GETPSWDS:
			{
				// These go to the operator's handleCmd, and the group below goes to
				// handleUnsecuredCmd.
				m_oper.handleCmd(t);
				break;
			}
			case asysCmnd.CONTROL_GETTRANSCOUNT:
			case asysCmnd.CONTROL_GETSCHEDCMDS:
			case asysCmnd.CONTROL_AGENTGETSERVERS:
			case asysCmnd.CONTROL_GETAGENTPULSE:
			{
				m_oper.handleUnsecuredCmd(t);
				break;
			}	  
			case asysCmnd.CONTROL_STOPALL:
			{
				// Shutdown, this will disconnect us, so first reply
				respond(t);	
				try {
					Thread.sleep(2000);
				} catch (Exception e) {			
				}
				stopAsync();   // Disconnects everyone
				System.exit(0);

				break;
			}
			case asysCmnd.CONTROL_AGENTSTATUS:
			{
				startHealthCheck(t);
				break;
			}
			case asysCmnd.CONTROL_GETAGENTHEALTH:
			{
				// A transaction flagged RSP is an agent's reply during a health check. Otherwise
				// it is a request to CONTROL, which adds a row of five values: type, name, status,
				// byte pool text, and health level last.
				if ( t.m_flags == asysTransact.RSP) {
					// Continue
					continueHealthCheck( t );
				}
				else { /* send back the health info */
					asysParmList l = (asysParmList)t.m_data;
					asysParmVector v = new asysParmVector();
					v.setValues( m_type, m_name, 
							     m_healthStatus, asysBytePooler.getPool().toString(), Integer.toString(m_healthLevel) );
					l.add( v );
					respond( t );
				}
				break;
			}	
			default:
			{
				break;
			}
		}
	}

	//------------------------------------------------------------------------------
	// PRIVATE PROCEDURES
	//------------------------------------------------------------------------------

	private void launchAgent(Hashtable parms) 
	{
		// NAME, TYPE, CLASS and MSGFILE are required. DESC and OPCLASS default to the empty
		// string.
		String name     = (String)parms.get("NAME");
		String type     = (String)parms.get("TYPE");
		String desc     = (String)parms.get("DESC");
		if ( desc == null ) desc = "";
		String opclass  = (String)parms.get("OPCLASS");
		if ( opclass == null ) opclass = "";
		String aclass   = (String)parms.get("CLASS");
		String msgfile  = (String)parms.get("MSGFILE");
		if (name == null || type == null || aclass == null || msgfile == null) 
		{
			m_baseLog.logMessage(101,"Required parameter missing for an agent.","","");
			m_healthLevel = 5;
			m_healthStatus = "Error starting agent(s)";
			return;
		}
		try {
			// The first public constructor is invoked with no arguments, so the agent class is
			// expected to expose a public no-argument constructor.
			Class agentClass = Class.forName(aclass);
			Object [] args = new Object[0];
			Constructor[] cons = agentClass.getConstructors();
			m_curAgent = (asysAgent)cons[0].newInstance(args);
		} 
		catch (Exception e) 
		{
			m_healthLevel = 5;
			m_healthStatus = "Error starting agent(s)";
			m_baseLog.logMessage(102,"Error (%1) loading agent class %2.",e.getMessage(),aclass);
			return;
		}
		
		// Check for a debugger id
		String debug = (String)parms.get("DEBUG");
		if ( debug != null && debug.length() > 0 ) {
			// The debugger id goes into a static map keyed by agent name and is also set on the
			// agent itself.
			asysAgent.m_debuggingMap.put(name,debug);
			m_curAgent.m_debuggerId = debug;
		}

		// The base log will have any writers already set
		m_curAgent.m_baseLog = m_baseLog;
		m_curAgent.m_compLog = new asysLog();
		m_curAgent.m_compLog.setData(name,msgfile,m_console);
		m_curAgent.m_compLog.setDebugLevel( m_debugLevel );
		for (int i=0; i<m_logWriters.size(); i++) {
			m_curAgent.m_compLog.setWriter((asysLogWriterIF)m_logWriters.elementAt(i));
		}
		// Set some common parameters
		m_curAgent.m_console = m_console;
		m_curAgent.m_name = name;
		m_curAgent.m_type = type;
		m_curAgent.m_desc = desc;
		m_curAgent.m_opclass = opclass;
		m_curAgent.m_localAgents = m_localAgents;
		m_localAgents.add(name,m_curAgent);
		
		// Optional minimum health level, used by the health check
		String sMinHealth = (String) parms.get("MINHEALTH");
		// A MINHEALTH value that won't parse is ignored, and the agent keeps its default
		// m_minHealth.
		if (sMinHealth!=null && sMinHealth.length() > 0) {
		 try {
			m_curAgent.m_minHealth = Integer.parseInt(sMinHealth);
		 } catch (Exception e) {
		 }
	 	}
		
		m_curAgent.m_traces =  m_traces; // for passing to agents who need 
	}

	private FileOutputStream sysOutFile = null;
	private OurPrintStream sysOutStream = null;

	/**
	 * Sends both stdout and stderr to one file opened for appending, with autoflush on. A null or
	 * empty name leaves the streams as they are.
	 */
	private void setSystemOut( String fileName ) {
		if ( fileName == null || 
			 fileName.length() < 1 )
			 return;
		 try {
			 sysOutFile = new FileOutputStream( fileName, true );
			 sysOutStream = new OurPrintStream(sysOutFile,true);
			 System.setOut( sysOutStream );
			 System.setErr( sysOutStream );
		 } catch(Exception e) {
			m_console.writeln("Unable to start capturing System.out (%1)",e.getMessage(),"");
			System.out.println("Unable to start capturing System.out (" + e.getMessage() + ")");
		 }
	}

	private SimpleDateFormat sysOutFormatter = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss] ");

	// Prefixes each printed line with a timestamp
	class OurPrintStream extends PrintStream {

		public OurPrintStream(OutputStream out, boolean autoFlush) {
			super(out,autoFlush);
		}

		/**
		 * Only println(String) is overridden. With the pattern above, "hi" becomes "[yyyy/MM/dd
		 * HH:mm:ss] hi" with the current time filled in.
		 */
		public void println(String x) {
			String now = sysOutFormatter.format( new Date() );
			String my = now + x;
			super.println(my);
		}
	}

	private void createLogWriter(String className) {
		try {
			// The field is cleared first so that a failed creation cannot leave an older writer in
			// place to receive the new LOGWRITER's children.
			m_curLogWriter = null;    
			Class logClass = Class.forName(className);
			Object [] args = new Object[0];
			Constructor[] cons = logClass.getConstructors();
			m_curLogWriter = (asysLogWriterIF)cons[0].newInstance(args);
			m_logWriters.addElement(m_curLogWriter);
			m_console.writeln("Log writer %1 started",className);
			m_curLogWriter.setConsole(m_console); // so it can do console messages
		} 
		catch (Exception e) {
			m_healthLevel = 4;
			m_healthStatus = "Error log writer(s)";
			m_console.writeln("Unable to start log Writer %1 (%2)",className,e.getMessage());
		}    	
	}

	private void createDebugTracer(String className) {
		try {
			// On failure the tracer stays null, and the health level drops to 4.
			m_debugTracer = null;    
			Class logClass = Class.forName(className);
			Object [] args = new Object[0];
			Constructor[] cons = logClass.getConstructors();
			m_debugTracer = (asysDebugTraceIF)cons[0].newInstance(args);
			m_console.writeln("Debug tracer %1 started",className);
			m_debugTracer.setConsole(m_console); // so it can do console messages
		} 
		catch (Exception e) {
			m_healthLevel = 4;
			m_healthStatus = "Error debug tracer(s)";
			m_console.writeln("Unable to start debug tracer %1 (%2)",className,e.getMessage());
		}    	
	}

	private void startHealthCheck(asysTransact t) {

		String aId;

		// A request that arrives while a check is running gets an immediate single row of four
		// values with level "1".
		if ( nowRunning ) {
			// Report  error and get out
			asysParmList l = new asysParmList();
			asysParmVector v = new asysParmVector();
			v.setValues("COMM","SYSTEM","another process's checking is running...","1");
			l.add(v);
			t.m_data = l;
			respond(t);
			return;
		}
		nowRunning = true;

		// Snapshots the agent names, remembers the request to answer later, and takes the
		// operation from the parameter's name, for example "check".
		m_allHealthAgents = m_localAgents.getAll();
		m_curHealthIdx = 0;
		m_curHealthTrans = t;
		asysParmNameValue p = (asysParmNameValue)t.m_parm;
		m_curHealthOp = p.m_name;
		// WARNING: This code does not test to see if the local agents is EMPTY!
		aId = (String)m_allHealthAgents.elementAt( 0 );
		m_localAgents.get(aId);
		t = newTransact(asysCmnd.CONTROL_GETAGENTHEALTH,asysTransact.RSP_REQUESTED);
		// One parameter list is created here and passed to every agent in turn, so each agent's
		// row is added to the same list.
		t.m_data = new asysParmList();
		send(t,aId,"");

	}

	/**
	 * Example with agents [CONTROL, A, B]: the reply to index 0 is checked against row 0 and A is
	 * asked next, then B. After B's reply the index reaches 3, and the full list answers the
	 * original request.
	 */
	private void continueHealthCheck( asysTransact t) {
		String aId;
		asysAgent a;

		/*
		   We get here after some subordinate agent replies
		*/


		if ( m_curHealthIdx >= m_allHealthAgents.size() ) {
			// Must have been the final reply
			m_curHealthTrans.m_data = t.m_data;
			respond(m_curHealthTrans);
			nowRunning = false;
			return;
		}
		aId = (String)m_allHealthAgents.elementAt( m_curHealthIdx );
		a = m_localAgents.get(aId);

		// Do any tests here, such as quit on low health
		if ( m_curHealthOp.equals("check") ) {
			// Rows are found by position, which assumes each agent added exactly one row in the
			// same order as the name snapshot.
			asysParmList l = (asysParmList)t.m_data;
			// Get the current agent entry from the list of agents
			asysParmVector v = (asysParmVector)l.get(m_curHealthIdx);
			// Get this agent health level
			int curHealth = Integer.parseInt(v.get(v.count()-1)); // the level is the last value (CONTROL's row also has the byte pool)
			if ( curHealth > a.m_minHealth ) {
				// This is bad, cancel any further testing and return
				respond(m_curHealthTrans,asysTransact.RCODE_ERROR,116,"The agent %1 in the EIM server has failed. %2.",
					a.m_name,"Minimum health level " + Integer.toString(a.m_minHealth) + 
					", reported level " + Integer.toString(curHealth) + " (" + v.get(2) + ")");
				nowRunning = false;
				return;
			}
		}

		// Any operation other than "check" skips the level test and just collects rows.
		m_curHealthIdx++;
		if (  m_curHealthIdx >= m_allHealthAgents.size() ) {
			// We're finished
			m_curHealthTrans.m_data = t.m_data;
			respond(m_curHealthTrans);
			nowRunning = false;
		}
		else {
			// Go ask the next suborndinate agent
			aId = (String)m_allHealthAgents.elementAt( m_curHealthIdx );
			a = m_localAgents.get(aId);
			asysTransact  newT = newTransact(asysCmnd.CONTROL_GETAGENTHEALTH,asysTransact.RSP_REQUESTED);
			// The growing list is forwarded to the next agent so that it can add its own row.
			newT.m_data = t.m_data;
			send(newT,aId,"");
		}
		
	}

	// Password lookups are delegated to the operator
	public String getExtPassword(String key) {
		// The lookup is delegated to the operator agent.
		return m_oper.getExtPassword(key);
	}
	public String getExtPassword(String key, StringBuffer err) {
		return m_oper.getExtPassword(key,err);
	}  
}
