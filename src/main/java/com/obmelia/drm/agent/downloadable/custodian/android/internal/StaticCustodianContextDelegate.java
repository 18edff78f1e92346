package com.obmelia.drm.agent.downloadable.custodian.android.internal;

import android.content.Context;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;
import com.obmelia.drm.agent.downloadable.custodian.android.DeviceIntegrityCheckAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.DeviceIntegrityCheckResult;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementOptions;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.InstallEntitlementAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.PayloadType;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.ProvisioningAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.defaults.DefaultAES128EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.defaults.DefaultPlayReadyEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.defaults.DefaultWidevineEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.Checks;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.DRMCapabilities;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.SystemInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeEntitlementHandoffRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Custodian API entry points that each open a native context, make one native call and close it
 * again, turning native result codes into CustodianException.
 */
public class StaticCustodianContextDelegate extends CustodianContextDelegate {

    private static String TAG = "StaticCustodianContextDelegate";

    public StaticCustodianContextDelegate(Custodian.Initialization initialization) {
        super(initialization);
    }

    /**
     * Erases the internal license store.
     */
    public void resetLicenseStore() {
        try {
            // A native code other than success becomes a CustodianException carrying that error.
            CustodianError ce = SystemInfo.errorFromCode(this.nResetLicenseStore());
            if (ce != CustodianError.SUCCESS) {
                throw new CustodianException("Error while resetting license store: " + ce, ce);
            }
        } catch (CustodianException e) {
            // Rethrown as is so the specific error is not wrapped into GENERAL_DRM_ERROR by the
            // catch below.
            throw e;
        } catch (Exception e) {
            throw new CustodianException("Unhandled exception: " + e.getMessage(),
                    CustodianError.GENERAL_DRM_ERROR, e);
        }
    }

    /**
     * @return 'true' if the system's time is trusted
     */
    public boolean isTimeTrusted() {
        boolean ret = true;
        boolean openedLocally = false;
        // A context already open is used and left open; one opened here is closed again in the
        // finally block.
        if (contextPointer == 0) {
            openContext();
            openedLocally = true;
        }

        // Default handoff delegates for all three technologies are installed before the native
        // query.
        NativeEntitlementHandoffDelegate handoffDelegate = new NativeEntitlementHandoffDelegate(null);
        handoffDelegate.setWidevineEntitlementHandoffDelegate(new DefaultWidevineEntitlementHandoffDelegate());
        handoffDelegate.setPlayReadyEntitlementHandoffDelegate(new DefaultPlayReadyEntitlementHandoffDelegate());
        handoffDelegate.setAes128EntitlementHandoffDelegate(new DefaultAES128EntitlementHandoffDelegate());

        CustodianError customError = CustodianError.SUCCESS;
        try {
            nSetEntitlementHandoffDelegate(contextPointer, handoffDelegate);
            customError = SystemInfo.errorFromCode(nIsTimeTrusted(contextPointer));
        } catch (Exception e) {
            throw new CustodianException("Unhandled exception: " + e.getMessage(),
                    CustodianError.GENERAL_DRM_ERROR, e);
        } finally {
            if (openedLocally) {
                close();
            }
        }

        // UNTRUSTED_TIME is an expected answer meaning false; any other non-success code throws.
        if (customError != CustodianError.SUCCESS && customError != CustodianError.UNTRUSTED_TIME) {
            throw new CustodianException("Error occurred while checking if time is trusted",
                    customError);
        }

        if (customError == CustodianError.UNTRUSTED_TIME) {
            ret = false;
        }

        return ret;
    }


    /**
     * Generates an entitlement request for the given payload.
     * 
     * @param payloadType
     *            Type of payload
     * @param payloadData
     *            Payload data
     * @param options
     *            Entitlement options
     * @return Entitlement request data
     */
    public EntitlementRequest generateEntitlementRequest(PayloadType payloadType,
            byte[] payloadData,
            EntitlementOptions options) {
        Checks.checkArgument(payloadData != null);
        Checks.checkArgument(payloadType != null);

        // Clears any previously set component before the context is opened.
        setCustodianComponent(null); // This method does not load component
        // The context is always closed in the finally block, including when generation fails.
        openContext();
        try {
            if (options != null) {
                setEntitlementOptions(options);
            }
            NativeEntitlementHandoffRequest nehr = new NativeEntitlementHandoffRequest();

            // Generate entitlement request
            CustodianError ce = SystemInfo.errorFromCode(nGenerateEntitlementRequest(contextPointer,
                    payloadType.ordinal(), payloadData, nehr));
            if (ce != CustodianError.SUCCESS) {
                throw new CustodianException("Error while generating entitlement", ce);
            }

            return new EntitlementRequest(nehr.getURL(), nehr.getEntitlementRequestData());
        } finally {
            close();
        }
    }

