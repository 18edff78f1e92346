// Stand-in for the OSMP player SDK's RTSP port pair holder (the SDK is not served).
package com.telvinex.OSMPUtils;

public class voOSConnectPortInfoImpl {
    private final int mAudioPort;
    private final int mVideoPort;

    public voOSConnectPortInfoImpl(int audioPort, int videoPort) {
        mAudioPort = audioPort;
        mVideoPort = videoPort;
    }

    public int AudioConnectPort() {
        return mAudioPort;
    }

    public int VideoConnectPort() {
        return mVideoPort;
    }
}
