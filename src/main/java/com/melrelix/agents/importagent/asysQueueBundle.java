package com.melrelix.agents.importagent;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysParmBundle;
import com.melrelix.util.asysQueue;
import com.melrelix.util.asysTrace;

import java.util.Hashtable;

/**
 * Queue of bundles with two inputs: the inherited list is drained first, then the new bundle
 * queue. Open bundles are counted and throttled between a high and a low watermark, and each open
 * bundle is tracked per batch by its start sequence.
 */
public class asysQueueBundle extends asysQueue
{

	private asysQueue newBundles = new asysQueue();

	private int openBundlesHigh;

	private int openBundlesLow;

	private volatile int openBundles;

	/**
	 * Set once the open count reaches the high watermark and cleared only when the count drops
	 * below the low watermark, so producers stay blocked over the whole band between the two
	 * marks.
	 */
	private volatile boolean toMany = false;

	private asysLogIF log = null;

	private asysTrace trace = null;

	private Hashtable openBatches = new Hashtable();

	private volatile boolean retryState = false;

	public asysQueueBundle()
	{
		super();
		// With both marks at 100, adding blocks at 100 open bundles and resumes once the count
		// drops to 99.
		this.openBundlesHigh = 100;
		this.openBundlesLow = 100;
		this.openBundles = 0;
	}

	/*
	 * Creates a queue with open bundle limits, trace and log file
	 *
	 * @param	openBundlesHigh		the high watermark for open bundles
	 *								(it has to be greater than 0)
	 * @param	openBundlesLow		the low watermark for open bundles (it
	 *								has to be greater than 0 and smaller than
	 *								the high watermark for open bundles)
	 * @param	log					a log file interface object
	 * @param	trace				a trace object
	 */
	public asysQueueBundle(int openBundlesHigh, int openBundlesLow, asysLogIF log, asysTrace trace)
	{
		super();

		// Non-positive limits are clamped: a high mark of 0 becomes 1, and a low mark of 0 takes
		// the high mark's value. The low mark is then capped at the high mark, so low <= high
		// always holds.
		this.openBundlesHigh = (openBundlesHigh > 0 ? openBundlesHigh : 1);
		this.openBundlesLow = (openBundlesLow > 0 ? openBundlesLow : this.openBundlesHigh);
		if(this.openBundlesLow > this.openBundlesHigh)
			this.openBundlesLow = this.openBundlesHigh;
		this.trace = trace;
		this.log = log;
		this.openBundles = 0;
	}

	/*
	 * Returns the number of open bundles.
	 *
	 * @return					the number of open bundles.
	 */
	public synchronized int openBundles()
	{
		return openBundles;
	}

	/*
	 * Adds an element at the end of the new bundle queue. If the number
	 * of open bundles is equal to or greater than the high watermark,
	 * the thread will wait until the number of open bundles is below the
	 * low watermark. The bundle is also registered in the open batch table.
	 *
	 * @param	bundle	the bundle to be added to the new bundle queue
	 *
	 * @throws InterruptedException if the thread is interrupted
	 *							(stopping or anything else)
	 */
	public synchronized boolean addNewBundle(asysParmBundle bundle) throws InterruptedException
	{
		// Only this path is throttled and counted. The wait releases the monitor, so
		// decrementsOpenBundles can run and wake this thread.
		waitWhileToMany();
		boolean changed = newBundles.add(bundle);
		insertBundle(bundle.getBatchID(),  bundle.getStartSeq(), bundle.getError());
		openBundles++;
		// With a high mark of 3, the third add sets toMany, and the fourth caller blocks before
		// adding.
		if(openBundles >= openBundlesHigh)
			toMany = true;
		// Wakes consumers blocked in waitWhileEmpty, which also wait on this monitor.
		notifyAll();
		return changed;
	}

