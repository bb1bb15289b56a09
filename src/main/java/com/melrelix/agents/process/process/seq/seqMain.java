/*
 * Runs one sequence-type process definition as a processor holding two seqModel copies, a staging
 * one that administrators edit and a production one, each backed by an XML file in the
 * environment's edit directory. initialize starts a background thread that loads both files and
 * then reports readiness through procReady, while create instead builds fresh models and registers
 * the definition element. External admin requests are routed by sub-command: the staging lifecycle
 * goes to inherited handlers and swaps the model references here, reads can target either copy,
 * and every edit changes only the staging copy. An internal DELETE removes the definition element
 * and then both files.
 */
package com.melrelix.agents.process.process.seq;

import com.melrelix.agents.process.procBaseProc;
import com.melrelix.agents.process.trans;
import com.melrelix.agents.process.transInternal;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;

import java.io.File;

public class seqMain extends procBaseProc
{
       // filenames for definitions
      private String m_prodFile;
      /**
       * Both paths are m_editDir + "/" + m_id plus a suffix, so for an id of P7 they end in
       * P7_prod.xml and P7_staging.xml; they are set in initialize and again in create.
       */
      private String m_stagingFile;

      // production and staging process definitions
      private seqModel m_prod;
      /**
       * m_staging takes every edit, while m_prod changes only on a successful commit, which moves
       * the staging object into it; the init thread and the commit, clear and reserve branches all
       * reassign these fields.
       */
      private seqModel m_staging;

      /**
       * The paths are set before the loader thread starts because that thread reads them; the
       * method returns at once, and readiness is reported later from the thread.
       */
      public void initialize()
      {
            m_prodFile = m_env.m_editDir + "/" + m_id + "_prod.xml";
            m_stagingFile = m_env.m_editDir + "/" + m_id + "_staging.xml";
            (new Thread(new init(), "ProcessInit_seqMain")).start();
      }

      /**
       * Called only as the last step of the init thread, after both models have been assigned, so
       * readiness is reported even when loading failed and m_inError is set.
       */
      private void initializeDone()
      {
            m_env.procReady(this);
      }

      /**
       * Nothing to do here, since loading already runs from initialize.
       */
      public void start()
      {
      }

      // creates the initial definition files and the XDS element for this
      // processor instance
      public boolean create(String actor)
      {
            // Sets the same paths as initialize, so the save below writes the staging file whether
            // or not initialize ran first.
            m_prodFile = m_env.m_editDir + "/" + m_id + "_prod.xml";
            m_stagingFile = m_env.m_editDir + "/" + m_id + "_staging.xml";

            StringBuffer err = new StringBuffer();

            // Both copies start with one AUTOSTART activity with an empty handler id and handler
            // type 0; only the staging copy is written to disk here, and no production file is
            // created.
            m_prod = new seqModel();
            m_prod.addActivity("AUTOSTART", "Initial Create Outputs", "", 0);

            m_staging = new seqModel();
            m_staging.addActivity("AUTOSTART", "Initial Create Outputs", "", 0);
            // Only the staging model gets the actor's status update.
            m_staging.updateStatus(actor, m_env);

            // save the staging file on the server
            if (!m_staging.saveDetails(m_stagingFile, err))
            {
                  // A failed save returns false before m_state changes and before any XDS element
                  // is made.
                  m_env.m_compLog.logMessage(5100, "Error writing definitions to server file %1 (%2).", m_stagingFile, err.toString());
                  return false;
            }
            // m_state becomes 1 as soon as the staging file exists, even if the XDS step below
            // then fails.
            m_state = 1;

            // create the processor and its parent in the XDS
            if (!makeDefElement("SUPER", "PROCDEF", m_stagingFile, err))
            {
                  // On an XDS failure create returns false, but the staging file written above
                  // stays on disk.
                  m_env.m_compLog.logMessage(5011, "The processor instance %1 cannot be created due to an XDS error and will not be used (%2).", m_id, err.toString());
                  return false;
            }

            return true;
      }

