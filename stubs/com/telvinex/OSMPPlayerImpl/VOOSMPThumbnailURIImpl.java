// Stand-in for the OSMP player SDK's thumbnail URI event payload (the SDK is not served).
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

/** Payload of the thumbnail URI update event: the URI and the time span it covers (ms). */
class VOOSMPThumbnailURIImpl {
    private final String mURI;
    private final long mStartTime;
    private final long mDuration;

    /** Reads uri, start time and duration from the parcel's start. */
    public VOOSMPThumbnailURIImpl(Parcel p) {
        p.setDataPosition(0);
        mURI = p.readString();
        mStartTime = p.readLong();
        mDuration = p.readLong();
    }

    public String getURI() {
        return mURI;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getDuration() {
        return mDuration;
    }
}
