/*
 * Runs one subprocessor instance that keeps two definition models, production and staging, each
 * stored as an XML file in the edit directory and named from the instance id. initialize loads
 * both models on a background thread and then reports readiness. create instead writes a new
 * staging file and registers its definition element. Admin requests edit only the staging model,
 * and a successful commit promotes staging to production, creates tables and restarts work when
 * processing is enabled. Work runs through an internalWork built on the production model, paired
 * with the internalComplete handler by setting it as that handler's sync object, so m_comp must
 * exist, set by create or start2, before SETSTATE or startProcessing is used.
 */
package com.melrelix.agents.process.subproc;

import com.melrelix.agents.process.asysConnectInternal;
import com.melrelix.agents.process.dbCreate;
import com.melrelix.agents.process.procBaseSubproc;
import com.melrelix.agents.process.trans;
import com.melrelix.agents.process.transInternal;
import com.melrelix.agents.process.transInternalProc;
import com.melrelix.agents.process.transInternalQueue;
import com.melrelix.agents.process.transInternalSub;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.util.Vector;

public class internal extends procBaseSubproc
{
	   //	Member variables
	
	   private String					m_prodFile;
	   /**
	    * Both paths follow the same pattern, so id P7 gives editDir/P7_prod.xml and
	    * editDir/P7_staging.xml.
	    */
	   private String					m_stagingFile;
	   private internalModel			m_prod;
	   /**
	    * Replaced by a fresh model after a commit or clear, and by the reserved model after a
	    * successful reserve.
	    */
	   private internalModel			m_staging;
	   /**
	    * Null until startProcessing runs; a new object is built each time processing restarts.
	    */
	   private internalWork				m_work;
	   private internalComplete			m_comp;

	   //	Create/start methods
	   
	   public void initialize()
	   {
		   // The paths are set both here and in create, because either entry point may come first.
		   m_prodFile = m_env.m_editDir + "/" + m_id + "_prod.xml";
		   m_stagingFile = m_env.m_editDir + "/" + m_id + "_staging.xml";
		   // Loading runs on its own thread, and procReady is signalled only when it finishes,
		   // even if a read failed.
		   new Thread(new init(),"ProcessInit_internal").start();
	   }
	   
	   private void initializeDone()
	   {
		   m_env.procReady(this);
	   }
	   
	   public boolean create(String actor)
	   {
		   m_prodFile = m_env.m_editDir + "/" + m_id + "_prod.xml";
		   m_stagingFile = m_env.m_editDir + "/" + m_id + "_staging.xml";
	       StringBuffer		err = new StringBuffer();
		   m_prod = new internalModel();
		   m_staging = new internalModel();
		   // The new staging model is flagged as changed and updated with the creating actor
		   // before its first save.
		   m_staging.m_changes = true;
		   m_staging.updateStatus(actor, m_env);
		   if (!m_staging.saveDetails(m_stagingFile, err))
		   {
			   m_env.m_compLog.logMessage(5100,"Error writing definitions to server file %1 (%2).",m_stagingFile,err.toString());
			   return false;
		   }
		   // The state is set only after the staging file is written, so a save failure leaves it
		   // unchanged.
		   m_state = 1;
		   if (!makeDefElement("SUPER","INVOKEDPROG",m_stagingFile,err))
		   {
			   m_env.m_compLog.logMessage(5011,"The processor instance %1 cannot be created due to an XDS error and will not be used (%2).",m_id,err.toString());
			   return false;
		   }
		   // The completion handler is started here as in start2, so later SETSTATE and commit
		   // handling can use m_comp.
		   m_comp = internalComplete.start(m_env, m_id);
		   return true;
	   }
	   
	   public void start()
	   {
	   }

	   /**
	    * Starts completion handling and, only when the component is enabled, work processing;
	    * start itself does nothing.
	    */
	   public void start2()
	   {
		   m_comp = internalComplete.start(m_env, m_id);
		   if (isProcEnabled())
			   startProcessing();
	   }

	   //	Message processing methods
	   
	   public void handleRequest(trans tr)
	   {
		   transInternal	tri = (transInternal)tr;
		   
		   switch (tri.m_cmd)
		   {
		   case transInternal.SETSTATE:
			   String newState = tri.m_parm;
			   // State "1" stops work and detaches the sync object. Any other value enables
			   // processing only if production has a process, otherwise it sets error 5081. Either
			   // way the transaction is answered.
			   if (newState.equals("1"))
			   {
				   stopProcWork();
				   m_comp.setSyncObject(null);
			   }
			   else if (!m_prod.haveProc())
				   tri.setError(5081,"The component cannot be enabled until a revision has been successfully committed.","","");
			   else
				   startProcessing();
			   m_env.procRespond(tri);
			   break;

		   case transInternal.DELETE:
			   handleDelete(tri);
			   break;
			   
		   case transInternal.SUBSTATECHANGE:
		   case transInternal.PARENTSTATECHANGE:
			   // Sub and parent state changes are queued to the completion handler rather than
			   // answered here.
			   m_comp.putTrans((transInternalSub)tr);
			   break;
			   
		   case transInternal.QUEUENOTIFY:
			   transInternalQueue			tq = (transInternalQueue)tri;
			   notifyNewWork(tq.m_handler);
			   break;

		   default:
			   super.handleRequest(tr);
			   break;
		   }
	   }
	   
