package com.ericsson.MediaFirstUC.core;

/**
 * Class that encapsulates key and defined values for the UltraConnect platform.
 */
public final class C {

  /** Identifiers for the error UI that may be shown */
  public static final String APP_LOAD_TIMEOUT = "ApplicationLoadTimeout";
  public static final String DEFAULT_ERROR = "Default";
  public static final String NO_NETWORK = "ShowNoNetworkUI";
  public static final String NO_WEB_LOAD = "ShowNoWebLoad";
  public static final String REFRESH_DIALOG = "RefreshDialog";
  public static final String SERVICE_ERROR = "ServiceError";

  /*
   * Success or Failure type enumerations.
   */

  /** Success */
  public static final int UCStatus_Success = 0;

  /** Generic failure */
  public static final int UCStatus_Failure = 1;

  /** Invalid input parameters */
  public static final int UCStatus_InvalidParameter = 2;

  /** Failed to allocated memory */
  public static final int UCStatus_MemoryAllocationFailed = 3;

  /** Error - Buffer was not large enough to hold the entire data */
  public static final int UCStatus_InsufficientBufferSize = 4;

  /** Parameter not within defined range */
  public static final int UCStatus_OutOfRange = 5;

  /** Not supported on this platform */
  public static final int UCStatus_NotSupported = 6;

  /** Result is pending */
  public static final int UCStatus_Pending = 7;

  /** Operation requested has been canceled */
  public static final int UCStatus_Canceled = 8;

  /** The requested resource was not found.  */
  public static final int UCStatus_NotFound = 9;

  /** Runtime/Environment failure */
  public static final int UCStatus_EnvironmentFailure = 10;

  /** Host error */
  public static final int UCStatus_HostError = 17;

  /**
   * Utility to convert from container management network connection type to network connection type
   *
   * @param connectionType
   *            Container management network connection type
   * @return Ultraconnect network connection type
   */
  public static NetworkConnectionType CMType2UCNetworkConnectionType(int connectionType) {
    // Only the codes 0, 1 and 9 are mapped here; every other value, including negatives, falls
    // through to UCConnectionTypeUnknown rather than throwing. This method never returns
    // UCConnectionTypeNone or UCConnectionUnsupported.
    switch (connectionType) {
      case 0:
        return NetworkConnectionType.UCConnectionTypeMobile;
      case 1:
        return NetworkConnectionType.UCConnectionTypeWiFi;
      // Ethernet is code 9 in this mapping but code 3 in NC2UCNetworkConnectionType, so the two
      // converters are not interchangeable and each must be fed codes from its own source.
      case 9:
        return NetworkConnectionType.UCConnectionTypeEthernet;
    }
    // Reached both for unlisted codes and after the switch when no case matched; there is no
    // default branch, so adding a case above is the only way to map a new code.
    return NetworkConnectionType.UCConnectionTypeUnknown;
  }

  /**
   * Utility to convert from network connection type to Ultraconnect network connection type
   *
   * @param connectionType
   *            Network connection type
   * @return Ultraconnect network connection type
   */
  public static NetworkConnectionType NC2UCNetworkConnectionType(int connectionType) {
    // Same shape as CMType2UCNetworkConnectionType, but Ethernet arrives as 3 instead of 9.
    // Passing a code 9 here yields UCConnectionTypeUnknown, not Ethernet.
    switch (connectionType) {
      case 0:
        return NetworkConnectionType.UCConnectionTypeMobile;
      case 1:
        return NetworkConnectionType.UCConnectionTypeWiFi;
      case 3:
        return NetworkConnectionType.UCConnectionTypeEthernet;
    }
    // Any code other than 0, 1 or 3 ends here, so callers cannot tell "no connection" from
    // "unrecognised type" using this result alone.
    return NetworkConnectionType.UCConnectionTypeUnknown;
  }

  /**
   * Enum that describes the network connection status
   */
  public enum NetworkConnectionType {
    /** In case connection values are not found */
    UCConnectionTypeUnknown,
    /** When there is no connection detected*/
    UCConnectionTypeNone,
    /** Wifi connection type */
    UCConnectionTypeWiFi,
    /** Mobile connection type */
    UCConnectionTypeMobile,
    /** Ethernet connection type */
    UCConnectionTypeEthernet,
    /** Connection type not yet supported*/
    UCConnectionUnsupported,
  }

  /**
   * Enum that describes the device type
   */
  public enum DeviceType {
    /** Device type is not known */
    UCDeviceTypeUnknown,
    /** For Phones: Phone type is Phone */
    UCDeviceTypePhone,
    /** For Phones: Phone type is Tablet */
    UCDeviceTypeTablet,
    /** For STB Devices: STB type is OTT STB */
    UCDeviceTypeSTB,
    /** Device type is Unsupported at the moment */
    UCDeviceTypeUnsupported
  }

