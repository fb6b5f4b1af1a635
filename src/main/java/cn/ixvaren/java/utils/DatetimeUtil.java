/*
 * Formats timestamps for display and converts timestamps between precisions. Most methods first
 * pass their input through processTimeToJavaTime, which picks a unit from the number of decimal
 * digits, returns milliseconds, and treats zero as the current time. The results are then
 * formatted with default-locale SimpleDateFormat patterns, turned into a Chinese weekday label, or
 * turned into relative labels such as today, yesterday, hours ago or minutes ago.
 * processTimeToPhpTime does the same digit-count classification but returns seconds. isToday skips
 * normalization and expects milliseconds.
 */
package cn.ixvaren.java.utils;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatetimeUtil {

    /**
     * Date-only pattern, so two formatted strings are equal exactly when both instants fall on the
     * same calendar day in the default time zone; used by isToday.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * @param time
     * @param format 格式要求请参见 {@link SimpleDateFormat}类
     */
    public static String toTimeString(long time, String format) {
        // A new formatter is created per call with the caller's pattern; a 10-digit input such as
        // 1500000000 is read as seconds and multiplied to 1500000000000 ms before formatting.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());

        return formatter.format(processTimeToJavaTime(time));
    }

    public static String toTimeString(long time) {
        return toTimeString(time, "yyyy-MM-dd HH:mm");
    }

    public static String getDayOfWeek(long time) {
        return getDayOfWeek(new Date(processTimeToJavaTime(time)));
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
     * array, which starts with Sunday; the clamp keeps the index from going negative.
     */
    public static String getDayOfWeek(Date d) {
        String[] days = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六",};
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        int week_index = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (week_index < 0) {
            week_index = 0;
        }
        return days[week_index];
    }

    /**
     * Measures the difference from the end of today (23:59:59.999) rather than from now, so the
     * whole-day count is 0 for any earlier time today and 1 for yesterday. Example: yesterday at
     * 10:00 gives a difference of 14 h + 24 h = 38 h, which is 1 day, so the result is "昨天 10:00".
     * Anything 365 days or more back is shown as yyyy-MM-dd.
     */
    public static String convertDateTime(long dateTime, boolean yearFirst) {
        dateTime = processTimeToJavaTime(dateTime);
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 23);
        todayCalendar.set(Calendar.MINUTE, 59);
        todayCalendar.set(Calendar.SECOND, 59);
        todayCalendar.set(Calendar.MILLISECOND, 999);

        // 一天的毫秒数 ;86400000
        long OneDayMillis = 24 * 60 * 60 * 1000;
        // 一年的毫秒数:31536000000
        long OneYearMillis = 365 * OneDayMillis;
        long TodayEnd = todayCalendar.getTimeInMillis();
        // 计算两个时间的差值
        long diff = TodayEnd - dateTime;
        if (diff / OneYearMillis > 0) {// 超过一年,格式:年-月-日
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            return df.format(dateTime);
        }
        DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        if (diff / OneYearMillis > 0) {
            return dateFormat.format(dateTime);
        }
        // Integer division keeps only whole days; from 2 days back up to a year, the
        // month-day-time form is used.
        long day = diff / OneDayMillis;
        if (day == 1) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(dateTime);
        } else if (day == 0) {
            return "今天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(dateTime);
        } else {
            return dateFormat.format(dateTime);
        }
    }

    /**
     * Relative label measured from now. 365 days or more gives the full date and time; 1 to 364
     * days gives MM-dd HH:mm; less than a day gives "N小时前", then "N分钟前", else "刚刚". Example: a
     * difference of 2 h 5 min gives "2小时前" and 90 s gives "1分钟前". A future time makes every
     * quotient non-positive and ends at "刚刚".
     */
    public static String convertDateTime(long dateTime) {
        dateTime = processTimeToJavaTime(dateTime);

        // 一小时的毫秒数
        long OneHourMillis = 60 * 60 * 1000;
        // 一天的毫秒数 ;86400000
        long OneDayMillis = 24 * OneHourMillis;
        // 三十天的毫秒数:2592000000
        long OneMonthMillis = 30 * OneDayMillis;
        // 一年的毫秒数:31536000000
        long OneYearMillis = 365 * OneDayMillis;
        // 距离现在的时间差
        long diff = Calendar.getInstance().getTime().getTime() - dateTime;
        if (diff / OneYearMillis > 0) {// 超过一年,格式:年-月-日 时:分
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(dateTime);
        }
        DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        // Past the year check the difference is under a year, so each modulo step just strips the
        // part already tested and passes the rest on.
        long rest = diff % OneYearMillis;
        if (rest / OneMonthMillis > 0) {
            return dateFormat.format(dateTime);
        }
        rest = rest % OneMonthMillis;
        if (rest / OneDayMillis > 0) {
            return dateFormat.format(dateTime);
        }
        rest = rest % OneDayMillis;
        long hours = rest / OneHourMillis;
        if (hours > 0) {
            return hours + "小时前";
        }
        long minutes = rest % OneHourMillis / (60 * 1000);
        if (minutes > 0) {
            return minutes + "分钟前";
        }
        return "刚刚";
    }

    /**
     * Chooses the input's unit from the length of its decimal string, where a minus sign also
     * counts. 12–13 digits are returned unchanged as milliseconds, 9–10 are multiplied by 1000,
     * 15–16 are divided by 1000, and 6–7 are multiplied by 1,000,000. Any other length, such as 8,
     * 11 or 14, throws RuntimeException. Example: 1500000000 becomes 1500000000000.
     */
    public static long processTimeToJavaTime(long time) {
        if (time == 0) {
            return System.currentTimeMillis();
        }

        if (String.valueOf(time).length() == 7 || String.valueOf(time).length() == 6) {
            return time * 1000 * 1000;
        }
        //毫秒（13，或12位）
        else if (String.valueOf(time).length() == 13 || String.valueOf(time).length() == 12) {
            return time;
        }
        //秒（10，或9位）
        else if (String.valueOf(time).length() == 10 || String.valueOf(time).length() == 9) {
            return time * 1000;
        }
        //微秒（16位，或15位）
        else if (String.valueOf(time).length() == 16 || String.valueOf(time).length() == 15) {
            return time / 1000;
        } else {
            throw new RuntimeException("the value of the time(" + time + ") is error! please check the code.");
        }
    }

    /**
     * Same length classification as processTimeToJavaTime but returns seconds; zero gives the
     * current time in seconds and 1500000000000 gives 1500000000.
     */
    public static long processTimeToPhpTime(long time) {
        if (time == 0) {
            return System.currentTimeMillis() / 1000;
        }

        if (String.valueOf(time).length() == 7 || String.valueOf(time).length() == 6) {
            return time * 1000;
        }
        //毫秒（13，或12位）
        else if (String.valueOf(time).length() == 13 || String.valueOf(time).length() == 12) {
            return time / 1000;
        }
        //秒（10，或9位）
        else if (String.valueOf(time).length() == 10 || String.valueOf(time).length() == 9) {
            return time;
        }
        //微秒（16位，或15位）
        else if (String.valueOf(time).length() == 16 || String.valueOf(time).length() == 15) {
            return time / (1000 * 1000);
        } else {
            throw new RuntimeException("the value of the time(" + time + ") is error! please check the code.");
        }
    }

    /**
     * The argument is not normalized, so it must already be milliseconds; a seconds value would be
     * read as an instant close to the epoch and never match today.
     */
    public static boolean isToday(long timeMillis) {
        String today = dateFormat.format(new Date(System.currentTimeMillis()));
        String target = dateFormat.format(new Date(timeMillis));
        if (target.equals(today)) {
            return true;
        }
        return false;
    }
}
