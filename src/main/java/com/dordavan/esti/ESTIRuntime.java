package com.dordavan.esti;

import com.dordavan.esti.components.ESTIComponent;
import com.dordavan.esti.services.ConfigFileListener;
import com.dordavan.esti.services.ConfigFileWatcher;
import com.dordavan.esti.services.ConfigStreamListenerAdapter;
import com.dordavan.esti.util.StringSplit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

//=============================================================================

/**
 * ESTI system runtime manager.  Instances of this class represent individual
 * system runtime processes and are responsible for system initialization,
 * shutdown and API request processing.
 * <p>
 * All active runtime instances are considered to be synonymous with the
 * overall process.  Each instance manages one or more system components
 * and all associated service instances.
 * <p>
 * Multiple runtimes may be active concurrently in any given process.
 */
public class ESTIRuntime
{
      //---------//
     //-- API --//
    //---------//

    /**
     * Starts running a new system using the specified initialization
     * parameters and component registry.
     * <p>
     * Prior to component registry initialization, a runtime context is
     * constructed for library integration using the given initialization
     * parameters and the service name associated with the runtime (see
     * {@link ESTIRuntime}).  It is made available as the current context
     * (see {@link BLC#getCurrentContext}), and accessible to all services.
     * Note that the config instance is used directly.
     * <p>
     * Returns true if successful.  If an existing system is already running,
     * logs the start time and returns false.
     *
     * @param initParams System initialization parameters.
     * @param config Component registry configuration
     * @return True if start was successful, false if system running
     * @throws ESTIServerException Missing parameters or start failed
     */
    public synchronized boolean start(Properties initParams, ESTIRegistryConfig config)
        throws ESTIServerException
    {
        // initialize returns false only when already started and throws on bad properties; neither
        // case reaches startRuntime.
        if (!initialize(initParams)) {
            return false;
        }
        startRuntime(config);
        return true;
    }

    /**
     * Starts running a new system using the specified initialization
     * parameters and configured component registry.
     * <p>
     * The component registry is obtained by loading the registry
     * configuration file (specified via registry config property).  If the
     * specified registry file cannot be found, or fails to initialize,
     * initialization fails and a fatal startup exception is thrown.
     * <p>
     * Prior to component registry initialization, a runtime context is
     * constructed for library integration using the given initialization
     * parameters and the service name associated with the runtime (see
     * {@link ESTIRuntime}).  It is made available as the current context
     * (see {@link BLC#getCurrentContext}), and accessible to all services.
     * <p>
     * Returns true if successful.  If an existing system is already running,
     * logs the start time and returns false.
     *
     * @param initParams System initialization parameters.
     * @return True if start was successful, false if system running
     * @throws ESTIServerException Missing parameters or start failed
     */
    public synchronized boolean start(Properties initParams)
        throws ESTIServerException
    {
        if (!initialize(initParams)) {
            return false;
        }
        // Checked after initialize, so a bare file name has already been placed under the config
        // directory.
        if (m_registryPath == null || m_registryPath.length() == 0) {
            throw new ESTIServerException("Missing initialization property: " +
                    ESTIServerInfo.INIT_REG_FILE);
        }
        ESTIRegistryConfig reg_conf = null;
        InputStream stream = null;
        try {
            // The stream is closed in the finally block whether or not parsing succeeds; a close
            // error is ignored because the outcome is already decided.
            stream = new BufferedInputStream(
                        new FileInputStream(m_registryPath));
            reg_conf = m_registry.getConfig(stream);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable e) {
            throw new ESTIServerException("Failed to load BLC registry: " +
                    m_registryPath, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {}
            }
        }
        startRuntime(reg_conf);
        return true;
    }

    /**
     * Creates a context instance for the specified API call.
     *
     * @throws ESTIException Failed to create or process context
     */
    public ESTIContext createContext(long start)
        throws ESTIException
    {
        // The shorter overloads pass null for headers, context properties and client IP, and false
        // for secure; this one passes the runtime's service name.
        return createContext(start, m_serviceName, null, null, null, false);
    }
    
    /**
     * Creates a context instance for the specified API call.
     *
     * @throws ESTIException Failed to create or process context
     */
    public ESTIContext createContext(long start,
                                     String serviceName)
        throws ESTIException
    {
        return createContext(start, serviceName, null, null, null, false);
    }

