// Stand-in for the licence server (a service) that the DRM agent's requests reach, directly or through the engine.
package com.obmelia.drm.agent.downloadable.custodian.android;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * On 127.0.0.1 at a free port. A POST to /licence is a licence request: its body is the
 * challenge, answered with a licence naming it ("licence for <challenge>"). A POST to
 * /provisioning is a device certificate request: its query's signedRequest is answered with a
 * certificate naming it ("certificate for <signedRequest>"). A request without its challenge or
 * signedRequest is malformed and refused with 400. It keeps what it answered, in order.
 */
public final class LicenceServer {

    private final HttpServer server;
    private final List<String> answered = Collections.synchronizedList(new ArrayList<String>());

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/licence", exchange -> {
            byte[] challenge = exchange.getRequestBody().readAllBytes();
            answer(exchange, challenge.length == 0 ? null : "licence for " + new String(challenge, StandardCharsets.ISO_8859_1));
        });
        server.createContext("/provisioning", exchange -> {
            String signed = Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("signedRequest");
            answer(exchange, signed == null || signed.isEmpty() ? null : "certificate for " + signed);
        });
        server.start();
    }

    /** The server's address for path, e.g. "/licence". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What it answered, in order. */
    public List<String> answered() {
        return answered;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, String answer) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        answered.add(answer);
        byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
