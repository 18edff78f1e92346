// Stand-in for the OSMP player SDK's DRM init data holder (the SDK is not served).
package com.telvinex.OSMPUtils;

/** DRM init data and its handle, as sent to or received from the native player. */
public class voOSDRMInit {
    private final long mHandle;
    private final byte[] mData;

    public voOSDRMInit(long handle, byte[] data) {
        mHandle = handle;
        mData = data;
    }

    public long getHandle() {
        return mHandle;
    }

    public byte[] getData() {
        return mData;
    }
}
