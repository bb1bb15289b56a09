/*
 * Fetches the content classes of an engine as one DATA engine command and turns each result row
 * into an asysUsrCClass that shares this object's connection. retrieve sets m_op to 1 before
 * sending so that xmitResponse knows to parse rows. The resulting objects go into m_classes, which
 * findCClass and the indexed collection accessors then read.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

/**
 * Class that reads a collection of content classes
 */
public class asysUsrCClassColl extends asysApiBase
{
	private int m_op;
	
	// data
	public java.util.Vector m_classes;  // vector of asysUsrCClass objects
	
	public asysUsrCClassColl(asysConnectBase connect, boolean _saveOrg)
	{
		m_classes = new java.util.Vector();
		setConnect(connect);
		// When true, xmitResponse copies the raw response data into m_xmlData.
		m_saveOrg = _saveOrg;
	}
	
	public int retrieve(String engine)
	{
		m_op = 1;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");  // data
		createParm(trn,engine,asysCmnd.NATIVE_USR_GETCONTENTCLASSES);
		return(xmit(trn));
	}



	public int xmitResponse(asysTransact msg)
	{
		if (msg.m_rCode != 0)
		{
			setLastError(msg.m_errMsg,msg.m_reason1,msg.m_reason2);	
		}
		else if (m_op == 1)  // content classes
		{
			asysParmResult result = (asysParmResult)msg.m_data;
			int er = 0;
            asysParmVector row;
            asysUsrCClass obj;
			while (er < result.count()) 
	        {
	            // Columns 2, 3 and 4 hold the class id, the description and the m_userSClass
	            // value. Each new object is appended to whatever m_classes already holds.
	            row = result.get(er);
	            obj = new asysUsrCClass(getConnect());
	            obj.m_contentClassId = row.get(2);
	            obj.m_descr = row.get(3); 
	            obj.m_userSClass = row.get(4);
	            m_classes.addElement(obj);
	            er++;
	        }
		}		
		// This check sits outside the return-code chain, so the raw data is kept on an error too.
		if (m_saveOrg)
		{
			m_xmlData = msg.m_orgData;
		}
		return(msg.m_rCode);
	}

	
	/**
	 * Locate the asysUsrCClass object that matches the argument
	 */
	public asysUsrCClass findCClass(String cclassID)
	{
		asysUsrCClass ret = null;
		// Uses an exact, case-sensitive id match and returns the first hit. It returns null when
		// nothing matches or the list is empty.
		for (int i=0; i < m_classes.size(); i++)
		{
			ret = (asysUsrCClass)m_classes.elementAt(i);
			if (ret.m_contentClassId.equals(cclassID))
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
		
	// xcoll overrides
	public int getCollCount()
	{
		return(m_classes.size());
	}

	public asysApiBase getCollObject(int i)
	{
		// An out-of-range index gives null instead of an exception.
		if (i < 0 || i >= m_classes.size())
			return(null);
		return((asysApiBase)m_classes.elementAt(i));
	}
	
}
