/*
 * Wraps an nv-websocket-client WebSocket for an Android app and forwards the library's callbacks
 * to the one Listener given at construction. connect builds a TLS context around a custom trust
 * manager, then opens the socket asynchronously with permessage-deflate. That trust manager first
 * runs the platform's default chain check. It then also requires every certificate to be within
 * its validity period, at least one to carry CA basic constraints, and one subject common name to
 * match the static allowedNames list. mConnected is written by the library callbacks and read by
 * the send methods, which reconnect to the last URI when not connected. Call setAllowedServerNames
 * before connect, since with no list the name check rejects every server.
 */
package com.ericsson.MediaFirstUC.net;

import android.util.Log;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketError;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * WebSocket wrapper and handler
 */

public class WebSocketClient {
    /**
     * Receives every forwarded event; the constructor rejects null, so callbacks call it without
     * checks.
     */
    private Listener mWebSocketClientListener = null;
    private WebSocket mWebSocket = null;
    /**
     * Becomes true only in onConnected and false on a CLOSED state change or onDisconnected, so it
     * follows the library's callbacks rather than the socket itself.
     */
    private boolean mConnected = false;
    /**
     * Last URI handed to connect. It is cleared at the start of connect and by disconnect, and the
     * send methods reconnect to it when the socket is not connected.
     */
    private URI mUri = null;
    final private static String TAG = "VoiceWebSocketClient";
    /**
     * Static, so one list applies to every instance and every later handshake; null means no
     * common name can match.
     */
    private static String[] allowedNames; // server common names the certificate must match

