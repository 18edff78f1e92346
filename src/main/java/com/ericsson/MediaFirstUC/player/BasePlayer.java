/*
 * Provides the shared base for a media player built around a native player handle. It keeps the
 * handle, a list of state listeners, caption styling and an HDMI-blocked flag, and gives logging
 * no-op defaults for playback, track and subtitle operations. Callbacks bound for PlayerManager
 * are queued onto one private HandlerThread, so they run one at a time, in posting order and off
 * the caller's thread. The constructor registers broadcast receivers and doRelease unregisters
 * them. One receiver tracks HDMI plug events and posts an error when HDMI is blocked; the other,
 * made only when a configuration value equals 1, forwards Bluetooth A2DP connection changes as a
 * native event.
 */
package com.ericsson.MediaFirstUC.player;

import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import com.ericsson.MediaFirstUC.core.C;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.ManualResetEvent;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.diagnostics.IDiagnostics;
import com.ericsson.MediaFirstUC.mediasession.IUCMediaPlayer;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements both IUCMediaPlayer and IDiagnostics. Most do* methods here only log at error level
 * and return 0, false or null, and a subclass can override them.
 */
public class BasePlayer implements IUCMediaPlayer, IDiagnostics {
    private static final String TAG = "BasePlayer";
    /**
     * Matched next to AudioManager.ACTION_HDMI_AUDIO_PLUG in the HDMI receiver; for this action
     * the plug state comes from a boolean "state" extra instead of an int.
     */
    private static final String HDMI_PLUGGED_INTENT = "android.intent.action.HDMI_PLUGGED";
    protected static final String SURFACE_CREATED = "surfaceCreated";
    public static final long TIMEOUT_FOR_STOP_IN_MILLISECONDS = 1500L;
    protected static final String VIEWPOOL_FULLSCREEN_SUBTITLE = "FULLSCREEN_SUBTITLE";
    protected static final String VIEWPOOL_FULLSCREEN_VIDEO = "FULLSCREEN_VIDEO";
    /**
     * Handle given to the constructor; the HDMI receiver sends it with its error callback. A zero
     * or negative value is logged but still stored.
     */
    protected long nativePlayer = 0;
    /**
     * Cleared by doPlayerSetup and set by setReleased; read only through isReleased.
     */
    private boolean isReleased = false;
    /**
     * When true, each HDMI plug broadcast makes the receiver post an error callback; written by
     * doSetHDMIBlocked.
     */
    protected boolean isHDMIBlocked = false;
    /**
     * Kept in insertion order; onStateChange walks it, and addListener keeps out null and
     * duplicates.
     */
    private List<IPlayerStateListener> playerStateListeners = new ArrayList<>();

    protected final PlayerManager myManager;
    /**
     * Track type codes; the audio one appears in the doGetAudioTracks log message.
     */
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_METADATA = 3;
    public static final int TYPE_SUBTITLE = 4;
    /**
     * Starts unset; nothing in this class sets it or waits on it.
     */
    protected final ManualResetEvent playerStoppedEvent = new ManualResetEvent(false);

    /**
     * Its accessors are synchronized, so it can be written on one thread and read on another.
     */
    protected final CaptionStyleSetting captionStyle = new CaptionStyleSetting();
    private HDMIBroadcastReceiver hdmiBroadcastReceiver;
    /**
     * Last plug state seen by the HDMI receiver; isHDMIConnected returns true at once when it is
     * set, before querying audio devices.
     */
    private boolean isHdmiConnectedFromIntent;

    /**
     * Stays null unless tunneling is enabled in configuration, which is why doRelease checks it
     * before unregistering.
     */
    private BluetoothConnectionReceiver mBtConnectionReceiver;
    protected static final String kAndroidMessageDurationReady = "duration";

    public long getNativePlayer() {
        return this.nativePlayer;
    }

