/*
 * Handles rights requests from the native layer for MediaDRM-backed PlayReady and Widevine. Each
 * public operation first checks the technology against the capability map, then gets a
 * per-technology session manager, and returns a CustodianError code as an int instead of throwing
 * (getContentInfo is the exception). Session managers are shared state:
 * getOrCreateDRMSessionManager builds them on first use, or the package-private setters inject
 * them, and release closes whichever exist. Key-loading outcomes are also reported later by
 * posting to the session listener on the event handler.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obmelia.drm.agent.downloadable.custodian.android.ContentInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;
import com.obmelia.drm.agent.downloadable.custodian.android.RightsStatus;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementOptions;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.license.RequestHandler;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.license.SessionManager;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.license.MediaDrmSessionManager;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.license.LicenceDatabase;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.Checks;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.DRMCapabilities;

import java.util.Map;

/**
 * Used by JNI interface to provide rights acquisition and deletion functionality for MediaDRM
 */
public class NativeMediaDRMSessionDelegate {
		
		private static final String TAG = "NativeMediaDRMSessionDelegate";
		
		/**
		 * acquireRightsForKey reports to this listener only through _eventHandler, never directly
		 * on the calling thread.
		 */
		private final MediaDrmSessionManager.SessionListener _eventListener;
		private final Handler _eventHandler;
		private final Looper _looper;
		private final RequestHandler _drmCallback;
		/**
		 * The keys of this map decide which technologies isSupported accepts; the values are not
		 * read in this class.
		 */
		private final Map<DRMTechnology, DRMCapabilities> _drmCapabilities;
		private final EntitlementOptions _entitlementOptions;
		private final Context _applicationContext;
		
		/** Session managers, created lazily per DRM technology */
		private SessionManager _playReadtDRMSessionManager;		
		private SessionManager _widevineDRMSessionManager;
		
		/**
		 * Read only when the Widevine manager is first created, so setting it after that manager
		 * exists has no effect on it.
		 */
		private boolean _usePersistentSessions;

		public NativeMediaDRMSessionDelegate(MediaDrmSessionManager.SessionListener eventListener, Handler eventHandler, Looper looper, RequestHandler drmCallback, Map<DRMTechnology, DRMCapabilities> drmCapabilities, EntitlementOptions entitlementOptions, Context applicationContext) {
			_eventListener = eventListener;
			_eventHandler = eventHandler;
			_looper = looper;
			_drmCallback = drmCallback;
			_drmCapabilities = drmCapabilities;
			_entitlementOptions = entitlementOptions;
			_applicationContext = applicationContext;
		}

		/**
		 * A manager injected here stops getOrCreateDRMSessionManager from building its own
		 * PlayReady manager; passing null lets the next call create one lazily.
		 */
		void setPlayReadtDRMSessionManager(SessionManager playReadtDRMSessionManager) {
			_playReadtDRMSessionManager = playReadtDRMSessionManager;
		}

		void setWidevineDRMSessionManager(SessionManager widevineDRMSessionManager) {
			_widevineDRMSessionManager = widevineDRMSessionManager;
		}
				
		/**
		 * @param usePersistentSessions True if Widevine should use persistent  session, false otherwise
		 */
		public void setUsePersistentSessions(boolean usePersistentSessions) {
			_usePersistentSessions = usePersistentSessions;
		}

		
		public void ensureProvisioning(DRMTechnology drmTechnology) {
			// Do nothing
		}
		
		/**
		 * Retrieves the MediaDRM session id for the requested DRM technology
		 * @param request
		 * @param response
		 * @return The error code of the operation
		 */
		public int retrieveMediaDRMSession(NativeMediaDRMRetrieveSessionRequest request, NativeMediaDRMRetrieveSessionResponse response) {
			// An unsupported technology yields INVALID_STATE without touching the response. Any
			// exception from creating the manager or reading its session id leaves
			// _mediaDRMSessionId unset and yields GENERAL_DRM_ERROR.
			CustodianError error = CustodianError.SUCCESS;
			
			if (!isSupported(request.getDRMTechnology())) {
				error = CustodianError.INVALID_STATE;					
				
			} else {
				try {
					response._mediaDRMSessionId = getOrCreateDRMSessionManager(request.getDRMTechnology()).getSessionId();		
				
				} catch (Exception e) {
					error = CustodianError.GENERAL_DRM_ERROR;
				}
			}
			
			return error.getErrorCode();
		}		

		/**
		 * Returns the cached manager for the technology, building it on the first call. PlayReady
		 * managers get no licence database; Widevine managers get a LicenceDatabase only if
		 * persistent sessions were enabled beforehand. Any other technology throws
		 * CustodianException with INVALID_ARGUMENT, but public callers reach this only after
		 * isSupported, which admits just the two native technologies.
		 */
		private SessionManager getOrCreateDRMSessionManager(DRMTechnology drmTechnology) {
			
			SessionManager result = null;
			switch (drmTechnology) {
				case PLAYREADY_NATIVE:
					if (_playReadtDRMSessionManager == null) {
						_playReadtDRMSessionManager = new MediaDrmSessionManager(DRMCapabilities.playReadyUuid, null, _drmCallback);
					}
					result = _playReadtDRMSessionManager;
					break;
					
				case WIDEVINE_NATIVE:					
					if (_widevineDRMSessionManager == null) {
						// With the flag off, null is passed, which matches the PlayReady
						// construction.
						final LicenceDatabase database = (_usePersistentSessions) ? new LicenceDatabase(_applicationContext) : null;
						_widevineDRMSessionManager = new MediaDrmSessionManager(DRMCapabilities.widevineUuid, database, _drmCallback);
					}
					result = _widevineDRMSessionManager;
					break;
					
				default:
					throw new CustodianException("Unsupported DRM technology: " + drmTechnology, CustodianError.INVALID_ARGUMENT);
			}
			
			Checks.checkState(result != null);
			return result;
		}

