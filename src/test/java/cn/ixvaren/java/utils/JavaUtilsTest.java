/*
 * Calls the app's static helpers with fixed or clock-based inputs and checks the expected strings
 * and numbers: timestamps brought to one unit, relative and absolute time labels, MD5 hex digests,
 * joining, whole percentages, and reflective field, inner-class and method access. The tests share
 * no state.
 */
package cn.ixvaren.java.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Test;

/** The java utilities as the app's callers use them. */
public class JavaUtilsTest {

    @Test
    public void timesOfEveryUnitBecomeMillisAndSeconds() {
        // 1700000000 has 10 digits as seconds. Times 1000 it has 13 digits as milliseconds, and
        // times 1000000 it has 16 as microseconds. All three must come back as the same
        // millisecond value.
        long seconds = 1700000000L;
        assertEquals(seconds * 1000, DatetimeUtil.processTimeToJavaTime(seconds));
        assertEquals(seconds * 1000, DatetimeUtil.processTimeToJavaTime(seconds * 1000));
        assertEquals(seconds * 1000, DatetimeUtil.processTimeToJavaTime(seconds * 1000 * 1000));
        assertEquals(seconds, DatetimeUtil.processTimeToPhpTime(seconds * 1000));
        assertEquals(seconds, DatetimeUtil.processTimeToPhpTime(seconds));
        try {
            DatetimeUtil.processTimeToJavaTime(12345678901L); // 11 digits: no unit
            fail();
        } catch (RuntimeException expected) {
        }
        // SimpleDateFormat.format takes milliseconds, hence the factor of 1000, while toTimeString
        // is given the bare seconds.
        String formatted = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(seconds * 1000);
        assertEquals(formatted, DatetimeUtil.toTimeString(seconds));
    }

    @Test
    public void relativeTimesAsTheListsShowThem() {
        long now = System.currentTimeMillis();
        assertEquals("刚刚", DatetimeUtil.convertDateTime(now));
        assertEquals("5分钟前", DatetimeUtil.convertDateTime(now - 5 * 60 * 1000 - 1000));
        assertEquals("3小时前", DatetimeUtil.convertDateTime(now - 3 * 3600 * 1000 - 1000));
        // The 400L makes the product long: with int operands, 400 * 24 * 3600 * 1000 =
        // 34,560,000,000 would overflow. Over a year back, the label must be the full date and
        // minute.
        long old = now - 400L * 24 * 3600 * 1000;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(old),
                DatetimeUtil.convertDateTime(old));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Only hour and minute are set, so seconds and milliseconds keep their current values.
        yesterday.set(Calendar.HOUR_OF_DAY, 9);
        yesterday.set(Calendar.MINUTE, 30);
        assertEquals("昨天 09:30", DatetimeUtil.convertDateTime(yesterday.getTimeInMillis(), true));
        assertTrue(DatetimeUtil.isToday(now));
        assertEquals("星期日", DatetimeUtil.getDayOfWeek(new java.util.GregorianCalendar(2023, Calendar.NOVEMBER, 12).getTime()));
    }

    @Test
    public void md5HexDigests() {
        // These are the digests of "abc". MD5 gives upper-case hex and the other two give lower
        // case. A null input gives null rather than an exception.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5Util.MD5("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.MD52LoweerCase("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.md5("abc"));
        assertNull(MD5Util.MD5(null));
    }

    @Test
    public void joiningPercentAndReflection() throws Exception {
        assertEquals("1,2,3", CollectionUtil.separateToString(Arrays.asList(1, 2, 3)));
        assertEquals("a|b", CollectionUtil.separateToString(Arrays.asList("A", "B"), s -> s.toLowerCase(), "|"));
        assertEquals("", ArrayUtil.separateToString(new String[0]));
        assertEquals("2,4", ArrayUtil.separateToString(new Integer[] {1, 2}, i -> i * 2));
        // 1 of 3 must come out as the whole number 33, and 5 of 5 as exactly 100.
        assertEquals(33, MathUtil.getPercent(1, 3));
        assertEquals(100, MathUtil.getPercent(5, 5));

        assertEquals("zylib_sp", ReflectUtil.getFieldValue(cn.ixvaren.global.Constans.class, "SHARED_PREFERENCE_NAME"));
        Class<?> keys = ReflectUtil.getInnerClass(cn.ixvaren.global.Constans.class, "IntentExtraKey");
        assertEquals("url", ReflectUtil.getFieldValue(keys, "URL"));
        assertNull(ReflectUtil.getInnerClass(cn.ixvaren.global.Constans.class, "Missing"));
        // Null types and arguments call the no-argument length(). For substring, the primitive
        // int.class types pick substring(int, int), and the boxed 1 and 2 give "b".
        assertEquals(3, ReflectUtil.callMethod("abc", "length", null, null));
        assertEquals("b", ReflectUtil.callMethod((Object) "abc", "substring", new Class<?>[] {int.class, int.class}, new Object[] {1, 2}));
    }
}
