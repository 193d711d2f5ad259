package com.dordavan.esti.connectors;

import com.dordavan.esti.BLC;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.components.ESTIComponentBase;
import com.dordavan.esti.components.ESTIServiceHandler;
import com.dordavan.esti.services.AsyncTask;
import com.dordavan.esti.services.AsyncTaskQueue;
import com.dordavan.esti.services.ConfigStreamListener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * DataConnection and DataConnectionFactory service implementation.  This
 * service provides access to a global DataConnectionFactory and schedules
 * the reaper of its connection pools when the reaper is enabled.
 */
public class DataConnectionFactoryService extends ESTIComponentBase
implements ConfigStreamListener {

    public static final String COMPONENT_NAME = "DataConnection";

    public static final String AUTH_TYPE = "TrustedIPAuth";

    public static final String FACTORY_STATUS = "DataConnectionFactory";

    private static final Logger LOG =
        Logger.getLogger(DataConnectionFactoryService.class);

    private DataConnectionFactoryAdapter m_factory;
    private ESTIServiceHandler m_services[];
    private AsyncTask m_reaperTask;

    /**
     * Get the name of this component.
     *
     * @return component name
     */
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    /**
     * Initialize service component with configuration data.  Creates a
     * DataConnectionFactory to register as a service and schedules the
     * reaper task if the reaper is enabled.
     *
     * @param confData configuration data
     */
    public void initializeComponent(final InputStream confData)
    throws ESTIServerException {
        // The task queue service must be registered in the current context before this component
        // is initialised.
        ESTIContext ctx = BLC.getCurrentContext();
        AsyncTaskQueue queue =
                (AsyncTaskQueue) ctx.getService(AsyncTaskQueue.class);

        m_factory = new DataConnectionFactoryAdapter();
        // The adapter's updateConfig goes through reconfigure, so listeners are notified and the
        // factory's own reaper thread is stopped and restarted as well.
        m_factory.updateConfig(confData);

        // start reaper
        ReaperDesc reaper = m_factory.getReaperDesc();
        // The reaper is scheduled only when the configuration has a reaper description and it is
        // enabled. Otherwise no reaper task exists and destroyComponent has nothing to cancel.
        if (reaper != null) {
            if (reaper.isReaperEnabled()) {
                m_reaperTask = new ReaperTask(m_factory);

                // With a 60000 ms sleep period, the schedule gets an interval of 60000 and 59000
                // as its fifth argument. A period under 1000 ms makes that argument negative.
                int interval = reaper.getSleepPeriodMillis();
                queue.schedule(m_reaperTask, "DataConnectionReaper",
                        System.currentTimeMillis(), interval,
                        interval - 1000, true);
            }
        }

        m_services = new ESTIServiceHandler[] {
                new ESTIServiceHandler(DataConnectionFactory.class, m_factory),
            };
    }

    /**
     * Update the configuration.
     *
     * @param confData configuration data
     * @throws ESTIServerException Parse error
     */
    public void updateConfig(final InputStream confData)
    throws ESTIServerException {
        // Updates that arrive before initializeComponent are ignored.
        if (m_factory != null) {
            m_factory.updateConfig(confData);
        }
    }

    /**
     * Get the service handlers for the services provided by this component.
     *
     * @return array of service handlers
     */
    public ESTIServiceHandler[] getServiceHandlers() {
        return m_services;
    }

    /**
     * Get component status with key values of "DataConnectionFactory".
     * The value of this property is a Map object containing the status
     * in the form of String name value pairs.
     *
     * @return status map with a single element
     */
    public Map getComponentStatus() {
        Map stats = new HashMap();
        if (m_factory != null) {

            try {
                // On error the map is returned empty rather than throwing, so one failing factory
                // does not break the component status report.
                stats.put(FACTORY_STATUS, m_factory.getStatus());
            } catch (ConnectorException Cex) {
                LOG.error("Error getting connection factory status", Cex);
                // just don't put any status info on error
            }
        }
        return stats;
    }

    /**
     * Destroy the component.
     */
    public void destroyComponent() {
        if (m_reaperTask != null) {
            // The scheduled task is cancelled before the pools are closed, then the reaper thread
            // is stopped, then every pool's connections are closed.
            m_reaperTask.cancel();
        }
        if (m_factory != null) {
            m_factory.stopReaper();
            m_factory.close();
        }
    }

    /**
     * Trivial reaper task, just call the reaper on the data connection
     * factory.
     */
    private static final class ReaperTask implements AsyncTask {

        private boolean m_cancelled;
        private DataConnectionFactoryAdapter m_dcfa;

        /**
         * Initialize with reference to DataConnectionFactory object.
         *
         * @param dcfa DataConnectionFactoryAdapter object
         */
        public ReaperTask(final DataConnectionFactoryAdapter dcfa) {
            m_dcfa = dcfa;
        }

        /** Run the task. */
        public void run(final long scheduledTime) {
            m_dcfa.reapPools();
        }

        public void cancel() {
            m_cancelled = true;
        }

        public boolean isCancelled() {
            return m_cancelled;
        }
    }

    /**
     * Implements ConfigStreamListener interface for the
     * DataConnectionFactory.
     */
    private static final class DataConnectionFactoryAdapter
    extends DataConnectionFactoryImpl implements ConfigStreamListener {

        /** Constructor. */
        public DataConnectionFactoryAdapter() {
            super();
        }

        /**
         * Reset the configuration with new configration data.
         *
         * @param confData Connector configuration data
         * @throws ESTIServerException Reconfiguration failure
         */
        public void updateConfig(final InputStream confData)
        throws ESTIServerException {
            try {
                reconfigure(confData);
            } catch (ConnectorException e) {
                throw new ESTIServerException("Failed to update"
                        + " DataConnectionFactory", e);
            }
        }
    }
}
