/*
 * Queues archive transactions in arrival order and hands each one to a free media thread from the
 * scheduler's pool, or rejects it when no pool can take its command. newTrans and processDone both
 * end in dispatch, which scans the queue from the oldest entry. Both are synchronized on the
 * scheduler, as is checkTimeout, so queue changes never overlap. initialize reads QTIMEOUT,
 * ITERATIONOP and RSTIME and may start a timeout checker and two periodic workers. terminate stops
 * those workers and answers whatever is still queued.
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysTransact;

import java.util.Hashtable;
import java.util.Vector;

/////////////////////////////////////////////////////////////////////////
///	Archive scheduling Class.	
////////////////////////////////////////////////////////////////////////
public class asysAgentArSchedFifo extends asysAgentArSched
{
	private Vector m_waiting = new Vector(); // Wait queue
	/**
	 * Queue time in whole seconds for the entry at the same index of m_waiting. It is filled only
	 * while a timeout thread exists, so without a timeout it stays empty and is never indexed.
	 */
	private Vector m_waitStart = new Vector();
	/**
	 * Set from QTIMEOUT. A queued request is aborted once it has waited more than this many
	 * seconds. A value of zero or less starts no timeout thread.
	 */
	private int m_timeout; // Seconds
	private timeoutThread m_thread = null; // Timeout thread

        /**
         * Each worker's stop sets its flag and wakes it, so the worker leaves its loop at once
         * instead of waiting out its full interval. Queued requests each get a 504 reply.
         */
        protected synchronized void terminate()
	{
		if (m_thread != null) {
			m_thread.stop();
			m_thread = null;
		}
                
                if (m_itThread!=null)
                {
                  m_itThread.stop();
                  m_itThread = null;
                }
                
                if (m_vbThread!=null)
                {
                  m_vbThread.stop();
                  m_vbThread = null;
                }
 
		// Send error to all waiting commands
		for (int i=0; i<m_waiting.size(); i++) {
			asysTransact t = (asysTransact)m_waiting.elementAt(i);
			m_parent.respond(t, 3, 504,
				"The server was stopped while the transaction was in a queue waiting to be processed.");
		}
                
                stopThreads();
        }
        
        /**
         * Seconds value passed to callIteraterOp and callVerboseOp on each periodic run. It stays
         * 60 unless RSTIME parses as an integer.
         */
        private int m_rstime = 60; // Seconds
        private int m_itertime = 60; // Seconds between iteration/verbose runs
        private iteraterThread m_itThread = null;
        private verboseThread  m_vbThread = null;
        
	/**
	 * Every setting is optional, and a value that fails to parse is ignored and leaves its
	 * default. For example, QTIMEOUT=30 starts the timeout checker, while QTIMEOUT=0 or a
	 * non-numeric value leaves no timeout and no wait-start bookkeeping.
	 */
	protected void initialize(Hashtable parms)
	{
		String s = (String)parms.get("QTIMEOUT");
		if (s != null && s.length() > 0) {
			try {
				m_timeout = Integer.parseInt(s);
				if (m_timeout > 0) {
					m_thread = new timeoutThread();
					Thread t = new Thread(m_thread, "ArcSchedTimeout");
					t.start();
				}
			} catch (Exception e) {
			}
		}
                
                s = (String)parms.get("ITERATIONOP");
                if (s!=null && s.length()>0)
                {
                  try 
                    {
                        m_itertime = Integer.parseInt(s);
                        // One ITERATIONOP value drives both workers, and each waits this many
                        // seconds between calls.
                        if (m_itertime > 0)
                        {
                            m_itThread = new iteraterThread();
                            Thread t = new Thread(m_itThread, "ArcSchedIterater");
                            t.start();

                            m_vbThread = new verboseThread();
                            Thread v = new Thread(m_vbThread, "ArcSchedVerbose");
                            v.start();
                        }
                    } catch (Exception e) {
                    }
                }
                
                s = (String)parms.get("RSTIME");
                if (s != null && s.length() > 0) {
                    try {
                            m_rstime = Integer.parseInt(s);
                    } catch (Exception e) {
                    }
                }
                
	} // initialize

	
	/**
	 * Appends at the tail and records the arrival second when timeouts are active, which keeps
	 * m_waitStart aligned with m_waiting. It then tries to dispatch at once.
	 */
	public synchronized void newTrans(asysTransact t)
	{
		m_waiting.addElement(t);
                if (m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0) asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentArSchedFifo","[" + m_parent.m_name + "] newTrans(),Q_wait:" + m_waiting.size());

		if (m_thread != null) {
			int secs = (int)((asysAgent.getCurrentTimeMillis() / 1000));
			m_waitStart.addElement(new Integer(secs));
		}
		dispatch();
	}

	/**
	 * Called when media thread m finishes. The thread is returned to the pool first, so the
	 * dispatch that follows can give it the next suitable waiting request.
	 */
	public synchronized void processDone(asysAgentArMedia m)
	{
		setThreadAvail(m);
		dispatch();
	}

	/**
	 * Not synchronized itself; it relies on newTrans or processDone holding the lock. Each pass
	 * acts on at most one entry, the oldest that either gets a free thread or is rejected, then
	 * recurses to rescan from the head. It ends when a pass changes nothing. An entry with no free
	 * thread and an empty sb is kept in place, so a later request can overtake it.
	 */
	private void dispatch()
	{
		// Try to dispatch waiting reqs
		boolean didOne = false;
		
		// Filled by getAvailThread. Text present after a null result is quoted in the 536
		// rejection as the operations that are available.
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<m_waiting.size(); i++) {
			asysTransact t = (asysTransact)m_waiting.elementAt(i);
			asysAgentArMedia m = getAvailThread(t.m_cmd, sb);
			if (m != null) {
				m_waiting.removeElementAt(i);
				if (m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0) asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentArSchedFifo","[" + m_parent.m_name + "] dispatch(),Q_wait:" + m_waiting.size());

				// Removing the same index keeps the two queues aligned.
				if (m_thread != null)
					m_waitStart.removeElementAt(i);
				m.process(t);
				didOne = true;
				break;
			} else if (sb.length() > 0) {
				// No thread handles this command: reject it
				m_waiting.removeElementAt(i);
				if (m_thread != null)
					m_waitStart.removeElementAt(i);
				if (m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0) asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentArSchedFifo","[" + m_parent.m_name + "] dispatch(),Q_wait:" + m_waiting.size() + ",[536] error");

				didOne = true;
				// A single-file request carries an asysParmFile whose key is named in the message.
				// Any other payload lands in the catch and gets the batch wording instead.
				try {
					asysParmFile pf = (asysParmFile) t.m_data;
					m_parent.respond(t, 3, 536,
						"Invalid operation request (%1).", "Only '"+sb.toString()+
						"' available, ["+t.m_cmd+"] command fail for "+pf.m_key);
				}
				catch (ClassCastException cce) {
									m_parent.respond(t, 3, 536,
						"Invalid operation request (%1).", "Only '"+sb.toString()+
						"' available, ["+t.m_cmd+"] command fail in batch operation.");
				}
				break;
			}
		}
		if (didOne) dispatch();	// Recursive
	}

	
	/**
	 * Runs on the timeout thread about every 5 seconds and takes the scheduler lock. The
	 * comparison is strict: with QTIMEOUT=30, a request queued at second 1000 survives a check at
	 * 1030 and is aborted with 529 at 1031 or later. After each removal the scan restarts from the
	 * head, so cnt counts every request aborted in this call.
	 */
	private synchronized void checkTimeout()
	{
		// Check for timeouts
		int current = (int)((asysAgent.getCurrentTimeMillis() / 1000));
		boolean didOne = true;
		int cnt = 0;
		while (didOne) {
			didOne = false;
			for (int i=0; i<m_waiting.size(); i++) {
				Integer startWait = (Integer)m_waitStart.elementAt(i);
				if ((current - startWait.intValue()) > m_timeout) {
					asysTransact t = (asysTransact)m_waiting.elementAt(i);
					m_parent.respond(t, 3, 529,
						"The archive request was queued longer than the timeout time and was aborted.");
					m_waiting.removeElementAt(i);
					m_waitStart.removeElementAt(i);
					cnt++;
					didOne = true;
					break;
				}
			}
		}
		if (m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0) asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentArSchedFifo","[" + m_parent.m_name + "] checkTimeout(),Q_wait:" + m_waiting.size()+ ",removed:"+cnt);
	}

	
	/**
	 * Wakes every 5 seconds to run checkTimeout until stop is called. It waits on its own monitor
	 * rather than the scheduler's, and stop notifies that same monitor to wake it.
	 */
	class timeoutThread implements Runnable
	{
		private boolean m_terminate = false;
		public void run()
		{
			while (!m_terminate) {
				waitTime();
				if (!m_terminate) {
					checkTimeout();
				}
			}
		}
		private synchronized void waitTime()
		{
			try {
				wait(5000);
			} catch (Exception e) {
			}
		}
		public synchronized void stop()
		{
			m_terminate = true;
			notify();
		}
	}

        /**
         * Calls callIteraterOp with the RSTIME value after each full ITERATIONOP interval. The
         * interval is multiplied as a long, so 120 gives a 120000 ms wait.
         */
        class iteraterThread implements Runnable
	{
		private boolean m_terminate = false;
		public void run()
		{
			while (!m_terminate) {
				waitTime();
				if (!m_terminate) {
                                        callIteraterOp(m_rstime);
                                }
			}
		}
		private synchronized void waitTime()
		{
			try {
				wait(m_itertime*1000L);
			} catch (Exception e) {
			}
		}
		public synchronized void stop()
		{
			m_terminate = true;
			notify();
		}
	}
        
      /**
       * Uses the same timing as the iteration worker but calls callVerboseOp.
       */
      class verboseThread implements Runnable
	{
		private boolean m_terminate = false;
		public void run()
		{
			while (!m_terminate) {
				waitTime();
				if (!m_terminate) {
                                        callVerboseOp(m_rstime);
				}
			}
		}
		private synchronized void waitTime()
		{
			try {
				wait(m_itertime*1000L);
			} catch (Exception e) {
			}
		}
		public synchronized void stop()
		{
			m_terminate = true;
			notify();
		}
	}

}
