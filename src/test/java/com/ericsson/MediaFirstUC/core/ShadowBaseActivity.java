// Stand-in for the native engine (libericssonnative), BaseActivity's voice provider setting: a Robolectric shadow.
package com.ericsson.MediaFirstUC.core;

import com.ericsson.MediaFirstUC.voice.BaseRecognizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The engine's configured voice provider: the first recognizer type unless set. A shadow of an
 * activity must extend ShadowActivity, which only the test class path has, so it lives here.
 */
@Implements(BaseActivity.class)
public class ShadowBaseActivity extends ShadowActivity {
    public static String voiceProviderType = BaseRecognizer.VoiceServiceType.values()[0].name();

    @Implementation
    protected static String getVoiceProviderType() {
        return voiceProviderType;
    }

    public static void reset() {
        voiceProviderType = BaseRecognizer.VoiceServiceType.values()[0].name();
    }
}
