/*
 * Exception whose two constructors both pass the fixed error code "Server.invalidInput" to
 * ESTIException, together with the caller's description and optional cause.
 */
package com.dordavan.esti;

public class InvalidInputException extends ESTIException {

   // error code
   protected static final String ERROR_CODE = "Server.invalidInput";

   public InvalidInputException( String description )
   {
      super( ERROR_CODE, description );
   }

   public InvalidInputException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }

}
