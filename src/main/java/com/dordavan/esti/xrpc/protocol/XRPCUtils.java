package com.dordavan.esti.xrpc.protocol;

import com.dordavan.esti.types.APIDataType;
import com.dordavan.esti.types.APIObjectHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * The collection of convenience methods for XRPC data structures and operations.
 *
 */
public class XRPCUtils {
    // {{{ paramsEqual(p1,p2)
    /***
     * Check if two parameters are equal.
     *
     * @param p1 parameter to compare
     * @param p2 parameter to compare
     *
     * @return <code>true</code> if two parameters are equal or <code>false</code> otherwise
     */
    public static final boolean paramsEqual(XRPCParameter p1, XRPCParameter p2) {
        // True only when the path-returning overload finds no mismatch, that is, when it returns
        // null.
        if (paramsEqual(p1,p2,null) == null)
            return true;
        else
            return false;
    }
    // }}}

    // {{{ paramsEqual(p1,p2,path)
    /***
     * Check if two parameters are equals.
     *
     * @param p1 parameter to compare
     * @param p2 parameter to compare
     * @param path internally-used utility parameter
     *
     * @return <code>null</code> if two parameters are equal or a non-<code>null</code>
     * string pointing to the first found incompatibility.
     */
    public static final String paramsEqual(XRPCParameter p1, XRPCParameter p2, String path) {
        // An identity match also covers the case where both are null, so from here on at most one
        // of them can be null.
        if (p1 == p2) return null;

        // A null path marks the top of the comparison. Nested callers pass their own path, so a
        // mismatch string reads from the root down.
        if (path == null) path = "{ROOT}";

        // A single null is reported as a type mismatch, not as a name or value difference.
        if ((p1 == null) || (p2 == null))
            return path + " (type)";

        if (!APIObjectHelper.stringsEqual(p1.getName(), p2.getName()))
            return path + " (name)";

        return APIObjectHelper.valuesEqual(p1.getValue(), p2.getValue(), path + "/{value}");
    }
    // }}}

    // {{{ callsEqual(c1,c2)
    /***
     * Check if two calls are equal.
     *
     * @param c1 call to compare
     * @param c2 call to compare
     *
     * @return <code>true</code> if two calls are equal or <code>false</code> otherwise
     */
    public static final boolean callsEqual(XRPCCall c1, XRPCCall c2) {
        // True only when the path-returning overload returns null, meaning no field, return value
        // or parameter differs.
        if (callsEqual(c1,c2,null) == null)
            return true;
        else
            return false;
    }
    // }}}

    // {{{ callsEqual(c1,c2,path)
    /***
     * Check if two calls are equals.
     *
     * @param c1 call to compare
     * @param c2 call to compare
     * @param path internally-used utility parameter
     *
     * @return <code>null</code> if two calls are equal or a non-<code>null</code>
     * string pointing to the first found incompatibility.
     */
    public static final String callsEqual(XRPCCall c1, XRPCCall c2, String path) {
        String epath;

        if (c1 == c2) return null;

        if (path == null) path = "{ROOT}";

        if ((c1 == null) || (c2 == null))
            return path + " (type)";

        // Checks run in a fixed order and the first mismatch is returned, so reordering them
        // changes which difference gets reported when several exist.
        if (!APIObjectHelper.stringsEqual(c1.getName(), c2.getName()))
            return path + " (name)";

        if (c1.isAbortRequested() != c2.isAbortRequested())
            return path + " (abort)";

        if (c1.isStreamRequested() != c2.isStreamRequested())
            return path + " (streaming)";

        if (!APIObjectHelper.stringsEqual(c1.getErrorCode(), c2.getErrorCode()))
            return path + " (error-code)";

        if (!APIObjectHelper.stringsEqual(c1.getErrorMessage(), c2.getErrorMessage()))
            return path + " (error-msg)";

        // The return value is checked before the parameters, so a return-value mismatch hides any
        // parameter differences.
        epath = path + "/{return-value}";
        epath = APIObjectHelper.valuesEqual(c1.getReturnValue(), c2.getReturnValue(), epath);
        if (epath != null) return epath;

        List<XRPCParameter> p1 = c1.getParameters();
        List<XRPCParameter> p2 = c2.getParameters();

        // The parameter lists must not be null, because size() would throw NullPointerException.
        int s1 = p1.size();
        int s2 = p2.size();

        // Counts are compared before the loop, so p2.get(i) always stays in range.
        if (s1 != s2)
            return path + " (param-count)";

        for (int i = 0; i < s1; i++) {
            // Parameter positions in the path are 1-based. For example, a name mismatch in the
            // second parameter of a top-level call gives "{ROOT}/{param-2} (name)".
            epath = path + "/{param-" + (i + 1) + "}";
            epath = paramsEqual(p1.get(i), p2.get(i), epath);
            if (epath != null) return epath;
        }

        return null;
    }
    // }}}

