/*
 * Runs a TCP transaction server: a listener thread accepts connections and gives each its own
 * reader thread, which passes received transactions to the notify callback and, on request
 * connections, blocks until sendOut hands back the reply by link id. Transactions without a return
 * link go out over per-target sender connections, which are opened on first use and announced with
 * a dedicated-connect control transaction so the peer reclassifies that socket as its return
 * channel. Incoming readers are held in two concurrent maps: request links keyed by numeric link
 * id, and dedicated return links keyed by the upper-cased peer address. initialize must run before
 * startListening; it blocks until the listener has bound and set the local addresses. An optional
 * timeout thread stops idle request links every minute and rebuilds the listener when a probe
 * connect to its own port is refused.
 */
package com.melrelix.comm;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.Timer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Socket server implementation. A <b>ConnectListener</b> thread runs the
 * accept loop listening for connect requests. Each accepted connection is
 * handled by its own <b>DataListener</b> thread.
 */
public class asysSockSrvr extends asysAbstractSockSrvr
{

	/**
	 * Bound in ConnectListener.run; terminate closes it, which makes the blocked accept throw and
	 * ends the accept loop.
	 */
	private ServerSocket m_listenSocket;

	// Client connection timeout
	private long m_clientTimeout = 0;

	/**
	 * Runnable of the idle sweep; null when no timeout is configured or after terminate, which
	 * lets initialize start a fresh one.
	 */
	private clientTimeout m_toThread = null;

	/**
	 * Request connections keyed by link id; sendOut finds replies here by t.m_returnLink, and the
	 * LRU cap and timeout sweep scan it. Entries leave when the reader exits, is evicted, or
	 * switches to dedicated mode.
	 */
	private ConcurrentMap<Integer, DataListener> m_incoming = new ConcurrentHashMap<Integer, DataListener>();
	/**
	 * Return connections keyed by the upper-cased m_srcMach of their dedicated-connect
	 * transaction; the "dedicated" getDetails pairs each one with the outgoing sender of the same
	 * key.
	 */
	private ConcurrentMap<String, DataListener> m_dIncoming = new ConcurrentHashMap<String, DataListener>();

	/**
	 * Accept-loop runnable, replaced on every initialize; startListening signals the current one.
	 */
	private ConnectListener m_cl = null;

	/**
	 * Construct the class.
	 * 
	 * @param notify
	 *            Callback object
	 * @param svrHost
	 *            Host name of listener interface
	 * @param port
	 *            Port number
	 * @param throttle
	 *            Hashtable of target/throttle rate pairs
	 * @param clientTO
	 *            Connection timeout
	 */
	public asysSockSrvr(asysTransactInIF notify, String svrHost, int port, Hashtable throttle, long clientTO, String vhost, String vip, int vport)
	{
		m_notify = notify;
		m_svrHost = svrHost;
		m_port = port;
		m_throttle = throttle;

		m_virtualhost = vhost;
		m_virtualip = vip;
		m_virtualport = vport;


		// Set the client timeout and start the timeout eval thread
		m_clientTimeout = clientTO;
		// Only a positive timeout starts the sweep; initialize checks m_toThread for null, so it
		// does not start a second one.
		if (m_clientTimeout > 0)
		{
			m_toThread = new clientTimeout();
			Thread t = new Thread(m_toThread);

			t.start();
		}
	}

	/**
	 * Initialize the socket server and our thread and stop the caller thread
	 * until connect listener is ready
	 */
	public synchronized void initialize()
	{
		m_cl = null;

		// A new listener is created on each call because the timeout thread's refresh calls
		// terminate and then initialize again.
		m_cl = new ConnectListener();
		m_listenThread = new Thread(m_cl, "ConnecListener");
		m_listenThread.start();

		if ((m_clientTimeout > 0) && (m_toThread == null))
		{
			m_toThread = new clientTimeout();
			Thread t = new Thread(m_toThread, "clientTimeout");
			t.start();
		}

		try
		{
			// This monitor is held from before the listener thread starts until wait releases it,
			// so the listener's initDone cannot notify too early. The call returns after a
			// successful bind or after a listen failure, in which case m_lastError is set.
			wait();
		}
		catch (InterruptedException ex)
		{
		}
	}

