// Stand-in for the native media engine (libericssonnative): its managers, the player each one drives and the thread its callbacks come from.
package com.cytetor.android.imc;

import static com.cytetor.android.imc.ImcConstants.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One engine manager, by the handle CreateUMCManager gave out: the values set on it and the state
 * of its player. The shadows of ImcManager and ImcManagerToUMC answer from here. It plays no
 * media: the player holds one stream, described below, whose position moves only by seek and
 * liveNow. Callbacks go to the owning ImcManager's entry points (onAppCallbackIMC) from the
 * engine's own thread, in the order they were made.
 */
final class ImcEngine {

    // Callback ids: the ordinals of ImcManager.EUMCCbType.
    private static final int CB_INIT_COMPLETE = 1;
    private static final int CB_PLAY_READY = 2;
    private static final int CB_STATE_CHANGED = 3;
    private static final int CB_VIDEO_BITRATE_CHANGED = 4;
    private static final int CB_SEEK_DONE = 11;
    private static final int CB_PRELOAD_COMPLETE = 23;

    // The one stream the stand-in plays, in place of what its manifest would tell.
    private static final int DURATION_MS = 600000;
    private static final int BITRATE_KBPS = 2000;
    private static final String[] AUDIO_TRACKS = {"eng", "fra"};
    private static final String[] SUBTITLES = {"eng", "fra"};

    private static final Map<Long, ImcEngine> managers = new HashMap<Long, ImcEngine>();
    private static final Map<String, Integer> bookmarks = new HashMap<String, Integer>();
    private static long lastHandle;
    private static final ExecutorService callbackThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ImcEngine");
        thread.setDaemon(true);
        return thread;
    });

    private final ImcManager imc;
    private final Map<String, Object> values = new HashMap<String, Object>();

    private String mediaUid; // the media the player holds, null while it holds none
    private int state = IMC_STATE_PLAY_NONE; // the last play state reported
    private int position;
    private boolean done; // IMC_STATE_DONE was reported for the last init or media
    private String audio;
    private String subtitle;

    private ImcEngine(ImcManager imc) {
        this.imc = imc;
    }

    static synchronized long create(ImcManager imc) {
        managers.put(++lastHandle, new ImcEngine(imc));
        return lastHandle;
    }

    static synchronized ImcEngine of(long handle) {
        return managers.get(handle);
    }

    static synchronized void clear() {
        managers.clear();
        bookmarks.clear();
    }

    static synchronized void setBookmark(String mediaUid, int position) {
        bookmarks.put(mediaUid, position);
    }

    static synchronized int getBookmark(String mediaUid) {
        Integer position = bookmarks.get(mediaUid);
        return position == null ? 0 : position;
    }

    static synchronized void deleteAllBookmarks() {
        bookmarks.clear();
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

    /** Opens the media, at its bookmark while bookmarks are on, and reports it ready to play. */
    synchronized int prepare(String uid) {
        if (uid == null || uid.trim().isEmpty()) {
            return IMC_STATUS_INVALID_MEDIA_UID;
        }
        mediaUid = uid;
        done = false;
        state = IMC_STATE_PLAY_NONE;
        position = get(IMC_PROPERTY_BOOKMARK, false) ? getBookmark(uid) : 0;
        audio = AUDIO_TRACKS[0];
        subtitle = "";
        callback(CB_PLAY_READY, null, null);
        return IMC_STATUS_SUCCESS;
    }

    /** Fills the buffer without playing. */
    synchronized int preload() {
        if (mediaUid == null) {
            return IMC_STATUS_INVALID_STATE;
        }
        report(IMC_STATE_BUFFERING_STOPPED);
        callback(CB_PRELOAD_COMPLETE, null, null);
        return IMC_STATUS_SUCCESS;
    }

    synchronized int start() {
        if (mediaUid == null) {
            return IMC_STATUS_INVALID_STATE;
        }
        callback(CB_VIDEO_BITRATE_CHANGED, Integer.toString(BITRATE_KBPS), null);
        state = IMC_STATE_PLAY_STARTED;
        report(state);
        report(IMC_STATE_BUFFERING_STOPPED);
        return IMC_STATUS_SUCCESS;
    }

    synchronized int pause() {
        if (!isPlaying()) {
            return IMC_STATUS_INVALID_STATE;
        }
        state = IMC_STATE_PLAY_PAUSED;
        report(state);
        return IMC_STATUS_SUCCESS;
    }

    synchronized int resume() {
        if (state != IMC_STATE_PLAY_PAUSED) {
            return IMC_STATUS_INVALID_STATE;
        }
        state = IMC_STATE_PLAY_RESUMED;
        report(state);
        return IMC_STATUS_SUCCESS;
    }

    synchronized int seek(int toPosition) {
        if (mediaUid == null) {
            return IMC_STATUS_INVALID_STATE;
        }
        position = toPosition;
        callback(CB_SEEK_DONE, null, null);
        return IMC_STATUS_SUCCESS;
    }

    /** Moves to the live edge, the end of the stream. */
    synchronized int liveNow() {
        return seek(DURATION_MS);
    }

    synchronized int stop() {
        if (isPlaying()) {
            report(IMC_STATE_PLAY_STOPPED);
        }
        return reset();
    }

    /** Drops the media; the first stop or reset after an init or media reports done. */
    synchronized int reset() {
        mediaUid = null;
        state = IMC_STATE_PLAY_NONE;
        position = 0;
        if (!done) {
            done = true;
            report(IMC_STATE_DONE);
        }
        return IMC_STATUS_SUCCESS;
    }

    synchronized int getDuration() {
        return mediaUid == null ? 0 : DURATION_MS;
    }

    synchronized int getPosition() {
        return position;
    }

    synchronized String[] getAudioTracks() {
        return mediaUid == null ? null : AUDIO_TRACKS.clone();
    }

    synchronized String[] getSubtitles() {
        return mediaUid == null ? null : SUBTITLES.clone();
    }

    synchronized String getAudio() {
        return audio;
    }

    synchronized String getSubtitle() {
        return subtitle;
    }

    /** Selects a track of the stream; other names are ignored. */
    synchronized void setAudio(String track) {
        if (mediaUid != null && Arrays.asList(AUDIO_TRACKS).contains(track)) {
            audio = track;
        }
    }

    synchronized void setSubtitle(String track) {
        if (mediaUid != null && Arrays.asList(SUBTITLES).contains(track)) {
            subtitle = track;
        }
    }

    synchronized ImcProgInfo getProgramInfo() {
        return mediaUid == null ? null : new ImcProgInfo("", mediaUid, "", "", DURATION_MS);
    }

    private boolean isPlaying() {
        return state == IMC_STATE_PLAY_STARTED || state == IMC_STATE_PLAY_PAUSED || state == IMC_STATE_PLAY_RESUMED;
    }

    private void report(int playState) {
        callback(CB_STATE_CHANGED, null, playState);
    }

    private void callback(final int cb, final String cbString, final Object cbData) {
        callbackThread.execute(() -> imc.onAppCallbackIMC(cb, cbString, cbData));
    }
}
