/*
 * Holds connector configuration in memory: named connector groups, default-name entries kept in a
 * DefaultPools object, and an optional reaper description, each stored and handed back as set.
 */
package com.dordavan.esti.connectors;

import java.util.HashMap;
import java.util.Map;

public class ConnectorConfig {

	private Map<String, ConnectorGroup> m_groups;
	private DefaultPools m_defaults;
	private ReaperDesc m_reaperDesc;
    
	public ConnectorConfig() {
		m_groups = new HashMap<String, ConnectorGroup>();
		m_defaults = new DefaultPools();
	}

	// methods to maintain a set of default names

	public void addConnectorDefault(ConnectorDefault cd_object)
	throws ConnectorException {
		m_defaults.addDefault(cd_object);
	}

	public void addConnectorDefault(String name, String connectorName, String envID)
	throws ConnectorException {
		addConnectorDefault(new ConnectorDefault(name, connectorName, envID));
	}

	public DefaultPools getConnectorDefaults() {
		return m_defaults;
	}

	// methods to maintain named groups of connectors

	public void addGroup(ConnectorGroup group) throws ConnectorException {

		String name = group.getName();
        
		// A repeated name throws before the map changes, so the first group under a name stays.
		if (m_groups.containsKey(name)) {
			throw new ConnectorException("Duplicate group name: " + name);
		}

		m_groups.put(name, group);

        
	}

	public ConnectorGroup getGroup(String groupName) {
		// Returns null when no group has that name.
		return m_groups.get(groupName);
	}

	public Map<String, ConnectorGroup> getGroups() {
		// Returns the live map, so additions through it skip the duplicate check.
		return m_groups;
	}

	// Description of the reaper setup

	public void setReaperDesc(ReaperDesc reaperDesc) {
		m_reaperDesc = reaperDesc;
	}

	public ReaperDesc getReaperDesc() {
		// Null until setReaperDesc is called.
		return m_reaperDesc;
	}
}
