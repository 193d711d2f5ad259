package com.dordavan.esti.types;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

/**
 * API methods and API type support.
 * 
 * <p>This class provides static helper methods for comparing APIObjects and
 * other supported values.</p>
 * 
 * 
 */
public class APIObjectHelper {

    /**
     * Compare two strings, which may be null values. A null value will compare equal to
     * another null value.
     * 
     * @param a
     *            the first string to compare
     * @param b
     *            the second string to compare
     * @return whether the strings are equal (or both are null)
     */
    public static boolean stringsEqual(String a, String b) {
        return (a != null) && (b != null) ? a.equals(b) : (a == b);
    }

    /**
     * Compare two values to check whether they are equal.
     * 
     * @param a
     *            the first value
     * @param b
     *            the second value
     * @return {@code true} if they're equal
     * @throws IllegalArgumentException
     *             if a value is of unsupported type or cannot be compared
     */
    public static boolean valuesEqual(Object a, Object b) {
        return (valuesEqual(a, b, null) == null);
    }

    /**
     * Compare two values to check whether they are equal.
     * 
     * @param a
     *            the first value
     * @param b
     *            the second value
     * @param path
     *            the current comparison path (for debugging)
     * @return the difference path, or {@code null} if the values are equal
     * @throws IllegalArgumentException
     *             if a value is of unsupported type or cannot be compared
     */
    public static String valuesEqual(Object a, Object b, String path) {
        // The same reference, including two nulls, is equal without any type check, so even an
        // unsupported object equals itself.
        if (a == b) { return null; }

        // Difference paths use [i] for list and array elements and /key for map keys and APIObject
        // components, e.g. "{ROOT}/items[2] (value)".
        String location = (path != null) ? path : "{ROOT}";
        try {
            int atype = APIDataType.getObjectType(a);
            if (atype == 0) { throw new ClassCastException("Unsupported object type: "
                    + a.getClass().getName()); }
            int btype = APIDataType.getObjectType(b);
            if (btype == 0) { throw new ClassCastException("Unsupported object type: "
                    + b.getClass().getName()); }
            // Differing codes include null against a value (VOID_TYPE) and int[] against
            // Integer[]; Integer 1 and Long 1 also differ here.
            if (atype != btype) { return location + " (type)"; }

            switch (atype) {
                // immutable
                case APIDataType.INT_OBJ_TYPE:
                case APIDataType.BOOL_OBJ_TYPE:
                case APIDataType.LONG_OBJ_TYPE:
                case APIDataType.FLOAT_OBJ_TYPE:
                case APIDataType.DOUBLE_OBJ_TYPE: {
                    // Boxed equals: Double NaN equals NaN, but 0.0 differs from -0.0.
                    if (a.equals(b) == false) { return location + " (value)"; }
                    return null;
                }
                // immutable
                case APIDataType.STRING_TYPE: {
                    if (a.equals(b) == false) { return location + " (value)"; }
                    return null;
                }
                // arrays supported
                case APIDataType.STRING_ARRAY_TYPE:
                case APIDataType.MAP_ARRAY_TYPE:
                case APIDataType.LIST_ARRAY_TYPE:
                case APIDataType.API_OBJ_ARRAY_TYPE:
                case APIDataType.INT_ARRAY_TYPE:
                case APIDataType.INT_OBJ_ARRAY_TYPE:
                case APIDataType.BOOL_ARRAY_TYPE:
                case APIDataType.BOOL_OBJ_ARRAY_TYPE:
                case APIDataType.LONG_ARRAY_TYPE:
                case APIDataType.LONG_OBJ_ARRAY_TYPE:
                case APIDataType.FLOAT_ARRAY_TYPE:
                case APIDataType.FLOAT_OBJ_ARRAY_TYPE:
                case APIDataType.DOUBLE_ARRAY_TYPE:
                case APIDataType.DOUBLE_OBJ_ARRAY_TYPE:
                case APIDataType.STREAM_ARRAY_TYPE: {
                    // primitive arrays supported
                    int asize = Array.getLength(a);
                    if (asize != Array.getLength(b)) { return location + " (size)"; }
                    for (int i = 0; i < asize; i++) {
                        String epath = location + '[' + i + ']';
                        epath = valuesEqual(Array.get(a, i), Array.get(b, i), epath);
                        if (epath != null) { return epath; }
                    }
                    return null;
                }
                case APIDataType.LIST_TYPE: {
                    // Element order matters: the same elements in a different order differ.
                    List la = (List)a, lb = (List)b;
                    int lsize = la.size();
                    if (lsize != lb.size()) { return location + " (size)"; }
                    for (int i = 0; i < lsize; i++) {
                        String epath = location + '[' + i + ']';
                        epath = valuesEqual(la.get(i), lb.get(i), epath);
                        if (epath != null) { return epath; }
                    }
                    return null;
                }
                case APIDataType.MAP_TYPE: {
                    Map ma = (Map)a, mb = (Map)b;
                    if (mb.size() != ma.size()) { return location + " (size)"; }
                    for (Iterator i = ma.entrySet().iterator(); i.hasNext();) {
                        Map.Entry e = (Map.Entry)i.next();
                        // Keys are cast to String, so a map with any other key type ends in
                        // IllegalArgumentException from the catch below. Equal sizes plus every
                        // key of a present in b means the key sets match.
                        String key = (String)e.getKey();
                        String epath = location + '/' + key;
                        if (mb.containsKey(key) == false) { return epath + " (key)"; }
                        epath = valuesEqual(e.getValue(), mb.get(key), epath);
                        if (epath != null) { return epath; }
                    }
                    return null;
                }
                case APIDataType.API_OBJ_TYPE: {
                    // Components are compared by position: same count, then at each index the same
                    // name, the same type code and equal values.
                    APIObject oa = (APIObject)a;
                    APIDataType[] oat = oa.getCompTypes();
                    Object[] oav = oa.getCompValues();
                    APIObject ob = (APIObject)b;
                    APIDataType[] obt = ob.getCompTypes();
                    Object[] obv = ob.getCompValues();
                    int osize = oat.length;
                    if (osize != obt.length) { return location + " (size)"; }
                    for (int i = 0; i < osize; i++) {
                        APIDataType at = oat[i], bt = obt[i];
                        String key = at.getName();
                        String epath = location + '/' + key;
                        if (key.equals(bt.getName()) == false) { return epath + " (name)"; }
                        if (at.getTypeCode() != bt.getTypeCode()) { return epath + " (type)"; }
                        epath = valuesEqual(oav[i], obv[i], epath);
                        if (epath != null) { return epath; }
                    }
                    return null;
                }
                case APIDataType.STREAM_TYPE: {
                    DataHandler ah = (DataHandler)a, bh = (DataHandler)b;
                    // Content types are compared case-insensitively before either stream is read.
                    // Both data sources are then read fully into memory, and readAll closes each
                    // stream.
                    String act = ah.getContentType();
                    act = (act != null) ? act.toLowerCase() : null;
                    String bct = bh.getContentType();
                    bct = (bct != null) ? bct.toLowerCase() : null;
                    if (stringsEqual(act, bct) == false) { return location + " (content-type)"; }

                    byte[] ab = readAll(ah.getDataSource().getInputStream());
                    byte[] bb = readAll(bh.getDataSource().getInputStream());
                    return Arrays.equals(ab, bb) ? null : location + " (content)";
                }
                // Any code returned by getObjectType without a case above ends here and becomes
                // IllegalArgumentException.
                default: {
                    throw new ClassCastException("Unexpected type code (" + atype + "): "
                            + a.getClass().getName());
                }
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable e) {
            throw new IllegalArgumentException("Path: " + location + ", Error: " + e, e);
        }
    }

    /**
     * Read all the data from the given stream.
     * 
     * @param in
     *            the input stream (which should be positioned at the first character
     *            of the stream contents); will be closed (if nonnull)
     * @return the data read from the given stream, as byte array
     * @throws IOException
     *             if an error occurs reading the stream
     */
    public static byte[] readAll(InputStream in)
        throws
            IOException {

        // The stream is closed even when reading fails.
        InputStreamConsumer reader = new InputStreamConsumer(in, true);
        return reader.getDataBytes();
    }


}
