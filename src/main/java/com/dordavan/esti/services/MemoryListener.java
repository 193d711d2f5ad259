package com.dordavan.esti.services;

/**
 * current, average and maximum are whole percents of the maximum heap. current is at least the
 * threshold the listener registered with.
 */
public interface MemoryListener
{
	/** Called when memory usage reaches the requested threshold.
	 */
	
	public void memoryUsageNotification(int current, int average, int maximum);
}