  /**
   * Enum used for app status / life cycle events
   */
  public enum AppStatus {
    /** Application is starting up */
    AppStatus_StartingUp,
    /** Application has returned from a pause or equivalent */
    AppStatus_Active,
    /** Application has returned from a pause or equivalent, but may only be visible behind lockscreen */
    AppStatus_VisibleBehind,
    /** Application has gone into a paused state or equivalent */
    AppStatus_Inactive,
    /** Application has gone into a background or equivalent state */
    AppStatus_Background,
    /** Application has gone into a low power or equivalent state */
    AppStatus_LowPower,
    /** Application is pending on termination and is shutting down */
    AppStatus_Terminating
  }

  /*
   * Player Configuration properties from Javascript layer that control underlying UMCPlayer configuration
   */

  /** Boolean, True for LIVE / False for VOD */
  public static final String UMC_PROPERTY_IS_LIVE = "UMC_PROPERTY_IS_LIVE";

  /** Max Segment Length in ms for Play Window calculation */
  public static final String UMC_PROPERTY_MAX_SEGMENT_LENGTH_MS = "UMC_PROPERTY_MAX_SEGMENT_LENGTH_MS";

  /** Max adaptive bit rate for Playback */
  public static final String UMC_PROPERTY_MAX_BITRATE = "UMC_PROPERTY_MAX_BITRATE";

  /** Min adaptive bit rate for Playback */
  public static final String UMC_PROPERTY_MIN_BITRATE = "UMC_PROPERTY_MIN_BITRATE";

  /** The starting Adaptive Bitrate. This replaces the use of fixed video bitrate, if specified */
  public static final String UMC_PROPERTY_START_BITRATE = "IMC_PROPERTY_START_BITRATE";

  /** HW Acceleration Bitrate - Yes / No / Auto */
  public static final String UMC_PROPERTY_HW_ACCELERATION = "IMC_PROPERTY_HW_ACCELERATION";

  /** Target loudness in LUFs for audioNormalize() method. */
  public static final String UMC_PROPERTY_TARGET_LOUDNESS = "UMC_PROPERTY_TARGET_LOUDNESS";

  /** Enable Tunneling. */
  public static final String UMC_PROPERTY_ENABLE_TUNNELING = "UMC_PROPERTY_ENABLE_TUNNELING";

  /** Force secure audio codecs for DASH. */
  public static final String UMC_PROPERTY_FORCE_SECURE_AUDIO_CODECS_FOR_DASH = "UMC_PROPERTY_FORCE_SECURE_AUDIO_CODECS_FOR_DASH";

  /** Value of the UMC Player Mode property. */
  public static final String UMC_PROPERTY_PLAYER_MODE = "UMC_PROPERTY_PLAYER_MODE";


  /**
   * Values of the UMC Player Mode property
   */
  public static final int UMC_MODE_PLAY = 10;
  /**
   * The modes are consecutive from 10, and UMC_MODE_MAX sits one past the last real mode, so a
   * range check of the form PLAY <= mode < MAX accepts exactly 10, 11 and 12. A new mode has to go
   * before MAX and MAX has to move up with it.
   */
  public static final int UMC_MODE_DOWNLOAD = 11;
  public static final int UMC_MODE_OFFLINE = 12;
  /**
   * Acts as the exclusive upper bound of the mode range, not as a selectable mode.
   */
  public static final int UMC_MODE_MAX = 13;


  /**
   * Enum for Keys in the JSON objects between Web Layer and Video Playback
   */
  public final static class Key {

    /** Key to pass back the Result JSON Object of JS evaluation to registered protocol handler */
    public static final String kUCWebViewJSResultKey = "JSResults";


    /** Keys for Bluetooth and HDMI connection states */
    public static final String kBluetoothConnectionState = "BluetoothConnectionState";
    public static final String kHdmiConnectionState = "hdmiConnectionState";

    /** Keys for paramaters of WebError recovery method */
    public static final String kUCWebLoadURLStatusParamKey = "UCWebLoadURLStatusParamKey";
    /**
     * Both recovery parameter keys are read from the same payload, so each must stay distinct from
     * the other and from other keys placed in that payload.
     */
    public static final String kUCWebViewLoadURLParamKey = "UCWebViewLoadURLParamKey";

    /** Key for passing old and new states */
    public static final String kAppStatusOldValueKey = "AppStatusOldValueKey";
    /**
     * The old and new values are sent together under these two keys, so the two strings must
     * differ or one value would overwrite the other.
     */
    public static final String kAppStatusNewValueKey = "AppStatusNewValueKey";

