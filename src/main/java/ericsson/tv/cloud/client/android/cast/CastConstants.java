/*
 * Collects the string names shared by the web bridge and the cast code. These are the service
 * start action, the command names CastCommand switches on and the two event names that also serve
 * as subscription commands. It also holds the JSON keys used both to read command params and to
 * build replies and callback payloads.
 */
package ericsson.tv.cloud.client.android.cast;

public abstract class CastConstants
{
    public static final String CAST_SERVICE_DEFAULT_ACTION = "ericsson.tv.cloud.client.android.cast.intent.action.DEFAULT";

    public static final String COMMAND_GET_CAST_CONNECTION_STATE = "getCastConnectionState";

    public static final String COMMAND_START_CAST_DISCOVERY = "startCastDiscovery";

    public static final String COMMAND_STOP_CAST_DISCOVERY = "stopCastDiscovery";

    public static final String COMMAND_START_CASTING_ON_DEVICE = "startCastingOnDevice";

    public static final String COMMAND_GET_CONNECTED_CAST_DEVICE = "getConnectedCastDevice";

    /**
     * Sent as a command to subscribe, then used by CastController as the key that selects which
     * stored callback name to fill.
     */
    public static final String CALLBACK_ON_CAST_CONNECTION_STATE_CHANGED = "onCastConnectionStateChanged";

    public static final String CALLBACK_ON_CAST_DEVICE_LIST_REFRESH = "onCastDeviceListRefresh";

    public static final String KEY_CAST_CONNECTION_STATE = "castConnectionState";

    public static final String KEY_CONNECTED_CAST_DEVICE = "connectedCastDevice";

    public static final String KEY_FRIENDLY_NAME = "friendlyName";

    public static final String KEY_MODEL = "model";

    public static final String KEY_DEVICE_ID = "deviceId";

    /**
     * Used only as the top-level key of the device-list event payload.
     */
    public static final String KEY_CAST_DEVICE_LIST = "castDeviceList";
}
