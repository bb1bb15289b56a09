/*
 * Holds one field definition's attributes as strings and can ask a data engine for the list of
 * values of a field type. retrieveFieldTypeList marks the pending operation as 2 and sends a DATA
 * engine command carrying m_fieldTypeId through xmit. xmitResponse stores the returned result in
 * m_list when the return code is zero. getListCount and getListValue then read that stored result.
 */
package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

public class asysDataField extends asysApiBase
{
	public  String	m_fieldTypeId	= "";
	public  String	m_userColumn	= "";
	public  String	m_descr			= "";
	public  String	m_userSClass	= "";
	public  String	m_hasSubFields	= "";
	public  String	m_sqlType		= "";
	public  String	m_entryLength	= "";
	public  String	m_entryMask		= "";
	public  String	m_canSearch		= "";
	public  String	m_required		= "";
	public  String	m_listType		= "";
	public  String	m_hasDepth		= "";
	
	private int		m_op;
	/**
	 * Null until a successful field-list reply is stored, so getListCount and getListValue need
	 * retrieveFieldTypeList to have succeeded first.
	 */
	private asysParmResult	m_list = null;
	
	public asysDataField(asysConnectBase conn)
	{
		setConnect(conn);
	}
	public int retrieveFieldTypeList(String indexId)
	{
		// xmitResponse uses this code to decide that the reply data is a value list to keep.
		m_op = 2;
		asysTransact trans = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(trans, indexId, asysCmnd.DATA_GETFIELDLIST);
		p.setValue("fieldid", m_fieldTypeId);
		return xmit(trans);
	}
	public int xmitResponse(asysTransact trans)
	{
		if (trans.m_rCode != 0) {
			// On a non-zero return code the error is recorded and m_list keeps whatever it held
			// before.
			setLastError(trans.m_errMsg, trans.m_reason1, trans.m_reason2);
		}
		else if (m_op == 1) {
			
		}
		else if (m_op == 2) {
			m_list = (asysParmResult)trans.m_data;
		}
		return trans.m_rCode;
	}
	public int getListCount()
	{
		return m_list.count();
	}
	public String getListValue(int i)
	{
		asysParmVector pv = m_list.get(i);
		return pv.get(3);//field3 is list value
	}
	public String getField(String strName)
	{
		// Names must match exactly and in upper case, for example "LISTYPE" as written here; any
		// other name returns an empty string.
		if (strName.equals("FIELDTYPEID"))		return m_fieldTypeId;
		if (strName.equals("USERCOLUMN"))		return m_userColumn;
		if (strName.equals("DESCR"))			return m_descr;
		if (strName.equals("USERSCLASS"))		return m_userSClass;
		if (strName.equals("HASSUBFIELDS"))		return m_hasSubFields;
		if (strName.equals("SQLTYPE"))			return m_sqlType;
		if (strName.equals("ENTRYLENGTH"))		return m_entryLength;
		if (strName.equals("ENTRYMASK"))		return m_entryMask;
		if (strName.equals("CANSEARCH"))		return m_canSearch;
		if (strName.equals("REQUIRED"))			return m_required;
		if (strName.equals("LISTYPE"))			return m_listType;
		if (strName.equals("HASDEPTH"))			return m_hasDepth;
		return "";
	}
}
