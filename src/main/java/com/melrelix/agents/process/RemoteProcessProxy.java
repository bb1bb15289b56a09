/*
 * Forwards a work item to a remote agent over RemoteTransport in up to three request/response
 * exchanges. The first request carries the parameters stored by setParms. Next comes a serialised
 * copy of the model, sent on the first forward and whenever the remote reports it lacks one. The
 * last request is the invoke itself, whose reply goes to the caller's RemoteProcessCallback.
 * Counters in an asysPlainCounter record sends, errors, exceptions and per-handler outcomes, and
 * respondStats reports them. attach must run before forwarding, because it sets the agent, the
 * model and the transport.
 */
package com.melrelix.agents.process;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

public class RemoteProcessProxy implements ProxyHandler
{
    private asysAgent agent;
    private String className;
    private String modelClass;
    public String remoteAgentName;
    public String remoteHost;
    public String remotePort;
    public String procClass;
    public String operModule;
    /**
     * Created in attach from the agent's m_cmnds.
     */
    private RemoteTransport transport;
    private modelBase model;
    private asysPlainCounter stats;
    /**
     * Set by setParms and reused by every forward until replaced.
     */
    private asysParmHashtable parms;
    private asysParmList dataList;
    private asysParmResult result;
    /**
     * Starts at 1 so the first forward always ships the model details.
     */
    private int sendCount;
    
    /**
     * Registers "Proxy Sends" at zero before any forward happens.
     */
    public RemoteProcessProxy(final String className, final String modelClass, final String remoteAgentName, final String remoteHost, final String remotePort, final String procClass, final String operModule) {
        this.className = "";
        this.sendCount = 1;
        this.className = className;
        this.modelClass = modelClass;
        this.remoteAgentName = remoteAgentName;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.procClass = procClass;
        this.operModule = operModule;
        (this.stats = new asysPlainCounter()).update("Proxy Sends", 0);
    }
    
    /**
     * The agent must be an asysAgentProcess because of the cast, and this must run before
     * forwardWorkItem or respondStats use agent, model or transport.
     */
    @Override
    public void attach(final asysAgent agent, final modelBase model) {
        this.agent = agent;
        this.model = model;
        this.transport = new RemoteTransport("", ((asysAgentProcess)this.agent).m_cmnds, false);
    }
    
    /**
     * No start-up work is needed; the transport is built in attach.
     */
    @Override
    public void start() {
    }
    
    @Override
    public void stop() {
    }
    
    /**
     * Stores references only. forwardWorkItem later writes "_id" into this same table, so the
     * caller's table is changed.
     */
    @Override
    public void setParms(final asysParmHashtable parms, final asysParmList dataList) {
        this.parms = parms;
        this.dataList = dataList;
    }
    
    @Override
    public void setResult(final asysParmResult result) {
        this.result = result;
    }
    
    /**
     * Incoming parameters are ignored by this proxy.
     */
    @Override
    public void acceptParms(final asysParmHashtable hashtable) {
    }
    
    /**
     * Copies the counters into a fresh list and replies through the agent on the given
     * transaction.
     */
    @Override
    public void respondStats(final asysTransact transact) {
        final asysParmList list = new asysParmList();
        this.stats.makeList(list);
        transact.m_data = list;
        this.agent.respond(transact);
    }
    
