/*
 * Reads one element class, whose header fields are filled by asysUsrEClassColl, while
 * retrieveAttrs asks the engine named in m_engine for the class's attributes. retrieveAttrs sets
 * m_op to 1 and sends the class id under "eclassid". Given the reply, xmitResponse pushes each
 * row's name and value onto two parallel vectors, so index i in m_attrs pairs with index i in
 * m_attrVals. The getters and findAttrValue read those vectors, and getField maps upper-case names
 * onto the header fields.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

/**
 * Element classification class.
 * 
 * This object serves as a reader, both of a class as well
 * as the class (metadata attribute) fields associated with
 * an xml element.
 */
public class asysUsrEClass extends asysApiBase
{
	
	private int m_op;  
	// data
	public String m_engine;
	public String m_eClassId;
	public String m_descr;
	public String m_internalContainer;
	public String m_externalContainer;
	public String m_dynamicContainer;
	public String m_userSClass;
	public java.util.Vector m_attrs;
	public java.util.Vector m_attrVals;
	
	public asysUsrEClass(asysConnectBase connect)
	{
		m_engine = "";
		m_eClassId = "";
		m_descr = "";
		// The container fields start as the string "0" until a result row supplies them.
		m_internalContainer = "0";
		m_externalContainer = "0";
		m_dynamicContainer = "0";
		m_userSClass = "";
		m_attrs = new java.util.Vector();
		m_attrVals = new java.util.Vector();
		setConnect(connect);
	}

	/**
	 * Retrieve attributes for an element class on the given engine.
	 */
	public int retrieveAttrs(String eClassId, String engine)
	{
		// Both values are stored first, so this call and any later call to the no-argument
		// overload use them.
		m_eClassId = eClassId;
		m_engine = engine;
		return(retrieveAttrs());
	}
	
	/**
	 * Retrieve attributes for the eclass
	 */
	public int retrieveAttrs()
	{
		m_op = 1;  // read attrs
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");  // data
		asysParmHashtable ec = createParm(trn,m_engine,asysCmnd.NATIVE_USR_GETECLASSATTRS); // read eclass attributes
		ec.setValue("eclassid",m_eClassId);
		return(xmit(trn));
	}

	/**
	 * Handle the transaction response
	 */ 
	public int xmitResponse(asysTransact msg)
	{
		if (msg.m_rCode != 0)
		{
			setLastError(msg.m_errMsg,msg.m_reason1,msg.m_reason2);	
		}
		else if (m_op == 1)
		{
			asysParmResult result = (asysParmResult)msg.m_data;
			int er = 0;
	        asysParmVector row;
			while (er < result.count()) 
	        {
	            // Column 2 is the attribute name and column 3 its value. Both are appended to
	            // whatever the vectors already hold.
	            row = result.get(er);
	            m_attrs.addElement(row.get(2));
	            m_attrVals.addElement(row.get(3));
	            er++;
	        }
		}
		return(msg.m_rCode);
	}
	
	public int getAttrCount()
	{
		return(m_attrs.size());	
	}
	
	public String getAttr(int i)
	{
		String ret = "";
		// An index outside the list gives an empty string, not an exception.
		if (m_attrs.size() > i && i >= 0)
		{
			ret = (String)m_attrs.elementAt(i);
		}
		return(ret);
	}
	
	public String getAttrValue(int i)
	{
		String ret = "";
		if (m_attrVals.size() > i && i >= 0)
		{
			ret = (String)m_attrVals.elementAt(i);
		}
		return(ret);
	}
	
	/**
	 * Locate the value that matches the attr argument
	 */
	public String findAttrValue(String attr)
	{
		// The name match ignores case, the first match wins, and an unknown name yields an empty
		// string.
		String ret = "";
		String attrName;
		for (int i=0; i < m_attrs.size(); i++)
		{
			attrName = (String)m_attrs.elementAt(i);
			if (attrName.equalsIgnoreCase(attr))
			{
				ret = (String)m_attrVals.elementAt(i);
				break;
			}
		}
		return(ret);
	}
	
	/**
	 * Get field value
	 */
	public String getField(String fname)
	{
		// The lookup is case-sensitive, and an unknown name returns an empty string.
		String ret = "";
		if (fname.equals("ECLASSID"))
		{
			ret = m_eClassId;
		}
		else if (fname.equals("DESCR"))
		{
			ret = m_descr;
		}
		else if (fname.equals("ICONTAINER"))
		{
			ret = m_internalContainer;
		}
		else if (fname.equals("ECONTAINER"))
		{
			ret = m_externalContainer;
		}
		else if (fname.equals("DCONTAINER"))
		{
			ret = m_dynamicContainer;
		}
		else if (fname.equals("USERSCLASS"))
		{
			ret = m_userSClass;
		}
		return(ret);
	}

}
