/*
 * Connects the Java side of the app with a native library. Static native declarations call into
 * that library, and static Java methods report device, network, storage, locale and identity
 * details, show dialogs on the main activity's UI thread, and send button presses back as numeric
 * handles through CallbackCFunction. Most methods get a Context through Helper: they prefer the
 * main activity's application context and fall back to another Helper context when no activity
 * exists. Static fields hold the state that calls share: the current browser, key-event callback
 * strings, the cached assistant check, the boot-completed check, the tracked dialog and, in
 * DeviceInfo, the derived device IDs.
 */
package com.ericsson.MediaFirstUC.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.ericsson.MediaFirstUC.net.NetworkBroadcastReceiver;
import com.ericsson.MediaFirstUC.web.UCWebBrowser;
import com.ericsson.MediaFirstUC.web.WebBridge;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.Vector;

/**
 * Every field, method and nested class here is static, and the private constructor below blocks
 * instances, so all state is shared by the whole process.
 */
public class NativeHelper {
    /**
     * Shared log tag for this class and for the nested DeviceInfo, which logs under the same name.
     */
    private static String TAG = "NativeHelper";
    private static final int NO_FLAGS = 0;
    /**
     * @brief whether we are in an SDK environment
     */
    private static boolean isSdk = false;

    /**
     * Cached answer of isGoogleAssistantEnabled(). It only has meaning once
     * isGoogleAssistantLoaded is true.
     */
    private static boolean isGoogleAssistantEnabled = false;
    /**
     * Set after the first lookup, even one that failed, so the package query runs at most once per
     * process.
     */
    private static boolean isGoogleAssistantLoaded = false;
    /**
     * @brief Whether UCPlayer was successfully initialized
     */
    private static boolean isUCPlayerInitialized = false;

    /**
     * Milliseconds (3000) handed to NetworkBroadcastReceiver.WaitForNetworkEvent when a device
     * before API 23 reports no active network.
     */
    private static long networkStartupWaitTime = 3 * 1000;
    /**
     * The current instance of the web browser.
     */
    private static UCWebBrowser currWebBrowser;

    /**
     * Preference key storing the boot count once the BOOT_COMPLETED handling is done
     */
    private static final String PREF_BOOT_COMPLETED_BOOT_COUNT = "boot.completed.boot.count";

    /**
     * In-memory result of the boot-completed check. Once true, the stored preference is not read
     * again in this process.
     */
    private static boolean mCheckForTVBootCompletedDone;
    /**
     * Stored exactly as given and null until the setter runs. This class never calls or checks the
     * value.
     */
    private static String onAppKeydownEventJSCallback;
    private static String onAppKeyupEventJSCallback;

    /**
     * Keys of the map that getErrorDialogResource returns and that showTryAgainCancelDialog reads.
     */
    public static final String MESSAGE_KEY = "message";
    public static final String TITLE_KEY = "title";
    /**
     * Only the dialog built by showTryAgainCancelDialog is stored here. It is written and cleared
     * inside UI-thread runnables, and showTryAgainDialog leaves it untouched.
     */
    public static AlertDialog activeDialog;

    private NativeHelper() {}

    /**
     * @brief Changes the web pointers
     *
     * @param javaBridge The current web bridge
     * @param webBrowser The current web browser
     */
    public static void SetWebPtrsNative(WebBridge javaBridge, UCWebBrowser webBrowser){
        // The Java reference is stored before the native call, so isWebBrowserCurrent already
        // matches this browser when SetWebPtrs runs.
        currWebBrowser = webBrowser;
        SetWebPtrs(javaBridge, webBrowser);
    }

    /**
     * @brief Checks if the provided browser is the same as the current web browser instance
     *
     * @param browser The browser to be checked
     */
    public static boolean isWebBrowserCurrent(UCWebBrowser browser)
    {
        // Compares references, not contents. Before any SetWebPtrsNative call the field is null,
        // so passing null returns true.
        return currWebBrowser == browser;
    }

    /**
     * Takes the numeric handle that the dialog methods received as their callback arguments.
     */
    public static native void CallbackCFunction(long funcCFunctionRef);
    public static native void SendEvent(String extraDataJSON, String params, String type, String subscribers, boolean sticky);
    public static native void BroadcastEvent(String extraDataJSON, String params, String type, boolean sticky);
    public static native long GetUCExtendedFlags();
    public static native boolean RunNativeTestFramework();
    public static native boolean ShowDebugUI();
    public static native String GetUCPlayerDataFolderName();
    public static native void UpdateMediaFirstURL(String url);
    /**
     * Declared to throw NoSuchElementException. PlatformFlags calls it without a catch, so that
     * exception leaves PlatformFlags too.
     */
    public static native int getConfigurationInteger(int device, int identifier) throws NoSuchElementException;
    public static native String getConfigurationString(int device, int identifier) throws NoSuchElementException;
    public static native boolean ScreenRotationPlaybackInLandscape();
    /** Initialize the native webBrowserHandler instance with the java Object calling the method
      * @param javaBridge The current web bridge
      * @param webBrowser The current web browser
      */
    private static native void SetWebPtrs(WebBridge javaBridge, UCWebBrowser webBrowser);

    /**
     * If Google Assistant On-Device is supported.
     *
     * @return Returns true if supported, false otherwise.
     */
    public static native boolean isGoogleAssistantOnDeviceEnabled();

    static boolean ScreenRotationCanRotate(){
        return Helper.getScreenCanRotate();
    }

    static String ScreenRotationCurrentOrientation() {
        // Needs a main activity, because the result is read through it. Any orientation value
        // other than portrait, undefined included, is reported as "landscape".
        int currentOrientation = Helper.getMainActivity().getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
            return "portrait";
        return "landscape";
    }
    /**
     *  Sets a flag on whether we are in an SDK environment
     *  @param isSdk Whether we are a SDK
     *
     */
    public static void setIsSdk(boolean isSdk) {
        // A plain unsynchronized write. Callers on other threads get no visibility guarantee.
        NativeHelper.isSdk = isSdk;
    }

    /**
     *  Gets a flag on whether we are in an SDK environment
     *
     *  @return True if we are an SDK
     */
    public static boolean isSdk() {
        return NativeHelper.isSdk;
    }


