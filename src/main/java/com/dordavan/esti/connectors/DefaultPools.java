/*
 * Keeps ConnectorDefault entries registered by name, both in a map for lookup and in a list that
 * preserves the order they were added. addDefault updates the two together and rejects a second
 * entry whose name is already present.
 */
package com.dordavan.esti.connectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An object that holds the ConnectorDefault objects for the DefaultPool configurations.
 *
 */
public class DefaultPools
{
    private HashMap<String,ConnectorDefault> m_defMap = new HashMap<String,ConnectorDefault>();
    private ArrayList<ConnectorDefault> m_defList = new ArrayList<ConnectorDefault>();

    public ConnectorDefault getDefault(String defaultName)
    {
        return m_defMap.get(defaultName);
    }

    public List<ConnectorDefault> getDefaults()
    {
        // The internal list itself is returned, in insertion order.
        return m_defList;
    }

    public void addDefault(ConnectorDefault connectorDefault) throws ConnectorException
    {
        String name=connectorDefault.getDefaultName();
        if (m_defMap.containsKey(name))
        {
            throw new ConnectorException(ConnectorException.DEFAULTS_ERROR, "Request to add default which already exists: "+name);
        }
        m_defMap.put(name, connectorDefault);
        m_defList.add(connectorDefault);
    }

}
