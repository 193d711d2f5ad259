/*
 * Holds the session ID and the two customer fields as plain mutable strings with no validation, so
 * any of them may be null. The class is Serializable, and toString prints all three fields as an
 * indented multi-line block.
 */
package com.dordavan.esti.session;

import com.dordavan.esti.ESTIContext;

import java.io.Serializable;

/**
 * API client session information (implementation).
 * 
 */
public class ESTISessionImpl implements ESTISession, Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3L;

    protected String m_sid;
    protected String m_customerID;
    protected String m_customerName;

    /**
     * Leaves every field null until the setters run.
     */
    public ESTISessionImpl() {

    }

    public ESTISessionImpl(String sessionID) {
        m_sid = sessionID;
    }

    /**
     * Ignores ctx and both customer fields; a null session ID gives "(SID=null)".
     */
    public String getNameTag(ESTIContext ctx) {
        return "(SID=" + m_sid + ")";
    }

    public String getSessionID() {
        return m_sid;
    }
    public void setSessionID(String sid) {
        m_sid = sid;
    }

    public String getCustomerID() {
        return m_customerID;
    }
    public void setCustomerID(String custID) {
        m_customerID = custID;
    }

    public String getCustomerName() {
        return m_customerName;
    }
    public void setCustomerName(String custName) {
        m_customerName = custName;
    }

    //////////////////////////////////////////////////////////////////////////
    // Object Overrides
    //////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        final String FORMAT = "------";
        StringBuilder str_buf = new StringBuilder("\nESTISession = \n");
        str_buf.append("\n").append(FORMAT).append("SessionID = ").append(m_sid).append("\n");
        // The Personalization line acts as a heading for the two customer lines that follow at the
        // same dash indentation; null fields print as "null".
        str_buf.append(FORMAT + "Personalization = \n");
            
        str_buf.append(FORMAT).append("CustomerID = ").append(m_customerID).append("\n");
        str_buf.append(FORMAT).append("CustomerName = ").append(m_customerName).append("\n");
        
        return str_buf.toString();
    }

}