    /** Keys for web JS - related to alarm notification */
    public static final String kCallbackAlarmEventNameKey = "eventName";

    /** Keys used in decorators to pass key values to other components in the JS application. */
    public static final String kWebOnAppKeydownCallback = "onAppKeydown";
    public static final String kWebOnAppKeyupCallback = "onAppKeyup";
    public static final String kWebAppKeyEventParamKey = "event";
    public static final String kWebAppKeyDeviceIdParamKey = "deviceId";

    // Network Connection Status strings for events.
    public static final String kNetworkConnectionNewKey = "NetworkConnectionNewKey";
    /**
     * Paired with kNetworkConnectionNewKey in one payload; the two strings must stay distinct for
     * the same reason.
     */
    public static final String kNetworkConnectionOldKey = "NetworkConnectionOldKey";

    /** Keys for notification updates */
    public static final String kNotificationsUpdatedSnoozedKey = "snoozed";
    public static final String kNotificationsUpdatedActiveKey = "active";
    public static final String kNotificationsActiveCount = "activeCount";
    /**
     * The snoozed count key is spelled without the plural "Notifications" prefix used by its
     * neighbours, but the string value is what receivers match on, so only the value matters.
     */
    public static final String kNotificationSnoozedCount = "snoozedCount";

    /** Key need to save/query the apps's pinned state */
    public static final String kAppPinnedKey = "Pinned";

    /** Key for the app's platform data */
    public static final String kAppPlatformDataKey = "PlatformData";

    /** Key for the notifications panel open state */
    public static final String kNotificationsPanelOpen = "panelOpen";

    /** Keys related to tvinputframework remote commands. */
    public static final String kRemoteControlInfoActionAddedKey = "added";
    public static final String kRemoteControlInfoActionRemovedKey = "removed";
    public static final String kRemoteControlInfoActionChangedKey = "changed";

    /** Keys used in callback that passes list data. */
    public static final String kAppIdKey = "Id";
    /**
     * These keys describe one list entry; kAppURIKey and kAppImagesURIKey share the value "Uri",
     * which works only because one is read on the entry and the other on each image inside the
     * Images collection.
     */
    public static final String kAppNameKey = "Name";
    public static final String kAppDescKey = "Description";
    public static final String kAppURIKey = "Uri";
    public static final String kAppItemTypeKey = "ItemType";
    public static final String kAppItemSubTypeKey = "ItemSubType";
    public static final String kAppIsAdultKey = "IsAdult";
    public static final String kAppImagesKey = "Images";
    /**
     * Same string as kAppURIKey; it stays unambiguous only while it is used inside an image object
     * and never at the entry level.
     */
    public static final String kAppImagesURIKey = "Uri";
    public static final String kAppImagesImageTypeKey = "ImageType";
    public static final String kAppImagesImageSizeKey = "Size";

  }

  /**
   * Enum for event names that are used in event notifications between UltraConnect and Web Layers
   */
  public final static class Events {

    /** Web Application level enumerations */
    public static final String kWebWindowLoaded = "WebWindowLoaded";
    public static final String kUCWebViewBeforeLoadBroadcast = "UCWebViewBeforeLoadBroadcast";
    public static final String kUCWebViewAfterLoadBroadcast = "UCWebViewAfterLoadBroadcast";

    public static final String kWebShowSplashScreenNotification = "ShowSplashScreen";
    public static final String kWebHideSplashScreenNotification = "HideSplashScreen";

    /** Web Application level enumerations */
    public static final String kWebEnterPlaybackNotification = "WebEnterPlayback";
    public static final String kWebLeavingPlaybackNotification = "WebLeavingPlayback";

    public static final String kWebOpenPageEvent = "webOpenPageEvent";

    /**  Callbacks for reporting the result of JavaScript execution on WebView  */
    public static final String kUCWebViewJavaScriptResultEvent = "JavaScriptResults";

    /** Broadcast Events for Application Status */
    public static final String kAppStatusActiveEvent="AppStatusActiveEvent";
    public static final String kAppStatusInactiveEvent="AppStatusInactiveEvent";
    public static final String kAppStatusStartingEvent="AppStatusStartingEvent";
    public static final String kAppStatusTerminatingEvent="AppStatusTerminatingEvent";
    public static final String kAppStatusVisibleBehindEvent="AppStatusVisibleBehindEvent";
    public static final String kAppStatusInBackgroundEvent="AppStatusInBackgroundEvent";
    public static final String kAppStatusInForegroundEvent="AppStatusInForegroundEvent";
    public static final String kAppSystemTimeChangeEvent = "AppSystemTimeChangeEvent";
    public static final String kAppDisplayChangedEvent = "AppDisplayChangedEvent";
    public static final String kAppStatusNormalPowerEvent="AppStatusNormalPowerEvent";
    public static final String kAppStatusLowPowerEvent="AppStatusLowPowerEvent";
    public static final String kAppStatusNormalBatteryEvent="AppStatusNormalBatteryEvent";
    public static final String kAppStatusLowBatteryEvent="AppStatusLowBatteryEvent";
    public static final String kAppSystemLowMemoryEvent="AppSystemLowMemoryEvent";