      /**
       * Only DELETE is handled here; every other internal command goes to the base class.
       */
      public void handleRequest(trans tr)
      {
            transInternal tri = (transInternal)tr;
            switch (tri.m_cmd)
            {
                  case transInternal.DELETE :
                        handleDelete(tri);
                        break;

                  default :
                        super.handleRequest(tr);
                        break;
            }
      }

      /**
       * Responses to internal requests are not used by this processor.
       */
      public void handleResponse(trans tr)
      {
      }

      /**
       * Sub-commands missing from the switch fall through without a handler and without a response
       * from this method.
       */
      public void handleExternalRequest(trans tr)
      {
            asysTransact t = tr.m_req;
            asysParmHashtable p = (asysParmHashtable)t.m_parm;
            switch (p.m_subCmd)
            {
                  case asysCmnd.PROCESS_ADM_GETSTAGINGINFO :
                        handleGetStagingInfo(tr, m_staging);
                        break;

                  case asysCmnd.PROCESS_ADM_SAVESTAGING :
                        handleSaveStaging(tr, m_staging, m_stagingFile);
                        break;

                  case asysCmnd.PROCESS_ADM_COMMITSTAGING :
                        // The base handler gets the staging file and "PROCDEF"; only when it
                        // returns true does the in-memory staging object become production and
                        // staging restart as an empty seqModel, so later edits never reach the
                        // object now in m_prod.
                        if (handleCommitStaging(tr, m_stagingFile, "PROCDEF", new StringBuffer(), true))
                        {
                              // swap staging to production
                              m_prod = m_staging;

                              // allocate a new process model
                              m_staging = new seqModel();
                        }
                        break;

                  case asysCmnd.PROCESS_ADM_CLEARSTAGING :
                        // A successful clear replaces staging with an empty model and leaves
                        // production untouched.
                        if (handleClearStaging(tr, m_stagingFile))
                        {
                              // allocate a new process model
                              m_staging = new seqModel();
                        }
                        break;

                  case asysCmnd.PROCESS_ADM_RESERVESTAGING :
                        {
                              // The reserve handler gets the current staging model, an empty tmp,
                              // the staging file and the production model; m_staging is swapped to
                              // tmp only when it returns true, so a failed reserve keeps the old
                              // staging model.
                              seqModel tmp = new seqModel();
                              if (handleReserveStaging(tr, m_staging, tmp, m_stagingFile, m_prod))
                              {
                                    m_staging = tmp;
                              }
                        }
                        break;

                  case asysCmnd.PROCESS_ADM_RELEASESTAGING :
                        // Release changes no model reference here.
                        handleReleaseStaging(tr);
                        break;

                  // The remaining sub-commands go to the handlers below, which read from either
                  // copy or edit staging only.
                  case asysCmnd.PROCESS_ADMSEQ_GETACTS :
                        handleGetActs(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_GETACTOUT :
                        handleGetActOut(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_GETACTPARMMAP :
                        handleGetActParmMap(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_ADDACT :
                        handleAddAct(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_DELACT :
                        handleDelAct(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_UPDACT :
                        handleUpdAct(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_ADDACTOUT :
                        handleAddActOut(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_DELACTOUT :
                        handleDelActOut(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_ADDACTPARMMAP :
                        handleAddActParmMap(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_DELACTPARMMAP :
                        handleDelActParmMap(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_GETFIELDS :
                        handleGetFields(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_ADDFIELD :
                        handleAddField(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_DELFIELD :
                        handleDelField(tr);
                        break;

                  case asysCmnd.PROCESS_ADMSEQ_UPDFIELD :
                        handleUpdField(tr);
                        break;
            }
      }

      /**
       * External responses are ignored as well.
       */
      public void handleExternalResponse(trans tr)
      {
      }

      // this object is used to initialize this process
      private class init implements Runnable
      {
            /**
             * Loads staging, checks the definition element for the production file, then loads
             * production, in that order; a failure at any step is logged and sets m_inError but
             * does not stop the later steps, so initializeDone is still reached.
             */
            public void run()
            {
                  StringBuffer err = new StringBuffer();

                  // load the staging file information for the process
                  m_staging = new seqModel();
                  // m_staging is assigned before the read, so even after a read failure it holds a
                  // model object rather than null.
                  if (!m_staging.readDetails(m_stagingFile, err))
                  {
                        m_env.m_compLog.logMessage(5020, "An error occurred reading/parsing a %1 definition file (%2).", "staging", err.toString());
                        m_inError = true;
                  }

                  // is the process and its parent in the XDS?
                  if (!retrieveElement(m_prodFile, err))
                  {
                        m_env.m_compLog.logMessage(5021, "An error occurred retrieving a definition file for processor instance %1 (%2).", m_id, err.toString());
                        m_inError = true;
                  }

                  // load the production file information for the process
                  m_prod = new seqModel();
                  // Same for production: the fresh model stays assigned when readDetails fails.
                  if (!m_prod.readDetails(m_prodFile, err))
                  {
                        m_env.m_compLog.logMessage(5020, "An error occurred reading/parsing a %1 definition file (%2).", "production", err.toString());
                        m_inError = true;
                  }

                  initializeDone();
            }
      }

      // *** Administration handlers ***

      private void handleGetActs(trans tr)
      {
            // Every admin handler keeps the same order: read the parameters, check authority, act
            // on a model, then respond with the request.
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            // Reads need ADMIN_ANY and edits ADMIN_UPDATE; on refusal the request is answered at
            // once, as checkProcAuthority left it, and no model is touched.
            if (!checkProcAuthority("ADMIN_ANY", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String from = p.getValue("from");

            asysParmResult res;
            // Only the exact string "staging" selects the staging model; any other value,
            // including a different letter case, reads production.
            if (from.equals("staging"))
            {
                  res = m_staging.getActivities();
            }
            else
            {
                  res = m_prod.getActivities();
            }
            // The result travels back as the request's data.
            tr.m_req.m_data = res;
            m_env.respond(tr.m_req);
      }

      /**
       * Same staging-or-production choice as handleGetActs, returning the outputs of the one
       * activity named by actid.
       */
      private void handleGetActOut(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_ANY", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String actId = p.getValue("actid");
            String from = p.getValue("from");

            asysParmResult res;
            if (from.equals("staging"))
            {
                  res = m_staging.getActOutputs(actId);
            }
            else
            {
                  res = m_prod.getActOutputs(actId);
            }
            tr.m_req.m_data = res;
            m_env.respond(tr.m_req);
      }

      /**
       * Same choice again, returning the parameter map of one activity.
       */
      private void handleGetActParmMap(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_ANY", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String actId = p.getValue("actid");
            String from = p.getValue("from");

            asysParmResult res;
            if (from.equals("staging"))
            {
                  res = m_staging.getActParmMap(actId);
            }
            else
            {
                  res = m_prod.getActParmMap(actId);
            }
            tr.m_req.m_data = res;
            m_env.respond(tr.m_req);
      }

      /**
       * Adds an activity to staging only; production sees it only after a commit.
       */
      private void handleAddAct(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String actId = p.getValue("actid");
            String descr = p.getValue("descr");
            String handlerId = p.getValue("handlerid");
            // parseInt throws for a non-numeric handlertype, so the call ends before the model is
            // touched and no response is sent from here.
            int handlerType = Integer.parseInt(p.getValue("handlertype"));

            m_staging.addActivity(actId, descr, handlerId, handlerType);
            m_env.respond(tr.m_req);
      }

      /**
       * Removes an activity by id from staging.
       */
      private void handleDelAct(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String actId = p.getValue("actid");

            m_staging.removeActivity(actId);
            m_env.respond(tr.m_req);
      }

      /**
       * Changes the description and handler of a staging activity, taking the same parameters as
       * handleAddAct.
       */
      private void handleUpdAct(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String actId = p.getValue("actid");
            String descr = p.getValue("descr");
            String handlerId = p.getValue("handlerid");
            int handlerType = Integer.parseInt(p.getValue("handlertype"));


            m_staging.updateActivity(actId, descr, handlerId, handlerType);
            m_env.respond(tr.m_req);
      }

      /**
       * Adds an output with its action to one staging activity.
       */
      private void handleAddActOut(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String actId = p.getValue("actid");
            String output = p.getValue("output");
            String action = p.getValue("action");

            m_staging.addActOutput(actId, output, action);
            m_env.respond(tr.m_req);
      }

      private void handleDelActOut(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String actId = p.getValue("actid");
            String action = p.getValue("action");

            // An output is removed by its activity id and action, not by the output value.
            m_staging.removeActOutput(actId, action);
            m_env.respond(tr.m_req);
      }

      /**
       * Adds to one staging activity a mapping from a source to a parameter with its type.
       */
      private void handleAddActParmMap(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String actId = p.getValue("actid");
            String src = p.getValue("src");
            String parm = p.getValue("parm");
            String parmType = p.getValue("parmtype");

            m_staging.addActParmMap(actId, src, parm, parmType);
            m_env.respond(tr.m_req);
      }

      private void handleDelActParmMap(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String actId = p.getValue("actid");
            String parm = p.getValue("parm");

            // A mapping is removed by activity id and parameter name only.
            m_staging.removeActParmMap(actId, parm);
            m_env.respond(tr.m_req);
      }

      /**
       * Fields are read from staging or production by the same from rule as activities.
       */
      private void handleGetFields(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_ANY", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String from = p.getValue("from");

            asysParmResult res;
            if (from.equals("staging"))
            {
                  res = m_staging.getFields();
            }
            else
            {
                  res = m_prod.getFields();
            }
            tr.m_req.m_data = res;
            m_env.respond(tr.m_req);
      }


      private void handleAddField(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String fieldId = p.getValue("fieldid");
            String descr = p.getValue("descr");
            String type = p.getValue("type");
            // len is parsed like handlertype, so a non-numeric length ends the call before the
            // field is added.
            int len = Integer.parseInt(p.getValue("len"));

            m_staging.addField(fieldId, descr, type, len);
            m_env.respond(tr.m_req);
      }

      /**
       * Removes a field by id from staging.
       */
      private void handleDelField(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String fieldId = p.getValue("fieldid");

            m_staging.removeField(fieldId);
            m_env.respond(tr.m_req);
      }

      /**
       * Changes a staging field, taking the same parameters as handleAddField.
       */
      private void handleUpdField(trans tr)
      {
            asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

            if (!checkProcAuthority("ADMIN_UPDATE", tr.m_req))
            {
                  m_env.respond(tr.m_req);
                  return;
            }

            String fieldId = p.getValue("fieldid");
            String descr = p.getValue("descr");
            String type = p.getValue("type");
            int len = Integer.parseInt(p.getValue("len"));

            m_staging.updateField(fieldId, descr, type, len);
            m_env.respond(tr.m_req);
      }


      // *** Other handlers ***

      private void handleDelete(transInternal tr)
      {
            StringBuffer err = new StringBuffer();
            // The XDS element is removed first; if that fails, the error goes into the internal
            // transaction, the reply is sent and both files stay on disk.
            if (!deleteDefElement(err))
            {
                  tr.setError(5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
                  m_env.procRespond(tr);
                  return;
            }
            // delete staging and production copies
            try
            {
                  // Each file is deleted in its own try block, so a problem with the staging file
                  // does not stop the production file from being tried; File.delete reports
                  // failure through its return value, which is not checked here.
                  File f = new File(m_stagingFile);
                  f.delete();
            }
            catch (Exception e)
            {}
            try
            {
                  File f = new File(m_prodFile);
                  f.delete();
            }
            catch (Exception e)
            {}
            // Reached after both delete attempts, whatever their outcome.
            m_env.procRespond(tr);
      }
}
