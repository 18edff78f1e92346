// Stand-in for the native engine (libericssonnative), the voice results callback: a Robolectric shadow.
package com.ericsson.MediaFirstUC.voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows what the engine is handed: prints each voiceSearchResults call and keeps it for take().
 */
@Implements(VoiceManager.class)
public class ShadowVoiceManager {
    private static final List<String> results = new ArrayList<>();

    @Implementation
    protected static void voiceSearchResults(String results, int resultCode, String source, String reason) {
        String line = "voiceSearchResults(" + results + ", " + resultCode + ", " + source + ", " + reason + ")";
        System.out.println(line);
        synchronized (ShadowVoiceManager.results) {
            ShadowVoiceManager.results.add(line);
        }
    }

    /** The calls so far, removed from the list. */
    public static List<String> take() {
        synchronized (results) {
            List<String> taken = new ArrayList<>(results);
            results.clear();
            return taken;
        }
    }
}
