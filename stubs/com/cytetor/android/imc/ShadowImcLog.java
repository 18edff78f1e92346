// Stand-in for the native media engine's logger (libericssonnative): a Robolectric shadow.
package com.cytetor.android.imc;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's log lines go to the Android log, under the caller's area as tag; the last
 * argument, a value or file name, follows the message.
 */
@Implements(ImcLog.class)
public class ShadowImcLog {

    @Implementation
    protected static void UMCLogError(long instance, String area, String message, String filename) {
        Log.e(area, line(message, filename));
    }

    @Implementation
    protected static void UMCLogInfo(long instance, String area, String message, String filename) {
        Log.i(area, line(message, filename));
    }

    @Implementation
    protected static void UMCLogDebug(long instance, String area, String message, String filename) {
        Log.d(area, line(message, filename));
    }

    private static String line(String message, String filename) {
        return filename == null ? message : message + ": " + filename;
    }
}
