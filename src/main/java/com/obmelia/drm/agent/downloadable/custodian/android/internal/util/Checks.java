package com.obmelia.drm.agent.downloadable.custodian.android.internal.util;

import android.os.Looper;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

/**
 * Custodian argument and state check utility
 *
 */
public final class Checks {

    // Static resources

    /** Whether checking is enabled or completely disabled. */
    static boolean enabled = true;

    // Static API

    public static void checkArgument(boolean expression) {
        // When enabled is false, every check passes without a word, so callers must not count on
        // these calls to stop bad input.
        if (enabled && !expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Only expression is tested; no message is given, so the exception carries no detail.
     */
    public static void checkState(boolean expression) {
        if (enabled && !expression) {
            throw new IllegalStateException();
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (enabled && reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * Verifies that this call is not performed in the main UI thread (method can block too long)
     */
    public static void checkNotOnMainThread() {
        // On a thread with no looper, myLooper returns null, which does not equal the main looper,
        // so the call is allowed.
        if (enabled && Looper.myLooper() == Looper.getMainLooper()) {
            throw new CustodianException("Method invocation not allowed on main UI thread", CustodianError.INVALID_STATE);
        }
    }
}
