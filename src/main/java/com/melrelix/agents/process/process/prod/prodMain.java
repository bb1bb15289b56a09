package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.process.asysConnectGateway;
import com.melrelix.agents.process.asysConnectSrvr;
import com.melrelix.agents.process.dbCreate;
import com.melrelix.agents.process.procBaseProc;
import com.melrelix.agents.process.trans;
import com.melrelix.agents.process.transInternal;
import com.melrelix.agents.process.transInternalProc;
import com.melrelix.agents.process.transInternalQueue;
import com.melrelix.agents.process.transInternalTime;
import com.melrelix.apis.asysadmin.asysAdmAttr;
import com.melrelix.apis.asysadmin.asysAdmAttrColl;
import com.melrelix.apis.asysadmin.asysAdmFieldType;
import com.melrelix.apis.asysadmin.asysAdmFieldTypeColl;
import com.melrelix.apis.process.asysAdmProcProdScripts;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class prodMain extends procBaseProc
{
    private String          m_prodFile;         // Production file retrieved
    private String          m_stagingFile;      // Staging file retrieved
    private String          m_scriptFile;       // Script file retrieved

    private prodModel       m_prod;             // The production model
    private prodModelGhost  m_staging;          // The staging model

    private Hashtable       m_revProcs = new Hashtable();
                                                // Prior revision processor by rev number
    private prodProcessor   m_defaultProc;      // Default (production) processor
    private StringBuffer    m_defaultRev;       // Revision number of default processor
    private process         m_bgThread;         // Background processing thread

    //------------------------------------------
    // A process handler
    //------------------------------------------
    public void initialize()
    {
        // Create a temporary filename
        m_prodFile = m_env.m_editDir + "/" + m_id + "_prod.xml";
        m_stagingFile = m_env.m_editDir + "/" + m_id + "_staging.xml";
        m_scriptFile = m_env.m_editDir + "/" + m_id + "_scripts.js";

        // Initialize the processor
        new Thread(new init()).start();
    }
    //------------------------------------------
    // Invoked when the initialize part of this
    // processor is complete (might happen after
    // the completion of initialize().
    //------------------------------------------
    private void initializeDone()
    {
        //------------------------------------------
        // Tell the server that this processor is
        // now ready to handle transactions
        //------------------------------------------
        m_env.procReady(this);
    }
    //------------------------------------------
    // Invoked when the server is fully in a
    // ready state and ready to accept transactions
    //------------------------------------------
    public void start()
    {
        //------------------------------------------
        // Start all procs
        //------------------------------------------
        if (m_defaultProc != null)
            m_defaultProc.start();
            
        // Start prior procs.  If the revision is too old, get rid of the processor.
        Vector rems = new Vector();
        for (Enumeration e=m_revProcs.keys();e.hasMoreElements();)
        {
            String rev = (String)e.nextElement();
            prodProcessor proc = (prodProcessor)m_revProcs.get(rev);
            boolean cont = proc.setIsOld();
            if (cont)
                proc.start();
            else
                rems.addElement(rev);
        }
        for (int i=0;i<rems.size();i++)
        {
            String rev = (String)rems.elementAt(i);
            m_revProcs.remove(rev);
        }
        
        //------------------------------------------
        // Kick off the background thread
        //------------------------------------------
        m_bgThread = new process();
        Thread th = new Thread(m_bgThread,"Process");
        th.start();
    }
    //------------------------------------------
    // A routine to handle creation of the process
    // Because we may not have things like our 
    // element ID at creation time, we can't do much
    // more than save off the fact that we were created.
    // We'll get everything else next time.
    //------------------------------------------
    public boolean create(String actor)
    {
        // Create a temporary filename
        m_prodFile = m_env.m_editDir + "/" + m_id + "_prod.xml";
        m_stagingFile = m_env.m_editDir + "/" + m_id + "_staging.xml";
        m_scriptFile = m_env.m_editDir + "/" + m_id + "_scripts.js";

        // Make sure the tables are new
        StringBuffer err = new StringBuffer();
        if (dbCreate.checkInstTables(m_env,m_id,"1",err))
        {
            m_env.m_compLog.logMessage(5085,"The process definition %1 cannot be created because the instance tables already exists, possibly from a previous definition that was deleteted.  Delete the instance tables before using this definition ID again.",m_id,"");
            return(false);
        }

        //------------------------------------------
        //
        // Process creation 
        //
        // Create a process model for staging.
        // Create an empty model object for the production model
        // Save the staging model to disk as XML.
        // Post XDS information about the new model.
        //------------------------------------------
        m_defaultRev = new StringBuffer();

        // Create an empty production model for later reference
        m_prod = new prodModel();

        // Create a ghost object for the staging file
        m_staging = new prodModelGhost(m_stagingFile,m_prodFile);
        m_staging.defaultStaging(m_stagingFile,err);
        m_staging.m_changes = true;

        // Set the staging user to be the user creating the process.
        m_staging.updateStatus(actor,m_env);
        if (!m_staging.saveDetails(m_stagingFile,err))
        {
            m_env.m_compLog.logMessage(5100,"Error writing definitions to server file %1 (%2).",m_stagingFile,err.toString());
            return(false);
        }

        //------------------------------------------
        //
        // Finally, set the state to created
        // and establish new definitions
        //
        //------------------------------------------
        m_state = 1;
        if (!makeDefElement("SUPER","PROCDEF",m_stagingFile,err))
        {
            m_env.m_compLog.logMessage(5011,"The processor instance %1 cannot be created due to an XDS error and will not be used (%2).",
                    m_id,err.toString());
            return(false);
        }

        // Build a thread to do background processing
        m_bgThread = new process();
        Thread th = new Thread(m_bgThread,"Process");
        th.start();

        // All is well
        return(true);
    }
    //------------------------------------------
    // Processor initialization thread
    // Loads the staging model, then creates a
    // processor for the current revision and for
    // every other enabled revision.  Retrieved
    // prior revision files are deleted afterwards.
    //------------------------------------------
    private class init implements Runnable
    {
        public void run()
        {
            StringBuffer err = new StringBuffer();

            // Create a ghost object for the staging file
            m_staging = new prodModelGhost(m_stagingFile,m_prodFile);
            if (!m_staging.readDetails(m_stagingFile,err))
            {
                m_env.m_compLog.logMessage(5020,"An error occurred reading/parsing a %1 definition file (%2).","staging",err.toString());
                m_inError = true;
                initializeDone();
                return;
            }

            //------------------------------------------
            // Get a list of all revisions and their
            // status from the instance table.
            //------------------------------------------
            Vector irevs = new Vector();
            Vector istatus = new Vector();
            if (!dbCreate.getAllInstStatus(m_env,m_id,irevs,istatus,err))
            {
                m_env.m_compLog.logMessage(5012,"An error occurred accessing revision status table (%1).",err.toString(),"");
                m_inError = true;
                initializeDone();
                return;
            }


            //------------------------------------------
            // Get the current revision and see if it
            // is enabled, if so, initialize it.  Save
            // this revision number for later comparison
            // to make sure we don't initialize the same
            // one.
            //------------------------------------------
            StringBuffer checkedUser = new StringBuffer();
            m_defaultRev = new StringBuffer();
            if (!getCheckoutStatus(checkedUser,m_defaultRev,err))
            {
                m_env.m_compLog.logMessage(5012,"An error occurred due to an XDS error (%1).",err.toString(),"");
                m_inError = true;
                initializeDone();
                return;
            }
            String curRev = m_defaultRev.toString();
            if (!curRev.equals("0"))
            {
                for (int i=0;i<istatus.size();i++)
                {
                    String rev = (String)irevs.elementAt(i);
                    String status = (String)istatus.elementAt(i);
                    if (curRev.equals(rev) && status.equals("1"))
                    {
                        m_defaultProc = initProc(m_elementId,m_defaultRev.toString(),m_prodFile,err);
                        if (m_defaultProc != null)
                            m_prod = m_defaultProc.m_model;
                        else
                        {
                            m_inError = true;
                            initializeDone();
                            return;
                        }
                        break;
                    }
                }
            }


            //------------------------------------------
            // For all other enabled revisions, we need to also
            // initialize the models.  Get a list of the
            // revisions and write out their corresponding model.
            // Initialize a processor to handle each enabled revision
            // that has a stored element.
            //------------------------------------------
            Vector revs = new Vector();
            Vector eids = new Vector();
            if (!getAllRevisions(revs,eids,err))
            {
                m_env.m_compLog.logMessage(5012,"An error occurred due to an XDS error (%1).",err.toString(),"");
                m_inError = true;
                initializeDone();
                return;
            }
            for (int i=0;i<istatus.size();i++)
            {
                String rev = (String)irevs.elementAt(i);
                String status = (String)istatus.elementAt(i);
                if (status.equals("1") && !rev.equals(curRev))
                {
                    for (int j=0;j<revs.size();j++)
                    {
                        String tstRev = (String)revs.elementAt(j);
                        if (tstRev.equals(rev))
                        {
                            // We have the revision, write out the file specifically and
                            // create the processor.  Remove the revision file afterwards.
                            String elementId = (String)eids.elementAt(j);
                            String locFile = m_env.m_editDir + "/" + m_id + "_rev" + rev + "_prod.xml";
                            prodProcessor proc = initProc(elementId,rev,locFile,err);
                            if (proc == null)
                            {
                                m_inError = true;
                                initializeDone();
                                return;
                            }
                            m_revProcs.put(rev,proc);
                            try
                            {
                                File f = new File(locFile);
                                f.delete();
                            }
                            catch (Exception ex) { }
                        }
                    }
                }
            }

            // All is well
            initializeDone();
        }
    }
    //------------------------------------------
    // Initialize a processor.  Two things must be done.
    // 1) Load the model (the file may have to be retrieved from XDS).
    // 2) Create the processor instance.
    //------------------------------------------
    private prodProcessor initProc(String eid,String rev,String locFile,StringBuffer err)
    {
        if (!retrieveElement(eid,locFile,err))
        {
            m_env.m_compLog.logMessage(5021,"An error occurred retrieving a definition file for processor instance %1 (%2).",m_id,err.toString());
            return(null);
        }
        prodModel model = new prodModel();
        if (!model.readDetails(locFile,err))
        {
            m_env.m_compLog.logMessage(5020,"An error occurred reading/parsing a %1 definition file (%2).","production",err.toString());
            return(null);
        }
        
        // Attach and read the scripts for this processer revision
        String permScriptFile = m_env.m_editDir + "/scripts/" + m_id + "_" + rev + "_scripts.js";
        model.m_scripts = new asysAdmProcProdScripts(new asysConnectSrvr(m_id,m_env.m_cmnds,false));
        model.m_scripts.readFromDisk(permScriptFile);

        // Create processor
        prodProcessor ret = new prodProcessor(m_env,m_id,rev,m_userSClass,model);
        return(ret);
    }
    //------------------------------------------
    // Handle internal transactions from the base process
    //------------------------------------------
    public void handleRequest(trans tr)
    {
        transInternal tri = (transInternal)tr;
        switch (tri.m_cmd)
        {
        case transInternal.DELETE:
            handleDelete(tri);
            break;
        case transInternal.SETSTATE:
            if (tri.m_parm.equals("2") &&
                m_defaultProc == null)
            {
                tri.setError(5076,"The process cannot be enabled until a revision has been successfully committed.","","");
                m_env.procRespond(tri);
                return;
            }
            super.handleRequest(tr);
            break;
        case transInternal.UPDUSERSCLASS:
            // Set the default security class in the administrator and for all object processors.
            if (m_defaultProc != null)
                m_defaultProc.m_userSClass = tri.m_parm;
            for (Enumeration e=m_revProcs.keys();e.hasMoreElements();)
            {
                String rev = (String)e.nextElement();
                prodProcessor proc = (prodProcessor)m_revProcs.get(rev);
                proc.m_userSClass = tri.m_parm;
            }
            m_env.procRespond(tr);
            break;
        case transInternal.CHECKHINTEXPIRE:
            handleTimeCmnds(tri);
            break;
        case transInternal.GETFIELDS:
            handleGetProcFields(null,null,(transInternalProc)tr);
            break;
        case transInternal.GETPARMINPUTS:
        case transInternal.GETPARMOUTPUTS:
        case transInternal.WORKDONE:
        case transInternal.RESERVEACT:
        case transInternal.GETFIELDVALUES:
        case transInternal.TERMINATESUB:
        case transInternal.GETATTACHMENTS:
            handleProcCmnds(tri);
            break;
        case transInternal.CREATEPINST:
            m_defaultProc.createProcInst((transInternalProc)tr);
            break;
        default:
            super.handleRequest(tr);
        }
    }
    //------------------------------------------
    // Handle internal transactions from the base process
    //------------------------------------------
    public void handleResponse(trans tr)
    {
    }
    //------------------------------------------
    // Handle an external request transaction
    //------------------------------------------
    public void handleExternalRequest(trans tr)
    {
        asysTransact t = tr.m_req;
        asysParmHashtable p = (asysParmHashtable)t.m_parm;
        StringBuffer err = new StringBuffer();
        switch (p.m_subCmd)
        {
        // Common processor commands
        case asysCmnd.CONTROL_GETACTIVITY:
            handleStatus(t);
            break;
        case asysCmnd.PROCESS_ADM_GETSTAGINGINFO:
            handleGetStagingInfo(tr,m_staging);
            break;
        case asysCmnd.PROCESS_ADM_SAVESTAGING:
            handleSaveStaging(tr,m_staging,m_stagingFile);
            break;
        case asysCmnd.PROCESS_ADM_COMMITSTAGING:
            // Must commit the staging version to the production version.
            // Write out the file to a temporary location to allow the staging model to be
            // used further.  If commit is successful, reset the staging model to empty.
            // If the commit is unsuccessful, delete the temporary location.
            // If it's successful, delete the production file and rename the temporary file.
            // Re-establish the revision processors with the new revision.
            // Initialize a temporary model with contents of staging.  If this fails,
            // return an error message.
            prodModel tmpProd = new prodModel();
            if (!tmpProd.readDetails(m_stagingFile,err))
            {
                m_env.respond(tr.m_req,3,5020,"An error occurred reading/parsing a %1 definition file (%2).","staging",err.toString());
                break;
            }
            if (!copyTextFile(m_stagingFile,m_prodFile + "_tmp",err))
            {
                m_env.respond(tr.m_req,3,5047,"An error occurred writing production definition file %1 (%2).",m_prodFile + "_tmp",err.toString());
                return;
            }
            StringBuffer lastRev = new StringBuffer();
            if (handleCommitStaging(tr,m_stagingFile,"PROCDEF",lastRev,false))
            {
                m_prod = tmpProd;
                m_staging = new prodModelGhost(m_stagingFile,m_prodFile);
                File f = new File(m_prodFile);
                f.delete();
                f = new File(m_prodFile + "_tmp");
                f.renameTo(new File(m_prodFile));
                
                // Save a copy of the script file into the scripts folder
                f = new File(m_scriptFile);
                if (f.exists())
                {
                    String permScriptFile = m_env.m_editDir + "/scripts/" + m_id + "_" + lastRev.toString() + "_scripts.js";
                    if (!copyTextFile(m_scriptFile,permScriptFile,err))
                    {
                        m_env.respond(tr.m_req,3,5047,"An error occurred writing production definition file %1 (%2).",permScriptFile,err.toString());
                        return;
                    }
                    f.delete();
                }

                //------------------------------------------
                // Create the instance tables for the new
                // revision.  Only if this is successful can
                // a production processor be created.
                //------------------------------------------
                if (!dbCreate.makeInstTables(m_env,m_id,lastRev.toString(),
                                    m_prod.m_flds,m_prod.m_fldDescrs,m_prod.m_fldTypes,
                                    m_userSClass,m_adminSClass,err))
                {
                    m_env.m_compLog.logMessage(5024,"An error occurred creating instance tables for production process %1.  No workflow processing can be done.",
                            m_id,"");
                    m_env.respond(t,3,
                                            5074,"The instance tables for the process could not be created (%1).  The process definition cannot be used and should be deleted.  If a definition with this ID was created before, the instance tables may already exist - either use a different definition ID or delete the original instance tables before proceeding.",
                                            err.toString(),"");
                    break;
                }
                m_env.respond(t);

                // Now, assign the new production processor
                // and restart it.  The old one should
                // become a prior revision processor.
                // If the processor becomes inactive, we can
                // remove it.
                if (m_defaultProc != null)
                {
                    boolean cont = m_defaultProc.setIsOld();
                    if (cont)
                        m_revProcs.put(m_defaultProc.m_rev,m_defaultProc);
                    else
                        m_revProcs.remove(m_defaultProc.m_rev);
                }
                m_defaultProc = new prodProcessor(m_env,m_id,lastRev.toString(),m_userSClass,m_prod);
                m_defaultRev = lastRev;
                
                // Retrieve this revision script file if it exists
                String permScriptFile = m_env.m_editDir + "/scripts/" + m_id + "_" + lastRev.toString() + "_scripts.js";
                m_prod.m_scripts = new asysAdmProcProdScripts(new asysConnectSrvr(m_id,m_env.m_cmnds,false));
                m_prod.m_scripts.readFromDisk(permScriptFile);
                
                // Start the processor up at last
                m_defaultProc.start();
            }
            else
            {
                File f = new File(m_prodFile + "_tmp");
                f.delete();
            }
            break;
        case asysCmnd.PROCESS_ADM_CLEARSTAGING:
            if (handleClearStaging(tr,m_stagingFile))
                m_staging = new prodModelGhost(m_stagingFile,m_prodFile);
            break;
        case asysCmnd.PROCESS_ADM_RESERVESTAGING:
            prodModelGhost tmp = new prodModelGhost(m_stagingFile,m_prodFile);
            if (handleReserveStaging(tr,m_staging,tmp,m_stagingFile,m_prod))
            {
                m_staging = tmp;
                // Copy the revision file if it exists to the scripts file
                String permScriptFile = m_env.m_editDir + "/scripts/" + m_id + "_" + m_defaultRev.toString() + "_scripts.js";
                copyTextFile(permScriptFile,m_scriptFile,err);
            }
            break;
        case asysCmnd.PROCESS_ADM_RELEASESTAGING:
            handleReleaseStaging(tr);
            break;
        case asysCmnd.PROCESS_USR_UNRETIREREV:
            handleUnretireRev(tr);
            break;
        case asysCmnd.PROCESS_ADMPROD_GETDEFFILE:
            handleGetDefFile(tr);
            break;
        case asysCmnd.PROCESS_ADMPROD_PUTDEFFILE:
            handlePutDefFile(tr);
            break;
        case asysCmnd.PROCESS_ADMPROD_STATQUERY:
            prodProcQuery query = new prodProcQuery(m_env);
            query.handleTrans(t);
            break;
        case asysCmnd.PROCESS_ADMPROD_GETSCRIPTFILE:
            handleGetScriptFile(tr);
            break;
        case asysCmnd.PROCESS_ADMPROD_PUTSCRIPTFILE:
            handlePutScriptFile(tr);
            break;
        case asysCmnd.PROCESS_ADMPROD_GETFILE:
            handleGetFile(tr);
            break;
        case asysCmnd.PROCESS_ADMPROD_PUTFILE:
            handlePutFile(tr);
            break;
        case asysCmnd.PROCESS_ADMPROD_COMPILESCRIPT:
            handleCompileScript(tr);
            break;
        default:
            handleUserCmnds(t,p);
            break;
        }
    }
    //------------------------------------------
    // Handle an external response for this processor
    //------------------------------------------
    public void handleExternalResponse(trans tr)
    {
    }
    //------------------------------------------
    // Build a summary status line
    //------------------------------------------
    public String getSummaryStatus()
    {
        StringBuffer ret = new StringBuffer();
        ret.append("Current revision ");
        ret.append(m_defaultRev.toString());
        ret.append(", ");
        ret.append(Integer.toString(m_revProcs.size()));
        if (m_revProcs.size() == 1)
            ret.append(" Active prior revision");
        else
            ret.append(" Active prior revisions");
        return(ret.toString());
    }
    //------------------------------------------
    // Deleting is done when a user wants to delete
    // this procdef.  This is a special internal
    // command.  We remove the revision records and
    // definitional files, and remove the queued and
    // timed entries of the processors and the element
    // information.
    //------------------------------------------
    private void handleDelete(transInternal tr)
    {
        StringBuffer err = new StringBuffer();

        // Must delete the definition element and revision records
        if (!deleteDefElement(err))
        {
            tr.setError(5012,"An error occurred due to an XDS error (%1).",err.toString(),"");
            m_env.procRespond(tr);
            return;
        }
        if (!dbCreate.deleteRevisionRecs(m_env,m_id,err))
        {
            tr.setError(5010,"The processor instance %1 cannot be deleted (%2).",m_id,err.toString());
            m_env.procRespond(tr);
            return;
        }

        // Delete all definitional files and purge data.
        try
        {
            File f = new File(m_stagingFile);
            f.delete();
        }
        catch (Exception e) { }
        try
        {
            File f = new File(m_prodFile);
            f.delete();
        }
        catch (Exception e) { }
        if (m_defaultProc != null)
        {
            transInternalQueue tq = new transInternalQueue();
            tq.sendQueueRemove(m_env,m_defaultProc.m_procId,m_defaultProc.m_rev);
        }
        for (Enumeration e=m_revProcs.elements();e.hasMoreElements();)
        {
            prodProcessor pp = (prodProcessor)e.nextElement();
            transInternalQueue tq = new transInternalQueue();
            tq.sendQueueRemove(m_env,pp.m_procId,pp.m_rev);
        }
        if (m_defaultProc != null)
        {
            transInternalTime tt = new transInternalTime();
            tt.sendQueueRemove(m_env,m_defaultProc.m_procId,m_defaultProc.m_rev);
        }
        for (Enumeration e=m_revProcs.elements();e.hasMoreElements();)
        {
            prodProcessor pp = (prodProcessor)e.nextElement();
            transInternalTime tt = new transInternalTime();
            tt.sendQueueRemove(m_env,pp.m_procId,pp.m_rev);
        }
        
        m_env.procRespond(tr);
    }
    //------------------------------------------
    // handle a request to get the defintion in a file
    //------------------------------------------
    private void handleGetDefFile(trans tr)
    {
        String delFile = "";

        // Get the parameters
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String fName = p.getValue("from");

        // From staging or production?
        if (!fName.equals("staging"))
        {
            // Production is a rev number.  Get the element.
            // Request the streamer element and save to local
            // file for processing.
            StringBuffer err = new StringBuffer();
            String rev = fName;
            Vector revs = new Vector();
            Vector eids = new Vector();
            if (!getAllRevisions(revs,eids,err))
            {
                m_env.respond(tr.m_req,3,5012,"An error occurred due to an XDS error (%1).",err.toString(),"");
                return;
            }
            String eid = "";
            for (int i=0;i<revs.size();i++)
            {
                String tst = (String)revs.elementAt(i);
                if (tst.equals(rev))
                {
                    eid = (String)eids.elementAt(i);
                    break;
                }
            }
            if (eid.length() == 0)
            {
                m_env.respond(tr.m_req,3,5029,
                                "Cannot find processor for process definition %1, revision %2.",m_id,rev);
                return;
            }
            fName = m_env.m_editDir + "/" + m_id + "_rev" + rev + "_prod.xml";
            if (!retrieveElement(eid,fName,err))
            {
                m_env.respond(tr.m_req,3,5021,
                          "An error occurred retrieving a definition file for processor instance %1 (%2).",m_id,err.toString());
                return;
            }
            delFile = fName;
        }
        else
            fName = m_stagingFile;

        // Respond with name/values of the data
        asysParmList res = new asysParmList();
        try
        {
            BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(fName),"Unicode"));
            String s = in.readLine();
            while (s != null)
            {
                asysParmNameValue row = new asysParmNameValue("",s);
                res.add(row);
                s = in.readLine();
            }
            in.close();
            tr.m_req.m_data = res;
            m_env.respond(tr.m_req);
        }
        catch (Exception ex)
        {
            m_env.respond(tr.m_req,3,5021,"An error occurred retrieving a definition file for processor instance %1 (%2).",m_id,ex.getMessage());
            return;
        }
        // Clean up
        if (delFile.length() > 0)
        {
            try
            {
                File f = new File(delFile);
                f.delete();
            }
            catch (Exception ex) { }
        }
    }
    //------------------------------------------
    // Handle a put definition request
    //------------------------------------------
    private void handlePutDefFile(trans tr)
    {
        // Get the parameters and determine where we're
        // placing the file
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String fName = p.getValue("from");
        if (fName.equals("staging"))
            fName = m_stagingFile;
        else
            fName = m_prodFile;

        // Write the data as given
        asysParmList res = (asysParmList)tr.m_req.m_data;
        try
        {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fName,false),"Unicode"));
            for (int i=0;i<res.count();i++)
            {
                asysParmNameValue row = (asysParmNameValue)res.get(i);
                StringBuffer tmp = new StringBuffer(row.m_value);
                for (int j=0;j<tmp.length();j++)
                {
                    if (tmp.charAt(j) != '.')
                        break;
                    tmp.setCharAt(j,' ');
                }
                out.write(tmp.toString());
                out.write("\r\n");
            }
            out.close();
            m_env.respond(tr.m_req);
        }
        catch (Exception e)
        {
            m_env.respond(tr.m_req,3,5047,"An error occurred writing production definition file %1 (%2).",fName,e.getMessage());
        }
    }


    //------------------------------------------
    // Handle a get script file request
    //------------------------------------------
    private void handleGetScriptFile(trans tr)
    {
        String delFile = "";

        // Get the parameters
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String fName = p.getValue("from");

        // From staging or production?
        if (fName.equals("staging"))
            fName = m_scriptFile;
        else
        	fName = m_env.m_editDir + "/scripts/" + m_id + "_" + fName + "_scripts.js";
        
        // Respond with name/values of the data
        asysParmList res = new asysParmList();
        try
        {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(fName),"Unicode"));
            String s = in.readLine();
            while (s != null)
            {
                asysParmNameValue row = new asysParmNameValue("",s);
                res.add(row);
                s = in.readLine();
            }
            in.close();
            tr.m_req.m_data = res;
            m_env.respond(tr.m_req);
        }
        catch (Exception ex)
        {
        	// If the script file isn't there, return an empty list
            tr.m_req.m_data = new asysParmList();
            m_env.respond(tr.m_req);
        }
   }
    
    //------------------------------------------
    // Handle a put script file request
    //------------------------------------------
    private void handlePutScriptFile(trans tr)
    {
        // Get the parameters and determine where we're
        // placing the file
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String fName = p.getValue("from");
        if (fName.equals("staging"))
            fName = m_scriptFile;
        else
            fName = m_env.m_editDir + "/scripts/" + m_id + "_" + fName + "_scripts.js";
 
        // Relieve data off extraneous characters
        asysParmList res = (asysParmList)tr.m_req.m_data;
    	scrubText(res);
        
        // Write the data as given
        try
        {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fName,false),"Unicode"));
            for (int i=0;i<res.count();i++)
            {
                asysParmNameValue row = (asysParmNameValue)res.get(i);
                out.write(row.m_value);
                out.write("\r\n");
            }
            out.close();
            m_env.respond(tr.m_req);
        }
        catch (Exception e)
        {
            m_env.respond(tr.m_req,3,5047,"An error occurred writing production definition file %1 (%2).",fName,e.getMessage());
        }
    }

    
    //------------------------------------------
    // Handle a get file request
    //------------------------------------------
    private void handleGetFile(trans tr)
    {
        // Get the parameters
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String fName = p.getValue("file");

        // Respond with name/values of the data
        asysParmList res = new asysParmList();
        try
        {
            // only a file in the edit folder is read
            if (!isInEditDir(fName))
                throw new java.io.FileNotFoundException(fName);
            BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(fName),"Unicode"));
            String s = in.readLine();
            while (s != null)
            {
                asysParmNameValue row = new asysParmNameValue("",s);
                res.add(row);
                s = in.readLine();
            }
            in.close();
            tr.m_req.m_data = res;
            m_env.respond(tr.m_req);
        }
        catch (Exception ex)
        {
            // For each error, just make up a simple list to be displayed as the output.
            asysParmList l = new asysParmList();
            l.add(new asysParmNameValue("","File Error (" + fName + ") --> " + ex.getMessage()));
            tr.m_req.m_data = l;
            m_env.respond(tr.m_req);
        }
    }
    //------------------------------------------
    // Handle a create file request
    //------------------------------------------
    private void handlePutFile(trans tr)
    {
        // Get the parameters and determine where we're
        // placing the file
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String fName = p.getValue("file");

        // Write the data as given
        asysParmList res = (asysParmList)tr.m_req.m_data;
        scrubText(res);
        try
        {
            // only a file in the edit folder is written
            if (!isInEditDir(fName))
                throw new java.io.FileNotFoundException(fName);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fName,false),"Unicode"));
            for (int i=0;i<res.count();i++)
            {
                asysParmNameValue row = (asysParmNameValue)res.get(i);
                out.write(row.m_value);
                out.write("\r\n");
            }
            out.close();
            m_env.respond(tr.m_req);
        }
        catch (Exception e)
        {
            m_env.respond(tr.m_req,3,5047,"An error occurred writing production definition file %1 (%2).",fName,e.getMessage());
        }
    }
    //------------------------------------------
    // Handle a request to compile script elements
    //------------------------------------------
    private void handleCompileScript(trans tr)
    {
        // Get the parameters
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;

        // Scrub the script lines as given
        asysParmList lines = (asysParmList)tr.m_req.m_data;
        scrubText(lines);

        StringBuffer err = new StringBuffer();
        prodEvents.compileScript(lines,err);

        // Respond with the compile messages
        p.setValue("msg",err.toString());
        m_env.respond(tr.m_req);
    }
    //------------------------------------------
    // Special handler for unretiring a past revision
    //------------------------------------------
    private void handleUnretireRev(trans tr)
    {
        StringBuffer err = new StringBuffer();
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String rev = p.getValue("rev");
        
        // Special check of administrative privilege here.
        if (!checkProcAuthority("ADMIN_ANY",tr.m_req))
        {
            m_env.respond(tr.m_req,3,5044,"The user %1 does not have a required privilege on process %2.",tr.m_req.m_user,m_id);
            return;
        }
         
        // Set active status of this revision
        if (!dbCreate.markInstStatus(m_env,m_id,rev,1,err))
        {
            m_env.respond(tr.m_req,3,5019,
                                    "The processor instance %1 cannot change activate status (%2).",m_id+ " (" + rev +  ")",err.toString());
            return;
        }
         
        // Get a list all revisions and their associated element IDs.
        // Reactivate the desired revision.  Start up a processor for
        // this revision unless it's too old.
         
        // Create a list of all revisions and their associated element IDs.
        Vector revs = new Vector();
        Vector eids = new Vector();
        if (!getAllRevisions(revs,eids,err))
        {
            m_env.respond(tr.m_req,3,
                            5012,"An error occurred due to an XDS error (%1).",
                                err.toString(),"");
            return;
        }
        for (int j=0;j<revs.size();j++)
        {
            String tstRev = (String)revs.elementAt(j);
            if (!tstRev.equals(rev))
                continue;
            // Found the revision
            String elementId = (String)eids.elementAt(j);
            String locFile = m_env.m_editDir + "/" + m_id + "_rev" + rev + "_prod.xml";
            prodProcessor proc = initProc(elementId,rev,locFile,err);
            if (proc == null)
            {
                m_env.respond(tr.m_req,3,
                                            5021,"An error occurred retrieving a definition file for processor instance %1 (%2).",
                                            m_id + " (" + rev + ")",err.toString());
                return;
            }
            boolean cont = proc.setIsOld();
            if (cont)
            {
                proc.start();
                m_revProcs.put(rev,proc);
            }
            break;
        }
        
        m_env.respond(tr.m_req);
   }
    //------------------------------------------
    // handle a status transaction
    //------------------------------------------
    private void handleStatus(asysTransact t)
    {
        // Build up a set of parameters describing the actions of
        // this processor.
        asysParmList l = new asysParmList();
        if (m_defaultProc != null)
        {
            asysParmNameValue label = new asysParmNameValue("$LABEL$","Default Processor (Revision " + m_defaultRev.toString() + ")");
            l.add(label);
            m_defaultProc.m_counts.makeList(l);
            
            Vector revs = new Vector();
            for (Enumeration e=m_revProcs.keys();e.hasMoreElements();)
            {
                String rev = (String)e.nextElement();
                revs.addElement(rev);
            }
            revs = sort(revs);
            
            for (int i=0;i<revs.size();i++)
            {
                String rev = (String)revs.elementAt(revs.size()-i-1);
                prodProcessor proc = (prodProcessor)m_revProcs.get(rev);
                label = new asysParmNameValue("$LABEL$","Prior Revision " + proc.m_rev);
                l.add(label);
                proc.m_counts.makeList(l);
            }
        }
        t.m_data = l;
        m_env.respond(t);
    }
    //------------------------------------------
    // handle user commands
    //------------------------------------------
    private void handleUserCmnds(asysTransact t,asysParmHashtable p)
    {
        switch (p.m_subCmd)
        {
        case asysCmnd.PROCESS_USR_GETPINSTATTRS:
        case asysCmnd.PROCESS_USR_CHECKOUT:
        case asysCmnd.PROCESS_USR_CHECKIN:
        case asysCmnd.PROCESS_USR_GETACTINSTATTRS:
        case asysCmnd.PROCESS_USR_SETPINSTATTRS:
        case asysCmnd.PROCESS_USR_PROCINSTSUSPEND:
        case asysCmnd.PROCESS_USR_PROCINSTRESUME:
        case asysCmnd.PROCESS_USR_PROCINSTTERMINATE:
        case asysCmnd.PROCESS_USR_GETPINSTSEQAUDIT:
        case asysCmnd.PROCESS_USR_RETIREREV:
        case asysCmnd.PROCESS_USR_GETPINSTACTAUDIT:
        case asysCmnd.PROCESS_USR_DELPINSTATTRS:
        case asysCmnd.PROCESS_USR_TESTCHECKIN:
        case asysCmnd.PROCESS_USR_PROCINSTDESTROY:
        case asysCmnd.PROCESS_USR_GETACTIVITYFORM:
        case asysCmnd.PROCESS_USR_GETPROCACTS:
            {
                String rev = p.getValue("rev");
                prodProcessor proc = getRevProc(t,rev);
                if (proc == null)
                    break;
                if (proc.lightHandler(t,p))
                    break;
                m_bgThread.putTrans(t,proc);
            }
            break;
        case asysCmnd.PROCESS_USR_CREATEPROCINST:
            m_bgThread.putTrans(t,m_defaultProc);
            break;
        case asysCmnd.PROCESS_USR_GETSTARTFORM:
            m_bgThread.putTrans(t,m_defaultProc);
            break;
        case asysCmnd.PROCESS_USR_GETPROCREVTABLES:
            handleGetRevTables(t,p);
            break;
        case asysCmnd.PROCESS_USR_GETPROCFIELDLIST:
            handleGetProcFieldList(t,p);
            break;
        case asysCmnd.PROCESS_USR_GETPROCFIELDS:
            handleGetProcFields(t,p,null);
            break;
        default:
            break;
        }
    }
    //------------------------------------------
    // locate the processor object requested.
    //------------------------------------------
    private prodProcessor getRevProc(asysTransact t,String rev)
    {
        prodProcessor proc = null;
        if (rev.equals(m_defaultRev.toString()))
            proc = m_defaultProc;
        else
            proc = (prodProcessor)m_revProcs.get(rev);
        if (proc == null && t != null)
            m_env.respond(t,3,5029,"Cannot find processor for process definition %1, revision %2.",m_id,rev);
        return(proc);
    }
    //------------------------------------------
    // Retrieve the process fields
    //------------------------------------------
    private void handleGetProcFields(asysTransact t,asysParmHashtable p,transInternalProc tp)
    {
        if (t != null)
        {
        	if (!checkUserAuthority("WFUSER_ANY",t))
        	{
        		m_env.respond(t);
        		return;
        	}
        }
        
        // Retrieve the field type information
        // Create a set of fields and initialize their method access.
        asysConnectSrvr asys = new asysConnectSrvr(m_id,m_env.m_cmnds,false);
        asysAdmFieldTypeColl fc = new asysAdmFieldTypeColl(asys,false,null);
        int ret = fc.retrieveFTypes(m_env.m_xvarmGateway);
        if (ret != 0)
        {
            if (t != null)
                m_env.respond(t,3,5012,"An error occurred due to an XDS error (%1).",fc.getLastError(),"");
            else
            {
                tp.setError(5012,"An error occurred due to an XDS error (%1).",fc.getLastError(),"");
                m_env.procRespond(tp);
            }
            return;
        }

        // Create parm rows for each field
        asysParmResult res = new asysParmResult();
        for (int i=0;i<m_prod.m_flds.size();i++)
        {
            // Find the field type for this field
            String fldType = (String)m_prod.m_fldTypes.elementAt(i);
            asysAdmFieldType ft = null;
            for (int j=0;j<fc.getCollCount();j++)
            {
                asysAdmFieldType tst = (asysAdmFieldType)fc.getCollObject(j);
                if (tst.m_fieldTypeId.equals(fldType))
                {
                    ft = tst;
                    break;
                }
            }

            // Put information for this field in the parms
            asysParmVector row = new asysParmVector();
            row.add((String)m_prod.m_flds.elementAt(i));
            row.add((String)m_prod.m_fldDescrs.elementAt(i));
            row.add((String)m_prod.m_fldTypes.elementAt(i));
            if (ft != null)
                row.setValues(ft.m_entryLength,ft.m_sqlType,ft.m_required,ft.m_listType);
            else
                row.setValues("","","","");
            res.add(row);
        }
        if (t != null)
        {
            t.m_data = res;
            m_env.respond(t);
        }
        else
        {
            tp.m_flds = res;
            m_env.procRespond(tp);
        }
    }
    //------------------------------------------
    // retrieve the contents of a list by ID for a field
    //------------------------------------------
    private void handleGetProcFieldList(asysTransact t,asysParmHashtable p)
    {
        asysConnectSrvr asys = new asysConnectSrvr(m_id,m_env.m_cmnds,false);
        asysAdmAttrColl ac = new asysAdmAttrColl(asys,false);
        int ret = ac.retrieveFieldTypeList(m_env.m_xvarmGateway,p.getValue("fieldid"));
        if (ret != 0)
        {
            m_env.respond(t,3,5012,"An error occurred due to an XDS error (%1).",ac.getLastError(),"");
            return;
        }

        // Create parm rows for each field
        asysParmResult res = new asysParmResult();
        for (int i=0;i<ac.getCollCount();i++)
        {
            asysAdmAttr a = (asysAdmAttr)ac.getCollObject(i);
            asysParmVector row = new asysParmVector();
            row.add(a.m_val);
            res.add(row);
        }
        t.m_data = res;
        m_env.respond(t);
    }
    //------------------------------------------
    // Retrieve the instance tables information
    //------------------------------------------
    private void handleGetRevTables(asysTransact t,asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        Vector revs = new Vector();
        Vector status = new Vector();
        if (!dbCreate.getAllInstStatus(m_env,m_id,revs,status,err))
        {
            m_env.respond(t,3,5012,
                                    "An error occurred accessing revision status table (%1)",                         
                                    err.toString(),"");
            return;
        }
        asysParmResult res = new asysParmResult();
        for (int i=0;i<revs.size();i++)
        {
            String revNum = (String)revs.elementAt(i);

            // Retrieve the table information for each revision
            StringBuffer instTable = new StringBuffer();
            StringBuffer actTable = new StringBuffer();
            StringBuffer histTable = new StringBuffer();
            StringBuffer exptTable = new StringBuffer();
            StringBuffer instStatus = new StringBuffer();
            if (!dbCreate.getInstTables(m_env,m_id,revNum,
                    instTable,actTable,histTable,exptTable,instStatus,err))
            {
                m_env.respond(t,3,964,
                                "Error starting process %1, revision %2.  Workflow processing cannot continue for this process.",
                                m_id,revNum);
                return;
            }

            // Set the response data
            asysParmVector row = new asysParmVector();
            row.setValues("",m_userSClass,m_id,m_descr,revNum,instTable.toString(),
                        m_env.m_xvarmServer,m_env.m_xvarmGateway,instStatus.toString());
            res.add(row);
        }

        // Send parameters down to the gateway to refresh the cache.
        asysTransact out = getGatewayTrans(asysCmnd.PROCESS_DB_FILTERAUTH,t);
        out.m_data = res;
        p.setValue("auth","WFUSER_ANY");
        setParms(t,out);
        asysConnectGateway c = new asysConnectGateway(m_id,m_env.m_cmnds,false);
        asysTransact in = c.xmit(out);
        setGatewayResults(in,t);
        m_env.respond(t);
    }
    //------------------------------------------
    // Handle internal transactions from the base process
    //------------------------------------------
    private void handleTimeCmnds(transInternal tri)
    {
        // The revision field (rev) selects the processor.
        transInternalTime tt = (transInternalTime)tri;
        prodProcessor proc = getRevProc(null,tt.m_rev);
        if (proc != null)
            m_bgThread.putInternalTrans(tri,proc);
    }
    //------------------------------------------
    // Handle internal transactions from the base process
    //------------------------------------------
    private void handleProcCmnds(transInternal tri)
    {
        // The revision field (rev) is an actual revision.
        transInternalProc tp = (transInternalProc)tri;
        prodProcessor proc = getRevProc(null,tp.m_rev);
        if (proc != null)
            m_bgThread.putInternalTrans(tri,proc);
    }
    //==========================================================
    // A background processor
    //==========================================================
    class process implements Runnable
    {
        public  Vector            m_trans;
        public  Vector            m_procs;
        public  Vector            m_itrans;
        public  Vector            m_iprocs;
        private asysTransact      m_t;
        private prodProcessor     m_p;
        private transInternal     m_it;

        //---------------------------------------------------------
        // Constructor
        //---------------------------------------------------------
        public process()
        {
            m_trans = new Vector();
            m_procs = new Vector();
            m_itrans = new Vector();
            m_iprocs = new Vector();
        }
        //---------------------------------------------------------
        // Stop the background thread
        //---------------------------------------------------------
        public synchronized void stop()
        {
            notify();
        }
        //---------------------------------------------------------
        // Thread entry point - loop at the transactions
        // pushing them to the processor.
        //---------------------------------------------------------
        public void run()
        {
            boolean bok = true;
            while (bok)
            {
                // An empty queue after waking up means shutdown.
                waitTrans();
                if (m_trans.size() == 0 && m_itrans.size() == 0)
                {
                    bok = false;
                    continue;
                }
                
                // Process all transactions available
                while (getTrans())
                {
                    try
                    {
                        // Handle the transaction
                        m_p.heavyHandler(m_t);
                        // If the transaction is a request for me to delete an older revision
                        // and it worked, then I can remove it from the table of revisions.
                        asysParmHashtable ph = (asysParmHashtable)m_t.m_parm;
                        if (ph.m_subCmd == asysCmnd.PROCESS_USR_RETIREREV && m_t.m_rCode == 0)
                        {
                            String rev = ph.getValue("rev");
                            m_revProcs.remove(rev);
                        }
                    }
                    catch (Exception e)
                    {                    
                        m_env.dumpTrace(e);
                        m_env.respond(m_t,3,
                                            5046,"An unhandled Exception occurred processing a production workflow transaction (%1).",
                                            e.getMessage(),"");
                    }
                }

                // Process all internal transaction available
                while (getInternalTrans())
                {
                    try
                    {
                        // Handle the transaction
                        m_p.heavyHandler(m_it);
                    }
                    catch (Exception e)
                    {                    
                        m_env.dumpTrace(e);
                        m_env.m_compLog.logMessage(5046,"An unhandled Exception occurred processing a production workflow transaction (%1).",
                                                    e.getMessage(),"");
                        
                        // If a response is expected, respond back
                        if (m_it.m_rsp)
                        {
                            m_it.setError(5046,"An unhandled Exception occurred processing a production workflow transaction (%1).",
                                            e.getMessage(),"");
                            m_env.procRespond(m_it);
                        }
                    }
                }
            }
        }
        private synchronized void waitTrans()
        {
        	try { if (m_trans.size() == 0 && m_itrans.size() == 0) wait(); }
        	catch (Exception e) { }
        }

        private synchronized boolean getTrans()
        {
            if (m_trans.size() > 0)
            {
                m_t = (asysTransact)m_trans.elementAt(0);
                m_p = (prodProcessor)m_procs.elementAt(0);
                m_trans.removeElementAt(0);
                m_procs.removeElementAt(0);
                return(true);
            }
            return(false);
        }

        private synchronized boolean getInternalTrans()
        {
            if (m_itrans.size() > 0)
            {
                m_it = (transInternal)m_itrans.elementAt(0);
                m_p = (prodProcessor)m_iprocs.elementAt(0);
                m_itrans.removeElementAt(0);
                m_iprocs.removeElementAt(0);
                return(true);
            }
            return(false);
        }

        public synchronized void putTrans(asysTransact t,prodProcessor p)
        {
            m_trans.addElement(t);
            m_procs.addElement(p);
            notify();
        }

        public synchronized void putInternalTrans(transInternal t,prodProcessor p)
        {
            m_itrans.addElement(t);
            m_iprocs.addElement(p);
            notify();
        }
    } // End of background processor class


    //---------------------------------------------
    // A routine to copy a text file from source to destination
    //---------------------------------------------
    private boolean copyTextFile(String src,String dst,StringBuffer err)
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(src),"Unicode"));
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(dst,false),"Unicode");
            String line = in.readLine();
            while (line != null)
            {
                out.write(line + "\r\n");
                line = in.readLine();
            }
            in.close();
            out.close();
            return(true);
        }
        catch (Exception e) 
        {
            err.append(e.getMessage());
            return(false);
        }
    }
    //---------------------------------------------
    // A routine to build sorted version of a vector
    // of strings.
    //---------------------------------------------
    private Vector sort(Vector items)
    {
        Vector newItems = new Vector();
        for (int i=0;i<items.size();i++)
        {
            String val = (String)items.elementAt(i);
            boolean inserted = false;
            for (int j=0;j<newItems.size();j++)
            {
                String tst = (String)newItems.elementAt(j);
                int compare = tst.compareToIgnoreCase(val);
                if (compare > 0)
                {
                    newItems.insertElementAt(val,j);
                    inserted = true;
                    break;
                }
            }
            if (!inserted)
                newItems.addElement(val);
        }
        return(newItems);
    }
    //---------------------------------------------
    // A routine to scrub text by turning leading
    // periods back into leading spaces
    //---------------------------------------------
    private void scrubText(asysParmList iFile)
    {
        for (int i=0;i<iFile.count();i++)
        {
            asysParmNameValue nv = (asysParmNameValue)iFile.get(i);
            
            // Count leading periods
            int count = 0;
            for (int j=0;j<nv.m_value.length();j++)
            {
                if (nv.m_value.charAt(j) != '.')
                    break;
                count++;
            }
            if (count > 0)
            {
                StringBuffer sb = new StringBuffer(nv.m_value);
                sb.delete(0,count);
                for (int j=0;j<count;j++)
                    sb.insert(0," ");
                nv.m_value = sb.toString();
            }
        }
    }
}
