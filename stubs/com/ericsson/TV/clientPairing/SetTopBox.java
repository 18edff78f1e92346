// Stand-in for the companion set-top box (a device): its companion HTTP service on 127.0.0.1 and its listen events.
package com.ericsson.TV.clientPairing;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The box's side of the companion protocol, on 127.0.0.1 at the app's companion port. A request
 * must come from a paired tablet (its cid), carry the signature that RequestEncryption makes over
 * the tablet's sequence (odd, as Pairing hands them out) and the body length, and hold a body that
 * the pairing's EntityEncoder decodes: else 403 or 400. The box answers hello with the tablet's
 * cid and its own sequence (hex, kept above every sequence it accepted), state with the items
 * that open, tune and seek have set, and open, tune, remotekey, subtitles and listen with 204, or
 * 400 for what it does not know. Answers with a body are encoded and signed as ResponseDecryption
 * reads them. While a listen lease runs, each change of play state goes to the listener as a
 * seekbar event datagram; the box sends only to loopback addresses.
 *
 * The setting: the box's id, then tabletId=key for each paired tablet, comma-separated.
 */
public class SetTopBox {
    private static final String TAG = "SetTopBox";
    private static final List<String> KEYS = Arrays.asList("poweron", "poweroff", "exit", "play", "pause",
            "stop", "skipback", "skipforward", "rewind", "fastforward", "up", "down", "left", "right", "ok",
            "back", "menu", "guide", "info", "channelup", "channeldown",
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");

    private final String id;
    private final Map<String, byte[]> tablets = new HashMap<>();
    private final Map<String, Integer> sequences = new HashMap<>();
    private final Map<String, String> items = new HashMap<>();
    private int speed;
    private long position;
    private InetSocketAddress listener;
    private String eventNamespace;
    private long listenUntil;
    private HttpServer server;
    private ExecutorService executor;

    private SetTopBox(String id) {
        this.id = id;
    }

    public static SetTopBox start(String setting) throws IOException {
        String[] parts = setting.split(",");
        SetTopBox box = new SetTopBox(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String[] tablet = parts[i].split("=");
            box.tablets.put(tablet[0].toUpperCase(), CompanionUtils.hexStringToBytes(tablet[1]));
        }
        box.server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), HttpCompanion.COMPANION_PORT), 0);
        box.server.createContext("/companion", box::handle);
        box.executor = Executors.newCachedThreadPool();
        box.server.setExecutor(box.executor);
        box.server.start();
        return box;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String cid = query.get("cid");
        byte[] key = cid == null ? null : tablets.get(cid.toUpperCase());
        if (key == null) {
            answer(exchange, 403, null, null, 0, "not paired: " + cid);
            return;
        }
        int seq;
        Pairing pairing;
        try {
            seq = Integer.parseUnsignedInt(query.get("seq"), 16);
            Pairing.PairInfo info = new Pairing.PairInfo();
            info.tabletId = cid;
            info.companionKey = key;
            info.encoding = Integer.parseInt(query.get("enc"));
            info.targetIPAddr = new InetSocketAddress(exchange.getLocalAddress().getAddress(),
                    HttpCompanion.COMPANION_PORT);
            pairing = Pairing.createPairing(info);
        } catch (RuntimeException e) {
            answer(exchange, 400, null, null, 0, "bad query: " + e);
            return;
        }
        String hash = query.get("hash");
        if (pairing == null || (seq & 1) == 0 || hash == null || !hash.equalsIgnoreCase(
                CompanionUtils.bytesToHexString(pairing.getSignature(seq, body.length), 16))) {
            answer(exchange, 403, null, null, 0, "signature does not verify");
            return;
        }
        byte[] plain = CompanionUtils.CompanionEncoding.equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? pairing.getEncoder().Decode(new ByteArrayInputStream(body), body.length) : null;
        if (plain == null) {
            answer(exchange, 400, null, null, 0, "body is not companion-encoded");
            return;
        }
        int boxSeq = Math.max(sequences.getOrDefault(cid, 0), seq + 1);
        sequences.put(cid, boxSeq);
        String command = new String(plain, StandardCharsets.UTF_8);
        Map<String, String> args = form(command);
        String op = String.valueOf(args.get("op"));
        String xml = null;
        int status = 204;
        if (op.equals("hello")) {
            status = 200;
            xml = "<response><device" + attr("cid", cid) + attr("seq", String.format("%08X", boxSeq))
                    + attr("tags", "") + "/></response>";
        } else if (op.equals("state") && "local://tv".equals(args.get("source"))) {
            String path = String.valueOf(args.get("path"));
            String value = !path.equals("seekPosition") ? items.get(path) : items.isEmpty() ? null
                    : String.format("%d:%d:%d", position / 3600, position / 60 % 60, position % 60);
            status = value != null ? 200 : 404;
            xml = value != null ? "<state><item" + attr("name", path) + attr("value", value) + "/></state>" : null;
        } else if (op.equals("remotekey") && KEYS.contains(args.get("key"))) {
            String button = args.get("key");
            if (button.equals("play") || button.equals("pause") || button.equals("stop")) {
                speed = button.equals("play") ? 1 : 0;
                position = button.equals("stop") ? 0 : position;
                notifyListener();
            }
        } else if (op.equals("tune")) {
            status = tune(args.get("type"), String.valueOf(args.get("s"))) ? 204 : 400;
        } else if (op.equals("open")) {
            status = open(String.valueOf(args.get("url"))) ? 204 : 400;
        } else if (op.equals("listen")) {
            status = listen(String.valueOf(args.get("ip")), args.get("event"), args.get("exp")) ? 204 : 400;
        } else if (!op.equals("subtitles") || !"[cc1]".equals(args.get("option")) && !"[off]".equals(args.get("option"))) {
            status = 400;
        }
        answer(exchange, status, xml, pairing, boxSeq, command);
    }

    /** A page URL with the asset and item it plays. */
    private boolean open(String url) throws UnsupportedEncodingException {
        Map<String, String> page = form(url.indexOf('?') < 0 ? "" : url.substring(url.indexOf('?') + 1));
        if (!url.startsWith("page:") || page.get("assetId") == null || page.get("itemId") == null) {
            return false;
        }
        items.clear();
        items.put("assetId", page.get("assetId"));
        play(0);
        return true;
    }

    /** A channel number, a seek ("#seconds") or a tune URL with its start ("...#t<seconds>"). */
    private boolean tune(String type, String s) {
        try {
            if ("channel".equals(type)) {
                int channel = Integer.parseInt(s);
                if (channel < 0) {
                    return false;
                }
                items.clear();
                items.put("channel", Integer.toString(channel));
                play(0);
            } else if ("url".equals(type) && s.startsWith("#")) {
                position = Long.parseLong(s.substring(1));
                notifyListener();
            } else if ("url".equals(type) && s.startsWith("tune:")) {
                int start = s.indexOf("#t");
                long at = start < 0 ? 0 : Long.parseLong(s.substring(start + 2));
                items.clear();
                items.put("tuneUrl", start < 0 ? s : s.substring(0, start));
                play(at);
            } else {
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void play(long at) {
        position = at;
        speed = 1;
        notifyListener();
    }

    /** A lease for events to ip ("host:port") for exp seconds; 0 ends it. */
    private boolean listen(String ip, String namespace, String exp) {
        int colon = ip.lastIndexOf(':');
        try {
            int seconds = Integer.parseInt(exp);
            if (colon <= 0 || namespace == null || seconds < 0) {
                return false;
            }
            InetAddress host = InetAddress.getByName(ip.substring(0, colon));
            if (!host.isLoopbackAddress()) {
                return false;
            }
            listener = new InetSocketAddress(host, Integer.parseInt(ip.substring(colon + 1)));
            eventNamespace = namespace;
            listenUntil = System.currentTimeMillis() + seconds * 1000L;
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private void notifyListener() {
        if (listener == null || System.currentTimeMillis() >= listenUntil) {
            return;
        }
        byte[] event = ("USN:" + id + "\r\nNTS:" + eventNamespace + "seekbar#" + speed + "," + position + ",0,"
                + position + "\r\n").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(event, event.length, listener));
        } catch (IOException e) {
            Log.w(TAG, "event not sent: " + e.getMessage());
        }
    }

    private void answer(HttpExchange exchange, int status, String xml, Pairing pairing, int seq, String what)
            throws IOException {
        Log.i(TAG, what + " -> " + status);
        if (xml == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] plain = xml.getBytes(StandardCharsets.UTF_8);
        byte[] encoded = pairing.getEncoder().Encode(new ByteArrayInputStream(plain), plain.length);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.getResponseHeaders().set("Content-Encoding", CompanionUtils.CompanionEncoding);
        exchange.getResponseHeaders().set(CompanionUtils.CompanionSignatureHeader,
                CompanionUtils.bytesToHexString(pairing.getSignature(seq, encoded.length), 16));
        exchange.sendResponseHeaders(status, encoded.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(encoded);
        }
    }

    private static Map<String, String> form(String text) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
    }
}
