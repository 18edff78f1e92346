/*
 * Collects the numeric codes, string keys, storage paths and tuning numbers that the rest of the
 * package shares, as static fields of one class with no methods. Public members form the outward
 * vocabulary: log levels, modes, property keys, status codes, states and player ids. Protected
 * members, such as HTTP header names, tag strings, paths and buffer and retry figures, are visible
 * only within this package and to subclasses. Most fields are compile-time constants, which the
 * Java compiler copies into every class that reads them, so an edit here takes effect only after
 * those classes are recompiled. Fields whose value is not a constant expression, such as the
 * storage paths, are computed when the class is initialized.
 */
package com.cytetor.android.imc;

import android.os.Environment;

public class ImcConstants {

    // ******************* common constants
    public static final int IMC_LOG_ERROR = 0;
    public static final int IMC_LOG_INFO = 1;
    public static final int IMC_LOG_DEBUG = 2;

    // http protocol
    public static final int IMC_HTTP_PROTOCOL = 1;
    public static final int IMC_RTSP_PROTOCOL = 0;

    /**
     * Mode values 0 to 3 also serve as indexes into IMC_MODES; for example,
     * IMC_MODES[IMC_MODE_OFFLINE] is the entry at index 2. The UMC_MODE_* codes start at 10, so
     * the two mode families never share a value.
     */
    public static final int IMC_MODE_ADAPTIVE = 0;
    public static final int IMC_MODE_DOWNLOAD = 1;

    public static final int IMC_MODE_OFFLINE = 2;
    public static final int IMC_MODE_LIVE = 3;

    /**
     * The configurable default of 3 manifest retries is half of IMC_HTTP_MAX_MANIFEST_RETRY (6).
     * The two are separate fields, so changing one does not move the other.
     */
    public final static int IMC_CONF_DEFAULT_HTTP_MAX_MANIFEST_RETRY_COUNT = 3;
    public final static boolean IMC_CONF_DEFAULT_ENABLE_EARLY_TUNE = false;
    public final static int IMC_CONF_DEFAULT_MANIFEST_RETRY_DELAY_IN_SEC = 0;

    /**
     * The two encryption types take 0 and 1, so a zero-initialized field reads as TYPE1.
     */
    public static final int IMC_ENCRYPTION_TYPE1 = 0;
    public static final int IMC_ENCRYPTION_TYPE2 = 1;

    public static final int IMC_HTTP_MAX_MANIFEST_RETRY = 6;
    public static final int IMC_HTTP_MAX_SEGMENT_RETRY = 1;
    public static final int IMC_HTTP_MAX_RETRY = 3;
    /**
     * FOREVER is -1, below every nonnegative count above it, so it can never equal a finite retry
     * count.
     */
    public static final int IMC_HTTP_FOREVER_RETRY = -1;

    /**
     * Each property key string is spelled exactly like its own field name. These IMC keys and the
     * UMC_PROPERTY_* keys below differ by prefix, so a value stored under one key is not found
     * under the other, even when the rest of the name matches.
     */
    public static final String IMC_PROPERTY_SESSION_SHIFT = "IMC_PROPERTY_SESSION_SHIFT";
    public static final String IMC_PROPERTY_SESSION_SHIFT_SHARED = "IMC_PROPERTY_SESSION_SHIFT_SHARED";
    public static final String IMC_PROPERTY_BOOKMARK = "IMC_PROPERTY_BOOKMARK";
    public static final String IMC_PROPERTY_AD_THRESHOLD = "IMC_PROPERTY_AD_THRESHOLD";
    public static final String IMC_PROPERTY_ENCRYPTION_TYPE = "IMC_PROPERTY_ENCRYPTION_TYPE";
    public static final String IMC_PROPERTY_ANALYTICS = "IMC_PROPERTY_ANALYTICS";
    /**
     * ALLOW_CELLULAR is the only IMC key here without a UMC_PROPERTY_* counterpart in this class.
     */
    public static final String IMC_PROPERTY_ALLOW_CELLULAR = "IMC_PROPERTY_ALLOW_CELLULAR";
    public static final String IMC_PROPERTY_START_BITRATE = "IMC_PROPERTY_START_BITRATE";
    public static final String IMC_PROPERTY_PLAYER = "IMC_PROPERTY_PLAYER";
    public static final String IMC_PROPERTY_HW_ACCELERATION = "IMC_PROPERTY_HW_ACCELERATION";
    public static final String IMC_PROPERTY_RGB = "IMC_PROPERTY_RGB";
    public static final String IMC_PROPERTY_LOCATION_INFO = "IMC_PROPERTY_LOCATION_INFO";

    /**
     * Media types 0 to 2 are gapless; AUDIO_VIDEO at 2 is neither of the two pure values.
     */
    public static final int IMC_MEDIA_TYPE_PURE_AUDIO = 0;
    public static final int IMC_MEDIA_TYPE_PURE_VIDEO = 1;
    public static final int IMC_MEDIA_TYPE_AUDIO_VIDEO = 2;

