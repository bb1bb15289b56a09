package com.melrelix.agents.data.asys.ext;

/**
 * This class is just a simple example to explain how do you use a extend class
 * specific to asys agent without recompiling whole agent. Default implementation
 * will do nothing for following validation. You may overloaded these methods
 * from extend class while you need to. 
 */

public class asysExtFieldSearch 
{
	protected Object m_userInst = null;
	
	/**
	 * Returning true accepts the search value unchanged; an override can edit value and signal
	 * that with false, which may not suit compound values such as AND/OR or IN.
	 */
	public boolean validate(String indexId,  String table, String col, String FieldTypeId,int sqlType,int entryLength, String mask, int canSearch, int required, StringBuffer value, StringBuffer err)
	{
		/**
		 *  Please be aware of value validation. You should return FALSE 
		 *  when you want to overwrite original value. But this may invalidate 
		 *  in case of AND/OR, or IN which value is StringBuffer, vector or Ranges.
		 */
		return true;
	}
}
