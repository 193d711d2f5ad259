package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * The XRPC implementation of the DataSource interface to access
 * multipart message attachments as data handlers.<P>
 * The attachment part is looked up by its content-ID in the
 * multipart message when it is first used.
 */
public class XRPCDataSource implements DataSource {

  /**
   * The content-ID of the attachment part
   */
  protected String m_cid;

  /**
   * The multipart message containing the attached part
   */
  protected XRPCMultiPartMessage m_message;

  /**
   * The attached message part (set when used)
   */
  protected XRPCMessagePart m_part;

  /**
   * The exception in case it was thrown when requesting
   * the attachment's content type
   */
  protected Exception m_error;

  /**
   * Creates a {@code DataSource} object for the specified
   * multipart message attachment.
   * @param cid  the {@code Content-ID} of the attachment part
   * @param msg  the multipart message
   * @throws XRPCProtocolException if the attachment content-ID
   *     is invalid or the multipart message is null
   */
  public XRPCDataSource(String cid, XRPCMultiPartMessage msg) throws XRPCProtocolException {

    if (cid == null || cid.length() == 0) {
      throw new XRPCProtocolException("Invalid content ID: \"" + cid + '\"');
    }

    if (msg == null) {
      throw new XRPCProtocolException("Multipart message required");
    }

    m_cid = cid;
    m_message = msg;
  }

  /**
   * Returns the data type for the underlying object.
   * If the attached part cannot be retrieved from the
   * multipart message, this method suppresses the exception
   * raised by the corresponding call and returns the safe
   * &quot;{@code application/octet-stream}&quot; type.
   * The original exception is reported by
   * {@link #getInputStream} if the retrieval fails again.
   * @return the attached part content type
   */
  @Override
  public String getContentType() {

    // The lookup happens on first use; after a successful lookup, every later call reuses the
    // cached part.
    if (m_part == null) {
      try {
        m_part = m_message.getAttachment(m_cid);
      }
      catch (Exception e) {
        // The failure is kept so that getInputStream can report the original cause instead of a
        // repeated one.
        m_error = e;
        return "application/octet-stream";
      }
    }
    return m_part.getContentType();
  }

  /**
   * Returns the name of the attached part.
   * This method returns the content-ID value.
   * @return the attached part content-ID
   */
  @Override
  public String getName() {

    return m_cid;
  }

  /**
   * Returns a {@code InputStream} for the attached part.
   * If the attached part cannot be retrieved from the
   * multipart message, this method throws an
   * {@code IOException} wrapping the exception saved by
   * {@link #getContentType}, or else the current one.
   * @return an {@code InputStream} for the attached part
   * @throws IOException if the attached part cannot be
   *     retrieved
   */
  @Override
  public InputStream getInputStream() throws IOException {

    if (m_part == null) {
      try {
        // Retried here even if getContentType failed before, since the attachment may be available
        // now.
        m_part = m_message.getAttachment(m_cid);
      }
      catch (Exception e) {
        // A failure saved by getContentType takes precedence over the current one.
        if (m_error != null) e = m_error;
        IOException ioe = new IOException("Failed to get attachment \"" + m_cid + "\": " + e.getMessage());
        // This IOException constructor takes only a message, so the cause is attached separately
        // to keep the original stack trace.
        ioe.initCause(e);
        throw ioe;
      }
    }
    return m_part.getInputStream();
  }

  /**
   * Not implemented.<P>
   * Returns {@code null}.
   * @return {@code null}
   */
  @Override
  public OutputStream getOutputStream() throws IOException {

    return null;
  }

}
