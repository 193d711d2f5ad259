package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;

import org.apache.commons.logging.Log;

/**
 * An XRPCMessagePart encapsulates a MIME part of an {@link XRPCMessage} such that it supports
 * writing and reading using a {@link XRPCByteBuffer}.
 */
public class XRPCMessagePart {

    public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    public static final String XRPC_CONTENT_ENCODING = "binary";

    /**
     * "Content-Id: <"
     */
    private static final byte[] CID_BYTES = getBytesASCIIOrNull("Content-Id: <".toCharArray());
    /**
     * The literal is pure ASCII, so CID_BYTES is non-null. A non-ASCII character here would leave
     * it null, and reading its length would then fail class initialization.
     */
    private static final int CID_BYTES_LEN = CID_BYTES.length;
    /**
     * ">\r\nContent-Transfer-Encoding: binary\r\nContent-Type: "
     */
    private static final byte[] CTYPE_BYTES = getBytesASCIIOrNull(
            ">\r\nContent-Transfer-Encoding: binary\r\nContent-Type: ".toCharArray());
    /**
     * Same rule as CID_BYTES. This literal is 52 bytes long.
     */
    private static final int CTYPE_BYTES_LEN = CTYPE_BYTES.length;

    /**
     * The MIME boundary encoded as bytes.
     */
    private byte[] m_boundary;

    /**
     * The part content ID (not null or empty).
     */
    private String m_contentID;
    /**
     * The part content type, or null for default.
     */
    private String m_contentType;

    /**
     * The content input stream.  In case of a {@link DataHandler}, its input stream
     * is obtained by {@link #getInputStream()}.
     */
    private InputStream m_stream;

    /**
     * The {@link DataHandler} that serves as the content input stream provider and MIME type
     * source for this message part.
     */
    private DataHandler m_handler;

    /**
     * The output log.
     */
    private Log m_logger;
    
    /**
     * If a root part, will be written first.
     */
    private boolean m_root;
    
    /**
     * Construct a new namespace message part with a {@link DataHandler} provider of the
     * attachment content.
     *
     * @param cid The required attachment (content) ID.
     * @param boundary The required non-empty MIME boundary bytes (without any leading "--").
     * @param handler The required non-null {@link DataHandler}.
     * @param logger The required logger object for logging protocol exchanges.
     *
     * @throws XRPCProtocolException The {@code cid} was null or empty, or the
     * {@code boundary} was null or empty.
     */
    public XRPCMessagePart(String cid, byte[] boundary,
            DataHandler handler, Log logger, boolean root) throws XRPCProtocolException {
        if ((cid == null) || (cid.length() == 0)) {
            throw new XRPCProtocolException("Missing content ID");
        }
        if ((boundary == null) || (boundary.length == 0)) {
            throw new XRPCProtocolException("Missing MIME boundary");
        }
        m_contentID = cid;
        m_boundary = boundary;
        m_handler = handler;
        m_logger = logger;
        m_root = root;
    }

    /**
     * Construct a new namespace message part with a {@link XRPCMultiPartInputStream}
     * provider of the attachment content.
     *
     * @param cid The optional expected (content) ID.
     * @param stream The required {@link XRPCMultiPartInputStream} for the part.
     * @param logger The required logger object for logging protocol exchanges.
     *
     * @throws XRPCProtocolException The {@code cid} and the stream content ID did not match, either
     * content ID was null or empty, either encoding or content type was missing, the
     * encoding type was unsupported, or the {@code boundary} was null or empty.
     */
    public XRPCMessagePart(String cid, XRPCMultiPartInputStream stream, Log logger, boolean root)
            throws XRPCProtocolException {
        // This is the stream's own boundary array, not a copy, and the stream must be non-null.
        m_boundary = stream.getBoundaryBytes();
        if ((m_boundary == null) || (m_boundary.length == 0)) {
            throw new XRPCProtocolException("Missing MIME boundary");
        }
        m_contentID = stream.getContentID();
        if ((m_contentID == null) || (m_contentID.length() == 0)) {
            throw new XRPCProtocolException("Missing attachment header: Content-Id");
        }
        // A null cid accepts whatever ID the stream carries. Otherwise the match must be exact and
        // case-sensitive.
        if ((cid != null) && !cid.equals(m_contentID)) {
            throw new XRPCProtocolException("Invalid attachment ID: " + m_contentID
                    + ", expected: " + cid);
        }
        m_contentType = stream.getContentType();
        if ((m_contentType == null) || (m_contentType.length() == 0)) {
            throw new XRPCProtocolException("Missing attachment header: Content-Type");
        }
        String encoding = stream.getContentEncoding();
        if ((encoding == null) || (encoding.length() == 0)) {
            throw new XRPCProtocolException("Missing attachment header: Content-Transfer-Encoding");
        }
        // Only "binary" is accepted, compared case-sensitively. No decoding is done, so content
        // passes through exactly as read.
        if (!encoding.equals(XRPC_CONTENT_ENCODING)) {
            throw new XRPCProtocolException("Unsupported attachment encoding: " + encoding);
        }
        // m_handler stays null, so getInputStream returns this stream and getContentType returns
        // the parsed header value.
        m_stream = stream;
        m_logger = logger;
        m_root = root;
    }