		/**
		 * Any Exception while acquiring rights is translated to a failure
		 */
		public int acquireRightsForKey(NativeMediaDRMKey key, NativeMediaDRMAcquireRightsResponse response) {
			// An unsupported technology returns INVALID_STATE at once, and no listener event is
			// posted.
			if (!isSupported(key.getDRMTechnology())) {
				return CustodianError.INVALID_STATE.getErrorCode();
			}

			CustodianError custodianError = CustodianError.SUCCESS;
			try {
				
				// Any exception from creating the manager, adding the key or acquiring the licence
				// becomes NO_RIGHTS and is forwarded to the listener's error callback. Success
				// posts onDrmKeysLoaded instead. The return value does not wait for either posted
				// callback to run.
				final SessionManager sessionManager = getOrCreateDRMSessionManager(key.getDRMTechnology());
				
				// Add the key in any case
				sessionManager.addKey(key.getKeyMaterial());
				
				// Only acquire a license if the session manager does not already hold the key
				if (!sessionManager.hasKey(key.getKeyMaterial())) {				
					sessionManager.acquireLicense(key.getKeyMaterial());
				}
				
				custodianError = CustodianError.SUCCESS;
				_eventHandler.post(_eventListener::onDrmKeysLoaded);

			} catch (Exception e) {
				custodianError = CustodianError.NO_RIGHTS;
				_eventHandler.post(() -> _eventListener.onDrmSessionManagerError(e));
			}
			
			return custodianError.getErrorCode();
		}

		/**
		 * Any Exception is translated to a failure error code
		 */
		public int deleteRightsForKey(final NativeMediaDRMKey key) {
			// Calls the manager's renewLicense with the key material. A CustodianException thrown
			// there passes its own error code through, and any other failure becomes
			// GENERAL_DRM_ERROR.
			CustodianError custodianError = CustodianError.SUCCESS;
			
			if	(!isSupported(key.getDRMTechnology())) {
				custodianError = CustodianError.INVALID_STATE;
				
			} else {
				
				try {
					final SessionManager sessionManager = getOrCreateDRMSessionManager(key.getDRMTechnology());
					// The inner catch keeps a specific CustodianError from renewLicense. The outer
					// catch turns failures from getOrCreateDRMSessionManager, including its
					// CustodianException, and non-Custodian exceptions into GENERAL_DRM_ERROR.
					try {
						sessionManager.renewLicense(key.getKeyMaterial());
						
						
					} catch (CustodianException ce) {
						custodianError = ce.getCustodianError();
					}
					
				} catch (Exception e) {
					custodianError = CustodianError.GENERAL_DRM_ERROR;
				}
				
			}			
			return custodianError.getErrorCode();
		}
		
		public void setEntitlementOptions(EntitlementOptions entitlementOptions) {
			// Do nothing
		}
				
		
		/**
		 * Get some info about the specified key's validity
		 */
		public int getContentInfo(NativeMediaDRMKey key, NativeContentInfo nativeContentInfo) {
			// Both the result and the out-parameter's status start at NO_RIGHTS before the support
			// check, so even an INVALID_STATE return leaves _rightsStatus at NO_RIGHTS' ordinal.
			CustodianError custodianError = CustodianError.NO_RIGHTS;
			
			nativeContentInfo._rightsStatus = RightsStatus.NO_RIGHTS.ordinal();
			
			if (!isSupported(key.getDRMTechnology())) {
				return CustodianError.INVALID_STATE.getErrorCode();
			}	
			
			// Unlike the other operations, this method does not catch exceptions from the manager,
			// so they propagate to the caller.
			final SessionManager sessionManager = getOrCreateDRMSessionManager(key.getDRMTechnology());		
			// The key is registered with the manager before its content info is queried.
			sessionManager.addKey(key.getKeyMaterial());

			
			final ContentInfo contentInfo = sessionManager.getContentInfo(key.getKeyMaterial());
						
			// Any status other than VALID keeps the NO_RIGHTS defaults and leaves _rightsEndTime
			// unwritten.
			boolean contentAvailable = contentInfo.mRightsStatus == RightsStatus.VALID;
			
			// Content is valid: report the rights status and end time
			if (contentAvailable) {
				custodianError = CustodianError.SUCCESS;
				
				nativeContentInfo._rightsStatus = RightsStatus.VALID.ordinal();
				// A missing end time is reported as 0; otherwise the end time's getTime() value is
				// passed through.
				nativeContentInfo._rightsEndTime = (contentInfo.mRightsEndTime == null) ? 0 : contentInfo.mRightsEndTime.getTime();
			
			}
			
			return custodianError.getErrorCode();
		}				
		
		/**
		 * Only PLAYREADY_NATIVE and WIDEVINE_NATIVE can pass, and only if they are in the
		 * capability map; every other value falls through to false.
		 */
		private boolean isSupported(DRMTechnology drmTechnology) {
			boolean result = false;
			switch (drmTechnology) {
				case PLAYREADY_NATIVE:
				case WIDEVINE_NATIVE:
					result = _drmCapabilities.containsKey(drmTechnology);
					break;
			}
			return result;
		}

		/**
		 * A manager can still be null if its technology was never used and none was injected,
		 * hence the null checks.
		 */
		public void release() {
			if (_playReadtDRMSessionManager != null) {
				_playReadtDRMSessionManager.close();
			}
			
			if (_widevineDRMSessionManager != null) {
				_widevineDRMSessionManager.close();
			}			
		}

}
