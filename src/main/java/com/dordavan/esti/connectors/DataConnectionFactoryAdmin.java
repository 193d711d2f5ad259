package com.dordavan.esti.connectors;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 *  This interface represents the administrative access to the connector
 *  infrastructure. These methods should not be used by client code that
 *  uses the connectors, but will be useful for managing connector
 *  data and behavior.
 */

public interface DataConnectionFactoryAdmin extends DataConnectionFactory
{
  void close();
  /**
   * The two overloads read the configuration from a stream or a file, and both report failure as
   * ConnectorException.
   */
  void reconfigure(InputStream config_input_stream) throws ConnectorException;
  void reconfigure(File config_file) throws ConnectorException;
  void updateConfig(ConnectorConfig conn_config) throws ConnectorException;
  Map<String, List<String>> getGroups();
  List<ConnectorDefault> getDefaultConnectors();
  void invalidatePools();
  ReaperDesc getReaperDesc();
  /**
   * Stopping and starting the reaper are separate calls, so a restart needs both in turn.
   */
  void stopReaper();
  void startReaper();
}
