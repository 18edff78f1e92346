/*
 * Runs as an Android service that owns one CastController and exposes itself to same-process
 * clients through CastBinder. Commands from CastCommand are forwarded to the controller, and most
 * forwards log and do nothing when the controller is absent. The controller is made in onCreate
 * and made again by onStartCommand if missing. It is torn down in onDestroy, after which the
 * null-checked forwards only log.
 */
package ericsson.tv.cloud.client.android.cast;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cytetor.android.imc.cast.ImcCastDevice;

import ericsson.tv.cloud.client.android.IAdapterCallback;
import ericsson.tv.cloud.client.android.IBridgeAdapter;

import org.json.JSONObject;

public class CastService extends Service implements IBridgeAdapter
{
    private static final String TAG = CastService.class.getSimpleName();

    /**
     * Local binding only: the binder hands back the service object, so callers invoke its methods
     * directly in the same process.
     */
    public class CastBinder extends Binder
    {
        public CastService getService()
        {
            return CastService.this;
        }
    }

    private final IBinder mBinder = new CastBinder();

    /**
     * Created in onCreate and set back to null in onDestroy; every forwarding method reads it.
     */
    private CastController mCastController = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mCastController = new CastController();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "CastService onBind called");
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // Only an intent whose action matches the default action, ignoring case, may recreate the
        // controller; other or null intents change nothing.
        if (intent != null) {
            if (CastConstants.CAST_SERVICE_DEFAULT_ACTION
                    .equalsIgnoreCase(intent.getAction())) {
                if (mCastController == null) {
                    mCastController = new CastController();
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until it is started again explicitly.
        return START_NOT_STICKY;
    }

    public void registerBridgeAdapterCallback(IAdapterCallback callback)
    {
        // The controller keeps only the first callback, so a second client's registration has no
        // effect until unregister is called.
        if (mCastController != null) {
            mCastController.registerBridgeAdapterCallback(callback);
        } else {
            Log.e(TAG,
                    "registerBridgeAdapterCallback - CastController is null");
        }
    }

    public void unregisterBridgeAdapterCallback()
    {
        if (mCastController != null) {
            mCastController.unregisterBridgeAdapterCallback();
        } else {
            Log.e(TAG,
                    "registerBridgeAdapterCallback - CastController is null");
        }
    }

    @Override
    public void subscribeEvent(String eventName, String callbackFunction)
    {
        if (mCastController != null) {
            mCastController.subscribeEvent(eventName, callbackFunction);
        } else {
            Log.e(TAG, "subscribeEvent - CastController is null");
        }
    }

    public int getConnectionState()
    {
        return mCastController.getCastConnectionState();
    }

    public void startCastDiscovery()
    {
        if (mCastController != null) {
            mCastController.startCastDiscovery();
        } else {
            Log.e(TAG, "startCastDiscovery - CastController is null");
        }
    }

    public void startCastingOnDevice(ImcCastDevice castDevice)
    {
        if (mCastController != null) {
            mCastController.startCastingOnDevice(castDevice);
        } else {
            Log.e(TAG, "startCastingOnDevice - CastController is null");
        }
    }

    public JSONObject getConnectedCastDevice()
    {
        // Returns an empty object rather than null when there is no controller.
        JSONObject castDeviceJson = new JSONObject();
        if (mCastController != null) {
            castDeviceJson = mCastController.getConnectedCastDevice();
        } else {
            Log.e(TAG, "getConnectedCastDevice - CastController is null");
        }
        return castDeviceJson;
    }

    public void stopCastDiscovery()
    {
        if (mCastController != null) {
            mCastController.stopCastDiscovery();
        } else {
            Log.e(TAG, "startCastDiscovery - CastController is null");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "CastService - onDestory");
        if (mCastController != null) {
            // The static cast manager outlives the controller, so discovery is stopped and the
            // callback is unregistered before the controller is dropped.
            mCastController.stopCastDiscovery();
            mCastController.unregisterBridgeAdapterCallback();
            mCastController = null;
        }
    }
}
