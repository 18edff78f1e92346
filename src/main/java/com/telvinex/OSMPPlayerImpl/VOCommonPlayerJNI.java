/*
 * Bridges a Java player object and the native player library. The static loader brings the library
 * in, and instances call into it through the declared native methods. Native code reports events
 * back through a private callback, which hands them to the owning VOCommonPlayerImpl. The library
 * must be loaded through loadJNI before any native method is called, because a native method with
 * no linked implementation throws UnsatisfiedLinkError. The loaded flag is static and shared by
 * every instance, while nativeContext_ belongs to each instance and only native code changes it.
 * setSubtitlePath and reportAnalyticsData prepare their arguments in Java before calling into
 * native code.
 */
package com.telvinex.OSMPPlayerImpl;

import android.util.Log;

import com.telvinex.OSMPUtils.voLoadJNI;

import java.io.File;
import java.io.IOException;

public class VOCommonPlayerJNI {
	private static final String TAG = "@@@VOCommonPlayerJNI";
	/**
	 * Library name passed to voLoadJNI.loadProductLib, which loadJNI tries only when loading from
	 * the given path fails.
	 */
	private static final String LIB_NAME = "voOSPlayer";
	/**
	 * Static, so one successful loadJNI call marks the library loaded for every instance;
	 * setSubtitlePath checks it before touching native code.
	 */
	public static boolean mJNILoaded = false;
	/**
	 * Receiver of every native event forwarded by osmpCallBack; set once by the constructor and
	 * cleared by destroy.
	 */
	private VOCommonPlayerImpl mPlayerImpl = null;
	// the field is used by native code, do not access or modify.
	private long nativeContext_ = 0;

	/**
	 * Only stores the player reference; it neither loads the library nor creates a native context,
	 * so isAvailable stays false until native code sets nativeContext_.
	 */
	public VOCommonPlayerJNI(VOCommonPlayerImpl voCommonPlayerImpl) {
		mPlayerImpl = voCommonPlayerImpl;
	}

	/**
	 * Drops only the Java reference to the player; it does not call nativeDestroy or reset
	 * nativeContext_.
	 */
	public void destroy() {
		mPlayerImpl = null;
	}

	/**
	 * Java code never assigns nativeContext_ after its initial zero, so a nonzero value means
	 * native code has stored a context in it.
	 */
	public boolean isAvailable() {
		return (0 != nativeContext_);
	}

    /**
     * Tries two loading strategies in order and caches the outcome in the static flag, so once
     * loading succeeds, later calls return true at once. A failed attempt leaves the flag false,
     * so the next call tries both strategies again.
     */
    public static boolean loadJNI(String strPath)
    {
        if (mJNILoaded)
            return mJNILoaded;

        // First attempt, using the path as given; if it succeeds, the product-library fallback is
        // skipped.
        mJNILoaded = voLoadJNI.loadOneLibInPath(strPath);
        if (mJNILoaded) {
            return mJNILoaded;
        }

        // Fallback that loads the library named by LIB_NAME from the same path; only a failure
        // here is logged.
        mJNILoaded = voLoadJNI.loadProductLib(strPath, LIB_NAME);
        if (!mJNILoaded) {
            Log.e(TAG, "Fail to load JNI library");
        }

        return mJNILoaded;
    }

	// Called from native code to deliver player events.
	private void osmpCallBack(int eventId, long arg0, long arg1, Object arg2) {
		// Passes the event id and all three arguments through unchanged. Native code calls this
		// method by name and signature, so renaming it or changing its parameters would break
		// event delivery.
		mPlayerImpl.onVOEventInternal(eventId, arg0, arg1, arg2);
	}

	/**
	 * Sends the native player two settings: a directory for downloaded subtitle files (parameter
	 * 110) and the subtitle path itself (parameter 111). It returns the result of the second call,
	 * 0 for an empty path, or a fixed negative code when the library is not loaded.
	 */
	public int setSubtitlePath(String strParam)
	{
		// Guards against calling native methods before loadJNI has succeeded.
		if(!mJNILoaded)
		    return -2147483633;
		
		String strLower = strParam.toLowerCase();
		// An empty path returns 0 without sending either parameter to native code.
		if (strParam.length() <= 0)
			return 0;

		if (strLower.startsWith("file:///")) {
			strParam = strParam.substring(7);
		}

		/*
		 * Tell the native player where to store downloaded subtitle files
		 */
		try {
			// The temporary file is created only to learn the platform's temporary directory, and
			// deleteOnExit queues it for removal when the JVM exits.
			File file = File.createTempFile("subtitle_downloaded", ".sdld");
			file.deleteOnExit();

			String strSavePath = file.getPath();
			// The path is cut at the last slash, so "/data/cache/subtitle_downloaded123.sdld"
			// gives "/data/cache"; if the only slash is at index 0, the full file path is kept.
			int nPos = strSavePath.lastIndexOf("/");
			if (nPos > 0) {
				strSavePath = strSavePath.substring(0, nPos);
			}

			nativeSetParam(110L, strSavePath);
		} catch (IOException e) {
			// If the temporary file cannot be created, parameter 110 is never sent, but the
			// subtitle path below is still passed on.
			e.printStackTrace();
		}

		int nRet = nativeSetParam(111L, strParam);

		return nRet;
	}

