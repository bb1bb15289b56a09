package com.melrelix.util;

/**
 * A worker thread of an asysThreadPool: once started it calls work() over and over until the
 * pool terminates it. The pool counts how often the worker was handed out (getUsedCount);
 * the worker tells its state through setStatus (0 idle, 1 processing).
 */
public abstract class asysThreadWorker extends Thread
{
	private int m_processorID = 0;
	private int m_status = 0;
	private long m_usedCount = 0;
	/**
	 * This is volatile so the loop in run sees terminate() called from the pool's thread.
	 */
	private volatile boolean m_stop = false;

	public asysThreadWorker()
	{
	}

	public asysThreadWorker(int processorID)
	{
		m_processorID = processorID;
	}

	public void setWorkerName(String name)
	{
		setName(name);
	}

	public int getProcessorID()
	{
		return m_processorID;
	}

	public void setStatus(int status)
	{
		m_status = status;
	}

	public int getStatus()
	{
		return m_status;
	}

	public long getUsedCount()
	{
		return m_usedCount;
	}

	// One unit of work, called again as long as the worker runs
	public abstract void work();

	protected abstract void log(int level, String msg, String p1, String p2);

	public void run()
	{
		// The flag is checked only between calls. work() must return or be interrupted for the
		// worker to stop, and it is called again at once, with no pause.
		while (!m_stop)
			work();
	}

	// Counted each time the pool hands the worker out
	synchronized void used()
	{
		m_usedCount++;
	}

	// Ends the worker's loop; interrupt wakes it from a blocking select or wait
	void terminate()
	{
		m_stop = true;
		interrupt();
	}
}
