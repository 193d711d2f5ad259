/*
 * Pairs the pool map with the JDBC descriptor map, both keyed by alias, so the manager can replace
 * them together through one reference; clear empties both maps in place.
 */
package com.dordavan.esti.jdbc;

import java.util.Map;

public class ElementHolder
{
    private Map<String, JDBCPool> m_poolMap;
    private Map<String, JDBCDescriptor> m_jdbcDescMap;
    
    public ElementHolder (Map<String, JDBCPool> pools, Map<String, JDBCDescriptor> jdbcDesc)
    {
        m_poolMap = pools;
        m_jdbcDescMap = jdbcDesc;
    }
    
    public Map getPoolMap()
    {
        return m_poolMap;
    }

    public Map<String, JDBCDescriptor> getJDBCDescMap()
    {
        return m_jdbcDescMap;
    }
    
    public void clear()
    {
        m_jdbcDescMap.clear();
        m_poolMap.clear();
    }
}