	public int reportAnalyticsData(
			final VOOSAnalytics.VOAC_EVENT_SUBTYPE oAnalyticsEventSubType,
			Object oParam1, Object oParam2, Object oParam3)
	{
		// The enum subtype is turned into its integer value, because the native side takes an int
		// and untyped parameters.
		return native_Analytics_Report(oAnalyticsEventSubType.getValue(),
					oParam1, oParam2, oParam3);
	}

	/**
	 * These declarations are bound to library functions by JNI naming, so changing a method's
	 * name, its parameter types, this class name or the package stops that method from resolving.
	 */
	protected native void nativeOnLog(int logLevel, String tag, String log);

	protected native int native_Analytics_Report(int nSubType,
			Object oParam1, Object oParam2, Object oParam3);
	/**
	 * Switches for optional native components; each takes effect only in the library already
	 * loaded by loadJNI.
	 */
	protected native int nativeEnableDolbyLibrary(boolean bEnabled);
	protected native int nativeEnableAudioDecoderLibrary(int nDecoderType, boolean bEnable);
	protected native boolean nativeHasNeon();
	protected native int nativeSetLicenseFilePath(String strFilePath);
	protected native int nativeSetLicenseContent(byte[] pbContent);

	/**
	 * Receives a player type and an untyped context object; the other instance methods work
	 * against the native context it is expected to set up.
	 */
	protected native int nativeInit(int nPlayerType, Object oContext);
	protected native int nativeSetDRMLibrary(String strLibPath, String strAPI);
	protected native int nativeSetDRMUniqueIdentifier(String strUniqueId);
	protected native int nativeSetDRMFilePath(String strDRMPath);
	protected native int nativeSetDRMVerificationInfo(Object obj);
	protected native int nativeSetHTTPVerificationInfo(Object obj);
	protected native int nativeSetPreAgreedLicense(String license);
	protected native String nativeGetDRMUniqueIdentifier();
	/**
	 * Native teardown; it is separate from destroy, which only clears the Java-side player
	 * reference.
	 */
	protected native int nativeDestroy();
	protected native int nativeAddConfiguration(String strKey);
	protected native String nativeGetVersion(int nType);
	protected native int nativeSetView(Object oView);
	protected native int nativeSetViewSize(int nVideoWidth,
			int nVideoHeight);
	protected native int nativeSetZoomMode(int nZoomMode, int[] pRect);
	/**
	 * The DRM and adaptive-streaming arguments are plain Objects, so their types are checked only
	 * on the native side.
	 */
	protected native int nativeOpen(String strUri, int nFlags,
			int nOpenFlags, Object oDRMInfo,
			Object oAdaptiveStreamingInfo);
	protected native int nativePrepare(String strUrl, Object oLiveOptions);
	protected native int nativeStart();
	protected native int nativeOpenSource(long lSourceId, int nFlags);
	protected native int nativePreloadSource();
	protected native int nativeStop();
	protected native int nativePause();
	protected native int nativeClose();
	protected native int nativeMute();
	protected native int nativeUnmute();

	/**
	 * Position and duration calls use long values; the UTC and thumbnail variants below name their
	 * values in milliseconds.
	 */
	protected native long nativeGetDuration();
	protected native long nativeGetPosition();
	protected native long nativeSetPosition(long lPos);
	protected native long nativeGetPTSPosition();
	protected native Object nativeGetSEIInfo(long lPos, int nFlag);
	protected native int nativeRequestThumbnails(long startPosInMs, long stopPosInMs, int count, long flags);
	protected native boolean nativeIsThumbnailAvailable();
	protected native int nativeSetThumbnailURI(String strUri);
	protected native int nativeSetThumbnailMaxHeight(int maxHeight);
	protected native long nativeGetUTCPosition();
	protected native long nativeGetMinPosition();
	protected native long nativeGetMaxPosition();
	protected native long nativeSetUTCPosition(long utcPosInMs);
	protected native long nativeSetMinPosition(long lPos);
	protected native long nativeSetMaxPosition(long lPos);
	protected native int nativeResume();
	protected native int nativeGetPlayerStatus();
	protected native int nativeGetValidBufferDuration();
	protected native boolean nativeIsLiveStreaming();
	protected native int nativeEnableLiveStreamingDVRPosition(boolean bEnable);
	protected native int nativeDisableClientDVR();
	protected native int nativeEnableClientDVR(long lStart, long lStop);
	protected native int nativeGetPlayerState();
	protected native int nativeEnableHTTPGzipRequest(boolean bEnable);
	protected native int nativeSetPreference(int nPref);
	protected native int nativeSetHDCPPolicy(int nPolicy);
	protected native boolean nativeIsOutputControlActive(int nOutputControl);
	protected native boolean nativeIsOutputControlEnforce(int nOutputControl);
	protected native int nativeGetDownloadStatus(int nPercent);

