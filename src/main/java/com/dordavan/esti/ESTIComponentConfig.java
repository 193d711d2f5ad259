/*
 * Holds a component's class name, configuration path and configuration stream, filled either by
 * the three-argument constructor or by setters after the empty one. It does no checking of its
 * own, and any field left unset stays null.
 */
package com.dordavan.esti;

import java.io.InputStream;

/**
 * Encapsulates a ESTIComponent's configuration information.
 *
 */

public class ESTIComponentConfig
{

    public ESTIComponentConfig()
    {
    }

    public ESTIComponentConfig(String className, String configPath, InputStream inputStream)
    {
        this.m_className = className;
        this.m_configPath = configPath;
        this.m_configStream = inputStream;
    }

    public String getClassName()
    {
        return m_className;
    }

    public void setClassName(String className)
    {
        this.m_className = className;
    }

    public String getConfigPath()
    {
        return m_configPath;
    }

    public void setConfigPath(String configPath)
    {
        this.m_configPath = configPath;
    }

    public InputStream getInputStream()
    {
        return m_configStream;
    }

    public void setInputStream(InputStream inputStream)
    {
        this.m_configStream = inputStream;
    }

    private String m_className;
    private String m_configPath;
    /**
     * The stream is kept exactly as given; nothing in this class opens, reads or closes it.
     */
    private InputStream m_configStream;
}
