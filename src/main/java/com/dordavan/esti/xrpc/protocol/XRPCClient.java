package com.dordavan.esti.xrpc.protocol;

import com.dordavan.esti.types.SourceFormat;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * XRPCClient is the top-level API for invoking remote procedure calls.  It
 * accepts a list of <code>XRPCCall</code>s for submission to the server.
 *
 * @see XRPCCall
 * @see XRPCRequest
 * @see XRPCConnectionHandler
 */
public class XRPCClient
{
    /**
     * Logger names derive from the class name. For example, LOG_ID_XML is
     * "com.dordavan.esti.xrpc.protocol.XRPCClient.XML".
     */
    private static final String LOG_ID = XRPCClient.class.getName();
    public static final String LOG_ID_XML  = LOG_ID + ".XML";
    /**
     * The names ending in "." are prefixes for setLoggerID. With id "a", the XML logger is
     * LOG_ID_XML + ".a".
     */
    private static final String LOG_ID_XML_S = LOG_ID_XML + '.';
    public static final String LOG_ID_MIME = LOG_ID + ".MIME";
    private static final String LOG_ID_MIME_S = LOG_ID_MIME + '.';
    public static final String LOG_ID_WIRE = LOG_ID + ".WIRE";
    private static final String LOG_ID_WIRE_S = LOG_ID_WIRE + '.';
    private static final Log XML_LOGGER = LogFactory.getLog(LOG_ID_XML);
    private static final Log MIME_LOGGER = LogFactory.getLog(LOG_ID_MIME);
    private static final Log WIRE_LOGGER = LogFactory.getLog(LOG_ID_WIRE);

    /**
     * Default error codes all share the "Client." prefix. For example, CONNECT_ERROR is
     * "Client.connectError".
     */
    private static final String CLIENT            = "Client.";
    public static final String INTERNAL_ERROR     = CLIENT + "internalError";
    public static final String CONNECT_ERROR      = CLIENT + "connectError";
    public static final String REQUEST_ERROR      = CLIENT + "invalidRequest";
    public static final String RESPONSE_ERROR     = CLIENT + "invalidResponse";
    public static final String TIMEOUT_ERROR      = CLIENT + "responseTimeout";

    /**
     * This is the default limit passed to XRPCRequest.resetXMLValueBuffer after every send;
     * setMaxXMLValueBufferSize overrides it per client.
     */
    private static final int MAX_XML_BUFFER_SIZE = 16384;

    /**
     * This factory is shared by all clients. It is read only when a client is constructed without
     * a handler, so replacing it never changes existing clients.
     */
    protected static XRPCConnectionHandlerFactory s_connectionFactory =
        new XRPCConnectionHandlerFactorySunHTTP ();

    public static XRPCConnectionHandlerFactory getConnectionHandlerFactory()
    {
        return s_connectionFactory;
    }

    /**
     * This affects only clients created afterwards. A null factory is rejected so the no-handler
     * constructors can always create a handler.
     */
    public static void setConnectionHandlerFactory
        ( XRPCConnectionHandlerFactory factory )
    {
        if ( factory == null ) {
            throw new NullPointerException("XRPCConnectionHandlerFactory = null");
        }
        s_connectionFactory = factory;
    }

    /**
     * These per-client error codes are never null: each setter falls back to the default when
     * given null.
     */
    private String              m_internalError = INTERNAL_ERROR;
    private String              m_connectError = CONNECT_ERROR;
    private String              m_requestError = REQUEST_ERROR;
    private String              m_responseError = RESPONSE_ERROR;
    private String              m_timeoutError = TIMEOUT_ERROR;

    private XRPCConnectionHandler m_conn;
    private XRPCRequest           m_request;
    private int                 m_maxXMLBufferSize;

    private XRPCParserProvider    m_provider;
    private XRPCCall              m_initCall;
    private Throwable           m_causeError;
    /**
     * This stays null until setCalls is called. addCall and clearCalls then throw
     * NullPointerException, and invoke() fails with the request error code.
     */
    private List<XRPCCall>      m_list;
    /**
     * This is true while an invoke method runs; it is read and written under m_lock to reject
     * overlapping invocations.
     */
    private boolean             m_active;
    private Object              m_lock;
    private String              m_loggerID;

