/*
 * Builds and parses multipart/related MIME messages whose first part is a UTF-8 XML root, followed
 * by binary attachments. An output message generates its own boundary and random content IDs, and
 * getOutputContentID registers one attachment part per DataHandler. writeAttachments then ends the
 * root part and writes the attachments in registration order. An input message parses the HTTP
 * Content-Type with CTParams and opens the root part at once. It reads attachments lazily, in
 * stream order, through getAttachment, each only after the previous part has been fully consumed.
 * Both directions keep the boundary as a delimiter with a leading CRLF and two dashes.
 */
package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.activation.DataHandler;

import org.apache.commons.logging.Log;

/**
 * Internal class for writing and reading multipart MIME messages.
 */

public class XRPCMultiPartMessage
{
	/**
	 * Number of random bytes per content ID; each byte becomes two hex characters, so every
	 * generated ID is 32 characters long.
	 */
	private static final int CID_BYTES = 16;

	/**
	 * Set only by the output constructor and null for input messages, yet getNewContentID, and so
	 * getOutputContentID, draws from it.
	 */
	private Random m_random;

	/**
	 * The full delimiter, including the leading CRLF and "--", kept as ASCII bytes for stream
	 * matching and as chars for the header; the bare boundary parameter starts at index 4.
	 */
	private byte[] m_boundaryBytes;
	private char[] m_boundaryChars;
	private String m_contentType;

	/**
	 * m_stream is the whole body split at the boundary; m_partStream is the part currently being
	 * read, or null once releaseInputAttachments has run.
	 */
	private XRPCMultiPartInputStream m_stream;
	private XRPCMultiPartInputStream m_partStream;

	private XRPCMessagePart m_root;

	/**
	 * Parsed input attachments keyed by their own Content-ID, including a part that arrived when a
	 * different ID was requested.
	 */
	private HashMap<String, XRPCMessagePart> m_inputAttachments;

	/**
	 * One DataHandler per requested input content ID, created without touching the stream; its
	 * size is also passed to getNextStream.
	 */
	private HashMap<String , DataHandler> m_inputHandlers;

	/**
	 * Output parts in the order their handlers were first registered, which is the order
	 * writeAttachments sends them.
	 */
	private ArrayList<XRPCMessagePart> m_outputAttachments;

	private HashMap<DataHandler, String> m_outputHandlers;

	private Log m_logger;

	// -------------------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------------------

	/**
	 * Create a new multipart message for output. The XML message is retrieved
	 * from the root part.
	 * 
	 * @param random  the random generator to use
	 * @param logger  the process log to use
	 */

	public XRPCMultiPartMessage(Random random, Log logger)throws XRPCProtocolException {
		m_random = random;
		m_logger = logger;

		// generate multipart boundary

		m_boundaryChars = ("\r\n------=_Part_" + random.nextInt(256) + '.' + System.currentTimeMillis()).toCharArray();
		m_boundaryBytes = XRPCMessagePart.getBytesASCII(m_boundaryChars);

		// generate cid for root part
		String cid = getNewContentID();
		m_root = new XRPCMessagePart(cid, m_boundaryBytes, (DataHandler) null, logger, true);
		m_root.setContentType("text/xml; charset=UTF-8");

		StringBuilder buf = new StringBuilder(150);

		buf.append("multipart/related; start=\"<");
		buf.append(cid);
		buf.append(">\"; boundary=\"");
		// Skips the four characters "\r\n--" so the header carries the boundary without the
		// delimiter prefix.
		buf.append(m_boundaryChars, 4, m_boundaryChars.length - 4);
		buf.append("\"; type=");
		buf.append("text/xml; charset=UTF-8");

		m_contentType = buf.toString();

		m_outputAttachments = new ArrayList<XRPCMessagePart>();
		m_outputHandlers = new HashMap<DataHandler, String>();
	}

