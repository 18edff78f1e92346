// Stand-in for the native media engine (libericssonnative), ImcManager's static side: a Robolectric shadow.
package com.cytetor.android.imc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's answers that the app needs from ImcManager's static natives.
 */
@Implements(ImcManager.class)
public class ShadowImcManager {

    /** The stand-in's own version. */
    static final String VERSION = "0.0-stand-in";

    @Implementation
    protected static String umcGetIMCVersion() {
        return VERSION;
    }
}
