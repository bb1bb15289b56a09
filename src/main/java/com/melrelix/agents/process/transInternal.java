package com.melrelix.agents.process;

import java.io.PrintWriter;

/**
 * Subclass defining a typical internal process transaction.  Subclasses
 * should derive a subclass of this class to add additional members
 * specific to each transaction.
 */
public class transInternal extends trans {
    // Connection used to transmit the transaction
    protected asysConnectInternal m_connect;
    
    // Constants for message types
    public static final int DELETE = 0;					// Delete thread request
    public static final int SETSTATE = 1;				// Set application state
    public static final int UPDUSERSCLASS = 2;			// Updated users sharing class
    public static final int GETREFGROUPS = 5;			// Get reference groups
    public static final int GETUSERROLES = 6;			// Get user roles
    public static final int SETQUEUEDETAILS = 10;		// Setup work queue details
    public static final int NEWACTNOTIFY = 11;			// Notify of new activity to add to the work queue
    public static final int REMACTNOTIFY = 12;			// Notify of activity to remove from the work queue
    public static final int GETQUEUEWORK = 13;			// Get work queue items to process
    public static final int CLOSEQUEUE = 14;			// Close work queue
    public static final int QUEUENOTIFY = 15;			// Queue notification
    public static final int PROCINSTNOTIFY = 16;		// Process instance notification
    public static final int REMQUEUEDETAILS = 17;		// Remove work queue details
    public static final int PROCINSTPRINOTIFY = 18;		// Process instance priority change
    public static final int SETCHECKHINTDETAILS = 20;	// Set check hint details
    public static final int UPDCHECKHINT = 21;			// Update check hint details
    public static final int CHECKHINTEXPIRE = 22;		// Check hint expiration notification
    public static final int REMCHECKHINTDETAILS = 23;	// Remove check hint details
    public static final int GETPARMINPUTS = 25;			// Get procedure parameter inputs
    public static final int GETPARMOUTPUTS = 26;		// Update procedure parameter outputs
    public static final int WORKDONE = 27;				// Work has been completed
    public static final int GETFIELDS = 28;				// Get a set of fields
    public static final int RESERVEACT = 29;			// Reserve activity for an invoked process
    public static final int CREATEPINST = 30;			// Create process instance and start it
    public static final int GETFIELDVALUES = 31;		// Get field values for a process instance
    public static final int TERMINATESUB = 32;			// Terminate subprocess instance
    public static final int GETATTACHMENTS = 33;		// Get attachment field values
    public static final int SUBSTATECHANGE = 40;		// Instance state change
    public static final int PARENTSTATECHANGE = 41;		// Parent instance state change

	// Public access members
	public int m_cmd = 1000;					// The trans command
	public String m_parm = "";					// Generic string parameter
	public boolean m_rsp = false;				// Transaction is a response
	/**
	 * Defaults to success; only setError turns it off.
	 */
	public boolean m_success = true;			// Use on response to indicate success/failure
	public int m_msgId = 0;						// The message id if there was some type of error
	public String m_defMsg = "";				// The default message
	public String m_ins1 = "";					// Insert parameter 1
	public String m_ins2 = "";					// Insert parameter 2
	
	/**
	 * Initially empty constructor
	 */
	public transInternal() {
	}
	
	/**
	 * Construct with given connection
	 * @param connect	The internal connection pool
	 */
	public transInternal(asysConnectInternal connect) {
		m_connect = connect;
	}
	
	/**
	 * Construct with given command code
	 * @param cmd	The command code to set
	 */
	public transInternal(int cmd) {
		m_cmd = cmd;
	}
	
	/**
	 * Request deletion of thread
	 * @param target	The target thread to delete
	 * @return			True/False indicating status
	 */
	public boolean delete(String target) {
		m_cmd = DELETE;
        // The transaction sends itself, so m_cmd and m_parm set just above are the request; a null
        // or unsuccessful response both yield false.
        transInternal in = (transInternal) m_connect.xmit(this, target);
        if (isSuccess(in))
        	return true;
        return false;
	}
	
