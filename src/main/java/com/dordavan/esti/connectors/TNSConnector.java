/*
 * Exchanges zero-terminated messages with a server over a TCP socket, one request and one reply at
 * a time. initialize splits the configured host value into a name and a port. send opens the
 * socket on demand, appends the terminator and writes the request, retrying once. receive,
 * getResponseString and getResponseBytes all read chunks through receiveByteBuffer until the
 * terminator, a byte limit or the operation deadline is reached. The flags m_contentSent and
 * m_contentReceived require a send before each receive, and returnToPool uses them to mark the
 * connection invalid when a reply was never read.
 */
package com.dordavan.esti.connectors;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TNSConnector extends AbstractDataConnection
{
  /**
   * Host part of getHost() before the first colon, filled in by initialize and used by openSocket.
   */
  private String m_hostName;
  private int m_portNumber;
  /**
   * Null whenever no connection is open; send opens one when it finds null, and closeSocket resets
   * it together with both streams.
   */
  private Socket m_socket;
  private InputStream m_fromServer;
  private OutputStream m_toServer;
  
  // use buffer to hold outgoing request and read incoming response
  private byte[] m_buffer;
  /**
   * Size used when m_buffer is next allocated; setBufferSize never lets it drop below CHUNK_SIZE.
   */
  private int m_bufSize;
  
  /**
   * Zero byte appended to every request by send, and expected as the final byte of every reply in
   * receiveByteBuffer.
   */
  private static final byte END_OF_MESSAGE_BYTE = (byte)0x00;
  // initial size of the buffer
  private static final int BUFFER_SIZE = 65536;
  
  // read chunk size (should be an even fraction of buffer size)
  private static final int CHUNK_SIZE = 8192;

  /**
   * m_contentSent is set by a successful write and cleared when receiveByteBuffer finishes, so a
   * receive is only allowed right after a send; m_contentReceived is cleared by send and set by
   * every receive attempt.
   */
  private boolean m_contentSent;
  private boolean m_contentReceived;
  /**
   * Absolute time in milliseconds by which the reply must have arrived, set in send, so one budget
   * covers both the write and the read; 0 turns the check off.
   */
  private long m_operationDeadline;
  
  public TNSConnector()
  {
    super();

    setEncoding(null);
    
    m_bufSize = BUFFER_SIZE;
  }

  public void setBufferSize(int size)
  {
    // Clamps small sizes up to one chunk, e.g. setBufferSize(1000) gives 8192, so one doubling in
    // receiveByteBuffer always frees room for a full chunk; dropping m_buffer makes the next send
    // or receive allocate at the new size.
    m_bufSize = size > CHUNK_SIZE ? size : CHUNK_SIZE;
    m_buffer = null;
  }

  public void initialize() throws ConnectorException
  {
    super.initialize();
    
    StringBuilder hostNameSB = new StringBuilder(getHost());
    m_hostName = "";
    m_portNumber = 0;
    
    // Only the first colon splits the value: "db01:1521" gives host "db01" and port 1521, while
    // "db01:" leaves an empty port string that parseInt rejects.
    int loc = hostNameSB.toString().indexOf(':');
    if (loc == -1)
      throw new ConnectorException("Connector id " + getID() +
                                   " no port specified.");
    
    m_hostName = hostNameSB.substring(0, loc);
    try{
      m_portNumber = Integer.parseInt(hostNameSB.substring(loc+1));
    }
    catch(NumberFormatException NFex){
      throw new ConnectorException("Connector id " + getID() +
                                   ": bad port: " + NFex.getMessage());
    }
    catch(StringIndexOutOfBoundsException SIOBex){
      throw new ConnectorException("Connector id " + getID() +
                                   ": bad port: " + SIOBex.getMessage());
    }
  }

  public void setReadTimeout(int timeout)
  {
    super.setReadTimeout(timeout);

    if (m_socket != null)
      {
        try
          {
            m_socket.setSoTimeout(timeout);
          }
        catch (IOException e)
          {
            m_log.warn("Failed to update read timeout: " + timeout, e);
          }
      }
  }

  private void openSocket() throws ConnectorException
  {
    try{
      InetSocketAddress so_addr = new InetSocketAddress( m_hostName, m_portNumber );

      m_socket = new Socket();

      // The read timeout set next bounds each blocking read on its own, separately from the
      // operation deadline checked in receiveByteBuffer.
      m_socket.connect(so_addr, getConnectTimeout());

      m_socket.setSoTimeout( getReadTimeout() );

      m_toServer = m_socket.getOutputStream();
      m_fromServer = m_socket.getInputStream();
    }
    catch (IOException IOex){
      // clean up any partially-opened components
      closeSocket();
      
      throw new ConnectionRefusedException
        ("Failed to open socket to " +
         m_hostName + ":" + m_portNumber,
         IOex);
    }
  }
  
  // Close the socket
  //
  private void closeSocket()
  {
    if (m_socket == null)
      return;
    
    // close and clear sockets.
    try{
      m_socket.close();
    }
    catch(IOException ex){
      m_log.warn("Error closing connection " + getID() + ": " + ex.getMessage(), ex);
    }
    // Clearing the fields even when close failed makes the next send open a fresh socket rather
    // than reuse this one.
    m_socket = null;
    m_toServer = null;
    m_fromServer = null;      
  }

  public void send
  (String operation, byte [] byteArray, int length)
  throws ConnectorException
  {
    long start = System.currentTimeMillis();

    int timeout = getOperationTimeout();
    // For example a 5000 ms operation timeout starting at time T gives a deadline of T+5000; a
    // zero or negative timeout stores 0.
    m_operationDeadline = (timeout > 0) ? (start + timeout) : 0;

    m_contentSent = m_contentReceived = false;
    setOperation(operation);

    setLastUseTime();

    if (m_buffer == null) 
        m_buffer = new byte[m_bufSize];

    byte[] buffer = m_buffer;
    int size = length + 1;
    // A request larger than the shared buffer, such as 70000 bytes against 65536, gets a one-off
    // array of 70001 bytes; m_buffer keeps its size.
    if (buffer.length < size)
        buffer = new byte[size];

    System.arraycopy(byteArray, 0, buffer, 0, length);
    buffer[length] = END_OF_MESSAGE_BYTE;

    // record send failure
    Exception failure = null;
    
    // send with retry loop
    int attempts = 1;
    // An exception from openSocket lands in the catch below and ends the loop; if a write had
    // already failed, that write error stays the reported cause.
    try{
      // At most two writes: an IOException closes the socket and raises attempts, so the second
      // pass reconnects before writing again.
      while (attempts <= 2 && !m_contentSent){
        if (m_log.isDebugEnabled()){
          m_log.debug("Connector id " + getID() + " Attempt " + attempts + " Sending: \n" + new String(byteArray, 0, length));
        }

        if (m_socket == null){
          openSocket();
        }

        try{
          m_toServer.write(buffer, 0, size);
          m_toServer.flush();
          m_contentSent = true;
          // A success on the second attempt discards the first attempt's error, so nothing is
          // thrown.
          failure = null;
        }
        catch(IOException ex){
          failure = ex;
          attempts++;
          closeSocket();
        }
      }
    }
    catch (ConnectorException ex){
      // note the exception and bail out
      if (failure == null)
        failure = ex;
    }
    finally{
      if (m_log.isInfoEnabled()){
        m_log.info("Connector id " + getID() + " (op=" + getOperation() + ") send time: " + (System.currentTimeMillis() - start) + " ms");
      }

      // The send time is logged first; then any recorded failure marks the connection invalid and
      // is rethrown as INTERNAL_ERROR with its cause.
      if (failure != null){
        setInvalid();
        m_log.error("Connector id " + getID() + " Exception during send: " + failure);
        throw new ConnectorException(ConnectorException.INTERNAL_ERROR,
                                     "Error during send: " + failure.getMessage(),
                                     failure);
      }
    }
  }

  /*--------------------------------------------------------------------
   send(String operation, String content, String encoding)
  --------------------------------------------------------------------*/
  
  public void send(String operation,
                   String content,
                   String encoding)
    throws ConnectorException
  {
    byte [] content_bytes = null;
    
    String use_encoding = encoding;
    if (use_encoding == null)
      use_encoding = getEncoding();
    
    try{
        // An explicit encoding wins, then the connector's configured encoding; with neither, the
        // platform default charset is used.
        if (use_encoding != null)
            content_bytes = content.getBytes(use_encoding);
        else
            content_bytes = content.getBytes(); // use default encoding
    }
    catch(UnsupportedEncodingException UEex){
        throw new ConnectorEncodingException("Error during encoding", UEex);
    }

   /*-----------------------------------------
     Send the encoded content to the server.
    -----------------------------------------*/

    send(operation, content_bytes, content_bytes.length);
  }

  public InputStream receive() throws ConnectorException
  {
    // The stream covers only the reply region of the ByteBuffer, without the terminator.
    ByteBuffer rs = receiveByteBuffer();
    // Convert the response bytes to an InputStream.
    return new ByteArrayInputStream(rs.getByteArray(), rs.getOffset(), rs.getLength());
  }
  
  private ByteBuffer receiveByteBuffer() throws ConnectorException
  {
    long start = System.currentTimeMillis();

    // check if we are out of order
    if( !m_contentSent ){
      // A second receive after one reply also fails here, because the finally block below clears
      // m_contentSent.
      throw new ConnectorException
        (ConnectorException.INVALID_PROCESS,
         "Connector id " + getID() + " Connector receive without send");
    }

    if (m_buffer == null) 
        m_buffer = new byte[m_bufSize];

    ByteBuffer response = new ByteBuffer();

    try {
      // With getMaxBytes() of 100, remaining starts at 101, so a 100-byte reply plus its
      // terminator fits exactly, while 101 data bytes with no terminator raise the size error.
      int remaining = getMaxBytes() + 1; // Leave room for the END_OF_MESSAGE_BYTE
      int buf_length = 0;
      byte [] buffer = m_buffer;
      int buf_size   = buffer.length;

      while (remaining > 0 )
      {
        // check for timeout (if set)
        if (m_operationDeadline > 0 && m_operationDeadline < System.currentTimeMillis())
          throw new ConnectorException("Connector id " + getID() +
                                       " Receive exceeded operation timeout: " +
                                       getOperationTimeout());

        // read at most one chunk, and never more than remaining
        int curr_read = remaining < CHUNK_SIZE ? remaining : CHUNK_SIZE;

        // increase size if necessary
        if (buf_size - buf_length < curr_read)
        {
          // double current capacity
          buf_size <<= 1;
          // One doubling is enough because buf_size is at least CHUNK_SIZE: 60000 bytes held in
          // 65536 with an 8192-byte read pending gives a 131072-byte array. The bigger array stays
          // local, so m_buffer keeps its old size for later calls.
          byte[] new_buffer = new byte[buf_size];
          System.arraycopy(buffer, 0, new_buffer, 0, buf_length);
          buffer = new_buffer;
        }

        // read max bytes into buffer
        int num_read = m_fromServer.read(buffer, buf_length, curr_read);
        if( num_read > 0){
          buf_length += num_read;
          remaining -= num_read;

        }
        else if(num_read == 0){
          // nothing read - loop and read some more
          continue;
        }
        else{
          // read returns -1 when the server closes the stream before the terminator arrives.
          throw new ConnectorException("Connector id " + getID() +
                                       " Received unexpected EOF");
        }

        // Only the last byte received so far is tested, so the reply is taken to end where a read
        // ends on the zero byte.
        if (buffer[buf_length-1] == END_OF_MESSAGE_BYTE) {
          // end of message reached - drop the terminator
          buf_length--;
          break;
        }

        // maximum allowed bytes read without reaching the end of message
        if (remaining == 0)
          throw new ConnectorMaxBytesException("Connector id " + getID() +
                                       " Receive exceeded maximum allowed bytes: " +
                                       getMaxBytes());
      }
      
      // update max response info (if needed)
      if (buf_length > m_maxResponseSize)
      {
        // Tracks the largest reply seen on this connection, together with the start time of the
        // receive that produced it.
        m_maxResponseSize = buf_length;
        m_maxResponseTime = start;
      }

      response.setValues(buffer, 0, buf_length, getEncoding());
    }
    catch(ConnectorException ex){
      // a timeout, EOF or oversized reply leaves the socket out of step: it is not reused
      setInvalid();
      throw ex;
    }
    catch(IOException ex){
      setInvalid();
      m_log.error("Connector id " + getID() + " Exception during receive: " + ex);
      throw new ConnectorException(ConnectorException.INTERNAL_ERROR,
                                   "Error during receive: " + ex.getMessage(),
                                   ex);
    }
    finally{
      // can't send again until another send is performed
      m_contentSent = false;
      // This runs on failure too, so after any receive attempt the next receive is rejected until
      // another send.
      m_contentReceived = true;
        
      if (m_log.isInfoEnabled()){
        m_log.info("Connector id " + getID() + " (op=" + getOperation() + ") " +
                   "received " + response.getLength() + " bytes in " +
                   (System.currentTimeMillis() - start) + " ms");
      }
    }

    return response;
  }
  
  /**
   * Consumes the reply as receive does, then decodes it with getByteBufferString; the text is
   * logged at debug level.
   */
  public String getResponseString() throws ConnectorException
  {
    ByteBuffer response = receiveByteBuffer();
    String data = getByteBufferString(response);
    
    if (m_log.isDebugEnabled()){
      m_log.debug("Connector id " + getID() + " Received: \n" + data);
    }

    return data;
  }

  public ByteBuffer getResponseBytes() throws ConnectorException
  {
    ByteBuffer response = receiveByteBuffer();
    // Decoding happens only for the debug log; callers get the raw bytes.
    if (m_log.isDebugEnabled())
      {
          String data = getByteBufferString(response);

          m_log.debug("Connector id " + getID() + " Received: \n" + data);
      }
    return response;
  }


  /**
   * A request that was sent but whose reply was never read leaves the socket still owing a reply,
   * so the connection is marked invalid before the pool takes it back.
   */
  public void returnToPool()
  {
    // must send then receive in one pair
    if (m_contentSent && !m_contentReceived)
      setInvalid();
    
    super.returnToPool();
  }

  // Explicitly close the connection
  //
  public void close()
  {
    // The next send reconnects, since closeSocket leaves m_socket null.
    closeSocket();
  }
}
