package com.elrato.messenger.utils;

import android.util.Log;

/**
 * This class handles Logging.
 */

public class Logcat {

    /**
     * Defaults to false, so nothing is logged until setLoggingEnabled(true) is called.
     */
    public static boolean loggingEnabled;

    /**
     * Length of the "socialengine" prefix that makeLogTag adds to every tag.
     */
    public final static int prefixLength = 12;

    /**
     * Creates a log tag from the class name.
     */
    public static  String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    /**
     * Creates a log tag from the provided value.
     */
    public static String makeLogTag(String str) {
        String name = str;
        // Android log tags are limited to 23 characters. Names over 11 characters are cut to 10.
        // An 11-character name keeps the full 23, and a 15-character name becomes a 22-character
        // tag.
        if (name.length() > 23 - prefixLength) {
            name = name.substring(0, 23 - prefixLength - 1);
        }

        return "socialengine" + name;
    }

    /**
     * Sets the flag for enabling or disabling logs.
     */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Logging methods.
    ///////////////////////////////////////////////////////////////////////////

    /**
     * General verbose logging.
     */
    public static void v(String tag, String msg) {
        if (loggingEnabled) {
            Log.v(tag, msg);
        }
    }

    /**
     * General verbose logging.
     */
    public static void v(String tag, String msg, Throwable e) {
        if (loggingEnabled) {
            Log.v(tag, msg, e);
        }
    }

    /**
     * General debug logging
     */
    public static void d(String tag, String msg) {
        if (loggingEnabled) {
            Log.d(tag, msg);
        }
    }

    /**
     * General debug logging
     */
    public static void d(String tag, String msg, Throwable e) {
        if (loggingEnabled) {
            Log.d(tag, msg, e);
        }
    }

    /**
     * General debug logging for specified class
     */
    public static void d(Class cls, String msg) {
        // Uses the bare simple name, with no prefix and no length limit.
        if (loggingEnabled) {
            Log.d(cls.getSimpleName(), msg);
        }
    }

    /**
     * General info logging
     */
    public static void i(String tag, String msg) {
        if (loggingEnabled) {
            Log.i(tag, msg);
        }
    }

    /**
     * General info logging
     */
    public static void i(String tag, String msg, Throwable e) {
        if (loggingEnabled) {
            Log.i(tag, msg, e);
        }
    }

    /**
     * General warning logging
     */
    public static void w(String tag, String msg) {
        if (loggingEnabled) {
            Log.w(tag, msg);
        }
    }

    /**
     * General warning logging
     */
    public static void w(String tag, String msg, Throwable e) {
        if (loggingEnabled) {
            Log.w(tag, msg, e);
        }
    }

    /**
     * General error logging
     */
    public static void e(String tag, String msg) {
        if (loggingEnabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * General error logging
     */
    public static void e(String tag, String msg, Throwable e) {
        if (loggingEnabled) {
            Log.e(tag, msg, e);
        }
    }
}