    /**
     * NONE is 0, the value an int field holds before any profile is assigned.
     */
    public static final int IMC_PROFILE_NONE = 0;
    public static final int IMC_PROFILE_HIGH = 1;
    public static final int IMC_PROFILE_LOW = 2;
    public static final int IMC_PROFILE_TV = 3;

    public static final int IMC_HOME_STATUS_IN = 0;
    public static final int IMC_HOME_STATUS_OUT = 1;
    public static final int IMC_HOME_STATUS_UNKNOWN = 2;

    /**
     * Info types run without gaps from 0 to 8, and the three DOWNLOAD_* entries take the last
     * three values, 6 to 8.
     */
    public static final int IMC_INFO_TYPE_VAST_RESPONSE = 0;
    public static final int IMC_INFO_TYPE_NETWORK_UP = 1;
    public static final int IMC_INFO_TYPE_NETWORK_DOWN = 2;
    public static final int IMC_INFO_TYPE_NIELSEN_ID3 = 3;
    public static final int IMC_INFO_TYPE_PROGRAM_CHANGED = 4;
    public static final int IMC_INFO_TYPE_PRELOAD_COMPLETE = 5;
    public static final int IMC_INFO_TYPE_DOWNLOAD_SEGMENTS_DOWNLOADED = 6;
    public static final int IMC_INFO_TYPE_DOWNLOAD_SEGMENTS_EXPECTED = 7;
    public static final int IMC_INFO_TYPE_DOWNLOAD_MEDIA_SIZE = 8;

    /**
     * Success is 0 and every failure status is 100 or more. The generic FAILURE code 100 equals
     * IMC_STATUS_CLIENT_ERROR_MIN, so it falls inside the client range itself.
     */
    public static final int IMC_STATUS_SUCCESS = 0;
    public static final int IMC_STATUS_FAILURE = 100;
    public static final int IMC_STATUS_FILE_FORMAT_UNKNOWN = 101;
    public static final int IMC_STATUS_NO_NETWORK = 102;
    public static final int IMC_STATUS_HTTP_CONNECTION_FAILED = 103;
    public static final int IMC_STATUS_HTTP_ERROR = 104;
    public static final int IMC_STATUS_INVALID_HTTP_RESPONSE = 105;
    public static final int IMC_STATUS_NO_ENOUGH_SPACE = 106;

    public static final int IMC_STATUS_DRMAGENT_FAILED = 107;
    public static final int IMC_STATUS_INVALID_IMCCONF = 108;
    public static final int IMC_STATUS_INVALID_URL = 109;
    public static final int IMC_STATUS_INVALID_MEDIA_UID = 110;
    public static final int IMC_STATUS_INVALID_OWNER_UID = 111;
    public static final int IMC_STATUS_INVALID_MODE = 112;
    public static final int IMC_STATUS_DOWNLOAD_FAILED = 113;
    public static final int IMC_STATUS_INVALID_STATE = 114;
    public static final int IMC_STATUS_MEDIA_PLAYER_ERROR = 115;
    public static final int IMC_STATUS_SDCARD_NOT_MOUNTED = 116;
    public static final int IMC_STATUS_FILE_TOO_LARGE = 117;
    public static final int IMC_STATUS_EXCEED_MAX_BANDWIDTH = 118;
    public static final int IMC_STATUS_EXCEED_MAX_FILESIZE = 119;
    public static final int IMC_STATUS_DEVICE_REGISTERED = 120;
    public static final int IMC_STATUS_DEVICE_REGISTER_FAILED = 121;
    public static final int IMC_STATUS_MEDIA_PATH_UNKNOWN = 122;
    public static final int IMC_STATUS_MEDIA_INFO_PARSE_ERROR = 123;
    public static final int IMC_STATUS_MEDIA_NOT_FOUND = 124;
    public static final int IMC_STATUS_INVALID_PARAMETER = 125;
    public static final int IMC_STATUS_BELOW_MIN_BANDWIDTH = 126;
    public static final int IMC_STATUS_INVALID_BANDWIDTH_PARAMETERS = 127;
    public static final int IMC_STATUS_INSUFFICENT_BANDWIDTH = 128;
    public static final int IMC_STATUS_NO_BITRATE_FOUND = 129;
    public static final int IMC_STATUS_LIVESTREAM_DOWN = 130;
    public static final int IMC_STATUS_BAD_PREVIEW_PARAMETER = 131;
    public static final int IMC_STATUS_EXCEED_MAX_RATING = 132;

