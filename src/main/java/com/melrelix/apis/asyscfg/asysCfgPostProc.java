/*
 * Holds one post processor's settings and sends create, update, delete and attribute changes for
 * it to the server. Each change method checks its required fields first; when one is blank it sets
 * a localized error and returns 3 without sending anything. Otherwise it fills an
 * asysParmHashtable from the public fields and passes the transaction to xmit. Attribute lists are
 * fetched through separate asysAdmAttrColl objects held in m_attrs and m_clsAttrs. The m_engines
 * list of engine id strings is set by setEngines and read by hasEngine.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysadmin.asysAdmAttrColl;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysCfgPostProc extends asysApiBase {

	private int m_op;
	private asysWebMsg m_wMsg=null;
	
	public String		m_postProcId = "";
	public String		m_descr = "";
	public String		m_postProcClassId = "";
	public String		m_serverId = "";
	public String		m_adminSClass = "";
	
	public Vector		m_engines; // contains string ids
	
	public asysAdmAttrColl 	m_attrs;
	public asysAdmAttrColl 	m_clsAttrs;
	
	public asysCfgPostProc(asysConnectBase c, asysWebMsg wMsg) {
		setConnect(c);
		
		m_wMsg = wMsg;
	}
	
	/**
	 * Replaces m_engines with the pieces parseCommaString makes of s; hasEngine casts each piece
	 * to String.
	 */
	public void setEngines(String s) {
		m_engines = parseCommaString(s);
	}
	
	public int create(String engine) {
		
		m_op=1;
		
		// A null, empty or all-blank id such as "  " fails here, so the server is never called.
		if (m_postProcId==null || m_postProcId.trim().length()==0) {
			
			String error=webMsg("asyscfg.postprocedit","Invalid Post Processor Id");
			setLastError(error);
			return 3;	
		}
		
		if (m_descr==null || m_descr.trim().length()==0) {
			
			String error=webMsg("asyscfg.postprocedit","Invalid Description");
			setLastError(error);
			
			return 3;	
		}
		
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable p = createParm(t,engine,asysCmnd.NATIVE_CFGADM_ADDPOSTPROC);
		
		p.setValue("postprocid",m_postProcId);
		p.setValue("descr",m_descr);
		p.setValue("classid",m_postProcClassId);
		p.setValue("serverid",m_serverId);
		p.setValue("adminsclass",m_adminSClass);
		
		return xmit(t);		
	}
	
	/**
	 * Sends only the id, description and admin class; the class id and server id are not part of
	 * an update.
	 */
	public int update(String engine) {
		
		m_op=1;
		
		if (m_postProcId==null || m_postProcId.trim().length()==0) {
			
			String error=webMsg("asyscfg.postprocedit","Invalid Post Processor Id");
			setLastError(error);
			return 3;	
		}
		
		if (m_descr==null || m_descr.trim().length()==0) {
			
			String error=webMsg("asyscfg.postprocedit","Invalid Description");
			setLastError(error);
			
			return 3;	
		}
		
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable p = createParm(t,engine,asysCmnd.NATIVE_CFGADM_UPDPOSTPROC);
		
		p.setValue("postprocid",m_postProcId);
		p.setValue("descr",m_descr);
		p.setValue("adminsclass",m_adminSClass);
		
		return xmit(t);		
	}
	
	public int delete(String engine) {
		
		m_op=1;
		
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable p = createParm(t,engine,asysCmnd.NATIVE_CFGADM_DELPOSTPROC);
		
		p.setValue("postprocid",m_postProcId);
		
		return xmit(t);	
	}

	/**
	 * Each call replaces m_attrs with a fresh collection, dropping any earlier list, and returns
	 * that collection's result code.
	 */
	public int retrieveAttrs(String engine) {

		m_attrs = new asysAdmAttrColl(getConnect(),false);
		
		return m_attrs.retrievePostProcAttrs(engine,m_postProcId);
	}
	
	/**
	 * Looks up attributes by m_postProcClassId, so that field must be set first.
	 */
	public int retrieveClassAttrs(String engine) {

		m_clsAttrs = new asysAdmAttrColl(getConnect(),false);
		
		return m_clsAttrs.retrievePostProcClassAttrs(engine,m_postProcClassId);	
	}
	
	/**
	 * Both the attribute name and its value must be non-blank; if either is blank the method
	 * returns 3.
	 */
	public int addAttr(String engine, String attr, String val) {
		
		m_op=1;
		
		if (attr==null || attr.trim().length()==0) {
			
			String error=webMsg("asyscfg.postprocedit","Invalid Attribute");
			setLastError(error);
			return 3;	
		}
		
		if (val==null || val.trim().length()==0) {
			
			String error=webMsg("asyscfg.postprocedit","Invalid Attribute Value");
			setLastError(error);
			
			return 3;	
		}
		
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable p = createParm(t,engine,asysCmnd.NATIVE_CFGADM_ADDPOSTPROCATTR);
		
		p.setValue("postprocid",m_postProcId);
		p.setValue("attr",attr);
		p.setValue("value",val);
		
		return xmit(t);
	}
	
	public int deleteAttr(String engine,String attr) {
		
		m_op=1;
		
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable p = createParm(t,engine,asysCmnd.NATIVE_CFGADM_DELPOSTPROCATTR);
		
		p.setValue("postprocid",m_postProcId);
		p.setValue("attr",attr);

		return xmit(t);
	}
	
	/**
	 * A nonzero return code is recorded as the last error; a zero code needs no further handling
	 * here.
	 */
	public int xmitResponse(asysTransact t) {
		
		if (t.m_rCode!=0) {
			setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else if (m_op==1) {
		}
		
		return t.m_rCode;
	}
	
	/**
	 * Maps an upper-case field name to its value. For example, DETAIL with class id X1 gives
	 * "Class - X1", and any unknown name gives an empty string.
	 */
	public String getField(String fname) {
		if (fname.equals("POSTPROCID")) {
			return m_postProcId;
		} else if (fname.equals("DESCR")) {
			return m_descr;
		} else if (fname.equals("CLASSID")) {
			return m_postProcClassId;
		} else if (fname.equals("SERVERID")) {
			return m_serverId;
		} else if (fname.equals("ADMINSCLASS")) {
			return m_adminSClass;
		} else if (fname.equals("DETAIL")) {
			return "Class - "+m_postProcClassId;
		}
		
		return "";	
	}
	/**
	 * Compares with String.equals, so matching is exact and case-sensitive; the loop stops at the
	 * first hit.
	 */
	public boolean hasEngine(String id) {
		
		boolean ret=false;
		
		for (int i=0; i<m_engines.size(); i++) {
			String tst = (String)m_engines.elementAt(i);
			
			if (tst.equals(id)) {
				ret=true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the localized text for the given page when a message source was supplied, and
	 * otherwise the English text passed in.
	 */
	private String webMsg(String page,String msg) {
		if (m_wMsg!=null)
			return m_wMsg.getMsg(page,msg);
		else
			return msg;
	}
}
