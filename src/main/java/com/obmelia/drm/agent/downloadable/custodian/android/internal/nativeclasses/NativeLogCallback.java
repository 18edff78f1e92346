/*
 * Forwards log lines from native code to a LogDispatcher under the tag custodian-jni. The int
 * level maps to LogLevel by ordinal, so an out-of-range level throws.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import com.obmelia.drm.agent.downloadable.custodian.android.LogLevel;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.LogDispatcher;

public class NativeLogCallback {

    private final LogDispatcher _logManager;

    public NativeLogCallback(LogDispatcher logManager) {
        _logManager = logManager;
    }

    public void addLogEntry(int level, String message) {
        _logManager.log(LogLevel.values()[level], "custodian-jni", message);
    }
}
