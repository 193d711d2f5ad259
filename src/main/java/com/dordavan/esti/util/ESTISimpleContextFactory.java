package com.dordavan.esti.util;

import com.dordavan.esti.BLC;
import com.dordavan.esti.ESTIAPICallInfo;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIRegistryConfig;
import com.dordavan.esti.ESTIRegistryInfo;
import com.dordavan.esti.ESTIRequestHeaders;
import com.dordavan.esti.ESTIRuntime;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.ESTIServerInfo;
import com.dordavan.esti.components.ESTIComponent;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * This class is used to create ESTI API execution contexts that are not associated with
 * servlet/client requests.
 */
public class ESTISimpleContextFactory
{
    /**
     * The name of the registry config file property.
     */
    public static final String REGISTRY_PROPERTY = "registry.config.file";

    /**
     * The name of the logging config file property.
     */
    public static final String LOG4JXML_PROPERTY = "logging.config.file";

    /**
     * The default configuration directory.
     */
    public static final String DEFAULT_CONF_DIR = "build/local-install/conf/";

    /**
     * The default registry.
     */
    public static final String DEFAULT_REGISTRY = DEFAULT_CONF_DIR + "registry.xml";

    /**
     * The default logging config file.
     */
    public static final String DEFAULT_LOG4JXML = DEFAULT_CONF_DIR + "log4j.xml";

    /**
     * The ESTI server runtime.
     */
    private ESTIRuntime m_runtime;

    /**
     * Creates a new simple context factory based on system properties.
     * 
     * The "registry.config.file" and "logging.config.file" system properties,
     * if specifed, are used to configure the ESTI registry and logging.
     * 
     * If these properties are not specified, the following defaults are used:
     * build/local-install/conf/registry.xml and build/local-install/conf/log4j.xml.
     * 
     * @throws ESTIServerException  if unable to start the ESTI server.
     */
    public ESTISimpleContextFactory() throws ESTIServerException
    {
        this(System.getProperty(REGISTRY_PROPERTY, DEFAULT_REGISTRY),
                System.getProperty(LOG4JXML_PROPERTY, DEFAULT_LOG4JXML));
    }

    /**
     * Creates a new simple context factory.
     * 
     * @param registry_path  the path of the registry to use.
     * @param log4j_xml_path  the path of the log4j XML file to use (for configuring logging).
     * 
     * @throws ESTIServerException  if unable to start the ESTI server.
     */
    public ESTISimpleContextFactory(String registry_path, String log4j_xml_path)
                throws ESTIServerException
    {
        if ((registry_path == null) || (registry_path.length() == 0))
            throw new ESTIServerException("Missing ESTI registry path: " + registry_path);

        Properties init_params = new Properties();
        init_params.put(ESTIServerInfo.INIT_REG_FILE, registry_path);

        if (log4j_xml_path != null)
            init_params.put(ESTIServerInfo.INIT_LOG_CONF_FILE, log4j_xml_path);

        init_params.put(ESTIServerInfo.INIT_NODE_ID, "XX");    // just choose an "ID"
        init_params.put(ESTIServerInfo.INIT_CALLBACK_URL, "http://localhost:8080/esti/xrpc"); // xrpc URL

        String conf_dir = new File(registry_path).getParent();

        if (conf_dir != null)
            init_params.put(ESTIServerInfo.INIT_BLC_CONF_DIR, conf_dir);

        init_params.put(ESTIServerInfo.INIT_SERVER_VERSION, "unit_test-1.2.3.4");

        m_runtime = new ESTIRuntime();
        m_runtime.start(init_params);
    }

    /**
     * Creates a new simple context factory.
     * 
     * @param init_params  the config settings to use.
     * 
     * @throws ESTIServerException  if unable to start the ESTI server.
     */
    public ESTISimpleContextFactory(Properties init_params) throws ESTIServerException
    {
        m_runtime = new ESTIRuntime();
        m_runtime.start(init_params);
    }

    /**
     * Creates a new simple context factory.
     * 
     * @param init_params  the config settings to use.
     * @param reg_config  the registry configuration to use.
     * 
     * @throws ESTIServerException  if unable to start the ESTI server.
     */
    public ESTISimpleContextFactory(Properties init_params, ESTIRegistryConfig reg_config) throws ESTIServerException
    {
        m_runtime = new ESTIRuntime();
        m_runtime.start(init_params, reg_config);
    }

