package com.melrelix.comm;

import java.util.Vector;

/**
 * Throttles sends to roughly m_maxRate kilobytes per second using the last ten seconds of samples.
 * A rate of 0 turns off all tracking.
 */
public class asysSockRate {
    private int m_maxRate = 0;
    private Vector m_samples = new Vector();
    private long m_startData;
    private long m_dataLen;

    public asysSockRate(int maxRate) {
        m_maxRate = maxRate;
    }

    private class sample {
        private long m_dataLen;
        private long m_finished;
        private long m_duration;
    }

    public void startData(long dataLen) {
        if (m_maxRate != 0) {
            m_startData = System.currentTimeMillis();
            m_dataLen = dataLen;
        }
    }

    public void dataSent() {
        if (m_maxRate != 0) {
            long stop = System.currentTimeMillis();

            sample s = new sample();

            s.m_dataLen = m_dataLen;
            s.m_finished = stop;
            s.m_duration = stop - m_startData;

            // Newest first. clearSamples and both rate scans rely on this order to stop at the
            // first sample that is too old.
            m_samples.insertElementAt(s,0);

            clearSamples(stop);
        }
    }

    private void clearSamples(long now) {
        for(int i = 0; i < m_samples.size(); i++) {
            sample s = (sample) m_samples.elementAt(i);

            if (s.m_finished < (now - 10000)) {
                // samples are sorted in reverse order, so this must be the last one we
                // care about.

                m_samples.setSize(i);
                break;
            }
        }
    }

    /**
     * Returns the pause in milliseconds before the next send.
     */
    public int waitSend() {
        if (m_maxRate != 0)
        {
            long now = System.currentTimeMillis();

            int secondRate = getSecondRate(now);

            // first check for obvious situation -- if the last second has exceeded
            // twice the rate, pause briefly.

            if (secondRate > (2 * m_maxRate)) {
                return 500;
            }

            // Finds the span covering the latest 5*m_maxRate*1000 bytes. If that took less than 5
            // seconds, the caller waits out the rest. For example, with a max rate of 100, 500000
            // bytes sent in 3000 ms gives a wait of 2000 ms. A result of -1 means too little data
            // was sent, so no wait is needed.
            int max = getMaxRateTime(now, 5);

            if (max > 0) {
                return 5000 - max;
            } else {
                return 0;
            }
        }
        return 0;
    }

    private int getSecondRate(long now) {
        int bytes = 0;

        for(int i = 0; i < m_samples.size(); i++) {
            sample s = (sample) m_samples.elementAt(i);

            // stop looking if we went past our window

            if (s.m_finished < (now - 1000)) {
                break;
            }

            // offset from the window start

            long started = s.m_finished - s.m_duration;

            if (started > (now - 1000)) {
                // job completely inside the window -- just add up the data transmitted

                bytes += s.m_dataLen;
            } else {
                // job partially outside the window - 1st figure out how much data in window

                long timeInWindow = s.m_finished - (now - 1000);
                // Prorates a sample that started before the window. For example, 2000 bytes over
                // 2000 ms with 500 ms inside the window counts as 500 bytes.
                float pct = (float) timeInWindow / (float) s.m_duration;

                bytes += (int) (s.m_dataLen * pct);
            }
        }

        // Bytes in the last second divided by 1000, in the same kilobyte units as m_maxRate.
        return bytes / 1000;
    }

    private int getMaxRateTime(long now, int secs) {
        // This is an int, so a large maxRate multiplied by secs can overflow.
        int bytes = (m_maxRate*1000)*secs;
        int i = 0;
        long from = 0;

        for(i = 0; i < m_samples.size(); i++) {
            sample s = (sample) m_samples.elementAt(i);

            // stop looking if we went past our window

            if (s.m_finished < (now - (1000*secs))) {
                break;
            }

            if (bytes > s.m_dataLen) {
                // job completely inside the window -- just add up the data transmitted

                // we just update the start field and keep going -- this way, we don't count
                // time where the network is just not doing anything

                from = s.m_finished - s.m_duration;
                bytes -= s.m_dataLen;
            } else {
                // job partially outside the window - 1st figure out how much data in window

                float pct = (float) bytes / (float) s.m_dataLen;

                long includeDuration = (long) ((float) s.m_duration * pct);

                from = s.m_finished - includeDuration;
                bytes = 0;
                break;
            }
        }

        if (bytes > 0) {
            return -1;
        } else {
            return (int) (now - from);
        }
    }

}
