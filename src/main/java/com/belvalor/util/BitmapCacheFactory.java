/*
 * Sizes a BitmapCache from device memory, using total RAM from /proc/meminfo or, if that read
 * fails, available memory from ActivityManager, then clamps the size to the range 5 to 20.
 */
package com.belvalor.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BitmapCacheFactory {

	public static BitmapCache createInstance(Context context) {
		// Each full 100,000,000 bytes adds 4: 1 GiB gives 10 * 4 = 40, clamped to 20, and 256 MiB
		// gives 2 * 4 = 8; the fallback adds 1 before multiplying.
		int iCacheSize = (int) ((MemeryUtil.getTotalMemory() > 0) ? (MemeryUtil
				.getTotalMemory() / 100000000) * 4 : (MemeryUtil
				.getAvailMemory(context) / 100000000 + 1) * 4);
		if (iCacheSize > 20) {
			iCacheSize = 20;
		} else if (iCacheSize < 5) {
			iCacheSize = 5;
		}
		return new BitmapCache(iCacheSize);
	}

	public static class MemeryUtil {

		private static long mTotalMemery = -1;

		/**
		 * 
		 * @remark 从/proc/meminfo读取设备总内存大小（字节），读取失败时返回-1
		 */
		public static long getTotalMemory() {
			// Computed once; a failed read leaves -1, so later calls try again.
			if (mTotalMemery < 0) {
				try (FileInputStream fin = new FileInputStream("/proc/meminfo")) {
					Properties prop = new Properties();
					prop.load(fin);
					String totalMemStr = (String) prop.get("MemTotal");
					// Properties splits each meminfo line at its colon, leaving a value such as
					// "2048000 kB" to trim down to a kilobyte count.
					totalMemStr = totalMemStr.replace("kB", "").trim();
					mTotalMemery = (Integer.parseInt(totalMemStr)) * 1024L;

				} catch (IOException e) {
				}
			}

			return mTotalMemery;
		}

		public static long getAvailMemory(Context context) {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			return mi.availMem;
		}
	}
}
