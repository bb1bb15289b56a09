/*
 * Manages one element class on a named engine: its id, description, three container settings and
 * user and admin security classes, plus attributes and restrictions attached to the class. Each
 * operation sets m_op, builds a DATA_ENGINECMD transaction whose parameters carry the class id
 * under "classid", and returns xmit's result. create, update and addAttr validate locally first,
 * returning 3 after storing a message through setLastError. xmitResponse records error details for
 * a non-zero return code and passes the code back.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysAdmEClass extends asysApiBase {
    private int m_op;
    private asysWebMsg m_wMsg = null;

    public String m_eClassId;
    public String m_descr;
    public String m_internalContainer;
    public String m_externalContainer;
    public String m_dynamicContainer;
    public String m_userSClass;
    public String m_adminSClass;


    public asysAdmEClass(asysConnectBase c, asysWebMsg wMsg)
    {
        m_eClassId = "";
        m_descr = "";
        // The three container values default to "0" rather than empty, so a class created without
        // setting them sends "0" for each.
        m_internalContainer = "0";
        m_externalContainer = "0";
        m_dynamicContainer = "0";
        m_userSClass = "";
        m_adminSClass = "";
        setConnect(c);
        m_wMsg = wMsg;
    }

    /**
     * Only the id and description are checked. Container values and both security classes go out
     * as they stand, so an unset userSClass is sent as "".
     */
    public int create(String engine)
    {
        if(m_eClassId == null || m_eClassId.trim().length() == 0)
        {
            // The text is looked up under page "asys.eclassedit" and falls back to this English
            // string when no message source is present.
            String error = webMsg("asys.eclassedit","Invalid Element Class Id");
            setLastError(error);
            return 3;
        }
        if(m_descr == null || m_descr.trim().length() == 0)
        {
            String error = webMsg("asys.eclassedit","Invalid Description");
            setLastError(error);
            return 3;
        }

        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDECLASS);
        p.setValue("classid", m_eClassId);
        p.setValue("descr", m_descr);
        p.setValue("icontainer", m_internalContainer);
        p.setValue("econtainer", m_externalContainer);
        p.setValue("dcontainer", m_dynamicContainer);
        p.setValue("usersclass", m_userSClass);
        p.setValue("adminsclass", m_adminSClass);

        return xmit(t);
    }

    /**
     * Mirrors create apart from the NATIVE_ADM_UPDECLASS command, so the two sets of checks need
     * to stay in step.
     */
    public int update(String engine)
    {
        if(m_eClassId == null || m_eClassId.trim().length() == 0)
        {
            String error = webMsg("asys.eclassedit","Invalid Element Class Id");
            setLastError(error);
            return 3;
        }
        if(m_descr == null || m_descr.trim().length() == 0)
        {
            String error = webMsg("asys.eclassedit","Invalid Description");
            setLastError(error);
            return 3;
        }

        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_UPDECLASS);
        p.setValue("classid", m_eClassId);
        p.setValue("descr", m_descr);
        p.setValue("icontainer", m_internalContainer);
        p.setValue("econtainer", m_externalContainer);
        p.setValue("dcontainer", m_dynamicContainer);
        p.setValue("usersclass", m_userSClass);
        p.setValue("adminsclass", m_adminSClass);
        return xmit(t);
    }

    public int delete(String engine)
    {
        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELECLASS);
        p.setValue("classid", m_eClassId);
        return xmit(t);
    }

    /**
     * Attaches a name/value attribute to the class named by the current m_eClassId. That id is not
     * checked here, so the object must already hold the target id.
     */
    public int addAttr(String engine, String attr, String val)
    {
        if(attr == null || attr.trim().length() == 0)
        {
            String error = webMsg("asys.eclassattr","Invalid Attribute Name");
            setLastError(error);
            return 3;
        }
        // A whitespace-only value such as " " is rejected just as null is.
        if(val == null || val.trim().length() == 0)
        {
            String error = webMsg("asys.eclassattr","Invalid Attribute Value");
            setLastError(error);
            return 3;
        }

        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDECLASSATTR);
        p.setValue("classid", m_eClassId);
        p.setValue("attr", attr);
        p.setValue("val", val);
        return xmit(t);
    }

    /**
     * Sends the attribute name as given, with no blank check.
     */
    public int deleteAttr(String engine, String attr)
    {
        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELECLASSATTR);
        p.setValue("classid", m_eClassId);
        p.setValue("attr", attr);
        return xmit(t);
    }

    /**
     * rtype is sent as decimal text, so 2 becomes "2"; val is sent without any check.
     */
    public int addRestrict(String engine, int rtype, String val)
    {
        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDECLASSRSTS);
        p.setValue("classid", m_eClassId);
        p.setValue("rtype", Integer.toString(rtype));
        p.setValue("val", val);
        return xmit(t);
    }

    /**
     * Sends the same three values as addRestrict (class id, type as text and value) under the
     * delete command.
     */
    public int deleteRestrict(String engine, int rtype, String val)
    {
        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELECLASSRSTS);
        p.setValue("classid", m_eClassId);
        p.setValue("rtype", Integer.toString(rtype));
        p.setValue("val", val);
        return xmit(t);
    }


    /**
     * A non-zero return code copies the reply's message and reasons into the last-error state. The
     * code itself is returned unchanged in every case.
     */
    public int xmitResponse(asysTransact t)
    {
        if (t.m_rCode != 0)
        {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else
        if (m_op == 1)
        {
        }
        return t.m_rCode;
    }

    /**
     * Keys are exact upper-case names such as "ECLASSID". Any other key yields "", and a null
     * fname throws NullPointerException.
     */
    public String getField(String fname)
    {
        if (fname.equals("ECLASSID"))
            return m_eClassId;
        else
        if (fname.equals("DESCR"))
            return m_descr;
        else
        if (fname.equals("ICONTAINER"))
            return m_internalContainer;
        else
        if (fname.equals("ECONTAINER"))
            return m_externalContainer;
        else
        if (fname.equals("DCONTAINER"))
            return m_dynamicContainer;
        else
        if (fname.equals("USERSCLASS"))
            return m_userSClass;
        else
        if (fname.equals("ADMINSCLASS"))
            return m_adminSClass;
        else
            return "";
    }


    /**
     * Uses the message source when one was supplied, otherwise returns msg unchanged.
     */
    private String webMsg(String page, String msg)
    {
        if (m_wMsg != null)
            return m_wMsg.getMsg(page, msg);
        else
                return msg;
    }
}
