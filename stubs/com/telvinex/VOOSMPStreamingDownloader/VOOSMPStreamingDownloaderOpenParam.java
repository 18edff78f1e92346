// Stand-in for the OSMP player SDK's streaming downloader open parameters (the SDK is not served).
package com.telvinex.VOOSMPStreamingDownloader;

import com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager;

/** Options of VOOSMPStreamingDownloader.open: an optional DRM license manager. */
public class VOOSMPStreamingDownloaderOpenParam {
    private VOOSMPDrmLicenseManager mDrmLicenseManager;

    public void setDrmLicenseManager(VOOSMPDrmLicenseManager drmLicenseManager) {
        mDrmLicenseManager = drmLicenseManager;
    }
}
