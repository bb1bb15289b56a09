/*
 * Runs a background thread that finishes import batches. Every 30 seconds it takes the batch ids
 * listed by the queue bundle. Each batch that has no more data and is no longer open is marked
 * complete or failed in the statistics. The gateway may then post-process and delete it, and the
 * batch is archived, saved, removed from the queue and reported to the parent agent. The thread is
 * created in the constructor but waits until start is called. Stop pauses it between scans, and
 * terminate ends the loop, after which one more scan runs without the parent callback.
 */
package com.melrelix.agents.importagent;

import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.importagent.gateway.asysImportGatewayIF;
import com.melrelix.util.asysBooleanLock;
import com.melrelix.util.asysTrace;

public class asysCompletion
{
	private asysAgentImport parent = null;
	private Thread internalThread = null;
	private asysLogIF log = null;
	
	/**
	 * Volatile so that when terminate sets this on the caller's thread, the completion thread sees
	 * it at its next loop test.
	 */
	private volatile boolean continueLooping = true;
	
	private asysTrace trace = null;
	
	private asysQueueBundle bundles = null;
	
	private asysStatistic statBundles = null;

	/**
	 * Starts true, so the thread launched by the constructor blocks in waitWhileSuspended until
	 * start clears it.
	 */
	private asysBooleanLock suspendImport = new asysBooleanLock(true);
	/**
	 * Set true while the completion thread is parked in waitWhileSuspended and false once it
	 * leaves.
	 */
	private asysBooleanLock internalThreadSuspended = new asysBooleanLock(true);

	private asysImportGatewayIF gateway = null;
	
	/**
	 * Chosen at construction: post enables gateway post-processing of every finished batch, and
	 * delete enables gateway deletion of the ones that succeeded.
	 */
	private boolean post = false;
	private boolean delete = false;

	public asysCompletion(asysAgentImport parent, asysStatistic statBundles, asysQueueBundle bundles, asysImportGatewayIF gateway, asysLogIF log, asysTrace trace, boolean delete, boolean post)
	{
		this.parent = parent;
		this.trace = trace;
		this.log = log;
		this.bundles = bundles;
		this.statBundles = statBundles;
		this.gateway = gateway;
		this.post = post;
		this.delete = delete;
		// The thread starts here, so every field must already be assigned before this call.
		startRunnable();
	}

	public boolean isAlive()
	{
		return internalThread.isAlive();
	}
	
	protected void runCompletions()
	{
		// 0 means the batch succeeded and 1 means the statistics reported it as not OK; the value
		// goes to postBatchProcess and decides deletion and the status passed to the parent.
		int success = 0;

		while(continueLooping)
		{
			success = 0;
			
			try
			{      	
				waitWhileSuspended();      			
			}
			catch(InterruptedException x) 
			{
				// Restores the interrupt flag; continue re-tests continueLooping, so after
				// terminate the loop exits to the final pass.
				Thread.currentThread().interrupt();
				writeToTrace("Completion Thread for "+parent.m_name+" - Waiting to start or resume - Thread Interrupted.");
				writeToLog(871, "Completion Thread for %1 - Waiting to start or resume - Thread Interrupted.", parent.m_name, "");
				continue;
			} 


			Object[] arrayBatchids = bundles.getOpenBatches();
			
			for(int i = 0; i<arrayBatchids.length; i++)
			{
				success = 0;
				String batchid = arrayBatchids[i].toString();
				
				try
				{
					boolean isMore = statBundles.isMoreData(batchid);
					
					// A batch is finished only when the statistics report no more data and the
					// queue no longer lists it as open; otherwise a later scan retries it.
					if(!isMore && !bundles.isOpenBatch(batchid))
					{
						if(statBundles.isOK(batchid) == false)
						{
							success = 1;
						}
						else
						{
							statBundles.complete(batchid);
						}
						
						if(post)
						{
							if(gateway.postBatchProcess(batchid, success) == false)
							{
								writeToTrace("Error - post process from import gateway ("+gateway.getName()+") did not finish successfully. - "+batchid+".");
								writeToLog(817, "Error - post process from import gateway (%1) did not finish successfully - %2.", gateway.getName(), batchid);
							}
						}
						
						// Failed batches (success 1) are never deleted from the gateway.
						if(delete && success==0)
						{
							if(gateway.deleteBatch(batchid) == false)
							{
								writeToTrace("Error - delete batch from import gateway ("+gateway.getName()+")did not finish successfully - "+batchid+".");
								writeToLog(818, "Error - delete batch from import gateway (%1) did not finish successfully - %2.", gateway.getName(), batchid);
							}
							else
							{
								// Recorded as deleted only when the gateway confirms the deletion.
								statBundles.deleted(batchid);
							}
						}
						
						// Archiving, saving and removal happen whatever the post or delete results
						// were, so a batch is finished at most once.
						statBundles.archiveBatch(batchid);
						statBundles.save();
						bundles.removeBatch(batchid);
						
						if (success == 1)
							parent.callBatchStoredProc(batchid, "Error");
						else
							parent.callBatchStoredProc(batchid, "Success");
					}
				}
				catch(Exception le)
				{
					// A failing batch is logged and the scan moves to the next id; if the failure
					// came before removeBatch, the batch is still queued and the next scan retries
					// it.
					writeToLog(874, "Error - while completing the final phase of a batch (%1) - agent (%2).", batchid+" - "+le.getMessage(), parent.m_name);
				}
			}
			
			try
			{
				writeToTrace("Completion Thread - Sleeping for 30 seconds before checking for more completed batches data.");
				// An interrupt, such as the one from terminate, cuts this sleep short so the loop
				// can re-test continueLooping at once.
				Thread.sleep(30000);
			}
			catch(InterruptedException ie)
			{			
				Thread.currentThread().interrupt();
				writeToTrace("Thread Interrupted - Waiting for more completed batches in the completion thread - Import Agent ("+parent.m_name+").");  
				writeToLog(872, "Thread Interrupted - Waiting for more completed batches in the completion thread - Import Agent (%1).", parent.m_name, "");
			}
		}
		
		// Final pass over the remaining batches after the loop has been terminated.
		Object[] arrayBatchids = bundles.getOpenBatches();
		
		// Repeats the loop body for batches that became finished during shutdown, but does not
		// call callBatchStoredProc.
		for(int i = 0; i<arrayBatchids.length; i++)
		{
			success = 0;
			String batchid = arrayBatchids[i].toString();
			
			try
			{
				boolean isMore = statBundles.isMoreData(batchid);
				
				if(!isMore && !bundles.isOpenBatch(batchid))
				{
					if(!statBundles.isOK(batchid))
					{
						success = 1;
					}
					else
					{
						statBundles.complete(batchid);
					}
					
					if(post)
					{
						if(gateway.postBatchProcess(batchid, success) == false)
						{
							writeToTrace("Error - post process from import gateway ("+gateway.getName()+") did not finish successfully. - "+batchid+".");
							writeToLog(817, "Error - post process from import gateway (%1) did not finish successfully - %2.", gateway.getName(), batchid);
						}
					}
					
					if(delete && success==0)
					{
						if(gateway.deleteBatch(batchid) == false)
						{
							writeToTrace("Error - delete batch from import gateway ("+gateway.getName()+")did not finish successfully - "+batchid+".");
							writeToLog(818, "Error - delete batch from import gateway (%1) did not finish successfully - %2.", gateway.getName(), batchid);
						}
						else
						{
							statBundles.deleted(batchid);
						}
					}
					
					statBundles.archiveBatch(batchid);
					statBundles.save();
					bundles.removeBatch(batchid);
				}
			}
			catch(Exception le)
			{
				writeToLog(874, "Error - while completing the final phase of a batch (%1) - agent (%2).", batchid+" - "+le.getMessage(), parent.m_name);
			}
		}
	}
	
