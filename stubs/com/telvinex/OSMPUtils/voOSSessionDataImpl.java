// Stand-in for the OSMP player SDK's session data parser (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;

/** Session data items of a playlist, each a set of attribute name/value pairs. */
public class voOSSessionDataImpl {
    private final ArrayList<HashMap<String, String>> mItems;

    private voOSSessionDataImpl(ArrayList<HashMap<String, String>> items) {
        mItems = items;
    }

    /** Reads, from the parcel's start, an item count and per item a pair count and the name/value strings. */
    public static voOSSessionDataImpl parse(Parcel p) {
        p.setDataPosition(0);
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        int count = p.readInt();
        for (int i = 0; i < count; i++) {
            HashMap<String, String> item = new HashMap<>();
            int pairs = p.readInt();
            for (int j = 0; j < pairs; j++) {
                String name = p.readString();
                item.put(name, p.readString());
            }
            items.add(item);
        }
        return new voOSSessionDataImpl(items);
    }

    public ArrayList<HashMap<String, String>> getItems() {
        return mItems;
    }
}
