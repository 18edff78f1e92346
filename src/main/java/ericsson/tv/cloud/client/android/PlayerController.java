/*
 * Abstract base for a media player controller. It keeps the account, tenant and user ids, a
 * four-entry DRM value store and audio track flags. It declares the callbacks a concrete player
 * must implement for playback state, position, duration, preparation, errors, downloads, shell
 * events, the video surface and home-network checks. GetDRM and SetDRM share the four private DRM
 * fields, addressed only through the DRM_ key constants.
 */
package ericsson.tv.cloud.client.android;

import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public abstract class PlayerController {
	// Error types
	public final static String ERROR_EVENT_DATA = "errorEventData";
	
	// DRM Keys
	public static final String DRM_ACCESS_TOKEN = "ACCESS_TOKEN";
	public static final String DRM_LA_URL_OVERRIDE_URL_VOD = "LA_URL_OVERRIDE_URL_VOD";
	public static final String DRM_LA_URL_OVERRIDE_URL_LIVE = "LA_URL_OVERRIDE_URL_LIVE";
	public static final String DRM_KEY_SEED = "KEY_SEED";
	
	// Assets
	protected String accountId;
	protected String tenantId;
	protected String userId;
	
	// DRM values
	private String DrmAccessToken;
	private String DrmLicenseUrlOverrideVod;
	private String DrmLicenseUrlOverrideLive;
	private String DrmKeySeed = null;
	
	private static final String TAG = "PlayerController";

	// Playback state of the application
	public enum PlaybackAppState {
		Closed(0),
		Buffering(2),
		Playing(3),
		Paused(4),
		Stopped(5),
		Error(9);
		/**
		 * Numeric code returned by value(); it differs from ordinal(), so Paused has code 4 but
		 * ordinal 3.
		 */
		private int value;
		
		private PlaybackAppState(int value) {
			this.value = value;
		}
		
		int value() {
			return value;
		}
	};

	abstract void pushPlayStateName(String inputValue);

	protected abstract void onPlaybackDurationChanged(double currentTimeInSeconds);
	
	protected abstract void onPlaybackPositionChanged(double currentTimeInSeconds);

	public abstract RelativeLayout getVideoFrame();
	
	protected abstract void onPlaybackStateChanged(PlaybackAppState newState);
	
	public abstract void onAMCDone();
	
	abstract protected void onPrepared(StreamPlayer mediaPlayer);
	
	boolean isAudioTrackAvailable = false; /*!< Audio track is available for playback */
    
	boolean forceAudioTrackNotify = false; /*!< Notify JavaScript that a track is available */
    
	Object audioTrackLock = new Object(); /*!< Audio track synchronization object */
    
    /**
     * Compares drmKey with each DRM_ constant in turn and returns the matching field. An unknown
     * key, or a known key never set, yields null, and a null drmKey throws NullPointerException
     * from equals.
     */
    public String GetDRM(String drmKey) {
    	return (drmKey.equals(DRM_ACCESS_TOKEN)) ? DrmAccessToken :
    		(drmKey.equals(DRM_LA_URL_OVERRIDE_URL_VOD)) ? DrmLicenseUrlOverrideVod :
    		(drmKey.equals(DRM_LA_URL_OVERRIDE_URL_LIVE)) ? DrmLicenseUrlOverrideLive :
    		(drmKey.equals(DRM_KEY_SEED)) ? DrmKeySeed : null;
    	
    }
    
    /**
     * Stores drmValue under one of the four DRM_ keys and returns true, even when drmValue is
     * null, which clears the entry. Any other key is logged and returns false. For the access
     * token, only the fact of an update is logged, not its value.
     */
    public boolean SetDRM(String drmKey, String drmValue) {
    	if (drmKey.equals(DRM_ACCESS_TOKEN)) {
    		Log.v(TAG, "access-token updated");
    		
    		DrmAccessToken = drmValue; 	
    	}
    	else if (drmKey.equals(DRM_LA_URL_OVERRIDE_URL_VOD))
    		DrmLicenseUrlOverrideVod = drmValue;
    	else if (drmKey.equals(DRM_LA_URL_OVERRIDE_URL_LIVE))
    		DrmLicenseUrlOverrideLive = drmValue;
    	else if (drmKey.equals(DRM_KEY_SEED))
    		DrmKeySeed = drmValue;
    	else {
    		Log.v(TAG, "Error while setting DRM key: " + drmKey);
    		
    		return false;
    	}
    	
    	return true;
	}

	/**
	 * Returns whether the id changed: null to "a" gives true, "a" to "a" gives false, "a" to null
	 * gives true, and null to null gives false.
	 */
	public boolean setAccountId(String accountId) {
		String oldAccountId = this.accountId; 
		this.accountId = accountId;
		
		return (oldAccountId == null) ? this.accountId != null : !oldAccountId.equals(this.accountId);
	}

	public String accountId() {
		return accountId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String tenantId() {
		return tenantId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String userId() {
		return userId;
	}

	/**
	 * Always throws an unchecked RuntimeException carrying errorText, so it never returns
	 * normally.
	 */
	public void throwError(String errorText) {
		throw new RuntimeException(errorText);
	}

	public abstract void onDownloadStateChanged(int streamStatus);

	public abstract void updateDownloadedMediaFileSize(long size);

	public abstract void updateDownloadProgress(int index, int progress);

	public abstract boolean isFallBackConfigured();

	protected abstract void onShellEvent(JSONObject eventDetail, String str);

	/**
	 * The four-argument overload also carries an errorType string alongside the what and extra
	 * codes.
	 */
	public abstract boolean onError(StreamPlayer mediaPlayer, int what, int extra, String errorType);
	public abstract boolean onError(StreamPlayer mediaPlayer, int what, int extra);

	protected abstract boolean onInfoEvent(String infoType);

	protected abstract void onErrorMessage(String errorMessage);
	protected abstract void onError(String errorMessage);
	protected abstract void onError(String errorType, String errorMessage);

	protected abstract void onPlaybackErrorMessage(String errorMessage);
	protected abstract void onPlaybackErrorMessage(String errorType, String errorMessage);

	public abstract void setSurfaceHolder(SurfaceHolder holder);

	public abstract boolean isNetworkInHomeDetectionCapable ();

	/**
	 * Sets home network condition to check
	 * @param inHome
	 */
	public abstract void triggerAtHomeCheck(Boolean inHome);

}
