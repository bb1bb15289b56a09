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

/*
 * Anchor is a pseudo-component that provides the anchor handler and the
 * automatic retry and skip exception handlers.
 */

public class anchor extends procBaseInvoke
	{
	private worker				m_work = null;

	/**
	 * Initializes this object.
	 */

	public void initialize()
		{
		// Tells the environment that this component is ready.
		m_env.procReady(this);
		}
		
	/**
	 * Starts this object.
	 */

	public void start()
		{}

	/**
	 * Final initialization for this object.
	 */

	public void start2()
		{
		// Work starts at startup only if the component is enabled.
		if (isProcEnabled())
			{
			startProcessing();
			}
		}

	/**
	 * Handles a local request.
	 */

	public void handleRequest(trans tr)
		{
		transInternal	tri = (transInternal)tr;

		switch (tri.m_cmd)
			{
			// Delete
			case transInternal.DELETE:
				handleDelete(tri);
				break;

			// Set enabled state
			case transInternal.SETSTATE:
				String				newState = tri.m_parm;

				// "1" stops the work. Any other value starts it again with a fresh anchorWork.
				if (newState.equals("1"))
					stopProcWork();
				else
					startProcessing();
					
				m_env.procRespond(tri);
				break;
				
			// New work notification for a handler
			case transInternal.QUEUENOTIFY:
				transInternalQueue	tq = (transInternalQueue)tri;
				
				notifyNewWork(tq.m_handler);
				break;
				
			default:
				super.handleRequest(tr);
				break;
			}
		}

	/**
	 * Handles a remote request.
	 */

	public void handleExternalRequest(trans tr)
		{
		asysTransact		t = tr.m_req;
		asysParmHashtable	p = (asysParmHashtable)t.m_parm;
		
		switch (p.m_subCmd)
			{
			// Status request
			case asysCmnd.CONTROL_GETACTIVITY:
				// With no worker running, the status request is answered unchanged.
				if (m_work == null)
					m_env.respond(t);
				else
					m_work.handleStatus(t);
				break;

			// Handler parameters request
			case asysCmnd.PROCESS_ADM_GETHANDLERPARMS:
				handleGetHandlerParms(tr);
				break;
				
			// Other subcommands get no response.
			default:
				break;	
			}
		}

	/**
	 * Handles a remote response.
	 */

	public void handleExternalResponse(trans tr)
		{
		// There should be no responses to reply to
		}

	/**
	 * Adds the known/available handlers.
	 */
	 
	public void addHandlers(asysParmResult res)
		{
		asysParmHashtable		 p = new asysParmHashtable();
		asysParmVector			 row;
		
		row = new asysParmVector();
		// The handler id is this component's id plus ".anchor", matching the "anchor" name
		// registered in startProcessing.
		row.setValues("", "NONE", m_id + ".anchor", "Anchor");
		res.add(row);		
		}	
		
	/**
	 * Adds the exception handlers.
	 */
	 
	public void addExptHandlers(asysParmResult res)
		{
		asysParmHashtable		 p = new asysParmHashtable();
		asysParmVector			 row;
		
		row = new asysParmVector();
		// The ".retry" and ".skip" ids here correspond to the "retry" and "skip" handlers
		// registered in startProcessing.
		row.setValues("", "NONE", m_id + ".retry", "Automatic Retry");
		res.add(row);		

		row = new asysParmVector();
		row.setValues("", "NONE", m_id + ".skip", "Automatic Skip");
		res.add(row);		
		}	
		
	/**
	 * Returns the summary status for this component
	 */

	public String getSummaryStatus()
		{
		return "anchor";
		}

	/***************************************************************************/

	/**
	 * Handles a delete request.
	 */

	private void handleDelete(transInternal tr)
		{
		// This object cannot be deleted
		
		tr.setError(5084, "This component cannot be deleted.", "", "");
		m_env.procRespond(tr);
		}
		
	/**
	 * Returns the parameters for the specified method.
	 *@param tr - The remote transaction
	 */

	private void handleGetHandlerParms(trans tr)
		{
		// The anchor handlers take no parameters, so an empty result is returned.
		tr.m_req.m_data = new asysParmResult();

		m_env.respond(tr.m_req);		
		}
		
	/**
	 *  This method starts processing work for this component.
	 */

	private void startProcessing()
		{
		// Each call replaces m_work with a new worker. Status requests then go to the newest
		// worker.
		m_work = new anchorWork();
		
		m_work.setModel(m_env, null);		
				
		Vector handlers = new Vector();
		
		handlers.addElement("anchor");
		handlers.addElement("retry");
		handlers.addElement("skip");
		
		startProcWork(handlers, m_work);
		}
	}
