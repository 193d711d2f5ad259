package com.dordavan.esti.session;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;

/**
 * Session lifecycle notification listener.
 * 
 */
public interface SessionLifecycleListener {

    /**
     * Notifies the listener that a new session has been created.
     * 
     * @param ctx
     *            the newly created session context
     * @throws ESTIServerException
     *             to indicate an error
     */
    public void sessionCreated(ESTIContext ctx) throws ESTIServerException;

    /**
     * Notifies the listener that a session has been removed.
     * 
     * @param ctx
     *            the session context being removed
     * @throws ESTIServerException
     *             to indicate an error
     */
    public void sessionRemoved(ESTIContext ctx) throws ESTIServerException;

}
