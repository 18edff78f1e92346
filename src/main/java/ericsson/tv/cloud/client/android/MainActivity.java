/*
 * Hosts a web application in an embedded browser view stacked with a native video player, and
 * bridges the two. The page calls JSInterface.DoAction with URL-shaped commands. The host picks a
 * group (app, videoPlayer, analytics, shell, devTools, companion, download, cast), the path picks
 * the command, and replies go back through window.Communicator.messageReceived. Lifecycle
 * callbacks, window focus, phone calls, audio focus and connectivity broadcasts suspend, pause or
 * resume playback and tell the page through the callback it registers with
 * app/onAppLifeCycleEvent. Startup loads a deep link, the stored start URL or the default, and
 * falls back to an offline page or a connectivity alert when there is no network.
 */
package ericsson.tv.cloud.client.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cytetor.android.imc.ImcManager;
import com.ericsson.TV.clientPairing.CompanionCommand;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.tangerineglobal.start.tv.R;

import ericsson.tv.cloud.client.android.cast.CastCommand;
import ericsson.tv.cloud.client.android.cast.CastService;
import ericsson.tv.cloud.client.android.service.DownloadService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that owns the browser view, the StreamPlayerController and the bound services.
 * Its fields are written from the UI thread and from the browser's bridge thread, so most bridge
 * commands hop to the UI thread through runOnUiThread before touching the player or views.
 * mpAdapter is set to null in onDestroy, and that null is the signal every late callback checks
 * before doing anything.
 */
