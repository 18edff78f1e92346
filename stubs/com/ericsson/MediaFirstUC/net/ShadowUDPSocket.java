// Stand-in for the native engine (libericssonnative), the UDP socket's receive callbacks: a Robolectric shadow.
package com.ericsson.MediaFirstUC.net;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * The engine takes what the receive thread reports; it shows it in its log (tag "Engine").
 */
@Implements(UDPSocket.class)
public class ShadowUDPSocket {

    @Implementation
    protected void OnDataReceived(Object native_notification_handler, byte[] payload, int payloadLength, InetAddress remoteAddress, int remotePort) {
        Log.i("Engine", "OnDataReceived(" + native_notification_handler + ", "
                + new String(payload, 0, payloadLength, StandardCharsets.ISO_8859_1) + ", " + payloadLength + ", "
                + remoteAddress.getHostAddress() + ", " + remotePort + ")");
    }

    @Implementation
    protected void OnStatusReceived(Object native_notification_handler, int port) {
        Log.i("Engine", "OnStatusReceived(" + native_notification_handler + ", " + port + ")");
    }
}
