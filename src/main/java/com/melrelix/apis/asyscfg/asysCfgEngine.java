/*
 * Holds one engine's configuration and sends requests to the named engine to add, update or delete
 * it and to attach or detach its attributes, auth managers and post-processors. Each request sets
 * m_op to 1, builds a DATA engine-command transaction through createParm, sets named values and
 * returns the code from xmit. xmitResponse stores error details on a nonzero code. Attribute lists
 * for the engine and for its class are loaded through separate asysAdmAttrColl objects. Blank ids,
 * descriptions, attributes or values are rejected with code 3 before anything is sent.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysadmin.asysAdmAttrColl;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysCfgEngine extends asysApiBase
{
    /**
     * Chooses the xmitResponse branch: 1 does nothing on success, while 2 rebuilds m_attrNames
     * from the result rows.
     */
    private int                       m_op;
    private asysWebMsg                m_wMsg    = null;
    public  String                    m_engineId;
    public  String                    m_descr;
    public  String                    m_engineClassId;
    public  String                    m_serverId;
    public  String                    m_adminSClass;
    /**
     * Set by retrieveAttrs and replaced by a new collection on each call.
     */
    public  asysAdmAttrColl           m_attrs;
    public  asysCfgAuthMngrColl       m_authMngrs;
    public  asysCfgPostProcColl       m_postProcs;
    /**
     * Filled in the m_op 2 branch, with each result row kept as a whole asysParmVector.
     */
    public  Vector                    m_attrNames;
    /**
     * Set by retrieveClassAttrs, which looks it up by m_engineClassId.
     */
    public  asysAdmAttrColl           m_clsAttrs;

    /**
     * The text fields start empty and m_attrNames starts as an empty vector, so the m_op 2 branch
     * can clear it without a null check.
     */
    public asysCfgEngine(asysConnectBase c, asysWebMsg wMsg)
    {
        m_engineId      = "";
        m_descr         = "";
        m_engineClassId = "";
        m_serverId      = "";
        m_adminSClass   = "";
        m_attrNames = new Vector();
        setConnect(c);
        m_wMsg = wMsg;
    }

    /**
     * Id and description must each hold a non-space character; class id, server id and admin class
     * are sent unchecked.
     */
    public int create(String engine)
    {
        int rc = 0;

        m_op = 1;

        // make sure real engine name
        if (m_engineId == null || m_engineId.trim().length() == 0) {
            String error = webMsg("asyscfg.engineedit", "Invalid Engine Id");
            setLastError(error);
            return 3;
        }

        // make sure real description
        if (m_descr == null || m_descr.trim().length() == 0) {
            String error = webMsg("asyscfg.engineedit", "Invalid Description");
            setLastError(error);
            return 3;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_ADDENGINE);
        p.setValue("engineid", m_engineId);
        p.setValue("descr", m_descr);
        p.setValue("classid", m_engineClassId);
        p.setValue("serverid",  m_serverId);
        p.setValue("adminsclass",  m_adminSClass);
        rc = xmit(t);

        return rc;
    }

    /**
     * Same checks as create, but only the id, description and admin class are sent, with no class
     * or server id.
     */
    public int update(String engine)
    {
        int rc = 0;

        m_op = 1;

        // make sure real engine name
        if (m_engineId == null || m_engineId.trim().length() == 0) {
            String error = webMsg("asyscfg.engineedit", "Invalid Engine Id");
            setLastError(error);
            return 3;
        }

        // make sure real description
        if (m_descr == null || m_descr.trim().length() == 0) {
            String error = webMsg("asyscfg.engineedit", "Invalid Description");
            setLastError(error);
            return 3;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_UPDENGINE);
        p.setValue("engineid", m_engineId);
        p.setValue("descr", m_descr);
        p.setValue("adminsclass", m_adminSClass);
        rc = xmit(t);

        return rc;
    }

    /**
     * Sends only the engine id, unchecked.
     */
    public int delete(String engine)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_DELENGINE);
        p.setValue("engineid", m_engineId);
        rc = xmit(t);

        return rc;
    }

    /**
     * Fetches this engine's attributes by m_engineId into a new collection and returns that
     * fetch's code; m_attrs is replaced even when the fetch fails.
     */
    public int retrieveAttrs(String engine)
    {
        m_attrs = new asysAdmAttrColl(getConnect(), false);
        return m_attrs.retrieveEngineAttrs(engine, m_engineId);
    }

    /**
     * Both attr and val must be non-blank; for example a val of " " returns 3 with the Invalid
     * Attribute Value message and nothing is sent.
     */
    public int addAttr(String engine, String attr, String val)
    {
        int rc = 0;

        m_op = 1;

        // make sure real attribute and value
        if (attr == null || attr.trim().length() == 0) {
            String error = webMsg("asyscfg.engineedit", "Invalid Attribute");
            setLastError(error);
            return 3;
        }
        if (val == null || val.trim().length() == 0) {
            String error = webMsg("asyscfg.engineedit", "Invalid Attribute Value");
            setLastError(error);
            return 3;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_ADDENGINEATTR);
        p.setValue("engineid", m_engineId);
        p.setValue("attr",  attr);
        p.setValue("value", val);
        rc = xmit(t);

        return rc;
    }

    public int deleteAttr(String engine, String attr)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_DELENGINEATTR);
        p.setValue("engineid", m_engineId);
        p.setValue("attr", attr);
        rc = xmit(t);

        return rc;
    }

    /**
     * The auth manager id is sent unchecked; the remove and post-processor methods below follow
     * the same pattern with their own commands.
     */
    public int addAuthMngr(String engine, String authMngrId)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_ADDAUTHMNGRENG);
        p.setValue("engineid", m_engineId);
        p.setValue("authmngrid",  authMngrId);
        rc = xmit(t);

        return rc;
    }

    public int removeAuthMngr(String engine, String authMngrId)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_DELAUTHMNGRENG);
        p.setValue("engineid", m_engineId);
        p.setValue("authmngrid",  authMngrId);
        rc = xmit(t);

        return rc;
    }

    public int addPostProc(String engine, String postProcId)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_ADDPOSTPROCENG);
        p.setValue("engineid", m_engineId);
        p.setValue("postprocid",  postProcId);
        rc = xmit(t);

        return rc;
    }

    public int removePostProc(String engine, String postProcId)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_DELPOSTPROCENG);
        p.setValue("engineid", m_engineId);
        p.setValue("postprocid",  postProcId);
        rc = xmit(t);

        return rc;
    }

    /**
     * Uses m_engineClassId, not m_engineId, so the class id must be set before calling.
     */
    public int retrieveClassAttrs(String engine)
    {
        m_clsAttrs = new asysAdmAttrColl(getConnect(), false);
        return m_clsAttrs.retrieveEngineClassAttrs(engine, m_engineClassId);
    }

    /**
     * A nonzero code stores the message and both reasons; a zero code with m_op 2 rebuilds
     * m_attrNames.
     */
    public int xmitResponse(asysTransact t)
    {
        asysParmResult   res;
        asysParmVector   row;

        if (t.m_rCode != 0) {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else {
            if (m_op == 1) {
                // nothing to do
            }
            else if (m_op == 2) {
                m_attrNames.clear();
                res = (asysParmResult) t.m_data;
                // A null result leaves m_attrNames empty after the clear.
                for (int i = 0; res != null && i < res.count(); i++) {
                    row = res.get(i);
                    m_attrNames.addElement(row);
                }
            }
        }

        return t.m_rCode;
    }

    /**
     * Unknown names give an empty string; DETAIL is built from the class id, so a class id of X
     * gives "Class - X".
     */
    public String getField(String fname)
    {
        if (fname.equals("ENGINEID"))
            return m_engineId;
        else if (fname.equals("DESCR"))
            return m_descr;
        else if (fname.equals("CLASSID"))
            return m_engineClassId;
        else if (fname.equals("SERVERID"))
            return m_serverId;
        else if (fname.equals("ADMINSCLASS"))
            return m_adminSClass;
        else if (fname.equals("DETAIL"))
            return "Class - " + m_engineClassId;
        else
            return "";
    }

    /**
     * Looks up the text for page and msg in m_wMsg; without a message source, msg itself is
     * returned.
     */
    private String webMsg(String page, String msg)
    {
        String      ret = msg;

        if (m_wMsg != null)
            ret = m_wMsg.getMsg(page, msg);
        return ret;
    }

}
