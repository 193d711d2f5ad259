package com.dordavan.esti.xrpc.protocol;

import com.dordavan.esti.types.APIDataType;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <code>XRPCResponseSAXHandler</code> implements an XML SAX handler for
 * parsing the XML response data stream. Response data is processed
 * with respect to the calls defined in the request. The call response
 * value is converted to the expected <code>APIDataType</code>. After
 * conversion and parsing is finished, the call return value handler is
 * triggered and passed the return value.
 */

public class XRPCResponseSAXHandler extends DefaultHandler {

    /**
     * Initial stack size.
     */
    private static final int STACK_SIZE = 16;

    /**
     * Request.
     */
    private XRPCRequest         m_request;

    /**
     * Container stack.
     */
    private Object[]            m_stack;

    /**
     * Container type stack.
     */
    private int[]               m_types;

    /**
     * Current size of the stack. Equals to the length of <code>m_stack</code>
     * and <code>m_types</code> array.
     */
    private int                 m_stackSize;

    /**
     * Top of the stack.
     */
    private int                 m_stackTop;

    /**
     * Current container.
     */
    private Object              m_container;

    /**
     * The type of current container or one of
     * <ul>
     * <li><code>val</code></li>
     * <li><code>null</code></li>
     * <li><code>include</code></li>
     * <li><code>response</code></li>
     * <li><code>fn</code></li>
     * <li><code>error</code></li>
     * </ul>
     */
    private int                 m_type;

    /**
     * Saved type of the container.
     */
    private int                 m_savedType;

    /**
     * The buffer for storing element value data.
     */
    private StringBuilder       m_buffer;

    /**
     * Name attribute of the current <code>val</code> element.
     */
    private String              m_valName;

    /**
     * List of XRPC calls. Fetched from the request.
     */
    private List<XRPCCall>      m_calls;

    /**
     * Current XRPC call.
     */
    private XRPCCall            m_call;

    /**
     * Call name.
     */
    private String              m_callName;

    /**
     * Call return value.
     */
    private Object              m_callValue;

    /**
     * Call index.
     */
    private int                 m_callIndex;

    /**
     * Initializes the state and parses the response XML.
     * 
     * @param request Call request to fill with the response.
     * @param parser  XML SAX parser.
     * @param input   XML response stream.
     * @throws XRPCTimeoutException when reading the response timed out.
     */
    public void parse(XRPCRequest request, SAXParser parser, InputSource input)
        throws XRPCProtocolException, XRPCTimeoutException,
               SAXException, IOException {
        // The callbacks read the request's calls and write results back into them. resetState
        // drops the reference on every outcome.
        m_request = request;
        try {
            // A socket read timeout is rethrown as XRPCTimeoutException, with the original as
            // cause.
            parser.parse(input, this);
        } catch (SocketTimeoutException te) {
            throw new XRPCTimeoutException("Failed to read response XML: "+
                                           te.getMessage(), te);
        } catch (SAXException e) {
            // Protocol errors are wrapped only to pass through the SAX callbacks. They are
            // unwrapped so callers see XRPCProtocolException, and other SAX failures pass through
            // unchanged.
            Exception cause = e.getException();
            if (cause instanceof XRPCProtocolException) {
                throw (XRPCProtocolException)cause;
            } else {
                throw e;
            }
        } finally {
            // Runs on success and on failure. The stack arrays and the buffer are kept for reuse.
            resetState();
        }
    }

    /**
     * Grows internal stack arrays.
     */
    private void growStack() {
        // Double stack size
        int new_size = m_stackSize << 1;
        // Called only when the stack is full, so all m_stackTop entries are copied. For example,
        // 16 slots become 32.
        Object[] new_stack = new Object[new_size];
        int[] new_types = new int[new_size];
        System.arraycopy(m_stack, 0, new_stack, 0, m_stackTop);
        System.arraycopy(m_types, 0, new_types, 0, m_stackTop);
        m_stack = new_stack;
        m_types = new_types;
        m_stackSize = new_size;
    }

