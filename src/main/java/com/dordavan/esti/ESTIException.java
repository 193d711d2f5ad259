package com.dordavan.esti;

//=============================================================================

/**
 * ESTI Exception
 */
public abstract class ESTIException
       extends Exception
{
      //---------//
     //-- API --//
    //---------//

    /** Failure name prefix (category) */
    public static final String PREFIX = "Server.";
    
    /**
     * Creates an exception with the specified code and user message.
     */
    public ESTIException(String code, String userMessage)
    {
        // The detail message joins code and user message with " - ", e.g. "Server.internalError -
        // Internal Server Error"; the log message stays null in this form.
        super(code + " - " + userMessage);
        m_code = code;
        m_userMessage = userMessage;
    }

    /**
     * Creates an exception with the specified code, user message and cause.
     */
    public ESTIException(String code,
                         String userMessage,
                         Throwable cause)
    {
        super(code + " - " + userMessage, cause);
        m_code = code;
        m_userMessage = userMessage;
    }

    /**
     * Creates an exception with the specified code, user message and log message.
     */
    public ESTIException(String code,
                         String userMessage,
                         String logMessage)
    {
        // The log message follows ": " in getMessage(), while getUserMessage() still returns only
        // the user text, so the two can be shown to different audiences.
        super(code + " - " + userMessage + ": " + logMessage);
        m_code = code;
        m_userMessage = userMessage;
        m_logMessage = logMessage;
    }

    /**
     * Creates an exception with the specified code, user message, log message
     * and cause.
     */
    public ESTIException(String code,
                         String userMessage,
                         String logMessage,
                         Throwable cause)
    {
        super(code + " - " + userMessage + ": " + logMessage, cause);
        m_code = code;
        m_userMessage = userMessage;
        m_logMessage = logMessage;
    }

    /**
     * Returns the failure code.
     */
    public String getCode()
    {
        // The code is whatever the subclass passed in; it is not checked against PREFIX here.
        return m_code;
    }
    
    /**
     * Returns the failure user message
     */
    public String getUserMessage()
    {
        return m_userMessage;
    }
    
    /**
     * Returns the failure log message
     */
    public String getLogMessage()
    {
        return m_logMessage;
    }
    
      //----------------//
     //-- Attributes --//
    //----------------//

    /** Failure category */
    protected String m_code;

    /** Failure user message */
    protected String m_userMessage;
    
    /** Failure log message */
    protected String m_logMessage;
}

//=============================================================================
