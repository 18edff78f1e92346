package com.obmelia.drm.agent.downloadable.custodian.android;

import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AcquireRightsAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.DeleteRightsAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementOptions;
import com.obmelia.drm.agent.downloadable.custodian.android.notifications.NotificationDelegate;
import com.telvinex.VOOSMPStreamingDownloader.VOOSMPStreamingDownloader;

import java.util.List;
import java.util.concurrent.Future;

/**
 * The CustodianDownloadManager interface extends the capabilities of the
 * VOOSMPStreamingDownloader class with DRM rights handling.
 *
 */
public interface CustodianDownloadManager extends VOOSMPStreamingDownloader,
    Custodian.CustodianComponent {

    /**
     * Acquires the rights for the content asynchronously.
     *
     * @return The Future to the result of the rights acquisition
     */
    Future<AcquireRightsAsyncCallback.AcquireRightsAsyncResult>
    acquireRightsAsync(AcquireRightsAsyncCallback acquireLicenseCallback);

    /**
     * Removes the rights for the content asynchronously. The returned Future gives the
     * DeleteRightsAsyncResult, and the same result is passed to the given callback type.
     */
    Future<DeleteRightsAsyncCallback.DeleteRightsAsyncResult>
    deleteRightsAsync(DeleteRightsAsyncCallback deleteRightsCallback);

    /**
     * Returns the information for the rights attached to a given piece of
     * content.
     *
     * @return The rights and metadata for the content.
     */
    ContentInfo getContentInfo();

    /**
     * Sets the DRM technology preference, the DRM technologies that are
     * determined to be supported on the device will be set on a list based on
     * the given preference.
     *
     * @param drmTechnologyPreference
     *            A list of preferred Drm Technologies
     * @return A list of the newly supported Drm Technologies.
     */
    List<DRMTechnology> setDRMTechnologyPreference(List<DRMTechnology>
                                                       drmTechnologyPreference);

    /**
     * Sets the options of the entitlement module.
     *
     * @param options Options instance to tune entitlement behaviour.
     */
    void setEntitlementOptions(EntitlementOptions options);

    /**
     * Sets the delegate that receives notifications from this component. Only one delegate is
     * held, unlike the handoff delegates below.
     */
    void setNotificationDelegate(NotificationDelegate notificationDelegate);

    /**
     * Entitlement handoff delegates are added rather than replaced, so more than one may be
     * registered.
     */
    void addEntitlementHandoffDelegate(EntitlementHandoffDelegate
                                           entitlementHandoffDelegate);
}