    /**
     * Request status is logged to this logger.  By default, this is the
     * logger named by <code>XRPCClient.LOG_ID_XML</code>.
     */
    protected Log               m_logger = XML_LOGGER;

    /**
     * Create a new client.  The connection handler is created by the
     * configured connection handler factory.
     *
     * @see #setConnectionHandlerFactory
     */
    public XRPCClient()
    {
        // The handler comes from whatever factory is configured at this moment.
        this(s_connectionFactory.createHandler());
    }

    /**
     * Create a new client with the specified server URL.
     *
     * @param url The URL of the server.
     * @throws MalformedURLException if the URL is invalid.
     * @see #getURL
     * @see #setURL
     */
    public XRPCClient ( String url ) throws MalformedURLException
    {
        // The URL is applied after the handler exists. A MalformedURLException leaves no client
        // behind.
        this(s_connectionFactory.createHandler());
        m_conn.setServerURL(url);
    }

    /**
     * Create a new client with the specified connection handler.
     *
     * @param handler The <code>XRPCConnectionHandler</code> to use.
     * @throws NullPointerException if the parameter is <code>null</code>.
     * @see #getConnectionHandler
     * @see #setConnectionHandler
     */
    public XRPCClient ( XRPCConnectionHandler handler )
    {
        if ( handler == null ) {
            throw new NullPointerException("Invalid handler: null");
        }
        m_conn = handler;                 // connection handler.
        // The request starts with the class-level loggers; setLoggerID replaces them.
        m_request = new XRPCRequest
                            ( XML_LOGGER,
                              MIME_LOGGER,
                              WIRE_LOGGER,
                              null,
                              0
                            );
        m_maxXMLBufferSize = MAX_XML_BUFFER_SIZE; // max size to cache XML value
        m_provider = XRPCBase.PARSER_PROVIDER;    // parser provider
        m_lock = new Object();
    }

    /**
     * Get the server's URL.  This method is a convenience wrapper into the
     * configured connection handler, allowing clients to obtain the URL
     * without requiring a reference to the connection handler.
     *
     * @return The server URL, or <code>null</code> if not set.
     * @see XRPCConnectionHandler#getServerURL()
     * @see #getConnectionHandler
     * @see #setURL
     */
    public String getURL()
    {
        return m_conn.getServerURL();
    }

    /**
     * Set the server's URL.  This method is a convenience wrapper into the
     * configured connection handler, allowing clients to set the URL without
     * requiring a reference to the connection handler.
     *
     * @param url The URL of the server.
     * @see XRPCConnectionHandler#setServerURL
     * @see #getConnectionHandler
     * @see #getURL
     * @throws MalformedURLException if the URL is invalid.
     */
    public void setURL ( String url ) throws MalformedURLException
    {
        m_conn.setServerURL(url);
    }

    /**
     * Get the error code that is set in case of internal programming errors,
     * such as throwable exception or wrong parameter values.
     *
     * @return The error code.
     */
    public String getClientInternalErrorCode()
    {
        return m_internalError;
    }

    /**
     * Set the error code that is set in case of internal programming errors,
     * such as throwable exception or wrong parameter values.  The default is
     * <code>Client.internalError</code>.
     *
     * @param code The error code, or <code>null</code> for the default.
     */
    public void setClientInternalErrorCode ( String code )
    {
        m_internalError = code != null ? code : INTERNAL_ERROR;
    }

    /**
     * Get the error code that is set in case of IO errors creating the
     * connection.
     *
     * @return The error code.
     */
    public String getClientConnectErrorCode()
    {
        return m_connectError;
    }

    /**
     * Set the error code that is set in case of IO errors creating the
     * connection.  The default is <code>Client.connectError</code>.
     *
     * @param code The error code, or <code>null</code> for the default.
     */
    public void setClientConnectErrorCode ( String code )
    {
        m_connectError = code != null ? code : CONNECT_ERROR;
    }

