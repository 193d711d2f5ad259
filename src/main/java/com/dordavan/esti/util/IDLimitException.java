package com.dordavan.esti.util;

import com.dordavan.esti.ESTIException;

/**
 * This is used to indicate the maximum allowed number of IDs in an ID Factory
 * has been reached, or if the caller has exceeded the maximum number of
 * allowed deleted IDs.
 */
public class IDLimitException extends ESTIException
{
    /**
     * The common error code.
     */
    protected static final String ERROR_CODE = "Server.IDLimit";

    /**
     * Creates a new ID limit exception.
     * 
     * @param description  an optional description of the error that occurred.
     */
    public IDLimitException(String description)
    {
        super(ERROR_CODE, description);
    }

    /**
     * Creates a new ID limit exception.
     * 
     * @param description  an optional description of the error that occurred.
     * @param cause  the throwable that caused this exception.
     */
    public IDLimitException(String description, Throwable cause)
    {
        super(ERROR_CODE, description, cause);
    }
}
