/*
 * Declares the hooks RemoteProcessProxy calls while it forwards a work item to a remote agent. The
 * proxy asks for approval and announces the invocation, then passes the remote result back through
 * these hooks.
 */
package com.melrelix.agents.process;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;

public interface RemoteProcessCallback
{
    /**
     * RemoteProcessProxy.forwardWorkItem stops and returns false when this returns false, before
     * it sends anything.
     */
    boolean approveRemoteRequest(final ProxyHandler proxy, final String handler, final String procDef, final String procRev, final String procInstId, final String actClassId);
    
    boolean prepareRequest(final ProxyHandler proxy, final String handler, final String procDef, final String procRev, final String procInstId);
    
    boolean finishRequest(final ProxyHandler proxy, final String handler, final String procDef, final String procRev, final String procInstId);
    
    /**
     * If this returns false, the proxy does not send the invoke request.
     */
    boolean beginInvocation(final String procDef, final String procRev, final String procInstId, final String actInstId, final String handler);
    
    /**
     * The proxy calls this after every invoke reply that comes back with return code 0. It ignores
     * the boolean this returns.
     */
    boolean reportResult(final asysParmHashtable parms, final asysParmList data, final String handler, final String procDef, final String procRev, final String procInstId, final String actInstId, final boolean isExpt, final String exptReason);
    
    boolean prepareParms(final asysParmHashtable parms, final asysParmList data, final String handler, final String procDef, final String procRev, final String procInstId, final String actInstId);
    
    boolean onReceiveParms(final asysParmHashtable parms, final asysParmList data, final String handler, final String procDef, final String procRev, final String procInstId, final String actInstId);
    
    asysConnectInternal getConnection();
    
    void describeRequest(final StringBuffer summary, final StringBuffer details);
}
