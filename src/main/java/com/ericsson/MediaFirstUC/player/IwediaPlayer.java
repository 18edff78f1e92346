/*
 * Drives on-demand playback through a DTV middleware reached via IDTVManager, covering start,
 * pause, seek, track selection, closed captions, subtitles, DRM key delivery and diagnostics on
 * one route id. A single instance is built by getInstance. Its constructor connects to the service
 * with a blocking call, resolves the live route id and registers DRM, on-demand, diagnostics and
 * subtitle callbacks. Requests that arrive before playback runs (seek, CC, subtitle track, audio
 * track) are kept in lock-guarded fields and applied when the on-demand callback reports the first
 * rendered frame. playerState is shared by the public do* methods and the asynchronous callbacks.
 * Every event goes upward with the nativePlayer handle, either through myManager or through
 * postPlayerCallback.
 */
package com.ericsson.MediaFirstUC.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.ericsson.MediaFirstUC.core.C;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.net.NetworkBroadcastReceiver;
import com.ericsson.MediaFirstUC.playerLayout.IPlayerLayoutHandler;
import com.ericsson.MediaFirstUC.playerLayout.PlayerLayoutManager;
import com.ericsson.MediaFirstUC.views.AspectRatioSurfaceView;
import com.iwedia.dtv.A4TVStatus;
import com.iwedia.dtv.DTVServiceLocator;
import com.iwedia.dtv.IDTVManager;
import com.iwedia.dtv.audio.AudioTrack;
import com.iwedia.dtv.diagnostics.IDiagnosticsCallback;
import com.iwedia.dtv.display.SurfaceBundle;
import com.iwedia.dtv.ondemand.IOnDemandCallback;
import com.iwedia.dtv.route.broadcast.routemanager.Routes;
import com.iwedia.dtv.subtitle.ISubtitleCallback;
import com.iwedia.dtv.subtitle.SubtitleTrack;
import com.iwedia.dtv.subtitle.SubtitleType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * IwediaPlayer extension of {@link BasePlayer} for interaction with iWedia middleware.
 *
 */
public class IwediaPlayer extends BasePlayer implements IPlayerLayoutHandler {
    /**
     * Interface to iWedia player service.
     */
    private static IDTVManager mDtvManager = null;

    /**
     * Video layer for iWedia player.
     */
    private static final int IWEDIA_PLAYER_PRIMARY_VIDEO_LAYER = 0;

    /**
     * Primary subtitle layer for iWedia player.
     */
    private static final int IWEDIA_PLAYER_PRIMARY_SUBTITLE_LAYER = 16;

    /**
     * Secondary subtitle layer for iWedia player.
     */
    private static final int IWEDIA_PLAYER_SECONDARY_SUBTITLE_LAYER = 17;

    /**
     * Instance of iWedia player.
     */
    private static IwediaPlayer instance;

    /**
     * Gate for synchronization of instance retrieval
     */
    private static final Object instanceLock = new Object();

    // iWedia player specific tags
    private static final String TAG = "IwediaPlayer";
    /**
     * Used once, in the constructor, to obtain the static mDtvManager through a blocking connect.
     */
    private DTVServiceLocator mDTVServiceLocator = null;

    // Current player state
    private IwediaPlayerInternalState playerState;

    // Player surfaces
    private AspectRatioSurfaceView mContentPlaybackView = null;
    /**
     * Overlay for the primary subtitle layer. surfaceSetup creates it on first use and keeps it
     * across layout cycles, so its holder callback is registered only once.
     */
    private SurfaceView mSubtitleView = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Holder of mSubtitleView. Its callback hands the current surface to the middleware each time
     * the surface changes and unbinds it when the surface is destroyed.
     */
    private SurfaceHolder mSubtitleSurfaceHolder = null;

    // Web VTT surface
    private SurfaceView mWebVTTView = null;
    /**
     * Holder of mWebVTTView. Its callback binds the surface to the secondary subtitle layer rather
     * than the primary one.
     */
    private SurfaceHolder mWebVTTSurfaceHolder = null;

    // Surface holder callbacks
    private SurfaceHolder.Callback mSurfaceHolderCallback;
    private SurfaceHolder.Callback mWebVTTSurfaceHolderCallback;

    /**
     * Built in the constructor with this player and myManager. doSetDrmResponse calls
     * sendDRMResponse on it after the key bytes have been handed to the middleware.
     */
    private IwediaPlayerDRMCallback iWediaPlayerDRMCallback = null;

    // Data source for playing media
    private String mDataSourcePath = null;

    // Layout manager instance for surfaces handling
    private static PlayerLayoutManager mLayoutManager = null;

    // Route ID for play
    private int mRouteId;

    // Last current position
    private long lastCurrentPosition = 0;
    
    // Video size 16:9 value (for AR)
    private static final float VIDEO_SIZE_AR_VALUE_16_9 = 16f/9f;

    /**
     * Guards the preloading flag. doPreload sets it and clears it within the same locked block, so
     * it reads true only while the preload-complete event is being posted.
     */
    private final Object preloadLock = new Object();
    private boolean preloading = false;

    // CC section
    private final Object ccInstanceLock = new Object();
    /**
     * Desired CC state. When queueDoSetCC is set, the first-frame handler turns CC on or off
     * according to this flag.
     */
    private boolean isCCEnabled = false;
    /**
     * Set by doSetCC while playback is neither PLAYING nor BUFFERING. The first-frame handler
     * consumes it under ccInstanceLock and then clears it.
     */
    private boolean queueDoSetCC = false;
    
    // Subtitle section
    private final Object subtitleInstanceLock = new Object();
    /**
     * True when doSetSubtitleTrack arrived before PLAYING. The first-frame handler then tries
     * requestedSubtitleTrack and clears this flag whether or not a track matched.
     */
    private boolean isSetSubtitleRequested = false;
    /**
     * Name of the DVB subtitle track to select once the first frame is rendered. It is compared
     * against track names with exact equality.
     */
    private String requestedSubtitleTrack = "";
    /**
     * Shared subtitle switch written by both doSetSubtitleState and doSetCC. While it is false,
     * doSetSubtitleTrack returns early and the first-frame handler skips any queued subtitle
     * track.
     */
    private boolean isSubtitleEnabled = false;
    
    // Seek section
    private final Object seekInstanceLock = new Object();
    /**
     * Pending-seek flag. It is set when a seek cannot be issued now (during RE_INIT_PLAYBACK, or
     * after a refused seek) and by doPause. play turns it into playFrom, and the first-frame
     * handler issues it as a seek and then clears it.
     */
    private boolean seekRequested = false;
    /**
     * Pending seek target in seconds, the unit the middleware seek and playFrom calls take.
     */
    private double seekRequestedTime = 0;
    private long timeLinePosition;
    private long previousPosition;

    // Other values
    @SuppressWarnings("unused")
    private boolean isFirstTime = false;
    /**
     * Holds the last speed value delivered by the on-demand callback. Nothing in this class reads
     * it.
     */
    @SuppressWarnings("unused")
    private int playbackSpeed = 0;
    
    // Variables section
    private String currentAudioTrack = "";
    /**
     * Guards currentAudioTrack, which doSetAudioTrack fills before playback starts and the
     * first-frame handler reads to select that track.
     */
    private final Object audioTrackInstanceLock = new Object();
    
    /**
     * Created and registered in doPlayerSetup, unregistered and cleared in doRelease. It reports
     * HDMI loss while video is playing or buffering.
     */
    private IwediaHDMIBroadcastReceiver iwediaHDMIBroadcastReceiver;


