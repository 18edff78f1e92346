/*
 * Keeps per-user download records through a ContentResolver in two tables: one row per downloaded
 * item, holding its numeric status codes, sizes, progress and source details, and one row per
 * media id holding a serialized media-info string. Most queries and updates are limited to the
 * user id held in the instance. They are built from clause fragments that end in "= ?", so values
 * go in as bound arguments. createDownloadItem writes both rows and deletes the item again if
 * either step fails. The setters move a row between numeric download states, and the getters read
 * single rows or assemble JSON for callers.
 */
package ericsson.tv.cloud.client.android.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import ericsson.tv.cloud.client.android.database.MediaContract.DownloadInfo;
import ericsson.tv.cloud.client.android.database.MediaContract.MediaInfo;
import ericsson.tv.cloud.client.android.model.DownloadData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper {
    private final static String TAG = "DatabaseHelper";

    /**
     * Clause fragments that are joined into selections. Each column fragment ends in a
     * placeholder, so every value is passed in selectionArgs in the same order the fragments
     * appear.
     */
    private final String WHERE_PLACEHOLDER = " = ?";
    private final String AND_OPERATOR = " AND ";
    private final String OR_OPERATOR = " OR ";
    private String mUserSelectionClause = "user_id" + WHERE_PLACEHOLDER;
    private String mMediaIdSelectionClause = "media_id" + WHERE_PLACEHOLDER;
    private String mAssetIdSelectionClause = "asset_id" + WHERE_PLACEHOLDER;

    private Context mContext;
    private ContentResolver mContentResolver;
    /**
     * Bound as the first argument of nearly every selection, so changing it through setUserId
     * switches which user's rows all later calls see.
     */
    private String mUserId;
    /**
     * Alias for the SUM column in getDownloadedFilesTotalSize; the cursor column is looked up by
     * this name.
     */
    private static final String TOTAL_DOWNLOADED_FILE_SIZE = "TOTAL_SIZE";
    /**
     * Result codes of insertOrUpdateDownloadInfo, which createDownloadItem switches on.
     */
    private static final int STATUS_INSERT_ASSET_SUCCESS = 1;
    private static final int STATUS_UPDATE_ASSET_SUCCESS = 2;
    private static final int STATUS_INSERT_ASSET_FAILURE = 3;

    public DatabaseHelper(Context context, String userId) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        // Before any user is set the id is "", as a null would throw when bound.
        mUserId = userId == null ? "" : userId;

        // Sets static fields on the contract classes that every query below reads. Any other code
        // using these contract classes also sees these values after construction.
        DownloadInfo.CONTENT_URI = MediaContentProvider.sDownloadContentUri;
        MediaInfo.CONTENT_URI = MediaContentProvider.sMediaInfoContentUri;
    }

    /**
     * Returns true only when both the download row and the media-info row were written. If either
     * step fails, deleteDownloadItem(assetId) removes whatever exists for that asset, including
     * its media-info row.
     */
    public boolean createDownloadItem(String mediaId, String assetId, String hostId, String downloadPath, String cdnUrl, String audioTrack, String appToken, int bandwidth, String mediaInfo) {
        boolean success = true;
        // Passes mUserId, so the new row belongs to the current user.
        int mediaInfoStatus = insertOrUpdateDownloadInfo(mediaId, assetId, hostId, mUserId, downloadPath, cdnUrl, audioTrack, appToken, bandwidth);
        switch (mediaInfoStatus) {
            case STATUS_INSERT_ASSET_SUCCESS:
            case STATUS_UPDATE_ASSET_SUCCESS:
                success = insertOrUpdateMediaInfo(mUserId, mediaId, mediaInfo);
                break;

            case STATUS_INSERT_ASSET_FAILURE:
                success = false;
                break;

            // insertOrUpdateDownloadInfo returns only the three codes above, so this branch keeps
            // success as true without writing media info.
            default:
                break;
        }
        if (!success) {
            deleteDownloadItem(assetId);
        }
        return success;
    }

    /**
     * Returns STATUS_UPDATE_ASSET_SUCCESS when an existing row for this user and media id was
     * reset, and STATUS_INSERT_ASSET_SUCCESS when a new row was inserted. It returns
     * STATUS_INSERT_ASSET_FAILURE when the update matched no rows, the insert returned null, or
     * SQLite threw.
     */
    private int insertOrUpdateDownloadInfo(String mediaId, String assetId, String hostId, String userId, String downloadPath, String cdnUrl, String audioTrack, String appToken, int bandwidth) {
        // first check if the entry already exists; if so, just reset its state
        String[] projection = {"media_id", "user_id"};
        String selectionClause = mUserSelectionClause + AND_OPERATOR + mMediaIdSelectionClause;
        // The lookup binds mUserId rather than the userId parameter; createDownloadItem passes the
        // same value for both.
        String[] selectionArgs = new String[] {mUserId, mediaId};
        boolean downloadItemExists = false;
        Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            downloadItemExists = true;
            cursor.close();
        }
        // These values are used only for the insert. On the update path, only the two status
        // columns change, and host, path, cdn, audio, token and bandwidth keep their stored
        // values.
        ContentValues cValues = new ContentValues();
        cValues.put("media_id", mediaId);
        cValues.put("asset_id", assetId);
        cValues.put("host_id", hostId);
        cValues.put("user_id", userId);
        cValues.put("download_path", downloadPath);
        cValues.put("cdn_url", cdnUrl);
        cValues.put("audio_track", audioTrack);
        cValues.put("app_token", appToken);
        cValues.put("bandwidth", bandwidth);

        try {
            if (downloadItemExists) {
                Log.d(TAG, "Updating download status for mediaId: " + mediaId + " assetId: " + assetId);
                ContentValues values = new ContentValues();
                // Resetting both statuses to 0 puts the row back in the state a fresh insert
                // leaves it in. Status 0 with extra status 0 is one of the cases
                // getNextDownloadItem selects.
                values.put("download_status", 0);
                values.put("download_extra_status", 0);
                // An update that matches zero rows falls through to the failure code.
                if (mContentResolver.update(DownloadInfo.CONTENT_URI, values, selectionClause, selectionArgs) > 0) {
                    return STATUS_UPDATE_ASSET_SUCCESS;
                }
            } else {
                Log.d(TAG, "Add new entry with mediaId: " + mediaId + " assetId: " + assetId);
                if (mContentResolver.insert(DownloadInfo.CONTENT_URI, cValues) != null) {
                    return STATUS_INSERT_ASSET_SUCCESS;
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Insert failed due to SQLiteException");
            e.printStackTrace();
        }
        return STATUS_INSERT_ASSET_FAILURE;
    }

    /**
     * Upserts the single media-info row for the user and media id. It returns false when an update
     * touches no rows or SQLite throws. After an insert it returns true without checking the
     * returned Uri.
     */
    private boolean insertOrUpdateMediaInfo(String userId, String mediaId, String mediaInfo) {
        String[] projection = {"media_id"};
        // Same text as mUserSelectionClause + AND_OPERATOR + mMediaIdSelectionClause.
        String selectionClause = "user_id" + " = ? AND " + mMediaIdSelectionClause;
        // The lookup binds mUserId, while the written row stores the userId parameter;
        // createDownloadItem passes mUserId for both.
        String[] selectionArgs = new String[] { mUserId, mediaId };
        boolean mediaEntryExists = false;

        Cursor cursor = mContentResolver.query(MediaInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            mediaEntryExists = true;
            cursor.close();
        }

        ContentValues cValues = new ContentValues();
        cValues.put("user_id", userId);
        cValues.put("media_id", mediaId);
        cValues.put("media_info", mediaInfo);

        try {
            if (mediaEntryExists) {
                Log.d(TAG, "Updating existing row with media info corresponding to media id: " + mediaId);
                if (mContentResolver.update(MediaInfo.CONTENT_URI, cValues, selectionClause, selectionArgs) > 0) {
                    return true;
                }
            } else {
                Log.d(TAG, "Inserting new row with media info corresponding to media id: " + mediaId);
                mContentResolver.insert(MediaInfo.CONTENT_URI, cValues);
                return true;
            }
        } catch (SQLiteException exception) {
            Log.e(TAG, "insertOrUpdateMediaInfo failed due to SQLiteException", exception);
            return false;
        }
        return false;
    }

    /**
     * Returns -1 when the change is skipped, otherwise the number of rows updated. The id is
     * matched against the media_id column, both in the 300 check and in setDownloadStateInternal.
     */
    public int onDownloadStateChanged(String assetId, int downloadStatus, int downloadExtraStatus) {
        // an item paused by the user is not overwritten by another pause
        if (downloadStatus == 300) {
                String[] projection = {"download_extra_status"};
                String selectionClause = mUserSelectionClause + AND_OPERATOR + mMediaIdSelectionClause + AND_OPERATOR + "download_extra_status" + WHERE_PLACEHOLDER;
                String[] selectionArgs = new String[] {mUserId, assetId, String.valueOf(306)};

                Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.close();
                    return -1;
                }
        }
        return setDownloadStateInternal(assetId, "media_id", downloadStatus, downloadExtraStatus);
    }

    /**
     * columnId is concatenated into the SQL rather than bound, so callers pass a fixed column name
     * ("media_id" or "asset_id"). Returns the number of rows updated, which is 0 when nothing
     * matches the user and id.
     */
    private int setDownloadStateInternal(String id, String columnId, int downloadStatus, int extraStatus) {
        ContentValues cValues = new ContentValues();
        cValues.put("download_status", downloadStatus);
        cValues.put("download_extra_status", extraStatus);

        //reset the downloaded size when the download is canceled or deleted
        if (downloadStatus == 500 || downloadStatus == 900) {
            cValues.put("downloaded_file_size", 0);
        }
        String selectionClause = mUserSelectionClause + AND_OPERATOR + columnId + WHERE_PLACEHOLDER;
        String[] selectionArgs = { mUserId, id };
        return mContentResolver.update(DownloadInfo.CONTENT_URI, cValues, selectionClause, selectionArgs);
    }

    /**
     * Like setDownloadedFileSize and setOfflinePlaybackStartTime, this goes through
     * updateDownloadInfo, which matches the given id against media_id, not asset_id.
     */
    public int setDownloadProgress(String assetId, int progress) {
        ContentValues cValues = new ContentValues();
        cValues.put("download_progress", progress);
        return updateDownloadInfo(assetId, cValues);
    }


    public int setDownloadedFileSize(String assetId, long fileSize) {
        ContentValues cValues = new ContentValues();
        cValues.put("downloaded_file_size", fileSize);
        return updateDownloadInfo(assetId, cValues);
    }

    /**
     * Applies the given column values to the current user's row whose media_id equals the passed
     * id, and returns the updated row count.
     */
    private int updateDownloadInfo(String assetId, ContentValues values) {
        String selectionClause = mUserSelectionClause + AND_OPERATOR + mMediaIdSelectionClause;
        String[] selectionArgs = new String[] { mUserId, assetId };
        return mContentResolver.update(DownloadInfo.CONTENT_URI, values, selectionClause, selectionArgs);
    }

    /**
     * Marks completion by media id with status and extra status both 600.
     */
    public int setDownloadComplete(String assetId) {
        return setDownloadStateInternal(assetId, "media_id", 600, 600);
    }

    /**
     * Pauses by asset id with status 300. The caller's extra code is stored as given; 306 is the
     * value isDownloadPausedByUser and onDownloadStateChanged treat as a user pause.
     */
    public int pauseDownloadingItem(String assetId, int errorExtra) {
        return setDownloadStateInternal(assetId, "asset_id", 300, errorExtra);
    }

    /**
     * Status 500 also clears downloaded_file_size in setDownloadStateInternal.
     */
    public int cancelDownloadingItem(String assetId) {
        return setDownloadStateInternal(assetId, "asset_id", 500, 500);
    }

    //set the item back to running on resume
    public int resumeDownloadingItem(String assetId) {
        // Writes status 100 with extra status 104. getNextDownloadItem selects any row with status
        // 100, so a resumed item becomes eligible again.
        return setDownloadStateInternal(assetId, "asset_id", 100, 104);
    }

    //errors are matched by media id
    public int setError(String mediaId, int downloadExtraStatus) {
        return setDownloadStateInternal(mediaId, "media_id", 400, downloadExtraStatus);
    }

    /**
     * Looks up the media id first because, once the download row is deleted, nothing maps the
     * asset back to its media-info row. Returns the number of download rows deleted, which is 0
     * when the asset is unknown for this user.
     */
    public int deleteDownloadItem(String assetId) {
        String selectionClause = mUserSelectionClause + AND_OPERATOR + mAssetIdSelectionClause;

        // Retrieve the mediaId and delete the corresponding media info before
        // deleting the download item
        String[] projection = {"media_id"};
        String[] selectionArgs = new String[] {mUserId, assetId};
        Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);

        if (cursor != null && cursor.getCount() > 0) {
            // Only the first matching row's media id is used to delete media info.
            cursor.moveToFirst();
            String mediaId = cursor.getString(cursor.getColumnIndex("media_id"));
            String[] args = new String[] {mUserId, mediaId};
            mContentResolver.delete(MediaInfo.CONTENT_URI, "user_id = ? AND media_id = ?", args);
            cursor.close();
        }
        return mContentResolver.delete(DownloadInfo.CONTENT_URI, selectionClause, selectionArgs);
    }

    /**
     * Returns 0 both when no row exists and when the stored status is 0, as it is after a fresh
     * insert or reset. Callers cannot tell these apart from the result.
     */
    public int getDownloadStatus(String assetId) {
        String[] projection = {"download_status"};
        String selectionClause = mUserSelectionClause + AND_OPERATOR + mAssetIdSelectionClause;
        String[] selectionArgs = new String[] {mUserId, assetId};
        int status = 0;

        Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            status = cursor.getInt(cursor.getColumnIndex("download_status"));
        }
        cursor.close();
        return status;
    }

    /**
     * Same pattern as getDownloadStatus for the extra status: 0 when the cursor is null or has no
     * row.
     */
    public int getDownloadExtraStatus(String assetId) {
        String[] projection = {"download_extra_status"};
        String selectionClause = mUserSelectionClause + AND_OPERATOR + mAssetIdSelectionClause;
        String[] selectionArgs = new String[] {mUserId, assetId};
        int extraStatus = 0;

        Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            extraStatus = cursor.getInt(cursor.getColumnIndex("download_extra_status"));
        }

        cursor.close();
        return extraStatus;
    }

    /**
     * Returns an open cursor, possibly null, over the columns populateDownloadStatusJson reads.
     * The caller is responsible for it; populateDownloadStatusJson closes it once it has read a
     * row.
     */
    private Cursor getDownloadStatusCursor(String assetId) {
        String[] projection = {
                "media_id",
                "download_status", "download_extra_status", "downloaded_file_size", "download_progress",
                "offline_play_start_time" };
        String selectionClause = mUserSelectionClause + AND_OPERATOR + mAssetIdSelectionClause;
        String selectionArgs[] = { mUserId, assetId };
        return mContentResolver.query(DownloadInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);

    }

    /**
     * Returns an empty JSONObject when the user has no row for this asset. Otherwise it returns
     * the flat status object built by populateDownloadStatusJson.
     */
    public JSONObject getDownloadStatusJSON(String assetId) {
        JSONObject download = new JSONObject();
        Cursor cursor = getDownloadStatusCursor(assetId);
        if (cursor != null && cursor.getCount() > 0) {
            download = populateDownloadStatusJson(assetId, cursor);
        }
        return download;

    }

    /**
     * Adds a "mediaInfo" object to the status JSON. The media id is fetched with a separate query,
     * and if that yields null the result is an empty object rather than the status alone.
     */
    public JSONObject getDownloadInfo(String assetId) {
        JSONObject download = new JSONObject();
        Cursor cursor = getDownloadStatusCursor(assetId);
        if (cursor != null && cursor.getCount() > 0) {
            JSONObject downloadStatus = populateDownloadStatusJson(assetId, cursor);
            String mediaId = getMediaId(assetId);
            if(mediaId != null) {
                download = populateMediaInfoJson(mediaId, downloadStatus);
            }
        }
        return download;

    }

    /**
     * The query has no selection, so it walks rows of every user. Each getDownloadInfo call is
     * filtered by mUserId, so an asset belonging to another user adds an empty JSON object to the
     * array.
     */
    public JSONArray getDownloadsList() {
        String[] projection = { "asset_id" };
        JSONArray downloads = new JSONArray();
        Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The do-while is safe only because moveToFirst is reached after checking getCount() >
            // 0.
            do {
                String assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
                JSONObject download = getDownloadInfo(assetId);
                downloads.put(download);
            } while (cursor.moveToNext());
            cursor.close();
        }

        return downloads;
    }

    /**
     * Reads only the first row of the cursor and closes it. It produces keys assetId, mediaId,
     * status, extraStatus, downloadedFileSize, progress and playbackStartTimestamp. An empty or
     * null cursor yields an empty object.
     */
    private JSONObject populateDownloadStatusJson(String assetId, Cursor cursor) {
        int status;
        int extraStatus;
        long currentDownloadedFileSize;
        int downloadProgress;
        long playbackTimeStamp;
        String mediaId;
        JSONObject downloadJson = new JSONObject();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            mediaId = cursor.getString(cursor.getColumnIndex("media_id"));
            status = cursor.getInt(cursor.getColumnIndex("download_status"));
            extraStatus = cursor.getInt(cursor.getColumnIndex("download_extra_status"));
            currentDownloadedFileSize = cursor.getLong(cursor.getColumnIndex("downloaded_file_size"));
            downloadProgress = cursor.getInt(cursor.getColumnIndex("download_progress"));
            playbackTimeStamp = cursor.getLong(cursor.getColumnIndex("offline_play_start_time"));
            cursor.close();

            try {
                downloadJson.put("assetId", assetId);
                downloadJson.put("mediaId", mediaId);
                downloadJson.put("status", status);
                downloadJson.put("extraStatus", extraStatus);
                downloadJson.put("downloadedFileSize", currentDownloadedFileSize);
                downloadJson.put("progress", downloadProgress);
                downloadJson.put("playbackStartTimestamp", playbackTimeStamp);
            } catch (JSONException e) {
                Log.e(TAG, "Exception while creating download status json element : " + e);
            }
        }
        return downloadJson;
    }

    /**
     * Mutates and returns the passed object. If no media-info row exists, or the stored string is
     * not valid JSON, "mediaInfo" is set to an empty object instead.
     */
    private JSONObject populateMediaInfoJson(String mediaId, JSONObject download) {
        // Retrieve the media info corresponding to the media id from the database
        JSONObject mediaInfo = new JSONObject();
        String[] selectionArgs = new String[] { mUserId, mediaId };
        String selectionClause = "user_id = ? AND media_id = ?";
        // A null projection returns all columns, which is needed to read media_info by name.
        Cursor cursor = mContentResolver.query(MediaInfo.CONTENT_URI, null, selectionClause, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            try {
                mediaInfo = new JSONObject(cursor.getString(cursor.getColumnIndex("media_info")));
            } catch (JSONException e) {
                Log.e(TAG, "Exception while inserting mediainfo in json object : " + e);
            }
            cursor.close();
        }

        try {
            download.put("mediaInfo", mediaInfo);
        } catch (JSONException e) {
            Log.e(TAG, "Exception while creating json element : " + e);
        }

        return download;
    }

    /**
     * Sums downloaded_file_size over every row in the table, not just the current user's. The
     * aggregate query yields one row, read through the TOTAL_SIZE alias.
     */
    public long getDownloadedFilesTotalSize() {
        String[] projection = {"sum(" + "downloaded_file_size" + ") AS " + TOTAL_DOWNLOADED_FILE_SIZE};
        Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, null, null, null);

        long totalSize = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                totalSize = cursor.getLong(cursor.getColumnIndex(TOTAL_DOWNLOADED_FILE_SIZE));
            }
            cursor.close();
        }
        return totalSize;
    }

    /**
     * True when the current user has a row with status 200 and extra status 200.
     * getCurrentDownloadingItem matches status 200 with any extra status.
     */
    public boolean isDownloadInProgress() {
        String[] selectionArgs = {
                mUserId,
                String.valueOf(200),
                String.valueOf(200)
        };
        return isDesiredState(selectionArgs);
    }

    /**
     * selectionArgs must hold exactly three values in this order: user id, download status, extra
     * status. The method reports whether at least one row matches and returns false when the
     * cursor is null.
     */
    private boolean isDesiredState(String[] selectionArgs) {
        boolean result = false;
        String[] projection = { "user_id", "download_status" };
        String selectionClause = mUserSelectionClause + AND_OPERATOR + "download_status" + WHERE_PLACEHOLDER + AND_OPERATOR
                + "download_extra_status" + WHERE_PLACEHOLDER;

        Cursor c = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);
        if (c == null) {
            return result;
        }
        if (c.getCount() > 0) {
            result = true;
        }
        c.close();
        return result;
    }

    /**
     * Stores the value as given; only the constructor replaces null with an empty string.
     */
    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Returns the first matching asset id, or null when the user has no row for this media id.
     */
    public String getAssetId(String mediaId) {
        String[] projection = {"asset_id"};
        String selectionClause = mUserSelectionClause + AND_OPERATOR + mMediaIdSelectionClause;
        String[] selectionArgs = new String[] { mUserId, mediaId };
        String assetId = null;
        Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
            cursor.close();
        }
        return assetId;
    }



    /**
     * Inverse of getAssetId: returns null when the user has no row for this asset. getDownloadInfo
     * relies on this null to skip media info.
     */
    public String getMediaId(String assetId) {
        String[] projection = {"media_id"};
        String selectionClause = mUserSelectionClause + AND_OPERATOR + mAssetIdSelectionClause;
        String[] selectionArgs = new String[] { mUserId, assetId };
        String mediaId = null;
        Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            mediaId = cursor.getString(cursor.getColumnIndex("media_id"));
            cursor.close();
        }
        return mediaId;
    }

    public DownloadData getDownloadData(String assetId) {
        String selectionClause = mUserSelectionClause + AND_OPERATOR + mAssetIdSelectionClause;
        String[] selectionArgs = new String[] { mUserId, assetId };

        return getDownloadData(selectionClause, selectionArgs);
    }

    /**
     * Returns null when nothing matches; otherwise it builds a DownloadData from the first row
     * only. All columns are fetched, and bandwidth, stored as an int by the insert, is read back
     * as a string.
     */
    private DownloadData getDownloadData(String selectionClause, String[] selectionArgs) {
        Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, null, selectionClause, selectionArgs, null);

        DownloadData item = null;

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            item = new DownloadData();
            item.setMediaId(cursor.getString(cursor.getColumnIndex("media_id")));
            item.setAssetId(cursor.getString(cursor.getColumnIndex("asset_id")));
            item.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            item.setHostId(cursor.getString(cursor.getColumnIndex("host_id")));
            item.setCdnURL(cursor.getString(cursor.getColumnIndex("cdn_url")));
            item.setAudioTrack(cursor.getString(cursor.getColumnIndex("audio_track")));
            item.setAppToken(cursor.getString(cursor.getColumnIndex("app_token")));
            item.setBandwidth(cursor.getString(cursor.getColumnIndex("bandwidth")));
            cursor.close();
        }
        return item;
    }

    /**
     * Twelve placeholders in the clause pair with eight arguments in order: user, three download
     * statuses (300, 100, 0), then four extra statuses (302, 304, 102, 0). SQL gives AND higher
     * precedence than OR, so the grouping follows the order written here; the user clause applies
     * to all of it.
     */
    public DownloadData getNextDownloadItem() {
        // With AND binding tighter than OR, the parenthesized part is: status 300, or status 100,
        // or (status 0 and extra 302), or extra 304, or extra 102, or extra 0. So a row with
        // status 500 and extra status 0 also matches, while a row with status 0 and extra status
        // 306 does not.
        String selectionClause = mUserSelectionClause + AND_OPERATOR + "(download_status" + WHERE_PLACEHOLDER + OR_OPERATOR
                + "download_status" + WHERE_PLACEHOLDER + OR_OPERATOR + "download_status" + WHERE_PLACEHOLDER + AND_OPERATOR
                + "download_extra_status" + WHERE_PLACEHOLDER + OR_OPERATOR + "download_extra_status" + WHERE_PLACEHOLDER + OR_OPERATOR
                + "download_extra_status" + WHERE_PLACEHOLDER + OR_OPERATOR + "download_extra_status" + WHERE_PLACEHOLDER + ")";

        // Argument order must follow the placeholder order exactly: user id, 300, 100, 0, 302,
        // 304, 102, 0.
        String[] selectionArgs = new String[] { mUserId, String.valueOf(300), String.valueOf(100),
                String.valueOf(0),
                String.valueOf(302), String.valueOf(304), String.valueOf(102),
                String.valueOf(0) };

        return getDownloadData(selectionClause, selectionArgs);
    }

    /**
     * Any row of the current user with status 200 qualifies, regardless of extra status; the first
     * returned row wins.
     */
    public DownloadData getCurrentDownloadingItem() {
        String selectionClause = mUserSelectionClause + AND_OPERATOR + "download_status" + WHERE_PLACEHOLDER;
        String[] selectionArgs = new String[] { mUserId, String.valueOf(200) };

        return getDownloadData(selectionClause, selectionArgs);
    }

    /**
     * Checks for status 300 with extra status 306, the same pair onDownloadStateChanged protects
     * from being overwritten.
     */
    public boolean isDownloadPausedByUser() {
        String[] selectionArgs = {
                mUserId,
                String.valueOf(300),
                String.valueOf(306)
        };

        return isDesiredState(selectionArgs);
    }

    /**
     * Deletes each media-info row referenced by the user's download rows, then all of the user's
     * download rows. Returns true only if at least one download row was deleted. The finally block
     * closes the cursor on every path, including when a delete throws.
     */
    public boolean deleteDownloadsFromDBForCurUser() {
        boolean status = false;

        // Check if the current user id exist in DB
        String[] projection = {"media_id"};
        String selectionClause = mUserSelectionClause;
        String[] selectionArgs = new String[] { mUserId };

        Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                Log.d(TAG, "Current user id " + mUserId + " exist in DB, deleting all downloaded details");
                String mediaId = null;
                // Each iteration deletes by user and media id, so duplicate media ids simply
                // repeat a delete that then removes nothing.
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    mediaId = cursor.getString(cursor.getColumnIndex("media_id"));
                    String[] args = new String[] { mUserId, mediaId };
                    mContentResolver.delete(MediaInfo.CONTENT_URI, "user_id = ? AND media_id = ?", args);
                }
                if (mContentResolver.delete(DownloadInfo.CONTENT_URI, selectionClause, selectionArgs) > 0) {
                    status = true;
                }
            } else {
                Log.d(TAG, "Current user id " + mUserId + " does not exist in DB");
                status = false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Unlike deleteDownloadsFromDBForCurUser, rows are kept and only marked with status 900, extra
     * status 901 and zero size. Returns false when the user has no rows to update.
     */
    public boolean markAllDownloadedItemsAsDeleted() {
        Log.d(TAG, "markAllDownloadedItemsAsDeleted: Enter");
        boolean status = true;
        // Mark all the downloaded items of the current user
        String selectionClause = mUserSelectionClause;

        ContentValues cValues = new ContentValues();
        cValues.put("download_status", 900);
        cValues.put("download_extra_status", 901);
        cValues.put("downloaded_file_size", 0);

        String[] selectionArgs = new String[] {mUserId};

        if (mContentResolver.update(DownloadInfo.CONTENT_URI, cValues, selectionClause, selectionArgs) <= 0)
            status = false;

        if (status) {
            Log.d(TAG, "markAllDownloadedItemsAsDeleted: done");
        }
        return status;
    }

    /**
     * The update's row count is discarded, so an unknown asset id is indistinguishable from
     * success.
     */
    public void setExtraStatus(String assetId, int extraStatus) {
        String selectionClause = mUserSelectionClause + AND_OPERATOR + mAssetIdSelectionClause;

        ContentValues cValues = new ContentValues();
        cValues.put("download_extra_status", extraStatus);

        String[] selectionArgs = new String[] { mUserId, assetId };
        mContentResolver.update(DownloadInfo.CONTENT_URI, cValues, selectionClause, selectionArgs);
    }

    /**
     * Writes through updateDownloadInfo, so the id is matched against media_id.
     * getOfflinePlaybackStartTime reads by asset_id.
     */
    public int setOfflinePlaybackStartTime(String assetId, long time) {
        ContentValues values = new ContentValues();
        values.put("offline_play_start_time", time);
        return updateDownloadInfo(assetId, values);
    }

    /**
     * Returns 0 when the user has no row for this asset, the same value as a stored start time of
     * 0.
     */
    public long getOfflinePlaybackStartTime(String assetId) {
        String[] projection = {"offline_play_start_time"};
        String selectionClause = mUserSelectionClause + AND_OPERATOR + mAssetIdSelectionClause;
        String[] selectionArgs = new String[] {mUserId, assetId};
        long playTime = 0;

        Cursor cursor = mContentResolver.query(DownloadInfo.CONTENT_URI, projection, selectionClause, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            playTime = cursor.getLong(cursor.getColumnIndex("offline_play_start_time"));
            cursor.close();
        }

        Log.d(TAG, "getOfflinePlaybackStartTime: offlinePlaybackStartTime  is : " + playTime);

        return playTime;
    }
}
