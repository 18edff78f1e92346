/*
 * Wraps an ImcManager media engine in a MediaPlayer-style state machine that drives one playback
 * or download session and reports to a PlayerController. A session runs setup() (End to Idle),
 * then setDataSource(), which builds an IMCConf and engine and registers this object as its
 * listener, then prepareAsync(), which sends the STS token and starts engine init. Engine
 * callbacks then take over: onInitCompleted creates the engine player for the mode, onPlayReady
 * tells the controller, and onStateChanged moves PlayerState and starts or stops a 500 ms Timer
 * that pushes position and duration to the controller. reset() and the release methods ask the
 * engine to reset, and the engine's done state (code 16) drops the engine reference when a reset
 * is pending. A PlaybackMetrics object is created per data source, and its session id is swapped
 * through push/pop calls so metrics stay tied to the right session while a new source is pending.
 */
package ericsson.tv.cloud.client.android;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cytetor.android.imc.IMCConf;
import com.cytetor.android.imc.ImcManager;
import com.cytetor.android.imc.ImcManagerListener;
import com.cytetor.android.imc.ImcProgInfo;
import com.ericsson.MediaFirstUC.core.Helper;
import com.tangerineglobal.start.tv.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks from the engine arrive through ImcManagerListener. Work that touches the engine or
 * views is posted to the shared Handler, and mState is volatile so the GUI thread reads the latest
 * value.
 */
class StreamPlayer implements ImcManagerListener {
    private final static String TAG="StreamPlayer";

    /**
     * preloadVideo() sets IN_PROGRESS and onInfo code 5 sets COMPLETED. While IN_PROGRESS, a
     * buffering-stopped event does not report Playing to the controller.
     */
    public enum PreloadState {/* Represents the state of Preload Operation for a player */
        PRELOAD_STATE_NONE,
        PRELOAD_STATE_IN_PROGRESS,
        PRELOAD_STATE_COMPLETED
    }

    /**
     * Every transition goes through setState(). Out of End it accepts only Idle or Error and drops
     * anything else; from every other state any transition is accepted.
     */
    public enum PlayerState {
        End,
        Idle,
        Initialized,
        Preparing,
        Prepared,
        Started,
        Paused,
        Completed,
        Stopped,
        Error
    }

    /**
     * MODE_DOWNLOAD makes onInitCompleted create a download player (type 1) and makes
     * setDataSource skip the in-home status check.
     */
    public enum PlayerMode {
        MODE_PLAY_BACK,
        MODE_DOWNLOAD
    }

    /* To communicate logging event to the state machine */
    private IAdapterCallback mAdapterCallback;

    /**
     * The no-argument Handler binds to the Looper of the thread that first initialises this class,
     * and it throws if that thread has no Looper. All instances share it.
     */
    private static final Handler mHandler = new Handler();
    private Context mContext;
    private MainActivity mActivity;

    /**
     * Created in setDataSource. It is set to null when prepareAsync fails, on
     * releasePlayerImmediate, or when done state 16 arrives while waitingForResetCompletion is
     * set. Nearly every method checks it for null first.
     */
    private ImcManager mgr; // Edge player (internal)
    private String mMediaID = null;
    private String mHostID = null;
    private String mOwnerID = null;
    private String mCdnURL = null;
    private boolean mIsLive = false;
    private boolean mIsOffline = false;
    private String mAppToken = null;
    private String stsToken=null;
    private String drmSeed=null;
    private Boolean enableCC = false;
    private boolean enableSubtitle = false;
    private String mAudioTrack = null;
    private String mMaxBandwidth = null;
    private Timer progressTimer = null;          // timer setup for frequently refresh playback progress status
    private ProgressPollTask progressTask = null;
    /**
     * seekTo() sets this to 4. Each timer tick with a positive value decrements it instead of
     * reporting position, so a seek skips about 2 s of position updates.
     */
    private int suppressTimer = 0;          // number of ProgressPollTask iterations to skip
                                        // position update (allow seek completion to settle).

    private volatile PlayerState mState;  // Synchronized for access from GUI thread
    private PlayerController controller; // The controller driving this player

    private boolean hasAudioTrackNotified = false;
    private PlayerMode mMode = PlayerMode.MODE_PLAY_BACK;
    private PreloadState mPreloadState = PreloadState.PRELOAD_STATE_NONE;

    private PlaybackMetrics playbackMetrics = null;
    /**
     * Collection lower bound for collectPeriodicPlaybackMetrics: a request is served only when its
     * value is >= this. Long.MAX_VALUE blocks every request except one whose value is
     * Long.MAX_VALUE; a new session resets it to 0.
     */
    private long incrementalPlaybackMetricsCollectedSince = Long.MAX_VALUE;
    private String playbackMetricsSessionId = "unknown-playback-session-id";
    /**
     * Holds a session id that arrived while a data-source push was pending.
     * playbackMetricsPopDataSource applies it.
     */
    private String playbackMetricsSessionIdPushed = null;
    /**
     * The collection bound saved by playbackMetricsPushDataSource, restored on pop when no new
     * session arrived in between.
     */
    private long playbackMetricsCollectedSincePushed;
    /**
     * True between playbackMetricsPushDataSource and playbackMetricsPopDataSource. While it is
     * true, a new session id is parked instead of applied.
     */
    private boolean playbackMetricsPendingDone = false;

    // Flag indicating if IMC play has started. The playback timer is only started once this is set.
    private boolean mIMCPlayHasStarted = false;
    /**
     * Set by enableImcBookmark so cleanImcBookmarks knows there are engine bookmarks to delete.
     */
    private boolean hasSetImcBookmark = false;
    /**
     * Set whenever mgr.reset() is issued without dropping the engine. Done state 16 clears it and
     * sets mgr to null, so the engine reference lives until the engine confirms it has finished.
     */
    private volatile boolean waitingForResetCompletion = false;
    /**
     * Download counters come from onInfo codes 7 (expected) and 6 (downloaded); file size comes
     * from code 8.
     */
    private int mNumOfSegmentsExpected = 0;
    private int mNumOfSegmentsDownloaded = 0;
    private long mDownloadedFileSize = 0;

    /**
     * The activity constructor keeps mActivity, so setDataSource builds the cast-capable engine
     * and reads the stored in-home status. The player starts in End, so setup() must be called
     * before setDataSource().
     */
    public StreamPlayer(MainActivity activity, PlayerController controller, PlayerMode mode,IAdapterCallback adapterCallback) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        this.controller = controller;

