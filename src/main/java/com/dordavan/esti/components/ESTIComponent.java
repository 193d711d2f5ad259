/*
 * Contract for components plugged into the ESTI server: each is initialized from a configuration
 * stream, reports its name, version and status, exposes API and service handlers, and can be
 * destroyed.
 */
package com.dordavan.esti.components;

import com.dordavan.esti.ESTIServerException;

import java.io.InputStream;
import java.util.Map;

/** Interface for custom components to integrated with the ESTI server.
 *
 */
public interface ESTIComponent
{
	/**
	 * Version that ESTIComponentBase reports when a subclass does not override
	 * getComponentVersion.
	 */
	public static final String DEFAULT_VERSION = "0.0.0.0";
	
	public void initializeComponent(InputStream confData) throws ESTIServerException;
	
	public String getComponentName();
	
	public String getComponentVersion();

	public ESTIAPIHandler[] getAPIHandlers() throws ESTIServerException;
	
	public ESTIServiceHandler[] getServiceHandlers() throws ESTIServerException;
		
	public Map getComponentStatus();
	
	public void destroyComponent();
}
