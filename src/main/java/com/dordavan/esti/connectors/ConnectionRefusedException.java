package com.dordavan.esti.connectors;

/**
     Connection refused exceptions.
     @see ConnectorException
*/
public class ConnectionRefusedException extends ConnectorException {

     /**
          @param description Description of the cause of the exception.
     */
     public ConnectionRefusedException(String description) {
          // getMessage() yields "Connection refused." when description is empty, otherwise
          // "Connection refused. - " followed by description.
          super(CONNECTION_ERROR, description, null);
     }

     /**
          @param description Description of the cause of the exception.
	  @param cause The underlying exception.
     */
     public ConnectionRefusedException(String description, Throwable cause) {
          super(CONNECTION_ERROR, description, cause);
     }

}
