/*
 * Keeps a fixed or growing set of connection objects of a class chosen by name. Each slot has a
 * state code, a use counter and the object itself, held in three parallel arrays indexed alike.
 * start must run first to size the arrays. After that, getConnect lends an idle slot, builds one
 * lazily or grows the arrays by one slot, and releaseConnect returns or discards it. makeConnect
 * creates each connection by reflection from one of the argument sets given to the constructor,
 * and the borrow, release, start and stop methods synchronize on the pool.
 */
package com.melrelix.apis;

import java.lang.reflect.Constructor;
import java.util.Vector;

public class asysConnectPool
{
    /**
     * Slot states: READY holds an idle connection, INUSE one lent out, NOINIT no connection, and
     * CONNECTING marks a slot while makeConnect builds its connection.
     */
    private static final int READY = 0;
    private static final int INUSE = 1;
    private static final int NOINIT = 2;
    private static final int CONNECTING = 3;

    private String m_name = "p1";
    private String m_classname = "com.melrelix.apis.asysConnectData";
    /**
     * Each element is an Object[] used as the constructor arguments of one connection; while this
     * is null, makeConnect builds nothing.
     */
    private Vector m_vArgs = null;
    /**
     * Number of live slots; getConnect may raise it, and after a failed extension the arrays can
     * be one longer than this.
     */
    private int m_count = 1;
    private boolean m_precon = false;
    private boolean m_autoext = false;
    private boolean m_roundRobin = false;
    private int[] m_state;
    private asysConnectBase[] m_con;
    private long[] m_useCount;
    /**
     * Connections lent out and not yet released, raised by getConnect and lowered by
     * releaseConnect.
     */
    private int m_inuseCount = 0;
    private String m_lastError = "";
    private boolean m_isActivated = false;
    /**
     * Next index into m_vArgs for round-robin creation; it keeps growing and is reduced modulo the
     * number of sets each time it is used.
     */
    private int m_argPos = 0;

    public asysConnectPool(String name,
                           String classname,
                           Vector vArgs,
                           int count,
                           boolean precon,
                           boolean autoext,
                           boolean roundrobin)
    {
        // A null name or class name keeps the defaults above; count is taken as given and sizes
        // the arrays in start.
        if (name != null)
            m_name = name;

        if (classname != null)
            m_classname = classname;

        if (vArgs != null)
            m_vArgs = vArgs;

        m_count = count;
        m_precon = precon;
        m_autoext = autoext;
        m_roundRobin = roundrobin;
    }

    public String getLastError()
    {
        return m_lastError;
    }

    public synchronized boolean start()
    {
        // Repeated calls on a running pool change nothing and report success.
        if (m_isActivated)
            return true;

        boolean bOk = true;
        m_state = new int[m_count];
        m_con = new asysConnectBase[m_count];
        m_useCount = new long[m_count];

        for (int i=0;i<m_count;i++)
        {
            m_state[i] = NOINIT;
            m_con[i] = null;
            m_useCount[i] = 0;
        }

        // With precon every slot is built now. The first failure stops the loop, keeps its message
        // in m_lastError and leaves the pool inactive, while slots already built stay READY.
        if (m_precon)
        {
            StringBuffer errmsg = new StringBuffer();

            for (int i=0;i<m_count;i++)
            {
                asysConnectBase con = makeConnect(errmsg);

                if (con == null)
                {
                    bOk = false;
                    m_lastError = errmsg.toString();
                    break;
                }else
                {
                    m_state[i] = READY;
                    m_con[i] = con;
                }
            }
        }

        m_isActivated = bOk;
        return bOk;
    }

    public synchronized void stop()
    {
        if (!m_isActivated)
            return;

        // Borrowed connections are closed too, so a caller still holding one is left with a closed
        // object; close failures are ignored so that every slot is reset.
        for (int i=0;i<m_count;i++)
        {
            if (m_state[i] == READY || m_state[i] == INUSE)
            {
                asysConnectBase con = m_con[i];

                try { con.close(); }
                catch (Exception se) { }
            }

            m_state[i] = NOINIT;
            m_con[i] = null;
        }

        m_isActivated = false;
    }

    /**
     * Returns the pool's own array, so callers see later increments; after an extension it may be
     * one longer than getPoolCount.
     */
    public long[] getUsedCount()
    {
        return m_useCount;
    }

    public int getInUseCount()
    {
        return m_inuseCount;
    }

    public int getPoolCount()
    {
        return m_count;
    }

