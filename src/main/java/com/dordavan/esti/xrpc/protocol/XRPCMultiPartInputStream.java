package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * An {@link XRPCMultiPartInputStream} represents a MIME-like part of an HTTP
 * request or response as part of a response chain.
 */
public class XRPCMultiPartInputStream extends InputStream {

    /**
     * The minimum read buffer size: 8192 bytes.
     */
    public static final int MIN_BUFFER_SIZE = 8192;
    public static final int MIN_READ_SIZE = 4096;

    /**
     * The maximum part header size allowed before an exception is raised (4096 bytes).
     */
    public static final int MAX_HEADER_SIZE = 4096;
    
    /**
     * The boundary not found value (2<sup>31</sup> - 1).
     */
    private static final int NOT_FOUND = Integer.MAX_VALUE;

    /**
     * The just-read one byte read buffer.
     */
    private byte[] m_readOneBuf;

    /**
     * The MIME boundary bytes.
     */
    private byte[] m_boundary;
    /**
     * The boundary length in bytes.
     */
    private int m_boundaryLen;
    /**
     * The boundary buffer length: {@link #m_boundaryLen} + 2.
     */
    private int m_boundaryBufLen;

    /**
     * The boundary search skip array, allocated as needed.
     */
    private int[] m_boundarySkip;
    
    /**
     * The underlying input stream for reading.
     */
    private InputStream m_stream;

    /**
     * True if this stream is closed for reads.
     */
    private boolean m_closed;

    /**
     * True if this stream is at the end of its part.
     */
    private boolean m_eos;

    /**
     * The extra read buffer, allocated as needed.
     */
    private byte[] m_readBuf;
    /**
     * The currently allocated {@link #m_readBuf} size, or if null, the minimum
     * buffer size.
     */
    private int m_readBufSize;

    /**
     * The minimum buffer size for {@link #m_readBuf}, allocation and so forth.
     */
    private int m_minBufSize;

    /**
     * The current position in the {@link #m_readBuf} for the next byte to read, or
     * if the current read is from the previous stream, the current position within
     * the previous stream (not this one).
     */
    private int m_readBufPos;
    /**
     * One past the valid end of the {@link #m_readBuf} array, or if the current read
     * is from the previous stream, {@link #m_readBufPos} is after {@link #m_readBufEnd},
     * and one past the end of the bytes in {@link #m_readBuf}.
     */
    private int m_readBufEnd;

    /**
     * The position where the MIME boundary occurs, or {@link #NOT_FOUND} if not found,
     * or if {@link #m_boundary} is not set.
     */
    private int m_boundaryPos;
    /**
     * The header block buffer.
     */
    private char[] m_headerBuf;

    /**
     * The stream number for log messages.
     */
    private int m_streamNo;

    /**
     * The number of inner streams for this namespace.
     */
    private int m_streamCount;

    /**
     * The next stream if any.
     */
    private XRPCMultiPartInputStream m_nextStream;

    /**
     * The part MIME Content-Id, may be null.
     */
    private String m_contentID;

    /**
     * The part MIME Content-Transfer-Encoding, may be null.
     */
    private String m_contentEncoding;

    /**
     * The part MIME Content-Type, may be null.
     */
    private String m_contentType;
    
    /**
     * The message content logger.
     */
    private Log m_logger;

	
    /**
     * Constructs an {@link XRPCMultiPartInputStream} around a stream.
     *
     * @param stream The required input stream.
     * @param boundary The required MIME boundary bytes.
     * @param bufSize The desired minimum read buffer size; values not above {@link #MIN_BUFFER_SIZE}
     * use {@link #MIN_BUFFER_SIZE}.
     * @param logger The content logger object.
     */
    public XRPCMultiPartInputStream(InputStream stream, byte[] boundary, int bufSize, Log logger) {
        m_stream = stream;
        m_boundary = boundary;
        m_boundaryLen = m_boundary.length;
        // Two bytes follow every boundary: CRLF before the next headers, or "--" at the end. A
        // 16-byte boundary gives 18.
        m_boundaryBufLen = (m_boundaryLen + 2);
        m_minBufSize = ((bufSize > MIN_BUFFER_SIZE) ? bufSize : MIN_BUFFER_SIZE);
        m_readOneBuf = new byte[1];
        m_boundaryPos = NOT_FOUND;
        m_headerBuf = new char[128];
        m_logger = logger;
    }