	/**
	 * Create a new multipart message for input.
	 *
	 * @param stream       the input stream to read from
	 * @param contentType  the content type as specified in the HTTP header
	 * @param logger       the process log to use
	 * @exception XRPCProtocolException   if an Exception has occurred
	 */
	public XRPCMultiPartMessage(InputStream stream, String contentType, Log logger)
							throws XRPCProtocolException, XRPCTimeoutException {
		m_logger = logger;

		CTParams ct = null;
		
		try {
			ct = new CTParams(contentType);
		} catch (Exception e) {
			throw new XRPCProtocolException("Failed to parse content type: " + contentType + " (" + e.getMessage() + ")", e);
		}
		m_contentType = contentType;
		if (ct.boundary == null) {
			throw new XRPCProtocolException("Missing MIME boundary parameter");
		}

		// set up the boundary

		m_boundaryChars = ct.boundary;
		m_boundaryBytes = XRPCMessagePart.getBytesASCII(m_boundaryChars);

		// create multipart message

		m_stream = new XRPCMultiPartInputStream(stream, m_boundaryBytes, 0, logger);

		try {
			// SocketTimeoutException is a subclass of IOException, so it must be caught first to
			// surface as a timeout rather than a protocol error.
			m_partStream = m_stream.getNextStream(1);
		} catch (SocketTimeoutException te) {
			throw new XRPCTimeoutException("Failed to read 1st stream (XML part): " + te.getMessage(), te);
		} catch (IOException e) {
			throw new XRPCProtocolException("Failed to read 1st stream (XML part): " + e.getMessage(), e);
		}
		if (m_partStream == null) {
			throw new XRPCProtocolException("Failed to read 1st stream (XML part)");
		}

		// parse the root XML part

		m_root = new XRPCMessagePart(ct.start, m_partStream, logger, true);

		// Only input maps are created here; the output collections stay null, which
		// getOutputAttachmentCount tolerates.
		m_inputAttachments = new HashMap<String, XRPCMessagePart>();
		m_inputHandlers = new HashMap<String, DataHandler>();
	}

	// -------------------------------------------------------------------------------------
	// CID handling
	// -------------------------------------------------------------------------------------

	private String getNewContentID() {
		byte[] cid_bytes = new byte[CID_BYTES];
		char[] cid_chars = new char[CID_BYTES * 2];
		char[] hex_chars = XRPCBase.HEX_CHARS;
		int i, j= 0;

		m_random.nextBytes(cid_bytes);

		// Walks the bytes from last to first, two hex digits each; a byte 0xA3 yields indexes 10
		// and 3 into XRPCBase.HEX_CHARS.
		for (i = CID_BYTES; i-- > 0; ) {
			cid_chars[j++] = hex_chars[(cid_bytes[i] & 0xf0) >> 4];
			cid_chars[j++] = hex_chars[(cid_bytes[i] & 0x0f)];
		}

		return new String(cid_chars);
	}

	// -------------------------------------------------------------------------------------
	// Message content type
	// -------------------------------------------------------------------------------------

	public String getContentType() {
		return m_contentType;
	}

	// -------------------------------------------------------------------------------------
	// Input
	// -------------------------------------------------------------------------------------

	public byte[] getBoundaryBytes() {
		return m_boundaryBytes;
	}

	public char[] getBoundaryChars() {
		return m_boundaryChars;
	}

	public XRPCMessagePart getRootPart() {
		return m_root;
	}

	/**
	 * Attachments can only be reached in stream order: a cached one is returned directly,
	 * otherwise the next part is parsed and must carry the requested ID. Asking for a later part
	 * first therefore fails.
	 */
	public XRPCMessagePart getAttachment(String cid) throws XRPCProtocolException, XRPCTimeoutException {
		XRPCMessagePart attachment = m_inputAttachments.get(cid);
		if (attachment != null) {
			return attachment;
		}
		// Null after release or after an earlier failed lookup, so only already cached attachments
		// remain reachable.
		if (m_partStream == null) {
			throw new XRPCProtocolException("Attachment \"" + cid + "\" is not available: Stream closed");
		}

		boolean att_ok = false;

		try {
			// the current part must have been read completely

			if (!m_partStream.atEOS()) {
				// Reading the next part requires the current one to be drained, so the caller must
				// consume each attachment fully before requesting the next.
				throw new XRPCProtocolException("Attachment \"" + cid + "\" is not available: Stream not ready");
			}

			// read next data stream

			XRPCMultiPartInputStream next_stream;

			try {
				next_stream = m_partStream.getNextStream(m_inputHandlers.size());
			} catch (SocketTimeoutException te) {
				throw new XRPCTimeoutException("Failed to get stream for attachment \"" + cid + "\": " + te.getMessage(), te);
			} catch (IOException e) {
				throw new XRPCProtocolException("Failed to get stream for attachment \"" + cid + "\": " + e.getMessage(), e);
			}
			if (next_stream == null) {
				throw new XRPCProtocolException("Attachment \"" + cid + "\" is not available: EOS");
			}

			// parse attachment headers

			m_partStream = next_stream;
			attachment = new XRPCMessagePart(null, m_partStream, m_logger, false);

			// check attachment Content-ID

			String next_cid = attachment.getContentID();

			// Cached before the ID check so a mismatched part is still found later under its own
			// ID.
			m_inputAttachments.put(next_cid, attachment);

			if (!next_cid.equals(cid)) {
				throw new XRPCProtocolException("Attachment \"" + cid + "\" is not available: got \"" + next_cid + "\"");
			}

			att_ok = true;
		} finally {
			// Any failure, including an exception from parsing, closes and drops the input stream,
			// so later uncached requests fail with "Stream closed".
			if (!att_ok) {
				releaseInputAttachments(true);
			}
		}

		return attachment;
	}

