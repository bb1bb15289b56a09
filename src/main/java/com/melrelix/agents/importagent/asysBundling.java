/*
 * Runs one background thread that pulls data elements from an import gateway and groups them into
 * bundles per batch, passing each full bundle and each closed batch to a bundle queue. The
 * constructor starts the thread at once, but it blocks in waitWhileSuspended until start clears
 * suspendImport; stop sets it again, and terminate clears continueLooping and interrupts the
 * thread. On its first run the thread can first replay the recovery list; if runBundling throws,
 * the thread calls it again without recovery. An element with error status marks the bundle
 * status, and is traced, logged and passed to the parent's error procedure.
 */
package com.melrelix.agents.importagent;

import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.importagent.gateway.asysImportGatewayIF;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.util.asysBooleanLock;
import com.melrelix.util.asysListException;
import com.melrelix.util.asysTrace;

public class asysBundling{
	private asysAgentImport			parent = null;
	private asysImportGatewayIF		gateway = null;
	private Thread					internalThread = null;
	private asysLogIF				log = null;
	private asysRecovery 			list = null;
	/**
	 * Written by terminate from another thread and read by the bundling loop, hence volatile.
	 */
	private volatile boolean		continueLooping = true;
	private asysTrace				trace = null;
	private asysQueueBundle			bundles = null;
	private asysError 				errBundles = null;
	private asysStatistic 			statBundles = null;
	/**
	 * True until start is called; waitWhileSuspended blocks while it is true.
	 */
	private asysBooleanLock 		suspendImport = new asysBooleanLock(true); // start suspended
	private asysBooleanLock			internalThreadSuspended = new asysBooleanLock(true); // start suspended
	/**
	 * Element count at which a bundle is queued, unless the incoming element names a container.
	 */
	private int						bundlesize;
	

	public asysBundling(asysAgentImport parent,int bundlesize,asysImportGatewayIF gateway,
				  		asysRecovery list,asysError errBundles,asysStatistic statBundles,
						asysQueueBundle	bundles,asysLogIF log, asysTrace trace){
		
		this.parent = parent;
		this.gateway = gateway;
		this.trace = trace;
		this.log = log;
		this.bundles = bundles;
		this.errBundles = errBundles;
		this.statBundles = statBundles;
		this.list = list;
		this.bundlesize = bundlesize;
		// The thread exists from construction, but does no work until start.
		startRunnable();
	}

	public boolean isAlive(){
		return internalThread.isAlive();
	}

	
	protected void runBundling(boolean recoveryFlag) {
		asysParmBundle		bundle = new asysParmBundle();
		asysParmHashtable 	element = null;
		// Bundles queued so far for the current batch, reported to noMoreData when the batch ends.
		int 				nBundles = 0;
		
		// Suspend is initially true. Let the parent decide when to start threads
		try {
			// An interrupt during the first wait ends the thread without recovery; the interrupt
			// flag is restored.
			waitWhileSuspended();                		// start suspended
		}
		catch(InterruptedException x) {
			Thread.currentThread().interrupt();  
			writeToTrace("Bundling Thread for " +parent.m_name +" - Waiting to start or resume - Thread Interrupted.");
			writeToLog(805,
						"Bundling Thread for %1 - Waiting to start or resume - Thread Interrupted.",
						parent.m_name,"");
			return;
		}
		
		
		
    
		// check if I need to do recovery
    	if (recoveryFlag && !list.isEmpty() && continueLooping){
			// Recovery runs only on the first call, when the list has entries and terminate has
			// not been called.
			list.doRecovery(gateway,bundles,errBundles,statBundles);
    	}
    	
    	
    	
		// while running grab data from the gateway.
		while (continueLooping) {
			try {
				waitWhileSuspended();
			}
			catch(InterruptedException x) {
				Thread.currentThread().interrupt();  
				writeToTrace("Bundling Thread for " +parent.m_name +" - Waiting to start or resume - Thread Interrupted.");
				writeToLog(805,
							"Bundling Thread for %1 - Waiting to start or resume - Thread Interrupted.",
							parent.m_name,"");
				// Going back to the continueLooping test is how terminate ends the loop after its
				// interrupt.
				continue;
			}

			
			// Get the next data element
			try {
				// A null element is skipped and the loop asks again.
				element = gateway.getNext();
			}
			catch(InterruptedException x) {
				Thread.currentThread().interrupt();  
				writeToTrace("Bundling Thread for " +parent.m_name +" - Waiting for next data element - Thread Interrupted.");
				writeToLog(810,
							"Bundling Thread for %1 - Waiting for next data element - Thread Interrupted.",
							parent.m_name,"");
				continue;
			}
			

			// Now process the data element; an end of batch marker puts the
			// current bundle in the import queue
			if ( element != null) {
				// get the batchID and seqnumber
				String batchID 		= element.getValue("BatchID");
				String seqNumber 	= element.getValue("SeqNumber");
				String container 	= element.getValue("container");
				if (seqNumber.equalsIgnoreCase("EndOfBatch")){
					// put batch in importQueue
					try {
						// An error on the end marker marks the whole final bundle with status 3.
						if (element.getValue("Status").equalsIgnoreCase("Error")){
							bundle.setStatus(3,"Error importing one or more elements - batch in error.");
							writeToTrace("Warning Error importing " + batchID +":"+ seqNumber + " message: " + element.getValue("ErrorDetails") + ".");
							writeToLog(809,"Warning Error importing %1 message (%2).",batchID +":"+ seqNumber,element.getValue("ErrorDetails"));
							parent.callErrorStoredProc(batchID,"Record "+seqNumber,element.getValue("ErrorDetails"));
						}	
						//if we didn't have a bundle
						if (bundle.getBatchID() == null){
							// Reached when no element came since the last batch closed; the marker
							// itself is added with sequence 0, so a batch of only a marker queues
							// one bundle and reports a count of 1.
							gateway.preBatchProcess(batchID);
							bundle.setBatchID(batchID);
							bundle.add(element);
							bundle.setSeqNumber(0);
							nBundles=0;
						}						
						// With bundlesize 100 and 250 elements, bundles are queued at the 101st
						// and 201st elements, and this queues the last 50, so noMoreData gets 3.
						bundles.addNewBundle(bundle);
						nBundles++;
						// mark the batch as a finished batch.
						statBundles.noMoreData(bundle.getBatchID(),nBundles);
						statBundles.save();
					} catch (asysListException le) { 
						writeToTrace("Error unable to set the no more data flag in a batch " + bundle.getBatchID() + ".");
						writeToLog(816,"Error unable to set the no more data flag in a batch %1.",bundle.getBatchID(),"");
					} catch(InterruptedException ex) {}
					// A bundle with no batch ID, so the next element calls preBatchProcess for the
					// new batch.
					bundle = new asysParmBundle();
				} else {	
					// A non-marker sequence number must be numeric; a parse exception leaves
					// runBundling and the thread restarts it without recovery.
					long seqNum = Long.parseLong(seqNumber);
					
					// is this the first record in the array, if so setup the batch id and count
					if (bundle.getBatchID() == null) {
						gateway.preBatchProcess(batchID);
						bundle.setBatchID(batchID);
						nBundles=0;
					}
						
					// see if we reached bundle size
					if (bundle.count() >= bundlesize && (container==null || container.length()<=0)) {
						// The size check comes before the add, so a bundle holds at most
						// bundlesize elements, except that an element with a container never
						// triggers a split.
						try {
							// queue the full bundle
							bundles.addNewBundle(bundle);
							nBundles++;
						} catch(InterruptedException ex) {}
						bundle = new asysParmBundle();
						// The new bundle keeps the batch ID, so preBatchProcess is not called
						// again mid-batch.
						bundle.setBatchID(batchID);
					}
					
					// mark bundle status
					if (element.getValue("Status").equalsIgnoreCase("Error")){
						bundle.setStatus(3,"Error importing one or more elements.");
						writeToTrace("Warning Error importing " + batchID +":"+ seqNumber + " message: " + element.getValue("ErrorDetails") + ".");
						writeToLog(809,"Warning Error importing %1 message (%2).",batchID +":"+ seqNumber,element.getValue("ErrorDetails"));
						parent.callErrorStoredProc(batchID,"Record "+seqNumber,element.getValue("ErrorDetails"));
					}
					
					// add an element  and set sequence number	
					bundle.add(element); 
					// The bundle's sequence number is that of its last added element.
					bundle.setSeqNumber(seqNum);	
				}
			}
		}	
	}

