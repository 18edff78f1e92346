// Stand-in for the OSMP player SDK's HDMI audio capability holder (the SDK is not served).
package com.telvinex.OSMPUtils;

import java.util.HashMap;

/**
 * The audio encodings (AudioFormat.ENCODING_*) a connected output accepts and whether it is
 * plugged (1) or not (0). Each encoding maps to its qualifier for the native player, here the
 * encoding number as text.
 */
public class VOSupportEncoding {
    private final HashMap<Integer, String> mEncodings = new HashMap<>();
    private final int mIsPlugged;

    public VOSupportEncoding(int[] encodings, int isPlugged) {
        if (encodings != null) {
            for (int encoding : encodings) {
                mEncodings.put(encoding, Integer.toString(encoding));
            }
        }
        mIsPlugged = isPlugged;
    }

    public HashMap<Integer, String> getCapableEncodings() {
        return mEncodings;
    }

    public int getIsPlugged() {
        return mIsPlugged;
    }
}
