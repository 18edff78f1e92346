/*
 * Wraps the common player so that playback drives a CustodianContextDelegate for DRM. open sets
 * the DRM library, opens the DRM context and plugs in an inline license manager backed by the
 * delegate. start starts DRM and then playback, and close shuts DRM down around the base close.
 * stop, open, start, close and destroy run under the delegate's lock. The rights, entitlement,
 * notification and view calls forward to the delegate. destroy nulls the delegate, after which
 * each guarded call throws CustodianException with INVALID_STATE.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal;

import android.view.SurfaceView;
import android.view.View;

import com.obmelia.drm.agent.downloadable.custodian.android.ContentInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianPlayer;
import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AcquireRightsAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AcquireRightsAsyncCallback.AcquireRightsAsyncResult;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.DeleteRightsAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.DeleteRightsAsyncCallback.DeleteRightsAsyncResult;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementOptions;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.notifications.NotificationDelegate;
import com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

public class CustodianPlayerImpl extends VOCommonPlayerImpl implements CustodianPlayer {
    /**
     * Null only after destroy. ensureNotDestroyed and destroy test it to tell a live instance from
     * a destroyed one.
     */
    private CustodianContextDelegate contextDelegate;

    public CustodianPlayerImpl (CustodianContextDelegate contextDelegate) {
        this.contextDelegate = contextDelegate;
        // Registers this player with the delegate at construction. A null delegate fails here with
        // NullPointerException.
        this.contextDelegate.setCustodianComponent(this);
    }

    @Override
    public VO_OSMP_RETURN_CODE stop () {
        ensureNotDestroyed();
        contextDelegate.lock();
        try {
            // Unlike the downloader's stop, this one holds the delegate lock around the base stop.
            VO_OSMP_RETURN_CODE r = super.stop();
            new StringBuilder("Player stopped: ").append(r);

            return r;
        }
        finally {
            contextDelegate.unlock();
        }
    }

    @Override
    public VO_OSMP_RETURN_CODE open (final String path,
            final VO_OSMP_SRC_FLAG flag,
            final VO_OSMP_SRC_FORMAT format,
            final VOOSMPOpenParam param) {
        ensureNotDestroyed();

        contextDelegate.lock();
        try {
            super.setDRMLibrary("voDRM_ObmeLia", "voGetObmeLiaDRMAPI");
            try {
                // A CustodianException from DRM open is rethrown, so no license manager is set and
                // super.open never runs. The lock is still released.
                contextDelegate.open();
            }
            catch (final CustodianException exp) {
                new StringBuilder("Error opening DRM: ").append(exp.getMessage());
                throw exp;
            }

            // Persistent sessions are forced only for paths not starting with "http". For example,
            // "/sdcard/a.mp4" gives true, while any http or https path gives false. A null path
            // throws NullPointerException here.
            contextDelegate.setForcePersistentSessions(!path.startsWith("http"));
            // Each method of this manager reads through to the delegate when it is called, not
            // when open ran, so it reflects the delegate's state at that moment.
            param.setDrmLicenseManager(new VOOSMPDrmLicenseManager() {
                @Override
                public final void addPreference (HashMap pPreference) {
                    // Preferences come only from the delegate's DRM setup, so adding them through
                    // this manager is rejected with IllegalStateException.
                    throw new IllegalStateException("Should not be called");
                }

                @Override
                public final LinkedList<HashMap> getPreference () {
                    // Builds a new list from the delegate's array on every call, so changes the
                    // caller makes to the list do not reach that array.
                    return new LinkedList<HashMap>(Arrays.asList(contextDelegate.setupDRMTypes()));
                }

                @Override
                public final long getContext () {
                    // Hands over the value from the delegate's getCustodianContextPointer.
                    return contextDelegate.getCustodianContextPointer();
                }

                @Override
                public final String getVenderID () {
                    return "VO_PARTNER_OBMELIA";
                }
            });

            VO_OSMP_RETURN_CODE r = super.open(path, flag, format, param);
            new StringBuilder("Player opened: ").append(r);

            return r;
        }
        finally {
            contextDelegate.unlock();
        }
    }

    @Override
    public VO_OSMP_RETURN_CODE start () {
        ensureNotDestroyed();

        contextDelegate.lock();
        try {
            try {
                contextDelegate.start();
            }
            catch (final CustodianException exp) {
                // DRM start failures are deliberately ignored here; playback start proceeds
            }

            // Playback starts even when DRM start failed, whereas the downloader's start rethrows
            // in that case.
            VO_OSMP_RETURN_CODE r = super.start();
            new StringBuilder("Player started: ").append(r);

            return r;
        }
        finally {
            contextDelegate.unlock();
        }
    }

    @Override
    public VO_OSMP_RETURN_CODE close () {
        ensureNotDestroyed();
        contextDelegate.lock();
        try {
            VO_OSMP_RETURN_CODE r;
            try {
                // DRM shutdown runs first. The nested finally blocks still run super.close and
                // then contextDelegate.close if an earlier step throws, and a later exception
                // replaces an earlier one.
                if (contextDelegate != null) {
                    contextDelegate.shutdown();
                }
            }
            finally {
                try {
                    r = super.close();
                }
                finally {
                    if (contextDelegate != null) {
                        contextDelegate.close();
                    }
                }
            }
            new StringBuilder("Player closed: ").append(r);

            return r;
        }
        finally {
            contextDelegate.unlock();
        }
    }

    @Override
    public List<DRMTechnology> setDRMTechnologyPreference (final List<DRMTechnology> technologies) {
        ensureNotDestroyed();

        return contextDelegate.setDRMTechnologies(technologies);
    }

    @Override
    public void addEntitlementHandoffDelegate (final EntitlementHandoffDelegate delegate) {
        ensureNotDestroyed();

        contextDelegate.addEntitlementHandoffDelegate(delegate);
    }

    @Override
    public void setNotificationDelegate (final NotificationDelegate delegate) {
        ensureNotDestroyed();

        contextDelegate.setNotificationDelegate(delegate);
    }

    @Override
    public void setEntitlementOptions (final EntitlementOptions options) {
        ensureNotDestroyed();

        contextDelegate.setEntitlementOptions(options);
    }

    @Override
    public ContentInfo getContentInfo () {
        ensureNotDestroyed();

        return contextDelegate.getContentInfo();
    }

    @Override
    public Future<AcquireRightsAsyncResult> acquireRightsAsync (final AcquireRightsAsyncCallback callback) {
        ensureNotDestroyed();

        return contextDelegate.acquireRightsAsync(callback);
    }

    @Override
    public Future<DeleteRightsAsyncResult> deleteRightsAsync (final DeleteRightsAsyncCallback callback) {
        ensureNotDestroyed();

        return contextDelegate.deleteRightsAsync(callback);
    }

    @Override
    public VO_OSMP_RETURN_CODE destroy () {
        // serializes destruction across all player instances
        synchronized (CustodianPlayerImpl.class) {
            // A repeat destroy, or any destroy after the delegate is gone, only calls the base
            // destroy, still under the class monitor.
            if (contextDelegate == null) {
                return super.destroy();
            }
            else {

                contextDelegate.lock();

                try {
                    try {
                        // The base destroy's result is returned, and the delegate is destroyed in
                        // the finally whether or not the base destroy succeeded.
                        return super.destroy();
                    }
                    finally {
                        contextDelegate.destroy();
                    }
                }
                finally {
                    contextDelegate.unlock();
                    // Cleared only after unlock, because unlock still needs the reference. From
                    // here on the guarded methods throw.
                    contextDelegate = null;
                }
            }
        }
    }

    /**
     * Guard used by every public override except destroy: it throws CustodianException with
     * INVALID_STATE once the delegate is null.
     */
    private void ensureNotDestroyed () {
        if (contextDelegate == null) {
            throw new CustodianException("Instance has been destroyed", CustodianError.INVALID_STATE);
        }
    }

    @Override
    public void configureView (final SurfaceView view) {
        // A null view returns before the destroyed check, so configureView(null) never throws. A
        // non-null view is passed to the delegate.
        if (view != null) {
            ensureNotDestroyed();

            contextDelegate.configureView(view);
        }
    }

    @Override
    public VO_OSMP_RETURN_CODE setView (final View view) {
        new StringBuilder("Setting view: ").append(view);

        ensureNotDestroyed();

        // Hands this player and the view to the delegate and returns its code unchanged. No lock
        // is taken here.
        VO_OSMP_RETURN_CODE r = contextDelegate.setView(this, view);
        new StringBuilder("View set: ").append(r);

        return r;
    }
}
