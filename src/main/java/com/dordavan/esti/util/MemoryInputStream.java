/*
 * Produces a fixed number of bytes without any backing data, the ASCII digits 0 to 9 repeating by
 * position, and reset restarts at the first digit.
 */
package com.dordavan.esti.util;

import java.io.IOException;
import java.io.InputStream;

public class MemoryInputStream extends InputStream
	{
		private int m_size = 0;
		private int m_count = 0;

		public MemoryInputStream(int size)
			{ m_size = size; }

		public int read() throws IOException
			{
				if (m_count == m_size)
						return(-1);
				int value = '0' + (m_count % 10);
				m_count++;
				return(value);
			}

		public int read(byte[] b, int off, int len) throws IOException
			{
				if (m_count == m_size)
						return(-1);
				// Clamps the request to what remains: with size 25, count 20 and len 10, only 5
				// bytes are written.
				int curr = m_count + len > m_size ? m_size - m_count : len;
				for (int i = 0; i < curr; i++)
						b[off + i] = (byte) ('0' + ((m_count + i) % 10));
				m_count += curr;
				return(curr);
			}

		public void reset() throws IOException
			{ m_count = 0; }
	}
