package com.obmelia.drm.agent.downloadable.custodian.android;

import java.util.List;

/**
 * Allows for the Custodian to communicate internally with the hosting
 * application and provide them with a logging feed. Note that logging has the
 * posibility to have performance ramifications on the Custodian's operation
 * depending on the level chosen.
 *
 */
public interface LogCallback {
    /**
     * Every time this interface is invoked by the Custodian, it will furnish
     * the list along with the logging events that have occurred since the last
     * callback.
     *
     * @param logEvents
     *            An enumerator of log events.
     */
    void processLogEvents(List<LogEvent> logEvents);

    /**
     * Data class for a single log event. Contains all properties of the event.
     *
     */
    class LogEvent {
        /**
         * The log level used for this log event.
         */
        public LogLevel mLogLevel;

        /**
         * The time stamp when this log event was generated.
         */
        public long mTimestamp;

        /**
         * The log message text.
         */
        public String mLogMessage;

        /**
         * The tag used in the log event.
         */
        public String mTag;

        /**
         * The exception (can be null) used in the log.
         */
        public Throwable mThrowable;

        /**
         * Initializes the internal fields of the instance. No validation is
         * made.
         *
         * @param logLevel
         *            The log level used for this log event.
         * @param timestamp
         *            The time stamp when this log event was generated.
         * @param tag
         *            The tag used in the log event.
         * @param logMessage
         *            The log message text.
         * @param throwable
         *            The exception used in the log.
         */
        public void initialize(LogLevel logLevel, long timestamp, String tag,
                String logMessage,
                Throwable throwable) {
            // Fields are written directly with no validation or copying, so a null tag, message or
            // level is stored as given. Calling this again on the same instance overwrites every
            // field.
            mLogLevel = logLevel;
            mTimestamp = timestamp;
            mLogMessage = logMessage;
            mTag = tag;
            mThrowable = throwable;
        }
    }
}
