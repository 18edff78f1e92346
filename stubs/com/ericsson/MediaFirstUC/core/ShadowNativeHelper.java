// Stand-in for the native engine (libericssonnative), NativeHelper's events, callbacks and configuration: a Robolectric shadow.
package com.ericsson.MediaFirstUC.core;

import android.util.Log;

import com.ericsson.MediaFirstUC.web.UCWebBrowser;
import com.ericsson.MediaFirstUC.web.WebBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine keeps the web pointers it is given, takes the events and callbacks and shows each in
 * its log (tag "Engine"); its settings (debug UI, native test framework, playback in landscape)
 * are off unless set; its configuration table answers the values set with set(), an unset one 0.
 */
@Implements(NativeHelper.class)
public class ShadowNativeHelper {

    public static boolean showDebugUI;
    public static boolean runNativeTestFramework;
    public static boolean playbackInLandscape;
    private static WebBridge webBridge;
    private static UCWebBrowser webBrowser;
    private static final Map<String, Integer> configuration = new HashMap<>();

    public static synchronized void set(int device, int identifier, int value) {
        configuration.put(device + "/" + identifier, value);
    }

    @Implementation
    protected static synchronized int getConfigurationInteger(int device, int identifier) {
        return configuration.getOrDefault(device + "/" + identifier, 0);
    }

    /** Loads url in the current browser through its bridge, as the engine does; none, nothing. */
    static void load(String url) {
        if (webBrowser != null) {
            webBridge.loadUrl(webBrowser, url);
        }
    }

    @Implementation
    protected static void SetWebPtrs(WebBridge javaBridge, UCWebBrowser browser) {
        webBridge = javaBridge;
        webBrowser = browser;
    }

    @Implementation
    protected static void CallbackCFunction(long funcCFunctionRef) {
        Log.i("Engine", "CallbackCFunction(" + funcCFunctionRef + ")");
    }

    @Implementation
    protected static void SendEvent(String extraDataJSON, String params, String type, String subscribers, boolean sticky) {
        Log.i("Engine", "SendEvent(" + extraDataJSON + ", " + params + ", " + type + ", " + subscribers + ", " + sticky + ")");
    }

    @Implementation
    protected static void BroadcastEvent(String extraDataJSON, String params, String type, boolean sticky) {
        Log.i("Engine", "BroadcastEvent(" + extraDataJSON + ", " + params + ", " + type + ", " + sticky + ")");
    }

    @Implementation
    protected static boolean ShowDebugUI() {
        return showDebugUI;
    }

    @Implementation
    protected static boolean RunNativeTestFramework() {
        return runNativeTestFramework;
    }

    @Implementation
    protected static boolean ScreenRotationPlaybackInLandscape() {
        return playbackInLandscape;
    }

    /** Back to the engine's start: settings off, no pointers, no configuration. */
    public static synchronized void reset() {
        configuration.clear();
        showDebugUI = false;
        runNativeTestFramework = false;
        playbackInLandscape = false;
        webBridge = null;
        webBrowser = null;
    }
}