    public static final int IMC_STATUS_OS_VERSION_NOT_SUPPORTED = 133;
    public static final int IMC_STATUS_STREAM_BLACKOUT = 134;
    public static final int IMC_STATUS_OUT_OF_MEMORY = 135;
    public static final int IMC_STATUS_USER_ID_CHANGED = 136;
    public static final int IMC_STATUS_STSTOKEN_SET_IN_WRONG_STATE = 137;
    public static final int IMC_STATUS_EXCEED_MAX_STREAM_COUNT = 138;
    public static final int IMC_STATUS_MDSTOKEN_GET_IN_WRONG_STATE = 139;
    public static final int IMC_STATUS_STREAM_COUNT_ACC_UNREACHABLE = 140;
    public static final int IMC_STATUS_MEDIA_TYPE_MISMATCH = 141;
    public static final int IMC_STATUS_MEDIA_IS_NOT_SUPPORTED = 142;
    /**
     * The CLIENT, C and DRMAGENT MAX values are each one above the highest code listed in their
     * group. For example, 143 follows MEDIA_IS_NOT_SUPPORTED at 142, so a MAX value is not itself
     * a named status.
     */
    public static final int IMC_STATUS_CLIENT_ERROR_MIN = 100;
    public static final int IMC_STATUS_CLIENT_ERROR_MAX = 143;
    /**
     * The C range holds one named code, 144, which equals C_ERROR_MIN. Codes 146 to 152 follow
     * C_ERROR_MAX (145) and so lie outside both bounded ranges above.
     */
    public static final int IMC_STATUS_C_ERROR_MIN = 144;
    public static final int IMC_STATUS_INSUFFICIENT_ALLOCATED_MEMORY = 144;
    public static final int IMC_STATUS_C_ERROR_MAX = 145;
    public static final int IMC_STATUS_INSUFFICIENT_OUTPUT_PROTECTION_ERROR = 146;
    public static final int IMC_STATUS_WV_KEY_RESPONSE_TIMEOUT = 147;
    public static final int IMC_STATUS_COMPROMISED_DEVICE_DETECTED = 148;
    public static final int IMC_STATUS_MALICIOUS_APP_DETECTED = 149;
    public static final int IMC_STATUS_FAIRPLAY_MEDIA_LICENSE_EXPIRED = 150;
    public static final int IMC_STATUS_SEGMENT_DOWNLOADED_IN_BACKGROUND = 151;
    public static final int IMC_STATUS_OUT_OF_COUNTRY = 152;

    /**
     * The DRM agent codes fill 200 to 221 without gaps, so subtracting
     * IMC_STATUS_DRMAGENT_ERROR_MIN gives 0 to 21. For example, RIGHTS_EXPIRED at 206 gives 6.
     */
    public static final int IMC_STATUS_DRMAGENT_ERROR_MIN = 200;
    public static final int IMC_STATUS_DRMAGENT_DEVICE_NOT_REGISTERED = 200;
    public static final int IMC_STATUS_DRMAGENT_RE_REGISTER_DEVICE = 201;
    public static final int IMC_STATUS_DRMAGENT_INVALID_RIGHTS = 202;
    public static final int IMC_STATUS_DRMAGENT_UPDATE_FAILED = 203;
    public static final int IMC_STATUS_DRMAGENT_INVALID_MEDIA_ID = 204;
    public static final int IMC_STATUS_DRMAGENT_MISSING_RIGHTS = 205;
    public static final int IMC_STATUS_DRMAGENT_RIGHTS_EXPIRED = 206;
    public static final int IMC_STATUS_DRMAGENT_CLOCK_MOVED_BACK = 207;
    public static final int IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_PHONE = 208;
    public static final int IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_TABLET = 209;
    public static final int IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_WIFI = 210;
    public static final int IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_CELL = 211;
    public static final int IMC_STATUS_DRMAGENT_INVALID_USER = 212;
    public static final int IMC_STATUS_DRMAGENT_BLOCKED_USER = 213;
    public static final int IMC_STATUS_DRMAGENT_BLOCKED_DEVICE = 214;
    public static final int IMC_STATUS_DRMAGENT_INVALID_MESSAGE = 215;
    public static final int IMC_STATUS_DRMAGENT_MEDIA_NOT_YET_ACTIVE = 216;
    public static final int IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_STB = 217;
    public static final int IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_JAILBROKEN = 218;
    public static final int IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_HDMI = 219;
    public static final int IMC_STATUS_DRMAGENT_NO_RIGHTS_FOR_OUT_OF_HOME = 220;
    public static final int IMC_STATUS_DRMAGENT_UC_CALLBACK_INVALID = 221;
    public static final int IMC_STATUS_DRMAGENT_ERROR_MAX = 222;

    /**
     * The AMP codes are declared out of numeric order (428, 506, 502, 503).
     * IMC_STATUS_AMP_ERROR_MAX equals IMC_STATUS_ERROR_MAX at 826, far above the highest AMP code,
     * 506.
     */
    public static final int IMC_STATUS_AMP_INVALID_PROFILE = 428;
    public static final int IMC_STATUS_AMP_ACCOUNT_FROZEN = 506;
    public static final int IMC_STATUS_AMP_INVALID_DEVICE = 502;
    public static final int IMC_STATUS_AMP_INVALID_REQUEST = 503;
    public static final int IMC_STATUS_AMP_ERROR_MAX = 826;

