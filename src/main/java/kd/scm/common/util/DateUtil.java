/*
 * Parses, formats and shifts dates with Calendar and SimpleDateFormat. Day start and day end share
 * one helper that overwrites the time fields, and the string variants format those results with
 * the "yyyy-MM-dd HH:mm:ss" pattern.
 */
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。
 */
public class DateUtil {

    private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * 加减月份（负数为向前）。
     */
    public static Date addMonth(Date date, int months) {
        // Uses the default time zone and locale. Adding months clamps the day, so day 31 plus one
        // month lands on the last day of a shorter month.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    /**
     * 按格式解析；格式为空时依次尝试 "yyyy-MM-dd HH:mm:ss"、"yyyy-MM-dd"。解析不了为 null。
     */
    public static Date string2date(String text, String pattern) {
        if (text == null) {
            return null;
        }
        // A given pattern is the only one tried. A null pattern tries date-time first and then
        // date-only.
        for (String p : pattern == null ? new String[] {DATETIME, "yyyy-MM-dd"} : new String[] {pattern}) {
            try {
                // parse needs a match from the start of the text but may leave trailing text
                // unread. A date-only text fails the date-time pattern and is then parsed by the
                // date-only one.
                return new SimpleDateFormat(p).parse(text.trim());
            } catch (ParseException e) {
                // 换下一个格式
            }
        }
        return null;
    }

    public static String date2str(Date date, String pattern) {
        // A null date gives null. A new formatter is built on each call.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 当天零点。
     */
    public static Date formatStartDate(Date date) {
        return dayTime(date, 0, 0, 0, 0);
    }

    /**
     * 当天 23:59:59。
     */
    public static Date formatEndDate(Date date) {
        // Milliseconds are set to 999, so the result is the last instant of the day.
        return dayTime(date, 23, 59, 59, 999);
    }

    /**
     * 当天零点的文本 "yyyy-MM-dd 00:00:00"。
     */
    public static String getFormatStartDate(Date date) {
        return date2str(formatStartDate(date), DATETIME);
    }

    /**
     * 当天 23:59:59 的文本。
     */
    public static String getFormatEndDate(Date date) {
        return date2str(formatEndDate(date), DATETIME);
    }

    /**
     * 若干月前的同一时刻，文本 "yyyy-MM-dd HH:mm:ss"。
     */
    public static String getPreviousSomeMonthStingDate(Date date, int months) {
        // A positive count moves backward. For example, 3 means three months earlier at the same
        // time of day.
        return date2str(addMonth(date, -months), DATETIME);
    }

    /**
     * A null date gives null, so the start, end and string variants all pass null through.
     */
    private static Date dayTime(Date date, int hour, int minute, int second, int milli) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // HOUR_OF_DAY is the 24-hour field, so 23 means 11 pm.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, milli);
        return cal.getTime();
    }
}
