/*
 * Reads and writes strings in the private preferences file "dlna". A missing key reads as an empty
 * string, and each write is applied asynchronously.
 */
package com.pelvalix.mirror.dlna.util;

import android.content.Context;

public class SpUtil {

	private static final String NAME = "dlna";

	public static String getString(Context context, String key) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void putString(Context context, String key, String value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
