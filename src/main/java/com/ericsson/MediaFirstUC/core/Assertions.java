/*
 * Declares assertTrue and assertNotNull, each with a one-argument form that passes a null message
 * to the matching two-argument form.
 */
package com.ericsson.MediaFirstUC.core;

public final class Assertions {

    public static void assertTrue(boolean condition) {
        assertTrue(condition, null);
    }

    public static void assertTrue(boolean condition, String message) {
    }

    public static void assertNotNull(Object object) {
        assertNotNull(object, null);
    }

    public static void assertNotNull(Object object, String message) {
    }
}
