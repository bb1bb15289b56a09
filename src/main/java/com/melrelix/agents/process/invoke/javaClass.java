package com.melrelix.agents.process.invoke;

import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.procBaseInvoke;
import com.melrelix.agents.process.trans;
import com.melrelix.agents.process.transInternal;
import com.melrelix.agents.process.transInternalQueue;
import com.melrelix.agents.process.worker;
import com.melrelix.agents.process.workerProxy;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.File;

/**
 * This class represents a specific instance of a procClass_javaClass processor.
 * 
 */
public class javaClass extends procBaseInvoke
{
	private String				m_prodFile;			//	filepath for production definition file
	private String				m_stagingFile;		//	filepath for staging definition file
	private javaClassModel		m_prod;				//	in-memory model for production def.
	private javaClassModel		m_staging;			//	in-memory model for staging def.
	private worker				m_work = null;		//	processing for this handler (if enabled)

	/**
	 * Default constructor.  The initialize() method must be called to finish
	 * startup work.
	 */
	public javaClass ()
	{
	}

	//
	//	InternalOnly methods
	//

	/**
	 *	initialize resources for this component.
	 *	if an error occurs, m_inError is set to true.
	 *	worker threads have NOT yet been started.
	 */
	public void initialize ()
	{
		// The init thread reads both paths, so they must be set before it starts. For an id of
		// "inv1" the files are "<editDir>/inv1_prod.xml" and "<editDir>/inv1_staging.xml".
		m_prodFile = m_env.m_editDir + "/" + m_id + "_prod.xml";
		m_stagingFile = m_env.m_editDir + "/" + m_id + "_staging.xml";

		//	reading the definitions is done on a separate thread
		new Thread(new javaClass.init(), "JavaInvoker").start();
	}

	/**
	 *	finish up initialization.
	 */
	private void initializeDone ()
	{
		// This runs on the init thread and is reached even when a read step set m_inError.
		m_env.procReady(this);
	}

	/**
	 *	create resources for this component.
	 *	if an error occurs, boolean false is returned to the caller and the
	 * 	work aborts.
	 */
	public boolean create (String actor)
	{
		// These use the same naming as initialize, so the files written here are the ones a later
		// initialize reads.
		m_prodFile = m_env.m_editDir + "/" + m_id + "_prod.xml";
		m_stagingFile = m_env.m_editDir + "/" + m_id + "_staging.xml";

		StringBuffer err = new StringBuffer();
		m_prod = new javaClassModel();
		m_staging = new javaClassModel();
		// saveDetails writes nothing unless m_changes is set, so without this the staging file
		// would never be created.
		m_staging.m_changes = true;			//	for the first time
		m_staging.updateStatus(actor, m_env);			//	new stuff
		
		// A failed write returns before m_state is set or the definition element is made.
		if (!m_staging.saveDetails(m_stagingFile, err))
		{
			//	issue error message and indicate this create failed
			m_env.m_compLog.logMessage(5100, "Error writing definitions to " +
					"server file %1 (%2).", m_stagingFile, err.toString());
			return (false);
		}

		//	still in transient state until we add new element and successfully
		//	add this to our file system and handler repository
		m_state = 1;

		//	write out new definition element
		if (!makeDefElement("SUPER", "INVOKEDPROG", m_stagingFile, err))
		{
			//	log error and exit
			m_env.m_compLog.logMessage(5011, "The processor instance %1 " +
					"cannot be created due to an XDS error and will not " +
					"be used (%2).", m_id, err.toString());
			return (false);
		}

		return (true);
	}

	/**
	 *	called to actually start up resources as needed.
	 */
	public void start ()
	{
	}

	/**
	 * start() does nothing, and processing only begins here when the component is enabled.
	 */
	public void start2 ()
	{
		//	do we want to enable processing work?
		if (isProcEnabled())
			startProcessing();
	}

