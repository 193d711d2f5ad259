/*
 * Keeps one JDBC connection pool per configured alias and hands out connections by alias.
 * updateConfig parses an XML stream with Digester into an SQLDBConfig and checks each descriptor's
 * required fields. It then builds a new ElementHolder that keeps unchanged pools, closes changed
 * or dropped ones and creates missing ones, and finally swaps in that holder reference.
 * getConnection, aliasExists and getPoolList read the current holder. shutdown sets m_closed,
 * closes every pool and clears the holder, after which those three calls and pool creation throw.
 */
package com.dordavan.esti.jdbc;

import com.dordavan.esti.BLC;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.Profiler;
import com.dordavan.esti.services.ConfigStreamListener;
import com.dordavan.esti.services.NotificationService;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class ESTI_JDBC_PoolManagerImpl
    implements 
    ESTI_JDBC_PoolManagerAdmin, 
    ConfigStreamListener
{
    /*--------------------------------------------------------------------
      Static attributes
    --------------------------------------------------------------------*/

    private static Logger s_logger = Logger.getLogger(ESTI_JDBC_PoolManagerImpl.class);
    
    /*--------------------------------------------------------------------
      Instance attributes.
    --------------------------------------------------------------------*/

    private ElementHolder m_elements;
    /**
     * Set only by shutdown and never cleared; aliasExists, getPoolList, getConnection and
     * createPool refuse to run once it is true.
     */
    private boolean m_closed = false;
    /**
     * Looked up again on every sendErrorEMail call, so it holds only the most recently fetched
     * service.
     */
    private NotificationService m_mailer;
    
    /*--------------------------------------------------------------------
      Constants
    --------------------------------------------------------------------*/
    private static final String SQLDB_TAG = "sqldb";
    /**
     * Digester patterns are paths of element names from the root, so a pool descriptor is matched
     * as sqldb/JDBCDescriptor/poolDescriptor.
     */
    private static final String JDBC_DESCRIPTOR = SQLDB_TAG + "/JDBCDescriptor";
    private static final String POOL_DESCRIPTOR = SQLDB_TAG + "/JDBCDescriptor/poolDescriptor";
    private static final String SQL_PING = SQLDB_TAG + "/JDBCDescriptor/ping";

    // notification message type when sending notice of JDBC error by email
    public static final String JDBC_MANAGER_MESSAGE_TYPE = "JDBC_PoolManager";
    /**
     * Used both as the mail subject and as the first line of the mail body.
     */
    private static final String JDBC_ERROR_SUBJECT = "JDBC Error";
	
    /*--------------------------------------------------------------------
      ESTI_JDBC_PoolManagerImpl()
    --------------------------------------------------------------------*/
    public ESTI_JDBC_PoolManagerImpl()
    {
        // Both maps start empty, so before the first updateConfig every alias is unknown and
        // getConnection fails with the unknown-alias error.
        m_elements = new ElementHolder(new Hashtable<String, JDBCPool>(), 
                                       new Hashtable<String, JDBCDescriptor>());
    }
 
    /*--------------------------------------------------------------------
      aliasExists(String)     
    --------------------------------------------------------------------*/

    public boolean aliasExists(String alias) throws ESTIServerException
    {
        if (m_closed)
            throw new ESTIServerException("Attempt to use service after shutdown.");

        if (alias == null || alias.length() == 0)
             throw new ESTIServerException("Alias cannot be null or empty string.");

        // Only the descriptor map is consulted, so true here does not by itself mean getConnection
        // will find a pool.
        return m_elements.getJDBCDescMap().get(alias) != null;
    }

    /*--------------------------------------------------------------------
      getPoolList()     
    --------------------------------------------------------------------*/

    public JDBCPool[] getPoolList() throws ESTIServerException
    {
        if (m_closed)
            throw new ESTIServerException("Attempt to use service after shutdown.");

        // The holder is read once, so the array comes from a single holder even if updateConfig
        // swaps in another meanwhile; element order follows Hashtable iteration and is
        // unspecified.
        Map<String, JDBCDescriptor> pool_map = m_elements.getPoolMap();
        JDBCPool[] ret_list = new JDBCPool[pool_map.size()];
        int index = 0;
        for (Iterator poolIterator = pool_map.values().iterator(); poolIterator.hasNext();)
        {
            ret_list[index++] = (JDBCPool)poolIterator.next();
        }
        return ret_list;
    }

    /*--------------------------------------------------------------------
      getElements()
    --------------------------------------------------------------------*/

    public ElementHolder getElements()
    {
        return m_elements;
    }

    /*--------------------------------------------------------------------
      getConnection(String alias)
    --------------------------------------------------------------------*/

    public Connection getConnection(String alias) throws ESTIException
    {
        long start_time = System.currentTimeMillis();

        if (m_closed)
            throw new ESTIServerException("Attempt to use service after shutdown.");

        if (alias == null || alias.length() == 0)
             throw new ESTIServerException("Alias cannot be null or empty string.");

        if (s_logger.isDebugEnabled())
            s_logger.debug("Retrieving connection for pool " + alias + ".");

        JDBCDescriptor jdbc_desc = m_elements.getJDBCDescMap().get(alias);
        // The descriptor is checked before the pool, so an unconfigured alias and a configured
        // alias without a pool give different errors.
        if (jdbc_desc == null) 
            throw new ESTIServerException("Unknown JDBC alias " + alias);
        
        JDBCPool pool = (JDBCPool)m_elements.getPoolMap().get(alias);
        if (pool == null)
            throw new ESTIServerException("Pool config data exists, but connection pool not found for pool " + alias);

        Connection conn = null;
        try
        {
            conn = pool.getConnection();
        }
        catch ( SQLException SQLex )
        {
            // The SQL error is logged here and rethrown with its cause, so callers only see
            // ESTIServerException.
            String err_msg = "Error getting JDBC connection for pool " + alias + 
                " " + SQLex.getMessage();

            s_logger.error(err_msg, SQLex);
            throw new ESTIServerException(err_msg, SQLex);
        }
        
        if (s_logger.isDebugEnabled())
            s_logger.debug(Profiler.format(start_time, "JDBC connection from " + alias + " retrieved in "));
        
        return conn;
    }

    public void sendErrorEMail(String message, Exception ex)
    {
        try
        {
            // The service comes from BLC's current context at call time; a lookup or send failure
            // is logged and swallowed, so reporting an error never throws.
            ESTIContext ctx = BLC.getCurrentContext();
            m_mailer = (NotificationService)ctx.getService(NotificationService.class);
        
            // A null exception still produces a mail, with a fixed placeholder in place of the
            // exception text.
            String err_msg = ex == null ? "no exception passed" : ex.getMessage();
            if (m_mailer.acceptingMessage(JDBC_MANAGER_MESSAGE_TYPE))
            {
                m_mailer.sendMessage(JDBC_MANAGER_MESSAGE_TYPE, 
                                     JDBC_ERROR_SUBJECT, 
                                     JDBC_ERROR_SUBJECT + ": \n\n" + message + "\n\n" + err_msg);
            
            }            
        }
        catch (Exception e)
        {
            s_logger.error("Error using notification service from JDBC_PoolMananger", e);
        }
        finally
        {
            // Logged at error level whether or not the mail went out, with the exception as cause.
            s_logger.error("Error from JDBC_PoolMananger - " + message, ex);
        }
    }
    
    /*--------------------------------------------------------------------
      createPool(JDBCDescriptor)
    --------------------------------------------------------------------*/

    private synchronized void createPool(JDBCDescriptor jdbcDesc, ElementHolder holder) throws ESTIServerException
    {
        // Synchronized on the manager; it writes into the holder passed in, which in updateConfig
        // is the new holder not yet published, rather than into m_elements.
        long start_time = System.currentTimeMillis();

        // cannot be called after shutdown
        if (m_closed)
            throw new ESTIServerException("Attempt to use service after shutdown.");

        if (jdbcDesc == null)
           throw new ESTIServerException("JDBC descriptor cannot be null.");
  
        String alias = jdbcDesc.getAlias();
        if (s_logger.isDebugEnabled())
            s_logger.debug("Creating connection pool for " + alias + ".");            
        
        Object pool = holder.getPoolMap().get(alias);
        // An alias already in the holder keeps its existing pool and descriptor; nothing is
        // replaced.
        if (pool != null)
        {
            return;
        }
        
        holder.getPoolMap().put(alias, new JDBCPool(jdbcDesc));
        holder.getJDBCDescMap().put(alias, jdbcDesc);

        if (s_logger.isDebugEnabled())
            s_logger.debug(Profiler.format(start_time, "JDBC Pool (alias)=> " + alias + " (name)=> " + jdbcDesc.getPoolName() +
                                             " created in "));
    }

    /**
     * Builds a TreeMap keyed by prefix plus alias, so entries come out sorted by alias, and each
     * pool reports under that key plus a dot. For example, prefix "jdbc." and alias "orders" give
     * key "jdbc.orders" and pool prefix "jdbc.orders.". A null prefix counts as empty.
     */
    protected Map getStatus(String prefix)
    {
        if (prefix == null)
            prefix = "";
        
        if (m_elements.getPoolMap() == null) 
            return null;

        Map stats = new TreeMap ();
        
        for(Iterator poolIterator = m_elements.getPoolMap().values().iterator() ; poolIterator.hasNext() ; ){

            JDBCPool pool = (JDBCPool)poolIterator.next();
            String alias = pool.getAlias();

            String new_prefix = prefix + alias;
            stats.put(new_prefix, pool.getStatus(new_prefix + "."));
        }

        return stats;
    }

    /*--------------------------------------------------------------------
      getConfig()
    --------------------------------------------------------------------*/
  
    public SQLDBConfig getConfig(InputStream confData)
        throws ESTIServerException
    {
        // The root sqldb element becomes an SQLDBConfig, and each JDBCDescriptor element becomes a
        // JDBCDescriptor whose attributes fill same-named properties. Its poolDescriptor and ping
        // children are attached through setPoolDescriptor and setPing. Set-next rules fire when an
        // element ends, so each descriptor reaches addJDBCDescriptor with its children already
        // set.
        Digester digester = new Digester();
        digester.setValidating(false);  //
        // add rules, one element/object at a time
        //
        digester.addObjectCreate(SQLDB_TAG, // element
                                 SQLDBConfig.class);
        // base JDBC descriptor
        digester.addObjectCreate(JDBC_DESCRIPTOR, // element
                                 JDBCDescriptor.class);   // class
        digester.addSetProperties(JDBC_DESCRIPTOR); // element
        // pool descriptor child
        digester.addObjectCreate(POOL_DESCRIPTOR, // element
                                 SQLPoolDescriptor.class);   // class
        digester.addSetProperties(POOL_DESCRIPTOR); // element
        digester.addSetNext(POOL_DESCRIPTOR,        // element
                            "setPoolDescriptor");   // method
        // ping child
        digester.addObjectCreate(SQL_PING, // element
                                 SQLPing.class);   // class
        digester.addSetProperties(SQL_PING); // element
        digester.addSetNext(SQL_PING,        // element
                            "setPing");   // method
        // finish up jdbc desc
        digester.addSetNext(JDBC_DESCRIPTOR,          // element
                            "addJDBCDescriptor"); // method
        
        SQLDBConfig cf = null;
        
        // Any failure, including a parser that rejects one of the features, is wrapped with its
        // cause as ESTIServerException.
        try
        {
            // do not resolve external entities
            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            InputSource input = new InputSource(confData);
            cf = (SQLDBConfig)digester.parse (input);
        }
        catch (Exception e)
        {
            throw new ESTIServerException("Failed to parse configuration file: ", e);
        }
        // parse yields null when no object was created for the root, such as for a document whose
        // root element is not sqldb.
        if (cf == null)
            throw new ESTIServerException("Invalid configuration file. ");
                    
        return cf;
    }

    public void updateConfig(InputStream confData)
        throws ESTIServerException
    {
        // Parsing and validation both finish before anything is applied, so a bad file throws and
        // leaves the current pools in place.
        updateConfig(validateConfig(getConfig(confData)));
        
        s_logger.info("Updated BLC configuration");
    }

    public SQLDBConfig validateConfig(SQLDBConfig config) throws ESTIServerException
    {
        Map<String, JDBCDescriptor> desc_map = config.getJDBCDescriptors();
        
        // The first descriptor missing a required entry stops validation with an exception;
        // otherwise the same config object is returned for chaining.
        for(Iterator descIterator = desc_map.values().iterator(); descIterator.hasNext();){            
            JDBCDescriptor jdbc_desc = (JDBCDescriptor)descIterator.next();
            validateSQLDBEntry(jdbc_desc);            
        }        
        return config;
    }
    
    public void validateSQLDBEntry(JDBCDescriptor desc) throws ESTIServerException
    {
        // Alias, driver class, URL and username must be non-empty, and ping and pool descriptor
        // entries must exist; no other field is checked here.
        String value = desc.getAlias();
        if (value == null || value.length() == 0) 
        {
            throw new ESTIServerException("Alias cannot be null of empty string"); 
        }
        value = desc.getDriverClass();
        if (value == null || value.length() == 0) 
        {
            throw new ESTIServerException("Driver class cannot be null of empty string"); 
        }
        value = desc.getUrl();
        if (value == null || value.length() == 0) 
        {
            throw new ESTIServerException("JDBC URL cannot be null of empty string"); 
        }
        value = desc.getUsername();
        if (value == null || value.length() == 0) 
        {
            throw new ESTIServerException("Username cannot be null of empty string"); 
        }
        if (desc.getPing() == null)
            throw new ESTIServerException("Missing SQLPing entry for - " + desc.getAlias()); 
        if (desc.getPoolDescriptor() == null)
            throw new ESTIServerException("Missing SQLPoolDescriptor entry for - " + desc.getAlias()); 
    }
    
    
    public void updateConfig(SQLDBConfig config) throws ESTIServerException
    {
        if (config == null)
            throw new ESTIServerException("Attempt to set SQLDBConfig = null");
        
        // prepare new maps
        Map new_jdbc_desc = config.getJDBCDescriptors();
        // A copy of the live pool map, so the holder in use is not changed while the new one is
        // built; the new holder takes the config's descriptor map as is.
        Map new_pool_map = new Hashtable(m_elements.getPoolMap());
        
        Map old_jdbc_desc_map = m_elements.getJDBCDescMap();
    
        // create new element holder - if anything goes wrong, then this
        // won't replace the existing holder
        ElementHolder eh = new ElementHolder(new_pool_map, new_jdbc_desc);

        // remove pools where the config has changed
        Map to_close_pools = new HashMap(); 
        // A pool is kept only when its alias had a descriptor and identical reports the new
        // descriptor as matching; every other pool is marked for closing. Example: old pools a and
        // b, new config with b unchanged plus c, gives a closed, b kept and c created below.
        for (Iterator poolIterator = new_pool_map.values().iterator() ; poolIterator.hasNext() ; ){
            JDBCPool old_pool = (JDBCPool)poolIterator.next();
            String alias = old_pool.getAlias();
            JDBCDescriptor j_desc = (JDBCDescriptor)old_jdbc_desc_map.get(alias); 
            if( ( j_desc != null && 
                       j_desc.identical (new_jdbc_desc.get(alias)) )){
                if (s_logger.isDebugEnabled())
                    s_logger.debug("Retained pool " + alias);
            }
            else{//  remove any invalid pools
                to_close_pools.put(alias, old_pool);
                s_logger.debug("Pool " + alias + " updated (jdbc_desc), old pool discarded.");
            }
        }
        
        // Removal waits until after the loop because removing from new_pool_map while iterating
        // its values would make the fail-fast Hashtable iterator throw.
        for(Iterator removeIterator = to_close_pools.keySet().iterator(); removeIterator.hasNext();){
            String alias = (String)removeIterator.next();
            new_pool_map.remove(alias);
        }

        // create pools that don't exist
        for(Iterator descKeyIterator = new_jdbc_desc.keySet().iterator(); descKeyIterator.hasNext();){ 
            // A changed alias, removed just above, is recreated here from its new descriptor. If
            // createPool throws, for instance after shutdown, the method exits before any old pool
            // is closed or the holder is replaced.
            String alias = (String)descKeyIterator.next();
            JDBCPool pool = (JDBCPool)new_pool_map.get(alias);
            if (pool == null){
                createPool((JDBCDescriptor)new_jdbc_desc.get(alias), eh);
                if (s_logger.isDebugEnabled())
                    s_logger.debug("Created SQL pool for " + alias);
            }
        }

        // close discarded pools
        JDBCPool pool = null;
        // Old pools are closed only after their replacements exist; an error closing one is logged
        // and does not stop the rest or the swap.
        for(Iterator closeIterator = to_close_pools.keySet().iterator(); closeIterator.hasNext();){
            String alias = (String)closeIterator.next();
            try{
                pool = (JDBCPool)to_close_pools.get(alias);
                if (pool != null)
                    pool.close();
            }
            catch ( Exception ex){
                s_logger.warn("Error closing JDBC Pool " + pool.getAlias() + ex.getMessage(), ex);
            }
        }

        // replace the current element holder
        m_elements = eh;
        if (s_logger.isDebugEnabled())
            s_logger.debug("Updating SQLDB config: " + config.toString());
    }
    
    /*--------------------------------------------------------------------
      shutdown()
    --------------------------------------------------------------------*/
    
    protected void shutdown()
    {
        // m_closed is set before any pool closes, so new requests are refused while the pools shut
        // down.
        long start_time = System.currentTimeMillis();
        
        // no longer usable
        m_closed = true;
        
        Iterator entryIterator = m_elements.getPoolMap().entrySet().iterator();
        while ( entryIterator.hasNext() ) {   
            Map.Entry me = (Map.Entry)entryIterator.next();
            JDBCPool pool = (JDBCPool)me.getValue();
            String pool_name = (String)me.getKey();
            pool.close();
            s_logger.debug("Closed JDBC pool " + pool_name);
        }

        // Clears the maps of the current holder in place, so a reference obtained from getElements
        // sees them empty too.
        m_elements.clear();
        
        if (s_logger.isDebugEnabled())
            s_logger.debug(Profiler.format(start_time, "JDBC Pool shutdown "));
    }
}