    /**
     * These codes skip 822. IMC_STATUS_ERROR_MAX (826) is one above the highest of them, 825.
     */
    public static final int IMC_STATUS_MISSING_MANIFEST = 821;
    public static final int IMC_STATUS_BEACON_PARSING_ERROR = 823;
    public static final int IMC_STATUS_BEACON_VALIDATION_ERROR = 824;
    public static final int IMC_STATUS_MANIFEST_PARSING_ERROR = 825;

    public static final int IMC_STATUS_ERROR_MAX = 826;

    // header user agent
    protected final static String HTTP_USER_AGENT_HEADER = "User-Agent";
    protected static final String HTTP_USER_AGENT_HEADER_VALUE = "E///MRR-MC";

    protected static final String HTTP_CYTETOR_PLAYER_HEADER = "CytetorPlayer";
    protected static final String HTTP_CYTETOR_APP_HEADER = "CytetorApp";
    protected static final String HTTP_CYTETOR_DEVICE_PROFILE_HEADER = "CytetorDeviceProf";
    protected static final String HTTP_CYTETOR_IMC_HEADER = "CytetorIMC";
    protected final static String HTTP_CYTETOR_DRM_HEADER = "CytetorDRM";
    protected final static String HTTP_CYTETOR_STS_TOKEN_HEADER = "CytetorSTSToken";

    /**
     * The play states 0 to 5, buffering 6 and 7, download 8 to 13, ads 14 and 15, and DONE at 16
     * form one gapless sequence. A zero-initialized state field therefore reads as PLAY_NONE.
     */
    public static final int IMC_STATE_PLAY_NONE = 0;
    public static final int IMC_STATE_PLAY_STARTED = 1;
    public static final int IMC_STATE_PLAY_PAUSED = 2;
    public static final int IMC_STATE_PLAY_RESUMED = 3;
    public static final int IMC_STATE_PLAY_STOPPED = 4;
    public static final int IMC_STATE_PLAY_COMPLETED = 5;
    public static final int IMC_STATE_BUFFERING_STARTED = 6;
    public static final int IMC_STATE_BUFFERING_STOPPED = 7;
    public static final int IMC_STATE_DOWNLOAD_STARTED = 8;
    public static final int IMC_STATE_DOWNLOAD_STOPPED = 9;
    public static final int IMC_STATE_DOWNLOAD_COMPLETED = 10;
    public static final int IMC_STATE_DOWNLOAD_PAUSED = 11;
    public static final int IMC_STATE_DOWNLOAD_RESUMED = 12;
    public static final int IMC_STATE_DOWNLOAD_CANCELLED = 13;
    public static final int IMC_STATE_ADS_STARTED = 14;
    public static final int IMC_STATE_ADS_COMPLETED = 15;
    public static final int IMC_STATE_DONE = 16;

    /**
     * Player ids run from 0 to 6, but UNKNOWN sits at 5 with another id at 6 after it. UNKNOWN is
     * therefore not the highest value and cannot act as an upper bound in a range check.
     */
    public static final int IMC_PLAYER_NATIVE_HLS = 0;
    public static final int IMC_PLAYER_NATIVE_RTSP = 1;
    public static final int IMC_PLAYER_NEXPLAYER = 2;
    public static final int IMC_PLAYER_TELVINEX = 3;
    public static final int IMC_PLAYER_NXP = 4;
    public static final int IMC_PLAYER_UNKNOWN = 5;
    public static final int IMC_PLAYER_EXOPLAYER = 6;

    /**
     * Only three of the seven player ids have a string form in this class.
     */
    public static final String IMC_PLAYER_NATIVE_HLS_STRING = "native-HLS";
    public static final String IMC_PLAYER_UNKNOWN_STRING = "UNKNOWN";
    public static final String IMC_PLAYER_TELVINEX_STRING = "VO-HLS";

    /**
     * RGB_16 is 0 and RGB_32 is 1, so the number is not the bit depth itself.
     */
    public static final int IMC_RGB_16 = 0;
    public static final int IMC_RGB_32 = 1;

    public static final int IMC_ORIENTATION_DEFAULT = 0;
    public static final int IMC_ORIENTATION_PORTRAIT = 1;
    public static final int IMC_ORIENTATION_LANDSCAPE = 2;

