/*
 * Keeps one main player at a time for a native media layer, along with any picture-in-picture
 * (Pip) players. createPlayer picks a BasePlayer subclass from an ordinal of PLAYER_TYPES, sets it
 * up, attaches the stored listeners, and hands it to the media session helper and
 * DiagnosticsManager; releasePlayer tears it down. Most other public methods forward one call to
 * the BasePlayer passed in, catch exceptions, and turn the outcome into 0 or 1, an empty string,
 * zero or false. Shared state is the listener list, a header map that lives from createPlayer
 * until the main player's release and is applied by setDataSource, integer properties, and a list
 * of live Pip players capped by a native count.
 */
package com.ericsson.MediaFirstUC.player;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import com.ericsson.MediaFirstUC.core.Assertions;
import com.ericsson.MediaFirstUC.core.C;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.diagnostics.DiagnosticsManager;
import com.ericsson.MediaFirstUC.mediasession.UCMediaSessionServiceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * getInstance hands out a shared instance, but the constructor is public. Every field except the
 * singleton and its lock belongs to an instance, so a separately constructed manager keeps its own
 * player, listeners, headers and Pip list.
 */
public class PlayerManager {
    private final String TAG = "PlayerManager";

    // Player Types.
    public static enum PLAYER_TYPES {
        UMC_PLAYER_NATIVE_MEDIAPLAYER,
        UMC_PLAYER_EXOPLAYER,
        UMC_PLAYER_TELVINEX,
        UMC_PLAYER_TVSTACK,
        UMC_PLAYER_TVINPUT,
        UMC_PLAYER_IWEDIA,
        UMC_PLAYER_UNKNOWN
    }

    //Single instance of PlayerManager
    private static PlayerManager instance = null;

    //A lock object
    private static final Object instanceLock = new Object();

    //Player
    private BasePlayer mediaPlayer;

    // http headers added by the application which are passed to the player
    private Map<String, String> appHttpHeaders;

    // whether the current player has been released
    private boolean isPlayerReleased = true;

    //player Type
    private int mPlayerType = PLAYER_TYPES.UMC_PLAYER_UNKNOWN.ordinal();

    //integer properties
    private final Map<String, Integer> umcIntProperties = new HashMap<>();

    /**
     * Kept here as well as on the player so the listeners outlive a player swap: createPlayer
     * copies each one onto every new main player, and add/remove also update the current player.
     */
    private final List<IPlayerStateListener> listeners = new ArrayList<>();
    /**
     * Pip players made by createPipPlayer. Its size is checked against getMaximumPipCount before
     * another is built, and releasePlayer removes a Pip once it has actually been released.
     */
    private final List<IPip> pipList = new ArrayList<>();

    /**
     * Passed to UCTvStackPlayer, UCTvStackPlayerPip and the media session helper. It stays null
     * until initialize runs and again after deinitialize.
     */
    private Activity mMainActivity;

    /**
     * The null check and the creation both run under instanceLock, so two threads calling at once
     * get the same manager instead of building two.
     */
    public static PlayerManager getInstance() {
        synchronized(instanceLock) {
            if(null == instance) {
                instance = new PlayerManager();
            }
        }

        return instance;
    }

    public PlayerManager() {
    }

    // Callback for the native application layer
    public native void playerErrorCallback(long mPlayerNativePtr, int type, String errMsg,String extra);
    /**
     * Each of these native methods takes the native player pointer that was given to createPlayer,
     * so events, raw byte payloads, download errors, DRM data and surfaces can be tied back to
     * their native player. Calling one before its native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public native void playerCallback (long mPlayerNativePtr, int type, String extra, Object obj);
    public native void playerCallbackRaw (long mPlayerNativePtr, int type, String extra, byte[] obj);
    public native void playerDownloadErrorCallback (long mPlayerNativePtr, int type);
    public native void playerDrmCallback(long mPlayerNativePtr, int type, byte[] data, int size);
    public native void pushSurface(long mNativePlayerPtr, int type, String extra, Object surface);

    /**
     * Native upper bound on how many Pip players may be alive at once. createPipPlayer compares
     * pipList.size() against it before building another.
     */
    public native int getMaximumPipCount();

    public native void webPlay ();
    public native void webPause();
    public native void webSeek (long offset);
    public native void webTune (String source);

