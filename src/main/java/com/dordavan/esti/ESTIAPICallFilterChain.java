package com.dordavan.esti;

import java.lang.reflect.InvocationTargetException;

/**
  *
  * This interface defines an object that represent the next step
  * in a chain of api call filters that have been configured
  * in the service registry.
  *
  *
  */

public interface ESTIAPICallFilterChain
{
	/**
	 * Executes the call to the next step in the chain.
	 * @param args The parameters of the call being made.
	 * @return the result of the api call.
	 * @throws ESTIException A general exception thrown if a server error occurs.
	 * @throws IllegalAccessException If the called method is not accessible.
	 * @throws InvocationTargetException If the method throws an exception.
	 */
	public Object 
	executeAPICall(
			Object[] args
			) throws ESTIException, IllegalAccessException, InvocationTargetException;

}