    public static final String kNetworkConnectionChanged = "NetworkConnectionChanged";
    public static final String kHdmiConnectionChanged = "HdmiConnectionChanged";
    public static final String kBluetoothConnectionChanged = "BluetoothConnectionChanged";
    /** Event names passed to the JS layer */
    public static final String kCallbackAlarmEvent = "callbackAlarm";
    public static final String kDeviceFeedDataUpdatedEvent = "FeedDataUpdated";
    public static final String kNotificationsUpdatedEvent = "notificationsUpdated";

    //Tv Events
    public static final String kTvInputChangeEvent = "TvInputChanged";

    /** Key used to get the requested feed from the callback intent */
    public static final String kFeedIdentifierKey = "FeedId";

    //Feed Ids that will be used to get the list from webview.
    public static final String kGamesFeedId = "Game";
    public static final String kAppFeedId = "General";
    public static final String kAllGamesFeedId = "allgames";
    public static final String kAllAppFeedId = "allapps";
    public static final String kAllAppsAndGamesFeedId = "allappsandgames";
    public static final String kPinAppFeedId = "featuredapps";

    //Netflix Events
    public static final String kRequestNetflixV2TokenEvent = "requestNetflixV2Token";
    public static final String kSendNetflixPersonalizationTokenEvent = "sendNetflixPersonalizationToken";
    public static final String kSendNetflixDetResponseEvent = "sendNetflixDetResponse";

    //RemoteControlInfoEvent
    public static final String kRemoteControlInfoEvent = "remoteControlInfoEvent";

    public static final String kSplashScreenShowing = "SplashScreenShowing";

    public static final String kSplashScreenLoaded  = "SplashScreenLoaded";

    public static final String kSplashScreenRemoved = "SplashScreenRemoved";
  }

  /**
   * Enum for command Ids that are used in addresses stored in the webbridge addresses plugin
   */
  public final static class Commands {
    /** Command Ids for Video Playback */
    public static final String kWebStopAllVideoCommand = "stopAll";
    /**
     * The extra spaces are alignment only; the command strings themselves carry no padding.
     */
    public static final String kWebMuteAudioCommand    = "mute";
    public static final String kWebUnmuteAudioCommand  = "unmute";
  }

  /**
   * Enum for event address string that are used in addresses stored in the webbridge addresses plugin
   */
  public final static class EventAddresses {
    /** Event Addresses that are setup for the web bridge */
    public static final String kWebBridgeVideoEventAddress   = "videoPlayerEventAddress";
    public static final String kWebBridgeNetflixEventAddress = "NetflixEventAddress";
    public static final String kWebBridgeShellEventAddress   = "shellEventAddress";
    public static final String kWebBridgeStbEventAddress = "STBEventAddress";
    public static final String kWebBridgeFeedsEventAddress = "FeedsEventAddress";

    public static final String kPlatformApplicationEventAddress = "PlatformApplicationEventAddress";
    /** Event Addresses that are setup for UCPlatform core entities */
    public static final String kAppLifecycleEventAddress = "AppLifecycleEventAddress";
    public static final String kNetworkConnectionEventAddress = "NetworkConnectionEventAddress";

    /** Delivery modes for JS callback notifications */
    public static final boolean kAsynchronousEvent = true;
    public static final boolean kSynchronousEvent = false;

    public static final String kUCWebViewEventAddress = "UCWebView";
  }

  //Service Id enumeration for handler callbacks
  public  final static class ServiceIds {

    /**
     * Service ids are matched as plain ints, so every id in this class must stay unique; 1 through
     * 35 are all used, and a new service needs the next free number.
     */
    public static final int PCPlatformConfig = 1;

    public static final int Logging = 2;
    public static final int UCDictionary = 3;
    public static final int URLUtilities = 4;
    public static final int CookieStorage = 5;
    public static final int RandomNumber = 6;
    public static final int Location = 7;
    public static final int ScreenShot = 8;
    public static final int UCNetworkConnection = 9;
    public static final int UCHttpClient = 10;
    public static final int XMLScriptRecorder = 11;
    public static final int UMCPlayer = 12;
    public static final int UCDebugConfig = 13;
    public static final int UCFileIO = 14;
    public static final int UCFileCabinet = 15;
    public static final int UCPreferences = 16;