	/*
	 * Adds an element at the end of the new bundle queue. No open bundle
	 * handling will be done for this bundle because this is a retry bundle.
	 *
	 * @param	bundle	the bundle to be added to the new bundle queue
	 *
	 * @throws InterruptedException if the thread is interrupted
	 *							(stopping or anything else)
	 */
	public synchronized boolean addCommitErrBundle(asysParmBundle bundle) throws InterruptedException
	{
		// Retry bundles bypass the watermark and are never inserted into the open batch table. A
		// later decrementsOpenBundles for one of them still lowers the count of regular bundles.
		return newBundles.add(bundle);
	}


	/*
	 * Removes all of the elements from the queue.
	 * The queue will be empty after this call returns.
	 *
	 * @throws InterruptedException if the thread is interrupted
	 *							(stopping or anything else)
	 */
	public synchronized void clear() throws InterruptedException
	{
		// Empties the inherited list, the new bundle queue and both flags. The open bundle count
		// and the open batch table are left untouched.
		while (!getList().isEmpty())
			getList().removeFirst();
		newBundles.clear();
		full = false;
		toMany = false;
		notifyAll();
	}

	/*
	 * Removes the bundle from its open batch and decrements the number of
	 * open bundles if the number of open bundles is greater than zero.
	 */
	public synchronized void decrementsOpenBundles(String batchid, long seqnum)
	{
		removeBundle(batchid, seqnum);
		// The count never goes below zero, even on a duplicate or unmatched decrement.
		if(this.openBundles > 0)
			this.openBundles--;	
		// Waiters are released only on crossing the low watermark, not on every decrement.
		if(isToMany() && this.openBundles < this.openBundlesLow)
		{
			toMany = false;
			notifyAll();
		}
	
	}

	/* Check if bundle from batch id and a particular start sequence number
	 * exists in the new bundle queue.
	 *
	 * @param	batchid		the batchid of the bundle that we are looking for.     
	 * @param	startseq	is the start sequence number that appears in the batch.
	 *
	 * @return	true  one batch id and start sequence number have been found in
	 *				the new bundle queue.
	 */
	public synchronized boolean exists(String batchid, long startseq)
	{
		// Linear scan of the new bundle queue only. Bundles in the inherited list or already
		// removed are not found.
		for (int i = 0; i < newBundles.getSize(); i++)
		{
			asysParmBundle bundle = (asysParmBundle)newBundles.get(i);
			String bundleBatchId = bundle.getBatchID();
			long bundleStartSeq = bundle.getStartSeq();
			if (bundleBatchId.equals(batchid) && bundleStartSeq == startseq)
				return true;
		}
		return false;
	}

	/* Checks if the open bundle queue limit is reached.
	 *
	 * @return true  if the open bundle limit is reached.
	 */
	public synchronized boolean isToMany()
	{
		return toMany;
	}

	/*
	 * Causes the thread to wait while open bundle limit is reached and wakes
	 * up when it is below the low watermark or anyone calls notifyAll on
	 * this queue.
	 *
	 * @throws InterruptedException if the thread is interrupted
	 *							(stopping or anything else)
	 */
	public synchronized void waitWhileToMany() throws InterruptedException
	{
		while(isToMany())
			this.wait();
	}

	/*
	 * Returns an array with the open batch ids.
	 *
	 * @return an array with open batch ids
	 */
	public synchronized Object[] getOpenBatches()
	{
		// Snapshot of the keys. A batch stays listed until removeBatch, even when its table of
		// sequences is empty.
		Object[] a = openBatches.keySet().toArray();
		return (a);
	}

	/*
	 * Adds a new batch id and a start sequence number to the open batch
	 * table.
	 *
	 * @param batchid is the used batch id.
	 * @param seqnum is the first sequence number from this particular batch.
	 * @param error  specifies if and error had occurred.
	 * 				 = 0	no error had occurred.
	 * 				 = 4	parsing error. Bundle had not been inserted into 
	 *						database.
	 *				 = 8	processing error. Bundle had been inserted into 
	 *						database.
	 */
	public synchronized void insertBundle(String batchid, long seqnum, int error)
	{
		// Sequences are keyed by their decimal string, so re-inserting the same start sequence
		// overwrites its flag instead of adding an entry. "Yes" marks any non-zero error.
		Hashtable batch = (Hashtable)openBatches.get(batchid);
		if(batch == null)
		{
			batch = new Hashtable();
			if (error != 0)
				batch.put(Long.toString(seqnum), "Yes");
			else
				batch.put(Long.toString(seqnum), "No");
			openBatches.put(batchid, batch);
		}
		else
		{
			if (error != 0)
				batch.put(Long.toString(seqnum), "Yes");
			else
				batch.put(Long.toString(seqnum), "No");
		}
	}

