/*
 * Runs one download at a time through a single StreamPlayer in download mode, and keeps a per-user
 * database of download items in step with the player. Public commands such as queue, start, pause,
 * resume, cancel and delete update the database rows first and then drive the player. Player
 * callbacks are turned into status and extra-status pairs that are written to the database and
 * sent to the bridge callback as a string of the form callbackName(json). Finishing, failing or
 * cancelling a download, ending playback or regaining the preferred network each try to pull the
 * next pending item from the database. Downloads are held back while playback is in progress,
 * while the user has paused a download and while the preferred network is missing.
 */
package ericsson.tv.cloud.client.android;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import ericsson.tv.cloud.client.android.database.DatabaseHelper;
import ericsson.tv.cloud.client.android.model.DownloadData;
import ericsson.tv.cloud.client.android.service.DownloadService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both a player controller and a bridge adapter, so playback-only callbacks are empty,
 * return fixed values or call throwError, while the download callbacks do the work.
 */
public class DownloadController extends PlayerController implements IBridgeAdapter {

    private static final String TAG = "DownloadController";
    private static final String RUNTIME_ERROR_EXCEPTION_MSG = "Unimplemented_Method_In_DownloadController";
    private static final int MAX_DOWNLOAD_PROGRESS = 100;
    /**
     * The one player reused for every download; other methods compare its media id with a database
     * row to decide whether that row is the active download.
     */
    private StreamPlayer activeDownloader;

    /**
     * Function name set by subscribeEvent and put in front of each state-change JSON sent through
     * mAdapterCallback.
     */
    private String onDownloadStateChangedCallback;
    /**
     * Function name set by subscribeEvent for progress messages, used the same way as the
     * state-change name.
     */
    private String onDownloadProgressChangedCallback;

    private Context mContext;

    private DownloadService mDownloadService;

    /**
     * No messages reach the UI while this is null; status changes are still written to the
     * database.
     */
    private IAdapterCallback mAdapterCallback = null;

    private DatabaseHelper mDbHelper;

    /**
     * Holds the last size from updateDownloadedMediaFileSize and is sent with every later state
     * notification, including those for other assets.
     */
    private long mDownloadedFileSize = 0;

    /**
     * Set only through updatePlaybackState; while true, startDownload and startNextDownload do not
     * start a download.
     */
    private boolean mIsPlaybackInProgress = false;

    /**
     * userId() here falls back to the id saved in preferences, because no user id has been set on
     * the superclass yet.
     */
    public DownloadController(Context context, DownloadService downloadService) {
        mContext = context;
        mDbHelper = new DatabaseHelper(mContext, userId());
        // mAdapterCallback is still null at this point, so the player gets its real callback only
        // when registerDownloadStateChangeListener runs.
        activeDownloader = new StreamPlayer(mContext, this, StreamPlayer.PlayerMode.MODE_DOWNLOAD, mAdapterCallback);
        mDownloadService = downloadService;
    }

    /**
     * This method is used to register IAdapterCallback for a download state change and
     * the same will be set for the active StreamPlayer if it exists.
     * 
     * @param adapterCallback IAdapterCallback
     */
    public void registerDownloadStateChangeListener(IAdapterCallback adapterCallback) {
        mAdapterCallback = adapterCallback;
        if (isPlayerInstanceExist()) {
            activeDownloader.setAdapterCallback(mAdapterCallback);
        }
    }

    /**
     * This method is used to unregister IAdapterCallback for a download state change.
     */
    public void unregisterDownloadStateChangeListener() {
        // Only the controller's reference is cleared; a callback already passed to the player
        // stays there.
        mAdapterCallback = null;
    }

    @Override
    protected void onPlaybackDurationChanged(double arg0) {
        throwError(RUNTIME_ERROR_EXCEPTION_MSG);

    }

    @Override
    protected void onPlaybackErrorMessage(String msg) {
        // Sends the error through the two-argument overload with empty event data, so it is only
        // logged.
        onPlaybackErrorMessage(msg, "");
    }

    @Override
    protected void onPlaybackErrorMessage(String arg0, String arg1) {
        Log.e(TAG, "onPlaybackErrorMessage " + arg0 + " errorEventData" + arg1);
    }

    @Override
    protected boolean onInfoEvent(String arg0) {
        return false;
    }

    @Override
    public void onPrepared(StreamPlayer mp) {
        Log.d(TAG, "onPrepared !!!!!");
    }

