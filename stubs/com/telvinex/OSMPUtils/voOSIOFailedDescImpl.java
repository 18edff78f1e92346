// Stand-in for the OSMP player SDK's IO failure description parser (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.os.Parcel;

public class voOSIOFailedDescImpl implements voOSIOFailedDesc {
    private VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON mReason = VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON.VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON_MAX;
    private String mResponse;
    private String mURL;
    private byte[] mResponsePayload;

    /**
     * Reads the parcel from its start: url, reason, response, payload size and that many payload
     * bytes (none when the size is 0 or less).
     */
    public boolean parse(Parcel p) {
        if (p == null) {
            return false;
        }
        p.setDataPosition(0);
        mURL = p.readString();
        mReason = VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON.valueOf(p.readInt());
        mResponse = p.readString();
        int size = p.readInt();
        if (size > 0) {
            mResponsePayload = new byte[size];
            p.readByteArray(mResponsePayload);
        }
        return true;
    }

    @Override
    public VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON getReason() {
        return mReason;
    }

    @Override
    public String getResponse() {
        return mResponse;
    }

    @Override
    public String getURL() {
        return mURL;
    }

    @Override
    public byte[] getResponsePayload() {
        return mResponsePayload;
    }
}
