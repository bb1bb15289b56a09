package com.melrelix.agents.process;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * Caches activity check hints read from the database and sends notifications when timed events expire
 */
public class asysAgentProcDeadlines extends procBase
{
	private Vector m_srcs = new Vector();
	private boolean m_started = false;
	private checker m_bgThread;
	
	@Override
	public void initialize()
	{
		m_env.procReady(this);
		return;
	}
	
	@Override
	public void start2()
	{
		m_bgThread = new checker();

		Thread th = new Thread(m_bgThread, "Process_deadlineChecker");
		th.start();
		m_started = true; 		
		return;
	}
	
	@Override
	public void handleRequest(trans tr)
	{
		transInternal tri = (transInternal) tr;
		
		switch (tri.m_cmd) 
		{
			case transInternal.SETCHECKHINTDETAILS:
			{
				transInternalTime tt = (transInternalTime) tri;
				// Before start2 runs, m_bgThread is still null, so sources are recorded directly.
				// After that they go through the checker thread's queue.
				if (!m_started) 
				{
					src s = new src();
					s.m_defId = tt.m_defId;
					s.m_rev = tt.m_rev;
					s.m_actTable = tt.m_actTable;
					m_srcs.addElement(s);
				}
				else
				{
					m_bgThread.putTrans(tt);				
				}
				
				break;
			}
			case transInternal.UPDCHECKHINT:
			{
				transInternalTime tt = (transInternalTime) tri;
				m_bgThread.putTrans(tt);				
				break;				
			}
			case transInternal.REMCHECKHINTDETAILS:
			{
				transInternalTime tt = (transInternalTime) tri;
				m_bgThread.putTrans(tt);				
				break;				
			}
		}
		return;
	}
	@Override
	public void handleExternalRequest(trans tr)
	{
		asysTransact t = tr.m_req;
		asysParmHashtable p = (asysParmHashtable) t.m_parm;
		switch (p.m_subCmd)
		{
		case asysCmnd.CONTROL_GETACTIVITY:
			handleStatus(t, p);	
			break;
		}
		
	}
	@Override
	public String getSummaryStatus()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(Integer.toString(m_srcs.size()));
		ret.append(" instance sources");
		return ret.toString();
	}
	private void handleStatus(asysTransact t, asysParmHashtable p)
	{
		asysParmResult res = new asysParmResult();
		for (int i = 0; i < m_srcs.size(); i++)
		{
			src s = (src) m_srcs.elementAt(i);
			asysParmVector rec = new asysParmVector();
			rec.setValues(s.m_defId, s.m_rev, s.m_actTable);
			long now = asysAgentData.getCurrentTimeMillis();
			// Minutes left until the next 30-minute refresh. For example, if 1,200,000 ms have
			// passed since the last check, (1,800,000 - 1,200,000)/1000/60 = 10.
			long toGo = (1800*1000 - (now - s.m_lastChecked))/1000/60;
			// Before the first refresh m_lastChecked is 0, which would make the countdown hugely
			// negative, so a full 30-minute period is shown instead.
			if (s.m_lastChecked == 0) toGo = 30; // just here for initialization
			rec.add(Long.toString(toGo) + " minutes");
			rec.add(Integer.toString(s.m_procInstIds.size()));
			res.add(rec);
		}
		res.sort(2);
		t.m_data = res;
		m_env.respond(t);
	}
	private class src
	{
		public String m_defId;
		public String m_rev;
		public String m_actTable;
		public long   m_lastChecked = 0;
		public Vector m_procInstIds = new Vector();
		public Vector m_actInstIds = new Vector();
		public Vector m_checkHint = new Vector();
	}
	class checker implements Runnable
	{
		private boolean m_stop = false;
		private Vector  m_cmdQueue = new Vector();
		private long    m_lastCheck = 0;

		public checker()
		{ 			
		}
		public synchronized void stop()
		{
			m_stop = true;
			notify();
		}
		@Override
		public void run() 
		{
			boolean bok = true;
			long now;
			while (bok) 
			{
				// wait up to 10 seconds for a queued transaction
				waitTrans();
				if (m_stop) 	
				{
					bok = false;
				}
				else
				{
					for (int i = 0; i < m_cmdQueue.size(); i++)
					{
						// Items are always taken from the head, so this is FIFO order. Because the
						// size shrinks as i grows, only about half of the queue is drained per
						// pass; the rest waits for the next pass.
						transInternalTime tt = (transInternalTime) m_cmdQueue.elementAt(0);
						m_cmdQueue.removeElementAt(0);
						if (tt.m_cmd == transInternal.SETCHECKHINTDETAILS)
						{
							src s = new src();
							s.m_defId = tt.m_defId;
							s.m_rev = tt.m_rev;
							s.m_actTable = tt.m_actTable;
							m_srcs.addElement(s);
						}
						else if (tt.m_cmd == transInternal.UPDCHECKHINT)
						{
							// update any instances affected by a state change
							// if this notice matches our defId/rev, update the cache
							// so we check against it
							
							for (int j = 0; j < m_srcs.size(); j++)
							{
								src s = (src) m_srcs.elementAt(j);
								if (s.m_defId.equals(tt.m_defId) && s.m_rev.equals(tt.m_rev))
								{
									now = asysAgentData.getCurrentTimeMillis();
									for (int k = 0; k < tt.m_acts.size(); k++)
									{
										String actInstId = (String) tt.m_acts.elementAt(k);
										// m_acts and m_checkHints are read by the same index, so
										// they must be the same length. A hint that is not numeric
										// throws NumberFormatException here.
										int checkHint = Integer.parseInt((String) tt.m_checkHints.elementAt(k));
										updateCache(s, tt.m_procInstId, actInstId, checkHint, now);					
									}
									// Only the first source matching defId and rev is updated.
									break;
								}
							}
							
						}
						else if (tt.m_cmd == transInternal.REMCHECKHINTDETAILS)
						{
							for (int j = 0; j < m_srcs.size(); j++)
							{
								src s = (src) m_srcs.elementAt(j);
								if (s.m_defId.equals(tt.m_defId) && s.m_rev.equals(tt.m_rev))
								{
									// Only the first matching source is removed. Breaking right
									// after the removal avoids skipping the element that shifts
									// into index j.
									m_srcs.removeElementAt(j);
									break;
								}
							}
						}
					}					
				}

				// see if there is anything we need to do event wise
				now = asysAgentData.getCurrentTimeMillis();
				// every 30 seconds we'll check, and re-populate from the database when due;
				// since our cache of instances is limited to 30 minutes,
				// instances which were not cached will now be caught.
				if (now - m_lastCheck > 30000)
				{
					for (int i = 0; i < m_srcs.size(); i++)
					{
						src s = (src) m_srcs.elementAt(i);
						evalRefresh(s, now);
						evalSrc(s, now);
					}
					// The time is read again after the work, so the next 30-second check interval
					// counts from when this pass finished.
					m_lastCheck = asysAgentData.getCurrentTimeMillis();
				}
			}
		}
		private synchronized void waitTrans()
		{
			try
			{
				// The wait is skipped when work is already queued. After 10 seconds it returns
				// anyway, so the periodic check still runs with an empty queue.
				if (m_cmdQueue.size() == 0) wait(10000);
			}
			catch (Exception e)
			{			
			}
		}
		public synchronized void putTrans(transInternalTime t)
		{
			m_cmdQueue.addElement(t);
			notify();
		}
		/**
		 * Look at the process instance cache for a process def source and 
		 * see if there is a check hint that needs to fire
		 */
		private void evalSrc(src s, long now)
		{
			Vector toRemove = null;
			for (int i = 0; i < s.m_procInstIds.size(); i++)
			{
				String sCheckHint = (String) s.m_checkHint.elementAt(i);
				long checkHint = Long.parseLong(sCheckHint);
				// put in a fudge of 10 seconds
				checkHint += 10;
				
				// CheckHint is stored in seconds, so this converts hint plus fudge to milliseconds
				// before comparing with now. A hint of 100 fires once now passes 110,000 ms.
				checkHint *= 1000;
				if (checkHint < now)
				{
					transInternalTime tNotify = new transInternalTime();
					String procInstId = (String) s.m_procInstIds.elementAt(i);
					String actInstId = (String) s.m_actInstIds.elementAt(i);
					tNotify.sendCheckHintExpire(m_env, s.m_defId, s.m_rev, procInstId, actInstId);
					if (toRemove == null) toRemove = new Vector();
					toRemove.addElement(Integer.toString(i));
				}
			}
			if (toRemove != null)
			{
				for (int i = 0; i < toRemove.size(); i++)
				{
					// Indices are removed from the highest down, so earlier removals do not shift
					// the positions still waiting to be removed.
					String sidx = (String) toRemove.elementAt(toRemove.size() - i - 1);
					int idx = Integer.parseInt(sidx);
					// The three vectors are parallel. Every add or remove must touch all three at
					// the same index, or ids and hints fall out of step.
					s.m_procInstIds.removeElementAt(idx);
					s.m_checkHint.removeElementAt(idx);
					s.m_actInstIds.removeElementAt(idx);
				}
			}
		}
		private void evalRefresh(src s, long now)
		{
			// A refresh is due only once 30 minutes have passed since the last one. A fresh src
			// has m_lastChecked 0, so it refreshes on the first check pass.
			if (s.m_lastChecked + 1000 * 60 * 30 > now) return;

			s.m_procInstIds.clear();
			s.m_actInstIds.clear();
			s.m_checkHint.clear();
			// refresh
			
			// note: allow for 5 minute check resolution
			// anything with a checkhint after this cutoff will be updated on another pass through
			// and is not caught here
			now = asysAgentData.getCurrentTimeMillis();
			// Select window reaches 35 minutes past now: the 30-minute refresh period plus 5
			// minutes. For example, now = 1,000,000,000 ms gives a cutoff of 1,002,100 seconds.
			// Hints beyond it are picked up on a later refresh.
			long lCheck = now + (1000 * 60 * 30) + (1000 * 60 * 5);
			int tstCheck = (int) (lCheck / 1000);
			dbDynamic dyn = new dbDynamic(m_env, "$DEADLINE$");
			
			dyn.addStatement("select ActInstId,ProcInstId,CheckHint from " + 
					m_env.m_prefix + s.m_actTable + " where CheckHint > 0 and CheckHint < %d and MasterState=1",
				Integer.toString(tstCheck));
			StringBuffer err = new StringBuffer();
			if (!dyn.executeSelect(3, 50, err))
			{
				m_env.m_compLog.logMessage(5042, 
					"An error occurred getting activities from the database.  Timed events for process %1 will not be processed.", 
					s.m_defId + "." + s.m_rev, "");
			}
			else
			{
				for (int i = 0; i < dyn.getCount(); i++)
				{
					s.m_actInstIds.addElement(dyn.getField(i, 0));
					s.m_procInstIds.addElement(dyn.getField(i, 1));
					s.m_checkHint.addElement(dyn.getField(i, 2));
				}
			}
			// The timestamp is set even when the select fails, so a failed source is not retried
			// until the next 30-minute refresh.
			s.m_lastChecked = now;
		}
		private void updateCache(src s, String procInstId, String actInstId, int checkHint, long now)
		{
			// check hint has a second resolution.
			//
			// Logic is as follows:
			// insert into the cache if the timed event falls before the next refresh
			// plus a 10 minute buffer
			
			// remove old
			for (int i = 0; i < s.m_procInstIds.size(); i++)
			{
				String pTst = (String) s.m_procInstIds.elementAt(i);
				String aTst = (String) s.m_actInstIds.elementAt(i);
				// Any earlier entry for the same process and activity instance is dropped first,
				// so a changed hint replaces the old one instead of firing twice.
				if (procInstId.equals(pTst) && actInstId.equals(aTst))
				{
					s.m_procInstIds.removeElementAt(i);
					s.m_actInstIds.removeElementAt(i);
					s.m_checkHint.removeElementAt(i);
					break;
				}
			}
			if (inRange(s, checkHint, now))
			{
				s.m_procInstIds.addElement(procInstId);
				s.m_actInstIds.addElement(actInstId);
				s.m_checkHint.addElement(Integer.toString(checkHint));
			}		
		}
		private boolean inRange(src s, int checkHint, long now)
		{
			long lCheck = checkHint * 1000L;
			// allow 10 minute buffer
			if (lCheck > 0 && lCheck < s.m_lastChecked + (1000 * 60 * 30) + (1000 * 60 * 10))
			{
				return true;
			}
			return false;
		}
		
	}
}