	/**
	 *	handle an internal request.
	 */
	public void handleRequest (trans tr)
	{
		// This cast assumes every internal request reaching this handler is a transInternal.
		transInternal tri = (transInternal)tr;

		switch (tri.m_cmd)
		{
			case	transInternal.DELETE:
				handleDelete(tri);
				break;

			case	transInternal.SETSTATE:
				// Only "1" means disabled, and any other value is taken as a request to enable.
				String newState = tri.m_parm;
				if (newState.equals("1"))
				{
					//	transition to disabled
					stopProcWork();
				}
				else
				{
					//	transition to enabled, do we have anything to go on?
					if (!m_prod.haveMethod())
					{
						// Enabling needs a production model with at least one method. The error is
						// set on the request, which is still answered below.
						tri.setError(5081, "The component cannot be enabled " +
								"until a revision has been successfully committed.",
								"", "");
					}
					else
					{
						//	yes, start up processing
						startProcessing();
					}
				}
				// The response goes out for both branches, including when the error above was set.
				m_env.procRespond(tri);
				break;

			case	transInternal.QUEUENOTIFY:
				transInternalQueue tq = (transInternalQueue)tri;
				// Queue notifications are not answered.
				notifyNewWork(tq.m_handler);
				break;

			default:
				//  let superclass handle it
				super.handleRequest(tr);
				break;
		}
	}
	
	/**
	 *	handle an internal response.
	 */
	public void handleResponse (trans tr)
	{
		//	nothing to handle
	}
	
	/**
	 *	handle an external request.
	 */
	public void handleExternalRequest (trans tr)
	{
		asysTransact t = tr.m_req;
		asysParmHashtable p = (asysParmHashtable)t.m_parm;

		// There is no default case, so an unrecognised sub-command gets no response.
		switch (p.m_subCmd)
		{
			case	asysCmnd.CONTROL_GETACTIVITY:
				//	determine if this is a request for general status or
				//	a specific info request, by looking at the 'parm' value
				String parm = p.getValue("parm");
				// "config" always reports production values, never staging. Other values are
				// answered by the worker, or returned unchanged when no worker exists yet.
				if (parm.equals("config"))
				{
					//	return basics for our component's definition
					asysParmHashtable retp = new asysParmHashtable();
					retp.setValue("iclass", m_prod.m_class);
					retp.setValue("container", m_prod.m_container);
					retp.setValue("statline", getSummaryStatus());
					t.m_data = retp;
					m_env.respond(t);
				}
				else
				{
					//	all other status requests are passed on to the worker
					if (m_work == null)
						m_env.respond(t);
					else
						m_work.handleStatus(t);
				}
				break;
	
			case	asysCmnd.PROCESS_ADM_GETSTAGINGINFO:
				handleGetStagingInfo(tr, m_staging);
				break;

			case	asysCmnd.PROCESS_ADM_SAVESTAGING:
				handleSaveStaging(tr, m_staging, m_stagingFile);
				break;

			case	asysCmnd.PROCESS_ADM_COMMITSTAGING:
				// On success the staging object itself becomes production, with no copy made. A
				// new empty model then takes its place as staging.
				if (handleCommitStaging(tr, m_stagingFile, "INVOKEDPROG", new StringBuffer(), true))
				{
					//	our new production model is the staging model
					m_prod = m_staging;
					m_staging = new javaClassModel();
	
					//	if the component is enabled, do a bounce
					if (isProcEnabled())
					{
						// Processing is stopped before it is restarted, so the new worker runs
						// from the model just committed.
						stopProcWork();
						startProcessing();
					}
				}
				break;
	
			case	asysCmnd.PROCESS_ADM_CLEARSTAGING:
				// The in-memory staging model is reset only when the clear call succeeds.
				if (handleClearStaging(tr, m_stagingFile))
					m_staging = new javaClassModel();
				break;

			case	asysCmnd.PROCESS_ADM_RESERVESTAGING:
				// tmp becomes the staging model only when the reserve call returns true. Otherwise
				// the current staging model is kept.
				javaClassModel tmp = new javaClassModel();
				if (handleReserveStaging(tr, m_staging, tmp, m_stagingFile, m_prod))
					m_staging = tmp;
				break;
				
			case	asysCmnd.PROCESS_ADM_RELEASESTAGING:
				handleReleaseStaging(tr);
				break;

			case 	asysCmnd.PROCESS_ADM_GETHANDLERPARMS:
				handleGetHandlerParms(tr);
				break;


// --------------------------------------------------------------------
//	component specific functions
// --------------------------------------------------------------------

			case	asysCmnd.PROCESS_ADMINVJ_FINDMETHODS:
				handleFindMethods(tr);
				break;

			case	asysCmnd.PROCESS_ADMINVJ_FINDMETHODPARMS:
				handleFindMethodParms(tr);
				break;

			case	asysCmnd.PROCESS_ADMINVJ_GETBASICINFO:
				handleGetBasicInfo(tr);
				break;

			case	asysCmnd.PROCESS_ADMINVJ_GETMETHODPARMS:
				handleGetMethodParms(tr);
				break;

			case	asysCmnd.PROCESS_ADMINVJ_UPDBASICINFO:
				handleUpdBasicInfo(tr);
				break;

			case	asysCmnd.PROCESS_ADMINVJ_ADDMETHOD:
				handleAddMethod(tr);
				break;

			case	asysCmnd.PROCESS_ADMINVJ_DELMETHOD:
				handleDelMethod(tr);
				break;

			case	asysCmnd.PROCESS_ADMINVJ_ADDMETHODPARM:
				handleAddMethodParm(tr);
				break;

			case	asysCmnd.PROCESS_ADMINVJ_DELMETHODPARM:
				handleDelMethodParm(tr);
				break;

			case	asysCmnd.PROCESS_ADMINVJ_MOVEMETHODPARM:
				handleMoveMethodParm(tr);
				break;
		}
	}

