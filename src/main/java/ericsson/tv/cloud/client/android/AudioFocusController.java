package ericsson.tv.cloud.client.android;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Holds the music stream's audio focus for playback. A loss of focus pauses the player; the
 * callback hears of a permanent loss and of a regain, and decides itself about resuming.
 */
public class AudioFocusController {
    private static final String TAG = "AudioFocusController";

    public interface IAudioFocusCallBack {
        void onAudioFocusRegain();
        void onAudioFocusLost();
    }

    private final AudioManager audioManager;
    private final IAudioFocusCallBack callBack;
    private final StreamPlayerController player;

    private final AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange: " + focusChange);
            // Any other focus value is only logged.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    callBack.onAudioFocusRegain();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Permanent loss: the callback keeps playback from resuming by itself.
                    pausePlayer();
                    callBack.onAudioFocusLost();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Transient loss: paused until the focus comes back.
                    pausePlayer();
                    break;
            }
        }
    };

    public AudioFocusController(Context context, IAudioFocusCallBack callBack,
            StreamPlayerController player) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callBack = callBack;
        this.player = player;
    }

    public void acquireAudioFocus() {
        // A denied request is only logged; the caller is not told and playback is not changed.
        int result = audioManager.requestAudioFocus(focusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Log.d(TAG, "acquireAudioFocus: " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                ? "granted" : "not granted"));
    }

    public void abandonAudioFocus() {
        // This must be the same listener instance that was passed to the request, which is why it
        // is a single final field.
        audioManager.abandonAudioFocus(focusChangeListener);
        Log.d(TAG, "abandonAudioFocus");
    }

    private void pausePlayer() {
        // Only a playing player is paused, so a repeated loss does not pause it a second time.
        if (player.isPlaying()) {
            Log.d(TAG, "Pausing playback on audio focus loss");
            player.pauseVideo();
        }
    }
}