	public void start()
	{
		suspendImport.setValue(false);
	}

	protected void startRunnable()
	{

		Runnable r = new Runnable(){              
                        public void run(){
			
							// A normal return ends the thread; an escaping exception is logged and
							// runCompletions starts over.
							boolean cont = true;
		
							while(cont)
							{
								try
								{
									runCompletions();
									cont = false;
								}
								catch(Exception x)
								{
			            	            writeToTrace("Completion Thread for "+parent.m_name+" - Unknown exeception("+x.getMessage()+") - Thread Interrupted.");
						                writeToLog(873, "Completion Thread for %1 - Unknown Exception (%2) - Thread Interrupted.", parent.m_name, x.getMessage());
								} 
							}
						}
					};							
	
		writeToTrace("Starting Completion Thread - "+parent.m_name);
		internalThread = new Thread(r, "ImportCompletion");				
		internalThread.start();	 
	}
	
	/**
  	* Use this method to suspend the thread.  Use start to resume it.
  	*/
	public void stop()
	{
		writeToTrace("suspending the Reimporting Thread - "+parent.m_name);
		// Takes effect only at the next waitWhileSuspended call, which comes after the current
		// scan and its 30-second sleep.
		suspendImport.setValue(true);
	}

	/**
  	* Use this method to end the completion thread.
  	*/
	public void terminate()
	{
		continueLooping = false;
		// Wakes the thread from its sleep or suspended wait, so shutdown does not wait out the
		// full interval.
		internalThread.interrupt();
		writeToTrace("terminating Completion Thread - "+parent.m_name);
	}

	/**
  	* Blocks while the thread is suspended, until start is called.
  	*/
	protected void waitWhileSuspended() throws InterruptedException
	{
		// Checks the flag once while holding its monitor; if the thread is not suspended it
		// returns at once. The finally block clears internalThreadSuspended even when the wait is
		// interrupted.
		synchronized(suspendImport)
		{
			if(suspendImport.isTrue())
			{
				try
				{
					internalThreadSuspended.setValue(true);
					suspendImport.waitUntilFalse(0);
				}
				finally
				{
					internalThreadSuspended.setValue(false);
				}
			}
				
		}
	}
	
	protected void writeToTrace(String message)
	{
		// Trace is optional; with no trace set, messages are dropped.
		if(trace != null)
			trace.writeln(message);
	}
	
	protected void writeToLog(int msgID, String message, String ins1, String ins2)
	{
		// Log is optional; with no log set, messages are dropped.
		if(log != null)
			log.logMessage(msgID, message, ins1, ins2);
	}
	
}
