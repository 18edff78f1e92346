// Stand-in for the OSMP player SDK's unregistered SEI user data parser (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.os.Parcel;

/** The user data fields of one SEI message. */
public class voOSSEIUserDataImpl {
    private byte[][] mFields = new byte[0][];

    /** Reads, from the parcel's start, a field count and per field its length and bytes. */
    public boolean parse(Parcel p) {
        if (p == null) {
            return false;
        }
        p.setDataPosition(0);
        int count = p.readInt();
        mFields = new byte[Math.max(count, 0)][];
        for (int i = 0; i < mFields.length; i++) {
            int length = p.readInt();
            mFields[i] = new byte[Math.max(length, 0)];
            if (length > 0) {
                p.readByteArray(mFields[i]);
            }
        }
        return true;
    }

    public int getFieldCount() {
        return mFields.length;
    }

    public int getFieldLength(int index) {
        return mFields[index].length;
    }

    public byte[] getField(int index) {
        return mFields[index];
    }
}
