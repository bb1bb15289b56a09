/*
 * Hands sessions to pooled comm workers. Each dispatch method borrows a worker with getThread,
 * passes it the session, and returns the worker in a finally block, so a worker is released even
 * when the hand-off throws. acceptConnection and sendOut only queue work and wake the worker's
 * selector, so each borrow is short. Logging goes to the object given to setNotify, which must be
 * set before anything logs.
 */
package com.melrelix.comm.nio;

import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.comm.asysTransactInIF;
import com.melrelix.util.asysThreadPool;

import java.util.ArrayList;

public class asysCommThreadPool<T extends asysCommThreadWorker> extends asysThreadPool<T> {
	private asysByteBufferPool bufferPool = null;
	private asysTransactInIF m_notify = null;

	/*=========================================================================*/
	public void setNotify(asysTransactInIF notify) {
		m_notify = notify;
	}

	/*=========================================================================*/
	public asysCommThreadPool(asysByteBufferPool bufferPool, int poolSize, int maxPoolSize) throws Exception {  
		super(poolSize, maxPoolSize);
		this.bufferPool = bufferPool;
	}

 	/*=========================================================================*/
	@Override
	public void initialize(T handler) throws Exception {
		super.initialize(handler);
	}

	/*=========================================================================*/
	public boolean dispatchConnection(Session session) throws InterruptedException {
		// Stays null if getThread throws, which lets the finally block skip the release.
		T worker = null;

		try { 
			worker = getThread();
			worker.acceptConnection(session);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			// Failures are printed and reported as false, and the exception is not rethrown.
			return false;
		}
		finally {
			if (worker != null)
				releaseThread(worker);
		}

		return true;
	}

	/*=========================================================================*/
	public boolean sendOut(Session session) {
		T worker = null;

		try {
			worker = getThread();
			worker.sendOut(session);
		}
		catch(Exception ex) {
			ex.printStackTrace(); 
			return false;
		}
		finally {
			if (worker != null)
				releaseThread(worker);
		}


		return true;
	}

	/*=========================================================================*/
	public void requestClose(Session session) {
		T worker = null;

		try {
			worker = getThread();
			// false closes the channel without calling the observer's disconnected.
			worker.closeConnection(session, false);
		}
		catch(Exception ex) {
			ex.printStackTrace(); 
			return ;
		}
		finally {
			if (worker != null)
				releaseThread(worker);
		}
	}




	/*=========================================================================*/
	public synchronized void getDetails(asysParmList  details) {
		asysParmVector row = new asysParmVector();
		// Header row: pool name, maximum pool size, current pool size and total.
		row.setValues("ReceiverPool", Integer.toString(getMaxPoolSize()), Integer.toString(getPoolSize()), Integer.toString(getTotal()));
		details.add(row);

		// The loop runs over a clone of the queue, so changes to the pool's queue made during the
		// loop don't disturb it.
		ArrayList<T> queue = (ArrayList<T>)getQueue().clone();
		for (T t  : queue) {
			row = new asysParmVector();
			t.getDetails(row);
			details.add(row);
		}
	}

	/*=========================================================================*/
	@Override
	protected void log(int level, String message, String parm1, String parm2) {
		// m_notify is null until setNotify is called.
		m_notify.debug(level, message, parm1, parm2);
	}


}
