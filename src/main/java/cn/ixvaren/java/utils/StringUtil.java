/*
 * Collects stateless string checks and formatters, plus two generators of negative ids. The
 * generators share process-wide atomic counters, so concurrent callers in one process never get
 * the same id.
 */
package cn.ixvaren.java.utils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * String helpers shared by the library and the app.
 */
public class StringUtil {

    /**
     * Matching is case-insensitive; the first character after "://" may not be a blank, '/', '$',
     * '.', '?' or '#'.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("^(https?|ftp)://[^\\s/$.?#][^\\s]*$", Pattern.CASE_INSENSITIVE);

    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    // Negative ids for local (not yet sent) records, so they never meet a server id; they count
    // down from minus the start time in seconds, so ids stay apart across restarts.
    private static final AtomicInteger MINUS_ID = new AtomicInteger(-(int) (System.currentTimeMillis() / 1000 % Integer.MAX_VALUE));
    private static final AtomicLong MINUS_LONG_ID = new AtomicLong(0);

    /**
     * True for null, "" and strings of blanks only.
     */
    public static boolean isEmpty(String str) {
        // The string is trimmed first, so "  " counts as empty, unlike OPStringUtil.isEmpty.
        return str == null || str.trim().length() == 0;
    }

    /**
     * True for an http, https or ftp URL.
     */
    public static boolean isUrl(String str) {
        return str != null && URL_PATTERN.matcher(str.trim()).matches();
    }

    /**
     * Trims blanks; null stays null.
     */
    public static String trim(String str) {
        return str == null ? null : str.trim();
    }

    /**
     * A negative int id, unique on this device.
     */
    public static int genMinusUniqueId() {
        // The first call gives the start value minus one: if started at second 1000, the ids run
        // -1001, -1002 and so on.
        return MINUS_ID.decrementAndGet();
    }

    /**
     * A negative long id, unique on this device: based on the current time.
     */
    public static long genMinusUniqueLongId() {
        long now = -System.currentTimeMillis();
        while (true) {
            long last = MINUS_LONG_ID.get();
            // Takes minus the current time, unless the last id is already at or below it; then it
            // steps one lower. With last -5000 and now -5000 the result is -5001; with now -6000
            // it is -6000. compareAndSet retries when another thread moved the counter in between,
            // so the ids only decrease.
            long next = now < last ? now : last - 1;
            if (MINUS_LONG_ID.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    /**
     * The count as text, "99+" above 99.
     */
    public static String genNewMsgCountStringMax99(int count) {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /**
     * Seconds as hh:mm:ss, e.g. 3725 gives "01:02:05".
     */
    public static String genTimeString(int seconds) {
        // Hours are not capped at two digits: 360000 gives "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * A byte count as a short size text: B, KB, MB or GB with one decimal above bytes.
     */
    public static String getFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // Each unit takes over at exactly 1024 of the one below: 1023 gives "1023B" and 1536
            // gives "1.5KB".
            return String.format(Locale.US, "%.1fKB", size / 1024f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / 1024f / 1024f);
        }
        return String.format(Locale.US, "%.1fGB", size / 1024f / 1024f / 1024f);
    }

    /**
     * Cuts the string to maxLength characters and appends "..." when it was longer.
     */
    public static String genEllipticalString(String str, int maxLength) {
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        // The result is maxLength + 3 characters long: ("abcdef", 3) gives "abc...".
        return str.substring(0, maxLength) + "...";
    }

    /**
     * MD5 of the string as upper-case hex (MD5Util.MD5).
     */
    public static String toMD5String(String str) {
        return MD5Util.MD5(str);
    }

    /**
     * True for an 11-digit mainland mobile number starting with 1.
     */
    public static boolean verifyPhoneNumber(String phone) {
        // Blanks around the number are ignored, but any other character, including '+' or a space
        // inside, makes the check fail.
        return phone != null && PHONE_PATTERN.matcher(phone.trim()).matches();
    }
}
