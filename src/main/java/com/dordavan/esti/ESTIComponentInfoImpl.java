package com.dordavan.esti;

import com.dordavan.esti.components.ESTIComponent;

import java.util.HashMap;

/**
 * ESTIComponentInfoImpl is used to encapsulate a single ESTIComponent. The name
 * of the component, the version, and the list and API interfaces can all be
 * accessed via this class. It is also possible to determine what service or
 * services the ESTIComponent implements.
 *
 * See ESTIComponentInfo for a description of how to use this class.
 *
 *
 */

public class ESTIComponentInfoImpl 
	implements ESTIComponentInfo 
{

	/**
	 * Create an instance of ESTIComponentInfo class.
	 *
	 * @param blc The backend logic component to process the request.
	 * @param cname The name of the ESTIComponent class.
	 *
	 */
	
	public ESTIComponentInfoImpl( ESTIComponent blc, String cname ) 
	{
		m_blc = blc;
		m_cname = cname;
		// Keyed by local API name, as filled in by setAPIMethodInfo.
		m_methodMap = new HashMap<String, ESTIAPIMethodInfo>();
		// Used only as a set of keys. Values are always null, and lookups use containsKey.
		m_serviceMap = new HashMap();
	}

	public ESTIComponent getComponent( ) { return( m_blc ); }

	public String getClassName( ) { return( m_cname ); }
	public String getConfigPath( ) { return( m_config ); }
	public void setConfigPath( String config ) { m_config = config; }
	public String getName() { return( m_name ); }
	public void setName( String name ) { m_name = name; }
	public String getVersion() { return( m_version ); }
	public void setVersion( String version ) { m_version = version; }
	
	public ESTIAPIMethodInfo getAPIMethodInfo( String method ) 
	{
            Object o = m_methodMap.get( method );
	    return( (ESTIAPIMethodInfo) o );
	}
	
	public ESTIAPIMethodInfo[] getAPIMethodInfo( ) { return( m_methods ); }

	public void setAPIMethodInfo( ESTIAPIMethodInfo[] methods ) 
	{
		m_methods = methods;
		// Cleared before refilling, so entries from an earlier call never linger. A null array
		// leaves lookups empty, and getAPIMethodInfo() then returns null.
		m_methodMap.clear( );
		if( methods == null ) return;
		int size = methods.length;
		for( int i = 0; i < size; i++ ) {
			ESTIAPIMethodInfo info = methods[i];
			// If two entries share a local name, the map keeps the later one while the array still
			// holds both.
			m_methodMap.put( info.getLocalAPIName(), info );
		}
	}
	
	public boolean isServiceAvailable( String service, String id )
	{
		String name = service;
		// An id is joined as "service@id". For example, "search" with id "2" looks up "search@2",
		// so names given to setServiceNames must use that form.
		if( id != null ) name += '@' + id;
		return( m_serviceMap.containsKey( name ) );
	}

	public String[] getServiceNames( ) { return( m_services );	}

	public void setServiceNames( String[] services ) 
	{
		m_services = services;
		m_serviceMap.clear( );
		if( services == null ) return;
		int size = services.length;
		for( int i = 0; i < size; i++ ) {
			m_serviceMap.put( services[i], null );
		}
	}

	/**
	 * Checks the component instance, not the class name held in m_cname.
	 */
	public boolean isInstanceOf( Class c ) { return( c.isInstance( m_blc ) ); }

	private ESTIComponent m_blc;
	private String m_cname;
	private String m_config;
	private String m_name;
	private String m_version;
	private HashMap<String, ESTIAPIMethodInfo> m_methodMap;
	private ESTIAPIMethodInfo[] m_methods;
	private HashMap m_serviceMap;
	private String[] m_services;

}
