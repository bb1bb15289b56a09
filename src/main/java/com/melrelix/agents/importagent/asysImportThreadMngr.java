/*
 * A single manager thread takes command bundles off a shared queue, wraps each one in a runnable
 * chosen by the bundle's command number, and hands it to a fixed-size thread pool, blocking
 * whenever no worker is free. The worker methods send a bundle to a data agent, write it to a
 * file, or update the recovery list and release the queue's open-bundle count for completed or
 * failed bundles. The constructor starts the manager thread at once, but the thread stays parked
 * until start() clears the suspend lock; stop() parks it again, and terminate() ends the loop,
 * interrupts the thread and waits until the done lock is set. After the loop ends, completion and
 * error bundles still on the queue are handled on the manager thread itself, so their recovery
 * updates and open counts are not lost. The queue, recovery list, error store and statistics are
 * handed in by the caller and are shared by the manager thread and every pool worker.
 */
package com.melrelix.agents.importagent;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysBooleanLock;
import com.melrelix.util.asysThreadPoolMngr;
import com.melrelix.util.asysTrace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Owns exactly one manager thread and one worker pool; every other collaborator is shared with the
 * caller.
 */
public class  asysImportThreadMngr {

	// attributes
	private asysThreadPoolMngr                	 mngr                      = null;
	private asysAgentImport                   	 parent                    = null;
	/**
	 * Created and started by startRunnable from the constructor, so isAlive and terminate can
	 * dereference it on any fully built instance.
	 */
	private Thread                        		 internalThread            = null ;
    private asysLogIF  		  				   	 log                       = null;
    private asysRecovery				  		 list    				   = null;
    /**
     * Volatile because terminate clears it on the caller's thread while the manager thread reads
     * it at the top of each pass.
     */
    private volatile boolean                 	 continueLooping           = true;
    private asysTrace                        	 trace                     = null;
    private asysQueueBundle             		 bundles          			= null;
    private asysError             		     	 errBundles         		= null;
    private asysStatistic                 		 stats		               = null;

    /**
     * Starts true, so the manager thread parks in waitWhileSuspended until start() sets it false.
     */
    private asysBooleanLock                      suspendImport             = new asysBooleanLock(true);
    /**
     * True while the manager thread is parked inside waitWhileSuspended and false once it resumes
     * or is interrupted.
     */
    private asysBooleanLock                      internalThreadSuspended   = new asysBooleanLock(true);
    /**
     * Stays false until runMngr has finished draining the queue; terminate blocks on it.
     */
    private asysBooleanLock   	  				 done      			       = new asysBooleanLock(false);

    private boolean								 delete;
    private boolean								 post;
    /**
     * agentData and agentDataServer address the data agent that receives send transactions, and
     * target becomes the parameter id of those transactions.
     */
    private String								 agentData                 = null;
    private String								 target                    = null;
    private String								 agentDataServer           = null;

	/**
	 * All fields are assigned before startRunnable, because the manager thread it starts reads
	 * them right away; the thread parks until start() is called.
	 */
	public asysImportThreadMngr(asysAgentImport parent, 
								int numThreads, 
								asysRecovery	list,
								asysError		errBundles,
								asysStatistic	stats,
								asysQueueBundle bundles,
				  				boolean			delete,
				  				boolean			post,
								asysLogIF   	log,
								asysTrace   	trace,
								String          agentData,
								String          target,
								String          agentDataServer
							   ) {
		super();
		this.parent          = parent ;
		this.trace 	         = trace;
		this.log             = log;
		this.bundles         = bundles;
		this.errBundles      = errBundles;
		this.list			 = list;
		this.stats			 = stats;
		this.delete			 = delete;
		this.post            = post;
		this.agentData       = agentData;
		this.target          = target;
		this.agentDataServer = agentDataServer;
		mngr				 = new asysThreadPoolMngr(numThreads);
		startRunnable();
   }

   /**
    * Reports only the manager thread, not the pool workers.
    */
   public boolean isAlive() {
   		return internalThread.isAlive();
   }

