package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;

public class asysWMProcDefField extends asysApiBase
{
    // private data
    private int fieldIndex;

    // public data -- all are String format
	public String m_defId;			// process-definition Id
    /**
     * The type field is read back under the key FIELDTYPE.
     */
    public String m_id;				// ProcDefField name
    public String m_descr;			// ProcDefField description
    public String m_type;
    public String m_entryLength;
    public String m_sqlType;
    public String m_required;
    public String m_listType;

    /** Constructor */
    public asysWMProcDefField()
    {
        super();
        m_defId = "";
		m_id = "";
		m_descr = "";
		m_type = "";
		m_entryLength = "";
		m_sqlType = "";
		m_required = "";
		m_listType = "";
    }

	/** Return value of a specified field name */
	public String getField(String name)
	{
		// m_defId and m_listType have no key here, so asking for them returns an empty string.
		if (name.equals("ID"))
			return m_id;
		if (name.equals("DESCR"))
			return m_descr;
		if (name.equals("FIELDTYPE"))
			return m_type;
		if (name.equals("ENTRYLENGTH"))
			return m_entryLength;
		if (name.equals("SQLTYPE"))
			return m_sqlType;
		if (name.equals("REQUIRED"))
			return m_required;
		// Unknown names give an empty string, and a null name throws NullPointerException.
		return "";
	}
}
