package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

import java.util.Arrays;

/**
 * An object that defines a single entitlement request.
 */

public class EntitlementRequest {
    /**
     * Either field may be null, and neither is ever reassigned after construction.
     */
    private String _serverURL;
    private byte[] _entitlementRequestData;

    /**
     * Creates new entitlement request object
     *
     * @param entitlementRequestData the opaque request data to be passed to entitlement
     *                               validation server or null if not present
     */
    public EntitlementRequest(byte[] entitlementRequestData) {
        // The server URL stays null with this constructor.
        this._entitlementRequestData = entitlementRequestData;
    }

    /**
     * Creates new entitlement request object
     *
     * @param serverURL the URL to which the opaque request data should be sent or null if not present
     * @param entitlementRequestData the opaque request data to be passed to entitlement
     *                               validation server or null if not present
     */
    public EntitlementRequest(String serverURL, byte[] entitlementRequestData) {
        this._entitlementRequestData = entitlementRequestData;
        this._serverURL = serverURL;
    }

    /**
     * Retrieves opaque entitlement request data as an array of bytes
     *
     * @return opaque entitlement request data as an array of bytes
     */
    public byte[] getEntitlementRequestData() {
        // Returns the array the caller passed in, with no copy, so changes made through it show up
        // in equals and hashCode.
        return _entitlementRequestData;
    }

    /**
     * Server to which data should be sent, or null if not present
     *
     * @return Server to which data should be sent, or null if not present
     */
    public String getServerURL() {
        return _serverURL;
    }

    /**
     * Two requests are equal when the URLs match, with null matching null, and the byte contents
     * match through Arrays.equals. Two null arrays are equal, but a null array and an empty one
     * are not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntitlementRequest)) return false;

        EntitlementRequest that = (EntitlementRequest) o;

        if (!(_serverURL != null ? !_serverURL.equals(that._serverURL) : that._serverURL != null))
            return Arrays.equals(_entitlementRequestData, that._entitlementRequestData);
        else
            return false;
    }

    @Override
    public int hashCode() {
        int result;
        result = (_serverURL != null ? _serverURL.hashCode() : 0);
        // Arrays.hashCode gives 0 for a null array, so a request with both fields null hashes to
        // 0.
        result = 31 * result + Arrays.hashCode(_entitlementRequestData);
        return result;
    }
}
