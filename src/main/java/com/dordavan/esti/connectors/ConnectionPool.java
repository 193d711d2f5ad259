package com.dordavan.esti.connectors;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Pool of DataConnectionAdmin objects for one ConfigPoolData. A connection stays in m_connections
 * while it is leased. lease() decides whether a caller may use it, and the reaper prunes, drops
 * and refills the vector.
 */
public class ConnectionPool {

        private Vector<DataConnectionAdmin> m_connections;
        private Logger m_log;
	private int m_staleMillis;
	private int m_lostMillis;
	private int m_startPoint;
	private ConfigPoolData m_cpd;
	private int m_maxPoolSize;             //Track maximum size for entire pool
	private long m_maxPoolSizeTime;        //Track maximum size for entire pool, time stamp
	private long m_lastReapTime;           //Track last time reaper ran
	private boolean m_reaperLock;          //Reaper lock for this pool

	public ConnectionPool(ConfigPoolData cpd,
			      int stalePeriod,
			      int lostPeriod) throws ConnectorException {

	    m_cpd = cpd;

	    m_log = Logger.getLogger(ConnectionPool.class.getName() + "." + m_cpd.getName());

	    m_staleMillis = stalePeriod;
	    m_lostMillis = lostPeriod;
	    // The initial capacity is only a hint. getConnection adds connections past getMax() when
	    // none can be leased, so the vector may grow beyond it.
	    m_connections = new Vector<DataConnectionAdmin>(m_cpd.getMax());

	    // Must run after m_cpd and m_log are set, because preloading reads the config and logs.
	    preloadPool();

	    if (m_log.isDebugEnabled()) {
		m_log.debug("Created connection pool for " + m_cpd.getName());
	    }

	}

	public ConfigPoolData getConfigPoolData(){
	    return m_cpd;
	}

	public void setConfigPoolData(ConfigPoolData cpd) throws ConnectorException {
	    m_cpd = cpd;

	    // Invalidate before preloading so connections built from the old config are dropped.
	    // Connections leased elsewhere are marked invalid, so returnToPool drops them when their
	    // holders return them.
	    invalidateAll();
	    preloadPool();
	}

	public void returnToPool(DataConnectionAdmin conn) {
	    // The connection is only removed, and closed, here when it is invalid or the pool is over
	    // max; otherwise it stays in the vector for reuse. At exactly max it is kept.
	    if (conn.isInvalid() || (m_connections.size() > m_cpd.getMax())) {
	    	m_connections.remove(conn);
	    	conn.close();
	    }
	}

	public String getHost(int index) {
	    return m_cpd.getHosts()[index];
	}

	public int getMin() {
	    return m_cpd.getMin();
	}

	public int getMax() {
	    return m_cpd.getMax();
	}

	public String getClassName() {
	    return m_cpd.getClassName();
	}

	public String getName() {
	    return m_cpd.getName();
	}

	public boolean getCreationPing() {
	    return m_cpd.getCreationPing();
	}

	public boolean getValidatePing() {
	    return m_cpd.getValidatePing();
	}

	public int getStalePeriodMillis() {
	    return m_staleMillis;
	}

	public int getLostPeriodMillis() {
	    return m_lostMillis;
	}

