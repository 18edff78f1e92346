// Stand-in for the OSMP player SDK's chunk sample holder (the SDK is not served).
package com.telvinex.OSMPUtils;

/**
 * Payload of the adaptive-streaming info sub-event 11, kept in the order the engine reads it from
 * the parcel (int, long, int, long, long, int). It is passed on to the listener as is.
 */
public class voOSChunkSampleImpl {
    private final int mField1;
    private final long mField2;
    private final int mField3;
    private final long mField4;
    private final long mField5;
    private final int mField6;

    public voOSChunkSampleImpl(int field1, long field2, int field3, long field4, long field5, int field6) {
        mField1 = field1;
        mField2 = field2;
        mField3 = field3;
        mField4 = field4;
        mField5 = field5;
        mField6 = field6;
    }
}