    /**
     * Returns a new execution context.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext newContext() throws ESTIException
    {
        return m_runtime.createContext(System.currentTimeMillis(), null, null, null, false);
    }

    /**
     * Returns a new execution context.
     * 
     * @param nowms  the timestamp to use for the context.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext newContext(long nowms) throws ESTIException
    {
        return m_runtime.createContext(nowms, null, null, null, false);
    }

    /**
     * Returns a new execution context.
     * 
     * @param ipaddr  the client IP address to use.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext newContext(String ipaddr) throws ESTIException
    {
        return m_runtime.createContext(System.currentTimeMillis(), null, null, ipaddr, false);
    }

    /**
     * Returns a new execution context.
     * 
     * @param nowms  the timestamp to use for the context.
     * @param service_name  the name of the service to use.
     * @param ipaddr  the client IP address to use.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext newContext(long nowms, String service_name, String ipaddr) throws ESTIException
    {
        return m_runtime.createContext(nowms, service_name, null, ipaddr, false);
    }

    /**
     * Returns a new execution context.
     * 
     * @param nowms  the timestamp to use for the context.
     * @param service_name  the name of the service to use.
     * @param req_headers  the request headers to use.
     * @param ipaddr  the client IP address to use.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext newContext(long nowms, String service_name, ESTIRequestHeaders req_headers, String ipaddr) throws ESTIException
    {
        return m_runtime.createContext(nowms, service_name, req_headers, ipaddr, false);
    }

    /**
     * Returns a new execution context.
     * 
     * @param nowms  the timestamp to use for the context.
     * @param service_name  the name of the service to use.
     * @param req_headers  the request headers to use.
     * @param ipaddr  the client IP address to use.
     * @param is_secure  true if using a secure connection, false otherwise.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext newContext(long nowms, String service_name, ESTIRequestHeaders req_headers,
                                  String ipaddr, boolean is_secure) throws ESTIException
    {
        return m_runtime.createContext(nowms, service_name, req_headers, ipaddr, is_secure);
    }

    /**
     * Creates a new context and associates it with the current thread.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext setCurrentContext() throws ESTIException
    {
        ESTIContext ctx = m_runtime.createContext(System.currentTimeMillis(), null, null, null, false);
        BLC.setCurrentContext(ctx);
        return ctx;
    }

    /**
     * Creates a new context and associates it with the current thread.
     * 
     * @param nowms  the timestamp to use for the context.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext setCurrentContext(long nowms) throws ESTIException
    {
        ESTIContext ctx = m_runtime.createContext(nowms, null, null, null, false);
        BLC.setCurrentContext(ctx);
        return ctx;
    }

    /**
     * Creates a new context and associates it with the current thread.
     * 
     * @param ipaddr  the client IP address to use.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext setCurrentContext(String ipaddr) throws ESTIException
    {
        ESTIContext ctx = m_runtime.createContext(System.currentTimeMillis(), null, null, ipaddr, false);
        BLC.setCurrentContext(ctx);
        return ctx;
    }

    /**
     * Creates a new context and associates it with the current thread.
     * 
     * @param nowms  the timestamp to use for the context.
     * @param service_name  the name of the service to use.
     * @param ipaddr  the client IP address to use.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext setCurrentContext(long nowms, String service_name, String ipaddr) throws ESTIException
    {
        ESTIContext ctx = m_runtime.createContext(nowms, service_name, null, ipaddr, false);
        BLC.setCurrentContext(ctx);
        return ctx;
    }

    /**
     * Creates a new context and associates it with the current thread.
     * 
     * @param nowms  the timestamp to use for the context.
     * @param service_name  the name of the service to use.
     * @param req_headers  the request headers to use.
     * @param ipaddr  the client IP address to use.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext setCurrentContext(long nowms, String service_name, ESTIRequestHeaders req_headers, String ipaddr) throws ESTIException
    {
        ESTIContext ctx = m_runtime.createContext(nowms, service_name, req_headers, ipaddr, false);
        BLC.setCurrentContext(ctx);
        return ctx;
    }

    /**
     * Creates a new context and associates it with the current thread.
     * 
     * @param nowms  the timestamp to use for the context.
     * @param service_name  the name of the service to use.
     * @param req_headers  the request headers to use.
     * @param ipaddr  the client IP address to use.
     * @param is_secure  true if using a secure connection, false otherwise.
     * 
     * @return  the new execution context.
     * 
     * @throws ESTIException  if unable to create the new context.
     */
    public ESTIContext setCurrentContext(long nowms, String service_name, ESTIRequestHeaders req_headers,
                                         String ipaddr, boolean is_secure) throws ESTIException
    {
        ESTIContext ctx = m_runtime.createContext(nowms, service_name, req_headers, ipaddr, is_secure);
        BLC.setCurrentContext(ctx);
        return ctx;
    }

    /**
     * Returns the ESTI server host information.
     * 
     * @return  the ESTI server host information.
     */
    public ESTIServerInfo getServerInfo()
    {
        return m_runtime.getServerInfo();
    }

    /**
     * Returns the ESTI registry information.
     * 
     * @return  the ESTI registry information.
     */
    public ESTIRegistryInfo getRegistryInfo()
    {
        return m_runtime.getRegistryInfo();
    }

    /**
     * Returns the list of active ESTI API calls.
     * 
     * @return  the list of active ESTI API calls.
     */
    public List<ESTIAPICallInfo> getActiveCallInfo()
    {
        return m_runtime.getActiveCallInfo();
    }

    /**
     * Returns the component with the specified ID.
     * 
     * @param comp_id  the ID of the component to return.
     * 
     * @return  the component with the specified ID.
     */
    public ESTIComponent getComponent(String comp_id)
    {
        return m_runtime.getComponent(comp_id);
    }

    /**
     * Shuts down the server runtime.
     */
    public void shutdown()
    {
        m_runtime.stop();
    }
}
