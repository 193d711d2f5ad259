package com.dordavan.esti.types;

/**
 * API data type.
 * 
 */
public interface APIObject {

    /**
     * Get the component datatypes of this {@code APIObject}.
     * 
     * @return an immutable array of {@link APIDataType} values corresponding to this
     *         APIObject's components
     */
    APIDataType[] getCompTypes();

    /**
     * Get the component data values of this {@code APIObject}.
     * 
     * @return an array of the component data values; may be an immutable array
     */
    Object[] getCompValues();

    /**
     * Set the component data values of this {@code APIObject}.
     * 
     * @param values
     *            the array of values to be assigned to each the component data values of
     *            this APIObject
     */
    void setCompValues(Object[] values);

}
