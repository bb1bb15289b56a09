/*
 * Abstract socket server base that keeps shared settings and a table of outgoing senders keyed by
 * upper-cased host:port. Its inner DataSender lets many threads queue transactions for one socket.
 * putSend adds a transaction and notifies; getSend waits for one and removes the head; run sends
 * each one and reconnects after a failure. When a sender gives up or is stopped, it rejects its
 * queued transactions through m_notify and removes its key from m_outgoing. Subclasses supply
 * listening, lifecycle, details and sendOut.
 */
package com.melrelix.comm;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public abstract class asysAbstractSockSrvr {

	/**
	 * This class allows multiple threads to write to one socket. It maintains one
	 * output queue per outgoing socket.
	 */
	public class DataSender implements Runnable {
		private Socket m_sSocket;
		/**
		 * Becomes null after closeSock; run treats null as stopped, and a reconnect replaces it.
		 */
		private asysSockBase m_sock;
		private Vector m_out = new Vector();
		private int m_tries = 0; // number of successive failed attempts to send data
		private String m_server = "";
		private int m_port = 0;
		private int m_maxRate = 0;
		/**
		 * Cleared by rejectAll; from then on putSend reports each new transaction as an error
		 * instead of queuing it.
		 */
		private boolean m_enabled = true;
		private String m_lastError = "";

		/**
		 * Takes m_sotimeout, m_notify and m_debug from the enclosing server as they are now;
		 * reconnects rebuild the socket from server, port and maxRate.
		 */
		DataSender(Socket sSocket, String server, int port, int maxRate) {
			m_sSocket = sSocket;
			m_sock = new asysSockBase(
					m_sSocket,
					false,
					true,
					maxRate,
					m_sotimeout
					);
			m_sock.setNotify(m_notify);
			m_server = server;
			m_port = port;
			m_maxRate = maxRate;
			if (m_debug)
				m_sock.setDebug(
						m_debug
						);
		}

		/**
		 * notify wakes run if it is blocked in getSend. With an empty queue getSend returns null
		 * and run exits; otherwise run finds m_sock null and rejects what remains.
		 */
		public synchronized void stop() {
			notify();
			closeSock();
		}

		public void run() {
			boolean bok = true;
			while (bok) {
				// Null when getSend wakes to an empty queue or its wait throws.
				asysTransact t = getSend();
				if (t == null) {
					bok = false;
					break;
				}
				if (m_debuggerId != null && m_debuggerId.length() > 0) {
					asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr",
							"DataSender.run(),targetMach:" + t.m_targetMach
							+ ",targetAgent:" + t.m_targetAgent
							+ ",before m_sock.send()");
				}
				if (m_sock == null) { // stopped while data was queued
					// Going back to the front lets rejectAll report this transaction along with
					// the rest.
					putSend(t, true);
					rejectAll();
					break;
				}
				if (!m_sock.send(
						t,
						null,
						null
						)) {
					putSend(	// put unsent data back on queue
							t,
							true
							);
					if (m_sock == null) {
						System.out.println("asysSockSrvr$DataSender.run() - m_sock : null");
						m_lastError = "DataSender::m_sock--> instance is null";
					} else {
						m_lastError = m_sock.m_lastError;
					}
					m_tries++;
					// A failed reconnect leaves m_sock null, so the check below ends the loop; a
					// working one resets m_tries to 0, so each later failure may try again.
					if (m_tries < 2) { // try reconnecting, if only one successive failed attempt
						closeSock();
						try {
							// Any connect exception is caught below; closeSock has already run, so
							// m_sock stays null.
							Socket s = new Socket(
									m_server,
									m_port
									); // reconnect
							// Disables Nagle buffering so small transactions go out at once.
							s.setTcpNoDelay(true);
							m_sock = new asysSockBase(
									s,
									false,
									true,
									m_maxRate,
									m_sotimeout
									);
							m_sock.setNotify(m_notify);
							if (m_debug)
								m_sock.setDebug(
										m_debug
										);
							// The dummy send checks the new connection; m_tries is reset only if it
							// succeeds, otherwise the socket is closed.
							asysTransact dt = new asysTransact(); // send dummy data to make sure connect works
							dt.m_cmd = asysCmnd.CONTROL_SETDEDICATEDCONNECT; // dummy transaction
							dt.m_srcMach = m_ourAddress;
							if (m_debuggerId != null && m_debuggerId.length() > 0) {
								asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr",
										"DataSender.run(),targetMach:" + dt.m_targetMach
										+ ",targetAgent:" + dt.m_targetAgent
										+ ",before the second of m_sock.send()");
							}
							if (m_sock.send(
									dt,
									null,
									null
									))
								m_tries = 0;
							else
								closeSock();
							if (m_debuggerId != null && m_debuggerId.length() > 0) {
								asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr",
										"DataSender.run(),targetMach:" + dt.m_targetMach
										+ ",targetAgent:" + dt.m_targetAgent
										+ ",after the second of m_sock.send()");
							}
						} catch (Exception ex) {
							m_lastError = "DataSender::Connect--> " + ex.getMessage();
						}
					}
					// Rejects every queued transaction with m_lastError, including the one just
					// put back, and stops the loop.
					if (m_sock == null) {
						m_notify.errorLog("Can't communicate with " +
								m_server + ":" + Integer.toString(m_port));
						rejectAll();
						bok = false;
					}
				}
				if (m_debuggerId != null && m_debuggerId.length() > 0) {
					asysAgent.m_debugTracer.logMessage(m_debuggerId,"asysSockSrvr",
							"DataSender.run(),targetMach:" + t.m_targetMach +
							",targetAgent:" + t.m_targetAgent +
							",after m_sock.send()");
				}
				t = null;
			}
			closeSock();
			// Holding the table's lock keeps the removal and the logged size together.
			synchronized (m_outgoing) {
				// For example, server abc on port 2100 gives the key ABC:2100.
				String key = m_server.toUpperCase() + ":" +
					Integer.toString(m_port);
				m_outgoing.remove(
						key
						); // take ourselves off list
				if (m_debuggerId != null && m_debuggerId.length() > 0) {
					asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr",
							"DataSender.run(),Q_out.remove(" + key + "),Q_out.size():" +
							m_outgoing.size());
				}
			}
		}

		/**
		 * Waits only once, so after any wake-up an empty queue yields null; exceptions from wait
		 * are swallowed and also yield null.
		 */
		private synchronized asysTransact getSend() {
			asysTransact ret = null;
			try {
				if (m_out.size() == 0)
					wait();
				if (m_out.size() > 0) {
					ret = (asysTransact) m_out.elementAt(0);
					m_out.removeElementAt(0);
					m_notify.trace(
							"getSend size=" + Integer.toString(m_out.size())
							);
				}
			} catch (Exception e) {
			}
			return (ret);
		}

		/**
		 * atFront puts a failed transaction ahead of the others so it is retried first. A disabled
		 * sender reports t as an error instead, and notify runs in either case.
		 */
		public synchronized void putSend(
				asysTransact t,
				boolean atFront
				) {
			if (m_enabled) {
				m_notify.trace(
						"putSend size=" + Integer.toString(m_out.size())
						);
				if (atFront)
					m_out.insertElementAt(
							t,
							0
							);
				else
					m_out.addElement(
							t
							);
			} else
				m_notify.errorTransaction(
						t,
						m_lastError
						);
			notify();
		}

		/**
		 * Reports queued transactions in order, empties the queue and disables the sender, so
		 * later putSend calls fail at once.
		 */
		private synchronized void rejectAll() {
			for (int
					i = 0; i < m_out.size(); i++) {
				asysTransact t = (asysTransact) m_out.elementAt(
						i
						);
				m_notify.errorTransaction(
						t,
						m_lastError
						);
			}
			m_out.removeAllElements();
			m_enabled = false;
		}

		/**
		 * Safe to call repeatedly; only the first call closes a live socket.
		 */
		private synchronized void closeSock() {
			if (m_sock != null) {
				m_sock.Close();
				m_sock = null;
			}
		}

		/**
		 * Fills d with the key plus the current socket's sent and files-sent counts, or dashes
		 * when no socket is open.
		 */
		public synchronized String getDetails(asysParmVector d) {
			String key = m_server.toUpperCase() + ":" +
				Integer.toString(m_port);
			if (m_sock != null)
				d.setValues(
						key,
						Integer.toString(
								m_sock.m_sent
								),
								Integer.toString(
										m_sock.m_filesSent
										)
										);
			else
				d.setValues(
						key,
						"-",
						"-"
						);
			return (
					key
					);
		}

	} // end inner class DataSender

	public void setMaxBuff(int buffVal) {
		m_maxbuf = buffVal;
	}

	public void setBacklogSize(int backlog) {
		m_backlog = backlog;
	}

	public void setSoTimeout(int soTimeout) {
		m_sotimeout = soTimeout;
	}

	public void setDebug(boolean flg) {
		m_debug = flg;
	}

	public void setCheckFileSize(boolean flg) {
		m_bCheckFileSize = flg;
	}

	/**
	 * Only the first non-empty id is kept; later calls change nothing once m_debuggerId has a
	 * value.
	 */
	public void setDebugger(String debuggerId) {
		if ((m_debuggerId == null) || (m_debuggerId.length() < 1))
			m_debuggerId = debuggerId;

	}

	public abstract void getProps(asysParmHashtable props);

	public abstract void getDetails(String key, asysParmList list);

	public abstract void disconnect(String host, String reason);

	public abstract void initialize();

	public void startListening() {
	};

	public abstract void terminate();

	public abstract void sendOut(asysTransact t);

	protected asysTransactInIF m_notify;

	protected int m_port;
	protected Thread m_listenThread;

	protected Hashtable m_throttle;

	protected int m_maxbuf = 5000;

	protected String m_virtualhost;

	protected String m_virtualip;

	protected int m_virtualport;

	/**
	 * Keyed by upper-cased host:port; each DataSender removes its own key when its run loop ends.
	 */
	protected Hashtable m_outgoing = new Hashtable();

	public String m_ourAddress = "";
	public String m_ourVAddress = "";

	public String m_ourIPAddress = "";
	public String m_ourVIPAddress = "";

	public String m_lastError = "";

	protected String m_svrHost = "";

	/**
	 * Read when each asysSockBase is built, so a change affects only sockets created afterwards.
	 */
	protected int m_sotimeout = 0;

	protected boolean m_debug = false;

	protected boolean m_bCheckFileSize = false;

	protected int m_backlog = 0; // listen backlog

	/**
	 * A non-empty value turns on DataSender trace messages through asysAgent.m_debugTracer.
	 */
	protected String m_debuggerId = "";

} // end class asysAbstractSockSrvr
