/*
 * Sends info and error messages to DebugLogger under the fixed tag SafeKB.
 */
package com.misarel.safekb.log;

public final class SafeKBLog {
	public static void info(String text) {
		DebugLogger.info("SafeKB", text);
	}

	public static void error(String text, Throwable throwable) {
		DebugLogger.error("SafeKB", text);
	}
}
