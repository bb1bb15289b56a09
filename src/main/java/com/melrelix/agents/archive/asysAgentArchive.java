/*
 * Runs an archive agent whose parts are built from configuration. startParms collects the
 * SCHEDULER, DEVICEIF, THREADPOOL and DPOOL sections, and start must run after them to create the
 * scheduler and media threads by reflection. processAsync then queues data commands on the
 * scheduler and answers activity queries from the stored settings, thread list or volume status.
 * It also runs the scheduled transaction dump. One volume status object is handed to every media
 * thread and is read back for queries and dumps.
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysListMngrAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/////////////////////////////////////////////////////////////////////////
///	Archive  Class.	
/////////////////////////////////////////////////////////////////////////
public class asysAgentArchive extends asysAgent
{
		private String m_schedClass = "";	// Deifinition information
	private Hashtable m_schedParms;
	private String m_mediaClass = "";
	private Hashtable m_mediaParms;
	/**
	 * Attribute sets from DPOOL sections. When any exist, each media thread receives them through
	 * the longer setDetails form.
	 */
	private Vector m_mediaCons = new Vector();
	/**
	 * m_tpoolOps and m_tpoolCounts are parallel lists. Each THREADPOOL section adds one entry to
	 * both, so index i of each describes the same pool.
	 */
	private Vector m_tpoolOps = new Vector();
	private Vector m_tpoolCounts = new Vector();

	
	private asysAgentArStatus m_volStatus = new asysAgentArStatus();
	protected asysListMngrAgent m_listMngr = null;

	
	private asysAgentArSched m_scheduler = null;	// Scheduler implementation
	/**
	 * Fourteen-digit timestamp, year down to seconds, used for the header line of each dump.
	 */
	private SimpleDateFormat m_idFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
	
	public void endParms(String name)
	{}

	
	/**
	 * A later SCHEDULER or DEVICEIF section replaces the earlier one, while THREADPOOL and DPOOL
	 * sections accumulate.
	 */
	public void startParms(String name, Hashtable attrs)
	{
		if (name.equals("SCHEDULER")) {
			m_schedClass = (String)attrs.get("CLASS");
			m_schedParms = attrs;
		}
		else if (name.equals("DEVICEIF")) {
			m_mediaClass = (String)attrs.get("CLASS");
			m_mediaParms = attrs;
		}
		else if (name.equals("THREADPOOL")) {
			m_tpoolOps.addElement(attrs.get("OPS"));
			m_tpoolCounts.addElement(attrs.get("COUNT"));
		}
		else if (name.equals("DPOOL")) {
			m_mediaCons.addElement(attrs);
		}
	}

	/**
	 * If the scheduler cannot be created, no threads are built. A pool error stops work on further
	 * pools, but threads already registered stay with the scheduler. Either failure makes start
	 * return false.
	 */
	public boolean start()
	{
		// Create working parameters
		boolean startOk = true;
		m_listMngr = new asysListMngrAgent(m_compLog, "spool/" + m_name,
			m_localAgents.getOurTarget(), this);

		try {
			Class schedClass = Class.forName(m_schedClass);
			Object [] args =  new Object[0];
			java.lang.reflect.Constructor cons [] = schedClass.getConstructors();
			// The first constructor from getConstructors is called with no arguments, so the class
			// must provide a public no-argument constructor there.
			m_scheduler = (asysAgentArSched)cons[0].newInstance(args);
			m_scheduler.setDetails(m_compLog, m_schedParms, this);
		} catch (Exception e) {
			m_compLog.logMessage(501, "Fatal error starting scheduler %1 (%2).",m_schedClass, e.getMessage());
			startOk = false;
		}
		if (startOk) {
			// Create the threads
			StringBuffer err = new StringBuffer();
			for (int i=0; i<m_tpoolOps.size(); i++) {
				Vector ops = new Vector();
				int count = parsePoolDetails(i, ops, err);
				// A zero count also covers a COUNT that is missing or not numeric, with err
				// explaining why. A COUNT of "0" is treated as the same fatal case.
				if (count == 0) {
					m_compLog.logMessage(502, "Fatal error parsing thread pool details (%1).", err.toString(),"");
					startOk = false;
					break;
				}
				try{
					// Creates count media instances for this pool, numbered with j+1. Numbering
					// restarts for each pool, so two pools of two give 1, 2, 1, 2.
					for (int j=0; j<count; j++) {
						Class mediaClass = Class.forName(m_mediaClass);
						Object [] args = new Object[0];
						java.lang.reflect.Constructor cons [] = mediaClass.getConstructors();
						asysAgentArMedia m = (asysAgentArMedia)cons[0].newInstance(args);
						if((m_mediaCons==null) || (m_mediaCons.size()<1))
						{
							m.setDetails(m_compLog, m_mediaParms, m_scheduler, this, m_volStatus, j+1);
							
						}
						else
						{	
						m.setDetails(m_compLog, m_mediaParms, m_mediaCons, m_scheduler, this, m_volStatus, j+1);
						}
						
						m_scheduler.setThread(m, ops); // Set the pool
					}
				} catch(ExceptionInInitializerError ie){
					m_compLog.logMessage(503, "Fatal error starting media class %1 (%2).",m_mediaClass, ie.getMessage());
					startOk = false;
					ie.printStackTrace();
					break;
				} catch(LinkageError le){
					m_compLog.logMessage(503, "Fatal error starting media class %1 (%2).",m_mediaClass, le.getMessage());
					le.printStackTrace();
					startOk = false;
					break;
				} catch (Exception e) {
					m_compLog.logMessage(503, "Fatal error starting media class %1 (%2).",m_mediaClass, e.getMessage());
					e.printStackTrace();
					startOk = false;
					break;
				}
			}
		}
		return startOk;
	}

	/**
	 * Only the scheduler needs stopping; if start never built one, nothing happens.
	 */
	public void stopAsync()
	{
		if (m_scheduler != null)
			m_scheduler.terminate();
	}

	public void processAsync(asysTransact t)
	{
		if (t.m_cmd == asysCmnd.DATA_GETFILE || t.m_cmd == asysCmnd.DATA_GETFILES ||
			t.m_cmd == asysCmnd.DATA_PUTFILE || t.m_cmd == asysCmnd.DATA_PUTFILES ||
			t.m_cmd == asysCmnd.DATA_DELETEFILE || t.m_cmd == asysCmnd.DATA_DELETEFILES || 
			t.m_cmd == asysCmnd.DATA_MEDIAREADY || t.m_cmd == asysCmnd.DATA_SENDDIRECT || 
			t.m_cmd == asysCmnd.DATA_PUTFILESDIRECT || t.m_cmd == asysCmnd.CONTROL_GETAGENTHEALTH || 
			t.m_cmd == asysCmnd.DATA_FILEEXIST || t.m_cmd == asysCmnd.DATA_FILESEXIST || 
			t.m_cmd == asysCmnd.DATA_GETINVENTORY || t.m_cmd == asysCmnd.DATA_GETAGENTLIST || 
			t.m_cmd == asysCmnd.DATA_GETAGENTCLOSE || t.m_cmd == asysCmnd.DATA_UPDRETENTION ||
			t.m_cmd == asysCmnd.DATA_CONTROLFILE || t.m_cmd == asysCmnd.DATA_GETINFO) {
			m_scheduler.newTrans(t);
		} else if (t.m_cmd == asysCmnd.CONTROL_GETACTIVITY) {
			// The parameter name chooses the report: schedparms, mediaparms, threads or volumes.
			// Any other name leaves the reply's data null.
			asysParmNameValue p = (asysParmNameValue)t.m_parm;
			asysParmList l = null;
			if (p.m_name.equals("schedparms")) {
				l = makeListFromHash(m_schedParms);
			} else if (p.m_name.equals("mediaparms")) {
				l = makeListFromHash(m_mediaParms);
			} else if (p.m_name.equals("threads")) {
				// m_scheduler stays null when start failed to create it, so a one-row placeholder
				// sends the caller to the log.
				if (m_scheduler != null)
					l = m_scheduler.makeThreadList();
				else {
					l = new asysParmList();
					asysParmVector row = new asysParmVector();
					row.setValues("Startup Error", "See log for details...");
					l.add(row);
				}
			} else if (p.m_name.equals("volumes")) {
				l = m_volStatus.makeStatusList();
			}
			t.m_data = l;
			respond(t);
		} else if (t.m_cmd == asysCmnd.SCHED_START_CMND) {
			handleSchedStart(t);
		} else defaultProcess(t);
	}

	
	/**
	 * Only ARCHIVE_SCHED_TRDUMP is handled; other subcommands get 532. Failures are answered
	 * directly with 530 or 531. On success, the outcome reaches the requester as a separate
	 * SCHED_FINISHED transaction with code 0, sent to the source agent and machine.
	 */
	private void handleSchedStart(asysTransact t)
	{
		String execid = "";
		String taskid = "";
		String desc = "";
		String srcMach = "";
		String srcAgent = "";

		if (t.m_subCmd == asysCmnd.ARCHIVE_SCHED_TRDUMP) {
			// Dump the volume status, then report completion to the source
			asysParmHashtable h = (asysParmHashtable)t.m_parm;
			if (h == null) {
				respond(t, 3, 530, "The schedule start command has no parameter - archive agent (%1) source %2.",
					m_name, t.m_srcMach+":"+t.m_srcAgent);
				return;
			}
			StringBuffer err = new StringBuffer();
			// parm1 carries the file path and matches the single "File Path" parameter advertised
			// by getSchedTasks.
			boolean res = dumpLogging(h.getValue("parm1"),err);
			if (!res)
			{
				respond(t, 3, 531, "ARCHIVE transaction dump logging fail (%1). %2.",
					m_name,err.toString());
				return;
			}
			// execid and taskid are copied unchanged into the finish report.
			execid = h.getValue("execid");
			taskid = h.getValue("taskid");
			srcMach= t.m_srcMach;
			srcAgent = t.m_srcAgent;
			desc = "The ARCHIVE transaction dump was finished successfully";
				
			asysTransact ft = newTransact(asysCmnd.SCHED_FINISHED, 1);
			h = new asysParmHashtable();
			h.setValue("execid", execid);
			h.setValue("taskid", taskid);
			h.setValue("code", String.valueOf(0));
			h.setValue("description", desc);
			ft.m_parm = h;
			send(ft, srcAgent, srcMach);

		} else {
			respond(t, 3, 532, "Schedule command not supported by this agent (%1).",
				m_name,"");
		}
	}

	

	
	/**
	 * Appends one block to fileLoc, creating the file if needed: a bracketed timestamp, a
	 * volumes=N line, then four lines per volume keyed by position and name. For a first volume V1
	 * with 5 reads, the line is v0_V1_reads=5. Lines end in CRLF. Any exception puts its message
	 * in err and returns false. Positions follow Hashtable order, so a volume's index can differ
	 * between dumps.
	 */
	private boolean dumpLogging(String fileLoc,StringBuffer err)
          {
            
            boolean res = true;
            File logFile = new File(fileLoc);
            String lineFeed = "\r\n";
            try
                {
				if(!logFile.exists())
				{		
						res = logFile.createNewFile();
						if(!res)
						{
							err.append("File creation fail - "+fileLoc);
							return false;
						}
				  } 
                    // The true flag opens the file for appending, so earlier dumps are kept.
                    BufferedWriter outfile = new BufferedWriter(new FileWriter(logFile, true));
                    asysParmList d = new asysParmList(); 
                    d = m_volStatus.makeStatusList();
                    String dateStr = m_idFormatter.format(new Date());
                    outfile.write("["+dateStr+"]");
                    outfile.write(lineFeed);
                    outfile.write("volumes="+d.count());
                    outfile.write(lineFeed);
                   
                    for(int i = 0; i<d.count();i++)
                    {
                        asysParmVector con = (asysParmVector) d.get(i);
                        outfile.write("v"+i+"_"+ con.get(0)+"_reads="+con.get(1));
                        outfile.write(lineFeed);
                        outfile.write("v"+i+"_"+ con.get(0)+"_writes="+con.get(2));
                        outfile.write(lineFeed);
                        outfile.write("v"+i+"_"+ con.get(0)+"_deletes="+con.get(3));
                       
						outfile.write(lineFeed);
                        outfile.write("v"+i+"_"+ con.get(0)+"_lasterrors="+con.get(4));
                        outfile.write(lineFeed);
                       
                    }
                    
                    outfile.close();
                    
                    
                return true;
                }
                catch(Exception e)
                {
				  err.append(e.getMessage());
                  return false;
                }
	}

	/**
	 * Advertises one schedulable task, the transaction dump, with a single parameter whose value
	 * later arrives as parm1 in handleSchedStart.
	 */
	public asysParmList getSchedTasks(String mach)
	{
		asysParmList l = new asysParmList();
		asysParmHashtable h = new asysParmHashtable();
		h.setValue("machine", mach);
		h.setValue("agent", m_name);
		h.setValue("command", String.valueOf(asysCmnd.ARCHIVE_SCHED_TRDUMP));
		h.setValue("description", "ARC Transaction Dump");
		h.setValue("suspend", "No");
		h.setValue("status", "No");
		h.setValue("stop", "No");
		h.setValue("parameters", "1");
		h.setValue("parm1", "File Path");
		l.add(h);
		return l;
	}

	/**
	 * Returns the pool's COUNT and fills ops from the comma-separated OPS text, trimming each
	 * entry, so "get, put,delete" gives get, put and delete. Splitting stops at a comma in first
	 * position, so ",get" stays one entry and "a,,b" yields a and ",b". A non-numeric COUNT
	 * returns 0 with a message in err, while a negative count is returned unchanged.
	 */
	private int parsePoolDetails(int idx, Vector ops, StringBuffer err)
	{
		int count = 0;
		try {
			count = Integer.parseInt((String)m_tpoolCounts.elementAt(idx));
		} catch (Exception e) {
			err.append("Invalid threadpool count");
			return 0;
		}

		String sops = (String)m_tpoolOps.elementAt(idx);
		int pos = sops.indexOf(",");
		while (pos > 0) {
			String sTmp = sops.substring(0, pos);
			sTmp = sTmp.trim();
			ops.addElement(sTmp);
			sops = sops.substring(pos+1, sops.length());
			pos = sops.indexOf(",");
		}
		if (sops.length() > 0) ops.addElement(sops.trim());
		return count;
	}

	/**
	 * Builds one two-column row per key and its value, casting each value to String. A null table
	 * gives an empty list.
	 */
	private asysParmList makeListFromHash(Hashtable h)
	{
		asysParmList ret = new asysParmList();
		if (h != null) {
			Enumeration e = h.keys();
			while (e.hasMoreElements()) {
				String parm = (String)e.nextElement();
				String val = (String)h.get(parm);
				asysParmVector row = new asysParmVector();
				row.setValues(parm, val);
				ret.add(row);
			}
		}
		return ret;
	}
}
