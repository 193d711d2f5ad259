package com.dordavan.esti.xrpc.protocol;

import com.dordavan.esti.types.APIDataType;
import com.dordavan.esti.types.APIObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.activation.DataHandler;
import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*****************************************************************************
 * This is the 'Request' object that contains one or more XRPC 'call's.
 * 
 *****************************************************************************/
public class XRPCRequest
{
	private static final String LOG_ID = XRPCRequest.class.getName();
	private static final Log XML_LOGGER = LogFactory.getLog(LOG_ID + ".XML");
	private static final Log MIME_LOGGER = LogFactory.getLog(LOG_ID + ".MIME");
	private static final Log WIRE_LOGGER = LogFactory.getLog(LOG_ID + ".WIRE");

	private static final int INPUT_BUFFER_SIZE = 2048;
	private static final String DEFAULT_ERROR = "";
	private static final String UNKNOWN = "???";

	// Optional WSDL-style method signatures (for lookup)
	private Map<String, APIDataType[]> m_signatures;
	// List of calls
	private List<XRPCCall> m_calls = new ArrayList<XRPCCall>();
	// Request timeout
	private int m_timeout;
	// Name tag
	private String m_nameTag;
	// Optional source identifier
	private String m_source;
	// Remote XRPC version
	private float m_remoteVersion;
	// Data indentation (for preety formatting)
	private String m_indent;
	// Optional error code and message (for failed requests)
	private String m_errorCode;
	private String m_errorMsg = DEFAULT_ERROR;
	// SAX handlers
	private XRPCRequestSAXHandler m_request = new XRPCRequestSAXHandler();
	private XRPCResponseSAXHandler m_response = new XRPCResponseSAXHandler();
	// MIME message holders
	private XRPCMultiPartMessage m_inputMessage;
	private XRPCMultiPartMessage m_outputMessage;
	private Random m_random;
	// Buffers
	private XRPCCharBuffer m_chars = new XRPCCharBuffer();
	private XRPCByteBuffer m_bytes = new XRPCByteBuffer();
	/**
	 * The buffer starts with no source; each parse attaches one through setInputStream.
	 */
	private XRPCBufferedInputStream m_input = new XRPCBufferedInputStream(null, INPUT_BUFFER_SIZE);
	private XRPCNoFlushFilterOutputStream m_flushFilter = new XRPCNoFlushFilterOutputStream();
	private XRPCBufferedWriter m_writer;
	// Loggers
	protected Log m_xmlLogger, m_mimeLogger, m_wireLogger;


	/*************************************************************************
	 * Create a new XRPCRequest instance.
	 *************************************************************************/
	public XRPCRequest() {
		this(null, null, null, null, 0);
	}

	/*************************************************************************
	 * Create a new XRPCRequest instance.
	 * 
	 * @param xmlLogger XML tracing logger
	 * @param mimeLogger MIME tracing logger
	 * @param wireLogger WIRE tracing logger
	 *************************************************************************/
	public XRPCRequest(Log xmlLogger, Log mimeLogger, Log wireLogger) {
		this(xmlLogger, mimeLogger, wireLogger, null, 0);
	}

	/************************************************************************
	 * Create a new XRPCRequest instance.
	 * 
	 * @param xmlLogger XML tracing logger
	 * @param mimeLogger MIME tracing logger
	 * @param wireLogger WIRE tracing logger
	 * @param chars your own write buffer (null = allocate a new one)
	 * @param length write buffer size for your chars
	 ************************************************************************/
	public XRPCRequest(Log xmlLogger, Log mimeLogger, Log wireLogger, char[] chars, int length)
	{
		// A caller-supplied array and length become the writer's buffer; null means the writer
		// allocates its own.
		if (chars != null) {
			m_writer = new XRPCBufferedWriter(chars, length);
		} else {
			m_writer = new XRPCBufferedWriter();
		}
		// Constructors and setters replace a null logger with the class-named default, so these
		// never start out null.
		m_xmlLogger = (xmlLogger != null) ? xmlLogger : XML_LOGGER;
		m_mimeLogger = (mimeLogger != null) ? mimeLogger : MIME_LOGGER;
		m_wireLogger = (wireLogger != null) ? wireLogger : WIRE_LOGGER;
	}

	/*************************************************************************
	 * Get a DataHandler instance for an input MIME attachment.
	 * 
	 * @param cid DataHandler content ID
	 * @return DataHandler instance
	 * @exception XRPCProtocolException on error
	 *************************************************************************/
	public DataHandler getInputDataHandler(String cid)
		throws XRPCProtocolException
	{
		// Input DataHandlers exist only after parsing a multipart/related message.
		if (m_inputMessage == null) {
			throw new XRPCProtocolException("Failed to create DataHandler: streaming not initialized");
		}
		return m_inputMessage.getInputDataHandler(cid);
	}

	/*************************************************************************
	 * Serialize a content ID (CID) for an output MIME attachment.
	 * 
	 * @param dh object
	 * @return content ID (CID)
	 * @exception XRPCProtocolException on error
	 *************************************************************************/
	public String getOutputContentID(DataHandler dh)
		throws XRPCProtocolException
	{
		if (m_outputMessage == null) {
			throw new XRPCProtocolException("Failed to serialize DataHandler: streaming not initialized");
		}
		return m_outputMessage.getOutputContentID(dh);
	}