	public void start() {
		suspendImport.setValue(false);
	}

	protected void startRunnable() {
		continueLooping = true;
		Runnable r = 
		new Runnable() {
			public void run() {
				boolean cont = true;
				// Recovery only on the first call; each restart begins with an empty bundle and a
				// zero bundle count.
				boolean doRecovery = true;
				while (cont) {
					try {
						runBundling(doRecovery);
						// A normal return, after terminate or an interrupted first wait, ends the
						// thread.
						cont = false;
					} catch (Exception x) {
						// restart the loop without recovery
						doRecovery = false;
						writeToTrace("Bundling Thread for " +parent.m_name +" - Unknown exeception(" + x.getMessage() + ") - Thread Interrupted.");
						writeToLog(838,
							"Bundling Thread for %1 - Unknown (%2) - Thread Interrupted.",
							parent.m_name,x.getMessage());
					}
				}
			}
		};
   
		// launch the bundling thread
		writeToTrace("Starting Bundling Thread - " +parent.m_name);
		internalThread = new Thread(r,"ImportBundling");
		internalThread.start();
	}
	
	public void stop(){
		writeToTrace("suspending the Bundling Thread - " +parent.m_name);
		// Takes effect at the next loop check, after the thread finishes its current element or
		// its wait in getNext.
		suspendImport.setValue(true);
	}
	
	public void terminate() {
		continueLooping = false;
		// The interrupt wakes the thread from getNext or the suspend wait so it can see
		// continueLooping is false.
		internalThread.interrupt();
		writeToTrace("terminating Bundling Thread - " +parent.m_name);
	}

	protected void waitWhileSuspended()
			throws InterruptedException
		{
			// The flag is checked and waited on while holding the suspendImport monitor.
			synchronized (suspendImport) {
				if (suspendImport.isTrue()){
					try {
						internalThreadSuspended.setValue(true);
						suspendImport.waitUntilFalse(0);
					}
					finally {
						// Cleared in finally so the flag drops even when the wait is interrupted.
						internalThreadSuspended.setValue(false);
					}
				} 
			}
		}
	
	protected void writeToTrace(String message) {
		// Without a trace object messages are dropped.
		if ( trace != null ) { trace.writeln(message); }
	}


	protected void writeToLog(int msgID,String message,String ins1,String ins2) {
		// Without a log messages are dropped.
		if ( log != null ) { log.logMessage(msgID,message,ins1,ins2); };
	} 

}
