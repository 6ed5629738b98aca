/*
 * Formats a millisecond time as a date string, with a yyyy-MM-dd default, and applies it to a
 * file's last-modified time. The formatter uses the default time zone and a fixed locale.
 */
package com.elrato.messenger.multiimageselector.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String formatDate(long time) {
        return formatDateWithPattern(time, "yyyy-MM-dd");
    }

    /**
     * A new formatter is built on each call, because SimpleDateFormat instances are not
     * thread-safe.
     */
    public static String formatDateWithPattern(long time, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.CHINA);
        return dateFormat.format(new Date(time));
    }

    public static String getFileDate(String path) {
        File file = new File(path);
        if (file.exists()) {
            // lastModified is in milliseconds since the epoch, the unit formatDate expects.
            return formatDate(file.lastModified());
        }
        else {
            // A missing file gets the epoch date in the same yyyy-MM-dd shape.
            return "1970-01-01";
        }
    }
}
