/*
 * Runs JavaScript work items with Rhino. processWork passes itself to the context's requests for
 * input parms, attachments and all fields, whose values it then reads from m_parmMap,
 * m_attachments and m_allData. After reserving the activity, it evaluates the file named by the
 * "Script File" parm and calls the script's invoke function with the item data and a server
 * connection. It stores the result in the first output parm, and workDone reports either success
 * or the exception text. Counters kept per call are returned by handleStatus.
 */
package com.melrelix.agents.process.invoke;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.asysConnectSrvr;
import com.melrelix.agents.process.modelBase;
import com.melrelix.agents.process.transInternalProc;
import com.melrelix.agents.process.worker;
import com.melrelix.agents.process.workerContext;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

import java.io.FileReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

public class javaScriptWork implements worker
{
  private asysAgent m_env;
  private String m_compId;
  private asysPlainCounter m_counts = new asysPlainCounter();
  private asysParmHashtable m_parmMap;
  private asysParmList m_outParms;
  private asysParmResult m_attachments;
  private asysParmHashtable m_allData;

  /**
   * javaScriptWork - Constructor
   */
  public javaScriptWork(String compId)
  {
    // Creates the total counter at zero before any work arrives.
    m_counts.update("Total work items", 0);
    m_compId = compId;
  }

  // ************************************************
  // interface methods
  // ************************************************

  /**
   * setModel -- define the model
   */
  public void setModel(asysAgent env, modelBase prod)
  {
    // The model argument is ignored; javaScript passes null here.
    m_env = env;
  }

  /**
   * threadStart -- method called when thread starts
   */
  public void threadStart()
  { }

  /**
   * threadStop -- method called when thread stops
   */
  public void threadStop()
  { }

  /**
   * setParmMap -- set the values of parms as determined with API calls
   */
  public void setParmMap(asysParmHashtable parmMap, asysParmList outParms)
  {
    m_parmMap = parmMap;
    m_outParms = outParms;
  }

  /**
   * setAttachments -- set the values of attachments
   */
  public void setAttachments(asysParmResult attachments)
  {
    m_attachments = attachments;
  }

  /**
   * setAllData -- set the value of all data fields
   */
  public void setAllData(asysParmHashtable data)
  {
    m_allData = data;
  }

  /**
   * handleStatus -- return status of this product
   */
  public void handleStatus(asysTransact t)
  {
    asysParmList l = new asysParmList();
    m_counts.makeList(l);
    t.m_data = l;
    m_env.respond(t);
  }

