package com.obmelia.drm.agent.downloadable.custodian.android;

import android.view.SurfaceView;

import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AcquireRightsAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.DeleteRightsAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementOptions;
import com.obmelia.drm.agent.downloadable.custodian.android.notifications.NotificationDelegate;
import com.telvinex.OSMPPlayer.VOCommonPlayer;

import java.util.List;
import java.util.concurrent.Future;

/**
 * The CustodianPlayer interface extends the capabilities of the
 * VOCommonPlayer class with DRM rights handling.
 */
public interface CustodianPlayer extends
        VOCommonPlayer, Custodian.CustodianComponent {

    /**
     * Acquires the rights for the content asynchronously.
     */
    Future<AcquireRightsAsyncCallback.AcquireRightsAsyncResult>
    acquireRightsAsync(AcquireRightsAsyncCallback acquireLicenseCallback);

    /**
     * Removes the rights for the content asynchronously and returns a Future to the
     * DeleteRightsAsyncResult. This mirrors the matching method on CustodianDownloadManager.
     */
    Future<DeleteRightsAsyncCallback.DeleteRightsAsyncResult>
    deleteRightsAsync(DeleteRightsAsyncCallback deleteRightsCallback);

    /**
     * Returns the information for the rights attached to a given piece of
     * content.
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
    List<DRMTechnology> setDRMTechnologyPreference(
            List<DRMTechnology> drmTechnologyPreference);

    /**
     * Configures the target surface view.
     *
     * @param surfaceView
     *          The surface view to render into.
     */
    void configureView(SurfaceView surfaceView);

    /**
     * Sets the single delegate that receives notifications from the player.
     */
    void setNotificationDelegate(NotificationDelegate notificationDelegate);

    /**
     * Handoff delegates are added, not replaced, so several may be registered on the player at
     * once.
     */
    void addEntitlementHandoffDelegate(
            EntitlementHandoffDelegate entitlementHandoffDelegate);

    /**
    * Sets the options of the entitlement module.
    *
    * @param options
    *  Options instance to tune entitlement behaviour.
    */
    void setEntitlementOptions(EntitlementOptions options);


}
