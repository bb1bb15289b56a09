package com.melrelix.agents;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysLicenseMngr;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmRedirect;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is the base from which all agents must derive.
 * <p>
 * An agent is a object that receives a asysTransact, performs some action on
 * the content of the transaction, and if required, sends a response back to the
 * original requestor.
 * <p>
 */

public class asysAgent {

	static public int NORMAL = 0;
	static public int DEBUGGING = 1;

	static public Hashtable m_debuggingMap = new Hashtable();
	public String m_name = "";
	public String m_type = "";
	public String m_desc = "";
	public String m_opclass = "";

	public String m_lastError = "";

	public asysTrace m_console = null;
	public asysLogIF m_compLog = null;
	public asysLogIF m_baseLog = null;

	public static asysDebugIF m_debugTracer = null;

	public asysAgentCollection m_localAgents = null;

	public asysTraceMngr m_traces = null;

	public int m_minHealth = 1;

	public asysTrace m_redirTrace = null;

	public asysLicenseMngr m_licManager = null;

	/**
	 * Queue and worker thread on which transactions passed to 'process' are
	 * handed to 'processAsync', off the caller's thread.
	 */
	private deferredProcess m_deferred = null;

	/**
	 * When set, redirect transactions are handled by 'handleRedirects'
	 * instead of being passed to 'processAsync'.
	 */
	public boolean m_handleRedirects = false;

	public static int m_timeDiff = 0;

	public String m_debuggerId = "";

	public static int m_machineId = 0;

	/**
	 * Lets the inner deferredProcess class refer to the agent.
	 */
	public asysAgent m_me = this;

	public static String m_lastIp = "";

	static public long getCurrentTimeMillis() {
		long datetime = System.currentTimeMillis();
		// m_timeDiff is an offset in minutes; 90 adds 90 * 60 * 1000 = 5,400,000 ms. The last
		// factor is a long, so the millisecond product is computed in long arithmetic.
		datetime += m_timeDiff * 60 * 1000L;

		return datetime;
	}

	static public String getCurrentTime() {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe and this method
		// is static.
		SimpleDateFormat d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date current = new Date();
		current.setTime(getCurrentTimeMillis());
		return d1.format(current);
	}

	/**
	 * Called at the start of a configuration parameter section. The base
	 * method does nothing.
	 * 
	 * @param name
	 *            - the name of the parameter section.
	 * @param attrs
	 *            - the attributes of the section.
	 */
	public void startParms(String name, Hashtable attrs) {
	}

	public void endParms(String name) {
	}

	/**
	 * Called when the agent is to be started. Allows one-time
	 * initialization. The base method does nothing.
	 */
	public boolean start() {
		return true;
	}

	/**
	 * Called after all agents have started. The base method does nothing.
	 */
	public void startReady() {
	}

	/**
	 * Called as the final start step. The base method does nothing.
	 */
	public boolean startFinal() {
		return true;
	}

