package ericsson.tv.cloud.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.player.EnginePlayer;
import com.ericsson.MediaFirstUC.player.ShadowPlayerManager;
import com.ericsson.MediaFirstUC.playerLayout.ShadowPlayerLayoutManager;
import com.ericsson.TV.clientPairing.SetTopBox;
import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.CustodianContextDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.NativeLibraryLoader;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.ShadowCustodianContextDelegate;
import com.tangerineglobal.start.tv.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The start: Robolectric is the host. Builds MainActivity from the manifest's launcher intent,
 * does the host's part (services, the main looper), prints the screen, then reads bridge URLs
 * from standard input, one a line, hands each to the page's AndroidBridge.DoAction and prints
 * DoAction's return and every script that the app evaluated in the page. Other lines are the
 * host's events (Host: "wait 3000" lets three seconds of the device's clock pass), and
 * "lifecycle pause resume" takes the activity through those steps.
 *
 * mvn -q test-compile exec:java -Dexec.mainClass=ericsson.tv.cloud.client.android.Start -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Runs this class's test through JUnit so that Robolectric's runner builds the sandbox.
     * Failure traces go to standard error, which keeps standard output as the transcript. The exit
     * code is 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host.network(RuntimeEnvironment.getApplication(), true);
        // The box starts before the launch, so the Wi-Fi address is in place when the app first
        // starts.
        if (System.getProperty("companion.box") != null) {
            companionBox(System.getProperty("companion.box"));
        }
        // -Dsts.accounts=<account>,... -Dsts.certificates=<account>=<password>,...: the STS's stand-in.
        if (System.getProperty("sts.certificates") != null) {
            // Started before the launch, because launch adds the STS's certificates only when sts
            // is already set.
            sts = StsServer.start(RuntimeEnvironment.getApplication().getString(R.string.envString),
                    System.getProperty("sts.accounts", ""), System.getProperty("sts.certificates"));
        }
        // -Dstart.activity=<class> starts that activity of the manifest instead of the launcher's.
        Activity activity = launch(Class.forName(System.getProperty("start.activity", MainActivity.class.getName()))
                .asSubclass(Activity.class), null, null);
        System.out.print(screen(activity));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until standard input ends. Blank lines are skipped, and every line is trimmed
        // before it is matched.
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (line.trim().startsWith("bridge:")) {
                    System.out.print(bridge(activity, line.trim()));
                } else if (line.trim().startsWith("lifecycle ")) {
                    System.out.print(lifecycle(line.trim()));
                } else if (!line.trim().isEmpty()) {
                    System.out.print(Host.event(activity, line.trim()));
                    // A host event may launch a new activity (launch sets app), so the lines after
                    // it go to that activity.
                    activity = app.get();
                }
            } catch (RuntimeException crash) {
                // A RuntimeException is reported after the line that caused it, and reading goes
                // on. A checked exception from bridge or lifecycle ends run and fails the test.
                System.out.print("> " + line.trim() + "\n" + Host.crash(crash));
            }
        }
    }

    /** Starts the launcher activity, with data if not null, and lets it settle. */
    static MainActivity launch(Uri data) {
        return launch(data, null);
    }

    /** Starts the launcher activity with data and extras (each if not null) and lets it settle. */
    static MainActivity launch(Uri data, Bundle extras) {
        return launch(MainActivity.class, data, extras);
    }

    /** Starts the activity of the given class with the launcher's intent, with data if not null. */
    public static <T extends Activity> T launch(Class<T> type, Uri data) {
        return launch(type, data, null);
    }

    /**
     * Starts the activity of the given class with the launcher's intent, with data and extras (each
     * if not null), and lets it settle.
     */
    public static <T extends Activity> T launch(Class<T> type, Uri data, Bundle extras) {
        // As in a new process (Robolectric calls no resetter of a shadow of ours): the services,
        // androidx's media router, the file provider's paths (under this test's directories), the
        // crash handlers and AppCenter are made anew; AppCenter uploads to its stand-in.
        HostServices.reset();
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(CrashExceptionHandler.class, "current", null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashIngestion.newProcess();
        // A new process: no main activity yet, and the engine has no players and no layout yet.
        Helper.setMainActivity(null);
        ShadowPlayerManager.clearPlayers();
        ShadowPlayerLayoutManager.clearInstance();
        // As installed, the app's native library directory holds its libraries (placeholders: none
        // loads here). The DRM agent is not initialised and has found no directories yet; its
        // library has no contexts and no licences.
        File libraries = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "lib");
        // mkdirs and createNewFile both return false when the directory or file already exists, so
        // a second launch leaves them as they are. An IOException becomes unchecked so that launch
        // needs no throws clause.
        try {
            libraries.mkdirs();
            new File(libraries, "libcustodian-player-android.so").createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libraries.getPath();
        // Set back to false so that the agent initialises again for this launch.
        ReflectionHelpers.<AtomicBoolean>getStaticField(Custodian.class, "CUSTODIAN_INITIALIZED").set(false);
        ReflectionHelpers.setStaticField(CustodianContextDelegate.class, "nativeLibraryLoader", new NativeLibraryLoader());
        ShadowCustodianContextDelegate.clear();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The device's system WebView, which the web shell looks for.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        shadowOf(pm).installPackage(webView);
        // The system creates the app's declared content providers as its process starts.
        try {
            for (ProviderInfo provider : pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                // Acquiring the client is what makes the provider. The client is closed at once
                // because only the creation matters.
                RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // -Dstart.testapp=true: the app's meta-data TestApp is true, as in the built-in test harness's build.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putBoolean("TestApp", Boolean.getBoolean("start.testapp"));
        Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher's action and categories are kept and only the target class changes. A null
        // data clears any data.
        intent.setClass(RuntimeEnvironment.getApplication(), type).setData(data);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        // Set before settle, because PageScripts and the host's events find the page through app.
        app = started;
        if (sts != null) {
            // The certificates the STS issued to the device, among the app's assets.
            ReflectionHelpers.callInstanceMethod(started.get().getAssets(), "addAssetPath",
                    ReflectionHelpers.ClassParameter.from(String.class, sts.assets()));
        }
        settle();
        return started.get();
    }

    /** Takes the activity through the steps named after "lifecycle" in one go, as the system would. */
    static String lifecycle(String line) throws Exception {
        // Drops scripts from before, so the report holds only what these steps caused.
        PageScripts.take();
        String[] steps = line.split("\\s+");
        for (int i = 1; i < steps.length; i++) {
            // Each step names a public no-argument method of ActivityController, such as "pause"
            // or "resume". An unknown name throws NoSuchMethodException, which is checked and ends
            // run.
            ActivityController.class.getMethod(steps[i]).invoke(app);
        }
        settle();
        return effects(app.get(), new StringBuilder("> " + line + "\n"));
    }

    /** Lets the milliseconds named after "wait" pass on the device's clock, as Host's "wait" does. */
    static String waitMillis(String line) {
        PageScripts.take();
        // A missing number or a non-numeric one throws an unchecked exception, which run reports.
        pass(Long.parseLong(line.split("\\s+")[1]));
        return effects(app.get(), new StringBuilder("> " + line + "\n"));
    }

    /** Lets millis pass on the device's clock, a second at most at a time, each settled. */
    static void pass(long millis) {
        // For example, 2500 ms idles for 1000, 1000 and then 500 ms, settling after each. Zero or
        // a negative value lets no time pass.
        for (long left = millis; left > 0; left -= 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 1000)));
            settle();
        }
    }

    /**
     * Starts the companion set-top box's stand-in (stubs/, SetTopBox) as setting names it, on this
     * machine, and gives the device this machine's address on Wi-Fi, where the box sends its events.
     */
    static SetTopBox companionBox(String setting) throws IOException {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);
        return SetTopBox.start(setting);
    }

    /** Passes url to the page's bridge as the page would, and reports the answer and the scripts. */
    public static String bridge(Activity activity, String url) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("AndroidBridge");
        PageScripts.take();
        // A one-element array, so that the posted task can hand back the answer.
        final Object[] answer = new Object[1];
        // The page calls its Java bridge on the WebView's own looper thread, not on the main thread.
        if (javaBridge == null || !javaBridge.isAlive()) {
            javaBridge = new HandlerThread("JavaBridge");
            javaBridge.start();
        }
        CountDownLatch done = new CountDownLatch(1);
        new Handler(javaBridge.getLooper()).post(() -> {
            try {
                answer[0] = bridge.getClass().getMethod("DoAction", String.class).invoke(bridge, url);
            } catch (ReflectiveOperationException e) {
                // For an InvocationTargetException, the cause is what DoAction threw. It becomes
                // the reported answer instead of being thrown.
                answer[0] = e.getCause() != null ? e.getCause() : e;
            } finally {
                // Counted down in finally, so the wait below ends however the call ends.
                done.countDown();
            }
        });
        // The main looper keeps running while DoAction runs, so work that it posts to the main
        // thread is not stuck behind this wait.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
        // A void or null answer prints as "null".
        return effects(activity, new StringBuilder("> " + url + "\n< " + answer[0] + "\n"));
    }

    /** Appends every script the app evaluated in the page and every activity it started. */
    static String effects(Activity activity, StringBuilder out) {
        for (String script : PageScripts.take()) {
            out.append("  js: ").append(script).append('\n');
        }
        // Each started intent is taken off the shadow's queue, so it is reported only once.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            out.append("  started: ").append(started.toUri(0));
            // For a chooser, EXTRA_INTENT holds the intent being chosen for.
            Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (chosen != null) {
                out.append(" choosing ").append(chosen.toUri(0));
            }
            out.append('\n');
        }
        for (String result : ShadowNativeTest.takeResults()) {
            out.append("  harness: ").append(result).append('\n');
        }
        return out.toString();
    }

    /**
     * Runs the main looper until nothing more arrives from the app's other threads and the
     * engine's. The device's clock stands still meanwhile: time passes only when told (pass(),
     * Host's "wait").
     */
    public static void settle() {
        // This returns once 300 ms of wall time pass with nothing busy and no new script, or when
        // end is reached. For example, work until 1200 ms returns at about 1500 ms. An interrupt
        // returns at once.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 5000;
        int seen = PageScripts.count();
        int taken = ShadowNativeTest.taken();
        for (long now = quietSince; now < end && now - quietSince < 300; now = System.currentTimeMillis()) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scripts are counted, not taken, so that effects can still report them.
            if (busy() || PageScripts.count() != seen) {
                seen = PageScripts.count();
                // Quiet from the end of the work: a long task on the main looper is no quiet time.
                quietSince = System.currentTimeMillis();
            }
            // Each command that the test harness takes gives it another 5 s.
            if (ShadowNativeTest.taken() != taken) {
                taken = ShadowNativeTest.taken();
                // The limit moves to 5 s from now instead of adding to the old one.
                end = now + 5000;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Total CPU nanoseconds of all threads but the caller's at the last look by busy(). It starts
     * at 0, so the first look always counts as working.
     */
    private static long otherThreadsCpu;

    /**
     * Whether the main looper or a looper of the app's own threads has work due, the engine's thread
     * has work, the app's other threads are still working (they used CPU since the last look), or
     * the built-in test harness has commands left to run.
     */
    private static boolean busy() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            try {
                // A looper counts as busy when its shadow reports it is not idle.
                if (!shadowOf(looper).isIdle()) {
                    return true;
                }
            } catch (NullPointerException e) {
                // Another thread is still making this looper: Robolectric lists it before its shadow is ready.
                return true;
            }
        }
        if (!EnginePlayer.isIdle()) {
            return true;
        }
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long cpu = 0;
        for (long id : threads.getAllThreadIds()) {
            if (id != Thread.currentThread().getId()) {
                // getThreadCpuTime returns -1 for a thread that has ended or when CPU timing is
                // unsupported. max keeps such threads from lowering the sum.
                cpu += Math.max(0, threads.getThreadCpuTime(id));
            }
        }
        // 2_000_000 ns is 2 ms of CPU since the last look, which is about 10 ms earlier in settle.
        // Threads that end between looks lower the sum, so the difference can be negative and then
        // counts as quiet.
        boolean working = cpu - otherThreadsCpu > 2_000_000;
        otherThreadsCpu = cpu;
        return working || ShadowNativeTest.running();
    }

    private static HandlerThread javaBridge;
    /** The STS's stand-in, when one runs. */
    static StsServer sts;
    /** The app's activity last launched, for the host's events (Host). */
    static ActivityController<? extends Activity> app;

    static WebView webView(Activity activity) {
        // The first WebView in the content tree, or null when there is none.
        return find(activity.findViewById(android.R.id.content), WebView.class);
    }

    /**
     * Depth first, parent before children, and the first match wins.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The content's view tree, a view a line, with what each shows. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("screen of " + activity.getClass().getSimpleName() + ":\n");
        tree(activity.findViewById(android.R.id.content), "  ", out);
        return out.toString();
    }

    private static void tree(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Views without a resource entry, such as generated ids, throw here and print
                // their number instead.
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException noName) {
                out.append(" #").append(view.getId());
            }
        }
        // Anything that is neither VISIBLE nor INVISIBLE prints as gone.
        out.append(view.getVisibility() == View.VISIBLE ? " visible"
                : view.getVisibility() == View.INVISIBLE ? " invisible" : " gone");
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) view.getBackground();
            out.append(" animation of ").append(animation.getNumberOfFrames()).append(" frames")
                    .append(animation.isRunning() ? ", running" : ", stopped");
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            out.append(" url=").append(((WebView) view).getUrl());
            Object bridge = web.getJavascriptInterface("AndroidBridge");
            if (bridge != null) {
                out.append(" AndroidBridge=").append(bridge.getClass().getName());
            }
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }

    /** Records every script that the app evaluates in its page; each page loaded joins the history. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        private final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            pushEntryToHistory(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // The app may evaluate scripts on other threads while the main thread takes them.
            synchronized (scripts) {
                scripts.add(script);
            }
        }

        /** The scripts of the running app's page (Start.app) since the last take. */
        static List<String> take() {
            PageScripts page = page();
            if (page == null) {
                return new ArrayList<>();
            }
            synchronized (page.scripts) {
                // Copied and cleared under one lock, so a script added meanwhile falls into this
                // take or the next and is never lost.
                List<String> taken = new ArrayList<>(page.scripts);
                page.scripts.clear();
                return taken;
            }
        }

        static int count() {
            PageScripts page = page();
            if (page == null) {
                return 0;
            }
            synchronized (page.scripts) {
                return page.scripts.size();
            }
        }

        private static PageScripts page() {
            // Only the page of the current launch counts, so scripts left in an earlier launch's
            // WebView are not seen.
            WebView web = app == null ? null : webView(app.get());
            return web == null ? null : Shadow.extract(web);
        }
    }

    /**
     * The system's part for the app's declared services: each is built once, by its component;
     * startService delivers onStartCommand on the main looper and bindService hands the
     * connection the service's own binder.
     */
    @Implements(Instrumentation.class)
    public static class HostServices extends ShadowInstrumentation {
        /**
         * Static and keyed by component, so start and bind reach the same instance until reset.
         */
        private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
        private static int startId;

        @Override
        protected ComponentName startService(Intent intent) {
            // super first, so Robolectric still records the started intent.
            ComponentName name = super.startService(intent);
            ServiceController<? extends Service> service = service(intent);
            if (service != null) {
                // Start ids count from 1 across all services since reset. The post makes
                // onStartCommand run later on the main looper, not inside startService.
                int id = ++startId;
                new Handler(Looper.getMainLooper()).post(() -> service.withIntent(intent).startCommand(0, id));
            }
            return name;
        }

        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            ServiceController<? extends Service> service = service(intent);
            if (service == null) {
                return super.getServiceConnectionDataWrapper(intent);
            }
            // onBind runs on every bind, and its binder goes to the connection as is.
            return new ServiceConnectionDataWrapper(intent.getComponent(), service.get().onBind(intent));
        }

        /**
         * synchronized because services may be started or bound from several threads.
         */
        private static synchronized ServiceController<? extends Service> service(Intent intent) {
            ComponentName name = intent.getComponent();
            if (name == null) {
                return null;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(name, 0);
                    // create() runs onCreate once, on the first start or bind of the component.
                    service = Robolectric.buildService(
                            Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
                } catch (PackageManager.NameNotFoundException | ClassNotFoundException notDeclared) {
                    // Implicit intents, and components that are undeclared or not on the class
                    // path, fall back to Robolectric's own handling.
                    return null;
                }
                services.put(name, service);
            }
            return service;
        }

        /** A new app (a new process): its services are built anew. */
        static synchronized void reset() {
            services.clear();
            startId = 0;
        }
    }

    /** The window system's part for surface views: a view's surface is made when it is attached and goes when it is detached. */
    @Implements(SurfaceView.class)
    public static class HostSurfaces extends ShadowSurfaceView {
        @RealObject
        private SurfaceView view;

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            // The callbacks are taken once, and all get surfaceCreated before any gets
            // surfaceChanged. A callback added during surfaceCreated gets neither. The size is the
            // view's size now, which is 0 before layout.
            SurfaceHolder.Callback[] callbacks = callbacks();
            for (SurfaceHolder.Callback callback : callbacks) {
                callback.surfaceCreated(getFakeSurfaceHolder());
            }
            for (SurfaceHolder.Callback callback : callbacks) {
                callback.surfaceChanged(getFakeSurfaceHolder(), PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            }
        }

        @Implementation
        protected void onDetachedFromWindow() {
            for (SurfaceHolder.Callback callback : callbacks()) {
                callback.surfaceDestroyed(getFakeSurfaceHolder());
            }
        }

        /** The holder's callbacks now; the app may add one from another thread meanwhile. */
        private SurfaceHolder.Callback[] callbacks() {
            while (true) {
                try {
                    // Copying the list throws if another thread adds a callback during the copy.
                    // The loop copies again until one copy gets through unchanged.
                    return getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0]);
                } catch (ConcurrentModificationException added) {
                    // look again
                }
            }
        }
    }
}
