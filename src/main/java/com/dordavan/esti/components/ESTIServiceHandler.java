/*
 * Pairs an interface class with a handler object and an optional ID; the two-argument constructor
 * leaves the ID null.
 */
package com.dordavan.esti.components;

public class ESTIServiceHandler
{
	private Class m_class;
	private Object m_handler;
	private String m_id;
	
	public ESTIServiceHandler(Class interfaceClass, Object handler)
	{
		m_class = interfaceClass;
		m_handler = handler;
	}
	
	public ESTIServiceHandler(Class interfaceClass, Object handler, String id)
	{
		m_class = interfaceClass;
		m_handler = handler;
		m_id = id;
	}
	
	public Class getInterface()
	{
		return m_class;
	}
	
	public Object getHandler()
	{
		return m_handler;
	}
	
	public String getID()
	{
		return m_id;
	}
}
