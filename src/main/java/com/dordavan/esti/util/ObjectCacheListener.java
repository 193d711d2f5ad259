/*
 * Receives the id and value of each entry a cache drops.
 */
package com.dordavan.esti.util;

public interface ObjectCacheListener<V>
	{
		public void purgedFromCache(String id, V entry);
	}
