package com.dordavan.esti.types;

import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

/**
 * Component type information.
 * 
 */
public class APIDataType {

    /** void type. */
    public static final int VOID_TYPE = 1;

    /** String type. */
    public static final int STRING_TYPE = 2;

    /** String[] type. */
    public static final int STRING_ARRAY_TYPE = 3;

    /** List type. */
    public static final int LIST_TYPE = 4;

    /** List[] type. */
    public static final int LIST_ARRAY_TYPE = 5;

    /** Map type. */
    public static final int MAP_TYPE = 6;

    /** Map[] type. */
    public static final int MAP_ARRAY_TYPE = 7;

    /** object type. */
    public static final int API_OBJ_TYPE = 8;

    /** object[] type. */
    public static final int API_OBJ_ARRAY_TYPE = 9;

    /** int type. */
    public static final int INT_TYPE = 10;

    /** int[] type. */
    public static final int INT_ARRAY_TYPE = 11;

    /** Integer type. */
    public static final int INT_OBJ_TYPE = 12;

    /** Integer[] type. */
    public static final int INT_OBJ_ARRAY_TYPE = 13;

    /** boolean type. */
    public static final int BOOL_TYPE = 14;

    /** boolean[] type. */
    public static final int BOOL_ARRAY_TYPE = 15;

    /** Boolean type. */
    public static final int BOOL_OBJ_TYPE = 16;

    /** Boolean[] type. */
    public static final int BOOL_OBJ_ARRAY_TYPE = 17;

    /** long type. */
    public static final int LONG_TYPE = 18;

    /** long[] type. */
    public static final int LONG_ARRAY_TYPE = 19;

    /** Long type. */
    public static final int LONG_OBJ_TYPE = 20;

    /** Long[] type. */
    public static final int LONG_OBJ_ARRAY_TYPE = 21;

    /** float type. */
    public static final int FLOAT_TYPE = 22;

    /** float[] type. */
    public static final int FLOAT_ARRAY_TYPE = 23;

    /** Float type. */
    public static final int FLOAT_OBJ_TYPE = 24;

    /** Float[] type. */
    public static final int FLOAT_OBJ_ARRAY_TYPE = 25;

    /** double type. */
    public static final int DOUBLE_TYPE = 26;

    /** double[] type. */
    public static final int DOUBLE_ARRAY_TYPE = 27;

    /** Double type. */
    public static final int DOUBLE_OBJ_TYPE = 28;

    /** Double[] type. */
    public static final int DOUBLE_OBJ_ARRAY_TYPE = 29;

    /** DataHandler type. */
    public static final int STREAM_TYPE = 30;

    /** DataHandler[] type. */
    public static final int STREAM_ARRAY_TYPE = 31;

    /**
     * Get the datatype type code for the specified object.
     * 
     * @param value
     *            the parameter to determine the type of
     * @return an enumerated type code value, or zero if it's of unsupported type
     */
    public static final int getObjectType(Object value) {
        if (value == null) { return VOID_TYPE; }
        if (value instanceof String) { return STRING_TYPE; }
        // Tests use instanceof, so any List or Map implementation matches. Order matters: an
        // object that is both a List and an APIObject counts as LIST_TYPE.
        if (value instanceof List<?>) { return LIST_TYPE; }
        if (value instanceof Map<?, ?>) { return MAP_TYPE; }
        if (value instanceof APIObject) { return API_OBJ_TYPE; }
        if (value instanceof String[]) { return STRING_ARRAY_TYPE; }
        if (value instanceof List<?>[]) { return LIST_ARRAY_TYPE; }
        if (value instanceof Map<?, ?>[]) { return MAP_ARRAY_TYPE; }
        if (value instanceof APIObject[]) { return API_OBJ_ARRAY_TYPE; }
        // Primitives reach this method boxed, so INT_TYPE, BOOL_TYPE, LONG_TYPE, FLOAT_TYPE and
        // DOUBLE_TYPE are never returned here. Scalars and arrays get the boxed or primitive-array
        // codes.
        if (value instanceof Integer) { return INT_OBJ_TYPE; }
        if (value instanceof Integer[]) { return INT_OBJ_ARRAY_TYPE; }
        if (value instanceof int[]) { return INT_ARRAY_TYPE; }
        if (value instanceof Boolean) { return BOOL_OBJ_TYPE; }
        if (value instanceof Boolean[]) { return BOOL_OBJ_ARRAY_TYPE; }
        if (value instanceof boolean[]) { return BOOL_ARRAY_TYPE; }
        if (value instanceof Long) { return LONG_OBJ_TYPE; }
        if (value instanceof Long[]) { return LONG_OBJ_ARRAY_TYPE; }
        if (value instanceof long[]) { return LONG_ARRAY_TYPE; }
        if (value instanceof Float) { return FLOAT_OBJ_TYPE; }
        if (value instanceof Float[]) { return FLOAT_OBJ_ARRAY_TYPE; }
        if (value instanceof float[]) { return FLOAT_ARRAY_TYPE; }
        if (value instanceof Double) { return DOUBLE_OBJ_TYPE; }
        if (value instanceof Double[]) { return DOUBLE_OBJ_ARRAY_TYPE; }
        if (value instanceof double[]) { return DOUBLE_ARRAY_TYPE; }

        if (value instanceof DataHandler) { return STREAM_TYPE; }
        if (value instanceof DataHandler[]) { return STREAM_ARRAY_TYPE; }

        // Anything else, such as Short, Character, a Set or a two-dimensional array, yields 0.
        return 0;
    }

