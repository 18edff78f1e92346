// Stand-in for the OSMP player SDK's chunk info parser (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.os.Parcel;

public class voOSChunkInfoImpl implements voOSChunkInfo {
    private int mType;
    private String mRootUrl;
    private String mUrl;
    private long mStartTime;
    private long mDuration;
    private long mTimeScale;
    private voOSType.VOOSMP_SRC_DOWNLOAD_ERROR_TYPE mErrorType = voOSType.VOOSMP_SRC_DOWNLOAD_ERROR_TYPE.VOOSMP_SRC_DOWNLOAD_ERROR_NONE;
    private int mErrorCode;
    private long mChunkID;
    private long mDownloadTime;
    private long mDownloadSize;
    private int mBitrate;

    /**
     * Reads the parcel from its start in the order of the getters: type, root url, url, start
     * time, duration, time scale, error type, error code, chunk id, download time, download size,
     * bitrate.
     */
    public boolean parse(Parcel p) {
        if (p == null) {
            return false;
        }
        p.setDataPosition(0);
        mType = p.readInt();
        mRootUrl = p.readString();
        mUrl = p.readString();
        mStartTime = p.readLong();
        mDuration = p.readLong();
        mTimeScale = p.readLong();
        mErrorType = voOSType.VOOSMP_SRC_DOWNLOAD_ERROR_TYPE.valueOf(p.readInt());
        mErrorCode = p.readInt();
        mChunkID = p.readLong();
        mDownloadTime = p.readLong();
        mDownloadSize = p.readLong();
        mBitrate = p.readInt();
        return true;
    }

    @Override
    public int Type() {
        return mType;
    }

    @Override
    public String RootUrl() {
        return mRootUrl;
    }

    @Override
    public String Url() {
        return mUrl;
    }

    @Override
    public long StartTime() {
        return mStartTime;
    }

    @Override
    public long Duration() {
        return mDuration;
    }

    @Override
    public long TimeScale() {
        return mTimeScale;
    }

    @Override
    public voOSType.VOOSMP_SRC_DOWNLOAD_ERROR_TYPE ErrorType() {
        return mErrorType;
    }

    @Override
    public int ErrorCode() {
        return mErrorCode;
    }

    @Override
    public long ChunkID() {
        return mChunkID;
    }

    @Override
    public long DownloadTime() {
        return mDownloadTime;
    }

    @Override
    public long DownloadSize() {
        return mDownloadSize;
    }

    @Override
    public int Bitrate() {
        return mBitrate;
    }
}
