/*
 * Shared string and integer constants for the download bridge: intent action names, command names
 * matched by DownloadCommand's switch, JSON keys for request parameters and results, and download
 * status codes. The status codes use a hundreds scheme. Each base state sits on a multiple of 100,
 * and its detail reasons take the following numbers. For example, PAUSED_USER_ACTION_PAUSE is 306,
 * and 306 divided by 100 is 3, which is the DOWNLOAD_PAUSED family at 300.
 */
package ericsson.tv.cloud.client.android;

public class DownloadConstants {

    /**
     * Intent action names, kept separate from the bridge command names below.
     */
    public static final String SET_ENVIRONMENT_ACTION = "ericsson.tv.cloud.client.android.intent.action.SET_ENVIRONMENT";
	public static final String PREFERENCE_CHANGE_ACTION = "ericsson.tv.cloud.client.android.intent.action.PREFERENCE_CHANGE";
    public static final String DOWNLOAD_SERVICE_DEFAULT_ACTION = "ericsson.tv.cloud.client.android.intent.action.DEFAULT";

	/**
	 * These are used as case labels in a switch on a String, so they must stay compile-time
	 * constants and match the incoming command text exactly, case included.
	 */
	public static final String COMMAND_START_DOWNLOAD = "startDownload";
	public static final String COMMAND_PAUSE_DOWNLOAD = "pauseDownload";
	public static final String COMMAND_RESUME_DOWNLOAD = "resumeDownload";
	public static final String COMMAND_CANCEL_DOWNLOAD = "cancelDownload";
	public static final String COMMAND_DELETE_DOWNLOAD = "deleteDownload";
	public static final String COMMAND_DELETE_ALL_DOWNLOADS = "deleteAllDownloads";
	public static final String COMMAND_GET_DOWNLOAD_STATUS = "getDownloadStatus";
	public static final String COMMAND_GET_DOWNLOADS_LIST = "getDownloadsList";
	public static final String COMMAND_GET_DOWNLOAD_INFO = "getDownloadInfo";
	public static final String COMMAND_GET_STORAGE_INFO = "getStorageInfo";
	/**
	 * Callback names arrive as commands too, and the command name becomes the event key passed to
	 * subscribeEvent.
	 */
	public static final String CALLBACK_ON_STATE_CHANGED = "onDownloadStateChanged";
	public static final String CALLBACK_ON_PROGRESS_CHANGED = "onDownloadProgressChanged";

	/**
	 * Request parameter keys read by DownloadCommand; KEY_BANDWIDTH's JSON name is
	 * maxPlaybackBandwidth.
	 */
	public static final String KEY_OWNER_ID = "ownerId";
	public static final String KEY_HOST_ID = "hostId";
	
	public static final String KEY_ASSET_ID = "assetId";
	public static final String KEY_MEDIA_ID = "mediaId";
	public static final String KEY_CDN_URL = "cdnURL";
	public static final String KEY_AUDIO_TRACK = "audioTrack";
	public static final String KEY_APP_TOKEN = "appToken";
	public static final String KEY_BANDWIDTH = "maxPlaybackBandwidth";
	public static final String KEY_MEDIA_INFO = "mediaInfo";
	public static final String KEY_OFFLINE_PLAY_START_TIMESTAMP = "playbackStartTimestamp";
	/**
	 * The singular key goes with cancel and delete for one asset, the plural with
	 * deleteAllDownloads.
	 */
	public static final String KEY_REMOVE_DB_ENTRY = "removeDBEntry";
	public static final String KEY_REMOVE_DB_ENTRIES = "removeDBEntries";
	public static final String KEY_CALLBACK = "callback";
	public static final String KEY_STATUS = "status";
	public static final String KEY_EXTRA_STATUS = "extraStatus";
	public static final String KEY_PROGRESS = "progress";
	public static final String KEY_TOTAL_STORAGE = "totalStorage";
	public static final String KEY_AVAILABLE_STORAGE = "availableStorage";
	public static final String KEY_DOWNLOADED_FILES_STORAGE = "downloadedFilesStorage";
	/**
	 * These three keys wrap the service's results inside the command's return object.
	 */
	public static final String KEY_DOWNLOAD_STATUS = "downloadStatus";
	public static final String KEY_STORAGE_INFO = "storageInfo";
	public static final String KEY_DOWNLOAD_INFO = "downloadInfo";
	public static final String KEY_DOWNLOADED_FILE_SIZE = "downloadedFileSize";

	/**
	 * Base download states on multiples of 100; the 700 and 800 hundreds have no base state here.
	 */
	public static final int DOWNLOAD_UNKNOWN = 0;
	public static final int DOWNLOAD_PENDING = 100;
	public static final int DOWNLOAD_INPROGRESS = 200;
	public static final int DOWNLOAD_PAUSED = 300;
	public static final int DOWNLOAD_ERROR = 400;
	public static final int DOWNLOAD_CANCELLED = 500;
	public static final int DOWNLOAD_COMPLETED = 600;
	public static final int DOWNLOAD_DELETED = 900;

	/**
	 * Detail reasons for the pending state, all within 101 to 105.
	 */
	public static final int PENDING_UNKNOWN = 101;
	public static final int PENDING_FOR_USER_ACTION = 102;
	public static final int PENDING_FOR_NETWORK_RECONNECT = 103;
	public static final int PENDING_USER_ACTION_RESUME = 104;
	public static final int PENDING_FOR_WIFI_CONNECT = 105;

	public static final int PAUSED_UNKNOWN = 301;
	public static final int PAUSED_QUEUED_FOR_WIFI = 302;
	public static final int PAUSED_WAITING_TO_RETRY = 303;
	public static final int PAUSED_WAITING_FOR_NETWORK = 304;
	public static final int PAUSED_PLAYBACK_START = 305;
	public static final int PAUSED_USER_ACTION_PAUSE = 306;

	/**
	 * Error reasons start at 401 and share the 400 hundred with DOWNLOAD_ERROR.
	 */
	public static final int ERROR_UNKNOWN = 401;
	public static final int ERROR_IO_ERROR = 402;
	public static final int ERROR_HTTP = 403;
	public static final int ERROR_LOW_STORAGE = 404;

	/**
	 * Each of cancelled and deleted has two outcomes, entry kept or entry removed, at base plus 1
	 * and base plus 2.
	 */
	public static final int CANCELLED_ENTRY_EXISTS = 501;
	public static final int CANCELLED_ENTRY_REMOVED = 502;

	public static final int DELETED_ENTRY_EXISTS = 901;
	public static final int DELETED_ENTRY_REMOVED = 902;

    /**
     * These playback codes sit in the 800 hundred, which no DOWNLOAD_ base state uses.
     */
    public static final int OFFLINE_PLAYBACK_STARTED_FIRST_TIME = 800;
    public static final int OFFLINE_PLAYED_FIRST_TIME = 801;
}
