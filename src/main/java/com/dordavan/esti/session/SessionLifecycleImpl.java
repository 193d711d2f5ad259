/*
 * Keeps a copy-on-write registry of session lifecycle listeners. Add and remove build a new
 * FastList snapshot under m_lock and publish it through a volatile field, while the notify and
 * listing methods read the current snapshot once and never lock. Listeners are matched by
 * reference, not equals, and are notified in registration order. A listener that throws
 * ESTIServerException is logged and skipped so the rest still run; other exceptions are not caught
 * and end the loop.
 */
package com.dordavan.esti.session;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Session lifecycle update logic.
 * 
 */
public class SessionLifecycleImpl implements SessionLifecycle {

    /** Session lifecycle logical channel. */
    private static final Logger LOG = Logger.getLogger(SessionLifecycle.class);

    /**
     * Serializes writers only; readers never take this lock.
     */
    private Object m_lock = new Object();
    /**
     * Volatile so that a reader sees a fully built snapshot; every change replaces this reference
     * instead of mutating the published list.
     */
    private volatile FastList m_reg = new FastList();

    /**
     * Builds the class name, '@' and the hex identity hash, and never calls the listener's own
     * toString.
     */
    private String objectToString(Object obj) {
        if (obj == null) { return "null"; }
        return obj.getClass().getName() + '@'
                + Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * Returns false for a reference that is already present, so the registry never holds
     * duplicates; otherwise it appends the listener at the end.
     */
    public boolean addSessionLifecycleListener(SessionLifecycleListener listener) {
        if (listener == null) { throw new NullPointerException("SessionLifecycleListener = null"); }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Adding listener: "+ objectToString(listener));
        }
        synchronized (m_lock) {
            FastList reg = m_reg;
            SessionLifecycleListener[] list = reg.listeners;
            int i = reg.count;
            while (i-- > 0) {
                if (list[i] == listener) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Could not add listener: "+ objectToString(listener)+ " (already registered)");
                    }
                    return false;
                }
            }
            // Readers already holding the old snapshot keep their own count, so the slot written
            // by this constructor is invisible to them.
            m_reg = new FastList(reg, listener);
            return true;
        }
    }

    /**
     * Because duplicates are never added, at most one entry can match.
     */
    public boolean removeSessionLifecycleListener(SessionLifecycleListener listener) {
        if (listener == null) { throw new NullPointerException("SessionLifecycleListener = null"); }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Removing listener: "+ objectToString(listener));
        }
        synchronized (m_lock) {
            FastList reg = m_reg;
            SessionLifecycleListener[] list = reg.listeners;
            int i = reg.count;
            while (i-- > 0) {
                if (list[i] == listener) {
                    // Publishes a copy without slot i, leaving older snapshots untouched.
                    m_reg = new FastList(reg, i);
                    return true;
                }
            }
        }
        // Reached only when no entry matched; logging happens after the lock is released.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Could not remove listener: "+ objectToString(listener)+ " (not registered)");
        }
        return false;
    }

    public void notifySessionCreated(ESTIContext ctx) {
        // Reads the snapshot once, so the whole loop uses one fixed list even if listeners are
        // added or removed meanwhile, including by a callback. With debug logging on, ctx must be
        // non-null because its session ID is logged.
        FastList reg = m_reg;
        SessionLifecycleListener[] listeners = reg.listeners;
        final int count = reg.count;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Notifying "+ count+ " listeners: session created: "+ ctx.getSessionID());
        }
        for (int i = 0; i < count; i++) {
            try {
                listeners[i].sessionCreated(ctx);
            } catch (ESTIServerException ex) {
                LOG.warn("Failed to notify session listener: "+ objectToString(listeners[i]), ex);
            }
        }
    }

    public void notifySessionRemoved(ESTIContext ctx) {
        // Same single-snapshot rule and per-listener error handling as notifySessionCreated.
        FastList reg = m_reg;
        SessionLifecycleListener[] listeners = reg.listeners;
        final int count = reg.count;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Notifying "+ count+ " listeners: session removed: "+ ctx.getSessionID());
        }
        for (int i = 0; i < count; i++) {
            try {
                listeners[i].sessionRemoved(ctx);
            } catch (ESTIServerException ex) {
                LOG.warn("Failed to notify session listener: "+ objectToString(listeners[i]), ex);
            }
        }
    }

    /**
     * Returns a fresh ArrayList copy; changing it does not affect the registry.
     */
    public List<SessionLifecycleListener> getSessionLifecycleListeners() {
        FastList reg = m_reg;
        SessionLifecycleListener[] listeners = reg.listeners;
        final int count = reg.count;
        List<SessionLifecycleListener> list = new ArrayList<SessionLifecycleListener>(count);
        for (int i = 0; i < count; i++) {
            list.add(listeners[i]);
        }
        return list;
    }

    public List<String> getStatusList() {
        FastList reg = m_reg;
        SessionLifecycleListener[] listeners = reg.listeners;
        final int count = reg.count;
        List<String> status = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            status.add(objectToString(listeners[i]));
        }
        return status;
    }

    /**
     * Entries live in listeners[0..count), and size equals the array length. Entries below count
     * are never changed after publication.
     */
    private static final class FastList {
        public int count;
        public int size;
        public SessionLifecycleListener[] listeners;
        public FastList() {
            count = 0;
            size = 8;
            listeners = new SessionLifecycleListener[size];
        }
        /**
         * When the array is full it doubles: with 8 of 8 slots used, adding one copies the entries
         * into 16 slots, writes index 8 and sets count to 9. Otherwise it shares the old array and
         * writes at index count.
         */
        public FastList(FastList reg, SessionLifecycleListener added) {
            size = reg.size;
            count = reg.count;
            if (count == size) {
                size <<= 1;
                listeners = new SessionLifecycleListener[size];
                System.arraycopy(reg.listeners, 0, listeners, 0, count);
            } else {
                listeners = reg.listeners;
            }
            listeners[(count++)] = added;
        }
        /**
         * Always allocates a fresh array of the same capacity, so capacity never shrinks; removed
         * must be below reg.count. Example: count 5, removed 2 copies slots 0–1, then old slots
         * 3–4 into 2–3, giving count 4.
         */
        public FastList(FastList reg, int removed) {
            size = reg.size;
            count = reg.count - 1;
            listeners = new SessionLifecycleListener[size];
            if (removed > 0) {
                System.arraycopy(reg.listeners, 0, listeners, 0, removed);
            }
            if (removed < count) {
                System.arraycopy(reg.listeners, removed + 1, listeners, removed, count - removed);
            }
        }
    }

}
