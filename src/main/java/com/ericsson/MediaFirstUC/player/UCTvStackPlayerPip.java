/*
 * Runs the same native player in a picture-in-picture window instead of full screen. Construction
 * goes through the parent, whose UI-thread call to initializeSurfaceViews builds this player's own
 * surface view and black container; the shared caption overlay is not touched. The caller must set
 * the pip id and location before doPlayerSetup: setup registers a layout handler under pipId, and
 * that handler reads the stored margins and size when it first attaches the container. Starting
 * playback pushes no caption settings, and doRelease unregisters the handler before the parent
 * release.
 */
package com.ericsson.MediaFirstUC.player;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Surface;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.ericsson.MediaFirstUC.playerLayout.IPlayerLayoutHandler;
import com.ericsson.MediaFirstUC.views.AspectRatioSurfaceView;

import java.util.concurrent.CountDownLatch;

public class UCTvStackPlayerPip extends UCTvStackPlayer implements IPip
{
    private static final String TAG = "UCTvStackPlayerPip";
    /**
     * Black container placed by margins in the host layout; pipSurfaceView sits centered inside it
     * at the same size.
     */
    private RelativeLayout pipLayout;
    private AspectRatioSurfaceView pipSurfaceView;
    /**
     * Zero until setPipId is called; it keys the handler registration and the log lines.
     */
    private int pipId;
    /**
     * Non-null once registered, so each instance registers its handler at most once.
     */
    private IPlayerLayoutHandler layoutHandler;

    /**
     * Window position and size in pixels, stored by setLocation and read only when the container
     * is first attached.
     */
    private int leftWindowPosition;
    private int topWindowPosition;
    private int pipPlaceHolderWidth;
    private int pipPlaceHolderHeight;

