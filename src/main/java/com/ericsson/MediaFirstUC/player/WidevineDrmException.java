/*
 * Checked exception wrapping Widevine provisioning HTTP failures, with or without a cause.
 */
package com.ericsson.MediaFirstUC.player;

public class WidevineDrmException extends Exception {
    public WidevineDrmException(String message) {
        super(message);
    }
    public WidevineDrmException(String message, Exception e) {
        super(message, e);
    }
}
