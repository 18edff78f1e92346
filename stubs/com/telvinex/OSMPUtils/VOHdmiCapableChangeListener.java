// Stand-in for the OSMP player SDK's HDMI audio capability watcher (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.content.Context;

/**
 * Tells the player when the HDMI audio capabilities change. Plain stand-in: it keeps the listener
 * while registered and reports no changes.
 */
public class VOHdmiCapableChangeListener {
    private final Context mContext;
    private final Listener mListener;
    private boolean mRegistered;

    public interface Listener {
        void onHdmiConnectChanged(VOSupportEncoding codecLst);
    }

    public VOHdmiCapableChangeListener(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    public void register() {
        mRegistered = true;
    }

    public void unregister() {
        mRegistered = false;
    }
}
