package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

import java.util.Arrays;

/**
 * An object that defines a single successful entitlement response.
 */

public class EntitlementResponse {
    /**
     * Stays null until the setter is called, so the getter can return null on a response that was
     * never filled.
     */
    private byte[] _entitlementResponseData;

    /**
     * Retrieves entitlement response data as an array of bytes
     *
     * @return entitlement response data as an array of bytes
     */
    public byte[] getEntitlementResponseData() {
        return _entitlementResponseData;
    }

    /**
     * Sets entitlement response data
     *
     * @param entitlementResponseData opaque entitlement response data as an array of bytes
     */
    public void setEntitlementResponseData(byte[] entitlementResponseData) {
        // Null is refused so that a completed response always holds data. An empty array is still
        // accepted.
        if (entitlementResponseData == null)
        {
            throw new NullPointerException("entitlementResponseData");
        }

        // Keeps the caller's array itself rather than a copy.
        this._entitlementResponseData = entitlementResponseData;
    }

    /**
     * Compares contents with Arrays.equals. Two responses that were never filled are equal,
     * because both arrays are null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntitlementResponse)) return false;

        EntitlementResponse that = (EntitlementResponse) o;

        return Arrays.equals(_entitlementResponseData, that._entitlementResponseData);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(_entitlementResponseData);
    }
}