    /**
     * The HDMI receiver is registered first, which needs Helper.getContext to already return a
     * context. An invalid handle is only logged and is not rejected.
     */
    BasePlayer(PlayerManager playerManager, long native_player) {
        if (0 >= native_player) {
            Log.e(TAG, "Invalid native player pointer");
        }

        this.myManager = playerManager;
        this.nativePlayer = native_player;
        this.hdmiBroadcastReceiver = new HDMIBroadcastReceiver();
        this.hdmiBroadcastReceiver.doRegister();

        // Reads an integer configuration value from native code; the Bluetooth receiver is
        // registered only when it equals 1.
        int tunnelingEnabled =  NativeHelper.getConfigurationInteger(19, 20);
        if (tunnelingEnabled == 1) {
            Log.d(TAG, "BasePlayer: Tunneling is enabled. Registering BT Connection state changes...");
            mBtConnectionReceiver = new BluetoothConnectionReceiver();
            mBtConnectionReceiver.doRegister();
        }

        // Starts the dedicated looper thread that every post* method queues onto, so callbacks run
        // one at a time and never on the caller's thread.
        handlerThread = new HandlerThread("BasePlayer Handler Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    // ------------ methods to postback UMC JOM
    private final Handler handler;
    /**
     * Not final because doRelease sets it to null after quitting.
     */
    private HandlerThread handlerThread;
    /**
     * Queues a forward to PlayerManager.playerCallback and returns at once. The parameters are
     * final so the anonymous Runnable can capture them, and the handle sent is the argument, not
     * the nativePlayer field.
     */
    protected void postPlayerCallback(
            final long newNativePlayer,
            final int cbType,
            final String jomStr,
            final String playableId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Looks up the enum name by ordinal, so cbType must be from 0 to the number of
                // EUMCPlayerCbType values minus one; otherwise the runnable throws
                // ArrayIndexOutOfBoundsException before the manager is called.
                Log.d(TAG, "*** playerCallback with state = " +
                        C.EUMCPlayerCbType.values()[cbType] + "(" + cbType + ")");
                myManager.playerCallback(
                        newNativePlayer,
                        cbType,
                        jomStr,
                        playableId);
            }
        });
    }

    /**
     * Queues an error for PlayerManager.playerErrorCallback; the fourth argument passed from here
     * is null.
     */
    protected void postPlayerErrorCallback(
            final long newNativePlayer,
            final int umcErrorCode,
            final String errorMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "*** playerErrorCallback with umcErrorCode = " + umcErrorCode +
                        ", errorMsg = " + errorMsg);
                myManager.playerErrorCallback(
                        newNativePlayer,
                        umcErrorCode,
                        errorMsg,
                        null);
            }
        });
    }

    /**
     * Same queuing pattern for download errors, carrying only a handle and an error code.
     */
    protected void postPlayerDownloadErrorCallback(
            final long newNativePlayer,
            final int umcErrorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "*** playerDownloadErrorCallback with umcErrorCode = " + umcErrorCode);
                myManager.playerDownloadErrorCallback(
                        newNativePlayer,
                        umcErrorCode);
            }
        });
    }

    /**
     * Like postPlayerCallback, but carries a byte array instead of a playable id. The array
     * reference is captured, so changes made to it before the runnable runs are seen by the
     * manager.
     */
    protected void postPlayerCallbackRaw(
            final long newNativePlayer,
            final int cbType,
            final String jomStr,
            final byte[] rawData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "*** playerCallbackRaw with state = " +
                        C.EUMCPlayerCbType.values()[cbType] + "(" + cbType + ")");
                myManager.playerCallbackRaw(
                        newNativePlayer,
                        cbType,
                        jomStr,
                        rawData);
            }
        });
    }

    /**
     * Queues a DRM request for PlayerManager.playerDrmCallback; cbType is looked up in
     * EUMCPlayerCbType for logging, with the same range rule as above.
     */
    protected void postPlayerDrmCallback(
            final long newNativePlayer,
            final int cbType,
            final byte[] requestJson,
            final int digest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "*** playerDrmCallback with state = " +
                        C.EUMCPlayerCbType.values()[cbType] + "(" + cbType + ")");
                myManager.playerDrmCallback(
                        newNativePlayer,
                        cbType,
                        requestJson,
                        digest);
            }
        });
    }

    /**
     * Queues a surface hand-off to PlayerManager.pushSurface. The log line indexes
     * EUMCPlayerCbType with surfaceIndex, so that index must be within that enum's range.
     */
    protected void postPushSurface(
            final long newNativePlayer,
            final int surfaceIndex,
            final String id,
            final Object surfaceObject) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "*** pushSurface with state = " +
                        C.EUMCPlayerCbType.values()[surfaceIndex] + "(" + surfaceIndex + ")");
                myManager.pushSurface(
                        newNativePlayer,
                        surfaceIndex,
                        id,
                        surfaceObject);
            }
        });
    }

    /**
     * Runs any work on the same thread as the queued callbacks, so it stays ordered with them.
     */
    protected void postToHandler(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Clears the released flag so an instance marked by setReleased can be set up again.
     */
    public void doPlayerSetup() {
        Log.d(TAG, "doPlayerSetup()");
        this.isReleased = false;
    }

    /**
     * Default implementation only logs an error. The do* methods below follow the same pattern and
     * return 0, false or null where a value is required.
     */
    public void blockIfStopping() {
        Log.e(TAG, "Calling empty 'blockIfStopping()' method");
    }

    public void doSetHttpHeaders(Map<String, String> httpHeaders) throws Exception {
        Log.e(TAG, "Calling empty 'doSetHttpHeaders()' method");
    }

    public void doSetDataSource(String dataSource) throws Exception {
        Log.e(TAG, "Calling empty 'doSetDataSource()' method");
    }
    public void doReplaceDataSource(String dataSource) throws Exception {
        Log.e(TAG, "Calling empty 'doReplaceDataSource()' method");
    }

    public void doInitPlayback() throws Exception {
        Log.e(TAG, "Calling empty 'doInitPlayback()' method");
    }

    public void doPreload() throws Exception {
        Log.e(TAG, "Calling empty 'doPreload()' method");
    }

    public void doStartPlaying() throws Exception {
        Log.e(TAG, "Calling empty 'doStartPlaying()' method");
    }

    public void doSeekToPosition(long milliSec) throws Exception {
        Log.e(TAG, "Calling empty 'doSeekToPosition()' method");
    }

    @Override
    public long doGetDuration() {
        Log.e(TAG, "Calling empty 'doGetDuration()' method");
        return 0;
    }

    @Override
    public String doGetPlayerDiagnostics() {
        Log.e(TAG, "Calling empty 'doGetPlayerDiagnostics()' method");
        return null;
    }

    @Override
    public String doGetPlatformCounters() {
        Log.e(TAG, "Calling empty 'doGetPlatformCounters()' method");
        return null;
    }

    @Override
    public long doGetCurrentPosition() throws Exception {
        Log.e(TAG, "Calling empty 'doGetCurrentPosition()' method");
        return 0;
    }

    public long doGetCurrentBandwidth() throws Exception {
        Log.e(TAG, "Calling empty 'doGetCurrentBandwidth()' method");
        return 0;
    }

    public void doStopPlayback() throws Exception {
        Log.e(TAG, "Calling empty 'doStopPlayback()' method");
    }

    public void doPause() throws Exception {
        Log.e(TAG, "Calling empty 'doPause()' method");
    }

    public void doMute() throws Exception {
        Log.e(TAG, "Calling empty 'doMute()' method");
    }

    public void doUnmute() throws Exception {
        Log.e(TAG, "Calling empty 'doUnmute()' method");
    }

    /**
     * Default returns null rather than an empty map, so callers must handle null.
     */
    public Map<String, Pair<Integer, Integer>> doGetAudioTracks() {
        Log.e(TAG, "Calling empty 'doGetTracks()' method, type: " + TYPE_AUDIO);
        return null;
    }

    public long getBookmark() {
        Log.e(TAG, "Calling empty 'getBookmark()' method");
        return 0;
    }

    public String doGetCurrentTrack(int trackType) throws Exception {
        Log.e(TAG, "Calling empty 'doCurrentTrack()' method, type: " + trackType);
        return null;
    }

    /**
     * Default returns null instead of the name of a selected track.
     */
    public  String doSetAudioTrack(String trackToSet) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSelectedTrack() method,' language: " + trackToSet);
        return null;
    }

    public void doSetCC(Boolean enable) throws Exception {
        Log.e(TAG, "Calling empty 'doSetCC()' method, enable: " + enable);
    }

    public void doSetDrmResponse(String httpHeaders, C.EUMCPlayerDrmCbType type) throws Exception {
        Log.e(TAG, "Calling empty 'doSetDrmResponse()' method, response: " + httpHeaders);
    }

    public boolean IsCloseCaptionEnabled() throws Exception {
        Log.e(TAG, "Calling empty 'IsCloseCaptionEnabled()' method");
        return false;
    }

    public void doSetVideoSizeStretch(Boolean stretch) throws Exception {
        Log.e(TAG, "Calling empty 'doSetVideoSizeStretch()' method, enable: " + stretch);
    }

    public boolean haveTracks(int trackType) {
        Log.e(TAG, "Calling empty 'haveTracks()' method, type: " + trackType);
        return false;
    }

    public void doSetSubtitleState(Boolean enable) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleState()' method, enable: " + enable);
    }

    public Map<String, Pair<Integer, Integer>> doGetSubtitleTracks() {
        Log.e(TAG, "Calling empty 'doGetSubtitles() method");
        return null;
    }

    public String doSetSubtitleTrack(String trackToSet) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleTrack()' method, language: " + trackToSet);
        return null;
    }

    public void doResetSubtitleParameter() throws Exception {
        Log.e(TAG, "Calling empty 'doResetSubtitleParameter()' method");
    }

    public void doSetSubtitleFontBackgroundColor(int param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontBackgroundColor()' method, value: " + param);
    }

    public void doSetSubtitleFontBackgroundOpacity(int param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontBackgroundOpacity()' method, value: " + param);
    }

    public void doSetSubtitleFontBold(boolean param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontBold()' method, value: " + param);
    }

    public void doSetSubtitleFontColor(int param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontColor()' method, value: " + param);
    }

    public void doSetSubtitleFontEdgeColor(int param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontEdgeColor()' method, value: " + param);
    }

    public void doSetSubtitleFontEdgeOpacity(int param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontEdgeOpacity()' method, value: " + param);
    }

    public void doSetSubtitleFontEdgeType(int param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontEdgeType()' method, value: " + param);
    }

    public void doSetSubtitleFontItalic(boolean param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontItalic()' method, value: " + param);
    }

    public void doSetSubtitleFontName(String param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontName()' method, value: " + param);
    }

    public void doSetSubtitleFontOpacity(int param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontOpacity()' method, value: " + param);
    }

    public void doSetSubtitleFontSizeScale(int param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontSizeScale()' method, value: " + param);
    }

    public void doSetSubtitleFontUnderline(boolean param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleFontUnderline()' method, value: " + param);
    }

    public void doSetSubtitleWindowBackgroundColor(int param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleWindowBackgroundColor()' method, value: " + param);
    }

    public void doSetSubtitleWindowBackgroundOpacity(int param) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSubtitleWindowBackgroundOpacity()' method, value: " + param);
    }

    public void doSetPlayerState(PlayerState playerState) throws Exception {
        Log.e(TAG, "Calling empty 'doSetPlayerState()' method, value: " + playerState);
    }

    /**
     * Maps a 0..100 opacity to a 0..255 alpha: 50 gives 50*255/100 = 127, using integer division.
     * Negative input gives 0; input above 100 gives 255.
     */
    protected int getAlphaValue(final int opacity) {
        // Below 0 the first branch returns 0 before any multiplication, so no negative alpha is
        // produced.
        if (opacity < 0) return 0;
        else return  opacity > 100 ? 255 : opacity * 255 / 100;
    }

    public void doReset() throws Exception {
        Log.e(TAG, "Calling empty 'doReset()' method");
    }

    public void doPreReleaseTasks() throws Exception {
        Log.e(TAG, "Calling empty 'doPreReleaseTasks()' method");
    }

    /**
     * Unregisters both receivers and quits the handler thread, setting each field to null so a
     * second call skips them. It neither calls setReleased nor touches nativePlayer.
     */
    public void doRelease() throws Exception {
        if (hdmiBroadcastReceiver != null) {
            hdmiBroadcastReceiver.doUnRegister();
            hdmiBroadcastReceiver = null;
        }

        if (mBtConnectionReceiver != null) {
            mBtConnectionReceiver.doUnRegister();
            mBtConnectionReceiver = null;
        }

        if (handlerThread != null) {
            // Messages still queued and not yet delivered are discarded by quit, so pending
            // callbacks are lost.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Only stores the flag. It takes effect on the next HDMI plug broadcast and does not act on a
     * display that is already connected.
     */
    public void doSetHDMIBlocked(final boolean isBlocked) {
        Log.d(TAG, "doSetHDMIBlocked(): " + isBlocked);
        this.isHDMIBlocked = isBlocked;
    }

    public void doSeekCompleted() throws Exception {
        Log.e(TAG, "Calling empty 'doRelease()' method");
    }

    /**
     * Each constant maps one to one onto an IPlayerStateListener method in onStateChange.
     */
    public enum PlayerState
    {
        PLAYING,
        STOPPED,
        PAUSED,
        BUFFERING,
        SEEK_COMPLETED,
        BUFFERING_COMPLETED,
    }

    /**
     * Skips null and any listener already present by equals, so each listener is called once per
     * state change.
     */
    @Override
    public void addListener(IPlayerStateListener listener) {
        Log.d(TAG, "addListener");
        if (null != listener &&
                !this.playerStateListeners.contains(listener)) {
                this.playerStateListeners.add(listener);
            }
    }

    /**
     * Removes by equals; removing a listener that is absent changes nothing.
     */
    @Override
    public void removeListener(IPlayerStateListener listener) {
        Log.d(TAG, "removeListener");
        if (null != listener) {
            this.playerStateListeners.remove(listener);
        }
    }

    public void doSetSourceVideoResolution(int horizontal, int vertical) throws Exception {
        Log.e(TAG, "Calling empty 'doSetSourceVideoResolution()' method");
    }

    /**
     * Calls the matching listener method synchronously on the caller's thread for each listener in
     * insertion order. For example, PAUSED calls onPause on each listener, and no work is posted
     * to the handler thread.
     */
    protected void onStateChange(final PlayerState state) {
        Log.d(TAG, "onStateChange: " + state);
        switch (state) {
            case PLAYING:
                for ( IPlayerStateListener listener : this.playerStateListeners) {
                    listener.onPlay();
                }
                break;
            case STOPPED:
                for ( IPlayerStateListener listener : this.playerStateListeners) {
                    listener.onStop();
                }
                break;
            case PAUSED:
                for ( IPlayerStateListener listener : this.playerStateListeners) {
                    listener.onPause();
                }
                break;
            case BUFFERING:
                for ( IPlayerStateListener listener : this.playerStateListeners) {
                    listener.onBuffering();
                }
                break;
            case SEEK_COMPLETED:
                for ( IPlayerStateListener listener : this.playerStateListeners) {
                    listener.onSeekCompleted();
                }
                break;
            case BUFFERING_COMPLETED:
                for ( IPlayerStateListener listener : this.playerStateListeners) {
                    listener.onBufferingCompleted();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Package-private setter paired with isReleased; doPlayerSetup is what clears the flag again.
     */
    void setReleased() {
        this.isReleased = true;
    }

    boolean isReleased() {
        return this.isReleased;
    }

    /**
     * Inner, non-static receiver, so onReceive can update the outer player's HDMI flag and post
     * errors through it.
     */
    public class HDMIBroadcastReceiver extends BroadcastReceiver {
        private Context context;

        public HDMIBroadcastReceiver() {
            // The same application context is used to register and to unregister, which
            // unregisterReceiver needs.
            this.context = Helper.getContext();
        }
        public void doRegister() {
            IntentFilter hdmiIntent = new IntentFilter();
            hdmiIntent.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            hdmiIntent.addAction(HDMI_PLUGGED_INTENT);
            // Registered without a scheduler Handler, so onReceive runs on the main thread.
            this.context.registerReceiver(this, hdmiIntent);
        }

        public void doUnRegister() {
            // Android throws IllegalArgumentException if the receiver is not registered; doRelease
            // sets the field to null afterwards, so it is called once.
            this.context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hdmiEnabled;
            String action = intent.getAction();
            int pluggedIn = 0;

            // The audio plug action carries an int state where 1 means plugged. An action the
            // filter matches but neither branch handles keeps 0 and counts as unplugged.
            if (AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(action)) {
                pluggedIn = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0);

            } else if (HDMI_PLUGGED_INTENT.equals(action)) {
                // Turns the boolean into 1 or 0 so both actions share the single check below.
                pluggedIn = intent.getBooleanExtra("state", false) == true?1:0;
            }

            hdmiEnabled = (pluggedIn == 1) ? true : false;
            if (hdmiEnabled) {
                Log.e(TAG, "HDMIBroadcastReceiver: hdmi plugged");
                isHdmiConnectedFromIntent = true;

                if (isHDMIBlocked) {
                    // Posts the fixed error code with the stored handle through the handler
                    // thread; nothing here stops playback directly.
                    postPlayerErrorCallback(nativePlayer, 219, "HDMI blocked. Player Exiting...");
                }

            } else {
                Log.e(TAG, "HDMIBroadcastReceiver: hdmi unplugged");
                // The next isHDMIConnected call falls through to querying audio devices.
                isHdmiConnectedFromIntent = false;
            }
        }
    }

    /**
     * Forwards A2DP connection state changes to native code as a JSON event.
     */
    private class BluetoothConnectionReceiver extends BroadcastReceiver {
        private Context context;

        public BluetoothConnectionReceiver() {
            this.context = Helper.getContext();
        }
        public void doRegister() {
            IntentFilter btIntentfilter = new IntentFilter();
            btIntentfilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            this.context.registerReceiver(this, btIntentfilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing current state reads as 0. A missing previous state defaults to the
                // current one, which makes the event count as unchanged.
                int currentState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);
                int prevState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, currentState);
                Log.d(TAG, "onReceive: BT current state is : " + currentState + " prevState is " + prevState);

                // Only report actual changes of the connection state
                if (prevState != currentState) {
                    JsonObject jsondata = new JsonObject();
                    try{
                        // For a current state of 2, the payload becomes
                        // {"BluetoothConnectionState":2}.
                        jsondata.addProperty("BluetoothConnectionState",currentState);
                    } catch (JsonIOException jException) {
                        Log.e(TAG, "Exception adding data to JSON." +jException.getMessage());
                    }
                    // Sent even if adding the property failed, in which case the text is {}.
                    NativeHelper.BroadcastEvent("PlatformApplicationEventAddress", "BluetoothConnectionChanged", jsondata.toString(), false);
                } else {
                    Log.d(TAG, "onReceive: BT device connection state is not changed");
                }
            }
        }

        public void doUnRegister() {
            this.context.unregisterReceiver(this);
        }
    }

    /**
     * Checks the receiver's last plug state first. On API 23 and up it otherwise scans output
     * audio devices for HDMI or HDMI ARC; below API 23, with no plug broadcast seen, it returns
     * false.
     */
    protected boolean isHDMIConnected() {
        if (this.isHdmiConnectedFromIntent) return true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Needs Helper.getMainActivity to return an activity; the null check below covers only
            // a null application context.
            Context context = Helper.getMainActivity().getApplicationContext();
            AudioManager audioManager;
            AudioDeviceInfo audioDeviceInfo[];

            if (context == null) {
                Log.e(TAG, "isHDMIConnected: context is null returning as false");
                return false;
            }

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioDeviceInfo = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            // Returns on the first HDMI-type output found; an empty device array falls through to
            // false.
            for (AudioDeviceInfo adi : audioDeviceInfo) {
                int deviceType = adi.getType();
                if (deviceType == AudioDeviceInfo.TYPE_HDMI ||
                    deviceType == AudioDeviceInfo.TYPE_HDMI_ARC) {
                    Log.d(TAG, "isHDMIConnected: true");
                    return true;
                }
            }
        }

        return false;
    }

}