    /**
     * Get the content ID for this part.  Must not return null or empty.
     *
     * @return The non-null content ID.
     */
    public String getContentID() {
        return m_contentID;
    }
    
    /**
     * Unlike the constructors, this does no validation. A null ID makes writeHeaders fail with
     * NullPointerException.
     */
    public void setContentID(String cid) {
    	m_contentID = cid;
    }

    /**
     * Get the content type for this part.  If not set, returns {@link #DEFAULT_CONTENT_TYPE}.
     * Otherwise, must not be null or empty.
     *
     * @return The non-null content type.
     */
    public String getContentType() {
        // When a DataHandler is present its type wins over m_contentType, so setContentType has no
        // visible effect for handler-backed parts. A null type falls back to DEFAULT_CONTENT_TYPE.
        String type = ((m_handler != null) ? m_handler.getContentType() : m_contentType);
        return ((type != null) ? type : DEFAULT_CONTENT_TYPE);
    }
    
    public void setContentType(String type) {
    	m_contentType = type;
    }

    /**
     * Get the input stream for this part.
     *
     * @return The input stream.
     *
     * @throws IOException Failed to construct the input stream.
     */
    public InputStream getInputStream() throws IOException {
    	// The handler is asked again on every call, while a stream-backed part returns the same
    	// stream each time. writeBody closes whatever it gets.
    	return ((m_handler != null) ? m_handler.getInputStream() : m_stream);
    }
    
    public boolean isRoot() {
    	return m_root;
    }

    /**
     * Write the headers from this part into an output stream.  For a root part the
     * headers are preceded by the MIME boundary.
     * <p>
     * If the {@code buffer} has no byte array, one is allocated and stored in it.
     *
     * @param out The required {@link OutputStream} into which the bytes will be written.
     * @param buffer The required {@link XRPCByteBuffer} used to assemble the header bytes.
     *
     * @throws XRPCProtocolException The {@code buffer} size was not large enough to contain
     * the headers, or a header contained a non-ASCII character.
     * @throws IOException I/O error writing to the output stream.
     */
    public void writeHeaders(OutputStream out, XRPCByteBuffer buffer)
            throws XRPCProtocolException, IOException {
        // The buffer is shared by writeHeaders, writeBody and writeTerminator. Storing a newly
        // allocated array back means later calls reuse it.
        byte[] bytes = buffer.bytes;
        if (bytes == null) {
            bytes = new byte[XRPCBase.IO_BUFFER_SIZE];
            buffer.bytes = bytes;
        }
        // Cache the content type in case it's dynamic from a DatatHandler.
        m_contentType = getContentType();
        // The header block holds an optional boundary plus CRLF, 13 bytes of CID_BYTES, the ID, 52
        // bytes of CTYPE_BYTES, the type and a blank line. For a non-root part with ID "a1" and
        // type "text/xml" that is 13 + 2 + 52 + 8 + 4 = 79 bytes. A root part with a 16-byte
        // boundary adds 18, giving 97. All of it must fit in buffer.bytes.
        int count = 0;
        try {
        	// Only the root part opens with the boundary. Every other part relies on the
        	// terminator of the part before it, which writeTerminator writes as the boundary plus
        	// CRLF. Parts must therefore be written in order, with the root first.
        	if (m_root){
                count = m_boundary.length;
                System.arraycopy(m_boundary, 0, bytes, 0, count);
                bytes[count++] = (byte) '\r';
                bytes[count++] = (byte) '\n';
        	}
            System.arraycopy(CID_BYTES, 0, bytes, count, CID_BYTES_LEN);
            count += CID_BYTES_LEN;
            // Content ID.
            count += copyBytesASCII(m_contentID.toCharArray(), bytes, count);
            System.arraycopy(CTYPE_BYTES, 0, bytes, count, CTYPE_BYTES_LEN);
            count += CTYPE_BYTES_LEN;
            // Content type.
            count += copyBytesASCII(m_contentType.toCharArray(), bytes, count);
            // Header terminator.
            bytes[count++] = (byte) '\r';
            bytes[count++] = (byte) '\n';
            bytes[count++] = (byte) '\r';
            bytes[count++] = (byte) '\n';
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Overflowing the buffer while storing bytes surfaces as
            // ArrayIndexOutOfBoundsException and is reported with the space left at the point of
            // failure. A non-ASCII ID or type propagates from copyBytesASCII instead.
            throw new XRPCProtocolException("Not enough space left in write buffer: "
                  + (bytes.length - count), ex);
        }
        // Dump the entire accumulated header block.
        out.write(bytes, 0, count);
        if (m_logger.isDebugEnabled()) {
      	  StringBuilder sb = new StringBuilder(count + 80);
      	  sb.append("[Part ").append(m_contentID).append("] wrote headers (");
      	  sb.append(count).append(" bytes): ").append(XRPCBase.NL);
      	  sb.append(new String(bytes, 0, count));
      	  m_logger.debug(sb.toString());
      	}
    }

