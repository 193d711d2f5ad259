package com.dordavan.esti.xrpc.protocol;

/**
 * <code>XRPCResponseException</code> is a generic exception that is
 * thrown on response status.
 */

public class XRPCResponseException extends Exception {

    /**
     * Error code.
     */
    protected int m_code;

    /**
     * Constructors without a code leave m_code at 0.
     */
    public XRPCResponseException() {
        super();
    }

    /**
     * Creates exception with message.
     * @param msg the detail message.
     */
    public XRPCResponseException(String msg) {
        super(msg);
    }

    /**
     * Creates exception with message.
     * @param code Error code.
     * @param msg the detail message.
     */
    public XRPCResponseException(int code, String msg) {
        super(msg);
        m_code = code;
    }

    /**
     * Creates exception with message and cause of the exception.
     * @param msg the detail message.
     * @param cause the cause of the exception (Throwable).
     */
    public XRPCResponseException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Creates exception with message and cause of the exception.
     * @param code Error code.
     * @param msg the detail message.
     * @param cause the cause of the exception (Throwable).
     */
    public XRPCResponseException(int code, String msg, Throwable cause) {
        super(msg, cause);
        m_code = code;
    }

    /**
     * Gets XML-RPC error response code.
     */
    public int getErrorCode() {
        // Returns 0 when the exception was built without a code, which cannot be told apart from
        // an explicit code of 0.
        return m_code;
    }

}