	/**
	 * Stops the deferred processing thread, if any, and then calls
	 * 'stopAsync'. Agents that need a shutdown or cleanup may override it.
	 */
	public void stop() {

		// Sets the stop flag, then queues a null to wake a getMsg that is waiting. It then polls
		// every 100 ms until run() sets m_terminate to 2. stopAsync is called only when a worker
		// exists, that is, only if process() was called at least once.
		if (m_deferred != null) {
			m_deferred.m_terminate = 1;
			m_deferred.putMsg(null);
			while (m_deferred.m_terminate == 1) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}

			stopAsync();
			// With m_deferred cleared, a later process() call starts a new worker thread.
			m_deferred = null;
		}
	}

	/**
	 * Hook for agents; the base method does nothing.
	 */
	public void stopReady() {
	}

	/**
	 * Called from stop() once the deferred processing thread has ended. The
	 * base method does nothing.
	 */
	public void stopAsync() {
	}

	/**
	 * Records the last error of the agent. Only the last error is kept.
	 * 
	 * @param msg
	 *            - the message for the last error that occured.
	 */

	public void setLastError(String msg) {
		m_lastError = msg;
	}

	/**
	 * Returns the last error recorded by 'setLastError'.
	 * 
	 * @return - the error message.
	 */

	public String getLastError() {
		return m_lastError;
	}

	/**
	 * Reports the health of the agent.
	 * 
	 * @param status
	 *            - receives a description of the current status.
	 * @return - the current health level of the agent.
	 */
	public int getHealth(StringBuffer status) {
		status.append("running normally...");
		return 1;
	}

 	public asysParmList getSchedTasks(String mach) {
		asysParmList p = new asysParmList();

		return p;
	}
	
	/**
	 * Called whenever the agent has been addressed. The transaction is queued
	 * and handled later on the agent's deferred processing thread.
	 */
	public void process(asysTransact t) {

		// The worker starts on the first transaction, not at start(), and is named
		// AgentDeferred_<name>.
		if (m_deferred == null) {
			m_deferred = new deferredProcess();
			Thread dt = new Thread(m_deferred, "AgentDeferred_" + m_name);
			dt.start();
		}

		// Transactions are handled one at a time, in arrival order, on the worker thread.
		m_deferred.putMsg(t);
	}

	public void processAsync(asysTransact t) {
	}

	public void defaultProcess(asysTransact t) {

		if (t.m_cmd == asysCmnd.CONTROL_GETAGENTHEALTH) {

			// handle status calls

			StringBuffer status = new StringBuffer();

			int healthLevel = getHealth(status);

			// The requester must supply an asysParmList in m_data. A row of type, name, status
			// text and health level is added to it before the response goes back.
			asysParmList l = (asysParmList) t.m_data;

			asysParmVector v = new asysParmVector();

			v.setValues(m_type, m_name, status.toString(), Integer
					.toString(healthLevel));

			l.add(v);

			m_localAgents.dispatchResponse(t);

		} else if (t.m_cmd == asysCmnd.CONTROL_GETAGENTPULSE) {

			// Pulses get an empty reply, and only when one was requested.
			if (t.m_flags == asysTransact.RSP_REQUESTED)
				respond(t);

		} else {

			m_baseLog.logMessage(109,
					"Unrecognized command (%1) was sent to agent (%2).",
					Integer.toString(t.m_cmd), m_name);

			if (t.m_flags == asysTransact.RSP_REQUESTED) {

				t.m_rCode = asysTransact.RCODE_ERROR;
				t.m_reason1 = 109;

				String msg = m_baseLog
						.getMessage(109,
								"Unrecognized command (%1) was sent to agent (%2).",
								Integer.toString(t.m_cmd), m_name);

				t.m_errMsg = msg;

				m_localAgents.dispatchResponse(t);
			}
		}
	}

	class deferredProcess implements Runnable {

		private Vector m_queue = new Vector();
		public int m_terminate = 0;

		public void run() {
			boolean handled = false;
			while (m_terminate == 0) {
				asysTransact t = getMsg();
				if (t != null) {

					handled = false;

					switch (t.m_cmd) {
					// Pulses are consumed here and never reach processAsync.
					case asysCmnd.CONTROL_PULSE:
						handled = true;
						break;
					}

					String myc = m_me.m_name;
					// Handling of redirected calls and their replies.

					if (m_handleRedirects == true) {
						// && binds tighter than ||. Put/get replies (flags RSP) are caught only
						// for these four commands, but any REDIR or REDIRS transaction is caught
						// whatever its command or flags.
						if (((t.m_cmd == asysCmnd.DATA_PUTFILES)
								|| (t.m_cmd == asysCmnd.DATA_PUTFILE)
								|| (t.m_cmd == asysCmnd.DATA_GETFILE) || (t.m_cmd == asysCmnd.DATA_GETFILES))
								&& (t.m_flags == asysTransact.RSP)
								|| (t.m_type == asysTransact.DATTYPE_REDIRS)
								|| (t.m_type == asysTransact.DATTYPE_REDIR)) {
							handleRedirects(t);
							handled = true;
						}
					}

					if (handled == false) {

						try {
							// Exceptions from processAsync are caught so one transaction cannot
							// end the worker. The transaction and the stack are dumped to files.
							// If a response was requested, an error with reason 110 goes back.
							processAsync(t);
						} catch (Exception uEx) {
							uEx.printStackTrace();
							String cls = uEx.getClass().getName();
							dumpTrans(t);
							m_baseLog.logMessage(110,
									"An unhandled Exception occurred processing an agent transaction in agent %1 (%2).  The transaction content has been dumped.",
									m_name, "Exception Class " + cls
											+ ", Details=" + uEx.getMessage());

							dumpTrace(uEx);

							if (t.m_flags == asysTransact.RSP_REQUESTED) {
								t.m_rCode = asysTransact.RCODE_ERROR;
								t.m_reason1 = 110;

								String msg = m_baseLog
										.getMessage(
												110,
												"An unhandled Exception occurred processing an agent transaction in agent %1 (%2).  The transaction content has been dumped.",
												m_name, uEx.getMessage());

								t.m_errMsg = msg;

								m_localAgents.dispatchResponse(t);
							}
						}
					}
				}
			}

			// Tells stop() that the loop has ended.
			m_terminate = 2;
		}

		/**
		 * Waits at most once. A wakeup with nothing queued, or the null put by stop(), returns
		 * null. run() skips that null and then checks m_terminate again.
		 */
		private synchronized asysTransact getMsg() {
			asysTransact ret = null;

			if (m_queue.size() == 0) {
				try {
					wait();
				} catch (Exception e) {
				}
			}

			if (m_queue.size() > 0) {
				ret = (asysTransact) m_queue.elementAt(0);
				m_queue.removeElementAt(0);
			}

			return ret;
		}

		public synchronized void putMsg(asysTransact t) {
			m_queue.addElement(t);
			notify();
		}
	}

	/**
	 * Open redirects, keyed by the redirect transaction id as a string. Every terminal path below
	 * removes the entry after reporting to the originator.
	 */
	private Hashtable m_redirTrans = new Hashtable();

	/**
	 * Runs a redirect in steps. A REDIR/REDIRS request is recorded, and its put or get command is
	 * sent to the named agent with only the id as parameter. A get reply has its files localized,
	 * then a DATA_ENGINECMD with the done subcommand goes to the originator. A put reply at stage
	 * 1 opens the local files and sends them on. At stage 2 the result goes to the originator. Any
	 * nonzero rCode ends the redirect and passes on the reply's codes.
	 */
	private void handleRedirects(asysTransact t) {
		if ((t.m_type == asysTransact.DATTYPE_REDIRS)
				|| (t.m_type == asysTransact.DATTYPE_REDIR)) {
			// ------------------------------------------------------
			// Redirect some processing from a "remote" agent/machine
			// ------------------------------------------------------

			redir rc;
			asysParmRedirect r;
			asysTransact tr;

			r = (asysParmRedirect) t.m_parm;

			rc = new redir();

			rc.setInfo(t, r);

			// --- The input is not validated ---

			String transId = Integer.toString(rc.m_transId);

			m_redirTrans.put(transId, rc);

			tr = newTransact(rc.m_redirCmd, asysTransact.RSP_REQUESTED);
			tr.m_data = t.m_data;
			rc.m_stage = 1;

			// --- Only the redirect id is passed along; the reply is
			// matched by it ---

			asysParmHashtable p;

			p = new asysParmHashtable();
			p.m_id = transId;
			tr.m_parm = p;

			tr.m_descr = t.m_descr;
			tr.transactionId = t.transactionId;

			// The target machine is addressed as 'mach:port'.
			send(tr, r.m_agent, r.m_mach + ":" + Integer.toString(r.m_port));

		} else if ((t.m_cmd == asysCmnd.DATA_GETFILE)
				|| (t.m_cmd == asysCmnd.DATA_GETFILES)) {
			// ----------------------------------
			// Redirect completed ...
			// ----------------------------------

			// - expectations: the file received from the "remote" machine
			// has been copied somewhere for localized processing ...
			// ----------------------------------

			asysParmHashtable p = (asysParmHashtable) t.m_parm;
			// The reply's parameter id is the key stored when the redirect began.
			redir rc = (redir) m_redirTrans.get(p.m_id);

			if (t.m_rCode != 0) {

				rc.m_final.setValue("rcode",
						Integer.toString(t.m_rCode));
				rc.m_final.setValue("reason", Integer
						.toString(t.m_reason1));
				rc.m_final.setValue("errmsg", t.m_errMsg);

				asysTransact tr;

				tr = newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);

				rc.m_final.m_id = rc.m_redir.m_srcEngine;
				rc.m_final.m_subCmd = rc.m_doneCmd;
				rc.m_final.setValue("transid", p.m_id);

				tr.m_parm = rc.m_final;
				// On failure the originator gets its own data back; on success (below) it gets the
				// reply's data.
				tr.m_data = rc.m_orgData;
				tr.m_syncId = rc.m_orgSyncId;
				tr.m_descr = t.m_descr;
				tr.transactionId = t.transactionId;

				send(tr, rc.m_orgAgent, rc.m_orgMach);

				m_redirTrans.remove(p.m_id);

				return;
			}

			StringBuffer err = new StringBuffer();

			if (localizeFiles(t.m_data, rc.m_isList, err) == false) {

				rc.m_final.setValue("rcode", "3");
				rc.m_final.setValue("reason", "100");
				rc.m_final.setValue("errmsg",
						"Local agent file error :: " + err.toString());

				asysTransact tr;

				tr = newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);

				rc.m_final.m_id = rc.m_redir.m_srcEngine;
				rc.m_final.m_subCmd = rc.m_doneCmd;
				rc.m_final.setValue("transid", p.m_id);

				tr.m_parm = rc.m_final;
				tr.m_data = rc.m_orgData;
				tr.m_descr = t.m_descr;
				tr.transactionId = t.transactionId;

				send(tr, rc.m_orgAgent, rc.m_orgMach);

				m_redirTrans.remove(p.m_id);

				return;
			}

			rc.m_final.setValue("rcode", "0");

			asysTransact tr;

			tr = newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);

			rc.m_final.m_id = rc.m_redir.m_srcEngine;
			rc.m_final.m_subCmd = rc.m_doneCmd;
			rc.m_final.setValue("transid", p.m_id);

			tr.m_parm = rc.m_final;
			tr.m_data = t.m_data;
			tr.m_syncId = rc.m_orgSyncId;
			tr.m_descr = t.m_descr;
			tr.transactionId = t.transactionId;

			send(tr, rc.m_orgAgent, rc.m_orgMach);

			m_redirTrans.remove(p.m_id);

		} else if ((t.m_cmd == asysCmnd.DATA_PUTFILES)
				|| (t.m_cmd == asysCmnd.DATA_PUTFILE)) {
			// ----------------------------------
			// Redirect reply: stage 1 opens the local files and forwards
			// them, stage 2 reports completion to the originator.
			// ----------------------------------

			asysParmHashtable p = (asysParmHashtable) t.m_parm;
			redir rc = (redir) m_redirTrans.get(p.m_id);

			if (rc.m_stage == 1) {
				if (t.m_rCode != 0) {

					rc.m_final.setValue("rcode",
							Integer.toString(t.m_rCode));
					rc.m_final.setValue("reason", Integer
							.toString(t.m_reason1));
					rc.m_final.setValue("errmsg", t.m_errMsg);

					asysTransact tr;

					tr = newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);

					rc.m_final.m_id = rc.m_redir.m_srcEngine;
					rc.m_final.m_subCmd = rc.m_doneCmd;
					rc.m_final.setValue("transid", p.m_id);

					tr.m_parm = rc.m_final;
					tr.m_data = rc.m_orgData;
					tr.m_syncId = rc.m_orgSyncId;
					tr.m_descr = t.m_descr;
					tr.transactionId = t.transactionId;

					send(tr, rc.m_orgAgent, rc.m_orgMach);

					m_redirTrans.remove(p.m_id);

					return;
				}

				StringBuffer err = new StringBuffer();

				boolean fok = openFiles(t.m_data, rc.m_isList, err);

				if (fok == false) {
					rc.m_final.setValue("rcode", Integer
							.toString(3));
					rc.m_final.setValue("reason", "101");
					rc.m_final.setValue("errmsg",
							"Agent local file error (" + err.toString() + ")");

					asysTransact tr;

					tr = newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);

					rc.m_final.m_id = rc.m_redir.m_srcEngine;
					rc.m_final.m_subCmd = rc.m_doneCmd;
					rc.m_final.setValue("transid", p.m_id);

					tr.m_parm = rc.m_final;
					tr.m_data = rc.m_orgData;
					tr.m_syncId = rc.m_orgSyncId;
					tr.m_descr = t.m_descr;
					tr.transactionId = t.transactionId;

					send(tr, rc.m_orgAgent, rc.m_orgMach);

					m_redirTrans.remove(p.m_id);

					return;
				}

				asysTransact tr;

				tr = newTransact(rc.m_redirCmd, asysTransact.RSP_REQUESTED);

				// The reply's parameter, still holding the redirect id, is sent on so that the
				// stage 2 reply can be matched.
				tr.m_parm = p;
				tr.m_data = t.m_data;
				rc.m_stage = 2;
				tr.m_type = rc.m_datType;
				tr.m_descr = t.m_descr;
				tr.transactionId = t.transactionId;

				send(tr, rc.m_redir.m_agent, rc.m_redir.m_mach + ":"
						+ Integer.toString(rc.m_redir.m_port));

			} else if (rc.m_stage == 2) {
				if (t.m_rCode != 0) {

					rc.m_final.setValue("rcode",
							Integer.toString(t.m_rCode));
					rc.m_final.setValue("reason", Integer
							.toString(t.m_reason1));
					rc.m_final.setValue("errmsg", t.m_errMsg);

					asysTransact tr;

					tr = newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);

					rc.m_final.m_id = rc.m_redir.m_srcEngine;
					rc.m_final.m_subCmd = rc.m_doneCmd;
					rc.m_final.setValue("transid", p.m_id);

					tr.m_parm = rc.m_final;
					tr.m_data = rc.m_orgData;
					tr.m_syncId = rc.m_orgSyncId;
					tr.m_descr = t.m_descr;
					tr.transactionId = t.transactionId;

					send(tr, rc.m_orgAgent, rc.m_orgMach);

					m_redirTrans.remove(p.m_id);

					return;
				}

				rc.m_final.setValue("rcode", "0");

				asysTransact tr;

				tr = newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);

				rc.m_final.m_id = rc.m_redir.m_srcEngine;
				rc.m_final.m_subCmd = rc.m_doneCmd;
				rc.m_final.setValue("transid", p.m_id);

				tr.m_parm = rc.m_final;
				tr.m_data = t.m_data;
				// Only the stage 2 success message carries the originator's user, password and
				// auth code.
				tr.m_user = rc.m_orgUser;
				tr.m_pswd = rc.m_orgPswd;
				tr.m_authCode = rc.m_orgAuth;
				tr.m_syncId = rc.m_orgSyncId;
				tr.m_descr = t.m_descr;
				tr.transactionId = t.transactionId;

				send(tr, rc.m_orgAgent, rc.m_orgMach);

				m_redirTrans.remove(p.m_id);
			}
		}
	}

	private class redir {

		int m_transId;
		int m_stage = 0;
		asysParmRedirect m_redir;
		asysParmHashtable m_final = new asysParmHashtable();
		String m_orgMach;
		String m_orgAgent;
		asysParmBase m_orgData;
		String m_orgUser;
		String m_orgPswd;
		String m_orgAuth;
		String m_orgSyncId;
		int m_redirCmd;
		int m_datType;
		int m_doneCmd;
		boolean m_isList;

		public void setInfo(asysTransact t, asysParmRedirect r) {
			if (t.m_type == asysTransact.DATTYPE_REDIRS) {
				if (r.m_type == asysParmRedirect.REDIR_TYPE_PUT) {
					m_redirCmd = asysCmnd.DATA_PUTFILES;
					// m_datType is set only for puts. It is read only when stage 1 forwards the
					// opened files.
					m_datType = asysTransact.DATTYPE_FILES;
					m_doneCmd = asysCmnd.NATIVE_USR_PUTSDONE;
					m_isList = true;
				} else {
					m_redirCmd = asysCmnd.DATA_GETFILES;
					m_doneCmd = asysCmnd.NATIVE_USR_GETSDONE;
					m_isList = true;
				}
			} else {
				if (r.m_type == asysParmRedirect.REDIR_TYPE_PUT) {
					m_redirCmd = asysCmnd.DATA_PUTFILE;
					m_datType = asysTransact.DATTYPE_FILE;
					m_doneCmd = asysCmnd.NATIVE_USR_PUTDONE;
					m_isList = false;
				} else {
					m_redirCmd = asysCmnd.DATA_GETFILE;
					m_doneCmd = asysCmnd.NATIVE_USR_GETDONE;
					m_isList = false;
				}
			}
			m_transId = r.m_transId;
			m_redir = r;
			m_orgMach = t.m_srcMach;
			m_orgAgent = t.m_srcAgent;
			m_orgData = t.m_data;
			m_orgUser = t.m_user;
			m_orgPswd = t.m_pswd;
			m_orgAuth = t.m_authCode;
			m_orgSyncId = t.m_syncId;
		}
	}

	/**
	 * Attaches an open input stream and the file length to each file parameter. A failure does not
	 * stop the loop: later files are still opened and messages pile up in err. The result is then
	 * false.
	 */
	private boolean openFiles(asysParmBase fileRef, boolean isList,
			StringBuffer err) {
		boolean ret = true;

		if (isList == true) {
			asysParmList l = (asysParmList) fileRef;
			for (int i = 0; i < l.count(); i++) {
				asysParmFile pf = (asysParmFile) l.get(i);
				try {
					File f = new File(pf.m_srcFile);
					FileInputStream fs = new FileInputStream(f);
					pf.setStream(fs);
					pf.m_size = f.length();
				} catch (Exception e) {
					err.append(e.getMessage());
					ret = false;
				}
			}
		} else {
			asysParmFile pf = (asysParmFile) fileRef;
			try {
				File f = new File(pf.m_srcFile);
				FileInputStream fs = new FileInputStream(f);
				pf.setStream(fs);
				pf.m_size = f.length();
			} catch (Exception e) {
				err.append(e.getMessage());
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * finalizeFile is tried on every entry even after a failure. The result is false if any entry
	 * failed.
	 */
	private boolean localizeFiles(asysParmBase fileRef, boolean isList,
			StringBuffer err) {
		boolean ret = true;

		if (isList == true) {
			asysParmList l = (asysParmList) fileRef;
			for (int i = 0; i < l.count(); i++) {
				asysParmFile pf = (asysParmFile) l.get(i);
				if (pf.finalizeFile(err) == false)
					ret = false;
			}
		} else {
			asysParmFile pf = (asysParmFile) fileRef;
			if (pf.finalizeFile(err) == false)
				ret = false;
		}

		return ret;
	}

	/**
	 * Appends the transaction, its parameter and its data to a time-stamped
	 * '_AGENT.log' file.
	 */
	public void dumpTrans(asysTransact t) {
		try {
			// 'hh' is the 12-hour field. Dumps made in the same second go to the same file,
			// appended, in the working directory.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy_MM_dd_hhmmss");
			String file = formatter.format(new Date(getCurrentTimeMillis()));
			file = file + "_AGENT.log";

			FileOutputStream fDump = new FileOutputStream(file, true);
			PrintWriter pDump = new PrintWriter(fDump, true);

			pDump.println("----- Transaction -----");
			if (t != null)
				t.dump(pDump);
			pDump.println("----- Parameter -----");
			if (t.m_parm != null)
				t.m_parm.dump(pDump);
			pDump.println("----- Return Data -----");
			if (t.m_data != null)
				t.m_data.dump(pDump);

			fDump.close();
			pDump.close();

		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Return a new transaction with the source agent name filled in.
	 * <p>
	 * 
	 * @return - the new transaction.
	 */
	public asysTransact newTransact() {

		asysTransact t = new asysTransact();

		t.m_srcAgent = m_name;

		return t;
	}

	/**
	 * Return a new transaction with the source agent name filled in.
	 * <p>
	 * 
	 * @param cmd
	 *            - the command value to assign to the newly created
	 *            asysTransact.
	 * @param flags
	 *            - the flags to assign; 0 keeps the default.
	 * 
	 * @return - the new transaction.
	 */
	public asysTransact newTransact(int cmd, int flags) {

		asysTransact t = newTransact();

		t.m_cmd = cmd;

		// 0 keeps the flags asysTransact starts with, so a zero flag value cannot be set through
		// this method.
		if (flags != 0)
			t.m_flags = flags;

		return t;
	}

	/**
	 * Send a transaction to another agent.
	 * <p>
	 * 
	 * @param t
	 *            - the transaction to be sent.
	 * @param comp
	 *            - the name of the agent to whom the transaction is to be sent.
	 * @param mach
	 *            - the name of the machine where the named agent 'lives'.
	 */
	public boolean send(asysTransact t, String comp, String mach) {
		boolean bOk;

		bOk = m_localAgents.dispatch(t, comp, mach);

		return bOk;
	}

	/**
	 * Send a transaction directly through the local agent collection.
	 * <p>
	 * 
	 * @param t
	 *            - the transaction to be sent.
	 */
	public boolean sendDirect(asysTransact t) {
		boolean bOk;

		bOk = m_localAgents.dispatchDirect(t);

		return bOk;
	}

	/**
	 * Respond to a transaction sent by another agent.
	 * <p>
	 * 
	 * @param t
	 *            - the transaction initiated upon receipt of a message
	 * 
	 * @return - 'true' if the response was successfully queued to the requestor.
	 */
	public boolean respond(asysTransact t) {
		boolean bOk = m_localAgents.dispatchResponse(t);
		return bOk;
	}

	/**
	 * Return a response to the originator of the original transaction.
	 * <p>
	 * 
	 * @param t
	 *            - the transaction received from the originator of the requested
	 *            action.
	 * @param rCode
	 *            - the code that indicates pass/fail status.
	 * @param reason
	 *            - the reason code; its message is added to the transaction
	 *            and, on failure, logged.
	 * @param msg
	 *            - the default message if no translation is available.
	 * @param ins1
	 *            - an overridable field within 'msg'
	 * @param ins2
	 *            - an overridable field within 'msg'
	 * @return - 'true' if the response was successfully queued to the requestor.
	 */
	public boolean respond(asysTransact t, int rCode, int reason, String msg,
			String ins1, String ins2) {

		t.m_rCode = rCode;

		String defMsg = msg;

		msg = m_compLog.getMessage(reason, msg, ins1, ins2);

		// The first reason fills m_reason1 and the next fills m_reason2. Further reasons are not
		// stored.
		if (t.m_reason1 == 0)
			t.m_reason1 = reason;
		else if (t.m_reason2 == 0)
			t.m_reason2 = reason;

		// Messages accumulate: an existing 'A' plus a new 'B' gives 'A : B'.
		if (t.m_errMsg.equals(""))
			t.m_errMsg = msg;
		else
			t.m_errMsg = t.m_errMsg + " : " + msg;

		// Failures are also written to the component log.
		if (rCode == asysTransact.RCODE_ERROR) {
			// The log gets the untranslated default message, prefixed with the requester as
			// '[mach:agent] '.
			String extra = "[" + t.m_srcMach + ":" + t.m_srcAgent + "] ";
			m_compLog.logMessage(reason, extra, defMsg, ins1, ins2);
		}

		return m_localAgents.dispatchResponse(t);
	}

	/**
	 * Return a response to the originator of the original transaction.
	 * <p>
	 * 
	 * @param t
	 *            - the transaction received from the originator of the requested
	 *            action.
	 * @param rCode
	 *            - the code that indicates pass/fail status.
	 * @param reason
	 *            - the reason code; its message is added to the transaction
	 *            and, on failure, logged.
	 * @param msg
	 *            - the default message if no translation is available.
	 * @param ins1
	 *            - an overridable field within 'msg'
	 * @return - 'true' if the response was successfully queued to the requestor.
	 */
	public boolean respond(asysTransact t, int rCode, int reason, String msg,
			String ins1) {

		return respond(t, rCode, reason, msg, ins1, "");
	}

	/**
	 * Return a response to the originator of the original transaction.
	 * <p>
	 * 
	 * @param t
	 *            - the transaction received from the originator of the requested
	 *            action.
	 * @param rCode
	 *            - the code that indicates pass/fail status.
	 * @param reason
	 *            - the reason code; its message is added to the transaction
	 *            and, on failure, logged.
	 * @param msg
	 *            - the default message if no translation is available.
	 * @return - 'true' if the response was successfully queued to the requestor.
	 */
	public boolean respond(asysTransact t, int rCode, int reason, String msg) {

		return respond(t, rCode, reason, msg, "", "");
	}

	/**
	 * Return a response to the originator of the original transaction.
	 * <p>
	 * 
	 * @param t
	 *            - the transaction received from the originator of the requested
	 *            action.
	 * @param rCode
	 *            - the code that indicates pass/fail status.
	 * 
	 * @return - 'true' if the response was successfully queued to the requestor.
	 */
	public boolean respond(asysTransact t, int rCode) {
		t.m_rCode = rCode;
		return m_localAgents.dispatchResponse(t);
	}

	/**
	 * Same as the six-argument respond, but nothing is written to the component log.
	 */
	public boolean respondNoLog(asysTransact t, int rCode, int reason,
			String msg, String ins1, String ins2) {

		t.m_rCode = rCode;

		msg = m_compLog.getMessage(reason, msg, ins1, ins2);

		if (t.m_reason1 == 0)
			t.m_reason1 = reason;
		else if (t.m_reason2 == 0)
			t.m_reason2 = reason;

		if (t.m_errMsg.equals(""))
			t.m_errMsg = msg;
		else
			t.m_errMsg = t.m_errMsg + " : " + msg;

		return m_localAgents.dispatchResponse(t);
	}

	/**
	 * Asks the agent registered as CONTROL. If there is none, returns an empty string.
	 */
	public String getExtPassword(String key) {

		String pswd = "";

		asysAgent ctrl = m_localAgents.get("CONTROL");

		if (ctrl != null)
			pswd = ctrl.getExtPassword(key);

		return pswd;
	}

	static int m_cnt = 0;

	public void dumpTrace(Exception e) {
		try {

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy_MM_dd_hhmmssSSS");

			String file = formatter.format(new Date(getCurrentTimeMillis()));

			// m_cnt cycles from 1 to 99 and is shared by all agents. It is appended after the
			// milliseconds so traces in the same millisecond get different names: ...123 followed
			// by 7 gives ...1237_TRACE_Agent.log.
			m_cnt++;

			if (m_cnt > 99)
				m_cnt = 1;

			file = file + Integer.toString(m_cnt) + "_TRACE_Agent.log";

			FileOutputStream fDump = new FileOutputStream(file, true);
			PrintWriter pDump = new PrintWriter(fDump, true);

			pDump.println(getCurrentTime());

			e.printStackTrace(pDump);

			fDump.close();
			pDump.close();

		} catch (Exception e1) {
			e1.getMessage();
		}
	}

}
