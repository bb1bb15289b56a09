package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;

/**
* asysWMProcDefAct class provides support for activity definitions
**/

public class asysWMProcDefAct extends asysApiBase
{

	/**
	 * These values are filled in by asysWMProcDef from activity rows and are not loaded by this
	 * class itself.
	 */
	public		String			m_defId = "";				// process definition id
	public		String			m_id = "";					// activity definition id
	public		String			m_descr = "";				// activity description
	public		String			m_handlerType = "";			// handler type
	public		String			m_handler = "";				// handler value

	private 	int				m_op;						// internal operation

}
