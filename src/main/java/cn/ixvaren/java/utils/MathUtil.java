/*
 * Truncated integer percentage of cur out of total: 1 of 3 gives 33.
 */
package cn.ixvaren.java.utils;

public class MathUtil {
	public static int getPercent(long cur, long total) {
		return (int) ((double) cur / total * 100.0);
	}
}
