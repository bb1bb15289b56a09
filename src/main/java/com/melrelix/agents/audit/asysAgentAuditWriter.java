package com.melrelix.agents.audit;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the base class, which defines the interface for all classes
 * that will be the actual subscribers to our pub/sub.
 *
 */



public class asysAgentAuditWriter {
	protected asysLogIF m_log;
	protected asysAgentAudit m_parent;

	protected auditWriterThread m_thread;

	protected int m_nDBType = 1;

	protected Hashtable m_htGroup;

	protected String m_szGroup;

	protected String m_szAuditAgentName;

	protected String m_szAuditWriterName = "";
	protected String m_szAuditWriterDesc = "";
	protected String m_szAuditWriterClassName = "";
	protected String m_szAuditWriterEncoding = "unicode";
	protected String m_szAuditWriterId = "";

	protected String m_szAuditWriterOpClass;
	protected String m_szExpr = null;
	private Vector m_queue = new Vector();
	private boolean m_blnExprError = false;

	public void setDetails(asysLogIF log, asysAgentAudit parent) {
		m_log = log;
		m_parent = parent;
	}

	public void setPostProcParms(
		int nDBType,
		String szGroup,
		Hashtable ht,
		String szAuditAgentName) {

		m_nDBType = nDBType;
		m_szGroup = szGroup;
		m_htGroup = ht;

		m_szAuditAgentName = szAuditAgentName;
	}

	public void start() {
			//create and start the thread on which we run
		m_thread = new auditWriterThread();
		// The worker runs on its own thread; newTrans and stop both dereference m_thread, so start
		// must be called before either.
		Thread t = new Thread(m_thread, "AuditWriter");
		t.start();
	}

	/**
	 * terminate runs first, so queued transactions are answered with error 1005 while the worker
	 * is still alive; only then is the loop told to end.
	 */
	public void stop() {
		terminate();
		m_thread.stop();
	}

	class auditWriterThread implements Runnable 
	{
		private boolean m_terminate = false;

		public auditWriterThread() {
		}

		public void run()
		{
			// m_terminate is read outside the monitor and is not volatile, so this loop is not
			// guaranteed to see stop(); the notify in stop only wakes a thread blocked in
			// waitTrans.
			while (!m_terminate)
			{
				waitTrans();
				process();
				processDone();
			}
		}

			// wait until there's something to process
		private synchronized void waitTrans() {
			try
			{
				// A loop, not a single check, so a spurious wakeup goes back to waiting, while a
				// notify from stop() ends the wait.
				while (m_queue.size() < 1 && !m_terminate)
					this.wait();
			}
				//if anything goes wrong we just continue and try again
			catch (Exception e) {
			}
		}

		public synchronized void putTrans(asysTransact t) {
			m_queue.addElement(t);
			notify();
		}

		public synchronized void stop() {
			m_terminate = true;
			notify();
		}

		/**
		 * The whole drain runs under the worker's monitor, so putTrans blocks until the queue is
		 * empty; a long handler delays every caller of newTrans.
		 */
		private synchronized void process() {
			boolean blnHasMore = true;
	
			while (blnHasMore) {
				if (m_queue.size() > 0) {
					asysTransact t = (asysTransact) m_queue.elementAt(0);
	
					switch (t.m_cmd) {
						case asysCmnd.AUDIT_GET :
						{
							handleGet(t);
							break;
						}
	
						case asysCmnd.AUDIT_PUT :
						{
							handlePut(t);
							break;
						}
	
						case asysCmnd.AUDIT_STOP :
						{
							// 702 is answered and taken out before cleanUp, so only the other queued
							// transactions get the 1005 stopped error. The 702 is then put back at
							// index 0 and is removed below.
							handleTransResponse(t, 0, 0, "", "", "");
							m_queue.removeElementAt(0);
							cleanUp();
							m_queue.insertElementAt(t, 0);
							break;
						}
						case asysCmnd.CONTROL_GETACTIVITY :
						{
							String szActivity = null;

							// The parameter type is matched by exact class name, so a subclass of
							// either parm class leaves szActivity null and the transaction is
							// dropped without a response.
							if (t.m_parm.getClass().getName()
								.equals("com.melrelix.base.asysParmHashtable"))
							{
									asysParmHashtable p =	(asysParmHashtable) t.m_parm;
									szActivity = p.getValue("auditActivity");
							}
							else
								if (t.m_parm.getClass().getName()
									.equals("com.melrelix.base.asysParmNameValue"))
								{
										asysParmNameValue p =
											(asysParmNameValue) t.m_parm;
										szActivity = p.getValue("VALUE");
								}
							if (szActivity != null )
							{
								if (szActivity.equals("activity"))
									handleActivity(t);
								else
									if (szActivity.equals("writerparms"))
										handleConfig(t);
									else
										if (szActivity.equals("writerdetail"))
											handleActivity(t);
							}
							break;
						}

						default :
							handleUnknownTran(t);
					}
					// The element is removed only after its handler returns; a handler exception
					// ends the worker thread with the transaction still at the head of the queue.
					m_queue.removeElementAt(0);
				} else {
					blnHasMore = false;
				}
			}
		}