    //Create connection pool initially
	private void preloadPool() throws ConnectorException {

	    // Creates getMin() connections only when preload is set. A connection that fails its
	    // creation ping is logged and left out, so the pool can start below min. Both branches
	    // differ only in debug logging.
	    if (!m_cpd.getPreload()) {

	    	return;    	

	    } else {

	    	if (m_log.isDebugEnabled()) {

	    		m_log.debug("Preloading connection pool.");

	    		for (int i = 0; i < m_cpd.getMin(); i++) {

	    			DataConnectionAdmin conn = createConnection(m_cpd);
	    			boolean creation_ping = m_cpd.getCreationPing();

	    			// validate pings only when the connection's last use is older than the stale
	    			// period; otherwise it passes without a ping.
	    			if (creation_ping && !validate(conn, creation_ping)) {
	                
	    				m_log.error("Creating connector " + m_cpd.getName()
                    			    + ", connector did not validate.");
	    				conn.close();

	    			} else {

	                    addConnection(conn);

	                    if (m_log.isDebugEnabled()) {
	                        m_log.debug("Connection added to pool "
	                        	    + m_cpd.getName() + ".");
	                    }

	    			}

	    		}

	    	} else {

	    		for (int i = 0; i < m_cpd.getMin(); i++) {

	    			DataConnectionAdmin conn = createConnection(m_cpd);
	    			boolean creation_ping = m_cpd.getCreationPing();

	    			if (creation_ping && 
	    				!validate(conn, creation_ping)) {

	    				m_log.error("Creating connector " + m_cpd.getName()
                    			    + ", connector did not validate.");
	    				conn.close();

	    			} else {

	    				addConnection(conn);

	    			}

	    		}

	    	}

	    }

	}

	private DataConnectionAdmin createConnection(ConfigPoolData cpd)
	    throws ConnectorException {

	    DataConnectionAdmin conn = null;

	    try {

	    	// Needs a public no-argument constructor. The class must implement
	    	// DataConnectionAdmin, or the cast throws ClassCastException, which is not wrapped
	    	// below.
	    	conn = (DataConnectionAdmin)Class.forName(cpd.getClassName()).newInstance();
	    	cpd.configureConnection(conn, cpd.getConnectionIndex());
	    	
	    	conn.initialize();
	    
	    } catch (ClassNotFoundException ex) {
		//if the class for the connection is not found
		//throw an exception
		throw new ConnectorException(ConnectorException.POOL_CREATION_ERROR, 
					     "Error creating connector for " + cpd + ex, ex);
	    
	    } catch (IllegalAccessException ex) {
		//if we don't have the proper acess to the connectors package
		throw new ConnectorException(ConnectorException.POOL_CREATION_ERROR, 
					     "Error creating connector for " + cpd + ex, ex);
	    
	    } catch (InstantiationException ex) {
		//if the class can't be instantiated
		throw new ConnectorException(ConnectorException.POOL_CREATION_ERROR, 
					     "Error creating connector for " + cpd + ex, ex);
	    
	    }

	    if (m_log.isDebugEnabled()) {
	    	m_log.debug("Created connection: " + cpd.getClassName());
	    }

	    return conn;

	}

    /**
     * Invalidate all connections for this pool such that on returning to pool they'll be dropped
     */
    public void invalidateAll() {

    	try {

    		// Always reads index 0 because each pass removes that element. The catch covers the
    		// vector shrinking between the size check and get(0).
    		while (m_connections.size() > 0) {

    			DataConnectionAdmin conn = m_connections.get(0);

    			if (m_log.isDebugEnabled()) {
    				m_log.debug("Invalidating connector " + Integer.toString(conn.getID()));
    			}

    			conn.setInvalid();

    			m_connections.remove(conn);

    		}

    	} catch (ArrayIndexOutOfBoundsException ex) {
    		m_log.warn("Unexpected exception during invalidating all for pool " + m_cpd.getName(), ex);
    	}

    }

