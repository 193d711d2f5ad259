package com.dordavan.esti;

/**
 * Thrown when a user is attempting to access a service or API they do not have rights to access.
 *
 */
public class AuthorizationException
        extends ESTIException
{

        private static final long serialVersionUID = 1L;

        /**
         * Fixed error code for every instance. Unlike the timeout and dedupe exceptions, no
         * constructor appends a sub-code.
         */
        protected static final String ERROR_CODE = "Server.authorization";

        /**
         * Create a new instance with the specified reason.
         *
         */
        public AuthorizationException(String reason)
        {
                super(ERROR_CODE, reason);
        }

        public AuthorizationException(String description, Throwable nested)
        {
                super(ERROR_CODE, description, nested);
        }
}
