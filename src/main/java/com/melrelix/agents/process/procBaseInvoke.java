package com.melrelix.agents.process;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * The base class for process agents.  Provides standard worker thread functionality and
 * communications interface for internal messages from core engine threads.  Application
 * specific process agents should be implemented in a subclass instance.
 */
public class procBaseInvoke extends procBase {
	/**
	 * Handlers with no pending work ask the engine for new items at this interval.
	 */
	private static final long POLLTIME = 300000;	// Five (5) minutes
	/**
	 * Delay added after a failed work item or queue request before that handler is checked again.
	 */
	private static final long RETRYTIME = 60000;	// One (1) minute
	
	private procWork m_bgThread = null;
	
	/**
	 * Create and start the worker thread
	 * @param handlers	List of invoked subprocesses that will handle the work
	 * @param work		The invoked process worker implementation
	 */
	public void startProcWork(Vector handlers, worker work) {
		// Create and start worker thread
		m_bgThread = new procWork(handlers, work);
		// The procWork constructor already opened the internal connection before the thread
		// starts.
		Thread th = new Thread(m_bgThread, "Process_baseInvoker");
		th.start();		
	}
	
	/**
	 * Notify a handler that it should pick up new work
	 * @param handlerId	The handler that should pick up work
	 */
	public void notifyNewWork(String handlerId) {
		// New work notices sent before the worker thread exists are dropped; polling picks the
		// work up later.
		if (m_bgThread != null) {
			handler h = new handler();
			h.m_id = handlerId;
			h.m_cmd = 2;	// NEWWORK
			m_bgThread.putTrans(h);
		}
	}
	
	/**
	 * See if the internal worker thread is processing
	 * @return	True if the worker thread is running
	 */
	public boolean processingWork() {
		// The thread counts as running from startProcWork until stopProcWork clears the reference,
		// even while it is still draining its queue.
		if (m_bgThread != null)
			return true;		
		return false;
	}
		
	/**
	 * Stop the worker thread
	 */
	public void stopProcWork() {
		// Terminate worker thread
		if (m_bgThread != null) {
			m_bgThread.stop();
			// Clearing the reference makes notifyNewWork a no-op after stop, while the thread
			// itself may still be finishing queued work.
			m_bgThread = null;
		}
	}
	
	/*
	 * Private worker thread handler
	 */
	class procWork implements Runnable, workerContext {
		private asysConnectInternal m_internalCon;	// The internal connection
		private Vector m_handlers = new Vector();	// List of worker handlers
		private worker m_work;					// The data processing worker
		private boolean m_stop = false;			// Stop the thread flag
	    public Vector m_cmdQueue = new Vector();    // Command queue
		
		/**
		 * Constructor
		 * @param handlers		List of invoked subprocesses that will handle the work
		 * @param work			The invoked process worker implementation
		 */
		public procWork(Vector handlers, worker work) {
			// Set up the handlers
			for (int i=0; i < handlers.size(); i++) {
				String hId = (String) handlers.elementAt(i);
				handler h = new handler();
				h.m_id = hId;
				m_handlers.addElement(h);
			}
		
			// Remember work routine
			m_work = work;
			
			// Connect for internal communications
			m_internalCon = new asysConnectInternal(m_env, m_id, false);
		}
		
		/**
		 * Stop the worker thread
		 */
		public synchronized void stop() {
			m_stop = true;
			// The flag alone is not enough because the thread may be waiting; notify wakes it so
			// it can see the flag and exit.
			notify();
		}
		