	/*************************************************************************
	 * Parse the request received from a remote peer.
	 * 
	 * @param inputStream specifies the XML stream to parse
	 * @param contentType specifies the message content type (only needed
	 *    to handle a multi-part MIME content)
	 * @param sp specifies the parser to use
	 * @exception XRPCProtocolException on protocol error
	 * @exception SAXException on simple parse error
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void parseRequest(InputStream inputStream, String contentType, SAXParser sp)
		throws XRPCProtocolException, XRPCTimeoutException, SAXException, IOException
	{
		boolean success = false;
		try {
			InputStream input = initInputStream("Request", inputStream, contentType);
			m_request.parse(this, sp, new InputSource(input));
			success = true;
		} finally {
			// After a successful parse of a multipart message that has attachments, the stream
			// stays open, because the input message was built over it and attachments may still be
			// read through getInputDataHandler. The caller must later call closeInputStream or
			// reset. On any failure, or when there are no attachments, it is closed here.
			if (getInputAttachmentCount() == 0 || !success) {
				closeInputStream();
			}
		}
	}

	/*************************************************************************
	 * Parse the response received from a remote peer.
	 * 
	 * @param inputStream specifies the XML stream to parse
	 * @param contentType specifies the message content type (only needed
	 *    to handle a multi-part MIME content)
	 * @param sp specifies the parser to use
	 * @exception XRPCProtocolException on protocol error
	 * @exception SAXException on simple parse error
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void parseResponse(InputStream inputStream, String contentType, SAXParser sp)
		throws XRPCProtocolException, XRPCTimeoutException, SAXException, IOException
	{
		boolean success = false;
		try {
			InputStream input = initInputStream("Response", inputStream, contentType);
			m_response.parse(this, sp, new InputSource(input));
			success = true;
		} finally {
			// The stream is left open only after a successful parse with input attachments, so
			// they can still be read. In every other case it is closed before returning.
			if (getInputAttachmentCount() == 0 || !success) {
				closeInputStream();
			}
		}
	}

	/*************************************************************************
	 * Log XML data to XLM log.
	 * 
	 * @param logType info type (e.g. "Request" or "Response")
	 * @param buffer XML data buffer (first 'length' bytes)
	 * @param length number of bytes to be used from buffer
	 * @exception IOException on I/O error
	 *************************************************************************/
	private void logXMLBytes(String logType, byte[] buffer, int length)
		throws IOException
	{
		// The bytes are decoded as UTF-8 to match the encoding used for writing; malformed bytes
		// become replacement characters.
		String xml = new String(buffer, 0, length, "UTF-8");
		String ntag = (m_nameTag != null) ? m_nameTag : "";
		// The capacity is only a size hint; the builder grows if the prefix is longer.
		StringBuilder sb = new StringBuilder(xml.length() + ntag.length() + 34);
		sb.append(logType).append(" size=").append(length);
		sb.append(" tag={").append(ntag).append("}:").append(XRPCBase.NL);
		sb.append(xml);
		m_xmlLogger.debug(sb.toString());
	}

	/*************************************************************************
	 * Prepare to read from an input stream.
	 * 
	 * @param logType info type (e.g. "Request" or "Response")
	 * @param inputStream I/O stream to initialize
	 * @param contentType input data stream content type or null
	 * @return InputStream to use for reading
	 * @exception XRPCProtocolException on protocol error
	 * @exception XRPCTimeoutException on delayed I/O
	 * @exception IOException on I/O error
	 *************************************************************************/
	protected InputStream initInputStream(String logType, InputStream inputStream, String contentType)
		throws XRPCProtocolException, XRPCTimeoutException, IOException
	{
		// A null stream is rejected before the shared buffer is touched.
		if (inputStream == null) {
			throw new IOException("InputStream = null");
		}
		// Configure buffer
		InputStream input = inputStream;
		// The wire filter is placed below the shared buffer, so it logs raw bytes as they are read
		// from the peer.
		if (m_wireLogger.isDebugEnabled()) {
			input = new XRPCLogWireFilterInputStream(input, m_wireLogger);
		}
		// The one buffered stream object is reused for every parse; only its source changes.
		m_input.setInputStream(input);
		input = m_input;

		// Look for multi-part MIME
		if (contentType != null) {
			int end = contentType.indexOf(';');
			// Parameters after the first ';' are dropped before the comparison. For example,
			// "multipart/related; boundary=x" becomes "multipart/related". A leading ';' leaves
			// the whole string unchanged.
			String msgType = (end > 0) ? contentType.substring(0, end) : contentType;
			if (msgType.trim().equalsIgnoreCase(XRPCBase.MIME_CONTENT_TYPE)) {
				// Only the root part's stream is parsed as XML; attachments stay behind in
				// m_inputMessage.
				m_inputMessage = new XRPCMultiPartMessage(input, contentType, m_mimeLogger);
				XRPCMessagePart msgRoot = m_inputMessage.getRootPart();
				input = msgRoot.getInputStream();
			}
		}

		// Add log filter
		if (m_xmlLogger.isDebugEnabled()) {
			XRPCLogBufferFilterInputStream xmlIn = new XRPCLogBufferFilterInputStream(input, m_bytes);
			input = xmlIn;
			logXMLBytes(logType, xmlIn.getBuffer(), xmlIn.getLength());
		}
		return input;
	}

	/*************************************************************************
	 * Prepare for MIME output.
	 * 
	 * @return output message content type
	 * @exception XRPCProtocolException on protocol error
	 *************************************************************************/
	public String prepareOutputMessage()
		throws XRPCProtocolException
	{
		// One call requesting streaming is enough to make the whole message multipart. The Random
		// is created once and reused on later calls. This must run before writing, or any
		// DataHandler value fails in getOutputContentID.
		for (int i = m_calls.size(); i-- > 0;) {
			XRPCCall call = m_calls.get(i);
			if (call.isStreamRequested()) {
				if (m_random == null) {
					m_random = new Random();
				}
				m_outputMessage = new XRPCMultiPartMessage(m_random, m_mimeLogger);
				return m_outputMessage.getContentType();
			}
		}
		return "text/xml; charset=UTF-8";
	}

