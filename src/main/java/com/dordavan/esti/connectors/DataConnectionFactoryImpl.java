package com.dordavan.esti.connectors;

import com.dordavan.esti.ESTIServerException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * DataConnectionFactory manages data connection pools and
 * handles creation of pooled DataConnection objects.
 *
 */
public class DataConnectionFactoryImpl implements DataConnectionFactoryAdmin {

    /**
     * Connector IDs are handed out from this counter across all factory instances, not per
     * factory.
     */
    private static final Logger LOG =
            Logger.getLogger(DataConnectionFactoryImpl.class);

    private static int nextConnectorID = 0;

    private volatile ElementHolder m_elements;
    private ConnectionReaper m_reaper;
    private String m_configFileName;
    private long m_configModified;
    private long m_lastReapTime;
    /**
     * Used as a set: only the keys matter and every value is null. Listeners are matched by their
     * equals and hashCode.
     */
    private Map<DataConnectionConfigListener, Object> m_registry;

    /**
     * Generate a new data connector ID.
     *
     * @return autoincrementing ID number
     */
    public static synchronized int getNextConnectorID() {
        // The method is synchronized so that two callers never get the same ID. After
        // Integer.MAX_VALUE the counter wraps to negative values.
        int id = nextConnectorID;
        nextConnectorID += 1;
        return id;
    }

    /**
     * Initialize empty factory.
     */
    public DataConnectionFactoryImpl() {
        // Every map starts empty and non-null, so lookups on an unconfigured factory find nothing
        // instead of failing.
        m_elements = new ElementHolder();
        m_elements.setPoolMap(new HashMap<String, ConnectionPool>());
        m_elements.setGroupMap(new HashMap<String, ConnectorGroup>());
        m_elements.setDefaultPools(new DefaultPools());
        m_elements.setReaperDesc(new ReaperDesc());

        m_registry = new HashMap<DataConnectionConfigListener, Object>();
    }

    /**
     * Initialize factory and configure from specified configuration file.
     *
     * @param configFile Connector configuration file
     * @throws ConnectorException Configuration errors
     */
    public DataConnectionFactoryImpl(final File configFile)
    throws ConnectorException {
        this();

        // If parsing or validation throws, the file name and modification time are never recorded,
        // and the reaper's reload check has no file to watch.
        updateConfig(getConfig(configFile));

        m_configFileName = configFile.getAbsolutePath();
        m_configModified = configFile.lastModified();
    }

    public DataConnectionFactoryImpl(final String filename)
    throws ConnectorException {
        this(new File(filename));
    }

    public DataConnectionFactoryImpl(final InputStream confData)
    throws ConnectorException {
        // No file name is recorded here, so the reaper's reload check never fires for a factory
        // built from a stream.
        this();

        updateConfig(getConfig(confData));
    }

    /**
     * Reset the configuration with new configration data.
     *
     * @param confData Connector configuration data
     * @throws ESTIServerException Configuration error
     */
    public void updateConfig(final InputStream confData)
    throws ESTIServerException {
        try {
            updateConfig(getConfig(confData));
        } catch (ConnectorException e) {
            throw new ESTIServerException("Failed to update"
                    + " configuration data: " + e, e);
        }
    }

