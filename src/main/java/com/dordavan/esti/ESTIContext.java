package com.dordavan.esti;

import com.dordavan.esti.session.ESTISession;

import java.util.Map;

/**
 * This class is responsible for encapsulating all of the session, configuration, and other
 * context information for a particular request being executed for a BLC.
 *
 *
 */

public interface ESTIContext
{
	// call flag values
	public static final int LOCAL_CALL = 0x01;
	/**
	 * Call flags are separate bits, so they can be combined. LOCAL_CALL | ADMIN_CALL is 0x03.
	 */
	public static final int ADMIN_CALL = 0x02;

	/**
	 * Returns the nodeID that identifies which node in the cluster
	 * this DMS instance is running on.
	 *
	 * @return the server's associated nodeID.
	 */
	public String getNodeID( );

	/**
	 * Returns the path to the directory that contains the
	 * configuration files for this service.
	 *
	 * @return the path to the configuration directory for this service.
	 */
	public String getConfDirPath();

	/**
		 * Resolves a path against getConfDirPath(). Absolute paths are
		 * returned unchanged, as is any path when no configuration
		 * directory is set.
		 *
		 * @param path relative path to the configuration file.
		 * @return the resolved path of the config file.
		 */
	public String getConfPath( String path );


	/**
	 * This method is used to fetch information about the session. See ESTISession for a description
 	 * of the information used by the DMS.
	 *
	 * @return the current ESTISession.
	 */

	public ESTISession getSession();

	/**
	 * Sets the session attached to this context.
	 *
	 * @param session the new ESTISession.
	 */

	public void setSession( ESTISession session );

	/**
	 * Get the name of the backend service component that processed
	 * this Service Context.
	 *
	 * @return Returns the name of the BLC assigned to handle this request.
	 */
	public String getServiceName();

	/**
	 * Returns the name tag of this context, falling back to the name tag of
	 * the current ESTISession.
	 *
	 * @return the current name tag.
	 */

	public String getNameTag();

	/**
	 * Sets the name tag of this context.
	 *
	 * @param val the new name tag.
	 */

	public void setNameTag( String val );

	/**
	 * Returns the source information in formatted string format that was initially
	 * passed in to the API invocation.
	 *
	 * @return the raw source.
	 */

	public String getSource();

	/**
	 * Sets the source information in formatted string format that will be
	 * available to the called API.
	 *
	 * @param src formatted string containing source information.
	 */

	public void setSource( String src );

	/**
	 * Parse the source information and return the parsed map representing the
	 * args as name-value pairs.
	 *
	 * @return Map containing the source args.
	 */

	public Map<String, String> getSourceMap();

	/**
	 * Formats the source Map into a source string, which is then
	 * made available through getSource().
	 *
	 * @param source the map of source objects
	 */

	public void setSourceMap( Map<String, String> source );

	/**
	 * Returns a standardized correlation ID for this call.  This is in the
	 * form of:
	 * svc={getServiceName()} tag={getNameTag()} src={getSource()}
	 */
	public String getCID();
	/**
	 * Appends the same text getCID() returns to sb and returns sb for chaining. In
	 * ESTIContextImpl, a missing service, tag or source leaves empty braces, e.g. "svc={search}
	 * tag={} src={}". The tag may come from the session through getNameTag().
	 */
	public StringBuilder appendCID( StringBuilder sb );

	/**
	 * Get the SessionID from ESTISession.  This method is provided as a
	 * convenience for use in error logging.
	 *
	 * @return the current session's session ID.
	 */

	public String getSessionID();


	/**
	 * Get the IP address of the client that made the request.
	 *
	 * @return the IP address of the client in the form xxx.xxx.xxx.xxx.
	 */
	public String getClientIP();

	/**
	 * Get the IP address of the client that made the request.
	 *
	 * @return the IP address of the client in byte array form.
	 */
	public byte[] getClientIPBytes();

	/**
	 * Set the IP address of the client that made the request.
	 *
	 * @param ip IP address of the client in the form xxx.xxx.xxx.xxx.
	 */

	public void setClientIP( String ip );


	/**
	 * Returns whether the session has been secured.
	 */

	public boolean isSecure();

	/**
	 * Sets whether the session has been secured.
	 */
	public void setSecure( boolean is_secure );

	/**
	 * Get the currently assigned security roles
	 */
	public int getSecurityRoles();

	/**
	 * Set the security role mask to roles
	 */
	public void setSecurityRoles( int roles );

