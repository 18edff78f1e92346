/*
 * Exposes native operations to the web layer. Each browser operation is posted to the main
 * thread's handler and acts only if NativeHelper.isWebBrowserCurrent says the given UCWebBrowser
 * is still current. getCookie blocks its caller on a latch until the main-thread lookup is done,
 * while the other operations return at once. Commands from JavaScript go through DoAction or
 * postMessage to the native HandleWebRequest, and alarms share one lazily created CallbackAlarm.
 */
package com.ericsson.MediaFirstUC.web;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ericsson.MediaFirstUC.core.BaseActivity;
import com.ericsson.MediaFirstUC.core.CallbackAlarm;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;

import java.util.concurrent.CountDownLatch;

public class WebBridge
{
    private static final String TAG = "WebBridge";
    /**
     * Created on the first setCallbackAlarm call and reused by every later one; it stays null
     * until then.
     */
    protected CallbackAlarm callbackAlarm = null;

    /**
     * Navigates to the provided URL
     * @param url
     * The URL.
     */
    public void loadUrl(final UCWebBrowser webBrowser, final String url)
    {
        // The load is posted to the main thread, where WebView work belongs, and the check inside
        // skips it if the browser was replaced in the meantime.
        Helper.getMainHandler().post(
            new Runnable()
            {
                public void run()
                {
                    if( NativeHelper.isWebBrowserCurrent( webBrowser ) )
                    {
                        Log.v(TAG, "RunJavaScript(): webBrowser.load CALLED");
                        webBrowser.load(url, null);
                    }
                }
            }
        );
    }

    /** Retrieves the specified cookie value from the browser under test.
     *
     * @param urlName
     * The auth URL.
     * @param cookieName
     * Name of Cookie.
     */
    public String getCookie(final UCWebBrowser webBrowser, final String urlName, final String cookieName)
    {
        // The latch makes this thread wait for the main-thread lookup, and the builder carries the
        // value back across threads. The caller therefore must not be the main thread, or the
        // posted task cannot run while it waits.
        final CountDownLatch mDone = new CountDownLatch(1);
        final StringBuilder cookieValue = new StringBuilder();

        Helper.getMainHandler().post(
            new Runnable()
            {
                public void run()
                {
                    if( NativeHelper.isWebBrowserCurrent( webBrowser ) )
                    {
                        Log.v(TAG, "RunJavaScript(): webBrowser.getCookie = ");

                        // A missing cookie leaves the builder empty, so callers get an empty
                        // string rather than null.
                        if (webBrowser.getCookie(urlName, cookieName) != null)
                        {
                            cookieValue.append(webBrowser.getCookie(urlName, cookieName));
                        }
                    }
                    // This is counted down whether or not the browser is current, so the waiting
                    // thread is released in both cases.
                    mDone.countDown();
                }
            }
        );

        try
        {
            mDone.await();
        }
        catch (InterruptedException e)
        {
            // On interruption the method falls through and returns whatever the builder holds,
            // which may be empty.
            Log.e( TAG, "Thread Interrupted." + e.getMessage());
        }

        return cookieValue.toString();
    }

    /**
     * Removes all cookies from the WebBrowser under test.
     *
     * @param webBrowser
     * The web browser contains the cookies to be deleted.
     */
    public void removeAllCookies(final UCWebBrowser webBrowser)
    {
        Handler activityHandler = Helper.getMainHandler();
        // Without a main handler nothing is posted, and a stack trace is logged instead.
        if( null != activityHandler )
        {
            activityHandler.post(
                new Runnable()
                {
                    public void run()
                    {
                        if( NativeHelper.isWebBrowserCurrent( webBrowser ) )
                        {
                            try
                            {
                                Log.v(TAG, "removeAllCookies()");
                                // The WebView cache is cleared before the cookies are removed; an
                                // exception from either is logged here and not passed on.
                                webBrowser.getWebView().clearCache(true);
                                webBrowser.removeAllCookies();
                            }
                            catch( Exception err )
                            {
                                Log.e( TAG, "removeAllCookies(): Failed with exception : " + err.getMessage() );
                            }
                        }
                    }
                }
            );
        }
        else
        {
            Log.e(TAG, "removeAllCookies(): getMainHandler() returned null.  Callstack = ");
            Thread.dumpStack();}
    }

    /*
     * Execute JavaScript code in the provided web browser using evaluateJavascript.
     * The results are sent to the provided event address.
     */
    public void RunJavaScript(final UCWebBrowser webBrowser, final String eventAddress, final String script)
    {
        Handler activityHandler = Helper.getMainHandler();
        if( null != activityHandler )
        {
            activityHandler.post(
                new Runnable()
                {
                    public void run()
                    {
                        if( NativeHelper.isWebBrowserCurrent( webBrowser ) )
                        {
                            Log.v(TAG, "RunJavaScript(): webBrowser.evaluateJavascript = " + script);
                            // A new receiver for each call ties the results to this call's event
                            // address.
                            webBrowser.evaluateJavascript(script, new JavascriptResultsReceiver(eventAddress));
                        }
                    }
                }
            );
        }
        else
        {
            Log.e(TAG, "RunJavaScript(): getMainHandler() returned null.  Callstack = ");
            Thread.dumpStack();
        }
    }

    /**
     * Requests the main activity to restart the WebView.
     */
    public void restartWebView ()
    {
        // This is posted like the others but has no current-browser check, and it expects the main
        // activity to be a BaseActivity for the cast to succeed.
        Helper.getMainHandler().post(
                new Runnable()
                {
                    public void run()
                    {
                        Log.v(TAG, "restartWebView()");
                        ((BaseActivity)Helper.getMainActivity()).restartWebView();
                    }
                }
        );
    }

    /**
     * Used in the JavaScript context.  All methods exposed here should be tagged @JavascriptInterface,
     * else they cannot be accessed from the JavaScript context.
     * @param commandString
     * The command to pass to the native request handler.
     */
    @JavascriptInterface
    public void DoAction(String commandString)
    {
        Log.v(TAG, "DoAction(): commandString = " + commandString);
        // The command string goes unchanged to the native request handler.
        HandleWebRequest(commandString);
    }

    public void postMessage(String data)
    {
        // This uses the same native handler as DoAction, without the log line.
        this.HandleWebRequest(data);
    }

    public void setCallbackAlarm(int flags, final int reqCode, final int duration, final int iterations, final String callback)
    {
        if ( this.callbackAlarm == null )
            this.callbackAlarm = new CallbackAlarm();

        // Every call passes its values to the same shared CallbackAlarm instance.
        this.callbackAlarm.setAlarm( flags, reqCode, duration, iterations, callback );
    }


    //Prototypes
    private native void HandleWebRequest(String commandString);
}
