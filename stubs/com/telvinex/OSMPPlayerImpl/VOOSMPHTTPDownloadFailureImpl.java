// Stand-in for the OSMP player SDK's HTTP download failure event payload (the SDK is not served).
package com.telvinex.OSMPPlayerImpl;

import com.telvinex.OSMPPlayer.VOOSMPHTTPDownloadFailure;

/**
 * Holds an HTTP download failure's reason, response text, URL and payload bytes, returning each as
 * constructed.
 */
class VOOSMPHTTPDownloadFailureImpl implements VOOSMPHTTPDownloadFailure {
    private final VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON mReason;
    private final String mResponse;
    private final String mURL;
    private final byte[] mResponsePayload;

    VOOSMPHTTPDownloadFailureImpl(VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON reason, String response, String url,
            byte[] responsePayload) {
        mReason = reason;
        mResponse = response;
        mURL = url;
        mResponsePayload = responsePayload;
    }

    @Override
    public VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON getReason() {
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
