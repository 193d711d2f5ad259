package com.dordavan.esti.security;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIServerException;

import java.util.Properties;

/**
 * Interface for header filters.
 */

public interface ESTIHeaderFilter {
    /**
     * Initialization parameter callback for configured filters.
     * 
     * @param ctx BLC context available for initialization.
     * @param name HTTP header name.
     * @param value HTTP header value.
     * @param aclName The ACL name associated with this header.
     * @param props All parameters defined for the ESTIHeaderFilterBLC.
     * @throws ESTIServerException On initialization failure.
     */

    public void initialize(ESTIContext ctx, String name, String value, String aclName, Properties props) throws ESTIServerException;
    
    /**
     * Processes the HTTP header for an authentication event.
     *
     * @param ctx Thread context data.
     * @return Whether the header was handled, ending processing of its group.
     * @throws ESTIException For any failure.
     */

    public boolean processHeader(ESTIContext ctx) throws ESTIException;
    
    /**
     * Returns the header name.
     */
    
    public String getName();
    
    /**
     * Returns the header value.
     */
    
    public String getValue();
    
    /**
     * Determines the name of the acl that is associated with this rule.
     * 
     * @return May return null. 
     */
    
    public String getACLName();
}
