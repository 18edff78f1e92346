/*
 * Checks the diagnostic bridge commands. The bug report carries the engine log read from its file
 * under external storage, plus a system log that starts with build and shell details. The
 * screenshot comes back as base64 JPEG data whose size matches the reported width and height. The
 * perf event needs its text.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDiagnosticsTest {

    /**
     * Parses the last reply evaluated: the text between the last "messageReceived(" (16
     * characters) and the last ')' of the output.
     */
    private static JSONObject reply(MainActivity activity, String url) throws Exception {
        String out = Start.bridge(activity, url);
        return new JSONObject(out.substring(out.lastIndexOf("messageReceived(") + 16, out.lastIndexOf(')')));
    }

    @Test
    public void reportsTheLogsAndTheScreen() throws Exception {
        MainActivity activity = Start.launch(null);
        // The engine's log, where the engine writes it.
        File log = new File(Environment.getExternalStorageDirectory(),
                "cytetor/log/com.tangerineglobal.start.tv_Cytetor 0_0-stand-in/imc-1.log");
        // Files.write does not create missing parent directories, so they are made first.
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "engine up\nengine ready\n".getBytes(StandardCharsets.UTF_8));

        JSONObject logs = reply(activity, "bridge://shell/bugReport?commandId=1").getJSONObject("logs");
        assertEquals("engine up\nengine ready\n", logs.getString("ImcLog"));
        // The header has an empty appSessionId here, and the log lines follow it.
        assertTrue(logs.getString("SystemLog"), logs.getString("SystemLog").startsWith(
                "Build: 1.0.0\nShell: Cytetor 0.0-stand-in\nappSessionId: \nThe last 500 lines of the log:\n"));

        JSONObject shot = reply(activity, "bridge://devTools/takeScreenshot?commandId=2");
        assertEquals("true", shot.getString("success"));
        byte[] jpeg = Base64.decode(shot.getString("screenshot"), Base64.DEFAULT);
        // Every JPEG starts with the bytes FF D8, its start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(shot.getInt("width"), bitmap.getWidth());
        assertEquals(shot.getInt("height"), bitmap.getHeight());

        assertEquals("{\"commandId\":\"3\",\"Name\":\"AndroidTest\"}",
                reply(activity, "bridge://AndroidTest?commandId=3").toString());
        // With a text the perf event is taken silently; without one the reply below reports
        // success false.
        assertTrue(Start.bridge(activity, "bridge://devTools/perfEvent?commandId=4&text=tuned").endsWith("< null\n"));
        assertEquals("{\"commandId\":\"5\",\"success\":false}",
                reply(activity, "bridge://devTools/perfEvent?commandId=5").toString());
    }
}
