/*
 * Wraps the streaming downloader so each download lifecycle call also drives a
 * CustodianContextDelegate that supplies DRM. open, start, close, deleteContent and destroy take
 * the delegate's lock. They run the DRM step and the base-class step in a fixed order and then
 * release the lock. The rights, entitlement and notification calls forward straight to the
 * delegate. The constructor registers this object with the delegate. destroy then nulls the
 * delegate field, and that field is the destroyed flag: afterwards deleteContent and destroy fall
 * through to the base class, and the other overrides throw CustodianException from
 * ensureNotDestroyed.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal;

import com.obmelia.drm.agent.downloadable.custodian.android.ContentInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianDownloadManager;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AcquireRightsAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AcquireRightsAsyncCallback.AcquireRightsAsyncResult;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.DeleteRightsAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.DeleteRightsAsyncCallback.DeleteRightsAsyncResult;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementOptions;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.notifications.NotificationDelegate;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.VOOSMPStreamingDownloader.VOOSMPStreamingDownloaderOpenParam;
import com.telvinex.VOOSMPStreamingDownloaderImpl.VOOSMPStreamingDownloaderImpl;

import java.util.List;
import java.util.concurrent.Future;

public class CustodianDownloadManagerImpl extends VOOSMPStreamingDownloaderImpl implements CustodianDownloadManager {
    /**
     * Null only after destroy. ensureNotDestroyed, deleteContent and destroy test it to tell a
     * live instance from a destroyed one.
     */
    CustodianContextDelegate contextDelegate;
    /**
     * Per-thread flag that is true only while the four-argument open runs on that thread. A nested
     * call to the three-argument open from inside the base-class open then goes straight to the
     * base class instead of repeating DRM setup. initialValue makes the flag false on any other
     * thread.
     */
    private ThreadLocal<Boolean> openInProgress = new ThreadLocal<Boolean>() {
        @Override
        protected final Boolean initialValue () {
            return false;
        }
    };

    public CustodianDownloadManagerImpl (final CustodianContextDelegate contextDelegate) {
        this.contextDelegate = contextDelegate;
        // Registers this downloader with the delegate at construction. A null delegate fails here
        // with NullPointerException.
        this.contextDelegate.setCustodianComponent(this);
    }

    @Override
    public VO_OSMP_RETURN_CODE stop () {
        ensureNotDestroyed();

        // Unlike open, start and close, stop neither takes the delegate lock nor touches the DRM
        // context.
        VO_OSMP_RETURN_CODE r = super.stop();
        new StringBuilder("Download stopped: ").append(r);
        return r;
    }

    @Override
    public VO_OSMP_RETURN_CODE close () {
        ensureNotDestroyed();

        contextDelegate.lock();
        try {
            VO_OSMP_RETURN_CODE r;
            try {
                if (contextDelegate != null) {
                    // DRM shutdown runs first. The nested finally blocks still run super.close and
                    // then contextDelegate.close if an earlier step throws. An exception from a
                    // later step replaces an earlier one, and it propagates after the lock is
                    // released.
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
            return r;
        }
        finally {
            contextDelegate.unlock();
        }
    }

    @Override
    public VO_OSMP_RETURN_CODE open (final String sourcePath, final int type, final String param) {
        if (openInProgress.get()) // re-entrant call made while our own open(...) is running
        {
            return super.open(sourcePath, type, param);
        }

        // Normal entry point: it passes a new open param so the four-argument open can attach the
        // license manager to it.
        return open(sourcePath, type, param, new VOOSMPStreamingDownloaderOpenParam());
    }

    @Override
    public VO_OSMP_RETURN_CODE open (final String sourcePath,
            final int type,
            final String param,
            final VOOSMPStreamingDownloaderOpenParam openParam) {
        ensureNotDestroyed();

        contextDelegate.lock();
        try {
            // Set after the lock is taken and cleared in the finally below, so the flag covers
            // exactly the span in which super.open runs.
            openInProgress.set(true);
            super.setDRMLibrary("voDRM_ObmeLia", "voGetObmeLiaDRMAPI");
            try {
                // A CustodianException from DRM open is rethrown unchanged, so super.open never
                // runs. The finally still clears the flag and releases the lock.
                contextDelegate.open();
            }
            catch (final CustodianException exp) {
                new StringBuilder("Error opening DRM: ").append(exp.getMessage());
                throw exp;
            }

            // Downloads always get an adapter over the delegate as license manager and always
            // force persistent sessions. The player, by contrast, forces them only for paths not
            // starting with "http".
            openParam.setDrmLicenseManager(new DrmLicenseManagerAdapter(contextDelegate));
            contextDelegate.setForcePersistentSessions(true);

            VO_OSMP_RETURN_CODE r = super.open(sourcePath, type, param, openParam);
            new StringBuilder("Content opened for download: ").append(r);
            return r;
        }
        finally {
            try {
                openInProgress.set(false);
            }
            finally {
                contextDelegate.unlock();
            }
        }
    }

    @Override
    public VO_OSMP_RETURN_CODE start () {
        ensureNotDestroyed();

        contextDelegate.lock();
        try {
            try {
                // DRM start runs before the base download start. If it throws CustodianException,
                // the download is not started and the exception reaches the caller once the lock
                // is released.
                contextDelegate.start();
            }
            catch (final CustodianException exp) {
                new StringBuilder("Error starting DRM: ").append(exp.getMessage());
                throw exp;
            }

            VO_OSMP_RETURN_CODE r = super.start();
            new StringBuilder("Content download started: ").append(r);
            return r;
        }
        finally {
            contextDelegate.unlock();
        }
    }

    @Override
    public void addEntitlementHandoffDelegate (final EntitlementHandoffDelegate delegate) {
        ensureNotDestroyed();

        contextDelegate.addEntitlementHandoffDelegate(delegate);
    }

    @Override
    public List<DRMTechnology> setDRMTechnologyPreference (final List<DRMTechnology> technologies) {
        ensureNotDestroyed();

        return contextDelegate.setDRMTechnologies(technologies);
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
    public Future<DeleteRightsAsyncResult> deleteRightsAsync (final DeleteRightsAsyncCallback callback) {
        ensureNotDestroyed();

        return contextDelegate.deleteRightsAsync(callback);
    }

    @Override
    public Future<AcquireRightsAsyncResult> acquireRightsAsync (final AcquireRightsAsyncCallback callback) {
        ensureNotDestroyed();

        return contextDelegate.acquireRightsAsync(callback);
    }

    @Override
    public ContentInfo getContentInfo () {
        ensureNotDestroyed();

        return contextDelegate.getContentInfo();
    }

    /**
     * Callable even after destroy, so it does not call ensureNotDestroyed; after destroy the null
     * delegate is skipped and the content is deleted directly.
     */
    @Override
    public VO_OSMP_RETURN_CODE deleteContent (final String path) {
        if (contextDelegate == null) {
            return super.deleteContent(path);
        }

        contextDelegate.lock();
        try {
            // Polls every 100 ms, holding the lock, until the delegate reports no pending async
            // operation, and only then deletes. An InterruptedException is caught and the loop
            // keeps polling.
            while (contextDelegate.hasPendingAsyncOperation()) {
                try {
                    Thread.sleep(100);
                }
                catch (final InterruptedException e) {}
            }

            return super.deleteContent(path);
        }
        finally {
            contextDelegate.unlock();
        }
    }

    @Override
    public VO_OSMP_RETURN_CODE destroy () {
        // A repeat destroy, or any destroy after the delegate is gone, only calls the base
        // destroy.
        if (contextDelegate == null) {
            return super.destroy();
        }

        contextDelegate.lock();
        try {
            try {
                // The base destroy's result is returned, and the delegate is destroyed in the
                // finally whether or not the base destroy succeeded.
                return super.destroy();
            }
            finally {
                contextDelegate.destroy();
            }
        }
        finally {
            contextDelegate.unlock();
            // Cleared only after unlock, because unlock still needs the reference. From here on
            // the instance counts as destroyed.
            contextDelegate = null;
        }
    }

    /**
     * Guard at the top of most public methods: it throws CustodianException with INVALID_STATE
     * once destroy has nulled the delegate.
     */
    private void ensureNotDestroyed () {
        if (contextDelegate == null) {
            throw new CustodianException("Instance has been destroyed", CustodianError.INVALID_STATE);
        }
    }
}
