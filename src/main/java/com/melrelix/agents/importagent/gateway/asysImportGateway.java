package com.melrelix.agents.importagent.gateway;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.asysTraceMngr;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.util.asysBooleanLock;
import com.melrelix.util.asysQueue;
import com.melrelix.util.asysTrace;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base gateway: a single worker thread fills a bounded queue that consumers drain through getNext,
 * and start and stop toggle suspendImport.
 */
public abstract class asysImportGateway implements asysImportGatewayIF
{
  protected String name;
  protected asysAgent parent;
  protected String traceName;
  private Thread internalThread = null;
  protected boolean validParam=true;

  // Log
  protected asysLogIF log;

  // Control variables
  protected volatile boolean continueLooping = false;

  // Tracing
  protected asysTrace trace = null;
  protected asysTraceMngr traces = null;

  // Re-Try
  protected String recoveryBatchID = null;
  protected int startSeqNum = 0;

  // Zero length files
  protected boolean allowZeroFiles = true;

  // This is our list of data items
  protected asysQueue queue = new asysQueue();

  /**
   * Begins true, so the worker is held in waitWhileSuspended until start() is called.
   */
  protected asysBooleanLock suspendImport = new asysBooleanLock(true); //true blocks and false doesnt
  protected asysBooleanLock internalThreadSuspended = new asysBooleanLock(true); // true while the thread waits suspended

  // Current Values
  protected volatile String lastBatchID = "";
  protected volatile String currBatchID = "";
  protected volatile long currSeqNum = 0;

  // Parms
  protected asysParmList parmsList = new asysParmList();



  public asysImportGateway()
  {
    setName("Abstract Gateway");
    setTraceManager( null ) ;
    setTraceName( "None" );
    setTrace( null );

  }



  protected abstract void runImport(boolean doRecovery);



  /**
   * add may block when the queue is full, which is why InterruptedException is thrown.
   */
  protected synchronized void addToList(asysParmHashtable item) throws InterruptedException
  {
    queue.add(item);
  }



  public int elementsQueued()
  {
    return queue.getSize();
  }



  public String getCurrBatchID()
  {
    return currBatchID;
  }



  public long getCurrSeqNumber()
  {
    return currSeqNum;
  }



  public String getLastBatchID()
  {
    return lastBatchID;
  }



  public String getName()
  {
    return name;
  }



  public asysParmHashtable getNext() throws InterruptedException
  {
    asysParmHashtable item = null;

    // get the lock
    synchronized (queue)
    {
      // wait until are list contains data
      queue.waitWhileEmpty();
      item = (asysParmHashtable) queue.remove();

    }
    // return the item
    return item;
  }



  public boolean isAlive()
  {
    // Throws NullPointerException if called before setDetails has started the thread.
    return internalThread.isAlive();
  }



  public boolean isStopped()
  {
    return suspendImport.isTrue();
  }



  protected void startRunnable()
  {
    continueLooping = true;
    Runnable r = new Runnable()
    {
      public void run()
      {
        boolean cont = true;
        boolean doRecovery = true;
        // A normal return ends the loop. After an exception one error EndOfBatch element is queued
        // and runImport runs again with recovery off, so a repeating exception loops until terminate.
        while (cont && continueLooping)
        {
          try
          {
            runImport(doRecovery);
            cont = false;
          }
          catch (Exception x)
          {
            // if exception occurs what the hell do we do
            // end the current batch at this spot and then leave!!!!
            doRecovery = false;
            asysParmHashtable element = new asysParmHashtable();
            // write batch id
            element.setValue("BatchID", currBatchID);
            // write end of batch token
            element.setValue("SeqNumber", "EndOfBatch");
            // write error status
            element.setValue("Status", "Error");
            // signal about the error
            element.setValue("ErrorDetails", "Unknown Exception end of batch will be signaled.");
            // Write to the log
            writeToLog(901, "%1%2", "Unknown Exception end of batch will be signaled.",x.getMessage());
            // print the trace
            dumpTrace(x);
            try
            {
              addToList(element);
            }
            catch (InterruptedException ie)
            {
              // Restores the interrupt flag and leaves the loop.
              Thread.currentThread().interrupt(); // restore for later
              cont = false;
              writeToTrace("Thread Interrupted - Waiting in importing data to add a end of batch element with error.");
              writeToLog(924, "Thread Interrupted - Waiting in importing data to add a end of batch element with error.","","");
            }
          }
        }
      }
    }; //runnable
    // Start thread
    writeToTrace("Starting Import Gateway Thread - " + name);
    internalThread = new Thread(r, "ImportGatewayImporter");
    internalThread.start();
  }



