/*
 * Manages worklist queues for a process agent: it stores the process-definition details it
 * receives, answers worklist requests from external clients and internal transactions, and keeps
 * idle queue handlers in a cache. Each active queue is a worklist with its own thread, fed through
 * putTrans into two vectors that its run loop drains. Cached handlers in m_ZQueues have updates
 * applied directly on the caller's thread. A get request reuses a matching active worklist, else
 * revives a cached handler, else builds one from m_procDetails; a close request drains and stops
 * the thread and moves its handler to the cache.
 */
package com.melrelix.agents.process;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Hashtable;
import java.util.Vector;

public class asysAgentProcQueueMngr extends procBase
{
	/**
	 * Queue type codes: a queue for a named activity handler, or a queue for the requesting user,
	 * whose handler key is replaced by the transaction's user.
	 */
	static public final String QUEUEHANDLER = "1";
	static public final String QUEUEUSER = "2";

	/**
	 * Each SETQUEUEDETAILS transaction is appended here; new handlers take their sources from
	 * these entries.
	 */
	private Vector m_procDetails = new Vector();
	private Vector m_queues = new Vector();
	/**
	 * Idle handlers kept for reuse, matched on type, handler, sort and filter; addZQueue holds the
	 * size to m_maxZQueues.
	 */
	private Vector m_ZQueues = new Vector();
	/**
	 * When the cache reaches this size, addZQueue evicts the least recently touched handler.
	 */
	private int m_maxZQueues = 50;

	//*************************************************************************
	// procBase methods
	//*************************************************************************

	public void initialize()
	{
		m_env.procReady (this);
	}

	public void start()
	{
	}

	public void handleRequest (trans tr)
	{
		transInternal tri = (transInternal) tr;

		switch (tri.m_cmd)
		{
		case transInternal.SETQUEUEDETAILS:
			// The details are stored before the fan-out so queues built later from m_procDetails
			// include this definition.
			m_procDetails.addElement (tri);
			addSourceToExisting ((transInternalQueue) tri);
			break;
		case transInternal.NEWACTNOTIFY:
		case transInternal.REMACTNOTIFY:
		case transInternal.PROCINSTNOTIFY:
		case transInternal.PROCINSTPRINOTIFY:
			{
				transInternalQueue trq = (transInternalQueue) tri;

				// Active worklists only get the transaction queued, and their own thread applies
				// it; cached handlers below have no thread, so they are updated inline.
				for (int i = 0; i < m_queues.size(); i++)
				{
					worklist wl = (worklist) m_queues.elementAt(i);
	
					if (wl.m_handler.isSource (trq.m_defId,trq.m_rev))	
						wl.putTrans (trq);
				}
				for (int i = 0; i < m_ZQueues.size(); i++)
				{
					QueueHandler h = (QueueHandler) m_ZQueues.elementAt(i);

					if (h.isSource (trq.m_defId,trq.m_rev))
					{
						switch (tri.m_cmd)
						{
						case transInternal.NEWACTNOTIFY:
							h.newActs (trq.m_defId, trq.m_rev, trq.m_acts);
							break;
						case transInternal.REMACTNOTIFY:
							h.remActs (trq.m_defId, trq.m_rev, trq.m_acts);
							break;
						case transInternal.PROCINSTNOTIFY:
							h.procInstDescr (trq.m_defId, trq.m_rev, trq.m_procInstId, trq.m_newDescr);
							break;
						case transInternal.PROCINSTPRINOTIFY:
							h.procInstPri (trq.m_defId, trq.m_rev, trq.m_procInstId, trq.m_newPri);
							break;
						}
					}
				}
			}
			break;
		case transInternal.GETQUEUEWORK:
			handleGetWorkList (tri);
			break;
		case transInternal.CLOSEQUEUE:
			handleCloseWorkList (tri);
			break;
		// Source removal follows the same split: queued for active worklists, applied directly to
		// cached handlers.
		case transInternal.REMQUEUEDETAILS:
			{
				transInternalQueue trq = (transInternalQueue) tri;

				for (int i = 0; i < m_queues.size(); i++)
				{
					worklist wl = (worklist) m_queues.elementAt(i);

					if (wl.m_handler.isSource (trq.m_defId,trq.m_rev))
						wl.putTrans (trq);
				}

				for (int i = 0; i < m_ZQueues.size(); i++)
				{
					QueueHandler h = (QueueHandler) m_ZQueues.elementAt(i);

					if (h.isSource (trq.m_defId,trq.m_rev))
						h.removeSource (trq.m_defId, trq.m_rev);
				}
			}
			break;
		default:
			super.handleRequest (tr);
			break;
		}
	}