	/**
	 *	handle an external response.
	 */
	public void handleExternalResponse (trans tr)
	{
		//	not expected
	}

	/**
	 *	add our handlers to the result set provided.
	 */
	public void addHandlers (asysParmResult res)
	{
		asysParmHashtable p = new asysParmHashtable();

		// getBasicInfo also fills p with the basics, but only its rows are used here. Column 0 is
		// the method name and column 1 is its description.
		asysParmResult intRes = m_prod.getBasicInfo(p);
		for (int i=0; i<intRes.count(); i++)
		{
			asysParmVector row = intRes.get(i);
			String mName = row.get(0);
			String mDescr = row.get(1);

			row = new asysParmVector();
			// The handler id is the component id and the method name joined by a dot. For example,
			// "inv1" and "run" give "inv1.run".
			row.setValues("", m_adminSClass, m_id+"."+mName, mDescr);
			res.add(row);
		}
	}

	/**
	 *	return summary status string.
	 */
	public String getSummaryStatus ()
	{
		// For example, class "Foo" with 1 local method gives "Foo (1 method),   run locally". With
		// 2 methods in a container it gives "Foo (2 methods),  run in agent A @ host:port".
		StringBuffer ret = new StringBuffer();

		//	add class
		ret.append(m_prod.m_class);
		ret.append(" (");
		ret.append(Integer.toString(m_prod.m_methods.size()));
		if (m_prod.m_methods.size() == 1)
			ret.append(" method),  ");
		else
			ret.append(" methods),  ");

		//	are we local or container-based?
		if (m_prod.m_container.length() == 0)
		{
			//	local
			ret.append(" run locally");
		}
		else
		{
			//	in container
			workerProxy wp = (m_work instanceof workerProxy) ? (workerProxy)m_work : null;
			// A location is shown only when the worker is a proxy with a known agent. Otherwise,
			// including before processing starts, it reads "Unknown Location".
			if (wp != null && wp.m_agent != null)
			{
				ret.append("run in agent ");
				ret.append(wp.m_agent);
				ret.append(" @ ");
				ret.append(wp.m_addr);
				ret.append(":");
				ret.append(wp.m_port);
			}
			else
				ret.append("Unknown Location");
		}	

		return (ret.toString());
	}

