package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;

/**
	Process definition activity.
 * 
 */
public class asysWMProcDefAct extends asysApiBase
{
    // private data
    private int actIndex;

    // public data -- all are String format
	public String m_defId;			// process-definition Id
    /**
     * All fields start as empty strings; this class has no getField.
     */
    public String m_id;				// activity id
    public String m_descr;			// activity description
    public String m_handlerType;	// activity handler type
    public String m_handler;		// activity handler specification

    /** Constructor */
    public asysWMProcDefAct()
    {
		// Unlike the other API classes, it never calls setConnect.
		m_defId = "";
		m_id = "";
		m_descr = "";
		m_handlerType = "";
		m_handler = "";
    }
}
