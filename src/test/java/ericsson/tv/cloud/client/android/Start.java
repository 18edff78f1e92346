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
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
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
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: Robolectric is the host. Builds MainActivity from the manifest's launcher intent,
 * does the host's part (services, the main looper), prints the screen, then reads bridge URLs
 * from standard input, one a line, hands each to the page's AndroidBridge.DoAction and prints
 * DoAction's return and every script that the app evaluated in the page. A line
 * "lifecycle pause resume" takes the activity through those lifecycle steps instead.
 *
 * mvn -q test-compile exec:java -Dexec.mainClass=ericsson.tv.cloud.client.android.Start -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static ActivityController<? extends Activity> controller;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("companion.box") != null) {
            companionBox(System.getProperty("companion.box"));
        }
        // -Dstart.activity=<class> starts that activity of the manifest instead of the launcher's.
        Activity activity = launch(Class.forName(System.getProperty("start.activity", MainActivity.class.getName()))
                .asSubclass(Activity.class), null);
        System.out.print(screen(activity));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().startsWith("lifecycle ")) {
                System.out.print(lifecycle(line.trim()));
            } else if (!line.trim().isEmpty()) {
                System.out.print(bridge(activity, line.trim()));
            }
        }
    }

    /** Starts the launcher activity, with data if not null, and lets it settle. */
    static MainActivity launch(Uri data) {
        return launch(MainActivity.class, data);
    }

    /** Starts the activity of the given class with the launcher's intent, with data if not null, and lets it settle. */
    public static <T extends Activity> T launch(Class<T> type, Uri data) {
        // A new process: no main activity yet, and the engine has no players and no layout yet.
        Helper.setMainActivity(null);
        ShadowPlayerManager.clearPlayers();
        ShadowPlayerLayoutManager.clearInstance();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The device's system WebView, which the web shell looks for.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        shadowOf(pm).installPackage(webView);
        Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setClass(RuntimeEnvironment.getApplication(), type).setData(data);
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        controller = started;
        settle();
        return started.get();
    }

    /** Takes the activity through the steps named after "lifecycle" in one go, as the system would. */
    static String lifecycle(String line) throws Exception {
        PageScripts.take();
        String[] steps = line.split("\\s+");
        for (int i = 1; i < steps.length; i++) {
            ActivityController.class.getMethod(steps[i]).invoke(controller);
        }
        settle();
        return "> " + line + "\n" + scripts();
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
        // The page calls its Java bridge on the WebView's own thread, not on the main thread.
        Thread caller = new Thread(() -> {
            try {
                answer[0] = bridge.getClass().getMethod("DoAction", String.class).invoke(bridge, url);
            } catch (ReflectiveOperationException e) {
                answer[0] = e.getCause() != null ? e.getCause() : e;
            }
        }, "JavaBridge");
        caller.start();
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(10);
        }
        settle();
        return "> " + url + "\n< " + answer[0] + "\n" + scripts();
    }

    /** Every script that the app evaluated in the page since the last take, a line each. */
    private static String scripts() {
        StringBuilder out = new StringBuilder();
        for (String script : PageScripts.take()) {
            out.append("  js: ").append(script).append('\n');
        }
        return out.toString();
    }

    /** Runs the main looper until nothing more arrives from the app's other threads and the engine's. */
    public static void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 5000;
        int seen = PageScripts.count();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!shadowOf(Looper.getMainLooper()).isIdle() || PageScripts.count() != seen || othersBusy()) {
                seen = PageScripts.count();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Whether the engine's thread, or a looper thread of the app's other than the main one, has work. */
    private static boolean othersBusy() {
        if (!EnginePlayer.isIdle()) {
            return true;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            if (looper != Looper.getMainLooper() && thread.isAlive()
                    && (thread.getState() == Thread.State.RUNNABLE || !looper.getQueue().isIdle())) {
                return true;
            }
        }
        return false;
    }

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
            out.append(" url=").append(web.getLastLoadedUrl());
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

    /** Records every script that the app evaluates in the page. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        private static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (scripts) {
                scripts.add(script);
            }
        }

        static int count() {
            synchronized (scripts) {
                return scripts.size();
            }
        }

        static List<String> take() {
            synchronized (scripts) {
                List<String> taken = new ArrayList<>(scripts);
                scripts.clear();
                return taken;
            }
        }

        @Resetter
        public static void reset() {
            take();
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

        @Resetter
        public static synchronized void reset() {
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
                    return getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0]);
                } catch (ConcurrentModificationException added) {
                    // look again
                }
            }
        }
    }
}
