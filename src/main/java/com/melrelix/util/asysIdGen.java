/*
 * Makes ids from a yyyyMMddHHmmss timestamp followed by a lower-case base-36 counter. The counter
 * is kept per timestamp in a map, so the same second resumes where it stopped, even when an
 * earlier Date is passed in again.
 */
package com.melrelix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class asysIdGen
{
    private SimpleDateFormat m_idFormatter;
    private int m_ticker = 0;
    private String m_lastId = "";
    private Map<String, Integer> m_tickers = new HashMap<String, Integer>();

    public asysIdGen()
    {
        m_idFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        m_ticker = 0;
    }
    public synchronized String makeId(Date use)
    {
        String ret = "";
        if (use == null)
        {
            ret = m_idFormatter.format(new Date());
        }
        else
        {
            ret = m_idFormatter.format(use);
        }
        if (!m_lastId.equals(ret))
        {
            m_tickers.put(m_lastId, Integer.valueOf(m_ticker));
            Integer prev = m_tickers.get(ret);
            m_ticker = (prev == null) ? 0 : prev.intValue();
            m_lastId = ret;
        }
        ret += Integer.toString(m_ticker, 36);
        m_ticker++;

        // once the ticker leaves the two-digit base-36 range, wait and build a new id
        if (m_ticker > 36 * 36)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e) {}
            // When the ticker reaches 1297, the id built with 1296 ("100") is discarded. The call
            // sleeps while still holding the lock and recurses with the current time, repeating
            // until the second changes.
            ret = makeId(null);
        }
        return ret;
    }
}
