// Stand-in for the native engine (libericssonnative), PlayerLayoutManager's natives: a Robolectric shadow.
package com.ericsson.MediaFirstUC.playerLayout;

import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/**
 * The engine takes the surfaces the players' layouts make for it and shows each in its log (tag
 * "Engine").
 */
@Implements(PlayerLayoutManager.class)
public class ShadowPlayerLayoutManager {

    @Implementation
    protected void createNativeSurface(int surfaceIndex, int playerLayer, Surface surface, int width, int height, int format) {
        Log.i("Engine", "createNativeSurface(" + surfaceIndex + ", " + playerLayer + ", " + surface + ", " + width + ", " + height + ")");
    }

    @Implementation
    protected void destroyNativeSurface(int playerId, int playerLayer) {
        Log.i("Engine", "destroyNativeSurface(" + playerId + ", " + playerLayer + ")");
    }

    /** A new process has no layout manager yet: the first one made is of the process's kind (SDK or not). */
    public static void clearInstance() {
        try {
            Field instance = PlayerLayoutManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
