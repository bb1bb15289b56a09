/*
 * Runs a process work item by executing a JavaScript file through Rhino, once a remote callback
 * has approved, prepared and finished the request and the activity has been reserved on the
 * callback's connection. The setters must be called before executeWorkItem. They supply the agent,
 * the parameter table and list, the attachment result and the all-data table that the script run
 * reads. The script's return value goes into the first parameter pair, and the outcome, with any
 * exception text, is passed back through callback.reportResult. A counter tracks work items, and
 * respond returns it as the transaction's data.
 */
package com.melrelix.agents.process.invoke;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.asysConnectSrvr;
import com.melrelix.agents.process.modelBase;
import com.melrelix.agents.process.transInternalProc;
import com.melrelix.agents.process.ProxyHandler;
import com.melrelix.agents.process.RemoteProcessCallback;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

public class ScriptWorkItemHandler implements ProxyHandler
{
  private asysAgent          agent;
  /**
   * The constructor registers the "Total work items" entry with 0, and each executeWorkItem call
   * updates it with 1.
   */
  private asysPlainCounter   workItemCounter = new asysPlainCounter();
  private String             serverName;
  private asysParmHashtable  parmHashtable;
  private asysParmList       parmList;
  private asysParmResult     result;
  private asysParmHashtable  allDataHashtable;


  public void setAgent( asysAgent agent, modelBase model )
  {
    this.agent = agent;
  }


  public void setResult( asysParmResult result )
  {
    this.result = result;
  }


  public void setAllData( asysParmHashtable hashtable )
  {
    this.allDataHashtable = hashtable;
  }


  public void start()
  {
  }


  public void stop()
  {
  }


  public void setParameters( asysParmHashtable hashtable
                           , asysParmList parmList )
  {
    this.parmHashtable = hashtable;
    this.parmList       = parmList;
  }


  /**
   * Builds a fresh list from the counter's values, replaces the transaction's data with it and
   * hands the transaction back to the agent.
   */
  public void respond( asysTransact transact )
  {
    asysParmList parmList = new asysParmList();
    workItemCounter.makeList( parmList );
    transact.m_data = parmList;
    agent.respond( transact );
  }


  public ScriptWorkItemHandler( String serverName )
  {
    workItemCounter.update( "Total work items", 0 );
    this.serverName  = serverName;
  }


