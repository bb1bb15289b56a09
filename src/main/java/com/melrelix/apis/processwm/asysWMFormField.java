package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
* asysWMFormField class provides support for process form fields
*
* Methods:
*          retrieveFieldValues: retrieve list field values
*          getListCount: return the number of list field values
*          getListValue: return list field value
*
* Special Properties:
*          FORMCTRL_EDIT: edit control type
*          FORMCTRL_PLAIN: plain control type
*          FORMSRC_FIELD: field source type
*          LIST_NONE: field list type none
*          LIST_OPTIONAL: field list type optional
*          SRCPROC_DESCRIPTION: process static description
**/

public class asysWMFormField extends asysApiBase
{
	// form control types
	public static final String FORMCTRL_EDIT = "1";
	public static final String FORMCTRL_PLAIN = "2";
	public static final String FORMCTRL_HTML = "3";
	public static final String FORMCTRL_INSTR = "4";

	// form source types
	public static final String FORMSRC_FIELD = "1";
	public static final String FORMSRC_PROCEESS = "2";
	public static final String FORMSRC_PLAIN = "3";
	public static final String FORMSRC_INSTR = "4";

	// filed list types
	public static final String LIST_NONE = "0";
	public static final String LIST_OPTIONAL = "1";
	public static final String LIST_REQUIRED = "2";

	// form process source types
	public static final String SRCPROC_DESCRIPTION = "1";
	public static final String SRCPROC_PRIORITY = "2";
	public static final String SRCPROC_PROCSTART = "3";
	public static final String SRCPROC_ACTINSTID = "4";
	public static final String SRCPROC_FULLPROCINSTID = "5";
	public static final String SRCPROC_ACTCLASSID = "6";
	public static final String SRCPROC_HANDLER = "7";
	public static final String SRCPROC_WORKCREATE = "8";
	public static final String SRCPROC_WORKREADY = "9";
	public static final String SRCPROC_WORKRESERVE = "10";
	public static final String SRCPROC_RESERVEID = "11";
	public static final String SRCPROC_DEFID = "12";
	public static final String SRCPROC_DEFREV = "13";

	/**
	 * These fields start as null, unlike most fields in this package, until the caller assigns
	 * them.
	 */
	public		String			m_label;						// field label
	public		String			m_ctrl;							// control id
	public		String			m_src;							// source
	public		String			m_srcType;						// source type
	public		String			m_fldType;						// field type
	public		String			m_fldLength;					// field length
	public		String			m_fldSqlType;					// field sql type
	public		String			m_fldRequired;					// field required
	public		String			m_fldListType;					// field list type

	private		Vector			m_listValues = new Vector();	// field list values

	private		int				m_op;							// internal operation

	/**
	* @param c asysConnectBase
	**/

	public asysWMFormField(asysConnectBase c)
	{
		setConnect(c);
	}

	/**
	* retrieve list field values
	*
	* @param defId String process definition id
	* @param fieldTypeId String field id
	* @return integer return code
	**/
	public int retrieveFieldValues(String defId, String fieldTypeId)
	{
		asysParmHashtable p;

		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		p = createParm(t, defId, asysCmnd.PROCESS_USR_GETPROCFIELDLIST);
		p.setValue("fieldid", fieldTypeId);
		return xmit(t);
	}

	/**
	* process response
	*
	* @param t asysTransact
	* @return integer return code
	**/

	public int xmitResponse(asysTransact t)
	{
		asysParmResult res;
		asysParmVector row;
		int i;

		if(t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else
		{
			if(m_op == 1)
			{
				res = (asysParmResult) t.m_data;
				// Cleared only on success, so a failed retrieval keeps the previous values.
				m_listValues.clear();
				for(i = 0; i < res.count(); i++)
				{
					row = res.get(i);
					// Only column 0 of each row is kept as a list value.
					m_listValues.addElement(row.get(0));
				}
			}
		}
		return t.m_rCode;
	}

	/**
	* retrieve the number of list field values
	*
	* @return integer field list values count
	**/

	public int getListCount()
	{
		return m_listValues.size();
	}

	/**
	* retrieve field list value
	*
	* @param idx integer index
	* @return String field list value
	**/
	public String getListValue(int idx)
	{
		// Unlike the other indexed getters, an index out of range throws
		// ArrayIndexOutOfBoundsException instead of returning null.
		return (String) m_listValues.elementAt(idx);
	}

}
