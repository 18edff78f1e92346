/*
 * Holds shared string and integer constants (notification channel ids and numbers, lifecycle event
 * strings, storage and message keys, file names, HTTP header names and values, and URL pieces)
 * that other classes read by name instead of repeating literals.
 */
package ericsson.tv.cloud.client.android;

public class Constants {

    /**
     * The download and playback channels use two different id strings, so notifications posted to
     * one channel are grouped and configured apart from those on the other.
     */
    public static final String DOWNLOAD_CHANNEL_ID = "ericsson.tv.cloud.client.android.DOWNLOAD_NOTIFICATIONS";
    public static final String CHANNEL_ID = "ericsson.tv.cloud.client.android.PLAYBACK_NOTIFICATIONS";

    /**
     * The two notification numbers differ (1001 versus 1000); Android replaces a shown
     * notification that is posted again with the same id, so a download notification does not
     * overwrite the playback one.
     */
    public static final int DOWNLOAD_NOTIFICATION_ID = 1001;
    public static final int PLAYBACK_NOTIFICATION_ID = 1000;
    //Activity lifecycle
    public static final String APP_PAUSED = "('app-visible-behind')";
    public static final String APP_RESUMED = "('app-resumed')";
    public static final String APP_STOPPED = "('app-stopped')";

    /**
     * Extensions are stored without their dot, so a file name is built from three parts.
     * FILE_NAME_LOG + SPECIAL_CHARACTER_DOT + FILE_EXTENSION_TXT gives "log.txt", and FILE_NAME_AC
     * with FILE_EXTENSION_DAT gives "ac.dat".
     */
    public static final String SPECIAL_CHARACTER_EMPTY = "";
    public static final String SPECIAL_CHARACTER_SPACE = " ";
    public static final String SPECIAL_CHARACTER_DOT = ".";
    public static final String FILE_EXTENSION_TXT = "txt";
    public static final String FILE_EXTENSION_DAT = "dat";

    //KEYS
    public static final String KEY_NETWORK_CONNECTION_TYPE = "mstv.ConnectionType";
    public static final String KEY_NETWORK_CONNECTION_STATUS = "mstv.ConnectionStatus";
    public static final String KEY_NETWORK_CONNECTION = "connection";
    public static final String KEY_NETWORK_STATUS = "status";
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_FILE_PATH = "filePathKey";
    public static final String KEY_FILE_DATA = "fileData";
    public static final String KEY_COMMAND_ID = "commandId";
    public static final String KEY_COMMAND = "command";
    public static final String KEY_CALLBACK = "callback";
    public static final String KEY_APP_VERSION = "appVersion";
    public static final String KEY_IN_HOME_STATUS = "inHomeStatus";
    public static final String KEY_APP_PREFERENCE_KEY = "appPreferenceKey";
    public static final String KEY_APP_PREFERENCE_VALUE = "appPreferenceValue";
    public static final String KEY_USER_REFERENCE = "userReference";
    public static final String KEY_LAST_NETWORK_STATE = "lastNetworkState";
    public static final String KEY_LAST_NETWORK_STATE_DURATION = "previousStatusDuration";
    public static final String KEY_CONNECTIVITY_CHANGE_TIME = "appConnectivityChangeTime";
    public static final String KEY_PREFERRED_NETWORK = "preferredNetwork";

    //System preferences
    public static final String PREFERRED_NETWORK_LTE_OR_WIFI = "MobileOrWiFi";
    public static final String PREFERRED_NETWORK_WIFI_ONLY = "WiFiOnly";

    /**
     * Written in dotted Object.method form as a single string rather than as two separate parts.
     */
    public static final String NETWORK_CONNECTION_CALLBACK = "Communicator.networkChanged";
    public static final String NO_NETWORK_CONNECTION = "No connection";

    public static final String ERROR_TYPE_IGNORE = "ignore";
    public static final String ERROR_TYPE_ERROR = "error";
    public static final String ERROR_TYPE_WARNING = "warning";

    //FILENAMES AND OBJECT TITLES
    public static final String FILE_NAME_AC = "ac";
    public static final String FILE_NAME_LOG = "log";
    public static final String PROPERTY_TITLE_1FT = "1ft";
    public static final String PROPERTY_TITLE_2FT = "2ft";

    public static final String OBJECT_TITLE_NAME = "Name";
    public static final String OBJECT_TITLE_CHANNEL_MAP_GROUP_NAME = "ChannelMapGroupName";
    public static final String OBJECT_TITLE_URI = "Uri";

    //BUILD VERSION
    public static final String KEY_ENVIRONMENT_NAME = "name";
    public static final String KEY_ENVIRONMENT_BUILD_VERSION = "buildVersion";
    /**
     * The default is negative, so it cannot equal any positive version number and stays
     * distinguishable from a real one.
     */
    public static final int DEFAULT_APP_VERSION = -1;
    /**
     * This is the name of an Android system property; its value is the text that gets compared
     * with SYS_PROP_VALUE_TABLET.
     */
    public static final String SYS_PROP_BUILD_CHAR = "ro.build.characteristics";
    public static final String SYS_PROP_VALUE_TABLET = "tablet";

    /**
     * The crash report upload modes run from 0 (off) through 1 (on with consent) to 2 (on without
     * consent). An int outside 0 to 2 equals none of them.
     */
    public static final int DISABLE_CRASH_REPORT_UPLOAD = 0;
    public static final int ENABLE_CRASH_REPORT_UPLOAD_WITH_CONSENT = 1;
    public static final int ENABLE_CRASH_REPORT_UPLOAD_WITHOUT_CONSENT = 2;

