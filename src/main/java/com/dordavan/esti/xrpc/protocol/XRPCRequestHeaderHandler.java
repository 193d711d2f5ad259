package com.dordavan.esti.xrpc.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps request headers and a cookie store; subclasses supply the response headers that
 * updateSessionHeaders reads.
 */
public abstract class XRPCRequestHeaderHandler {
	// -------------------------------------------------------------------------------------
	// Common fields
	// -------------------------------------------------------------------------------------

	public static final String SET_COOKIE = "Set-Cookie";
	public static final String COOKIE = "Cookie";

	/**
	 * Indexed by char code 0..126, so callers must rule out codes of 127 and above before a
	 * lookup.
	 */
	private static boolean[] COOKIE_SEP = new boolean[127];

	static {
		// The characters that no unquoted cookie value holds; '=' padding and '/' do occur in one.
		char[] codes = {',', ';', '\\', '"'};
		int i = codes.length;

		while (i-- > 0) {
			COOKIE_SEP[codes[i]] = true;
		}
	}

	/**
	 * List of external HTTP request headers, in the order they were added, or null.
	 */

	protected List<XRPCHeader> m_headers;

	/**
	 * If saved cookie headers should be stored in the request headers. True by default.
	 * 
	 * @see #getSessionCookie(String)
	 * @see #setSessionCookie(String, String)
	 */

	protected boolean m_cookieStore = true;

	/**
	 * Session header name (if any).
	 * 
	 * @see #getSessionHeaderName()
	 * @see #setSessionHeaderName(String)
	 */

	protected String m_sessionHeader;

	/**
	 * Request cookie header, or null. If available, the cookie header is an element of
	 * the request headers list and holds the value built from m_cookies.
	 */

	protected XRPCHeader m_cookie;

	/**
	 * Request cookies, or null.
	 */

	protected List<XRPCHeader> m_cookies;

	// -------------------------------------------------------------------------------------
	// External request headers
	// -------------------------------------------------------------------------------------

	/**
	 * Return the first request header of a given name.
	 *
	 * @param name  the request header name (case insensitive)
	 * @return the first matching value, or <code>null</code> if non-existing
	 */

	public String getRequestHeader(String name) {
		if (name == null) {
			throw new NullPointerException("Header name = null");
		}
		if (m_headers == null) {
			return null;
		}

		XRPCHeader header;
		int size = m_headers.size();

		for (int i = 0; i < size; i++) {
			header = m_headers.get(i);

			// Matching ignores case and the first header in insertion order wins; the stored
			// Cookie header is found here like any other.
			if (header.name.equalsIgnoreCase(name)) {
				return header.value;
			}
		}

		return null;
	}

	/**
	 * Return all request headers of a given name. The name is case insensitive.
	 *
	 * @param name  the request header name
	 * @return a List containing all values of request headers matching this name,
	 *         or <code>null</code> if non-existing
	 */

	public List<String> getRequestHeaders(String name) {
		if (name == null) {
			throw new NullPointerException("Header name = null");
		}
		if (m_headers == null) {
			return null;
		}

		ArrayList<String> values = null;
		XRPCHeader header;
		int size = m_headers.size();

		for (int i = 0; i < size; i++) {
			header = m_headers.get(i);

			if (header.name.equalsIgnoreCase(name)) {
				// Null, not an empty list, when nothing matches.
				if (values == null) {
					values = new ArrayList<String>();
				}
				values.add(header.value);
			}
		}

		return values;
	}

	/**
	 * Append a new request header. If cookie management is enabled, a
	 * <code>Cookie</code> header adds one or several list items to the Cookie: header.
	 *
	 * @param name   the request header name
	 * @param value  the header value (<code>null</code> not allowed)
	 */

