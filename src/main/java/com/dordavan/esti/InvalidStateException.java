/*
 * Exception whose two constructors both pass the fixed error code "Server.invalidState" to
 * ESTIException, together with the caller's description and optional cause.
 */
package com.dordavan.esti;

public class InvalidStateException extends ESTIException {
   
   // error code
   protected static final String ERROR_CODE = "Server.invalidState";
   
   public InvalidStateException( String description )
   {
      super( ERROR_CODE, description );
   }
   
   public InvalidStateException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }
   
}
