/*
 * Default implementation of ESTIComponent where only getComponentName must be supplied;
 * initialization and destruction do nothing, the version is DEFAULT_VERSION, and the handler
 * arrays and status are null.
 */
package com.dordavan.esti.components;

import com.dordavan.esti.ESTIServerException;

import java.io.InputStream;
import java.util.Map;

/** Base class for custom components to integrated with the ESTI server.
 *
 */
public abstract class ESTIComponentBase implements ESTIComponent
{
	public void initializeComponent(InputStream confData) throws ESTIServerException
	{
	}
	
	public abstract String getComponentName();
	
	public String getComponentVersion()
	{
		return DEFAULT_VERSION;
	}

	/**
	 * Returns null rather than an empty array, so code iterating the result must check for null
	 * first.
	 */
	public ESTIAPIHandler[] getAPIHandlers() throws ESTIServerException
	{
		return null;
	}
	
	public ESTIServiceHandler[] getServiceHandlers() throws ESTIServerException
	{
		return null;
	}
		
	public Map getComponentStatus()
	{
		return null;
	}
	
	public void destroyComponent()
	{
	}
}