    /**
     * Constructs an {@link XRPCMultiPartInputStream} around the previous stream
     * in a chain.
     *
     * @param prev The required previous stream.
     * @param count The stream count from the root.
     *
     * @throws IOException Failed to read the MIME headers of the next stream.
     */
    private XRPCMultiPartInputStream(XRPCMultiPartInputStream prev, int count)
            throws IOException {
        // The underlying stream, buffer array and skip table are shared with prev rather than
        // copied.
        m_streamNo = (prev.m_streamNo + 1);
        m_stream = prev.m_stream;
        m_logger = prev.m_logger;
        m_boundary = prev.m_boundary;
        m_boundaryLen = prev.m_boundaryLen;
        m_boundaryBufLen = prev.m_boundaryBufLen;
        m_boundarySkip = prev.m_boundarySkip;
        m_readBuf = prev.m_readBuf;
        m_readBufSize = prev.m_readBufSize;
        m_readOneBuf = prev.m_readOneBuf;
        m_minBufSize = prev.m_minBufSize;
        // Start at the end of the 'previous' stream's boundary pattern.
        m_readBufEnd = prev.m_readBufEnd;
        // Starts past the previous boundary and its CRLF: a boundary at 100 with a 16-byte
        // boundary puts the next headers at 118. The previous stream must be at EOS, which
        // getNextStream ensures by closing it first.
        m_readBufPos = (prev.m_readBufPos + m_boundaryBufLen);
        m_headerBuf = prev.m_headerBuf;
        m_streamCount = count;
        findNextBoundary();
        // Read the MIME headers.
        readHeaders();
    }

