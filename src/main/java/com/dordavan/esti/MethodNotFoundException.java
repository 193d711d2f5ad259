/*
 * Exception whose two constructors both pass the fixed error code "Server.methodNotFound" to
 * ESTIException, together with the caller's description and optional cause.
 */
package com.dordavan.esti;

public class MethodNotFoundException extends ESTIException {

   // error code
   protected static final String ERROR_CODE = "Server.methodNotFound";

   public MethodNotFoundException( String description )
   {
      super( ERROR_CODE, description );
   }

   public MethodNotFoundException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }

}
