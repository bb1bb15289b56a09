/*
 * Runs the process agent: start-up asks for the processor tables through a startup transaction and
 * retries every minute until it is sent, then builds one procBase per configured processor by
 * reflection, plus four built-in handlers. Incoming requests and responses are matched to a
 * processor by id and appended to that processor's queue. dispatch hands the oldest queued
 * transaction of each idle processor to one of ten worker threads, so each processor handles one
 * transaction at a time and in arrival order. Processors talk to each other through procForward
 * and procRespond, which use the same queues. makeId produces time-based ids that stay distinct
 * within one second.
 */
package com.melrelix.agents.process;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysTrace;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysAgentProcess extends asysAgent
{
	// - Local Variables

	private asysTrace m_trace;

	/**
	 * Health starts at 1 and is set to 3 whenever a processor fails to load, initialize or start;
	 * CONTROL_GETAGENTHEALTH reports it with m_healthStatus.
	 */
	public int				m_healthLevel		= 1;
	public String			m_healthStatus		= "running normally...";
	public cmnds			m_cmnds				= new cmnds(this);

	/**
	 * Formatter and ticker state for makeId; they change only inside that synchronized method.
	 */
	private SimpleDateFormat	m_idFormatter;
	private int					m_ticker		= 0;
	private String				m_lastId		= "";
	private int					m_prevTicker	= 0;
	private String				m_prevId		= "";

	/**
	 * Defaults that startParms may replace from the agent's configuration nodes.
	 */
	public String			m_processGateway	= "XPROC_MAIN";
	public String			m_processServer		= "LocalHost:2102";
	public String			m_xvarmGateway		= "XVARM_MAIN";
	public String			m_xvarmServer		= "LocalHost:2102";
	public String			m_editDir			= "process";
	public String			m_dateFormat		= "yyyy-MM-dd 'at' HH:mm:ss";
	public String			m_procTable			= "";
	public String			m_revTable			= "";
	public String			m_aliasTable		= "";
	public String			m_defArchive		= "MAIN";
	public String			m_defPInstEType		= "FOLDER";
	public String			m_defIncAttr		= "0";
	public String			m_defDescr			= "-";
	public int				m_defPri			= 2;

	public int				m_dbType			= 1;
	public boolean			m_isUnicode			= true;
	public String			m_prefix			= "";

	/**
	 * Class rows keyed by class id, and live processors keyed by processor id, including the
	 * built-in ids such as $ADMIN$.
	 */
	private Hashtable		m_procClasses		= new Hashtable();
	private Hashtable		m_procs				= new Hashtable();

	/**
	 * Idle workers; filled with ten threads on the first dispatch call, then drained and refilled
	 * as transactions are handed out and finished.
	 */
	private Vector			m_freeThreads		= new Vector();
	private boolean			m_threadsStarted	= false;

	public asysAgentProcess()
	{
		m_handleRedirects = true;

		m_idFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		m_ticker = 0;
	}

	//-----------------------------------------------------------------------------
	// Parm Nodes Handler Methods
	//-----------------------------------------------------------------------------

	@Override
	public void startParms(String name, Hashtable attrs)
	{
		if (name.equals("PROCESSGATEWAY"))
		{
			// TARGET and AGENTDATASERVER are copied as found, so a missing attribute leaves null
			// here; the DEF* values below keep their defaults when absent or empty.
			m_processGateway = (String) attrs.get("TARGET");
			m_processServer = (String) attrs.get("AGENTDATASERVER");
		}
		else if (name.equals("XVARMGATEWAY"))
		{
			m_xvarmGateway = (String) attrs.get("TARGET");
			m_xvarmServer = (String) attrs.get("AGENTDATASERVER");

			String	da		= (String) attrs.get("DEFARCHIVE");
			if (da != null && da.length() > 0)
				m_defArchive = da;

			String	eClass	= (String) attrs.get("DEFECLASS");
			if (eClass != null && eClass.length() > 0)
				m_defPInstEType = eClass;

			String	incAttr	= (String) attrs.get("DEFINCATTR");
			if (incAttr != null && incAttr.length() > 0)
				m_defIncAttr = incAttr;

			String	defDescr = (String) attrs.get("DEFDESCR");
			if (defDescr != null && defDescr.length() > 0)
				m_defDescr = defDescr;

			String	defPri	= (String) attrs.get("DEFPRI");
			if (defPri != null && defPri.length() > 0)
				try
				{
					// A DEFPRI that is not an integer is ignored and the priority stays 2.
					m_defPri = Integer.parseInt(defPri);
				}
				catch (Exception e)
				{
				}
		}
		else if (name.equals("LOCAL"))
		{
			m_editDir = (String) attrs.get("EDITDIR");
			String df = (String) attrs.get("DATEFORMAT");
			if (df != null && df.length() > 0)
				m_dateFormat = df;
		}
	}

	@Override
	public void endParms(String name)
	{
	}

	@Override
	public boolean startFinal()
	{
		// When the startup request cannot be sent, a thread retries later; true is returned either
		// way, so the agent's start does not wait on the process database.
		transStartup	tr	= new transStartup();
		if (!tr.initiateStartup(this))
		{
			startupDeferred			d	= new startupDeferred();
			Thread					t	= new Thread(d, "Process_Deferred");

			t.start();
		}

		return true;
	}

	@Override
	public void stopAsync()
	{
	}

	class startupDeferred implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				// One minute, then startFinal runs again, which schedules another retry if it
				// fails, so retries repeat each minute until the request goes out.
				Thread.sleep(60000);

				startFinal();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void processAsync(asysTransact t)
	{
		// Flag value 3 marks a response; it is paired with the request this agent sent through
		// m_cmnds, and a response with no pending entry is dropped.
		if (t.m_flags == 3)
		{
			trans	tr	= m_cmnds.getQueue(t);
			if (tr != null)
			{
				tr.m_res = t;
				dispatchResponse(tr);
			}
		}
		else
			dispatchRequest(t);
	}

	private void dispatchResponse(trans tr)
	{
		if (tr.m_state == trans.STARTUP)
		{
			transStartup	trs	= (transStartup) tr;
			// A false return ends the startup exchange: on error the whole start-up is retried in
			// a minute, otherwise the tables received build the processors.
			if (!trs.handleStartupResponse(this))
				if (trs.m_inError)
				{
					startupDeferred	d	= new startupDeferred();
					Thread			t	= new Thread(d, "Process_startupDeferred");
					t.start();
				}
				else
					createProcessors(trs);
		}
		else if (tr.m_state == trans.APITRANS)
		{
			// Connect objects block their caller until setResults stores the reply and wakes them.
			asysConnectSrvr	c	= (asysConnectSrvr) tr.m_connect;
			c.setResults(tr);
		}
		else if (tr.m_state == trans.GATETRANS)
		{
			asysConnectGateway	c	= (asysConnectGateway) tr.m_connect;
			c.setResults(tr);
		}
		else if (tr.m_state == trans.AGENTTRANS)
		{
			asysConnectAgent	c	= (asysConnectAgent) tr.m_connect;
			c.setResults(tr);
		}
		else
		{
			// Any other state is a reply to an external request a processor sent; it goes back on
			// that processor's queue, and is dropped if the processor is gone.
			procBase	proc	= (procBase) m_procs.get(tr.m_from);
			if (proc != null)
			{
				tr.m_state = trans.EXTERNALRSP;

				proc.m_queue.addElement(tr);

				dispatch();
			}
		}
	}

	private void dispatchRequest(asysTransact t)
	{
		if (t.m_cmd == asysCmnd.PROCESS_PROCCMD)
		{
			asysParmHashtable	p		= (asysParmHashtable) t.m_parm;
			// The processor id travels in the parm's m_id; an unknown id is answered with error
			// 5004.
			String				procId	= p.m_id;

			procBase			proc	= (procBase) m_procs.get(procId);
			if (proc != null)
			{
				trans	tr	= new trans(trans.EXTERNAL);
				tr.m_req = t;

				proc.m_queue.addElement(tr);

				dispatch();
			}
			else
			{
				respond(t, 3, 5004, "Error reaching unknown processor %1.",
						procId);
			}
		}
		else
		{
			switch (t.m_cmd)
			{
			case asysCmnd.CONTROL_GETACTIVITY:
			{
				handleStatus(t);
			}
				break;
			case asysCmnd.CONTROL_GETAGENTHEALTH:
			{
				// The health row is appended to the list already carried in t.m_data.
				asysParmList	l	= (asysParmList) t.m_data;

				asysParmVector	v	= new asysParmVector();
				v.setValues(m_type, m_name, m_healthStatus, Integer.toString(m_healthLevel));
				l.add(v);

				respond(t);
			}
				break;
			case asysCmnd.PROCESS_ADM_GETPROPS:
			{
				asysParmResult	res	= new asysParmResult();

				asysParmVector	prop = new asysParmVector();
				prop.setValues("Process Database Adapter", m_processGateway);
				res.add(prop);

				prop = new asysParmVector();
				prop.setValues("Process Database Adapter Server", m_processServer);
				res.add(prop);

				prop = new asysParmVector();
				prop.setValues("Native Adapter", m_xvarmGateway);
				res.add(prop);

				prop = new asysParmVector();
				prop.setValues("Native Adapter Server", m_xvarmServer);
				res.add(prop);

				prop = new asysParmVector();
				prop.setValues("Process Agent Server", m_localAgents.getOurTarget());
				res.add(prop);

				t.m_data = res;

				respond(t);
			}
				break;
			case asysCmnd.PROCESS_USR_GETSETUPINFO:
			{
				asysParmHashtable	p	= (asysParmHashtable) t.m_parm;
				// The reply carries the native gateway settings back inside the request's own parm
				// table.
				p.setValue("xgateway", m_xvarmGateway);
				p.setValue("xserver", m_xvarmServer);

				respond(t);
			}
			default:
				break;
			}
		}
	}

	private void createProcessors(transStartup trs)
	{
		m_procTable = trs.m_table;
		m_revTable = trs.m_revTable;
		m_aliasTable = trs.m_aliasTable;

		// The type must parse as an integer; only the text "1" turns Unicode on.
		m_dbType = Integer.parseInt(trs.m_dbType);
		if (trs.m_isUnicode.equals("1"))
			m_isUnicode = true;
		else
			m_isUnicode = false;
		m_prefix = trs.m_prefix;

		for (int i = 0; i < trs.m_procClasses.count(); ++i)
		{
			// Class rows hold, in order: id, description, type, runtime module, admin module,
			// operation module, admin class.
			asysParmVector	cls	= trs.m_procClasses.get(i);

			procClass		pc	= new procClass();
			pc.m_procClassId = cls.get(0);
			pc.m_descr = cls.get(1);
			pc.m_procType = cls.get(2);
			pc.m_runtimeModule = cls.get(3);
			pc.m_adminModule = cls.get(4);
			pc.m_operModule = cls.get(5);
			pc.m_adminSClass = cls.get(6);

			m_procClasses.put(pc.m_procClassId, pc);
		}

		for (int i = 0; i < trs.m_procs.count(); ++i)
		{
			asysParmVector	p			= trs.m_procs.get(i);
			// Processor rows hold element id, id, description, class id, state, user class and
			// admin class; a class id missing from the class table is logged, the row skipped and
			// health set to 3.
			String			procClassId	= p.get(3);

			procClass		pc			= (procClass) m_procClasses.get(procClassId);
			if (pc == null)
			{
				m_compLog.logMessage(5005,
						"The processor instance %1 has an invalid class associated with it.  The processor will not be used.",
						procClassId, "");

				m_healthLevel = 3;
				m_healthStatus = "Serious initialization error(s)";
			}
			else
				try
				{
					// The runtime module is a class name; the first public constructor is called
					// with no arguments, and any failure to load, construct or cast is logged and
					// the processor skipped.
					Class	agentClass	= Class.forName(pc.m_runtimeModule);
					Object[] args = new Object[0];
					Constructor[] cons = agentClass.getConstructors();

					procBase proc = (procBase) cons[0].newInstance(args);

					proc.m_elementId = p.get(0);
					proc.m_id = p.get(1);
					proc.m_descr = p.get(2);
					proc.m_procClass = p.get(3);
					proc.m_state = Integer.parseInt(p.get(4));
					proc.m_userSClass = p.get(5);
					proc.m_adminSClass = p.get(6);
					proc.setEnv(this);

					m_procs.put(proc.m_id, proc);
				}
				catch (Exception e)
				{
					m_compLog.logMessage(5006,
							"The processor module %1 cannot be loaded and will not be used (%2).",
							pc.m_runtimeModule, e.getMessage());

					m_healthLevel = 3;
					m_healthStatus = "Serious initialization error(s)";
				}
		}

		// The built-ins are added after the table rows, so a table processor using one of these
		// ids is replaced.
		procBase	hproc	= new asysAgentProcAdmin();
		hproc.m_id = "$ADMIN$";
		hproc.setEnv(this);
		m_procs.put(hproc.m_id, hproc);

		hproc = new asysAgentProcUser();
		hproc.m_id = "$USER$";
		hproc.setEnv(this);
		m_procs.put(hproc.m_id, hproc);

		hproc = new asysAgentProcQueueMngr();
		hproc.m_id = "$QUEUEMNGR$";
		hproc.setEnv(this);
		m_procs.put(hproc.m_id, hproc);

		hproc = new asysAgentProcDeadlines();
		hproc.m_id = "$DEADLINE$";
		hproc.setEnv(this);
		m_procs.put(hproc.m_id, hproc);

		//---------------------------------------------------------------------
		// INITIALIZE PROCESSES
		//---------------------------------------------------------------------

		Enumeration	en	= m_procs.elements();
		// Hashtable enumeration order is unspecified, so initialize must not rely on other
		// processors having run first.
		while (en.hasMoreElements())
		{
			procBase	proc	= (procBase) en.nextElement();

			proc.initialize();
		}
	}

	/**
	 * Creates a processor at run time from a known class; err receives the reason when false is
	 * returned.
	 */
	public boolean startNewProc(String actor, String id, String descr, String pClass, String userSClass,
			String adminSClass, StringBuffer err)
	{
		procClass	pc	= (procClass) m_procClasses.get(pClass);
		if (pc == null)
		{
			err.append("Internal error :: Class " + pClass + " not found.");
			return false;
		}

		try
		{
			Class	agentClass	= Class.forName(pc.m_runtimeModule);
			Object[] args = new Object[0];
			Constructor[] cons = agentClass.getConstructors();

			procBase proc = (procBase) cons[0].newInstance(args);

			proc.m_elementId = "";
			proc.m_id = id;
			proc.m_descr = descr;
			proc.m_procClass = pClass;
			proc.m_state = 0;
			proc.m_userSClass = userSClass;
			proc.m_adminSClass = adminSClass;
			proc.setEnv(this);

			// The new processor is registered before create runs and removed again when create
			// returns false, so a refused creation leaves no entry.
			m_procs.put(proc.m_id, proc);

			if (proc.create(actor) == true)
				return true;

			m_procs.remove(proc.m_id);
			err.append("See log for details");

			return false;
		}
		catch (Exception e)
		{
			err.append("Internal error :: " + e.getMessage());

			return false;
		}
	}

	public procBase getProc(String id)
	{
		procBase proc = (procBase) m_procs.get(id);

		return proc;
	}

	public procClass getProcClass(String id)
	{
		procClass pclass = (procClass) m_procClasses.get(id);

		return pclass;
	}

	public void removeProc(String id)
	{
		m_procs.remove(id);
	}

	/**
	 * Returns enabled, error-free processors whose class has the given type; processors with no
	 * class row are never included.
	 */
	public Vector getAllActiveProc(String type)
	{
		Vector vcRet = new Vector();
		Enumeration e = m_procs.elements();
		while (e.hasMoreElements())
		{
			procBase proc = (procBase) e.nextElement();
			procClass pc = (procClass) m_procClasses.get(proc.m_procClass);
			if ((pc != null) && (pc.m_procType.equals(type)) && (proc.m_state == procBase.PROC_ENABLED) && (proc.m_inError == false))
				vcRet.addElement(proc);
		}

		return vcRet;
	}

	/**
	 * Builds an id from a fourteen-digit time stamp, shifted by the machine id, followed by a
	 * base-36 counter; a null date means the current time.
	 */
	public synchronized String makeId(Date use)
	{
		String	ret	= "";
		if (use == null)
		{
			ret = m_idFormatter.format(new Date(asysAgentData.getCurrentTimeMillis()));
		}
		else
			ret = m_idFormatter.format(use);

		if (m_machineId > 0)
		{
			// The machine id is added to the stamp's first digit: a leading 2 with machine id 3
			// becomes 5, and 2 with 9 becomes 11, making the stamp one digit longer.
			String	tmp	= ret.substring(0, 1);
			ret = ret.replaceFirst(tmp, Integer.toString(m_machineId + Integer.parseInt(tmp)));
		}
		// The ticker restarts only when the formatted stamp changes; equal stamps within one
		// second keep counting so ids stay distinct. Switching back to the previous stamp
		// resumes its count instead of restarting.
		if (!m_lastId.equals(ret))
		{
			String	prevId		= m_prevId;
			int		prevTicker	= m_prevTicker;
			m_prevId = m_lastId;
			m_prevTicker = m_ticker;
			m_ticker = ret.equals(prevId) ? prevTicker : 0;
			m_lastId = ret;
		}

		// The counter is written in base 36: 0 gives "0", 35 gives "z", 36 gives "10".
		ret = ret + Integer.toString(m_ticker, 36);
		++m_ticker;
		// Counter values 0 to 1295 are returned; building 1296 pushes it past the limit, that id
		// is dropped and, after half a second, the method retries with the current time, ignoring
		// use. The lock stays held meanwhile, and the retry repeats until the stamp changes.
		if (m_ticker > 1296)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (Exception e)
			{
			}

			ret = makeId(null);
		}

		return ret;
	}

	//=========================================================
	// INNER CLASSES
	//=========================================================

	public class procClass
	{
		public String	m_procClassId		= "";
		public String	m_descr				= "";
		public String	m_procType			= "";
		public String	m_runtimeModule		= "";
		public String	m_adminModule		= "";
		public String	m_operModule		= "";
		public String	m_adminSClass		= "";
	}

	/**
	 * Start-up waits until every registered processor reports ready; only the last caller runs
	 * start on all, then start2 on all, so every start completes before any start2. The starts run
	 * outside the agent's lock: they wait for gateway replies, which come in behind requests that
	 * need that lock.
	 */
	public void procReady(procBase proc)
	{
		Enumeration	e;
		synchronized (this)
		{
			// Marking and checking happen under the lock, so the call that finds every processor
			// ready is the one that goes on to start them.
			proc.m_ready = true;

			e	= m_procs.elements();
			while (e.hasMoreElements())
			{
				proc = (procBase) e.nextElement();
				if (!proc.m_ready)
					return;
			}
		}

		e = m_procs.elements();
		while (e.hasMoreElements())
		{
			try
			{
				proc = (procBase) e.nextElement();
				// PROC_ERROR makes the worker answer this processor's later requests with error
				// 5077 instead of handling them.
				if (proc.m_inError)
				{
					proc.m_state = procBase.PROC_ERROR;

					continue;
				}

				proc.start();
			}
			catch (Exception ex)
			{
				m_compLog.logMessage(5049,
						"An unhandled Exception occurred during process initialization for processor %1 (%2).",
						proc.m_id, ex.getMessage());

				m_healthLevel = 3;
				m_healthStatus = "Serious initialization error(s)";
			}
		}

		e = m_procs.elements();
		while (e.hasMoreElements())
		{
			try
			{
				proc = (procBase) e.nextElement();
				if (!proc.m_inError)
					proc.start2();
			}
			catch (Exception ex)
			{
				m_compLog.logMessage(5049,
						"An unhandled Exception occurred during process initialization for processor %1 (%2).",
						proc.m_id, ex.getMessage());

				m_healthLevel = 3;
				m_healthStatus = "Serious initialization error(s)";
			}
		}
	}

	/**
	 * Queues the transaction as INTERNAL on the target, recording the sender so procRespond can
	 * route the answer back; false means no such target.
	 */
	public synchronized boolean procForward(trans tr, String fromProc, String toProc)
	{
		procBase	proc	= (procBase) m_procs.get(toProc);
		if (proc != null)
		{
			tr.m_state = trans.INTERNAL;
			tr.m_from = fromProc;

			proc.m_queue.addElement(tr);

			dispatch();

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * A caller blocked in an internal connect gets the result directly; otherwise the answer is
	 * queued as INTERNALRSP on the sender named in m_from.
	 */
	public synchronized boolean procRespond(trans tr)
	{
		procBase	proc	= (procBase) m_procs.get(tr.m_from);
		if (proc != null)
		{
			if (tr.m_connect != null)
			{
				asysConnectInternal	c	= (asysConnectInternal) tr.m_connect;
				c.setResults(tr);
			}
			else
			{
				tr.m_state = trans.INTERNALRSP;

				proc.m_queue.addElement(tr);

				dispatch();
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Hands out at most one transaction per idle processor per pass; when workers run out the rest
	 * wait until threadDone calls dispatch again.
	 */
	private synchronized void dispatch()
	{
		if (!m_threadsStarted)
		{
			for (int i = 0; i < 10; ++i)
				m_freeThreads.addElement(startThread());

			m_threadsStarted = true;
		}

		Enumeration	e	= m_procs.elements();
		while (e.hasMoreElements())
		{
			procBase	proc	= (procBase) e.nextElement();
			// m_inProgress keeps a processor to one worker at a time, and taking element 0 keeps
			// its queue in arrival order.
			if (!proc.m_inProgress && proc.m_queue.size() > 0 && m_freeThreads.size() > 0)
			{
				trans			tr		= (trans) proc.m_queue.elementAt(0);
				proc.m_queue.removeElementAt(0);

				procDeferred	thread	= (procDeferred) m_freeThreads.elementAt(0);
				m_freeThreads.removeElementAt(0);

				proc.m_inProgress = true;
				thread.putTrans(tr, proc);
			}
		}
	}

	private procDeferred startThread()
	{
		procDeferred	d	= new procDeferred();
		Thread			t	= new Thread(d, "Process_procDeferred");

		t.start();

		return d;
	}

	/**
	 * Frees the processor and the worker together, then looks for more queued work.
	 */
	private synchronized void threadDone(procDeferred pd)
	{
		pd.m_proc.m_inProgress = false;
		m_freeThreads.addElement(pd);

		dispatch();
	}

	/**
	 * A worker thread that sleeps in waitTrans until putTrans gives it a transaction, runs it,
	 * then returns itself to the pool.
	 */
	class procDeferred implements Runnable
	{
		public trans	m_tr	= null;
		public procBase	m_proc	= null;

		public synchronized void stop()
		{
			notify();
		}

		@Override
		public void run()
		{
			boolean bok = true;
			while (bok)
			{
				waitTrans();

				if (m_tr != null)
				{
					switch (m_tr.m_state)
					{
					case trans.INTERNAL:
					{
						try
						{
							// A processor that failed to start still handles DELETE; other
							// internal requests with a known sender get error 5077, and those
							// without one are dropped.
							if (m_proc.m_state == procBase.PROC_ERROR)
							{
								transInternal	tri	= (transInternal) m_tr;
								if (tri.m_cmd == transInternal.DELETE)
									m_proc.handleRequest(m_tr);
								else if (tri.m_from != null && tri.m_from.length() > 0)
								{
									tri.setError(5077,
											"A fatal error occurred starting process component %1.  The transaction cannot be completed.",
											m_proc.m_id, "");
									procRespond(m_tr);
								}
							}
							else
							{
								m_proc.handleRequest(m_tr);
							}
						}
						catch (Exception e)
						{
							dumpTrace(e);
							m_tr.dumpTrans();

							m_compLog.logMessage(5015,
									"An unhandled Exception occurred in PROCESS handling an internal transaction (%1).  Dump file created.",
									e.getMessage(), "");

							// The sender, if any, is told of the failure with error 5025 so it
							// does not wait forever.
							transInternal	tri	= (transInternal) m_tr;
							if (tri.m_from != null && tri.m_from.length() > 0)
							{
								tri.setError(5025,
										"An unhandled Exception occurred handling an internal transaction.  A dump file has been created.",
										"", "");
								procRespond(m_tr);
							}
						}
					}
						break;
					case trans.INTERNALRSP:
					{
						try
						{
							m_proc.handleResponse(m_tr);
						}
						catch (Exception e)
						{
							dumpTrace(e);

							m_compLog.logMessage(5016,
									"An unhandled Exception occurred in PROCESS handling an internal response transaction (%1).",
									e.getMessage(), "");
						}
					}
						break;
					case trans.EXTERNAL:
					{
						try
						{
							// External requests to a processor that failed to start are answered
							// at once with error 5077.
							if (m_proc.m_state == procBase.PROC_ERROR)
								respond(m_tr.m_req, 3, 5077,
										"A fatal error occurred starting process component %1.  The transaction cannot be compelted.",
										m_proc.m_id, "");
							else
							{
								m_proc.handleExternalRequest(m_tr);
							}
						}
						catch (Exception e)
						{
							dumpTrace(e);
							m_tr.dumpTrans();

							respond(m_tr.m_req, 3, 5017,
									"An unhandled Exception occurred in PROCESS handling an external transaction (%1).  Dump file(s) created.",
									e.getMessage(), "");
						}
					}
						break;
					case trans.EXTERNALRSP:
					{
						try
						{
							m_proc.handleExternalResponse(m_tr);
						}
						catch (Exception e)
						{
							dumpTrace(e);

							m_compLog.logMessage(5018,
									"An unhandled Exception occurred in PROCESS handling an external response transaction (%1).",
									e.getMessage(), "");
						}
					}
						break;
					}

					// Clearing m_tr before returning to the pool makes the next waitTrans block
					// until new work arrives.
					m_tr = null;
					threadDone(this);
				}
			}
		}

		private synchronized void waitTrans()
		{
			try
			{
				// m_tr is tested under the same lock putTrans uses, so work delivered before the
				// wait begins is not missed; a wakeup with no work just loops again.
				if (m_tr == null)
					wait();
			}
			catch (Exception e)
			{
			}
		}

		public synchronized void putTrans(trans tr, procBase proc)
		{
			m_tr = tr;
			m_proc = proc;
			notify();
		}
	}

	/**
	 * "config" returns the agent's settings, "summary" one row per processor that reports a
	 * status; any other name is answered unchanged.
	 */
	private void handleStatus(asysTransact t)
	{
		asysParmNameValue	nv	= (asysParmNameValue) t.m_parm;
		if (nv.m_name.equals("config"))
		{
			asysParmList		l	= new asysParmList();
			asysParmNameValue	row	= new asysParmNameValue("Process Gateway", m_processGateway);
			l.add(row);

			row = new asysParmNameValue("Process Gateway Server", m_processServer);
			l.add(row);

			row = new asysParmNameValue("Xvarm Gateway", m_xvarmGateway);
			l.add(row);

			row = new asysParmNameValue("Xvarm Gateway Server", m_xvarmServer);
			l.add(row);

			row = new asysParmNameValue("Server Staging Directory", m_editDir);
			l.add(row);

			row = new asysParmNameValue("Date Format", m_dateFormat);
			l.add(row);

			row = new asysParmNameValue("Processor Table", m_procTable);
			l.add(row);

			row = new asysParmNameValue("Processor Revision Table", m_revTable);
			l.add(row);

			t.m_data = l;
		}
		else if (nv.m_name.equals("summary"))
		{
			asysParmResult	res	= new asysParmResult();

			Enumeration	e	= m_procs.elements();
			while (e.hasMoreElements())
			{
				procBase	proc	= (procBase) e.nextElement();
				procClass	pc		= (procClass) m_procClasses.get(proc.m_procClass);
				String		status	= proc.getSummaryStatus();
				if (status != null)
				{
					asysParmVector	rec	= new asysParmVector();

					if (pc != null)
					{
						String	operModule	= pc.m_operModule;
						// Processors in error or disabled get an empty operation link.
						if (proc.m_inError || proc.m_state == procBase.PROC_DISABLED)
							operModule = "";

						rec.setValues(Integer.toString(proc.m_state), proc.m_id, proc.m_descr, pc.m_procType,
								status, operModule);
					}
					else if (proc.m_id.equals("$QUEUEMNGR$"))
						rec.setValues("2", proc.m_id, "Queue Manager", "5", status,
								"/servlet/asyservlets.process.asysOperProcess?cmd=qmngr");
					else if (proc.m_id.equals("$DEADLINE$"))
						rec.setValues("2", proc.m_id, "Timeout Manager", "6", status,
								"/servlet/asyservlets.process.asysOperProcess?cmd=tmngr");

					res.add(rec);
				}
			}

			// Rows are sorted on column 1, the processor id.
			res.sort(1);

			t.m_data = res;
		}

		respond(t);
	}
}
