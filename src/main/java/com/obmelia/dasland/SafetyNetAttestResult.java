package com.obmelia.dasland;

/**
 * Thin wrapper over native nonce generation and JWS compatibility checks.
 */
class SafetyNetAttestResult {
    private static native byte[] nativeGenerateNonce();

    private native boolean nativeIsDeviceCompatible(byte[] signature);

    /**
     * Loads the native library if needed, so it throws RuntimeException when loading fails.
     */
    SafetyNetAttestResult() throws RuntimeException {
        NativeLoader.ensureLoaded();
    }

    /**
     * Generates the nonce sent with the SafetyNet attestation request
     */
    static byte[] generateNonce() {
        return nativeGenerateNonce();
    }

    /**
     * Asks the native library whether the SafetyNet JWS result is accepted
     */
    final boolean isCompatible(String jwsSignature) {
        // Uses the platform default charset to turn the string into bytes.
        return nativeIsDeviceCompatible(jwsSignature.getBytes());
    }
}
