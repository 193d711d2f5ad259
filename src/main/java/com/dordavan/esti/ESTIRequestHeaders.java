package com.dordavan.esti;

import java.util.Enumeration;

//=============================================================================

/**
 * ESTI request headers.
 * <p>
 * This API is implemented by native server APIs to provide information
 * about the request and to enable response header customization.
 */
public interface ESTIRequestHeaders
{
      //---------//
     //-- API --//
    //---------//

    /**
     * Returns the specified request header.
     */
    String getRequestHeader(String headerName);
    
    /**
     * Returns the specified request headers.
     */
    Enumeration getRequestHeaders(String headerName);

    /**
     * Returns the specified request cookie.
     */
    String getRequestCookie(String cookieName);
    
    /**
     * Adds the specified response header.
     */
    void addResponseHeader(String headerName, String headerValue);
    
    /**
     * Determines if the specified response header exists.
     */
    boolean containsResponseHeader(String headerName);
    
    /**
     * Explicitly sets the specified response header.
     */
    void setResponseHeader(String headerName, String headerValue);

    /**
     * Sets the specified response cookie.
     */
    void addResponseCookie(String cookieName, String cookieValue);

}
//=============================================================================