   // Manager Runnable ..................................................
   protected void runMngr()
   {
		asysParmBundle bundle = null;
		BundleCmndRunnable r  = null;

		//Start Real Processing ...
        //Loop
        while(continueLooping)
        {
            // Check to see if should be suspended..
            // Will wait here while suspended
            try {
            			// Returns at once when not suspended; otherwise blocks until start()
            			// clears the suspend lock or the thread is interrupted.
            			waitWhileSuspended();
            } catch(InterruptedException x) {
            			// In this case the waiting has been interrupted (terminating)
            			// Log
            			Thread.currentThread().interrupt();
	            		// Re-sets the interrupt status that the thrown exception cleared, so later
	            		// code can still see that termination was requested.
	            		writeToTrace("Thread Pool Manager's Thread for agent (" + parent.m_name + ") - Waiting to start or resume - Thread Interrupted.");
            			writeToLog(849, "Thread Pool Manager's Thread for agent (%1) - Waiting to start or resume - Thread Interrupted.",
                	    		   parent.m_name,"");
                	    // Goes back to the loop test instead of waiting again, so terminate can
                	    // end the loop.
                	    continue;
            }

            // Enter Main Block
            // Pick bundle commands off the bundle Queue,
            // For each command build Runnable object.
            // Give to threadPoolMngr (may await here for a free thread)
            try {    // Wait for next bundle queue entry
                // Blocks until an entry is available; entries on this queue are expected to be
                // parameter bundles.
                bundle = (asysParmBundle) bundles.remove();
            }
            catch (InterruptedException x)
            {
                // In this case the waiting has been interrupted (terminating)
                // Log
                Thread.currentThread().interrupt();
                writeToTrace("Thread Pool Manager's Thread for agent (" + parent.m_name + ") - Waiting for next bundle - Thread Interrupted.");
                writeToLog(812, "Thread Pool Manager's Thread for agent (%1) - Waiting for next bundle - Thread Interrupted.",
                    	   parent.m_name,"");
                continue;
            }

            // Ok We got a bundle;  switch on command
            switch(bundle.getCommand()) {
	             case 1:            // Sending new bundle
			        			 	 // Each runnable swallows every exception so a bad bundle
			        			 	 // cannot end a pool worker; the handler methods do their own
			        			 	 // logging. The reference is cleared after the handler runs.
			        			 	 r = new BundleCmndRunnable(bundle) {
												   						  public void run()
					        			                                  {
					        			                        	          try 	{   // Send the bundle to the data agent
					        			                           			          sendNewBundle(cmdBundle);
					        			                      			      }
					        			                      			      catch(Exception e) { }
					        			                                          cmdBundle = null;
				            			              	             	 }
					        			              		   };

                        try { // Wait for free thread
							  	// Blocks until a pool thread is free; the manager takes no further
							  	// bundles from the queue while it waits here.
							  	mngr.execute(r);
				            }
				            catch (InterruptedException x)  {
			                            	    // In this case the waiting has been interrupted (terminating)
	                    	            	    // Log
                                                Thread.currentThread().interrupt();
                                                writeToTrace("Thread Pool Manager's Thread for agent (" + parent.m_name + ") - Waiting for available thread - Thread Interrupted.");
                                                writeToLog(814, "Thread Pool Manager's Thread for agent (%1) - Waiting for available thread - Thread Interrupted.",
                                                			parent.m_name,"");
                                                // On interrupt the bundle taken in this pass is not
                                                // handed to the pool, and control returns to the
                                                // loop test.
                                                continue;
				            }
			                break;

			     // Command 2 only appends the bundle to the local file; nothing is sent.
			     case 2:     // Writing a bundle without send
			        			 				 r = new BundleCmndRunnable(bundle) {
												   						  public void run()
					        			                                  {
			                            				                  try 	{   // Writing the bundle
				        	 		                  						  	writeBundleNoRsp(cmdBundle);
					        			                      			      }
					        			                      				  catch(Exception e) { } cmdBundle = null;
				            			                 				 }
					        			              		   };

				            try { // Wait for free thread
							     mngr.execute(r);
				            }
				            catch (InterruptedException x)  {
									  // In this case the waiting has been interrupted (terminating)
		                      		  // Log
                                      Thread.currentThread().interrupt();
                                      writeToTrace("Thread Pool Manager's Thread for agent (" + parent.m_name + ") - Waiting for available thread - Thread Interrupted.");
                                      writeToLog(814, "Thread Pool Manager's Thread for agent (%1) - Waiting for available thread - Thread Interrupted.",
                                      				parent.m_name,"");
                                      continue;
		               		}
			                break;

			     // Command 3 writes the bundle, then sends an import transaction back to this
			     // agent.
			     case 3:      // Writing a bundle with a send
			        			 				 r = new BundleCmndRunnable(bundle) {
				   						public void run()
					        			                                  {
					        			                          	      try 	{   // Writing the bundle, and sending to Import agent
					        			                        				  	writeBundleRsp(cmdBundle);
					        			                      			          }
					        			                      			          catch(Exception e) { }
					        			                            	      cmdBundle = null;
					        			                      			}
					        	   };
				            try { // Wait for free thread
							     mngr.execute(r);
				            }
				            catch (InterruptedException x)  {
			                                	    // In this case the waiting has been interrupted (terminating)
	                       	 	                    // Log
                                                    Thread.currentThread().interrupt();
                                                    writeToTrace("Thread Pool Manager's Thread for agent (" + parent.m_name + ") - Waiting for available thread - Thread Interrupted.");
                                                    writeToLog(814, "Thread Pool Manager's Thread for agent (%1) - Waiting for available thread - Thread Interrupted.",
                                                    			parent.m_name,"");
                                                    continue;
				            }
			                break;

			     // Command 4 records completion in the recovery list and releases the open-bundle
			     // count.
			     case 4:      // completed a bundle
			        			 				 r = new BundleCmndRunnable(bundle) {
													  public void run()
					        			                                  {
					        			                                  	  try 	{   // Update the recovery list for the completed bundle
					        			                        				  	completedBundle(cmdBundle);
					        			                      			          }
					        			                      			          catch(Exception e) {}
					        			                            	          cmdBundle = null;
					        			                      			}
					        	   };
				            try { // Wait for free thread
							     mngr.execute(r);
				            }
				            catch (InterruptedException x)  {
			                                	    // In this case the waiting has been interrupted (terminating)
	                       	 	                    // Log
                                                    Thread.currentThread().interrupt();
                                                    writeToTrace("Thread Pool Manager's Thread for agent (" + parent.m_name + ") - Waiting for available thread - Thread Interrupted.");
                                                    writeToLog(814, "Thread Pool Manager's Thread for agent (%1) - Waiting for available thread - Thread Interrupted.",
                                                    			parent.m_name,"");
                                                    continue;
				            }
			                break;

				 // Command 5 marks a commit failure reported by the information agent, then
				 // releases the open-bundle count.
				 case 5:     // Commit error on a bundle
		        			 				 r = new BundleCmndRunnable(bundle) {
											     						public void run()
				        			                                  			{
				        			                                  	  			try 	{   // Update the recovery list for the commit error
		        			                        				  	        		commitErrBundle(cmdBundle);
				        			                      			          		}
				        			                            	           		catch(Exception e) {}
					        			                            	        	cmdBundle = null;
				        			                       					}
				        	   };
				 try { // Wait for free thread
							     mngr.execute(r);
				            }
				 catch (InterruptedException x)  {
			                                	    // In this case the waiting has been interrupted (terminating)
	                       	 	                    // Log
                                                    Thread.currentThread().interrupt();
                                                    writeToTrace("Thread Pool Manager's Thread for agent (" + parent.m_name + ") - Waiting for available thread - Thread Interrupted.");
                                                    writeToLog(814, "Thread Pool Manager's Thread for agent (%1) - Waiting for available thread - Thread Interrupted.",
                                                    			parent.m_name,"");
                                                    continue;
				 }
	             break;

				 // Command 9 is also what sendNewBundle and sendReprocessBundle set on bundles
				 // that carry an import error, so those bundles come back through this case.
				 case 9:     // an error
		        			 				 r = new BundleCmndRunnable(bundle) {
									  			 						public void run()
						        			                                  {
						        			                                  	  try 	{   // Update the recovery list for the error
				        			                        				  	        errorBundle(cmdBundle);
						        			                      			          }
						        			                            	          catch(Exception e) {}
				        			                            	                  cmdBundle = null;
						        			                      			}
					        	   };
				 try { // Wait for free thread
							     mngr.execute(r);
				            }
				 catch (InterruptedException x)  {
			                                	    // In this case the waiting has been interrupted (terminating)
	                       	 	                    // Log
                                                    Thread.currentThread().interrupt();
                                                    writeToTrace("Thread Pool Manager's Thread for agent (" + parent.m_name + ") - Waiting for available thread - Thread Interrupted.");
                                                    writeToLog(814, "Thread Pool Manager's Thread for agent (%1) - Waiting for available thread - Thread Interrupted.",
                                                    			parent.m_name,"");
                                                    continue;
				 }
	             break;

 			     // Command 10 differs from command 1 only in its handler, which skips the
 			     // statistics and recovery list updates.
 			     case 10:      // Sending a reprocessed bundle
		        			 	  	     r = new BundleCmndRunnable(bundle) {
							   						  public void run()
							        			                                  {
							        			                                   try 	{   // Send the bundle to the data agent
							        			                           			          sendReprocessBundle(cmdBundle);
							        			                      			      }
				        			                      			          catch(Exception e) { }
				        			                                                  cmdBundle = null;
				        			                            	  }
							        			              		   };
					try { // Wait for free thread
							  	mngr.execute(r);
				    }
					catch (InterruptedException x)  {
			                            	    // In this case the waiting has been interrupted (terminating)
	                    	            	    // Log
                                                Thread.currentThread().interrupt();
                                                writeToTrace("Thread Pool Manager's Thread for agent (" + parent.m_name + ") - Waiting for available thread - Thread Interrupted.");
                                                writeToLog(814, "Thread Pool Manager's Thread for agent (%1) - Waiting for available thread - Thread Interrupted.",
                                                			parent.m_name,"");
                                                continue;
				    }
			        break;

			     // Unknown commands are logged as message 811 and discarded, with no open-bundle
			     // release.
			     default: {
                                writeToTrace("Warning Unknown bundle command - Thread Pool Manager in Agent (" + parent.m_name + ").");
                                writeToLog(811, "Warning Unknown bundle command - Thread Pool Manager in Agent (%1).",
                                		    parent.m_name,"");
                                break;
                          }
            };// end -- switch

            // Ran through the switch
            r        = null;
            bundle   = null;

        }; // end -- while

        // Finished while loop Check to see if there was commands still out on the queue
        while (!bundles.isEmpty()) {
        	try {    // Wait for next bundle queue entry
                // Called only after isEmpty has reported entries.
                bundle = (asysParmBundle) bundles.remove();
        	} catch (InterruptedException x)
            		{
            			// In this case the waiting has been interrupted (terminating)
              			Thread.currentThread().interrupt();
      	        		// Restores the interrupt flag and re-tests isEmpty, so an interrupt here
      	        		// does not end the drain early.
      	        		continue;
            		}

        	// Ok We got a bundle;  handle the completion and error commands directly
            switch(bundle.getCommand()) {
	           	 case 4:
	           	 	  completedBundle(bundle);
	           	 	  break;

				 case 5:
		   		 	  commitErrBundle(bundle);
	             	  break;

				 case 9:     // an error
		   		 	  errorBundle(bundle);
	             	  break;

	             default:  break;
        	};// end -- switch

            // Ran through the switch
            bundle   = null;
        };// end -- while

        // Releases terminate, which is blocked until this is set.
        done.setValue(true);

    }; // end -- runMngr method

