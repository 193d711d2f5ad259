/*
 * Stands in for a DataConnectionFactory in tests by handing back one configured DataConnection
 * from every connection, group-connection and create call, whatever name, group or config is
 * passed. Pool management does nothing: addPool is empty, poolExists always answers true, listener
 * registration always reports success, the status map is empty and the pool list is null. The
 * connector, pool config data and connector default are set through the constructor or the
 * setters, and each getter returns the matching field.
 */
package com.dordavan.esti.connectors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A mock implementation of DataConnectionFactory which is useful in testing.  This
 * object is often passed as a construction parameter when creating objects or
 * transactions that take a connection "factory".  The main purpose for this class
 * is to se the initial DataConnection in its configuration.  The only connection
 * obtainable will be this connection.
 * 
 *
 */

public class MockDataConnectionFactory implements DataConnectionFactory
{
    private DataConnection m_connector;
    private ConnectorDefault m_connectorDefault;
    private ConfigPoolData m_cpd;
    private ConnectorGroup m_group;


    /**
     * With this constructor the connector and the group stay null until setDataConnection is
     * called, and nothing sets the group afterward.
     */
    public MockDataConnectionFactory() {}

    public MockDataConnectionFactory(DataConnection connector)
    {
        // The group name is the connector's service name plus "_group", so service "billing" gives
        // "billing_group". The connector must be non-null here.
        m_group = new ConnectorGroup(connector.getServiceName() + "_group");
        m_connector = connector;
    }

    @Override
    public DataConnection getGroupConnection(String groupName)
    throws ConnectorException
    {
        return m_connector;
    }

    @Override
    public ConnectorGroup getGroup(String groupName)
    throws ConnectorException {

        //return group
        return m_group;


    }

    @Override
    public DataConnection getDataConnection(String name)
    throws ConnectorException
    {
        return m_connector;
    }

    @Override
    public void addPool(ConfigPoolData config) throws ConnectorException {
    }

    @Override
    public ConnectorDefault getDefaultConnector(String defaultName)
    {
        if (m_connectorDefault != null)
        {
            return m_connectorDefault;
        }
        // Without a configured default, a new ConnectorDefault with fixed literal values is built
        // on each call, and defaultName is ignored.
        ConnectorDefault cd = new ConnectorDefault("defaultName",
                "connectorName", "envID");
        return cd;
    }

    @Override
    public DataConnection createConnection(ConfigPoolData config, int hostIndex) throws ConnectorException
    {
        return m_connector;
    }

    @Override
    public DataConnection createConnection(ConfigPoolData config)
    throws ConnectorException
    {
        return m_connector;
    }

    @Override
    public boolean poolExists(String name)
    {
        return true;
    }

    @Override
    public Map getStatus() throws ConnectorException
    {
        return new HashMap();
    }

    @Override
    public List<String> getPoolList()
    {
        return null;
    }

    @Override
    public ConfigPoolData getPoolConfigData(String name)
    {
        return m_cpd;
    }
    
    @Override
    public boolean addConfigListener(DataConnectionConfigListener listener)
    {
        return true;
    }
    
    @Override
    public boolean removeConfigListener(DataConnectionConfigListener listener)
    {
        return true;
    }

    public void setConfigPoolData(ConfigPoolData cpd)
    {
        m_cpd=cpd;
    }

    public void setDataConnection(DataConnection connector)
    {
        m_connector = connector;
    }

    public void setConnectorDefault(ConnectorDefault cd)
    {
        m_connectorDefault=cd;
    }
}
