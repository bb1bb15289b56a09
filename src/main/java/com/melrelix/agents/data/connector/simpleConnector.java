/*
 * Routes each data transaction by the engine id at the front of its parameter id. Transactions for
 * this engine go to the default handler; any other is copied, given a fresh correlation key and
 * sent over the shell to the address and port of the target engine's server. A reply (flags 3) is
 * matched back to its original through m_reqs: getTransId stores the original under the key
 * carried in the copy's m_subCmd, and getOrgTrans removes it again. The map and the key counter
 * are shared by all calls, and the two methods that touch them are synchronized.
 */
package com.melrelix.agents.data.connector;

import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.util.Hashtable;
import java.util.Vector;

//**************************************************************************
//**************************************************************************
public class simpleConnector extends asysAgentDbEngine
{
    /**
     * Keyed by engine class id. addDataEngineInfo skips engines whose class is a key here, and
     * startParms adds SIMPLECONNECT when it parses the ENGINE element.
     */
    private Hashtable m_excludeClasses = new Hashtable();
    /**
     * Keyed by engine id. addDataEngineInfo skips any engine whose id is a key here.
     */
    private Hashtable m_excludeInstances = new Hashtable();
    /**
     * Next correlation key from getTransId. It starts at 1 and grows by one for each forwarded
     * transaction.
     */
    private int m_transId = 1;
    /**
     * Forwarded originals that still wait for a reply, keyed by the decimal string of their
     * correlation key.
     */
    private Hashtable m_reqs = new Hashtable();

    /**
     * Limit for t.m_retryCount. A transaction whose count has reached it gets a failure instead of
     * being forwarded again.
     */
    private int transactionRetries = 100;

    //**************************************************************************
    public void startParms(String name, Hashtable attrs)
    {
        // Only the ENGINE element is acted on; other parameter elements are ignored.
        if (name.equals("ENGINE"))
        {
            m_excludeClasses.put("SIMPLECONNECT", "SIMPLECONNECT");
        }
    }

    //**************************************************************************
    public boolean handlesUnknown() { return true; }

    //**************************************************************************
    public void handleTrans(asysTransState ts)
    {
        asysTransact t = ts.m_trans;

        // response to a transaction we forwarded earlier
        if (t.m_flags == 3)
        {
            // The reply's m_subCmd holds the key from getTransId. getOrgTrans also removes that
            // key, so a second reply with the same key takes the unmatched branch below.
            asysTransact orgt = getOrgTrans(t.m_subCmd);
            if (orgt != null)
            {
                // A reply with return code 3 gets reason 6418 and a message with its retry count.
                // The reply's own code is still copied below.
                if (t.m_rCode == 3)
                {
                    ts.m_resReason = 6418;
                    ts.m_resDefMsg = "simpleConnector Forward Error. retryCnt [" + t.m_retryCount + "]";
                }

                // The reply's parameters, data, code and type move onto the state, and the
                // original transaction is put back, so state 8 answers the original request.
                ts.m_resParm = t.m_parm;
                ts.m_resData = t.m_data;
                ts.m_resRcode = t.m_rCode;
                ts.m_trans   = orgt;
                ts.m_resDatType = t.m_type;
                ts.m_state  = 8;
            }
            else
            {
                // An unmatched reply is dropped with state 12 and logged under 6419.
                ts.m_trans = null;
                ts.m_state  = 12;
                m_kernal.m_shell.m_compLog.logMessage(6419,
                    "A response was received by the simple connector gateway that doesn't match an original transaction.", "", "");
            }
        }
        else
        {
            // findEngine keeps the part before the first "::", so "ENG2::x::y" gives "ENG2". A
            // null parameter gives "".
            String engineId = findEngine(ts.m_parm);
            if (engineId.equals(m_ourId))
            {
                // our transaction, handle it!
                defaultHandler(ts);
                return;
            }
            // not ours... forward it
            asysEngines.DataEngine eng = m_shEngineDefs.getEngine(engineId);
            // The server is looked up only for a known engine; if either is missing, the not-found
            // error below is sent.
            asysEngines.Server srvr = null;
            if (eng != null)
            {
                srvr = m_shEngineDefs.getServer(eng.m_ServerId);
            }
            if (t.m_retryCount < transactionRetries)
            {
                if ((eng != null) && (srvr != null))
                {
                    // The count is raised on the original before makeCopy, so the copy carries the
                    // raised count that the limit check is made against.
                    t.m_retryCount++;
                    asysTransact frwd = t.makeCopy();
                    // The copy is stamped with this engine's id and a new key, and its return link
                    // is cleared, so its reply can be matched through m_reqs.
                    frwd.m_id = m_ourId;
                    frwd.m_subCmd = getTransId(t);
                    frwd.m_returnLink = null;
                    frwd.m_srcAgent   = "DATA";

                    // send the forwarded transaction out over the shell
                    m_kernal.m_shell.send(frwd, "DATA", srvr.m_Address + ":" + Integer.toString(srvr.m_Port));

                    // No answer goes out now; state 12 ends this pass and the result comes later
                    // as a flags-3 reply.
                    ts.m_trans = null;
                    ts.m_state  = 12;
                }
                else
                {
                    // Fails with code 3 and reason 6417, with %1 filled by the engine id that was
                    // not found.
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6417;
                    ts.m_resDefMsg = "External engine %1 not found in current definitions.";
                    ts.m_resIns1 = engineId;
                    ts.m_state  = 8;
                }
            }
            else
            {
                // too many forwards, send back a fail
                ts.m_resRcode = 3;
                ts.m_resReason = 6417;
                ts.m_resDefMsg = "External engine %1 not found in current definitions.";
                // At the retry limit the same not-found reason is used, but %1 names this engine's
                // own id.
                ts.m_resIns1 = m_ourId;
                ts.m_state  = 8;
            }
        }
    }

