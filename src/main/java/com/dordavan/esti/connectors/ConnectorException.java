package com.dordavan.esti.connectors;

/**
     Connector exceptions.
     Throw if any problems occur when dealing with the Connectors package.
*/
public class ConnectorException extends Exception
{
     /**
      * Always the base class name, so subclasses print as ConnectorException in toString.
      */
     private static final String CLASS_HEADER = ConnectorException.class.getName() + ": ";

     public static final String CONFIG_ERROR = "Connector configuration error.";

     public static final String PACKAGE_ERROR = "Package error.";
     public static final String POOL_CREATION_ERROR = "Connection pool creation error.";
     public static final String DEFAULT_ERROR = "Error in Connection factory.";
     public static final String UNDEFINED_POOL = "Undefined Connection pool";
     public static final String XPATH_API_ERROR = "XML Parser API error in Connector config file.";
     public static final String DUPLICATE_POOL = "Add pool specifed a pool which already exists.";
     public static final String DEFAULTS_ERROR = "Error working with pool default names.";
     public static final String INVALID_PROCESS = "Connector package has detected an out of order process.";
     public static final String HTTP_ERROR = "An HTTP error code was received.";
     public static final String CONNECTION_ERROR = "Connection refused.";
     public static final String MAX_BYTES_ERROR = "MAX bytes exceeded.";
     public static final String TIMEOUT_ERROR = "Connection timeout.";
     public static final String ENCODING_ERROR = "Data encoding error.";
     public static final String INTERNAL_ERROR = "Internal error.";

     protected String m_code = null;
     protected String m_description = null;
     protected String m_message = null;

     /**
          Standard exception constructor.
          @param code The error code.
     */
     public ConnectorException (String code) {
          this(code, null, null);
     }


     /**
          Standard exception constructor.
          @param code The error code.
          @param description Description of the cause of the exception.
     */
     public ConnectorException (String code, String description) {
          this(code, description, null);
     }


     /**
          Standard exception constructor.
          @param code The error code.
          @param description Description of the cause of the exception.
	  @param cause The underlying exception.
     */
     public ConnectorException (String code, String description, Throwable cause) {
          super();

          // A null or empty code falls back to DEFAULT_ERROR.
          m_code = (code != null && code.length() != 0) ? code : DEFAULT_ERROR;

          // Message is "code - description", e.g. TIMEOUT_ERROR with "read" gives "Connection
          // timeout. - read". Without a description it is just the code, and the description is
          // stored as "".
          if (description != null && description.length() != 0) {
               m_description = description;
               m_message = m_code + " - " + m_description;
          } else {
               m_description = "";
               m_message = m_code;
          }

	  if (cause != null) {
	    // super() sets no cause, so initCause may be called once here. A null cause is left unset.
	    initCause(cause);
	  }
     }

     /**
          Gets the error code.
          @return The error code string.
     */
     public String getCode() {
          return m_code;
     }


     /**
          Gets the error description.
          @return The error description string.
     */
     public String getDescription() {
          return m_description;
     }


     /**
          Gets the error message string.
          @return The error message string.
     */
     @Override
     public String getMessage() {
          // Overridden to return the composed code-and-description text instead of Exception's
          // message.
          return m_message;
     }


     /**
          Create string from exception.
          @return The error message.
     */
     @Override
     public String toString() {
          return CLASS_HEADER + m_message;
     }

}  // end public class ConnectorException
