/*
 * Describes one entitlement operation received from native code: its request type, DRM scheme,
 * target URL and opaque request bytes, plus an error set from a native code.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.DrmScheme;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.SystemInfo;

/**
 * This can mean license acquisition or something else
 */
public class NativeEntitlementHandoffRequest {

    private EntitlementRequestType _entitlementRequestType;

    private DrmScheme _keyType;
    private byte[] _entitlementRequestData;
    private String _url;
    private CustodianError _custodianError;

    public byte[] getEntitlementRequestData() {
        return _entitlementRequestData;
    }

    public String getURL() {
        return _url;
    }

    public DrmScheme getKeyType() {
        return _keyType;
    }

    public void setCustodianError(int custodianError) {
        this._custodianError = SystemInfo.errorFromCode(custodianError);
    }

    /**
     * Both ints are enum ordinals, so an index outside EntitlementRequestType or DrmScheme throws
     * ArrayIndexOutOfBoundsException. The URL and data are stored as given, without copying.
     */
    public void initialize(int entitlementRequestType, int keyType, String url, byte[] entitlementRequestData) {
        this._entitlementRequestType = EntitlementRequestType.values()[entitlementRequestType];
        this._keyType = DrmScheme.values()[keyType];
        this._url = url;
        this._entitlementRequestData = entitlementRequestData;
    }

    public EntitlementRequestType getEntitlementRequestType() {
        return _entitlementRequestType;
    }
}
