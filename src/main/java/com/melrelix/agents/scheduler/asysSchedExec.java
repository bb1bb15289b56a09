/*
 * Drives the scheduler's task runs. One background thread is created in the constructor but held
 * until start(); it asks asysTasks for due tasks, passes each to execute, and sleeps five minutes
 * between passes. execute records the run in the overall history, the per-task history and the
 * running-task list, then either sends a start transaction to a remote agent or launches a local
 * asysSchedExtExec thread, and finally computes the task's next schedule time. finish closes a run
 * from its task id, execution id, return code and description, then executes any tasks it
 * triggers. status, stop and suspend send control transactions for a running remote task, and
 * those three plus execute synchronize on this object.
 */
package com.melrelix.agents.scheduler;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysBooleanLock;
import com.melrelix.util.asysListException;
import com.melrelix.util.asysTrace;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class asysSchedExec
{
  /**
   * Owning scheduler agent: it builds and sends transactions and supplies the agent name and the
   * encoding for per-task history files.
   */
  private asysAgentSched parent = null;
  private Thread internalThread = null;
  private asysLogIF log = null;
  /**
   * Written by terminate on a caller's thread and read by the scheduling loop, so volatile makes
   * the change visible to the loop without a lock.
   */
  private volatile boolean continueLooping = true;
  private asysTrace trace = null;
  private asysTasks tasks = null;
  /**
   * Starts true, so the scheduling thread blocks in waitWhileSuspended until start() clears it;
   * stop() sets it again.
   */
  private asysBooleanLock suspendThread =
    new asysBooleanLock( true );
  /**
   * Set true only while the loop is parked in waitWhileSuspended and reset in a finally block,
   * even when the wait is interrupted; nothing in this class reads it.
   */
  private asysBooleanLock internalThreadSuspended =
    new asysBooleanLock( true );
  private asysHistory allHistory = null;
  private String histBaseDir;
  private asysRunningTasks runningTasks = null;
  private int histMax;
  /**
   * Local executable runs launched by execute. Every traversal below also holds the list's own
   * lock, because iterating a synchronized list without that lock is not atomic.
   */
  private List                  externalThreads = null;
  /**
   * Shared list of asysParmNameValue entries whose "VALUE" is a server name; it is null-checked
   * before each use and locked whenever this class walks it.
   */
  private List                          badservers = null;

  public asysSchedExec(asysAgentSched agentSched,
             asysLogIF logger,
             asysTrace tracer,
         asysTasks    taskList,
         asysRunningTasks running,
         asysHistory    history,
         String hbase,
         int histmax,
         List badsrv )
  {
    parent = agentSched;
    trace  = tracer;
    log    = logger;
    tasks  = taskList;
    allHistory  = history;
    histBaseDir = hbase;
    histMax = histmax;
    runningTasks = running;
    badservers = badsrv;

    // Built before startRunnable, because the scheduling thread calls removeInactiveThreads on
    // this list.
    externalThreads    =
                Collections.synchronizedList(
                       new LinkedList() );

    // Starting the thread here means it exists as soon as the object does, so isAlive and
    // terminate can use internalThread. It still idles until start() is called.
    startRunnable();
  }

  private void addThread( asysSchedExtExec t )
  {
    synchronized( externalThreads )
    {
      externalThreads.add( t );
    }
  }

  private void clearAll()
  {
    synchronized( externalThreads )
    {
      // Drops every entry without calling terminate on it, so any thread still running is only
      // forgotten, not stopped.
      Iterator i = externalThreads.iterator();

      while( i.hasNext() )
      {
        asysSchedExtExec               t = null;
        t = (asysSchedExtExec)i.next();
        i.remove();
      }
    }
  }

  private asysSchedExtExec getThread( String taskid, String execid )
  {
    synchronized( externalThreads )
    {
      // Returns the first entry whose isThread matches both ids, or null when none match or the
      // list is empty.
      Iterator i = externalThreads.iterator();

      while( i.hasNext() )
      {
        asysSchedExtExec               t = null;
        t = (asysSchedExtExec)i.next();
        if( t.isThread( taskid, execid ) )
          return t;
      }
    }
    return null;
  }

  /** Marks the task as executed and saves the tasks; false, after logging 4052, if the save fails. */
  private boolean markExecuted( Hashtable task, String taskid )
  {
    // The flag goes into the caller's Hashtable before the save, so it stays set in memory even
    // when the save fails.
    task.put( "executed", "Yes" );
    try
    {
      tasks.save();
    }
    catch ( asysListException e )
    {
      writeToLog( 4052,
          "Error - unable to save the tasks XML document - taskid (%1) message (%2).",
            taskid,
            e.getMessage() );
      return false;
    }
    return true;
  }

  public synchronized void execute( Hashtable task,
                                    String start,
                                    String status,
                                    boolean scheduleExecution )
  {
    // Every task passed in must carry a "type" entry, since it is dereferenced below. taskid also
    // becomes the key for both history files and the running list.
    String taskid = (String)task.get( "taskid" );
    // The start timestamp doubles as the execution id. Remote agents receive it as "execid", and
    // finish, status, stop and suspend use it to match a run.
    String execid = start;
    String server = "";
    String agent = "";
    String commandid = "";
    int    command   = 0;
    String commanddesc= "";
    String executable = "";
    String pathdir = "";
    String workdir = "";
    String arguments = "";
    asysTimeSched next = null;

    String description = (String)task.get( "description" );
    String active = (String)task.get( "active" );
    String type = (String)task.get( "type" );
    String statusstr = (String)task.get( "status" );
    String stop = (String)task.get( "stop" );
    String suspend = (String)task.get( "suspend" );
    String schedulingStr = (String)task.get( "schedule" );

    // Remote-agent tasks, compared case-insensitively. Any type other than "xvarm" or "executable"
    // writes nothing and only reaches the rescheduling step at the end.
    if( type.equalsIgnoreCase( "xvarm" ) )
    {
      boolean cantrun = false;

      server = (String)task.get( "server" );
      agent = (String)task.get( "agent" );
      commandid = (String)task.get( "commandid" );
      // commandid must be a decimal integer, otherwise the run is skipped for this pass.
      try
      {
        command = Integer.parseInt( commandid );
      }
      catch( NumberFormatException e )
      {
        writeToTrace( "Invalid command id for task " + taskid );
        return;
      }
      commanddesc = (String)task.get( "commanddesc" );

      // A task whose server matches an entry in the unavailable-server list, ignoring case, is
      // still recorded in both histories but is never sent. The scan does not stop at the first
      // match, so duplicate entries only set the flag again.
      if( badservers != null )
      {
        synchronized (badservers)
        {
          ListIterator i = badservers.listIterator();
          while( i.hasNext() )
          {
            asysParmNameValue             badserver= null;
            badserver =(asysParmNameValue)i.next();
            String                                 s = null;

            s = badserver.getValue( "VALUE" );
            if( s.equalsIgnoreCase( server ) )
            {
              cantrun = true;
            }
          }
        }
      }

      // update history
      try
      {
        // The caller's status text is stored as the open state of this run, and finish later
        // overwrites it with the outcome.
        allHistory.add( taskid,
               start,
               status,
               type,
               agent,
               commanddesc,
               "" );

        if( cantrun )
        {
          // For an unavailable server the run is closed at once, with end time equal to start and
          // a fixed reason, so it never enters the running list.
          allHistory.update( taskid, start, start, "Unavailable server" );
        }
      }
      catch( asysListException e )
      {
        writeToLog( 4034,
            "Error - unable to add to history - taskid (%1) message (%2).",
              taskid + ":" + start,
              e.getMessage() );
        return;
      }

      // save history
      try
      {
        // Each failure below logs and returns, so later steps such as the send and the
        // rescheduling are skipped for that run. Entries already written stay written.
        allHistory.save();
      }
      catch( asysListException e )
      {
        writeToLog( 4036,
            "Error - unable to save history XML document - taskid (%1) message (%2).",
              taskid + ":" + start,
              e.getMessage() );
        return;
      }

      // now add to individual history
      asysHistTask                            hist = null;
      // A fresh per-task history object is built and loaded on each call, so it reads the stored
      // file rather than keeping state between runs.
      hist = new asysHistTask(taskid, histBaseDir, histMax,
                              log,    trace,
        parent.getEncoding() );

      try
      {
        hist.load();
      }
      catch ( asysListException e )
      {
        writeToLog( 4007,
        "Error loading %1 XML document - Message: %2 ", taskid,
        e.getMessage());
        return;
      }

      try
      {
        hist.add( start,
          status,
          type,
          agent,
          commanddesc,
          "" );

        if( cantrun )
        {
          hist.update( start, start, "Unavailable server" );
        }
      }
      catch( asysListException e )
      {
        writeToLog( 4035,
            "Error - unable to add task to individual history - id (%1) message (%2).",
              taskid + ":" + start,
              e.getMessage() );
        return;
      }

      // save the individual history
      try
      {
        hist.save();
      }
      catch ( asysListException e )
      {
        writeToLog( 4037,
            "Error - unable to save individual history XML document- taskid (%1) message (%2).",
              taskid,
              e.getMessage() );
        return;
      }

      // Only a reachable server gets a running-list entry, the executed mark and the start
      // transaction, in that order, so the task is listed as running before the remote agent can
      // answer.
      if( !cantrun )
      {
      try
      {
        runningTasks.add( taskid,
            start,
            agent,
            commanddesc,
            active,
            statusstr,
            stop,
            suspend );
      }
      catch ( asysListException e )
      {
        writeToLog( 4038,
            "Error - unable to add a task to the running task list - taskid (%1) message (%2).",
              taskid + ":" + start,
              e.getMessage() );
        return;
      }

      // mark the task as executed and save the tasks
      if( !markExecuted( task, taskid ) )
        return;

      // send the transaction
      asysParmHashtable                            parm = null;
      asysTransact                                    t = null;
      // The second argument, 2, is passed unchanged by all transactions built in this class.
      t = parent.newTransact( asysCmnd.SCHED_START_CMND,
                  2 );
      try
      {
        parm = tasks.getParameters( taskid );
      }
      catch (asysListException e)
      {
        writeToLog( 4039,
            "Error - unable to get parameters for task (%1) message (%2).",
              taskid,
              e.getMessage() );
        return;
      }

      // A task with no stored parameters still gets a table, so the two ids below can always be
      // added.
      if( parm == null )
      {
        parm = new asysParmHashtable();
      }

      parm.setValue( "taskid", taskid );
      parm.setValue( "execid", execid );

      t.m_parm = parm;
      // The command id parsed from the task selects the sub-command that the remote agent runs.
      t.m_subCmd = command;
      parent.send( t, agent, server );
      } // if( !cantrun )
    } // if( type.equalsIgnoreCase( "xvarm" ) )
    else if( type.equalsIgnoreCase( "executable" ) )
    {
      // Local executable tasks take their executable, path, working directory and arguments from
      // the task entry.
      executable = (String)task.get( "executable" );
      pathdir    = (String)task.get( "path" );
      workdir    = (String)task.get( "workdir" );
      arguments  = (String)task.get( "arguments" );

      // update history
      try
      {
        // The status text is fixed here rather than taken from the caller, and the executable name
        // takes the place that holds the command description for remote tasks.
        allHistory.add( taskid,
               start,
               "Task has been started without finishing",
               type,
               "",
               "",
               executable );
      }
      catch( asysListException e )
      {
        writeToLog( 4034,
            "Error - unable to add to history taskid (%1) message (%2).",
              taskid,
              e.getMessage() );
        return;
      }

      // save history
      try
      {
        allHistory.save();
      } catch ( asysListException e )
      {
        writeToLog( 4036,
            "Error - unable to save history XML document - taskid (%1) message (%2).",
              taskid,
              e.getMessage() );
        return;
      }

      // now add to individual history
      asysHistTask                            hist = null;
      hist = new asysHistTask(taskid, histBaseDir, histMax,
                              log,    trace,
        parent.getEncoding() );
      try
      {
        hist.load();
      }
      catch ( asysListException e )
      {
        writeToLog( 4007,
        "Error loading %1 XML document - Message: %2 ", taskid,
        e.getMessage());
        return;
      }

      try
      {
        hist.add( start,
          "Task has been started without finishing",
          "",
          "",
          "",
          executable );
      }
      catch( asysListException e )
      {
        writeToLog( 4035,
            "Error - unable to add to individual history - taskid (%1) message (%2).",
              taskid,
              e.getMessage() );
        return;
      }

      // save the individual history
      try
      {
        hist.save();
      }
      catch ( asysListException e )
      {
        writeToLog( 4037,
            "Error - unable to save individual history XML document- taskid (%1) message (%2).",
              taskid,
              e.getMessage() );
        return;
      }

      // now add task to running task list
      try
      {
        // The literal "External" fills the agent slot, marking the run as a local process in the
        // running list.
        runningTasks.add( taskid,
            start,
            "External",
            executable,
            active,
            statusstr,
            stop,
            suspend );
      }
      catch ( asysListException e )
      {
        writeToLog( 4038,
            "Error - unable to save running task list - taskid (%1) message (%2).",
              taskid,
              e.getMessage() );
        return;
      }

      // mark the task as executed and save the tasks
      if( !markExecuted( task, taskid ) )
        return;

      // The external thread gets the task id and start time, so getThread can later find it by the
      // same pair. It is registered before start() so that removeInactiveThreads and terminateAll
      // can reach it.
      asysSchedExtExec thread =
        new asysSchedExtExec( parent,
            log,
            trace,
            parent.m_name,
            taskid,
            start,
            executable,
            pathdir,
            workdir,
            arguments );
      addThread( thread );
      thread.start();
    }

    // If the schedule string fails to parse, the exception is swallowed and "next" keeps its
    // previous value.
    if( scheduleExecution )
    {
      // This step is reached only when no earlier failure has returned, so a run that fails to
      // record leaves the task's "next" entry untouched.
      try
      {
        next = new asysTimeSched( schedulingStr );
      }
      catch( asysTimeSchedException e )
      {
      }
      // Hashtable rejects null values, so nothing is put when parsing failed.
      if( next != null )
        task.put( "next", next );
      else
        writeToTrace( "Invalid schedule for task " + taskid );
    }
  }

  public boolean finish( asysParmHashtable task )
  {
    // Timestamps are 17 digits: 4 for the year, 2 each for month, day, hour, minute and second,
    // and 3 for milliseconds, the same format execute receives as its start.
    SimpleDateFormat formatter =
      new SimpleDateFormat ("yyyyMMddHHmmssSSS");
    GregorianCalendar                        now =
    new GregorianCalendar ();
    asysParmHashtable                          h = null;
    boolean                                  ret = false;
    Date                                       d = now.getTime ();
    String                                   end = formatter.format (d);
    String                                taskid = task.getValue ("taskid");
    String                                execid = task.getValue ("execid");
    String code = task.getValue ("code");
    String desc = task.getValue ("description");

    // Inputs are checked in a fixed order (task id, execution id, code, whether the code is
    // numeric, description), and the first failure logs its message and returns false with nothing
    // written.
    if( (taskid == null) || (taskid.length () == 0) )
    {
      writeToLog( 4044,
          "Error - No task id - agent (%1).",
            parent.m_name,
            "" );
      return ret;
    }

    if( (execid == null) || (execid.length () == 0) )
    {
      writeToLog( 4045,
                  "Error - No execution id - agent (%1) taskid (%2).",
                  parent.m_name,
                  taskid );
      return ret;
    }

    if( (code == null) || (code.length () <= 0) )
    {
      writeToLog( 4043,
                  "Error - No returned code - agent (%1) taskid : execid (%2).",
                  parent.m_name,
                  taskid + ":" +execid);
      return ret;
    }

    int  icode;
    try
    {
      // For example, a code of "0" gives icode 0, while "abc" or "1.5" is logged as 4041 and
      // rejected.
      icode = Integer.parseInt(code);
    }
    catch( Exception e )
    {
      writeToLog( 4041,
                  "Error - Invalid returned code - agent (%1) taskid : execid (%2).",
                  parent.m_name,
                  taskid + ":" +execid);
      return ret;
    }

    if( (desc == null) || (desc.length () == 0) )
    {
      writeToLog( 4046,
                  "Error - No description - agent (%1) taskid : execid (%2).",
                  parent.m_name,
                  taskid + ":" +execid);
      return ret;
    }

    // now update task in History (XML)
    try
    {
      // The run is found by task id and execution id, and gets the current time as its end and the
      // reported description as its outcome.
      allHistory.update(taskid,
              execid,
              end,
              desc);
    }
    catch( asysListException e )
    {
      writeToLog( 4048,
          "Error - unable to update a task in history XML document - id (%1) message (%2).",
            taskid + ":" + execid,
            e.getMessage() );
      return ret;
    }

    // save History (XML)
    try
    {
      allHistory.save();
    }
    catch( asysListException e )
    {
      writeToLog( 4036,
          "Error - unable to save history XML document - taskid (%1) message (%2).",
            taskid + ":" + execid,
            e.getMessage() );
      return ret;
    }

    // now update task in individual History (XML)
    asysHistTask                            hist = null;
    hist = new asysHistTask(taskid, histBaseDir, histMax,
                            log,    trace,
      parent.getEncoding() );

    try
    {
      hist.load();
    }
    catch ( asysListException e )
    {
      writeToLog( 4007,
      "Error loading %1 XML document - Message: %2 ", taskid,
      e.getMessage());
      return ret;
    }

    try
    {
      hist.update(execid,
            end,
            desc);
    }
    catch( asysListException e )
    {
      writeToLog( 4049,
          "Error - unable to update a task to individual history - id (%1) message (%2).",
            taskid + ":" + execid,
            e.getMessage() );
      return ret;
    }

    // save individual History (XML)
    try
    {
      hist.save();
    }
    catch( asysListException e )
    {
      writeToLog( 4037,
          "Error - unable to save individual history XML document- taskid (%1) message (%2).",
            taskid,
            e.getMessage() );
      return ret;
    }

    // remove from running task list
    try
    {
      // Only the task id is given, so the running-list entry is removed by task rather than by
      // execution id.
      runningTasks.remove (taskid);
    }
    catch( asysListException e )
    {
      writeToLog( 4047,
          "Error - unable to remove a task from the running task list - id (%1) message (%2).",
            taskid + ":" + execid,
             e.getMessage() );
      return ret;
    }

    Vector                                      trigs = null;
    int                                             i = 0;

    // execute any tasks triggered by this one
    trigs = tasks.findTriggeringTask( taskid, icode );
    for( i = 0;i < trigs.size();i++ )
    {
      Hashtable                                  trig = null;

      trig = (Hashtable)trigs.get( i );
      if( trig != null )
      {
        String                                 start = null;

        // Each triggered task gets its own fresh timestamp as start and execution id, rather than
        // reusing this run's end time.
        now = new GregorianCalendar();
        d = now.getTime();
        start = formatter.format( d );
        String                                 status= null;

        status = "Task triggered by " + taskid + " without finishing";
        // execute is synchronized on this object, so triggered runs are serialized with the
        // scheduling loop and with any other control call.
        execute( trig, start, status, true );
      }
    }

    return true;
  }

  private void terminateAll()
  {
    synchronized( externalThreads )
    {
      // Asks each external thread to terminate but leaves them all in the list;
      // removeInactiveThreads drops them once they are no longer alive.
      Iterator i = externalThreads.iterator();

      while( i.hasNext() )
      {
        asysSchedExtExec               t = null;
        t = (asysSchedExtExec)i.next();
        t.terminate();
      }
    }
  }

  public boolean isAlive()
  {
    // internalThread is assigned by startRunnable in the constructor, so it is set for any
    // constructed instance.
    return internalThread.isAlive();
  }

  private void removeInactiveThreads()
  {
    synchronized( externalThreads )
    {
      // Called at the end of each scheduling pass, so finished external runs stay listed for up to
      // one interval.
      Iterator i = externalThreads.iterator();

      while( i.hasNext() )
      {
        asysSchedExtExec               t = null;
        t = (asysSchedExtExec)i.next();
        if( !t.isAlive() )
        {
          i.remove();
        }
      }
    }
  }

  protected void runScheduling()
  {
    SimpleDateFormat formatter =
      new SimpleDateFormat ("yyyyMMddHHmmssSSS");
    // The first pass uses the time taken here. Later passes use the time refreshed at the bottom
    // of the loop, just after the pulse requests and the pruning.
    GregorianCalendar now = new GregorianCalendar ();

    try
    {
      // An interrupt before the first pass ends the method, and with it the thread, since the
      // wrapper in startRunnable only repeats after an exception. The interrupt flag is restored
      // before logging.
      waitWhileSuspended();
    }
    catch (InterruptedException x)
    {
      Thread.currentThread().interrupt();
      writeToTrace( "Scheduling Thread for "
        + parent.m_name
        + " - Waiting to start or resume - Thread Interrupted." );
      writeToLog( 4023,
      "Scheduling Thread for %1 - Waiting to start or resume - Thread Interrupted.",
        parent.m_name, "" );
      return;
    }

    while( continueLooping )
    {
      try
      {
        // Inside the loop an interrupt does not end the method; continue re-tests continueLooping,
        // so the loop exits only after terminate has cleared it.
        waitWhileSuspended();
      }
      catch (InterruptedException x)
      {
        Thread.currentThread().interrupt();
        writeToTrace( "Scheduling Thread for "
          + parent.m_name
          + " - Waiting to start or resume - Thread Interrupted." );
        writeToLog( 4023,
        "Scheduling Thread for %1 - Waiting to start or resume - Thread Interrupted.",
          parent.m_name, "" );
        continue;
      }

      Vector                                     list = null;

      // All tasks due at this time are started with the same start timestamp, and so the same
      // execution id within one pass.
      list     = tasks.get( now );
      Date                                         d = now.getTime ();
      String                                   start = formatter.format (d);

      for( int i = 0;i < list.size(); i++ )
      {
        Hashtable                                  h = null;

        h = (Hashtable)list.get( i );
        execute( h,
          start,
          "Task has been started without finishing",
          true );
      }

      try
      {
        allHistory.cleanup();
      }
      catch( asysListException e )
      {
        writeToLog( 4028,
        "Error cleanup failed with (%1).",
           e.getMessage(), "" );
      }

      try
      {
        // A 300000 ms pause, which is five minutes. terminate interrupts it. After the interrupt
        // is logged, the continueLooping check below skips the pulse requests.
        Thread.sleep(300000);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        writeToTrace( "Scheduling Thread Interrupted - "
                              + "Waiting for next interval to schedule tasks - "
                              + "Scheduler Agent ("
                              + parent.m_name
                              + ")." );
        writeToLog( 4024,
        "Scheduling Thread Interrupted - Waiting for next interval to schedule tasks - Scheduler Agent (%1).",
          parent.m_name,""
        );
      }

      // Each server in the unavailable list is sent a pulse request addressed to the "CONTROL"
      // agent, one transaction per entry, while the list stays locked.
      if( continueLooping &&
          badservers != null )
      {
        synchronized (badservers)
        {
          for( int i = 0;i < badservers.size(); i++ )
          {
            asysParmNameValue             server = null;
            server = (asysParmNameValue)badservers.get( i );
            String                          serveraddr = null;
            serveraddr = server.getValue( "VALUE" );
            asysTransact                                    t = null;
            t = parent.newTransact( asysCmnd.CONTROL_GETAGENTPULSE,
                        2 );
            parent.send( t,
              "CONTROL",
              serveraddr );
          }
        }
      }
      removeInactiveThreads();
      now = new GregorianCalendar ();
    }
  }

  public void start()
  {
    // Clearing the flag releases the thread from waitWhileSuspended.
    suspendThread.setValue( false );
  }

  protected void startRunnable()
  {
    continueLooping = true;
    Runnable r = new Runnable()
    {
      public void run()
      {
        // runScheduling is called again after any Exception escapes it, after logging 4022. Only a
        // normal return, after an interrupt before the first pass or once the loop ends, stops the
        // thread.
        boolean c = true;

        while( c )
        {
          try
          {
            runScheduling();
            c = false;
          }
          catch( Exception x)
          {
            writeToTrace( "Scheduling Thread for "
              + parent.m_name
              + " - Unknown exeception("
              + x.getMessage()
              + ") - Thread Interrupted." );
            writeToLog( 4022,
            "Scheduling Thread for %1 - Unknown (%2) - Thread Interrupted.",
              parent.m_name, x.getMessage() );
          }
        }
      }
    };
    writeToTrace( "Starting Scheduling Execution Thread - "
            + parent.m_name );
    internalThread = new Thread( r, "SchedulerExec" );
    internalThread.start();
  }

  public synchronized void status( Hashtable task )
  {
    String taskid = (String)task.get( "taskid" );
    String type = (String)task.get( "type" );
    Hashtable rtask                           = null;

    try
    {
      // The running entry's "start" value is the execution id given when the run began, so the
      // status request names that same run.
      rtask = runningTasks.get( taskid );
    }
    catch( asysListException e )
    {
      writeToLog( 4070,
            "Error - unable to get running task (%1) message (%2).",
              taskid,
              e.getMessage() );
      return;
    }

    // If the task is not running, rtask may be null, and nothing is sent.
    if( rtask == null )
      return;
    String execid = (String)rtask.get( "start" );
    // Only remote tasks get a status request; for local executables the call does nothing once the
    // running entry is found.
    if( type.equalsIgnoreCase( "xvarm" ) )
    {
      String server = (String)task.get( "server" );
      String agent = (String)task.get( "agent" );
      String commandid = (String)task.get( "commandid" );
      // Unlike execute, the command id is parsed here without a try block.
      int    command   = Integer.parseInt( commandid );

      // send the transaction
      asysParmHashtable                            parm = null;
      asysTransact                                    t = null;
      t = parent.newTransact( asysCmnd.SCHED_GETSTATUS_CMND,
                  2 );
      try
      {
        parm = tasks.getParameters( taskid );
      }
      catch (asysListException e)
      {
        writeToLog( 4039,
            "Error - unable to get parameters for task (%1) message (%2).",
              taskid,
              e.getMessage() );
        return;
      }

      if( parm == null )
      {
        parm = new asysParmHashtable();
      }

      parm.setValue( "taskid", taskid );
      parm.setValue( "execid", execid );

      t.m_parm = parm;
      t.m_subCmd = command;
      parent.send( t, agent, server );
    }
  }

  public void stop()
  {
    // Only sets the suspend flag. The current pass is not interrupted, and the loop blocks at its
    // next waitWhileSuspended, at the top of the following pass.
    writeToTrace( "suspending the Scheduling Execution Thread - " + parent.m_name );
    suspendThread.setValue( true );
  }

  public synchronized void stop( Hashtable task )
  {
    // Each control message is sent for the task's current run, so a task with no running entry is
    // ignored.
    String taskid = (String)task.get( "taskid" );
    String type = (String)task.get( "type" );
    Hashtable rtask                           = null;

    try
    {
      rtask = runningTasks.get( taskid );
    }
    catch( asysListException e )
    {
      writeToLog( 4070,
            "Error - unable to get running task (%1) message (%2).",
              taskid,
              e.getMessage() );
      return;
    }

    if( rtask == null )
      return;
    String execid = (String)rtask.get( "start" );
    if( type.equalsIgnoreCase( "xvarm" ) )
    {
      String server = (String)task.get( "server" );
      String agent = (String)task.get( "agent" );
      String commandid = (String)task.get( "commandid" );
      int    command   = Integer.parseInt( commandid );

      // send the transaction
      asysParmHashtable                            parm = null;
      asysTransact                                    t = null;

      // Only remote tasks get a stop request; local external threads are stopped only through
      // terminateAll.
      t = parent.newTransact( asysCmnd.SCHED_STOP_CMND,
                  2 );
      try
      {
        parm = tasks.getParameters( taskid );
      }
      catch (asysListException e)
      {
        writeToLog( 4039,
            "Error - unable to get parameters for task (%1) message (%2).",
              taskid,
              e.getMessage() );
        return;
      }

      if( parm == null )
      {
        parm = new asysParmHashtable();
      }

      parm.setValue( "taskid", taskid );
      parm.setValue( "execid", execid );

      t.m_parm = parm;
      t.m_subCmd = command;
      parent.send( t, agent, server );
    }
  }

  public synchronized void suspend( Hashtable task )
  {
    String taskid = (String)task.get( "taskid" );
    String type = (String)task.get( "type" );
    Hashtable rtask                           = null;

    try
    {
      rtask = runningTasks.get( taskid );
    }
    catch( asysListException e )
    {
      writeToLog( 4070,
            "Error - unable to get running task (%1) message (%2).",
              taskid,
              e.getMessage() );
      return;
    }

    if( rtask == null )
      return;
    String execid = (String)rtask.get( "start" );
    // The running entry's "suspended" value chooses the message: "YES", in any case, sends a
    // continue request, and any other value sends a suspend request. The value is dereferenced, so
    // the entry must carry it.
    String suspended = (String)rtask.get( "suspended" );
    if( type.equalsIgnoreCase( "xvarm" ) )
    {
      String server = (String)task.get( "server" );
      String agent = (String)task.get( "agent" );
      String commandid = (String)task.get( "commandid" );
      int    command   = Integer.parseInt( commandid );

      // send the transaction
      asysParmHashtable                            parm = null;
      asysTransact                                    t = null;
      if( suspended.equalsIgnoreCase( "YES" ) )
      {
        t = parent.newTransact( asysCmnd.SCHED_CONTINUE_CMND,
                    2 );
      }
      else
      {
        t = parent.newTransact( asysCmnd.SCHED_SUSPEND_CMND,
                    2 );
      }

      try
      {
        parm = tasks.getParameters( taskid );
      }
      catch (asysListException e)
      {
        writeToLog( 4039,
            "Error - unable to get parameters for task (%1) message (%2).",
              taskid,
              e.getMessage() );
        return;
      }

      if( parm == null )
      {
        parm = new asysParmHashtable();
      }

      parm.setValue( "taskid", taskid );
      parm.setValue( "execid", execid );

      t.m_parm = parm;
      t.m_subCmd = command;
      parent.send( t, agent, server );
    }
  }

  public void terminate()
  {
    // The flag is cleared before the interrupt, so the loop sees false once it wakes from its wait
    // or sleep and exits instead of starting another pass.
    continueLooping = false;
    terminateAll();
    internalThread.interrupt();
    writeToTrace( "terminating Scheduling Execution Thread - " + parent.m_name );
  }

  protected void waitWhileSuspended() throws InterruptedException
  {
    // Holds the lock's monitor while checking and waiting, so start() can clear the flag while
    // this thread waits in suspendThread.waitUntilFalse(0).
    synchronized (suspendThread)
    {
      if( suspendThread.isTrue() )
      {
        try
        {
          internalThreadSuspended.setValue( true );
          suspendThread.waitUntilFalse(0);
        }
        finally
        {
          internalThreadSuspended.setValue( false );
        }
      }
    }
  }

  protected void writeToTrace( String message )
  {
    // A null tracer silences trace output without failing the caller.
    if ( trace != null )
    {
      trace.writeln( message );
    }
  }

  /**
   * Messages hold %1 and %2 placeholders filled from ins1 and ins2; callers pass "" when one is
   * not needed. With a null logger the message is dropped.
   */
  protected void writeToLog( int msgID, String message, String ins1, String ins2  )
  {
    if ( log != null )
      log.logMessage( msgID, message, ins1, ins2  );
  }
}