    public static final int AppVersion = 17;
    public static final int BugReport = 18;
    public static final int VideoPlayerSettings = 19;
    public static final int WebBridge = 20;
    public static final int Locale = 21;
    public static final int DeviceIdentification = 22;

    public static final int EAS = 23;
    public static final int PlatformDisplay = 24;
    public static final int Crashdump = 25;
    public static final int ScreenRotation = 26;

    public static final int OperatorRow = 27;
    public static final int InHomeDetection = 28;
    public static final int InternetAvailability = 29;

    public static final int Feeds = 30;
    public static final int VoiceCommand = 31;
    public static final int ScreenSaver = 32;
    public static final int Watchdog = 33;
    public static final int RefreshWebClient = 34;
    public static final int DeviceOptions = 35;
  }

  //SERVICE IDs: PC PLATFORM CONFIGURATION ---------
  public final static class PlatformConfigQueryIds {
    /**
     * Query ids are scoped to their own service, so these small values may repeat numbers used in
     * other query-id classes without conflict.
     */
    public static final int ExistQueryId = 0;
    public static final int VersionQueryId = 1;
    public static final int SupportsUnitTestsQueryId = 2;
    public static final int HasStringsQueryId = 3;

    /**
     * Jumps from 3 to 10; 4 through 9 are unused here, so a new id can take one of them or follow
     * 10.
     */
    public static final int StartQueryId = 10;
  }

  
  //Query Id Enumerators for Web Bridge Feature settings/options
  public  final static class WebBridgeQueryIds {
    /**
     * Like the other feature query classes below, numbering starts at 10, so ids in these classes
     * only need to be unique within the class.
     */
    public static final int VersionSupport = 10;
    public static final int UseVersionId = 11;
    public static final int AlwaysAllowMixedContent = 12;
    public static final int EnableXwalkMigration = 13;
  }
  
  
  //Query Id Enumerators for voice command features
  public  final static class VoiceCommandQueryIds {
    public static final int GoogleVoiceCommand = 10;
    public static final int GoogleAssistant = 11;
    public static final int VoiceProvider = 12;
    public static final int VoiceBaiduSDK = 13;
    public static final int GoogleAssistantOnDevice = 14;
  }
  
  
  /**
   * Query Id Enumerators for web client refresh settings
   */
  public  final static class RefreshWebClientQueryIds {
    public static final int IsEnabled = 10;
    public static final int RefreshLocalTime = 11;
    public static final int RefreshWindow = 12;
    public static final int RefreshCountdown = 13;
    public static final int WorkingSetLimit = 14;
    public static final int WorkingSetMonitorInterval = 15;
    public static final int AlertDialogTitle = 16;
    public static final int AlertDialogMessage = 17;
    public static final int EnableTrimMemory = 18;
  }


  /**
   * Query Id Enumerators for device options
   */
  public  final static class DeviceOptionsQueryIds {
    /**
     * Numbering starts at 10, matching the other per-service query-id classes.
     */
    public static final int DisableTalkBack = 10;
    public static final int EnableTIF = 11;
    public static final int DeferOnPauseHandler = 12;
  }




  /** Query Id Enumerators for VideoPlayer Settings */
  public  final static class VideoPlayerSettingsQueryIds {
    public static final int DefaultLanguageTrackQueryID   = 10;
    public static final int DefaultTextTrackQueryID       = 11;
    public static final int DefaultCCSettingQueryID       = 12;
    public static final int DefaultMaxBitrateQueryID      = 13;
    public static final int DefaultMinBitrateQueryID      = 14;
    public static final int DefaultStartingBitrateQueryID = 15;
    public static final int DefaultCDNUrlQueryID          = 16;
    public static final int TimeshiftBufferSizeID         = 17;
    public static final int EnableTenantIdQueryID         = 18;
    public static final int TargetLoudnessQueryID         = 19;
    public static final int EnableTunnelingQueryID               = 20;
    public static final int ForceSecureAudioCodecsForDashQueryID = 21;
    public static final int EnableHdmiConnectionStateQueryID     = 22;
    /**
     * Listed out of numeric order: 25 sits here while 23 and 24 follow below. The ids are still
     * unique from 10 to 28, but a new one has to be checked against the full list, not just the
     * last line.
     */
    public static final int EnableEarlyTuneQueryID     = 25;