	/*
	 * Removes the first element from the queue. If the queue is empty the
	 * thread will be suspended until an item was added to it.
	 * First the queue from existing elements will be read, if every thing
	 * from the existing elements is read the new bundle queue will be read.
	 *
	 * @return					an object read from the queue.
	 *
	 * @throws InterruptedException if the thread is interrupted
	 *							(stopping or anything else)
	 */
	public synchronized Object remove() throws InterruptedException
	{
		Object obj = null;

		waitWhileEmpty();
		// The inherited list has priority, and the new bundle queue is read only when it is empty.
		// After the wait, obj is still null only if retry state or clear left both queues empty on
		// a wake-up.
		if(!this.isEmpty())
			obj = super.removeNoWait();
		else if(!newBundles.isEmpty())
			obj = newBundles.removeNoWait();
		// Clears the inherited high-watermark flag once the size drops below its low mark.
		if(full && this.getSize() < this.getLowWaterMark())
			full = false;
		notifyAll();		// empty and full is tested

		return obj;
	}


	/*
	 * Removes a batch id from the open batch table.
	 *
	 * @param	batchid	  identifies the batch that should be removed.
	 *
	 */
	public synchronized void removeBatch(String batchid)
	{
		openBatches.remove(batchid);
	}

	/*
	 * Check if the retry state had been set.
	 *
	 *	@return	true the processing reaches the retry state
	 */
	public boolean isInRetryState()
	{
		return this.retryState;
	}

	/*
	 * Puts the import agent in the retry state. While in this state the
	 * new bundle queue will not be read.
	 */
	public synchronized void setRetryState()
	{
		// Wakes consumers so they re-check the wait condition. Bundles already in the inherited
		// list are still served while in retry state.
		this.retryState = true;
		notifyAll();
	}

	/*
	 * Puts the import agent out of the retry state, so the new bundle
	 * queue will be read again.
	 */
	public synchronized void resetRetryState()
	{
		this.retryState = false;
		notifyAll();
	}

	/*
	 * Checks wether the batch id is an open batch (had processed bundles)
	 * or not (there was no bundle for this batch)
	 *
	 * @param	batchid	  identifies the batch that should be checked.
	 *
	 * @return	true  if the batch id is an open batch (there are processed
	 *				bundles but not the last bundle of the batch had been
	 *				processed).
	 *
	 */
	public synchronized boolean isOpenBatch(String batchid)
	{
		Hashtable batch = (Hashtable)openBatches.get(batchid);
		// A batch with a table but no remaining sequences counts as not open.
		if(batch != null && batch.size() > 0)
			return true;
		else
			return false;
	}

	/*
	 * Causes the thread to wait while the list is empty and either the
	 * new bundle queue is empty or the agent is in the retry state. It
	 * wakes up when anyone calls notifyAll on this queue.
	 *
	 * @throws InterruptedException if the thread is interrupted
	 *							(stopping or anything else)
	 */
	public synchronized void waitWhileEmpty() throws InterruptedException
	{
		// In retry state only the inherited list is served, even if new bundles are waiting.
		while (isEmpty() && (newBundles.isEmpty() || retryState))
			this.wait();
	}

	/*
	 * Removes a bundle from a open batch.
	 *
	 * @param batchid indicates the open batch from which the bundle will be
	 *				  removed.
	 * @param seqnum  is the start sequence number of the bundle that will be
	 *				  removed.
	 *
	 */
	private synchronized void removeBundle(String batchid, long seqnum)
	{
		Hashtable batch = (Hashtable)openBatches.get(batchid);
		if(batch != null)
		{
			batch.remove(Long.toString(seqnum));
		}

	}
}
