// Stand-in for AppCenter's ingestion service, where the AppCenter SDK uploads crash reports (a service).
package ericsson.tv.cloud.client.android;

import android.app.Application;
import android.os.HandlerThread;
import android.util.Base64;

import com.microsoft.appcenter.AppCenter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Takes the logs the AppCenter SDK sends (POST /logs?api-version=1.0.0 with its app secret and
 * install id in the headers and a JSON body {"logs": [...]}, gzipped when large) and keeps them;
 * answers a request that lacks any of these with 400. The SDK only speaks HTTPS: this listens on
 * 127.0.0.1 with a certificate made for the run (by the JDK's keytool), which the host's TLS
 * trusts for connections to it.
 */
class CrashIngestion {
    /**
     * Password for both the key store made for the run and the key inside it; keytool, the store's
     * loading and the key managers all use it.
     */
    private static final char[] PASSWORD = "stand-in".toCharArray();
    /**
     * Set by get() once the server has started; nothing here clears it, so every test in the JVM
     * shares it.
     */
    private static CrashIngestion running;

    private final HttpsServer server;
    /**
     * Logs in arrival order; the server's threads fill the list and the tests read it, so every
     * access holds its lock.
     */
    private final List<JSONObject> received = new ArrayList<>();

    /** The stand-in of this run, started on first use. */
    static synchronized CrashIngestion get() {
        // A start that throws leaves running null, so the next call tries again.
        if (running == null) {
            try {
                running = new CrashIngestion();
            } catch (Exception e) {
                throw new IllegalStateException("AppCenter's ingestion stand-in did not start", e);
            }
        }
        return running;
    }

    /**
     * What the AppCenter SDK keeps of a process in static fields: its instances, and the app's
     * files, preferences, network state, user and session it was started with.
     */
    private static final String[] PROCESS_STATE = {"AppCenter.sInstance", "crashes.Crashes.sInstance",
            "crashes.utils.ErrorLogHelper.sErrorLogDirectory", "crashes.utils.ErrorLogHelper.sNewMinidumpDirectory",
            "crashes.utils.ErrorLogHelper.sPendingMinidumpDirectory", "utils.storage.SharedPreferencesManager.sContext",
            "utils.storage.SharedPreferencesManager.sSharedPreferences", "utils.storage.FileManager.sContext",
            "utils.NetworkStateHelper.sSharedInstance", "utils.context.UserIdContext.sInstance",
            "utils.context.SessionContext.sInstance", "utils.crypto.CryptoUtils.sInstance"};

    /** A new process of the app: the AppCenter SDK is as not yet loaded, and will upload here. */
    static void newProcess() {
        // The SDK instance from the previous start, if any. Its lifecycle listener is unregistered
        // and its handler thread stopped, so it does not act alongside the new one.
        AppCenter old = ReflectionHelpers.getStaticField(AppCenter.class, "sInstance");
        if (old != null) {
            ((Application) RuntimeEnvironment.getApplication()).unregisterActivityLifecycleCallbacks(
                    ReflectionHelpers.getField(old, "mApplicationLifecycleListener"));
            HandlerThread thread = ReflectionHelpers.getField(old, "mHandlerThread");
            if (thread != null) {
                // quitSafely lets messages that are already due run before the thread ends.
                thread.quitSafely();
            }
        }
        for (String field : PROCESS_STATE) {
            // Splits each entry at the last dot: "crashes.utils.ErrorLogHelper.sErrorLogDirectory"
            // gives the class crashes.utils.ErrorLogHelper under the SDK's package and the field
            // sErrorLogDirectory, which is set to null.
            int dot = field.lastIndexOf('.');
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(CrashIngestion.class.getClassLoader(),
                    "com.microsoft.appcenter." + field.substring(0, dot)), field.substring(dot + 1), null);
        }
        AppCenter.setLogUrl(get().url());
    }

    private CrashIngestion() throws Exception {
        // The temp file only reserves a unique path. It is deleted at once because keytool creates
        // a new store there and cannot open an existing empty file as one; deleteOnExit removes
        // the store when the JVM ends.
        File store = File.createTempFile("ingestion", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", "ingestion", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2").redirectErrorStream(true).start();
        // Reading keytool's output to the end, stderr merged in, keeps it from stalling on a full
        // pipe before waitFor.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool made no certificate");
        }
        // The same store supplies the server's key and the client's trust, so connections made
        // through tls accept the certificate just created.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);

        // Port 0 binds a free loopback port, which url() and HostTls read back.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Only paths under /logs reach receive.
        server.createContext("/logs", this::receive);
        // Daemon threads keep a server that is left running from holding the JVM open; the cached
        // pool handles each request as it comes.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "CrashIngestion");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        // Becomes the default for every HttpsURLConnection created later in this JVM, so the SDK's
        // connections go through HostTls.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HostTls(tls.getSocketFactory(), server.getAddress().getPort()));
    }

    /**
     * The host's TLS for HTTPS connections: one to the stand-in trusts its certificate; any other
     * goes the platform's way.
     */
    private static final class HostTls extends SSLSocketFactory {
        /**
         * Socket factory of the context built from the run's key store.
         */
        private final SSLSocketFactory own;
        /**
         * The server's port; own is used only for connections to it.
         */
        private final int port;

        HostTls(SSLSocketFactory own, int port) {
            this.own = own;
            this.port = port;
        }

        /**
         * Looked up on each call; NoSuchAlgorithmException is rethrown as IOException because
         * createSocket may throw only that.
         */
        private static SSLSocketFactory platform() throws IOException {
            try {
                return SSLContext.getDefault().getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            boolean standIn = port == this.port && socket.getInetAddress().isLoopbackAddress();
            return (standIn ? own : platform()).createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // Sockets opened through this and the other overloads below always use the platform's
            // default factory.
            return platform().createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return platform().createSocket(host, port, local, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return platform().createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return platform().createSocket(host, port, local, localPort);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suites are reported from own for both paths.
            return own.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return own.getSupportedCipherSuites();
        }
    }

    String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private void receive(HttpExchange exchange) throws IOException {
        // Stays 400 unless every check passes and the body parses.
        int status = 400;
        try (InputStream in = exchange.getRequestBody()) {
            // The request must be a POST with exactly the query api-version=1.0.0 and must carry
            // App-Secret and Install-ID headers; their values are not checked.
            if (exchange.getRequestMethod().equals("POST")
                    && "api-version=1.0.0".equals(exchange.getRequestURI().getQuery())
                    && exchange.getRequestHeaders().getFirst("App-Secret") != null
                    && exchange.getRequestHeaders().getFirst("Install-ID") != null) {
                // A gzip body is inflated as it is read; any other encoding is read as it is.
                InputStream body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                        ? new GZIPInputStream(in) : in;
                // The body must be a JSON object with a "logs" array of objects; anything else
                // throws JSONException.
                JSONArray logs = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONArray("logs");
                // A request's logs are added under one hold of the lock, so a take() sees all of
                // them or none.
                synchronized (received) {
                    for (int i = 0; i < logs.length(); i++) {
                        received.add(logs.getJSONObject(i));
                    }
                }
                status = 200;
            }
        } catch (JSONException notLogs) {
            // A body that is not the expected JSON gets 400.
            status = 400;
        }
        // The answer's length is known in advance and passed to sendResponseHeaders.
        byte[] answer = (status == 200 ? "{\"status\":\"Success\"}" : "{\"status\":\"Bad request\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Reads the size under the lock and removes nothing, unlike take().
     */
    int count() {
        synchronized (received) {
            return received.size();
        }
    }

    /** The logs received since the last take, in order. */
    List<JSONObject> take() {
        synchronized (received) {
            // Copying and clearing under a single lock means a log that arrives meanwhile goes to
            // the next take and is neither lost nor returned twice.
            List<JSONObject> taken = new ArrayList<>(received);
            received.clear();
            return taken;
        }
    }

    /** A log a line: its type and what it carries (services, exception, attachment's name and first line). */
    static String describe(JSONObject log) {
        // optString returns "" for a missing type, which falls through to the last return.
        String type = log.optString("type");
        if (type.equals("startService")) {
            return type + " " + log.optJSONArray("services");
        }
        if (type.equals("managedError")) {
            JSONObject exception = log.optJSONObject("exception");
            // For example "managedError java.lang.NullPointerException: <message>"; a log with no
            // exception object gives "managedError ".
            return type + " " + (exception == null ? "" : exception.optString("type") + ": " + exception.optString("message"));
        }
        if (type.equals("errorAttachment")) {
            // data is base64 text, and only its first line is kept: an attachment log.txt starting
            // "Build: 1.0.0\n" gives "errorAttachment log.txt text/plain: Build: 1.0.0".
            String text = new String(Base64.decode(log.optString("data"), Base64.DEFAULT), StandardCharsets.UTF_8);
            return type + " " + log.optString("fileName") + " " + log.optString("contentType") + ": " + text.split("\n", 2)[0];
        }
        return type;
    }
}
