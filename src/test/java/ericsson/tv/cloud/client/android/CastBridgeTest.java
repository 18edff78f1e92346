/*
 * Drives the page's cast commands through the bridge in an app launched under Robolectric, where
 * Play services' cast module cannot be loaded, and checks each reply and what ImcCastManager logs.
 * The first test goes through the commands in order, subscribing its callbacks before the
 * discovery that calls them. The second reads the cast manager's private session listener by
 * reflection, reports a failed session start to it, and checks that the player logs the failure.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytetor.android.imc.ImcManager;
import com.cytetor.android.imc.cast.ImcCastManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CastBridgeTest {

    /**
     * Reply line the page gets for a command, filled with the command id, the command's name and
     * the success value plus any extra fields. For example ("1", "getCastConnectionState",
     * "true,\"castConnectionState\":1") ends in \"success\":true,\"castConnectionState\":1}).
     */
    private static final String REPLY = "  js: window.Communicator.messageReceived({\"commandId\":\"%s\","
            + "\"command\":\"bridge:\\/\\/cast\\/%s\",\"success\":%s})\n";

    @Test
    public void castCommandsAnswerWithNoCastDevicesAround() throws Exception {
        // By the time the launch returns, ImcCastManager has logged why it has no cast sessions.
        MainActivity activity = Start.launch(null);
        // The options provider and the manifest are read: only Play services' cast module is missing.
        assertTrue(logs("ImcCastManager").contains("Cast sessions are not available: "
                + "com.google.android.gms.dynamite.DynamiteModule$LoadingException: No acceptable module found."
                + " Local version is 0 and remote version is 0."));

        // The bridge output is the command, a "< null" line and then the js reply, here connection
        // state 1.
        assertEquals("> bridge://cast/getCastConnectionState?commandId=1\n< null\n"
                + String.format(REPLY, "1", "getCastConnectionState", "true,\"castConnectionState\":1"),
                Start.bridge(activity, "bridge://cast/getCastConnectionState?commandId=1"));
        // The subscriptions come before discovery because startCastDiscovery answers through
        // onList, here with an empty device list.
        Start.bridge(activity, "bridge://cast/onCastConnectionStateChanged?commandId=2&callback=onState");
        Start.bridge(activity, "bridge://cast/onCastDeviceListRefresh?commandId=3&callback=onList");
        assertEquals("> bridge://cast/startCastDiscovery?commandId=4\n< null\n"
                + String.format(REPLY, "4", "startCastDiscovery", "true")
                + "  js: onList({\"castDeviceList\":[]})\n",
                Start.bridge(activity, "bridge://cast/startCastDiscovery?commandId=4"));
        // Only the reply at the end is checked, so any earlier callback lines are ignored.
        assertTrue(Start.bridge(activity, "bridge://cast/stopCastDiscovery?commandId=5")
                .endsWith(String.format(REPLY, "5", "stopCastDiscovery", "true")));

        // No device id: refused. A device that no route offers: accepted, and nothing is selected.
        assertTrue(Start.bridge(activity, "bridge://cast/startCastingOnDevice?commandId=6&friendlyName=Den")
                .endsWith(String.format(REPLY, "6", "startCastingOnDevice", "false")));
        // Same friendly name, now with a model and a device id: the command succeeds, but no route
        // offers d7.
        assertTrue(Start.bridge(activity, "bridge://cast/startCastingOnDevice?commandId=7&friendlyName=Den&model=TV&deviceId=d7")
                .endsWith(String.format(REPLY, "7", "startCastingOnDevice", "true")));
        assertTrue(logs("ImcCastManager").contains("Failed to start casting. Device not found"));
        // With nothing selected, the connected device is an empty object.
        assertTrue(Start.bridge(activity, "bridge://cast/getConnectedCastDevice?commandId=8")
                .endsWith(String.format(REPLY, "8", "getConnectedCastDevice", "true,\"connectedCastDevice\":{}")));
    }

    @Test
    public void aCastSessionThatFailsToStartReachesThePlayer() throws Exception {
        MainActivity activity = Start.launch(null);
        // The player gets an error subscription and a data source before the cast failure is
        // reported.
        Start.bridge(activity, "bridge://videoPlayer/onError?commandId=1&callback=onPlayerError");
        Start.bridge(activity, "bridge://videoPlayer/setDataSource?commandId=2&mediaId=m1&ownerId=o1"
                + "&hostId=127.0.0.1:9&cdnURL=http://127.0.0.1:9/&isLive=false");

        // The listener is private, so it is read by reflection from the instance ImcManager hands
        // out and told that a start failed with error 15.
        Field field = ImcCastManager.class.getDeclaredField("mSessionManagerListener");
        field.setAccessible(true);
        ((SessionManagerListener<?>) field.get(ImcManager.getCastManagerInstance())).onSessionStartFailed(null, 15);
        // Lets the work the listener posted run before the log is read.
        Start.settle();

        // Error 15 reaches the player as code 100, with the cast error in the message.
        assertTrue(logs("StreamPlayer").contains("onError called, code=100, msg=Failed to start cast session, e:15"));
    }

    /**
     * Joins every message logged under the tag, one per line, so a contains check searches all of
     * them at once.
     */
    private static String logs(String tag) {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.append(item.msg).append('\n');
        }
        return out.toString();
    }
}
