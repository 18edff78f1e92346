/*
 * Drives a native playback engine from Android. The constructor sends the device's decoder list to
 * native code once per process, then builds the surface views on the UI thread and blocks until
 * they exist. Layout setup registers a handler with the shared layout manager; the handler sizes
 * the video view, hands the video surface to native code and attaches a transparent caption
 * overlay. Surface callbacks then create or destroy a native surface for each layer and push the
 * system caption style. The layout manager, activity, surface views and decoder flag are static,
 * so every instance, subclasses included, shares them. Times cross the native boundary in whole
 * seconds and are converted to milliseconds here.
 */
package com.ericsson.MediaFirstUC.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.accessibility.CaptioningManager;
import android.widget.RelativeLayout;

import com.ericsson.MediaFirstUC.diagnostics.DiagnosticsManager;
import com.ericsson.MediaFirstUC.playerLayout.IPlayerLayoutHandler;
import com.ericsson.MediaFirstUC.playerLayout.PlayerLayoutManager;
import com.ericsson.MediaFirstUC.views.AspectRatioSurfaceView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.CountDownLatch;

public class UCTvStackPlayer extends BasePlayer
{
    private static final String TAG = "UCTvStackPlayer";
    /**
     * Cast before dividing, so the value is about 1.778; plain int division 16 / 9 would give 1.
     */
    private static final float VIDEO_SIZE_AR_VALUE_16_9 = (float)16 / 9;

    /**
     * Layer ids sent to the layout manager with each native surface: 0 for video, 1 for captions,
     * 2 for picture-in-picture. A surface callback carries one of them so native code knows which
     * layer a surface belongs to.
     */
    protected static final int SURFACE_VIDEO = 0;
    protected static final int SURFACE_CC = 1;
    protected static final int SURFACE_PIP = 2;

    /**
     * Static, so the most recently constructed instance sets them for all players, and the static
     * handler class below can reach them without an outer instance.
     */
    protected static PlayerLayoutManager mLayoutManager;
    protected static Activity mMainActivity;
    //ToDo: Perhaps we should create two different classes. One for the full screen UCTvStackPlayer and one for the pip UCTvStackPlayer.
    private static AspectRatioSurfaceView arSurfaceView;
    private static AspectRatioSurfaceView subtitleLayout;
    private static UCSurfaceCallback subtitleCallback;
    /**
     * Static lock that lets only one initLayout call at a time post its UI work and wait, across
     * all instances.
     */
    private static Object layoutLock = new Object();
    /**
     * Set after the first constructor uploads the decoder list, so later players of either class
     * skip the codec scan.
     */
    private static boolean isCodecListUploaded = false;

    /**
     * Both this class and its layout handlers report the same TV stack ordinal as the player id
     * that keys native surfaces.
     */
    protected static int getPlayerID() {
        return PlayerManager.PLAYER_TYPES.UMC_PLAYER_TVSTACK.ordinal();
    }

    /**
     * Runs on the UI thread from the constructor. The video view is always taken from the layout
     * manager. The caption overlay is built once and kept in a static field; later instances only
     * swap its holder callback.
     */
    protected void initializeSurfaceViews() {
        arSurfaceView = (AspectRatioSurfaceView) mLayoutManager.getVideoSurfaceView();

        if (subtitleLayout == null)
        {
            subtitleLayout = new AspectRatioSurfaceView(mMainActivity);
            subtitleCallback = new UCSurfaceCallback(SURFACE_CC);
            subtitleLayout.getHolder().addCallback(subtitleCallback);
            subtitleLayout.getHolder().setFormat(PixelFormat.RGBA_8888);
            // Places the caption surface above the video surface view in Z order.
            subtitleLayout.setZOrderMediaOverlay(true);
            // Makes the subtitle view's background transparent so the video beneath stays visible;
            // a surface view has no background of its own.
            if (subtitleLayout.getBackground() != null) {
                subtitleLayout.getBackground().setAlpha(0);
            }
        }
        else
        {
            // The old callback is removed before the new one is added. Otherwise both would fire,
            // and each surface change would create the caption native surface twice.
            subtitleLayout.getHolder().removeCallback(subtitleCallback);
            subtitleCallback = new UCSurfaceCallback(SURFACE_CC);
            subtitleLayout.getHolder().addCallback(subtitleCallback);
        }
    }

