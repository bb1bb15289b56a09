package com.melrelix.util;

/**
 * A boolean that threads can wait on. Callers may hold this object's monitor while they
 * wait: the waits release it.
 */
public class asysBooleanLock {

	private boolean m_value;

	public asysBooleanLock(boolean initialValue) {
		m_value = initialValue;
	}

	public synchronized void setValue(boolean newValue) {
		// Only a real change wakes waiters; setting the current value notifies no one.
		if (newValue != m_value) {
			m_value = newValue;
			notifyAll();
			}
	}

	public synchronized boolean isTrue() {
		return m_value;
	}

	/**
	 * Waits until the value is true; a timeout of 0 waits without limit.
	 * Returns the value at the end of the wait.
	 */
	public synchronized boolean waitUntilTrue(long msTimeout) throws InterruptedException {
		return waitUntilStateIs(true, msTimeout);
	}

	public synchronized boolean waitUntilFalse(long msTimeout) throws InterruptedException {
		return waitUntilStateIs(false, msTimeout);
	}

	private synchronized boolean waitUntilStateIs(boolean state, long msTimeout) throws InterruptedException {
		if (msTimeout == 0L) {
			while (m_value != state) wait();
			return true;
			}
		long endTime = System.currentTimeMillis() + msTimeout;
		long msRemaining = msTimeout;
		while ((m_value != state) && (msRemaining > 0L)) {
			wait(msRemaining);
			// Recomputing from the clock keeps spurious or unrelated wakeups from stretching the
			// total wait: a 500 ms wait woken after 200 ms waits about 300 more.
			msRemaining = endTime - System.currentTimeMillis();
			}
		return (m_value == state);
	}
}
