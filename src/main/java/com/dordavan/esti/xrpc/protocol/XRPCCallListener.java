package com.dordavan.esti.xrpc.protocol;

/**
* Listener to be notified of the return value of a procedure call.
*/
public interface XRPCCallListener
{
	/**
	* Notifies the callback to process an RPC return value.
	* @see com.dordavan.esti.xrpc.protocol.XRPCCall#processReturnValue(Object)
	* @param key the callback key, or <code>null</code>.
	* @param result the return value for the callback, or <code>null</code>.
	*/
	void processReturnValue(Object key, Object result);
}
