/*
 * Exception whose two constructors both pass the fixed error code "Server.invalidNodePath" up to
 * ESTIException, along with the caller's description and an optional cause.
 */
package com.dordavan.esti;

public class InvalidNodePathException extends ESTIException {
   
   // error code
   protected static final String ERROR_CODE = "Server.invalidNodePath";
   
   public InvalidNodePathException( String description )
   {
      super( ERROR_CODE, description );
   }
   
   public InvalidNodePathException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }
   
}
