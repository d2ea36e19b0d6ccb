/*
 * Static helpers that round yuan amounts to two decimals, multiply doubles through BigDecimal,
 * read int and String preferences, and write int preferences.
 */
package com.belvalor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额格式化、精确乘法与配置读写（配置文件与 MyApplication.getSpres() 相同："wechatpay"）
 */
public class Utils {

	private static final String PREFS_NAME = "wechatpay";

	/**
	 * 元金额保留两位小数（四舍五入），例如 12.5 → "12.50"；货币符号与单位由调用方添加
	 */
	public static String convertDoubleToAmount(double amount) {
		// Double.toString gives the shortest decimal first, so 2.675 becomes "2.68"; new
		// BigDecimal(2.675) would be 2.67499… and round down to 2.67.
		return new BigDecimal(Double.toString(amount)).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * 精确乘法
	 */
	public static double mul(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		// For example, 0.1 × 3 gives 0.3 rather than 0.30000000000000004; the final doubleValue
		// can still round long results.
		return b1.multiply(b2).doubleValue();
	}

	public static int getSharedPreferences(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	public static String getSharedPreferences(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static void sharedPreferences(Context context, String key, int value) {
		// commit writes synchronously and blocks the calling thread until the write is done.
		getPrefs(context).edit().putInt(key, value).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
