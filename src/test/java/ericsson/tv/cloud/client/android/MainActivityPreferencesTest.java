/*
 * Checks the shell's key-value preferences and named files, and the devTools session environment,
 * by sending bridge URLs to a newly launched MainActivity through Start.bridge. Each query carries
 * a commandId and URL-encoded arguments. Assertions read the JSON passed to
 * window.Communicator.messageReceived, and for the environment also the player adapter's getters
 * and the preferences kept by Utils. Calls within a test run in order on one activity, so later
 * reads see earlier writes.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPreferencesTest {

    /**
     * Only the end of the bridge output is checked: it must be the messageReceived script with
     * exactly this JSON. On failure the whole output becomes the assertion message.
     */
    private static void assertReply(MainActivity activity, String reply, String url) throws Exception {
        String out = Start.bridge(activity, url);
        assertTrue(out, out.endsWith("  js: window.Communicator.messageReceived(" + reply + ")\n"));
    }

    @Test
    public void keepsThePagesPreferencesAndFiles() throws Exception {
        MainActivity activity = Start.launch(null);
        // The value arrives URL-encoded, so %20 becomes the space stored under lastChannel.
        assertReply(activity, "{\"command\":\"setAppPreference\",\"commandId\":\"1\",\"success\":true}",
                "bridge://shell/setAppPreference?commandId=1&appPreferenceKey=lastChannel&appPreferenceValue=BBC%20One");
        assertReply(activity, "{\"command\":\"getAppPreference\",\"commandId\":\"2\",\"success\":true,\"lastChannel\":\"BBC One\"}",
                "bridge://shell/getAppPreference?commandId=2&appPreferenceKey=lastChannel");
        // A key that was never set still succeeds, with a JSON null under the key's name.
        assertReply(activity, "{\"command\":\"getAppPreference\",\"commandId\":\"3\",\"success\":true,\"volume\":null}",
                "bridge://shell/getAppPreference?commandId=3&appPreferenceKey=volume");
        // The in-home status is a flag of its own.
        Start.bridge(activity, "bridge://shell/setAppPreference?commandId=4&appPreferenceKey=inHomeStatus&appPreferenceValue=false");
        // Setting inHomeStatus to the string false is seen by Utils.getInHomeStatus. Reading it
        // back gives the string, not a boolean.
        assertFalse(Utils.getInHomeStatus(activity));
        assertReply(activity, "{\"command\":\"getAppPreference\",\"commandId\":\"10\",\"success\":true,\"inHomeStatus\":\"false\"}",
                "bridge://shell/getAppPreference?commandId=10&appPreferenceKey=inHomeStatus");

        assertReply(activity, "{\"command\":\"setFile\",\"commandId\":\"5\",\"success\":true}",
                "bridge://shell/setFile?commandId=5&filePathKey=guide.json&fileData=%7B%22day%22%3A2%7D");
        // The reply uses the file name as its key and carries the stored data in an encoded form
        // ending in an escaped newline, not the text that was written.
        assertReply(activity, "{\"command\":\"getFile\",\"commandId\":\"6\",\"success\":true,\"guide.json\":\"eyJkYXkiOjJ9\\n\"}",
                "bridge://shell/getFile?commandId=6&filePathKey=guide.json");
        // A missing file fails, with an empty string under its name.
        assertReply(activity, "{\"command\":\"getFile\",\"commandId\":\"7\",\"success\":false,\"none.json\":\"\"}",
                "bridge://shell/getFile?commandId=7&filePathKey=none.json");
        // A key that decodes to a path climbing out with .. is refused.
        assertReply(activity, "{\"command\":\"setFile\",\"commandId\":\"8\",\"success\":false}",
                "bridge://shell/setFile?commandId=8&filePathKey=..%2Fescape.json&fileData=x");
        // Without fileData the write fails.
        assertReply(activity, "{\"command\":\"setFile\",\"commandId\":\"9\",\"success\":false}",
                "bridge://shell/setFile?commandId=9&filePathKey=empty.json");
    }

    @Test
    public void passesTheSessionEnvironmentToThePlayer() throws Exception {
        MainActivity activity = Start.launch(null);
        String out = Start.bridge(activity, "bridge://devTools/setEnvironment?commandId=1&env="
                + "%7B%22accountId%22%3A%22acc1%22%2C%22name%22%3A%22lab%22%2C%22buildVersion%22%3A%227%22%2C"
                + "%22userId%22%3A%22u1%22%2C%22tenantId%22%3A%22t1%22%2C%22drmSeed%22%3A%22seed%22%2C"
                + "%22licenseEndpoint%22%3A%22http%3A%2F%2F127.0.0.1%3A8090%22%2C"
                + "%22features%22%3A%7B%22DownloadAndGo%22%3A%7B%7D%7D%7D");
        assertTrue(out, out.endsWith("  js: window.Communicator.messageReceived("
                + "{\"commandId\":\"1\",\"Name\":\"devTools\\/setEnvironment\",\"success\":true})\n"));
        assertEquals("acc1", activity.mpAdapter.accountId());
        assertEquals("u1", activity.mpAdapter.userId());
        assertEquals("t1", activity.mpAdapter.tenantId());
        assertEquals("seed", activity.mpAdapter.GetDRM("KEY_SEED"));
        // The licence endpoint gains the path /rightsmanager.asmx before it becomes the VOD
        // licence URL override.
        assertEquals("http://127.0.0.1:8090/rightsmanager.asmx", activity.mpAdapter.GetDRM("LA_URL_OVERRIDE_URL_VOD"));
        // userReference joins accountId, name and buildVersion with single spaces.
        assertEquals("acc1 lab 7", Utils.getStringPreference(activity, "userReference", null));
        assertEquals("u1", Utils.getCurrentUserIdFromPref(activity));
        // A DownloadAndGo entry in features turns the toggle on even when its object is empty.
        assertTrue(Utils.isDownloadAndGoFeatureToggleEnabled(activity));

        // Parameters straight in the query; features without DownloadAndGo turn it off.
        Start.bridge(activity, "bridge://devTools/setEnvironment?commandId=2&userId=u2&features=%7B%7D");
        assertEquals("u2", activity.mpAdapter.userId());
        assertFalse(Utils.isDownloadAndGoFeatureToggleEnabled(activity));

        // With neither env nor any other parameter, the command fails.
        out = Start.bridge(activity, "bridge://devTools/setEnvironment?commandId=3");
        assertTrue(out, out.endsWith("  js: window.Communicator.messageReceived("
                + "{\"commandId\":\"3\",\"Name\":\"devTools\\/setEnvironment\",\"success\":false})\n"));
    }
}
