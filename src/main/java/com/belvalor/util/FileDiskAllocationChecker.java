/*
 * External-storage checks: whether storage is mounted, and how many bytes are free on it.
 */
package com.belvalor.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * SD 卡状态与可用空间
 */
public class FileDiskAllocationChecker {

	public static boolean checkSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD 卡可用字节数，取不到时为 0
	 */
	public static long getSDCardAvailableStore() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			return stat.getAvailableBytes();
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}
}
