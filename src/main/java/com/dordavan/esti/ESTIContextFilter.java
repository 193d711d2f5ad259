package com.dordavan.esti;

/**
 * <p>A distributed API request context filter interface.  Classes implementing this interface
 * provide the ability to intercept incoming distributed requests and get access to the
 * request's ESTIContext before any invocation has taken place.</p>
 *
 */
public interface ESTIContextFilter
{
        /**
         * Filter the pending context and return the context to be used for the invocation.
         * The logic of the implementation of this interface can take any action it wants
         * prior to the invocation but should return an ESTIContext that can be used for
         * the invoked API call.
         *
         * @param context the context object before being sent to the invoked API.
         * @return the context that will correspond to the API call.
         * @throws ESTIException if an error occurs while processing the request.
         */
        public ESTIContext filterContext(ESTIContext context)
                throws ESTIException;
}
