/*
 * Describes one index of a data engine and runs searches against it. Callers set criteria with
 * addSearchField, result columns with addResultField and, for list requests, extra ordering with
 * addOrderByField. They then call find or an open overload, each of which sends a DATA_INDEXSEARCH
 * engine command built from those settings, with the search fields as the transaction data.
 * xmitResponse closes any earlier asysDataResult and builds a new one from the reply, which
 * getResults returns. find sends islist "0", while open sends "1" plus any extra order-by and, in
 * one overload, a folder scope.
 */
package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysDataIndex extends asysApiBase
{
	/**
	 * These are compared as strings against m_indexType; the ELEMENTTYPE values below are likewise
	 * compared against m_elementType.
	 */
	public static final String INDEXTYPE_SYSTEM = "0";
	public static final String INDEXTYPE_USER_READWRITE = "1";
	public static final String INDEXTYPE_USER_READONLY = "2";

	public static final String ELEMENTTYPE_INTERNAL = "1";
	public static final String ELEMENTTYPE_EXTERNAL = "2";
	public static final String ELEMENTTYPE_MIXED = "3";
	
	public  String	m_indexId		= "";
	public  String	m_fullId		= "";
	public  String	m_descr			= "";
	public  String	m_userSClass	= "";
	public  String	m_engineId		= "";
	public  String	m_hasElements	= "";
	public  String	m_hasDuplicates	= "";
	public  String	m_elementType	= "";  //1 or 2 or 3, Pls use constants defined above to judge
	public  String	m_status		= "";
	public  String	m_indexType		= "";  //0 or 1 or 2, Pls use constants defined above to judge

	private int					m_op;
	/**
	 * The value -1 means no override; a positive value set through setMaxRows replaces the max
	 * argument of find and open.
	 */
	private int					m_maxRows = -1;
	/**
	 * Sent as the transaction data, so criteria stay in effect across calls until
	 * clearSearchFields empties them.
	 */
	public  asysParmList		m_searchFields	= new asysParmList();
	public  Vector				m_resFields		= new Vector();
	public	asysDataResult		m_result		= null;
	/**
	 * Maps a field name to "ASC" or "DESC". Adding the same field again replaces its direction,
	 * and Hashtable enumeration does not follow insertion order.
	 */
	public  Hashtable			m_orderByFields	= new Hashtable();
	
	public asysDataIndex(asysConnectBase conn)
	{
		setConnect(conn);
	}
	
	public void setMaxRows(int maxRows)
	{
		m_maxRows = maxRows;
	}
	public int find(int max, String access, String orderBy)
	{
		m_op = 1;
		asysTransact trans = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(trans, m_engineId, asysCmnd.DATA_INDEXSEARCH);
		p.setValue("indexid", m_indexId);
		// This value is overwritten below when m_maxRows is positive.
		p.setValue("maxrows", Integer.toString(max));
		p.setValue("access", access);
		p.setValue("orderby", orderBy);
		p.setValue("collist", makeColList());
		p.setValue("islist", "0");//0 for search

		// For example, find(100, ...) after setMaxRows(50) sends maxrows "50", while with
		// m_maxRows at -1 or 0 it sends "100".
		if (m_maxRows > 0)
			p.setValue("maxrows", Integer.toString(m_maxRows));

		trans.m_data = m_searchFields;
		return xmit(trans);
	}
	public int open(int max, String access, String orderBy)
	{
		m_op = 1;
		asysTransact trans = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(trans, m_engineId, asysCmnd.DATA_INDEXSEARCH);
		p.setValue("indexid", m_indexId);
		p.setValue("maxrows", Integer.toString(max));
		p.setValue("access", access);
		p.setValue("orderby", orderBy);
		p.setValue("collist", makeColList());
		p.setValue("islist", "1");//1 for list
		//add additional orderby
		StringBuffer orderBySb=new StringBuffer("EXTRA_ORDERBY");
		if(m_orderByFields.size() > 0)
		{
			Enumeration em=m_orderByFields.keys();
			while(em.hasMoreElements())
			{
				String strKey=(String)em.nextElement();
				orderBySb.append(",");
				orderBySb.append(strKey);
				orderBySb.append(":");
				orderBySb.append((String)m_orderByFields.get(strKey));
			}
			p.setValue("extra_orderby", orderBySb.toString());
		}
		if (m_maxRows > 0)
			p.setValue("maxrows", Integer.toString(m_maxRows));

		trans.m_data = m_searchFields;
		return xmit(trans);
	}
	/**
	 * Same request as the three-argument open, plus a folder id and an includesub flag of "1" or
	 * "0".
	 */
	public int open(int max, String access, String orderBy, String folderId, boolean bIncludeSubFolder)
	{
		m_op = 1;
		asysTransact trans = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(trans, m_engineId, asysCmnd.DATA_INDEXSEARCH);
		p.setValue("indexid", m_indexId);
		p.setValue("maxrows", Integer.toString(max));
		p.setValue("access", access);
		p.setValue("orderby", orderBy);
		p.setValue("folderid", folderId);
		if (bIncludeSubFolder)
		  p.setValue("includesub", "1");
		else
		  p.setValue("includesub", "0");
		p.setValue("collist", makeColList());
		p.setValue("islist", "1");//1 for list
		//add additional orderby
		StringBuffer orderBySb=new StringBuffer("EXTRA_ORDERBY");
		if(m_orderByFields.size() > 0)
		{
			Enumeration em=m_orderByFields.keys();
			while(em.hasMoreElements())
			{
				String strKey=(String)em.nextElement();
				orderBySb.append(",");
				orderBySb.append(strKey);
				orderBySb.append(":");
				orderBySb.append((String)m_orderByFields.get(strKey));
			}
			p.setValue("extra_orderby", orderBySb.toString());
		}
		if (m_maxRows > 0)
			p.setValue("maxrows", Integer.toString(m_maxRows));

		trans.m_data = m_searchFields;
		return xmit(trans);
	}

	public asysDataResult getResults()
	{
		return m_result;
	}
	/*
	 * Judge if this is recycle bin of current data engine
	 */
	public boolean isRecycleBin()
	{
		// True only when the index id is exactly the engine id followed by "_RB"; for example,
		// engine "E1" with index "E1_RB".
		String recycleBinID=m_engineId + "_RB";
		if(m_indexId.equals(recycleBinID))
			return true;
		else
			return false;
	}
	public int xmitResponse(asysTransact trans)
	{
		if (trans.m_rCode != 0) {
			setLastError(trans.m_errMsg, trans.m_reason1, trans.m_reason2);
		}
		else if (m_op == 1) {
			// The previous result is closed before being replaced, including a result a caller
			// obtained earlier from getResults.
			if (m_result != null) {
				m_result.close();
			}
			m_result = new asysDataResult(getConnect());
			m_result.setResultInfo(trans, m_engineId);
			// The result receives m_maxRows rather than the max argument, so it is -1 unless
			// setMaxRows was called.
			m_result.m_maxRequested = m_maxRows;
		}
		return trans.m_rCode;
	}
	public void clearSearchFields()
	{
		m_searchFields.clear();
	}
	public void addSearchField(asysParmField fld)
	{
		m_searchFields.add(fld);
	}
	public void addSearchField(String index, String col, String colOper, String value, String oper)
	{
		asysParmField fld = new asysParmField(index, col, colOper, value, oper);
		m_searchFields.add(fld);
	}
	public void clearResultFields()
	{
		m_resFields.removeAllElements();
	}
	public void addResultField(String fld)
	{
		m_resFields.addElement(fld);
	}
	public void addOrderByField(String fld,boolean asc)
	{
		if(asc)
			m_orderByFields.put(fld, "ASC");
		else
			m_orderByFields.put(fld, "DESC");
	}
	public void clearOrderByFields()
	{
		m_orderByFields.clear();
	}
	public String getField(String strName)
	{
		// Names must match exactly and in upper case; any other name returns an empty string.
		if (strName.equals("INDEXID"))	  		return m_indexId;
		if (strName.equals("FULLID"))	  		return m_fullId;
		if (strName.equals("DESCR"))	  		return m_descr;
		if (strName.equals("USERSCLASS"))  		return m_userSClass;
		if (strName.equals("ENGINEID"))			return m_engineId;
		if (strName.equals("HASELEMENTS"))		return m_hasElements;
		if (strName.equals("HASDUPLICATES"))	return m_hasDuplicates;
		if (strName.equals("ELEMENTTYPE"))		return m_elementType;
		if (strName.equals("STATUS"))			return m_status;
		return "";
	}
	private String makeColList()
	{
		// Joins result field names with ";"; for example, A, B, C give "A;B;C", and an empty list
		// gives an empty string.
		StringBuffer ret = new StringBuffer();
		for (int i=0;i<m_resFields.size();i++) {
			if (ret.length() == 0) {
				ret.append((String)m_resFields.elementAt(i));
			}
			else {
				ret.append(";" + (String)m_resFields.elementAt(i));
			}
		}
		return ret.toString();
	}
}
