package com.dordavan.esti;

//=============================================================================

/**
 * Registry update listener for components implementing {@link
 * ESTIRegistryUpdateListener} interface.
 */
public interface ESTIRegistryUpdateListener
{
      //---------//
     //-- API --//
    //---------//
    
    /**
     * Callback to veto registry update.  The registry begins processing
     * the registry update after this callback returns.
     *
     * @throws ESTIServerException Registry update vetoed
     */
    void vetoRegistryUpdate(ESTIComponentInfo[] components)
        throws ESTIServerException;
    
    /**
     * Callback to privately update registry contents.  This callback is
     * invoked after each component is instantiated and added to the
     * private (internal) registry.
     */
    void privateRegistryUpdate(ESTIComponentInfo[] components);
    
    /**
     * Callback to publicly update registry contents.  This callback is
     * invoked after each component is instantiated and added to the
     * public registry, but before it is exposed and available to API calls.
     */
    void publicRegistryUpdate(ESTIComponentInfo[] components);
}
//=============================================================================
