/*
 * Supplies a new connection handler to each XRPCClient built without one.
 */
package com.dordavan.esti.xrpc.protocol;

public interface XRPCConnectionHandlerFactory{

	public XRPCConnectionHandler createHandler();
			
	
}
