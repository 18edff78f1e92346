/*
 * Mirrors the player into an Android media session. On create, the service builds a
 * MediaSessionCompat and registers itself with the helper singleton, which later hands it a player
 * through onUCMediaPlayerReady. Player events such as play, pause, stop, buffering and seek
 * completion become PlaybackStateCompat updates that carry the player's current position. The
 * isStatePlaying flag lets buffering and seek completion return to playing or paused. Transport
 * controls go the other way: the inner callback turns them into PlayerManager play, pause and
 * relative-seek calls. The browser side exposes one fixed root and sends no child items.
 */
package com.ericsson.MediaFirstUC.mediasession;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.ericsson.MediaFirstUC.player.IPlayerStateListener;
import com.ericsson.MediaFirstUC.player.PlayerManager;

import java.util.List;

public class UCMediaSessionService extends MediaBrowserServiceCompat  implements IPlayerStateListener, IUCMediaSessionCallback {

    /**
     * Action bit mask advertised with every playback state built in updatePlaybackState.
     */
    private static final long MEDIA_ACTIONS = 894L;
    private static final String TAG = "UCMediaSessionService";

    private MediaSessionCompat mSession;
    private MediaSessionCallback mCallback;

    private IUCMediaPlayer mMediaPlayer;

    /**
     * Skip next jumps 30 s forward and skip previous jumps 7 s back from the current position;
     * both are converted to whole seconds in seekTo.
     */
    private final long SKIP_NEXT_TIME_MS = 30 * 1000;
    private final long SKIP_PREVIOUS_TIME_MS = 7 * 1000;
    /**
     * Set by play and cleared by pause and stop; buffering and seeks leave it alone, so their
     * completion can restore PLAYING or PAUSED.
     */
    private boolean isStatePlaying = false;
    private final int MS_IN_SEC = 1000;

    /**
     * Only REGULAR_SPEED is used, and its ordinal 1 becomes the playback speed 1.0f, so reordering
     * the constants changes the published speed.
     */
    private enum PlayerSpeed {
        NOT_PLAYING, REGULAR_SPEED, FF, FF_x2, FF_x3
    };