	/*************************************************************************
	 * Write the 'request' element containing call definitions
	 * to the output stream.
	 * 
	 * @param outputStream destination for the XML stream
	 * @exception XRPCProtocolException on encoding error
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void writeRequest(OutputStream outputStream)
		throws XRPCProtocolException, IOException
	{
		// Debug wireLogger?
		OutputStream output = outputStream;
		// The wire filter is outermost, so it sees the MIME headers, the XML and the attachments
		// exactly as sent.
		if (m_wireLogger.isDebugEnabled()) {
			output = new XRPCLogWireFilterOutputStream(output, m_wireLogger);
		}

		// Write multi-part header (if needed)
		if (m_outputMessage != null) {
			XRPCMessagePart msgRoot = m_outputMessage.getRootPart();
			msgRoot.writeHeaders(output, m_bytes);
		}

		// Link to output stream
		XRPCLogBufferFilterOutputStream xmlOut = null;
		try {
			// Write XML
			m_flushFilter.setOutputStream(output);
			OutputStream xmlOutput = m_flushFilter;
			if (m_xmlLogger.isDebugEnabled()) {
				xmlOut = new XRPCLogBufferFilterOutputStream(xmlOutput, m_bytes);
				xmlOutput = xmlOut;
			}
			m_writer.setWriter(new OutputStreamWriter(xmlOutput, "UTF-8"));
			writeRequestBody(m_writer);
			// The flush pushes all buffered XML into the output before the finally block detaches
			// the writer. Without it, the attachments written below could reach the stream ahead
			// of the end of the XML.
			m_writer.flush();
		} finally {
			// Release references
			m_writer.setWriter(null);
			m_flushFilter.setOutputStream(null);
		}
		// This only runs when writing succeeded, because an exception skips it, so a failed write
		// is never logged as XML.
		if (xmlOut != null) {
			logXMLBytes("Request", xmlOut.getBuffer(), xmlOut.getLength());
		}

		// Send attachments
		if (m_outputMessage != null) {
			m_outputMessage.writeAttachments(output, m_bytes);
		}
	}
	
	/*************************************************************************
	 * Write the XML body of the request.
	 * 
	 * @param writer destination for XML stream
	 * @exception XRPCProtocolException on encoding error
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void writeRequestBody(Writer writer)
		throws XRPCProtocolException, IOException
	{
		// Start request XML and add properties
		writer.write(XRPCBase.XML_REQUEST_START);
		// A zero or negative timeout leaves the attribute out.
		if (m_timeout > 0) {
			writer.write(XRPCBase.XML_TIMEOUT_ATTR);
			writer.write(Integer.toString(m_timeout));
		}
		if (m_source != null) {
			writer.write(XRPCBase.XML_SOURCE_ATTR);
			XRPCBase.writeAttrValue(m_source, writer, m_chars);
		}
		writer.write(XRPCBase.XML_QTAG_END);

		// Write calls
		for (int i = 0, size = m_calls.size(); i < size; i++) {
			// An I/O error is passed through unchanged. Any other error is wrapped with the
			// zero-based call index and name.
			try {
				writeRequestCall(m_calls.get(i), writer);
			} catch (IOException ioe) {
				throw ioe;
			} catch (Exception e) {
				String cname;
				// Reading the name is guarded too, because the failing call may also fail on
				// getName.
				try {
					cname = m_calls.get(i).getName();
				} catch (Exception e2) {
					cname = UNKNOWN;
				}
				throw new XRPCProtocolException("Invalid call[" + i
					+ "] \"" + cname + "\": " + e.getMessage(), e);
			}
		}

		// Close request container
		writer.write(XRPCBase.XML_REQUEST_END);
	}

	/*************************************************************************
	 * Write a single call (for the request) to the output stream.
	 * 
	 * @param call the call to write
	 * @param writer destination for the XML stream
	 * @exception XRPCProtocolException on encoding error
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void writeRequestCall(XRPCCall call, Writer writer)
		throws XRPCProtocolException, IOException
	{
		// Write call header
		if (m_indent != null) {
			writer.write(m_indent);
		}
		writer.write(XRPCBase.XML_CALL_START);
		XRPCBase.writeAttrValue(call.getName(), writer, m_chars);
		if (call.isAbortRequested()) {
			writer.write(XRPCBase.XML_QABORT_TRUE_ATTR);
		}
		writer.write(XRPCBase.XML_QTAG_END);

		// Write parameters (if needed)
		List<XRPCParameter> params = call.getParameters();
		int pcount = params.size();
		APIDataType[] signature = call.getSignature();
		// The signature holds the return type at index 0 and then one entry per parameter, so two
		// parameters need a signature of length 3. The call header has already been written when
		// this throws.
		if (signature != null && signature.length != pcount + 1) {
			throw new XRPCProtocolException("Wrong number of parameters: "
				+ pcount + " (expected: " + (signature.length - 1) + ")");
		}
		if (pcount > 0) {
			String poffset = null;
			String coffset = null;
			if (m_indent != null) {
				// Parameters sit two indent levels deep and values three. With an indent of two
				// spaces, that is four and six spaces.
				poffset = m_indent + m_indent;
				coffset = poffset + m_indent;
				writer.write(poffset);
			}
			writer.write(XRPCBase.XML_PARAMS_START);

			// Write each call parameter
			for (int i = 0; i < pcount; i++) {
				try {
					XRPCParameter parm = params.get(i);
					String pname = parm.getName();
					Object pvalue = parm.getValue();
	
					// Get data type and name - make sure enough values
					int pcode;
					if (signature != null) {
						if (pname == null) {
							// A parameter without a name takes the name of its signature entry.
							pname = signature[i + 1].getName();
						}
						pcode = signature[i + 1].getTypeCode();
					} else {
						// Without a signature, the type is taken from the value's runtime class.
						pcode = APIDataType.getObjectType(pvalue);
					}
					writeValue(pname, pvalue, pcode, writer, coffset);
				} catch (IOException ioe) {
					throw ioe;
				} catch (Exception e) {
					// Parameters are numbered from 1 in this message, while calls are numbered
					// from 0.
					throw new XRPCProtocolException("Invalid parameter " + (i + 1) + ": "
						+ e.getMessage(), e);
				}
			}

			// Close parameters
			if (poffset != null) {
				writer.write(poffset);
			}
			writer.write(XRPCBase.XML_PARAMS_END);
		}
		if (m_indent != null) {
			writer.write(m_indent);
		}
		writer.write(XRPCBase.XML_CALL_END);
	}

	/*************************************************************************
	 * Write the 'response' element (return values) to the output stream.
	 * 
	 * @param outputStream destination for the XML stream
	 * @exception XRPCProtocolException on encoding error
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void writeResponse(OutputStream outputStream)
		throws XRPCProtocolException, IOException
	{
		// Debug wireLogger?
		OutputStream output = outputStream;
		if (m_wireLogger.isDebugEnabled()) {
			output = new XRPCLogWireFilterOutputStream(output, m_wireLogger);
		}

		// Write multi-part header (if needed)
		if (m_outputMessage != null) {
			XRPCMessagePart msgRoot = m_outputMessage.getRootPart();
			msgRoot.writeHeaders(output, m_bytes);
		}

		// Link to output stream
		XRPCLogBufferFilterOutputStream xmlOut = null;
		try {
			// Write XML
			m_flushFilter.setOutputStream(output);
			OutputStream xmlOutput = m_flushFilter;
			if (m_xmlLogger.isDebugEnabled()) {
				xmlOut = new XRPCLogBufferFilterOutputStream(xmlOutput, m_bytes);
				xmlOutput = xmlOut;
			}
			m_writer.setWriter(new OutputStreamWriter(xmlOutput, "UTF-8"));
			writeResponseBody(m_writer);
			m_writer.flush();
		} finally {
			// Release references
			m_writer.setWriter(null);
			m_flushFilter.setOutputStream(null);
		}
		if (xmlOut != null) {
			logXMLBytes("Response", xmlOut.getBuffer(), xmlOut.getLength());
		}

		// Send attachments
		if (m_outputMessage != null) {
			m_outputMessage.writeAttachments(output, m_bytes);
		}
	}
	
	/*************************************************************************
	 * Write the XML body of the response.
	 * 
	 * @param writer destination for the XML stream
	 * @exception XRPCProtocolException on encoding error
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void writeResponseBody(Writer writer)
		throws XRPCProtocolException, IOException
	{
		// Start response XML and add properties
		writer.write(XRPCBase.XML_RESPONSE_START);
		if (m_source != null) {
			writer.write(XRPCBase.XML_SOURCE_ATTR);
			XRPCBase.writeAttrValue(m_source, writer, m_chars);
		}
		writer.write(XRPCBase.XML_QTAG_END);

		// Write calls
		for (int i = 0, size = m_calls.size(); i < size; i++) {
			try {
				writeResponseCall(m_calls.get(i), writer);
			} catch (IOException ioe) {
				throw ioe;
			} catch (Exception e) {
				String cname;
				try {
					cname = m_calls.get(i).getName();
				} catch (Exception e2) {
					cname = UNKNOWN;
				}
				throw new XRPCProtocolException("Invalid call[" + i
					+ "] \"" + cname + "\": " + e.getMessage(), e);
			}
		}

		// Close response container
		writer.write(XRPCBase.XML_RESPONSE_END);
	}
	
	/*************************************************************************
	 * Write a single call (for a response) to the output stream.
	 * 
	 * @param call the call to write
	 * @param writer destination for the XML stream
	 * @exception XRPCProtocolException on encoding error
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void writeResponseCall(XRPCCall call, Writer writer)
		throws XRPCProtocolException, IOException
	{
		// Write call header
		String coffset = null;
		if (m_indent != null) {
			writer.write(m_indent);
			coffset = m_indent + m_indent;
		}
		writer.write(XRPCBase.XML_CALL_START);
		XRPCBase.writeAttrValue(call.getName(), writer, m_chars);
		// The error code is encoded once and reused both as the attribute and inside the error
		// element.
		String errCode = call.getErrorCode();
		if (errCode != null) {
			errCode = XRPCBase.xmlEncodeAttrValue(errCode);
			writer.write(XRPCBase.XML_QRCODE_ATTR);
			writer.write(errCode);
		} else {
			writer.write(XRPCBase.XML_QRCODE_SUCCESS_ATTR);
		}
		if (call.isAbortRequested()) {
			writer.write(XRPCBase.XML_QABORT_TRUE_ATTR);
		}
		writer.write(XRPCBase.XML_QTAG_END);

		// Write error or return value
		if (errCode != null) {
			if (coffset != null) {
				writer.write(coffset);
			}
			writer.write(XRPCBase.XML_ERROR_START);
			writer.write(errCode);
			writer.write(XRPCBase.XML_QTAG_END_NN);
			String errMsg = call.getErrorMessage();
			if (errMsg != null && errMsg.length() > 0) {
				XRPCBase.writeElemValue(errMsg, writer, m_chars);
			}
			writer.write(XRPCBase.XML_ERROR_END);
		} else {
			Object rv = call.getReturnValue();
			// A null return value writes nothing at all, not a null element.
			if (rv != null) {
				int rvCode;
				APIDataType[] signature = call.getSignature();
				if (signature != null) {
					// Index 0 of a signature is the return type.
					rvCode = signature[0].getTypeCode();
				} else {
					rvCode = APIDataType.getObjectType(rv);
				}
				writeValue(null, rv, rvCode, writer, coffset);
			}
		}
		if (m_indent != null) {
			writer.write(m_indent);
		}
		writer.write(XRPCBase.XML_CALL_END);
	}

	/*************************************************************************
	 * Write a request failure.
	 * 
	 * @param outputStream destination for the XML stream
	 * @exception XRPCProtocolException on encoding error
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void writeFailure(OutputStream outputStream)
		throws XRPCProtocolException, IOException
	{
		// Debug wireLogger?
		OutputStream output = outputStream;
		// A failure body is always plain XML: no MIME headers or attachments are written, even
		// when an output message exists.
		if (m_wireLogger.isDebugEnabled()) {
			output = new XRPCLogWireFilterOutputStream(output, m_wireLogger);
		}

		// Link to output stream
		XRPCLogBufferFilterOutputStream xmlOut = null;
		try {
			// Write XML
			m_flushFilter.setOutputStream(output);
			OutputStream xmlOutput = m_flushFilter;
			if (m_xmlLogger.isDebugEnabled()) {
				xmlOut = new XRPCLogBufferFilterOutputStream(xmlOutput, m_bytes);
				xmlOutput = xmlOut;
			}
			m_writer.setWriter(new OutputStreamWriter(xmlOutput, "UTF-8"));
			writeFailureBody(m_writer);
			m_writer.flush();
		} finally {
			// Release references
			m_writer.setWriter(null);
			m_flushFilter.setOutputStream(null);
		}
		if (xmlOut != null) {
			// Failures are logged under "Response" because they are sent in place of a response.
			logXMLBytes("Response", xmlOut.getBuffer(), xmlOut.getLength());
		}
	}

	/*************************************************************************
	 * Write the XML body of a failure response.
	 * 
	 * @param writer destination for the XML stream
	 * @exception XRPCProtocolException on encoding error
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void writeFailureBody(Writer writer)
		throws XRPCProtocolException, IOException
	{
		// The error code is checked before anything is written, so a missing code produces no
		// partial output.
		if (m_errorCode == null) {
			throw new XRPCProtocolException("Failed to build response: no error code");
		}
		writer.write(XRPCBase.XML_RESPONSE_START);
		if (m_source != null) {
			writer.write(XRPCBase.XML_SOURCE_ATTR);
			XRPCBase.writeAttrValue(m_source, writer, m_chars);
		}
		writer.write(XRPCBase.XML_QTAG_END);
		if (m_indent != null) {
			writer.write(m_indent);
		}
		writer.write(XRPCBase.XML_ERROR_START);
		XRPCBase.writeAttrValue(m_errorCode, writer, m_chars);
		writer.write(XRPCBase.XML_QTAG_END_NN);
		if (m_errorMsg != null && m_errorMsg.length() > 0) {
			XRPCBase.writeElemValue(m_errorMsg, writer, m_chars);
		}
		writer.write(XRPCBase.XML_ERROR_END);
		writer.write(XRPCBase.XML_RESPONSE_END);
	}

	/*************************************************************************
	 * Write a single value to the output stream.
	 * 
	 * @param name parameter name (may be null)
	 * @param value value to write
	 * @param typeCode data type code
	 * @param writer destination for the XML stream
	 * @param offset string to generate at the beginning of line (preetty printing)
	 * @exception XRPCProtocolException on encoding error
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void writeValue(String name, Object value, int typeCode, Writer writer, String offset)
		throws XRPCProtocolException, IOException
	{
		if (offset != null) {
			writer.write(offset);
		}
		// A null value always becomes a null element, and typeCode is ignored. Inside boxed arrays
		// this is how null elements are written.
		if (value == null) {
			if (name != null) {
				writer.write(XRPCBase.XML_NULL_NAME_START);
				XRPCBase.writeAttrValue(name, writer, m_chars);
				writer.write(XRPCBase.XML_QETAG_END);
			} else {
				writer.write(XRPCBase.XML_NULL_EMPTY);
			}
			return;
		}
		try {
			switch (typeCode)
			{
				// Both the primitive and the boxed code arrive here as an Integer, since primitive
				// values are passed boxed.
				case APIDataType.INT_TYPE:
				case APIDataType.INT_OBJ_TYPE:
					// int / Integer
					writeSafeString(name, ((Integer) value).toString(), writer);
					return;
				case APIDataType.STRING_TYPE:
					// String: open element
					if (name != null) {
						writer.write(XRPCBase.XML_SCALAR_NAME_START);
						XRPCBase.writeAttrValue(name, writer, m_chars);
						writer.write(XRPCBase.XML_QTAG_END_NN);
					} else {
						writer.write(XRPCBase.XML_SCALAR_START);
					}
					XRPCBase.writeElemValue((String) value, writer, m_chars);
					writer.write(XRPCBase.XML_SCALAR_END);
					return;
				case APIDataType.LIST_TYPE: {
					// List: open element
					if (name != null) {
						writer.write(XRPCBase.XML_LIST_NAME_START);
						XRPCBase.writeAttrValue(name, writer, m_chars);
						writer.write(XRPCBase.XML_QTAG_END);
					} else {
						writer.write(XRPCBase.XML_LIST_START);
					}

					// Write list values
					String offset2 = (offset != null) ? offset + m_indent : null;
					List list = (List) value;
					int size = list.size();
					try {
						for (int i = 0; i < size; i++) {
							Object o = list.get(i);
							// Element types come from each element's runtime class, never from a
							// signature.
							writeValue(null, o, APIDataType.getObjectType(o), writer, offset2);
						}
					} catch(StackOverflowError e) {
						throw new XRPCProtocolException("Suspect circular list reference", e);
					}

					// Close element
					if (offset != null) {
						writer.write(offset);
					}
					writer.write(XRPCBase.XML_LIST_END);
					return;
				}
				case APIDataType.MAP_TYPE: {
					// Map: open element
					if (name != null) {
						writer.write(XRPCBase.XML_MAP_NAME_START);
						XRPCBase.writeAttrValue(name, writer, m_chars);
						writer.write(XRPCBase.XML_QTAG_END);
					} else {
						writer.write(XRPCBase.XML_MAP_START);
					}

					// Write map values
					String offset2 = (offset != null) ? offset + m_indent : null;
					Map map = (Map) value;
					for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
						try {
							Map.Entry entry = (Map.Entry) i.next();
							Object o = entry.getValue();
							// Map keys are cast to String, and any other key type ends up as the
							// "Unexpected data type" error below. Entries are written in the map's
							// own iteration order.
							writeValue((String) entry.getKey(), o, APIDataType.getObjectType(o), writer, offset2);
						} catch(StackOverflowError e) {
							throw new XRPCProtocolException("Suspect circular map reference", e);
						}
					}

					// Close element
					if (offset != null) {
						writer.write(offset);
					}
					writer.write(XRPCBase.XML_MAP_END);
					return;
				}
				case APIDataType.BOOL_TYPE:
				case APIDataType.BOOL_OBJ_TYPE:
					// boolean / Boolean
					writeSafeString(name, ((Boolean) value).booleanValue() ? XRPCBase.TRUE : XRPCBase.FALSE, writer);
					return;
				case APIDataType.LONG_TYPE:
				case APIDataType.LONG_OBJ_TYPE:
					// long / Long
					writeSafeString(name, ((Long) value).toString(), writer);
					return;
				case APIDataType.FLOAT_TYPE:
				case APIDataType.FLOAT_OBJ_TYPE:
					// float / Float
					writeSafeString(name, ((Float) value).toString(), writer);
					return;
				case APIDataType.DOUBLE_TYPE:
				case APIDataType.DOUBLE_OBJ_TYPE:
					// double / Double
					writeSafeString(name, ((Double) value).toString(), writer);
					return;
				case APIDataType.API_OBJ_TYPE: {
					// APIObject: open element
					if (name != null) {
						writer.write(XRPCBase.XML_MAP_NAME_START);
						XRPCBase.writeAttrValue(name, writer, m_chars);
						writer.write(XRPCBase.XML_QTAG_END);
					} else {
						writer.write(XRPCBase.XML_MAP_START);
					}

					// Write object values
					String offset2 = (offset != null) ? offset + m_indent : null;
					APIObject obj = (APIObject) value;
					APIDataType[] ct = obj.getCompTypes();
					Object[] cv = obj.getCompValues();
					int size = cv.length;
					try {
						for (int i = 0; i < size; i++) {
							// The component types and values are parallel arrays indexed by the
							// value array. Null components are skipped unless their type asks for
							// nulls to be written.
							if (cv[i] != null || ct[i].getWriteNull()) {
								writeValue(ct[i].getName(), cv[i], ct[i].getTypeCode(), writer, offset2);
							}
						}
					} catch(StackOverflowError e) {
						throw new XRPCProtocolException("Suspect circular object reference", e);
					}

					// Close element
					if (offset != null) {
						writer.write(offset);
					}
					writer.write(XRPCBase.XML_MAP_END);
					return;
				}
				case APIDataType.STREAM_TYPE:
					// DataHandler: open element
					if (name != null) {
						writer.write(XRPCBase.XML_INCLUDE_NAME_START);
						XRPCBase.writeAttrValue(name, writer, m_chars);
						writer.write(XRPCBase.XML_HREF_ATTR);
					} else {
						writer.write(XRPCBase.XML_INCLUDE_START);
					}
					// This needs the output message created by prepareOutputMessage; without it,
					// getOutputContentID throws. The content ID becomes the href attribute.
					XRPCBase.writeAttrValue(getOutputContentID((DataHandler) value), writer, m_chars);
					writer.write(XRPCBase.XML_QETAG_END);
					return;
				default: {
					// Arrays: open element
					if (name != null) {
						writer.write(XRPCBase.XML_LIST_NAME_START);
						XRPCBase.writeAttrValue(name, writer, m_chars);
						writer.write(XRPCBase.XML_QTAG_END);
					} else {
						writer.write(XRPCBase.XML_LIST_START);
					}

					// Write array values
					String offset2 = (offset != null) ? offset + m_indent : null;
					int size;
					switch (typeCode)
					{
						// Array type codes are one above their element code: 11 for int[] beside
						// 10, 13 for Integer[] beside 12, 3 for String[] beside 2, and 31 for
						// DataHandler[] beside 30.
						case APIDataType.INT_ARRAY_TYPE: {
							int[] ia = (int[]) value;
							size = ia.length;
							for (int i = 0; i < size; i++) {
								if (offset2 != null) {
									writer.write(offset2);
								}
								// Primitive elements cannot be null, so they are written directly,
								// and the offset must be written here because writeSafeString
								// writes none.
								writeSafeString(null, Integer.toString(ia[i]), writer);
							}
							break;
						}
						case APIDataType.INT_OBJ_ARRAY_TYPE: {
							Integer[] ioa = (Integer[]) value;
							size = ioa.length;
							for (int i = 0; i < size; i++) {
								// Boxed elements go through writeValue so that a null element
								// becomes a null element instead of a NullPointerException.
								writeValue(null, ioa[i], APIDataType.INT_OBJ_TYPE, writer, offset2);
							}
							break;
						}
						case APIDataType.BOOL_ARRAY_TYPE: {
							boolean[] ba = (boolean[]) value;
							size = ba.length;
							for (int i = 0; i < size; i++) {
								if (offset2 != null) {
									writer.write(offset2);
								}
								writeSafeString(null, ba[i] ? XRPCBase.TRUE : XRPCBase.FALSE, writer);
							}
							break;
						}
						case APIDataType.BOOL_OBJ_ARRAY_TYPE: {
							Boolean[] boa = (Boolean[]) value;
							size = boa.length;
							for (int i = 0; i < size; i++) {
								writeValue(null, boa[i], APIDataType.BOOL_OBJ_TYPE, writer, offset2);
							}
							break;
						}
						case APIDataType.LONG_ARRAY_TYPE: {
							long[] lla = (long[]) value;
							size = lla.length;
							for (int i = 0; i < size; i++) {
								if (offset2 != null) {
									writer.write(offset2);
								}
								writeSafeString(null, Long.toString(lla[i]), writer);
							}
							break;
						}
						case APIDataType.LONG_OBJ_ARRAY_TYPE: {
							Long[] loa = (Long[]) value;
							size = loa.length;
							for (int i = 0; i < size; i++) {
								writeValue(null, loa[i], APIDataType.LONG_OBJ_TYPE, writer, offset2);
							}
							break;
						}
						case APIDataType.FLOAT_ARRAY_TYPE: {
							float[] fa = (float[]) value;
							size = fa.length;
							for (int i = 0; i < size; i++) {
								if (offset2 != null) {
									writer.write(offset2);
								}
								writeSafeString(null, Float.toString(fa[i]), writer);
							}
							break;
						}
						case APIDataType.FLOAT_OBJ_ARRAY_TYPE: {
							Float[] foa = (Float[]) value;
							size = foa.length;
							for (int i = 0; i < size; i++) {
								writeValue(null, foa[i], APIDataType.FLOAT_OBJ_TYPE, writer, offset2);
							}
							break;
						}
						case APIDataType.DOUBLE_ARRAY_TYPE: {
							double[] da = (double[]) value;
							size = da.length;
							for (int i = 0; i < size; i++) {
								if (offset2 != null) {
									writer.write(offset2);
								}
								writeSafeString(null, Double.toString(da[i]), writer);
							}
							break;
						}
						case APIDataType.DOUBLE_OBJ_ARRAY_TYPE: {
							Double[] doa = (Double[]) value;
							size = doa.length;
							for (int i = 0; i < size; i++) {
								writeValue(null, doa[i], APIDataType.DOUBLE_OBJ_TYPE, writer, offset2);
							}
							break;
						}
						case APIDataType.STRING_ARRAY_TYPE: {
							String[] sa = (String[]) value;
							size = sa.length;
							for (int i = 0; i < size; i++) {
								writeValue(null, sa[i], APIDataType.STRING_TYPE, writer, offset2);
							}
							break;
						}
						case APIDataType.LIST_ARRAY_TYPE: {
							List[] la = (List[]) value;
							size = la.length;
							for (int i = 0; i < size; i++) {
								writeValue(null, la[i], APIDataType.LIST_TYPE, writer, offset2);
							}
							break;
						}
						case APIDataType.MAP_ARRAY_TYPE: {
							Map[] ma = (Map[]) value;
							size = ma.length;
							for (int i = 0; i < size; i++) {
								writeValue(null, ma[i], APIDataType.MAP_TYPE, writer, offset2);
							}
							break;
						}
						case APIDataType.API_OBJ_ARRAY_TYPE: {
							APIObject[] oa = (APIObject[]) value;
							size = oa.length;
							for (int i = 0; i < size; i++) {
								writeValue(null, oa[i], APIDataType.API_OBJ_TYPE, writer, offset2);
							}
							break;
						}
						case APIDataType.STREAM_ARRAY_TYPE: {
							DataHandler[] dha = (DataHandler[]) value;
							size = dha.length;
							for (int i = 0; i < size; i++) {
								writeValue(null, dha[i], APIDataType.STREAM_TYPE, writer, offset2);
							}
							break;
						}
						default:
							// The list start tag has already been written when an unknown type
							// code is rejected.
							throw new XRPCProtocolException("Unsupported data type: name=\""
								+ name + "\", type=" + typeCode + ", class=" + value.getClass().getName());
					}

					// Close element
					if (offset != null) {
						writer.write(offset);
					}
					writer.write(XRPCBase.XML_LIST_END);
					return;
				}
			}
		} catch (ClassCastException e) {
			throw new XRPCProtocolException("Unexpected data type: name=\""
				+ name + "\", type=" + typeCode + ", class=" + value.getClass().getName(), e);
		}
	}

	/*************************************************************************
	 * Write a 'safe' XML string (no need for encoding).
	 * 
	 * @param name parameter name (may be null)
	 * @param value value to write
	 * @param writer destination for the XML stream
	 * @exception IOException on I/O error
	 *************************************************************************/
	public void writeSafeString(String name, String value, Writer writer)
		throws IOException
	{
		if (name != null) {
			writer.write(XRPCBase.XML_SCALAR_NAME_START);
			XRPCBase.writeAttrValue(name, writer, m_chars);
			writer.write(XRPCBase.XML_QTAG_END_NN);
		} else {
			writer.write(XRPCBase.XML_SCALAR_START);
		}
		// The value is written without escaping, so only text that needs no XML encoding, such as
		// numbers and booleans, may be passed.
		writer.write(value);
		writer.write(XRPCBase.XML_SCALAR_END);
	}

