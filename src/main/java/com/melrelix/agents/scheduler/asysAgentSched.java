/*
 * Runs the scheduler agent: it collects its configuration, loads the task and history stores, and
 * answers scheduler and control commands that arrive as transactions. startParms is called once
 * per parameter group and fills the file, format and limit fields. start builds the running-task
 * list, then the task store and the history store, and loads both. startFinal asks CONTROL for the
 * server list and starts the asysSchedExec thread, which shares tasks, runningList, allHistories
 * and badservers with this object. processAsync sends each transaction to a handler by command
 * code. Replies to server, pulse and discovery requests move servers from badservers into
 * serverList and fill taskList with the commands each server can schedule.
 */
package com.melrelix.agents.scheduler;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListException;
import com.melrelix.util.asysTrace;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class asysAgentSched extends asysAgent
{
	/**
	 * start returns this once both documents load; no code in this class assigns it.
	 */
	private boolean 					startOk=true;
	/**
	 * Set from FILENAME in the "tasks" parameter group and passed to asysTasks in start; it stays
	 * null if the group or the attribute is absent.
	 */
	private String 						tasksFileName;	
	/**
	 * Set from BASEDIR in the "tasks" parameter group, together with tasksFileName.
	 */
	private String						tasksBaseDir;		  
	/**
	 * Set from BASEDIR in the "history" parameter group and passed to the asysHistory store that
	 * handles all histories.
	 */
	private String 						histBaseDir;
	private String 						histFileName;
	/**
	 * Set from BASEDIR in the "histories" group; handleHistory reads per-task history files from
	 * here, and the executor thread also receives it.
	 */
	private String						histTaskBaseDir;
	/**
	 * Default date-time pattern; a non-empty DATETIMEFORMAT in the "info" group replaces it, and
	 * handleGetFormats reports it first.
	 */
	private String						datetimeformat = "yyyy-MM-dd 'at' HH:mm:ss";
	/**
	 * handleGetFormats reports this time pattern third; TIMEFORMAT in the "info" group overrides
	 * it.
	 */
	private String						timeformat = "HH:mm:ss";
	/**
	 * handleGetFormats reports this date pattern second; DATEFORMAT in the "info" group overrides
	 * it.
	 */
	private String						dateformat = "yyyy-MM-dd";
	/**
	 * Address of this server. startReady and a flag-3 GETACTIVITY reply replace it, and
	 * handleGetServers compares it with the returned addresses to decide whether to add a
	 * LocalHost entry.
	 */
	private String 						ourAddress = "localhost:2102";	
	/**
	 * An empty string means no ENCODING was configured; the value is passed on to every task and
	 * history store this class creates.
	 */
	private String						encoding = "";
	/**
	 * Parsed from AGEINDAYS in the "history" group; it stays 0 when the attribute is absent.
	 */
	private int		  					histAgeInDays;
	/**
	 * Parsed from MAX in the "histories" group; it is passed to each asysHistTask and to the
	 * executor.
	 */
	private int 						histTaskMax;
	/**
	 * Parsed from VIEW in the "info" group and passed as the limit when the "tasks" and
	 * "trigtasks" activity lists are built; it stays 0 when absent.
	 */
	private int 						numToView=0;
	private asysTrace					agentTrace;
	/**
	 * One row (group, key, value) per configuration attribute of every group, re-sorted after each
	 * group; this is the list returned for the "agentparms" activity request.
	 */
	private asysParmList				parmsList  = new asysParmList();	
	/**
	 * Schedulable commands gathered from discovery replies. doDiscovery clears it, and so does
	 * each server-list reply, so it holds only what has arrived since the last reset.
	 */
	private asysParmList				taskList   = new asysParmList();
	/**
	 * Servers that have answered a pulse, stored as name/value rows with the address under VALUE;
	 * code in this class only ever adds to it.
	 */
	private asysParmList				serverList = new asysParmList();
	/**
	 * Servers that have not yet answered a pulse. The synchronized wrapper guards single calls,
	 * but iterating over it still requires a manual lock, so every loop over it in this class
	 * holds the list's monitor.
	 */
	private List            			badservers = Collections.synchronizedList(new ArrayList());
	/**
	 * Created in start; stays null until then.
	 */
	private asysTasks					tasks=null;
	private asysHistory					allHistories=null;
	private asysRunningTasks			runningList = null;
	/**
	 * Created and started in startFinal; stopAsync and the health check test it for null.
	 */
	private asysSchedExec				schedThread = null;
	/**
	 * handleGetHealthCheck reports this value and sets it to 5 when the executor thread is dead or
	 * absent.
	 */
	private int 						m_healthLevel=1;  //1 = Good
	private String 						m_healthStatus="running normally...";
	
	
	public asysAgentSched()
	{
		super();
	}
	
	/**
	 * Stores every attribute of one parameter group in parmsList, then reads the keys that group
	 * is known to carry into fields. Group names match without regard to case; a group with any
	 * other name is recorded only in parmsList. VIEW, AGEINDAYS and MAX go through
	 * Integer.parseInt, so a non-numeric value throws NumberFormatException out of this method.
	 */
	public void startParms(String name, Hashtable attrs)
	{
		
		ParmsComparator c = new ParmsComparator();
		
		Set 								keys = attrs.keySet();
		Iterator 							i = keys.iterator();
		
		while (i.hasNext())
		{
			asysParmVector row = new asysParmVector();
			
		    // The keys and values are cast to String, so the caller's Hashtable must hold only
		    // strings.
		    String key = (String) i.next();
		    String value = (String) attrs.get(key);
		    
		    row.setValues(name,key,value);
		    parmsList.add(row);
		}
		
		// Sorting after every group keeps parmsList ordered across all calls, not only within one
		// group.
		parmsList.sort(c);		

		if (name.equalsIgnoreCase("info"))
		{
			// VIEW is parsed whenever the attribute is present, even if it is empty, whereas the
			// format keys below are used only when they are non-empty.
			String s = (String) attrs.get("VIEW");
			if (s != null)
				numToView = Integer.parseInt(s);		
			
			// This local hides the field, so the assignment below must go through this.encoding to
			// take effect.
			String encoding = (String) attrs.get("ENCODING");
			if (encoding != null && encoding.length() > 0)
				this.encoding = encoding;
			
			s = (String) attrs.get("DATETIMEFORMAT");
			if (s != null && s.length() > 0)
				datetimeformat = s;
			
			s = (String) attrs.get("TIMEFORMAT");
			if (s != null && s.length() > 0)
				timeformat = s;
			
			s = (String) attrs.get("DATEFORMAT");
			if (s != null && s.length() > 0)
				dateformat = s;
		}
		else if (name.equalsIgnoreCase("tasks"))
		{
			// These may be null if the attribute is missing; start passes them on to asysTasks
			// without a check.
			tasksFileName = (String) attrs.get("FILENAME"); 
			tasksBaseDir = (String) attrs.get("BASEDIR");
		}
		else if (name.equalsIgnoreCase("history"))
		{
			histFileName = (String) attrs.get("FILENAME");
			histBaseDir = (String) attrs.get("BASEDIR");
			
			String s = (String) attrs.get("AGEINDAYS");
			if (s != null)
				histAgeInDays = Integer.parseInt(s);
			
		}
		else if (name.equalsIgnoreCase("histories"))
		{
			histTaskBaseDir  = (String) attrs.get("BASEDIR");
			
			String s = (String) attrs.get("MAX");
			if (s != null)
				histTaskMax = Integer.parseInt(s);
		}
	}
	
	/**
	 * No group needs any work once its attributes are read, so this is empty.
	 */
	public void endParms(String name)
	{
	}
	
	public String getEncoding()
	{
		return encoding;
	}
	
	/**
	 * Returns a single-entry list that describes the discovery command this agent offers for
	 * scheduling on machine mach. The suspend, status and stop values of "No" are the same keys
	 * that handleSuspendTask, handleStatusTask and handleStopTask require to be YES, and
	 * "parameters" of "0" declares that the command takes no arguments.
	 */
	public asysParmList getSchedTasks(String mach)
	{
		asysParmList	l = new asysParmList();
		asysParmHashtable h = new asysParmHashtable();
		
		h.setValue("machine",mach);
		h.setValue("agent",m_name);
		h.setValue("command",String.valueOf(asysCmnd.SCHED_DODISCOVERY));
		h.setValue("description","Discover Commands");
		h.setValue("suspend","No");
		h.setValue("status","No");
		h.setValue("stop","No");
		h.setValue("parameters","0");
		l.add(h);
		
		return l;
	}
	
	/**
	 * Sets both health fields together so the level and the text that handleGetHealthCheck reports
	 * stay consistent.
	 */
	public void setHealthLevel(int level, String status)
	{
		m_healthLevel = level;
		m_healthStatus = status;
	}
	
	/**
	 * Builds the shared objects in dependency order. The trace comes first because every object
	 * receives it, and runningList comes before tasks because asysTasks is given it. The
	 * constructors only record their settings; the load calls read the documents. Any failure logs
	 * a message and returns false at once, so later objects may exist but remain unloaded.
	 */
	public boolean start()
	{
		//
		//set up trace for this component if requested.
		//
		m_traces.setTraceDefault("Scheduler","ENABLED","TRUE");	
		// create is called after the default is registered, so the trace starts out enabled unless
		// the configuration says otherwise.
		agentTrace = m_traces.create("Scheduler");			
		
		try
		{
			runningList = new asysRunningTasks(m_compLog,agentTrace);
		}
		catch(asysListException e)
		{
			// The second insert is empty because the message has only one placeholder.
			m_compLog.logMessage(4032,
			                     "Error creating running task list - Message: %1 ",
								 e.getMessage(), "");
								 
			return false;							 
		}							 
		
		tasks = new asysTasks(tasksFileName,tasksBaseDir,m_compLog,agentTrace,runningList,encoding);
		allHistories = new asysHistory(histFileName,histBaseDir,histAgeInDays,m_compLog,agentTrace,encoding);
		
		try
		{
			// The task document must load before the history document; if it fails, start returns
			// without loading the history store.
			tasks.load();
		}
		catch(asysListException e)
		{
			m_compLog.logMessage(4007,"Error loading %1 XML document - Message: %2 ",
			                     "tasks", e.getMessage());
			return false;
		}
		
		try
		{
			allHistories.load();
		}
		catch(asysListException e)
		{
			m_compLog.logMessage(4007,"Error loading %1 XML document - Message: %2 ",
			                     "AllHistory", e.getMessage());
			return false;
		}
		
		return startOk;
	}
	
	/**
	 * Takes the address the local agents report for this server, which handleGetServers later
	 * looks for in the server list.
	 */
	public void startReady()
	{
		//
		//remember the address of this server
		//		
		ourAddress = m_localAgents.getOurTarget();		
	}	
	
	/**
	 * Sends the first server-list request with flag 2. Its reply comes back through processAsync
	 * to handleGetServers and starts the pulse and discovery chain. The executor thread then
	 * starts, sharing the task store, running list, history store and badservers; this method
	 * returns true in every case.
	 */
	public boolean startFinal()
	{
		asysTransact	t;

		//
		//ask the control agent for the list of servers.
		//
		t = newTransact(asysCmnd.CONTROL_AGENTGETSERVERS,2);
		// An empty machine string addresses the CONTROL agent without naming a particular server.
		send(t,"CONTROL","");

		schedThread = new asysSchedExec(this,m_compLog,agentTrace,tasks,runningList,
		                                allHistories, histTaskBaseDir, histTaskMax, badservers);
		schedThread.start();
		return true;
	}
	
	//
	//Process asynchronous commands
	//
	public void processAsync(asysTransact t)
	{
		// Sends each transaction to a handler by command code. SCHED_STOP_CMND and
		// SCHED_VALPARMS_CMND are answered with an error at once, and unlisted codes go to
		// defaultProcess.
		switch (t.m_cmd)
		{
			case asysCmnd.CONTROL_GETACTIVITY:
				handleActivity(t);
				break;
				
			case asysCmnd.CONTROL_GETSCHEDCMDS:
				handleDiscovery(t);
				break;
				
			case asysCmnd.CONTROL_GETAGENTHEALTH:
				handleGetHealthCheck(t);
				break;
				
			case asysCmnd.CONTROL_AGENTGETSERVERS:
				handleGetServers(t);
				break;
				
			case asysCmnd.CONTROL_GETAGENTPULSE:
				handlePulse(t);
				break;					
				
			case asysCmnd.SCHED_ADDTASK:
				handleAddTask(t);
				break;
				
			case asysCmnd.SCHED_UPDTASK:
				handleUpdateTask(t);
				break;
				
			case asysCmnd.SCHED_DELTASK:
				handleDelTask(t);
				break;
				
			case asysCmnd.SCHED_GETTASK:
				handleGetTask(t);
				break;
				
			case asysCmnd.SCHED_GETTASKS:
				handleGetTasks(t);
				break;			

			case asysCmnd.SCHED_GETCOMMANDS:
				handleGetCmnds(t);
				break;				

			case asysCmnd.SCHED_START_CMND:
				handleStartCmnd(t);
				break;		

			case asysCmnd.SCHED_STOP_CMND:
				respond(t,2,4099,
				        "The schedule stop command is not support - scheduler agent (%1) source %2.",m_name,t.m_srcMach+":"+t.m_srcAgent);
			
				break;		
				
			case asysCmnd.SCHED_CONTINUE_CMND:
				handleContCmnd(t);
				break;
				
			case asysCmnd.SCHED_SUSPEND_CMND:
				handleSuspendCmnd(t);
				break;
				
			case asysCmnd.SCHED_GETSTATUS_CMND:
				handleStatusCmnd(t);
				break;
				
			case asysCmnd.SCHED_VALPARMS_CMND:
				respond(t,2,4103,
				        "The schedule validate parameters command is not support - scheduler agent (%1) source %2.",m_name,t.m_srcMach+":"+t.m_srcAgent);
			
				break;											
				
			case asysCmnd.SCHED_FINISHED:
				handleFinish(t);
				break;					
				
			case asysCmnd.SCHED_GETHISTORY:
				handleHistory(t);
				break;					
				
			case asysCmnd.SCHED_NOWTASK:
				handleNowTask(t);
				break;					
							
			case asysCmnd.SCHED_STOPTASK:
				handleStopTask(t);
				break;					

			case asysCmnd.SCHED_SUSPENDTASK:
				handleSuspendTask(t);
				break;					

			case asysCmnd.SCHED_STATUSTASK:
				handleStatusTask(t);
				break;					
				
			case asysCmnd.SCHED_TASKRUN:
				handleTaskRun(t);
				break;			

			case asysCmnd.SCHED_GETFORMATS:
				handleGetFormats(t);
				break;					
				
			case asysCmnd.SCHED_DODISCOVERY:
				handleDoDiscovery(t);
				break;								
				
			default:
				defaultProcess(t);
				break;
		}
	} 
	
	//
	//Stop the scheduling execution thread.
	//
	public void stopAsync()
	{
	   	
	   	// schedThread is null if startFinal never ran, so only a thread that was started is asked
	   	// to end.
	   	if (schedThread!= null)
	   		schedThread.terminate();
	}		
		
	//
	//write a message in the trace file if enabled
	//
	protected void writeToTrace(String message)
	{
		// agentTrace is null until start has run, so messages sent before then are dropped.
		if (agentTrace != null)
			agentTrace.writeln(message);
	}

	//
	//write a message in the log file
	//
	protected void writeToLog(int msgID, String message, String ins1, String ins2)
	{
		if (m_compLog != null)
			m_compLog.logMessage(msgID,message,ins1,ins2);
	}	
	
	//
	//discover commands the other agent supports
	//
	protected void doDiscovery()
	{
		// Clearing taskList first rebuilds it from the new replies instead of appending to the old
		// contents. Each known server then gets a GETSCHEDCMDS request with flag 2, and
		// handleDiscovery appends the answers as they arrive.
		int									i;
		String 								serveraddr;		
		asysTransact      					t;
		asysParmNameValue					server;

		//
		//discover the task types of each agent type
		//
		if (taskList.count() > 0)
			taskList.clear();
			
		// Every server that has answered a pulse is queried again; servers that have not yet
		// answered are discovered when their pulse reply arrives in handlePulse.
		synchronized(serverList)
		{
			for (i=0 ; i < serverList.count() ; i++)
			{
				server = (asysParmNameValue) serverList.get(i);
				serveraddr = server.getValue("VALUE");
				t = newTransact(asysCmnd.CONTROL_GETSCHEDCMDS,2);
				send(t,"CONTROL",serveraddr);
			}
		}
	}
	
	//
	//send PULSE commands to all servers
	//
	protected void doServerPulses()
	{
		// Sends a pulse request to every server that has not yet answered one. handlePulse handles
		// each reply and removes that server from badservers; a server that never replies stays in
		// the list and is pulsed again on the next call.
		int									i;
		String 								serveraddr;		
		asysTransact      					t;
		asysParmNameValue					server;
		
		// The lock is held while the requests are sent so the executor thread cannot change the
		// list partway through the loop.
		synchronized(badservers)
		{
			for (i=0 ; i < badservers.size() ; i++)
			{
				server = (asysParmNameValue) badservers.get(i);
				serveraddr = server.getValue("VALUE");
				t = newTransact(asysCmnd.CONTROL_GETAGENTPULSE,2);
				send(t,"CONTROL",serveraddr);
			}
		}
	}		
			
	//
	//process the GETACTIVITY command
	//
	private void handleActivity(asysTransact t) 
	{
		// A flag-3 transaction is a reply carrying this server's address under "address" and only
		// updates ourAddress. Any other flag is a request: the parameter name picks agentparms,
		// tasks, trigtasks or runningtasks, and that list is sent back as data. An unknown name
		// leaves l null, so the response carries no data.
		asysParmList l;
		asysParmNameValue p;
		
		if (t.m_flags == 3)
		{
			if (t.m_data == null)
			{
				writeToLog(4063,
				           "Get Local Address - no data - scheduler agent (%1) source %2.",
						   m_name,t.m_srcMach+":"+t.m_srcAgent);
				return;
			}
			
			// The reply data is cast without a check, so it must be an asysParmHashtable.
			asysParmHashtable h = (asysParmHashtable) t.m_data;
			ourAddress = h.getValue("address");
		}
		else
		{
			p = (asysParmNameValue) t.m_parm;
			l = null;
			
			if (p.m_name.equals("agentparms"))
				l = parmsList;
			else if (p.m_name.equals("tasks"))
			{
				try
				{
					// numToView limits how many entries the task store returns; it is 0 if VIEW
					// was never configured.
					l = tasks.getParmList(numToView);
				}
				catch(asysListException e)
				{
					respond(t,1,4057,
					        "Activity Command - A list Exception - scheduler agent (%1) message %2.",m_name,e.getMessage());
				}
			}
			else if (p.m_name.equals("trigtasks"))
			{
				try
				{
					l = tasks.getTriggeringTasks(numToView);
				}
				catch(asysListException e)
				{
					respond(t,1,4057,
					        "Activity Command - A list Exception - scheduler agent (%1) message %2.",m_name,e.getMessage());
				}
			}	
			else if (p.m_name.equals("runningtasks"))
			{
				try
				{
					l = runningList.getParmList();
				}
				catch(asysListException e)
				{
					respond(t,1,4057,
					        "Activity Command - A list Exception - scheduler agent (%1) message %2.",m_name,e.getMessage());
				}
			}							
			
			t.m_data = l;
			respond(t);
		}
	}
	
	//
	//process the ADDTASK command
	//
	private void handleAddTask(asysTransact t) 
	{
		// Adds the task described by the parameter list to the task store. Flag 1 means the caller
		// wants no answer, so errors are only logged; flag 2 and any other value keep the default
		// and answer. For example, flag 1 with no parameter data logs 4008 and sends nothing. List
		// errors and scheduling errors are reported under separate message codes.
		asysParmList l;
		boolean		 respondsRequested=true;			
		
		// Only 1 and 2 are handled; any other flag keeps respondsRequested at its initial true.
		switch (t.m_flags)
		{
			case 1:
				respondsRequested = false;
				break;
				
			case 2:
				respondsRequested = true;
				break;
		} 	
		
		if (t.m_parm == null)
		{
			if (respondsRequested)
			{
				respond(t,1,4008,
				        "Add Task Command - no parameter data - scheduler agent (%1) source %2.",m_name,
						t.m_srcMach+":"+t.m_srcAgent);
			}
			else
			{							
				writeToLog(4008,
				           "Add Task Command - no parameter data - scheduler agent (%1) source %2.",
						   m_name,t.m_srcMach+":"+t.m_srcAgent);
			}
						   
			return;
		}
		
		l = (asysParmList) t.m_parm;
		
		try
		{
			// The task store can reject the task with asysTimeSchedException as well as a list
			// error, and each gets its own message code.
			tasks.add(l);
		}
		catch(asysListException le)
		{
			if (respondsRequested)
			{		
				respond(t,3,4009,
				        "Add Task Command - A list Exception occurred unable to add task - scheduler agent (%1) message %2.",m_name,le.getMessage());
			}
			else
			{
				writeToLog(4009,
				           "Add Task Command - A list Exception occurred unable to add task - scheduler agent (%1) message %2.",
						   m_name,le.getMessage());
			}
			
			return;
		}
		catch(asysTimeSchedException te)
		{
			if (respondsRequested)
			{		
				respond(t,3,4010,
				        "Add Task Command - A scheduling Exception occurred unable to add task - scheduler agent (%1) message %2.",m_name,te.getMessage());
			}
			else
			{						
				writeToLog(4010,
				           "Add Task Command - A scheduling Exception occurred unable to add task - scheduler agent (%1) message %2.",
						   m_name,te.getMessage());
			}
			
			return;
		}
		
		if (respondsRequested)
			respond(t);
	}

	//
	//Process the Continue command
	//
	private void handleContCmnd(asysTransact t) 
	{
		// Only a flag-3 reply is acted on. With return code 0, the taskid in m_parm has its
		// continue flag set in runningList; with any other code, the failure is logged. A flag-2
		// request is answered as unsupported, and any other flag is only logged.
		String 				taskid;
		asysParmHashtable  	h;
		
		if (t.m_flags == 3)
		{
			if (t.m_rCode == 0)
			{
				h = (asysParmHashtable) t.m_parm;
				
				if (h == null)
				{
					writeToLog(4081,
					           "Schedule Continue Command - error no data return - scheduler agent (%1) source %2.",
							   m_name,t.m_srcMach+":"+t.m_srcAgent);
					return;
				}
				
				taskid = h.getValue("taskid");
				
				try
				{
					// This updates only the local running-task record; the agent that sent the
					// reply has already continued the task.
					runningList.cont(taskid);
				}
				catch(asysListException e)
				{
					writeToLog(4083,
							   "Schedule Continue Command - unable to set continue flag in a running task (%1) message (%2).",
							   taskid,e.getMessage());
					return;
				}				
			}
			else
			{
				h = (asysParmHashtable) t.m_parm;
				
				if (h == null)
				{
					writeToLog(4081,
					           "Schedule Continue Command - error no data return - scheduler agent (%1) source %2.",
							   m_name,t.m_srcMach+":"+t.m_srcAgent);
					return;
				}
				
				taskid = h.getValue("taskid");
				
				writeToLog(4086,
						   "Schedule Continue Command - unable to continue suspended task (%1) scheduler agent (%2).",
						   taskid,m_name);			
			}
		}
		else if (t.m_flags == 2)
		{
			respond(t,3,4082,
			        "Schedule Continue Command - this command is not supported by this agent - scheduler agent (%1) source %2.",
					m_name,t.m_srcMach+":"+t.m_srcAgent);
		}
		else
		{
			writeToLog(4082,
			           "Schedule Continue Command - this command is not supported by this agent - scheduler agent (%1) source %2.",
					   m_name,t.m_srcMach+":"+t.m_srcAgent);
		}		
	}	
	
	//
	//process the DELTASK command
	//
	private void handleDelTask(asysTransact t) 
	{
		// Removes the task identified by the parameter hashtable from the task store, answering or
		// only logging according to the flags in the same way as handleAddTask.
		asysParmHashtable h;
		boolean		 respondsRequested=true;			
		
		switch (t.m_flags)
		{
			case 1:
				respondsRequested = false;
				break;
				
			case 2:
				respondsRequested = true;
				break;
		} 	
		
		if (t.m_parm == null)
		{
			if (respondsRequested)
			{							
				respond(t,1,4014,
				        "Delete Task Command - no parameter data - scheduler agent (%1) source %2.",m_name,
						  t.m_srcMach+":"+t.m_srcAgent);
			}
			else
			{
				writeToLog(4014,
				             "Delete Task Command - no parameter data - scheduler agent (%1) source %2.",
						   m_name,t.m_srcMach+":"+t.m_srcAgent);
			}
			return;
		}
		
		h = (asysParmHashtable) t.m_parm;
		
		try
		{
			tasks.remove(h);
		}
		catch(asysListException le)
		{
			if (respondsRequested)
			{
				respond(t,3,4015,
				        "Delete Task Command - A list Exception occurred unable to delete task - scheduler agent (%1) message %2.",m_name,le.getMessage());
			}
			else
			{
				writeToLog(4015,
				           "Delete Task Command - A list Exception occurred unable to delete task - scheduler agent (%1) message %2.",
						   m_name,le.getMessage());				
			}
			return;
		}
		
		if (respondsRequested)
			respond(t);
	}	

	//
	//process the return from the discovery command.  
	//
	private void handleDiscovery(asysTransact t)
	{
		// Handles the replies to GETSCHEDCMDS requests sent by doDiscovery and handlePulse. Return
		// code 3 is logged as an error. Any other code appends the returned command list to
		// taskList, or logs 4004 if no list came back. Transactions that are not replies are
		// logged as unsupported.
		asysParmList       	l = (asysParmList) t.m_data;
	
		switch(t.m_flags)
		{
			case 3:
				if (t.m_rCode == 3)
				{
					writeToLog(4003,
					           "Error - trying to get a list of schedulable commands from agent (%1) on server (%2).",
							 t.m_targetAgent,t.m_targetMach);
				}
				else
				{
					if (l != null)
						taskList.append(l);
					else
					{
						writeToLog(4004,
						           "Error - no schedulable commands were returned from agent (%1) on server (%2).",
								 t.m_targetAgent,t.m_targetMach);
					}
				}
				break;
				
			default:
				writeToLog(4002,
				           "Unsupported command request from agent (%1) on server (%2).",
						   t.m_targetAgent,t.m_targetMach);
				break;
		}
	}

	//
	//process the DODISCOVERY command.  
	//
	private void handleDoDiscovery(asysTransact t)
	{
		// Restarts the whole discovery chain by asking CONTROL for the server list again, and
		// answers the caller immediately without waiting for the pulse and discovery replies that
		// follow.
		asysTransact   nt;
		boolean respondsRequested=true;		
		
		switch (t.m_flags)
		{
			case 1:
				respondsRequested = false;
				break;
				
			case 2:
				respondsRequested = true;
				break;
		} 					
		
		nt = newTransact(asysCmnd.CONTROL_AGENTGETSERVERS,2);
		send(nt,"CONTROL","");	
		
		if (respondsRequested)
			respond(t);		
	}
	
	//
	//return the list of discovered schedulable commands.
	//
	private void handleGetCmnds(asysTransact t)
	{

		// Only flag-2 requests are answered, because the data can only be returned in a response;
		// a flag-1 request is only logged.
		if (t.m_flags != 2)
		{
			writeToLog(4021,
			           "Get Agent Commands - must request a list of agent commands - scheduler agent (%1) source %2.",
					   m_name,t.m_srcMach+":"+t.m_srcAgent);
		}
		else
		{
			// This sends whatever taskList holds now, so the list may be partial while discovery
			// replies are still arriving.
			t.m_data = taskList;
			respond(t);
		}
		
		return;
	}		
	
	//
	//internal command sent by scheduler executor to discover valid
	//date time reporting values.
	//
	private void handleGetFormats(asysTransact t)
	{

		// Returns the three configured patterns as one vector in the fixed order date-time, date,
		// time; callers rely on that position order.
		asysParmVector v;
		
		if (t.m_flags != 2)
		{
			writeToLog(4097,
					   "Get Formats Commands - must request a vector of date and time formats - scheduler agent (%1) source %2.",
					   m_name,t.m_srcMach+":"+t.m_srcAgent);
		}
		else
		{
			v = new asysParmVector();
			
			v.setValues(datetimeformat,dateformat,timeformat);
			t.m_data = v;		
			respond(t);
		}
		
		return;
	}		
	//
	//report the health of this agent
	//
	private void handleGetHealthCheck(asysTransact t)
	{
		// The caller supplies the list in m_data, and this agent appends one row of type, name,
		// status text and level. Health only gets worse here: a dead executor thread sets level 5
		// on every check, and a missing thread sets it only while the level is still 1, so an
		// earlier non-good status is kept. No code in this class sets the level back to 1.
		asysParmList       	l;
		asysParmVector		v;

		if (t.m_flags != 2)
		{
			writeToLog(4098,
			           "Get health check command - must request a health check data - agent (%1) source %2.",
					   m_name,t.m_srcMach+":"+t.m_srcAgent);
		}
		else
		{
			//
			//check scheduler thread for health
			//
			if (schedThread != null)
			{
				if (!schedThread.isAlive())
					setHealthLevel(5,"The scheduling execution thread has failed");
			}
			else if (m_healthLevel == 1) //good
			{
				setHealthLevel(5,"No scheduling execution thread found");
			}
		
			l = (asysParmList) t.m_data;
			
			v = new asysParmVector();
			v.setValues(m_type,m_name,m_healthStatus, Integer.toString(m_healthLevel));
				
			l.add(v);
			
			respond(t);
		}
		
	}	
	
	//
	//process the address of servers in the system
	//
	private void handleGetServers(asysTransact t)
	{

		// A flag-2 request is answered with serverList, the servers that have answered a pulse. A
		// flag-3 reply with a list replaces badservers with the returned servers and adds a
		// LocalHost entry when ourAddress is absent. For example, returned addresses "a:1" and
		// "b:1" with ourAddress "c:1" give three entries and three pulses. If ourAddress were
		// "A:1", the match ignores case, so no entry is added.
		int									i;
		boolean 							addours;
		String 								address;		
		asysParmNameValue 					row;
		asysParmList 						origServers;
		
		switch(t.m_flags)
		{
			case 2:
				t.m_data = serverList;
				respond(t);
				break;
				
			case 3:
				if (t.m_rCode == 3)
				{
					writeToLog(4000,
					           "Error - could not get a list of servers from agent (%1).",
							 "CONTROL","");
				}
				else
				{
					if (t.m_data == null)
					{
						writeToLog(4002,
						           "No servers defined for the scheduler agent (%1).",
								   m_name,"");
						return;
					}					
					
					addours=true;					
					origServers = (asysParmList) t.m_data;
					// Clearing taskList here means commands from an earlier discovery are gone
					// until the pulse replies trigger new GETSCHEDCMDS requests.
					taskList.clear();
					
					// Rebuilding happens under the list's lock so the executor thread never sees
					// it half cleared.
					synchronized(badservers)
					{
						badservers.clear();
						
						for (i=0 ; i < origServers.count() ; i++)
						{
							row = (asysParmNameValue) origServers.get(i);
							
							address = row.getValue("VALUE");
							if (ourAddress.equalsIgnoreCase(address))
								addours = false;
								
							badservers.add(row);
						}
						
						if (addours)
						{
							row = new asysParmNameValue("LocalHost",ourAddress);	
							badservers.add(row);
						}
					}
					
					// The pulses are sent after the lock is released; doServerPulses takes the
					// lock again for its own loop.
					doServerPulses();
				}
				break;
				
			default:
				writeToLog(4001,
				           "Unsupported command request from agent (%1).",
						   "CONTROL","");
				break;
		}
	}		

	//
	//process the procssing of getting a scheduler task
	//
	private void handleGetTask(asysTransact t) 
	{
		// Answers only flag-2 requests and looks up the task named by the parameter hashtable. If
		// nothing matches and the store is not empty, it returns the task with the lowest taskid
		// by string order instead. For example, ids "T2", "T10" and "T1" sort as T1, T10, T2, so
		// T1 is returned. An empty store leaves l null, and the response carries no data.
		asysParmList						l=null;
		asysParmHashtable  h;
		
		if (t.m_flags != 2)
		{
			writeToLog(4016,
			           "Get Task Command - must request a task - scheduler agent (%1) source %2.",
					   m_name,t.m_srcMach+":"+t.m_srcAgent);
			return;
		}
		
		if (t.m_parm == null)
		{
			respond(t,1,4017,
			        "Get Task Command - no parameter data - scheduler agent (%1) source %2.",m_name,
					t.m_srcMach+":"+t.m_srcAgent);
			return;
		}
		
		h = (asysParmHashtable) t.m_parm;
		
		try
		{
			l = tasks.get(h);
		}
		catch(asysListException le)
		{
			respond(t,3,4018,
			        "Get Task Command - A list Exception occurred unable to get task - scheduler agent (%1) message %2.",m_name,le.getMessage());
			return;
		}
		
		//get first task.
		if (l == null && !tasks.isEmpty())
		{
			try
			{
				l = tasks.get();
				TaskComparator c = new TaskComparator();
				// The sort is on the string value of "taskid", so numeric ids are ordered by
				// character rather than by number.
				l.sort(c);
				h = (asysParmHashtable) l.get(0);
				// The first entry's id is copied to the upper-case key, the key requests carry,
				// before it is used again for the lookup.
				h.setValue("TASKID",h.getValue("taskid"));
				l = tasks.get(h);
			}
			catch(asysListException le)
			{
				respond(t,3,4018,
				        "Get Task Command - A list Exception occurred unable to get task - scheduler agent (%1) message %2.",m_name,le.getMessage());
				return;
			}
		}
		
		t.m_data = l;
		respond(t);
	}
	
	//
	//process the procssing of getting all scheduler tasks
	//
	private void handleGetTasks(asysTransact t) 
	{
		// Answers only flag-2 requests, returning the full list from the task store or an error
		// response with code 4020.
		asysParmList						l=null;
		
		if (t.m_flags != 2)
		{
			writeToLog(4019,
			           "Get Tasks Command - must request a list of task ids - scheduler agent (%1) source %2.",
					   m_name,t.m_srcMach+":"+t.m_srcAgent);
			return;
		}
		
		try
		{
			l = tasks.get();
		}
		catch(asysListException le)
		{
			respond(t,3,4020,
			        "Get Tasks Command - A list Exception occurred unable to get list of task ids - scheduler agent (%1) message %2.",m_name,le.getMessage());
			return;
		}
		
		t.m_data = l;
		respond(t);
	}	
	
	//
	//process the Task Finished command
	//
	private void handleFinish(asysTransact t) 
	{
		// Gives the completion hashtable in m_parm to the executor's finish method. When finish
		// returns false, the failure is reported through error 4065 or a log entry depending on
		// the flags. With no parameters, error 4042 is answered or logged.
		SimpleDateFormat 					formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS"); 
		GregorianCalendar 					now = new GregorianCalendar();
		asysParmHashtable  h=null;		
		
		boolean		 respondsRequested=true;			
		
		switch (t.m_flags)
		{
			case 1:
				respondsRequested = false;
				break;
				
			case 2:
				respondsRequested = true;
				break;
		} 			
		
		h = (asysParmHashtable) t.m_parm;
		
		if (h != null)
		{
			if (!schedThread.finish(h))
			{
				if (respondsRequested)
				{
					respond(t,2,4065,
					          "Task Finished Command - unable to finish task - agent (%1).",
							  m_name,"");				
				}
				else
				{
					writeToLog(4065,
					             "Task Finished Command - unable to finish task - agent (%1).",
								  m_name,"");				
				}
			}
			
			if (respondsRequested)
				respond(t);
		}
		else
		{
			if (respondsRequested)
			{
				respond(t,3,4042,
				          "Task Finished Command - No parameters supplied - agent (%1).",
						  m_name);
			}
			else
			{
				writeToLog(4042,
				             "Task Finished Command - No parameters supplied - agent (%1).",
							  m_name,"");				
			}
		}
	}
	
	//
	//process the HISTORY command
	//
	private void handleHistory(asysTransact t) 
	{
		// Answers only flag-2 requests. With no parameters it returns the combined history list.
		// With a non-empty taskid it reads that task's own history from histTaskBaseDir, limited
		// by histTaskMax. A missing or empty taskid is answered with error 4054.
		asysParmHashtable h;
		asysHistTask hist;
		
		if (t.m_flags != 2)
		{			
			writeToLog(4053,
			           "Get history command - must request a list of task histories - scheduler agent (%1) source %2.",
					   m_name,t.m_srcMach+":"+t.m_srcAgent);
			return;
		}		
		
		if (t.m_parm == null)
		{
			try
			{
				t.m_data = allHistories.getParmList();
			}
			catch(asysListException e)
			{
				respond(t,3,4055,
				        "Get history command - unable to get all task history list -  scheduler agent (%1) Message: %2 ",m_name,e.getMessage());
				return;
			}
		}
		else
		{
			h = (asysParmHashtable) t.m_parm;
			
			String taskid = h.getValue("taskid");
			
			if (taskid != null && taskid.length() > 0)
			{
				// A new history object is built and loaded on every request, so each answer
				// reflects the file as it is at that moment.
				hist = new asysHistTask(taskid, histTaskBaseDir, histTaskMax, m_compLog, agentTrace, encoding);
				
				try
				{
					hist.load();
				}
				catch(asysListException e)
				{
					respond(t,3,4007,
					          "Error loading %1 XML document - Message: %2 ",taskid, e.getMessage());
					return;
				}				
				
				try
				{
					t.m_data = hist.getParmList();
				}
				catch(asysListException e)
				{
					respond(t,3,4056,
					        "Get history command - unable to get individual task history list - agent:taskid (%1) Message: %2 ",m_name+" : "+taskid, e.getMessage());				
					return;
				}
			}
			else
			{
				respond(t,3,4054,
				        "Get history command - invalid taskid  - scheduler agent (%1) source %2.",m_name,
						t.m_srcMach+":"+t.m_srcAgent);			
				return;
			}
		}
		
		respond(t);
	}	
	
	//
	//process the NOW command
	//
	private void handleNowTask(asysTransact t) 
	{
		// Starts the task named by TASKID at once, outside its schedule. It refuses when the
		// lookup fails, the id is unknown, or the task is already in runningList. The start stamp
		// uses the 17-digit pattern year(4) month(2) day(2) hour(2) minute(2) second(2)
		// millisecond(3), taken from the current time.
		SimpleDateFormat 					formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS"); 
		GregorianCalendar 					now = new GregorianCalendar();
		Hashtable							h=null;		
		asysParmHashtable 					p;
		String								taskid;
		String								start;
		Date								d;
		
		boolean		 respondsRequested=true;			
		
		switch (t.m_flags)
		{
			case 1:
				respondsRequested = false;
				break;
				
			case 2:
				respondsRequested = true;
				break;
		} 			
		
		if (t.m_parm == null)
		{
			if (respondsRequested)
			{
				respond(t,1,4058,
				          "Now Command - no parameter data - scheduler agent (%1) source %2.",m_name,
						  t.m_srcMach+":"+t.m_srcAgent);
			}
			else
			{
				writeToLog(4058,
				             "Now Command - no parameter data - scheduler agent (%1) source %2.",m_name,
							  t.m_srcMach+":"+t.m_srcAgent);
			}
			return;
		}
		
		p = (asysParmHashtable) t.m_parm;
		
		taskid = p.getValue("TASKID");
		// The stamp is taken before the lookup, so it records when the request arrived rather than
		// when the executor picks the task up.
		d = now.getTime();
		start = formatter.format(d);
		
		try
		{
			h = tasks.get(taskid);
		}
		catch(asysListException le)
		{
			if (respondsRequested)
			{
				respond(t,3,4060,
				          "Now Command - A list Exception occurred unable to run a task - scheduler agent (%1) message %2.",m_name,le.getMessage());		
			}
			else
			{
				writeToLog(4060,
				             "Now Command - A list Exception occurred unable to run a task - scheduler agent (%1) message %2.",m_name,le.getMessage());		
			}
			return;		
		}
		
		if (h == null) 
		{
			if (respondsRequested)
			{
				respond(t,3,4059,
				          "Now Command - Invalid taskid (%1) - scheduler agent (%2).",taskid,m_name);		
			}
			else
			{
				writeToLog(4059,
				             "Now Command - Invalid taskid (%1) - scheduler agent (%2).",taskid,m_name);		
			}
			return;
		}
		
		// Checking runningList stops a second run of the same task id while the first is still
		// recorded as running.
		if (runningList.isInList(taskid)) 
		{
			if (respondsRequested)
			{
				respond(t,3,4061,
				          "Now Command - The task with id (%1) is already running - scheduler agent (%2).",taskid,m_name);		
			}
			else
			{			
				writeToLog(4061,
				             "Now Command - The task with id (%1) is already running - scheduler agent (%2).",taskid,m_name);		
			}
			return;
		}
	
		schedThread.execute(h,start,"Task has been manually started without finishing",false);
	
		if (respondsRequested)
			respond(t);
	}
	
	//
	//process the reply to a PULSE command and discover the server's commands
	//
	private void handlePulse(asysTransact t) 
	{
		// A successful flag-3 reply removes every badservers entry whose VALUE equals the source
		// machine, ignoring case, and keeps that entry's NAME. The server is then added to
		// serverList unless its address is already listed, and it is asked for its schedulable
		// commands. A reply with a non-zero return code does nothing, so that server stays in
		// badservers.
		boolean 					addserver;	
		String						servername="";
		int                        	i;
		String 						s;
		asysTransact      			ct;
		ListIterator	  			i1;
		asysParmNameValue 			p, row, server;
		
		if (t.m_flags == 3)
		{
			if (t.m_rCode == 0)
			{
				// The lock covers iterator removal, which the synchronized wrapper alone does not
				// guard.
				synchronized(badservers)
				{
					i1 = badservers.listIterator();
					
					while (i1.hasNext()) 
					{
						server = (asysParmNameValue) i1.next();
						
						s = server.getValue("VALUE");
						// The match requires VALUE to equal m_srcMach apart from case, so the
						// stored address must use the same form the transaction reports as its
						// source.
						if (s.equalsIgnoreCase(t.m_srcMach))
						{
							servername = server.getValue("NAME");
							i1.remove();
						}
					}
				}
						
				addserver = true;
					
				for (i=0 ; i < serverList.count() ; i++)
				{
					row = (asysParmNameValue) serverList.get(i);
					
				 	s = row.getValue("VALUE");
					
					if (t.m_srcMach.equalsIgnoreCase(s))
					{
						addserver = false;
						break;
					}
				}
				
				if (addserver)
				{
					// An empty name, or one already generated, gets a new "$NAME$" name numbered
					// one past the current count; with two servers listed the new one becomes
					// "$NAME$3".
					if (servername.equals("") == false && !servername.startsWith("$NAME$"))
						p = new asysParmNameValue(servername,t.m_srcMach);
					else
						p = new asysParmNameValue("$NAME$"+Integer.toString((serverList.count()+1)),t.m_srcMach);
						
					serverList.add(p);				
				}
				
				// The command request is sent even when the server was already listed, so its
				// commands are gathered again after each reset of taskList.
				ct = newTransact(asysCmnd.CONTROL_GETSCHEDCMDS,2);
				send(ct,"CONTROL",t.m_srcMach);
			}
		}
		else if (t.m_flags == 2)
		{
			respond(t,3,4001,
			        "Unsupported command request from agent (%1).",
					t.m_srcAgent);
		}
		else
		{
			writeToLog(4001,
			           "Unsupported command request from agent (%1).",
					   t.m_srcAgent,"");
		}
	}	

	//
	//start a scheduled command; only the discovery command is supported
	//
	private void handleSchedStart(asysTransact t)
	{
		// Runs a scheduled command for another agent; the only supported subcommand is
		// SCHED_DODISCOVERY. It restarts server discovery, answers the start request, and then
		// sends SCHED_FINISHED with flag 1 to the source agent and machine, carrying execid,
		// taskid, code 0 and a description. The finish is sent at once, before any discovery
		// replies arrive.
		String								srcMach, srcAgent, execid, taskid, desc;
		int									retCode;
		asysParmHashtable  					h;
		asysTransact						nt;
		
		// These defaults only matter for the finish message, which is built only on the discovery
		// path, where retCode is set to 0.
		srcMach = "";
		srcAgent = "";
		execid = "";
		taskid = "";
		desc = "";
		retCode = 1;
		
		if (t.m_subCmd == asysCmnd.SCHED_DODISCOVERY)
		{
			h = (asysParmHashtable) t.m_parm;
			
			if (h == null)
			{
				respond(t,3,4099,
				        "The schedule start command has no parameter data for the discovery command - scheduler agent (%1) source %2.",m_name,
						t.m_srcMach+":"+t.m_srcAgent); 
				
				return;		
			}
				
			execid = h.getValue("execid");
			taskid = h.getValue("taskid");
			srcMach = t.m_srcMach;
			srcAgent = t.m_srcAgent;
				
			nt = newTransact(asysCmnd.CONTROL_AGENTGETSERVERS,2);
			
			send(nt,"CONTROL","");
			retCode = 0;
			desc = "The schedule command was started successfully";		
			
			writeToTrace("Scheduler Agent [" + m_name + "] started the discovery command.");	
			
			respond(t);
			
			//
			//send the finish command back to the executor
			//
			nt = newTransact(asysCmnd.SCHED_FINISHED,
				   		  1);			
			
			h = new asysParmHashtable();
			h.setValue("execid",execid);
			h.setValue("taskid",taskid);
			h.setValue("code",String.valueOf(retCode));
			h.setValue("description",desc);

			nt.m_parm = h;	
			send(nt,srcAgent,srcMach);
		}
		else
		{
					respond(t,2,4100,
					          "The schedule command is not support by this agent - scheduler agent (%1) command (%2).",
							  m_name,String.valueOf(t.m_subCmd));				
					return;
		}	
	}
	
	//
	//Process the Start command
	//
	private void handleStartCmnd(asysTransact t) 
	{
		// A flag-3 reply with a non-zero return code means another agent could not start a task.
		// The returned hashtable goes to the executor's finish method; if the agent left no code,
		// it is filled with code "1" and the transaction's error text first. Successful replies
		// are not acted on here. Any transaction that is not a reply is a start request and goes
		// to handleSchedStart.
		String								codestr;
		asysParmHashtable  					h;
		
		if (t.m_flags == 3)
		{
			if (t.m_rCode != 0)
			{
				h = (asysParmHashtable) t.m_parm;
				
				if (h == null)
				{
					writeToLog(4064,
					           "Schedule Start Command - error no data return - scheduler agent (%1) source %2.",
							   m_name,t.m_srcMach+":"+t.m_srcAgent);
					return;
				}
				
				codestr = h.getValue("code");
				if (codestr == null || codestr.length() <= 0)
				{
					h.setValue("code","1");
					h.setValue("description",t.m_errMsg);
				}
				
				schedThread.finish(h);				
			}
		}
		else
		{
			handleSchedStart(t);
		}	
	}
	
	//
	//Process the Status command
	//
	private void handleStatusCmnd(asysTransact t) 
	{
		// A successful flag-3 reply carries the taskid in m_parm and a status text under VALUE in
		// m_data. The text is stored on the running-task entry, where handleTaskRun later returns
		// it. A failed reply only logs the taskid, with the agent name as the second insert.
		// Requests are refused as in handleContCmnd.
		String 						taskid;
		String						msg;
		asysParmHashtable  			h;
		asysParmNameValue			d;		
		
		if (t.m_flags == 3)
		{
			if (t.m_rCode == 0)
			{
				h = (asysParmHashtable) t.m_parm;
				d = (asysParmNameValue) t.m_data;
				
				if (h == null || d == null)
				{
					writeToLog(4093,
					           "Schedule Status Command - error no data return - scheduler agent (%1) source %2.",
							   m_name,t.m_srcMach+":"+t.m_srcAgent);
					return;
				}
				
				taskid = h.getValue("taskid");
				msg = d.getValue("VALUE");
				
				try
				{
					runningList.setMessage(taskid,msg);
				}
				catch(asysListException e)
				{
					writeToLog(4094,
							   "Schedule Status Command - unable to set status for a running task (%1) message (%2).",
							   taskid,e.getMessage());
					return;
				}				
			}
			else
			{
				h = (asysParmHashtable) t.m_parm;
				
				if (h == null)
				{
					writeToLog(4093,
					           "Schedule Status Command - error no data return - scheduler agent (%1) source %2.",
							   m_name,t.m_srcMach+":"+t.m_srcAgent);
					return;
				}
				
				taskid = h.getValue("taskid");
				
				writeToLog(4094,
						   "Schedule Status Command - unable to set status for a running task (%1) message (%2).",
						   taskid,m_name);			
			}
		}
		else if (t.m_flags == 2)
		{
			respond(t,3,4092,
			        "Schedule Status Command - this command is not supported by this agent - scheduler agent (%1) source %2.",
					m_name,t.m_srcMach+":"+t.m_srcAgent);
		}
		else
		{
			writeToLog(4092,
			           "Schedule Status Command - this command is not supported by this agent - scheduler agent (%1) source %2.",
					   m_name,t.m_srcMach+":"+t.m_srcAgent);
		}			
	}
	
	//
	//process the STATUSCMD command
	//
	private void handleStatusTask(asysTransact t) 
	{
		// Passes a status request to the executor for a task that is both known and running, in
		// that order of checks. Only tasks whose "status" entry is YES are accepted; every refusal
		// is answered or logged according to the flags.
		Hashtable							h=null;		
		asysParmHashtable 					p;
		String								taskid,status;
		
		boolean		 respondsRequested=true;			
		
		switch (t.m_flags)
		{
			case 1:
				respondsRequested = false;
				break;
				
			case 2:
				respondsRequested = true;
				break;
		} 			
		
		if (t.m_parm == null)
		{
			if (respondsRequested)
			{
				respond(t,1,4087,
				          "Status Command - no parameter data - scheduler agent (%1) source %2.",m_name,
						  t.m_srcMach+":"+t.m_srcAgent);
			}
			else
			{
				writeToLog(4087,
				             "Status Command - no parameter data - scheduler agent (%1) source %2.",m_name,
							  t.m_srcMach+":"+t.m_srcAgent);
			}
			return;
		}
		
		p = (asysParmHashtable) t.m_parm;
		
		taskid = p.getValue("TASKID");
		
		try
		{
			h = tasks.get(taskid);
		}
		catch(asysListException le)
		{
			if (respondsRequested)
			{
				respond(t,3,4088,
				          "Status Command - A list Exception occurred unable to get the status of a task - scheduler agent (%1) message %2.",m_name,le.getMessage());		
			}
			else
			{
				writeToLog(4088,
				             "Status Command - A list Exception occurred unable to get the status of a task - scheduler agent (%1) message %2.",m_name,le.getMessage());		
			}
			return;		
		}
		
		if (h == null) 
		{
			if (respondsRequested)
			{
				respond(t,3,4089,
				          "Status Command - Invalid taskid (%1) - scheduler agent (%2).",taskid,m_name);		
			}
			else
			{
				writeToLog(4089,
				             "Status Command - Invalid taskid (%1) - scheduler agent (%2).",taskid,m_name);		
			}
			return;
		}
		
		if (!runningList.isInList(taskid)) 
		{
			if (respondsRequested)
			{
				respond(t,3,4090,
				          "Status Command - The task with id (%1) is not running - scheduler agent (%2).",taskid,m_name);		
			}
			else
			{			
				writeToLog(4090,
				             "Status Command - The task with id (%1) is not running - scheduler agent (%2).",taskid,m_name);		
			}
			return;
		}
	
		// The task entry's "status" value decides support; getSchedTasks sets it to "No" for the
		// discovery command, so that command is always refused here.
		status = (String) h.get("status");
		if (status != null && status.equalsIgnoreCase("YES"))
		{
			schedThread.status(h);
		}
		else
		{
			if (respondsRequested)
			{
				respond(t,3,4091,
				          "Status Command - The task with id (%1) does not support the status command - scheduler agent (%2).",taskid,m_name);				
			}
			else
			{
				writeToLog(4091,
				             "Status Command - The task with id (%1) does not support the status command - scheduler agent (%2).",taskid,m_name);				
			}
			return;						
		}
		
		if (respondsRequested)
			respond(t);
	}

	//
	//process the Stop command
	//
	private void handleStopCmnd(asysTransact t) 
	{
		// A flag-3 reply with a non-zero return code passes the hashtable found in m_data, not
		// m_parm, to the executor's finish method. Successful replies do nothing, and requests are
		// refused as unsupported.
		asysParmHashtable  					h;		
		
		if (t.m_flags == 3)
		{
			if (t.m_rCode != 0)
			{
				h = (asysParmHashtable) t.m_data;
				
				if (h == null)
				{
					writeToLog(4077,
					           "Schedule Stop Command - error no data return - scheduler agent (%1) source %2.",
							   m_name,t.m_srcMach+":"+t.m_srcAgent);
					return;
				}
				
				schedThread.finish(h);				
			}
		}
		else if (t.m_flags == 2)
		{
			respond(t,3,4078,
			        "Schedule Stop Command - this command is not supported by this agent - scheduler agent (%1) source %2.",
					m_name,t.m_srcMach+":"+t.m_srcAgent);
		}
		else
		{
			writeToLog(4078,
			           "Schedule Stop Command - this command is not supported by this agent - scheduler agent (%1) source %2.",
					   m_name,t.m_srcMach+":"+t.m_srcAgent);
		}
	}						
	
	//
	//process the STOPCMD command
	//
	private void handleStopTask(asysTransact t) 
	{
		// Stops a running task through the executor after the same known-and-running checks as
		// handleStatusTask. The task must have "stop" set to YES, and each refusal is answered or
		// logged according to the flags.
		Hashtable							h=null;		
		asysParmHashtable 					p;
		String								taskid,stop;
		
		boolean		 respondsRequested=true;			
		
		switch (t.m_flags)
		{
			case 1:
				respondsRequested = false;
				break;
				
			case 2:
				respondsRequested = true;
				break;
		} 			
		
		if (t.m_parm == null)
		{
			if (respondsRequested)
			{
				respond(t,1,4066,
				          "Stop Command - no parameter data - scheduler agent (%1) source %2.",m_name,
						  t.m_srcMach+":"+t.m_srcAgent);
			}
			else
			{
				writeToLog(4066,
				             "Stop Command - no parameter data - scheduler agent (%1) source %2.",m_name,
							  t.m_srcMach+":"+t.m_srcAgent);
			}
			return;
		}
		
		p = (asysParmHashtable) t.m_parm;
		
		taskid = p.getValue("TASKID");
		
		try
		{
			h = tasks.get(taskid);
		}
		catch(asysListException le)
		{
			if (respondsRequested)
			{
				respond(t,3,4067,
				          "Stop Command - A list Exception occurred unable to run a task - scheduler agent (%1) message %2.",m_name,le.getMessage());		
			}
			else
			{
				writeToLog(4067,
				             "Stop Command - A list Exception occurred unable to stop a task - scheduler agent (%1) message %2.",m_name,le.getMessage());		
			}
			return;		
		}
		
		if (h == null) 
		{
			if (respondsRequested)
			{
				respond(t,3,4068,
				          "Stop Command - Invalid taskid (%1) - scheduler agent (%2).",taskid,m_name);		
			}
			else
			{
				writeToLog(4068,
				             "Stop Command - Invalid taskid (%1) - scheduler agent (%2).",taskid,m_name);		
			}
			return;
		}
		
		if (!runningList.isInList(taskid)) 
		{
			if (respondsRequested)
			{
				respond(t,3,4069,
				          "Stop Command - The task with id (%1) is not running - scheduler agent (%2).",taskid,m_name);		
			}
			else
			{			
				writeToLog(4069,
				             "Stop Command - The task with id (%1) is not running - scheduler agent (%2).",taskid,m_name);		
			}
			return;
		}
	
		stop = (String) h.get("stop");
		if (stop != null && stop.equalsIgnoreCase("YES"))
		{
			schedThread.stop(h);
		}
		else
		{
			if (respondsRequested)
			{
				respond(t,3,4071,
				          "Stop Command - The task with id (%1) does not support the stop command - scheduler agent (%2).",taskid,m_name);				
			}
			else
			{
				writeToLog(4071,
				             "Stop Command - The task with id (%1) does not support the stop command - scheduler agent (%2).",taskid,m_name);				
			}
			return;						
		}
		
		if (respondsRequested)
			respond(t);
	}
	
	//
	//Process the Suspend command
	//
	private void handleSuspendCmnd(asysTransact t) 
	{
		// Mirrors handleContCmnd. A successful flag-3 reply marks the taskid as suspended in
		// runningList, a failed one is logged, and flag-2 requests are refused.
		String 				taskid;
		asysParmHashtable  	h;
		
		if (t.m_flags == 3)
		{
			if (t.m_rCode == 0)
			{
				h = (asysParmHashtable) t.m_parm;
				
				if (h == null)
				{
					writeToLog(4079,
					           "Schedule Suspend Command - error no data return - scheduler agent (%1) source %2.",
							   m_name,t.m_srcMach+":"+t.m_srcAgent);
					return;
				}
				
				taskid = h.getValue("taskid");
				
				try
				{
					runningList.suspend(taskid);
				}
				catch(asysListException e)
				{
					writeToLog(4084,
					           "Schedule Suspend Command - unable to set suspend flag in a running task (%1) message (%2).",
							   taskid,e.getMessage());
					return;
				}				
			}
			else
			{
				h = (asysParmHashtable) t.m_parm;
				
				if (h == null)
				{
					writeToLog(4079,
					           "Schedule Suspend Command - error no data return - scheduler agent (%1) source %2.",
							   m_name,t.m_srcMach+":"+t.m_srcAgent);
					return;
				}
				
				taskid = h.getValue("taskid");
				
				writeToLog(4085,
						   "Schedule Suspend Command - unable to suspend running task (%1) scheduler agent (%2).",
						   taskid,m_name);			
			}
		}
		else if (t.m_flags == 2)
		{
			respond(t,3,4080,
			        "Schedule Suspend Command - this command is not supported by this agent - scheduler agent (%1) source %2.",
					m_name,t.m_srcMach+":"+t.m_srcAgent);
		}
		else
		{
			writeToLog(4080,
			           "Schedule Suspend Command - this command is not supported by this agent - scheduler agent (%1) source %2.",
					   m_name,t.m_srcMach+":"+t.m_srcAgent);
		}		
	}
	
	//
	//process the SUSPENDCMD command
	//
	private void handleSuspendTask(asysTransact t) 
	{
		// Suspends a running task through the executor after the known-and-running checks. The
		// "suspend" entry, read into the variable stop, must be YES, and refusals follow the
		// flags.
		Hashtable							h=null;		
		asysParmHashtable 					p;
		String								taskid,stop;
		
		boolean		 respondsRequested=true;			
		
		switch (t.m_flags)
		{
			case 1:
				respondsRequested = false;
				break;
				
			case 2:
				respondsRequested = true;
				break;
		} 			
		
		if (t.m_parm == null)
		{
			if (respondsRequested)
			{
				respond(t,1,4072,
				          "Suspend Command - no parameter data - scheduler agent (%1) source %2.",m_name,
						  t.m_srcMach+":"+t.m_srcAgent);
			}
			else
			{
				writeToLog(4072,
				             "Suspend Command - no parameter data - scheduler agent (%1) source %2.",m_name,
							  t.m_srcMach+":"+t.m_srcAgent);
			}
			return;
		}
		
		p = (asysParmHashtable) t.m_parm;
		
		taskid = p.getValue("TASKID");
		
		
		try
		{
			h = tasks.get(taskid);
		}
		catch(asysListException le)
		{
			if (respondsRequested)
			{
				respond(t,3,4073,
				          "Suspend Command - A list Exception occurred unable to suspend a task - scheduler agent (%1) message %2.",m_name,le.getMessage());		
			}
			else
			{
				writeToLog(4073,
				             "Suspend Command - A list Exception occurred unable to suspend a task - scheduler agent (%1) message %2.",m_name,le.getMessage());		
			}
			return;		
		}
		
		if (h == null) 
		{
			if (respondsRequested)
			{
				respond(t,3,4074,
				          "Suspend Command - Invalid taskid (%1) - scheduler agent (%2).",taskid,m_name);		
			}
			else
			{
				writeToLog(4074,
				             "Suspend Command - Invalid taskid (%1) - scheduler agent (%2).",taskid,m_name);		
			}
			return;
		}
		
		if (!runningList.isInList(taskid)) 
		{
			if (respondsRequested)
			{
				respond(t,3,4075,
				          "Suspend Command - The task with id (%1) is anot running - scheduler agent (%2).",taskid,m_name);		
			}
			else
			{			
				writeToLog(4075,
				             "Suspend Command - The task with id (%1) is not running - scheduler agent (%2).",taskid,m_name);		
			}
			return;
		}
	
		stop = (String) h.get("suspend");
		if (stop != null && stop.equalsIgnoreCase("YES"))
		{
			schedThread.suspend(h);
		}
		else
		{
			if (respondsRequested)
			{
				respond(t,3,4076,
				          "Suspend Command - The task with id (%1) does not support the suspend command - scheduler agent (%2).",taskid,m_name);				
			}
			else
			{
				writeToLog(4076,
				             "Suspend Command - The task with id (%1) does not support the suspend command - scheduler agent (%2).",taskid,m_name);				
			}
			return;						
		}
		
		if (respondsRequested)
			respond(t);
	}
	
	//
	//process the TASKRUN command
	//
	private void handleTaskRun(asysTransact t) 
	{
		// Reports whether the task named by TASKID is running. For a running task the data is a
		// hashtable with isrunning "Yes", issuspended "Yes" or "No", and the stored status
		// message, or "" when none is stored. For a task that is not running the data is null
		// rather than a table of "No" values. With flag 1 the data is set but no answer is sent.
		asysParmHashtable 					p;
		asysParmHashtable 					ret=null;
		String								taskid;
		String								isRunning="No";
		String								isSuspended="No";
		String								message = "";
		
		boolean		 respondsRequested=true;			
		
		switch (t.m_flags)
		{
			case 1:
				respondsRequested = false;
				break;
				
			case 2:
				respondsRequested = true;
				break;
		} 			
		
		if (t.m_parm == null)
		{
			if (respondsRequested)
			{
				respond(t,1,4095,
				          "Running Task Command - no parameter data - scheduler agent (%1) source %2.",m_name,
						  t.m_srcMach+":"+t.m_srcAgent);
			}
			else
			{
				writeToLog(4095,
				             "Running Task Command - no parameter data - scheduler agent (%1) source %2.",m_name,
							  t.m_srcMach+":"+t.m_srcAgent);
			}
			return;
		}
		
		p = (asysParmHashtable) t.m_parm;
		
		taskid = p.getValue("TASKID");
		
		// No lookup in the task store is made, so an unknown id simply reads as not running.
		if (runningList.isInList(taskid)) 
		{
			ret = new asysParmHashtable();
			
			isRunning="Yes";
			
			try
			{
				if (runningList.isSuspended(taskid))
					isSuspended = "Yes";
				
				message = runningList.getMessage(taskid);
			}
			catch(asysListException e)
			{
				if (respondsRequested)
				{
					respond(t,3,4096,
					          "Running Task Command - A list Exception occurred unable to get a task (%1) - message %2.",taskid,e.getMessage());		
				}
				else
				{
					writeToLog(4096,
					             "Running Task Command - A list Exception occurred unable to get a task (%1) - message %2.",taskid,e.getMessage());		
				}
				return;						
			}
			
			ret.setValue("isrunning",isRunning);
			ret.setValue("issuspended",isSuspended);
			
			if (message != null)
				ret.setValue("message",message);
			else
				ret.setValue("message","");
			
		}
		
		t.m_data = ret;
		
		if (respondsRequested)
			respond(t);
	}	
	
	//
	//process the UPDATETASK command
	//
	private void handleUpdateTask(asysTransact t) 
	{
		// Replaces a stored task definition from the parameter list, answering or only logging
		// according to the flags. List errors and scheduling errors are reported under separate
		// codes, as in handleAddTask.
		asysParmList l;
		boolean		 respondsRequested=true;			
		
		switch (t.m_flags)
		{
			case 1:
				respondsRequested = false;
				break;
				
			case 2:
				respondsRequested = true;
				break;
		} 		
		
		if (t.m_parm == null)
		{
			if (respondsRequested)
			{
				respond(t,1,4011,
				          "Update Task Command - no parameter data - scheduler agent (%1) source %2.",m_name,
						  t.m_srcMach+":"+t.m_srcAgent);
			}
			else
			{
				writeToLog(4011,
				             "Update Task Command - no parameter data - scheduler agent (%1) source %2.",m_name,
							  t.m_srcMach+":"+t.m_srcAgent);
			}
			return;
		}
		
		l = (asysParmList) t.m_parm;
		
		try
		{
			tasks.update(l);
		}
		catch(asysListException le)
		{
			if (respondsRequested)
			{
				respond(t,3,4012,
				          "Update Task Command - A list Exception occurred unable to update task - scheduler agent (%1) message %2.",m_name,le.getMessage());		
			}
			else
			{
				writeToLog(4012,
				             "Update Task Command - A list Exception occurred unable to update task - scheduler agent (%1) message %2.",m_name,le.getMessage());		
			}
			return;
		}
		catch(asysTimeSchedException te)
		{
			if (respondsRequested)
			{
				respond(t,3,4013,
				          "Update Task Command - A scheduling Exception occurred unable to update task - scheduler agent (%1) message %2.",m_name,te.getMessage());		
			}
			else
			{
				writeToLog(4013, 
				             "Update Task Command - A scheduling Exception occurred unable to update task - scheduler agent (%1) message %2.", m_name, te.getMessage());		
			}			
			return;		
		}
		
		if (respondsRequested)
			respond(t);
	}
	

	/**
	 * Orders parmsList rows by group name followed by key, joined without a separator, using
	 * case-sensitive String order. For example, "historyBASEDIR" sorts before "infoVIEW" because
	 * 'h' comes before 'i'. Without a separator, ("ab","c") and ("a","bc") compare as equal.
	 */
	class ParmsComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			asysParmVector				v1, v2;
			String						parm1, parm2;		
			
			v1 = (asysParmVector) o1;
			v2 = (asysParmVector) o2;
			
			parm1 = v1.get(0) + v1.get(1);
			parm2 = v2.get(0) + v2.get(1);

			if (parm1 != null && parm2 != null)
				return parm1.compareTo(parm2);
			else if (parm1 != null && parm2 == null)
				return 1;
			else if (parm1 == null && parm2 != null)
				return -1;
				
			return 0; 
		}
	}		
	
	/**
	 * Orders task hashtables by their "taskid" string. A null id sorts before any non-null id, and
	 * two null ids compare as equal.
	 */
	class TaskComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			asysParmHashtable 			h1, h2;
			String						task1, task2;		
			
			h1 = (asysParmHashtable) o1;
			h2 = (asysParmHashtable) o2;
			
			task1 = h1.getValue("taskid");
			task2 = h2.getValue("taskid");

			if (task1 != null && task2 != null)
				return task1.compareTo(task2);
			else if (task1 != null && task2 == null)
				return 1;
			else if (task1 == null && task2 != null)
				return -1;
				
			return 0; 
		}
	}
}
