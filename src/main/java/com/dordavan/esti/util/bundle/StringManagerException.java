package com.dordavan.esti.util.bundle;

import com.dordavan.esti.ESTIException;

/**
 * A subclass of {@link ESTIException} for an exception in the
 * retrieval of a {@link StringManager}.
 *
 *
 *
 */
public class StringManagerException extends ESTIException
{
    static final long serialVersionUID = 1L;
    /**
     * toString yields this class name, ": " and the localized message, e.g.
     * "com.dordavan.esti.util.bundle.StringManagerException: " followed by the message text.
     */
    private static final String CLASS_HEADER =  StringManagerException.class.getName() + ": ";

    // the prefix for StringManagerException error codes
    protected static final String ERROR_PREFIX = "Server.StringManager.";

    /**
     * All exceptions of this type link to this error code.
     */
    protected static final String ERROR_CODE = ERROR_PREFIX + "LoadError";

    /**
     * Description matching the {@link #ERROR_CODE} error code.
     */
    protected static final String ERROR_DESC = "Error loading resource bundle ";

    /**
     * The user message defaults to {@link #ERROR_DESC}.
     *
     * @param logMessage -- a string containing a message suitable to the system log.
     */
    public StringManagerException(String logMessage)
    {
        // Constructors that take no user message fill in ERROR_DESC. Every constructor passes
        // ERROR_CODE, "Server.StringManager.LoadError".
        super(StringManagerException.ERROR_CODE, StringManagerException.ERROR_DESC, logMessage);
    }

    /**
     * The user message defaults to {@link #ERROR_DESC}.
     *
     * @param logMessage -- a string containing a message suitable to the system log.
     *
     * @param cause -- the Throwable that caused this exception.
     */
    public StringManagerException(String logMessage, Throwable cause)
    {
        super(StringManagerException.ERROR_CODE, StringManagerException.ERROR_DESC, logMessage, cause);
    }

    /**
     * @param userMessage  -- a string containing a message to be displayed to the user.
     * This string may be internationalized using the {@link StringManager} class.
     *
     * @param logMessage -- a string containing a message suitable to the system log.
     * This message may also be internationalized using the {@link StringManager} class,
     * but should provide more detail than the user message.
     */
    public StringManagerException(String userMessage, String logMessage)
    {
        // A literal null second argument matches both this constructor and the (String, Throwable)
        // one, so such a call does not compile without a cast.
        super(StringManagerException.ERROR_CODE, userMessage, logMessage);
    }

    /**
     * @param userMessage  -- a string containing a message to be displayed to the user.
     * This string may be internationalized using the {@link StringManager} class.
     *
     * @param logMessage -- a string containing a message suitable to the system log.
     * This message may also be internationalized using the {@link StringManager} class,
     * but should provide more detail than the user message.
     *
     * @param cause -- the Throwable that caused this exception.
     */
    public StringManagerException(String userMessage, String logMessage, Throwable cause)
    {
        super(StringManagerException.ERROR_CODE, userMessage, logMessage, cause);
    }

    /**
     * Return the String <code>com.dordavan.esti.util.bundle.StringManagerException</code>
     * prepended to the error cause.
     *
     */
    @Override
    public String toString()
    {
        return CLASS_HEADER + super.getLocalizedMessage();
    }
}