    /**
     * 23 and 24 fill the gap left before EnableEarlyTuneQueryID (25); the next free id is 29.
     */
    public static final int DefaultVideoSizeSettingQueryID = 23;
    public static final int ManifestRetryDelayID           = 24;
    public static final int HTTPMaxManifestRetryID                       = 26;
    public static final int MaxGoBackLiveTimeoutID                       = 27;
    public static final int EnableBackToLiveTimerID                       = 28;
  }



  /** Platform key flags */
  public final static class PlatformKeys {

    /**
     * Each key is a distinct power of two, so keys can be OR-ed into one int mask and tested with
     * AND; a new key must use the next unused bit, 64.
     */
    public static final int Platform_Key_BACK = 1;
    public static final int Platform_Key_DPAD_CENTER = 2;
    public static final int Platform_Key_MENU = 4;
    public static final int Platform_Key_GUIDE = 8;
    public static final int Platform_Key_SEARCH = 16;
    public static final int Platform_Key_CAPTIONS = 32;

  }

  //Platform Support flags  Enum Mask: 1 << index
  public final static class PlatformFlags {

    //Supported Capabilities
    public static final long PlatformCapability_Supports_VSSP_Live = 1L << 36;
    /**
     * Capability flags take bits 32 through 42 of a long, above the device flags in bits 0 to 8,
     * so both kinds can share one 64-bit mask. The 1L suffix is needed: 1 << 32 on an int shifts
     * by 0 and gives 1, which would collide with PlatformDevice_isAndroid.
     */
    public static final long PlatformCapability_Supports_TIF = 1L << 32;
    public static final long PlatformCapability_Supports_GTVS = 1L << 33;
    public static final long PlatformCapability_Supports_DVR = 1L << 34;
    public static final long PlatformCapability_Supports_RTP_Live = 1L << 35;
    public static final long PlatformCapability_Supports_VSPP_VOD = 1L << 37;
    public static final long PlatformCapability_Supports_Baidu = 1L << 40;
    public static final long PlatformCapability_Supports_TimeShift = 1L << 38;
    public static final long PlatformCapability_Supports_InProgress_NDVR = 1L << 41;
    public static final long PlatformCapability_Supports_Multicast_EAS = 1L << 42;

    /**
     * Bit 39 fills the gap between TimeShift (38) and Baidu (40); with this one the capability
     * bits 32 to 42 are all taken, so the next free bit is 43.
     */
    public static final long PlatformCapability_Supports_GoogleAssistant = 1L << 39;   //GoogleAssistant Services Available and Accessible

    //Platform Device Capabilities/other flags  -  enumeration related to specifc UC Platform Capability of the device
    public static final long PlatformDevice_isAndroid    = 0x01; //OS Type indicator
    public static final long PlatformDevice_isLinux      = 0x02; //OS Type indicator
    public static final long PlatformDevice_isIOS        = 0x03; //OS Type indicator
    public static final long PlatformDevice_isOSX        = 0x04; //OS Type indicator
    public static final long PlatformDevice_isWindows    = 0x05; //OS Type indicator
    /**
     * Masks bits 0 to 3, which holds OS values 0 to 15; the single-bit device flags below start at
     * bit 4 so they never overlap this field.
     */
    public static final long PlatformDevice_OS_Mask      = 0x0F; //  Lower 4 bits dedicated Mask
    /**
     * Declared out of order; the single-bit flags use bits 4, 5, 6, 7 and 8, each set once, so the
     * next free device bit is 9.
     */
    public static final long PlatformDevice_hasUCPlayer  = 1L << 7; //Bit 7
    public static final long PlatformDevice_isUCSTB      = 1L << 4; //Bit 4
    public static final long PlatformDevice_isOTTSTB     = 1L << 5; //Bit 5
    public static final long PlatformDevice_isPrivileged = 1L << 6; //Bit 6

    public static final long PlatformDevice_isStreamManaged = 1L << 8; //Bit 8
  }


  // Constants for crash dump encoding failures
  public static final int UCStatus_CrashDump_CompressFailed         = 631;
  public static final int UCStatus_CrashDump_Base64EncodeFailed     = 632;
  public static final int UCStatus_CrashDump_JSONEncodeFailed       = 633;
  public static final int UCStatus_CrashDump_JSONStringExtraction_Failed       = 634;

  // Constants for App Launcher
  public static final int UCStatus_AppLaunchErrors = 550;
  public static final int UCStatus_AppLaunch_AppNotFound = 551;
  public static final int UCStatus_AppLaunch_InvalidParameter = 552;
  public static final int UCStatus_AppLaunch_LaunchFailed = 553;
  public static final int UCStatus_AppLaunch_UnknownFailure = 554;