	public DataHandler getInputDataHandler(String cid) throws XRPCProtocolException {
		DataHandler handler = m_inputHandlers.get(cid);
		if (handler != null) {
			return handler;
		}

		// The data source is bound to this message and its content ID; the stream is read only
		// when the handler's data is used.
		handler = new DataHandler(new XRPCDataSource(cid, this));
		m_inputHandlers.put(cid, handler);

		return handler;
	}

	// -------------------------------------------------------------------------------------
	// Output
	// -------------------------------------------------------------------------------------

	public String getOutputContentID(DataHandler handler) throws XRPCProtocolException {
		// Returns the same content ID for a handler already registered, so each handler is written
		// only once.
		String cid = m_outputHandlers.get(handler);
		if (cid != null) {
			return cid;
		}

		cid = getNewContentID();

		// Not the root part, so it is written with writeAll after the root terminator.
		XRPCMessagePart part = new XRPCMessagePart(cid, m_boundaryBytes, handler, m_logger, false);

		m_outputHandlers.put(handler, cid);
		m_outputAttachments.add(part);

		return cid;
	}

	public void writeAttachments(OutputStream out, XRPCByteBuffer buffer) throws XRPCProtocolException, IOException {
		int size = m_outputAttachments.size();
		int curr;

		if (m_logger.isDebugEnabled()) m_logger.debug("[Message] writing " + size + " attachment(s)");

		// The root is closed as the final part only when there are no attachments; with two
		// attachments the flags are root false, first false, second true.
		m_root.writeTerminator(out, buffer, (size == 0));

		for (curr = 0; curr < size; ) {
			XRPCMessagePart part = m_outputAttachments.get(curr);
			// Incremented before writing so error messages number attachments from 1 and the last
			// part sees curr equal to size.
			curr++;

			try {
				part.writeAll(out, buffer, (curr == size));
			} catch (IOException ioe) {
				// Rewrapped as IOException to keep the I/O nature while adding part details; any
				// other exception, including XRPCProtocolException, becomes a protocol error.
				IOException error = new IOException(getPartWriteError(part, curr, ioe));

				error.initCause(ioe);
				throw error;
			} catch (Exception e) {
				throw new XRPCProtocolException(getPartWriteError(part, curr, e), e);
			}
		}
	}

	private String getPartWriteError(XRPCMessagePart part, int id, Exception error) {
		String cid = null;
		String type = null;

		// try to get some more info on the failing attachment

		try {
			// Failures are ignored so the message is still built, showing "null" for whatever
			// could not be read.
			cid = part.getContentID();
			type = part.getContentType();
		} catch (Exception e) {
			;
		}

		return "Failed to write attachment " + id + ": " + cid + " (" + type + "): " + error.getMessage();
	}

	public int getInputAttachmentCount() {
		// Counts handlers handed out, not attachments actually parsed from the stream.
		return ((m_inputHandlers != null) ? m_inputHandlers.size() : 0);
	}

	public int getOutputAttachmentCount() {
		return ((m_outputHandlers != null) ? m_outputHandlers.size() : 0);
	}

	public List<XRPCMessagePart> getOutputAttachments() {
		return m_outputAttachments;
	}

	// -------------------------------------------------------------------------------------
	// Handle closing
	// -------------------------------------------------------------------------------------

	public void releaseInputAttachments(boolean close) {
		// Returns at once when already released, so repeated calls do nothing.
		if (m_partStream == null) return;

		if (close) {
			try {
				// Close errors are ignored so cleanupClose still runs and the reference is
				// cleared.
				m_partStream.inputClose();
			} catch (IOException e) {
				;
			}
		}
		m_partStream.cleanupClose();
		m_partStream = null;
	}

