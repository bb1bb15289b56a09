/*
 * Fetches all post processor classes from the server and keeps them as asysCfgPostProcClass
 * objects. retrieve sends the get-classes command through xmit, and xmitResponse fills m_postProcs
 * from the result rows. It also saves the raw response when saveOrg was set.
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

public class asysCfgPostProcClassColl extends asysApiBase {

	private int m_op;
	private asysWebMsg m_wMsg=null;
	
	public Vector m_postProcs;
	
	public asysCfgPostProcClassColl(asysConnectBase c,boolean saveOrg,asysWebMsg wMsg) {
		m_postProcs = new Vector();
		setConnect(c);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}	

	public int retrieve(String engine) {	
		m_op=1;
		
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		createParm(t,engine,asysCmnd.NATIVE_CFGADM_GETPOSTPROCCLASS);

		return xmit(t);		
	}
	
	/**
	 * Rows are appended to m_postProcs without clearing it; on error nothing is added.
	 */
	public int xmitResponse(asysTransact t) {
		
		if (t.m_rCode!=0) {
			setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else if (m_op==1) {
			
			asysParmResult res = (asysParmResult)t.m_data;
			
			for (int i=0; i<res.count(); i++) {
				
				asysParmVector row = res.get(i);
				
				asysCfgPostProcClass pc = new asysCfgPostProcClass(getConnect(),m_wMsg);
				// Columns 2 to 6 give the id, description, runtime module, admin module and admin
				// class.
				pc.m_postProcClassId = row.get(2);
				pc.m_descr = row.get(3);
				pc.m_runtimeModule = row.get(4);
				pc.m_adminModule= row.get(5);
				pc.m_adminSClass= row.get(6);
				
				m_postProcs.addElement(pc);
			}	
		}
		
		if (m_saveOrg) {
			m_xmlData = t.m_orgData;
		}
		
		return t.m_rCode;
	}

	/**
	 * Does a linear search by exact id and returns null when nothing matches, including when id is
	 * null.
	 */
	public asysCfgPostProcClass findPostProcClass(String id) {
		asysCfgPostProcClass ret=null;
		for (int i=0; i<m_postProcs.size(); i++) {
			ret = (asysCfgPostProcClass)m_postProcs.elementAt(i);
			if (ret.m_postProcClassId.equals(id))
				break;
			ret=null;
		}
		return ret;
	}
	
	public int getCollCount() {
		return m_postProcs.size();
	}
	
	/**
	 * Out-of-range indexes, such as -1 or the count itself, give null instead of throwing.
	 */
	public asysApiBase getCollObject(int index) {
		if (index>=0 && index<m_postProcs.size())
			return (asysApiBase) m_postProcs.elementAt(index);
		else
			return null;
	}
}
