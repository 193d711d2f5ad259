/*
 * Holds the settings for one connection pool: its name, group, class name, host list, size bounds,
 * ping options, byte limit and timeouts in seconds. The setters for min, max, byte limit and
 * timeouts clamp negative input to zero and keep a derived bytes or milliseconds copy in step, so
 * the main constructor routes those values through the setters instead of assigning fields
 * directly. configureConnection pushes the derived values onto a DataConnectionAdmin for a host
 * chosen by index. getHost() with no argument instead cycles through the hosts using
 * m_connectionIndex, which is mutable state that changes on every call.
 */
package com.dordavan.esti.connectors;

public class ConfigPoolData{

    private String m_name;
    private String m_groupName;
    private String m_className;   
    private String[] m_hosts;
    /**
     * Never negative after setMin, and setMax keeps m_max at least m_min at the time it runs.
     */
    private int m_min;
    private int m_max;
    private boolean m_doPool;
    private boolean m_preload;
    private boolean m_creationPing;
    private boolean m_validatePing;
    private int m_maxMBytes;
    /**
     * Derived from m_maxMBytes as a decimal megabyte count (MB × 1,000,000) and only written by
     * setMaxMBytes or the copy constructor.
     */
    private int m_maxBytes;
    private int m_connectTimeout;
    /**
     * Each ...Millis field is the matching seconds value times 1000, kept in step by its setter;
     * connectionData reads only the millisecond forms.
     */
    private int m_connectTimeoutMillis;
    private int m_readTimeout;
    private int m_readTimeoutMillis;
    private int m_operationTimeout;
    private int m_operationTimeoutMillis;
    private int m_nonuseTimeout;
    private int m_nonuseTimeoutMillis;
    private int m_pingTimeout;
    private int m_pingTimeoutMillis;
    private String m_pingValue;
    private String m_pingHeaderTag;
    private String m_pingHeaderValue;
    private int m_connectErrorMax;
    private boolean m_fromConfig;
    private int m_connectionIndex; // used to roundrobin when returning host

    /**
     * Leaves the class name, ping header tag and value null and all numbers zero; the empty host
     * array makes getHost(int) throw for any index and getHost() fail with an array index error.
     */
    public ConfigPoolData(){
        m_hosts = new String[0];
        m_groupName = "";
        m_pingValue = "";
    }

    public ConfigPoolData(
        String name,
        String groupName,
        String className,
        String[] hosts,
        int min,
        int max,
        boolean doPool,
        boolean preload,
        boolean creationPing,
        boolean validatePing,
        int maxMBytes,
        int connectTimeout,
        int readTimeout,
        int operationTimeout,
        int nonuseTimeout,
        int pingTimeout,
        String pingValue,
        String pingHeaderTag,
        String pingHeaderValue,
        int connectErrorMax,
        boolean fromConfig)
    {
        m_name = name;
        m_groupName = groupName;
        m_className = className;
        m_hosts = hosts;
        // setMin must run before setMax, because setMax raises max to the already stored min; for
        // example, min 5 and max 3 yield max 5.
        setMin(min);
        setMax(max);
        m_doPool = doPool;
        m_preload = preload;
        m_creationPing = creationPing;
        m_validatePing = validatePing;
        setMaxMBytes(maxMBytes);
        setConnectTimeout(connectTimeout);
        setReadTimeout(readTimeout);
        setOperationTimeout(operationTimeout);
        setNonuseTimeout(nonuseTimeout);
        setPingTimeout(pingTimeout);
        m_pingValue = pingValue;
        m_pingHeaderTag = pingHeaderTag;
        m_pingHeaderValue = pingHeaderValue;
        m_connectErrorMax = connectErrorMax;
        m_fromConfig = fromConfig;
        m_connectionIndex = 0;
    }