	/*************************************************************************
	 * Get method signatures (possibly null).
	 *************************************************************************/
	public Map<String, APIDataType[]> getSignatures() {
		return m_signatures;
	}

	/*************************************************************************
	 * Set method signatures (WSDL-style).
	 * 
	 * @param signatures map containing signatures or null
	 *************************************************************************/
	public void setSignatures(Map<String, APIDataType[]> signatures) {
		m_signatures = signatures;
	}

	/*************************************************************************
	 * Get the list of calls.
	 *************************************************************************/
	public List<XRPCCall> getCalls() {
		return m_calls;
	}

	/*************************************************************************
	 * Set the list of calls.
	 * @exception NullPointerException on invalid list
	 *************************************************************************/
	public void setCalls(List<XRPCCall> calls) {
		if (calls == null) {
			throw new NullPointerException("Invalid call list: null");
		}
		// Calls without a signature get one looked up by name, which may still be null when the
		// name is unknown. The caller's list is kept as given, so later changes to either side are
		// shared.
		if (m_signatures != null) {
			for (int i = 0, size = calls.size(); i < size; i++) {
				XRPCCall call = calls.get(i);
				if (call.getSignature() == null) {
					call.setSignature(m_signatures.get(call.getName()));
				}
			}
		}
		m_calls = calls;
	}

