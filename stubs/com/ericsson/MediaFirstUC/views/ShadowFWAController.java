// Stand-in for the native engine (libericssonnative), the fake web app of its test framework: a Robolectric shadow.
package com.ericsson.MediaFirstUC.views;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The engine keeps the controller its fake web app reports to (status, commands) and shows the
 * start in its log (tag "Engine"); it runs no commands of its own.
 */
@Implements(FWAController.class)
public class ShadowFWAController {

    public static FWAController controller;

    @RealObject
    private FWAController realController;

    @Implementation
    protected void StartFakeWebApp() {
        Log.i("Engine", "StartFakeWebApp()");
        controller = realController;
    }
}
