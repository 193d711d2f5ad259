/*
 * Exception whose two constructors both pass the fixed error code
 * "Server.unsupportedFunctionality" up to ESTIException, along with the caller's description and
 * an optional underlying cause.
 */
package com.dordavan.esti;

public class UnsupportedFunctionalityException extends ESTIException {
   
   // error code
   protected static final String ERROR_CODE = "Server.unsupportedFunctionality";
   
   public UnsupportedFunctionalityException( String description )
   {
      super( ERROR_CODE, description );
   }
   
   public UnsupportedFunctionalityException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }
   
}
