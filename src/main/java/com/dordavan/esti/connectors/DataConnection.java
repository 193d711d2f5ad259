package com.dordavan.esti.connectors;

import com.dordavan.esti.util.KeyValuePair;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 *  This interface represents the connection made available to the client
 *  through getDataConnection() or getGroupConnection(). This provides the
 *  methods you'd expect to communicate with a data service and an administrative
 *  method to put a connection back into the pool.
 */

public interface DataConnection
{

  /**
   * DPSConnector calls this after error replies, oversized elements and I/O failures while
   * receiving.
   */
  void setInvalid();
  void returnToPool();
  String getServiceName();
  String getHost();
  InputStream sendReceive(String operation, byte[] bytes, int len)  throws ConnectorException;
  InputStream sendReceive(String operation, String content, String encoding) throws ConnectorException;
  void send(String operation, byte[] contents, int len) throws ConnectorException;
  void send(String operation, String contents, String encoding) throws ConnectorException;
  InputStream receive() throws ConnectorException;
  String getResponseString() throws ConnectorException;
  ByteBuffer getResponseBytes() throws ConnectorException;
  /**
   * DPSConnector returns null here once the stream signals no more data.
   */
  KeyValuePair getResponseObject() throws ConnectorException;
  int ping() throws ConnectorException;
  int getID();
  void initialize() throws ConnectorException;
  String getRequestProperty(String key);
  void setRequestProperty(String key, String value);
  void addRequestProperty(String key, String value);
  boolean removeRequestProperty(String key);
  void clearRequestProperties();
  String getResponseProperty(String key);
  Map<String, List<String>> getResponseProperties();
  int getOperationTimeout();
  void close();
}