    /**
     * Reset the connector configuration.  This new configuration attempts
     * to use current connection pools whenever possible.  Connection pools
     * may exist in both the old and new configuration, in the old but not
     * the new, or in the new but not the old.  If a pool exists in the new
     * but not the old, then a new pool is created.  If a pool is in the old
     * but not the new, then it is discarded. If a pool is in both, then
     * current connections and configuration are used if the new
     * configuration data for the connector is identical to the old;
     * otherwise a new connection pool is created.
     *
     * @param config Configuration object which contains new pool
     *      configurations
     * @throws ConnectorException Error updating configuration, no configuration
     *      change is made when exception occurs
     */
    public synchronized void updateConfig(final ConnectorConfig config)
    throws ConnectorException {

        // The new configuration is assembled in fresh maps and published by a single assignment at
        // the end. A failure at any step leaves m_elements exactly as it was.
        long start_time = System.currentTimeMillis();

        ReaperDesc reaper_desc = config.getReaperDesc();
        DefaultPools defaults = config.getConnectorDefaults();
        Map<String, ConnectorGroup> new_groups = config.getGroups();
        // This call also marks every configured pool as fromConfig, which the loop below depends
        // on.
        Map<String, ConnectionPool> new_pools =
                buildPoolMap(reaper_desc, new_groups);

        // re-add pools which were added at runtime and are not part of
        // the configuration data
        for (ConnectionPool cp : m_elements.getPoolMap().values()) {
            ConfigPoolData cpd = cp.getConfigPoolData();
            // Pools added through addPool are not in the configuration data. They are carried
            // over, and a name clash with a configured pool aborts the whole update.
            if (!cpd.isFromConfig()) {
                addNewPool(cp, new_pools, new_groups);
            }
        }

        // verify default names
        for (ConnectorDefault def : defaults.getDefaults()) {
            // Each default must name a pool in the new map, and runtime pools count. A default
            // that points at a removed pool rejects the update.
            if (!new_pools.containsKey(def.getConnectorName())) {
                throw new ConnectorException(ConnectorException.DEFAULTS_ERROR,
                        "Default connector name"
                        + " not defined: " + def.getConnectorName());
            }
        }

        ElementHolder eh = new ElementHolder();
        eh.setReaperDesc(reaper_desc);
        eh.setDefaultPools(defaults);
        eh.setGroupMap(new_groups);
        eh.setPoolMap(new_pools);
        // Readers take m_elements without locking. They see either the old holder or this one,
        // never a half-built mix.
        m_elements = eh;

        if (LOG.isInfoEnabled()) {
            LOG.info("Updated DataConnectionFactory configuration: "
                     + (System.currentTimeMillis() - start_time) + " ms");
        }
    }

