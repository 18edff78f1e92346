// Stand-in for the native media engine (libericssonnative): its managers, the player each one drives and the thread its callbacks come from.
package com.cytetor.android.imc;

import static com.cytetor.android.imc.ImcConstants.*;

import android.os.Handler;
import android.os.Looper;

import com.ericsson.MediaFirstUC.core.C.EUMCPlayerCbType;
import com.ericsson.MediaFirstUC.player.BasePlayer;
import com.ericsson.MediaFirstUC.player.EnginePlayer;
import com.ericsson.MediaFirstUC.player.PlayerManager;
import com.ericsson.MediaFirstUC.player.UMCBookmark;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * One engine manager, by the handle CreateUMCManager gave out: the values set on it and the state
 * of its player. The shadows of ImcManager and ImcManagerToUMC answer from here. On a media it
 * opens the Java player of the type IMC_PROPERTY_PLAYER names through PlayerManager (EnginePlayer,
 * its native pointer being this handle), on the media's address, the configured CDN URL (none is
 * error 109), with the int properties set here and UMC_PROPERTY_PLAYER_MODE, the mode. Transport
 * calls go to that player; its callbacks come back as the engine's callbacks and states, and the
 * queries are answered by it. A licence request of the player goes to the configured request URL.
 * Bookmarks are kept in UMCBookmark. Callbacks go to the owning ImcManager's entry points
 * (onAppCallbackIMC, onAppErrorCallbackIMC) from the engine's own thread (EnginePlayer.run), in
 * the order they were made; the player is opened and driven on that thread too. A manager in
 * download mode downloads the media into the folder the app gives it instead, a segment per second
 * of the device's clock (the main looper's): it writes no media there, only a playlist once it has
 * every segment, which offline play opens.
 */
final class ImcEngine implements EnginePlayer.Listener {

    // Callback ids: the ordinals of ImcManager.EUMCCbType.
    private static final int CB_INIT_COMPLETE = 1;
    private static final int CB_PLAY_READY = 2;
    private static final int CB_STATE_CHANGED = 3;
    private static final int CB_VIDEO_BITRATE_CHANGED = 4;
    private static final int CB_AUDIO_BITRATE_CHANGED = 5;
    private static final int CB_MEDIA_TYPE_CHANGED = 6;
    private static final int CB_PLATFORM_DATA = 10;
    private static final int CB_SEEK_DONE = 11;
    private static final int CB_PROGRAM_CHANGED = 13;
    private static final int CB_DOWNLOAD_STATUS = 22;
    private static final int CB_PRELOAD_COMPLETE = 23;
    // What a CB_DOWNLOAD_STATUS tells, in its string: the ordinals of ImcManager.EUMCDownloadStatus.
    private static final String SEGMENTS_DOWNLOADED = "1";
    private static final String SEGMENTS_EXPECTED = "2";
    private static final String MEDIA_SIZE = "3";

    // A download: its segments, the bytes of each (150 s at 2000 kbps), the time of the device's
    // clock each takes, and the playlist the engine leaves in the download's folder once it holds
    // them, which offline play opens.
    private static final int SEGMENTS = 4;
    private static final long SEGMENT_BYTES = 150L * 2000 * 1000 / 8;
    private static final long SEGMENT_MS = 1000;
    private static final String DOWNLOADED = "index.m3u8";

    private static final Map<Long, ImcEngine> managers = new HashMap<Long, ImcEngine>();
    private static long lastHandle;

    private final ImcManager imc;
    private final long handle;
    private final long conf;
    private final Map<String, Object> values = new HashMap<String, Object>();

    private String mediaUid; // the media the player holds, null while it holds none
    private volatile EnginePlayer player;
    private Object surface; // the player's surface last handed up
    private int bookmark; // where the media opens, taken when it is ready
    private int state = IMC_STATE_PLAY_NONE; // the last play state reported
    private boolean done; // IMC_STATE_DONE was reported for the last init or media
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable nextSegment = this::downloadSegment;
    private String downloadPath; // the folder of the media being downloaded, null while none
    private int segments; // the segments of it downloaded
    private boolean downloadPaused;

