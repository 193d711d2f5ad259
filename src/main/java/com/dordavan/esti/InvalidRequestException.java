/*
 * Exception whose two constructors both pass the fixed error code "Server.invalidRequest" to
 * ESTIException, together with the caller's description and optional cause.
 */
package com.dordavan.esti;

public class InvalidRequestException extends ESTIException {
   
   // error code
   protected static final String ERROR_CODE = "Server.invalidRequest";
   
   public InvalidRequestException( String description )
   {
      super( ERROR_CODE, description );
   }
   
   public InvalidRequestException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }
   
}