    private class UCTvStackPipLayoutHandler implements IPlayerLayoutHandler
    {
        /**
         * videoSurface is not used; the pip surface reaches native code through the SURFACE_PIP
         * holder callback once Android creates and sizes it. The caller blocks on the latch until
         * the UI work is done.
         */
        public void initLayout(final RelativeLayout layout, @Nullable Surface videoSurface)
        {
            try {
                Log.i(TAG,"initLayout with pipId " +pipId);
                final CountDownLatch initLayoutLatch = new CountDownLatch(1);
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pipSurfaceView == null || pipLayout ==null) {
                            Log.e(TAG,"Pip surface is not initialized!");
                            initLayoutLatch.countDown();
                            return;
                        }

                        // Layout params are applied only while the container is detached, so a
                        // setLocation after attachment takes effect only after deinitLayout and a
                        // new initLayout.
                        if(pipLayout.getParent() == null) {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pipPlaceHolderWidth, pipPlaceHolderHeight);
                            layoutParams.leftMargin = leftWindowPosition;
                            layoutParams.topMargin = topWindowPosition;
                            pipLayout.setBackgroundColor(Color.BLACK);
                            pipLayout.setLayoutParams(layoutParams);

                            RelativeLayout.LayoutParams layoutParamsSurface = new RelativeLayout.LayoutParams(pipPlaceHolderWidth, pipPlaceHolderHeight);
                            layoutParamsSurface.addRule(RelativeLayout.CENTER_IN_PARENT);
                            pipSurfaceView.setZOrderMediaOverlay(true);
                            pipSurfaceView.setLayoutParams(layoutParamsSurface);

                            pipLayout.addView(pipSurfaceView);
                            layout.addView(pipLayout);
                        }
                        initLayoutLatch.countDown();
                    }
                });
                initLayoutLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void deinitLayout(final RelativeLayout layout)
        {
            try {
                Log.i(TAG,"deinitLayout with pipId " +pipId);
                final CountDownLatch deinitLayoutLatch = new CountDownLatch(1);
                if(mMainActivity != null) {
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Removes the container from the host, then the surface view from the
                            // container. Both are then free of parents, so the next initLayout can
                            // add them again without addView throwing.
                            layout.removeView(pipLayout);
                            pipLayout.removeView(pipSurfaceView);
                            deinitLayoutLatch.countDown();
                        }
                    });
                }
                else
                {
                    Log.e(TAG,"Failed to deinit layout! Main Activity is not set!");
                    deinitLayoutLatch.countDown();
                }
                // If mMainActivity is null, the latch is counted down above and this wait returns
                // at once.
                deinitLayoutLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public int getPlayerID()
        {
            return UCTvStackPlayer.getPlayerID();
        }

        /**
         * False, unlike the full-screen handler, which returns true.
         */
        public boolean shouldReuseSurface() {
            return false;
        }
    }

    protected native void pipPlaybackStartedEvent(long id);

    /*************************************************************************************************************
     * BasePlayer overrides
     */
    @Override
    public void doStartPlaying()
    {
        //do nothing
    }

    /**
     * Only positive sizes are used. The ratio is computed in float, so 1280 by 720 gives about
     * 1.778 rather than the integer 1. It is posted without waiting, so pipPlaybackStartedEvent
     * may reach native code before the view is resized. Invalid sizes send no event.
     */
    @Override
    public void doSetSourceVideoResolution(final int videoWidth, final int videoHeight) {
        if(videoWidth > 0 && videoHeight > 0) {
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pipSurfaceView != null) {
                        pipSurfaceView.setAspectRatio((float) videoWidth / videoHeight);
                    } else {
                        Log.e(TAG, "Failed to set source video resolution! Pip surfaceView not initialized.");
                    }
                }
            });
            pipPlaybackStartedEvent(nativePlayer);
        } else {
            Log.e(TAG, "Failed to set source video resolution! Invalid width: "+videoWidth+ "or height:" +videoHeight+".");
        }
    }

    public void doRelease() throws Exception
    {
        Log.i(TAG,"doRelease()");
        // The handler is unregistered under the pipId it was registered with, before the parent
        // release runs.
        mLayoutManager.unregisterPipLayoutHandler(pipId);
        super.doRelease();
    }

    /**
     * Called from the parent constructor on the UI thread, before setPipId can run, so pipId logs
     * as 0 here. The surface view and container are created once per instance, and the holder
     * callback reports the SURFACE_PIP layer.
     */
    protected void initializeSurfaceViews() {
        Log.i(TAG,"initializeSurfaceViews() pipId: "+pipId);
        if (mMainActivity != null) {
            if (pipSurfaceView == null)
            {
                pipSurfaceView = new AspectRatioSurfaceView(mMainActivity);
                pipLayout = new RelativeLayout(mMainActivity);
                pipSurfaceView.getHolder().addCallback(new UCSurfaceCallback(SURFACE_PIP));
            }
        }
        else{
            Log.e(TAG,"Failed to initializeSurfaceViews! Main Activity is not set!");
        }
    }

    /**
     * The parent constructor uploads the decoder list if no player has done so yet, stores the
     * activity, and waits until initializeSurfaceViews has built the pip views.
     */
    public UCTvStackPlayerPip(PlayerManager pMgr, long playerHandle, Activity mainActivity)
    {
        super( pMgr, playerHandle, mainActivity);
    }

    /**
     * Instead of switching the full-screen layout as the parent does, this registers a pip handler
     * under the current pipId and leaves the current player type unchanged.
     */
    @Override
    protected void initializeLayoutHandler() {
        Log.i(TAG,"initializeLayoutHandler() pipId: "+pipId);
        if (layoutHandler == null) {
            layoutHandler = new UCTvStackPipLayoutHandler();
            mLayoutManager.registerPipLayoutHandler(pipId, layoutHandler);
        }
    }

    @Override
    public void setLocation(int leftWindowPosition, int topWindowPosition, int pipPlaceHolderWidth, int pipPlaceHolderHeight)
    {
        this.leftWindowPosition = leftWindowPosition;
        this.topWindowPosition = topWindowPosition;
        this.pipPlaceHolderWidth = pipPlaceHolderWidth;
        this.pipPlaceHolderHeight = pipPlaceHolderHeight;
    }

    @Override
    public void setPipId(int pipId) {
        this.pipId = pipId;
    }

}
