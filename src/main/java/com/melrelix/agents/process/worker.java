/*
 * Declares the callbacks a work object gets: setup through setModel, thread start and stop, the
 * data setters, status requests, and processWork once per work item.
 */
package com.melrelix.agents.process;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;

/**
 * What an invoked processor's work thread calls on the object that does the work of its handlers.
 */
public interface worker {
	public void setModel(asysAgent env, modelBase prod);
	public void threadStart();
	public void threadStop();
	public void setParmMap(asysParmHashtable parmMap, asysParmList outParms);
	public void setAttachments(asysParmResult attachments);
	public void setAllData(asysParmHashtable data);
	public void handleStatus(asysTransact t);
	/**
	 * Every id, priority and time arrives as a string; internalWork parses pri itself and falls
	 * back to the agent's default priority when that fails.
	 */
	public boolean processWork(workerContext ctx, String procDesc, String startTime, String actInstId,
							String procInstId, String actClassId, String handler, String pri,
							String createTime, String readyTime, String procDef, String procRev);
};
