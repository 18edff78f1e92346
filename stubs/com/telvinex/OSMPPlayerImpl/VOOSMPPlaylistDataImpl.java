// Stand-in for the OSMP player SDK's playlist event payload (the SDK is not served).
package com.telvinex.OSMPPlayerImpl;

/** Payload of the playlist download info and playlist warning events, as the engine builds it. */
public class VOOSMPPlaylistDataImpl {
    private final String mRootUrl;
    private final String mUrl;
    private final String mNewUrl;
    private final byte[] mData;
    private final int mDataSize;
    private final int mPlaylistType;
    private final int mErrorType;
    private final int mErrorCode;

    public VOOSMPPlaylistDataImpl(String rootUrl, String url, String newUrl, byte[] data, int dataSize,
            int playlistType, int errorType, int errorCode) {
        mRootUrl = rootUrl;
        mUrl = url;
        mNewUrl = newUrl;
        mData = data;
        mDataSize = dataSize;
        mPlaylistType = playlistType;
        mErrorType = errorType;
        mErrorCode = errorCode;
    }

    public String getRootURL() {
        return mRootUrl;
    }

    public String getURL() {
        return mUrl;
    }

    public String getNewURL() {
        return mNewUrl;
    }

    public byte[] getData() {
        return mData;
    }

    public int getDataSize() {
        return mDataSize;
    }

    public int getPlaylistType() {
        return mPlaylistType;
    }

    public int getErrorType() {
        return mErrorType;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
