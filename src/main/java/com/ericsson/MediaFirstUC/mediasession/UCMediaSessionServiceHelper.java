/*
 * Process-wide singleton for the app side of the media session. initialize connects a
 * MediaBrowserCompat to UCMediaSessionService, and once it connects, onConnected builds a
 * MediaControllerCompat from the session token. It also relays players to the service: the service
 * registers itself through setUCMediaSessinCallback when created, and setMediaPlayer passes a
 * player on only while that registration exists.
 */
package com.ericsson.MediaFirstUC.mediasession;

import android.app.Activity;
import android.content.ComponentName;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

public class UCMediaSessionServiceHelper {
    private static final String TAG = "UCMediaSessionServiceHelper";
    private static UCMediaSessionServiceHelper instance;
    private static final Object instanceLock = new Object();

    private Activity mMainActivity;
    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;

    private MediaBrowserConnectionCallback mMediaBrowserConnectionCallback;
    private MediaControllerCallback mMediaControllerCallback;
    private IUCMediaSessionCallback mUCMediaSessionCallback;

    /**
     * The null check runs under instanceLock, so only one instance is ever created.
     */
    public static UCMediaSessionServiceHelper getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new UCMediaSessionServiceHelper();
            }
        }
        return instance;
    }

    /**
     * A null activity or an existing browser makes this a no-op; once deinitialize clears
     * mMediaBrowser, it can connect again.
     */
    public void initialize(Activity mainActivity) {
        Log.e(TAG, "initialize()");
        if (mainActivity == null) {
            Log.e(TAG, "Invalid activity reference!");
            return;
        }

        if (mMediaBrowser != null) {
            Log.d(TAG, "MediaSession is already initialized.");
            return;
        }

        mMainActivity = mainActivity;
        mMediaBrowserConnectionCallback = new MediaBrowserConnectionCallback();
        mMediaControllerCallback = new MediaControllerCallback();
        mMediaBrowser = new MediaBrowserCompat(mMainActivity, new ComponentName(mMainActivity, UCMediaSessionService.class),
                mMediaBrowserConnectionCallback, null);

        // Connecting is asynchronous; the controller exists only after
        // MediaBrowserConnectionCallback.onConnected runs.
        mMediaBrowser.connect();
    }

    /**
     * Disconnects the browser and releases the controller. The service callback is kept.
     */
    public void deinitialize() {
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
            mMediaController = null;
        }
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
        }
        mMainActivity = null;
        mMediaBrowserConnectionCallback = null;
        mMediaControllerCallback = null;

        mMediaBrowser = null;
    }

    public void setUCMediaSessinCallback(IUCMediaSessionCallback callback) {
        Log.e(TAG, "setUCMediaPlayerReadyCallback");
        mUCMediaSessionCallback = callback;
    }

    public void removeUCMediaSessinCallback() {
        Log.e(TAG, "removeUCMediaPlayerReadyCallback");
        mUCMediaSessionCallback = null;
    }

   /**
    * If the service is not registered, for example before its onCreate or after its onDestroy, the
    * player is dropped with only a log.
    */
   public void setMediaPlayer(IUCMediaPlayer mediaPlayer) {
        if (mUCMediaSessionCallback == null) {
            Log.e(TAG, "Unable to get MediaSessionService");
            return;
        }

        // A direct call, so the service's setMediaPlayer runs on the caller's thread.
        mUCMediaSessionCallback.onUCMediaPlayerReady(mediaPlayer);
   }


    public class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            Log.d(TAG, "MediaBrowserConnectionCallback: onConnected");
            // Checks identity against the current callback field, so a connection started by an
            // earlier initialize cannot install a controller.
            if (this != mMediaBrowserConnectionCallback) {
                return;
            }
            try {
                // Uses the activity stored at initialize; a connection that completes after
                // deinitialize is ignored.
                mMediaController = new MediaControllerCompat(mMainActivity, mMediaBrowser.getSessionToken());
                mMediaController.registerCallback(mMediaControllerCallback);
            } catch (RemoteException remoteException) {
                Log.e(TAG, "MediaBrowserConnectionCallback: onConnected. Error:" + remoteException.getMessage());
                // The RemoteException leaves onConnected as an unchecked RuntimeException, and no
                // controller is registered.
                throw new RuntimeException(remoteException);
            }
        }
    }

    /**
     * mMediaController is private and only registered and unregistered here, so this log is the
     * only use made of its state changes.
     */
    public class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            Log.d(TAG, "MediaControllerCallback: onPlaybackStateChanged");
        }
    }

    /**
     * True only for the play, pause and play/pause key codes; other media keys such as next or
     * stop return false.
     */
    public boolean isKeyEventMediaCommand(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            return true;
        return false;
    }
}
