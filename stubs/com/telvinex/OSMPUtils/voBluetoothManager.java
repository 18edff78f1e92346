// Stand-in for the OSMP player SDK's Bluetooth audio watcher (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.content.Context;

/**
 * Tells the player about Bluetooth audio route changes through SetParam. Plain stand-in: it keeps
 * the listener between init and uninit and reports no route changes.
 */
public class voBluetoothManager {
    private final Context mContext;
    private onStatusChangeListener mListener;

    public interface onStatusChangeListener {
        int SetParam(long nID, Object obj);
    }

    public voBluetoothManager(Context context, onStatusChangeListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void init() {
    }

    public void uninit() {
        mListener = null;
    }
}
