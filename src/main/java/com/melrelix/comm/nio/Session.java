package com.melrelix.comm.nio;

import com.melrelix.base.asysParmVector;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Per-connection state and traffic counters shared between the worker threads and detail
 * reporting.
 */
public class Session {
	public static final int ASYS_SOCKTYPE_TRANSACT 		= 1;
	public static final int ASYS_SOCKTYPE_INCOMING		= 2;

	private int sockType = ASYS_SOCKTYPE_TRANSACT;
	private Integer sessionId;
	private SocketChannel socketChannel;
	private SelectionKey selectionKey;
	private String otherEnd;
	private long lastUse = 0;
	private int state = 0;
	private String lastError;
	private boolean closed = false;

	/**
	 * Counters are public and updated without locking, so the detail methods may read values that
	 * are mid-update from another thread.
	 */
	public long totalSent = 0;
	public long totalReceived = 0;
	public long totalFilesSent = 0;
	public long totalFilesReceived = 0;
	private Object currentData = null;

	public Session(Integer id, SocketChannel channel) {
		sessionId = id;
		socketChannel = channel;
	}
	
	/**
	 * @return the closed
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * @param closed the closed to set
	 */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * @return the selectionKey
	 */
	public SelectionKey getSelectionKey() {
		return selectionKey;
	}

	/**
	 * @param selectionKey the selectionKey to set
	 */
	public void setSelectionKey(SelectionKey selectionKey) {
		this.selectionKey = selectionKey;
	}

	/**
	 * @return the sockType
	 */
	public int getSockType() {
		return sockType;
	}
	/**
	 * @param sockType the sockType to set
	 */
	public void setSockType(int sockType) {
		this.sockType = sockType;
	}
	
	/**
	 * @return the sessionId
	 */
	public Integer getSessionId() {
		return sessionId;
	}
	
	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(Integer sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the socketChannel
	 */
	public SocketChannel getSocketChannel() {
		return socketChannel;
	}

	/**
	 * @param socketChannel the socketChannel to set
	 */
	public void setSocketChannel(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
	}

	/**
	 * @return the otherEnd
	 */
	public String getOtherEnd() {
		return otherEnd;
	}
	
	/**
	 * @param otherEnd the otherEnd to set
	 */
	public void setOtherEnd(String otherEnd) {
		this.otherEnd = otherEnd;
	}

	/**
	 * @return the currentData
	 */
	public Object getCurrentData() {
		return currentData;
	}

	/**
	 * @param currentData the currentData to set
	 */
	public void setCurrentData(Object currentData) {
		this.currentData = currentData;
	}

	/**
	 * @return the lastUse
	 */
	public long getLastUse() {
		return lastUse;
	}
	
	/**
	 * @param lastUse the lastUse to set
	 */
	public void setLastUse(long lastUse) {
		this.lastUse = lastUse;
	}
	
	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}
	
	/**
	 * @param state the state to set
	 */
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * @return the lastError
	 */
	public String getLastError() {
		return lastError;
	}
	
	/**
	 * @param lastError the lastError to set
	 */
	public void setLastError(String lastError) {
		this.lastError = lastError;
	}
	
	/**
	 * @return the totalSent
	 */
	public long getTotalSent() {
		return totalSent;
	}
	
	/**
	 * @param totalSent the amount to add to totalSent
	 */
	public void addTotalSent(long totalSent) {
		this.totalSent += totalSent;
	}
	
	/**
	 * @return the totalReceived
	 */
	public long getTotalReceived() {
		return totalReceived;
	}
	
	/**
	 * @param totalReceived the amount to add to totalReceived
	 */
	public void addTotalReceived(long totalReceived) {
		this.totalReceived += totalReceived;
	}
	
	/**
	 * @return the totalFilesSent
	 */
	public long getTotalFilesSent() {
		return totalFilesSent;
	}
	
	/**
	 * Increments totalFilesSent by one
	 */
	public void addTotalFilesSent() {
		totalFilesSent++;
	}


	/**
	 * @param totalFilesSent the amount to add to totalFilesSent
	 */
	public void addTotalFilesSent(long totalFilesSent) {
		this.totalFilesSent += totalFilesSent;
	}

	/**
	 * @return the totalFilesReceived
	 */
	public long getTotalFilesReceived() {
		return totalFilesReceived;
	}
	
	/**
	 * Increments totalFilesReceived by one
	 */
	public void addTotalFilesReceived() {
		this.totalFilesReceived++;
	}
	
	/**
	 * @param totalFilesReceived the amount to add to totalFilesReceived
	 */
	public void addTotalFilesReceived(long totalFilesReceived) {
		this.totalFilesReceived += totalFilesReceived;
	}


/*=========================================================================*/
	public synchronized void getSessionDetails(asysParmVector  d) {

		// A null channel is reported as closing, with dashes in place of the counters.
		if (getSocketChannel() != null) {
			String state = "waiting";
			// State 1 is shown as waiting on a response; every other state value is shown as
			// waiting.
			if (getState() == 1)
				state = "wait response";
			// Seven values here versus six in the closing row; getSessionId must be non-null on
			// this path.
			d.setValues(getOtherEnd(), state, Long.toString(getTotalReceived()), Long.toString(getTotalSent())
						, Long.toString(getTotalFilesReceived()), Long.toString(getTotalFilesSent())
						, getSessionId().toString());
		}
		else {
			d.setValues(getOtherEnd(), "closing", "-", "-", "-", "-");
		}
	}

/*=========================================================================*/
	public synchronized void getIncomingDetails(asysParmVector d) {
		if (getSocketChannel() != null)
			d.setValues(Long.toString(getTotalReceived()), Long.toString(getTotalFilesReceived()));
		else
			d.setValues("-","-");
	}



}
