/*
 * Drives a single stream player on behalf of a JavaScript bridge. Bridge commands such as open,
 * close, play, pause, seek, suspend and resume become calls on one StreamPlayer, and player events
 * go back as JavaScript call strings built from subscribed callback names and handed to the
 * adapter callback. A stop latch orders close and reopen: closeVideo stops the engine and sets the
 * latch, onAMCDone finishes the close, and an open that arrives in between waits in a background
 * task. Network in-home detection runs through ImcManager in AsyncTasks that mark a pending state,
 * queue later requests and drain the queue when they finish, with an optional HTTPS fallback
 * query.
 */
package ericsson.tv.cloud.client.android;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import com.cytetor.android.imc.ImcManager;
import com.cytetor.android.imc.ImcProgInfo;
import com.ericsson.TV.clientPairing.CompanionCommand;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamPlayerController extends PlayerController
    implements IPlayState, IBridgeAdapter {
    private static final String TAG = "StreamPlayerController";
    /**
     * Static, so every controller shares it; closeVideo and onAMCDone both synchronize on it,
     * which keeps a done event from interleaving with the decision to close.
     */
    private static final Object instanceLock = new Object();

    protected final MainActivity activity;
    protected final RelativeLayout videoFrame;
    private final IAdapterCallback adapterCallback;
    /**
     * Each callback field holds the name of a JavaScript function set by subscribeEvent; the event
     * handlers append a parenthesised argument list to it, and it stays null until subscribed.
     */
    private String onPlaybackPositionChangedCallback;
    private String onPlaybackStateChangedCallback;
    private String onPlaybackDurationChangedCallback;
    private String onDurationAvailableCallback;
    private String onTextTracksChangedCallback;
    private String onAudioTracksChangedCallback;
    private String onErrorCallback;
    private String onShellEventCallback;
    private String onInfoCallback;
    private String onInHomeStatusChanged;
    
    /**
     * Together with the suspended* fields further down, this holds what suspendVideo captured so
     * that resumeVideo can reopen the same stream.
     */
    private String suspendedAppToken;
    private boolean suspendWasOffline;

    protected final StreamPlayer activePlayer;

    /**
     * Diagnostic trail of state names. openVideo clears it, and every setCurrentState and
     * pushPlayStateName call appends to it.
     */
    private List<String> playStateSeries;
    /**
     * Message passed to throwError by the download callbacks, which this controller does not
     * implement.
     */
    private static final String RUNTIME_ERROR_EXCEPTION_MSG = "Unimplemented_Method_In_StreamPlayerController";

    /**
     * Token sent with in-home queries. Set through setInHomeToken and read by the in-home tasks
     * and the fallback.
     */
    private String inHomeToken;

    /**
     * Readiness of network in-home detection. The values are ordered so that a check of >= CAPABLE
     * accepts CAPABLE and READY, while PENDING (-1) and UNKNOWN (0) fail it.
     */
    final int NETWORK_IHD_READY_UNKNOWN  =  0;
    final int    NETWORK_IHD_READY_CAPABLE  =  1;
    final int    NETWORK_IHD_READY_READY    =  2;
    final int    NETWORK_IHD_READY_PENDING  = -1;
    private int networkIHDReadyState = NETWORK_IHD_READY_UNKNOWN;

    /**
     * Path template used by nativeGetInHomeStatus when no endpoint is given; its {accountId}
     * placeholder is replaced with the account identifier.
     */
    static final String k_defaultInHomeApiEndpoint = 
                              "/api/identity/v2/federated/users/{accountId}/is-in-home";
    static final boolean k_defaultInHomeDefault = false;
    /**
     * Last in-home status sent to the bridge. Notifications fire only when a new result differs
     * from it, and clearSavedInHomeStatus resets it to DoNotKnow.
     */
    private InHomeStatus lastInHomeStatus = InHomeStatus.DoNotKnow;

    /** List of environment variables whose values this object depends upon */
    HashSet<String> envDependents = new HashSet<String> (
          Arrays.asList ("accountId", "inHomeToken"));

    // Fallback in-home detection, set up when requested by the bridge
    private FallbackNetworkInHomeDetection fallbackNIHD;

    // Separate queue to hold runnables that are waiting for readiness of 
    // the network in home detection code
    private Queue<Runnable> networkInHomeAsyncQueue;
    
    /**
     * Attaches the player display to the surface only for the holder currently stored in
     * surfaceHolder. Callbacks from a holder that setSurfaceHolder replaced or resetViews dropped
     * fail the identity check and are ignored.
     */
    SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {

    
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (StreamPlayerController.this.surfaceHolder == holder) {
                Log.d(TAG, "surfaceCreated()");
                activePlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            Log.d(TAG, "surfaceChanged()");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (StreamPlayerController.this.surfaceHolder == holder) {
                Log.d(TAG, "surfaceDestroyed()");
                // Detaches the display before the surface goes away, so the player is not left
                // rendering into a destroyed surface.
                activePlayer.setDisplay(null);
            }
        }
    };
    
    private SurfaceHolder surfaceHolder = null;
    protected boolean isLive = false;
    protected boolean isOffline = false;
    /**
     * Blocking flag for the at-home check. openVideo resets it to false, triggerAtHomeCheck stores
     * the latest value, and playVideo passes it back in.
     */
    private Boolean isAtHomeBlocked = false;
    /**
     * When true, triggerAtHomeCheck skips the companion pairing call.
     */
    private Boolean testAppEnvironment = false;
    
    /**
     * State last reported to the bridge. It is compared with desiredState and with incoming states
     * to suppress duplicate notifications.
     */
    private PlaybackAppState currentState =
            PlaybackAppState.Closed;

    /**
     * Every state change goes through here so that the play-state series records each transition
     * in order.
     */
    protected void setCurrentState(PlaybackAppState ns) {
        currentState = ns;
        playStateSeries.add(currentState.name());
    }

    /**
     * What the bridge last asked for. pauseVideo and playVideo set it even while the player is
     * still preparing, and onPrepared reads it to choose between pausing and playing.
     */
    protected PlaybackAppState desiredState =
            PlaybackAppState.Closed;
    /**
     * Start position in milliseconds from the latest openVideo; onPrepared reports it as the first
     * position.
     */
    protected long desiredTime = 0;
    protected boolean suspended = false;
    /**
     * Holds "none", "play" or "pause". It is set by pauseVideo or playVideo while a stop is
     * pending, and OpenAfterStopTask applies it once after the delayed open.
     */
    private String playPauseAfterOpen = "none";

    // Set while a stop issued to the engine is pending; an openVideo()
    // arriving meanwhile is delayed until the latch is counted down
    private volatile CountDownLatch stopLatch = null;
    /**
     * At most one delayed open is kept. A newer openVideo cancels the older task, and closeVideo
     * cancels and clears it.
     */
    private OpenAfterStopTask delayedOpenTask = null;
    /**
     * Set by onAMCDone when a done event arrives with no stop pending. closeVideo then releases at
     * once and completes the close without waiting for another done event.
     */
    private volatile boolean doneReceived = false;

    /**
     * The player is created once here, in playback mode, and kept for the life of the controller.
     * The series list is wrapped as synchronized because the bridge and the player callbacks both
     * append to it.
     */
    public StreamPlayerController(MainActivity mainActivity,
            final RelativeLayout videoFrame, IAdapterCallback inAdapter) {
        activity = mainActivity;
        this.videoFrame = videoFrame;
        this.adapterCallback = inAdapter;
        activePlayer = new StreamPlayer(mainActivity, this, StreamPlayer.PlayerMode.MODE_PLAY_BACK, inAdapter);
        playStateSeries = Collections.synchronizedList (new ArrayList<String>());
        // Seeds the series with a marker so that a dump taken before any open is not empty.
        pushPlayStateName("Nope");
        networkInHomeAsyncQueue = new ArrayDeque<Runnable>();
    }

    @Override
    public RelativeLayout getVideoFrame() {
        return videoFrame;
    }

    @Override
    public PlaybackAppState getCurrentState() {
        return currentState;
    }

    public String getCurrentStateName() {
        return currentState.name();
    }

    @Override
    void pushPlayStateName (String s) {
        playStateSeries.add (s);
    }

    /**
     * Joins the series with commas; for example ["--openVideo--","--Closed--","Closed"] gives
     * "--openVideo--,--Closed--,Closed", and an empty list gives "". The explicit lock is needed
     * because iterating a synchronized list wrapper is not atomic on its own.
     */
    public String getPlayStateSeries () {
        String toReturn = "";

        synchronized (playStateSeries) {
            for (String s : playStateSeries) {
                if (toReturn.length() == 0)
                   toReturn = s;
                else
                   toReturn = toReturn + "," + s;
            }
        }

        return (toReturn);
    }

    public String getVersion() {
        return "Cytetor " + ImcManager.getIMCVersion();
    }

    public void setTestAppEnvironment(Boolean inEnv) {
        this.testAppEnvironment = inEnv;
    }

    /**
     * Sets the InHome token value
     * @param inHomeToken The InHome token
     * @return true if the token changed
     */
    public boolean setInHomeToken(String inHomeToken) {
        String origToken = this.inHomeToken;
        this.inHomeToken = inHomeToken;
        return ( origToken == null ? this.inHomeToken != null : 
                                     ! origToken.equals( this.inHomeToken ) );
    }
    
    /**
     * This setter and the getters that follow only pass through to the player. When it is absent
     * the getters fall back to false, 0, null or, for the subtitle, an empty string.
     */
    public void setCC(Boolean state) {
        if (activePlayer != null)
            activePlayer.setCC (state);
    }

    public void liveNow() {
        if (activePlayer != null)
            activePlayer.liveNow ();
    }

    public void setSubtitleState(boolean state) {
        if (activePlayer != null)
            activePlayer.setSubtitleState (state);
    }

    public void setSubtitle(String subtitle) {
        if (activePlayer != null)
            activePlayer.setSubtitle (subtitle);
    }

    public void setAudioTrack(String audioTrack) {
        if (activePlayer != null)
            activePlayer.setAudioTrack (audioTrack);
    }
    
    public void setMaxBandwidth(Integer maxBandwidth) {
        if (activePlayer != null)
            activePlayer.setMaxBandwidth (maxBandwidth);
    }

    public Boolean getCC() {
        if (activePlayer != null)
            return activePlayer.getCC ();
        else
            return false;
    }

    public String[] getSubtitles() {
        if (activePlayer != null)
            return activePlayer.getSubtitles ();
        else
            return null;
    }

    public long getCurrentPosition() {
        if (activePlayer != null)
            return activePlayer.getCurrentPosition ();
        else
            return 0;
    }

    public long getDuration() {
        if (activePlayer != null)
            return activePlayer.getDuration ();
        else
            return 0;
    }
    
    public boolean getTimeshiftEnabled () {
        if (activePlayer != null)
            return activePlayer.getTimeshiftEnabled ();
        else
            return false;
    }
    
    public ImcProgInfo getProgramInfo () {
        if (activePlayer != null)
            return activePlayer.getProgramInfo ();
        else
            return null;
    }

    public String[] getAllTracks() {
        if (activePlayer != null)
            return activePlayer.getTracks ();
        else
            return null;
    }

    public String getCurrentTrack() {
        if (activePlayer != null)
            return activePlayer.getCurrentTrack ();
        else
            return null;
    }

    public String getCurrentSubtitle() {
        if (activePlayer != null)
            return activePlayer.getCurrentSubtitle ();
        else
            return "";
    }

    /**
     * Registers the shared surface callback on the new holder. Only the holder stored here drives
     * the display through that callback.
     */
    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        this.surfaceHolder.addCallback(surfaceHolderCallback);
    }

    /**
     * Event names are matched exactly. An unknown name is ignored, and a repeated subscription
     * replaces the earlier callback name. Note that "onPlayStateChanged" feeds the playback-state
     * callback.
     */
    @Override
    public void subscribeEvent(String event, String callback) {
        if (event.equals("onPlaybackPositionChanged"))
            this.onPlaybackPositionChangedCallback = callback;
        else if (event.equals("onPlaybackDurationChanged"))
            this.onPlaybackDurationChangedCallback = callback;
        else if (event.equals("onDurationAvailable"))
            this.onDurationAvailableCallback = callback;
        else if (event.equals("onPlayStateChanged"))
            this.onPlaybackStateChangedCallback = callback;
        else if (event.equals("onTextTracksChanged"))
            this.onTextTracksChangedCallback = callback;
        else if (event.equals("onAudioTracksChanged"))
            this.onAudioTracksChangedCallback = callback;
        else if (event.equals("onError"))
            this.onErrorCallback = callback;
        else if (event.equals("onShellEvent"))
            this.onShellEventCallback = callback;
        else if (event.equals("onInfo"))
            this.onInfoCallback = callback;
        else if (event.equals("onInHomeStatusChanged"))
            this.onInHomeStatusChanged = callback;
    }

    /**
     * If tracks are already known, it posts the track JSON and also returns it. Otherwise it
     * returns null at once, and a new thread waits on audioTrackLock until tracks become available
     * or a forced notify arrives, then posts the JSON through the adapter.
     */
    public String setJSBridgeCallbackAudioTracksJson(
            final String fromCommand, final String fromCommandId) {
        synchronized (audioTrackLock) {
            if (isAudioTrackAvailable) {
                final String audioTracksJson =
                        onAudioTracksAvailable(fromCommand, fromCommandId, forceAudioTrackNotify);
                adapterCallback.PostJSBridgeCallback(audioTracksJson);
                return (audioTracksJson);
            } else {
                Thread dedTrackNotifier = new Thread( new Runnable () { 
                    @Override
                    public void run() {
                        synchronized (audioTrackLock) {
                            // The loop recheck guards against spurious wakeups. onError wakes the
                            // waiter by setting forceAudioTrackNotify and calling notifyAll.
                            while ((! isAudioTrackAvailable) && (! forceAudioTrackNotify)) {
                                try {
                                    audioTrackLock.wait();
                                }
                                catch (InterruptedException e) {
                                    Log.v(TAG, "InterruptedException = " + e.getMessage());
                                    // An interrupt is treated like a forced notify, so the reply
                                    // still goes out, marked as a failure.
                                    forceAudioTrackNotify = true;
                                    break;
                                }
                            }
    
                            final String audioTracksJson =
                                    onAudioTracksAvailable(fromCommand, fromCommandId, forceAudioTrackNotify);
                            adapterCallback.PostJSBridgeCallback(audioTracksJson);
                           }
                    }
                });
    
                dedTrackNotifier.start ();
                return (null);
            }
        }
    }

    /**
     * Builds the reply for an audio track request, for example
     * {"audioTracks":["eng","fra"],"success":true,"command":"c","commandId":"7"}. When forced, the
     * list is empty and success is false. String.valueOf turns a null command or id into the text
     * "null".
     */
    protected String onAudioTracksAvailable(String fromCommand, String fromCommandId, boolean fromForce) {
        JSONObject result = new JSONObject();

        try {
            if (fromForce) {
                result.put("audioTracks", new JSONArray());
                result.put("success", false);
            }
            else {
                result.put("audioTracks",
                        new JSONArray(Arrays.asList(activePlayer.getTracks())));
                result.put("success", true);
            }
            result.put("command", String.valueOf(fromCommand));
            result.put("commandId", String.valueOf(fromCommandId));
        } catch (JSONException e) {
            Log.e(TAG, "onAudioTracksAvailable received JSONException, " + e.getMessage());
        }
        return (result.toString());
    }

    /**
     * Starts a new stream. The order is: clear the series, defer if a stop is still pending,
     * record the desired state and time, set up the player again if it was released, reset
     * per-stream flags, hand over DRM data and the source, then prepare asynchronously. When
     * preparation ends, onPrepared continues the sequence.
     */
    public void openVideo(final String mediaID, final String ownerID,
                String hostID, String cdnURL, boolean isLive, boolean isOffline, final boolean autoPlay,
                final long startFrom, String appToken, String audioTrack, String maxBandwidth,
                boolean isCCEnabled) {
        Log.v(TAG, "API: openVideo(" + mediaID + ", " + autoPlay + ")");

        // Start a new play state series for the new stream
        playStateSeries.clear();
        pushPlayStateName("--openVideo--");
        
        // These are stored before the pending-stop check so that isLive() reflects the requested
        // stream even while its open is deferred.
        this.isLive = isLive;
        this.isOffline = isOffline;

        // A stop is still waiting for the engine's done event, so the open is handed to
        // OpenAfterStopTask. The metrics data source pushed here is popped in that task's
        // onPostExecute, whether or not the open was cancelled.
        if (stopLatch != null) {
            Log.v(TAG, "Posting delayed open due to pending stop");

            if (delayedOpenTask != null)
                delayedOpenTask.cancelOpen();
            delayedOpenTask = new OpenAfterStopTask (mediaID, ownerID,
                    hostID, cdnURL, isLive, isOffline, autoPlay, startFrom, appToken, audioTrack, maxBandwidth,
                    isCCEnabled);
            delayedOpenTask.execute(this);
            activePlayer.playbackMetricsPushDataSource();
            return;
        }

        desiredState =
                autoPlay ? PlaybackAppState.Playing
                        : PlaybackAppState.Paused;
        desiredTime = startFrom;

       // A player in End state, which is what isPlayerReleased checks for, is set up again before
       // it takes a new source.
       if (activePlayer.getState() == StreamPlayer.PlayerState.End) {
            activePlayer.setup();
        }

       pushPlayStateName("--Closed--");
       setCurrentState(PlaybackAppState.Closed);
       suspended = false;
       isAtHomeBlocked = false;
       
       // Resets the audio track flags and replaces the lock so that track requests for this stream
       // wait for this stream's tracks.
       forceAudioTrackNotify = false;
       isAudioTrackAvailable = false;
       // fresh lock for the audio track requests of this stream
       audioTrackLock  = new Object ();

        // The DRM seed is set before setDataSource and the access token after it, ahead of
        // prepareAsync. A failure at either step aborts before Buffering is reported.
        activePlayer.setDrmSeed(GetDRM("KEY_SEED"));
        boolean abort =
                !activePlayer.setDataSource(mediaID, ownerID, hostID, cdnURL, isLive, isOffline, startFrom, appToken, audioTrack, maxBandwidth, isCCEnabled);

        if (!abort) {
            activePlayer.setSTSToken(GetDRM("ACCESS_TOKEN"));
            abort = !activePlayer.prepareAsync();
        }

        // The perf event is written whether or not the open aborted.
        PerfTracer.WriteEvent(
                PerfTracer.PerfTrace_Events.PerfEvt_AppEvent.ordinal(),
                2,
                PerfTracer.PerfTrace_Events.AppEvt_SetSrc.ordinal());
        if (abort)
            return;

        pushPlayStateName("--Buffering--");
        onPlaybackStateChanged(PlaybackAppState.Buffering);
    }

    /**
     * Runs under instanceLock. It marks Error if the player failed, cancels any deferred open, and
     * returns if already Closed. Otherwise it either finishes at once, when a done event was
     * already seen, or stops the engine and leaves completion to onAMCDone.
     */
    public void closeVideo() {
        synchronized (instanceLock) {
            Log.d(TAG, "API: closeVideo()");

            if (activePlayer.getState() == StreamPlayer.PlayerState.Error)
                setCurrentState(PlaybackAppState.Error);

            // A deferred open is cancelled, but the latch stays in place so the engine's done
            // event can still count it down through completeCloseVideo.
            if (stopLatch != null) {
                if (delayedOpenTask != null) {
                    delayedOpenTask.cancelOpen();
                    delayedOpenTask = null;

                    // drop any play/pause queued for the cancelled open
                    playPauseAfterOpen = "none";
                }
            }

            Log.d(TAG, "closeVideo: currentState is : " + currentState);
            desiredState = PlaybackAppState.Closed;

            if (currentState == desiredState)
                return;

            PerfTracer.WriteEvent(
                    PerfTracer.PerfTrace_Events.PerfEvt_AppEvent.ordinal(),
                    1,
                    PerfTracer.PerfTrace_Events.AppEvt_Stop.ordinal());
            // The engine already signalled done before this close, so no further done event will
            // arrive; the player is released immediately and the close completes here.
            if(doneReceived) {
                activePlayer.releasePlayerImmediate();
                completeCloseVideo();
            }
            else {
                // An existing latch is reused when a stop is already pending, so a deferred open
                // keeps waiting on the same latch.
                if (stopLatch == null) {
                    stopLatch = new CountDownLatch(1);
    
                }
                if (activePlayer.stop()) {
    
                    activePlayer.releasePlayer();
                }
                else {
                    // The engine refused the stop (no manager, or one without a valid engine
                    // instance), so no done event will come to count the latch down. Clearing it
                    // keeps later opens and play/pause calls from waiting forever; the player is
                    // released as after a stop, so the next open sets it up again.
                    stopLatch = null;
                    activePlayer.releasePlayer();
                }
            }
        }
    }
    
    /**
     * Reports Closed, ends the perf session, then clears doneReceived or counts the latch down,
     * which wakes a waiting OpenAfterStopTask. When a deferred open exists the latch is left set;
     * that task's onPostExecute clears it before reopening.
     */
    private void completeCloseVideo() {
        PerfTracer.WriteEvent(
                PerfTracer.PerfTrace_Events.PerfEvt_AppEvent.ordinal(),
                2,
                PerfTracer.PerfTrace_Events.AppEvt_Stop.ordinal());

        onPlaybackStateChanged(PlaybackAppState.Closed);

        PerfTracer.EndEvent(PerfTracer.PerfTrace_Events.PerfEvt_Session
                .ordinal());

        if(doneReceived) {
           doneReceived = false;
        }
        else {
          stopLatch.countDown();
        }
    
        if (delayedOpenTask == null)
            stopLatch = null;
    }

    /**
     * Engine done event. Views are reset in every case. With no stop pending, the event is
     * remembered for the next closeVideo; with a stop pending, the close is completed on the UI
     * thread.
     */
    @Override
    public void onAMCDone() {
        synchronized(instanceLock) {
            Log.d(TAG, "Received AMCDone");

            resetViews();
    
            if(stopLatch == null)
                doneReceived = true;
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeCloseVideo();
                    }
                });
            }
        }
    }

    /**
     * While a stop is pending, the pause is remembered and applied after the deferred open. It is
     * ignored when Closed, Stopped or suspended.
     */
    public void pauseVideo() {
        Log.v(TAG, "API: pauseVideo()");

        if (stopLatch != null) {
            playPauseAfterOpen = "pause";
            return;
        }

        if ((currentState == PlaybackAppState.Closed)
                || (currentState == PlaybackAppState.Stopped)) {
            Log.w(TAG, "pauseVideo() called in closed state.");
            return;
        }
        else if (suspended) {
            // Awaiting resume to restart playback.
            return;
        }

        // The desired state is set before the Preparing check, so a pause requested during
        // preparation is honoured by onPrepared, which forces Paused instead of playing.
        desiredState = PlaybackAppState.Paused;

        if (currentState == desiredState)
            return;

        if(activePlayer.getState() == StreamPlayer.PlayerState.Preparing) {
            Log.v(TAG, "pauseVideo() called in preparing state.");
            return;
        }

        PerfTracer.WriteEvent(
                PerfTracer.PerfTrace_Events.PerfEvt_AppEvent.ordinal(),
                1,
                PerfTracer.PerfTrace_Events.AppEvt_Pause.ordinal());
        // Paused is reported only if the player accepted the pause.
        boolean abort = !activePlayer.pause();
        PerfTracer
                .WriteEvent(PerfTracer.PerfTrace_Events.PerfEvt_AppEvent
                        .ordinal(),
                        2,
                        PerfTracer.PerfTrace_Events.AppEvt_Pause.ordinal());
        if (abort)
            return;

        onPlaybackStateChanged(PlaybackAppState.Paused);

    }

    /**
     * Mirrors pauseVideo. A pending stop records "play"; during preparation only desiredState
     * changes and onPrepared calls back here. A suspended controller is reopened through
     * resumeVideo instead of being started.
     */
    public synchronized void playVideo() {
        Log.v(TAG, "API: playVideo()");

        if (stopLatch != null) {
            playPauseAfterOpen = "play";
            return;
        }

        if (currentState == PlaybackAppState.Closed) {
            Log.w(TAG, "playVideo() called in closed state.");
            return;
        }

        desiredState = PlaybackAppState.Playing;

        if (currentState == desiredState) {
            Log.w(TAG, "playVideo: called in wrong state : " + currentState);
            return;
        }

        if(activePlayer.getState() == StreamPlayer.PlayerState.Preparing) {
            Log.v(TAG, "playVideo() called in preparing state; will be played when onPrepared()");
            return;
        }

        // The at-home check runs on each play attempt that reaches this point, including one that
        // resumes a suspension.
        triggerAtHomeCheck(isAtHomeBlocked);
        /*
         * If play is triggered from suspended state, 
         * reopen the suspended video. 
         */
        if (suspended) {
            resumeVideo ();
            return;
        }

        PerfTracer.WriteEvent(PerfTracer.PerfTrace_Events.PerfEvt_AppEvent.ordinal(),
                        1,
                        PerfTracer.PerfTrace_Events.AppEvt_Play.ordinal());

        // abort starts out true, so the preload-restart branch does not report Playing; only a
        // successful start does.
        boolean abort = true;
        if (activePlayer.getPreloadState() != StreamPlayer.PreloadState.PRELOAD_STATE_IN_PROGRESS) {
            abort = !activePlayer.start();
        } else {
            // Preload was interrupted; restart it.
            Log.d(TAG, "playVideo: restarting preload after interruption.");
            activePlayer.preloadVideo();
        }
        PerfTracer.WriteEvent(PerfTracer.PerfTrace_Events.PerfEvt_AppEvent.ordinal(),
                2,
                PerfTracer.PerfTrace_Events.AppEvt_Play.ordinal());
        if (abort)
            return;
        onPlaybackStateChanged(PlaybackAppState.Playing);
    }

    /**
     * Seeks to a position given in seconds. For example 12.3456 s becomes 12345.6 ms, which rounds
     * to 12346. It is ignored when Closed or still preparing, and it changes no reported state.
     */
    public void playAt(double inPosition) {
        Log.v(TAG, "API: playAt(" + inPosition + ")");
        if (currentState == PlaybackAppState.Closed) {
            Log.w(TAG, "playAt() called in closed state.");
            return;
        }

        int positionMS = (int) Math.round(inPosition * 1000);

        if (activePlayer.getState() == StreamPlayer.PlayerState.Preparing) {
            Log.w(TAG, "playAt() called in preparing state.");
            return;
        }

        activePlayer.seekTo(positionMS);
    }

    /**
     * onAppPause is called on every invocation. A first suspend captures the source parameters,
     * the position and the paused flag, then closes the stream; suspended is set before
     * closeVideo, so onPlaybackStateChanged drops the Closed report. A second suspend without a
     * resume reports an error instead.
     */
    public void suspendVideo() {
        Log.v(TAG, "API: suspendVideo()");

        activePlayer.onAppPause();

        if (!suspended) {
            // If the player is already released, nothing is captured, suspended stays false, and a
            // later resume does nothing.
            if (!isPlayerReleased ()) {
                if (isDataSourceSet ()) {
                    suspended = true;
                    suspendedMediaID = activePlayer.getMediaID ();
                    suspendedOwnerID = activePlayer.getOwnerID ();
                    suspendedHostID = activePlayer.getHostID ();
                    suspendedCdnURL = activePlayer.getCdnURL ();
                    suspendWasLive = activePlayer.getIsLive ();
                    suspendWasOffline = activePlayer.getIsOffline ();
                    suspendedAppToken = activePlayer.getAppToken ();
                    suspendedAudioTrack = activePlayer.getAudioTrack ();
                    suspendedMaxBandwidth = activePlayer.getMaxBandwidth ();
                    suspendedIsCCEnabled = activePlayer.getCC ();
                    if (hasStarted () || isPrepared ()) {
                        // In Prepared state the position is not read, so suspendedTime keeps the
                        // value from an earlier suspend.
                        if (!isPrepared ()) {
                            suspendedTime = (long)activePlayer.getCurrentPosition ();
                        }
                        if (isPaused ()) {
                            suspendWasPaused = true;
                        }
                        else {
                            suspendWasPaused = false;
                        }
                    }

                    Log.v (TAG, "Playback stopped due to suspendVideo() when the player has "
                            + (hasStarted () ? "" : "not ") + "started playing and playback is " +
                            (suspendWasPaused ? "" : "not ") + "paused");
                }

                closeVideo ();
            }
        } else {
            Log.e(TAG, "suspendVideo() called without resumeVideo");
            onPlaybackErrorMessage("Internal error: suspendVideo() called multiple times without resumeVideo().");
        }
    }

    /**
     * Clears the flag without reopening, so a later resumeVideo reopens nothing.
     */
    public void cancelSuspendVideo() {
        Log.d(TAG, "API: cancelSuspendVideo()");
        suspended = false;
    }

    /**
     * Reopens the captured stream, autoplaying unless it was paused. Live streams reopen from 0,
     * while others reopen at the saved position.
     */
    public void resumeVideo() {
        Log.v(TAG, "API: resumeVideo()");
        activePlayer.onAppResume();

        if (suspended) {
            Log.v(TAG, "Playback restarted due to resumeVideo()");
            if (suspendWasLive) {
                openVideo (suspendedMediaID, suspendedOwnerID, suspendedHostID, suspendedCdnURL, suspendWasLive, suspendWasOffline, !suspendWasPaused, 0, suspendedAppToken, suspendedAudioTrack, suspendedMaxBandwidth, suspendedIsCCEnabled);
            }
            else {
                openVideo (suspendedMediaID, suspendedOwnerID, suspendedHostID, suspendedCdnURL, suspendWasLive, suspendWasOffline, !suspendWasPaused, suspendedTime, suspendedAppToken, suspendedAudioTrack, suspendedMaxBandwidth, suspendedIsCCEnabled);
            }
            // Cleared after openVideo because a deferred open returns before openVideo resets the
            // flag itself.
            suspended = false;
        }
    }

    public boolean hasStarted() {
        return activePlayer.getState() == StreamPlayer.PlayerState.Started
                || activePlayer.getState() == StreamPlayer.PlayerState.Paused;
    }

    public boolean isPrepared() {
        return activePlayer.getState() == StreamPlayer.PlayerState.Prepared;
    }
    
    public boolean isStopped() {
        return activePlayer.getState() == StreamPlayer.PlayerState.Stopped;
    }
    
    public boolean isLive() {
        return isLive;
    }

    public boolean isSuspended () {
        return suspended;
    }

    public boolean isClosed() {
        return currentState == PlaybackAppState.Closed;
    }

    public boolean isPaused() {
        return currentState == PlaybackAppState.Paused;
    }

    public boolean isPlaying() {
        return currentState == PlaybackAppState.Playing;
    }
    
    public boolean isBuffering() {
        return currentState == PlaybackAppState.Buffering;
    }

    /**
     * End is the state that openVideo checks before it calls setup again.
     */
    protected boolean isPlayerReleased() {
        return activePlayer.getState() == StreamPlayer.PlayerState.End;
    }

    /**
     * Any state other than Idle, End or Error counts as having a source, so suspendVideo captures
     * the source parameters in every such state.
     */
    protected boolean isDataSourceSet() {
        StreamPlayer.PlayerState playerState = activePlayer.getState();

        return ((playerState != StreamPlayer.PlayerState.Idle) &&
                (playerState != StreamPlayer.PlayerState.End) &&
                (playerState != StreamPlayer.PlayerState.Error));
            }

    // Suspend/resume fields
    private String suspendedMediaID;
    private String suspendedOwnerID;
    private String suspendedHostID;
    private String suspendedCdnURL;
    private boolean suspendWasLive;
    private boolean suspendWasPaused;

    private long suspendedTime;
    private String suspendedAudioTrack;
    private String suspendedMaxBandwidth;
    private boolean suspendedIsCCEnabled;

    /**
     * Returns the position saved by the last suspendVideo; this value is not updated during normal
     * playback.
     */
    public long getLastKnownPosition() {
        return suspendedTime;
    }
    
    // Abstract event handlers from parent
    @Override
    protected void onPlaybackPositionChanged(double position) {
        // Call js bridge callback for playback position change
        String callbackFunction =
                onPlaybackPositionChangedCallback + "('"
                        + Double.toString(position) + "')";
        // Produces, for example, cb('12.5'); the position is passed to the bridge as a quoted
        // string.
        adapterCallback.onBridgeCommunicationCallback(callbackFunction);
    }

    @Override
    protected void onPlaybackDurationChanged(double duration) {
        Log.i(TAG, "onPlaybackDurationChanged duration is " + duration);
        // Call js bridge callback for playback duration change
        String callbackFunction =
                onPlaybackDurationChangedCallback + "('"
                        + Double.toString(duration) + "')";
        adapterCallback.onBridgeCommunicationCallback(callbackFunction);
        // 0 means the duration is not known yet (the player has not started).
        if (duration > 0)
            adapterCallback.onBridgeCommunicationCallback(
                    onDurationAvailableCallback + "('" + Double.toString(duration) + "')");
    }

    @Override
    protected void onPlaybackErrorMessage(String message) {
        onPlaybackErrorMessage(message, "");
    }

    /**
     * Wraps the message as JSON, for example {"message":"m","errorEventData":"d"}, adding
     * errorEventData only when it is non-empty. The JSON text is then used as a JavaScript object
     * literal argument.
     */
    @Override
    protected void onPlaybackErrorMessage(String message, String errorEventData) {
        JSONObject error = new JSONObject();
        try {
            error.put("message", message);
            if (errorEventData != null && errorEventData.length() > 0) {
                error.put ("errorEventData", errorEventData);
            }
        } catch (JSONException e) {
            Log.e(TAG, "OnShellEvent received JSONException, " + e.getMessage());
        }
        Log.e(TAG, error.toString());
        onErrorMessage(error.toString());
    }

    /**
     * inMessage is inserted without quoting, so callers must pass valid JavaScript;
     * onPlaybackErrorMessage passes JSON text.
     */
    @Override
    protected void onErrorMessage(String inMessage) {
        // Call js bridge callback if error occurs
        String callbackFunction =
                onErrorCallback + "(" + inMessage + ")";
        adapterCallback.onBridgeCommunicationCallback(callbackFunction);
    }

    /**
     * Drops notifications while suspended and when the state is unchanged.
     * onPlaybackStateChangedForced bypasses both checks.
     */
    @Override
    protected void onPlaybackStateChanged(PlaybackAppState inState) {
        if (suspended)
            return;

        if (currentState != inState) {
            onPlaybackStateChangedForced (inState);
        }
    }

    /**
     * Turns the screen saver off only for Playing. It flags an error transition when an error is
     * present and the new state is anything other than Closed, records the state, informs the
     * activity, and emits, for example, cb('Paused').
     */
    protected void onPlaybackStateChangedForced (PlaybackAppState inState) {
        boolean wasError = false;
        if (inState == PlaybackAppState.Playing)
            activity.EnableScreenSaver(false);
        else
            activity.EnableScreenSaver(true);

        if (currentState == PlaybackAppState.Error ||
                activePlayer.getState() == StreamPlayer.PlayerState.Error) {
            if (inState != PlaybackAppState.Closed)
               wasError = true;
        }

        setCurrentState(inState);

        activity.onPlayerStateChanged(wasError);

        // Call js bridge callback for playback state change
        String callbackFunction =
                onPlaybackStateChangedCallback + "('"
                        + currentState.name() + "')";

        adapterCallback.onBridgeCommunicationCallback(callbackFunction);
    }

    /**
     * The track labels go out as a JSON array argument, for example cb(["eng","Commentary"]).
     */
    protected void onAudioTracksChanged(ArrayList<String> tracks) {
        // Call js bridge callback for audio track change
        String callbackFunction =
                onAudioTracksChangedCallback + "("
                        + strArrayToJson(tracks) + ")";
        Log.v(TAG, callbackFunction);
        adapterCallback.onBridgeCommunicationCallback(callbackFunction);
    }

    protected void onTextTracksChanged(ArrayList<String> tracks) {
        // Call js bridge callback for text track change
        String callbackFunction =
                onTextTracksChangedCallback + "("
                        + strArrayToJson(tracks) + ")";
        Log.v(TAG, callbackFunction);
        adapterCallback.onBridgeCommunicationCallback(callbackFunction);
    }

    /**
     * Shell callback event format: onShellEvent({ event: eventType, data:
     * eventData })
     */
    @Override
    protected void onShellEvent(JSONObject eventData, String eventType) {
        // Call js bridge callback for the shell event
        JSONObject postData = new JSONObject();
        try {
            postData.put("event", eventType);
            postData.put("data", eventData);
        } catch (JSONException e) {
            Log.e(TAG, "OnShellEvent received JSONException, " + e.getMessage());
        }
        String callbackFunction =
                onShellEventCallback + "("
                        + postData.toString() + ")";
        Log.v(TAG,callbackFunction);
        adapterCallback.onBridgeCommunicationCallback(callbackFunction);
    }

    /**
     * Download callbacks do not apply to this controller; each one calls throwError with the
     * shared message.
     */
    @Override
    public void onDownloadStateChanged(int state) {
        throwError(RUNTIME_ERROR_EXCEPTION_MSG);
    }

    @Override
    public void updateDownloadProgress(int downloadedSize,
            int percentageDownloaded) {
        throwError(RUNTIME_ERROR_EXCEPTION_MSG);
    }

    @Override
    public void updateDownloadedMediaFileSize(long downloadedSize) {
        throwError(RUNTIME_ERROR_EXCEPTION_MSG);
    }

    private String strArrayToJson(ArrayList<String> strArray) {
        return new JSONArray(strArray).toString();
    }

    /**
     * Labels each audio or text track by its language, or by its name when the language is "und".
     * For example, language "fra" gives "fra", and "und" with name "Commentary" gives
     * "Commentary". Video and unrecognised tracks are only logged. Both lists are sent even when
     * empty.
     */
    protected void initializeTracks() {

        ArrayList<String> textTracks = new ArrayList<String>();
        ArrayList<String> audioTracks = new ArrayList<String>();
        StreamPlayer.TrackInfo trackInfo[] = activePlayer.getTrackInfo ();

        if (trackInfo != null) {
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].isVideo()) {
                    Log.d(TAG, "There is a video track at index " + Integer.toString(i));
                }
                else if (trackInfo[i].isAudio()) {
                    String displayLabel = null;
                    if (trackInfo[i].getLanguage().equalsIgnoreCase("und"))
                        displayLabel = trackInfo[i].getName();
                    else
                        displayLabel = trackInfo[i].getLanguage();

                    audioTracks.add(displayLabel);
                    Log.d(TAG, "There is an audio track at index " + Integer.toString(i) + ": " + displayLabel);
                }
                else if (trackInfo[i].isTimedText()) {
                    String displayLabel = null;
                    if (trackInfo[i].getLanguage().equalsIgnoreCase("und"))
                        displayLabel = trackInfo[i].getName();
                    else
                        displayLabel = trackInfo[i].getLanguage();

                    textTracks.add(displayLabel);
                    Log.d(TAG, "There is a text track at index " + Integer.toString(i) + ": " + displayLabel);
                }
                else {
                    Log.d(TAG, "There is an unknown track at index " + Integer.toString(i));
                }
            }
        }

        if (textTracks.size() == 0)
           Log.d(TAG, "There are no text tracks");

        if (audioTracks.size() == 0)
           Log.d(TAG, "There are no alternate audio tracks");

        onTextTracksChanged(textTracks);

        onAudioTracksChanged(audioTracks);
    }
    
    protected void onBufferingStart() {
        onPlaybackStateChanged(PlaybackAppState.Buffering);
    }
    
    protected void onBufferingEnd() {
        onPlaybackStateChanged(PlaybackAppState.Playing);
    }
    
    /**
     * Buffering progress updates double as position ticks. For example, 90500 ms is reported as
     * 90.5. Ticks are skipped while the state is Buffering, and are sent only while the player is
     * Started or Paused.
     */
    protected void onBufferingUpdate( int percent) {
        Log.v(TAG, "onBufferingUpdate: " + percent + "%");
        PlaybackAppState state = currentState;
        // no position updates while buffering
        if(state == PlaybackAppState.Buffering) {
            return;
        }

        if(activePlayer.getState() == StreamPlayer.PlayerState.Started || activePlayer.getState() == StreamPlayer.PlayerState.Paused) {
            onPlaybackPositionChanged(activePlayer.getCurrentPosition() / 1000.0);
        }
    }
    
    /**
     * Ends the perf session and reports Stopped, unless the controller is suspended or already
     * Stopped.
     */
    public void onCompletion() {
        activePlayer.onCompletion();
        PerfTracer.EndEvent(PerfTracer.PerfTrace_Events.PerfEvt_Session.ordinal());
        onPlaybackStateChanged(PlaybackAppState.Stopped);
    }

    /**
     * The stream is closed before the error message is sent, so the bridge receives the state
     * change first.
     */
    @Override
    protected void onError( String inError, String inErrorEventData) {
        activePlayer.onError();
        closeVideo();
        onPlaybackErrorMessage(inError, inErrorEventData);
    }

    @Override
    protected void onError( String inError) {
        onError(inError, "");
    }

    /**
     * Reports tracks, duration and start position, then applies desiredState. Paused is forced
     * past the duplicate and suspend checks, and any other desired state goes through playVideo.
     */
    protected void onPrepared( long inDuration) {
        Log.i(TAG, "onPrepared duration is " + inDuration);

        activePlayer.onPrepared();

        PerfTracer.EndEvent(PerfTracer.PerfTrace_Events.PerfEvt_Tune
                .ordinal());

        initializeTracks();

        // Duration arrives in milliseconds and is reported in seconds; for example 5400000 becomes
        // 5400.0.
        onPlaybackDurationChanged(((double) inDuration / 1000));

        // This is long division before widening, so a desiredTime of 12345 ms is reported as 12.0
        // rather than 12.345.
        onPlaybackPositionChanged(desiredTime / 1000);

        if (desiredState == PlaybackAppState.Paused)
            onPlaybackStateChangedForced (PlaybackAppState.Paused);
        else
            playVideo();
    }


    // Player callbacks

    @Override
    public void triggerAtHomeCheck(Boolean inIsBlocking) {
        Log.v(TAG, "triggerAtHomeCheck called with " + inIsBlocking.toString().toUpperCase());
        isAtHomeBlocked = inIsBlocking;

        if (inIsBlocking && (! testAppEnvironment)) {
            CompanionCommand compCmd = new CompanionCommand (this);
            compCmd.pairAllSTB(CompanionCommand.PairCallType.AtHomeFromPlayer);
        }
    }

    public void atHomeStatusChanged(Boolean status) {
        activePlayer.setAtHomeStatus(status);
    }

    @Override
    public void onPrepared(StreamPlayer mp) {
        onPrepared(activePlayer.getDuration());
    }

    /**
     * Returns false for codes it does not handle. Code 702 returns early; codes 700 and 701 break
     * to the shared tail, which reports buffering start when extra is 0.
     */
    public boolean onInfo(StreamPlayer mp, int what, int extra) {
        switch (what) {
        case 700: // video track lagging
            Log.v (TAG, "The video is too complex for the decoder and it can't decode frames fast enough. Possibly only the audio plays fine at this stage.");
            break;

        case 701: // buffering start
            break;

        case 702: { // buffering end
            Log.v(TAG, "buffering end");
            onBufferingEnd();
            return true;
        }

        default:
            return false;
        }

        if (extra == 0) {
            Log.v(TAG, "buffering start");
            onBufferingStart();
        } else {
            Log.v(TAG, "buffering something " + extra);
        }
        return true;
    }
    
    @Override
    public boolean onInfoEvent(String status) {
        // status is appended verbatim after the callback name, with no parentheses added here.
        String callbackFunction = onInfoCallback + status;
        adapterCallback.onBridgeCommunicationCallback(callbackFunction);
        return true;
    }

    @Override
    public boolean onError(StreamPlayer mp, int what, int extra) {
        return (onError (mp, what, extra, ""));
    }

    /**
     * The message reads, for example, "(player error 104)". After closing, waiting audio track
     * requests are woken with the forced flag so they reply with success false, and the activity
     * is told an error occurred.
     */
    @Override
    public boolean onError(StreamPlayer mp, int what,
                int extra, String errorEventData) {
        onError("(player error " + what + ")", errorEventData);
        synchronized (audioTrackLock) {
          forceAudioTrackNotify = true;
          try {
              audioTrackLock.notifyAll();
          }
          catch (java.lang.IllegalMonitorStateException e) {
              Log.e (TAG, e.getMessage());
          }
        }
        activity.onPlayerStateChanged(true);

        return true;
    }

    public void onBufferingUpdate(StreamPlayer mp, int percent) {
        onBufferingUpdate(percent);
    }

    public void onCompletion(StreamPlayer mp) {
        onCompletion();
    }

    public void onSeekComplete(StreamPlayer mp) {
    }

    /**
     * Runs on the UI thread because it touches views. Dropping the holder makes later surface
     * events for it fail the identity check in surfaceHolderCallback.
     */
    private void resetViews() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (surfaceHolder != null) {
                    surfaceHolder.removeCallback(surfaceHolderCallback);
                    surfaceHolder = null;
                }
                videoFrame.removeAllViews();
            }
        });
    }

    public JSONObject collectPeriodicPlaybackMetrics (long duration) {
        return (activePlayer.collectPeriodicPlaybackMetrics (duration));
    }

    public void playbackMetricsSessionStarts (String s) {
        activePlayer.playbackMetricsSessionStarts (s);
    }
    
    // Run 'networkInHomeDetectionHelper' immediately, if no network in-home task is pending;
    // or queue it, if one is pending.
    void networkInHomeDetection(
               final String connectionUrl, final String inHomeApiEndpoint, 
               final String inHomeDefault, final String useFallback,
               final ValueCallback<Boolean> callback) {
        if ( connectionUrl == null ) {
            callback.onReceiveValue(false);
            return;
        }
        
        if ( Boolean.valueOf(useFallback) ) {
            fallbackNIHD =
                  new FallbackNetworkInHomeDetection (connectionUrl, inHomeApiEndpoint, inHomeDefault);
            callback.onReceiveValue(true);
            return;
        }
        
        // Only one in-home task runs at a time. While one is pending, the request is queued, and
        // each task's onPostExecute runs queued entries until one starts a task.
        if ( networkIHDReadyState == NETWORK_IHD_READY_PENDING ) {
            Log.d( TAG, "networkInHomeDetection, queued" );
            Runnable nihdHelper = new Runnable() {
                @Override
                public void run() {
                    networkInHomeDetectionHelper( 
                          connectionUrl, inHomeApiEndpoint, inHomeDefault, callback );
                        }
            };
            networkInHomeAsyncQueue.add( nihdHelper );
        } else {
            Log.d( TAG, "networkInHomeDetection, immediate" );
            networkInHomeDetectionHelper( 
                 connectionUrl, inHomeApiEndpoint, inHomeDefault, callback );
        }
    }
    
    // Set up network in home detection, or return false when there is
    // nothing to set up yet
    private void networkInHomeDetectionHelper(
               String connectionUrl, String inHomeApiEndpoint, 
               String inHomeDefault, ValueCallback<Boolean> callback) {
        // Replies false only when nothing has been set up yet and no URL is given. In any other
        // case a setup task starts, even if detection was already capable.
        if ( networkIHDReadyState == NETWORK_IHD_READY_UNKNOWN && 
                  (  connectionUrl == null || connectionUrl.isEmpty() ) ) {
            // Can't do anything here yet, since we don't have a connectionUrl: 
            //   return false
            callback.onReceiveValue(false);
            return;
        }

        new AsyncNetworkInHomeDetection(callback).execute(connectionUrl, inHomeApiEndpoint, inHomeDefault);
    }

    /**
     * Only changes to accountId or inHomeToken affect in-home detection; other keys are ignored.
     */
    void onEnvChanged( HashSet<String> changedEnvKeys) {
        if ( changedEnvKeys.contains( "accountId" ) || changedEnvKeys.contains( "inHomeToken" ) ) {
            networkInHomeEnvChanged();
        }
    }

   // Run 'networkInHomeEnvChangedHelper' immediately, if no network in-home task is pending;
   // or queue it, if one is pending.
   private void networkInHomeEnvChanged () {
       if ( networkIHDReadyState == NETWORK_IHD_READY_PENDING ) {
           Log.d( TAG, "networkInHomeEnvChanged, queued" );
           Runnable nihdEnvChangeHelper = new Runnable () {
               // in-home token and account identifier at the time the original callback was made
               String inHomeToken = StreamPlayerController.this.inHomeToken;
               String accountId = StreamPlayerController.this.accountId;
               @Override
               public void run() {
                   networkInHomeEnvChangedHelper( inHomeToken, accountId );
               }
           };
           networkInHomeAsyncQueue.add(nihdEnvChangeHelper);
       } else {
           Log.d( TAG, "networkInHomeEnvChanged, immediate" );
           networkInHomeEnvChangedHelper( inHomeToken, accountId );
       }
   }
    
    /**
     * Before setup has made detection capable there is nothing to update, so the change is dropped
     * rather than kept.
     */
    private void networkInHomeEnvChangedHelper (String inHomeToken, String accountId) {
        // Only act once network in home detection is capable
        if ( networkIHDReadyState >= NETWORK_IHD_READY_CAPABLE ) {
            new AsyncNetworkInHomeEnvChanged(inHomeToken, accountId)
                      .execute();
        }
    }
    
    // Run 'networkInHomeGoCheckHelper' immediately, if no network in-home task is pending;
    // or queue it, if one is pending.
    void networkInHomeGoCheck () {
        if ( networkIHDReadyState == NETWORK_IHD_READY_PENDING ) {
            Log.d( TAG, "networkInHomeGoCheck, queued" );
            Runnable nihdGoCheckHelper = new Runnable() {
                @Override
                public void run() {
                    networkInHomeGoCheckHelper();
                }
            };
            networkInHomeAsyncQueue.add( nihdGoCheckHelper );
        } else {
            Log.d( TAG, "networkInHomeGoCheck, immediate" );
            networkInHomeGoCheckHelper();
        }
    }

    /**
     * Checks run only when a token has been accepted (READY); in CAPABLE state the request is
     * dropped.
     */
    private void networkInHomeGoCheckHelper () {
        // Only act once network in home detection is ready
        if ( networkIHDReadyState == NETWORK_IHD_READY_READY ) {
            new AsyncNetworkInHomeGoCheck()
                      .execute();
        }
    }

   /**
    * Maps the native result, 0 to InHome, 1 to OutOfHome and anything else to DoNotKnow, and
    * notifies only on a change, for example cb({inHomeStatus: "InHome"}). It is called from
    * AsyncTask background threads.
    */
   private void updateNetworkInHomeStatus () {
       int inhomeStatus = ImcManager.getInHomeStatus();
       InHomeStatus resultInHomeStatus = InHomeStatus.DoNotKnow;
       if (inhomeStatus == 0){
           resultInHomeStatus = InHomeStatus.valueOf ("InHome");
       } else if (inhomeStatus == 1){
           resultInHomeStatus = InHomeStatus.valueOf ("OutOfHome");
       }
       Log.d(TAG, "updateNetworkInHomeStatus: ImcManager.getInHomeStatus() returns " +
                  resultInHomeStatus.name());
       if( resultInHomeStatus != lastInHomeStatus ){
           String js = onInHomeStatusChanged + "({inHomeStatus: \"" + resultInHomeStatus.name() + 
                "\"})";
           Log.v(TAG, js);
           adapterCallback.onBridgeCommunicationCallback(js);
           lastInHomeStatus = resultInHomeStatus;
       }
   }
   
    /**
     * After this, the next InHome or OutOfHome result is sent to the bridge even if it matches the
     * earlier one.
     */
    public void clearSavedInHomeStatus() {
        lastInHomeStatus = InHomeStatus.DoNotKnow;
    }
   
    public void preloadVideo () {
        if (activePlayer != null) {
            activePlayer.preloadVideo();
        }
        else {
            Log.e (TAG, "preloadVideo: activePlayer instance is null while preloading");
        }
    }
    
    @Override
    public boolean isNetworkInHomeDetectionCapable() { 
        return ( networkIHDReadyState >= NETWORK_IHD_READY_CAPABLE );
    }

    /**
     * The fallback counts as configured only when a fallback object exists and both the token and
     * the account identifier are non-empty.
     */
    @Override
    public boolean isFallBackConfigured () {
        if (fallbackNIHD == null || 
            this.inHomeToken == null || this.inHomeToken.isEmpty() ||
            this.accountId == null || this.accountId.isEmpty()) {
           Log.d( TAG, "isFallBackConfigured - fallback is not configured");
           return false;
        }

        Log.d( TAG, "isFallBackConfigured - fallback is configured");
        return true;
    }
    
    /**
     * Returns true only when the fallback query answers InHome; both OutOfHome and DoNotKnow give
     * false.
     */
    public boolean tryNetworkInHomeFallback ( ) {
        if (isFallBackConfigured()) {
            Log.d( TAG, "tryNetworkInHomeFallback - go on try the fallback");
            return fallbackNIHD.doFallback ();
        } else {
            return false;
        }
    }

    /**
     * Keeps the connection settings from networkInHomeDetection. The token and account are read
     * from the controller at each doFallback call, so later environment changes apply.
     * inHomeDefault is parsed from text, and null stays null.
     */
    private class FallbackNetworkInHomeDetection {
        String connectionUrl;
        String inHomeApiEndpoint;
        Boolean inHomeDefault;
        private CallInHomeService method;

        FallbackNetworkInHomeDetection (
                String connectionUrl, String inHomeApiEndpoint, 
                String inHomeDefault) {
            this.connectionUrl = connectionUrl;
            this.inHomeApiEndpoint = inHomeApiEndpoint;
            this.inHomeDefault = inHomeDefault == null ? null : Boolean.valueOf(inHomeDefault);
            this.method = CallInHomeService.UMCGetInHomeStatus;       // initial default
        }

        public void setMethod ( CallInHomeService m ) {
            method = m;
        }
        
        boolean doFallback () {
            InHomeStatus s = method.apply( 
                  connectionUrl, inHomeApiEndpoint, inHomeDefault,
                  inHomeToken, accountId );
            Log.d( TAG, "Fallback inHomeStatus = " + s.name() );
            switch (s) {
                case InHome:
                    return true;

                case OutOfHome:
                    return false;

                default:
                    return false;
            }
        }
    }

    interface IGetInHomeStatus {
        InHomeStatus apply(String connectionUrl, String inHomeApiEndpoint, 
                           Boolean inHomeDefault, String inHomeToken, 
                           String accountId);
    }

    /**
     * Two fixed strategies selected by option: 0 queries the service over HTTPS in
     * nativeGetInHomeStatus, and 1 asks ImcManager. Both map results to InHome, OutOfHome or
     * DoNotKnow, and the token is masked in logs.
     */
    static class CallInHomeService implements IGetInHomeStatus {

        public static final CallInHomeService NativeGetInHomeStatus =
               new CallInHomeService (0);
        public static final CallInHomeService UMCGetInHomeStatus   =
               new CallInHomeService (1);

        private int option;

        private CallInHomeService (int  o)  { this.option = o; }

        @Override
        public InHomeStatus apply(
              String url, String endpoint, Boolean dfault, String token, String account) {
            switch (this.option) {
              case 0:
                return nativeGetInHomeStatus(url, endpoint, dfault, token, account);

              case 1:
                Log.d (TAG, "InHomeStatus: UMC::getInHomeStatus(" +
                              url + ", " + endpoint + ", " + dfault + ", ***, " + 
                              account + ")");
                int inHomeStatus = ImcManager.getInHomeStatus(url, endpoint, dfault, token, account);
                switch (inHomeStatus) {
                    case 0:
                        return InHomeStatus.InHome;

                    case 1:
                        return InHomeStatus.OutOfHome;

                    default:
                        return InHomeStatus.DoNotKnow;
                }

              default:
                throw new RuntimeException ("Logic error");
            }
        }
    }
    
    /**
     * Configures the in-home service URL through ImcManager. onPreExecute marks PENDING before the
     * background work, so requests that arrive meanwhile are queued. The readiness level it
     * returns is stored in onPostExecute, which then drains the queue.
     */
    private class AsyncNetworkInHomeDetection extends AsyncTask<String, Void, Integer> {

        private ValueCallback<Boolean> bridgeCB;

        AsyncNetworkInHomeDetection ( ValueCallback<Boolean> cb ) {
            this.bridgeCB = cb;
        }

        @Override
        protected void onPreExecute() {
            networkIHDReadyState = NETWORK_IHD_READY_PENDING;
        }

        @Override
        protected Integer doInBackground(String... params) {
            int _res = NETWORK_IHD_READY_UNKNOWN;
            Log.d(TAG, "Calling ImcManager.setInHomeDetectionServiceURL(" + 
                                         params[0] + ", " + 
                                         params[1] + ", " + 
                                         params[2] + ")");
            boolean setupFailed = !ImcManager.setInHomeDetectionServiceURL( 
                  params[0], params[1], (params[2] == null ? null : Boolean.valueOf(params[2])) );

            // The bridge callback gets the setup result from the background thread, before any
            // token is passed on.
            bridgeCB.onReceiveValue( !setupFailed );
            // Setup that fails leaves the result UNKNOWN. Success gives READY only if both token
            // and account are non-empty and ImcManager accepts them; otherwise CAPABLE. For
            // example, token "t" with an empty account gives CAPABLE.
            if ( ! setupFailed ) {
                String _inHomeToken = StreamPlayerController.this.inHomeToken;
                String _accountId = StreamPlayerController.this.accountId;
                if ( _inHomeToken != null && !_inHomeToken.isEmpty() && 
                      _accountId != null && !_accountId.isEmpty() ) {
                    Log.d(TAG, "networkInHomeDetection: passing inHomeToken and accountId to UMC");
                    if ( ImcManager.setInHomeToken( _inHomeToken, _accountId ) ) {
                        _res = NETWORK_IHD_READY_READY;
                    } else {
                        _res = NETWORK_IHD_READY_CAPABLE;
                    }
                } else {
                    _res = NETWORK_IHD_READY_CAPABLE;
                }
                if ( _res == NETWORK_IHD_READY_READY ) {
                    Log.d(TAG, "Calling updateNetworkInHomeStatus: initial update of InHomeStatus");
                    updateNetworkInHomeStatus();
                }
            }
            return _res;
        }

        @Override
        protected void onPostExecute ( Integer result ) {
            networkIHDReadyState = result.intValue();
            // Drains queued requests until one starts its own task, whose onPostExecute
            // continues draining the queue.
            drainNetworkInHomeQueue();
        }
    }

    /**
     * Runs queued requests in order and stops once one of them starts a task and so sets PENDING.
     * The rest stay queued for that task's onPostExecute. Requests whose helpers start nothing are
     * simply run and removed.
     */
    private void drainNetworkInHomeQueue() {
        Runnable task;
        while ( networkIHDReadyState != NETWORK_IHD_READY_PENDING &&
                ( task = networkInHomeAsyncQueue.poll() ) != null ) {
            task.run();
        }
    }
    
    /**
     * Passes the token and account captured when the change happened. If ImcManager accepts them
     * the level becomes READY and the status is refreshed; if not, the level drops to CAPABLE,
     * even from READY, and DoNotKnow is reported if it differs from the last status.
     */
    private class AsyncNetworkInHomeEnvChanged extends AsyncTask<Void, Void, Integer> {
        private String inHomeToken;
        private String accountId;
        AsyncNetworkInHomeEnvChanged (String inHomeToken, String accountId) {
            this.inHomeToken = inHomeToken;
            this.accountId = accountId;
        }

        @Override
        protected void onPreExecute() {
            networkIHDReadyState = NETWORK_IHD_READY_PENDING;
        }

        @Override
        protected Integer doInBackground(Void... nothing) {
            int _res = NETWORK_IHD_READY_CAPABLE;
            Log.d(TAG, "networkInHomeEnvChanged: calling ImcManager.setInHomeToken(***, " +
                              accountId + ")");
            if ( ImcManager.setInHomeToken(inHomeToken, accountId) ) {
                _res = NETWORK_IHD_READY_READY;
                Log.d(TAG, "Calling updateNetworkInHomeStatus: env change, " + 
                                        "inHomeToken or accountId changed");
                updateNetworkInHomeStatus();
            } else {
                // no valid inHomeToken or accountId: report DoNotKnow right away
                InHomeStatus invalidStatus = InHomeStatus.DoNotKnow;
                if (invalidStatus != lastInHomeStatus) {
                    Log.d(TAG, "InHomeStatus is set to DoNotKnow due to invalid inHomeToken or accountId");
                    String js = onInHomeStatusChanged + "({inHomeStatus: \"" + invalidStatus.name()
                            + "\"})";
                    Log.v(TAG, js);
                    adapterCallback.onBridgeCommunicationCallback(js);
                    lastInHomeStatus = invalidStatus;
                }
            }
            return _res;
        }

        @Override
        protected void onPostExecute(Integer result) {
            networkIHDReadyState = result.intValue();
            drainNetworkInHomeQueue();
        }
    }

    /**
     * Refreshes the status in the background and always returns the level to READY afterwards,
     * then drains queued requests.
     */
    private class AsyncNetworkInHomeGoCheck extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute () {
            networkIHDReadyState = NETWORK_IHD_READY_PENDING;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            Log.d(TAG, "Calling updateNetworkInHomeStatus: goCheck");
            updateNetworkInHomeStatus();
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            networkIHDReadyState = NETWORK_IHD_READY_READY;
            drainNetworkInHomeQueue();
        }
    }

    /**
     * Holds the parameters of one deferred open. The background thread blocks on stopLatch until
     * completeCloseVideo counts it down. Even a cancelled task keeps waiting for the latch before
     * it finishes.
     */
    private class OpenAfterStopTask
            extends AsyncTask<StreamPlayerController, Void, Boolean> {
        // params to delayed open
        private String delayedMediaID;
        private String delayedOwnerID;
        private String delayedHostID;
        private String delayedCdnURL;
        private boolean delayedIsLive;
        private boolean delayedIsOffline;
        private boolean delayedAutoPlay;
        private long delayedSeekTo;
        private String delayedAppToken;
        private String delayedAudioTrack;
        private String delayedMaxBandwidth;
        private boolean delayedIsCCEnabled;
        private StreamPlayerController controller;
        private boolean cancelled = false;

        public OpenAfterStopTask(String mediaID, String ownerID, String hostID, String cdnURL, boolean isLive,
                        boolean isOffline, boolean autoPlay, long seekTo, String appToken, String audioTrack,
                        String maxBandwidth, boolean isCCEnabled) {
            delayedMediaID = mediaID;
            delayedOwnerID = ownerID;
            delayedHostID = hostID;
            delayedCdnURL = cdnURL;
            delayedIsLive = isLive;
            delayedIsOffline = isOffline;
            delayedAutoPlay = autoPlay;
            delayedSeekTo = seekTo;
            delayedAppToken = appToken;
            delayedAudioTrack = audioTrack;
            delayedMaxBandwidth = maxBandwidth;
            delayedIsCCEnabled = isCCEnabled;
        }

        public void cancelOpen() {
            cancelled = true;
        }

        @Override
        protected Boolean doInBackground(StreamPlayerController... params) {
            try {
                stopLatch.await();
            } catch (Exception err) {
                Log.e(TAG, "Unexpected error waiting on stop latch", err);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // stopLatch and delayedOpenTask are cleared before openVideo, so the open takes the
            // immediate path instead of deferring again. Any play or pause recorded while waiting
            // is then applied once and reset.
            if (!cancelled) {
                stopLatch = null;
                delayedOpenTask = null;
                openVideo(delayedMediaID, delayedOwnerID, delayedHostID, delayedCdnURL, delayedIsLive, delayedIsOffline, delayedAutoPlay, delayedSeekTo,
                          delayedAppToken, delayedAudioTrack, delayedMaxBandwidth, delayedIsCCEnabled);

                if (playPauseAfterOpen.equals("play")) {
                    playPauseAfterOpen = "none";
                    playVideo();
                }
                else if (playPauseAfterOpen.equals("pause")) {
                    playPauseAfterOpen = "none";
                    pauseVideo();
                }
            }

            Log.d (TAG, "PopDataSource, cancelled = " + (cancelled ? "cancelled" : "not cancelled"));
            // Pops the metrics data source that openVideo pushed when it deferred, in both the
            // cancelled and the completed case.
            activePlayer.playbackMetricsPopDataSource (cancelled);
        }
    }

    public void setVideoWasPaused() {
        if (activity != null) {
            activity.setVideoWasPaused();
        }
    }

    public void saveInHomeStatus(boolean inHomeStatus)
    {  
        Log.d(TAG, "saveInHomeStatus: inHomeStatus : " + inHomeStatus);
        Utils.setInHomeStatus(activity, inHomeStatus);
    }

    /**
     * Player status codes with readable descriptions: 0 is success, 1xx are general failures and
     * 2xx come from the DRM agent.
     */
    enum StreamPlayerError {
        IMC_STATUS_SUCCESS                      (0   , "Success"),
        IMC_STATUS_FAILURE                      (100 , "Generic failure"),
        IMC_STATUS_FILE_FORMAT_UNKNOWN          (101 , "Unknown media format"),
        IMC_STATUS_NO_NETWORK                   (102 , "Network not available"),
        IMC_STATUS_HTTP_CONNECTION_FAILED       (103 , "Connection failed"),
        IMC_STATUS_HTTP_ERROR                   (104 , "HTTP error"),
        IMC_STATUS_INVALID_HTTP_RESPONSE        (105 , "Invalid http response"),
        IMC_STATUS_NO_ENOUGH_SPACE              (106 , "No space left on device"),
        IMC_STATUS_DRMAGENT_FAILED              (107 , "Failed to create DRM instance"),
        IMC_STATUS_INVALID_IMCCONF              (108, "Invalid configuration"),
        IMC_STATUS_INVALID_URL                  (109, "Ivalid URL"),
        IMC_STATUS_INVALID_MEDIA_UID            (110, "Invalid media UID"),
        IMC_STATUS_INVALID_OWNER_UID            (111, "Invalid owner ID"),
        IMC_STATUS_INVALID_MODE                 (112, "Invalid mode"),
        IMC_STATUS_DOWNLOAD_FAILED              (113, "Download failed"),
        IMC_STATUS_INVALID_STATE                (114, "Player is in an invalid state"),
        IMC_STATUS_MEDIA_PLAYER_ERROR           (115, "Native media player error"),
        IMC_STATUS_SDCARD_NOT_MOUNTED           (116, "SD card is not mounted"),
        IMC_STATUS_FILE_TOO_LARGE               (117, "Media file is too large"),
        IMC_STATUS_EXCEED_MAX_BANDWIDTH         (118, "Exceed maximum bandwidth"),
        IMC_STATUS_EXCEED_MAX_FILESIZE          (119, "Exceed maximum file size"),
        IMC_STATUS_DEVICE_REGISTERED            (120, "Device registered successfully"),
        IMC_STATUS_DEVICE_REGISTER_FAILED       (121, "Device registration failed"),
        IMC_STATUS_MEDIA_PATH_UNKNOWN           (122, "Unknown media path"),
        IMC_STATUS_MEDIA_INFO_PARSE_ERROR       (123, "Manifest parsing error"),
        IMC_STATUS_MEDIA_NOT_FOUND              (124, "Media not found"),
        IMC_STATUS_STREAM_PARSE_ERROR           (125, "Error parsing media segment"),
        IMC_STATUS_BELOW_MIN_BANDWIDTH          (126, "Bitrate below minimum value"),
        IMC_STATUS_INVALID_BANDWIDTH_PARAMETER  (127, "Invalid bandwidth parameter"),
        IMC_STATUS_INSUFFICIENT_BANDWIDTH       (128, "Not enough bandwidth"),
        IMC_STATUS_NO_BITRATE_FOUND             (129, "No valid bitrate"),
        IMC_STATUS_LIVESTREAM_DOWN              (130, "Live stream is down"),
        IMC_STATUS_BAD_PREVIEW_PARAMETER        (131, "Bad preview parameter"),
        IMC_STATUS_EXCEED_MAX_RATING            (132, "Exceeds parental control max rating"),
        IMC_STATUS_OS_VERSION_NOT_SUPPORTED     (133, "OS version not supported"),
        IMC_STATUS_STREAM_BLACKOUT              (134, "Stream is blacked out"),

        // DRM agent errors
        IMC_STATUS_DRMAGENT_DEVICE_NOT_REGISTERED           (200, "Device is not registered"),
        IMC_STATUS_DRMAGENT_RE_REGISTER_DEVICE              (201, "Device needs to be re-registered"),
        IMC_STATUS_DRMAGENT_INVALID_RIGHTS                  (202, "Media rights information is invalid"),
        IMC_STATUS_DRMAGENT_UPDATE_FAILED                   (203, "Rights file could not be updated locally"),
        IMC_STATUS_DRMAGENT_INVALID_MEDIA_ID                (204, "Invalid media"),
        IMC_STATUS_DRMAGENT_MISSING_RIGHTS                  (205, "Media rights are issing"),
        IMC_STATUS_DRMAGENT_RIGHTS_EXPIRED                  (206, "Rights have expired"),
        IMC_STATUS_DRMAGENT_CLOCK_MOVED_BACK                (207, "System clock has moved back"),
        IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_PHONE             (208, "No phone rights"),
        IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_TABLET            (209, "No tablet rights"),
        IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_WIFI              (210, "No WiFi network rights"),
        IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_CELL              (211, "No carrier wireless network rights"),
        IMC_STATUS_DRMAGENT_INVALID_USER                    (212, "User account is invalid"),
        IMC_STATUS_DRMAGENT_BLOCKED_USER                    (213, "User account is blocked"),
        IMC_STATUS_DRMAGENT_BLOCKED_DEVICE                  (214, "Device is blocked"),
        IMC_STATUS_DRMAGENT_INVALID_MESSAGE                 (215, "Message received from the server is invalid"),
        IMC_STATUS_DRMAGENT_MEDIA_NOT_YET_ACTIVE            (216, "Notify the client application if the media is not activated yet"),
        IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_STB               (217, "");

        private final int code;
        private final String description;

        /**
         * Built in the static block, which in an enum runs after all constants exist, so values()
         * is complete. findByCode returns null for a code not in the table, since SparseArray.get
         * gives null for a missing key.
         */
        private static final SparseArray<StreamPlayerError> codeToValueMap = new SparseArray<StreamPlayerError>();

        static {
            for (StreamPlayerError playerError : StreamPlayerError.values()) {
                codeToValueMap.put(playerError.code(), playerError);
            }
        }

        private StreamPlayerError(int code, String description) {
            this.code = code;
            this.description = description;
        }

        int code() {
            return code;
        }

        String description() {
            return description;
        }

        static StreamPlayerError findByCode(int code) {
            return codeToValueMap.get(code);
        }
    }

    // Queries the in-home service over HTTPS directly
    static InHomeStatus nativeGetInHomeStatus ( 
            String connectionUrl, String inHomeApiEndpoint, Boolean inHomeDefault,
            String inHomeToken, String accountId) {
        Log.d(TAG, "nativeGetInHomeStatus(" + connectionUrl + ", " + inHomeApiEndpoint + ", " +
                   inHomeDefault + ", ***, " + accountId + ")");
        InHomeStatus defaultStatus =
                (inHomeDefault == null ? Boolean.valueOf(false) : inHomeDefault).booleanValue()
                        ? InHomeStatus.InHome : InHomeStatus.OutOfHome;
        InHomeStatus failureStatus = InHomeStatus.OutOfHome;
        if (inHomeApiEndpoint == null) {
            inHomeApiEndpoint = k_defaultInHomeApiEndpoint;
        }
        // With the default template and accountId "42", the path becomes
        // /api/identity/v2/federated/users/42/is-in-home. A template without {accountId} is left
        // unchanged and is rejected.
        String path = inHomeApiEndpoint.replace("{accountId}", accountId);
        if (path.equals(inHomeApiEndpoint)) {
            Log.d(TAG, "InHomeStatus path wrong template format: " + inHomeApiEndpoint);
            return failureStatus;
        }
        String urlString = "https://" + connectionUrl + path;
        String[][] headers = {
                {"Authorization", "Bearer " + inHomeToken},
                {"Content-Type", "application/json"},
                {"Cache-Control", "no-cache"}};

        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.e(TAG, "InHomeStatus url exception (" + e.getMessage() + "): " + urlString);
            return failureStatus;
        }

        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e(TAG, "InHomeStatus connection exception (" + e.getMessage() + "): " + urlString);
            return failureStatus;
        }

        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            Log.e(TAG, "InHomeStatus internal error " + e.getMessage());
            return failureStatus;
        }

        for (String[] header : headers) {
            connection.setRequestProperty(header[0], header[1]);
        }

        StringBuilder response = new StringBuilder();
        try {
            connection.setDoOutput(true);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.writeBytes("");
            out.flush();
            out.close();

            int responseCode = connection.getResponseCode();
            Log.d(TAG, "InHome query response code: " + responseCode);
            InputStream in;
            // A non-2xx response is still parsed from its error stream, so a status field in an
            // error body is honoured; only a missing error stream fails at once.
            if (responseCode >= 200 && responseCode < 300) {
                in = connection.getInputStream();
            } else {
                in = connection.getErrorStream();
                if (in == null) {
                    return failureStatus;
                }
            }
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[1024];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                response.append(buffer, 0, read);
            }
            in.close();
        } catch (IOException e) {
            Log.d(TAG, "InHomeStatus HTTP IO exception (" + e.getMessage() + ")");
            return failureStatus;
        } finally {
            connection.disconnect();
        }

        String body = response.toString();
        try {
            Log.d(TAG, "InHome response: " + body);
            // The match ignores case, so {"status":"InHome"} gives InHome. A body without a status
            // key throws JSONException and yields the failure status.
            String status = new JSONObject(body).getString("status").toLowerCase();
            if ("inhome".equals(status)) {
                return InHomeStatus.InHome;
            }
            if ("outofhome".equals(status)) {
                return InHomeStatus.OutOfHome;
            }
            return defaultStatus;
        } catch (JSONException e) {
            Log.e(TAG, "InHomeStatus response JSON exception (" + e.getMessage() + ": " + body);
            return failureStatus;
        }
    }
    
    /**
     * DoNotKnow is the starting value of lastInHomeStatus and the result for any unmapped native
     * code.
     */
    enum InHomeStatus {
        InHome,
        OutOfHome,
        DoNotKnow
    }
}