    // Supporting Bundle Commands Methods,

    protected void commitErrBundle(asysParmBundle bundle) {
   		// Passed to the recovery list update; set when the queue is retrying or the parent agent
   		// is suspended.
   		boolean bLeave    = false;
   		try {
   				writeToTrace("Handling bundle with a commit error from the information agent" +
   							 " (Batch ID: " + bundle.getBatchID() + " Start: " + bundle.getStartSeq() +
   				             " End: " + bundle.getEndSeq() + ") " + parent.m_name + ".");
   				// Mark the bundle with its error status
              	bundle.setStatus(4,"Bundle had a commit error from the information agent.");

              	// Retry state or a suspended agent sets the leave flag
            	if ((bundles.isInRetryState()) || (parent.isSuppended()))
            		bLeave = true;

              	// The recovery list receives the error store and statistics as well, so this
              	// single call records the bundle's outcome in all three.
              	list.update(bundle,errBundles,stats,bLeave);

              	writeToTrace("Bundle had a commit error from the information agent" +
   							 " (Batch ID: " + bundle.getBatchID() + " Start: " + bundle.getStartSeq() +
   				             " End: " + bundle.getEndSeq() + ") " + parent.m_name + ".");
   		}
   		catch(Exception e)	{
	    				writeToTrace("Error - while completing a bundle (Batch ID: " + bundle.getBatchID() +
	    							 " Start: " + bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") that in error" +
   					             	 " - agent (" + parent.m_name + ").");
               	   	    writeToLog(820, "Error - while completing a bundle (%1) that in error - agent (%2).",
               	   	    			(bundle.getBatchID() + " : " + bundle.getStartSeq() + " : " + bundle.getEndSeq()), parent.m_name);
   		}
   		finally { // Always release the open bundle count
    		// The open count is keyed by batch ID and start sequence, the same pair that
    		// identifies the bundle everywhere else here.
    		bundles.decrementsOpenBundles(bundle.getBatchID(), bundle.getStartSeq()); // open bundles
		}
   }

