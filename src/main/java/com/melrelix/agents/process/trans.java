package com.melrelix.agents.process;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysTransact;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Container class for process communications.  Since this class has many
 * different forms, there is no validation done for parameters.  Consumers
 * of this class must be sure to associate the correct request/response
 * type.  The base class contains the core connection information.
 */
public class trans {
    public static final int STARTUP = 0;			// Initial transaction
    public static final int INTERNAL = 1;			// Internal transaction
    public static final int INTERNALRSP = 2;		// Internal transaction response
    public static final int EXTERNAL = 3;			// External transaction	(unsolicited)
    public static final int EXTERNALRSP = 4;		// External transaction response
    public static final int APITRANS = 5;			// API request transaction
    public static final int GATETRANS = 6;			// Gateway service transaction
    public static final int AGENTTRANS = 7;			// Agent service transaction

	// Public access members
	public asysTransact m_req;			// Contained asysTransact request
	public asysTransact m_res;			// Contained asysTransact response
	/**
	 * New transactions start in STARTUP unless the state constructor is used.
	 */
	public int m_state = STARTUP;		// Request state
	public int m_subState = 0;			// The substate value
	public String m_from = "";			// Transaction source
	public Object m_apiBase = null;		// API base object reference
	public Object m_connect = null;		// API connection reference

	/**
	 * Default constructor
	 */
	public trans() {
	}
	
	/**
	 * Construct with given start state
	 */
	public trans(int state) {
		m_state = state;
	}	
	
	/**
	 * Dump out the entire transaction
	 */
	public void dumpTrans() {
		// Any failure while dumping is swallowed so dumping never disrupts transaction handling.
		try {
			// Open dump file
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
			// One file per second of the clock, opened in append mode, so dumps within the same
			// second share a file.
			String file = formatter.format(new Date (asysAgent.getCurrentTimeMillis()));
			file += "_ptrans.log";
			// The file is created relative to the process's working directory.
			FileOutputStream fDump = new FileOutputStream(file , true);
			PrintWriter pDump = new PrintWriter(fDump, true);
			
			// Write out base details
			pDump.println("----- Transaction State -----");
			pDump.println("State = " + Integer.toString(m_state));
			pDump.println("From = " + m_from);
			pDump.println("----- Transaction -----");	
			
			// Dump the attached transaction
			if (m_req != null)
				m_req.dump(pDump);
			
			// Write out subclass specific data
			dumpTransDetail(pDump);	
			
			// Cleanup dump
			fDump.close();
			// The file stream is closed before the writer; the writer's autoflush on println means
			// nothing is left buffered to lose.
			pDump.close();
		} catch (Exception e) {
			// Nothing we can do really
			String err = e.getMessage();
		}
	}
	
	/**
	 * Dump out specializer detail.  To be overridden by subclasses.
	 * @param pDump		The print writer to write to
	 */
	protected void dumpTransDetail(PrintWriter pDump) {    	
	}
}
