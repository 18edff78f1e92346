// Stand-in for the OSMP player SDK's ID3 tag container interface (the SDK is not served).
package com.telvinex.OSMPUtils;

public interface voID3Container {

    void setID3Listener(voCustomerTagWrap.onID3Listener listener);

    /** Takes a timed tag request from the native side and hands it to the listener. */
    void onRequest(int nID, int arg1, int arg2, Object obj);

    /** The text of the last tag at or before position (ms), or null. */
    String getThumbnailByTime(int position);

    /** Forgets the tags seen so far (after a seek or stop). */
    void reset();
}