   /**
    * Same flow as commitErrBundle but leaves the bundle's status untouched: set the leave flag,
    * update the recovery list, and release the open count in finally.
    */
   protected void completedBundle(asysParmBundle bundle) {

   		boolean bLeave    = false;
   		try {
   				writeToTrace("Handling completed bundle (Batch ID: " + bundle.getBatchID() + " Start: " +
   					bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") " + parent.m_name + ".");
              	// Update list
              	//=============
              	// Retry state or a suspended agent sets the leave flag
            	if ((bundles.isInRetryState()) || (parent.isSuppended()))
            		bLeave = true;

              	list.update(bundle,errBundles,stats,bLeave);
              	writeToTrace("Completed bundle (Batch ID: " + bundle.getBatchID() + " Start: " +
   					bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") " + parent.m_name + ".");
   		}
               	catch (Exception e) {
	    				writeToTrace("Error - completing a bundle (Batch ID: " + bundle.getBatchID() +
	    							 " Start: " + bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ")" +
   					             	 " agent (" + parent.m_name + ").");
               	   	    writeToLog(819, "Error - completing a bundle (%1) agent (%2).",
               	   	    			(bundle.getBatchID() + " : " + bundle.getStartSeq() + " : " + bundle.getEndSeq()), parent.m_name);
               	}
   		finally { // Always release the open bundle count
    		bundles.decrementsOpenBundles(bundle.getBatchID(), bundle.getStartSeq()); // open bundles
		}
   }

