// Stand-in for the OSMP player SDK's SEI picture timing event payload (the SDK is not served).
package com.telvinex.OSMPPlayerImpl;

import com.telvinex.OSMPUtils.voOSSEIPicTiming;

/** Payload of VO_OSMP_CB_SEI_INFO for picture timing. */
public class VOOSMPSEIPicTimingImpl {
    private final int[] mValues;

    public VOOSMPSEIPicTimingImpl(voOSSEIPicTiming timing) {
        mValues = timing.getValues();
    }

    public int[] getValues() {
        return mValues;
    }
}
