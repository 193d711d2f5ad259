package com.dordavan.esti.util;

import com.dordavan.esti.ESTIServerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides a mechanism to add pending locks / queues for any object if
 * it's already being processed. Assumes that notification objects are
 * unique and cannot be shared as multiple users of the same notify
 * object would receive notifications that are not theirs.
 **/
public class PendingLock {
	private static final Logger s_logger = Logger.getLogger(PendingLock.class);
	private Map<String,List> m_inProgress = new HashMap<String,List>();

    public PendingLock() {
                }

    /**
     * Checks if an object is pending. If not yet in the pending list a
     * new, empty pending list is created and the object is not pending.
     * Subsequent calls append the notify object to the pending list.
     * Note that the content of the notify object is irrelevant. Caller
     * is expected to use notifyObject.wait for suspending the current
     * call.
     *
     * @return true is the object is pending - false otherwise
     */
    public synchronized boolean isPending(String key, Object notifyObject) {
        // The first caller for a key becomes the owner. Its list starts empty and the owner itself
        // is never queued.
        if (!m_inProgress.containsKey(key)) {
            m_inProgress.put(key, new ArrayList());
            if (s_logger.isDebugEnabled()) {
            	s_logger.debug("Added new pending lock for " + key);
            }
			return false;
		} else {
			List notify_list = m_inProgress.get(key);
			// Later callers queue their own notify object in arrival order and are expected to
			// wait on it.
			notify_list.add(notifyObject);
            if (s_logger.isDebugEnabled()) {
            	s_logger.debug("Added to pending lock for " + key + " locks pending "
    					+ notify_list.size());
            }
			return true;
		}
    }

    /**
     * Removes pending locks for an object. If any lock pending on
     * the object notifies it's waiters. If the end of waiting list is
     * reached the object is removed from the pending list.
     */
    public synchronized void removePending(String key) throws ESTIServerException {
        // The owner calls this when finished. If anyone is waiting, the head waiter is woken and
        // takes over the key, which stays registered. That waiter must call removePending in turn.
        // Only a call with an empty queue drops the key.
        List notify_list = m_inProgress.get(key);
		if (notify_list == null) {
			// Also thrown for a second call after the key was already dropped.
			throw new ESTIServerException("Object not found in pending queue - " + key);
		} else {
			if (notify_list.size() > 0) {
				Object obj = notify_list.remove(0);
				// notify requires the object's monitor. It is taken while this lock is still held.
				synchronized (obj) {
					obj.notify();
				}
	            if (s_logger.isDebugEnabled()) {
	            	s_logger.debug("Removed pending lock for " + key + " locks still pending "
	    					+ notify_list.size());
	            }
			} else {
				m_inProgress.remove(key);
	            if (s_logger.isDebugEnabled()) {
	            	s_logger.debug("Removed last pending lock for " + key);
	            }
			}
		}
    }

    public synchronized String[] getKeyList() {
        // The keys come from a copy, taken under the lock, so the array reflects the map at that
        // moment.
        Map<String,List> key_map = new HashMap<String,List>(m_inProgress);
		String[] keys = new String[key_map.size()];
		int j = 0;
		for (Iterator i = key_map.keySet().iterator(); i.hasNext();) {
			keys[j++] = (String) i.next();
		}
		return keys;
    }
}
