package com.dordavan.esti.connectors;

/**
     Pair of the default name and the associated connector name.
*/
public class ConnectorDefault {

     private String m_defaultName;
     private String m_connectorName;
     private String m_envID;

     /**
      * All three fields start as empty strings, never null.
      */
     public ConnectorDefault() {
          this("", "", "");
     }

	/** Environment object added to enable default connectors to be pulled base on environment.  Use at your own risk.
	 */
     public ConnectorDefault(String defaultName, String connectorName, String envID) {
          m_defaultName = defaultName;
          m_connectorName = connectorName;
          m_envID = envID;
     }

     public void setDefaultName(String defaultName) {
          m_defaultName = defaultName;
     }

     public String getDefaultName() {
          return m_defaultName;
     }

     public void setConnectorName(String connectorName) {
          m_connectorName = connectorName;
     }

     public String getConnectorName() {
          return m_connectorName;
     }

	public void setEnvID(String envID){
		m_envID = envID;
	}

	public String getEnvID(){
		return m_envID;
	}

     @Override
     public String toString() {
          // Multi-line text, one "label = value" per field, each ending in a newline.
          StringBuilder ret_val = new StringBuilder("ConnectorDefault = \n");
          ret_val.append("Name = ").append(m_defaultName).append("\n");
          ret_val.append("Connector Name = ").append(m_connectorName).append("\n");
	  ret_val.append("Environment ID = ").append(m_envID).append("\n");
          return ret_val.toString();
     }

}