    private ImcEngine(ImcManager imc, long handle, long conf) {
        this.imc = imc;
        this.handle = handle;
        this.conf = conf;
    }

    static synchronized long create(ImcManager imc, long conf) {
        managers.put(++lastHandle, new ImcEngine(imc, lastHandle, conf));
        return lastHandle;
    }

    static synchronized ImcEngine of(long handle) {
        return managers.get(handle);
    }

    static synchronized void clear() {
        managers.clear();
    }

    static void setBookmark(String mediaUid, int position) {
        new UMCBookmark().writeBookmark(mediaUid, position);
    }

    static int getBookmark(String mediaUid) {
        return new UMCBookmark().readBookmark(mediaUid);
    }

    static void deleteAllBookmarks() {
        new UMCBookmark().deleteBookmarkStorage();
    }

    /** Keeps a value set on the manager (a property, token, setting); 0 as the natives answer. */
    synchronized int put(String key, Object value) {
        values.put(key, value);
        return IMC_STATUS_SUCCESS;
    }

    @SuppressWarnings("unchecked")
    synchronized <T> T get(String key, T unset) {
        return values.containsKey(key) ? (T) values.get(key) : unset;
    }

    synchronized int init() {
        done = false;
        callback(CB_INIT_COMPLETE, null, null);
        return IMC_STATUS_SUCCESS;
    }

    /**
     * Prepares the media in the engine's mode: downloads it into the folder the app passes in place
     * of the encryption type (11), plays what was downloaded there in full (12, else error 124) or
     * plays the stream.
     */
    synchronized int prepareMedia(int mode, String uid, String folder) {
        if (mode == UMC_MODE_DOWNLOAD) {
            return download(uid, folder);
        }
        if (mode == UMC_MODE_OFFLINE) {
            File playlist = new File(folder, DOWNLOADED);
            if (!playlist.isFile()) {
                EnginePlayer.run(() -> imc.onAppErrorCallbackIMC(IMC_STATUS_MEDIA_NOT_FOUND, "not downloaded: " + uid, ""));
                return IMC_STATUS_MEDIA_NOT_FOUND;
            }
            return prepare(mode, uid, playlist.toURI().toString());
        }
        return prepare(mode, uid, ShadowIMCConf.get(conf, "cdnUrl", null));
    }

    /** Starts the download: the segments expected, then one segment each SEGMENT_MS of the device's clock. */
    private int download(String uid, String folder) {
        if (uid == null || uid.trim().isEmpty()) {
            return IMC_STATUS_INVALID_MEDIA_UID;
        }
        mediaUid = uid;
        done = false;
        downloadPath = folder;
        segments = 0;
        downloadPaused = false;
        callback(CB_PLAY_READY, null, null);
        report(IMC_STATE_DOWNLOAD_STARTED);
        callback(CB_DOWNLOAD_STATUS, SEGMENTS_EXPECTED, SEGMENTS);
        clock.postDelayed(nextSegment, SEGMENT_MS);
        return IMC_STATUS_SUCCESS;
    }