   /**
    * Gives a status of 5 only to bundles without an error code yet, so a bundle that arrived with
    * an import error keeps that code; the recovery update and open-count release follow the same
    * pattern as the other finishing handlers.
    */
   protected void errorBundle(asysParmBundle bundle) {

   		boolean bLeave    = false;
   		try {
   				writeToTrace("Handling bundle with a maintenance error (Batch ID: " + bundle.getBatchID() + " Start: " +
   					bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") " + parent.m_name + ".");
   				// Mark the bundle with an error status unless it already has one
   			 	if ( bundle.getError() == 0)
              		bundle.setStatus(5,"Bundle had a maintenance error");

              	// A retrying queue or suspended parent agent sets the leave flag passed to the
              	// recovery list.
              	if ((bundles.isInRetryState()) || (parent.isSuppended()))
            		bLeave = true;

              	// Runs whether or not the status was changed above, so bundles that already carry
              	// an error are recorded too.
              	list.update(bundle,errBundles,stats,bLeave);

              	writeToTrace("Bundle had a maintenance error (Batch ID: " + bundle.getBatchID() + " Start: " +
   					bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") " + parent.m_name + ".");
   		}
   		catch(Exception e)	{
	    				writeToTrace("Error - while processing a bundle (Batch ID: " + bundle.getBatchID() +
	    							 " Start: " + bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") that in error" +
   					             	 " - agent (" + parent.m_name + ").");
               	   	    writeToLog(850, "Error - while processing a bundle (%1) that in error - agent (%2).",
               	   	    			(bundle.getBatchID() + " : " + bundle.getStartSeq() + " : " + bundle.getEndSeq()), parent.m_name);
   		}
   		finally { // Always release the open bundle count
    		bundles.decrementsOpenBundles(bundle.getBatchID(), bundle.getStartSeq()); // open bundles
		}
   }

