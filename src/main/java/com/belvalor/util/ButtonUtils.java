/*
 * Click debouncing shared by every caller through one static timestamp, which is updated on each
 * call whether or not that call is rejected.
 */
package com.belvalor.util;

/**
 * 防止按钮连续点击
 */
public class ButtonUtils {

	private static final long INTERVAL = 800;
	private static long lastClickTime;

	/**
	 * 距上次调用不足 800ms 时返回 true
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long delta = time - lastClickTime;
		lastClickTime = time;
		// Because lastClickTime starts at 0, the first call returns false, and a negative delta
		// (clock set back) counts as a fresh click.
		return delta >= 0 && delta < INTERVAL;
	}
}
