package com.misarel.safekb.log;

import android.util.Log;

public final class DebugLogger {
	public static void info(String tag, String message) {
		if (isLoggable(tag, Log.INFO)) {
			Log.i(tag, message);
		}
	}

	public static void error(String tag, String message) {
		if (isLoggable(tag, Log.ERROR)) {
			Log.e(tag, message);
		}
	}

	private static boolean isLoggable(String tag, int level) {
		// The tag and level are ignored; only the DEBUG flag decides. It is read on each call, as
		// SdkProperties loads on a background thread.
		return SdkProperties.getProperty("DEBUG", "").equalsIgnoreCase("true");
	}
}
