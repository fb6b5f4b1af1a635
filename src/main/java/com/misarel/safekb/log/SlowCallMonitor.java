/*
 * A single static start time is shared, so start and stop calls must pair without nesting; both do
 * nothing below API 11.
 */
package com.misarel.safekb.log;

import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;

/**
 * 记录操作耗时，超过500ms时通过StrictMode报告
 */
public class SlowCallMonitor {
	private static long startTime = Long.MAX_VALUE;

	public static void start() {
		if (Build.VERSION.SDK_INT < 11)
			return;
		startTime = SystemClock.elapsedRealtime();
	}

	public static void stop() {
		if (Build.VERSION.SDK_INT < 11)
			return;
		startTime = SystemClock.elapsedRealtime() - startTime;
		if (startTime > 500) {
			StrictMode.noteSlowCall("Slow action, time=" + startTime);
		}
		// Resetting to Long.MAX_VALUE makes a stop without a start give a negative time, which is
		// never reported.
		startTime = Long.MAX_VALUE;
	}
}
