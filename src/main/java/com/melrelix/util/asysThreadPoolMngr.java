package com.melrelix.util;

import java.util.LinkedList;

/**
 * A fixed pool of worker threads. execute() hands a Runnable to an idle worker and blocks
 * while every worker is busy, so at most n Runnables are in flight.
 */
public class asysThreadPoolMngr {

	private LinkedList	m_idle		= new LinkedList();	// idle workers
	private Worker[]	m_workers	= null;
	private int			m_alive		= 0;
	private int			m_failed	= 0;
	private int			m_busy		= 0;
	private boolean		m_stop		= false;

	public asysThreadPoolMngr(int n) {
		if (n < 1) n = 1;
		m_workers = new Worker[n];
		for (int i = 0; i < n; i++) {
			m_workers[i] = new Worker("asysThreadPoolWorker-" + i);
			m_alive++;
			m_idle.add(m_workers[i]);
			m_workers[i].start();
			}
	}

	/**
	 * Waits until a worker is free, then hands it the Runnable.
	 */
	public void execute(Runnable r) throws InterruptedException {
		Worker w = null;
		synchronized (this) {
			while (m_idle.isEmpty()) {
				// With no live worker left, nothing would ever call done, so waiting here would
				// never end.
				if (m_stop || m_alive == 0) throw new InterruptedException("thread pool stopped");
				wait();
				}
			// Idle workers can remain after a stop request; they must not take new work.
			if (m_stop) throw new InterruptedException("thread pool stopped");
			w = (Worker) m_idle.removeFirst();
			m_busy++;
			}
		// This is called outside the pool lock, so a worker calling done() cannot block on a
		// caller that holds it.
		w.process(r);
	}

	/**
	 * [0] live workers, [1] failed workers, [2] busy workers
	 */
	public synchronized int[] threadsInfo() {
		return new int[] { m_alive, m_failed, m_busy };
	}

	/**
	 * Asks every worker to stop once its current Runnable ends; idle workers stop at once.
	 */
	public void stopRequestAllWorkers() {
		synchronized (this) {
			m_stop = true;
			notifyAll();
			}
		for (int i = 0; i < m_workers.length; i++) m_workers[i].stopRequest();
	}

	private synchronized void done(Worker w) {
		m_busy--;
		// After a stop, a finished worker is not put back as idle, so execute cannot hand it a new
		// Runnable.
		if (!m_stop) m_idle.add(w);
		notifyAll();
	}

	private synchronized void died(Worker w, boolean failed, boolean busy) {
		m_idle.remove(w);
		if (busy) m_busy--;
		m_alive--;
		if (failed) m_failed++;
		notifyAll();
	}

	private class Worker extends Thread {
		private Runnable m_task = null;
		private boolean  m_stopReq = false;

		Worker(String name) {
			super(name);
			setDaemon(true);
		}

		synchronized void process(Runnable r) {
			m_task = r;
			notifyAll();
		}

		synchronized void stopRequest() {
			m_stopReq = true;
			notifyAll();
			// Interrupt ends a wait in run through InterruptedException. A Runnable still running
			// sees the interrupt too.
			interrupt();
		}

		public void run() {
			boolean failed = false;
			boolean busy = false;
			try {
				while (true) {
					Runnable r = null;
					synchronized (this) {
						while (m_task == null && !m_stopReq) wait();
						// Woken with no task means a stop was requested. A task handed over before
						// the stop still runs first.
						if (m_task == null) break;
						r = m_task;
						}
					busy = true;
					// Exceptions from a task are swallowed so the worker keeps serving. An Error
					// ends the worker and counts it as failed.
					try {
						r.run();
						}
					catch (Exception e) {
						}
					synchronized (this) {
						m_task = null;
						}
					busy = false;
					done(this);
					}
				}
			catch (InterruptedException x) {
				}
			catch (Throwable e) {
				failed = true;
				}
			// busy tells died to take back this worker's count in m_busy when it dies during a
			// task.
			died(this, failed, busy);
		}
	}
}
