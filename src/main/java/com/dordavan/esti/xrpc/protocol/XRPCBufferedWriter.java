package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.Writer;

/**
* A light Writer adapter that buffers writes on character level.
* The buffer size is fixed, unless you explicitly set a buffer or buffer size.
* Large writes bypass the buffer and go directly to the target Writer.<br><br>
* When using a target Writer, make sure you always close or flush the Writer
* or the buffered data may never be written.
*/
public class XRPCBufferedWriter extends Writer
{
	/** The default IO buffer size. */
	protected static final int IO_BUFFER_SIZE = 8*1024;
	
	/** The target Writer. */
	protected Writer m_out;
	
	/** The backing char buffer. */
	protected char[] m_buf;
	
	/** The buffer size. */
	protected int m_size;
	
	/** The current buffer position. */
	protected int m_count;
	
	
	/**
	* Constructor with an inner default char buffer.
	*/
	public XRPCBufferedWriter()
	{
		// No target Writer is set, so every write throws until setWriter is called.
		m_buf = new char[IO_BUFFER_SIZE];
		m_size = IO_BUFFER_SIZE;
	}
	
	/**
	* Constructor with an external char buffer.
	* @param buffer  the buffer to use.
	* @param bufsize the actual buffer size to use.
	* @exception IllegalArgumentException when the buffer size is too small or too large.
	*/
	public XRPCBufferedWriter(char[] buffer, int bufsize)
	{
		// Any positive size is accepted, and only the first bufsize chars of the external array
		// are used.
		if ((bufsize <= 0) || (bufsize > buffer.length))
			throw new IllegalArgumentException("Buffer size: "+bufsize);
		m_buf = buffer;
		m_size = bufsize;
	}
	
	/**
	* Constructor with an inner char buffer of default size and 
	* respectively with an optional backing Writer.
	* @param out the target Writer, or <code>null</code>.
	*/
	public XRPCBufferedWriter(Writer out)
	{
		m_out = out;
		m_buf = new char[IO_BUFFER_SIZE];
		m_size = IO_BUFFER_SIZE;
	}
	
	/**
	* Constructor with an inner char buffer
	* and respectively with an optional backing Writer.
	* @param out the target Writer, or <code>null</code>.
	* @param bufsize the buffer size.
	* @exception IllegalArgumentException when the buffer size is too small.
	*/
	public XRPCBufferedWriter(Writer out, int bufsize)
	{
		if (bufsize <= 0)
			throw new IllegalArgumentException("Buffer size: "+bufsize);
		m_out = out;
		m_buf = new char[bufsize];
		m_size = bufsize;
	}
	
	/**
	* Constructor with an external char buffer,
	* optionally with a backing Writer.
	* @param out the target Writer, or <code>null</code>.
	* @param buffer  the buffer to use.
	* @param bufsize the actual buffer size to use.
	* @exception IllegalArgumentException when the buffer size is too small or too large.
	*/
	public XRPCBufferedWriter(Writer out, char[] buffer, int bufsize)
	{
		if ((bufsize <= 0) || (bufsize > buffer.length))
			throw new IllegalArgumentException("Buffer size: "+bufsize);
		m_out = out;
		m_buf = buffer;
		m_size = bufsize;
	}
	
	
	/**
	* Returns the backing Writer.
	* @return the Writer that is targeted, or <code>null</code>.
	*/
	public Writer getWriter()
	{
		return m_out;
	}
	
	/**
	* Sets the Writer that is target of the writes. Any buffered
	* characters are discarded.
	* @param out the target Writer, or <code>null</code>.
	*/
	public void setWriter(Writer out)
	{
		// Pending characters are dropped; they are written neither to the old Writer nor to the
		// new one.
		m_out = out;
		m_count = 0;
	}
	
	/**
	* Writes a single character to the buffer.
	* @param c the character to write.
	* @exception IOException when the Writer is closed or for I/O errors.
	*/
	@Override
	public void write(int c)
	throws IOException
	{
		// check internal handle
		if (m_out == null)
			throw new IOException("Stream closed");
		
		// write to buffer
		if (m_count == m_size)
		{
			// The buffer goes out only when the next character needs room. The last characters
			// stay buffered until flush or close.
			m_out.write(m_buf, 0, m_size);
			m_count = 0;
		}
		m_buf[m_count++] = (char)c;
	}
	
