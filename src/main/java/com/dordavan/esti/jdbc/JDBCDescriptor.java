/*
 * Holds the settings of one database connection: alias, driver class, URL, user name, password, a
 * pool descriptor and an optional ping. The setters reject null, and every string except the
 * password is also rejected when empty, with InvalidInputException. Setting the URL or the user
 * name rebuilds the pool name from both. identical compares two descriptors field by field, and
 * toString prints the settings with the password masked.
 */
package com.dordavan.esti.jdbc;

import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.InvalidInputException;

/**
* Describe a JDBC descriptor bean
*/
public class JDBCDescriptor {
    /** Database alias */
    private String m_alias;

    /** Connection pool name */
    private String m_poolName;

    /** JDBC driver class name */
    private String m_driverClass;

    /** Database URL */
    private String m_url;

    /** Database user name */
    private String m_username;

    /** Database password */
    private String m_password;

    /**
     * Pool sizing and eviction settings; setPoolDescriptor refuses null, so once set it is always
     * present.
     */
    private SQLPoolDescriptor m_poolDesc;

    /**
     * Optional, with no check in its setter, so it may stay null.
     */
    private SQLPing m_ping;

    /**
     * Leaves every field null, so getPoolName throws until a URL and a user name are set.
     */
    public JDBCDescriptor() {
    }

    public JDBCDescriptor(String alias, String driverClass, String url, String username, String password,
                          SQLPoolDescriptor poolDescriptor)
            throws ESTIException {

        setAlias(alias);
        setDriverClass(driverClass);
        // The URL is set before the user name, so the pool name built inside setUrl holds a null
        // user name until setUsername rebuilds it on the next line.
        setUrl(url);
        setUsername(username);
        setPassword(password);
        setPoolDescriptor(poolDescriptor);
    }

    public void setPing(SQLPing ping) {
        m_ping = ping;
    }

    public SQLPing getPing() {
        return m_ping;
    }

    /**
     *    Creates the pool name, which should be unique
     */
    private void createPoolName() {
        m_poolName = m_url + "." + m_username;
    }

    public String getPoolName() throws ESTIServerException {
        // Both parts are checked here rather than the cached name, because a name built before
        // both were set contains "null".
        if ((m_url == null) || (m_url.length() == 0))
            throw new ESTIServerException("URL cannot be null or empty string.");

        if ((m_username == null) || (m_username.length() == 0))
            throw new ESTIServerException("User name cannot be null or empty string.");

        return m_poolName;
    }

    public void setDriverClass(String driverClass) throws InvalidInputException {
        if ((driverClass == null) || (driverClass.length() == 0))
            throw new InvalidInputException("Driver Class cannot be null or empty string.");

        m_driverClass = driverClass;
    }

    public void setAlias(String alias) throws ESTIException {
        if ((alias == null) || (alias.length() == 0))
            throw new InvalidInputException("Alias cannot be null or empty string.");

        m_alias = alias;
    }

    public String getAlias() {
        return m_alias;
    }

    public String getDriverClass() {
        return m_driverClass;
    }

    public void setPassword(String password) throws InvalidInputException {
        // Unlike the other strings, an empty password is accepted; only null is refused.
        if (password == null)
            throw new InvalidInputException("Password cannot be null.");

        m_password = password;
    }

    public String getPassword() {
        return m_password;
    }

    public void setUrl(String url) throws InvalidInputException {
        if ((url == null) || (url.length() == 0))
            throw new InvalidInputException("Database URL cannot be null or empty string.");

        m_url = url;
        createPoolName();
    }

    public String getUrl() {
        return m_url;
    }

    public void setUsername(String username) throws InvalidInputException {
        if ((username == null) || (username.length() == 0))
            throw new InvalidInputException("User name cannot be null or empty string.");

        m_username = username;
        createPoolName();
    }

    public String getUsername() {
        return m_username;
    }

    public void setPoolDescriptor(SQLPoolDescriptor poolDescriptor) throws InvalidInputException {
        if (poolDescriptor == null)
            throw new InvalidInputException("Pool descriptor cannot be null.");

        m_poolDesc = poolDescriptor;
    }

    public SQLPoolDescriptor getPoolDescriptor() {
        return m_poolDesc;
    }

    /**
     * Compares alias, pool descriptor, ping, URL, user name, password and driver class, stopping
     * at the first difference, and gives false for a null or non-descriptor argument. Both
     * descriptors need every required field set, since each comparison calls equals or identical
     * on the argument's value.
     */
    public boolean identical(Object desc) {
        if (desc == null) {
            return false;
        } else if (desc instanceof JDBCDescriptor) {
            JDBCDescriptor new_desc = (JDBCDescriptor) desc;

            if (!new_desc.getAlias().equals(this.getAlias()))
                return false;

            if (!new_desc.getPoolDescriptor().identical(this.getPoolDescriptor()))
                return false;

            // a descriptor without a ping is never identical
            if (new_desc.getPing() == null || !new_desc.getPing().identical(this.getPing()))
                return false;

            if (!new_desc.getUrl().equals(this.getUrl()))
                return false;

            if (!new_desc.getUsername().equals(this.getUsername()))
                return false;

            if (!new_desc.getPassword().equals(this.getPassword()))
                return false;

            if (!new_desc.getDriverClass().equals(this.getDriverClass()))
                return false;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts with a newline, so each field lands on its own line after any preceding text; fields
     * never set print as null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n");
        sb.append("DriverClass = ").append(m_driverClass).append("\n");
        sb.append("URL = ").append(m_url).append("\n");
        sb.append("UserName = ").append(m_username).append("\n");
        // the password itself is never shown
        sb.append("Password = ").append((m_password == null) ? null : "********").append("\n");
        sb.append("PoolDescriptor = ").append(m_poolDesc).append("\n");
        sb.append("Ping = ").append(m_ping).append("\n");

        return sb.toString();
    }
}
