/*
 * Fronts a native playback layer and, while a cast session is enabled, an ImcCastManager, behind
 * one playback API for an Android app. Most public calls pass the umcInstance handle to the
 * current router: ImcManagerToUMC queues commands on a private HandlerThread and answers queries
 * on the caller's thread, while ImcManagerToCast calls the cast manager at once or only logs.
 * Initialize picks the router and creates the native handle, init() then starts that side, and
 * createPlayer, start, play and the rest follow. Events arrive through onAppCallbackIMC and
 * onAppErrorCallbackIMC and are posted to the same handler thread before reaching the
 * ImcManagerListener. The cast callbacks stop current playback, wait on restartLatch for state 16,
 * and rerun Initialize and init so the other router takes over.
 */
package com.cytetor.android.imc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cytetor.android.imc.cast.ImcCastManager;
import com.cytetor.android.imc.cast.ImcCastManagerListener;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implements the cast listener so that a cast manager given to the first constructor or to
 * setImcCastManager can drive the router switch through onStarting, onStarted, onSessionEnding and
 * onSessionEnded; the other session callbacks only log or report errors.
 */
public class ImcManager implements ImcCastManagerListener
{
    // properties to be handled by IMC layer
    private static final Set<String> IMC_PROPERTIES = new HashSet<String>();
    private static final String TAG = "ImcManager";
    /**
     * Milliseconds that onStarted waits on restartLatch: 20000 ms is 20 seconds, after which the
     * restart goes ahead whether or not state 16 arrived.
     */
    private static final long LATCH_TIMEOUT = 20000;
    static
    {
        IMC_PROPERTIES.add("UMC_PROPERTY_BOOKMARK");
        IMC_PROPERTIES.add("UMC_PROPERTY_SESSION_SHIFT");
        IMC_PROPERTIES.add("UMC_PROPERTY_ANALYTICS");
        IMC_PROPERTIES.add("UMC_PROPERTY_HW_ACCELERATION");
        IMC_PROPERTIES.add("UMC_PROPERTY_LOCATION_INFO");
        IMC_PROPERTIES.add("UMC_PROPERTY_SESSION_SHIFT_SHARED");
        IMC_PROPERTIES.add("IMC_PROPERTY_AD_THRESHOLD");
        IMC_PROPERTIES.add("IMC_PROPERTY_START_BITRATE");
        IMC_PROPERTIES.add("IMC_PROPERTY_PLAYER");
        IMC_PROPERTIES.add("UMC_PROPERTY_PREFERRED_CC_TYPE");
        IMC_PROPERTIES.add("UMC_PROPERTY_PLAYER_MODE");

        NativeHelper.setIsSdk(true);
        try
        {
            // Loaded first so it is already in the process when the next two libraries are loaded.
            // A failure at any step skips the loads after it, and because both catches only log,
            // the class still initializes; a later call into a native method whose library is
            // missing then throws UnsatisfiedLinkError.
            System.loadLibrary("c++_shared");
            System.loadLibrary("ericssonnative");
            System.loadLibrary("ericssondrm");
        }
        catch (UnsatisfiedLinkError ule)
        {
            Log.e(TAG, "Not able to load library :" + ule.getMessage());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception raised: " + e.getMessage());
        }
    }
    /**
     * Configuration handed to Initialize. onStarting and onSessionEnding replace it with its
     * getCopy() result, so the object held here can differ from the one the caller passed in; the
     * native prepareMedia task writes the app token into it, and Initialize destroys it when no
     * native handle can be created.
     */
    protected IMCConf imcCfg;
    /**
     * Compared with cb_String of a UMC_CB_PLATFORM_DATA event; on a match cb_Data is expected to
     * be the SurfaceView handed to listener.onSurfaceViewCreated.
     */
    public static final String SURFACE_CREATED = "surfaceCreated";

    /**
     * Kept so the cast callbacks can rerun Initialize later with the same context the constructor
     * received.
     */
    private Context cxt;
    /**
     * Native configuration handle from IMCConf.getUMCConfInstance; 0 means no usable
     * configuration, and Initialize then creates no native manager and only logs.
     */
    private long umcConf;
    /**
     * Native manager handle passed to every router call; 0 means none. Initialize sets it to 0
     * whenever it chooses the cast router, and isValidInstance accepts 0 only while casting.
     */
    private long umcInstance;

    /**
     * Stays null for the two constructors without a cast manager until setImcCastManager is
     * called; while it is null isCasting() is false and the native router is always chosen.
     */
    private ImcCastManager castMgr;
    private ImcManagerListener listener;

    /**
     * Set by state 1 and cleared by state 16 in onAppCallbackIMC; while false, the native router's
     * duration and position queries return 0 without calling native code.
     */
    private boolean mPlayStarted;
    /**
     * Makes stop() one-shot per Initialize, which resets it. It also tells the cast callbacks that
     * the app asked to stop, so they skip the stop-and-restart and a state 16 during casting goes
     * to the listener instead of releasing restartLatch.
     */
    private boolean stopRequested;
    /**
     * Set by init(true) and never cleared in this class, so once true every later init, including
     * the ones run by onStarted and onSessionEnded, passes true to the native or cast
     * initialization.
     */
    private boolean bForceReg;
    /**
     * Created with count 1 in onStarting, counted down by a state 16 event that arrives while
     * casting and before stop(), and awaited in onStarted before Initialize runs again.
     */
    private CountDownLatch restartLatch;
    private EUMCCbType mCbType;
    /**
     * Chosen by Initialize from isCasting(). Tasks already queued by ImcManagerToUMC still run
     * their native calls after a switch, because the work was taken by that router when the call
     * was made.
     */
    private ImcRouterIF router;
    /**
     * Mode computed by createPlayer from the content type; it stays 0 until createPlayer runs, and
     * getProgramInfo only answers when it is 10.
     */
    private int umcMode;

    /**
     * Returns the cast manager's shared instance; handing it to a constructor or to
     * setImcCastManager is what registers this manager with it.
     */
    public static ImcCastManager getCastManagerInstance()
    {
        return ImcCastManager.getInstance();
    }

    /**
     * Registers this object with the cast manager before Initialize, so the isCasting() check
     * inside Initialize already sees the cast manager and may pick the cast router straight away.
     * The handler thread is started before Initialize because Initialize hands the handler to
     * Helper.setMainHandler. Unlike the other Activity constructor, this one does not call
     * Helper.setIsPhone.
     */
    public ImcManager(Activity activity, IMCConf cfg, ImcCastManager castMgr)
    {
        Helper.setActivity(activity);

        Helper.setMainContext(activity.getApplicationContext());

        if(castMgr != null)
        {
            this.castMgr = castMgr;
            this.castMgr.setImcManager(this);
            this.castMgr.setCastListener(this);
        }
        // Every task posted by this class runs on this one thread in post order, so queued native
        // commands and the events posted by onAppCallbackIMC and onAppErrorCallbackIMC run one at
        // a time.
        handlerThread = new HandlerThread("ImcManager Handler Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        Initialize(activity.getApplicationContext(), cfg);
    }

    /**
     * Builds the same handler thread and Helper state as the cast constructor but registers no
     * cast manager, so Initialize always takes the native path until setImcCastManager is called
     * and a cast session starts.
     */
    public ImcManager(Activity activity, IMCConf cfg)
    {
        Helper.setActivity(activity);
        Helper.setMainContext(activity.getApplicationContext());
        handlerThread = new HandlerThread("ImcManager Handler Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        Helper.setIsPhone(true);

        Initialize(activity.getApplicationContext(), cfg);
    }

    // to be able to call APIs from a service we need a Context Variable
    public ImcManager(Context context, IMCConf cfg)
    {
        // No Activity is given to Helper here, so setOrientation has no activity to use and can
        // only report an error through the listener.
        Helper.setMainContext(context);
        handlerThread = new HandlerThread("ImcManager Handler Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        Initialize(context, cfg);
    }

    /**
     * Runs from each constructor and again from onStarted and onSessionEnded. Each run resets
     * stopRequested and picks the router from isCasting(). On the native path a nonzero umcConf
     * must give a nonzero handle from CreateUMCManager; otherwise the configuration is destroyed
     * and a NullPointerException propagates, which from a constructor means no object is returned.
     * With umcConf 0 an error is only logged and umcInstance keeps whatever value it had.
     */
    private void Initialize(Context cxt, IMCConf cfg)
    {
        Log.d(TAG, "Initialize called, isCasting:" + isCasting());

        Helper.setLibrariesLoaded(true);
        Helper.setScreenCanRotate(true);
        Helper.setMainHandler(handler);

        this.cxt = cxt;
        imcCfg = cfg;
        // Constructed for its side effect on ImcLog with this context; the object itself is not
        // kept.
        new ImcLog(cxt);// set up logging
        umcConf = imcCfg.getUMCConfInstance();
        stopRequested = false;
        if(isCasting())
        {
            router = new ImcManagerToCast();
            // The cast router ignores the handle, and 0 here makes isValidInstance depend only on
            // isCasting().
            umcInstance = 0;
        }
        else
        {
            // sdkInit runs on every Initialize that takes the native path, before CreateUMCManager
            // is asked for a handle.
            sdkInit();
            router = new ImcManagerToUMC();

            if(umcConf != 0)
            {
                umcInstance = CreateUMCManager(umcConf);
                if(umcInstance == 0)// Instance creation was not successful
                {
                    imcCfg.destroy();// Delete umcConf
                    throw new NullPointerException("Failed to create UMC Manager");
                }
            }
            else
            {
                ImcLog.logError(umcInstance, TAG, "umcConf is not valid", null);
            }
        }
    }

    /**
     * Queues the task and returns at once, so callers never see its outcome. After release() has
     * quit the thread, Handler.post returns false and the task never runs; the null branch only
     * covers a handler that does not exist yet.
     */
    private void postToHandler(Runnable runnable)
    {
        if(handler != null)
        {
            handler.post(runnable);
        }
        else
        {
            ImcLog.logError(umcInstance, TAG, "ImcManager Handler was null!", null);
        }
    }

    // register the listener
    // a listener is registered to get the callbacks related to
    // Playing Events, completions etc
    public void setListener(ImcManagerListener l)
    {
        // A null listener is logged and ignored, leaving any earlier listener in place. Most
        // failure paths call listener.onError directly, so a listener has to be set before init
        // and before any call that can hit an invalid instance.
        if(l == null)
        {
            ImcLog.logError(umcInstance, TAG, "listener is null", null);
        }
        else
        {
            listener = l;
        }
    }

    // Cast can be set after instantiation, e.g. when ImcManager
    // is used for local playback first and cast is needed later.
    public void setImcCastManager(ImcCastManager mgr)
    {
        // Only registers the manager with the cast side; the current router is kept. The switch
        // happens when the cast callbacks later rerun Initialize.
        if(mgr == null)
        {
            ImcLog.logError(umcInstance, TAG, "castMgr is null", null);
        }
        else
        {
            castMgr = mgr;
            castMgr.setImcManager(this);
            castMgr.setCastListener(this);
        }
    }

    /**
     * Logs when no listener is set but still returns null.
     */
    public ImcManagerListener getListener()
    {
        if(listener == null)
        {
            ImcLog.logError(umcInstance, TAG, "listener is null", null);
        }

        return listener;
    }

    /**
     * Checks, in order, that a listener exists, that verify() accepts the configuration and that
     * the instance is valid. While casting, the cast manager is initialized on the calling thread;
     * otherwise InitializeUMCManager is queued on the handler thread and a nonzero status is only
     * logged.
     */
    public void init()
    {

        if(listener == null)
        {
            ImcLog.logError(umcInstance, TAG, "ImcManagerStateListener is not registered", null);
            return;
        }
        // some sanity checks on the data
        int status = imcCfg.verify();
        // Only 0 counts as valid; any other verify() status is logged and passed unchanged as the
        // error code to onError.
        if(status == 0)
        {
            if(!isValidInstance())
            {
                // 100 is the code this class reports for an invalid handle and for most other
                // failures it detects itself.
                listener.onError(100, "umcInstance is not valid in init");
                return;
            }
            if(isCasting())
            {
                // The cast manager receives the whole configuration, not the native handle, which
                // is 0 while casting.
                castMgr.init(imcCfg, bForceReg);
                return;
            }
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    // bForceReg is read when the task runs, not when init was called, so a later
                    // init(true) queued behind it cannot change this call but earlier ones do.
                    int result =  InitializeUMCManager(umcInstance, bForceReg);
                    if(result != 0)
                    {
                        ImcLog.logError(umcInstance, TAG, "InitializeUMCManager failed: status",
                                Integer.toString(result));
                    }
                }
            });
        }
        else
        {
            ImcLog.logError(umcInstance, TAG, "ImcConf is invalid", Integer.toString(status));
            listener.onError(status, "invalid configuration parameters");
        }
    }