    /**
     * Sets whether UCPlayer has started successfully
     */
    public static void setIsUCPlayerInitialized(boolean isInitialized){
        // PlatformFlags reads this flag to decide whether to merge in GetUCExtendedFlags().
        NativeHelper.isUCPlayerInitialized = isInitialized;
    }

    /**
     *
     *  @return the asset manager from java context
     */
    public static AssetManager getAssetManager()
    {
        return Helper.getContext().getResources().getAssets();
    }

    /**
     * Gets the current onKeyDown callback
     *
     * @returns the current onKeyDown JS callback
     */
    public static String getOnAppKeydownEventJSCallback() {
        return NativeHelper.onAppKeydownEventJSCallback;
    }

    /**
     * Sets the onKeyDown callback JS function
     *
     * @param onAppKeydownEventJSCallback an onKeyDown JS callback function
     */
    public static void setOnAppKeydownEventJSCallback(String onAppKeydownEventJSCallback) {
        NativeHelper.onAppKeydownEventJSCallback = onAppKeydownEventJSCallback;
    }

    /**
     * Gets the current onKeyUp callback
     *
     * @returns the current onKeyUp JS callback
     */
    public static String getOnAppKeyupEventJSCallback() {
        return NativeHelper.onAppKeyupEventJSCallback;
    }

    /**
     * Sets the onKeyUp callback JS function
     *
     * @param onAppKeyupEventJSCallback an onKeyUp JS callback function
     */
    public static void setOnAppKeyupEventJSCallback(String onAppKeyupEventJSCallback) {
        NativeHelper.onAppKeyupEventJSCallback = onAppKeyupEventJSCallback;
    }

    public static void onAppQueryable() {
        // The cast runs before the null check, so a main activity that exists must be a
        // BaseActivity or a ClassCastException is thrown. No activity makes this a no-op.
        BaseActivity main = (BaseActivity) Helper.getMainActivity();
        if (main != null) {
            main.onAppQueryable();
        }
    }

    /**
     * @returns the external files dir of the app, or the internal files dir if the external one is unavailable
     */
    public static String getLoggingDirectory() {
        // Any exception while resolving the directory falls back to the JVM temp directory below.
        // Only a null context or null directories return null.
        try {
            Activity mainActivity = Helper.getMainActivity();
            Context context = null;
            if (mainActivity == null) {
                context = Helper.getContext();
            } else {
                context = mainActivity.getApplicationContext();
            }

            if (context == null) {
                Log.e(TAG, "Error getting internal storage; Context is null.");
                return null;
            }

            // getExternalFilesDir(null) gives the root of the app-specific external directory and
            // returns null when that storage can't be used, which triggers the internal files-dir
            // fallback.
            File dirname = context.getExternalFilesDir(null);
            if (dirname == null) {
                Log.w(TAG, "Error accessing primary external storage. Trying to get internal storage dir.");
                dirname = context.getFilesDir();
                if (dirname == null) {
                    Log.e(TAG, "Error getting internal storage.");
                    return null;
                }
            }
            return dirname.toString();
        } catch (Exception e) {
            // Last resort, used only when something above threw.
            return System.getProperty("java.io.tmpdir");
        }
    }

    /**
     * Returns the app cache directory. The main activity's context comes first, then
     * Helper.getMainContext(), and the result is null only when neither exists.
     */
    public static String getScratchDirectory() {
        Context context = null;
        Activity mainActivity = Helper.getMainActivity();
        if (mainActivity != null) {
            context = mainActivity.getApplicationContext();
        }
        if (context == null) {
            context = Helper.getMainContext();
        }
        if (context != null) {
            return context.getCacheDir().toString();
        }
        return null;
    }

    /**
     * Returns 0 once the chooser has been started and 1 if building or launching the intent threw.
     * Each path becomes a file Uri, and a path that fails is logged and skipped so the rest still
     * attach.
     */
    public static int sendEmail(String body, String[] files) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
            email.putExtra(Intent.EXTRA_SUBJECT, "Bug Report");
            email.putExtra(Intent.EXTRA_TEXT, body);
            email.putExtra(Intent.EXTRA_EMAIL, new String[] { "bugreports@mail.example" });
            email.setType("message/rfc822");

            // Load files
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (String fileName: files) {
                try {
                    File file = new File(fileName);
                    Uri uri = Uri.fromFile(file);
                    uris.add(uri);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // Show email chooser
            Intent emailChooser = Intent.createChooser(email, "Bug Report");
            // FLAG_ACTIVITY_NEW_TASK is added to the chooser intent before it is launched.
            emailChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 1. Nothing in this class receives the activity result.
            Helper.getMainActivity().startActivityForResult(emailChooser, 1);
        } catch (Exception ex) {
            return 1;
        }
        return 0;
    }