  /**
   * processWork
   */
  public boolean processWork(
    workerContext ctx,
    String procDesc,
    String startTime,
    String actInstId,
    String procInstId,
    String actClassId,
    String handler,
    String pri,
    String createTime,
    String readyTime,
    String procDef,
    String procRev
  )
  {
    // Counts every call, including calls that return false before the script runs.
    m_counts.update("Total work items", 1);

    // get the short procInstId (remove the part up to the last ':')
    int pos = procInstId.lastIndexOf(":");
    // For "a:b:42", lastIndexOf gives 3 and shortId is "42"; with no ':', pos is -1 and the whole
    // id is kept.
    String shortId 
      = procInstId.substring( pos+1, procInstId.length() );

    // tell the requester to get the parms we need
    if (!ctx.getInputParmRequest(this, handler, procDef, procRev, 
                                 shortId, actClassId) )
      return false;

    // Attachments and all fields are always requested here, whatever the parms contain. A false
    // from any request returns before the activity is reserved.
    if (!ctx.getAttachmentRequest(this, handler, procDef, procRev, 
                                  shortId) )
      return false;

    if (!ctx.getAllFieldsRequest(this, handler, procDef, procRev, 
                                 shortId) )
      return false;

    // reserve the act
    {
      // The reservation is sent over the context's internal connection, tagged "$JAVASCRIPT"; on
      // false the item is left unprocessed.
      transInternalProc tp = new transInternalProc( ctx.getInternalCon() );
      if( !tp.sendReserveAct(procDef, procRev, shortId, actInstId, "$JAVASCRIPT") )
        return false;
    }

    // get the method and process it
    pos = handler.indexOf(".");
    // For handler "JS.execute", method is "execute", the only handler javaScript registers.
    String method = handler.substring( pos+1, handler.length() );
    if( method.equals("execute") )
    {
      String exptReason = null;
      try
      {
        // The finally block pairs this with Context.exit so the thread's Rhino context is released
        // even when evaluation throws.
        Context cx = Context.enter();
        // Each item gets a fresh standard scope, so globals set by one script run do not carry
        // over to the next.
        Scriptable scope = cx.initStandardObjects();

        // add objects
        javaScriptParm xParm = new javaScriptParm();
        xParm.procDesc      = procDesc;
        xParm.startTime     = startTime;
        xParm.actInstId     = actInstId;
        xParm.procInstId    = procInstId;
        xParm.actClassId    = actClassId;
        xParm.handler       = handler;
        xParm.pri           = pri;
        xParm.createTime    = createTime;
        xParm.readyTime     = readyTime;
        xParm.procDef       = procDef;
        xParm.procRev       = procRev;
        xParm.m_attachments = m_attachments;
        xParm.m_allData     = m_allData;
        Scriptable jsArgs;
        // Wrapping xParm lets the script read its public fields and call its getters through
        // "item".
        jsArgs = Context.toObject(xParm, scope);
        scope.put("item", scope, jsArgs);

        jsArgs = Context.toObject(System.out, scope);
        scope.put("out", scope, jsArgs);

        // load and evaluate the file
        String file = m_parmMap.getValue("Script File");
        // The path comes from the "Script File" parm; a missing file throws and is reported
        // through the generic Exception branch.
        FileReader fr = new FileReader(file);
        cx.evaluateReader(scope, fr, "<xvarmcmd>", 1, null);

        // set the api parm
        asysAgentProcess ap = (asysAgentProcess)m_env;
        // Requires m_env to be an asysAgentProcess, using its command set and server for the
        // connection handed to the script.
        asysConnectSrvr asys = new asysConnectSrvr(
          m_compId, ap.m_cmnds, false, "", ap.m_xvarmServer );
        // If invoke is not defined, Rhino returns a non-Function marker, the message below is
        // printed, the output parms stay unchanged, and the item completes without a failure flag.
        Object fObj = scope.get("invoke", scope);

        // invoke the "invoke" function
        if (!(fObj instanceof Function))
          System.out.println("invoke is undefined or not a function.");
        else
        {
          Object[] functionArgs = new Object[] { xParm, asys };
          Function f = (Function)fObj;
          // Calls invoke(item, connection) with the global scope as "this".
          Object fresult = f.call(cx, scope, scope, functionArgs);

          // set the return value
          if( m_outParms.count() > 0 )
          {
            // Only the first output parm receives the result, converted by Context.toString; a
            // returned 7 becomes "7". With no output parms the result is dropped.
            asysParmNameValue nv = (asysParmNameValue)m_outParms.get(0);
            nv.m_value = Context.toString(fresult);
          }
        }
      }
      catch (JavaScriptException jse)
      {
        // A value thrown by the script arrives here, before the general Exception branch.
        String sErr = jse.getMessage();
        System.out.println("JavaScriptException --> " + sErr);
        exptReason = "JavaScriptException --> " + sErr;
      }
      catch (Exception ex)
      {
        String sErr = ex.getMessage();
        System.out.println("Exception --> " + sErr);
        exptReason = "Exception --> " + sErr;
      }
      finally
      { Context.exit(); }

      // Called once per executed item; a non-null exptReason sets the failure flag and becomes the
      // message.
      ctx.workDone(m_parmMap, m_outParms, handler, procDef, procRev, shortId, actInstId,
                   exptReason != null, exptReason != null ? exptReason : "" );
    }

    // true means the item was taken and reserved, even when the script itself failed.
    return true;
  }
}
