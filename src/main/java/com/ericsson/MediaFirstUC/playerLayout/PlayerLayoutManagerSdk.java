/*
 * Replaces the base manager's layout flow when NativeHelper.isSdk() selects it. initLayout
 * prepares the shared view and hands the current handler the surfaceObject field with no layout.
 * deinitLayout asks the current handler to tear down, also with no layout.
 */
package com.ericsson.MediaFirstUC.playerLayout;

import android.util.Log;
import android.widget.RelativeLayout;

import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.views.AspectRatioSurfaceView;

public class PlayerLayoutManagerSdk extends PlayerLayoutManager {
    private static final String TAG = "PlayerLayoutManagerSDK";

    @Override
    public void initLayout() {
        Log.d(TAG, "initLayout called");
        synchronized (instanceLock) {

            // Runs on the main thread, so the handler lookup uses the player type current when it
            // runs. The view is sized but not added to any layout, and no callback is attached
            // here, so surfaceObject is passed as it stands.
            final Thread uiThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    synchronized (instanceLock) {
                        if (videoSurfaceView == null) {		// lazy initialization
                            videoSurfaceView = new AspectRatioSurfaceView(Helper.getMainActivity());
                        }

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        videoSurfaceView.setLayoutParams(params);

                        currentSurfaceCreator = surfaceCreatorMap.get(mCurrentPlayerType.ordinal());

                        // pass surface to the handler
                        currentSurfaceCreator.initLayout(null, surfaceObject);
                    }
                }
            };

            Helper.getMainActivity().runOnUiThread(uiThread);
        }
    }

    @Override
    public void deinitLayout() {
        Log.d(TAG, "deinitLayout called");
        // Nothing is detached; the handler always receives a null layout.
        synchronized (instanceLock) {

            if(currentSurfaceCreator != null) {
                currentSurfaceCreator.deinitLayout(null);
            }
        }
    }
}