	public void addRequestHeader(String name, String value) {
		if (name == null) {
			throw new NullPointerException("Header name = null");
		}
		if (value == null) {
			throw new NullPointerException("Header value = null");
		}

		// handle "Cookie" header when cookie store is enabled

		if (m_cookieStore && name.equalsIgnoreCase(COOKIE)) {
			// With the store on, a Cookie header is not kept verbatim: each pair is merged into
			// the store, and an empty value deletes that cookie.
			updateCookies(parseCookieValue(new ArrayList<XRPCHeader>(), value, 0));
			return;
		}

		// non-cookie header, append at end

		if (m_headers == null) {
			m_headers = new ArrayList<XRPCHeader>();
		}
		m_headers.add(new XRPCHeader(name, value));
	}

	/**
	 * Set the first or a new specific request header.
	 *
	 * @param name   the request header name
	 * @param value  the header value
	 *
	 * @see #addRequestHeader(String, String)
	 */

	public void setRequestHeader(String name, String value) {
		if (name == null) {
			throw new NullPointerException("Header name = null");
		}
		if (value == null) {
			throw new NullPointerException("Header value = null");
		}

		// Removing first matters for Cookie: it drops the store, so the new value replaces all
		// cookies instead of merging.
		removeRequestHeader(name);
		addRequestHeader(name, value);
	}

	/**
	 * Remove all request headers with the given name. If the cookie header is removed,
	 * all stored cookies are deleted.
	 *
	 * @param name  name of the headers to remove (case insensitive)
	 * @return <code>true</code> if one or more headers were removed
	 */

	public boolean removeRequestHeader(String name) {
		if (name == null) {
			throw new NullPointerException("Header name = null");
		}
		if (m_headers == null) {
			return false;
		}

		XRPCHeader header, removed = null;
		int i, size = m_headers.size();

		// i advances only when nothing was removed, because remove shifts the next header into
		// slot i.
		for (i = 0; i < size; ) {
			header = m_headers.get(i);

			if (header.name.equalsIgnoreCase(name)) {
				removed = m_headers.remove(i);
				// Dropping the cookie header drops the cookie list too, keeping m_cookie and
				// m_cookies in step.
				if (removed == m_cookie) {
					m_cookie = null;
					m_cookies = null;
				}
				size--;
			} else i++;
		}
		
		return removed != null;
	}

	/**
	 * Reset the list of external request headers. This method deletes all saved custom
	 * headers, including the cookie header and the stored cookies.
	 */

	public void clearRequestHeaders() {
		m_headers = null;
		m_cookie = null;
		m_cookies = null;
	}

	/**
	 * Return the HTTP session request header name (if set).
	 *
	 * @return the session header name, or null (none used)
	 *
	 * @see #setSessionHeaderName(String)
	 */

	public String getSessionHeaderName() {
		return m_sessionHeader;
	}

	/**
	 * Set the HTTP session request header name. Set to null (default) if no session
	 * support is required.
	 *
	 * @param name   the new session header name (if any)
	 *
	 * @see #getSessionHeaderName()
	 */

	public void setSessionHeaderName(String name) {
		m_sessionHeader = name;
	}

	/**
	 * Return if cookie store functions are enabled.
	 *
	 * @return true if cookie store functions are enabled
	 * @see #setSessionCookieStore
	 */

	public boolean getSessionCookieStore() {
		return m_cookieStore;
	}

	/**
	 * Enable or disable cookie store functions. The default is true (enabled). If the
	 * cookie store is enabled, cookie headers are read from or stored in the request
	 * headers (in the Cookie: header).
	 *
	 * @param mode  if cookie store functions are to be enabled (default: <code>true</code>)
	 * @see #getSessionCookieStore
	 * @see #getSessionCookie
	 * @see #setSessionCookie
	 */

	public void setSessionCookieStore(boolean mode) {
		m_cookieStore = mode;
		// Only the references are cleared; a Cookie header already in m_headers stays there as an
		// ordinary header.
		if (!mode) {
			m_cookie = null;
			m_cookies = null;
		}
	}

	/**
	 * Return the value for session cookie store. Only cookies stored with setSessionCookie()
	 * or returned by the web application <em>during this request session</em> are returned.
	 *
	 * @param name  cookie name (case insensitive)
	 * @return the cookie value (null if non-existing)
	 * @exception NullPointerException     invalid parameter
	 * @exception IllegalStateException    cookie store mode is turned off
	 *
	 * @see #setSessionCookie
	 * @see #setSessionCookieStore
	 */