    /**
     * When the preferred network is available and no download is running or paused by the user,
     * this starts the next pending item from the database.
     */
    @Override
    public void onAMCDone() {
        if (Utils.isPreferredNetworkAvailable(mContext)) {
            if (isDownloadCompleteOrIdle()) {
                Log.d(TAG, "onAMCDone: startNextDownload if download is completed or idle");
                startNextDownload();
            }
        } else {
            Log.d(TAG, "onAMCDone: There is no (preferred) network available.");
        }
    }

    @Override
    protected void onError(String arg0) {
        onPlaybackErrorMessage(arg0);
    }

    @Override
    protected void onError(String arg0, String arg1) {
        throwError(RUNTIME_ERROR_EXCEPTION_MSG);
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackAppState arg0) {
    }

    @Override
    public boolean onError(StreamPlayer mp, int what, int extra) {
        return onError(mp, what, extra, "");
    }

    /**
     * Returns false once the error has been recorded for a known media id, and true only when the
     * database has no asset for that id, so the error is just ignored.
     */
    @Override
    public boolean onError(StreamPlayer mp, int what, int extra, String errorMsg) {
        boolean handled = false;
        String mediaId = mp.getMediaID();
        Log.d(TAG, "onDownloadError !!!!! mediaId: " + mediaId + " what: " + what + " extra: " + extra);
        if (validateMediaId(mediaId)) {
            mDownloadService.cancelNotification();
            // The network check decides how the failure is stored: status 300 with 304 when the
            // preferred network is missing, otherwise 400 with 401.
            if (!Utils.isPreferredNetworkAvailable(mContext)) {
                Log.d(TAG, "onDownloadError: Download paused because of no (preferred) network");
                updateDBAndNotifyUIClient(mediaId, 300, 304);
            } else {
                Log.d(TAG, "onDownloadError: Download failed.");
                updateDBAndNotifyUIClient(mediaId, 400, 401);
            }
            // Releases the player so that a later startDownload can reuse it.
            mp.releaseResources();
        } else {
            handled = true;
            Log.e(TAG, "onError:Ignoring error as media doesn't exist in DB");
        }
        return handled;
    }

    /**
     * True only for a non-null media id that the database maps to an asset id.
     */
    private boolean validateMediaId(String mediaId) {
        boolean itemExists = false;
        if (mediaId != null) {
            String assetId = mDbHelper.getAssetId(mediaId);
            if (assetId != null) {
                itemExists = true;
            }
        }
        return itemExists;
    }

    @Override
    protected void onErrorMessage(String arg0) {
        throwError(RUNTIME_ERROR_EXCEPTION_MSG);

    }

    @Override
    void pushPlayStateName(String arg0) {
        // nothing to do

    }

    @Override
    public void setSurfaceHolder(SurfaceHolder arg0) {
        // nothing to do

    }

    @Override
    public RelativeLayout getVideoFrame() {
        return null;
    }

    /**
     * Stores the callback string to be called whenever the related event occurs.
     * 
     * @param key the event name
     * @param callback the callback name to be published for the event
     */
    @Override
    public void subscribeEvent(String key, String callback) {
        Log.d(TAG, "Inside subscribeEvent key is: " + key);
        if ("onDownloadStateChanged".equals(key)) {
            onDownloadStateChangedCallback = callback;
        } else if ("onDownloadProgressChanged".equals(key)) {
            onDownloadProgressChangedCallback = callback;
        } else {
            Log.d(TAG, "FIXME: Received Wrong Callback to be received !..");
        }
    }

    /**
     * Stores a download item in the DB and starts it right away if no other download is
     * in progress, otherwise leaves it queued.
     * 
     * @param assetId Asset id
     * @param mediaId Media id
     */
    public boolean queueDownload(String assetId, String mediaId, String ownerId, String hostId, String cdnUrl, String audioTrack,
            String appToken, String bandwidth, String jsonData) {
        // The item is always written to the database first; the result then depends on whether it
        // starts now or stays queued.
        boolean success;
        int bandWidth = 0;
        // A missing or non-numeric bandwidth is stored as 0, but the raw string is still passed on
        // to startDownload.
        if (bandwidth != null && !bandwidth.isEmpty()) {
            try {
                bandWidth = Integer.parseInt(bandwidth);

            } catch (NumberFormatException e) {
                Log.e(TAG, "maxBandWidth is not a number !. ");
            }
        }
        success = mDbHelper.createDownloadItem(mediaId, assetId, hostId, Utils.getMediaPath(mContext, mediaId), cdnUrl, audioTrack, appToken,
                bandWidth, jsonData);

        if (!success) {
            Log.e(TAG, "startDownload:Insert into Db failed! ");
        } else {
            // When nothing is running or paused by the user, the item starts at once and the
            // result of startDownload is returned; otherwise it is marked 100/102 and reported as
            // a success.
            if (isDownloadCompleteOrIdle()) {
                Log.v(TAG, "No other download in progress start download");
                success = startDownload(mediaId, ownerId, hostId, cdnUrl, audioTrack, appToken, bandwidth);
            } else {
                Log.v(TAG, "Other download is in progress. This will be queued. Notifying RC");
                updateDBAndNotifyUIClient(assetId, mediaId, 100, 102);
                success = true;
            }
        }
        return success;
    }

