/*
 * Exception whose two constructors both pass the fixed error code "Server.listNotFound" to
 * ESTIException, together with the caller's description and optional cause.
 */
package com.dordavan.esti;

public class ListNotFoundException extends ESTIException {

   // error code
   protected static final String ERROR_CODE = "Server.listNotFound";

   public ListNotFoundException( String description )
   {
      super( ERROR_CODE, description );
   }

   public ListNotFoundException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }

}
