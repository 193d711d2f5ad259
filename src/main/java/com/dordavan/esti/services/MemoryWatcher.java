package com.dordavan.esti.services;

/**
 * Usage figures are whole percents of the maximum heap, 0-100. A listener is told when the sampled
 * percent reaches its threshold. Registering an existing listener again returns false, and in
 * MemoryWatcherImpl it replaces that listener's threshold. Recent data comes back oldest first,
 * and its length is at most the average interval divided by the watch interval.
 */
public interface MemoryWatcher
{
	// OBJECT METHODS //////////////////////////////////////////////////////////
	
	/** Adds a listener for memory notifications.
	 * @param listener the listener to be added.
	 * @param threshold the percent memory used for notification to occur.
	 * @return true if the listener was added to the list or false if it was
	 *         already registered.
	 * @exception java.lang.NullPointerException if listener is null.
	 */
	
	public boolean setMemoryListener(MemoryListener listener, int threshold);
	
	
	/** Removes a listener for memory notifications.
	 * @param listener the listener to be removed.
	 * @return true if the listener was registered and removed.
	 */
	
	public boolean removeMemoryListener(MemoryListener listener);
	
	
	/** Returns the current percent (0-100%) memory used.
	 * @return the percent memory used.
	 */
	
	public int getMemoryUsedNow();
	
	
	/** Returns the maximum percent (0-100%) memory used since startup.
	 * @return the maximum percent memory used.
	 */
	
	public int getMemoryUsedMax();
	
	
	/** Returns the time that maximum percent memory usage was reached.
	 * @return the current system time for the maximum percent memory used.
	 */
	
	public long getMemoryUsedMaxTime();
	
	
	/** Returns the average percent memory used.
	 * @return the average percent memory used over the configured interval.
	 */
	
	public int getMemoryUsedAve();
	
	
	/** Returns an array of the recent percent memory used values.
	 * @return an array of the recent percent memory used values (possibly
	 *         empty).
	 */
	
	public byte[] getMemoryUsedData();
	

	/** Returns the interval (in seconds) across which memory used is 
	 *  averaged.
	 * @return the interval in seconds for averaging memory usage.
	 */
	 
	public int getAverageInterval();
	

	/** Returns the interval (in seconds) between used checks.
	 * @return the interval in seconds for memory usage checks.
	 */
	 
	public int getWatchInterval();

}
