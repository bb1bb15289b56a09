/*
 * Fetches all post processors from the server and derives filtered collections from them.
 * retrieveAll sends the get-post-processors command through xmit. xmitResponse turns each row into
 * an asysCfgPostProc, including its comma-separated engine list. The makeColl methods build new
 * collections with saveOrg off that hold the same element objects, so a change to an element shows
 * in every collection holding it.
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

public class asysCfgPostProcColl extends asysApiBase {

	private int m_op;
	private asysWebMsg m_wMsg=null;
	
	public Vector m_postProcs;
	
	
	public asysCfgPostProcColl(asysConnectBase c,boolean saveOrg,asysWebMsg wMsg) {
		m_postProcs = new Vector();
		setConnect(c);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}
	
	public int retrieveAll(String engine) {
		
		m_op=1;
		
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		createParm(t,engine,asysCmnd.NATIVE_CFGADM_GETPOSTPROCS);

		return xmit(t);		
	}
	
	/**
	 * Failed responses only record the error; rows from successful ones are appended to the
	 * existing list.
	 */
	public int xmitResponse(asysTransact t) {
		
		if (t.m_rCode!=0) {
			setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else if (m_op==1) {
			
			asysParmResult res = (asysParmResult)t.m_data;
			
			for (int i=0; i<res.count(); i++) {
				
				asysParmVector row = res.get(i);
				
				asysCfgPostProc p = new asysCfgPostProc(getConnect(),m_wMsg);
				p.m_postProcId = row.get(2);
				p.m_descr = row.get(3);
				p.m_postProcClassId= row.get(4);
				p.m_serverId = row.get(5);
				// Column 6 holds the engine ids as one string, which setEngines splits; the admin
				// class comes after it in column 7.
				p.setEngines(row.get(6));
				p.m_adminSClass= row.get(7);
				
				m_postProcs.addElement(p);
			}	
		}
		
		if (m_saveOrg) {
			m_xmlData = t.m_orgData;
		}
		
		return t.m_rCode;
	}
	
	public asysCfgPostProc findPostProc(String id) {
		asysCfgPostProc ret=null;
		for (int i=0; i<m_postProcs.size(); i++) {
			ret = (asysCfgPostProc)m_postProcs.elementAt(i);
			if (ret.m_postProcId.equals(id))
				break;
			ret=null;
		}
		return ret;
	}
	
	/**
	 * Keeps entries on the given server whose engine list contains engineId. Each entry's
	 * m_engines must already be set, as it is for rows parsed here.
	 */
	public asysCfgPostProcColl makeCollFromServerEngine(String serverId,String engineId) {
		
		asysCfgPostProcColl ret = new asysCfgPostProcColl(getConnect(),false,m_wMsg);
		
		for (int i=0; i<m_postProcs.size(); i++) {
			
			asysCfgPostProc pp = (asysCfgPostProc)m_postProcs.elementAt(i);
			
			if (pp.m_serverId.equals(serverId) && pp.hasEngine(engineId)) 
				ret.m_postProcs.addElement(pp);
		}	
		return ret;
	}
	
	public asysCfgPostProcColl makeCollFromServer(String serverId) {
		
		asysCfgPostProcColl ret = new asysCfgPostProcColl(getConnect(),false,m_wMsg);
		
		for (int i=0; i<m_postProcs.size(); i++) {
			
			asysCfgPostProc pp = (asysCfgPostProc)m_postProcs.elementAt(i);
			
			if (pp.m_serverId.equals(serverId)) 
				ret.m_postProcs.addElement(pp);
		}	
		return ret;
	}	
	
	/**
	 * Keeps entries on the server that have no engines, whether their list is null or empty.
	 */
	public asysCfgPostProcColl makeCollFromServerUnassigned(String serverId) {
		
		asysCfgPostProcColl ret = new asysCfgPostProcColl(getConnect(),false,m_wMsg);
		
		for (int i=0; i<m_postProcs.size(); i++) {
			
			asysCfgPostProc pp = (asysCfgPostProc)m_postProcs.elementAt(i);
			
			if (pp.m_serverId.equals(serverId) && 
				(pp.m_engines==null || pp.m_engines.size()==0)) 
				ret.m_postProcs.addElement(pp);
		}	
		return ret;
	}

	/**
	 * Keeps entries whose id is not found in ex. For example, this list A, B, C with ex holding B
	 * gives A and C. Each entry triggers a linear search of ex.
	 */
	public asysCfgPostProcColl makeCollExclusive(asysCfgPostProcColl ex) {
		
		asysCfgPostProcColl ret = new asysCfgPostProcColl(getConnect(),
			false,m_wMsg);
		
		for (int i=0; i<m_postProcs.size(); i++) {
			
			asysCfgPostProc pp = (asysCfgPostProc)m_postProcs.elementAt(i);
			
			asysCfgPostProc tst = ex.findPostProc(pp.m_postProcId);
			
			if (tst==null) 
				ret.m_postProcs.addElement(pp);
		}	
		return ret;
	}

	/**
	 * Matches the class id exactly; entries with any other class are skipped.
	 */
	public asysCfgPostProcColl makeCollFromClass(String classId) {
		
		asysCfgPostProcColl ret = new asysCfgPostProcColl(getConnect(),false,m_wMsg);
		
		for (int i=0; i<m_postProcs.size(); i++) {
			
			asysCfgPostProc pp = (asysCfgPostProc)m_postProcs.elementAt(i);
			
			if (pp.m_postProcClassId.equals(classId)) 
				ret.m_postProcs.addElement(pp);
		}	
		return ret;
	}
	
	public int getCollCount() {
		return m_postProcs.size();
	}
	
	/**
	 * Returns null for any index outside 0 to count minus one.
	 */
	public asysApiBase getCollObject(int index) {
		if (index>=0 && index<m_postProcs.size())
			return (asysApiBase) m_postProcs.elementAt(index);
		else
			return null;
	}
	
}
