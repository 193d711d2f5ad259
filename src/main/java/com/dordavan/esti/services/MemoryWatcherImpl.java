package com.dordavan.esti.services;

import com.dordavan.esti.BLC;
import com.dordavan.esti.ESTIContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Samples heap usage on the task queue every watch interval and keeps a ring of recent percents
 * for averaging. It notifies listeners and the admin when thresholds are met. m_usedLock guards
 * the samples and the task; m_listLock guards replacement of the registry.
 */
public class MemoryWatcherImpl implements MemoryWatcher
{
    
	// The log4j log instance.
	//
	private static final Logger LOG = Logger.getLogger(MemoryWatcher.class);
	
	// The ATM queue.
	//
	private AsyncTaskQueue m_queue;
	
	// The ESTI context in which the watcher was started.
	//
    private ESTIContext m_ctx;
	
	// The interval in seconds between watch checks.
	//
	private int m_watchInterval;

	
	// The interval in seconds across which memory usage is averaged.
	//
	private int m_averageInterval;
	
	
	// The threshold for listener notification.
	//
	private int m_listenerNotify;
	
	
	// The threshold for admin notification.
	//
	private int m_adminNotify;
	
	
	// The type of admin alert to send.
	//
	private String m_adminAlert;
	
	
	// The lock protecting access to the memory used data.
	//
	private Object m_usedLock;
	
	
    // The previous memory used values.
    //
	private byte[] m_usedData;
	private int m_usedCount;
	private int m_usedNext;
	private int m_usedTotal;
	private int m_usedAve;
	private int m_usedMax;
	private long m_usedMaxTime;
	
    
    // The AsyncTaskQueue monitor task.
    //
    private MonitorTask m_task;
    
    
    // The list lock.
    //
    private Object m_listLock;
    
    
    // The list of MemoryListeners.
    //
    private volatile FastList m_registry;
    
    
    // The NotificationService.
    //
    private NotificationService m_sender;


	// CONSTRUCTORS //////////////////////////////////////////////////////////
    
    /** Constructs a new MemoryWatcher instance with the specified watch and
     * average interval (in seconds).
     */
    
    public MemoryWatcherImpl(ESTIContext ctx,
    					     AsyncTaskQueue queue,
    					     int watchInterval, 
    					     int averageInterval, 
    					     int listenerNotify,
    					     int adminNotify,
    					     String adminType)
    {
    	m_ctx = ctx;
    	m_queue = queue;
        m_watchInterval = watchInterval;
        m_averageInterval = averageInterval;
        m_listenerNotify = listenerNotify;
        m_adminNotify = adminNotify;
        m_adminAlert = adminType;
        
        m_usedLock = new Object();
        
        m_listLock = new Object();
        m_registry = new FastList();
        
    	// The ring holds one sample per watch within the average window, e.g. 300 s / 30 s = 10
    	// samples. With integer division, a window shorter than the interval or a zero interval
    	// gives no ring, and the average stays 0.
    	setUsedDataSize(watchInterval > 0 ? averageInterval / watchInterval : 0);
    }


	// OBJECT METHODS //////////////////////////////////////////////////////////
	

    /** Starts the memory watch service.
     */
    
    public void start()
    {
    	synchronized(m_usedLock)
    	{
    		if ( m_task != null ) {
    			return;
    		}
    		// A zero or negative interval disables sampling.
    		if ( m_watchInterval <= 0 ) {
    			return;
    		}
    		MonitorTask task = new MonitorTask();
    		// The first run is now, then every m_watchInterval seconds, passed here in
    		// milliseconds.
    		m_queue.schedule(task, 
    		                 "MemoryWatcher", 
    		                 System.currentTimeMillis(),
    		                 m_watchInterval * 1000,
    		                 0,
    		                 false);
    		m_task = task;
    	}
    }
    
    
    /** Stops the memory watch service.
     */
    
    public void stop()
    {
    	synchronized(m_usedLock)
    	{
    		if ( m_task == null ) {
    			return;
    		}
    		// Only flags the task; a run already under way still finishes.
    		m_task.cancel();
    		m_task = null;
    	}
    }


    /** Converts the contents of the used data buffer to a byte array in
     * chronological order.
     */
    
