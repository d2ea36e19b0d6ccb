/*
 * A two-tier cache: a strong map in access order holds at most capacity values, and a weak map
 * keeps a WeakReference for every key put. A value evicted from the strong map can still be
 * returned while something else keeps it reachable. Collected references arrive on mQueue, and put
 * and get clear them out first.
 */
package com.belvalor.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> implements Cache<K, V> {

	private final HashMap<K, V> mLruMap;
	private final HashMap<K, Entry<K, V>> mWeakMap = new HashMap<K, Entry<K, V>>();
	private ReferenceQueue<V> mQueue = new ReferenceQueue<V>();

	private static class Entry<K, V> extends WeakReference<V> {
		K mKey;

		public Entry(K key, V value, ReferenceQueue<V> q) {
			super(value, q);
			mKey = key;
		}
	}

	public LruCache(final int capacity) {
		// With access order set to true, reads move a key to the newest position, so eviction
		// removes the least recently used key. With capacity 2, the sequence put a, put b, get a,
		// put c evicts b.
		mLruMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	private void cleanUpWeakMap() {
		// The queue only receives entries whose values the garbage collector has cleared; their
		// keys are removed here so that mWeakMap does not grow without limit.
		Entry<K, V> entry = (Entry<K, V>) mQueue.poll();
		while (entry != null) {
			mWeakMap.remove(entry.mKey);
			entry = (Entry<K, V>) mQueue.poll();
		}
	}

	@Override
	public V remove(K key) {
		mWeakMap.remove(key);
		return mLruMap.remove(key);
	}

	public synchronized void put(K key, V value) {
		cleanUpWeakMap();
		mLruMap.put(key, value);
		mWeakMap.put(key, new Entry<K, V>(key, value, mQueue));
	}

	public synchronized V get(K key) {
		cleanUpWeakMap();
		V result = mLruMap.get(key);
		if (result == null) {
			Entry<K, V> entry = mWeakMap.get(key);
			// The entry may still be present while its value is already collected and not yet
			// polled, in which case this returns null.
			result = (entry == null) ? null : entry.get();
		}
		return result;
	}

	public synchronized void clear() {
		mLruMap.clear();
		mWeakMap.clear();
		// Toss the old reference queue and its used up references
		mQueue = new ReferenceQueue<V>();
	}

	/**
	 * This calls get, so a check on a key also makes that key most recently used.
	 */
	public boolean isCached(K key) {
		return get(key) != null;
	}
}
