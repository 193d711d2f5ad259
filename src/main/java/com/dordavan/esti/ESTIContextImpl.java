/*
 * Carries the state of one request: session, client address, security role mask, start time and
 * deadline, name tag and source string, plus the registry, properties, headers, server info and
 * cleanup listeners. invoke, getService, getOptionalService and getSystemStartTime all go through
 * the attached registry, so setRegistry must run before them. getLocalContext builds a child
 * context for nested calls from most of this state. cleanup runs the registered listeners with
 * this context installed as the thread's current context, then puts the previous one back.
 */
package com.dordavan.esti;

import com.dordavan.esti.session.ESTISession;
import com.dordavan.esti.types.SourceFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ESTIContext encapsulates all of the state necessary to invoke API calls in
 * the DMS.
 *
 */
public class ESTIContextImpl
        implements ESTIContext
{
        /**
         * Logs under the ESTIContext interface's category rather than this class's.
         */
        private static final Logger LOG = Logger.getLogger(ESTIContext.class);
        /**
         * Looked up once when the class loads and shared by every instance until setServerInfo
         * replaces it on one context.
         */
        private static final ESTIServerInfo DEFAULT_SERVER = ESTIVersion.getServerInfo();
        /**
         * Client address used when none is supplied; setClientIP falls back to it on null.
         */
        private static final String DEFAULT_IP = "127.0.0.1"; // meaning "local"
        /**
         * Default interval in milliseconds; a context started at time T begins with deadline T +
         * 600000.
         */
        private static final long DEFAULT_TIMEOUT = 600000;   // 10 mins
        /**
         * Fixed pieces of the correlation ID, appended by appendCID around the three values to
         * form svc={...} tag={...} src={...}.
         */
        private static final char[] CA_SVC = "svc={".toCharArray();
        private static final char[] CA_TAG = "} tag={".toCharArray();
        private static final char[] CA_SRC = "} src={".toCharArray();

        private ESTISession m_session;
        private Object m_currentObject;
        private String m_clientIP;
        private boolean m_secure;
        /**
         * Bit mask of roles: addSecurityRole ORs bits in and removeSecurityRole clears them.
         */
        private int m_roles;
        private long m_startTime;
        /**
         * Absolute deadline, kept equal to m_startTime + m_timeoutInterval by the constructor,
         * setStartTime and setTimeoutInterval.
         */
        private long m_timeout;
        private long m_timeoutInterval;

        /*
         * Machine-local state, kept here rather than in the ESTISession.
         */

        private String m_nodeID;
        /**
         * Empty string means no directory is configured; getConfPath calls length() on it, so it
         * must not be null.
         */
        private String m_confDirPath;
        private String m_serviceName;
        /**
         * Explicit tag; when null, getNameTag asks the session instead.
         */
        private String m_nameTag;
        /**
         * Raw source string; getSourceMap parses it on each call and setSourceMap replaces it.
         */
        private String m_source;

        /*
         * System objects attached to each context for easy access.
         */

        private ESTIRegistry m_registry;
        /**
         * Never null: the constructor always supplies one and setProperties rejects null.
         */
        private ESTIContextProperties m_properties;
        private ESTIRequestHeaders m_headers;
        private ESTIServerInfo m_server;
        /**
         * Listeners run by cleanup in the order they were added.
         */
        private List<ESTIRequestCleanupListener> m_cleanup;

        /**
         * Initialize a new context.
         */

        public ESTIContextImpl()
        {
                // Starts the clock now, with no service name and fresh properties.
                this(System.currentTimeMillis(), null, null);
        }

        /**
         * Initialize a new context with the specified start time.
         * 
         * @param startTime The time when the new context is initialized.
         */

        public ESTIContextImpl(long startTime)
        {
                this(startTime, null, null);
        }

        /**
         * Initialize a new context with the specified start time and service name.
         * 
         * @param startTime The time when the new context is initialized.
         * @param serviceName The name of the backend service to call.
         */

        public ESTIContextImpl(long startTime, String serviceName)
        {
                this(startTime, serviceName, null);
        }

        /**
         * Initialize a new context with the specified start time, service name, and properties.
         * 
         * @param startTime The time when the new context is initialized.
         * @param serviceName The name of the backend service to call.
         * @param props optional ESTIContextProperties to be attached to the new context.
         */

        public ESTIContextImpl(long startTime, String serviceName, ESTIContextProperties props)
        {

                m_clientIP = DEFAULT_IP;
                m_startTime = startTime;
                m_timeoutInterval = DEFAULT_TIMEOUT;
                // Example: startTime 1000 gives a deadline of 601000.
                m_timeout = m_startTime + m_timeoutInterval;
                m_confDirPath = "";
                m_serviceName = serviceName;
                // A given properties object is used directly, not copied.
                m_properties = props != null ? props : new ESTIContextProperties();
                m_server = DEFAULT_SERVER;
                m_cleanup = new ArrayList<ESTIRequestCleanupListener>();
        }

        /**
         * Sets the service registry used by this context.
         */

        public void setRegistry(ESTIRegistry registry)
        {
                m_registry = registry;
        }

        public ESTIRegistry getRegistry()
        {
                return m_registry;
        }

        public String getNodeID()
        {
                return m_nodeID;
        }

        public void setNodeID(String nodeID)
        {
                m_nodeID = nodeID;
        }

        public ESTIContext getLocalContext() 
                throws ESTIServerException
        {

                // The child keeps this start time and service name but not the timeout interval,
                // so its deadline is startTime + 600000 even if this context's interval was
                // changed.
                ESTIContextImpl ctx = new ESTIContextImpl(m_startTime, m_serviceName);

                ctx.setRegistry(m_registry);
                ctx.setNodeID(m_nodeID);
                ctx.setConfDirPath(m_confDirPath);
                // The session is shared by reference, so changes to it are seen by both contexts.
                ctx.setSession(m_session);
                ctx.setCurrentObject(m_currentObject);
                ctx.setClientIP(m_clientIP);
                ctx.setSecure(m_secure);
                ctx.setSecurityRoles(m_roles);
                ctx.setNameTag(m_nameTag);
                ctx.setSource(m_source);
                // The child gets its own map of properties, so setting or removing names there
                // does not touch this context; the values themselves are shared.
                ctx.setProperties(new ESTIContextProperties(m_properties));
                // Headers and cleanup listeners are not carried over: the child has null headers
                // and its own empty cleanup list.
                ctx.setServerInfo(m_server);

                return ctx;
        }

        public String getConfDirPath()
        {
                return m_confDirPath;
        }

        public void setConfDirPath(String path)
        {
                m_confDirPath = path;
        }

        public String getConfPath(String path)
        {
                if (m_confDirPath.length() == 0)
                {
                        // No configuration directory: the path is returned unchanged.
                        return path;
                }
                File file = new File(path);
                if (file.isAbsolute())
                {
                        return path;
                }
                // Example: directory "/etc/esti" and path "a.xml" give "/etc/esti/a.xml" where the
                // separator is '/'; "/opt/a.xml" was already returned unchanged above.
                return m_confDirPath + File.separatorChar + path;
        }

        public ESTISession getSession()
        {
                return m_session;
        }

        public void setSession(ESTISession session)
        {
                m_session = session;
        }

        public String getServiceName()
        {
                return m_serviceName;
        }

        public void setServiceName(String name)
        {
                m_serviceName = name;
        }

        public String getNameTag()
        {
                if (m_nameTag != null)
                {
                        return m_nameTag;
                }
                // The session receives this context for its lookup; with neither a tag nor a
                // session the result is null.
                return m_session != null ? m_session.getNameTag(this) : null;
        }

        public void setNameTag(String tag)
        {
                m_nameTag = tag;
        }

        public String getSource()
        {
                return m_source;
        }

        public void setSource(String src)
        {
                m_source = src;
        }

        public Map<String, String> getSourceMap()
        {
                return SourceFormat.parseString(m_source);
        }

        public void setSourceMap(Map<String, String> src)
        {
                // Only the serialized string is kept; the map passed in is not stored.
                m_source = SourceFormat.serializeMap(src);
        }

        public String getCID()
        {
                // Example: service "orders", no tag and no session, null source gives
                // "svc={orders} tag={} src={}".
                return appendCID(new StringBuilder()).toString();
        }

        public StringBuilder appendCID(StringBuilder sb)
        {
                // Appends to the caller's builder and returns the same builder so calls can be
                // chained.
                sb.append(CA_SVC);
                String val = getServiceName();
                if (val != null)
                {
                        sb.append(val);
                }
                sb.append(CA_TAG);
                // Goes through getNameTag, so the session fallback applies here too.
                val = getNameTag();
                if (val != null)
                {
                        sb.append(val);
                }
                sb.append(CA_SRC);
                val = getSource();
                if (val != null)
                {
                        sb.append(val);
                }
                sb.append('}');
                return sb;
        }

        public String getSessionID()
        {
                if (m_session == null)
                {
                        return null;
                }
                return m_session.getSessionID();
        }

        public void setClientIP(String IP)
        {
                // Passing null resets the address to DEFAULT_IP rather than storing null.
                m_clientIP = IP != null ? IP : DEFAULT_IP;
        }

        public String getClientIP()
        {
                return m_clientIP;
        }

        public byte[] getClientIPBytes()
        {
                // Always null; this class produces no byte form of the address.
                return null;
        }

        public boolean isSecure()
        {
                return m_secure;
        }

        public void setSecure(boolean secure)
        {
                m_secure = secure;
        }

        public int getSecurityRoles()
        {
                return m_roles;
        }

        public void setSecurityRoles(int roles)
        {
                m_roles = roles;
        }

        public void addSecurityRole(int role)
        {
                // Example: roles 0b011 with role 0b100 becomes 0b111.
                m_roles |= role;
        }

        public void removeSecurityRole(int role)
        {
                // Example: roles 0b111 with role 0b001 becomes 0b110.
                m_roles &= ~role;
        }

        /**
         * Set the start time for the current operation, and update the timeout as well.
         */

        public void setStartTime(long startTime)
        {
                m_startTime = startTime;
                // Recomputed so the deadline follows the new start time with the current interval.
                m_timeout = m_startTime + m_timeoutInterval;
        }

        public long getStartTime()
        {
                return m_startTime;
        }

        public long getSystemStartTime()
        {
                // Read from the registry, so this needs setRegistry to have been called.
                return m_registry.getStartTime();
        }

        /**
         * Set the timeout interval for this operation, and update the timeout accordingly.
         */

        public void setTimeoutInterval(long timeoutInterval)
        {
                m_timeoutInterval = timeoutInterval;
                // Example: start 1000 and interval 5000 give a deadline of 6000.
                m_timeout = m_startTime + timeoutInterval;
        }

        public long getTimeoutInterval()
        {
                return m_timeoutInterval;
        }

        public long getTimeout()
        {
                return m_timeout;
        }

        public Object invoke(String api, Object[] args)
                throws ESTIException 
        {

                // Passes false as the security flag, the same as invoke(api, args, false).
                return m_registry.invoke(this, api, args, false);
        }

        public Object invoke(String api, Object[] args, boolean security)
                throws ESTIException 
        {

                return m_registry.invoke(this, api, args, security);
        }

        public Object getService(Class service)
                throws ESTIServerException 
        {

                // A null id asks the registry for the service without an id qualifier.
                return m_registry.getService(service, null);
        }

        public Object getService(Class service, String id)
                throws ESTIServerException 
        {

                return m_registry.getService(service, id);
        }

        public Object getOptionalService(Class service)
        {
                return m_registry.getOptionalService(service, null);
        }

        public Object getOptionalService(Class service, String id)
        {
                return m_registry.getOptionalService(service, id);
        }

        public ESTIContextProperties getProperties()
        {
                return m_properties;
        }

        public void setProperties(ESTIContextProperties properties)
        {
                if (properties != null)
                {
                        m_properties = properties;
                }
                else
                {
                        throw new NullPointerException("ESTIContextProperties = null");
                }
        }

        public ESTIRequestHeaders getHeaders()
        {
                // Null unless setHeaders was called.
                return m_headers;
        }

        public void setHeaders(ESTIRequestHeaders headers)
        {
                m_headers = headers;
        }

        public void addRequestListener(ESTIRequestCleanupListener task)
        {
                if (task != null)
                {
                        // Null is rejected so cleanup never has to check for it.
                        m_cleanup.add(task);
                }
                else
                {
                        throw new NullPointerException("ESTIRequestCleanupListener = null");
                }
        }

        public ESTIServerInfo getServerInfo()
        {
                return m_server;
        }

        public void setServerInfo(ESTIServerInfo server)
        {
                if (server != null)
                {
                        m_server = server;
                }
                else
                {
                        throw new NullPointerException("ESTIServerInfo = null");
                }
        }

        public ESTIRegistryInfo getRegistryInfo()
        {
                // Returns the registry object itself through its ESTIRegistryInfo type; null if
                // none was set.
                return m_registry;
        }

        public void cleanup()
        {
                // The thread's previous context, possibly null, saved so it can be restored in
                // finally.
                ESTIContext old_ctx = BLC.getOptionalCurrentContext();
                try
                {
                        // Installed so listeners that call BLC.getCurrentContext see this context.
                        BLC.setCurrentContext(this);
                        // The count is read once, so listeners added while cleanup runs are
                        // skipped; the list is not cleared, so a second cleanup call runs the same
                        // listeners again.
                        int size = m_cleanup.size();
                        for (int i = 0; i < size; i++)
                        {
                                ESTIRequestCleanupListener cl = m_cleanup.get(i);
                                try
                                {
                                        cl.runRequestCleanup();
                                        // Checked first so the CID string is only built when debug
                                        // output is on.
                                        if(LOG.isDebugEnabled())
                                        {
                                                LOG.debug("Context: " + getCID() +
                                                           " - Executed request cleanup task: " + cl.getTaskName());
                                        }
                                }
                                catch (ThreadDeath t)
                                {
                                        // ThreadDeath is rethrown so a stopped thread still stops;
                                        // any other Throwable from one listener is logged and the
                                        // loop moves on to the next listener.
                                        throw t;
                                }
                                catch (Throwable t)
                                {
                                        LOG.error("Context: " + getCID() +
                                                " - Request cleanup failure for task: " + cl.getTaskName(), t);
                                }
                        }
                }
                catch (ThreadDeath td)
                {
                        throw td;
                }
                catch (Throwable t)
                {
                        // Catches failures outside a single listener call, so cleanup itself never
                        // throws except ThreadDeath.
                        LOG.error("Context: " + getCID() + " - Request cleanup failure: " + t.getMessage(), t);
                }
                finally
                {
                        // Restores the saved context even when it was null, so this context does
                        // not stay current on the thread.
                        BLC.setCurrentContext(old_ctx);
                }
        }

        public Object getCurrentObject()
        {
                return m_currentObject;
        }

        public void setCurrentObject(Object obj)
        {
                // Stored by reference; getLocalContext passes the same object to the child.
                m_currentObject = obj;
        }
}
