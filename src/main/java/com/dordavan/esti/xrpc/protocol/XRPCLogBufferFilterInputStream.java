package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * The XRPC input stream filter used to dump the content of a request
 * or a response during the development/debugging phase.<P>
 * Applications may use the {@link #getBuffer} method to
 * access the content that was read.<BR>
 * A new instance of the class allocates and fills its internal
 * I/O buffer on its construction.
 */
public class XRPCLogBufferFilterInputStream extends InputStream {

  /**
   * Minimum initial size and read chunk size
   * of the internal I/O buffer
   */
  protected static final int IO_CHUNK_SIZE = 0x1000;

  /**
   * Character indicating internal EOF
   */
  protected static final int EOF = -1;

  /**
   * Closed stream exception message.
   */
  protected static final String CLOSED = "Stream closed";

  /**
   * The underlying stream to read from internally.
   */
  protected InputStream m_stream;

  /**
   * The internal I/O buffer
   */
  protected byte[] m_buf;

  /**
   * The length of the data in the buffer
   */
  protected int m_count;

  /**
   * The index of the first unread byte in the buffer
   */
  protected int m_index;

  /**
   * Creates an input stream filter.<P>The stream filter
   * reads the specified input stream <B>fully</B> into
   * its buffer, so after the constructor returns, the
   * resulting object serves the data from the buffer.
   * @param in  the underlying stream to be filtered
   * @param buf  the buffer object where the contents
   *     of the input stream should be stored
   * @throws NullPointerException if the input stream
   *     is {@code null}
   * @throws IOException if an I/O error occurs
   */
  public XRPCLogBufferFilterInputStream(InputStream in, XRPCByteBuffer buf) throws IOException {

    m_buf = buf.bytes;

    // A supplied buffer is reused only if it can hold at least one 4096-byte chunk. Otherwise an
    // 8192-byte array replaces it and is stored back into buf.
    if (m_buf == null || m_buf.length < IO_CHUNK_SIZE) {
      m_buf = new byte[IO_CHUNK_SIZE << 1];
      buf.bytes = m_buf;
    }

    /**
     * Loop on reading from the input stream until EOF detected.
     * Expand the buffer if there is insufficient space remaining
     * to read up to a new data chunk (4K) of data
     */

    int size = m_buf.length;

    m_stream = in;

    // n starts at 0, so the first pass adds nothing, and each later pass adds the bytes just read.
    // The loop ends on -1, which is never added to m_count.
    for (int n = 0; n != EOF; ) {
      m_count += n;
      // The buffer grows before reading, so a full 4096-byte read always fits. For example, size
      // 8192 with count 4096 gives 8192, so there is no growth; count 4100 gives 8196, so the size
      // doubles to 16384.
      if (m_count + IO_CHUNK_SIZE > size) {
        size <<= 1;
        byte[] buf_exp = new byte[size];
        // Only the valid bytes are copied. After growth, buf.bytes still refers to the earlier
        // array, while getBuffer returns the current one.
        System.arraycopy(m_buf, 0, buf_exp, 0, m_count);
        m_buf = buf_exp;
      }
      n = m_stream.read(m_buf, m_count, IO_CHUNK_SIZE);
    }

  }

  /**
   * Gets the content of the internal I/O buffer.
   * Note that the data array may be larger than
   * the reported length of the valid input data.
   * @return the input data buffer
   */
  public byte[] getBuffer() {

    return m_buf;
  }

  /**
   * Gets the length of the valid data in the buffer.
   * @return the number of the available data bytes
   */
  public int getLength() {

    return m_count;
  }

  /**
   * Reads a single byte from the buffer as an integer value
   * @return an integral-range value of the byte read,
   *     or {@code -1} if the end of buffer is reached
   * @throws IOException if an I/O error occurs
   */
  @Override
  public int read() throws IOException {

    // A null m_stream marks the filter as closed; the data itself is already held in the buffer.
    if (m_stream == null) {
      throw new IOException(CLOSED);
    }
    if (m_index >= m_count) return EOF;

    // Masking yields 0..255, so a 0xFF byte is not confused with EOF (-1).
    return (int) m_buf[m_index++] & 0xFF;
  }

  /**
   * Reads bytes from the buffer into an array.<BR>
   * The method takes the data from the buffer
   * starting at the current index and copies
   * up to {@code bytes.length} bytes
   * into the array.
   * @param bytes  array to store the bytes read
   * @return number of bytes read, or {@code -1}
   *     if end of buffer is reached
   * @throws NullPointerException if the required
   *     array is {@code null}
   * @throws IOException if an I/O error occurs
   */
  @Override
  public int read(byte[] bytes) throws IOException {

    return read(bytes, 0, bytes.length);
  }

  /**
   * Reads bytes from the buffer into the specified array segment.<BR>
   * The method takes the data from the buffer
   * starting at the current index and copies
   * up to {@code length} bytes
   * into the array.
   * @param bytes  array to store the bytes read
   * @param offset  the array offset at which the method starts
   *     copying the byte data into the array
   * @param length  maximum number of bytes to copy from the buffer
   * @return number of bytes read, or {@code -1}
   *     if end of buffer is reached
   * @throws NullPointerException if the required
   *     array is {@code null}
   * @throws IndexOutOfBoundsException if the array offset
   *     is out of bounds
   * @throws IOException if an I/O error occurs
   */
  @Override
  public int read(byte[] bytes, int offset, int length) throws IOException {

    if (m_stream == null) {
      throw new IOException(CLOSED);
    }
    // A zero-length request returns 0 even at the end of data, as the InputStream contract
    // requires.
    if (length == 0) return 0;
    if (m_index >= m_count) return EOF;
    // The length is clamped to the bytes left; for example, index 10, count 15 and length 8 copies
    // 5 bytes.
    if (m_index + length > m_count) {
      length = m_count - m_index;
    }

    System.arraycopy(m_buf, m_index, bytes, offset, length);
    m_index += length;

    return length;
  }

  /**
   * Skips the specified number of bytes in the buffer.<BR>
   * The method moves the current buffer index unconditionally,
   * up to the end of the buffer, or 0 if a non-positive
   * number of bytes is supplied as the argument.
   * @param count  number of bytes to skip
   * @return actual number of bytes skipped
   * @throws IOException if an I/O error occurs
   */
  @Override
  public long skip(long count) throws IOException {

    if (m_stream == null) {
      throw new IOException(CLOSED);
    }
    if (count <= 0L) return 0L;
    // The count is clamped to the remaining bytes, so it fits an int and the implicit narrowing in
    // += cannot lose data.
    if (m_index + count > m_count) {
      count = m_count - m_index;
    }
    m_index += count;

    return count;
  }

  /**
   * Returns the number of bytes remaining in the buffer.
   * @return number of bytes available for reading from the buffer
   *     starting at the current index without blocking
   * @throws IOException if an I/O error occurs
   */
  @Override
  public int available() throws IOException {

    if (m_stream == null) {
      throw new IOException(CLOSED);
    }
    return m_count - m_index;
  }

  /**
   * Closes the underlying input stream and inactivates
   * the filter stream.<BR>
   * The data length and the current index are reset;
   * subsequent reads throw an {@code IOException}.
   * Closing an already closed stream has no effect.
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void close() throws IOException {

    if (m_stream == null) {
      return;
    }

    InputStream in = m_stream;
    // Cleared before closing the source, so the filter stays closed even if in.close() throws; a
    // second close returns early.
    m_stream = null;
    m_count = m_index = 0;

    in.close();
  }

}