    /**
     * Get the error code that is set when invalid requests are found.
     *
     * @return The error code.
     */
    public String getClientRequestErrorCode()
    {
        return m_requestError;
    }

    /**
     * Set the error code that is set when invalid requests are found. The
     * default is <code>Client.invalidRequest</code>.
     *
     * @param code The error code, or <code>null</code> for the default.
     */
    public void setClientRequestErrorCode ( String code )
    {
        m_requestError = code != null ? code : REQUEST_ERROR;
    }

    /**
     * Get the error code that is set when the server response is invalid.
     *
     * @return The error code.
     */
    public String getClientResponseErrorCode()
    {
        return m_responseError;
    }

    /**
     * Set the error code that is set when the server response is invalid.
     * The default is <code>Client.invalidResponse</code>.
     *
     * @param code The error code, or <code>null</code> for the default.
     */
    public void setClientResponseErrorCode ( String code )
    {
        m_responseError = code != null ? code : RESPONSE_ERROR;
    }

    /**
     * Get the error code that is set when timeouts occur reading the
     * response.
     *
     * @return The error code.
     */
    public String getClientTimeoutErrorCode()
    {
        return m_timeoutError;
    }

    /**
     * Set the error code that is associated with timeout errors.  The default
     * is <code>Client.responseTimeout</code>.
     *
     * @param code The error code, or <code>null</code> for the default.
     */
    public void setClientTimeoutErrorCode ( String code )
    {
        m_timeoutError = code != null ? code : TIMEOUT_ERROR;
    }

    /**
     * Get the first failed procedure call, or <code>null</code> if no faults
     * have occurred.
     *
     * @return The failed call, or <code>null</code>.
     */
    public XRPCCall getFirstFailedCall()
    {
        return m_request.getFirstFailedCall();
    }

    /**
     * Get the error code associated with the first failed call, as
     * <code>getFirstFailedCall</code> would return.
     *
     * @return The error code, or <code>null</code>.
     * @see #getFirstFailedCall
     */
    public String getFirstErrorCode()
    {
        return m_request.getFirstErrorCode();
    }

    /**
     * Get the error message of the first failed call, as returned
     * by <code>getFirstFailedCall</code>.
     *
     * @return The error string, or <code>null</code>.
     * @see #getFirstFailedCall
     */
    public String getFirstError()
    {
        return m_request.getFirstError();
    }

    /**
     * Get the top-level error code, if one has been set.  This will be set
     * if any non-fault exceptions occur during the request processing.
     *
     * @return The error code, or <code>null</code> if no errors occurred.
     * @see #getFirstFailedCall
     * @see #getFirstErrorCode
     * @see #getFirstError
     */
    public String getErrorCode()
    {
        return m_request.getErrorCode();
    }

    /**
     * Get the top-level error message, if one has been set.  This will be set
     * if any non-fault exceptions occur during the request processing.
     *
     * @return The error message, or <code>null</code>.
     * @see #getFirstFailedCall
     * @see #getFirstErrorCode
     * @see #getFirstError
     */
    public String getErrorMessage()
    {
        return m_request.getErrorMessage();
    }

    /**
     * Get the top-level <code>Throwable</code> that caused the failed request.
     * This will be <code>null</code> if no error occurred or if the error was
     * not caused by an exception, such as a failed call reported by the server.
     *
     * @return The error cause, or <code>null</code>.
     */
    public Throwable getErrorCause()
    {
        return m_causeError;
    }

    /**
     * Clear the top-level error, as well as the error held by the XRPC
     * request.
     *
     * @see #getErrorCode
     * @see #getErrorMessage
     */
    public void clearError()
    {
        m_request.clearError();
        m_causeError = null;
    }

    /**
     * Get the <code>XRPCConnectionHandler</code> that is configured to send
     * requests, as set by <code>setConnectionHandler</code>.
     *
     * @return The configured connection handler.
     */
    public XRPCConnectionHandler getConnectionHandler()
    {
        return m_conn;
    }

