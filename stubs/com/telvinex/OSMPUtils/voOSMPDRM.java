// Stand-in for the OSMP player SDK's DRM adapter wrapper (the SDK and its native DRM libraries are not served).
package com.telvinex.OSMPUtils;

import android.util.Log;

import com.telvinex.OSMPPlayer.VOOSMPType;

/**
 * Wraps a DRM adapter that lives in a native library. No native DRM library is part of this
 * build, so creation fails with VO_OSMP_ERR_JNI and no handle is made.
 */
public class voOSMPDRM {
    private static final String TAG = "@@@voOSMPDRM";
    private long mDrmHandle = 0;

    public int creatDRM(String libPath, String adapterName) {
        Log.w(TAG, "No native DRM library " + adapterName + " in this build, path " + libPath);
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();
    }

    public long getmDrmHandle() {
        return mDrmHandle;
    }

    public void destoryDRM() {
        mDrmHandle = 0;
    }
}
