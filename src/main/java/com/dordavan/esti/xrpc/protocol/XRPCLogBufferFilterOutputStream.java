package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The XRPC output stream filter used to dump the content of a request
 * containing the wire data during the development/debugging phase.<P>
 * Applications may use the {@link #getBuffer} method to
 * access the data that was written.<BR>
 * The internal output buffer gets filled as the accepted data
 * is written to the underlying stream.
 */
public class XRPCLogBufferFilterOutputStream extends OutputStream {

  /**
   * The underlying stream to write to internally.
   */
  protected OutputStream m_stream;

  /**
   * The internal I/O buffer
   */
  protected byte[] m_buf;

  /**
   * The capacity of the buffer
   */
  protected int m_size;

  /**
   * The length of the data in the buffer
   */
  protected int m_count;

  /**
   * Creates an output stream filter.
   * @param out  the underlying stream to be filtered
   * @param buf  the buffer object where the contents
   *     of the output stream should be stored
   */
  public XRPCLogBufferFilterOutputStream(OutputStream out, XRPCByteBuffer buf) {

    m_stream = out;

    m_buf = buf.bytes;

    // Only a null buffer is replaced; a supplied array of any size, even an empty one, is used as
    // given.
    if (m_buf == null) {
      m_buf = new byte[1 << 13];
      buf.bytes = m_buf;
    }

    m_size = m_buf.length;
  }

  /**
   * Gets the internal I/O buffer.
   * @return internal buffer containing written data
   */
  public byte[] getBuffer() {

    return m_buf;
  }

  /**
   * Gets the length of the written data.
   * @return number of bytes written to stream
   */
  public int getLength() {

    return m_count;
  }

  /**
   * Expands the internal buffer by doubling its size
   * or to the minimum of {@code length} if the latter
   * is greater.<P>The underlying data gets copied
   * to the new buffer.
   * @param length  minimum new buffer size
   */
  protected void expandBuffer(int length) {

    // Doubling wins unless the caller needs more. For example, size 8192 needing 8500 grows to
    // 16384, while needing 20000 grows to 20000.
    int new_size = m_size << 1;

    if (new_size < length) new_size = length;

    byte[] new_buf = new byte[new_size];

    // Only the valid bytes are copied; the new array is not stored back into the XRPCByteBuffer
    // given to the constructor.
    System.arraycopy(m_buf, 0, new_buf, 0, m_count);

    m_buf = new_buf;
    m_size = new_size;
  }

  /**
   * Writes a single byte to the stream as an integral-range value.
   * @param value  integral value of the byte to write
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void write(int value) throws IOException {

    // The underlying write happens first, so a failed write is not recorded in the buffer.
    m_stream.write(value);

    // m_size + 1 matters only for an empty array, where doubling 0 would still give 0.
    if (m_count == m_size) expandBuffer(m_size + 1);

    m_buf[m_count++] = (byte) value;
  }

  /**
   * Writes bytes from an array to the stream.
   * @param bytes  array of bytes to write to the stream
   * @throws NullPointerException if {@code bytes} is {@code null}
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void write(byte[] bytes) throws IOException {

    write(bytes, 0, bytes.length);
  }

  /**
   * Writes bytes from an array segment to the stream.
   * @param bytes  array of bytes to write to the stream
   * @param offset  offset into the array
   * @param length  number of bytes to write
   * @throws NullPointerException if {@code bytes} is {@code null}
   * @throws IndexOutOfBoundsException if the array offset is out of bounds
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException {

    m_stream.write(bytes, offset, length);

    int new_size = m_count + length;  // new size with the argument added

    // For example, count 8000 plus length 500 needs 8500, which exceeds size 8192, so the buffer
    // grows to 16384.
    if (new_size > m_size) expandBuffer(new_size);

    System.arraycopy(bytes, offset, m_buf, m_count, length);
    m_count = new_size;
  }

  /**
   * Flushes the underlying stream.
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void flush() throws IOException {

    m_stream.flush();
  }

  /**
   * Closes the underlying stream; the buffered data is kept.
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void close() throws IOException {

    m_stream.close();
  }

}
