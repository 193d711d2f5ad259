/*
 * Serves the XRPC protocol over HTTP. A POST body is parsed into a list of calls, while a GET
 * builds a single call to the manager's default API from query parameters. Both paths create a
 * per-request context, run the calls in order through invokeCalls and write the response.
 * invokeCalls records each call's failure on that call and stops invoking once the deadline passes
 * or a call asks to abort. Failures outside the calls go to sendRequestError, which replaces the
 * response with a failure document when it can. init must succeed first, because every request
 * path reads the manager it stores.
 */
package com.dordavan.esti.xrpc;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIRegistryInfo;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.ESTIServletContextFactory;
import com.dordavan.esti.InvalidRequestException;
import com.dordavan.esti.RequestAbortedException;
import com.dordavan.esti.RequestTimeoutException;
import com.dordavan.esti.xml.XMLUtilities;
import com.dordavan.esti.xrpc.protocol.XRPCBase;
import com.dordavan.esti.xrpc.protocol.XRPCCall;
import com.dordavan.esti.xrpc.protocol.XRPCProtocolException;
import com.dordavan.esti.xrpc.protocol.XRPCRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * XRPCServlet processes a request according to the XRPC protocol and
 * constructs the response.
 **/

public class XRPCServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static final String NAME = "XRPC v4.1 Protocol Handler";
    /**
     * Read once when the class loads. In the shown code it is sent as a response header only by
     * doGet.
     */
    private static final String PLATFORM =
            ESTIServletContextFactory.getServerInfo().getVersionName();

    private static final String LOG_ID = XRPCServlet.class.getName();
    /**
     * The three loggers are named from the class name plus a suffix, for example the class name
     * followed by ".XML", so XML, MIME and wire logging can have separate levels.
     */
    private static final String LOG_ID_XML = LOG_ID + ".XML";
    private static final String LOG_ID_MIME = LOG_ID + ".MIME";
    private static final String LOG_ID_WIRE = LOG_ID + ".WIRE";

    private static final Log XML_LOGGER = LogFactory.getLog(LOG_ID_XML);
    private static final Log MIME_LOGGER = LogFactory.getLog(LOG_ID_MIME);
    private static final Log WIRE_LOGGER = LogFactory.getLog(LOG_ID_WIRE);

    private static final String XML_INDENT_STRING = "  ";

    private static final String HTTP_PLATFORM = "Platform";

    private static final String SERVICE_NAME = "XRPC";
    /**
     * Used in error and summary text when the context could not be created and ctx is still null.
     */
    private static final String CONTEXT_NA = "svc={XRPC} tag={} src={}";
    private static final String CLIENT_IP_NA = "0.0.0.0";

    /**
     * Holds the two character arrays that each thread lends to the requests it builds.
     */
    private static final class BufferCache
    {
        public char[] writeBuffer;
        public char[] valueBuffer;

        public BufferCache()
        {
        }
    }

    /**
     * Each container thread allocates its buffers on first use and reuses them for every request
     * it handles later. A request's use of them must end before the same thread starts the next
     * request.
     */
    private static ThreadLocal<BufferCache> s_threadCache =
            new ThreadLocal<BufferCache>();

    /**
     * Set by init. It stays null if the manager lookup fails, and the request paths dereference it
     * without a check.
     */
    private XRPCManager m_manager = null;

    /**
     * Builds a request around this thread's cached buffers, allocating them the first time a
     * thread gets here.
     */
    private XRPCRequest newRequest()
    {
        BufferCache cache = s_threadCache.get();

        if (cache == null)
        {
            cache = new BufferCache();
            cache.writeBuffer = new char[XRPCBase.IO_BUFFER_SIZE];
            cache.valueBuffer = new char[XRPCBase.IO_BUFFER_SIZE];

            s_threadCache.set(cache);

            if (XML_LOGGER.isDebugEnabled())
            {
                XML_LOGGER.debug("Allocated buffer cache for thread: " +
                                 Thread.currentThread().getName());
            }
        }

        // The write buffer is passed together with IO_BUFFER_SIZE, the length it was allocated
        // with.
        XRPCRequest request = new XRPCRequest(XML_LOGGER,
                                              MIME_LOGGER,
                                              WIRE_LOGGER,
                                              cache.writeBuffer,
                                              XRPCBase.IO_BUFFER_SIZE);

        // The value buffer is handed over starting at offset 0 each time, so each request starts
        // at the beginning of the reused array.
        request.resetXMLValueBuffer(cache.valueBuffer, 0);

        return (request);
    }

    /**
     * Initialize the servlet.
     **/

    public void init()
            throws ServletException
    {
        // This context exists only to look up the manager. It is cleaned up in finally whether or
        // not the lookup succeeds.
        ESTIContext ctx = null;

        try
        {
            ctx = ESTIServletContextFactory.newContext(System.currentTimeMillis(),
                                                       SERVICE_NAME);

            m_manager = (XRPCManager)ctx.getService(XRPCManager.class);
        }
        catch (Throwable error)
        {
            XML_LOGGER.error("Failed to get XRPCManager: " + error, error);

            // ThreadDeath is rethrown as it is; every other failure becomes a ServletException, so
            // the container does not put the servlet into service.
            if (error instanceof ThreadDeath)
            {
                throw((ThreadDeath)error);
            }

            throw(new ServletException("Failed to get XRPCManager: " + error));
        }
        finally
        {
            if (ctx != null)
            {
                ctx.cleanup();
            }
        }
    }

    /**
     * Called by the servlet container to indicate a GET request.
     **/

    protected void doGet(HttpServletRequest httpReq, HttpServletResponse httpResp)
            throws ServletException, IOException
    {
        // The start time sets up the context and also gives the elapsed milliseconds in the
        // request summary.
        long time = System.currentTimeMillis();

        XRPCRequest request = newRequest();
        ESTIContext ctx = null;

        httpResp.setHeader(HTTP_PLATFORM, PLATFORM);

        // The no-cache headers and an Expires date in the past stop clients and proxies from
        // reusing a GET response.
        httpResp.setHeader("Pragma", "no-cache");
        httpResp.setHeader("Cache-Control", "no-cache");
        httpResp.setHeader("Expires", "Mon, 29 Nov 2004 01:00:00 GMT");

        try
        {
            try
            {
                ctx = ESTIServletContextFactory.newContext(httpReq,
                                                           httpResp,
                                                           time,
                                                           SERVICE_NAME);
            }
            catch (ESTIException ce)
            {
                // ctx is still null here, so the logged error and the summary use the placeholder
                // context and client address.
                sendRequestError(httpResp, ctx, request, time, ce);

                return;
            }

            // GET output is always indented, while processRequest indents only when the manager
            // asks for it.
            request.setIndent(XML_INDENT_STRING);

            request.setNameTag(ctx.getNameTag());
            request.setSignatures(ctx.getRegistryInfo().getAPISignatures());

            // With no default API name no call is added, and an empty call list is still invoked
            // and written.
            String api_name = m_manager.getDefaultAPIName();

            if (api_name != null)
            {
                XRPCCall call = new XRPCCall(api_name);

                String[] params = m_manager.getDefaultAPIParams();
                // A null parameter list counts as zero parameters, so the call has no arguments.
                int size = (params != null ? params.length : 0);

                for (int i = 0; i < size; i++)
                {
                    String p_name = params[i];
                    String p_value = httpReq.getParameter(p_name);

                    // For Admin.getStatusValue a missing PATH parameter becomes an empty string.
                    // For every other API, and every other parameter, a missing value stays null.
                    if (api_name.equals("Admin.getStatusValue"))
                    {
                        if (p_name.equals("PATH") && p_value == null)
                        {
                            p_value = "";
                        }
                    }

                    call.addParameter(p_name, p_value);
                }

                request.addCall(call);

                try
                {
                    // A protocol error while converting the parameters of the call at index 0 is
                    // reported as an invalid request, not a server error.
                    XRPCBase.convertParameters(call, 0);
                }
                catch (XRPCProtocolException xe)
                {
                    sendRequestError(httpResp, ctx, request, time,
                                     new InvalidRequestException("Could not parse request: " + xe.getMessage(), xe));

                    return;
                }
            }

            invokeCalls(ctx, request.getCalls());

            // prepareOutputMessage supplies the content type. It has to run before the stream
            // header check and before the output stream is opened.
            httpResp.setContentType(request.prepareOutputMessage());

            if (request.getOutputMessage() != null)
            {
                String name = m_manager.getStreamHeaderName();

                if (name != null)
                {
                    // The manager's stream header is added only when the request produced an
                    // output message and the manager names a header.
                    httpResp.setHeader(name, m_manager.getStreamHeaderValue());
                }
            }

            OutputStream out = httpResp.getOutputStream();

            request.writeResponse(out);

            out.close();

            if (XML_LOGGER.isInfoEnabled())
            {
                XML_LOGGER.info(getRequestSummary(ctx, request, time).toString());
            }
        }
        catch (ThreadDeath de)
        {
            throw(de);
        }
        catch (Throwable error)
        {
            // Any other failure is wrapped as a server error, so sendRequestError logs it at error
            // level.
            sendRequestError(httpResp, ctx, request, time,
                             new ESTIServerException("Failed to process request", error));

            return;
        }
        finally
        {
            // Runs on every exit, including the early returns after error responses.
            if (ctx != null)
            {
                ctx.cleanup();
            }
        }
    }

    /**
     * Called by the servlet container to indicate a POST request.
     **/

    protected void doPost(HttpServletRequest httpReq, HttpServletResponse httpResp)
            throws ServletException, IOException
    {
        // processRequest catches its own failures, so this catch sees only what escapes it, such
        // as a rethrown ThreadDeath. That is logged here and then rethrown.
        try
        {
            processRequest(httpReq, httpResp);
        }
        catch (Throwable error)
        {
            XML_LOGGER.error("Failed to process request: " + error, error);

            if (error instanceof ThreadDeath)
            {
                throw((ThreadDeath)error);
            }
        }
    }

    /**
     * Stores the error code and user message on the request and writes its failure document in
     * place of any partial response. It then logs by error kind and records the summary.
     */
    private void sendRequestError(HttpServletResponse httpResp,
                                  ESTIContext ctx,
                                  XRPCRequest request,
                                  long time,
                                  ESTIException error)
    {
        String code = error.getCode();

        request.setError(code, error.getUserMessage());

        String resp_warn = null;

        // Once the response is committed, headers and body have already gone out and cannot be
        // replaced, so only a warning is kept.
        if (httpResp.isCommitted())
        {
            resp_warn = "HTTP response has already been committed";
        }
        else
        {
            // reset clears buffered output and every header set earlier, including the no-cache
            // and Platform headers set by doGet.
            httpResp.reset();

            httpResp.setContentType("text/xml; charset=UTF-8");

            try
            {
                OutputStream out = httpResp.getOutputStream();

                request.writeFailure(out);

                out.close();
            }
            catch (Exception e)
            {
                // A failure while writing the error document is not rethrown; it is only reported
                // in the warning below.
                resp_warn = e.toString();
            }
        }

        // Server errors are logged at error level. Request errors such as invalid requests are
        // logged only when debug is on.
        if (error instanceof ESTIServerException)
        {
            XML_LOGGER.error(getRequestError(ctx, code), error);
        }
        else if (XML_LOGGER.isDebugEnabled())
        {
            XML_LOGGER.debug(getRequestError(ctx, code), error);
        }

        if (XML_LOGGER.isInfoEnabled())
        {
            XML_LOGGER.info(getRequestSummary(ctx, request, time).toString());
        }

        if (resp_warn != null)
        {
            XML_LOGGER.warn("Failed to return error response: " + resp_warn +
                            ": " + getRequestSummary(ctx, request, time).toString());
        }
    }

    /**
     * Accepts, processes, responds to an XRPC post.
     **/

    protected void processRequest(HttpServletRequest httpReq,
                                  HttpServletResponse httpResp)
    {
        long time = System.currentTimeMillis();

        XRPCRequest request = newRequest();
        ESTIContext ctx = null;

        try
        {
            try
            {
                ctx = ESTIServletContextFactory.newContext(httpReq,
                                                           httpResp,
                                                           time,
                                                           SERVICE_NAME);
            }
            catch (ESTIException ce)
            {
                sendRequestError(httpResp, ctx, request, time, ce);

                return;
            }

            // Indentation is optional here and is chosen by the manager.
            if (m_manager.getIndent())
            {
                request.setIndent(XML_INDENT_STRING);
            }

            request.setNameTag(ctx.getNameTag());
            request.setSignatures(ctx.getRegistryInfo().getAPISignatures());

            InputStream in = httpReq.getInputStream();
            // The parser is borrowed and released in finally, so it goes back even when parsing
            // fails.
            SAXParser parser = XMLUtilities.getSAXParser();

            try
            {
                request.parseRequest(in, httpReq.getContentType(), parser);
            }
            catch (SAXException se)
            {
                sendRequestError(httpResp, ctx, request, time,
                                 new InvalidRequestException("Could not parse request: " + se.getMessage(), se));

                return;
            }
            catch (XRPCProtocolException xe)
            {
                sendRequestError(httpResp, ctx, request, time,
                                 new InvalidRequestException("Could not parse request: " + xe.getMessage(), xe));

                return;
            }
            finally
            {
                XMLUtilities.releaseSAXParser(parser);
            }

            // The request timeout is in seconds and becomes milliseconds, so 30 gives 30000. Zero
            // or a negative value leaves the context's own interval as it is.
            int timeout = request.getTimeout();

            if (timeout > 0)
            {
                ctx.setTimeoutInterval(timeout * 1000L);
            }

            // The source named in the parsed request is set on the context before any call runs.
            ctx.setSource(request.getSource());

            invokeCalls(ctx, request.getCalls());

            try
            {
                // A failure while closing the input is ignored because the body has already been
                // parsed.
                in.close();
            }
            catch (IOException e)
            {
                /* ignore */
            }

            httpResp.setContentType(request.prepareOutputMessage());

            if (request.getOutputMessage() != null)
            {
                String name = m_manager.getStreamHeaderName();

                if (name != null)
                {
                    httpResp.setHeader(name, m_manager.getStreamHeaderValue());
                }
            }

            OutputStream out = httpResp.getOutputStream();

            request.writeResponse(out);

            out.close();

            if (XML_LOGGER.isInfoEnabled())
            {
                XML_LOGGER.info(getRequestSummary(ctx, request, time).toString());
            }
        }
        catch (ThreadDeath de)
        {
            throw(de);
        }
        catch (Throwable error)
        {
            sendRequestError(httpResp, ctx, request, time,
                             new ESTIServerException("Failed to process request", error));

            return;
        }
        finally
        {
            if (ctx != null)
            {
                ctx.cleanup();
            }
        }
    }

    /**
     * Turns any throwable into an ESTIException and stores its code and message on the call, so
     * the response reports the failure for that call and the other calls still run.
     */
    private void handleCallFailure(ESTIContext ctx,
                                   XRPCCall call,
                                   int index,
                                   Throwable error)
    {
        ESTIException esti_error;

        if (error instanceof ESTIException)
        {
            esti_error = (ESTIException)error;
        }
        else
        {
            // Non-ESTI throwables are wrapped as server errors, so they are always logged at error
            // level.
            esti_error = new ESTIServerException("Java runtime exception", error);
        }

        String code = esti_error.getCode();

        call.setError(code, esti_error.getUserMessage());

        if (esti_error instanceof ESTIServerException)
        {
            String desc = getCallError(ctx, code, call.getName(), index);

            XML_LOGGER.error(desc, esti_error);
        }
        else if (XML_LOGGER.isDebugEnabled())
        {
            String desc = getCallError(ctx, code, call.getName(), index);

            XML_LOGGER.debug(desc, esti_error);
        }
    }

    /**
     * Tolerates a null context by falling back to the placeholder context text.
     */
    private String getRequestError(ESTIContext ctx,
                                   String code)
    {
        return ("Request error: " + code +
                " context: " + (ctx != null ? ctx.getCID() : CONTEXT_NA));
    }

    /**
     * Unlike getRequestError, this reads ctx without a null check, so callers must pass a created
     * context.
     */
    private String getCallError(ESTIContext ctx,
                                String code,
                                String name,
                                int num)
    {
        return ("API error: " + code +
                " for call[" + num + "]: \"" + name + "\"" +
                " for " + ctx.getNameTag());
    }

    /**
     * Runs the calls strictly in list order against the context's absolute deadline. A call's
     * outcome can stop every later call from being invoked.
     */
    private void invokeCalls(ESTIContext ctx, List<XRPCCall> calls)
    {
        long timeout = ctx.getTimeout();
        ESTIRegistryInfo reg = ctx.getRegistryInfo();

        ESTIException abort = null;

        int size = calls.size();

        for (int i = 0; i < size; i++)
        {
            XRPCCall call = calls.get(i);
            String call_name = call.getName();

            // The deadline is checked only before each call starts, so a call that is already
            // running is not cut short. With three calls and the deadline passing during the
            // first, calls two and three both get the timeout error.
            if (abort == null && System.currentTimeMillis() > timeout)
            {
                // The seconds are whole seconds from integer division, so an interval of 90500 ms
                // is reported as 90 seconds.
                abort = new RequestTimeoutException("Request took longer than " +
                                                    ctx.getTimeoutInterval() / 1000 + " seconds");
            }

            if (abort != null)
            {
                // Once an abort exists, each remaining call gets that same exception recorded
                // without being invoked.
                handleCallFailure(ctx, call, i, abort);
            }
            else
            {
                try
                {
                    call.setReturnValue
                            (ctx.invoke(call_name, call.getParameterValues(), true));

                    // The streaming flag comes from the registry's method info and is set only
                    // after the call returns without an exception.
                    call.setStreamRequested
                            (reg.getAPIMethodInfo(call_name).needsStreaming());
                }
                catch (ThreadDeath de)
                {
                    throw(de);
                }
                catch (Throwable error)
                {
                    handleCallFailure(ctx, call, i, error);

                    // A failed call can ask to abort the batch. Every later call then fails with
                    // an error naming that call.
                    if (call.isAbortRequested())
                    {
                        abort = new RequestAbortedException(call_name);
                    }
                }
            }
        }
    }

    private StringBuilder getRequestSummary(ESTIContext ctx,
                                            XRPCRequest req,
                                            long start)
    {
        long time = (System.currentTimeMillis() - start);
        String ctx_id;
        String client_ip;

        if (ctx != null)
        {
            ctx_id = ctx.getCID();
            client_ip = ctx.getClientIP();
        }
        else
        {
            ctx_id = CONTEXT_NA;
            client_ip = CLIENT_IP_NA;
        }

        StringBuilder summary = new StringBuilder("Request (");

        summary.append(client_ip).append("): ");
        summary.append(time).append(" ms").append(" - ");
        summary.append(ctx_id).append(" - ");

        req.appendStatus(summary);

        return (summary);
    }

    /**
     * Gets the servlet description.
     **/

    public String getServletInfo()
    {
        // Returns the fixed protocol handler name.
        return(NAME);
    }
}