		/**
		 * Worker thread main loop
		 */
		public void run() {
			// Call thread starting
			m_work.threadStart();
			
			// Process until told to terminate
	        boolean bok = true;
	        while (bok) {
	        	// Wait for next activity
	        	waitTrans();
	        	
	        	// The thread exits only once the queue is drained after stop, so requeued work
	        	// items are finished first; a handler that keeps requeuing itself delays shutdown.
	        	if (m_cmdQueue.size() == 0 && m_stop) {
	        		// Exit thread
	        		bok = false;
	        	} else {
	        		// Process commands in the queue
	                for(int i = 0; i < m_cmdQueue.size(); i++) {
	                	// Retrieve command data
	                    handler h = (handler) m_cmdQueue.elementAt(0);
	                    // Items are taken from the head, so commands run in arrival order; since
	                    // the loop bound shrinks as elements are removed, roughly half the queued
	                    // commands run per pass and the rest wait for the next wake-up, which is
	                    // immediate because waitTrans skips waiting when the queue is not empty.
	                    m_cmdQueue.removeElementAt(0);
	                    
	                    // Process the command
	                    if (h.m_cmd == 1) {	// HANDLE_WORK
	                    	// Take the next item from the retrieved work list
	                    	asysParmVector rec = h.m_wList.get(0);
	                    	// Each record is passed to processWork as eleven positional values, so
	                    	// every work record is expected to hold at least eleven entries.
	                    	h.m_wList.remove(0);                    	
	                    	
	                    	// Handle the command
		    				if (!m_work.processWork(this, rec.get(0), rec.get(1), rec.get(2), rec.get(3), rec.get(4),
		    						rec.get(5), rec.get(6), rec.get(7), rec.get(8), rec.get(9), rec.get(10))) {
		    					// Schedule for a retry
		    					h.m_lastCheck = asysAgentData.getCurrentTimeMillis() + RETRYTIME;
		    					// Dropping the list makes the handler eligible for polling again,
		    					// but the future m_lastCheck holds it back; the remaining items
		    					// are fetched afresh from the engine rather than retried from
		    					// memory.
		    					h.m_wList = null;
		    					
		    					// No next requeue of this command...
		    				} else {
		                    	// If more stuff to do requeue otherwise clear out last time
		                    	if (h.m_wList.count() == 0) {
		                    		h.m_wList = null;
		                    		h.m_lastCheck = 0;
		                    	}
		                    	else
		                    		putTrans(h);
		    				}
	                    	
	                    } else if (h.m_cmd == 2) {	// NEW_WORK
	                    	// Find the correct command record and set so that it will be picked up for work
	                		for (int j=0; j < m_handlers.size(); j++) {
	                			handler tst = (handler) m_handlers.elementAt(j);
	                			if (h.m_id.equals(tst.m_id)) {
	                				// A handler already holding a work list is left alone; the new
	                				// work is picked up when the poll after that list runs.
	                				if (tst.m_wList == null)
	                					tst.m_lastCheck = 0;	// Pick up work next time through
	                				break;
	                			}
	                		}
	                    }        	               
	                }
	                
	                // Perform periodic checks for new work for the specified handlers 
	                for (int i=0; i < m_handlers.size(); i++) {
	                	handler h = (handler) m_handlers.elementAt(i);
	                	long now = asysAgentData.getCurrentTimeMillis();
	                	// A handler is polled only while it holds no work list and its last check
	                	// is older than POLLTIME; a future m_lastCheck set on failure delays the
	                	// next poll by RETRYTIME plus POLLTIME, about six minutes, while a zero
	                	// value makes it due at once.
	                	if (h.m_wList == null && (now - h.m_lastCheck) > POLLTIME) {
	                		// Ask the engine to send work to this queue
	                		transInternalQueue tq = new transInternalQueue(m_internalCon);
	                		// The queue name is this agent's id joined to the handler id with a
	                		// dot.
	                		if (!tq.sendQueueRequest(m_env, m_id + "." + h.m_id)) {
	    						// There was an error getting the queue
	                    		String ins = m_env.m_compLog.getMessage(tq.m_msgId, tq.m_defMsg, tq.m_ins1, tq.m_ins2);
	    						m_env.m_compLog.logMessage(5048, 
	    								"An error occurred getting work items for invoked module %1 (%2).  A retry will occur shortly.", 
	    								m_id + "." + h.m_id, ins);
	    							
								// Go retrieve again in a bit
	    						h.m_lastCheck = asysAgentData.getCurrentTimeMillis() + RETRYTIME; 
	    					} else {
	    						// Mark this queue has been checked
	    						if (tq.m_res != null && tq.m_res.count() > 0) {
	    							// Schedule business to handle this one
	    	                		h.m_wList = tq.m_res;
	    	                		// The handler object itself is queued as the command, so its
	    	                		// m_cmd changes from whatever the notify path set to
	    	                		// HANDLE_WORK here.
	    	                		h.m_cmd = 1;	// HANDLE_WORK	    	
	    	                		putTrans(h);
	    						} else
	    							h.m_lastCheck = asysAgentData.getCurrentTimeMillis();
	    						
	    						// Send notification to engine that queue is closed
	    						transInternalQueue tqc = new transInternalQueue(m_internalCon);
	    						// The queue is closed after every successful request, whether or
	    						// not items were returned.
	    						tqc.sendQueueClose(m_env, m_id + "." + h.m_id);
	    					}	                		
	                	}
	                }
	        	}
	        }
		    
	        // Termination
	        m_work.threadStop();
		}
		
