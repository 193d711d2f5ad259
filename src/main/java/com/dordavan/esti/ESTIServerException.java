package com.dordavan.esti;

//=============================================================================

/**
 * ESTI Internal Server Exception
 */
public class ESTIServerException
       extends ESTIException
{
      //---------//
     //-- API --//
    //---------//
    
    /**
     * Creates an exception with the log message only.
     */
    public ESTIServerException(String logMessage)
    {
        // Every constructor uses code "Server.internalError"; the log-only forms show users the
        // generic "Internal Server Error" and keep the detail for the log.
        super(ERROR_CODE, ERROR_DESC, logMessage);
    }

    /**
     * Creates an exception with the log message and cause.
     */
    public ESTIServerException(String logMessage, Throwable cause)
    {
        super(ERROR_CODE, ERROR_DESC, logMessage, cause);
    }

    /**
     * Creates an exception with the specified user/log messages.
     */
    public ESTIServerException(String userMessage,
                               String logMessage)
    {
        // Here the caller chooses the user-facing text, while the code remains the internal-error
        // code.
        super(ERROR_CODE, userMessage, logMessage);
    }

    /**
     * Creates an exception with the specified user/log messages and cause.
     */
    public ESTIServerException(String userMessage,
                              String logMessage,
                              Throwable cause)
    {
        super(ERROR_CODE, userMessage, logMessage, cause);
    }
    
      //----------------//
     //-- Attributes --//
    //----------------//
    
    /** Failure error code */
    protected static final String ERROR_CODE = "Server.internalError";

    /** Failure error description */
    protected static final String ERROR_DESC = "Internal Server Error";
}

//=============================================================================
