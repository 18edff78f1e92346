// Stand-in for the OSMP player SDK's rectangle parser (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.os.Parcel;

public class voOSRectImpl implements voOSRect {
    private final int mLeft;
    private final int mTop;
    private final int mRight;
    private final int mBottom;

    public voOSRectImpl(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    /** Reads left, top, right, bottom from the parcel's start. */
    public static voOSRect parse(Parcel p) {
        p.setDataPosition(0);
        int left = p.readInt();
        int top = p.readInt();
        int right = p.readInt();
        int bottom = p.readInt();
        return new voOSRectImpl(left, top, right, bottom);
    }

    @Override
    public int Left() {
        return mLeft;
    }

    @Override
    public int Top() {
        return mTop;
    }

    @Override
    public int Right() {
        return mRight;
    }

    @Override
    public int Bottom() {
        return mBottom;
    }
}
