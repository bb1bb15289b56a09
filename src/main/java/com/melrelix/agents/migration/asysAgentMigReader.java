package com.melrelix.agents.migration;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysTrace;

/**
 *This class is to read in the expired and mig candiates from the server 
 */

public class asysAgentMigReader
{
	// Max number of items to cache
	public static int MAXLISTSIZE = 20000;

	//Parent process	
	private asysAgentMigProcess m_parent;

	// Which class to read for
	private String m_cclass;

	// Read state information
	private boolean m_moreRecs = true;
	/**
	 * True while a request is in flight; read() sends nothing until handleResponse clears it.
	 */
	private boolean m_reading  = false;
	/**
	 * Server list id of the open candidate list; empty when no list is open.
	 */
	private String  m_curList  = "";
	private boolean m_aborted  = false;
	/**
	 * Rows consumed from, and reported for, the current list; the list is finished when the two
	 * are equal.
	 */
	private int     m_totalRead;
	private int     m_totalRecs;

	/**
	 * Element still collecting rows. Its rows may span two chunk reads, so it lives on between
	 * calls to digestRecords.
	 */
	private asysAgentMigElement m_lastEle = null;
	/**
	 * Element id the next open starts from. "0" means no list has been completed yet, which is
	 * also what marks the first element as the start id.
	 */
	private String  m_lastEid  = "0";

	// Trace file
	private asysTrace m_trace;
	
	public String m_StartEid="";
	public String m_EndEid  ="";

	/**
	 *Constructor - Create and open the m_trace file
	 *@param parent the parent process
	 *@param cclass the expiration content class
	 */
	public asysAgentMigReader(asysAgentMigProcess parent, String cclass)
	{
		m_parent = parent;
		m_cclass = cclass;
		m_parent.m_parent.m_traces.setTraceDefault("MigReader", "ENABLED", "TRUE");
		m_trace = m_parent.m_parent.m_traces.create("MigReader");
	}

	/**
	 *Check to see if the reading is done
	 *@return true if reading is complete
	 */
	public boolean doneReading()
	{
		// Done only once no more lists follow and the last list has been closed, or after an
		// abort.
		if ((!m_moreRecs  && m_curList.equals("")) ||
			m_aborted)
		{
		  	return true;
		}

		return false;
	}
	
	public void setStartEid(String seid)
	{m_StartEid=seid;}
	public String getStartEid()
	{ return m_StartEid;}
	
	public void setEndEid(String leid)
	{m_EndEid=leid;}
	public String getEndEid()
	{ return m_EndEid;}
	/**
	 *Read in the next set, this is just
	 *a read ahead to help the performance
	 *of the servers throughput.  The repeat
	 *count is hard coded 100/roundtrip.
	 *@param err the error message receptical
	 *@return true if successful
	 */
	public boolean read(StringBuffer err)
	throws java.lang.Exception
	{
	  	String strWhere = "";
		try 
		{
			// If either there is more records to read or there is
			// outstanding records to read
			if  (!m_aborted   && 
				 !m_reading   && 
				m_moreRecs   &&
				m_curList.equals(""))
			{
				// Open a new candidate list only when none is open, nothing is in flight and more
				// lists may follow.
				strWhere = "Step1";
				asysParmHashtable p = new asysParmHashtable();
				p.setValue("cclass", m_cclass);
				int checkHint=(int)(asysAgent.getCurrentTimeMillis()/1000);
				p.setValue("checkhint", Integer.toString(checkHint)); 
				// Continue from the last element of the previous list rather than from the
				// beginning.
				p.setValue("eid",    m_lastEid);
				p.setValue("max",    Integer.toString(MAXLISTSIZE));
				p.setValue("manual", m_parent.getManual());

				m_trace.writeln("Opening");
				boolean sendOk = m_parent.sendGateway(asysCmnd.NATIVE_BATCH_GETMIGRATIONITEMS, p,
														   null, err);
				if (sendOk)
				{
				  	m_reading    = true;
				}
				else
				{
				  	m_aborted = true;
				}
				return sendOk;
			}
			else if (!m_aborted   && 
					!m_reading   && 
					m_curList.length() > 0)
			{
				// OK perform the read
				strWhere = "Step2";
				asysParmHashtable p = new asysParmHashtable();
				p.setValue("listid", m_curList);
				p.setValue("start", Integer.toString(m_totalRead));
				// Read at most 100 rows per round trip; e.g. with 250 total and 200 read, the last
				// request asks for 50.
				int recsToRead = 100;
				if ((m_totalRecs - m_totalRead) < 100)
				{
				  	recsToRead = m_totalRecs - m_totalRead;
				}
				p.setValue("count", Integer.toString(recsToRead));
				m_trace.writeln("Reading " + Integer.toString(recsToRead) +
				              " records starting from " + Integer.toString(m_totalRead));
				boolean sendOk = m_parent.sendGatewayCmd(asysCmnd.DATA_LISTREAD, p, err);
				if (sendOk)
				{
				  	m_reading = true;
				}
				else
				{
				  	m_aborted = true;
				}
				return sendOk;
			}
			// Nothing is sent: a request is in flight, the reader aborted, or all lists are done.
			return true;
		}
		catch (Exception e)
		{
			// Only the step and exception class reach the caller; the original message is not
			// kept.
			Exception ex = new Exception("asysAgentMigReader.read()."+strWhere+" section : "+e.getClass().toString());
			throw ex;
		}
	}

