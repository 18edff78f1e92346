// Stand-in for the OSMP player SDK's ID3 tag container (the SDK is not served).
package com.telvinex.OSMPUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stores timed tag bytes by timestamp, passes each request to the listener if one is set, and
 * returns the newest tag at or before a time.
 */
public class voID3ContainerImpl implements voID3Container {
    private volatile voCustomerTagWrap.onID3Listener mListener;
    private final TreeMap<Long, byte[]> mTags = new TreeMap<>();

    @Override
    public void setID3Listener(voCustomerTagWrap.onID3Listener listener) {
        mListener = listener;
    }

    @Override
    public void onRequest(int nID, int arg1, int arg2, Object obj) {
        if (obj instanceof voOSTimedTag) {
            voOSTimedTag tag = (voOSTimedTag) obj;
            synchronized (mTags) {
                mTags.put(tag.TimeStamp(), tag.Data());
            }
        }
        voCustomerTagWrap.onID3Listener listener = mListener;
        if (listener != null) {
            listener.onSendID3Event(nID, arg1, arg2, obj);
        }
    }

    @Override
    public String getThumbnailByTime(int position) {
        synchronized (mTags) {
            Map.Entry<Long, byte[]> entry = mTags.floorEntry((long) position);
            return (entry != null && entry.getValue() != null) ? new String(entry.getValue()) : null;
        }
    }

    @Override
    public void reset() {
        synchronized (mTags) {
            mTags.clear();
        }
    }
}
