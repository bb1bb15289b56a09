package com.melrelix.util;

import java.util.Vector;

/**
 * A trace kept in memory: while enabled, it holds the last MAXLINES lines written to it
 * (option MAXLINES, default 1000; option ENABLED TRUE/FALSE). Lines are numbered from 1 in the
 * order written; getBuffer(n) gives the held lines after line n, getPersistLines the number of
 * the last line written.
 */
public class asysTraceMemory extends asysTrace
{
	private Vector m_lines = new Vector();
	private int m_maxLines = 1000;
	private int m_lastLine = 0;
	private boolean m_enabled = false;

	protected synchronized void flushLine(String text)
	{
		if (!m_enabled)
			return;
		m_lines.addElement(text);
		// The number keeps counting after old lines are dropped and after clearBuffer, so a line
		// number is never reused.
		m_lastLine++;
		while (m_lines.size() > m_maxLines)
			m_lines.removeElementAt(0);
	}

	public synchronized void setEnabled(boolean state)
	{
		m_enabled = state;
	}

	public synchronized void setOption(String key, String newValue)
	{
		if (key.equals("MAXLINES"))
		{
			try
			{
				m_maxLines = Integer.parseInt(newValue.trim());
			}
			catch (Exception e)
			{
				return;
			}
			// A smaller MAXLINES drops the oldest lines at once. A value that is not a number
			// leaves the old limit.
			while (m_lines.size() > m_maxLines)
				m_lines.removeElementAt(0);
		}
		else if (key.equals("ENABLED"))
		{
			// Only the exact text "TRUE" enables; any other value, "true" included, disables.
			m_enabled = newValue.equals("TRUE");
		}
	}

	public synchronized int getPersistLines()
	{
		return m_lastLine;
	}

	public synchronized Vector getBuffer(int sinceLine)
	{
		Vector ret = new Vector();
		int first = m_lastLine - m_lines.size() + 1; // number of the oldest line held
		for (int i=0; i<m_lines.size(); i++)
		{
			if (first + i > sinceLine)
				ret.addElement(m_lines.elementAt(i));
		}
		return ret;
	}

	public synchronized void clearBuffer()
	{
		m_lines.removeAllElements();
	}

	public synchronized void close()
	{
		m_enabled = false;
		m_lines.removeAllElements();
	}
}