    /**
     * Edge types run without gaps from 0 to 5, with NONE at 0.
     */
    public static final int IMC_FONT_EDGE_TYPE_NONE = 0;
    public static final int IMC_FONT_EDGE_TYPE_RAISED = 1;
    public static final int IMC_FONT_EDGE_TYPE_DEPRESSED = 2;
    public static final int IMC_FONT_EDGE_TYPE_UNIFORM = 3;
    public static final int IMC_FONT_EDGE_TYPE_LEFT_DROP_SHADOW = 4;
    public static final int IMC_FONT_EDGE_TYPE_RIGHT_DROP_SHADOW = 5;

    /**
     * Tag strings are lowercase keys that mix underscores and hyphens, such as rotation_interval
     * beside audio-samples. Each one must be copied exactly; it cannot be derived from the field
     * name.
     */
    protected static final String TAG_ACC_SPROP = "sprop";
    protected static final String TAG_ACC_TRACK = "track";
    protected static final String TAG_ACC_ROTATION_INTERVAL = "rotation_interval";
    protected static final String TAG_ACC_START_OFFSET = "start_offset";
    protected static final String TAG_ACC_AUDIO_SAMPLES = "audio-samples";
    protected static final String TAG_ACC_VIDEO_SAMPLES = "video-samples";
    protected static final String TAG_ACC_BEACON = "beacon_interval";
    protected static final String TAG_ACC_SEQUENCE_NUMBER = "sequence_number";
    protected static final String TAG_ACC_TIME_SHIFT_URL = "timeshift-url";

    protected static final String TAG_ACC_FORMAT = "format";
    protected static final String TAG_ACC_VERSION = "version";
    protected static final String TAG_ACC_NAME = "name";
    protected static final String TAG_ACC_LIVE = "live";
    protected static final String TAG_ACC_TYPE = "type";
    protected static final String TAG_ACC_DEFAULT = "default";
    /**
     * Unlike every other tag here, this one includes angle brackets.
     */
    protected static final String TAG_ACC_ERROR = "<error>";
    protected static final String TAG_ACC_BOOKMARK = "bookmark";

    protected static final String TAG_ACC_DATA = "data";
    protected static final String TAG_ACC_ID = "id";
    protected static final String TAG_ACC_SUBTITLES = "subtitles";
    protected static final String TAG_ACC_SUBTITLE = "subtitle";
    protected static final String TAG_ACC_AUDIO_TRACKS = "audio_tracks";
    protected static final String TAG_ACC_AUDIO_TRACK = "audio_track";
    protected static final String TAG_ACC_CAPTION = "caption";
    protected static final String TAG_ACC_MARKERS = "markers";
    protected static final String TAG_ACC_MARKER = "marker";
    /**
     * The UMC log levels reverse the IMC order: UMC_LOG_DEBUG and IMC_LOG_ERROR are both 0. A
     * threshold comparison carried across the two families therefore inverts its meaning.
     */
    public static final int UMC_LOG_DEBUG = 0;
    public static final int UMC_LOG_ERROR = 2;
    public static final int UMC_LOG_INFO = 1;
    /**
     * UMC modes use 10 to 12, with UMC_MODE_MAX at 13, one above the highest. This keeps them
     * apart from the IMC modes 0 to 3.
     */
    public static final int UMC_MODE_DOWNLOAD = 11;
    public static final int UMC_MODE_MAX = 13;
    public static final int UMC_MODE_OFFLINE = 12;
    public static final int UMC_MODE_PLAY = 10;
    /**
     * There are sixteen UMC keys. Five of them have no IMC_PROPERTY_* counterpart:
     * FORCE_SECURE_AUDIO_CODECS_FOR_DASH, MAX_SEGMENT_LENGTH_MS, PLAYER_MODE, PREFERRED_CC_TYPE
     * and TARGET_LOUDNESS.
     */
    public static final String UMC_PROPERTY_AD_THRESHOLD = "UMC_PROPERTY_AD_THRESHOLD";
    public static final String UMC_PROPERTY_ANALYTICS = "UMC_PROPERTY_ANALYTICS";
    public static final String UMC_PROPERTY_BOOKMARK = "UMC_PROPERTY_BOOKMARK";
    public static final String UMC_PROPERTY_ENCRYPTION_TYPE = "UMC_PROPERTY_ENCRYPTION_TYPE";
    public static final String UMC_PROPERTY_FORCE_SECURE_AUDIO_CODECS_FOR_DASH = "UMC_PROPERTY_FORCE_SECURE_AUDIO_CODECS_FOR_DASH";
    public static final String UMC_PROPERTY_HW_ACCELERATION = "UMC_PROPERTY_HW_ACCELERATION";
    public static final String UMC_PROPERTY_LOCATION_INFO = "UMC_PROPERTY_LOCATION_INFO";
    public static final String UMC_PROPERTY_MAX_SEGMENT_LENGTH_MS = "UMC_PROPERTY_MAX_SEGMENT_LENGTH_MS";
    public static final String UMC_PROPERTY_PLAYER = "UMC_PROPERTY_PLAYER";
    public static final String UMC_PROPERTY_PLAYER_MODE = "UMC_PROPERTY_PLAYER_MODE";
    public static final String UMC_PROPERTY_PREFERRED_CC_TYPE = "UMC_PROPERTY_PREFERRED_CC_TYPE";
    public static final String UMC_PROPERTY_RGB = "UMC_PROPERTY_RGB";
    public static final String UMC_PROPERTY_SESSION_SHIFT = "UMC_PROPERTY_SESSION_SHIFT";
    public static final String UMC_PROPERTY_SESSION_SHIFT_SHARED = "UMC_PROPERTY_SESSION_SHIFT_SHARED";
    public static final String UMC_PROPERTY_START_BITRATE = "UMC_PROPERTY_START_BITRATE";
    public static final String UMC_PROPERTY_TARGET_LOUDNESS = "UMC_PROPERTY_TARGET_LOUDNESS";