    /**
     * Copies fields as stored without re-running the setters; the hosts array is shared by
     * reference, so element writes made through getHosts() on either object show in both until one
     * of them calls addHost or setHosts.
     */
    public ConfigPoolData(ConfigPoolData cpd){
        m_name = cpd.m_name;
        m_groupName = cpd.m_groupName;
        m_className = cpd.m_className;
        m_hosts = cpd.m_hosts;
        m_min = cpd.m_min;
        m_max = cpd.m_max;
        m_doPool = cpd.m_doPool;
        m_preload = cpd.m_preload;
        m_creationPing = cpd.m_creationPing;
        m_validatePing = cpd.m_validatePing;
        m_maxMBytes = cpd.m_maxMBytes;
        m_maxBytes = cpd.m_maxBytes;
        m_connectTimeout = cpd.m_connectTimeout;
        m_connectTimeoutMillis = cpd.m_connectTimeoutMillis;
        m_readTimeout = cpd.m_readTimeout;
        m_readTimeoutMillis = cpd.m_readTimeoutMillis;
        m_operationTimeout = cpd.m_operationTimeout;
        m_operationTimeoutMillis = cpd.m_operationTimeoutMillis;
        m_nonuseTimeout = cpd.m_nonuseTimeout;
        m_nonuseTimeoutMillis = cpd.m_nonuseTimeoutMillis;
        m_pingTimeout = cpd.m_pingTimeout;
        m_pingTimeoutMillis = cpd.m_pingTimeoutMillis;
        m_pingValue = cpd.m_pingValue;
        m_pingHeaderTag = cpd.m_pingHeaderTag;
        m_pingHeaderValue = cpd.m_pingHeaderValue;
        m_connectErrorMax = cpd.m_connectErrorMax;
        m_fromConfig = cpd.m_fromConfig;
        // The copy continues the round-robin from the same position as the source.
        m_connectionIndex = cpd.m_connectionIndex; // used to roundrobin when returning host
    }
    
    public String getName(){
        return m_name;
    }

    public void setName(String name){
        m_name = name;
    }

    public String getGroupName(){
        return m_groupName;
    }

    public void setGroupName(String name){
        m_groupName = name;
    }

    public String getClassName(){
        return m_className;
    }

    public void setClassName(String className){
        m_className = className;
    }

    /**
     * Returns a new array one slot longer with host appended; the input array is not modified, and
     * a null array throws a NullPointerException on its length.
     */
    public String[] addHost(String[] hosts,String host){
        int size = hosts.length;
        String[] new_array=new String[size+1];
        System.arraycopy(hosts,0,new_array,0,size);
        new_array[size] = host;
        return new_array;
    }

    public void addHost(String host){
        // Replaces m_hosts with a fresh array, so arrays handed out earlier by getHosts keep their
        // old contents.
        m_hosts = addHost(m_hosts,host);
    }

    public String[] getHosts(){
        return m_hosts;
    }

    public void setHosts(String[] hosts){
        m_hosts = hosts;
    }

    public String getHost(int index)
        throws ConnectorException
    {
        // Valid indexes are 0 to length−1; with two hosts, index 2 or -1 is rejected with a
        // PACKAGE_ERROR exception.
        if(index>=0 && index <m_hosts.length){
            return m_hosts[index];
        }else{
            throw new ConnectorException(
                ConnectorException.PACKAGE_ERROR,
                "Invalid host index: "+index);
        }
    }

    /**
     * Advances the round-robin index before reading, so each call moves to the next host rather
     * than repeating the current one.
     */
    public String getHost(){
        return m_hosts[getConnectionIndex()];
    }

    public int getMin(){
        return m_min;
    }

    public void setMin(int min){
        // Zero or negative input stores 0.
        m_min = (min>0)?min:0;
    }

    public int getMax(){
        return m_max;
    }

    public void setMax(int max){
        // Compares against the current m_min, so calling setMin later with a larger value is not
        // re-checked against this max.
        m_max = (max>m_min)?max:m_min;
    }

    public boolean getDoPool(){
        return m_doPool;
    }

    public void setDoPool(boolean doPool){
        m_doPool = doPool;
    }

    public boolean getPreload(){
        return m_preload;
    }

    public void setPreload(boolean preload){
        m_preload = preload;
    }

    public boolean getCreationPing(){
        return m_creationPing;
    }

    public void setCreationPing(boolean creationPing){
        m_creationPing = creationPing;
    }

    public boolean getValidatePing(){
        return m_validatePing;
    }

    public void setValidatePing(boolean validatePing){
        m_validatePing = validatePing;
    }

    public int getMaxMBytes(){
        return m_maxMBytes;
    }

    public void setMaxMBytes(int maxMBytes){
        // Negative input becomes 0; the byte product is int arithmetic, so inputs above 2147 wrap
        // past Integer.MAX_VALUE.
        m_maxMBytes = (maxMBytes>0)?maxMBytes:0;
        m_maxBytes = m_maxMBytes * 1000000;
    }

    public int getMaxBytes(){
        return m_maxBytes;
    }

    public int getConnectTimeout(){
        return m_connectTimeout;
    }

    public void setConnectTimeout(int timeout){
        // The same clamp-and-scale rule applies to every timeout setter: 30 gives 30 and 30000 ms,
        // while -5 gives 0 and 0 ms; inputs above 2147483 seconds overflow the int product.
        m_connectTimeout = (timeout>0)?timeout:0;
        m_connectTimeoutMillis = m_connectTimeout * 1000;
    }

