/*
 * Connects the platform cast manager to the web bridge. CastService creates it and forwards
 * commands, and query and control calls go straight to the shared manager. Manager events come
 * back through the listener methods, which wrap the payload as a call to the page function stored
 * by subscribeEvent and hand it to the adapter callback. An event is sent only after a callback
 * name has been subscribed and an adapter callback registered; otherwise it is logged and dropped.
 */
package ericsson.tv.cloud.client.android.cast;

import android.util.Log;

import com.cytetor.android.imc.ImcManager;
import com.cytetor.android.imc.cast.ImcCastDevice;
import com.cytetor.android.imc.cast.ImcCastManager;
import com.cytetor.android.imc.cast.ImcCastManagerCbListener;

import ericsson.tv.cloud.client.android.IAdapterCallback;
import ericsson.tv.cloud.client.android.IBridgeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CastController implements ImcCastManagerCbListener, IBridgeAdapter
{
    private static final String TAG = CastController.class.getSimpleName();

    /**
     * Static, so every controller shares one manager; the first constructor fetches it and it is
     * kept after the controller is gone.
     */
    private static ImcCastManager mImcCastManager = null;

    /**
     * Names of page functions to call on each event; null until subscribeEvent stores one, and a
     * later subscription overwrites the name.
     */
    private String onCastConnectionStateChangedCallBack = null;
    private String onCastDeviceListRefreshCallBack = null;

    /**
     * Target for outgoing event messages; set by registerBridgeAdapterCallback and cleared by
     * unregisterBridgeAdapterCallback.
     */
    private IAdapterCallback mAdapterCallback = null;

    public CastController()
    {
        if (mImcCastManager == null) {
            mImcCastManager = ImcManager.getCastManagerInstance();
        }
    }

    public void registerBridgeAdapterCallback(IAdapterCallback callback)
    {
        // Only the first callback is kept: a second registration is ignored until
        // unregisterBridgeAdapterCallback clears the field.
        if (mAdapterCallback == null) {
            Log.d(TAG, "registerBridgeAdapterCallback");
            this.mAdapterCallback = callback;
        }
    }

    public void unregisterBridgeAdapterCallback()
    {
        Log.d(TAG, "unregisterBridgeAdapterCallback");
        mAdapterCallback = null;
    }

    @Override
    public void subscribeEvent(final String key, String value)
    {
        Log.d(TAG, "Inside subscribeEvent key is: " + key);
        // Only the connection-state branch sets this controller as the manager's listener.
        // Device-list events therefore arrive here only after a connection-state subscription has
        // been made.
        if (CastConstants.CALLBACK_ON_CAST_CONNECTION_STATE_CHANGED
                .equals(key)) {
            onCastConnectionStateChangedCallBack = value;
            mImcCastManager.setCastCbListener(this);
        } else if (CastConstants.CALLBACK_ON_CAST_DEVICE_LIST_REFRESH
                .equals(key)) {
            onCastDeviceListRefreshCallBack = value;
        } else {
            Log.d(TAG, "FIXME: Received Wrong Callback to be received !..");
        }
    }

    public int getCastConnectionState()
    {
        // Returns 1 when there is no manager; otherwise the manager's value is passed through
        // unchanged.
        int connectionState = 1;
        if (mImcCastManager != null) {
            connectionState = mImcCastManager.getCastConnectionState();
            Log.d(TAG, "getCastConnectionState: " + connectionState);
        }
        return connectionState;
    }

    public void startCastDiscovery()
    {
        if (mImcCastManager != null) {
            mImcCastManager.startCastDiscovery();
        } else {
            Log.e(TAG, "startCastDiscovery - ImcCastManager is null");
        }
    }

    public void stopCastDiscovery()
    {
        if (mImcCastManager != null) {
            mImcCastManager.stopCastDiscovery();
        } else {
            Log.e(TAG, "stopCastDiscovery - ImcCastManager is null");
        }
    }

    public void startCastingOnDevice(ImcCastDevice castDevice)
    {
        if (mImcCastManager != null && castDevice != null) {
            mImcCastManager.startCastingOnDevice(castDevice);
        } else {
            Log.e(TAG,
                    "startCastingOnDevice - ImcCastManager or castDevice is null");
        }
    }

    public JSONObject getConnectedCastDevice()
    {
        // The reply is an empty object when there is no manager or no connected device, so callers
        // get a non-null object; a JSON error midway leaves the keys added so far.
        JSONObject castDeviceJson = new JSONObject();
        if (mImcCastManager != null) {
            ImcCastDevice castDevice = mImcCastManager.getConnectedCastDevice();

            try {
                if (castDevice != null) {
                    castDeviceJson.put(CastConstants.KEY_FRIENDLY_NAME,
                            castDevice.getFriendlyName());
                    castDeviceJson.put(CastConstants.KEY_MODEL,
                            castDevice.getModelName());
                    castDeviceJson.put(CastConstants.KEY_DEVICE_ID,
                            castDevice.getDeviceId());
                } else {
                    Log.e(TAG,
                            "getConnectedCastDevice : ImcCastManager.getConnectedCastDevice is null");
                }
            } catch (JSONException e) {
                Log.e(TAG,
                        "getConnectedCastDevice : JSON exception while creating response");
            }
        } else {
            Log.e(TAG, "getConnectedCastDevice - ImcCastManager is null");
        }
        return castDeviceJson;
    }

    /**
     * Synchronized so overlapping refreshes build and send their messages one at a time.
     */
    @Override
    public synchronized void onCastDeviceListRefresh(
            ArrayList<ImcCastDevice> castDevices)
    {
        Log.d(TAG, "onCastDeviceListRefresh");
        // A missing callback name, adapter or list drops the event after logging.
        if (onCastDeviceListRefreshCallBack == null || mAdapterCallback == null
                || castDevices == null) {
            Log.e(TAG,
                    "Could not send Bridge communication. onCastDeviceListRefreshCallBack : "
                            + onCastDeviceListRefreshCallBack
                            + "\nmAdapterCallback : " + mAdapterCallback
                            + "\narrayList : " + castDevices);
            return;
        }
        // Iterates over a copy so later changes to the passed list do not affect this pass.
        List<ImcCastDevice> arrayList = new ArrayList<ImcCastDevice>(castDevices);
        final int listSize = arrayList.size();

        JSONObject responseJSON = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < listSize; i++) {
                JSONObject castDeviceJson = new JSONObject();
                ImcCastDevice castDevice = (ImcCastDevice) arrayList.get(i);
                castDeviceJson.put(CastConstants.KEY_FRIENDLY_NAME,
                        castDevice.getFriendlyName());
                castDeviceJson.put(CastConstants.KEY_MODEL,
                        castDevice.getModelName());
                castDeviceJson.put(CastConstants.KEY_DEVICE_ID,
                        castDevice.getDeviceId());

                jsonArray.put(castDeviceJson);
            }
            // Payload shape for one device: {"castDeviceList":[{"friendlyName":"Living
            // room","model":"M1","deviceId":"42"}]}.
            responseJSON.put(CastConstants.KEY_CAST_DEVICE_LIST, jsonArray);
        } catch (JSONException e) {
            Log.e(TAG,
                    "onCastDeviceListRefresh : JSON exception while creating response");
        }

        // The message is a call expression: with callback onList it becomes onList({...}). A JSON
        // error above still sends whatever was built, down to {} if the first put failed.
        String message = onCastDeviceListRefreshCallBack + "("
                + responseJSON.toString() + ")";
        Log.d(TAG, "onCastDeviceListRefresh : Bridge callback message: "
                + message);
        mAdapterCallback.onBridgeCommunicationCallback(message);
    }

    @Override
    public void onCastConnectionStateChanged(int state)
    {
        Log.d(TAG, "onCastConnectionStateChanged : State changed to : " + state);
        if (onCastConnectionStateChangedCallBack == null
                || mAdapterCallback == null) {
            Log.e(TAG,
                    "Could not send Bridge communication. onCastConnectionStateChangedCallBack : "
                            + onCastConnectionStateChangedCallBack
                            + "\nmAdapterCallback : " + mAdapterCallback);
            return;
        }
        // Unlike the device-list event, a JSON error here drops the event instead of sending a
        // partial payload.
        JSONObject responseJSON = new JSONObject();
        try {
            responseJSON.put(CastConstants.KEY_CAST_CONNECTION_STATE, state);
        } catch (JSONException e) {
            Log.e(TAG,
                    "onCastConnectionStateChanged : JSON exception while creating response");
            return;
        }

        // For state 2 and callback onState the message is onState({"castConnectionState":2}).
        String message = onCastConnectionStateChangedCallBack + "("
                + responseJSON.toString() + ")";
        Log.d(TAG,
                "onCastConnectionStateChanged : Bridge callback message: "
                        + message);
        mAdapterCallback.onBridgeCommunicationCallback(message);
    }
}
