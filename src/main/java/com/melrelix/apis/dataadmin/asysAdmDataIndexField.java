/*
 * Holds one index member field, with every value kept as a string. xmitResponse records the error
 * details when the reply code is non-zero and returns that code; otherwise it changes nothing.
 */
package com.melrelix.apis.dataadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;

/**
 * @brief APIs to administer Query Index members.
 */
public class asysAdmDataIndexField extends asysApiBase
{
	private int				m_op;

	public String 		m_indexId = "";
	public String		m_id = "";
	public String		m_map = "";
	public String		m_descr = "";
	public String		m_order = "";
	public String		m_size = "";
	public String		m_type = "";
	public String		m_mask = "";
	public String 		m_searchValidationModule = "";

	public asysAdmDataIndexField(asysConnectBase c)
	{
		setConnect(c);
	}

	public int xmitResponse(asysTransact t)
	{
		if(t.m_rCode != 0){
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}else
		if(m_op==1){
		}
		return t.m_rCode;
	}

	/**
	 * Returns an empty string for any name.
	 */
	public String getField(String fname) { return ""; }
}