	/**
	* Writes a range of characters to the buffer.
	* @param cbuf the input character buffer.
	* @param off  the offset of the first character to write.
	* @param len  the number of characters to write.
	* @exception IOException when the Writer is closed or for I/O errors.
	*/
	@Override
	public void write(char[] cbuf, int off, int len)
	throws IOException
	{
		// check internal handle
		if (m_out == null)
			throw new IOException("Stream closed");
		
		// Blocks at least as large as the buffer go straight to the target, after any pending
		// characters so the output order is kept.
		if (len >= m_size)
		{
			// very large block, write directly
			if (m_count > 0)
			{
				m_out.write(m_buf, 0, m_count);
				m_count = 0;
			}
			m_out.write(cbuf, off, len);
			return;
		}
		
		// check remaining space in buffer
		int remain = m_size-m_count;
		if (len > remain)
		{
			// fully fill buffer first
			if (remain > 0)
			{
				// The buffer is filled to exactly m_size and written. Since len is below m_size
				// here, the remainder always fits the emptied buffer.
				System.arraycopy(cbuf, off, m_buf, m_count, remain);
				m_out.write(m_buf, 0, m_size);
				
				// keep remainder
				m_count = len-remain;
				System.arraycopy(cbuf, off+remain, m_buf, 0, m_count);
			}
			else
			{
				// buffer is full; flush and restart with chunk
				m_out.write(m_buf, 0, m_size);
				System.arraycopy(cbuf, off, m_buf, 0, len);
				m_count = len;
			}
			return;
		}
		
		// append to cache
		System.arraycopy(cbuf, off, m_buf, m_count, len);
		m_count += len;
	}
	
	/**
	* Writes a range of characters of a String to the buffer.
	* When the buffer fills up, it is written in full chunks.
	* @param str the input String.
	* @param off  the offset of the first character to write.
	* @param len  the number of characters to write.
	* @exception IOException when the Writer is closed or for I/O errors.
	*/
	@Override
	public void write(String str, int off, int len)
	throws IOException
	{
		// check internal handle
		if (m_out == null)
			throw new IOException("Stream closed");
		
		// check remaining space in buffer
		int remain = m_size-m_count;
		// Unlike the char array variant, String writes never bypass the buffer; they go out in
		// chunks of m_size.
		if (len > remain)
		{
			// buffer and write multiple times; fully fill buffer first
			remain = len-remain;
			
			// loff is where the buffer becomes full, which is off plus the free space. It equals
			// off only when the buffer was already full.
			int loff = off+len-remain;
			if (loff > off)
			{
				str.getChars(off, loff, m_buf, m_count);
			}
			
			// Example with m_size 8, m_count 6 and len 20: 2 chars fill the buffer, then three
			// writes of 8 go out and 2 chars remain buffered.
			while (remain > 0)
			{
				// write current buffer
				m_out.write(m_buf, 0, m_size);
				
				// append remainder
				m_count = (remain > m_size ? m_size : remain);
				str.getChars(loff, loff+m_count, m_buf, 0);
				
				remain -= m_count;
				loff += m_count;
			}
			return;
		}
		
		// append to cache
		str.getChars(off, off+len, m_buf, m_count);
		m_count += len;
	}
	
	/**
	* Flushes the buffered characters to the target Writer.
	* This method does not flush the target Writer.
	* @exception IOException when the Writer is closed or for I/O errors.
	*/
	public void flushBuffer()
	throws IOException
	{
		// check internal handle
		if (m_out == null)
			throw new IOException("Stream closed");
		
		// write buffered data
		if (m_count > 0)
		{
			// This only writes; the target Writer is not flushed here, unlike in flush().
			m_out.write(m_buf, 0, m_count);
			m_count = 0;
		}
	}
	
	/**
	* Flushes the buffered characters to the target Writer and respectively
	* flushes the target Writer.
	* @exception IOException when the Writer is closed or for I/O errors.
	*/
	@Override
	public void flush()
	throws IOException
	{
		// check internal handle
		if (m_out == null)
			throw new IOException("Stream closed");
		
		// write buffered data
		if (m_count > 0)
		{
			m_out.write(m_buf, 0, m_count);
			m_count = 0;
		}
		m_out.flush();
	}
	
	/**
	* Closes the Writer. Buffered characters are written to the target
	* Writer, which is then closed; you will not be able to write to this
	* Writer anymore. This method has only effect if a target Writer is set.
	* @exception IOException for I/O errors when closing the back Writer.
	*/
	@Override
	public void close()
	throws IOException
	{
		// check internal handle
		if (m_out == null)
			return;

		// flush data
		try
		{
			if (m_count > 0)
			{
				m_out.write(m_buf, 0, m_count);
				m_count = 0;
			}
		}
		finally
		{
			// The target is closed even when writing fails. m_out is cleared only after the
			// target closes; if writing or closing throws, the Writer stays set.
			m_out.close();
		}
		m_out = null;
	}
}
