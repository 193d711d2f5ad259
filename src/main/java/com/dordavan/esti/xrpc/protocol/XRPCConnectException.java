package com.dordavan.esti.xrpc.protocol;

/**
 * XRPCConnectException is thrown by a connection handler when a connection
 * cannot be made to the server.
 *
 * @see XRPCClient
 * @see XRPCRequest
 */
@SuppressWarnings("serial")
public class XRPCConnectException extends Exception
{
    public XRPCConnectException() {
        super();
    }

    public XRPCConnectException ( String msg ) {
        super(msg);
    }

    /**
     * Handlers pass the underlying socket exception here so it stays available as the cause.
     */
    public XRPCConnectException( String msg, Throwable cause ) {
        super(msg, cause);
    }
}
