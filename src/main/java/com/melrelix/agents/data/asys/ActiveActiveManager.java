/*
 * Runs on its own thread and refreshes every cached admin collection in the shared environment,
 * once at start and then again after each wait of m_iterCheckActive seconds. stop sets the flag
 * and notifies the waiting thread, so the loop ends without waiting out the rest of the interval.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysAgentDbKernal;

/**
 * Periodically refreshes the cached admin definitions.  <BR>
 */
public class ActiveActiveManager implements Runnable
{
	private nativeMain m_env;
	private asysAgentDbKernal m_kernal;
	private String m_dbPool_Content;

	private boolean         m_terminate     = false;

	public ActiveActiveManager(asysAgentDbKernal kernal, nativeMain env, String dbPool)
	{
		m_kernal = kernal;
		m_env = env;
		m_dbPool_Content = dbPool;
	}

	public void run()
	{
		job();
		while (m_terminate == false)
		{
			waitTime();
			// Checked again after the wait so that a stop during the wait ends the loop without
			// one more refresh.
			if ( m_terminate == true) {
				break;
			}

			job();
		}
	}


	/**
	 * <p>
	 * refreshes the caches of archives, indexes, volumes, caches, domains, filters,
	 * field types and classes. <br>
	 * <br>
	 *
	 * @return 0
	 */
	public int job()
	{
		m_env.m_archives.setCache();
		m_env.m_openIndexs.setCache();
		m_env.m_volumes.setCache();
		m_env.m_caches.setCache();
		m_env.m_domains.setCache();
		m_env.m_filters.setCache();
		m_env.m_fieldTypes.setCache();
		m_env.m_eClasses.setCache();
		m_env.m_cclasses.setCache();

		m_kernal.m_shell.m_compLog.debug(3,"ActiveManager is processed","","");

		return 0;
	}

	private synchronized void waitTime()
	{
		// If m_iterCheckActive is 0, wait(0) has no timeout, so only stop or a spurious wake ends
		// it. An interrupt is swallowed, and job then simply runs early.
		try
		{ wait(asysAgentData.m_iterCheckActive * 1000L); }
		catch(Exception e)
		{ ; }
	}

	public synchronized void stop() // stop ActiveActiveManager
	{
		m_terminate = true;
		notify();
	}

}
