/*
 * Holds the byte array answering an entitlement request. The setter and getter store and return
 * the same array reference, without copying.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

/**
 * This can mean license acquisition or something else
 */
public class NativeEntitlementHandoffResponse {

    private byte[] _entitlementResponseData;


    public void setEntitlementResponseData(byte[] entitlementResponseData) {
        this._entitlementResponseData = entitlementResponseData;
    }

    public byte[] getEntitlementResponseData() {
        return _entitlementResponseData;
    }

}
