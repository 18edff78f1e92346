package com.ericsson.MediaFirstUC.player;

import android.util.Log;
import android.view.SurfaceHolder;

import static com.ericsson.MediaFirstUC.core.C.EUMCPlayerCbType.UMC_PLAYER_CB_PLATFORM_DATA;

/**
 * The SDK build's event handler: the player's video surface view is drawn by native code, so it
 * is handed to native again each time its surface is created.
 */
class UCExoSDKEventHandler extends UCExoEventHandler {

    public UCExoSDKEventHandler(UCExoPlayer p) {
        super(p);
    }
    private static final String TAG = "UCExoSDKEventHandler";

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        super.surfaceCreated(surfaceHolder);
        Log.d(TAG, "surfaceCreated: pushing the surface view to native");
        // This runs on every surfaceCreated, not only the first, so native is given the view again
        // each time its surface is re-created.
        playerWrapper.postPushSurface(
                playerWrapper.getNativePlayer(),
                UMC_PLAYER_CB_PLATFORM_DATA.ordinal(),
                BasePlayer.SURFACE_CREATED,
                playerWrapper.getSurfaceView());
    }
}