    private byte[] copyUsedData(byte[] src, int next, int count, int size)
    {
    	// The ring is written at next and holds count samples; the result puts them oldest first
    	// into a new array of length size. E.g. with length 5, next 2 and count 5, tail is 3, so
    	// src[2..4] is copied and then src[0..1]. When the ring has not wrapped, tail is 0 or less
    	// and the samples are src[next-count .. next-1]. A smaller count takes only the newest
    	// samples. A count of 0 never touches src, so a null src is accepted.
    	byte[] data = new byte[size];
    	if ( count > 0 )
    	{
	    	int tail = count - next; 
	    	if ( tail > 0 ) {
	    		System.arraycopy(src, src.length - tail, data, 0, tail);
	    		System.arraycopy(src, 0, data, tail, next);
	    	}
	    	else {
	    		System.arraycopy(src, 0 - tail, data, 0, count);
	    	}
    	}
    	return data;
    }
    
   
    /** Sets the size of the memory used data buffer.
     */
    
    private void setUsedDataSize(int size)
    {
    	byte[] data = null;
    	int count = 0;
    	
    	if ( size > 0 )
    	{
    		// Shrinking keeps the newest samples, e.g. with 10 held and a new size of 6 the last 6
    		// remain. Growing keeps them all.
    		count = (m_usedCount < size ? m_usedCount : size);
    		data = copyUsedData(m_usedData, m_usedNext, count, size);
    	}
    	// The total only changes when samples were dropped. Otherwise the same samples remain and
    	// the old total still holds.
    	if ( count != m_usedCount )
    	{
    		m_usedTotal = 0;
    		for ( int i = count; i-- > 0; ) {
    			m_usedTotal += data[i];
    		}
    		m_usedAve = (count > 0 ? m_usedTotal / count : 0);
    	}
    	m_usedData = data;
    	m_usedCount = count;
    	// The samples now fill data[0..count-1], so writing resumes at count. When count equals
    	// size, processMemoryUsage wraps to 0 before writing.
    	m_usedNext = count;
    }
    

    /** Returns the memory watch interval (in seconds).
     */
    
    public int getWatchInterval()
    {
     	return m_watchInterval;	
    }
    
    
    /** Sets the memory watch interval (in seconds).
     */
    
    public void setWatchInterval(int interval)
    {
    	synchronized(m_usedLock)
    	{
    		// Resizes for the new interval before storing it, then stop and start reschedule the
    		// task at the new period. A zero interval leaves it stopped. The lock is reentrant, so
    		// the nested start and stop can take it again.
    		setUsedDataSize(interval > 0 ? m_averageInterval / interval : 0);
    		m_watchInterval = interval;
    		stop();
    		start();
    	}
    }
  
    /** Returns the interval (in seconds) across which memory used is averaged.
     */
    
    public int getAverageInterval()
    {
    	return m_averageInterval;
    }
    
    
    /** Sets the interval (in seconds) across which memory used is averaged.
     */
      
    public void setAverageInterval(int interval)
    {
    	synchronized(m_usedLock)
    	{
    		// Same sizing rule as the constructor, using the current watch interval.
    		setUsedDataSize(m_watchInterval > 0 ? interval / m_watchInterval : 0); 
    		m_averageInterval = interval;
    	}
    }
    

    /** Returns the current threshold for listener notifications.
     */
    
    public int getListenerNotify()
    {
    	return m_listenerNotify;
    }
    
    
    /** Sets the threshold for listener notifications.
     */
    
    public void setListenerNotify(int threshold)
    {
    	m_listenerNotify = threshold;
    }
    
    
    /** Returns the current threshold for admin notifications.
     */
    
    public int getAdminNotify()
    {
    	return m_adminNotify;
    }
    
    
    /** Sets the threshold for admin notifications.
     */
    
    public void setAdminNotify(int threshold)
    {
    	m_adminNotify = threshold;
    }
    

    /** Returns the type of admin alert to be sent.
     */
    
    public String getAdminAlert()
    {
    	return m_adminAlert;
    }
    
    
    /** Sets the type of admin alert to be sent.
     */
    
    public void setAdminAlert(String type)
    {
    	m_adminAlert = type;
    }
    

	// MemoryWatcher INTERFACE METHODS //////////////////////////////////////////
    
	/** Adds a new MemoryListener to the registry.  If the listener is already 
	 * registered its threshold value will be updated.
	 * @param listener the MemoryListener to add.
	 * @param threshold the threshold to deliver the notification.
	 * @return true if the MemoryListener was added to the registry, 
	 *         false if it has already been registered.
	 * @exception java.lang.NullPointerException if listener is null.
	 */

