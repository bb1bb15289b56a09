/*
 * Runs one migration job for one content class on one server. Definitions are fetched first
 * through m_defs. Then the reader streams items, which are evaluated and bundled into groups by
 * action, target and source, and the groups are sent with at most m_maxReqs outstanding at a time.
 * handleResponse routes each data-agent reply to the definitions, the reader or the matching sent
 * group, then calls process() to move the job forward. An abort empties the queues and starts a
 * timer thread that forces the stop if outstanding groups do not answer in time; notifyStopped
 * writes the final report.
 */
package com.melrelix.agents.migration;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysAgentMigProcess
{
	public asysAgentMig m_parent;
	private int m_idx;
	private String m_server;
	private String m_gateway;
	public String m_cclass;
	private String m_dateFormat;
	private int m_maxReqs;

	private int m_bundleSize;
	public String m_filters = "";
	public String m_filterParms = "";
	
	public int m_errMaxIgnore;
	public Integer m_errCurrIgnore = new Integer(0);

	private String m_start;
	private long m_startMs;
	/**
	 * m_logNames and m_logLines are parallel: every append here adds to both, and notifyStopped
	 * reads them pairwise by index.
	 */
	private Vector m_logNames = new Vector();
	private Vector m_logLines = new Vector();
	/**
	 * Status text shown by getStatus: Idle, then Starting and Processing, or Aborting after
	 * stop().
	 */
	private String m_current = "???";

	private asysAgentMigDefs m_defs;
	private asysAgentMigReader m_reader;

	private asysPlainCounter m_counters;
	/**
	 * Items passed in by newItem, waiting to be evaluated oldest first by process().
	 */
	private Vector m_evalItems = new Vector();
	/**
	 * Groups ready to send, taken from the front; pushReadyProc can put one ahead of the rest.
	 */
	private Vector m_procGroups = new Vector();
	/**
	 * Groups still filling, keyed by the addReadyProc key; they move to m_procGroups when full or
	 * once reading is done.
	 */
	private Hashtable m_buildProcs = new Hashtable();
	
	/**
	 * Next group id, starting at 1; its string form is the key in m_sent.
	 */
	private int m_groupId = 1;
	/**
	 * Groups sent and waiting for a reply, keyed by group id; its size is what m_maxReqs caps.
	 */
	private Hashtable m_sent = new Hashtable();

	private int m_totalItems = 0;

	/**
	 * Archive names stored as both key and value; only the key is checked.
	 */
	private Hashtable m_badArchives = new Hashtable();

	/**
	 * Timer thread started by the first setAbort; the null check keeps later aborts from starting
	 * another.
	 */
	private stopForce sf = null;
	private String m_isManual = "NO";
	
	public String m_debuggerId = "";
	public String m_migStatDb = "NO";
   
	public int m_maxListSize = 20000;
	/**
	 * Stays 0 until notifyStopped has reported to the parent; start() resets it so each run
	 * reports once.
	 */
	private int m_userActionCnt = 0;
	
	SimpleDateFormat mformatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	/**
	 * Gives 14-digit timestamps, used for the end time, the log messages and the statistics
	 * record.
	 */
	SimpleDateFormat m_strFormatter = new SimpleDateFormat ("yyyyMMddHHmmss");
	
	public asysAgentMigProcess(asysAgentMig parent, int idx, String server, String gateway, String cclass, String dateFormat,
							   int maxReqs, int bundleSize, String filters, String filterParms, int errMaxIgnore)
	{
		m_parent = parent;
		m_idx = idx;
		m_server = server;
		m_gateway = gateway;
		m_cclass = cclass;
		m_dateFormat = dateFormat;
		m_maxReqs = maxReqs;
		m_bundleSize = bundleSize;
		m_filters = filters;
		m_filterParms = filterParms;
		m_errMaxIgnore = errMaxIgnore;
			
		// The start time uses the caller's pattern, while end times use m_strFormatter, so the two
		// can differ in format.
		SimpleDateFormat df = new SimpleDateFormat(m_dateFormat);
		m_start = df.format(new java.util.Date(asysAgent.getCurrentTimeMillis()));
		m_startMs = asysAgent.getCurrentTimeMillis();
		m_logNames.addElement("StartupTime");
		// The startup entry is whole seconds since the epoch, cast to int.
		m_logLines.addElement(Integer.toString((int)(m_startMs/1000)));
		
		m_counters = new asysPlainCounter();
		m_defs = new asysAgentMigDefs(this, m_cclass);
		m_reader = new asysAgentMigReader(this, m_cclass);
		// The reader gets the default limit of 20000 until setMaxListSize changes it.
		m_reader.MAXLISTSIZE = m_maxListSize;
		
		m_current = "Idle";
	}

	public void setManual(String val) {
		m_isManual = val;
	}	
	public String getManual() {
		return m_isManual;
	}
	public String MigStatDb() {
		return m_migStatDb;
	}
	public void setDebugger(String _debuggerId){
		m_debuggerId = _debuggerId;
	}
	public void setMigStatDb(String migstat) {
		m_migStatDb = migstat;
	}
	public void setMaxListSize(int maxlistsize) {
		this.m_maxListSize = maxlistsize ;
		// The new limit is pushed to the reader as well, so later reads use it.
		m_reader.MAXLISTSIZE = m_maxListSize;
		m_parent.m_compLog.logMessage(3033,"m_maxListSize::%1 ",Integer.toString(m_maxListSize),"");
	}
	
	/**
	 * Asks m_defs to send its first requests; the rest of the run is driven by the replies that
	 * reach handleResponse.
	 */
	public void start()
	{
		StringBuffer err = new StringBuffer();

		m_current = "Starting";
		m_userActionCnt = 0;
		if (m_debuggerId != null && m_debuggerId.length() > 0 ) {
			asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysAgentMigProcess", "*** Migration Started [" + m_cclass + "] ***");
		}
		
		boolean ok = m_defs.start(err);
		// If the first request cannot be sent, the health level is set to 5 and the run stops at
		// once with the error text.
		if (!ok)
		{
			m_parent.setHealthLevel(5, "Error sending to DATA agent");
			notifyStopped(err.toString());
		}
	}
	
	public void stop() throws Exception
	{
		m_current = "Aborting";
		// notifyStopped later matches the reason "User action" to mark the statistics record with
		// endtype 1.
		setAbort("User action");
	}

	public void getStatus(asysParmVector s)
	{
		s.add("1");
		s.add(m_server);
		s.add(m_gateway);
		s.add(m_cclass);
		s.add(m_start);
		s.add(m_current);
		StringBuffer genStat = new StringBuffer("Items=" + Integer.toString(m_totalItems));
		// The in-progress count is sent groups plus queued groups; groups still filling in
		// m_buildProcs are not counted.
		genStat.append(", InProgress Groups=" + Integer.toString(m_sent.size() + m_procGroups.size()));
		if (m_reader.doneReading())
		{
			genStat.append(", Finishing...");
		}
		else
		{
			genStat.append(", Reading...");
		}
		
		s.add(genStat.toString());
	}

	public void handleResponse(asysTransact t) throws Exception
	{
		boolean contProc = false;

		StringBuffer err = new StringBuffer();
		// Every reply handled here must carry an asysParmHashtable, or the cast throws.
		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		if (p.m_subCmd == asysCmnd.NATIVE_BATCH_GETBATCHVOLUMES ||
			p.m_subCmd == asysCmnd.NATIVE_BATCH_GETCCLASSONGOING ||
			p.m_subCmd == asysCmnd.NATIVE_BATCH_GETARCHIVEDETAILS ||
			p.m_subCmd == asysCmnd.NATIVE_BATCH_GETDOMAINARCHIVES )	
		{
			
			if (m_debuggerId != null && m_debuggerId.length() > 0 ) {
				String mode = "";
				switch(p.m_subCmd ) {	
				case asysCmnd.NATIVE_BATCH_GETBATCHVOLUMES:
				    mode = "NATIVE_BATCH_GETBATCHVOLUMES";
				    break;
				case asysCmnd.NATIVE_BATCH_GETCCLASSONGOING:
					mode = "NATIVE_BATCH_GETCCLASSONGOING";
					break;
				case asysCmnd.NATIVE_BATCH_GETARCHIVEDETAILS:
					mode = "NATIVE_BATCH_GETARCHIVEDETAILS";
					break;
				case asysCmnd.NATIVE_BATCH_GETDOMAINARCHIVES:
					mode = "NATIVE_BATCH_GETDOMAINARCHIVES";
					break;
			    default:
			    	break;
				}
				asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysAgentMigProcess", "handleResponse("+ mode  +")");
			}
			// True means more definition replies are pending and nothing else happens. False with
			// an empty err means the definitions are complete and processing begins. False with
			// error text stops the run.
			boolean ok = m_defs.handleResponse(t, p, err);
			if (!ok)
			{
				if (err.length() > 0)
				{
					m_parent.setHealthLevel(5, "Error response getting definitions");
					notifyStopped(err.toString());
				}
				else
				{
					m_current = "Processing";
					contProc = true;
				}
			}
		}
		else if(p.m_subCmd == asysCmnd.NATIVE_BATCH_GETMIGRATIONITEMS ||
				t.m_cmd == asysCmnd.DATA_LISTREAD ||
			    t.m_cmd == asysCmnd.DATA_LISTCLOSE 
			    )
		{
			if (m_debuggerId != null && m_debuggerId.length() > 0 ) {
				String mode = "";
				if(p.m_subCmd == asysCmnd.NATIVE_BATCH_GETMIGRATIONITEMS)
				    mode = "NATIVE_BATCH_GETMIGRATIONITEMS";
				else if(t.m_cmd == asysCmnd.DATA_LISTREAD)
					mode = "DATA_LISTREAD";
				else if(t.m_cmd == asysCmnd.DATA_LISTCLOSE)
					mode = "DATA_LISTCLOSE";
			    asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysAgentMigProcess", "handleResponse("+ mode  +")");
			}
			// A reader failure is logged but does not stop the run; process() still runs so queued
			// work goes on.
			boolean ok = m_reader.handleResponse(t, err);
			if (!ok)
			{
				m_parent.setHealthLevel(5, "Error response handling migration item list");
				m_logNames.addElement("Error");
				m_logLines.addElement(err.toString());
			}
			contProc = true;
		}
		else 
		{
			// Replies to CHECKDELLASTS and MIGSTAT (the statistics record sent by notifyStopped)
			// end here without calling process().
			if (p.m_subCmd == asysCmnd.NATIVE_BATCH_CHECKDELLASTS) {
				// nothing further to do for this response
			} else if (p.m_subCmd == asysCmnd.NATIVE_BATCH_MIGSTAT) {
				System.out.println("NATIVE_BATCH_MIGSTAT : " + t.m_errMsg);
			} else {
				// Any other reply is treated as a group reply found by groupid; an id not in
				// m_sent, for example one already dropped by notifyStopped, is ignored and
				// process() is not called.
				String groupId = p.getValue("groupid");
				asysAgentMigGroup g = (asysAgentMigGroup)m_sent.get(groupId);
				contProc = true;
				if (g != null)
				{
					// Removing the group before it handles the reply frees its place under
					// m_maxReqs for the process() call that follows.
					m_sent.remove(groupId);
					if (m_debuggerId != null && m_debuggerId.length() > 0 ) {
						asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysAgentMigProcess", "handleResponse(CMD:" + t.m_cmd +"," + p.m_subCmd + "), m_sent.remove(" + groupId +")");
					}
					boolean ok = g.handleResponse(t, err);
					if (!ok)
					{
						m_logNames.addElement("Error");
						m_logLines.addElement(err.toString());
					}
				}
				else
				{
					contProc = false;
				}
			}
		}
		
		if (contProc)
		{
			process();
		}
	}

	public synchronized void process() throws Exception
	{
		StringBuffer err = new StringBuffer();

		// Each evaluated item adds to m_totalItems, which notifyStopped reports as Total
		// Evaluated.
		while (m_evalItems.size() > 0)
		{
			m_totalItems++;
			asysAgentMigElement e = (asysAgentMigElement)m_evalItems.elementAt(0);
			m_evalItems.removeElementAt(0);
			e.doAction(m_defs, err);
		}
		
		// Part-filled groups are flushed only after the reader is done, so while reading goes on,
		// groups can keep filling up to m_bundleSize.
		if (m_reader.doneReading())
		{
			for (Enumeration e = m_buildProcs.elements(); e.hasMoreElements(); )
			{
				m_procGroups.addElement(e.nextElement());
			}
			m_buildProcs.clear();
		}

		// Sends until the queue is empty or m_maxReqs groups are outstanding; with m_maxReqs 4 and
		// 3 in m_sent, only one more is sent.
		while (m_procGroups.size() > 0 && m_sent.size() < m_maxReqs)
		{
			asysAgentMigGroup g = (asysAgentMigGroup)m_procGroups.elementAt(0);
			m_procGroups.removeElementAt(0);

			if (m_debuggerId != null && m_debuggerId.length() > 0 ) {
				asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysAgentMigProcess", "process() - m_sent.put(" + g.m_groupId +")");
			}
			// The group is entered in m_sent before doSend and removed again if the send fails;
			// the loop then goes on to the next group.
			m_sent.put(g.m_groupId, g);
			boolean sendOk = g.doSend(err);

			if (!sendOk)
			{
				m_sent.remove(g.m_groupId);
				m_logNames.addElement("Error");
				m_logLines.addElement(err.toString());		
				if (m_debuggerId != null && m_debuggerId.length() > 0 ) {
				    asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysAgentMigProcess", "process() - m_sent.remove(" + g.m_groupId +")");
				}
			}
		}
		
		// Reads more items only while the backlog is under twice m_maxReqs; with m_maxReqs 4, a
		// read is made while queued plus sent is under 8.
		if (m_procGroups.size() + m_sent.size() < m_maxReqs * 2)
		{
			boolean sendOk = m_reader.read(err);
			if (!sendOk)
			{
				m_logNames.addElement("Error");
				m_logLines.addElement(err.toString());
			}
		}
	
		// Reaching this point means m_evalItems is drained, and once reading is done m_buildProcs
		// was emptied above, so an empty queue and an empty m_sent mean the job is finished.
		if (m_reader.doneReading() && m_procGroups.size() == 0 && m_sent.size() == 0)
		{
			notifyStopped("");
		}
	}
	
	public void newItem(asysAgentMigElement e)
	{
		m_evalItems.addElement(e);
	}

	/**
	 * Items are grouped by action, target and source. The key joins the action, the target length,
	 * the target and the source, for example action 2, target "A" and source "B" give "2:1:AB". A
	 * group moves to the send queue once it holds m_bundleSize items.
	 */
	public void addReadyProc(int action, String target, String src, asysAgentMigElement el)
	{
		// The target length keeps keys distinct: action 2, target "AB", source "C" gives
		// "2:2:ABC", while target "A", source "BC" gives "2:1:ABC".
		String key = Integer.toString(action) + ":" + target.length() + ":" + target + src;
		asysAgentMigGroup pg = (asysAgentMigGroup)m_buildProcs.get(key);
		if (pg != null)
		{
			pg.addItem(el);
			// Once a group is moved out at m_bundleSize, later items with the same key start a new
			// group.
			if (pg.m_items.size() >= m_bundleSize)
			{
				m_procGroups.addElement(pg);
				m_buildProcs.remove(key);
			}
		}
		else
		{
			// Bad archives are checked only when a new group would start; items joining an
			// existing group skip this check. The target is checked first, so it is the one
			// reported when both are bad.
			boolean tbad = m_badArchives.containsKey(target);
			boolean sbad = m_badArchives.containsKey(src);
			if (tbad || sbad)
			{
				String badArchive = "";
				if (tbad)
				{
					badArchive = target;
				}
				else
				{
					badArchive = src;
				}
				asysAgentMigGroup.addBadItem(m_defs, action, target, src, el, badArchive);
			}
			else
			{
				// Each group takes the current id and the counter moves on; all groups share
				// m_counters.
				pg = new asysAgentMigGroup(this, m_cclass, m_defs, Integer.toString(m_groupId), m_counters);
				m_groupId++;
				
				pg.setDetails(action, target, src);
				pg.addItem(el);
				
				m_buildProcs.put(key, pg);
			}
		}
	}

	public void pushReadyProc(asysAgentMigGroup pg)
	{
		// Inserting at index 0 makes this group the next one process() sends.
		m_procGroups.insertElementAt(pg, 0);
	}

	public void addBadArchive(String target)
	{
		m_badArchives.put(target, target);
	}

	/**
	 * Logs the reason, drops filling groups, starts the timer once, empties the send queue and
	 * aborts the reader, then calls process() so the job can stop at once if nothing is
	 * outstanding; groups already in m_sent still wait for replies until the timer ends the run.
	 */
	public void setAbort(String reason) throws Exception
	{
		m_logNames.addElement("EarlyAbort");
		m_logLines.addElement(reason);
		m_buildProcs.clear();
		if (sf == null)
		{
			sf = new stopForce();
			Thread tr = new Thread(sf, "MIGStopForce");
			tr.start();
		}
		
		m_procGroups.removeAllElements();
		m_reader.abort();
		process();
	}

	public void setAbortImmediate(String reason)
	{
		// Stops without waiting for outstanding groups; notifyStopped releases and drops them.
		notifyStopped("Abort immediate - " + reason);
	}
	
	/**
	 * Wraps the parameters in a DATA_ENGINECMD transaction for the data agent on m_server,
	 * addressed to m_gateway, with cmd as the sub-command and this process's idx stamped in. On a
	 * failed send it logs message 3003 and copies its text into err.
	 */
	public boolean sendGateway(int cmd, asysParmHashtable p, asysParmBase d, int mode, StringBuffer err)
	{
		asysTransact t = m_parent.newTransact(asysCmnd.DATA_ENGINECMD, mode);
		p.m_id = m_gateway;
		p.m_subCmd = cmd;
		p.setValue("idx", Integer.toString(m_idx));
		t.m_parm = p;
		t.m_data = d;
		boolean sendOk = m_parent.send(t, "DATA", m_server);
		if (!sendOk)
		{
			m_parent.m_compLog.logMessage(3003, "Unable to send to data agent on server %1.  Migration will be stopped on that server.", m_server, "");
			err.append(m_parent.m_compLog.getMessage(3003, "Unable to send to data agent on server %1.  Migration will be stopped on that server.", m_server, ""));
			return false;
		}

		return true;
	}
	
	public boolean sendGateway(int cmd, asysParmHashtable p, asysParmBase d, StringBuffer err)
	{
		// Same as the overload above, but with the mode fixed at 2 and the command number added to
		// the failure message.
		asysTransact t = m_parent.newTransact(asysCmnd.DATA_ENGINECMD, 2);
		p.m_id = m_gateway;
		p.m_subCmd = cmd;
		p.setValue("idx", Integer.toString(m_idx));
		t.m_parm = p;
		t.m_data = d;
		boolean sendOk = m_parent.send(t, "DATA", m_server);
		if (!sendOk)
		{
			m_parent.m_compLog.logMessage(3003, "Unable to send to data agent on server %1.  Migration will be stopped on that server. cmd %2", m_server, Integer.toString(cmd));
			err.append(m_parent.m_compLog.getMessage(3003, "Unable to send to data agent on server %1.  Migration will be stopped on that server. cmd %2", m_server, Integer.toString(cmd)));
			return false;
		}

		return true;
	}
	
	public boolean sendGatewayCmd(int cmd, asysParmHashtable p, StringBuffer err)
	{
		// Sends cmd as the transaction command itself, with no gateway id and no data part.
		asysTransact t = m_parent.newTransact(cmd, 2);
		p.setValue("idx", Integer.toString(m_idx));
		t.m_parm = p;
		boolean sendOk = m_parent.send(t, "DATA", m_server);
		if (!sendOk)
		{
			m_parent.m_compLog.logMessage(3003, "Unable to send to data agent on server %1.  Migration will be stopped on that server.", m_server, "");
			err.append(m_parent.m_compLog.getMessage(3003, "Unable to send to data agent on server %1.  Migration will be stopped on that server.", m_server, ""));
			return false;
		}
		
		return true;
	}

	public boolean sendArchive(String archive, String addr, int cmd, asysParmHashtable p, asysParmBase d, StringBuffer err)
	{
		asysTransact t = m_parent.newTransact(cmd, 2);
		p.setValue("idx", Integer.toString(m_idx));
		t.m_parm = p;
		t.m_data = d;
		// Sends to the named archive agent at addr instead of to the data agent; a failure logs
		// message 3008.
		boolean sendOk = m_parent.send(t, archive, addr);
		if (!sendOk)
		{
			m_parent.m_compLog.logMessage(3008, "Unable to send to archive agent %1 on server %2.", archive, addr);
			err.append(m_parent.m_compLog.getMessage(3008, "Unable to send to archive agent %1 on server %2.", archive, addr));
			return false;
		}

		return true;
	}

	/**
	 * Builds the duration text, logs the end, releases outstanding groups and reports to the
	 * parent once, optionally sending a statistics record.
	 */
	private synchronized void notifyStopped(String err)
	{	
		long cur = asysAgent.getCurrentTimeMillis();
		long secs = (cur - m_startMs) / 1000;
		// Keeps the total seconds for the statistics record before secs is reduced modulo 60
		// below.
		long durationTime =  secs;
		String duration = "";
		
		
		// 125 seconds gives "2 minutes, 5 seconds"; exactly 60 gives "60 seconds" because the test
		// is strictly greater; 1 gives "1 second".
		if (secs > 60)
		{
			long mins = secs / 60;
			secs %= 60;
			if (mins == 1)
			{
				duration = Long.toString(mins) + " minute, " + Long.toString(secs) + " seconds";
			}
			else
			{
				duration = Long.toString(mins) + " minutes, " + Long.toString(secs) + " seconds";
			}
		}
		else if (secs == 1)
		{
			duration = Long.toString(secs) + " second";
		}
		else
		{
			duration = Long.toString(secs) + " seconds";
		}

		// An empty err means a normal end, logged as the item total.
		if (err.length() > 0)
		{
			m_logNames.addElement("Error");
			m_logLines.addElement(err);
		}
		else
		{
			m_logNames.addElement("Items");
			m_logLines.addElement("Total Evaluated=" + Integer.toString(m_totalItems));
		}

		Vector finals = new Vector();
		m_counters.makeList(finals);
		long copyCnt = 0;
		long deleteCnt = 0;
		String copyArcInfo = "";
		String deleteArcInfo = "";
		String userActionStop = "0";
		
		for (int i = 0; i < finals.size(); i++)
		{
			m_logNames.addElement("FinalStat");
			m_logLines.addElement((String)finals.elementAt(i));
		}
		
		
		// For each outstanding group, sends UNRESERVEVOLSPACE with its result entries, reordering
		// each as elements 0, 2, 1. Send failures and exceptions are ignored, and the group is
		// then removed from m_sent.
		for (Enumeration e = m_sent.elements(); e.hasMoreElements(); )
		{
			asysAgentMigGroup g = (asysAgentMigGroup)e.nextElement();
			
			// Send the final state of each outstanding group before it is dropped
			 StringBuffer errBuff = new StringBuffer();
            try{ 
            asysParmHashtable p = new asysParmHashtable();
            
            p.setValue("groupid", g.m_groupId);
            if (g.m_targetCache.length() > 0)
            {
            	p.setValue("cacheid", g.m_targetCache);
            }
            
    		asysParmList np = new asysParmList();
    		for (int i = 0; i < g.m_res.count(); i++)
    		{
    			asysParmVector pv = (asysParmVector)g.m_res.get(i);
    			asysParmVector npv = new asysParmVector();
    			npv.setValues(pv.get(0), pv.get(2), pv.get(1));
    			np.add(npv);
    		}
    		
    		sendGateway(asysCmnd.NATIVE_BATCH_UNRESERVEVOLSPACE, p, np, errBuff);
			}catch(Exception exp){}
			
			if (m_debuggerId != null && m_debuggerId.length() > 0 ) {
				asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysAgentMigProcess", "notifyStopped() - m_sent.remove(" + g.m_groupId +"), stopped forcefully.");
			}
			m_sent.remove(g.m_groupId);
		}
	
		// Report the stop to the parent only once
		if(m_userActionCnt < 1) {
			m_parent.processStopped(m_idx, err, m_start, m_strFormatter.format(new java.util.Date(cur)), duration, m_logNames, m_logLines);
			
			
			m_parent.m_compLog.logMessage(3018, "migration start time %1 end time %2.", m_strFormatter.format(new java.util.Date(m_startMs)), m_strFormatter.format(new java.util.Date(cur)));
			m_parent.m_compLog.logMessage(3018, "migration duration time %1 .", duration, "");
			m_parent.m_compLog.logMessage(3018, "m_logLines %1 .", m_logLines.toString(), "");
			m_parent.m_compLog.logMessage(3018, "START EID : %1   END EID : %2.", m_reader.getStartEid(), m_reader.getEndEid());
			
			// The statistics record is sent only when m_migStatDb is YES or TRUE, in any case.
			if(m_migStatDb.equalsIgnoreCase("YES") || m_migStatDb.equalsIgnoreCase("TRUE")) {	
				try {				
					for(int j =0; j < m_logNames.size(); j++) {						
						String dName = (String)m_logNames.elementAt(j);
						String dValue = (String)m_logLines.elementAt(j);
						// A line of exactly four words such as "12 copied to ARC1" adds 12 to the
						// count and ARC1 to the comma-joined archive list; lines with a different
						// word count are skipped, and a first word that is not a number throws
						// into the catch below.
						if ( dValue.indexOf("copied to") > -1 ) {	
							String[] copyarray = dValue.split(" ");							
							if ( copyarray.length == 4 ) {
								if ( copyCnt == 0 )
									copyCnt = Long.parseLong(copyarray[0]);
								else
									copyCnt += Long.parseLong(copyarray[0]);;
								
								if ( copyArcInfo.equals("") ) {
									copyArcInfo = copyarray[3]; 
								} else {
									copyArcInfo += "," + copyarray[3];
								} 								
							} 	
						} 							
						if ( dValue.indexOf("deleted from") > -1 ) {	
							String[] deletearray = dValue.toString().split(" ");							
							if ( deletearray.length  == 4 ) {
								if ( deleteCnt == 0)
									deleteCnt = Long.parseLong(deletearray[0]);
								else
									deleteCnt += Long.parseLong(deletearray[0]);	
								
								if ( deleteArcInfo.equals("") )
								    deleteArcInfo = deletearray[3];
								else
									deleteArcInfo += "," + deletearray[3];
							} 	
						}						
						// The last Error entry replaces err, so the record carries the latest
						// error.
						if ( dName.equalsIgnoreCase("Error") ) {
							err = dValue;
						}
						
						// endtype becomes 1 when an EarlyAbort entry has the reason "User action"
						// set by stop().
						if ( dName.equalsIgnoreCase("EarlyAbort") && dValue.equals("User action") ) {
							userActionStop = "1";
						}  
					}				
					
						StringBuffer errBuff = new StringBuffer();
						
						asysParmHashtable migp = new asysParmHashtable();
						migp.setValue("starttime", m_strFormatter.format(new java.util.Date(m_startMs)));
						migp.setValue("endtime", m_strFormatter.format(new java.util.Date(cur)));
						migp.setValue("duration", Long.toString(durationTime));
						migp.setValue("serverid", m_server);
						migp.setValue("contentclassid", m_cclass);
						migp.setValue("copycount",Long.toString(copyCnt));
						migp.setValue("copyarc",copyArcInfo);
						migp.setValue("deletecount", Long.toString(deleteCnt));
						migp.setValue("deletearc", deleteArcInfo);
						migp.setValue("error", err);
						migp.setValue("endtype", userActionStop);
						migp.setValue("seid", m_reader.getStartEid());
						migp.setValue("eeid", m_reader.getEndEid());
						asysParmList out = new asysParmList();
						migp.m_subCmd = asysCmnd.NATIVE_BATCH_MIGSTAT;
						sendGateway(asysCmnd.NATIVE_BATCH_MIGSTAT, migp, out, errBuff);
						
				} catch ( Exception e) {
					m_parent.m_compLog.logMessage(3018, "NATIVE_BATCH_MIGSTAT CALL ERROR MSG : %1 %2.", e.getMessage(), "");
				}	
			}
			// Later calls, such as the timer's forced stop after a normal finish, skip the report.
			m_userActionCnt++;
		} // if(m_userActionCnt < 1)
	}

	/**
	 * Waits on its own monitor for m_parent.m_aborttime milliseconds, then aborts the reader and
	 * forces an immediate stop; stop() sets the flag and ends the wait early.
	 */
	class stopForce implements Runnable 
	{
		private boolean m_terminate= false;
		public void run() 
		{
			while(!m_terminate) 
			{
				waitTime();
				m_reader.abort();
				// The timeout is shown in whole seconds; an abort time of 30000 gives "Timeout(30
				// seconds)".
				setAbortImmediate("Timeout(" + (m_parent.m_aborttime / 1000) + " seconds)");
			
				m_terminate = true;
			}
		}
		private synchronized void waitTime()
		{
			try
			{
				wait( m_parent.m_aborttime);	
			} 
			catch (Exception e)
			{
			}
		}

		public synchronized void stop () 
		{
			m_terminate = true;
			notify();	
		}	
	}
}