    public static final String FEATURES_TO_REMOVE = "featuresToRemove";
    public static final String SERVICE_KEYWORDS_TO_REMOVE = "keywordsForServicesToRemove";
    public static final String IGNORE_REQUESTS = "ignoreRequests";
    public static final String RESOURCE_FILE_EXTENSIONS = "resourceFileExtensions";
    public static final String FEATURES_KEY = "features";
    public static final String FILTERED_SERVICES = "filteredServices";

    // MediaFirst
    public static final String MEDIA_FIRST_SCHEME = "mediafirst";
    public static final String BOOTSTRAP = "/bootstrap";
    public static final String COMPLETE_COOKIE = "COMPLETE-COOKIE";
    public static final String SET_ENVIRONMENT_ROOT_KEY = "env";

    //OFFLINEMODE
    public static final String COMMAND_FILE_GET = "getFile";
    public static final String COMMAND_FILE_SET = "setFile";
    public static final String REQUIRED_OFFLINE_FILES = "requiredOfflineFiles";
    /**
     * BOOTSTRAP, LANDING_JSON and LANDING_PAGE begin with a slash and append directly to a base,
     * while HUBS_JSON, STORES_JSON and CHANNEL_MAP_JSON do not. For example, OFFLINE_CONFIG_FOLDER
     * + HUBS_JSON gives "/config/hubs.json", because the folder has slashes at both ends.
     */
    public static final String HUBS_JSON = "hubs.json";
    public static final String LANDING_JSON = "/landing.json";
    public static final String OFFLINE_LAUNCH_URL_KEY = "offlineURL";
    public static final String LANDING_PAGE = "/Landing.html";
    public static final String OFFLINE_CONFIG_FOLDER = "/config/";
    public static final String STORES_JSON = "stores.json";
    public static final String HUBS_FILTER_PATH = "udl://downloads";
    public static final String SERVICE_FILE_NAMES = "serviceFileNames";
    public static final String DOWNLOAD_AND_GO_FEATURE_TOGGLE_KEY = "DownloadAndGo";
    public static final String CHANNEL_MAP_JSON = "channelmap.json";

    public static final String COMMAND_GET_APP_PREFERENCE = "getAppPreference";
    public static final String COMMAND_SET_APP_PREFERENCE = "setAppPreference";

    //BUNDLE
    public static final String OBJECT_TITLE_FEEDS = "Feeds";
    public static final String OBJECT_TITLE_CHANNELS = "channels";
    public static final String OBJECT_TITLE_CHANNEL_MAP_ID = "ChannelMapId";
    public static final String OBJECT_TITLE_CLIENT = "client";
    public static final String OBJECT_TITLE_CLIENT_PROPERTIES = "ClientProperties";
    public static final String OBJECT_TITLE_FEATURE_TOGGLES = "FeatureToggles";
    public static final String OBJECT_TITLE_CLIENT_CONNECTION_PREFIXES = "ClientConnectionPrefixes";
    public static final String OBJECT_TITLE_SERVICE_MAP = "ServiceMap";
    public static final String OBJECT_TITLE_SERVICES = "Services";
    public static final String OBJECT_TITLE_FEATURES = "Features";
    public static final String REQUEST_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
    public static final String REQUEST_ALLOW_HEADERS = "Access-Control-Allow-Headers";
    /**
     * The allowed headers are joined by commas with no spaces, forming one value for the header
     * named by REQUEST_ALLOW_HEADERS.
     */
    public static final String REQUEST_ALLOW_HEADER_VALUE = "Origin,Content-Type,Accept,x-tv3-transactionid,authorization,LogFormat,X-Adult-AuthToken,X-Requested-With";
    public static final String REQUEST_ALLOW_METHODS = "Access-Control-Allow-Methods";
    public static final String REQUEST_ALLOW_REQUEST_METHODS = "Access-Control-Request-Method";
    public static final String REQUEST_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    public static final String REQUEST_CONTENT_TYPE_JSON_VALUE = "application/json; charset=utf-8";
    public static final String REQUEST_METHOD_GET = "GET";
    public static final String REQUEST_PROPERTY_COOKIE = "Cookie";
    public static final String REQUEST_PROPERTY_ACCESS_TOKEN = "access-token";
    /**
     * The format has one %s slot inside double quotes. String.format(REQUEST_AUTHORIZATION_FORMAT,
     * "abc") yields MRCSRF csrf_token="abc", with the quotes kept.
     */
    public static final String REQUEST_AUTHORIZATION_FORMAT = "MRCSRF csrf_token=\"%s\"";
    public static final String REQUEST_METHOD_OPTIONS = "OPTIONS";
    public static final String HEADER_FIELD_LOCATION = "Location";
    public static final String REQUEST_HEADER_ORIGIN = "Origin";
    public static final String REQUEST_HEADER_AUTHORIZATION = "Authorization";
    public static final String REQUEST_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * A bitmask of zero sets no bits, so passing it selects no optional behaviour.
     */
    public static final int NO_FLAGS = 0;
    public static final String HTTP_ADDRESS_PREFIX = "http://";
    public static final String HTTPS_ADDRESS_PREFIX = "https://";
    public static final String HTTP_ADDRESS_SCHEME = "http";
    public static final String HTTPS_ADDRESS_SCHEME = "https";
    public static final String OBJECT_TITLE_OFFLINE = "offline";
    public static final String EXPECTED_HOST = "streamhost.example";
}
