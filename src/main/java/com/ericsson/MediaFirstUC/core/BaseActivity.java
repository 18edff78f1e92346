/*
 * Hosts a web browser view inside an Android activity that relies on native libraries, and manages
 * the splash screen, offline handling and restarts around it. A subclass calls the layout-id
 * setters before super.onCreate. onCreate then registers the event receivers, inflates the main
 * layout and loads the native libraries, after which loadWebView builds the browser in the web
 * frame. Splash, reload timer, offline timer and offline view share the browser field and a few
 * flags. openSplashScreen arms a reload timer that restarts the browser if the splash is never
 * closed, and closing the splash disarms it. restartWebView tears down the browser, rebuilds it
 * and holds a partial wake lock until onAppQueryable reports the page is ready or the activity
 * stops.
 */
package com.ericsson.MediaFirstUC.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ericsson.MediaFirstUC.net.NetworkBroadcastReceiver;
import com.ericsson.MediaFirstUC.views.DebugView;
import com.ericsson.MediaFirstUC.views.FWAController;
import com.ericsson.MediaFirstUC.web.IPageLoadNotify;
import com.ericsson.MediaFirstUC.web.UCWebBrowser;
import com.ericsson.MediaFirstUC.web.WebBridge;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

/**
 * Implements IPageLoadNotify so the browser can report each URL it starts loading through
 * onPageLoading, which may close the splash early.
 */
public class BaseActivity extends Activity implements IPageLoadNotify {

    private static final String TAG                                             = "BaseActivity";

    /**
     * Package names of the three WebView providers. Browser features count as available when any
     * one of them is enabled, and reloadOnNetworkChange, loadWebView and
     * dismissOfflineLayoutIfVisible check them in the same way.
     */
    protected static final String WEBVIEW_PACKAGE_NAME                          = "com.google.android.webview";
    protected static final String WEBVIEW_PACKAGE_NAME_AOSP                     = "com.android.webview";
    protected static final String WEBVIEW_PACKAGE_NAME_AMAZON                   = "com.amazon.webview.chromium";

    /**
     * Tag of the partial wake lock that restartWebView acquires and that onAppQueryable or onStop
     * releases.
     */
    private static final String WAKELOCK_TAG                                    = "MediafirstUC::RestartWakelock";

    protected static final String EXTRA_FROM_HOME_KEY                           = "android.intent.extra.FROM_HOME_KEY";

    /**
     * Read from native configuration at the end of onCreate. When it is true, createWebView
     * attaches a DebugView to the web container on every call.
     */
    private boolean               isDebug                                       = false;
    protected boolean             isTestApplication                             = false;

    // Base Activity reference to this for override
    private BaseActivity self = this;
    /**
     * Assigned at the very start of onCreate, before the early-termination check, so getInstance
     * returns the most recently created activity even if it stopped early.
     */
    private static BaseActivity instance = null;

    // Integration of the Ericsson UC WebBrowser
    private WebBridge             webBridge                                     = null;
    /**
     * Current browser, or null before loadWebView, during a restart after the old one is
     * destroyed, and after onDestroy. This is why nearly every use checks it for null first.
     */
    protected UCWebBrowser        webBrowser                                    = null;

    // Auxiliary instance variables
    protected boolean             launchedWithNewUrl                            = false;
    /**
     * False while a page is being (re)loaded, set by loadWebView, restartWebView and
     * network-driven reloads. Only onAppQueryable sets it back to true.
     */
    protected boolean             isAppQueryable                                = false;


    // Resources layout ID's
    //
    // These must be set by the derived activity in order to enable the use of the common splash screen animation, main frame layout
    private int                   mainActivityLayout                            = 0;

    /**
     * Zero means no splash frame is known. openSplashScreen inflates splashLayoutId into the main
     * frame when no frame with this id exists and stores the new view's id here.
     * closeSplashScreen(true) removes that view and resets the id to 0.
     */
    private int                   splashFrameId                                 = 0;
    private int                   splashLayoutId                                = 0;
    /**
     * Id of the ImageView whose background AnimationDrawable is started when the splash opens and
     * stopped when it closes.
     */
    private int                   splashAnimation                               = 0;

    /**
     * Layout that loadWebView swaps in when the native test framework is requested.
     */
    private int                   testActivityLayout                            = 0;

    /**
     * Id of the offline frame that isOfflineLayoutVisible and dismissOfflineLayout look up. It
     * stays -1 until setOfflineFrameLayoutId is called.
     */
    private int                   offlineFrameLayoutId                          = -1;

    // Event Translator
    protected EventTranslatorBridge eventTranslatorBridge                       = null;

    /**
     * Created in onCreate but only registered for connectivity changes by startBroadcastReceiver,
     * and unregistered by stopBroadcastReceiver.
     */
    protected NetworkBroadcastReceiver networkBroadcastReceiver                 = null;

    /**
     * A subclass sets this before super.onCreate to skip receiver registration, layout inflation
     * and native library loading.
     */
    protected boolean              earlyTermination                             = false;
    protected boolean              isInitialized                                = false;
    protected boolean              isBroadcastReceiverRegistered                = false;


    /**
     * Set when a restart is requested while the app is in the background. onStart consumes it and
     * performs the deferred restart.
     */
    private boolean refreshOnWakeUp                                             = false;
    /**
     * Created lazily and non-reference-counted, and nulled on release so the next acquire creates
     * a fresh lock.
     */
    private PowerManager.WakeLock restartWakeLock                               = null;

    protected DebugView           debugView                                     = null;

