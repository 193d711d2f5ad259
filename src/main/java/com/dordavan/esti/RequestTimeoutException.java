/*
 * Exception whose two constructors both pass the fixed error code "Server.requestTimeout" to
 * ESTIException, together with the caller's description and optional cause.
 */
package com.dordavan.esti;

public class RequestTimeoutException extends ESTIException {

   // error code
   protected static final String ERROR_CODE = "Server.requestTimeout";

   public RequestTimeoutException( String description )
   {
      super( ERROR_CODE, description );
   }

   public RequestTimeoutException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }

}