	protected native Object nativeGetPlayingAsset();
	/**
	 * Generic setter keyed by a numeric parameter ID; setSubtitlePath uses it with IDs 110 and
	 * 111. The value is an Object, so any value type can be passed.
	 */
	protected native int nativeSetParam(long nParamID, Object lpParam);
	/**
	 * Generic getter paired with nativeSetParam; the caller supplies both the ID and an object
	 * argument.
	 */
	protected native Object nativeGetParam(long nParamID, Object paramObj);
	protected native String nativeGetAnalyticsExportPacket();
	protected native Object nativeGetAnalytics(Object oBuffer);
	protected native float nativeGetAnalyticsFPS();

	protected native int nativeSetDeviceCapabilityByFile(String strCapabilityFilePath);

	/**
	 * Track selection and property queries take a stream index; nativeGetAudioCount,
	 * nativeGetVideoCount and nativeGetSubtitleCount give the number of streams of each kind.
	 */
	protected native int nativeSelectAudio(int nStreamIndex);
	protected native int nativeSelectVideo(int nStreamIndex);
	protected native int nativeSelectSubtitle(int nStreamIndex);
	protected native int nativePreviewSubtitle(String strUrl, Object oDrmInfo);
	protected native int nativeGetAudioCount();
	protected native Object nativeGetAudioProperty(int nStreamIndex);
	protected native boolean nativeIsAudioAvailable(int nStreamIndex);
	protected native int nativeGetVideoCount();
	protected native Object nativeGetVideoProperty(int nStreamIndex);
	protected native boolean nativeIsVideoAvailable(int nStreamIndex);
	protected native int nativeGetSubtitleCount();
	protected native Object nativeGetSubtitleProperty(int nStreamIndex);
	protected native boolean nativeIsSubtitleAvailable(int nStreamIndex);

	protected native Object nativeGetCurrentSelection();
	protected native int nativeAddAnalyticsInfo(String strName,
			String strValue);
	protected native int nativeEnableAnalytics(int nEnalbe);
	protected native int nativeSuspend(boolean bSuspend);
	protected native int nativeSetPDConnectionRetryCount(int nCount);
	protected native int nativeSetAnalyticsAgentCUID(String strCUID);
	protected native int nativeSetAnalyticsAgentAppID(String strAppID);
	protected native int nativeEnableAnalyticsAgent(boolean bEnable);
	protected native int nativeEnableAnalyticsFoundation(boolean bEnable);
	protected native int nativeEnableAnalyticsVoExportEvent();
	protected native int nativeEnableAnalyticsExportEvent();
	protected native int nativeSetAnalyticsFoundationCUID(String strCUID);
	protected native String nativeGetAnalyticsVoExportPacket();
	/**
	 * Takes a polling interval and a listener object, and is paired with
	 * nativeStopAnalyticsNotification.
	 */
	protected native int nativeStartAnalyticsNotification(int nInterval,
			Object oNotificationListener);
	protected native int nativeStopAnalyticsNotification();

	/**
	 * Selections made through the nativeSelect methods can be applied with nativeCommitSelection
	 * or discarded with nativeClearSelection.
	 */
	protected native int nativeCommitSelection();
	protected native int nativeClearSelection();
	protected native int nativeSetHTTPProxy(Object oProxyConfig);
	protected native int nativeSetHTTPRetryTimeout(int nTimeOut);
	protected native int nativeUpdateSourceURL(String strStreamUrl);
	protected native int nativeSetHTTPHeader(String strName, String strValue);
	protected native int nativeSetRTSPConnectionType(int nType);
	protected native int nativeSetRTSPConnectionTimeout(int nTimeout);
	protected native int nativeSetInitialBitrate(int nInitialBitrate);
	protected native int nativeSetInitialBufferingTime(int nBufferTimeMS);
	protected native int nativeSetMaxBufferingTime(int nBufferTimeMS);
	protected native int nativeSetPlaybackBufferingTime(int nBufferTimeMS);
	protected native int nativeSetBitrateThreshold(int nBitrateLow, int nBitrateHigh);
	protected native int nativeSetLowLatencyBufferingThreshold(int nBufferTimeMS,
			int nReBufferTimeMS);
	protected native Object nativeGetRTSPStatistics();
	protected native int nativeSetURLQueryString(String strQuery);
	protected native int nativeEnableLowLatencyMode(boolean bEnable);

