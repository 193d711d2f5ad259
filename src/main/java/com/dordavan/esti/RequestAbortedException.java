/*
 * Exception whose two constructors both pass the fixed error code "Server.requestAborted" to
 * ESTIException, together with the caller's description and optional cause.
 */
package com.dordavan.esti;

public class RequestAbortedException extends ESTIException {
   
   // error code
   protected static final String ERROR_CODE = "Server.requestAborted";
   
   public RequestAbortedException( String description )
   {
      super( ERROR_CODE, description );
   }
   
   public RequestAbortedException( String description, Throwable cause )
   {
      super( ERROR_CODE, description, cause );
   }
   
}
