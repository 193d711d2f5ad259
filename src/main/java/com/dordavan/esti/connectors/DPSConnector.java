package com.dordavan.esti.connectors;

import com.dordavan.esti.util.KeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 *  The DPSConnector contains the DPS specific code
 *  to process the formatted connector responses. The connector (formatted)
 *  response contains two elements, the name of the response as a series of
 *  bytes following a length, and a formatted response containing another
 *  series of bytes preceded by a length.<br />
  * <br />
 *  Requests made to this connector will have have the Content-Encoding
 *  header added as a request property. The value of that request property
 *  will be whatever is returned by
 * <code>DataConnectionAdmin.getEncoding()</code>.
 */

public class DPSConnector extends HttpPostConnector
{

  private static final int NO_MORE_DATA = -1;
  private static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
  /**
   * Tests the top bit of a byte. In getLengthValue it marks the sign of the leading byte and lifts
   * later bytes into the range 128 to 255.
   */
  private static final int SIGN_MASK = 0x80;

  /**
   *  Sends the contents of the provided byte array to this connection.
   *  Note that not all the bytes are sent, just the requested amount as
   *  specified by the num_bytes parameter.<br /><br />
   *  Sets the <code>Content-Encoding</code> request property to the value
   *  returned by <code>getEncoding()</code>, then calls the superclass
   *  (<code>HttpPostConnector</code>) send method.
   *
   *  @param operation The operation requested in this connection.
   *  @param bytes The data to be sent
   *  @param num_bytes The number of bytes to send
   *  @throws ConnectorException Request content empty, open not received
   *      or send error.
   */

  @Override
  public void send(String operation, byte[] bytes, int num_bytes) throws ConnectorException
  {
    // Set before super.send so the header goes out with this request. The same encoding is the
    // fallback for reading the reply.
    setRequestProperty(CONTENT_ENCODING_HEADER, getEncoding());
    super.send(operation, bytes, num_bytes);
  }

  /**
   *  Receives the associated element name and element. The returned
   *  key value pair will specify the name of the element and the element
   *  itself as a ByteBuffer.
   *
   *  @return Returns the element name and element in a KeyValuePair
   *      instance, or null if there is no more data.
   *  @throws ConnectorException Error response, receive error or
   *      unexpected HTTP response code.
   */

  @Override
  public KeyValuePair getResponseObject() throws ConnectorException
  {
    long start = System.currentTimeMillis();
    // Allocated once and reused by later calls on this connection.
    if (m_buffer == null)
    {
      m_buffer = new byte[m_bufSize];
    }

    // If response encoding (returned in the content encoding header)
    // is empty, assign it to the encoding we expect to get it in

    String encoding = m_connection.getContentEncoding();
    if (encoding == null)
    {
      encoding = getEncoding();
    }
    ByteBuffer bb = new ByteBuffer(m_buffer, 0, 0, encoding);
    KeyValuePair ret_value = null;
    InputStream stream = null;
    try
    {
        // Read the length of the names data, which preceeds the name field

        stream = receive();
        // Each length field is eight bytes; see getLengthValue for how they become an int.
        readData(stream, bb, 8);
        int name_length = getLengthValue(bb);

        if (m_log.isDebugEnabled())
        {
            m_log.debug("Length of name: " + name_length);
        }

        // Eight 0xFF bytes decode to -1, the end-of-data marker. This test must come before the
        // general negative case.
        if (name_length == NO_MORE_DATA)
        {
            m_contentSent = false;
            try
            {
                stream.close();
                return null;
            }
            catch (IOException ex)
            {
                m_log.warn("Error closing input stream", ex);
            }
            return null;
        }
        else if (name_length < 0)
        {
            m_contentSent = false;
            // Any other negative length is an error reply whose text is -name_length bytes long.
            // For example, -10 means a 10-byte message.
            readData(stream, bb, -name_length);
            setInvalid();
            throw new ConnectorException("Error while receiving data: " + bb.getStringValue());
        }

        // Read the names data

        readData(stream, bb, name_length);
        // The name is taken as a String now because the next readData reuses the same buffer.
        String object_name = bb.getStringValue();
        if (m_log.isDebugEnabled())
        {
          m_log.debug("Object name: " + object_name);
        }

        // Read the length of the object data, which preceeds the object.

        readData(stream, bb, 8);
        int object_length = getLengthValue(bb);
        if (m_log.isDebugEnabled())
        {
          m_log.debug("Length of object: " + object_length);
        }

        // Read the object data

        readData(stream, bb, object_length);
        ret_value = new KeyValuePair(object_name, bb);

        // The status code is checked only after the body is read, so a non-200 reply throws and
        // the element just read is not returned.
        int response_code = m_connection.getResponseCode();
        if (response_code != HttpURLConnection.HTTP_OK)
        {
            m_contentSent = false;
            throw new ConnectorException("Connection error, response = "
                     + response_code + ", message = " + m_connection.getResponseMessage());
        }
    }
    catch (IOException ex)
    {
        setInvalid();
        m_contentSent = false;
        m_log.error("Connector id " + getID() + " Exception during receive: " + ex);
        throw new ConnectorException(ConnectorException.INTERNAL_ERROR, "Receive error", ex);
    }
    finally
    {
        if (m_log.isInfoEnabled())
        {
            m_log.info("Connector id " + getID() + " (op=" + getOperation()
                    + ") received " + bb.getLength() + " bytes in "
                    + (System.currentTimeMillis() - start) + " ms");
        }
        if (m_log.isDebugEnabled())
        {
            m_log.debug("Connector id " + getID() + " Received: " + ret_value);
        }
    }

    return ret_value;
  }

