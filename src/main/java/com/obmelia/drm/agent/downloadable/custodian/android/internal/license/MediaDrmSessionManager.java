/*
 * Manages MediaDrm sessions for one DRM scheme, with one session per key id, stored under the
 * SHA-1 hex of the key id bytes. The first call that needs it opens a master session, which also
 * handles device provisioning, starts an event thread and registers listeners. acquireLicense
 * checks hasKey first, then tries to restore a key set stored through the LicenseListener, and
 * otherwise sends a key request through the RequestHandler and installs the response. Key-expired
 * events are posted to the event thread, which opens a new session for the key and acquires it
 * again. Offline licenses are requested exactly when a LicenseListener is given.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.license;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.MediaDrm.KeyRequest;
import android.media.MediaDrm.KeyStatus;
import android.media.MediaDrm.OnEventListener;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.obmelia.drm.agent.downloadable.custodian.android.ContentInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.RightsStatus;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.license.LicenseListener.LicenseData;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.DRMCapabilities;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.SystemInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MediaDrmSessionManager implements SessionManager {

    public interface SessionListener {
        void onDrmSessionManagerError(Exception e);

        void onDrmKeysLoaded();
    }
	
    private final UUID				drmUuid;
    private final LicenseListener	licenseListener;
	
    private boolean						persistent;
    private final RequestHandler		requestHandler;
    private final MediaDrm				mediaDrm;
    private EventHandler				eventHandler;
    private HandlerThread				handlerThread;
    private HashMap<String, String>		optionalParams;
	
    private final Map<String, SessionEntry> sessionEntries	= new HashMap<>();
    private byte[]							masterSession;
    private boolean							eventsEnabled	= true;

    public MediaDrmSessionManager(UUID drmUuid, LicenseListener licenseListener, RequestHandler requestHandler) {
        this.drmUuid			= drmUuid;
        this.licenseListener	= licenseListener;
        // A listener is needed to store and load key set ids, so only with one are keys requested
        // as KEY_TYPE_OFFLINE.
        this.persistent			= this.licenseListener != null;
        this.requestHandler		= requestHandler;

        // Any failure here, including the property calls, aborts construction with
        // NOT_IMPLEMENTED, and an unsupported scheme gets its own message.
        try {
            mediaDrm = new MediaDrm(this.drmUuid);

            // Check security level.
            mediaDrm.getPropertyString("securityLevel");

            mediaDrm.setPropertyString("sessionSharing", "enable");

        } catch (UnsupportedSchemeException e) {
            throw new CustodianException("Unsupported DRM scheme: " + drmUuid, CustodianError.NOT_IMPLEMENTED);
        } catch (Exception e) {
            throw new CustodianException("Unable to fully initialize MediaDRM: " + e.getMessage(), CustodianError.NOT_IMPLEMENTED, e);
        }
    }

    /**
     * Ensure a master session exists.
     */
    private void ensureMasterSession() {
        // Only the first call does work. The master session is opened with provisioning allowed,
        // so an unprovisioned device is provisioned here before any per-key session is opened.
        if (masterSession == null) {
            masterSession = openSession(true);

            // Create event handler thread.
            handlerThread = new HandlerThread("INSIDE/NativeDRMSessionManager");
            handlerThread.start();
            // The event handler must exist before the event listener is registered, because
            // EventListener2 posts every event to it.
            eventHandler = new EventHandler(handlerThread.getLooper());

            // Register callbacks.
            mediaDrm.setOnEventListener(new EventListener2());

            // The expiration and key status listener setters exist only from API 23, so older
            // devices get just the event listener.
            if (SystemInfo.sdkInt >= 23) {
                mediaDrm.setOnExpirationUpdateListener(new MediaDrm.OnExpirationUpdateListener() {

                    @Override
                    public void onExpirationUpdate(MediaDrm mediaDrm, byte[] sessionId, long expirationTime) {
                        final String idStr = SystemInfo.toHex(sessionId);
                        final Object[] args = {idStr, expirationTime};
                    }
                }, null);

                mediaDrm.setOnKeyStatusChangeListener(new MediaDrm.OnKeyStatusChangeListener() {

                    @Override
                    public void onKeyStatusChange(MediaDrm mediaDrm, byte[] sessionId, List<KeyStatus> keyStatuses, boolean hasNewUsableKey) {
                        final String idStr = SystemInfo.toHex(sessionId);
                        final String keysStatus = hasNewUsableKey ? "has new usable key" : "no new usable keys";

                        final Object[] args = {idStr, keysStatus};


                        for (MediaDrm.KeyStatus status : keyStatuses) {
                            final String keyId = SystemInfo.toHex(status.getKeyId());
                            final Object statusCode = status.getStatusCode();

                            final Object[] stArgs = {keyId, statusCode};
                        }
                    }
                }, null);
            }
        }
    }

    /**
     * Loops so that a session can be opened again after provisioning. For example, on an
     * unprovisioned device the first openSession throws, the provisioning response is installed,
     * the flag is cleared, and the second pass returns the session. A second
     * NotProvisionedException then throws INVALID_STATE.
     */
    private byte[] openSession(boolean tryProvisioning) {
        while (true) {
            try {
                // Open a session
                byte[] session = mediaDrm.openSession();

                return session;

            } catch (NotProvisionedException e) {
                if (tryProvisioning) {
                    final MediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
                    // The response comes back null when transport fails, and it is passed to
                    // MediaDrm as it is.
                    final byte[] response = requestHandler.requestProvisioning(drmUuid, request);

                    try {
                        mediaDrm.provideProvisionResponse(response);
                        // Provisioning is attempted only once.
                        tryProvisioning = false;
                    } catch (DeniedByServerException ex) {
                        throw new CustodianException("Provisioned denied by server", CustodianError.FEATURE_NOT_ALLOWED);
                    }

                    continue;
                }

                throw new CustodianException("DRM should not require provisioning: " + e.getMessage(), CustodianError.INVALID_STATE, e);
            } catch (ResourceBusyException e) {
                // Too many open sessions is reported as INVALID_STATE and is not retried.
                throw new CustodianException("Too many sessions opened: " + e.getMessage(), CustodianError.INVALID_STATE);
            }
        }
    }
	
    @Override
    public void close() {
        // Every per-key session is closed and the map is cleared before the master session is
        // closed.
        if (!sessionEntries.isEmpty()) {
            for (Map.Entry<String, SessionEntry> entry : sessionEntries.entrySet()) {
                closeSession(entry.getValue().sessionId);
            }
        }

        sessionEntries.clear();

        if (masterSession != null) {
            closeSession(masterSession);
        }
    }
	
    private void closeSession(byte[] sessionId) {
        mediaDrm.closeSession(sessionId);
    }
	
    @Override
    public byte[] getSessionId() {
        // The master session is opened on the first call, and later calls return the same id.
        ensureMasterSession();
        return masterSession;
    }

    @Override
    public void addKey(byte[] keyId) {
        final String id = SystemInfo.sha1Hex(keyId);
        SessionEntry entry = sessionEntries.get(id);

        // An existing entry for the key is kept, so adding the same key twice opens only one
        // session.
        if (entry == null) {
            // A new session needs to be opened for this license.
            entry = createSessionEntry(keyId);
        }
    }
	
    /**
     * Removes the keys from the session before closing it, and does nothing when the key has no
     * entry.
     */
    private void removeEntry(byte[] keyId) {
        final String id = SystemInfo.sha1Hex(keyId);
        SessionEntry entry = sessionEntries.remove(id);

        if (entry != null) {
            mediaDrm.removeKeys(entry.sessionId);
            closeSession(entry.sessionId);
        }
    }
	
    private SessionEntry createSessionEntry(byte[] keyId) {
        // Any old entry is removed first, so the key always ends up in a freshly opened session.
        removeEntry(keyId);
        // Per-key sessions are opened without provisioning, so the master session must exist first
        // to have provisioned the device.
        ensureMasterSession();
		
        byte[] session = openSession(false);

        
        final String id = SystemInfo.sha1Hex(keyId);
        // The key id bytes are stored in the entry's keySetId field, which the expiry handler and
        // renewLicense read back.
        final SessionEntry entry = new SessionEntry(keyId, session);

        sessionEntries.put(id, entry);

        return entry;
    }
	
    private SessionEntry getSessionEntry(byte[] keyId, boolean canCreate) {
        final String id = SystemInfo.sha1Hex(keyId);
        SessionEntry entry = sessionEntries.get(id);

        // Only callers that pass canCreate true open a session, so status queries never create
        // one.
        if (entry == null && canCreate) {
            entry = createSessionEntry(keyId);
        }

        return entry;
    }

    @Override
    public ContentInfo getContentInfo(byte[] keyId) {
        ContentInfo contentInfo = new ContentInfo();
        contentInfo.mRightsStatus = RightsStatus.NO_RIGHTS;

        // A key without a session entry reports NO_RIGHTS.
        SessionEntry entry = getSessionEntry(keyId, false);
        if (entry == null) {
            return contentInfo;
        }
		
        try {
            Map<String, String> queryResults = null;

            // Query key status information (may return null)
            try {
                queryResults = mediaDrm.queryKeyStatus(entry.sessionId);
            } catch (Exception e) {
                // Fall through and attempt a restore.
            }

            // An empty or failed status query is treated as "keys not loaded", and the stored key
            // set, if any, is restored into the session.
            if (queryResults == null || queryResults.isEmpty()) {

                // Attempt to restore keyset
                LicenseData licenseData = loadKeySet(keyId);
                if (licenseData != null) {
                    mediaDrm.restoreKeys(entry.sessionId, licenseData.keySetId);

                    // Perhaps we are restoring keys from a different session?
                    if (!hasKey(keyId)) {
                        createSessionEntry(keyId);
                    }

                    // Query key status again
                    queryResults = mediaDrm.queryKeyStatus(entry.sessionId);
                }
            }
			
            // Update contentInfo
            RightsParser.applyRights(drmUuid, queryResults, contentInfo);

        } catch (Exception e) {
            // The content info is returned as far as it was filled.
        }

        return contentInfo;
    }
	
    @Override
    public boolean hasKey(byte[] keyId) {
        SessionEntry entry = getSessionEntry(keyId, false);
        if (entry == null) {
            return false;
        }
		
        try {
            Map<String, String> queryResults = null;

            // Query key status information (may return null)
            try {
                queryResults = mediaDrm.queryKeyStatus(entry.sessionId);
            } catch (Exception e) {
                // Fall through and attempt a restore.
            }

            // Uses the same restore path as getContentInfo: keys are restored from the stored key
            // set only when the query gives nothing.
            if (queryResults == null || queryResults.isEmpty()) {
                // Attempt to restore keyset
                LicenseData licenseData = loadKeySet(keyId);
                if (licenseData != null) {
                    mediaDrm.restoreKeys(entry.sessionId, licenseData.keySetId);
					
                    // Perhaps we are restoring keys from a different session?
                    if (!hasKey(keyId)) {
                        createSessionEntry(keyId);
                    }

                    // Query key status again
                    queryResults = mediaDrm.queryKeyStatus(entry.sessionId);
                }
            }
			
            // The answer comes from RightsParser, and any exception counts as no valid key.
            return RightsParser.isRightsValid(drmUuid, queryResults);
			
        } catch (Exception e) {
            // Treated as having no valid key.
        }

        return false;
    }
	
    @Override
    public void acquireLicense(byte[] keyId) {
        // We already have acquired this license.
        if (hasKey(keyId)) {
            return;
        }
		
        boolean acquireNewLicense = true;
        // Opens a session for the key when it has none.
        SessionEntry entry = getSessionEntry(keyId, true);

        // Attempt to restore keyset.
        LicenseData licenseData = loadKeySet(keyId);
        // This path runs only when a stored key set exists, which needs a LicenseListener.
        if (licenseData != null) {
            final String sessionId = SystemInfo.toHex(licenseData.keySetId);
            final String keysetId = SystemInfo.toHex(entry.sessionId);
			
            // Attempt to restore keys...
            mediaDrm.restoreKeys(entry.sessionId, licenseData.keySetId);
			
            // ...perhaps we restored keys from a different session?
            if (hasKey(keyId)) {
                // Keys already restored, nothing to do
                acquireNewLicense = false;
            } else {
                // Restored keys not matching the one we are looking for
                // Let's attempt renewal
                renewLicense(keyId);
				
                // Create a new session
                entry = createSessionEntry(keyId);
            }
        }

        if (acquireNewLicense) {
            final String callType = persistent ? "persistent" : "non-persistent";

            // With a native scheme only the PSSH payload is passed:
            // its size is stored big-endian at bytes 28-31, the data starts at byte 32.
            final byte[] initData;
            // Worked example: if bytes 28 to 31 are 00 00 01 02, the size is 258, the box must be
            // at least 290 bytes long, and initData is bytes 32 to 289. A first byte of 0x80 or
            // more makes the int negative, and that is rejected.
            if (DRMCapabilities.isNativeSchemeSupported(drmUuid)) {
                if (keyId == null || keyId.length < 32) {
                    throw new CustodianException("Invalid PSSH box: too short", CustodianError.GENERAL_DRM_ERROR);
                }

                final int size = ((0xFF & keyId[28]) << 24) + ((0xFF & keyId[29]) << 16) + ((0xFF & keyId[30]) << 8) + ((0xFF & keyId[31]));

                if (size < 0 || size > keyId.length - 32) {
                    throw new CustodianException("Invalid PSSH data size: " + size, CustodianError.GENERAL_DRM_ERROR);
                }

                initData = Arrays.copyOfRange(keyId, 32, size + 32);

            } else {
                // Otherwise the whole PSSH box is passed.
                initData = keyId;
            }
			
            // Create new key request
            try {
                // While inUse is set, the expiry handler leaves this session alone, so it is not
                // replaced during the request.
                entry.inUse = true;
				
                try {
                    // The key type follows the persistence flag, so offline licenses are requested
                    // exactly when a LicenseListener exists.
                    final KeyRequest keyRequest = mediaDrm.getKeyRequest(entry.sessionId, initData, "video/mp4", persistent ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING, optionalParams);
                    final byte[] keyRequestResponse = sendKeyRequest(keyRequest);

                    final byte[] keySetId = mediaDrm.provideKeyResponse(entry.sessionId, keyRequestResponse);

                    // Keys should be loaded, notify based on persistence information
                    if (keySetId != null && keySetId.length > 0 && licenseListener != null) {
                        licenseListener.onLicenseAcquired(keyId, keySetId);
                    }

                } catch (DeniedByServerException e) {

                    throw new CustodianException("Server denied our license request: " + e.getMessage(), CustodianError.GENERAL_DRM_ERROR, e);
                } catch (IllegalStateException e) {
                    throw new CustodianException("Unable to install license response: " + e.getMessage(), CustodianError.GENERAL_DRM_ERROR, e);
                } finally {
                    entry.inUse = false;
                }
            } catch (CustodianException e) {

                throw e;

            } catch (Exception e) {

                throw new CustodianException("Error while providing key response: " + e.getMessage(), CustodianError.GENERAL_DRM_ERROR, e);
            }
        }
    }
	
    @Override
    public void renewLicense(byte[] keyId) {
        SessionEntry entry;
		
        // Close the entry
        entry = getSessionEntry(keyId, false);
        if (entry != null) {
            removeEntry(entry.keySetId);
        }
		
        LicenseData licenseData = loadKeySet(keyId);
        // With no stored key set the key's session is only removed. Otherwise the stored keys are
        // restored and a KEY_TYPE_RELEASE request is sent for them under their key set id.
        if (licenseData != null) {
            try {
                entry = createSessionEntry(keyId);
				
                mediaDrm.restoreKeys(entry.sessionId, licenseData.keySetId);

                // Mark session in use
                entry.inUse = true;
				
                try {
                    KeyRequest challenge = mediaDrm.getKeyRequest(licenseData.keySetId, null, "video/mp4", MediaDrm.KEY_TYPE_RELEASE, null);
                    byte[] response = sendKeyRequest(challenge);
                    mediaDrm.provideKeyResponse(licenseData.keySetId, response);

                    // Loaded key set id.
                    byte[] keySetId = licenseData.keySetId;
                    if (licenseListener != null) {
                        licenseListener.onLicenseRestored(keySetId);
                    }
                } catch (DeniedByServerException | NotProvisionedException e) {

                } finally {
                    entry.inUse = false;
                }
            } finally {
                // Reset entry
                createSessionEntry(keyId);
            }
        }
    }
	
    private byte[] sendKeyRequest(KeyRequest request) {
        // Returns whatever the request handler returns, including null on a failed transport.
        return requestHandler.requestLicense(drmUuid, request);
    }
	
    private LicenseData loadKeySet(byte[] keyId) {
        // Without a listener nothing is stored, so managers that are not persistent never restore
        // keys.
        if (licenseListener != null) {
            return licenseListener.getKeySetData(keyId);
        }
        return null;
    }
	
    private SessionEntry findEntryBySession(byte[] sessionId) {
        // Byte arrays use identity equals, so sessions are matched by content with a linear scan.
        for (SessionEntry sessionEntry : sessionEntries.values()) {
            if (Arrays.equals(sessionId, sessionEntry.sessionId)) {
                return sessionEntry;
            }
        }
        return null;
    }
	
    private final class EventListener2 implements OnEventListener {

        @Override
        public void onEvent(MediaDrm mediaDrm, byte[] sessionId, int event, int extra, byte[] data) {
            // The MediaDrm event code becomes the message's what, and the session id, extra and
            // data are packed into a map under fixed string keys.
            final Message msg = eventHandler.obtainMessage(event);

            final HashMap<String, Object> object = new HashMap<>();
            object.put("SESSION-ID", sessionId);
            object.put("EXTRA", extra);
            object.put("DATA", data);

            msg.obj = object;
            msg.sendToTarget();
        }
    }

    /* package */final class SessionEntry {

        /**
         * Holds the key id bytes given to createSessionEntry, not a MediaDrm key set id.
         */
        private final byte[]	keySetId;
        private final byte[]	sessionId;
        /**
         * Set only while a key request for this session is in progress.
         */
        private boolean			inUse;

        public SessionEntry(byte[] keySetId, byte[] sessionId) {
            this.keySetId	= keySetId;
            this.sessionId	= sessionId;
        }
    }
	
    private final class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only EVENT_KEY_EXPIRED is acted on, and the other events are dropped.
            switch (msg.what) {
                case MediaDrm.EVENT_PROVISION_REQUIRED:
                    break;

                case MediaDrm.EVENT_KEY_REQUIRED:
                    break;

                case MediaDrm.EVENT_KEY_EXPIRED: {
                    final HashMap<String, Object> object = (HashMap<String, Object>)msg.obj;
                    // eventsEnabled starts true and switches expiry handling on or off.
                    if (eventsEnabled) {
                        byte[] sessionId	= (byte[])object.get("SESSION-ID");
                        byte[] data2	= (byte[])object.get("DATA");

                        final Object[] args = {sessionId == null ? "N/A" : SystemInfo.toHex(sessionId), data2 == null ? "N/A" : SystemInfo.toHex(data2)};

                        SessionEntry entry = findEntryBySession(sessionId);
                        // Expiry of a session with no entry, such as the master session, or of one
                        // that is in use is ignored.
                        if (entry != null && !entry.inUse) {

                            boolean found = false;
							
                            for (Iterator<SessionEntry> iterator = sessionEntries.values().iterator(); iterator.hasNext(); ) {
                                if (Arrays.equals(iterator.next().sessionId, sessionId)) {
                                    found = true;
                                    break;
                                }
                            }
							
                            if (found) {
                                // The key id is read from the entry before createSessionEntry
                                // replaces it. acquireLicense then finds no valid key in the new
                                // session, so it restores the stored key set or requests a new
                                // license.
                                if (findEntryBySession(sessionId) != null) {
                                    // Backup keyId
                                    byte[] keyId = entry.keySetId;
									
                                    // Create new session for further processing
                                    entry = createSessionEntry(keyId);
									
                                    // Acquire new license
                                    acquireLicense(keyId);
                                }
                            }
                        }
                    }
                    break;
                }

                default:

            }
        }
    }


}