    /**
     * Creates a context instance for the specified API call.
     *
     * @throws ESTIException Failed to create or process context
     */
    public ESTIContext createContext(long start,
                                     String serviceName,
                                     ESTIRequestHeaders headers)
        throws ESTIException
    {
        return createContext(
                start, serviceName, headers, null, null, false);
    }

    /**
     * Creates a context instance for the specified API call.
     *
     * @throws ESTIException Failed to create or process context
     */
    public ESTIContext createContext(long start,
                                     String serviceName,
                                     ESTIRequestHeaders headers,
                                     String clientIP,
                                     boolean secure)
        throws ESTIException
    {
        return createContext(
                start, serviceName, headers, null, clientIP, secure);
    }

    /**
     * Creates a context instance for the specified API call.
     *
     * @throws ESTIException Failed to create or process context
     */
    public ESTIContext createContext(long start, 
                                     String serviceName,
                                     ESTIRequestHeaders headers,
                                     ESTIContextProperties properties,
                                     String clientIP,
                                     boolean secure)
        throws ESTIException
    {
        // m_started is volatile and read without locking the runtime; the recorded init error,
        // possibly null, is attached as the cause.
        if (!m_started) {
            throw new ESTIServerException("ESTI Runtime is not started", m_initError);
        }
        // Unlike start and stop, this path is not synchronized, so contexts can be created
        // concurrently.
        return newContextInstance(start, serviceName, headers, properties, clientIP, secure);
    }
    
