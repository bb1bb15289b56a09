package com.melrelix.agents.process;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

/**
 * This implementation of a worker is used to invoke work on another server
 */

public class workerProxy implements worker
	{	
	private asysAgent			m_env;
	private String				m_proxyClass = "";
	private String				m_proxyModelClass;
	public String				m_agent;	
	public String				m_addr;	
	public String				m_port;	
	public String				m_procClass;
	public String				m_operModule;
	private asysConnectAgent	m_con;
	
	private modelBase			m_prod;
	
	private asysPlainCounter	m_counts;

	private asysParmHashtable	m_parmMap;
	private asysParmList		m_outParms;
	private asysParmResult		m_attachments;
	
	/**
	 * Starts at 1 so the first processWork sends the model even if the remote says it already
	 * holds one.
	 */
	private int					m_curWork = 1;
	
	/**
	 * Constructor
	 */

	public workerProxy(String proxyClass, String proxyModelClass, String agent, String addr, String port,
	                   String procClass, String operModule)
		{
		m_proxyClass = proxyClass;
		m_proxyModelClass = proxyModelClass;
		m_agent = agent;
		m_addr = addr;
		m_port = port;
		m_procClass = procClass;
		m_operModule = operModule;
		
		m_counts = new asysPlainCounter();
		// Registering the counter at 0 makes "Proxy Sends" appear in status lists before any work
		// arrives.
		m_counts.update("Proxy Sends", 0);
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
		m_prod = prod;
		// env must be an asysAgentProcess, or the cast throws ClassCastException. The connection
		// exists only after this call, so processWork needs setModel first.
		m_con = new asysConnectAgent("", ((asysAgentProcess)m_env).m_cmnds, false);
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
		m_attachments = attachments;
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
		// Any data already on the status transaction is replaced by the counter list.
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
		// Counted on every call, including calls that fail later.
		m_counts.update("Proxy Sends", 1);
		
		StringBuffer				 err = new StringBuffer();
		
		// shortId is the text after the last colon, so "p:12:345" gives "345". With no colon,
		// lastIndexOf is -1 and the whole id is kept.
		int pos = procInstId.lastIndexOf(":");
		String shortId = procInstId.substring(pos + 1, procInstId.length());
		
		// Get input parms
		
		m_counts.update(handler + " Remote Requests", 1);
		
		// If ctx refuses the request, the method returns before any transaction is sent.
		if (!ctx.getInputParmRequest(this, handler, procDef, procRev, shortId, actClassId))
			{
			return false;
			}
							
		// Send the request across
		
		asysTransact		out;
		asysTransact		in;
		asysParmHashtable	p;
		
		out = m_env.newTransact(asysCmnd.PROCESS_REMOTE_SENDPARMS, 2);
		
		// "_id" is written into the caller's own map, so setParmMap must have been called before
		// processWork.
		m_parmMap.setValue("_id", handler);
		
		out.m_parm = m_parmMap;
		out.m_data = m_outParms;
		
		in = m_con.xmit(out, m_agent, m_addr + ":" + m_port);
		// All three sends use the same agent and "addr:port" target; "host" and "7001" give
		// "host:7001".
		if (in == null)
			{
			// The Agent could not be reached for some reason
			
			m_counts.update("Communication Errors", 1);
			return false;
			}
			
		if (in.m_rCode != 0)
			{
			m_counts.update("Communication Errors", 1);
			return false;
			}
			
		p = (asysParmHashtable)in.m_parm;
		// The model goes across when the remote answers modelok "0", or when m_curWork is still 1.
		String modelOk = p.getValue("modelok");
		
		// Send model across if necessary
		
		if (modelOk.equals("0") || m_curWork == 1)
			{
			try
				{
				ByteArrayOutputStream bs = new ByteArrayOutputStream(2000);
				// The "Unicode" charset writes UTF-16 with a byte-order mark, and makeFileInternal
				// decodes with the same charset name.
				OutputStreamWriter writer = new OutputStreamWriter(bs, "Unicode");   
				
		      // If saveDetails fails, the failure is logged and counted, and the item ends before
		      // the model or the work is sent.
		      if (!m_prod.saveDetails(writer, err))
			   	{
			   	m_env.m_compLog.logMessage(5058, "Internal error marshaling parameters to the remote agent %1 (%2).  Work item will be retried.", m_agent, err.toString());
			   	
			   	m_counts.update("Internal Errors", 1);
			   	return false;
			   	}
			
				// Send model across
				
				asysParmList		mList = makeFileInternal(bs);
				
				// Along with the model lines, the model transaction names the proxy, model and
				// processor classes and the operation module.
				out = m_env.newTransact(asysCmnd.PROCESS_REMOTE_SENDMODEL, 2);
				
				p = new asysParmHashtable();
				p.setValue("_id", handler);
				p.setValue("_class", m_proxyClass);
				p.setValue("_modelclass", m_proxyModelClass);
				p.setValue("_procclass", m_procClass);
				p.setValue("_opermodule", m_operModule);
				
				out.m_parm = p;
				out.m_data = mList;
				
				in = m_con.xmit(out, m_agent, m_addr + ":" + m_port);
				if (in == null)
					{
					// The Agent could not be reached for some reason
					
					m_counts.update("Communication Errors", 1);
					return false;
					}
			
				if (in.m_rCode != 0)
					{
					m_counts.update("Communication Errors", 1);
					return false;
					}
				}
			catch (Exception e)	
				{
				m_env.m_compLog.logMessage(5058, "Internal error marshaling parameters to the remote agent %1 (%2).  Work item will be retried.", m_agent, e.getMessage());
			   	
			   m_counts.update("Internal Errors", 1);
			   return false;
				}
				
			}
			
		// Do the invoke
			
		m_curWork++;
		
		// m_curWork has just been incremented, whether or not the model was resent. Any earlier
		// return leaves it at 1, so a failed first attempt sends the model again next time. The
		// activity is reserved only after the model step, and a refusal stops before the work is
		// sent.
		if (!ctx.reserveAct(procDef, procRev, shortId, actInstId, "$INVOKEREM"))
			{
			return false;
			}
			
		// Send the request across
		
		out = m_env.newTransact(asysCmnd.PROCESS_REMOTE_SENDWORK, 2);
		
		p = new asysParmHashtable();

		p.setValue("_id", handler);
		p.setValue("procDesc", procDesc);
		p.setValue("startTime", startTime);
		p.setValue("actInstId", actInstId);
		p.setValue("procInstId", procInstId);
		p.setValue("actClassId", actClassId);
		p.setValue("handler", handler);
		p.setValue("pri", pri);
		p.setValue("createTime", createTime);
		p.setValue("readyTime", readyTime);
		p.setValue("procDef", procDef);
		p.setValue("procRev", procRev);
		
		out.m_parm = p;
		
		in = m_con.xmit(out, m_agent, m_addr + ":" + m_port);
		if (in == null)
			{
			// The Agent could not be reached for some reason
			
			m_counts.update("Communication Errors", 1);
			return false;
			}
			
		if (in.m_rCode != 0)
			{
			m_counts.update("Communication Errors", 1);
			return false;
			}
			
		p = (asysParmHashtable)in.m_parm;
		String expt = p.getValue("_EXPT");
		String exptReason = p.getValue("_EXPTREASON");
		boolean bExpt = false;
		
		// Any _EXPT value other than "0" counts as a remote exception.
		if (!expt.equals("0"))
			{
			m_counts.update("Remote Exceptions", 1);
			bExpt = true;
			}
		
		String ret = p.getValue("_RET");
		asysParmList outParms = (asysParmList)in.m_data;
		
		// workDone runs for both outcomes and before _RET is examined, so failed work is reported
		// to ctx as well.
		ctx.workDone(p, outParms, handler, procDef, procRev, shortId, actInstId, bExpt, exptReason);
		
		// Only a _RET of exactly "1" counts as success.
		if (ret.equals("1"))
			{
			m_counts.update(handler + " Successes", 1);
			return true;
			}
		else
			{
			m_counts.update(handler + " Failures", 1);
			return false;
			}
		}
		
	/**
	 * Splits the saved model text into rows, one per line, each with an empty name.
	 * StringTokenizer treats CR and LF as delimiters and returns no empty tokens, so "a\r\n\r\nb"
	 * gives two rows, "a" and "b".
	 */
	private asysParmList makeFileInternal(ByteArrayOutputStream bs) throws Exception
		{
		// For each non-empty line in the file, add an entry to our internal file structure
		
		StringTokenizer			st = new StringTokenizer(new String(bs.toByteArray(), "Unicode"), "\r\n");
		String					line;
		asysParmNameValue		row;
		asysParmList			res = new asysParmList();
		
		for ( ; st.hasMoreTokens(); )
			{
			line = st.nextToken();
			if (line.length() > 0)
				{
				row = new asysParmNameValue("", line);
				res.add(row);
				}
			}
			
		return res;
		}
		
	/**
	 * Rebuilds a stream from the rows, ending each value with CRLF and encoding it as "Unicode".
	 * Blank lines dropped by makeFileInternal do not come back, and any exception yields null.
	 */
	public ByteArrayInputStream makeFileStream(asysParmList iFile)
		{
		// Write each entry of the internal file structure as a line of the stream
		
		try
			{
			StringWriter			xml = new StringWriter(2000);
			int						i;
			asysParmNameValue		row;
			
			for (i = 0; i < iFile.count(); i++)
				{
				row = (asysParmNameValue)iFile.get(i);
				xml.write(row.m_value);
				xml.write("\r\n");
				}
				
			return new ByteArrayInputStream(xml.toString().getBytes("Unicode"));
			}
		catch (Exception e)
			{
			return null;
			}
		}
	}
