package com.dordavan.esti.xrpc.protocol;

/**
* Simple holder of a char array reference.
*/
public class XRPCCharBuffer
{
	/** The buffer reference. */
	public char[] chars;
	
	
	/**
	* Constructor to create a buffer without initial array.
	*/
	public XRPCCharBuffer()
	{
	}
	
	/**
	* Constructor to create a buffer with the provided array.
	*/
	public XRPCCharBuffer(char[] chars)
	{
		// The array is held by reference, so changes through either reference are seen by both.
		this.chars = chars;
	}
	
	/**
	* Constructor to create a buffer with the array of a fixed length.
	*/
	public XRPCCharBuffer(int len)
	{
		this.chars = new char[len];
	}
}
