/*
 * Exception whose two constructors both pass the fixed error code "Server.unauthorizedRequest" up
 * to ESTIException, along with the caller's description and an optional cause.
 */
package com.dordavan.esti;

public class UnauthorizedRequestException extends ESTIException {
   
   // error code
   protected static final String ERROR_CODE = "Server.unauthorizedRequest";
   
   public UnauthorizedRequestException( String description )
   {
      super( ERROR_CODE, description );
   }
   
   public UnauthorizedRequestException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }
   
}