	public void handleResponse (trans tr)
	{
	}

	/**
	 * Unrecognised subcommands fall through without any response.
	 */
	public void handleExternalRequest (trans tr)
	{
		asysTransact t = tr.m_req;
		asysParmHashtable p = (asysParmHashtable) t.m_parm;

		switch (p.m_subCmd)
		{
		case asysCmnd.CONTROL_GETACTIVITY:
			handleStatus (t, p);
			break;
		case asysCmnd.PROCESS_USR_GETWORKLIST:
			handleGetWorkList (t, p);
			break;
		case asysCmnd.PROCESS_USR_DELWORKLIST:
			handleCloseWorkList (t, p);
			break;
		}
	}

	public void handleExternalResponse (trans tr)
	{
	}

	/**
	 * For example, two running worklists and seven cached handlers give "2 active threads, 7
	 * cached queues".
	 */
	public String getSummaryStatus() 
	{
		StringBuffer ret = new StringBuffer();

		ret.append (Integer.toString (m_queues.size()));
		ret.append (" active threads, ");
		ret.append (Integer.toString (m_ZQueues.size()));
		ret.append (" cached queues");

		return ret.toString();
	}

	/**
	 * A "parm" of "active" lists the running worklists and "idle" lists the cached handlers; any
	 * other value gets an empty result. Each record holds type, handler, sort, filter, source
	 * count and the empty flag.
	 */
	private void handleStatus (asysTransact t, asysParmHashtable p)
	{
		String list = p.getValue ("parm");
		asysParmResult res = new asysParmResult();

		if (list.equals("active"))
		{
			for (int i = 0; i < m_queues.size(); i++)
			{
				worklist wl = (worklist) m_queues.elementAt(i);		
				asysParmVector rec = new asysParmVector();

				rec.setValues (wl.m_handler.m_type, wl.m_handler.m_handler, 
					wl.m_handler.m_sortBy, wl.m_handler.m_filter);

				rec.add (Integer.toString (wl.m_handler.m_srcs.size()));

				if (wl.m_handler.m_isEmpty)
					rec.add ("true");
				else
					rec.add ("false");

				res.add (rec);
			}
		}
		else if (list.equals("idle"))
		{
			for (int i = 0; i < m_ZQueues.size(); i++)
			{
				QueueHandler h =(QueueHandler) m_ZQueues.elementAt(i);
				asysParmVector rec = new asysParmVector();

				rec.setValues (h.m_type, h.m_handler, h.m_sortBy, h.m_filter);
				rec.add (Integer.toString (h.m_srcs.size()));

				if (h.m_isEmpty)
					rec.add ("true");
				else
					rec.add ("false");

				res.add (rec);
			}
		}

		res.sort (1);
		t.m_data = res;
		m_env.respond (t);
	}

	private void handleGetWorkList (asysTransact t, asysParmHashtable p)
	{
		String type = p.getValue ("type");
		String handler = p.getValue ("handler");
		String sortBy = p.getValue ("sort");
		String filter = p.getValue ("filter");
		// User queues are keyed by the requester, whatever handler value was sent.
		if (QUEUEUSER.equals (type))
			handler = t.m_user;
		worklist wl;
		QueueHandler qhandler;

		wl = findQueue (type, handler, sortBy, filter);
		if (wl != null)
		{
			// The count tracks how many clients share this queue; handleCloseWorkList stops the
			// thread only when it reaches zero.
			wl.m_refCount++;
			wl.putTrans (t);
		}
		else
		{
			// findHandler takes the match out of the cache, so the handler ends up in exactly one
			// of the two lists.
			qhandler = findHandler (type, handler, sortBy, filter);
			if (qhandler != null)
			{
				wl = new worklist (qhandler);
				// Queuing after start is fine because putTrans notifies and waitTrans only waits
				// when both vectors are empty.
				Thread th = new Thread (wl, "Process_worklist");
				th.start();
				wl.putTrans (t);
				m_queues.addElement (wl);
			}
			else
			{
				int numAdded = 0;

				if (type.equals (QUEUEHANDLER))
				{
					qhandler = new QueueHandler (m_env, this);
					qhandler.m_type = type;
					qhandler.m_handler = handler;
					qhandler.m_sortBy = sortBy;
					qhandler.setFilter (filter);

					for (int i = 0; i < m_procDetails.size(); i++)
					{
						transInternalQueue tri = (transInternalQueue) m_procDetails.elementAt(i);

						// Only definitions whose activity handlers include the requested handler
						// become sources.
						if (tri.m_actHandlers.containsKey (handler))
						{
							qhandler.addSource (tri.m_defId, tri.m_rev, 
								tri.m_instTable, tri.m_actTable);
							numAdded++;
						}
					}
				}
				else if (type.equals (QUEUEUSER))
				{
					qhandler = new QueueHandlerUser (m_env, this);
					qhandler.m_type = type;
					qhandler.m_handler = t.m_user;
					qhandler.m_sortBy = sortBy;
					qhandler.m_filter = filter;

					// A user queue takes every stored definition as a source, so numAdded ends
					// equal to m_procDetails.size().
					for (int i = 0; i < m_procDetails.size(); i++)
					{
						numAdded++;
						transInternalQueue tri = (transInternalQueue) m_procDetails.elementAt(i);
						qhandler.addSource (tri.m_defId, tri.m_rev, tri.m_instTable, tri.m_actTable);
					}
				}

				if (numAdded > 0)
				{
					wl = new worklist (qhandler);
					Thread th = new Thread (wl, "Process_worklist");
					th.start();
					wl.putTrans (t);
					m_queues.addElement (wl);
				}
				else
				{
					// With no sources the new handler is dropped, not cached, and the client gets
					// an empty result at once.
					t.m_data = new asysParmResult();
					m_env.respond (t);
				}
			}
		}
	}

