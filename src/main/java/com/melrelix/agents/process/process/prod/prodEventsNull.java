package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.process.asysConnectSrvr;
import com.melrelix.apis.process.asysAdmProcProdScripts;
import com.melrelix.base.asysParmList;

/**
 * Event handler for the null JavaScript processor.
 */
public class prodEventsNull extends prodEventsBase
{
  /**
   * These are filled in by the creator after construction. They are shown in every error message
   * below, and stay blank if they are never set.
   */
  public String m_loadErr = "";
  public String m_defId = "";

  /**
   * Loads the product scripts into the script map
   * @param scripts resource containing the source script
   * @param asyson connector to the server
   * @param asysonAsync connector to the Async connection
   */
  public prodEventsNull(asysAdmProcProdScripts scripts, asysConnectSrvr asyson, asysConnectSrvr asysonAsync)
  {
    // The script table is still loaded even though nothing can run. This lets the handlers below
    // report an error only for definitions that actually define a script for the event.
    super(scripts, asyson, asysonAsync);
    // Set up the action map
    scripts.toHashtable(m_scripts,"process/scripts/actions.js",m_actions);
  }
  /**
   * Sends the error message that the JavaScript handler could not be loaded.
   * @param evts List of post-events to handle
   * @param compLog Handler to allow log messages to be output
   */
  @Override
  public void handlePostEvents(postEvents evts, asysLogIF compLog)
  {
    // The before-execute and dossier events are not listed here; handleActivityBeforeExecuteEvent
    // and the process data handlers cover them.
    String scrFunc = "";
    for (int i=0; i < evts.m_events.size(); i++)
    {
      boolean hasScript = false;
      postEvents.evt e = (postEvents.evt) evts.m_events.elementAt(i);
      // The type is compared with ==. This only holds if postEvents type constants are primitives
      // or shared instances.
      if (e.m_type == postEvents.EVT_PROCSTART)
      {
        hasScript = m_scripts.containsKey(EVT_PROCSTART);
      }
      else if (e.m_type == postEvents.EVT_PROCCOMPLETE)
      {
        hasScript = m_scripts.containsKey(EVT_PROCCOMPLETE);
      }
      else if (e.m_type == postEvents.EVT_PROCSUSPEND)
      {
        hasScript = m_scripts.containsKey(EVT_PROCSUSPEND);
      }
      else if (e.m_type == postEvents.EVT_PROCRESUME)
      {
        hasScript = m_scripts.containsKey(EVT_PROCRESUME);
      }
      else if (e.m_type == postEvents.EVT_ACTWAITENTRY)
      {
        // This assumes m_actInst is set for every activity event; if it is null, a
        // NullPointerException is thrown.
        scrFunc = makeActFunction(EVT_ACTWAITENTRY, e.m_actInst.m_actClassId);
        hasScript = m_scripts.containsKey(scrFunc);
      }
      else if (e.m_type == postEvents.EVT_ACTREADY)
      {
        scrFunc = makeActFunction(EVT_ACTREADY, e.m_actInst.m_actClassId);
        hasScript = m_scripts.containsKey(scrFunc);
      }
      else if (e.m_type == postEvents.EVT_ACTCOMPLETE)
      {
        scrFunc = makeActFunction(EVT_ACTCOMPLETE, e.m_actInst.m_actClassId);
        hasScript = m_scripts.containsKey(scrFunc);
      }
      else if (e.m_type == postEvents.EVT_ACTWAITEXIT)
      {
        scrFunc = makeActFunction(EVT_ACTWAITEXIT, e.m_actInst.m_actClassId);
        hasScript = m_scripts.containsKey(scrFunc);
      }
      else if (e.m_type == postEvents.EVT_ACTException)
      {
        scrFunc = makeActFunction(EVT_ACTException, e.m_actInst.m_actClassId);
        hasScript = m_scripts.containsKey(scrFunc);
      }
      // If it has a script send the message.
      if (hasScript)
      {
        // Message 5097 takes the load error as %1 and the definition ID as %2, in that order.
        compLog.logMessage(5097,"An error occurred (%1) loading the JavaScript processor.  The probable cause is that js.jar is not in the classpath.  The definition %2 cannot be used.",m_loadErr,m_defId);
        // Only one message is logged per batch, whatever the number of events that have scripts.
        return; // We're done, no need to say there's more than one problem.
      }
    }
  }
  /**
   * Handle the "Activity-Before-Executed" event.  This is used to allow the activity to perform a last-minute data adjustment.  To allow for the ability to abort the activity the check function is expected to be called after this function.  This event is only called once the activity has been selected and the data for the activity has been set.  However, no worklet exists as of yet.
   * @param model Process model definition for the activity the event occurred in
   * @param pInst Process instance that contains the activity
   * @param aInst The activity that is requesting to execute
   * @param upds Process/activity instance updates that need to be performed.
   * @param err Text description of the error, if one occurs
   * @return Result of the event handling.
   */
  @Override
  public updateResult handleActivityBeforeExecuteEvent(prodModel model, prodProcInst pInst, prodActInst aInst, asysParmList upds, StringBuffer err)
  {
    // Check to see if a script exists for this activity
    String scrFunc = makeActFunction(EVT_ACTEXECUTE, aInst.m_actClassId);
    // The error is reported only through err. The null return means there is no update result, so
    // callers must check err rather than the return value.
    if (m_scripts.containsKey(scrFunc))
    {
      String msg = "JavaScript processor not loaded ("+m_loadErr+").  The probable cause is that js.jar is not in the classpath.  The definition "+m_defId+" cannot be used.";
      err.append(msg);
    }
    return null;
  }
  /**
   * Handles the process-before-data event.  This is performed before the client dossier is created and is used to allow for any pre-checks that need to be performed for the process starts.
   * @param model ProcessModel for the instance being started
   * @param pInst Process instance that is being started
   * @param upds List of updates to perform before the instance is started
   * @param err String for putting any error text needed.
   * @return Result of the process's declaration processing.
   */
  @Override
  public updateResult handleProcessBeforeDataEvent(prodModel model, prodProcInst pInst, asysParmList upds, StringBuffer err)
  {
    // Dossier events have no activity part, so the fixed name is looked up without
    // makeActFunction.
    if (m_scripts.containsKey(EVT_PROCCDBEFORE))
    {
      String msg = "JavaScript processor not loaded ("+m_loadErr+").  The probable cause is that js.jar is not in the classpath.  The definition "+m_defId+" cannot be used.";
      err.append(msg);
    }
    return null;
  }
  /**
   * Handles the process-after-data event.  This is performed after the client dossier is created and contains any post-operation processing.
   * @param model ProcessModel for the instance being started
   * @param pInst Process instance that is being started
   * @param upds List of updates to perform before the instance is started
   * @param compLog Handler to allow log messages to be output
   */
  @Override
  public void handleProcessAfterDataEvent(prodModel model, prodProcInst pInst, asysParmList upds, asysLogIF compLog)
  {
    // There is no err buffer at this point, since the dossier already exists. The failure can only
    // be logged, not used to stop the start.
    if (m_scripts.containsKey(EVT_PROCCDAFTER))
    {
      compLog.logMessage(5097,"An error occurred (%1) loading the JavaScript processor.  The probable cause is that js.jar is not in the classpath.  The definition %2 cannot be used.",m_loadErr,m_defId);
    }
  }
  /**
   * Compiles the source script.  Used to verify that the source script can be compiled.
   * @param lines Source script content to use for compiling
   * @param err The text describing the error if a failure occurs
   * @return Flag to indicate if compilation should continue.  Returns true if the compilation could occur and false otherwise
   */
  public static boolean compileScript(asysParmList lines, StringBuffer err)
  {
    // Nothing to compile.
    return true;
  }
}
