package com.dordavan.esti.connectors;

import com.dordavan.esti.util.KeyValuePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Connector class for HTTP GET protocol.  This protocol has limited use.  The send method
 * may accept data which will be appended to the Host property give to the connector.
 * If data is sent to this object it is expected to be application/x-www-form-urlencoded
 * data.  This class will support any protocol
 * and will connect to the destination specified in the Host property through that protocol.
 *
 * Required properties:
 * <ul>
 * <li>Host - The http, https, or other protocol URI to be connected
 * </ul>
 *
 * Optional properties:
 * <ul>
 * <li>ConnectTimeout - The time to wait in milliseconds while establishing connection
 * <li>ReadTimeout - The time to wait in milliseconds while receiving data
 * <li>ConnectErrorInv - The number of errors allowed on connect before connection is
 * declared invalid
 * <li>The request headers which will be sent with the connection.  This list may vary
 * according to protocol and desired server processes.  Typical examples are:
 * <li> - Content-Type
 * <li> - Authorization
 * <li> - SOAPAction
 * </ul>
 */
public class HttpGetConnector extends HttpPostConnector
{
    //size of buffer to read
    protected static final int GET_SIZE = 16384;

    /**
     * The 16384-byte receive buffer is set directly, not through setBufferSize. It stays above
     * CHUNK_SIZE, which receiveByteBuffer relies on when it grows the buffer.
     */
    public HttpGetConnector()
    {
        //this class uses a smaller buffer
        m_bufSize = GET_SIZE;
    }

    /**
     * Appends the string data to the host URL and opens a GET connection
     * @param operation
     * @param content
     * @param encoding
     * @throws ConnectorException
     */
    @Override
    public void send(String operation, String content, String encoding)
    throws ConnectorException
    {
        long now = System.currentTimeMillis();
        int to=this.getOperationTimeout();
        // An operation timeout of zero or less gives a deadline of 0, which receiveByteBuffer
        // treats as no limit.
        m_operationDeadline = to > 0 ? now + to : 0;
        // Cleared before connecting so that a failed connect leaves receive refusing to run.
        m_contentSent=false;
        this.setOperation(operation);
        setLastUseTime();
        if (m_log.isDebugEnabled())
        {
            m_log.debug("Connector id "+this.getID()+" Sending: \n"+content);
        }

        openGETConnection(content);
        m_contentSent=true;

        if (m_log.isInfoEnabled())
        {
            m_log.info("Connector id "+this.getID()+" (op="+this.getOperation()+") send time: "+(System.currentTimeMillis()-now)+" ms");
        }
    }

    /**
     * Decodes the bytes with the connector encoding, or the platform default when none is set, so
     * they can be appended to the URL as text.
     */
    @Override
    public void send(String operation, byte[] byteArray, int length)
    throws ConnectorException
    {
        String content = null;
        String enc = this.getEncoding();
        try {
            if (enc != null) {
                content = new String(byteArray, 0, length, enc);
            } else {
                content = new String(byteArray, 0, length);
            }
        } catch (UnsupportedEncodingException e) {
            throw new ConnectorEncodingException("Failed to get string value: "+e.getMessage(), e);
        }
        this.send(operation, content, enc);
    }

    protected void openGETConnection(String content) throws ConnectorException
    {
        try
        {
            // A new URL is built on each call because the query changes. The cached m_url is not
            // used here.
            String host=getHost();
            if (content != null && content.length() > 0)
            {
                StringBuilder sb=new StringBuilder(host);
                if (!content.contains("?"))
                {
                    // a query already in the host URL is continued
                    sb.append((host.indexOf('?') < 0) ? '?' : '&');
                }
                sb.append(content);
                host=sb.toString();
            }
            URL url = new URL(host);
            m_connection = (HttpURLConnection)url.openConnection();
            // No request body is written, so the request stays a GET.
            m_connection.setDoOutput(false);
            m_connection.setUseCaches(false);
            m_connection.setConnectTimeout(getConnectTimeout());
            m_connection.setReadTimeout(getReadTimeout());

            //add all the header attributes
            List<KeyValuePair <String,String>> headers=getRequestPropertyList();

            if (headers != null)
            {
                for (KeyValuePair <String,String> header : headers)
                {
                    m_connection.setRequestProperty(header.getKey(),header.getValue());
                    if (m_log.isDebugEnabled())
                    {
                        m_log.debug("Sent request header "+header.getKey()+" = "+header.getValue());
                    }
                }
            }

            //make the connection
            m_connection.connect();
            // Only consecutive failures count toward invalidation.
            m_connectErrorCount = 0;

            return;
        }
        catch (IOException ex)
        {
            // With a ConnectErrorMax of 3, the third failure in a row marks the connector invalid.
            // Earlier failures only throw.
            if (++m_connectErrorCount >= this.getConnectErrorMax())
            {
                this.setInvalid();
            }
            m_log.error("Connector id "+this.getID()+" Exception during connect: "+ex);
            throw new ConnectionRefusedException("Connection failed: "+ex.getMessage(), ex);
        }
    }

}
