// Stand-in for the cloud voice server (queries over WebSocket, speech over HTTP): a local server.
package com.ericsson.MediaFirstUC.voice.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.github.jaredmdobson.concentus.OpusPacketInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Listens on 127.0.0.1 (a free port), path /v1, and takes the app id and key given to it in the
 * query (app_id, app_key); other paths, ids and keys are refused before anything else.
 *
 * WebSocket (plain ws://): JSON text messages, audio as binary messages. "connect" is answered by
 * "connected"; then a query is query_begin (a known command; the speech and text commands with NLU
 * need a context_tag), query_parameter(s), query_end, and for speech audio (audio_id of the
 * AUDIO_INFO parameter), binary packets, audio_end. Each query is answered with one final
 * query_response and a query_end, or with query_error when it breaks these rules. A text query's
 * answer carries the text it got; a speech query's answer tells what the server can say of the
 * audio it got: codec, packets, bytes and length (no transcription: the stand-in has no
 * recogniser). Concepts are kept per user: a full upload replaces a concept's items, an
 * incremental one adds or removes one item, delete-all drops the user's concepts.
 *
 * HTTP POST: a body of frames (4-byte type, 4-byte length, payload; big-endian): a JSON param frame
 * whose "type" is "token" (answered with a new token) or "asr" (needs the token; its data frames
 * are 16-bit PCM at "rate", answered with a finish frame telling their length, no result), then
 * data frames and a finish frame.
 */
public class VoiceServer implements Closeable {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int FRAME_PARAM = 0x10, FRAME_DATA = 0x11, FRAME_FINISH = 0x12;
    private static final int FRAME_RESULT = 0x50, FRAME_RESULT_FINISH = 0x51;

    private final String appId;
    private final String appKey;
    private final ServerSocket serverSocket;
    private final Map<String, Map<String, Map<String, String>>> concepts = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private int sessions;

    public VoiceServer(String appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    Thread session = new Thread(() -> serve(socket), "VoiceServer session");
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) {
                // close() ends the server
            }
        }, "VoiceServer");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            URI uri = URI.create(request[1]);
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            if (!"/v1".equals(uri.getPath())) {
                status(out, "404 Not Found", new byte[0]);
            } else if (!appId.equals(query.get("app_id")) || !appKey.equals(query.get("app_key"))) {
                status(out, "401 Unauthorized", new byte[0]);
            } else if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                byte[] accept = MessageDigest.getInstance("SHA-1")
                        .digest((headers.get("sec-websocket-key") + GUID).getBytes(StandardCharsets.US_ASCII));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(accept) + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                new Session(in, out).run();
            } else if ("POST".equals(request[0])) {
                // The body length comes only from Content-Length, so a request sent with chunked
                // transfer coding gets no answer: its body is taken as empty, answerFrames throws
                // on the missing param frame and the connection closes. HTTP/1.1 servers, by
                // contrast, must accept chunked bodies.
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                in.readFully(body);
                byte[] reply = answerFrames(body);
                status(out, reply == null ? "401 Unauthorized" : "200 OK", reply == null ? new byte[0] : reply);
            } else {
                status(out, "400 Bad Request", new byte[0]);
            }
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            // the client went away or sent what this server does not read
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("end of stream");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void status(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Answers a body of upload frames; null when the token is not one this server gave. */
    private byte[] answerFrames(byte[] body) {
        ByteBuffer frames = ByteBuffer.wrap(body);
        JsonObject param = null;
        int dataBytes = 0;
        while (frames.remaining() >= 8) {
            int type = frames.getInt();
            byte[] payload = new byte[frames.getInt()];
            frames.get(payload);
            if (type == FRAME_PARAM) {
                param = new Gson().fromJson(new String(payload, StandardCharsets.UTF_8), JsonObject.class);
            } else if (type == FRAME_DATA) {
                dataBytes += payload.length;
            } else if (type != FRAME_FINISH) {
                throw new IllegalArgumentException("frame type " + type);
            }
        }
        String kind = param == null || !param.has("type") ? "" : param.get("type").getAsString();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if ("token".equals(kind)) {
            String token;
            synchronized (tokens) {
                token = "token-" + (tokens.size() + 1);
                tokens.add(token);
            }
            frame(reply, FRAME_RESULT, token);
        } else if ("asr".equals(kind)) {
            synchronized (tokens) {
                if (!param.has("token") || !tokens.contains(param.get("token").getAsString())) {
                    return null;
                }
            }
            int rate = param.has("rate") ? param.get("rate").getAsInt() : 16000;
            frame(reply, FRAME_RESULT_FINISH, "{\"audio_bytes\":" + dataBytes + ",\"audio_ms\":" + dataBytes * 1000L / (2L * rate) + "}");
            return reply.toByteArray();
        } else {
            throw new IllegalArgumentException("request type " + kind);
        }
        frame(reply, FRAME_RESULT_FINISH, "");
        return reply.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, int type, String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(8).putInt(type).putInt(payload.length).array(), 0, 8);
        out.write(payload, 0, payload.length);
    }

    /** One WebSocket connection: the protocol's state and the query being built. */
    private class Session {
        private final DataInputStream in;
        private final OutputStream out;
        private String userId;
        private String codec;
        private JsonObject begin;
        private boolean ended;
        private String text;
        private int audioId;
        private boolean audioOpen;
        private int packets, bytes, samples;
        private JsonArray items = new JsonArray();

        Session(DataInputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void run() throws IOException {
            while (true) {
                int head = in.readUnsignedByte();
                int second = in.readUnsignedByte();
                long length = second & 0x7f;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                // A frame without the mask bit is read as it arrives. RFC 6455, by contrast, has a
                // server fail the connection when a client frame is unmasked.
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                // The FIN bit is never read, and continuation frames (opcode 0) match none of the
                // branches below, so they are dropped and each frame is handled as a whole
                // message. RFC 6455 servers, by contrast, reassemble fragmented messages.
                int opcode = head & 0x0f;
                if (opcode == 8) {
                    send(8, payload);
                    return;
                } else if (opcode == 9) {
                    send(10, payload);
                } else if (opcode == 2) {
                    onAudio(payload);
                } else if (opcode == 1) {
                    JsonObject message;
                    try {
                        message = new Gson().fromJson(new String(payload, StandardCharsets.UTF_8), JsonObject.class);
                    } catch (JsonParseException e) {
                        message = null;
                    }
                    if (!onMessage(message)) {
                        return;
                    }
                }
            }
        }

        /** Returns false when the client ends the session. */
        private boolean onMessage(JsonObject message) throws IOException {
            String name = message == null ? null : string(message, "message");
            if (name == null) {
                error("not a protocol message");
            } else if (name.equals("connect")) {
                userId = string(message, "user_id");
                codec = string(message, "codec");
                synchronized (VoiceServer.this) {
                    sessions++;
                    reply(json("message", "connected", "session_id", "session-" + sessions));
                }
            } else if (name.equals("disconnect")) {
                return false;
            } else if (codec == null) {
                error("connect first");
            } else if (name.equals("query_begin")) {
                if (begin != null) {
                    error("query already begun");
                    return true;
                }
                String command = String.valueOf(string(message, "command"));
                boolean nlu = "NDSP_ASR_APP_CMD".equals(command) || "NDSP_APP_CMD".equals(command);
                if (!nlu && !"NMDP_ASR_CMD".equals(command) && !command.startsWith("NDSP_CONCEPT_UPLOAD_")
                        && !"NDSP_DELETE_ALL_CONCEPTS_DATA_CMD".equals(command)) {
                    error("unknown command " + command);
                } else if (nlu && string(message, "context_tag") == null) {
                    error("missing context_tag");
                } else if (command.startsWith("NDSP_CONCEPT_UPLOAD_") && string(message, "concept_id") == null) {
                    error("missing concept_id");
                } else {
                    begin = message;
                    ended = false;
                    text = null;
                    audioId = 0;
                    items = new JsonArray();
                }
            } else if (begin == null || ended && !name.startsWith("audio")) {
                error(name + " outside a query");
            } else if (name.equals("query_parameter")) {
                JsonElement dictionary = message.get("dictionary");
                String parameter = string(message, "parameter_name");
                if ("AUDIO_INFO".equals(parameter)) {
                    audioId = message.get("audio_id").getAsInt();
                } else if ("REQUEST_INFO".equals(parameter)) {
                    JsonObject data = dictionary.getAsJsonObject().getAsJsonObject("application_data");
                    text = data == null ? text : string(data, "text_input");
                } else if ("CONTENT_DATA".equals(parameter)) {
                    JsonObject content = dictionary.getAsJsonObject();
                    if (content.has("items")) {
                        items.addAll(content.getAsJsonArray("items"));
                    } else {
                        items.add(content);
                    }
                }
            } else if (name.equals("query_end")) {
                ended = true;
                String command = string(begin, "command");
                if (command.equals("NDSP_APP_CMD")) {
                    if (text == null || text.isEmpty()) {
                        error("no text_input");
                    } else {
                        JsonObject payload = json("type", "text", "literal", text, "context_tag", string(begin, "context_tag"));
                        JsonObject nlu = json("status", "success", "payload_format", "text");
                        nlu.addProperty("final_response", 1);
                        nlu.add("payload", payload);
                        JsonObject response = response("nlu_interpretation_results");
                        response.add("nlu_interpretation_results", nlu);
                        answer(response);
                    }
                } else if (!command.endsWith("ASR_APP_CMD") && !command.equals("NMDP_ASR_CMD")) {
                    concepts(command);
                } else if (audioId == 0) {
                    error("no AUDIO_INFO");
                }
            } else if (name.equals("audio")) {
                if (!ended || audioId == 0 || message.get("audio_id").getAsInt() != audioId) {
                    error("audio " + message.get("audio_id") + " not announced");
                } else {
                    audioOpen = true;
                    packets = bytes = samples = 0;
                }
            } else if (name.equals("audio_end")) {
                if (!audioOpen) {
                    error("audio_end without audio");
                } else if (packets == 0) {
                    error("no audio");
                } else {
                    audioOpen = false;
                    JsonObject response = response("audio_info");
                    response.addProperty("codec", codec);
                    response.addProperty("audio_packets", packets);
                    response.addProperty("audio_bytes", bytes);
                    response.addProperty("audio_ms", samples / 16);
                    response.add("transcriptions", new JsonArray());
                    answer(response);
                }
            } else {
                error("unknown message " + name);
            }
            return true;
        }

        private void onAudio(byte[] packet) throws IOException {
            if (!audioOpen) {
                error("audio outside an audio stream");
                return;
            }
            packets++;
            bytes += packet.length;
            int count = codec.startsWith("audio/opus") ? OpusPacketInfo.getNumSamples(packet, 0, packet.length, 16000)
                    : packet.length / 2;
            if (count < 0) {
                error("not an opus packet");
            }
            samples += Math.max(count, 0);
        }

        private void concepts(String command) throws IOException {
            JsonObject response = response("concept_info");
            synchronized (concepts) {
                Map<String, Map<String, String>> user = concepts.computeIfAbsent(String.valueOf(userId), u -> new LinkedHashMap<>());
                if (command.equals("NDSP_DELETE_ALL_CONCEPTS_DATA_CMD")) {
                    response.addProperty("concepts_deleted", user.size());
                    user.clear();
                    answer(response);
                    return;
                }
                String conceptId = string(begin, "concept_id");
                Map<String, String> concept = new LinkedHashMap<>(user.getOrDefault(conceptId, new LinkedHashMap<>()));
                if (command.equals("NDSP_CONCEPT_UPLOAD_FULL_CMD")) {
                    concept.clear();
                }
                for (JsonElement element : items) {
                    JsonObject item = element.getAsJsonObject();
                    String literal = string(item, "literal");
                    if (literal == null || literal.isEmpty()) {
                        error("item without literal");
                        return;
                    } else if ("remove".equals(string(item, "action"))) {
                        if (!concept.containsKey(literal)) {
                            error("no item " + literal + " in " + conceptId);
                            return;
                        }
                        concept.remove(literal);
                    } else {
                        concept.put(literal, string(item, "value"));
                    }
                }
                user.put(conceptId, concept);
                response.addProperty("concept_id", conceptId);
                response.addProperty("items", concept.size());
            }
            answer(response);
        }

        private JsonObject response(String format) {
            JsonObject response = json("message", "query_response", "result_type", string(begin, "command"),
                    "result_format", format);
            response.addProperty("transaction_id", begin.get("transaction_id").getAsInt());
            response.addProperty("final_response", 1);
            return response;
        }

        private void answer(JsonObject response) throws IOException {
            reply(response);
            JsonObject end = json("message", "query_end");
            end.addProperty("transaction_id", begin.get("transaction_id").getAsInt());
            begin = null;
            reply(end);
        }

        private void error(String reason) throws IOException {
            JsonObject error = json("message", "query_error", "reason", reason);
            if (begin != null) {
                error.addProperty("transaction_id", begin.get("transaction_id").getAsInt());
            }
            begin = null;
            audioOpen = false;
            reply(error);
        }

        private void reply(JsonObject message) throws IOException {
            send(1, message.toString().getBytes(StandardCharsets.UTF_8));
        }

        private void send(int opcode, byte[] payload) throws IOException {
            synchronized (out) {
                out.write(0x80 | opcode);
                if (payload.length < 126) {
                    out.write(payload.length);
                } else {
                    out.write(126);
                    out.write(payload.length >> 8);
                    out.write(payload.length & 0xff);
                }
                out.write(payload);
                out.flush();
            }
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject json(String... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }
}
