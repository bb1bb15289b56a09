/*
 * Declares what a worker needs from its host: fetching input parameters, attachments and field
 * values for an activity, reserving it, and completing it normally, as a retry or as a skip. The
 * three completion methods take the same parameter map, output list and identifiers.
 * Implementations also provide the internal connection and fill two StringBuffers with a gateway
 * name and a program.
 */
package com.melrelix.agents.process;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;

public interface workerContext {
	public boolean getInputParmRequest(worker w, String def, String rev, String procId, String actId, String actClass);
	public boolean getAttachmentRequest(worker w, String def, String rev, String procId, String actId);
	public boolean getAllFieldsRequest(worker w, String def, String rev, String procId, String actId);
	public boolean reserveAct(String def, String rev, String procId, String actId, String actor);
	public boolean workDone(asysParmHashtable parmMap, asysParmList outParms,
						String def, String rev, String procId, String actId, String actor,
						boolean isExpt, String exptReason);
	public boolean exptRetry(asysParmHashtable parmMap, asysParmList outParms,
						String def, String rev, String procId, String actId, String actor);
	public boolean exptSkip(asysParmHashtable parmMap, asysParmList outParms,
						String def, String rev, String procId, String actId, String actor);

	public asysConnectInternal getInternalCon();
	public void getXvarmGateway(StringBuffer gName, StringBuffer program);
};
