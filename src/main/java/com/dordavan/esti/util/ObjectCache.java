package com.dordavan.esti.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

// Note that the class operates in two modes:
//   1. cache mode - each access to the object in the cache (store or get call) will
//      reset the purge timeout. This means that a stored object can only exist in the
//      cache for a maximum of idle timeout since the last access. To access an object in
//      cache using this mode, use either store or get methods.
//   2. registry mode - objects put in the cache using write method will expire after
//      purge age period - no matter how frequently it is accessed. This is useful as a
//      service registry type uses. In this case, use the write method and either read or
//      get methods to access the stored objects.
// Note that the objects can be accessed using a mixed approach as well. In this case, the
// objects would expire either based on last cache access (if last access is done using
// store or get methods) or based on last creation time (if last access is done using read
// method) - whichever occurs earlier.
// NOTE - 'get without purge age' operation won't do the right thing if the object was
// inserted using write and purge age was explicitly specified
@SuppressWarnings({"unchecked", "rawtypes"})
public class ObjectCache<V> implements Serializable
	{
		// With DEF_LIMIT, each insert of a new ID removes at most two expired items.
		protected static final int INIT_SIZE = 16;
		protected static final int DEF_LIMIT = 2;

		protected HashMap<String, CacheItem<V>> m_registry;
		// Keys are ordered by purgeTime, then by ID, so firstKey is the item due to expire
		// soonest. The TreeMap finds keys through compareTo, so an item must be removed before its
		// purgeTime changes and put back afterwards.
		protected TreeMap<CacheItem<V>, Object> m_ageHeap;
		protected long m_purgeAge;
		protected int m_purgeLimit;
		protected int m_maxSize;
		protected int m_maxRecordedSize;
		protected long m_maxRecordedTime;
		protected ObjectCacheListener<V> m_listener;

		// A max size of 0 leaves the cache unbounded.
		public ObjectCache(long purge_age)
			{ this(INIT_SIZE, 0, purge_age, DEF_LIMIT); }

		public ObjectCache(int init_size, int max_size, long purge_age)
			{ this(init_size, max_size, purge_age, DEF_LIMIT); }

		public ObjectCache(int init_size, int max_size, long purge_age, int purge_limit)
			{
				m_maxSize = max_size;
				m_purgeAge = purge_age;
				m_purgeLimit = purge_limit;
				// Sized so init_size entries fit under the default 0.75 load factor without a
				// rehash, e.g. 16 gives 22.
				m_registry = new HashMap<String, CacheItem<V>>(
						(int) (init_size / 0.75f) + 1);
				m_ageHeap = new TreeMap<CacheItem<V>, Object>();
			}

		public int getMaxSize()
			{ return(m_maxSize); }

		public void setMaxSize(int size)
			{
				ObjectCacheListener<V> listener = null;
				ArrayList<CacheItem<V>> purged = null;
				int curr = 0;
				synchronized (this)
					{
						m_maxSize = size;
						// Zero or less means no size limit. The new value is still stored.
						if (size <= 0)
								return;
						curr = m_registry.size();
						if (curr <= size)
								return;
						listener = m_listener;
						if (listener != null)
								purged = new ArrayList<CacheItem<V>>();
						// Evicts by earliest purge time, whether or not the items have expired.
						while (curr > size)
							{
								CacheItem<V> item = m_ageHeap.firstKey();
								m_ageHeap.remove(item);
								m_registry.remove(item.id);
								curr--;
								if (purged != null)
										purged.add(item);
							}
					}
				// Callbacks run after the lock is released, so listener code never runs while the
				// cache is locked.
				if ((listener != null) && (purged != null))
					{
						curr = purged.size();
						for (int i = 0; i < curr; i++)
							{
								CacheItem<V> item = purged.get(i);
								listener.purgedFromCache(item.id, item.value);
							}
					}
			}

		public int getPurgeLimit()
			{ return(m_purgeLimit); }

		public void setPurgeLimit(int limit)
			{ m_purgeLimit = limit; }

		public long getPurgeAge()
			{
				synchronized (this)
					{ return(m_purgeAge); }
			}

		public void setPurgeAge(long age)
			{
				synchronized (this)
					{ m_purgeAge = age; }
			}

		public int size()
			{ return(m_registry.size()); }

		public ObjectCacheListener<V> getListener()
			{ return(m_listener); }

		public void setListener(ObjectCacheListener<V> listener)
			{ m_listener = listener; }

		public V put(String id, V value)
			{ return(store(id, value, System.currentTimeMillis(), 0, true, true)); }

		public V put(String id, V value, boolean update_value)
			{
				return(store(id, value, System.currentTimeMillis(), 0, true,
						update_value));
			}

		public V put(String id, V value, long curr_time)
			{ return(store(id, value, curr_time, 0, true, true)); }

		// Note that this method should not be used in registry mode
		public V store(String id, V value, long curr_time, long purge_age,
				boolean update_item)
			{ return(store(id, value, curr_time, purge_age, update_item, true)); }

		// Note that this method should not be used in registry mode
		public V store(String id, V value, long curr_time, long purge_age,
				boolean update_item, boolean update_value)
			{
				if (id == null)
						throw new IllegalArgumentException("ID = null");
				ArrayList<CacheItem<V>> purged = null;
				CacheItem<V> evicted = null;
				CacheItem<V> item;
				int size;
				synchronized (this)
					{
						// Do an optimistic search of an item in the registry. This way
						// if the object already exists, we save all heap manipulation
						// (including purge), which makes it faster, especially for a
						// full cache.
						item = m_registry.get(id);
						// An existing ID skips purging and eviction and returns the previous
						// value.
						if (item != null)
							{
								// A valid purge age
								if (purge_age > 0)
										item.purgeAge = purge_age;
								if (update_item)
									{
										m_ageHeap.remove(item);
										item.purgeTime = curr_time + item.purgeAge;
										m_ageHeap.put(item, null);
									}
								V old_value = item.value;
								if (update_value)
										item.value = value;
								return(old_value);
							}
						if (m_purgeLimit > 0)
								purged = purge(m_purgeLimit);
						// The object doesn't exist, put it
						if (((size = m_registry.size()) >= m_maxSize) && (m_maxSize > 0))
							{
								// Cache is full - remove the 1st item
								evicted = m_ageHeap.firstKey();
								m_ageHeap.remove(evicted);
								m_registry.remove(evicted.id);
								size--;
							}
						// E.g. purge_age 0, m_purgeAge 60000 and curr_time 1000 give a purgeTime
						// of 61000.
						long _purge_age = purge_age > 0 ? purge_age : m_purgeAge;
						item = new CacheItem<V>(id, value, _purge_age, curr_time +
								_purge_age);
						m_registry.put(id, item);
						m_ageHeap.put(item, null);
						// Determine the maximum cached size (for statistics)
						if (++size > m_maxRecordedSize)
							{
								m_maxRecordedSize = size;
								m_maxRecordedTime = System.currentTimeMillis();
							}
					}
				ObjectCacheListener<V> listener = m_listener;
				if (listener != null)
					{
						if (purged != null)
							{
								size = purged.size();
								for (int i = 0; i < size; i++)
									{
										item = purged.get(i);
										listener.purgedFromCache(item.id, item.value);
									}
							}
						if (evicted != null)
								listener.purgedFromCache(evicted.id, evicted.value);
					}
				// A new entry returns null, so null is also what an existing entry holding null
				// returns.
				return(null);
			}

		public V remove(String id)
			{
				synchronized (this)
					{
						// Explicit removal does not notify the listener.
						CacheItem<V> item = m_registry.remove(id);
						if (item == null)
								return(null);
						m_ageHeap.remove(item);
						return(item.value);
					}
			}

		// Note that this method should not be used in registry mode
		// Note that 'get with purge age' operation won't do the right thing if the object
		// was inserted using write and purge age was explicitly specified
		public V get(String id)
			{
				synchronized (this)
					{
						CacheItem<V> item = m_registry.get(id);
						if (item == null)
								return(null);
						m_ageHeap.remove(item);
						// Extends the lifetime by the item's own stored age, not by m_purgeAge.
						item.purgeTime = System.currentTimeMillis() + item.purgeAge;
						m_ageHeap.put(item, null);
						return(item.value);
					}
			}

		// Note that this method should not be used in registry mode
		// Note that 'get with purge age' operation won't do the right thing if the object
		// was inserted using write and purge age was explicitly specified
		public V get(String id, long purge_age)
			{
				synchronized (this)
					{
						CacheItem<V> item = m_registry.get(id);
						if (item == null)
								return(null);
						long curr_time = System.currentTimeMillis();
						// An idle item is reported as absent but left in place. A touch still
						// renews purgeTime with the stored age, not with purge_age.
						long _purge_age = purge_age > 0 ? purge_age : item.purgeAge;
						if (item.idleTime(curr_time) >= _purge_age)
								return(null);
						m_ageHeap.remove(item);
						item.purgeTime = curr_time + item.purgeAge;
						m_ageHeap.put(item, null);
						return(item.value);
					}
			}

		// Note that this method should be used with caution in cache mode - if the
		// object was inserted using store or get, the read may return null even if the
		// object previously existed in the cache (previous access may have timed out the
		// object) - e.g. read can be used for objects inserted using write
		public V read(String id)
			{
				synchronized (this)
					{
						CacheItem<V> item = m_registry.get(id);
						if (item == null)
								return(null);
						return(item.value);
					}
			}

		// Note that 'read with purge age' operation won't do the right thing if the object
		// was inserted using write and purge age was explicitly specified
		// Note that this method should be used with caution in cache mode - if the object
		// was inserted using store or get, the read may return null even if the object
		// previously existed in the cache (previous access may have timed out the object)
		// - e.g. read can be used for objects inserted using write
		public V read(String id, long purge_age)
			{
				synchronized (this)
					{
						CacheItem<V> item = m_registry.get(id);
						if (item == null)
								return(null);
						long curr_time = System.currentTimeMillis();
						long _purge_age = purge_age > 0 ? purge_age : item.purgeAge;
						if (item.idleTime(curr_time) >= _purge_age)
								return(null);
						return(item.value);
					}
			}

		// update_item false keeps the purgeTime of an existing ID. Only a new ID starts its age
		// from now.
		public V write(String id, V value)
			{ return(store(id, value, System.currentTimeMillis(), 0, false, true)); }

		public V write(String id, V value, boolean update_value)
			{
				return(store(id, value, System.currentTimeMillis(), 0, false,
						update_value));
			}

		public V write(String id, V value, long curr_time)
			{ return(store(id, value, curr_time, 0, false, true)); }

		public String getFirstID()
			{
				synchronized (this)
					{
						if (m_registry.size() == 0)
								return(null);
						else
								return(m_ageHeap.firstKey().id);
					}
			}

		public V removeFirstItem()
			{
				synchronized (this)
					{
						if (m_registry.size() == 0)
								return(null);
						else
							{
								CacheItem<V> item = m_ageHeap.firstKey();
								m_ageHeap.remove(item);
								m_registry.remove(item.id);
								return(item.value);
							}
					}
			}

		// Note that this method should be used with caution in cache mode - if the object
		// was inserted using store or get, the expired may return true even if the object
		// still exists in the cache (previous access may have has not timed out the
		// object yet) - e.g. expired can be used for objects inserted using write
		public boolean expired(String id)
			{
				synchronized (this)
					{
						CacheItem<V> item = m_registry.get(id);
						if (item == null)
								return(true);
						// Also true for an unknown ID.
						return(item.purgeTime <= System.currentTimeMillis());
					}
			}

		public long getIdleTime(String id)
			{
				synchronized (this)
					{
						CacheItem<V> item = m_registry.get(id);
						// -1 marks an unknown ID.
						if (item == null)
								return(-1);
						return(item.idleTime(System.currentTimeMillis()));
					}
			}

		public Map.Entry<String, V>[] getValues()
			{
				Map.Entry<String, V>[] values;
				synchronized (this)
					{
						int size = m_registry.size();
						// The entries are the live items. Their values reflect later updates, and
						// setValue throws.
						values = new Map.Entry[size];
						Iterator<CacheItem<V>> vi = m_registry.values().iterator();
						for (int i = 0; i < size; i++)
								values[i] = vi.next();
					}
				return(values);
			}

		public void clear()
			{
				synchronized (this)
					{
						// Does not notify the listener.
						m_registry.clear();
						m_ageHeap.clear();
					}
			}

		// Note this will not result in listener not being called even if the cleanup
		// cleans up all entries - if this is desired, use clear method instead and do
		// cleanup callbacks separately (if needed)
		public int cleanup(int max)
			{
				int size;
				ArrayList<CacheItem<V>> purged;
				int count;
				synchronized (this)
					{
						size = m_registry.size();
						// Zero or less allows every entry to be checked. Purging still stops at
						// the first item that has not expired.
						purged = purge((max > 0) ? max : size);
						// Counted from the size change, so removals are counted even when no
						// listener collected them.
						count = size - m_registry.size();
					}
				ObjectCacheListener<V> listener = m_listener;
				if ((listener != null) && (purged != null))
					{
						size = purged.size();
						for (int i = 0; i < size; i++)
							{
								CacheItem<V> item = purged.get(i);
								listener.purgedFromCache(item.id, item.value);
							}
					}
				return(count);
			}

		private ArrayList<CacheItem<V>> purge(int limit)
			{
				ArrayList<CacheItem<V>> purged = null;
				long curr_time = System.currentTimeMillis();
				int purge_size = m_registry.size();
				if (purge_size > limit)
						purge_size = limit;
				for (int i = 0; i < purge_size; i++)
					{
						CacheItem<V> item = m_ageHeap.firstKey();
						// Because of the heap order, every item after the first unexpired one is
						// also unexpired.
						if (item.purgeTime > curr_time)
								break;
						m_ageHeap.remove(item);
						m_registry.remove(item.id);
						// The list is built only for a listener. It is null when there is none or
						// when nothing expired.
						if (m_listener != null)
							{
								if (purged == null)
										purged = new ArrayList<CacheItem<V>>();
								purged.add(item);
							}
					}
				return(purged);
			}

		public Map getStatus(String prefix)
			{
				int size;
				int heap_size;
				int max_size;
				long purge_age;
				int purge_limit;
				int max_rsize;
				long max_rtime;
				// These values stay as -1 and "" when the cache is empty.
				long max_idle = -1;
				String max_idle_id = "";
				synchronized (this)
					{
						size = m_registry.size();
						heap_size = m_ageHeap.size();
						max_size = m_maxSize;
						purge_age = m_purgeAge;
						purge_limit = m_purgeLimit;
						max_rsize = m_maxRecordedSize;
						max_rtime = m_maxRecordedTime;
						if (heap_size > 0)
							{
								CacheItem<V> oldest = m_ageHeap.firstKey();
								max_idle = oldest.idleTime(System.currentTimeMillis());
								max_idle_id = oldest.id;
							}
					}
				HashMap map = new HashMap();
				if (prefix == null)
						prefix = "";
				map.put(prefix + "Size", Integer.toString(size));
				map.put(prefix + "HeapSize", Integer.toString(heap_size));
				map.put(prefix + "MaxSize", Integer.toString(max_size));
				map.put(prefix + "PurgeLimit", Integer.toString(purge_limit));
				map.put(prefix + "PurgeAge", Long.toString(purge_age));
				map.put(prefix + "MaxRecordedSize", Integer.toString(max_rsize));
				map.put(prefix + "MaxRecordedTime", new Date(max_rtime).toString());
				map.put(prefix + "MaxIdleAge", Long.toString(max_idle));
				map.put(prefix + "MaxIdleID", max_idle_id);
				return(map);
			}

		public String toString()
			{
				StringBuilder sb = new StringBuilder(256);
				// Do not use getStatus method since we want all statuses to be consistent
				synchronized (this)
					{
						sb.append("Size       = ").append(m_registry.size()).append("\n");
						sb.append("HeapSize   = ").append(m_ageHeap.size()).append("\n");
						sb.append("MaxSize    = ").append(m_maxSize).append("\n");
						sb.append("PurgeLimit = ").append(m_purgeLimit).append("\n");
						sb.append("PurgeAge   = ").append(m_purgeAge).append(" ms\n");
						sb.append("MaxRecordedSize = ").append(m_maxRecordedSize).append("\n");
						sb.append("MaxRecordedTime = ").append(new Date(m_maxRecordedTime))
								.append("\n");
						sb.append("Registry (ID => Item):\n").append(m_registry.toString());
					}
				return(sb.toString());
			}

		// Entry kept both in the registry by ID and in the age heap. purgeTime minus purgeAge is
		// the time of its last touch.
		private static final class CacheItem<V> implements Comparable, Map.Entry<String, V>, Serializable
			{
				String id;
				V value;
				long purgeAge;
				long purgeTime;

				public CacheItem(String id, V value, long purge_age, long purge_time)
					{
						this.id = id;
						this.value = value;
						purgeAge = purge_age;
						purgeTime = purge_time;
					}

				/**
				 * E.g. purgeAge 60000, purgeTime 161000 and curr_time 130000 give 29000 ms since
				 * the last touch.
				 */
				public long idleTime(long curr_time)
					{ return(curr_time - purgeTime + purgeAge); }

				/**
				 * The ID breaks ties, so two items with the same purgeTime remain distinct TreeMap
				 * keys.
				 */
				public int compareTo(Object obj)
					{
						CacheItem<V> item = (CacheItem<V>) obj;
						long item_ptime = item.purgeTime;
						if (purgeTime > item_ptime)
								return(1);
						else if (purgeTime < item_ptime)
								return(-1);
						else
								return(id.compareTo(item.id));
					}

				/**
				 * Matches compareTo so that heap removal finds the item. hashCode uses the ID
				 * only, which stays consistent with this.
				 */
				public boolean equals(Object obj)
					{
						if (!(obj instanceof CacheItem))
								return(false);
						CacheItem<V> item = (CacheItem<V>) obj;
						if (purgeTime != item.purgeTime)
								return(false);
						return(id.equals(item.id));
					}

				public String toString()
					{
						StringBuilder sb = new StringBuilder();
						sb.append(" ID=").append(id);
						sb.append(", PurgeAge=").append(purgeAge);
						sb.append(" ms, PurgeTime=").append(new Date(purgeTime));
						sb.append(", Value=").append(value).append('\n');
						return(sb.toString());
					}

				public String getKey()
					{ return(id); }

				public V getValue()
					{ return(value); }

				public V setValue(V value)
					{ throw new UnsupportedOperationException("Object is read-only"); }

				public int hashCode()
					{ return(id.hashCode()); }
			}
	}
