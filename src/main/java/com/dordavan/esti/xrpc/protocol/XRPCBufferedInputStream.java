package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.InputStream;

/**
* A light InputStream adapter that buffers reads from a data stream.
* The buffer size is fixed, unless you explicitly set another buffer.
* Large reads bypass the buffer and go directly to the source stream.
*/
public class XRPCBufferedInputStream extends InputStream
{
	/** Default buffer size. */
	public static final int DEFAULT_BUFFER_SIZE = 8192;
	
	/** Minimum buffer size. */
	public static final int MIN_BUFFER_SIZE = 512;
	
	/** Error message text. */
	protected static final String CLOSED = "Stream closed";
	
	/** The backing byte buffer. */
	protected byte[] m_buffer;
	
	/** The buffer size. */
	protected int m_size;
	
	/** The current buffer position. */ 
	protected int m_position;
	
	/** The content length of the buffer. */
	protected int m_count;
	
	/** The source data stream. */
	protected InputStream m_stream;

	
	/**
	* Constructor with an inner default byte buffer.
	* @param stream the source data stream.
	*/
	public XRPCBufferedInputStream(InputStream stream)
	{
		// The default buffer is always DEFAULT_BUFFER_SIZE bytes. The stream is not checked, so a
		// null source makes the instance start out closed.
		m_size = DEFAULT_BUFFER_SIZE;
		m_buffer = new byte[DEFAULT_BUFFER_SIZE];
		m_stream = stream;
	}
	
	/**
	* Constructor with an inner byte buffer of the specified size.
	* @param stream   the source data stream.
	* @param bufsize the buffer size.
	* @exception IllegalArgumentException when the buffer size is too small.
	*/
	public XRPCBufferedInputStream(InputStream stream, int bufsize)
	{
		// Sizes below MIN_BUFFER_SIZE are rejected, so the buffer never has fewer than 512 bytes.
		if (bufsize < MIN_BUFFER_SIZE)
			throw new IllegalArgumentException("Invalid buffer size: "+bufsize);
		m_size = bufsize;
		m_buffer = new byte[bufsize];
		m_stream = stream;
	}
	
	/**
	* Constructor with an external byte buffer.
	* @param stream   the source data stream.
	* @param buffer  the buffer to use.
	* @param bufsize the actual buffer size to use.
	* @exception IllegalArgumentException when the buffer size is too small or too large.
	*/
	public XRPCBufferedInputStream(InputStream stream, byte[] buffer, int bufsize)
	{
		// The external buffer may be longer than bufsize, and only its first bufsize bytes are
		// used. A null buffer with a size of at least MIN_BUFFER_SIZE throws NullPointerException
		// here.
		if ((bufsize < MIN_BUFFER_SIZE) || (bufsize > buffer.length))
			throw new IllegalArgumentException("Invalid buffer size: "+bufsize);
		m_size = bufsize;
		m_buffer = buffer;
		m_stream = stream;
	}
	
	
	/**
	* Returns the source data stream.
	* @return the source data stream to read from, or <code>null</code>.
	*/
	public InputStream getInputStream()
	{
		return m_stream;
	}
	
	/**
	* Sets the source data stream. Any buffered data is discarded.
	* @param stream the source data stream to read from, or <code>null</code>.
	*/
	public void setInputStream(InputStream stream)
	{
		// Unread bytes from the previous source are dropped, not carried over to the new one.
		m_stream = stream;
		m_count = 0;
		m_position = 0;
	}
	
	/**
	* Returns the backing byte buffer.
	* @return the current input buffer.
	*/
	public byte[] getBuffer()
	{
		return m_buffer;
	}
	
	/**
	* Sets the backing byte buffer in use. This allows to preallocate the
	* buffer for specific requirements, or to reuse existing byte buffer
	* objects more than one time. Any buffered data is discarded.
	* @param buffer  the input buffer to use.
	* @param bufsize the buffer size to use.
	* @exception IllegalArgumentException when the buffer size is too small or too large.
	*/
	public void setBuffer(byte[] buffer, int bufsize)
	{
		if ((bufsize < MIN_BUFFER_SIZE) || (bufsize > buffer.length))
			throw new IllegalArgumentException("Invalid buffer size: "+bufsize);
		
		m_size = bufsize;
		m_buffer = buffer;
		m_count = 0;
		m_position = 0;
	}
	
	/**
	* Checks if the source stream has been closed or not set.
	* @return <code>true</code> if the stream is closed, or <code>false</code>.
	*/
	public boolean isClosed()
	{
		return (m_stream == null);
	}
	
	
	/**
	* Reads the next byte from the input stream making sure the operation
	* is properly buffered; the method returns an unsigned byte value
	* [0, ..., 255], or the result of the source stream read when it
	* returns no data.
	* @return the unsigned byte value of the next byte from the input stream, or <code>-1</code>.
	* @exception IOException when the stream is closed or for I/O errors.
	*/
	@Override
	public int read()
	throws IOException
	{
		if (m_stream == null)
			throw new IOException(CLOSED);
		
		// fill buffer if needed
		if (m_position == m_count)
		{
			// On end of data or an empty read, m_count and m_position stay equal, so the next call
			// asks the source again.
			int count = m_stream.read(m_buffer, 0, m_size);
			if (count <= 0)
				return count;
			m_count = count;
			m_position = 0;
		}
		
		// get byte
		return ((int)m_buffer[m_position++] & 0xFF);
	}
	
