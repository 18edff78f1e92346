// Stand-in for the OSMP player SDK's session data event payload (the SDK is not served).
package com.telvinex.OSMPPlayerImpl;

import java.util.ArrayList;
import java.util.HashMap;

/** Payload of the session data info event: one attribute map per session data item. */
public class VOOSMPSessionDataImpl {
    private final ArrayList<HashMap<String, String>> mItems;

    public VOOSMPSessionDataImpl(ArrayList<HashMap<String, String>> items) {
        mItems = items;
    }

    public ArrayList<HashMap<String, String>> getItems() {
        return mItems;
    }
}
