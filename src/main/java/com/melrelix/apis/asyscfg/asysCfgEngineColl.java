/*
 * Loads the engine list from the server and offers filtered views of it. retrieveAll builds a
 * DATA_ENGINECMD transaction carrying the get-engines native command and hands it to xmit.
 * xmitResponse turns each result row into an asysCfgEngine held in m_engines. findEngine,
 * makeCollFromServer and makeCollFromClass work only on that in-memory list, so they find nothing
 * until a retrieve has succeeded.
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

public class asysCfgEngineColl extends asysApiBase {
	
	/**
	 * Set to 1 by retrieveAll; xmitResponse parses rows only when it is 1.
	 */
	private int m_op;
	private asysWebMsg m_wMsg=null;
	
	public Vector m_engines;
	
	public asysCfgEngineColl(asysConnectBase c,boolean saveOrg,asysWebMsg wMsg) {
		m_engines = new Vector();
		setConnect(c);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}
	
	public int retrieveAll(String engine) {
		
		m_op=1;
		
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		createParm(t,engine,asysCmnd.NATIVE_CFGADM_GETENGINES);

		return xmit(t);		
	}
	
	/**
	 * On a nonzero return code only the error is recorded and no rows are added. Rows are appended
	 * without clearing m_engines, so a second successful retrieve adds its rows after the first
	 * set.
	 */
	public int xmitResponse(asysTransact t) {
		
		if (t.m_rCode!=0) {
			setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else if (m_op==1) {
			
			asysParmResult res = (asysParmResult)t.m_data;
			
			for (int i=0; i<res.count(); i++) {
				
				asysParmVector row = res.get(i);
				
				asysCfgEngine e = new asysCfgEngine(getConnect(),m_wMsg);
				// Fields come from columns 2 to 6 of each row; columns 0 and 1 are not read.
				e.m_engineId = row.get(2);
				e.m_descr = row.get(3);
				e.m_engineClassId= row.get(4);
				e.m_serverId = row.get(5);
				e.m_adminSClass= row.get(6);
				
				m_engines.addElement(e);
			}	
		}

		if (m_saveOrg) {
			m_xmlData = t.m_orgData;
		}
		
		return t.m_rCode;
	}
	
	public asysCfgEngine findEngine(String id) {
		asysCfgEngine ret=null;
		for (int i=0; i<m_engines.size(); i++) {
			ret = (asysCfgEngine)m_engines.elementAt(i);
			if (ret.m_engineId.equals(id))
				break;
			ret=null;
		}
		return ret;
	}
	
	public asysCfgEngineColl makeCollFromServer(String serverId) {
		
		asysCfgEngineColl ret = new asysCfgEngineColl(getConnect(),false,m_wMsg);
		
		for (int i=0; i<m_engines.size(); i++) {
			
			asysCfgEngine eng = (asysCfgEngine)m_engines.elementAt(i);
			
			if (eng.m_serverId.equals(serverId)) 
				ret.m_engines.addElement(eng);
		}	
		return ret;
	}

	public asysCfgEngineColl makeCollFromClass(String classId) {
		
		asysCfgEngineColl ret = new asysCfgEngineColl(getConnect(),false,m_wMsg);
		
		for (int i=0; i<m_engines.size(); i++) {
			
			asysCfgEngine eng = (asysCfgEngine)m_engines.elementAt(i);
			
			if (eng.m_engineClassId.equals(classId)) 
				ret.m_engines.addElement(eng);
		}	
		return ret;
	}
	
	public int getCollCount() {
		return m_engines.size();
	}
	
	public asysApiBase getCollObject(int index) {
		if (index>=0 && index<m_engines.size())
			return (asysApiBase) m_engines.elementAt(index);
		else
			return null;
	}
	
	
}