	public String getSessionCookie(String name) {
		if (name == null) {
			throw new NullPointerException("Header name = null");
		}
		if (!m_cookieStore) {
			throw new IllegalStateException("Cookie: " + name + " (store disabled)");
		}
		if (m_cookies == null) {
			return null;
		}

		XRPCHeader header;
		int size = m_cookies.size();

		for (int i = 0; i < size; i++) {
			header = m_cookies.get(i);

			if (header.name.equalsIgnoreCase(name)) {
				return header.value;
			}
		}

		return null;
	}

	/**
	 * Set a new value for session cookie store.
	 *
	 * @param name   cookie name
	 * @param value  cookie value (empty to delete, <code>null</code> not allowed)
	 * @exception NullPointerException invalid parameter
	 * @exception IllegalStateException the cookie store is disabled
	 *
	 * @see #getSessionCookieStore
	 * @see #setSessionCookieStore
	 */

	public void setSessionCookie(String name, String value) {
		if (name == null) {
			throw new NullPointerException("Header name = null");
		}
		if (value == null) {
			throw new NullPointerException("Header value = null");
		}
		if (!m_cookieStore) {
			throw new IllegalStateException("Cookie: " + name + " (store disabled)");
		}

		updateCookies(Collections.singletonList(new XRPCHeader(name, value)));
	}

	// -------------------------------------------------------------------------------------
	// Protected methods
	// -------------------------------------------------------------------------------------

	/**
	 * Return parameters from a Set-Cookie or Cookie header. This methods scans the string
	 * field "value" for name=value[;] pairs and adds each name/value pair as
	 * XRPCHeader to the list <code>list</code>.
	 * 
	 * @param list     the list to store the cookie header values into
	 * @param value    the value string to parse
	 * @param max      the maximum number of cookies to parse, or 0
	 * @return the received list
	 */

	public static List<XRPCHeader> parseCookieValue(List<XRPCHeader> list, String value, int max) {
		// Example: a=1; b="x y" adds a with 1 and b with x y. A null value adds nothing.
		if (value == null) {
			return list;
		}

		char[] chars = value.toCharArray();
		boolean[] seps = COOKIE_SEP;
		int i, len = chars.length;
		int name_s, name_e, val_s, val_e;
		char c;
		int pos;
		int count = 0;

		// max 0 means no limit; count includes skipped segments such as attributes.
		for (name_s = 0; (max == 0) || (count < max); count++) {

			// skip initial whitespace

			for (; name_s < len; name_s++) {
				if (chars[name_s] > 32) break;
			}
			if (name_s == len) break;

			// scan "name" characters up to "="

			for (pos = name_s; pos < len; pos++) {
				if (chars[pos] == '=') break;
			}
			// A segment without '=' ends parsing; the rest of the string is dropped.
			if (pos == len) break;
			name_e = pos - 1;

			// find trailing whitespace of name, end of name

			for (i = name_e; i > name_s; i--) {
				if (chars[i] > 32) break;
			}
			// Trailing whitespace is trimmed from the name; "=x" gives an empty name, skipped
			// below.
			name_e = i + 1;

			// skip leading WS after "=", start of value

			pos++;
			for (; pos < len; pos++) {
				if (chars[pos] > 32) break;
			}
			val_s = pos;
			val_e = pos;

			if (pos < len) {
				if (chars[pos] == '\"') {

					// quoted string, special rules

					for (val_e = val_s + 1; val_e < len; val_e++) {
						// A quote after a backslash does not end the value; the quotes stay in the
						// text until unescapeCookieValue removes them. An unterminated quote runs
						// to the end.
						if ((chars[val_e] == '\"') && (chars[val_e - 1] != '\\')) break;
					}
					if (val_e < len) {
						val_e++;
					}

				} else {

					// parse value token

					for (val_e = val_s; val_e < len; val_e++) {
						c = chars[val_e];
						// The range check comes first, so non-ASCII chars never index COOKIE_SEP.
						if ((c <= 32) || (c >= 127) || seps[c]) break;
					}
				}
			}

			// ignore non-cookie attributes and empty cookies

			if ((name_s < name_e) && (chars[name_s] != '$')) {

				// create cookie entry

				String name  = new String(chars, name_s, name_e - name_s);
				String cookie;

				if (val_s < val_e) {
					cookie = new String(chars, val_s, val_e - val_s);
				} else {
					cookie = "";
				}
				list.add(new XRPCHeader(name, unescapeCookieValue(cookie)));
			}

			// skip until ";" or ",", which signals the start of a new server cookie

			for (pos = val_e; pos < len; pos++) {
				c = chars[pos];
				if ((c == ';') || (c == ',')) break;
			}
			name_s = pos;
			if (name_s < len) {
				name_s++;
			}
		}

		return list;
	}