    /**
     * Set the <code>XRPCConnectionHandler</code> to use for sending requests.
     * By default, the client uses a handler created by the configured
     * connection handler factory.
     *
     * @param handler The non-null connection handler.
     * @throws NullPointerException if the handler is <code>null</code>.
     */
    public void setConnectionHandler ( XRPCConnectionHandler handler )
    {
        if ( handler == null ) {
            throw new NullPointerException("Invalid handler: null");
        }
        m_conn = handler;
    }

    /**
     * Get the internal request used to send calls.  This method is used for
     * advanced processing.  Normally, users will set the calls using
     * <code>setCalls</code>.
     *
     * @return The configured request.
     */
    public XRPCRequest getRequest()
    {
        return m_request;
    }

    /**
     * Error codes and messages live in the request, so replacing it also replaces what
     * getErrorCode and getFirstFailedCall report. The cause from getErrorCause is kept until the
     * next invoke or clearError. Unlike invoke(true, request), the loggers are not copied.
     */
    public void setRequest ( XRPCRequest request )
    {
        if ( request == null ) {
            throw new NullPointerException("Invalid request: null");
        }
        m_request = request;
    }

    /**
     * Get the parsing provider.
     *
     * @return The configured parser provider.
     */
    public XRPCParserProvider getParserProvider()
    {
        return m_provider;
    }

    /**
     * Set the parser provider to use for the client.  By default,
     * <code>XRPCBase.PARSER_PROVIDER</code> is set.
     *
     * @param provider The non-null parser provider.
     * @throws NullPointerException if the provider is <code>null</code>.
     */
    public void setParserProvider ( XRPCParserProvider provider )
    {
        if ( provider == null ) {
            throw new NullPointerException("Invalid provider: null");
        }
        m_provider = provider;
    }

    /**
     * Get the name tag of the request.
     *
     * @return The name tag value.
     * @see #setNameTag
     */
    public String getNameTag()
    {
        return m_request.getNameTag();
    }

    /**
     * Set the name tag of the request.
     *
     * @param tag The name tag value.
     * @see #getNameTag
     */
    public void setNameTag ( String tag )
    {
        m_request.setNameTag(tag);
    }

    /**
     * Get the source ID.  The source ID is set to identify the client to the
     * server.
     *
     * @return The source ID value.
     * @see #setSource
     */
    public String getSource()
    {
        return m_request.getSource();
    }

    /**
     * Set the source ID.  Applications can use a map instead to associate
     * multiple metadata elements to this field; see <code>setSourceMap</code>.
     *
     * @param src The source ID value.
     * @see #getSource
     * @see #setSourceMap
     */
    public void setSource ( String src )
    {
        m_request.setSource(src);
    }

    /**
     * Get the source ID parsed as a map of name-value pairs.
     *
     * @return The source map.
     * @see #setSourceMap
     */
    public Map<String, String> getSourceMap()
    {
        // The source string is parsed again on every call.
        return SourceFormat.parseString(m_request.getSource());
    }

    /**
     * Set the source as a map of name-value pairs.  This method will overwrite
     * the string value specified via <code>setSource</code>.<p>
     *
     * The source map should not be used to identify the user.
     *
     * @param src The source map.
     */
    public void setSourceMap ( Map<String, String> src )
    {
        // Serializing the map replaces any value set through setSource.
        m_request.setSource(SourceFormat.serializeMap(src));
    }

    /**
     * Get the logger ID.  When a logger ID is set, the XML, MIME and WIRE
     * loggers are obtained from <code>LogFactory.getLog</code> using the names
     * <code>LOG_ID_XML</code>, <code>LOG_ID_MIME</code> and
     * <code>LOG_ID_WIRE</code>, each followed by "." and the logger ID.  If
     * cleared, the loggers named <code>LOG_ID_XML</code>,
     * <code>LOG_ID_MIME</code> and <code>LOG_ID_WIRE</code> are used.
     *
     * @return The configured logger ID.
     * @see #setLoggerID
     */
    public String getLoggerID()
    {
        return m_loggerID;
    }

