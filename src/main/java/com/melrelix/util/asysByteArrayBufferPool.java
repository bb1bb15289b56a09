package com.melrelix.util;

import java.util.Vector;

/**
 * Pools of byte arrays in fixed size classes (sizes[i], starting with initAllocs[i] arrays and
 * holding at most maxAllocs[i]). allocateBuffer gives an array of the smallest class that fits
 * the request; an empty class grows by growBy arrays while under its maximum. When a class is at
 * its maximum, the request waits up to waitMillis for a release if wait is set, else (and for
 * requests larger than the largest class, or while disabled) a plain array of the asked size is
 * given, which releaseBuffer does not keep.
 */
public class asysByteArrayBufferPool
{
	private int[] m_sizes;
	private int[] m_maxAllocs;
	private int[] m_allocated;	// arrays made for each class
	private Vector[] m_free;	// free arrays of each class
	private boolean m_wait;
	private int m_growBy;
	private int m_waitMillis;
	private boolean m_enabled = true;
	private long m_unpooled = 0;	// plain arrays given out

	public asysByteArrayBufferPool(int[] sizes, int[] initAllocs, int[] maxAllocs,
								   boolean wait, int growBy, int waitMillis)
	{
		m_sizes = sizes;
		m_maxAllocs = maxAllocs;
		m_wait = wait;
		m_growBy = growBy;
		m_waitMillis = waitMillis;
		// initAllocs and maxAllocs are indexed like sizes and need at least as many entries.
		m_allocated = new int[sizes.length];
		m_free = new Vector[sizes.length];
		for (int i=0; i<sizes.length; i++)
		{
			m_free[i] = new Vector();
			for (int j=0; j<initAllocs[i]; j++)
				m_free[i].addElement(new byte[sizes[i]]);
			m_allocated[i] = initAllocs[i];
		}
	}

	public synchronized void setEnabled(boolean enabled)
	{
		m_enabled = enabled;
	}

	public synchronized byte[] allocateBuffer(int size)
	{
		int c = 0;
		// Picks the first class at least as large as the request, which is the smallest fit when
		// sizes ascend: with sizes 10 and 1024, a request of 11 gets a 1024-byte array.
		while (c < m_sizes.length && m_sizes[c] < size)
			c++;
		if (!m_enabled || c == m_sizes.length)
			return unpooled(size);
		if (m_free[c].isEmpty())
		{
			for (int j=0; j<m_growBy && m_allocated[c] < m_maxAllocs[c]; j++)
			{
				m_free[c].addElement(new byte[m_sizes[c]]);
				m_allocated[c]++;
			}
		}
		if (m_free[c].isEmpty() && m_wait)
		{
			try
			{
				// The wait releases the monitor so releaseBuffer can run. It happens once, and a
				// class still empty afterwards falls back to a plain array. A waitMillis of 0
				// waits until notified.
				wait(m_waitMillis);
			}
			catch (InterruptedException e)
			{
			}
		}
		if (m_free[c].isEmpty())
			return unpooled(size);
		// Free arrays are reused last in, first out.
		return (byte[])m_free[c].remove(m_free[c].size() - 1);
	}

	private byte[] unpooled(int size)
	{
		m_unpooled++;
		return new byte[size];
	}

	public synchronized void releaseBuffer(byte[] buf)
	{
		for (int c=0; c<m_sizes.length; c++)
		{
			if (m_sizes[c] == buf.length)
			{
				// The free list never grows past the arrays made for the class, so a surplus array
				// of a class size is dropped; arrays of any other length are never kept.
				if (m_free[c].size() < m_allocated[c])
				{
					m_free[c].addElement(buf);
					notifyAll();
				}
				return;
			}
		}
	}

	// e.g. "enabled 10:1/1 1024:0/2 ... plain:3": per class, free/made arrays
	public synchronized String toString()
	{
		StringBuffer sb = new StringBuffer(m_enabled ? "enabled" : "disabled");
		for (int c=0; c<m_sizes.length; c++)
			sb.append(" " + m_sizes[c] + ":" + m_free[c].size() + "/" + m_allocated[c]);
		sb.append(" plain:" + m_unpooled);
		return sb.toString();
	}
}
