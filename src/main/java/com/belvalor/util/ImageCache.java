/*
 * Two-level bitmap cache keyed by URL: a memory BitmapCache always, plus a DiskLruCache under an
 * external-storage directory only when the SD card is available. Writes go to both levels. Reads
 * try memory and then disk, promoting small disk hits into memory, and each disk operation is
 * skipped when the disk cache is absent.
 */
package com.belvalor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

public class ImageCache implements Cache<String, Bitmap> {
	private static final int MAX_BYTE_SIZE = 50 * 1024 * 1024;

	private BitmapCache bitmapCache;
	private DiskLruCache diskLruCache;
	private String path = Environment.getExternalStorageDirectory()
			+ File.separator + "xiangLa_cache" + File.separator;

	public ImageCache(Context context) {
		bitmapCache = BitmapCacheFactory.createInstance(context);
		if (FileDiskAllocationChecker.checkSdCardAvailable()) {
			long availableSize = FileDiskAllocationChecker
					.getSDCardAvailableStore();// 得到Sdcard可用空间
			// The disk cache gets 50 MiB when more than that is free, otherwise 15 MiB.
			diskLruCache = DiskLruCache.openCache(context, new File(path),
					(availableSize > MAX_BYTE_SIZE) ? MAX_BYTE_SIZE : 15 * 1024 * 1024);
			System.err.println("disk lur cache created..." + diskLruCache);
		} else {
			System.err.println("sdcard is not available");
		}
	}

	public void put(String key, Bitmap element) {
		put(key, element, false);
	}

	public void put2Memory(String key, Bitmap element) {
		bitmapCache.put(key, element);
	}

	public void put2Local(String key, Bitmap element) {
		if (null != diskLruCache)
			diskLruCache.put(key, element);
	}

	public void put(String key, Bitmap element, boolean persistent) {
		bitmapCache.put(key, element);
		// The persistent flag is passed inverted to the disk cache.
		if (null != diskLruCache)
			diskLruCache.put(key, element, !persistent);
	}

	public boolean isDiskCacheAvailable() {
		return this.diskLruCache != null;
	}

	public Bitmap get(String key) {
		Bitmap cache = bitmapCache.get(key);
		if (cache == null && diskLruCache != null) {
			Bitmap bitmap;
			try {
				bitmap = diskLruCache.get(key);
				// Disk reads that throw or yield an unusable bitmap leave the result null.
				if (ImageUtils.bitmapAvailable(bitmap)) {
					cache = bitmap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// only small files are promoted to the memory cache
			if (null != cache && diskLruCache.getFileLength(key) < 500 * 1024)
				bitmapCache.put(key, cache);
		}
		return cache;
	}

	public void clear() {
		bitmapCache.clear();
		if (null != diskLruCache)
			diskLruCache.clear();
	}

	public boolean isCached(String url) {
		return bitmapCache.isCached(url)
				|| (diskLruCache != null && diskLruCache.isCached(url));
	}

	public void clearLocal() {
		if (null != diskLruCache)
			diskLruCache.clear();
	}

	public void clearMemory() {
		bitmapCache.clear();
	}

	public Bitmap remove(String key) {
		Bitmap bitmap = bitmapCache.remove(key);
		if (null != diskLruCache)
			diskLruCache.remove(key);
		else {
			String persistentFilePath = DiskLruCache.createFilePath(new File(
					path), key, false);
			File persistentFile = new File(persistentFilePath);
			if (persistentFile.exists()) {
				persistentFile.delete();
			}
		}
		return bitmap;
	}

	public String getLocalPath(String key, boolean persistent) {
		// Dereferences the disk cache directly, so callers must first see isDiskCacheAvailable()
		// return true.
		return diskLruCache.getFilePath(key, !persistent);
	}
}
