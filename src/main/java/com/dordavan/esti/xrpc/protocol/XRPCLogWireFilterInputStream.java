package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;

/**
 * The XRPC input stream filter used to dump attempts to read
 * a request or a response wire stream during the development/debugging phase.
 */
public class XRPCLogWireFilterInputStream extends InputStream {

  /**
   * The underlying stream to read from.
   */
  protected InputStream m_stream;

  /**
   * The logger receiving the wire dumps.
   */
  protected Log m_logger;

  /**
   * Creates an input stream filter.
   * @param in  the underlying stream to be filtered
   * @param logger  the logger receiving the wire dumps
   */
  public XRPCLogWireFilterInputStream(InputStream in, Log logger) {

    m_stream = in;
    m_logger = logger;
  }

  /**
   * Reads a single byte from the stream as an integer value
   * @return an integral-range value of the byte read,
   *     or -1 if end of file is reached
   * @throws IOException if an I/O error occurs
   */
  @Override
  public int read() throws IOException {

    // The underlying read runs first; if it throws, nothing is logged.
    int value = m_stream.read();

    StringBuilder sb = new StringBuilder();

    sb.append("[input] read( 1 ) = ");

    // A byte read is dumped in hex; at end of stream only -1 is logged.
    if (value >= 0) {
      sb.append("1: ");
      XRPCBase.appendHexLog(sb, (byte) value, 0, true);
    }
    else {
      sb.append(value);
    }

    m_logger.debug(sb.toString());

    return value;
  }

  /**
   * Reads bytes from the stream into an array.
   * @param bytes  the array to load data into
   * @return number of bytes stored in the array,
   *     or -1 if end of file is reached
   * @throws NullPointerException if {@code bytes} is null
   * @throws IOException if an I/O error occurs
   */
  @Override
  public int read(byte[] bytes) throws IOException {

    return read(bytes, 0, bytes.length);
  }

  /**
   * Reads bytes from the stream into an array segment.
   * @param bytes  the array to load data into
   * @param offset  offset into the array
   * @param length  maximum number of bytes to read
   * @return number of bytes stored in the array,
   *     or -1 if end of file is reached
   * @throws NullPointerException if {@code bytes} is null
   * @throws IndexOutOfBoundsException if the array offset is out of bounds
   * @throws IOException if an I/O error occurs
   */
  @Override
  public int read(byte[] bytes, int offset, int length) throws IOException {

    int value = m_stream.read(bytes, offset, length);

    StringBuilder sb = new StringBuilder();

    // The entry shows the requested offset and length next to the actual count, so short reads are
    // visible.
    sb.append("[input] read( ").append(offset).append(", ").append(length).append(" ) = ").append(value);

    // Bytes are dumped only when some were read, and 0 or -1 logs the count alone. The dump covers
    // the bytes actually read, not the requested length.
    if (value > 0) {
      sb.append(": ");
      XRPCBase.appendHexLog(sb, bytes, offset, value);
    }

    m_logger.debug(sb.toString());

    return value;
  }

  /**
   * Skips the specified number of bytes in the stream.
   * @param count  number of bytes to skip
   * @return actual number of bytes skipped
   * @throws IOException if an I/O error occurs
   */
  @Override
  public long skip(long count) throws IOException {

    long new_count = m_stream.skip(count);

    // Both the requested and the actual skip count are logged.
    m_logger.debug("[input] skip( " + count + " ) = " + new_count);

    return new_count;
  }

  /**
   * Returns the number of bytes which the underlying stream
   * reports as available for reading without blocking.
   * @return number of bytes available for reading
   *     without blocking
   * @throws IOException if an I/O error occurs
   */
  @Override
  public int available() throws IOException {

    int value = m_stream.available();

    m_logger.debug("[input] available() = " + value);

    return value;
  }

  /**
   * Closes the underlying input stream.
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void close() throws IOException {

    // Closed before logging, so a failing close produces no entry.
    m_stream.close();

    m_logger.debug("[input] close()");
  }

}