	/*************************************************************************
	 * Append a call to the request.
	 * 
	 * @param call the call to add
	 *************************************************************************/
	public void addCall(XRPCCall call) {
		// Signatures are only applied when a call is added. Calls added before setSignatures are
		// not updated by it.
		if (m_signatures != null && call.getSignature() == null) {
			call.setSignature(m_signatures.get(call.getName()));
		}
		m_calls.add(call);
	}

	/*************************************************************************
	 * Clear the call list.
	 *************************************************************************/
	public void clearCalls() {
		m_calls.clear();
	}

	/*************************************************************************
	 * Get the remote XRPC version (update version for compatibility).
	 *************************************************************************/
	public float getRemoteVersion() {
		return m_remoteVersion;
	}

	/*************************************************************************
	 * Set the remote XRPC version (update version for compatibility)
	 * based on remote XRPC protocol namespace.
	 * 
	 * @param ns remote XRPC namespace
	 * @exception XRPCProtocolException on invalid namspace
	 *************************************************************************/
	public void setRemoteVersion(String ns)
		throws XRPCProtocolException
	{
		// Check for null
		if (ns == null) {
			throw new XRPCProtocolException("Invalid namespace: null");
		}

		// Check for special-case
		if (ns.equals(XRPCBase.NAMESPACE)) {
			m_remoteVersion = XRPCBase.VERSION;
			return;
		}

		// Compute version from the two digits following the base namespace
		float version = 0;
		// Exactly two characters must follow the first BASE_NS_LEN characters; anything longer or
		// shorter is rejected.
		if (ns.startsWith(XRPCBase.BASE_NS) && ns.length() == XRPCBase.BASE_NS_LEN + 2) {
			char v1 = ns.charAt(XRPCBase.BASE_NS_LEN);
			char v2 = ns.charAt(XRPCBase.BASE_NS_LEN + 1);
			if (v1 >= '0' && v1 <= '9' && v2 >= '0' && v2 <= '9') {
				// The two digits give the major and tenth parts. For example, "42" after the base
				// namespace yields 4 + 2/10 = 4.2.
				version = (v1 - '0') + ((v2 - '0') / 10f);
			}
		}
		// Zero here covers a wrong prefix, a wrong length, a non-digit character and the digits
		// "00". All of them are rejected.
		if (version == 0) {
			throw new XRPCProtocolException("Invalid namespace: \"" + ns + "\"");
		}
		m_remoteVersion = version;
	}

