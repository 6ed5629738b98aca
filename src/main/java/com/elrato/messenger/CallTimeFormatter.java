/*
 * Static helpers that turn epoch milliseconds and durations into display strings. Durations and
 * the two fixed patterns use Locale.US, so their digits stay ASCII in any device locale. The
 * medium date follows the default locale, and the time of day follows the device's clock setting.
 */
package com.elrato.messenger;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns times (epoch milliseconds) and durations (milliseconds) into display text.
 */
public class CallTimeFormatter {

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long durationMillis) {
        // Integer division drops leftover milliseconds, so 3725999 ms gives 3725 s.
        long seconds = durationMillis / 1000;
        if (seconds >= 3600) {
            // 3725 s splits into 1, 2 and 5 and prints "1:02:05". Hours are not padded and not
            // capped at 24.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        // Below an hour, minutes run 0..59, so 125 s prints "02:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Time of day in the device's 12/24-hour setting.
     */
    public static String formatTime(long time, Context context) {
        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(time));
    }

    public static String formatDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(time));
    }

    /**
     * "Today", "Yesterday", or the date.
     */
    public static String getFormattedDate(Context context, long time) {
        // The second test catches yesterday: if moving the time one day forward lands on today, it
        // was yesterday. For example, 23:00 yesterday plus 24 h is 23:00 today. Anything older
        // falls through to the medium date.
        if (DateUtils.isToday(time)) {
            return context.getResources().getString(R.string.pm_today);
        } else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            return context.getResources().getString(R.string.pm_yesterday);
        }
        return formatDate(time);
    }

    /**
     * "dd/MM/yyyy/HH/mm": the first three fields name the day.
     */
    public static String format(long time) {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe.
        // Fields are in the default time zone.
        return new SimpleDateFormat("dd/MM/yyyy/HH/mm", Locale.US).format(new Date(time));
    }

    /**
     * The current time for file names, "yyyyMMdd_HHmmss".
     */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
