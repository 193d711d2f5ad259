package com.dordavan.esti.connectors;

/**
     Connection max bytes exceptions.
     @see ConnectorException
*/
public class ConnectorMaxBytesException extends ConnectorException
{

     /**
          @param description Description of the cause of the exception.
     */
     public ConnectorMaxBytesException(String description) {
          // Delegates with a null cause, which the base constructor leaves unset.
          this(description, null);
     }

     /**
          @param description Description of the cause of the exception.
	  @param cause Underlying cause of the exception.
     */
     public ConnectorMaxBytesException(String description, Throwable cause) {
          // Code is MAX_BYTES_ERROR, so the message starts "MAX bytes exceeded.".
          super(MAX_BYTES_ERROR, description, cause);
     }

}
