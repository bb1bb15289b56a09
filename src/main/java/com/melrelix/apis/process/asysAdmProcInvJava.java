/*
 * Edits the Java invocation settings of one process, identified by m_id, and reads back its
 * methods and their parameters. setInfo picks the process and the source (m_from, initially
 * staging) used by the retrieve calls. Edit requests set m_op to 1 and store nothing. Lookups set
 * m_op to 2 through 5, and xmitResponse places the reply into m_findMethods, m_findParms, the
 * basic-info fields with m_methods, or m_parms. excludeKnownMethods combines two of these results,
 * so findMethods and retrieveBasicInfo must both have succeeded before it has any effect.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

public class asysAdmProcInvJava extends asysApiBase {
	private int                     m_op;             

	public String 					m_id = "";
	public String		            m_from = "staging";

	/**
	 * Results of findMethods and findMethodParms, which query a class by name rather than the
	 * stored definition.
	 */
	private asysParmResult  		m_findMethods;
	private asysParmResult			m_findParms;

	/**
	 * These five fields are filled from the reply of retrieveBasicInfo and sent as-is by
	 * updateBasicInfo, so callers usually retrieve, change fields and then update.
	 */
	public String					m_classname = "";
	public String					m_instancing = "";
	public String					m_container = "";
	public String					m_initmethod = "";
	public String					m_failrestart = "";
	
	/**
	 * Method list from retrieveBasicInfo and parameter list from retrieveMethodParms, both read
	 * from m_from.
	 */
	private asysParmResult			m_methods;
	private asysParmResult			m_parms;

	public asysAdmProcInvJava(asysConnectBase c) {
		setConnect(c);
	}

	public void setInfo(String id, String from)
	{
		m_id = id;	
		m_from = from;
	}
	
	public int findMethods(String classname)
	{
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMINVJ_FINDMETHODS);
		p.setValue("classname", classname);

		return xmit(t);
	}

	public int findMethodParms(String classname, String method, int idx)
	{
		m_op = 3;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMINVJ_FINDMETHODPARMS);
		p.setValue("classname", classname);
		p.setValue("method", method);
		p.setValue("index", Integer.toString(idx));

		return xmit(t);
	}

	public int retrieveBasicInfo()
	{
		m_op = 4;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMINVJ_GETBASICINFO);
		p.setValue("from", m_from);

		return xmit(t);
	}
	
	public int retrieveMethodParms(String method)
	{
		m_op = 5;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMINVJ_GETMETHODPARMS);
		p.setValue("from", m_from);
		p.setValue("method", method);

		return xmit(t);
	}
	
	/**
	 * The parameter names sent (inst, fail) differ from the ones read back in xmitResponse
	 * (instancing, failrestart); both are kept as they stand.
	 */
	public int updateBasicInfo()
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMINVJ_UPDBASICINFO);
		p.setValue("classname", m_classname);
		p.setValue("inst", m_instancing);
		p.setValue("container", m_container);
		p.setValue("initmethod", m_initmethod);
		p.setValue("fail", m_failrestart);

		return xmit(t);
	}

	public int addMethod(String method, String descr, String retType, String retDescr)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMINVJ_ADDMETHOD);
		p.setValue("method", method);
		p.setValue("descr", descr);
		p.setValue("rettype", retType);
		p.setValue("retDescr", retDescr);

		return xmit(t);
	}
	
	public int removeMethod(String method)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMINVJ_DELMETHOD);
		p.setValue("method", method);

		return xmit(t);
	}
	
	public int addMethodParm(String method, String parm, String parmType)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMINVJ_ADDMETHODPARM);
		p.setValue("method", method);
		p.setValue("parm", parm);
		p.setValue("parmt", parmType);

		return xmit(t);
	}
	
	public int removeMethodParm(String method, String parm)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMINVJ_DELMETHODPARM);
		p.setValue("method", method);
		p.setValue("parm", parm);

		return xmit(t);
	}
	
	/**
	 * After a successful move, the method's parameters are fetched again, so m_parms reflects the
	 * new order and m_op ends at 5. If the move fails, its code is returned and no refresh is
	 * made.
	 */
	public int moveMethodParm(String method, String parm, boolean up)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMINVJ_MOVEMETHODPARM);
		p.setValue("method", method);
		p.setValue("parm", parm);
		if (up) p.setValue("dir", "up");
		else    p.setValue("dir", "down");
			
		int ret = xmit(t);
		if (ret == 0) ret = retrieveMethodParms(method);
		
		return ret;
	}

	public int xmitResponse(asysTransact t)
	{
		// A failed reply records the error and leaves every stored result as it was.
		if (t.m_rCode != 0) {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else if (m_op == 1)
		{

		}
		else if (m_op == 2)
		{
			m_findMethods = (asysParmResult)t.m_data;
		}
		else if (m_op == 3)
		{
			m_findParms = (asysParmResult)t.m_data;
		}
		else if (m_op == 4)
		{
			// Basic info comes back in the reply's parameter table, while the method rows come
			// back as the reply data.
			asysParmHashtable p = (asysParmHashtable)t.m_parm;
			m_classname = p.getValue("classname");
			m_instancing = p.getValue("instancing");
			m_container = p.getValue("container");
			m_initmethod = p.getValue("initmethod");
			m_failrestart = p.getValue("failrestart");
			
			m_methods = (asysParmResult)t.m_data;
		}
		else if (m_op == 5)
		{
			m_parms = (asysParmResult)t.m_data;
		}

		return t.m_rCode;
	}
	
	public int getFindMethodCount()
	{
		return m_findMethods.count();
	}
	
	public String getFindMethodName(int idx)
	{
		asysParmVector r = m_findMethods.get(idx);
		return r.get(0);
	}
	
	public String getFindMethodReturn(int idx)
	{
		asysParmVector r = m_findMethods.get(idx);
		return r.get(1);
	}
	
	public String getFindMethodParmsig(int idx)
	{
		asysParmVector r = m_findMethods.get(idx);
		return r.get(2);
	}
	
	/**
	 * Row 0 of the parameter lookup holds the return type and each later row holds one parameter
	 * type. A reply of 3 rows therefore gives a count of 2, with types at rows 1 and 2.
	 */
	public int getFindParmCount()
	{
		return m_findParms.count() - 1;
	}
	
	public String getFindParmReturn()
	{
		asysParmVector r = m_findParms.get(0);
		return r.get(0);
	}
	
	/**
	 * idx is zero-based over parameters only, so it is shifted by one past the return-type row.
	 */
	public String getFindParmType(int idx)
	{
		asysParmVector r = m_findParms.get(idx + 1);
		return r.get(0);
	}
	
	public int getMethodCount()
	{
		return m_methods.count();
	}
	
	public String getMethodName(int idx)
	{
		asysParmVector r = m_methods.get(idx);
		return r.get(0);
	}
	
	public String getMethodDescr(int idx)
	{
		asysParmVector r = m_methods.get(idx);
		return r.get(1);
	}
	
	public String getMethodRetType(int idx)
	{
		asysParmVector r = m_methods.get(idx);
		return r.get(2);
	}
	
	public String getMethodRetDescr(int idx)
	{
		asysParmVector r = m_methods.get(idx);
		return r.get(3);
	}
	
	/**
	 * Method rows hold the name, description, return type, return description and parameter
	 * signature in columns 0 to 4.
	 */
	public String getMethodParmSig(int idx)
	{
		asysParmVector r = m_methods.get(idx);
		return r.get(4);
	}
	
	
	public int getParmCount()
	{
		return m_parms.count();
	}
	
	public String getParmName(int idx)
	{
		asysParmVector r = m_parms.get(idx);
		return r.get(0);
	}
	
	public String getParmType(int idx)
	{
		asysParmVector r = m_parms.get(idx);
		return r.get(1);
	}
	
	/**
	 * Removes from the findMethods result every method whose name is already among the process's
	 * methods, by name alone, so overloads with the same name are dropped together. Does nothing
	 * unless both lists are loaded.
	 */
	public void excludeKnownMethods()
	{
		if (m_methods == null) return;
		if (m_findMethods == null) return;
		
		int i=0;
		while (i<getFindMethodCount())
		{
			String mName = getFindMethodName(i);
			boolean found = false;
			
			int j=0;
			while (j<getMethodCount()) 
			{
				if (mName.equals(getMethodName(j))) 
				{
					// On removal the next entry shifts into slot i, so i is not advanced. With
					// found list [a, b, c] and known [b], the loop checks a, removes b, checks c
					// at index 1, then stops at count 2.
					m_findMethods.remove(i);
					found = true;
					break;
				}
				j++;	
			}
			
			if (!found) i++;
		}
	}
}
