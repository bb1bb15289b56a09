package com.melrelix.util;

import java.util.LinkedList;

/**
 * A blocking FIFO queue. With a high water mark, add() blocks once the queue holds that many
 * elements and stays blocked until it drops below the low water mark. All waits are on this
 * object's monitor, so subclasses can wait and notify on it too.
 */
public class asysQueue {

	private LinkedList	m_list		= new LinkedList();
	private int			m_highWater	= 0;		// 0 = no limit
	private int			m_lowWater	= 0;

	/** set at the high water mark, cleared below the low water mark */
	protected boolean	full		= false;

	public asysQueue() {
	}

	public asysQueue(int highWater, int lowWater) {
		m_highWater = (highWater > 0 ? highWater : 0);
		// A low mark of 0 or less takes the high mark, and the low mark is never above the high
		// one. With (100, 20), add blocks at 100 elements and resumes once the size drops below
		// 20. With (100, 0), one removal reopens it.
		m_lowWater = (lowWater > 0 ? lowWater : m_highWater);
		if (m_lowWater > m_highWater) m_lowWater = m_highWater;
	}

	/**
	 * Adds at the end; blocks while the queue is full.
	 */
	public synchronized boolean add(Object o) throws InterruptedException {
		while (full) wait();
		m_list.addLast(o);
		// The add that reaches the mark still goes in, so the size reaches exactly the high mark.
		if (m_highWater > 0 && m_list.size() >= m_highWater) full = true;
		// Wakes threads in remove() and waitWhileEmpty(), and any subclass waiting on this
		// monitor.
		notifyAll();
		return true;
	}

	/**
	 * Removes the first element; blocks while the queue is empty.
	 */
	public synchronized Object remove() throws InterruptedException {
		waitWhileEmpty();
		return removeNoWait();
	}

	/**
	 * Removes the first element, or returns null when the queue is empty.
	 */
	public synchronized Object removeNoWait() {
		if (m_list.isEmpty()) return null;
		Object o = m_list.removeFirst();
		// Cleared only below the low mark, so a full queue does not reopen after each single
		// removal.
		if (full && m_list.size() < m_lowWater) full = false;
		notifyAll();
		return o;
	}

	public synchronized Object get(int index) {
		return m_list.get(index);
	}

	public synchronized int getSize() {
		return m_list.size();
	}

	public synchronized boolean isEmpty() {
		return m_list.isEmpty();
	}

	public synchronized void clear() throws InterruptedException {
		m_list.clear();
		// Wakes blocked add() callers and waitUntilEmpty().
		full = false;
		notifyAll();
	}

	public int getLowWaterMark() {
		return m_lowWater;
	}

	/**
	 * This is the live list, returned without the lock. Changes made through it neither update
	 * full nor wake waiters.
	 */
	public LinkedList getList() {
		return m_list;
	}

	public synchronized void waitWhileEmpty() throws InterruptedException {
		while (m_list.isEmpty()) wait();
	}

	public synchronized void waitUntilEmpty() throws InterruptedException {
		while (!m_list.isEmpty()) wait();
	}
}