    /**
     * IwediaPlayer constructor.
     *
     * @param manager current player manager
     * @param nativePlayer current native player reference
     */
    IwediaPlayer(PlayerManager manager, long nativePlayer) {
        // nativePlayer and myManager are fields of the base class, and the base constructor runs
        // before anything below.
        super(manager, nativePlayer);
        this.nativePlayer = nativePlayer;
        playerState = IwediaPlayerInternalState.IDLE;
        // The DRM callback is given myManager, which is available only after the base constructor
        // has run.
        iWediaPlayerDRMCallback = new IwediaPlayerDRMCallback(this, myManager);
        mContentPlaybackView = null;
        mSubtitleView = null;
        mWebVTTView = null;
        mDTVServiceLocator = new DTVServiceLocator();
        // Blocks the calling thread until the locator answers. On success it also resolves
        // mRouteId, which every later middleware call passes as its route.
        connectToiWediaPlayerService(Helper.getMainActivity().getApplicationContext());
        // The layout manager is held in a static field and so is shared by every instance.
        mLayoutManager = PlayerLayoutManager.getInstance();

        // Register DRM callback
        try {
            // Each registration below uses the connection made above. A RemoteException is only
            // logged, so construction still completes with the remaining callbacks registered.
            Log.d(TAG, "DrmControl callback registration ended with: " + mDtvManager.getDrmControl().registerHandlerCallback(iWediaPlayerDRMCallback));
        } catch (RemoteException exception) {
            Log.e(TAG, "Exception while registering DrmControl callback");
            exception.printStackTrace();
        }
        
        // Register On Demand callback
        try {
            mDtvManager.getOnDemandControl().registerCallback(new IwediaPlayerOnDemandCallback());
        } catch (RemoteException error) {
            Log.e(TAG, "Exception while trying to register onDemand callback: " + error.toString());
            error.printStackTrace();
        }

        // Register Diagnostics callback
        try {
            mDtvManager.getDiagnosticsControl().registerCallback(new IwediaPlayerDiagnosticsCallback());
        } catch (RemoteException error) {
            Log.e(TAG, "Exception while trying to register diagnostics callback: " + error.toString());
            error.printStackTrace();
        }

        // Register subtitle callback
        try {
            // Field initialisers run before this constructor body, so mComediaSubtitleCallback is
            // already set when it is registered here.
            mDtvManager.getSubtitleControl().registerCallback(mComediaSubtitleCallback);
        } catch (RemoteException error) {
            Log.e(TAG, "Exception while trying to register diagnostics callback: " + error.toString());
            error.printStackTrace();
        }
    }
    
    /**
     * Its single method is empty, so track-count updates are ignored. Subtitle counts are instead
     * queried from the middleware on demand by the track getters.
     */
    private ISubtitleCallback mComediaSubtitleCallback = new ISubtitleCallback.Stub() {
        @Override
        public void updateTrackCount(SubtitleType type, int trackCount) throws RemoteException {}
     };


