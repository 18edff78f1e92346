package com.cytetor.android.imc.cast;

/**
 * Session and application lifecycle callbacks for casting. A typical resume sequence is
 * onSessionResuming followed by either onSessionResumed or onSessionResumeFailed. An app start
 * reports onStarting followed by either onStarted or onStartFailed.
 */
public interface ImcCastManagerListener {

    /**
     * Called when a session with a cast device is resuming.
     */
    public void onSessionResuming(String deviceName);

    /**
     * Called when resuming a session with a cast device has failed.
     */
    public void onSessionResumeFailed(int errorCode);

    /**
     * Called when a session with a cast device has resumed.
     */
    public void onSessionResumed(boolean wasSuspended);

    /**
     * Called when a session with a cast device is ending.
     */
    public void onSessionEnding();

    /**
     * Called when a session with a cast device has been suspended.
     */
    public void onSessionSuspended(int reason);

    /**
     * Called when a session with a cast device has ended.
     */
    public void onSessionEnded(int error);

    /**
     * Called when an application with a cast device is starting.
     */
    public void onStarting();

    /**
     * Called when an application with a cast device has started.
     */
    public void onStarted();

    /**
     * Called when an application with a cast device fails to start.
     */
    public void onStartFailed(int error);

}