    /**
     * Stops a system.
     * <p>
     * Returns true if the system was running.  If the system was not
     * running, returns false.
     *
     * @return True if system stopped, false otherwise.
     */
    public synchronized boolean stop()
    {
        if (!m_started) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Could not stop ESTI Runtime [" + m_nodeID + "]: not started");
            }
            return false;
        }
        long start = System.currentTimeMillis();
        if (LOG.isInfoEnabled()) {
            LOG.info("Stopping ESTI Runtime [" + m_nodeID + "] for " +
                m_serverInfo.getVersionName() + " (started: " +
                new Date(m_registry.getStartTime()) + ")");
        }
        // Cleared before shutdown begins so createContext rejects new calls during and after
        // shutdown, even if registry shutdown fails.
        m_started = false;

        //-- create ESTIContext for shutdown support
        ESTIContext ctx = null;
        // The caller's current context is saved and restored in finally so the shutdown context
        // never remains current on this thread.
        ESTIContext old_ctx = BLC.getOptionalCurrentContext();
        try {
            // Built directly rather than through createContext, which would reject it now that
            // m_started is false.
            ctx = newContextInstance(start, m_serviceName, null, null, null, false);

            //-- invoke shutdown framework behavior
            BLC.setCurrentContext(ctx);
            m_registry.shutdown();

        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable err) {
            // Shutdown errors are only logged; stop still returns true because the runtime is
            // already marked stopped.
            LOG.warn("Failed to shutdown BLC registry", err);
        } finally {
            BLC.setCurrentContext(old_ctx);
            // ctx is null when context creation itself failed; newContextInstance has already
            // cleaned up in that case.
            if (ctx != null) {
                ctx.cleanup();
            }
        }
        if (LOG.isInfoEnabled()) {
            long end = System.currentTimeMillis();
            LOG.info("Stopped ESTI Runtime [" + m_nodeID + "] for " +
                m_serverInfo.getVersionName() + " (stop time: " +
                (end - start) + " ms)");
        }
        return true;
    }

    /**
     * Returns true if system is running, false otherwise.
     */
    public boolean isStarted()
    {
        return m_started;
    }
    
    /**
     * Returns the initialization error.  NULL indicates success.
     */
    public Throwable getInitError()
    {
        return m_initError;
    }
    
    /**
     * Sets the initialization error.  NULL indicates success.
     */
    public void setInitError(Throwable error)
    {
        m_initError = error;
    }
    
    /**
     * Returns the service name for this runtime.  All {@link
     * ESTIContext context instances} created by this runtime will
     * contain this service name and correspond to context instances
     * created by other platform integrations.  At minimum, it must always
     * be non-null and non-zero in length (default "INIT").
     */
    public String getServiceName()
    {
        return m_serviceName;
    }
    
    /**
     * Sets the service name for this runtime.  See {@link #getServiceName}
     * for more information.
     */
    public void setServiceName(String name)
    {
        m_serviceName = name;
    }

    /**
     * Returns the node ID for this runtime (see {@link
     * ESTIServerInfo#getNodeID()}).
     */
    public String getNodeID()
    {
        return m_nodeID;
    }
    
    /**
     * Returns the component registry file path.  This path is used to load
     * the BLC registry (if not provided) and for hot-swap component registry
     * updates.  The returned path may be relative.
     */
    public String getRegistryPath()
    {
        return m_registryPath;
    }
    
    /**
     * Returns the BLC third party configuration directory path.  This path
     * is used by BLC components with third-party package dependencies that
     * require additional configuration files, such as Log4J.  Note that this
     * value may specify a relative path.  If not specified, it is set to ""
     * (the current directory).
     */
    public String getConfDirPath()
    {
        return m_confDirPath;
    }
    
    /**
     * Returns the specified component.
     */
    public ESTIComponent getComponent(String name)
    {
        return m_registry.getComponent(name);
    }
    
    /**
     * Returns the system start time set immediately prior to registry updates.
     */
    public long getSystemStartTime() 
    {
        return m_registry.getStartTime();
    }

    /**
     * Returns initialization property names which are exposed as context
     * properties via {@link ESTIContext#getContextProperty(String)}.  The
     * names are listed by <code>server.ctx.prop.list</code> and mapped to
     * keys prefixed by <code>server.ctx.prop.prefix</code>.
     *
     * @return Map of {property} --> {property.prefix}{property}, or null if none
     */
    public Map<String, String> getContextPropertyKeys()
    {
        return m_initPropNames;
    }
    
    /**
     * Returns the implementor-defined initialization property name for the
     * native protocol request.
     */
    public String getRequestPropertyKey()
    {
        return m_reqPropName;
    }
    
    /**
     * Returns the runtime server information
     */
    public ESTIServerInfo getServerInfo()
    {
        return m_serverInfo;
    }
    
    /**
     * Returns the runtime registry information
     */
    public ESTIRegistryInfo getRegistryInfo()
    {
        return m_registry;
    }
    
    /**
     * Returns the unordered list of active API call information.  Each entry
     * is an instance of {@link ESTIAPICallInfo}.
     */
    public List<ESTIAPICallInfo> getActiveCallInfo()
    {
        return m_registry.getActiveCallInfo();
    }
    
    //--------------------------------------------------------------------

      //--------------------------//
     //-- Private Initialization --//
    //--------------------------//

    /**
     * Validates the required initialization properties and sets the
     * initialization attributes.
     *
     * @throws ESTIServerException Missing required properties
     */
    private boolean initialize(Properties initParams)
        throws ESTIServerException 
    {
        if (m_started) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Could not start ESTI Runtime [" + m_nodeID + "]: " +
                        "already started: " + new Date(m_registry.getStartTime()));
            }
            return false;
        }
        // Defaults to "", which disables the directory joins below and leaves paths relative to
        // the current directory.
        m_confDirPath = initParams.getProperty(
                            ESTIServerInfo.INIT_BLC_CONF_DIR, "");
        
        m_registryPath = initParams.getProperty(
                            ESTIServerInfo.INIT_REG_FILE);
        
        // Only a bare file name is moved under the config directory: with dir "conf",
        // "registry.xml" becomes "conf/registry.xml" on a "/" platform, while "etc/registry.xml"
        // is kept as given.
        if (m_registryPath != null &&
            m_registryPath.length() > 0 &&
            new File(m_registryPath).getParent() == null &&
            m_confDirPath.length() > 0) {
            
            m_registryPath = m_confDirPath + File.separatorChar + m_registryPath;
        }
        
        m_logConfPath = initParams.getProperty(
                ESTIServerInfo.INIT_LOG_CONF_FILE);

        if (m_logConfPath != null && m_logConfPath.length() > 0) {
            
            if (new File(m_logConfPath).getParent() == null &&
                m_confDirPath.length() > 0) {
                
                m_logConfPath = m_confDirPath + File.separatorChar + m_logConfPath;
            }
            // Log4J is configured here, before node ID and version are validated, so it takes
            // effect even if start then throws.
            DOMConfigurator.configure(m_logConfPath);
        }

        //-- prepare server information
        m_nodeID = initParams.getProperty(ESTIServerInfo.INIT_NODE_ID);
        // When this throws, config dir, registry path and log path already hold the new values,
        // while m_started stays false.
        if ((m_nodeID == null) || (m_nodeID.length() == 0)) {
            throw new ESTIServerException("Missing initialization property: " +
                    ESTIServerInfo.INIT_NODE_ID);
        }
        
        String serv_name = initParams.getProperty(
                ESTIServerInfo.INIT_SERVER_NAME);
        
        String serv_ver = initParams.getProperty(
                ESTIServerInfo.INIT_SERVER_VERSION);
        
        // The version tag is required and the server name optional; ESTIServerInfo derives a name
        // from the tag when none is given.
        if ((serv_ver != null) && (serv_ver.length() != 0)) {

            // A fresh instance each time, because ESTIServerInfo.initialize rejects a second call
            // on the same object.
            ESTIServerInfo info = new ESTIServerInfo();
            info.initialize(serv_name, serv_ver, initParams);
            // Replaced only after initialize succeeds, so an invalid tag leaves the previous
            // server info in place.
            m_serverInfo = info;

        } else {
            throw new ESTIServerException("Missing initialization property: " +
                    ESTIServerInfo.INIT_SERVER_VERSION);
        }
        
        // Only the exact value "1" enables monitoring; values such as "true" do not.
        m_monitoredConf = initParams.getProperty(
                ESTIServerInfo.INIT_CONF_MONITOR, "").equals("1");
        
        m_registry.setMonitoredConfig(m_monitoredConf);

        String prefix = initParams.getProperty(
                ESTIServerInfo.INIT_CTX_PROP_PREF, "").trim();
        HashMap<String, String> map = new HashMap<String, String>();
        String value = initParams.getProperty(ESTIServerInfo.INIT_CTX_PROP_LIST);
        if (value != null) {
            // Entries are trimmed and empty ones skipped; with list "a, ,b" and prefix "ctx." the
            // map is a->ctx.a, b->ctx.b. The native request key is not mapped; it sets
            // m_reqPropName instead.
            StringSplit ss = new StringSplit(value, ",");
            while ((value = ss.next()) != null) {
                value = value.trim();
                if (value.length() > 0) {
                    if (value.equals(ESTIServerInfo.NATIVE_REQUEST_KEY)) {
                        m_reqPropName = prefix + value;
                    } else {
                        map.put(value, prefix + value);
                    }
                }
            }
        }
        // null rather than an empty map when nothing is listed; a non-empty map is read-only.
        m_initPropNames = (map.size() > 0 ? Collections.unmodifiableMap(map) : null);
        
        return true;
    }

    //-----------------------------//
    /**
     * Initializes and runs the system from the specified registry configuration.
     */
    private void startRuntime(ESTIRegistryConfig conf)
        throws ESTIServerException 
    {
        if (LOG.isInfoEnabled()) {
            LOG.info("Starting ESTI " + ESTIVersion.getVersion() +" Runtime [" + m_nodeID + "] - registry: " +
                    m_registryPath);
        }
        long start = System.currentTimeMillis();
        
        //-- create ESTIContext for library integration
        ESTIContext ctx = null;
        try {

            //-- set system start time for service initialization
            ctx = newContextInstance(start, m_serviceName, null, null, null, false);

        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable e) {
            // rethrow as fatal startup exception
            throw new ESTIServerException("Failed to initialize ESTIContext", e);
        }
        //-- context must be cleaned and old context restored from here onwards
        ESTIContext old_ctx = BLC.getOptionalCurrentContext();
        try {

            //-- initialize and load BLC framework behavior
            BLC.setCurrentContext(ctx);
            // Runs with the startup context current; the finally block below restores the previous
            // one on success and failure alike.
            m_registry.updateConfig(conf);
            
            // When monitoring is on, a registry file change is fed back into m_registry and a log
            // config change reconfigures Log4J.
            if (m_monitoredConf) {
                ConfigFileWatcher cfw = (ConfigFileWatcher)ctx.getService(
                        ConfigFileWatcher.class);
                if (m_registryPath != null) {
                    cfw.addFileListener(m_registryPath,
                            new ConfigStreamListenerAdapter(m_registry),
                            0, 0);
                }
                if (m_logConfPath != null && m_logConfPath.length() > 0) {
                    ConfigFileListener log4j_listener = new ConfigFileListener() {
                        public void updateConfig(File source) {
                            DOMConfigurator.configure(source.getPath());
                        }
                        public String getConfigListenerName() {
                            return getClass().getName();
                        }
                    };
                    cfw.addFileListener(m_logConfPath, log4j_listener, 0, 0);
                }
            }

        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable e) {

            //-- clear before throwing fatal startup exception
            try {
                // Clearing the registry leaves no partly loaded components after a failed start; a
                // cleanup error is only logged so the original cause is what gets thrown.
                m_registry.clear();
                ctx.cleanup();
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable err) {
                LOG.warn("Could not cleanup after failed initialization", err);
            }
            // rethrow as fatal startup exception
            throw new ESTIServerException("Failed to load BLC registry", e);

        } finally {
            BLC.setCurrentContext(old_ctx);
        }
        //-- the startup context is done with, as on the failure path
        ctx.cleanup();
        // Set only after the registry loaded and the old context was restored, so a failed start
        // leaves m_started false and no start time.
        m_registry.setStartTime(start);
        m_started = true;
        if (LOG.isInfoEnabled()) {
            long end = System.currentTimeMillis();
            LOG.info("Started ESTI Runtime [" + m_nodeID + "] for " +
                m_serverInfo.getVersionName() + " (start time: " +
                (end - start) + " ms)");
        }
    }

    //-----------------------------//
    /**
     * Creates a new {@link ESTIContext} instance (including initialization
     * phase).
     *
     * @throws ESTIException Failed to initialize context
     */
    private ESTIContext newContextInstance(long start,
                                           String serviceName,
                                           ESTIRequestHeaders headers,
                                           ESTIContextProperties extProperties,
                                           String clientIP,
                                           boolean secure)
        throws ESTIException
    {
        ESTIContextImpl ctx = new ESTIContextImpl(start, serviceName, extProperties);
        ctx.setRegistry(m_registry);
        ctx.setNodeID(m_nodeID);
        ctx.setConfDirPath(m_confDirPath);
        ctx.setServerInfo(m_serverInfo);
        ctx.setHeaders(headers);
        ctx.setClientIP(clientIP);
        ctx.setSecure(secure);
        
        // Filters run in array order, each receiving the previous result, so the returned context
        // may not be the ESTIContextImpl built above; with no filters that base context is
        // returned as is.
        ESTIContextFilter[] filters = m_registry.getContextFilters();
        int size = filters.length;
        if (size == 0) {
            return ctx;
        }
        ESTIContext curr_ctx = ctx;
        boolean init_done = false;
        try {
            boolean f_log = LOG.isDebugEnabled();
            // Filter timing is measured only when debug logging is on.
            long f_start = (f_log ? System.currentTimeMillis() : 0L);
            for (int i = 0; i < size; i++) {
                ESTIContext new_ctx = filters[i].filterContext(curr_ctx);
                // A null result is rejected because the next filter and the caller both need a
                // context.
                if (new_ctx == null) {
                    throw new ESTIServerException("Context filter returned null: " +
                                    filters[i].getClass().getName());
                }
                curr_ctx = new_ctx;
            }
            if (f_log) {
                long f_end = System.currentTimeMillis();
                LOG.debug("Executed " + size + " filters for context: " +
                    curr_ctx.getCID() + " time={" + (f_end - f_start) + " ms}");
            }
            init_done = true;
            return curr_ctx;
            
        } finally {
            // On any filter exception the last successfully produced context is cleaned up, not
            // necessarily the base one, and the exception still propagates.
            if (!init_done) {
                //-- cleanup if a filter threw an exception
                curr_ctx.cleanup();
            }
        }
    }
    
    //-- Attributes ----------------------------------------------------//

    /** System runtime logger */
    private static final Logger LOG = Logger.getLogger(ESTIRuntime.class);

    /** System started flag */
    private volatile boolean m_started;
    
    /** System initialization error */
    private Throwable m_initError;

    /** Default context service name */
    private String m_serviceName = "INIT";

    /** Runtime registry instance */
    private ESTIRegistryImpl m_registry = new ESTIRegistryImpl();

    /** System Node ID */
    private String m_nodeID = "??";
    
    /** BLC third party config directory path (including Log4J) */
    private String m_confDirPath = "";
    
    /** Component registry config path (includes filename) */
    private String m_registryPath;
    
    /** Log4J config path (includes filename) */
    private String m_logConfPath;
    
    /** Component registry monitored config flag */
    private boolean m_monitoredConf;

    /** Context initialization property names */
    private Map<String, String> m_initPropNames;

    /** Context native request property name */
    private String m_reqPropName;
    
    /** ESTI server info */
    private ESTIServerInfo m_serverInfo = ESTIVersion.getServerInfo();
}

//=============================================================================
