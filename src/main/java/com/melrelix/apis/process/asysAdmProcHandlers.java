/*
 * Fetches the list of process handlers and the parameters of one handler, and keeps each reply for
 * indexed reads. retrieve and retrieveExpt send the same $ADMIN$ request, differing only in the
 * "for" value, and store the rows in m_handlers. retrieveHandlerParms addresses the process part
 * of a dotted handler id and stores the rows in m_handlerParms. Each request sets m_op before
 * xmit, and xmitResponse reads it to pick which field receives the reply data.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

public class asysAdmProcHandlers extends asysApiBase
{
	private int 	            	m_op;

	private asysParmResult          m_handlers;
	/**
	 * The type passed to the last retrieve or retrieveExpt call; it is recorded even when that
	 * request fails.
	 */
	public int						m_curType;
	private asysParmResult 			m_handlerParms;

	public asysAdmProcHandlers(asysConnectBase c) {
		setConnect(c);
	}

	public int retrieve(int type)
	{
		m_op = 2;
        m_curType = type;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, "$ADMIN$", asysCmnd.PROCESS_ADM_GETHANDLERS);
		p.setValue("type", Integer.toString(type));
        p.setValue("for", "");

		return xmit(t);
	}
    
    public int retrieveExpt(int type)
	{
		m_op = 2;
        m_curType = type;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, "$ADMIN$", asysCmnd.PROCESS_ADM_GETHANDLERS);
		p.setValue("type", Integer.toString(type));
        p.setValue("for", "expt");

		return xmit(t);
	}

	/**
	 * handlerId must contain a dot; it is split at the first one, so "proc1.run" sends the request
	 * to process proc1 with method run.
	 */
	public int retrieveHandlerParms(String handlerId)
	{
		m_op = 3;

		int pos = handlerId.indexOf(".");
		String procId = handlerId.substring(0, pos);
		String method = handlerId.substring(pos+1, handlerId.length());

		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, procId, asysCmnd.PROCESS_ADM_GETHANDLERPARMS);
		p.setValue("method", method);

		return xmit(t);
	}

	public int xmitResponse(asysTransact t)
	{
		// On failure the error is recorded and the previously stored lists are kept.
		if (t.m_rCode != 0) {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else if (m_op == 1)
		{

		}
		else if (m_op == 2)
		{
			m_handlers = (asysParmResult)t.m_data;
		}
		else if (m_op == 3)
		{
			m_handlerParms = (asysParmResult)t.m_data;
		}

		return t.m_rCode;
	}

	/**
	 * Returns 0 before any successful retrieve; the per-index getters below have no such guard and
	 * need a successful retrieve first.
	 */
	public int getHandlerCount()
	{
		int ret = 0;

		if (m_handlers != null) ret = m_handlers.count();

		return ret;
	}

	/**
	 * Handler rows hold the handler id in column 2 and its description in column 3.
	 */
	public String getHandlerId(int idx)
	{
		asysParmVector r = m_handlers.get(idx);
		return r.get(2);
	}

	public String getHandlerDescr(int idx)
	{
		asysParmVector r = m_handlers.get(idx);
		return r.get(3);
	}

	public int getHandlerParmCount()
	{
		int ret = 0;

		if (m_handlerParms != null) ret = m_handlerParms.count();

		return ret;
	}

	/**
	 * Parameter rows hold the name in column 0, the type in column 1 and the update value in
	 * column 2.
	 */
	public String getHandlerParm(int idx)
	{
		asysParmVector r = m_handlerParms.get(idx);
		return r.get(0);
	}

	public String getHandlerParmType(int idx)
	{
		asysParmVector r = m_handlerParms.get(idx);
		return r.get(1);
	}

	public String getHandlerParmUpdate(int idx)
	{
		asysParmVector r = m_handlerParms.get(idx);
		return r.get(2);
	}
}
