package com.dordavan.esti.xrpc.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;

/**
 * XRPCConnectionHandler is responsible for sending XML requests and returning
 * the input stream to the response data.  It is used for out-bound XRPC
 * connections via <code>XRPCClient</code>.<p>
 *
 * Implementations send the request and return the response stream rather
 * than parse it; the client parses the response using
 * {@link XRPCRequest#parseResponse}, with the content type obtained from
 * the response headers.
 *
 * @see XRPCClient
 * @see XRPCRequest
 * @see XRPCCall
 */
public interface XRPCConnectionHandler
{
    /**
     * The connect timeout is in milliseconds: 20000 is 20 s. XRPCConnectionHandlerApacheHTTP
     * applies it when the HttpClient it is given has no connect or connection-manager timeout set,
     * that is, when the value is 0.
     */
    int DEFAULT_CONNECT_TIMEOUT = 20000;
    /**
     * The read timeout is in milliseconds: 300000 is 5 minutes. Like the connect timeout, it
     * replaces only a value of 0, which HttpClient treats as waiting without limit. When it
     * expires, the handler throws XRPCTimeoutException.
     */
    int DEFAULT_READ_TIMEOUT = 300000;

    /**
     * Get the server's URL, which is also an identifier for this
     * connection.
     *
     * @return The defined server URL, or <code>null</code> if not set.
     */
    public String getServerURL();

    /**
     * Set the server's URL.  This method can be called by the client to switch
     * between servers.
     *
     * @param url The non-null URL of the server.
     * @throws MalformedURLException If the URL is invalid.
     */
    public void setServerURL ( String url )
                                   throws MalformedURLException;

    /**
     * Get the configured connect timeout.
     *
     * @return The connect timeout in ms, or <code>0</code>.
     * @see #setConnectTimeout
     */
    public int getConnectTimeout();

    /**
     * Set the connect timeout.
     *
     * @param timeout The non-negative connect timeout in ms.
     * @see #getConnectTimeout
     */
    public void setConnectTimeout ( int timeout );

    /**
     * Get the configured read timeout.  If the connected server does not
     * respond within this timeout, the implementation should fail the request.
     *
     * @return The read timeout in ms, or <code>0</code>.
     * @see #setReadTimeout
     */
    public int getReadTimeout();

    /**
     * Set the read timeout for the handler.
     *
     * @param timeout The non-negative read timeout in ms.
     * @see #getReadTimeout
     */
    public void setReadTimeout ( int timeout );

    /**
     * Get the request streaming mode.  If <code>true</code>, the request is
     * streamed to the server rather than internally buffered.
     *
     * @return <code>true</code> if stream mode is enabled.
     * @see #setRequestStreaming
     */
    public boolean getRequestStreaming();

    /**
     * Set the request streaming mode.  If <code>true</code>, the request is
     * streamed to the server rather than internally buffered.
     *
     * @param mode The stream mode.
     * @see #getRequestStreaming
     */
    public void setRequestStreaming ( boolean mode );

    /**
     * Get the value of an HTTP request header field.
     *
     * @param name The non-null header name.
     * @return The header's value.
     */
    public String getRequestHeader ( String name );

    /**
     * Get all values of an HTTP request header field.
     *
     * @param name The non-null header name.
     * @return A <code>List</code> of values, or <code>null</code>.
     */
    public List<String> getRequestHeaders ( String name );

    /**
     * Append to the list of values of an HTTP request header field.
     *
     * @param name The non-null header name.
     * @param value The non-null header value.
     */
    public void addRequestHeader ( String name, String value );

    /**
     * Set the values of an HTTP request header field, clearing any
     * previously existing header values.
     *
     * @param name The non-null header name.
     * @param value The non-null header value.
     */
    public void setRequestHeader ( String name, String value );

    /**
     * Remove the header from the list of sent headers.
     *
     * @param name The non-null header name.
     * @return <code>true</code> if a header was removed.
     */
    public boolean removeRequestHeader ( String name );

    /**
     * Clear all request headers.
     */
    public void clearRequestHeaders();

    /**
     * Get the value of an HTTP response header field.
     *
     * @param name The non-null header name.
     * @return The header's value.
     */
    public String getResponseHeader ( String name );

    /**
     * Get all values of an HTTP response header field.
     *
     * @param name The non-null header name.
     * @return A <code>List</code> of values.
     */
    public List<String> getResponseHeaders ( String name );

    /**
     * Get the name of the header used to store the session ID. The name, and
     * its use, is specific to implementations of this interface.
     *
     * @return The session header name.
     * @see #setSessionHeaderName
     */
    public String getSessionHeaderName();

    /**
     * Set the name of the header used to store the session ID.  Underlying
     * implementations may support cookies or other mechanisms for this
     * value.
     *
     * @param name The header name.
     * @see #getSessionHeaderName
     */
    public void setSessionHeaderName ( String name );

    /**
     * Get the status of the session cookie store.  If <code>true</code>,
     * incoming "Set-Cookie" headers will be automatically handled by the
     * cookie handler.
     *
     * @return The status of the cookie handler.
     * @see #setSessionCookieStore
     */
    public boolean getSessionCookieStore();

    /**
     * Set the session cookie store status.  If <code>true</code>, incoming
     * "Set-Cookie" headers will be automatically handled by the cookie
     * handler.
     *
     * @param enabled The status of the cookie handler.
     * @see #getSessionCookieStore
     */
    public void setSessionCookieStore ( boolean enabled );

    /**
     * Get the cookie value from the internal cookie handler.
     *
     * @param name The non-null cookie name.
     * @return The cookie value or <code>null</code>.
     */
    public String getSessionCookie ( String name );

    /**
     * Set the cookie into the internal cookie handler.
     *
     * @param name The non-null cookie name.
     * @param value The cookie value.
     * @see #getSessionCookie
     */
    public void setSessionCookie ( String name, String value );

    /**
     * Open a connection to the XRPC server and send the request.  This
     * method shall return an input stream of the response, rather than
     * parse the response itself; the response is parsed with
     * <code>XRPCRequest#parseResponse</code>.<br>
     *
     * When communication or protocol errors occur, implementations should
     * throw the relevant exception.
     *
     * @param request The request to send.
     * @return The response's input stream.
     *
     * @throws IOException If a general I/O exception occurs.
     * @throws XRPCConnectException If the connection to the server failed.
     * @throws XRPCProtocolException If the request could not be written.
     * @throws XRPCResponseException If server returned an invalid response.
     * @throws XRPCTimeoutException If a timeout occurred reading the reply.
     */
    public InputStream execute ( XRPCRequest request )
                                     throws XRPCConnectException,
                                            XRPCProtocolException,
                                            XRPCResponseException,
                                            XRPCTimeoutException,
                                            IOException;
}
