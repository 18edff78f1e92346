// Stand-in for the OSMP player SDK's chunk info event payload (the SDK is not served).
package com.telvinex.OSMPPlayerImpl;

/** Payload of the chunk download/drop info and chunk warning events, as the engine builds it. */
public class VOOSMPChunkInfoImpl {
    private final int mType;
    private final String mRootUrl;
    private final String mUrl;
    private final long mStartTime;
    private final long mDuration;
    private final long mTimeScale;
    private final int mErrorType;
    private final int mErrorCode;
    private final long mChunkID;
    private final long mDownloadTime;
    private final long mDownloadSize;
    private final int mBitrate;

    public VOOSMPChunkInfoImpl(int type, String rootUrl, String url, long startTime, long duration,
            long timeScale, int errorType, int errorCode, long chunkID, long downloadTime,
            long downloadSize, int bitrate) {
        mType = type;
        mRootUrl = rootUrl;
        mUrl = url;
        mStartTime = startTime;
        mDuration = duration;
        mTimeScale = timeScale;
        mErrorType = errorType;
        mErrorCode = errorCode;
        mChunkID = chunkID;
        mDownloadTime = downloadTime;
        mDownloadSize = downloadSize;
        mBitrate = bitrate;
    }

    public int getType() {
        return mType;
    }

    public String getRootURL() {
        return mRootUrl;
    }

    public String getURL() {
        return mUrl;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getTimeScale() {
        return mTimeScale;
    }

    public int getErrorType() {
        return mErrorType;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public long getChunkID() {
        return mChunkID;
    }

    public long getDownloadTime() {
        return mDownloadTime;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public int getBitrate() {
        return mBitrate;
    }
}
