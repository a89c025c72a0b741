/*
 * Static helpers that format and parse dates, shift dates by calendar fields and derive period
 * starts. The period methods all build on getToday, so their results fall at midnight.
 * Calendar.getInstance makes every calculation use the default time zone.
 */
package kd.imc.irew.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具，日期文本格式为 yyyy-MM-dd
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static String format(Date date) {
        // A new formatter is made on each call, because SimpleDateFormat instances are not
        // thread-safe.
        return date == null ? null : new SimpleDateFormat(YYYY_MM_DD).format(date);
    }

    /**
     * 解析 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss，无法解析时为null
     */
    public static Date stringToDate(String text) {
        if (text == null) {
            return null;
        }
        // The trimmed length picks the pattern: a 10-character text uses the date-only form and
        // any longer text the date-time form. A date-time text without seconds therefore fails to
        // parse and returns null.
        String pattern = text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : YYYY_MM_DD;
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 去掉时分秒毫秒
     */
    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DATE, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * Calendar.add carries into larger fields and clamps the day, so adding one month to a month's
     * 31st lands on the last day of the next month.
     */
    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    public static Date getToday() {
        return trunc(new Date());
    }

    public static Date getTomorrow() {
        return addDay(getToday(), 1);
    }

    /**
     * 本周一零点
     */
    public static Date getThisWeek() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getToday());
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. (d+5)%7 gives 0 on Monday (2), 5
        // on Saturday (7) and 6 on Sunday (1), so a Sunday steps back six days.
        int offset = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        cal.add(Calendar.DATE, -offset);
        return cal.getTime();
    }

    public static Date getFirstDateOfMonth() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getToday());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    public static Date getFirstDateOfQuarter() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getFirstDateOfMonth());
        // Months count from 0, so the integer division snaps the month to 0, 3, 6 or 9; August (7)
        // becomes July (6).
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
        return cal.getTime();
    }

    public static Date getFirstDateOfYear() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getFirstDateOfMonth());
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        return cal.getTime();
    }
}