    /**
     * Guards against opening the splash twice. Only the runnable in closeSplashScreen clears it,
     * so repeated close calls stop the animation and broadcast removal once.
     */
    private boolean               splashAnimationInProgress                     = false;
    /**
     * True while the empty offline view is shown (browser hidden and paused).
     * closeEmptyOfflineView uses it to decide whether a restart is needed.
     */
    private boolean               offlinePageOpen                               = false;

    /**
     * Non-null only while a countdown runs, which is what isOfflineTimerStarted reports.
     */
    private CountDownTimer        offlineModeTimer                              = null;
    /**
     * Non-null only while a reload countdown runs. startWebviewReloadTimer returns early when it
     * is set, so at most one reload timer is pending.
     */
    private CountDownTimer        reloadWebViewTimer                            = null;
    /**
     * Set by restartWebView so that the next splash close also reports the app as being in the
     * foreground again.
     */
    private boolean               sendForegroundEventOnCloseSplash              = false;

    /**
     * Static count of timer-driven browser restarts since the last stopWebviewReloadTimer.
     * openSplashScreen arms a new reload timer only while it is at most RELOAD_WEBVIEW_LIMIT.
     */
    private static int            mReloadWebviewCounter                         = 0;
    /**
     * Tick interval of the reload countdown. onTick does nothing, so only the timeout from
     * resources matters.
     */
    private static final int      RELOAD_WEBVIEW_LOADING_TICK_MS                = 10 * 1000;
    /**
     * The offline countdown opens the offline view 6000 ms after it starts. Its 1000 ms ticks do
     * nothing.
     */
    private static final int      OFFLINE_MODE_LOADING_TIMEOUT                  = 6000;
    private static final int      OFFLINE_MODE_LOADING_TICK                     = 1000;
    /**
     * Traced from a count of 0: the first expiry restarts the browser and the re-opened splash
     * still re-arms because 0 <= 1, then the count becomes 1. The second expiry sets
     * launchedWithNewUrl because 1 >= 1, re-arms and counts to 2. The third expiry sets it again,
     * but 2 > 1 so no further timer is started.
     */
    private static final int      RELOAD_WEBVIEW_LIMIT                          = 1;

    /**
     * Marks this as a test application.
     * Call this setup method before super.onCreate.
     */
    protected void setIsTestApplication(boolean isTest) {
        isTestApplication = isTest;
    }

    /**
     * Sets the XML layout for this application's main activity.
     * Call this setup method before super.onCreate.
     */
    protected void setMainActivityLayout(int mainActivity) {
        // Passed straight to setContentView in onCreate, so it must be set before super.onCreate.
        mainActivityLayout = mainActivity;
    }

    /**
     * Sets the Splash Frame Layout ID for this application's main activity.
     * Call this setup method before super.onCreate.
     */
    protected void setSplashFrameId(int splashFrame) {
        splashFrameId = splashFrame;
    }

    /**
     * Sets the Splash Layout ID for this application's main activity.
     * Call this setup method before super.onCreate.
     */
    protected void setSplashLayoutId(int splashLayout) {
        splashLayoutId = splashLayout;
    }

    /**
     * Sets the splash animation for this application's main activity.
     * Call this setup method before super.onCreate.
     */
    protected void setSplashAnimation(int splash) {
        splashAnimation = splash;
    }

    /**
     * Sets the XML layout for this application's test activity.
     * Call this setup method before super.onCreate.
     */
    protected void setTestActivityLayout(int testActivity) {
        testActivityLayout = testActivity;
    }

    /**
     * Unlike the other setters, timing does not matter here, because the id is looked up only when
     * offline layout visibility is checked or changed.
     */
    protected void setOfflineFrameLayoutId(int offlineLayout) {
        offlineFrameLayoutId = offlineLayout;
    }

    /**
     * Returns the reference to the current running base activity instance.
     */
    public static BaseActivity getInstance() {
        return instance;
    }

