// Stand-in for the OSMP player SDK's PCM output event payload (the SDK is not served).
package com.telvinex.OSMPPlayerImpl;

/** Payload of VO_OSMP_CB_PCM_OUTPUT: timestamp, size and the PCM bytes. */
public class VOOSMPPCMBufferImpl {
    private final int mTimestamp;
    private final int mBufferSize;
    private final byte[] mBuffer;

    public VOOSMPPCMBufferImpl(int timestamp, int bufferSize, byte[] buffer) {
        mTimestamp = timestamp;
        mBufferSize = bufferSize;
        mBuffer = buffer;
    }

    public int getTimestamp() {
        return mTimestamp;
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }
}
