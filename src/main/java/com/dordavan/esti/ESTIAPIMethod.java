package com.dordavan.esti;

import com.dordavan.esti.components.ESTIAPIHandler;
import com.dordavan.esti.components.ESTIComponent;
import com.dordavan.esti.types.APIDataType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ESTIAPIMethod is used to encapsulate a single API provided by the DMS. This class stores
 * the API info and the handler, allowing API calls to be invoked directly.
 *
 *
 */
public class ESTIAPIMethod
	implements ESTIAPIMethodInfo
{

	/**
	 * Initialize the API structure.
	 * @param name the name of the service component.
	 * @param api the handler description of the API.
	 * @param methods the list of methods in the service component
	 * implementing the API.
	 * @param blc the service component handler.
	 */

	public ESTIAPIMethod(
				String	name,
				ESTIAPIHandler	api,
				Method[]	methods,
				ESTIComponent blc
				) throws ESTIServerException
	{
		m_blcName = name;
		m_localName = api.getName();
		m_fullName = name + '.' + m_localName;
		m_session = api.needsSession();
		m_streaming = api.needsStreaming();
		m_method = null;
		m_blc = blc;
		m_count = new AtomicInteger();

		// Find the method which exactly matches this API.
		Class[] params = null;
		int found = 0;

		// A candidate is a public method with the API's local name whose first parameter is not an
		// ESTIContext or a subtype of it.
		for( int i = methods.length; i-- > 0; ) {
			Method m = methods[i];
			if( !Modifier.isPublic( m.getModifiers() ) ) continue;
			if( !m.getName().equals( m_localName ) ) continue;

			// Skip if it needs an ESTIContext
			Class[] pc = m.getParameterTypes();
			if( pc.length != 0 && ESTIContext.class.isAssignableFrom( pc[0] ) ) continue;

			// The last candidate found is kept. The count check below rejects any case where more
			// than one qualifies, so scan order never picks between overloads.
			m_method = m;
			params = pc;
			found++;
		}

		// Did we find an unambiguous method matching this API?
		if( m_method == null ) {
			throw new ESTIServerException( "Could not find API handler: " + m_fullName );
		}

		// Two or more qualifying methods with this name are an error. Only a single candidate is
		// accepted.
		if( found > 1 ) {
			throw new ESTIServerException( "Overloaded API handler: " + m_fullName );
		}

		// Set up the APIDataType tree
		m_interface = new APIDataType[params.length + 1];
		try {
			m_interface[0] = new APIDataType( "return value", m_method.getReturnType() );
			for( int i = params.length; i-- > 0; ) {
				m_interface[i + 1] = new APIDataType( "parameter " + (i + 1), params[i] );
			}
		}
		catch( IllegalArgumentException e ) {
			throw new ESTIServerException( "Invalid interface for API handler: " + m_fullName, e );
		}
	}

	public String getBLCName( ) { return( m_blcName ); }
	public String getLocalAPIName( ) { return( m_localName ); }
	public String getFullAPIName( ) { return( m_fullName ); }
	public boolean needsSession( ) { return( m_session ); }
	public boolean needsStreaming( ) { return( m_streaming ); }
	public Method getMethod( ) { return( m_method ); }
	public ESTIComponent getProcessor( ) { return( m_blc ); }
	public APIDataType[] getInterface( ) { return( m_interface ); }
	public int getInvokeCount( ) { return( m_count.get() ); }

	public Object invoke( Object[] params )
		throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		// The count goes up before the call, so invocations that throw are counted too.
		m_count.incrementAndGet();
		// Invoked on the component instance. params must line up with the handler's parameter list
		// exactly.
		return( m_method.invoke( m_blc, params ) );
	}

	private String m_blcName;
	private String m_localName;
	private String m_fullName;
	private boolean m_session;
	private boolean m_streaming;
	private Method m_method;
	private APIDataType[] m_interface;
	private ESTIComponent m_blc;
	private AtomicInteger m_count;
}
