/*
 * Exception whose two constructors both pass the fixed error code "Server.objectNotFound" to
 * ESTIException, together with the caller's description and optional cause.
 */
package com.dordavan.esti;

public class ObjectNotFoundException extends ESTIException {
   
   // error code
   protected static final String ERROR_CODE = "Server.objectNotFound";
   
   public ObjectNotFoundException( String description )
   {
      super( ERROR_CODE, description );
   }
   
   public ObjectNotFoundException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }
   
}
