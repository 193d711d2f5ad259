package com.dordavan.esti.jdbc;

import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIServerException;

import java.sql.Connection;

/**
 * Hands out JDBC connections from pools looked up by configured alias.
 */
public interface ESTI_JDBC_PoolManager
{
    public Connection getConnection(String alias) throws ESTIException;

    /**
     * Convenience method to check for existence of JDBC connection in config
     * 
     * @param alias
     * @return true if there is a JDBC descriptor for alias, false otherwise
     */
    public boolean aliasExists(String alias) throws ESTIServerException;

    public void sendErrorEMail(String message, Exception ex);
}