    /**
     * Resets internal state.
     */
    private void resetState() {
        m_request = null;
        m_container = null;
        m_calls = null;
        m_call = null;
        m_callValue = null;
        // Release references held by the stack
        if (m_stack != null) {
            for (int i = 0; i < m_stackSize && m_stack[i] != null; i++) {
                m_stack[i] = null;
            }
        }
    }

    // ///////////////////////////
    // SAX handler implementation
    // ///////////////////////////

    /**
     * Receives notification of the start of the document.
     */
    @Override
    public void startDocument()
        throws SAXException {
        m_container = null;
        // Document level, outside of the response element
        m_type = XRPCBase.DOCUMENT_TYPE;
        // The calls are taken from the request when the document starts. Each response fn is
        // matched to them by position.
        m_calls = m_request.getCalls();
        m_call = null;
        m_callName = null;
        m_callIndex = 0;
        m_stackTop = 0;
        // Allocate default stack arrays if not allocated
        if (m_stack == null) {
            m_stack = new Object[STACK_SIZE];
            m_types = new int[STACK_SIZE];
            m_stackSize = STACK_SIZE;
        }
        // Allocate default element value buffer if not allocated
        if (m_buffer == null) {
            m_buffer = new StringBuilder();
        }
    }

    /**
     * Receives notification of the end of the document.
     * @throws SAXException on parsing error.
     */
    @Override
    public void endDocument()
        throws SAXException {
    }