	public boolean setMemoryListener(MemoryListener listener, int threshold)
	{
		if ( listener == null ) {
			throw new NullPointerException("MemoryListener = null");
		}
        boolean added = true;
		
		synchronized(m_listLock)
		{
			FastList reg = m_registry;
        	MemoryListener[] list = reg.listeners;
		
        	for ( int i = reg.count; i-- > 0; )
        	{
	        	if ( list[i] == listener )
	        	{
	        		// A repeat registration only updates the threshold in place, and the listener
	        		// keeps its position.
	        		reg.values[i] = threshold;
	        		added = false;
	        		
	        		if ( LOG.isDebugEnabled() ) {
	        			LOG.debug("Updated registered listener: " +
	        			            objectToString(listener, threshold));
	        		}
	        		break;
	        	}
	        }
			if ( added )
			{
				// The registry is copy-on-write. A new FastList is published under m_listLock,
				// while readers take m_registry once without locking and use that snapshot's
				// count. Appending may reuse the old arrays, because older snapshots never read
				// past their own count.
				m_registry = new FastList(reg, listener, threshold);
				
				if ( LOG.isDebugEnabled() ) {
        			LOG.debug("Added new listener: " +
        			            objectToString(listener, threshold));
        		}
			}
		}
		return added;
	}
    
    
	/** Removes a MemoryListener from the registry.
	 * @param listener the MemoryListener to remove.
	 * @return true if the listener was registered and has been removed.
	 * @exception java.lang.NullPointerException if listener is null.
	 */
	
	public boolean removeMemoryListener(MemoryListener listener)
	{
		if ( listener == null ) {
			throw new NullPointerException("MemoryListener = null");
		}
        boolean removed = false;
        
		synchronized(m_listLock)
		{
			FastList reg = m_registry;
        	MemoryListener[] list = reg.listeners;
			
        	for ( int i = reg.count; i-- > 0; )
        	{
	        	if ( list[i] == listener )
	        	{
	        		// Removal always builds new arrays, since shifting shared ones would alter
	        		// entries that older snapshots still read.
	        		m_registry = new FastList(reg, i);
	        		removed = true;
	        		
	        		if ( LOG.isDebugEnabled() ) {
	        			LOG.debug("Removed registered listener: " +
	        			            objectToString(listener));
	        		}
	        		break;
	        	}
			}
			if ( !removed && LOG.isDebugEnabled() ) {
				LOG.debug("Could not remove listener: " +
				           objectToString(listener) + " (not found)");
			}
		}
		return removed;
	}
	
	
	/** Removes all MemoryListeners from the registry.
	 */
	
	public void removeAllListeners()
	{
		synchronized(m_listLock)
		{
			// Notifications already under way keep iterating the old snapshot.
			m_registry = new FastList();
			
			if ( LOG.isDebugEnabled() ) {
				LOG.debug("Removed all registered listeners");
			}
		}
	}
	
	
	/** Returns the list of registered MemoryListeners.
	 */
	
	public List<MemoryListener> getMemoryListeners()
	{
		FastList reg = m_registry;
		MemoryListener[] listeners = reg.listeners;
		int count = reg.count;
		
    	List<MemoryListener> list = new ArrayList<MemoryListener>(count);
    	
    	for ( int i = 0; i < count; i++ ) {
    		list.add(listeners[i]);
    	}
    	return list;
	}
	

    /** Returns a String describing a MemoryListener.
     */
    
    private String objectToString(Object obj, int value)
    {
    	if ( obj == null ) {
    		return "null";
    	}
    	else {
    		return obj.getClass().getName() + 
    		       '@' + Integer.toHexString(System.identityHashCode(obj)) +
    		       " = " + value;
    	}
    }
    
    
    /** Returns a String identifying a MemoryListener.
     */
    
    private String objectToString(Object obj)
    {
    	if ( obj == null ) {
    		return "null";
    	}
    	else {
    		return obj.getClass().getName() + 
    		       '@' + Integer.toHexString(obj.hashCode());
    	}
    }
    
    

	/** Returns the current percent (0-100%) memory used.
	 * @return the percent memory used.
	 */
	 
	public int getMemoryUsedNow()
	{
		Runtime r = Runtime.getRuntime();
		// Percent of the maximum heap, e.g. 256 MB in use of 1024 MB gives 25. Multiplying as long
		// keeps the byte counts from overflowing int.
		int curr = (int) 
			(((r.totalMemory() - r.freeMemory()) * 100L) / r.maxMemory());
			
		// Checked once without the lock to skip locking in the usual case, then again under it,
		// since another thread may have raised the maximum in between.
		if ( curr > m_usedMax ) {
			synchronized(m_usedLock)
			{
				if ( curr > m_usedMax ) {
					m_usedMax     = curr;
					m_usedMaxTime = System.currentTimeMillis();
				}
			}
		}
		return curr;
	}
	