	   public void handleResponse(trans tr)
	   {
		}
	   
	   
	   public void handleExternalRequest(trans tr)
	   {
		   asysTransact						t = tr.m_req;
		   asysParmHashtable				p = (asysParmHashtable)t.m_parm;

		   switch (p.m_subCmd)
		   {
		   case asysCmnd.CONTROL_GETACTIVITY:
			   // Values other than "workitems" or "completes" produce no response from this
			   // branch.
			   String parm = p.getValue("parm");
			   // m_work exists only after processing has been started, so a "workitems" status
			   // request before that is answered with no data.
			   if (parm.equals("workitems") && m_work == null)
				   m_env.respond(t);
			   else if (parm.equals("workitems"))
				   m_work.handleStatus(t);
			   else if (parm.equals("completes"))
				   m_comp.handleStatus(t);
			   break;
			   
		   case asysCmnd.PROCESS_ADM_GETSTAGINGINFO:
			   handleGetStagingInfo(tr, m_staging);
			   break;

		   case asysCmnd.PROCESS_ADM_SAVESTAGING:
			   handleSaveStaging(tr, m_staging, m_stagingFile);
			   break;

		   case asysCmnd.PROCESS_ADM_COMMITSTAGING:
			    // On commit, the staging object itself becomes production and a fresh empty
			    // staging model replaces it. Tables are created with their error text discarded.
			    // Running work is stopped and restarted so it picks up the new model.
			    if (handleCommitStaging(tr,m_stagingFile,"INVOKEDPROG",new StringBuffer(),true))
			    {
			    	m_prod = m_staging;
			    	m_staging = new internalModel();
			    	dbCreate.createSubprocTables(m_env, m_id, new StringBuffer());
					if (isProcEnabled())
					{
						stopProcWork();
						startProcessing();
					}
			    }
			    break;
			    
		   case asysCmnd.PROCESS_ADM_CLEARSTAGING:
			    if (handleClearStaging(tr,m_stagingFile))
				   m_staging = new internalModel();
				break;
			   
		   case asysCmnd.PROCESS_ADM_RESERVESTAGING:
			   {
				   internalModel model = new internalModel();
				   // The reserve fills a separate model, which replaces staging only on success;
				   // otherwise the old staging stays.
				   if (handleReserveStaging(tr,m_staging,model,m_stagingFile,m_prod))
					   m_staging = model;
			   }
			   break;
		
		   case asysCmnd.PROCESS_ADM_RELEASESTAGING:
			   handleReleaseStaging(tr);
			   break;

		   case asysCmnd.PROCESS_ADM_GETHANDLERPARMS:
			   handleGetHandlerParms(t, p);
			   break;

		   case asysCmnd.PROCESS_ADMSUBPROCI_GETPROCS:
			   handleGetProcs(t, p);
			   break;

		   case asysCmnd.PROCESS_ADMSUBPROCI_GETALLPROCS:
			   handleGetAllProcs(t, p);
			   break;

		   case asysCmnd.PROCESS_ADMSUBPROCI_ADDPROC:
			   handleAddProc(t, p);
			   break;

		   case asysCmnd.PROCESS_ADMSUBPROCI_REMPROC:
			   handleRemProc(t, p);
			   break;
			   
		   }
	   }
	   
	   public void handleExternalResponse(trans tr)
	   {
	   }
	   
	   public void addHandlers(asysParmResult res)
	   {
		   Vector					procs = m_env.getAllActiveProc("1");
		   
		   // Handlers are always listed from the production model, never from staging.
		   m_prod.addProcHandlers(m_adminSClass,m_id,procs,res);
	   }

	   
	   public String getSummaryStatus()
	   {
		   StringBuffer 		ret = new StringBuffer();
		   
		   // A count of 1 gives "1 internal process"; 0 or 3 gives the plural form, for example "3
		   // internal processes".
		   ret.append(Integer.toString(m_prod.m_procs.size()));
		   if (m_prod.m_procs.size() == 1)
			   ret.append(" internal process");
		   else
			   ret.append(" internal processes");
		   return ret.toString();
	   }
	   
	   //	Internal action methods
	   
