package com.dordavan.esti.util;

import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.connectors.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Class that implements miscellaneous utility methods.
 */
public class ESTICoreUtils
{
    /**
     * This class cannot be instantiated.
     */
    private ESTICoreUtils()
    {
    }

    /**
     * Returns the stack trace of the specified error.
     * 
     * @param err  the error to get the stack trace from.
     * 
     * @return  the stack trace of the error.
     */
    public static String getErrorStackTrace(Throwable err)
    {
        StringWriter buffer = new StringWriter();
        PrintWriter printer =  new PrintWriter(buffer);
        err.printStackTrace(printer);
        printer.flush();
        return buffer.toString();
    }

    /**
     * Pads a string representation of the input integer with the specified character so that
     * the string is a specified length (using right justification).
     * 
     * @param value  the integer value to pad.
     * @param length  the length to pad to.
     * @param pad  the padding character.
     * 
     * @return  the input value as a string, padded (on the left) to the specified length.
     */
    public static String packRightJustify(int value, int length, char pad)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(value));

        while (sb.length() < length)
            sb.insert(0, pad);

        return sb.toString();
    }

    /**
     * Determines if the specified string is numeric.
     * 
     * @param str  the string to check.
     * 
     * @return  true if the input string is numeric, false otherwise.
     */
    public static boolean isNumeric(String str)
    {
        if ((str == null) || (str.length() == 0))
            return false;

        StringBuilder sb = new StringBuilder(str);

        for (int i = 0; i < sb.length(); i++)
        {
            char c = sb.charAt(i);

            if ((c < '0') || (c > '9'))
                return false;
        }

        return true;
    }

    /**
     * Deserializes the specified object.
     * 
     * @param key_str  identifies the object for logging.
     * @param bb  the serialized object.
     * 
     * @return  the deserialized object.
     * 
     * @throws ESTIServerException  if unable to deserialize the object.
     */
    public static Object deserializeObject(String key_str, ByteBuffer bb) throws ESTIServerException
    {
        Object obj = null;

        try
        {
            ObjectInputStream ois = new ObjectInputStream(
                                            new ByteArrayInputStream(bb.getByteArray(), bb.getOffset(), bb.getLength()));
            obj = ois.readObject();
            ois.close();
        }
        catch (Exception ex)
        {
            throw new ESTIServerException("Failed to deserialize object: " + key_str, ex);
        }

        return obj;
    }

    /**
     * Serializes the specified object to a byte array output stream.
     * 
     * @param key_str  identifies the object for logging.
     * @param obj  the object to serialize.
     * 
     * @return  the byte array output stream.
     * 
     * @throws ESTIServerException  if unable to serialize the object.
     */
    public static RBAOutputStream serializeObject(String key_str, Object obj) throws ESTIServerException
    {
        RBAOutputStream baos = new RBAOutputStream(512);

        try
        {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            oos.close();
        }
        catch (Exception ex)
        {
            throw new ESTIServerException("Failed to serialize object: " + key_str, ex);
        }

        return baos;
    }

    /**
     * A byte array output stream that exposes the byte array buffer.
     */
    public static final class RBAOutputStream extends ByteArrayOutputStream
    {
        /**
         * Creates a new output stream of the specified initial size.
         * 
         * @param initial_size  the initial size to use.
         */
        public RBAOutputStream(int initial_size)
        {
            super(initial_size);
        }

        /**
         * Returns the byte array buffer.
         * 
         * @return  the byte array buffer.
         */
        public byte[] getByteArray()
        {
            return buf;
        }

        /**
         * Returns the byte array length.
         * 
         * @return  the byte array length.
         */
        public int getLength()
        {
            return count;
        }
    }
}