	/**
	 * Notify connect listener to start listening
	 */
	public void startListening()
	{
		// Releases the listener from waitForMe into its accept loop; m_cl is null until initialize
		// has run.
		m_cl.notifyToMe();
	}

	private synchronized void initDone()
	{
		notify();
	}

	/**
	 * Stop our and all child threads
	 */
	public void terminate()
	{
		// The sweep is stopped first. Closing the listen socket then makes accept throw, so the
		// accept loop exits through its catch block.
		if (m_toThread != null)
		{
			m_toThread.close();
		}
		m_toThread = null;

		if (m_listenSocket != null)
		{
			try
			{
				m_listenSocket.close();
			}
			catch (Exception ex)
			{
			}
		}

		// stop is called on a snapshot of the values. Readers remove themselves from the maps in
		// their finally blocks while they shut down.
		Vector allDls = new Vector();
		Iterator<DataListener> it = m_incoming.values().iterator();
		while (it.hasNext())
		{
			DataListener dl = it.next();
			allDls.addElement(dl);
		}

		for (int i = 0; i < allDls.size(); i++)
		{
			DataListener dl = (DataListener) allDls.elementAt(i);
			dl.stop();
		}
		allDls.removeAllElements();

		it = m_dIncoming.values().iterator();
		while (it.hasNext())
		{
			DataListener dl = it.next();
			allDls.addElement(dl);
		}

		for (int i = 0; i < allDls.size(); i++)
		{
			DataListener dl = (DataListener) allDls.elementAt(i);
			dl.stop();
		}
		allDls.removeAllElements();

		// Outgoing senders are stopped in the same snapshot-then-stop way.
		Enumeration e = m_outgoing.keys();
		while (e.hasMoreElements())
		{
			asysAbstractSockSrvr.DataSender ds = (asysAbstractSockSrvr.DataSender) m_outgoing.get(e.nextElement());
			allDls.addElement(ds);
		}

		for (int i = 0; i < allDls.size(); i++)
		{
			asysAbstractSockSrvr.DataSender ds = (asysAbstractSockSrvr.DataSender) allDls.elementAt(i);
			ds.stop();
		}

		// This only clears isOk; the accept loop has already been broken by closing the socket
		// above.
		m_cl.stop();

		// Also shuts down the shared Timer singleton.
		Timer timer = Timer.getInstance();
		timer.shutdown();
	}

