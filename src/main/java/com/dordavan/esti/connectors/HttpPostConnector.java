package com.dordavan.esti.connectors;

import com.dordavan.esti.util.KeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Connector class for HTTP POST protocol.  This class will support any protocol and will connect
 * to the destination specified in the Host property through that protocol.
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
 * <li>ConnectErrorInv - The number of errors allowed on connect before connection is declared invalid
 * <li>The request headers which will be sent with the connection.  This list may vary according to
 * protocol and desired server processes.  Typical examples are:
 * <li> - Content-Type
 * <li> - Authorization
 * <li> - SOAPAction
 * </ul>
 *
 *
 */
public class HttpPostConnector extends AbstractDataConnection
{
    /**
     * Default receive buffer size. CHUNK_SIZE is the most asked of a single read and the smallest
     * buffer setBufferSize allows.
     */
    protected static final int BUFFER_SIZE = 65536;
    protected static final int CHUNK_SIZE = 8192;
    /**
     * The value HttpURLConnection.getResponseCode returns when no valid status line can be parsed.
     */
    protected static final int NO_RESPONSE_CODE_FOUND = -1;

    protected HttpURLConnection m_connection;
    protected URL m_url;
    protected byte[] m_buffer;
    protected int m_bufSize = BUFFER_SIZE;
    /**
     * True only between a completed send and the end of the next receive. receive refuses to run
     * otherwise.
     */
    protected boolean m_contentSent;
    /**
     * Absolute time in milliseconds after which receive fails; 0 means no limit.
     */
    protected long m_operationDeadline;
    /**
     * Consecutive connect failures, reset to 0 on each successful connect.
     */
    protected int m_connectErrorCount;

    /**
     * Set the size to be used during receive operations.  This is not a maximum
     * size but a memory allocation management size.  The minimum size allowed by
     * the Connector classes in this package is 8K.  If there is a desire to have
     * the amount of memory allocated during receive operations to be mainted at
     * this size (at least initially) the MaxBytes value for the connector should
     * be equal to or less than the buffer size value.
     * @param size the size in bytes for the receive buffer size
     */
    public void setBufferSize(int size)
    {
        // Example: 4096 becomes 8192. A buffer of at least CHUNK_SIZE lets a single doubling
        // always make room for the next read.
        m_bufSize = size > CHUNK_SIZE ? size : CHUNK_SIZE;
        m_buffer = null; //so it will be re-allocated at next call
    }

    /**
     * Signal this connector that its host property has been modified.
     * @param host
     */
    @Override
    public void setHost(String host)
    {
        super.setHost(host);
        // The cached URL is rebuilt from the new host on the next POST connect.
        m_url=null; //forces re-creation next connect
    }

    @Override
    public String getResponseProperty(String name)
    {
        // No connection has been opened yet, so there are no response headers.
        if (m_connection == null)
        {
            return null;
        }

        String property=m_connection.getHeaderField(name);

        if (m_log.isDebugEnabled())
        {
            m_log.debug("Retrieved response property "+name+" = "+property);
        }

        return property;
    }

    @Override
    public Map<String,List<String>> getResponseProperties()
    {
        if (m_connection == null)
        {
            return null;
        }

        return m_connection.getHeaderFields();
    }


    /**
     * Takes string data and sends as bytes after encoding
     * @param operation
     * @param content
     * @throws ConnectorException
     */
    @Override
    public void send(String operation, String content, String encoding)
    throws ConnectorException
    {
        byte [] content_bytes = null;
        String use_encoding = encoding;

        // The encoding argument wins, then the connector encoding, then the platform default.
        // content must not be null.
        if (use_encoding == null)
        {
            use_encoding = this.getEncoding();
        }

        try
        {
            if (use_encoding != null)
            {
                content_bytes = content.getBytes(use_encoding);
            }
            else
            {
                content_bytes = content.getBytes();
            }
        }
        catch(UnsupportedEncodingException UEex)
        {
            throw new ConnectorEncodingException("Error during encoding", UEex);
        }

        this.send(operation,content_bytes,content_bytes.length);
    }

