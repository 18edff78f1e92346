// Stand-in for the OSMP player SDK's playlist data parser (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.os.Parcel;

/** A downloaded (or failed) adaptive-streaming playlist as reported by the native source. */
public class voOSPlaylistDataImpl {
    private String mRootUrl;
    private String mUrl;
    private String mNewUrl;
    private byte[] mData;
    private int mDataSize;
    private voOSType.VOOSMP_SRC_PLAYLIST_TYPE mPlaylistType = voOSType.VOOSMP_SRC_PLAYLIST_TYPE.VOOSMP_SRC_PLAYLIST_TYPE_MAX;
    private voOSType.VOOSMP_SRC_DOWNLOAD_ERROR_TYPE mErrorType = voOSType.VOOSMP_SRC_DOWNLOAD_ERROR_TYPE.VOOSMP_SRC_DOWNLOAD_ERROR_NONE;
    private int mErrorCode;

    /**
     * Reads, from the parcel's current position: root url, url, new url, playlist type, error
     * type, error code, data size and that many data bytes.
     */
    public boolean parse(Parcel p) {
        if (p == null) {
            return false;
        }
        mRootUrl = p.readString();
        mUrl = p.readString();
        mNewUrl = p.readString();
        mPlaylistType = voOSType.VOOSMP_SRC_PLAYLIST_TYPE.valueOf(p.readInt());
        mErrorType = voOSType.VOOSMP_SRC_DOWNLOAD_ERROR_TYPE.valueOf(p.readInt());
        mErrorCode = p.readInt();
        mDataSize = p.readInt();
        mData = null;
        if (mDataSize > 0) {
            mData = new byte[mDataSize];
            p.readByteArray(mData);
        }
        return true;
    }

    public String getSZRootUrl() {
        return mRootUrl;
    }

    public String getSZUrl() {
        return mUrl;
    }

    public String getSZNewUrl() {
        return mNewUrl;
    }

    public byte[] getData() {
        return mData;
    }

    public int getDataSize() {
        return mDataSize;
    }

    public voOSType.VOOSMP_SRC_PLAYLIST_TYPE getPlaylistType() {
        return mPlaylistType;
    }

    public voOSType.VOOSMP_SRC_DOWNLOAD_ERROR_TYPE getErrorType() {
        return mErrorType;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
