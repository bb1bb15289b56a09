/*
 * Retrieves the engine list with a DATA_GETENGINES transaction, which names no engine, and turns
 * each reply row into an asysAdmEngine in m_engines. Columns 0 through 8 map onto an engine's
 * fields, with columns 5 and 6 going through setAuthMngrs and setPostProcs. The list can be
 * searched by id, read by index and reordered by engine id through sort and EngineComparator.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class asysAdmEngineColl extends asysApiBase {
    private int m_op;
    public Vector m_engines;

    public asysAdmEngineColl(asysConnectBase c, boolean saveOrg)
    {
        m_engines = new Vector();
        setConnect(c);
        m_saveOrg = saveOrg;
    }

    public int retrieveEngines()
    {
        m_op = 1;
        // No createParm call here: the transaction carries only the command and its "DATA"
        // argument.
        asysTransact t = newTransact(asysCmnd.DATA_GETENGINES, "DATA");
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
                asysAdmEngine e = new asysAdmEngine(getConnect());
                e.m_id = row.get(0);
                e.m_descr = row.get(1);
                e.m_location = row.get(2);
                e.m_details = row.get(3);
                e.m_adminModule = row.get(4);
                // Columns 5 and 6 are handed to each engine's setters, which parse them with
                // parseCommaString.
                e.setAuthMngrs(row.get(5));
                e.setPostProcs(row.get(6));
                e.m_engineClassId = row.get(7);
                e.m_icon = row.get(8);
                m_engines.addElement(e);
            }

        }
        // With saveOrg set, the raw reply is kept in m_xmlData even when the return code is
        // non-zero.
        if (m_saveOrg)
            m_xmlData = t.m_orgData;
        return t.m_rCode;
    }

    /**
     * Returns the first engine whose m_id equals id, or null when none does.
     */
    public asysAdmEngine findEngine(String id)
    {
        asysAdmEngine ret = null;
        for (int i = 0; i < m_engines.size(); i++)
        {
            ret = (asysAdmEngine)m_engines.elementAt(i);
            if (ret.m_id.equals(id))
                break;
            ret = null;
        }

        return ret;
    }

    public int getCollCount()
    {
        return m_engines.size();
    }

    public asysApiBase getCollObject(int index)
    {
        if (index >= 0 && index < m_engines.size())
            return (asysApiBase)m_engines.elementAt(index);
        else
            return null;
    }
    
    /**
     * Copies the engines to an array, sorts it with EngineComparator and swaps in a new vector.
     * String.compareTo orders by character code, so "B" sorts before "a" and "10" before "9".
     * Arrays.sort on objects is stable, so equal ids keep their order. The old vector is cleared,
     * so a caller still holding that reference sees it empty.
     */
    public synchronized void sort(){
        Vector s = new Vector();
        Object[] a = m_engines.toArray();
        Arrays.sort(a, new EngineComparator());
        List l = Arrays.asList(a);
        // Vector.addAll returns false only when nothing was added, so with no engines m_engines is
        // left as it was.
        if (s.addAll(l)){
            m_engines.clear();
            m_engines = s;
        }
    }
    
    /**
     * Orders engines by m_id, placing a null id before any non-null id; two null ids compare as
     * equal.
     */
    class EngineComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            asysAdmEngine e1 = (asysAdmEngine) o1;
            asysAdmEngine e2 = (asysAdmEngine) o2;
            String id1 =  e1.m_id;
            String id2 =  e2.m_id;
            if (id1 != null && id2 != null) {
            	 return id1.compareTo(id2);   
            }
            else if (id1 != null && id2 == null) {
            	return 1;
           }
            else  if (id1 == null && id2 != null) {
            	return-1;
           }
            else return 0;  
        }
    }
}
