/*
 * Sends audit records to an agent as AUDIT_PUT transactions and forwards an already built
 * transaction to a named target agent. xmitResponse records the error details when the return code
 * is nonzero and always hands the code back.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

public class asysAgentAuditAPI extends asysApiBase
{
	
	public asysAgentAuditAPI(asysConnectBase connect)
	{
		setConnect(connect);
	}

	public int send(asysParmHashtable rec, String agent)
	{
		asysTransact trn = newTransact(asysCmnd.AUDIT_PUT,agent);
		trn.m_parm = rec;
		// rec is already attached to the transaction, so defaults filled in here travel with it.
		// Values the caller has already set are kept.
		String curVal = rec.getValue("auditSource");
		if (curVal == null)
			rec.setValue("auditSource","auditAPI");
		curVal = rec.getValue("auditActivity");
		if (curVal == null)
			rec.setValue("auditActivity","put");
			
		return(xmit(trn));
	}
	
	public int sendTo(asysTransact msg, String targetAgent)
	{
		msg.m_targetAgent = targetAgent;
		msg.m_flags = 2;
		return(xmit(msg));
	}
	
	/**
	 * Handle the transaction response
	 */ 
	public int xmitResponse(asysTransact msg)
	{
		if (msg.m_rCode != 0)
		{
			setLastError(msg.m_errMsg,msg.m_reason1,msg.m_reason2);	
		}
		return(msg.m_rCode);
	}

}