    /**
     * Proxy states start at 1, so a zero-initialized value matches none of them.
     */
    protected static final int IMC_PROXY_STATE_STARTED = 1;
    protected static final int IMC_PROXY_STATE_STOPPED = 2;
    protected static final int IMC_PROXY_STATE_COMPLETED = 3;
    protected static final int IMC_PROXY_STATE_BAD_SEGMENT = 4;
    protected static final int IMC_PROXY_STATE_MISSING_SEGMENT = 5;

    /**
     * SD_CARD is not a compile-time constant. Environment.getExternalStorageDirectory() runs once,
     * when this class is initialized, and every path below is built from that single result.
     * Reading SD_CARD or any path built from it therefore triggers that initialization.
     */
    protected static final String SD_CARD = Environment.getExternalStorageDirectory().getPath();
    protected static final String CYTETOR_PATH = SD_CARD + "/ericsson";
    /**
     * Directory constants end with "/" so callers can append file names directly. CYTETOR_PATH has
     * no trailing slash.
     */
    protected static final String MEDIA_PATH = SD_CARD + "/ericsson/media/";
    /**
     * Each directory repeats the base literal instead of appending to CYTETOR_PATH, so changing
     * the base means editing every path here, not just CYTETOR_PATH.
     */
    protected static final String ADS_PATH = SD_CARD + "/ericsson/ads/";
    protected static final String LOG_PATH = SD_CARD + "/ericsson/log/";
    protected static final String MEDIA_PATH_OFFLINE = SD_CARD + "/ericsson/offline/";

    /**
     * The entry at index i is the name of mode value i for 0 to 3; index 4 has no matching
     * IMC_MODE_* int in this class. The field is not final, so it is read at run time rather than
     * inlined.
     */
    protected static String[] IMC_MODES = new String[]{
            "IMC_MODE_ADAPTIVE",
            "IMC_MODE_DOWNLOAD",
            "IMC_MODE_OFFLINE",
            "IMC_MODE_LIVE",
            "IMC_MODE_PREVIEW"
    };

    /**
     * -1 lies below every volume level 0 or above, so it cannot clash with a real reading.
     */
    public static final int IMC_CAST_VOLUME_UNKNOWN = -1;

    protected static final int IMC_PROFILE_SCREEN_WIDTH = 1024;

    /**
     * 10 * 1000 and 20 * 1000 fold to 10000 and 20000 at compile time, so HIGH is twice LOW.
     */
    protected final static int IMC_PLAYER_MIN_BUFFER_LOW = 10 * 1000;
    protected final static int IMC_PLAYER_MIN_BUFFER_HIGH = 20 * 1000;

    protected static final String PREFS_NAME_BOOKMARK = "IVP_BOOK_MARK";
    protected static final String PREFS_SAVE_ANALYTICS = "AMC_ANALYTICS";

    protected static final String IMC_DOWNLOAD = "IMC_DOWNLOAD";

    /**
     * These fold to 2000 and 5000, so the manifest interval limit is two and a half times the
     * general retry interval.
     */
    protected static final int IMC_HTTP_RETRY_INTERVAL = 2 * 1000;
    protected static final int IMC_HTTP_RETRY_MAX_MANIFEST_INTERVAL = 5 * 1000;

    /**
     * -1 is never a valid array index; using it as one throws ArrayIndexOutOfBoundsException, so
     * it must be tested for before indexing.
     */
    public static final int INVALID_TRACK_INDEX = -1;
    public static final int INVALID_RATE_INDEX = -1;

    /**
     * Message codes run from 0 to 7 without gaps. UNKNOWN is 0, the value a zero-initialized int
     * holds.
     */
    protected static final int IMC_MSG_UNKNOWN = 0;
    protected static final int IMC_MSG_SWITCH_TO_MOBILE = 1;
    protected static final int IMC_MSG_SWITCH_TO_WIFI = 2;
    protected static final int IMC_MSG_CALL_IDLE = 3;
    protected static final int IMC_MSG_CALL_OFFHOOK = 4;
    protected static final int IMC_MSG_CALL_RINGING = 5;
    protected static final int IMC_MSG_CALL_ENDED = 6;
    protected static final int IMC_MSG_NET_DISCONNECTED = 7;

