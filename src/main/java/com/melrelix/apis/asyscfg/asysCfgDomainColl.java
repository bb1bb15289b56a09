/*
 * Loads the list of all configuration domains from an engine into m_domains and offers lookup by
 * id or by index. retrieveAll sets m_op to 1 and sends the get-domains command. xmitResponse turns
 * each result row into an asysCfgDomain that shares this collection's connection and message
 * source.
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

public class asysCfgDomainColl extends asysApiBase
{
    private int             m_op;
    private asysWebMsg      m_wMsg    = null;

    /**
     * xmitResponse only appends to this vector; nothing here clears it.
     */
    public  Vector          m_domains = new Vector();

    public asysCfgDomainColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
    {
        setConnect(c);
        m_saveOrg = saveOrg;
        m_wMsg    = wMsg;
    }

    public int retrieveAll(String engine)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        createParm(t, engine, asysCmnd.NATIVE_CFGADM_GETDOMAINS);
        rc = xmit(t);

        return rc;
    }

    public int xmitResponse(asysTransact t)
    {
        asysParmResult   res;
        asysParmVector   row;
        asysCfgDomain    d;

        if (t.m_rCode != 0) {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else {
            if (m_op == 1) {
                // Columns 2, 3 and 4 of each row give the id, description and admin class; the
                // earlier columns are not read.
                res = (asysParmResult) t.m_data;
                for (int i = 0; i < res.count(); i++) {
                    row = res.get(i);
                    d = new asysCfgDomain(getConnect(), m_wMsg);
                    d.m_domainId    = row.get(2);
                    d.m_descr       = row.get(3);
                    d.m_adminSClass = row.get(4);
                    m_domains.addElement(d);
                }
            }
        }
        // The raw response is kept in m_xmlData whenever m_saveOrg is set, even when the code is
        // nonzero.
        if (m_saveOrg)
            m_xmlData = t.m_orgData;
        return t.m_rCode;
    }

    /**
     * Returns the first domain whose id equals id exactly, or null; ret is reset to null on each
     * miss, so a search with no match ends with null.
     */
    public asysCfgDomain findDomain(String id)
    {
        asysCfgDomain  ret = null;

        for (int i = 0; i < m_domains.size(); i++) {
            ret = (asysCfgDomain) m_domains.elementAt(i);
            if (ret.m_domainId.equals(id))
                break;
            ret = null;
        }
        return ret;
    }

    public int getCollCount()
    {
        return m_domains.size();
    }

    /**
     * Returns null for an index below 0 or at or past the size.
     */
    public asysApiBase getCollObject(int index)
    {
        if (index >= 0 && index < m_domains.size())
            return (asysApiBase) m_domains.elementAt(index);
        else
            return null;
    }

}
