/*
 * Runs one cast bridge command from the web page. run() picks a branch by command name, calls the
 * matching CastService method and records any result value and the success flag in cmdReturn. It
 * then passes the serialized cmdReturn to ReturnFromMainThread. The command name, params and
 * result object arrive through the BridgeCommand constructor.
 */
package ericsson.tv.cloud.client.android.cast;

import android.util.Log;

import com.cytetor.android.imc.cast.ImcCastDevice;

import ericsson.tv.cloud.client.android.BridgeCommand;
import ericsson.tv.cloud.client.android.IWebBrowser;

import org.json.JSONObject;

public class CastCommand extends BridgeCommand implements Runnable
{
    private static final String TAG = CastCommand.class.getCanonicalName();
    private static final String Type = "cast";

    /**
     * Set once by the constructor; each branch of run() calls it without a null check.
     */
    private CastService mCastService = null;

    public CastCommand(CastService service, IWebBrowser webBrowser, String cmd,
            JSONObject params, JSONObject jsonResult) {
        super(Type, webBrowser, cmd, params, jsonResult);

        mCastService = service;
    }

    @Override
    public void run() {

        // Failure is recorded first, so any branch that breaks early, and any unknown command,
        // reports false unless it sets true itself.
        setReturnSuccess(cmdReturn, false);

        Log.d(TAG, "run: command " + cmd);

        switch (cmd) {

        case CastConstants.COMMAND_GET_CAST_CONNECTION_STATE:
            int connectionState = mCastService.getConnectionState();
            setValue(cmdReturn, CastConstants.KEY_CAST_CONNECTION_STATE,
                    connectionState);
            setReturnSuccess(cmdReturn, true);
            break;

        case CastConstants.COMMAND_START_CAST_DISCOVERY:
            mCastService.startCastDiscovery();
            setReturnSuccess(cmdReturn, true);
            break;

        case CastConstants.COMMAND_STOP_CAST_DISCOVERY:
            mCastService.stopCastDiscovery();
            setReturnSuccess(cmdReturn, true);
            break;

        case CastConstants.COMMAND_START_CASTING_ON_DEVICE:
            String friendlyName = getStringValueFromParams(CastConstants.KEY_FRIENDLY_NAME);

            String model = getStringValueFromParams(CastConstants.KEY_MODEL);

            String deviceId = getStringValueFromParams(CastConstants.KEY_DEVICE_ID);

            // A device ID is required: null or empty leaves success false and starts no casting,
            // while a missing friendly name or model is passed into ImcCastDevice as read.
            if (deviceId == null || deviceId.isEmpty()) {
                setReturnSuccess(cmdReturn, false);
                break;
            }
            ImcCastDevice castDevice = new ImcCastDevice(friendlyName, model,
                    deviceId);
            mCastService.startCastingOnDevice(castDevice);
            setReturnSuccess(cmdReturn, true);
            break;

        case CastConstants.COMMAND_GET_CONNECTED_CAST_DEVICE:
            JSONObject castDeviceJson = mCastService.getConnectedCastDevice();
            setValue(cmdReturn, CastConstants.KEY_CONNECTED_CAST_DEVICE,
                    castDeviceJson);
            setReturnSuccess(cmdReturn, true);
            break;

        // Both event names share one branch: the params' "callback" value is stored by the service
        // under the command name, so a later event of that kind is sent to that page function.
        case CastConstants.CALLBACK_ON_CAST_CONNECTION_STATE_CHANGED:
        case CastConstants.CALLBACK_ON_CAST_DEVICE_LIST_REFRESH:
            String callback = getStringValueFromParams("callback");
            Log.d(TAG, "Register the callback : " + callback);
            mCastService.subscribeEvent(cmd, callback);
            setReturnSuccess(cmdReturn, true);
            break;
        // Unknown commands only log; success stays false from the first step.
        default:
            Log.d(TAG, "FIXME: Invalid Bridge Command Received !.. cmd: " + cmd);
            break;
        }

        // The reply is sent only when there is a result object to send.
        if (null != cmdReturn) {
            ReturnFromMainThread(cmdReturn.toString());
        }
    }
}
