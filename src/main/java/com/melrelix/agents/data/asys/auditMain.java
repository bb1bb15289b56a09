package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysAgentDbPostProc;
import com.melrelix.base.asysTransState;

import java.util.Hashtable;

/**
 * A post processor whose configuration and transaction hooks both do nothing.
 */
public class auditMain extends asysAgentDbPostProc
{

	/**
	 * Instantiates a new audit main.
	 */
	public auditMain()
	{
	}

	/**
	 * Start parms.
	 *
	 * @param name the name
	 * @param attrs the attrs
	 */
	public void startParms(String name, Hashtable attrs)
	{
	}

	/**
	 * Handle trans.
	 *
	 * @param ts the ts
	 */
	public void handleTrans(asysTransState ts)
	{
	}
}
