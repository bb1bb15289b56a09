/*
 * Contract for an import gateway driven by an agent. Getters and one setter expose naming, timing,
 * retry and parameter settings. Batch queries take a batch id, and reImport returns a bundle of
 * records for a sequence range. startImport receives the log, agent and trace manager together
 * with its settings, while pause, resume and reset control the run.
 */
package com.melrelix.agents.importagent.gateway;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.asysTraceMngr;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;

import java.util.Hashtable;

public interface ImportGatewayApi
{
    void setSourceName(final String name);
    
    boolean isBatchReady(final String batchId);
    
    int getRetryCount();
    
    String getBatchName();
    
    long getTimeout();
    
    String getSourceName();
    
    String getDescription();
    
    /**
     * This is the only method that declares InterruptedException, so callers must catch or
     * propagate it.
     */
    asysParmHashtable getParameters() throws InterruptedException;
    
    asysParmList getParameterList();
    
    boolean isEnabled();
    
    boolean isActive();
    
    boolean hasBatch(final String batchId);
    
    boolean verifyBatch(final String batchId, final int status);
    
    asysParmBundle reImport(final String batchId, final long startSeq, final long endSeq);
    
    void startImport(final asysLogIF log, final asysAgent agent, final asysTraceMngr traceMngr, final int level, final int interval, final String path, final int limit, final boolean enabled);
    
    void pause();
    
    void resume();
    
    void reset();
    
    String buildMessage(final String template, final Hashtable values);
}