	/**
	 * Internal requests always use the handler type, sort "2" and an empty filter, and do not
	 * change the reference count.
	 */
	private void handleGetWorkList (transInternal tr)
	{
		transInternalQueue tq = (transInternalQueue) tr;
		worklist wl;
		QueueHandler qhandler;

		wl = findQueue ("1", tq.m_handler, "2", "");
		if (wl != null)
			wl.putTrans (tq);
		else
		{
			qhandler = findHandler ("1", tq.m_handler, "2", "");
			if (qhandler != null)
			{
				wl = new worklist (qhandler);
				Thread th = new Thread (wl, "Process_worklist");
				th.start();
				wl.putTrans (tq);
				m_queues.addElement (wl);
			}
			else
			{
				int numAdded = 0;

				qhandler = new QueueHandler (m_env, this);
				qhandler.m_type = "1";
				qhandler.m_handler = tq.m_handler;
				qhandler.m_sortBy = "2";
				qhandler.setFilter ("");
				// Only handlers built by this internal path set m_doNotify.
				qhandler.m_doNotify = true;

				for (int i = 0; i < m_procDetails.size(); i++)
				{
					transInternalQueue tri = (transInternalQueue) m_procDetails.elementAt(i);

					if (tri.m_actHandlers.containsKey (tq.m_handler))
					{
						qhandler.addSource (tri.m_defId, tri.m_rev, 
							tri.m_instTable, tri.m_actTable);
						numAdded++;
					}
				}

				if (numAdded > 0)
				{
					wl = new worklist (qhandler);
					Thread th = new Thread (wl, "Process_worklist");
					th.start();
					wl.putTrans (tq);
					m_queues.addElement (wl);
				}
				else
				{
					// Unlike the external path, a handler with no sources is cached, so a later
					// SETQUEUEDETAILS can add sources to it through addSourceToExisting.
					m_ZQueues.addElement (qhandler);

					m_env.procRespond (tq);
				}
			}
		}
	}

	private void handleCloseWorkList(asysTransact t, asysParmHashtable p)
	{
		String type = p.getValue ("type");
		String handler = p.getValue ("handler");
		String sortBy = p.getValue ("sort");
		String filter = p.getValue ("filter");
		if (QUEUEUSER.equals (type))
			handler = t.m_user;
		worklist wl;

		wl = findQueue (type, handler, sortBy, filter);
		if (wl != null)
		{
			wl.m_refCount--;
			if (wl.m_refCount == 0)
			{
				try
				{
					// Polls every 100 ms until both vectors are empty, so queued requests are
					// taken before the thread stops; the calling thread blocks meanwhile.
					while (wl.m_cmdQueue.size() > 0 ||
							wl.m_icmdQueue.size() > 0)
						Thread.sleep (100);
				}
				catch (Exception e) 
				{
				}

				wl.stop();

				try
				{
					// Waits for run to exit before the handler goes to the cache, so no two
					// threads use it at once.
					while (!wl.m_done)
						Thread.sleep (10);
				}
				catch (Exception e) 
				{
				}

				for (int i = 0; i < m_queues.size(); i++)
					if (wl == m_queues.elementAt(i))
					{
						m_queues.removeElementAt (i);
						break;
					}

				addZQueue (wl.m_handler);
			}
		}
		// The reply is sent even when no queue matched.
		m_env.respond (t);
	}

