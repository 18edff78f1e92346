// Stand-in for the OSMP player SDK's Java audio render (the SDK is not served).
package com.telvinex.OSMPRender;

import com.telvinex.OSMPUtils.voOSAudioFormat;

/**
 * Plays the decoded audio that it pulls from the player through onAudioRenderListener. Plain
 * stand-in for the rendering: it keeps the render state (running, buffering, volume, DSP clock,
 * session, routes) and plays nothing.
 */
public class voAudioRender {

    public interface onAudioRenderListener {
        int onGetFormatID();

        voOSAudioFormat onGetAudioFormat();

        int onAudioRenderEvent(int what, int arg1, int arg2, Object obj);

        long onSetAudioParam(int nID, Object obj);

        Object onGetAudioParam(long nID);

        long GetAudioData(byte[] buffer);
    }

    /** Why the audio track has to be set up again. */
    public enum UNSTABLE_REASON {
        SEEK
    }

    private onAudioRenderListener mListener;
    private boolean mRunning;
    private boolean mPaused;
    private boolean mBuffering;
    private boolean mBluetooth;
    private boolean mDSPClock;
    private int mAudioSessionID;
    private float mLeftVolume = 1.0f;
    private float mRightVolume = 1.0f;

    public voAudioRender(onAudioRenderListener listener) {
        mListener = listener;
    }

    public void init() {
        mRunning = false;
        mPaused = false;
        mBuffering = false;
    }

    public void unInit() {
        mRunning = false;
        mListener = null;
    }

    public void run() {
        mRunning = true;
        mPaused = false;
    }

    public void pause() {
        mPaused = true;
    }

    public void stop() {
        mRunning = false;
        mPaused = false;
    }

    public void flush() {
    }

    public void notifyReconfigAudioTrack(UNSTABLE_REASON reason) {
    }

    public void startBuffering() {
        mBuffering = true;
    }

    public void stopBuffering() {
        mBuffering = false;
    }

    public void setSeekComplete() {
        mBuffering = false;
    }

    public void resetAudioDSPClock() {
    }

    public void setEnableDSPClock(boolean enable) {
        mDSPClock = enable;
    }

    public boolean DSPClockEnable() {
        return mDSPClock;
    }

    public void setBluetoothStatus(boolean connected) {
        mBluetooth = connected;
    }

    public void hdmiDisConnect() {
    }

    public void SetAudioSessionID(int sessionID) {
        mAudioSessionID = sessionID;
    }

    public void arsetVolume(float left, float right) {
        mLeftVolume = left;
        mRightVolume = right;
    }
}