    @Override
    public void send(String operation, byte[] byteArray, int length)
    throws ConnectorException
    {
        long now = System.currentTimeMillis();
        int to=this.getOperationTimeout();
        // A timeout of zero or less gives a deadline of 0, meaning no limit.
        m_operationDeadline = to > 0 ? now + to : 0;
        // Cleared first so that any failure below leaves receive refusing to run.
        m_contentSent=false;
        this.setOperation(operation);
        setLastUseTime();
        if (m_log.isDebugEnabled())
        {
            m_log.debug("Connector id "+this.getID()+" Sending: \n"+new String(byteArray,0,length));
        }

        openPOSTConnection();
        try
        {
            // The body is written and the stream closed before the response code is read.
            OutputStream out = m_connection.getOutputStream();
            out.write(byteArray,0,length);
            out.close();
            //forces the request to be completed
            m_connection.getResponseCode(); 
            m_contentSent=true;
        }
        catch(IOException ex)
        {
            // A connect failure only counts toward ConnectErrorMax. A write or response failure
            // invalidates the connector at once.
            this.setInvalid();
            m_log.error("Connector id "+this.getID()+" Exception during send: "+ex);
            throw new ConnectorException(ConnectorException.INTERNAL_ERROR, "Error during send: "+ex.getMessage(),ex);
        }
        finally
        {
            if (m_log.isInfoEnabled())
            {
                m_log.info("Connector id "+this.getID()+" (op="+this.getOperation()+") send time: "+(System.currentTimeMillis()-now)+" ms");
            }
        }
    }

    @Override
    public InputStream receive() throws ConnectorException
    {
        //if not in send state throw exception
        if (!m_contentSent)
        {
            throw new ConnectorException(ConnectorException.INVALID_PROCESS, "Connector id "+this.getID()+" Connector receive without send");
        }
        try
        {
            // receiveByteBuffer closes this stream when it finishes.
            return m_connection.getInputStream();
        }
        catch(IOException ex)
        {
            this.setInvalid();
            m_log.error("Connector id "+this.getID()+" Exception during receive: "+ex);
            throw new ConnectorException(ConnectorException.INTERNAL_ERROR, "Error during receive: "+ex.getMessage(),ex);
        }
    }

    protected void openPOSTConnection() throws ConnectorException
    {
        try
        {
            if (m_url == null)
            {
                // Built once per host and reused until setHost clears it.
                m_url = new URL(getHost());
            }
            m_connection = (HttpURLConnection)m_url.openConnection();
            m_connection.setDoOutput(true);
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
            // Resets the count so that only consecutive failures lead to invalidation.
            m_connectErrorCount = 0;

            return;
        }
        catch (IOException ex)
        {
            if (++m_connectErrorCount >= this.getConnectErrorMax())
            {
                this.setInvalid();
            }
            m_log.error("Connector id "+this.getID()+" Exception during connect: "+ex);
            throw new ConnectionRefusedException("Connection failed: "+ex.getMessage(), ex);
        }
    }