    /**
     * Write the body of a namespace message part into an output stream, followed by
     * the body terminator.
     * <p>
     * If the {@code buffer} has no byte array, one is allocated and stored in it.
     * <p>
     * The input stream is always closed after writing, also if an error occurs.
     *
     * @param out The required {@link OutputStream} into which the bytes will be written.
     * @param buffer The required {@link XRPCByteBuffer} used as the copy buffer.
     * @param last True if this is the last part of the entire message.  This causes the
     * body terminator to be written ending with the non-standard "--" MIME-like suffix.
     *
     * @throws XRPCProtocolException The input stream of this part was null.
     * @throws IOException I/O error writing to the output stream.
     */
    public void writeBody(OutputStream out, XRPCByteBuffer buffer, boolean last)
            throws XRPCProtocolException, IOException {
        byte[] bytes = buffer.bytes;
        if (bytes == null) {
            bytes = new byte[XRPCBase.IO_BUFFER_SIZE];
            buffer.bytes = bytes;
        }
        // Each read asks for as many bytes as the whole shared buffer holds, whatever its length.
        int size = bytes.length;
        // Get the input stream.
        InputStream in = getInputStream();
        // This is thrown before the try block, so there is no stream to close.
        if (in == null) {
            throw new XRPCProtocolException("Failed to get input stream: null");
        }
        // The terminator is written inside the try block. A failed read therefore leaves the part
        // unterminated, but the input is still closed.
        try {
            if (m_logger.isDebugEnabled()) {
                m_logger.debug("[Part " + m_contentID + "] writing body:"
                         + " input=" + in.getClass().getName()
                         + ", output=" + out.getClass().getName());
            }
            int count;
            // Reads until -1. For an XRPCMultiPartInputStream that happens at the next boundary,
            // not at the end of the underlying input. A zero-byte read just repeats the loop.
            while ((count = in.read(bytes, 0, size)) >= 0) {
                boolean debug = m_logger.isDebugEnabled();
                if (debug) {
              	  StringBuilder sb = new StringBuilder(count + 80);
              	  sb.append("[Part ").append(m_contentID).append("] read( ");
              	  sb.append(size).append(" ) = ").append(count).append(": ");
              	  if (XRPCBase.textContentType(m_contentType)) {
              		  sb.append(XRPCBase.NL);
              		  sb.append(new String(bytes, 0, count, "UTF-8"));
              	  } else {
              		XRPCBase.appendHexLog(sb, bytes, 0, count);
              	  }
              	  m_logger.debug(sb.toString());
              	}
                out.write(bytes, 0, count);
                if (debug) m_logger.debug("[Part " + m_contentID + "] wrote " + count + " bytes");
            }
            if (m_logger.isDebugEnabled()) {
          	  m_logger.debug("[Part " + m_contentID + "] read( " + size + " ) = " + count);
          	}
            // Write the terminator.
            writeTerminator(out, buffer, last);
        } finally {
            // Close the input stream.
            try {
                // Close failures are only logged, so they never replace an exception from the copy
                // or from the terminator write.
                in.close();
            } catch (IOException ex) {
                m_logger.warn("[Part " + m_contentID + "] failed to close input stream", ex);
            }
        }
    }