    /**
     * Starts downloading the stream of the given media.
     * 
     * @param mediaId Media id
     */
    public boolean startDownload(String mediaId, String ownerId, String hostId, String cdnUrl, String audioTrack, String appToken, String bandwidth) {
        Log.v(TAG, "API: startDownload(" + mediaId + ")");
        boolean success = false;
        if (isPlaybackInProgress()) {
            Log.e(TAG, "startDownload:Playback in progress." + "This will be queued. Notifying ReachClient");
            updateDBAndNotifyUIClient(mediaId, 100, 102);

        } else if (!isPlayerInstanceExist()) {
            Log.e(TAG, "startDownload:activeDownloader is null");
            updateDBAndNotifyUIClient(mediaId, 400, 401);
        } else if (!Utils.isPreferredNetworkAvailable(mContext)) {
            Log.e(TAG, "startDownload: There is no (preferred) network available. "
                    + "can't start the queued download");
            updateDBAndNotifyUIClient(mediaId, 100, 103);
        } else {
            // An ended player must be set up again before it takes a new data source.
            if (activeDownloader.getState() == StreamPlayer.PlayerState.End) {
                activeDownloader.setup();
            }
            // The DRM seed is set before the data source, and the access token is set only after
            // setDataSource has succeeded.
            activeDownloader.setDrmSeed(GetDRM("KEY_SEED"));
            success = activeDownloader.setDataSource(mediaId, ownerId, hostId, cdnUrl, false, false, 0L, appToken, audioTrack, bandwidth, false);
            if (success == false) {
                Log.e(TAG, "startDownload: setDataSource failed temporarily moving to pending for retry ");
                // A failed setDataSource leaves the item at 100/101 so that it can be picked up
                // again later.
                updateDBAndNotifyUIClient(mediaId, 100, 101);
            } else {
                activeDownloader.setSTSToken(GetDRM("ACCESS_TOKEN"));
                success = activeDownloader.prepareAsync();
            }
        }
        return success;
    }

    private boolean isPlayerInstanceExist() {
        return null != activeDownloader;
    }

    /**
     * Returns the download related information of the given asset.
     * 
     * @param assetId Asset id
     */
    public JSONObject getDownloadInfo(String assetId) {
        return mDbHelper.getDownloadInfo(assetId);
    }

    /**
     * Returns the downloads list.
     */
    public JSONArray getDownloadsList() {
        return mDbHelper.getDownloadsList();
    }

    public long getDownloadedFilesTotalSize() {
        return mDbHelper.getDownloadedFilesTotalSize();
    }

    /**
     * A null asset id gives "0" without a database query; otherwise the stored status is returned
     * as a string.
     */
    public String getStatus(String assetId) {
        int status;

        if (null != assetId) {
            status = mDbHelper.getDownloadStatus(assetId);
        } else {
            status = 0;
        }
        return String.valueOf(status);
    }

    /**
     * Works like getStatus but reads the extra status, again giving "0" for a null asset id.
     */
    public String getExtraStatus(String assetId) {
        int extraStatus;
        if (null != assetId) {
            extraStatus = mDbHelper.getDownloadExtraStatus(assetId);
        } else {
            extraStatus = 0;
        }
        return String.valueOf(extraStatus);
    }

    public JSONObject getDownloadStatusJSON(String assetId) {
        return mDbHelper.getDownloadStatusJSON(assetId);
    }

    /**
     * The database row is set to the given status before any check, so it changes even when the
     * method then returns false.
     */
    public boolean pauseDownload(String assetId, int status) {
        mDbHelper.pauseDownloadingItem(assetId, status);
        if (!isPlayerInstanceExist()) {
            Log.e(TAG, "activeDownloader is null");
            return false;
        }
        String mediaId = mDbHelper.getMediaId(assetId);
        if (mediaId == null) {
            Log.e(TAG, "mediaId is null cannot pause");
            return false;
        }

        // The player is paused only when it holds this asset's media; for any other asset only the
        // database row changes.
        if (mediaId.equals(activeDownloader.getMediaID())) {
            return activeDownloader.pause();
        } else {
            Log.d(TAG,
                    "Can't pause Player in wrong state: " + activeDownloader.getState() + "pause is called on asset whose download state is not in-progress");
        }

        return false;
    }

