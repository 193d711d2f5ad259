package com.dordavan.esti;

/**
 * Thrown when a user fails to be authenticated for a service.
 *
 */
public class AuthenticationException
    extends ESTIException
{

      private static final long serialVersionUID = 1L;

      /**
       * Error code given to ESTIException by both constructors. It is never extended with a
       * sub-code.
       */
      protected static final String ERROR_CODE = "Server.authentication";

      /**
       * Create a new instance with the specified reason.
       *
       */
      public AuthenticationException(String reason)
      {
          super(ERROR_CODE, reason);
      }

      public AuthenticationException(String description, Throwable nested)
      {
              super(ERROR_CODE, description, nested);
      }
}
