/*
 * Plain holder for one message type's settings, filled through setters and returned unchanged;
 * nothing is checked here, and a field left null is treated as unset by the reader, which takes
 * the default message's value instead.
 */
package com.dordavan.esti.services;

public class NotificationMessageConfig
{
	private String m_type;
	private String m_to;
	private String m_priority;
	private String m_mime;
	/**
	 * -1 marks the interval as unset; the value is in seconds, since the reader multiplies it by
	 * 1000 and falls back to a default when the result is negative.
	 */
	private int m_interval = -1;
	private String m_warn;
	private String m_active;
	private String m_footer;
	
	public void setType(String type)
	{
		m_type = type;
	}
	
	public String getType()
	{
		return m_type;
	}
	
	public void setTo(String addressList)
	{
		m_to = addressList;
	}
	
	public String getTo()
	{
		return m_to;
	}
	
	public void setPriority(String priority)
	{
		m_priority = priority;
	}
	
	public String getPriority()
	{
		return m_priority;
	}
	
	public void setMime(String mime)
	{
		m_mime = mime;
	}
	
	public String getMime()
	{
		return m_mime;
	}
	
	public void setInterval(int interval)
	{
		m_interval = interval;
	}
	
	public int getInterval()
	{
		return m_interval;
	}
	
	public void setWarn(String warn)
	{
		m_warn = warn;
	}
	
	public String getWarn()
	{
		return m_warn;
	}
	
	public void setActive(String active)
	{
		m_active = active;
	}
	
	public String getActive()
	{
		return m_active;
	}
	
	public void setFooter(String footer)
	{
		m_footer = footer;
	}
	
	public String getFooter()
	{
		return m_footer;
	}
}
