// Stand-in for the OSMP player SDK's built-in DRM license manager (the SDK and its native DRM are not served).
package com.telvinex.OSMPPlayerImpl.OSMPLicenseManager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The player's own license manager, which runs in the native DRM library. That library is not part
 * of this build, so newLicenseManager makes none and the player reports that DRM failed to
 * initialize.
 */
public class VOOSMPLicenseManager implements VOOSMPDrmLicenseManager {
    private static final String TAG = "@@@VOOSMPLicenseManager";

    private final LinkedList<HashMap> mPreference = new LinkedList<>();
    private VOCommonPlayerListener mListener;
    private Handler mHandler;
    private boolean mOpened;

    private VOOSMPLicenseManager() {
    }

    public static VOOSMPLicenseManager newLicenseManager(Context context, String libPath) {
        Log.w(TAG, "No native DRM library in this build, path " + libPath);
        return null;
    }

    public void open() {
        mOpened = true;
    }

    public void close() {
        mOpened = false;
    }

    public void uninit() {
        close();
        mListener = null;
        mHandler = null;
    }

    /** License events go to listener, posted on handler. */
    public void setOnEventListener(VOCommonPlayerListener listener, Handler handler) {
        mListener = listener;
        mHandler = handler;
    }

    @Override
    public String getVenderID() {
        return null;
    }

    /** The native DRM context; none without the native library. */
    @Override
    public long getContext() {
        return 0;
    }

    @Override
    public LinkedList<HashMap> getPreference() {
        return mPreference;
    }

    @Override
    public void addPreference(HashMap preference) {
        mPreference.add(preference);
    }
}
