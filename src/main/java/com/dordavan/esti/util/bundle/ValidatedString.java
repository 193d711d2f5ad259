package com.dordavan.esti.util.bundle;

import java.io.Serializable;

/**
 * This class pairs a discovered message with a flag telling whether
 * it was actually found.  For example, an invalid resource name
 * can be passed from the {@link StringManager}, which will format
 * a consistent string indicating an error, to higher-level code,
 * which may then use a fallback value.
 *
 *
 *
 */
public class ValidatedString implements Serializable
{
	/**
	 * The value and flag are set only in the constructor, and no setter exists. Changing the
	 * fields alters the serialized form, while serialVersionUID stays fixed at 1.
	 */
	static final long serialVersionUID = 1L;
	//
    // Member variables
    //

    /** The string that has been retrieved from the ResourceBundle. */
    private String m_value;

    /** The state of the value, perhaps <code>false</code> if the String<code>m_value</code> cannot be
     * discovered.
     */
    private boolean m_valid;

    /**
     * @param value -- the string retrieved
     * from the {@link java.util.ResourceBundle}.
     *
     * @param valid -- <code>true</code> if the string has been successfully retrieved from the {@link StringManager}'s resource.
     */
    public ValidatedString(String value, boolean valid)
    {
        m_value = value;
        // The flag is independent of the text. A not-found value from StringManager is paired with
        // false, so callers can test isValid rather than parse the value.
        m_valid = valid;
    }

    /**
     *
     * Return the requested value, which may be indicative of an error if {@link #isValid() isValid()}
     * returns <code>false</code>.
     */
    public final String getValue()
    {
        return m_value;
    }

    /**
     *
     * Return <code>true</code> if the requested value has been found.
     */
    public final boolean isValid()
    {
        return m_valid;
    }

}// public class ValidatedString implements Serializable