	/**
	 * Stops the matching queue at once, whatever its reference count.
	 */
	private void handleCloseWorkList(transInternal tr)
	{
		transInternalQueue tq = (transInternalQueue) tr;
		worklist wl;

		wl = findQueue ("1", tq.m_handler, "2", "");
		if (wl != null)
		{
			try
			{
				while (wl.m_cmdQueue.size() > 0 ||
						wl.m_icmdQueue.size() > 0)
					Thread.sleep (100);
			}
			catch (Exception e) 
			{
			}

			wl.stop();

			try
			{
				while (!wl.m_done)
					Thread.sleep (10);
			}
			catch (Exception e) 
			{
			}

			for (int i = 0; i < m_queues.size(); i++)
				if (wl == m_queues.elementAt(i))
				{
					m_queues.removeElementAt (i);
					break;
				}

			addZQueue (wl.m_handler);
		}
		m_env.procRespond (tq);
	}

	private void addZQueue (QueueHandler handler)
	{
		if (m_ZQueues.size() >= m_maxZQueues)
		{
			// Times are in seconds, so this start value exceeds any stamp set below. For example,
			// stamps 1700 and 1650 evict the entry stamped 1650; if all stamps were at least the
			// start value, index 0 would go.
			long oldest = 2000000000L;
			int oldestIdx = 0;

			for (int i = 0; i < m_ZQueues.size(); i++)
			{
				QueueHandler h = (QueueHandler) m_ZQueues.elementAt(i);

				if (h.m_lastTouched < oldest)
				{
					oldest = h.m_lastTouched;
					oldestIdx = i;
				}
			}

			m_ZQueues.removeElementAt (oldestIdx);
		}

		// The stamp marks when the handler became idle and drives the eviction above.
		handler.m_lastTouched = asysAgentData.getCurrentTimeMillis() / 1000;
		m_ZQueues.addElement (handler);
	}

	/**
	 * Returns the first exact match on all four keys and removes it from the cache, so the caller
	 * owns it.
	 */
	private QueueHandler findHandler (String type, String handler, String sort, String filter)
	{
		for (int i = 0; i < m_ZQueues.size(); i++)
		{
			QueueHandler h = (QueueHandler) m_ZQueues.elementAt(i);

			if (h.m_type.equals (type) && 
				h.m_handler.equals (handler) &&
				h.m_sortBy.equals (sort) &&
				h.m_filter.equals (filter))
			{
				m_ZQueues.removeElementAt (i);
				return h;
			}
		}

		return null;
	}

	/**
	 * Returns the first matching active worklist and leaves it in the list.
	 */
	private worklist findQueue (String type, String handler, String sort, String filter)
	{
		for (int i = 0; i < m_queues.size(); i++)
		{
			worklist wl = (worklist) m_queues.elementAt (i);

			if (wl.m_handler.m_type.equals (type) && 
				wl.m_handler.m_handler.equals (handler) &&
				wl.m_handler.m_sortBy.equals (sort) &&
				wl.m_handler.m_filter.equals (filter))
					return wl;
		}

		return null;
	}

	/**
	 * Handler-type queues get the definition only if its activity handlers list their handler;
	 * user queues get every definition.
	 */
	private void addSourceToExisting (transInternalQueue tri)
	{
		for (int i = 0; i < m_queues.size(); i++)
		{
			worklist wl = (worklist) m_queues.elementAt(i);

			if (wl.m_handler.m_type.equals (QUEUEHANDLER))
			{
				if (tri.m_actHandlers.containsKey (wl.m_handler.m_handler))
					wl.putTrans (tri);
			}
			else
				wl.putTrans (tri);
		}
			
		for (int i = 0; i < m_ZQueues.size(); i++)
		{
			QueueHandler h =(QueueHandler) m_ZQueues.elementAt(i);

			if (h.m_type.equals (QUEUEHANDLER))
			{
				if (tri.m_actHandlers.containsKey (h.m_handler))
					h.addSource (tri.m_defId, tri.m_rev, tri.m_instTable, tri.m_actTable);
			}
			else
				h.addSource (tri.m_defId, tri.m_rev, tri.m_instTable, tri.m_actTable);
		}
	}

	/**
	 * Runs one queue handler on its own thread; putTrans, waitTrans and stop synchronize on this
	 * object so notifications reach the waiting run loop.
	 */
	class worklist implements Runnable
	{
		/**
		 * Starts at one for the client whose request created the worklist.
		 */
		public int m_refCount = 1;
		public QueueHandler m_handler = null;
		public Vector m_icmdQueue = new Vector();
		public Vector m_cmdQueue = new Vector();
		public boolean m_alive = true;
		/**
		 * Volatile because the closing thread polls it while run sets it.
		 */
		public volatile boolean m_done = false;