    public synchronized asysConnectBase getConnect()
    {
        StringBuffer errmsg = new StringBuffer();
        asysConnectBase ret = null;

        // First phase: reuse the idle connection with the lowest index.
        for (int i=0;i<m_count;i++)
        {
            if (m_state[i] == READY)
            {
                ret = m_con[i];
                m_state[i] = INUSE;
                m_useCount[i]++;
                break;
            }
        }

        // Second phase: build a connection in the first empty slot; CONNECTING marks it while
        // makeConnect runs, and on failure it returns to NOINIT.
        if (ret == null)
        {
            for (int i=0;i<m_count;i++)
            {
                if (m_state[i] == NOINIT)
                {
                    m_state[i] = CONNECTING;
                    ret = makeConnect(errmsg);

                    if (ret != null)
                    {
                        m_con[i] = ret;
                        m_state[i] = INUSE;
                        m_useCount[i]++;
                    }else
                    {
                        m_state[i] = NOINIT;
                        ret = null;
                        m_lastError = "Error generating connection : " + errmsg.toString();
                    }

                    break;
                }
            }
        }

        // Third phase, also reached when lazy creation has just failed: copy the arrays into ones
        // a slot longer and connect into the new last slot, capped at 10000 slots. With 3 slots
        // all INUSE, the arrays become length 4, the new connection sits at index 3 and m_count
        // becomes 4. On failure m_count stays 3, so the loops ignore the extra slot and the next
        // extension rebuilds from 3.
        if (m_autoext && ret == null && m_count < 10000)
        {
            int[] old_state = m_state;
            asysConnectBase[] old_con = m_con;
            long[] old_useCount = m_useCount;

            m_state = new int[m_count+1];
            m_con = new asysConnectBase[m_count+1];
            m_useCount = new long[m_count+1];

            for (int i=0;i<m_count;i++)
            {
                m_state[i] = old_state[i];
                m_con[i] = old_con[i];
                m_useCount[i] = old_useCount[i];
            }

            m_state[m_count] = CONNECTING;
            // errmsg is shared with the second phase, so after two failures in one call the stored
            // message holds both texts.
            ret = makeConnect(errmsg);

            if (ret != null)
            {
                m_con[m_count] = ret;
                m_state[m_count] = INUSE;
                m_useCount[m_count]++;
                m_count++;
            }else
            {
                m_state[m_count] = NOINIT;
                ret = null;
                m_lastError = "Error generating connection : " + errmsg.toString();
            }
        }

        // Only a successful hand-out counts toward the in-use total.
        if (ret != null)
            m_inuseCount++;

        return ret;
    }

    public synchronized void releaseConnect(asysConnectBase con, boolean reconnect)
    {
        for (int i=0;i<m_count;i++)
        {
            // Matches by object identity; a connection not from this pool changes nothing,
            // including the in-use count.
            if (m_con[i] == con)
            {
                // Without reconnect the same object is lent again later; with reconnect it is
                // closed and the slot emptied, so the next getConnect builds a fresh one.
                if (!reconnect)
                    m_state[i] = READY;
                else
                {
                    try { con.close(); }
                    catch (Exception se) { }
                    
                    m_con[i] = null;
                    m_state[i] = NOINIT;
                }

                m_inuseCount--;
                break;
            }
        }
    }

    public Vector getConnectStatus()
    {
        Vector status = new Vector();

        // One label per slot in index order; NOINIT maps to No Connect.
        for (int i=0;i<m_count;i++)
        {
            if (m_state[i] == READY)
                status.add("Ready");
            else if (m_state[i] == INUSE)
                status.add("Processing");
            else if (m_state[i] == CONNECTING)
                status.add("Connecting");
            else
                status.add("No Connect");
        }

        return status;
    }

    private asysConnectBase makeConnect(StringBuffer err)
    {
        String errmsg = null;
        asysConnectBase con = null;

        // Round-robin mode cycles through the argument sets: with three sets, successive
        // connections use sets 0, 1, 2, 0 and so on.
        if (m_roundRobin && m_vArgs != null)
        {
            Object[] args = null;

            // Locking the vector keeps the read and the advance of m_argPos together.
            synchronized (m_vArgs)
            {
                m_argPos = m_argPos % m_vArgs.size();
                args = (Object[]) m_vArgs.get(m_argPos);
                m_argPos++;
            }

            try
            {
                Class ecmclass = Class.forName(m_classname);

                if (ecmclass != null)
                {
                    Constructor[] cons = ecmclass.getConstructors();

                    // Each public constructor is tried with the same arguments, and the first that
                    // does not throw is used; a constructor whose parameters do not fit the
                    // arguments throws and is skipped.
                    for (int i=0;i<cons.length;i++)
                    {
                        try
                        {
                            con = (asysConnectBase) cons[i].newInstance(args);
                            break;
                        }
                        catch (Exception e) { }
                    }

                    if (con == null)
                        errmsg = "Fatal error instantiating connection class (no matching constructor)";
                }else
                    errmsg = "Fatal error instantiating connection class (" + m_classname + ")";
            }
            catch (Exception e)
            {
                errmsg = "Fatal error instantiating connection class (" + e.getMessage() + ")";
            }
        }else
        {
            // only the first argument set is used when not in round-robin mode
            if (m_vArgs != null && m_vArgs.size() > 0)
            {
                Object[] args = (Object[]) m_vArgs.get(0);

                try
                {
                    Class ecmclass = Class.forName(m_classname);

                    if (ecmclass != null)
                    {
                        Constructor[] cons = ecmclass.getConstructors();

                        for (int j=0;j<cons.length;j++)
                        {
                            try
                            {
                                con = (asysConnectBase) cons[j].newInstance(args);
                                break;
                            }
                            catch (Exception e) { }
                        }

                        if (con == null)
                            errmsg = "Fatal error instantiating connection class (no matching constructor)";
                    }else
                        errmsg = "Fatal error instantiating connection class (" + m_classname + ")";
                }
                catch (Exception e)
                {
                    errmsg = "Fatal error instantiating connection class (" + e.getMessage() + ")";
                }
            }
        }

        // When no argument sets exist nothing was attempted and no text is appended, so callers
        // get null with an empty message.
        if (con == null && errmsg != null)
            err.append(errmsg);

        return con;
    }

    /**
     * Builds a three-slot lazy pool with auto-extension from one argument set, borrows one
     * connection and prints the last error if none could be made.
     */
    public static void main(String[] args)
    {
        Vector vargs = new Vector();
        // A String[] is an Object[], so its five elements become the five constructor arguments.
        vargs.add(new String[]{"10.1.21.73", "2102", "XEDM", "SUPER", "<password>"});
        asysConnectPool pool = new asysConnectPool(null, "com.melrelix.apis.asysConnectDataPool", vargs, 3, false, true, false);
        pool.start();
        asysConnectBase con = pool.getConnect();
        if (con == null)
            System.out.println(pool.getLastError());
    }
}