    public Map getStatus() throws ConnectorException {

    	Map stats = new TreeMap();

    	//Report max response for all time
    	int total = m_connections.size();
    	int used = 0;
    	int max_resp_size = 0;
    	long max_resp_time = 0;
    	DataConnectionAdmin conn = null;

    	// total is fixed before the loop. If the vector shrinks meanwhile, get throws and the scan
    	// stops early.
    	for (int i = 0; i < total; i++) {
    		try {
    			conn = m_connections.get(i);
    		} catch (ArrayIndexOutOfBoundsException e) {
    			break;
    		}

		    if (conn.inUse()) {
		    	used++;
		    }

		    // MaxRespTime is taken from the connection with the largest response size, not the
		    // largest time. With no connections it stays 0 and prints as the epoch date.
		    if (conn.getMaxResponseSize() > max_resp_size) {
		    	max_resp_size = conn.getMaxResponseSize();
		    	max_resp_time = conn.getMaxResponseTime();
		    }

    	}

    	String name = m_cpd.getName();
    	String [] hosts = m_cpd.getHosts();

    	// Keys are prefixed by the pool name and host numbering starts at 1, e.g. pool "P" with
    	// two hosts gives P.URL.1 and P.URL.2. The TreeMap sorts the keys.
    	for (int i = 0; i < hosts.length; i++) {
    		stats.put(name + ".URL." + (i + 1), m_cpd.getHost(i));
    	}

    	stats.put(name + ".ClassName", m_cpd.getClassName());
    	stats.put(name + ".PoolMin", Integer.toString(m_cpd.getMin()));
    	stats.put(name + ".PoolMax", Integer.toString(m_cpd.getMax()));
    	stats.put(name + ".Total", Integer.toString(total));
    	stats.put(name + ".Used", Integer.toString(used));
    	stats.put(name + ".MaxRespSize", Integer.toString(max_resp_size));
    	stats.put(name + ".MaxRespTime", new Date(max_resp_time).toString());
	//These are tracked in ConnectionPool level, not ConfigPoolData level
		stats.put(name + ".MaxPoolSize", Integer.toString(m_maxPoolSize));
		stats.put(name + ".MaxPoolSizeTime", new Date(m_maxPoolSizeTime).toString());
		Date time = new Date(m_lastReapTime);
    	stats.put(name + ".LastReaperTime", time.toString());

    	return stats;
    }

/** Acquire a reaper lock on the pool to avoid conflicting 
 * reaper actions
 */
	private synchronized boolean getReaperLock(){
		// Test-and-set under the pool monitor. A second reap while one runs is skipped, not
		// queued.
		if (m_reaperLock) {
			m_log.warn("Unable to acquire reaper lock to run connection pool reaper");
			return false;
	 	}
		m_reaperLock = true;
		return true;
	}

/** release reaper lock after reaper activity complete
 */
	private void releaseReaperLock(){
		m_reaperLock = false;
	}
	
	/** Entry point for executing a reap of the connectors in a pool. */
	public void reapConnections() throws ConnectorException{

		// get the reaper lock
		if(getReaperLock()){
			try {
				reapConnectionsWithLock();
			} finally {
				releaseReaperLock();
			}
		}
	}

    /** Utility method that reapes a connection pool for leased, idled,
     * ad historical connections that should be cleaned up.  This method
     * uses ConnectionPool logging to report back with the reaper operations
     * performed for a particular pool.
     *
     * @throws ConnectorException If a replacement connector cannot be created
     */