	/*************************************************************************
	 * Set the error code for a failed request.
	 *************************************************************************/
	public void setErrorCode(String errCode) {
		m_errorCode = errCode;
	}

	/*************************************************************************
	 * Get the request failure error code (or null for successful requests).
	 *************************************************************************/
	public String getErrorCode() {
		return m_errorCode;
	}

	/*************************************************************************
	 * Set the error message for a failed request.
	 *************************************************************************/
	public void setErrorMessage(String errMsg) {
		// A null message is stored as the empty default, so the message is never null after this
		// setter.
		m_errorMsg = (errMsg != null) ? errMsg : DEFAULT_ERROR;
	}

	/*************************************************************************
	 * Get the request failure error message.
	 *************************************************************************/
	public String getErrorMessage() {
		return m_errorMsg;
	}

	/*************************************************************************
	 * Set both error code and error message for a failed request.
	 * 
	 * @param errCode request error code
	 * @param errMsg request error message
	 *************************************************************************/
	public void setError(String errCode, String errMsg) {
		m_errorCode = errCode;
		m_errorMsg = (errMsg != null) ? errMsg : DEFAULT_ERROR;
	}

	/*************************************************************************
	 * Clear a previous failure error.
	 *************************************************************************/
	public void clearError() {
		m_errorCode = null;
		m_errorMsg = DEFAULT_ERROR;
	}

