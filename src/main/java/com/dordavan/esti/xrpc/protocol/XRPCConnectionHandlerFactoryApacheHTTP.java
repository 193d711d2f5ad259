package com.dordavan.esti.xrpc.protocol;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * The implementation of XRPC HTTP connection handler factory interface
 * based on Apache HTTP client.<BR>
 * This factory is used to create multi-threaded connection handlers
 * which use the same {@link org.apache.commons.httpclient.HttpConnectionManager
 * HttpConnectionManager} to manage the connections.<P>
 * The factory is thread-safe and can be used by multi-threaded
 * applications to create handlers for concurrent connections.
 */
public class XRPCConnectionHandlerFactoryApacheHTTP implements XRPCConnectionHandlerFactory {

  /**
   * The connection manager (created by the factory or supplied)
   */
  private HttpConnectionManager m_manager;

  /**
   * Creates a connection handler factory with multi-threaded
   * HTTP connection manager.
   */
  public XRPCConnectionHandlerFactoryApacheHTTP() {

    // The default manager pools connections for use across threads, and every handler this factory
    // creates shares it.
    m_manager = new MultiThreadedHttpConnectionManager();
  }

  /**
   * Creates a connection handler factory with the specified
   * HTTP connection manager.
   * @param manager an HTTP connection manager to use for the handlers
   * @throws NullPointerException if manager is null
   */
  public XRPCConnectionHandlerFactoryApacheHTTP(HttpConnectionManager manager) {

    // Goes through the setter, so a null manager is rejected here as well.
    setConnectionManager(manager);
  }

  /**
   * Returns the HTTP connection manager assigned to the factory.
   * @return the parent HTTP connection manager
   */
  public HttpConnectionManager getConnectionManager() {

    return m_manager;
  }

  /**
   * Sets the HTTP connection manager to manage the connections of
   * the handlers produced by the factory.
   * @param manager an HTTP connection manager to use for the handlers
   * @throws NullPointerException if manager is null
   */
  public void setConnectionManager(HttpConnectionManager manager) {

    // Checked before assignment, so a failed call leaves the current manager in place.
    if (manager == null) {
      throw new NullPointerException("HttpConnectionManager = null");
    }

    m_manager = manager;
  }

  /**
   * Each handler gets its own HttpClient bound to the manager current at this call; changing the
   * manager later affects only handlers created afterwards.
   */
  @Override
  public XRPCConnectionHandler createHandler() {

    return new XRPCConnectionHandlerApacheHTTP(new HttpClient(m_manager));
  }

}
