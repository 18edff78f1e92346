// Stand-in for the OSMP player SDK's SEI picture timing parser (the SDK is not served).
package com.telvinex.OSMPUtils;

public class voOSSEIPicTimingImpl implements voOSSEIPicTiming {
    private final int[] mValues;

    private voOSSEIPicTimingImpl(int[] values) {
        mValues = values;
    }

    /** Keeps a copy of the values the native side delivered. */
    public static voOSSEIPicTiming parse(int[] values) {
        return new voOSSEIPicTimingImpl(values.clone());
    }

    @Override
    public int[] getValues() {
        return mValues;
    }
}