	/**
	 * SEI notification is started with a flag and stopped by nativeStopSEINotification;
	 * nativeGetSEIInfo fetches data for a given position.
	 */
	protected native int nativeStartSEINotification(int nFlag);
	protected native int nativeStopSEINotification();
	protected native int nativeSetSphericalVideoView(float fOffsetH,
			float fOffsetV, float fAngle);
	protected native int nativeEnableCardBoardVideo(boolean bEnalbe);
	protected native boolean nativeCanPlayIframeOnly();
	protected native int nativeSetPlayIFrameOnly(boolean bEnable,
			float fLimitedRate);
	protected native int nativeSetPlayIFrameFPS(int nFPS);
	protected native int nativeEnablePCMOutput(boolean bEnalbe);

	protected native int nativeEnableRTSPOverHTTP(boolean bEnable);
	protected native int nativeSetRTSPConnectionPort(Object oParam);
	protected native int nativeSetRTSPOverHTTPConnectionPort(int nPort);
	protected native int nativeSetSegmentDownloadRetryCount(int nRetryCount);
	protected native int nativeSetPresentationDelay(int nTimeS);
	protected native int nativeSetHWDecoderMaxResolution(int nWidth,
			int nHeight);
	protected native int nativeEnableDeblock(boolean bEnable);
	protected native int nativeEnableAudioOnlyAdaptation(boolean bEnable);
	protected native int nativeEnableTunnelingModeByCheckingLicense();
	protected native int nativeSetLowBacklightEnhanceLevel(float[] pEnhanceLevels);
	protected native int nativeEnableSEI(int nFlag);
	protected native int nativeSetRTSPMaxSocketErrorCount(int nValue);
	protected native int nativeSetAudioEffectEndpointType(int nValue);
	protected native int nativeEnableSphericalVideo(boolean bEnable);
	protected native int nativeGetNumberOfCores();
	protected native long nativeGetMaxCPUFrequency();
	protected native int nativeEnableCPUAdaptation(boolean bEnable);
	protected native int nativeEnableAudioStream(boolean bEnable);
	protected native int nativeEnableVideoStream(boolean bEnable);
	protected native int nativeEnableLowLatencyVideo(boolean bEnable);
	protected native int nativeEnableCubemapVideo(boolean bEnable);
	protected native int nativeSetAudioPlaybackSpeed(float fSpeed);
	protected native int nativeEnableAudioEffect(boolean bEnable);
	protected native int nativeEnableDRMOfflineMode(boolean bEnable);
	protected native int nativeEnableAntiMirror(boolean bEnable);
	/**
	 * Subtitle style settings, each passed to native code as a single value;
	 * nativeResetSubtitleParameter is the matching reset.
	 */
	protected native int nativeStSubtitleFontBold(boolean bBold);
	protected native int nativeSetSubtitleFontUnderline(boolean bUnderline);
	protected native int nativeSetSubtitleFontItalic(boolean bItalic);

	protected native int nativeSetSubtitleGravity(int horizontal, int vertical);
	protected native int nativeSetSubtitleFontName(String name);
	protected native int nativeSetSubtitleImageSizeScale(int scale);

	protected native int nativeSetSubtitleFontSizeScale(int scale);
	protected native int nativeSetSubtitleFontColor(int color);
	protected native int nativeSetSubtitleFontEdgeType(int edgeType);
	protected native int nativeSetSubtitleFontEdgeColor(int edgeColor);
	protected native int nativeSetSubtitleFontOpacity(int opacity);
	protected native int nativeSetSubtitleFontEdgeOpacity(int edgeOpacity);
	protected native int nativeSetSubtitleFontBackgroundColor(int backgroundColor);
	protected native int nativeSetSubtitleFontBackgroundOpacity(int opacity);
	protected native int nativeSetSubtitleWindowBackgroundColor(int backgroundColor);
	protected native int nativeSetSubtitleWindowBackgroundOpacity(int opacity);
	/**
	 * Takes the bounding box as width, height, x and y, in that order.
	 */
	protected native int nativeSetSubtitleBoundingBox(int width, int height, int x, int y);
	protected native int nativeEnableSubtitleAutoAdjustment(boolean bInternalAdjustment);
	protected native int nativeEnableAnalyticsDisplay(int nEnable);
	protected native int nativeSetAnalyticsDisplayType(int nEnable);
	protected native int nativeEnableSubtitle(boolean bEnable);
	protected native int nativeResetSubtitleParameter();
	/**
	 * The trim type is passed as a string, not as an integer code.
	 */
	protected native int nativeSetSubtitleTrim(String strTrimType);
}
