package com.dordavan.esti.util;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The DemoHttpServletResponseWrapper class allows JSP pages to capture
 * the data normally written to the response so that it can be
 * retrieved by the JSP page.  
 * <p>
 * In addition, this class has the methods <I>getDemoSession(String, 
 * String)</I> that returns an eSTI demo session (productID.sessionID),
 * <I>sendResponse( boolean, boolean, String )</I> that replaces a null
 * response with an empty one, removes CDATA sections and sends the
 * response, and <I>getResponseData()</I> and <I>setResponseData(String)
 * </I>  
 */ 
public class DemoHttpServletResponseWrapper extends HttpServletResponseWrapper {

	private String m_request;
	private String m_response;
	private CharArrayWriter m_chars;
	private ByteArrayOutputStream m_bytes;
	private PrintWriter m_writer;
	private ServletOutputStream m_stream;

    /**
     * Create an HttpServletResponseWrapper object with the original 
	 * HttpServletResponse object and the original request string.
	 */
	public DemoHttpServletResponseWrapper(
			HttpServletResponse response, String request) {
		super(response);
		m_request = request;
	}

	/**
	 * Override getCharacterEncoding() to supply a default character
	 * encoding of UTF-8 if one is not set.
	 */
	@Override
	public String getCharacterEncoding() {
		String enc = super.getCharacterEncoding();

		return (enc != null)? enc : "UTF-8";
	}

	/**
	 * Override flushBuffer() to do nothing when we are encapsulating
	 * the response.  This will allow the buffer to collect the complete
	 * response data for display.
	 */
	public void flushBuffer() throws IOException {
	}

	/**
	 * Override resetBuffer() to reset the internal writer/stream buffers
	 * in addition to resetting the response itself.
	 */
	@Override
	public void resetBuffer() {
		if (m_chars != null)
			m_chars.reset();
		if (m_bytes != null)
			m_bytes.reset();
		super.resetBuffer();
	}

	/**
	 * Override reset() to reset the internal writer/stream buffers in 
	 * addition to resetting the response itself.
	 */
	@Override
	public void reset() {
		if (m_chars != null)
			m_chars.reset();
		if (m_bytes != null)
			m_bytes.reset();
		super.reset();
	}

	/**
	 * Override getWriter() to return a PrintWriter wrapped around a
	 * CharArrayWriter that saves all output for future use with the
	 * <I>getResponseData()</I> method.
	 */
	@Override
	public PrintWriter getWriter() throws IOException {
		// The writer and the stream are exclusive. Whichever is taken first decides where the
		// page's output is captured.
		if (m_stream != null)
			throw new IllegalStateException(
					"getOutputStream() was already called");

		if (m_writer == null) {
			m_chars = new CharArrayWriter();
			m_writer = new PrintWriter(m_chars);
		}
		return m_writer;
	}

	/**
	 * Override getOutputStream() to return a ServletOutputStream that
	 * saves all output in a byte array for future use with the
	 * <I>getResponseData()</I> method.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (m_writer != null)
			throw new IllegalStateException(
					"getWriter() was already called");

		if (m_stream == null) {
			// Both buffers are created on the first call only, so resetBuffer and reset can clear
			// them without replacing the returned stream.
			m_bytes = new ByteArrayOutputStream();
			m_stream = new ByteArrayServletOutputStream(m_bytes);
		}
		return m_stream;
	}

	/**
	 * A simple byte array-based ServletOutputStream implementation that
	 * is used internally by DemoHttpServletResponseWrapper in order to 
	 * allow arrays of bytes to be used as ServletOutputStreams.
	 */
	private static class ByteArrayServletOutputStream 
			extends ServletOutputStream {

		private ByteArrayOutputStream m_baos;

		public ByteArrayServletOutputStream(ByteArrayOutputStream stream) {
			m_baos = stream;
		}
		@Override
		public void write(int c) throws IOException {
			m_baos.write(c);
		}
	}

	/**
	 * Return the response data after processing by the original request
	 * target page.
	 */
	public String getResponseData() throws IOException {

		// The captured output is converted only once. Anything written after the first call is not
		// seen unless setResponseData replaces it.
		if (m_response == null) {
			if (m_chars != null)
				m_response = m_chars.toString();
			else if (m_bytes != null)
				m_response = m_bytes.toString(getCharacterEncoding());
		}
		return m_response;
	}

