// Stand-in for the OSMP player SDK's analytics agent (the SDK is not served).
package com.telvinex.OSMPPlayerImpl;

import android.content.Context;

import java.util.UUID;

/**
 * Analytics of one player. Reports go to the native player through VOCommonPlayerJNI; this side
 * keeps the session (running or not) and the analytics id of the process.
 */
public class VOOSAnalytics {

    public enum VOAC_EVENT_SUBTYPE {
        VOAC_EVENT_SUBTYPE_FIRST_REPORT(1);

        private final int value;

        VOAC_EVENT_SUBTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static String sUUID;

    private VOCommonPlayerJNI mJNI;
    private Context mContext;
    private boolean mRunning;

    public int Init(VOCommonPlayerJNI jni, Context context) {
        mJNI = jni;
        mContext = context;
        return 0;
    }

    public int Uninit() {
        mRunning = false;
        mJNI = null;
        mContext = null;
        return 0;
    }

    public void start() {
        mRunning = true;
    }

    public void stop() {
        mRunning = false;
    }

    /** Sends the first report of the session, carrying the analytics id. */
    public int FirstReport() {
        return mJNI.reportAnalyticsData(VOAC_EVENT_SUBTYPE.VOAC_EVENT_SUBTYPE_FIRST_REPORT, getUUID(), null, null);
    }

    /** One random id per process. */
    public static synchronized String getUUID() {
        if (sUUID == null) {
            sUUID = UUID.randomUUID().toString();
        }
        return sUUID;
    }
}
