package com.dordavan.esti;

import java.lang.reflect.InvocationTargetException;

/**
 *
 * This interface defines a filter that can be registered on the service registry.
 * API call filters provide a method for intercepting API method invocations to perform additional actions
 * on every API method call in the system or some subset of them.
 *
 */

public interface ESTIAPICallFilter
{

	/**
	 * Executes the call to the next step in the chain.
	 *
	 * @param ctx The context for the current api invocation.
	 * @param api The method info structure for the API being invoked.
	 * @param args The parameters for this invocation.
	 * @param chain The chain of filters to execute to complete
	 * this invocation.
	 *
	 * @return the result of the api call.
	 *
	 * @throws ESTIException A general exception thrown if a server error occurs.
	 * @throws IllegalAccessException If the called method is not accessible.
	 * @throws InvocationTargetException If the method throws an exception.
	 */
	public abstract Object executeAPICall(
				ESTIContext ctx,
				ESTIAPIMethodInfo api,
				Object[] args,
				ESTIAPICallFilterChain chain
				) throws ESTIException, IllegalAccessException, InvocationTargetException;
}
