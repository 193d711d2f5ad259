package com.dordavan.esti.connectors;

import java.util.List;
import java.util.Map;

/**
 *  This interface represents the management of the connectors data.
 *  These methods are intended for use by the client to setup, configure, and
 *  access the connection pools.
 */

public interface DataConnectionFactory
{

  ConnectorGroup getGroup(String key) throws ConnectorException;
  DataConnection getGroupConnection(String key) throws ConnectorException;
  DataConnection getDataConnection(String key) throws ConnectorException;
  void addPool(ConfigPoolData pool_data) throws ConnectorException;
  ConnectorDefault getDefaultConnector(String service);
  DataConnection createConnection(ConfigPoolData pool_data, int id) throws ConnectorException;
  DataConnection createConnection(ConfigPoolData pool_data) throws ConnectorException;
  boolean poolExists(String pool_name);
  /**
   * This is a raw Map, so callers must cast its keys and values themselves.
   */
  Map getStatus() throws ConnectorException;
  List<String> getPoolList();
  ConfigPoolData getPoolConfigData(String pool_name);
  boolean addConfigListener(DataConnectionConfigListener listener);
  boolean removeConfigListener(DataConnectionConfigListener listener);
}
