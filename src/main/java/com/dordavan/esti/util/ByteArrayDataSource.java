package com.dordavan.esti.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Javax.activation.DataSource from a byte array.
 */
public class ByteArrayDataSource implements DataSource {

	private String m_type;
	private byte[] m_buffer;
	private int m_offset;
	private int m_length;
	private InputStream m_stream;

	/**
	 * Construct the DataSource from a byte array, <I>offset</I> of the
	 * byte buffer conatining binary data, <I>length</I> bytes in length.
	 */
	public ByteArrayDataSource(String type, byte[] buffer, 
			int offset, int length) {

		m_type = type;
		// The array is held, not copied, so later changes to it show up in the stream.
		m_buffer = buffer;
		m_offset = offset;
		m_length = length;
	}

	/**
	 * Override DataSource.getContentType() to return MIME content type
	 * of the data.
	 */
	@Override
	public String getContentType() {
		return m_type;
	}

	/** 
	 * Override DataSource.getInputStream() to return data array as an
	 * InputStream for reads.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		// Each call returns a new stream from the start of the data.
		m_stream = new ByteArrayInputStream(m_buffer, 
					m_offset, m_length);
		return m_stream;
	}

	/**
	 * Override DataSource.getName() to return a null name for object.
	 */
	@Override
	public String getName() {
		return null;
	}

	/**
	 * Override DataSource.getOutputStream() to return a null output 
	 * stream for writes.
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		// Writing is not supported; callers get null instead of a stream.
		return null;
	}
}
