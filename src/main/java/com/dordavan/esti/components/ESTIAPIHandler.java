/*
 * Describes an API handler by name, with flags for whether it needs a session and streaming; the
 * fields are set only by the constructors and read back through the getters.
 */
package com.dordavan.esti.components;

public class ESTIAPIHandler
{
	public static final boolean SESSION_YES = true;
	public static final boolean SESSION_NO = false;
	
	public static final boolean STREAMING_YES = true;
	public static final boolean STREAMING_NO = false;
	
	private String m_name;
	private boolean m_session;
	private boolean m_streaming;
	
	/**
	 * Session defaults to required here, while streaming is left false, as it also is in the
	 * two-argument constructor.
	 */
	public ESTIAPIHandler(String name)
	{
		m_name = name;
		m_session = SESSION_YES;
	}
	
	public ESTIAPIHandler(String name, boolean session)
	{
		m_name = name;
		m_session = session;
	}
	
	public ESTIAPIHandler(String name, boolean session, boolean streaming)
	{
		m_name = name;
		m_session = session;
		m_streaming = streaming;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public boolean needsSession()
	{
		return m_session;
	}
	
	public boolean needsStreaming()
	{
		return m_streaming;
	}
}
