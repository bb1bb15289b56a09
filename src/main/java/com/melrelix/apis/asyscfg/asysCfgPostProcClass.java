/*
 * Holds one post processor class definition and sends create, update and delete requests for it to
 * the server. create and update both require a class id, description and runtime module. When one
 * of these is blank they set a localized error and return 3 before anything is sent. The admin
 * module and admin class may be empty. Class attributes are fetched into m_attrs through a
 * separate asysAdmAttrColl.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysadmin.asysAdmAttrColl;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysCfgPostProcClass extends asysApiBase {
	
	private int m_op;
	private asysWebMsg m_wMsg=null;
	
	public String		m_postProcClassId = "";
	public String		m_descr = "";
	public String		m_runtimeModule = "";
	public String		m_adminModule = "";
	public String		m_adminSClass = "";
	
	public asysAdmAttrColl 	m_attrs;
	
	public asysCfgPostProcClass(asysConnectBase c, asysWebMsg wMsg) {
		setConnect(c);
		m_wMsg = wMsg;
	}

	
	/**
	 * Checks run in the order id, description, runtime module, so only the first blank field is
	 * reported.
	 */
	public int create(String engine) {
		
		m_op=1;
		
		if (m_postProcClassId==null || m_postProcClassId.trim().length()==0) {
			
			String error=webMsg("asyscfg.pclassedit","Invalid Class Id");
			setLastError(error);
			return 3;	
		}
		
		if (m_descr==null || m_descr.trim().length()==0) {
			
			String error=webMsg("asyscfg.pclassedit","Invalid Description");
			setLastError(error);
			
			return 3;	
		}
		
		if (m_runtimeModule==null || m_runtimeModule.trim().length()==0) {
			
			String error=webMsg("asyscfg.pclassedit","Invalid Runtime Module");
			setLastError(error);
			
			return 3;	
		}
		
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable p = createParm(t,engine,asysCmnd.NATIVE_CFGADM_ADDPOSTPROCCLASS);
		
		// The class id travels under the key postprocid.
		p.setValue("postprocid",m_postProcClassId);
		p.setValue("descr",m_descr);
		p.setValue("runtime",m_runtimeModule);
		p.setValue("admin",m_adminModule);
		p.setValue("adminsclass",m_adminSClass);
		
		return xmit(t);	
	}
	
	/**
	 * Sends the same five values as create, under a different native command.
	 */
	public int update(String engine) {
		
		m_op=1;
		
		if (m_postProcClassId==null || m_postProcClassId.trim().length()==0) {
			
			String error=webMsg("asyscfg.eclassedit","Invalid Class Id");
			setLastError(error);
			return 3;	
		}
		
		if (m_descr==null || m_descr.trim().length()==0) {
			
			String error=webMsg("asyscfg.pclassedit","Invalid Description");
			setLastError(error);
			
			return 3;	
		}
		
		if (m_runtimeModule==null || m_runtimeModule.trim().length()==0) {
			
			String error=webMsg("asyscfg.eclassedit","Invalid Runtime Module");
			setLastError(error);
			
			return 3;	
		}
		
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable p = createParm(t,engine,asysCmnd.NATIVE_CFGADM_UPDPOSTPROCCLASS);
		
		p.setValue("postprocid",m_postProcClassId);
		p.setValue("descr",m_descr);
		p.setValue("runtime",m_runtimeModule);
		p.setValue("admin",m_adminModule);
		p.setValue("adminsclass",m_adminSClass);
		
		return xmit(t);	
	}
	
	/**
	 * Only the class id is sent; the other fields need not be filled in.
	 */
	public int delete(String engine) {
		
		m_op=1;
		
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable p = createParm(t,engine,asysCmnd.NATIVE_CFGADM_DELPOSTPROCCLASS);
		
		p.setValue("postprocid",m_postProcClassId);
		
		return xmit(t);		
	}

	
	/**
	 * Replaces m_attrs on each call and returns the result code of the attribute lookup.
	 */
	public int retrieveAttrs(String engine) {

		m_attrs = new asysAdmAttrColl(getConnect(),false);
		
		return m_attrs.retrievePostProcClassAttrs(engine,m_postProcClassId);
	}
	
	
	/**
	 * A nonzero return code is stored as the last error along with both reasons; the code is
	 * returned either way.
	 */
	public int xmitResponse(asysTransact t) {
		
		if (t.m_rCode!=0) {
			setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else if (m_op==1) {
		}
		
		return t.m_rCode;
	}

	/**
	 * Unknown names, including lower-case ones such as classid, give an empty string rather than
	 * null.
	 */
	public String getField(String fname) {
		if (fname.equals("CLASSID")) {
			return m_postProcClassId;
		} else if (fname.equals("DESCR")) {
			return m_descr;
		} else if (fname.equals("RUNTIMEMODULE")) {
			return m_runtimeModule;
		} else if (fname.equals("ADMINMODULE")) {
			return m_adminModule;
		} else if (fname.equals("ADMINSCLASS")) {
			return m_adminSClass;
		}
		
		return "";
	}
	
	/**
	 * Falls back to the given text when no asysWebMsg was supplied.
	 */
	private String webMsg(String page,String msg) {
		if (m_wMsg!=null)
			return m_wMsg.getMsg(page,msg);
		else
			return msg;
	}
	
	
}