  /**
   * Does nothing except set parent when validParam is false, so no thread is started. It replaces
   * the queue before the thread starts, so any element added earlier is dropped.
   */
  public void setDetails(asysLogIF log, asysAgent parent, asysTraceMngr agentTraces, int high, int low, String batchid, int seqNum, boolean allowZero)
  {
    this.parent = parent;
    if(validParam)
    {
      queue = new asysQueue(high, low);
      recoveryBatchID = batchid;
      startSeqNum = seqNum;
      allowZeroFiles = allowZero;
      // Setup the trace and
      setTraceManager(agentTraces);
      setTraceName(name);
      if (traces != null)
      {
        trace = traces.create(traceName);
      }
      // Set the trace
      setTrace(trace);
      setLog(log);
      // Start the runnable
      startRunnable();
    }
  }


  protected void setLog(asysLogIF log)
  {
    this.log=log;
  }

  protected void setName(String name)
  {
    this.name = name;
  }



  protected void setTrace(asysTrace trace)
  {
    this.trace = trace;
  }



  protected void setTraceManager(asysTraceMngr traces)
  {
    this.traces = traces;
  }



  protected void setTraceName(String name)
  {
    this.traceName = name;
  }



  public void start()
  {
    // release
    suspendImport.setValue(false);
  }



  public void stop()
  {
    // Hold
    suspendImport.setValue(true);
  }



  public void terminate()
  {
    // this allows the internal thread to cleanly shutdown
    continueLooping = false;
    if (internalThread != null)
    {
      internalThread.interrupt();
    }
    writeToTrace("terminating Import Gateway Thread - " + name);
  }



  protected void waitWhileSuspended() throws InterruptedException
  {
    synchronized (suspendImport)
    {
      // The flag is checked only once: after being woken the worker carries on even if stop() has
      // set it true again.
      if (suspendImport.isTrue())
      {
        try
        {
          internalThreadSuspended.setValue(true);
          // 0 is passed as the timeout and the wait is then left to asysBooleanLock; while
          // waiting, internalThreadSuspended reads true.
          suspendImport.waitUntilFalse(0);
        }
        finally
        {
          internalThreadSuspended.setValue(false);
        }
      }
    }
  }



  public String toString()
  {
    return name;
  }



  protected void writeToLog(int msgID, String message, String ins1, String ins2)
  {
    if (log != null)
      log.logMessage(msgID, message, ins1, ins2);
  }



  protected void writeToTrace(String message)
  {
    writeToTrace(trace, message);
  }



  protected void writeToTrace(asysTrace atrace, String message)
  {

    if (atrace != null)
      atrace.writeln(message);
  }


  /**
   * Counter shared by all gateways that cycles 1 to 99, which keeps dump files written in the same
   * millisecond apart. It is updated without locking.
   */
  static int m_cnt = 0;


  protected void dumpTrace(Exception e)
  {
    try
    {
      // hh is the 12-hour clock, so morning and evening times give the same name; opening in
      // append mode keeps a clash from losing a trace.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_hhmmssSSS");
      String file = formatter.format(new Date(asysAgent.getCurrentTimeMillis()));
      m_cnt++;
      if(m_cnt > 99)
        m_cnt = 1;
      file = file + Integer.toString(m_cnt) + "_TRACE_IGateway.log";
      FileOutputStream fDump = new FileOutputStream(file, true);
      PrintWriter pDump = new PrintWriter(fDump, true);
      pDump.println(asysAgent.getCurrentTime());
      e.printStackTrace(pDump);
      fDump.close();
      pDump.close();

    }
    catch (Exception e1)
    {
      // does nothing just eat the error
      e1.getMessage();
    }
  }
}
