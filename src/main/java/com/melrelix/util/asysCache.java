package com.melrelix.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class asysCache
{
	// item holder preserving access information
	private class itemStat
	{
		public String	m_key;
		public Object	m_item;
		public int		m_lastAccess;
		public long		m_now;

		public itemStat()
		{
			m_key = "";
			m_lastAccess = 0;
			m_now = 0;
		}
	}

	// The max # of items
	private int			m_max;

	// your objects here
	private Hashtable	m_items;

	// incremental counter
	private int			m_tick;


	private long m_farmlimit;	// ms

	/**
	 * Construct
	 * 
	 * @param max max # of items allowed
	 */
	public asysCache(int max)
	{
		m_items = new Hashtable();
		m_max = max;
		m_tick = 0;
		m_farmlimit = 0;
	}

	/**
	 * farmLimit is in milliseconds; 0 turns off time-based expiry.
	 */
	public asysCache(int max, long farmLimit)
	{
		m_items = new Hashtable();
		m_max = max;
		m_tick = 0;
		m_farmlimit = farmLimit;
	}

	/**
	 * Get oject by key
	 * 
	 * @param key
	 * @return object or null
	 */
	public synchronized Object get(String key)
	{
		Object ret = null;
		itemStat item = (itemStat) m_items.get(key);
		if (item != null)
		{
			// Tag recent access
			item.m_lastAccess = m_tick;
			m_tick++;

			ret = item.m_item;

			// Overflow catch
			if (m_tick > 1000000000)
			{
				m_tick = 0;
				removeAll();
			}

			// farming is enabled & time is up
			if (item.m_now > 0 && (System.currentTimeMillis() - item.m_now) > m_farmlimit)
			{
				remove(key);
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Put object into cache keyed by string
	 * 
	 * @param key
	 * @param value
	 */
	public synchronized void put(String key, Object value)
	{
		itemStat item = new itemStat();
		item.m_key = key;
		item.m_item = value;
		item.m_lastAccess = m_tick;
		m_tick++;

		// If farming is enabled
		if (m_farmlimit > 0)
			item.m_now = System.currentTimeMillis();

		m_items.put(key, item);

		// Remove oldest item, if we have too many
		if (m_items.size() > m_max)
		{
			// A start value above the tick limit, so any entry is older than it.
			int oldest = 2000000000;
			String oldestKey = "";

			Enumeration e = m_items.elements();
			while (e.hasMoreElements())
			{
				item = (itemStat) e.nextElement();

				// Seek
				if (item.m_lastAccess < oldest)
				{
					oldest = item.m_lastAccess;
					oldestKey = item.m_key;
				}
			}
			// Remove oldest one
			m_items.remove(oldestKey);
		}

		// Overflow catch
		if (m_tick > 1000000000)
		{
			m_tick = 0;
			removeAll();
		}
	}

	/**
	 * Remove item by key
	 * 
	 * @param key
	 */
	public synchronized void remove(String key)
	{
		m_items.remove(key);
	}

	/**
	 * Clear the cache
	 */
	public synchronized void removeAll()
	{
		m_items.clear();
	}
}