	/**
	* Reads the next sequence of bytes and store them into the given byte array;
	* the argument array length determines the maximum number of bytes to read.
	* @param data the byte array to read the bytes into.
	* @return the number of bytes read, or <code>-1</code> at end of data.
	* @exception IOException when the stream is closed or for I/O errors.
	*/
	@Override
	public int read(byte[] data)
	throws IOException
	{
		return read(data, 0, data.length);
	}
	
	/**
	* Reads the next sequence of bytes and store them into the given byte array.
	* @param data the byte array to read the bytes into.
	* @param off the offset within the byte array to store the first byte to.
	* @param len the maximum number of bytes to read from the input stream.
	* @return the number of bytes read, or <code>-1</code> at end of data.
	* @exception IOException when the stream is closed or for I/O errors.
	*/
	@Override
	public int read(byte[] data, int off, int len)
	throws IOException
	{
		if (m_stream == null)
			throw new IOException(CLOSED);
		
		int count = m_count - m_position;
		// Requests of at least a full buffer bypass it. Smaller requests are served from the
		// buffer with at most one refill.
		if (len >= m_size)
		{
			// large block, read directly
			if (count > 0)
			{
				// first copy buffered data before loading directly
				System.arraycopy(m_buffer, m_position, data, off, count);
				// Buffered bytes are handed out first to keep the byte order, and the buffer is
				// then empty.
				m_position = m_count = 0;
				// the source is not waited on while buffered bytes can be returned
				if (m_stream.available() <= 0)
					return count;
				
				// and read the remainder directly
				int read = m_stream.read(data, off+count, len-count);
				// When the direct read hits end of data, the bytes already copied are still
				// returned. The -1 shows up on the next call.
				return (read <= 0 ? count : read + count);
			}
			
			// otherwise read directly from stream
			count = m_stream.read(data, off, len);
			// A short direct read is topped up once if the source reports more data ready. For
			// example, if 100 bytes arrive of 8192 requested and data is available, the other 8092
			// are tried for in the same call.
			if ((count < MIN_BUFFER_SIZE) && (count > 0) && (m_stream.available() > 0))
			{
				// avoid too many small blocks when data underflows
				int read = m_stream.read(data, off+count, len-count);
				if (read > 0)
					count += read;
			}
			return count;
		}
		
		// buffered block, check for buffer underflow
		if (len > count)
		{
			// copy available data first
			if (count > 0)
			{
				System.arraycopy(m_buffer, m_position, data, off, count);
				m_position = m_count = 0;
				// the source is not waited on while buffered bytes can be returned
				if (m_stream.available() <= 0)
					return count;
			}
			
			// refill
			int read = m_stream.read(m_buffer, 0, m_size);
			// A failed refill after a partial copy returns the partial count, and end of data is
			// reported on the following call.
			if (read <= 0)
				return (count > 0 ? count : read);
			
			// copy missing bytes
			int remain = len-count;
			// Example: with len 100, 30 bytes buffered and a refill of 500, 70 bytes are copied,
			// m_position becomes 70 and 100 is returned.
			if (remain > read)
				remain = read;
			System.arraycopy(m_buffer, 0, data, off+count, remain);
			
			// adjust buffer
			m_count = read;
			m_position = remain;
			return count + remain;
		}
		
		// read from buffered data
		System.arraycopy(m_buffer, m_position, data, off, len);
		m_position += len;
		return len;
	}
	
	/**
	* Skips a specific number of bytes from the data stream.
	* @return the number of bytes actually skipped, or <code>0</code>.
	* @exception IOException when the stream is closed or for I/O errors.
	*/
	@Override
	public long skip(long count)
	throws IOException
	{
		if (m_stream == null)
			throw new IOException(CLOSED);
		
		if (count <= 0)
			return 0;
		
		// skip buffered bytes
		long avail = m_count - m_position;
		if (avail > 0)
		{
			if(avail >= count)
			{
				// The cast is exact because count is at most avail, which came from ints.
				m_position += (int)count;
				return count;
			}
			// Buffered bytes are consumed fully before the source skip. The result is the buffered
			// part plus whatever the source skipped.
			count -= avail;
			m_position += (int)avail;
		}
		
		// skip unbuffered bytes
		count = m_stream.skip(count);
		return avail+count;
	}
	
	/**
	* Returns the number of bytes that can be read from the stream without
	* blocking. This method includes buffered bytes and those available
	* from the source stream.
	* @return the number of bytes that may be read without blocking.
	* @exception IOException when the stream is closed or for I/O errors.
	*/
	@Override
	public int available()
	throws IOException
	{
		if (m_stream == null)
			throw new IOException(CLOSED);
		// This counts the bytes the source reports plus the unread buffered bytes.
		return m_stream.available()+m_count-m_position;
	}
	
	/**
	* Closes the input stream. You will not be able to read anymore from this
	* stream. This method has only effect if the source stream is
	* still open, i.e. the <code>isClosed()</code> method returns <code>false</code>.
	* When closing the inner stream, the buffered data is discarded.
	* @exception IOException for I/O errors when closing the inner stream.
	*/
	@Override
	public void close()
	throws IOException
	{
		// close related stream
		if (m_stream == null)
			return;
		final InputStream stream = m_stream;
		// The field is cleared before the source is closed, so even if close throws, this stream
		// stays closed and later reads fail.
		m_stream = null;
		m_count = 0;
		m_position = 0;
		stream.close();
	}
}
