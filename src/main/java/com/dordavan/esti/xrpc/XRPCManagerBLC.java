/*
 * Loads XRPC settings from an XML properties stream and serves them to other components through
 * the XRPCManager interface. initializeComponent applies the first configuration and then
 * registers this object as the XRPCManager service handler, and updateConfig can later replace the
 * settings from a new stream. Each update parses into a fresh Properties object, derives the typed
 * fields from it, and keeps it both as the component status and as the source for getConfigParam.
 */
package com.dordavan.esti.xrpc;

import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.components.ESTIAPIHandler;
import com.dordavan.esti.components.ESTIComponentBase;
import com.dordavan.esti.components.ESTIServiceHandler;
import com.dordavan.esti.services.ConfigStreamListener;
import com.dordavan.esti.util.StringSplit;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * XRPCManagerBLC implements a business logic component for the XRPCManager
 * service. It provides server configuration parameters to other components.
 */
public class XRPCManagerBLC extends ESTIComponentBase
implements ConfigStreamListener, XRPCManager
{
    private static final Logger LOG = Logger.getLogger(XRPCManagerBLC.class);

    private static final String BLC_VERSION = "1.0.0.2";
    private static final String BLC_NAME = "XRPCManager";

    private static final String XML_INDENT_TRUE = "1";

    private ESTIServiceHandler [] m_services;
    private Properties m_conf;
    private boolean m_indent;
    private String m_streamHeaderName;
    private String m_streamHeaderValue;
    private String m_defAPIName;
    private String [] m_defAPIParams;

    public XRPCManagerBLC()
    {
    }

    public void initializeComponent(InputStream confData)
    throws ESTIServerException
    {
        updateConfig(confData);
        // The service handler wraps this instance, so callers of the XRPCManager service read the
        // fields set by updateConfig.
        m_services = new ESTIServiceHandler[]{ new ESTIServiceHandler(XRPCManager.class, this) };
    }

    public String getComponentName()
    {
        return BLC_NAME;
    }

    public String getComponentVersion()
    {
        return BLC_VERSION;
    }

    public ESTIAPIHandler[] getAPIHandlers()
    throws ESTIServerException
    {
        // Returning null means this component registers no API handlers and offers only its
        // service.
        return null;
    }

    public ESTIServiceHandler[] getServiceHandlers()
    throws ESTIServerException
    {
        return m_services;
    }

    public Map getComponentStatus()
    {
        // Properties is a Map, so the status is the full key/value set of the last applied
        // configuration.
        return m_conf;
    }

    /**
     * Parses the XML configuration data and applies it to the current
     * configuration.
     */
    public void updateConfig(InputStream confData)
    throws ESTIServerException
    {
        updateConfig(getConfig(confData));
        LOG.info("Updated BLC configuration");
    }

    public synchronized void updateConfig(Properties conf)
    {
        // Indentation is on only when the value is exactly "1"; an absent value or any other value
        // turns it off.
        m_indent = conf.getProperty(XML_INDENT_PARAM, "").equals(XML_INDENT_TRUE);
        m_streamHeaderName = conf.getProperty(STREAM_HEADER_NAME_PARAM);
        // A missing header value defaults to "1", while a missing header name stays null.
        m_streamHeaderValue = conf.getProperty(STREAM_HEADER_VALUE_PARAM, "1");
        m_defAPIName = conf.getProperty(GET_API_NAME_PARAM);
        // Default API parameters are recomputed only when a default API name is configured;
        // otherwise the field keeps its earlier value.
        if ( m_defAPIName != null )
            m_defAPIParams = StringSplit.splitTrimList
            (
                conf.getProperty(GET_API_ARGS_PARAM, ""), " "
            );
        m_conf = conf;
    }

    public Properties getConfig(InputStream confData)
    throws ESTIServerException
    {
        Properties conf = new Properties();
        try
        {
            // Expects the Java properties XML format; any read or parse failure is rethrown as an
            // ESTIServerException with the original exception as its cause.
            conf.loadFromXML(confData);
        }
        catch (Exception e)
        {
            throw new ESTIServerException("Failed to parse configuration data", e);
        }
        return conf;
    }

    public boolean getIndent()
    {
        return m_indent;
    }

    public String getStreamHeaderName()
    {
        return m_streamHeaderName;
    }

    public String getStreamHeaderValue()
    {
        return m_streamHeaderValue;
    }

    public String getDefaultAPIName()
    {
        return m_defAPIName;
    }

    public String [] getDefaultAPIParams()
    {
        return m_defAPIParams;
    }

    public String getConfigParam(String key, String def)
    {
        // Reads from the most recently applied Properties and returns def when the key is absent.
        return m_conf.getProperty(key, def);
    }
}
