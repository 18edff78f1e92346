/*
 * Keeps one process-wide manager that maps player type ordinals to IPlayerLayoutHandler objects
 * and drives the chosen handler's layout setup and teardown inside the video frame view, with a
 * separate table of handlers keyed by id for picture-in-picture frames. Callers register handlers,
 * set the current player type, then call initLayout. For handlers that reuse a surface, initLayout
 * places a shared AspectRatioSurfaceView on the main thread, and the surface callback hands its
 * Surface to the handler once surfaceChanged fires. All shared fields are guarded by the static
 * instanceLock, which the SDK subclass also takes.
 */
package com.ericsson.MediaFirstUC.playerLayout;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.ericsson.MediaFirstUC.core.Assertions;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.core.ResourceGetter;
import com.ericsson.MediaFirstUC.player.PlayerManager;
import com.ericsson.MediaFirstUC.views.AspectRatioSurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * getInstance returns a PlayerLayoutManagerSdk when NativeHelper.isSdk() is true, so that
 * subclass's initLayout and deinitLayout replace the flow below.
 */
public class PlayerLayoutManager {

    private static final String TAG = "PlayerLayoutManager";

    private static PlayerLayoutManager instance;
    /**
     * Guards the instance, both handler maps, the current handler, the shared view, its callback
     * and surfaceObject; the blocks posted to the main thread take it too, so they wait until the
     * posting call releases it.
     */
    protected static final Object instanceLock = new Object();

    /**
     * Null until the first initLayout for a surface-reusing handler creates it on the main thread.
     */
    protected AspectRatioSurfaceView videoSurfaceView;
    /**
     * Handler looked up by the last initLayout; it stays null when no handler is registered for
     * the current type.
     */
    protected IPlayerLayoutHandler currentSurfaceCreator;
    private Map<Integer, IPlayerLayoutHandler> pipSurfaceCreatorMap = new HashMap<>();

    /**
     * Its ordinal is the key used to find the handler in surfaceCreatorMap.
     */
    protected PlayerManager.PLAYER_TYPES mCurrentPlayerType = PlayerManager.PLAYER_TYPES.UMC_PLAYER_UNKNOWN;

    /**
     * Filled by getPlayerID() but read by PLAYER_TYPES ordinal, so a handler is found only when
     * getPlayerID returns its type's ordinal; registering the same id again replaces the earlier
     * handler.
     */
    protected final Map<Integer, IPlayerLayoutHandler> surfaceCreatorMap = new HashMap<>();

    /**
     * Non-null exactly while this callback is attached to videoSurfaceView, so initLayout uses it
     * as an "already attached" flag.
     */
    private VideoSurfaceHolder surfaceCallback = null;

    /**
     * Set in surfaceChanged and cleared in surfaceDestroyed.
     */
    protected Surface surfaceObject = null;

    /**
     * Forwards the shared view's surface to whichever handler is current when the surface changes,
     * using the layout captured when the callback was attached.
     */
    class VideoSurfaceHolder implements SurfaceHolder.Callback {

        private RelativeLayout mLayout;

        VideoSurfaceHolder(RelativeLayout layout) {
            this.mLayout = layout;
        }

        public void surfaceCreated(final SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated: Layout");
        }


        /**
         * surfaceChanged can fire more than once, and each time the current handler's initLayout
         * runs again with the new Surface.
         */
        public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged: Layout");

            synchronized (instanceLock) {
                surfaceObject = holder.getSurface();

                if(currentSurfaceCreator != null) {
                    currentSurfaceCreator.initLayout(mLayout, surfaceObject);
                }
            }
        }

