// Stand-in for the OSMP player SDK's audio focus controller (the SDK is not served).
package com.telvinex.OSMPOutputControl;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Holds audio focus while the player plays. Focus changes reach the player as SetParam with the
 * ids it handles: AUDIO_FOCUS_GAIN resumes and AUDIO_FOCUS_LOSS pauses (obj is unused).
 */
public class voOSAudioOutputControllerBase implements AudioManager.OnAudioFocusChangeListener {
    static final long AUDIO_FOCUS_GAIN = 69651L;
    static final long AUDIO_FOCUS_LOSS = 69652L;

    public interface audioOutputControllerListener {
        int SetParam(long nID, Object obj);
    }

    private final AudioManager mAudioManager;
    private audioOutputControllerListener mListener;
    private AudioFocusRequest mFocusRequest;

    private voOSAudioOutputControllerBase(AudioManager audioManager, audioOutputControllerListener listener) {
        mAudioManager = audioManager;
        mListener = listener;
    }

    public static voOSAudioOutputControllerBase createController(AudioManager audioManager,
            audioOutputControllerListener listener) {
        return new voOSAudioOutputControllerBase(audioManager, listener);
    }

    public synchronized void startPlayback() {
        if (mFocusRequest != null) {
            return;
        }
        mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                        .build())
                .setOnAudioFocusChangeListener(this)
                .build();
        mAudioManager.requestAudioFocus(mFocusRequest);
    }

    public synchronized void endPlayback() {
        if (mFocusRequest != null) {
            mAudioManager.abandonAudioFocusRequest(mFocusRequest);
            mFocusRequest = null;
        }
    }

    public void destroy() {
        endPlayback();
        mListener = null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        audioOutputControllerListener listener = mListener;
        if (listener == null) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            listener.SetParam(AUDIO_FOCUS_GAIN, null);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            listener.SetParam(AUDIO_FOCUS_LOSS, null);
        }
    }
}
