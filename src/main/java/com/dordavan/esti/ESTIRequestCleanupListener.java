package com.dordavan.esti;

//=============================================================================

/**
 * Request cleanup listener for components requiring the completion
 * of arbtrary request handling tasks.
 * <p>
 * Any component implementing this interface is gauranteed to have its
 * {@link #runRequestCleanup} method executed following the termination
 * of any thread servicing a system API request.  There is no thread
 * context during invocation.
 */
public interface ESTIRequestCleanupListener
{
      //---------//
     //-- API --//
    //---------//
    
    /**
     * Sets the task name for cleanup listener management.
     */
    void setTaskName(String name);
    
    /**
     * Returns the task name for cleanup listener management.
     */
    String getTaskName();
    
    /**
     * Executes the cleanup (single invocation per request).
     */
    void runRequestCleanup();
}
//=============================================================================
