/*
 * Fetches the caches defined on an engine and turns each reply row into an asysAdmCache held in
 * m_caches, which then supports lookup and removal by id and access by index. retrieveCaches sends
 * a NATIVE_ADM_GETCACHES command. On a zero return code, xmitResponse reads columns 2 through 9 of
 * each row into a cache's fields in declaration order, leaving columns 0 and 1 unread.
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

public class asysAdmCacheColl extends asysApiBase {
    private int m_op;
    private asysWebMsg m_wMsg = null;
    
	/**
	 * Results accumulate: xmitResponse appends and nothing here clears the vector, so two
	 * retrieves list each cache twice.
	 */
	public Vector m_caches;
	
	public asysAdmCacheColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg) { 
		m_caches = new Vector();
		setConnect(c); 
		m_saveOrg = saveOrg; 
        m_wMsg = wMsg;
    }

	public int retrieveCaches(String engine) {
		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		createParm(t, engine, asysCmnd.NATIVE_ADM_GETCACHES);
		return xmit(t);
	}

	public int xmitResponse(asysTransact t)
	{	
		if (t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else
		{
			if (m_op == 1) {
				asysParmResult res = (asysParmResult)t.m_data;
				for (int i = 0; i < res.count(); i++) {
					asysParmVector row = res.get(i);
					// Each cache gets this collection's connection and message source, so it can
					// issue its own update or delete.
					asysAdmCache c = new asysAdmCache(getConnect(), m_wMsg);
					c.m_cacheId  = row.get(2);
					c.m_descr = row.get(3);
					c.m_maxSize = row.get(4);
					c.m_currentSize = row.get(5);
					c.m_archiveId = row.get(6);
					c.m_overflowAction = row.get(7);
					c.m_type = row.get(8);
                    c.m_adminSClass = row.get(9);
					
					m_caches.addElement(c);
				}
			}
		}

		// With saveOrg set, the raw reply is kept in m_xmlData even when the return code is
		// non-zero.
		if (m_saveOrg) m_xmlData = t.m_orgData;
		return t.m_rCode;
	}

	/**
	 * Linear scan that returns the first cache whose id equals id, or null when none does. ret is
	 * reset on each miss so a failed search does not return the last element.
	 */
	public asysAdmCache findCache(String id) {
		asysAdmCache ret;

		ret = null;
		for (int i = 0; i < m_caches.size(); i++) {
			ret = (asysAdmCache)m_caches.elementAt(i);
			if (ret.m_cacheId.equals(id))	break;
			else ret = null;
		}

		return ret;
	}
	/**
	 * Removes only the first match and stops; later entries with the same id stay.
	 */
	public void removeCache(String id)
	{

		for(int i=0;i<m_caches.size();i++)
		{
			asysAdmCache c = (asysAdmCache)m_caches.elementAt(i);
			if(c.m_cacheId.equals(id))
				{
					m_caches.removeElementAt(i);
					break;
				}
		}
	}
	public int getCollCount() {
		return m_caches.size();
	}

	public asysApiBase getCollObject(int index) {
		if (index >= 0 && index < m_caches.size())
			return (asysApiBase)m_caches.elementAt(index);
		else
			return null;
	}

}