	/*************************************************************************
	 * Clear results of previous call(s).
	 *************************************************************************/
	public void clearResults() {
		m_errorCode = null;
		m_errorMsg = DEFAULT_ERROR;
		for (int i = m_calls.size(); i-- > 0;) {
			m_calls.get(i).clearResults();
		}
	}

	/*************************************************************************
	 * Reset all variables (prepare to recycle).
	 *************************************************************************/
	public void reset() {
		reset(true);
	}

	/*************************************************************************
	 * Reset variables (prepare to recycle).
	 * 
	 * @param clearCalls true to also clear the call list
	 *************************************************************************/
	public void reset(boolean clearCalls) {
		m_errorCode = null;
		m_errorMsg = DEFAULT_ERROR;
		if (clearCalls) {
			m_calls.clear();
		}
		// A stream still open here was left open after parsing an attachment message. It is closed
		// with a warning before the MIME messages are dropped.
		if (!m_input.isClosed()) {
			m_xmlLogger.warn("XRPCRequest.reset(): closing input stream...");
			closeInputStream();
		}
		m_inputMessage = null;
		m_outputMessage = null;
	}

	/*************************************************************************
	 * Get the first failed call.
	 * 
	 * @return first failed call or null if no failures
	 *************************************************************************/
	public XRPCCall getFirstFailedCall() {
		for (int i = 0, size = m_calls.size(); i < size; i++) {
			XRPCCall call = m_calls.get(i);
			if (call.getErrorCode() != null) {
				return call;
			}
		}
		return null;
	}

	/*************************************************************************
	 * Get the first error code (if any).
	 * 
	 * @return first error code or null if no failures
	 *************************************************************************/
	public String getFirstErrorCode() {
		// A request-level error takes precedence over any call error.
		if (m_errorCode != null) {
			return m_errorCode;
		}
		for (int i = 0, size = m_calls.size(); i < size; i++) {
			String ecode = m_calls.get(i).getErrorCode();
			if (ecode != null) {
				return ecode;
			}
		}
		return null;
	}
	