    /**
     * Set the logger ID.
     *
     * @param id The logger ID, or <code>null</code> for the default loggers.
     * @see #getLoggerID
     */
    public void setLoggerID ( String id )
    {
        Log l;

        // This also resets the status logger, overriding an earlier setLogger call.
        l = id != null ? LogFactory.getLog(LOG_ID_XML_S  + id) : XML_LOGGER;
        m_request.setXMLLogger(l);
        m_logger = l;
        m_loggerID = id;

        l = id != null ? LogFactory.getLog(LOG_ID_MIME_S + id) : MIME_LOGGER;
        m_request.setMIMELogger(l);

        l = id != null ? LogFactory.getLog(LOG_ID_WIRE_S + id) : WIRE_LOGGER;
        m_request.setWIRELogger(l);
    }

    /**
     * Set the logger used for the request status.
     *
     * @param logger The logger to use, or <code>null</code> for the default
     * XML logger.
     */
    public void setLogger ( Log logger )
    {
        // Only the status logger changes; the request's XML, MIME and WIRE loggers stay as they
        // were.
        m_logger = logger != null ? logger : XML_LOGGER;
    }

    /**
     * Get the configured logger.
     *
     * @return The non-null logger.
     */
    public Log getLogger()
    {
        return m_logger;
    }

    /**
     * Get the list of procedure calls previously set using <code>setCalls</code>.
     * This method can be used to access or remove calls.
     *
     * @return The current call list.
     */
    public List<XRPCCall> getCalls()
    {
        return m_list;
    }

    /**
     * Set the calls to issue for the next <code>invoke</code> method.  Callers
     * should consider using a thread-local instance of the list if the calls
     * parameter is not synchronized.
     *
     * @param calls The non-null list of procedure calls.
     */
    public void setCalls ( List<XRPCCall> calls )
    {
        // The list is stored by reference. Changes made to it after this call are seen by the next
        // invoke().
        m_list = calls;
    }

    /**
     * Add a single call to the list.  This is method can be used in
     * conjunction with getCalls() and clearCalls().
     *
     * @param call The non-null procedure call to add.
     */
    public void addCall ( XRPCCall call )
    {
        m_list.add(call);
    }

    /**
     * Clear the list of procedure calls.  This is method can be used to
     * remove the list of current calls.
     */
    public void clearCalls()
    {
        m_list.clear();
    }

    /**
     * Get the optional initialization call, if set.
     *
     * @return The initialization call, or <code>null</code>.
     * @see #setInitCall
     */
    public XRPCCall getInitCall()
    {
        return m_initCall;
    }

    /**
     * Set an optional initialization call.  When invoking a list of calls,
     * this call is added ahead of them to the request.  If the initialization
     * call fails, its error is set as the request error.
     *
     * @param call The procedure call, or <code>null</code>.
     * @see #getInitCall
     */
    public void setInitCall ( XRPCCall call )
    {
        m_initCall = call;
    }

