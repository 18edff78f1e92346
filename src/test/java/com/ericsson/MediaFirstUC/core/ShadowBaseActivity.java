// Stand-in for the native engine (libericssonnative), its start of the web shell and its voice provider: a Robolectric shadow
// (under src/test: it extends ShadowActivity, which only the tests have).
package com.ericsson.MediaFirstUC.core;

import android.util.Log;

import com.ericsson.MediaFirstUC.voice.BaseRecognizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * On init the engine starts the shell through the activity's own calls: the splash, the network
 * receiver, the web view, then its start page (the default_url setting) through the web bridge.
 * Its configured voice provider is the first recognizer type unless set.
 */
@Implements(BaseActivity.class)
public class ShadowBaseActivity extends ShadowActivity {

    /**
     * Public and static so a test can choose another provider. reset() restores the first type.
     */
    public static String voiceProviderType = BaseRecognizer.VoiceServiceType.values()[0].name();

    @RealObject
    private BaseActivity shell;

    @Implementation
    protected void nativeInit(String[] obsePath) {
        // Logged under the Engine tag, which the tests read back in order.
        Log.i("Engine", "nativeInit(" + Arrays.toString(obsePath) + ")");
        // The tests expect this order: splash, receiver, web view, then the start page.
        shell.openSplashScreen();
        shell.startBroadcastReceiver();
        shell.loadWebView();
        ShadowNativeHelper.load(shell.getString(R.string.default_url));
    }

    @Implementation
    protected static String getVoiceProviderType() {
        return voiceProviderType;
    }

    /**
     * Static state outlives a test, so call this between tests.
     */
    public static void reset() {
        voiceProviderType = BaseRecognizer.VoiceServiceType.values()[0].name();
    }
}
