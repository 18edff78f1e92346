// Stand-in for the OSMP player SDK's output control server (the SDK is not served).
package com.telvinex.OSMPOutputControl;

import android.content.Context;
import android.os.Handler;

/**
 * Watches the displays for the output control settings of the native player. Plain stand-in: it
 * keeps the listener and whether it is listening, and reports no display changes.
 */
public class voOSOutputControlServer {

    public interface onOutputControlListener {
        void onHdmiDisconnect();
    }

    private final Context mContext;
    private final Handler mHandler;
    private onOutputControlListener mListener;
    private boolean mListening;

    public voOSOutputControlServer(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void setOutputControlListener(onOutputControlListener listener) {
        mListener = listener;
    }

    public void startDisplayListener() {
        mListening = true;
    }

    public void stopDisplayListener() {
        mListening = false;
    }

    /** Ends a wireless display session; there is none without a display service. */
    public void closeMiracast() {
    }
}
