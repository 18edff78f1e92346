// Stand-in for the native engine (libericssonnative), the web request handler: a Robolectric shadow.
package com.ericsson.MediaFirstUC.web;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine takes the page's requests; it shows each in its log (tag "Engine").
 */
@Implements(WebBridge.class)
public class ShadowWebBridge {

    @Implementation
    protected void HandleWebRequest(String commandString) {
        Log.i("Engine", "HandleWebRequest(" + commandString + ")");
    }
}