  /**
   *  Reads num_bytes data from the stream into the destination buffer.
   *  @param in <code>InputStream</code> containing data.
   *  @param dest Where the data goes. If the buffer is too small, a new
   *      byte array is allocated and <code>setByteArray</code> is called to
   *      reflect this change in the destination buffer.
   *  @param length How many bytes to read from the stream.
   *  @throws ConnectorException Error reading from the stream.
   */

  private void readData(InputStream in, ByteBuffer dest, int length)
     throws ConnectorException
  {
    int num_read = 0;
    int offset = 0;
    int remaining = length;
    byte[] buffer = dest.getByteArray();

    int max_size = getMaxBytes();
    // Zero or less means no limit. The check comes before allocation, so an oversized length never
    // allocates an array.
    if (max_size > 0 && length > max_size)
    {
      m_contentSent = false;
      setInvalid();
      throw new ConnectorException("Response element length " + length
         + " exceeds maximum response size " + max_size);
    }

    if (length > buffer.length)
    {
      // Only dest receives the larger array; m_buffer keeps its old size.
      buffer = new byte[length];
      dest.setByteArray(buffer);
    }
    while (remaining > 0)
    {
      try
      {
          num_read = in.read(buffer, offset, remaining);
      }
      catch (IOException IOex)
      {
        throw new ConnectorException(ConnectorException.INTERNAL_ERROR,
           "Error reading from stream", IOex);
      }
      if (num_read > 0)
      {
        offset += num_read;
        remaining -= num_read;
      }
      else
      {
        // A zero-byte read retries. End of stream before all the bytes arrived is an error.
        if (num_read == 0)
        {
          continue;
        }
        else
        {
          m_contentSent = false;
          setInvalid();
          throw new ConnectorException(ConnectorException.INTERNAL_ERROR,
             "End of stream after " + offset + " of " + length + " bytes");
        }
      }
    }
    // The offset is reset to 0 so getLengthValue and getStringValue read from the start.
    dest.setOffset(0);
    dest.setLength(offset);
  }

  /**
   *  Reads the two's complement signed bytes in the buffer into an integer.
   *  A correctly formatted value will be zero or positive, indicating
   *  the length of the data that follows it in the connector response.
   *  If negative, it is treated as an error response, whose message
   *  length is the negated value.<br /><br />
   *
   *  The length returned would be the length of the name of the object
   *  or the object itself, or data content length, in the response.<br /><br />
   *
   *  Only the first byte is interpreted as signed. All following bytes
   *  are interpreted as unsigned.
   *
   *  @param buffer Where the data is.
   *  @return Returns the length value.
   */

  public static int getLengthValue(ByteBuffer buffer)
  {
    int buffer_length = buffer.getLength();
    byte[] data = buffer.getByteArray();
    boolean first = true;
    int ret_val = 0;

    // Precondition: the offset is 0, as readData leaves it, because the loop ends at getLength
    // rather than at offset plus length.
    for (int i = buffer.getOffset(); i < buffer_length; i++)
    {
      // The accumulator is an int, so of an eight-byte field only the last four bytes survive
      // these shifts.
      ret_val <<= 8;
      int data_value = data[i];
      boolean sign = (data_value & SIGN_MASK) == SIGN_MASK;
      if (sign)
      {
        if (first)
        {
          first = false;
        }
        else
        {
          // Later bytes are unsigned, so 0xF6 here adds 246, not -10. For example, FF FF FF FF FF
          // FF FF F6 gives -10, and 00 00 00 00 00 00 01 2C gives 300.
          data_value += 256;
        }
        ret_val += data_value;
      }
      else
      {
        first = false;
        ret_val += data[i];
      }
    }
    return ret_val;
  }

}
