/*
 * Runs a bound Android service that creates one DownloadController and passes client calls through
 * to it. A client binds, gets this object from DownloadBinder, and registers a listener, which
 * creates the controller if a start command has not already done so. Most passthrough methods
 * first check that the controller exists; without it they return false, an empty JSON value or the
 * text "0". While a download runs, bringToForegroundIfNeeded keeps the service in the foreground
 * with notification 1001, and onUnbind stops the service only when it is idle. Connectivity
 * broadcasts reach the controller only after a SET_ENVIRONMENT start command has set isEnvSet.
 */
package ericsson.tv.cloud.client.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.tangerineglobal.start.tv.R;

import ericsson.tv.cloud.client.android.DownloadController;
import ericsson.tv.cloud.client.android.IAdapterCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Download Service to provide support for Background downloads
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    /**
     * One binder is handed to every client in onBind, and its getService returns this object, so
     * bound clients call the public methods below directly.
     */
    private final IBinder mBinder = new DownloadBinder();
    /**
     * Stays null until onStartCommand or registerDownloadStateChangeListener creates it, and
     * nothing in this class sets it back to null.
     */
    protected DownloadController mDownloadController = null;
    /**
     * Built once in onCreate and reused for every foreground call; its channel id must match the
     * one created in createNotificationChannel.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Set only by a handleSetEnvironment call that reaches the controller, and never cleared;
     * until then ConnectivityChangeReceiver ignores broadcasts.
     */
    boolean isEnvSet = false;
    /**
     * Non-null exactly while the receiver is registered, which lets register and unregister run
     * more than once without doubling up.
     */
    private ConnectivityChangeReceiver mConnectivityChangeReceiver = null;

    public DownloadService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "OnBind");
        // Every intent gets the same binder, and the intent's contents are not read.
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        mNotificationManager = getSystemService(NotificationManager.class);
        // The channel id string is repeated in createNotificationChannel; on Android O and later,
        // a notification posted to a channel that was never created is not shown.
        mBuilder = new NotificationCompat.Builder(this, "ericsson.tv.cloud.client.android.DOWNLOAD_NOTIFICATIONS")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOnlyAlertOnce(true)
            .setContentTitle(getString(R.string.downloading))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // The channel is made before anything can call startForeground with the builder, and the
        // receiver registered here is paired with the unregister in onDestroy.
        createNotificationChannel();
        registerConnectivityChangeReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        // The controller is created lazily, on the first start command or the first listener a
        // bound client registers, whichever comes first.
        if (mDownloadController == null) {
            mDownloadController = new DownloadController(getApplicationContext(), this);
        }
        if (intent != null) {
            // A preference change takes the same controller path as a connectivity broadcast but
            // skips the receiver's isEnvSet check, so it runs even before the environment is set.
            if ("ericsson.tv.cloud.client.android.intent.action.PREFERENCE_CHANGE".equalsIgnoreCase(intent.getAction())) {
                //Handle onPreferenceChange
                handleOnConnectivityChange();
            } else if ("ericsson.tv.cloud.client.android.intent.action.SET_ENVIRONMENT".equals(intent.getAction())) {
                // This intent is the only way the environment gets set up, and that setup is what
                // lets connectivity broadcasts through.
                handleSetEnvironment();
            }
        }

        // The base class chooses the restart mode; a null intent, which the system can pass on a
        // sticky restart, skips both actions but still leaves the controller created.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Moves the service to foreground while a download is in progress, otherwise to background.
     */
    public void bringToForegroundIfNeeded() {
        // Without a controller there can be no download in progress, so that case falls through to
        // moveToBackground; each call checks the state again.
        if (isDCInstanceExist() && mDownloadController.isDownloadInProgress()) {
            Log.d(TAG, "Download in-progress");
            moveToForeground();
        } else {
            Log.d(TAG, "No download in-progress");
            moveToBackground();
        }
    }

    /**
     * Moves service to Foreground.
     */
    private void moveToForeground() {
        Log.d(TAG, "Moving service to foreground");
        // The id 1001 is shared with cancelNotification, which removes this same notification.
        startForeground(1001, mBuilder.build());
    }

    /**
     * Moves service to Background.
     */
    public void moveToBackground() {
        Log.d(TAG, "Moving service to background");
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * CreateNotificationChannel only when OS is Oreo or newer
     */
    private void createNotificationChannel() {
        // Channels exist only from Android O onward; on older versions NotificationCompat ignores
        // the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.download_channel_name);
            String description = getString(R.string.download_channel_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("ericsson.tv.cloud.client.android.DOWNLOAD_NOTIFICATIONS", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Registers a listener for download state changes
     *
     * @param cb IAdapterCallback
     */
    public void registerDownloadStateChangeListener(IAdapterCallback cb) {
        // This is the same lazy creation as in onStartCommand, so whichever runs first creates the
        // controller and the other reuses it.
        if (!isDCInstanceExist()) {
            mDownloadController = new DownloadController(getApplicationContext(), this);
        }
        mDownloadController.registerDownloadStateChangeListener(cb);
    }

    public void unregisterDownloadStateChangeListener() {
        if (isDCInstanceExist()) {
            mDownloadController.unregisterDownloadStateChangeListener();
        }
    }

    /**
     * This setter and the identity setters below are dropped with only a log line if the
     * controller does not exist yet, so their values take effect only once it has been created.
     */
    public void SetDRM(String drmType, String licenseUrl) {
        Log.d(TAG, "SetDRM");
        if (isDCInstanceExist()) {
            mDownloadController.SetDRM(drmType, licenseUrl);
        }
    }

    public void setTenantId(String tenantId) {
        Log.d(TAG, "setTenantId");
        if (isDCInstanceExist()) {
            mDownloadController.setTenantId(tenantId);
        }
    }

    public void setUserId(String userId) {
        Log.d(TAG, "setUserId");
        if (isDCInstanceExist()) {
            mDownloadController.setUserId(userId);
        }
    }

    public void setAccountId(String AccountId) {
        Log.d(TAG, "setAccountId");
        if (isDCInstanceExist()) {
            mDownloadController.setAccountId(AccountId);
        }
    }

    public void setOwnerId(String OwnerId) {
        Log.d(TAG, "setOwnerId");
        if (isDCInstanceExist()) {
            mDownloadController.setOwnerId(OwnerId);
        }
    }

    public boolean queueDownload(String urlData, String urlType, String catId, String progId, String extra, String userId,
                                 String episodeName, String imageURL, String fileName) {

        boolean success = false;

        // This is the one call with no isDCInstanceExist guard: a bound client has registered its
        // listener, which made the controller.
        success = mDownloadController.queueDownload(urlData, urlType, catId, progId, extra, userId, episodeName, imageURL, fileName);

        return success;
    }

    public void subscribeEvent(String download_events, String dataAtrribute) {
        if (isDCInstanceExist()) {
            mDownloadController.subscribeEvent(download_events, dataAtrribute);
        }
    }

    /**
     * Without a controller an empty array is returned, so this branch never yields null.
     */
    public JSONArray getDownloadsList() {
        JSONArray downloadsList = null;

        if (isDCInstanceExist()) {
            downloadsList = mDownloadController.getDownloadsList();
        } else {
            downloadsList = new JSONArray();
        }
        return downloadsList;
    }

    public String getStatus(String progid) {
        String status = null;
        if (isDCInstanceExist()) {
            status = mDownloadController.getStatus(progid);
        } else {
            // Without a controller the status is the text "0", the same string getExtraStatus
            // falls back to.
            status = String.valueOf(0);
        }

        return status;
    }

    public String getExtraStatus(String progid) {
        String extraStatus = null;

        if (isDCInstanceExist()) {
            extraStatus = mDownloadController.getExtraStatus(progid);
        } else {
            extraStatus = String.valueOf(0);
        }

        return extraStatus;
    }

    /**
     * Returns an empty JSONObject when there is no controller, as getDownloadInfo and
     * getStorageInfo also do.
     */
    public JSONObject getDownloadStatusJSON(String progId) {
        JSONObject status = null;

        if (isDCInstanceExist()) {
            status = mDownloadController.getDownloadStatusJSON(progId);
        } else {
            status = new JSONObject();
        }

        return status;
    }

    public JSONObject getDownloadInfo(String progId) {
        JSONObject status = null;

        if (isDCInstanceExist()) {
            status = mDownloadController.getDownloadInfo(progId);
        } else {
            status = new JSONObject();
        }

        return status;

    }

    public JSONObject getStorageInfo() {
        JSONObject status = null;

        if (isDCInstanceExist()) {
            status = mDownloadController.getStorageInfo();
        } else {
            status = new JSONObject();
        }

        return status;

    }

    /**
     * Returns false both when the controller is absent and when it reports failure;
     * deleteAllDownloads, cancelDownload, resumeDownload and pauseDownload follow the same rule.
     */
    public boolean deleteDownload(String progid, boolean update) {
        boolean success = false;

        if (isDCInstanceExist()) {
            success = mDownloadController.deleteDownload(progid, update);
        }

        return success;
    }

    public boolean deleteAllDownloads(boolean b) {
        boolean success = false;

        if (isDCInstanceExist()) {
            success = mDownloadController.deleteAllDownloads(b);
        }

        return success;
    }

    public boolean cancelDownload(String progId, boolean deleteFile) {
        boolean success = false;

        if (isDCInstanceExist()) {
            success = mDownloadController.cancelDownload(progId, deleteFile);
        }

        return success;
    }

    public boolean resumeDownload(String progId) {
        boolean success = false;

        if (isDCInstanceExist()) {
            success = mDownloadController.resumeDownload(progId);
        }
        return success;
    }

    public boolean pauseDownload(String progId) {
        boolean success = false;

        if (isDCInstanceExist()) {
            // The second argument is a fixed code passed with every pause requested through this
            // service.
            success = mDownloadController.pauseDownload(progId, 306);
        }
        return success;
    }

    /**
     * This one null check lets nearly every passthrough method choose between calling the
     * controller and returning a neutral fallback.
     */
    public boolean isDCInstanceExist() {
        return (mDownloadController != null);
    }

    public void verifyAndStartPendingDownload() {
        if (isDCInstanceExist()) {
            mDownloadController.verifyAndStartPendingDownload();
        } else {
            Log.e(TAG, "verifyAndStartPendingDownload mDownloadController is null");
        }
    }

    public void updatePlaybackState(boolean playbackState) {
        if (isDCInstanceExist()) {
            mDownloadController.updatePlaybackState(playbackState);
        } else {
            Log.e(TAG, "updatePlaybackState: mDownloadController is null");
        }
    }

    public void cancelNotification() {
        if (mNotificationManager != null) {
            // Removes the notification that moveToForeground posted under the same id, and does
            // nothing if onCreate has not set the manager yet.
            mNotificationManager.cancel(1001);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, " onUnbind called");

        // With a download running, stopSelf is skipped so the service outlives the unbinding
        // client; it is also skipped when no controller exists.
        if (isDCInstanceExist() && !mDownloadController.isDownloadInProgress()) {
            stopSelf();
        }

        // The base implementation returns false, so a later bind goes through onBind again rather
        // than onRebind.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, " OnDestroy called");
        // Undoes the registration made in onCreate; a receiver left registered would leak along
        // with the destroyed service.
        unregisterConnectivityChangeReceiver();
    }

    /**
     * Returned from onBind; getService hands the client the outer service instance itself.
     */
    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }

    }

    /**
     * Public, so it serves both the PREFERENCE_CHANGE start command and the receiver; without a
     * controller the event is only logged.
     */
    public void handleOnConnectivityChange() {
        Log.d(TAG, "handleOnConnectivityChange: Enter!");
        if (isDCInstanceExist()) {
            mDownloadController.handleOnConnectivityChange();
        } else {
            Log.e(TAG, "handleOnConnectivityChange: mDownloadController is null");
        }
    }


    private void handleSetEnvironment() {
        Log.d(TAG, "handleSetEnvironment: Enter!");
        if (isDCInstanceExist()) {
            mDownloadController.handleSetEnvironment();
            // The flag is set only after the controller has run its setup, so connectivity events
            // cannot reach a controller whose environment is unset.
            isEnvSet = true;
        } else {
            Log.e(TAG, "handleSetEnvironment: mDownloadController is null");
        }
    }

    private void registerConnectivityChangeReceiver() {
        if (null == mConnectivityChangeReceiver) {
            mConnectivityChangeReceiver = new DownloadService.ConnectivityChangeReceiver();
            // As an inner class, the receiver reads this service's isEnvSet and calls its
            // handlers; with no handler given, broadcasts arrive on the main thread.
            registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void unregisterConnectivityChangeReceiver() {
        if (null != mConnectivityChangeReceiver) {
            unregisterReceiver(mConnectivityChangeReceiver);
            mConnectivityChangeReceiver = null;
        }
    }

    /**
     * Like the other setters, this is logged and dropped when there is no controller.
     */
    public void setOfflinePlaybackStartTime(String progId) {
        if (isDCInstanceExist()) {
            mDownloadController.setOfflinePlaybackStartTime(progId);
        } else {
            Log.e(TAG, "setOfflinePlaybackStartTime: mDownloadController is null");
        }

    }

    class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: Connectivity Changed with state : ");
            // Connectivity events that arrive before SET_ENVIRONMENT are dropped, not queued, so a
            // change in that window is never replayed later.
            if (isEnvSet) {
                handleOnConnectivityChange();
            } else {
                Log.e(TAG, "onReceive: Environment not set. Ignoring connectivity change.");
            }
        }
    }
}
