// Stand-in for the OSMP player SDK's analytics export listener (the SDK is not served).
package com.telvinex.OSMPPlayer;

/** Told when the native player has an analytics export packet ready. */
public interface VOOSMPAnalyticsExportListener {
    void onVOAnalyticsEvent();
}
