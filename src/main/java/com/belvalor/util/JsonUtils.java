/*
 * Null-tolerant readers for JSONObject fields. Each getter returns a default (empty string, 0 or
 * false) when the key is empty, the object is null, the key is absent, or the JSON call throws, as
 * it does for a value of the wrong type.
 */
package com.belvalor.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	
	public static String getString(JSONObject obj, String key) {
		String value = "";
		try {
			if (!TextUtils.isEmpty(key) && obj != null) {
				if (obj.has(key)) {
					value = obj.getString(key);
				}
				if (value == null) {
					value = "";
				}
			}
		} catch (JSONException e) {
		}
		return value;
	}

	public static int getInt(JSONObject obj, String key) {
		int value = 0;
		try {
			if (!TextUtils.isEmpty(key) && obj != null) {
				if (obj.has(key)) {
					// org.json coerces numeric strings, so "12" yields 12, while "abc" throws and
					// leaves 0.
					value = obj.getInt(key);
				}
			}
		} catch (JSONException e) {
		}
		return value;
	}

	public static double getDouble(JSONObject obj, String key) {
		double value = 0;
		try {
			if (!TextUtils.isEmpty(key) && obj != null) {
				if (obj.has(key)) {
					value = obj.getDouble(key);
				}
			}
		} catch (JSONException e) {
		}
		return value;
	}

	public static long getLong(JSONObject obj, String key) {
		long value = 0;
		try {
			if (!TextUtils.isEmpty(key) && obj != null) {
				if (obj.has(key)) {
					value = obj.getLong(key);
				}
			}
		} catch (JSONException e) {
		}
		return value;
	}

	public static boolean getBoolean(JSONObject obj, String key) {
		boolean value = false;
		try {
			if (!TextUtils.isEmpty(key) && obj != null) {
				if (obj.has(key)) {
					// getBoolean also accepts the strings "true" and "false" in any case; any
					// other value throws and leaves false.
					value = obj.getBoolean(key);
				}
			}
		} catch (JSONException e) {
		}
		return value;
	}

}
