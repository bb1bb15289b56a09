package com.melrelix.agents.process.subproc;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.dbDynamic;
import com.melrelix.agents.process.modelBase;
import com.melrelix.agents.process.transInternalProc;
import com.melrelix.agents.process.worker;
import com.melrelix.agents.process.workerContext;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

import java.util.Enumeration;

/**
 * This implementation of a worker starts a sub-process for a work item of an internal
 * sub-process handler ("<processor>.<process>"): the activity is reserved, an instance of the
 * process is created from the activity's input parameters, and the parent/child link is written
 * to the "<processor>_sub" tracking table.  internalComplete finishes the parent activity when
 * the child ends; it locks on this object, so a link is always written before its child's state
 * change is handled.
 */

public class internalWork implements worker
	{
	private asysAgentProcess	m_env;
	private String				m_id = "";
	private asysPlainCounter	m_counts = new asysPlainCounter();

	private asysParmHashtable	m_parmMap;
	private asysParmList		m_outParms;

	public internalWork()
		{
		// Registered at zero so the status list shows the counter before the first item arrives.
		m_counts.update("Total work items", 0);
		}

	/**
	 * Set the processor id: the creator of the sub-processes and the prefix of the tracking table.
	 */

	public void setId(String id)
		{
		m_id = id;
		}

	/***********************************************************************
	 *
	 *  worker implementation
	 *
	 ***********************************************************************/

	public void setModel(asysAgent env, modelBase prod)
		{
		m_env = (asysAgentProcess)env;
		}

	public void threadStart()
		{
		}

	public void threadStop()
		{
		}

	public void setParmMap(asysParmHashtable parmMap, asysParmList outParms)
		{
		m_parmMap = parmMap;
		m_outParms = outParms;
		}

	public void setAttachments(asysParmResult attachments)
		{
		}

	public void setAllData(asysParmHashtable data)
		{
		}

	public void handleStatus(asysTransact t)
		{
		asysParmList		l = new asysParmList();

		m_counts.makeList(l);
		t.m_data = l;
		m_env.respond(t);
		}

	public boolean processWork(workerContext ctx, String procDesc, String startTime, String actInstId,
	                           String procInstId, String actClassId, String handler, String pri,
	                           String createTime, String readyTime, String procDef, String procRev)
		{
		m_counts.update("Total work items", 1);

		// The child definition is everything after the first dot, e.g. handler "P1.ORDER" gives
		// "ORDER"; with no dot the whole handler is used.
		int pos = handler.indexOf(".");
		String childDef = handler.substring(pos + 1, handler.length());

		pos = procInstId.lastIndexOf(":");
		// Only the part after the last colon is used, e.g. "A:B:42" gives "42"; with no colon the
		// whole id is kept.
		String shortId = procInstId.substring(pos + 1, procInstId.length());

		// Get input parms: the child's fields and their values

		if (!ctx.getInputParmRequest(this, handler, procDef, procRev, shortId, actClassId))
			{
			// Nothing has been reserved or created yet at this point.
			return false;
			}

		synchronized (this)
			{
			// The activity is reserved under "$SUBPROC" before any child exists; if the
			// reservation fails no child is created.
			if (!ctx.reserveAct(procDef, procRev, shortId, actInstId, "$SUBPROC"))
				{
				return false;
				}

			// Create and start the child, created by this processor (method 1)

			transInternalProc	tp = new transInternalProc(ctx.getInternalCon());
			// Every input parameter becomes a field of the new instance.
			Enumeration e = m_parmMap.m_table.keys();
			while (e.hasMoreElements())
				{
				String fld = (String)e.nextElement();
				tp.addPInstField(fld, m_parmMap.getValue(fld));
				}

			// The processor default stands when pri is missing or not a number.
			int iPri = m_env.m_defPri;
			try
				{
				iPri = Integer.parseInt(pri);
				}
			catch (Exception ignore) {}

			if (!tp.sendCreateProcInst(childDef, procDesc, 1, m_id, 0, iPri))
				{
				String ins = m_env.m_compLog.getMessage(tp.m_msgId, tp.m_defMsg, tp.m_ins1, tp.m_ins2);
				m_counts.update(childDef + " (failures)", 1);
				// A failed create ends the parent activity as an exception carrying the message
				// text, and the item still counts as handled.
				ctx.workDone(m_parmMap, m_outParms, handler, procDef, procRev, shortId, actInstId, true, ins);
				return true;
				}
			m_counts.update(childDef, 1);

			// Link parent and child

			StringBuffer err = new StringBuffer();
			dbDynamic dyn = new dbDynamic(m_env, m_id);
			dyn.addStatement("insert into " + m_env.m_prefix + "%d (ParentProcInstId,ParentActInstId,ParentDefId,ParentDefRev," +
				"ChildProcInstId,ChildDefId,ChildRev,LinkStatus) values (%a,%a,%s,%a,%a,%s,%a,%d)", m_id + "_sub",
				shortId, actInstId, procDef, procRev, tp.m_procInstId, childDef, tp.m_rev, internalComplete.LINKSTAT_PROC);
			// A failed link insert is only logged; the child has already been created and true is
			// still returned.
			if (!dyn.execute(err))
				{
				m_env.m_compLog.logMessage(5067,
					"Error updating information for internal sub-process tracking table(s) for processor %1 (%2).",
					m_id + ", parentInstId=" + shortId, err.toString());
				}
			}

		return true;
		}
	}
