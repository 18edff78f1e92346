/*
 * Forwards the result of a WebView JavaScript evaluation to the native event system as JSON under
 * an event address; an empty address or an empty result sends nothing.
 */
package com.ericsson.MediaFirstUC.web;

import android.webkit.ValueCallback;

import com.ericsson.MediaFirstUC.core.NativeHelper;

public class JavascriptResultsReceiver implements ValueCallback<String>
{
    private String eventAddress = null;

    public JavascriptResultsReceiver(String eventAddress)
    {
        if ((eventAddress == null) || (eventAddress.length() == 0))
            this.eventAddress = null;
        else
            this.eventAddress = eventAddress;
    }

    public void onReceiveValue(String jsResults)
    {
        if ((eventAddress != null) && ! eventAddress.isEmpty() && (jsResults != null) && (jsResults.length() != 0))
        {
            // A result of 42 becomes {"JSResults": 42}, and the result text is inserted as it
            // arrives.
            final String data = String.format("{\"%1s\": %2s}", "JSResults", jsResults);
            NativeHelper.SendEvent("UCWebView", eventAddress, "JavaScriptResults", data, true);
        }
    }
}
