// Stand-in for the native engine (libericssonnative), the debug view's requests: a Robolectric shadow.
package com.ericsson.MediaFirstUC.views;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine takes the debug popup's requests and shows each in its log (tag "Engine"); it has no
 * unit tests to run.
 */
@Implements(DebugView.class)
public class ShadowDebugView {

    @Implementation
    protected void CreateBugReport(int includeFlags) {
        Log.i("Engine", "CreateBugReport(" + includeFlags + ")");
    }

    @Implementation
    protected void ChangeURL(String url) {
        Log.i("Engine", "ChangeURL(" + url + ")");
    }
}