    public void reapConnectionsWithLock() throws ConnectorException {

        long start_time = System.currentTimeMillis();
	//setup reaper counters
	int total_connector_count = 0;
	int bad_connector_count = 0;
	int good_connector_count = 0;
	int pruned_connector_count = 0;
	int in_use_connector_count = 0;
	int lost_connector_count = 0;
	int repopulated_connector_count = 0;

	DataConnectionAdmin conn = null;
	int idle_timeout = m_cpd.getNonuseTimeoutMillis();
	int pool_max = m_cpd.getMax();

	// No loop increment. The finally block advances i only when nothing was removed, since a
	// removal shifts the next element into slot i.
	for (int i = 0; i < m_connections.size(); ) {

	    //retrieve the connection for examination
	    try {
	    	conn = m_connections.get(i);
	    } catch (IndexOutOfBoundsException IOBex) {
	    	// Reached only when the vector shrank under us. The loop condition then sees the
	    	// smaller size.
	    	continue;
	    }

	    total_connector_count++;   //total number of connectors

	    good_connector_count++;    //all good until proven bad
	    boolean removed = false;

	    if (m_log.isDebugEnabled()) {
	    	m_log.debug("Processing pool " + m_cpd.getName() +
                                " connector id " + conn.getID());
	    }

		// Every good connection beyond the first pool_max is removed. E.g. max 5 with 7 good
		// connections prunes the 6th and 7th. This continue is outside the try, so i is not
		// advanced.
		if(good_connector_count > pool_max){
			removeConnection(conn, "exceeded pool max");
			// closed unless another caller holds it
			if (conn.lease()) conn.close();
			removed = true;
			good_connector_count--;
			pruned_connector_count++;
			continue;
		}

	    long last_use = conn.getLastUseTime();

	    //use a local variable to track leased state
	    //(separate from connection)
	    boolean leased = false;

	    //wrap our checks in a try-finally to make sure that connections are
	    //always processed whether or not an error occurs to avoid leased timeouts
	    try {

	        // A failed lease means someone else holds the connection. It is dropped as lost only
	        // when its last use is older than m_lostMillis (e.g. 600000 ms and last used 11
	        // minutes ago); otherwise it is counted as in use.
	        leased = conn.lease();

	        //Check for leased connectors
	    	if( !leased &&
	    		!conn.isInvalid() ){

	    		//connection is presently leased to an process
	    		if((last_use + m_lostMillis) < System.currentTimeMillis()){
					// continue inside try still runs the finally block. removed is true, so i
					// stays and no release is made.
					removeConnection(conn, "exceeded lease timeout");
					removed = true;
					good_connector_count--;
					lost_connector_count++;
					continue;
				} else {
					//connector is in normal use
					//if we don't lease then its in use
					in_use_connector_count++;
					continue;
				}
	    	}

	    	//Process connectors that are leased and have gotten
	    	//past sanity checks

	    	if(conn.isInvalid()){
	    		//check for already invalid connectors
				removeConnection(conn, "connector is invalid");
				removed = true;
				good_connector_count--;
				bad_connector_count++;
				continue;
	    	}

	    	//check for idle timeout (if 0 then ignore)
	    	if(idle_timeout > 0
	    	   && (last_use + idle_timeout) < System.currentTimeMillis()) {
				removeConnection(conn, "exceeded idle timeout");
				conn.close();
				removed = true;
				good_connector_count--;
				bad_connector_count++;
				continue;
	    	}

	    	//Push connectors stale on the stale period

			if(!validate(conn, m_cpd.getValidatePing())){
				removeConnection(conn, "connector did not validate (ping)");
				conn.close();
				removed = true;
				good_connector_count--;
				bad_connector_count++;
				continue;
			}
	    } finally {
		//Advance the index unless the current connector was removed
		if(!removed){
			i++;
		}

		//Always release leased connectors
		if(leased && !removed){
			// Releases the lease taken at the top. Connections removed while leased are dropped
			// from the vector without being released.
			conn.returnToPool();
		}
	    }

        }   //end for loop

    	//Populate any connectors as needed.
    	if(m_cpd.getDoPool()){
    		// Tops the pool back up to min, only when pooling. A creation failure propagates, and
    		// then m_lastReapTime is not updated. New connections are not validated.
    		for (int i = m_connections.size();
    			i < m_cpd.getMin();
    			i++) {
    			repopulated_connector_count++;
    			addConnection(createConnection(m_cpd));
    		}
    	}

	m_lastReapTime = System.currentTimeMillis();
        //Write stats to the reaper log
    	if (m_log.isInfoEnabled()) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("Reaper Statistics for Connector Pool : ").append(m_cpd.getName()).append("\n");
	    sb.append("Total connections at start   = ").append(total_connector_count).append(".\n");
	    sb.append("Good connections at start    = ").append(good_connector_count).append(".\n");
	    sb.append("Pruned connections           = ").append(pruned_connector_count).append(".\n");
	    sb.append("Invalid connections          = ").append(bad_connector_count).append(".\n");
	    sb.append("Lost connections             = ").append(lost_connector_count).append(".\n");
	    sb.append("In use connections           = ").append(in_use_connector_count).append(".\n");
	    sb.append("Repopulated connections      = ").append(repopulated_connector_count).append(".\n");
	    sb.append("Total connections at end     = ").append(m_connections.size()).append(".\n");
	    m_log.info(sb.toString());
	    m_log.info("Reaper time: " + (System.currentTimeMillis() - start_time) + " ms");
    	}
    }

    /**
     * Vector.remove(Object) drops the first equal element and does nothing if it is absent. The
     * connection is not closed here.
     */
    protected synchronized void removeConnection(DataConnection conn, String msg) {
    	if (m_log.isDebugEnabled()) {
		m_log.debug("Removing connector " + conn.getID() + " from pool " + m_cpd.getName() + ": " + msg);
    	}
	m_connections.remove(conn);
    }

    public boolean validate(DataConnectionAdmin conn, boolean ping) {

    	boolean retVal = true;

    	try {

    		// Returns true without contact when ping is off or the connection was used within the
    		// stale period, e.g. stale 60000 ms and last use 90 s ago triggers a ping. Only a
    		// ConnectorException from ping() gives false.
    		if (ping && (System.currentTimeMillis() - conn.getLastUseTime()) > m_staleMillis) {

    			if (m_log.isDebugEnabled()) {
    				m_log.debug("Pinging server.");
    			}

    			conn.ping();

    		} else {
    			retVal = true;
    		}

    	} catch (ConnectorException ex) {

    		retVal = false;

    	} finally {

    		if (m_log.isDebugEnabled()) {

                if (retVal) {
                    m_log.debug("Connector validated.");
                } else {
                    m_log.debug("Connector did not validate.");
                }

            }

    	}

    	return retVal;

    }

    /** Explicit close of all connections in poll.
     */
    public synchronized void closeConnections(){
    	while( m_connections.size() > 0){
    		//pull connections
    		try {
    			// Removed before close so the connection leaves the pool even if closing
    			// misbehaves.
    			DataConnectionAdmin dc = m_connections.remove(0);
    			dc.close();
    		} catch (ArrayIndexOutOfBoundsException ex) {
    			m_log.warn("Error closing connector: " + ex.getMessage());
    		}
    	}
    }

    public void addConnection(DataConnectionAdmin conn) {

    	// The pool is set on the connection before it becomes visible in the vector.
    	conn.setPool(this);

    	m_connections.addElement(conn);

		//Update pool size watermarks
		if(m_connections.size() > m_maxPoolSize){
			m_maxPoolSize = m_connections.size();
			m_maxPoolSizeTime = System.currentTimeMillis();
		}

    }

    public synchronized DataConnectionAdmin getConnection() 
    	throws ConnectorException {

    	//First, try to get a pre-existing connection:

    	if (m_cpd.getDoPool()) {    	

    		// Round-robin scan starting at m_startPoint. E.g. 4 connections with start 2 tries 2,
    		// 3, 0, 1. Leasing 3 moves the start to 0.
    		int local_start = m_startPoint;

    		for (int i = 0; i < m_connections.size(); i++) {

    			DataConnectionAdmin conn =
    				m_connections.elementAt((local_start + i) % m_connections.size());

    			if (conn.lease()) { 

    				//m_startpoint can change while
    				//we are leasing.  don't use it anymore.
    				m_startPoint = (local_start + i + 1) % m_connections.size();

					if (m_log.isDebugEnabled()) {
						m_log.debug("Connection id " + conn.getID() +
								" retrieved from " +  m_cpd.getName() +
								" pool.");
					}

					return conn;
    			} 
    		}
    	}

    	//If none available or not using pools

    	DataConnectionAdmin conn = createConnection(m_cpd);

    	// With pooling, the new connection is leased and tracked, so the pool can exceed max.
    	// Without pooling it is returned unleased and untracked.
    	if (m_cpd.getDoPool()) {
    		conn.lease();
    		addConnection(conn);    		
    	}

    	if (m_log.isDebugEnabled()) {
    		m_log.debug("Connection id " + conn.getID() +
				    " created in " + m_cpd.getName() + " pool.");
    	}

    	return conn;

    }

}
