/*
 * Wraps one platform WebView behind the IWebBrowser interface: the constructor configures the
 * view, cookies and JavaScript bridge, and the remaining methods mostly forward to the view or the
 * shared cookie manager. Cookie reads sync the cookie store first and then parse the
 * semicolon-separated header for one name. Page-load waiting works entirely through injected
 * scripts: a numbered marker is written into the current page, polled every 500 ms until it
 * disappears, and then document.readyState is polled until it is complete, when the caller's
 * Runnable runs.
 */
package ericsson.tv.cloud.client.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class DWebBrowser implements IWebBrowser {

    /**
     * Counter that gives each page-load wait its own marker value, starting at 0.
     */
    private int pageIndexNumber = 0;


    private static final String TAG = "DWebBrowser";

    private final MainActivity.JSInterface jsInterface;
    private final android.webkit.WebView dWebView;
    private android.webkit.CookieManager cookieMgr;

    public DWebBrowser(Context cntx, Activity activity, MainActivity.JSInterface bridge) {
        Log.i(TAG, "Using OS WebView");
        jsInterface = bridge;
        // Remote debugging of web contents follows the app's debuggable flag; this setting is
        // static and covers every WebView in the process.
        WebView.setWebContentsDebuggingEnabled((0 != (cntx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));

        dWebView = new android.webkit.WebView(cntx);
        XwalkMigration.migrateStorageIfNeeded(activity);
        android.webkit.WebSettings wSettings = dWebView.getSettings();
        wSettings.setJavaScriptEnabled(true);
        wSettings.setDomStorageEnabled(true);
        wSettings.setMediaPlaybackRequiresUserGesture(false);
        wSettings.setTextZoom(100);

        // Fully transparent background lets whatever lies beneath show through unpainted page
        // areas, and the raised Z puts the view above siblings with lower elevation.
        dWebView.setBackgroundColor(0x00000000);
        dWebView.setZ(100f);
        // Page scripts reach the bridge object as window.AndroidBridge.
        dWebView.addJavascriptInterface(bridge, "AndroidBridge");

        dWebView.setWebViewClient(new DWebViewClient(cntx, this));
        dWebView.setWebChromeClient(new android.webkit.WebChromeClient());
        dWebView.getSettings().setUseWideViewPort(true);
        dWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        dWebView.setFocusable(true);
        dWebView.requestFocus();

        // The sync manager must exist before getCookie and removeAllCookies call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(cntx);
        cookieMgr = android.webkit.CookieManager.getInstance();
        cookieMgr.setAcceptCookie(true);
    }

    @Override
    public void load(String url, String className) {
        dWebView.loadUrl(url);
    }

    @Override
    public void load(String url, String className, Runnable callback) {
        // The marker script is queued before loadUrl, so it is aimed at the page being left rather
        // than the new one.
        whenPageIsLoaded(callback);
        load(url, className);
    }

    @Override
    public View getContentView() {
        return dWebView;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void evaluateJavascript(final String script, ValueCallback<String> callback) {
        dWebView.evaluateJavascript(script, callback);
    }

    @Override
    public void hide() {
        dWebView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        dWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }


    @Override
    public void onPause() {
        dWebView.pauseTimers();
        dWebView.onPause();
    }

    @Override
    public void onStop() {
        // Flushing runs only on API levels above 21.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            cookieMgr.flush();
    }

    @Override
    public void onResume() {
        dWebView.resumeTimers();
        dWebView.onResume();
    }

    @Override
    public void onDestroy() {
        dWebView.destroy();
    }

    @Override
    public boolean canGoBack() {
        return (dWebView.canGoBack());
    }

    @Override
    public void goBack() {
        dWebView.goBack();
    }

    @Override
    public MainActivity.JSInterface getJSInterface() {
        return jsInterface;
    }

    @Override
    public String getCookie(String cookieName, String url) {
        // A null url falls back to the current page; if that lookup throws or gives null, no
        // cookie is returned.
        if (url == null) {
            try {
                url = dWebView.getUrl();
            } catch (Exception e) {
                Log.e("DefaultWebBrowser", "Exception getting current URL: " + e.getMessage());
                return null;
            }
            if (url == null)
                return null;
        }
        final String cookieUrl = (url.endsWith("#playback") ? url.substring(0, url.length() - "#playback".length()) : url);

        CookieSyncManager.getInstance().sync();
        String cookies = cookieMgr.getCookie(cookieUrl);

        // The name is the text before the first '=', the value everything after it; for "a=1;
        // sid=x=y", asking for "sid" returns "x=y".
        if (cookies != null && cookieName != null)
            for (String cookie : cookies.split("; ")) {
                if (cookieName.equals(cookie.substring(0, cookie.indexOf('=')))) {
                    String cookieValue = cookie.substring(cookie.indexOf('=') + 1);
                    return cookieValue;
                }
            }

        // The name "COMPLETE-COOKIE" returns the whole cookie string, but only when no cookie
        // carries that exact name.
        if ("COMPLETE-COOKIE".equals(cookieName))
            return cookies;
        return null;
    }

    @Override
    public String getUrl() {
        return dWebView.getUrl();
    }

    // Tags the current page with a marker number, then waits until a new page replaces it
    @Override
    public void whenPageIsLoaded(final Runnable callback) {
        // Post-increment means the first wait writes 0, the next 1, and so on.
        final int index = pageIndexNumber++;
        evaluateJavascript("_wpilNumber = " + index + ";", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                whenPageIsLoaded(index, callback);
            }
        });
    }

    // Polls while the marker is still present, i.e. the old page is still shown
    private void whenPageIsLoaded(final int lastPageIndex, final Runnable callback) {
        evaluateJavascript("var _wpil = function() { return _wpilNumber; }; _wpil();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Handler h = new Handler(Looper.getMainLooper());
                // The script result arrives JSON-encoded; when the marker variable is absent, as
                // on a freshly loaded page, the value is "null", which maps to -1 and so can never
                // match a marker.
                final int currentIndex = ("null".equals(value)? -1 : Integer.valueOf(value));
                // Each check waits 500 ms: an unchanged marker means the old page is still shown
                // and polling repeats; any other value means a new page replaced it.
                h.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {
                                      if (currentIndex == lastPageIndex)
                                          whenPageIsLoaded(lastPageIndex, callback);
                                      else
                                          whenPageIsReady(callback);
                                  }
                              }
                , 500);
            }
        });
    }

    /**
     * Polls every 500 ms until the new page's document.readyState reports complete, then runs the
     * callback once.
     */
    private void whenPageIsReady(final Runnable callback) {
        evaluateJavascript("var _drs = function() { return document.readyState; }; _drs();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The result is a JSON string literal, so the quotes are part of the compared
                // value.
                if ("\"complete\"".equals(value))
                    callback.run();
                else {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            whenPageIsReady(callback);
                        }
                    }, 500);

                }
            }
        });
    }

    @Override
    public void removeAllCookies() {
        // Removes every stored cookie, then syncs so the removal reaches the persistent cookie
        // store.
        cookieMgr.removeAllCookie();

        CookieSyncManager.getInstance().sync();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class getWebViewClass() {
        // Returns the class of the platform WebView in use.
        return android.webkit.WebView.class;
    }
}
