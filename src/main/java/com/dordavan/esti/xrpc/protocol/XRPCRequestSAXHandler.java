package com.dordavan.esti.xrpc.protocol;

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
 * <code>XRPCRequestSAXHandler</code> implements an XML SAX handler for parsing
 * the XML request data stream.
 */

public class XRPCRequestSAXHandler extends DefaultHandler {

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
     * <li><code>request</code></li>
     * <li><code>fn</code></li>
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
     * Call.
     */
    private XRPCCall            m_call;

    /**
     * Call name.
     */
    private String              m_callName;

    /**
     * Call index.
     */
    private int                 m_callIndex;

    /**
     * Initializes the state and parses the request XML.
     * 
     * @param request Call request to initialize.
     * @param parser XML SAX parser.
     * @param input XML request stream.
     * @throws XRPCTimeoutException when reading the request timed out.
     */
    public void parse(XRPCRequest request, SAXParser parser, InputSource input)
        throws XRPCProtocolException, XRPCTimeoutException,
               SAXException, IOException {
        // The request is stored before parsing because the callbacks add calls to it and set its
        // attributes; resetState drops the reference again on every outcome.
        m_request = request;
        try {
            // A read timeout on the underlying socket comes out of the parser as
            // SocketTimeoutException and is rethrown as XRPCTimeoutException, with the original as
            // cause.
            parser.parse(input, this);
        } catch (SocketTimeoutException te) {
            throw new XRPCTimeoutException("Failed to read request XML: "+
                                          te.getMessage(), te);
        } catch (SAXException e) {
            // SAX callbacks can only throw SAXException, so protocol errors travel wrapped in it.
            // Unwrapping them here lets callers catch XRPCProtocolException directly. Any other
            // SAX failure is rethrown unchanged.
            Exception cause = e.getException();
            if (cause instanceof XRPCProtocolException) {
                throw (XRPCProtocolException)cause;
            } else {
                throw e;
            }
        } finally {
            // Runs on success and on failure. The stack arrays and the value buffer are kept so
            // the next parse with this handler can reuse them.
            resetState();
        }
    }

    /**
     * Grows internal stack arrays.
     */
    private void growStack() {
        // Double stack size
        int new_size = m_stackSize << 1;
        // Called only when m_stackTop equals m_stackSize, so all m_stackTop entries are copied.
        // For example, 16 slots become 32 on the seventeenth nested push.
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
        m_call = null;
        // Release references held by the stack
        if (m_stack != null) {
            // Dropping these references lets the parsed containers be collected while the handler
            // itself is kept for reuse.
            for (int i = 0; i < m_stackSize && m_stack[i] != null; i++) {
                m_stack[i] = null;
            }
        }
    }

    // ///////////////////////////
    // SAX handler implementation
    // ///////////////////////////

