/*
 * Callbacks through which the socket server reports received transactions, failures, logs and
 * debug output to its owner.
 */
package com.melrelix.comm;

import com.melrelix.base.asysTransact;

/*
 * Events used by the socket communication layer.
 */
public interface asysTransactInIF {
	
    public void newTransaction( asysTransact t );
	public void errorTransaction(asysTransact t, String errMsg); 
	public void errorListening(String errMsg);
    public void setHealth( int cat, String val );
    public void errorLog( String errMsg );
    public void trace( String errMsg );
    /**
     * Callers pass messages containing %1 and %2 together with parm1 and parm2.
     */
    public void debug(int severity, String msg, String parm1, String parm2 );
    public int getDebugLevel();
	
}