	   private void handleGetHandlerParms(asysTransact t, asysParmHashtable p)
	   {
		   String 					procId = p.getValue("method");
		   asysConnectInternal		con = new asysConnectInternal(m_env,m_id,false);
		   transInternalProc		tp = new transInternalProc(con);
		   // If the fields cannot be fetched, the response carries code 5060 with a message built
		   // from the transaction's message id and inserts.
		   if (!tp.sendGetFields(procId))
		   {
			   String		ins = m_env.m_compLog.getMessage(tp.m_msgId,tp.m_defMsg,tp.m_ins1,tp.m_ins2);
			   m_env.respond(t,3,5060,"An error occuring getting fields for an internal process (%1).",ins,"");
			   return;
		   }
		   asysParmResult res = new asysParmResult();
		   for (int i=0; i<tp.m_flds.count(); i++)
		   {
			   asysParmVector src = tp.m_flds.get(i);
			   asysParmVector dst = new asysParmVector();
			   // Each result row keeps items 0 and 2 of the source row, drops item 1 and appends
			   // the constant "3".
			   dst.setValues(src.get(0),src.get(2),"3");
			   res.add(dst);
		   }
		   t.m_data = res;
		   m_env.respond(t);
	   }

	   private void handleGetProcs(asysTransact t, asysParmHashtable p)
	   {
		   // Without ADMIN_UPDATE authority the transaction is answered without result data; the
		   // next three handlers check the same way.
		   if (!checkProcAuthority("ADMIN_UPDATE",t))
		   {
			   m_env.respond(t);
			   return;
		   }
		   Vector					procs = m_env.getAllActiveProc("1");
		   asysParmResult			res = null;
		   String					from = p.getValue("from");
		   
		   // Any "from" value other than "staging" reads the production model.
		   if (from.equals("staging"))
			   res = m_staging.getProcs(procs);
		   else
			   res = m_prod.getProcs(procs);
		   t.m_data = res;
		   m_env.respond(t);
	   }

	   private void handleGetAllProcs(asysTransact t, asysParmHashtable p)
	   {
		   if (!checkProcAuthority("ADMIN_UPDATE",t))
		   {
			   m_env.respond(t);
			   return;
		   }
		   Vector					procs = m_env.getAllActiveProc("1");
		   asysParmResult			res = null;
		   String					from = p.getValue("from");
		   
		   if (from.equals("staging"))
			   res = m_staging.filterProcs(procs);
		   else
			   res = m_prod.filterProcs(procs);
		   t.m_data = res;
		   m_env.respond(t);
	   }
	   
	   private void handleAddProc(asysTransact t, asysParmHashtable p)
	   {
		   if (!checkProcAuthority("ADMIN_UPDATE",t))
		   {
			   m_env.respond(t);
			   return;
		   }
		   // Additions and removals change only staging; production sees them after a commit.
		   m_staging.addProc(p.getValue("id"));
		   m_env.respond(t);
	   }

	   private void handleRemProc(asysTransact t, asysParmHashtable p)
	   {
		   if (!checkProcAuthority("ADMIN_UPDATE",t))
		   {
			   m_env.respond(t);
			   return;
		   }
		   m_staging.remProc(p.getValue("id"));
		   m_env.respond(t);
	   }
	   
	   private void handleDelete(transInternal tr)
	   {
		   StringBuffer		err = new StringBuffer();
		   // Files are removed only after the definition element is deleted. Failed file deletions
		   // are ignored, and a response is sent in every case.
		   if (!deleteDefElement(err))
		   {
			   tr.setError(5012,"An error occurred due to an XDS error (%1).",err.toString(),"");
			   m_env.procRespond(tr);
			   return;
		   }
		   try
		   {
			   File f = new File(m_stagingFile);
			   f.delete();
		   }
		   catch (Exception ignore) {}
		   try
		   {
			   File f = new File(m_prodFile);
			   f.delete();
		   }
		   catch (Exception ignore) {}
		   m_env.procRespond(tr);
	   }
	   
	   private void startProcessing()
	   {
		   m_work = new internalWork();
		   m_work.setModel(m_env,m_prod);
		   m_work.setId(m_id);
		   // The work object becomes the completion handler's sync object before work starts,
		   // using the production handler ids.
		   m_comp.setSyncObject(m_work);
		   startProcWork(m_prod.getHandlerIds(),m_work);
	   }
	   
	   
	   //	Private class to perform initialization in a separate thread
	   
	   private class init implements Runnable
	   {
		   public void run()
		   {
		       StringBuffer		err = new StringBuffer();
		       m_staging = new internalModel();
			   // Each load failure is logged and sets m_inError, but loading continues, so
			   // readiness is still reported.
			   if (!m_staging.readDetails(m_stagingFile, err))
			   {
				   m_env.m_compLog.logMessage(5020,"An error occurred reading/parsing a %1 definition file (%2).","staging",err.toString());
				   m_inError = true;
			   }
			   // The production file is retrieved to its path before it is parsed, and one error
			   // buffer serves all three steps.
			   if (!retrieveElement(m_prodFile,err))
			   {
				   m_env.m_compLog.logMessage(5021,"An error occurred retrieving a definition file for processor instance %1 (%2).",m_id,err.toString());
				   m_inError = true;
			   }
			   m_prod = new internalModel();
			   if (!m_prod.readDetails(m_prodFile,err))
			   {
				   m_env.m_compLog.logMessage(5020,"An error occurred reading/parsing a %1 definition file (%2).","production",err.toString());
				   m_inError = true;
			   }
			   initializeDone();
		   }
	   };
}
