/*
 * Serves one processor instance that keeps a role and participant model in two copies: the
 * committed production copy and an editable staging copy, each held in an XML file in the edit
 * directory named after the instance id. initialize records both paths and loads the models on a
 * background thread, signalling readiness at the end, while create starts a new instance with
 * empty models and writes the staging file instead. External admin commands change only the
 * staging model, and a successful commit promotes it to production. Internal requests read
 * production: enabling is refused while it holds no role, and user-role lookups fetch gateway
 * group membership before matching.
 */
package com.melrelix.agents.process.staffres;

import com.melrelix.agents.process.asysConnectSrvr;
import com.melrelix.agents.process.procBase;
import com.melrelix.agents.process.trans;
import com.melrelix.agents.process.transInternal;
import com.melrelix.agents.process.transInternalStaff;
import com.melrelix.apis.asysadmin.asysAdmUser;
import com.melrelix.apis.asysadmin.asysAdmUserColl;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class userGroup extends procBase
{
    /**
     * Path of the committed definition file; set by initialize or create before any read or write
     * uses it.
     */
    private String m_prodFile;
    private String m_stagingFile;
    /**
     * Committed model read by addHandlers, getSummaryStatus, handleGetUserRoles and the enable
     * check; replaced only by the init thread, create, or a successful commit.
     */
    private userGroupModel m_prod;
    /**
     * Editable model that every role and participant edit changes; it is saved, committed, cleared
     * or reserved through the base-class helpers.
     */
    private userGroupModel m_staging;

    public void initialize()
    {
        // For example, edit directory "/e" and id "ug1" give "/e/ug1_prod.xml" and
        // "/e/ug1_staging.xml".
        m_prodFile = m_env.m_editDir + "/" + m_id + "_prod.xml";
        m_stagingFile = m_env.m_editDir + "/" + m_id + "_staging.xml";

        // Both models stay null until init.run assigns them on this thread, and readiness is
        // reported only when that run finishes.
        Thread t = new Thread(new init(), "ProcessInit_userGroup");
        t.start();
    }

    private void initializeDone()
    {
        m_env.procReady(this);
    }

    public boolean create(String actor)
    {
        // create computes the same paths as initialize because a newly created instance never goes
        // through initialize.
        m_prodFile = m_env.m_editDir + "/" + m_id + "_prod.xml";
        m_stagingFile = m_env.m_editDir + "/" + m_id + "_staging.xml";

        StringBuffer err = new StringBuffer();
        m_prod = new userGroupModel();
        m_staging = new userGroupModel();
        // saveDetails writes nothing while m_changes is false, so the flag is set to force the
        // first staging file onto disk.
        m_staging.m_changes = true;
        m_staging.updateStatus(actor, m_env);
        if (!m_staging.saveDetails(m_stagingFile, err))
        {
            m_env.m_compLog.logMessage(5100,
                           "Error writing definitions to server file %1 (%2).", m_stagingFile, err.toString());
            return(false);
        }

        // The state is set before the definition element is made, so a failure there returns false
        // with the state already 1.
        m_state = 1;
        if (!makeDefElement("SUPER", "STAFFDEF", m_stagingFile, err))
        {
            m_env.m_compLog.logMessage(5011,
                           "The processor instance %1 cannot be created due to an XDS error and will not be used (%2).", m_id, err.toString());
            return(false);
        }

        return(true);
    }

    public void start() {}

    public void handleRequest(trans tr)
    {
        transInternal tri = (transInternal)tr;

        switch (tri.m_cmd)
        {
            case transInternal.DELETE :
                handleDelete(tri);
                break;

            case transInternal.SETSTATE :
                // Parameter "2" asks to enable the instance; it is refused with error 5081 until
                // production holds at least one role, and every other state goes to the base
                // handler.
                if (tri.m_parm.equals("2"))
                {
                    if (!m_prod.haveRole())
                    {
                        tri.setError(5081,
                                "The component cannot be enabled until a revision has been successfully committed.", "", "");
                        // Responding and returning here keeps the refused change away from the
                        // base handler.
                        m_env.procRespond(tri);
                        return;
                    }
                }
                super.handleRequest(tr);
                break;

            case transInternal.GETUSERROLES :
                handleGetUserRoles((transInternalStaff)tri);
                break;

            default : super.handleRequest(tr);
        }
    }

    public void handleResponse(trans tr) {}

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
                if (handleCommitStaging(tr, m_stagingFile, "STAFFDEF", new StringBuffer(), true))
                {
                    // The committed staging object itself becomes production, so a new empty model
                    // must replace it in staging or later edits would alter production.
                    m_prod = m_staging;
                    m_staging = new userGroupModel();
                }
                break;

            case asysCmnd.PROCESS_ADM_CLEARSTAGING :
                if (handleClearStaging(tr, m_stagingFile))
                    m_staging = new userGroupModel();
                break;

            case asysCmnd.PROCESS_ADM_RESERVESTAGING :
                // The helper fills a fresh model, which becomes staging only when the reservation
                // succeeds, so a failed reservation leaves the current staging untouched.
                userGroupModel tmp = new userGroupModel();
                if (handleReserveStaging(tr, m_staging, tmp, m_stagingFile, m_prod))
                    m_staging = tmp;
                break;

            case asysCmnd.PROCESS_ADM_RELEASESTAGING :
                handleReleaseStaging(tr);
                break;

            case asysCmnd.PROCESS_ADM_GETHANDLERPARMS :
            {
                // This processor has no handler parameters, so an empty result is returned.
                tr.m_req.m_data = new asysParmResult();
                m_env.respond(tr.m_req);
                break;
            }

            case asysCmnd.PROCESS_ADMSR_GETROLES :
                handleGetRoles(tr);
                break;

            case asysCmnd.PROCESS_ADMSR_ADDROLE :
                handleAddRole(tr);
                break;

            case asysCmnd.PROCESS_ADMSR_DELTROLE :
                handleDelRole(tr);
                break;

            case asysCmnd.PROCESS_ADMSR_UPDROLE :
                handleUpdRole(tr);
                break;

            case asysCmnd.PROCESS_ADMSR_GETROLEPARTS :
                handleGetRoleParts(tr);
                break;

            case asysCmnd.PROCESS_ADMSR_ADDROLEPART :
                handleAddRolePart(tr);
                break;

            case asysCmnd.PROCESS_ADMSR_DELTROLEPART :
                handleDelRolePart(tr);
                break;
        }
    }

    public void handleExternalResponse(trans tr) {}

    public void addHandlers(asysParmResult res)
    {
        // Publishes one row per committed role, ordered by getRoles; each handler name is the
        // instance id and role id joined by a dot, for example instance "ug1" and role "mgr" give
        // "ug1.mgr".
        asysParmResult ourRes = m_prod.getRoles();

        for (int i = 0; i < ourRes.count(); i++)
        {
            asysParmVector row = ourRes.get(i);
            String id = row.get(0);
            String descr = row.get(1);

            // A new row is built for the output; the row from getRoles only supplies id and
            // description.
            row = new asysParmVector();
            row.setValues("", m_adminSClass, m_id + "." + id, descr);
            res.add(row);
        }
    }

    public String getSummaryStatus()
    {
        if (m_state == PROC_ENABLED)
        {
            asysParmResult res = m_prod.getRoles();

            // Exactly one role gives "1 user/group role"; zero or several give the plural, such as
            // "0 user/group roles".
            if (res.count() == 1)
                return(Integer.toString(res.count()) + " user/group role");
            return(Integer.toString(res.count()) + " user/group roles");
        }
        else
            return("--");
    }

    /**
     * Finds the committed roles a user holds. Members of each distinct group are fetched once
     * before matching, so getUserRoles needs no gateway access; any retrieval failure answers the
     * whole request with error 5012 and no role lists.
     */
    private void handleGetUserRoles(transInternalStaff tr)
    {
        // collect the members of every referenced group from the gateway first
        Vector grps = m_prod.getRefGroups();
        asysConnectSrvr asys = new asysConnectSrvr(m_id, m_env.m_cmnds, false);
        Hashtable grpMembers = new Hashtable();

        for (int i = 0; i < grps.size(); i++)
        {
            String grpId = (String)grps.elementAt(i);
            asysAdmUserColl uc = new asysAdmUserColl(asys, false, null);
            // A nonzero return aborts the lookup at the first failing group; groups already
            // fetched are discarded.
            int ret = uc.retrieveUsers(m_env.m_xvarmGateway, "", grpId);
            if (ret != 0)
            {
                tr.setError(5012,
                            "An error occurred due to an XDS error (%1).", uc.getLastError(), "");
                m_env.procRespond(tr);
                return;
            }
            Vector users = new Vector();
            for (int j = 0; j < uc.getCollCount(); j++)
            {
                asysAdmUser u = (asysAdmUser)uc.getCollObject(j);
                users.addElement(u.m_userId);
            }
            // Maps group id to a Vector of user ids; a group without users maps to an empty
            // Vector, which matches nobody.
            grpMembers.put(grpId, users);
        }

        // Fresh vectors are filled in production role order, so a user matching nothing gets two
        // empty vectors.
        tr.m_roleIds = new Vector();
        tr.m_roleDescrs = new Vector();

        m_prod.getUserRoles(tr.m_user, grpMembers, tr.m_roleIds, tr.m_roleDescrs);
        m_env.procRespond(tr);
    }

    /**
     * The definition element is removed first; if that fails, both local files stay and error 5012
     * is returned. File.delete reports a missing file by returning false, and the result is
     * ignored, so absent files are not an error.
     */
    private void handleDelete(transInternal tr)
    {
        StringBuffer err = new StringBuffer();
        if (!deleteDefElement(err))
        {
            tr.setError(5012,
                        "An error occurred due to an XDS error (%1).", err.toString(), "");
            m_env.procRespond(tr);
            return;
        }

        try
        {
            File f = new File(m_stagingFile);
            f.delete();
        }
        catch (Exception e)
        {
        }
        try
        {
            File f = new File(m_prodFile);
            f.delete();
        }
        catch (Exception e)
        {
        }

        m_env.procRespond(tr);
    }

    /**
     * Loads staging, then retrieves and parses production. Each failure is logged and sets
     * m_inError but loading continues, so both models are always assigned and initializeDone is
     * always reached. One err buffer is shared across the steps, so a later message can include
     * earlier text.
     */
    private class init implements Runnable
    {
        public void run()
        {
            StringBuffer err = new StringBuffer();

            m_staging = new userGroupModel();
            // A missing staging file is not an error: readDetails returns true and leaves the
            // model empty.
            if (!m_staging.readDetails(m_stagingFile, err))
            {
                m_env.m_compLog.logMessage(5020,
                    "An error occurred reading/parsing a %1 definition file (%2).", "staging", err.toString());
                m_inError = true;
            }

            // The production file is fetched into m_prodFile before it is parsed, so the local
            // copy is refreshed at every start.
            if (!retrieveElement(m_prodFile, err))
            {
                m_env.m_compLog.logMessage(5021,
                        "An error occurred retrieving a definition file for processor instance %1 (%2).", m_id, err.toString());
                m_inError = true;
            }

            m_prod = new userGroupModel();
            if (!m_prod.readDetails(m_prodFile, err))
            {
                m_env.m_compLog.logMessage(5020,
                    "An error occurred reading/parsing a %1 definition file (%2).", "production", err.toString());
                m_inError = true;
            }

            initializeDone();
        }
    }

    /**
     * A "from" value of "staging" selects the staging model and any other value reads production;
     * rows come sorted by role id.
     */
    private void handleGetRoles(trans tr)
    {
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String from = p.getValue("from");

        asysParmResult res = null;
        if (from.equals("staging"))
            res = m_staging.getRoles();
        else
            res = m_prod.getRoles();

        tr.m_req.m_data = res;
        m_env.respond(tr.m_req);
    }

    private void handleAddRole(trans tr)
    {
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String roleid = p.getValue("roleid");
        String descr = p.getValue("descr");

        // addRole does not look for an existing id, so adding one twice yields two roles, and
        // later lookups by id find the first.
        m_staging.addRole(roleid, descr);
        m_env.respond(tr.m_req);
    }

    private void handleDelRole(trans tr)
    {
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String roleid = p.getValue("roleid");

        // Only the first role with exactly this id is removed; an unknown id changes nothing and
        // still gets a normal response.
        m_staging.removeRole(roleid);
        m_env.respond(tr.m_req);
    }

    private void handleUpdRole(trans tr)
    {
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String roleid = p.getValue("roleid");
        String descr = p.getValue("descr");

        // An unknown role id leaves staging unchanged and is answered normally.
        m_staging.updateRole(roleid, descr);
        m_env.respond(tr.m_req);
    }

    private void handleGetRoleParts(trans tr)
    {
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String from = p.getValue("from");
        String roleid = p.getValue("roleid");

        asysParmResult res = null;
        // A role id not present in the chosen model gives an empty result rather than an error.
        if (from.equals("staging"))
            res = m_staging.getParticipants(roleid);
        else
            res = m_prod.getParticipants(roleid);

        tr.m_req.m_data = res;
        m_env.respond(tr.m_req);
    }

    private void handleAddRolePart(trans tr)
    {
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String roleid = p.getValue("roleid");
        String part = p.getValue("part");
        String partType = p.getValue("parttype");

        // Nothing is added when the role is not in staging, yet the response is the same as on
        // success.
        m_staging.addParticipant(roleid, part, partType);
        m_env.respond(tr.m_req);
    }

    private void handleDelRolePart(trans tr)
    {
        asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
        String roleid = p.getValue("roleid");
        String part = p.getValue("part");
        String partType = p.getValue("parttype");

        // Only the first entry matching both id and type is removed.
        m_staging.removeParticipant(roleid, part, partType);
        m_env.respond(tr.m_req);
    }
}