	/**
	 * Update state on target
	 * @param target	The target thread to update
	 * @param newState	The new state
	 * @return			True/False indicating status
	 */
	public boolean setState(String target, String newState) {
		m_cmd = SETSTATE;
		m_parm = newState;
        transInternal in = (transInternal) m_connect.xmit(this, target);
        if (isSuccess(in))
        	return true;
        return false;
	}
	
	/**
	 * Update a thread that users share class with
	 * @param target	The thread to update
	 * @param newClass	The other class name the users use
	 * @return			True/False for success indication
	 */
	public boolean updUserSClass(String target, String newClass) {
		m_cmd = UPDUSERSCLASS;
		m_parm = newClass;
        transInternal in = (transInternal) m_connect.xmit(this, target);
        if (isSuccess(in))
        	return true;
        return false;
	}
	
	/**
	 * Delete a thread
	 * @param env		The environment to perform transaction in
	 * @param from		The processing agent
	 * @param to		The process instance id
	 * @param err		The output error
	 * @return			True if successful False otherwise
	 */
	public static boolean delete(asysAgentProcess env, String from, String to, StringBuffer err) {
		// Communicate with the target
		asysConnectInternal c = new asysConnectInternal(env, from, false);
		// Each static call opens its own internal connection rather than reusing a caller's.
		transInternal tr = new transInternal(transInternal.DELETE);
		transInternal in = (transInternal) c.xmit(tr, to);
		
		// Process results
		if (in == null) {
			// Transport failure is reported through err, while a negative response returns false
			// with err left untouched.
			err.append(c.m_lastError);
			return false;
		} else {
			// Callers cannot tell a refused delete from a transport failure except by whether err
			// was filled.
			if (!in.m_success) 
				return false;	// Delete could have failed if there was no such instance anyway...
		}
        return true;
	}
	
	/**
	 * Update a threads application state
	 * @param env		The environment to perform transaction in
	 * @param from		The processing agent
	 * @param to		The process instance id
	 * @param newState	The new state
	 * @param err		The output error
	 * @return			True if successful False otherwise	
	 */
	public static boolean setState(asysAgentProcess env, String from, String to, String newState, StringBuffer err) {
		// Communicate with the target
		asysConnectInternal c = new asysConnectInternal(env, from, false);
		transInternal tr = new transInternal(transInternal.SETSTATE);
		tr.m_parm = newState;
		transInternal in = (transInternal) c.xmit(tr, to);
		
		// Process results
		if (in == null) {
			err.append(c.m_lastError);
			return false;
		} else {
			if (!in.m_success) 
				return false;	// Set state could have failed if there was no such instance anyway...
		}
        return true;
	}
	
	/**
	 * Utility reusable routine to parse response and set return code
	 * @param in		The input parameter
	 * @return			True/False indicating sucess of state
	 */
	protected boolean isSuccess(transInternal in) {
		// A missing response counts as failure, the same as an explicit unsuccessful one.
		if (in == null)
			return false;
		if (!in.m_success)
			return false;
		return true;
	}
	
	/**
	 * Set the error details associated with a transaction
	 * @param msgId		The log message id that occurred
	 * @param defMsg	The log message default value
	 * @param ins1		The log message insert 1
	 * @param ins2		The log message insert 2
	 */
    public void setError(int msgId, String defMsg, String ins1, String ins2) {
		// Setting any error marks the transaction failed, so responders report failure by calling
		// this alone.
		m_success = false;	// Mark failure of operation
		m_msgId = msgId;	// Populate in case needed to signal problems over the wire
		m_defMsg = defMsg;
		m_ins1 = ins1;
		m_ins2 = ins2;
    }
    
	/* (non-Javadoc)
	 * @see com.melrelix.agents.process.trans#dumpTransDetail(java.io.PrintWriter)
	 */
    @Override
	protected void dumpTransDetail(PrintWriter pDump) {
		// Errors are swallowed so the detail section cannot abort the surrounding dump.
		try {
			pDump.println("----- Internal State -----");
			pDump.println("Command = " + Integer.toString(m_cmd));			
		} catch (Exception e) {
			// Nothing we can do really
		}
	}
}