		public synchronized void cleanUp() {
			// Responds to queued transactions and removes them, so process() does not hand them
			// to a handler afterwards.
			while (m_queue.size() > 0) {
				asysTransact t = (asysTransact) m_queue.remove(0);
				handleTransResponse(
					t,
					asysTransact.RCODE_ERROR,
					1005,
					"Audit writer [ %1 ] was stopped while the transaction was in a queue waiting to be processed.",
					m_szAuditWriterId,
					"");
	
			}
		}
	}

	public synchronized void newTrans(asysTransact t) {
			// hashtable based transactions are filtered before being queued
		if (t.m_parm
			.getClass()
			.getName()
			.equals("com.melrelix.base.asysParmHashtable"))
		{
			asysParmHashtable ht = (asysParmHashtable) t.m_parm;
				// if it's using the expression to get audit out, let audit post process figure it out
			String szSource = ht.getValue("auditSource");
			// Only hashtable transactions that did not come back from the post processor are
			// filtered here; everything else is queued unconditionally.
			if (szSource == null
				|| (szSource != null && !szSource.equals("auditPostProc")))
			{
				String szAuditAction = ht.getValue("auditAction");
				if (szAuditAction == null)
					szAuditAction = "0";

				int nAuditAction = 0;

				try
				{
					nAuditAction = Integer.parseInt(szAuditAction);
					// auditAction outside 0..3, or not a number, counts as 0 (command filter
					// only). A value of 3 passes through with no filter at all.
					if (nAuditAction < 0 || nAuditAction > 3)
						nAuditAction = 0;
				}
				catch (NumberFormatException nfe)
				{
					nAuditAction = 0;
				}

				if (nAuditAction == 1
					|| nAuditAction == 2)
				{
					String szExpr = ht.getValue("expr");
					if (szExpr == null)
						szExpr = m_szExpr;
					// Actions 1 and 2 need an expression from the transaction or the writer's EXPR
					// setting; without one they fall back to 0. evaluate() reads only the
					// transaction's "expr", so a transaction that relies on the writer's default
					// passes a null expression to the parser.
					if (szExpr == null || szExpr.equals(""))
						nAuditAction = 0;
				}

				boolean blnRet = false;
				m_blnExprError = false;
				
				switch (nAuditAction)
				{
					case 0:
					{
						if (!inCmd(t))
							blnRet = true;
						break;
					}
					case 1:
					{
						if (!evaluate(t))
							blnRet=true;
						break;
					}
					case 2:
					{
						if (!inCmd(t))
						{
							blnRet=true;
							break;
						}
						if (!evaluate(t))
							blnRet=true;
						break;
					}
				}
				// A filtered-out transaction is answered with success and never queued, so the
				// sender sees no difference from a written one.
				if (blnRet)
				{
					if (!m_blnExprError)
						handleTransResponse(t,0,0,"","","");
					return;
				}
			}
		}

		m_thread.putTrans(t);
	}

protected void startParms(String name, Hashtable attribs)
	{
	}
protected void endParms(String name)
	{
	}
protected void initialize()
	{
	}
	protected void terminate() {
		m_thread.cleanUp();
	}

	protected void handleGet(asysTransact t) {
	}

	protected void handlePut(asysTransact t) {
	}

	protected void handleActivity(asysTransact t) {
	}

	protected void handleConfig(asysTransact t) {
	}