	/**
	 * Send a transaction: either hand it back as response to its incoming
	 * link or add it to the outgoing queue of the target
	 * 
	 * @param t
	 *            New transaction to add
	 */
	public void sendOut(asysTransact t)
	{
		// Check if we have a return link for the transaction

		if ((t.m_returnLink != null))
		{
			DataListener dl = null;
			// The link id was stamped by the DataListener that received the request; putResponse
			// wakes that reader, which writes the reply on the same socket. If the link has
			// already closed, been evicted or timed out, the reply is dropped and only the debug
			// trace records it.
			dl = m_incoming.get(t.m_returnLink);
			if (dl != null)
			{
				dl.putResponse(t);
			}
			if (((m_debuggerId != null) && (m_debuggerId.length() > 0)))
			{
				if (dl != null)
				{
					asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr", "sendOut(), Q_in:" + m_incoming.size() + ",m_linkId:" + t.m_returnLink);
				}
				else
				{
					asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr", "sendOut(), Q_in:" + m_incoming.size() + ",m_linkId:" + t.m_returnLink + ", Instance of DataListener is null.");
				}
			}
		}
		else
		{
			// Senders are keyed by the upper-cased "host:port" target, so targets that differ only
			// in case share one connection.
			String key = t.m_targetMach.toUpperCase();
			asysAbstractSockSrvr.DataSender sender = null;

			// Check that we are connected to the required target

			synchronized (m_outgoing)
			{
				// Check if connection is available
				sender = (asysAbstractSockSrvr.DataSender) m_outgoing.get(key);
			}

			if (sender != null)
			{
				// Existing connection found
				// Put the transaction in the outgoing queue
				sender.putSend(t, false);

				if (((m_debuggerId != null) && (m_debuggerId.length() > 0)))
				{
					asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr", "sendOut(),Q_out:" + m_outgoing.size() + ",Q_out.get(" + key + ")");
				}
			}
			else
			{
				try
				{
					// Splits "host:port": for example "srv1:7000" gives mach "srv1" and port 7000.
					// A target without a colon, an unparsable port, a failed connect or a bad
					// throttle value all land in the catch and are reported through
					// errorTransaction.
					int pos = t.m_targetMach.indexOf(":");
					String mach = t.m_targetMach.substring(0, pos);
					int port = Integer.parseInt(t.m_targetMach.substring(pos + 1, t.m_targetMach.length()));

					Socket s = new Socket(mach, port);

					s.setTcpNoDelay(true);
					int maxRate = getMaxRate(t.m_targetMach);

					// Create the data sender object and set our ready listener
					sender = new asysAbstractSockSrvr.DataSender(s, mach, port, maxRate);

					// Send a control transaction (set dedicated connect) to the
					// other end to inform them that we are coming back to them
					asysTransact dt = new asysTransact();
					// Queued ahead of the real transaction so the peer's reader switches the
					// socket to return mode before any payload arrives. m_ourAddress becomes the
					// peer's m_dIncoming key.
					dt.m_cmd = asysCmnd.CONTROL_SETDEDICATEDCONNECT;
					dt.m_srcMach = m_ourAddress;

					sender.putSend(dt, false);

					// Send the real transaction
					sender.putSend(t, false);
					synchronized (m_outgoing)
					{
						m_outgoing.put(key, sender);
					}

					if (((m_debuggerId != null) && (m_debuggerId.length() > 0)))
					{
						asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr", "sendOut(),Q_out:" + m_outgoing.size() + ",Q_out.put(" + key + ")");
					}

					// Start the transmission
					Thread sendThread = new Thread(sender, "DataSender");
					// The sender thread starts only after both transactions are queued and the
					// sender is registered.
					sendThread.start();
				}
				catch (Exception e)
				{
					m_notify.errorTransaction(t, "Connect error--> " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Retrieve throttle rate for target machine
	 * 
	 * @return Max throttle rate
	 */
	private int getMaxRate(String target)
	{
		// Scan the host table and find the target (or "*"), if we find it
		// return its specified max throttle. If we can't find the target use
		// a default of 0.
		int maxRate = 0;

		// The first key in enumeration order that equals the target (ignoring case) or is "*"
		// wins. For example, with {"srv1:7000" → "50"}, target "SRV1:7000" gets 50 and any other
		// target gets 0. If a table has both "*" and an exact key, the enumeration order decides
		// which one is used. A non-numeric value throws NumberFormatException.
		if (m_throttle != null)
		{
			Enumeration e = m_throttle.keys();
			while (e.hasMoreElements())
			{
				String tstTarget = (String) e.nextElement();
				if ((tstTarget.equalsIgnoreCase(target)) || ((tstTarget.equals("*"))))
				{
					maxRate = Integer.parseInt((String) m_throttle.get(tstTarget));

					break;
				}
			}
		}

		return maxRate;
	}

	// ------------------------------------------------------------------------------------------
	// class ConnectListener
	// -------------------------------------------------------------------------------------------
	class ConnectListener implements Runnable
	{
		/**
		 * Next link id, starting at 1 and incremented for each accepted socket that passes setup;
		 * only this thread touches it.
		 */
		int inCount = 1;

		boolean isOk = true;

		/**
		 * Guarded by this monitor; waitForMe loops on it, so a notifyToMe that arrives before the
		 * wait is not lost.
		 */
		boolean isStarted = false;

		public synchronized void stop()
		{
			isOk = false;
		}

		public synchronized void waitForMe()
		{
			try
			{
				while (!isStarted)
					wait();
			}
			catch (InterruptedException ex)
			{
			}
		}

		public synchronized void notifyToMe()
		{
			isStarted = true;
			notify();
		}

		public void run()
		{
			try
			{
				InetAddress addr = null;
				String hostName = "";
				String ipAddr = "";

				// Open the listener socket depending on whether we want to
				// present the address of the listening interface
				if ((m_svrHost != null) && (!m_svrHost.equals("")))
				{
					InetAddress[] addrs = InetAddress.getAllByName(m_svrHost);
					// Binds only to the first address that m_svrHost resolves to.
					addr = addrs[0];
					hostName = m_svrHost;
					ipAddr = addr.getHostAddress();

					// A backlog of 500 is used when m_backlog is not positive.
					if (m_backlog > 0)
					{
						m_listenSocket = new ServerSocket(m_port, m_backlog, addr);
					}
					else
					{
						m_listenSocket = new ServerSocket(m_port, 500, addr);
					}
				}
				else
				{
					// With no host given, the socket listens on all interfaces, and the local host
					// name and address are used only for reporting.
					addr = InetAddress.getLocalHost();

					hostName = addr.getHostName();
					ipAddr = addr.getHostAddress();

					if (m_backlog > 0)
					{
						m_listenSocket = new ServerSocket(m_port, m_backlog);
					}
					else
					{
						m_listenSocket = new ServerSocket(m_port, 500);
					}
				}

				m_listenSocket.getInetAddress().getHostAddress();
				m_listenSocket.getInetAddress().getHostName();

				m_notify.debug(0, "[HOST IP%1] %2", "", ipAddr);
				m_notify.debug(0, "[HOST NAME%1] %2", "", hostName);
				
				// Generate the unique element id from the last part of the IP address (hex)
				int pos = ipAddr.lastIndexOf(".");
				int lastIp = Integer.parseInt(ipAddr.substring(pos +1));
				asysAgent.m_lastIp = String.format("%10x", lastIp).trim();
				
				if (asysAgent.m_lastIp.length() < 2){
					asysAgent.m_lastIp= "0"+asysAgent.m_lastIp;
				}	
				
				m_notify.debug(0, "[UNIQUE ELEMENTID %1] %2", "", asysAgent.m_lastIp);
				// This is sent as m_srcMach in dedicated-connect transactions, so peers key their
				// return links by it.
				m_ourAddress = hostName + ":" + Integer.toString(m_port);
				m_ourIPAddress = ipAddr + ":" + Integer.toString(m_port);

				// Virtual addresses, falling back to the real ones
				int vport = m_port;
				// Virtual addresses fall back to the real ones. For example, vhost "gw", vport 0
				// and port 7000 give "gw:7000", while an empty vip keeps m_ourIPAddress. vhost and
				// vip must not be null.
				if(m_virtualport > 0)
				{
					vport = m_virtualport;
				}

				if(m_virtualhost.length() >0)
				{
					m_ourVAddress = m_virtualhost + ":"+ Integer.toString(vport);
				}
				else
				{
					m_ourVAddress = m_ourAddress;
				}
				
				if(m_virtualip.length() >0)
				{
					m_ourVIPAddress = m_virtualip + ":"+Integer.toString(vport);
				}
				else
				{
					m_ourVIPAddress = m_ourIPAddress;
				}

				// initDone releases initialize, but accepting begins only after startListening
				// calls notifyToMe.
				initDone();

				waitForMe();

				int incomingSize = 0;
				while (isOk)
				{
					Socket newOne = m_listenSocket.accept();
					String host_address = "SOMETHING";
					// If setup of the accepted socket fails, the socket is closed and skipped
					// without using up a link id.
					try
					{
						host_address = newOne.getInetAddress().getHostAddress();
						newOne.setTcpNoDelay(true);
					}
					catch (Exception e)
					{
						m_notify.debug(1, "[setoption error: %1] %2", host_address, e.getMessage());
						try
						{
							newOne.close();
						}
						catch (Exception ex)
						{
						}

						continue;
					}

					Integer linkId = new Integer(inCount);
					inCount++;

					DataListener dl = new DataListener(newOne, linkId);

					// The thread name uses the count after the increment, so link 2 runs in
					// "DataListener3".
					Thread dataThread = new Thread(dl, "DataListener" + inCount);
					// The new listener is registered before the eviction pass so that it is
					// counted in the size.
					m_incoming.put(linkId, dl);

					m_notify.debug(5, "[Incoming socket size : %1] %2", host_address + ", " + Integer.toString(m_incoming.size()) + " / " + Integer.toString(m_maxbuf), linkId.toString());
					// Abort the least recently used transaction listeners above the limit
					int i = m_incoming.size() - m_maxbuf;
					for (int j = 0; j < i; j++)
					{
						DataListener tmp = null;
						Iterator<DataListener> it = m_incoming.values().iterator();

						while (it.hasNext())
						{
							DataListener fListener = it.next();
							if ((tmp == null) && (fListener.m_sockType == DataListener.ASYS_SOCKTYPE_TRANSACT))
							{
								tmp = fListener;
							}
							else if ((tmp != null) && (fListener.m_sockType == DataListener.ASYS_SOCKTYPE_TRANSACT))
							{
								if (fListener.m_lastUse < tmp.m_lastUse)
								{
									tmp = fListener;
								}
							}
						}

						if (tmp != null)
						{
							tmp.stop();
							m_incoming.remove(tmp.m_linkId);
							m_notify.debug(5, "[Incoming socket is aborting : %1] %2", Integer.toString(m_incoming.size()) + " / " + Integer.toString(m_maxbuf), tmp.m_linkId.toString());
						}
					}

					// The reader thread starts only after eviction has finished.
					dataThread.start();
				}
			}
			catch (Exception e)
			{
				// Any exception, including the one accept throws after terminate closes the
				// socket, is reported through errorListening. initDone then releases a caller
				// still blocked in initialize.
				if (m_notify.getDebugLevel() >= 5)
				{
					System.err.println(asysAgent.getCurrentTime());
					e.printStackTrace();
				}

				m_lastError = "Socket listen error --> " + e.getMessage();
				m_notify.errorListening(e.getMessage());
				initDone();
			}
		}
	}

	// ---------------------------------------------------------------------------------
	// class DataListener
	// ---------------------------------------------------------------------------------
	class DataListener implements Runnable
	{

		// Two types of incoming connection: normal transaction and return
		public static final int ASYS_SOCKTYPE_TRANSACT = 1;

		/**
		 * Set after a dedicated-connect; such a link carries one-way transactions from the peer
		 * and lives in m_dIncoming.
		 */
		public static final int ASYS_SOCKTYPE_INCOMING = 2;

		// Socket type
		public int m_sockType = ASYS_SOCKTYPE_TRANSACT;

		private Socket m_rSocket;

		private Integer m_linkId = null;

		private asysSockBase m_sock;

		/**
		 * Reply slot: putResponse fills it, and run sends it and then clears it.
		 */
		private asysTransact m_out = null;

		private String m_otherEnd = "";

		/**
		 * Read only by getDetails, for its status column.
		 */
		private int m_state = 0; // 0 = waiting, 1 = wait response

		/**
		 * Time of the last received transaction; drives both the idle timeout and the LRU
		 * eviction.
		 */
		private long m_lastUse = 0;

		DataListener(Socket rSocket, Integer linkId)
		{
			m_rSocket = rSocket;
			m_linkId = linkId;

			// Each connection takes the server-wide socket timeout, debug and file-size-check
			// settings.
			m_sock = new asysSockBase(m_rSocket, true, true, 0, m_sotimeout);
			m_sock.setNotify(m_notify);

			if (m_debug)
			{
				m_sock.setDebug(m_debug);
			}

			if (m_bCheckFileSize)
			{
				m_sock.setCheckFileSize(m_bCheckFileSize);
			}

			m_lastUse = asysAgent.getCurrentTimeMillis();
		}

		/**
		 * notify releases a reader blocked in waitResponse while m_out is still null, so run
		 * treats the wake-up as "no reply" and leaves its loop. The socket is closed as well.
		 */
		public synchronized void stop()
		{
			notify();
			closeSock();
		}

		public void run()
		{
			try
			{
				boolean bok = true;

				while (bok)
				{
					m_state = 0;
					asysTransact t = m_sock.receive(null);
					if (t != null)
					{
						m_lastUse = asysAgent.getCurrentTimeMillis();

						t.m_orgData = null;

						// The link moves from m_incoming to m_dIncoming under the sender's
						// upper-cased address, so the timeout sweep and LRU eviction no longer see
						// it.
						if (t.m_cmd == asysCmnd.CONTROL_SETDEDICATEDCONNECT)
						{
							// Dedicated connect: this connection now carries
							// return transactions from the other end
							m_sockType = ASYS_SOCKTYPE_INCOMING;

							m_incoming.remove(m_linkId);

							m_notify.debug(5, "[Incoming socket removed : %1] %2", Integer.toString(m_incoming.size()) + " / " + Integer.toString(m_maxbuf), m_linkId.toString());
							// Set the machine name of the other end of this
							// connection

							m_otherEnd = t.m_srcMach.toUpperCase();

							m_dIncoming.put(m_otherEnd, this);

							if (((m_debuggerId != null) && (m_debuggerId.length() > 0)))
							{
								asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr", "(CONTROL_SETDEDICATEDCONNECT) $DataListener.run(),Q_in:" + m_incoming.size() + ",Q_dIn:" + m_dIncoming.size() + ",Q_dIn.put(" + m_otherEnd + ")");
							}
							m_sock.setNotify(m_notify);
						}
						else if (m_sockType == ASYS_SOCKTYPE_TRANSACT)
						{

							// Notify the server of new transaction which will
							// return with OK/Error/etc
							m_otherEnd = t.m_srcMach.toUpperCase();
							// Request/response mode: the stamped link id lets sendOut route the
							// reply back here. The reader blocks, so each connection has at most
							// one request outstanding.
							t.m_returnLink = m_linkId;

							if (((m_debuggerId != null) && (m_debuggerId.length() > 0)))
							{
								asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr", "(SOCKTYPE) $DataListener.run(),m_linkId:" + m_linkId + " before sending.");
							}

							m_notify.newTransaction(t);

							m_state = 1;
							waitResponse(t);
							m_state = 0;

							if (m_out != null)
							{
								m_sock.send(m_out, null, null);

								if (((m_debuggerId != null) && (m_debuggerId.length() > 0)))
								{
									asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr", "(SOCKTYPE) $DataListener.run(),m_linkId:" + m_linkId + " after sending.");
								}
							}
							else
							{
								// No reply means the reader was woken by stop, so the connection
								// is finished.
								bok = false;
								if (((m_debuggerId != null) && (m_debuggerId.length() > 0)))
								{
									asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr", "(SOCKTYPE) $DataListener.run(),m_linkId:" + m_linkId + " m_out is null.");
								}
							}
							// Cleared so that the next request waits for its own reply.
							m_out = null;
						}
						else
						{

							// Dedicated link: the transaction is passed up and no reply is
							// expected.
							if (((m_debuggerId != null) && (m_debuggerId.length() > 0)))
							{
								asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr", "$DataListener.run(),t.m_returnLink:" + t.m_returnLink+",m_sockType:"+m_sockType);
							}

							// Pass up the transaction and don't wait for any
							// response
							m_notify.newTransaction(t);
							
							m_state = 0;
						}
						t = null;
					}
					else
					{
						// A null receive ends the loop; only dedicated links log it as an error.
						if (m_sockType != ASYS_SOCKTYPE_TRANSACT)
						{
							m_notify.errorLog("Error receiving from machine " + m_otherEnd + " (" + m_sock.m_lastError + ")");
						}
						bok = false;
					}
				}
			}
			catch (Exception e)
			{
				String classname = e.getClass().getName();

				m_notify.errorLog("Fatal Exception in receive thread (" + classname + " : " + e.getMessage() + ")");
				m_notify.trace("Receive thread Exception - " + classname + " : " + e.getMessage());
			}
			finally
			{
				// Cleanup depends on the type. A dedicated link also stops the outgoing sender
				// with the same key, since the peer has gone.
				closeSock();

				if (m_sockType == ASYS_SOCKTYPE_TRANSACT)
				{
					m_incoming.remove(m_linkId);

					if (((m_debuggerId != null) && (m_debuggerId.length() > 0)))
					{
						asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr", "$DataListener.run(),Q_in.remove(" + m_linkId + "),Q_in:" + m_incoming.size());
					}

					m_notify.debug(5, "[Incoming socket removed : %1] %2", Integer.toString(m_incoming.size()) + " / " + Integer.toString(m_maxbuf), m_linkId.toString());
				}
				else
				{
					m_dIncoming.remove(m_otherEnd);
					if (((m_debuggerId != null) && (m_debuggerId.length() > 0)))
					{
						asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysSockSrvr", "$DataListener.run(),Q_dIn.remove(" + m_otherEnd + "),Q_dIn:" + m_dIncoming.size());
					}

					// The other end terminated the connection,
					// so we also need to stop the sender
					DataSender ds = (DataSender) m_outgoing.get(m_otherEnd);
					if (ds != null)
					{
						ds.stop();
					}
				}
			}
		}

		private synchronized void waitResponse()
		{
			try
			{
				if (m_out == null)
				{
					wait();
				}
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * Waits only if no reply is present yet. Because putResponse is synchronized on the same
		 * monitor, a reply that arrives before this call is not missed.
		 */
		private synchronized void waitResponse(asysTransact t)
		{
			try
			{
				if (m_out == null)
				{
					wait();
				}
			}
			catch (Exception e)
			{
			}

		}

		public synchronized void putResponse(asysTransact t)
		{
			m_out = t;
			notify();
		}

		/**
		 * Row values: other end, state, received and sent counts, files received and sent, and
		 * link id. Once the socket is gone the row shows "closing" with dashes.
		 */
		public synchronized void getDetails(asysParmVector d)
		{
			if (m_sock != null)
			{
				String state = "waiting";
				if (m_state == 1)
				{
					state = "wait response";
				}

				d.setValues(m_otherEnd, state, Integer.toString(m_sock.m_received), Integer.toString(m_sock.m_sent), Integer.toString(m_sock.m_filesReceived), Integer.toString(m_sock.m_filesSent), m_linkId.toString());
			}
			else
			{
				d.setValues(m_otherEnd, "closing", "-", "-", "-", "-");
			}
		}

		public synchronized void getIncomingDetails(asysParmVector d)
		{
			if (m_sock != null)
			{
				d.setValues(Integer.toString(m_sock.m_received), Integer.toString(m_sock.m_filesReceived));
			}
			else
			{
				d.setValues("-", "-");
			}
		}

		private synchronized void closeSock()
		{
			if (m_sock != null)
			{
				m_sock.Close();
			}
			m_sock = null;
		}

		/**
		 * Expires when the idle time exceeds the timeout. For example, m_lastUse 1000, now 400000
		 * and timeout 300000 give 399000 > 300000, so the link expires. A request link is stopped.
		 * The dedicated branch drops the map entry and stops the matching sender without closing
		 * this socket. Returns whether the link had expired.
		 */
		public synchronized boolean evalTimeout(long now, long timeOut)
		{
			if ((now - m_lastUse) > timeOut)
			{
				if (m_sockType == ASYS_SOCKTYPE_TRANSACT)
				{
					stop();
				}
				else
				{
					m_dIncoming.remove(m_otherEnd);
					DataSender ds = (DataSender) m_outgoing.get(m_otherEnd);

					if (ds != null)
					{
						ds.stop();
					}
				}

				return true;
			}

			return false;
		}
	}

	/**
	 * Get the connection count and our address for GUI
	 */
	public void getProps(asysParmHashtable props)
	{
		// The count covers request links and outgoing senders; dedicated return links are not
		// included.
		props.setValue("connects", Integer.toString(m_incoming.size() + m_outgoing.size()));
		props.setValue("address", m_ourAddress);
	}

	/**
	 * Get dedicated or transaction connection details in table format for GUI
	 */
	public void getDetails(String type, asysParmList details)
	{
		if (type.equals("dedicated"))
		{
			Hashtable ocopy = null;
			Hashtable icopy = null;

			synchronized (m_outgoing)
			{
				// The clone is taken under the lock so that a concurrent put cannot disturb the
				// enumeration.
				ocopy = (Hashtable) m_outgoing.clone();
			}

			Enumeration e = ocopy.keys();
			while (e.hasMoreElements())
			{
				asysAbstractSockSrvr.DataSender ds = (asysAbstractSockSrvr.DataSender) ocopy.get(e.nextElement());
				asysParmVector row = new asysParmVector();

				// Each sender row gets the receive counters of the return link whose key
				// ds.getDetails returns, or "0","0" when there is none.
				String key = ds.getDetails(row);
				DataListener dl = m_dIncoming.get(key);
				if (dl != null)
				{
					dl.getIncomingDetails(row);
				}
				else
				{
					row.setValues("0", "0");
				}
				details.add(row);
			}
		}
		else if (type.equals("transact"))
		{
			// Only request links are listed; a type string other than "dedicated" or "transact"
			// adds no rows.
			Iterator<DataListener> it = m_incoming.values().iterator();

			while (it.hasNext())
			{
				DataListener dl = it.next();
				if (dl.m_sockType == DataListener.ASYS_SOCKTYPE_TRANSACT)
				{
					asysParmVector row = new asysParmVector();
					dl.getDetails(row);
					details.add(row);
				}
			}
		}
	}

	// Disconnect an incoming transaction connection
	public void disconnect(String linkId, String hostname)
	{

		// A linkId that is not an integer throws NumberFormatException to the caller.
		Integer in = new Integer(linkId);
		DataListener dl = m_incoming.get(in);

		if (dl == null)
			return;

		// hostname must equal the upper-cased source machine exactly; m_otherEnd stays empty until
		// the link has received its first transaction.
		if (dl.m_sockType == DataListener.ASYS_SOCKTYPE_TRANSACT && dl.m_otherEnd.equals(hostname))
		{
			dl.stop();
		}

	}

	// -------------------------------------------------------------------------
	// Client connection timeout thread
	// -------------------------------------------------------------------------
	class clientTimeout implements Runnable
	{

		private boolean m_stop = false;

		/**
		 * Setting the flag and notifying cuts the current 60-second pause short, so the loop exits
		 * promptly.
		 */
		public synchronized void close()
		{
			m_stop = true;
			notify();
		}

		public void run()
		{
			while (m_stop == false)
			{
				pause();

				if (!m_stop)
				{
					long now = asysAgent.getCurrentTimeMillis();
					// The sweep runs about once a minute and expires idle request links.
					Iterator<DataListener> it = m_incoming.values().iterator();
					while (it.hasNext())
					{
						DataListener dl = it.next();
						if (dl.m_sockType == DataListener.ASYS_SOCKTYPE_TRANSACT)
						{
							dl.evalTimeout(now, m_clientTimeout);
						}
					}

					// Check if potential dead connection
					if (m_incoming.size() < 1)
					{
						Socket s = null;

						try
						{
							if ((m_svrHost != null) && (!m_svrHost.equals("")))
							{
								s = new Socket(m_svrHost, m_port);
							}
							else
							{
								s = new Socket("localhost", m_port);

							}
							s.close();
							s = null;
						}
						catch (Exception ex)
						{
							if (ex.getMessage().indexOf("Connection refused") > -1)
							{
								System.out.println("ServerSocket will be refreshed..");

								// Terminate listener and re-create
								terminate();
								initialize();
								startListening();
							}
						}
					}
				}
			}
		}

		/**
		 * Waits up to 60000 ms, or less if close notifies.
		 */
		private synchronized void pause()
		{
			try
			{
				if (m_stop == false)
					wait(60000);
			}
			catch (Exception ex)
			{
			}
		}
	}
}