   /**
    * Adds the bundle's entry count to the statistics before anything else, so bundles with errors
    * are counted too. A bundle with an import error is requeued with command 9 and its batch ID
    * and end sequence are saved to the recovery list. A clean bundle has its sequence range saved
    * to the recovery list, then travels as the data of a data-engine transaction to the data
    * agent. This method never releases the open-bundle count; the finishing handlers do that.
    */
   protected void sendNewBundle(asysParmBundle bundle) {
   		asysTransact t         = null;
		asysParmHashtable p    = null;

   		try {
   				writeToTrace("Handling new bundle (Batch ID: " + bundle.getBatchID() + " Start: " +
   					bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") " + parent.m_name + ".");

   				// Add count to stats
   				stats.add(bundle.getBatchID(),bundle.count());

   				// check for error
   				if (bundle.getError() != 0)
	   			{
    					// The bundle's error detail goes into the trace so the import error can be
    					// identified before the error cycle handles it.
    					writeToTrace("Batch ID: " + bundle.getBatchID() + " Start: " +  bundle.getStartSeq() +
    							 	" End: " + bundle.getEndSeq() + " Bundle has import error " + "[" + bundle.getDetail() + "]");

    					// The command is changed before the bundle is queued so the manager
    					// dispatches it to errorBundle, not back to this method.
    					bundle.setCommand(9);

   						// Place on queue for error cycle
       					bundles.add(bundle);

       					// Add bundle to recovery list and save
       					list.addInfo(bundle.getBatchID(),bundle.getEndSeq());
       					// The recovery list and statistics are saved right after the change, so
       					// the error record survives a restart.
       					list.save();

       					// Save stats
       					stats.save();
	   			}
	   			else
	   			{
                    // Add to processed list as current
               	    list.add(bundle.getBatchID(),bundle.getStartSeq(),bundle.getEndSeq());

               	    // The sequence range is saved before the send, so the recovery list already
               	    // holds it if the send fails.
               	    list.save();

               	    writeToTrace("Batch ID: " + bundle.getBatchID() + " Start: " +  bundle.getStartSeq() + " End: " + bundle.getEndSeq() +
					             " Bundle sent to Data Agent");

			        // Save Stats
			        stats.save();

                    // Get transaction
	               		t = parent.newTransact(asysCmnd.DATA_ENGINECMD, 2);
    	                // The subcommand and target id tell the data agent to add the bundle's
    	                // elements as a batch; the bundle itself travels as the transaction data.
    	                p = new asysParmHashtable();
    	   	            p.m_id = target;
    	   		        p.m_subCmd = asysCmnd.NATIVE_USR_ADDELEMENTBATCH;
    	   		        t.m_parm = p;
    	   		        t.m_data = bundle;
    	                // Delivered to the data agent named agentData at agentDataServer.
    	                parent.send(t, agentData, agentDataServer);
               	}
   		}
   		catch(Exception e)
   		{
    				writeToTrace("Error creating a new bundle (Batch ID: " + bundle.getBatchID() +
			    				 " Start: " + bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") and sending to data agent" +
		             			 " - agent (" + parent.m_name + ").");

               	   	// After logging, a bundle already requeued as command 9 is left to the error
               	   	// cycle; any other bundle goes straight to errorBundle so its open count is
               	   	// released exactly once.
               	   	writeToLog(813, "Error creating a new bundle (%1) and sending to data agent - agent (%2).",
               	   	    		   (bundle.getBatchID() + " : " + bundle.getStartSeq() + " : " + bundle.getEndSeq()), parent.m_name);

               	   	// A bundle already requeued as command 9 is finished by the error cycle
               	   	if (bundle.getCommand() != 9)
               	   		errorBundle(bundle);
   		}
   }

