/*
 * Collects parsed configuration: properties that become the mail session settings, and message
 * configs keyed by type, where the DEFAULT_MSG entry supplies fallback values for the others. Both
 * add methods reject a repeated key with NotificationException.
 */
package com.dordavan.esti.services;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class NotificationServiceConfig
{
	public static final String DEFAULT_MSG = "DEFAULT";
	
	private Properties m_properties = new Properties();
	private HashMap m_messages = new HashMap();
	
	public Properties getProperties()
	{
		return m_properties;
	}
	
	public Map getMessages()
	{
		return m_messages;
	}
	
	public NotificationMessageConfig getDefaultMessage()
	{
		return (NotificationMessageConfig)m_messages.get(DEFAULT_MSG);
	}
	
	public NotificationMessageConfig getMessage(String type)
	{
		return (NotificationMessageConfig)m_messages.get(type);
	}
	
	public void addProperty(String name, String value)
		throws NotificationException
	{
		// setProperty returns the previous value, so non-null means a duplicate name, and the new
		// value has already replaced the old one when the exception is thrown.
		if (m_properties.setProperty(name, value) != null)
		{
			throw new NotificationException("Duplicate property: " + name);
		}
	}
	
	public void addMessage(NotificationMessageConfig message)
		throws NotificationException
	{
		String type = message.getType();
		if (m_messages.put(type, message) != null)
		{
			throw new NotificationException("Duplicate message type: " + type);
		}
	}
}
