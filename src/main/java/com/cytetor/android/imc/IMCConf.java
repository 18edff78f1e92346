/*
 * Holds the settings for a native configuration object: the constructors create a native instance
 * from a request URL, owner id and user, and each setter then writes its value both into a Java
 * field and into that instance through a handle. The long handle umcConfInstance is the shared
 * state. Every accessor checks that it is nonzero; on zero it only logs through ImcLog and returns
 * a default, so a failed construction turns each later call into a logged no-op. Getters read
 * values back from native code, while the Java fields serve getCopy and toString.
 */
package com.cytetor.android.imc;

import android.util.Log;

import com.ericsson.MediaFirstUC.core.NativeHelper;

/**
 * The four public constructors chain, each adding settings to the one before, so every setter they
 * call depends on the handle produced by the three-string constructor.
 */
public class IMCConf {

	private static final String TAG = "IMCConf";

	/**
	 * Seed used by the constructor that takes encsd as a String, so that path still sends a
	 * numeric seed of 0 to native code before setEncSeed runs.
	 */
	private static final long DEFAULT_SEED = 0;

	/**
	 * Native handle returned by initUMCConf. 0 means there is no native instance, and every
	 * accessor tests for that before it calls native code.
	 */
	private long umcConfInstance;

	// members
	private String reqUrl;
	/**
	 * These and reqUrl are trimmed copies of the constructor arguments, kept so that getCopy can
	 * build a fresh native instance from the same three values.
	 */
	private String ownerUid;
	private String user;

	/**
	 * Mirrors of the values last sent to native code. A setter updates its field only when the
	 * handle is nonzero, so after a failed construction these keep their Java defaults.
	 */
	private String adReqParam;
	private String mediaId;
	private String appleTvMediaId;
	private String appToken;
	private int bitrate;
	private String cdn;
	private String cdnUrl;
	private String encSd;
	private int maxBw;
	private long maxFileSize;
	private int minBw;
	private String primary;
	private long seed;
	private String tenantId;
	private boolean testMode;
	private String transcodeFormat;
	private boolean fallback;
	private String userToken;
	/**
	 * These three start with Java-side defaults that reach native code only when their setter
	 * runs, for example through getCopy or, for the retry count, the twelve-argument constructors.
	 * The three-string and nine-argument constructors send nothing for them.
	 */
	private boolean isEarlyTuneEnabled = false;
	private int manifestRetryDelayInSec = 0;
	private int httpMaxManifestRetryCount = 3;

	/**
	 * Keeps outside code from creating an instance without the three strings that initUMCConf
	 * needs.
	 */
	private IMCConf() {
	}

	public IMCConf(final String reqUrl, final String ownerUid, final String user) {
		// If any of the three is null, the handle stays 0 and no exception is thrown. Callers must
		// check getUMCConfInstance, or else expect every later call to be a logged no-op.
		if (((reqUrl == null) || (ownerUid == null)) || (user == null)) {
			ImcLog.logError(0, TAG, "arg error inside IMCConf constructor", null);
			return;
		}

		// Values are trimmed once here. getCopy passes the stored copies back into this
		// constructor, so a copy receives the same strings.
		this.reqUrl = reqUrl.trim();
		this.ownerUid = ownerUid.trim();
		this.user = user.trim();

		umcConfInstance = initUMCConf(this.reqUrl, this.ownerUid, this.user);
		return;
	}

	/**
	 * Builds on the three-string constructor, then pushes the CDN URL, CDN profile, seed,
	 * bandwidth limits and file-size limit. Optional strings are trimmed only when they are
	 * non-null, so a null reaches the native setter unchanged.
	 */
	public IMCConf(String reqUrl, String cdnUrl, final String ownerUid,
			final String user, final long seed, String cdnProfile,
			final int maxBandwith, final int minBandwith, final long maxFileSize) {
		this(reqUrl, ownerUid, user);
		if (null != cdnUrl) {
			cdnUrl = cdnUrl.trim();
		}

		this.setCdnUrl(cdnUrl);

		if (cdnProfile != null) {
			cdnProfile = cdnProfile.trim();
		}

		this.setCdnProfile(cdnProfile);
		setSeed(seed);
		setMaxBandwidth(maxBandwith);
		setMinBandwidth(minBandwith);
		setMaxFilesize(maxFileSize);

		return;
	}

