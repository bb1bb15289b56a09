/*
 * Loads the element classes on an engine into m_eclasses as asysAdmEClass objects and offers
 * lookup by id and access by index. retrieveEClasses sends NATIVE_ADM_GETECLASSES. On a zero
 * return code, xmitResponse maps columns 2 through 8 of each row onto a class in field order,
 * leaving columns 0 and 1 unread.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmEClassColl extends asysApiBase {
    private int m_op;
    private asysWebMsg m_wMsg = null;

    /**
     * Appended to on each successful retrieve and never cleared here, so repeated retrieves
     * duplicate entries.
     */
    public Vector m_eclasses;

    public asysAdmEClassColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
    {
        m_eclasses = new Vector();
        setConnect(c);
        m_saveOrg = saveOrg;
        m_wMsg = wMsg;
    }

    public int retrieveEClasses(String engine)
    {
        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        createParm(t, engine, asysCmnd.NATIVE_ADM_GETECLASSES);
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
                // Each class is built with the collection's connection and message source, so it
                // can issue its own update, delete, attribute and restriction commands.
                asysAdmEClass e = new asysAdmEClass(getConnect(), m_wMsg);
                e.m_eClassId = row.get(2);
                e.m_descr = row.get(3);
                e.m_internalContainer = row.get(4);
                e.m_externalContainer = row.get(5);
                e.m_dynamicContainer = row.get(6);
                e.m_userSClass = row.get(7);
                e.m_adminSClass = row.get(8);
                m_eclasses.addElement(e);
            }

        }
        // With saveOrg set, the raw reply is stored in m_xmlData whatever the return code.
        if (m_saveOrg)
            m_xmlData = t.m_orgData;
        return t.m_rCode;
    }

    /**
     * Returns the first class whose id equals id, or null. ret is reset on each miss so a failed
     * search does not return the last element examined.
     */
    public asysAdmEClass findEClass(String id)
    {
        asysAdmEClass ret = null;
        for (int i = 0; i < m_eclasses.size(); i++)
        {
            ret = (asysAdmEClass)m_eclasses.elementAt(i);
            if (ret.m_eClassId.equals(id))
                break;
            ret = null;
        }

        return ret;
    }

    public int getCollCount()
    {
        return m_eclasses.size();
    }

    /**
     * An out-of-range index, including a negative one, gives null instead of throwing.
     */
    public asysApiBase getCollObject(int index)
    {
        if (index >= 0 && index < m_eclasses.size())
            return (asysApiBase)m_eclasses.elementAt(index);
        else
            return null;
    }
}
