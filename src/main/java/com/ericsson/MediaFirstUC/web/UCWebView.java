package com.ericsson.MediaFirstUC.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ericsson.MediaFirstUC.core.BaseActivity;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.mediasession.UCMediaSessionServiceHelper;

/**
 * WebView used in the MediaFirst framework providing key events handling functionality.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class UCWebView extends WebView implements IPageLoadNotify
{
    private final String TAG = "UCWebView";
    private IPageLoadNotify pageLoadNotify;
    private String onKeyDownCallback = null;
    private String onKeyUpCallback = null;

    /**
     * Constructor
     * @param activity
     * The activity which will wrap this UCWebView.
     */
    public UCWebView(Activity activity)
    {
        super(activity);

        // Page load notifications are forwarded only when the wrapping activity implements
        // IPageLoadNotify; the AttributeSet constructor never sets a receiver.
        if (activity instanceof IPageLoadNotify)
            pageLoadNotify = (IPageLoadNotify) activity;
    }

    /**
     * Constructor
     */
    public UCWebView(BaseActivity context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        InputConnection result = super.onCreateInputConnection(outAttrs);
        // Only devices whose brand matches "Amazon" case-insensitively get the Done action; other
        // devices keep the editor's own options.
        if (android.os.Build.BRAND.compareToIgnoreCase("Amazon") == 0) {
            outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        }

        return result;
    }

    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        // Without a main activity there is no UI thread to post to, so the event is reported as
        // not handled.
        if (Helper.getMainActivity() == null)
        {
            Log.e(TAG, "dispatchKeyEvent called with null MainActivity");
            return false;
        }

        //Determine if UCMediaSessionService is handling the key event; if it is then return false
        if (UCMediaSessionServiceHelper.getInstance().isKeyEventMediaCommand(event))
        {
            Log.d(TAG, "Playback commands are handled by UCMediaSessionService");
            return false;
        }

        // The JS callback is queued for the UI thread and runs after this method has already
        // returned, so its outcome never affects the return value.
        Helper.getMainActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                final int action = event.getAction();
                final int keyCode = event.getKeyCode();
                String jsCallback = null;
                //Add device name to support multiple remotes connected simultaneously.
                final InputDevice device = InputDevice.getDevice(event.getDeviceId());
                final String arg = "({event: " + keyCode + ",deviceId:\"" + (device != null ? device.getDescriptor() : "") + "\"})";

                switch (action) {
                    case KeyEvent.ACTION_DOWN:
                    {
                        // KeyDown event processing
                        jsCallback = NativeHelper.getOnAppKeydownEventJSCallback();
                    }
                    break;
                    case KeyEvent.ACTION_UP: {
                        // KeyUp event processing
                        jsCallback = NativeHelper.getOnAppKeyupEventJSCallback();
                    }
                    break;
                    default:
                    {
                        // No JS callback for all other action values.
                        Log.i(TAG, "Currently not supported action: " + action);
                        jsCallback = null;
                    }
                    break;
                }

                Log.i(TAG, "dispatchKeyEvent received for key: " + KeyEvent.keyCodeToString(keyCode) + ", action: " + action);

                // When the page registered a key callback, the landing check below is skipped even
                // for DPAD_CENTER.
                if (jsCallback != null)
                {
                    // Event should be handled by the web application, execute the JS callback
                    evaluateJavascript(jsCallback + arg, null);
                }
                else if ((action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    // Check if UC app has implicitely defined application landing.
                    evaluateJavascript("(function() { if (window.Platform) { return window.Platform.landing_handler; } })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String handler) {
                            // If 'landing_handler' is defined, the application has expressed its intention to handle landing request.
                            // Execute the 'handler.method()' script to transfer control to application.
                            Log.i(TAG, "Landing - handler value: " + handler);

                            // The landing handler is called for any non-empty result from the
                            // probe script.
                            if (handler != null && !handler.isEmpty()) {
                                Log.i(TAG, "Landing - call method");
                                evaluateJavascript("window.Platform.landing_handler.method();", null);
                            }
                        }
                    });
                }
            }
        });

        //If the key is the Back button and the key is up (since dispatchKeyEvent is called multiple times per key event)
        if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK))
            return false;

        //Return what the WebView will decide on this event
        return super.dispatchKeyEvent(event);
    }

    /**
     * Notification when an URL is loaded.
     * @param url
     * The URL that is loaded.
     */
    public void onPageLoading(String url) {
        // With no receiver the notification is dropped.
        if (pageLoadNotify != null)
            pageLoadNotify.onPageLoading(url);
    }
}
