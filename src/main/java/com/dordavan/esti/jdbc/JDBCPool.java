/*
 * Builds one Apache Commons DBCP BasicDataSource from a JDBCDescriptor and hands out connections
 * from it. The constructor copies the descriptor's connection and pool settings into the data
 * source, and getConnection, getStatus and close then work on that data source. The pool name and
 * alias are read once at construction. getStatus, however, reads URL, driver class and user name
 * from the descriptor on each call.
 */
package com.dordavan.esti.jdbc;

import com.dordavan.esti.ESTIServerException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * Maintain a Pool of Connections for a given JDBC Database 
 * descriptor
 **/
public class JDBCPool {
  private static Logger s_logger = Logger.getLogger(JDBCPool.class);

  private BasicDataSource m_dataSource;

  private String m_poolName;

  private String m_alias;

  private JDBCDescriptor m_jdbcDesc;

  /** Creates a new instance of JDBCPool */
  public JDBCPool(JDBCDescriptor jdbcDesc) throws ESTIServerException {
    m_jdbcDesc = jdbcDesc;

    // Throws ESTIServerException before any data source is built if the descriptor's URL or user
    // name is missing.
    m_poolName = jdbcDesc.getPoolName();

    m_alias = jdbcDesc.getAlias();

    SQLPoolDescriptor pool_desc = m_jdbcDesc.getPoolDescriptor();

    BasicDataSource bds = new BasicDataSource();

    bds.setDriverClassName(jdbcDesc.getDriverClass());
    bds.setUsername(jdbcDesc.getUsername());
    bds.setPassword(jdbcDesc.getPassword());
    bds.setUrl(jdbcDesc.getUrl());
    bds.setMaxActive(pool_desc.getMaxActive());
    bds.setMaxIdle(pool_desc.getMaxIdle());
    bds.setDefaultAutoCommit(pool_desc.getAutoCommit());
    bds.setDefaultReadOnly(pool_desc.getReadOnly());
    bds.setMinEvictableIdleTimeMillis(pool_desc.getMinEvictIdleTime());
    bds.setNumTestsPerEvictionRun(pool_desc.getTestPerEvictRun());
    bds.setTimeBetweenEvictionRunsMillis(pool_desc.getEvictDelay());
    bds.setTestOnBorrow(pool_desc.getTestOnBorrow());
    bds.setTestOnReturn(pool_desc.getTestOnReturn());
    bds.setTestWhileIdle(pool_desc.getTestWhileIdle());
    bds.setValidationQuery(pool_desc.getValidationQuery());

    int max_open = pool_desc.getMaxOpenPreparedStatements();

    bds.setMaxOpenPreparedStatements(max_open);

    // Statement pooling follows the limit: 0 or less turns it off, while 50 turns it on with at
    // most 50 open prepared statements.
    if (max_open > 0) {
      bds.setPoolPreparedStatements(true);
    } else {
      bds.setPoolPreparedStatements(false);
    }

    m_dataSource = bds;
  }

  /**
   * Each call borrows a connection from the data source; the caller must close it to hand it back
   * to the pool.
   */
  public Connection getConnection() throws SQLException {
    return m_dataSource.getConnection();
  }

  public String getPoolName() {
    return m_poolName;
  }

  public JDBCDescriptor getJDBCDescriptor() {
    return m_jdbcDesc;
  }

  public String getAlias() {
    return m_alias;
  }

  /**
   * Returns a new map of string values keyed by prefix plus item name, e.g. prefix
   * "JDBCComponent." gives "JDBCComponent.NumIdle". Idle and active counts are read at call time,
   * so each call is a snapshot.
   */
  public Map getStatus(String prefix) {
    Map pool_status = new HashMap();

    int num_idle = m_dataSource.getNumIdle();
    int num_active = m_dataSource.getNumActive();

    pool_status.put(prefix + "URL", m_jdbcDesc.getUrl());
    pool_status.put(prefix + "DriverClass", m_jdbcDesc.getDriverClass());
    pool_status.put(prefix + "UserName", m_jdbcDesc.getUsername());
    pool_status.put(prefix + "NumIdle", Integer.toString(num_idle));
    pool_status.put(prefix + "NumActive", Integer.toString(num_active));

    pool_status.put(prefix + "AutoCommit", m_dataSource.getDefaultAutoCommit() ? "true" : "false");
    pool_status.put(prefix + "ReadOnly", m_dataSource.getDefaultReadOnly() ? "true" : "false");
    pool_status.put(prefix + "DriverClassName", m_dataSource.getDriverClassName());
    pool_status.put(prefix + "MaxActive", Integer.toString(m_dataSource.getMaxActive()));
    pool_status.put(prefix + "MaxIdle", Integer.toString(m_dataSource.getMaxIdle()));
    // The constructor never sets MinIdle or MaxWait, so these report whatever the data source
    // already holds.
    pool_status.put(prefix + "MinIdle", Integer.toString(m_dataSource.getMinIdle()));
    pool_status.put(prefix + "MaxWait", Long.toString(m_dataSource.getMaxWait()));
    pool_status.put(prefix + "PoolPreparedStatements", m_dataSource.isPoolPreparedStatements() ? "true" : "false");
    pool_status.put(prefix + "MaxOpenPreparedStatements",
        Integer.toString(m_dataSource.getMaxOpenPreparedStatements()));
    pool_status.put(prefix + "TestOnBorrow", m_dataSource.getTestOnBorrow() ? "true" : "false");
    pool_status.put(prefix + "TestOnReturn", m_dataSource.getTestOnReturn() ? "true" : "false");
    pool_status.put(prefix + "TimeBetweenEvictionRuns", Long.toString(m_dataSource.getTimeBetweenEvictionRunsMillis()));
    pool_status.put(prefix + "NumberOfTestsPerEvictionRun", Integer.toString(m_dataSource.getNumTestsPerEvictionRun()));
    pool_status.put(prefix + "MinEvictableIdleTime", Long.toString(m_dataSource.getMinEvictableIdleTimeMillis()));
    pool_status.put(prefix + "TestWhileIdle", m_dataSource.getTestWhileIdle() ? "true" : "false");
    pool_status.put(prefix + "ValidationQuery", m_dataSource.getValidationQuery());

    return pool_status;
  }

  public void close() {
    // Errors while closing are logged rather than thrown, so callers never see a failure from
    // close.
    try {
      m_dataSource.close();
    } catch (Exception ex) {
      s_logger.error("Error closing JDBC connection pool " + m_poolName + " - " + ex.getMessage());
    }
  }
}