    /**
     * This sends the built request and parses the response. It returns true only if sending,
     * parsing, the initialization call and every call in the request all succeed. Every failure is
     * recorded through fail, and the status line is logged on every exit.
     */
    private boolean execute()
    {
        long t1 = System.currentTimeMillis();

        // Each failed check sets this to false.
        boolean success = true;
        boolean complete = false;
        InputStream ris = null;

        try {
            try {                                         // write request
                // The handler writes the request and returns the response stream, or throws one of
                // the exceptions mapped below to an error code.
                ris = m_conn.execute(m_request);
            }
                        catch ( XRPCConnectException ce ) {
                return fail( m_connectError,
                             "Failed to send request",
                             ce
                           );
            }
                  catch ( XRPCTimeoutException te ) {
                return fail( m_timeoutError,
                             "Failed to read response",
                             te
                           );
            }
                  catch ( XRPCResponseException re ) {
                return fail( m_responseError,
                             re.getMessage(),
                             re
                           );
            }
                  catch ( XRPCProtocolException pe ) {
                return fail( m_requestError,
                             "Failed to send request",
                             pe
                           );
            }
                  catch ( ConcurrentModificationException cme ) {
                return fail( m_requestError,
                             "Failed to send request",
                             cme
                           );
            } 
                        catch ( ThreadDeath de ) {
                // Thread termination is rethrown so the Throwable catch below does not swallow it.
                throw de;
            }
                        catch ( Throwable e ) {
                return fail( m_internalError,
                             "Failed to send request",
                             e
                           );
            } 
                        finally {
                // This runs whether or not sending succeeded, so a size changed with
                // setMaxXMLValueBufferSize takes effect on the next invoke.
                m_request.resetXMLValueBuffer(null, m_maxXMLBufferSize);
            }

            SAXParser parser = null;
            try {                                         // read response
                // If getParser throws, parser is still null and releaseParser receives null in the
                // finally block.
                parser = m_provider.getParser();               // get parser
                // Content-Type is read from the handler after execute. On the Apache HTTP handler,
                // this is the response of the last successful request.
                String stype = m_conn.getResponseHeader("Content-Type");
                m_request.parseResponse(ris, stype, parser);
            }
                        catch ( XRPCTimeoutException te ) {
                return fail( m_timeoutError,
                             "Failed to read response",
                             te
                           );
            }
                  catch ( SAXException se ) {
                return fail( m_responseError,
                             "Failed to parse XML response",
                             se
                           );
            }
                  catch ( XRPCProtocolException xe ) {
                return fail( m_responseError,
                             "Failed to parse XRPC response",
                             xe
                           );
            }
                  catch ( ConcurrentModificationException cme ) {
                return fail( m_responseError,
                             "Failed to parse XRPC response",
                             cme
                           );
            }
                        catch ( ThreadDeath de ) {
                throw de;
            }
                        catch ( Throwable e ) {
                return fail( m_internalError,
                             "Failed to parse response",
                             e
                           );
            } 
                        finally {
                m_provider.releaseParser(parser);              // release parser
            }

            // if connection or parsing fails, request is marked with error.
            // the request also has undefined results.

            if ( m_request.getErrorCode() != null ) {
                success = false;
            } else {
                // if the initialization call failed, its error becomes the
                // error of the request.

                if ( m_initCall != null ) {
                    String err = m_initCall.getErrorCode();
                    if ( err != null ) {
                        // fail always returns false. Its code and message, taken from the
                        // initialization call, become the request error, with no cause.
                        success = fail(err, m_initCall.getErrorMessage(), null);
                    }
                }

                // the request fails if any call returned an error.
                if ( success ) {
                    // This list may include the initialization call. In that case a failure of
                    // that call is seen here as well.
                    List<XRPCCall> calls = m_request.getCalls();
                    for ( int i = 0, size = calls.size(); i < size; i++ ) {
                        if ( calls.get(i).getErrorCode() != null ) {
                            success = false;
                            break;
                        }
                    }
                }
            }
            // This is reached only on the normal path. Every early return leaves complete false,
            // so the finally block closes the stream.
            complete = true;                                  // completed call.

            return success;
        } finally {
            if ( ris != null && ! complete ) {
                try {
                    ris.close();
                } catch (IOException e) { }

                m_request.closeInputStream();
            }

            // Elapsed time is logged for failed requests too. For example: "Request: 125 ms -
            // <cid> - <status>".
            if ( m_logger.isInfoEnabled() ) {
                long t2 = System.currentTimeMillis();
                m_logger.info(getRequestStatus(t2 - t1).toString());
            }
        }
    }

    /**
     * Issue <code>calls</code> to the XRPC server for execution.  Callers
     * should consider using a ThreadLocal instance of the list if the calls
     * parameter is not synchronized.<p>
     *
     * An initialization call will be included, if one has been specified
     * (see <code>setInitCall</code>).<p>
     *
     * The method returns <code>true</code> if no errors occurred in the
     * communication link or in the XRPC response.  If the method returns
     * <code>false</code>, the error is available from <code>getErrorCode</code>,
     * <code>getErrorMessage</code> and <code>getFirstFailedCall</code>.
     *
     * @param calls The non-null list of procedure calls.
     * @return <code>true</code> or <code>false</code>.
     */
    public boolean invoke ( List<XRPCCall> calls )
    {
        // By default the initialization call, if set, is sent ahead of the calls.
        return invoke(true, calls);
    }