    /**
     * Receives notification of the start of an element.
     * @param namespaceURI The Namespace URI, or the empty string if the
     *         element has no Namespace URI or if Namespace processing is
     *         not being performed.
     * @param localName The local name (without prefix), or the empty string if
     *         Namespace processing is not being performed.
     * @param qName The qualified name (with prefix), or the empty string if
     *         qualified names are not available.
     * @param atts The attributes attached to the element. If there are no
     *         attributes, it shall be an empty Attributes object.
     * @throws SAXException on parsing error.
     */
    @Override
    public void startElement(String namespaceURI,
                             String localName, // local name
                             String qName, // qualified name
                             Attributes atts)
        throws SAXException {
        try {

            if (qName.equals(XRPCBase.SCALAR_TAG)) {
                // Val
                m_valName = m_type == XRPCBase.MAP_TYPE ?
                            atts.getValue(XRPCBase.NAME_ATTR) :
                            null;
                m_savedType = m_type;
                m_type = XRPCBase.SCALAR_TYPE;
                m_buffer.setLength(0);
                return;
            }
            if (qName.equals(XRPCBase.LIST_TAG)) {
                // List
                ArrayList list = new ArrayList();
                // Attached while m_type still names the parent, then the parent is pushed. Inside
                // an fn with rc OK, the list becomes the return value.
                addChild(atts, list, XRPCBase.LIST_TYPE);
                // Push container
                if (m_stackTop == m_stackSize) {
                    growStack();
                }
                m_stack[m_stackTop] = m_container;
                m_types[m_stackTop] = m_type;
                ++m_stackTop;
                m_container = list;
                m_type = XRPCBase.LIST_TYPE;
                return;
            }
            if (qName.equals(XRPCBase.MAP_TAG)) {
                // Map
                HashMap map = new HashMap();
                addChild(atts, map, XRPCBase.MAP_TYPE);
                // Push container
                if (m_stackTop == m_stackSize) {
                    growStack();
                }
                m_stack[m_stackTop] = m_container;
                m_types[m_stackTop] = m_type;
                ++m_stackTop;
                m_container = map;
                m_type = XRPCBase.MAP_TYPE;
                return;
            }
            if (qName.equals(XRPCBase.CALL_TAG)) {
                // Call
                startCallTag(atts);
                return;
            }
            if (qName.equals(XRPCBase.NULL_TAG)) {
                // Null
                addChild(atts, null, XRPCBase.NULL_TYPE);
                m_savedType = m_type;
                m_type = XRPCBase.NULL_TYPE;
                return;
            }
            if (qName.equals(XRPCBase.RESPONSE_TAG)) {
                // Set remote version
                if (namespaceURI == null || namespaceURI.length() == 0) {
                    namespaceURI = atts.getValue(XRPCBase.NS_ATTR);
                }
                m_request.setRemoteVersion(namespaceURI);
                // Start response processing
                if (m_container != null) {
                    // m_container is null only before the response opens and is not cleared
                    // afterwards, so a nested or second response is rejected.
                    throw new XRPCProtocolException("Invalid child \""+
                                                    "response"+
                                                    "\" for parent \""+
                                                    XRPCBase.getTagName(m_type)+
                                                    '"');
                }
                m_container = m_request;
                m_type = XRPCBase.RESPONSE_TYPE;
                return;
            }
            if (qName.equals(XRPCBase.ERROR_TAG)) {
                // Error
                startErrorTag(atts);
                return;
            }
            if (qName.equals(XRPCBase.INCLUDE_TAG)) {
                // Include
                String cid = atts.getValue(XRPCBase.HREF_ATTR);
                // An href without the prefix is used as given, and a missing href passes null.
                if (cid != null && cid.startsWith(XRPCBase.CID_PREFIX)) {
                    // Strip "cid:" prefix
                    cid = cid.substring(XRPCBase.CID_PREFIX_SIZE);
                }
                // Inside an fn with rc OK, the included data becomes the return value.
                addChild(atts, m_request.getInputDataHandler(cid), 
                         XRPCBase.INCLUDE_TYPE);
                m_savedType = m_type;
                m_type = XRPCBase.INCLUDE_TYPE;
                return;
            }
            // Unknown start tag: protocol error
            throw new XRPCProtocolException("Invalid start tag: \""+
                                            qName+'"');
        } catch (XRPCProtocolException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Adds a child element value to the container of the response tree.
     * @param atts XML element attributes.
     * @param value Value of the element.
     * @param type Type of the element.
     * @throws XRPCProtocolException when child value is invalid.
     */
    private void addChild(Attributes atts, Object value, int type)
        throws XRPCProtocolException {
        // m_type is the state of the receiving container. Only list, map and a freshly opened
        // successful fn accept values.
        switch (m_type) {
            case XRPCBase.LIST_TYPE: {
                // List
                ((List)m_container).add(value);
                break;
            }
            case XRPCBase.MAP_TYPE: {
                // Map
                String name = atts != null ?
                              atts.getValue(XRPCBase.NAME_ATTR) :
                              m_valName;
                // Missing map keys become empty strings
                if (name == null) {
                    name = "";
                }
                Map map = (Map)m_container;
                // A repeated key such as "a" replaces the entry instead of adding one, so the size
                // does not grow.
                int old_size = map.size();
                map.put(name, value);
                // Disallow duplicate map keys
                if (map.size() == old_size) {
                    throw new XRPCProtocolException("Duplicate map key: \""+
                                                    name+"\" (call["+
                                                    m_callIndex+"]: \""+
                                                    m_callName+"\")");
                }
                break;
            }
            case XRPCBase.CALL_TYPE: {
                // Call return value
                m_callValue = value;
                m_type = XRPCBase.CALL_DONE_TYPE;
                break;
            }
            default: {
                // Unexpected data in container
                throw new XRPCProtocolException("Invalid child \""+
                                                XRPCBase.getTagName(type)+
                                                "\" for parent \""+
                                                XRPCBase.getTagName(m_type)+
                                                "\" (call["+
                                                m_callIndex+"]: \""+
                                                m_callName+"\")");
            }
        }
    }

    /**
     * Handles call start tag.
     * @param atts Call element attributes.
     * @throws XRPCProtocolException when <code>fn</code> element could not
     *          be parsed.
     */
    private void startCallTag(Attributes atts)
        throws XRPCProtocolException {
        // fn is accepted only at response level. After a response-level error the state is 11, so
        // no fn may follow.
        if (m_type != XRPCBase.RESPONSE_TYPE) {
            throw new XRPCProtocolException("Invalid parent \""+
                                            XRPCBase.getTagName(m_type)+
                                            "\" for \""+"fn"+
                                            "\" (expected \""+
                                            "response"+"\")");
        }
        String name = atts.getValue(XRPCBase.NAME_ATTR);
        if (name == null) {
            throw new XRPCProtocolException("Failed to process call["+m_callIndex+
                                            "]: missing \""+"name"+
                                            "\" attribute");
        }
        // Calls are matched by position. For example, the third fn must carry the name of the
        // request's third call, and fn elements beyond the request's count are rejected.
        if (m_callIndex >= m_calls.size()) {
            throw new XRPCProtocolException("Unexpected call["+
                                            m_callIndex+"]: \""+name+
                                            "\" (request contains "+
                                            m_calls.size()+
                                            " calls)");
        }
        XRPCCall call = m_calls.get(m_callIndex);
        if (!name.equals(call.getName())) {
            throw new XRPCProtocolException("Invalid name for "+
                                            "call["+m_callIndex+
                                            "]: \""+name+"\" "+
                                            "(expected \""+
                                            call.getName()+"\")");
        }
        int type = XRPCBase.CALL_TYPE;
        // Map abort status
        boolean retVal = false;
        // A missing abort attribute counts as false, and the flag must equal what the request
        // asked for.
        String status = atts.getValue(XRPCBase.ABORT_ATTR);
        if (status != null) {
            try {
                retVal = XRPCBase.parseBoolean(status);
            } catch (IllegalArgumentException e) {
                throw new XRPCProtocolException("Invalid value for "+
                                                "\"abort\" attribute: \""+
                                                status+"\" (call["+
                                                m_callIndex+"]: \""+
                                                name+"\")");
            }
        }
        if (call.isAbortRequested() != retVal) {
            // Abort status does not match the request
            throw new XRPCProtocolException("Unexpected abort status \""+
                                            retVal+"\" (call["+
                                            m_callIndex+"]: \""+
                                            name+"\")");
        }
        // Parse call result code
        status = atts.getValue(XRPCBase.RCODE_ATTR);
        // rc is required. "OK" expects a return value (state CALL_TYPE). Any other non-empty code is
        // stored on the call, and state CALL_FAIL_TYPE then requires a matching error element.
        if (status == null || status.length() == 0) {
            throw new XRPCProtocolException("Missing or empty \"rc\" "+
                                            "attribute (call["+
                                            m_callIndex+"]: \""+
                                            name+"\")");
        } else if (!status.equals("OK")) {
            // Error response
            call.setErrorCode(status);
            type = XRPCBase.CALL_FAIL_TYPE;
        }
        // Assign call context
        m_container = call;
        m_type = type;
        m_call = call;
        m_callName = name;
        // Cleared for each call so a value from the previous fn cannot be delivered for this one.
        m_callValue = null;
    }

    /**
     * Handles error start tag.
     * @param atts Error element attributes.
     * @throws XRPCProtocolException when <code>error</code> element could not
     *          be parsed.
     */
    private void startErrorTag(Attributes atts)
        throws XRPCProtocolException {
        String code = atts.getValue(XRPCBase.ECODE_ATTR);
        // In state CALL_FAIL_TYPE the error belongs to the call, and its code must equal the rc recorded at the
        // fn start.
        if (m_type == XRPCBase.CALL_FAIL_TYPE) {
            // Error response of the call
            if (code == null || !code.equals(m_call.getErrorCode())) {
                throw new XRPCProtocolException("Error code mismatch: "+
                                                "rc=\""+m_call.getErrorCode()+
                                                "\", "+"code"+
                                                "=\""+code+
                                                "\" (call["+
                                                m_callIndex+"]: \""+
                                                m_callName+"\")");
            }
            // Saved state CALL_FAIL_TYPE tells endErrorTag to store the text on the call. State ERROR_TYPE collects the
            // text.
            m_savedType = m_type;
            m_type = XRPCBase.ERROR_TYPE;
            m_buffer.setLength(0);
        } else if (m_type == XRPCBase.RESPONSE_TYPE) {
            // Request failure: no calls
            if (m_callIndex > 0) {
                // A response-level error is allowed only before any fn. It is rejected once
                // call[0] has been read.
                throw new XRPCProtocolException("Invalid child element \""+
                                                "error"+
                                                "\" that follows "+
                                                m_callIndex+" \""+
                                                "fn"+
                                                "\" element(s) in container \""+
                                                "response"+'"');
            }
            if (code == null || code.length() == 0) {
                throw new XRPCProtocolException("Missing or empty \""+
                                                "code"+
                                                "\" attribute for \""+
                                                "error"+
                                                "\" element in container \""+
                                                "response"+'"');
            }
            // Set request error code
            m_request.setErrorCode(code);
            // Saved state RESP_FAIL_TYPE marks a response-level failure, so endErrorTag stores the text on the
            // request.
            m_savedType = XRPCBase.RESP_FAIL_TYPE;
            m_type = XRPCBase.ERROR_TYPE;
            m_buffer.setLength(0);
        } else {
            // An error inside a value, a list, a map or a successful fn is rejected.
            throw new XRPCProtocolException("Invalid child element \""+
                                            "error"+
                                            "\" in container \""+
                                            XRPCBase.getTagName(m_type)+'"');
        }
    }

    /**
     * Handles error end tag.
     * @throws XRPCProtocolException when <code>error</code> element is in an
     *          unexpected container.
     */
    private void endErrorTag()
        throws XRPCProtocolException {
        // For a call error, state CALL_DONE_TYPE then allows only the fn end tag.
        if (m_savedType == XRPCBase.CALL_FAIL_TYPE) {
            m_call.setErrorMessage(m_buffer.toString());
            m_type = XRPCBase.CALL_DONE_TYPE;
        } else if (m_savedType == XRPCBase.RESP_FAIL_TYPE) {
            // State RESP_FAIL_TYPE stays until the response ends and makes its call-count check pass even when
            // no fn was sent.
            m_request.setErrorMessage(m_buffer.toString());
            m_type = XRPCBase.RESP_FAIL_TYPE;
        } else { // Unexpected element: protocol error
            throw new XRPCProtocolException("Unexpected container \""+
                                            XRPCBase.getTagName(m_savedType)+
                                            "\" "+
                                            "for end tag \""+
                                            "error"+'"');
        }
    }

    /**
     * Receives notification of character data.
     * @param ch The characters.
     * @param start The start position in the character array.
     * @param length The number of characters to use from the character array.
     * @throws SAXException on parsing error.
     */
    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException {
        // Collect cdata if in value or error message state
        if (m_type == XRPCBase.SCALAR_TYPE ||
            m_type == XRPCBase.ERROR_TYPE) {
            // Value text and error text both accumulate here. Each start tag clears the buffer
            // first.
            m_buffer.append(ch, start, length);
        } else {
            // Ignore whitespaces
            int i = length;
            while (i-- > 0) {
                char cc = ch[start+i];
                if (cc != '\n' && cc != ' ' && cc != '\t' &&
                    cc != '\r') {
                    throw new SAXException(
                        new XRPCProtocolException("Unexpected text \""+
                                                  new String(ch, start,
                                                             length)+
                                                  "\" in container \""+
                                                  XRPCBase.getTagName(m_type)+
                                                  '"'));
                }
            }
        }
    }

    /**
     * Receives notification of the end of an element.
     * @param uri The Namespace URI, or the empty string if the
     *         element has no Namespace URI or if Namespace processing is
     *         not being performed.
     * @param localName The local name (without prefix), or the empty string if
     *         Namespace processing is not being performed.
     * @param qName The qualified name (with prefix), or the empty string if
     *         qualified names are not available.
     * @throws SAXException on parsing error.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {
        try {

            // The enclosing state is restored before addChild, which dispatches on it. An empty
            // val gives "".
            if (qName.equals(XRPCBase.SCALAR_TAG)) {
                // Val
                m_type = m_savedType;
                // Add scalar
                addChild(null, m_buffer.toString(), XRPCBase.SCALAR_TYPE);
                return;
            }
            if (qName.equals(XRPCBase.LIST_TAG)) {
                // Pop container
                --m_stackTop;
                // Restores the parent saved by the matching start tag.
                m_container = m_stack[m_stackTop];
                m_type = m_types[m_stackTop];
                return;
            }
            if (qName.equals(XRPCBase.MAP_TAG)) {
                // Pop container
                --m_stackTop;
                m_container = m_stack[m_stackTop];
                m_type = m_types[m_stackTop];
                return;
            }
            if (qName.equals(XRPCBase.CALL_TAG)) {
                // State CALL_FAIL_TYPE still set means the fn had a non-OK rc but no error element.
                if (m_type == XRPCBase.CALL_FAIL_TYPE) {
                    throw new XRPCProtocolException("Expected \""+
                                                    "error"+
                                                    "\" with attribute: "+
                                                    "code"+
                                                    "=\""+
                                                    m_call.getErrorCode()+
                                                    "\" (call["+
                                                    m_callIndex+"]: \""+
                                                    m_callName+"\")");
                }
                // Calls with an error code never reach processReturnValue. Their code and message
                // stay on the call.
                if (m_call.getErrorCode() == null) {
                    // Only handle response if there is no error code
                    if (m_callValue != null) {
                        // Get signature and convert return value according to it
                        APIDataType[] signature = m_call.getSignature();
                        // Without a signature the raw value is delivered. Otherwise the first
                        // entry is the return type. A null value skips conversion but is still
                        // delivered.
                        if (signature != null) {
                            try {
                                m_callValue = XRPCBase.convertValue(m_callValue,
                                                                    signature[0],
                                                                    false);
                            } catch (Exception e) {
                                // Any conversion failure, including a runtime exception, becomes a
                                // protocol error with the original as cause.
                                throw new XRPCProtocolException("Return value "+
                                                                "type "+
                                                                "conversion "+
                                                                "failed (call["+
                                                                m_callIndex+
                                                                "]: \""+
                                                                m_callName+
                                                                "\"): "+e, e);
                            }
                        }
                    }
                    try {
                        // Listener exceptions are wrapped the same way and abort the rest of the
                        // response.
                        m_call.processReturnValue(m_callValue);
                    } catch (Exception e) {
                        throw new XRPCProtocolException("Return value "+
                                                        "listener "+
                                                        "failed (call["+m_callIndex+
                                                        "]: \""+m_callName+
                                                        "\"): "+e, e);
                    }
                }
                // Call is finalized: reset call context
                m_call = null;
                m_callName = null;
                // The index counts finished calls, so the next fn is matched against the next
                // request call.
                ++m_callIndex;
                m_container = m_request;
                m_type = XRPCBase.RESPONSE_TYPE;
                return;
            }
            if (qName.equals(XRPCBase.NULL_TAG)) {
                // Null
                m_type = m_savedType;
                return;
            }
            if (qName.equals(XRPCBase.RESPONSE_TAG)) {
                // Do call/error match if no global error specified
                if (m_type != XRPCBase.RESP_FAIL_TYPE &&
                    m_callIndex < m_calls.size()) {
                    // Unless a response-level error was sent, every request call needs its fn. For
                    // example, 2 of 3 fails. Too many fn elements are already rejected at fn
                    // start.
                    throw new XRPCProtocolException("Response contains "+
                                                    m_callIndex+
                                                    " out of "+
                                                    m_calls.size()+
                                                    " calls");
                }
                m_type = XRPCBase.DOCUMENT_TYPE;
                return;
            }
            if (qName.equals(XRPCBase.ERROR_TAG)) {
                // Error
                endErrorTag();
                return;
            }
            if (qName.equals(XRPCBase.INCLUDE_TAG)) {
                // Include
                m_type = m_savedType;
                return;
            }
            // Unknown end tag: protocol error
            throw new XRPCProtocolException("Invalid end tag: \""+
                                            qName+'"');
        } catch (XRPCProtocolException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Receives notification of a parser error.
     * @param e The parser exception.
     * @throws SAXParseException on parsing error.
     */
    @Override
    public void error(SAXParseException e)
        throws SAXParseException {
        // DefaultHandler ignores recoverable parser errors. Rethrowing makes them end the parse.
        throw e;
    }

}