    /**
     * Casting means a cast manager is registered and reports itself enabled. Initialize and every
     * isValidInstance check call it afresh, so the answer can change between two calls.
     */
    private boolean isCasting()
    {
        return castMgr != null && castMgr.isEnabled();
    }

    /**
     * Passing false leaves an earlier true in place: init(true) followed later by init(false)
     * still initializes with force set.
     */
    public void init(boolean forceReg)
    {
        if(forceReg)
        {
            bForceReg = true;
        }

        init();
    }

    /**
     * The computed mode, not contentType, goes to the router. For example contentType 3 gives mode
     * 10, like 0 does, while contentType 7 passes through as mode 7. iMCCfgToken is handed on so
     * the native router can store it in imcCfg before preparing; the cast router ignores every
     * argument and only logs.
     */
    public void createPlayer(int contentType, String mediaUid, String encryptionType, String iMCCfgToken,
            String[] encInfo)
    {
        // Map the given content type to the native IMC mode
        if(contentType == 0 || contentType == 3)
        {
            umcMode = 10;
        }
        else if(contentType == 1)
        {
            umcMode = 11;
        }
        else if(contentType == 2)
        {
            umcMode = 12;
        }
        else
        {
            umcMode = contentType;
        }

        // A null uid, an empty one or a blank one such as "  " is reported with code 110.
        if(mediaUid == null || mediaUid.trim().length() == 0)
        {
            listener.onError(110, "media uid is null or empty");
        }

        // On the native path the prepare is queued and the instance checked only when it runs.
        router.prepareMedia(umcInstance, umcMode, mediaUid, encryptionType, iMCCfgToken);
    }

    /**
     * A null key is logged and dropped before reaching either router; every other key, known or
     * not, is passed on with its value unchanged.
     */
    public void setProperty(String key, boolean value)
    {
        if(key == null)
        {
            ImcLog.logError(umcInstance, TAG, "Key is null in set property", null);
            return;
        }

        router.setBoolProperty(umcInstance, key, value);
    }

    /**
     * On the native path the value may be rewritten by convertPropertyValue on the handler thread;
     * the cast router receives the raw value. For example IMC_PROPERTY_PLAYER with 3 reaches
     * native code as 2 but the cast manager as 3.
     */
    public void setProperty(String key, int value)
    {
        if(key == null)
        {
            ImcLog.logError(umcInstance, TAG, "Key is null in set property", null);
            return;
        }

        router.setIntProperty(umcInstance, key, value);
    }

    /**
     * Float values are never converted; the native router checks the instance only when its queued
     * task runs.
     */
    public void setProperty(String key, float value)
    {
        if(key == null)
        {
            ImcLog.logError(umcInstance, TAG, "Key is null in set property", null);
            return;
        }

        router.setFloatProperty(umcInstance, key, value);
    }

    /**
     * Only IMC_PROPERTY_PLAYER is rewritten. Input 3 becomes the TELVINEX ordinal, 2, and every
     * other value becomes the EXOPLAYER ordinal, 1. Reordering PLAYER_TYPES changes what the
     * native layer receives.
     */
    private int convertPropertyValue(String key, int value)
    {
        // Convert value of the property if necessary
        if(key.equals("IMC_PROPERTY_PLAYER"))
        {
            if(value == 3)// case for IMC_PLAYER_VISUALONPLAYER
            {
                value = PLAYER_TYPES.UMC_PLAYER_TELVINEX.ordinal();
            }
            else
            {
                value = PLAYER_TYPES.UMC_PLAYER_EXOPLAYER.ordinal();
            }
        }
        return value;
    }

    /**
     * Returns -1 after onError when there is no valid instance. The native router calls native
     * code directly on the caller's thread instead of queueing it, so the native status comes back
     * here; the cast router always returns 0.
     */
    public int setPlaySpeed(float playSpeed)
    {
        int result = -1;
        if(isValidInstance())
        {
            result = router.setPlaySpeed(umcInstance, playSpeed);
        }
        else
        {
            listener.onError(100,
                    "umcInstance is not valid inside setPlaySpeed");
        }

        return result;
    }

    /**
     * A null token becomes the empty string and every token is trimmed, so " abc " is sent as
     * "abc". No instance check is made here; the native router makes it when its queued task runs.
     */
    public void setSTSToken(String strToken)
    {
        String token = strToken;
        if(strToken == null)
        {
            token = "";
        }
        token = token.trim();
        router.setSTSToken(umcInstance, token);
    }

    /**
     * Returns "" after onError when the instance is invalid. The native router queries on the
     * caller's thread; while casting the router gives null, which is returned as is.
     */
    public String getSTSToken()
    {
        String token = "";
        if(isValidInstance())
        {
            token = router.getSTSToken(umcInstance);
        }
        else
        {
            listener.onError(100,
                    "umcInstance is not valid inside getSTSToken");
        }
        return token;
    }

    /**
     * preload, start, seek, play, pause, resume and cancel only forward. On the native path each
     * is queued and returns before anything happens, and a nonzero native status is only logged;
     * while casting start, play and resume all become the cast manager's resume, and preload and
     * cancel only log.
     */
    public void preload()
    {
        router.preload(umcInstance);
    }

    public void start()
    {
        router.start(umcInstance);
    }

    /**
     * forwardBackPos goes unchanged to umcSeek or to castMgr.seek; no range check is made here.
     */
    public void seek(int forwardBackPos)
    {
        router.seek(umcInstance, forwardBackPos);
    }

    public void play()
    {
        router.play(umcInstance);
    }

    public void pause()
    {
        router.pause(umcInstance);
    }

    public void resume()
    {
        router.resume(umcInstance);
    }

    public void cancel()
    {
        router.cancel(umcInstance);
    }

    /**
     * Only the first call after an Initialize reaches the router; later calls do nothing until a
     * cast callback runs Initialize again and clears the flag. Setting the flag also makes a later
     * state 16 during casting reach the listener instead of the restart latch.
     */
    public void stop()
    {
        if(!stopRequested)
        {
            stopRequested = true;
            router.stop(umcInstance);
        }
    }

    /**
     * While casting this is true even with umcInstance 0, so the cast router's methods run;
     * otherwise the native handle must be nonzero. The native router's queued tasks call it again
     * when they run, so the check can differ from the one made by the caller.
     */
    public boolean isValidInstance()
    {
        return umcInstance != 0 || isCasting();
    }

    /**
     * Never returns null: a missing table from either router becomes an empty Hashtable. The cast
     * router always gives null, so callers get an empty table while casting; the native query runs
     * on the caller's thread.
     */
    public Hashtable getAppHttpHeaders()
    {
        Hashtable header = null;

        if(isValidInstance())
        {
            header = router.getAppHttpHeaders(umcInstance);
        }
        else
        {
            listener.onError(100,
                    "umcInstance is not valid inside getAppHttpHeaders");
        }

        if(header == null)
        {
            return new Hashtable(0);
        }

        return header;
    }

    /**
     * Returns false without a valid instance or while casting; otherwise the native result comes
     * straight back from the caller's thread.
     */
    public boolean setAppHttpHeaders(Hashtable<String, String> headerList)
    {
        boolean status = false;

        if(isValidInstance())
        {
            status = router.setAppHttpHeaders(umcInstance, headerList);
        }
        else
        {
            listener.onError(100,
                    "umcInstance is not valid inside setAppHttpHeaders");
        }

        return status;
    }

    /**
     * The native router queues the size change; the cast router only logs.
     */
    public void setSurfaceViewSize(final int width, final int height)
    {
        router.setSurfaceViewSize(umcInstance, width, height);
    }

    /**
     * Only mode 10 from createPlayer is answered; any other mode returns null with no error, while
     * mode 10 without a valid instance returns null after onError. The cast router always returns
     * null, and the native query runs on the caller's thread.
     */
    public ImcProgInfo getProgramInfo()
    {
        if(umcMode == 10)
        {
            if(isValidInstance())
            {
                return router.getProgramInfo(umcInstance);
            }
            listener.onError(100, "umcInstance is not valid inside getProgramInfo");
        }
        return null;
    }

