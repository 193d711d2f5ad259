/*
 * Defines the per-client session record: a session ID, a customer ID and a customer name, each
 * with a getter and setter, plus a context-aware display tag.
 */
package com.dordavan.esti.session;

import com.dordavan.esti.ESTIContext;

/**
 * API client session information.
 * 
 */
public interface ESTISession {

    public String getNameTag(ESTIContext ctx);

    public String getSessionID();
    public void setSessionID(String sid);

    public void setCustomerID(String custID);
    public String getCustomerID();

    public void setCustomerName(String custName);
    public String getCustomerName();

}
