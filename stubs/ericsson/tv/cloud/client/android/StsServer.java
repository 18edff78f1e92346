// Stand-in for the STS server (the token service the test harness logs in to): HTTPS on 127.0.0.1.
package ericsson.tv.cloud.client.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The STS of one environment, sts.&lt;env&gt;.streamhost.example and
 * appgw-stsssl.&lt;env&gt;.streamhost.example, behind a proxy on 127.0.0.1 that tunnels to those
 * two names only. While it runs, the JVM's settings https.proxyHost/https.proxyPort name the
 * proxy and its trust store (javax.net.ssl.trustStore) holds the STS's own certificate alone,
 * as a device set up for the test would.
 * The STS asks each client for its certificate and trusts only those it issued: one for each
 * entry account=password of its certificates setting, a key and certificate (subject CN=account)
 * in the PKCS12 asset &lt;name&gt;.cer.pfx (name: the account before '@') locked with the
 * password (at least 6 characters); assets() is a package of these assets. GET /certActive on
 * appgw-stsssl answers 200 with a new access token and the user id of the certificate's account
 * if that account is one of its own, else 403. Keys are made by the JDK's keytool.
 */
public class StsServer {
    private static final String TAG = "StsServer";
    private static final String[] SETTINGS = {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    private final String gateway;
    private final List<String> hosts;
    private final Map<String, String> userIds = new HashMap<>();
    private final File dir;
    private SSLContext context;
    private ServerSocket proxy;

    private StsServer(String env) throws IOException {
        gateway = "appgw-stsssl." + env + ".streamhost.example";
        hosts = Arrays.asList("sts." + env + ".streamhost.example", gateway);
        dir = Files.createTempDirectory("sts").toFile();
    }

    /**
     * Starts the STS of env with its accounts (comma-separated) and the certificates it issued
     * (account=password, comma-separated).
     */
    public static StsServer start(String env, String accounts, String certificates)
            throws IOException, GeneralSecurityException, InterruptedException {
        StsServer sts = new StsServer(env);
        for (String account : accounts.split(",")) {
            sts.userIds.put(account, UUID.randomUUID().toString());
        }
        char[] secret = UUID.randomUUID().toString().toCharArray();
        File own = sts.keys("sts", "CN=" + sts.hosts.get(0), new String(secret),
                "SAN=dns:" + sts.hosts.get(0) + ",dns:" + sts.gateway);
        KeyStore ownKeys = load(own, secret);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        try (ZipOutputStream assets = new ZipOutputStream(new FileOutputStream(new File(sts.dir, "assets.zip")))) {
            for (String certificate : certificates.split(",")) {
                String account = certificate.substring(0, certificate.indexOf('='));
                String password = certificate.substring(certificate.indexOf('=') + 1);
                String name = account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
                File pfx = sts.keys(name, "CN=" + account, password, null);
                trusted.setCertificateEntry(name, load(pfx, password.toCharArray()).getCertificate(name));
                assets.putNextEntry(new ZipEntry("assets/" + name + ".cer.pfx"));
                assets.write(Files.readAllBytes(pfx.toPath()));
            }
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(ownKeys, secret);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        sts.context = SSLContext.getInstance("TLS");
        sts.context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        KeyStore platform = KeyStore.getInstance("PKCS12");
        platform.load(null, null);
        platform.setCertificateEntry("sts", ownKeys.getCertificate("sts"));
        File trustStore = new File(sts.dir, "truststore.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            platform.store(out, secret);
        }
        sts.proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String[] values = {"127.0.0.1", String.valueOf(sts.proxy.getLocalPort()), trustStore.getPath(),
                new String(secret), "PKCS12"};
        for (int i = 0; i < SETTINGS.length; i++) {
            System.setProperty(SETTINGS[i], values[i]);
        }
        dropDefaultTrust();
        Thread accepting = new Thread(sts::accept, TAG);
        accepting.setDaemon(true);
        accepting.start();
        return sts;
    }

    /** The package (a zip) that holds the certificate assets. */
    public String assets() {
        return new File(dir, "assets.zip").getPath();
    }

    public void stop() throws IOException {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        dropDefaultTrust();
        proxy.close();
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }

    /**
     * The platform's TLS provider reads its trust store anew: Robolectric's provider (Conscrypt)
     * keeps the default trust it read first; the JDK's reads it at each use.
     */
    private static void dropDefaultTrust() {
        try {
            Class<?> parameters = Class.forName("org.conscrypt.SSLParametersImpl");
            for (String name : new String[] {"defaultX509TrustManager", "defaultParameters"}) {
                Field field = parameters.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException notThere) {
            Log.i(TAG, "The TLS provider keeps no default trust: " + notThere);
        }
    }

    /** A new key and self-signed certificate (alias name) in the PKCS12 file dir/name.cer.pfx. */
    private File keys(String name, String subject, String password, String extension)
            throws IOException, InterruptedException {
        File file = new File(dir, name + ".cer.pfx");
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.getPath(),
                "-storetype", "PKCS12", "-storepass", password, "-alias", name, "-keyalg", "EC",
                "-dname", subject, "-validity", "1"));
        if (extension != null) {
            command.addAll(Arrays.asList("-ext", extension));
        }
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + output);
        }
        return file;
    }

    private static KeyStore load(File file, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    private void accept() {
        try {
            while (true) {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), TAG).start();
            }
        } catch (IOException closed) {
            Log.i(TAG, "Stopped");
        }
    }

    /** The proxy: a CONNECT to one of the STS's names on port 443 reaches the STS. */
    private void tunnel(Socket client) {
        try (Socket plain = client) {
            String request = line(plain.getInputStream());
            while (!line(plain.getInputStream()).isEmpty()) {
                // the request's headers
            }
            String[] words = request.split(" ");
            OutputStream out = plain.getOutputStream();
            if (words.length < 2 || !words[0].equals("CONNECT") || !words[1].endsWith(":443")
                    || !hosts.contains(words[1].substring(0, words[1].length() - 4))) {
                Log.i(TAG, "Refused: " + request);
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
            tls.setUseClientMode(false);
            tls.setNeedClientAuth(true);
            serve(tls, words[1].substring(0, words[1].length() - 4));
        } catch (IOException e) {
            Log.i(TAG, "Connection ended: " + e);
        }
    }

    private void serve(SSLSocket tls, String host) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8));
        String request = in.readLine();
        for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
            // the request's headers
        }
        X509Certificate certificate = (X509Certificate) tls.getSession().getPeerCertificates()[0];
        String account = certificate.getSubjectX500Principal().getName().replaceFirst("^CN=", "");
        String status;
        String body = "";
        if (request == null || !host.equals(gateway) || !request.startsWith("GET /certActive ")) {
            status = "404 Not Found";
        } else if (!userIds.containsKey(account)) {
            status = "403 Forbidden";
        } else {
            status = "200 OK";
            body = "{\"AccessToken\":\"" + UUID.randomUUID() + "\",\"Bootstrap\":{\"UserId\":\""
                    + userIds.get(account) + "\"}}";
        }
        Log.i(TAG, request + " from " + account + ": " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = tls.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
        tls.close();
    }

    /** A line of the proxy request, read byte by byte so that nothing after it is taken. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII.name());
    }
}
