package com.obmelia.drm.agent.downloadable.custodian.android;

/**
 * Log level defines which log messages to forward to the hosting application
 * via the {@link LogCallback LogCallback}. Each level contains all messages
 * from inclusive lower levels.
 */
public enum LogLevel {
    /**
     * No log messages.
     */
    NONE,

    /**
     * Error messages only.
     */
    ERROR,

    /**
     * Warnings and error messages.
     */
    WARNING,

    /**
     * Info, Warnings and error messages.
     */
    INFO,

    /**
     * Debug, Info, Warnings and error messages.
     */
    DEBUG,

    /**
     * Trace, Debug, Info, Warnings and error messages.
     */
    TRACE
}
