/*
 * Extends a client data connection with framework-side controls for pool membership, leasing and
 * last-use tracking, timeouts, ping settings, size and error limits, encoding and the current
 * operation name.
 */
package com.dordavan.esti.connectors;

/**
 *  Limited access to the interface between the client and connection.
 *  These methods are only intended to be used within the framework
 */

public interface DataConnectionAdmin extends DataConnection
{

  boolean inUse();
  boolean isInvalid();
  void setPool(ConnectionPool pool);
  ConnectionPool getPool();
  void setLastUseTime();
  long getLastUseTime();
  boolean lease();
  void setHost(String host);
  void setConnectTimeout(int timeout);
  int getConnectTimeout();
  void setReadTimeout(int timeout);
  int getReadTimeout();
  void setOperationTimeout(int timeout);
  @Override
  int getOperationTimeout();
  void setPingTimeout(int timeout);
  int getPingTimeout();
  void setPingValue(String ping_value);
  String getPingValue();
  String getPingHeaderTag();
  void setPingHeaderTag(String ping_header_tag);
  String getPingHeaderValue();
  void setPingHeaderValue(String ping_header_value);
  /**
   * In DPSConnector, a positive value caps the length of each response element read, and zero or a
   * negative value turns that check off.
   */
  void setMaxBytes(int max_bytes);
  int getMaxBytes();
  void setConnectErrorMax(int connect_error_max);
  int getConnectErrorMax();
  void setServiceName(String service_name);
  /**
   * DPSConnector sends this value as the Content-Encoding request header and decodes responses
   * with it when the server returns no content encoding.
   */
  void setEncoding(String encoding);
  String getEncoding();
  void setOperation(String operation);
  String getOperation();
  int getMaxResponseSize();
  long getMaxResponseTime();

}
