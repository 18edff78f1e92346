// Stand-in for the native engine (libericssonnative), PlayerLayoutManager's natives: a Robolectric shadow.
package com.ericsson.MediaFirstUC.playerLayout;

import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Field;

/**
 * The engine takes the surfaces the players' layouts make for it and shows each in its log (tag
 * "Engine"). Each run starts without a layout manager, as a process does: the first one made takes
 * the kind (SDK or not) the run is of.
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

    @Resetter
    public static void clearInstance() throws ReflectiveOperationException {
        Field instance = PlayerLayoutManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