    /**
     * Installs an entitlement response asynchronously.
     * 
     * @param entitlementResponse
     *            Entitlement response from service
     * @param payloadType
     *            Type of payload
     * @param options
     *            Entitlement options
     * @param delegate
     *            Entitlement handoff delegate
     * @param callback
     *            Callback notified when the install has completed, may be null
     * @return a Future with the install result
     */
    public Future<InstallEntitlementAsyncCallback.InstallEntitlementAsyncResult> installEntitlementResponseAsync(
            final byte[] entitlementResponse,
            final PayloadType payloadType,
            final EntitlementOptions options,
            final EntitlementHandoffDelegate delegate,
            final InstallEntitlementAsyncCallback callback) {

        Checks.checkArgument(delegate != null);
        Checks.checkArgument(entitlementResponse != null);
        Checks.checkArgument(payloadType != null);
        setCustodianComponent(null); // This method does not load component

        // Only PLAYREADY_WEB_INITIATOR is handled; every other type throws NOT_IMPLEMENTED before
        // anything is submitted.
        switch (payloadType) {
            case PLAYREADY_WEB_INITIATOR:
                capabilities = DRMCapabilities.loadCapabilities(
                        Arrays.asList(DRMTechnology.PLAYREADY), capabilityFilter);
                // The context is opened on the calling thread before the task is queued.
                openContext();
                return submit(new Callable<InstallEntitlementAsyncCallback.InstallEntitlementAsyncResult>() {
                    @Override
                    public InstallEntitlementAsyncCallback.InstallEntitlementAsyncResult call() throws Exception {

                        final InstallEntitlementAsyncCallback.InstallEntitlementAsyncResult result = new InstallEntitlementAsyncCallback.InstallEntitlementAsyncResult();
                        
                        // Set to an error state initially
                        result.mCustodianError = CustodianError.GENERAL_DRM_ERROR;

                        CustodianError error = CustodianError.SUCCESS;
                        try {
                            installEntitlementResponse(entitlementResponse, payloadType, options, delegate);
                        } catch (CustodianException e) {
                            error = e.getCustodianError();                            
                        }

                        result.mCustodianError = error;
                        
                        if (callback != null) {
                            // The callback runs through the handler, not on the worker thread, and
                            // the returned Future is filled independently of it.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The callback is delivered through the handler
                                        callback.installEntitlementCompleted(result);
                                    } catch (Throwable t) {
                                        // An exception in the client callback should not affect us
                                    }
                                    
                                }
                            });
                        }
                        
                        return result;
                    }
                });
            // Reached only for types other than PLAYREADY_WEB_INITIATOR, because the case above
            // returns.
            default:
                throw new CustodianException("Unhandled payload type: " + payloadType,
                        CustodianError.NOT_IMPLEMENTED);
        }
    }

    /**
     * @param androidContext
     * @return a set of the technologies available on this platform
     */
    public static List<DRMTechnology> getSupportedDRMTechnologies(Context androidContext) {
        loadLibrary(androidContext);
        List<DRMTechnology> techs = new ArrayList<DRMTechnology>();
        Map<DRMTechnology, DRMCapabilities> availabilityMap = DRMCapabilities.loadCapabilities(
                DRMTechnology.ALL_AVAILABLE_DRM_TECHNOLOGIES, new EnabledTechnologyChecker(null));
        // Returns every technology key in the map.
        techs.addAll(availabilityMap.keySet());
        return techs;
    }

    /**
     * Returns the DRM agent version.
     * 
     * @return the Version
     */
    public static String getVersionString() {
        SystemInfo.VersionInfo versionInfo = SystemInfo.buildVersionInfo();
        // Locale.ROOT keeps the output independent of the device locale, e.g. "3.5.2 [date |
        // build]".
        return String.format(Locale.ROOT, "%s [%s | %s]", versionInfo.apiVersion,
                versionInfo.apiBuildDate,
                versionInfo.apiBuildNumber);
    }

    /**
     * Installs an entitlement response.
     * 
     * @param entitlementResponseData
     *            Entitlement response data
     * @param payloadType
     *            Type of payload
     * @param options
     *            Entitlement options
     * @param delegate
     *            Entitlement handoff delegate, may be null
     */
    public void installEntitlementResponse(
            final byte[] entitlementResponseData,
            final PayloadType payloadType,
            final EntitlementOptions options,
            final EntitlementHandoffDelegate delegate) {

        Checks.checkArgument(entitlementResponseData != null);
        Checks.checkArgument(payloadType != null);
        setCustodianComponent(null); // This method does not load component
        // The same single supported type as the async variant; others throw NOT_IMPLEMENTED.
        switch (payloadType) {
            case PLAYREADY_WEB_INITIATOR:
                capabilities = DRMCapabilities.loadCapabilities(
                        Arrays.asList(DRMTechnology.PLAYREADY), capabilityFilter);
                // Capabilities are loaded before the context is opened, and the context is closed
                // even when installing fails.
                openContext();
                try {
                    if (delegate != null) {
                        addEntitlementHandoffDelegate(delegate);
                    }
                    if (options != null) {
                        setEntitlementOptions(options);
                    }
                    CustodianError ce = SystemInfo.errorFromCode(nInstallEntitlementResponse(contextPointer,
                            payloadType.ordinal(),
                            entitlementResponseData));
                    if (ce != CustodianError.SUCCESS) {
                        throw new CustodianException("Error while installing entitlement: " + ce, ce);
                    }
                } finally {
                    close();
                }
                break;
            default:
                throw new CustodianException("Unhandled payload type: " + payloadType,
                        CustodianError.NOT_IMPLEMENTED);
        }
    }

    /**
     * @param androidContext
     * @param callback
     *            notified with the result of the device integrity check. Use null argument when not interested in the result as a callback.
     * @return a Future with value of type {@link DeviceIntegrityCheckResult}
     */
    public Future<DeviceIntegrityCheckResult> performDeviceIntegrityCheckAsync(final Context androidContext,
            final DeviceIntegrityCheckAsyncCallback callback) {
        return submit(new Callable<DeviceIntegrityCheckResult>() {
            @Override
            public DeviceIntegrityCheckResult call() throws Exception {

                // Runs on the executor behind submit; the callback is called directly on that
                // worker thread, unlike the install callback.
                final DeviceIntegrityCheckResult result = performDeviceIntegrityCheckInternal(androidContext);

                if (callback != null) {
                    try {
                        callback.deviceIntegrityCheckComplete(result);
                    } catch (Throwable e) {
                        // An exception in the client callback should not affect us
                    }
                }
                return result;
            }
        });
    }

    /**
     * Performs a blocking integrity check, wait for at most 30 seconds before timing out
     * 
     * @param androidContext
     * @return the device integrity check result
     */
    public static DeviceIntegrityCheckResult performDeviceIntegrityCheck(final Context androidContext) {
        // Waits for the result for a max time and then fails
        try {
            // Each call creates a new single-thread executor and waits at most 30 seconds; a
            // timeout, an interruption or a failure all become GENERAL_DRM_ERROR.
            return Executors.newSingleThreadExecutor().submit(new Callable<DeviceIntegrityCheckResult>() {
                @Override
                public DeviceIntegrityCheckResult call() throws Exception {
                    DeviceIntegrityCheckResult result = performDeviceIntegrityCheckInternal(androidContext);
                    return result;
                }
            }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new CustodianException("Unhandled exception: " + e.getMessage(),
                    CustodianError.GENERAL_DRM_ERROR, e);
        }
    }

    /**
     * Gets the date on which the RAD provisioning currently in use will expire
     * 
     * @return the expiration date
     */
    public static long getRadExpirationDate() {
        return nGetRadExpirationDate();
    }

    /**
     * Not implemented!
     * 
     * @param callback
     * @return a Future with value of type {@link ProvisioningAsyncCallback}
     */
    public Future<ProvisioningAsyncCallback> ensureDeviceProvisioned(final ProvisioningAsyncCallback callback) {
        // Always throws; no provisioning is attempted.
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * The payload type argument is the PayloadType ordinal.
     */
    protected native int nGenerateEntitlementRequest(long contextPointer, int payloadtype,
            byte[] payloadData, NativeEntitlementHandoffRequest requestBuffer);

    protected native int nResetLicenseStore();

    protected native int nInstallEntitlementResponse(long contextPointer, int payloadtype,
            byte[] entitlemetResponseData);

    protected native int nIsTimeTrusted(long contextPointer);

}