    /**
     * Takes the first X509TrustManager from the default TrustManagerFactory initialised with a
     * null KeyStore, which JSSE treats as the platform's default trust store. Lookup failures are
     * wrapped in CertificateException so they fail the handshake like any other certificate error.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    /**
     * Single-element array passed to SSLContext.init in connect, so it makes the trust decision
     * for every socket this instance creates.
     */
    private final TrustManager[] verifyCert = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] cert, String authType) {
                    Log.v(TAG, "Checking if client is trusted...");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
                    // Both flags must end true: secure once any certificate in the chain is a CA,
                    // allowed once a subject common name matches allowedNames.
                    boolean secure = false;
                    boolean allowed = false;
                    String name = null;
                    Log.v(TAG, "Checking if server is trusted...");
                    try {
                        // Runs first, so a chain the platform rejects fails before any of the
                        // custom checks below are tried.
                        platformTrustManager().checkServerTrusted(cert, authType);
                    } catch (CertificateException e) {
                        Log.e(TAG, "Certificate chain is not trusted: " + e.getMessage());
                        throw e;
                    }
                    // Every certificate must pass checkValidity; the first expired or
                    // not-yet-valid one ends the handshake.
                    for (int i = 0; i < cert.length; i++) {
                        X509Certificate mycert = cert[i];
                        try {
                            mycert.checkValidity();
                            // Once a name has matched, later certificates only go through the
                            // validity and CA checks.
                            if (!allowed) {
                                // The subject is a comma-separated list such as "CN=media.example,
                                // O=Org, C=SE". Splitting on "," gives parts[0] =
                                // "CN=media.example", and substring(3).trim() yields
                                // "media.example".
                                name = mycert.getSubjectDN().getName();
                                Log.d(TAG, "Certificate " + name);
                                String parts[] = name.split(",");
                                String commonName = null;
                                int j = 0;
                                for (j = 0; j < parts.length; j++) {
                                    if (parts[j].startsWith("CN=")) {
                                        commonName = parts[j].substring(3).trim();
                                        break;
                                    }
                                }
                                // Case-insensitive match, so "Media.Example" in the list also
                                // accepts "media.example". With no CN part or a null list, allowed
                                // stays false.
                                if (commonName != null && allowedNames != null) {
                                    for (j = 0; j < allowedNames.length; j++) {
                                        if (allowedNames[j].equalsIgnoreCase(commonName)) {
                                            allowed = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (CertificateExpiredException e) {
                            Log.e(TAG, "Certificate Expiration Error: " + e.getMessage());
                            throw e;
                        } catch (CertificateNotYetValidException e) {
                            Log.e(TAG, "Certificate Not Valid Error: " + e.getMessage());
                            throw e;
                        }
                        // getBasicConstraints returns -1 for a non-CA certificate and the path
                        // length limit for a CA, so any CA certificate in the chain sets secure.
                        if (mycert.getBasicConstraints() != -1) {
                            secure = true;
                        }
                    }
                    // The CA check is reported before the name check, so a chain failing both
                    // raises the "not from Trusted CA" error.
                    if (!secure) {
                        Log.e(TAG, "Certificate is not from Trusted CA");
                        throw new CertificateException("Certificate is not from Trusted CA!");
                    } else if (!allowed) {
                        Log.e(TAG, "Certificate is not allowed");
                        throw new CertificateException("Certificate is not for allowed endpoint!");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    Log.v(TAG, "Checking accepted issuers...");
                    return null;
                }
            }
    };

    /**
     * Interface
     */
    public interface Listener {
        /**
         * Called from the library's onConnected after mConnected is set, so isConnected already
         * returns true inside it.
         */
        void onConnected();// All is good

        /**
         * Fires when the state changes to CONNECTING, which is the start of a connection attempt
         * rather than an open socket.
         */
        void onOpen();// Sights are set. Ready to start!

        /**
         * Fires when the state reaches CLOSED, after mConnected has been cleared.
         */
        void onClose();// Things are wrapping up...

        void onDisconnected();

        /**
         * Receives connect errors and general socket errors, except the end-of-stream error, which
         * is filtered out.
         */
        void onError(String string);

        void onMessage(String string);

        /**
         * Receives complete binary messages; text and binary frames on their own are only logged.
         */
        void onMessage(byte[] byteArray);
    }

    /**
     * Constructor
     */
    public WebSocketClient(Listener listener) throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }

        mWebSocketClientListener = listener;
    }

    /**
     * Affects all instances. A null list is logged but still stored, after which every server
     * fails the name check.
     */
    public static void setAllowedServerNames(String[] names) {
        if (names == null) {
            Log.e(TAG, "no server names allowed");
        }
        allowedNames = names;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Connects to the server
     */
    public void connect(String uri) throws IOException, IllegalArgumentException {
        Log.v(TAG, "Creating connection to " + mUri);

        if (uri == null) {
            throw new IllegalArgumentException("uri");
        }

        // Returns without touching mUri or the socket, so a different uri passed while connected
        // is ignored.
        if (mConnected) {
            // Already connected
            Log.d(TAG, "Already connected to " + mUri);
            return;
        }

        // Also returns while the existing socket is CONNECTING or OPEN, so repeated calls during a
        // pending connect never create a second socket.
        if ((mWebSocket != null) && ((mWebSocket.getState() == WebSocketState.CONNECTING) ||
                (mWebSocket.getState() == WebSocketState.OPEN))) {
            // Already connecting or connected
            Log.d(TAG, "Already trying to connect to " + mUri);
            return;
        }
        // Cleared before the TLS setup: if that setup fails, the method returns with mUri null,
        // and later sends log "no server address" instead of reconnecting.
        mUri = null;
        // Create factory
        WebSocketFactory factory = new WebSocketFactory();
        try {
            // Null key managers mean no client certificate, and a null SecureRandom selects the
            // default source.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, verifyCert, null);
            factory.setSSLContext(sslContext);
        } catch (NoSuchAlgorithmException e) {
            // TLS setup failures are only logged; connect returns normally with no socket and
            // throws nothing.
            Log.e(TAG, "failed to connect securely "+e.getMessage());
            return;
        } catch (KeyManagementException e) {
            Log.e(TAG, "failed to connect securely "+e.getMessage());
            return;
        }

        // Create socket
        mUri = URI.create(uri);
        // createSocket can throw IOException, which propagates to the caller and to the send
        // methods that reconnect.
        mWebSocket = factory.createSocket(mUri)
                .addExtension("permessage-deflate");

        mWebSocket.addListener(listener);
        // Returns at once; the outcome arrives later through onConnected or onConnectError on a
        // library thread.
        mWebSocket.connectAsynchronously();
    }

    /**
     * Disconnects from the server
     */
    public void disconnect() {
        // Closes the underlying java.net.Socket directly without sending a close frame; mConnected
        // is reset only when the library reports the closure. Clearing mUri stops the send methods
        // from reconnecting.
        try {
            if (mWebSocket != null) {
                mWebSocket.getSocket().close();
                mUri = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "failed to disconnect ");
        }
    }

    /**
     * Sends a message to the server
     */
    public void sendMessage(String msg) throws IOException {
        // connect is asynchronous, so after a reconnect the message goes out only if the state is
        // already OPEN by the check below. Repeated sends during a pending connect do not stack
        // sockets, because connect returns early while CONNECTING.
        if (mWebSocket == null || !mConnected) {
            if (mUri == null) {
                Log.e(TAG, "Cannot send message because no server address is set");
                return;
            }
            try {
                connect(mUri.toString());
            } catch (IOException e) {
                Log.e(TAG, "Cannot send message because not mConnected to " + mUri + " : " + e.getMessage());
                throw e;
            }
        }
        // A null or empty message is dropped silently, but only after any reconnect attempt above
        // has started.
        if (msg == null || msg.isEmpty()) return;
        if (mWebSocket.getState() != WebSocketState.OPEN) {
            Log.e(TAG, "trying to send message when not open");
            return;
        }
        Log.v(TAG, "sendMessage : " + msg);
        // A failed send is reported to onSendError, which only logs it, so the caller gets no
        // error.
        mWebSocket.sendText(msg);
    }

    /**
     * Sends a binary array to the server
     */
    public void sendMessage(byte[] data) throws IOException {
        // Same reconnect path as the text overload: it needs a known mUri, and the data is sent
        // only if the socket is already OPEN.
        if (mWebSocket == null || !mConnected) {
            if (mUri == null) {
                Log.e(TAG, "Cannot send message because no server address is set");
                return;
            }
            try {
                connect(mUri.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Cannot send message because connection error : " + e.getMessage());
                throw e;
            }
        }
        // Null or zero-length data is dropped silently after any reconnect attempt.
        if (data == null || data.length == 0) return;
        if (mWebSocket.getState() != WebSocketState.OPEN) {
            Log.e(TAG, "trying to send message when not open");
            return;
        }
        mWebSocket.sendBinary(data);
    }

    /**
     * Listener
     */
    private final WebSocketListener listener = new WebSocketListener() {

        // Adapts the library's callbacks to Listener. Only connection state, connect and general
        // errors, and whole messages are forwarded; frame and thread events are logged or ignored.
        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
            Log.v(TAG, "onStateChanged: " + newState.name());
            // CONNECTING maps to onOpen; CLOSED clears mConnected and maps to onClose. CREATED,
            // OPEN and CLOSING are only logged.
            if (newState == WebSocketState.CONNECTING) {
                //Open
                mWebSocketClientListener.onOpen();
            } else if (newState == WebSocketState.CLOSED) {
                mConnected = false;
                mWebSocketClientListener.onClose();
            }
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            // The only place mConnected becomes true. It is set before the Listener is notified.
            mConnected = true;
            Log.v(TAG, "onConnected: " + headers.toString());
            mWebSocketClientListener.onConnected();
        }

        @Override
        public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            // Connection failures reach the Listener's onError with the exception message;
            // mConnected is left unchanged.
            Log.d(TAG, "onConnectError: " + exception.getMessage());
            mWebSocketClientListener.onError(exception.getMessage());
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            // Clears mConnected here as well as on the CLOSED state, so either callback alone is
            // enough to mark the client disconnected.
            mConnected = false;
            Log.d(TAG, "onDisconnected: closed by server = " + closedByServer);
            mWebSocketClientListener.onDisconnected();
        }

        @Override
        public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            // Frame callbacks only log, because complete messages arrive separately through
            // onTextMessage and onBinaryMessage.
            Log.v(TAG, "onFrame: " + frame.getPayloadLength());
        }

        @Override
        public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            Log.v(TAG, "onContinuationFrame: " + frame.getPayloadLength());
        }

        @Override
        public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            Log.v(TAG, "onTextFrame: " + frame.getPayloadText());
        }

        @Override
        public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        }

        @Override
        public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        }

        @Override
        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        }

        @Override
        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            Log.v(TAG, "onTextMessage: " + text);
            // Text is delivered whole, after any continuation frames have been joined.
            mWebSocketClientListener.onMessage(text);
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
            Log.v(TAG, "onBinaryMessage: length = " + binary.length);
            mWebSocketClientListener.onMessage(binary);
        }

        @Override
        public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            Log.v(TAG, "onSendingFrame: " + (frame.isTextFrame() ? "" : "(binary)") + frame.getPayloadLength());
        }

        @Override
        public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
            Log.v(TAG, "onFrameSent: " + (frame.isTextFrame() ? "" : "(binary)") + frame.getPayloadLength());
        }

        @Override
        public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
            Log.v(TAG, "onFrameUnsent: " + (frame.isTextFrame() ? "" : "(binary)") + frame.getPayloadLength());
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
            Log.d(TAG, "onError: " + cause.getMessage());
            // The end-of-stream error, matched case-insensitively by its exact message, is only
            // printed. All other error messages go to the Listener.
            if (!cause.getMessage().equalsIgnoreCase("The end of the stream has been reached unexpectedly.")) {
                mWebSocketClientListener.onError(cause.getMessage());
            } else {
                cause.printStackTrace();
            }
        }

        @Override
        public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
            // This and the error callbacks below only log; none reach the Listener.
            Log.d(TAG, "onFrameError: " + cause.getMessage());
        }

        @Override
        public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
            Log.d(TAG, "onMessageError: " + cause.getMessage());
        }

        @Override
        public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {
            Log.d(TAG, "onMessageDecompressionError: " + cause.getMessage());
        }

        @Override
        public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
            Log.d(TAG, "onTextMessageError: " + cause.getMessage());
        }

        @Override
        public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
            Log.v(TAG, "onSendError: " + cause.getMessage());
        }

        @Override
        public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
            Log.d(TAG, "onUnexpectedError: " + cause.getMessage());
        }

        @Override
        public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
            Log.d(TAG, "handleCallbackError: " + cause.getMessage());
        }

        // Left empty; text reaches the Listener only through the String overload.
        @Override
        public void onTextMessage(WebSocket websocket, byte[] data) throws Exception {
        }

        // Thread lifecycle hooks are left empty.
        @Override
        public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
        }

        @Override
        public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
        }

        @Override
        public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
        }
    };

    /**
     * Calls the adapter's onError directly on the caller's thread with a synthetic UNKNOWN_OPCODE
     * exception. Its message is not the filtered end-of-stream text, so the Listener receives
     * "Emitted error.". Before the first connect creates mWebSocket, it only logs.
     */
    public void emit() throws Exception {
        if (listener != null && mWebSocket != null) {
            Log.v(TAG, "Emit exception.");
            listener.onError(mWebSocket, new WebSocketException(WebSocketError.UNKNOWN_OPCODE, "Emitted error."));
        } else {
            Log.v(TAG, "Can't emit exception. Listener or socket is not ready.");
        }
    }
}
