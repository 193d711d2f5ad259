package com.dordavan.esti.connectors;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of pools handed out round-robin by name.
 */
public class ConnectorGroup {

	private String m_groupName;
	private int m_nextIndex;
	private List<ConfigPoolData> m_connectors;
        
	public ConnectorGroup() {
		this("");
	}

	/** Create as a connector group based on the group name */
	public ConnectorGroup(String groupName) {
		m_groupName = groupName;
		m_nextIndex = 0;
		m_connectors = new ArrayList<ConfigPoolData>();
	}

	/** Create a connector group as a clone of another connector group */
	public ConnectorGroup(ConnectorGroup src) {
		m_groupName = src.m_groupName;
		m_nextIndex = src.m_nextIndex;
		// The new list is separate, but the ConfigPoolData objects are shared with the source.
		m_connectors = new ArrayList<ConfigPoolData>(src.m_connectors);
	}

    /** Get the connector pool name located at current index and
        update the group to use the next one in the group.
    */
	public String getConnectorPoolName( ) throws ConnectorException {
		int size = m_connectors.size();
		if ( size == 0 ) {
		    throw new ConnectorException( "Empty group." );
		}
		// Returns the current pool and wraps the index, e.g. with 3 pools successive calls give 0,
		// 1, 2, 0.
		String cpn = m_connectors.get(m_nextIndex).getName();
		int temp = m_nextIndex+1;
		if (temp >= size) {
			temp = 0;
		}
		m_nextIndex = temp;
		return cpn;
	}

    /** Get the name for this group.
    */
	public String getName() {
	    return m_groupName;
	}

    /** Set the name for this group.
    */
	public void setName(String name) {
	    m_groupName = name;
	}

	public int getGroupSize(){
		return m_connectors.size();
	}

	public List<String> getGroupList(){
		// A new list of names in insertion order; changing it does not affect the group.
		List<String> list = new ArrayList<String>();
		for(ConfigPoolData cpd : m_connectors){
			list.add(cpd.getName());
		}
		return list;
	}

	public void addConnector(ConfigPoolData cpd) {
	    // Stamps the current group name on the pool; a later setName does not update pools already
	    // added.
	    cpd.setGroupName(m_groupName);
	    m_connectors.add(cpd);
	}

	public List<ConfigPoolData> getConnectors(){
		// The live list, not a copy.
		return m_connectors;
	}

}
