/*
 * Collects characters in a growable char array that callers can read directly through getBuffer
 * and getLength, so no copy is made until toString. Every write method first checks the closed
 * flag, grows the array when the new length would exceed its capacity, copies the characters in
 * and advances the length. close only sets the flag, and reset clears both length and flag so the
 * same array can take new output.
 */
package com.dordavan.esti.util;

import java.io.IOException;
import java.io.Writer;

// Note that this class is not synchronized and is not tailored specifically for a single
// use only. It can be optimized further for more specific/limited use cases. It is
// comparable to a combination of custom StringWriter (for char array and append methods)
// and custom StringBuilder (for string append methods)
public class QuickBufferWriter extends Writer
    {
        /**
         * Message for every IOException thrown once the writer is closed.
         */
        protected static final String CLOSED = "Stream closed";
        protected char[] m_buffer;
        /**
         * Characters before this index are the written content and the rest of the array is spare
         * capacity, so readers of getBuffer must stop at getLength.
         */
        protected int m_length;
        protected boolean m_closed;

        public QuickBufferWriter()
            {
                m_buffer = new char[16];
                m_length = 0;
            }

        public QuickBufferWriter(int size)
            {
                if (size < 0)
                        throw new IllegalArgumentException("Negative size: " + size);
                m_buffer = new char[size];
                m_length = 0;
            }

        /**
         * Writes go straight into the caller's array until an expansion replaces it with a new,
         * larger one.
         */
        public QuickBufferWriter(char[] buffer)
            {
                if (buffer == null)
                        throw new IllegalArgumentException("Buffer is null");
                m_buffer = buffer;
                m_length = 0;
            }

        /**
         * The first length characters count as already written, so later writes append after them.
         */
        public QuickBufferWriter(char[] buffer, int length)
            {
                if (buffer == null)
                        throw new IllegalArgumentException("Buffer is null");
                if ((length < 0) || (length > buffer.length))
                        throw new IllegalArgumentException("Invalid length: " + length);
                m_buffer = buffer;
                m_length = length;
            }

        public char[] getBuffer()
            { return(m_buffer); }

        public int getLength()
            { return(m_length); }

        /**
         * Keeps the current array and its capacity; old characters stay in it but are ignored and
         * overwritten by later writes.
         */
        public void reset()
            {
                m_length = 0;
                m_closed = false;
            }

        /**
         * Doubles the capacity, or uses min when that is larger: 16 chars needing 40 grow to 40,
         * 16 needing 20 grow to 32, and an empty array from size 0 relies on min. Only the written
         * part is copied.
         */
        protected void expandBuffer(int min)
            {
                int new_size = m_buffer.length << 1;
                if (new_size < min)
                        new_size = min;
                char[] new_buffer = new char[new_size];
                System.arraycopy(m_buffer, 0, new_buffer, 0, m_length);
                m_buffer = new_buffer;
            }

        public void write(int c) throws IOException
            {
                if (m_closed)
                        throw new IOException(CLOSED);
                // A single char only needs room when the array is exactly full.
                if (m_length == m_buffer.length)
                        expandBuffer(m_length + 1);
                m_buffer[m_length++] = (char) c;
            }

        public void write(char[] buffer) throws IOException
            {
                if (m_closed)
                        throw new IOException(CLOSED);
                int length = buffer.length;
                int new_len = m_length + length;
                if (new_len > m_buffer.length)
                        expandBuffer(new_len);
                System.arraycopy(buffer, 0, m_buffer, m_length, length);
                m_length = new_len;
            }

        public void write(char[] buffer, int offset, int length) throws IOException
            {
                if (m_closed)
                        throw new IOException(CLOSED);
                int new_len = m_length + length;
                if (new_len > m_buffer.length)
                        expandBuffer(new_len);
                System.arraycopy(buffer, offset, m_buffer, m_length, length);
                m_length = new_len;
            }

        public void write(String str) throws IOException
            {
                if (m_closed)
                        throw new IOException(CLOSED);
                int length = str.length();
                int new_len = m_length + length;
                if (new_len > m_buffer.length)
                        expandBuffer(new_len);
                str.getChars(0, length, m_buffer, m_length);
                m_length = new_len;
            }

        public void write(String str, int offset, int length) throws IOException
            {
                if (m_closed)
                        throw new IOException(CLOSED);
                int new_len = m_length + length;
                if (new_len > m_buffer.length)
                        expandBuffer(new_len);
                // getChars takes an end index rather than a count, hence offset plus length.
                str.getChars(offset, offset + length, m_buffer, m_length);
                m_length = new_len;
            }

        /**
         * Nothing is held for a downstream target, so flush only reports a closed writer.
         */
        public void flush() throws IOException
            {
                if (m_closed)
                        throw new IOException(CLOSED);
            }

        public void close() throws IOException
            { m_closed = true; }

        /**
         * Copies just the written characters, leaving spare capacity out.
         */
        public String toString()
            { return(new String(m_buffer, 0, m_length)); }
    }