   /**
    * Same send path as sendNewBundle, but with no statistics count and no recovery list add or
    * save; an import error is still requeued as command 9.
    */
   protected void sendReprocessBundle(asysParmBundle bundle) {
   		asysTransact t         = null;
		asysParmHashtable p    = null;

   		try {
   				writeToTrace("Handling reprocess bundle (Batch ID: " + bundle.getBatchID() + " Start: " +
   					bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") " + parent.m_name + ".");


   				// check for error
   				if (bundle.getError() != 0)
	   			{
    					writeToTrace("Batch ID: " + bundle.getBatchID() + " Start: " +  bundle.getStartSeq() +
    							 	" End: " + bundle.getEndSeq() + " Bundle has import error " + "[" + bundle.getDetail() + "]");

    					// The command becomes 9 before queuing so the manager routes the bundle to
    					// errorBundle.
    					bundle.setCommand(9);

   						// Place on queue for error cycle
       					bundles.add(bundle);
	   			}
	   			else
	   			{
               	    writeToTrace("Batch ID: " + bundle.getBatchID() + " Start: " +  bundle.getStartSeq() + " End: " + bundle.getEndSeq() +
					             " Bundle sent to Data Agent");

                    // Get transaction
	               		t = parent.newTransact(asysCmnd.DATA_ENGINECMD, 2);
    	                // Builds the same batch-add parameters as a new bundle, addressed to the
    	                // same target.
    	                p = new asysParmHashtable();
    	   	            p.m_id = target;
    	   		        p.m_subCmd = asysCmnd.NATIVE_USR_ADDELEMENTBATCH;
    	   		        t.m_parm = p;
    	   		        t.m_data = bundle;
    	                parent.send(t, agentData, agentDataServer);
               	}
   		}
   		catch(Exception e)
   		{
    				writeToTrace("Error reprocessing a bundle (Batch ID: " + bundle.getBatchID() +
			    				 " Start: " + bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") and sending to data agent" +
		             			 " - agent (" + parent.m_name + ").");

               	   	writeToLog(859, "Error reprocessing a bundle (%1) and sending to data agent - agent (%2).",
               	   	    		   (bundle.getBatchID() + " : " + bundle.getStartSeq() + " : " + bundle.getEndSeq()), parent.m_name);

               	   	// Same guard as in sendNewBundle: a bundle already requeued as command 9 is
               	   	// finished by the error cycle, so errorBundle is not called twice for it.
               	   	if (bundle.getCommand() != 9)
               	   		errorBundle(bundle);
   		}
   }

   // Utility Methods

   protected synchronized void writeBundle(asysParmBundle bundle) throws IOException {

            BufferedWriter out = null;
            File    file      = null;	           // Write the bundle out to a file

            // Write the bundle as hashtables
          	file = new File("temp.txt");
          	if (file.exists()) {
             		file.createNewFile();
            }

          	// The append flag keeps every earlier bundle; each call adds to the end of the file.
          	out = new BufferedWriter(new FileWriter("temp.txt",true));

          	// Write bundle header
          	out.write("Batch ID: " + bundle.getBatchID() +
          		      " Start: " + bundle.getStartSeq() +
          		      " End: " + bundle.getEndSeq());
          	out.newLine();

          	// write each bundle entry
          	for (int i=0; i<bundle.count(); i++) {
                	// Every entry must be a parameter hashtable; any other type throws
                	// ClassCastException, which the calling methods catch and log.
                	asysParmHashtable  h = (asysParmHashtable) bundle.get(i);
                	// Each PrintWriter wraps the same buffered writer, so the entries land in its
                	// buffer in order and reach the file when it is closed.
                	h.dump(new PrintWriter(out));
          	};

          	// Closing flushes the buffer; until this runs, nothing written by this call is on
          	// disk.
          	out.close();

   }

   /**
    * Handles command 2; a write failure is traced and logged as message 815, and nothing else
    * happens.
    */
   protected void writeBundleNoRsp(asysParmBundle bundle) {

   		try {

	           	writeBundle(bundle);

           	}
   		catch(Exception e)
   		{
    				writeToTrace("Error writing a bundle (Batch ID: " + bundle.getBatchID() + " Start: " +
	    						 bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") to a file" +
				             	 " - agent (" + parent.m_name + ").");

    				writeToLog(815, "Error writing a bundle (%1) to a file - agent (%2).",
    						   (bundle.getBatchID() + " : " + bundle.getStartSeq() + " : " + bundle.getEndSeq()), parent.m_name);
   		}
   }

   /**
    * Write and send share one try block, so the import transaction goes out only if the file write
    * succeeded.
    */
   protected void writeBundleRsp(asysParmBundle bundle) {
   			asysTransact t = null;

   			try {

	           	writeBundle(bundle);

	           	// Send out another transaction to get a response
               	t = parent.newTransact(asysCmnd.IMPORT_BUNDLE, 3);
               	t.m_parm = bundle;
               	parent.send(t, parent.m_name, "");

           	}
   		catch(Exception e)
   		{
    				writeToTrace("Error writing a bundle (Batch ID: " + bundle.getBatchID() + " Start: " +
    						 	 bundle.getStartSeq() + " End: " + bundle.getEndSeq() + ") to a file" +
         				     	 " - agent (" + parent.m_name + ").");

    				writeToLog(815, "Error writing a bundle (%1) to a file - agent (%2).",
    						   (bundle.getBatchID() + " : " + bundle.getStartSeq() + " : " + bundle.getEndSeq()), parent.m_name);
   		}
   }

