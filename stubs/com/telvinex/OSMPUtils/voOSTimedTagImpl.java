// Stand-in for the OSMP player SDK's timed tag holder (the SDK is not served).
package com.telvinex.OSMPUtils;

public class voOSTimedTagImpl implements voOSTimedTag {
    private final long mTimeStamp;
    private final int mSize;
    private final byte[] mData;
    private final int mFlag;
    private final Object mExtra;

    public voOSTimedTagImpl(long timeStamp, int size, byte[] data, int flag, Object extra) {
        mTimeStamp = timeStamp;
        mSize = size;
        mData = data;
        mFlag = flag;
        mExtra = extra;
    }

    @Override
    public long TimeStamp() {
        return mTimeStamp;
    }

    @Override
    public byte[] Data() {
        return mData;
    }

    public int Size() {
        return mSize;
    }

    public int Flag() {
        return mFlag;
    }

    public Object Extra() {
        return mExtra;
    }
}
