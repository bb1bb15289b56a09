package com.melrelix.agents.process.invoke;

import com.melrelix.agents.process.procBaseInvoke;
import com.melrelix.agents.process.trans;
import com.melrelix.agents.process.transInternal;
import com.melrelix.agents.process.transInternalQueue;
import com.melrelix.agents.process.worker;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

//-------------------------------------------------------------
// javaScript -- invoke component that executes JavaScript
// work items.
//-------------------------------------------------------------

public class javaScript extends procBaseInvoke
{
  /**
   * This stays null until startProcessing succeeds, and status requests fall back to a plain
   * response while it is null.
   */
  private worker m_work = null;

  /**
   * initialize -- initialize at agent start
   */
  public void initialize()
  {
    // tell the agent this component is ready
    m_env.procReady(this);
  }

  /**
   * start -- start this component.
   */
  public void start()
  { }

  /**
   * start2 -- start this component.
   */
  public void start2()
  {
    // Processing starts here only when the component is enabled; start itself does nothing.
    if( isProcEnabled() )
      startProcessing();
  }

  //************************************************************
  // abstract method handlers
  //************************************************************

  /**
   * handleRequest -- handle a trans request.
   *
   * @param    trans
   * @return   none
   */
  public void handleRequest(trans tr)
  {
    transInternal tri = (transInternal)tr;
    switch(tri.m_cmd)
    {
      // enable / disable processing
      case transInternal.SETSTATE:
        String newState = tri.m_parm;
        // "1" stops the work and any other value starts it, creating a new javaScriptWork each
        // time.
        if( newState.equals("1") )
          stopProcWork();
        else
          startProcessing();
        m_env.procRespond(tri);
        break;

      // delete
      case transInternal.DELETE:
        handleDelete(tri);
        break;

      // new work queued
      case transInternal.QUEUENOTIFY:
        transInternalQueue tq = (transInternalQueue)tri;
        notifyNewWork(tq.m_handler);
        break;

      default:
        // Commands not handled here go to procBaseInvoke.
        super.handleRequest(tr);
        break;
    }
  }

  /**
   * handleExternalRequest -- handle an external request.
   */
  public void handleExternalRequest(trans tr)
  {
    asysTransact t = tr.m_req;
    asysParmHashtable p = (asysParmHashtable)t.m_parm;

    switch(p.m_subCmd)
    {
      // status
      case asysCmnd.CONTROL_GETACTIVITY:
        if( m_work != null )
          m_work.handleStatus(t);
        else
          m_env.respond(t);
        break;

      // handler parms
      case asysCmnd.PROCESS_ADM_GETHANDLERPARMS:
        handleGetHandlerParms(tr);
        break;
    }
  }

  /**
   * handleExternalResponse -- handle an external response.
   */
  public void handleExternalResponse(trans tr)
  { }

  /**
   * addHandlers -- generate the handler string information
   */
  public void addHandlers(asysParmResult res)
  {
    new asysParmHashtable();
    asysParmVector row = new asysParmVector();
    // The handler name ends in "execute", the same name startProcessing registers with
    // startProcWork.
    row.setValues("","NONE"
      ,m_id+".execute"
      ,"Execute JavaScript");
    res.add(row);
  }

  /**
   * getSummaryStatus -- return a short descriptor of the job
   */
  public String getSummaryStatus()
  {
    String ret = "";

    ret += "javaScript";

    return ret;
  }


  //************************************************************
  // Internal handlers
  //************************************************************

  /**
   * handleDelete -- handle a delete
   */
  private void handleDelete(transInternal tr)
  {
    // Deletion is always refused, and the error is returned to the requester.
    tr.setError(5084,
      "This component cannot be deleted.","","");
    m_env.procRespond(tr);
  }

  /**
   * handleGetHandlerParms -- get the parms for a handler.
   */
  private void handleGetHandlerParms(trans tr)
  {
    asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
    p.getValue("method");

    // return with the parms
    asysParmResult res = new asysParmResult();

    asysParmVector row = new asysParmVector();
    // The same two rows are returned whatever handler is asked about.
    row.setValues("Script File","String","2");
    res.add(row);

    row = new asysParmVector();
    row.setValues("Return","String","1");
    res.add(row);

    tr.m_req.m_data = res;
    m_env.respond(tr.m_req);
  }

  /**
   * startProcessing -- start the processing
   */
  private void startProcessing()
  {
    // The error caught is NoClassDefFoundError, not an Exception, because a class missing from the
    // classpath surfaces as that error when javaScriptWork is first loaded. The component then
    // logs 5097 and carries on without starting work.
    try
    {
      m_work = new javaScriptWork(m_id);
      m_work.setModel(m_env,null);

      Vector handlers = new Vector();
      handlers.addElement("execute");
      startProcWork(handlers, m_work);
    }
    catch( NoClassDefFoundError e )
    {
      m_env.m_compLog.logMessage(5097,
         "An error occurred (%1) loading the JavaScript processor.  The probable cause is that js.jar is not in the classpath.  The definition %2 cannot be used.",
         e.getMessage(), "JavaScript.execute");
    }
  }
}