    public int getConnectTimeoutMillis(){
        return m_connectTimeoutMillis;
    }

    public int getReadTimeout(){
        return m_readTimeout;
    }

    public void setReadTimeout(int timeout){
        m_readTimeout = (timeout>0)?timeout:0;
        m_readTimeoutMillis = m_readTimeout * 1000;
    }

    public int getReadTimeoutMillis(){
        return m_readTimeoutMillis;
    }

    public int getOperationTimeout(){
        return m_operationTimeout;
    }

    public void setOperationTimeout(int timeout){
        m_operationTimeout = (timeout>0)?timeout:0;
        m_operationTimeoutMillis = m_operationTimeout * 1000;
    }

    public int getOperationTimeoutMillis(){
        return m_operationTimeoutMillis;
    }

    public int getNonuseTimeout(){
        return m_nonuseTimeout;
    }

    public void setNonuseTimeout(int timeout){
        m_nonuseTimeout = (timeout>0)?timeout:0;
        m_nonuseTimeoutMillis = m_nonuseTimeout * 1000;
    }

    public int getNonuseTimeoutMillis(){
        return m_nonuseTimeoutMillis;
    }
    
    public int getPingTimeout(){
        return m_pingTimeout;
    }

    public void setPingTimeout(int timeout){
        m_pingTimeout = (timeout>0)?timeout:0;
        m_pingTimeoutMillis = m_pingTimeout * 1000;
    }

    public int getPingTimeoutMillis(){
        return m_pingTimeoutMillis;
    }

    public String getPingValue(){
        return m_pingValue;
    }

    public void setPingValue(String pingValue){
        m_pingValue = pingValue;
    }

    public String getPingHeaderTag(){
        return m_pingHeaderTag;
    }

    public void setPingHeaderTag(String tag){
        m_pingHeaderTag = tag;
    }

    public String getPingHeaderValue(){
        return m_pingHeaderValue;
    }

    public void setPingHeaderValue(String value){
        m_pingHeaderValue = value;
    }

    public int getConnectErrorMax(){
        return m_connectErrorMax;
    }

    public void setConnectErrorMax(int connectErrorMax){
        m_connectErrorMax = connectErrorMax;
    }

    public boolean isFromConfig(){
        return m_fromConfig;
    }

    public void setFromConfig(boolean fromConfig){
        m_fromConfig = fromConfig;
    }

    /**
     * Increments first and wraps to 0 at the host count, so with three hosts starting at 0
     * successive calls return 1, 2, 0, 1. With one host or none it always returns 0, and with none
     * the caller getHost() then fails on the empty array.
     */
    public int getConnectionIndex(){
        int temp = m_connectionIndex + 1;
        // Writes the new position back into the object, so this getter changes state and every
        // caller shares one cursor.
        m_connectionIndex = (temp <m_hosts.length) ? temp : 0;
        return m_connectionIndex;
    }

    /**
     * Uses the explicitly given hostIndex, not the round-robin cursor, so m_connectionIndex is not
     * advanced here.
     */
    public void configureConnection(DataConnectionAdmin conn, int hostIndex )
        throws ConnectorException
    {
        conn.setConnectTimeout(m_connectTimeoutMillis);
        conn.setReadTimeout(m_readTimeoutMillis);
        conn.setOperationTimeout(m_operationTimeoutMillis);
        conn.setPingTimeout(m_pingTimeoutMillis);
        conn.setPingValue(m_pingValue);            
        conn.setPingHeaderTag(m_pingHeaderTag);
        conn.setPingHeaderValue(m_pingHeaderValue);
        conn.setConnectErrorMax(m_connectErrorMax);
        conn.setMaxBytes(m_maxBytes);
        conn.setServiceName(m_name);
        // The host is set last and getHost can throw, so an invalid hostIndex leaves conn with all
        // the other settings already applied but no new host.
        conn.setHost(getHost(hostIndex));
    }

    private boolean stringsEqual(String a, String b){
        // this method allows nulls
        if(a==null || b==null){
            // True only when both are null; one null and one non-null compare unequal.
            return (a==b);
        }else{
            return a.equals(b);
        }
    }

