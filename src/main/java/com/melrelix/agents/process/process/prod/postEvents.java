/*
 * Collects process and activity events in the order they are added, then hands the whole batch to
 * a script handler in one call to fire. If there is no handler, fire only logs that event scripts
 * cannot run. The handler reads the queued events back through m_events.
 */
package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.asysLogIF;

import java.util.Vector;

public class postEvents
{
	/**
	 * Process-level event codes are 1 to 4 and activity-level codes are 10 to 15; handlers compare
	 * evt.m_type against these values.
	 */
	static public int EVT_PROCSTART = 1;
	static public int EVT_PROCCOMPLETE = 2;
	static public int EVT_PROCSUSPEND = 3;
	static public int EVT_PROCRESUME = 4;

	static public int EVT_ACTWAITENTRY = 10;
	static public int EVT_ACTREADY = 11;
	static public int EVT_ACTCOMPLETE = 13;
	static public int EVT_ACTWAITEXIT = 14;
	static public int EVT_ACTException = 15;

	public prodProcInst m_pInst;
	public prodEventsBase m_scr;

	/**
	 * Holds evt entries in add order, so the handler sees them in that order.
	 */
	public Vector m_events = new Vector();

	public postEvents( prodEventsBase scr, prodProcInst pInst )
	{ m_scr = scr; m_pInst = pInst; }

	public void fire( asysLogIF compLog )
	{
		// With a null handler, no event in the queue is run; message 5098 is written once for the
		// whole batch.
		if ( m_scr != null )
		{
			StringBuffer err = new StringBuffer();
			m_scr.handlePostEvents( this, compLog );
		}
		else
		{
			compLog.logMessage( 5098,
				"The JavaScript processor is not initialized.  " +
				"The probable cause is that js.jar is not in the " +
				"classpath.  Event scripts cannot be executed.%",
				"", "" );
		}
	}
	//end fire

	public void add( int type, prodActInst aInst )
	{
		evt e = new evt();
		e.m_type = type;
		e.m_actInst = aInst;
		m_events.add( e );
	}

	/**
	 * Inner (non-static) class, so each entry belongs to its enclosing postEvents; for
	 * process-level events, m_actInst is only what the caller passed.
	 */
	public class evt
	{
		public int					m_type;
		public prodActInst	m_actInst;
	}
}
