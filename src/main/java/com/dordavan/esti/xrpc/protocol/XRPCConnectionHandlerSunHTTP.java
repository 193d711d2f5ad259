package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of XRPC HTTP connection handler
 * based on Sun HTTP client.<P>
 * The handler is a lightweight HTTP sender which
 * opens a dedicated HTTP connection for every XRPC request.
 */
public class XRPCConnectionHandlerSunHTTP extends XRPCRequestHeaderHandler implements XRPCConnectionHandler {

  /**
   * The default User-Agent header value.
   */
  public static final String USER_AGENT = "Sun XRPC/4.1 (Java/" + System.getProperty("java.version") + ')';

  /**
   * The current server URL (assigned)
   */
  private String m_serverURL;

  /**
   * The current URL (parsed from the server URL)
   */
  private URL m_url;

  /**
   * Current HTTP connection timeout in milliseconds
   */
  private int m_connectTimeout;

  /**
   * Current HTTP response timeout in milliseconds
   */
  private int m_readTimeout;

  /**
   * Current HTTP connection
   */
  private HttpURLConnection m_conn;

  /**
   * HTTP request streaming mode
   */
  private boolean m_streaming;

  /**
   * Creates an XRPC HTTP connection handler.
   */
  public XRPCConnectionHandlerSunHTTP() {

    // Defaults are 20000 ms (20 s) to connect and 300000 ms (5 min) to wait for response data.
    m_connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    m_readTimeout = DEFAULT_READ_TIMEOUT;
  }

  /**
   * Creates an XRPC connection handler for the specified server URL.
   * @param url the URL of the XRPC server
   * @throws MalformedURLException if the URL format is invalid
   */
  public XRPCConnectionHandlerSunHTTP(String url) throws MalformedURLException {

    this();
    setServerURL(url);
  }

  @Override
  public String getServerURL() {

    return m_serverURL;
  }

  @Override
  public void setServerURL(String url) throws MalformedURLException {

    // The URL is parsed before either field is assigned, so a malformed URL leaves the previous
    // one in effect.
    m_url = new URL(url);
    m_serverURL = url;
  }

  @Override
  public int getConnectTimeout() {

    return m_connectTimeout;
  }

  @Override
  public void setConnectTimeout(int timeout) {

    // Zero is accepted; HttpURLConnection treats a zero timeout as waiting indefinitely.
    if (timeout < 0) {
      throw new IllegalArgumentException("Invalid connect timeout: " + timeout);
    }
    m_connectTimeout = timeout;
  }

  @Override
  public int getReadTimeout() {

    return m_readTimeout;
  }

  @Override
  public void setReadTimeout(int timeout) {

    // Same rule as the connect timeout: negative values are rejected, and zero means no limit.
    if (timeout < 0) {
      throw new IllegalArgumentException("Invalid read timeout: " + timeout);
    }
    m_readTimeout = timeout;
  }

  @Override
  public boolean getRequestStreaming() {

    return m_streaming;
  }

  @Override
  public void setRequestStreaming(boolean mode) {

    m_streaming = mode;
  }

  @Override
  public String getResponseHeader(String name) {

    if (name == null) {
      throw new NullPointerException("Header name = null");
    }

    // m_conn is set only after a request returned status 200, so headers always come from the last
    // successful execute.
    if (m_conn == null) {
      throw new IllegalStateException("Connection is not active");
    }

    return m_conn.getHeaderField(name);
  }

  @Override
  public List<String> getResponseHeaders(String name) {

    if (name == null) {
      throw new NullPointerException("Header name = null");
    }

    if (m_conn == null) {
      throw new IllegalStateException("Connection is not active");
    }

    // Stays null when no header matches, so callers get null rather than an empty list.
    ArrayList<String> values = null;
    String key;
    // HttpURLConnection may report index 0 with a null key for the status line, so a null key
    // there is skipped. A null key at any later index ends the list.
    for (int i=0; ; i++) {
      key = m_conn.getHeaderFieldKey(i);
      if (key == null) {
        if (i > 0) break;
        continue;
      }
      // Header names compare case-insensitively, as HTTP defines them.
      if (key.equalsIgnoreCase(name)) {
        if (values == null) values = new ArrayList<String>();
        values.add(m_conn.getHeaderField(i));
      }
    }
    return values;
  }

