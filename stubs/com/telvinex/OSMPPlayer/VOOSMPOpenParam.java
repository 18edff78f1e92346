// Stand-in for the OSMP player SDK's open parameters (the SDK is not served).
package com.telvinex.OSMPPlayer;

/** Options of VOCommonPlayer.open: decoder bits (VO_OSMP_DECODER_TYPE) and an optional DRM license manager. */
public class VOOSMPOpenParam {
    private int mDecoderType;
    private VOOSMPDrmLicenseManager mDrmLicenseManager;

    public int getDecoderType() {
        return mDecoderType;
    }

    public void setDecoderType(int decoderType) {
        mDecoderType = decoderType;
    }

    public VOOSMPDrmLicenseManager getDrmLicenseManager() {
        return mDrmLicenseManager;
    }

    public void setDrmLicenseManager(VOOSMPDrmLicenseManager drmLicenseManager) {
        mDrmLicenseManager = drmLicenseManager;
    }
}
