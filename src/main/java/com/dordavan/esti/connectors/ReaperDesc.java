/*
 * Describes reaper settings for a connector pool: sleep, lost and stale periods in seconds, each
 * also kept in milliseconds, plus reaper-enabled and reconfigure flags. Each period setter raises
 * its input to a floor (60 seconds for sleep, 300 for lost and stale), logs a warning when it does
 * so, and recomputes the milliseconds value so the two stay in step. isIdentical compares every
 * setting so a caller can tell whether a new description differs, and getStatus renders the
 * settings as strings for reporting.
 */
package com.dordavan.esti.connectors;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReaperDesc implements Serializable
{
    private static final int MINIMUM_STALE_VALUE=300;
    private static final int MINIMUM_LOST_VALUE=300;
    private static final int MINIMUM_SLEEP_VALUE=60;
    private static final Logger LOG=Logger.getLogger(ReaperDesc.class);
    private static final long serialVersionUID=1L;

    private int m_sleep;
    private int m_sleepMillis;
    private int m_lost;
    private int m_lostMillis;
    private int m_stale;
    private int m_staleMillis;
    private boolean m_reaperEnabled;
    private boolean m_reconfigure;

    /**
     * This constructor skips the setters, so all periods and their millisecond copies stay 0,
     * below the minimums.
     */
    public ReaperDesc() {}

    public ReaperDesc(int sleepPeriod, int lostPeriod, int stalePeriod)
    {
        this(sleepPeriod, lostPeriod, stalePeriod, false, false);
    }

    public ReaperDesc(int sleepPeriod, int lostPeriod, int stalePeriod, boolean reconfigure, boolean reaperEnabled)
    {
        // The setters run here so that the floors and the millisecond values also apply to values
        // passed at construction.
        this.setSleepPeriod(sleepPeriod);
        this.setLostPeriod(lostPeriod);
        this.setStalePeriod(stalePeriod);
        m_reconfigure=reconfigure;
        m_reaperEnabled=reaperEnabled;
    }

    public int getStalePeriod()
    {
        return m_stale;
    }

    public int getStalePeriodMillis()
    {
        return m_staleMillis;
    }

    public void setStalePeriod(int stalePeriod)
    {
        if (stalePeriod < MINIMUM_STALE_VALUE)
        {
            LOG.warn("StalePeriod value: " + stalePeriod + " is less than minimum: " + MINIMUM_STALE_VALUE);
        }
        // For example, 120 becomes 300 and m_staleMillis becomes 300000, while 600 stays 600 and
        // gives 600000.
        m_stale=Math.max(MINIMUM_STALE_VALUE, stalePeriod);
        m_staleMillis=m_stale * 1000;
    }

    public int getLostPeriod()
    {
        return m_lost;
    }

    public int getLostPeriodMillis()
    {
        return m_lostMillis;
    }

    public void setLostPeriod(int lostPeriod)
    {
        if (lostPeriod < MINIMUM_LOST_VALUE)
        {
            LOG.warn("LostPeriod value: " + lostPeriod + " is less than minimum: " + MINIMUM_LOST_VALUE);
        }
        m_lost=Math.max(MINIMUM_LOST_VALUE, lostPeriod);
        m_lostMillis=m_lost * 1000;
    }

    public int getSleepPeriod()
    {
        return m_sleep;
    }

    public int getSleepPeriodMillis()
    {
        return m_sleepMillis;
    }

    public void setSleepPeriod(int sleepPeriod)
    {
        if (sleepPeriod < MINIMUM_SLEEP_VALUE)
        {
            LOG.warn("SleepPeriod value: " + sleepPeriod + " is less than minimum: " + MINIMUM_SLEEP_VALUE);
        }
        // For example, 30 is raised to 60, giving 60000 milliseconds.
        m_sleep=Math.max(MINIMUM_SLEEP_VALUE, sleepPeriod);
        m_sleepMillis=m_sleep * 1000;
    }

    public void setReaperEnabled(boolean reaperEnabled)
    {
        m_reaperEnabled=reaperEnabled;
    }

    public boolean isReaperEnabled()
    {
        return m_reaperEnabled;
    }

    public void setReconfigure(boolean reconfigure)
    {
        m_reconfigure=reconfigure;
    }

    public boolean isReconfigure()
    {
        return m_reconfigure;
    }

    /**
     * Compares the seconds values and both flags; the millisecond fields follow from the seconds
     * and need no separate check. A null argument counts as different.
     */
    public boolean isIdentical(ReaperDesc desc)
    {
        if (desc == null)
        {
            return false;
        }

        if (desc.getLostPeriod() != m_lost)
        {
            return false;
        }
        if (desc.getSleepPeriod() != m_sleep)
        {
            return false;
        }
        if (desc.getStalePeriod() != m_stale)
        {
            return false;
        }
        if (desc.isReaperEnabled() != m_reaperEnabled)
        {
            return false;
        }
        if (desc.isReconfigure() != m_reconfigure)
        {
            return false;
        }

        return true;
    }

    public Map getStatus()
    {
        // Values are stored as strings under fixed keys. toString prints this map, whose key order
        // follows HashMap and is not fixed.
        HashMap status=new HashMap();
        status.put("StalePeriod", Integer.toString(m_stale));
        status.put("LostPeriod", Integer.toString(m_lost));
        status.put("SleepPeriod", Integer.toString(m_sleep));
        status.put("Reconfigure", Boolean.toString(m_reconfigure));
        status.put("ReaperEnabled", Boolean.toString(m_reaperEnabled));

        return status;
    }

    @Override
    public String toString()
    {
        return this.getStatus().toString();
    }
}
