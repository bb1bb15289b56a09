package com.melrelix.agents.importagent;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.importagent.gateway.asysImportGatewayIF;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListException;
import com.melrelix.util.asysQueue;
import com.melrelix.util.asysTrace;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Timer;

public class asysAgentImport extends asysAgent {
	// key parameters
	private boolean startGateway = false;
	private int bundleSize = 100;
	// import gateway
	private String gatewayClassName = "";
	// lists
	private String recoveryBaseDir = null;
	private String recoveryFileName = null;
	private String errorBaseDir = null;
	private String errorFileName = null;
	private String statsBaseDir = null;
	private String statsFileName = null;
	// agent data management
	private String agentData = null;
	private String agentDataServer = null;
	private String target = null;
	private String encoding = "";
	// local data
	private asysImportGatewayIF gateway = null;
	private asysBundling bundler = null;
	private asysReimporting reimporter = null;
	private asysCompletion completioner = null;
	private asysImportThreadMngr threadMngr;
	private asysRecovery recoveryTracking = null;
	private asysQueueBundle bundles = new asysQueueBundle();
	private asysQueue reimportBundles = new asysQueueBundle();
	private asysError errorTracking = null;
	private asysStatistic statsTracking = null;
	private asysTrace agentTrace; 
	// configuration settings
	private boolean runDeleteProcess = false;
	private boolean runPostProcess = false;
	private int numThreads = 0;
	private int errorAgeInDays = 0;
	private int statsAgeInDays = 0;
	private int highWaterMark = 0;
	private int lowWaterMark = 0;
	private int highWaterMarkBundle = 0;
	private int lowWaterMarkBundle = 0;
	private int errorCurrentMax = 100;
	private int statCurrentMax = 100;
	private boolean gatewayParameters = false; // is true when the user is going thru the parms of the gateway
	private boolean m_bRetryCodes = false;
	private boolean startOk = true; // start returned true
	/**
	 * This starts true, meaning suspended until the gateway reports it is running. It is volatile
	 * because the retry timer thread writes it.
	 */
	private volatile boolean suppended = true;
	// parm list to make display easier
	private asysParmList parmsList = new asysParmList();
	private Hashtable m_retrycodes = new Hashtable();
	private Timer m_timer = null;
	private int m_retryInMins = 5;
	private String m_retryStatus = "";
	private boolean m_allowZeroFiles = true;
	private int m_healthLevel = 1;
	private String m_healthStatus = "running normally...";
	// stored procedures
	private String batchStoredProc = "";
	private String errorStoredProc = "";
	
	/**
	 * Construct the object
	 */
	public asysAgentImport() { 
		// Redirect commands are handled by this agent itself rather than by the base class.
		m_handleRedirects = true; // handle the redirect commands by itself
		}

	/**
	 * Return if this object is suppended.
	 */
	boolean isSuppended() { return suppended; }

	/**
	 * Sets the start up parameters.
	 * @param name the name of the object that we are called in agent specific way
	 * @param attrs the attributes found with the name
	 */
	@Override
  	public void startParms(String name, Hashtable attrs) {
  		String err;
  		
  		// sort the parms as they are selected
		ParmsComparator c = new ParmsComparator();
		
  		// pass the parms pertaining to the gateway to the gateway
  		if (gatewayParameters && gateway != null) {
  			err = gateway.startParms(name, attrs);
  			if (err != null) {
				m_compLog.logMessage(869, "Fatal error starting import gateway - invalid gateway parameter (%1).", err, "");
				m_lastError = "Fatal error starting import gateway - invalid gateway parameter (" + err + ")";
				startOk = false;
  			}
  			
			return;
  			}

  		Set keys = attrs.keySet();

		// built and entry into the table
		if (name.equalsIgnoreCase("CODE") && m_bRetryCodes) {
			asysParmVector row = new asysParmVector();
			String value = "", rvalue, dvalue;
			rvalue = (String) attrs.get("REASON");
			dvalue = (String) attrs.get("DESCRIPTION");
			row.setValues("RETRY", "CODE", rvalue + " (" + dvalue + ")");
			parmsList.add(row);
			}
			
		else if (!(name.equalsIgnoreCase("RETRY"))) {
			for (Iterator i = keys.iterator(); i.hasNext(); ) {
				asysParmVector row = new asysParmVector();
				String key = (String) i.next();
				// get the value
				String value = (String) attrs.get(key);
				row.setValues(name, key, value);
				parmsList.add(row);
				}
			}

		// sort the perms as they come in
		parmsList.sort(c); 

  		// if this is not the gateway parms then go on to the figure out what
  		// ones are we.
		if (name.equalsIgnoreCase("IMPORTGATEWAY")) {
			String start = null;
			// save the class name
			gatewayClassName = (String) attrs.get("CLASS");
			// set a flag to start the gateway with the agent
			start = (String) attrs.get("START");
			if (start != null) {
				if (start.equalsIgnoreCase("YES")) startGateway = true;
				}

			/////////////////////////////////////////////////////////
			// load the gateway and continue
			// flag us as handling parms for the gateway
			gatewayParameters = true;
			try {
				Class gatewayClass = Class.forName(gatewayClassName);
				Object args[] = new Object[0];
            	Constructor[] cons = gatewayClass.getConstructors();
            	// The first public constructor is called with no arguments, so the gateway class
            	// must have exactly one public constructor, or its first one must take no
            	// parameters. Any failure leaves gateway null and startOk false.
            	gateway = (asysImportGatewayIF) cons[0].newInstance(args);
            	writeToTrace("The Import Gateway has been instantiated.");
				}
			// catch any problem 		
			catch (Exception e) {
				m_compLog.logMessage(801, "Fatal error starting import gateway %1 (%2).", ((gateway == null) ? " The Import Gateway has not been instantiated" : gateway.toString()), e.getMessage());
				if (gateway == null) m_lastError = "Fatal error starting import gateway - The Import Gateway has not been instantiated (" + e.getMessage() + ")";
				else m_lastError = "Fatal error starting import gateway " + gateway.toString() + " (" + e.getMessage() + ")";
				startOk = false;
				gateway = null;
				}

			if (gateway != null) {
				// pass the import gateway attrs to the gateway and allow it to figure out what
				// it sees as good for its parameters
	  			err = gateway.startParms(name, attrs);
	  			if (err != null) {
					m_compLog.logMessage(869, "Fatal error starting import gateway - invalid gateway parameter (%1).", err, "");
					m_lastError = "Fatal error starting import gateway - invalid gateway parameter (" + err + ")";
					startOk = false;
	  				}
				}
			}
		else if (name.equalsIgnoreCase("recovery")) {
			recoveryBaseDir = (String) attrs.get("BASEDIR");
			recoveryFileName = (String) attrs.get("FILENAME");
			}
		else if (name.equalsIgnoreCase("error")) {
			String s;
			
			errorBaseDir = (String) attrs.get("BASEDIR");
			errorFileName = (String) attrs.get("FILENAME");
			s = (String) attrs.get("AGEINDAYS");
			if (s != null) errorAgeInDays = Integer.parseInt(s);
			s = (String) attrs.get("CURRENT");
			if (s != null) errorCurrentMax = Integer.parseInt(s);
			s = (String) attrs.get("ALLOWZEROFILES");
			if ((s != null) && (s.equalsIgnoreCase("no"))) m_allowZeroFiles = false;
			}
		else if (name.equalsIgnoreCase("statistic")) {
			String s;
			
			statsBaseDir = (String) attrs.get("BASEDIR");
			statsFileName = (String) attrs.get("FILENAME");
			s = (String) attrs.get("AGEINDAYS");
			if (s != null) statsAgeInDays = Integer.parseInt(s);
			s = (String) attrs.get("CURRENT");
			if (s != null) statCurrentMax = Integer.parseInt(s);
			s = (String) attrs.get("BATCHSTORPROC");
			if (s != null) batchStoredProc = s;
			s = (String) attrs.get("ERRSTORPROC");
			if (s != null) errorStoredProc = s;
			}
		else if (name.equalsIgnoreCase("STARTUP")) {
			String s;
			
			// set up the parms
			s = (String) attrs.get("BUNDLESIZE");
			// what is the desired bundle size
			bundleSize = Integer.parseInt(s);
			// how many threads to use to import the bundles
			s = (String) attrs.get("THREADS");
			numThreads = Integer.parseInt(s);
			// gateway buffer
			s = (String) attrs.get("HIGHWATERELEMENT");
			highWaterMark = Integer.parseInt(s);
			s = (String) attrs.get("LOWWATERELEMENT");
			lowWaterMark = Integer.parseInt(s);
			// bundle buffer
			s = (String) attrs.get("HIGHWATERBUNDLE");
			highWaterMarkBundle = Integer.parseInt(s);
			s = (String) attrs.get("LOWWATERBUNDLE");
			lowWaterMarkBundle = Integer.parseInt(s);
			// run the delete process
			s = (String) attrs.get("DELETE");
			if (s.equalsIgnoreCase("YES")) runDeleteProcess = true;
			// run the post process
			s = (String) attrs.get("POSTPROCESS");
			if (s.equalsIgnoreCase("YES")) runPostProcess = true;
			// setup the agent data parms
			agentData = (String) attrs.get("AGENTDATA");
			target = (String) attrs.get("TARGET");
			agentDataServer = (String) attrs.get("AGENTDATASERVER");
			// set up the encoding
			String encoding = (String) attrs.get("ENCODING");
			if ((encoding != null) && (encoding.length() > 0)) this.encoding = encoding;
			// set up the retry in min time
			s = (String) attrs.get("RETRYINMINS");
			if ((s != null) && (s.length() > 0)) {
				int retryInMins = Integer.parseInt(s);
				// Values of 5 or below are ignored, so the retry delay never drops under the
				// 5-minute default.
				if (retryInMins > 5) m_retryInMins = retryInMins;
				}
			}
		else if (name.equalsIgnoreCase("RETRY")) m_bRetryCodes = true;
		// add the new replacment codes
		else if (name.equalsIgnoreCase("CODE") && m_bRetryCodes) {
			String reason = (String) attrs.get("REASON");
			String description = (String) attrs.get("DESCRIPTION");
			// see if we need to fill in the description with something since 
			// the user did not provide one
			if ((description == null) || (description.length() == 0)) m_retrycodes.put(reason, reason);
			else m_retrycodes.put(reason, description);
			}
		}	

