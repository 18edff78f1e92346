package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;

/** Base class for MediaDRM requests; carries the DRM technology the request is meant for. */
public class BaseMediaDRMRequest {

    private DRMTechnology _drmTechnology;

    /**
     * The int is used as an ordinal into DRMTechnology.values(), so the native side must send the
     * same order as the Java enum; an out-of-range value throws ArrayIndexOutOfBoundsException.
     */
    public void initialize(int drmTechnology) {
        this._drmTechnology = DRMTechnology.values()[drmTechnology];
    }

    public DRMTechnology getDRMTechnology() {
        return _drmTechnology;
    }

}