    /**
     * Returns true only when every exchange succeeds and the remote's _RET is "1". A null reply or
     * a non-zero m_rCode at any step counts as a communication error and returns false. The
     * callback sees the instance key, not the full procInstId, while the invoke request carries
     * the full id.
     */
    @Override
    public boolean forwardWorkItem(final RemoteProcessCallback remoteProcessCallback, final String procDescr, final String startAssign, final String actInstId, final String procInstId, final String actClassId, final String handler, final String priority, final String createDate, final String readyDate, final String procDef, final String procRev) {
        this.stats.update("Proxy Sends", 1);
        final StringBuffer sb = new StringBuffer();
        // the part of the process instance id after the last ':'
        final String procInstKey = procInstId.substring(procInstId.lastIndexOf(":") + 1, procInstId.length());
        this.stats.update(handler + " Remote Requests", 1);
        if (!remoteProcessCallback.approveRemoteRequest(this, handler, procDef, procRev, procInstKey, actClassId)) {
            return false;
        }
        // Request 2260 sends the stored parameters and data list with the handler as "_id".
        final asysTransact request = this.agent.newTransact(2260, 2);
        this.parms.setValue("_id", handler);
        request.m_parm = this.parms;
        request.m_data = this.dataList;
        final asysTransact response = this.transport.sendRequest(request, this.remoteAgentName, this.remoteHost + ":" + this.remotePort);
        if (response == null) {
            this.stats.update("Communication Errors", 1);
            return false;
        }
        if (response.m_rCode != 0) {
            this.stats.update("Communication Errors", 1);
            return false;
        }
        // send the model details when the remote side lacks them, and always on the first send
        if (((asysParmHashtable)response.m_parm).getValue("modelok").equals("0") || this.sendCount == 1) {
            try {
                // The model writes its details as "Unicode" text into memory. A false return
                // reports the reason placed in sb.
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2000);
                final OutputStreamWriter out = new OutputStreamWriter(byteArrayOutputStream, "Unicode");
                if (!this.model.saveDetails(out, sb)) {
                    this.agent.m_compLog.logMessage(5058, "Internal error marshaling parameters to the remote agent %1 (%2).  Work item will be retried.", this.remoteAgentName, sb.toString());
                    this.stats.update("Internal Errors", 1);
                    return false;
                }
                // Each non-empty line of the serialised model becomes one list entry for request
                // 2261.
                final asysParmList parmList = this.toParmList(byteArrayOutputStream);
                final asysTransact modelRequest = this.agent.newTransact(2261, 2);
                final asysParmHashtable modelParms = new asysParmHashtable();
                modelParms.setValue("_id", handler);
                modelParms.setValue("_class", this.className);
                modelParms.setValue("_modelclass", this.modelClass);
                modelParms.setValue("_procclass", this.procClass);
                modelParms.setValue("_opermodule", this.operModule);
                modelRequest.m_parm = modelParms;
                modelRequest.m_data = parmList;
                final asysTransact modelResponse = this.transport.sendRequest(modelRequest, this.remoteAgentName, this.remoteHost + ":" + this.remotePort);
                if (modelResponse == null) {
                    this.stats.update("Communication Errors", 1);
                    return false;
                }
                if (modelResponse.m_rCode != 0) {
                    this.stats.update("Communication Errors", 1);
                    return false;
                }
            }
            catch (Exception ex) {
                this.agent.m_compLog.logMessage(5058, "Internal error marshaling parameters to the remote agent %1 (%2).  Work item will be retried.", this.remoteAgentName, ex.getMessage());
                this.stats.update("Internal Errors", 1);
                return false;
            }
        }
        // Counts sends that got past the model step, so later forwards ship the model only when
        // the remote sends modelok "0".
        ++this.sendCount;
        // The callback receives "$INVOKEREM" as the handler here, not the handler argument.
        if (!remoteProcessCallback.beginInvocation(procDef, procRev, procInstKey, actInstId, "$INVOKEREM")) {
            return false;
        }
        // Request 2262 carries the work item's descriptive fields but no parameter data.
        final asysTransact invokeRequest = this.agent.newTransact(2262, 2);
        final asysParmHashtable invokeParms = new asysParmHashtable();
        invokeParms.setValue("_id", handler);
        invokeParms.setValue("procDesc", procDescr);
        invokeParms.setValue("startTime", startAssign);
        invokeParms.setValue("actInstId", actInstId);
        invokeParms.setValue("procInstId", procInstId);
        invokeParms.setValue("actClassId", actClassId);
        invokeParms.setValue("handler", handler);
        invokeParms.setValue("pri", priority);
        invokeParms.setValue("createTime", createDate);
        invokeParms.setValue("readyTime", readyDate);
        invokeParms.setValue("procDef", procDef);
        invokeParms.setValue("procRev", procRev);
        invokeRequest.m_parm = invokeParms;
        final asysTransact invokeResponse = this.transport.sendRequest(invokeRequest, this.remoteAgentName, this.remoteHost + ":" + this.remotePort);
        if (invokeResponse == null) {
            this.stats.update("Communication Errors", 1);
            return false;
        }
        if (invokeResponse.m_rCode != 0) {
            this.stats.update("Communication Errors", 1);
            return false;
        }
        final asysParmHashtable responseParms = (asysParmHashtable)invokeResponse.m_parm;
        final String exptFlag = responseParms.getValue("_EXPT");
        final String exptReason = responseParms.getValue("_EXPTREASON");
        boolean isExpt = false;
        // Any _EXPT value other than "0" marks an exception, for example "1" or "2".
        if (!exptFlag.equals("0")) {
            this.stats.update("Remote Exceptions", 1);
            isExpt = true;
        }
        final String ret = responseParms.getValue("_RET");
        // Reported before _RET is checked, so the callback sees failed results too.
        remoteProcessCallback.reportResult(responseParms, (asysParmList)invokeResponse.m_data, handler, procDef, procRev, procInstKey, actInstId, isExpt, exptReason);
        if (ret.equals("1")) {
            this.stats.update(handler + " Successes", 1);
            return true;
        }
        this.stats.update(handler + " Failures", 1);
        return false;
    }
    
    /**
     * StringTokenizer treats '\r' and '\n' each as delimiters and merges runs of them. For
     * example, "a\r\n\r\nb\r\n" yields two entries, "a" and "b". Decoding uses the same "Unicode"
     * charset that was used to write the bytes.
     */
    private asysParmList toParmList(final ByteArrayOutputStream byteArrayOutputStream) throws Exception {
        final StringTokenizer stringTokenizer = new StringTokenizer(new String(byteArrayOutputStream.toByteArray(), "Unicode"), "\r\n");
        final asysParmList list = new asysParmList();
        while (stringTokenizer.hasMoreTokens()) {
            final String nextToken = stringTokenizer.nextToken();
            if (nextToken.length() > 0) {
                list.add(new asysParmNameValue("", nextToken));
            }
        }
        return list;
    }
    
    /**
     * Reverses toParmList by writing each value followed by "\r\n" and encoding with "Unicode". It
     * returns null if encoding throws.
     */
    public ByteArrayInputStream toStream(final asysParmList list) {
        try {
            final StringWriter stringWriter = new StringWriter(2000);
            for (int i = 0; i < list.count(); ++i) {
                stringWriter.write(((asysParmNameValue)list.get(i)).m_value);
                stringWriter.write("\r\n");
            }
            return new ByteArrayInputStream(stringWriter.toString().getBytes("Unicode"));
        }
        catch (Exception ex) {
            return null;
        }
    }
}
