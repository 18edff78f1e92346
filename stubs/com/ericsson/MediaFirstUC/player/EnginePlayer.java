// Stand-in for the native engine (libericssonnative), its player: it drives a Java player through PlayerManager.
package com.ericsson.MediaFirstUC.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ericsson.MediaFirstUC.core.C;
import com.ericsson.MediaFirstUC.core.Helper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One player of the engine, known to PlayerManager by its native pointer. It creates the Java
 * player of a type (or a Pip player) through PlayerManager, hands it the engine's int properties,
 * among them UMC_PROPERTY_IS_LIVE (0 unless given) and UMC_PROPERTY_PLAYER_MODE (play unless
 * given), and the media's URL, and passes the transport calls on, on the caller's thread (the engine's own thread is
 * run()). The player's callbacks come back
 * through PlayerManager's natives (ShadowPlayerManager) to the listener; a DRM request is posted to
 * the licence URL and the answer goes back through setDrmResponse. The player opened last takes
 * the web transport calls (webPlay, webPause, webSeek).
 */
public class EnginePlayer {

    /** What the engine hears from its Java player. */
    public interface Listener {
        void onPlayerCallback(int type, String extra, Object obj);

        void onPlayerError(int code, String message, String extra);
    }

    private static final String TAG = "Engine";
    private static final Map<Long, EnginePlayer> players = new HashMap<Long, EnginePlayer>();
    private static EnginePlayer current;
    private static final ThreadPoolExecutor engineThread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "Engine");
                thread.setDaemon(true);
                return thread;
            });

    private final long pointer;
    private final String licenceUrl;
    private final Listener listener;
    private BasePlayer player;

    public EnginePlayer(long pointer, String licenceUrl, Listener listener) {
        this.pointer = pointer;
        this.licenceUrl = licenceUrl;
        this.listener = listener;
    }

    /** Runs work on the engine's thread, one piece at a time, in order. */
    public static void run(Runnable work) {
        engineThread.execute(work);
    }

    /** Whether the engine's thread has no work (the host waits for it to settle). */
    public static boolean isIdle() {
        return engineThread.getActiveCount() == 0 && engineThread.getQueue().isEmpty();
    }

    static synchronized EnginePlayer of(long pointer) {
        return players.get(pointer);
    }

    static synchronized EnginePlayer current() {
        return current;
    }

    static synchronized void clear() {
        players.clear();
        current = null;
    }

    Listener listener() {
        return listener;
    }

    public BasePlayer player() {
        return player;
    }

    /**
     * Creates the player of type with the properties, gives it url and readies it; null when
     * PlayerManager makes no player of that type.
     */
    public BasePlayer open(int type, String url, Map<String, Integer> properties) throws Exception {
        PlayerManager manager = start();
        player = manager.createPlayer(pointer, type);
        return ready(manager, url, properties);
    }

    /** As open, for a Pip player at the place given. */
    public BasePlayer openPip(int type, int pipId, int x, int y, int width, int height, String url,
            Map<String, Integer> properties) throws Exception {
        PlayerManager manager = start();
        player = manager.createPipPlayer(pointer, type, pipId, x, y, width, height);
        return ready(manager, url, properties);
    }

    /** PlayerManager is given the main activity on the main thread (its media session is made there). */
    private PlayerManager start() throws Exception {
        PlayerManager manager = PlayerManager.getInstance();
        FutureTask<Void> initialize = new FutureTask<Void>(() -> manager.initialize(Helper.getMainActivity()), null);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initialize.run();
        } else {
            new Handler(Looper.getMainLooper()).post(initialize);
        }
        initialize.get();
        synchronized (EnginePlayer.class) {
            players.put(pointer, this);
            current = this;
        }
        return manager;
    }

    private BasePlayer ready(PlayerManager manager, String url, Map<String, Integer> properties) throws Exception {
        if (player == null) {
            return null;
        }
        Map<String, Integer> all = new HashMap<String, Integer>(properties);
        all.putIfAbsent(C.UMC_PROPERTY_IS_LIVE, 0);
        all.putIfAbsent(C.UMC_PROPERTY_PLAYER_MODE, C.UMC_MODE_PLAY);
        for (Map.Entry<String, Integer> property : all.entrySet()) {
            manager.setIntProperty(player, property.getKey(), property.getValue());
        }
        manager.setDataSource(player, url);
        manager.initPlayer(player);
        return player;
    }

    public int play() {
        return PlayerManager.getInstance().startPlayback(player);
    }

    public int pause() {
        return PlayerManager.getInstance().pausePlayback(player);
    }

    public int seekTo(long position) {
        return PlayerManager.getInstance().seekToPosition(player, position);
    }

    public int stop() {
        return PlayerManager.getInstance().stopPlayback(player);
    }

    /** Releases the player; its callbacks no longer reach the listener. */
    public int release() {
        synchronized (EnginePlayer.class) {
            players.remove(pointer);
            if (current == this) {
                current = null;
            }
        }
        BasePlayer released = player;
        player = null;
        return released == null ? 0 : PlayerManager.getInstance().releasePlayer(released);
    }

    /** Posts the player's licence request to the licence URL and hands the answer back. */
    void requestLicence(int type, byte[] request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(licenceUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request == null ? new byte[0] : request);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            PlayerManager.getInstance().setDrmResponse(player, new String(answer.toByteArray(), StandardCharsets.ISO_8859_1), type);
        } catch (Exception e) {
            Log.e(TAG, "licence request to " + licenceUrl + " failed: " + e);
        }
    }
}
