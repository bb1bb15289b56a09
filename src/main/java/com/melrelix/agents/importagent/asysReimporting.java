package com.melrelix.agents.importagent;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysParmBundle;
import com.melrelix.util.asysBooleanLock;
import com.melrelix.util.asysQueue;
import com.melrelix.util.asysTrace;

/**
 * Background thread that takes bundles from the reimport queue and hands them to the bundle queue.
 * It starts suspended until start() is called.
 */
public class asysReimporting
{
	private asysAgentImport parent = null;

	private Thread internalThread = null;

	private asysLogIF log = null;

	private volatile boolean continueLooping = true;

	private asysTrace trace = null;

	private asysQueueBundle bundles = null;

	private asysError errBundles = null;

	private asysStatistic statBundles = null;

	private asysBooleanLock suspendImport = new asysBooleanLock(true);

	private asysBooleanLock internalThreadSuspended = new asysBooleanLock(true);

	private asysQueue reimportBundles = null;

	private asysRecovery list = null;

	public asysReimporting(asysAgentImport parent, asysError errBundles, asysStatistic statBundles, asysRecovery list,
		asysQueueBundle bundles, asysQueue reimportBundles, asysLogIF log, asysTrace trace)
	{
		this.parent = parent;
		this.trace = trace;
		this.log = log;
		this.bundles = bundles;
		this.errBundles = errBundles;
		this.statBundles = statBundles;
		this.reimportBundles = reimportBundles;
		this.list = list;

		// The thread starts in the constructor, but it blocks in waitWhileSuspended because
		// suspendImport starts true.
		startRunnable();
	}

	public boolean isAlive()
	{
		return internalThread.isAlive();
	}

	protected void runReimporting()
	{
		asysParmBundle bundle = null;
		while (continueLooping)
		{
			try
			{
				waitWhileSuspended();
			}
			catch (java.lang.InterruptedException x)
			{
				// Re-asserting the interrupt makes the next blocking wait throw again at once.
				// With continueLooping still true, the loop spins and logs until terminate sets it
				// false.
				Thread.currentThread().interrupt();
				writeToTrace("Reimporting Thread for " + parent.m_name +
					" - Waiting to start or resume - Thread Interrupted.");
				writeToLog(855, "Reimporting Thread for %1 - Waiting to start or resume "
					+ "- Thread Interrupted.", parent.m_name, "");
				continue;
			}

			try
			{
				bundle = (asysParmBundle)reimportBundles.remove();
			}
			catch (java.lang.InterruptedException x)
			{
				Thread.currentThread().interrupt();
				writeToTrace("Reimporting Thread for " + parent.m_name +
					" - Waiting for next bundle - Thread Interrupted.");
				writeToLog(856, "Reimporting Thread for %1 - Waiting for next bundle "
					+ "- Thread Interrupted.", parent.m_name, "");
				continue;
			}

			try
			{
				writeToTrace("Reprocessing bundle (Batch ID: "
					+ bundle.getBatchID() + " Start: " + bundle.getStartSeq()
					 + " End: " + bundle.getEndSeq() + ") " + parent.m_name  +  ".");

				String batchid = bundle.getBatchID();
				long start = bundle.getStartSeq();

				bundle.getValue("BATCHARCHIVE");
				// A batch missing from the statistics is moved back. If it is still missing after
				// the move, this is only logged.
				if(!statBundles.isContained(batchid))
				{
					writeToTrace("Batch does not exists in statististic ("
							+ batchid + ")");
					statBundles.move(batchid);
					statBundles.save();
					if(!statBundles.isContained(batchid))
						writeToLog(901, "%1%2", "Batch still does not exists in statististic", batchid);
				}
				//if last command was test or get the bundle from the error list
				if(bundle.getCommand() == 8)
				{
					//remove bundle from the error queue
					errBundles.remove(batchid, start);
					errBundles.save();
					statBundles.decrementError(batchid);
					statBundles.save();
					/* add bundle to the recovery list. Now it is a commit
					 * error and we have to reimport it.
					 */
					list.add(bundle.getBatchID(), bundle.getStartSeq(), bundle.getEndSeq(), false);
					list.save();
				}
				// Marks the bundle before it enters the throttled queue. The add may block on the
				// high watermark, and an interrupt there drops the bundle and logs it as an error.
				bundle.setCommand(10);
				try
				{
					bundles.addNewBundle(bundle);
				}
				catch (java.lang.InterruptedException x)
				{
					Thread.currentThread().interrupt();
					throw x;
				}

				writeToTrace("Bundle had been reprocess (Batch ID: "
					+ bundle.getBatchID() + " Start: " + bundle.getStartSeq()
					 + " End: " + bundle.getEndSeq() + ") " + parent.m_name + ".");
			}
			catch (java.lang.Exception x)
			{
				writeToTrace("Error completing a bundle (Batch ID: "
					+ bundle.getBatchID() + " Start: " + bundle.getStartSeq()
					 + " End: " + bundle.getEndSeq() + ") for reprocess - agent ( "
					+ parent.m_name + ").");
				writeToLog(828, "Error completing a bundle (%1) "
					+ "for reprocess - agent (%2).", bundle.getBatchID() + " : "
						+ bundle.getStartSeq() + " : " + bundle.getEndSeq()
							, parent.m_name);
			}
		}
	}

	public void start()
	{
		suspendImport.setValue(false);
	}

	protected void startRunnable()
	{
		// wrap core logic in a runnable
		Runnable r = new Runnable()
		{
			public void run()
			{
				boolean cont = true;
				// The loop ends only when runReimporting returns normally. Runtime exceptions are
				// logged and the loop is re-entered.
				while (cont)
				{
					try
					{
						runReimporting();
						cont = false;
					}
					catch(Exception x)
					{
						writeToTrace("Reimporting Thread for " + parent.m_name +
						" - Unknown exeception(" + x.getMessage() + ") - Thread Interrupted.");
						writeToLog(857, "Reimporting Thread for %1 - Unknown "
						+ "(%2) - Thread Interrupted.", parent.m_name, x.getMessage());
					}
				}
			}
		};

		writeToTrace("Starting Reimporting Thread - " + parent.m_name);
		internalThread = new Thread(r, "ImportReimporting");
		internalThread.start();
	}

	public void stop()
	{
		writeToTrace("suspending the Reimporting Thread - "+ parent.m_name);

		suspendImport.setValue(true);
	}

	public void terminate()
	{
		continueLooping = false;
		internalThread.interrupt();
		writeToTrace("terminating Reimporting Thread - " + parent.m_name);
	}

	protected void waitWhileSuspended() throws InterruptedException
	{
		synchronized (suspendImport)
		{
			// waitUntilFalse(0) presumably waits without a timeout. The second lock records the
			// suspended state while waiting, and finally clears it even when interrupted.
			if (suspendImport.isTrue())
			{
				try
				{
					internalThreadSuspended.setValue(true);
					suspendImport.waitUntilFalse(0);
				}
				finally
				{
					internalThreadSuspended.setValue(false);
				}
			}
		}
	}

	/*
	 * write a message into the trace.
	 * @param	message		message to be written into the trace
	 *
	 */
	protected void writeToTrace(String message)
	{
		if(trace != null)
			trace.writeln(message);
	}

	/*
	 * write a message into the log file.
	 * @param	msgID			message id
	 * @param	message			message to be written into the log file
	 * @param	ins1			first insertion text of the message
	 * @param	ins2			second insertion text of the message
	 *
	 */
	protected void writeToLog(int msgID, String message, String ins1, String ins2)
	{
		if(log != null)
			log.logMessage(msgID, message, ins1, ins2);
	}

}