    /**
     * Get the next stream from this stream.
     *
     * @param count The stream count from the root.
     *
     * @return The next stream object, or null if the underlying input stream is closed.
     *
     * @throws IOException Failed to read the headers of the namespace.
     */
    public XRPCMultiPartInputStream getNextStream(int count) throws IOException {
    	// Ensure that this stream is closed.
    	close();
    	// inputClose has run, either on a final "--" boundary or on truncated input, so no further
    	// part exists.
    	if (m_stream == null) return null;
        // Construct the inner stream and thread it.
        if (m_nextStream == null) {
        	if (m_logger.isDebugEnabled()) {
        		m_logger.debug("[Stream " + m_streamNo + "] creating next stream");
        	}
            m_nextStream = new XRPCMultiPartInputStream(this, count);
            // Force a input stream reload if we try to read from the previous stream.
            m_readBuf = null;
            m_readBufEnd = 0;
            m_boundaryPos = NOT_FOUND;
        }
        return m_nextStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (m_closed) {
            throw new IOException("Stream closed");
        }
        if (m_eos) {
        	if (m_logger.isDebugEnabled()) {
	        	m_logger.debug("[Stream " + m_streamNo + "] read( " + len + " ) = -1");
	        }
            return -1;
        }

        // Start the read stream if not already started.
        if (m_readBuf == null) {
            // Round the buffer size up the larger of the desired min buffer size or the needed size.
            m_readBufSize = (len > m_minBufSize) ? len : m_minBufSize;
            m_readBuf = new byte[m_readBufSize];
            // -1 here means the underlying input ended before any boundary.
            m_readBufEnd = m_stream.read(m_readBuf, 0, m_readBufSize);
            if (m_readBufEnd < 0)  {
            	// No terminator encountered.
                m_closed = true;
                inputClose();
                throw new IOException("EOF before MIME terminator");
            }
            m_readBufPos = 0;
            findNextBoundary();
        }

        int bwritten = 0, available;
        
        while (bwritten < len) {
            // Read up to the break: either a boundary offset, or buffer end.
            available = ((m_boundaryPos == NOT_FOUND)
                ? (m_readBufEnd - m_readBufPos - m_boundaryBufLen) : (m_boundaryPos - m_readBufPos));
            
            // Read what we got so far.
            if (available > 0) {
                if (available > (len - bwritten)) {
                    available = len - bwritten;
                }
                System.arraycopy(m_readBuf, m_readBufPos, b, off + bwritten, available);
                bwritten += available;
                m_readBufPos += available;
            }
            // At the boundary pattern: we're at EOS.
            if (m_readBufPos == m_boundaryPos) {
                m_eos = true;
                if (bwritten == 0) bwritten = -1;
                // There are more parts than the count given to getNextStream, so the underlying
                // input is closed and nothing further is read. The root stream is number 0.
                if ((m_streamNo > m_streamCount) && (m_stream != null)) {
                    inputClose();
                    if (m_logger.isDebugEnabled()) {
		            	m_logger.debug("[Stream " + m_streamNo + "] warning: too many streams!");
		            }
                }
                break;
            } else if (bwritten < len) {
                // At the break: not a boundary offset, so refresh the read buffer.

                // First check if the current read buffer is large enough for the request.
                if (m_readBufSize < len) {
                    byte[] dstbuf = new byte[len];
                    int movecnt = m_readBufEnd - m_readBufPos;
                    System.arraycopy(m_readBuf, m_readBufPos, dstbuf, 0, movecnt);
                    m_readBufSize = len;
                    m_readBuf = dstbuf;
                    m_readBufPos = 0;
                    m_readBufEnd = movecnt;
                }

                // If there's not much space left in the buffer, move the leftovers down.
                int readcnt = (m_readBufSize - m_readBufEnd);
                // Compacts when fewer than MIN_READ_SIZE bytes are free. With size 8192, end 6000
                // and pos 5990, 2192 bytes are free, so 10 bytes move to 0 and 8182 become free.
                if (readcnt < MIN_READ_SIZE) {
                    int movecnt = m_readBufEnd - m_readBufPos;
                    System.arraycopy(m_readBuf, m_readBufPos, m_readBuf, 0, movecnt);
                    m_readBufPos = 0;
                    m_readBufEnd = movecnt;
                    readcnt = (m_readBufSize - m_readBufEnd);
                }

                // Refresh the buffer.
                readcnt = m_stream.read(m_readBuf, m_readBufEnd, readcnt);
                if (readcnt < 0) {
                	// No terminator encountered.
                    m_closed = true;
                    inputClose();
                    throw new IOException("EOF before MIME terminator");
                }
                m_readBufEnd += readcnt;
                // Rescans from m_readBufPos, so a boundary split across the old and new bytes is
                // found.
                findNextBoundary();                
            }
        }
        
        if (m_logger.isDebugEnabled()) {
      	  StringBuilder sb = new StringBuilder();
      	  sb.append("[Stream ").append(m_streamNo).append("] read( ");
      	  sb.append(len).append(" ) = ").append(bwritten);
      	  if (bwritten >= 0) {
      		  sb.append(": ");
      		  if (XRPCBase.textContentType(m_contentType)) {
      			  sb.append(XRPCBase.NL);
      			  sb.append(new String(b, off, bwritten, "UTF-8"));
      		  } else {
      			XRPCBase.appendHexLog(sb, b, off, bwritten);
      		  }
      	  }
      	  m_logger.debug(sb.toString());
      	}
        return bwritten;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        int count = this.read(m_readOneBuf, 0, 1);
        // Masks the signed byte to 0..255, so 0xFF returns 255 rather than -1.
        return ((count > 0) ? (m_readOneBuf[0] & 0xff) : -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(long len) throws IOException {
        if (m_closed) {
            throw new IOException("Stream closed");
        }
        if ((len <= 0) || m_eos) {
        	if (m_logger.isDebugEnabled()) {
	        	m_logger.debug("[Stream " + m_streamNo + "] skip( " + len + " ) = 0");
	        }
            return 0;
        }

        // Start the read stream if not already started.
        if (m_readBuf == null) {
            // skip never grows the buffer; it always uses the minimum size.
            m_readBufSize = m_minBufSize;
            m_readBuf = new byte[m_readBufSize];
            m_readBufEnd = m_stream.read(m_readBuf, 0, m_readBufSize);
            if (m_readBufEnd < 0)  {
            	// No terminator encountered.
                m_closed = true;
                inputClose();
                throw new IOException("EOF before MIME terminator");
            }
            m_readBufPos = 0;
            findNextBoundary();
        }

        long remaining = len;
        int available;
        while (remaining > 0) {
            available = ((m_boundaryPos == NOT_FOUND)
                    ? (m_readBufEnd - m_readBufPos - m_boundaryBufLen) : (m_boundaryPos - m_readBufPos));
            if (available > 0) {
                if (available > remaining) {
                    available = (int)remaining;
                }
                remaining -= available;
                m_readBufPos += available;
            }
            if (m_readBufPos == m_boundaryPos) {
            	// At the boundary pattern: we're at EOS.
                m_eos = true;
                if ((m_streamNo > m_streamCount) && (m_stream != null)) {
                    inputClose();
                    if (m_logger.isDebugEnabled()) {
		            	m_logger.debug("[Stream " + m_streamNo + "] warning: too many streams!");
		            }
                }
                break;
            } else if (remaining > 0) {
                // Refresh our buffer.
                int readcnt = (m_readBufSize - m_readBufEnd);
                if (readcnt < MIN_READ_SIZE) {
                    int movecnt = m_readBufEnd - m_readBufPos;
                    System.arraycopy(m_readBuf, m_readBufPos, m_readBuf, 0, movecnt);
                    m_readBufPos = 0;
                    m_readBufEnd = movecnt;
                    readcnt = (m_readBufSize - m_readBufEnd);
                }
                readcnt = m_stream.read(m_readBuf, m_readBufEnd, readcnt);
                if (readcnt < 0) {
                	// No terminator encountered.
                    m_closed = true;
                    inputClose();
                    throw new IOException("EOF before MIME terminator");
                }
                m_readBufEnd += readcnt;
                findNextBoundary();
            }
        }
        if (m_logger.isDebugEnabled()) {
        	m_logger.debug("[Stream " + m_streamNo + "] skip( " + len + " ) = " + (len - remaining));
        }
        return (len - remaining);
    }

    /**
     * Read the current stream's MIME headers.  Sets all three header values.
     *
     * @throws IOException Not enough headers or the input stream broke in some way.
     */
    private void readHeaders() throws IOException {
        char[] headers = m_headerBuf;
        int size = headers.length;

        // Read until EOS or error to load headers.
        int len = 0;
        boolean loading = true;
        int available = ((m_boundaryPos == NOT_FOUND)
                ? (m_readBufEnd - m_readBufPos - m_boundaryBufLen) : (m_boundaryPos - m_readBufPos));
        byte b;
        while (loading) {

            // Resize the header buffer.
            if (len == size) {
                // The buffer doubles 128, 256 and so on up to 4096. A full 4096-character buffer
                // without a terminator is an error.
                if (size >= MAX_HEADER_SIZE) {
                    throw new IOException("Exceeded maximum header size: " + size);
                }
                size <<= 1;
                m_headerBuf = new char[size];
                System.arraycopy(headers, 0, m_headerBuf, 0, len);
                headers = m_headerBuf;
            }
            
            // Read one character.
            if (available > 0) {
                b = m_readBuf[m_readBufPos++];
                available--;
            } else {
                // Refills through read(), which stops at the boundary. A boundary before the blank
                // line therefore yields -1 and this error.
                if (this.read(m_readOneBuf, 0, 1) <= 0) {
                    throw new IOException("Failed to load headers: EOF");
                }
                b = m_readOneBuf[0];
                available = ((m_boundaryPos == NOT_FOUND)
                        ? (m_readBufEnd - m_readBufPos - m_boundaryBufLen) : (m_boundaryPos - m_readBufPos));
            }
            
            // Invalid character.
            if (b < 0) {
                throw new IOException("Invalid header character: " + (0xFF & b));
            }

            // Append and test strings.
            headers[len++] = (char)b;
            // Found the header terminator, or the blank line of an empty header block.
            if ((b == '\n') && (((len >= 4)
                && (headers[len - 2] == '\r')
                && (headers[len - 3] == '\n')
                && (headers[len - 4] == '\r'))
                || ((len == 2) && (headers[0] == '\r')))) {
                loading = false;
            }
        }
        // Parse the headers into name/value pairs.
        if (m_logger.isDebugEnabled()) {
      	  StringBuilder sb = new StringBuilder(len + 40);
      	  sb.append("[Stream ").append(m_streamNo).append("] read headers = ");
      	  sb.append(len).append(": ").append(XRPCBase.NL);
      	  sb.append(new String(headers, 0, len));
      	  m_logger.debug(sb.toString());
      	}
        // len - 4 drops the blank-line terminator: "A: b\r\n\r\n" (8 chars) parses as "A: b" (4),
        // and an empty block (2 chars) parses nothing.
        parseHeaders(headers, len - 4);
    }

    /**
     * Parse MIME header values which should be ASCII characters.  Set all three header values.
     *
     * @param headers The non-null, completed MIME header characters.
     * @param len The length in characters to parse.
     *
     * @throws IOException A header was not in the form:<br>
     * &lt;header name&gt;:&lt;header value&gt;\r\n[&lt;header name&gt;:&lt;header value&gt;\r\n]...
     */
    private void parseHeaders(char[] headers, int len)
            throws IOException {
        int hs = 0, he, sep;
        while (hs < len) {
            // Locate the start of the next header.
            he = hs;
            while (true) {
                // Find the end of the next header value.
                while ((he < len) && (headers[he] != '\r')) he++;
                // Not a valid multi-line header unless the end matches.
                if ((he != len) // EOS.
                        && ((he + 2 >= len) // End of last value.
                        || (headers[he + 1] != '\n')
                        || (headers[he + 2] == ' ')
                        || (headers[he + 2] == '\t'))) {
                    he++;
                    continue;
                }
                break;
            }
            
            // Find the header name / value separator.
            sep = hs;
            while ((sep < he) && (headers[sep] != ':')) sep++;
            if (sep == he) {
                throw new IOException("Missing header name separator ':'");
            }
            String name = (new String(headers, hs, sep - hs)).trim();
            // Skip white space.
            sep++;
            // Leading spaces, tabs and folded CRLFs are skipped. Trailing white space is kept.
            while ((sep < he)
                   && (((headers[sep] == ' ')
                         || (headers[sep] == '\t')
                         || (headers[sep] == '\r')
                         || (headers[sep] == '\n')))) {
                sep++;
            }
           
            // Names match case-insensitively. Other headers are ignored, and a repeated header
            // keeps its last value.
            if (name.equalsIgnoreCase(XRPCBase.HTTP_CONTENT_ID)) {
                // "<abc>" gives "abc" and "<>" gives an empty ID. A value without brackets is kept
                // as is.
                if ((sep < he) && (headers[sep] == '<') && (headers[he - 1] == '>')) {
                    m_contentID = new String(headers, sep + 1, he - sep - 2);
                } else {
                    m_contentID = new String(headers, sep, he - sep);
                }
            } else if (name.equalsIgnoreCase(XRPCBase.HTTP_CONTENT_ENCODING)) {
                m_contentEncoding = new String(headers, sep, he - sep);
            } else if (name.equalsIgnoreCase(XRPCBase.HTTP_CONTENT_TYPE)) {
                m_contentType = new String(headers, sep, he - sep);
            }
            // Look for the next header.
            hs = he + 2;	
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        if (m_closed) return;
        if (m_logger.isDebugEnabled()) {
        	m_logger.debug("[Stream " + m_streamNo + "] close()");
        }
        
        // Skip to the end of the part; a truncated MIME stream closes the input.
        try {
            // Consumes the rest of the part so the next part's headers come first in the buffer. A
            // normal end does not close the underlying input.
            while (!m_eos) {
                skip(m_minBufSize);
            }
        } finally {
            // Only reached when skip threw. The input is closed so no stream can follow a
            // truncated part.
            if (!m_eos) {
                m_eos = true;
                m_closed = true;
                inputClose();
            }
        }

        m_closed = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() throws IOException {
        // Bytes available without blocking, excluding the held-back tail. The result is 0 before
        // the first read.
        int available = ((m_boundaryPos == NOT_FOUND)
                ? (m_readBufEnd - m_readBufPos - m_boundaryBufLen)
                 : (m_boundaryPos - m_readBufPos));
        return ((available > 0) ? available : 0);
    }

    /**
     * Return true if at the end of the MIME segment.
     *
     * @return True if at the end of the MIME segment.
     */
    public boolean atEOS() {
        return m_eos;
    }

    /**
     * Find the boundary position after the current position.
     *
     * @throw IOException Failed to close the input stream at the final boundary.
     */
    private void findNextBoundary() throws IOException {
        int index = boundarySearch(m_readBuf, m_readBufPos, m_readBufEnd);
        while (index != NOT_FOUND) {
            // A match whose two trailer bytes are not yet buffered counts as not found. read holds
            // those bytes back and rescans after the next fill. A "--" trailer closes the input
            // but keeps the match, so this part still ends there. Any other trailer is not a
            // boundary, and the search goes on after it.
            if ((index + m_boundaryBufLen) > m_readBufEnd) {
                // Not enough.
                index = NOT_FOUND;
            } else if ((m_readBuf[index + m_boundaryLen] == '-')
                    && (m_readBuf[index + m_boundaryLen + 1] == '-')) {
                // A non-standard MIME termination.
                inputClose();
                break;
            } else if ((m_readBuf[index + m_boundaryLen] != '\r')
                    || (m_readBuf[index + m_boundaryLen + 1] != '\n')) {
                // Not a standard MIME stream.
                index = boundarySearch(m_readBuf, index + 1, m_readBufEnd);
            } else {
                break;
            }
        }
        m_boundaryPos = index;
    }

    /**
     * Find the next occurrence of the boundary between positions start (inclusive) and
     * end (exclusive), using the Boyer-Moore Horspool Algorithm (BMH).
     *
     * @return The index of the first matching boundary, or {@link #NOT_FOUND} if there
     * were not enough bytes for a boundary match or no match was found.
     */
    private int boundarySearch(byte[] text, int start, int end) {
        // There must be room for the boundary plus its two trailer bytes.
        if (m_boundaryBufLen > (end - start)) {
            return NOT_FOUND;
        }
        int i, bi,
            blm1 = m_boundaryLen - 1;

        // Allocate the BMH skip array.
        if (m_boundarySkip == null) {
            m_boundarySkip = new int[256];
            // The Horspool shift table is built once and handed to streams created after it
            // exists. For "abcd": a→3, b→2, c→1, and every other byte, including d, →4.
            Arrays.fill(m_boundarySkip, m_boundaryLen);
            for (i = 0; i < blm1; i++) {
                m_boundarySkip[(m_boundary[i] & 0xFF)] = blm1 - i;
            }
            // The last boundary byte is not considered.
        }
        
        // Compare backwards from the position of the last boundary byte.
        for (i = start + blm1; i < end; i += m_boundarySkip[(text[i] & 0xFF)]) {
            // i lines up with the last boundary byte, and the comparison runs backwards. A full
            // match returns i - blm1, the start index.
            bi = blm1;
            int ti = i;
            while ((bi >= 0) && (text[ti] == m_boundary[bi])) {
                bi--;
                ti--;
            }
            if (bi == -1) {
                return ti + 1;
            }
        }
        return NOT_FOUND;
    }

    /**
     * Close the underlying input stream if still open, and set it to null.
     *
     * @throws IOException Failed to close the input stream.
     */
    public void inputClose() throws IOException {
        if (m_stream == null) return;
        // The reference is cleared before close, so a failing close is not retried and later calls
        // do nothing.
        InputStream input = m_stream;
        m_stream = null;
        input.close();
        if (m_logger.isDebugEnabled()) {
        	m_logger.debug("[Stream " + m_streamNo + "] input close()");
        }
    }

    /**
     * Ensure the input stream is closed.  Does not call {@code stream.close().}
     */
    public void cleanupClose() {
        // The underlying stream is not closed, only dropped.
        m_closed = true;
        m_stream = null;
    }

    public String getContentID() {
        return m_contentID;
    }

    public String getContentEncoding() {
        return m_contentEncoding;
    }

    public String getContentType() {
        return m_contentType;
    }

    /**
     * Get the boundary bytes.
     *
     * @return The MIME boundary bytes (without any leading "--")
     */
    public byte[] getBoundaryBytes() {
        // Returns the held array itself, which XRPCMessagePart also stores.
        return m_boundary;
    }

}
