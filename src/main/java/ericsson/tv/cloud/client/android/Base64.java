package ericsson.tv.cloud.client.android;

/**
 * Base64 text for the bridge: one line (NO_WRAP), so it can sit inside a JSON string.
 */
public class Base64 {
    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        // NO_WRAP leaves out every line break, including the trailing one.
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
