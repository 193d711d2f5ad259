/*
 * Wraps a byte array with an offset, a used length and an optional encoding so that a region of
 * the array can be read back as a String; the size getters measure the array from the offset, and
 * clear resets the view without dropping the array.
 */
package com.dordavan.esti.connectors;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Storage object for byte array data.  A byte array is used for storage, but
 * an offset and length can indicate which part of the buffer is used for storage,
 * and how much of the buffer has been written to.
 */

public class ByteBuffer implements Serializable
{
	private byte[] m_data;
	private int m_offset;
	private int m_length;
	private String m_encoding;
	
	public ByteBuffer()
	{
	}
	
	/**
	 * Offset and length stay 0 here, so getStringValue yields an empty string until setLength is
	 * called.
	 */
	public ByteBuffer(byte[] data)
	{
		m_data = data;
	}
	
	public ByteBuffer(byte[] data, int offset, int length)
	{
		m_data = data;
		m_offset = offset;
		m_length = length;		
	}
	
	public ByteBuffer(byte[] data, int offset, int length, String encoding)
	{
		m_data = data;
		m_offset = offset;
		m_length = length;		
		m_encoding = encoding;		
	}
	
	public void setValues(byte[] data, int offset, int length, String encoding)
	{
		m_data = data;
		m_offset = offset;
		m_length = length;		
		m_encoding = encoding;		
	}
	
	public byte[] getByteArray()
	{
		return m_data;
	}
	
	public void setByteArray(byte[] buffer)
	{
		m_data = buffer;
	}
	
	public String getStringValue() throws UnsupportedEncodingException
	{
		if (m_data == null)
		{
			return null;			
		}
		
		// Without an encoding the platform default charset decodes the bytes; a named encoding the
		// JVM lacks throws UnsupportedEncodingException.
		if (m_encoding == null)
		{
			return new String(m_data, m_offset, m_length);
		}
		else
		{
			return new String(m_data, m_offset, m_length, m_encoding);
		}
	}
	
	public int getBufferSize()
	{
		return (m_data == null ? 0 : m_data.length);
	}
	
	public int getUsableSize()
	{
		return (m_data == null ? 0 : m_data.length - m_offset);
	}	

	/**
	 * Space left after the used region: for a 100-byte array with offset 10 and length 30 this
	 * gives 60, while getUsableSize gives 90.
	 */
	public int getAvailableSize()
	{
		return (m_data == null ? 0 : m_data.length - m_offset - m_length);
	}
	
	public int getOffset()
	{
		return m_offset;
	}
	
	public void setOffset(int offset)
	{
		m_offset = offset;
	}
	
	public int getLength()
	{
		return m_length;
	}
	
	public void setLength(int length)
	{
		m_length = length;
	}

	public String getEncoding()
	{
		return m_encoding;
	}
	
	public void setEncoding(String encoding)
	{
		m_encoding = encoding;
	}
	
	/**
	 * The array itself is kept for reuse; only the offset, length and encoding are reset.
	 */
	public void clear()
	{
		m_offset = 0;
		m_length = 0;
		m_encoding = null;
	}	
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Offset = " + m_offset + ", ");
		sb.append("Length = " + m_length + ", ");
		sb.append("Encoding = " + m_encoding);
		return sb.toString();
	}
}