        public void surfaceDestroyed(final SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed: Layout");

            // Clearing under the lock lets initLayout see a missing surface and log an error
            // instead of passing a destroyed one.
            synchronized (instanceLock) {
                surfaceObject = null;
            }
        }
    }

    protected PlayerLayoutManager(){}

    /**
     * The subclass choice is made only on the first call; later calls return the same object.
     */
    public static PlayerLayoutManager getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                if (NativeHelper.isSdk()) {
                    instance = new PlayerLayoutManagerSdk();
                } else {
                    instance = new PlayerLayoutManager();
                }
            }
        }

        return instance;
    }

    /**
     * A null handler is logged and ignored rather than thrown.
     */
    public void registerLayoutHandler(IPlayerLayoutHandler playerLayoutHandler) {
        if (playerLayoutHandler == null) {
            Log.e(TAG, "Unable to register handler!");
            return;
        }

        synchronized (instanceLock) {
            surfaceCreatorMap.put(playerLayoutHandler.getPlayerID(), playerLayoutHandler);
        }
    }

    public SurfaceView getVideoSurfaceView() {
        synchronized (instanceLock){
            return videoSurfaceView;
        }
    }

    public boolean isRegisteredLayoutHandler(PlayerManager.PLAYER_TYPES playerType) {
        synchronized (instanceLock) {
        return (surfaceCreatorMap.get(playerType.ordinal()) != null);
        }
    }

    public PlayerManager.PLAYER_TYPES getCurrentPlayerType(){
        synchronized(instanceLock) {
            return mCurrentPlayerType;
        }
    }

    /**
     * Always returns true and only records the type; the layout changes on the next initLayout.
     */
    public boolean setCurrentPlayerType(PlayerManager.PLAYER_TYPES playerType){

        synchronized (instanceLock){
            Log.i(TAG, "playerID: "+playerType.ordinal());
            mCurrentPlayerType = playerType;
        }
        return true;
    }

    /**
     * Four cases: a non-reusing handler gets initLayout(layout, null) at once, and any attached
     * shared view is scheduled for removal; a reusing handler with no callback attached gets the
     * view attached and receives the Surface later in surfaceChanged; a reusing handler with a
     * callback but no surface only logs an error; otherwise it gets the existing surfaceObject.
     */
    public void initLayout() {
        synchronized (instanceLock) {
            currentSurfaceCreator = surfaceCreatorMap.get(mCurrentPlayerType.ordinal());

            if (currentSurfaceCreator != null) {
                try {
                    final RelativeLayout layout = (RelativeLayout) ResourceGetter.getInstance().getVideoFrameView();

                    if (!currentSurfaceCreator.shouldReuseSurface()) {

                        if( surfaceCallback != null) {
                            // The Thread object is only a Runnable here; runOnUiThread runs its
                            // run() on the main thread, at once if already there, where the nested
                            // synchronized is reentrant.
                            final Thread uiThread = new Thread() {
                                @Override
                                public void run() {
                                    synchronized (instanceLock) {
                                        if (videoSurfaceView.getParent() != null) {
                                            layout.removeView(videoSurfaceView);
                                        }

                                        videoSurfaceView.getHolder().removeCallback(surfaceCallback);
                                        // Clearing the flag makes the next reusing handler attach
                                        // the view again.
                                        surfaceCallback = null;
                                    }
                                }
                            };

                            Helper.getMainActivity().runOnUiThread(uiThread);
                        }

                    }

                    // The removal above may not have run yet, but this branch needs
                    // shouldReuseSurface, so a non-reusing handler always reaches the final else.
                    if (currentSurfaceCreator.shouldReuseSurface() && surfaceCallback == null) {

                        final Thread uiThread = new Thread() {
                            @Override
                            public void run() {
                                synchronized (instanceLock) {

                                    // Two initLayout calls can both post an attach before either
                                    // runs; the recheck makes the second one return.
                                    if (surfaceCallback != null) {
                                        Log.w(TAG, "surfaceCallback already attached, skipping attach");
                                        return;
                                    }

                                    if (videoSurfaceView == null) {		// lazy initialization
                                        videoSurfaceView = new AspectRatioSurfaceView(Helper.getMainActivity());
                                    }

                                    // WRAP_CONTENT and centring let AspectRatioSurfaceView's
                                    // onMeasure shrink the view to its aspect ratio.
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    videoSurfaceView.setLayoutParams(params);

                                    surfaceCallback = new VideoSurfaceHolder(layout);
                                    videoSurfaceView.getHolder().addCallback(surfaceCallback);

                                    // Adding the view starts surface creation; the handler is
                                    // initialised later from surfaceChanged, not here.
                                    layout.addView(videoSurfaceView);
                                }
                            }
                        };

                        Helper.getMainActivity().runOnUiThread(uiThread);

                    } else if(currentSurfaceCreator.shouldReuseSurface() && surfaceObject == null) {
                        Log.e(TAG, "Failed to init layout! Surface is null ");
                    } else {
                        // A non-reusing handler receives null and must create its own surface.
                        currentSurfaceCreator.initLayout(layout,
                                currentSurfaceCreator.shouldReuseSurface() ? surfaceObject : null);
                    }
                } catch(NullPointerException npe) {
                    // This catch also covers a NullPointerException thrown from the handler's own
                    // initLayout.
                    Log.i(TAG, "Failed to get VideoFrameView from ResourceGetter. e=" + npe.getMessage());
                }
            } else {
                Log.i(TAG, "currentSurfaceCreator is null, skipping initLayout");
            }
        }
    }

    /**
     * Only asks the current handler to tear down; the shared view, its callback and surfaceObject
     * are left as they are.
     */
    public void deinitLayout() {
        synchronized (instanceLock) {
            if (currentSurfaceCreator != null) {
                RelativeLayout layout = null;

                try {
                    layout = (RelativeLayout) ResourceGetter.getInstance().getVideoFrameView();
                } catch (NullPointerException npe) {
                    Log.i(TAG, "Failed to get VideoFrameView from ResourceGetter. e=" + npe.getMessage());
                }

                // The handler receives a null layout when the lookup above failed.
                currentSurfaceCreator.deinitLayout(layout);
            } else {
                Log.i(TAG, "currentSurfaceCreator is null, skipping deinitLayout");
            }
        }
    }

    /**
     * Example: if getMaximumPipCount returns 2 and two ids are registered, a third call throws
     * before anything is stored. The handler is stored before its initLayout runs and always
     * receives a null surface.
     */
    public void registerPipLayoutHandler(int playerId, IPlayerLayoutHandler playerLayoutHandler){
        if(playerLayoutHandler == null){
            throw new IllegalArgumentException("Unable to register Pip layout handler! PipLayoutHandler is null!");
        }

        synchronized (instanceLock) {

            if(pipSurfaceCreatorMap.size() >= PlayerManager.getInstance().getMaximumPipCount()) {
                throw new IllegalArgumentException("Unable to register Pip layout handler! Maximum pip player count reached!");
            }

            Assertions.assertTrue(pipSurfaceCreatorMap.get(playerId) == null,
                    "Unable to register new Pip Handler! Existing not deinitialized");

            pipSurfaceCreatorMap.put(playerId, playerLayoutHandler);

            final RelativeLayout layout = (RelativeLayout) ResourceGetter.getInstance().getPipFrameView();

            // Picture-in-picture handlers never get the shared main surface.
            Surface surfaceObject = null;

            playerLayoutHandler.initLayout(layout, surfaceObject);
        }
    }

    /**
     * An unknown id is logged and ignored; otherwise the handler is torn down in the pip frame
     * view and then removed.
     */
    public void unregisterPipLayoutHandler(int playerId) {
        synchronized (instanceLock) {
        if (pipSurfaceCreatorMap.get(playerId) == null) {
            Log.e(TAG, "Unable to unregister Pip layout handler! Invalid pip ID: " + playerId);
            return;
        }

        final RelativeLayout layout = (RelativeLayout) ResourceGetter.getInstance().getPipFrameView();
            pipSurfaceCreatorMap.get(playerId).deinitLayout(layout);

            pipSurfaceCreatorMap.remove(playerId);
        }
    }

    public native void createNativeSurface(int surfaceIndex, int playerLayer, Surface surface, int width, int height, int format);
    public native void destroyNativeSurface(int playerId, int playerLayer);
}