    public UCMediaSessionService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        initializeMediaSession();
    }

    /**
     * Every later method checks mSession, and registering with the helper comes last, so a player
     * can only arrive after the session and its token exist.
     */
    private void initializeMediaSession() {
        Log.d(TAG, "initializeMediaSession()");
        // Create a MediaSessionCompat
        mSession = new MediaSessionCompat(this, TAG);
        if (mSession == null) {
            Log.e(TAG, "Failed to create MediaSession");
            return;
        }

        // Create Media session callback and assign it to media session object.
        mCallback = new MediaSessionCallback();
        mSession.setCallback(mCallback);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            // In Android 7.1 and prior, a session must explicitly declare that it handles media button commands.
            mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }

        // Set session token so that client activities can communicate with it.
        setSessionToken(mSession.getSessionToken());

        // Save reference to UCMediaSessionService
        UCMediaSessionServiceHelper.getInstance().setUCMediaSessinCallback(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        // Asks the service to stop when the app's task is removed.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Unregisters from the helper first so no new player is handed over during teardown, then
        // detaches from the player and releases the session.
        UCMediaSessionServiceHelper.getInstance().removeUCMediaSessinCallback();
        if (mMediaPlayer != null) {
            mMediaPlayer.removeListener(this);
        }
        if (mSession != null)
            mSession.release();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(TAG, "onGetRoot");
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "onLoadChildren");
        // detach() without a later sendResult leaves the client's load pending; this code never
        // sends any items.
        result.detach();
    }

    /**
     * Moves this listener from any previous player to the new one and publishes PAUSED at the new
     * player's position; mediaPlayer must be non-null or addListener throws.
     */
    private void setMediaPlayer(IUCMediaPlayer mediaPlayer) {
        Log.d(TAG, "setMediaPlayer");
        if (mMediaPlayer != null) {
            mMediaPlayer.removeListener(this);
        }
        mMediaPlayer = mediaPlayer;
        mMediaPlayer.addListener(this);

        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED, PlayerSpeed.REGULAR_SPEED.ordinal());
    }

    /**
     * Reads a fresh position on every call, so a state is published only when the position is
     * known; a negative position (no player yet, or a failed read) skips the update entirely.
     */
    private void updatePlaybackState(int state, float speed) {
        if (mSession == null) {
            Log.e(TAG, "MediaSession is not initialized");
            return;
        }

        long currentMediaPlayerPosition = getCurrentMediaPlayerPosition();
        if (currentMediaPlayerPosition < 0) {
            Log.e(TAG, "Playback postition can not be less than 0");
            return;
        }

        try {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                    .setActions(MEDIA_ACTIONS)
                    .setState(state, currentMediaPlayerPosition, speed);

            mSession.setPlaybackState(stateBuilder.build());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Unable to update playback state. " + e.getMessage());
        }

        Log.d(TAG, "Media session state update: " + state + " position " + currentMediaPlayerPosition);
    }

    @Override
    public void onUCMediaPlayerReady(IUCMediaPlayer mediaPlayer) {
        Log.d(TAG, "onUCMediaPlayerReady()");
        setMediaPlayer(mediaPlayer);
    }

    @Override
    public void onPlay() {
        Log.d(TAG, "onPlay()");

        if (mSession == null) {
            Log.e(TAG, "Media session not initialized.");
            return;
        }

        // Recorded so that restorePreviousPlaybackState returns to PLAYING after buffering or a
        // seek.
        isStatePlaying = true;
        mSession.setActive(true);
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, PlayerSpeed.REGULAR_SPEED.ordinal());
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        if (mSession == null) {
            Log.e(TAG, "Media session not initialized.");
            return;
        }

        isStatePlaying = false;
        mSession.setActive(false);
        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED, PlayerSpeed.REGULAR_SPEED.ordinal());
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");

        // Unlike onStop, pausing leaves the session active.
        isStatePlaying = false;
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED, PlayerSpeed.REGULAR_SPEED.ordinal());
    }

    @Override
    public void onBuffering() {
        Log.d(TAG, "onBuffering()");
        // isStatePlaying is untouched, so onBufferingCompleted can tell what to restore.
        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, PlayerSpeed.REGULAR_SPEED.ordinal());
    }

    @Override
    public void onSeekCompleted() {
        Log.d(TAG, "onSeekCompleted()");
        restorePreviousPlaybackState();
    }

    @Override
    public void onBufferingCompleted() {
        Log.d(TAG, "onBufferingCompleted()");
        restorePreviousPlaybackState();
    }

    /**
     * Example: play, then buffering, then buffering completed gives PLAYING; pause, then seek
     * completed gives PAUSED; stop followed by a seek also gives PAUSED, because isStatePlaying is
     * false.
     */
    private void restorePreviousPlaybackState() {
        Log.d(TAG, "restorePreviousPlaybackState() restore to previous playback state - isStatePlaying " + isStatePlaying);

        if (mSession == null) {
            Log.e(TAG, "Media session not initialized.");
            return;
        }

        int state = PlaybackStateCompat.STATE_PAUSED;
        if (isStatePlaying) {
            state = PlaybackStateCompat.STATE_PLAYING;
            mSession.setActive(true);

        }
        updatePlaybackState(state, PlayerSpeed.REGULAR_SPEED.ordinal());
    }

    /**
     * Returns -1 when the player is missing (the NullPointerException is caught) or throws;
     * callers treat any negative value as unknown.
     */
    private long getCurrentMediaPlayerPosition() {
        long playbackPosition = -1;

        try {
            playbackPosition = mMediaPlayer.doGetCurrentPosition();
            Log.d(TAG, "Playback position: " + playbackPosition);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get current position from Media Player. " + e.getMessage());
        }

        return playbackPosition;
    }

    /**
     * Builds an absolute target and sends the player a relative seek in whole seconds. Example: at
     * 100000 ms, skip next targets 130000 and sends 30; onSeekTo(45500) at 100000 sends
     * -54500/1000 = -54, because integer division truncates toward zero.
     */
    private void seekTo(long currentPosition, long timeDeltaMs) {
        long newPositionMs = currentPosition + timeDeltaMs;
        long currentMediaPlayerPosition = getCurrentMediaPlayerPosition();
        if (currentMediaPlayerPosition < 0) {
            Log.e(TAG, "seekTo: playback position unknown, seek skipped");
            return;
        }
        long deltaInSeconds = (newPositionMs - currentMediaPlayerPosition) / MS_IN_SEC;
        Log.d(TAG, "seekTo: deltaInSeconds: " + deltaInSeconds);
        PlayerManager.getInstance().webSeek(deltaInSeconds);
    }

    /**
     * Receives transport controls from session clients and forwards them to PlayerManager without
     * touching the session state; the resulting state comes back through the listener methods
     * above.
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        private static final String TAG_MS = "UCMediaSessionCallback";

        @Override
        public void onPlay() {
            super.onPlay();

            Log.d(TAG_MS, "onPlay() isStatePlaying " + isStatePlaying);

            if (mSession == null) {
                Log.e(TAG_MS, "Media session not initialized.");
                return;
            }

            Log.d(TAG_MS, "Current session state: " + mSession.getController().getPlaybackState().getState());
            PlayerManager.getInstance().webPlay();
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d(TAG_MS, "onPause() isStatePlaying " + isStatePlaying);

            if (mSession == null) {
                Log.e(TAG_MS, "Media session not initialized.");
                return;
            }

            Log.d(TAG_MS, "Current session state: " + mSession.getController().getPlaybackState().getState());
            PlayerManager.getInstance().webPause();
        }

        @Override
        public void onSkipToNext() {
            Log.d(TAG_MS, "onSkipToNext");
            long currentPosition = getCurrentMediaPlayerPosition();
            seekTo(currentPosition, SKIP_NEXT_TIME_MS);
        }

        @Override
        public void onSkipToPrevious() {
            Log.d(TAG_MS, "onSkipToPrevious");
            long currentPosition = getCurrentMediaPlayerPosition();
            seekTo(currentPosition, -SKIP_PREVIOUS_TIME_MS);
        }

        @Override
        public void onSeekTo(long pos) {
            Log.d(TAG_MS, "onSeekTo");
            long currentPosition = pos;
            seekTo(currentPosition, 0);

        }

        /**
         * Fast forward and rewind are only logged and never reach the player.
         */
        @Override
        public void onFastForward() {
            super.onFastForward();
            Log.d(TAG_MS, "onFastForward");
        }

        @Override
        public void onRewind() {
            super.onRewind();
            Log.d(TAG_MS, "onRewind");
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            Log.d(TAG_MS, "onMediaButtonEvent()" + ((KeyEvent) mediaButtonEvent.getExtras().get("android.intent.extra.KEY_EVENT")).toString());
            // Delegating lets the base class turn media keys into onPlay, onPause and the other
            // callbacks here.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    }
}
