/*
 * Takes a remote work item, counts it, asks the callback to approve it, and reserves the activity
 * through a new transInternalProc on the callback's connection. It then hands the stored
 * parameters to one of three callback methods, chosen by the part of the handler name after its
 * first period. setParameters supplies the hashtable and list passed to the callback, and setAgent
 * supplies the agent that respond reports through. respond sends the counter contents back as the
 * transaction data. setResult, setAllData, start and stop have empty bodies.
 */
package com.melrelix.agents.process.invoke;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.process.modelBase;
import com.melrelix.agents.process.transInternalProc;
import com.melrelix.agents.process.ProxyHandler;
import com.melrelix.agents.process.RemoteProcessCallback;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

public class WorkItemHandler implements ProxyHandler
{
  /**
   * Set by setAgent, which ignores its model argument; respond uses it, so setAgent has to come
   * first.
   */
  private asysAgent          agent;
  /**
   * Shared by the constructor, executeWorkItem and respond, which lists its entries.
   */
  private asysPlainCounter   workItemCounter = new asysPlainCounter();
  /**
   * Stored by setParameters and passed unchanged to the callback; these stay null if setParameters
   * has not been called.
   */
  private asysParmHashtable  parmHashtable;
  private asysParmList       parmList;


  public void setAgent( asysAgent agent, modelBase model )
  {
    this.agent = agent;
  }


  public void setResult( asysParmResult result )
  {
  }


  public void setAllData( asysParmHashtable hashtable )
  {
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
   * Replaces transact.m_data with a fresh list filled from the counter, discarding any data the
   * transaction carried.
   */
  public void respond( asysTransact transact )
  {
    asysParmList parmList = new asysParmList();
    workItemCounter.makeList( parmList );
    transact.m_data = parmList;
    agent.respond( transact );
  }


  public WorkItemHandler()
  {
    // Seeds the counter entry with zero under the same label that executeWorkItem updates.
    workItemCounter.update( "Total work items", 0 );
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
    // Updated before any check, so items later refused by approval or reservation are counted too.
    workItemCounter.update( "Total work items", 1 );
    // Keeps the text after the last colon, e.g. "a:b:42" gives "42"; with no colon lastIndexOf
    // returns -1 and the whole id is kept.
    int lastColonPos = procInstId.lastIndexOf( ":" );
    String procDocInstId = procInstId.substring
                           ( lastColonPos + 1
                           , procInstId.length() );
    if ( !callback.approveRemoteRequest( this
                                       , handler
                                       , procDef
                                       , procRev
                                       , procDocInstId
                                       , actClassId ) )
      return false;
    transInternalProc trans = new transInternalProc
                               ( callback.getConnection() );
    // A new transInternalProc is built for each work item; returns false without calling any
    // callback method when the reservation fails.
    if ( !trans.sendReserveAct( procDef
                              , procRev
                              , procDocInstId
                              , actInstId
                              , "$ANCHOR" ) )
      return false;
    // Takes the text after the first period, e.g. "billing.retry" gives "retry"; with no period
    // the whole handler is used, and "a.b.skip" gives "b.skip", which falls to the last branch.
    int periodPos = handler.indexOf( "." );
    String serviceName = handler.substring
                          ( periodPos + 1
                          , handler.length() );
    if ( serviceName.equals( "retry" ) )
    {
      callback.prepareParms( parmHashtable
                                , parmList
                                , handler
                                , procDef
                                , procRev
                                , procDocInstId
                                , actInstId );
    }
    else if ( serviceName.equals( "skip" ) )
    {
      callback.onReceiveParms( parmHashtable
                                , parmList
                                , handler
                                , procDef
                                , procRev
                                , procDocInstId
                                , actInstId );
    }
    else
    {
      // Any other suffix goes to reportResult with false and an empty string.
      callback.reportResult( parmHashtable
                                , parmList
                                , handler
                                , procDef
                                , procRev
                                , procDocInstId
                                , actInstId
                                , false
                                , "" );
    }
    // Reached once one of the three callback methods has been called.
    return true;
  }
}