    /**
     * The contains check makes a second add of the same listener a no-op. If a main player exists,
     * it gets the listener right away; otherwise createPlayer attaches it when the next player is
     * built.
     */
    public void addListener(IPlayerStateListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
            if(mediaPlayer != null) {
                mediaPlayer.addListener(l);
            }
        }
    }

    /**
     * Removes the listener from the stored list and from the current player. A listener that was
     * never added through addListener is ignored here, even if the player holds it.
     */
    public void removeListener(IPlayerStateListener l) {
        if (listeners.contains(l)) {
            listeners.remove(l);
            if(mediaPlayer != null) {
                mediaPlayer.removeListener(l);
            }
        }
    }

    /**
     * Called only from createPlayer, after doPlayerSetup. Pip players never pass through here, so
     * they get no stored listeners.
     */
    private void attachListeners(BasePlayer mediaPlayer) {
        for (IPlayerStateListener l : listeners) {
            mediaPlayer.addListener(l);
        }
    }

    /**
     * The Activity is stored before the media session helper sees it. A null Activity is only
     * logged, and outside SDK mode the helper is still initialized with that null.
     */
    public void initialize(Activity activity) {
        Log.e(TAG, "Main Activity Set!");
        mMainActivity = activity;

        if (mMainActivity == null) {
            Log.e(TAG, "Invalid activity reference!");
        }

        // Connects the media session service now, so it is there to take each player made here.
        if (!NativeHelper.isSdk()) {
            UCMediaSessionServiceHelper.getInstance().initialize(mMainActivity);
        }
    }

    /**
     * Order matters. Listeners are taken off the current player before it is released, so none
     * stay registered on a released player. Then the Activity and the singleton are dropped, and
     * the next getInstance builds a fresh manager with empty lists.
     */
    public void deinitialize() {
        deAttachListeners();
        releasePlayerOnDeInit();
        mMainActivity  = null;
        instance = null;
    }

    /**
     * Waits for a stop in progress before releasing, as createPlayer does. If the main player was
     * already released, releasePlayer returns 0 without doing anything.
     */
    private void releasePlayerOnDeInit () {
        if(mediaPlayer != null) {
            // Block try to stop player
             mediaPlayer.blockIfStopping();
             // release player
             releasePlayer(mediaPlayer);
        }
    }

    /**
     * Detaches the listeners from the current player but keeps them in the list, so a later
     * createPlayer on this instance attaches them again.
     */
    public void deAttachListeners() {
        for (IPlayerStateListener l : listeners) {
            if(mediaPlayer != null) {
                mediaPlayer.removeListener(l);
            }
        }
    }

    /**
     * Returns a new Pip player for type 3 (UMC_PLAYER_TVSTACK); every other type returns null. The
     * returned player never becomes mediaPlayer and is not given listeners, the media session
     * helper or DiagnosticsManager. Exceptions thrown while building it are logged and turned into
     * null.
     */
    public BasePlayer createPipPlayer( long mPlayerNativePtr, int playerType, int nativePipId, int x, int y,
            int width, int height) {
        Log.d(TAG, "createPlayer pip ...");
        // The check counts only live Pips. With a native limit of 2 and two entries in pipList, 2
        // < 2 is false, so the assertion fires before any player is built.
        Assertions.assertTrue(pipList.size() < getMaximumPipCount(), "Maximum Pip count reached!");
        try {
            BasePlayer mediaPipPlayer = null;

            // Only the TvStack player supports Pip mode.
            if (playerType == PLAYER_TYPES.UMC_PLAYER_TELVINEX.ordinal()) {
                Log.e(TAG, "VO player not yet supported in Pip mode");
            } else if (playerType == PLAYER_TYPES.UMC_PLAYER_EXOPLAYER.ordinal()) {
                Log.e(TAG, "Exo player not yet supported in Pip mode");
            } else if(playerType == PLAYER_TYPES.UMC_PLAYER_TVSTACK.ordinal()){
                Log.i(TAG, "Creating an UC player in Pip mode.");
                // The Pip id and location are set, and the player is added to pipList, before
                // doPlayerSetup runs.
                mediaPipPlayer = new UCTvStackPlayerPip(this, mPlayerNativePtr, mMainActivity);
                ((IPip)mediaPipPlayer).setPipId(nativePipId);
                ((IPip)mediaPipPlayer).setLocation(x, y, width, height);
                pipList.add((IPip)mediaPipPlayer);
                mediaPipPlayer.doPlayerSetup();
                return mediaPipPlayer;
            } else {
                Log.e(TAG, "Unsupported player type: " + playerType);
                return null;
            }

        } catch (NullPointerException ne) {
            Log.d(TAG,"The instantiated player does not implement IPip interface: ", ne);
        } catch (Exception e) {
            Log.d(TAG,"Exception instantiating player: ", e);
        }
        return null;
    }

    /**
     * Returns the new main player, or null for a zero native pointer, an unsupported type, or any
     * exception (which is logged). Only a current player of the same type is released first; a
     * player of another type is simply replaced in mediaPlayer without a release here. The release
     * takes this manager's lock inside releasePlayer, and creation then takes it again.
     */
    public BasePlayer createPlayer( long mPlayerNativePtr, int playerType) {
        Log.d(TAG, "createPlayer ...");

        try {
            //release the current player before re-creating one of the same type.
            if(mediaPlayer != null && mPlayerType == playerType) {
                // Block if you get a release request and stopping is in progress.
                mediaPlayer.blockIfStopping();
                releasePlayer(mediaPlayer);
            }

            synchronized (this) {
                // A zero pointer skips the whole block and falls through to the log below,
                // returning null. The current player is left untouched, though it may already have
                // been released above.
                if (mPlayerNativePtr != 0) {
                    //CreatePlayer based on playerType.
                    if (playerType == PLAYER_TYPES.UMC_PLAYER_TELVINEX.ordinal()) {
                        Log.i(TAG, "Creating a VO player");
                        mediaPlayer = new UCTelviNexPlayer(this, mPlayerNativePtr);
                    } else if (playerType == PLAYER_TYPES.UMC_PLAYER_EXOPLAYER.ordinal()) {
                        // When Helper.hasIwediaPlayer() is true, an EXOPLAYER request gets the
                        // shared IwediaPlayer.getInstance object instead of a new UCExoPlayer, and
                        // that call is not given this manager.
                        if(Helper.hasIwediaPlayer() == true ){
                            Log.i(TAG, "Creating a iWedia OTT player");
                            mediaPlayer = IwediaPlayer.getInstance(mPlayerNativePtr);
                        }else{
                            Log.i(TAG, "Creating a Exo player");
                            mediaPlayer = new UCExoPlayer(this, mPlayerNativePtr);
                        }
                    } else if(playerType == PLAYER_TYPES.UMC_PLAYER_TVSTACK.ordinal()){
                        Log.i(TAG, "Creating an UC player");
                        mediaPlayer = new UCTvStackPlayer(this, mPlayerNativePtr, mMainActivity);
                    } else if(playerType == PLAYER_TYPES.UMC_PLAYER_TVINPUT.ordinal()){
                        Log.i(TAG, "Creating an UCTvInput player");
                        mediaPlayer = new UCTVInputPlayer(this, mPlayerNativePtr);
                    } else {
                        // mediaPlayer is cleared, so later calls that check the current player,
                        // such as addListener or releasePlayerOnDeInit, see none. mPlayerType and
                        // isPlayerReleased keep their old values.
                        Log.e(TAG, "Unsupported player type: " + playerType);
                        mediaPlayer = null;
                        return null;
                    }

                    // The type is recorded only after a supported player is built, so the
                    // same-type check above compares against the last player actually created.
                    // Clearing the flag arms releasePlayer for this player.
                    mPlayerType = playerType;
                    isPlayerReleased = false;

                    // A map exists only if the previous main player was replaced without being
                    // released; releasing the main player sets it to null. Until this line,
                    // setHttpHeaders returns 1.
                    if(appHttpHeaders == null) {
                        appHttpHeaders = new HashMap<String,String> ();
                    }

                    Log.i(TAG, "setting up player");
                    // Setup runs before listeners are attached and before the player is handed to
                    // the session helper and DiagnosticsManager. If setup throws, the catch
                    // returns null, yet mediaPlayer already points at the new object and
                    // isPlayerReleased is false.
                    mediaPlayer.doPlayerSetup();
                    attachListeners(mediaPlayer);

                    if (!NativeHelper.isSdk()) {
                        Log.d(TAG, "non-sdk path...use seession service helper");
                        UCMediaSessionServiceHelper.getInstance().setMediaPlayer(mediaPlayer);
                    }

                    DiagnosticsManager.getInstance().setMediaPlayer(mediaPlayer);

                    return mediaPlayer;
                }
            }

            Log.e(TAG, "Invalid native player pointer");
        } catch (Exception e) {
            Log.d(TAG,"Exception instantiating player: ", e);
        }

        return null;
    }

    /**
     * Stores the header in the shared map, and a repeated key overwrites the earlier value. The
     * headers reach a player only when setDataSource runs, so they must be set after createPlayer
     * and before setDataSource. Returns 1 while there is no map, that is before the first
     * createPlayer or after the main player is released.
     */
    public synchronized int setHttpHeaders( BasePlayer mediaPlayer, String key, String value) {
        Log.d(TAG,"Setting httpHeaders...");

        if(appHttpHeaders != null) {
            appHttpHeaders.put(key, value);
            String debuMsgLog = "key " + key +" value " + value;
            Log.d(TAG, debuMsgLog);
            Log.d(TAG,"Done setting httpHeaders...");

            return 0;
        } else {
            Log.d(TAG, "appHttpHeaders is null. Cannot add (key,value)");
            return 1;
        }
    }

    /**
     * Values are kept in the manager rather than the player, so they survive player release and
     * replacement. getIntProperty and isOffline read them back, and the method returns 0 on every
     * path.
     */
    public int setIntProperty( BasePlayer mediaPlayer, String key, int value) {
        Log.d(TAG,"Setting int property...");
        umcIntProperties.put(key, value);
        String debuMsgLog = "key " + key +" value " + value;
        Log.d(TAG, debuMsgLog);
        Log.d(TAG,"Done setting int property...");
        return 0;

    }

    /**
     * Returns null for a key that was never set.
     */
    public Integer getIntProperty(String key) {
        return umcIntProperties.get(key);
    }

    /**
     * Only a NullPointerException becomes 1. Any other exception from doReplaceDataSource reaches
     * the caller through the throws clause.
     */
    public synchronized int replaceDataSource(BasePlayer mediaPlayer, String dataSource) throws Exception {
        Log.d(TAG,"replace data source...");
        try {
            mediaPlayer.doReplaceDataSource(dataSource);
        } catch (NullPointerException e) {
            Log.e(TAG, "Media player is null in replaceDataSource");
            return 1;
        }
        Log.d(TAG,"Done replacing data source...");

        return 0;
    }

    /**
     * Pending headers are pushed before the source, so they are in place when the source is set;
     * an empty map is skipped. As in replaceDataSource, only a NullPointerException is mapped to
     * 1, and other exceptions propagate.
     */
    public synchronized int setDataSource( BasePlayer mediaPlayer, String dataSource) throws Exception {
        Log.d(TAG,"Setting data source...");
        try {
            if(appHttpHeaders != null && !appHttpHeaders.isEmpty()) {
                mediaPlayer.doSetHttpHeaders(appHttpHeaders);
            }
            mediaPlayer.doSetDataSource(dataSource);
        } catch (NullPointerException e) {
            Log.e(TAG, "Media player is null in setDataSource");
            return 1;
        }
        Log.d(TAG,"Done setting data source...");

        return 0;
    }

    /**
     * Every exception from doInitPlayback is caught and returns 1, whatever its cause.
     */
    public synchronized int initPlayer(BasePlayer mediaPlayer) {
        int res = 0;

        try {
            mediaPlayer.doInitPlayback();
        } catch (Exception e) {
            Log.e(TAG, "Media player is null in initPlayer");
            return 1;
        }

        return res;
    }

    /**
     * Any exception is logged by its message and turned into 1. startPlayback below follows the
     * same pattern.
     */
    public int preload(BasePlayer mediaPlayer) {
        int res = 0;

        try {
            mediaPlayer.doPreload();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return 1;
        }

        return res;
    }
    public int startPlayback(BasePlayer mediaPlayer) {
        int res = 0;

        try {
            mediaPlayer.doStartPlaying();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return 1;
        }

        return res;
    }

    /**
     * Returns the counters string from the player, or the empty string if the call throws.
     */
    public String getPlatformCounters(BasePlayer mediaPlayer) {
        String countersStr = "";

        try {
            countersStr = mediaPlayer.doGetPlatformCounters();
        } catch (Exception e) {
            Log.e(TAG, "Media player is null in doGetPlatformCounters");
        }

        return countersStr;
    }


    /**
     * The long value is passed to the player unchanged. Any exception returns 1.
     */
    public int seekToPosition(BasePlayer mediaPlayer,long mSec) {
        try {
            mediaPlayer.doSeekToPosition(mSec);
        } catch (Exception e) {
            Log.e(TAG, "Media player is null in seekToPosition");
            return 1;
        }

        return 0;
    }

    /**
     * Only a NullPointerException is caught, and other exceptions reach the caller. A return of 0
     * can mean either a zero duration or a null player.
     */
    public long getDuration(BasePlayer mediaPlayer) {
        try {
            return mediaPlayer.doGetDuration();
        } catch (NullPointerException e) {
            Log.e(TAG, "Media player is null in getDuration");
            return 0;
        }
    }

    /**
     * Synchronized on this manager, like createPlayer and releasePlayer, so a stop issued through
     * it cannot interleave with creation or release of the main player.
     */
    public synchronized int stopPlayback( BasePlayer mediaPlayer) {

        try {
            mediaPlayer.doStopPlayback();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return 1;
        }

        return 0;
    }

    public synchronized int pausePlayback( BasePlayer mediaPlayer) {
        try {
            mediaPlayer.doPause();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return 1;
        }

        return 0;
    }

    /**
     * Failures are not logged. The caller sees only 1, and unmuteAudio behaves the same way.
     */
    public synchronized int muteAudio( BasePlayer mediaPlayer) {
        try {
            mediaPlayer.doMute();
        } catch (Exception e) {
            return 1;
        }

        return 0;
    }

    public synchronized int unmuteAudio( BasePlayer mediaPlayer) {
        try {
            mediaPlayer.doUnmute();
        } catch (Exception e) {
            return 1;
        }

        return 0;
    }

    /**
     * Builds a comma-separated list of the map's keys. It returns "" for a null map, and if an
     * entry throws partway through the loop, it returns the part built so far.
     */
    public synchronized String getAudioTracks( BasePlayer mediaPlayer) {
        String tracks;
        StringBuilder sb = new StringBuilder(64);

        try {
            Map<String, Pair<Integer, Integer>> track = mediaPlayer.doGetAudioTracks();

            if(track == null) {
                return sb.toString();
            }

            for(String trackStr : track.keySet()) {
                int trackType = track.get(trackStr).first;
                // tracks of type 0 are listed first
                boolean bIsPrimary = (trackType == 0);
                String comma = "";
                if(sb.length() > 0 ) {
                    comma = ",";
                }

                // Each type-0 name is inserted at the front, so type-0 names come out in reverse
                // iteration order. Example: en(0), fr(1), de(0) in that order gives "en", then
                // "en,fr", then "de,en,fr".
                if (bIsPrimary) {
                    sb.insert(0, trackStr+comma);
                } else{
                    sb.append(comma);
                    sb.append(trackStr);
                }
            }
            tracks = sb.toString();
            Log.v(TAG, "getAudioTracks tracks: " + tracks);
            return tracks;
        } catch (Exception e) {
            Log.e(TAG, "Getting Audio Tracks exception: " + e.getMessage());
        }
        tracks = sb.toString();
        return tracks;
    }

    /**
     * Returns "" if doGetCurrentTrack throws, otherwise whatever it returns.
     */
    public synchronized String getCurrentAudioTrack( BasePlayer mediaPlayer) {
        String language = "";

        try {
            // 1 selects the audio track
            language = mediaPlayer.doGetCurrentTrack(1);
            Log.v(TAG, "getCurrentAudioTrack Language: " + language);
        } catch (Exception e) {
            Log.e(TAG, "Media player is null in getCurrentAudioTrack");
            return language;
        }

        return language;
    }

    /**
     * Passes back whatever doSetAudioTrack returns, or "" when the call throws.
     */
    public synchronized String setAudioTrack(BasePlayer mediaPlayer, String language) {
        try {
            Log.v(TAG, "setAudioTrack language: " + language);
            return mediaPlayer.doSetAudioTrack(language);
        } catch (Exception e) {
            Log.e(TAG, "Media player is null in setAudioTrack");
            return "";
        }
    }

    /**
     * Returns 0 once doSetCC completes and 1 if it throws. setVideoSizeStretch follows the same
     * pattern.
     */
    public synchronized int setCC( BasePlayer mediaPlayer, boolean enabled ) {
        try {
            Log.v(TAG, "setCC called enable=" + enabled);
            mediaPlayer.doSetCC(enabled);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "setCC, exception happens: " + e.getMessage());
            return 1;
        }
    }

    /**
     * drmCbType indexes C.EUMCPlayerDrmCbType.values(), so it must be the ordinal of one of its
     * constants. An out-of-range value throws ArrayIndexOutOfBoundsException, which is caught and
     * returns 1.
     */
    public int setDrmResponse(BasePlayer mediaPlayer, String drmReason,  int drmCbType) {
        try {
            mediaPlayer.doSetDrmResponse(drmReason, C.EUMCPlayerDrmCbType.values()[drmCbType]);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "setDrmResponse, exception happens: " + e.getMessage());
            return 1;
        }
    }

    /**
     * A return of false means either captions are disabled or the call threw.
     */
    public boolean getCC(BasePlayer mediaPlayer) {
        try {
            boolean enabled = mediaPlayer.IsCloseCaptionEnabled();
            Log.v(TAG, "getCC called: " + enabled);
            return enabled;
        } catch (Exception e) {
            Log.e(TAG, "Media player is null in setSubtitleTrack");
            return false;
        }
    }

    public synchronized int setVideoSizeStretch( BasePlayer mediaPlayer, boolean enabled ) {
        try {
            Log.v(TAG, "setVideoSizeStretch called enable=" + enabled);
            mediaPlayer.doSetVideoSizeStretch(enabled);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "setVideoSizeStretch, exception happens: " + e.getMessage());
            return 1;
        }
    }

    public int resetPlayer( BasePlayer mediaPlayer) {
        try {
            mediaPlayer.doReset();
        } catch (Exception e) {
            return 1;
        }

        return 0;
    }

    /**
     * Only the first call after createPlayer() does any work. Later calls return 0 until a new
     * player is created. The flag is set in finally, so a failed release still counts as released.
     * A Pip player leaves the flag alone: it is released once, by its own released state.
     */
    public int releasePlayer(BasePlayer mediaPlayer) {
        int res = 0;
        synchronized (this) {
            // If releasePlayer is called multiple times; the flag is the main player's, not a Pip's.
            if (isPlayerReleased && !(mediaPlayer instanceof IPip))
                return 0;

            // doPreReleaseTasks runs even for a player already marked released; only doRelease and
            // setReleased are guarded by isReleased.
            try {
                Log.d(TAG, "releasePlayer");

                // Do pre-release tasks.
                mediaPlayer.doPreReleaseTasks();

                // Free player.
                if(!mediaPlayer.isReleased()) {
                    // setReleased runs only after doRelease returns. If doRelease throws, the
                    // player stays unmarked and a Pip stays in pipList.
                    mediaPlayer.doRelease();
                    mediaPlayer.setReleased();
                    if (mediaPlayer instanceof IPip) {
                        pipList.remove(mediaPlayer);
                    }
                }

                // Only the main player's release drops the header map, and the next createPlayer
                // makes an empty one.
                if(appHttpHeaders != null && !(mediaPlayer instanceof IPip)) {
                    appHttpHeaders.clear();
                    appHttpHeaders = null;
                }

            } catch (Exception e) {
                res = 1;
            } finally {
                isPlayerReleased |= !(mediaPlayer instanceof IPip);
            }

            DiagnosticsManager.getInstance().unsetMediaPlayer(this.mediaPlayer);
        }
        return res;
    }

    /**
     * Returns 0 when doGetCurrentPosition throws. getCurrentBandwidth below does the same with its
     * own value.
     */
    public long getPosition(BasePlayer mediaPlayer) {
        long position = 0;

        try {
            position = mediaPlayer.doGetCurrentPosition();
        } catch (Exception e) {
            Log.e(TAG, "Media player is null in getPosition");
            return position;
        }

        return position;
    }

    public synchronized long getCurrentBandwidth(BasePlayer mediaPlayer) {
        long bandwidth = 0;

        try {
            bandwidth = mediaPlayer.doGetCurrentBandwidth();
        } catch (Exception e) {
            Log.e(TAG, "Media player is null in getCurrentBandwidth");
            return bandwidth;
        }

        return bandwidth;
    }

    /**
     * Returns 0 once the state is passed on and 1 if the player throws.
     */
    public synchronized int setSubtitleState( BasePlayer mediaPlayer,boolean enabled) {
        try {
            Log.v(TAG, "setSubtitleState called enable=" + enabled);
            mediaPlayer.doSetSubtitleState(enabled);
            return 0;
        } catch(Exception e) {
            Log.e(TAG,"setSubtitleState, exception happens: " + e.getMessage());
            return 1;
        }
    }

    public synchronized String setSubtitleTrack( BasePlayer mediaPlayer, String language) {
        try {
            Log.v(TAG, "setSubtitleTrack language: " + language);
            return mediaPlayer.doSetSubtitleTrack(language);
        } catch(Exception e) {
            Log.e(TAG,"Set Subtitle Track Exception: " + e.getMessage());
            return "";
        }
    }

    /**
     * Sorts entries ascending by the first value of each pair and copies them into a
     * LinkedHashMap, whose iteration keeps that order. Collections.sort is stable, so ties keep
     * the input's iteration order. Example: a(2), b(0), c(1) becomes b, c, a. A null map throws
     * NullPointerException when entrySet is called.
     */
    private static HashMap<String, Pair<Integer, Integer>> sortSubtitleTracks(HashMap<String, Pair<Integer, Integer>> unsortedMap) {
        List<Map.Entry<String, Pair<Integer, Integer>>> list = new LinkedList<>(unsortedMap.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, Pair<Integer, Integer>>>() {
            @Override
            public int compare(Map.Entry<String, Pair<Integer, Integer>> o1, Map.Entry<String, Pair<Integer, Integer>> o2) {
                return (o1.getValue().first).compareTo(o2.getValue().first);
            }
        });
        HashMap<String, Pair<Integer, Integer>> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<String, Pair<Integer, Integer>> entry : list){
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    /**
     * The cast requires doGetSubtitleTracks to return a HashMap or a subclass. Any other map type
     * throws ClassCastException, which the catch turns into the text built so far, here "".
     */
    public synchronized String getSubtitles( BasePlayer mediaPlayer) {
        String tracks;
        StringBuilder sb = new StringBuilder(64);

        try {
            HashMap<String, Pair<Integer, Integer>> originalSubtitles =
                    (HashMap<String, Pair<Integer, Integer>>) mediaPlayer.doGetSubtitleTracks();
            Map<String, Pair<Integer, Integer>> sortedSubtitles = sortSubtitleTracks(originalSubtitles);

            if(sortedSubtitles == null) {
                return sb.toString() ;
            }

            for(String trackStr : sortedSubtitles.keySet()) {
                // Inserting at position 0 of an empty builder is the same as appending, so the
                // first name gets no comma. Sorted keys b, c, a give "b,c,a".
                if (sb.length() == 0 ) {
                    sb.insert(0, trackStr);
                } else{
                    sb.append(",");
                    sb.append(trackStr);
                }
            }

            tracks = sb.toString();

            Log.d(TAG, "getSubtitles: tracks: " + tracks);
        } catch (Exception e) {
            Log.e(TAG, "Getting Subtitle Tracks exception: " + e.getMessage());
        }

        return sb.toString();
    }

    /**
     * Returns "" if the player throws, otherwise the language it reports.
     */
    public synchronized String getCurrentSubtitleTrack( BasePlayer mediaPlayer) {
        try {
            // 2 selects the subtitle track
            String language = mediaPlayer.doGetCurrentTrack(2);
            Log.v(TAG, "doGetCurrent subtitle Language: " + language);
            return language;
        } catch (Exception e) {
            Log.e(TAG, "Media player is null in getCurrentSubtitleTrack");
            return "";
        }

    }

    /**
     * Each subtitle style setter from here to setSubtitleWindowBackgroundOpacity passes its value
     * to the player unchanged, with no range check here. It logs any exception and returns 1,
     * otherwise 0.
     */
    public int resetSubtitleParameter( BasePlayer mediaPlayer) {
        try {
            mediaPlayer.doResetSubtitleParameter();
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doResetSubtitleParameter: " + e);
            return 1;
        }
    }

    public int setSubtitleFontBackgroundColor( BasePlayer mediaPlayer, int color) {
        try {
            mediaPlayer.doSetSubtitleFontBackgroundColor(color);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontBackgroundColor: " + e);
            return 1;
        }
    }

    public int setSubtitleFontBackgroundOpacity( BasePlayer mediaPlayer,  int opacity) {
        try {
            mediaPlayer.doSetSubtitleFontBackgroundOpacity(opacity);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontBackgroundOpacity: " + e);
            return 1;
        }
    }

    public int setSubtitleFontBold( BasePlayer mediaPlayer,  boolean enable) {
        try {
            mediaPlayer.doSetSubtitleFontBold(enable);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontBold: " + e);
            return 1;
        }
    }

    public int setSubtitleFontColor( BasePlayer mediaPlayer, int color) {
        try {
            mediaPlayer.doSetSubtitleFontColor(color);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontColor: " + e);
            return 1;
        }
    }

    public int setSubtitleFontEdgeColor( BasePlayer mediaPlayer,  int color) {
        try {
            mediaPlayer.doSetSubtitleFontEdgeColor(color);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontEdgeColor: " + e);
            return 1;
        }
    }

    public int setSubtitleFontEdgeOpacity( BasePlayer mediaPlayer,  int opacity) {
        try {
            mediaPlayer.doSetSubtitleFontEdgeOpacity(opacity);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontEdgeOpacity: " + e);
            return 1;
        }
    }

    public int setSubtitleFontEdgeType( BasePlayer mediaPlayer,  int type) {
        try {
            mediaPlayer.doSetSubtitleFontEdgeType(type);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontEdgeType: " + e);
            return 1;
        }
    }

    public int setSubtitleFontItalic( BasePlayer mediaPlayer,  boolean italic) {
        try {
            mediaPlayer.doSetSubtitleFontItalic(italic);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontItalic: " + e);
            return 1;
        }
    }

    public int setSubtitleFontName( BasePlayer mediaPlayer,  String name) {
        try {
            mediaPlayer.doSetSubtitleFontName(name);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontName: " + e);
            return 1;
        }
    }

    public int setSubtitleFontOpacity( BasePlayer mediaPlayer,  int opacity) {
        try {
            mediaPlayer.doSetSubtitleFontOpacity(opacity);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontOpacity: " + e);
            return 1;
        }
    }

    public int setSubtitleFontSizeScale( BasePlayer mediaPlayer,  int scale) {
        try {
            mediaPlayer.doSetSubtitleFontSizeScale(scale);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontSizeScale: " + e);
            return 1;
        }
    }

    public int setSubtitleFontUnderline( BasePlayer mediaPlayer,  boolean underline) {
        try {
            mediaPlayer.doSetSubtitleFontUnderline(underline);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleFontUnderline: " + e);
            return 1;
        }
    }

    public int setSubtitleWindowBackgroundColor( BasePlayer mediaPlayer,  int color) {
        try {
            mediaPlayer.doSetSubtitleWindowBackgroundColor(color);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleWindowBackgroundColor: " + e);
            return 1;
        }
    }

    public int setSubtitleWindowBackgroundOpacity( BasePlayer mediaPlayer,  int opacity) {
        try {
            mediaPlayer.doSetSubtitleWindowBackgroundOpacity(opacity);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetSubtitleWindowBackgroundOpacity: " + e);
            return 1;
        }
    }

    /**
     * The state is set through the player, not stored in the manager. The three helpers below only
     * choose the PlayerState constant.
     */
    public int setPlayerState( BasePlayer mediaPlayer, BasePlayer.PlayerState state) {
        try {
            mediaPlayer.doSetPlayerState(state);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in doSetPlayerState: " + e);
            return 1;
        }
    }

    public int setStatePlaying(BasePlayer mediaPlayer) {
        return setPlayerState(mediaPlayer, BasePlayer.PlayerState.PLAYING);
    }

    public int setStateStopped(BasePlayer mediaPlayer) {
        return setPlayerState(mediaPlayer, BasePlayer.PlayerState.STOPPED);
    }

    public int setStatePaused(BasePlayer mediaPlayer) {
        return setPlayerState(mediaPlayer, BasePlayer.PlayerState.PAUSED);
    }

    /**
     * Returns 0 once the flag is passed on and 1 if the player throws.
     */
    public int setHDMIBlocked( BasePlayer mediaPlayer,  boolean enable) {
        try {
            Log.d(TAG, "setHDMIBlocked: enable =  " + enable);
            mediaPlayer.doSetHDMIBlocked(enable);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in setHDMIBlocked: " + e);
            return 1;
        }
    }

    /**
     * Forwards the completion to the player and maps an exception to 1.
     */
    public int seekCompleted(BasePlayer mediaPlayer) {
        try {
            Log.d(TAG, "seekCompleted");
            mediaPlayer.doSeekCompleted();
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in seekCompleted: " + e);
            return 1;
        }
    }

    /**
     * Width and height are passed through unchanged, and an exception returns 1.
     */
    public int setSourceVideoResolution(BasePlayer mediaPlayer, int sourceWidth, int sourceHeight) {
        try {
            Log.d(TAG, "setSourceVideoResolution");
            mediaPlayer.doSetSourceVideoResolution(sourceWidth, sourceHeight);
            return 0;
        } catch(Exception e) {
            Log.e(TAG, "Exception thrown in setSourceVideoResolution: " + e);
            return 1;
        }
    }
    /**
     * Requires UMC_PROPERTY_PLAYER_MODE to have been set through setIntProperty, because intValue
     * is called on the stored Integer. Returns true only when the stored value equals 12.
     */
    public boolean isOffline() {
        return getIntProperty("UMC_PROPERTY_PLAYER_MODE").intValue() == 12;
    }
}