  // Constants for Bluetooth
  public static final int UCStatus_BluetoothLE_AlreadyStarted	= 651;
  public static final int UCStatus_BluetoothLE_NotStarted		= 652;

  // Constants for UDP

  public static final int UCStatus_UDPSocketErrors                         = 520;
  public static final int UCStatus_UDPSocket_AlreadyBound                  = 521;
  public static final int UCStatus_UDPSocket_NotBound                      = 522;
  public static final int UCStatus_UDPSocket_SendFailed                    = 523;
  public static final int UCStatus_UDPSocket_BindFailed                    = 524;
  public static final int UCStatus_UDPSocket_CannotDetermineLocalAddress   = 525;
  public static final int UCStatus_UDPSocket_CreateThreadFailed            = 526;

  /**
   * Player states are plain ints from 0 to 8 with no gaps.
   */
  public static final int VideoPlayerState_Unknown     = 0;
  public static final int VideoPlayerState_NoPlayer    = 1;
  public static final int VideoPlayerState_Preparing   = 2;
  public static final int VideoPlayerState_Playing     = 3;
  public static final int VideoPlayerState_Paused      = 4;
  public static final int VideoPlayerState_FastForward = 5;
  public static final int VideoPlayerState_Rewinding   = 6;
  public static final int VideoPlayerState_Seeking     = 7;
  public static final int VideoPlayerState_Inactive    = 8;

  public static final int UMC_STATUS_DOWNLOADING_SEGMENT_TIMEOUT_ERROR = 800;
  public static final int UMC_STATUS_DOWNLOADING_SEGMENT_ERROR         = 801;

  public static final int UMC_STATUS_MANIFEST_DOWNLOAD_TIMEOUT = 820;
  public static final int UMC_STATUS_MANIFEST_DOWNLOAD_ERROR = 821;
  public static final int UMC_STATUS_MANIFEST_PARSING_ERROR = 825;
  /**
   * Unlike the 800-range download and manifest codes around it, this one is 113, in the lower
   * range shared with 109, 115 and 128.
   */
  public static final int UMC_STATUS_DOWNLOAD_FAILED = 113;
  public static final int UMC_STATUS_NO_NETWORK_ERROR = 831;
  /**
   * Listed after 831 but numerically lower; the connectivity codes are 830 and 831.
   */
  public static final int UMC_STATUS_SERVER_CONNECTIVITY_ERROR = 830;


  public static final int UMC_STATUS_INVALID_URL = 109;
  public static final int UMC_STATUS_MEDIA_PLAYER_ERROR = 115;
  public static final int UMC_STATUS_INSUFFICIENT_BANDWIDTH = 128;

  public static final int UMC_STATUS_MEDIA_PLAYER_VO_CONNECTION_FAIL = 900;
  public static final int UMC_STATUS_MEDIA_PLAYER_VO_DRM_FAIL = 901;
  public static final int UMC_STATUS_MEDIA_PLAYER_VO_CODEC_NOT_SUPPORT = 902;
  public static final int UMC_STATUS_MEDIA_PLAYER_VO_CONNECTION_REJECTED = 903;
  public static final int UMC_STATUS_MEDIA_PLAYER_VO_DRM_NOT_SECURE = 904;
  public static final int UMC_STATUS_MEDIA_PLAYER_VO_DRM_AV_OUT_FAIL = 905;
  public static final int UMC_STATUS_MEDIA_PLAYER_VO_PLAYLIST_PARSE_ERR = 906;
  public static final int UMC_STATUS_MEDIA_PLAYER_VO_LICENSE_FAIL = 907;
  public static final int UMC_STATUS_MEDIA_PLAYER_VO_ERROR = 908;
  public static final int UMC_STATUS_MEDIA_PLAYER_VO_MEDIACODEC_CRYPTOEXCEPTION = 909;
  /**
   * The 900 to 909 block is followed by a separate 146 to 150 run and 219, so these codes are not
   * contiguous and cannot be range-checked as one block.
   */
  public static final int UMC_STATUS_INSUFFICIENT_OUTPUT_PROTECTION_ERROR = 146;
  public static final int UMC_STATUS_WV_KEY_RESPONSE_TIMEOUT = 147;
  public static final int UMC_STATUS_COMPROMISED_DEVICE_DETECTED = 148;
  public static final int UMC_STATUS_MALICIOUS_APP_DETECTED = 149;
  public static final int UMC_STATUS_FAIRPLAY_MEDIA_LICENSE_EXPIRED = 150;
  public static final int UMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_HDMI = 219;


