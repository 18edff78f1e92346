// Stand-in for the native media engine (libericssonnative): its managers, the player each one drives and the thread its callbacks come from.
package com.cytetor.android.imc;

import static com.cytetor.android.imc.ImcConstants.*;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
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
 * engine's own thread, in the order they were made. A manager in download mode downloads that
 * stream into the folder the app gives it instead, a segment per second of the device's clock (the
 * main looper's): it writes no media there, only a mark once it has every segment, which offline
 * play looks for.
 */
final class ImcEngine {

    // Callback ids: the ordinals of ImcManager.EUMCCbType.
    private static final int CB_INIT_COMPLETE = 1;
    private static final int CB_PLAY_READY = 2;
    private static final int CB_STATE_CHANGED = 3;
    private static final int CB_VIDEO_BITRATE_CHANGED = 4;
    private static final int CB_SEEK_DONE = 11;
    private static final int CB_DOWNLOAD_STATUS = 22;
    private static final int CB_PRELOAD_COMPLETE = 23;
    // What a CB_DOWNLOAD_STATUS tells, in its string: the ordinals of ImcManager.EUMCDownloadStatus.
    private static final String SEGMENTS_DOWNLOADED = "1";
    private static final String SEGMENTS_EXPECTED = "2";
    private static final String MEDIA_SIZE = "3";

    // The one stream the stand-in plays, in place of what its manifest would tell.
    private static final int DURATION_MS = 600000;
    private static final int BITRATE_KBPS = 2000;
    private static final String[] AUDIO_TRACKS = {"eng", "fra"};
    private static final String[] SUBTITLES = {"eng", "fra"};
    // Its download: the segments, the bytes of each at the bitrate, the time of the device's clock
    // each takes, and the file the engine leaves in the download's folder once it holds them all.
    private static final int SEGMENTS = 4;
    private static final long SEGMENT_BYTES = (long) DURATION_MS / SEGMENTS * BITRATE_KBPS / 8;
    private static final long SEGMENT_MS = 1000;
    private static final String DOWNLOADED = "downloaded";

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

    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable nextSegment = this::downloadSegment;
    private String downloadPath; // the folder of the media being downloaded, null while none
    private int segments; // the segments of it downloaded
    private boolean downloadPaused;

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

    /**
     * Prepares the media in the engine's mode: downloads it into the folder the app passes in place
     * of the encryption type (11), plays what was downloaded there in full (12, else error 124) or
     * plays the stream.
     */
    synchronized int prepareMedia(int mode, String uid, String folder) {
        if (mode == UMC_MODE_DOWNLOAD) {
            return download(uid, folder);
        }
        if (mode == UMC_MODE_OFFLINE && !new File(folder, DOWNLOADED).isFile()) {
            callbackThread.execute(() -> imc.onAppErrorCallbackIMC(IMC_STATUS_MEDIA_NOT_FOUND, "not downloaded: " + uid, ""));
            return IMC_STATUS_MEDIA_NOT_FOUND;
        }
        return prepare(uid);
    }

    /** Starts the download: the segments expected, then one segment each SEGMENT_MS of the device's clock. */
    private int download(String uid, String folder) {
        if (uid == null || uid.trim().isEmpty()) {
            return IMC_STATUS_INVALID_MEDIA_UID;
        }
        mediaUid = uid;
        audio = AUDIO_TRACKS[0];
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
            new File(downloadPath, DOWNLOADED).createNewFile();
        } catch (IOException e) {
            callbackThread.execute(() -> imc.onAppErrorCallbackIMC(IMC_STATUS_DOWNLOAD_FAILED, e.getMessage(), ""));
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
