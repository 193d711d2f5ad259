package com.dordavan.esti.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Consumes an InputStream.
 * 
 * <p>This class reads and buffers the contents of a stream, either
 * immediately or when run (e.g. on a separate thread).</p>
 * 
 */
public class InputStreamConsumer
    implements
        Runnable
       {

    /** IO Chunk size. */
    public static final int IO_CHUNK_SIZE = 4 * 1024;

    /** Minimum starting default buffer size. */
    public static final int MIN_BUFFER_SIZE = 2 * IO_CHUNK_SIZE;

    /** End of input data marker. */
    public static final int EOF = -1;

    private InputStream m_in;
    private byte[] m_buffer;
    /**
     * m_buffer holds m_length valid bytes out of m_size capacity; m_size equals m_buffer.length.
     */
    private int m_size;
    private int m_length;
    private IOException m_error;

    /**
     * Constructor.
     * 
     * <p>{@code #run} should be called separately to initiate stream
     * consumption.</p>
     * 
     *  @param in
     *  		the input stream (which should be positioned at the first character
     *  of the stream contents) whose contents should be buffered; will be
     *  closed (if nonnull) after complete
     */
    public InputStreamConsumer(InputStream in) {
        m_in = in;
        setByteBuffer(new byte[MIN_BUFFER_SIZE], 0);
    }

    /**
     * Constructor.
     * 
     * @param in
     *            the input stream (which should be positioned at the first
     *            character of the stream contents) whose contents should be
     *            buffered
     * @param consume
     *            {@code true} to consume/buffer the stream immediately;
     *            otherwise {@link #run} can be called separately to consume the
     *            stream asynchronously
     * @throws IOException
     *             if an error occurs reading the stream
     */
    public InputStreamConsumer(InputStream in, boolean consume)
        throws
            IOException {
        m_in = in;
        setByteBuffer(new byte[MIN_BUFFER_SIZE], 0);

        if (consume) {
            readFully();
        }
    }

    /**
     * Constructor.
     * 
     * <p>{@code #run} should be called separately to initiate stream
     * consumption.</p>
     * 
     *  @param in
     *  		the input stream (which should be positioned at the first character
     *  of the stream contents) whose contents should be buffered; will be
     *  closed (if nonnull) after complete
     * @param buffer
     *            the pre-allocated buffer
     * @param offset
     *            the starting offset into the buffer
     */
    public InputStreamConsumer(InputStream in, byte[] buffer, int offset) {
        m_in = in;
        setByteBuffer(buffer, offset);
    }

    /**
     * Start buffering the source stream.
     */
    public void run() {
        try {
            readFully();
        } catch (IOException e) {
            // run cannot throw checked exceptions, so the failure is kept for getError instead.
            m_error = e;

        }
    }

    /**
     * Read the underlying stream to exhaustion. This method will not return
     * until the underlying stream has been completely read.
     * 
     * @return the total number of bytes buffered
     * @throws IOException
     *             if an error occurred reading the stream
     */
    public int readFully()
        throws
            IOException {
        int read = 0;
        try {
            while (read != EOF) {
                // Adds 0 on the first pass and the previous read's count afterwards.
                m_length += read;
                // At least IO_CHUNK_SIZE free bytes are kept before each read, since one read may
                // fill a whole chunk. Example: size 8192 and length 4097 give 4097 + 4096 > 8192,
                // so the buffer grows to 16384.
                if ((m_length + IO_CHUNK_SIZE) > m_size) {
                    // buffer overrun; insufficient space left
                    m_size = m_size << 1;
                    byte[] buf = new byte[m_size];
                    System.arraycopy(m_buffer, 0, buf, 0, m_length);
                    m_buffer = buf;
                }
                read = m_in.read(m_buffer, m_length, IO_CHUNK_SIZE);
            }
        } finally {
            // The stream is closed on success and failure alike; a null stream fails at read
            // before getting here.
            if (m_in != null) {
                m_in.close();
            }
        }
        return m_length;
    }

    /**
     * Get the exception that stopped this stream's consumption.
     * 
     * @return the error exception, or {@code null} if none
     */
    public IOException getError() {
        return m_error;
    }

    public int getByteDataLength() {
        return m_length;
    }

    /**
     * Not checked against the buffer size, yet getDataBytes and getDataString rely on it.
     */
    public void setByteDataLength(int length) {
        m_length = length;
    }

    public InputStream getInputStream() {
        return m_in;
    }

    public void setInputStream(InputStream in) {
        m_in = in;
        // Clears the earlier error. Buffered bytes are kept, so the next read appends after them.
        m_error = null;
    }

    public byte[] getByteBuffer() {
        return m_buffer;
    }

    public void setByteBuffer(byte[] buffer, int offset) {
        // A short buffer is replaced by a MIN_BUFFER_SIZE copy of its first offset bytes. A large
        // enough buffer is used directly, so reads then write into the caller's array. offset must
        // not exceed buffer.length.
        if (buffer.length < MIN_BUFFER_SIZE) {
            m_buffer = new byte[MIN_BUFFER_SIZE];
            System.arraycopy(buffer, 0, m_buffer, 0, offset);
        } else {
            m_buffer = buffer;
        }
        m_length = offset;
        m_size = m_buffer.length;
    }

    public byte[] getDataBytes() {
        // Returns the internal array itself only when it is exactly full; otherwise a trimmed
        // copy.
        if (m_size == m_length) { return m_buffer; }

        byte[] buf = new byte[m_length];
        System.arraycopy(m_buffer, 0, buf, 0, m_length);
        return buf;
    }

    /*
     * Bytes to text convenience methods
     * --------------------------------------------------------------
     */
    public String getDataString() {
        // Decodes with the platform default charset.
        return new String(m_buffer, 0, m_length);
    }

    public String getDataString(String charsetName)
        throws
            UnsupportedEncodingException {
        return new String(m_buffer, 0, m_length, charsetName);
    }

}
