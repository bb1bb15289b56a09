package com.melrelix.agents;

import com.melrelix.base.asysTransact;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** asysAgentCollection is a class for maintaining a list of agents.
 * @see asysAgent
 */
public class asysAgentCollection {
	public static final String ASYSAGENT_CONTROL = "CONTROL";
	public static final String ASYSAGENT_COMM = "COMM";

	/**
	 * Agent name to agent; adding an existing name replaces the earlier agent.
	 */
	private Hashtable m_agents = new Hashtable();
	private asysAgent m_control;
	private String m_ourTarget = "";
	private String m_ourIPTarget = "";
	private String m_ourVTarget = "";
	private String m_ourVIPTarget = "";
	private int m_transCount = 0;

/** asysAgentCollection constructor.
 *
 */
	public asysAgentCollection(asysAgent control) {
		m_control = control;
	}

	/** adds an application agent to the collection of agents.
		@param aname name of agent
		@param agent application agent
	*/	
	public void add(String aname, asysAgent agent) {
		m_agents.put(aname, agent);
	}

	/** removes an application agent from the collection.
		@param aname name of agent
	*/	
	public void remove(String aname) {
		m_agents.remove(aname);
	}

	/** retrieves an application agent from the collection.
		@param aname name of agent
	*/	
	public asysAgent get(String aname) {
		return (asysAgent) m_agents.get(aname);
	}

	/** retrieves the names of all application agents in the collection.
		@return names of agents
	*/	
	public Vector getAll() {
	  Vector ret = new Vector();
	  Enumeration e = m_agents.keys();
	  while (e.hasMoreElements()) {
	    ret.addElement(e.nextElement());
	  }
		return ret;
	}

/** sets the local machine (target) name.
	@param target name of local machine name
	@param ipTarget IP address of local machine
*/	
	public void setOurTarget(String target, String ipTarget) {
		// Upper-cased so dispatch can compare machine names without regard to case.
		m_ourTarget = target.toUpperCase();
		m_ourIPTarget = ipTarget;
	}

/** retrieves the name value of the local machine.
	@return local machine name 
*/	
	public String getOurTarget() {
		return m_ourTarget;
	}

/** retrieves the IP address of the local machine.
	@return IP address of local machine 
*/	
	public String getOurIPTarget() {
		return m_ourIPTarget;
	}

/** sets the local virtual machine (target) name.
	@param target name of local virtual machine name
	@param ipTarget IP address of local virtual machine
*/	
	public void setOurVTarget(String target, String ipTarget) {
		m_ourVTarget = target.toUpperCase();
		m_ourVIPTarget = ipTarget;
	}

/** retrieves the name value of the local virtual machine.
	@return local virtual machine name 
*/	
	public String getOurVTarget() {
		return m_ourVTarget;
	}

/** retrieves the IP address of the local virtual machine.
	@return IP address of local virtual machine 
*/	
	public String getOurVIPTarget() {
		return m_ourVIPTarget;
	}

/** retrieves the local transaction count.
	@return local transaction count 
*/	
	public int getTransCount() {
		return m_transCount;
	}

/** dispatches transaction to the COMM agent or to the local agent based on the target machine.
	@param trans transaction being dispatched
	@param targetComp name of target application agent
	@param targetMach name of target machine
	@return true indicating success, false - error
*/	
	public synchronized boolean dispatch(asysTransact trans, String targetComp, String targetMach) {
		boolean ret = false;
		trans.m_targetAgent = targetComp;
		if (targetMach.length() > 0) {
			trans.m_targetMach = targetMach;
		}
		else {
			// An empty machine name means this machine, so the transaction is delivered locally.
			trans.m_targetMach = m_ourTarget;
			targetMach = m_ourTarget;
		}
		trans.m_srcMach = m_ourTarget;
		// The local name is stored upper-cased, so the target is upper-cased before comparing; any
		// other name, including an unset local name, routes through COMM.
		if (!m_ourTarget.equals(targetMach.toUpperCase())) {
			//send to inter machine communicator
			asysAgent agent = get(ASYSAGENT_COMM);
			if (agent != null) {
				agent.process(trans);
				ret = true;
			}
			else {
				m_control.m_baseLog.logMessage(107, "Agent %1 on machine %2 not found.  The transaction cannot be routed as expected.", ASYSAGENT_COMM, m_ourTarget);
				ret = false;
			}
		}
		else {
			// Local delivery is counted once, in dispatchDirect, when the agent is found.
			ret = dispatchDirect(trans);
		}
		return ret;
	}

/** dispatches transaction to the target application agent running locally.
	@param trans transaction being dispatched
	@return true indicating success, false - error
*/	
	public synchronized boolean dispatchDirect(asysTransact trans) {
		asysAgent agent = get(trans.m_targetAgent);
		boolean ret;
		if (agent != null) {
			// Counts only transactions that reached a registered agent; unknown agents are logged
			// and return false.
			m_transCount++;
			agent.process(trans);
			ret = true;
		}
		else {
			m_control.m_baseLog.logMessage(107, "Agent %1 on machine %2 not found.  The transaction cannot be routed as expected.", trans.m_targetAgent, m_ourTarget);
			ret = false;
		}
		return ret;
	}

/** dispatches transaction to where it originated from as a response.
	@param trans transaction being dispatched
	@return true indicating success, false - error
*/	
	public synchronized boolean dispatchResponse(asysTransact trans) {
		String newTargetMach = trans.m_srcMach;
		String newTargetComp = trans.m_srcAgent;
		// Source fields are saved before being overwritten with the old target, so the reply goes
		// back to the sender and names this side as its source.
		trans.m_srcMach = trans.m_targetMach;
		trans.m_srcAgent = trans.m_targetAgent;
		// Flag 3 marks the transaction as a response before it is routed back.
		trans.m_flags = asysTransact.RSP;
		return dispatch(trans, newTargetComp, newTargetMach);
	}
}
