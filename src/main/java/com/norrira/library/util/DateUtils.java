/*
 * Date helpers built on SimpleDateFormat in the default locale, with Constants.TIME_FORMAT as the
 * pattern for formatDate, nowString and parseDate.
 */
package com.norrira.library.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static Date now() {
        return new Date();
    }

    public static String nowString() {
        return formatDate(now());
    }

    public static String format(String pattern) {
        return formatNow(new SimpleDateFormat(pattern, Locale.getDefault()));
    }

    public static String formatNow(SimpleDateFormat format) {
        return format.format(now());
    }

    public static String formatDate(Date date) {
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat(Constants.TIME_FORMAT, Locale.getDefault()).format(date);
    }

    /**
     * Text that is not in TIME_FORMAT gives the epoch start.
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(Constants.TIME_FORMAT, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /**
     * Whole units from the given date to now, for example since(d, 1000) in seconds.
     */
    public static long since(Date date, long unitMs) {
        return between(now(), date, unitMs);
    }

    /**
     * Whole units from b to a.
     */
    public static long between(Date a, Date b, long unitMs) {
        // Integer division truncates toward zero: 2500 ms over 1000 gives 2, and -2500 ms gives
        // -2, so b after a yields a negative count.
        return (a.getTime() - b.getTime()) / unitMs;
    }

    public static boolean isBeforeToday(Date date) {
        // Midnight at the start of today in the default time zone; any date earlier than that is
        // before today.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return date.before(today.getTime());
    }
}
