/*
 * Holds one engine class and sends requests to the named engine to add, update or delete it; its
 * attributes are loaded through an asysAdmAttrColl. create and update check that the class id,
 * description and runtime module are non-blank, returning 3 on the first failure, then send all
 * five text fields. delete sends only the id. Each request sets m_op to 1 before xmit, and
 * xmitResponse stores the error details on a nonzero code.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysadmin.asysAdmAttrColl;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysCfgEngineClass extends asysApiBase
{
    private int                       m_op;
    private asysWebMsg                m_wMsg    = null;
    public  String                    m_engineClassId;
    public  String                    m_descr;
    public  String                    m_runtimeModule;
    public  String                    m_adminModule;
    public  String                    m_adminSClass;
    /**
     * Set by retrieveAttrs.
     */
    public  asysAdmAttrColl           m_attrs;

    public asysCfgEngineClass(asysConnectBase c, asysWebMsg wMsg)
    {
        m_engineClassId = "";
        m_descr         = "";
        m_runtimeModule = "";
        m_adminModule   = "";
        m_adminSClass   = "";
        setConnect(c);
        m_wMsg = wMsg;
    }

    /**
     * Only the first three fields are checked, in order, so a blank id is reported even when the
     * description is also blank; the admin module and admin class may be empty.
     */
    public int create(String engine)
    {
        int rc = 0;

        m_op = 1;

        // make sure real engine class id
        if (m_engineClassId == null || m_engineClassId.trim().length() == 0) {
            String error = webMsg("asyscfg.eclassedit", "Invalid Class Id");
            setLastError(error);
            return 3;
        }

        // make sure real description
        if (m_descr == null || m_descr.trim().length() == 0) {
            String error = webMsg("asyscfg.eclassedit", "Invalid Description");
            setLastError(error);
            return 3;
        }

        // make sure real runtime module
        if (m_runtimeModule == null || m_runtimeModule.trim().length() == 0) {
            String error = webMsg("asyscfg.eclassedit", "Invalid Runtime Module");
            setLastError(error);
            return 3;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_ADDENGINECLASS);
        // The class id is sent under the key engineid, the same key asysCfgEngine uses for an
        // engine id.
        p.setValue("engineid", m_engineClassId);
        p.setValue("descr", m_descr);
        p.setValue("runtime", m_runtimeModule);
        p.setValue("admin", m_adminModule);
        p.setValue("adminsclass",  m_adminSClass);
        rc = xmit(t);

        return rc;
    }

    /**
     * Same three checks and the same five values as create, sent with the update-class command.
     */
    public int update(String engine)
    {
        int rc = 0;

        m_op = 1;

        // make sure real engine class id
        if (m_engineClassId == null || m_engineClassId.trim().length() == 0) {
            String error = webMsg("asyscfg.eclassedit", "Invalid Class Id");
            setLastError(error);
            return 3;
        }

        // make sure real description
        if (m_descr == null || m_descr.trim().length() == 0) {
            String error = webMsg("asyscfg.eclassedit", "Invalid Description");
            setLastError(error);
            return 3;
        }

        // make sure real runtime module
        if (m_runtimeModule == null || m_runtimeModule.trim().length() == 0) {
            String error = webMsg("asyscfg.eclassedit", "Invalid Runtime Module");
            setLastError(error);
            return 3;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_UPDENGINECLASS);
        p.setValue("engineid", m_engineClassId);
        p.setValue("descr", m_descr);
        p.setValue("runtime", m_runtimeModule);
        p.setValue("admin", m_adminModule);
        p.setValue("adminsclass",  m_adminSClass);
        rc = xmit(t);

        return rc;
    }

    /**
     * Sends only the class id, with no check.
     */
    public int delete(String engine)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_DELENGINECLASS);
        p.setValue("engineid", m_engineClassId);
        rc = xmit(t);

        return rc;
    }

    /**
     * Replaces m_attrs and returns the code of the attribute fetch for m_engineClassId; the
     * collection is replaced even when the fetch fails.
     */
    public int retrieveAttrs(String engine)
    {
        m_attrs = new asysAdmAttrColl(getConnect(), false);
        return m_attrs.retrieveEngineClassAttrs(engine, m_engineClassId);
    }

    /**
     * Stores the message and both reasons as the last error on a nonzero code, and returns the
     * transaction's code unchanged.
     */
    public int xmitResponse(asysTransact t)
    {
        if (t.m_rCode != 0) {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else {
            if (m_op == 1) {
                // nothing to do
            }
        }

        return t.m_rCode;
    }

    /**
     * Unknown names, including lower-case ones, give an empty string.
     */
    public String getField(String fname)
    {
        if (fname.equals("CLASSID"))
            return m_engineClassId;
        else if (fname.equals("DESCR"))
            return m_descr;
        else if (fname.equals("RUNTIMEMODULE"))
            return m_runtimeModule;
        else if (fname.equals("ADMINMODULE"))
            return m_adminModule;
        else if (fname.equals("ADMINSCLASS"))
            return m_adminSClass;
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
