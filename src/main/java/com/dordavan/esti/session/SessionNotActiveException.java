/*
 * Signals that a session is not active. Both constructors pass the fixed code
 * "Server.sessionNotActive" and the caller's description, plus an optional cause, to
 * ESTIException.
 */
package com.dordavan.esti.session;

import com.dordavan.esti.ESTIException;

/**
 * A session not active error.
 * 
 */
public class SessionNotActiveException
    extends
        ESTIException {

    /** Error code. */
    protected static final String ERROR_CODE = "Server.sessionNotActive"; //$NON-NLS-0$

    public SessionNotActiveException(String description) {
        super(ERROR_CODE, description);
    }

    public SessionNotActiveException(String description, Throwable cause) {
        super(ERROR_CODE, description, cause);
    }

}