  public boolean executeWorkItem( RemoteProcessCallback callback
                                , String procDesc
                                , String startTime
                                , String actInstId
                                , String procInstId
                                , String actClassId
                                , String handler
                                , String pri
                                , String createTime
                                , String readyTime
                                , String procDef
                                , String procRev )
  {
    workItemCounter.update( "Total work items", 1 );
    // Keeps the text after the last colon, so "a:b:42" gives "42"; with no colon, lastIndexOf is
    // -1 and the whole id is kept.
    int lastColonPos = procInstId.lastIndexOf( ":" );
    String procDocInstId = procInstId.substring
                           ( lastColonPos + 1
                           , procInstId.length() );
    // The three callback gates run in this order, and any false ends the call with false before
    // the activity is reserved and without reporting a result.
    if ( !callback.approveRemoteRequest( this
                                       , handler
                                       , procDef
                                       , procRev
                                       , procDocInstId
                                       , actClassId ) )
      return false;
    if ( !callback.prepareRequest( this, handler, procDef, procRev, procDocInstId ) )
      return false;
    if ( !callback.finishRequest( this, handler, procDef, procRev, procDocInstId ) )
      return false;
    transInternalProc trans = new transInternalProc
                               ( callback.getConnection() );
    // The activity is reserved under "$JAVASCRIPT" before any script runs; if this fails the
    // method returns false.
    if ( !trans.sendReserveAct( procDef
                              , procRev
                              , procDocInstId
                              , actInstId
                              , "$JAVASCRIPT" ) )
      return false;
    // For a handler of "script.execute" this yields "execute"; with no period the whole handler is
    // used. Any other service name skips the script and reportResult but still returns true.
    int periodPos = handler.indexOf( "." );
    String serviceName = handler.substring
                          ( periodPos + 1
                          , handler.length() );
    if ( serviceName.equals( "execute" ) )
    {
      Context cx = null;
      Reader cmndReader = null;
      String exptReason = null;
      try
      {
        // Context.enter binds a Rhino context to the current thread, and the Context.exit in
        // finally pairs with it.
        cx = Context.enter();
        Scriptable scope = cx.initStandardObjects();
        javaScriptParm thisParm = new javaScriptParm();
        thisParm.procDesc     = procDesc;
        thisParm.startTime    = startTime;
        thisParm.actInstId    = actInstId;
        thisParm.procInstId   = procInstId;
        thisParm.actClassId   = actClassId;
        thisParm.handler      = handler;
        thisParm.pri          = pri;
        thisParm.createTime   = createTime;
        thisParm.readyTime    = readyTime;
        thisParm.procDef        = procDef;
        thisParm.procRev        = procRev;
        thisParm.m_attachments = result;
        thisParm.m_allData     = allDataHashtable;
        // Binds the work item to the global "item" and System.out to "out" before the file is
        // evaluated, so top-level script code can use both.
        scope.put( "item",scope,Context.toObject( thisParm,scope ));
        scope.put( "out",scope,Context.toObject( System.out, scope ));
        String scriptFile = parmHashtable.getValue("Script File");
        cmndReader = new FileReader( scriptFile );
        cx.evaluateReader( scope
                        , cmndReader
                        , "<xvarmcmd>"
                        , 1
                        , null );
        // This cast requires the agent set through setAgent to be an asysAgentProcess; otherwise
        // the ClassCastException is caught below and reported as a failure.
        asysAgentProcess    thisAgent       = (asysAgentProcess) agent;
        asysConnectSrvr    xvarmServer     = new asysConnectSrvr
                                             ( serverName
                                             , thisAgent.m_cmnds
                                             , false
                                             , ""
                                             , thisAgent.m_xvarmServer );
        // the script's "invoke" function receives the work item and a server connection
        Object method = scope.get( "invoke",scope );
        if ( !(method instanceof Function) )
        {
          // Only a message is printed here, so exptReason stays null and reportResult reports no
          // error.
          System.out.println( "invoke is undefined or not a function." );
        }
        else
        {
          Object functionArgs[] = new Object[2];
          functionArgs[0] = thisParm;
          functionArgs[1] = xvarmServer;
          Function function = (Function)method;
          Object var = function.call( cx, scope, scope, functionArgs );
          // The script's return value is converted to a string and stored in the first pair of the
          // list from setParameters; with an empty list the value is dropped.
          if ( parmList.count() > 0 )
          {
            asysParmNameValue pair = (asysParmNameValue) parmList.get(0);
            pair.m_value = Context.toString( var );
          }
        }
      }
      catch ( JavaScriptException err )
      {
        // Raised when the script itself throws; the text is kept so that reportResult flags the
        // failure.
        String errText = err.getMessage();
        System.out.println( "JavaScriptException --> " + errText );
        exptReason = "JavaScriptException --> " + errText;
      }
      catch ( Exception err )
      {
        // Covers every other failure, such as the FileReader not finding the configured "Script
        // File".
        String errText = err.getMessage();
        System.out.println( "Exception --> " + errText );
        exptReason = "Exception --> " + errText;
      }
      finally
      {
        // The reader is null when the failure came before the file was opened; errors while
        // closing are ignored.
        if ( cmndReader != null )
        {
          try
          {
            cmndReader.close();
          }
          catch ( IOException err )
          {
          }
        }
        Context.exit();
      }
      // Runs after every script attempt; the error flag is true exactly when an exception text was
      // captured, and the reason is otherwise an empty string.
      callback.reportResult( parmHashtable
                                , parmList
                                , handler
                                , procDef
                                , procRev
                                , procDocInstId
                                , actInstId
                                , exptReason != null
                                , exptReason != null ? exptReason : "" );

    }
    // Once the activity is reserved the result is true even if the script failed; the failure is
    // reported only through reportResult.
    return true;
  }
}
