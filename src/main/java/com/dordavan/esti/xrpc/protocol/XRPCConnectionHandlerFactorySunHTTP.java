package com.dordavan.esti.xrpc.protocol;

/**
 * The implementation of XRPC HTTP connection handler factory interface
 * based on Sun HTTP client.<BR>
 * This factory is used to create connection handlers which manage
 * dedicated HTTP connections.<P>
 * The factory is thread-safe and can be used by multi-threaded
 * applications to create handlers for concurrent connections.
 */
public class XRPCConnectionHandlerFactorySunHTTP implements XRPCConnectionHandlerFactory {

  /**
   * Creates a connection handler factory.
   */
  public XRPCConnectionHandlerFactorySunHTTP() {}

  /**
   * Each call returns a new handler with default timeouts and no server URL; the URL must be set
   * before execute is called.
   */
  @Override
  public XRPCConnectionHandler createHandler() {

    return new XRPCConnectionHandlerSunHTTP();
  }

}
