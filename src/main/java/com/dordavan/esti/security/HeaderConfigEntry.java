/*
 * Holds one configured header's type, name, value and ACL name, all set together by init during
 * parsing. It also holds the filter that HeaderConfig.initialize binds to it; that handler is null
 * until initialize runs, and filterContext calls it.
 */
package com.dordavan.esti.security;

/**
 * Representation of group header filter definition.
 */

public class HeaderConfigEntry {
    private String m_type;
    private String m_name;
    private String m_value;
    private String m_acl;
    private ESTIHeaderFilter m_handler;

    public void init(String type, String name, String value, String acl) {
        m_type = type;
        m_name = name;
        m_value = value;
        m_acl = acl;
    }

    public String getType() {
        return m_type;
    }
    
    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }
    
    public String getACLName() {
        return m_acl;
    }

    public ESTIHeaderFilter getHandler() {
        return m_handler;
    }
    
    public void setHandler(ESTIHeaderFilter handler) {
        m_handler = handler;
    }
}
