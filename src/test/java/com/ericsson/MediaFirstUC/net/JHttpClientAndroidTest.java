package com.ericsson.MediaFirstUC.net;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.AssetManager;

import com.ericsson.MediaFirstUC.core.Helper;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/** The engine's use of the HTTP client (its host's call), against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class JHttpClientAndroidTest {

    /**
     * Store password of every keytool key store; it also loads them and registers the client
     * certificate, and the TLS test checks that another password is refused.
     */
    private static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Answers with the method, path, X-Test header and body it got; /missing is a 404. */
    private static HttpServer serve(HttpServer server) {
        // The echo lets assertions see exactly what the client sent. For example, GET /echo?x=1
        // with header X-Test:one and an empty body gives "GET /echo?x=1 one ", ending in a space.
        // A missing X-Test header prints as "null".
        server.createContext("/", exchange -> {
            String body = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (exchange instanceof HttpsExchange) {
                // Only over TLS is the subject of the client's certificate appended, which lets
                // the HTTPS test prove which certificate was sent.
                body += " client=" + ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
            }
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            // The length is fixed up front from bytes.length. /missing still gets the echo body,
            // with status 404, so the error body is checked too.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** What came back to the engine's callbacks. */
    private static List<String> engine() {
        List<String> seen = new ArrayList<>();
        // Messages come back in logged order, so the final list comparison also checks the order
        // of the callbacks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            seen.add(item.msg);
        }
        return seen;
    }

    @Before
    @After
    public void noMainActivity() {
        // Runs both before and after each test, so the activity that the TLS test sets through
        // Helper is not left for the next test.
        Helper.setMainActivity(null);
    }

    @Test
    public void performsTheEnginesRequestsAndHandsBackTheBodies() throws Exception {
        // Port 0 lets the OS pick a free port. The first client gets it through setPortNumber, and
        // the others write it into their URL.
        HttpServer server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        int port = server.getAddress().getPort();
        try {
            JHttpClientAndroid get = new JHttpClientAndroid();
            assertEquals(0, get.setURL("http://127.0.0.1/echo?x=1"));
            assertEquals(0, get.setPortNumber(port));
            assertEquals(0, get.appendHeader("X-Test:one"));
            assertEquals(0, get.setTimeOut(5000));
            // The two numbers come back as the first two arguments of the callback; true selects
            // performHttpCallbackRaw, false performHttpCallback. The result is the HTTP status.
            assertEquals(200, get.performWithCallback(1, 11, false));

            JHttpClientAndroid post = new JHttpClientAndroid();
            post.setURL("http://127.0.0.1:" + port + "/form");
            // Method 1 sends a POST, as the echoed "POST /form" shows.
            post.setMethod(1);
            post.setPostData("a=b&c=d\u20ac");
            assertEquals(200, post.performWithCallback(2, 12, true));

            File saved = new File(folder.getRoot(), "saved.txt");
            JHttpClientAndroid download = new JHttpClientAndroid();
            download.setURL("http://127.0.0.1:" + port + "/file");
            // With a file path the body is written to that file, and the callback still reports
            // the body, as the expected list shows for call 3.
            download.setFilePath(saved.getPath());
            assertEquals(200, download.performWithCallback(3, 13, false));
            assertEquals("GET /file null ", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1));

            // An error status brings the error body; an unknown method goes as GET.
            JHttpClientAndroid missing = new JHttpClientAndroid();
            missing.setURL("http://127.0.0.1:" + port + "/missing");
            missing.setMethod(7);
            assertEquals(404, missing.performWithCallback(4, 14, false));

            // Nothing listens: no status, no body.
            ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
            closed.close();
            JHttpClientAndroid refused = new JHttpClientAndroid();
            refused.setURL("http://127.0.0.1:" + closed.getLocalPort() + "/");
            assertEquals(400, refused.performWithCallback(5, 15, false));

            // A raw body comes back byte for byte (the server echoes the header's euro sign).
            JHttpClientAndroid raw = new JHttpClientAndroid();
            raw.setURL("http://127.0.0.1:" + port + "/raw");
            raw.appendHeader("X-Test:\u20ac");
            assertEquals(200, raw.performWithCallback(6, 16, true));

            assertEquals(1, new JHttpClientAndroid().setURL("no url"));
            assertEquals(List.of(
                    "performHttpCallback(1, 11, GET /echo?x=1 one )",
                    // The euro sign goes and comes as UTF-8, e2 82 ac.
                    "performHttpCallbackRaw(2, 12, POST /form null a=b&c=d\u00e2\u0082\u00ac)",
                    "performHttpCallback(3, 13, GET /file null )",
                    "performHttpCallback(4, 14, GET /missing null )",
                    "performHttpCallback(5, 15, null)",
                    "performHttpCallbackRaw(6, 16, GET /raw \u00e2\u0082\u00ac )"), engine());
        } finally {
            server.stop(0);
        }
    }

    /** A PKCS#12 key store made by keytool: an EC key and its self-signed certificate. */
    private File keyStore(String name, String dname, String... extensions) throws Exception {
        File store = new File(folder.getRoot(), name);
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "key", "-dname", dname, "-keyalg", "EC", "-validity", "1"));
        command.addAll(List.of(extensions));
        // waitFor returns keytool's exit code, so a failed key generation stops the test here;
        // inheritIO shows keytool's output.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return store;
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void sendsTheClientCertificateOfTheAsset() throws Exception {
        File client = keyStore("client.pfx", "CN=client");
        File serverKeys = keyStore("server.p12", "CN=server", "-ext", "SAN=ip:127.0.0.1");

        // The app's asset <id>.cer.pfx, here added to the activity's assets as an asset package.
        File assets = new File(folder.getRoot(), "assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(assets))) {
            // The entry name under assets/ is the id plus ".cer.pfx"; the id "tv-client" is the
            // one registered further down.
            zip.putNextEntry(new ZipEntry("assets/tv-client.cer.pfx"));
            zip.write(Files.readAllBytes(client.toPath()));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // addAssetPath is not public, so it is called by reflection; after the call, the zip's
        // assets/ entries can be read through activity.getAssets().
        ReflectionHelpers.callInstanceMethod(AssetManager.class, activity.getAssets(), "addAssetPath",
                ClassParameter.from(String.class, assets.getPath()));
        Helper.setMainActivity(activity);

        // The server asks for a client certificate and trusts the one made above; the client
        // trusts the server's through the platform's trust store.
        SSLContext serverContext = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(load(serverKeys), PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("SunX509");
        // The server trusts the client's own store, so the client's self-signed certificate
        // passes.
        trust.init(load(client));
        serverContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = serverContext.getDefaultSSLParameters();
                // With client authentication required, the handshake only succeeds if the client
                // presents a certificate, which the echoed subject then shows.
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        serve(server);
        // The client trusts the server through these system properties. The finally block clears
        // them, so later tests get the default trust store.
        System.setProperty("javax.net.ssl.trustStore", serverKeys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        try {
            // The call returns 0 on success and 1 for a wrong password, an unknown asset id, or a
            // handle, here 42, that is already registered.
            assertEquals(1, JCertificateAndroid.registerClientSslCertificate("tv-client", "wrong", 42));
            assertEquals(1, JCertificateAndroid.registerClientSslCertificate("no-such-id", PASSWORD, 42));
            assertEquals(0, JCertificateAndroid.registerClientSslCertificate("tv-client", PASSWORD, 42));
            assertEquals(1, JCertificateAndroid.registerClientSslCertificate("tv-client", PASSWORD, 42));

            JHttpClientAndroid https = new JHttpClientAndroid();
            https.setURL("https://127.0.0.1:" + server.getAddress().getPort() + "/secure");
            // Handle 43 was never registered, so it is refused; 42 is accepted.
            assertEquals(1, https.setSslCertificate(43));
            assertEquals(0, https.setSslCertificate(42));
            assertEquals(200, https.performWithCallback(6, 16, false));
            // The same client is reused for a POST and still presents the registered certificate.
            https.setMethod(1);
            https.setPostData("p");
            assertEquals(200, https.performWithCallback(7, 17, false));

            assertEquals(0, JCertificateAndroid.unregisterCertificate(42));
            // The handle is gone after the first call, so a second unregister returns 1.
            assertEquals(1, JCertificateAndroid.unregisterCertificate(42));
            // The empty body of the GET leaves two spaces before "client=".
            assertEquals(List.of("performHttpCallback(6, 16, GET /secure null  client=CN=client)",
                    "performHttpCallback(7, 17, POST /secure null p client=CN=client)"), engine());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            server.stop(0);
        }
    }

    /**
     * Opens a PKCS#12 store with the shared PASSWORD, for the server's key manager and trust
     * manager.
     */
    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }
}
