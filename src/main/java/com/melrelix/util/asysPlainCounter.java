package com.melrelix.util;

import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Named counters for the status pages. update(name, 0) registers a counter; the list keeps the
 * order in which the names were first seen.
 */
public class asysPlainCounter
{
    private Vector m_names = new Vector();
    private Hashtable m_counts = new Hashtable();

    public asysPlainCounter()
    {
    }

    public synchronized void update(String name, int delta)
    {
        Long cur = (Long)m_counts.get(name);
        if (cur == null)
        {
            // A name is registered the first time it is seen, even with delta 0, so both lists
            // keep first-seen order.
            m_names.addElement(name);
            cur = new Long(0);
        }
        // Deltas add up, e.g. update("x", 5) then update("x", 7) gives 12.
        m_counts.put(name, new Long(cur.longValue() + delta));
    }

    /** Adds one name/value row a counter. */
    public synchronized void makeList(asysParmList l)
    {
        for (int i = 0; i < m_names.size(); i++)
        {
            String name = (String)m_names.elementAt(i);
            // update adds a name to both collections together, so every listed name has a count.
            l.add(new asysParmNameValue(name, m_counts.get(name).toString()));
        }
    }

    /** Adds one text line "value name" a counter (for run logs, e.g. "12 copied to ARC"). */
    public synchronized void makeList(Vector v)
    {
        for (int i = 0; i < m_names.size(); i++)
        {
            String name = (String)m_names.elementAt(i);
            v.addElement(m_counts.get(name) + " " + name);
        }
    }
}