    /** One more segment and the bytes so far; after the last, the mark in the folder, completed and done. */
    private synchronized void downloadSegment() {
        if (downloadPath == null || downloadPaused) {
            return;
        }
        segments++;
        callback(CB_DOWNLOAD_STATUS, SEGMENTS_DOWNLOADED, segments);
        callback(CB_DOWNLOAD_STATUS, MEDIA_SIZE, segments * SEGMENT_BYTES);
        if (segments < SEGMENTS) {
            clock.postDelayed(nextSegment, SEGMENT_MS);
            return;
        }
        try {
            Files.write(new File(downloadPath, DOWNLOADED).toPath(),
                    ("#EXTM3U\n#EXT-X-TARGETDURATION:150\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            EnginePlayer.run(() -> imc.onAppErrorCallbackIMC(IMC_STATUS_DOWNLOAD_FAILED, e.getMessage(), ""));
            return;
        }
        dropDownload(IMC_STATE_DOWNLOAD_COMPLETED);
    }

    synchronized boolean isDownloading() {
        return downloadPath != null;
    }

    synchronized int pauseDownload() {
        if (downloadPaused) {
            return IMC_STATUS_INVALID_STATE;
        }
        downloadPaused = true;
        clock.removeCallbacks(nextSegment);
        report(IMC_STATE_DOWNLOAD_PAUSED);
        return IMC_STATUS_SUCCESS;
    }

    synchronized int resumeDownload() {
        if (!downloadPaused) {
            return IMC_STATUS_INVALID_STATE;
        }
        downloadPaused = false;
        report(IMC_STATE_DOWNLOAD_RESUMED);
        clock.postDelayed(nextSegment, SEGMENT_MS);
        return IMC_STATUS_SUCCESS;
    }

    synchronized int cancelDownload() {
        return downloadPath == null ? IMC_STATUS_INVALID_STATE : dropDownload(IMC_STATE_DOWNLOAD_CANCELLED);
    }

    /** Drops the download, reports the download state given (none if 0), then done as reset does. */
    synchronized int dropDownload(int downloadState) {
        clock.removeCallbacks(nextSegment);
        downloadPath = null;
        if (downloadState != 0) {
            report(downloadState);
        }
        return reset();
    }

    /**
     * Opens the media at url (the configured CDN URL, or a download's playlist) in a new player, at
     * its bookmark while bookmarks are on; the player reports it ready.
     */
    private synchronized int prepare(int mode, String uid, final String url) {
        if (uid == null || uid.trim().isEmpty()) {
            return IMC_STATUS_INVALID_MEDIA_UID;
        }
        mediaUid = uid;
        done = false;
        state = IMC_STATE_PLAY_NONE;
        surface = null;
        bookmark = get(IMC_PROPERTY_BOOKMARK, false) ? getBookmark(uid) : 0;
        final int type = get(IMC_PROPERTY_PLAYER, PlayerManager.PLAYER_TYPES.UMC_PLAYER_EXOPLAYER.ordinal());
        final Map<String, Integer> properties = new HashMap<String, Integer>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getKey().contains("_PROPERTY_") && value.getValue() instanceof Integer) {
                properties.put(value.getKey(), (Integer) value.getValue());
            } else if (value.getKey().contains("_PROPERTY_") && value.getValue() instanceof Boolean) {
                properties.put(value.getKey(), (Boolean) value.getValue() ? 1 : 0);
            }
        }
        properties.put(com.ericsson.MediaFirstUC.core.C.UMC_PROPERTY_PLAYER_MODE, mode);
        final Boolean cc = get("cc", null);
        final Boolean subtitles = get("subtitleState", null);
        final EnginePlayer opened = new EnginePlayer(handle, ShadowIMCConf.get(conf, "reqUrl", null), this);
        player = opened;
        EnginePlayer.run(() -> {
            if (url == null || url.isEmpty()) {
                imc.onAppErrorCallbackIMC(IMC_STATUS_INVALID_URL, "no CDN URL for the media", null);
                return;
            }
            try {
                BasePlayer made = opened.open(type, url, properties);
                if (made == null) {
                    imc.onAppErrorCallbackIMC(IMC_STATUS_MEDIA_PLAYER_ERROR, "no player of type " + type, null);
                    return;
                }
                if (cc != null) {
                    PlayerManager.getInstance().setCC(made, cc);
                }
                if (subtitles != null) {
                    PlayerManager.getInstance().setSubtitleState(made, subtitles);
                }
            } catch (Exception e) {
                imc.onAppErrorCallbackIMC(IMC_STATUS_MEDIA_PLAYER_ERROR, "player failed: " + e.getMessage(), null);
            }
        });
        return IMC_STATUS_SUCCESS;
    }

    /** Fills the buffer without playing. */
    synchronized int preload() {
        return transport(p -> PlayerManager.getInstance().preload(p.player()));
    }

