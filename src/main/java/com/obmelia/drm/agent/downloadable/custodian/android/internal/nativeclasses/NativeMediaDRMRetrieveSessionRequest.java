package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

// NOTE: no specific methods here; it only inherits the DRMTechnology from BaseMediaDRMRequest.
public class NativeMediaDRMRetrieveSessionRequest extends BaseMediaDRMRequest {

}
