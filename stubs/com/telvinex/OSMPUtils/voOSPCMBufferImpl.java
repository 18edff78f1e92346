// Stand-in for the OSMP player SDK's PCM output buffer parser (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.os.Parcel;

public class voOSPCMBufferImpl {
    private long mTimestamp;
    private int mBufferSize;
    private byte[] mBuffer;

    /** Reads timestamp (long), size (int) and that many bytes, from the parcel's current position. */
    public boolean parse(Parcel p) {
        if (p == null) {
            return false;
        }
        mTimestamp = p.readLong();
        mBufferSize = p.readInt();
        mBuffer = null;
        if (mBufferSize > 0) {
            mBuffer = new byte[mBufferSize];
            p.readByteArray(mBuffer);
        }
        return true;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }
}
