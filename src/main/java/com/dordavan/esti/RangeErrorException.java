/*
 * Exception whose two constructors both pass the fixed error code "Server.rangeError" to
 * ESTIException, with the caller's description and optional cause.
 */
package com.dordavan.esti;

public class RangeErrorException extends ESTIException {

   // error code
   protected static final String ERROR_CODE = "Server.rangeError";

   public RangeErrorException( String description )
   {
      super( ERROR_CODE, description );
   }

   public RangeErrorException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }

}