    /**
     * Resumes the active download, or starts the given asset if no download is in progress.
     */
    public boolean resumeDownload(String assetId) {
        if (!Utils.isPreferredNetworkAvailable(mContext)) {
            Log.e(TAG, "There is no (preferred) network available, cannot resume");
            return false;
        }

        boolean success = false;
        mDbHelper.resumeDownloadingItem(assetId);
        if (!isPlayerInstanceExist()) {
            Log.e(TAG, "activeDownloader is null cannot resume");
            return false;
        }
        String mediaId = mDbHelper.getMediaId(assetId);
        if (mediaId == null) {
            Log.e(TAG, "mediaId is null cannot resume");
            return false;
        }
        // If the player already holds this media it is simply restarted; if another item is in
        // progress, nothing happens and false is returned.
        if (mediaId.equals(activeDownloader.getMediaID())) {
            success = activeDownloader.start();
        } else if (!mDbHelper.isDownloadInProgress()) {
            // With no download in progress, the player is released and stopped and this asset's
            // data is started; true means only that the data was found, because a later refusal
            // inside startNextDownload is not reported.
            DownloadData items = mDbHelper.getDownloadData(assetId);
            if (items != null) {
                success = true;
            }
            activeDownloader.releaseResources();
            activeDownloader.stop();
            startNextDownload(items);
        }
        return success;
    }

    /**
     * isAppTriggered chooses the extra status: 502 when true, 501 when false.
     */
    public boolean cancelDownload(String assetId, boolean isAppTriggered) {
        Log.d(TAG, "cancelDownload is called: " + assetId);
        boolean success = false;
        if (!isPlayerInstanceExist()) {
            Log.e(TAG, "activeDownloader is null in cancel");
            return false;
        }

        String mediaId = mDbHelper.getMediaId(assetId);
        if (mediaId == null) {
            Log.e(TAG, "mediaId is null cannot cancel");
            return false;
        }
        String activeMediaId = activeDownloader.getMediaID();
        StreamPlayer.PlayerState dlState = activeDownloader.getState();
        Log.d(TAG, "Inside cancelDownload mediaId from DB: " + mediaId + " activeMediaId: " + activeMediaId + " download state: " + dlState);

        // A stopped player, or one holding a different media id, means this asset can be removed
        // at once.
        if ((dlState == StreamPlayer.PlayerState.Stopped) || !mediaId.equals(activeMediaId)) {
            // The asset is not being downloaded by the active downloader,
            // so its files are removed directly.
            Log.d(TAG, "Cancel being called on paused/queued asset");
            success = deleteDownloadFromStorage(assetId);

            if (isAppTriggered) {
                // An app-triggered cancel deletes the row and reports 500/502 with a size of 0;
                // otherwise the row is kept and updated to 500/501.
                mDbHelper.deleteDownloadItem(assetId);
                notifyUIClient(assetId, 500, 502, 0L);
            } else {
                updateDBAndNotifyUIClient(assetId, mediaId, 500, 501);
            }
            // Check existence of waiting download and startNextDownload
            if (isDownloadCompleteOrIdle()) {
                activeDownloader.releaseResources();
                activeDownloader.stop();
                startNextDownload();
            }
        } else {
            // For the active download only the extra status is stored here; the player's later
            // state callback maps to status 500, and handleStatusChange reads this stored value to
            // finish the cancel.
            if (isAppTriggered) {
                mDbHelper.setExtraStatus(assetId, 502);
            } else {
                mDbHelper.setExtraStatus(assetId, 501);
            }
            success = activeDownloader.cancel();
        }
        return success;
    }

    /**
     * Removes the asset's media files by media id and returns false only when the database has no
     * media id for the asset.
     */
    private boolean deleteDownloadFromStorage(String assetId) {
        String mediaId = mDbHelper.getMediaId(assetId);
        if (mediaId == null) {
            Log.e(TAG, "mediaId is null cannot delete on cancel");
            return false;
        }
        Utils.deleteAsset(mContext, mediaId);
        return true;
    }

    /**
     * Unlike cancelDownload, this never touches the player; the same flag chooses between deleting
     * the row with 900/902 and updating it to 900/901.
     */
    public boolean deleteDownload(String assetId, boolean isAppTriggered) {
        String mediaId = mDbHelper.getMediaId(assetId);
        if (mediaId == null) {
            Log.e(TAG, "mediaId is null cannot delete on cancel");
            return false;
        }
        boolean success;
        success = deleteDownloadFromStorage(assetId);
        if (isAppTriggered) {
            mDbHelper.deleteDownloadItem(assetId);
            notifyUIClient(assetId, 900, 902, 0L);
        } else {
            updateDBAndNotifyUIClient(mediaId, 900, 901);
        }

        return success;
    }

