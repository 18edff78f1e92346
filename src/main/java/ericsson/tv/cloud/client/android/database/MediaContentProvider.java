/*
 * Exposes two SQLite tables, download_info and media_info, through an Android content provider.
 * The nested helper creates the database file and moves older schema versions forward. At startup
 * the provider builds its authority and table URIs from the app package name. Each insert, delete,
 * query and update is then routed to one table by matching the URI path. Writes notify observers
 * of the request URI, and query cursors register on that same URI, so an open cursor hears of
 * later changes made through this provider.
 */
package ericsson.tv.cloud.client.android.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class MediaContentProvider extends ContentProvider {

    private String contentAuthority;
    private Uri baseContentUri;
    /**
     * Both table URIs are static but are only set in onCreate, so they hold nothing until a
     * provider instance has been created.
     */
    public static Uri sDownloadContentUri;
    public static Uri sMediaInfoContentUri;

    private static final int DOWNLOAD_INFO_URI = 1;
    private static final int MEDIA_INFO_URI = 2;

    /**
     * Built in onCreate and matches only the exact table paths. A URI with a row id appended, such
     * as the one insert returns, matches nothing, and every operation throws for it.
     */
    private UriMatcher sUriMatcher;

    /**
     * Kept for the provider's lifetime; every operation takes its database from this helper.
     */
    MediaDbHelper mDatabaseHelper;

    static class MediaDbHelper extends SQLiteOpenHelper {

        private static final String TAG = "MediaDbHelper";

        // If you change the database schema, you must increment the database version.
        private static final int DATABASE_VERSION = 4;

        private static final String DATABASE_NAME = "downloads.db";

        /**
         * Integer columns default to 0, so a row inserted without bandwidth, status or progress
         * reads back 0 rather than null.
         */
        private static final String TYPE_INTEGER =  " INTEGER DEFAULT 0 ";
        private static final String TYPE_TEXT =  " TEXT";
        private static final String TYPE_TEXT_NOT_NULL =  " TEXT NOT NULL";
        private static final String COMMA_SEP = ",";

        /**
         * Only cdn_url and app_token accept null. Every other text column is NOT NULL, so an
         * insert whose values leave one out fails with an exception.
         */
        private static final String CREATE_DOWNLOAD_INFO_TABLE =
            " CREATE TABLE " + MediaContract.DownloadInfo.TABLE_DOWNLOAD_INFO + " (" +
                MediaContract.DownloadInfo.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT " + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_MEDIA_ID + TYPE_TEXT_NOT_NULL + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_ASSET_ID + TYPE_TEXT_NOT_NULL + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_HOST_ID + TYPE_TEXT_NOT_NULL + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_USER_ID + TYPE_TEXT_NOT_NULL + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_DOWNLOAD_PATH + TYPE_TEXT_NOT_NULL + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_CDN_URL + TYPE_TEXT + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_AUDIO_TRACK + TYPE_TEXT_NOT_NULL + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_APP_TOKEN + TYPE_TEXT + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_BANDWIDTH + TYPE_INTEGER+ COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_BOOKMARK_POS + TYPE_INTEGER + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_DOWNLOAD_STATUS + TYPE_INTEGER + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_DOWNLOAD_PROGRESS + TYPE_INTEGER + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_EXTRA_STATUS + TYPE_INTEGER + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_DOWNLOADED_FILE_SIZE + TYPE_INTEGER + COMMA_SEP +
                MediaContract.DownloadInfo.COLUMN_OFFLINE_PLAY_START_TIME + TYPE_INTEGER + ");";

        /**
         * All three text columns are required, so a media_info row needs a user id, a media id and
         * the info text.
         */
        private static final String CREATE_MEDIA_INFO_TABLE =
                " CREATE TABLE " + MediaContract.MediaInfo.TABLE_MEDIA_INFO + " (" +
                        MediaContract.MediaInfo.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT " + COMMA_SEP +
                        MediaContract.MediaInfo.COLUMN_USER_ID + TYPE_TEXT_NOT_NULL + COMMA_SEP +
                        MediaContract.MediaInfo.COLUMN_MEDIA_ID + TYPE_TEXT_NOT_NULL + COMMA_SEP +
                        MediaContract.MediaInfo.COLUMN_MEDIA_INFO + TYPE_TEXT_NOT_NULL + ");";

        private void createTables(SQLiteDatabase db) {
            db.execSQL(CREATE_DOWNLOAD_INFO_TABLE);
            db.execSQL(CREATE_MEDIA_INFO_TABLE);
        }

        private MediaDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this only when the database file does not exist yet, building
            // both tables at the current schema.
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "Upgrading " + DATABASE_NAME + " from version " +
                    oldVersion + " to " + newVersion);

            // A database older than version 3 loses all stored rows here, because both tables are
            // dropped and rebuilt.
            if (oldVersion < 3) {
                upgradeToVersionThree(db);
                oldVersion = 3;
            }
            // Version 3 to 4 only adds the offline play start time column, so rows already stored
            // are kept.
            if (oldVersion < 4) {
                upgradeToVersionFour(db);
            }
        }

        /**
         * Both tables are dropped, discarding every download and media info row, and then
         * recreated through createTables with the full current schema.
         */
        private void upgradeToVersionThree(SQLiteDatabase db) {
            String DROP_DOWNLOAD_INFO_TABLE = "DROP TABLE " +
                    MediaContract.DownloadInfo.TABLE_DOWNLOAD_INFO;
            db.execSQL(DROP_DOWNLOAD_INFO_TABLE);

            String DROP_MEDIA_INFO_TABLE = "DROP TABLE " +
                    MediaContract.MediaInfo.TABLE_MEDIA_INFO;
            db.execSQL(DROP_MEDIA_INFO_TABLE);
            createTables(db);
        }

        /**
         * The added column uses the same integer type with default 0, so rows that existed before
         * the upgrade read 0 for it.
         */
        private static final String ALTER_TABLE_DOWNLOAD_INFO_V4 =
                "ALTER TABLE " + MediaContract.DownloadInfo.TABLE_DOWNLOAD_INFO
                + " ADD COLUMN " + MediaContract.DownloadInfo.COLUMN_OFFLINE_PLAY_START_TIME
                        + TYPE_INTEGER + ";";

        private void upgradeToVersionFour(SQLiteDatabase db) {
            db.execSQL(ALTER_TABLE_DOWNLOAD_INFO_V4);
        }
    }

    @Override
    public boolean onCreate() {
        String packageName = this.getContext().getPackageName();
        Log.d("MediaContentProvider", "packageName: " + packageName);
        contentAuthority = packageName + ".database.provider";
        baseContentUri = Uri.parse("content://" + contentAuthority);
        sDownloadContentUri =
                baseContentUri.buildUpon().appendPath(MediaContract.DownloadInfo.TABLE_DOWNLOAD_INFO).build();
        sMediaInfoContentUri =
                baseContentUri.buildUpon().appendPath(MediaContract.MediaInfo.TABLE_MEDIA_INFO).build();

        // Each path is registered without a wildcard, so only the two bare table paths map to
        // codes 1 and 2.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(contentAuthority,
                MediaContract.DownloadInfo.TABLE_DOWNLOAD_INFO, DOWNLOAD_INFO_URI);
        sUriMatcher.addURI(contentAuthority,
                MediaContract.MediaInfo.TABLE_MEDIA_INFO, MEDIA_INFO_URI);

        mDatabaseHelper = new MediaDbHelper(getContext());
        // Opening the database here makes the helper's create or upgrade step run at provider
        // startup instead of on the first request.
        mDatabaseHelper.getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI; every call throws.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long rowID;
        Uri newRow;

        switch (sUriMatcher.match(uri)) {
            case MEDIA_INFO_URI:
                // insertOrThrow raises an SQLException on a constraint failure, such as a missing
                // NOT NULL column, instead of returning -1.
                rowID = db.insertOrThrow(MediaContract.MediaInfo.TABLE_MEDIA_INFO,
                        null, values);
                // The returned row URI is the contract's CONTENT_URI with the new row id appended
                // after a slash.
                newRow = Uri.parse(MediaContract.MediaInfo.CONTENT_URI + "/" + rowID);
                break;

            case DOWNLOAD_INFO_URI:
                rowID = db.insertOrThrow(MediaContract.DownloadInfo.TABLE_DOWNLOAD_INFO,
                        null, values);
                newRow = Uri.parse(MediaContract.DownloadInfo.CONTENT_URI + "/" + rowID);
                break;

            default:
                throw new UnsupportedOperationException("Delete failed unknown uri: " + uri);
        }

        // Observers are told of the change on the table URI that was passed in, not on the new row
        // URI. Passing false means no sync is requested.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return newRow;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int mRowsDeleted = 0;
        switch (sUriMatcher.match(uri)) {
            case MEDIA_INFO_URI:
                // The selection is passed straight to SQLite, so a null selection deletes every
                // row in the table. The count is still returned.
                mRowsDeleted = db.delete(MediaContract.MediaInfo.TABLE_MEDIA_INFO,
                        selection, selectionArgs);
                break;

            case DOWNLOAD_INFO_URI:
                mRowsDeleted = db.delete(MediaContract.DownloadInfo.TABLE_DOWNLOAD_INFO,
                        selection, selectionArgs);
                break;

            default:
                throw new UnsupportedOperationException("Delete failed unknown uri: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null, false);
        return mRowsDeleted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder ) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        // A readable database is enough here, because the query builder only reads.
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        switch (sUriMatcher.match(uri)) {
            case MEDIA_INFO_URI:
                sqLiteQueryBuilder.setTables(MediaContract.MediaInfo.TABLE_MEDIA_INFO);
                break;

            case DOWNLOAD_INFO_URI:
                sqLiteQueryBuilder.setTables(MediaContract.DownloadInfo.TABLE_DOWNLOAD_INFO);
                break;

            default:
                throw new UnsupportedOperationException("Query failed unknown uri: " + uri);
        }

        // No grouping or having clause is applied; projection, selection and sort order come
        // straight from the caller.
        Cursor cursor = sqLiteQueryBuilder.query(db, projection,
                selection, selectionArgs, null, null, sortOrder);

        if (null != cursor) {
            // Registering the cursor on the request URI ties it to the notifyChange calls made by
            // insert, delete and update.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int mRowsUpdated;
        switch (sUriMatcher.match(uri)) {
            case MEDIA_INFO_URI:
                // The update goes to whichever table the URI names, and the number of rows changed
                // is returned.
                mRowsUpdated = db.update(MediaContract.MediaInfo.TABLE_MEDIA_INFO,
                        values, selection, selectionArgs);
                break;

            case DOWNLOAD_INFO_URI:
                mRowsUpdated = db.update(MediaContract.DownloadInfo.TABLE_DOWNLOAD_INFO,
                        values, selection, selectionArgs);
                break;

            default:
                throw new UnsupportedOperationException("Update failed unknown uri: " + uri);
        }

        // As with insert and delete, observers of the table URI are told about the change.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return mRowsUpdated;
    }
}
