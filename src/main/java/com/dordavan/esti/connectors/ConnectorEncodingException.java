package com.dordavan.esti.connectors;

/**
     Data encoding exceptions.
     @see ConnectorException
*/
public class ConnectorEncodingException extends ConnectorException {

     /**
          @param description Description of the cause of the exception.
     */
     public ConnectorEncodingException(String description) {
          this(description, null);
     }

     /**
          @param description Description of the cause of the exception.
	  @param cause The underlying exception.
     */
     public ConnectorEncodingException(String description, Throwable cause) {
          // Code is ENCODING_ERROR; the one-argument form passes a null cause, which is then not
          // set.
          super(ENCODING_ERROR, description, cause);
     }

}