    /**
     * Invoke a single call to the XRPC server for execution.
     *
     * @param call The procedure call to invoke.
     * @return <code>true</code> or <code>false</code>.
     * @see #invoke(List)
     */
    public boolean invoke ( XRPCCall call )
    {
        // A null call yields a singleton list holding null, which fails with "XRPCCall[0] = null"
        // instead of throwing.
        return invoke(true, Collections.singletonList(call));
    }

    /**
     * Invoke an array of calls to the XRPC server for execution.
     *
     * @param calls An array of procedure calls to invoke.
     * @return <code>true</code> or <code>false</code>.
     * @see #invoke(List)
     */
    public boolean invoke ( XRPCCall[] calls )
    {
        // A null array becomes a null list, which is reported as a request error rather than
        // thrown.
        return invoke(true, calls != null ? Arrays.asList(calls) : null);
    }

    /**
     * Invoke call list set by setCalls to remote server for execution.
     *
     * @return <code>true</code> or <code>false</code>.
     * @see #invoke(List)
     */
    public boolean invoke()
    {
        // This fails with the request error code if setCalls was never called.
        return invoke(true, m_list);
    }

    /**
     * Issue <code>calls</code> to the XRPC server for execution.
     *
     * @param addInitCall <code>true</code> to add the initialization call,
     * if set, to the request ahead of the calls.
     * @param calls The non-null list of procedure calls.
     * @return <code>true</code> or <code>false</code>.
     * @see #invoke(List)
     */
    public boolean invoke ( boolean addInitCall, List<XRPCCall> calls )
    {
        // Overlapping invocations on one client are rejected with an exception rather than
        // reported as a request error. This also applies to a nested invoke from the same thread,
        // since m_active is still set.
        synchronized ( m_lock ) {
            if ( m_active ) {            // old call not completed by this object?
                throw new ConcurrentModificationException
                              ( "Rejected concurrent request from: " +
                                Thread.currentThread()
                              );
            }
            m_active = true;
        }
        try {
        // The previous cause is cleared first, so an early fail below reports only this
        // invocation.
        m_causeError = null;
        m_request.reset(true);

        if ( calls == null ) {
            // The failure is recorded on the request after reset, so getErrorCode reports it.
            return fail(m_requestError, "XRPCCall list = null", null);
        }

        // the initialization call goes first in the request.
        if ( m_initCall != null ) {
            // Results are cleared even when addInitCall is false. execute still checks this call's
            // error code either way.
            m_initCall.clearResults();
            if ( addInitCall ) { // call already copied into request?
                m_request.addCall(m_initCall);
            }
        }

        // add call objects to be processed.
        for ( int i = 0, size = calls.size(); i < size; i++ ) {
            XRPCCall call;
            if ( (call = calls.get(i)) == null ) {
                // Calls before index i have already been cleared and added to the request, but
                // nothing is sent. For example, with [a, null], a is cleared and the error reads
                // "XRPCCall[1] = null".
                return fail(m_requestError, "XRPCCall[" + i + "] = null", null);
            }
            call.clearResults();
            m_request.addCall(call);
        }
        return execute();
        } finally {
            synchronized ( m_lock ) {
                // This is reset on every exit, including exceptions, so the client can be invoked
                // again.
                m_active = false;
            }
        }
    }

    /**
     * Send the prebuilt request to the XRPC server for execution.
     *
     * @param request The non-null XRPC request to invoke.
     * @return <code>true</code> or <code>false</code>.
     * @see #invoke(List)
     */
    public boolean invoke ( XRPCRequest request )
    {
        return invoke(true, request);
    }

