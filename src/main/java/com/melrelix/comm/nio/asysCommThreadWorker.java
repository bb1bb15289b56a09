/*
 * Abstract selector worker that reads from and writes to sessions. Other threads call
 * acceptConnection or sendOut, which queue the session under that list's lock and wake the
 * selector. Each work() pass first registers queued channels for reading and blocks in select. It
 * then hands each readable key's session, looked up through the observer, to receiveProcess, and
 * finally drains the send queue through sendProcess. Subclasses implement those two methods and
 * use getMessage and write to read exact-size messages and to write data, optionally with a length
 * prefix.
 */
package com.melrelix.comm.nio;

import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysThreadWorker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public abstract class asysCommThreadWorker extends asysThreadWorker {
	private Selector readSelector;
 	private int processorID = -1;
	private asysByteBufferPool bufferPool;

	private IWorkerObserver observer;

	/**
	 * Sessions waiting to be registered with readSelector. Guarded by its own monitor.
	 */
	private ArrayList<Session> incoming = new ArrayList<Session>();
	/**
	 * Sessions waiting for sendProcess. Guarded by its own monitor.
	 */
	private ArrayList<Session> sendConnections = new ArrayList<Session>();

	/*=========================================================================*/
	public asysCommThreadWorker(asysCommThreadWorker other) throws Exception {
		super(other.getProcessorID());
		bufferPool = other.getBufferPool();
		readSelector = Selector.open();
		observer = other.getObserver();
		this.setWorkerName("Receive Worker");
	}

	/*=========================================================================*/
	public asysCommThreadWorker(asysByteBufferPool bufferPool, int processorID)  throws Exception {
		super(processorID);
		this.bufferPool = bufferPool;
		readSelector = Selector.open();
		this.setWorkerName("Receive Worker");

	}

	/*=========================================================================*/
	public asysCommThreadWorker()  throws Exception {
		readSelector = Selector.open();
		this.setWorkerName("Receive Worker");
	}


	public void setObserver(IWorkerObserver observer) {
		this.observer = observer;
	}

	/**
	 * @return the observer
	 */
	public IWorkerObserver getObserver() {
		return observer;
	}

	/**
	 * @return the bufferPool
	 */
	public asysByteBufferPool getBufferPool() {
		return bufferPool;
	}

	/**
	 * @param bufferPool the bufferPool to set
	 */
	public void setBufferPool(asysByteBufferPool bufferPool) {
		this.bufferPool = bufferPool;
	}

	/**
	 * @return the readSelector
	 */
	public Selector getReadSelector() {
		return readSelector;
	}

	@Override
	public int getProcessorID() {
		return processorID;
	}


	/*=========================================================================*/
	public void acceptConnection(Session session) {
		synchronized (incoming) {
			incoming.add(session);
		}

		// Wakes a blocked select() so work() returns to registerNewChannels. Registration happens
		// on the worker thread because register blocks while another thread is inside select on
		// the same selector.
		readSelector.wakeup();
		this.log(5, "[%1] acceptConnection : %2",  this.getName(), session.getSessionId() + "");
	}

	/*=========================================================================*/
	protected void closeConnection(Session session, boolean callObserver) {

		// Any exception from the observer, the list removals or close is swallowed, so callers
		// carry on as if the session were closed.
		try {
			if (callObserver) {
				// The observer is told before the session leaves the queues and its channel
				// closes.
				observer.disconnected(session);
			}

			synchronized (incoming) {
				incoming.remove(session);
			}
			
			synchronized (sendConnections) {
				sendConnections.remove(session);
			}

			 // close the channel
			session.getSocketChannel().close();
		}
		catch(Exception ex) {
		}

	}


	/*=========================================================================*/
	@Override
	public void work() {
		try {
			registerNewChannels();		// Register any pending connections
			// Status 0 means waiting in select and 1 means processing; getDetails shows 1 as
			// "processing".
			setStatus(0);
			int keysReady = readSelector.select();		// Wait for activity
			setStatus(1);
			// select does not count keys that configureBlocking's selectNow has already selected.
			if (keysReady > 0 || !readSelector.selectedKeys().isEmpty()) {
				this.log(5, "[%1] acceptPendingRequests",  this.getName(), "" );
				acceptPendingRequests();  // process the incoming requests
			}

			// Sends are handled after reads, and the loop runs until the send queue is empty.
			Session session = getSession();
			while (session != null) {
				sendProcess(session);
				session = getSession();
			}

		}
		catch(Exception ex) {
				this.log(2, "[%1] " + ex.getMessage(),  this.getName(), "");
		}

	}

	/*=========================================================================*/
	protected void registerNewChannels() throws Exception {
		// The pending connections are taken under the lock acceptConnection takes.
		ArrayList<Session> pending;
		synchronized (incoming) {
			// The pending list is copied and cleared under the lock, so registration errors are
			// handled without holding it and acceptConnection never waits on them.
			pending = new ArrayList<Session>(incoming);
			incoming.clear();
		}
		Iterator itr = pending.iterator();			// Get iterator for pending connections
		while (itr.hasNext()) {
			Session session = (Session)itr.next();

			itr.remove();			 // Remove from pending list

			try {
				session.getSocketChannel().configureBlocking(false);
				// The StringBuffer attachment is replaced at once by the session id, which
				// acceptPendingRequests casts to Integer.
				SelectionKey key = session.getSocketChannel().register(readSelector, SelectionKey.OP_READ, new  StringBuffer());
				key.attach(session.getSessionId());
				session.setSelectionKey(key);

			}			
			catch(Exception ex) {
				// A failed registration closes the session and notifies the observer; the rest of
				// the batch is still registered.
				this.closeConnection(session, true);
				this.log(1, "[%1] " + ex.getMessage(),  this.getName(), "");
			}
		}
	}

	/*=========================================================================*/
	protected void configureBlocking(Session session, boolean bBlock) throws Exception {

		// false registers the channel exactly as registerNewChannels does. true cancels the key
		// and runs selectNow so the channel is deregistered, because a registered channel cannot
		// be switched to blocking mode.
		if (bBlock == false) {
			SocketChannel incomingChannel = session.getSocketChannel();
			incomingChannel.configureBlocking(false);  
			SelectionKey key = incomingChannel.register(readSelector, SelectionKey.OP_READ, new  StringBuffer());
			key.attach(session.getSessionId());
			session.setSelectionKey(key);
		}
		else {
			SelectionKey key = session.getSelectionKey();
			key.cancel();
			readSelector.selectNow();
			session.getSocketChannel().configureBlocking(true);
		}
	}


	/*=========================================================================*/
	protected InputStream getInputStream(Session session) throws Exception {
		// Reads from this stream need the channel in blocking mode; see configureBlocking.
		return session.getSocketChannel().socket().getInputStream();
	}

	/*=========================================================================*/
	protected void acceptPendingRequests() throws Exception {

		// get all keys
		Set<SelectionKey> selectedKeys = readSelector.selectedKeys();

		// Ends the recursion once the selected set is empty.
		if (selectedKeys.isEmpty())				// No keys, then quit  
			return;
	
		SelectionKey key = null;
		Iterator<SelectionKey> iterator = selectedKeys.iterator();

		// Only one key is taken per call, and it is removed from the selected set so it isn't
		// handled again. With 3 ready keys there are 4 calls, and the last one returns here.
		if (iterator.hasNext()) {
			key = iterator.next();
			iterator.remove();
		}
			
		// Keys that are invalid or not readable are skipped; the remaining selected keys are
		// still handled.
		if (key != null && key.isValid() && key.isReadable()) {
			// The session is found by the id attached at registration, and unknown ids are
			// skipped. An exception from receiveProcess stops this pass; unhandled keys stay in
			// the selected set for the next work() pass.
			Session session = observer.getSession((Integer) key.attachment());
			if (session != null)
				receiveProcess(session);
		}

		acceptPendingRequests();
	}


	/*=========================================================================*/
	protected byte[] getMessage(Session session, int size) throws Exception {
		ByteBuffer byteBuffer = null;
		SocketChannel incomingChannel = session.getSocketChannel();

		try {
			// get a buffer to read in
			byteBuffer = bufferPool.getMemoryBuffer(size);
			// The limit stops reads at exactly size bytes. If the pooled buffer is smaller than
			// size, limit throws and the catch closes the session.
			byteBuffer.limit(size);

			int bytesRead = 0;
			int nowRead = 0;
			int retry = 0;

			// Loops until size bytes have arrived. A read of 0 loops again at once, and retry only
			// counts those reads for the log; for size 100, reads of 60, 0 and 40 end the loop.
			while (byteBuffer.hasRemaining()) {
					nowRead = incomingChannel.read(byteBuffer);
					// End of stream closes the session with the observer notified and returns
					// null. Callers must treat null as a closed session.
					if (nowRead < 0) {
						this.log(5, "[%1] - getMessage (disconnected) => requested size :%2", this.getName(), "" + size);
						this.closeConnection(session, true);
						readSelector.wakeup();
						return null;
					}
					if (nowRead == 0) {
						this.log(5, "[%1] - getMessage (retrying) => %2", this.getName(), "" + retry);
						++retry;
					}
					bytesRead += nowRead;
			}

			// After the flip, position is 0 and limit is size, so message gets exactly the bytes
			// read.
			byteBuffer.flip();  // make buffer ready for read

			byte[] message = new byte[byteBuffer.remaining()];
			byteBuffer.get(message );
			byteBuffer.clear();  // and clear it
			return message;
		}
		catch(IOException ioe) {
			this.log(2, "%1 - " + ioe.getMessage(), "Receiver", "");
			closeConnection(session, true);
			return null;
		}
		catch(Exception ex) {
			this.log(2, "%1 - " + ex.getMessage(), "Receiver", "");
			closeConnection(session, true);
			return null;
		}
		finally {
			// The buffer goes back to the pool on every path, including the null returns.
			if (byteBuffer != null)
				bufferPool.releaseBuffer(byteBuffer);
		}

	}

	/*=========================================================================*/
	protected abstract void receiveProcess(Session session) throws Exception;

	/*=========================================================================*/
	protected void write(Session session, byte[] data, boolean bLength) throws Exception {
		ByteBuffer byteBuffer = null;

		try {
			// For 42 bytes of data the prefix is "42" plus six spaces, and the buffer holds 50
			// bytes.
			if (bLength) {
				// prefix the data with its length, padded to 8 characters
				Integer iLen = new Integer(data.length);
				String sLen = iLen.toString();

				StringBuffer sbLen = new StringBuffer(sLen);
				for(int i = sLen.length(); i < 8; ++i) 
					sbLen.append(" ");
				sLen = sbLen.toString();

				byteBuffer = bufferPool.getMemoryBuffer(iLen.intValue() + 8);

				byteBuffer.put(sLen.getBytes());
			}
			else {
				byteBuffer = bufferPool.getMemoryBuffer(data.length);	
			}

			byteBuffer.put(data);  

			// make buffer ready for writing
			byteBuffer.flip();

			// Write out to the channel
			while (byteBuffer.hasRemaining())
				session.getSocketChannel().write(byteBuffer);

			byteBuffer.rewind();

			// Called only after the whole buffer has been written.
			observer.sent(session);
		}
		catch(IOException e) {
			// An IOException closes the session, notifies the observer and is rethrown. Other
			// exceptions propagate without closing the session.
			byteBuffer.clear();  // and clear it
			closeConnection(session, true);
			throw e;
		}
		finally {
			if (byteBuffer != null)
				bufferPool.releaseBuffer(byteBuffer);
		}
	}

	/*=========================================================================*/
	public void sendOut(Session session) {
		synchronized (sendConnections) {
			// notify and wakeup both run under the lock, so the session is queued before the
			// selector returns and work() drains it.
			sendConnections.add(session);
			sendConnections.notify();
			readSelector.wakeup();
			this.log(5, "[%1] sendOut",  this.getProcessorID() + "", "" );
		}
	}

	/*=========================================================================*/
	private Session  getSession() {
		synchronized (sendConnections) {
			// Sends are taken first in, first out, one per call.
			if (!(sendConnections.isEmpty())) {
				Session session = sendConnections.remove(0);
				return session;
			}
		}
		return null;
	}


	/*=========================================================================*/
	protected  abstract void sendProcess(Session session);

	/*=========================================================================*/
	public void getDetails(asysParmVector  d) {
		// Columns: worker name, state, used count, sessions waiting for registration, and sessions
		// waiting to send.
		String state = "idle";
		if (this.getStatus() == 1)
			state = "processing";

		d.setValues(this.getName(), state, Long.toString(this.getUsedCount()), Integer.toString(incoming.size()), Integer.toString(sendConnections.size()));


	}


}