    /**
     * The orientation change is done on the activity's UI thread through runOnUiThread; 0, 1 and 2
     * map to unspecified, portrait and landscape. An unknown value is reported from the UI thread,
     * and a missing activity, as with the Context constructor, is reported from the handler
     * thread.
     */
    public void setOrientation(final int orientation)
    {
        final Activity activity = Helper.getActivity();
        if(activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch(orientation)
                    {
                        case 0:
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        break;
                        case 1:
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                        case 2:
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                        default:
                            listener.onError(100,
                                    "setOrientation() failed, invalid orientation given, orientation=" + orientation);
                        break;
                    }
                }
            });
        }
        else
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onError(100, "setOrientation() failed, activity is null");
                }
            });
        }
    }

    /**
     * Queued on the native path, where an invalid instance is only logged; while casting it stops
     * the cast playback, like stop and release.
     */
    public void reset()
    {
        router.reset(umcInstance);
    }

    /**
     * The native release is queued before quitSafely, which still lets messages already due be
     * handled, so the release task runs before the thread ends. Work posted after this never runs
     * because the thread is gone.
     */
    public void release()
    {
        router.release(umcInstance);
        handlerThread.quitSafely();
    }

    /**
     * A negative value from the router is logged and turned into 0, so -1 gives 0; an invalid
     * instance also gives 0, after onError. The native router returns 0 until state 1 has been
     * seen.
     */
    public int getVideoDuration()
    {
        int duration = 0;

        if(isValidInstance())
        {
            duration = router.getVideoDuration(umcInstance);
            if(duration < 0)
            {
                ImcLog.logError(umcInstance, TAG, "duration is not valid: duration", Integer.toString(duration));
                return 0;
            }
        }
        else
        {
            listener.onError(100,
                    "umcInstance is not valid inside getVideoDuration");
        }

        return duration;
    }

    /**
     * Same handling as getVideoDuration: a negative position such as -5 becomes 0 after a log
     * line, and the native router reports 0 while mPlayStarted is false.
     */
    public int getVideoPosition()
    {
        int videoPos = 0;

        if(isValidInstance())
        {
            videoPos = router.getVideoPosition(umcInstance);
            if(videoPos < 0)
            {
                ImcLog.logError(umcInstance, TAG, "position is invalid: position", Integer.toString(videoPos));
                return 0;
            }
        }
        else
        {
            listener.onError(100,
                    "umcInstance is not valid inside getVideoPosition");
        }
        return videoPos;
    }

    /**
     * Both the log and the callback registration run on the handler thread. Registering
     * surfHolderCallback on the holder is what later sends surface creation to native code, and it
     * is done even when the instance check fails.
     */
    public void surfaceCreated(final SurfaceHolder surfaceHolder)
    {
        postToHandler(new Runnable()
        {
            @Override
            public void run()
            {
                if(isValidInstance())
                {
                    ImcLog.logInfo(umcInstance, TAG, "SurfaceCreated", null);
                }
                else
                {
                    listener.onError(100,
                            "umcInstance is not valid inside surfaceCreated");
                }
                // From here on the holder's own events arrive through surfHolderCallback rather
                // than through this method.
                surfaceHolder.addCallback(surfHolderCallback);
            }
        });
    }

    /**
     * Only logs or reports an error; surfHolderCallback stays registered on whatever holder it was
     * added to.
     */
    public void surfaceDestroyed()
    {
        postToHandler(new Runnable()
        {
            @Override
            public void run()
            {
                if(isValidInstance())
                {
                    ImcLog.logInfo(umcInstance, TAG, "surfaceDestroyed", null);
                }
                else
                {
                    listener.onError(100,
                            "umcInstance is not valid inside surfaceDestroyed");
                }
            }
        });
    }

    /**
     * Receives events from each holder passed to surfaceCreated. Every event is posted to the
     * handler thread, so native code sees the surface in order with queued commands; only
     * surfaceCreated reaches native code, the other two only log.
     */
    SurfaceHolder.Callback surfHolderCallback = new SurfaceHolder.Callback()
    {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        ImcLog.logInfo(umcInstance, TAG, "surfaceChanged", null);
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside surfaceChanged");
                    }
                }
            });
        }

        // The holder itself is handed to native code, on the handler thread, once the surface
        // exists.
        public void surfaceCreated(final SurfaceHolder holder)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    // While casting there is no native surface, so the event is reported as error
                    // 100 instead of calling nativeSurfaceCreated.
                    if(isValidInstance() && !isCasting())
                    {
                        nativeSurfaceCreated(umcInstance, holder);
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside surfHolderCallback::surfaceCreated");
                    }
                }
            });
        }

        public void surfaceDestroyed(SurfaceHolder holder)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        ImcLog.logInfo(umcInstance, TAG, "surfaceDestroyed", null);
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside surfaceDestroyed");
                    }
                }
            });
        }
    };

    /**
     * Handles each event on the handler thread rather than the caller's, so listener methods run
     * there. cb is taken as an ordinal of EUMCCbType, so 3 is UMC_CB_STATE_CHANGED and 22 is
     * UMC_CB_DOWNLOAD_STATUS; cb_String and cb_Data carry payloads whose type depends on the
     * event.
     */
    public void onAppCallbackIMC(final int cb, final String cb_String, final Object cb_Data)
    {
        postToHandler(new Runnable()
        {
            @Override
            public void run()
            {
                // cb is expected to lie between 0 and 24, the ordinals of EUMCCbType.
                final EUMCCbType callBkType = EUMCCbType.values()[cb];
                // For state events the extra log text is the state name, so cb_Data 16 logs
                // IMC_STATE_DONE; for every other event it is the raw id.
                ImcLog.logInfo(umcInstance, TAG, "onAppCallbackIMC called callbackType=" + callBkType.name(),
                        (callBkType == EUMCCbType.UMC_CB_STATE_CHANGED ? getImcStateString(((Integer)cb_Data).intValue()) : String
                                .valueOf(cb)));

            switch(callBkType)
            {
                case UMC_CB_DEVICE_REGISTERED:
                    listener.onDeviceRegistered();
                break;
                case UMC_CB_INIT_COMPLETE:
                    listener.onInitCompleted();
                break;
                case UMC_CB_PLAY_READY:
                    listener.onPlayReady();
                break;
                // Events with an empty case, like this one, are logged above but never passed to
                // the listener.
                case UMC_CB_MARKER_FOUND:
                break;
                // onInfo codes used in this method: 4 for a program change with cb_Data, 5 for
                // preload complete, and 6, 7 and 8 for the three download status subtypes.
                case UMC_CB_PROGRAM_CHANGED:
                    listener.onInfo(4, cb_Data, null);
                break;
                case UMC_CB_SUCCESS:
                break;
                case UMC_CB_MEDIA_CALL_ERROR:
                break;
                case UMC_CB_PRELOAD_COMPLETE:
                    listener.onInfo(5, null, null);
                break;
                case UMC_CB_AUDIO_MUTED:
                break;
                case UMC_CB_AUDIO_UNMUTED:
                break;
                case UMC_CB_PLATFORM_DATA:
                    ImcLog.logInfo(umcInstance, TAG, "onAppCallbackIMC::UMC_CB_PLATFORM_DATA, message=" + cb_String, null);
                    // Only the SURFACE_CREATED message is acted on: cb_Data must then be a
                    // SurfaceView, and a non-null one is handed to the listener. Any other
                    // platform message is only logged.
                    if(cb_String.equals(SURFACE_CREATED))
                    {
                        try
                        {
                            final SurfaceView surfaceView = (SurfaceView)cb_Data;
                            if(surfaceView != null)
                            {
                                listener.onSurfaceViewCreated(surfaceView);
                            }
                        }
                        catch(ClassCastException cce)
                        {
                            ImcLog.logError(umcInstance, TAG, "Failed to cast data into SurfaceView", null);
                        }
                    }
                break;
                // mPlayStarted is updated before the state is routed. While casting, a state 16
                // that arrives before stop() is not passed on and only releases restartLatch so
                // onStarted can continue; every other state, and state 16 after stop(), goes to
                // onStateChanged.
                case UMC_CB_STATE_CHANGED:
                    try
                    {
                        int state =  ((Integer)cb_Data).intValue();

                        // 1: play started, 16: done
                        if(state == 1)
                        {
                            mPlayStarted = true;
                        }
                        else if(state == 16)
                        {
                            mPlayStarted = false;
                        }

                        // isCasting() is evaluated when the event is handled, so a state 16 from
                        // the native side during onStarting only reaches the latch if the cast
                        // manager already reports itself enabled.
                        if(isCasting())
                        {
                            if(state == 16 && !stopRequested)
                            {
                                if(restartLatch != null)
                                {
                                    restartLatch.countDown();
                                }
                            }
                            else
                            {
                                listener.onStateChanged(state);
                            }
                        }
                        else
                        {
                            listener.onStateChanged(state);
                        }
                    }
                    catch(ClassCastException cce)
                    {
                        ImcLog.logError(umcInstance, TAG, "Integer cast operation error in UMC_CB_STATE_CHANGED ", null);
                    }
                break;
                case UMC_CB_BUFFER_UNDERRUN:
                break;
                case UMC_CB_SEEK_DONE:
                break;
                // Both bitrate events parse cb_String as a decimal int, so "2500000" gives
                // 2500000; a non-numeric string is logged and the listener is not called.
                case UMC_CB_VIDEO_BITRATE_CHANGED:
                case UMC_CB_AUDIO_BITRATE_CHANGED:
                    try
                    {
                        int bitrate = Integer.valueOf(cb_String);
                        listener.onBitrateChanged(bitrate);
                    }
                    catch(NumberFormatException e)
                    {
                        ImcLog.logError(umcInstance, TAG, "Integer cast operation error in UMC_CB_BITRATE_CHANGED ", null);
                    }
                break;
                // cb_Data must be an Integer; any other type is logged and the listener is not
                // called.
                case UMC_CB_MEDIA_TYPE_CHANGED:
                    try
                    {
                        int mediaType = ((Integer)cb_Data).intValue();
                        listener.onMediaTypeChanged(mediaType);
                    }
                    catch(ClassCastException cce)
                    {
                        ImcLog.logError(umcInstance, TAG, "Integer cast operation error in UMC_CB_MEDIA_TYPE_CHANGED ", null);
                    }
                break;
                case UMC_CB_CB_MAX:
                break;
                case UMC_CB_DOWNLOAD_STATUS:
                    try
                    {
                        // cb_String holds the subtype's ordinal and cb_Data the value passed on:
                        // "1" gives onInfo 6, "2" gives 7 and "3" gives 8, while "0" and "4" only
                        // log an error.
                        EUMCDownloadStatus downloadStatus =  EUMCDownloadStatus.values()[Integer.valueOf(cb_String).intValue()];
                        switch(downloadStatus)
                        {
                            case UMC_DOWNLOAD_STATUS_SEGMENTS_DOWNLOADED:
                            {
                                listener.onInfo(6, cb_Data, null);
                            }
                            break;
                            case UMC_DOWNLOAD_STATUS_SEGMENTS_EXPECTED:
                            {
                                listener.onInfo(7, cb_Data, null);
                            }
                            break;
                            case UMC_DOWNLOAD_STATUS_MEDIA_SIZE:
                            {
                                listener.onInfo(8, cb_Data, null);
                            }
                            break;
                            default:
                            {
                                ImcLog.logError(umcInstance, TAG, "invalid UMC_CB_DOWNLOAD_STATUS message ", null);
                            }
                        }
                    }
                    catch(ClassCastException cce)
                    {
                        ImcLog.logError(umcInstance, TAG, "Integer cast operation error in UMC_CB_DOWNLOAD_STATUS ", null);
                    }
                break;
                case UMC_CB_BYTES_TRANSFERRED:
                break;
                case UMC_CB_TRANSFER_DURATION:
                break;
                case UMC_CB_THROUGHPUT_SAMPLES:
                break;
                case UMC_CB_TRACKS_CHANGED:
                break;
                case UMC_CB_DROPPED_FRAMES:
                break;
                // Helper.getBooleanValue converts cb_Data; a ClassCastException from it is logged
                // and the listener is not called.
                case UMC_CB_OUT_OF_HOME_BLOCKED_CHANGED:
                    boolean outOfHomeBlockedEnabled = false;
                    try
                    {
                        outOfHomeBlockedEnabled = Helper.getBooleanValue(cb_Data);
                        listener.onOutOfHomeBlockedChanged(outOfHomeBlockedEnabled);
                    }
                    catch(ClassCastException cce)
                    {
                        ImcLog.logError(umcInstance, TAG, "Integer cast operation error in UMC_CB_OUT_OF_HOME_BLOCKED_CHANGED", null);
                    }
                break;
                default:
                    ImcLog.logError(umcInstance, TAG, "cb type is not valid in onAppCallbackIMC", null);
                break;
            }
            }
        });
    }

    /**
     * Error reports are posted to the handler thread like events, so they reach the listener in
     * order with them. A null message is replaced so the listener never receives null as the
     * message; extraInfo is passed through as given, possibly null.
     */
    public void onAppErrorCallbackIMC(final int statusCode, final String message, final String extraInfo)
    {
        postToHandler(new Runnable()
        {
            @Override
            public void run()
            {
                if(message != null)
                {
                    listener.onError(statusCode, message, extraInfo);
                }
                else
                {
                    listener.onError(statusCode, "error message is null", extraInfo);
                }
            }
        });
    }

    /**
     * The native router queues the bookmark and reports nothing back; the cast router only logs.
     */
    public void setBookmark(String m4mUid, int playPosition)
    {
        router.setBookmark(umcInstance, m4mUid, playPosition);
    }

    /**
     * Returns 0 after onError when invalid, and 0 while casting. The native query runs on the
     * caller's thread.
     */
    public int getBookmark(String m4mUid)
    {
        int pos = 0;
        if(isValidInstance())
        {
            pos = router.getBookmark(umcInstance, m4mUid);
        }
        else
        {
            listener.onError(100, "Invalid umcInstance in setBookmark");
        }

        return pos;
    }

    /**
     * The router fills the new map in place and the map is returned even when the status is
     * nonzero, so a failure yields an empty or partly filled map. There is no instance check;
     * while casting the map stays empty and the status is 0.
     */
    public Map<String, Integer> getAllBookmarks()
    {
        Map<String, Integer> bookmarks = new HashMap<String, Integer>();
        int result = router.getAllBookmark(umcInstance, bookmarks);
        if(result != 0)
        {
            ImcLog.logError(umcInstance, TAG, "getAllBookmarks return : status", Integer.toString(result));
        }
        return bookmarks;
    }

    public void deleteAllBookmarks()
    {
        router.deleteAllBookmarks(umcInstance);
    }

    /**
     * Adds one entry with Map.put, so a repeated key replaces the value stored before.
     */
    public void JNI_putBookmark(Map<String, Integer> map, String key, int value)
    {
        map.put(key, value);
    }

    /**
     * Static, so no instance is needed, but the native libraries must have loaded in the static
     * block.
     */
    public static String getIMCVersion()
    {
        return umcGetIMCVersion();
    }

    /**
     * Returns 0 after onError when invalid, and 0 while casting; the native query runs on the
     * caller's thread.
     */
    public long getDownloadedSize()
    {
        long result = 0;
        if(isValidInstance())
        {
            result = router.getDownloadedSize(umcInstance);
        }
        else
        {
            listener.onError(100,
                    "Invalid umcInstance in getDownloadedSize");
        }

        return result;
    }

    /**
     * Same pattern as getDownloadedSize: 0 with onError when invalid, 0 while casting, a direct
     * native query otherwise.
     */
    public long getMediaSize()
    {
        long result = 0;
        if(isValidInstance())
        {
            result = router.getMediaSize(umcInstance);
        }
        else
        {
            listener.onError(100, "Invalid umcInstance in getMediaSize");
        }
        return result;
    }

    /**
     * Same pattern again; the cast router reports 0 and logs that bandwidth is not available.
     */
    public int getBandwidth()
    {
        int result = 0;
        if(isValidInstance())
        {
            result = router.getBandWidth(umcInstance);
        }
        else
        {
            listener.onError(100, "Invalid umcInstance in getBandwidth");
        }
        return result;
    }

    /**
     * Same pattern; 0 while casting and when invalid.
     */
    public int getBitrate()
    {
        int result = 0;
        if(isValidInstance())
        {
            result = router.getBitrate(umcInstance);
        }
        else
        {
            listener.onError(100, "Invalid umcInstance in getBitrate");
        }
        return result;
    }

    /**
     * false when invalid; while casting the answer comes from castMgr.isCCEnabled().
     */
    public boolean getCC()
    {
        boolean result = false;
        if(isValidInstance())
        {
            result = router.getCC(umcInstance);
        }
        else
        {
            listener.onError(100, "Invalid umcInstance in getCC");
        }
        return result;
    }

    /**
     * nextProgram and prevProgram are queued on the native path and only logged while casting.
     */
    public void nextProgram()
    {
        router.nextProgram(umcInstance);
    }

    public void prevProgram()
    {
        router.prevProgram(umcInstance);
    }

    /**
     * Queued on the native path; while casting it is forwarded at once to castMgr.liveNow.
     */
    public void liveNow()
    {
        router.liveNow(umcInstance);
    }

    /**
     * While casting, rewindEnabled, forwardEnabled and timeshiftEnabled all report
     * castMgr.isTimeshiftEnabled(); natively each has its own query on the caller's thread.
     */
    public boolean rewindEnabled()
    {
        boolean result = false;
        if(isValidInstance())
        {
            result = router.rewindEnabled(umcInstance);
        }
        else
        {
            listener.onError(100,
                    "Invalid umcInstance in rewindEnabled");
        }

        return result;
    }

    /**
     * Returns false after onError when invalid.
     */
    public boolean forwardEnabled()
    {
        boolean result = false;
        if(isValidInstance())
        {
            result = router.forwardEnabled(umcInstance);
        }
        else
        {
            listener.onError(100,
                    "Invalid umcInstance in forwardEnabled");
        }
        return result;
    }

    /**
     * Returns false after onError when invalid.
     */
    public boolean timeshiftEnabled()
    {
        boolean result = false;
        if(isValidInstance())
        {
            result = router.timeShiftEnabled(umcInstance);
        }
        else
        {
            listener.onError(100,
                    "Invalid umcInstance in umcTimeShiftEnabled");
        }
        return result;
    }

    /**
     * Both favorite calls are queued natively and only logged while casting; mediaUID and
     * queueName are passed on unchanged.
     */
    public void addToFavorite(String mediaUID, String queueName)
    {
        router.addToFavorite(umcInstance, mediaUID, queueName);
    }

    public void removeFromFavorite(String mediaUID, String queueName)
    {
        router.removeFromFavorite(umcInstance, mediaUID, queueName);
    }

    /**
     * Starts from an empty array for the invalid case; a valid router's result, including null, is
     * returned as is.
     */
    public String[] getAudioTracks()
    {
        String result[] = new String[0];
        if(isValidInstance())
        {
            result = router.getAudioTracks(umcInstance);
        }
        else
        {
            listener.onError(100,
                    "umcInstance is invalid in getAudioTracks");
        }
        return result;
    }

    /**
     * Same as getAudioTracks: empty array after onError when invalid, the router's array
     * otherwise.
     */
    public String[] getSubtitles()
    {
        String result[] = new String[0];
        if(isValidInstance())
        {
            result = router.getSubtitles(umcInstance);
        }
        else
        {
            listener.onError(100,
                    "umcInstance is invalid in getSubtitles");
        }
        return result;
    }

    /**
     * Track names go on as given; the native path queues them and the cast path forwards them at
     * once.
     */
    public void setAudio(String audio)
    {
        router.setAudio(umcInstance, audio);
    }

    public void setSubtitle(String subtitle)
    {
        router.setSubtitle(umcInstance, subtitle);
    }

    /**
     * Returns "" after onError when invalid; the router's string otherwise, queried on the
     * caller's thread.
     */
    public String getCurrentAudio()
    {
        String result = "";
        if(isValidInstance())
        {
            result = router.getCurrentAudio(umcInstance);
        }
        else
        {
            listener.onError(100,
                    "getCurrentAudio is called when umcInstance is null");
        }
        return result;
    }

    /**
     * Returns "" after onError when invalid.
     */
    public String getCurrentSubtitle()
    {
        String result = "";
        if(isValidInstance())
        {
            result = router.getCurrentSubtitle(umcInstance);
        }
        else
        {
            listener.onError(100,
                    "getCurrentSubtitle is called when umcInstance is null");
        }
        return result;
    }

    /**
     * The subtitle style calls from here to setSubtitleWindowBackgroundOpacity only act on the
     * native path, each queued on the handler thread; while casting every one of them just logs.
     */
    public void resetSubtitleParameter()
    {
        router.resetSubtitleParameter(umcInstance);
    }

    /**
     * Colour and opacity values go through unchanged; their encoding is whatever the native layer
     * expects.
     */
    public void setSubtitleFontBackgroundColor(int color)
    {
        router.setSubtitleFontBackgroundColor(umcInstance, color);
    }

    public void setSubtitleFontBackgroundOpacity(int opacity)
    {
        router.setSubtitleFontBackgroundOpacity(umcInstance, opacity);
    }

    public void setSubtitleFontBold(boolean bold)
    {
        router.setSubtitleFontBold(umcInstance, bold);
    }

    public void setSubtitleFontColor(int color)
    {
        router.setSubtitleFontColor(umcInstance, color);
    }

    public void setSubtitleFontEdgeColor(int color)
    {
        router.setSubtitleFontEdgeColor(umcInstance, color);
    }

    public void setSubtitleFontEdgeOpacity(int opacity)
    {
        router.setSubtitleFontEdgeOpacity(umcInstance, opacity);
    }

    public void setSubtitleFontEdgeType(int edgeType)
    {
        router.setSubtitleFontEdgeType(umcInstance, edgeType);
    }

    public void setSubtitleFontItalic(boolean italic)
    {
        router.setSubtitleFontItalic(umcInstance, italic);
    }

    public void setSubtitleFontName(String font)
    {
        router.setSubtitleFontName(umcInstance, font);
    }

    public void setSubtitleFontOpacity(int opacity)
    {
        router.setSubtitleFontOpacity(umcInstance, opacity);
    }

    public void setSubtitleFontSizeScale(int size)
    {
        router.setSubtitleFontSizeScale(umcInstance, size);
    }

    public void setSubtitleFontUnderline(boolean underline)
    {
        router.setSubtitleFontUnderline(umcInstance, underline);
    }

    public void setSubtitleWindowBackgroundColor(int color)
    {
        router.setSubtitleWindowBackgroundColor(umcInstance, color);
    }

    public void setSubtitleWindowBackgroundOpacity(int opacity)
    {
        router.setSubtitleWindowBackgroundOpacity(umcInstance, opacity);
    }

    /**
     * setCC, setSubtitleState and setMaxBandwidth work on both routers: queued natively, forwarded
     * at once while casting; the status they return is dropped here.
     */
    public void setCC(boolean bCCMode)
    {
        router.SetCC(umcInstance, bCCMode);
    }

    public void setSubtitleState(boolean state)
    {
        router.SetSubtitleState(umcInstance, state);
    }

    /**
     * maxBandwidth is passed unchanged; no range check is made here.
     */
    public void setMaxBandwidth(int maxBandwidth)
    {
        router.SetMaxBandwidth(umcInstance, maxBandwidth);
    }

    public void setLogLevel(final int prioLevel)
    {
        // 1 -> native level 1, 2 -> native level 0, anything else -> native level 2
        int currentLevel = 2;
        switch(prioLevel)
        {
            case 1:
                currentLevel = 1;
            break;
            case 2:
                currentLevel = 0;
            break;
            default:
            break;
        }

        // The native router queues this without an instance check, so it takes effect even before
        // init; the cast router forwards the same mapped level to the cast manager.
        router.setLogLevel(currentLevel);
    }

    // network related

    public void setHomeStatus(int homeStatus)
    {
        // Queued on the native path; the cast router only logs.
        router.setHomeStatus(umcInstance, homeStatus);
    }

    /**
     * The static home-status calls need no instance, only the loaded libraries, and go to native
     * code on the caller's thread whatever the router is.
     */
    public static int getInHomeStatus()
    {
        return umcGetInHomeStatus();
    }

    /**
     * The Boolean is passed as an Object, so null reaches native code as null rather than as
     * false.
     */
    public static int getInHomeStatus(String detectionURL, String detectionServiceURLType,
            Boolean redirectDetectionRequest, String sourceIP, String ifStr)
    {
        return umcGetInHomeStatusFromParams(detectionURL, detectionServiceURLType, redirectDetectionRequest, sourceIP, ifStr);
    }

    /**
     * Returns true only when the native call returns 0.
     */
    public static boolean setInHomeToken(String token, String ttl)
    {
        int ttlTime = umcSetInHomeToken(token, ttl);
        return ttlTime == 0;
    }

    /**
     * Returns true only when the native status is 0; isSTSTokenNeeded is passed as an Object like
     * the flag above.
     */
    public static boolean setInHomeDetectionServiceURL(String siteUid, String serviceUid, Boolean isSTSTokenNeeded)
    {
        int status = umcSetInHomeDetectionServiceURL(siteUid, serviceUid, isSTSTokenNeeded);
        return status == 0;
    }

    // Callback types delivered by the native layer; the ordinal is the callback id
    private enum EUMCCbType
    {
        UMC_CB_DEVICE_REGISTERED,// 0 onDeviceRegistered
        UMC_CB_INIT_COMPLETE,// 1 onInitCompleted
        UMC_CB_PLAY_READY,// 2 onPlayReady
        UMC_CB_STATE_CHANGED,// 3 onStateChanged
        UMC_CB_VIDEO_BITRATE_CHANGED,// 4 onBitrateChanged
        UMC_CB_AUDIO_BITRATE_CHANGED,// 5 onBitrateChanged
        UMC_CB_MEDIA_TYPE_CHANGED,// 6 onMediaTypeChanged
        UMC_CB_MARKER_FOUND,// 7
        UMC_CB_MEDIA_CALL_ERROR,// 8
        UMC_CB_SUCCESS,// 9
        UMC_CB_PLATFORM_DATA, // 10 contains CB string to identify
        // the actual callback and CB_DATA which is defined by CB string
        UMC_CB_SEEK_DONE,// 11

        UMC_CB_OUT_OF_HOME_BLOCKED_CHANGED,// 12 onOutOfHomeBlockedChanged
        UMC_CB_PROGRAM_CHANGED,// 13
        UMC_CB_AUDIO_MUTED,// 14
        UMC_CB_AUDIO_UNMUTED, // 15
        UMC_CB_DROPPED_FRAMES, // 16

        UMC_CB_BYTES_TRANSFERRED, // 17
        UMC_CB_TRANSFER_DURATION,// 18
        UMC_CB_THROUGHPUT_SAMPLES,// 19
        UMC_CB_BUFFER_UNDERRUN,// 20
        UMC_CB_TRACKS_CHANGED,// 21

        // Offline notifications for download split into types
        UMC_CB_DOWNLOAD_STATUS, // segments downloaded, expected, media size
        /**
         * Counting on from 21, UMC_CB_DOWNLOAD_STATUS is 22, this constant 23 and UMC_CB_CB_MAX
         * 24; inserting or moving any constant changes every later id that onAppCallbackIMC
         * decodes.
         */
        UMC_CB_PRELOAD_COMPLETE,

        UMC_CB_CB_MAX
    }

    // Subtypes for UMC_CB_DOWNLOAD_STATUS notification
    private enum EUMCDownloadStatus
    {
        /**
         * Ordinals 0 to 4 decoded from cb_String in onAppCallbackIMC; only 1, 2 and 3 are acted
         * on, and the MIN and MAX entries fall to the logged default.
         */
        UMC_DOWNLOAD_STATUS_MIN,
        UMC_DOWNLOAD_STATUS_SEGMENTS_DOWNLOADED,
        UMC_DOWNLOAD_STATUS_SEGMENTS_EXPECTED,
        UMC_DOWNLOAD_STATUS_MEDIA_SIZE,
        UMC_DOWNLOAD_STATUS_MAX;
    }

    /**
     * Used only to build log text; any state outside 0 to 16 gives "UNKNOWN".
     */
    private String getImcStateString(int state)
    {
        String s = "UNKNOWN";
        switch(state)
        {
            case 0:
                s = "IMC_STATE_PLAY_NONE";
            break;
            case 1:
                s = "IMC_STATE_PLAY_STARTED";
            break;
            case 2:
                s = "IMC_STATE_PLAY_PAUSED";
            break;
            case 3:
                s = "IMC_STATE_PLAY_RESUMED";
            break;
            case 4:
                s = "IMC_STATE_PLAY_STOPPED";
            break;
            case 5:
                s = "IMC_STATE_PLAY_COMPLETED";
            break;
            case 6:
                s = "IMC_STATE_BUFFERING_STARTED";
            break;
            case 7:
                s = "IMC_STATE_BUFFERING_STOPPED";
            break;
            case 8:
                s = "IMC_STATE_DOWNLOAD_STARTED";
            break;
            case 9:
                s = "IMC_STATE_DOWNLOAD_STOPPED";
            break;
            case 10:
                s = "IMC_STATE_DOWNLOAD_COMPLETED";
            break;
            case 11:
                s = "IMC_STATE_DOWNLOAD_PAUSED";
            break;
            case 12:
                s = "IMC_STATE_DOWNLOAD_RESUMED";
            break;
            case 13:
                s = "IMC_STATE_DOWNLOAD_CANCELLED";
            break;
            case 14:
                s = "IMC_STATE_ADS_STARTED";
            break;
            case 15:
                s = "IMC_STATE_ADS_COMPLETED";
            break;
            case 16:
                s = "IMC_STATE_DONE";
            break;
        }
        return s;
    }

    /**
     * Ordinals 0 to 3 are the values convertPropertyValue sends to native code, so their order is
     * part of that exchange.
     */
    private enum PLAYER_TYPES
    {
        UMC_PLAYER_NATIVE_MEDIAPLAYER,
        UMC_PLAYER_EXOPLAYER,
        UMC_PLAYER_TELVINEX,
        UMC_PLAYER_UNKNOWN,
    }

    // Cast callbacks
    @Override
    public void onStarting()
    {
        // Runs when a cast session starts. A fresh latch is made before the stop so the state 16
        // it leads to can release it; the stop goes straight to the router chosen by the last
        // Initialize rather than through stop(), so stopRequested stays false and that state 16
        // reaches the latch instead of the listener.
        Log.d(TAG, "onStarting");
        // The copy replaces imcCfg, and it is this object that onStarted later passes to
        // Initialize.
        imcCfg = imcCfg.getCopy();
        restartLatch = new CountDownLatch(1);

        // A nonzero status is only logged; the restart in onStarted still waits on the latch.
        int result = router.stop(umcInstance);
        if(result != 0)
        {
            ImcLog.logError(umcInstance, TAG, "stop failed: status", Integer.toString(result));
        }
    }

    @Override
    public void onStarted()
    {
        // Blocks the calling thread up to LATCH_TIMEOUT, 20 s, waiting for state 16, and goes on
        // after a timeout or interruption as well. Initialize then sees isCasting() true, selects
        // ImcManagerToCast and sets umcInstance to 0, and init starts the cast manager with the
        // stored bForceReg.
        Log.d(TAG, "onStarted");
        // Nothing is restarted if stop() was called or no latch was ever created.
        if(!stopRequested && restartLatch != null)
        {
            try
            {
                if(restartLatch.await(LATCH_TIMEOUT, TimeUnit.MILLISECONDS))
                {
                    Log.d(TAG, "restartLatch: success");
                }
                else
                {
                    Log.e(TAG, "restartLatch: timeout waiting for latch");
                }
            }
            catch(InterruptedException e)
            {
                Log.e(TAG, "restartLatch: failed with exception, e=" + e.getMessage(), e);
            }

            Initialize(cxt, imcCfg);
            init(bForceReg);
        }
    }

    @Override
    public void onStartFailed(int i)
    {
        // The cast error code only appears inside the message text; the code passed to onError is
        // 100.
        Log.e(TAG, "onStartFailed");
        listener.onError(100, "Failed to start cast session, e:" + i);
    }

    @Override
    public void onSessionEnding()
    {
        // Unless the app already stopped playback, the configuration is copied and the cast
        // playback stopped through the current router; a nonzero status is only logged.
        Log.d(TAG, "onSessionEnding");
        if(!stopRequested)
        {
            imcCfg = imcCfg.getCopy();

            final int result = router.stop(umcInstance);
            if(result != 0)
            {
                ImcLog.logError(umcInstance, TAG, "stop failed: status", Integer.toString(result));
            }
        }
    }

    @Override
    public void onSessionEnded(int i)
    {
        // Unless stop() was called, Initialize runs again; if the cast manager no longer reports
        // itself enabled, it picks the native router and creates a new native handle from the
        // copied configuration, and init then starts it with the stored bForceReg. No latch is
        // used on this path.
        Log.d(TAG, "onSessionEnded");
        if(!stopRequested)
        {
            Initialize(cxt, imcCfg);
            init(bForceReg);
        }
    }

    @Override
    public void onSessionSuspended(int i)
    {
        // Suspend and resume events only log, except a failed resume which is reported as error
        // 100; the router is not changed by any of them.
        Log.d(TAG, "onSessionSuspended");
    }

    @Override
    public void onSessionResuming(String s)
    {
        Log.d(TAG, "onSessionResuming");
    }

    @Override
    public void onSessionResumed(boolean b)
    {
        Log.d(TAG, "onSessionResumed");
    }

    @Override
    public void onSessionResumeFailed(int i)
    {
        Log.d(TAG, "onSessionResumeFailed");
        listener.onError(100, "Failed to resume cast session, e:" + i);
    }

    /**
     * Assigned in every constructor before Initialize, so postToHandler always finds a handler;
     * release() ends this thread.
     */
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper; every postToHandler call in this class goes through it.
     */
    private Handler handler;

    /**
     * Router used while casting. umcInstance is ignored throughout; each method either calls the
     * cast manager at once on the caller's thread or only logs an error and returns 0, null or
     * false. Nothing here is queued on the handler thread.
     */
    private class ImcManagerToCast implements ImcRouterIF
    {
        private final String TAG = ImcManagerToCast.class.getSimpleName();

        @Override
        public int prepareMedia(long umcInstance, int mode, String mediaUid, String encryptionType, final String iMCCfgToken)
        {
            // Media preparation is not done on this path; createPlayer while casting only logs
            // here.
            Log.e(TAG, "prepareMedia not available");
            return 0;
        }

        @Override
        public int setBoolProperty(long umcInstance, String key, boolean value)
        {
            // Values reach the cast manager raw; convertPropertyValue is not applied on this path
            // for any of the three types.
            castMgr.setProperty(key, value);
            return 0;
        }

        @Override
        public int setIntProperty(long umcInstance, String key, int value)
        {
            castMgr.setProperty(key, value);
            return 0;
        }

        @Override
        public int setFloatProperty(long umcInstance, String key, float value)
        {
            castMgr.setProperty(key, value);
            return 0;
        }

        @Override
        public int setSTSToken(long umcInstance, String strToken)
        {
            Log.e(TAG, "setSTSToken not available");
            return 0;
        }

        @Override
        public String getSTSToken(long umcInstance)
        {
            Log.e(TAG, "getSTSToken not available");
            return null;
        }

        @Override
        public int preload(long umcInstance)
        {
            Log.e(TAG, "preload not available");
            return 0;
        }

        @Override
        public int start(long umcInstance)
        {
            // start, play and resume all resume the cast playback.
            castMgr.resume();
            return 0;
        }

        @Override
        public int play(long umcInstance)
        {
            castMgr.resume();
            return 0;
        }

        @Override
        public int seek(long umcInstance, int pos)
        {
            Log.e(TAG, "Seek not available");
            // pos is forwarded to castMgr.seek after the log line.
            castMgr.seek(pos);
            return 0;
        }

        @Override
        public int pause(long umcInstance)
        {
            castMgr.pause();
            return 0;
        }

        @Override
        public int resume(long umcInstance)
        {
            castMgr.resume();
            return 0;
        }

        @Override
        public int stop(long umcInstance)
        {
            // stop, reset and release all stop the cast playback.
            castMgr.stop();
            return 0;
        }

        @Override
        public int cancel(long umcInstance)
        {
            Log.e(TAG, "Cancel not available");
            return 0;
        }

        @Override
        public int reset(long umcInstance)
        {
            castMgr.stop();
            return 0;
        }

        @Override
        public int release(long umcInstance)
        {
            castMgr.stop();
            return 0;
        }

        @Override
        public int getVideoDuration(long umcInstance)
        {
            // Returned as is; ImcManager.getVideoDuration turns a negative value into 0.
            return castMgr.getVideoDuration();
        }

        @Override
        public int getVideoPosition(long umcInstance)
        {
            return castMgr.getVideoPosition();
        }

        @Override
        public String[] getAudioTracks(long umcInstance)
        {
            return castMgr.getAudioTracks();
        }

        @Override
        public void setBookmark(long umcInstance, String m4mUid, int playPosition)
        {
           // Bookmark calls only log on this path; the getters return 0 and leave the map empty.
           Log.e(TAG, "setBookmark not available");
        }

        @Override
        public int getBookmark(long umcInstance, String m4mUid)
        {
            Log.e(TAG, "getBookmark not available");
            return 0;
        }

        @Override
        public int getAllBookmark(long umcInstance, Map<String, Integer> bookmarks)
        {
            Log.e(TAG, "getAllBookmark not available");
            return 0;
        }

        @Override
        public void deleteAllBookmarks(long umcInstance)
        {
            Log.e(TAG, "deleteAllBookmarks not available");
        }

        @Override
        public long getDownloadedSize(long umcInstance)
        {
            Log.e(TAG, "getDownloadedSize not available");
            return 0;
        }

        @Override
        public long getMediaSize(long umcInstance)
        {
            Log.e(TAG, "getMediaSize not available");
            return 0;
        }

        @Override
        public int getBandWidth(long umcInstance)
        {
            Log.e(TAG, "getBandWidth not available");
            return 0;
        }

        @Override
        public int getBitrate(long umcInstance)
        {
            Log.e(TAG, "getBitrate not available");
            return 0;
        }

        @Override
        public boolean getCC(long umcInstance)
        {
            // Closed caption state comes from the cast manager, not from native code.
            return castMgr.isCCEnabled();
        }

        @Override
        public void nextProgram(long umcInstance)
        {
            Log.e(TAG, "nextProgram not available");
        }

        @Override
        public void prevProgram(long umcInstance)
        {
            Log.e(TAG, "prevProgram not available");
        }

        @Override
        public void liveNow(long umcInstance)
        {
            // Live jumps are forwarded to the cast manager.
            castMgr.liveNow();
        }

        @Override
        public boolean rewindEnabled(long umcInstance)
        {
            // rewind, forward and time shift share this one answer from the cast manager.
            return castMgr.isTimeshiftEnabled();
        }

        @Override
        public boolean forwardEnabled(long umcInstance)
        {
            return castMgr.isTimeshiftEnabled();
        }

        @Override
        public boolean timeShiftEnabled(long umcInstance)
        {
            return castMgr.isTimeshiftEnabled();
        }

        @Override
        public void addToFavorite(long umcInstance, String mediaUid, String token)
        {
            Log.e(TAG, "addToFavorite not available");
        }

        @Override
        public void removeFromFavorite(long umcInstance, String mediaUid, String token)
        {
            Log.e(TAG, "removeFromFavorite not available");
        }

        @Override
        public String[] getSubtitles(long umcInstance)
        {
            return castMgr.getSubtitles();
        }

        @Override
        public void setAudio(long umcInstance, String audio)
        {
            castMgr.setAudio(audio);
        }

        @Override
        public void setSubtitle(long umcInstance, String subtitle)
        {
            castMgr.setSubtitle(subtitle);
        }

        @Override
        public String getCurrentAudio(long umcInstance)
        {
            return castMgr.getCurrentAudio();
        }

        @Override
        public String getCurrentSubtitle(long umcInstance)
        {
            return castMgr.getCurrentSubtitle();
        }

        @Override
        public void setLogLevel(int logLevel)
        {
            // Receives the level already mapped by ImcManager.setLogLevel.
            castMgr.setLogLevel(logLevel);
        }

        @Override
        public int SetCC(long umcInstance, boolean bCCMode)
        {
            castMgr.setCC(bCCMode);
            return 0;
        }

        @Override
        public int SetSubtitleState(long umcInstance, boolean state)
        {
            castMgr.setSubtitleState(state);
            return 0;
        }

        @Override
        public int SetMaxBandwidth(long umcInstance, int maxBandwidth)
        {
            // The bandwidth value goes on unchanged to the cast manager.
            castMgr.setMaxBandWidth(maxBandwidth);
            return 0;
        }

        @Override
        public ImcProgInfo getProgramInfo(long umcInstance)
        {
            Log.e(TAG, "getProgramInfo not available");
            return null;
        }

        @Override
        public int setHomeStatus(long umcInstance, int status)
        {
            Log.e(TAG, "setHomeStatus not available");
            return 0;
        }

        @Override
        public Hashtable getAppHttpHeaders(long umcInstance)
        {
            Log.e(TAG, "getAppHttpHeaders not available");
            // null here becomes an empty Hashtable in ImcManager.getAppHttpHeaders.
            return null;
        }

        @Override
        public boolean setAppHttpHeaders(long umcInstance,
                Hashtable<String, String> headerList)
        {
            Log.e(TAG, "setAppHttpHeaders not available");
            // false here is what ImcManager.setAppHttpHeaders returns while casting.
            return false;
        }

        @Override
        public void setSurfaceViewSize(long umcInstance, int width, int height)
        {
            Log.e(TAG, "setSurfaceViewSize not available");
        }

        @Override
        public void resetSubtitleParameter(long umcInstance)
        {
            Log.e(TAG, "resetSubtitleParameter not available");
        }

        @Override
        public void setSubtitleFontBackgroundColor(long umcInstance, int color)
        {
            Log.e(TAG, "setSubtitleFontBackgroundColor not available");
        }

        @Override
        public void setSubtitleFontBackgroundOpacity(long umcInstance,
                int opacity)
        {
            Log.e(TAG, "setSubtitleFontBackgroundOpacity not available");
        }

        @Override
        public void setSubtitleFontBold(long umcInstance, boolean bold)
        {
            Log.e(TAG, "setSubtitleFontBold not available");
        }

        @Override
        public void setSubtitleFontColor(long umcInstance, int color)
        {
            Log.e(TAG, "setSubtitleFontColor not available");
        }

        @Override
        public void setSubtitleFontEdgeColor(long umcInstance, int color)
        {
            Log.e(TAG, "setSubtitleFontEdgeColor not available");
        }

        @Override
        public void setSubtitleFontEdgeOpacity(long umcInstance, int edgeOpacity)
        {
            Log.e(TAG, "setSubtitleFontEdgeOpacity not available");
        }

        @Override
        public void setSubtitleFontEdgeType(long umcInstance,
                int subtitleFontEdgeType)
        {
            Log.e(TAG, "setSubtitleFontEdgeType not available");
        }

        @Override
        public void setSubtitleFontItalic(long umcInstance, boolean italic)
        {
            Log.e(TAG, "setSubtitleFontItalic not available");
        }

        @Override
        public void setSubtitleFontName(long umcInstance, String font)
        {
            Log.e(TAG, "setSubtitleFontName not available");
        }

        @Override
        public void setSubtitleFontOpacity(long umcInstance, int opacity)
        {
            Log.e(TAG, "setSubtitleFontOpacity not available");
        }

        @Override
        public void setSubtitleFontSizeScale(long umcInstance, int size)
        {
            Log.e(TAG, "setSubtitleFontSizeScale not available");
        }

        @Override
        public void setSubtitleFontUnderline(long umcInstance,
                boolean underline)
        {
            Log.e(TAG, "setSubtitleFontUnderline not available");
        }

        @Override
        public void setSubtitleWindowBackgroundColor(long umcInstance, int color)
        {
            Log.e(TAG, "setSubtitleWindowBackgroundColor not available");
        }

        @Override
        public void setSubtitleWindowBackgroundOpacity(long umcInstance,
                int opacity)
        {
            Log.e(TAG, "setSubtitleWindowBackgroundOpacity not available");
        }

      @Override
        public int setPlaySpeed(long umcInstance, float playSpeed)
        {
            // Play speed has no effect while casting; 0 is returned to ImcManager.setPlaySpeed.
            return 0;
        }
    }

    /**
     * Router used when not casting. Commands are wrapped in tasks on the handler thread that
     * recheck isValidInstance when they run and log any nonzero native status, while the method
     * itself returns 0 at once. Queries call native code straight away on the caller's thread and
     * return its result; the umcInstance a task uses is the value passed in when it was queued.
     */
    private class ImcManagerToUMC implements ImcRouterIF
    {
        @Override
        public int prepareMedia(final long umcInstance, final int mode, final String mediaUid, final String encryptionType, final String iMCCfgToken)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    // An invalid instance at run time is reported as error 100 and nothing is
                    // prepared.
                    if(isValidInstance())
                    {
                        // The token is stored only if it is non-blank, so " " is skipped, and
                        // always before umcPrepareMedia runs.
                        if(imcCfg != null && iMCCfgToken != null && !iMCCfgToken.trim().isEmpty())
                        {
                            ImcLog.logDebug(umcInstance, TAG, "Setting appToken", null);
                            imcCfg.setAppToken(iMCCfgToken);
                        }
                        int result = umcPrepareMedia(umcInstance, mode, mediaUid, encryptionType);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "UMCManager_prepareMedia failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside createPlayer");
                    }
                }
            });
            // Returns 0 even if the queued prepare later fails; failures only show up in the log
            // or through onError.
            return 0;
        }

        @Override
        public int setBoolProperty(final long umcInstance, final String key, final boolean value)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        // The same recheck, call and log pattern is used by the property, token,
                        // preload and playback tasks below.
                        int result = umcSetBoolProperty(umcInstance, key, value);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "failure in umcSetBool Property: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside setProperty");
                    }
                }
            });
            return 0;
        }

        @Override
        public int setIntProperty(final long umcInstance, final String key, final int value)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int convertedValue = value;
                        // Conversion happens on the handler thread when the task runs; keys
                        // outside IMC_PROPERTIES skip it.
                        if(IMC_PROPERTIES.contains(key))
                        {
                            convertedValue = convertPropertyValue(key, value);
                        }
                        // The converted value, not the caller's, is what native code receives.
                        int result = umcSetIntProperty(umcInstance, key, convertedValue);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "failure in umcSetIntProperty: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside setProperty");
                    }
                }
            });
            return 0;
        }

        @Override
        public int setFloatProperty(final long umcInstance, final String key, final float value)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcSetFloatProperty(umcInstance, key, value);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "failure in umcSetBool Property: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside setProperty");
                    }
                }
            });
            return 0;
        }

        @Override
        public int setSTSToken(final long umcInstance, final String token)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcSetSTSToken(umcInstance, token);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "UMCManager_setSTSToken failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside setInt Property");
                    }
                }
            });
            return 0;
        }

        @Override
        public String getSTSToken(final long umcInstance)
        {
            // Queried on the caller's thread, unlike setSTSToken, which is queued.
            return umcGetSTSToken(umcInstance);
        }

        @Override
        public int preload(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcPreload(umcInstance);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "preload failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside preload");
                    }
                }
            });
            return 0;
        }

        @Override
        public int start(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcStart(umcInstance);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "start failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside start");
                    }
                }
            });
            return 0;
        }

        @Override
        public int play(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcPlay(umcInstance);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "play failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside umcPlay");
                    }
                }
            });
            return 0;
        }

        @Override
        public int seek(final long umcInstance, final int playPosition)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcSeek(umcInstance, playPosition);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "seek failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside seek");
                    }
                }
            });
            return 0;
        }

        @Override
        public int pause(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcPause(umcInstance);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "pause failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside pause");
                    }
                }
            });
            return 0;
        }

        @Override
        public int resume(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcResume(umcInstance);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG, "resume failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside resume");
                    }
                }
            });
            return 0;
        }

        @Override
        public int stop(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        // When this router is current, the stop issued by onStarting also comes
                        // through here.
                        int result = umcStop(umcInstance);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "stop failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside stop");
                    }
                }
            });
            return 0;
        }

        @Override
        public int cancel(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcCancel(umcInstance);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "cancel failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside cancel");
                    }
                }
            });
            return 0;
        }

        @Override
        public int reset(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcReset(umcInstance);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "reset failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        // Only logged: the listener answers an error with a reset, which would
                        // come back here with the same error for ever.
                        ImcLog.logError(umcInstance, TAG,
                                "umcInstance is not valid inside reset", null);
                    }
                }
            });
            return 0;
        }

        @Override
        public int release(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        // Queued just before ImcManager.release quits the thread; quitSafely still
                        // lets this task run.
                        int result = umcRelease(umcInstance);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "release failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside release");
                    }
                }
             });
            return 0;
        }

        @Override
        public int getVideoDuration(final long umcInstance)
        {
            // Before the first state 1, or after a state 16, duration and position report 0
            // without a native call.
            if(!mPlayStarted)
            {
                return 0;
            }

            return umcGetVideoDuration(umcInstance);
        }

        @Override
        public int getVideoPosition(final long umcInstance)
        {
            if (!mPlayStarted)
            {
                return 0;
            }

            return umcGetVideoPosition(umcInstance);
        }

        @Override
        public String[] getAudioTracks(final long umcInstance)
        {
            // Track, bookmark, size, bandwidth, bitrate and caption queries in this class all run
            // on the caller's thread.
            return umcGetAudioTracks(umcInstance);
        }

        @Override
        public void setBookmark(final long umcInstance, final String m4mUid, final int playPosition)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        // The native call returns nothing, so unlike the commands above no failure
                        // status can be logged.
                        umcSetBookmark(umcInstance, m4mUid, playPosition);
                    }
                    else
                    {
                        listener.onError(100,
                                "Invalid umcInstance in setBookmark");
                    }
                }
            });
        }

        @Override
        public int getBookmark(final long umcInstance, final String m4mUid)
        {
            // A direct native query; ImcManager.getBookmark has already checked the instance.
            return umcGetBookmark(umcInstance, m4mUid);
        }

        @Override
        public int getAllBookmark(final long umcInstance, final Map<String, Integer> bookmarks)
        {
            // Native code fills the map it is given; ImcManager.getAllBookmarks passes a fresh
            // HashMap and returns it afterwards.
            return umcGetAllBookmark(umcInstance, bookmarks);
        }

        @Override
        public void deleteAllBookmarks(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcDeleteAllBookmarks(umcInstance);
                    }
                    else
                    {
                        listener.onError(100,
                                "Invalid umcInstance in deleteAllBookmarks");
                    }
                }
            });
        }

        @Override
        public long getDownloadedSize(final long umcInstance)
        {
            return umcGetDownloadedSize(umcInstance);
        }

        @Override
        public long getMediaSize(final long umcInstance)
        {
            return umcGetMediaSize(umcInstance);
        }

        @Override
        public int getBandWidth(final long umcInstance)
        {
            return umcGetBandWidth(umcInstance);
        }

        @Override
        public int getBitrate(final long umcInstance)
        {
            return umcGetBitrate(umcInstance);
        }

        @Override
        public boolean getCC(final long umcInstance)
        {
            return umcGetCC(umcInstance);
        }

        @Override
        public void nextProgram(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        // Void native calls here and below log nothing on failure; only an invalid
                        // instance is reported, as error 100.
                        umcNextProgram(umcInstance);
                    }
                    else
                    {
                        listener.onError(100,
                                "Invalid umcInstance in nextProgram");
                    }
                }
            });
        }

        @Override
        public void prevProgram(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcPrevProgram(umcInstance);
                    }
                    else
                    {
                        listener.onError(100,
                                "Invalid umcInstance in prevProgram");
                    }
                }
            });
        }

        @Override
        public void liveNow(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcLiveNow(umcInstance);
                    }
                    else
                    {
                        listener.onError(100,
                                "Invalid umcInstance in liveNow");
                    }
                }
            });
        }

        @Override
        public boolean rewindEnabled(final long umcInstance)
        {
            return umcRewindEnabled(umcInstance);
        }

        @Override
        public boolean forwardEnabled(final long umcInstance)
        {
            return umcForwardEnabled(umcInstance);
        }

        @Override
        public boolean timeShiftEnabled(final long umcInstance)
        {
            return umcTimeShiftEnabled(umcInstance);
        }

        @Override
        public int setPlaySpeed(final long umcInstance, final float playSpeed)
        {
            // Unlike the other commands, play speed is set synchronously on the caller's thread,
            // so its status reaches ImcManager.setPlaySpeed.
            return umcSetPlaySpeed(umcInstance, playSpeed);
        }

        @Override
        public void addToFavorite(final long umcInstance, final String mediaUID, final String queueName)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcAddToFavorite(umcInstance, mediaUID, queueName);
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is invalid in addToFavorite");
                    }
                }
            });
        }

        @Override
        public void removeFromFavorite(final long umcInstance, final String mediaUID, final String queueName)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcRemoveFromFavorite(umcInstance, mediaUID, queueName);
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is invalid in removeFromFavorite");
                    }
                }
            });
        }

        @Override
        public String[] getSubtitles(final long umcInstance)
        {
            return umcGetSubtitles(umcInstance);
        }

        @Override
        public void setAudio(final long umcInstance, final String audio)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetAudio(umcInstance, audio);
                    }
                    else
                    {
                        listener.onError(100,
                                "setAudio is called when umcInstance is  null");
                    }
                }
            });
        }

        @Override
        public void setSubtitle(final long umcInstance, final String subtitle)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitle(umcInstance, subtitle);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitles is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public String getCurrentAudio(final long umcInstance)
        {
            return umcGetCurrentAudio(umcInstance);
        }

        @Override
        public String getCurrentSubtitle(final long umcInstance)
        {
            return umcGetCurrentSubtitle(umcInstance);
        }

        @Override
        public void setLogLevel(final int logLevel)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    // No instance check: the level is set even before a native handle exists.
                    umcSetLogLevel(logLevel);
                }
            });
        }

        @Override
        public int SetCC(final long umcInstance, final boolean bCCMode)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        // SetCC, SetSubtitleState and SetMaxBandwidth log a nonzero native status,
                        // but the caller has already received 0.
                        int result = umcSetCC(umcInstance, bCCMode);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "umcSetCC failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside setInt Property");
                    }
                }
            });
            return 0;
        }

        @Override
        public int SetSubtitleState(final long umcInstance, final boolean state)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcSetSubtitleState(umcInstance, state);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "umcSetSubtitleState failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside setSubtitleState Property");
                    }
                }
            });
            return 0;
        }

        @Override
        public int SetMaxBandwidth(final long umcInstance, final int maxBandwidth)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcSetMaxBandwidth(umcInstance, maxBandwidth);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "umcSetCC failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside setMaxBandWidth Property");
                    }
                }
            });
            return 0;
        }

        @Override
        public ImcProgInfo getProgramInfo(final long umcInstance)
        {
            return umcGetProgramInfo(umcInstance);
        }

        @Override
        public int setHomeStatus(final long umcInstance, final int homeStatus)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        int result = umcSetHomeStatus(umcInstance, homeStatus);
                        if(result != 0)
                        {
                            ImcLog.logError(umcInstance, TAG,
                                    "setHomeStatus failed: status", Integer.toString(result));
                        }
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside setHomeStatus");
                    }
                }
            });
            return 0;
        }

        @Override
        public Hashtable getAppHttpHeaders(final long umcInstance)
        {
            // Called on the caller's thread; a null result becomes an empty Hashtable in
            // ImcManager.getAppHttpHeaders.
            return umcGetAppHttpHeaders(umcInstance);
        }

        @Override
        public boolean setAppHttpHeaders(final long umcInstance, final Hashtable<String, String> headerList)
        {
            // The native result is returned directly to ImcManager.setAppHttpHeaders.
            return umcSetAppHttpHeaders(umcInstance, headerList);
        }

        @Override
        public void setSurfaceViewSize(final long umcInstance, final int newWidth, final int newHeight)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        // The new width and height reach native code only when the task runs.
                        umcSetSurfaceViewSize(umcInstance, newWidth, newHeight);
                    }
                    else
                    {
                        listener.onError(100,
                                "umcInstance is not valid inside setSurfaceViewSize");
                    }
                }
            });
        }

        @Override
        public void resetSubtitleParameter(final long umcInstance)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        // Each subtitle style task below follows the same pattern: recheck the
                        // instance, then a void native call, with error 100 if the check fails.
                        umcResetSubtitleParameter(umcInstance);
                    }
                    else
                    {
                        listener.onError(100,
                                "resetSubtitleParameter is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontBackgroundColor(final long umcInstance, final int bgcolor)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontBackgroundColor(umcInstance, bgcolor);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleFontBackgroundColor is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontBackgroundOpacity(final long umcInstance, final int alpha)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontBackgroundOpacity(umcInstance, alpha);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleFontBackgroundOpacity is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontBold(final long umcInstance, final boolean bold)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontBold(umcInstance, bold);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleFontBold is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontColor(final long umcInstance, final int color)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontColor(umcInstance, color);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleFontColor is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontEdgeColor(final long umcInstance, final int edgeColor)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontEdgeColor(umcInstance, edgeColor);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleFontEdgeColor is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontEdgeOpacity(final long umcInstance, final int edgeOpacity)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontEdgeOpacity(umcInstance, edgeOpacity);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleFontEdgeOpacity is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontEdgeType(final long umcInstance, final int subtitleFontEdgeType)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontEdgeType(umcInstance, subtitleFontEdgeType);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleFontEdgeType is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontItalic(final long umcInstance, final boolean italic)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontItalic(umcInstance, italic);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleFontItalic is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontName(final long umcInstance, final String font)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontName(umcInstance, font);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleFontName is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontOpacity(final long umcInstance, final int opacity)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontOpacity(umcInstance, opacity);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleFontOpacity is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontSizeScale(final long umcInstance, final int size)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontSizeScale(umcInstance, size);
                    }
                    else
                    {
                        listener.onError(100,
                                "umcSetSubtitleFontSizeScale is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleFontUnderline(final long umcInstance, final boolean underline)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleFontUnderline(umcInstance, underline);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleFontUnderline is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleWindowBackgroundColor(final long umcInstance, final int color)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleWindowBackgroundColor(umcInstance, color);
                    }
                    else
                    {
                        listener.onError(100,
                                "setSubtitleWindowBackgroundColor is called when umcInstance is null");
                    }
                }
            });
        }

        @Override
        public void setSubtitleWindowBackgroundOpacity(final long umcInstance, final int alpha)
        {
            postToHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isValidInstance())
                    {
                        umcSetSubtitleWindowBackgroundOpacity(umcInstance, alpha);
                    }
                    else
                    {
                        listener.onError(100,
                                "umcSetSubtitleWindowBackgroundOpacity is called when umcInstance is null");
                    }
                }
            });
        }

        /**
         * Natives declared on this nested class bind to JNI symbols under its own binary name,
         * separate from the declarations on ImcManager, so renaming or moving this class changes
         * every symbol the native libraries must provide.
         */
        public native void sdkInit();

        public native long CreateUMCManager(long configuration);

        public native int InitializeUMCManager(long umcInstance, boolean bForceReg);

        /**
         * The holder goes to native code as a plain Object.
         */
        public native void nativeSurfaceCreated(long umcInstance, Object holder);

        private native int umcPrepareMedia(long umcInstance, int mode, String mediaUid, String encryptionType);

        private native int umcSetBoolProperty(long umcInstance, String key, boolean value);

        private native int umcSetIntProperty(long umcInstance, String key, int value);

        private native int umcSetFloatProperty(long umcInstance, String key, float value);

        private native int umcSetSTSToken(long umcInstance, String token);

        private native String umcGetSTSToken(long umcInstance);

        private native int umcPreload(long umcInstance);

        private native int umcStart(long umcInstance);

        private native int umcPlay(long umcInstance);

        private native int umcSeek(long umcInstance, int pos);

        private native int umcPause(long umcInstance);

        private native int umcResume(long umcInstance);

        private native int umcStop(long umcInstance);

        private native int umcCancel(long umcInstance);

        private native int umcReset(long umcInstance);

        private native int umcRelease(long umcInstance);

        private native int umcGetVideoDuration(long umcInstance);

        private native int umcGetVideoPosition(long umcInstance);

        private native String[] umcGetAudioTracks(long umcInstance);

        private native void umcSetBookmark(long umcInstance, String m4mUid, int playPosition);

        private native int umcGetBookmark(long umcInstance, String m4mUid);

        private native int umcGetAllBookmark(long umcInstance, Map<String, Integer> bookmarks);

        private native void umcDeleteAllBookmarks(long umcInstance);

        private native long umcGetDownloadedSize(long umcInstance);

        private native long umcGetMediaSize(long umcInstance);

        private native int umcGetBandWidth(long umcInstance);

        private native int umcGetBitrate(long umcInstance);

        private native boolean umcGetCC(long umcInstance);

        private native void umcNextProgram(long umcInstance);

        private native void umcPrevProgram(long umcInstance);

        private native void umcLiveNow(long umcInstance);

        private native boolean umcRewindEnabled(long umcInstance);

        private native boolean umcForwardEnabled(long umcInstance);

        private native boolean umcTimeShiftEnabled(long umcInstance);

        private native int umcSetPlaySpeed(long umcInstance, float playSpeed);

        private native void umcAddToFavorite(long umcInstance, String mediaUID, String queueName);

        private native void umcRemoveFromFavorite(long umcInstance, String mediaUID, String queueName);

        private native String[] umcGetSubtitles(long umcInstance);

        private native void umcSetAudio(long umcInstance, String audio);

        private native void umcSetSubtitle(long umcInstance, String subtitle);

        private native String umcGetCurrentAudio(long umcInstance);

        private native String umcGetCurrentSubtitle(long umcInstance);

        private native void umcSetLogLevel(int logLevel);

        private native int umcSetCC(long umcInstance, boolean bCCMode);

        private native int umcSetSubtitleState(long umcInstance, boolean state);

        private native int umcSetMaxBandwidth(long umcInstance, int maxBandwidth);

        private native ImcProgInfo umcGetProgramInfo(long umcInstance);

        private native Hashtable<?, ?> umcGetAppHttpHeaders(long umcInstance);

        private native boolean umcSetAppHttpHeaders(long umcInstance, Hashtable<String, String> additionalHttpHeaders);

        private native void umcSetSurfaceViewSize(long umcInstance, final int newWidth, final int newHeight);

        private native int umcSetHomeStatus(long umcInstance, int homeStatus);

        private native void umcResetSubtitleParameter(long umcInstance);

        private native void umcSetSubtitleFontBackgroundColor(long umcInstance, int bgcolor);

        private native void umcSetSubtitleFontBackgroundOpacity(long umcInstance, int alpha);

        private native void umcSetSubtitleFontBold(long umcInstance, boolean bold);

        private native void umcSetSubtitleFontColor(long umcInstance, int color);

        private native void umcSetSubtitleFontEdgeColor(long umcInstance, int edgeColor);

        private native void umcSetSubtitleFontEdgeOpacity(long umcInstance, int edgeOpacity);

        private native void umcSetSubtitleFontEdgeType(long umcInstance, int subtitleFontEdgeType);

        private native void umcSetSubtitleFontItalic(long umcInstance, boolean italic);

        private native void umcSetSubtitleFontName(long umcInstance, String font);

        private native void umcSetSubtitleFontOpacity(long umcInstance, int opacity);

        private native void umcSetSubtitleFontSizeScale(long umcInstance, int size);

        private native void umcSetSubtitleFontUnderline(long umcInstance, boolean underline);

        private native void umcSetSubtitleWindowBackgroundColor(long umcInstance, int color);

        private native void umcSetSubtitleWindowBackgroundOpacity(long umcInstance, int alpha);
    }

    /**
     * Called from Initialize and surfHolderCallback; these bind under ImcManager's own JNI name.
     */
    private native long CreateUMCManager(long configuration);

    private native int InitializeUMCManager(long umcInstance, boolean bForceReg);

    private native void nativeSurfaceCreated(long umcInstance, Object holder);

    /**
     * Runs on each Initialize that takes the native path, before CreateUMCManager.
     */
    private native void sdkInit();

    /**
     * The static natives below work without a native handle and back the static home-status and
     * version methods.
     */
    private static native int umcGetInHomeStatus();

    /**
     * Public as well as wrapped by getIMCVersion, so either name gives the same string.
     */
    public static native String umcGetIMCVersion();

    /**
     * The Boolean flag from getInHomeStatus arrives here typed as Object.
     */
    private static native int umcGetInHomeStatusFromParams(String detectionURL, String detectionServiceURLType,
            Object redirectDetectionRequest, String sourceIP, String ifStr);

    private static native int umcSetInHomeToken(String stsOnly, String ttl);

    private static native int umcSetInHomeDetectionServiceURL(String oid, String type, Object isSTSTokenNeeded);

    public void getMdsToken()
    {
        ImcLog.logInfo(umcInstance, TAG, "getMdsToken()::Not implemented yet", null);
    }
}
