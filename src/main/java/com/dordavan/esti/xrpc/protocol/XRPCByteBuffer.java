package com.dordavan.esti.xrpc.protocol;

/**
* Simple holder of a byte array reference.
*/
public class XRPCByteBuffer
{
	/** The buffer reference. */
	public byte[] bytes;
	
	
	/**
	* Constructor to create a buffer without initial array.
	*/
	public XRPCByteBuffer()
	{
	}
	
	/**
	* Constructor to create a buffer with the provided array.
	*/
	public XRPCByteBuffer(byte[] bytes)
	{
		// The array is held by reference, so changes through either reference are seen by both.
		this.bytes = bytes;
	}
	
	/**
	* Constructor to create a buffer with the array of a fixed length.
	*/
	public XRPCByteBuffer(int len)
	{
		this.bytes = new byte[len];
	}
}