    /**
     * Receives the response from the connection
     * Exceptions are thrown if the operation timeout is exceeded, if the
     * maximum allowed bytes are exceeded or if the connection suffers an
     * IO error.  If the response code is obtained here and it is neither
     * 200 nor -1, a ConnectorException will be thrown.
     * @return
     * @throws ConnectorException
     */
    protected ByteBuffer receiveByteBuffer() throws ConnectorException
    {
        long now = System.currentTimeMillis();
        if (m_buffer == null)
        {
            m_buffer=new byte[m_bufSize];
        }
        ByteBuffer response=new ByteBuffer();
        InputStream stream=null;

        try
        {
            stream=this.receive();
            //number of bytes the process can recive before a trip on allowed-maximum business
            //rules is encountered.  We allow one additional byte to be processed so that
            //the one after maximum can be noted
            int remaining=this.getMaxBytes()+1;
            int total_read=0;
            //buf_size is always non-zero; start with size
            byte[] buffer=m_buffer;
            int buf_size=buffer.length;

            while(remaining > 0)
            {
                // The deadline is checked only between reads. A single blocked read is bounded by
                // ReadTimeout instead.
                if (m_operationDeadline > 0 && m_operationDeadline < System.currentTimeMillis())
                {
                    throw new ConnectorException("Connector id "+this.getID()+" Receive exceeded operation timeout: "+this.getOperationTimeout());
                }

                // Never asks for more than remaining, so at most MaxBytes+1 bytes are read in
                // total.
                int curr_read = remaining < CHUNK_SIZE ? remaining : CHUNK_SIZE;

                // buf_size is at least CHUNK_SIZE and total_read never exceeds buf_size, so one
                // doubling always leaves room for curr_read. The grown array is local; m_buffer
                // keeps its original size for the next call.
                if (buf_size - total_read < curr_read)
                {
                    //expand buffer
                    buf_size = buf_size << 1;
                    byte[] new_buffer = new byte[buf_size];
                    System.arraycopy(buffer, 0, new_buffer, 0, total_read);
                    buffer = new_buffer;
                }
                int num_read = stream.read(buffer, total_read, curr_read);

                // A read of 0 bytes loops again and rechecks the deadline.
                if (num_read > 0)
                {
                    total_read += num_read;
                    remaining -= num_read; // if remaining 0, maxBytes exceeded
                    if (remaining == 0)
                    {
                        throw new ConnectorMaxBytesException("Connector id "+this.getID()+" Receive exceeded maximum allowed bytes: "+this.getMaxBytes());
                    }
                }
                else if (num_read < 0)
                {
                    //-1 from the read signals an end of stream
                    break;
                }
            }
            // Tracks the largest response seen and the start time of the receive that produced it.
            if (total_read > m_maxResponseSize)
            {
                m_maxResponseSize = total_read;
                m_maxResponseTime = now;
            }
            //obtain encoding; if not sent this will be null and the value passed
            //is used.  If that is not available, encoding will be null and the
            //string in the ByteBuffer will be created using the default encoding
            //for the executing platform and thereafter attempt to use the number
            // of bytes in the buffer for its size
            String encoding=m_connection.getContentEncoding();
            if (encoding == null)
            {
                encoding=this.getEncoding();
            }
            // The body is captured before the status check, so a non-OK status still throws only
            // after the whole body has been read.
            response.setValues(buffer,0,total_read,encoding);

            int response_code = m_connection.getResponseCode();
            // Only 200 and -1 are accepted.
            if (response_code != HttpURLConnection.HTTP_OK)
            {
                // A response code of -1 means no response code was found.
                // Any other response code that is not "OK" results in an exception
                if (response_code != NO_RESPONSE_CODE_FOUND)
                {
                    throw new ConnectorException("Error, response code = "+response_code+", message = "+m_connection.getResponseMessage());
                }
            }
            return response;
        }
        catch(IOException ex)
        {
            this.setInvalid();
            m_log.error("Connector id "+this.getID()+" Exception during receive: "+ex);
            throw new ConnectorException(ConnectorException.INTERNAL_ERROR, "Error during receive: "+ex.getMessage(),ex);
        }
        finally
        {
            // Cleared even on failure, so every receive needs a new send first.
            m_contentSent=false;

            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch(IOException ex)
                {
                    m_log.warn("Connector id "+this.getID()+" Exception during receive (close): "+ex,ex);
                }
            }

            if (m_log.isInfoEnabled())
            {
                m_log.info("Connector id "+this.getID()+" (op="+this.getOperation()+") received "+response.getLength()+" bytes in "+(System.currentTimeMillis()-now)+" ms");
            }
        }
    }

    /**
     * Get the string response
     * @return
     */
    @Override
    public String getResponseString() throws ConnectorException
    {
        ByteBuffer response=this.receiveByteBuffer();
        String data=this.getByteBufferString(response);
        
        if (m_log.isDebugEnabled())
        {
            m_log.debug("Connector id "+this.getID()+" Received: \n"+data);
        }
        return data;
    }

    /**
     * Get the byte response
     * If this method is used to carry
     * a binary response this function will log the response in its String form.  This
     * will cause unpredictable results.
     * @return
     */
    @Override
    public ByteBuffer getResponseBytes() throws ConnectorException
    {
        // The bytes are decoded for the log only when debug is enabled.
        ByteBuffer response=this.receiveByteBuffer();

        if (m_log.isDebugEnabled())
        {
            String data=this.getByteBufferString(response);
            m_log.debug("Connector id "+this.getID()+" Received: \n"+data);
        }
        return response;
    }
}
