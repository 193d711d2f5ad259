package com.dordavan.esti.session;

/**
 * Session lifecycle notification management.
 * 
 */
public interface SessionLifecycle {

    /**
     * Add the specified session lifecycle listener.
     * 
     * @param listener
     *            the listener to add
     * @return {@code true} if listener added; {@code false} if already added
     * @throws NullPointerException
     *             if the specified listener is {@code null}
     */
    public boolean addSessionLifecycleListener(SessionLifecycleListener listener);

    /**
     * Remove the specified session lifecycle listener.
     * 
     * @param listener
     *            the listener to remove
     * @return {@code true} if listener removed; {@code false} if not registered
     * @throws NullPointerException
     *             if the specified listener is {@code null}
     */
    public boolean removeSessionLifecycleListener(SessionLifecycleListener listener);

}