		/**
		 * Wait for queue contents
		 */
	    private synchronized void waitTrans() {
	    	try {
	        	// The ten second timeout keeps the periodic poll running even when nothing is
	        	// queued; an interrupt is swallowed and treated as a normal wake-up.
	        	if (m_cmdQueue.size() == 0)
	        		wait(10000);	// Check every ten (10) seconds
	        } catch(Exception e) {}
	    }
	    
	    /**
	     * Put a transaction onto the worker thread
	     * @param h	The transaction record
	     */
	    public synchronized void putTrans(handler h) {
	    	m_cmdQueue.addElement(h);
	        // Wakes the worker thread if it is waiting in waitTrans.
	        notify();
	    }
	    
	    /*
	     * (non-Javadoc)
	     * @see com.melrelix.agents.process.workerContext#getInputParmRequest(com.melrelix.agents.process.worker, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	     */
	    public boolean getInputParmRequest(worker requestor, String handler, String procDef, String procRev, String procInstId, String actClassId) {
			transInternalProc tp = new transInternalProc(m_internalCon);
			if (!tp.sendInputParmRequest(procDef, procRev, procInstId, actClassId)) {
				// Failed to get parameters
				String ins = m_env.m_compLog.getMessage(tp.m_msgId, tp.m_defMsg, tp.m_ins1, tp.m_ins2);
				m_env.m_compLog.logMessage(5052, 
						"An error getting input parameters for an invoked program %1 (%2).  Work item will be retried.", 
						handler, ins);
				return false;
			}
			// Parameters are handed to the worker only on success; on failure it is left unchanged
			// and false tells the caller to retry.
			requestor.setParmMap(tp.m_parmMap, tp.m_outParms);
	    	return true;
	    }
	    
	    /*
	     * (non-Javadoc)
	     * @see com.melrelix.agents.process.workerContext#getAttachmentRequest(com.melrelix.agents.process.worker, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	     */
	    public boolean getAttachmentRequest(worker requestor, String handler, String procDef, String procRev, String procInstId) {
			transInternalProc tp = new transInternalProc(m_internalCon);
			if (!tp.sendAttachmentRequest(procDef, procRev, procInstId)) {
				// Failed to get parameters
				String ins = m_env.m_compLog.getMessage(tp.m_msgId, tp.m_defMsg, tp.m_ins1, tp.m_ins2);
				m_env.m_compLog.logMessage(5052, 
						"An error getting input parameters for an invoked program %1 (%2).  Work item will be retried.", 
						handler, ins);
				return false;
			}
			requestor.setAttachments(tp.m_flds);
	    	return true;	    	
	    }
	    
