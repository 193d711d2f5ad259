package com.dordavan.esti;

/**
 *
 * This interface defines information about a ESTIComponent implementation which allows you to retrieve all of the 
 * information about a specific ESTIComponent implementation, including: <p>
 * <ul>
 * <li>Class name of the component
 * <li>List of all methods exported by the component
 * <li>Information about each API Method (input parameters and return value)
 * </ul>
 * <p>
 *
 *
 */
public interface ESTIComponentInfo 
{

	/**
	 * Get the fully qualified classname of the ESTIComponent implementation.
	 *
	 * @return the fully qualified classname of the ESTIComponent.
	 */	
	public String getClassName( );
	
	/**
	 * Returns the name of this API.
	 *
	 * @return the name of this API.
	 */

	public String getName();

	/**
         * Returns the version identifier of this API.
	 *
	 * @return the version of this API.
	 */
	
	public String getVersion();

	/**
	 * Returns the ESTIAPIMethodInfo object for the method passed in or null if the
	 * method doesn't exist.
	 *
	 * @param methodName the name of the method being looked for.
	 * @return ESTIAPIMethodInfo if one exists, or null if not.
	 */
	
	public ESTIAPIMethodInfo getAPIMethodInfo( String methodName );
	
	/**
	 * Returns the info objects describing the DMS APIs.
	 *
	 * @return the list of API descriptions for this component.
	 */
	
	public ESTIAPIMethodInfo[] getAPIMethodInfo( );

	/**
	 * Returns true if the component name passed is implemented by this
	 * ESTIComponent. This method optionally takes an ID value to further qualify the 
	 * service name.
	 *
	 * @param service The name of the service to check for.
	 * @param id An optional ID value that stringizes the service name into a unique
	 * value. This ID must be used when getting the service object by calling getService().
	 *
	 * @return true if the service exists, false if not.
	 */
	
	public boolean isServiceAvailable( String service, String id );
	
	/**
	 * Returns a list of names of services implemented by this component.
	 * 
	 * @return A list of strings corresponding to the services that this 
	 * component implements.
	 *
	 */
	
	public String[] getServiceNames( );	
	
	/**
	 * Checks if the ESTIComponent is an instance of the specified Class.  
	 * A ESTIComponent implements zero or more Java interfaces.
	 *
	 * @param cls the class being checked.
	 * @return true if the component is an instance of the passed class, false if not.
	 *
	 */
	
	public boolean isInstanceOf( Class cls );
}