  	/**
     * Signals the end of the parms.
     * @param name the name of the parm we are ending.
     */
	@Override
  	public void endParms(String name) {
  		
		// The block flag is cleared before the forwarding check below. That means the gateway
		// never receives the endParms for IMPORTGATEWAY itself, only for the elements nested
		// inside it.
		if (name.equalsIgnoreCase("IMPORTGATEWAY")) {
			gatewayParameters = false;
			}
		else if (name.equalsIgnoreCase("RETRY")) {
			m_bRetryCodes = false;
			}
			
		// continue to let the gateway know when a set of parms ends
		if (gatewayParameters && gateway != null) {
  			gateway.endParms(name);
  			}
		}

	/**
	 * to be overriden in subclass if needed.
	 * @return returns the gateway for this agent
	 */
	public asysImportGatewayIF getGateway() { return gateway; }
	
	/**
	 * to be overriden in subclass if needed.
	 * @param mach the machine that we are scheduling with
	 * @return returns the schedule tasks 
	 */
	@Override
	public asysParmList getSchedTasks(String mach) {
		asysParmList l = new asysParmList();
		asysParmHashtable h = new asysParmHashtable();

		h.setValue("machine", mach);
		h.setValue("agent", m_name);
		h.setValue("command", String.valueOf(asysCmnd.IMPORT_START));
		h.setValue("description", "Import Start");
		h.setValue("suspend", "No");
		h.setValue("status", "No");
		h.setValue("stop", "No");
		h.setValue("parameters", "0");
		l.add(h);
		
		h = new asysParmHashtable();
		h.setValue("machine", mach);
		h.setValue("agent", m_name);
		h.setValue("command", String.valueOf(asysCmnd.IMPORT_STOP));
		h.setValue("description", "Import Stop");
		h.setValue("suspend", "No");
		h.setValue("status", "No");
		h.setValue("stop", "No");
		h.setValue("parameters", "0");
		l.add(h);

		// return the list
		return l;
		}
	
	/**
	 * Starts the agent's operations.
	 * @return true if startup went ok; false on a problem; reason should be in m_lastError
	 */
	@Override
	public boolean start() {
		// create a trace object for this agent
		m_traces.setTraceDefault("ImportAgent", "ENABLED", "TRUE");
		agentTrace = m_traces.create("ImportAgent");
		
		// check the file names
		if (statsFileName == null) {
			m_compLog.logMessage(803, "%1 document file name is null.", "Statistics", "");
			m_lastError = "Statistics document file name is null.";
			startOk = false;
			return startOk;
			}

		if (errorFileName == null) {
			m_compLog.logMessage(803, "%1 document file name is null.", "Error", "");
			m_lastError = "Error document file name is null.";
			startOk = false;
			return startOk;
			}

		if (recoveryFileName == null) {
			m_compLog.logMessage(803, "%1 document file name is null.", "Recovery", "");
			m_lastError = "Recovery document file name is null.";
			startOk = false;
			return startOk;
			}
		
		errorTracking = new asysError(errorFileName, errorBaseDir, m_compLog, agentTrace, errorAgeInDays, errorCurrentMax, encoding);
		statsTracking = new asysStatistic(statsFileName, statsBaseDir, m_compLog, agentTrace, statsAgeInDays, statCurrentMax, errorTracking, gateway, encoding);
		recoveryTracking = new asysRecovery(recoveryFileName, recoveryBaseDir, m_compLog, agentTrace, reimportBundles, encoding);

		try {
			statsTracking.load();
			statsTracking.resetProcessingInArchives();
			}
		catch (asysListException e) {
			m_compLog.logMessage(804, "Error loading %1 XML document - Message: %2 ", "Statistics", e.getMessage());
			m_lastError = "Error loading Statistics XML document - Message: " + e.getMessage();
			startOk = false;
			return startOk;
			}
			
		try {
			errorTracking.load();
			errorTracking.resetProcessingInArchives();
			}
		catch (asysListException e) {
			m_compLog.logMessage(804, "Error loading %1 XML document - Message: %2 ", "Error", e.getMessage());
			m_lastError = "Error loading Error XML document - Message: " + e.getMessage();
			startOk = false;
			return startOk;
			}
		
		// load the recovery file last
		try {
			recoveryTracking.load();
			}
		catch (asysListException e) {
			m_compLog.logMessage(804, "Error loading %1 XML document - Message: %2 ", "Recovery", e.getMessage());
			m_lastError = "Error loading Recovery XML document - Message: " + e.getMessage();
			startOk = false;
			return startOk;
			}

		// get the last batch and set the next batch id 
		String recoveryBatchid = null;
		String seqNum;
		int recoverySeqNum = 0;
		recoveryBatchid = recoveryTracking.getInfo("batchid");
		
		if (recoveryBatchid != null) {
			seqNum = recoveryTracking.getInfo("seqnum");
			// The gateway resumes one past the last recorded sequence. For example, a recovered
			// seqnum 41 gives 42. A seqnum without a batchid is ignored, and the start stays at 0.
			if (seqNum != null) recoverySeqNum = Integer.parseInt(seqNum) + 1; 
			}
		
		// create the queues
		bundles = new asysQueueBundle(highWaterMarkBundle, lowWaterMarkBundle, m_compLog, agentTrace);
		
		if (gateway != null) {
			gateway.setDetails(m_compLog, this, m_traces, highWaterMark, lowWaterMark, recoveryBatchid, recoverySeqNum, m_allowZeroFiles);
			}
		writeToTrace("The Import Gateway has been configured.");

		// create bundling
		bundler  = new asysBundling(this, bundleSize, gateway, recoveryTracking, errorTracking, statsTracking, bundles, m_compLog, agentTrace);

		// create the support processes
		reimporter = new asysReimporting(this, errorTracking, statsTracking, recoveryTracking, bundles, reimportBundles, m_compLog, agentTrace);
		
		// create the import thread pool manager
		threadMngr = new asysImportThreadMngr(this, numThreads, recoveryTracking, errorTracking, statsTracking, bundles, runDeleteProcess, runPostProcess, m_compLog, agentTrace, agentData, target, agentDataServer);

		// create the processes that cause the batches to finish
		completioner = new asysCompletion(this, statsTracking, bundles, gateway, m_compLog, agentTrace, runDeleteProcess, runPostProcess);

		// return the start up status
		return startOk;
		}

	/**
	 * Starts the agent's operations knowing that start() completed successfully.
	 * @return always true
	 */
	@Override
	public boolean startFinal() {

		// The gateway and worker threads start at this point only when START=YES was configured.
		// Otherwise they wait for an 801 command or a scheduled start. startGateway implies the
		// gateway loaded successfully.
		if (startOk && startGateway) {
			gateway.start();
			bundler.start();
			reimporter.start();
			threadMngr.start();
			completioner.start();
			
			// suppended follows what the gateway reports once started, not the request to start
			// it.
			if (!gateway.isStopped()) suppended = false;
			else suppended = true;
			writeToTrace("Import Agent [" + m_name + "] started by configuration.");
			}

		// return okay
		return true;
		}
		
	public void setHealthLevel(int level, String status) {
		m_healthLevel = level;
		m_healthStatus = status;
		}
		
