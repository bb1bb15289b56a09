package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

/**
 * XML element classes (efields) collection class.
 */
public class asysUsrEClassColl extends asysApiBase
{
    public String m_engine;
	private int m_op;
	
	// data
	public java.util.Vector m_eclasses;  // vector of asysUsrEClass objects
	
	public asysUsrEClassColl(asysConnectBase connect, boolean _saveOrg)
	{
		m_eclasses = new java.util.Vector();
		m_engine = "";
		setConnect(connect);
		m_saveOrg = _saveOrg;
	}
	
	/**
	 * Retrieve a list of element classes
	 */
	public int retrieve(String engine)
	{
		// m_engine is recorded so every class built from the reply carries the engine it came
		// from.
		m_op = 1;
		m_engine = engine;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");  // data
		createParm(trn,engine,asysCmnd.NATIVE_USR_GETECLASSES);
		return(xmit(trn));
	}



	public int xmitResponse(asysTransact msg)
	{
		if (msg.m_rCode != 0)
		{
			setLastError(msg.m_errMsg,msg.m_reason1,msg.m_reason2);	
		}
		else if (m_op == 1)  // efield classes
		{
			asysParmResult result = (asysParmResult)msg.m_data;
			int er = 0;
            asysParmVector row;
            asysUsrEClass obj;
			while (er < result.count()) 
	        {
	            row = result.get(er);
	            obj = new asysUsrEClass(getConnect());
	            obj.m_engine = m_engine;
	            // Columns 2 to 7 map in order to id, description, the internal, external and
	            // dynamic container flags, and user class.
	            obj.m_eClassId = row.get(2);
	            obj.m_descr = row.get(3); 
	            obj.m_internalContainer = row.get(4);
	            obj.m_externalContainer = row.get(5);
	            obj.m_dynamicContainer = row.get(6);
	            obj.m_userSClass = row.get(7);
	            m_eclasses.addElement(obj);
	            er++;
	        }
		}		
		// The raw response is saved whatever the return code.
		if (m_saveOrg)
		{
			m_xmlData = msg.m_orgData;
		}
		return(msg.m_rCode);
	}
	
	
	/**
	 * Locate the asysUsrEClass object that matches the eclassID
	 * argument
	 */
	public asysUsrEClass findEClass(String eclassID)
	{
		asysUsrEClass ret = null;
		for (int i=0; i < m_eclasses.size(); i++)
		{
			ret = (asysUsrEClass)m_eclasses.elementAt(i);
			// Exact, case-sensitive match; returns null when there is none.
			if (ret.m_eClassId.equals(eclassID))
			{
				break;
			}
			else
			{
				ret = null;
			}
		}
		return(ret);
	}
	
	/**
	 * Use the eid argument to find the eclass for an xml element.
	 * Note that the eid argument must not have the trailing "::".
	 */
	public asysUsrEClass findEClassForElement(String eid)
	{
		asysUsrEClass ec = null;
		// Takes the text after the last "::". For "a::b::C" the id is "C". With no "::" at all,
		// pos is -1 and the whole string is used. A trailing "::" would leave an empty id.
		int pos  = eid.lastIndexOf("::");
		String id = (pos < 0) ? eid : eid.substring(pos+2,eid.length());
		ec = findEClass(id);
		return(ec);
	}
	
	// xcoll overrides
	public int getCollCount()
	{
		return(m_eclasses.size());
	}

	public asysApiBase getCollObject(int i)
	{
		// An index out of range returns null.
		if (i < 0 || i >= m_eclasses.size())
			return(null);
		return((asysApiBase)m_eclasses.elementAt(i));
	}
	
}