		public worklist(QueueHandler handler)
		{
			m_handler = handler;
		}

		public synchronized void stop()
		{
			m_alive = false;
			notify();
		}

		public void run()
		{
			Hashtable ht = new Hashtable();
			asysTransact t;
			int i;

			while (m_alive)
			{
				waitTrans();
				i = 0;
				try
				{
					// Items are always taken from the head. Any left when this loop ends are
					// handled on the next pass, since waitTrans does not wait while either vector
					// is non-empty.
					for (; i < m_icmdQueue.size(); i++)
					{
						transInternalQueue tri = (transInternalQueue) m_icmdQueue.elementAt(0);
						m_icmdQueue.removeElementAt (0);

						if (tri.m_cmd == transInternal.NEWACTNOTIFY)
							m_handler.newActs (tri.m_defId, tri.m_rev, tri.m_acts);
						else if (tri.m_cmd == transInternal.REMACTNOTIFY)
							m_handler.remActs (tri.m_defId, tri.m_rev, tri.m_acts);
						else if (tri.m_cmd == transInternal.PROCINSTNOTIFY)
							m_handler.procInstDescr (tri.m_defId, tri.m_rev, tri.m_procInstId, tri.m_newDescr);
						else if (tri.m_cmd == transInternal.PROCINSTPRINOTIFY)
							m_handler.procInstPri (tri.m_defId, tri.m_rev, tri.m_procInstId, tri.m_newPri);
						else if (tri.m_cmd == transInternal.REMQUEUEDETAILS)
							m_handler.removeSource (tri.m_defId, tri.m_rev);
						else if (tri.m_cmd == transInternal.SETQUEUEDETAILS)
							m_handler.addSource (tri.m_defId, tri.m_rev, tri.m_instTable, tri.m_actTable);
						else if (tri.m_cmd == transInternal.GETQUEUEWORK)
						{
							StringBuffer err = new StringBuffer();
							// Internal requests are capped at 100 entries; a null result means
							// failure, with the reason left in err.
							asysParmResult res = m_handler.getWorkList (100, err);

							if (res == null)
							{
								// Error 5027 is returned with the err text substituted for %1.
								tri.setError (5027,
									"An error occurred getting the worklist from the database (%1).", 
									err.toString(), "");
								m_env.procRespond (tri);
							}
							else
							{
								tri.m_res = res;
								m_env.procRespond (tri);
							}
						}
					}

					for (int i1 = 0; i1 < m_cmdQueue.size(); i1++)
					{
						t = (asysTransact) m_cmdQueue.elementAt(0);
						m_cmdQueue.removeElementAt (0);

						asysParmHashtable p = (asysParmHashtable) t.m_parm;
						// A missing or non-numeric "max" throws here. The catch below logs it, and
						// this transaction, already removed, gets no reply.
						int max = Integer.parseInt (p.getValue ("max"));
						StringBuffer err = new StringBuffer();
						asysParmResult res = m_handler.getWorkList (max, err);

						if (res == null)
							m_env.respond (t, 3, 5027, 
								"An error occurred getting the worklist from the database (%1).", err.toString());
						else
						{
							t.m_data = res;
							m_env.respond (t);
						}
					}
				}
				catch (Exception e)
				{ 
					m_env.dumpTrace (e);
					m_env.m_compLog.logMessage (5080, 
						"Internal error in queue manager thread (%1).", e.getMessage(), "");
				}
			}

			// Anything queued after stop is discarded unanswered; m_done is set last so the closer
			// sees empty vectors.
			m_cmdQueue.removeAllElements();
			m_icmdQueue.removeAllElements();
			m_done = true;
		}

		private synchronized void waitTrans()
		{
			try
			{
				// The check runs under the lock, and putTrans is synchronized too, so a notify
				// cannot slip in between the check and the wait.
				if (m_icmdQueue.size() == 0 && m_cmdQueue.size() == 0)
					wait();
			}
			catch (Exception e)
			{
				// An interrupted wait ends the run loop.
				m_alive = false;
			}
		}
	
		public synchronized void putTrans (asysTransact t)
		{
			m_cmdQueue.addElement (t);
			notify();
		}

		public synchronized void putTrans (transInternalQueue t)
		{	
			m_icmdQueue.addElement (t);
			notify();
		}
	}
}