    @Override
    public void setUserId(String userId) {
        // The database helper gets the id as well, so its later queries use this user.
        super.setUserId(userId);
        mDbHelper.setUserId(userId);
    }

    /**
     * This method saves the current ownerId in the preferences.
     * 
     * @param ownerId
     */
    public void setOwnerId(String ownerId) {
        Utils.saveCurrentOwnerIdInPref(mContext, ownerId);
    }

    @Override
    public void setTenantId(String tenantId) {
        super.setTenantId(tenantId);
        Utils.saveTenantIdInPref(mContext, tenantId);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d(TAG, "Callback received from UMC: " + newState);
        if (!isPlayerInstanceExist()) {
            Log.e(TAG, "onDownloadStateChanged:activeDownloader is null return");
            return;
        }
        String mediaID = activeDownloader.getMediaID();

        int status = 500;
        int extraStatus = 200;

        switch (newState) {
        case 9: // IMC_STATE_DOWNLOAD_STOPPED
            Log.d(TAG, "onDownloadStateChanged: IMC_STATE_DOWNLOAD_STOPPED Ignore and return");
            return;

        case 8:
        case 12:
            status = 200;
            extraStatus = 200;
            break;

        case 11:
            status = 300;
            extraStatus = 301;
            break;

        case 10:
            status = 600;
            extraStatus = 600;
            // The player is released for states 10 and 13 only, so it can be set up again for the
            // next item.
            activeDownloader.releaseResources();
            break;

        case 13:
            status = 500;
            extraStatus = 500;
            activeDownloader.releaseResources();
            break;

        default:
            Log.d(TAG, "DownloadState Changed received with Wrong state: " + newState);
            status = 0;
            extraStatus = 0;
        }
        handleStatusChange(mediaID, status, extraStatus);
    }

    /**
     * This method is used to notify UI client as well as to update the DB for the given status and extraStatus
     * 
     * @param mediaID , media id
     * @param status , status
     * @param extraStatus , extra status
     * @return void
     */
    private void handleStatusChange(String mediaID, int status, int extraStatus) {

        String assetId = mDbHelper.getAssetId(mediaID);
        if (assetId == null) {
            Log.e(TAG, "handleStatusChange: assetId is null, can't notify client or update DB ");
            return;
        }
        int prevExtraStatus = mDbHelper.getDownloadExtraStatus(assetId);
        // For a pause the extra status stored in the DB is reported.
        if (status == 300) {
            updateDBAndNotifyUIClient(assetId, mediaID, status, prevExtraStatus);
        } else {
            if (status == 200) {
                // Resets the progress filter in updateDownloadProgress so that the next download's
                // percentages are reported from the start.
                mCurrentProgress = 0;
            }
            // Every status-500 path returns here without the generic update. The stored extra
            // status set before cancel decides the outcome: 502 deletes the row, 501 keeps and
            // updates it, 901 only logs, and any other value does nothing.
            if (status == 500) {
                if (prevExtraStatus == 502) {
                    mDbHelper.deleteDownloadItem(assetId);
                    /*
                     * cancel called on download triggered by app.
                     */
                    notifyUIClient(assetId, status, prevExtraStatus, 0L);
                    return;
                } else if (prevExtraStatus == 501) {
                    /*
                     * cancel not triggered by the app.
                     */
                    updateDBAndNotifyUIClient(assetId, mediaID, status, prevExtraStatus);
                    return;
                } else if (prevExtraStatus == 901) {
                    Log.d(TAG, "handleStatusChange: cancel download called from deleteAll command");
                }
                return;
            }
            Log.d(TAG, "handleStatusChange: updating status to UI");
            updateDBAndNotifyUIClient(assetId, mediaID, status, extraStatus);
        }
    }

    /**
     * This method is used to notify UI client for the given status and extraStatus
     * 
     * @param assetId , asset id
     * @param status , status
     * @param extraStatus , extra status
     * @param downloadedFileSize , downloaded file size
     * @return void
     */
    private void notifyUIClient(String assetId, int status, int extraStatus, long downloadedFileSize) {
        String responseString;
        // A JSONException only logs, so the message is still sent with whatever keys were added
        // before the failure.
        JSONObject response = new JSONObject();
        try {
            response.put("assetId", assetId);
            response.put("status", status);
            response.put("extraStatus", extraStatus);
            response.put("downloadedFileSize", downloadedFileSize);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception while creating response for reach client");
        }
        responseString = onDownloadStateChangedCallback + "(" + response.toString() + ")";
        Log.d(TAG, "The onDownloadStateChangedCallback message: " + responseString);
        if (mAdapterCallback != null) {
            mAdapterCallback.onBridgeCommunicationCallback(responseString);
        }
    }