	/**
	 * Adds the additional roles to the security roles map.
	 */
	public void addSecurityRole( int role );

	/**
	 * Removes the specified role from the security roles map.
	 */
	public void removeSecurityRole( int role );

	/**
	 * Returns the time that the current invocation of this API was started.
	 *
	 * @return the start time of the current invocation.
	 */

	public long getStartTime();

	/**
	 * Returns the system start time, which is set when the DMS starts up
	 *
	 * @return The system start time.
	 */

	public long getSystemStartTime();

	/**
	 * Set the timeout interval for this operation.
	 */

	public void setTimeoutInterval( long timeoutInterval );

	/**
	 * Get the timeout interval for this operation.
	 */

	public long getTimeoutInterval();

	/**
	 * Get the timeout value for this operation.
	 */

	public long getTimeout();

	/**
	 * Invokes a call on the service registry.
	 *
	 * @param api The name of the API being called.
	 * @param args The parameters being passed to the API method
	 *
	 * @return An object containing the return value from the API call.
	 * @throws ESTIException If the invocation fails.
	 */

	public Object invoke( String api, Object[] args )
		throws ESTIException;

	/**
	 * The third argument is passed on to the registry's invoke. The two-argument form passes
	 * false, so the call runs with the LOCAL_CALL role.
	 */
	public Object invoke( String api, Object[] args, boolean security )
		throws ESTIException;

	/**
	 * Returns the service requested by the caller.
	 *
	 * @param service The name of the ESTIComponent requested
	 *
	 * @return The object implementing the service.
	 *
	 * @throws ESTIServerException If the requested service is not available.
	 */

	public Object getService( Class service )
		throws ESTIServerException;

	/**
	 * Returns the service requested by the caller.
	 *
	 * @param service The name of the ESTIComponent requested
	 * @param id The optional ID for the requested service (must match the ID
	 * passed to the isServiceAvaialble method).
	 *
	 * @return The object implementing the service.
	 *
	 * @throws ESTIServerException If the requested service is not available.
	 */

	public Object getService( Class service, String id )
		throws ESTIServerException;

	/**
	 * Returns the service requested the caller, however if the service is not
	 * available then this method returns null rather than throwing an
	 * exception.
	 *
	 * @param service The name of the ESTIComponent requested
	 * @return the service if available or null if it doesn't exist.
	 */

	public Object getOptionalService( Class service );

	/**
	 * Returns the service requested the caller, however if the service is not
	 * available then this method returns null rather than throwing an
	 * exception.
	 *
	 * @param service The name of the ESTIComponent requested
	 * @return the service if available or null if it doesn't exist.
	 */

	public Object getOptionalService( Class service, String id );

	/**
	 * Returns a new context object that carries over the state of this context,
	 * for making local calls to other service components.
	 *
	 * @return A new, updated local context object
	 */

	public ESTIContext getLocalContext()
			throws ESTIServerException;

	/**
	 * Fetches the properties object attached to this context.
	 *
	 * @return the context's attached properties object.
	 */

	public ESTIContextProperties getProperties();

	/**
	 * Attaches the passed in properties object to the context.
	 *
	 * @param props ESTIContextProperties to be attached to the context.
	 */

	public void setProperties( ESTIContextProperties props );

	/**
	 * Retrieves the current ESTIRequestHeaders object that contains information about the request including most often the headers
	 *
	 * @return ESTIRequestHeaders object
	 */

	public ESTIRequestHeaders getHeaders();

	/**
	 * Adds a task to the list of objects to run as a part of
	 * the context's cleanup process.
	 *
	 * @param task A background task to execute, used to clean up the request.
	 */

	public void addRequestListener( ESTIRequestCleanupListener task );

	/**
	 * Returns the ESTIServerInfo object for the DMS server
	 *
	 * @return server information object
	 */

	public ESTIServerInfo getServerInfo();

	/**
	 * Returns the ESTIRegistryInfo object for the DMS server
	 *
	 * @return server registry information object
	 */

	public ESTIRegistryInfo getRegistryInfo();

	/**
	 * Cleans up the request with the added cleanup tasks.
	 */

	public void cleanup();

	/**
	 * Returns a current object. Sometimes this is useful as small
	 * bit of temp context persistence.
	 *
	 * @return current object
	 */

	public Object getCurrentObject();

	/**
	 * Stores the current object.
	 *
	 * @param object current object
	 */

	public void setCurrentObject( Object object );
}
