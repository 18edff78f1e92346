/*
 * Receives human-readable progress messages about DRM license requests.
 */
package com.ericsson.MediaFirstUC.player.telvinex;

public interface DRMFeedbackCallback {
    void updateDRMFeedback(String message);
}
