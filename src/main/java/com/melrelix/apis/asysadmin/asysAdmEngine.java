/*
 * Describes one engine as listed by asysAdmEngineColl, and can fetch its property list or ask it
 * to synchronize. retrieveProperties and activeSync address their commands to m_id, so the id must
 * be set first. m_op tells xmitResponse which request a reply answers, and only the property
 * request (1) reads rows, filling m_props and m_propVals in parallel. getField, getFieldCount and
 * the indexed getField expose single values and lists by upper-case key.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysAdmEngine extends asysApiBase {
    private int m_op;
    public String m_id;
    public String m_descr;
    public String m_location;
    public String m_details;
    public String m_adminModule;
    /**
     * Both list fields stay null until setAuthMngrs or setPostProcs assigns them.
     */
    public Vector m_authMngrs;
    public Vector m_postProcs;
    public String m_engineClassId;
    public String m_icon;
    /**
     * m_props and m_propVals run in parallel: entry i of each comes from columns 0 and 1 of reply
     * row i.
     */
    public Vector m_props;
    public Vector m_propVals;

    public asysAdmEngine(asysConnectBase c)
    {
        m_props = new Vector();
        m_propVals = new Vector();
        setConnect(c);
    }

    public void setAuthMngrs(String mngrs)
    {
        // Replaces any earlier list with the vector parseCommaString builds from mngrs.
        m_authMngrs = parseCommaString(mngrs);
    }

    public void setPostProcs(String procs)
    {
        m_postProcs = parseCommaString(procs);
    }

    public int retrieveProperties()
    {
        m_op = 1;
        // Clearing before sending means a failed request leaves both lists empty rather than
        // holding older values.
        m_props.clear();
        m_propVals.clear();
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        createParm(t, m_id, asysCmnd.DATA_INFO);
        return xmit(t);
    }

    public int activeSync()
    {
        // Value 2 makes xmitResponse skip row handling, so only the return code and any error
        // details matter.
        m_op = 2;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        createParm(t, m_id, asysCmnd.ACTIVE_SYNC);
        return xmit(t);
    }

    public int xmitResponse(asysTransact t)
    {
        if (t.m_rCode != 0)
        {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else
        if (m_op == 1)
        {
            asysParmResult res = (asysParmResult)t.m_data;
            for (int i = 0; i < res.count(); i++)
            {
                asysParmVector row = res.get(i);
                m_props.addElement(row.get(0));
                m_propVals.addElement(row.get(1));
            }

        }
        return t.m_rCode;
    }

    public String getField(String fname)
    {
        if (fname.equals("ID"))
            return m_id;
        else
        if (fname.equals("DESCR"))
            return m_descr;
        else
        if (fname.equals("LOCATION"))
            return m_location;
        else
        if (fname.equals("DETAILS"))
            return m_details;
        else
            return "";
    }

    public int getFieldCount(String fname)
    {
        if (fname.equals("AUTHMNGRS"))
            return m_authMngrs.size();
        else
        if (fname.equals("POSTPROCS"))
            return m_postProcs.size();
        else
        if (fname.equals("PROP") || fname.equals("PROPVALUE"))
            return m_props.size();
        else
            return 0;
    }

    public String getField(String fname, int index)
    {
        if (fname.equals("AUTHMNGRS"))
            return (String)m_authMngrs.elementAt(index);
        else
        if (fname.equals("POSTPROCS"))
            return (String)m_postProcs.elementAt(index);
        else
        if (fname.equals("PROP"))
        {
            // An index past the end returns the text "Index out of bounds" instead of throwing. A
            // negative index still throws from Vector.elementAt.
            if (index >= m_props.size())
                return "Index out of bounds";
            else
                return (String)m_props.elementAt(index);
        } else
        if (fname.equals("PROPVALUE"))
        {
            if (index >= m_propVals.size())
                return "Index out of bounds";
            else
                return (String)m_propVals.elementAt(index);
        } else
        {
            return "";
        }
    }
}
