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
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.ericsson.TV.clientPairing.SetTopBox;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric is the host. Builds MainActivity from the manifest's launcher intent,
 * does the host's part (services, the main looper), prints the screen, then reads bridge URLs
 * from standard input, one a line, hands each to the page's AndroidBridge.DoAction and prints
 * DoAction's return and every script that the app evaluated in the page. Other lines are the
 * host's events (Host), and "lifecycle pause resume" takes the activity through those steps.
 *
 * mvn -q test-compile exec:java -Dexec.mainClass=ericsson.tv.cloud.client.android.Start -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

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
        if (System.getProperty("companion.box") != null) {
            companionBox(System.getProperty("companion.box"));
        }
        // -Dstart.activity=<class> starts that activity of the manifest instead of the launcher's.
        Activity activity = launch(Class.forName(System.getProperty("start.activity", MainActivity.class.getName()))
                .asSubclass(Activity.class), null, null);
        System.out.print(screen(activity));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (line.trim().startsWith("bridge:")) {
                    System.out.print(bridge(activity, line.trim()));
                } else if (line.trim().startsWith("lifecycle ")) {
                    System.out.print(lifecycle(line.trim()));
                } else if (!line.trim().isEmpty()) {
                    System.out.print(Host.event((MainActivity) activity, line.trim()));
                    activity = app.get();
                }
            } catch (RuntimeException crash) {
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

    /**
     * Starts the activity of the given class with the launcher's intent, with data and extras (each
     * if not null), and lets it settle.
     */
    public static <T extends Activity> T launch(Class<T> type, Uri data, Bundle extras) {
        // As in a new process: the services, androidx's media router, the crash handlers and AppCenter
        // are made anew; AppCenter uploads to its stand-in.
        HostServices.reset();
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        ReflectionHelpers.setStaticField(CrashExceptionHandler.class, "current", null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashIngestion.newProcess();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The device's system WebView, which the web shell looks for.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        shadowOf(pm).installPackage(webView);
        Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setClass(RuntimeEnvironment.getApplication(), type).setData(data);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        app = started;
        settle();
        return started.get();
    }

    /** Takes the activity through the steps named after "lifecycle" in one go, as the system would. */
    static String lifecycle(String line) throws Exception {
        PageScripts.take();
        String[] steps = line.split("\\s+");
        for (int i = 1; i < steps.length; i++) {
            ActivityController.class.getMethod(steps[i]).invoke(app);
        }
        settle();
        return effects(app.get(), new StringBuilder("> " + line + "\n"));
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
                answer[0] = e.getCause() != null ? e.getCause() : e;
            } finally {
                done.countDown();
            }
        });
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
        return effects(activity, new StringBuilder("> " + url + "\n< " + answer[0] + "\n"));
    }

    /** Appends every script the app evaluated in the page and every activity it started. */
    static String effects(Activity activity, StringBuilder out) {
        for (String script : PageScripts.take()) {
            out.append("  js: ").append(script).append('\n');
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            out.append("  started: ").append(started.toUri(0));
            Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (chosen != null) {
                out.append(" choosing ").append(chosen.toUri(0));
            }
            out.append('\n');
        }
        return out.toString();
    }

    /**
     * Runs the main looper, its clock going along with real time, until nothing more arrives from
     * the app's other threads.
     */
    static void settle() {
        long last = System.currentTimeMillis();
        long quietSince = last;
        long end = last + 5000;
        int seen = PageScripts.count();
        for (long now = last; now < end && now - quietSince < 300; now = System.currentTimeMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (busy() || PageScripts.count() != seen) {
                seen = PageScripts.count();
                quietSince = now;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Whether the main looper or a looper of the app's own threads has work due. */
    private static boolean busy() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!shadowOf(looper).isIdle()) {
                return true;
            }
        }
        return false;
    }

    private static HandlerThread javaBridge;
    /** The app's activity last launched, for the host's events (Host). */
    static ActivityController<? extends Activity> app;

    static WebView webView(Activity activity) {
        return find(activity.findViewById(android.R.id.content), WebView.class);
    }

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
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException noName) {
                out.append(" #").append(view.getId());
            }
        }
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
        private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
        private static int startId;

        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName name = super.startService(intent);
            ServiceController<? extends Service> service = service(intent);
            if (service != null) {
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
            return new ServiceConnectionDataWrapper(intent.getComponent(), service.get().onBind(intent));
        }

        private static synchronized ServiceController<? extends Service> service(Intent intent) {
            ComponentName name = intent.getComponent();
            if (name == null) {
                return null;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(name, 0);
                    service = Robolectric.buildService(
                            Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
                } catch (PackageManager.NameNotFoundException | ClassNotFoundException notDeclared) {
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
}
