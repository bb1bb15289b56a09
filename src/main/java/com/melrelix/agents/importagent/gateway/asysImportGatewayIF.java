package com.melrelix.agents.importagent.gateway;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.asysTraceMngr;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;

import java.util.Hashtable;

public interface asysImportGatewayIF
{
  public boolean deleteBatch(String batchID);

  public int elementsQueued();

  public String getCurrBatchID();

  public long getCurrSeqNumber();

  public String getLastBatchID();

  public String getName();

  /**
   * Gets the next data element read from the source asysParmHashtable.
   * This method call blocks until an element is added to the queue.
   */

  public asysParmHashtable getNext() throws InterruptedException;

  /**
  * Go get parms for this gateway
  *  @return the parm list
  */
  public asysParmList getParams();

  public boolean isAlive();

  public boolean isStopped();
  
  public boolean preBatchProcess(String sourceFile);
  
  public boolean postBatchProcess(String sourceFile, int status );

  public asysParmBundle reimport(String batchID, long startRange, long endRange);

  /**
   * Sets the queue to high and low water marks, the recovery batch and start sequence, and the
   * zero-length file rule, then starts the import thread, which stays suspended until start() is
   * called.
   */
  public void setDetails(asysLogIF log, asysAgent parent, asysTraceMngr traces, int high, int low, String batchid, int seqNum, boolean allowZero);

  /**
   * Starts the gateway adapter importing data
   */
    public void start();
  /**
   * Send the list of parms to the gateway.  This passed back gives the root file name.
   *  @param parms The a hashtable of key values for this gateway.
   *  @return the root filename of the original source file.
   */
    public String startParms(String fileName, Hashtable parms);
    /**
     * This sends the user defined parms collected during the running of the gateway.
     */
    public void endParms(String fileName);
    
  /**
   * Sets a flag that this gateway is to stop running
   * the actual time that the gateway actually stops
   * is determined by how long it takes to read the next
   * row in a file of process the last read row.
   */
  public void stop();

  /**
   * Sets a flag that this gateway is to dead
   * the actual time that the gateway actually stops
   * is determined by how long it takes to read the next
   * row in a file of process the last read row.
   */
  public void terminate();

}