	// --------------------------------------------------------------------
	//
	//	InternalOnly methods
	//
	// --------------------------------------------------------------------

	//
	//	handlers for the internal commands
	//

	private void handleDelete (transInternal tr)
	{
		StringBuffer err = new StringBuffer();
		// The definition files are removed only after the element is deleted. If that deletion
		// fails, both files stay and the error is returned.
		if (!deleteDefElement(err))
		{
			//	error recovery and exit
			tr.setError(5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
			m_env.procRespond(tr);
			return;
		}

		//	delete the associated definition files
		try {
			File f = new File(m_stagingFile);
			// The result of delete is ignored, so a file that is already absent is not an error.
			f.delete();
		}
		catch (Exception exc) {}
		try {
			File f = new File(m_prodFile);
			f.delete();
		}
		catch (Exception exc) {}

		//	return the command as everything is complete
		m_env.procRespond(tr);
	}

	/**
	 *	initialize as much as possible, including reading everything from the
	 *	file system.  this is run on a separate thread.
	 */
	private class init implements Runnable
	{
		public void run ()
		{
			//	read in the staging definitions
			StringBuffer err = new StringBuffer();
			// Each of the three steps runs even if an earlier one failed, and any failure sets
			// m_inError. err is shared, so a later log message also carries text appended by
			// earlier failed steps.
			m_staging = new javaClassModel();
			if (!m_staging.readDetails(m_stagingFile, err))
			{
				m_env.m_compLog.logMessage(5020, "An error occurred " +
								"reading/parsing a %1 definition file (%2).", "staging", err.toString());
				m_inError = true;
			}
	
			//	check for and retrieve the XDS construct
			if (!retrieveElement(m_prodFile, err))
			{
				//	log error
				m_env.m_compLog.logMessage(5021, "An error occurred " +
								"retrieving a definition file for processor instance %1 (%2).",
								m_id, err.toString());
				m_inError = true;
			}

			//	read in the production definitions
			m_prod = new javaClassModel();
			if (!m_prod.readDetails(m_prodFile, err))
			{
				m_env.m_compLog.logMessage(5020, "An error occurred " +
								"reading/parsing a %1 definition file (%2).", "production", err.toString());
				m_inError = true;
			}

			// This is always reached, so the component reports ready whether or not the reads
			// succeeded.
			initializeDone();
		}
	}

	//
	//	handlers for remote agent commands (requests and responses)
	//

	//	get information commands

	/**
	 *	get list of methods for class.
	 */
	private void handleFindMethods (trans tr)
	{
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
		String cName = p.getValue("classname");
		
		//	get a reflection object and use it to get the list of methods
		javaClassReflect ref = new javaClassReflect(cName);
		StringBuffer err = new StringBuffer();
		asysParmResult res = ref.getMethods(err);
		// A null result means the reflection lookup failed, and err holds the reason for the
		// status 3 response.
		if (res == null)
		{
			//	error occurred
			m_env.respond(tr.m_req, 3, 5022, "A Java reflection error occurred: %1.", 
					err.toString(), "");
			return;
		}
		
		//	send response
		tr.m_req.m_data = res;
		m_env.respond(tr.m_req);
	}	

	/**
	 *	get list of parameters for specified method.
	 */
	private void handleFindMethodParms (trans tr)
	{
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
		String cName = p.getValue("classname");
		String method = p.getValue("method");
		// A missing or non-numeric "index" makes parseInt throw before any lookup happens.
		int mIdx = Integer.parseInt(p.getValue("index"));
		
		//	get a reflection object and use it to get the list of param's
		javaClassReflect ref = new javaClassReflect(cName);
		StringBuffer err = new StringBuffer();
		asysParmResult res = ref.getParameters(method, mIdx, err);
		if (res == null)
		{
			//	error occurred
			m_env.respond(tr.m_req, 3, 5022, "A Java reflection error occurred: %1.", 
					err.toString(), "");
			return;
		}
		
		//	send response
		tr.m_req.m_data = res;
		m_env.respond(tr.m_req);
	}	

	/**
	 *	get handler basics from our model
	 */
	private void handleGetBasicInfo (trans tr)
	{
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

		// On a failed check the request is answered at once and the model is not read.
		if (!checkProcAuthority("ADMIN_ANY", tr.m_req))
		{
			m_env.respond(tr.m_req);
			return;
		}
		
		String from = p.getValue("from");
		asysParmResult res = null;
		// Any value other than "staging" reads the production model.
		if (from.equals("staging"))
			res = m_staging.getBasicInfo(p);
		else
			res = m_prod.getBasicInfo(p);
		
		//	send response
		tr.m_req.m_parm = p;
		tr.m_req.m_data = res;
		m_env.respond(tr.m_req);
	}	

	/**
	 *	create asysParmResult for the method parameter list from our model.
	 */
	private void handleGetMethodParms (trans tr)
	{
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

		if (!checkProcAuthority("ADMIN_ANY", tr.m_req))
		{
			m_env.respond(tr.m_req);
			return;
		}
		
		String from = p.getValue("from");
		String method = p.getValue("method");
		asysParmResult res = null;
		if (from.equals("staging"))
			res = m_staging.getMethodParameters(method);
		else
			res = m_prod.getMethodParameters(method);
		
		//	send response
		tr.m_req.m_data = res;
		m_env.respond(tr.m_req);
	}	

	/**
	 *	retrieve the handler parameter list for a specific handler
	 */
	private void handleGetHandlerParms (trans tr)
	{
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

		String method = p.getValue("method");
		// Handler parameters always come from the production model, never from staging.
		asysParmResult res = m_prod.getMethodParameters(method);

		//	add a column representing the read/write nature of the 
		//	member
		for (int i=0; i<res.count(); i++)
		{
			asysParmVector row = res.get(i);
			String type = row.get(1);
			// The third column holds "2" for an input, "3" for a StringBuffer input/output, or "1"
			// for the return value. For example, (String a, StringBuffer b) returning int gives
			// rows ending "2", "3" and "1".
			String readWrite = "2";			//	assume input parm
			if (type.equals("StringBuffer"))
				readWrite = "3";			//	input/output parm
			row.add(readWrite);
		}

		//	if this had a return value, add it as an 'output' parameter
		StringBuffer retType = new StringBuffer();
		StringBuffer retDescr = new StringBuffer();
		m_prod.getMethodReturnInfo(method, retType, retDescr);
		if (!retType.toString().equals("void"))
		{
			asysParmVector row = new asysParmVector();
			row.setValues("RETURN:" + retDescr.toString(), retType.toString(), "1");
			res.add(row);
		}
		
		//	send response
		tr.m_req.m_data = res;
		m_env.respond(tr.m_req);
	}	

	//	staging update commands

	/**
	 *	update the basic info for the model
	 */
	private void handleUpdBasicInfo (trans tr)
	{
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
		if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
		{
			m_env.respond(tr.m_req);
			return;
		}
		String cName = p.getValue("classname");
		// A non-numeric "inst" or "fail" makes parseInt throw before staging is updated.
		int inst = Integer.parseInt(p.getValue("inst"));
		String container = p.getValue("container");
		String initMethod = p.getValue("initmethod");
		int fail = Integer.parseInt(p.getValue("fail"));
		m_staging.updateBasicInfo(cName, inst, container, initMethod, fail);
		
		//	send response;
		m_env.respond(tr.m_req);
	}	

	/**
	 *	add the specified method to the method table
	 */
	private void handleAddMethod (trans tr)
	{
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
		if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
		{
			m_env.respond(tr.m_req);
			return;
		}
		String method = p.getValue("method");
		String descr = p.getValue("descr");
		String retType = p.getValue("rettype");
		String retDescr = p.getValue("retDescr");

		// Names are not checked for duplicates, and lookups by name find the first match.
		m_staging.addMethod(method, descr, retType, retDescr);

		//	send response
		m_env.respond(tr.m_req);
	}	

	/**
	 *	delete the method specified
	 */
	private void handleDelMethod (trans tr)
	{
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
		if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
		{
			m_env.respond(tr.m_req);
			return;
		}
		String method = p.getValue("method");

		m_staging.removeMethod(method);

		//	send response
		m_env.respond(tr.m_req);
	}	

	/**
	 *	add a parameter to the specified method
	 */
	private void handleAddMethodParm (trans tr)
	{
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
		if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
		{
			m_env.respond(tr.m_req);
			return;
		}
		String method = p.getValue("method");
		String parm = p.getValue("parm");
		String parmT = p.getValue("parmt");

		// If the method is not in staging nothing changes, but the request is still answered.
		m_staging.addMethodParameter(method, parm, parmT);

		//	send response
		m_env.respond(tr.m_req);
	}	

	/**
	 *	delete the parameter specified
	 */
	private void handleDelMethodParm (trans tr)
	{
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
		if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
		{
			m_env.respond(tr.m_req);
			return;
		}
		String method = p.getValue("method");
		String parm = p.getValue("parm");

		m_staging.removeMethodParameter(method, parm);

		//	send response
		m_env.respond(tr.m_req);
	}	

	/**
	 *	move the method parameter either up/down in the list.
	 */
	private void handleMoveMethodParm (trans tr)
	{
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
		if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
		{
			m_env.respond(tr.m_req);
			return;
		}
		String method = p.getValue("method");
		String parm = p.getValue("parm");
		String dir = p.getValue("dir");

		// A "dir" other than "up" or "down" changes nothing, but the request is still answered.
		if (dir.equals("up"))
			m_staging.moveMethodParmUp(method, parm);
		else if (dir.equals("down"))
			m_staging.moveMethodParmDown(method, parm);

		//	send response
		m_env.respond(tr.m_req);
	}	

	//
	//	misc methods
	//

	/**
	 *	fire up processing for the component.  get here when actually starting
	 *	up the component as well as when we change production definitions.
	 */
	private void startProcessing ()
	{
		//	are we local or remote?
		if (m_prod.m_container.length() == 0)
		{
			//	local processor - create a worker that is local, and simply set up
			m_work = new javaClassWork();

			//	start the worker once we tell him what to do
			m_work.setModel(m_env, m_prod);
		}
		else
		{
			//	remote processor.
			//	set up a proxy to send all work requests to the container
			StringBuffer addr = new StringBuffer();
			StringBuffer port = new StringBuffer();
			StringBuffer err = new StringBuffer();
			// On failure m_work keeps its previous value and startProcWork is not called.
			if (!getRemoteAgentDetails(m_prod.m_container, addr, port, err))
			{
				//	error retrieving the remote agent, log error and return
				m_env.m_compLog.logMessage(5057, "Erroring setting up proxy " +
						"worker for handler %1.  The work in this queue cannot be " +
						"processed.", m_id, "");
						
				//	quick exit
				return;
			}

			//	okay, got container location, send it!
			asysAgentProcess.procClass pc = m_env.getProcClass(m_procClass);
			// The worker and model classes are named by string, so renaming javaClassWork or
			// javaClassModel means updating these literals.
			m_work = new workerProxy("com.melrelix.agents.process.invoke.javaClassWork", 
				"com.melrelix.agents.process.invoke.javaClassModel", m_prod.m_container, 
				addr.toString(), port.toString(), m_procClass, pc.m_operModule);
			
			//	and send it our model
			m_work.setModel(m_env, m_prod);
		}
		
		//	okay, set it loose
		startProcWork(m_prod.getHandlerIds(), m_work);
	}
}
