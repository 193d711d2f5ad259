package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;

/**
 * The XRPC output stream filter used to dump attempts to write
 * a request wire stream during the development/debugging phase.
 */
public class XRPCLogWireFilterOutputStream extends OutputStream {

  /**
   * The underlying stream to write to.
   */
  protected OutputStream m_stream;

  /**
   * The logger receiving the wire dumps.
   */
  protected Log m_logger;

  /**
   * Creates an output stream filter.
   * @param out  the underlying stream to be filtered
   * @param logger  the logger receiving the wire dumps
   */
  public XRPCLogWireFilterOutputStream(OutputStream out, Log logger) {

    m_stream = out;
    m_logger = logger;
  }

  /**
   * Writes a single byte to the stream as an integral-range value.
   * @param value  integral value of the byte to write
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void write(int value) throws IOException {

    // Written before logging, so an entry appears only for a write that succeeded.
    m_stream.write(value);

    StringBuilder sb = new StringBuilder();

    sb.append("[output] write( 1 ): ");

    // Only the low 8 bits are logged, which is the same byte that OutputStream.write(int) sends.
    XRPCBase.appendHexLog(sb, (byte) value, 0, true);

    m_logger.debug(sb.toString());
  }

  /**
   * Writes bytes from an array to the stream.
   * @param bytes  array of bytes to write to the stream
   * @throws NullPointerException if {@code bytes} is null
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
   * @throws NullPointerException if {@code bytes} is null
   * @throws IndexOutOfBoundsException if the array offset is out of bounds
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException {

    // The dump covers exactly the length bytes passed on to the underlying stream.
    m_stream.write(bytes, offset, length);

    StringBuilder sb = new StringBuilder();

    sb.append("[output] write( ").append(offset).append(", ").append(length).append(" ): ");

    XRPCBase.appendHexLog(sb, bytes, offset, length);

    m_logger.debug(sb.toString());
  }

  /**
   * Flushes the underlying stream.
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void flush() throws IOException {

    // The entry is logged only after the underlying flush returns.
    m_stream.flush();

    m_logger.debug("[output] flush()");
  }

  /**
   * Closes the underlying stream.
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void close() throws IOException {

    // The entry is logged only after the underlying close returns.
    m_stream.close();

    m_logger.debug("[output] close()");
  }

}
