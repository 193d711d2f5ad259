package com.dordavan.esti;

//=============================================================================

/**
 * ESTI registry
 */
public interface ESTIRegistry
       extends ESTIRegistryInfo
{
      //---------//
     //-- API --//
    //---------//

    /**
     * Invokes the specified API method.
     *
     * @throws ESTIException Failed to invoke API
     */
    Object invoke(ESTIContext ctx, String methodName, Object[] args, boolean security)
        throws ESTIException;
    
    /**
     * Returns the specified (scoped) service instance.  The service manager
     * is retrieved from the current context thread.
     *
     * @throws ESTIServerException Service does not exist or failed to resolve
     */
    Object getService(Class serviceType, String serviceID)
        throws ESTIServerException;

    /**
     * Returns the specified (scoped) service instance.  The service manager
     * is retrieved from the current context thread.
     *
     * @return Service instance or null if it does not exist
     */
    Object getOptionalService(Class serviceType, String serviceID);
}
//=============================================================================