	protected void handleUnknownTran(asysTransact t) {
		handleTransResponse(
			t,
			asysTransact.RCODE_ERROR,
			1006,
			"Unknow transaction (cmd=%1) (SourceAgent=%2).",
			Integer.toString(t.m_cmd),
			t.m_srcAgent);
	}

	protected void handleRSP(asysTransact t) {
	}

	public void processDone() {
	}

	protected boolean evaluate(asysTransact t)
	{
		asysAuditParser ap = new asysAuditParser();

		ap.setGroup(m_htGroup);

		asysParmHashtable ht = (asysParmHashtable) t.m_parm;

		String szExpr = ht.getValue("expr");

		boolean blnOK = ap.parse(szExpr);

		if (blnOK)
		{
			StringBuffer err = new StringBuffer();
			// A parsed expression that evaluates false only returns false, which makes newTrans
			// answer with success. Only a parse failure sends error 1007, and newTrans then sends
			// no success response for the same transaction.
			blnOK = ap.evalExpr(ht, err);

		}
		else
		{
			handleTransResponse(t, asysTransact.RCODE_ERROR, 1007, 	"Invalid reqular expression in transaction (expr=%1) (SourceAgent=%2).", szExpr, t.m_srcAgent);
			m_blnExprError = true;
		}
		return blnOK;
	}

	private boolean inCmd(asysTransact t)
	{
		boolean blnOK = false;

		asysParmHashtable ht = (asysParmHashtable) t.m_parm;
		String szSubCmd = ht.getValue("subCmd");
		int cmd;

		try
		{
			// A missing or non-numeric subCmd becomes 0, and any value <= 0 never matches a group.
			cmd = Integer.parseInt(szSubCmd);
		}
		catch (NumberFormatException nfe)
		{
			cmd = 0;
		}

		if (cmd > 0 && m_htGroup != null)
		{
				// loop through all the groups
			Enumeration e = m_htGroup.keys();
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				asysAuditPPStru pps = (asysAuditPPStru) m_htGroup.get(key);

					// look at the ranges first
				for (int j = 0; j < pps.m_nRangeSize; j++)
				{
					// m_nRange[0][j] and m_nRange[1][j] are the inclusive low and high ends of
					// range j; for example 700..702 accepts 701.
					if (cmd >= pps.m_nRange[0][j] && cmd <= pps.m_nRange[1][j])
					{
						blnOK = true;
						break;
					}
				}

					// did not find in the ranges
					// checked the list
				if (!blnOK)
				{
					for (int j = 0; j < pps.m_nListSize; j++)
					{
						if (cmd == pps.m_nList[j])
						{
							blnOK = true;
							break;
						}
					}
				}

					// if we found it, we're done
					// so break out of the loop
				if (blnOK)
					break;
			}
		}

		return blnOK;
	}

	public String writerClassName()
	{
		return m_szAuditWriterClassName;
	}
	protected void handleTransResponse(
		asysTransact t,
		int severity,
		int msgId,
		String msg,
		String instance1,
		String instance2)
	{
			// reply only if the sender expects a response, otherwise log errors
		if (t.m_flags == asysTransact.RSP_REQUESTED )
		{
			if (severity == 0 )
				m_parent.respond(t);
			else
				m_parent.respond( t,
					severity,
					msgId,
					msg,
					instance1,
					instance2);			
		}
		else
			if (severity != 0)	
				m_parent.m_compLog.logMessage(msgId, msg, instance1, instance2);
	}
	protected String getCommand(int cmdNum)
	{
		String res = "";
		switch(cmdNum)
		{
			case asysCmnd.NATIVE_USR_ADDELEMENT:
				res ="PUT";
				break;
			case asysCmnd.NATIVE_USR_GETCONTENT:
				res ="GET";
				break;
			case asysCmnd.NATIVE_USR_DELELEMENT:
				res ="DELETE";
				break;
			case asysCmnd.NATIVE_USR_ADDELEMENTBATCH:
				res ="BATCHPUT";
				break;
			case asysCmnd.NATIVE_USR_REPLACECONTENT:
				res ="REPLACE";
				break;
			case asysCmnd.NATIVE_USR_GETCONTENTS:
				res ="BATCHGET";
				break;				
			default:
				// Unmapped command numbers are shown as their decimal text, for example 1400 gives
				// "1400".
				res = Integer.toString(cmdNum);
		}
		return res;
	}		
}