    /**
     * This method is used to notify UI client as well as to update the DB for the given status and extraStatus
     * 
     * @param mediaId , media id
     * @param status , status
     * @param extraStatus , extra status
     * @return void
     */
    private void updateDBAndNotifyUIClient(String mediaId, int status, int extraStatus) {
        String assetId = mDbHelper.getAssetId(mediaId);
        updateDBAndNotifyUIClient(assetId, mediaId, status, extraStatus);
    }

    /**
     * This method is used to notify UI client as well as to update the DB for the given status and extraStatus
     * 
     * @param assetId , asset id
     * @param mediaId , media id
     * @param status , status
     * @param extraStatus , extra status
     * @return void
     */
    private void updateDBAndNotifyUIClient(String assetId, String mediaId, int status, int extraStatus) {
        // The database is updated before the UI is told, so a client that reads the status in
        // response sees the new values.
        mDbHelper.onDownloadStateChanged(mediaId, status, extraStatus);
        // Sends the last file size stored in mDownloadedFileSize, not a size read for this asset.
        notifyUIClient(assetId, status, extraStatus, getDownloadedFileSize());
    }

    private void startNextDownload() {
        // Takes the next pending item chosen by the database helper; a null result is handled by
        // the overload.
        DownloadData items = mDbHelper.getNextDownloadItem();
        startNextDownload(items);
    }

    private void startNextDownload(DownloadData items) {
        // With nothing pending, the service is asked to come to the foreground if needed; a
        // missing network or active playback leaves the item queued.
        if (null == items) {
            Log.e(TAG, "No assets available in pending state");
            mDownloadService.bringToForegroundIfNeeded();
        } else if (!Utils.isPreferredNetworkAvailable(mContext)) {
            Log.e(TAG, "There is no (preferred) network available. can\u2019t start the queued download");
        } else if (isPlaybackInProgress()) {
            Log.e(TAG, "Playback is in progress, can\u2019t start the queued download");
        } else {
            // Resets the download status to Not Started.
            updateDBAndNotifyUIClient(items.getMediaId(), 0, 0);

            // The owner id comes from preferences rather than the stored item, so setOwnerId must
            // have saved it earlier.
            startDownload(items.getMediaId(), Utils.getCurrentOwnerIdFromPref(mContext), items.getHostId(),
                    items.getCdnURL(), items.getAudioTrack(),
                    items.getAppToken(), items.getBandwidth());
        }
    }

    /**
     * Last percentage reported; equal values are skipped, so progress 25, 25 and then 26 sends two
     * messages.
     */
    private int mCurrentProgress = 0;

    @Override
    public void updateDownloadProgress(int downloadedFileSize, int totalFileSize) {
        int progress = 0;
        if (totalFileSize > 0) {
            // The product is computed in long before dividing, so progress is a whole percentage,
            // for example 512 of 2048 bytes gives 25.
            progress = (int) ((long) downloadedFileSize * 100 / totalFileSize);
        }

        // Values above MAX_DOWNLOAD_PROGRESS are dropped. The filter also drops a first 0 after a
        // reset, since the stored value is already 0.
        if (progress <= MAX_DOWNLOAD_PROGRESS && mCurrentProgress != progress) {
            mCurrentProgress = progress;
            String mediaId = activeDownloader.getMediaID();
            mDbHelper.setDownloadProgress(mediaId, progress);
            notifyProgressToUIClient(mediaId, progress);
        }
    }

    /**
     * Reads asset id, status and extra status from the database for each message, so the progress
     * payload shows the stored state.
     */
    private void notifyProgressToUIClient(String mediaId, int progress) {
        String responseString;
        JSONObject response = new JSONObject();
        try {
            String assetId = mDbHelper.getAssetId(mediaId);
            response.put("mediaId", mediaId);
            response.put("assetId", assetId);
            response.put("progress", progress);
            response.put("status", mDbHelper.getDownloadStatus(assetId));
            response.put("extraStatus", mDbHelper.getDownloadExtraStatus(assetId));
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception while creating progress response for reach client : " + e);
        }
        responseString = onDownloadProgressChangedCallback + "(" + response.toString() + ")";
        Log.d(TAG, "The onDownloadProgressChangedCallback message: " + responseString);
        if (mAdapterCallback != null) {
            mAdapterCallback.onBridgeCommunicationCallback(responseString);
        }

    }