	/**
	 * Adds the transcode format, available bitrate and maximum manifest retry count to the
	 * nine-argument form. The retry count replaces the Java-side default of 3.
	 */
	public IMCConf(String reqUrl, final String cdnUrl, final String ownerUid,
			final String user, final long seed, String cdnProfile,
			final int maxBandwith, final int minBandwith, final long maxFileSize,
			final int bitrate, String transcodeFormat, final int maxRetries) {
		this(reqUrl, cdnUrl, ownerUid, user, seed, cdnProfile, maxBandwith, minBandwith, maxFileSize);

		if (transcodeFormat != null) {
			transcodeFormat = transcodeFormat.trim();
		}

		setTranscodeFormat(transcodeFormat);
		setAvailableBitrate(bitrate);
		setMaxManifestRetry(maxRetries);

	}

	/**
	 * Same as the twelve-argument seed form but takes encsd as a String. The seed is fixed at
	 * DEFAULT_SEED, and setEncSeed runs last, after every other setting has been pushed.
	 */
	public IMCConf(String reqUrl, final String cdnUrl, final String ownerUid,
			final String user, final String encsd, String cdnProfile,
			final int maxBandwith, final int minBandwith, final long maxFileSize,
			final int bitrate, String transcodeFormat, final int maxRetries) {
		this(reqUrl, cdnUrl, ownerUid, user, DEFAULT_SEED, cdnProfile, maxBandwith, minBandwith,
				maxFileSize, bitrate, transcodeFormat, maxRetries);
		setEncSeed(encsd);
	}

	/**
	 * Creates a second native instance instead of sharing the handle. It runs the three-string
	 * constructor with the stored request URL, owner id and user, then replays each mirrored field
	 * through its setter. The copy therefore gets the values this object was given, not values
	 * read from native code. Its own handle is released by calling destroy on the copy. If this
	 * object was built with null arguments, the copy also ends up with a zero handle.
	 */
	IMCConf getCopy() {
		IMCConf configCopy = new IMCConf(this.reqUrl, this.ownerUid, this.user);
		configCopy.setAdReqParam(adReqParam);
		configCopy.setMediaId(mediaId);
		configCopy.setAppleTvMediaId(appleTvMediaId);
		configCopy.setAppToken(appToken);
		configCopy.setUserToken(userToken);
		configCopy.setAvailableBitrate(bitrate);
		configCopy.setCdnProfile(cdn);
		configCopy.setCdnUrl(cdnUrl);
		configCopy.setEncSeed(encSd);
		configCopy.setMaxBandwidth(maxBw);
		configCopy.setMaxFilesize(maxFileSize);
		configCopy.setMinBandwidth(minBw);
		configCopy.setPrimary(primary);
		configCopy.setSeed(seed);
		configCopy.setTenantId(tenantId);
		configCopy.setTestMode(testMode);
		configCopy.setTranscodeFormat(transcodeFormat);
		configCopy.setTrickModeFallback(fallback);
		// The three tuning fields are pushed even if they were never set here, so when the
		// original left them at their defaults the copy's native instance receives false, 0 and 3.
		configCopy.setIsEarlyTune(isEarlyTuneEnabled);
		configCopy.setManifestRetryDelayInSec(manifestRetryDelayInSec);
		configCopy.setMaxManifestRetry(httpMaxManifestRetryCount);

		return configCopy;
	}

	/**
	 * Returns the raw native handle. 0 shows that construction stopped on a null argument.
	 */
	public long getUMCConfInstance() {
		return umcConfInstance;
	}

