// Stand-in for the native engine (libericssonnative), its integer configuration values: a Robolectric shadow.
package com.ericsson.MediaFirstUC.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's configuration table: values set with set(); an unset value is 0.
 */
@Implements(NativeHelper.class)
public class ShadowNativeHelper {
    private static final Map<String, Integer> values = new HashMap<>();

    public static synchronized void set(int device, int identifier, int value) {
        values.put(device + "/" + identifier, value);
    }

    @Implementation
    protected static synchronized int getConfigurationInteger(int device, int identifier) {
        return values.getOrDefault(device + "/" + identifier, 0);
    }

    public static synchronized void reset() {
        values.clear();
    }
}
