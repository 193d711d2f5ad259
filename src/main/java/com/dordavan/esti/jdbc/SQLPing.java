/*
 * Holds a ping setting, made of an enabled flag and a string value, with a field-by-field
 * comparison and a multi-line text form.
 */
package com.dordavan.esti.jdbc;

public class SQLPing
{
    private boolean m_enabled;
    private String m_value;
    
    /**
     * Leaves the ping disabled with a null value until the setters are called.
     */
    public SQLPing()
    {
    }
    
    public SQLPing(boolean enabled, String value)
    {
        m_enabled = enabled;
        m_value = value;
    }    
    
    public void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
    }
    
    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setValue(String value)
    {
        m_value = value;
    }
    
    public String getValue()
    {
        return m_value;
    }

    /**
     * Compares the value and the flag instead of overriding equals. Two null values count as
     * equal, a null against a non-null does not, and anything that is not an SQLPing gives false.
     */
    public boolean identical(Object ping)
    {
        if (ping == null) return false;
        if (ping instanceof SQLPing == false) return false;

        SQLPing new_ping = (SQLPing)ping;
        if ((new_ping.getValue() == null) ? (getValue() != null)
                : !new_ping.getValue().equals(getValue())) return false;
        if (new_ping.isEnabled() != isEnabled()) return false;

        return true;
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("\n");
        sb.append("Enabled = ").append(m_enabled).append("\n");
        sb.append("Value = ").append(m_value).append("\n");

        return sb.toString();
    }
}
