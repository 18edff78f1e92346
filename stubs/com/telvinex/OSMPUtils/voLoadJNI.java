// Stand-in for the OSMP player SDK's native library loader (the SDK and its native libraries are not served).
package com.telvinex.OSMPUtils;

import android.util.Log;

/**
 * Loads the player's native libraries. This build has none: both calls report failure, so
 * VOCommonPlayerJNI.mJNILoaded stays false and the engine answers VO_OSMP_ERR_JNI.
 */
public class voLoadJNI {
    private static final String TAG = "@@@voLoadJNI";

    /** Loads the one combined library found in strPath; returns whether it was loaded. */
    public static boolean loadOneLibInPath(String strPath) {
        Log.w(TAG, "No native player library in this build, path " + strPath);
        return false;
    }

    /** Loads the product library libName from strPath; returns whether it was loaded. */
    public static boolean loadProductLib(String strPath, String libName) {
        Log.w(TAG, "No native player library " + libName + " in this build, path " + strPath);
        return false;
    }
}