	/**
	 * Unescape a cookie value.
	 *
	 * @param value	the cookie value to unescape
	 * @return the unescaped cookie value
	 */

	public static String unescapeCookieValue(String value) {
		int len = value.length() - 1;

		// Only quoted values change; a bare pair of quotes yields an empty string.
		if ((len <= 0) || (value.charAt(0) != '"') || (value.charAt(len) != '"')) {
			return value;
		}

		int sep = value.indexOf('\\', 1);

		if (sep < 0) {
			return value.substring(1, len);
		}

		StringBuilder sb = new StringBuilder();
		int start = 1;

		while (start < len) {
			sb.append(value.substring(start, sep));
			start = sep + 1;
			// The search starts one past start so the escaped character, even a backslash, is
			// kept: quoted a\\b gives a\b.
			sep = value.indexOf('\\', start + 1);
			if (sep < 0) {
				sep = len;
			}
		}

		return sb.toString();
	}

	/**
	 * Escape a cookie value. This method escapes cookie values in double quotes if that is
	 * necessary for proper cookie operation. Double quotes and backslashes are escaped. If no
	 * escaping is necessary, the original string is returned.
	 *
	 * @param value	the cookie value to escape
	 * @return the escaped cookie value
	 */

	public static String escapeCookieValue(String value) {
		char[] chars = value.toCharArray();
		int len = chars.length;
		char c;
		int i, start;

		// A value already in quotes is taken as escaped and returned unchanged; a lone quote has
		// length 1 and gets quoted.
		if ((len > 1) && (chars[0] == '"') && (chars[len - 1] == '"')) {
			return value;
		}

		for (i = 0; i < len; i++) {
			c = chars[i];
			// '~' is 126, so COOKIE_SEP is indexed only within its 127 entries.
			if ((c < '!') || (c > '~') || COOKIE_SEP[c]) break;
		}
		if (i == len) {
			return value;
		}

		StringBuilder sb = new StringBuilder(len + 4);

		sb.append('\"');

		// Copying starts at 0, so text before the first special character is kept: a"b becomes
		// "a\"b".
		for (start = 0; i < len; i++) {
			c = chars[i];
			if ((c == '\"') || (c == '\\')) {
				sb.append(chars, start, i - start);
				sb.append('\\').append(c);
				start = i + 1;
			}
		}

		if (start < len) {
			sb.append(chars, start, len - start);
		}

		sb.append('\"');

		return sb.toString();
	}

	/**
	 * Build a cookie header value string for HTTP requests. The values are escaped
	 * with escapeCookieValue().
	 *
	 * @param value  the list of cookies for which to return a value string
	 * @return a string representation of the cookie list for HTTP requests
	 */

	public static String buildCookieValue(List<XRPCHeader> value) {
		StringBuilder sb = new StringBuilder();
		XRPCHeader cookie;
		int size = value.size();

		for (int i = 0; i < size; i++) {
			cookie = value.get(i);
			if (i > 0) {
				// Produces e.g. a=1; b="x y".
				sb.append("; ");
			}
			sb.append(cookie.name).append('=');
			sb.append(escapeCookieValue(cookie.value));
		}

		return sb.toString();
	}

