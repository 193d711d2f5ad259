/*
 * Keeps a registry of JDBC descriptors keyed by alias and refuses a second descriptor under an
 * alias already present. Either add method can build the descriptor or accept a ready one. The
 * whole map is handed out for lookup.
 */
package com.dordavan.esti.jdbc;

import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIServerException;

import java.util.HashMap;
import java.util.Map;

public class SQLDBConfig
{
    // internal members
    private Map<String,JDBCDescriptor>  m_jdbcDescriptors = new HashMap<String, JDBCDescriptor>();

    public void addJDBCDescriptor(String alias, String driverClass, String url,
                                  String userName, String password, SQLPoolDescriptor poolDesc)
                                        throws ESTIException
    {
        // Aliases are unique. The check runs before the descriptor is built, so a duplicate throws
        // and leaves the existing entry untouched.
        if (m_jdbcDescriptors.containsKey(alias))
        {
            throw new ESTIServerException("Duplicate JDBCDescriptor - " + alias);
        }

        JDBCDescriptor j_desc = new JDBCDescriptor(alias,driverClass,url,userName,password,poolDesc);
        m_jdbcDescriptors.put(alias,j_desc);
    }

    public void addJDBCDescriptor(JDBCDescriptor desc) throws ESTIException
    {
        if (desc == null)
            throw new ESTIServerException("JDBC Descriptor cannot be null.");

        String alias = desc.getAlias();
        if (m_jdbcDescriptors.containsKey(alias))
            throw new ESTIServerException("Duplicate JDBCDescriptor - " + alias);

        m_jdbcDescriptors.put(alias,desc);
    }

    /**
     * Returns the live backing map, not a copy, so callers see later additions, and any change
     * they make alters this config.
     */
    public Map getJDBCDescriptors()
    {
        return m_jdbcDescriptors;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("JDBC Descriptors = ").append(m_jdbcDescriptors.toString());
        return sb.toString();
    }
}
