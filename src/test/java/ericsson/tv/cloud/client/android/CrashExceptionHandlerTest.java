/*
 * Checks what becomes of a crash of the app: the report that the next start hands to the page,
 * crash files sent to a test service endpoint, and reports the AppCenter SDK uploads as the user
 * chooses in a dialog. The tests crash the app with the devTools crashApp command, pass the thrown
 * exception to Host.crash, and start the app again with a "launch" event, reading the new activity
 * from Start.app. The first two tests clear the handler's static "current" before launching, so
 * that this start registers the handler.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class CrashExceptionHandlerTest {

    /**
     * Report fields arrive as base64 of gzip data: first decoded, then inflated and read as UTF-8
     * text.
     */
    private static String gunzip(String base64) throws Exception {
        byte[] zipped = Base64.decode(base64, Base64.DEFAULT);
        return new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aCrashIsHandedToThePageThatOpensAfterIt() throws Exception {
        // A new process: the handler is registered by this start of the app.
        ReflectionHelpers.setStaticField(CrashExceptionHandler.class, "current", null);
        MainActivity activity = Start.launch(null);
        try {
            Start.bridge(activity, "bridge://devTools/crashApp?commandId=1");
            fail("the app did not crash");
        } catch (NullPointerException crash) {
            Host.crash(crash);
        }

        Host.event(activity, "launch");
        activity = (MainActivity) Start.app.get();
        // The subscription has to be in place before the page reports itself opened, because that
        // is when the report is delivered to crashCb.
        Start.bridge(activity, "bridge://shell/onPostCrashLog?commandId=2&callback=crashCb");
        String out = Start.bridge(activity, "bridge://app/ready?commandId=3&state=page_opened");
        // 14 is the length of "  js: crashCb(", so call starts at the report's JSON, which ends
        // just before the first ")\n".
        String call = out.substring(out.indexOf("  js: crashCb(") + 14);
        JSONObject report = new JSONObject(call.substring(0, call.indexOf(")\n")));
        assertEquals("com.tangerineglobal.start.tv_BuildType=release_BuildNumber=1.0_BuildType=android_BuildVersion=15",
                report.getString("buildVersion"));
        // The inflated log is the assertion's message, so a failure shows what the log held
        // instead of the exception's class or the command's name.
        assertTrue(gunzip(report.getString("crashLog")), gunzip(report.getString("crashLog")).contains(
                "java.lang.NullPointerException") && gunzip(report.getString("crashLog")).contains("crashApp"));
        assertTrue(gunzip(report.getString("appLog")).startsWith("Build: 1.0.0\nShell: Cytetor 0.0-stand-in\n"));

        // Each report is handed over once.
        Start.bridge(activity, "bridge://app/restart?commandId=4");
        // After a restart, the opened page gets no second crashCb call for the same report.
        assertFalse(Start.bridge(activity, "bridge://app/ready?commandId=5&state=page_opened").contains("crashCb"));
    }

    @Test
    public void storedReportsGoToTheTestServiceOnce() throws Exception {
        ReflectionHelpers.setStaticField(CrashExceptionHandler.class, "current", null);
        MainActivity activity = Start.launch(null);
        // A report an earlier version of the app stored.
        File stored = new File(activity.getFilesDir(), "AppCrash-1700000000000.log");
        Files.write(stored.toPath(), "{\n    \"Crash\": true\n}".getBytes(StandardCharsets.UTF_8));
        List<String> received = new ArrayList<>();
        // Port 0 lets the system choose a free port; the test reads it back to build the endpoint.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/crash", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Start.bridge(activity, "bridge://devTools/setEnvironment?commandId=1&testServiceEndpoint="
                    + "http%3A%2F%2F127.0.0.1%3A" + server.getAddress().getPort() + "%2Fcrash");
            // Waits at most 100 × 50 ms = 5 s, taking the file's removal as the sign that the
            // upload is done.
            for (int i = 0; i < 100 && stored.exists(); i++) {
                Thread.sleep(50);
            }
        } finally {
            // Runs in finally, so the port is freed even when the wait or the command throws.
            server.stop(0);
        }
        // Exactly one request arrives, and its body is the file's text with the line breaks
        // removed.
        assertEquals(List.of("{    \"Crash\": true}"), received);
        assertFalse(stored.exists());
    }

    /** The app crashes; Android ends it and the user starts it anew. Returns the screen of the new start. */
    private static String crashAndStartAgain() throws Exception {
        try {
            Start.bridge(Start.app.get(), "bridge://devTools/crashApp?commandId=1");
            fail("the app did not crash");
        } catch (NullPointerException crash) {
            Host.crash(crash);
        }
        return Host.event((MainActivity) Start.app.get(), "launch");
    }

    /**
     * What AppCenter's ingestion (its stand-in) received, sorted, once it holds a crash and its
     * attachment (10 s at most): the two go in requests of their own.
     */
    private static List<String> uploaded() throws Exception {
        // Loops until both a managedError and an errorAttachment have been seen, or 10 s have
        // passed; on timeout it returns whatever arrived, so the assertion shows it.
        List<String> logs = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !(logs.toString().contains("managedError") && logs.toString().contains("errorAttachment")); ) {
            Start.settle();
            // take() empties the server's list on each pass, so no log is counted twice;
            // startService logs are dropped, leaving only the crash logs.
            for (JSONObject log : CrashIngestion.get().take()) {
                if (!log.getString("type").equals("startService")) {
                    logs.add(CrashIngestion.describe(log));
                }
            }
        }
        // Sorting makes the order of the two requests irrelevant; "errorAttachment" sorts before
        // "managedError".
        Collections.sort(logs);
        return logs;
    }

    @Test
    public void appCenterSendsTheCrashAndTheAppsLogAsTheUserChooses() throws Exception {
        Start.launch(null);
        // Discards the logs of the first start, so uploaded() sees only what follows the crashes.
        CrashIngestion.get().take();
        // Buttons -1, -2 and -3 are Send, Always send and Don't send; Host.event answers one with
        // "dialog <number>".
        String asked = "  dialog: Send crash report? | The app stopped last time. Send a crash report?"
                + " | button -1 Send | button -2 Always send | button -3 Don't send\n";
        assertTrue(crashAndStartAgain().contains(asked));
        // Don't send: the first crash's report is dropped.
        Host.event((MainActivity) Start.app.get(), "dialog -3");
        assertTrue(crashAndStartAgain().contains(asked));
        // Always send: the second crash's report goes, and the choice holds for later crashes.
        Host.event((MainActivity) Start.app.get(), "dialog -2");
        // Only the report the user let go arrives, with the app's log.
        List<String> sent = List.of("errorAttachment log.txt text/plain: Build: 1.0.0", "managedError"
                + " java.lang.NullPointerException: Cannot invoke \"java.util.Date.clone()\" because \"date\" is null");
        // The crash and the app's log arrive as separate entries: the log's first line and the
        // exception's message.
        assertEquals(sent, uploaded());
        // Always: the next crash goes without asking.
        assertFalse(crashAndStartAgain().contains("dialog:"));
        // The third crash sends the same pair without a dialog.
        assertEquals(sent, uploaded());
    }
}