    // {{{ requestsEqual(r1,r2)
    /***
     * Check if two requests are equal.
     *
     * @param r1 request to compare
     * @param r2 request to compare
     *
     * @return <code>true</code> if two requests are equal or <code>false</code> otherwise
     */
    public static final boolean requestsEqual(XRPCRequest r1, XRPCRequest r2) {
        // True only when the path-returning overload returns null, meaning every request field and
        // every call matches.
        if (requestsEqual(r1,r2,null) == null)
            return true;
        else
            return false;
    }
    // }}}

    // {{{ requestsEqual(r1,r2,path)
    /***
     * Check if two requests are equal.
     *
     * @param r1 request to compare
     * @param r2 request to compare
     * @param path internally-used utility parameter
     *
     * @return <code>null</code> if two requests are equal or a non-<code>null</code>
     * string pointing to the first found incompatibility.
     */
    public static final String requestsEqual(XRPCRequest r1, XRPCRequest r2, String path) {
        String epath;

        if (r1 == r2) return null;

        if (path == null) path = "{ROOT}";

        if ((r1 == null) || (r2 == null))
            return path + " (type)";

        if (r1.getTimeout() != r2.getTimeout())
            return path + " (timeout)";

        if (!APIObjectHelper.stringsEqual(r1.getSource(), r2.getSource()))
            return path + " (source)";

        if (r1.getRemoteVersion() != r2.getRemoteVersion())
            return path + " (remote-version)";

        if (!APIObjectHelper.stringsEqual(r1.getIndent(), r2.getIndent()))
            return path + " (indent)";

        if (!APIObjectHelper.stringsEqual(r1.getErrorCode(), r2.getErrorCode()))
            return path + " (error-code)";

        if (!APIObjectHelper.stringsEqual(r1.getErrorMessage(), r2.getErrorMessage()))
            return path + " (error-msg)";

        List<XRPCCall> c1 = r1.getCalls();
        List<XRPCCall> c2 = r2.getCalls();

        // The call lists must not be null, because size() would throw NullPointerException.
        int s1 = c1.size();
        int s2 = c2.size();

        if (s1 != s2)
            return path + " (call-count)";

        for (int i = 0; i < s1; i++) {
            // Call positions are 1-based and nest into parameter paths, for example
            // "{ROOT}/{call-1}/{param-3}/{value}" followed by the suffix from valuesEqual.
            epath = path + "/{call-" + (i + 1) + "}";
            epath = callsEqual(c1.get(i), c2.get(i), epath);
            if (epath != null) return epath;
        }

        return null;
    }
    // }}}

    // {{{ parseRequest(xml)
    /***
     * Parse XML string and construct XRPCRequest object.
     *
     * @param xml XML fragment to parse
     *
     * @return XRPCRequest object built of the specified XML string.
     *
     * @throws XRPCProtocolException on any protocol error
     * @throws XRPCTimeoutException if associated event handler generates the <code>processTimeout()</code> call
     * @throws IOException if IO error occurs
     * @throws ParserConfigurationException sanity check (cannot obtain parser instance)
     * @throws SAXException on XML parsing error
     */
    public static final XRPCRequest parseRequest(String xml)
            throws XRPCProtocolException, XRPCTimeoutException, SAXException, ParserConfigurationException, IOException {
        // The default content type declares UTF-8, which matches how the string is encoded before
        // parsing.
        return parseRequest(xml, "text/xml; charset=UTF-8", XRPCBase.PARSER_PROVIDER, null);
    }
    // }}}

    // {{{ parseRequest(xml, signatures_map)
    /***
     * Parse XML string and construct XRPCRequest object.
     *
     * @param xml XML fragment to parse
     * @param signatures map of method signatures to pass to the {@link XRPCRequest#setSignatures setSignatures} method
     *
     * @return XRPCRequest object built of the specified XML string.
     *
     * @throws XRPCProtocolException on any protocol error
     * @throws XRPCTimeoutException if associated event handler generates the <code>processTimeout()</code> call
     * @throws IOException if IO error occurs
     * @throws ParserConfigurationException sanity check (cannot obtain parser instance)
     * @throws SAXException on XML parsing error
     */
    public static final XRPCRequest parseRequest(String xml, Map<String, APIDataType[]> signatures)
            throws XRPCProtocolException, XRPCTimeoutException, SAXException, ParserConfigurationException, IOException {
        return parseRequest(xml, "text/xml; charset=UTF-8", XRPCBase.PARSER_PROVIDER, signatures);
    }
    // }}}

