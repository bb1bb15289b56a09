/*
 * Runs a non-blocking TCP server. A listener thread binds a ServerSocketChannel, accepts
 * connections and passes each one as a Session to a worker thread pool, which reports back through
 * the observer callbacks connected, transact, sent and disconnected. Sessions live in m_incoming
 * under a running link id. A session moves to m_dIncoming, keyed by the peer's upper-cased
 * address, when the dedicated-connect control command arrives on it. Outbound transactions are
 * either replies on the session they came from, via m_returnLink, or go through one DataSender per
 * target machine, which is created on first use. initialize blocks until the listener has bound
 * its socket or failed, and startListening then releases the listener into its accept loop.
 */
package com.melrelix.comm;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.nio.IWorkerObserver;
import com.melrelix.comm.nio.Session;
import com.melrelix.comm.nio.asysByteBufferPool;
import com.melrelix.comm.nio.asysCommThreadPool;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class asysSockSrvrAsync extends asysAbstractSockSrvr implements
		IWorkerObserver {

	private String byteBufferTempPath = "./ByteBuffer.tmp";
	private int workerPoolCount = 20;
	private int workerMaxPoolCount = 700;

	/**
	 * Both sizes are megabytes and initialize multiplies them by 1024 * 1024, so 10 becomes
	 * 10485760 bytes for the memory part of the buffer pool.
	 */
	private int memoryByteBufferSize = 10; // 10mb
	private int fileByteBufferSize = 20; // 20mb

	/**
	 * The accept loop blocks in select for at most this many milliseconds before it checks isOk
	 * again, so this bounds how late ConnectListener.stop takes effect.
	 */
	private int connectSelectTimeout = 5 * 1000; // 5 sec

	private ServerSocketChannel m_listenSocket;

	/**
	 * The idle limit in milliseconds for transaction sessions; with 0 or less, no timeout thread
	 * is started.
	 */
	private long m_clientTimeout = 0;

	private clientTimeout m_toThread = null;

	/**
	 * Transaction sessions keyed by the link id the listener assigns; compound steps lock the
	 * table itself.
	 */
	private Hashtable<Integer, Session> m_incoming = new Hashtable<Integer, Session>();

	/**
	 * Dedicated incoming sessions keyed by the sender's upper-cased m_srcMach, so they can be
	 * paired with the m_outgoing sender of the same key.
	 */
	private Hashtable m_dIncoming = new Hashtable();

	private ConnectListener connectListener = null;

	/**
	 * Null before initialize and after terminate; methods that use it assume the server is
	 * running.
	 */
	private asysCommThreadPool<asysCommWorker> workerPool = null;

	private asysByteBufferPool bufferPool = null;

	public String getByteBufferTempPath() {
		return byteBufferTempPath;
	}

	/**
	 * Each setter ignores null, empty or non-positive values and keeps the current setting, so its
	 * value takes effect on the next initialize.
	 */
	public void setByteBufferTempPath(String byteBufferTempPath) {
		if (byteBufferTempPath != null && byteBufferTempPath.length() > 0) {
			this.byteBufferTempPath = byteBufferTempPath;
		}
	}

	public int getMemoryByteBufferSize() {
		return memoryByteBufferSize;
	}

	public void setMemoryByteBufferSize(int memoryByteBufferSize) {
		if (memoryByteBufferSize > 0) {
			this.memoryByteBufferSize = memoryByteBufferSize;
		}
	}

	public int getFileByteBufferSize() {
		return fileByteBufferSize;
	}

	public void setFileByteBufferSize(int fileByteBufferSize) {
		if (fileByteBufferSize > 0) {
			this.fileByteBufferSize = fileByteBufferSize;
		}
	}

	public int getWorkerPoolCount() {
		return workerPoolCount;
	}

	public void setWorkerPoolCount(int workerPoolCount) {
		if (workerPoolCount > 0) {
			this.workerPoolCount = workerPoolCount;
		}
	}

	public int getWorkerMaxPoolCount() {
		return workerMaxPoolCount;
	}

	public void setWorkerMaxPoolCount(int workerMaxPoolCount) {
		if (workerMaxPoolCount > 0) {
			this.workerMaxPoolCount = workerMaxPoolCount;
		}
	}

	private void log(int level, String message, String parm1, String parm2) {
		m_notify.debug(level, message, parm1, parm2);
	}

	/**
	 * Only stores settings and opens nothing. vhost and vip must not be null because the listener
	 * calls length() on them.
	 */
	public asysSockSrvrAsync(asysTransactInIF notify, String svrHost, int port,
			Hashtable throttle, long clientTO, String vhost, String vip,
			int vport) {
		m_notify = notify;
		m_svrHost = svrHost;
		m_port = port;
		m_throttle = throttle;

		m_virtualhost = vhost;
		m_virtualip = vip;
		m_virtualport = vport;
		m_clientTimeout = clientTO;
	}

	public int[] getStatusOfWorkerPool() {
		return workerPool.getStatus();
	}

	/**
	 * Synchronized so that the final wait releases the monitor initDone needs. Errors while
	 * building the pools go to m_lastError instead of being thrown, and the listener still starts.
	 */
	public synchronized void initialize() {
		try {
			bufferPool = new asysByteBufferPool(
					memoryByteBufferSize * 1024 * 1024, fileByteBufferSize
							* 1024 * 1024, new File(byteBufferTempPath));
			// The worker pool is built again only after terminate, but the buffer pool is recreated
			// on every initialize, and existing workers keep the old one.
			if (workerPool == null) {
				// A worker configured with the buffer pool, this server as observer and the
				// notifier, handed to the pool's initialize.
				asysCommWorker receiveWorkInitializer = new asysCommWorker();
				receiveWorkInitializer.setBufferPool(bufferPool);
				receiveWorkInitializer.setObserver(this);
				receiveWorkInitializer.setNotify(m_notify);
				workerPool = new asysCommThreadPool<asysCommWorker>(bufferPool,
						workerPoolCount, workerMaxPoolCount);
				receiveWorkInitializer.setThreadPooler(workerPool);
				workerPool.setWait(false);
				workerPool.setNotify(m_notify);
				workerPool.initialize(receiveWorkInitializer);
			}

		} catch (Exception e) {
			m_lastError = "Server initializing error --> " + e.getMessage();
			if (m_notify.getDebugLevel() >= 5) {
				e.printStackTrace();
			}
		}

		if (m_notify.getDebugLevel() >= 5) {

			log(5, "ByteBufferTempPath : %1", byteBufferTempPath, "");
			log(5, "ByteBufferMemSize : %1",
					Integer.toString(memoryByteBufferSize), "");
			log(5,
					"ByteBufferFileSize : %1",
					Integer.toString(fileByteBufferSize), "");
			log(5, "WorkerPoolCount : %1", Integer.toString(workerPoolCount),
					"");
			log(5, "WorkerPoolMaxCount : %1",
					Integer.toString(workerMaxPoolCount), "");
		}

		connectListener = new ConnectListener();
		Thread t = new Thread(connectListener, "ConnectListener");

		t.start();

		// The null check keeps a second timeout thread from starting when initialize runs again on
		// the same server.
		if (m_clientTimeout > 0 && m_toThread == null) {
			m_toThread = new clientTimeout();
			Thread tto = new Thread(m_toThread, "clientTimeout");
			tto.start();
		}

		// wait until the listener has bound its socket (see initDone)
		try {
			// initialize holds the monitor from starting the listener until this call, and
			// initDone is synchronized, so the listener's notify cannot come before the wait and
			// be lost.
			wait();
		} catch (InterruptedException ie) {
		}
	}

	public void startListening() {
		// Wakes the listener parked after initDone (or lets it pass if it is not parked yet)
		synchronized (connectListener) {
			connectListener.m_go = true;
			connectListener.notify();
		}
	}

	/**
	 * Called by the listener once its addresses are set, or after a listen failure, to release
	 * initialize.
	 */
	private synchronized void initDone() {
		notify();
	}

	/**
	 * Stops the timeout thread, closes the listen socket, asks the pool to close every incoming
	 * and dedicated session, and stops each DataSender. It then shuts down both pools and clears
	 * the listener's flag, which the listener checks after its current select returns.
	 */
	public void terminate() {
		if (m_toThread != null) {
			m_toThread.close();
		}

		m_toThread = null;

		if (m_listenSocket != null) {
			try {
				m_listenSocket.close();
			} catch (Exception x) {
				/* nothing */}
		}

		// Sessions are copied into a Vector first, so requestClose never runs while the table is
		// being enumerated.
		Vector allDls = new Vector();
		Enumeration e = m_incoming.keys();
		while (e.hasMoreElements()) {
			Session dl = m_incoming.get(e.nextElement());
			allDls.addElement(dl);
		}

		for (int i = 0; i < allDls.size(); i++) {
			Session dl = (Session) allDls.elementAt(i);
			workerPool.requestClose(dl);
		}

		allDls.removeAllElements();

		e = m_dIncoming.keys();
		while (e.hasMoreElements()) {
			Session dl = (Session) m_dIncoming.get(e.nextElement());
			allDls.addElement(dl);
		}
		for (int i = 0; i < allDls.size(); i++) {
			Session dl = (Session) allDls.elementAt(i);
			workerPool.requestClose(dl);
		}

		allDls.removeAllElements();

		e = m_outgoing.keys();
		while (e.hasMoreElements()) {
			asysAbstractSockSrvr.DataSender ds = (asysAbstractSockSrvr.DataSender) m_outgoing
					.get(e.nextElement());
			allDls.addElement(ds);
		}
		for (int i = 0; i < allDls.size(); i++) {
			asysAbstractSockSrvr.DataSender ds = (asysAbstractSockSrvr.DataSender) allDls
					.elementAt(i);
			ds.stop();
		}

		if (workerPool != null) {
			workerPool.terminate();
			// Cleared so that the next initialize builds a new worker pool.
			workerPool = null;
		}

		if (bufferPool != null) {
			bufferPool.terminate();
		}

		connectListener.stop();

	}

	/**
	 * A transaction with m_returnLink is written back on its originating session, and it is
	 * dropped if that session has already been removed. Any other transaction goes to the
	 * DataSender for m_targetMach, and one is connected on first use. Connect or parse failures
	 * are reported through errorTransaction rather than thrown.
	 */
	public void sendOut(asysTransact t) {

		if (t.m_returnLink != null) {
			Session dl = null;
			synchronized (m_incoming) {
				dl = m_incoming.get(t.m_returnLink);
			}
			if (dl != null) {
				dl.setCurrentData(t);
				workerPool.sendOut(dl);
			}
		} else {
			// Upper-cased so that lookups match the upper-cased peer addresses stored for
			// dedicated sessions.
			String key = t.m_targetMach.toUpperCase();

			DataSender sender = null;
			synchronized (m_outgoing) {
				sender = (DataSender) m_outgoing.get(key);
			}
			if (sender != null) {
				sender.putSend(t, false); // put it in the outgoing queue
			} else {
				Socket s;
				try {
					// m_targetMach must be "host:port"; "nodeA:9000" gives mach "nodeA", port 9000
					// and key "NODEA:9000". Without a colon, substring throws and the catch
					// reports it.
					int pos = t.m_targetMach.indexOf(":");
					String mach = t.m_targetMach.substring(0, pos);
					int port = Integer.parseInt(t.m_targetMach.substring(
							pos + 1, t.m_targetMach.length()));
					s = new Socket(mach, port);// connect establish
					s.setTcpNoDelay(true);
					int maxRate = getMaxRate(t.m_targetMach);
					sender = new DataSender(s, mach, port, maxRate);// sender
																	// configure

					asysTransact dt = new asysTransact();
					dt.m_cmd = asysCmnd.CONTROL_SETDEDICATEDCONNECT; // announces a dedicated connection
					dt.m_srcMach = m_ourAddress;
					// Queued before t because this class's transact moves a link to the dedicated
					// table when it receives this command, so the peer reclassifies the connection
					// before any data arrives.
					sender.putSend(dt, false);
					sender.putSend(t, false); // put it in the outgoing queue
					synchronized (m_outgoing) {
						m_outgoing.put(key, sender);
					}
					Thread sendThread = new Thread(sender, "DataSender");
					sendThread.start();
				} catch (Exception e) {
					m_notify.errorTransaction(
							t,
							"Connect error--> "
									+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns the parsed value of the first key that matches the target ignoring case, or of the
	 * "*" key; for example, {"*":"500"} gives 500 for any target. It returns 0 when there is no
	 * throttle table or no match, and values must be numeric strings.
	 */
	private int getMaxRate(String target) {
		String tstTarget;
		int maxRate = 0;
		if (m_throttle != null) {
			Enumeration e = m_throttle.keys();
			while (e.hasMoreElements()) {
				tstTarget = (String) e.nextElement();
				if (tstTarget.equalsIgnoreCase(target) || tstTarget.equals("*")) {
					maxRate = Integer.parseInt((String) m_throttle
							.get(tstTarget));
					return maxRate;
				}
			}
		}
		return maxRate;
	}

	public class ConnectListener implements Runnable {

		/**
		 * The next link id. It starts at 1 and advances only after a successful dispatch, so an id
		 * is not used up by a rejected connection.
		 */
		int inCount = 1;

		boolean isOk = true;

		/**
		 * Guarded by this listener's monitor and waited on after binding.
		 */
		boolean m_go = false; // set by startListening

		private Selector connectSelector;

		public synchronized void stop() {
			isOk = false;
		}

		public void run() {

			try {

				InetAddress addr;

				String hostName = "";
				String ipAddr = "";

				connectSelector = Selector.open();
				m_listenSocket = ServerSocketChannel.open();

				m_listenSocket.configureBlocking(false);

				InetSocketAddress address = null;

				// With a configured host, the first resolved address is bound. Otherwise the
				// socket binds on all interfaces, and the local host's name and IP are used only
				// for the advertised addresses.
				if (m_svrHost != null && !m_svrHost.equals("")) {
					InetAddress[] addrs = InetAddress.getAllByName(m_svrHost);
					addr = addrs[0];
					hostName = m_svrHost;
					ipAddr = addr.getHostAddress();
					address = new InetSocketAddress(addr, m_port);
				} else {
					addr = InetAddress.getLocalHost();
					hostName = addr.getHostName();
					ipAddr = addr.getHostAddress();
					address = new InetSocketAddress(m_port);
				}

				if (m_backlog > 0) {
					m_listenSocket.socket().bind(address, m_backlog);
				} else {
					m_listenSocket.socket().bind(address);
				}

				m_listenSocket
						.register(connectSelector, SelectionKey.OP_ACCEPT);

				m_ourAddress = hostName + ":" + Integer.toString(m_port);
				m_ourIPAddress = ipAddr + ":" + Integer.toString(m_port);

				// Virtual settings override only the advertised addresses. vhost "gw" with vport
				// 8080 gives m_ourVAddress "gw:8080", while an empty vhost falls back to
				// m_ourAddress and vport 0 keeps m_port.
				int vport = m_port;
				if (m_virtualport > 0)
					vport = m_virtualport;
				if (m_virtualhost.length() > 0)
					m_ourVAddress = m_virtualhost + ":" + Integer.toString(vport);
				else
					m_ourVAddress = m_ourAddress;
				if (m_virtualip.length() > 0)
					m_ourVIPAddress = m_virtualip + ":"
							+ Integer.toString(vport);
				else
					m_ourVIPAddress = m_ourIPAddress;

				// Runs after all advertised addresses are set, so initialize returns with them
				// filled in.
				initDone();

				// Parks until startListening sets m_go; the loop guards against spurious wakeups.
				// Connections arriving meanwhile wait in the socket backlog.
				try {
					synchronized (this) {
						while (!m_go)
							wait();
					}
				} catch (Exception e) { /* nothing */
				}

				while (isOk) {
					int keysReady = connectSelector.select(connectSelectTimeout);

					if (keysReady > 0) {

						Set readyKeys = connectSelector.selectedKeys();
						Iterator i = readyKeys.iterator();

						while (i.hasNext()) {
							SelectionKey key = (SelectionKey) i.next();
							// Removed so that the same key is not handled again after the next
							// select.
							i.remove();
							ServerSocketChannel readyChannel = (ServerSocketChannel) key
									.channel();

							// On a non-blocking channel accept returns null when no connection is
							// pending, hence the check below.
							SocketChannel incomingChannel = readyChannel
									.accept();

							if (incomingChannel != null) {
								Socket newOne = incomingChannel.socket();
								// Used only as the log label if reading the peer address fails.
								String host_address = "SOMETHING";
								try {
									host_address = newOne.getInetAddress()
											.getHostAddress();
									newOne.setTcpNoDelay(true);
								} catch (Exception x) {
									m_notify.debug(1,
											"[setoption error: %1] %2",
											host_address, x.getMessage());
									try {
										incomingChannel.close();
									} catch (Exception e) {
										// Do nothing
									}
									// A socket whose options cannot be set is closed and skipped
									// without using up an id.
									continue;
								}
								Integer linkId = new Integer(inCount);
								Session session = new Session(linkId,
										incomingChannel);
								// Only a session the pool accepts is recorded in m_incoming and
								// advances inCount.
								boolean ok = workerPool
										.dispatchConnection(session); // send to
																		// worker

								if (ok == true) {
									inCount++;
									synchronized (m_incoming) {
										m_incoming.put(linkId, session); // put
																			// it
																			// in
																			// the
																			// incoming
																			// list
										m_notify.debug(5, "[Incoming socket size : %1] %2",
												host_address + ", " 
													+ Integer.toString(m_incoming.size()) + " / " + Integer.toString(m_maxbuf) , linkId.toString());
									}
								}

							}
						}

					}

				}
			} catch (Exception e) {
				// Any failure here ends the listener thread. initDone releases initialize if it is
				// still waiting on a bind failure.
				if (m_notify.getDebugLevel() >= 2) {
					System.err.println(asysAgent.getCurrentTime());
					e.printStackTrace();
				}
				m_lastError = "Socket listen error --> " + e.getMessage();
				m_notify.errorListening(e.getMessage());
				initDone();
			}
		}

	}

	/**
	 * Does nothing for a session already marked closed. It removes the session from m_incoming
	 * only, not from m_dIncoming, and then asks the pool to close it.
	 */
	private void close(Session session) {
		if (session.isClosed()) {
			return;
		}

		synchronized (m_incoming) {
			m_incoming.remove(session.getSessionId());
		}

		log(5, "[Incoming socket removed : %1] %2", Integer.toString(m_incoming.size()), session.getSessionId().toString());

		workerPool.requestClose(session);
		session.setClosed(true);
	}

	/**
	 * Closes the session when it has been idle longer than timeOut. For example, lastUse 1000, now
	 * 70000 and timeOut 60000 give 69000 > 60000, so it closes. For non-transaction sessions it
	 * also stops the sender for the same peer. Returns whether it closed.
	 */
	private synchronized boolean evalTimeout(Session session, long now,
			long timeOut) {
		if ((now - session.getLastUse()) > timeOut) {
			close(session);
			if (session.getSockType() != Session.ASYS_SOCKTYPE_TRANSACT) {
				DataSender ds = (DataSender) m_outgoing.get(session
						.getOtherEnd());
				if (ds != null) {
					ds.stop();
				}
			}
			return true;
		} else
			return false;
	}

	/**
	 * The connects count is transaction sessions plus outgoing senders; dedicated incoming
	 * sessions are not counted.
	 */
	public void getProps(asysParmHashtable props) {
		props.setValue("connects",
				Integer.toString(m_incoming.size() + m_outgoing.size()));
		props.setValue("address", m_ourAddress);
	}

	/**
	 * Each branch works on a clone taken under the table's lock. For "dedicated", each outgoing
	 * sender's row is completed from the dedicated session whose key ds.getDetails returns, or
	 * with "0","0" when there is none. An unknown type adds nothing.
	 */
	public void getDetails(String type, asysParmList details) {

		if (type.equals("dedicated")) {
			Hashtable ocopy = null;
			Hashtable icopy = null;
			synchronized (m_outgoing) {
				ocopy = (Hashtable) m_outgoing.clone();
			}
			synchronized (m_dIncoming) {
				icopy = (Hashtable) m_dIncoming.clone();
			}

			String key;
			Enumeration e = ocopy.keys();
			while (e.hasMoreElements()) {
				DataSender ds = (DataSender) ocopy.get(e.nextElement());
				asysParmVector row = new asysParmVector();
				key = ds.getDetails(row);
				Session dl = (Session) icopy.get(key);
				if (dl != null) {
					dl.getIncomingDetails(row);
				} else {
					row.setValues("0", "0");
				}
				details.add(row);
			}
		} else if (type.equals("transact")) {
			Hashtable copy = null;
			synchronized (m_incoming) {
				copy = (Hashtable) m_incoming.clone();
			}
			Enumeration e = copy.keys();
			while (e.hasMoreElements()) {
				Session dl = (Session) copy.get(e.nextElement());
				if (dl.getSockType() == Session.ASYS_SOCKTYPE_TRANSACT) {
					asysParmVector row = new asysParmVector();
					dl.getSessionDetails(row);
					details.add(row);
				}
			}
		} else if (type.equals("worker")) {
			workerPool.getDetails(details);
		} else if (type.equals("bytebuffer")) {
			bufferPool.getDetails(details);
		}
	}

	public void disconnect(String linkId, String hostname) {

		// linkId must be numeric, otherwise the Integer constructor throws NumberFormatException.
		Integer in = new Integer(linkId);
		Session dl = m_incoming.get(in);
		if (dl == null)
			return;
		// Peer addresses are stored upper-cased, so hostname only matches in upper case, and only
		// transaction sessions are closed.
		if ((dl.getSockType() == Session.ASYS_SOCKTYPE_TRANSACT)
				&& dl.getOtherEnd().equals(hostname))
			close(dl);
		return;
	}

	/**
	 * Wakes every 60 seconds, or at once on close, to expire idle transaction sessions and to
	 * check the listen port.
	 */
	class clientTimeout implements Runnable {

		private boolean m_stop = false;

		public synchronized void close() {
			m_stop = true;
			notify();
		}

		public void run() {
			while (!m_stop) {

				pause();

				// The scan holds the m_incoming lock, so the listener and transact wait to change
				// the table while it runs.
				if (!m_stop)
					synchronized (m_incoming) {
						long now = asysAgent.getCurrentTimeMillis();
						Enumeration e = m_incoming.elements();
						while (e.hasMoreElements()) {
							Session dl = (Session) e.nextElement();// incoming
																	// connection
																	// (socket)
							if (dl.getSockType() == Session.ASYS_SOCKTYPE_TRANSACT) {
								evalTimeout(dl, now, m_clientTimeout);
							}
						}
						// with no clients left, probe the listen port and rebuild the server if it is gone
						if (m_incoming.size() < 1) {
							// Only a "Connection refused" message triggers the rebuild, and any
							// other probe failure is ignored. terminate calls close on this runner
							// and initialize starts a new one, so this loop ends after the
							// rebuild.
							Socket s = null;
							try {
								if (m_svrHost != null && !m_svrHost.equals("")) {
									s = new Socket(m_svrHost, m_port);
								} else {
									s = new Socket("localhost", m_port);
								}

								s.close();
								s = null;
							} catch (Exception e1) {
								if (e1.getMessage().indexOf("Connection refused") > -1) {
									System.out.println("ServerSocket will be refreshed..");
									terminate();
									initialize();
									startListening();
									initDone();
								}

							}
						}
					}

			}
		}

		/**
		 * Synchronized on the runner so that close's notify can wake it. The m_stop check prevents
		 * sleeping after close.
		 */
		private synchronized void pause() {
			try {
				if (!m_stop)
					wait(1000 * 60);
			} catch (Exception e) { /* nothing */
			}
		}
	}

	public Session getSession(Integer sessionId) {
		return m_incoming.get(sessionId);
	}

	/**
	 * Only logs; the session is already in m_incoming from the listener.
	 */
	public void connected(Session session) {
		log(5, "connected : " + session.getSessionId() + ", type ("
				+ session.getSockType() + ")", "", "");
	}

	public void disconnected(Session session) {
		close(session); // stop to receive
	}

	/**
	 * Called by the worker with each received transaction, or with null when receiving failed.
	 * lastUse is updated first, so timeouts count from the latest activity. The do/while(false)
	 * runs once, and break only leaves it after an error.
	 */
	public void transact(Session session, asysTransact t) {

		do {

			try {

				session.setLastUse(asysAgent.getCurrentTimeMillis());
				if (t != null) {
					t.m_orgData = null;
					// Data received //
					if (t.m_cmd == asysCmnd.CONTROL_SETDEDICATEDCONNECT) {
						// The dedicated-connect command moves the session out of m_incoming, so
						// timeouts and replies skip it, into m_dIncoming under the sender's
						// address. The locks are taken m_incoming first, then m_dIncoming.
						session.setSockType(Session.ASYS_SOCKTYPE_INCOMING); // change
												// transaction
												// node type.
						synchronized (m_incoming) {
							m_incoming.remove(session.getSessionId()); // remove
																		// from
																		// m_incoming
							m_notify.debug(5, "[Incoming socket removed : %1] %2",
									Integer.toString(m_incoming.size()) + " / " + Integer.toString(m_maxbuf), 
									session.getSessionId().toString());
							
							session.setOtherEnd(t.m_srcMach.toUpperCase());

							synchronized (m_dIncoming) {
								m_dIncoming.put(session.getOtherEnd(), session);
							}

						}

					} else {

						if (session.getSockType() == Session.ASYS_SOCKTYPE_TRANSACT) {
							session.setOtherEnd(t.m_srcMach.toUpperCase());

							// Lets sendOut route the reply back on this same session. State stays
							// 1 until sent() resets it.
							t.m_returnLink = session.getSessionId(); // set link

							m_notify.newTransaction(t);
							session.setState(1);
						} else {
							m_notify.newTransaction(t);
							session.setState(0);
						}

						t = null;
					}
				} else if (session.getSockType() != Session.ASYS_SOCKTYPE_TRANSACT) {
					m_notify.errorLog("Error receiving from machine " + session.getSessionId() + " (" + session.getLastError() + ")" );
					synchronized (m_dIncoming) {
						m_dIncoming.remove(session.getOtherEnd());
						DataSender ds = (DataSender) m_outgoing.get(session
								.getOtherEnd());
						if (ds != null) {
							ds.stop();
						}
					}
				}
			} catch (Exception e) {
				String classname = e.getClass().getName();
				m_notify.errorLog("Fatal Exception in receive thread (" + classname + " : " + e.getMessage() + ")" );
				m_notify.trace("Receive thread Exception - " + classname + " : " + e.getMessage());
				// close removes the session only from m_incoming, so for a dedicated link the
				// entry and sender are torn down separately below.
				close(session);
				if (session.getSockType() == Session.ASYS_SOCKTYPE_TRANSACT) {
					m_notify.debug(5, "[Incoming socket removed : %1] %2",
							Integer.toString(m_incoming.size()) + " / " + Integer.toString(m_maxbuf), 
							session.getSessionId().toString());
				} else {
					synchronized (m_dIncoming) {
						m_dIncoming.remove(session.getOtherEnd());
						DataSender ds = (DataSender) m_outgoing.get(session
								.getOtherEnd());
						if (ds != null) {
							ds.stop();
						}
					}
				}
				break;
			}

		} while (false);

	}

	@Override
	public void sent(Session session) {
		session.setState(0);
	}
}
