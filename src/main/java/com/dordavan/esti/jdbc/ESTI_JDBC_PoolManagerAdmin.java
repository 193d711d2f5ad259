/*
 * Adds administration to the pool manager: replacing the configuration from a config object or a
 * raw stream, and listing pools and their holder.
 */
package com.dordavan.esti.jdbc;

import com.dordavan.esti.ESTIException;

import java.io.InputStream;

public interface ESTI_JDBC_PoolManagerAdmin extends ESTI_JDBC_PoolManager
{
    public void updateConfig(SQLDBConfig config) throws ESTIException;

    public void updateConfig(InputStream confData) throws ESTIException;

    public JDBCPool[] getPoolList() throws ESTIException;

    public ElementHolder getElements();
}