    @Override
    public void updateDownloadedMediaFileSize(long mediaFileSize) {
        Log.d(TAG, "updateDownloadedMediaFileSize: the media file size is : " + mediaFileSize);
        setDownloadedFileSize(mediaFileSize);
        mDbHelper.setDownloadedFileSize(activeDownloader.getMediaID(), mediaFileSize);
    }

    public JSONObject getStorageInfo() {
        // Adds the total size of downloaded files to the device storage details; if the put fails,
        // the details are returned without it.
        JSONObject jsonObject = Utils.getDeviceStorageDetails(mContext);
        try {
            jsonObject.put("downloadedFilesStorage", getDownloadedFilesTotalSize());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * An item the database still marks as downloading is resumed first; only when there is none
     * and the user has not paused, the next pending item starts.
     */
    public void verifyAndStartPendingDownload() {
        DownloadData items = getCurrentDownloadingItem();
        if (null != items) {
            Log.d(TAG, "verifyAndStartPendingDownload:Start pending download for assetId: " + items);
            processPendingDownload(items);
        } else {
            Log.d(TAG, "verifyAndStartPendingDownload:No downloads in-progress");
            if (!isDownloadPausedByUser()) {
                startNextDownload();
            }
        }
    }

    /**
     * Needs a non-null player and does nothing otherwise.
     */
    private void processPendingDownload(DownloadData items) {
        if (!isPlayerInstanceExist()) {
            Log.d(TAG, "processPendingDownload Active downloader is null");
            return;
        }
        Log.d(TAG, "The state of player is: " + activeDownloader.getState());

        // Only an ended player is restarted here; in other states the running
        // download continues.
        if (activeDownloader.getState() == StreamPlayer.PlayerState.End) {
            startNextDownload(items);
        }
    }

    private DownloadData getCurrentDownloadingItem() {
        return mDbHelper.getCurrentDownloadingItem();
    }

    /**
     * With no user id from either the superclass or preferences, this is false without a database
     * query.
     */
    public boolean isDownloadInProgress() {
        return userId() != null && mDbHelper.isDownloadInProgress();
    }

    private long getDownloadedFileSize() {
        return mDownloadedFileSize;
    }

    private void setDownloadedFileSize(long fileSize) {
        mDownloadedFileSize = fileSize;
    }

    /**
     * Like isDownloadInProgress, this gives false when there is no user id.
     */
    private boolean isDownloadPausedByUser() {
        return userId() != null && mDbHelper.isDownloadPausedByUser();
    }

    public boolean deleteDownloadsFromDBForCurUser() {
        return userId() != null && mDbHelper.deleteDownloadsFromDBForCurUser();
    }

    /**
     * Removes the current user's downloads folder and does nothing when no user id is known.
     */
    public void deleteDownloadsFromStorageForCurUser() {
        if (userId() == null) {
            return;
        }

        String currentUserDownloadsPath = Utils.getCurrentUserDownloadsPath(mContext, userId());
        Utils.deleteFromCurrentUserDownloadsPath(currentUserDownloadsPath);
    }

    private boolean isPlaybackInProgress() {
        Log.d(TAG, "isPlaybackInProgress: isPlaybackInProgress: " + mIsPlaybackInProgress);
        return mIsPlaybackInProgress;
    }

    /**
     * Ending playback starts the next pending item, provided nothing is running or paused by the
     * user.
     */
    public void updatePlaybackState(boolean isPlaybackInProgress) {
        Log.d(TAG, "updatePlaybackState: Is playback in-progress" + isPlaybackInProgress);
        mIsPlaybackInProgress = isPlaybackInProgress;
        if (!isPlaybackInProgress() && isDownloadCompleteOrIdle()) {
            startNextDownload();
        }
    }

    /**
     * True only when no download is in progress and none is paused by the user; this gate decides
     * whether a new item may start.
     */
    private boolean isDownloadCompleteOrIdle() {
        return !isDownloadInProgress() && !isDownloadPausedByUser();
    }

    @Override
    public String userId() {
        return null != super.userId() ? userId : Utils.getCurrentUserIdFromPref(mContext);
    }

    /**
     * Acts only when the download feature toggle is on and the preferred network is available;
     * losing the network is not handled here.
     */
    public void handleOnConnectivityChange() {
        Log.d(TAG, "handleOnConnectivityChange: Connectivity changed, handling download state");
        if (Utils.isDownloadAndGoFeatureToggleEnabled(mContext)) {
            if (Utils.isPreferredNetworkAvailable(mContext)) {
                verifyAndStartPendingDownload();
            }
        }
    }

    /**
     * Pauses the item the database marks as downloading, with extra status 302 when any network is
     * available and 304 when none is.
     */
    public void verifyAndPauseCurrentDownload() {
        String assetId = null;
        DownloadData items = getCurrentDownloadingItem();
        if (items != null) {
            assetId = items.getAssetId();
        }

        if (null != assetId) {
            pauseDownload(assetId, Utils.isNetworkAvailable(mContext) ? 302 : 304);
        } else {
            Log.d(TAG, "verifyAndPauseCurrentDownload: There were no downloads available.");
        }
    }

    private void deleteDownloadsAndDBForCurUser() {
        deleteDownloadsFromStorageForCurUser();
        deleteDownloadsFromDBForCurUser();
    }

    /**
     * With the toggle off, all files and rows of the current user are removed and the service is
     * moved to the background.
     */
    public void handleSetEnvironment() {
        if (Utils.isDownloadAndGoFeatureToggleEnabled(mContext)) {
            // If network is available
            if (Utils.isPreferredNetworkAvailable(mContext)) {
                verifyAndStartPendingDownload();
            }

        } else {
            Log.d(TAG, "DownloadAndGo feature toggle is disabled");
            deleteDownloadsAndDBForCurUser();
            mDownloadService.moveToBackground();
        }
    }

    private boolean markAllDownloadedItemsAsDeleted() {
        return userId() != null && mDbHelper.markAllDownloadedItemsAsDeleted();
    }

    /**
     * Setting 901 before cancel makes the player's later 500 callback only log in
     * handleStatusChange; with no current item, the player is just released and stopped.
     */
    public boolean deleteAllDownloads(boolean isLogoutRequest) {
        DownloadData items = mDbHelper.getCurrentDownloadingItem();

        String assetId = null;
        if (items != null) {
            assetId = items.getAssetId();
        }
        if (isPlayerInstanceExist()) {
            if (null != assetId) {
                mDbHelper.setExtraStatus(assetId, 901);
                activeDownloader.cancel();
            } else {
                activeDownloader.releaseResources();
                activeDownloader.stop();
            }
        }
        deleteDownloadsFromStorageForCurUser();
        // A logout removes the user's rows; otherwise the rows are kept and marked as deleted. The
        // files are removed in both cases.
        return isLogoutRequest ? deleteDownloadsFromDBForCurUser() : markAllDownloadedItemsAsDeleted();
    }

    /**
     * Records the first offline playback time once: a stored value of 0 is replaced with the
     * current time in seconds, and 800/801 with the timestamp read back from the database is sent
     * only when a row was updated.
     */
    public void setOfflinePlaybackStartTime(String mediaId) {
        String assetId = mDbHelper.getAssetId(mediaId);
        if(null != assetId) {
            // Update only if playback is being started for first time.
            long playbackStartTimestamp = getOfflinePlaybackStartTime(assetId);
            if(0 == playbackStartTimestamp) {
                playbackStartTimestamp = Utils.getCurrentTimeInSeconds();
                int rowsAffected = mDbHelper.setOfflinePlaybackStartTime(mediaId, playbackStartTimestamp);
                if(rowsAffected > 0) {
                    Log.d(TAG, "setOfflinePlaybackStartTime: start time set for "+mediaId + " as "+playbackStartTimestamp);
                    String responseString;
                    JSONObject response = new JSONObject();
                    try {
                        response.put("assetId", assetId);
                        response.put("status", 800);
                        response.put("extraStatus", 801);
                        response.put("playbackStartTimestamp", getOfflinePlaybackStartTime(assetId));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON exception while creating response for reach client");
                    }
                    responseString = onDownloadStateChangedCallback + "(" + response.toString() + ")";
                    Log.d(TAG, "The setOfflinePlaybackStartTime message: " + responseString);
                    if (mAdapterCallback != null) {
                        mAdapterCallback.onBridgeCommunicationCallback(responseString);
                    }
                }
            }
        }
    }

    private long getOfflinePlaybackStartTime(String assetId) {
        return mDbHelper.getOfflinePlaybackStartTime(assetId);
    }

    @Override
    public boolean isFallBackConfigured() {
        return false;
    }

    @Override
    public boolean isNetworkInHomeDetectionCapable() {
        return false;
    }

    @Override
    public void triggerAtHomeCheck(Boolean brutalCheck) {
    }

    @Override
    protected void onShellEvent(JSONObject arg0, String arg1) {

    }

    @Override
    protected void onPlaybackPositionChanged(double arg0) {
    }
}
