// Stand-in for the DRM agent's native library (libcustodian-player-android), its context natives: a Robolectric shadow.
package com.obmelia.drm.agent.downloadable.custodian.android.internal;

import android.util.Log;
import android.view.View;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;
import com.obmelia.drm.agent.downloadable.custodian.android.RightsStatus;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementOptions;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.EntitlementRequestType;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeContentInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeDeviceIntegrityCheckDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeEntitlementHandoffRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeEntitlementHandoffResponse;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeNotification;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeNotificationDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.SystemInfo;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerJavaImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Its one software DRM is Widevine. Initialising runs the Java side's device integrity check
 * (NativeDeviceIntegrityCheckDelegate) and logs its report (tag "Custodian"). A context keeps the
 * delegates and options it is given and sets its player's view on the player's engine. When the
 * player opens a media with the context (the OSMP stand-in's open), and when rights are acquired,
 * it hands an entitlement request for the media (its URL is the request's data, the options'
 * Widevine server URL its URL) to the handoff delegate, keeps the licence that comes back in its
 * licence store and notifies the rights acquisition with the result. It reads no licence: content
 * info is NO_RIGHTS without one and UNKNOWN with one. Deleting rights drops the media's licence;
 * a reset empties the store (ShadowStaticCustodianContextDelegate). Other natives answer defaults.
 */
@Implements(CustodianContextDelegate.class)
public class ShadowCustodianContextDelegate {

    private static final String TAG = "Custodian";

    /** A native context. */
    private static final class Session {
        NativeEntitlementHandoffDelegate handoff;
        NativeNotificationDelegate notifications;
        EntitlementOptions options;
        String media;
    }

    private static final Map<Long, Session> sessions = new HashMap<Long, Session>();
    /** The licence store: a licence per media. */
    static final Map<String, byte[]> licences = new HashMap<String, byte[]>();
    private static long lastHandle;

    /** A new process: no contexts, an empty licence store. */
    public static synchronized void clear() {
        sessions.clear();
        licences.clear();
    }

    private static synchronized Session session(long handle) {
        return sessions.get(handle);
    }

    @Implementation
    protected static int nInitialize(String dataDir, String nativeLibPath, String components, int[] technology, byte[] rad,
            int[] pkiTypes, byte[][] pkiData, String packageName, boolean enablePrivacyMode, byte[] widevineServiceCertificate,
            NativeDeviceIntegrityCheckDelegate deviceIntegrityCheckDelegate, String instanceUUID) {
        Log.i(TAG, "initialised for " + packageName + ", device integrity {" + deviceIntegrityCheckDelegate.getDeviceIntegrityCheck() + "}");
        return CustodianError.SUCCESS.getErrorCode();
    }

    @Implementation
    protected static boolean nIsDRMTechnologyEnabled(int techOrdinal) {
        return techOrdinal == DRMTechnology.WIDEVINE.ordinal();
    }

    @Implementation
    protected long nOpenContext(int targetSdk, int sdkInt, String nativeLibraryDir, int[] capabilities) {
        synchronized (ShadowCustodianContextDelegate.class) {
            sessions.put(++lastHandle, new Session());
            return lastHandle;
        }
    }

    @Implementation
    protected void nRelease(long contextPointer) {
        synchronized (ShadowCustodianContextDelegate.class) {
            sessions.remove(contextPointer);
        }
    }

    @Implementation
    protected void nSetEntitlementHandoffDelegate(long contextPointer, NativeEntitlementHandoffDelegate delegate) {
        session(contextPointer).handoff = delegate;
    }

    @Implementation
    protected void nSetNotificationDelegate(long contextPointer, NativeNotificationDelegate delegate) {
        session(contextPointer).notifications = delegate;
    }

    @Implementation
    protected void nSetEntitlementOptions(long contextPointer, EntitlementOptions options) {
        session(contextPointer).options = options;
    }

    /** The context the player's engine decrypts with. */
    @Implementation
    protected long nGetCustodianContextPointer(long contextPointer) {
        return contextPointer;
    }

    @Implementation
    protected VO_OSMP_RETURN_CODE nSetView(long contextPointer, CustodianPlayerImpl player, View view)
            throws ReflectiveOperationException {
        Field engine = VOCommonPlayerImpl.class.getDeclaredField("mJavaImpl");
        engine.setAccessible(true);
        return VO_OSMP_RETURN_CODE.valueOf(((VOCommonPlayerJavaImpl) engine.get(player)).setView(view));
    }

    @Implementation
    protected int nAcquireRights(long contextPointer) {
        return acquire(session(contextPointer));
    }

    @Implementation
    protected int nDeleteRights(long contextPointer) {
        synchronized (ShadowCustodianContextDelegate.class) {
            licences.remove(session(contextPointer).media);
        }
        return CustodianError.SUCCESS.getErrorCode();
    }

    @Implementation
    protected NativeContentInfo nGetContentInfo(long contextPointer) {
        Session session = session(contextPointer);
        NativeContentInfo info = new NativeContentInfo();
        synchronized (ShadowCustodianContextDelegate.class) {
            info.initialize((licences.containsKey(session.media) ? RightsStatus.UNKNOWN : RightsStatus.NO_RIGHTS).ordinal(),
                    session.options == null ? null : session.options.getWidevineServerURL());
        }
        return info;
    }

    /** The player's engine opens media with the context; its licence is acquired first. */
    public static int openMedia(long contextPointer, String media) {
        Session session = session(contextPointer);
        if (session == null) {
            return CustodianError.INVALID_STATE.getErrorCode();
        }
        session.media = media;
        return acquire(session);
    }

    private static int acquire(Session session) {
        if (session.media == null) {
            return CustodianError.NOT_FOUND.getErrorCode();
        }
        NativeEntitlementHandoffRequest request = new NativeEntitlementHandoffRequest();
        request.initialize(EntitlementRequestType.WIDEVINE_ACQUIRE_LICENSE.ordinal(), DrmScheme.WIDEVINE.ordinal(),
                session.options == null ? null : session.options.getWidevineServerURL(), session.media.getBytes(StandardCharsets.UTF_8));
        NativeEntitlementHandoffResponse response = new NativeEntitlementHandoffResponse();
        int result = session.handoff.transportEntitlement(request, response);
        if (result == CustodianError.SUCCESS.getErrorCode()) {
            synchronized (ShadowCustodianContextDelegate.class) {
                licences.put(session.media, response.getEntitlementResponseData());
            }
        }
        Log.i(TAG, "rights for " + session.media + ": " + SystemInfo.errorFromCode(result));
        if (session.notifications != null) {
            NativeNotification notification = new NativeNotification();
            notification.initialize(result, NativeNotificationDelegate.NotificationType.RIGHTS_ACQUISITION.ordinal());
            session.notifications.notification(notification);
        }
        return result;
    }
}