    synchronized int start() {
        return transport(EnginePlayer::play);
    }

    synchronized int pause() {
        return isPlaying() ? transport(EnginePlayer::pause) : IMC_STATUS_INVALID_STATE;
    }

    synchronized int resume() {
        return state == IMC_STATE_PLAY_PAUSED ? transport(EnginePlayer::play) : IMC_STATUS_INVALID_STATE;
    }

    synchronized int seek(final int toPosition) {
        return transport(p -> p.seekTo(toPosition));
    }

    /** Moves to the live edge, the end of the stream. */
    synchronized int liveNow() {
        return seek(getDuration());
    }

    /** Stops the player, then drops it as reset does. */
    synchronized int stop() {
        transport(EnginePlayer::stop);
        return reset();
    }

    /** Releases the player; the first stop or reset after an init or media reports done. */
    synchronized int reset() {
        final EnginePlayer released = player;
        mediaUid = null;
        player = null;
        EnginePlayer.run(() -> {
            synchronized (ImcEngine.this) {
                if (isPlaying()) {
                    report(IMC_STATE_PLAY_STOPPED);
                }
                state = IMC_STATE_PLAY_NONE;
            }
            if (released != null) {
                released.release();
            }
            synchronized (ImcEngine.this) {
                if (!done) {
                    done = true;
                    report(IMC_STATE_DONE);
                }
            }
        });
        return IMC_STATUS_SUCCESS;
    }

    int getDuration() {
        BasePlayer p = player();
        return p == null ? 0 : (int) Math.max(0, Math.min(Integer.MAX_VALUE, PlayerManager.getInstance().getDuration(p)));
    }

    int getPosition() {
        BasePlayer p = player();
        return p == null ? 0 : (int) PlayerManager.getInstance().getPosition(p);
    }

    String[] getAudioTracks() {
        BasePlayer p = player();
        return p == null ? null : tracks(PlayerManager.getInstance().getAudioTracks(p));
    }

    String[] getSubtitles() {
        BasePlayer p = player();
        return p == null ? null : tracks(PlayerManager.getInstance().getSubtitles(p));
    }

    String getAudio() {
        BasePlayer p = player();
        return p == null ? null : PlayerManager.getInstance().getCurrentAudioTrack(p);
    }

    String getSubtitle() {
        BasePlayer p = player();
        return p == null ? null : PlayerManager.getInstance().getCurrentSubtitleTrack(p);
    }

    void setAudio(String track) {
        withPlayer(p -> PlayerManager.getInstance().setAudioTrack(p, track));
    }

    void setSubtitle(String track) {
        withPlayer(p -> PlayerManager.getInstance().setSubtitleTrack(p, track));
    }

    /** Kept for the next player too. */
    int setCC(boolean enabled) {
        put("cc", enabled);
        withPlayer(p -> PlayerManager.getInstance().setCC(p, enabled));
        return IMC_STATUS_SUCCESS;
    }

    boolean getCC() {
        BasePlayer p = player();
        return p == null ? get("cc", false) : PlayerManager.getInstance().getCC(p);
    }

    int setSubtitleState(boolean enabled) {
        put("subtitleState", enabled);
        withPlayer(p -> PlayerManager.getInstance().setSubtitleState(p, enabled));
        return IMC_STATUS_SUCCESS;
    }

    /** Passes a setting to the player, when there is one. */
    void withPlayer(Consumer<BasePlayer> call) {
        BasePlayer p = player();
        if (p != null) {
            call.accept(p);
        }
    }

    synchronized ImcProgInfo getProgramInfo() {
        return mediaUid == null ? null : new ImcProgInfo("", mediaUid, "", "", getDuration());
    }

