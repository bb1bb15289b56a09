package com.melrelix.util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * A pool of running worker threads made from a prototype through the workers' copy constructor
 * (a constructor taking the prototype's own class). initialize starts poolSize workers; when
 * none is free, getThread starts another while there are fewer than maxPoolSize, else waits for
 * a release (setWait(true)) or hands out a busy worker (setWait(false)).
 */
public class asysThreadPool<T extends asysThreadWorker>
{
	private int m_poolSize;
	private int m_maxPoolSize;
	private boolean m_wait = true;
	private boolean m_terminated = false;
	private T m_prototype = null;
	private ArrayList<T> m_queue = new ArrayList<T>(); // free workers
	private ArrayList<T> m_all = new ArrayList<T>(); // every worker started

	public asysThreadPool(int poolSize, int maxPoolSize) throws Exception
	{
		if (poolSize < 1 || maxPoolSize < poolSize)
			throw new Exception("Invalid thread pool size " + poolSize + "/" + maxPoolSize);
		m_poolSize = poolSize;
		m_maxPoolSize = maxPoolSize;
	}

	public synchronized void initialize(T prototype) throws Exception
	{
		m_prototype = prototype;
		for (int i=0; i<m_poolSize; i++)
			m_queue.add(newWorker());
	}

	private T newWorker() throws Exception
	{
		// This finds only a public constructor whose single parameter is exactly the prototype's
		// runtime class. Without one, NoSuchMethodException leaves initialize or getThread.
		Constructor c = m_prototype.getClass().getConstructor(m_prototype.getClass());
		T worker = (T)c.newInstance(m_prototype);
		m_all.add(worker);
		worker.start();
		log(5, "Worker %1 started (%2)", worker.getName(), Integer.toString(m_all.size()));
		return worker;
	}

	public synchronized T getThread() throws Exception
	{
		// This loops rather than waiting once. notifyAll wakes every waiter, and another caller
		// may take the released worker first. After terminate the loop ends and null is returned.
		while (m_queue.isEmpty() && !m_terminated)
		{
			if (m_all.size() < m_maxPoolSize)
				m_queue.add(newWorker());
			else if (m_wait)
				wait();
			else
				return m_all.get(0);
		}
		if (m_terminated)
			return null;
		T worker = m_queue.remove(0);
		worker.used();
		return worker;
	}

	public synchronized void releaseThread(T worker)
	{
		// A second release of the same worker is ignored, so no worker is queued twice and handed
		// out to two callers.
		if (m_terminated || m_queue.contains(worker))
			return;
		m_queue.add(worker);
		notifyAll();
	}

	public int getMaxPoolSize()
	{
		return m_maxPoolSize;
	}

	public int getPoolSize()
	{
		return m_poolSize;
	}

	// The number of workers started
	public synchronized int getTotal()
	{
		return m_all.size();
	}

	// The free workers
	public ArrayList<T> getQueue()
	{
		// This is the pool's own list, read and changed without the pool's lock.
		return m_queue;
	}

	public void setWait(boolean wait)
	{
		m_wait = wait;
	}

	// pool size, max pool size, workers started, workers free
	public synchronized int[] getStatus()
	{
		return new int[] { m_poolSize, m_maxPoolSize, m_all.size(), m_queue.size() };
	}

	public synchronized void terminate()
	{
		m_terminated = true;
		for (int i=0; i<m_all.size(); i++)
			m_all.get(i).terminate();
		m_all.clear();
		m_queue.clear();
		notifyAll();
	}

	protected void log(int level, String message, String parm1, String parm2)
	{
	}
}
