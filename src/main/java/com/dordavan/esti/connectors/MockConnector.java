package com.dordavan.esti.connectors;

import com.dordavan.esti.util.KeyValuePair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A mock implementation of DataConnection that can be configured for test.
 * It should be initially configured, via the setter methods, with the expected
 * request string as well as the desired response strings.  If more than one of 
 * each request/response pair is needed, multiple instances of this class can
 * be used.  Operations are sequential with a single request received and a single
 * response to be sent and so on.  Additional methods for configuration include
 * methods to set a ConnectorException which will be thrown during send or
 * receive as well as methods for setting expected request headers and
 * response headers.
 * 
 *
 */

public class MockConnector extends AbstractDataConnection
{
    private String m_request;
    private String m_response;
    private Map<String,String> m_requestHeaders=new HashMap<String,String>();
    private Map<String,String> m_responseHeaders=new HashMap<String,String>();
    private ConnectorException m_receiveException;
    private ConnectorException m_sendException;
    /**
     * getResponseObject consumes this from the front. It is the same list passed to
     * setResponseObjects, so that list must be mutable.
     */
    private List<KeyValuePair> m_responseObjects;

    @Override
    public void send(String operation, byte[] byteArray, int length)
    throws ConnectorException
    {
        // Decodes with the platform default and passes a null encoding.
        this.send(operation, new String(byteArray, 0, length), null);
    }

    @Override
    public void send(String operation, String content, String encoding)
    throws ConnectorException
    {
        // The header check runs before the body check, and both run before the configured send
        // exception. A mismatch throws IllegalStateException rather than ConnectorException.
        checkRequestHeaders();
        assertStringsEqual("Request body mismatch", m_request, content);
        if (m_sendException != null)
        {
            setInvalid();
            throw m_sendException;
        }
    }

    @Override
    public InputStream receive() throws ConnectorException
    {
        // The same exception instance is rethrown on every call until reset or replaced.
        if (m_receiveException != null)
        {
            setInvalid();
            throw m_receiveException;
        }
        if (m_response == null)
        {
            return null;
        }
        // Encoded with the platform default charset.
        byte [] bytes = m_response.getBytes();
        // Each response is handed out once. Later calls return null until a new response is set.
        m_response = null;
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public String getResponseString() throws ConnectorException
    {
        if (m_receiveException != null)
        {
            setInvalid();
            throw m_receiveException;
        }
        String response = m_response;
        m_response = null;
        return response;
    }

    @Override
    public ByteBuffer getResponseBytes() throws ConnectorException
    {
        if (m_receiveException != null)
        {
            setInvalid();
            throw m_receiveException;
        }
        if (m_response == null)
        {
            return null;
        }
        byte[] bytes = m_response.getBytes();
        m_response = null;
        return new ByteBuffer(bytes, 0 , bytes.length);
    }

    @Override
    public KeyValuePair getResponseObject() throws ConnectorException
    {
        if (m_receiveException != null)
        {
            setInvalid();
            throw m_receiveException;
        }
        if (m_responseObjects == null || m_responseObjects.size() ==0)
        {
            return null;
        }

        return m_responseObjects.remove(0);
    }

    @Override
    public String getResponseProperty(String name)
    {
        return m_responseHeaders.get(name);
    }

    /**
     * Sets the queue of response objects; each call to getResponseObject
     * removes and returns the first one.
     * @param objects
     */
    public void setResponseObjects(List<KeyValuePair> objects)
    {
        m_responseObjects = objects;
    }

    public void setRequestString(String request)
    {
        m_request=request;
    }

    public void setResponseString(String response)
    {
        m_response=response;
    }

    public void setReceiveException(ConnectorException err)
    {
        m_receiveException=err;
    }

    public void setSendException(ConnectorException err)
    {
        m_sendException=err;
    }

    public void setRequestHeaders(Map<String,String> headers)
    {
        // reset clears whichever map was last set here, including one passed in by the caller.
        m_requestHeaders=headers;
    }

    public void setResponseHeaders(Map<String,String> headers)
    {
        m_responseHeaders=headers;
    }
    private void checkRequestHeaders()
    {
        // Only headers listed as expected are checked. Extra request properties are ignored.
        for(Map.Entry<String,String> me : m_requestHeaders.entrySet())
        {
            assertStringsEqual("Request header mismatch", me.getValue(), this.getRequestProperty(me.getKey()));
        }
    }
    
    public void assertStringsEqual(String msg, String a, String b)
    {
        if (!stringsEqual(a,b))
        {
            throw new IllegalStateException(msg + ": (" + a + ") != (" + b + ")");
        }
    }
    
    public boolean stringsEqual(String a, String b)
    {
        // Two nulls are equal; a single null is not.
        if (a == null || b == null)
        {
            return a == b;
        }
        return a.equals(b);
    }

    public void reset()
    {
        m_request=null;
        m_response=null;
        m_receiveException=null;
        m_sendException=null;
        m_responseObjects=null;
        // Also clears request properties set on the connector, not just the expectations.
        this.clearRequestProperties();
        m_requestHeaders.clear();
        m_responseHeaders.clear();
    }
}
