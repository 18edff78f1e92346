package ericsson.tv.cloud.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notifications for the web app. Keeps the FCM config and the active profiles that the page
 * sends, and turns a notification's extras into an event for the page's "onNotificationReceived"
 * callback, name({"foreground":false,"data":{...}}); events wait until the page is ready and has
 * subscribed. The Firebase messaging SDK is not part of this build, so no client auth id (token)
 * is ever obtained and "onFcmClientAuthIdChanged" is not raised.
 */
public class EFbController implements IBridgeAdapter {
    private static final String TAG = "EFbController";
    // Every FCM message carries its id among the extras of the intent it opens.
    private static final String KEY_MESSAGE_ID = "google.message_id";

    private final IAdapterCallback adapterCallback;
    private String onNotificationReceivedCallback = null;
    private boolean webReady = false;
    private final List<String> pendingNotifications = new ArrayList<>();

    private JSONObject fcmConfig = null;
    private JSONArray activeProfiles = new JSONArray();

    public EFbController(Activity activity, IAdapterCallback adapterCallback) {
        this.adapterCallback = adapterCallback;
    }

    @Override
    public synchronized void subscribeEvent(String eventType, String callBackHandler) {
        Log.d(TAG, "Inside subscribeEvent key is: " + eventType);
        if ("onNotificationReceived".equals(eventType)) {
            // A later subscribe replaces the callback name, so queued events go to the newest one.
            onNotificationReceivedCallback = callBackHandler;
            deliverPendingNotifications();
        } else if ("onFcmClientAuthIdChanged".equals(eventType)) {
            Log.d(TAG, "No messaging SDK: no client auth id will be reported");
        }
    }

    public synchronized void setWebReady(boolean ready) {
        // Setting this to false only holds back later events; queued ones wait until it is true
        // again.
        webReady = ready;
        deliverPendingNotifications();
    }

    /**
     * @param extras the extras of the intent that opened the app, or of a received message
     * @param foreground true if the message came while the app was in the foreground, false if
     *                   the user opened it from the notification
     */
    public synchronized void parseNotification(Bundle extras, boolean foreground) {
        // Only extras that carry an FCM message id become events; other intents, such as a normal
        // launch, are ignored.
        if (extras == null || !extras.containsKey(KEY_MESSAGE_ID)) {
            return;
        }
        JSONObject event = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                // wrap converts arrays, collections and maps to JSON. A value it cannot wrap
                // becomes null, and putting null drops the key.
                data.put(key, JSONObject.wrap(extras.get(key)));
            }
            event.put("foreground", foreground);
            event.put("data", data);
        } catch (JSONException e) {
            Log.e(TAG, "parseNotification: could not build the event", e);
            return;
        }
        // Queued even when it can be delivered at once, so events keep their order.
        pendingNotifications.add(event.toString());
        deliverPendingNotifications();
    }

    public synchronized void handleFcmConfig(String appId, String senderId, String apiKey,
            String databaseUrl, String storageBucket, String clientId) {
        JSONObject config = new JSONObject();
        try {
            config.put("FcmAppId", appId);
            config.put("FcmSenderId", senderId);
            config.put("FcmApiKey", apiKey);
            config.put("FcmDatabaseUrl", databaseUrl);
            config.put("FcmStorageBucket", storageBucket);
            config.put("FcmClientId", clientId);
        } catch (JSONException e) {
            Log.e(TAG, "handleFcmConfig: invalid config", e);
            return;
        }
        // Replaced only when every key was stored; a failed build keeps the previous config.
        fcmConfig = config;
        Log.d(TAG, "FCM config received for app " + appId + ", sender " + senderId);
    }

    public synchronized void setActiveProfiles(JSONArray profiles) {
        // The given array is kept as is, not copied.
        activeProfiles = profiles;
        Log.d(TAG, "Active profiles: " + profiles.length());
    }

    private void deliverPendingNotifications() {
        // Events stay queued, in order, until the page is both ready and subscribed.
        if (!webReady || onNotificationReceivedCallback == null) {
            return;
        }
        for (String event : pendingNotifications) {
            // The event is placed as a JSON literal into a call to the page's callback name.
            adapterCallback.onBridgeCommunicationCallback(
                    onNotificationReceivedCallback + "(" + event + ")");
        }
        // Cleared only after every event was sent, so each one is delivered once.
        pendingNotifications.clear();
    }
}
