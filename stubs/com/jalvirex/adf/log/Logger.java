// Stand-in for the maker's app framework (not served by any registry): logs through android.util.Log.
package com.jalvirex.adf.log;

import android.util.Log;

public class Logger {
	public static void info(Class<?> tag, String message, Throwable throwable) {
		Log.i(tag.getSimpleName(), message, throwable);
	}
}