	/** Returns the maximum percent (0-100%) memory used since startup.
	 * @return the maximum percent memory used.
	 */
	
	public int getMemoryUsedMax()
	{
		return m_usedMax;
	}
	
	
	/** Returns the time that maximum percent memory usage was reached.
	 * @return the current system time for the maximum percent memory used.
	 */
	
	public long getMemoryUsedMaxTime()
	{
		return m_usedMaxTime;
	}
	
	
	/** Returns the average percent memory used.
	 * @return the average percent memory used over the configured interval.
	 */
	
	public int getMemoryUsedAve()
	{
		return m_usedAve;	
	}
	
	
	/** Returns an array of the recent percent memory used values.
	 * @return an array of the recent percent memory used values (possibly
	 *         empty).
	 */
	
	public byte[] getMemoryUsedData()
	{
		synchronized(m_usedLock)
		{
			// Sized to the sample count, oldest first. It is empty before the first sample or when
			// there is no ring.
			return copyUsedData(m_usedData, m_usedNext, m_usedCount, m_usedCount);
		}
	}
	
	
	/** Returns the current status of the MemoryWatcher.
	 * @param prefix a prefix to use for all status map keys.
	 * @return a Map containing various status String values and a List
	 *         describing the registered listeners under the 'Listeners' key.
	 */
	
	public Map getStatus(String prefix)
	{
		TreeMap status = new TreeMap();
		
		if ( prefix == null ) {
			prefix = "";
		}
		synchronized(m_usedLock)
		{
			status.put(prefix + "WatchInterval", Integer.toString(m_watchInterval));
			status.put(prefix + "AverageInterval", Integer.toString(m_averageInterval));
			status.put(prefix + "ListenerNotify", Integer.toString(m_listenerNotify));
			status.put(prefix + "AdminNotify", Integer.toString(m_adminNotify));
			status.put(prefix + "AdminAlert", m_adminAlert);
			
			byte[] data = copyUsedData(m_usedData, m_usedNext, m_usedCount, m_usedCount);
			int count = data.length;
			StringBuilder sb = new StringBuilder();

			for ( int i = 0; i < count; i++ ) {
				if ( i > 0 ) {
					sb.append(' ');
				}
				sb.append(data[i]);
			}
			status.put(prefix + "MemUsedData", sb.toString());
			status.put(prefix + "MemUsedCount", Integer.toString(m_usedCount));
				
			// getMemoryUsedNow may raise the maximum, so MemUsedMax below reflects this reading.
			status.put(prefix + "MemUsedNow", Integer.toString(getMemoryUsedNow()));
			status.put(prefix + "MemUsedAve", Integer.toString(m_usedAve));
			status.put(prefix + "MemUsedMax", Integer.toString(m_usedMax));
			status.put(prefix + "MemUsedMaxTime", new Date(m_usedMaxTime).toString());
			status.put(prefix + "MonitorTask", m_task != null ? m_task.toString() : null);
		}
		// The listener list comes from a single snapshot read outside m_usedLock.
		FastList reg = m_registry;
		MemoryListener[] listeners = reg.listeners;
		int[] values = reg.values;
		int count = reg.count;
    	ArrayList<String> list = new ArrayList<String>(count);
    	
    	for ( int i = 0; i < count; i++ ) {
    		list.add(objectToString(listeners[i], values[i]));
    	}
    	status.put(prefix + "Listeners", list);
    	return status;
	}

	
	// CLASS METHODS ////////////////////////////////////////////////////////////

	/** Records the most recent memory used percent.
	 */
	