	/**
	 * Reads the request URL from the native instance, not from the reqUrl field, and returns null
	 * when there is no handle.
	 */
	public String getRegUrl() {
		String val = null;

		if (umcConfInstance != 0) {
			val = umcConfRequestURL(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getReqUrl", null);
		}
		return val;
	}

	public String getUserToken() {
		String val = null;

		if (umcConfInstance != 0) {
			val = umcConfGetUserToken(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getUserToken", null);
		}
		return val;
	}

	/**
	 * All setters share one pattern. With a valid handle they store the value in the Java mirror
	 * and then pass the same value to native code. With a zero handle neither step happens and
	 * only an error is logged.
	 */
	public void setUserToken(String usertoken) {
		if (umcConfInstance != 0) {
			userToken = usertoken;
			umcConfSetUserToken(umcConfInstance, userToken);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setUserToken", null);
		}
	}

	public String getOwnerId() {
		String val = null;

		if (umcConfInstance != 0) {
			val = umcConfGetOwnerID(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getOwnerId", null);
		}

		return val;
	}

	public void setCdnProfile(final String cdnProfile) {

		if (umcConfInstance != 0) {
			this.cdn = cdnProfile;
			umcConfSetCdn(this.umcConfInstance, this.cdn);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setCdnProfile", null);
		}

		return;
	}

	public String getCdnProfile() {

		String val = null;

		if (umcConfInstance != 0) {
			val = umcConfGetCdnProfile(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getCdnProfile", null);
		}

		return val;
	}

	public void setMaxBandwidth(final int maxBandwidth) {
		if (umcConfInstance != 0) {
			this.maxBw = maxBandwidth;
			umcConfSetMaxBandwidth(this.umcConfInstance, this.maxBw);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setMaxBandwidth", null);
		}

		return;
	}

	/**
	 * Numeric getters return 0 when there is no native instance, and a caller cannot tell that
	 * apart from a stored 0.
	 */
	public int getMaxBandwidth() {
		int val = 0;
		if (umcConfInstance != 0) {
			val = umcConfGetMaxBandwidth(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getMaxBandwidth", null);
		}

		return val;
	}

	public void setMaxFilesize(final long maxfileSize) {
		if (umcConfInstance != 0) {
			this.maxFileSize = maxfileSize;
			umcConfSetMaxFileSize(this.umcConfInstance, this.maxFileSize);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setMaxFilesize", null);
		}

		return;
	}

	public long getMaxFilesize() {
		long val = 0;

		if (umcConfInstance != 0) {
			val = umcConfGetMaxFileSize(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getMaxFilesize", null);
		}

		return val;
	}

	public void setSeed(final long seed) {
		if (umcConfInstance != 0) {
			this.seed = seed;
			umcConfSetSeed(this.umcConfInstance, this.seed);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setSeed", null);
		}

		return;
	}

	public long getSeed() {
		long val = 0;

		if (umcConfInstance != 0) {
			val = umcConfGetSeed(this.umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getSeed", null);
		}

		return val;
	}

	public void setEncSeed(final String encSd) {
		if (umcConfInstance != 0) {
			this.encSd = encSd;
			umcConfSetEncSeed(this.umcConfInstance, this.encSd);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setEncSeed", null);
		}
		return;
	}

	/**
	 * Unlike the other String getters, this one returns an empty string instead of null when the
	 * handle is 0.
	 */
	public String getEncSeed() {
		String val = "";
		if (umcConfInstance != 0) {
			val = umcConfGetEncSeed(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getEncSeed", null);
		}

		return val;
	}

	public void setMinBandwidth(final int minBandwith) {
		if (umcConfInstance != 0) {
			this.minBw = minBandwith;
			umcConfSetMinBandwith(umcConfInstance, this.minBw);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setMinBandwidth", null);
		}
		return;
	}

	public int getMinBandwidth() {

		int val = 0;
		if (umcConfInstance != 0) {
			val = umcConfGetMinBandwidth(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getMinBandwidth", null);
		}

		return val;
	}

	public void setCdnUrl(final String cdnUrl) {
		if (umcConfInstance != 0) {
			this.cdnUrl = cdnUrl;
			umcConfSetCdnUrl(this.umcConfInstance, this.cdnUrl);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setCdnUrl", null);
		}

		return;
	}

	public String getCdnUrl() {
		String val = null;
		if (umcConfInstance != 0) {
			val = umcConfGetCdnUrl(this.umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getCdnUrl", null);
		}
		return val;
	}

	public void setTranscodeFormat(final String transcodeFormat) {
		if (umcConfInstance != 0) {
			this.transcodeFormat = transcodeFormat;
			umcConfSetTranscodeFormat(umcConfInstance, this.transcodeFormat);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setTranscodeFormat", null);
		}

		return;
	}

	public String getTranscodeFormat() {
		String val = null;

		if (umcConfInstance != 0) {
			val = umcConfGetTranscodeFormat(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getTranscodeFormat", null);
		}
		return val;
	}

	public String getPrimary() {
		String val = null;

		if (umcConfInstance != 0) {
			val = umcConfGetPrimary(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getPrimary", null);
		}

		return val;
	}

	public void setPrimary(final String primary) {
		if (umcConfInstance != 0) {
			this.primary = primary;
			umcConfSetPrimary(umcConfInstance, this.primary);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setPrimary", null);
		}

		return;
	}

	// Tenant ID
	public String getTenantId() {
		String val = null;

		if (umcConfInstance != 0) {
			val = umcConfGetTenantId(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getTenantId", null);
		}
		return val;

	}

	public void setTenantId(final String tid) {

		if (umcConfInstance != 0) {
			this.tenantId = tid;
			umcConfSetTenantId(umcConfInstance, this.tenantId);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setTenantId", null);
		}

		return;
	}

	public String getAdReqParam() {
		String val = null;
		if (umcConfInstance != 0) {
			val = umcConfGetAdReqParam(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getAdReqParam", null);
		}
		return val;
	}

	public void setAdReqParam(String adReqParam) {
		if (umcConfInstance != 0) {
			this.adReqParam = adReqParam;
			umcConfSetAdReqParam(umcConfInstance, this.adReqParam);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setAdReqParam", null);
		}

	}

	/**
	 * Returns the native verification result, or the preset 108 without any native call when the
	 * handle is 0.
	 */
	public int verify() {
		int val = 108;

		if (umcConfInstance != 0) {
			val = umcConfVerify(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in verify", null);
		}
		return val;
	}

	public void setAppToken(String appToken) {
		if (umcConfInstance != 0) {
			this.appToken = appToken;
			umcConfSetAppToken(umcConfInstance, this.appToken);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setAppToken", null);
		}

	}

	public String getAppToken() {
		String val = null;

		if (umcConfInstance != 0) {
			val = umcConfGetAppToken(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getAppToken", null);
		}

		return val;
	}

	public int getAvailableBitrate() {
		int val = 0;

		if (umcConfInstance != 0) {
			val = umcConfGetAvailableBitrate(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getAvailableBitrate", null);
		}

		return val;
	}

	public void setAvailableBitrate(final int bitrate) {
		if (umcConfInstance != 0) {
			this.bitrate = bitrate;
			umcConfSetAvailableBitrate(umcConfInstance, this.bitrate);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setAvailableBitrate", null);
		}

		return;
	}

	/**
	 * Boolean getters return false when the handle is 0.
	 */
	public boolean getTestMode() {
		boolean val = false;
		if (umcConfInstance != 0) {
			val = umcConfGetTestMode(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getTestMode", null);
		}

		return (val);
	}

	public void setTestMode(final boolean test) {
		if (umcConfInstance != 0) {
			this.testMode = test;
			umcConfSetTestMode(umcConfInstance, this.testMode);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setAvailableBitrate", null);
		}

		return;
	}

	public boolean getTrickModeFallback() {
		boolean val = false;

		if (umcConfInstance != 0) {
			val = umcConfGetTrickModeFallback(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getTrickModeFallback", null);
		}

		return val;
	}

	public void setTrickModeFallback(final boolean fallback_mode) {
		if (umcConfInstance != 0) {
			this.fallback = fallback_mode;
			umcConfSetTrickModeFallback(umcConfInstance, this.fallback);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setAvailableBitrate", null);
		}

		return;
	}

	public void setMediaId(final String mediaId) {

		if (umcConfInstance != 0) {
			this.mediaId = mediaId;
			umcConfSetMediaId(umcConfInstance, this.mediaId);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setMediaId", null);
		}
		return;
	}

	public String getMediaId() {
		String val = null;

		if (umcConfInstance != 0) {
			val = umcConfGetMediaId(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getMediaId", null);

		}

		return val;
	}

	public void setAppleTvMediaId(final String appleTvMediaId) {
		if (umcConfInstance != 0) {
			this.appleTvMediaId = appleTvMediaId;
			umcConfSetAppleTvMediaId(umcConfInstance, this.appleTvMediaId);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setAppleTvMediaId", null);
		}
		return;
	}

	public String getAppleTvMediaId() {
		String val = null;
		if (umcConfInstance != 0) {
			val = umcConfGetAppleTvMediaId(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in getAppleTvMediaId", null);
		}

		return val;
	}

	/**
	 * This setter and the two after it have no matching getter. Their values can be seen only
	 * through the Java fields, by way of toString and getCopy.
	 */
	public void setIsEarlyTune(boolean isEarlyTune) {
		if (umcConfInstance != 0) {
			this.isEarlyTuneEnabled = isEarlyTune;
			umcConfSetEarlyTune(umcConfInstance, this.isEarlyTuneEnabled);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setIsEarlyTune", null);
		}
	}

	public void setManifestRetryDelayInSec(int delay) {
		if (umcConfInstance != 0) {
			this.manifestRetryDelayInSec = delay;
			umcConfSetManifestRetryDelayInSec(umcConfInstance, this.manifestRetryDelayInSec);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setManifestRetryDelayInSec", null);
		}
	}

	public void setMaxManifestRetry(int noOfRetry) {
		if (umcConfInstance != 0) {
			this.httpMaxManifestRetryCount = noOfRetry;
			umcConfSetMaxManifestRetry(umcConfInstance, this.httpMaxManifestRetryCount);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in setMaxManifestRetry", null);
		}
	}

	/**
	 * Prints the handle and the Java mirror fields without querying native code, so each value is
	 * either the last one set through this object or its Java default.
	 */
	@Override
	public String toString() {
		return "IMCConf{" +
				"umcConfInstance=" + umcConfInstance +
				", adReqParam='" + adReqParam + '\'' +
				", mediaId='" + mediaId + '\'' +
				", appleTvMediaId='" + appleTvMediaId + '\'' +
				", appToken='" + appToken + '\'' +
				", bitrate=" + bitrate +
				", cdn='" + cdn + '\'' +
				", cdnUrl='" + cdnUrl + '\'' +
				", encSd='" + encSd + '\'' +
				", maxBw=" + maxBw +
				", maxFileSize=" + maxFileSize +
				", minBw=" + minBw +
				", primary='" + primary + '\'' +
				", seed=" + seed +
				", tenantId='" + tenantId + '\'' +
				", testMode=" + testMode +
				", transcodeFormat='" + transcodeFormat + '\'' +
				", fallback=" + fallback +
				", userToken='" + userToken + '\'' +
				", reqUrl='" + reqUrl + '\'' +
				", ownerUid='" + ownerUid + '\'' +
				", user='" + user + '\'' +
				", isEarlyTuneEnabled='" + isEarlyTuneEnabled + '\'' +
				", manifestRetryDelayInSec='" + manifestRetryDelayInSec + '\'' +
				", httpMaxManifestRetryCount='" + httpMaxManifestRetryCount + '\'' +
				'}';
	}

	/**
	 * Passes the handle to umcConfDestroy. umcConfInstance keeps its value afterward.
	 */
	public void destroy() {

		if (umcConfInstance != 0) {
			umcConfDestroy(umcConfInstance);
		} else {
			ImcLog.logError(0, TAG, "umcConfInstance is not valid in destroy", null);
		}
		return;
	}

	/**
	 * Creates the native configuration and returns its handle, which the three-string constructor
	 * stores in umcConfInstance.
	 */
	private native long initUMCConf(final String reqUrl,
			final String ownerUid, final String user);

	private native String umcConfRequestURL(long instance);

	private native String umcConfGetUserToken(long instance);

	private native void umcConfSetUserToken(long instance, String userToken);

	private native String umcConfGetOwnerID(long instance);

	private native void umcConfSetCdn(long instance, String cdnProfile);

	private native String umcConfGetCdnProfile(long instance);

	private native void umcConfSetMaxBandwidth(long instance, final int maxBw);

	private native int umcConfGetMaxBandwidth(long instance);

	private native void umcConfSetMaxFileSize(long instance, final long maxFileSize);

	private native long umcConfGetMaxFileSize(long instance);

	private native void umcConfSetSeed(long instance, final long seed);

	private native long umcConfGetSeed(long instance);

	private native void umcConfSetEncSeed(long instance, final String encSd);

	private native String umcConfGetEncSeed(long instance);

	private native void umcConfSetMinBandwith(long instance, final int minBw);

	private native int umcConfGetMinBandwidth(long instance);

	private native void umcConfSetCdnUrl(long instance, final String cdnUrl);

	private native String umcConfGetCdnUrl(long instance);

	private native void umcConfSetTranscodeFormat(long instance,
			final String format);

	private native String umcConfGetTranscodeFormat(long instance);

	private native String umcConfGetPrimary(long instance);

	private native void umcConfSetPrimary(long instance, final String primary);

	private native String umcConfGetTenantId(long instance);

	private native void umcConfSetTenantId(long instance, final String tenantId);

	private native String umcConfGetAdReqParam(long instance);

	private native void umcConfSetAdReqParam(long instance, String adReqParam);

	private native int umcConfVerify(long instance);

	private native void umcConfSetAppToken(long instance, String appToken);

	private native String umcConfGetAppToken(long instance);

	private native int umcConfGetAvailableBitrate(long instance);

	private native void umcConfSetAvailableBitrate(long instance,
			final int bitrate);

	private native boolean umcConfGetTestMode(long instance);

	private native void umcConfSetTestMode(long instance, final boolean test);

	private native boolean umcConfGetTrickModeFallback(long instance);

	private native void umcConfSetTrickModeFallback(long instance,
			final boolean fallback);

	private native void umcConfDestroy(long instance);

	private native void umcConfSetMediaId(long instance, final String mediaid);

	private native String umcConfGetMediaId(long instance);

	private native void umcConfSetAppleTvMediaId(long instance, final String appleTvMediaId);

	private native String umcConfGetAppleTvMediaId(long instance);

	private native void umcConfSetEarlyTune(long instance, final boolean value);

	private native void umcConfSetManifestRetryDelayInSec(long instance, final int value);

	private native void umcConfSetMaxManifestRetry(long instance, final int value);

	static {
		// Runs once at class initialization, before any constructor can run, so the native methods
		// are bound before initUMCConf is first called.
		NativeHelper.setIsSdk(true);

		// A load failure is only logged. The class still initializes, and the first native call
		// then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("ericssonnative");
		} catch (final UnsatisfiedLinkError ule) {
			Log.e(TAG, "Not able to load library :" + ule.getMessage());

		} catch (final Exception ex) {
			Log.e(TAG, "Exception raised: " + ex.getMessage());
		}
	}
}
