/*
 * Runs WebSocketClient against a minimal echo server that echoServer starts on a loopback
 * ServerSocket with a thread of its own, and against a port where nothing listens. Each listener
 * callback appends a label to events under its lock and wakes awaitEvent, which waits up to 5 s
 * for one label. The tests then check the first labels in order and isConnected.
 */
package com.ericsson.MediaFirstUC.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The engine's use of the WebSocket client (its host's call), against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {

    /** The smallest WebSocket server: one client; echoes text as "echo: ..." and binary as is. */
    private static ServerSocket echoServer() throws IOException {
        // Port 0 picks a free port, with backlog 1 and loopback only; the single accept below
        // serves one client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                String key = null;
                // Header lines are read up to the blank line that ends the request; the key is
                // what follows the 18 characters of "sec-websocket-key:".
                for (String line; !(line = readLine(in)).isEmpty(); ) {
                    if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                        key = line.substring(18).trim();
                    }
                }
                // The accept value the WebSocket standard asks for: Base64 of the SHA-1 of the key
                // followed by the standard's fixed GUID.
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // Frames are served until a read fails, as when the client closes the connection,
                // which ends in the catch below.
                while (true) {
                    int opcode = in.readUnsignedByte() & 0x0f;
                    // The mask bit is dropped, and 126 means a 16-bit length follows; client
                    // frames are always masked, so four mask bytes are read every time.
                    int length = in.readUnsignedByte() & 0x7f;
                    length = length == 126 ? in.readUnsignedShort() : length;
                    byte[] mask = new byte[4];
                    in.readFully(mask);
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    for (int i = 0; i < length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                    if (opcode == 1) {
                        payload = ("echo: " + new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    }
                    // Reply frames are final (0x80), unmasked and keep the request's opcode; the
                    // single length byte holds up to 125, enough for these replies.
                    out.write(new byte[] { (byte) (0x80 | opcode), (byte) payload.length });
                    out.write(payload);
                }
            } catch (Exception closed) {
                // the client went away
            }
        }).start();
        return server;
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads a byte at a time up to '\n', dropping '\r'.
        for (int c; (c = in.read()) != '\n'; ) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** The engine's side of the listener: what it is told, in order. */
    private final List<String> events = new ArrayList<>();

    private final WebSocketClient.Listener listener = new WebSocketClient.Listener() {
        public void onConnected() { event("connected"); }
        public void onOpen() { event("open"); }
        public void onClose() { event("close"); }
        public void onDisconnected() { event("disconnected"); }
        public void onError(String string) { event("error " + string); }
        public void onMessage(String string) { event("message " + string); }
        public void onMessage(byte[] byteArray) { event("binary " + byteArray.length); }
    };

    /**
     * Callbacks may come from the client's own threads, so the list is changed under its monitor
     * and waiters are woken.
     */
    private void event(String event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    private void awaitEvent(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (events) {
            // Waits in 100 ms slices and rechecks, so a missed notify costs at most 100 ms; a
            // failure message shows every event so far.
            while (!events.contains(event) && System.currentTimeMillis() < end) {
                events.wait(100);
            }
            assertTrue(events.toString(), events.contains(event));
        }
    }

    @Test
    public void talksToTheServerAndReportsEachEvent() throws Exception {
        try (ServerSocket server = echoServer()) {
            WebSocketClient client = new WebSocketClient(listener);
            client.connect("ws://127.0.0.1:" + server.getLocalPort() + "/v1");
            awaitEvent("connected");
            assertTrue(client.isConnected());

            client.sendMessage("hello");
            awaitEvent("message echo: hello");
            // The check below wants "binary 3" right after the hello echo, so empty text must
            // raise no event before it.
            client.sendMessage("");
            client.sendMessage(new byte[] { 1, 2, 3 });
            awaitEvent("binary 3");
            client.disconnect();
            awaitEvent("disconnected");
            assertFalse(client.isConnected());
            // Open is reported before connected; the order of events after the binary reply, such
            // as the disconnect, is not checked.
            assertEquals(List.of("open", "connected", "message echo: hello", "binary 3"), events.subList(0, 4));
        }
    }

    @Test
    public void reportsAServerThatIsNotThere() throws Exception {
        // Binding and then closing gives a port where nothing listens, so the connect is refused.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gone.close();
        WebSocketClient client = new WebSocketClient(listener);
        client.connect("ws://127.0.0.1:" + gone.getLocalPort() + "/v1");
        String refused = "error Failed to connect to '127.0.0.1:" + gone.getLocalPort() + "': Connection refused";
        awaitEvent(refused);
        // A refused connect reports open, close and then the error, and never connected.
        assertEquals(List.of("open", "close", refused), events.subList(0, 3));
        assertFalse(client.isConnected());
    }
}
