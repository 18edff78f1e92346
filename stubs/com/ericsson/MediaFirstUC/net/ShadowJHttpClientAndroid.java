// Stand-in for the native engine (libericssonnative), the HTTP client's result callbacks: a Robolectric shadow.
package com.ericsson.MediaFirstUC.net;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/**
 * The engine takes the response body back; it shows what came back in its log (tag "Engine").
 */
@Implements(JHttpClientAndroid.class)
public class ShadowJHttpClientAndroid {

    @Implementation
    protected void performHttpCallback(long httpClientObject, long httpCallbackObject, String responseBody) {
        Log.i("Engine", "performHttpCallback(" + httpClientObject + ", " + httpCallbackObject + ", " + responseBody + ")");
    }

    @Implementation
    protected void performHttpCallbackRaw(long httpClientObject, long httpCallbackObject, byte[] responseBody) {
        Log.i("Engine", "performHttpCallbackRaw(" + httpClientObject + ", " + httpCallbackObject + ", "
                + new String(responseBody, StandardCharsets.ISO_8859_1) + ")");
    }
}
