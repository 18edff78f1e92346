// Stand-in for the native engine (libericssonnative), PlayerManager's natives: a Robolectric shadow.
package com.ericsson.MediaFirstUC.player;

import android.util.Log;

import com.ericsson.MediaFirstUC.core.C;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/**
 * The Java players' callbacks reach the engine's player of their native pointer (EnginePlayer);
 * each is shown in the log (tag "Engine"). A surface goes up as platform data, a download error
 * as an error. The web transport calls go to the engine's last opened player; the engine takes
 * one Pip player.
 */
@Implements(PlayerManager.class)
public class ShadowPlayerManager {

    private static final String TAG = "Engine";

    private static EnginePlayer.Listener listener(long pointer) {
        EnginePlayer player = EnginePlayer.of(pointer);
        return player == null ? null : player.listener();
    }

    private static String name(int type) {
        return type >= 0 && type < C.EUMCPlayerCbType.values().length ? C.EUMCPlayerCbType.values()[type].name() : Integer.toString(type);
    }

    @Implementation
    protected void playerCallback(long mPlayerNativePtr, int type, String extra, Object obj) {
        Log.i(TAG, "playerCallback(" + mPlayerNativePtr + ", " + name(type) + ", " + extra + ", " + obj + ")");
        EnginePlayer.Listener listener = listener(mPlayerNativePtr);
        if (listener != null) {
            listener.onPlayerCallback(type, extra, obj);
        }
    }

    @Implementation
    protected void playerCallbackRaw(long mPlayerNativePtr, int type, String extra, byte[] obj) {
        playerCallback(mPlayerNativePtr, type, extra, obj);
    }

    @Implementation
    protected void pushSurface(long mNativePlayerPtr, int type, String extra, Object surface) {
        playerCallback(mNativePlayerPtr, type, extra, surface);
    }

    @Implementation
    protected void playerErrorCallback(long mPlayerNativePtr, int type, String errMsg, String extra) {
        Log.i(TAG, "playerErrorCallback(" + mPlayerNativePtr + ", " + type + ", " + errMsg + ")");
        EnginePlayer.Listener listener = listener(mPlayerNativePtr);
        if (listener != null) {
            listener.onPlayerError(type, errMsg, extra);
        }
    }

    @Implementation
    protected void playerDownloadErrorCallback(long mPlayerNativePtr, int type) {
        playerErrorCallback(mPlayerNativePtr, type, "download error", null);
    }

    @Implementation
    protected void playerDrmCallback(long mPlayerNativePtr, int type, byte[] data, int size) {
        Log.i(TAG, "playerDrmCallback(" + mPlayerNativePtr + ", " + C.EUMCPlayerDrmCbType.values()[type] + ", " + size + " bytes)");
        EnginePlayer player = EnginePlayer.of(mPlayerNativePtr);
        if (player != null) {
            player.requestLicence(type, data);
        }
    }

    @Implementation
    protected int getMaximumPipCount() {
        return 1;
    }

    @Implementation
    protected void webPlay() {
        Log.i(TAG, "webPlay()");
        EnginePlayer player = EnginePlayer.current();
        if (player != null) {
            player.play();
        }
    }

    @Implementation
    protected void webPause() {
        Log.i(TAG, "webPause()");
        EnginePlayer player = EnginePlayer.current();
        if (player != null) {
            player.pause();
        }
    }

    /** Moves the last opened player by offset seconds from where it is. */
    @Implementation
    protected void webSeek(long offset) {
        Log.i(TAG, "webSeek(" + offset + ")");
        EnginePlayer player = EnginePlayer.current();
        if (player != null) {
            player.seekTo(PlayerManager.getInstance().getPosition(player.player()) + offset * 1000);
        }
    }

    @Implementation
    protected void webTune(String source) {
        Log.i(TAG, "webTune(" + source + ")");
    }

    /** The engine's start in a new process: no players, no PlayerManager yet. */
    public static void clearPlayers() {
        EnginePlayer.clear();
        try {
            Field instance = PlayerManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