	/**
	 * Set the response data.
	 */
	public void setResponseData(String resp) {
		m_response = resp;
	}

	/**
	 * Process this response wrapper for sending as follows:
	 *	<ul>
	 *	<li>The response is checked for CDATA sections which are removed 
	 *	when the CDATA boolean signals true
	 *	</li>
	 *	<li>When the XML boolean signals true and the response is not
	 *	empty, the response data is written with the content type
	 *	"text/xml".
	 *	</li>
	 *	<li>Otherwise the response data is escaped and enclosed in a
	 *	&lt;pre&gt;&lt;/pre&gt; block such that the data is preserved 
	 *	in the display when the response is shown within an html page.
	 *	</li>
	 *  </ul>
	 */
	public void sendResponse(boolean xmlMode, boolean cdataMode, 
			String sidCookieName) throws IOException {
	
		// retrieve the response data and set as empty string when null
		String resp = getResponseData();
		if (resp == null)
			resp = "";

		// add a cookie to hold the session ID (prodID.sessID) when necessary
		if (sidCookieName != null) {
			// The cookie is added before any content is written, since headers cannot change once
			// the real response body is committed.
			String sid = getDemoSession(m_request, resp);
			if (sid != null)
				addCookie(new Cookie(sidCookieName, sid));
		}
		// collapse CDATA sections when required
		if (cdataMode)
			resp = resp.replaceAll("(?s)<!\\[CDATA\\[(.*?)\\]\\]>", "$1");

		// An empty response is sent as an empty <pre> page even in XML mode.
		if (xmlMode && resp.length() > 0) {
			// If we are sending XML, set the character encoding and then
			// send the headers
			setContentType("text/xml; charset=UTF-8");

			// super.getWriter() writes to the real response, bypassing this wrapper's capture
			// buffers.
			PrintWriter resp_out = super.getWriter();

			resp_out.write(resp);
		} else {
			// if not XML, encapsulate the response data in a <pre> tag 
			// and send as "text/html"
			setContentType("text/html; charset=UTF-8");

			// escape response when required
			if (resp.indexOf('&') >= 0)
				resp = resp.replaceAll("&", "&amp;");
			// This runs after '&' is escaped, so the "&lt;" it produces is not escaped again.
			if (resp.indexOf('<') >= 0)
				resp = resp.replaceAll("<", "&lt;");

			// write response to output with output encapsulated by "<pre>"
			PrintWriter resp_out = super.getWriter();

			resp_out.write("<html>\n<body>\n");
			resp_out.write("<pre>\n");
			resp_out.write(resp);
			resp_out.write("</pre>\n");
			resp_out.write("</body>\n</html>");
		}
	}

	/**
	 * Return the session ID (productID.sessionID) built from the product
	 * in the createSession function call of the original request data
	 * and the session ID in the response data.
	 */
	public String getDemoSession(String req, String resp) {

		// Returns null whenever any expected marker is missing from either string.
		if (req == null || resp == null)
			return null;

		int s;

		// get just the createSession function call in the request
		if ((s = req.indexOf("\"Session.createSession\"")) < 0)
			return null;

		int e;

		// The search stops at the first "</fn>" after the call, so the lookups below stay inside
		// that call.
		if ((e = req.indexOf("</fn>", s)) < 0)
			return null;

		String call = req.substring(s, e);

		// get the product designation from the function call
		if ((s = call.indexOf("\"Product\"")) < 0)
			return null;
		if ((e = call.indexOf("</val>", s)) < 0)
			return null;

		String prod = call.substring(s, e);

		if ((s = prod.indexOf('>')) < 0)
			return null;

		// Keeps the text after the first '>' up to "</val>". For example, "\"Product\">ABC</val>"
		// gives "ABC".
		prod = prod.substring(s + 1);

		// get just the createSession function call in the response
		if ((s = resp.indexOf("\"Session.createSession\"")) < 0)
			return null;
		if ((e = resp.indexOf("</fn>", s)) < 0)
			return null;

		call = resp.substring(s, e);

		// get the session ID from the function response
		if ((s = call.indexOf("<val>")) < 0)
			return null;
		if ((e = call.indexOf("</val>", s)) < 0)
			return null;

		// Skips the 5 characters of "<val>". The first value after createSession in the response
		// is taken as the session ID, so "ABC" and "123" give "ABC.123".
		String sesID = call.substring(s + 5, e);

		return prod + '.' + sesID;
	}
}