    @SuppressWarnings("deprecation")
    public static int getConnectionType() {
        // The result is an ordinal of C.NetworkConnectionType, not the enum. It starts at
        // UCConnectionTypeNone, which every early return keeps.
        int connectionType = C.NetworkConnectionType.UCConnectionTypeNone.ordinal();

        Activity mainActivity = Helper.getMainActivity();
        ConnectivityManager cm;

        Context context = null;
        if (mainActivity != null) {
            context = mainActivity.getApplicationContext();
        } else {
            context = Helper.getMainContext();
        }

        // Sanity checks on context
        if (context == null) {
            Log.d(TAG, "getConnectionType(): context is null");
            return connectionType;
        }
        // End context sanity check

        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Below API 23 the legacy NetworkInfo path is used. From API 23 on, the active Network and
        // its NetworkCapabilities decide the type.
        if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M){
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Sanity checks on activeNetwork
            if (activeNetwork == null) {
                Log.d(TAG, "getConnectionType(): activeNetworkInfo is null, waiting for network event");

                // give the NetworkEventReceiver time to start listening for network event, and wait
                NetworkBroadcastReceiver.WaitForNetworkEvent(networkStartupWaitTime);

                // see if this got us out of the no network condition
                activeNetwork = cm.getActiveNetworkInfo();
                Log.d(TAG, "getConnectionType(): wait completed, activeNetworkInfo is "
                        + (activeNetwork == null ? "null" : "non-null"));
            }
            // End activeNetwork sanity checks
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            // Connected or connecting networks are mapped from their ConnectivityManager type
            // through C. Anything else stays None.
            connectionType = isConnected ?  C.CMType2UCNetworkConnectionType(activeNetwork.getType()).ordinal() :
                C.NetworkConnectionType.UCConnectionTypeNone.ordinal();
        } else {
            Network activeNetwork = cm.getActiveNetwork();
            // Sanity checks on activeNetwork
            if (activeNetwork == null) {
                Log.d(TAG, "getConnectionType(): activeNetwork is null");
                return connectionType;
            }
            // End activeNetwork sanity checks
            NetworkCapabilities cap = cm.getNetworkCapabilities(activeNetwork);

            if (cap == null) {
                Log.d(TAG, "getConnectionType(): NetworkCapabilities are null");
                return connectionType;
            }
            // Checked in a fixed order: Wi-Fi, then cellular, then ethernet, then VPN. A network
            // carrying both Wi-Fi and VPN transports reports Wi-Fi, and the interface scan runs
            // only for VPN-only networks.
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connectionType = C.NC2UCNetworkConnectionType(NetworkCapabilities.TRANSPORT_WIFI).ordinal();
            } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                connectionType = C.NC2UCNetworkConnectionType(NetworkCapabilities.TRANSPORT_CELLULAR).ordinal();
            } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                connectionType = C.NC2UCNetworkConnectionType(NetworkCapabilities.TRANSPORT_ETHERNET).ordinal();
            } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                try {
                    // an active wlan interface wins; an active rmnet interface counts as mobile
                    for (NetworkInterface intF : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        if (intF.getName().contains("wlan") && intF.isUp()) {
                            connectionType = C.NetworkConnectionType.UCConnectionTypeWiFi.ordinal();
                            break;
                        } else if (intF.getName().contains("rmnet") && intF.isUp()) {
                            connectionType = C.NetworkConnectionType.UCConnectionTypeMobile.ordinal();
                        }
                    }
                } catch (SocketException ex) {
                    Log.d(TAG, "getConnectionType(): No interfaces detected");
                }
            }
        }
        return connectionType;
    }

    /**
     * Implementation to get the platform device type.
     * On STBs, it always returns UCDeviceTypeSTB.
     * On other devices, it returns UCDeviceTypeTablet or UCDeviceTypePhone.
     *
     * @return Device type.
     */
    public static int getDeviceType() {
        // Returns an ordinal of C.DeviceType. Without a context it stays Unknown, a TV activity
        // gives STB, and other devices are split into tablet or phone below.
        Context context = Helper.getContext();
        int deviceType = C.DeviceType.UCDeviceTypeUnknown.ordinal();

        if (context == null) {
            Log.d(TAG, "getDeviceType(): context is null");
        }
        else if (Helper.isTvActivity()) {
            deviceType = C.DeviceType.UCDeviceTypeSTB.ordinal();
        }
        else {
            Log.d(TAG, "Device manufacturer: " + Build.MANUFACTURER + ", model: " + Build.MODEL);
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            // The metrics follow the current rotation. Comparing width with height under each
            // rotation shows the natural orientation: at 1920x1200 with ROTATION_0 the device is
            // landscape-natural, and a phone reporting 2340x1080 at ROTATION_90 is
            // portrait-natural.
            display.getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    // a device whose natural orientation is landscape is a tablet
                    if (width > height) {
                        return C.DeviceType.UCDeviceTypeTablet.ordinal();
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    // a device whose natural orientation is landscape is a tablet
                    if (width < height) {
                        return C.DeviceType.UCDeviceTypeTablet.ordinal();
                    }
                    break;
                default:
                    break;
            }

            // Some tablets have a portrait natural orientation; they are recognized
            // by manufacturer and model instead.
            if (Build.MANUFACTURER.equals("Amazon") &&
                (Build.MODEL.matches(".*Kindle.*")
                || Build.MODEL.equals("KFTT")
                || Build.MODEL.equals("KFJWI")
                || Build.MODEL.equals("KFOT")
                || Build.MODEL.equals("KFTHWI")))
            {
                // String.matches must cover the whole model, so ".*Kindle.*" accepts the word
                // anywhere, while the other models in this branch must be equal exactly.
                // Manufacturer comparisons are case-sensitive in every branch except the last one.
                return C.DeviceType.UCDeviceTypeTablet.ordinal();
            }
            else if (Build.MANUFACTURER.equals("asus") &&
                     (Build.MODEL.equals("Nexus 7")
                     || Build.MODEL.equals("P01M")))
            {
                return C.DeviceType.UCDeviceTypeTablet.ordinal();
            }
            else if (Build.MANUFACTURER.equals("samsung") &&
                     (Build.MODEL.equals("GT-N5110")
                     || Build.MODEL.matches("^SM-[PT]\\d+[a-zA-Z]*$")            // SM-Pnnn[Xyzw] or SM-Tnnn[Xyzw]
                     || Build.MODEL.matches("^GT-P\\d+[a-zA-Z]*$")))             // GT-Pnnn[Xyzw]
            {
                // Example: "SM-T510" matches the second pattern (letter T, digits, no suffix), but
                // "SM-T510-X" fails because only letters may follow the digits.
                return C.DeviceType.UCDeviceTypeTablet.ordinal();
            }
            else if (Build.MANUFACTURER.equals("htc") &&
                     (Build.MODEL.equals("Nexus 9")))
            {
                return C.DeviceType.UCDeviceTypeTablet.ordinal();
            }
            /*
            ** Models "TB-X304L" and "YB1-X90*" are Lenovo tablets,
            ** registered as TABLET instead of PHONE
            */
            else if (Build.MANUFACTURER.equalsIgnoreCase("Lenovo") &&
                     ((Build.MODEL.matches(".*YB1-X90F")) || (Build.MODEL.matches(".*TB-X304L"))))
            {
                // The manufacturer is compared ignoring case. Each model pattern has a leading
                // ".*" but no trailing one, so the model must end with the code: "TB-X304L"
                // matches and "TB-X304LX" does not.
                return C.DeviceType.UCDeviceTypeTablet.ordinal();
            }

            // Every non-TV device with a context that matched no tablet rule ends up here as a
            // phone.
            deviceType = C.DeviceType.UCDeviceTypePhone.ordinal();
        }
        return deviceType;
    }

    /**
     * Wakes the device through SystemUtilities only when a main activity exists. Otherwise it does
     * nothing.
     */
    public static void signalUserPresence(){
        Activity mainActivity = Helper.getMainActivity();
        Context context = null;
        if (mainActivity != null) {
            context = mainActivity.getApplicationContext();
        }
        if (context != null) {
            SystemUtilities.wakeUpDevice(context);
        }
    }
    protected static void quitActivity() {
        // Returns at once. finish() runs later on a newly started thread, not on the caller's.
        new Thread() {
            @Override
            public void run() {
                finishActivity();
            }
        }.start();
    }

    public static void finishActivity() {
        // Needs a main activity. A null one throws NullPointerException.
        Helper.getMainActivity().finish();
    }

    public static int showTryAgainCancelDialog(String errorType, final long callbackTryAgain, final long callbackCancel) {
        // The cancel is posted to the UI thread before the new dialog's runnable, so the old
        // dialog is closed before activeDialog is replaced. The order holds whether the caller is
        // on the UI thread or not.
        cancelActiveDialog();
        try{
            // Resources are loaded on the calling thread, so a missing context or resource error
            // returns 1 here. Exceptions inside the posted runnable are thrown later and don't
            // reach this catch.
            final HashMap<String, String> dialogResources = getErrorDialogResource(errorType);
            Helper.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activeDialog = new AlertDialog.Builder(Helper.getMainActivity())
                            .setTitle(dialogResources.get(NativeHelper.TITLE_KEY))
                            .setMessage(dialogResources.get(NativeHelper.MESSAGE_KEY))
                            .setPositiveButton(R.string.tryAgainBtnText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    NativeHelper.CallbackCFunction(callbackTryAgain);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton(isCustomLauncher() ? R.string.deviceSettingsBtnText : R.string.exitBtnText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // With a custom launcher, system Settings is opened first. The
                                    // cancel handle is sent to native code on either branch.
                                    if (isCustomLauncher()) {
                                        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Helper.getMainActivity().getApplicationContext().startActivity(settingsIntent);
                                    }
                                    NativeHelper.CallbackCFunction(callbackCancel);
                                }
                            }).create();
                    // Kept in activeDialog so a later cancelActiveDialog, or the next call of this
                    // method, can close it.
                    activeDialog.show();
                }
            });
        } catch (Exception e) {
            return 1;
        }
        return 0;
    }

    public static void cancelActiveDialog() {
        Helper.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked and cleared on the UI thread. Setting the field to null after cancel()
                // makes a second cancel request a no-op.
                if (activeDialog != null) {
                    Log.d(TAG, "Cancel active dialogs");
                    activeDialog.cancel();
                    activeDialog = null;
                }
            }
        });
    }

    /**
     * The dialog can't be cancelled and isn't stored in activeDialog, so cancelActiveDialog can't
     * close it. Only its single button dismisses it, and that button sends the callback handle.
     */
    public static int showTryAgainDialog(final String Title, final String Msg, final String btnText, final long callback) {
        try{
            Helper.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(Helper.getMainActivity())
                    .setTitle(Title)
                    .setMessage(Msg)
                    .setPositiveButton(btnText, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton){
                            NativeHelper.CallbackCFunction(callback);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
                }
            });
        } catch (Exception e) {
            return 1;
        }
        return 0;
    }
    /**
     * Returns 0 as soon as the append is posted. The cast inside the runnable assumes Helper's log
     * view is a TextView, and any failure there happens after this method has returned.
     */
    public static int sendToLogOutput(final String text){
        try {
            Helper.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView)Helper.getUILogTextView()).append(text);
                }
            });
        } catch (Exception e) {
            return 1;
        }
        return 0;
    }

    public static String getPlatformDataDir(){
        // GetUCPlayerDataFolderName is called only when Helper reports a UCPlayer. Otherwise the
        // result is an empty string.
        return Helper.hasUCPlayer() ? GetUCPlayerDataFolderName() : "";
    }

    public static boolean isGoogleAssistantEnabled() {
        // Any call after the first returns the cached answer, including a false caused by a
        // missing package.
        if (isGoogleAssistantLoaded) {
            return isGoogleAssistantEnabled;
        }

        Activity mainActivity = Helper.getMainActivity();
        Context context = null;
        if (mainActivity != null) {
            context = mainActivity.getApplicationContext();
        }

        if (context == null) {
            // Fallback when there is no main activity. No further null check follows before
            // getPackageManager() is called.
            context = Helper.getMainContext();
        }

        try {
            // The package's versionName is compared as a string, ignoring case, against "3.0.0".
            // Only a result of zero or more sets the flag.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.google.android.katniss", PackageManager.GET_META_DATA);
            if (pInfo != null && pInfo.versionName.compareToIgnoreCase("3.0.0") >= 0) {
                Log.i(TAG, "com.google.android.katniss version detected: " + pInfo.versionName);
                isGoogleAssistantEnabled = true;
            }
            // Both the package check and BaseActivity's own flag must be true. When the package is
            // missing, the exception skips this line and the answer stays false.
            isGoogleAssistantEnabled = isGoogleAssistantEnabled & BaseActivity.isGoogleAssistantEnabled();
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Package not found (com.google.android.katniss): " + ex.toString());
        }
        // Set outside the try, so a failed lookup is cached like a successful one.
        isGoogleAssistantLoaded = true;
        return isGoogleAssistantEnabled;
    }

    @TargetApi(21)
    public static void bringToFront(){
        Activity mainActivity = Helper.getMainActivity();
        BaseActivity baseActivity = null;
        if (mainActivity instanceof BaseActivity) {
            baseActivity = (BaseActivity)mainActivity;
        }

        if (baseActivity != null && Helper.isInBackground()) {
            Context context = baseActivity.getApplicationContext();
            SystemUtilities.wakeUpDevice(context);
            context.startActivity(context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName()));
        }
    }

    static class DeviceLocale {
        /**
         * Returns the language code of the default locale
         */
        public static String Language() {
            // Language of the JVM default locale only, for example "en" for en-US, with no region.
            return java.util.Locale.getDefault().getLanguage();
        }
    }

    public static boolean isBaiduEnabled() {
        String voiceProviderType = BaseActivity.getVoiceProviderType();
        // Case-sensitive comparison with the provider type string reported by BaseActivity.
        return voiceProviderType.equals("Baidu");
    }

    public static boolean isOfflineModeEnabled() {
        // Both conditions are needed: the native capability flag and a custom launcher.
        return isOfflineModeCapable() && Helper.isCustomLauncher();
    }

    public static boolean canLoadOffline() {
        // Same value as isOfflineModeEnabled, with no extra condition.
        return isOfflineModeEnabled();
    }

    public static native boolean isOfflineModeCapable();

    public static int PlatformSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getBase64EncodedFromISO_8859_1(String toEncode) {
        try {
            // ISO-8859-1 turns each char from 0 to 255 into exactly one byte. Base64.DEFAULT
            // output breaks long results into lines and ends with a newline. Any exception gives
            // an empty string.
            byte[] data = toEncode.getBytes("ISO-8859-1");
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch(Exception e) {
            Log.e(TAG, "Failed to decode string, e=" + e.getMessage());
            return "";
        }
    }

    public static UUID getUUIDfromByteArray(byte[] bytes) {
        // Reads the first 16 bytes big-endian, two longs of 8 bytes each. Extra bytes are ignored,
        // and fewer than 16 throw BufferUnderflowException. Bytes 00 to 0F give
        // "00010203-0405-0607-0809-0a0b0c0d0e0f".
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long mostSigBits = bb.getLong();
        long leastSigBits = bb.getLong();
        return new UUID(mostSigBits, leastSigBits);
    }

    public static String getStringUUIDfromByteArray(byte[] bytes) {
        return getUUIDfromByteArray(bytes).toString();
    }

    /**
     * Reports device strings and derives IDs. The MAC-based ID and the Widevine-based ID are
     * cached in static fields after the first success, and DeviceID prefers the MAC-based ID with
     * DeprecatedDeviceID as fallback.
     */
    public static class DeviceInfo {
        /**
         * System property read through reflection by DeprecatedDeviceID.
         */
        private static final String SYSTEM_PRODUCT_GUID = "persist.product.guid";
        private static final String SECURE_SETTINGS_BLUETOOTH_ADDRESS = "bluetooth_address";
        /**
         * These prefixes are matched with startsWith, so "eth" accepts eth0 or eth1, while "eth0"
         * accepts eth0 and any longer name beginning with it.
         */
        private static final String wirelessAdapterPrefix = "wlan";
        private static final String ethernetAdapterPrefix = "eth";
        private static final String eth0AdapterPrefix = "eth0";
        private static final String mobileAdapterPrefix = "rmnet";
        /**
         * DRM scheme UUID given to MediaDrm when reading the properties behind
         * getWidevineDeviceId.
         */
        public final static UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
        private static boolean firstRun = true;
        /**
         * Null until getMacDeviceId succeeds. Failures leave it null, so the next call tries
         * again.
         */
        static String macDeviceId = null; // MD5 based UUID of the eth0 and wlan MAC addresses
        static String widevineDeviceId = null; // MD5 based UUID of the Widevine systemId and deviceUniqueId

        public static String VendorName(){
            return Build.MANUFACTURER;
        }

        public static String OSVersion() {
            return Build.VERSION.RELEASE;
        }

        public static String ModelName() {
            return Build.MODEL;
        }

        public static String SerialNumber() {
            // From API 28 on, the serial needs READ_PHONE_STATE, and "unknown" is returned with no
            // context, no permission, or a SecurityException. Older releases read the Build.SERIAL
            // field directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Context context = Helper.getContext();
                if (context == null
                        || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "unknown";
                }
                try {
                    return Build.getSerial();
                } catch (SecurityException e) {
                    return "unknown";
                }
            } else {
                return Build.SERIAL;
            }
        }

        /**
         * A missing class or method never throws here: getClass gives null, getMethod passes null
         * along, and invoking a null Method fails inside invoke's general catch, so the result is
         * null. Only an exception thrown by the target itself comes out, wrapped in a
         * RuntimeException.
         */
        private static String getSystemProperty(String propertyKey) {
            String propertyValueObject = null;
            Class<?> systemProperties = getClass("android.os.SystemProperties");
            Method get = getMethod(systemProperties, "get", String.class);
            propertyValueObject = invoke(get, null /* static */, propertyKey);
            return propertyValueObject;
        }

        private static Class<?> getClass(String className) {
            try {
                return Class.forName(className);
            }
            catch (ClassNotFoundException ignore) {
                return null;
            }
        }

        private static Method getMethod(Class<?> targetClass, String methodName, Class<?>... parameterTypes) {
            try {
                Method m = null;
                if (targetClass != null) {
                    m = targetClass.getDeclaredMethod(methodName, parameterTypes);
                }
                return m;
            }
            catch (Exception ignore) {
                return null;
            }
        }

        private static <T> T invoke(Method method, Object target, Object... args) {
            try {
                // Unchecked cast. A result of the wrong type shows up at the caller as a
                // ClassCastException.
                return (T) method.invoke(target, args);
            }
            catch (InvocationTargetException cause) {
                // Propagate unhandled exceptions.
                throw new RuntimeException(cause);
            }
            catch (Exception ignore) {
                // Ignore.
                return null;
            }
        }

        /**
         * The 16-byte MD5 digest is split into two big-endian longs and formatted as a UUID
         * string. No version bits are set, unlike UUID.nameUUIDFromBytes. Returns null if hashing
         * fails.
         */
        private static String createMd5UUID(byte[] key) {
            String uuid = null;
            try {
                final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(key);
                ByteBuffer bb = ByteBuffer.wrap(messageDigest.digest());
                long mostSigBits = bb.getLong();
                long leastSigBits = bb.getLong();
                uuid = (new UUID(mostSigBits, leastSigBits)).toString();
            }
            catch (Exception ex) {
                Log.e(TAG, "createMd5UUID has an exception and failed to create UUID", ex);
            }
            return uuid;
        }

        private static String getMacDeviceId() {
            // An empty string counts as not cached. createMd5UUID never returns one.
            if (macDeviceId != null && !macDeviceId.isEmpty()) {
                return macDeviceId;
            }

            try {
                // any failed validation makes this function return null

                String macAddr = "";
                // At most the eth0 address and the Wi-Fi address, in that order.
                Vector<String> macAddresses = new Vector<>(2); // at most the eth0 mac and the wifi mac

                // the mac addresses are collected in this order: eth0, then wlan

                macAddr = NativeHelper.DeviceInfo.Eth0MAC();
                if (macAddr != null && !macAddr.isEmpty()) {
                    macAddresses.add(macAddr);
                } else {
                    Log.d(TAG, "getMacDeviceId Error: empty ethernet mac");
                }

                macAddr = NativeHelper.DeviceInfo.WirelessMAC();
                if (macAddr != null && !macAddr.isEmpty()) {
                    macAddresses.add(macAddr);
                } else {
                    Log.d(TAG, "getMacDeviceId Error: empty wifi mac");
                }

                // With no address at all, null is returned and DeviceID falls back to
                // DeprecatedDeviceID.
                if (macAddresses.size() == 0 || macAddresses.size() > 2){
                    Log.e(TAG, "getMacDeviceId Error: no mac address available");
                    return null; // for failure
                }

                // Sixteen-byte key: the eth0 MAC fills bytes 0 to 5 and the wlan MAC bytes 6 to
                // 11, or wlan alone fills 0 to 5. The remaining bytes stay zero. Only
                // "AA:BB:CC:DD:EE:FF" gives AA BB CC DD EE FF followed by ten zero bytes.
                byte[] key = new byte[(16)]; // 128/8
                int key_idx = 0;

                // generating device id as MD5(eth0mac + wlanmac)
                for (final String mac : macAddresses) {
                    String[] splitted = mac.split(":");
                    if (splitted.length != 6) {
                        Log.e(TAG, "getMacDeviceId Error: bad format in macAddr = " + mac);
                        return null; // FAIL
                    }
                    for (int i = 0; i < 6; ++i, ++key_idx) {
                        // Each hex pair becomes one byte, so "FF" parses to 255 and byteValue
                        // gives -1. A non-hex part throws NumberFormatException, which is caught
                        // below and leaves the result null.
                        key[key_idx] = Integer.valueOf(Integer.parseInt(splitted[i], 16)).byteValue();
                    }
                }

                // Caching here lets later calls skip the interface scan.
                macDeviceId = createMd5UUID(key);
                Log.d(TAG, "getMacDeviceId: returns deviceId = " + macDeviceId);
            }
            catch (Exception ex) {
                Log.e(TAG, "getMacDeviceId has an exception and failed to create MacSerialDevice Id", ex);
            }
            return macDeviceId;
        }

        public static String getWidevineDeviceId() {
            if (widevineDeviceId != null && !widevineDeviceId.isEmpty()) {
                return widevineDeviceId;
            }
            try {
                // The key is built from the Widevine systemId and deviceUniqueId read from MediaDrm.
                final MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
                final String systemId = mediaDrm.getPropertyString("systemId");
                final byte[] deviceUniqueId = mediaDrm.getPropertyByteArray("deviceUniqueId");
                final byte[] key = new byte[40 /*systemID - 4 bytes in the first 8, deviceUniqueId upto 32 bytes*/];
                final byte[] systemIdBytes = new byte[4];

                // The decimal systemId is split big-endian into four bytes and copied to
                // key[4..7], with key[0..3] left zero. For example, 4464 (0x1170) gives 00 00 11
                // 70.
                int systemIdInt = Integer.parseInt(systemId);
                systemIdBytes[0] = (byte)(systemIdInt >> 24);
                systemIdBytes[1] = (byte)(systemIdInt >> 16);
                systemIdBytes[2] = (byte)(systemIdInt >> 8);
                systemIdBytes[3] = (byte)systemIdInt;

                System.arraycopy(systemIdBytes, 0, key, 8 - systemIdBytes.length, systemIdBytes.length);
                // deviceUniqueId is right-aligned at the end of the key, leading bytes stay zero
                if (deviceUniqueId.length > 32){
                    Log.e(TAG, String.format("getWidevineDeviceId failed due to Widevine keybox device uniqued id length %d > 32 bytes", deviceUniqueId.length));
                    return null; // FAIL
                }
                // Right-aligned: a 32-byte ID fills key[8..39], and a 16-byte ID fills key[24..39]
                // with key[8..23] left zero.
                System.arraycopy(deviceUniqueId, 0, key, 40 - deviceUniqueId.length, deviceUniqueId.length);

                // Cached only on success. Exceptions, including a non-numeric systemId, leave the
                // field null and return null.
                widevineDeviceId = createMd5UUID(key);
            }
            catch (Exception ex) {
                Log.e(TAG, "getWidevineDeviceId has an exception and failed to create Widevine Device Id", ex);
            }
            return widevineDeviceId;
        }

        public static String DeviceID() {
            // The MAC-derived ID wins. The deprecated ID is read only when it is null or empty.
            String deviceId = getMacDeviceId();

            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = DeprecatedDeviceID();
            }

            return deviceId;
        }


        /**
         * @return A JSON list of the Widevine device ID and the deprecated device ID
         */
        public static String DeprecatedDeviceIDs() {
            // Builds a JSON array of up to two IDs, the Widevine one first, for example
            // ["id-a","id-b"]. It can be [] when both are null.
            List<String> deviceIds = new ArrayList<String>();

            String widevineDeviceId = getWidevineDeviceId();
            if (widevineDeviceId != null) {
                deviceIds.add(widevineDeviceId);
            }
            String systemId = DeprecatedDeviceID();
            if (systemId != null) {
                deviceIds.add(systemId);
            }

            Gson gson = new Gson();
            return gson.toJson(deviceIds);
        }

        /**
         * Deprecated device ID value.
         * <p>
         * Accesses or generates a device ID.
         * </p>
         * @return a device ID
         */
        public static String DeprecatedDeviceID() {

            String deviceId = null;

            // attempt to retrieve ID from system GUID property
            try {
                // UUID.fromString normalizes the text to lowercase, so the null-GUID comparison
                // below works for any input case. Malformed text throws IllegalArgumentException,
                // which the first catch handles.
                String guid = getSystemProperty(SYSTEM_PRODUCT_GUID);
                if (guid != null && !guid.isEmpty()) {
                    deviceId = UUID.fromString(guid).toString();

                    // ignore null guids
                    final String NULL_GUID = "00000000-0000-0000-0000-000000000000";

                    if (deviceId.equalsIgnoreCase(NULL_GUID)) {
                        deviceId = null;
                    } else {
                        Log.i(TAG, String.format("Retrieved Device ID from system cert: %s", guid));
                    }
                }
            }
            catch (IllegalArgumentException ex) {
                // invalid GUID read from system properties
                Log.e(TAG, "GUID retrieved from system is in an invalid GUID format", ex);
            }
            catch (RuntimeException ex) {
                // there was a problem with reflection to retrieve GUID, ignore and continue
                Log.e(TAG, "Unable to invoke SystemProperties class to retrieve device GUID", ex);
            }

            // otherwise construct a new device ID
            if (deviceId == null) {

                Context context = Helper.getContext();

                if (context != null) {
                    // Reached only when no usable GUID was found. UUID.nameUUIDFromBytes hashes
                    // the ANDROID_ID, so the same ANDROID_ID always gives the same ID. A null
                    // ANDROID_ID fails in getBytes and is caught, leaving the result null.
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                    // create our own deviceId from the androidId
                    try {
                        // skip the known shared ANDROID_ID value
                        if (!"9774d56d682e549c".equals(androidId)) {
                            deviceId = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                            Log.i(TAG, String.format("Device ID from ANDROID_ID is %s", deviceId));
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to convert ANDROID_ID to UUID", ex);
                    }
                }
            }

            // return the deviceId or null if none could be constructed
            return deviceId;
        }

        /**
         * Retrive a reported MAC address via the wirless network adapter;
         * This prefixKey might not exist if it is turned off.
         *
         * @return The retrieved MAC address. If no address could be
         *         retrieved, null is returned.
         */
        public static String WirelessMAC() {
            // Scans for the first interface whose name starts with "wlan".
            return getAdapterMacAddress(wirelessAdapterPrefix);
        }

        /**
         * Retrive a reported MAC address via the wired LAN network adapter;
         * This prefixKey should only be non-null if the device has a
         * wired LAN connection, doesn't exist on many phones.
         *
         * @return The retrieved MAC address. If no address could be
         *         retrieved, null is returned.
         */
        public static String EthernetMAC() {
            return getAdapterMacAddress(ethernetAdapterPrefix);
        }
        /**
         * Retrive a reported MAC address via the Eth0 network adapter;
         * This prefixKey should only be non-null if the device has a
         * Eth0 connection, doesn't exist on many phones.
         *
         * @return The retrieved MAC address. If no address could be
         *         retrieved, null is returned.
         */
        public static String Eth0MAC() {
            return getAdapterMacAddress(eth0AdapterPrefix);
        }

        /**
         * Retrive the Bluetooth MAC address stored in Settings.Secure.
         *
         * @return The retrieved MAC address. If no address could be
         *         retrieved, null is returned.
         */
        public static String BluetoothMAC() {
            // Null without a context or when the read throws. Otherwise it is whatever
            // Settings.Secure holds under "bluetooth_address".
            String mac = null;
            Context context = Helper.getContext();

            if (context != null) {
                try {
                    mac = Settings.Secure.getString(context.getContentResolver(), SECURE_SETTINGS_BLUETOOTH_ADDRESS);
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to retrieve bluetooth MAC from Settings.Secure", ex);
                }
            }

            return mac;
        }

        /**
         * Loopback, point-to-point and virtual interfaces are skipped. The first interface, in
         * enumeration order, whose name starts with the prefix and has a non-empty hardware
         * address wins. Any exception is logged and leaves the result null.
         */
        private static String getAdapterMacAddress(String adapterPrefix) {
            String mac = null;

            try {
                Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
                while (nis.hasMoreElements()) {
                    NetworkInterface ni = nis.nextElement();

                    // skip irrelevant network interfaces
                    if (ni.isLoopback() || ni.isPointToPoint() || ni.isVirtual()) {
                        continue;
                    }

                    // select the interface of our choice
                    if (!ni.getName().startsWith(adapterPrefix)) {
                        continue;
                    }

                    byte[] address = ni.getHardwareAddress();
                    if (address != null && address.length != 0) {
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < address.length; i++) {
                            // With a Byte argument, %02X prints the unsigned value, so (byte)-1
                            // becomes "FF". Bytes 0A 1B 2C 3D 4E 5F format as "0A:1B:2C:3D:4E:5F".
                            builder.append(String.format((i == 0) ? "%02X" : ":%02X", address[i]));
                        }
                        mac = builder.toString();
                    }

                    if (mac != null && !mac.isEmpty()) {
                        break;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception thrown while determining adapter MAC address", ex);
            }

            return mac;
        }

        /**
         * Maps Helper.DevType(): TV gives "TV", TAB gives "AD", and every other type gives "AN".
         */
        public static String PlatformString() {
            String platType = "AN";
            switch (Helper.DevType()) {
                case TV:
                    platType = "TV";
                    break;
                case TAB:
                    platType = "AD";
                    break;
                default:
                    platType = "AN";
                    break;
            }
            return platType;
        }

        public static long PlatformFlags() {
            // Bits are only ORed in, never cleared. A non-TV device meeting no other condition
            // gets 0x2000000000 | 0x1000000000 | 0x20000000000 | 1 = 0x23000000001.
            long platformBits = 0x2000000000L
                              | 0x1000000000L
                              | 0x20000000000L;
            if (Helper.DevType() == Helper.DeviceType.TV) {
                platformBits |= 33L;
            }
            else {
                platformBits |= 1L;
            }
            // This call and the one further down can throw NoSuchElementException, which leaves
            // this method unhandled.
            if (1 == NativeHelper.getConfigurationInteger(23, 0)) {
                platformBits |= 0x40000000000L;
            }
            if (Helper.hasUCPlayer()) {
                platformBits |= 0x80L
                        | 0x800000000L;
                // Extended flags from native code are merged only when a UCPlayer exists and
                // setIsUCPlayerInitialized(true) has run.
                if (NativeHelper.isUCPlayerInitialized) {
                  platformBits |= NativeHelper.GetUCExtendedFlags();
                }
            }
            // The first call may run the package lookup. After that the cached answer is used.
            if(NativeHelper.isGoogleAssistantEnabled()){
                platformBits |= 0x8000000000L;
            }
            // flag apps installed as system apps
            Context uiContext = Helper.getMainActivity();
            // Checks the system-app flag of the main activity's ApplicationInfo. With no main
            // activity the bit is skipped.
            if( uiContext != null
            && (uiContext.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != NO_FLAGS){
                platformBits |= 0x40L;
            };
            if(NativeHelper.isBaiduEnabled()){
                platformBits |= 0x10000000000L;
            }
            if (1 == NativeHelper.getConfigurationInteger(35, 11)) {
                platformBits |= 0x100000000L;
            }
            return platformBits;
        }

        public static String SegVersion() {
            return PlatformString() == "TV" ? "0" : "1";
        }

        public static String DeviceLanguage() {
            Locale loc;

            // Reads the system resources, not the app's, so any per-app locale override is
            // ignored. From API 24 on, the first entry of the locale list is used. toLanguageTag
            // gives a form like "en-US".
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                loc = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else loc = Resources.getSystem().getConfiguration().locale;

            return loc.toLanguageTag();
        }

        /**
         * Retrives the platform name that appears under Settings.
         *
         * @return Name of the Android platform.
         */
        public static String DeviceName() {
            Activity mainActivity = Helper.getMainActivity();
            Context mainContext = null;
            if (mainActivity != null) {
                mainContext = mainActivity.getApplicationContext();
            }
            // Null when there is no main activity. Otherwise it is the Settings.Global device-name
            // string.
            return (mainContext != null) ?
                    Settings.Global.getString(mainContext.getContentResolver(), Settings.Global.DEVICE_NAME) : null;
        }
    }

    /**
     * Gets UMC trace logging level.
     *
     * @return UMC trace logging level.
     */
    public static int getUMCTraceLogLevel() {
      // Returns 1 when the enableUMCTraceLogs boolean resource is true and 0 otherwise, including
      // when there is no context.
      int level = 0;

      Context context = Helper.getContext();
      if (context != null) {
          // 1 for R.bool.enableUMCTraceLogs = true;
          // 0 for R.bool.enableUMCTraceLogs = false;
          level = context.getResources().getBoolean(R.bool.enableUMCTraceLogs) ? 1 : 0;
      }
      return level;
    }

    /**
     * Gets the value that is stored in global boot_count
     *
     * @param context
     * @return The value of global boot_count
     */
    private static int getBootCount(Context context) {
        // Defaults to 0 when the global BOOT_COUNT setting is missing.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BOOT_COUNT, 0);
    }

    public static boolean isCheckForTVBootCompletedDone(Context context) {
        // Only a false cache reads the preferences again. Once true, the answer stays true for
        // this process.
        if (!mCheckForTVBootCompletedDone) {
            // Example: nothing stored reads -1, and -1 is below a boot count of 5, so the check
            // fails. After onTVBootCompletedDone stores 5, it passes until the boot count reaches
            // 6.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // done once the stored boot count has caught up with the global boot_count
            mCheckForTVBootCompletedDone = (preferences.getInt(PREF_BOOT_COMPLETED_BOOT_COUNT, -1) >= getBootCount(context));
        }
        return mCheckForTVBootCompletedDone;
    }

    public static void onTVBootCompletedDone(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // apply() writes asynchronously. The in-memory flag is set on the next line, so checks in
        // this process don't wait for the write.
        editor.putInt(PREF_BOOT_COMPLETED_BOOT_COUNT, NativeHelper.getBootCount(context)).apply();
        mCheckForTVBootCompletedDone = true;
    }

    /**
     *
     * @return isCustomLauncher value of the native app context / main activity
     */
    public static boolean isCustomLauncher() { return Helper.isCustomLauncher(); }

    /**
     * Needs a context from Helper, since it is used at once. Each known key gives a title and a
     * message formatted with the app name, and any other key gives the default pair.
     */
    public static HashMap<String, String> getErrorDialogResource(String key){
        Context context = Helper.getContext();
        String appName = context.getResources().getString(R.string.app_name);
        HashMap<String, String> dialogResources = new HashMap<String, String>();
        switch(key){
            case "ShowNoWebLoad":
                dialogResources.put(NativeHelper.TITLE_KEY, context.getResources().getString(R.string.noWebLoadTitle));
                dialogResources.put(NativeHelper.MESSAGE_KEY, context.getResources().getString(R.string.noWebLoadMessage, appName));
                break;
            case "RefreshDialog":
                dialogResources.put(NativeHelper.TITLE_KEY, context.getResources().getString(R.string.refreshDialogTitle));
                dialogResources.put(NativeHelper.MESSAGE_KEY, context.getResources().getString(R.string.refreshDialogMessage, appName));
                break;
            case "ShowNoNetworkUI":
                dialogResources.put(NativeHelper.TITLE_KEY, context.getResources().getString(R.string.noNetworkTitle));
                dialogResources.put(NativeHelper.MESSAGE_KEY, context.getResources().getString(R.string.noNetworkMessage, appName));
                break;
            case "ServiceError":
                dialogResources.put(NativeHelper.TITLE_KEY, context.getResources().getString(R.string.serviceErrorTitle));
                dialogResources.put(NativeHelper.MESSAGE_KEY, context.getResources().getString(R.string.serviceErrorMessage, appName));
                break;
            case "ApplicationLoadTimeout":
                dialogResources.put(NativeHelper.TITLE_KEY, context.getResources().getString(R.string.appLoadTimeoutTitle));
                dialogResources.put(NativeHelper.MESSAGE_KEY, context.getResources().getString(R.string.appLoadTimeoutMessage, appName));
                break;
            default:
                dialogResources.put(NativeHelper.TITLE_KEY, context.getResources().getString(R.string.defaultErrorTitle));
                dialogResources.put(NativeHelper.MESSAGE_KEY, context.getResources().getString(R.string.defaultErrorMessage, appName));
                break;
        }
        return dialogResources;
    }

    /**
     * @brief Check is a App is installed.
     * @return true if it's installed else false
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flags 0 request only basic package info. Only NameNotFoundException maps to false,
            // and other exceptions reach the caller.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

}
