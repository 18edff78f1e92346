/*
 * TimeoutException raised when no Widevine key response arrives within the wait.
 */
package com.ericsson.MediaFirstUC.player;

import java.util.concurrent.TimeoutException;

public class WidevineDrmKeyRequestTimeoutException extends TimeoutException {
    public WidevineDrmKeyRequestTimeoutException(String message) {
        super(message);
    }
}
