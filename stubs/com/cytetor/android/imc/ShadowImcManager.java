// Stand-in for the native media engine (libericssonnative), ImcManager's natives: a Robolectric shadow.
package com.cytetor.android.imc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * The engine's answers to ImcManager's own natives: a manager per CreateUMCManager, held by
 * ImcEngine, that calls this ImcManager back; the version; the in-home status, which the engine
 * does not know. The in-home token and service URL setters stay unshadowed: their 0 means accepted.
 */
@Implements(ImcManager.class)
public class ShadowImcManager {

    /** The stand-in's own version. */
    static final String VERSION = "0.0-stand-in";

    @RealObject
    private ImcManager realManager;

    @Implementation
    protected long CreateUMCManager(long configuration) {
        return ImcEngine.create(realManager, configuration);
    }

    @Implementation
    protected int InitializeUMCManager(long umcInstance, boolean bForceReg) {
        return ImcEngine.of(umcInstance).init();
    }

    @Implementation
    protected static String umcGetIMCVersion() {
        return VERSION;
    }

    @Implementation
    protected static int umcGetInHomeStatus() {
        return ImcConstants.IMC_HOME_STATUS_UNKNOWN;
    }

    @Implementation
    protected static int umcGetInHomeStatusFromParams(String detectionURL, String detectionServiceURLType,
            Object redirectDetectionRequest, String sourceIP, String ifStr) {
        return ImcConstants.IMC_HOME_STATUS_UNKNOWN;
    }

    /** Named apart from ImcManager.reset(), which a method of the same name here would shadow. */
    @Resetter
    public static void clearEngine() {
        ImcEngine.clear();
    }
}