  /** Enum that gives information on a notification that is to be picked up by the JS layer instances for handling */
  public enum EUMCPlayerCbType
  {
    UMC_PLAYER_CB_BUFFERING_START,
    UMC_PLAYER_CB_BUFFERING_END,
    UMC_PLAYER_CB_VIDEO_BITRATE_CHANGED,
    UMC_PLAYER_CB_AUDIO_BITRATE_CHANGED,
    UMC_PLAYER_CB_MEDIA_TYPE_CHANGED,
    UMC_PLAYER_CB_PLAY_READY,
    UMC_PLAYER_CB_PLAY_STARTED,
    UMC_PLAYER_CB_PLAY_STOPPED,
    UMC_PLAYER_CB_PLAY_PAUSED,
    UMC_PLAYER_CB_AUDIO_MUTED,
    UMC_PLAYER_CB_AUDIO_UNMUTED,
    UMC_PLAYER_CB_PLAY_COMPLETE,
    UMC_PLAYER_CB_SEEK_COMPLETE,
    UMC_PLAYER_CB_PLATFORM_DATA,
    UMC_PLAYER_CB_PROGRAM_CHANGED,
    UMC_PLAYER_CB_DROPPED_FRAMES,
    UMC_PLAYER_CB_BYTES_TRANSFERRED,
    UMC_PLAYER_CB_TRANSFER_DURATION,
    UMC_PLAYER_CB_EXTERNAL_PLAYBACK_ACTIVE,
    UMC_PLAYER_CB_EXTERNAL_PLAYBACK_NOTACTIVE,
    UMC_PLAYER_CB_AIRPLAY_VIDEO_ACTIVE,
    UMC_PLAYER_CB_AIRPLAY_VIDEO_NOTACTIVE,
    UMC_PLAYER_CB_THROUGHPUT_SAMPLES,
    UMC_PLAYER_CB_BUFFER_UNDERRUN,
    UMC_PLAYER_CB_PLAYER_CREATED,
    UMC_PLAYER_CB_PRELOAD_COMPLETE,
    UMC_PLAYER_CB_TRACKS_CHANGED,
    UMC_PLAYER_CB_RENDERED_FIRST_FRAME,
    /**
     * Enum members are indexed by ordinal, starting at 0 for BUFFERING_START. UMC_PLAYER_CB_MAX is
     * the count of real callback types, so new types must go before it and existing ones must not
     * be reordered if ordinals cross the JS boundary.
     */
    UMC_PLAYER_CB_MAX
  }
  public enum EUMCTypeMedia {
    IMC_MEDIA_TYPE_PURE_AUDIO,
    IMC_MEDIA_TYPE_PURE_VIDEO,
    IMC_MEDIA_TYPE_AUDIO_VIDEO,
    /**
     * IMC_MEDIA_TYPE_MAX comes last and equals the number of real media types, which is 3.
     */
    IMC_MEDIA_TYPE_MAX,
  };

  /** Enum that gives information on a DRM related operation that is to be picked up by the JS layer
   * instances for handling */
  public enum EUMCPlayerDrmCbType {
    UMC_PLAYER_WIDEVINE_LICENSE,
    UMC_PLAYER_SPC_KEY,
    UMC_PLAYER_AC_KEY,
    UMC_PLAYER_SPC_INTERTRUST_KEY,
    UMC_PLAYER_FP_PERSISTENT_LICENSE,
    /**
     * UMC_PLAYER_DRM_CB_MAX comes last and equals the count of real DRM callback types, which is
     * 5.
     */
    UMC_PLAYER_DRM_CB_MAX
  };

  /*-----------------------------------------------------------------------------------------------
   * Types of bug report file inclusions
   *-----------------------------------------------------------------------------------------------
   */
  public enum BugReportInclusions{

    // Bug report will include device screen shot
    BRIncludeScreenShot  ( 1 << 0 ),

    // Bug report will include webapp log
    BRIncludeWebLog  ( 1 << 1 ),

    // Bug report will include crash log
    BRIncludeCrashLog  ( 1 << 2 ),

    // Bug report will include others
    BRIncludeFullLog( 1 << 3 ),

    // Bug report will include player logs
    BRIncludePlayerLogs (1 << 4),

    // Bug report will include XMLScript
    BRIncludeXMLScript (1 << 5);

    /**
     * Each inclusion carries its own bit from 1 << 0 to 1 << 5 (1, 2, 4, 8, 16, 32), so several
     * can be OR-ed into one int; screenshot plus crash log, for example, is 1 | 4 = 5. The ordinal
     * is not used for the mask.
     */
    private int value;
    BugReportInclusions(int value)
    {
      this.value = value;
    }

    /**
     * Returns the bit value, not the ordinal: BRIncludeXMLScript returns 32 while its ordinal is
     * 5.
     */
    public int value()
    {
      return this.value;
    }
  }
}
