package com.dordavan.esti.xrpc.protocol;

/**
 * Class for all XRPC protocol specific exceptions.
 */

public class XRPCProtocolException extends Exception
{
	/**
	 * Empty constructor.
	 */

	public XRPCProtocolException()
	{
		super();
	}

	/**
	 * Constructor with exception message.
	 *
	 * @param msg	the exception message
	 */

	public XRPCProtocolException(String msg)
	{
		super(msg);
	}

	/**
	 * Constructor with exception message and chained cause.
	 *
	 * @param msg	the exception message
	 * @param cause	the chained cause for this exception
	 */

	public XRPCProtocolException(String msg, Throwable cause)
	{
		// Keeps the cause for getCause(), so wrapped I/O and parse errors stay visible to callers.
		super(msg, cause);
	}
}