  /**
   * {@inheritDoc}
   * If the request streaming mode was specified, or the
   * {@link XRPCRequest#getOutputMessage XRPCRequest}
   * object has an output message, this method enables
   * the chunked streaming mode of the HTTP connection.
   */
  @Override
  public InputStream execute(XRPCRequest request) throws XRPCConnectException, XRPCProtocolException, XRPCResponseException, XRPCTimeoutException, IOException {

    // Prepare request data, create the HTTP connection, set headers

    String type = request.prepareOutputMessage();
    HttpURLConnection conn;
    boolean set_ua = true;
    // Everything up to connect() is covered, so any setup or connection failure surfaces as
    // XRPCConnectException.
    try {
      conn = (HttpURLConnection) m_url.openConnection();
      // Output must be enabled before the request body stream can be obtained.
      conn.setDoOutput(true);
      conn.setConnectTimeout(m_connectTimeout);
      conn.setReadTimeout(m_readTimeout);
      // A chunk size of 0 selects the connection's default chunk length; the body is sent as
      // written, without a Content-Length header.
      if (m_streaming || request.getOutputMessage() != null) {
        conn.setChunkedStreamingMode(0);
      }

      if (m_headers != null) {
        int size = m_headers.size();
        XRPCHeader header;
        for (int i=0; i < size; i++) {
          header = m_headers.get(i);
          // A caller-supplied User-Agent suppresses the default one set below.
          if (header.name.equalsIgnoreCase("User-Agent")) set_ua = false;
          // addRequestProperty keeps repeated names as separate values.
          conn.addRequestProperty(header.name, header.value);
        }
      }
      // These are set after the custom headers, so they replace any same-named values supplied by
      // the caller.
      conn.setRequestProperty("Content-Type", type);
      conn.setRequestProperty("Accept", "multipart/related, text/*");
      if (set_ua) conn.setRequestProperty("User-Agent", USER_AGENT);

      conn.connect();
    }
    catch (IOException e) {
      throw new XRPCConnectException("Failed to connect: " + m_serverURL + " (" + e.getMessage() + ')', e);
    }

    // Send the prepared request data

    OutputStream out = conn.getOutputStream();
    // The stream is closed even when writing fails. An IOException from opening or closing it
    // propagates unwrapped.
    try {
      request.writeRequest(out);
    }
    finally {
      out.close();
    }

    // Retrieve the response; any status other than 200 is an error

    InputStream response;
    // The timeout catch must come before the IOException catch, because SocketTimeoutException is
    // a subclass and would otherwise be unreachable.
    try {
      // A non-200 status fails here, before m_conn changes.
      int code = conn.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new XRPCResponseException(code, "HTTP " + code + ' ' + conn.getResponseMessage());
      }
      // The connection is recorded only for a 200 response, and before updateSessionHeaders runs.
      m_conn = conn;
      updateSessionHeaders();
      response = null;
    }
    catch (SocketTimeoutException te) {
      throw new XRPCTimeoutException("Failed to get HTTP response: " + te.getMessage(), te);
    }
    catch (IOException e) {
      throw new XRPCResponseException("Failed to get HTTP response: " + e.getMessage(), e);
    }

    try {
      response = conn.getInputStream();
    }
    catch (Exception e) {
      throw new XRPCResponseException("Failed to get response stream: " + e.getMessage(), e);
    }

    // A null stream is reported as a response error rather than returned to the caller.
    if (response == null) {
      throw new XRPCResponseException("Failed to get response stream");
    }
    return response;
  }

}
