/*
 * Runs UCShellActivity under Robolectric, with ShadowBaseActivity starting the shell and
 * ShadowNativeHelper answering for the engine. What the engine was told is read back from the log
 * under the Engine tag and checked as an ordered subsequence. The tests drive the shell through
 * its bridge, its web view's client callbacks, system broadcasts, the engine's dialog and debug
 * calls, and its playback, location and diagnostics services. They check the results in screen
 * dumps from Start.screen, in dialogs and in that engine log. Some static state (the main
 * activity, the ShadowNativeHelper flags and the test-framework controller) outlives a test, so it
 * is cleared before and after each one.
 */
package com.ericsson.MediaFirstUC.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ericsson.MediaFirstUC.diagnostics.DiagnosticsManager;
import com.ericsson.MediaFirstUC.diagnostics.DiagnosticsOverlay;
import com.ericsson.MediaFirstUC.diagnostics.IDiagnostics;
import com.ericsson.MediaFirstUC.views.ShadowFWAController;
import com.ericsson.MediaFirstUC.web.UCWebBrowser;
import com.ericsson.MediaFirstUC.web.WebBridge;

import ericsson.tv.cloud.client.android.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * The web shell as the engine drives it (the engine's start is ShadowBaseActivity). The machine
 * has no /system/bin/ping, so the shell's Internet check fails and it starts offline.
 */
@RunWith(RobolectricTestRunner.class)
public class UCShellActivityTest {

    /**
     * The start page, which ShadowBaseActivity loads from the default_url setting; the first test
     * checks that the web view holds it.
     */
    private static final String PAGE = "http://localhost:8080/index.html";

    /** What the engine was told, in order. */
    private static List<String> engine() {
        // Every message logged under the Engine tag, in the order it was logged.
        List<String> seen = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            seen.add(item.msg);
        }
        return seen;
    }

    /** Asserts that the engine was told these, in this order, among other things. */
    private static void assertEngineGot(String... lines) {
        List<String> seen = engine();
        int at = 0;
        for (String line : lines) {
            // at is kept one past the last match, and each search starts there. For seen [a, b, c]
            // and lines (a, c): a is found at 0, so at becomes 1; c is found at 1 in the rest, so
            // at becomes 1 + 1 + 1 = 3. Then seen.get(2) is c.
            at = seen.subList(at, seen.size()).indexOf(line) + at + 1;
            // A first line that is missing gives indexOf -1, so at is 0 and the check fails.
            assertTrue(line + " in " + seen, at > 0 && seen.get(at - 1).equals(line));
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper, including posts made by the shell and the
        // bridge.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs call on a thread of the engine's own, as it blocks on the main thread's work. */
    private static String onEngineThread(Callable<String> call) throws Exception {
        // The cookie calls wait for work done on the main thread, so calling them on the test's
        // main thread would block forever.
        FutureTask<String> task = new FutureTask<>(call);
        // The thread name is only a label for the engine's own thread; nothing reads it.
        new Thread(task, "Engine").start();
        // Keeps the main looper running in 10 ms rounds until the call returns. A failed call
        // surfaces from get as an ExecutionException.
        while (true) {
            idle();
            try {
                return task.get(10, TimeUnit.MILLISECONDS);
            } catch (TimeoutException notYet) {
                // the main thread has more to do for it
            }
        }
    }

    /** Idles the main looper until condition holds, while other threads work; 5 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // After five seconds it returns without failing, and the assertion that follows reports
        // the failure.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
    }

    private static Location location(double latitude, double longitude) {
        // A network-provider location, matching the provider that the test enables on the location
        // manager.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Runs both before and after each test, because the main activity and the shadow flags are
     * static and outlive a test.
     */
    @Before
    @After
    public void noMainActivity() {
        Helper.setMainActivity(null);
        ShadowNativeHelper.reset();
        ShadowFWAController.controller = null;
    }

    @Test
    public void startsTheWebAppAndServesTheEnginesCalls() throws Exception {
        UCShellActivity shell = Start.launch(UCShellActivity.class, null);
        String screen = Start.screen(shell);
        // The web view is still gone after launch, because the shell starts offline. Its bridge
        // object is WebBridge.
        assertTrue(screen, screen.contains("UCWebView gone url=" + PAGE + " AndroidBridge=" + WebBridge.class.getName()));
        assertTrue(screen, screen.contains("FrameLayout #ucSplash gone\n          ImageView #ucSplashAnim visible animation of 2 frames, stopped"));
        // The bridge request is handed to the engine as HandleWebRequest, and the shell answers
        // null.
        assertEquals("> bridge://app/ready?commandId=1\n< null\n", Start.bridge(shell, "bridge://app/ready?commandId=1"));
        // The engine is told of its start with the app's data directory first, then the splash and
        // window events, and only then the request.
        assertEngineGot("nativeInit([" + shell.getApplicationInfo().dataDir + "])",
                "BroadcastEvent(PlatformApplicationEventAddress, SplashScreenShowing, null, true)",
                "BroadcastEvent(PlatformApplicationEventAddress, WebWindowLoaded, null, true)",
                "BroadcastEvent(PlatformApplicationEventAddress, SplashScreenRemoved, null, true)",
                "HandleWebRequest(bridge://app/ready?commandId=1)");

        UCWebBrowser browser = shell.getWebBrowser();
        WebView web = browser.getWebView();
        WebBridge bridge = browser.getJSInterface();
        // Both calls are posted to the main thread, so they show on the web view only after idle.
        bridge.loadUrl(browser, "http://localhost:8080/guide.html");
        bridge.RunJavaScript(browser, "ScriptResults", "document.title");
        idle();
        assertEquals("http://localhost:8080/guide.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("document.title", shadowOf(web).getLastEvaluatedJavascript());
        // The result arrives as JSON text, and the bridge sends it to the engine inside a
        // JSResults object.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Guide\"");
        assertEngineGot("SendEvent(UCWebView, ScriptResults, JavaScriptResults, {\"JSResults\": \"Guide\"}, true)");

        // The cookie is set for https, yet the http lookup below finds it, so the lookup goes by
        // host and path.
        CookieManager.getInstance().setCookie("https://localhost:8080/", "session=abc");
        assertEquals("abc", onEngineThread(() -> bridge.getCookie(browser, "http://localhost:8080/", "session")));
        // A cookie name that is not set gives an empty string, not null.
        assertEquals("", onEngineThread(() -> bridge.getCookie(browser, "http://localhost:8080/", "profile")));
        // The removal completes on the main looper, so the next lookup runs after idle.
        bridge.removeAllCookies(browser);
        idle();
        assertEquals("", onEngineThread(() -> bridge.getCookie(browser, "http://localhost:8080/", "session")));

        // A restart makes a new browser on the first page; the old one is no longer served.
        bridge.restartWebView();
        idle();
        WebView restarted = shell.getWebBrowser().getWebView();
        // The old browser's loadUrl reaches no view. The new view keeps the start page, and the
        // destroyed one keeps guide.html.
        bridge.loadUrl(browser, "http://localhost:8080/stale.html");
        idle();
        assertEquals(PAGE, shadowOf(restarted).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals("http://localhost:8080/guide.html", shadowOf(web).getLastLoadedUrl());
        // A restart tells the engine to stop all video and that the app is terminating.
        assertEngineGot("SendEvent(videoPlayerEventAddress, videoPlayerEventAddress, stopAll, null, false)",
                "SendEvent(PlatformApplicationEventAddress, AppLifecycleEventAddress, AppStatusTerminatingEvent, null, false)");
    }

    @Test
    public void reloadsWhenTheNetworkReturnsAndShowsASignInPageAtOnce() {
        UCShellActivity shell = Start.launch(UCShellActivity.class, null);
        // As NetworkBroadcastReceiver reports it once the Internet check passes.
        shell.reloadOnNetworkChange(true);
        // Now the page loads behind a running splash, and the web view stays invisible until a
        // page shows.
        idle();
        WebView web = shell.getWebBrowser().getWebView();
        String screen = Start.screen(shell);
        assertTrue(screen, screen.contains("UCWebView invisible url=" + PAGE));
        assertTrue(screen, screen.contains("FrameLayout #ucSplash visible\n          ImageView #ucSplashAnim visible animation of 2 frames, running"));

        // The splash stays while the app's own page starts, and goes when a sign-in page starts.
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
        idle();
        // A start of the app's own page keeps the web view hidden behind the splash.
        assertEquals(View.INVISIBLE, web.getVisibility());
        // A page outside the app's own address counts as a sign-in page, so the view shows at once
        // and the splash goes.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://login.live.com/oauth20_authorize.srf", null);
        idle();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(Start.screen(shell).contains("FrameLayout #ucSplash gone"));

        // The system's broadcasts reach the engine.
        shell.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        // The load was announced with its URL before the splash was removed, and the low-battery
        // broadcast became an app lifecycle event.
        assertEngineGot("BroadcastEvent(UCWebView, UCWebViewBeforeLoadBroadcast, {\"UCWebViewLoadURLParamKey\":\"" + PAGE + "\"}, true)",
                "BroadcastEvent(PlatformApplicationEventAddress, SplashScreenRemoved, null, true)",
                "SendEvent(PlatformApplicationEventAddress, AppLifecycleEventAddress, AppStatusLowBatteryEvent, null, true)");
    }

    /** The engine without the configuration entries that BaseActivity asks for. */
    @Implements(NativeHelper.class)
    public static class WithoutConfiguration extends ShadowNativeHelper {
        /**
         * Every configuration lookup throws, so the shell keeps running only if it falls back to
         * its own values.
         */
        @Implementation
        protected static int getConfigurationInteger(int device, int identifier) {
            throw new NoSuchElementException("no configuration " + device + "/" + identifier);
        }
    }

    @Test
    @Config(shadows = WithoutConfiguration.class)
    public void fallsBackToItsDefaultsWithoutConfiguration() {
        UCShellActivity shell = Start.launch(UCShellActivity.class, null);
        // A complete memory trim is reported as low memory, and the engine is told to stop all
        // video.
        shell.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        idle();
        assertEngineGot("BroadcastEvent(AppLifecycleEventAddress, AppSystemLowMemoryEvent, null, false)",
                "SendEvent(videoPlayerEventAddress, videoPlayerEventAddress, stopAll, null, false)");

        shell.restartWebViewWithAlert("http://localhost:8080/other.html");
        idle();
        // The dialog's title, message and button text come from the shell's defaults, since no
        // configuration entry can be read.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Refresh", shadowOf(dialog).getTitle());
        assertEquals("TV Client needs to refresh.", shadowOf(dialog).getMessage());
        assertEquals("OK (31)", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Confirming the dialog restarts the web view on the URL that was passed in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://localhost:8080/other.html", shadowOf(shell.getWebBrowser().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void showsTheEnginesDialogsAndAnswersWithTheirCallbacks() {
        Start.launch(UCShellActivity.class, null);
        // A known error key picks its own title and message. The positive button answers with the
        // first callback id, 11.
        NativeHelper.showTryAgainCancelDialog("ServiceError", 11, 12);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Service error", shadowOf(dialog).getTitle());
        assertEquals("TV Client cannot reach its service.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // An unknown key falls back to a generic title and message. The negative "Exit" button
        // answers with the second id, 22.
        NativeHelper.showTryAgainCancelDialog("NoSuchError", 21, 22);
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle());
        assertEquals("TV Client has met an error.", shadowOf(dialog).getMessage());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // This dialog takes its title and message as given. Its positive button answers with id
        // 31.
        NativeHelper.showTryAgainDialog("Update", "A new version is ready.", "Later", 31);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Each button reported its own callback id to the engine, in the order the buttons were
        // clicked.
        assertEngineGot("CallbackCFunction(11)", "CallbackCFunction(22)", "CallbackCFunction(31)");
    }

    @Test
    public void offersTheDebugViewWhenTheEngineShowsItsDebugUI() {
        // The engine reports its debug UI as on, so the shell adds a Debug button to the screen.
        ShadowNativeHelper.showDebugUI = true;
        UCShellActivity shell = Start.launch(UCShellActivity.class, null);
        assertTrue(Start.screen(shell), Start.screen(shell).contains("Button visible \"Debug\""));

        shell.debugView.activate();
        idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        Spinner urls = popup.findViewById(R.id.urlSpinner);
        // The spinner offers two URLs.
        assertEquals(2, urls.getCount());
        AdapterView.OnItemSelectedListener select = urls.getOnItemSelectedListener();
        // The selection listener is called for both positions. Only the change to the start page
        // is checked in the engine log.
        select.onItemSelected(urls, null, 0, 0);
        select.onItemSelected(urls, null, 1, 1);
        ((CheckBox) popup.findViewById(R.id.chkCrashLog)).setChecked(true);
        ((CheckBox) popup.findViewById(R.id.chkWebLog)).setChecked(true);
        // Export sends one bug report whose inclusions are the OR of the two checked options'
        // values.
        popup.findViewById(R.id.exportBtn).performClick();
        assertFalse(popup.findViewById(R.id.utBtn).isEnabled());
        assertEngineGot("ChangeURL(http://localhost:8080/index.html)",
                "CreateBugReport(" + (C.BugReportInclusions.BRIncludeCrashLog.value() | C.BugReportInclusions.BRIncludeWebLog.value()) + ")");
    }

    @Test
    public void runsTheEnginesTestFrameworkInTheCommandTable() {
        // The engine asks for its test framework, so the shell shows a command table in place of
        // the web app.
        ShadowNativeHelper.runNativeTestFramework = true;
        UCShellActivity shell = Start.launch(UCShellActivity.class, null);
        ShadowFWAController.controller.setStatus("Running");
        ShadowFWAController.controller.addCommand("bridge://shell/getShellVersion");
        // The status row and the command rows appear only after the main looper runs. Commands are
        // numbered from 1.
        idle();
        String screen = Start.screen(shell);
        assertTrue(screen, screen.contains("TableLayout #tableLayout visible\n"
                + "          TableRow visible\n            TextView visible \"Running\"\n"
                + "          TableRow visible\n            TextView visible \"1: bridge://shell/getShellVersion\"\n"));
        assertFalse(screen, screen.contains("UCWebView"));
        assertEngineGot("StartFakeWebApp()");
    }

    @Test
    public void turnsForPlaybackTracksTheLocationAndShowsDiagnostics() throws Exception {
        // With a phone and the landscape-playback flag set, playback events turn the screen.
        ShadowNativeHelper.playbackInLandscape = true;
        Helper.setIsPhone(true);
        UCShellActivity shell = Start.launch(UCShellActivity.class, null);
        // trigger returns true when the event name is one the dispatcher handles, and false for
        // any other name, as below.
        assertTrue(UCEventDispatcher.trigger("WebEnterPlayback", null, null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, shell.getRequestedOrientation());
        assertTrue(UCEventDispatcher.trigger("WebLeavingPlayback", null, null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, shell.getRequestedOrientation());
        assertFalse(UCEventDispatcher.trigger("WebUnknownEvent", null, null));

        LocationManager locations = shell.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The last known location is read straight away. The altitude is -1000.0 because the
        // location was given none.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(59.3293, 18.0686));
        LocationInfo info = LocationInfo.getInstance();
        assertEquals(59.3293, info.getLatitude(), 0);
        assertEquals(-1000.0, info.getAltitude(), 0);
        // Registering for updates is not immediate, so the test waits until the listener appears
        // on the manager.
        info.startListenLocationInfo();
        await(() -> shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(info));
        shadowOf(locations).simulateLocation(location(57.7089, 11.9746));
        // The simulated update reaches the listener asynchronously, so the test waits for the new
        // longitude before it checks the latitude.
        await(() -> info.getLongitude() == 11.9746);
        assertEquals(57.7089, info.getLatitude(), 0);
        info.stopListenLocationInfo();
        // Stopping removes the listener from every provider.
        await(() -> shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        FrameLayout frame = shell.findViewById(R.id.MainFrame);
        // An overlay without an activity is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DiagnosticsOverlay.initialize(frame, null));
        DiagnosticsOverlay.initialize(frame, shell);
        // The player's diagnostics are a JSON array of two objects. Per the assertions below, the
        // first object's entries end the platform column and the second's fill the player column.
        IDiagnostics player = new IDiagnostics() {
            public String doGetPlayerDiagnostics() {
                // Its own counters, then its state: the overlay's two columns.
                return "[{\"Decoder\":\"hardware\"},{\"PlayerState\":\"Playing\",\"Bitrate\":3000000}]";
            }

            public String doGetPlatformCounters() {
                // No platform counters: the platform column still shows the shell's own entries.
                return null;
            }
        };
        DiagnosticsManager.getInstance().setMediaPlayer(player);
        DiagnosticsOverlay.getInstance().showDiagnostics();
        idle();
        // The overlay adds two text views as the frame's last children, the platform column first.
        TextView platform = (TextView) frame.getChildAt(frame.getChildCount() - 2);
        TextView playing = (TextView) frame.getChildAt(frame.getChildCount() - 1);
        // The columns are filled off the main thread, so the test waits until the player column
        // has text.
        await(() -> playing.getText().length() > 0);
        // The player is unset from the shared manager once it has been read.
        DiagnosticsManager.getInstance().unsetMediaPlayer(player);
        assertTrue(platform.getText().toString(), platform.getText().toString().startsWith("WiFiConnected = false\nBoxType = "));
        assertTrue(platform.getText().toString(), platform.getText().toString().contains("\nHdmiConnected = false\n"));
        assertTrue(platform.getText().toString(), platform.getText().toString().endsWith("\nDecoder = \"hardware\"\n"));
        // String values keep their JSON quotes, and numbers are shown bare.
        assertEquals("PlayerState = \"Playing\"\nBitrate = 3000000\n", playing.getText().toString());
        DiagnosticsOverlay.getInstance().hideDiagnostics();
        idle();
        // Hiding is posted to the main thread, so the overlay counts as hidden only after idle.
        assertFalse(DiagnosticsOverlay.getInstance().isDiagsVisible());
    }
}