    public void processMemoryUsage(int curr)
    {
		synchronized(m_usedLock)
		{
			if ( curr > m_usedMax ) {
				m_usedMax     = curr;
				m_usedMaxTime = System.currentTimeMillis();
			}
			// Without a ring only the maximum is tracked.
			if ( m_usedData != null )
			{
				int size = m_usedData.length;
			
				// m_usedNext equals the length after the last slot was written or after a resize
				// to a full ring, so wrap before writing.
				if ( m_usedNext == size ) {
					m_usedNext = 0;
				}
				// Running total: the overwritten sample is swapped for the new one. Unwritten
				// slots are zero, so nothing is subtracted while the ring fills.
				m_usedTotal = (m_usedTotal - m_usedData[m_usedNext]) + curr;
				
				// Percents of 0-100 fit a signed byte.
				m_usedData[m_usedNext++] = (byte) curr;
				
				if ( m_usedCount < size ) {
					m_usedCount++;
				}
				// m_usedCount is at least 1 here, so the division is defined.
				m_usedAve = m_usedTotal / m_usedCount;
			}
		}
		
		// Check for listener notification.
		//
		if ( curr >= m_listenerNotify && m_listenerNotify > 0 ) {
			// One read of m_registry gives a consistent set of listeners, values and count for the
			// loop.
			FastList reg = m_registry;
			MemoryListener[] listeners = reg.listeners;
			int[] values = reg.values;
			int count = reg.count;
			// Listeners run with the watcher's ESTI context as current. The caller's context,
			// possibly none, is restored in finally.
			ESTIContext old_ctx = BLC.getOptionalCurrentContext();			
			try {
				BLC.setCurrentContext(m_ctx);
				
				for ( int i = 0; i < count; i++ ) {
					if ( curr >= values[i] ) {
						try {
							listeners[i].memoryUsageNotification(curr, m_usedAve, m_usedMax);
						}
						catch ( ThreadDeath td ) {
							throw td;
						}
						catch ( Throwable e ) {
							LOG.warn("Listener notification failure (" + curr + "%): " + 
								objectToString(listeners[i]) + ": " + e.getMessage(), e);
						}
					}
				}
			}
			finally {
				BLC.setCurrentContext(old_ctx);
			}
		}
		
		// Check for admin notification.
		//
		if ( curr >= m_adminNotify && m_adminNotify > 0 ) {
			// The service is looked up on first need and kept. If it is absent, this run ends here
			// and the lookup is retried next time. A message goes out for every sample at or above
			// the threshold.
			if ( m_sender == null ) {
				m_sender = (NotificationService) m_ctx.getOptionalService(NotificationService.class);
				if ( m_sender == null ) {
					LOG.warn("Admin notification failure (" + curr + "%): could not get NotificationService");
					return;
				}
			}
			String subject = "Memory " + curr + "% Used";
			String body = "Memory Usage: \n\nCurrent = " + curr + "% " + 
				" \nAverage = " + m_usedAve + "% (" + m_averageInterval + " sec) " +
				" \nMaximum = " + m_usedMax + '%';
			
			m_sender.sendMessage(m_adminAlert, subject, body);	
		}
    }


	// INNER CLASSES ////////////////////////////////////////////////////////////
	
	private final class MonitorTask implements AsyncTask
	{
		private boolean m_cancelled;
		
		public void run(long scheduledTime)
		{
			processMemoryUsage(getMemoryUsedNow());
		}
		
		public void cancel()
		{
			m_cancelled = true;	
		}
		
		public boolean isCancelled()
		{
			return m_cancelled;	
		}
	}
	
	private static final class FastList
	{
		public int count;
		
		public int size;
		
		public MemoryListener[] listeners;
		
		public int[] values;
		
		public FastList()
		{
			count = 0;
			size = 8;
			listeners = new MemoryListener[size];
			values = new int[size];
		}
		
		public FastList(FastList reg, MemoryListener listener, int value)
		{
			size = reg.size;
			count = reg.count;
			if ( count == size )
			{
				// Full arrays double, e.g. from 8 to 16, and are copied. Otherwise they are shared
				// with the previous list.
				size <<= 1;
				listeners = new MemoryListener[size];
				System.arraycopy(reg.listeners, 0, listeners, 0, count);
				values = new int[size];
				System.arraycopy(reg.values, 0, values, 0, count);
			}
			else
			{
				listeners = reg.listeners;
				values = reg.values;
			}
			listeners[count] = listener;
			values[count] = value;
			count++;
		}
		
		public FastList(FastList reg, int index)
		{
			size = reg.size;
			count = reg.count - 1;
			listeners = new MemoryListener[size];
			values = new int[size];
			// Entries before index are copied as they are, and those after shift down one. E.g.
			// with count 5 and index 1, [0] stays and [2..4] move to [1..3].
			if ( index > 0 )
			{
				System.arraycopy(reg.listeners, 0, listeners, 0, index);
				System.arraycopy(reg.values, 0, values, 0, index);
			}
			if ( index < count )
			{
				System.arraycopy(reg.listeners, index + 1, listeners, index, count - index);
				System.arraycopy(reg.values, index + 1, values, index, count - index);
			}	
		}
	}
}