    //**************************************************************************
    public void addEngineInfo(asysParmResult res, boolean includeRemote)
    {
    }

    //**************************************************************************
    public void addDataEngineInfo(asysParmResult res, boolean includeRemote)
    {
        asysParmVector row = null;
        // me is used without a check, so this engine must be in the definitions.
        asysEngines.DataEngine me = m_shEngineDefs.getEngine(m_ourId);

        Vector ids = new Vector();
        Vector classes = new Vector();

        // ids and classes are filled side by side: index i of both describes the same engine.
        m_shEngineDefs.getOtherEngines(me.m_ServerId, ids, classes);

        for (int i = 0; i < ids.size(); i++)
        {
            String id = (String)ids.elementAt(i);
            String cls = (String)classes.elementAt(i);

            if (m_excludeClasses.containsKey(cls)) continue;
            if (m_excludeInstances.containsKey(id)) continue;

            row = new asysParmVector();
            asysEngines.DataEngine eng = m_shEngineDefs.getEngine(id);

            // The row is built from the engine id, description and class id, and then the class
            // description and server id. getEngineClass must find the class, since ec is not
            // checked.
            row.setValues("", "", id, eng.m_Descr, eng.m_EngineClassId);
            asysEngines.EngineClass ec = m_shEngineDefs.getEngineClass(eng.m_EngineClassId);
            row.setValues(ec.m_Descr, eng.m_ServerId);

            res.add(row);
        }
    }


    //**************************************************************************
    private String findEngine(asysParmBase p)
    {
        String ret = "";
        if (p != null)
        {
            // pos > 0 keeps the whole id when "::" is missing or leading: "ENG2::a" gives "ENG2",
            // "ENG2" gives "ENG2", and "::a" gives "::a".
            int pos = p.m_id.indexOf("::");
            if (pos > 0)
            {
                ret = p.m_id.substring(0, pos);
            }
            else
            {
                ret = p.m_id;
            }
        }
        return ret;
    }

    //**************************************************************************
    private synchronized int getTransId(asysTransact t)
    {
        // Synchronized so that concurrent forwards get distinct keys and each key is stored before
        // the counter moves on.
        int ret = m_transId;
        m_reqs.put(Integer.toString(ret), t);
        m_transId++;
        return ret;
    }

    //**************************************************************************
    private synchronized asysTransact getOrgTrans(int id)
    {
        asysTransact ret = null;
        // Lookup and removal happen under one lock, so each key matches at most one reply.
        ret = (asysTransact)m_reqs.get(Integer.toString(id));
        if (ret != null)
        {
            m_reqs.remove(Integer.toString(id));
        }
        return ret;
    }
}