    /** The player's callbacks, as the engine's. */
    @Override
    public void onPlayerCallback(int type, String extra, Object obj) {
        switch (EUMCPlayerCbType.values()[type]) {
            case UMC_PLAYER_CB_BUFFERING_START:
                report(IMC_STATE_BUFFERING_STARTED);
                break;
            case UMC_PLAYER_CB_BUFFERING_END:
                report(IMC_STATE_BUFFERING_STOPPED);
                break;
            case UMC_PLAYER_CB_VIDEO_BITRATE_CHANGED:
                callback(CB_VIDEO_BITRATE_CHANGED, Integer.toString(Integer.parseInt((String) obj) / 1000), null);
                break;
            case UMC_PLAYER_CB_AUDIO_BITRATE_CHANGED:
                callback(CB_AUDIO_BITRATE_CHANGED, Integer.toString(Integer.parseInt((String) obj) / 1000), null);
                break;
            case UMC_PLAYER_CB_MEDIA_TYPE_CHANGED:
                callback(CB_MEDIA_TYPE_CHANGED, null, Integer.valueOf((String) obj));
                break;
            case UMC_PLAYER_CB_PLAY_READY:
                ready();
                break;
            case UMC_PLAYER_CB_PLAY_STARTED:
                played(IMC_STATE_PLAY_STARTED);
                break;
            case UMC_PLAYER_CB_PLAY_PAUSED:
                played(IMC_STATE_PLAY_PAUSED);
                break;
            case UMC_PLAYER_CB_PLAY_STOPPED:
                played(IMC_STATE_PLAY_STOPPED);
                break;
            case UMC_PLAYER_CB_PLAY_COMPLETE:
                played(IMC_STATE_PLAY_COMPLETED);
                break;
            case UMC_PLAYER_CB_SEEK_COMPLETE:
                callback(CB_SEEK_DONE, null, null);
                break;
            case UMC_PLAYER_CB_PLATFORM_DATA:
                surface(extra, obj);
                break;
            case UMC_PLAYER_CB_PROGRAM_CHANGED:
                callback(CB_PROGRAM_CHANGED, null, obj);
                break;
            case UMC_PLAYER_CB_PRELOAD_COMPLETE:
                callback(CB_PRELOAD_COMPLETE, null, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(final int code, final String message, final String extra) {
        EnginePlayer.run(() -> imc.onAppErrorCallbackIMC(code, message, extra));
    }

    /** Seeks to the bookmark first, then reports ready. */
    private synchronized void ready() {
        if (bookmark > 0) {
            seek(bookmark);
        }
        callback(CB_PLAY_READY, null, null);
    }

    /** A start after a pause is a resume; a stop is reported only while playing. */
    private synchronized void played(int playState) {
        if (playState == IMC_STATE_PLAY_STARTED && state == IMC_STATE_PLAY_PAUSED) {
            playState = IMC_STATE_PLAY_RESUMED;
        } else if (playState == IMC_STATE_PLAY_STOPPED && !isPlaying()) {
            return;
        }
        state = playState;
        report(playState);
    }

    /** Hands the app each new surface of the player to show. */
    private synchronized void surface(String id, Object view) {
        if (ImcManager.SURFACE_CREATED.equals(id) && view != null && view != surface) {
            surface = view;
            callback(CB_PLATFORM_DATA, id, view);
        }
    }

    private BasePlayer player() {
        EnginePlayer p = player;
        return p == null ? null : p.player();
    }

    private int transport(Consumer<EnginePlayer> call) {
        final EnginePlayer p = player;
        if (p == null) {
            return IMC_STATUS_INVALID_STATE;
        }
        EnginePlayer.run(() -> call.accept(p));
        return IMC_STATUS_SUCCESS;
    }

    private static String[] tracks(String joined) {
        return joined.isEmpty() ? new String[0] : joined.split(",");
    }

    private boolean isPlaying() {
        return state == IMC_STATE_PLAY_STARTED || state == IMC_STATE_PLAY_PAUSED || state == IMC_STATE_PLAY_RESUMED;
    }

    private void report(int playState) {
        callback(CB_STATE_CHANGED, null, playState);
    }

    private void callback(final int cb, final String cbString, final Object cbData) {
        EnginePlayer.run(() -> imc.onAppCallbackIMC(cb, cbString, cbData));
    }
}