    /**
     * Write the body terminator of this part into an output stream.
     *
     * @param out The required {@link OutputStream} into which the bytes will be written.
     * @param buffer The required {@link XRPCByteBuffer} used to assemble the terminator bytes.
     * @param last True if this is the last part of the entire message.  This causes the
     * body terminator to be written ending with the non-standard "--" MIME-like suffix.
     *
     * @throws IOException I/O error writing to the output stream.
     */
    public void writeTerminator(OutputStream out, XRPCByteBuffer buffer, boolean last)
            throws IOException {
        byte[] bytes = buffer.bytes;
        if (bytes == null) {
            bytes = new byte[XRPCBase.IO_BUFFER_SIZE];
            buffer.bytes = bytes;
        }
        // The boundary follows the body directly, with no CRLF before it, so the reader ends the
        // body exactly where the boundary starts. A 16-byte boundary gives an 18-byte terminator
        // in either branch.
        int count = m_boundary.length;
        System.arraycopy(m_boundary, 0, bytes, 0, count);
        // A trailing "--" marks the end of the whole message, and the reader closes its input when
        // it sees it. Otherwise CRLF follows, and the next part's headers come after it.
        if (last) {
            bytes[count++] = (byte) '-';
            bytes[count++] = (byte) '-';
        } else {
            bytes[count++] = (byte) '\r';
            bytes[count++] = (byte) '\n';
        }
        // Write the terminator.
        out.write(bytes, 0, count);
        // Flushed after every part, so the boundary reaches the peer without waiting for more
        // output.
        out.flush();
        if (m_logger.isDebugEnabled()) {
      	  StringBuilder sb = new StringBuilder(count + 80);
      	  sb.append("[Part ").append(m_contentID).append("] wrote terminator (");
      	  sb.append(count).append(" bytes): ").append(XRPCBase.NL);
      	  sb.append(new String(bytes, 0, count));
      	  m_logger.debug(sb.toString());
      	}
    }

    /**
     * Write the all bytes from this part into an output stream.
     * 
     * @param out The required {@link OutputStream} into which the bytes will be written.
     * @param buffer The required {@link XRPCByteBuffer} used as the write buffer.
     * @param last True if this is the last part of the entire message.  This causes the
     * body terminator to be written ending with the non-standard "--" MIME-like suffix.
     *
     * @throws XRPCProtocolException The {@code buffer} size was not large enough to contain
     * the headers, or the input stream was null.
     * @throws IOException I/O error writing to the output stream.
     */
    public void writeAll(OutputStream out, XRPCByteBuffer buffer, boolean last)
            throws XRPCProtocolException, IOException {
    	// Headers go first, then the body. Both use the same buffer, which is safe because each
    	// call is finished with it before the next begins.
    	writeHeaders(out, buffer);
    	writeBody(out, buffer, last);
    }

    /**
     * Get the ASCII bytes corresponding to the character array.
     *
     * @param src The required character array.
     *
     * @return The non-null {@link byte[]} array of encoded character bytes from {@code src}.
     * If the {@code src} contains any non-ASCII characters, returns null instead.
     *
     * @see #getBytesASCII(char[])
     * @see #copyBytesASCII(char[], byte[], int)
     */
    public static final byte[] getBytesASCIIOrNull(char[] src) {
        // Returns null instead of throwing, so static initializers, which cannot throw checked
        // exceptions, can build byte constants.
        byte[] buffer = new byte[src.length];
        try {
            copyBytesASCII(src, buffer, 0);
            return buffer;
        } catch (XRPCProtocolException ex) {
            return null;
        }
    }

    /**
     * Get the ASCII (7-bit) bytes corresponding to the character array.
     *
     * @param src The required character array.
     *
     * @return The non-null {@link byte[]} array of encoded character bytes from {@code src}.
     * If the {@code src} contains any non-ASCII characters, an {@link XRPCProtocolException}
     * is thrown.
     *
     * @throws XRPCProtocolException The {@code src} contained a non-ASCII character at an index
     * in the array.
     *
     * @see #getBytesASCIIOrNull(char[])
     * @see #copyBytesASCII(char[], byte[], int)
     */
    public static final byte[] getBytesASCII(char[] src) throws XRPCProtocolException {
        byte[] buffer = new byte[src.length];
        copyBytesASCII(src, buffer, 0);
        return buffer;
    }

    /**
     * Copy ASCII (7-bit) bytes corresponding to the character array.
     *
     * @param src The required character array.
     * @param dst The required destination byte array.
     * @param off The offset within {@code dst} to start copying ASCII bytes.
     *
     * @return The number of bytes copied which will always be {@code src.length}.
     *
     * @throws XRPCProtocolException A non-ASCII 7-bit character was encountered in the {@code src}
     * array.
     *
     * @see #getBytesASCII(char[])
     * @see #getBytesASCIIOrNull(char[])
     */
    public static final int copyBytesASCII(char[] src, byte[] dst, int off) throws XRPCProtocolException {
        int size = src.length;
        char ch;
        for (int i = 0; i < size; i++) {
            // Characters above 0x7f are rejected, and the rest are cast directly, so 'A' (0x41)
            // becomes byte 0x41. dst needs room for off + src.length. On failure, earlier bytes
            // are already written.
            if ((ch = src[i]) > 0x7f) {
                throw new XRPCProtocolException("Invalid ASCII character [" + i + "]: "
                        + (int) ch);
            }
            dst[off + i] = (byte) ch;
        }
        return size;
    }
    
}