	/**
	 * Process general messages for the agent.
	 * @param t the information for this method to process
	 */
	@Override
	public void processAsync(asysTransact t) {
		// handle the commands here
 		switch (t.m_cmd) {
			case asysCmnd.CONTROL_GETACTIVITY: {
				handleActivity(t);
				break; }
			case asysCmnd.CONTROL_GETAGENTHEALTH: {
				handleGetHealthCheck(t);
				break; }
			case asysCmnd.DATA_ENGINECMD: {
				handleImportBundle(t);
				break; }
			case asysCmnd.IMPORT_START: {
				handleStartImport(t);
				break; }
			case asysCmnd.IMPORT_STOP: {
				handleStopImport(t);
				break; }
			case asysCmnd.IMPORT_DELETE_BUNDLES: {
				handleDeleteBundle(t);
				break; }
			case asysCmnd.IMPORT_REPROCESS_BUNDLES: {
				handleReprocessBundle(t);
				break; }
			case asysCmnd.IMPORT_GET_STATS: {
				handleGetStats(t);
				break; }
			case asysCmnd.IMPORT_GET_ERRORS: {
				handleGetErrors(t);
				break; }
			case asysCmnd.IMPORT_DELETE_BATCHES: {
				handleDeleteBatches(t);
				break; }
			case asysCmnd.IMPORT_GET_STATS_NEXT: {
				handleGetStatsNext(t);
				break; }
			case asysCmnd.IMPORT_GET_ERRORS_NEXT: {
				handleGetErrorsNext(t);
				break; }
			// handle schedule start
			case asysCmnd.SCHED_START_CMND: {
				handleSchedStart(t);
				break; }
			// not supported
			case asysCmnd.SCHED_STOP_CMND: {
				respond(t, 2, 860, "The schedule stop command is not support - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				break; }
			// not supported
			case asysCmnd.SCHED_CONTINUE_CMND: {
				respond(t, 2, 862, "The schedule continue command is not support - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				break; }
			// not supported
			case asysCmnd.SCHED_SUSPEND_CMND: {
				respond(t, 2, 861, "The schedule suspend command is not support - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				break; }
			// not supported
			case asysCmnd.SCHED_GETSTATUS_CMND: {
				respond(t, 2, 863, "The schedule get status command is not support - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				break; }
			// not supported
			case asysCmnd.SCHED_VALPARMS_CMND: {
				respond(t, 2, 864, "The schedule validate parameters command is not support - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				break; }
			
			default:
				defaultProcess(t);
				break;
			}

		// Cleanup runs after every command, whichever way it was handled, including unsupported or
		// default ones.
		try {
			errorTracking.cleanup();
			statsTracking.cleanup();
			}
		catch (asysListException e) {
			writeToLog(837, "Error cleanup failed with (%1).", e.getMessage(), "");
			}
		}
  
	/**
	 * Handle requests for the agent's activity and configuration data
	 * @param t the transaction with the request
	 */
	public void handleActivity(asysTransact t) {
		asysParmNameValue p = (asysParmNameValue) t.m_parm;
		asysParmList l = null;

		if (p.m_name.equals("threads")) l = makeListOfThreads();
		else if (p.m_name.equals("activities")) l = makeListOfActivity();
		else if (p.m_name.equals("suppended")) l = makeSuppended();
		else if (p.m_name.equals("agentparms")) l = parmsList;
		else if (p.m_name.equals("gatewayparms")) l = gateway.getParams();
		
		t.m_data = l;
		respond(t);
		}
		
	/**
	 * Handle requests to delete batches
	 * @param t the transaction with the request
	 */
	public void handleDeleteBatches(asysTransact t) {
		boolean failed = false;
		asysParmList results = new asysParmList();
		String archive = null;
		asysStatistic archiveList = null;

		// must make request
		if (t.m_flags != 2) {
			writeToLog(833, "Error delete batches command - must request a list of batches - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
			return;
			}

		if ((t.m_parm != null) && (t.m_data != null)) {
			asysParmList list = (asysParmList) t.m_data;
			asysParmNameValue p = (asysParmNameValue) t.m_parm;
			if (p.getValue("NAME").equalsIgnoreCase("FILE"))
				archive = p.getValue("VALUE");
			
			// set the list which will be used to delete
			if ((archive == null) || (archive.equalsIgnoreCase("CURRENT")) || (archive.equalsIgnoreCase("")))
				archiveList = statsTracking;
			else {
				if (isInBaseDir(statsBaseDir, "stat" + archive + ".xml")) {
					archiveList = new asysStatistic("stat" + archive + ".xml", statsBaseDir, encoding);
					try { archiveList.loadArchive(); }
					catch (Exception e) { archiveList = null;}
					}
				// something went wrong just use the current
				if (archiveList == null) archiveList = statsTracking;
				}

			// get each batch in the list and attempt to delete
			for (int i = 0; i < list.count(); i++) {
				asysParmNameValue parm = (asysParmNameValue) list.get(i);
				String batchid = parm.getValue("VALUE");
				// try and delete the batch
				if (!gateway.deleteBatch(batchid)) {
					writeToTrace("Error delete batch from import gateway did not finish successfully. - " + gateway.getName() + ", " + batchid + ".");
					writeToLog(818, "Error delete batch from import gateway did not finish successfully. - %1, %2", gateway.getName(), batchid);
					results.add(new asysParmNameValue("batchid", batchid));
					failed = true;
					}
				// mark the batch as deleted
				else {
					try { 
						archiveList.deleted(batchid); 
						archiveList.save();
						}
					catch (Exception e) {
						writeToTrace("Unable to set delete flag for the batch (" + batchid + ") in the statistics XML document - " + m_name + ".");
						writeToLog(844, "Unable to set delete flag for the batch (%1) in the statistics XML document - %2.", batchid, m_name);
						} 
					}
				}
			
			t.m_data = results;
			if (failed) respond(t, 3, 835, "Warning one or more batches was not deleted [see returned list] - import agent (%1) source(%2).", m_name, t.m_srcMach + ":" + t.m_srcAgent);
			else respond(t);
			
			return;
			}
		
		respond(t, 1, 834, "Error delete batches command - no data - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
		}
			
	/**
	 * Handle requests to delete a bundle
	 * @param t the transaction with the request
	 */
	public void handleDeleteBundle1(asysTransact t) {
		String archive = null;
		String prevBatchArchive = "";
		asysError archiveList = null;
		asysStatistic archiveStatList = null;
		// see what level of response is required
		boolean respondsRequested = true;
		int reasoncode = 0;
		String reasonmsg = "";
		String msg = "";
		int rcode = 0;
		boolean OKToDelete = false;
		
		// see what level of response is needed
		switch (t.m_flags) {
			case 1:
				respondsRequested = false;
				break;

			case 2:
				respondsRequested = true;
				break;
			}

		if ((t.m_parm != null) && (t.m_data != null)) {
			asysParmList list = (asysParmList) t.m_data;
			asysParmNameValue parm = (asysParmNameValue) t.m_parm;
			if (parm.getValue("NAME").equalsIgnoreCase("FILE"))
				archive = parm.getValue("VALUE");
			
			// set the list which will be used to delete
			if ((archive == null) || (archive.equalsIgnoreCase("CURRENT")) || (archive.equalsIgnoreCase("")))
				archiveList = errorTracking;
			else {
				if (isInBaseDir(errorBaseDir, "err" + archive + ".xml")) {
					archiveList = new asysError("err" + archive + ".xml", errorBaseDir, encoding, m_compLog);
					try { archiveList.loadArchive(); }
					catch (Exception e) { archiveList = null;}
					}
				// something went wrong just use the current
				if (archiveList == null) archiveList = errorTracking;
				else OKToDelete = true;
				}
			
			// get each bundle in the error list and attempt to delete
			for (int i = 0; i < list.count(); i++) {
				String batchid;
				long start;
				long end;
				String batchArchive;
				asysParmHashtable b = (asysParmHashtable) list.get(i);

				// get the details
				batchid = b.getValue("BATCHID");
				start = Long.parseLong(b.getValue("STARTSEQ"));
				end = Long.parseLong(b.getValue("ENDSEQ"));
				batchArchive = b.getValue("BATCHARCHIVE");
				// build the message in case of an error
				msg = batchid + " : " + b.getValue("STARTSEQ") + " : " + b.getValue("ENDSEQ");
				
				// verify these bundle variables
				if ((batchid != null) && (batchid.length() > 0) && (start > -1) && (end > -1) && (end >= start)) {
					// attempt to find the bundle
					try {
						// get the error data
						Hashtable err = archiveList.get(batchid, start);
						// check the current error list
						if ((err == null) && (errorTracking.isContained(batchid, start)))
							err = errorTracking.get(batchid, start);

						if (err != null) {
							// This is the same as for error bundles
							if ((!statsTracking.isContained(batchid)) && (batchArchive != null) && (!batchArchive.equalsIgnoreCase("CURRENT")) && (!batchArchive.equalsIgnoreCase("")) && isInBaseDir(statsBaseDir, batchArchive)) {
								archiveStatList = new asysStatistic(batchArchive, statsBaseDir, encoding);
								try { archiveStatList.loadArchive(); }
								catch (Exception e) { archiveStatList = null;}
								// something went wrong
							   	try {
									if (archiveStatList != null) {
										if (archiveStatList.isContained(batchid)) {
											Hashtable batchstat = archiveStatList.get(batchid);
											if (batchstat != null) {
												// remove from the archive & save it
												archiveStatList.remove(batchid);
												// reset the batch archive for the error associated with
												// the current batch (the one being deleted)
												archiveList.setArchiveBatch(batchid, "current");
												archiveList.save();
												// add to the current stats and flag as a stat to save
												statsTracking.insert(batchstat);
												statsTracking.save();
												// delete the archive if it is empty
												if (archiveStatList.isEmpty()) {
													if (batchArchive != null) {
														String path;
														if (statsBaseDir == null) path = batchArchive;
														else path = statsBaseDir + "/" + batchArchive;
														File xmlFile = new File(path);
														if (xmlFile.exists()) xmlFile.delete();
														}
													}
												else archiveStatList.save();
												}
											}
										}
									}
								catch (Exception e) {
									}
								}
						
							// this must be moved over to the current list
							// or the next bundle to be deleted may be accessing
							// an stat that is no longer active
							if ((archiveList != errorTracking) && (!errorTracking.isContained(batchid, start))) {
								// move to current file
								archiveList.move(batchid, errorTracking);
								// save the original list
								archiveList.save();
								// save the new list
								errorTracking.save();
								}
							}
						else {
							rcode = 2;
							reasoncode = 829;
							reasonmsg = "Warning reprocess bundle command - bundle is not a current error bundle - (%1) source %2.";
							}
						}
					catch (asysListException ale) {
						rcode = 2;
						reasoncode = 808;
						reasonmsg = "Warning reprocess bundle command - unable to acess list of error bundles - (%1) source %2.";
						}

					try {
						// delete the bundle
						errorTracking.deleteBundle(batchid, start, statsTracking, gateway, bundles, runDeleteProcess, runPostProcess);
						}
					catch (Exception e) {
						rcode = 2;
						reasoncode = 823;
						reasonmsg = "Warning delete bundle command - bundle was not deleted - (%1) source %2.";
						}
					}
				else {
					rcode = 2;
					reasoncode = 822;
					reasonmsg = "Error delete bundle command - invalid bundle - (%1) source %2.";
					}
				}
								
			// remove the archive if empty
			if ((archiveList.isEmpty()) && (OKToDelete)) {
				String xmlFileName = "err" + archive + ".xml";
				if (xmlFileName != null) {
					String path;
					if (errorBaseDir == null) path = xmlFileName;
					else path = errorBaseDir + "/" + xmlFileName;
					File xmlFile = new File(path);
					if (xmlFile.exists()) xmlFile.delete();
					}
				}
			
			// send out any responses
			if (respondsRequested && reasoncode == 0) respond(t);
			else if (respondsRequested && reasoncode != 0) respond(t, rcode, reasoncode, reasonmsg, msg, t.m_srcMach + ":" + t.m_srcAgent);
			else if (!respondsRequested && reasoncode != 0) writeToLog(reasoncode, reasonmsg, msg, t.m_srcMach + ":" + t.m_srcAgent);

			return;
			}
		
		if (respondsRequested) respond(t, 1, 821, "Error delete bundle command - no data - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
		else writeToLog(821, "Error delete bundle command - no data - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
		}

	/**
	 * Handle requests to delete a bundle
	 * @param t the transaction with the request
	 */
	public void handleDeleteBundle(asysTransact t) {
		String archive = null;
		String prevBatchArchive = "";
		asysError archiveList = null;
		asysStatistic archiveStatList = null;
		// see what level of response is required
		boolean respondsRequested = true;
		int reasoncode = 0;
		String reasonmsg = "";
		String msg = "";
		int rcode = 0;
		boolean OKToDelete = false;
		
		// see what level of response is needed
		switch (t.m_flags) {
			case 1:
				respondsRequested = false;
				break;

			case 2:
				respondsRequested = true;
				break;
			}

		if ((t.m_parm != null) && (t.m_data != null)) {
			asysParmList list = (asysParmList) t.m_data;
			asysParmNameValue parm = (asysParmNameValue) t.m_parm;
			if (parm.getValue("NAME").equalsIgnoreCase("FILE"))
				archive = parm.getValue("VALUE");
			
			// set the list which will be used to delete
			if ((archive == null) || (archive.equalsIgnoreCase("CURRENT")) || (archive.equalsIgnoreCase("")))
				archiveList = errorTracking;
			else {
				if (isInBaseDir(errorBaseDir, "err" + archive + ".xml")) {
					archiveList = new asysError("err" + archive + ".xml", errorBaseDir, encoding, m_compLog);
					try { archiveList.loadArchive(); }
					catch (Exception e) { archiveList = null;}
					}
				// something went wrong just use the current
				if (archiveList == null) archiveList = errorTracking;
				else OKToDelete = true;
				}
			
			// get each bundle in the error list and attempt to delete
			for (int i = 0; i < list.count(); i++) {
				String batchid;
				long start;
				long end;
				String batchArchive;
				asysParmHashtable b = (asysParmHashtable) list.get(i);

				// get the details
				batchid = b.getValue("BATCHID");
				// Long.parseLong throws on a missing or non-numeric sequence. Nothing catches that
				// here, so the rest of the list is not processed and no response is sent.
				start = Long.parseLong(b.getValue("STARTSEQ"));
				end = Long.parseLong(b.getValue("ENDSEQ"));
				batchArchive = b.getValue("BATCHARCHIVE");
				
				// get the stats - load them only when the archive changes
				if ((archiveStatList == null) || (batchArchive == null) || (!batchArchive.equalsIgnoreCase(prevBatchArchive))) {
					prevBatchArchive = batchArchive;
					if ((batchArchive == null) || (batchArchive.equalsIgnoreCase("CURRENT")) || (batchArchive.equalsIgnoreCase(""))) {
						archiveStatList = statsTracking;
						}
					else {
						// An archive has been specified, so try to load it and if it fails
						// then use the current file
						archiveStatList = null;
						if (isInBaseDir(statsBaseDir, batchArchive)) {
							archiveStatList = new asysStatistic(batchArchive, statsBaseDir, encoding);
							try { archiveStatList.loadArchive(); }
							catch (Exception e) { archiveStatList = null;}
							}
						// something went wrong just use the current
						if (archiveStatList == null) archiveStatList = statsTracking;
						}
					}
				
				// build the message in case of an error
				msg = batchid + " : " + b.getValue("STARTSEQ") + " : " + b.getValue("ENDSEQ");
				
				// verify these bundle variables
				if ((batchid != null) && (batchid.length() > 0) && (start > -1) && (end > -1) && (end >= start)) {
					try {
						// delete the bundle
						archiveList.deleteBundle(batchid, start, archiveStatList, gateway, bundles, runDeleteProcess, runPostProcess);
						}
					catch (Exception e) {
						rcode = 2;
						reasoncode = 823;
						reasonmsg = "Warning delete bundle command - bundle was not deleted - (%1) source %2.";
						}
					}
				else {
					rcode = 2;
					reasoncode = 822;
					reasonmsg = "Error delete bundle command - invalid bundle - (%1) source %2.";
					}
				}
								
			// remove the archive if empty
			if ((archiveList.isEmpty()) && (OKToDelete)) {
				String xmlFileName = "err" + archive + ".xml";
				if (xmlFileName != null) {
					String path;
					if (errorBaseDir == null) path = xmlFileName;
					else path = errorBaseDir + "/" + xmlFileName;
					File xmlFile = new File(path);
					if (xmlFile.exists()) xmlFile.delete();
					}
				}
			
			// send out any responses
			if (respondsRequested && reasoncode == 0) respond(t);
			else if (respondsRequested && reasoncode != 0) respond(t, rcode, reasoncode, reasonmsg, msg, t.m_srcMach + ":" + t.m_srcAgent);
			else if (!respondsRequested && reasoncode != 0) writeToLog(reasoncode, reasonmsg, msg, t.m_srcMach + ":" + t.m_srcAgent);

			return;
			}
		
		if (respondsRequested) respond(t, 1, 821, "Error delete bundle command - no data - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
		else writeToLog(821, "Error delete bundle command - no data - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
		}

	/**
	 * Handles get health check data
	 * @param t the transaction with the request
	 */
  	public void handleGetHealthCheck(asysTransact t) {
  		int stat[] = null;
  		
		// must make request
		if (t.m_flags != 2) {
			writeToLog(867, "Get health check command - must request a health check data - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
			return;
			}

		// set the health data
		if (gateway != null) {
			if (!gateway.isAlive()) setHealthLevel(5, "Import Gateway has failed");
			}
		else if (m_healthLevel == 1) setHealthLevel(5, "No import gateway found");
		
		if (bundler != null) {
			if (!bundler.isAlive()) setHealthLevel(5, "The bundler thread has failed");
			}
		else if (m_healthLevel == 1) setHealthLevel(5, "No bundler thread found");
		
		if (completioner != null) {
			if (!completioner.isAlive()) setHealthLevel(5, "The completion thread has failed");
			}
		else if (m_healthLevel == 1) setHealthLevel(5, "No completion thread found");
		
		if (reimporter != null) {
			if (!reimporter.isAlive()) setHealthLevel(5, "The reimport thread has failed");
			}
		else if (m_healthLevel == 1) setHealthLevel(5, "No reimport thread found");
		
		if (threadMngr != null) {
			if (!threadMngr.isAlive()) setHealthLevel(5, "The thread pool manager thread has failed");
			
			stat = threadMngr.threadsInfo();
			// threadsInfo index 0 holds the live pool threads and index 1 the failed ones. None
			// alive is critical, while partial failure is level 2.
			if (stat[0] < 1) setHealthLevel(5, "All threads managed by the thread pool manager has failed");
			else if ((stat[1] > 0) && (m_healthLevel < 2)) setHealthLevel(2, "One or more threads managed by the thread pool manager have failed");
			}
		else if (m_healthLevel == 1) setHealthLevel(5, "No thread manager found");

		// The caller must supply the list in m_data. The health row is appended to it.
		asysParmList l = (asysParmList) t.m_data;
		asysParmVector v = new asysParmVector();
		v.setValues(m_type, m_name, m_healthStatus, Integer.toString(m_healthLevel));
		l.add(v);
		
		respond(t);
		}
		
	/**
	 * Handle requests to get the errors (i.e., the bundles)
	 * @param t the transaction with the request
	 */
	public void handleGetErrors(asysTransact t) {
		asysError archiveList = null;
		asysParmList list = null;
		String nextArchive = null;
		String currFileName = "";
		
		// must make request
		if (t.m_flags != 2) {
			writeToLog(832, "Error get errors command - must request a list of bundles - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
			return;
			}

		asysParmNameValue p = (asysParmNameValue) t.m_parm;
		String filename = p.getValue("VALUE");
		
		if (filename.equals("current")) {					
			// collect then in current
			try { list = errorTracking.getParmList(); }
			catch (Exception e) { list = null; }
			
			if (list == null) {
				respond(t, 3, 831, "Error unable to furnish requested list of bundles in error - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				}
			// find a non empty archive if the current is empty
			else {
				currFileName = "current";
				
				if (errorTracking.isEmpty()) {
					nextArchive = errorTracking.getFirstArchive();
					if (nextArchive != null) {
						archiveList = new asysError("err" + nextArchive + ".xml", errorBaseDir, encoding, m_compLog);
						try {
							archiveList.loadArchive();
							if (!archiveList.isEmpty()) {
								list = archiveList.getParmList();
								currFileName = nextArchive;
								}
							}
						catch (Exception e) { list = null; }
						}
					}
			
				// send out the data
				if (list != null) {
					asysParmNameValue fileUsed = new asysParmNameValue("FILE", currFileName);
					t.m_data = list;
					t.m_parm = fileUsed;
					respond(t);
					}
				else respond(t, 3, 831, "Error unable to furnish requested list of bundles in error - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				}
			}
		else {
			// see if we can find batch information in the archive requested
			currFileName = filename;
			// The loaded archive replaces list only when it has entries. An empty archive, or one
			// that fails to load, leads to the neighbouring-archive search below.
			archiveList = isInBaseDir(errorBaseDir, "err" + filename + ".xml") ? new asysError("err" + filename + ".xml", errorBaseDir, encoding, m_compLog) : null;
			try { 
				archiveList.loadArchive(); 
				if (!archiveList.isEmpty()) list = archiveList.getParmList();
				}

			catch (Exception e) { list = null; }
				
			if (list == null) {
				String fileprev, filenext;
				asysParmVector row = getNextPrevErrArchive(filename);
				filenext = row.get(0);
				fileprev = row.get(1);
				if (!filenext.equalsIgnoreCase("")) {
					archiveList = new asysError("err" + filenext + ".xml", errorBaseDir, encoding, m_compLog);
					currFileName = filenext;
					}
				// list is still null here, so a previous archive, when present, overrides the next
				// one. The next archive is tried only when there is no previous archive.
				if ((list == null) && (!fileprev.equalsIgnoreCase(""))) {
					archiveList = new asysError("err" + fileprev + ".xml", errorBaseDir, encoding, m_compLog);
					currFileName = fileprev;
					}
						
				// search for an archive with entries
				try { 
					archiveList.loadArchive();
					if (!archiveList.isEmpty()) list = archiveList.getParmList();
					}
				catch (Exception e) { list = null; }
				
				// fall back to the current list
				if (list == null) {
					try { 
						list = errorTracking.getParmList(); 
						currFileName = "current";
						}
					catch (Exception e) { list = null; }
					}
				}
			
			// send out the data
			if (list != null) {
				asysParmNameValue fileUsed = new asysParmNameValue("FILE", currFileName);
				t.m_data = list;
				t.m_parm = fileUsed;
				respond(t);
				}
			else respond(t, 3, 831, "Error unable to furnish requested list of bundles in error - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
			
			}
		}
		
	/**
	 * Handle requests to get the stats (i.e., the batches)
	 * @param t the transaction with the request
	 */
	public void handleGetStats(asysTransact t) {
		asysStatistic archiveList = null;
		asysParmList list = null;
		String nextArchive = null;
		String currFileName = "";
		
		// must make request
		if (t.m_flags != 2) {
			writeToLog(830, "Error get statistics command - must request a list of batches - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
			return;
			}
		
		asysParmNameValue p = (asysParmNameValue) t.m_parm;
		String filename = p.getValue("VALUE");
		
		if (filename.equals("current")) {
			// collect then in current
			try { list = statsTracking.getParmList(); }
			catch (Exception e) { list = null; }
			
			if (list == null) {
				respond(t, 3, 845, "Error unable to furnish requested list of batch statistics - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				}
			// find a non empty archive if the current is empty
			else {
				currFileName = "current";
				
				if (statsTracking.isEmpty()) {
					nextArchive = statsTracking.getFirstArchive();
					if (nextArchive != null) {
						archiveList = new asysStatistic("stat" + nextArchive + ".xml", statsBaseDir, encoding);
						try {
							archiveList.loadArchive();
							if (!archiveList.isEmpty()) {
								list = archiveList.getParmList();
								currFileName = nextArchive;
								}
							}
						catch (Exception e) { list = null; }
						}
					}
			
				// send out the data
				if (list != null) {
					asysParmNameValue fileUsed = new asysParmNameValue("FILE", currFileName);
					t.m_data = list;
					t.m_parm = fileUsed;
					respond(t);
					}
				else respond(t, 3, 845, "Error unable to furnish requested list of batch statistics - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				}
			}
		else {
			// see if we can find batch information in the archive requested
			currFileName = filename;
			// Only file names that resolve inside statsBaseDir are opened. Otherwise archiveList
			// stays null, loadArchive throws, and the neighbour search runs.
			archiveList = isInBaseDir(statsBaseDir, "stat" + filename + ".xml") ? new asysStatistic("stat" + filename + ".xml", statsBaseDir, encoding) : null;
			try { 
				archiveList.loadArchive(); 
				if (!archiveList.isEmpty()) list = archiveList.getParmList();
				}
			catch (Exception e) { } 
			
			
			if (list == null) {
				String fileprev, filenext;
				asysParmVector row = getNextPrevStatArchive(filename);
				filenext = row.get(0);
				fileprev = row.get(1);
				if (!filenext.equalsIgnoreCase("")) {
					archiveList = new asysStatistic("stat" + filenext + ".xml", statsBaseDir, encoding);
					currFileName = filenext;
					}
				if ((list == null) && (!fileprev.equalsIgnoreCase(""))) {
					archiveList = new asysStatistic("stat" + fileprev + ".xml", statsBaseDir, encoding);
					currFileName = fileprev;
					}
						
				// search for an archive with entries
				try { 
					archiveList.loadArchive();
					if (!archiveList.isEmpty()) list = archiveList.getParmList();
					}
				catch (Exception e) { list = null; }
				
				// fall back to the current list
				if (list == null) {
					try { 
						list = statsTracking.getParmList(); 
						currFileName = "current";
						}
					catch (Exception e) { list = null; }
					}
				}
			
			// send out the data
			if (list != null) {
				asysParmNameValue fileUsed = new asysParmNameValue("FILE", currFileName);
				t.m_data = list;
				t.m_parm = fileUsed;
				respond(t);
				}
			else respond(t, 3, 845, "Error unable to furnish requested list of batch statistics - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
			
			}
		}

	/** 
	 * Returns the name of the previous and next error archive name.
	 * @param currFile the name of the file that we are asking for
	 * @return a vector with the name of the next archive, the previous archive
	 * and the current archive
	 */
	protected asysParmVector getNextPrevErrArchive(String currFile) {
		asysParmVector row = new asysParmVector();
		String archiveNext = null;
		String archivePrev = null;
		String archiveCurr = currFile;
		
		// When the current list is empty, the first archive is presented as the current one, and
		// its successor becomes "next". The previous slot is always blank for current.
		if (currFile.equalsIgnoreCase("current")) {
			// get the next archive name from 
			archiveNext = errorTracking.getFirstArchive();
			// get the first archived error file if the current has nothing
			// in it
			if ((errorTracking.isEmpty()) && (archiveNext != null)) {
				// set current to first archive and get previous and current
				// of that archive
				archiveCurr = archiveNext;
				asysParmVector currNext = errorTracking.getNextArchive(archiveCurr);
				archiveNext = currNext.get(0);
				archiveCurr = currNext.get(1);
				}
			// set it up if not empty
			if ((archiveNext != null) && (!archiveNext.equalsIgnoreCase(archiveCurr)))
				row.setValues(archiveNext, "", archiveCurr);
			// current and nothing else
			else
				row.setValues("", "", archiveCurr);
			}
		else {
			// get the next and current from the index
			asysParmVector currNext = errorTracking.getNextArchive(currFile);
			archiveNext = currNext.get(0);
			archiveCurr = currNext.get(1);
			
			// An empty archiveCurr means the name is not in the index, so there is no previous
			// archive to look up.
			if (!archiveCurr.equals(""))
				archivePrev = errorTracking.getPrevArchive(archiveCurr);
			// see if anything else after
			if (archiveNext == null) archiveNext = "";
			// With no previous archive the link falls back to "current" when current has entries.
			// If current has entries and there are no archives, the view is "current" itself.
			if (archivePrev == null) {
				if (errorTracking.isEmpty()) archivePrev = "";
				else if (errorTracking.getFirstArchive() == null) {
					archivePrev = "";
					archiveCurr = "current";
					}
				else archivePrev = "current";
				}
			// see if any links to the same
			if (archiveNext.equalsIgnoreCase(archiveCurr))
				archiveNext = "";
			if (archivePrev.equalsIgnoreCase(archiveCurr))
				archivePrev = "";
			// set the values
			row.setValues(archiveNext, archivePrev, archiveCurr);
			}
		
		return row;
		}

	/** 
	 * Returns the name of the previous and next stats archive name.
	 * @param currFile the name of the file that we are asking for
	 * @return a vector with the name of the next archive, the previous archive
	 * and the current archive
	 */
	protected asysParmVector getNextPrevStatArchive(String currFile) {
		asysParmVector row = new asysParmVector();
		String archiveNext = null;
		String archivePrev = null;
		String archiveCurr = currFile;
		
		// Same navigation rules as for the error archives, applied to the statistics archives.
		if (currFile.equalsIgnoreCase("current")) {
			// get the next archive name from 
			archiveNext = statsTracking.getFirstArchive();
			// get the first archived stats file if the current has nothing
			// in it
			if ((statsTracking.isEmpty()) && (archiveNext != null)) {
				// set current to first archive and get previous and current
				// of that archive
				archiveCurr = archiveNext;
				asysParmVector currNext = statsTracking.getNextArchive(archiveCurr);
				archiveNext = currNext.get(0);
				archiveCurr = currNext.get(1);
				}
			// set it up if not empty
			if ((archiveNext != null) && (!archiveNext.equalsIgnoreCase(archiveCurr)))
				row.setValues(archiveNext, "", archiveCurr);
			// current and nothing else
			else
				row.setValues("", "", archiveCurr);
			}
		else {
			// get the next and current from the index
			asysParmVector currNext = statsTracking.getNextArchive(currFile);
			archiveNext = currNext.get(0);
			archiveCurr = currNext.get(1);
			
			if (!archiveCurr.equals(""))
				archivePrev = statsTracking.getPrevArchive(archiveCurr);
			// see if anything else after
			if (archiveNext == null) archiveNext = "";
			if (archivePrev == null) {
				if (statsTracking.isEmpty()) archivePrev = "";
				else if (statsTracking.getFirstArchive() == null) {
					archivePrev = "";
					archiveCurr = "current";
					}
				else archivePrev = "current";
				}
			// see if any links to the same
			if (archiveNext.equalsIgnoreCase(archiveCurr))
				archiveNext = "";
			if (archivePrev.equalsIgnoreCase(archiveCurr))
				archivePrev = "";
			// set the values
			row.setValues(archiveNext, archivePrev, archiveCurr);
			}
		
		return row;
		}

	/**
	 * Handle requests to get the next and prev error archive names.
	 * @param t the transaction with the request
	 */
	public void handleGetErrorsNext(asysTransact t) {
		asysParmList parms = null;
		String cmd = null;
		String currFile = null;
		
		// must make request
		if (t.m_flags != 2) {
			writeToLog(854, "Error get errors next command - must request the next and previous archive file - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
			return;
			}

		// get the parms
		parms = (asysParmList) t.m_parm;
		
		// get the command (cmd)
		for (int i = 0; i < parms.count(); i++) {
			asysParmNameValue p = (asysParmNameValue) parms.get(i);
			if (p.getValue("NAME").equalsIgnoreCase("CMD"))
				cmd = p.getValue("VALUE");
			}
		// get the file (currFile)
		for (int i = 0; i < parms.count(); i++) {
			asysParmNameValue p = (asysParmNameValue) parms.get(i);
			if (p.getValue("NAME").equalsIgnoreCase("FILE"))
				currFile = p.getValue("VALUE");
			}
		
		asysParmVector row;
		// cmd and currFile are null if the list does not contain CMD or FILE, and a missing CMD
		// fails here.
		if (cmd.equalsIgnoreCase("EXITS")) {
			row = new asysParmVector();
			// The command name is "EXITS" as spelled. Any other command gives next/previous
			// navigation.
			String cfile = errorTracking.archiveExists(currFile);
			if (cfile == null) row.setValues("");
			else row.setValues(cfile);
			}
		else row = getNextPrevErrArchive(currFile);
		
		// send the data out
		t.m_data = row;
		respond(t);
		}
		
	/**
	 * Handle requests to get the next and prev stats archive names.
	 * @param t the transaction with the request
	 */
	public void handleGetStatsNext(asysTransact t) {
		// must make request
		if (t.m_flags != 2) {
			writeToLog(853, "Error get statistics next command - must request the next and previous archive file - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
			return;
			}

		asysParmNameValue p = (asysParmNameValue) t.m_parm;
		String currFile = p.getValue("VALUE");
		
		asysParmVector row = getNextPrevStatArchive(currFile);
		
		// send the data out
		t.m_data = row;
		respond(t);
		}
		
	/**
	 * Handle a bundle returned from the data agent
	 * @param t the transaction with the bundle
	 */
	public void handleImportBundle(asysTransact t) {
		boolean bDoRetry = false;

		// if they got sent back here, then we may need to retry
		if ((t.m_flags == 3) && (t.m_rCode == 3)) {
		    String reasoncode = String.valueOf(t.m_reason1);
		    String description = (String) m_retrycodes.get(reasoncode);
		    if (description != null) {
				bDoRetry = true;
				// we have to retry the import, but first setup to do that
				if (!bundles.isInRetryState()) {
					// tell the gateway and bundler to suspended
					bundles.setRetryState();
					gateway.stop();
					bundler.stop();
					m_retryStatus = "Retry reason [" + reasoncode + "(" + description + ")]";
					if (gateway.isStopped()) suppended = true;
					else suppended = false;
					// now set up a timer to reset the thing
					m_timer = new Timer(m_retryInMins * 60 * 1000, new ActionListener() { 
						@Override
						public void actionPerformed(ActionEvent evt) {
							// do recovery on the bundles
							if (recoveryTracking != null) 
								recoveryTracking.doRecoveryRetry(gateway, bundles, statsTracking);
							// proceed to run again
							bundles.resetRetryState();
							gateway.start();
							bundler.start();
							// stop the timer so it fires only once
							m_timer.stop();
							if (!gateway.isStopped()) suppended = false;
							else suppended = true;
							m_retryStatus = "";
					    	}
					    });
					m_timer.start();
					}
				}
			}
		
		// make sure the data is a bundle
		if ((t.m_data == null) || (!t.m_data.getClass().getName().equalsIgnoreCase("com.melrelix.base.asysParmBundle"))) {
			writeToLog(875, "Data Agent did not return valid bundle information - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
			return;
			}

		// the bundle to process
		asysParmBundle p = (asysParmBundle) t.m_data;

		// Flags 1 and 2 map to commit commands 2 and 3. Any other flag value drops the bundle
		// without requeueing it.
		switch (t.m_flags) {
			case 1:
				// set the commit state and send it back to the pool
				p.setCommand(2);
				try { bundles.add(p); } 
				catch (InterruptedException e) { }
				break;

			case 2:
				// set the commit state and send it back to the pool
				p.setCommand(3);
				try { bundles.add(p); } 
				catch (InterruptedException e) { }
				break;
				
			case 3:
				// set the commit in the bundle and send it back to the pool
				// check if it is a business error
				if (t.m_rCode == 3) {
					// For a retried bundle, the elements counted for the batch are taken back out
					// of the statistics before requeueing with command 1 and an OK status. This
					// keeps them from being counted twice when the bundle is imported again. The
					// method returns early, so the error stored procedure is not called.
					if (bDoRetry) {
						// take the bundle's elements back out of the batch statistics
						if (statsTracking != null) {
							try {
								statsTracking.decrement(p.getBatchID(), p.count());
								statsTracking.save();
								}
							catch (asysListException e) { }
							}
						p.setCommand(1);
						p.setStatus(0, "OK");
						try { bundles.addCommitErrBundle(p); } 
						catch (InterruptedException e) { }
						return;
						}

					// A business error with no retry code becomes command 5, and the error stored
					// procedure is told. Any other error reason becomes command 4 and does not
					// call the procedure.
					p.setCommand(5);
					// tell the error stored procedure if needed
					callErrorStoredProc(p.getBatchID(), p.getStartSeq() + " - " + p.getEndSeq(), t.m_reason1 + " - " + t.m_errMsg);
					}
				else p.setCommand(4);
				try { bundles.add(p); } 
				catch (InterruptedException e) { }
				break;
			}
		}
		
	/**
	 * Handle reprocess bundle
	 * @param t the transaction with the request
	 */
	public void handleReprocessBundle(asysTransact t) {
		String archive = null;
		asysError archiveList = null;
		asysStatistic archiveStatList = null;
		
		// see what level of response is required
		boolean respondsRequested = true;
		int reasoncode = 0;
		String reasonmsg = "";
		String msg = "";
		int rcode = 0;
		boolean OKToDelete = false;
		
		// see what level of response is needed
		switch (t.m_flags) {
			case 1:
				respondsRequested = false;
				break;

			case 2:
				respondsRequested = true;
				break;
			}

		// check for data
		if ((t.m_parm != null) && (t.m_data != null)) {
			asysParmList list = (asysParmList) t.m_data;
			asysParmNameValue parm = (asysParmNameValue) t.m_parm;
			// get the file name to use
			if (parm.getValue("NAME").equalsIgnoreCase("FILE"))
				archive = parm.getValue("VALUE");
			
			// set the list which will be used to reprocess
			if ((archive == null) || (archive.equalsIgnoreCase("CURRENT")) || (archive.equalsIgnoreCase("")))
				archiveList = errorTracking;
			else {
				// load the archive if not null
				if (isInBaseDir(errorBaseDir, "err" + archive + ".xml")) {
					archiveList = new asysError("err" + archive + ".xml", errorBaseDir, encoding, m_compLog);
					try { archiveList.loadArchive(); }
					catch (Exception e) { archiveList = null;}
					}
				// something went wrong just use the current
				if (archiveList == null) archiveList = errorTracking;
				else OKToDelete = true;
				}
			
			// get each bundle in the error list and attempt to reimport
			for (int i = 0; i < list.count(); i++) {
				String batchid;
				long start;
				long end;
				String batchArchive;
				
				asysParmHashtable h = (asysParmHashtable) list.get(i);

				// get the details
				batchid = h.getValue("BATCHID");
				// Long.parseLong throws on a missing or non-numeric STARTSEQ or ENDSEQ. Nothing
				// catches that here, so the rest of the list is abandoned and no response is sent.
				start = Long.parseLong(h.getValue("STARTSEQ"));
				end = Long.parseLong(h.getValue("ENDSEQ"));
				batchArchive = h.getValue("BATCHARCHIVE");
				// build the message in case of an error
				msg = batchid + " : " + h.getValue("STARTSEQ") + " : " + h.getValue("ENDSEQ");
				
				// verify these bundle variables
				if ((batchid != null) && (batchid.length() > 0) && (start > -1) && (end > -1) && (end >= start)) {
					// get the bundle and reimport it
					try {
						// get the error data
						Hashtable err = archiveList.get(batchid, start);
						// check the current error list
						if ((err == null) && (errorTracking.isContained(batchid, start)))
							err = errorTracking.get(batchid, start);
							
						// do the reprocess
						if (err != null) {
							// mark it as processing
							err.put("processing", "Yes");
							
							// This is the same as for error bundles
							if ((!statsTracking.isContained(batchid)) && (batchArchive != null) && (!batchArchive.equalsIgnoreCase("CURRENT")) && (!batchArchive.equalsIgnoreCase("")) && isInBaseDir(statsBaseDir, batchArchive)) {
								archiveStatList = new asysStatistic(batchArchive, statsBaseDir, encoding);
								try { archiveStatList.loadArchive(); }
								catch (Exception e) { archiveStatList = null;}
								// something went wrong
							   	try {
									if (archiveStatList != null) {
										if (archiveStatList.isContained(batchid)) {
											Hashtable batchstat = archiveStatList.get(batchid);
											if (batchstat != null) {
												// remove from the archive & save it
												archiveStatList.remove(batchid);
												// reset the batch archive for the error associated with
												// the current batch
												archiveList.setArchiveBatch(batchid, "current");
												archiveList.save();
												// add to the current stats and flag as a stat to save
												statsTracking.insert(batchstat);
												statsTracking.save();
												// delete the archive if it is empty
												if (archiveStatList.isEmpty()) {
													if (batchArchive != null) {
														String path;
														if (statsBaseDir == null) path = batchArchive;
														else path = statsBaseDir + "/" + batchArchive;
														File xmlFile = new File(path);
														if (xmlFile.exists()) xmlFile.delete();
														}
													}
												else archiveStatList.save();
												}
											}
										}
									}
								catch (Exception e) {
									}
								}
						
							// this must be moved over to the current list
							// or the next bundle may be accessing
							// an stat that is no longer active
							if ((archiveList != errorTracking) && (!errorTracking.isContained(batchid, start))) {
								// move to current file
								archiveList.move(batchid, errorTracking);
								// save the original list
								archiveList.save();
								// save the new list
								errorTracking.save();
								}

							// reimport the error data
							asysParmBundle b = gateway.reimport(batchid, start, end);
							// increment the bundle as being processed since it is replacing
							// an error
							statsTracking.incrementProcessing(batchid);
							statsTracking.save();
							// flag for reimport
							b.setCommand(8);
							try { reimportBundles.add(b); } 
							catch (InterruptedException e) { }
							}
						else {
							rcode = 2;
							reasoncode = 829;
							reasonmsg = "Warning reprocess bundle command - bundle is not a current error bundle - (%1) source %2.";
							}
						}
					catch (asysListException ale) {
						rcode = 2;
						reasoncode = 808;
						reasonmsg = "Warning reprocess bundle command - unable to acess list of error bundles - (%1) source %2.";
						}
					}
				else {
					// An invalid bundle reports rcode 1, while the per-bundle warnings report
					// rcode 2. Only the last problem in the list is reported.
					rcode = 1;
					reasoncode = 825;
					reasonmsg = "Error reprocess bundle command - invalid bundle - (%1) source %2.";
					}
				}
			
			// remove the archive if empty
			if ((archiveList.isEmpty()) && (OKToDelete)) {
				String xmlFileName = "err" + archive + ".xml";
				if (xmlFileName != null) {
					String path;
					if (errorBaseDir == null) path = xmlFileName;
					else path = errorBaseDir + "/" + xmlFileName;
					File xmlFile = new File(path);
					if (xmlFile.exists()) xmlFile.delete();
					}
				}

			// send out any responses
			if (respondsRequested && reasoncode == 0) respond(t);
			else if (respondsRequested && reasoncode != 0) respond(t, rcode, reasoncode, reasonmsg, msg, t.m_srcMach + ":" + t.m_srcAgent);
			else if (!respondsRequested && reasoncode != 0) writeToLog(reasoncode, reasonmsg, msg, t.m_srcMach + ":" + t.m_srcAgent);

			return;
			}
		
		if (respondsRequested) respond(t, 1, 824, "Error reprocess bundle command - no data - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
		else writeToLog(824, "Error reprocess bundle command - no data - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
		}

	/**
	 * Handle schedule start.
	 * @param t the transaction in processing
	 */
	public void handleSchedStart(asysTransact t) {
		String srcMach = "";
		String srcAgent = "";
		String execid = "";
		String taskid = "";
		String desc = "";
		int retCode = 1;
		
		// Subcommand 801 starts and 802 stops, the same codes listed in getSchedTasks. The
		// scheduler gets an immediate reply followed by a separate 4012 completion message.
		if (t.m_subCmd == asysCmnd.IMPORT_START) {
			asysParmHashtable h = (asysParmHashtable) t.m_parm;
			if (h == null) {
				respond(t, 3, 865, "The schedule start command has no parameter data for the start import command - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				return;
				}
				
			execid = h.getValue("execid");
			taskid = h.getValue("taskid");
			srcMach = t.m_srcMach;
			srcAgent = t.m_srcAgent;

			// set up to run an import
			gateway.start();
			bundler.start();
			threadMngr.start();
			reimporter.start();
			completioner.start();

			// give the threads some time to start
			try { Thread.sleep(125); }
			catch (java.lang.InterruptedException e) { Thread.currentThread().interrupt(); }
			
			if (!gateway.isStopped()) suppended = false;
			else suppended = true;
			retCode = 0;
			desc = "The schedule command was started successfully";
			writeToTrace("Import Agent [" + m_name + "] started by command.");

			// return the transaction to the caller and then send back
			// a complete command
			respond(t);
			asysTransact ft = newTransact(asysCmnd.SCHED_FINISHED, 1);
			h = new asysParmHashtable();
			h.setValue("execid", execid);
			h.setValue("taskid", taskid);
			h.setValue("code", String.valueOf(retCode));
			h.setValue("description", desc);
			ft.m_parm = h;
			send(ft, srcAgent, srcMach);
			}
		else if (t.m_subCmd == asysCmnd.IMPORT_STOP) {
			asysParmHashtable h = (asysParmHashtable) t.m_parm;
			if (h == null) {
				respond(t, 3, 866, "The schedule start command has no parameter data for the stop import command - import agent (%1) source %2.", m_name, t.m_srcMach + ":" + t.m_srcAgent);
				return;
				}
				
			execid = h.getValue("execid");
			taskid = h.getValue("taskid");
			srcMach = t.m_srcMach;
			srcAgent = t.m_srcAgent;

			// stop the import
			gateway.stop();
			bundler.stop();

			// give the threads some time to stop
			try { Thread.sleep(125); }
			catch (java.lang.InterruptedException e) { Thread.currentThread().interrupt(); }
			
			if (gateway.isStopped()) suppended = true;
			else suppended = false;
			retCode = 0;
			// The stop branch sends the same description text as the start branch.
			desc = "The schedule command was started successfully";
			writeToTrace("Import Agent [" + m_name + "] stopped by command.");

			// return the transaction to the caller and then send back
			// a complete command
			respond(t);
			asysTransact ft = newTransact(asysCmnd.SCHED_FINISHED, 1);
			h = new asysParmHashtable();
			h.setValue("execid", execid);
			h.setValue("taskid", taskid);
			h.setValue("code", String.valueOf(retCode));
			h.setValue("description", desc);
			ft.m_parm = h;
			send(ft, srcAgent, srcMach);
			}
		else 
			respond(t, 2, 868, "The schedule command is not support by this agent - import agent (%1) command (%2).", m_name, String.valueOf(t.m_subCmd));
		}

	/**
	 * Handle a request to start the import
	 * @param t the transaction with the request
	 */
	public void handleStartImport(asysTransact t) {
		gateway.start();
		bundler.start();
		threadMngr.start();
		reimporter.start();
		completioner.start();

		// clear the flags just incase the retry is working
		bundles.resetRetryState();
		if (m_timer != null) m_timer.stop();

		// give the threads some time to start
		try { Thread.sleep(125); }
		catch (java.lang.InterruptedException e) { Thread.currentThread().interrupt(); }
		
		if (!gateway.isStopped()) suppended = false;
		else suppended = true;
		writeToTrace("Import Agent [" + m_name + "] started by command.");

		switch (t.m_flags) {
			// respond to a request
			case 2:
				respond(t);
				break;
			}
		}
		
	/**
	 * Handle a request to stop the import
	 * @param t the transaction with the request
	 */
	public void handleStopImport(asysTransact t) {
		gateway.stop();
		bundler.stop();

		// give the threads some time to stop
		try { Thread.sleep(125); }
		catch (java.lang.InterruptedException e) { Thread.currentThread().interrupt(); }

		if (gateway.isStopped()) suppended = true;
		else suppended = false;
		writeToTrace("Import Agent [" + m_name + "] stopped by command.");
		
		switch (t.m_flags) {
			// respond to a request
			case 2:
				respond(t);
				break;
			}
		}
		
	/**
	 * Creates an parm list of the activity that this agent will use to report
	 * to someone who wants to monitor the agent.
	 * @return returns an asysParmList of the activity.
	 */
	protected asysParmList makeListOfActivity() {
		asysParmList ret = new asysParmList();
		asysParmVector row = new asysParmVector();
		String lastBatchID = "";
		String currBatchID = "";
		long currSeqNum = 0;
		int numElements = 0;
		int numBundles = 0;
		
		// get the gateway info
		if (gateway != null) {
			lastBatchID = gateway.getLastBatchID();
			currBatchID = gateway.getCurrBatchID();
			currSeqNum = gateway.getCurrSeqNumber();
			numElements = gateway.elementsQueued();
			}
		
		// get the bundle info 
		numBundles = bundles.openBundles();
		
		// make the data array to send out
		row.setValues(lastBatchID, currBatchID, Long.toString(currSeqNum), Integer.toString(numElements), Integer.toString(numBundles));
		ret.add(row);
	
		// return the array of data
		return ret;
		}

	/**
	 * Creates an parm list of the threads activity that this agent will use to report
	 * to someone who wants to monitor the agent.
	 * @return returns an asysParmList of the threads activity.
	 */
	protected asysParmList makeListOfThreads() {
		asysParmList ret = new asysParmList();
		asysParmVector row = new asysParmVector();
		boolean gatewaythread = false;
		boolean bundlerthread = false;
		boolean completionthread = false;
		boolean reimportthread = false;
		boolean mngrthread = false;
		int stat[] = null;
		
		// get the gateway info
		if (gateway != null) {
			gatewaythread = gateway.isAlive();
			}
		if (gatewaythread) row.setValues("Import Gateway", "1", "0");
		else row.setValues("Import Gateway", "0", "1");
		ret.add(row);
		row = new asysParmVector();

		// get the thread info 
		if (bundler != null) {
			bundlerthread = bundler.isAlive();
			}
		if (bundlerthread) row.setValues("Bundling Thread", "1", "0");
		else row.setValues("Bundling Thread", "0", "1");
		ret.add(row);
		row = new asysParmVector();
		
		if (completioner != null) {
			completionthread = completioner.isAlive();
			}
		if (completionthread) row.setValues("Batch Completion Thread", "1", "0");
		else row.setValues("Batch Completion Thread", "0", "1");
		ret.add(row);
		row = new asysParmVector();

		if (reimporter != null) {
			reimportthread = reimporter.isAlive();
			}
		if (reimportthread) row.setValues("Reimporting Thread", "1", "0");
		else row.setValues("Reimporting Thread", "0", "1");
		ret.add(row);
		row = new asysParmVector();

		if (threadMngr != null) {
			mngrthread = threadMngr.isAlive();
			stat = threadMngr.threadsInfo();
			}
		if (mngrthread) row.setValues("Pool Thread Manager", "1", "0");
		else row.setValues("Pool Thread Manager", "0", "1");
		ret.add(row);
		row = new asysParmVector();

		if (stat != null) {
			row.setValues("Pool Managed Threads", Integer.toString(stat[0]), Integer.toString(stat[1]), Integer.toString(stat[2]));
			ret.add(row);
			}
			
		// return the array of threads
		return ret;
		}

	/**
	 * Creates a list with the agent name, the suppended state and the batch processing status.
	 * @return returns an asysParmList with a single status row.
	 */
	protected asysParmList makeSuppended() {
		asysParmList ret = new asysParmList();
		asysParmVector row = new asysParmVector();
		String batchProcessing;
		
		// The state column is 2 while retrying, 1 when suspended, and 0 when running. Retry takes
		// precedence over suspended.
		if (bundles.isInRetryState()) batchProcessing = m_retryStatus;
		else if (bundles.openBundles() <= 0) batchProcessing = "Not processing any batches";
		else batchProcessing = "Processing one or more batches";
		
		if (bundles.isInRetryState()) 
			row.setValues(m_name, "2", batchProcessing);
		else if (suppended) 
			row.setValues(m_name, "1", batchProcessing);
		else 
			row.setValues(m_name, "0", batchProcessing);
		ret.add(row);

		return ret;
		}
		
	/**
	 * Stop the agent's operations.
	 */
	@Override
	public void stopAsync() {
		// stop the gateway and the worker threads
		if (gateway != null) gateway.terminate();
		if (bundler != null) bundler.terminate();
		if (reimporter != null) reimporter.terminate();
		if (threadMngr != null) threadMngr.terminate();
		if (completioner != null) completioner.terminate();
		writeToTrace("Import Agent [" + m_name + "] shut down.");
		}

	/**
	 * Puts a debug message out to the trace.
	 * @param message the message to write
	 */
	protected void writeToTrace(String message) {
		if (agentTrace != null) agentTrace.writeln(message);
		}
	
	/**
	 * Writes a message out to the component log
	 * @param msgID the ID of the message
	 * @param message the message to write out (can contain %1 and %2 substutions)
	 * @param ins1 substition parameter 1
	 * @param ins2 substition parameter 2
	 */
	protected void writeToLog(int msgID, String message, String ins1, String ins2) {
		if (m_compLog != null) m_compLog.logMessage(msgID, message, ins1, ins2);
		}

	/**
	 * Checks that a file name resolves to a location inside its base directory.
	 * @param baseDir the base directory (the working directory when null or empty)
	 * @param fileName the file name relative to the base directory
	 * @return true if the file lies inside the base directory
	 */
	private static boolean isInBaseDir(String baseDir, String fileName) {
		// A null name can never be inside the base. Any IOException while resolving the canonical
		// path also counts as outside.
		if (fileName == null) return false;
		boolean noBase = (baseDir == null) || (baseDir.length() == 0);
		try {
			// With no base directory the check is made against the working directory, the same
			// place the delete code uses when it builds a path from the bare file name.
			File base = new File(noBase ? "." : baseDir).getCanonicalFile();
			File file = new File(noBase ? fileName : baseDir + "/" + fileName).getCanonicalFile();
			// Canonical paths resolve ".." and symbolic links, so a name such as "../x.xml"
			// resolves outside the base and is rejected. Requiring the file to differ from the
			// base also rejects a name that resolves to the base directory itself.
			return file.toPath().startsWith(base.toPath()) && !file.equals(base);
			}
		catch (IOException e) { return false; }
		}
	
	/**
	 * Sends a message to the agent's data agent to call the batch stored procedure.
	 * @param batchid the batch id of the batch
	 * @param seqnum the seqnum of the bundles
	 */
	public void callBatchStoredProc(String batchid, String seqnum) {
		// Nothing is sent unless BATCHSTORPROC was configured. The call goes to the configured
		// data agent, using target as the parameter id.
		if (batchStoredProc.length() > 0) {

			asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, 1);
			asysParmHashtable h = new asysParmHashtable();
			h.m_id = target;
			h.m_subCmd = asysCmnd.NATIVE_USR_EXECSTORPROC;
			h.setValue("storproc", batchStoredProc);
			h.setValue("numparms", "2");
			h.setValue("p1", batchid);
			h.setValue("p2", seqnum);

			t.m_parm = h;
			send(t, agentData, agentDataServer);
			}
		}

	/**
	 * Sends a message to the agent's data agent to call the error stored procedure.
	 * @param batchid the batch id of the bundle in error
	 * @param seqnum the seqnum range of the bundle in error
	 * @param errorMsg the error reason and message
	 */
	public void callErrorStoredProc(String batchid, String seqnum, String errorMsg) {
		// Nothing is sent unless ERRSTORPROC was configured. The message carries three parameters:
		// batch id, sequence range and error text.
		if (errorStoredProc.length() > 0) {

			asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, 1);
			asysParmHashtable h = new asysParmHashtable();
			h.m_id = target;
			h.m_subCmd = asysCmnd.NATIVE_USR_EXECSTORPROC;
			h.setValue("storproc", errorStoredProc);
			h.setValue("numparms", "3");
			h.setValue("p1", batchid);
			h.setValue("p2", seqnum);
			h.setValue("p3", errorMsg);

			t.m_parm = h;
			send(t, agentData, agentDataServer);
			}
		}

	/**
	 * compares vector entry 0 & 1 as a string keys
	 */
	class ParmsComparator implements Comparator {
	    @Override
	    public int compare(Object o1, Object o2) {
	    	asysParmVector v1 = (asysParmVector) o1;
	    	asysParmVector v2 = (asysParmVector) o2;
	    	
	    	// get the sort keys
	    	String batchid1 = v1.get(0) + v1.get(1);
	    	String batchid2 = v2.get(0) + v2.get(1);
	    	
	        if ((batchid1 != null) && (batchid2 != null))
	            return batchid1.compareTo(batchid2);

	        if ((batchid1 != null) && (batchid2 == null))
	        	return 1;

	        // keep nulls at the top of the list
	        if ((batchid1 == null) && (batchid2 != null))
	        	return -1;

	        // both keys are null so they must be the same thing
	        return 0;
		    }
	    }
	}
