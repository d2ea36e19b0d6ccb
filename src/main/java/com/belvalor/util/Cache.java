package com.belvalor.util;

/**
 * Key-value cache contract that ImageCache implements with String keys and Bitmap values.
 */
public interface Cache<K, V> {
	/**
	 * Add an element to the cache.
	 */
	public void put(K key, V element);
	/**
	 * @return The element for a key or null if no mapping exists.
	 */
	public V get(K key);
	/**
	 * Check if an element is cached.
	 * @return True if an element is cached for this key, false otherwise.
	 */
	public boolean isCached(K key);
	/**
	 * Remove the element for a key.
	 */
	public V remove(K key);

	/**
	 * Remove all elements from the cache.
	 */
	public void clear();
}