    // {{{ parseRequest(xml, content_type, factory)
    /***
     * Parse XML string and construct XRPCRequest object using specified XRPCParserProvider object.
     *
     * @param xml XML fragment to parse
     * @param content_type value of the Content-Type header
     * @param factory parser factory object to be used
     *
     * @return XRPCRequest object built of the specified XML string.
     *
     * @throws XRPCProtocolException on any protocol error
     * @throws XRPCTimeoutException if associated event handler generates the <code>processTimeout()</code> call
     * @throws IOException if IO error occurs
     * @throws ParserConfigurationException sanity check (cannot obtain parser instance)
     * @throws SAXException on XML parsing error
     */
    public static final XRPCRequest parseRequest(String xml, String content_type, XRPCParserProvider factory)
            throws XRPCProtocolException, XRPCTimeoutException, SAXException, ParserConfigurationException, IOException {
        return parseRequest(xml, content_type, factory, null);
    }
    // }}}

    // {{{ parseRequest(xml, content_type, factory, signatures_map)
    /***
     * Parse XML string and construct XRPCRequest object using specified XRPCParserProvider object.
     *
     * @param xml XML fragment to parse
     * @param content_type value of the Content-Type header
     * @param factory parser factory object to be used
     * @param signatures map of method signatures to pass to the {@link XRPCRequest#setSignatures setSignatures} method
     *
     * @return XRPCRequest object built of the specified XML string.
     *
     * @throws XRPCProtocolException on any protocol error
     * @throws XRPCTimeoutException if associated event handler generates the <code>processTimeout()</code> call
     * @throws IOException if IO error occurs
     * @throws ParserConfigurationException sanity check (cannot obtain parser instance)
     * @throws SAXException on XML parsing error
     */
    public static final XRPCRequest parseRequest(String xml, String content_type, XRPCParserProvider factory, Map<String, APIDataType[]> signatures)
            throws XRPCProtocolException, XRPCTimeoutException, SAXException, ParserConfigurationException, IOException {
        XRPCRequest req = new XRPCRequest();

        // Signatures are attached before parsing starts, so they are already set while
        // req.parseRequest runs. A null map skips the call altogether.
        if (signatures != null) {
            req.setSignatures(signatures);
        }

        // The string is always encoded as UTF-8, whatever content_type says, so a charset named in
        // content_type matches these bytes only when it is UTF-8. A null xml throws
        // NullPointerException here, before any parser is taken from the factory.
        ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes("UTF-8"));

        SAXParser parser = factory.getParser();

        // The parser is obtained outside the try block, so if getParser throws, nothing is
        // released. Once obtained, the finally block hands it back to the factory even when
        // parsing throws.
        try {
            req.parseRequest(input, content_type, parser);
        }
        finally {
            factory.releaseParser(parser);
        }

        return req;
    }
    // }}}

    // {{{ parseResponse(req, xml)
    /***
     * Parse XML string and process response bytes into the given XRPCRequest object.
     *
     * @param req XRPCRequest object bound to that response
     * @param xml XML fragment to parse
     *
     * @throws XRPCProtocolException on any protocol error
     * @throws XRPCTimeoutException if associated event handler generates the <code>processTimeout()</code> call
     * @throws IOException if IO error occurs
     * @throws ParserConfigurationException sanity check (cannot obtain parser instance)
     * @throws SAXException on XML parsing error
     */
    public static final void parseResponse(XRPCRequest req, String xml)
            throws IOException, SAXException, ParserConfigurationException, XRPCTimeoutException, XRPCProtocolException {
        // The default content type declares UTF-8, which matches how the string is encoded before
        // parsing.
        parseResponse(req, xml, "text/xml; charset=UTF-8", XRPCBase.PARSER_PROVIDER);
    }
    // }}}

    // {{{ parseResponse(req, xml, content_type, factory)
    /***
     * Parse XML string and process response bytes into the given XRPCRequest object.
     *
     * @param req XRPCRequest object bound to that response
     * @param xml XML fragment to parse
     * @param content_type value of the Content-Type header
     * @param factory parser factory object to be used
     *
     * @throws XRPCProtocolException on any protocol error
     * @throws XRPCTimeoutException if associated event handler generates the <code>processTimeout()</code> call
     * @throws IOException if IO error occurs
     * @throws ParserConfigurationException sanity check (cannot obtain parser instance)
     * @throws SAXException on XML parsing error
     */
    public static final void parseResponse(XRPCRequest req, String xml, String content_type, XRPCParserProvider factory)
            throws IOException, SAXException, ParserConfigurationException, XRPCTimeoutException, XRPCProtocolException {
        ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes("UTF-8"));

        SAXParser parser = factory.getParser();

        // As in parseRequest, the finally block returns the parser to the factory whether the
        // response parses or fails.
        try {
            // The response is parsed into the caller's request object, so req is changed in place
            // and nothing new is returned.
            req.parseResponse(input, content_type, parser);
        }
        finally {
            factory.releaseParser(parser);
        }
    }
    // }}}
}
