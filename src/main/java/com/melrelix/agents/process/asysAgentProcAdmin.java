/*
 * Answers administrative requests by dispatching on the sub-command in the request's parameter
 * hashtable, once the caller's credentials pass. Most cases follow one pattern: getGatewayTrans
 * builds an outgoing transaction, setParms fills it from the request, asysConnectGateway.xmit
 * sends it, setGatewayResults copies the reply into the request, and m_env.respond answers with
 * that same request transaction. The add, delete, enable and update processor cases also change
 * the live processors held by m_env, and only after the gateway reports a zero return code. Server
 * cases go through asysApiGeneric against m_env.m_xvarmGateway instead of the gateway connection.
 * The file case reads a text file into a list of rows.
 */
package com.melrelix.agents.process;

import com.melrelix.apis.asysApiGeneric;
import com.melrelix.apis.asysadmin.asysAdmFieldType;
import com.melrelix.apis.asysadmin.asysAdmFieldTypeColl;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
*
* The asysAgentProcAdmin is used by the admin UI to administer the workflow bus.
*/


public class asysAgentProcAdmin extends procBase {
    @Override
    public void handleExternalRequest(trans tr) {
        asysTransact t = tr.m_req;
        asysTransact out;
        asysTransact in;
        
        // When credentials fail, the method returns before any dispatch, so this code sends no
        // response.
        if (!checkUserCredentials(t)) {
            return;
        }

        asysParmHashtable p = (asysParmHashtable)t.m_parm;
        // main command dispatcher
        switch (p.m_subCmd) {
        // Unlike the other gateway cases, setParms is not called here, so the outgoing transaction
        // carries only what getGatewayTrans puts into it.
        case asysCmnd.PROCESS_ADM_GETPROCCLASSES:
            out = getGatewayTrans(asysCmnd.PROCESS_DB_GETUSRPROCCLASSES, t);
            asysConnectGateway c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in, t);
            m_env.respond(t);
            break;
        case asysCmnd.PROCESS_ADM_GETPROCS:
            out = getGatewayTrans(asysCmnd.PROCESS_DB_GETUSRPROCS, t);
            // The table name must be written into p before setParms is called, otherwise the
            // outgoing transaction would not carry it; the same order holds in every case that
            // sets "table" or "auth".
            p.setValue("table", m_env.m_procTable);
            setParms(t,out);
            c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in, t);
            m_env.respond(t);
            break;
        case asysCmnd.PROCESS_ADM_FORWARDAUTH:
            out = getGatewayTrans(asysCmnd.NATIVE_FORWARDAUTH, t);
            setParms(t, out);
            c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in,t);
            m_env.respond(t);
            break;
        case asysCmnd.PROCESS_ADM_GETAUTHCLASSES:
            out = getGatewayTrans(asysCmnd.NATIVE_GETAUTHCLASSES, t);
            setParms(t,out);
            c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in,t);
            m_env.respond(t);
            break;
        case asysCmnd.PROCESS_ADM_ADDPROC:
            out = getGatewayTrans(asysCmnd.PROCESS_DB_ADDTEMPPROC, t);
            p.setValue("table", m_env.m_procTable);
            setParms(t, out);
            c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in,t);
            // A null reply or a non-zero return code means the repository record was not added, so
            // no local processor is started.
            if (in != null && in.m_rCode == 0) {
                StringBuffer err = new StringBuffer();
                // set it live and fall into support proc, but respond failure if something goes wrong
                boolean startLocal = m_env.startNewProc(t.m_user, p.getValue("id"), p.getValue("descr"), p.getValue("procclass"), p.getValue("usersclass"), p.getValue("adminsclass"), err);
                // If the live start fails, the failure response goes out first. A DELTEMPPROC
                // request then removes the record just added, reusing connection c, and its reply
                // is not examined.
                if (!startLocal) {
                    m_env.respond(t, 3, 5007, "The processor instance %1 cannot be loaded and will not be used (%2).", p.getValue("id"), err.toString());
                    out = getGatewayTrans(asysCmnd.PROCESS_DB_DELTEMPPROC, t);
                    p.setValue("table", m_env.m_procTable);
                    setParms(t, out);
                    in = c.xmit(out);
                } else {
                    m_env.respond(t);
                }
            } else {
                // The %1 and %2 placeholders take the next two arguments; here the message gets
                // the processor id and the error text that setGatewayResults left in t.
                m_env.respond(t, 3, 5009, "The processor instance %1 cannot be created due to a database error and will not be used (%2).", p.getValue("id"), t.m_errMsg);
            }
            break;
        case asysCmnd.PROCESS_ADM_DELPROC:
            String defid = p.getValue("id");
            // Deletion first asks the gateway whether the user holds ADMIN_DELETE on this
            // processor in m_procTable; every later step runs only when that check returns code 0.
            out = getGatewayTrans(asysCmnd.PROCESS_DB_HASPROCAUTH, t);
            p.setValue("table", m_env.m_procTable);
            p.setValue("auth", "ADMIN_DELETE");
            setParms(t, out);
            c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in,t);
            if (in != null && in.m_rCode == 0) {
                asysConnectInternal con = new asysConnectInternal(m_env, m_id, false);
                transInternal ti = new transInternal(con);
                // transInternal.delete decides through an internal connection whether the
                // processor may go; when it refuses, its message id, default text and inserts
                // become the failure response.
                if (ti.delete(defid)) {
                        // okay to delete
                        procBase proc = m_env.getProc(defid);
                        // The repository record is deleted only when the processor's m_state is 0.
                        // The processor is removed from m_env and success is reported whatever
                        // that state is.
                        if (proc.m_state == 0) {
                            out = getGatewayTrans(asysCmnd.PROCESS_DB_DELTEMPPROC, t);
                            p.setValue("table", m_env.m_procTable);
                            setParms(t,out);
                            in = c.xmit(out);
                            setGatewayResults(in,t);
                        }
                        m_env.removeProc(defid);
                        m_env.respond(t);
                } else {
                    m_env.respond(t, 3, ti.m_msgId, ti.m_defMsg, ti.m_ins1, ti.m_ins2);
                }
            } else {
                m_env.respond(t, 3, 5010, "The processor instance %1 cannot be deleted (%2).", defid, t.m_errMsg);
            }
            break;

        // Needs ADMIN_UPDATE on the processor. The new "state" value goes first to
        // transInternal.setState and then into an UPDPROCREC request to the repository.
        case asysCmnd.PROCESS_ADM_ENABLEPROC:
                defid = p.getValue("id");
                String state = p.getValue("state");
                out = getGatewayTrans(asysCmnd.PROCESS_DB_HASPROCAUTH, t);
                p.setValue("table", m_env.m_procTable);
                p.setValue("auth", "ADMIN_UPDATE");
                setParms(t, out);
                c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
                in = c.xmit(out);
                setGatewayResults(in,t);
            if (in != null && in.m_rCode == 0) {
                asysConnectInternal con = new asysConnectInternal(m_env, m_id, false);
                transInternal ti = new transInternal(con);
                if (ti.setState(defid, state)) {
                        // okay to update the live state
                        procBase proc = m_env.getProc(defid);
                        out = getGatewayTrans(asysCmnd.PROCESS_DB_UPDPROCREC, t);
                        p.setValue("table", m_env.m_procTable);
                        p.setValue("id", defid);
                        p.setValue("state", state);
                        setParms(t,out);
                        in = c.xmit(out);
                        setGatewayResults(in,t);
                        // The in-memory m_state changes only when the repository update returns
                        // code 0. respond is called either way, carrying whatever results
                        // setGatewayResults copied into t.
                        if (in != null && in.m_rCode == 0)
                            proc.m_state = Integer.parseInt(state);
                        m_env.respond(t);
                } else {
                    m_env.respond(t, 3, ti.m_msgId, ti.m_defMsg, ti.m_ins1, ti.m_ins2);
                }
            } else {
                m_env.respond(t, 3, 5019, "The processor instance %1 cannot change activate status (%2).", defid, t.m_errMsg);
            }
                break;

        // Collects handlers from every active processor of the requested "type" into one result
        // set. PROCESS_DB_FILTERAUTH then sends that set to the gateway with auth ADMIN_ANY, and
        // the reply becomes the response.
        case asysCmnd.PROCESS_ADM_GETHANDLERS:
            String type = p.getValue("type");
            String forAct = p.getValue("for");
            Vector procs = m_env.getAllActiveProc(type);
            asysParmResult res = new asysParmResult();
            for(int i=0; i<procs.size(); i++) {
                procBase proc = (procBase)procs.elementAt(i);
                // A "for" value of "expt" gathers exception handlers; any other value gathers the
                // ordinary handlers.
                if (forAct.equals("expt"))
                    proc.addExptHandlers(res);
                else
                    proc.addHandlers(res);
            }
            out = getGatewayTrans(asysCmnd.PROCESS_DB_FILTERAUTH, t);
            out.m_data = res;
            p.setValue("auth", "ADMIN_ANY");
            setParms(t, out);
            c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in, t);
            m_env.respond(t);
            break;
        case asysCmnd.PROCESS_ADM_GETFIELDTYPES:
            {
            // The braces give each server case its own scope, so asys, api and ret can be declared
            // again in the next case.
            asysConnectSrvr asys = new asysConnectSrvr(m_id, m_env.m_cmnds, false, t.m_user);
            asysAdmFieldTypeColl fc = new asysAdmFieldTypeColl(asys, false, new asysWebMsg());
            // A return of 0 means the field types were read; any other value is reported as 5012
            // with the collection's last error.
            int ret = fc.retrieveFTypes(m_env.m_xvarmGateway);
            if (ret == 0) {
                asysParmResult res2 = new asysParmResult();
                for(int i=0; i<fc.getCollCount(); i++) {
                    asysAdmFieldType ft = (asysAdmFieldType)fc.getCollObject(i);
                    // Each field type becomes a two-column row of its id and description; rows
                    // keep the collection's order.
                    asysParmVector row = new asysParmVector();
                    row.setValues(ft.m_fieldTypeId, ft.m_descr);
                    res2.add(row);
                }
                t.m_data = res2;
                m_env.respond(t);
            } else {
                m_env.respond(t, 3, 5012, "An error occurred due to an XDS error (%1).", fc.getLastError(), "");
            }
            }
            break;
        case asysCmnd.PROCESS_ADM_GETSERVERS:
            {
            asysConnectSrvr asys = new asysConnectSrvr(m_id, m_env.m_cmnds, false, t.m_user);
            // The whole request parameter table p goes to NATIVE_ADM_GETSERVERS, and on success
            // api.m_results becomes the response data.
            asysApiGeneric api = new asysApiGeneric(asys, asysCmnd.DATA_ENGINECMD, "DATA", m_env.m_xvarmGateway, asysCmnd.NATIVE_ADM_GETSERVERS);
            int ret = api.transact(p);
            if (ret == 0) {
                t.m_data = api.m_results;
                m_env.respond(t);
            } else {
                m_env.respond(t, 3, 5012, "An error occurred due to an XDS error (%1).", api.getLastError(), "");
            }
            }
            break;
        case asysCmnd.PROCESS_ADM_ADDSERVER:
            {
            asysConnectSrvr asys = new asysConnectSrvr(m_id, m_env.m_cmnds, false, t.m_user);
            // Add, update and delete server requests return no data; a zero result from transact
            // is the only thing checked before the success response.
            asysApiGeneric api = new asysApiGeneric(asys, asysCmnd.DATA_ENGINECMD, "DATA", m_env.m_xvarmGateway, asysCmnd.NATIVE_ADM_ADDSERVER);
            int ret = api.transact(p);
            if (ret == 0) {
                m_env.respond(t);
            } else {
                m_env.respond(t, 3, 5012, "An error occurred due to an XDS error (%1).", api.getLastError(), "");
            }
            }
            break;
        case asysCmnd.PROCESS_ADM_UPDSERVER:
            {
            asysConnectSrvr asys = new asysConnectSrvr(m_id, m_env.m_cmnds, false, t.m_user);
            asysApiGeneric api = new asysApiGeneric(asys, asysCmnd.DATA_ENGINECMD, "DATA", m_env.m_xvarmGateway, asysCmnd.NATIVE_ADM_UPDSERVER);
            int ret = api.transact(p);
            if (ret == 0) {
                m_env.respond(t);
            } else {
                m_env.respond(t, 3, 5012, "An error occurred due to an XDS error (%1).", api.getLastError(), "");
            }
            }
            break;
        case asysCmnd.PROCESS_ADM_DELSERVER:
            {
            asysConnectSrvr asys = new asysConnectSrvr(m_id, m_env.m_cmnds, false, t.m_user);
            asysApiGeneric api = new asysApiGeneric(asys, asysCmnd.DATA_ENGINECMD, "DATA", m_env.m_xvarmGateway, asysCmnd.NATIVE_ADM_DELSERVER);
            int ret = api.transact(p);
            if (ret == 0) {
                m_env.respond(t);
            } else {
                m_env.respond(t, 3, 5012, "An error occurred due to an XDS error (%1).", api.getLastError(), "");
            }
            }
            break;
        // The remote agent cases pass the request parameters straight to the matching DB command
        // and relay the gateway reply without further checks.
        case asysCmnd.PROCESS_ADM_GETREMAGENTS:
            out = getGatewayTrans(asysCmnd.PROCESS_DB_GETREMAGENTS, t);
            setParms(t,out);
            c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in,t);
            m_env.respond(t);
            break;
        case asysCmnd.PROCESS_ADM_ADDREMAGENT:
            out = getGatewayTrans(asysCmnd.PROCESS_DB_ADDREMAGENT, t);
            setParms(t,out);
            c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in,t);
            m_env.respond(t);
            break;
        case asysCmnd.PROCESS_ADM_UPDREMAGENT:
            out = getGatewayTrans(asysCmnd.PROCESS_DB_UPDREMAGENT, t);
            setParms(t, out);
            c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in,t);
            m_env.respond(t);
            break;
        case asysCmnd.PROCESS_ADM_DELREMAGENT:
            out = getGatewayTrans(asysCmnd.PROCESS_DB_DELREMAGENT, t);
            setParms(t, out);
            c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in,t);
            m_env.respond(t);
            break;
        // Needs ADMIN_UPDATE. The element is first rewritten through updateDefIdx, and only when
        // that succeeds are the live processor's fields changed.
        case asysCmnd.PROCESS_ADM_UPDPROC:
            defid = p.getValue("id");
            out = getGatewayTrans(asysCmnd.PROCESS_DB_HASPROCAUTH, t);
            p.setValue("table", m_env.m_procTable);
            p.setValue("auth", "ADMIN_UPDATE");
            setParms(t, out);
            c = new asysConnectGateway(m_id , m_env.m_cmnds, false);
            in = c.xmit(out);
            setGatewayResults(in,t);
            if (in != null && in.m_rCode == 0) {
                // now update local and repository
                procBase proc = m_env.getProc(defid);
                String descr = p.getValue("descr");
                String uClass = p.getValue("uclass");
                String aClass = p.getValue("aclass");
                StringBuffer err = new StringBuffer();
                if (!updateDefIdx(proc.m_elementId, descr, uClass, aClass, err)) {
                    m_env.respond(t, 3, 5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
                    // This break leaves the switch right after the failure response, so the
                    // processor's fields stay as they were and respond is not called a second
                    // time.
                    break;
                }
                proc.m_descr = descr;
                // The admin class is always replaced, even by an empty value. The user class
                // changes only when a non-empty "uclass" arrives, and only then is transInternal
                // told of it.
                proc.m_adminSClass = aClass;
                if (uClass != null && uClass.length() > 0) {
                    proc.m_userSClass = uClass;
                    asysConnectInternal con = new asysConnectInternal(m_env, m_id, false);
                    transInternal ti = new transInternal(con);
                    ti.updUserSClass(defid, uClass);
                }
                m_env.respond(t);
            } else {
                m_env.respond(t, 3, 5008, "The processor instance %1 cannot be updated (%2).", defid, t.m_errMsg);
            }
            break;

        case asysCmnd.PROCESS_ADM_GETFILE:
            handleGetFile(t,p);
            break;
        }
        return;
    }
    /**********************************************************************************************
    ***********************************************************************************************
    ** Begin utility methods.
    ***********************************************************************************************
    **********************************************************************************************/
    private void handleGetFile(asysTransact t, asysParmHashtable p) {
        String fName = p.getValue("file");
        asysParmList res = new asysParmList();
        try {
            // only a file in the edit folder is read
            if (!isInEditDir(fName))
                throw new java.io.FileNotFoundException(fName);
            // The Java charset "Unicode" decodes UTF-16 and uses a byte order mark to pick
            // endianness, so a file in any other encoding yields garbled lines.
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(fName), "Unicode"));
            String s = in.readLine();
            while (s != null) {
                // Each line is stored as a name/value pair with an empty name, so the order of the
                // rows is the order of the lines.
                asysParmNameValue row = new asysParmNameValue("", s);
                res.add(row);
                s = in.readLine();
            }
            in.close();
            // The response data is set only after the whole file has been read, so a read error
            // part-way through never sends a partial list.
            t.m_data = res;
            m_env.respond(t);
        } catch (Exception e) {
            // Any exception from opening, decoding or reading ends here with its message as the
            // second insert.
            m_env.respond(t, 3, 5079, "Cannot open or read file %1 (%2).", fName, e.getMessage());
            return;
        }

    }
}