    /**
     * Retrieve IwediaPlayer instance with given parameters.
     *
     * @param nativePlayer current native player pointer
     * @return player instance
     */
    public static IwediaPlayer getInstance(long nativePlayer) {
        // The first call builds the instance, which connects to the service and registers
        // callbacks. Later calls only swap in the new native handle, so every event after that
        // reports to the latest handle.
        Log.d(TAG, "getInstance()");
        // The lock stops two concurrent first calls from each constructing an instance and
        // registering callbacks twice.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new IwediaPlayer(PlayerManager.getInstance(), nativePlayer);
            } else {
                instance.nativePlayer = nativePlayer;
            }
        }
        return instance;
    }

    /**
     * @return PLAYER_TYPES iwedia player
     */
    @Override
    public int getPlayerID() {
        Log.d(TAG, "getPlayerID()");
        // The id is the ordinal of UMC_PLAYER_IWEDIA in PlayerManager.PLAYER_TYPES, so reordering
        // that enum changes the value returned.
        return PlayerManager.PLAYER_TYPES.UMC_PLAYER_IWEDIA.ordinal();
    }

    /**
     * Callback to initialize player layout and surface.
     *
     * @param layout layout rep. in which surface should be placed
     * @param surface instance of the player
     */
    @Override
    public void initLayout(final RelativeLayout layout, final Surface surface) {
        Log.d(TAG, "initLayout()");
        // A null layout or a null surface ends setup with only a log, leaving all views and layer
        // bindings untouched.
        if (layout == null) {
            Log.e(TAG, "initLayout(): Error! Layout object is null! Layout not initialized!");
            return;
        } else if (surface == null) {
            Log.e(TAG, "initLayout(): Surface object is null! Surface not initialized!");
            return;
        }
        surfaceSetup(layout, surface);
    }

    /**
     * Surface setup for subtitle, video content and web VTT.
     * @param layout relative zoom layout
     * @param surface surface related to layout
     */
    private void surfaceSetup(final RelativeLayout layout, final Surface surface) {
        Log.d(TAG, "surfaceSetup()");
        // Surface creation need to be run on UI thread
        Helper.getMainActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try {
                    //Video content
                    mContentPlaybackView = (AspectRatioSurfaceView) 
                            mLayoutManager.getVideoSurfaceView();
                    // This already runs on the UI thread, so the runOnUiThread inside
                    // handleAspectRatioChange executes immediately, after mContentPlaybackView has
                    // been assigned above.
                    handleAspectRatioChange(VIDEO_SIZE_AR_VALUE_16_9);
                    // The surface passed into initLayout, not the view's own holder surface, is
                    // bound to video layer 0.
                    mDtvManager.getDisplayControl()
                            .setVideoLayerSurface(IWEDIA_PLAYER_PRIMARY_VIDEO_LAYER, new SurfaceBundle(surface));

                    // Created once and reused later. The holder callback is added only on
                    // creation, so repeated setups do not stack callbacks on the same holder.
                    if (mSubtitleView == null) {
                        Log.d(TAG, "surfaceSetup(): init subtitle view");
                        mSubtitleView = new SurfaceView(Helper.getMainActivity().getApplicationContext());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                        );
                        mSubtitleView.setLayoutParams(params);
                        // Media-overlay z-order places this surface above the video surface so
                        // subtitles draw on top of the picture.
                        mSubtitleView.setZOrderMediaOverlay(true);
                        mSubtitleSurfaceHolder = mSubtitleView.getHolder();
                        // A format with an alpha channel, so areas without subtitle pixels stay
                        // transparent over the video.
                        mSubtitleSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
                        mSubtitleSurfaceHolder.addCallback(new IwediaPlayerSubtitleSurfaceHolderCallback());
                    }
                    // A view that still has a parent is left where it is. Calling initLayout twice
                    // on the same layout therefore does not add it twice.
                    if (mSubtitleView.getParent() == null) {
                        layout.addView(mSubtitleView);
                    }
                    
                    // Same lazy creation as the subtitle view. Its own callback class binds it to
                    // the secondary subtitle layer.
                    if (mWebVTTView == null) {
                        Log.d(TAG, "surfaceSetup(): init webvtt view");
                        mWebVTTView = new SurfaceView(Helper.getMainActivity().getApplicationContext());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                        );
                        mWebVTTView.setLayoutParams(params);
                        mWebVTTView.setZOrderMediaOverlay(true);
                        mWebVTTSurfaceHolder = mWebVTTView.getHolder();
                        mWebVTTSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
                        mWebVTTSurfaceHolder.addCallback(new IwediaPlayerWebVTTSurfaceHolderCallback());
                    }                    
                    if (mWebVTTView.getParent() == null) {
                        Log.d(TAG, "surfaceSetup(): add webvtt view");
                        layout.addView(mWebVTTView);
                    }
                    
                } catch (final Exception e) {
                    // Any exception, including a failed cast of the video view, is logged, and the
                    // steps after it in this runnable are skipped.
                    Log.e(TAG, "Surface setup failed with exception: " + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Callback to be called when deinitializing layout.
     *
     * @param layout layout for deinitialization
     */
    @Override
    public void deinitLayout(final RelativeLayout layout) {
        Log.d(TAG, "deinitLayout()");
        // A null layout skips cleanup entirely.
        if (layout == null) {
            Log.e(TAG, "deinitLayout(): layout object is null! Layout not initialized!");
            return;
        }
        surfaceCleanup(layout);
    }

    /**
     * Surface cleanup process for current player.
     *
     * @param layout layout that will be cleared
     */
    private void surfaceCleanup(final RelativeLayout layout) {
        Log.d(TAG, "surfaceCleanup()");
        // View removal has to happen on the UI thread, so the work is posted there like
        // surfaceSetup.
        Helper.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unbinds the primary subtitle layer before removing its view. The WebVTT view
                    // and the video layer binding are left as they are.
                    mDtvManager.getDisplayControl().setVideoLayerSurface(IWEDIA_PLAYER_PRIMARY_SUBTITLE_LAYER, null);
                    layout.removeView(mSubtitleView);
                } catch (final Exception e) {
                    Log.e(TAG, "surfaceCleanup(): failed with exception: " + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handle aspect ratio change.
     *
     * @param aspectRatioChanged new aspect ratio
     */
    private void handleAspectRatioChange(final float aspectRatioChanged) {
        Log.d(TAG, "Setting aspect ratio: " + aspectRatioChanged);
        Helper.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view's ratio is set to VIDEO_SIZE_AR_VALUE_16_9, about 1.778. If the video
                // view has not been assigned yet, only an error is logged.
                if (mContentPlaybackView != null) {
                    mContentPlaybackView.setAspectRatio(VIDEO_SIZE_AR_VALUE_16_9);
                } else {
                    Log.e(TAG, "Aspect ratio video surface not ready!");
                }
            }
        });
    }

    /**
     * Do player setup process.
     */
    @Override
    public void doPlayerSetup() {
        Log.i(TAG, "doPlayerSetup()");
        // The handler is registered at most once; the check is made by player type.
        if (!mLayoutManager.isRegisteredLayoutHandler(PlayerManager.PLAYER_TYPES.UMC_PLAYER_IWEDIA)) {
            Log.d(TAG, "Layout handler is not registered. Processing registration.");
            mLayoutManager.registerLayoutHandler(this);
        }
        // When another player type is current, its layout is torn down before this type is marked
        // current and the layout is built again. When this type is already current, the layout is
        // left alone.
        if (mLayoutManager.getCurrentPlayerType() != PlayerManager.PLAYER_TYPES.UMC_PLAYER_IWEDIA) {
            mLayoutManager.deinitLayout();
            mLayoutManager.setCurrentPlayerType(PlayerManager.PLAYER_TYPES.UMC_PLAYER_IWEDIA);
            mLayoutManager.initLayout();
        }

        // The receiver is registered here and unregistered in doRelease through this same field.
        iwediaHDMIBroadcastReceiver = new IwediaHDMIBroadcastReceiver();
        iwediaHDMIBroadcastReceiver.doRegister();
        // Base setup runs last, after the layout and receiver are in place.
        super.doPlayerSetup();
    }

    /**
     * Do preload of media.
     */
    @Override
    public void doPreload() {
        Log.i(TAG, "doPreload()");
        // Preload does no media work. The preload-complete event is posted at once while
        // preloadLock is held.
        synchronized(preloadLock) {
            preloading = true;
            handlePreloadComplete();
        }
    }

    /**
     * Do preparation actions for preload complete.
     */
    private void handlePreloadComplete() {
        // Posted with the current native handle. The preloading flag is cleared only after
        // posting, still inside doPreload's lock.
        postPlayerCallback(
                nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_PRELOAD_COMPLETE.ordinal(), null, null
        );
        preloading = false;
    }

    /**
     * @return native player pointer attached to this instance.
     */
    @Override
    public long getNativePlayer() {
        return super.getNativePlayer();
    }

    /**
     * Set data source to player.
     *
     * @param url url of the media to be played through iWedia player
     */
    @Override
    public void doSetDataSource(final String url) throws Exception {
        Log.i(TAG, "doSetDataSource() url: " + url);
        // PLAY_READY is reported before any contact with the middleware. The url is only stored
        // here, and playback begins in doStartPlaying.
        playerCallback(nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_READY.ordinal(), null, null);
        mDataSourcePath = url;
        isFirstTime = true;
    }

    /**
     * Replace media url.
     *
     * @param url url to be replaced
     */
    @Override
    public void doReplaceDataSource(final String url) throws Exception {
        Log.d(TAG, "doReplaceDataSource(): " + url);
        // The new url is stored and RE_INIT_PLAYBACK is marked. As a result, the stop event that
        // follows is not reported as playback stopped, and seeks made in the meantime are queued.
        mDataSourcePath = url;
        playerState = IwediaPlayerInternalState.RE_INIT_PLAYBACK;
        // Only stops the current stream. Nothing in this method starts the new url.
        doStopPlayback();
    }

    /**
     * Start playing media.
     */
    @Override
    public void doStartPlaying() throws Exception {
        Log.d(TAG, "doStartPlaying() url: " + mDataSourcePath);
        // From PAUSED with UMC_PROPERTY_IS_LIVE equal to 0 (this branch) or 1 (the next), resume
        // is called. On success PLAY_STARTED is reported and the state becomes PLAYING. A refused
        // resume leaves the state PAUSED and reports nothing.
        if (playerState == IwediaPlayerInternalState.PAUSED &&
        		myManager.getIntProperty("UMC_PROPERTY_IS_LIVE").intValue() == 0) {
            Log.d(TAG, "doStartPlaying(): resuming VOD playback");
            if (mDtvManager.getOnDemandControl().resume(mRouteId) == A4TVStatus.SUCCESS) {
                playerCallback(
                        nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_STARTED.ordinal(), null, null
                );
                playerState = IwediaPlayerInternalState.PLAYING;
            }
        } else if (playerState == IwediaPlayerInternalState.PAUSED &&
        		myManager.getIntProperty("UMC_PROPERTY_IS_LIVE").intValue() == 1) {
            Log.d(TAG, "doStartPlaying(): resuming live playback");
            if (mDtvManager.getOnDemandControl().resume(mRouteId) == A4TVStatus.SUCCESS) {
                playerCallback(
                        nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_STARTED.ordinal(), null, null
                );
                playerState = IwediaPlayerInternalState.PLAYING;
            }
        } else {
            Log.d(TAG, "doStartPlaying(): starting LIVE playback");
            // Every other state, or a live property other than 0 or 1, starts afresh through play.
            // play uses any pending seek as the start point.
            play(mDataSourcePath);
        }
    }

    /**
     * Do play over iwedia player service.
     * @param url url of the content to be played
     */
    private boolean play(String url) {
        try {
            if (mDtvManager == null) {
                // This RuntimeException leaves play and doStartPlaying, because only
                // RemoteException is caught below.
                throw new RuntimeException("Not connected to Comedia Service");
            }
            // A pending seek turns the start into playFrom at seekRequestedTime seconds on
            // mDataSourcePath. The flag is cleared before the status is checked, so a refused
            // playFrom also drops the pending seek.
            if(seekRequested) {
                Log.i(TAG, "playFrom(): calling iWedia player services" + seekRequestedTime);
                A4TVStatus playFromStatus = mDtvManager.getOnDemandControl().playFrom(mRouteId, mDataSourcePath, seekRequestedTime);
                seekRequested = false;
                if (playFromStatus != A4TVStatus.SUCCESS) {
                    Log.e(TAG, "playFrom(): getOnDemandControl().playFrom() function call failed!");
                    return false;
                }
            } else {
                Log.i(TAG, "play(): calling iWedia player services");
                // Without a pending seek, the url given is played from its start.
                A4TVStatus playStatus = mDtvManager.getOnDemandControl().play(mRouteId, url);
                if (playStatus != A4TVStatus.SUCCESS) {
                    Log.e(TAG, "play(): getOnDemandControl().play() function call failed!");
                    return false;
                }
            }
        } catch (RemoteException error) {
            // A RemoteException is logged and play still returns true.
            Log.d(TAG, "play(): exception while trying to call getOnDemandControl().play() method: " + error.toString());
            error.printStackTrace();
        }
        return true;
    }

    /**
     * Do seek to provided position.
     *
     * @param position to which media should be seek
     */
    @Override
    public void doSeekToPosition(long position) throws Exception {
        boolean seekSuccess = false;
        // The division is on long values, so the sub-second part is dropped before the conversion
        // to double. For example, 12345 ms becomes 12.0 seconds.
        double seconds = position / 1000;
        // Stored as the last position, so doGetCurrentPosition and doPause use the seek target
        // until the middleware reports a new valid position.
        lastCurrentPosition = position;
        Log.d(TAG, "doSeekToPosition(): position: " + seconds);
        synchronized(seekInstanceLock) {
            // During a data-source replacement the seek is only stored. play or the first-frame
            // handler will issue it later.
            if (playerState == IwediaPlayerInternalState.RE_INIT_PLAYBACK) {
                seekRequested = true;
                seekRequestedTime = seconds;
            } else {
                // A seek the middleware refuses is also stored for the first-frame handler instead
                // of being reported.
                if (mDtvManager.getOnDemandControl().seek(mRouteId, seconds) != A4TVStatus.SUCCESS) {
                    Log.e(TAG, "doSeekToPosition(): seek failed, saving seek request");
                    seekRequested = true;
                    seekRequestedTime = seconds;
                } else {
                    seekRequested = false;
                    seekSuccess = true;
                }
            }
        }
        // SEEK_COMPLETE is reported outside the lock, and only for a seek the middleware accepted
        // now.
        if (seekSuccess) {
            playerCallback(
                    nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_SEEK_COMPLETE.ordinal(), null, null
            );
        }
    }

    /**
     * Get current duration of media.
     *
     * @return duration for current source
     */
    @Override
    public long doGetDuration() {
        long longLenght = 0;
        try {
            // The middleware duration is in seconds; it is scaled to milliseconds and truncated,
            // so 93.4567 s gives 93456 ms. On a RemoteException the method returns 0.
            longLenght = ((long) (mDtvManager.getOnDemandControl().getDuration(mRouteId) * 1000));
            Log.d(TAG, "doGetDuration(): " + longLenght);
        } catch (RemoteException error) {
            Log.e(TAG, "doGetDuration(): exception while trying to call getOnDemandControl().getDuration() method: " + error.toString());
            error.printStackTrace();
        }
        return longLenght; 
    }

    /**
     * Get current play-back position for current media.
     *
     * @return position of the media in miliseconds format
     */
    @Override
    public long doGetCurrentPosition() throws Exception {
        long currentPosition = 0;
        // The middleware reports the position in seconds.
        double currPos = mDtvManager.getOnDemandControl().getCurrentPosition(mRouteId);
        // For non-live content, a zero or negative reading falls back to the last known position.
        // For live content the reading is used as is.
        if ((currPos <= 0) && !getIsLive()) {
            return lastCurrentPosition;
        }
        // This check makes a second remote call for the duration. For example, with a duration of
        // 60000 ms a non-live reading of 61.2 s gives 61200, which exceeds the duration, so the
        // last position is returned.
        if ((currPos * 1000) > doGetDuration() && !getIsLive()) {
            return lastCurrentPosition;
        }

        // Truncated to whole milliseconds and cached as the fallback for later invalid readings.
        currentPosition = (long) (currPos * 1000);
        lastCurrentPosition = currentPosition;
        Log.d(TAG, "doGetCurrentPosition(): " + currentPosition);
        return currentPosition;
    }

    /**
     * To inform Umc player whether current content is live or not.
     *
     * @return true if current content is live
     */
    private boolean getIsLive() {
        // Any nonzero property value counts as live, whereas doStartPlaying tests for 0 and 1
        // explicitly.
        return myManager.getIntProperty("UMC_PROPERTY_IS_LIVE").intValue() != 0;
    }

    /**
     * Stop current play-back.
     */
    @Override
    public void doStopPlayback() throws Exception {
        Log.d(TAG, "doStopPlayback()");
        // A refused stop is only logged. playerState is changed later by the stop event in the
        // on-demand callback, not here.
        A4TVStatus stopServiceStatus = mDtvManager.getOnDemandControl().stop(mRouteId);
        if (stopServiceStatus != A4TVStatus.SUCCESS) {
            Log.e(TAG, "doStopPlayback failed during stopService() call");
        }
    }

    /**
     * Pause current play-back.
     */
    @Override
    public void doPause() throws Exception {
        Log.d(TAG, "doPause()");
        // For VOD that is already paused, PAUSED is re-reported without calling the middleware,
        // and the method returns before the pending-seek lines below.
        if (playerState == IwediaPlayerInternalState.PAUSED && 
        		myManager.getIntProperty("UMC_PROPERTY_IS_LIVE").intValue() == 0) {
            playerCallback(
                    nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_PAUSED.ordinal(), null, null
            );
            onStateChange(PlayerState.PAUSED);
            playerState = IwediaPlayerInternalState.PAUSED;
            return;
        } else {
            // In every other case, live included, the middleware is asked to pause. If it refuses,
            // nothing is reported and playerState is unchanged.
            if (mDtvManager.getOnDemandControl().pause(mRouteId) == A4TVStatus.SUCCESS) {
                playerCallback(
                        nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_PAUSED.ordinal(), null, null
                );
                onStateChange(PlayerState.PAUSED);
                playerState = IwediaPlayerInternalState.PAUSED;
            }
        }
        // The last position in whole seconds becomes a pending seek, so a later playFrom restarts
        // there; for example, 45900 ms gives 45. This also runs when the pause call was refused.
        seekRequestedTime = lastCurrentPosition / 1000;
        seekRequested = true;
    }

    /**
     * @return HashMap that contains available audio tracks for current content.
     */
    @Override
    public HashMap<String, Pair<Integer, Integer>> doGetAudioTracks() {
        Log.d(TAG, "doGetAudioTracks()");
        // The map is keyed by track name, and each value is the middleware index paired with 0.
        // Tracks with the same name keep the index read last. A RemoteException leaves only the
        // entries collected before it.
        HashMap<String, Pair<Integer, Integer>> audioTracks = new HashMap<String, Pair<Integer, Integer>>();

        try {
            int audioTrackCount = mDtvManager.getAudioControl().getAudioTrackCount(mRouteId);
            for (int i = 0; i < audioTrackCount; i++) {
                AudioTrack audioTrack = mDtvManager.getAudioControl().getAudioTrack(mRouteId, i);
                audioTracks.put(audioTrack.getTrackName(), new Pair<Integer, Integer>(audioTrack.getIndex(), 0));
            }
        } catch (RemoteException error) {
            error.printStackTrace();
        }
        return audioTracks;
    }

    /**
     * @param trackType type of track (0 video, 1 audio, 2 CC, 4 subtitle)
     * @return current track based on provided trackType.
     */
    @Override
    public String doGetCurrentTrack(int trackType) throws Exception {
        Log.d(TAG, "doGetCurrentTrack(): " + trackType);
        // Type 1 is audio, 2 is CC, 4 is DVB subtitle and 0 is video. Any other type logs and
        // returns an empty string.
        if (trackType == 1) {
            Log.d(TAG, "doGetCurrentTrack(): get current audio track");
            int currentTrackId = mDtvManager.getAudioControl().getCurrentAudioTrackIndex(mRouteId);
            return mDtvManager.getAudioControl().getAudioTrack(mRouteId, currentTrackId).getTrackName();
        } else if (trackType == 2) {
            Log.d(TAG, "doGetCurrentTrack(): get current CC track");
            int currentTrackId = mDtvManager.getSubtitleControl().getCurrentSubtitleTrackIndex(mRouteId, SubtitleType.CC);
            return mDtvManager.getSubtitleControl().getSubtitleTrack(mRouteId, currentTrackId, SubtitleType.CC).getName();
        } else if (trackType == 4) {
            Log.d(TAG, "doGetCurrentTrack(): get current subtitle track");
            int currentTrackId = mDtvManager.getSubtitleControl().getCurrentSubtitleTrackIndex(mRouteId, SubtitleType.DVB);
            SubtitleTrack track = mDtvManager.getSubtitleControl().getSubtitleTrack(mRouteId, currentTrackId, SubtitleType.DVB);
            // Only this branch checks for a missing track. The other branches call the name getter
            // on the returned track directly.
            if (track == null) {
                Log.e(TAG, "doGetCurrentTrack(): track is null, returning empty string");
                return "";
            } else {
                return track.getName();
            }
        } else if (trackType == 0) {
            Log.d(TAG, "doGetCurrentTrack(): get current video track");
            int currentTrackId = mDtvManager.getVideoControl().getCurrentVideoTrackIndex(mRouteId);
            return mDtvManager.getVideoControl().getVideoTrack(mRouteId, currentTrackId).getName();
        } else {
            Log.e(TAG, "doGetCurrentTrack() failed to provide current track for type: " + trackType);
            return "";
        }
    }

    /**
     * Setting up audio track based on provided track id.
     *
     * @param trackID of audio track to be set as current track
     */
    @Override
    public String doSetAudioTrack(String trackID) throws Exception {
        Log.d(TAG, "doSetAudioTrack(): " + trackID);
        synchronized (audioTrackInstanceLock) {

            // Before playback (STOPPED, RELEASED or IDLE) the request is stored and echoed back
            // for the first-frame handler. In PAUSED, BUFFERING and the other states it is applied
            // at once.
            if (playerState == IwediaPlayerInternalState.STOPPED || playerState == IwediaPlayerInternalState.RELEASED || playerState == IwediaPlayerInternalState.IDLE) {
                Log.d(TAG, "doSetAudioTrack(): playback is not yet started, can't provide info about audio track. Saving audio track request");
                currentAudioTrack = trackID;
                return trackID;
            }

            // Both the active track and the available tracks are looked up by name, the same key
            // doGetAudioTracks uses.
            String activeTrack = doGetCurrentTrack(1);
            HashMap<String,Pair<Integer,Integer>> tracks = doGetAudioTracks();

            // A request for the track already active changes nothing.
            if(trackID.equals(activeTrack)) {
                Log.d(TAG, "doSetAudioTrack(): active track already set to " + trackID);
                return trackID;
            } else if(!tracks.isEmpty() && tracks.containsKey(trackID)) {
                // The first index whose name matches is selected and the method returns straight
                // away, so later tracks with the same name are not considered.
                for(int i = 0; i < mDtvManager.getAudioControl().getAudioTrackCount(mRouteId); i++) {
                    if(mDtvManager.getAudioControl().getAudioTrack(mRouteId, i).getTrackName().equals(trackID)) {
                        Log.d(TAG, "doSetAudioTrack(): setting for current audio track: " + mDtvManager.getAudioControl().getAudioTrack(mRouteId, i).toString());
                        mDtvManager.getAudioControl().setCurrentAudioTrack(mRouteId, i);
                        return trackID;
                    }
                }
            } else {
                Log.d(TAG, "doSetAudioTrack(): trackID " + trackID + " is not available");
                // An unknown name leaves the selection unchanged and returns the active name, so
                // the caller learns which track is in effect.
                return activeTrack;
            }
        }

        // Reached when the name was in the map but no index matched in the loop, for example if
        // the track list changed between the two reads.
        return trackID;
    }

    /**
     * Enable Closed Caption for current play-back.
     *
     * @param newIsOn enable or disable CC
     */
    @Override
    public void doSetCC(Boolean newIsOn) throws Exception {
        Log.i(TAG, "doSetCC(): " + newIsOn);
        // Also writes isSubtitleEnabled, which doSetSubtitleTrack and the first-frame handler
        // consult.
        isSubtitleEnabled = newIsOn;

        // Outside PLAYING and BUFFERING the wish is queued under ccInstanceLock for the
        // first-frame handler. Otherwise it is applied now and any queued wish is dropped.
        if (playerState != IwediaPlayerInternalState.PLAYING && playerState != IwediaPlayerInternalState.BUFFERING) {
            Log.d(TAG,"doSetCC(): video is not started, saving CC request");
            synchronized (ccInstanceLock) {
                queueDoSetCC = true;
                isCCEnabled = newIsOn;
            }
        } else {
            if (newIsOn) {
                List<SubtitleTrack> ccList= new ArrayList<SubtitleTrack>();
                int ccCount = mDtvManager.getSubtitleControl().getSubtitleTrackCount(mRouteId, SubtitleType.CC);

                for (int i = 0; i < ccCount; i++) {
                    ccList.add(mDtvManager.getSubtitleControl().getSubtitleTrack(mRouteId, i, SubtitleType.CC));
                }
                // Enabling selects CC track index 0 when at least one CC track exists. With no CC
                // tracks nothing is selected and isCCEnabled keeps its value.
                if (ccCount > 0) {
                    A4TVStatus status = mDtvManager.getSubtitleControl().setCurrentSubtitleTrack(mRouteId, 0, SubtitleType.CC);
                    if (status != A4TVStatus.SUCCESS) {
                        Log.e(TAG, "doSetCC() method call failed");
                    }
                    isCCEnabled = true;
                }

            } else {
                // Disabling deselects the current CC track; a refusal is only logged.
                A4TVStatus status = mDtvManager.getSubtitleControl().deselectCurrentSubtitleTrack(mRouteId, SubtitleType.CC);
                if (status != A4TVStatus.SUCCESS) {
                    Log.e(TAG, "doSetCC() method call failed");
                }
                isCCEnabled = true;
            }
            // Cleared so the first-frame handler does not later override the state just applied.
            synchronized (ccInstanceLock) {
                queueDoSetCC = false;
            }
        }
    }

    /**
     * Connect to iwedia player service.
     *
     * @param context main activity context
     * @return true if connection is established with iwedia player service, otherwise false
     */
    private boolean connectToiWediaPlayerService(final Context context) {
        Log.d(TAG, "connectToiWediaPlayerService()");
        // Blocks until the locator returns a manager or null. mDtvManager is static, so the
        // connection is shared by doSetProvisionResponse.
        mDtvManager = mDTVServiceLocator.connectBlocking(context);
        if (mDtvManager != null) {
            getLiveRoute();
            return true;
        } else {
            Log.e(TAG, "connectToiWediaPlayerService(): error while trying to connect to  service");
            return false;
        }
    }

    /**
     * Callback which should be called for setting up response from license server/drm.
     *
     * @param response from license server/drm
     * @param type response type
     */
    @Override
    public void doSetDrmResponse(String response, C.EUMCPlayerDrmCbType type) throws Exception {
        Log.d(TAG, "doSetDrmResponse()");
        // ISO-8859-1 maps each char from 0 to 255 to the byte of the same value, so a 3-char
        // response gives a 3-byte key. Characters above 255 are replaced by the encoder's
        // replacement byte.
        byte[] key = response.getBytes("ISO-8859-1");
        mDtvManager.getDrmControl().setDrmKeyResponse(key.length, key);
        // The DRM callback is notified only after the key has been handed to the middleware.
        iWediaPlayerDRMCallback.sendDRMResponse();
    }

    /**
     * Enabling subtitle for current play-back.
     *
     * @param isOn enable or disable subtitle
     */
    @Override
    public void doSetSubtitleState(Boolean isOn) throws Exception {
        Log.d(TAG, "doSetSubtitleState(): " + isOn);
        isSubtitleEnabled = isOn;

        // Enabling only sets the flag; a track is then chosen through doSetSubtitleTrack.
        // Disabling also deselects the current DVB subtitle track.
        if (!isOn) {
            A4TVStatus status = mDtvManager.getSubtitleControl().deselectCurrentSubtitleTrack(mRouteId, SubtitleType.DVB);
            if (status != A4TVStatus.SUCCESS) {
                Log.e(TAG, "onDemandCallback: doSetSubtitleState() setCurrentSubtitleTrack() method call failed");
            }
        }
    }

    /**
     * @return HashMap that contains available subtitle tracks for current content.
     */
    @Override
    public HashMap<String, Pair<Integer, Integer>> doGetSubtitleTracks() {
        Log.d(TAG, "doGetSubtitleTracks()");
        // Same shape as doGetAudioTracks: DVB subtitle tracks keyed by name, each paired with its
        // index and 0, with later duplicates overwriting earlier ones.
        HashMap<String, Pair<Integer, Integer>> subtitles = new HashMap<String, Pair<Integer, Integer>>();

        try {
            int subtitleTrackCount = mDtvManager.getSubtitleControl().getSubtitleTrackCount(mRouteId, SubtitleType.DVB);
            for (int i = 0; i < subtitleTrackCount; i++) {
                SubtitleTrack subtitleTrack = mDtvManager.getSubtitleControl().getSubtitleTrack(mRouteId, i, SubtitleType.DVB);
                subtitles.put(subtitleTrack.getName(), new Pair<Integer, Integer>(subtitleTrack.getIndex(), 0));
            }
        } catch (RemoteException error) {
            Log.e(TAG, "doGetSubtitleTracks() failed with an exception: " + error.toString());
            error.printStackTrace();
        }
        return subtitles;
    }

    /**
     * Setting up subtitle track based on provided track id.
     *
     * @param trackID string id of the track that has to be set as current track
     */
    @Override
    public String doSetSubtitleTrack(String trackID) throws Exception {
        Log.d(TAG, "doSetSubtitleTrack(): " + trackID);
        // Any subtitle track request clears the in-memory CC flag. The CC track itself is not
        // deselected here.
        isCCEnabled = false;
        // With subtitles off, the request is echoed back and not stored, so it is not applied
        // later either.
        if (!isSubtitleEnabled) {
            Log.d(TAG, "doSetSubtitleTrack(): subtitle is not enabled");
            return trackID;
        }
        // Any state other than PLAYING, including BUFFERING and PAUSED, stores the request for the
        // first-frame handler instead of applying it.
        if (playerState != IwediaPlayerInternalState.PLAYING) {
            Log.d(TAG, "doSetSubtitleTrack(): playback is not yet started, can't provide info about subtitle track. Subtitle track will be set to initial one");
            synchronized (subtitleInstanceLock) {
                isSetSubtitleRequested = true;
                requestedSubtitleTrack = trackID;
                return trackID;
            }
        }

        String activeTrack = doGetCurrentTrack(4);
        HashMap<String,Pair<Integer,Integer>> tracks = doGetSubtitleTracks();

        if(trackID.equals(activeTrack)) {
            Log.d(TAG, "doSetSubtitleTrack(): active track already set to " + trackID);
            return trackID;
        } else if(!tracks.isEmpty() && tracks.containsKey(trackID)) {
            // Unlike the audio path, this loop does not stop at the first match. Every DVB track
            // with the name is selected in turn, and the last one stays current.
            for(int i = 0; i < mDtvManager.getSubtitleControl().getSubtitleTrackCount(mRouteId, SubtitleType.DVB); i++) {
                if(mDtvManager.getSubtitleControl().getSubtitleTrack(mRouteId, i, SubtitleType.DVB).getName().equals(trackID)) {
                    Log.d(TAG, "doSetSubtitleTrack(): setting for current subtitle track:" + mDtvManager.getSubtitleControl().getSubtitleTrack(mRouteId, i, SubtitleType.DVB).toString());
                    A4TVStatus status = mDtvManager.getSubtitleControl().setCurrentSubtitleTrack(mRouteId, i, SubtitleType.DVB);
                    if (status != A4TVStatus.SUCCESS) {
                        Log.e(TAG, "doSetSubtitleTrack(): setCurrentSubtitleTrack failed!");
                    }
                }
            }
        } else {
            Log.d(TAG, "doSetSubtitleTrack(): trackID " + trackID + " is not available");
            // An unknown name leaves the selection unchanged and returns the active name.
            return activeTrack;
        }

        return trackID;
    }

    /**
     * Release current instance.
     */
    @Override
    public void doRelease() throws Exception {
        Log.d(TAG, "doRelease()");
        // With the handle zeroed, events arriving after release carry 0 instead of the old native
        // pointer.
        nativePlayer = 0;
        setReleased();
        playerState = IwediaPlayerInternalState.RELEASED;

        // The receiver is unregistered once and the field cleared, so a second release skips this
        // block.
        if (iwediaHDMIBroadcastReceiver != null) {
            iwediaHDMIBroadcastReceiver.doUnRegister();
            iwediaHDMIBroadcastReceiver = null;
        }
    }

    /**
     * Setting current route ID.
     */
    private void getLiveRoute() {
        Log.d(TAG, "getLiveRoute()");
        try {
            if (mDtvManager == null) {
                throw new RuntimeException("getLiveRoute(): not connected to iWedia player service");
            }
            // mRouteId comes from the live route of the primary IP route. If a RemoteException
            // occurs, mRouteId keeps its current value. A missing route throws a RuntimeException
            // that is not caught here, so it leaves connectToiWediaPlayerService and the
            // constructor.
            Routes routes = mDtvManager.getBroadcastRouteControl().getIpPrimaryRoute();
            if (routes != null && routes.getLiveRoute() != null) {
                mRouteId = routes.getLiveRouteID();
            } else {
                throw new RuntimeException("getLiveRoute(): error while trying to get live route");
            }
        } catch (RemoteException e) {
            Log.i(TAG, "getLiveRoute(): getBroadcastRouteControl() caused RemoteException: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Callback to inform UMC player about certain state or error event.
     *
     * @param player current native pointer for player
     * @param cbType enumeration of the event type
     * @param data data holder for json formatted information if any
     * @param extra extra data holder for json formatted information if any
     */
    private void playerCallback(final long player, final int cbType,
                                final String data, final String extra) {
        // Forwards straight to myManager.playerCallback, whereas diagnostics, buffering and
        // preload events go through the inherited postPlayerCallback.
        myManager.playerCallback(player, cbType, data, extra);
    }

    /**
     * @return true if current iwedia player instance support reusing of surface directly from Native Player class.
     * Returns false otherwise.
     */
    @Override
    public boolean shouldReuseSurface() {
        return true;
    }

    /**
     * Notify player controller when buffering is started.
     */
    private void notifyBufferingStart() {
        Log.d(TAG, "notifyBufferingStart()");

        // The network check runs before the state check, so error 831 is posted on every stall
        // start without internet, even one repeated while already buffering.
        if(!NetworkBroadcastReceiver.isInternetAvailable()){
            Log.e(TAG, "notifyBufferingStart(): no network error");
            postPlayerErrorCallback(nativePlayer, 831, null);
        }

        // A repeated stall start while already buffering changes no state and posts no second
        // BUFFERING_START.
        if(playerState == IwediaPlayerInternalState.BUFFERING){
            Log.d(TAG, "notifyBufferingStart(): player is already in buffering state");
            return;
        }

        // Enters BUFFERING, tells the base class, and posts BUFFERING_START.
        playerState = IwediaPlayerInternalState.BUFFERING;
        onStateChange(PlayerState.BUFFERING);
        postPlayerCallback(
                nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_BUFFERING_START.ordinal(), null, null
        );
    }

    /**
     * Notify player controller when buffering finished.
     */
    private void notifyBufferingStop() {
        Log.d(TAG, "notifyBufferingStop()");
        // Only a player in BUFFERING goes back to PLAYING with BUFFERING_END. A stall end in any
        // other state is ignored.
        if (playerState == IwediaPlayerInternalState.BUFFERING) {
            Log.d(TAG, "notifyBufferingStop(): end of buffering");
            onStateChange(PlayerState.BUFFERING_COMPLETED);            
            postPlayerCallback(
                    nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_BUFFERING_END.ordinal(), null, null
            );
            playerState = IwediaPlayerInternalState.PLAYING;
        }
    }

    /**
     * Callback that should be called during provisioning.
     *
     * @param provisionResponse response from provisioning server
     */
    public static void doSetProvisionResponse(byte[] provisionResponse) {
        Log.d(TAG, "doSetProvisionResponse()");
        // The method is static, yet it needs the manager set by a constructed instance. Before
        // that it only logs.
        if (mDtvManager != null) {
            try {
                mDtvManager.getDrmControl().setDrmProvisionResponse(provisionResponse.length, provisionResponse);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "doSetProvisionResponse(): Error - dtv manager is not initialized!");
        }
    }

    /**
     * Internal state of {@link IwediaPlayer}.
     */
    private enum IwediaPlayerInternalState {
        /**
         * Player created (but not opened yet)
         */
        IDLE,
        /**
         * Playback started (first frame rendered)
         */
        PLAYING,
        /**
         * Player is trying to re-init player cause of changing data source
         * to new one
         */
        RE_INIT_PLAYBACK,
        /**
         * Player has been paused, waiting for resuming
         */
        PAUSED,
        /**
         * Player is buffering
         */
        BUFFERING,
        /**
         * Seeking to specific time
         */
        SEEKING,
        /**
         * Player playback has been stopped
         */
        STOPPED,
        /**
         * The object has been released and can no longer be used
         */
        RELEASED,
        /**
         * Platform specific unknown player state
         */
        UNKNOWN

    }

    /**
     * Diagnostics callbacks for communication between iWedia player and UMC player.
     */
    private class IwediaPlayerDiagnosticsCallback extends IDiagnosticsCallback.Stub{
        @Override
        public void representationChange(int representationId) {
            Log.d(TAG, "IwediaPlayerDiagnosticsCallback representationChange(): " + representationId);
            // The representation id is passed as a decimal string in the extra argument.
            postPlayerCallback(
                    nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_VIDEO_BITRATE_CHANGED.ordinal(), null, Integer.toString(representationId)
            );
        }

        @Override
        public void transferDuration(int time) {
            Log.d(TAG, "IwediaPlayerDiagnosticsCallback transferDuration(): " + time);
            // The transfer time is passed on as a decimal string.
            postPlayerCallback(
                    nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_TRANSFER_DURATION.ordinal(), null, Long.toString(time)
            );
        }

        @Override
        public void bytesTransferred(int size) {
            Log.d(TAG, "IwediaPlayerDiagnosticsCallback bytesTransferred(): " + size);
            postPlayerCallback(
                    nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_BYTES_TRANSFERRED.ordinal(), null, Long.toString(size)
            );
        }

        @Override
        public void throughputSample(int bytesTransferred, long transferDuration, int downloadSpeed) {
            Log.d(TAG, "IwediaPlayerDiagnosticsCallback throughputSample(): bytesTransferred: " + bytesTransferred + ", transferDuration: " + transferDuration + ", downloadSpeed: " + downloadSpeed);

            // The start of the transfer is the current wall-clock time minus the reported
            // duration.
            long transferStartTime = System.currentTimeMillis() - transferDuration;
            // 14 bytes: start time (long), type (byte), duration (byte), transferred bytes (int)
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream(14);
            // DataOutputStream writes big-endian: an 8-byte long, two single bytes and a 4-byte
            // int, 14 bytes in all.
            final DataOutputStream encoder = new DataOutputStream(byteStream);
            StringBuilder extra = new StringBuilder("");
            try {
                encoder.writeLong(transferStartTime);
                // The type byte is always the constant 1.
                encoder.writeByte(1);
                // The duration is divided by 3 and kept at least 1. For example, 600 gives 200,
                // while 2 gives 0, which becomes 1.
                encoder.writeByte((int) Math.max((transferDuration / 3L), 1L));
                encoder.writeInt(bytesTransferred);

                // When the duration is positive, the extra text holds the end time (start plus
                // duration) and the download speed, each followed by a space. Otherwise it stays
                // empty.
                if (transferDuration > 0) {
                    extra.append(transferStartTime + transferDuration);
                    extra.append(" ");
                    extra.append(Math.round(downloadSpeed));
                    extra.append(" ");
                }

            } catch (final IOException e) {
                Log.e(TAG, "IwediaPlayerDiagnosticsCallback handleThroughputMeasurement: failure during encoding:", e);
                return;
            }

            // The 14 bytes encode to 20 Base64 characters with no line breaks. The posted extra is
            // those characters, a space, then the end-time and speed text.
            String baseResult = new String(Base64.encode(byteStream.toByteArray(), Base64.NO_WRAP));

            postPlayerCallback(
                    nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_THROUGHPUT_SAMPLES.ordinal(), null, baseResult + " " + extra.toString()
            );
        }

        @Override
        public void droppedFrames(int frames) {
            Log.d(TAG, "IwediaPlayerDiagnosticsCallback droppedFrames(): " + frames);
            // The dropped-frame count is passed as a decimal string.
            postPlayerCallback(
                    nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_DROPPED_FRAMES.ordinal(), null, Integer.toString(frames)
            );
        }
    }

    /**
     * IOnDemandCallback for communication between iWedia player and UMC player.
     */
    private class IwediaPlayerOnDemandCallback extends IOnDemandCallback.Stub {
        @Override
        public void onDemandCallback(int type, int value) throws RemoteException {
            Log.d(TAG, "onDemandCallback(): type: " + type + ", value: " + value);
            // Each event type is identified by the log line in its case. Types not listed fall
            // through to default and are ignored.
            switch(type) {
                case 10:
                    Log.d(TAG, "onDemandCallback: playbackSpeedChanged(): " + value);
                    // The speed value is only stored; nothing else in this class acts on it.
                    playbackSpeed = value;
                    break;
                case 4:
                    Log.d(TAG, "onDemandCallback: firstFrameRendered()");
                    // On the first rendered frame, playerState becomes PLAYING and PLAY_STARTED is
                    // reported. Queued requests are then flushed in the order CC, seek, subtitle
                    // track, audio track, each under its own lock.
                    playerState = IwediaPlayerInternalState.PLAYING;
                    playerCallback(
                            nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_STARTED.ordinal(), null, null
                    );

                    synchronized (ccInstanceLock) {
                        // A queued CC wish selects the first CC track when on, if any exists, or
                        // deselects CC when off. Exceptions are logged, and the queue is cleared
                        // either way.
                        if (queueDoSetCC) {
                            try {
                                if (isCCEnabled) {
                                    List<SubtitleTrack> ccList= new ArrayList<SubtitleTrack>();
                                    int ccCount = mDtvManager.getSubtitleControl().getSubtitleTrackCount(mRouteId, SubtitleType.CC);

                                    for (int i = 0; i < ccCount; i++) {
                                        ccList.add(mDtvManager.getSubtitleControl().getSubtitleTrack(mRouteId, i, SubtitleType.CC));
                                    }
                                    if (ccCount > 0) {
                                        A4TVStatus status = mDtvManager.getSubtitleControl().setCurrentSubtitleTrack(mRouteId, 0, SubtitleType.CC);
                                        if (status != A4TVStatus.SUCCESS) {
                                            Log.e(TAG, "onDemandCallback: firstFrameRendered() setCurrentSubtitleTrack() method call failed");
                                        }
                                    }
                                } else {
                                    A4TVStatus status = mDtvManager.getSubtitleControl().deselectCurrentSubtitleTrack(mRouteId, SubtitleType.CC);
                                    if (status != A4TVStatus.SUCCESS) {
                                        Log.e(TAG, "onDemandCallback: firstFrameRendered() setCurrentSubtitleTrack() method call failed");
                                    }
                                }
                            } catch (Exception error) {
                                Log.e(TAG, "onDemandCallback: firstFrameRendered(): CC methods failed with an exception: " + error.toString());
                                error.printStackTrace();
                            }
                            queueDoSetCC = false;
                        }
                    }

                    synchronized (seekInstanceLock) {
                        if (seekRequested) {
                            try {
                                // SEEK_COMPLETE is reported even when the seek status is not
                                // SUCCESS; only an exception skips it.
                                if (mDtvManager.getOnDemandControl().seek(mRouteId, seekRequestedTime) != A4TVStatus.SUCCESS) {
                                    Log.e(TAG, "onDemandCallback: firstFrameRendered(): seekRequested - seek failed!");
                                }
                                playerCallback(
                                        nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_SEEK_COMPLETE.ordinal(), null, null
                                );
                            } catch (Exception error) {
                                Log.e(TAG, "onDemandCallback: firstFrameRendered(): seek failed with an exception: " + error.toString());
                                error.printStackTrace();
                            }
                        }
                        // Cleared whether or not a seek was pending, so a stale request cannot
                        // fire on a later first frame.
                        seekRequested = false;
                    }

                    synchronized (subtitleInstanceLock){
                        // A queued subtitle track is applied only while subtitles are still
                        // enabled, and every name match is selected. A RemoteException here is not
                        // caught inside this block, so it leaves onDemandCallback.
                        if (isSetSubtitleRequested && isSubtitleEnabled) {
                            for(int i = 0; i < mDtvManager.getSubtitleControl().getSubtitleTrackCount(mRouteId, SubtitleType.DVB); i++) {
                                if(mDtvManager.getSubtitleControl().getSubtitleTrack(mRouteId, i, SubtitleType.DVB).getName().equals(requestedSubtitleTrack)) {
                                    Log.d(TAG, "onDemandCallback: firstFrameRendered():: setting for current subtitle track:" + mDtvManager.getSubtitleControl().getSubtitleTrack(mRouteId, i, SubtitleType.DVB).toString());
                                    mDtvManager.getSubtitleControl().setCurrentSubtitleTrack(mRouteId, i, SubtitleType.DVB);
                                }
                            }
                        }
                        isSetSubtitleRequested = false;
                    }

                    // An empty currentAudioTrack means no request, and a name equal to the active
                    // track needs no change. Otherwise every index with that name is selected. The
                    // stored name is not cleared, so it is applied again on each later first-frame
                    // event.
                    synchronized (audioTrackInstanceLock) {
                        try {
                            String activeTrack = doGetCurrentTrack(1);
                            HashMap<String,Pair<Integer,Integer>> tracks = doGetAudioTracks();

                            if(currentAudioTrack.equals(activeTrack)) {
                                Log.d(TAG, "onDemandCallback: firstFrameRendered(): active track already set to " + activeTrack);
                            } else if(!currentAudioTrack.isEmpty()) {
                                for(int i = 0; i < mDtvManager.getAudioControl().getAudioTrackCount(mRouteId); i++) {
                                    if(mDtvManager.getAudioControl().getAudioTrack(mRouteId, i).getTrackName().equals(currentAudioTrack)) {
                                        Log.d(TAG, "onDemandCallback: firstFrameRendered(): setting for current audio track: " + mDtvManager.getAudioControl().getAudioTrack(mRouteId, i).toString());
                                        mDtvManager.getAudioControl().setCurrentAudioTrack(mRouteId, i);
                                    }
                                }

                            } else {
                                Log.d(TAG, "onDemandCallback: firstFrameRendered(): trackID " + currentAudioTrack + " is not available");
                            }
                        } catch (Exception error) {
                            Log.e(TAG, "onDemandCallback: firstFrameRendered(): exception while trying to set audio track: " + error.toString());
                            error.printStackTrace();
                        }
                    }

                    break;
                case 3:
                    // Download error, value holds the reason
                    switch (value) {
                        // Download errors: reasons 1 and 2 post error 821, and reasons 3 and 4
                        // post 801. The remaining reasons are only logged, some of them only in
                        // certain states.
                        case 1:
                        case 2:
                            Log.d(TAG, "onDemandCallback: downloadError() " + value);
                            postPlayerErrorCallback(nativePlayer, 821, null);
                            break;
                        case 3:
                        case 4:
                            Log.d(TAG, "onDemandCallback: downloadError() " + value);
                            postPlayerErrorCallback(nativePlayer, 801, null);
                            break;
                        case 5:
                        case 6:
                            Log.d(TAG, "onDemandCallback: downloadError(): key error: " + value);
                            break;
                        case 7:
                        case 8:
                            Log.d(TAG, "onDemandCallback: downloadError(): playlist error: " + value);
                            break;
                        case 9:
                            // Reason 9 is logged only while PLAYING and otherwise passes silently.
                            if(playerState == IwediaPlayerInternalState.PLAYING) {
                                Log.d(TAG, "onDemandCallback: downloadError(): generic error: " + value);
                            }
                            break;
                        case 11:
                            if(playerState == IwediaPlayerInternalState.PLAYING || playerState == IwediaPlayerInternalState.BUFFERING) {
                                Log.d(TAG, "onDemandCallback: downloadError(): low bandwidth " + value);
                            } else {
                                Log.d(TAG, "onDemandCallback: downloadError(): low bandwidth, video is not yet started ");
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    Log.d(TAG, "onDemandCallback: playbackRepresentationChanged(): bandwidth: " + value);
                    break;
                case 13:
                    // During a data-source replacement the stop event is swallowed and the state
                    // stays RE_INIT_PLAYBACK. Otherwise PLAY_STOPPED is reported and the state
                    // becomes STOPPED.
                    if(playerState == IwediaPlayerInternalState.RE_INIT_PLAYBACK) {
                        Log.d(TAG, "onDemandCallback: serviceStopped() reinit playback");
                    } else {
                        playerCallback(
                                nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_STOPPED.ordinal(), null, null
                        );
                        playerState = IwediaPlayerInternalState.STOPPED;
                    }
                    break;
                case 8:
                    Log.d(TAG, "onDemandCallback: endOfStream() callback");
                    // End of stream reports PLAY_COMPLETE only when the live property is 0.
                    if (myManager.getIntProperty("UMC_PROPERTY_IS_LIVE").intValue() == 0) {
                        playerCallback(
                                nativePlayer, C.EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_COMPLETE.ordinal(), null, null
                        );
                    }
                    break;
                case 5:
                    Log.d(TAG, "onDemandCallback: playbackStallStart()");
                    // Stall start and stall end map onto the buffering notifications, which post
                    // the state changes.
                    notifyBufferingStart();
                    break;
                case 6:
                    Log.d(TAG, "onDemandCallback: playbackStallEnd()");
                    notifyBufferingStop();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * HDMI broadcast receiver for detection of eventual HDMI disconnection.
     */
    public class IwediaHDMIBroadcastReceiver extends HDMIBroadcastReceiver {

        @Override
        public void doRegister() {
            // Plain pass-through to the base receiver's registration.
            super.doRegister();
        }

        @Override
        public void doUnRegister() {
            super.doUnRegister();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The base handling runs before the HDMI check below.
            super.onReceive(context, intent);

            // HDMI loss posts error 123 and refreshes the network status only while PLAYING or
            // BUFFERING. In any other state it is ignored.
            if (!isHDMIConnected()) {
                if ((playerState == IwediaPlayerInternalState.PLAYING) || (playerState == IwediaPlayerInternalState.BUFFERING)) {
                    postPlayerErrorCallback(nativePlayer, 123, null);
                    NetworkBroadcastReceiver.refreshNetworkAndInternetStatus(Helper.getMainActivity(), true);
                }
            }
        }
    }

    /**
     * SurfaceHolderCallback implementation for subtitle surface holder.
     */
    class IwediaPlayerSubtitleSurfaceHolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "IwediaPlayerSubtitleSurfaceHolderCallback: surfaceCreated()");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            Log.i(TAG, "IwediaPlayerSurfaceHolderCallback: surfaceChanged()");

            try {
                // Each surface change rebinds the holder's current surface to layer 16. A refusal
                // or remote error is only logged.
                A4TVStatus status = mDtvManager.getDisplayControl().setVideoLayerSurface(IWEDIA_PLAYER_PRIMARY_SUBTITLE_LAYER, new SurfaceBundle(holder.getSurface()));
                if (status != A4TVStatus.SUCCESS) {
                    Log.e(TAG, "IwediaPlayerSubtitleSurfaceHolderCallback: error on passing surface to native");
                    return;
                }
            } catch (RemoteException error) {
                Log.e(TAG, "IwediaPlayerSubtitleSurfaceHolderCallback: setVideoLayerSurface ended with exception: " + error.toString());
                error.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            Log.i(TAG, "IwediaPlayerSubtitleSurfaceHolderCallback subtitle surfaceDestroyed");
            A4TVStatus status = null;

            try {
                // On destroy, the layer is unbound by passing null. If the remote call throws,
                // status stays null, so the error line below is logged as well.
                status = mDtvManager.getDisplayControl().setVideoLayerSurface(IWEDIA_PLAYER_PRIMARY_SUBTITLE_LAYER, null);
            } catch (RemoteException error) {
                Log.e(TAG, "IwediaPlayerSubtitleSurfaceHolderCallback: setVideoLayerSurface ended with exception: " + error.toString());
                error.printStackTrace();
            }

            if (status != A4TVStatus.SUCCESS) {
                Log.e(TAG, "IwediaPlayerSubtitleSurfaceHolderCallback: error on passing surface to native");
            }
            return;
        }
    }

    /**
     * SurfaceHolderCallback implementation for web WVTT holder.
     */
    class IwediaPlayerWebVTTSurfaceHolderCallback implements SurfaceHolder.Callback {
        
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "IwediaPlayerWebVTTSurfaceHolderCallback: surfaceCreated()");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            Log.i(TAG, "IwediaPlayerWebVTTSurfaceHolderCallback: surfaceChanged()");

            try {
                // Same as the subtitle holder callback, but bound to layer 17.
                A4TVStatus status = mDtvManager.getDisplayControl().setVideoLayerSurface(IWEDIA_PLAYER_SECONDARY_SUBTITLE_LAYER, new SurfaceBundle(holder.getSurface()));
                if (status != A4TVStatus.SUCCESS) {
                    Log.e(TAG, "IwediaPlayerWebVTTSurfaceHolderCallback: error on passing surface to native");
                    return;
                }
            } catch (RemoteException error) {
                Log.e(TAG, "IwediaPlayerWebVTTSurfaceHolderCallback: setVideoLayerSurface ended with exception: " + error.toString());
                error.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            Log.i(TAG, "IwediaPlayerWebVTTSurfaceHolderCallback subtitle surfaceDestroyed");
            A4TVStatus status = null;

            try {
                // Unbinds layer 17. A null status after an exception also triggers the error log
                // below.
                status = mDtvManager.getDisplayControl().setVideoLayerSurface(IWEDIA_PLAYER_SECONDARY_SUBTITLE_LAYER, null);
            } catch (RemoteException error) {
                Log.e(TAG, "IwediaPlayerWebVTTSurfaceHolderCallback: setVideoLayerSurface ended with exception: " + error.toString());
                error.printStackTrace();
            }

            if (status != A4TVStatus.SUCCESS) {
                Log.e(TAG, "IwediaPlayerWebVTTSurfaceHolderCallback: error on passing surface to native");
            }
            return;
        }
    }
}