   // Manager Methods...........................................

   	 // Used to start the bundle managing
     public void start() {
	 			// Releases the manager thread if it is parked in waitWhileSuspended; if it is not
	 			// parked, the next pass simply does not wait.
	 			suspendImport.setValue(false);

     }

     // Thread wraps run manager
     protected void startRunnable() {
         continueLooping = true;
         Runnable r = new Runnable() {
             public void run() {
             		boolean cont = true;
    // Starting Manager Runnable
    // Any exception thrown by the manager is logged and the manager is restarted.
		    		while (cont) {
		    				try {
		    	 						runMngr();
		    	 						cont=false;
		    	 				}
		    	 			 	catch(Exception x) {
		    	 							// Log the error and run the manager again
											writeToTrace("Import Thread Manager for agent (" + parent.m_name + ")"+
    			                     						 " - Unknown exeception(" + x.getMessage() +  ") - Thread Interrupted.");
	                    					writeToLog(839, "Import Thread Manager for agent (%1) - Unknown(%2) - Thread Interrupted.",
                         							 		parent.m_name,x.getMessage());
			            		}
             		} // end - of Internal While
           } // end-of Run
         }; // end-of Runnable Creation
         writeToTrace("Starting the Thread Manager - " + parent.m_name);
         // Create the new thread, based off of the Runnable creation above
         internalThread = new Thread(r, "ImportThreadManager");
         internalThread.start();
   }

   /**
    * Takes effect only at the top of the manager's next pass: a bundle already taken from the
    * queue is still dispatched, and work already in the pool keeps running.
    */
   public void stop()
   {
		// This will cause the Manager Thread to suspend
		writeToTrace("suspending the Thread Manager - " + parent.m_name);
   		suspendImport.setValue(true);
   }

   public int[] threadsInfo()
   {
		// Delegates to the pool; this manager adds nothing to the figures.
		return mngr.threadsInfo();
   }

   /**
    * The order matters: the flag is cleared first so that the waits broken by the interrupt fall
    * through to the loop test and end the loop; the workers are asked to stop before the drain
    * runs on the manager thread. The caller then blocks until the drain finishes, and an interrupt
    * during that wait is ignored.
    */
   public void terminate() {

   		continueLooping = false;

   		mngr.stopRequestAllWorkers();
   		internalThread.interrupt();

   		// wait until done
   		try {
   					// Returns once runMngr sets done at the end of its drain.
   					done.waitUntilTrue(0);
   		} catch (InterruptedException x) {
   		}

   		writeToTrace("terminating the Thread Manager - " + parent.m_name);
   }

   // the manager run suspension
    protected void waitWhileSuspended() throws InterruptedException {
          // Wait for start command, (i.e. wait while suspended)
          synchronized(suspendImport) {
                // The finally block below resets the suspended marker even when the wait is
                // interrupted during terminate.
                if (suspendImport.isTrue()) {
                       try {
                       // Mark the manager thread as suspended
                       internalThreadSuspended.setValue(true);
                       // wait
                       suspendImport.waitUntilFalse(0);
                     } finally {
                       // Mark the manager thread as resumed
                       internalThreadSuspended.setValue(false);
                     }

               }
          }
    }

    // Logging and trace
    protected void writeToTrace(String message) {
   			// Tracing is skipped when no trace was supplied.
   			if (trace != null)
   				trace.writeln(message);
    }

    /**
     * Logging is skipped when no log was supplied; the message id picks the entry and the two
     * strings fill its %1 and %2 placeholders.
     */
    protected void writeToLog(int msgID,String message,String ins1,String ins2) {
    		if (log != null)
    			log.logMessage(msgID,message,ins1,ins2);
    }


	// Base Runnable for Bundle command

    class BundleCmndRunnable implements Runnable
    {
		public asysParmBundle            cmdBundle;

		public BundleCmndRunnable (asysParmBundle bundle) {
			super();
			cmdBundle = bundle;
		} // end-of constructor;

        public void run() {
        	throw new UnsupportedOperationException("Method run() not yet implemented.");
        } // end-of run method;
    }

} // end-of class asysImportThreadMngr
