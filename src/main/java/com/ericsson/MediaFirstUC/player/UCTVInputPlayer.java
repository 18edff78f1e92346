/*
 * Plays live TV channels through an Android TvView placed in the player layout. getInstance hands
 * out a single shared instance; later calls only swap in the newest native player handle. Setup
 * registers this player as the layout handler, initLayout creates or re-attaches the view on the
 * UI thread, the data source supplies a numeric channel id, and starting playback tunes the view
 * to that channel's input and URI. Pause uses the TV input's time-shift calls, and mute uses the
 * view's stream volume.
 */
package com.ericsson.MediaFirstUC.player;

import android.annotation.SuppressLint;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ericsson.MediaFirstUC.core.BaseActivity;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.playerLayout.IPlayerLayoutHandler;
import com.ericsson.MediaFirstUC.playerLayout.PlayerLayoutManager;

import java.util.List;

public class UCTVInputPlayer extends BasePlayer implements IPlayerLayoutHandler{

    private TvView mTvView = null;
    private long currentChannel = 0;
    private static final String TAG = "UCTvInputPlayer";
    /**
     * Guarded by instanceLock, so concurrent getInstance calls create only one player.
     */
    private static UCTVInputPlayer instance = null;
    private static Object instanceLock = new Object();
    private boolean isPaused;

    /**
     * Each override only calls the default behaviour, so no TV input event changes this player's
     * state.
     */
    private TvView.TvInputCallback mCallback = new TvView.TvInputCallback() {
        @Override
        public void onConnectionFailed(String inputId) {
            super.onConnectionFailed(inputId);
        }

        @Override
        public void onDisconnected(String inputId) {
            super.onDisconnected(inputId);
        }

        @Override
        public void onChannelRetuned(String inputId, Uri channelUri) {
            super.onChannelRetuned(inputId, channelUri);
        }

        @Override
        public void onTracksChanged(String inputId, List<TvTrackInfo> tracks) {
            super.onTracksChanged(inputId, tracks);
        }

        @Override
        public void onTrackSelected(String inputId, int type, String trackId) {
            super.onTrackSelected(inputId, type, trackId);
        }

        @Override
        public void onVideoSizeChanged(String inputId, int width, int height) {
            super.onVideoSizeChanged(inputId, width, height);
        }

        @Override
        public void onVideoAvailable(String inputId) {
            super.onVideoAvailable(inputId);
        }

        @Override
        public void onVideoUnavailable(String inputId, int reason) {
            super.onVideoUnavailable(inputId, reason);
        }

        @Override
        public void onContentAllowed(String inputId) {
            super.onContentAllowed(inputId);
        }

        @Override
        public void onContentBlocked(String inputId, TvContentRating rating) {
            super.onContentBlocked(inputId, rating);
        }

        @Override
        public void onTimeShiftStatusChanged(String inputId, int status) {
            super.onTimeShiftStatusChanged(inputId, status);
        }


    };

    UCTVInputPlayer(PlayerManager pm, long nativePlayer) {
        super(pm, nativePlayer);
        currentChannel = 0;
    }

    public static UCTVInputPlayer getInstance(long nativePlayer) {
        Log.i(TAG,"getInstance()");

        synchronized (instanceLock) {
            if (instance == null) {
                instance = new UCTVInputPlayer(PlayerManager.getInstance(), nativePlayer);
            }
            else {
                // An existing instance keeps its view, channel and pause flag; only the native
                // handle is replaced.
                instance.nativePlayer = nativePlayer;
            }
        }

        return instance;
    }

    @Override
    public int getPlayerID() {
        return PlayerManager.PLAYER_TYPES.UMC_PLAYER_TVINPUT.ordinal();
    }


    @Override
    public void initLayout(final RelativeLayout layout, Surface s) {
        Log.e(TAG, "initLayout");

        if (layout == null) {
            Log.e(TAG, "Layout object is null! Layout not initialized!");
            return;
        }

        // View work is posted to the UI thread, so the view may not exist yet when this method
        // returns. The Surface argument is not used.
        Helper.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {

                // The view is built once and then reused. Later calls re-add it only when it has
                // been detached, since a view can have only one parent.
                if (mTvView == null) {
                    Log.i(TAG, "initializing TvView");
                    mTvView = new TvView(Helper.getMainActivity().getApplicationContext());
                    RelativeLayout.LayoutParams p =
                            new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);

                    p.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mTvView.setLayoutParams(p);
                    mTvView.setCallback(mCallback);

                    layout.addView(mTvView);

                } else if (mTvView.getParent() == null) {
                    layout.addView(mTvView);
                }
            }
        });
    }

    @Override
    public void deinitLayout(final RelativeLayout layout) {
        if (layout == null) {
            Log.e(TAG, "Layout object is null.");
            return;
        }

        // Only detaches the view; the object is kept for the next initLayout.
        Helper.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mTvView != null) {
                    layout.removeView(mTvView);
                }
            }
        });
    }

    @Override
    public void doPlayerSetup() {
        Log.d(TAG, "doPlayerSetup");
        // Tears down the active layout, then registers this player and its type before
        // initialising the layout, and only after that runs the base setup.
        PlayerLayoutManager.getInstance().deinitLayout();
        PlayerLayoutManager.getInstance().registerLayoutHandler(this);

        PlayerLayoutManager.getInstance().setCurrentPlayerType(PlayerManager.PLAYER_TYPES.UMC_PLAYER_TVINPUT);
        PlayerLayoutManager.getInstance().initLayout();

        super.doPlayerSetup();
    }

    @Override
    public void doSetDataSource(String src) throws Exception {

        Log.d(TAG, "doSetDataSource() - data source is: " + src);
        // The source must be a decimal channel id that fits in an int. Anything else throws
        // NumberFormatException and leaves the previous channel in place.
        currentChannel = Integer.parseInt(src);

    }

    @Override
    public void doStartPlaying() throws Exception {
        super.doStartPlaying();

        Log.d(TAG, "doStartPlaying()");
        BaseActivity mainActivity = (BaseActivity) Helper.getMainActivity();
        isPaused = false;

        // Dereferences the view built by initLayout, so it relies on that UI-thread work having
        // already run. The input id is looked up from the main activity for the channel.
        mTvView.tune(mainActivity.getInputIdForSelectedChannel(currentChannel), TvContract.buildChannelUri(currentChannel));

    }

    @Override
    public void doStopPlayback() throws Exception {
        Log.d(TAG,"doStopPlayback()");
        Helper.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mTvView != null) {
                    // Resetting ends the tune but keeps the view object and the current channel,
                    // so a later start can tune again.
                    mTvView.reset();
                }
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    public void doPause() throws Exception{

        Log.d(TAG,"doPause()");

        // Acts as a toggle, so each call flips between time-shift pause and resume based on the
        // local flag, not the input's actual state; a start clears the flag.
        if (!isPaused) {
            mTvView.timeShiftPause();
            isPaused = true;
        } else {
            mTvView.timeShiftResume();
            isPaused = false;
        }
    }

    @Override
    public void doMute() throws Exception{
        Log.d(TAG, "doMute()");
        // Volume 0.0 silences the stream and 1.0 restores full volume; any earlier level is not
        // remembered.
        mTvView.setStreamVolume(0.0f);
    }

    @Override
    public void doUnmute() throws Exception{
        Log.d(TAG, "doUnmute()");
        mTvView.setStreamVolume(1.0f);
    }

    @Override
    public boolean shouldReuseSurface() {
        // Playback draws through this player's own TvView rather than a supplied Surface.
        return false;
    }

}