    /**
     * Add a configuration change listener.
     *
     * @param listener DataConnectionFactory reconfiguration listener
     * @return true if the listener was added
     */
    public boolean addConfigListener(
            final DataConnectionConfigListener listener) {
        if (listener == null) {
            throw new NullPointerException("DataConnectionConfigListener"
                    + " = null");
        }
        // A listener can only be added when its key is absent; repeated adds return false.
        synchronized (m_registry) {
            if (m_registry.containsKey(listener)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Could not add listener "
                            + listener.getClass().getName()
                            + " (already registered)");
                }
                return false;
            }
            m_registry.put(listener, null);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Added listener "
                    + listener.getClass().getName());
        }
        return true;
    }

    /**
     * Remove a configuration change listener.
     * @param listener DataConnectionFactory reconfiguration listener
     * @return true if the listener was removed
     */
    public boolean removeConfigListener(
            final DataConnectionConfigListener listener) {
        if (listener == null) {
            throw new NullPointerException("DataConnectionConfigListener"
                    + " = null");
        }
        // The registry is checked and changed under its lock so this cannot interleave with an add
        // or a notification.
        synchronized (m_registry) {
            if (m_registry.containsKey(listener)) {
                m_registry.remove(listener);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Removed listener "
                            + listener.getClass().getName());
                }
                return true;
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Could not remove listener "
                    + listener.getClass().getName()
                    + " (not registered)");
        }
        return false;
    }

    /**
     * Add a new pool to the groups and pools lists.  The group and pool lists
     * are updated.  The newly added pool is not validated in any way; if the
     * connection attempts to use invalid configuration data then the result
     * is undefined
     *
     * @param cp ConnectionPool to add to pool and group lists
     * @param pools HashMap of connection pools to update
     * @param groups Map of group lists to update
     * @throws ConnectorException Configuration errors
     */
    private void addNewPool(final ConnectionPool cp,
                            final Map<String, ConnectionPool> pools,
                            final Map<String, ConnectorGroup> groups)
    throws ConnectorException {

        // Callers pass maps they own and are still building. Nothing here touches the holder that
        // readers are using.
        ConfigPoolData cpd = cp.getConfigPoolData();

        String cp_name = cpd.getName();
        // A duplicate name throws before anything is changed, so the maps are never left
        // half-updated.
        if (pools.containsKey(cp_name)) {
            throw new ConnectorException(ConnectorException.DUPLICATE_POOL,
                    "Failed to add duplicate"
                    + " pool: " + cp_name);
        }
        pools.put(cp_name, cp);

        // update group list
        String gr_name = cpd.getGroupName();
        ConnectorGroup old_gr = groups.get(gr_name);

        ConnectorGroup new_gr;
        // The group is rebuilt from the old one rather than changed in place. The old group can
        // still be reachable through the published holder.
        if (old_gr != null) {
            new_gr = new ConnectorGroup(old_gr);
        } else {
            new_gr = new ConnectorGroup(gr_name);
        }

        new_gr.addConnector(cpd);
        groups.put(gr_name, new_gr);
    }

    /**
     * Generate a map of connection pools from connector group data.  The
     * pools used are either reused from the connection pools defined for this
     * factory or created new.
     *
     * @param reaperDesc Reaper configuration for the pools
     * @param groups Map of group data containing pool configurations
     * @return Map of new connection pools using current pools when possible
     * @throws ConnectorException Configuration errors
     */
    private Map<String, ConnectionPool> buildPoolMap(
            final ReaperDesc reaperDesc,
            final Map<String, ConnectorGroup> groups)
    throws ConnectorException {


        Map pools = new HashMap<String, ConnectionPool>();

        // A pool can only be reused when the reaper settings are identical, because every pool
        // holds its stale and lost periods from construction time.
        boolean reaper_match = m_elements.getReaperDesc().isIdentical(
                reaperDesc);
        int stale_ms = reaperDesc.getStalePeriodMillis();
        int lost_ms = reaperDesc.getLostPeriodMillis();

        for (ConnectorGroup cg : groups.values()) {
            for (ConfigPoolData cpd : cg.getConnectors()) {

                String cp_name = cpd.getName();
                // This flag is what updateConfig uses to tell configured pools from runtime ones
                // on the next reload. The flag is set on the caller's config objects.
                cpd.setFromConfig(true);

                // check for duplicate names
                if (pools.containsKey(cp_name)) {
                    throw new ConnectorException(
                            "Duplicate connector pool name: " + cp_name);
                }

                // Look for the named connection in the current pool list,
                // if found use the existing connection if the new configuration
                // data matches the existing configuration data
                ConnectionPool cp = m_elements.getPoolMap().get(cp_name);
                // The existing pool is kept, with its live connections, only if the reaper
                // settings match, the name already exists and its data is equal. Any difference
                // creates a new pool.
                if ((!reaper_match) || (cp == null)
                        || (!cpd.isEqual(cp.getConfigPoolData()))) {

                    // create a new connection pool implementation
                    pools.put(cp_name, new ConnectionPool(cpd, stale_ms, lost_ms));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Configuration update: created pool: "
                                + cp_name);
                    }
                } else {
                    pools.put(cp_name, cp);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Configuration update: reused pool: "
                                + cp_name);
                    }
                }
            }
        }

        return pools;
    }

    /**
     * Retrieve connector configuration from a file.
     *
     * @param source file containing configuration data
     * @return Configuration data
     * @throws ConnectorException Configuration parse errors
     */
    public ConnectorConfig getConfig(final File source)
    throws ConnectorException {
        InputStream stream = null;
        // Every failure except ThreadDeath is wrapped, including a missing file, and reported with
        // the absolute path.
        try {
            stream = new FileInputStream(source);
            return getConfig(new BufferedInputStream(stream));
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown unwrapped so that stopping the thread still works.
            throw td;
        } catch (Throwable e) {
            throw new ConnectorException(null, "Failed to configure"
                    + " component: " + this.getClass().getName() + ", file:"
                    + " " + source.getAbsolutePath(), e);
        } finally {
            // Closing the underlying FileInputStream also releases the BufferedInputStream wrapped
            // around it. Errors from close are dropped so they cannot hide the parse result.
            if (stream != null) {
                 try { stream.close(); }
                 catch (IOException ioe) { } // ignore
             }
         }
    }

    /**
     * Retrieve connector configuration from an input stream.
     *
     * @param confData input stream containing configuration data
     * @return Configuration data
     * @throws ConnectorException Configuration parse errors
     */
    public ConnectorConfig getConfig(final InputStream confData)
    throws ConnectorException {

        Digester digester = new Digester();
        // DTD validation is off.
        digester.setValidating(false);

        // do not resolve external entities in the configuration data
        try {
            // These features stop the parser from fetching external entities and external DTDs
            // referenced by the document. If the parser rejects a feature, parsing still goes
            // ahead and only a warning is logged.
            digester.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            digester.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            digester.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
        } catch (Exception e) {
            LOG.warn("Could not disable external entities for"
                    + " configuration parsing", e);
        }

        // reaper element
        digester.addObjectCreate("services", ConnectorConfig.class);
        digester.addObjectCreate("services/reaper", ReaperDesc.class);
        // The XML attribute "stale" is stored in the bean property stalePeriod. The other reaper
        // attributes map by their own names.
        digester.addSetProperties("services/reaper", "stale", "stalePeriod");
        digester.addSetNext("services/reaper", "setReaperDesc");

        // connector defaults
        digester.addCallMethod("services/conn-defaults/conn-default",
                "addConnectorDefault", 3);
        digester.addCallParam("services/conn-defaults/conn-default", 0, "name");
        digester.addCallParam("services/conn-defaults/conn-default", 1,
                "connectorName");
        digester.addCallParam("services/conn-defaults/conn-default", 2,
                "envID");

        // group element
        digester.addObjectCreate("services/group", ConnectorGroup.class);
        digester.addSetProperties("services/group");

        // connector element
        digester.addObjectCreate("services/group/connector",
                ConfigPoolData.class);
        digester.addSetProperties("services/group/connector");
        // pooling attribute
        digester.addSetProperties("services/group/connector/pooling",
                "enabled", "doPool");
        // connector limits
        digester.addSetProperties("services/group/connector/conn-limits");

        // URL elements
        digester.addCallMethod("services/group/connector/URL",
                "addHost", 1);
        // With no attribute name given, the parameter is the body text of the URL element. There
        // is one addHost call for each URL element.
        digester.addCallParam("services/group/connector/URL", 0);

        // ping properties
        digester.addBeanPropertySetter("services/group/connector/conn-ping",
                "pingValue");
        digester.addSetProperties("services/group/connector/conn-ping");


        // At the end of each connector element, its ConfigPoolData is handed to the enclosing
        // group, and each group then goes to the root config.
        digester.addSetNext("services/group/connector", "addConnector");

        digester.addSetNext("services/group", "addGroup");


        ConnectorConfig cf = null;
        try {
            InputSource input = new InputSource(confData);
            cf = (ConnectorConfig) digester.parse(input);
        } catch (Exception e) {
            throw new ConnectorException(null,
                    "Failed to parse configuration data", e);
        }

        // The result is null when the root element is not "services", because no rule created an
        // object.
        if (cf == null) {
            throw new ConnectorException("Invalid configuration data.");
        }

        return cf;
    }

    /**
     * Close all connections (factory shutdown).
     */
    public void close() {
        for (ConnectionPool cp : m_elements.getPoolMap().values()) {
            cp.closeConnections();
        }
    }

    /**
     * Configuration reload.  Reloads configuration at runtime:  additions,
     * deletions and changes.  Note: this method disables the reaper during
     * the configuration update to reduce resource contention.  Following
     * completion of the update, the reaper is restarted.
     *
     * @param configFile configuration file
     * @throws ConnectorException Configuration parse errors
     */
    public synchronized void reconfigure(final File configFile)
            throws ConnectorException {

        try {
            // The reaper is stopped so it does not reap while the pools are being swapped. The
            // finally block restarts it even when parsing or the update fails.
            stopReaper();

            updateConfig(getConfig(configFile));
            // Listeners are told only after a successful update. A throwing listener ends the
            // reconfiguration after the new configuration is already in place.
            notifyConfigListeners();
        } finally {
            startReaper();
        }

        // The file name and time are recorded only on success. A failed reload leaves the previous
        // values in place.
        m_configFileName = configFile.getAbsolutePath();
        m_configModified = configFile.lastModified();
    }

    /**
     * Configuration reload.
     *
     * @param source input stream from configuration file
     * @throws ConnectorException Configuration parse errors
     */
    public synchronized void reconfigure(final InputStream source)
    throws ConnectorException {
        try {
            stopReaper();
            updateConfig(getConfig(source));
            notifyConfigListeners();
        } finally {
            startReaper();
        }
    }

    /**
     * Call registered callbacks that handle services reconfigured.
     */
    public void notifyConfigListeners() {
        // Callbacks run while holding the registry lock, over a copy of the listeners, so a
        // listener that adds or removes a listener from its callback changes only later calls.
        synchronized (m_registry) {
            for (DataConnectionConfigListener listener
                    : new ArrayList<DataConnectionConfigListener>(m_registry.keySet())) {
                listener.dataConnectionReconfiguration();
            }
        }
    }

    //----------------------------------------
    // DataConnectionFactoryAdmin and DataConnectionFactory methods
    //----------------------------------------

    /**
     * Retrieve a DataConnection for the group defined by the given name.  This
     * is a passthrough method to the named connection pool
     *
     * @param groupName connector group name
     * @return DataConnection
     * @throws ConnectorException processing errors
     */
    public DataConnection getGroupConnection(final String groupName)
    throws ConnectorException {

        if ((groupName == null) || (groupName.length() == 0)) {
            throw new ConnectorException("Invalid group name: " + groupName);
        }

        ConnectorGroup cg = m_elements.getGroupMap().get(groupName);

        if (cg == null) {
            throw new ConnectorException("Group name " + groupName
                    + " not found.");
        }

        // The group resolves to one pool name, and any lookup failure comes from
        // getDataConnection.
        return getDataConnection(cg.getConnectorPoolName());
    }

    /**
     * Retrieve the group definition for the named group.
     *
     * @param groupName connector group name
     * @return ConnectorGroup containing the named group definition
     * @throws ConnectorException processing errors
     */
    public ConnectorGroup getGroup(final String groupName)
    throws ConnectorException {

        if ((groupName == null) || (groupName.length() == 0)) {
            throw new ConnectorException("Invalid group name: "
                    + groupName);
        }

        ConnectorGroup cg = m_elements.getGroupMap().get(groupName);

        if (cg == null) {
            throw new ConnectorException("Group name " + groupName
                    + " not found.");
        }

        return cg;
    }

    /**
     * Stop the Connection Reaper if it has been started.
     *
     */
    public synchronized void stopReaper() {
        // end sets the stop flag, and the interrupt wakes the thread from its sleep so it sees the
        // flag without waiting out the interval.
        if (m_reaper != null) {
            m_reaper.end();
            m_reaper.interrupt();
            if (LOG.isDebugEnabled()) {
                LOG.debug("DataConnectionFactory, reaper stopped.");
            }
        }
    }

    /**
     * Start the Connection Reaper with the current configuration.
     */
    public synchronized void startReaper() {
        ReaperDesc conf = m_elements.getReaperDesc();
        if (!conf.isReaperEnabled()) {
            return;
        }

        try {
            // Any previous reaper is stopped first, so only one reaper thread is active.
            stopReaper();

            m_reaper = new ConnectionReaper(this, conf.getSleepPeriodMillis());
            // As a daemon thread, the reaper does not keep the JVM alive.
            m_reaper.setDaemon(true);
        } finally {
            m_reaper.start();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("DataConnectionFactory, reaper started.");
        }
    }

    /**
     * Reap connections from all pools.
     */
    public void reapPools() {
        for (ConnectionPool cp : m_elements.getPoolMap().values()) {
            try {
                cp.reapConnections();
            } catch (ConnectorException Cex) {
                // ignore, continue with the remaining pools
            }
        }
        m_lastReapTime = System.currentTimeMillis();
    }

    /**
     * Invalidate all connection pools (for connection shutdown)
     */
    public void invalidatePools() {
        for (ConnectionPool cp : m_elements.getPoolMap().values()) {
            cp.invalidateAll();
        }
    }

    /**
     * Retrieve the reaper description object.
     *
     * @return ReaperDesc object for the reaper configuration
     */
    public ReaperDesc getReaperDesc() {
        return m_elements.m_reaperDesc;
    }

    /**
     * Retrieve current factory status.
     *
     * @return status key value pairs
     * @throws ConnectorException Error while getting status
     */
    public Map getStatus()
    throws ConnectorException {

        Map status = new HashMap();
        // The holder is read once, so the reaper and pool entries describe the same configuration
        // even if a reload happens during this call.
        ElementHolder elements = m_elements;

        Map reaper = elements.getReaperDesc().getStatus();
        // Before the first reap, m_lastReapTime is 0, so this reports the 1970 epoch.
        reaper.put("LastReaperTime", new Date(m_lastReapTime).toString());
        status.put("Reaper", reaper);

        Map pools = new HashMap();
        for (ConnectionPool cp : elements.getPoolMap().values()) {
            // Pools are keyed by their own names. A pool whose name matches another's would
            // overwrite that entry.
            pools.put(cp.getName(), cp.getStatus());
        }
        status.put("Pools", pools);

        return status;
    }

    /**
     * Get list of connection  pool names.
     *
     * @return Collection of connection pool names
     */
    public List<String> getPoolList() {
        List<String> list = new ArrayList<String>();
        for (ConnectionPool cp : m_elements.getPoolMap().values()) {
            list.add(cp.getName());
        }
        return list;
    }

    /**
     * Get list of default connectors.
     *
     * @return List of ConnectorDefault config objects
     */
    public List<ConnectorDefault> getDefaultConnectors() {
        return m_elements.getDefaultPools().getDefaults();
    }

    /**
     * Get a map of group name key to collection of connection pool
     * names.
     *
     * @return map of group names to pool names used by the group
     */
    public Map<String, List<String>> getGroups() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();

        for (Map.Entry<String, ConnectorGroup> me
                : m_elements.getGroupMap().entrySet()) {
            map.put(me.getKey(), me.getValue().getGroupList());
        }
        return map;
    }

    /**
     * Get the configuration data for the named connection pool.  Returns
     * null if the named pool does not exist.
     *
     * @param poolName Name of connection pool
     * @return Configuration data, null if named pool does not exist
     */
    public ConfigPoolData getPoolConfigData(final String poolName) {
        ConnectionPool cp = m_elements.getPoolMap().get(poolName);
        if (cp == null) {
            return null;
        }
        return cp.getConfigPoolData();
    }

    /**
     * Retrieve a DataConnection from the connection pool with the given
     * name.
     *
     * @param name connector pool name
     * @return DataConnection
     * @throws ConnectorException processing errors
     */
    public DataConnection getDataConnection(final String name)
    throws ConnectorException {

        long start = System.currentTimeMillis();

        // This reads the published holder without locking. A pool removed by a reload is no longer
        // found, even if a caller found it moments earlier.
        ConnectionPool cp = m_elements.getPoolMap().get(name);

        if (cp == null) {
            throw new ConnectorException(ConnectorException.UNDEFINED_POOL,
                    "Unknown pool " + name);
        }

        DataConnectionAdmin conn = cp.getConnection();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Got DataConnection for " + name + ": "
                      + (System.currentTimeMillis() - start) + " ms");
        }

        return conn;
    }

    /**
     * Add a new pool.
     *
     * @param config New pool configuration
     * @throws ConnectorException Pool already exists or configuration error
     */
    public synchronized void addPool(final ConfigPoolData config)
    throws ConnectorException {

        String cp_name = config.getName();

        // The holder is copied into fresh maps and swapped in, the same publish pattern that
        // updateConfig uses. The synchronized method serialises this with updateConfig.
        ElementHolder eh = m_elements;
        if (eh.getPoolMap().get(cp_name) != null) {
            throw new ConnectorException(ConnectorException.DUPLICATE_POOL,
                    "Pool already exists: "
                    + cp_name);
        }

        DefaultPools defaults = eh.getDefaultPools();
        ReaperDesc reaper = eh.getReaperDesc();
        // The pool takes the current reaper periods. It does not go through buildPoolMap, so its
        // config is not marked fromConfig and updateConfig carries it over.
        ConnectionPool cp = new ConnectionPool(config,
                reaper.getStalePeriodMillis(), reaper.getLostPeriodMillis());

        Map<String, ConnectorGroup> new_groups =
                new HashMap<String, ConnectorGroup>(eh.getGroupMap());
        Map<String, ConnectionPool> new_pools =
                new HashMap<String, ConnectionPool>(eh.getPoolMap());
        addNewPool(cp, new_pools, new_groups);

        ElementHolder nh = new ElementHolder();
        nh.setReaperDesc(reaper);
        nh.setDefaultPools(defaults);
        nh.setGroupMap(new_groups);
        nh.setPoolMap(new_pools);
        m_elements = nh;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Added new pool: " + cp_name);
        }
    }

    /**
     * Get the named default connector.
     *
     * @param defaultName Name of the default
     * @return Default connector configuration
     */
    public ConnectorDefault getDefaultConnector(final String defaultName) {
        return m_elements.getDefaultPools().getDefault(defaultName);
    }

    /**
     * Create a new DataConnection.
     *
     * @param config Configuration for connection
     * @param hostIndex Host index in connection pool config
     * @return New connection
     * @throws ConnectorException processing errors
     */
    public DataConnection createConnection(final ConfigPoolData config,
            final int hostIndex)
    throws ConnectorException {

        DataConnectionAdmin conn = null;
        try {
            // The class must have an accessible no-arg constructor and implement
            // DataConnectionAdmin. A ClassCastException is not wrapped.
            conn =
            (DataConnectionAdmin) Class.forName(config.getClassName())
                .newInstance();
            // Only the three reflection errors below are wrapped. Exceptions from
            // configureConnection or initialize propagate unchanged.
            config.configureConnection(conn, hostIndex);
            conn.initialize();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Created connection: "
                        + config.getClassName());
            }
        } catch (InstantiationException ex) {
            throw new ConnectorException(ConnectorException.CONFIG_ERROR,
                    "Failed to create connection: "
                    + ex.getMessage(), ex);
        } catch (ClassNotFoundException ex) {
            throw new ConnectorException(ConnectorException.CONFIG_ERROR,
                    "Failed to create connection: "
                    + ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            throw new ConnectorException(ConnectorException.CONFIG_ERROR,
                    "Failed to create connection: "
                    + ex.getMessage(), ex);
        }

        return conn;
    }

    /**
     * Create a new DataConnection.
     *
     * @param config Configuration for connection
     * @return New connection
     * @throws ConnectorException processing errors
     */
    public DataConnection createConnection(final ConfigPoolData config)
    throws ConnectorException {
        return createConnection(config, config.getConnectionIndex());
    }

    /**
     * Check is a named connection pool exists.
     *
     * @param name Name of connection pool
     * @return true if the connection pool exists, false otherwise
     */
    public boolean poolExists(final String name) {
        return m_elements.getPoolMap().containsKey(name);
    }

    /**
     * Reaper task which runs in its own thread.  This thread periodically
     * reaps the connections of the factory pools and, when enabled, reloads
     * the configuration file if it has changed.
     *
     */
    private final class ConnectionReaper extends Thread {

        private DataConnectionFactoryImpl m_dcf; // reaping object
        private boolean m_stop; // reaping stop flag
        private long m_reaperSleep; // reaper sleep interval in ms

        /**
         * Constructor requires the factory and the reaper sleep interval.
         *
         * @param dcf DataConnectionFactoryImpl with pools
         * @param reaperSleep reaper sleep interval in ms
         */
        ConnectionReaper(final DataConnectionFactoryImpl dcf,
                final long reaperSleep) {
            m_dcf = dcf;
            m_reaperSleep = reaperSleep;
            setName("ConnectionReaper");
        }

        /** Run the thread. */
        @Override
        public void run() {
            // The flag is reset on entry, so end must be called after start for it to take effect.
            m_stop = false;
            while (!m_stop) {
                try {
                    // An interrupt only cuts the sleep short. The stop flag, not the interrupt,
                    // decides whether the loop ends.
                    sleep(m_reaperSleep);
                } catch (InterruptedException e) { }

                // The flag is checked again after sleeping so that a stop requested during the
                // sleep does not trigger one more reap.
                if (m_stop) {
                    // exit on stop
                    break;
                }

                // Something blew, but it's not productive to just
                // bail out, at least log the errors for now
                try {
                    long startTime = System.currentTimeMillis();
                    // This write goes to the outer factory's field, which reapPools sets again
                    // when it finishes.
                    m_lastReapTime = startTime;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Reaper commencing.");
                    }

                    m_dcf.reapPools();
                    // Only the reaper configuration published at the time of this check decides
                    // whether the file is watched.
                    if (m_elements.getReaperDesc().isReconfigure()) {
                        checkReconfigure();
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Reaper complete, execution time: "
                                  + (System.currentTimeMillis() - startTime)
                                  + " ms");
                    }
                } catch (Throwable error) {

                    // some errors we'll just pass through
                    if (error instanceof ThreadDeath) {
                        // Every other Throwable is logged and the loop keeps going, so one bad
                        // pass does not end reaping. ThreadDeath must still stop the thread.
                        throw (ThreadDeath) error;
                    }

                    LOG.error("Unexpected error during reaper"
                           + " execution.", error);
                }
            }
        }

        /**
         * Checks configuration reload feature.  It checks the last modified
         * time on the configuration file and reloads configuration if the
         * file was modified since this check was last run.
         */
        private void checkReconfigure() {
            if (m_configFileName != null) {
                File config_file = new File(m_configFileName);
                // The stored time is updated before reloading, so a file that fails to parse is
                // not retried until it changes again.
                if (m_configModified != config_file.lastModified()) {
                    m_configModified = config_file.lastModified();
                    try {
                        // reconfigure calls stopReaper, which ends this thread when it is the
                        // current reaper. This loop then exits after the current pass.
                        reconfigure(config_file);
                    } catch (Exception ex) {
                        // configuration errors are ignored, the thread
                        // isn't affected
                    }
                }
            }
        }

        /** Stop the thread. */
        public void end() {
            m_stop = true;
        }
    }

    /**
     * The configuration snapshot published through m_elements. Once a holder is assigned it is not
     * modified; updates build a new one.
     */
    private static final class ElementHolder {
        private ReaperDesc m_reaperDesc;
        private Map<String, ConnectionPool> m_poolMap;
        private Map<String, ConnectorGroup> m_groupMap;
        private DefaultPools m_defaultPools;

        public ElementHolder() {
            return;
        }

        public void setDefaultPools(final DefaultPools defaultPools) {
            m_defaultPools = defaultPools;
        }

        public DefaultPools getDefaultPools() {
            return m_defaultPools;
        }


        public void setReaperDesc(final ReaperDesc reaperDesc) {
            m_reaperDesc = reaperDesc;
        }

        public ReaperDesc getReaperDesc() {
            return m_reaperDesc;
        }

        public void setGroupMap(final Map<String, ConnectorGroup> groups) {
            m_groupMap = groups;
        }

        public Map<String, ConnectorGroup> getGroupMap() {
            return m_groupMap;
        }

        public void setPoolMap(final Map<String, ConnectionPool> pools) {
            m_poolMap = pools;
        }

        public Map<String, ConnectionPool> getPoolMap() {
            return m_poolMap;
        }
    }
}
