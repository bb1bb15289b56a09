package com.melrelix.agents.process.invoke;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.process.modelBase;
import com.melrelix.agents.process.transInternalProc;
import com.melrelix.agents.process.worker;
import com.melrelix.agents.process.workerContext;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

/**
 * This implementation of a worker closes work items for the anchor component,
 * either as done, as an automatic retry or as an automatic skip.
 */

public class anchorWork implements worker
	{	
	private asysAgent				m_env;
	private asysPlainCounter	m_counts = new asysPlainCounter();
	
	private asysParmHashtable	m_parmMap;
	private asysParmList			m_outParms;
	
	/**
	 * Constructor
	 */

	public anchorWork()
		{
		m_counts.update("Total work items", 0);
		}
		
	/***********************************************************************
	 * 
	 *  worker implementation
	 * 
	 ***********************************************************************/

	/**
	 * This method is called to set the agent that this worker is to work for,
	 *  and the model that work will be applied to.
	 */

	public void setModel(asysAgent env, modelBase prod)
		{
		m_env = env;
		}
		
	/**
	 * This method is called to tell a worker that it is being added to the active set of workers
	 */

	public void threadStart()
		{

		}

	/**
	 * This method is called to tell a worker that it is about to be taken offline
	 */

	public void threadStop()
		{

		}

	/**
	 * Set the input/output parms to be used for this call
	 */
	
	public void setParmMap(asysParmHashtable parmMap, asysParmList outParms)
		{
		m_parmMap = parmMap;
		m_outParms = outParms;
		}
		
	/**
	 * Set the list of attachment parms.
	 */

	public void setAttachments(asysParmResult attachments)
		{
		}
		
	/**
	 * Set all data parms for extensibility
	 */

	public void setAllData(asysParmHashtable data)
		{		
		}
		
	/**
	 * This method is used to process a status request
	 *@param t - The status transaction
	 */

	public void handleStatus(asysTransact t)
		{
		asysParmList		l = new asysParmList();
		
		m_counts.makeList(l);
		t.m_data = l;
		m_env.respond(t);
		}
	
	/**
	 * This function handles processing for an instance of work.
	 *@param ctx - The worker context.
	 *@param procDesc - The description of the process.
	 *@param startTime - Time the process was started.
	 *@param actInstId - The ID of this activity invocation.
	 *@param procInstId - The Id of the process.
	 *@param actClassId - The activity class ID from the process definition
	 *@param handler - The handler ID.
	 *@param pri - The processing priority.
	 *@param createTime - The time the instance was created.
	 *@param readyTime - The time the instance was made ready.
	 *@param procDef - Top level process model ID
	 *@param procRev - Process revision
	 *@return boolean true means success, false means failure
	 */

	public boolean processWork(workerContext ctx, String procDesc, String startTime, String actInstId, 
	                           String procInstId, String actClassId, String handler, String pri,
	                           String createTime, String readyTime, String procDef, String procRev)
		{
		m_counts.update("Total work items", 1);
		
		int pos = procInstId.lastIndexOf(":");
		String shortId = procInstId.substring(pos + 1, procInstId.length());
		
		// Get input parms
		
		if (!ctx.getInputParmRequest(this, handler, procDef, procRev, shortId, actClassId))
			{
			return false;
			}
			
		// Reserve the activity for this internal process
		
		transInternalProc	tp = new transInternalProc(ctx.getInternalCon());
		
		if (!tp.sendReserveAct(procDef, procRev, shortId, actInstId, "$ANCHOR"))
			{
			return false;
			}
			
		// Determine how to do the close
				
		pos = handler.indexOf(".");
		String method = handler.substring(pos + 1, handler.length());
	
		if (method.equals("retry"))
			{
			ctx.exptRetry(m_parmMap, m_outParms, handler, procDef, procRev, shortId, actInstId);
			}
		else if (method.equals("skip"))
			{
			ctx.exptSkip(m_parmMap, m_outParms, handler, procDef, procRev, shortId, actInstId);
			}
		else
			{
			ctx.workDone(m_parmMap, m_outParms, handler, procDef, procRev, shortId, actInstId, false, "");
			}
			
		return true;
		}
	}