    /**
     * Field-by-field equality that stops at the first difference; cpd must not be null, and
     * m_connectionIndex is left out so a copy whose cursor has advanced still counts as equal.
     */
    public boolean isEqual(ConfigPoolData cpd){

        if(!stringsEqual(m_name,cpd.m_name))
            return false;
        if(!stringsEqual(m_groupName,cpd.m_groupName))
            return false;
        if(!stringsEqual(m_className,cpd.m_className))
            return false;

        // Host lists match only with the same length and the same order; the same hosts in another
        // order are unequal.
        String[] cpd_hosts = cpd.m_hosts;
        if(m_hosts.length!=cpd_hosts.length)
            return false;
        for(int i=0;i<m_hosts.length;i++){
            if(!stringsEqual(m_hosts[i],cpd_hosts[i]))
            return false;
        }
        if(m_min != cpd.m_min)
            return false;
        if(m_max != cpd.m_max)
            return false;
        if(m_doPool != cpd.m_doPool)
            return false;
        if(m_preload != cpd.m_preload)
            return false;
        if(m_creationPing != cpd.m_creationPing)
            return false;
        if(m_validatePing != cpd.m_validatePing)
            return false;
        // Both the seconds or megabyte values and their derived forms are compared; after setters
        // they agree, but objects built through the copy constructor carry the stored derived
        // values as they were.
        if(m_maxMBytes != cpd.m_maxMBytes)
            return false;
        if(m_maxBytes != cpd.m_maxBytes)
            return false;
        if(m_connectTimeout != cpd.m_connectTimeout)
            return false;
        if(m_connectTimeoutMillis != cpd.m_connectTimeoutMillis)
            return false;
        if(m_readTimeout != cpd.m_readTimeout)
            return false;
        if(m_readTimeoutMillis != cpd.m_readTimeoutMillis)
            return false;
        if(m_operationTimeout != cpd.m_operationTimeout)
            return false;
        if(m_operationTimeoutMillis != cpd.m_operationTimeoutMillis)
            return false;
        if(m_nonuseTimeout != cpd.m_nonuseTimeout)
            return false;
        if(m_nonuseTimeoutMillis != cpd.m_nonuseTimeoutMillis)
            return false;
        if(m_pingTimeout != cpd.m_pingTimeout)
            return false;
        if(m_pingTimeoutMillis != cpd.m_pingTimeoutMillis)
            return false;
        if(!stringsEqual(m_pingValue,cpd.m_pingValue))
            return false;
        if(!stringsEqual(m_pingHeaderTag,cpd.m_pingHeaderTag))
            return false;
        if(!stringsEqual(m_pingHeaderValue,cpd.m_pingHeaderValue))
            return false;
        if(m_connectErrorMax != cpd.m_connectErrorMax)
            return false;
        if(m_fromConfig != cpd.m_fromConfig)
            return false;
        
        return true;
    }

    /**
     * Multi-line dump of the settings with one tab-indented line per host; the derived byte and
     * millisecond fields are left out, and the round-robin cursor is printed under the label
     * ConnectorIndex.
     */
    public String toString(){
        StringBuilder sb;
        sb = new StringBuilder("ConfigPoolData = \n");

        // Here string concatenation renders a null name as "null", the same text that append
        // produces for the other null strings.
        sb.append("PoolName = "+m_name+"\n");
        sb.append("GroupName = ").append(m_groupName).append("\n");
        sb.append("ClassName = ").append(m_className).append("\n");
        sb.append("Host(s) = \n");
        for(int i=0;i<m_hosts.length;i++){
            sb.append("\t").append(m_hosts[i]).append("\n");
        }
        sb.append("Min = ").append(m_min).append("\n");
        sb.append("Max = ").append(m_max).append("\n");
        sb.append("DoPool = ").append(m_doPool).append("\n");
        sb.append("Preload = ").append(m_preload).append("\n");
        sb.append("CreationPing = ").append(m_creationPing).append("\n");
        sb.append("ValidatePing = ").append(m_validatePing).append("\n");
        sb.append("MaxMBytes = ").append(m_maxMBytes).append("\n");
        sb.append("ConnectTimeout = ").append(m_connectTimeout).append("\n");
        sb.append("ReadTimeout = ").append(m_readTimeout).append("\n");
        sb.append("OperationTimeout = ").append(m_operationTimeout).append("\n");
        sb.append("NonuseTimeout = ").append(m_nonuseTimeout).append("\n");
        sb.append("PingTimeout = ").append(m_pingTimeout).append("\n");
        sb.append("PingValue = ").append(m_pingValue).append("\n");
        sb.append("PingHeaderTag = ").append(m_pingHeaderTag).append("\n");
        sb.append("PingHeaderValue = ").append(m_pingHeaderValue).append("\n");
        sb.append("ConnectErrorMax = ").append(m_connectErrorMax).append("\n");
        sb.append("FromConfig = ").append(m_fromConfig).append("\n");
        sb.append("ConnectorIndex = ").append(m_connectionIndex).append("\n");
        
        return sb.toString();
    }

}