	/**
	 *Handle a server response
	 *@param t the server response
	 *@param err the error msg received from the server.
	 *@return true if successful.
	 */
	public boolean handleResponse(asysTransact t, StringBuffer err)
	throws java.lang.Exception
	{
		// Check if we've aborted
		if (m_aborted)
		{
			return true;
		}
		String strWhere = "";
		try 
		{
			asysParmHashtable pin = (asysParmHashtable)t.m_parm;
			
			// If the command code is a get candlist response
			if (pin.m_subCmd == asysCmnd.NATIVE_BATCH_GETMIGRATIONITEMS)
			{
				strWhere = "Step1";
				// Clear the in-flight flag before chaining into read(), which would otherwise send
				// nothing.
				m_reading = false;
				// Check ok
				if (t.m_rCode == 0)
				{
				  	m_trace.writeln("Open response");
					asysParmHashtable p = (asysParmHashtable)t.m_parm;
					m_totalRecs = Integer.parseInt(p.getValue("totalrecs"));
					// A list shorter than MAXLISTSIZE is the last one. A list of exactly
					// MAXLISTSIZE leads to another open.
					if (m_totalRecs < MAXLISTSIZE)
					{
					  	m_moreRecs  = false;
					}
					m_curList  = p.getValue("listid");
					m_totalRead = 0;

					// Chain straight into the first chunk read of the new list.
					return read(err);
				}
				else
				{
					// Otherwise notify operator
					m_parent.m_parent.m_compLog.logMessage(3004,
					 "Error responsed received getting migration candidates "+
					 "to the server (%1).  Migration processing for content class %2 "+
					 "cannot continue.", t.m_errMsg, m_cclass);
					err.append(m_parent.m_parent.m_compLog.getMessage(3004,
					 "Error responsed received getting migration candidates "+
					 "to the server (%1).  Migration processing for content class %2 "+
					 "cannot continue.", t.m_errMsg, m_cclass));
					m_aborted = true;
					return false;
				}
			}
			// If the command code is a read response
			else if (t.m_cmd  == asysCmnd.DATA_LISTREAD)
			{
				strWhere = "Step2";
				m_reading = false;
				// Check ok
				if (t.m_rCode == 0)
				{
					asysParmResult res = (asysParmResult)t.m_data;
					if (res != null)
					{
					  	m_trace.writeln("Read Response NOT NULL");
					}
					else
					{
					  	m_trace.writeln("Read Response NULL");
					}

					// digestRecords calls res.count(), so a null result ends in the catch below.
					digestRecords(res);

					// If the last thing read, the clean up
					if (m_totalRead == m_totalRecs)
					{
						asysParmHashtable p = new asysParmHashtable();
						p.setValue("listid", m_curList);
						// Clear the list id before closing so read() and doneReading() see no open
						// list; the close reply needs no handling.
						m_curList = "";
						m_parent.sendGatewayCmd(asysCmnd.DATA_LISTCLOSE, p, err);
					} 
					return true;
				}
				else if (t.m_rCode == 3)
				{
					// Otherwise notify operator
					m_parent.m_parent.m_compLog.logMessage(3005,
					 "Error responsed received reading migration candiates "+
					 "(%1).  Migration processing for content class %2 "+
					 "cannot continue.", t.m_errMsg, m_cclass);
					err.append(m_parent.m_parent.m_compLog.getMessage(3005,
					 "Error responsed received reading migration candiates "+
					 "(%1).  Migration processing for content class %2 "+
					 "cannot continue.", t.m_errMsg, m_cclass));
					m_aborted = true;
					return false;
				}
				// Any other nonzero code aborts without logging and still returns true.
				m_aborted = true;
			}
			else if (t.m_cmd == asysCmnd.DATA_LISTCLOSE)
			{
				strWhere = "Step3";
			}
			return true;
		}
		catch (Exception e)
		{
			Exception ex = new Exception("asysAgentMigReader.handleResponse()."+strWhere+" section : "+e.getClass().toString());
			throw ex;
		}
	}

