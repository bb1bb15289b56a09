/*
 * Collects transfer progress counters through its setters and, on each sendEvent call, packs them
 * with the last error message into a new asysSnooperEvent. That event goes to every
 * asysSnooperListenerIF registered at that moment, in the order they were added.
 */
package com.melrelix.comm;

import com.melrelix.apis.asysSnooperEvent;
import com.melrelix.apis.asysSnooperListenerIF;

import javax.swing.event.EventListenerList;

public class asysTransmitSnooper {

	// Description   : Add a listener to receive events
	// --------------------------------------------------------------------------
	private EventListenerList m_eventList = new EventListenerList();
	public void addSnooperListener(asysSnooperListenerIF listener) {
		m_eventList.add(asysSnooperListenerIF.class, listener);
	}

	// Description   : Sends a snooper event to any listeners
	// --------------------------------------------------------------------------
	protected void fireSnooperEvent(asysSnooperEvent e) {
		// getListenerList returns alternating class and listener entries, and the instanceof test
		// skips the class entries. A listener added twice is therefore called twice.
		Object[] list = m_eventList.getListenerList();
		for(int i = 0; i < list.length; i++)
			if(list[i] instanceof asysSnooperListenerIF) {
				((asysSnooperListenerIF)list[i]).snooperChanged(e);
		}
	}
	 //--------------------------------------------------------------------
	// Name          : removeSnooperListener
	// Description   : Remove listener from event list
   //--------------------------------------------------------------------
   public void removeSnooperListener(asysSnooperListenerIF listener) {
		// Removes a single matching registration, so a listener added twice stays registered once.
		m_eventList.remove(asysSnooperListenerIF.class, listener);
   }


	// Description   : Set
	// --------------------------------------------------------------------------
	private long 	m_totalSize		= 0;
	private int 	m_fileCount		= 0;
	private long 	m_byteCount		= 0;
	private int 	m_totalFiles	= 0;
	/**
	 * Starts empty, so sendEvent passes null only if setLastError(null) was called.
	 */
	private String m_lastErrorMsg	= "";
	public void setByteCount(long byteCount) 	{ m_byteCount = byteCount; }
	public void setFileCount(int fileCount) 	{ m_fileCount = fileCount; }
	public void setSize(long totalSize)			{ m_totalSize = totalSize; }
	public void setTotalFiles(int totalFiles) { m_totalFiles = totalFiles; }
	public void setLastError(String msg) 		{ m_lastErrorMsg = msg; }


	// -----------------------------------------------------------
	// Name          : sendEvent
	// Description   : Fire the event to any listeners
	// -----------------------------------------------------------
   public void sendEvent() {
   	// The values are copied into a new event on every call, so later setter calls don't change
   	// events already sent. Totals come before the running counts: total files, file count, total
   	// size, byte count.
   	asysSnooperEvent e = new asysSnooperEvent(m_totalFiles, m_fileCount, m_totalSize, m_byteCount);
   	e.setLastError(m_lastErrorMsg);
   	fireSnooperEvent(e);
   }

}