    /**
     * The live buffer figure (3) is less than a third of the adaptive one (10).
     */
    protected static final int IMC_DOWNLOADER_LIVE_BUFFER = 3;
    protected static final int IMC_DOWNLOADER_ADAPTIVE_BUFFER = 10;

    protected static final int IMC_PREVIEW_MIN_DURATION = 10000;

    /**
     * Both codec strings are non-final statics. Unlike the constants around them, they are read
     * from this class at run time, and any assignment changes them for every reader.
     */
    protected static String AAC_VALID_CODEC = "aac";
    protected static String HE_AAC_VALID_CODEC = "he-aac";

    protected static final String LOCAL_HOST = "127.0.0.1";
    protected static final int HTTP_PROXY_PORT = 6010;
    protected static final int RTSP_PROXY_PORT = 5554;

    // disk utility constants
    protected static final int IMC_MINIMUM_FREE_DISK = 50000000;
    protected static final int IMC_DISK_CHECK_INTERVAL = 30000;
    protected static final int IMC_DISK_LOW_THRESHOLD = 20000000;

    protected static final int SEGMENT_INTERVAL = 10;

    protected static final String SEG_FILE_PREFIX = "seg-";

    // base cdn url
    protected static final String TAG_ACC_BASECDNURL = "base-url";
    protected static final String TAG_ACC_MEDIA_URL = "media-url";
    protected static final String TAG_ACC_FILE_SIZE = "filesize";
    protected static final String TAG_ACC_FILE_NAME = "filename";
    protected static final String TAG_ACC_RATE = "rate";
    protected static final String TAG_TOTAL_BITRATE = "bitrate";
    protected static final String TAG_ACC_AUDIO_BITRATE = "audio-bitrate";
    protected static final String TAG_ACC_VIDEO_BITRATE = "video-bitrate";
    protected static final String TAG_ACC_DURATION = "duration";
    protected static final String TAG_ACC_VIDEO_CODEC = "video-codec";
    protected static final String TAG_ACC_AUDIO_CODEC = "audio-codec";
    protected static final String TAG_ACC_AUDIO_CHANNELS = "audio-channels";
    protected static final String TAG_ACC_SEG_DURATION = "seg-duration";
    protected static final String TAG_ACC_TOTAL_SEGMENTS = "total-segs";
    protected static final String TAG_ACC_SEG_RESOLUTION = "resolution";
    protected static final String TAG_ACC_SEG = "segs";
    protected static final String TAG_ACC_MANIFEST_URI = "manifest-uri";
    protected static final String TAG_ACC_CDNS = "cdns";

    protected static final String TAG_ACC_DISPLAYNAME = "display_name";
    protected static final String TAG_ACC_GROUPNAME = "group_name";
    protected static final String TAG_ACC_LANGUAGE = "language";
    protected static final String TAG_ACC_CDN = "cdn";
    protected static final String TAG_ACC_DIR_LIMIT = "dir-limit";
    protected static final String TAG_ACC_ROLL = "roll";
    protected static final String TAG_ACC_PRIORITY = "priority";
    protected static final String TAG_ACC_THRESHOLD = "threshold";
    protected static final String TAG_ACC_FORCED = "forced";

    /**
     * These values do not match Android's ConnectivityManager.TYPE_WIFI (1) and TYPE_MOBILE (0),
     * so platform values must be mapped, not copied. A zero-initialized int reads as WIFI here,
     * not UNKNOWN (-1).
     */
    protected static final int IMC_CONNECTIVITY_WIFI = 0;
    protected static final int IMC_CONNECTIVITY_MOBILE = 1;
    protected static final int IMC_CONNECTIVITY_UNKNOWN = -1;

    /**
     * These subtype numbers equal Android's TelephonyManager NETWORK_TYPE_UMTS (3),
     * NETWORK_TYPE_EVDO_A (6), NETWORK_TYPE_HSDPA (8) and NETWORK_TYPE_LTE (13), so platform
     * subtype values compare directly.
     */
    protected static final int IMC_CONNECTIVITY_MOBILE_SUBTYPE_UMTS = 3;
    protected static final int IMC_CONNECTIVITY_MOBILE_SUBTYPE_EVDOA = 6;
    protected static final int IMC_CONNECTIVITY_MOBILE_SUBTYPE_HSDPA = 8;
    protected static final int IMC_CONNECTIVITY_MOBILE_SUBTYPE_LTE = 13;

    protected static final int BW_SWITCH_DELTA_PERCENT = 25;
    protected static final int BW_EVAL_CHUNKS = 3;

