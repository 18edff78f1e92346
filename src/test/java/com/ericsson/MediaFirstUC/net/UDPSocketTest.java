/*
 * Drives UDPSocket against a plain DatagramSocket peer on loopback and checks each call's return
 * code: binds and sends before a good bind, bad sends after it, and two closes. The peer's replies
 * reach the engine through the socket's receive thread, and the test sees them as "Engine" log
 * entries, which it polls until two arrive.
 */
package com.ericsson.MediaFirstUC.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The engine's use of a UDP socket (its host's call), with a peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UDPSocketTest {

    /**
     * Decodes only the bytes the last datagram filled, one char per byte, so the reused 100-byte
     * buffer gives back just that datagram.
     */
    private static String receive(DatagramSocket peer, DatagramPacket packet) throws Exception {
        peer.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void sendsAndReportsWhatArrivesUntilClosed() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port; the 5 s timeout turns a lost datagram into a
        // failure instead of a hang.
        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(loopback, 0))) {
            peer.setSoTimeout(5000);
            UDPSocket socket = new UDPSocket("engine-socket");
            assertEquals(2, socket.bind(0, 3));
            // Sending before any successful bind answers 522, the same code a second close gives
            // below.
            assertEquals(522, socket.send("early".getBytes(), 5, loopback, peer.getLocalPort()));
            assertEquals(0, socket.bind(0, UDPSocket.BIND_FLAGS_WITH_RECEIVE_THREAD));
            assertEquals(521, socket.bind(0, UDPSocket.BIND_FLAGS_NONE));
            int port = socket.getLocalPort();

            // A length of 5 sends only "hello" of the array.
            assertEquals(0, socket.send("hello there".getBytes(), 5, loopback, peer.getLocalPort()));
            assertEquals(0, socket.sendTo("localhost", peer.getLocalPort(), "second".getBytes(), 6));
            // A port above 65535 and a length past the array's end both answer 2 and send nothing,
            // so the peer reads "hello" and then "second".
            assertEquals(2, socket.sendTo("localhost", 70000, "second".getBytes(), 6));
            assertEquals(2, socket.send("short".getBytes(), 9, loopback, peer.getLocalPort()));
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            assertEquals("hello", receive(peer, packet));
            assertEquals(port, packet.getPort());
            assertEquals("second", receive(peer, packet));

            // Replies go to the address "second" came from, which is the socket's bound port.
            peer.send(new DatagramPacket("answer".getBytes(), 6, packet.getSocketAddress()));
            peer.send(new DatagramPacket("more".getBytes(), 4, packet.getSocketAddress()));
            long end = System.currentTimeMillis() + 5000;
            // Reception happens on another thread, so the log is polled for up to 5 s.
            while (ShadowLog.getLogsForTag("Engine").size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(0, socket.close());
            assertEquals(522, socket.close());

            List<String> engine = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
                engine.add(item.msg);
            }
            assertEquals(List.of("OnDataReceived(engine-socket, answer, 6, 127.0.0.1, " + peer.getLocalPort() + ")",
                    "OnDataReceived(engine-socket, more, 4, 127.0.0.1, " + peer.getLocalPort() + ")"), engine);
            assertEquals(loopback, socket.resolveRemoteAddress("127.0.0.1"));
            assertNull(socket.resolveRemoteAddress(""));
            assertEquals(2, socket.bindMulticast(null, 0));
        }
    }
}
