package com.obmelia.drm.agent.downloadable.custodian.android.internal.util;

import com.obmelia.drm.agent.downloadable.custodian.android.LogLevel;

/**
 * The log configuration
 *
 * @internal
 */
public final class LogConfig {

    // Static resources

    /** The logger */
    private static LogDispatcher logger;

    /** The level at which logging is enabled or disabled */
    private static int level = LogLevel.NONE.ordinal();

    /**
     * Nothing in this class ever sets this flag to true.
     */
    private static boolean loggingEnabled = false;

    // Static API

    public static void setLevel(LogLevel level) {
        LogConfig.level = level.ordinal();
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static boolean isDebugEnabled() {
        // This relies on the LogLevel declaration order: every level declared at or after DEBUG
        // counts as debug-enabled.
        return level >= LogLevel.DEBUG.ordinal();
    }

    public static boolean isTraceEnabled() {
        // Trace is on only at exactly the TRACE ordinal, not at levels declared after it.
        return level == LogLevel.TRACE.ordinal();
    }

    /**
     * Sets the logger
     */
    public static void setLogger(LogDispatcher logger) {
        LogConfig.logger = logger;
    }
}
