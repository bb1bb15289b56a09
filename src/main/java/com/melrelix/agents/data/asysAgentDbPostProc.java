/*
 * Base class for data-agent post-processors. initialize and setKernal store the id, pool name,
 * shared definitions and kernel. The transaction and status hooks do nothing until a subclass
 * overrides them, and addPostProcInfo fills an admin listing row from the shared definitions.
 */
package com.melrelix.agents.data;

import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;

import java.util.Hashtable;
import java.util.Vector;

public class asysAgentDbPostProc {

	public asysAgentDbKernal			m_kernal;

	public Vector						m_engines = new Vector ();
	public String						m_ourId = "";
	public String						m_mainPool = "";
	public asysEngines					m_shEngineDefs;

	public void initialize (String id, String mainPool, asysEngines engs, Object mainCon) {

		m_ourId = id;
		m_mainPool = mainPool;
		m_shEngineDefs = engs;
	}

	public void setKernal (asysAgentDbKernal k) {
		m_kernal = k;
	}

	public void startParms (String name, Hashtable attrs) {}
	
	public void handleTrans (asysTransState ts) {}

	public void postProcessTrans (asysTransState ts) {}

	public asysParmBase handleStatus (asysParmBase priv) {

		return null;
	}

	/**
	 * Fills row with the id and description, a class label, the class admin module, the class id
	 * and an icon that defaults to postproc.gif. Without definitions or a matching post-processor,
	 * the row is a fixed four-value row.
	 */
	public void addPostProcInfo (asysParmVector row) {

		if (m_shEngineDefs == null) {
			row.setValues (m_ourId, "---", "From config file", "");
		} else {
			asysEngines.PostProc me = m_shEngineDefs.getPostProc (m_ourId);
			if (me == null) {
				row.setValues (m_ourId, "---", "From config file", "");
			} else {
				row.setValues (m_ourId, me.m_Descr);

				//
				// post-processor class data
				//

				row.add ("class=" + me.m_PostProcClassId);
				asysEngines.PostProcClass pc = m_shEngineDefs.getPostProcClass (me.m_PostProcClassId);
				// A missing class leaves the admin module empty, as with the icon below.
				if (pc != null) {
					row.add (pc.m_AdminModule);
				} else {
					row.add ("");
				}

				//
				// post-processor class and icon
				//

				row.add (me.m_PostProcClassId);
				asysEngines.PostProcClass ppc = m_shEngineDefs.getPostProcClass (me.m_PostProcClassId);
				if (ppc != null) {
					row.add (ppc.getAttr ("icon", "postproc.gif"));
				} else {
					row.add ("");
				}

			}
		}
	}
}
