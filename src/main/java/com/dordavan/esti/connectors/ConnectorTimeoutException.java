package com.dordavan.esti.connectors;

/**
     Connection timeout exceptions.
     @see ConnectorException
*/
public class ConnectorTimeoutException extends ConnectorException {

     /**
          @param description Description of the cause of the exception.
     */
     public ConnectorTimeoutException(String description) {
          // Code is TIMEOUT_ERROR with no cause; the message starts "Connection timeout.".
          super(TIMEOUT_ERROR, description, null);
     }

     /**
          @param description Description of the cause of the exception.
	  @param cause The underlying cause of this exception.
     */
     public ConnectorTimeoutException(String description, Throwable cause) {
          // Same code as above, keeping the underlying cause when it is non-null.
          super(TIMEOUT_ERROR, description, cause);
     }

}