    /**
     * Get the compact type code for the specified class. This may not match up directly
     * with the JAVA class if its an APIObject.
     * 
     * @param c
     *            the class to check
     * @return an enumerated type code value, or zero if it's of unsupported type
     */
    public static final int getClassType(Class c) {
        // Built-in types must match the class exactly: ArrayList.class or HashMap.class yield 0,
        // unlike getObjectType, which accepts any implementation. A null class throws
        // NullPointerException at the isAssignableFrom checks.
        if (c == void.class) { return VOID_TYPE; }
        if (c == String.class) { return STRING_TYPE; }
        if (c == List.class) { return LIST_TYPE; }
        if (c == Map.class) { return MAP_TYPE; }
        if (c == String[].class) { return STRING_ARRAY_TYPE; }
        if (c == List[].class) { return LIST_ARRAY_TYPE; }
        if (c == Map[].class) { return MAP_ARRAY_TYPE; }
        if (c == int.class) { return INT_TYPE; }
        if (c == int[].class) { return INT_ARRAY_TYPE; }
        if (c == Integer.class) { return INT_OBJ_TYPE; }
        if (c == Integer[].class) { return INT_OBJ_ARRAY_TYPE; }
        if (c == boolean.class) { return BOOL_TYPE; }
        if (c == boolean[].class) { return BOOL_ARRAY_TYPE; }
        if (c == Boolean.class) { return BOOL_OBJ_TYPE; }
        if (c == Boolean[].class) { return BOOL_OBJ_ARRAY_TYPE; }
        if (c == long.class) { return LONG_TYPE; }
        if (c == long[].class) { return LONG_ARRAY_TYPE; }
        if (c == Long.class) { return LONG_OBJ_TYPE; }
        if (c == Long[].class) { return LONG_OBJ_ARRAY_TYPE; }
        if (c == float.class) { return FLOAT_TYPE; }
        if (c == float[].class) { return FLOAT_ARRAY_TYPE; }
        if (c == Float.class) { return FLOAT_OBJ_TYPE; }
        if (c == Float[].class) { return FLOAT_OBJ_ARRAY_TYPE; }
        if (c == double.class) { return DOUBLE_TYPE; }
        if (c == double[].class) { return DOUBLE_ARRAY_TYPE; }
        if (c == Double.class) { return DOUBLE_OBJ_TYPE; }
        if (c == Double[].class) { return DOUBLE_OBJ_ARRAY_TYPE; }

        // Only APIObject and DataHandler accept subtypes and arrays of subtypes.
        if (APIObject.class.isAssignableFrom(c)) { return API_OBJ_TYPE; }
        if (APIObject[].class.isAssignableFrom(c)) { return API_OBJ_ARRAY_TYPE; }

        if (DataHandler.class.isAssignableFrom(c)) { return STREAM_TYPE; }
        if (DataHandler[].class.isAssignableFrom(c)) { return STREAM_ARRAY_TYPE; }

        return 0;
    }

    /**
     * Get the compact type name for the specified class. This may not match up directly
     * with the JAVA class if its an APIObject.
     * 
     * @param c
     *            the class to check
     * @return the type name
     */
    public static final String getTypeName(Class c) {
        // Examples: String[].class gives "String[]", int.class gives "int", and a nested class
        // keeps its outer name, as in "Outer$Inner".
        String n = c.isArray() ? (c.getComponentType().getName() + "[]") : c.getName();
        int i = n.lastIndexOf('.');
        return i >= 0 ? n.substring(i + 1) : n;
    }

    /** The component name. */
    private String m_name;

    /** The component class. */
    private Class m_class;

    /** The component type code. */
    private int m_typeCode;
    /**
     * Short name from getTypeName, computed once in the constructor.
     */
    private String m_typeName;

    /**
     * False unless set through the three-argument constructor.
     */
    private boolean m_writeNull;

    /**
     * Constructor.
     * 
     * @param name
     *            the component name
     * @param c
     *            the datatype class 
     * @throws IllegalArgumentException
     *             if the specified class is an invalid type
     */
    public APIDataType(String name, Class c)
        throws
            IllegalArgumentException {
        // The class is validated first, so unsupported classes such as ArrayList or Short fail
        // before any field is set.
        m_typeCode = getClassType(c);
        if (m_typeCode == 0) { throw new IllegalArgumentException("Invalid type for \""
                + name + "\": " + c.getName()); }

        m_name = name;
        m_class = c;
        m_typeName = getTypeName(c);
    }

    /**
     * Constructor.
     * 
     * @param name
     *            the component name
     * @param c
     *            the datatype class
     * @param writeNull
     *            the flag that indicates whether a null value should be written
     * @throws IllegalArgumentException
     *             if the specified class is an invalid type
     */
    public APIDataType(String name, Class c, boolean writeNull)
        throws
            IllegalArgumentException {
        this(name, c);
        m_writeNull = writeNull;
    }

    public String getName() {
        return m_name;
    }

    public Class getTypeClass() {
        return m_class;
    }

    public String getClassName() {
        return m_class.getName();
    }

    public int getTypeCode() {
        return m_typeCode;
    }

    public String getTypeName() {
        return m_typeName;
    }

    public boolean getWriteNull() {
        return m_writeNull;
    }

}
