/*
 * Holds the table names, column names and content URI fields shared by the provider and its schema
 * strings, with one nested class per table.
 */
package ericsson.tv.cloud.client.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class MediaContract {

    /**
     * The private constructor prevents instances; only the nested classes and their constants are
     * used.
     */
    private MediaContract() {}

    public static class DownloadInfo implements BaseColumns {

        /**
         * Not final and not assigned in this class, so it only holds a URI once some other code
         * sets it. The provider's insert builds its returned row URI from it.
         */
        public static Uri CONTENT_URI;

        /**
         * This table name is also the URI path that the provider's matcher registers.
         */
        public static final String TABLE_DOWNLOAD_INFO = "download_info";
        /**
         * Same value as BaseColumns._ID, which Android list adapters expect as the row key.
         */
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_MEDIA_ID = "media_id";
        public static final String COLUMN_ASSET_ID = "asset_id";
        public static final String COLUMN_HOST_ID = "host_id";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_DOWNLOAD_PATH = "download_path";
        public static final String COLUMN_CDN_URL = "cdn_url";
        public static final String COLUMN_AUDIO_TRACK = "audio_track";
        public static final String COLUMN_APP_TOKEN = "app_token";
        public static final String COLUMN_BANDWIDTH = "bandwidth";
        public static final String COLUMN_BOOKMARK_POS = "bookmark_pos";
        public static final String COLUMN_DOWNLOAD_STATUS = "download_status";
        public static final String COLUMN_DOWNLOAD_PROGRESS = "download_progress";
        public static final String COLUMN_EXTRA_STATUS = "download_extra_status";
        public static final String COLUMN_DOWNLOADED_FILE_SIZE = "downloaded_file_size";
        public static final String COLUMN_OFFLINE_PLAY_START_TIME = "offline_play_start_time";
    }

    public static class MediaInfo implements BaseColumns {

        public static Uri CONTENT_URI;

        public static final String TABLE_MEDIA_INFO = "media_info";
        /**
         * The column names match the create statement for media_info.
         */
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_MEDIA_ID = "media_id";
        public static final String COLUMN_MEDIA_INFO = "media_info";
    }
}