	// -------------------------------------------------------------------------------------
	// Protected classes
	// -------------------------------------------------------------------------------------

	/**
	 * Parser for the multipart Content-Type parameters.
	 */

	private static final class CTParams
	{
		public String start;
		public char[] boundary;

		/**
		 * For `multipart/related; boundary="abc"; start="<r1>"` this yields boundary "\r\n--abc"
		 * and start "r1"; unknown parameters are skipped, a later duplicate overwrites an earlier
		 * one, and an absent start stays null.
		 */
		public CTParams(String value) throws XRPCProtocolException {
			if (value == null) {
				throw new XRPCProtocolException("value = null");
			}
			char[] chars = value.toCharArray();
			int size = chars.length;
			int vs, ve, i;

			// skip base content type

			for (i = 0; i < size; i++) {
				// The base type is not checked; parsing resumes at the first ';' or ends when
				// there is none.
				if (chars[i] == ';') break;
			}

			// parse parameters

			String name;
			char cc;

			while (i < size) {
				if (chars[i] != ';') {
					throw new XRPCProtocolException("Expected ';', got '" + chars[i] + "'");
				}
				i = skipSpace(chars, size, i + 1);
				// A trailing ';' followed only by whitespace ends parsing without an error.
				if (i == size) break;

				// get param name

				vs = i;
				// Names may contain only ASCII letters, digits, '-', '_' and '.', so any other
				// first character gives an empty name.
				i = skipWord(chars, size, i);
				ve = i;

				if (ve == vs) {
					throw new XRPCProtocolException("Missing parameter name");
				}
				name = new String(chars, vs, ve - vs);

				// skip '='

				i = skipSpace(chars, size, i);
				if ((i == size) || (chars[i] != '=')) {
					throw new XRPCProtocolException("Missing '=' after parameter " + name);
				}
				i = skipSpace(chars, size, i + 1);
				vs = i;
				if (i == size) {
					throw new XRPCProtocolException("Missing value for parameter " + name);
				}

				// get param value

				if (chars[i] == '\"') {
					// Quoted values end at the next quote with no backslash escapes, and an empty
					// quoted value is rejected below.
					i++;
					vs = i;
					for (; i < size; i++) {
						if (chars[i] == '\"') break;
					}
					if (i == size) {
						throw new XRPCProtocolException("Missing value quote for parameter " + name);
					}
					ve = i;
					i++;
				} else {
					// Unquoted values end at ';' or whitespace; after the trailing whitespace the
					// next character must be ';'.
					for (; i < size; i++) {
						cc = chars[i];
						if (cc == ';') break;
						if (cc == ' ')  break;
						if (cc == '\t') break;
						if (cc == '\r') break;
						if (cc == '\n') break;
					}
					ve = i;
				}
				if (vs == ve) {
					throw new XRPCProtocolException("Missing value for parameter " + name);
				}

				// parsed valid parameter, store value

				i = skipSpace(chars, size, i);

				if (name.equalsIgnoreCase("start")) {
					// Angle brackets are stripped only when both are present, so start=<r1>
					// becomes "r1" and start=r1 stays "r1".
					if ((chars[vs] == '<') && (chars[ve - 1] == '>')) {
						start = new String(chars, vs + 1, ve - vs - 2);
					} else {
						start = new String(chars, vs, ve - vs);
					}
				} else if (name.equalsIgnoreCase("boundary")) {
					// Stored with the "\r\n--" prefix so it matches the delimiter layout the
					// output constructor builds.
					boundary = new char[ve - vs + 4];

					boundary[0] = '\r';
					boundary[1] = '\n';
					boundary[2] = '-';
					boundary[3] = '-';
					System.arraycopy(chars, vs, boundary, 4, ve - vs);
				}
			}
		}

		public int skipSpace(char[] chars, int size, int off) {
			int i;
			char cc;

			for (i = off; i < size; i++) {
				cc = chars[i];
				if ((cc != ' ') && (cc != '\t') && (cc != '\r') && (cc != '\n'))  break;
			}
			return i;
		}

		public int skipWord(char[] chars, int size, int off) {
			int i;
			char cc;

			for (i = off; i < size; i++) {
				cc = chars[i];
				if ((cc < 'a') || (cc > 'z')) {
					if ((cc < 'A') || (cc > 'Z')) {
						if ((cc < '0') || (cc > '9')) {
							if ((cc != '-') && (cc != '_') && (cc != '.')) break;
						}
					}
				}
			}
			return i;
		}
	}
}
