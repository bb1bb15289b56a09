/*
 * Fetches the allowed values for one start-form field and keeps them for indexed reads. The caller
 * sets m_defId and m_fldType, then calls retrieveFieldValues, which sends a PROCESS field-list
 * request. xmitResponse handles the reply by copying the first column of each result row into
 * m_listValues, which getListCount and getListValue then read.
 */
package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysWMStartFormField extends asysApiBase
{
	private int m_op;
	private Vector m_listValues = new Vector();

	public static final String FORMCTRL_EDIT = "1";
	public static final String FORMCTRL_HTML = "3";
	public static final String FORMCTRL_INSTR = "4";

	public static final String FORMSRC_FIELD ="1";
	public static final String FORMSRC_PROCEESS ="2";
	public static final String FORMSRC_PLAIN = "3";
	public static final String FORMSRC_INSTR ="4";

	public static final String SRCPROC_DESCRIPTION = "1";
	public static final String SRCPROC_PRIORITY = "2";

	public static final String LIST_NONE ="0";
	public static final String LIST_OPTIONAL ="1";
	public static final String LIST_REQUIRED ="2";

	public String m_defId;

	public asysWMStartFormField(asysConnectBase connect)
	{
		setConnect(connect);
	}

	public String m_label;
	public String m_ctrl;
	public String m_src;
	public String m_srcType;
	public String m_fldType;
	public String m_fldLength;
	public String m_fldSqlType;
	public String m_fldRequired;
	public String m_fldListType;

	public int retrieveFieldValues()
	{
		// Marks the pending request so that xmitResponse parses a value list; m_defId keys the
		// request and m_fldType goes out as the field id, so both must be set first.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_defId, asysCmnd.PROCESS_USR_GETPROCFIELDLIST);
		p.setValue("fieldid", m_fldType);
		int rc = xmit(t);
		return rc;
	}

	public int xmitResponse(asysTransact t)
	{
		if (t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else
		{
			if (m_op ==1)
			{
				asysParmResult res = (asysParmResult) t.m_data;
				// The list is cleared only on success, so a failed reply keeps the values from the
				// previous call, and a repeat call does not append duplicates.
				m_listValues.clear();
				for (int i = 0; i < res.count(); i++)
				{
					asysParmVector row = res.get(i);
					m_listValues.addElement(row.get(0));
				}
			}
		}
		return t.m_rCode;
	}
	public int getListCount()
	{
		return m_listValues.size();
	}
	/**
	 * An index outside 0..getListCount()-1 is not checked, so Vector.elementAt throws
	 * ArrayIndexOutOfBoundsException instead of returning null.
	 */
	public String getListValue(int idx) {
		return (String) m_listValues.elementAt(idx);
	}

}
