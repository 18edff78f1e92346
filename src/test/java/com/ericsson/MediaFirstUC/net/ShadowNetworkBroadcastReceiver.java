// Stand-in for the native engine (libericssonnative), its ping configuration: a Robolectric shadow.
package com.ericsson.MediaFirstUC.net;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * The engine's configured Internet check: this machine, one second. (Under src/test, as it extends
 * Robolectric's ShadowBroadcastReceiver, which delivers the receiver's broadcasts.)
 */
@Implements(NetworkBroadcastReceiver.class)
public class ShadowNetworkBroadcastReceiver extends ShadowBroadcastReceiver {

    @Implementation
    protected static String getConfigPingServerIp() {
        // The check pings this machine, so it needs no network.
        return "127.0.0.1";
    }

    @Implementation
    protected static int getConfigPingTimeout() {
        // One second, so a run that fails still ends quickly.
        return 1;
    }
}
