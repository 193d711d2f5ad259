package com.dordavan.esti.xrpc.protocol;

/**
 * <code>XRPCTimeoutException</code> is a generic exception that is
 * thrown whenever there was a message timeout on any of the sides of the
 * XML-RPC communications channel.
 */

public class XRPCTimeoutException extends Exception {

    public XRPCTimeoutException() {
        super();
    }

    /**
     * Creates exception with message.
     * @param msg the detail message.
     */
    public XRPCTimeoutException(String msg) {
        super(msg);
    }

    /**
     * Creates exception with message and cause of the exception.
     * @param msg the detail message.
     * @param cause the cause of the exception (Throwable).
     */
    public XRPCTimeoutException(String msg, Throwable cause) {
        // The SAX handlers use this form and pass the SocketTimeoutException as cause. This class
        // is not an IOException, so IOException handlers do not catch it.
        super(msg, cause);
    }

}