    /**
     * Base activity onCreate method.  Loads the UI layout based on mainActivityLayout set by
     * the derived class, registers this activity with Helper and loads the native libraries.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        // Set before super.onCreate so getInstance already works while the framework and subclass
        // hooks run.
        instance = this;

        super.onCreate(savedInstanceState);

        // With early termination none of the receivers, layout or native libraries below exist.
        // onDestroy copes because it checks for null receivers and for the libraries-loaded flag.
        if (earlyTermination) {
            Log.d(TAG, "onCreate() - subclass is terminating early, exiting.");
            return;
        }

        // One receiver is registered under two filters, and the single unregisterReceiver call in
        // onDestroy removes both registrations.
        eventTranslatorBridge = new EventTranslatorBridge();
        registerReceiver(eventTranslatorBridge, EventTranslatorBridge.EventTranslatorIntentFilter);
        registerReceiver(eventTranslatorBridge, EventTranslatorBridge.EventTranslatorPackageSchemeIntentFilter);
        networkBroadcastReceiver = new NetworkBroadcastReceiver();

        // Set again in onStart, because onStop clears it each time the activity becomes invisible.
        Helper.setActivity(this);

        setContentView(mainActivityLayout);
        // loadLibs throws UnsatisfiedLinkError when no core native library loads, so the
        // libraries-loaded flag below is set only after a successful load. onDestroy relies on
        // that flag to decide whether nativeShutdown may be called.
        loadLibs();

        Helper.setLibrariesLoaded(true);

        // Queried only after loadLibs because it is a native call.
        isDebug = NativeHelper.ShowDebugUI();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();

        Helper.setActivity(this);
        // The flag is cleared before restarting because restartWebView sets it again if the app is
        // still reported as in the background.
        if (refreshOnWakeUp) {
            Log.d(TAG, "refresh WebView to recover after sleep");
            setRefreshOnWakeUpFlag(false);
            restartWebView();
        }

        // Paired with webBrowser.onPause in onStop, so the browser runs only while the activity is
        // visible.
        if (webBrowser != null) {
            webBrowser.onResume();
        }
    }

    public void onAppQueryable() {
        Log.d(TAG, "onAppQueryable");
        // Once the page reports it is queryable, the pending offline timeout is cancelled so the
        // offline view does not replace a working page.
        stopOfflineModeTimeoutTimer();
        isAppQueryable = true;
        // Drop the restart wakelock
        releaseRestartWakeLock();
    }

    public boolean isAppQueryable() {
        return isAppQueryable;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        // Network and internet status is refreshed on every resume, because connectivity may have
        // changed while the activity was hidden.
        NetworkBroadcastReceiver.refreshNetworkAndInternetStatus(this, true);
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");

        if (webBrowser != null) {
            // Pausing the browser here rather than in onPause keeps it running while the activity
            // is only partly covered.
            webBrowser.onPause();
        }

        super.onStop();

        // Releases the restart wake lock so it is not held while the activity is invisible, even
        // if the reload never completed.
        releaseRestartWakeLock();

        Helper.setActivity(null);
    }

    @Override
    public void onRestart() {
        Log.d(TAG, "onRestart()");
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // Only the event translator is unregistered here. The network receiver is handled
        // separately through stopBroadcastReceiver.
        if (eventTranslatorBridge != null) {
            try {
                // An unregister that fails throws IllegalArgumentException, which is caught.
                unregisterReceiver(eventTranslatorBridge);
            } catch (IllegalArgumentException except) {
                Log.e(TAG, "Unable to unregisterReceiver: " + except.getMessage());
            }
        }

        // nativeShutdown is skipped when early termination or a failed load left the native
        // libraries unloaded.
        if (Helper.getLibrariesLoaded()) {
            nativeShutdown();
        }
        Helper.setMainActivity(null);
        webBridge = null;
        // The browser is destroyed before super.onDestroy and the field is nulled, so later
        // callbacks see no browser.
        if (webBrowser != null) {
            webBrowser.onDestroy();
            webBrowser = null;
        }
        debugView = null;

        super.onDestroy();
    }

    /**
     * The system calls onTrimMemory to notify the app that it should release unnecessary memory resources.
     * If enabled by configuration, the WebView is restarted when the trim level is at least TRIM_MEMORY_COMPLETE.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.w(TAG, "onTrimMemory(): requested for level " + level);

        // Stays true when the configuration lookup throws, so trimming is on unless configuration
        // explicitly gives a value other than 1.
        boolean enableTrimMemory = true;
        try {
            // Trim handling defaults to enabled when the configuration lookup throws
            // NoSuchElementException.
            enableTrimMemory = NativeHelper.getConfigurationInteger(34, 18) == 1;
        } catch (NoSuchElementException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        Log.d(TAG, "RefreshWebClient: enableTrimMemory is " + enableTrimMemory);

        if (enableTrimMemory) {
            // TRIM_MEMORY_COMPLETE is the highest trim level, so lower levels are only logged and
            // only the most severe one restarts the browser.
            if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                Log.d(TAG, "onTrimMemory(): resetting the webview to attempt to release memory");
                NativeHelper.BroadcastEvent("AppLifecycleEventAddress", "AppSystemLowMemoryEvent", null, false);
                restartWebView();
            }
        }
    }

    public void setRefreshOnWakeUpFlag(boolean refresh) {
        Log.d(TAG, "setRefreshOnWakeUpFlag - " + refresh);
        this.refreshOnWakeUp = refresh;
    }

    /**
     * Reloads the browser's initial URL. It does nothing when there is no browser to take the URL
     * from.
     */
    public void restartWebView() {
        if (webBrowser != null) {
            restartWebView(webBrowser.getInitialUrl());
        }
    }

    public void restartWebView(String url) {
        // A restart while in the background is deferred by setting the flag, and onStart then
        // calls restartWebView again with the initial URL rather than this one.
        if (Helper.isInBackground()) {
            Log.d(TAG, "App is in background. Restart the webview on resume");
            setRefreshOnWakeUpFlag(true);
            return;
        }

        // The partial wake lock keeps the CPU running through teardown and reload. onAppQueryable
        // or onStop releases it.
        acquireRestartWakeLock();
        if (url == null || url.length() == 0) {
            Log.e(TAG, "restartWebView: error invalid URL specified");
            return;
        }

        Log.w(TAG, "restartWebView() called with url = " + url);
        // stop playback and report the app as terminating
        NativeHelper.SendEvent("videoPlayerEventAddress", "videoPlayerEventAddress", "stopAll", null, false);
        NativeHelper.SendEvent("PlatformApplicationEventAddress", "AppLifecycleEventAddress", "AppStatusTerminatingEvent", null, false);
        sendForegroundEventOnCloseSplash = true;
        // Native code is told to forget the bridge and browser before the browser is destroyed,
        // and createWebView later hands it the new pair.
        NativeHelper.SetWebPtrsNative(null, null);

        if (webBrowser != null) {
            // The old content view is detached from its parent so the container holds only the new
            // browser's view after createWebView adds it.
            if (webBrowser.getContentView() != null && webBrowser.getContentView().getParent() != null) {
                Log.w(TAG, "createWebView - Remove webview content view from the parent.");
                ViewGroup parent = (ViewGroup) webBrowser.getContentView().getParent();
                parent.removeView(webBrowser.getContentView());
            }

            webBrowser.onDestroy();
            webBrowser = null;
        }
        if (debugView != null) {
            debugView = null;
        }
        try {
            // The new browser starts invisible and the splash covers it until closeSplashScreen
            // shows it again. If createWebView throws, the exception is only logged and the field
            // may stay null.
            createWebView(null, View.INVISIBLE);
            openSplashScreen();
            getWebBrowser().load(url, null);
            isAppQueryable = false;

        } catch (Exception except) {
            Log.e(TAG, "restartWebView: exception thrown while reloading webview", except);
        }
    }