public class MainActivity extends Activity implements IAdapterCallback, IRunner,
        AudioFocusController.IAudioFocusCallBack,
        ActivityCompat.OnRequestPermissionsResultCallback,
        WebRequestHandler.DownloadAndGoFeatureToggleCallback {

    /**
     * Reported to the page as the version string by the shell getAPIVersion and getShellVersion
     * commands.
     */
    public static final String APP_VERSION = "4";
    private static final String TAG = "MainActivity";
    /**
     * Lifecycle transitions are logged under their own tag so they can be filtered apart from
     * general and bridge output.
     */
    private static final String TAG_LIFECYCLE = TAG + "/Lifecycle";
    /**
     * Bridge traffic (incoming DoAction URLs in debug builds and outgoing callbacks) is logged
     * under this tag.
     */
    private static final String TAG_BRIDGE = TAG + "/Bridge";

    /**
     * Reassigned from the default_url string resource every time getStartURL runs;
     * updatePreferencesOnAppUpgrade compares the stored start URL against that same resource.
     */
    public static String DEFAULT_URL;
    public static boolean SHELL_OFFLINE_CACHING_ENABLED;
    /**
     * Starts true and is set to the latest DownloadAndGo toggle value by
     * onDownloadAndGoFeatureToggleCall; being a static AtomicBoolean, it can be read from other
     * threads and classes without the activity instance.
     */
    public static AtomicBoolean isOnlineInterceptionEnabled = new AtomicBoolean(true);
    /**
     * SharedPreferences key of the installation guid that the shell sysinfo command creates once
     * and then reuses.
     */
    private static final String PREF_APP_UUID = "pref_app_uuid";
    /**
     * SharedPreferences key of the last start URL. getStartURL writes it, handleConnectedState
     * reloads from it, and an app upgrade removes it unless it equals the default URL.
     */
    private static final String PREF_DEV_URL = "pref_dev_url";
    /**
     * Assigned in onCreate from the application context and used there to create the playback
     * notification channel on API 26 and later.
     */
    private static NotificationManager mNotificationManager = null;
    private static final String packageName = "com.ericsson.mediaroom.tv3client";
    /**
     * Request code shared by isStoragePermissionGranted and onRequestPermissionsResult; a grant
     * under this code opens the bug report dialogue.
     */
    private static final int STORAGE_PERMISSION = 1;
    // Flag used to control visibility of system UI decorations while playback
    private static final int UIVisibilityFlagWhilePlay =
            View.SYSTEM_UI_FLAG_IMMERSIVE |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN;
    /**
     * Non-null while a splash screen is showing. onCreate creates one unless the start URL carries
     * nosplashscreen=true, and shell/splashScreen shows or stops it.
     */
    private SplashScreen splashScreen = null;
    /**
     * Created in createUserInterface and cleared first thing in onDestroy; is_mpAdapterDestroyed
     * tests this null so receivers and bridge calls arriving after destruction return early.
     */
    protected StreamPlayerController mpAdapter = null;
    protected AudioFocusController mAudioFocusController = null;
    /**
     * Lets the first onResume skip re-registering the connectivity and headset receivers, since
     * onCreate has just registered them; later resumes re-register what onPause removed.
     */
    private Boolean justLaunched = true;
    /**
     * Cached once when the player controller is built and returned by the shell getPlayerVersion
     * command.
     */
    private String adapterVersion;
    /**
     * Key/value settings pushed by devTools/setEnvironment, created lazily by getEnvironment and
     * later read for crash reporting and bug report text.
     */
    private Map<String, String> environment;
    /**
     * Define callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            mService = binder.getService();
            mService.registerDownloadStateChangeListener(MainActivity.this);
            isServiceBounded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The listener is only unregistered when a service instance was held, so a disconnect
            // that arrives without a prior connection does not touch a null reference.
            if (mService != null) {
                mService.unregisterDownloadStateChangeListener();
            }
            isServiceBounded = false;
            mService = null;
        }
    };
    /**
     * Connection for CastService; the activity registers as its bridge adapter callback here and
     * again in each onResume, and onStop unregisters it.
     */
    private ServiceConnection castServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CastService.CastBinder binder = (CastService.CastBinder) service;
            mCastService = binder.getService();
            mCastService.registerBridgeAdapterCallback(MainActivity.this);
            isCastServiceBounded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isCastServiceBounded = false;
            mCastService = null;
        }
    };
    private DownloadService mService;
    private CastService mCastService;
    /**
     * Non-null once the default bind has been requested, so repeated onStart calls do not bind and
     * start DownloadService a second time; onDestroy clears it after unbinding.
     */
    private Intent mDownloadIntent;
    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy. theContext
     * returns it, and Utils preference calls, checkPermission and getInetAddress rely on it.
     */
    private static Context _theContext = null;
    /**
     * Computed once in onCreate before the UI exists; createUserInterface reads it to skip loading
     * the page when there is no network at launch.
     */
    private static boolean sIsOffline = false;
    private BluetoothController mBluetoothController;
    /**
     * Session id most recently received through setEnvironment; a differing value triggers
     * onSessionIdChanged to clear the saved media properties.
     */
    protected String appSessionId = "";
    public Object seleniumObject;

    /**
     * Orientation last passed to setRequestedOrientation; -1 means none has been applied yet.
     */
    private int currentOrientation = -1;
    /**
     * Most recently requested orientation; the delayed runnable in setOrientation applies whatever
     * this holds when it fires.
     */
    private int nextOrientation = -1;
    /**
     * True when playback was paused on purpose (by the page or by losing audio focus). Focus
     * regain, window focus, connectivity and call-idle paths only restart playback while it is
     * false.
     */
    private boolean videoWasPaused = false;

    /**
     * Null after stopConnectionChecker, so the next startConnectionChecker registers a fresh
     * receiver instance.
     */
    private ConnectionChecker connectionChecker = null;
    /**
     * Stream volume saved by muteLiveAudio(true) and restored by muteLiveAudio(false).
     */
    private int volLevel = 0;
    private boolean isMediaCheckerRun = false;
    private RelativeLayout videoFrame;
    private FrameLayout mainFrame;
    /**
     * Built in createUserInterface; it renders the page and is the target of every
     * evaluateJavascript call made here.
     */
    private IWebBrowser mWebBrowser;
    /**
     * Default SharedPreferences, assigned early in onCreate because updatePreferencesOnAppUpgrade
     * and getStartURL both read it.
     */
    private SharedPreferences appSettings;
    private CameraController cameraController;
    private EFbController fbController = null;
    /**
     * Created only in debug builds when the root layout is found, so code that touches it first
     * checks for null.
     */
    Button imcRefAppButton = null;
    Button bugReportButton = null;

    /**
     * Read from the TestApp manifest meta-data in setTestVariables. It picks the activity_main
     * layout and routes bridge callbacks to StartCommandThread instead of the page.
     */
    public static Boolean INITIALIZE_TEST_APP = false;

    /**
     * Created on the first app/ready when running as a test app; onBridgeCommunicationCallback
     * hands completed async commands to it.
     */
    private StartCommandThread commandThread;

    // Current media properties in use
    private String currentMediaId;
    /**
     * These fields hold the last setDataSource parameters so play can reopen a closed stream and
     * playOnRefApp can forward them; onSessionIdChanged clears most of them.
     */
    private String currentOwnerId;
    private String currentHostId;
    private String currentCdnURL;
    private boolean currentIsLive;
    private boolean currentIsOffline;
    private String currentAppToken;
    private String currentUserId;
    private String currentPrimary;
    private String currentAccessToken;
    private String currentAudioTrack;
    private boolean currentIsCCEnabled;
    private String currentMaxBandwidth;

    // True while the activity is paused
    private boolean mAppStopped = false;
    /**
     * Runnables queued while the activity is stopped; onStart runs each once and then drops the
     * list.
     */
    private ArrayList<Runnable> mPendingStart = null;
    /**
     * Makes the app/ready handling run only once per activity instance, however many ready
     * messages the page sends.
     */
    private boolean mAppReady = false;
    /**
     * Set on the first focus loss so repeated losses do not resend app-visible-behind or pause
     * again; cleared when focus returns.
     */
    private boolean mWindowLostFocusHandled = false;
    /**
     * Tracks whether app-resumed has been sent since the last app-visible-behind or app-stopped,
     * so the page is not told twice.
     */
    private boolean mAppResumeNotified = false;
    /**
     * True once the page reports page_opened. Until then, connectivity broadcasts drive the launch
     * and offline handling instead of being reported to the page, and window focus changes are
     * ignored.
     */
    private boolean mPageOpened = false;
    /**
     * Start URL reused by reloadOnNetworkChangeInternal; it is replaced whenever a non-null start
     * URL is loaded.
     */
    private String mOfflineUrl = null;
    /**
     * Deep link the activity was launched or re-launched with; handleConnectedState prefers it
     * over the stored start URL.
     */
    private String mDeepLinkUrl = null;
    /**
     * JavaScript function name registered by app/onAppLifeCycleEvent. Lifecycle events are sent by
     * appending an argument such as ('app-stopped') and evaluating the result.
     */
    private String onAppLifeCycleEventCb = null;

    /**
     * Set only by the download service connection; commands, DRM updates and playback state calls
     * skip the service while it is false.
     */
    private boolean isServiceBounded=false;
    private boolean isCastServiceBounded=false;
    // 0: crash reports disabled, 2: crash reports sent silently
    private int mCrashReportUploadtOption = 2;
    /**
     * Crash-report consent dialog; while non-null, showUserConsentIfNeeded builds no second one,
     * and onDestroy dismisses it.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * Guards handleOfflineState so an offline broadcast is acted on only once; it is reset by a
     * connected broadcast before the page opens and by onStop.
     */
    private boolean isOfflineStateHandled =false;
    /**
     * Guards handleConnectedState the same way; it starts true and is cleared whenever the offline
     * path runs, so only a reconnect after an offline period reloads the launch URL.
     */
    private boolean isOnlineStateHandled =true;

    public final int PREFERENCES_INTENT = 1;

    // Network type and state names reported to the web app
    private Map<String, String> connectionTypeMap = new HashMap<String, String>() {
        private static final long serialVersionUID = 3120072224381501201L;

        {
            put("MOBILE", "Cellular");
            put("WIFI", "WIFI");
            put("MOBILE_MMS", "Other");
            put("MOBILE_SUPL", "Other");
            put("MOBILE_DUN", "Other");
            put("MOBILE_HIPRI", "Other");
            put("WIMAX", "Other");
            put("BLUETOOTH", "Other");
            put("DUMMY", "Other");
            put("ETHERNET", "Other");
        }
    };

    /**
     * Keys are NetworkInfo.State names; values complete mstv.ConnectionStatus. in the
     * networkChanged object.
     */
    private Map<String, String> connectionStatusMap = new HashMap<String, String>() {
        private static final long serialVersionUID = -5582714153026762611L;

        {
            put("CONNECTED", "Connected");
            put("CONNECTING", "Connecting");
            put("DISCONNECTED", "Disconnected");
            put("DISCONNECTING", "Disconnecting");
            put("SUSPENDED", "Suspended");
            put("UNKNOWN", "Unknown");
        }
    };

    // Alert fragment
    private ConnectivityAlertDialog connectivityAlertDialog = null;
    /**
     * Delay in milliseconds before onClickConnectivityAlert checks the network again and re-shows
     * the alert.
     */
    private int connectivityAlertCheckBack = 5 * 1000; // 5 sec.

    // Splits "function(args)" into function name and arguments
    private static final Pattern FunCallRegex = Pattern.compile("^\\s*([^(]*)[(](.*)[)]\\s*$");

    /**
     * Masks the configuration's screenLayout down to its size bits and maps the four known sizes
     * to names; any other value, including undefined, logs as "undefined".
     */
    private static String getSizeName(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Determine which lifecycle or system event was raised.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                Log.d(TAG, "Moderate memory pressure");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                Log.d(TAG, "Critical memory pressure");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                Log.d(TAG, "Low memory pressure");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                Log.d(TAG, "UI hidden memory pressure");
                break;
        }
    }

    /**
     * Tests one bit of the application flags. The result gates the debug buttons, bridge URL
     * logging and whether the crash upload option is read from resources.
     */
    public boolean isDebugBuild() {
        return (getApplicationInfo().flags & 0x2) != 0;
    }

    /**
     * Runs first in onCreate because INITIALIZE_TEST_APP decides the layout and the player's test
     * environment later in the same method.
     */
    private void setTestVariables() {
        try {
            INITIALIZE_TEST_APP = (Boolean) getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get("TestApp");
        } catch(PackageManager.NameNotFoundException exception) {
            Log.e(TAG, "Error getting application info: " + exception.getStackTrace());
        }
    }

    private String getDeepLinkUrl(Uri uri) {
        if (uri != null && "mediafirst".equals(uri.getScheme())) {
            String deepLink = uri.toString();
            deepLink = deepLink.replaceFirst("mediafirst", "http");
            Log.d(TAG, "getDeepLinkUrl: " + deepLink);
            return deepLink;
        }
        return null;
    }

    /**
     * Builds the start URL from the first path segment of the uri.
     * If there's no such segment, the stored dev url is used,
     * otherwise the default url.
     * This function always return a URL
     *
     * @param uri : the uri of the intent.
     * @return url
     **/
    private String getStartURL(Uri uri) {
        // There's always a default for dev url we can use
        DEFAULT_URL = getString(R.string.default_url);
        String url = null;

        if (uri != null) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() > 0) {
                url = "http://" + pathSegments.get(0);
            }
        }

        // Read before the null check so the same value can decide both the fallback and whether a
        // new URL needs to be stored.
        String dev_url = appSettings.getString(PREF_DEV_URL, null);
        if (url == null) {
            if (dev_url != null) {
                url = dev_url;
            } else {
                url = DEFAULT_URL;
            }
        }
        Log.v(TAG, "Web App URL = " + url);

        if (url != dev_url) {
            // apply writes the preference asynchronously, so the chosen start URL is reused on
            // later launches that carry no path.
            SharedPreferences.Editor editor = appSettings.edit();
            editor.putString(PREF_DEV_URL, url);
            editor.apply();
        }
        return url;
    }

    /**
     * Returns the network state sampled in onCreate; it is not refreshed by later connectivity
     * broadcasts.
     */
    public static boolean isOffline() {
        return sIsOffline;
    }

    public void reloadOnNetworkChangeIfRequired(boolean isOnline) {
        // Don't do anything
    }

    @SuppressWarnings("deprecation")
    private void reloadOnNetworkChangeInternal(boolean online) {
        if (mOfflineUrl != null) {
            Log.d(TAG, String.format("Reloading page from %s to %s", sIsOffline
                    ? "offline" : "online", online ? "online" : "offline"));
            ((WebView) (mWebBrowser.getContentView())).clearCache(true);
            ((WebView) (mWebBrowser.getContentView())).loadUrl(mOfflineUrl);
        } else {
            Log.e(TAG, "Offline URL is null. Ignore reload now");
        }

    }

    /**
     * Builds the bridge object first because DWebBrowser receives it at construction; any
     * constructor exception is logged and null is returned.
     */
    private IWebBrowser createWebBrowser() {
        Log.i(TAG, "OS Kernel Version: " + System.getProperty("os.version"));
        IWebBrowser webBrowser;
        try {
            final JSInterface jsInterface = new JSInterface(this);
            webBrowser = new DWebBrowser(this, this, jsInterface);
        } catch (Exception e) {
            Log.e(TAG, "Exception when instantiating XWebBrowser:" + e.getCause());
            webBrowser = null;
        }
        return webBrowser;
    }

    /**
     * Order matters: the layout must be inflated before views are looked up, the browser must
     * exist before it is added to MainFrame, and videoFrame must be found before its size is set
     * or the player controller is built around it.
     */
    private void createUserInterface(String url, int testAppLayout) {

        setContentView(testAppLayout);
        mWebBrowser = createWebBrowser();
        mainFrame = (FrameLayout) findViewById(R.id.MainFrame);
        // Set color explicitly to allow for translucent window decoration with
        // the default theme.
        mainFrame.setBackgroundColor(Color.BLACK);
        // Stays null when the inflated layout has no rootRelativeLayout, and then no debug buttons
        // are added.
        rootRelativeLayout = (RelativeLayout) findViewById(R.id.rootRelativeLayout);
        // Add the webview always behind video
        mainFrame.addView(mWebBrowser.getContentView(), 1);

        {
            // A null url leaves the previous offline URL in place.
            if (url != null)
                mOfflineUrl = url;
            // When offline at launch nothing is loaded here; onCreate then calls
            // handleOfflineState, which either loads the stored offline page or shows the
            // connectivity alert.
            if(!sIsOffline) {
                mWebBrowser.load(url, null);
            }
            else {
                Log.d(TAG,"No Network available, Not required to load the webBrowser Here");
            }
        }

        videoFrame = (RelativeLayout) findViewById(R.id.videoframe);
        // Sized immediately from the current configuration; onConfigurationChanged repeats this on
        // rotation.
        updateVideoFrameLayoutParamsForOrientation(getResources().getConfiguration());

        // Created after the browser and video frame because it receives videoFrame and this
        // activity; adapterVersion is cached straight away for getPlayerVersion.
        mpAdapter = new StreamPlayerController(this, videoFrame, this);
        adapterVersion = mpAdapter.getVersion();

        if(isDebugBuild()) {
            // Display density, used to turn dp-like constants into pixels for the debug button
            // margins.
            float scale = getResources().getDisplayMetrics().density;
            if(rootRelativeLayout!=null){
                imcRefAppButton = new Button(this);
                imcRefAppButton.setText(getString(R.string.refapp));
                imcRefAppButton.setBackgroundColor(Color.parseColor("#88cbcbcb"));
                imcRefAppButton.setTextColor(Color.WHITE);
                imcRefAppButton.setTextSize(12);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.alignWithParent = true;
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The cast applies to scale before the multiplication, so a density of 2.625 gives
                // 2 * 80 = 160 pixels.
                lp.bottomMargin = (int) scale * 80;
                imcRefAppButton.setLayoutParams(lp);
                imcRefAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands the current media to an external player through playOnRefApp.
                        MainActivity.this.playOnRefApp();
                    }
                });
                // Starts hidden; onPlayerStateChanged shows it while playback is in any state
                // other than closed, stopped or error.
                imcRefAppButton.setVisibility(View.INVISIBLE);
                rootRelativeLayout.addView(imcRefAppButton);
            }

            if(rootRelativeLayout!=null){
                bugReportButton = new Button(this);
                bugReportButton.setText(getString(R.string.bugreport));
                bugReportButton.setBackgroundColor(Color.parseColor("#88cbcbcb"));
                bugReportButton.setTextColor(Color.WHITE);
                bugReportButton.setTextSize(12);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.alignWithParent = true;

                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.bottomMargin = (int) scale * 80;
                // Here the product is cast after multiplying, so a density of 2.625 gives 90 *
                // 2.625 = 236.25, truncated to 236 pixels, placing this button beside the other
                // one.
                lp.leftMargin = (int) ((90 + 0) * scale);
                bugReportButton.setLayoutParams(lp);
                bugReportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG,"onClick: true");
                        // When permission is missing, isStoragePermissionGranted requests it and
                        // returns false; the dialogue is then started from
                        // onRequestPermissionsResult once the user grants it.
                        if (isStoragePermissionGranted()){
                            new LaunchBugReportDialogue(MainActivity.this).execute();
                            Log.d(TAG,"onClick: isStoragePermissionGranted");
                        }
                    }
                });
                // Visible from the start, unlike the other debug button; a test app hides it on
                // app/ready.
                bugReportButton.setVisibility(View.VISIBLE);
                rootRelativeLayout.addView(bugReportButton);
            }
        }
    }
    RelativeLayout rootRelativeLayout;
    /**
     * Performs startup in dependency order: test flag and crash handler, performance trace,
     * orientation, preferences and upgrade cleanup, network check, start URL, UI, splash screen,
     * controllers and receivers, notification channel, and finally offline handling.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTestVariables();
        // Registered before any other work so failures during the rest of startup are caught by
        // the crash handler.
        CrashExceptionHandler.register(this, this);
        Log.d(TAG_LIFECYCLE, "onCreate().");
        Log.v(TAG, "Android version is " + android.os.Build.VERSION.RELEASE);
        Log.v(TAG, "Device manufacturer is " + android.os.Build.MANUFACTURER);
        Log.v(TAG, "Device model is " + android.os.Build.MODEL);
        Log.v(TAG, "Device screen is " + getSizeName(this));

        super.onCreate(savedInstanceState);
        // The trace file goes in the app's external files directory, with a slash added when
        // missing: a path of /x/files becomes /x/files/performance1.txt.
        String perfPath = getExternalFilesDir(null).getPath();
        if (!perfPath.endsWith("/"))
            perfPath += "/";
        perfPath += "performance1.txt";
        PerfTracer.Initialize(perfPath);
        // The app-level event is closed by EndEvent in onDestroy, so its duration spans the
        // activity's life.
        PerfTracer.StartEvent(PerfTracer.PerfTrace_Events.PerfEvt_App.ordinal());
        // Phones are locked to user portrait and tablets left unspecified; the request is applied
        // after setOrientation's 500 ms debounce.
        setOrientation(getClientOrientation());
        appSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Must run before getStartURL so a stored start URL from an older version is removed
        // before it can be chosen.
        updatePreferencesOnAppUpgrade();

        // Sampled before the UI is created because createUserInterface reads sIsOffline to decide
        // whether to load the page.
        sIsOffline = !isNetworkAvailable();
        Uri data = getIntent().getData();
        String url = getDeepLinkUrl(data);
        // Remembered so handleConnectedState can reload the deep link once the network returns.
        mDeepLinkUrl = url;

        boolean mParamNoSplashScreen = false;

        // Only a non-deep-link start URL is filtered. For ?nosplashscreen=true&lang=en the flag is
        // set and the URL keeps only lang=en. Each name is copied once with its first value, so
        // ?a=1&a=2 becomes ?a=1.
        if (url == null) {
            url = getStartURL(data);
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon();
            Set<String> params = uri.getQueryParameterNames();
            builder.clearQuery();
            for (String param : params) {
                if (param.equals("nosplashscreen")) {
                    if (uri.getQueryParameter(param).equals("true"))
                        mParamNoSplashScreen = true;
                }
                else
                    builder.appendQueryParameter(param, uri.getQueryParameter(param));
            }
            url = builder.toString();
        }

        Log.v(TAG, "Web App URL = " + url);
        // Test apps use the layout that also holds the command table and scroll view.
        int testAppLayout = INITIALIZE_TEST_APP ? R.layout.activity_main : R.layout.main;
        createUserInterface(url, testAppLayout);
        mpAdapter.setTestAppEnvironment(INITIALIZE_TEST_APP);

        if (!mParamNoSplashScreen) {
            // Posting the splash screen to the main handler runs it after onCreate returns, once
            // the window is being set up.
            Handler mainHandler = new Handler();
            splashScreen = new SplashScreen(this);
            mainHandler.post(splashScreen);
        }

        // The audio focus controller and headset receiver are given mpAdapter, so they must be
        // created after createUserInterface.
        initAudioFocusController();
        startConnectionChecker();
        startHeadsetConnectionReceiver();
        mPhoneActionListener = new PhoneActionListener();
        fbController = new EFbController(this, this); // init Firebase SDK
        // if a client is launched from FCM notification,
        // we need to handle it here
        if (getIntent().getExtras() != null)
        {
            // The launch intent's extras are parsed with false as the second argument; onNewIntent
            // parses later notifications the same way.
            fbController.parseNotification(getIntent().getExtras(), false);
        }

        _theContext = this;

        cameraController = new CameraController(this,this);
        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. The channel id must match the one
        // generateNotification posts to, or the playback notification would target a missing
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "ericsson.tv.cloud.client.android.PLAYBACK_NOTIFICATIONS";
            String channelName = getResources().getString(R.string.mediafirst_sys_channel_name);
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            chan.enableVibration(true);
            chan.enableLights(true);
            mNotificationManager.createNotificationChannel(chan);
        }
        // Registers for DownloadAndGo toggle changes coming from WebRequestHandler; they arrive in
        // onDownloadAndGoFeatureToggleCall.
        WebRequestHandler.setDownloadAndGoFeatureToggleListener(this);
        ImcManager.getCastManagerInstance().initialize(getApplicationContext());

        // Clearing isOnlineStateHandled means a later connected broadcast that arrives before the
        // page opens makes handleConnectedState load the launch URL.
        if(sIsOffline) {
            isOnlineStateHandled = false;
            handleOfflineState();
        }

        // Each activity creation stores the in-home status as true; the page can change it later
        // through setAppPreference.
        Utils.setInHomeStatus(this, true);
    }

    /**
     * A network that is still connecting counts as available, and no active network returns false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Sends a JavaScript object literal, not JSON. A connected Wi-Fi network gives {connection:
     * mstv.ConnectionType.WIFI, status: mstv.ConnectionStatus.Connected,
     * previousStatusDuration:n}, and a null network gives the "No connection" form. The in-home
     * check runs in both cases.
     */
    private void reportNetworkStatus(NetworkInfo netInfo) {
        if (netInfo != null) {
            PostJavaScriptCall("Communicator.networkChanged",
                    "{connection: mstv.ConnectionType." + connectionTypeMap.get(netInfo.getTypeName())
                            + ", status: mstv.ConnectionStatus." + connectionStatusMap.get(
                    netInfo.getState().toString()) + ", previousStatusDuration:" +
                            Utils.getPreviousNetworkDuration(getApplicationContext(),
                                    netInfo.getState().name()) + "}");
        }
        else {
            PostJavaScriptCall("Communicator.networkChanged",
             "{connection: \"No connection\", status: mstv.ConnectionStatus."
              + connectionStatusMap.get("DISCONNECTED") + "}");
        }

        adapterNetworkInHomeGoCheck();
    }

    /**
     * Used when the page opens or the app reports ready; the network type is logged as NULL when
     * there is no active network.
     */
    private void checkAndSendNetworkStatus() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        String type = (activeNetworkInfo == null) ? "NULL" : connectionTypeMap.get(
                activeNetworkInfo.getTypeName());
        Log.d(TAG, "Initial network type is " + type);
        reportNetworkStatus(activeNetworkInfo);
    }

    /**
     * The list is created lazily, so mPendingStart stays null until something is actually
     * deferred.
     */
    private void queueRunnablePendingStart(Runnable action) {
        if (mPendingStart == null) {
            mPendingStart = new ArrayList<>();
        }
        mPendingStart.add(action);
    }

    /**
     * Called from onCreate and from every resume after the first; onPause removes it again, so
     * broadcasts are only handled while the activity is in the foreground.
     */
    private void startConnectionChecker() {
        if (connectionChecker == null) {
            connectionChecker = new ConnectionChecker();
        }
        registerReceiver(connectionChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Log.v(TAG, "ConnectionChecker callback registered.");
    }

    private void stopConnectionChecker() {
        try {
            // unregisterReceiver throws when the receiver is not registered, as after a second
            // pause without a resume, so the exception is only logged.
            unregisterReceiver(connectionChecker);
        } catch (Exception e) {
            String msg = e.toString();
            Log.d(TAG, "INITIALIZE_WEB_APP error when stopping connection: " + msg);
        }
        connectionChecker = null;
    }

    private HeadsetConnectionReceiver headsetConnectionReceiver = null;

    /**
     * Unlike the connectivity receiver, this instance is kept after stopping and simply registered
     * again on the next resume.
     */
    private void startHeadsetConnectionReceiver() {
        if (headsetConnectionReceiver == null) {
            headsetConnectionReceiver = new HeadsetConnectionReceiver(mpAdapter);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Listens for both wired headset plugs and Bluetooth headset connection changes.
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        registerReceiver(headsetConnectionReceiver, filter);
        Log.v(TAG, "HeadsetConnectionReceiver callback registered.");
    }

    private void stopHeadsetConnectionReceiver() {
        try {
            // Caught for the same reason as in stopConnectionChecker: unregistering a receiver
            // that is not registered throws.
            unregisterReceiver(headsetConnectionReceiver);
        } catch (Exception e) {
            Log.d(TAG, "Error when un-registering headset connection receiver: " + e.toString());
        }
    }

    private void muteLiveAudio(boolean mute) {
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mute) {
            volLevel = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        } else {
            mgr.setStreamVolume(AudioManager.STREAM_MUSIC, volLevel, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Lazy so acquireAudioFocus and abandonAudioFocus can call it safely; it needs mpAdapter,
     * which exists only after createUserInterface.
     */
    private void initAudioFocusController() {
        if (mAudioFocusController == null) {
            mAudioFocusController = new AudioFocusController(this, this, mpAdapter);
        }
    }

    /**
     * Resumes only a pause the system caused; when the page or a focus loss set videoWasPaused,
     * regaining focus leaves playback paused.
     */
    @Override
    public void onAudioFocusRegain() {
        if (is_mpAdapterDestroyed()) return;
        if (mpAdapter.isPaused() && !videoWasPaused) {
            Log.d(TAG, "Resume Playback After AudioFocus regain ...");
            mpAdapter.playVideo();
        }
    }

    @Override
    public void onAudioFocusLost() {
        //Set the videoWasPaused to prevent any adaptive automatic playback on getting regained
        videoWasPaused = true;
    }

    /**
     * Returns early after onDestroy has cleared mpAdapter; otherwise it ensures the controller
     * exists before requesting focus.
     */
    private void acquireAudioFocus() {
        if (is_mpAdapterDestroyed()) return;
        initAudioFocusController();
        mAudioFocusController.acquireAudioFocus();
    }

    /**
     * Same guard as acquireAudioFocus; onPause, phone ringing and page pause commands call it.
     */
    private void abandonAudioFocus() {
        if (is_mpAdapterDestroyed()) return;
        initAudioFocusController();
        mAudioFocusController.abandonAudioFocus();
    }

    /**
     * Called from broadcast and bridge paths, so the controller call is posted to the UI thread.
     */
    private void adapterNetworkInHomeGoCheck() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mpAdapter.networkInHomeGoCheck();
            }
        });
    }

    /**
     * Ignored until the page is open and while the player is gone, and also while there is no
     * network unless offline media is playing. Losing focus tells the page app-visible-behind and
     * pauses on-demand playback, and regaining focus reverses both.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged(" + Boolean.toString(hasFocus) + ")");
        if (!mPageOpened || is_mpAdapterDestroyed()) {
            Log.d(TAG, "onWindowFocusChanged: Either page not loaded or adapter is destroyed");
            return;
        }

        if (!currentIsOffline && !isNetworkAvailable()) {
            Log.d(TAG, "onWindowFocusChanged: no connectivity and not in offline playback mode");
            return;
        }

        if (!hasFocus && !mWindowLostFocusHandled) {
            mWindowLostFocusHandled = true;
            if (!mAppStopped && onAppLifeCycleEventCb != null) {
                DoBridgeCommunicationCallback(onAppLifeCycleEventCb + "('app-visible-behind')");
                mAppResumeNotified = false;
            }
            // Only non-live playback is paused. videoWasPaused is cleared so the focus-regained
            // branch and other automatic resume paths will restart it.
            if (mpAdapter.isPlaying() && !mpAdapter.isLive()) {
                videoWasPaused = false;
                mpAdapter.pauseVideo();
            }
        } else if (hasFocus) {
            mWindowLostFocusHandled = false;
            if (!mAppResumeNotified && onAppLifeCycleEventCb != null) {
                DoBridgeCommunicationCallback(onAppLifeCycleEventCb + "('app-resumed')");
                mAppResumeNotified = true;
            }
            // Restarts only a pause that was not requested on purpose.
            if (!videoWasPaused && mpAdapter.isPaused()) {
                mpAdapter.playVideo();
            }
        }
    }

    /**
     * Services are started and bound on every start, then deferred work such as dismissing the
     * connectivity alert runs, now that fragments can be changed again.
     */
    @Override
    protected void onStart() {
        Log.d(TAG_LIFECYCLE, "onStart().");

        super.onStart();
        startDownloadService("ericsson.tv.cloud.client.android.intent.action.DEFAULT");
        startCastService("ericsson.tv.cloud.client.android.cast.intent.action.DEFAULT");
        if (mPendingStart!=null) {
            for (Runnable runnable : mPendingStart) {
                runnable.run();
            }
            // Cleared after running so each queued runnable executes exactly once.
            mPendingStart=null;
        }
    }

    /**
     * The DEFAULT action binds and starts DownloadService once per mDownloadIntent. Any other
     * action, such as PREFERENCE_CHANGE or SET_ENVIRONMENT, is delivered with startService without
     * binding.
     */
    private void startDownloadService(String action) {
        if("ericsson.tv.cloud.client.android.intent.action.DEFAULT".equals(action)) {
            if (null == mDownloadIntent) {
                mDownloadIntent = new Intent(this, DownloadService.class);
                bindService(mDownloadIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                startService(mDownloadIntent);
            }
        } else {
            Intent intent = new Intent(this, DownloadService.class);
            intent.setAction(action);
            startService(intent);
        }
    }

    /**
     * Clears notifications, starts crash reporting, re-registers receivers after the first resume,
     * resumes the browser and cast callback, resumes video when it can, and tells the page
     * app-resumed if onPause had reported app-stopped.
     */
    @Override
    protected void onResume() {
        Log.d(TAG_LIFECYCLE, "onResume().");

        super.onResume();
        // Removes the playing notification onPause may have posted; a SecurityException from the
        // notification service is logged and resume continues.
        try {
            ((NotificationManager) getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE)).cancelAll();
        } catch (SecurityException e) {
            Log.e(TAG, "onResume: Cancel Notification failed due to a Security Exception ", e);
        }

        startAppCenterServices();

        if(justLaunched) justLaunched = false;
        else {// re-register the receivers stopped in onPause
            startConnectionChecker();
            startHeadsetConnectionReceiver();
        }
        mPhoneActionListener.start();
        mWebBrowser.onResume();
        if (mCastService != null) {
            mCastService.registerBridgeAdapterCallback(this);
        } else {
            Log.e(TAG, "CastService is null. Can't register for cast callback");
        }
        Log.v(TAG_LIFECYCLE, "appSessionId: " + appSessionId);

        // Video resumes when a network is available, or without one when the current media is
        // offline; otherwise it stays suspended until a later trigger.
        if(isNetworkAvailable()) {
            Log.d(TAG, "Restarting video after suspend");
            adapterResumeVideo();
        } else if(currentIsOffline) {
            Log.d(TAG, "Restarting video after suspend in offline playback mode");
            adapterResumeVideo();
        } else {
            Log.d(TAG, "onResume: when network is not available");
        }
        // Only a resume that follows an app-stopped sends app-resumed here, and mAppResumeNotified
        // stops the focus handler from sending it again.
        if (mAppStopped && onAppLifeCycleEventCb != null) {
            mAppResumeNotified = true;
            DoBridgeCommunicationCallback(onAppLifeCycleEventCb + "('app-resumed')");
        }
        mAppStopped = false;
    }

    /**
     * Drops the cast callback while the activity is stopped, and resets isOfflineStateHandled so
     * an offline broadcast after the next start is handled again.
     */
    @Override
    protected void onStop() {
        Log.d(TAG_LIFECYCLE, "onStop().");
        super.onStop();
        if(mCastService != null) {
            mCastService.unregisterBridgeAdapterCallback();
        } else {
            Log.e(TAG, "CastService is null. Can't register for cast callback");
        }

        isOfflineStateHandled = false;

        mWebBrowser.onStop();
    }

    /**
     * Posts a notification when a source is loaded, suspends playback, releases audio focus, tells
     * the page app-stopped once, then stops receivers and the call listener before the browser
     * pauses and the download service may move to the foreground.
     */
    @Override
    protected void onPause() {
        Log.d(TAG_LIFECYCLE, "onPause().");

        if (mpAdapter.isDataSourceSet()) {
            generateNotification(getApplicationContext(),
                    getResources().getString(R.string.playing_notification_message));
        }

        if (!mpAdapter.isSuspended())
            mpAdapter.suspendVideo();

        abandonAudioFocus();
        // mAppStopped stops a second pause without an intervening resume from sending app-stopped
        // twice.
        if (onAppLifeCycleEventCb != null && !mAppStopped) {
            DoBridgeCommunicationCallback(onAppLifeCycleEventCb + "('app-stopped')");
        }
        mAppStopped = true;
        stopConnectionChecker();
        stopHeadsetConnectionReceiver();
        mPhoneActionListener.stop();

        super.onPause();

        mWebBrowser.onPause();
        Log.v(TAG_LIFECYCLE, "appSessionId: " + appSessionId);

        // Bring the foreground service to foreground
        if (mService != null)
            mService.bringToForegroundIfNeeded();
    }

    /**
     * Audio focus was abandoned in onPause, so it is requested again when the suspended player
     * comes back.
     */
    @Override
    protected void onRestart() {
        Log.d(TAG_LIFECYCLE, "onRestart().");
        super.onRestart();
        Log.v(TAG_LIFECYCLE, "appSessionId: " + appSessionId);

        if(mpAdapter.isSuspended()) acquireAudioFocus();
    }

    /**
     * mpAdapter is cleared first so receivers, call listeners and bridge calls still in flight see
     * the destroyed state and return early.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG_LIFECYCLE, "onDestroy(): App destroyed.");
        if (mpAdapter != null)mpAdapter = null;

        // The consent dialog is dismissed while the window still exists, and the static context is
        // cleared so static helpers stop reaching this instance.
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        _theContext = null;
        PerfTracer.EndEvent(PerfTracer.PerfTrace_Events.PerfEvt_App.ordinal());
        PerfTracer.Shutdown();
        super.onDestroy();
        // The download binding is released only if it connected; clearing mDownloadIntent lets a
        // new instance bind again.
        if (isServiceBounded) {
            unbindService(mServiceConnection);
            mDownloadIntent = null;
            isServiceBounded = false;
        }

        Log.v(TAG_LIFECYCLE, "appSessionId: " + appSessionId);
        mWebBrowser.onDestroy();

        // Unbinds cast only when its connection was established.
        if(isCastServiceBounded) {
            unbindService(castServiceConnection);
        }
    }

    private boolean is_mpAdapterDestroyed() {
        return null == mpAdapter;
    }

    /**
     * Camera, gallery and crop results go to cameraController only when the result is RESULT_OK,
     * so a cancelled pick is dropped; every other request code goes to the browser.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(requestCode == CAMERA_REQUEST || requestCode == GALLERY_REQUEST ||
                requestCode == IMAGE_CROP) {
            if(resultCode == RESULT_OK) {
                cameraController.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            mWebBrowser.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The browser gets the intent first, then notification extras are parsed. A URI matching the
     * expected scheme and host is treated as a new start URL, and any other URI as a deep link.
     * When a URL results, suspended playback is left and the page reloads.
     */
    @Override
    protected void onNewIntent(Intent intent)  {
        mWebBrowser.onNewIntent(intent);
        if (intent.getExtras() != null)
        {
            fbController.parseNotification(intent.getExtras(), false);
        }

        Uri uri = intent.getData();
        if (uri != null) {
            String url;
            if (uri.getScheme().equals("reach") && uri.getHost().equals("reachclient.com")) {
                url = getStartURL(uri);
                mOfflineUrl = url;
            }
            else
            {
                url = getDeepLinkUrl(uri);
                mDeepLinkUrl = url;
            }
            if (url != null) {
                if (mpAdapter != null && mpAdapter.isSuspended()) {
                    leavingPlayback();
                }
                // Cleared so connectivity and focus handling wait until the new page reports
                // page_opened again.
                mPageOpened = false;
                mWebBrowser.load(url, null);
            }
        }
    }

    /**
     * Browser history is walked first. At the root, started playback is stopped through the page's
     * Communicator.stop before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (mWebBrowser.canGoBack()) {
            mWebBrowser.goBack();
        } else {
            if (mpAdapter.hasStarted()) {
                Log.v(TAG_LIFECYCLE, "Playback is stopped due to finish()");
                DoJavaScriptCall("Communicator.stop", "");
            }

            finish();
        }
    }

    /**
     * Re-sizes the video frame for the new orientation; the activity is not recreated on such a
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateVideoFrameLayoutParamsForOrientation(newConfig);
    }

    /**
     * Called on the bridge thread when the page reports page_opened. It sends the current network
     * status and asks the crash handler whether a crash file from an earlier run exists.
     */
    public void onPageOpened() {
        checkAndSendNetworkStatus();

        try {
            CrashExceptionHandler crashExceptionHandler =
                    CrashExceptionHandler.getCurrentHandler();
            crashExceptionHandler.checkForCrashfile();
        } catch (InvalidObjectException e) {
            e.printStackTrace();
            Log.v(TAG, "Crash Exception Handler does not exist.");
        }
    }
    /**
     * Accepts "portrait", "landscape" or "auto"; auto resolves through getClientOrientation, and
     * any other string is only logged.
     */
    private void setOrientation(String requestedOrientation) {
        if (requestedOrientation.equals("portrait"))
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        else if (requestedOrientation.equals("landscape")) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else if (requestedOrientation.equals("auto")) {
            setOrientation(getClientOrientation());
        } else {
            Log.e(TAG, "Unrecognized orientation string");
        }
    }

    /**
     * Debounces requests by 500 ms. Landscape then portrait within that window schedules two
     * runnables: the first applies portrait, the later value, and the second finds it already
     * applied. Repeating the pending value schedules nothing.
     */
    void setOrientation(final int orientation) {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (orientation != nextOrientation) {
                    nextOrientation = orientation;
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (nextOrientation != currentOrientation) {
                                setRequestedOrientation(nextOrientation);
                                currentOrientation = nextOrientation;
                            }
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Tablets may rotate freely while phones are held in user portrait; playback switches to
     * landscape through enterPlayback.
     */
    int getClientOrientation() {
        return Utils.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
                ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    /**
     * Delegates with false; the argument is not read by the overload.
     */
    public void onPlayerStateChanged() {
        onPlayerStateChanged(false);
    }

    /**
     * Falls back to the Error state when the player is gone. While offline media is playing and
     * the download service is bound, the start time is recorded for that media id.
     */
    public void onPlayerStateChanged(boolean playPopupTables) {

        PlayerController.PlaybackAppState state = PlayerController.PlaybackAppState.Error;
        if (mpAdapter != null)
            state = mpAdapter.getCurrentState();

        if (currentIsOffline && state == PlayerController.PlaybackAppState.Playing && isServiceBounded)
            mService.setOfflinePlaybackStartTime(currentMediaId);

        if (null != imcRefAppButton) {
            // The debug player button is shown in every state except closed, stopped and error.
            final int visibility = (state == PlayerController.PlaybackAppState.Closed ||
                    state == PlayerController.PlaybackAppState.Stopped ||
                    state == PlayerController.PlaybackAppState.Error) ?
                    View.INVISIBLE : View.VISIBLE;

            this.run(new Runnable() {
                @Override
                public void run() {
                    imcRefAppButton.setVisibility(visibility);
                    imcRefAppButton.bringToFront();
                    // bugReportButton is created together with imcRefAppButton under the same
                    // layout check, so it is non-null whenever this runnable runs.
                    bugReportButton.bringToFront();
                }
            });
        }
        if (INITIALIZE_TEST_APP) {
            // The test command table uses the opposite rule: it shows when playback is closed,
            // stopped or in error, and hides while media is active.
            final int visibility = (state == PlayerController.PlaybackAppState.Closed ||
                    state == PlayerController.PlaybackAppState.Stopped ||
                    state == PlayerController.PlaybackAppState.Error) ?
                    View.VISIBLE : View.INVISIBLE;

            this.run(new Runnable() {
                @Override
                public void run() {
                    ScrollView table = (ScrollView) findViewById(R.id.scrollView);
                    if (null != table)
                        table.setVisibility(visibility);

                }
            });
        }

    }

    /**
     * IRunner implementation used by this class and by collaborators to run work on the UI thread.
     */
    @Override
    public void run(Runnable action) {runOnUiThread(action);}
    
    /**
     * Landscape fills the parent. Portrait keeps the full screen width and derives the height: a
     * 1080-pixel-wide display gives 1080 / 1.777 = 607.7, stored as 607. The existing params
     * object is modified in place.
     */
    private void updateVideoFrameLayoutParamsForOrientation(Configuration newConfig) {
        ViewGroup.LayoutParams params = videoFrame.getLayoutParams();

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            Log.d(TAG, "Window in Landscape mode");
            params.width=ViewGroup.LayoutParams.MATCH_PARENT;
            params.height=ViewGroup.LayoutParams.MATCH_PARENT;
        }else{
            Log.d(TAG, "Window in Portrait mode");
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            params.width = size.x;
            params.height = (int) (size.x / 1.777f);
        }
    }
    /**
     * Tapping the notification brings the existing activity back with clear-top and single-top.
     * Reusing id 1000 means each new notification replaces the previous one, and
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent.
     */
    private static void generateNotification(Context context, String message) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingNotificationIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder notificationBuilder = null;

        String channelId = "ericsson.tv.cloud.client.android.PLAYBACK_NOTIFICATIONS";

        notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.status_bar_notification_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingNotificationIntent)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A failure while building or posting is logged instead of breaking onPause.
        try {
            nm.notify(1000, notificationBuilder.build());
        } catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception while building notification", e);
        }
    }
    /**
     * True between onPause and the next onResume.
     */
    boolean isStateStopped() { return mAppStopped; }

    /**
     * Receives connectivity broadcasts while the activity is in the foreground. On connect it
     * restarts playback or clears the alert. Before the page opens it drives launch and offline
     * handling; after that it reports the change to the page.
     */
    class ConnectionChecker extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after onDestroy are ignored.
            if (is_mpAdapterDestroyed()) return;

            NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra
                    (ConnectivityManager.EXTRA_NETWORK_INFO);
            if (netInfo != null) {
                // Pause or Play the Streaming
                if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    // Playback restarts on reconnect only when the page has not paused it and no
                    // alert is showing; with an alert showing, the alert is dismissed instead.
                    if(!videoWasPaused && connectivityAlertDialog == null) {
                        mpAdapter.playVideo();
                    } else if (connectivityAlertDialog!=null) {
                        // While stopped, the dismissal is deferred through mPendingStart until
                        // onStart, so the fragment change does not happen after onPause.
                        if (mAppStopped) {
                            queueRunnablePendingStart(new Runnable() {
                                public void run() {
                                    connectivityAlertDialog.dismiss();
                                    connectivityAlertDialog = null;
                                }
                            });
                        } else {
                            connectivityAlertDialog.dismiss();
                            connectivityAlertDialog = null;
                        }
                    }
                }
                final boolean connected;
                // Once the page is open, each connectivity change is passed to the page; before
                // that, a connect loads the launch URL and anything else goes to offline handling.
                if (mPageOpened) {
                    connected = (netInfo.getState() == NetworkInfo.State.CONNECTED);
                    reloadOnNetworkChangeIfRequired(connected);
                    reportNetworkStatus(netInfo);
                }
                else {
                    if(netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        // Reset so a later loss of connectivity is handled again by
                        // handleOfflineState.
                        isOfflineStateHandled = false;
                        handleConnectedState();
                    } else {
                        isOnlineStateHandled = false;
                        handleOfflineState();
                    }
                }
            }
        }
    }

    /**
     * Created in onCreate, started in onResume and stopped in onPause, so call states are only
     * tracked while the activity is in the foreground.
     */
    private PhoneActionListener mPhoneActionListener = null;
    private class PhoneActionListener extends PhoneStateListener {
        void start() {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Subscribes this listener to call-state changes; stop replaces the subscription with
            // LISTEN_NONE.
            tm.listen(mPhoneActionListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        void stop() {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            tm.listen(mPhoneActionListener, PhoneStateListener.LISTEN_NONE);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (is_mpAdapterDestroyed()) {
                Log.d(TAG, "onCallStateChanged: mpAdapter is NULL and call state = " + state);
                return;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (onAppLifeCycleEventCb !=null) {
                        DoBridgeCommunicationCallback(onAppLifeCycleEventCb + "('app-visible-behind')");
                        mAppResumeNotified = false;
                    }
                    if (mpAdapter.isPlaying()) {
                        Log.d(TAG, "pauseVideo() due to onCallStateChanged");
                        mpAdapter.pauseVideo();
                        abandonAudioFocus();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (!mAppResumeNotified && onAppLifeCycleEventCb !=null) {
                        DoBridgeCommunicationCallback(onAppLifeCycleEventCb + "('app-resumed')");
                        mAppResumeNotified = true;
                    }
                    if (isNetworkAvailable() && mpAdapter.isPaused() && !videoWasPaused) {
                        Log.d(TAG, "playVideo() CallStateChanged to idle ");
                        acquireAudioFocus();
                        mpAdapter.playVideo();
                    } else if(currentIsOffline){
                        Log.d(TAG, "playVideo() CallStateChanged to idle in offline playback mode ");
                        acquireAudioFocus();
                        mpAdapter.playVideo();
                    }
                    break;
            }
        }
    }

    /**
     * Play on Umc Ref App
     */

    public void playOnRefApp() {

        String stsToken = mWebBrowser.getCookie("access-token", null);
        String uri = "umcrefapp://foo.com?" + "userToken=" + currentUserId + "&stsToken=" + stsToken + "&mediaId=" + currentMediaId + "&ownerId=" + currentOwnerId + "&hostname=" + currentHostId + "&cdnURL=" + currentCdnURL + "&isLive=" + currentIsLive + "&primary=" + currentPrimary + "&appToken=" + currentAppToken;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
        } else {
            Log.d(TAG, "Can't find the UmcRefApp");

        }
    }

    /**
     * Write IMC Log
     */
    private File getImcLogFile(Context context) {
        String version = mpAdapter.getVersion();
        version = version.replace("Ericsson ", "").replace(".", "_");
        String imcLogPath = null;
        if (haveMntSDCard()) {
            imcLogPath = "/sdcard/cytetor/log/" + context.getPackageName() + "_"
                    + version;
        } else {
            imcLogPath = context.getFileStreamPath("").getAbsolutePath();
        }
        return getLatestFilefromDir(imcLogPath);
    }

    private static boolean haveMntSDCard() {
        return new File("/mnt/sdcard/").exists();
    }

    /**
     * Returns null for a missing or empty directory; otherwise the file with the greatest
     * lastModified, with ties keeping the earlier file in listing order.
     */
    private File getLatestFilefromDir(String absolutePath) {
        File dir = new File(absolutePath);
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }

        File lastModifiedFile = files[0];
        for (int i = 1; i < files.length; i++) {
            if (lastModifiedFile.lastModified() < files[i].lastModified()) {
                lastModifiedFile = files[i];
            }
        }
        return lastModifiedFile;
    }

    /**
     * Reads imc-1.log from the versioned log directory on external storage, one line at a time
     * with a newline re-added. A missing directory or file yields an empty builder, never null.
     */
    private StringBuilder getImcLogText(Context context) {
        StringBuilder logTextSB = new StringBuilder();
        String extip = Environment.getExternalStorageDirectory().getAbsolutePath();
        String version = mpAdapter.getVersion();
        version = version.replace("Ericsson ", "").replace(".", "_");
        File dir = new File(extip + File.separator + "cytetor" + File.separator +
                "log" + File.separator + getPackageName() + "_" + version);
        if (dir.exists()) {
            Log.d("TAG", "Found Cytetor log directory on sd card.");
            File log = new File(dir + File.separator + "imc-1.log");
            try {
                BufferedReader br = new BufferedReader(new FileReader(log));
                String line;

                while ((line = br.readLine()) != null) {
                    logTextSB.append(line);
                    logTextSB.append('\n');
                }
            } catch (FileNotFoundException e) {
                Log.d("TAG", e.toString());
            } catch (IOException e) {
                Log.d("TAG", e.toString());
            }
        }
        Log.d("TAG", "done read imc log");
        return logTextSB;
    }

    /**
     * Writes the crash handler's logcat text to logcatfile.log at the root of external storage. It
     * returns null when no handler exists or when the write fails.
     */
    private File getLogcatLogFile() {
        String logcat;
        File outLog = null;

        try {
            CrashExceptionHandler crashExceptionHandler = CrashExceptionHandler.getCurrentHandler();
            logcat = crashExceptionHandler.getLogcat();
        } catch (InvalidObjectException e) {
            Log.e(TAG, "Crash Exception Handler does not exist.");
            return null;
        }
        try {
            File f = new File(Environment.getExternalStorageDirectory() + "/logcatfile.log");
            FileOutputStream outputStream = new FileOutputStream(f);
            byte[] buf = logcat.getBytes();
            outputStream.write(buf);
            outputStream.flush();
            outputStream.close();
            outLog = f;
        } catch (IOException e) {
            Log.e(TAG, "logcat file opening exception :" + e.toString());
            e.printStackTrace();
        }



        return outLog;
    }

    /**
     * takeScreenshot
     */
    public Bitmap captureScreenshot() {
        Bitmap bitmap = null;
        try {
            View v = mainFrame;
            v.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Compresses to JPEG at quality 70 and Base64-encodes the bytes; a null bitmap or an encoding
     * failure is caught and returns null.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        String base64Encoded = null;
        try {
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOS);
            base64Encoded = Base64.encodeBytes(byteArrayOS.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return base64Encoded;
    }

    /**
     * JavaScript Bridge
     */
    public class JSInterface implements IDoAction, IBridgeCallAsyncReturn {
        final Context context;

        public JSInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void resultMethod(String result) {
        }

        @JavascriptInterface
        public String DoAction(String url) {
            boolean handled = false;
            String response = null;
            // After onDestroy no command is processed and null goes back to the page.
            if(is_mpAdapterDestroyed()) {
                Log.d(TAG, "DoAction: StreamPlayerController object is dead, activity is destroying/destroyed.");
                return null;
            }

            if (isDebugBuild()) {
                Log.d(TAG_BRIDGE, url);
            }
            Uri requestUri = Uri.parse(url);

            // get command name
            String path = requestUri.getPath();
            String host = requestUri.getHost();
            String name = host + path;
            String commad = path;
            // Drops the leading slash of the path, so "/play" becomes "play".
            if (commad != null && !commad.isEmpty()) {
                commad = commad.substring(1);
            }
            // get commandId
            String commandId = requestUri.getQueryParameter("commandId");
            // The first set holds commandId plus the Name added next, and the second holds every
            // other query parameter: for the example URL, {commandId:"7", Name:"videoPlayer/play"}
            // and {x:"1"}.
            final KeyValuePair<JSONObject, JSONObject> params = parseQuery(url, "commandId");
            try {
                params.getKey().put("Name", name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing commandId or name posts an empty callback, a no-argument messageReceived
            // call, but dispatch still continues below.
            if (name == null || commandId == null) {
                handled = false;
                PostJSBridgeCallback("");
            }

            // Handle Requested JavaScript Commands
            if (host.equals("app")) {
                handled = true;
                // app/ready with state=page_opened marks the web side ready for notifications. The
                // UI-thread block below runs its one-time setup once, and the page-open handling
                // follows on the bridge thread.
                if (commad.equals("ready")) {
                    String state = requestUri.getQueryParameter("state");
                    if (state != null && state.equals("page_opened")) {
                        fbController.setWebReady(true);
                    }

                    run(new Runnable() {
                        @Override
                        public void run() {
                            // A test app starts StartCommandThread on a new thread with the
                            // browser, player and table views; a normal app just reports the
                            // network status.
                            if(!mAppReady) {
                                mAppReady = true;
                                if (INITIALIZE_TEST_APP) {

                                    // The button is there in debug builds only.
                                    if (null != bugReportButton)
                                        bugReportButton.setVisibility(View.INVISIBLE);

                                    UserInterface userinterface = new UserInterface() {
                                        @Override
                                        public void quitApp() {
                                            Intent intent = new Intent(Intent.ACTION_MAIN);
                                            intent.addCategory(Intent.CATEGORY_HOME);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            MainActivity.this.startActivity(intent);
                                        }
                                    };

                                    MainActivity test = MainActivity.this;
                                    final TableLayout table = ((TableLayout)findViewById(R.id.tableLayout));
                                    final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

                                    commandThread = new StartCommandThread(test.mWebBrowser,
                                            test,
                                            test.mpAdapter,
                                            test.mWebBrowser.getJSInterface(),
                                            userinterface,
                                            table,
                                            scrollView);
                                    new Thread(commandThread).start();
                                } else {
                                    checkAndSendNetworkStatus();
                                }
                            }
                        }
                    });

                    String state2 = requestUri.getQueryParameter("state");
                    // Marks the page open, which switches connectivity handling to reporting mode,
                    // then runs onPageOpened before the success reply is posted.
                    if (state2 != null && state2.equals("page_opened")) {
                        mPageOpened = true;
                        onPageOpened();
                    }

                    response = "{\"commandId\":\"" + commandId + "\",\"success\": \"true\"}";
                    PostJSBridgeCallback(response);
                } else if (commad.equals("restart")) {
                    setOrientation("auto");

                    mPageOpened = false;
                    response = "{\"commandId\":\"" + commandId + "\",\"success\": \"true\"}";
                    PostJSBridgeCallback(response);
                } else if (commad.equals("onAppLifeCycleEvent")) {
                    final String cbFunc = requestUri.getQueryParameter("callback");
                    run(new Runnable() {
                        @Override
                        public void run() {
                            onAppLifeCycleEventCb = cbFunc;
                        }
                    });
                }
            } else if (host.equals("videoPlayer")) {
                // get playState
                if (commad.equals("onPlaybackPositionChanged")
                        || commad.equals("onPlaybackDurationChanged")
                        || commad.equals("onPlayStateChanged")
                        || commad.equals("onTextTracksChanged")
                        || commad.equals("onAudioTracksChanged")
                        || commad.equals("onDurationAvailable")
                        || commad.equals("onInfo")
                        || commad.equals("onError")) {
                    handled = true;
                    String cbFunc = requestUri.getQueryParameter("callback");
                    adapterSubscribeEvent(mpAdapter, commad, cbFunc);
                } else if (commad.equals("setUrl")) {
                    handled = true;
                    Log.e(TAG, "setUrl called on the Cytetor player and ignored");
                } else if (commad.equals("setDataSource")) {
                    handled = true;
                    currentMediaId = requestUri.getQueryParameter("mediaId");
                    currentOwnerId = requestUri.getQueryParameter("ownerId");
                    currentHostId = requestUri.getQueryParameter("hostId");
                    currentCdnURL = requestUri.getQueryParameter("cdnURL");
                    currentIsLive = (requestUri.getQueryParameter("isLive").equals("true"));
                    // getBooleanQueryParameter gives false when the parameter is absent, and false
                    // for "false" or "0".
                    currentIsOffline = requestUri.getBooleanQueryParameter("isOffline", false);
                    currentAppToken = requestUri.getQueryParameter("appToken");
                    currentAudioTrack = requestUri.getQueryParameter("audioTrack");
                    currentMaxBandwidth = requestUri.getQueryParameter("maxPlaybackBandwidth");

                    long start = 0;
                    String startStr = requestUri.getQueryParameter("startBookmark");
                    if (startStr != null) {
                        try {
                            start = Long.parseLong(startStr);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "videoPlayer/setDataSource: " +
                                    "startBookmark number format exception; 0 is used.");
                        }
                    }

                    String ccEnabledStr = requestUri.getQueryParameter("ccEnabled");
                    // A missing ccEnabled counts as disabled; only the exact text "true" enables
                    // captions.
                    currentIsCCEnabled = ccEnabledStr != null ? ccEnabledStr.equals("true") : false;

                    if (!currentHostId.startsWith("http://") && !currentHostId.startsWith("https://"))
                        currentHostId = "http://" + currentHostId;

                    adapterOpenVideo(currentMediaId, currentOwnerId, currentHostId, currentCdnURL,
                            currentIsLive, currentIsOffline, false, (1000L * start),
                            currentAppToken, currentAudioTrack, currentMaxBandwidth,
                            currentIsCCEnabled);
                } else if (commad.equals("pause")) {
                    handled = true;
                    adapterPauseVideo();
                } else if (commad.equals("play")) {
                    // A closed player with a known source is reopened at its last known position
                    // with autoPlay true, but only when the network is up; any other case just
                    // plays.
                    handled = true;
                    // If playback is stopped, we open the video again.
                    if (mpAdapter.isClosed() && isNetworkAvailable()
                            && mpAdapter.isDataSourceSet()) {
                        adapterOpenVideo(currentMediaId, currentOwnerId, currentHostId,
                                currentCdnURL, currentIsLive, currentIsOffline, true,
                                mpAdapter.getLastKnownPosition(), currentAppToken, currentAudioTrack,
                                currentMaxBandwidth, currentIsCCEnabled);
                    } else {
                        adapterPlayVideo();
                    }
                } else if (commad.equals("stop")) {
                    handled = true;
                    adapterCloseVideo();
                } else if (commad.equals("liveNow")) {
                    handled = true;
                    adapterLiveNow();
                } else if (commad.equals("seekToPosition")) {
                    handled = true;
                    String pos = requestUri.getQueryParameter("position");
                    if (pos != null && !pos.equals(""))  {
                        double seekSeconds = Double.parseDouble(pos);
                        if (seekSeconds >= 0) {
                            adapterPlayAt(seekSeconds);
                        }
                    }
                } else if (commad.equals("setMaxBitrate")) {
                    handled = true;
                    String maxBandwidth = requestUri.getQueryParameter("maxBitrate");
                    if (maxBandwidth != null && !maxBandwidth.isEmpty()) {
                        try {
                            int maxBandwidthVal = Integer.parseInt(maxBandwidth);
                            if (maxBandwidthVal >= 0) {
                                Log.v(TAG, "Calling Adapter SetMaxBitrate Value : " + maxBandwidthVal);
                                adapterSetMaxBandwidth(maxBandwidthVal);
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "setMaxBitrate: parameter maxBandwidthVal expects an integer ");
                        }
                    }

                } else if (commad.equals("setTrack")) {
                    // Only logs the track parameters; the generic reply acknowledges it.
                    handled = true;
                    JSONObject trackObject = params.getValue();
                    Log.v(TAG, "videoPlayer/setTrack " + trackObject.toString());
                } else if (commad.equals("hasHidControls")) {
                    handled = true;
                    run(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().getDecorView().setSystemUiVisibility(UIVisibilityFlagWhilePlay);
                        }
                    });
                } else if (commad.equals("getPlayState")) {
                    handled = true;
                    if (INITIALIZE_TEST_APP) {
                        response = "{\"playState\":\"" + mpAdapter.getCurrentStateName()
                                + "\",\"playStateSeries\":\"" + mpAdapter.getPlayStateSeries()
                                + "\",\"commandId\":\"" + commandId
                                + "\",\"success\": true,\"command\":\""
                                + commad + "\"}";
                    } else {
                        response = "{\"playState\":\"" + mpAdapter.getCurrentStateName()
                                + "\",\"commandId\":\"" + commandId
                                + "\",\"success\": true,\"command\":\""
                                + commad + "\"}";
                    }
                    PostJSBridgeCallback(response);
                } else if (commad.equals("setCC")) {
                    handled = true;
                    JSONObject trackObject = params.getValue();
                    adapterSetCC(trackObject.optBoolean("enabled"));
                } else if (commad.equals("setSubtitleState")) {
                    handled = true;
                    JSONObject trackObject = params.getValue();
                    adapterSetSubtitleState(trackObject.optBoolean("enabled"));
                } else if (commad.equals("setSubtitle")) {
                    handled = true;
                    JSONObject trackObject = params.getValue();
                    adapterSetSubtitle(trackObject.optString("subtitleTrack"));
                } else if (commad.equals("setAudio")) {
                    handled = true;
                    JSONObject trackObject = params.getValue();
                    adapterSetAudio(trackObject.optString("audioTrack"));
                } else if (commad.equals("setAtHomeStatus")) {
                    handled = true;
                    JSONObject trackObject = params.getValue();
                    final boolean isAtHome = trackObject.optBoolean("isAtHome");
                    run(new Runnable() {
                        @Override
                        public void run() {
                            PlayerController.PlaybackAppState controllerState = mpAdapter.getCurrentState();
                            mpAdapter.atHomeStatusChanged(isAtHome);
                            if (controllerState == PlayerController.PlaybackAppState.Playing && mpAdapter.isSuspended()) {
                                adapterResumeVideo();
                            }
                        }
                    });
                } else if (commad.equals("getPlaybackPositionSeconds")) {
                    handled = true;
                    long position = mpAdapter.getCurrentPosition();
                    if(position == 0){
                        return String.valueOf(0.0);
                    }else{
	                        response = "{\"seconds\":\"" + String.valueOf(position / 1000.0)
	        		                       + "\",\"commandId\":\"" + commandId
	        		                       + "\",\"success\": true,\"command\":\""
	        		                       + commad + "\"}";
	        		        PostJSBridgeCallback(response);
                    }
                } else if (commad.equals("getDurationSeconds")
                           || commad.equals("getEndPositionSeconds")) {
                    handled = true;
                    long duration = mpAdapter.getDuration();
                    if(duration == 0){
                        return String.valueOf(0.0);
                    }else{
		                        response = "{\"seconds\":\"" + String.valueOf(duration / 1000.0)
		        		                      + "\",\"commandId\":\"" + commandId
		        		                      + "\",\"success\": true,\"command\":\""
		        		                      + commad + "\"}";
		        		        PostJSBridgeCallback(response);
                    }
                }
                else if (commad.equals("getTimeshiftEnabled")) {
                    handled = true;

		                     boolean featureEnabled = mpAdapter.getTimeshiftEnabled();
		                     response = "{\"featureEnabled\":"+ featureEnabled + ","
												+"\"commandId\":\""+ commandId + "\","
												+"\"success\": true,"
												+"\"command\":\""+ commad + "\"}";
							 PostJSBridgeCallback(response);

                }
                 else if (commad.equals("getProgramInfo")) {
                    handled = true;

                    if(mpAdapter.getProgramInfo() != null){
          		                response = "{\"duration\":\""+ mpAdapter.getProgramInfo().duration + "\","
          		        		 +"\"success\": true,"
          		        		 +"\"command\":\""+ commad + "\","
          		        		 +"\"commandId\":\""+ commandId + "\","
          		        		 +"\"muid\":\""+ mpAdapter.getProgramInfo().mUid + "\","
          		        		 +"\"pid\":\""+ mpAdapter.getProgramInfo().pid + "\","
          		        		 +"\"name\":\""+ mpAdapter.getProgramInfo().name + "\","
          		        		 +"\"start\":\""+ mpAdapter.getProgramInfo().startTime + "\"}";
                    }
                    else {
          		        response = "{\"success\": false,"
          		        		 +"\"command\":\""+ commad + "\","
          		        		 +"\"commandId\":\""+ commandId + "\"}";
                    }

                    PostJSBridgeCallback(response);

                }
                else if (commad.equals("getAudioTracks")) {
                    handled = true;

                    response = "{\"audioTracks\": " + "[]" + "," +
                            "\"success\": true," +
                            "\"command\":\"" + commad + "\"," +
                            "\"commandId\":\"" + commandId + "\"}";

                    String trackJsonObjectArray = mpAdapter.setJSBridgeCallbackAudioTracksJson(
                            commad, commandId);
                    if (trackJsonObjectArray != null) {
                        response = trackJsonObjectArray;
                    }

                } else if (commad.equals("getSubtitleTracks")) {
                    handled = true;

                    if (mpAdapter != null) {
                        String[] subtitles = mpAdapter.getSubtitles();
                        if (subtitles != null && subtitles.length > 0) {
                            response = "{\"subtitleList\": [\"" + TextUtils.join("\",\"", subtitles)
                                    + "\"]," +
                                    "\"success\": true," +
                                    "\"command\":\"" + commad + "\"," +
                                    "\"commandId\":\"" + commandId + "\"}";

                        } else {
                            response = "{\"subtitleList\": []," +
                                    "\"success\": true," +
                                    "\"command\":\"" + commad + "\"," +
                                    "\"commandId\":\"" + commandId + "\"}";
                        }
                        PostJSBridgeCallback(response);
                    }
                } else if (commad.equals("getCurrentSubtitle")) {
                    handled = true;

                    if (mpAdapter != null) {
                        String subtitle = mpAdapter.getCurrentSubtitle();
                        response = "{\"currentSubtitleTrack\":\"" + subtitle + "\"," +
                                "\"success\": true," +
                                "\"command\":\"" + commad + "\"," +
                                "\"commandId\":\"" + commandId + "\"}";
                        PostJSBridgeCallback(response);
                    }
                } else if (commad.equals("getCurrentAudio")) {
                    handled = true;

                    String audioTrack = mpAdapter.getCurrentTrack();
                    response = "{\"currentAudioTrack\":\"" + audioTrack + "\"," +
                            "\"success\": true," +
                            "\"command\":\"" + commad + "\"," +
                            "\"commandId\":\"" + commandId + "\"}";

                    PostJSBridgeCallback(response);

                } else if (commad.equals("getCC")) {
                    handled = true;

                    response = "{\"enabled\":\"" + mpAdapter.getCC()
                            + "\",\"commandId\":\"" + commandId
                            + "\",\"success\": true,\"command\":\""
                            + commad + "\"}";
                    PostJSBridgeCallback(response);
				}
				else if(commad.equals("preload")){
					handled=true;
					adapterPreloadVideo();
				}
                // Commands without their own reply get a generic one
                if (response == null) {
                    response = "{\"commandId\":\"" + commandId + "\","
                            + "\"success\": true,\"command\":\""
                            + commad + "\"}";
                    PostJSBridgeCallback(response);
                }
            } else if (host.equals("analytics")) {
                handled = true;
                if (commad.equals("onShellEvent")) {
                    String callbackFunction = requestUri.getQueryParameter("callback");
                    adapterSubscribeEvent(mpAdapter, commad, callbackFunction);
                } else if (commad.equals("getPeriodicPlaybackMetrics")) {
                    // The default of -1 stands for missing or unparsable text and is turned into a
                    // reason object below.
                    String timeSinceStart = requestUri.getQueryParameter("timeSinceStart");
                    long secondsSinceStart = -1;
                    if (timeSinceStart != null) {
                        try {
                            secondsSinceStart = Long.parseLong(timeSinceStart);
                        } catch (NumberFormatException exception) {
                            Log.e(TAG, "analytics/getPeriodicPlaybackMetrics: parameter " +
                                    "timeSinceStart expects an integer but found " +
                                    timeSinceStart + ".");
                        }
                    }
                    JSONObject result = null;
                    try {
                        if (secondsSinceStart < 0) {
                            result = new JSONObject();
                            result.put("reason", "invalid argument, timeSinceStart: it must be " +
                                    "non-negative number");
                        } else {
                            // The metrics are collected on the UI thread while this bridge thread
                            // blocks in get until they are ready.
                            FutureTask<JSONObject> future =
                                    adapterCollectPeriodicPlaybackMetrics(secondsSinceStart);
                            runOnUiThread(future);

                            result = future.get();
                        }
                        // The reply reuses the commandId and Name set:
                        // {"commandId":"4","Name":"analytics/getPeriodicPlaybackMetrics","success":false,"periodicPlaybackMetrics":{"reason":...}}
                        // when the argument is invalid.
                        JSONObject postBody = params.getKey();
                        if (result.has("reason")) {
                            postBody.put("success", false);
                        } else {
                            postBody.put("success", true);
                        }
                        postBody.put("periodicPlaybackMetrics", result);
                        response = postBody.toString();
                    } catch (JSONException exception) {
                        Log.e(TAG, "analytics/getPeriodicPlaybackMetrics: " +
                                "JSONObject.put throws");
                    } catch (Exception exception) {
                        // An interrupt or execution failure while waiting for the future is
                        // rethrown unchecked on the bridge thread.
                        throw new RuntimeException(exception);
                    }
                } else if (commad.equals("playbackSessionStarts")) {
                    final String playbackSessionId = requestUri.getQueryParameter(
                            "playbackSessionId");
                    // The metrics session starts on the UI thread only when an id is given; the
                    // generic reply is sent either way.
                    if (playbackSessionId != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mpAdapter.playbackMetricsSessionStarts(playbackSessionId);
                            }
                        });
                    } else {
                        Log.e(TAG, "analytis/playbackSessionStarts lacks argument, " +
                                "playbackSessionId");
                    }
                } else {
                    handled = false;
                }
                if (handled) {
                    if (null == response) {
                        response = "{\"commandId\":\"" + commandId + "\"," +
                                "\"success\": true," +
                                "\"command\":\"" + commad + "\"}";
                    }
                    PostJSBridgeCallback(response);
                }
            } else if (name.equals("AndroidTest")) {
                handled = true;

                response = "{\"commandId\":\"" + commandId + "\","
                        + "\"Name\":\"" + name
                        + "\"}";

                DoSimpleAsyncTask action = new DoSimpleAsyncTask();
                action.execute(response);
            } else if (host.equals("shell")) {
                handled = true;
                if (commad.equals("splashScreen")) {
                    String splashScreenAction = requestUri.getQueryParameter("action");
                    splashScreenAction(splashScreenAction);
                } else if (commad.equals("bugReport")) {
                    Log.e(TAG, "Received bugReport request - start to generate logs");

                    response = "{\"commandId\":\"" + commandId + "\","
                            + "\"success\": true,\"command\":\"" + commad +"\""
                            + ", \"logs\":{";
                    StringBuilder imcLog = getImcLogText(context);
                    boolean imcLogAdded = false;
                    if (null != imcLog) {
                        response += "\"ImcLog\":" + JSONObject.quote(imcLog.toString());
                        imcLogAdded = true;
                    }
                    String systemLog = "";
                    try {
                        CrashExceptionHandler crashExceptionHandler =
                                CrashExceptionHandler.getCurrentHandler();
                        systemLog = crashExceptionHandler.getLogcat();
                    } catch (InvalidObjectException e) {
                        Log.e(TAG, "Crash Exception Handler does not exist.");
                    }
                    if (!systemLog.equals("")) {
                        if (imcLogAdded)
                            response += ",";
                        response += "\"SystemLog\":" + JSONObject.quote(systemLog);
                    }
                    response += "}}";
                    Log.e(TAG, "Completed log collection");
                    DoSimpleAsyncTask action = new DoSimpleAsyncTask();
                    action.execute(response);
                } else if (commad.equals("launchUrl")) {
                    LaunchUrlAsyncTask action = null;
                    action = new LaunchUrlAsyncTask((MainActivity) context, commandId);
                    action.execute(params.getValue());
                } else if (commad.equals("launchApp")) {
                    JSONObject config = params.getValue();
                    String pkgName = "";
                    try {
                        pkgName = config.getString("pkgName");
                    } catch (JSONException exception) {
                        Log.e(TAG, "launchApp: pkgName extraction failed: " + exception.getMessage());
                    }

                    if (!pkgName.isEmpty()) {
                        Intent launchIntent =
                                getPackageManager().getLaunchIntentForPackage(pkgName);

                        startActivity(launchIntent);
                    }
                } else if (commad.equals("getAPIVersion") || commad.equals("getShellVersion")) {
                    response = "{\"commandId\":\"" + commandId + "\","
                            + "\"success\": true,\"version\":\""
                            + APP_VERSION + "\"}";

                    DoSimpleAsyncTask action = new DoSimpleAsyncTask();
                    action.execute(response);
                } else if (commad.equals("getBuildVersion")) {
                    PackageManager pm = getPackageManager();
                    String pkgName = getPackageName();
                    PackageInfo pkgInfo;
                    try {
                        pkgInfo = pm.getPackageInfo(pkgName, 0);
                    } catch (PackageManager.NameNotFoundException exception) {
                        Log.e(TAG, "getPackageInfo failed: " + exception.getMessage());
                        pkgInfo = null;
                    }

                    String ver = ((pkgInfo != null) ? pkgInfo.versionName : "Unavailable");
                    response = "{\"commandId\":\"" + commandId + "\","
                            + "\"success\": true,\"version\":\""
                            + ver + "\"}";
                    PostJSBridgeCallback(response);
                } else if (commad.equals("getPlayerVersion")) {
                    response = "{\"commandId\":\"" + commandId + "\","
                            + "\"success\": true,\"version\":\""
                            + adapterVersion + "\"}";
                    PostJSBridgeCallback(response);
                } else if (commad.equals("getLocale")) {
                    response = "{\"commandId\":\"" + commandId + "\","
                            + "\"success\": true,\"locale\":\""
                            + Locale.getDefault().toLanguageTag() + "\"}";
                    PostJSBridgeCallback(response);
                } else if (commad.equals("setOrientation")) {
                    final String orientation = requestUri.getQueryParameter("orientation");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setOrientation(orientation);
                        }
                    });
                } else if (commad.equals("sysinfo")) {
                    // Create a unique guid for this app installation
                    String guid = appSettings.getString(PREF_APP_UUID, null);
                    if (null == guid) {
                        guid = UUID.randomUUID().toString();
                        SharedPreferences.Editor editor = appSettings.edit();
                        editor.putString(PREF_APP_UUID, guid);
                        editor.commit();
                    }
                    String deviceName = Settings.Secure.getString(getContentResolver(),
                            "bluetooth_name");
                    if (null == deviceName)
                        deviceName = Build.MODEL;

                    response = "{\"commandId\":\"" + commandId + "\","
                            + "\"success\": true,"
                            + "\"guid\":\"" + guid + "\","
                            + "\"model\":\"" + Build.MODEL + "\", "
                            + "\"oem\":\"" + Build.MANUFACTURER + "\","
                            + "\"devicename\":\"" + deviceName + "\","
                            + "\"osversion\":\"" + Build.VERSION.RELEASE
                            + "\"}";

                    PostJSBridgeCallback(response);

                } else if (commad.equals("onFcmClientAuthIdChanged") ||
                           commad.equals("onNotificationReceived")) {
                    handled = true;
                    String cbFunc = requestUri.getQueryParameter("callback");
                    adapterSubscribeEvent(fbController, commad, cbFunc);
                 } else if (commad.equals("shareSocial")) {
                    String message = requestUri.getQueryParameter("message");
                    String imageUrl = requestUri.getQueryParameter("image");

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(
                        Intent.EXTRA_TEXT,message + System.getProperty("line.separator") + imageUrl);
                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                } else if (commad.equals("onFcmConfigReceived")) {
                    String fcmAppId = requestUri.getQueryParameter("FcmAppId");
                    String fcmSenderId = requestUri.getQueryParameter("FcmSenderId");
                    String fcmApiKey = requestUri.getQueryParameter("FcmApiKey");
                    String fcmDatabaseUrl = requestUri.getQueryParameter("FcmDatabaseUrl");
                    String fcmStorageBucket = requestUri.getQueryParameter("FcmStorageBucket");
                    String fcmClientId = requestUri.getQueryParameter("FcmClientId");
                    fbController.handleFcmConfig(fcmAppId, fcmSenderId, fcmApiKey, fcmDatabaseUrl,
                        fcmStorageBucket, fcmClientId);
                 }
                 else if(commad.equals("getShellApplicationId")){
					response = "{\"commandId\":\"" + commandId + "\","
					+ "\"success\": true,"
					+ "\"applicationId\":\"" + MainActivity.theContext().getPackageName()
					+ "\"}";

					PostJSBridgeCallback(response);

				}else if (commad.equals("onProfilePicReceived")) {
                    String cbFunc = requestUri.getQueryParameter("callback");
                    adapterSubscribeEvent(cameraController, commad, cbFunc);
                }else if(commad.equals("getProfilePicture")) {
                    String title = requestUri.getQueryParameter("title");
                    String camera = requestUri.getQueryParameter("camera");
                    String gallery = requestUri.getQueryParameter("gallery");
                    String cancel = requestUri.getQueryParameter("cancel");
                    String noPermissionCamTitle = requestUri.getQueryParameter("noPermissionCameraTitle");
                    String noPermissionCamText = requestUri.getQueryParameter("noPermissionCameraText");
                    String noPermissionGalleryTitle = requestUri.getQueryParameter("noPermissionGalleryTitle");
                    String noPermissionGalleryText = requestUri.getQueryParameter("noPermissionGalleryText");
                    String noPermissionOk = requestUri.getQueryParameter("noPermissionOk");
                    cameraController.selectImage(title, camera, gallery, cancel, noPermissionCamTitle,
                                noPermissionCamText, noPermissionGalleryTitle,
                                noPermissionGalleryText,noPermissionOk);
                }else if (commad.equals("getCameraSupported")) {
					boolean supported = context.getPackageManager()
							.hasSystemFeature(PackageManager.FEATURE_CAMERA);
					response = "{\"commandId\":\"" + commandId + "\","
							+ "\"success\": true,"
							+ "\"cameraSupported\":" + supported
							+ "}";
					PostJSBridgeCallback(response);
				}else if (commad.equals("onPostCrashLog")) {
                    String cbFunc = requestUri.getQueryParameter("callback");
                    try {
                        adapterSubscribeEvent(CrashExceptionHandler.getCurrentHandler(),
                            commad, cbFunc);
                    } catch (InvalidObjectException e) {
                        e.printStackTrace();
                    }
                }else if (commad.equals("enterPlayback")){
                    enterPlayback();
                }else if(commad.equals("leavingPlayback")){
                    leavingPlayback();
                } else if (commad.equals("setActiveProfiles")) {
                    String profileList = requestUri.getQueryParameter("profiles");
                    try {
                        JSONArray profileArray = new JSONArray(profileList);
                        fbController.setActiveProfiles(profileArray);
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON profile array received.");
                        e.printStackTrace();
                    }
                } else if (commad.equals("onInHomeStatusChanged")) {
                    String cbFunc = requestUri.getQueryParameter("callback");
                    adapterSubscribeEvent(mpAdapter, commad, cbFunc);
                } else if (commad.equals("networkInHomeDetection")) {
                    final String connectionUrl = requestUri.getQueryParameter("connectionUrl");
                    String inHomeApiEndpoint = requestUri.getQueryParameter("inHomeApiEndpoint");
                    if (null == inHomeApiEndpoint) inHomeApiEndpoint = "";
                    final String inHomeDefault = requestUri.getQueryParameter("inHomeDefault");
                    final String asFallback = requestUri.getQueryParameter(
                            "connectionUrlAsFallback");

                    adapterNetworkInHomeDetection(
                            commandId,
                            connectionUrl,
                            inHomeApiEndpoint,
                            inHomeDefault,
                            asFallback);
                } else if (commad.equals("setAppPreference")) {
                    final String appPreferenceKey = requestUri.getQueryParameter("appPreferenceKey");
                    String appPreferenceValue = requestUri.getQueryParameter("appPreferenceValue");
                    Log.d(TAG, "setAppPreference command received. appPreferenceKey: "
                            + appPreferenceKey);

                    if("inHomeStatus".equalsIgnoreCase(appPreferenceKey)) {
                        boolean inHomeStatus = requestUri.getBooleanQueryParameter(
                                "appPreferenceValue", true);
                        Utils.setInHomeStatus(_theContext, inHomeStatus);
                    } else {
                        Utils.setStringPreference(_theContext, appPreferenceKey, appPreferenceValue);
                    }

                    JSONObject responseObject = new JSONObject();
                    try {
                        responseObject.put("command", commad);
                        responseObject.put("commandId", commandId);
                        responseObject.put("success", true);
                    } catch (JSONException ex) {
                        Log.e(TAG, "Caught exception when adding key to JSONObject: " + ex.toString());
                    }
                    PostJSBridgeCallback(responseObject.toString());

                    if(appPreferenceKey.equalsIgnoreCase("preferredNetwork")
                            && isServiceBounded) {
                        startDownloadService("ericsson.tv.cloud.client.android.intent.action.PREFERENCE_CHANGE");
                    }
                } else if (commad.equals("getAppPreference")) {
                    String appPreferenceKey = requestUri.getQueryParameter("appPreferenceKey");
                    String appPreferenceValue = "inHomeStatus".equalsIgnoreCase(appPreferenceKey)
                            ? String.valueOf(Utils.getInHomeStatus(_theContext))
                            : Utils.getStringPreference(_theContext, appPreferenceKey, null);
                    Log.d(TAG, "getAppPreference command received. appPreferenceKey: " + appPreferenceKey);

                    JSONObject responseObject = new JSONObject();
                    try {
                        responseObject.put("command", commad);
                        responseObject.put("commandId", commandId);
                        responseObject.put("success", true);
                        responseObject.put(appPreferenceKey, (appPreferenceValue == null) ? JSONObject.NULL: appPreferenceValue);
                    } catch (JSONException ex) {
                        Log.e(TAG, "Caught exception when adding key to JSONObject: " + ex.toString());
                    }
                    PostJSBridgeCallback(responseObject.toString());
                } else if("setFile".equals(commad)) {
                    String writeFilePathKey = requestUri.getQueryParameter("filePathKey");
                    String fileData = requestUri.getQueryParameter("fileData");

                    Log.d(TAG, "setFile command received filePathKey: " + writeFilePathKey);

                    boolean writeStatus = Utils.writeToFile(getApplicationContext(), writeFilePathKey, fileData);
                    JSONObject responseObject = new JSONObject();
                    try {
                            responseObject.put("command", commad);
                            responseObject.put("commandId", commandId);
                            responseObject.put("success", writeStatus);
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "Exception while creating JSON");
                    }

                    PostJSBridgeCallback(responseObject.toString());

                } else if("getFile".equals(commad)) {
                    String readFilePathKey = requestUri.getQueryParameter("filePathKey");
                    String fileData = Utils.getFileData(getApplicationContext(), readFilePathKey);

                    Log.d(TAG, "getFile command received filePathKey: " + readFilePathKey);

                    JSONObject responseObject = new JSONObject();
                    try {
                        responseObject.put("command", commad);
                        responseObject.put("commandId", commandId);

                        if(null == fileData || fileData.isEmpty()) {
                            responseObject.put("success", false);
                        } else {
                            responseObject.put("success", true);
                        }
                        responseObject.put(readFilePathKey, fileData);
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "Exception while creating JSON");
                    }

                    PostJSBridgeCallback(responseObject.toString());

                }
            } else if (host.equals("devTools")) {
                handled = true;
                if (commad.equals("takeScreenshot")) {
                    response = "{\"commandId\":\"" + commandId + "\","
                            + "\"Name\":\"" + name
                            + "\"}";

                    // The reply starts from this request JSON, and TakeScreenshotAsyncTask appends
                    // the screenshot fields to it.
                    TakeScreenshotAsyncTask action = new TakeScreenshotAsyncTask((MainActivity) context);
                    action.execute(response);
                } else if (commad.equals("setEnvironment")) {
                    // Both parameter sets go to SetEnvironmentAsyncTask, which is started from the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SetEnvironmentAsyncTask action = new SetEnvironmentAsyncTask((MainActivity) context);
                            action.execute(params.getKey(), params.getValue());
                        }
                    });
                } else if (commad.equals("perfEvent")) {
                    String text = requestUri.getQueryParameter("text");
                    if (text != null && !text.equals("")) {
                        PerfTracer.WriteString(text);
                    } else {
                        handled = false;
                    }
                } else if (commad.equals("crashApp")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            crashApp();
                        }
                    });
                }
            } else if (host.equals("companion")) {
                handled = true;
                Log.d(TAG, "Companion command " + commad + " received");
                CompanionCommand command = new CompanionCommand(mWebBrowser, commad,
                        params.getKey(), params.getValue());
                if (commad.equals("isAtHome")) {
                    command.setStreamPlayerController(mpAdapter);
                }
                runOnUiThread(command);
            } else if (host.equals("download")) {
                handled = true;
                Log.d(TAG, "Download command received: " + isServiceBounded);
                if(isServiceBounded) {
                    DownloadCommand command = new DownloadCommand(mService, mWebBrowser, commad,
                            params.getKey(), params.getValue());
                    runOnUiThread(command);
                }
            } else if (host.equals("cast")) {
                handled = true;
                Log.d(TAG, "Cast command received");
                if(isCastServiceBounded) {
                    CastCommand command = new CastCommand(mCastService, mWebBrowser, commad,
                            params.getKey(), params.getValue());
                    runOnUiThread(command);
                }
            }

            // Sends {"commandId":"7","success": false} for unknown hosts, unknown analytics
            // commands and perfEvent without text.
            if (handled == false) {
                PostJSBridgeCallback("{\"commandId\":\"" + commandId + "\","
                        + "\"success\": false}");
            }

            // The reply string also becomes the value the page's synchronous bridge call receives;
            // commands handled asynchronously return null.
            return response;
        }

        /**
         * Builds and posts the same subtitle list reply as the videoPlayer/getSubtitleTracks
         * branch and also returns it.
         */
        public String getSubtitleTracks(String commad, String commandId) {
            String response;

            String[] subtitles = mpAdapter.getSubtitles();

            if (subtitles != null && subtitles.length > 0) {
                response = "{\"subtitleList\": [\"" + TextUtils.join("\",\"", subtitles) + "\"]," +
                        "\"success\": true," +
                        "\"command\":\"" + commad + "\"," +
                        "\"commandId\":\"" + commandId + "\"}";

            } else {
                response = "{\"subtitleList\": []," +
                        "\"success\": true," +
                        "\"command\":\"" + commad + "\"," +
                        "\"commandId\":\"" + commandId + "\"}";
            }

            PostJSBridgeCallback(response);

            return response;

        }

        /**
         * Posts and returns the current subtitle track reply; a null track is written as the text
         * null inside quotes.
         */
        public String getCurrentSubtitle(String commad, String commandId) {
            String response;

            String subtitleTrack = mpAdapter.getCurrentSubtitle();

            response = "{\"currentSubtitleTrack\":\"" + subtitleTrack +
                    "\",\"success\": true," +
                    "\"command\":\"" + commad + "\"," +
                    "\"commandId\":\"" + commandId + "\"}";

            PostJSBridgeCallback(response);
            return response;
        }

        @SuppressWarnings("unused")
        // Function to Parse the Query Parameters depending on the inputs specified it partitions
        // the inputs as Matching Parameter Set and NonMatching Parameter Set if matchParams is
        // specified its a matchParamSet else a NonMatchingParamSet
        private KeyValuePair<JSONObject, JSONObject> parseQuery(String url, String... matchParams) {
            JSONObject matchingParamSet = new JSONObject();
            JSONObject nonMatchingParamSet = new JSONObject();
            try {
                HashMap<String, Boolean> matchParamHashMap = new HashMap<String, Boolean>(matchParams.length);
                for (String i : matchParams)
                    matchParamHashMap.put(i, true);
                if (url != null) {
                    List<NameValuePair> requestParams = URLEncodedUtils.parse(new URI(url), "UTF-8");
                    for (NameValuePair param : requestParams) {
                        String key = param.getName();
                        if (matchParamHashMap.containsKey(key)) {
                            matchingParamSet.put(key, param.getValue());
                        } else {
                            nonMatchingParamSet.put(key, param.getValue());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            KeyValuePair<JSONObject, JSONObject> splittedParams = new KeyValuePair<JSONObject, JSONObject>(
                    matchingParamSet, nonMatchingParamSet);
            return splittedParams;
        }

        /**
         * Closes the stream on the UI thread; unlike the other setters below there is no null
         * check inside the runnable.
         */
        private void adapterCloseVideo() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mpAdapter.closeVideo();
                }
            });
        }

        /**
         * The access-token cookie is handed to DRM before every open, and the owner id is saved to
         * preferences. The open itself is posted to the UI thread, so it happens after DoAction
         * returns.
         */
        private void adapterOpenVideo(final String mediaID,
                final String ownerID,
                final String hostID,
                final String cdnURL,
                final boolean isLive,
                final boolean isOffline,
                final boolean autoPlay,
                final long seekTo,
                final String appToken,
                final String audioTrack,
                final String maxPlaybackBandwidth,
                final boolean isCCEnabled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set ACCESS TOKEN
                    String token =
                            MainActivity.this.mWebBrowser.getCookie("access-token", null);
                    if (token != null) {
                        mpAdapter.SetDRM("ACCESS_TOKEN", token);
                    }

                    // Saving OwnerId in preferences.
                    if (currentOwnerId != null) {
                        Utils.saveCurrentOwnerIdInPref(getBaseContext(), currentOwnerId);
                    }

                    mpAdapter.openVideo(mediaID, ownerID, hostID, cdnURL, isLive,
                            isOffline, autoPlay, seekTo, appToken, audioTrack,
                            maxPlaybackBandwidth, isCCEnabled);
                }
            });
        }

        /**
         * Marks playback active in the bound download service, hides the system bars and requests
         * landscape through the debounced setOrientation.
         */
        private void enterPlayback() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isServiceBounded)
                        mService.updatePlaybackState(true);
                    getWindow().getDecorView().setSystemUiVisibility(UIVisibilityFlagWhilePlay);
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                }
            });
        }

        /**
         * Records a deliberate pause so focus, connectivity and call handlers do not restart
         * playback, and releases audio focus.
         */
        private void adapterPauseVideo() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mpAdapter.pauseVideo();
                    videoWasPaused = true;
                    abandonAudioFocus();
                }
            });
        }

        private void adapterPlayAt(final double seekSeconds) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mpAdapter.playAt(seekSeconds);
                }
            });
        }

        /**
         * Audio focus is requested before playing, and the deliberate-pause flag is cleared so
         * automatic resume paths work again.
         */
        private void adapterPlayVideo() {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    acquireAudioFocus();
                    mpAdapter.playVideo();
                    videoWasPaused = false;
                }
            });
        }

        private void adapterPreloadVideo() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG,"adapterPreloadVideo: preload command called on UI Thread");
                    mpAdapter.preloadVideo();
                }
            });
        }

        /**
         * The player, fbController, cameraController and the crash handler all implement
         * IBridgeAdapter, so one helper subscribes events on any of them from the UI thread.
         */
        private void adapterSubscribeEvent(final IBridgeAdapter jsBridgeAdapter,
                final String eventType, final String cbFunc) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jsBridgeAdapter.subscribeEvent(eventType, cbFunc);
                }
            });
        }

        /**
         * The player is checked again inside the runnable because onDestroy may clear it before
         * the posted work runs.
         */
        private void adapterSetCC(final boolean enable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mpAdapter != null) {
                        mpAdapter.setCC(enable);
                    }
                }
            });
        }

        private void adapterLiveNow() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mpAdapter != null) {
                        mpAdapter.liveNow();
                    }
                }
            });
        }

        private void adapterSetSubtitleState(final boolean enable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mpAdapter != null) {
                        mpAdapter.setSubtitleState(enable);
                    }
                }
            });
        }

        private void adapterSetSubtitle(final String track) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mpAdapter != null) {
                        mpAdapter.setSubtitle(track);
                    }
                }

            });
        }

        private void adapterSetMaxBandwidth(final int maxBandwidthVal) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mpAdapter != null) {
                        mpAdapter.setMaxBandwidth(maxBandwidthVal);
                    }
                }

            });
        }

        private void adapterSetAudio(final String track) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mpAdapter.setAudioTrack(track);
                }
            });
        }

        /**
         * "show" creates and posts a splash screen only when none is showing; any other action
         * stops the current one and clears the reference.
         */
        private void splashScreenAction(final String action) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (action.equals("show")) {
                        if (splashScreen == null) {
                            Handler mainHandler = new Handler();
                            splashScreen = new SplashScreen(context);
                            mainHandler.post(splashScreen);
                        }
                    }
                    else if (splashScreen != null) {
                        splashScreen.stop();
                        splashScreen = null;
                    }

                }

            });
        }

        /**
         * The task is returned unstarted; the caller runs it on the UI thread and waits on get.
         */
        private FutureTask<JSONObject> adapterCollectPeriodicPlaybackMetrics(
                final long secondsSinceStart) {
            return new FutureTask<JSONObject>(new Callable<JSONObject>() {
                @Override
                public JSONObject call() {
                    return mpAdapter.collectPeriodicPlaybackMetrics(secondsSinceStart);
                }
            });
        }

        /**
         * The controller reports the result asynchronously, and the callback posts
         * {"commandId":"9","success": true} or false accordingly.
         */
        private void adapterNetworkInHomeDetection(
                final String commandId,
                final String connectionUrl,
                final String inHomeEndpoint,
                final String inHomeDefault,
                final String asFallback) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mpAdapter.networkInHomeDetection(
                            connectionUrl,
                            inHomeEndpoint,
                            inHomeDefault,
                            asFallback,
                            new ValueCallback<Boolean>() {
                                @Override
                                public void onReceiveValue(Boolean inHome) {
                                    String response = "{\"commandId\":\"" + commandId
                                            + "\",\"success\": ";
                                    response += inHome ? "true}" : "false}";
                                    PostJSBridgeCallback(response);
                                } });
                } });
        }

        @Override
        public void ReturnFromMainThread(String value) {
            DoJSBridgeCallback(value);
        }

        @Override
        public void ReturnFromThread(String value) {
            PostJSBridgeCallback(value);
        }
    }

    /**
     * Opens the url field with ACTION_VIEW in the background, then replies on the UI thread with
     * success true, or false when the field is missing or no activity handles the URL.
     */
    private class LaunchUrlAsyncTask extends AsyncTask<JSONObject, Void, String> {
        private MainActivity activity = null;
        private String commandId = null;

        public LaunchUrlAsyncTask(MainActivity activity, String commandId) {
            this.activity = activity;
            this.commandId = commandId;
        }

        @Override
        protected String doInBackground(JSONObject... objects) {
            boolean succeeded = false;
            try {
                JSONObject postBody = objects[0];
                Uri uri = Uri.parse(postBody.getString("url"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            String responseJson = "{\"commandId\":\"" + commandId + "\"," +
                    "\"success\": " + Boolean.toString(succeeded) + "}";
            return responseJson;

        }

        @Override
        protected void onPostExecute(String result) {
            DoJSBridgeCallback(result);
        }
    }

    /**
     * Applies an environment pushed by the page. Each value is copied into the activity's map and
     * routed to the player, the bound download service, preferences or session handling. Keys in
     * envDependents whose setter reports a change are collected for onEnvChanged.
     */
    private class SetEnvironmentAsyncTask extends AsyncTask<JSONObject, Void, String> {
        private MainActivity activity = null;
        private HashSet<String> changedKeys=new HashSet<>();

        public SetEnvironmentAsyncTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(JSONObject... objects) {
            boolean succeeded = false;
            JSONObject postBody = null;
            try {
                postBody = objects[0];
                // The second argument holds the environment; when it has an env field, that
                // field's text is parsed as the real environment object.
                if (1 < objects.length) {
                    JSONObject environment = objects[1];
                    if (environment.has("env")) {
                        String envVar = environment.getString("env");
                        environment = new JSONObject(envVar);
                    }
                    // noinspection deprecation
                    JSONArray keys = environment.names();
                    Map<String, String> env = activity.getEnvironment();
                    for (int i = 0; i < keys.length(); ++i) {
                        String key = keys.getString(i);
                        String value = environment.get(key).toString();
                        // Every key is stored as text, including nested objects such as features,
                        // which are kept as their JSON string.
                        env.put(key, environment.get(key).toString());
                        boolean changed=false;
                        // The DownloadAndGo toggle is considered on when the features object has
                        // that key, whatever its value; if features is not an object, the toggle
                        // is stored as off.
                        if(key.equals("features")){
                               try {
                                   JSONObject features = environment.getJSONObject("features");
                                    boolean downloadAndGo = features.has("DownloadAndGo");
                                   Log.d(TAG, "DownloadAndGo feature toggle is: " + downloadAndGo);
                                   Utils.setDownloadAndGoFeatureToggleStatus(
                                           MainActivity._theContext, downloadAndGo);
                               } catch (JSONException e) {
                                   Log.e(TAG,
                                           "Exception while parsing DownloadAndGo feature toggle JSONObject ",
                                           e);
                                   Utils.setDownloadAndGoFeatureToggleStatus(
                                           MainActivity._theContext, false);
                               }
                           }
                        else if (key.equals("licenseEndpoint")) {
                            mpAdapter.SetDRM(
                                    "LA_URL_OVERRIDE_URL_VOD", value + "/rightsmanager.asmx");
                            if (isServiceBounded)
                                mService.SetDRM(
                                        "LA_URL_OVERRIDE_URL_VOD",
                                        value + "/rightsmanager.asmx");
                        }
                        else if (key.equals("lottLicenseEndpoint")) {
                            mpAdapter.SetDRM(
                                    "LA_URL_OVERRIDE_URL_LIVE", value + "/rightsmanager.asmx");
                            if (isServiceBounded)
                                mService.SetDRM(
                                        "LA_URL_OVERRIDE_URL_LIVE",
                                        value + "/rightsmanager.asmx");
                        }
                        else if (key.equals("accessToken")) {
                            currentAccessToken = value;
                            mpAdapter.SetDRM("ACCESS_TOKEN", value);
                           if(isServiceBounded)
                                mService.SetDRM("ACCESS_TOKEN", value);
                        }
                        else if (key.equals("accountId")) {
                            currentPrimary = value;
                            changed = mpAdapter.setAccountId(value);
                            if (isServiceBounded)
                                mService.setAccountId(value);

                            String name = environment.has("name") ?
                                    environment.get("name").toString() : null;
                            String buildVersion= environment.has("buildVersion") ?
                                    environment.get("buildVersion").toString() : null;
                            String userReference = value + " " + name + " " + buildVersion;
                            Utils.setStringPreference(activity.getApplicationContext(), "userReference", userReference);
                        }
                        else if (key.equals("userId")) {
                            currentUserId = value;
                            mpAdapter.setUserId(value);
                            if (value != null) {
                                Utils.saveCurrentUserIdInPref(MainActivity.theContext(), value);
                            }
                            if (isServiceBounded)
                                mService.setUserId(value);
                        }
                        else if (key.equals("drmSeed")) {
                            mpAdapter.SetDRM("KEY_SEED", value);
                            if (isServiceBounded)
                                mService.SetDRM("KEY_SEED", value);
                        }
                        else if (key.equals("tenantId")) {
                            mpAdapter.setTenantId(value);
                            if (isServiceBounded)
                                mService.setTenantId(value);
                        }
                        else if (key.equals("sessionId")) {
                           if (!appSessionId.equals(value)) {
                                appSessionId = value;
                                onSessionIdChanged();
                                Log.v(TAG_LIFECYCLE, "appSessionId: " + appSessionId);
                            }
                        }
                        else if (key.equals("inHomeToken")){
                            changed=mpAdapter.setInHomeToken(value);

                        }else if (key.equals("offlineURL")){
                            Utils.setStringPreference(_theContext, "offlineURL", value);
                        }
                        // Only keys the player lists as environment dependents, and whose setter
                        // reported a change (accountId, inHomeToken), are queued for onEnvChanged.
                        if(mpAdapter.envDependents.contains(key)&&changed){
                            changedKeys.add(key);
                        }
                    }
                    succeeded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String result = null;
            // The reply is the first argument with success added. It stays null when that argument
            // is missing, and DoJSBridgeCallback then sends a call with the text null as its
            // argument.
            if (postBody != null) {
                try {
                    postBody.put("success", succeeded);
                    result = postBody.toString();                }
                    catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if(activity.getEnvironment().containsKey("testServiceEndpoint") ) {
                new CrashReporterTask().execute();
            }
            if(!changedKeys.isEmpty())
                mpAdapter.onEnvChanged(changedKeys);
            DoJSBridgeCallback(result);
            if (isServiceBounded) {
                String cookie = mWebBrowser.getCookie("access-token", null);
                mService.SetDRM("ACCESS_TOKEN", cookie);
                startDownloadService("ericsson.tv.cloud.client.android.intent.action.SET_ENVIRONMENT");
            }
        }
    }

    /**
     * Created lazily and returned as the live map, so callers that modify it change the stored
     * environment.
     */
    public Map<String, String> getEnvironment() {
        if (null == environment) environment = new HashMap<String, String>();
        return environment;
    }

    private class BugReportAsyncTask extends AsyncTask<JSONObject, Void, String> {
        private MainActivity activity = null;
        private String commandId = null;
        private Bitmap screenshotBitmap = null;

        public BugReportAsyncTask(MainActivity activity, String commandId) {
            this.activity = activity;
            this.commandId = commandId;
        }

        @Override
        protected void onPreExecute() {
            this.screenshotBitmap = activity.captureScreenshot();
        }

        @Override
        protected String doInBackground(JSONObject... objects) {
            boolean succeeded = false;
            try {
                File imageFile = new File(Environment.getExternalStorageDirectory().getPath(),
                        "bugshot.png");
                FileOutputStream fos = new FileOutputStream(imageFile);
                screenshotBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.flush();
                fos.close();
                String data = objects[0].getString("data");
                JSONObject postBody = new JSONObject(data);
                String logs = postBody.getString("logs");
                File logFile = new File(Environment.getExternalStorageDirectory().getPath(),
                        "buglog.txt");
                FileOutputStream fosLog = new FileOutputStream(logFile);
                byte[] buf = logs.getBytes();
                fosLog.write(buf);
                fosLog.flush();
                fosLog.close();
                imageFile.setReadable(true, false);
                logFile.setReadable(true, false);
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("message/rfc822");

                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[] {
                            postBody.getString("to")
                        });

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, postBody.getString("subject"));
                String buildVersion = "";
                ApplicationInfo info = null;
                try {
                    final PackageManager pm = activity.getPackageManager();
                    info = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                buildVersion = info != null ? (String) info.metaData.get("BuildVersion") : "";

                String shellVersion = mpAdapter.getVersion();
                String metaData = "Build: " + buildVersion + System.getProperty("line.separator")
                        + "Shell: " + shellVersion + System.getProperty("line.separator");

                String body = metaData + postBody.getString("body");

                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                ArrayList<Uri> uris = new ArrayList<Uri>();

                uris.add(Uri.fromFile(imageFile));
                uris.add(Uri.fromFile(logFile));

                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                activity.startActivity(Intent.createChooser(emailIntent, "Email: "));

                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            String responseJson = "{\"commandId\":\"" + commandId + "\"," +
                    "\"success\": " + Boolean.toString(succeeded) + "}";

            return responseJson;

        }

        @Override
        protected void onPostExecute(String result) {
            DoJSBridgeCallback(result);
        }
    }

    /**
     * Collects the newest player log and a logcat dump, exposes them through the app's
     * FileProvider, and opens an email chooser with device and environment details. Missing files
     * are simply left out of the attachments.
     */
    private class LaunchBugReportDialogue extends AsyncTask<Void, Void, Void> {
        private MainActivity activity = null;
        String platformData = null;

        public LaunchBugReportDialogue(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            class mycallback implements ValueCallback<String> {
                @Override
                public void onReceiveValue(String s) {
                    platformData = s;
                }
            }
            // Asks the page for its user agent; the callback stores the text in platformData for
            // the email body.
            mWebBrowser.evaluateJavascript("mstv.userAgent.getUserAgent()", new mycallback());
        }

        @Override
        protected Void doInBackground(Void... Params) {
            try {
                //allow reading the App_Internal memory by external Apps using Content Provider
                ArrayList<Uri> uris = new ArrayList<Uri>();
                File logFile = getImcLogFile(activity);

                if (logFile != null) {
                    //Allow reading permission among all.
                    if (logFile.exists()) {
                        logFile.setReadable(true, false);
                        // Attachments use a content URI from the authority packageName +
                        // ".provider", which the receiving mail app can read.
                        uris.add(FileProvider
                                .getUriForFile(activity, activity.getApplicationContext()
                                       .getPackageName() + ".provider" , logFile));
                    }
                } else {
                    Log.d(TAG, "Permission denied by user");
                }

                File logcatFile = getLogcatLogFile();
                if (null != logcatFile && logcatFile.exists()) {
                    logcatFile.setReadable(true, false);
                    uris.add(FileProvider
                            .getUriForFile(activity, activity.getApplicationContext()
                                    .getPackageName() + ".provider" , logcatFile));
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.tv3_help_email_address)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "subject:");

                String Device = "Devices(s): " + Build.MODEL;
                String lineSeparator = System.getProperty("line.separator");
                String os = "OS: Android " + Build.VERSION.RELEASE;
                String platform = "Platform: " + platformData;
                String build = "Build: " + activity.getEnvironment().get("buildVersion");
                String shell = "Shell: " + mpAdapter.getVersion();
                String account = "Account ID: " + activity.getEnvironment().get("accountId");
                String user = "User ID: " + activity.getEnvironment().get("userId");
                String environment = "Environment: " + activity.getEnvironment().get("name");
                String pref = "Description :";

                emailIntent.putExtra(Intent.EXTRA_TEXT, Device + lineSeparator + os
                        + System.getProperty("line.separator") + platform +
                                build + System.getProperty("line.separator") + shell +
                                System.getProperty("line.separator") + account +
                                System.getProperty("line.separator") + user +
                                System.getProperty("line.separator") + environment +
                                System.getProperty("line.separator") + System.getProperty("line.separator") + pref);
                // EXTRA_STREAM is only set when at least one file was found.
                if (uris.size()>0) {
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                try {
                    // Without an email app the chooser has no handler, and the
                    // ActivityNotFoundException is only logged.
                    activity.startActivity(Intent.createChooser(emailIntent, "Email: "));
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, "No Email app to handle this");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class PlayToTvAsyncTaks extends AsyncTask<JSONObject, Void, String> {
        @Override
        protected String doInBackground(JSONObject... objects) {
            if (objects[0] == null) {
                return "";
            }

            String url = null;
            try {
                url = objects[0].getString("url");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (url == null) {
                return null;
            }

            String controlString;
            controlString = "op=open" + "&url=" + url;
            return null;
        }
    }

    /**
     * Passes its argument through unchanged so onPostExecute can deliver it on the UI thread.
     */
    private class DoSimpleAsyncTask extends AsyncTask<String, Void, String> {
        //this doesn't do anything except send the response
        @Override
        protected String doInBackground(String... onData) {
            return onData[0];
        }

        @Override
        protected void onPostExecute(String result) {
            DoJSBridgeCallback(result);
        }
    }

    /**
     * Points the crash handler at the test service endpoint from the environment and sends pending
     * reports off the UI thread.
     */
    private class CrashReporterTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                CrashExceptionHandler.setUri(getEnvironment().get("testServiceEndpoint"));
                CrashExceptionHandler.sendReports();
            } catch (InvalidObjectException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Takes the screenshot on the UI thread in onPreExecute, encodes it in the background and
     * replies on the UI thread.
     */
    private class TakeScreenshotAsyncTask extends AsyncTask<String, Void, String> {
        private MainActivity activity = null;
        private Bitmap screenshotBitmap = null;

        public TakeScreenshotAsyncTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            this.screenshotBitmap = activity.captureScreenshot();
        }

        @Override
        protected String doInBackground(String... onData) {
            boolean succeeded = false;
            String enc = null;
            int width = 0;
            int height = 0;

            try {
                if (screenshotBitmap != null) {
                    enc = encodeBitmap(screenshotBitmap);
                    width = screenshotBitmap.getWidth();
                    height = screenshotBitmap.getHeight();
                    succeeded = (enc != null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String result = generateResult(onData[0], succeeded, enc, width, height);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            DoJSBridgeCallback(result);
        }

        /**
         * Cuts the request JSON at its last closing brace and appends the fields:
         * {"commandId":"4","Name":"devTools/takeScreenshot"} becomes
         * {"commandId":"4","Name":"devTools/takeScreenshot","success":"true","screenshot":"...","width":"1080","height":"1920"},
         * with only success "false" added on failure.
         */
        protected String generateResult(String requestJson, boolean succeeded, String enc,
                int width, int height) {
            String result = requestJson;

            try {
                int pos = requestJson.lastIndexOf("}");
                if (pos > 0) {
                    result = requestJson.substring(0, pos);
                }

                if (succeeded) {
                    result = result + ",\"success\":\"true\"" + ",\"screenshot\":\"" + enc
                            + "\",\"width\":\"" + width + "\",\"height\":\"" + height + "\"}";
                } else {
                    result = result + ",\"success\":\"false\"}";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Returns the host part of a URL, or null when the URL itself is null.
     */
    private String getHostFromUrl(String url) {
        return url != null ? Uri.parse(url).getHost() : null;
    }

    /**
     * Static, with a no-argument factory, so the framework can recreate the fragment. It cannot be
     * cancelled, and its only button leads to onClickConnectivityAlert.
     */
    public static class ConnectivityAlertDialog extends DialogFragment {

        public static ConnectivityAlertDialog newInstance() {
            return new ConnectivityAlertDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

            builder.setPositiveButton(getResources().getString(R.string.network_error_continue),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) getActivity()).onClickConnectivityAlert();
                        }
                    });

            this.setCancelable(false);

            final TextView title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.network_error_title));
            title.setTextColor(Color.BLACK);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(25);
            builder.setCustomTitle(title);

            final TextView message = new TextView(getActivity());
            message.setText(getResources().getString(R.string.network_error_description));
            message.setTextSize(22);
            message.setTextColor(Color.BLACK);
            message.setPadding(15, 0, 15, 0);
            builder.setView(message);

            return builder.create();
        }
    }

    /**
     * Skipped while a network is available or the activity is stopped. A show that fails with
     * IllegalStateException is only logged.
     */
    private void showConnectivityAlert() {
        if (isNetworkAvailable() || mAppStopped) {
            return;
        }
        try {
            connectivityAlertDialog = ConnectivityAlertDialog.newInstance();
            connectivityAlertDialog.show(getFragmentManager(), "dialog");
        } catch (java.lang.IllegalStateException e) {
            Log.d(TAG,"showConnectivityAlert: ",e);
        }
    }

    /**
     * The reference is dropped at once, and after connectivityAlertCheckBack (5 s) the alert is
     * shown again if the device is still offline, repeating until a network appears or the
     * activity stops.
     */
    public void onClickConnectivityAlert() {
        Handler handler = new Handler();
        connectivityAlertDialog = null;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showConnectivityAlert();
            }
        }, connectivityAlertCheckBack);
    }

    /**
     * Restores the system bars and the device-default orientation, cancels a pending suspension,
     * and tells the bound download service that playback has ended.
     */
    private void leavingPlayback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Reset system UI flags
                View decorView = getWindow().getDecorView();
                decorView.setOnSystemUiVisibilityChangeListener(null);
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                setOrientation(getClientOrientation());

                if(null != mpAdapter) mpAdapter.cancelSuspendVideo();
                if(isServiceBounded)
                    mService.updatePlaybackState(false);

            }
        });
    }

    /**
     * Posted to the UI thread because onResume and setAtHomeStatus both use it.
     */
    private void adapterResumeVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mpAdapter.resumeVideo();
            }
        });
    }

    /**
     * Starts and binds on every onStart; castServiceConnection records the connection.
     */
    private void startCastService(String action) {
        Intent intent = new Intent(this, CastService.class);
        intent.setAction(action);
        startService(intent);
        bindService(intent, castServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called on every resume. When uploads are enabled and the asset ac.dat yields a secret, App
     * Center crash reporting is started with a listener that attaches logcat, sets the user
     * reference and decides whether to ask the user.
     */
    private void startAppCenterServices() {
        if(!isDebugBuild()) { //set only for non-debug builds
            mCrashReportUploadtOption = getResources().getInteger(R.integer.crash_report_upload_option);
        }

        if(mCrashReportUploadtOption != 0) {
            //Read the AppCenterKey from asset config
            String appSecret = Utils.getContentFromAssetName(getApplicationContext(), "ac.dat");

            if(appSecret != null) {
                AppCenter.start(getApplication(), appSecret, Crashes.class);
                Crashes.setListener(new AbstractCrashesListener() {
                    @Override
                    public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
                        String logcat = "";
                        try {
                            logcat = CrashExceptionHandler.getCurrentHandler().getLogcat();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(TAG, "No Crash Exception Handler created.");
                        }
                        // Each crash report carries the current logcat as log.txt, or an empty
                        // attachment when no crash handler exists.
                        return Arrays.asList(ErrorAttachmentLog.attachmentWithText(logcat, "log.txt"));
                    }

                    @Override
                    public boolean shouldProcess(ErrorReport report) {
                        return true;
                    }

                    @Override
                    public boolean shouldAwaitUserConfirmation() {
                        // Option 2 sends reports without asking. Any other enabled value shows the
                        // consent dialog and holds reports until the user answers.
                        if(mCrashReportUploadtOption == 2) {
                            Log.d(TAG, "Crash report will be sent silently");
                            return false;
                        } else {
                            showUserConsentIfNeeded();
                            return true;
                        }
                    }

                    @Override
                    public void onBeforeSending(ErrorReport report) {

                        Log.d(TAG, "OnBeforeSending ErrorReport" + report);
                        // The user reference is written by setEnvironment when an accountId
                        // arrives; without it the report is sent without a user id.
                        String userReference = Utils.getStringPreference(getApplicationContext(),
                                "userReference", null);

                        if(userReference != null)
                            AppCenter.setUserId(userReference);
                        else
                            Log.e(TAG, "UserReference is null");
                    }

                    @Override
                    public void onSendingFailed(ErrorReport report, Exception e) {
                        Log.e(TAG, "onSendingFailed ErrorReport" + e.getMessage());
                    }

                    @Override
                    public void onSendingSucceeded(ErrorReport report) {
                        Log.d(TAG, "onSendingSucceeded ErrorReport" + report);
                    }
                });
            } else {
                Log.d(TAG, "AppCenterKey is null");
            }
        } else {
            Log.d(TAG, "Sending crash report to appcenter is disabled");
        }
    }

    /**
     * Synchronized because it is reached from onCreate and from the connectivity receiver. It runs
     * once until isOfflineStateHandled is reset: DownloadAndGo loads the stored offline URL when
     * one exists, and otherwise the connectivity alert is shown.
     */
    synchronized private void handleOfflineState() {
        if(!isOfflineStateHandled) {
            reloadOnNetworkChangeIfRequired(false);
            boolean downloadAndGo = Utils.isDownloadAndGoFeatureToggleEnabled(_theContext);
            Log.d(TAG, "DownloadAndGo is " + (downloadAndGo ? "Enabled" : "Disabled"));
            if(!downloadAndGo) {
                showConnectivityAlert();
            } else {
                String offlineLaunchUrl = Utils.getStringPreference(_theContext, "offlineURL", "");
                if(offlineLaunchUrl != null && offlineLaunchUrl.length() > 0) {
                    Log.d(TAG,"offlineLaunchUrl is Valid. App Launching in Offline Mode");
                    mWebBrowser.load(offlineLaunchUrl, null);
                } else {
                    Log.d(TAG,"Invalid offlineLaunchUrl");
                    showConnectivityAlert();
                }
            }
            isOfflineStateHandled = true;
        } else {
            Log.d(TAG, "handleOfflineState: state handled or flags need reset");
        }
    }

    /**
     * Runs once per reconnect. The deep link is preferred over the stored start URL, and the page
     * is reloaded only when the launch URL's host differs from the current page's host.
     */
    private void handleConnectedState() {
        if(!isOnlineStateHandled) {
            isOnlineStateHandled = true;

            String launchUrl = mDeepLinkUrl;

            if(launchUrl == null)
            {
                launchUrl = appSettings.getString(PREF_DEV_URL, null);
                if(launchUrl != null)
                    mOfflineUrl = launchUrl;
            }

            if(launchUrl != null) {

                String currentUrl = mWebBrowser.getUrl();
                if (!getHostFromUrl(launchUrl).equals(getHostFromUrl(currentUrl))) {
                    mWebBrowser.load(launchUrl, null);
                } else {
                    Log.e(TAG, "handleConnectedState : reloading, same launching url");
                }
            } else {
                Log.e(TAG,"handleConnectedState: url is null");
            }
        } else {
            Log.d(TAG, "handleConnectedState: isOnlineStateHandled " + isOnlineStateHandled);
        }
    }

    /**
     * Lets collaborators mark playback as deliberately paused, so automatic resume paths leave it
     * alone.
     */
    public void setVideoWasPaused() {
        videoWasPaused = true;
    }

    /**
     * Compares the stored version code with the installed one; the -1 default makes a first run
     * differ. On change, for example 41 to 42, a stored start URL other than the default is
     * removed and the new code is saved.
     */
    private void updatePreferencesOnAppUpgrade() {
        // Clean out old stored shell development url
        PackageManager manager = getPackageManager();
        PackageInfo info = null;

        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageInfo failed: " + e.getMessage());
        }

        long savedVersionCode = appSettings.getLong("appVersion", (long) -1);
        long newVersionCode = 0;
        if(null != info) {
            // Android P and later provide the long version code; older releases use the int
            // versionCode widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                newVersionCode = info.getLongVersionCode();
            } else {
                newVersionCode = (long)info.versionCode;
            }
        }

        if (savedVersionCode != newVersionCode) {
            Log.i(TAG, "updatePreferencesOnAppUpgrade : App version has changed from " + savedVersionCode + " to " + newVersionCode);
            SharedPreferences.Editor editor = appSettings.edit();
            String url = appSettings.getString(PREF_DEV_URL,null);

            //If url is not null, remove the saved pref_dev_url only if url isnt same as default
            if(null != url && !url.equals(getString(R.string.default_url)))
                editor.remove(PREF_DEV_URL);

            editor.putLong("appVersion", newVersionCode);
            editor.apply();
        }
    }

    /**
     * Splits the call text with FunCallRegex and drops calls whose function name is missing, empty
     * or "null". Test apps pass name and argument to the command thread; otherwise the whole text
     * is evaluated in the page on the UI thread.
     */
    @Override
    public void onBridgeCommunicationCallback(final String jsonString) {
        Matcher matcher = FunCallRegex.matcher(jsonString);
        String fname = null;
        String farg = null;
        if (matcher.find()) {
            fname = matcher.group(1);
            farg = matcher.group(2);
        }
        if (fname == null || fname.isEmpty() || fname.equals("null")) {
            return;
        }
        final String funcName = fname;
        final String funcArg = farg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG_BRIDGE, jsonString);
                if (INITIALIZE_TEST_APP) {
                    commandThread.completeAsyncCommand(funcName, funcArg);
                } else {
                    mWebBrowser.evaluateJavascript(jsonString, null);
                }
            }
        });
    }

    /**
     * Evaluates a lifecycle call such as cb('app-stopped') with a javascript: prefix, directly on
     * the calling thread.
     */
    private void DoBridgeCommunicationCallback(final String call) {
        Log.d(TAG_BRIDGE, call);
        mWebBrowser.evaluateJavascript("javascript:" + call, null);
    }

    /**
     * Evaluates on the calling thread, so it is used from onPostExecute and other UI-thread code;
     * PostJSBridgeCallback is the variant for other threads.
     */
    public void DoJSBridgeCallback(String jsonArg) {
        DoJavaScriptCall("Communicator.messageReceived", jsonArg);
    }

    /*
     * JS bridge PostJS bridge
     */
    @Override
    public void PostJSBridgeCallback(String jsonArg) {
        PostJavaScriptCall("Communicator.messageReceived", jsonArg);
    }

    /**
     * Wraps the argument without escaping: ("Communicator.messageReceived", "{\"a\":1}") gives
     * window.Communicator.messageReceived({"a":1}), and an empty argument gives a call with no
     * arguments.
     */
    private String makeJavascriptCall(String funName, String jsonArg) {
        String js = "window." + funName + "(" + jsonArg + ")";
        Log.d(TAG, " ##JS call " + js);
        return js;
    }

    public void DoJavaScriptCall(String functionName, String jsonArg) {
        mWebBrowser.evaluateJavascript(makeJavascriptCall(functionName, jsonArg), null);
    }

    /**
     * Assigns raw script text: ("flag", "true") evaluates window.flag=true.
     */
    public void SetJavaScriptProperty(String propertyName, String value) {
        String js = "window." + propertyName + "=" + value;
        mWebBrowser.evaluateJavascript(js, null);
    }

    /**
     * The UI-thread variant used by bridge-thread code and broadcast handlers.
     */
    public void PostJavaScriptCall(final String functionName, final String jsonArg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebBrowser.evaluateJavascript(makeJavascriptCall(functionName, jsonArg), null);
            }
        });
    }
    /**
     * True lets the screen turn off by clearing FLAG_KEEP_SCREEN_ON; false keeps the screen on.
     */
    public void EnableScreenSaver(final Boolean flag){
        final Window win= getWindow();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flag){
                    win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else{
                    win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }


    private void loadUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Every case dereferences the null date, so all ten random outcomes throw a
     * NullPointerException on the calling thread.
     */
    private void crashApp() {
        // Will crash on a NullPointerException
        Date date = null;
        Date dt = new Date();
        Random randomGenerator = new Random(dt.getTime());
        int crashOption = randomGenerator.nextInt(10);
        switch (crashOption) {
            case 0: {
                date.clone();
                break;
            }
            case 1: {
                date.clone();
                break;
            }
            case 2: {
                date.clone();
                break;
            }
            case 3: {
                date.clone();
                break;
            }
            case 4: {
                date.clone();
                break;
            }
            case 5: {
                date.clone();
                break;
            }
            case 6: {
                date.clone();
                break;
            }
            case 7: {
                date.clone();
                break;
            }
            case 8: {
                date.clone();
                break;
            }
            case 9: {
                date.clone();
                break;
            }
        }
    }

    /**
     * Null before onCreate and after onDestroy.
     */
    public static Context theContext() {
        return _theContext;
    }

    /**
     * Builds the Wi-Fi IPv4 address from WifiInfo's int, taking byte k from bits 8k to 8k+7, so
     * the lowest byte becomes the first octet. It returns null when there is no activity or the
     * bytes are rejected.
     */
    public static InetAddress getInetAddress() {
        Context context = theContext();
        if (null == context)
            return null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();

        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((ipAddress >> k * 8) & 0xFF);
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByAddress(quads);
        } catch (Exception e) {
            Log.e(TAG, "Cannot get own IP address " + e.getMessage());
        }
        return inetAddress;
    }


    /**
     * On Android M and later a missing permission is requested through the static activity and
     * false is returned, so the caller must wait for onRequestPermissionsResult; older versions
     * always report true.
     */
    public boolean checkPermission(String strPermission,int PermissionRequest){
        int result=0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = ContextCompat.checkSelfPermission(this,strPermission);
            if (result == PackageManager.PERMISSION_GRANTED){
                return  true;
            } else {
                ActivityCompat.requestPermissions((Activity) MainActivity.theContext(), new String[]{strPermission},PermissionRequest);
                return  false;
            }
        } else {
            return true;
        }
    }

    /**
     * Request codes that onActivityResult routes to cameraController.
     */
    private static final int CAMERA_REQUEST = 1000;
    private static final int GALLERY_REQUEST = 1001;
    private static final int IMAGE_CROP = 1002;

    /**
     * STORAGE_PERMISSION grants open the bug report dialogue. Code 2000 continues the camera flow
     * when granted, and shows the permission error only when the system will no longer show a
     * rationale for storage reads.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == STORAGE_PERMISSION) {
            if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                new LaunchBugReportDialogue(this).execute();
            } else {
                Log.d(TAG, "Permission denied by the user: ");
            }
        } else if(requestCode == 2000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraController.continueDisplay();
            }else if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                cameraController.displayPermissionError();
            }
        }
    }

    /**
     * Checks write access on API 23 and later; when it is missing, read and write are requested
     * together under STORAGE_PERMISSION and false is returned.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION);

                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    /**
     * Clears the saved in-home status and the media fields used to reopen or forward a stream; the
     * offline flag, user id, account id, access token and caption flag are kept.
     */
    public void onSessionIdChanged() {
        // Reset values
        mpAdapter.clearSavedInHomeStatus();
        currentMediaId = null;
        currentOwnerId = null;
        currentHostId = null;
        currentCdnURL = null;
        currentIsLive = false;
        currentAppToken = null;
        currentAudioTrack = null;
        currentMaxBandwidth = null;
    }

    /**
     * Entry point for other threads; the alert itself is shown on the UI thread.
     */
    public void showConnectivityAlertExt() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConnectivityAlert();
            }
        });
    }

    /**
     * Sending once, sending always and not sending map to the Crashes confirmation constants, and
     * cancelling counts as not sending. mAlertDialog is only cleared in onDestroy, so at most one
     * dialog is built per activity instance.
     */
    private void showUserConsentIfNeeded() {
        if(mAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_theContext,
                    android.R.style.Theme_DeviceDefault_Dialog);

            builder.setTitle(R.string.user_consent_dialog_title)
                    .setMessage(R.string.user_consent_dialog_message)
                    .setPositiveButton(R.string.user_consent_dialog_send,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Crashes.notifyUserConfirmation(Crashes.SEND);
                                }
                            })
                    .setNegativeButton(R.string.user_consent_dialog_send_always,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Crashes.notifyUserConfirmation(Crashes.ALWAYS_SEND);

                                }
                            })
                    .setNeutralButton(R.string.user_consent_dialog_dont_send,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Crashes.notifyUserConfirmation(Crashes.DONT_SEND);
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Crashes.notifyUserConfirmation(Crashes.DONT_SEND);
                        }
                    });

            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
    }

    /**
     * Stores the toggle for handleOfflineState and updates the interception flag; the
     * compare-and-set only changes it from the opposite value, so the flag ends equal to
     * isEnabled.
     */
    @Override
    public void onDownloadAndGoFeatureToggleCall(boolean isEnabled) {
        Log.d(TAG, "onDownloadAndGoFeatureToggleCall: " + isEnabled);
        Utils.setDownloadAndGoFeatureToggleStatus(_theContext, isEnabled);
        isOnlineInterceptionEnabled.compareAndSet(!isEnabled, isEnabled);
    }

}
