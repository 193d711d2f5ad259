package com.dordavan.esti;

import com.dordavan.esti.types.APIDataType;

import java.util.Map;

//=============================================================================

/**
 * ESTI registry information.
 */
public interface ESTIRegistryInfo
{
      //---------//
     //-- API --//
    //---------//
    
    /** Scoped service ID separator */
    char SERVICE_ID_SEP = '@';
    
    /**
     * Returns the API method information for the specified method.
     *
     * @return null if method does not exist
     */
    ESTIAPIMethodInfo getAPIMethodInfo(String methodName);

    /**
     * Returns the specified component information.
     *
     * @return null if component does not exist
     */
    ESTIComponentInfo getComponentInfo(String name);
    
    /**
     * Returns all registered components
     */
    ESTIComponentInfo[] getComponentInfo();

    /**
     * Returns all written and response data types for all public API methods.
     */
    Map<String, APIDataType[]> getAPISignatures();
    
    /**
     * Returns the specified component runtime status.
     *
     * @param name Status map name (required)
     * @param key Status entry key (optional)
     * @return Status map if key unspecified, or entity entity (null if non-existent)
     */
    Map getComponentStatus(String name, String key);

    /**
     * Returns the time the system was started.
     */
    long getStartTime();
    
    /**
     * Returns the number of concurrent active API calls.
     */
    int getActiveCallCount();
    
    /**
     * Returns the specified active API call status.
     *
     * @param cid Context ID
     * @return null if context no longer exists
     */
    String getActiveCallStatus(String cid);
}
//=============================================================================