	/*************************************************************************
	 * Get the first error message with its call number and name.
	 * 
	 * @return error message or null if no failures
	 *************************************************************************/
	public String getFirstError() {
		if (m_errorCode != null) {
			StringBuilder sb = new StringBuilder("Request failed: ");
			sb.append(m_errorCode);
			if (m_errorMsg != null && m_errorMsg.length() > 0) {
				sb.append(": ").append(m_errorMsg);
			}
			return sb.toString();
		}
		for (int i = 0, size = m_calls.size(); i < size; i++) {
			XRPCCall call = m_calls.get(i);
			String ecode = call.getErrorCode();
			if (ecode != null) {
				// Calls are numbered from 0, matching the messages built by writeRequestBody and
				// writeResponseBody.
				StringBuilder sb = new StringBuilder("Call[");
				sb.append(i).append("] \"");
				sb.append(call.getName()).append("\" failed: ");
				sb.append(ecode);
				String emsg = call.getErrorMessage();
				if (emsg != null && emsg.length() > 0) {
					sb.append(": ").append(emsg);
				}
				return sb.toString();
			}
		}
		return null;
	}
	
	/*************************************************************************
	 * Get request timeout for response.
	 *************************************************************************/
	public int getTimeout() {
		return m_timeout;
	}

	/*************************************************************************
	 * Set request timeout for response.
	 * 
	 * @param timeout timeout value (only sent if positive)
	 *************************************************************************/
	public void setTimeout(int timeout) {
		m_timeout = timeout;
	}

	/*************************************************************************
	 * Get name tag (used in log output).
	 *************************************************************************/
	public String getNameTag() {
		return m_nameTag;
	}

	/*************************************************************************
	 * Set name tag (used in log output).
	 *************************************************************************/
	public void setNameTag(String nameTag) {
		m_nameTag = nameTag;
	}

	/*************************************************************************
	 * Get optional source identifier.
	 *************************************************************************/
	public String getSource() {
		return m_source;
	}

	/*************************************************************************
	 * Set optional source identifier.
	 *************************************************************************/
	public void setSource(String source) {
		m_source = source;
	}

	/*************************************************************************
	 * Append the name tag and source to a buffer.
	 * 
	 * @param sb buffer to append to
	 *************************************************************************/
	public void appendCID(StringBuilder sb) {
		sb.append("tag={");
		if (m_nameTag != null) {
			sb.append(m_nameTag);
		}
		sb.append("} src={");
		if (m_source != null) {
			sb.append(m_source);
		}
		sb.append('}');
	}

	/*************************************************************************
	 * Get the optional indentation character set.
	 *************************************************************************/
	public String getIndent() {
		return m_indent;
	}

	/*************************************************************************
	 * Set the indentation character set (for preety printing).
	 *************************************************************************/
	public void setIndent(String indent) {
		m_indent = indent;
	}

	/*************************************************************************
	 * Append status info about current request.
	 * 
	 * @param sb buffer to append to
	 *************************************************************************/
	public void appendStatus(StringBuilder sb) {
		sb.append('[');
		for (int i = 0, size = m_calls.size(); i < size; i++) {
			String cname;
			try {
				cname = m_calls.get(i).getName();
			} catch (Exception e) {
				cname = UNKNOWN;
				m_xmlLogger.warn("Failed to get name for call[" + i + "]: " + e.getMessage(), e);
			}
			sb.append(' ').append(cname);
		}
		sb.append(" ] = ");
		String error;
		try {
			error = getFirstError();
		} catch (Exception e) {
			error = UNKNOWN;
			m_xmlLogger.warn("Failed to get request error status: " + e.getMessage(), e);
		}
		// The result looks like "[ a b ] = OK", or the first error text in place of OK.
		sb.append((error != null) ? error : "OK");
	}

	/*************************************************************************
	 * Set the XML Logger instance.
	 *************************************************************************/
	public void setXMLLogger(Log logger) {
		m_xmlLogger = (logger != null) ? logger : XML_LOGGER;
	}
	public Log getXMLLogger() {
		return m_xmlLogger;
	}

	/*************************************************************************
	 * Set the MIME Logger instance.
	 *************************************************************************/
	public void setMIMELogger(Log logger) {
		m_mimeLogger = (logger != null) ? logger : MIME_LOGGER;
	}
	public Log getMIMELogger() {
		return m_mimeLogger;
	}

	/*************************************************************************
	 * Set the WIRE Logger instance.
	 *************************************************************************/
	public void setWIRELogger(Log logger) {
		m_wireLogger = (logger != null) ? logger : WIRE_LOGGER;
	}
	public Log getWIRELogger() {
		return m_wireLogger;
	}

	/*************************************************************************
	 * Reset the XML value buffer (re-use as common buffer).
	 * 
	 * @param buffer character buffer to set
	 * @param max length beyond which the current buffer is replaced
	 *************************************************************************/
	public void resetXMLValueBuffer(char[] buffer, int max)
	{
		// The current buffer is kept if it exists and is no larger than max; otherwise the given
		// buffer replaces it.
		if (m_chars.chars == null || m_chars.chars.length > max) {
			m_chars.chars = buffer;
		}
	}

	/*************************************************************************
	 * Get the number of input attachments.
	 *************************************************************************/
	public int getInputAttachmentCount() {
		return (m_inputMessage != null) ? m_inputMessage.getInputAttachmentCount() : 0;
	}

	/*************************************************************************
	 * Get the number of output attachments.
	 *************************************************************************/
	public int getOutputAttachmentCount() {
		return (m_outputMessage != null) ? m_outputMessage.getOutputAttachmentCount() : 0;
	}

	/*************************************************************************
	 * Get the input MIME message (if any).
	 *************************************************************************/
	public XRPCMultiPartMessage getInputMessage() {
		return m_inputMessage;
	}

	/*************************************************************************
	 * Get the output MIME message (if any).
	 *************************************************************************/
	public XRPCMultiPartMessage getOutputMessage() {
		return m_outputMessage;
	}

	/*************************************************************************
	 * Close input stream (if open).
	 *************************************************************************/
	public void closeInputStream() {
		try {
			// I/O errors from closing are ignored, and other errors are logged. Input attachments
			// are released in every case.
			m_input.close();
		} catch (IOException ioe) {
			// Ignored
		} catch (Exception e) {
			m_xmlLogger.warn("Failed to close input stream: " + e.getMessage(), e);
		} finally {
			if (m_inputMessage != null) {
				m_inputMessage.releaseInputAttachments(false);
			}
		}
	}
	
	/*************************************************************************
	 * Determine if the input stream is closed.
	 *************************************************************************/
	public boolean isInputStreamClosed() {
		return m_input.isClosed();
	}
}
