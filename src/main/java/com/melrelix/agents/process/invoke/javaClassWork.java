package com.melrelix.agents.process.invoke;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.process.modelBase;
import com.melrelix.agents.process.worker;
import com.melrelix.agents.process.workerContext;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

import java.util.Enumeration;
import java.util.Vector;

public class javaClassWork implements worker
{
  private asysAgent m_env;
  private javaClassModel m_prod;
  private asysPlainCounter m_counts;
  private javaClassReflect m_ref = null;

  private asysParmHashtable m_parmMap;
  private asysParmList m_outParms;
  private asysParmResult m_attachments;

  /**
   * javaClassWork - Constructor
   */
  public javaClassWork()
  {
    m_counts = new asysPlainCounter();
    // Registering the total at zero lets status reports list it before any work item arrives.
    m_counts.update("Total work items", 0);
  }

  // ************************************************
  // interface methods
  // ************************************************

  /**
   * setModel -- define the model
   */
  public void setModel(asysAgent env, modelBase prod)
  {
    m_env = env;
    // The cast requires the model passed in to be a javaClassModel.
    m_prod = (javaClassModel)prod;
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
  { }

  /**
   * handleStatus -- return status of this product
   */
  public void handleStatus(asysTransact t)
  {
    // The status reply carries every counter: the total, per-method calls, and failures.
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
    // The method is the text after the first '.', so "Cls.run" gives "run" and "a.b.c" gives
    // "b.c"; with no '.', the whole handler is used.
    int pos = handler.indexOf(".");
    String method = handler.substring( pos+1, handler.length() );
    m_counts.update(method, 1);
    m_counts.update("Total work items", 1);

    // get the short procInstId (remove the part up to the last ':')
    pos = procInstId.lastIndexOf(":");
    String shortId 
      = procInstId.substring( pos+1, procInstId.length() );

    // tell the requester to get the parms we need
    if (!ctx.getInputParmRequest(this, handler, procDef, procRev, 
                                 shortId, actClassId) )
      return false;

    // Attachments are requested only when some parm value is a "##" spec, which is then replaced
    // by an attachment id.
    if( needAttachments() )
    {
      if (!ctx.getAttachmentRequest(this, handler, procDef, procRev, 
                                    shortId) )
        return false;

      setAttachmentParms();
    }

    // get the method and process it
    StringBuffer err = new StringBuffer();
    Vector parms = m_prod.getMethodParms(method);
    Vector parmTypes = m_prod.getMethodParmTypes(method);
    String retType = m_prod.getMethodReturn(method);
    // Returning false here comes before reserveAct, so the activity is not reserved and can be
    // retried.
    if( parms == null )
    {
      m_env.m_compLog.logMessage(5053,
         "No longer able to access java class %1 for handler %2.  Work item will be retried.",
         (m_prod.m_class + "." + method), handler );
      m_counts.update(method + " (reflection failures)", 1);
      return false;
    }

    // tell requestor to reserve this act
    if (!ctx.reserveAct(procDef, procRev, shortId, actInstId, "$INVOKEJAVA") )
      return false;

    // now process the act; instancing mode 2 uses a new instance per invocation
    javaClassReflect ref = null;
    // In any other instancing mode, one instance is created lazily and reused by every call on
    // this worker.
    if( m_prod.m_instancing == 2 )
    {
      ref = new javaClassReflect(m_prod.m_class);
    }
    else
    {
      if( m_ref == null )
        m_ref = new javaClassReflect(m_prod.m_class);
      ref = m_ref;
    }

    if( ref.loadAndExecute(method, parms, parmTypes, retType, 
                           m_parmMap, m_outParms, err) )
    {
      ctx.workDone( m_parmMap, m_outParms, handler, procDef, procRev, shortId, actInstId, false, "" );
    }
    else
    {
      // A failed invocation is still reported through workDone with the error flag set, so
      // processWork returns true.
      String ins = m_env.m_compLog.getMessage(5054,
        "Exception occurred loading or executing the method %1 (%2).  An Exception has been generated.",
        (m_prod.m_class + "." + method), err.toString() );
      m_counts.update(method + " (failures)", 1);
      ctx.workDone(m_parmMap, m_outParms, handler, procDef, procRev, shortId, actInstId, true, ins );
    }

    return true;
  }

  // ************************************************
  // internal utility methods
  // ************************************************

  /**
   * needAttachments -- does this work require attachments?
   */
  private boolean needAttachments()
  {
    boolean ret = false;
    // Every parm value must be a String, or this cast throws.
    Enumeration e = m_parmMap.m_table.elements();
    while( e.hasMoreElements() )
    {
      String aSpec = (String)e.nextElement();
      if( aSpec.startsWith("##") )
        ret = true;
    }

    return ret;
  }

  /**
   * setAttachmentParms -- replace parm values starting with ##
   * by the id of the attachment they specify.
   */
  private void setAttachmentParms()
  {
    Enumeration e = m_parmMap.m_table.keys();
    while( e.hasMoreElements() )
    {
      String parm = (String)e.nextElement();
      String aSpec = (String)m_parmMap.m_table.get(parm);
      if( aSpec.startsWith("##") )
      {
        String eid = getAttachmentFromSpec(aSpec.substring(2));
        // Replacing an existing key's value leaves the key set unchanged, so the key enumeration
        // goes on.
        m_parmMap.m_table.put(parm, eid);
      }
    }
  }

  /**
   * getAttachmentFromSpec -- get an attachment as defined
   * in an attachment specification.  "1" indicates the first
   * attachment, etc.  Any other text means the attachment
   * whose description matches it.
   */
  private String getAttachmentFromSpec(String aSpec)
  {
    int idx = -1;
    try
      { idx = Integer.parseInt(aSpec); }
    catch(Exception e)
      { }

    // A numeric spec is one-based: "1" selects row 0. Any non-numeric spec is matched against the
    // description in column 1.
    if( idx >= 0 )
    {
      if( idx <= m_attachments.count() )
      {
        asysParmVector row = m_attachments.get(idx-1);
        return row.get(0);
      }
    }
    else
    {
      for( int i=0; i<m_attachments.count(); i++ )
      {
        asysParmVector row = m_attachments.get(i);
        if( aSpec.equals(row.get(1)) )
          return row.get(0);
      }
    }
    // An unmatched description or a number above the count yields an empty id.
    return "";
  }
}
