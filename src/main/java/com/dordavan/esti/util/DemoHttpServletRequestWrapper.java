package com.dordavan.esti.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * An HttpServletRequestWrapper class that encapsulates the request data
 * string and allows forwarding of the request to another JSP page.
 * <p>
 * This class extends HttpServletRequestWrapper to encapsulate data 
 * such that the data can be used as the request data for a forwarded
 * request using a "Content-Type" derived from the data.
 */ 
public class DemoHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private Map<String, String[]> m_params;
	private String m_request;
	private String m_type;
	private BufferedReader m_reader;
	private ServletInputStream m_stream;

	/**
	 * Construct an HTTP Servlet request wrapper using an original request
	 * and a string to be set as the data for the request.
	 */
	public DemoHttpServletRequestWrapper(HttpServletRequest request, 
			String reqData, Map<String, String[]> params) {
		super(request);
		// A null map becomes empty, so the parameter getters never need a null check.
		m_params = (params != null)? params : new HashMap<String, String[]>();
		m_request = reqData;
		// reqData must not be null here, since getContentTypePrefix calls startsWith on it.
		m_type = getContentTypePrefix(reqData);
	}

	/**
	 * Forward the data for the request using the ServletResponse passed
	 * as a parameter to the URI passed as a parameter.
	 */
	public void forwardRequest(String uri, ServletResponse resp)
			throws IOException, ServletException {
		// forward only if there is request data
		if (m_request != null && m_request.length() > 0) {
			RequestDispatcher disp = getRequestDispatcher(uri);
			disp.forward(this, resp);
		}
	}

	/**
	 * Return an appropriate content-type prefix based on whether the
	 * passed data starts with a MIME part boundary.
	 */
	private String getContentTypePrefix(String reqData) {

		// Every returned type ends with "charset=" so getContentType can append the encoding,
		// giving for example "text/xml; charset=UTF-8".
		String type = "text/xml; charset=";	// default

		if (!reqData.startsWith("\r\n------=_Part_"))
			return type;
		StringBuilder buf = new StringBuilder(
				"multipart/related; boundary=\"");
		int i, j;

		// The search starts at 2 to skip the leading CRLF. Index 4 then skips that CRLF and the
		// two dashes opening the delimiter line, so "\r\n------=_Part_0\r\n" yields boundary
		// "----=_Part_0".
		if ((i = reqData.indexOf("\r\n", 2)) < 0)
			return type;
		// use the terminator for the first part as the boundary ID
		buf.append(reqData.substring(4, i));
		buf.append("\"; start=\"");

		// The first part's headers end at the blank line. Lowercasing them up to and including the
		// last header's CRLF lets Content-ID match in any case and still finds that header's line
		// end.
		if ((j = reqData.indexOf("\r\n\r\n", i + 2)) < 0)
			return type;
		// use the content ID of the first part as the start ID
		String tmp = reqData.substring(0, j + 2).toLowerCase();
		String title = "\r\ncontent-id:";

		if ((i = tmp.indexOf(title)) < 0)
			return type;
		i += title.length();
		// Spaces after the colon are skipped. An empty value falls back to the default type.
		while (tmp.charAt(i) == ' ')
			i++;
		if ((j = tmp.indexOf("\r\n", i)) <= i)
			return type;
		// The ID is copied from reqData at the positions found in the lowercased copy, so it keeps
		// its original case.
		buf.append(reqData.substring(i, j));
		buf.append("\"; type=");
		buf.append(type);	// default
		return buf.toString();
	}

	/**
	 * Override getHeader() to return the content-type derived from the
	 * data passed during construction for the "Content-Type" header field.
	 */
	@Override
	public String getHeader(String name) {
		// Header names are compared case-insensitively.
		if (name.equalsIgnoreCase("Content-Type"))
			return getContentType();
		else
			return super.getHeader(name);
	}

	/**
	 * Override getHeaders() to return the content-type derived from the
	 * data passed during construction for the "Content-Type" header field.
	 */
	@Override
	public Enumeration getHeaders(String name) {
		if (name.equalsIgnoreCase("Content-Type")) {
			// Yields the derived type exactly once, then reports no more elements.
			return new Enumeration() {
				int m_count = 0;

				@Override
				public boolean hasMoreElements() {
					return (m_count == 0);
				}
				@Override
				public Object nextElement() {
					if (m_count == 0) {
						m_count++;
						return getContentType();
					} else
						throw new NoSuchElementException("Content-Type " +
								"has 1 value");
				}
			};
		} else
			return super.getHeaders(name);
	}

	/**
	 * Return the content type for the request.
	 */
	public String getContentType() {
		return m_type + getCharacterEncoding();
	}

	/**
	 * Override getCharacterEncoding() to return the correct character
	 * set (default UTF-8 if none is set).
	 */
	@Override
	public String getCharacterEncoding() {
		String type = super.getCharacterEncoding();

		return (type != null)? type : "UTF-8";
	}

	/**
	 * Override getInputStream() to return a new InputStream based
	 * on the data sent at construction of this object.
	 */
	public ServletInputStream getInputStream() throws IOException {
		if (m_stream == null) {
			// The data is encoded once, using the encoding in effect at the first call. The reader
			// below is separate, so both can read the full data.
			byte[] array = m_request.getBytes(getCharacterEncoding());

			m_stream = new ByteArrayServletInputStream(array);
		}
		return m_stream;
	}

	/**
	 * Override getReader() to return a new BufferedReader based
	 * on the data sent at construction of this object.
	 */
	public BufferedReader getReader() throws IOException {
		if (m_reader == null)
			m_reader = new BufferedReader(new StringReader(m_request));
		return m_reader;
	}

	/**
	 * A simple byte array-based ServletInputStream implementation that
	 * is used internally by DemoHttpServletRequestWrapper in order to 
	 * allow arrays of bytes to be used as ServletInputStreams.
	 */
	private static class ByteArrayServletInputStream 
			extends ServletInputStream {

		private ByteArrayInputStream m_bais;

		public ByteArrayServletInputStream(byte[] buffer) {
			m_bais = new ByteArrayInputStream(buffer);
		}
		@Override
		public int read() throws IOException {
			return m_bais.read();
		}
	}

	/**
	 * Return the only value of a parameter in the request.
	 */
	public String getParameter(String key) {

		String[] array = m_params.get(key);
	
		// Only the first value is returned; a missing or empty array gives null.
		return (array != null && array.length > 0)? array[0] : null;
	}

	/**
	 * Return the parameter map.
	 */
	public Map getParameterMap() {
		// The live map is returned, so changes made through it affect later parameter lookups.
		return m_params;
	}

	/**
	 * Return an enumeration of parameter keys in the request.
	 */
	public Enumeration getParameterNames() {
		// The map is copied into a Hashtable only to obtain an Enumeration of its keys.
		Hashtable<String, String[]> table = 
				new Hashtable<String, String[]>(m_params);
		return table.keys();
	}

	/**
	 * Return an array of values for a specified parameter key.
	 */
	public String[] getParameterValues(String key) {
		return m_params.get(key);
	}
}
