/*
 * Loads every engine class from an engine into m_engines and finds them by id or by index.
 * retrieve sets m_op to 1 and sends the get-engine-class command. xmitResponse turns each result
 * row into an asysCfgEngineClass that shares this connection and message source, and keeps the raw
 * response when m_saveOrg is set.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysCfgEngineClassColl extends asysApiBase
{
    private int             m_op;
    private asysWebMsg      m_wMsg    = null;

    /**
     * xmitResponse only appends to this vector; nothing here clears it.
     */
    public  Vector          m_engines = new Vector();

    public asysCfgEngineClassColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
    {
        setConnect(c);
        m_saveOrg = saveOrg;
        m_wMsg    = wMsg;
    }

    public int retrieve(String engine)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        createParm(t, engine, asysCmnd.NATIVE_CFGADM_GETENGINECLASS);
        rc = xmit(t);

        return rc;
    }

    public int xmitResponse(asysTransact t)
    {
        asysParmResult        res;
        asysParmVector        row;
        asysCfgEngineClass    ec;

        if (t.m_rCode != 0) {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else {
            if (m_op == 1) {
                // Columns 2 through 6 of each row hold the id, description, runtime module, admin
                // module and admin class.
                res = (asysParmResult) t.m_data;
                for (int i = 0; i < res.count(); i++) {
                    row = res.get(i);
                    ec = new asysCfgEngineClass(getConnect(), m_wMsg);
                    ec.m_engineClassId  = row.get(2);
                    ec.m_descr          = row.get(3);
                    ec.m_runtimeModule  = row.get(4);
                    ec.m_adminModule    = row.get(5);
                    ec.m_adminSClass    = row.get(6);
                    m_engines.addElement(ec);
                }
            }
        }
        // Saved whatever the return code, even when the request failed.
        if (m_saveOrg)
            m_xmlData = t.m_orgData;
        return t.m_rCode;
    }

    /**
     * Returns the first exact id match, or null when none matches or the list is empty.
     */
    public asysCfgEngineClass findEngineClass(String id)
    {
        asysCfgEngineClass  ret = null;

        for (int i = 0; i < m_engines.size(); i++) {
            ret = (asysCfgEngineClass) m_engines.elementAt(i);
            if (ret.m_engineClassId.equals(id))
                break;
            ret = null;
        }
        return ret;
    }

    public int getCollCount()
    {
        return m_engines.size();
    }

    /**
     * Returns null for an index outside 0 to size minus 1.
     */
    public asysApiBase getCollObject(int index)
    {
        if (index >= 0 && index < m_engines.size())
            return (asysApiBase) m_engines.elementAt(index);
        else
            return null;
    }

}