	/**
	 *Tell the reader to abort
	 */
	public void abort()
	{
		// Stop further opens; the close below is sent without waiting for its reply.
		m_moreRecs = false;
		m_aborted  = true;
		if (m_curList.length() > 0)
		{
			StringBuffer err = new StringBuffer();
			asysParmHashtable p = new asysParmHashtable();
			p.setValue("listid", m_curList);
			m_parent.sendGatewayCmd(asysCmnd.DATA_LISTCLOSE, p, err);
		}
		if (m_lastEle != null)
		{
			// The element being built becomes the end id, even though it was never passed to the
			// parent.
			m_EndEid=m_lastEle.m_elementId;
			setEndEid(m_EndEid);
		}
	}

	//
	// Private methods
	//

	/**
	 *Digest the records into locations belonging to elements
	 *ASSuME: multiple rows associated with one element are grouped 
	 *together such that there is only one call back to the parent 
	 *per element.
	 */
	private boolean digestRecords(asysParmResult res)
	{
		for (int i = 0; i < res.count(); i++)
		{
			asysParmVector row = res.get(i);
			// Column 2 is the element id; a change of id means the previous element is complete.
			String eid = row.get(2);
			if (m_lastEle == null)
			{
				m_lastEle = new asysAgentMigElement(m_parent, m_cclass);
				m_lastEle.m_elementId = eid;
				m_lastEle.m_gData     = row.get(10);
				// Columns 10 and 11 are taken from the element's first row only.
				m_lastEle.m_checkHint = Integer.parseInt(row.get(11));
				// First element of the first list
				if(m_lastEid.equalsIgnoreCase("0"))
				{
					m_StartEid=eid;
					setStartEid(m_StartEid);
				
				}
			}
			else if (!m_lastEle.m_elementId.equals(eid))
			{
				m_parent.newItem(m_lastEle);
				m_lastEle = new asysAgentMigElement(m_parent, m_cclass);
				m_lastEle.m_elementId = eid;
				m_lastEle.m_gData     = row.get(10);
				m_lastEle.m_checkHint = Integer.parseInt(row.get(11));
			}
			
			try
			{
				// If a column is not numeric, every raw location value is reported and the
				// exception is rethrown.
				m_lastEle.addLocation(row.get(3), row.get(4), Long.parseLong(row.get(5)),
										Integer.parseInt(row.get(6)),
										Integer.parseInt(row.get(7)),
										Integer.parseInt(row.get(8)),
										Integer.parseInt(row.get(12)),
										Integer.parseInt(row.get(13)),
										row.get(14));
			}
			
			catch (NumberFormatException nfe)
			{
				String tmp = "3:"+row.get(3)+",4:"+
					row.get(4)+",5:"+
					row.get(5)+",6:"+
					row.get(6)+",7:"+
					row.get(7)+",8:"+
					row.get(8)+",12:"+
					row.get(12)+",13:"+
					row.get(13)+",14:"+
					row.get(14);
				// Printed because handleResponse rethrows with only the exception class, dropping
				// this text.
				System.out.println("NumberFormatException : "+tmp);
				NumberFormatException newNfe = new NumberFormatException(tmp);
				throw newNfe;
			}
			m_totalRead++;
		}

		// All of the current group was read
		if (m_totalRead == m_totalRecs)
		{
			// No further list follows, so hand over the last element
			if(!m_moreRecs)
			{
				m_parent.newItem(m_lastEle);
				
			}
			// When more lists follow, the last element is not passed on, because its rows may
			// continue in the next list. The next open starts from its id.
			m_lastEid = m_lastEle.m_elementId;
			// Reset so the first row of the next list starts a new element.
			m_lastEle = null;
			m_EndEid=m_lastEid;
			setEndEid(m_EndEid);
		}
		return true;
	}
}