	    /*
	     * (non-Javadoc)
	     * @see com.melrelix.agents.process.workerContext#getAllFieldsRequest(com.melrelix.agents.process.worker, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	     */
	    public boolean getAllFieldsRequest(worker requestor, String handler, String procDef, String procRev, String procInstId) {
			transInternalProc tp = new transInternalProc(m_internalCon);
			if (!tp.sendGetFieldValues(procDef, procRev, procInstId)) {
				// Failed to get parameters
				String ins = m_env.m_compLog.getMessage(tp.m_msgId, tp.m_defMsg, tp.m_ins1, tp.m_ins2);
				m_env.m_compLog.logMessage(5052, 
						"An error getting input parameters for an invoked program %1 (%2).  Work item will be retried.", 
						handler, ins);
				return false;
			}
			requestor.setAllData(tp.m_parmMap);
	    	return true;
	    }
	    
	    /*
	     * (non-Javadoc)
	     * @see com.melrelix.agents.process.workerContext#reserveAct(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	     */
	    public boolean reserveAct(String procDef, String procRev, String procInstId, String actInstId, String from) {
			transInternalProc tp = new transInternalProc(m_internalCon);
			if (!tp.sendReserveAct(procDef, procRev, procInstId, actInstId, from)) {
				// Failed to reserve the activity
				String ins = m_env.m_compLog.getMessage(tp.m_msgId, tp.m_defMsg, tp.m_ins1, tp.m_ins2);
				m_env.m_compLog.logMessage(5090, 
						"An error reserving an activity for an invoked program %1 (%2).  Work item will be retried.", 
						from, ins);
				return false;
			}
			return true;
	    }
	    
		/*
		 * (non-Javadoc)
		 * @see com.melrelix.agents.process.workerContext#workDone(com.melrelix.base.asysParmHashtable, com.melrelix.base.asysParmList, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String)
		 */
		public boolean workDone(asysParmHashtable parmMap, asysParmList outParms, String handler, String procDef, String procRev, String procInstId, String actInstId, boolean isExpt, String exptReason) {
			// First tell queue notify we can take more work
			transInternalQueue qNotify = new transInternalQueue();
			// The engine is told the activity is leaving the queue before completion is sent, and
			// this happens even if the completion call below fails.
			qNotify.addRemAct(actInstId);
			qNotify.sendQueueRemUpdate(m_env, procDef, procRev);
			
			// Complete work
			transInternalProc tp = new transInternalProc(m_internalCon);
			tp.m_parmMap = parmMap;
			tp.m_outParms = outParms;
			if (!tp.sendWorkDone(procDef, procRev, procInstId, actInstId, isExpt, exptReason)) {
				// Failed to complete work
				String ins = m_env.m_compLog.getMessage(tp.m_msgId, tp.m_defMsg, tp.m_ins1, tp.m_ins2);
				m_env.m_compLog.logMessage(5055, 
						"An error occurred completing work for invoked program %1 (%2).  Work item will be retried.", 
						handler, ins);
				return false;
			}
			return true;
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.melrelix.agents.process.workerContext#exptRetry(com.melrelix.base.asysParmHashtable, com.melrelix.base.asysParmList, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
		 */
		public boolean exptRetry(asysParmHashtable parmMap, asysParmList outParms, String handler, String procDef, String procRev, String procInstId, String actInstId) {
			// First tell queue notify we can take more work
			transInternalQueue qNotify = new transInternalQueue();
			// As in workDone, the queue is told the activity is removed before the retry is sent.
			qNotify.addRemAct(actInstId);
			qNotify.sendQueueRemUpdate(m_env, procDef, procRev);
			
			// Complete work
			transInternalProc tp = new transInternalProc(m_internalCon);
			tp.m_parmMap = parmMap;
			tp.m_outParms = outParms;
			if (!tp.sendWorkRetry(procDef, procRev, procInstId, actInstId, handler)) {
				// Failed to complete work
				String ins = m_env.m_compLog.getMessage(tp.m_msgId, tp.m_defMsg, tp.m_ins1, tp.m_ins2);
				m_env.m_compLog.logMessage(5055, 
						"An error occurred completing work for invoked program %1 (%2).  Work item will be retried.", 
						handler, ins);
				return false;
			}
			return true;
	    }
	    
		/*
		 * (non-Javadoc)
		 * @see com.melrelix.agents.process.workerContext#exptSkip(com.melrelix.base.asysParmHashtable, com.melrelix.base.asysParmList, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
		 */
		public boolean exptSkip(asysParmHashtable parmMap, asysParmList outParms, String handler, String procDef, String procRev, String procInstId, String actInstId) {
			// First tell queue notify we can take more work
			transInternalQueue qNotify = new transInternalQueue();
			// As in workDone, the queue is told the activity is removed before the skip is sent.
			qNotify.addRemAct(actInstId);
			qNotify.sendQueueRemUpdate(m_env, procDef, procRev);
			
			// Complete work
			transInternalProc tp = new transInternalProc(m_internalCon);
			tp.m_parmMap = parmMap;
			tp.m_outParms = outParms;
			if (!tp.sendWorkSkip(procDef, procRev, procInstId, actInstId, handler)) {
				// Failed to complete work
				String ins = m_env.m_compLog.getMessage(tp.m_msgId, tp.m_defMsg, tp.m_ins1, tp.m_ins2);
				m_env.m_compLog.logMessage(5055, 
						"An error occurred completing work for invoked program %1 (%2).  Work item will be retried.", 
						handler, ins);
				return false;
			}
			return true;
	    }
	    
	    /*
	     * (non-Javadoc)
	     * @see com.melrelix.agents.process.workerContext#getInternalCon()
	     */
	    public asysConnectInternal getInternalCon() {
	    	return m_internalCon;
	    }
	    
	    /*
	     * (non-Javadoc)
	     * @see com.melrelix.agents.process.workerContext#getXvarmGateway(java.lang.StringBuffer, java.lang.StringBuffer)
	     */
	    public void getXvarmGateway(StringBuffer server, StringBuffer adapter) {
	    	// Values are appended, so callers should pass empty buffers.
	    	server.append(m_env.m_xvarmServer);
	    	adapter.append(m_env.m_xvarmGateway);
	    }
	}
	
