package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The XRPC output stream filter that passes written bytes to an attached
 * stream but neither flushes nor closes it, so that a writer can be flushed
 * and released while the same stream goes on taking MIME headers and
 * attachments.
 */
public class XRPCNoFlushFilterOutputStream extends OutputStream {

  protected static final String CLOSED = "Stream closed";

  /**
   * The attached stream; null when detached.
   */
  protected OutputStream m_stream;

  /**
   * Attaches the underlying stream, or detaches it with null.
   * @param out  the underlying stream
   */
  public void setOutputStream(OutputStream out) {

    m_stream = out;
  }

  @Override
  public void write(int value) throws IOException {

    if (m_stream == null) {
      throw new IOException(CLOSED);
    }
    m_stream.write(value);
  }

  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException {

    if (m_stream == null) {
      throw new IOException(CLOSED);
    }
    m_stream.write(bytes, offset, length);
  }

  /**
   * Does not flush the underlying stream.
   */
  @Override
  public void flush() {
  }

  /**
   * Does not close the underlying stream.
   */
  @Override
  public void close() {
  }

}