    /**
     * Receive notification of the start of the document.
     */
    @Override
    public void startDocument()
        throws SAXException {
        // Per-document state is reset here so a reused handler starts at document level with an
        // empty stack.
        m_container = null;
        // Document level, outside of the request element
        m_type = XRPCBase.DOCUMENT_TYPE;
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
     * Receive notification of the end of the document.
     * @throws SAXException on parsing error.
     */
    @Override
    public void endDocument()
        throws SAXException {
    }

    /**
     * Receive notification of the start of an element.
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

            // Dispatch is on qName alone, so a prefixed tag such as x:val is an unknown tag and
            // aborts the parse.
            if (qName.equals(XRPCBase.SCALAR_TAG)) {
                // Val
                m_valName = m_type != XRPCBase.LIST_TYPE ?
                            atts.getValue(XRPCBase.NAME_ATTR) : null;
                // Inside a list the name attribute is ignored. One saved slot is enough because
                // val, null and include accept no child elements: any element inside them makes
                // the parse fail.
                m_savedType = m_type;
                m_type = XRPCBase.SCALAR_TYPE;
                // Cleared so text from an earlier value cannot leak into this one; characters
                // appends to it chunk by chunk.
                m_buffer.setLength(0);
                return;
            }

            if (qName.equals(XRPCBase.LIST_TAG)) {
                // A list directly inside a freshly opened fn is its parameter list. It is not
                // pushed, and in state PARAM_TYPE each child becomes a call parameter.
                if (m_type == XRPCBase.CALL_TYPE) {
                    // Parameter list of the call
                    m_type = XRPCBase.PARAM_TYPE;
                    return;
                }

                // List
                ArrayList list = new ArrayList();
                // The list is attached while m_type still names the parent, and only then is the
                // parent pushed. Reversing the two steps would add the list to itself.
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
                // Same order as for lists. A map inside a map takes its key from its own name
                // attribute.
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

            if (qName.equals(XRPCBase.REQUEST_TAG)) {
                // Request
                startRequestTag(atts, namespaceURI);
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
                // Like null, include adds its value at the start tag and then rejects any content
                // until its end tag.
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
     * Adds a child element value to the container of the request tree.
     * @param atts XML element attributes.
     * @param value Value of the element.
     * @param type Type of the element.
     * @throws XRPCProtocolException when child value is invalid.
     */
    private void addChild(Attributes atts, Object value, int type)
        throws XRPCProtocolException {
        // m_type here is the state of the container receiving the value. Callers restore it before
        // calling. Inside a list, names are ignored. Any state other than list, map or parameter
        // list rejects the child.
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
                // A repeated key, such as two children both named "a", replaces the entry instead
                // of adding one, so the size stays the same.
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
            case XRPCBase.PARAM_TYPE: {
                // Call parameter
                String pname = atts != null ?
                               atts.getValue(XRPCBase.NAME_ATTR) :
                               m_valName;
                m_call.addParameter(new XRPCParameter(pname, value));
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
        // fn is accepted only directly inside request (state REQUEST_TYPE). Calls therefore cannot nest or
        // follow the request end tag.
        if (m_type != XRPCBase.REQUEST_TYPE) {
            throw new XRPCProtocolException("Invalid parent \""+
                                            XRPCBase.getTagName(m_type)+
                                            "\" for \""+"fn"+
                                            "\" (expected \""+
                                            "request"+"\")");
        }
        String name = atts.getValue(XRPCBase.NAME_ATTR);
        if (name == null) {
            throw new XRPCProtocolException("Failed to process \""+
                                            "fn"+
                                            "\": missing \"name\" attribute");
        }
        // Create the call
        XRPCCall call = new XRPCCall(name);
        // Parse optional abort status
        String option = atts.getValue(XRPCBase.ABORT_ATTR);
        if (option != null) {
            try {
                // A value that parseBoolean rejects becomes a protocol error naming the call
                // position.
                call.setAbortRequested(XRPCBase.parseBoolean(option));
            } catch (IllegalArgumentException e) {
                throw new XRPCProtocolException("Invalid value for "+
                                                "\"abort\" attribute: \""+
                                                option+"\" (call["+
                                                m_callIndex+"]: \""+
                                                name+"\")");
            }
        }
        // The call joins the request before its parameters are read. The parameters are converted
        // when fn ends.
        m_request.addCall(call);
        // Assign call context
        m_container = call;
        // In state CALL_TYPE only a list may follow as the parameter list. Any other child fails in
        // addChild, and an fn with no list has no parameters.
        m_type = XRPCBase.CALL_TYPE;
        m_call = call;
        m_callName = name;
    }

    /**
     * Handles request start tag.
     * @param atts Request element attributes.
     * @param ns Namespace URI of the request element.
     * @throws XRPCProtocolException when <code>request</code> element could
     *          not be parsed.
     */
    private void startRequestTag(Attributes atts, String ns)
        throws XRPCProtocolException {
        // m_container is null only before the request opens and is not cleared at its end. Both a
        // nested request and a second request in the same document are therefore rejected.
        if (m_container != null) {
            throw new XRPCProtocolException("Invalid child element: \""+
                                            "request"+"\"");
        }
        m_container = m_request;
        m_type = XRPCBase.REQUEST_TYPE;
        // Set remote version
        if (ns == null || ns.length() == 0) {
            // With namespace processing off, the URI is empty and the declaration arrives as a
            // plain xmlns attribute. If neither is present, the version is null.
            ns = atts.getValue(XRPCBase.NS_ATTR);
        }
        m_request.setRemoteVersion(ns);
        // Reset timeout
        int timeout = 0;
        String time = atts.getValue(XRPCBase.TIMEOUT_ATTR);
        if (time != null) {
            try {
                // A missing time gives 0. parseInt accepts a sign, so "-5" passes, while a value
                // beyond int range such as "3000000000" fails like any other non-number.
                timeout = Integer.parseInt(time);
            } catch (NumberFormatException e) {
                throw new XRPCProtocolException("Invalid request timeout: \""+
                                                time+"\"");
            }
        }
        // Timeout, source and calls are reset on every request element, so nothing from an earlier
        // parse into the same request object survives.
        m_request.setTimeout(timeout);
        // Reset source URI
        m_request.setSource(atts.getValue(XRPCBase.SOURCE_ATTR));
        // Clear calls
        m_request.clearCalls();
    }

    /**
     * Receive notification of character data.
     * @param ch The characters.
     * @param start The start position in the character array.
     * @param length The number of characters to use from the character array.
     * @throws SAXException on parsing error.
     */
    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException {
        // Collect cdata if in value state
        if (m_type == XRPCBase.SCALAR_TYPE) {
            // SAX may deliver one text node in several chunks, so the chunks are appended. The
            // buffer is read at the end tag.
            m_buffer.append(ch, start, length);
        } else {
            // Ignore whitespaces
            int i = length;
            // Outside a value only space, tab, CR and LF are allowed. Any other character,
            // including other Unicode spaces, aborts the parse and puts the whole chunk in the
            // message.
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
     * Receive notification of the end of an element.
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

            if (qName.equals(XRPCBase.SCALAR_TAG)) {
                // Val
                m_type = m_savedType;
                // m_type was restored just above so that addChild sees the enclosing container.
                // The value is the whole buffered text, which is "" for an empty element.
                addChild(null, m_buffer.toString(), XRPCBase.SCALAR_TYPE);
                return;
            }

            if (qName.equals(XRPCBase.LIST_TAG)) {
                // End of the parameter list. State CALL_DONE_TYPE then rejects any further child of this fn.
                if (m_type == XRPCBase.PARAM_TYPE) {
                    // End of the call parameter list
                    m_type = XRPCBase.CALL_DONE_TYPE;
                    return;
                }
                // Pop container
                --m_stackTop;
                // Restores the parent saved by the matching start tag. The parser pairs every end
                // tag with its start, so pops match pushes.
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
                // Convert call parameters
                XRPCBase.convertParameters(m_call, m_callIndex);
                // Call is finalized: reset call context
                m_call = null;
                // convertParameters received the zero-based position of this call, and the index
                // advances only afterwards.
                m_callName = null;
                ++m_callIndex;
                // Back in request state, so another fn may follow.
                m_container = m_request;
                m_type = XRPCBase.REQUEST_TYPE;
                return;
            }

            if (qName.equals(XRPCBase.NULL_TAG)) {
                // Null
                m_type = m_savedType;
                return;
            }

            if (qName.equals(XRPCBase.REQUEST_TAG)) {
                // Request
                m_type = XRPCBase.DOCUMENT_TYPE;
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
     * Receive notification of a parser error.
     * @param e The parser exception.
     * @throws SAXParseException on parsing error.
     */
    @Override
    public void error(SAXParseException e)
        throws SAXParseException {
        // DefaultHandler ignores recoverable parser errors. Rethrowing makes them end the parse
        // like fatal ones.
        throw e;
    }

}