    /**
     * Live keeps and purges 5 each. The VOD figures keep 50 and purge 10, so the VOD keep count is
     * five times its purge count.
     */
    protected static final int LIVE_SEGMENTS_KEEP = 5;
    protected static final int LIVE_SEGMENTS_PURGE = 5;
    protected static final int VOD_SEGMENTS_KEEP = 50;
    protected static final int VOD_SEGMENTS_PURGE = 10;
    protected static final int STARTING_SEGMENTS_KEEP = 5;

    protected static final int BURST_BUFFER_PERCENTAGE = 100;
    protected static final int IMC_ABORT_DOWNLOAD_PERCENTAGE = 50;
    protected static final int BURST_FRAMES_START = 1;
    protected static final int BURST_FRAMES_SEEK = 300;

    /**
     * UNKNOWN is 0 here, unlike IMC_CONNECTIVITY_UNKNOWN (-1), so a zero-initialized storage field
     * already reads as UNKNOWN.
     */
    protected static final int DATA_STORAGE_UNKNOWN = 0;
    protected static final int DATA_STORAGE_SDCARD = 1;
    protected static final int DATA_STORAGE_MEMORY = 2;

    protected static final int ROLL_SOA_MEDIA = 1;
    protected static final int ROLL_SOA_ADS = 2;

    /**
     * ROLL is 2 and REGISTRATION is 1; they are declared out of numeric order.
     */
    protected static final int IMC_ROLL_NETWORK_HANDLER = 2;
    protected static final int IMC_REGISTRATION_NETWORK_HANDLER = 1;

    /**
     * IMC_STATE is 0 and IMC_ERROR is 1. These are separate from the IMC_STATUS_* codes, although
     * 0 appears in both sets.
     */
    protected static final int IMC_ERROR = 1;
    protected static final int IMC_STATE = 0;

    protected static final int IMC_DOWNLOADER_PACING_TIME = 2000;

    /**
     * 12 is the size in bytes of the fixed RTP header, before any contributing-source entries.
     */
    protected static final int NIELSEN_ID3_LENGTH = 249;
    protected static final int RTP_HEADER_SIZE = 12;

    /**
     * Return codes use -1 for error, unlike the IMC_STATUS_* codes, where failures start at 100.
     * The two conventions agree only on 0 for success.
     */
    protected static final int IMC_RETURN_SUCCESS = 0;
    protected static final int IMC_RETURN_ERROR = -1;

    protected static final int IMC_RATE_CHANGE = 2;

    /**
     * Analytics values do not always echo their field names: ERROR holds error_occurred,
     * RATE_SWITCHED holds bitrate_switched, MISSING_SEGMENT holds segment_missed and ADSTOPPED
     * holds ad_completed. Search recorded data by these values, not by the field names.
     */
    protected static final String IMC_ANALYTICS_ACTION_CREATED = "created";
    protected static final String IMC_ANALYTICS_ACTION_STARTED = "started";
    protected static final String IMC_ANALYTICS_ACTION_STOPPED = "stopped";
    protected static final String IMC_ANALYTICS_ACTION_BUFFERING_STARTED = "buffering_started";
    protected static final String IMC_ANALYTICS_ACTION_BUFFERING_STOPPED = "buffering_stopped";
    protected static final String IMC_ANALYTICS_ACTION_SCRUBBED = "scrubbed";
    protected static final String IMC_ANALYTICS_ACTION_PAUSED = "paused";
    protected static final String IMC_ANALYTICS_ACTION_PLAY = "play";
    protected static final String IMC_ANALYTICS_ACTION_ERROR = "error_occurred";

    protected static final String IMC_ANALYTICS_ACTION_BYTES_DOWNLOADED = "bytes_downloaded";
    protected static final String IMC_ANALYTICS_ACTION_CONNECTIVITY_CHANGED = "connectivity_changed";
    protected static final String IMC_ANALYTICS_ACTION_NO_CONNECTION = "no_connection";
    protected static final String IMC_ANALYTICS_ACTION_RATE_SWITCHED = "bitrate_switched";
    protected static final String IMC_ANALYTICS_ACTION_CDN_SWITCHED = "cdn_switched";
    protected static final String IMC_ANALYTICS_ACTION_USE_CELLULAR = "use_cellular";
    protected static final String IMC_ANALYTICS_ACTION_USE_WIFI = "use_wifi";
    protected static final String IMC_ANALYTICS_ACTION_PROGRAM_CHANGED = "program_changed";
    protected static final String IMC_ANALYTICS_ACTION_DEVICE_PROFILE = "device_profile";
    protected static final String IMC_ANALYTICS_ACTION_MISSING_SEGMENT = "segment_missed";
    protected static final String IMC_ANALYTICS_ACTION_ADSTARTED = "ad_started";
    protected static final String IMC_ANALYTICS_ACTION_ADSTOPPED = "ad_completed";
    protected static final String IMC_ANALYTICS_ACTION_ADFAILED = "ad_failed";
}