    protected void loadLibs() {
        // Loads the C++ runtime and the DRM library first, then the first of three core library
        // variants that links, stopping at the first success.
        boolean libobse_done = false;
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("ericssondrm");
            String libNames[] = { "ericssonnative_ucgms", "ericssonnative_test", "ericssonnative" };
            for (String lib : libNames) {
                try {
                    System.loadLibrary(lib);
                    Log.d(TAG, "Loaded " + lib);
                    libobse_done = true;
                    break;
                } catch (UnsatisfiedLinkError exception) {
                    Log.d(TAG, "Unable to load " + lib + ": " + exception.getMessage());
                }
            }
        } catch (Exception | UnsatisfiedLinkError exception) {
            Log.e(TAG, "Exception raised: " + exception.getMessage());
        }

        if (!libobse_done) {
            throw new UnsatisfiedLinkError("Unable to load Ericsson native library, execution can not continue.");
        }

        // The player probe is a native method, so it can only run after a core library has loaded.
        boolean hasUcPlayer = tryLoadUCPlayer();
        Helper.setHasUCPlayer(hasUcPlayer);
    }

    protected native boolean tryLoadUCPlayer();


    private enum sequenceState {
        startupStart,
        startupPause,
        startupResume
     }

    /**
     * Hook that createWebView calls once each new browser has been attached. It does nothing by
     * default.
     */
    protected void registerBrowserProtocolHandlers(){

    }

    protected native void nativeInit(String[] obsePath);

    private native void nativeShutdown();

    protected native void nativeInitializeFwa();

    protected native void nativeInitPlayback();

    protected native void nativeShutdownPlayback();

    public native static String getVoiceProviderType();

    private void startFakeWebActivity() {
        // Expects a browser to exist; loadWebView calls it only after createWebView has succeeded.
        webBrowser.getContentView().setVisibility(View.INVISIBLE);
        FWAController controller = new FWAController();
        controller.Start();
    }

    // Open/Close Splash Screens
    protected int openSplashScreen() // Only used when app is started or reloaded
    {
        // Returns 0 as soon as the runnable is handed to the UI thread and 1 only if that hand-off
        // throws. All the view work happens inside the runnable.
        Log.i(TAG, "openSplashScreen");

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reload timer is armed before the in-progress check, so re-opening an
                    // already shown splash, as a restart does, still starts a new timer while the
                    // count is within the limit.
                    if (mReloadWebviewCounter <= RELOAD_WEBVIEW_LIMIT) {
                        startWebviewReloadTimer();
                    }

                    if (self.splashAnimationInProgress) {
                        return;
                    }

                    self.splashAnimationInProgress = true;

                    FrameLayout frameLayout = null;
                    // A positive id is looked up first. If it does not resolve to a view, the
                    // splash layout is inflated into the main frame sized to match it, and its
                    // root id becomes the new splash frame id.
                    if (self.splashFrameId > 0) {
                        frameLayout = (FrameLayout) self.findViewById(self.splashFrameId);
                    }

                    if (frameLayout == null) {
                        View view = LayoutInflater.from(self).inflate(self.splashLayoutId, null);

                        RelativeLayout mainFrame = (RelativeLayout) self.findViewById(R.id.mainFrame);

                        // transfer the actual size of the main frame to the spash screen
                        view.setMinimumWidth(mainFrame.getWidth());
                        view.setMinimumHeight(mainFrame.getHeight());
                        mainFrame.addView(view);

                        self.splashFrameId = view.getId();
                        view.setVisibility(View.VISIBLE);
                    } else {
                        frameLayout.setVisibility(View.VISIBLE);
                    }

                    // The browser is hidden while loading, and closeSplashScreen makes it visible
                    // again.
                    if (webBrowser != null) {
                        webBrowser.setVisibility(View.INVISIBLE);
                    }

                    ImageView splashImage = (ImageView) findViewById(splashAnimation);
                    AnimationDrawable splashAnimationDrawable = (AnimationDrawable) splashImage.getBackground();

                    if (splashAnimationDrawable != null) {
                        splashAnimationDrawable.start();
                        Log.d(TAG, "Splash screen opened.");
                    } else {
                        Log.e(TAG, "Splash screen image load error");
                    }

                    // broadcast event
                    NativeHelper.BroadcastEvent("PlatformApplicationEventAddress", "SplashScreenShowing", null, true);
                }
            });

            return 0;
        }

        catch (Exception exception) {
            Log.e(TAG, "openSplashScreen failure", exception);
            return 1;
        }
    }

    private void closeAndStopSplashScreenAnimation() {
        // Stopping the reload timer also resets the restart count to 0, so every successful splash
        // close restores the full reload budget.
        stopWebviewReloadTimer();
        View view = (View) self.findViewById(self.splashFrameId);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        ImageView splashImage = (ImageView) findViewById(splashAnimation);
        AnimationDrawable splashAnimationDrawable = null;

        if (splashImage != null) {
            splashAnimationDrawable = (AnimationDrawable) splashImage.getBackground();
            if (splashAnimationDrawable != null) {
                splashAnimationDrawable.stop();
            }
        }

        Log.d(TAG, "Splash screen closed.");

        // broadcast event
        NativeHelper.BroadcastEvent("PlatformApplicationEventAddress", "SplashScreenRemoved", null, true);

        // True only after a restart, so a normal first launch does not send the foreground event
        // here.
        if (sendForegroundEventOnCloseSplash) {
            Log.d(TAG, "Update app life cycle to Foreground event.");
            NativeHelper.SendEvent("PlatformApplicationEventAddress", "AppLifecycleEventAddress", "AppStatusInForegroundEvent", null, false);
        }

    }


    /**
     * Always returns 0. The close itself runs asynchronously on the UI thread.
     */
    public int closeSplashScreen()
    {
        closeSplashScreenNow();
        return(0);
    }

    public void closeSplashScreenNow() {
        closeSplashScreen(false);
    }

    /**
     * Closes the splash and also removes the inflated splash view from the main frame, so the next
     * open inflates it again.
     */
    protected void closeSplashScreenAndRemoveSplashView() {
        closeSplashScreen(true);
    }

    private void closeSplashScreen(final boolean remove) {
        Log.i(TAG, "closeSplashScreen");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closing when no splash is in progress skips the animation stop, the broadcasts
                // and the browser visibility change. Removal below can still happen.
                if (self.splashAnimationInProgress) {
                    self.splashAnimationInProgress = false;
                    Log.d(TAG, "Closing splash animation and making browser visible");
                    closeAndStopSplashScreenAnimation();

                    if (webBrowser != null) {
                        webBrowser.setVisibility(View.VISIBLE);
                    }
                }

                // Removal requires a positive id that still resolves to a view. The id is reset to
                // 0 so openSplashScreen inflates a fresh splash next time.
                if (remove && self.splashFrameId > 0) {
                    View view = (View) self.findViewById(self.splashFrameId);
                    if (view != null) {
                        RelativeLayout mainFrame = (RelativeLayout) self.findViewById(R.id.mainFrame);
                        mainFrame.removeView(view);
                        self.splashFrameId = 0;
                    }
                }
            }
        });
    }

    // Crash or Exception reporting
    protected String getDumpFolderPath() {
        return (getExternalCacheDir().getAbsolutePath());
    }

    /**
     * Always returns 0 once the handler is installed.
     */
    protected int initializeJavaGlobalExceptionHandler() {
        registerGlobalExceptionHandler();

        return 0;
    }

    private void registerGlobalExceptionHandler() {
        // Using untyped exception handler to catch all exceptions
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                File absolutePath = getExternalCacheDir();
                CrashDumpUtilities crashDump = new CrashDumpUtilities(absolutePath);

                crashDump.saveStackTrace(thread, ex);
                crashDump.saveLogCat();

                javaCrashSentinal();
            }

        });
    }

    private native void javaCrashSentinal();

    public void startWebviewReloadTimer() {
        // Returns early when a timer is already running, so repeated opens do not stack reload
        // timers.
        if (reloadWebViewTimer != null) {
            Log.d(TAG, "startWebviewReloadTimer: WebviewReloadTimer is already started, return");
            return;
        }

        // The timeout comes from an integer resource, and a negative value disables the reload
        // timer entirely.
        int reloadTimerTimeout = getResources().getInteger(R.integer.realod_webview_loading_timeout_ms);
        if (reloadTimerTimeout < 0) {
            Log.d(TAG, "startWebviewReloadTimer: Invalid reload timer. Not starting webview timer");
            return;
        }

        Log.d(TAG, "startWebviewReloadTimer: ReloadWebviewCounter: " + mReloadWebviewCounter + " Timeout value " + reloadTimerTimeout);
        reloadWebViewTimer = new CountDownTimer(reloadTimerTimeout, RELOAD_WEBVIEW_LOADING_TICK_MS) {
            @Override
            public void onFinish() {
                Log.w(TAG, "startWebviewReloadTimer expired, load webview");
                if (mReloadWebviewCounter >= RELOAD_WEBVIEW_LIMIT) {
                    Log.d(TAG, "startWebviewReloadTimer: Max reload count is reached. Set flag to clear cookie and cache");
                    launchedWithNewUrl = true;
                }
                // The field is cleared before restartWebView so that openSplashScreen, called
                // inside the restart, may arm the next timer. The count is raised only afterwards,
                // which is why the limit check there sees the old value.
                reloadWebViewTimer = null;
                restartWebView();
                mReloadWebviewCounter++;
            }

            @Override
            public void onTick(long arg0) {
            }
        }.start();
    }

    public void stopWebviewReloadTimer() {
        // Logged unconditionally, because this runs on every splash close whether or not a timer
        // exists.
        Log.d(TAG, (reloadWebViewTimer != null) ? "Start " : "Skip stopWebviewReloadTimer");
        if (reloadWebViewTimer != null) {
            Log.d(TAG, "stopWebviewReloadTimer: cancel reload webview timer");
            reloadWebViewTimer.cancel();
            reloadWebViewTimer = null;
        }
        // Reset even when no timer was running, so any splash close starts the restart budget
        // over.
        mReloadWebviewCounter = 0;
    }

    public void startOfflineModeTimeoutTimer() {
        // A second start cancels the running countdown and starts over, so the 6000 ms are counted
        // from the latest call.
        if (offlineModeTimer != null) {
            Log.d(TAG, "offlineModeTimeoutTimer already started, restarting...");
            offlineModeTimer.cancel();
        }
        Log.d(TAG, "startOfflineModeTimeoutTimer");
        offlineModeTimer = new CountDownTimer(OFFLINE_MODE_LOADING_TIMEOUT, OFFLINE_MODE_LOADING_TICK) {
            @Override
            public void onFinish() {
                Log.d(TAG, "offlineModeTimeoutTimer expired, closing splash screen");
                openOfflineView();
                // Cleared after expiry so isOfflineTimerStarted reports false and a later stop is
                // a no-op.
                offlineModeTimer = null;
            }

            @Override
            public void onTick(long arg0) {
            }
        }.start();
    }

    public void stopOfflineModeTimeoutTimer() {
        if (offlineModeTimer != null) {
            Log.d(TAG, "offlineModeTimeoutTimer caceled");
            offlineModeTimer.cancel();
            offlineModeTimer = null;
        }
    }

    /**
     * Returns 0 when the WebView is disabled or the work was dispatched, and 1 only when something
     * before the UI runnable throws. With network, the offline countdown is stopped. Without
     * network, the connection type is set to none and the countdown is started on the UI thread.
     */
    public int reloadOnNetworkChange(final boolean isNetworkAvailable)
    {
        Log.i(TAG,String.format("reloadOnNetworkChange %s", isNetworkAvailable ? "online" : "offline" ));

        if (!(isApplicationEnabled(WEBVIEW_PACKAGE_NAME) || isApplicationEnabled(WEBVIEW_PACKAGE_NAME_AOSP) || isApplicationEnabled(WEBVIEW_PACKAGE_NAME_AMAZON))) {
            Log.d(TAG, "WebView is disabled. Skipping network check.");
            return(0);
        }

        if (!isNetworkAvailable) {
            NetworkBroadcastReceiver.setCurrentNetworkConnectionTypetoNone();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startOfflineModeTimeoutTimer();
                }
            });
        } else {
            // if offline mode timer is running, stop it
            stopOfflineModeTimeoutTimer();
        }

        boolean isOfflineAvailable = false;

        try {
            // Offline, the page can be reloaded in offline mode only when native configuration
            // enables it and the required offline files exist. Otherwise the browser is flagged
            // offline and the empty offline view opens at once, without waiting for the countdown.
            if (!isNetworkAvailable) {
                if (NativeHelper.isOfflineModeEnabled()) {
                    if (UCWebBrowser.hasRequiredOfflineFiles(this)) {
                        isOfflineAvailable = true;
                    } else {
                        Log.i(TAG, "reloadOnNetworkChange : hasRequiredOfflineFiles : false");
                    }
                } else  {
                    Log.i(TAG, "reloadOnNetworkChange : isOfflineModeEnabled : false");
                }
                Log.i(TAG, "reloadOnNetworkChange : reloadInOfflineMode : " + isOfflineAvailable);

                // In case we don't reload in offline mode
                if(!isOfflineAvailable) {
                    if (webBrowser != null) {
                        webBrowser.setOfflineFlag();
                    }
                    stopOfflineModeTimeoutTimer();
                    openOfflineView();
                }
            }

            // Runs when online, or offline with offline mode available. If the empty offline view
            // was open, closing it already restarts the browser, so the browser's own reload runs
            // only otherwise. A reload it reports as started reopens the splash and marks the app
            // not queryable.
            if (isNetworkAvailable || isOfflineAvailable) {
                final BaseActivity activity = this;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (closeEmptyOfflineView() != true) {
                                if (webBrowser != null) {
                                    if (webBrowser.reloadOnNetworkChange(activity, isNetworkAvailable)) {
                                        activity.isAppQueryable = false;
                                        openSplashScreen();
                                    }
                                } else {
                                    Log.e(TAG, String.format("reloadOnNetworkChange : webBrowser : null"));
                                }
                            }
                        } catch (Exception exception) {
                            Log.e(TAG, "Exception reloading WebView on network change.", exception);
                        }
                    }
                });
            }

            return(0);
        }
        catch (Exception exception) {
            Log.e(TAG, "Exception reloading WebView on network change.", exception);
            return(1);
        }
    }

    public void openOfflineView() {
        // Posted to the UI thread so it can be called from the offline countdown or other threads.
        // Any splash still up is closed first so it does not cover the offline state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // if the splash screen is up, close it now
                closeSplashScreenNow();
                openEmptyOfflineView();
            }
        });
    }

    protected void openEmptyOfflineView() {
        Log.d(TAG, "openEmptyOfflineView");
        // The flag is what later tells closeEmptyOfflineView a restart is needed. The browser is
        // hidden and paused but kept alive.
        offlinePageOpen = true;

        if (webBrowser != null) {
            webBrowser.setVisibility(View.GONE);
            webBrowser.onPause();
        }
    }

    protected boolean closeEmptyOfflineView() {
        // Returns false without side effects when the offline view is not open.
        if (!offlinePageOpen) {
            Log.d(TAG, "closeEmptyOfflineView - offline view is not visible - return");
            return false;
        }

        offlinePageOpen = false;

        if (webBrowser != null) {
            Log.d(TAG, "closeEmptyOfflineView - resume webBrowser");
            webBrowser.setVisibility(View.VISIBLE);
            webBrowser.onResume();
        }
        // Restarts with the browser's initial URL after making it visible. Returning true tells
        // reloadOnNetworkChange that no further reload is needed.
        restartWebView();
        return true;
    }

    // web view related
    public void createWebView(FrameLayout container, int visibility) throws Exception {
        // The bridge is created once and reused by every browser built afterwards. onDestroy
        // clears it.
        if (webBridge == null) {
            webBridge = new WebBridge();
        }

        // A null container means the activity's web frame, which is the case when restartWebView
        // calls this.
        if (container == null) {
            FrameLayout mainFrame = (FrameLayout) this.findViewById(ResourceGetter.getInstance().getWebFrameId());
            container = mainFrame;
        }

        if (isDebug) {
            debugView = new DebugView(container);
        }

        // A new browser is built only when none exists. launchedWithNewUrl is passed both as the
        // new-URL flag and as the clear-cache flag, then reset, so only this browser gets it.
        if (webBrowser == null) {
            boolean cacheEnabled = launchedWithNewUrl;
            Log.w(TAG, "createWebView with clearCache as " + cacheEnabled);

            webBrowser = new UCWebBrowser(this, webBridge, launchedWithNewUrl, cacheEnabled);
            // Native code receives the bridge and browser before the view is attached, replacing
            // the nulls set during a restart.
            NativeHelper.SetWebPtrsNative(webBridge, webBrowser);

            container.addView(webBrowser.getContentView());

            webBrowser.setVisibility(visibility);
            launchedWithNewUrl = false;
            registerBrowserProtocolHandlers();
        } else {
            Log.w(TAG, "webBrowser is not null in createWebView");
        }

        // Broadcast even when an existing browser was kept.
        NativeHelper.BroadcastEvent("PlatformApplicationEventAddress", "WebWindowLoaded", null, true);
    }

    public void restartWebViewWithAlert(final String loadUrl) {
        // In the background no dialog can be shown, so restartWebView is called directly, and it
        // will itself defer the restart until onStart.
        if (Helper.isInBackground()) {
            restartWebView(loadUrl);
            return;
        }

        // Dialog title and message come from native error dialog resources under the refresh
        // dialog key.
        HashMap<String, String> refreshDialogResource = NativeHelper.getErrorDialogResource("RefreshDialog");
        String dialogTitle = refreshDialogResource.get("title");
        String refreshtext = refreshDialogResource.get("message");

        AlertDialog build = new AlertDialog.Builder(this)
              .setTitle(dialogTitle)
              .setMessage(refreshtext)
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int whichButton) {
                     restartWebView(loadUrl);
                 }
              })
              .setNegativeButton(android.R.string.no, null)
              .create();

        // A one-element array lets the show and dismiss listeners share a timer that exists only
        // once the dialog is shown.
        final CountDownTimer[] countDownTimer = new CountDownTimer[] { null };

        build.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Defaults to 30 s unless native configuration supplies another timeout.
                int REFRESH_DIALOG_TIMEOUT_DEFAULT = 30 * 1000;

                try {
                    REFRESH_DIALOG_TIMEOUT_DEFAULT = NativeHelper.getConfigurationInteger(34, 13);
                } catch (NoSuchElementException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                final Button defaultButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                final CharSequence positiveButtonText = defaultButton.getText();

                countDownTimer[0] = new CountDownTimer(REFRESH_DIALOG_TIMEOUT_DEFAULT, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The remaining whole seconds plus one are appended to the label, for
                        // example 12400 ms left gives 12 + 1, shown as "(13)".
                        defaultButton.setText(
                              String.format(
                                    Locale.getDefault(),
                                    "%s (%d)",
                                    positiveButtonText,
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1)
                        );
                    }

                    @Override
                    public void onFinish() {
                        // When the countdown ends with the dialog still up, the positive button is
                        // clicked, so the restart happens without user input.
                        if (((AlertDialog) dialog).isShowing()) {
                            defaultButton.performClick();
                        }
                    }
                }.start();
            }
        });

        build.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Cancelled on any dismissal, so a dialog closed by the user never triggers the
                // automatic click.
                if (countDownTimer[0] != null) {
                    countDownTimer[0].cancel();
                }
            }
        });

        build.show();
    }

    public UCWebBrowser getWebBrowser() {
        return (webBrowser);
    }

    protected int loadWebView()
    {
        Log.i(TAG, "loadWebView");
        // Marked not queryable first, so onAppQueryable is needed even when no WebView provider is
        // enabled and only the offline view opens.
        isAppQueryable = false;
        if (!(isApplicationEnabled(WEBVIEW_PACKAGE_NAME) || isApplicationEnabled(WEBVIEW_PACKAGE_NAME_AOSP) || isApplicationEnabled(WEBVIEW_PACKAGE_NAME_AMAZON))) {
            openOfflineView();
            return 0;
        }

        try {
            // Returns 0 once the runnable is posted. Exceptions from building the browser are
            // logged inside the runnable and do not reach the caller.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FrameLayout mainFrame = (FrameLayout) findViewById(ResourceGetter.getInstance().getWebFrameId());
                        createWebView(mainFrame, View.INVISIBLE);
                        // In native test mode the test layout replaces the main one, the splash is
                        // torn down and the test controller takes over with the browser hidden.
                        if (NativeHelper.RunNativeTestFramework()) {
                            self.setContentView(testActivityLayout);
                            // If running tests suppress SplashScreen
                            closeAndStopSplashScreenAnimation();
                            Log.d(TAG, "Starting FakeWebActivity...");
                            startFakeWebActivity();
                        }
                    } catch (Exception except) {
                        Log.e(TAG, "Exception loading WebView.", except);
                    }
                }
            });

            return(0);
        }

        catch (Exception except) {
            return(1);
        }
    }

    /**
     * Works on the browser passed in, not the field. clearCache(true) also removes the WebView's
     * on-disk cache files.
     */
    protected int clearWebViewCache(final UCWebBrowser webBrowser)
    {
        Log.i(TAG, "clearWebViewCache");

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webBrowser != null) {
                        webBrowser.getWebView().clearCache(true);
                    } else {
                        Log.e(TAG, "clearWebViewCache: webBrowser is null");
                    }
                }
            });

            return(0);
        }

        catch (Exception except) {
            return(1);
        }
    }


    protected int presentWebView(final UCWebBrowser webBrowser)
    {
        Log.i(TAG, "presentWebView");

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In native test mode loadWebView has already torn down the splash, so it is
                    // not closed again here.
                    if (!NativeHelper.RunNativeTestFramework()) {
                        BaseActivity.this.closeSplashScreenNow();
                    }
                }
            });

            return (0);
        } catch (Exception exception) {
            return (1);
        }
    }

    protected int startBroadcastReceiver()
    {
        try {
            // Returns 1 if registration throws, for example when called twice for the same
            // receiver.
            registerReceiver(networkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            return (0);
        } catch (Exception exception) {
            return (1);
        }
    }

    protected void stopBroadcastReceiver() {
        try {
            // Failure to unregister, for example when the receiver was never registered, is only
            // logged.
            unregisterReceiver(networkBroadcastReceiver);
        } catch (Exception exception) {
            Log.e(TAG, "Unable to unregisterReceiver: " + exception.getMessage());
        }
    }

    /**
     * Native player state 4 is reported by isPaused and is not counted here.
     */
    public boolean isPlaying() {
        int playerState = nativeGetVideoPlayerState();
        // native player states that count as playing
        return playerState == 3 || playerState == 5 || playerState == 6 ||
              playerState == 7 || playerState == 2;
    }

    protected boolean isPaused() {
        int playerState = nativeGetVideoPlayerState();
        return playerState == 4;
    }

    protected native int nativeGetVideoPlayerState();

    public void setScreenOn(final boolean turnOnScreen) {
        Log.d(TAG, "setScreenOn :" + (turnOnScreen ? "true" : "false") + ", current flag is :" + isKeepScreenFlagOn());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Window flags are only changed when the requested state differs from the current
                // one, and the change is posted to the UI thread.
                if (turnOnScreen && !isKeepScreenFlagOn()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (!turnOnScreen && isKeepScreenFlagOn()) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public boolean isKeepScreenFlagOn() {
        // Tests the keep-screen-on bit in the window's current attribute flags.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Override
    public void onPageLoading(String url) {
        // A page whose host begins with the sign-in host closes the splash immediately so the
        // sign-in page is visible instead of covered.
        if (url != null) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            if (host != null && host.startsWith("login.live.com")) {
                closeSplashScreenNow();
            }
        }
    }

    protected boolean isApplicationEnabled(java.lang.String packageName) {
        boolean state = false;
        try {
            // Returns false when the package is not installed, as well as when it is installed but
            // disabled.
            state = getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Requested application is not found " + ex);
        }

        Log.d(TAG, "Application with package " + packageName + " is enabled: " + state);

        return state;
    }

    public boolean isOfflineTimerStarted() {
        return offlineModeTimer != null;
    }

    private boolean isOfflineLayoutVisible() {
        FrameLayout offlineFrameLayout = (FrameLayout) findViewById(offlineFrameLayoutId);
        // Visible only if the id resolves to a frame and that frame is VISIBLE. An unset id
        // therefore reports not visible.
        return offlineFrameLayout != null && offlineFrameLayout.getVisibility() == View.VISIBLE;
    }

    private void dismissOfflineLayout() {
        FrameLayout offlineFrameLayout = (FrameLayout) findViewById(offlineFrameLayoutId);
        if (offlineFrameLayout != null) {
            Log.i(TAG, "dismissOfflineLayout - dismiss offlineFrameLayout");
            offlineFrameLayout.setVisibility(View.GONE);
        }
    }

    public void dismissOfflineLayoutIfVisible() {
        // The offline frame is hidden only when at least one WebView provider is enabled, so it
        // stays up while no browser can run.
        if (isOfflineLayoutVisible()) {
            // hide the offline frame layout but only if the webview is enabled
            if (isApplicationEnabled(BaseActivity.WEBVIEW_PACKAGE_NAME) || isApplicationEnabled(BaseActivity.WEBVIEW_PACKAGE_NAME_AOSP)
                  || isApplicationEnabled(BaseActivity.WEBVIEW_PACKAGE_NAME_AMAZON)) {
                dismissOfflineLayout();
            }
        }
    }

    // Restart Wake Lock

    private void acquireRestartWakeLock() {
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The lock is created once and is not reference-counted, so a single release frees it no
        // matter how many restarts acquired it.
        if (powerManager != null && restartWakeLock == null) {
            restartWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
            restartWakeLock.setReferenceCounted(false);
        }

        // Acquired only when not already held, and with no timeout, so only releaseRestartWakeLock
        // ends it.
        if (restartWakeLock != null && !restartWakeLock.isHeld()) {
            Log.d(TAG, "Acquiring wake lock");
            restartWakeLock.acquire();
        }
    }

    private void releaseRestartWakeLock() {
        // Nulling the lock after release makes the next acquire create a new one.
        if (restartWakeLock != null && restartWakeLock.isHeld()) {
            Log.d(TAG, "Releasing wake lock");
            restartWakeLock.release();
            restartWakeLock = null;
        }
    }

    /**
     * Returns false here. Subclasses may override it for other device types.
     */
    public boolean isLeanbackDevice() {
        return false;
    }

    /**
     * Ignores its argument and returns an empty string unless overridden.
     */
    public String getInputIdForSelectedChannel(long d) {
        return "";
    }

    protected static native boolean isGoogleVoiceEnabled();

    protected static native boolean isGoogleAssistantEnabled();
}
