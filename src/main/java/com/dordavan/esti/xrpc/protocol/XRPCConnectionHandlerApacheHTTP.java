/*
 * Sends an XRPC request as an HTTP POST through a Commons HttpClient and returns the raw response
 * body stream for the caller to parse. The constructor fills in the connect, connection-manager
 * and socket timeouts that are still zero, and turns off the client's own cookie handling. Each
 * execute call builds a fresh PostMethod, adds the inherited stored request headers, then the
 * content type, accept and agent headers, and streams the body through a one-shot entity adapter.
 * Only a 200 response becomes the current method, which the response-header getters read; every
 * failure is mapped to one of the XRPC exception types.
 */
package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 * XRPCConnectionHandlerApacheHTTP is an XRPCConnectionHandler which uses the
 * Apache <code>org.apache.commons.httpclient.HttpClient</code> API to send
 * the request.<p>
 *
 * This implementation only supports <code>POST</code>.
 *
 * @see XRPCConnectionHandler
 * @see com.dordavan.esti.xrpc.protocol.XRPCClient
 * @see com.dordavan.esti.xrpc.protocol.XRPCRequest
 * @see com.dordavan.esti.xrpc.protocol.XRPCCall
 */
public class XRPCConnectionHandlerApacheHTTP
    extends XRPCRequestHeaderHandler implements XRPCConnectionHandler
{
    public static final int HTTP_OK = 200;
    /**
     * Built once from the running JVM's java.version property, and sent only when no stored header
     * is named User-Agent in any letter case.
     */
    public static final String USER_AGENT = "Apache XRPC/4.1 (Java/" +
                                              System.getProperty("java.version") + ")";

    /**
     * Server URL, if one has been set.
     *
     * @see #getServerURL
     */
    protected String                m_serverURL;

    /**
     * The current HTTP client to send connection.
     */
    protected HttpClient            m_client;

    /**
     * The method of the last successful request, used to read the response
     * headers.
     */
    protected PostMethod            m_conn;

    /**
     * Default constructor. Creates new HttpClient.
     *
     */
    public XRPCConnectionHandlerApacheHTTP()
    {
        this(new HttpClient());
    }

    public XRPCConnectionHandlerApacheHTTP ( String url )
        throws MalformedURLException
    {
        this(new HttpClient());
        setServerURL(url);
    }

    /**
     * Constructor with HTTP client.
     *
     * @param client The http client.
     * @throws NullPointerException if client is <code>null</code>.
     */
    public XRPCConnectionHandlerApacheHTTP ( HttpClient client )
    {
        if ( client == null ) {
            throw new NullPointerException("HttpClient = null");
        }

        HttpClientParams conf = client.getParams();
        
        // Zero is treated as unset, so each timeout here is filled with the interface default only
        // while it is still zero, and values already configured on a passed-in client are kept.
        // For example, a socket timeout of 0 becomes 300000 ms, so an explicit 0 cannot survive
        // construction.
        if ( conf.getConnectionManagerTimeout() == 0 ) {
            conf.setConnectionManagerTimeout((long) DEFAULT_CONNECT_TIMEOUT);
        }
        if ( conf.getIntParameter("http.connection.timeout", 0) == 0 ) {
            conf.setIntParameter ( "http.connection.timeout",
                                           DEFAULT_CONNECT_TIMEOUT
                                         );
        }
        if ( conf.getIntParameter("http.socket.timeout", 0) == 0 ) {
            conf.setIntParameter ( "http.socket.timeout",
                                           DEFAULT_READ_TIMEOUT
                                         );
        }
        // Stops HttpClient from handling cookies itself, so cookies do not travel implicitly
        // between requests through the client.
        conf.setCookiePolicy("ignoreCookies");

        m_client = client;
    }

    public HttpClient getClient()
    {
        return m_client;
    }

    @Override
    public String getServerURL()
    {
        return m_serverURL;
    }

    @Override
    public void setServerURL ( String url )
        throws MalformedURLException
    {
        // The URL object is built only to validate the string: a malformed value throws before the
        // field is assigned, so the previous server URL stays in place.
        new URL(url);
        m_serverURL = url;
    }

    @Override
    public int getConnectTimeout()
    {
        // Reads the same parameter the constructor and setter write, or returns 0 if it is absent.
        return m_client.getParams().getIntParameter
            ( "http.connection.timeout", 0 );
    }

    @Override
    public void setConnectTimeout ( int timeout )
    {
        // Negative values are rejected, while 0 is accepted and stored as given.
        if ( timeout < 0 ) {
            throw new IllegalArgumentException
                ("Invalid connect timeout: " + timeout);
        }
        m_client.getParams().setIntParameter
                 ( "http.connection.timeout", timeout
                 );
    }

    @Override
    public int getReadTimeout()
    {
        return m_client.getParams().getIntParameter
                            ( "http.socket.timeout", 0 );
    }

    @Override
    public void setReadTimeout ( int timeout )
    {
        if ( timeout < 0 ) {
            throw new IllegalArgumentException
                ("Invalid read timeout: " + timeout);
        }
        m_client.getParams().setIntParameter
                 ( "http.socket.timeout", timeout
                 );
    }

    // RequestEntity must always be streaming for this implementation.
    @Override
    public boolean getRequestStreaming()
    {
        // The entity adapter always streams, so this always reports true and the setter below
        // ignores its argument.
        return true;
    }

    @Override
    public void setRequestStreaming ( boolean mode )
    {
    }

    @Override
    public String getResponseHeader ( String name )
    {
        Header[] headers;

        if ( name == null ) {
            throw new NullPointerException("Header name = null");
        }
        // m_conn is assigned only after a 200 response, so these getters throw until the first
        // successful execute. After a later failed call, they still answer from the last
        // successful response.
        if ( m_conn == null ) {
            throw new IllegalStateException("Connection is not active");
        }
        if ( (headers = m_conn.getResponseHeaders(name)) == null ) {
            return null;
        }
        int size = headers.length;
        if ( size == 0 ) {
            return null;
        } else {
            // When a header repeats, the last value wins: with two Content-Type headers, the
            // second one is returned.
            return headers[size - 1].getValue();
        }
    }

    @Override
    public List<String> getResponseHeaders ( String name )
    {
        Header[] headers;

        if ( name == null ) {
            throw new NullPointerException("Header name = null");
        }
        if ( m_conn == null ) {
            throw new IllegalStateException("Connection is not active");
        }
        if ( (headers = m_conn.getResponseHeaders(name)) == null ) {
            return null;
        }

        int size = headers.length;
        if ( size == 0 ) {
            // An empty array gives null rather than an empty list, which matches the single-value
            // getter.
            return null;
        } else {
            ArrayList<String> values = new ArrayList<String>(size);
            for ( int i = 0; i < size; i++ ) {
                values.add(headers[i].getValue());
            }
            return values;
        }
    }

    @Override
    public InputStream execute ( XRPCRequest request )
        throws XRPCConnectException,
               XRPCProtocolException,
               XRPCResponseException,
               XRPCTimeoutException,
               IOException
    {
        PostMethod post;
        int http_status;
        String stype;
        boolean set_ua = true;

        // Must run before the POST is built, because it yields the content type for the header set
        // below.
        stype = request.prepareOutputMessage();

        post = new PostMethod(m_serverURL);

        // set other request headers first, caller can override this.
        if ( m_headers != null ) {
            for ( int i = 0, size2 = m_headers.size(); i < size2; i++ ) {
                XRPCHeader rh = m_headers.get(i);
                // Any stored User-Agent, matched without regard to case, suppresses the default
                // agent string.
                if ( rh.name.equalsIgnoreCase("User-Agent") ) {
                    set_ua = false;
                }
                post.addRequestHeader(rh.name, rh.value);
            }
        }
        
        // setRequestHeader replaces same-named headers, so stored Content-Type or Accept values
        // are overridden here; only a stored User-Agent is kept.
        post.setRequestHeader ( "Content-Type", stype );
        post.setRequestHeader ( "Accept", "multipart/related, text/*" );
        if ( set_ua ) {
            post.setRequestHeader ( "User-Agent", USER_AGENT );
        }

        post.setRequestEntity(new XRPCRequestEntity(request));

        InputStream ris = null;

        try {
            try {
                http_status = m_client.executeMethod (post);
                // A non-200 status is thrown with its code and status text, and m_conn keeps the
                // previous successful method.
                if ( http_status != HTTP_OK ) {
                    throw new XRPCResponseException
                                  ( http_status,
                                    "HTTP " +
                                    http_status + " " + post.getStatusText()
                                  );
                } else {
                    // The method is kept only on success, so the session headers and response
                    // getters reflect the last 200 reply.
                    m_conn = post;
                    // only update the session headers if the call was
                    // successful - else leave it unchanged.
                    updateSessionHeaders();
                }
            }
                        catch ( ConnectException ce ) {
                // Connection-level failures all become XRPCConnectException with the server URL in
                // the message, which the client reports with its connect error code.
                throw new XRPCConnectException
                                  ( "Failed to connect: " +
                                    m_serverURL + " (" + ce.getMessage() + ")",
                                    ce
                                  );
            }
                  catch ( NoRouteToHostException re ) {
                throw new XRPCConnectException
                                  ( "Failed to connect: " +
                                    m_serverURL + " (" + re.getMessage() + ")",
                                    re
                                  );
            }
                  catch ( ConnectTimeoutException cte ) {
                throw new XRPCConnectException
                                  ( "Failed to connect: " +
                                    m_serverURL + " (" + cte.getMessage() + ")",
                                    cte
                                  );
            }
                  catch ( SocketTimeoutException te ) {
                // A read timeout maps to XRPCTimeoutException, which the client reports as a
                // timeout rather than a connect failure.
                throw new XRPCTimeoutException
                                  ( "Failed to get HTTP response: " +
                                    te.getMessage(),
                                    te
                                  );
            }
                  catch ( HttpException pe ) {
                // The entity's writeRequest wraps an XRPCProtocolException in an HttpException.
                // Unwrapping it here lets the client report a request error instead of a response
                // error.
                Throwable cause = pe.getCause();
                if ( cause instanceof XRPCProtocolException ) {
                    throw (XRPCProtocolException) cause;
                } else {
                    throw new XRPCResponseException
                                  ( "Failed to get HTTP response: " +
                                    pe.getMessage(),
                                    pe
                                  );
                }
            }

            try {
                ris = post.getResponseBodyAsStream();
            }
                        catch ( Exception e ) {
                throw new XRPCResponseException
                                  ( "Failed to get response stream: " +
                                    e.getMessage(),
                                    e
                                  );
            }
            if ( ris == null ) {
                throw new XRPCResponseException
                                  ( "Failed to get response stream (null)"
                                  );
            }
        } finally {
            // A null stream here means an exception is propagating, so the connection is released.
            // On success, the returned stream holds the connection until the caller closes it.
            if ( ris == null ) {
                post.releaseConnection();
            }
        }
        return ris;
    }

    /**
     * Adapter for XRPCRequests, which streams the request's output stream
     * to the server.
     */
    private static final class XRPCRequestEntity implements RequestEntity
    {
        private XRPCRequest m_request;

        public XRPCRequestEntity ( XRPCRequest request )
        {
            m_request = request;
        }

        // the request is streamed once and cannot be written again.
        public boolean isRepeatable()
        {
            // The body is produced once from the request, so HttpClient cannot resend it on a
            // retry.
            return false;
        }

        public void writeRequest ( OutputStream out )
            throws IOException
        {
            try {
                m_request.writeRequest(out);
            }
                        catch ( XRPCProtocolException e ) {
                throw new HttpException
                                  ( "Failed to write request: " + e.getMessage(),
                                    e
                                  );
            }
        }

        public long getContentLength()
        {
            // A length of -1 tells HttpClient the size is unknown, so the body is sent without a
            // fixed Content-Length.
            return -1;      // unknown
        }

        public String getContentType()
        {
            // Null because execute already sets the Content-Type header from prepareOutputMessage.
            return null;    // we already built header.
        }
    }
}