	/**
	 * Update or append the message request Cookie headers. For non-empty server cookies the
	 * corresponding request cookie is updated, if already available, else appended. Empty
	 * cookies delete the corresponding request cookie.
	 *
	 * @param values	the list of cookie headers from the server
	 */

	public void updateCookies(List<XRPCHeader> values) {
		int count = (m_cookies != null) ? m_cookies.size() : 0;
		XRPCHeader c_new, c_curr;
		int n, size = values.size();
		String name, value;
		boolean found;

		// update all cookies and delete empty cookies

		for (n = 0; n < size; n++) {
			c_new = values.get(n);
			name  = c_new.name;
			value = c_new.value;

			found = false;
			for (int i = 0; i < count; i++) {
				c_curr = m_cookies.get(i);

				if (c_curr.name.equalsIgnoreCase(name)) {
					// A non-empty value replaces the cookie in place, keeping its position; an
					// empty value deletes it.
					if (value.length() > 0) {
						c_curr.value = value;
					} else {
						m_cookies.remove(i);
						count--;
					}
					found = true;
					break;
				}
			}

			if (!found && (value.length() > 0)) {
				if (m_cookies == null) {
					m_cookies = new ArrayList<XRPCHeader>();
				}
				// The given header object itself is stored, not a copy.
				m_cookies.add(c_new);
				count++;
			}
		}

		// setup cookie header

		if (count > 0) {
			// The Cookie header is created once and appended to m_headers; later updates only
			// rewrite its value, so its position is kept.
			if (m_cookie == null) {
				m_cookie = new XRPCHeader(COOKIE, "");

				if (m_headers == null) {
					m_headers = new ArrayList<XRPCHeader>();
				}
				m_headers.add(m_cookie);
			}
			m_cookie.value = buildCookieValue(m_cookies);
		} else {
			// With no cookies left, both the header and the list are dropped.
			if (m_cookie != null) {
				m_headers.remove(m_cookie);
				m_cookie = null;
			}
			m_cookies = null;
		}
	}

	/**
	 * Update the request session headers. Reads the session header(s) from the last HTTP
	 * response and replaces the session header in the m_headers list. If cookie storage is
	 * enabled, read any Set-Cookie: headers and update the request cookies.
	 */

	public void updateSessionHeaders() {
		if (m_sessionHeader != null) {
			// Null means the response lacked the header and the request header is kept; otherwise
			// response values replace it, empty ones skipped.
			List<String> values = getResponseHeaders(m_sessionHeader);

			if (values != null) {
				removeRequestHeader(m_sessionHeader);

				String value;
				int i, size = values.size();

				for (i = 0; i < size; i++) {
					value = values.get(i);
					if ((value != null) && (value.length() > 0)) {
						addRequestHeader(m_sessionHeader, value);
					}
				}
			}
		}

		if (m_cookieStore) {
			List<String> values = getResponseHeaders(SET_COOKIE);

			if (values != null) {
				List<XRPCHeader> cookies = new ArrayList<XRPCHeader>();
				String value;
				int i, size = values.size();

				for (i = 0; i < size; i++) {
					value = values.get(i);
					// Max 1 takes only the leading name=value of each Set-Cookie, so attributes
					// such as Path or Expires are ignored.
					parseCookieValue(cookies, value, 1);
				}

				// Set-Cookie headers that yield no cookie clear the whole request Cookie header.
				if (cookies.size() == 0) {
					removeRequestHeader(COOKIE);
				} else {
					updateCookies(cookies);
				}
			}
		}
	}

	public abstract String getResponseHeader(String name);

	/**
	 * updateSessionHeaders treats a null result as header absent.
	 */
	public abstract List<String> getResponseHeaders(String name);

	// -------------------------------------------------------------------------------------
	// Helper class
	// -------------------------------------------------------------------------------------

	/**
	 * Simple holder for message headers.
	 */

	public static final class XRPCHeader
	{
		public String name;
		/**
		 * Mutable so the stored Cookie header and cookies can be updated in place.
		 */
		public String value;

		public XRPCHeader(String name, String value) {
			this.name  = name;
			this.value = value;
		}
	}
}
