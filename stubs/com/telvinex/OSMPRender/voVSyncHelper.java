// Stand-in for the OSMP player SDK's display vsync helper (the SDK is not served).
package com.telvinex.OSMPRender;

import android.content.Context;

/**
 * Gives the native video render a vsync context. That context belongs to the native render, which
 * this build does not have, so newVSyncHelper makes none (the player checks for null).
 */
public class voVSyncHelper {
    private long mContext;
    private boolean mEnabled;
    private int mScheme;

    private voVSyncHelper() {
    }

    public static voVSyncHelper newVSyncHelper(Context context) {
        return null;
    }

    public void init() {
    }

    public void uninit() {
        mEnabled = false;
    }

    /** The native vsync context handed to the player. */
    public long getContext() {
        return mContext;
    }

    public void enable() {
        mEnabled = true;
    }

    public void disable() {
        mEnabled = false;
    }

    public void setVSyncScheme(int scheme) {
        mScheme = scheme;
    }
}