    /**
     * Called from doPlayerSetup. The handler is registered only once. If another player type owns
     * the layout, that layout is torn down while that type is still current; then the type is
     * switched and the TV stack layout is initialised.
     */
    protected void initializeLayoutHandler() {
        // Register Layout Handler for UCTvStack and switch the layout to it
        if (!mLayoutManager.isRegisteredLayoutHandler(PlayerManager.PLAYER_TYPES.UMC_PLAYER_TVSTACK))
        {
            mLayoutManager.registerLayoutHandler( new UCTvStackLayoutHandler());
        }
        if (mLayoutManager.getCurrentPlayerType() != PlayerManager.PLAYER_TYPES.UMC_PLAYER_TVSTACK) {
            mLayoutManager.deinitLayout();
            mLayoutManager.setCurrentPlayerType(PlayerManager.PLAYER_TYPES.UMC_PLAYER_TVSTACK);
            mLayoutManager.initLayout();
        }
    }

    public UCTvStackPlayer(PlayerManager pMgr, long playerHandle, Activity mainActivity)
    {
        super(pMgr, playerHandle);
        Log.i(TAG,"Creating new player");
        if (!isCodecListUploaded) {
            uploadDecoderList();
            isCodecListUploaded = true;
        }
        mLayoutManager = PlayerLayoutManager.getInstance();
        mMainActivity = mainActivity;

        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise. The latch lets the constructor return only after the surface views exist. If
        // the wait is interrupted, it only logs and construction continues.
        final CountDownLatch setSurfaceLatch = new CountDownLatch(1);
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initializeSurfaceViews();
                setSurfaceLatch.countDown();
            }
        });

        try {
            setSurfaceLatch.await();
        } catch (Exception e) {
            Log.i(TAG,"#### Failed initializing UCTvStackPlayer");
        }
    }

    // Inner classes
    protected class UCSurfaceCallback implements SurfaceHolder.Callback {


        /**
         * Layer id this callback reports; SURFACE_VIDEO unless the constructor is given another.
         */
        private int mLayerId = SURFACE_VIDEO;
        UCSurfaceCallback(int layerId) {
            mLayerId = layerId;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG,"surfaceCreated()");
        }

        /**
         * On each size or format change, the holder's current surface and dimensions are passed to
         * createNativeSurface for this layer. For the caption layer, the system caption style is
         * then resent.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG,"surfaceChanged() layerId: "+mLayerId);
            mLayoutManager.createNativeSurface(getPlayerID(), mLayerId, holder.getSurface(), format, width, height);

            if (mLayerId == SURFACE_CC) {
                applySystemCCSettings();
            }
        }

        /**
         * Asks the layout manager to drop this layer's native surface when Android destroys the
         * holder's surface.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG,"surfaceDestroyed() layerId: "+mLayerId);
            mLayoutManager.destroyNativeSurface(getPlayerID(), mLayerId);
        }
    }

    /**
     * Builds a JSON object from the system CaptioningManager and passes its string form to native
     * code. It runs at each playback start and whenever the caption surface changes. fontScale is
     * always present. The language, the font family and each color or edge property are added only
     * when set.
     */
    private void applySystemCCSettings()
    {
        Log.i(TAG,"applySystemCCSettings()");
        JsonObject jsonCCSettings = new JsonObject();

        Context curContext = mMainActivity.getApplicationContext();
        CaptioningManager captioningManager = (CaptioningManager) curContext.getSystemService(Context.CAPTIONING_SERVICE);

        jsonCCSettings.addProperty("fontScale", captioningManager.getFontScale());
        if(captioningManager.getLocale() != null) {
            jsonCCSettings.addProperty("language", captioningManager.getLocale().toString());
        }

        CaptioningManager.CaptionStyle captionStyle = captioningManager.getUserStyle();
        if (captionStyle != null)
        {
            if (captionStyle.getTypeface() != null)
            {
                // The family comes from the secure setting as a string, not from the Typeface
                // object, and is null when that setting is unset.
                String fontFamily = Settings.Secure.getString(curContext.getContentResolver(),"accessibility_captioning_typeface");
                jsonCCSettings.addProperty("fontFamily", fontFamily);
            }
            if(captionStyle.hasBackgroundColor())  {  jsonCCSettings.addProperty("backgroundColor", captionStyle.backgroundColor);  }
            if(captionStyle.hasForegroundColor())  {  jsonCCSettings.addProperty("foregroundColor", captionStyle.foregroundColor);  }
            if(captionStyle.hasEdgeColor())        {  jsonCCSettings.addProperty("edgeColor",       captionStyle.edgeColor);        }
            if(captionStyle.hasEdgeType())         {  jsonCCSettings.addProperty("edgeType",        captionStyle.edgeType);         }
            if(captionStyle.hasWindowColor())      {  jsonCCSettings.addProperty("windowColor",     captionStyle.windowColor);      }
        }

        doApplyCCSettingsNative(nativePlayer, jsonCCSettings.toString());
    }

    /**
     * Scans every codec on the device, skipping encoders, and sends native code a JSON array with
     * one entry per decoder and MIME type. A decoder listing video/avc and audio/aac yields two
     * entries with the same codecName. isSecure and isTunnel are JSON booleans, while isHardware
     * and supportPIP are the strings "true" or "false".
     */
    private void uploadDecoderList()
    {
        Log.i(TAG,"uploadDecoderList()");
        JsonArray jsonDecoderList = new JsonArray();
        JsonObject jsonDecoder = new JsonObject();

        MediaCodecList curCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo [] allCodecs = curCodecList.getCodecInfos();
        for (int i = 0; i < allCodecs.length; i++)
        {
            if (allCodecs[i].isEncoder())
                continue;

            String[] support_types = allCodecs[i].getSupportedTypes(); //ex. [video/avc, audio/aac]
            for (int type_index = 0; type_index < support_types.length; type_index++)
            {
                jsonDecoder = new JsonObject();
                MediaCodecInfo.CodecCapabilities decodeCapabilities = allCodecs[i].getCapabilitiesForType(support_types[type_index]);
                jsonDecoder.addProperty("mimeType",           decodeCapabilities.getMimeType());
                jsonDecoder.addProperty("codecName",          allCodecs[i].getName());
                // isFeatureRequired reports whether the feature is required for this type, not
                // merely whether it is supported.
                jsonDecoder.addProperty("isSecure",           decodeCapabilities.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback));
                // Names with the OMX.google. prefix count as software decoders that can drive
                // picture-in-picture. All others count as hardware, and of those only names
                // containing .redux are marked PIP-capable.
                if (allCodecs[i].getName().startsWith("OMX.google.")) {
                    jsonDecoder.addProperty("isHardware", "false");
                    jsonDecoder.addProperty("supportPIP", "true");
                }
                else {
                    jsonDecoder.addProperty("isHardware", "true");  //Hardware
                    //Redux decoders support PIP.
                    if (allCodecs[i].getName().contains(".redux"))
                        jsonDecoder.addProperty("supportPIP", "true");
                    else
                        jsonDecoder.addProperty("supportPIP", "false");
                }
                jsonDecoder.addProperty("isTunnel",         decodeCapabilities.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback));
                jsonDecoderList.add(jsonDecoder);
            }
        }

        doUploadDecoderListNative(nativePlayer, jsonDecoderList.toString());
    }

    // Layout handler for tvStack. Handles the subtitle layout and creation of the video surface
    private static class UCTvStackLayoutHandler implements IPlayerLayoutHandler {
        /**
         * A null layout returns at once, without waiting. Otherwise the aspect ratio is posted to
         * the UI thread without waiting. Then, under layoutLock, the native video surface is
         * created and the caption overlay attached on the UI thread while this thread waits on the
         * latch.
         */
        @Override
        public void initLayout(final RelativeLayout layout, final Surface videoSurface)
        {
            final CountDownLatch initLayoutLatch = new CountDownLatch(1);
            // Reloaded here as well as in initializeSurfaceViews, so handleAspectRatioChange sees
            // the layout manager's current video view.
            arSurfaceView = (AspectRatioSurfaceView) mLayoutManager.getVideoSurfaceView();

            if(layout == null)
            {
                Log.e(TAG, "Layout object is null! Layout not initialized!");
                return;
            }

            // Need to be executed on the UI thread because this method is called by an observer in another thread.
            handleAspectRatioChange(VIDEO_SIZE_AR_VALUE_16_9);
            synchronized (layoutLock) {
                try {
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each early return counts the latch down first; skipping that would
                            // leave the waiting thread blocked forever while holding layoutLock.
                            if (subtitleLayout == null) {
                                Log.e(TAG, "Surfaces are not initialized!");
                                initLayoutLatch.countDown();
                                return;
                            }
                            if(videoSurface == null)
                            {
                                initLayoutLatch.countDown();
                                Log.e(TAG, "Error! Surface is null");
                                return;
                            }

                            // If the videoSurface is not null. Create new surface and set the player output to it
                            mLayoutManager.createNativeSurface(getPlayerID(), SURFACE_VIDEO, videoSurface, 0, 1920, 1080);

                            // addView throws for a view that already has a parent. Attaching only
                            // while detached means repeated initLayout calls add the overlay once.
                            if (subtitleLayout.getParent() == null)
                                layout.addView(subtitleLayout);
                            initLayoutLatch.countDown();
                        }
                    });
                    initLayoutLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Detaches the caption overlay on the UI thread and waits until it is gone; no native
         * surface is destroyed here. A null layout returns without waiting.
         */
        @Override
        public void deinitLayout(final RelativeLayout layout)
        {
            final CountDownLatch deinitLayoutLatch = new CountDownLatch(1);

            if(layout == null)
            {
                Log.e(TAG, "Layout object is null! Layout not deinitialized!");
                return;
            }

            try
            {
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layout.removeView(subtitleLayout);
                        deinitLayoutLatch.countDown();
                    }
                });
                deinitLayoutLatch.await();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

        }

        @Override
        public int getPlayerID()
        {
            return UCTvStackPlayer.getPlayerID();
        }

        // needs to be executed on the UI thread because we come here from and observer method not from the UI thread.
        private void handleAspectRatioChange(final float videoDisplayAspectRatio)
        {
            //ToDo: Verify if the check below for arSurfaceView == null is needed.
            Log.d(TAG,"Setting aspect ratio: " + videoDisplayAspectRatio);
            // Posted without waiting, so the ratio may be applied after initLayout has returned; a
            // missing video view only logs.
            mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(arSurfaceView != null)
                        {
                            // Always 16:9, whatever ratio was requested
                            arSurfaceView.setAspectRatio(VIDEO_SIZE_AR_VALUE_16_9);
                        }
                        else
                        {
                            Log.e(TAG,"Aspect ratio video surface not ready!");
                        }
                    }
            });
        }

        /**
         * True here, unlike the picture-in-picture handler, which returns false.
         */
        public boolean shouldReuseSurface() {
            return true;
        }
    }

    /*************************************************************************************************************
    *  BasePlayer overrides
    */

    public void doPlayerSetup()
    {
        Log.i(TAG,"doPlayerSetup()");
        // The layout handler is set up before the base setup runs; subclasses override
        // initializeLayoutHandler to register their own handler instead.
        initializeLayoutHandler();
        super.doPlayerSetup();
    }

    public void doStartPlaying()
    {
        // Pushes the current system caption style to native code at every playback start.
        applySystemCCSettings();
    }

    public void doStopPlayback()
    {
        Log.i(TAG,"doStopPlayback()");
    }

    public void doRelease() throws Exception
    {
        Log.i(TAG,"doRelease()");
        super.doRelease();
    }

    public void doSeekCompleted() throws Exception
    {
        // Native seek completion is reported to the state machine as SEEK_COMPLETED.
        onStateChange(BasePlayer.PlayerState.SEEK_COMPLETED);
    }

    public void doPreReleaseTasks()
    {
        Log.i(TAG,"doPreReleaseTasks()");
    }

    public long doGetDuration()
    {
        // Native code reports whole seconds; multiplying gives milliseconds, so 95 seconds becomes
        // 95000.
        return doGetDurationSecondsNative(nativePlayer) * 1000;
    }

    public long doGetCurrentPosition() throws Exception {
        long displayPosition = doGetCurrentPositionSecondsNative(nativePlayer);
        // Same conversion as the duration: a native position of 12 seconds is returned as 12000.
        return displayPosition*1000;
    }

    public void doSeekToPosition(long seekPosition) throws Exception
    {
        // Integer division truncates toward zero, so a 2999 ms request seeks to second 2.
        doSeekToPositionSecondsNative(nativePlayer, seekPosition/1000);
    }

    public void doSetPlayerState(PlayerState state) throws Exception
    {
        Log.i(TAG,"doSetPlayerState() to value: " + state);
        //send playerevent to state machine
        onStateChange(state);
    }

    public String doGetPlayerDiagnostics()
    {
        return doGetPlayerDiagnosticsNative(nativePlayer);
    }

    public String doGetPlatformCounters()
    {
        // Platform counters come from the diagnostics singleton, not from the native player.
        return DiagnosticsManager.getInstance().getPlatformCounters();
    }

    /*************************************************************************************************************
     * Native implementation of UCTvStackPlayer methods
     */
    protected native long doGetDurationSecondsNative(long id);
    /**
     * Each native call takes the handle held in nativePlayer; duration, position and seek values
     * are whole seconds.
     */
    protected native long doGetCurrentPositionSecondsNative(long id);
    protected native void doSeekToPositionSecondsNative(long id, long seekPosition);
    /**
     * Receives the JSON object string built by applySystemCCSettings; the next call receives the
     * JSON array string from uploadDecoderList.
     */
    protected native void doApplyCCSettingsNative(long id, String settings);
    protected native void doUploadDecoderListNative(long id, String decoderList);
    protected native String doGetPlayerDiagnosticsNative(long id);
}