    /**
     * Send the prebuilt request to the XRPC server for execution.  The request
     * becomes the client's current request.
     *
     * @param updateLoggers <code>true</code> if the request's loggers are to
     * be replaced by the loggers of the client's current request.
     * @param request The non-null XRPC request to invoke.
     * @return <code>true</code> or <code>false</code>.
     * @see #invoke(List)
     * @see #setLoggerID
     */
    public boolean invoke ( boolean updateLoggers, XRPCRequest request )
    {
        synchronized ( m_lock ) {
            if ( m_active ) {            // old call not completed by this object?
                throw new ConcurrentModificationException
                              ( "Rejected concurrent request from: " +
                                Thread.currentThread()
                              );
            }
            m_active = true;
        }
        try {
        m_causeError = null;

        if ( request == null ) {
            return fail(m_requestError, "XRPCRequest = null", null);
        }
        request.reset(false);

        // if specified, update the request's loggers using the client's
        // preconfigured loggers.

        if ( updateLoggers ) {
            // The current request's loggers are copied before it is replaced, so a logger ID set
            // with setLoggerID carries over.
            request.setXMLLogger(m_request.getXMLLogger());
            request.setMIMELogger(m_request.getMIMELogger());
            request.setWIRELogger(m_request.getWIRELogger());
        }
        // The prebuilt request stays the client's request after this call. Later invoke(List)
        // calls reset and reuse it.
        m_request = request;

        // clear results before sending the call.

        if ( m_initCall != null ) {
            m_initCall.clearResults();
        }

        // The calls come from the prebuilt request, and the initialization call is not added here.
        // A null entry fails the invocation before anything is sent.
        List<XRPCCall> calls = m_request.getCalls();
        for ( int i = 0, size = calls.size(); i < size; i++ ) {
            XRPCCall call;
            if ( (call = calls.get(i)) == null ) {
                return fail(m_requestError, "XRPCCall[" + i + "] = null", null);
            }
            call.clearResults();
        }
        return execute();
        } finally {
            synchronized ( m_lock ) {
                m_active = false;
            }
        }
    }

    /**
     * This always returns false so callers can write "return fail(...)". A null code becomes the
     * internal error code, and a null message becomes "". A cause is appended after ": Caused by:
     * ", as in "Failed to send request: Caused by: " followed by the exception's toString().
     */
    private boolean fail
        ( String code,
          String message,
          Throwable cause
        )
    {
        if ( code == null ) {
            code = m_internalError;
        }
        if ( message == null ) {
            message = "";
        }
        if ( cause != null ) {
            message += ": Caused by: " + cause.toString();
        }
        m_request.setError(code, message);
        // This is null for failures without an exception, such as a failed initialization call.
        m_causeError = cause;

        return false;
    }

    /**
     * Get the client's CID, as appended by the current request.
     *
     * @return The CID.
     */
    public String getCID()
    {
        // The result is empty if the request appends no CID.
        StringBuilder sb = new StringBuilder();
        m_request.appendCID(sb);

        return sb.toString();
    }

    /**
     * Append the client's CID, if any, to the buffer.
     *
     * @param sb The non-null <code>StringBuilder</code> instance.
     */
    public void appendCID ( StringBuilder sb )
    {
        m_request.appendCID(sb);
    }

    private StringBuilder getRequestStatus ( long delta )
    {
        StringBuilder sb = new StringBuilder("Request: ");
        sb.append(delta).append(" ms - ");
        m_request.appendCID(sb);
        sb.append(" - ");
        m_request.appendStatus(sb);

        return sb;
    }

    /**
     * Test the processing flag to see if the client is sending a request
     * or reading the response. Note: this flag is set during the invocation
     * of a request or if the response input stream has been set but not
     * closed, e.g. by <code>closeResponseStream</code>.
     *
     * @return <code>true</code> if the client is processing a request.
     * @see #closeResponseStream
     */
    public boolean isProcessingRequest()
    {
        // The client also counts as processing while the response stream from a completed invoke
        // is still open.
        return m_active || ! m_request.isInputStreamClosed();
    }

    /**
     * Close the internal response stream, if it has been opened.  This can be
     * used to release a client that is stalled on reading the response.
     *
     * @see #getRequest
     * @see XRPCRequest
     */
    public void closeResponseStream()
    {
        m_request.closeInputStream();
    }

    /**
     * Set the maximum size of the XML value buffer passed to the request.
     *
     * @param size The size of the buffer.
     */
    public void setMaxXMLValueBufferSize ( int size )
    {
        // The size is not checked here; it is passed to the request at the next send.
        m_maxXMLBufferSize = size;
    }
}
