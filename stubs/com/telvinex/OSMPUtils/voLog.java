// Stand-in for the OSMP player SDK's log facade (the SDK is not served): writes to android.util.Log.
package com.telvinex.OSMPUtils;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Log calls take a printf-style message when arguments follow it. A message that does not match
 * its arguments is logged as is, followed by the arguments, rather than throwing.
 */
public class voLog {
    private static final String TAG = "voLog";

    /**
     * Guards the detailed log lines. They are printed when the "voLog" tag is loggable at VERBOSE
     * (adb shell setprop log.tag.voLog VERBOSE).
     */
    public static boolean enablePrintLog() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static void v(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /** Info line under the facade's own tag. */
    public static void i2(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    private static String format(String msg, Object[] args) {
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg + " " + Arrays.toString(args);
        }
    }
}