        mgr = null;
        mState = PlayerState.End;
        mMode = mode;
        mAdapterCallback = adapterCallback;
    }

    /**
     * With only a Context, mActivity stays null, so setDataSource builds the engine with the
     * (Context, IMCConf) constructor.
     */
    public StreamPlayer(Context context, PlayerController controller,PlayerMode mode,IAdapterCallback adapterCallback) {
        mContext = context;
        this.controller = controller;

        mgr = null;
        mState = PlayerState.End;
        mMode = mode;
        mAdapterCallback = adapterCallback;
    }

    public void setAdapterCallback(IAdapterCallback adapterCallback){
        mAdapterCallback = adapterCallback;
    }

    public void setSTSToken(String token) {
        stsToken = token;
    }

    public void setDrmSeed(String seed) {
        drmSeed = seed;
    }

    public PlayerState getState() {
        return mState;
    }

    /**
     * The flag is stored even when there is no engine. setDataSource and play-started (state code
     * 1) apply the stored value again.
     */
    public void setCC(Boolean enable) {
        enableCC = enable;
        if (mgr != null) {
            mgr.setCC(enableCC);
        }
    }

    /**
     * The flag is stored and forwarded only while an engine exists; with no engine the call has no
     * effect.
     */
    public void setSubtitleState(boolean enableSubtitle) {
        if (mgr!=null){
            this.enableSubtitle = enableSubtitle;
            mgr.setSubtitleState(this.enableSubtitle);
        }
    }

    /**
     * Null or empty language codes are skipped. A non-empty code is forwarded only when an engine
     * exists.
     */
    public void setSubtitle(String language) {
        if (language != null && language.length() != 0) {
            if (mgr != null) {
                mgr.setSubtitle(language);
            }
        } else {
            Log.d(TAG, "subtitleLang value is null, skip setting Subtitle Language");
        }
    }

    /**
     * Forwards to the engine only. mMaxBandwidth and getMaxBandwidth() keep the value given to
     * setDataSource.
     */
    public void setMaxBandwidth(int maxBandwidth){
        Log.d(TAG, "setMaxBandwidth value is : " + maxBandwidth);
        if (mgr != null){
            mgr.setMaxBandwidth(maxBandwidth);
        }
    }

    /**
     * Matches by substring and takes the first engine track whose name contains the request. For
     * tracks ["fr", "en (5.1)"], a request of "en" selects "en (5.1)". mAudioTrack keeps the short
     * request while the engine gets the full name. Play-started calls this again with mAudioTrack,
     * so a choice made before the tracks existed takes effect then.
     */
    public void setAudioTrack(String audioTrack) {
        if (audioTrack == null || audioTrack.length() == 0) {
            Log.d(TAG, "audioTrack value is null, skip setting audio track");
            return;
        }
        if (mgr != null) {
            String[] audioTracks = mgr.getAudioTracks();
            boolean findMatchAudioTrack = false;
            if (audioTracks != null && audioTracks.length > 0) {
                Log.d(TAG, "Current audio tracks length: " + String.valueOf(audioTracks.length));
                Log.d(TAG, "Available audio tracks:");
                for (int i = 0; i < audioTracks.length; i++) {
                    Log.d(TAG, "track " + String.valueOf(i) + ": " + audioTracks[i]);
                }
                for (String trackName : audioTracks) {
                    // contains() is case-sensitive, so "EN" would not match "en (5.1)".
                    if (trackName.contains(audioTrack)) {
                        mAudioTrack = audioTrack;
                        mgr.setAudio(trackName);
                        Log.d(TAG, "Set audio track to " + trackName);
                        findMatchAudioTrack = true;
                        break;
                    }
                }
            }
            if (!findMatchAudioTrack) {
                Log.d(TAG, "Specified audio track related to " + audioTrack + " is not found, use default.");
            }
        }
    }

    public Boolean getCC() {
        return enableCC;
    }

    /**
     * Used for every transition in this class. It enforces only one rule: End can be left only for
     * Idle or Error. Drops are logged, not thrown.
     */
    private void setState(PlayerState newState){
        switch(mState){
        case End:
            if ((newState == PlayerState.Idle) || (newState == PlayerState.Error)) {
                mState = newState;
                break;
            } else {
                Log.e(TAG, "PlayerState transition error: from " + mState.name() + " to " + newState.name() + ". The transition is dropped.");
                break;
            }
        default:
            mState = newState;
            break;
        }
    }

    public String getMediaID() {
        return mMediaID;
    }

    public String getHostID() {
        return mHostID;
    }

    public String getCdnURL() {
        return mCdnURL;
    }

    public String getOwnerID() {
        return mOwnerID;
    }

    public boolean getIsLive() {
        return mIsLive;
    }

    public boolean getIsOffline() {
        return mIsOffline;
    }

    public String getAppToken() {
        return mAppToken;
    }

    public String getAudioTrack() {
        return mAudioTrack;
    }

    public String getMaxBandwidth() {
        return mMaxBandwidth;
    }

    /**
     * Engine duration in milliseconds, or 0 without an engine. ProgressPollTask divides by 1000.0
     * to report seconds.
     */
    public int getDuration() {
        int duration = 0;
        if (mgr!=null) {
            duration = mgr.getVideoDuration();
            Log.v(TAG,"getDuration() called, duration is is "+duration);
        }
        return duration;
    }

    public boolean getTimeshiftEnabled() {
        if (mgr!=null) {
            return mgr.timeshiftEnabled();
        } else {
            return false;
        }
    }

    /**
     * Returns null until the engine reports play-started (state code 1) and again after done state
     * 16 clears the flag.
     */
    public ImcProgInfo getProgramInfo() {
        if (mgr!=null && mIMCPlayHasStarted) {
            return mgr.getProgramInfo();
        }
        return null;
    }

    /**
     * Position in milliseconds from the engine, or 0 without an engine. seekTo compares against
     * it.
     */
    public long getCurrentPosition() {
        if (mgr!=null) {
            return mgr.getVideoPosition();
        } else {
            return 0;
        }
    }

    /**
     * The engine takes an int: 0 means in home and 1 means out of home. Without an engine the
     * status is only logged, not kept.
     */
    public void setAtHomeStatus(Boolean atHome) {
        if (mgr == null) {
            Log.e(TAG,"setAtHomeStatus: mgr : null, not Setting inHome status to ImcManager");
        } else {
            Log.v(TAG,"Setting ImcManager atHome status as :" + (atHome ? "InHome" : "OutOfHome"));
            if (atHome) {
                mgr.setHomeStatus(0);
            } else {
                mgr.setHomeStatus(1);
            }
        }
    }

    /**
     * An inner TimerTask that runs on the Timer's thread and reads outer fields directly. The
     * constructor pushes the current position and duration once, and each run pushes a value only
     * when it differs from the previous one.
     */
    class ProgressPollTask extends TimerTask {
        /**
         * The -Double.MAX_VALUE sentinels make the first comparison always differ. The constructor
         * overwrites the position, while the duration sentinel makes the first live or timeshift
         * tick always report.
         */
        double mPrevPlaybackPositionSeconds = -Double.MAX_VALUE;
        double mPrevPlaybackDurationSeconds = -Double.MAX_VALUE;
        public ProgressPollTask() {
            Log.v(TAG,"ProgressPollTask is initialized ");
            mPrevPlaybackPositionSeconds = getCurrentPosition() / 1000.0;
            controller.onPlaybackPositionChanged(mPrevPlaybackPositionSeconds);
            controller.onPlaybackDurationChanged(getDuration() / 1000.0);
        }
        @Override
        public void run() {
            // While suppressed, position is not read at all, so a stale pre-seek position cannot
            // overwrite the seek target at the controller.
            if (suppressTimer > 0) {
                suppressTimer--;
            }
            else {
                double playbackPositionSeconds = getCurrentPosition() / 1000.0;
                Log.v(TAG, "Monitor time progress, previous time = "+ Double.toString(mPrevPlaybackPositionSeconds) + ", current time = " + Double.toString(playbackPositionSeconds));
                if (playbackPositionSeconds != mPrevPlaybackPositionSeconds) {
                    controller.onPlaybackPositionChanged(playbackPositionSeconds);
                    mPrevPlaybackPositionSeconds = playbackPositionSeconds;
                }
            }

            // For VoD without timeshift the duration is sent once in the constructor. Live and
            // timeshift windows move, so they are checked on every tick.
            if (mIsLive || getTimeshiftEnabled()) { // always send duration for live and timeshift-enabled contents
                double playbackDurationSeconds = getDuration() / 1000.0;
                if (playbackDurationSeconds != mPrevPlaybackDurationSeconds) {
                    controller.onPlaybackDurationChanged(playbackDurationSeconds);
                    mPrevPlaybackDurationSeconds = playbackDurationSeconds;
                }
            }
        }
    };

    /**
     * Does nothing until state code 1 has set mIMCPlayHasStarted, so an early state code 15 is
     * ignored. An existing timer and task are reused.
     */
    private synchronized void startPlaybackTimer() {
        if (!mIMCPlayHasStarted) {
            Log.d(TAG, "Skip startPlaybackTimer() because the IMC_STATE_PLAY_STARTED has not arrived.");
            return;
        }

        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        if (progressTask == null) {
            progressTask = new ProgressPollTask();
        }
        try {
            // Scheduling a task that is already scheduled throws IllegalStateException. Swallowing
            // it means repeated calls keep a single 500 ms poll rather than adding more.
            progressTimer.schedule(progressTask, 10, 500);  // execute every 500 msec, starting in 10 msec
        } catch (IllegalStateException e) {
            // progressTask may have already been scheduled. Ignore.
            }

        // Metrics recording starts on every call that gets past the gate, including calls that
        // reuse an already running timer.
        if (playbackMetrics != null) {
            playbackMetrics.setEventType(getIsLive());
            playbackMetrics.startRecordingMetrics();
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, and a TimerTask cannot be scheduled twice. Both
     * are therefore set to null so the next startPlaybackTimer builds fresh ones.
     */
    private synchronized void stopPlaybackTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTask = null;
            progressTimer = null;

            if (playbackMetrics != null) {
                playbackMetrics.stopRecordingMetrics();
            }
        }
        else {
            Log.e(TAG, "stopPlaybackTimer() called when there is no timer");
        }
    }

    /**
     * Refused in End. Otherwise the engine is stopped (unless already Stopped) and reset, and the
     * engine reference is dropped only when done state 16 arrives. The source fields are cleared
     * and the player returns to End, so setup() and setDataSource() are needed before the next
     * play. enableCC, stsToken and drmSeed are kept.
     */
    public boolean reset() {
        if (mState == PlayerState.End) {
            logWrongState("reset()");
            return false;
        }

        // Stop before reset.
        if (mgr != null && mState != PlayerState.Stopped) {
            mgr.stop();
        }

        if (mgr != null) {
            mgr.reset();
            waitingForResetCompletion = true;
        }
        mMediaID = null;
        mHostID = null;
        mOwnerID = null;
        mCdnURL= null;
        mIsLive = false;
        mIsOffline = false;
        mAudioTrack = null;
        mMaxBandwidth = null;
        setState(PlayerState.End);
        return true;
    }

    /**
     * Accepted only in Idle. Builds the engine configuration and engine, applies bitrate, in-home,
     * bookmark and caption settings, then records the source. Any exception moves the player to
     * Error and sends a message to the controller. Success moves it to Initialized and creates a
     * fresh PlaybackMetrics when an adapter callback exists. bookmarkPosition is in milliseconds.
     */
    public boolean setDataSource(String mediaID, String ownerID, String hostID, String cdnURL,
                                 boolean isLive, boolean isOffline, long bookmarkPosition,
                                 String appToken, String audioTrack, String maxBandwidth, boolean closedCaption) {
        Log.d(TAG, "setDataSource");
        Exception exception = null;
        controller.pushPlayStateName("--setDataSource--");
        if (mState != PlayerState.Idle) {
            logWrongState("setDataSource()");
            return false;
        }

        try {
            IMCConf conf = new IMCConf(hostID, cdnURL, ownerID, controller.userId(),
                                                      0, "", 0, 0, 0);
            // Account and tenant ids are applied only when the controller has them; null values
            // are left out of the configuration.
            if (controller.accountId() != null)
                conf.setPrimary(controller.accountId());
            if (controller.tenantId() != null)
                conf.setTenantId(controller.tenantId());
            conf.setEncSeed(drmSeed);
            // maxBW stays 0 when the string is null, non-numeric, zero or negative, and 0 means no
            // cap. For example, "abc" leaves no cap, while "3000000" caps bandwidth and is also
            // used as the start bitrate further down.
            int maxBW = 0;
            if (maxBandwidth != null) {
                try {
                    maxBW = Integer.parseInt(maxBandwidth);
                } catch (NumberFormatException ne) {
                    Log.d(TAG, "The max bandwidth is not set properly by webapp.");
                }
            }
            if (maxBW > 0) {
                conf.setMaxBandwidth(maxBW);
                Log.d(TAG, "Set maxBandwidth to " + maxBandwidth);
                mMaxBandwidth = maxBandwidth;
            }

            // Early tune and manifest retry settings come from app resources. Without a Context
            // these configuration values are not set.
            if(mContext != null) {
                boolean isEarlyTuneEnabled = mContext.getResources().getBoolean(R.bool.enableEarlyTune);
                Log.d(TAG, "isEarlyTuneEnabled " + isEarlyTuneEnabled);
                conf.setIsEarlyTune(isEarlyTuneEnabled);

                int manifestRetryDelayInSec = mContext.getResources().getInteger(R.integer.manifestRetryDelayInSeconds);
                Log.d(TAG, "manifestRetryDelayInSec " + manifestRetryDelayInSec);
                conf.setManifestRetryDelayInSec(manifestRetryDelayInSec);

                int manifestRetryCount = mContext.getResources().getInteger(R.integer.httpMaxManifestRetryCount);
                Log.d(TAG, "manifestRetryCount " + manifestRetryCount);
                conf.setMaxManifestRetry(manifestRetryCount);
            }

            if (mActivity != null){
                // The phone flag is set before the activity-based engine is constructed, so the
                // engine sees it during creation.
                Helper.setIsPhone(true);
                mgr = new ImcManager(mActivity, conf, ImcManager.getCastManagerInstance());
            } else {
                mgr = new ImcManager(mContext, conf);
            }
            // Registers this object for the callbacks that drive the rest of the lifecycle;
            // without it no state changes would arrive.
            mgr.setListener(this);
            if (!voSupportedDevice()) {
                mgr.setProperty("IMC_PROPERTY_PLAYER", 0);
            } else {
                mgr.setProperty("IMC_PROPERTY_PLAYER", 3);
            }

            // Set start bit rate.
            if (maxBW > 0) {
                Log.d(TAG, "Starting bitrate is " + maxBandwidth);
                mgr.setProperty("IMC_PROPERTY_START_BITRATE", maxBW);
            } else if (Utils.networkIsCellData(mContext)) {
                String startBitrateLimit = mContext.getString(R.string.cell_floor);
                try {
                    int cellFloor = Integer.parseInt(startBitrateLimit);
                    if (cellFloor > 0) {
                        Log.d(TAG, "Start stream on cell data, starting bitrate is " + cellFloor);
                        mgr.setProperty("IMC_PROPERTY_START_BITRATE", cellFloor);
                    }
                } catch (NumberFormatException ne) {
                    Log.d(TAG, "The starting bitrate using cellular data is not specified.");
                }
            } else {
                String initialBitrate = mContext.getString(R.string.start_bitrate);
                try {
                    int initialBR = Integer.parseInt(initialBitrate);
                    if (initialBR > 0) {
                        Log.d(TAG, "Start stream with initial bitrate " + initialBR);
                        mgr.setProperty("IMC_PROPERTY_START_BITRATE", initialBR);
                    }
                } catch (NumberFormatException ne) {
                    Log.d(TAG, "The starting bitrate using non-cellular data is not specified.");
                }
            }

            mgr.setLogLevel(2);

            // Check Network InHome status.
            if (!PlayerMode.MODE_DOWNLOAD.equals(mMode)) {
                if(controller.isNetworkInHomeDetectionCapable()){
                    Log.d(TAG, "Network InHome detection is Enabled!");
                } else {
                    // Without network in-home detection, use the stored in-home status.
                    setAtHomeStatus(Utils.getInHomeStatus(mActivity));
                }
            }
            // The fields are assigned only after the engine exists. If an earlier step throws,
            // they keep their previous values, which are null after a reset.
            mMediaID = mediaID;
            mOwnerID = ownerID;
            mHostID = hostID;
            mCdnURL = cdnURL;
            mIsLive = isLive;
            mIsOffline = isOffline;
            mAudioTrack = audioTrack;
            mMaxBandwidth = maxBandwidth;
            enableCC = closedCaption;
            // A null token becomes "" because onInitCompleted passes mAppToken directly to
            // createPlayer.
            if (appToken != null) {
                mAppToken = appToken;
            } else {
                mAppToken = "";
            }
            // Must come after mMediaID is set, because enableImcBookmark keys the bookmark by
            // mMediaID.
            if (!isLive) {
                // only for VoD
                enableImcBookmark(bookmarkPosition);
            }
            // Pushes the closedCaption argument to the new engine now. Play-started applies it
            // again.
            setCC(enableCC);
        } catch (Exception e) {
            exception = e;
        }
        if (exception != null) {
            setState(PlayerState.Error);
            String errorMsg = "Internal error: Exception in setDataSource with " + mediaID + ": " + exception.getMessage();
            controller.onPlaybackErrorMessage(errorMsg);
        } else {
            setState(PlayerState.Initialized);
            if (mAdapterCallback != null) {
                playbackMetrics = new PlaybackMetrics(mAdapterCallback, mIsLive, mMediaID);
            }
        }
        return exception == null;
    }

    /**
     * Accepted from Initialized or Stopped. A null STS token is logged but still passed. If init
     * throws, the engine is dropped and the player returns to Idle, so setDataSource can be tried
     * again. On success the player is Preparing until the engine calls onDeviceRegistered or
     * onInitCompleted.
     */
    public boolean prepareAsync() {
        if (mState != PlayerState.Initialized && mState != PlayerState.Stopped) {
            logWrongState("prepareAsync()");
            return false;
        }
        try {
            if (stsToken == null) {
                Log.e(TAG, "AccessToken is null when creating a player");
            }
            mgr.setSTSToken(stsToken);
            mgr.init(false);
        } catch (Exception e) {
            String errorMsg = "Exception caught initializing the player: " + e.getMessage();
            controller.onError(errorMsg);
            mgr = null;
            setState(PlayerState.Idle);
            return false;
        }
        setState(PlayerState.Preparing);
        return true;
    }

    /**
     * State is checked when called and checked again when the posted Runnable runs. At that point
     * Paused resumes, Started does nothing, and any other state starts. The method returns true
     * before the engine acts; Started is set only when the engine reports state code 1 or 3.
     */
    public boolean start() {
        if (mgr == null) {
            Log.e(TAG, "start: mgr = null");
            return false;
        }

        if (mState != PlayerState.Prepared && mState != PlayerState.Started &&
            mState != PlayerState.Paused && mState != PlayerState.Completed) {
            logWrongState("start()");
            return false;
        }

        mHandler.post(new Runnable() {
                public void run() {
                    if (mgr == null) {
                        Log.e(TAG, "start: mgr = null");
                    } else if (mState == PlayerState.Paused) {
                        mgr.resume();
                    } else if (mState != PlayerState.Started) {
                        mgr.start();
                    }
                }
            });
        return true;
    }

    /**
     * The position is cast to int milliseconds; the log shows seconds, so 90000 ms logs as 90.
     * Callers must have set mMediaID first.
     */
    private void enableImcBookmark(long bookmarkPosition) {
        if (mgr == null) {
            return;
        }

        Log.d(TAG, "Enable ImcBookmark property and set it to " + Long.toString(bookmarkPosition/1000) + " seconds.");
        mgr.setProperty("IMC_PROPERTY_BOOKMARK", true);
        mgr.setBookmark(mMediaID, (int)bookmarkPosition);
        hasSetImcBookmark = true;
    }

    private void cleanImcBookmarks() {
        if (mgr == null) {
            return;
        }
        if (hasSetImcBookmark) {
            Log.d(TAG, "cleaning ImcBookmarks");
            hasSetImcBookmark = false;
            mgr.setProperty("IMC_PROPERTY_BOOKMARK", false);
            mgr.deleteAllBookmarks();
        }
    }

    /**
     * Allowed in Prepared, Started, Paused or Completed. Targets within 2000 ms of the current
     * position are skipped: at 60000 ms, a seek to 61500 is skipped and a seek to 62000 is sent.
     * After the state check the method returns true in both branches, even when there is no
     * engine.
     */
    public boolean seekTo(long msec) {
        if (mState != PlayerState.Prepared && mState != PlayerState.Started &&
            mState != PlayerState.Paused && mState != PlayerState.Completed) {
            logWrongState("seekTo()");
            return false;
        }

        long duplicate_seek_range = 2000L;  // 2000 ms
        if (Math.abs(getCurrentPosition()-msec) < duplicate_seek_range)
            Log.v(TAG, "skipping seek to current location (give or take...)");
        else {
            if (mgr==null) {
                Log.d(TAG,"seekTo called on null IMC: operation ignored.");
            }
            else {
                // A flag to suppress "ProgressPollTask" as it may reset the
                // current play position with the value that is not updated
                // with the new seek location yet.
                suppressTimer = 4;  // 4 X 500 msec = ~2.0 sec.

                mgr.seek((int)msec);
            }

            return true;
        }
        return true;
    }

    /**
     * Allowed in Started, Paused or Completed, and returns false without an engine. PlayerState
     * changes to Paused only when the engine reports state code 2.
     */
    public boolean pause() {
        if (mState != PlayerState.Started && mState != PlayerState.Paused &&
            mState != PlayerState.Completed) {
            logWrongState("pause()");
            return false;
        } else if (mgr!=null) {
            mgr.pause();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Preload the first segment of content to speed up the starting time.
     *
     */
    public void preloadVideo() {
        if (mgr != null) {
            Log.d(TAG, "preloadVideo: preload call sent to UMC");
            // The state is set before calling the engine, so buffering-stopped events raised
            // during the preload are already hidden from the controller.
            setPreloadState(PreloadState.PRELOAD_STATE_IN_PROGRESS);
            mgr.preload();
        }
    }

    /**
     * No state check. Returns true only when the engine reports a valid instance. State code 4
     * later moves the player to Stopped and stops the timer.
     */
    public boolean stop() {
        Log.d(TAG, "stop()");

        if (mgr!=null && mgr.isValidInstance()) {
            mgr.stop();
            return true;
        } else {
            return false;
        }
    }

    /**
     * An immutable track record. The is* methods read trackType as 1 video, 2 audio and 3 timed
     * text.
     */
    protected class TrackInfo {
        private final int trackType;
        private final String name;
        private final String language;

        public TrackInfo(int mediaTrackType, String name, String language) {
            this.trackType = mediaTrackType;
            this.name = name;
            this.language = language;
        }

        public String getLanguage() {
            return this.language;
        }

        public String getName() {
            return this.name;
        }

        public boolean isAudio() {
            return (trackType == 2);
        }

        public boolean isTimedText() {
            return (trackType == 3);
        }

        public boolean isVideo() {
            return (trackType == 1);
        }
    }

    /**
     * Lists only audio tracks, each using the engine's track name as both name and language.
     * Returns an empty array, never null, when there is no engine or no track list.
     */
    public TrackInfo[] getTrackInfo() {
        TrackInfo trackInfoList[];
        if (mgr!=null) {
            String[] audioList = mgr.getAudioTracks();
            if (audioList == null) {
                Log.d(TAG, "CytetorPlayer getAudioTracks returns NULL.");
                trackInfoList = new TrackInfo[0];
            } else {
                ArrayList<TrackInfo> allTracks = new ArrayList<TrackInfo>();
                for (int i = 0; i < audioList.length; i++) {
                    TrackInfo info = new TrackInfo(2, audioList[i], audioList[i]); // audio track type
                    allTracks.add(info);
                }
                trackInfoList = allTracks.toArray(new TrackInfo[0]);
            }
        } else {
            Log.d(TAG, "getTrackInfo: mgr = null");
            trackInfoList = new TrackInfo[0];
        }
        return trackInfoList;
    }

    /**
     * Raw engine audio track names, with an empty array in place of null.
     */
    public String[] getTracks() {
        String[] audioTrackList = null;
        if (mgr!=null) {
            audioTrackList = mgr.getAudioTracks();
        }
        if(audioTrackList == null) {
            Log.d(TAG, "CytetorPlayer getAudioTracks returns NULL.");
            audioTrackList = new String[0];
        }
        return audioTrackList;
    }

    /**
     * Unlike getTracks, this returns null when there is no engine or the engine returns null.
     * Callers must check.
     */
    public String[] getSubtitles(){
        String[] subtitleList = null;
        if (mgr != null) {
            subtitleList = mgr.getSubtitles();
        }
        if (subtitleList == null) {
            Log.e(TAG, "UMC getSubtitles returns NULL.");
        }
        return subtitleList;
    }

    /**
     * Returns "" when there is no engine or no current audio track.
     */
    public String getCurrentTrack() {
        String currentTrack = null;
        if (mgr!=null) {
            currentTrack = mgr.getCurrentAudio();
        }
        if(currentTrack == null) {
            Log.d(TAG, "CytetorPlayer getCurrentAudio returns NULL.");
            currentTrack = "";
        }
        return currentTrack;
    }

    /**
     * Returns "" without an engine; a null from the engine is logged and passed through as null.
     */
    public String getCurrentSubtitle(){
        String currentSubtitle = "";
        if (mgr != null){
            currentSubtitle = mgr.getCurrentSubtitle();
        }
        if(currentSubtitle == null){
            Log.e(TAG, "UMC getCurrentSubtitle returns NULL.");
        }
        return currentSubtitle;
    }

    private boolean selectTrack(int index){
        if (mState != PlayerState.Prepared && mState != PlayerState.Started && mState != PlayerState.Stopped &&
            mState != PlayerState.Paused && mState != PlayerState.Completed) {
            logWrongState("selectTrack()");
            return false;
        }

        Log.e(TAG, "CytetorMediaPlayer selectTrack NYI");

        return true;
    }

    private boolean deselectTrack(int index){
        if (mState != PlayerState.Prepared && mState != PlayerState.Started && mState != PlayerState.Stopped &&
            mState != PlayerState.Paused && mState != PlayerState.Completed) {
            logWrongState("deselectTrack()");
            return false;
        }

        Log.e(TAG, "CytetorMediaPlayer deselectTrack NYI");

        return true;
    }


    /**
     * Resets the engine and drops the reference at once, without waiting for done state 16.
     */
    public void releasePlayerImmediate(){
        boolean destruct = true;
        release(destruct);
    }
    /**
     * Resets the engine but keeps the reference until done state 16 confirms the reset.
     */
    public void releasePlayer() {
        boolean destruct = false;
        release(destruct);
    }

    /**
     * Acts only outside End. reset() already sets End, so a release after reset() finds nothing to
     * do. Otherwise it resets the engine, clears the fields, then stops, sends and finalises the
     * metrics.
     */
    private void release(boolean destruct) {
        Log.d(TAG, "release()");

        if (mState != PlayerState.End) {
            if (mgr!=null) {
                mgr.reset();
                if (destruct) {
                    mgr = null;
                } else {
                    waitingForResetCompletion = true;
                }
            }

            releaseResources();

            if (playbackMetrics != null) {
                playbackMetrics.stopRecordingMetrics();
                // releasePlaybackMetrics must come last because it reads the final metrics and
                // then sets playbackMetrics to null.
                playbackMetrics.sendPlaybackMetrics();
                releasePlaybackMetrics();
            }
        }
    }

    /**
     * Moves to End and clears the source fields. It does nothing in End, so calling it twice is
     * harmless.
     */
    public void releaseResources() {
        Log.d(TAG, "releaseResources: Reset all variables");
        if (mState != PlayerState.End) {
            setState(PlayerState.End);
            mMediaID = null;
            mHostID = null;
            mOwnerID = null;
            mCdnURL= null;
            mIsLive = false;
            mAudioTrack = null;
            mMaxBandwidth = null;
        }
    }

    /**
     * Preparing becomes Prepared. Reaching here in any other state is treated as an error and the
     * player moves to Error.
     */
    public void onPrepared() {
        if (mState != PlayerState.Preparing) {
            logWrongState("onPrepared()");
            setState(PlayerState.Error);
        } else {
            setState(PlayerState.Prepared);
        }
    }

    /**
     * Forces Completed whatever the current state, logging when it was not Started, and tells
     * metrics that playback reached the end.
     */
    public void onCompletion() {
        if (mState != PlayerState.Started) {
            logWrongState("onCompletion()");
        }
        setState(PlayerState.Completed);

        if (playbackMetrics != null) {
            playbackMetrics.playerHasPlayedToEnd();
        }
    }

    /**
     * Always ends in Idle. A call from a state other than End is only logged, not refused.
     */
    public void setup() {
        if (mState != PlayerState.End) {
            logWrongState("setup()");
        }
        setState(PlayerState.Idle);
    }

    /**
     * Needs an engine and a state other than End. A non-null holder tells the engine a surface
     * exists, and null tells it the surface is gone.
     */
    public boolean setDisplay(SurfaceHolder sh) {
        if (mgr == null) {
            Log.e(TAG, "setDisplay: mgr = null");
            return false;
        } else {
            if (mState == PlayerState.End) {
                logWrongState("setDisplay()");
                return false;
            }
            if (sh != null) {
                mgr.surfaceCreated(sh);
            } else {
                mgr.surfaceDestroyed();
            }

            return true;
        }
    }

    private void logWrongState(String method) {
        Log.d(TAG, "Internal error: "+method+" called on wrong player state ("+mState.name()+").");
    }

    // IMC Callback Methods
    public void onError() {
        // Only marks Error; nothing is reported to the controller.
        setState(PlayerState.Error);
    }

    /**
     * Records the error in metrics and reports it to the controller, then clears the play-started
     * flag and resets the engine. The engine reference is dropped when done state 16 arrives.
     * PlayerState is not changed here.
     */
    public void onError(int code, String msg, String details) {
        Log.e(TAG, "onError called, code="+code+", msg="+msg);
        if (playbackMetrics != null) {
            playbackMetrics.setErrorNumber(code, msg);
        }
        controller.pushPlayStateName("--error:"+msg+"("+Integer.toString(code)+")--");
        controller.onError(this, code, 0, details);
        mIMCPlayHasStarted = false;
        if (mgr != null) {
            mgr.reset();
            waitingForResetCompletion = true;
        }
    }

    public void onError(int code, String msg) {
        // Same path with empty details.
        onError(code, msg, "");
    }

    // Simple bool to indicate whether VoiceOne plugin supports current device, supported by default
    private boolean voSupportedDevice() {
        return true;
    }

    public void onUserMediaCallError(int code, String msg) {
        Log.e(TAG, "CytetorPlayer: onUserMediaCallError NYI");
    }

    public void onDeviceRegistered() {
        // Registration completing is treated the same as init completing.
        onInitCompleted();
    }

    public void onSuccess(String msg){
        Log.e(TAG, "CytetorPlayer: onSuccess NYI");
    }

    public void onInitCompleted() {
        // Runs on the Handler thread. The mode chosen decides the createPlayer type: download mode
        // wins over offline, offline over live, and live over adaptive. The download and offline
        // types need a non-empty media path from Utils, otherwise error 122 is raised and no
        // player is created.
        mHandler.post(new Runnable() {
                public void run() {
                    if (mState != PlayerState.Preparing) {
                        logWrongState("onInitCompleted()");
                    }

                    if (mgr!=null) {
                        setState(PlayerState.Preparing);
                        // Player types: 0 adaptive, 1 download, 2 offline, 3 live
                        if(PlayerMode.MODE_DOWNLOAD.equals(mMode)) {
                            String downloadPath = Utils.getMediaPath(mContext, mMediaID);
                            if(validateMediaPath(downloadPath)) {
                                Log.e(TAG, "Creating player with download mode.");
                                mgr.createPlayer(1,mMediaID, downloadPath, mAppToken, null);
                                // In download mode the stored audio track name is passed straight
                                // to the engine, with no substring match against its list.
                                if (mAudioTrack != null) {
                                    Log.d(TAG, "setAudio for download: " + mAudioTrack);
                                    mgr.setAudio(mAudioTrack);
                                }
                            }
                        }else if (mIsOffline){
                            String downloadPath = Utils.getMediaPath(mContext, mMediaID);
                            if(validateMediaPath(downloadPath)) {
                                Log.e(TAG, "Creating player with offline mode.");
                                mgr.createPlayer(2,mMediaID, downloadPath, mAppToken, null);
                            }
                        } else if (mIsLive) {
                            Log.e(TAG, "Creating player with live mode.");
                            mgr.createPlayer(3,mMediaID, "", mAppToken, null);
                        } else {
                            Log.e(TAG, "Creating player with adaptive mode.");
                            mgr.createPlayer(0, mMediaID, "", mAppToken, null);
                        }
                    }
                }
            });
    }

    /**
     * An empty or null path raises error 122 through onError, which also resets the engine.
     */
    private boolean validateMediaPath(String downloadPath) {
        if(downloadPath == null || downloadPath.isEmpty()) {
            Log.e(TAG, "Couldn't get downloadPath while creating player.");
            String errMessage = "Couldn't get downloadPath while creating player.";
            onError(122, errMessage, "");
            return false;
        }
        return true;
    }

    public void onInfo(int what, Object obj, Object aux) {
        // Payload types depend on the code: 7 and 6 are cast to int and need an Integer, and 8 is
        // cast to long and needs a Long; any other type throws ClassCastException.
        switch (what) {
            case 2: // network down
                Log.d(TAG, "AMC Network Connection is down");
                // A network-down event is reported to the controller as error 103.
                controller.onError(this, 103, 0);
                break;
            case 4: // program boundary
                Log.d(TAG, "AMC Program boundary has been crossed");
                break;
            case 5:
                /* Preloading of Video is completed */
                Log.d(TAG, "preload is completed");
                setPreloadState(PreloadState.PRELOAD_STATE_COMPLETED);
                break;
            case 7: // number of segments expected
                mNumOfSegmentsExpected = (int) obj;
                Log.d(TAG, "onInfo: mNumOfSegmentsExpected is : " + mNumOfSegmentsExpected);
                break;
            case 6: // number of segments downloaded
                mNumOfSegmentsDownloaded = (int) obj;
                Log.d(TAG, "onInfo: mNumOfSegmentsDownloaded is : " + mNumOfSegmentsDownloaded);
                // Progress is reported as downloaded over expected. Before code 7 arrives,
                // expected is still 0.
                controller.updateDownloadProgress(mNumOfSegmentsDownloaded, mNumOfSegmentsExpected);
                break;
            case 8: // downloaded file size
                mDownloadedFileSize = (long) obj;
                Log.d(TAG, "onInfo: mDownloadedFileSize is : " + mDownloadedFileSize);
                controller.updateDownloadedMediaFileSize(mDownloadedFileSize);
                break;
            default:
                Log.e(TAG, "onInfo: Not a valid Info Type: " + what);
                break;
        }
        // Every event, including unknown codes, is forwarded as a JSON-like string. For example,
        // what=7 with payload 12 gives ({"type":7,"data":"12","data_context":""}).
        String event = "({\"type\":"+what+",\"data\":\""+obj+"\",\"data_context\":\""+"\"})";
        controller.onInfoEvent(event);
    }

    public void onPlayReady() {
        // called when manifest is loaded and the media player is ready to receive play request
        setState(PlayerState.Preparing);
        controller.onPrepared(this);
    }

    /**
     * Maps engine state codes onto PlayerState, the controller, the progress timer and metrics.
     * Codes 1 to 7 concern playback, 8 to 13 downloads, 14 and 15 pause and resume the timer, and
     * 16 is the engine's done state.
     */
    public void onStateChanged(int state) {
        switch(state) {
            case 1: // play started
                Log.d(TAG, "IMC_STATE_PLAY_STARTED");
                // The flag must be set before startPlaybackTimer, which refuses to run without it.
                // Audio and captions are applied again now that the engine knows the stream's
                // tracks.
                mIMCPlayHasStarted = true;
                setAudioTrack(mAudioTrack);
                setCC(enableCC);
                setState(PlayerState.Started);
                startPlaybackTimer();
                break;
            case 3: // play resumed
                setState(PlayerState.Started);
                break;
            case 4: // play stopped
                // After reset() the player is already End. setState would drop End to Stopped with
                // an error log, so the check avoids that log.
                if (mState != PlayerState.End) {
                    setState(PlayerState.Stopped);
                }
                stopPlaybackTimer();
                break;
            case 5: // play complete
                // The controller sees Stopped before onCompletion moves the player state on to
                // Completed.
                setState(PlayerState.Stopped);
                controller.onPlaybackStateChanged(PlayerController.PlaybackAppState.Stopped);
                onCompletion();
                stopPlaybackTimer();
                break;
            case 2: // play paused
                setState(PlayerState.Paused);
                break;
            case 6: // buffering started
                controller.onPlaybackStateChanged(PlayerController.PlaybackAppState.Buffering);
                if (playbackMetrics != null) {
                    playbackMetrics.incrementBufferingCount();
                }
                break;
            case 7: // buffering stopped
                if (getPreloadState() != PreloadState.PRELOAD_STATE_IN_PROGRESS){
                    controller.onPlaybackStateChanged(PlayerController.PlaybackAppState.Playing);
                } else {
                    Log.d(TAG, "onStateChanged: Ignoring Buffering stopped state as preload is in progress.");
                }
                // notifyAll needs the lock's monitor, which this block holds. The first buffering
                // stop marks audio tracks as available and wakes any thread waiting on the lock.
                synchronized(controller.audioTrackLock) {
                    if (!controller.isAudioTrackAvailable) {
                        controller.isAudioTrackAvailable = true;
                        controller.forceAudioTrackNotify = false;
                        hasAudioTrackNotified = true;
                        try {
                            controller.audioTrackLock.notifyAll();
                        } catch (IllegalMonitorStateException e) {
                            Log.v(TAG, e.getMessage());
                        }
                    }
                }
                break;
            case 8: // download started
                setState(PlayerState.Started);
                controller.onDownloadStateChanged(state);
                break;
            case 9: // download stopped
                setState(PlayerState.Stopped);
                controller.onDownloadStateChanged(state);
                break;
            case 10: // download complete
                setState(PlayerState.Completed);
                controller.onDownloadStateChanged(state);
                break;
            case 11: // download paused
                setState(PlayerState.Paused);
                controller.onDownloadStateChanged(state);
                break;
            case 12: // download resumed
                setState(PlayerState.Started);
                controller.onDownloadStateChanged(state);
                break;
            case 13: // download canceled
                setState(PlayerState.Stopped);
                controller.onDownloadStateChanged(state);
                break;
            case 14:
                // Stops the timer and recording without leaving the play-started state, so code 15
                // can restart them.
                stopPlaybackTimer();
                break;
            case 15:
                // Ignored unless play has started (see startPlaybackTimer).
                startPlaybackTimer();
                break;
            case 16: // IMC done: release waiting audio track listeners and finish any pending reset
                // If no buffering stop ever released the waiters, they are woken with
                // forceAudioTrackNotify set, so they can tell a forced wake from a real one.
                synchronized(controller.audioTrackLock) {
                    if (!hasAudioTrackNotified) {
                        controller.forceAudioTrackNotify = true;
                        try {
                            controller.audioTrackLock.notifyAll();
                        } catch (IllegalMonitorStateException e) {
                            Log.v(TAG, e.getMessage());
                        }
                    }
                }
                // Completes a pending reset or release by dropping the engine reference. Methods
                // that check mgr for null then treat the player as having no engine.
                if (waitingForResetCompletion) {
                    waitingForResetCompletion = false;
                    mgr=null;
                }
                if (mState != PlayerState.End) {
                    setState(PlayerState.Stopped);
                }
                stopPlaybackTimer();
                controller.onAMCDone();

                // Cleared last so getProgramInfo returns null and timer restarts are refused until
                // the next play-started.
                mIMCPlayHasStarted = false;
                break;
            default:
                break;
        }
    }

    public void onBitrateChanged(int bitrate) {
        Log.e(TAG, "CytetorPlayer: onBitrateChanged NYI");
        if(playbackMetrics != null){
            // The value is multiplied by 1000 before recording; for example, 2500 is stored as
            // 2500000.
            playbackMetrics.setBitRateChange(bitrate*1000);
        }
    }

    public void onMediaTypeChanged(int type) {
        Log.e(TAG, "CytetorPlayer: onMediaTypeChanged NYI");
    }

    public void onMarkerFound(String time) {
        Log.e(TAG, "CytetorPlayer: onMarkerFound NYI");
    }

    public void onMdsToken(String token, long expiry) {
        // mds token request is not implemented.
    }
    public void onMdsTokenError(int code, String msg) {
        // mds token request is not implemented.
    }

    public void onSurfaceViewCreated(final SurfaceView videoView) {
        // The holder goes to the controller at once. Adding the view to the frame is posted to the
        // Handler thread.
        controller.setSurfaceHolder(videoView.getHolder());
        mHandler.post(new Runnable() {
                @Override
                public void run() {
                    controller.getVideoFrame().addView(videoView);
                }
            });
    }

    public void onOutOfHomeBlockedChanged(boolean isBlocked) {
        Log.d(TAG,"onOutOfHomeBlockedChanged(" + Boolean.toString(isBlocked) + ")");
    }

    // playback metrics
    // Return an incremental JSONObject for events from playbackMetricsSessionId since the given "value".
    // Use value == 0 to get all events after playbackMetrics indexSpan and eventSpan have been updated after completed last poll.
    // Use value == Long.MAX_VALUE to get all events up to now in a pending poll request (for a update of indexSpan and eventSpan)
    // but to not to be part of any incremental poll request.
    //
    public JSONObject collectPeriodicPlaybackMetrics(long value) {
        JSONObject obj = new JSONObject();
        // Example: after a session starts the bound is 0, so value 5000 returns metrics and raises
        // the bound to 5000. A later value of 3000 is refused and the reply carries only a
        // "reason" key.
        if (playbackMetrics != null && value >= incrementalPlaybackMetricsCollectedSince) {
            obj = playbackMetrics.getIncrementalPlaybackMetrics();
            incrementalPlaybackMetricsCollectedSince = value;
        }
        else {
            try {
                obj.put("reason", "Shell received analytics/getPeriodicPlaybackMetrics  " +
                    (playbackMetrics == null ?
                     "when there is not an active player." :
                     "because requested elapsed time, " + Long.toString(value) +
                     " is not less then current elapsed time, " +
                     Long.toString(incrementalPlaybackMetricsCollectedSince)));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException, " + e.getMessage());
            }
        }
        return obj;
    }

    //
    // Delay the playbackMetrics switch over to the new playback session
    // while a data source push is pending.
    //
    public void playbackMetricsSessionStarts(String sessionId) {
        // While a push is pending, the id is parked and collection stays blocked; otherwise it is
        // applied and collection restarts from 0.
        if (playbackMetricsPendingDone) {
            playbackMetricsSessionIdPushed = sessionId;
        }
        else {
            playbackMetricsSessionId = sessionId;
            incrementalPlaybackMetricsCollectedSince = 0;
        }
    }

    public void playbackMetricsPushDataSource() {
        // Saves the bound, then blocks collection with Long.MAX_VALUE until the matching pop.
        playbackMetricsCollectedSincePushed = incrementalPlaybackMetricsCollectedSince;
        incrementalPlaybackMetricsCollectedSince = Long.MAX_VALUE;
        playbackMetricsPendingDone = true;
    }

    public void playbackMetricsPopDataSource(boolean error) {
        // A session that started during the push takes over with collection reset to 0. Otherwise
        // the bound saved at push time is restored.
        if (this.playbackMetricsSessionIdPushed != null) {
            playbackMetricsSessionId = this.playbackMetricsSessionIdPushed;
            incrementalPlaybackMetricsCollectedSince = 0;
            playbackMetricsSessionIdPushed = null;
        }
        else {
            incrementalPlaybackMetricsCollectedSince = playbackMetricsCollectedSincePushed;
        }
        // An error drops the session id to the placeholder whichever branch ran above.
        if (error) {
            playbackMetricsSessionId = "unknown-playback-session-id";
        }
        playbackMetricsPendingDone = false;
    }

    /**
     * Sends one shell event with the final incremental metrics (JSON null when the reply has a
     * "reason"), the playout metrics and the session id, then drops the metrics object. It needs a
     * non-null playbackMetrics; release checks this before calling.
     */
    private void releasePlaybackMetrics() {
        JSONObject obj = new JSONObject();
        try {
            JSONObject phn = playbackMetrics.getIncrementalPlaybackMetrics();
            if (phn.has("reason")) {
                obj.put("finalPlaybackMetrics", JSONObject.NULL);
            }
            else {
                obj.put("finalPlaybackMetrics", phn);
            }
            JSONObject pon = playbackMetrics.getPlayoutMetrics();
            obj.put("playoutMetrics", pon);
            obj.put("playbackSessionId", playbackMetricsSessionId);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException, " + e.getMessage());
        }
        controller.onShellEvent(obj, "mstv.analytics.ShellEventName.PLAYOUT_METRICS");
        playbackMetrics = null;
    }

    //
    //  AMC Pre-load Methods
    //

    public PreloadState getPreloadState(){
        /* Returns the current Preloading State */
        Log.d(TAG, "getPreloadState: preload state is :" + mPreloadState);
        return mPreloadState;
    }

    public void setPreloadState(PreloadState preloadState){
        // No check of the transition; any state can be set at any time.
        mPreloadState = preloadState;
    }

    //
    //  AMC Cancel Method
    //

    public boolean cancel() {
        // Refused in Stopped or Completed. In any other state it returns true, even when there is
        // no engine to cancel.
        boolean success = true;
        if ((mState == PlayerState.Stopped) || (mState == PlayerState.Completed)) {
            logWrongState("cancel()");
            success = false;
        } else {
            if (mgr!=null) {
                mgr.cancel();
            }
        }
        return success;
    }

    //
    //  AMC Live Now Method
    //
    public void liveNow() {
        // Forwarded to the engine only when one exists; otherwise ignored.
        if (mgr!=null) {
            mgr.liveNow();
        }
    }

    //
    // AMC onAppPause Method
    //
    public void onAppPause() {
        if(playbackMetrics != null) {
            // App pause and resume only reach metrics; the engine is not paused here.
            playbackMetrics.onAppPause();
        }
    }

    //
    // AMC onAppResume Method
    //
    public void onAppResume() {
        if(playbackMetrics != null) {
            playbackMetrics.onAppResume();
        }
    }
}
