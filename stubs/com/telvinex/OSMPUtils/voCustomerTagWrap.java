// Stand-in for the OSMP player SDK's customer tag (ID3) callbacks (the SDK is not served).
package com.telvinex.OSMPUtils;

public class voCustomerTagWrap {

    /** Implemented by the player: receives timed tags from the ID3 container and tells it the position. */
    public interface onID3Listener {
        int onSendID3Event(int nID, int arg1, int arg2, Object obj);

        long onGetPos();
    }
}
