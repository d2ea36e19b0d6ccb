/*
 * Stores bitmaps as files in one directory, each named by its prefix plus the MD5 hex of the key.
 * Only evictable files are tracked, in an access-ordered map of path to byte size. put writes the
 * file and then trims the map, get touches the entry so it moves to the recent end, and deleteFile
 * keeps the map and the running total in step. The methods that touch the map or the total are
 * synchronized on the instance, so both change together.
 */
package com.belvalor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SD 卡上的位图缓存。每个 key 一个文件（名为 key 的 MD5）：
 * 可回收的文件以 "cache_" 开头，总大小超过上限时按最久未用删除；
 * 常驻的文件以 "persist_" 开头，不参与回收，只在 remove/clear 时删除。
 */
public class DiskLruCache {
	private static final String CACHE_PREFIX = "cache_";
	private static final String PERSIST_PREFIX = "persist_";

	private final File mCacheDir;
	private final long mMaxCacheByteSize;
	/**
	 * Sum of the tracked cache_ file sizes only; persist_ files never count toward the limit.
	 */
	private long mCacheByteSize = 0;
	// 可回收文件：路径 → 大小，按访问顺序
	private final Map<String, Long> mLinkedHashMap = new LinkedHashMap<String, Long>(32, 0.75f, true);

	/**
	 * Rebuilds the index from disk. Sorting oldest-modified first makes insertion order stand in
	 * for least-recent use, so the first trim removes the oldest files. Subdirectories and
	 * persist_ files are skipped.
	 */
	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxCacheByteSize = maxByteSize;
		// 已有的可回收文件按修改时间登记
		File[] files = cacheDir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Long.compare avoids the overflow that subtracting two timestamps and casting
					// to int could cause.
					return Long.compare(f1.lastModified(), f2.lastModified());
				}
			});
			for (File file : files) {
				if (file.isFile() && file.getName().startsWith(CACHE_PREFIX)) {
					mLinkedHashMap.put(file.getAbsolutePath(), file.length());
					mCacheByteSize += file.length();
				}
			}
		}
	}

	/**
	 * 打开缓存目录；目录不可用时返回 null
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		// mkdirs can fail without throwing; the isDirectory/canWrite check after it catches that
		// case and yields null, so callers must check for null.
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		if (cacheDir.isDirectory() && cacheDir.canWrite())
			return new DiskLruCache(cacheDir, maxByteSize);
		return null;
	}

	/**
	 * The short form always stores the bitmap as evictable.
	 */
	public void put(String key, Bitmap data) {
		put(key, data, true);
	}

	public synchronized void put(String key, Bitmap data, boolean evictable) {
		// A null key or a null or recycled bitmap is ignored without error.
		if (key == null || !ImageUtils.bitmapAvailable(data))
			return;
		// 同一 key 只保留一份
		deleteFile(getFilePath(key, !evictable));
		// A file already at this path is overwritten by the FileOutputStream in writeBitmap.
		String path = getFilePath(key, evictable);
		File file = new File(path);
		if (!writeBitmap(data, file)) {
			file.delete();
			return;
		}
		if (evictable) {
			// Re-putting a key replaces its recorded size: with an old 40 KB file and a new 50 KB
			// one, a 100 KB total becomes 110 KB.
			Long old = mLinkedHashMap.put(path, file.length());
			if (old != null)
				mCacheByteSize -= old;
			mCacheByteSize += file.length();
			// Trimming runs after the accounting, so the new file is already the most recent entry
			// and is the last one removed.
			flushCache();
		}
	}

	public synchronized Bitmap get(String key) {
		// The evictable copy is looked up first; for a persist_ path the map lookup below finds
		// nothing and changes no order.
		String path = findFilePath(key);
		if (path == null)
			return null;
		mLinkedHashMap.get(path);// 更新访问顺序
		// BitmapFactory.decodeFile returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 缓存文件大小，不存在时为 0
	 */
	public synchronized long getFileLength(String key) {
		String path = findFilePath(key);
		return path == null ? 0 : new File(path).length();
	}

	public synchronized boolean isCached(String key) {
		return findFilePath(key) != null;
	}

	public synchronized void remove(String key) {
		// Both variants are deleted, and deleteFile lowers the total only for the tracked cache_
		// one.
		deleteFile(getFilePath(key, true));
		deleteFile(getFilePath(key, false));
	}

	/**
	 * 删除全部缓存文件
	 */
	public synchronized void clear() {
		// Only prefixed files are deleted; any other files in the directory stay.
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				if (name.startsWith(CACHE_PREFIX) || name.startsWith(PERSIST_PREFIX))
					file.delete();
			}
		}
		mLinkedHashMap.clear();
		mCacheByteSize = 0;
	}

	/**
	 * Static, so paths can be built without an open cache; directory /x with an evictable key
	 * gives "/x/cache_" followed by 32 hex digits.
	 */
	public static String createFilePath(File cacheDir, String key, boolean evictable) {
		return cacheDir.getAbsolutePath() + File.separator
				+ (evictable ? CACHE_PREFIX : PERSIST_PREFIX) + md5(key);
	}

	public String getFilePath(String key, boolean evictable) {
		return createFilePath(mCacheDir, key, evictable);
	}

	private String findFilePath(String key) {
		String path = getFilePath(key, true);
		if (new File(path).exists())
			return path;
		path = getFilePath(key, false);
		if (new File(path).exists())
			return path;
		return null;
	}

	private void deleteFile(String path) {
		// For an untracked path (a persist_ file, or a key never put) only the file is deleted and
		// the total stays unchanged.
		Long size = mLinkedHashMap.remove(path);
		if (size != null)
			mCacheByteSize -= size;
		new File(path).delete();
	}

	// 超过上限时删除最久未用的可回收文件（至少保留最新的一个）
	private void flushCache() {
		Iterator<Map.Entry<String, Long>> it = mLinkedHashMap.entrySet().iterator();
		// The size() > 1 guard keeps the newest entry even when it alone exceeds the limit. With a
		// limit of 100 and entries of 60 then 70 (total 130), the 60 entry is deleted and the loop
		// stops at 70.
		while (mCacheByteSize > mMaxCacheByteSize && mLinkedHashMap.size() > 1 && it.hasNext()) {
			Map.Entry<String, Long> eldest = it.next();
			new File(eldest.getKey()).delete();
			mCacheByteSize -= eldest.getValue();
			// Removing through the iterator walks the map eldest first without a
			// ConcurrentModificationException.
			it.remove();
		}
	}

	private static boolean writeBitmap(Bitmap bitmap, File file) {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			// Bitmaps with alpha go to lossless PNG, where the quality value is ignored; the rest
			// go to JPEG at quality 90, since JPEG keeps no alpha. get decodes either format.
			if (bitmap.hasAlpha())
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static String md5(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff maps the signed byte to 0..255, so -1 prints as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Without MD5 the file name falls back to the key's decimal hashCode.
			return String.valueOf(key.hashCode());
		}
	}
}