	/* Private class to handle invoked application polling by thread */
	private class handler  {
		int	m_cmd;					// The command id
		String m_id;				// The process name of the invoked process handler
		/**
		 * Zero makes a new handler due for polling on the first pass; values may be set into the
		 * future to delay polling.
		 */
		long m_lastCheck = 0;			// The last time the handler was checked
		/**
		 * Null means the handler is idle and may be polled; non-null means items remain to be
		 * processed.
		 */
		asysParmResult m_wList = null;	// The list of work that should be handled
	}
	
	/**
	 * Ask the gateway for the address and port of a remote agent
	 * @param agentId	The agent to look up
	 * @param addr		The output address
	 * @param port		The output port
	 * @param err		The output error
	 * @return			True if successful False otherwise
	 */
    protected boolean getRemoteAgentDetails(String agentId, StringBuffer addr, StringBuffer port, StringBuffer err) {
		// Transact with gateway for information
		asysConnectGateway c = new asysConnectGateway(m_id, m_env.m_cmnds, false);
		// The response parameters replace the request's table, and addr and port are appended only
		// on a zero return code.
		asysTransact out = getGatewayTrans(asysCmnd.PROCESS_DB_GETREMAGENTDETAILS);
		asysParmHashtable p = (asysParmHashtable) out.m_parm;		
		p.setValue("id", agentId);
		asysTransact in = c.xmit(out);
		if (in != null) {
			// Process response
			if (in.m_rCode == 0) {
				p = (asysParmHashtable) in.m_parm;
				addr.append(p.getValue("addr"));
				port.append(p.getValue("port"));
				return true;
			} else
				err.append(in.m_errMsg);
		} else
			err.append(c.m_lastError);
		return false;
    }
}
