/*
 * Memory bitmap cache: the package's LruCache with String keys and Bitmap values.
 */
package com.belvalor.util;

import android.graphics.Bitmap;

/**
 * 内存位图缓存
 */
public class BitmapCache extends LruCache<String, Bitmap> {

	public BitmapCache(int capacity) {
		super(capacity);
	}
}
