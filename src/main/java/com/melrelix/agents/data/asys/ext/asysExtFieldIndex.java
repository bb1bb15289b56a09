/*
 * Default field-index validation hook; validate accepts every value, leaving value and err
 * untouched.
 */
package com.melrelix.agents.data.asys.ext;

public class asysExtFieldIndex 
{
	protected Object m_userInst = null;
	
	public boolean validate(String indexId,  String table, String col, String FieldTypeId,int sqlType,int entryLength, String mask, int canSearch, int required, StringBuffer value, StringBuffer err)
	{
		return true;
	}
}
