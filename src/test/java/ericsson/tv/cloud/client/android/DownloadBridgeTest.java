/*
 * Exercises the page's download commands through the bridge and asserts the exact onState and
 * onProgress callback lines the page receives. Each test launches the app, sets a user through
 * setEnvironment, and subscribes to both events before starting downloads. Start.waitMillis
 * advances time. As the assertions show, a running download gains 25 percent a second, 37500000 of
 * its 150000000 bytes, and only one download runs at a time while the others report the queued
 * state. Playback, the activity's lifecycle, the network, the preferred network and the user are
 * changed through bridge commands and Robolectric shadows to check when downloads wait and when
 * they start.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's download jobs, through the bridge, DownloadService, DownloadController, the downloads database and the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadBridgeTest {

    /**
     * Query tail shared by the startDownload calls; mediaInfo is JSON encoded with Uri.encode and
     * comes back in list entries as "mediaInfo":{"title":"T"}.
     */
    private static final String ITEM = "&ownerId=o1&hostId=http://127.0.0.1:9&mediaInfo=" + Uri.encode("{\"title\":\"T\"}");

    /** The app with a user and Download&Go in its environment, and the page subscribed to the download events. */
    private static MainActivity launch() throws Exception {
        MainActivity activity = Start.launch(null);
        environment(activity, "{\"userId\":\"u1\",\"features\":{\"DownloadAndGo\":true}}");
        // setEnvironment uses commandId 1 and the subscriptions use 2 and 3, so the tests number
        // their own commands from 4.
        bridge(activity, "onDownloadStateChanged?commandId=2&callback=onState");
        bridge(activity, "onDownloadProgressChanged?commandId=3&callback=onProgress");
        return activity;
    }

    private static void environment(MainActivity activity, String env) throws Exception {
        // Uri.encode keeps the JSON's quotes, braces and colons from breaking the query.
        Start.bridge(activity, "bridge://devTools/setEnvironment?commandId=1&env=" + Uri.encode(env));
    }

    private static String bridge(MainActivity activity, String command) throws Exception {
        return Start.bridge(activity, "bridge://download/" + command);
    }

    /**
     * Exact line of one onState call: state("a1", 200, 200, 0) gives   js:
     * onState({"assetId":"a1","status":200,"extraStatus":200,"downloadedFileSize":0}) followed by
     * a newline.
     */
    private static String state(String asset, int status, int extraStatus, long size) {
        return "  js: onState({\"assetId\":\"" + asset + "\",\"status\":" + status + ",\"extraStatus\":" + extraStatus
                + ",\"downloadedFileSize\":" + size + "})\n";
    }

    /**
     * Progress lines always carry status and extraStatus 200, the values a running download
     * reports.
     */
    private static String progress(String media, String asset, int progress) {
        return "  js: onProgress({\"mediaId\":\"" + media + "\",\"assetId\":\"" + asset + "\",\"progress\":" + progress
                + ",\"status\":200,\"extraStatus\":200})\n";
    }

    private static void assertHas(String out, String part) {
        // The whole output is the assertion's message, so a failure shows what came back.
        assertTrue(out, out.contains(part));
    }

    @Test
    public void startsQueuesAndDownloadsOneAfterTheOther() throws Exception {
        MainActivity activity = launch();
        // Nothing is ahead of a1, so it starts at once with 200/200 and size 0.
        String first = bridge(activity, "startDownload?commandId=4&assetId=a1&mediaId=m1&audioTrack=fra" + ITEM);
        assertHas(first, "\"success\":true");
        assertHas(first, state("a1", 200, 200, 0));
        // Without an audio track, and behind the first: queued.
        String second = bridge(activity, "startDownload?commandId=5&assetId=a2&mediaId=m2" + ITEM);
        assertHas(second, state("a2", 100, 102, 0));
        assertHas(second, "\"success\":true");
        // A download without a mediaId is refused.
        assertHas(bridge(activity, "startDownload?commandId=6&assetId=a3" + ITEM), "\"success\":false");
        // A segment a second; once the first is done the queued one starts.
        assertEquals("> wait 5000\n" + progress("m1", "a1", 25) + progress("m1", "a1", 50) + progress("m1", "a1", 75)
                + progress("m1", "a1", 100) + state("a1", 600, 600, 150000000) + state("a2", 0, 0, 150000000)
                + state("a2", 200, 200, 150000000) + progress("m2", "a2", 25), Start.waitMillis("wait 5000"));
        // a2's row holds 25 percent of 150000000, which is 37500000.
        assertHas(bridge(activity, "getDownloadsList?commandId=7"), "\"downloadInfo\":["
                + "{\"assetId\":\"a1\",\"mediaId\":\"m1\",\"status\":600,\"extraStatus\":600,\"downloadedFileSize\":150000000,"
                + "\"progress\":100,\"playbackStartTimestamp\":0,\"mediaInfo\":{\"title\":\"T\"}},"
                + "{\"assetId\":\"a2\",\"mediaId\":\"m2\",\"status\":200,\"extraStatus\":200,\"downloadedFileSize\":37500000,"
                + "\"progress\":25,\"playbackStartTimestamp\":0,\"mediaInfo\":{\"title\":\"T\"}}]");
        // Storage is the sum of the two rows: 150000000 + 37500000 = 187500000.
        assertHas(bridge(activity, "getStorageInfo?commandId=8"), "\"storageInfo\":{\"downloadedFilesStorage\":187500000}");
    }

    @Test
    public void pausesResumesCancelsAndDeletes() throws Exception {
        MainActivity activity = launch();
        bridge(activity, "startDownload?commandId=4&assetId=a1&mediaId=m1" + ITEM);
        bridge(activity, "startDownload?commandId=5&assetId=a2&mediaId=m2" + ITEM);
        // After two seconds a1 is at 50 percent, 75000000 bytes, which is the size its pause event
        // carries.
        Start.waitMillis("wait 2000");
        assertHas(bridge(activity, "pauseDownload?commandId=6&assetId=a1"), state("a1", 300, 306, 75000000));
        // Paused by the user, it gets no further and the queued one waits.
        assertEquals("> wait 2000\n", Start.waitMillis("wait 2000"));
        assertHas(bridge(activity, "getDownloadStatus?commandId=7&assetId=a1"), "\"downloadStatus\":{\"assetId\":\"a1\","
                + "\"mediaId\":\"m1\",\"status\":300,\"extraStatus\":306,\"downloadedFileSize\":75000000,\"progress\":50,");
        assertHas(bridge(activity, "resumeDownload?commandId=8&assetId=a1"), state("a1", 200, 200, 75000000));
        // One more second after resuming takes a1 from 50 to 75.
        assertHas(Start.waitMillis("wait 1000"), progress("m1", "a1", 75));
        // Cancelled and kept: the row says so, and the queued one starts.
        String cancel = bridge(activity, "cancelDownload?commandId=9&assetId=a1&removeDBEntry=false");
        // Cancelling at 75 percent reports 500/501 with 112500000 bytes, and a2, queued until now,
        // starts.
        assertHas(cancel, state("a1", 500, 501, 112500000));
        assertHas(cancel, state("a2", 200, 200, 112500000));
        // An unknown asset and an empty asset id both fail.
        assertHas(bridge(activity, "cancelDownload?commandId=10&assetId=a9"), "\"success\":false");
        assertHas(bridge(activity, "pauseDownload?commandId=11&assetId="), "\"success\":false");
        String delete = bridge(activity, "deleteDownload?commandId=12&assetId=a1");
        // Deleting the cancelled row reports 900/902 with size 0.
        assertHas(delete, state("a1", 900, 902, 0));
        assertHas(delete, "\"success\":true");
        // Deleting all but keeping the rows stops the running download without an event.
        String all = bridge(activity, "deleteAllDownloads?commandId=13&removeDBEntries=false");
        assertHas(all, "\"success\":true");
        assertFalse(all, all.contains("onState"));
        // No progress line follows either, so the running a2 was stopped.
        assertEquals("> wait 2000\n", Start.waitMillis("wait 2000"));
        // a1, deleted earlier, is gone; a2's kept row reads 900/901 with size 0.
        assertHas(bridge(activity, "getDownloadsList?commandId=14"), "\"downloadInfo\":[{\"assetId\":\"a2\",\"mediaId\":\"m2\","
                + "\"status\":900,\"extraStatus\":901,\"downloadedFileSize\":0,");
    }

    @Test
    public void resumingTheQueuedOneWhileTheRunningOneIsPausedStartsIt() throws Exception {
        MainActivity activity = launch();
        bridge(activity, "startDownload?commandId=4&assetId=a1&mediaId=m1" + ITEM);
        bridge(activity, "startDownload?commandId=5&assetId=a2&mediaId=m2" + ITEM);
        Start.waitMillis("wait 2000");
        bridge(activity, "pauseDownload?commandId=6&assetId=a1");
        // Resuming a2, which never ran, starts it while a1 stays paused, and its first second
        // brings progress 25.
        assertHas(bridge(activity, "resumeDownload?commandId=7&assetId=a2"), state("a2", 200, 200, 75000000));
        assertHas(Start.waitMillis("wait 1000"), progress("m2", "a2", 25));
        // a1 keeps the 300/306 it got when paused while a2 runs.
        assertHas(bridge(activity, "getDownloadStatus?commandId=8&assetId=a1"), "\"status\":300,\"extraStatus\":306,");
        // The paused one can be resumed in turn.
        bridge(activity, "pauseDownload?commandId=9&assetId=a2");
        // After a2 is paused, resuming a1 starts it again and progress lines follow within a
        // second.
        assertHas(bridge(activity, "resumeDownload?commandId=10&assetId=a1"), state("a1", 200, 200, 37500000));
        assertHas(Start.waitMillis("wait 1000"), progress("m1", "a1", 25));
    }

    @Test
    public void answersBeforeAnyUserIsSetAndWithoutAnAsset() throws Exception {
        MainActivity activity = Start.launch(null);
        // With no user set, status and info queries succeed with an empty object.
        assertHas(bridge(activity, "getDownloadStatus?commandId=1&assetId=a1"), "\"success\":true,\"downloadStatus\":{}");
        assertHas(bridge(activity, "getDownloadInfo?commandId=2&assetId=a1"), "\"success\":true,\"downloadInfo\":{}");
        // Without an assetId getDownloadInfo fails; deleteAllDownloads fails here as well.
        assertHas(bridge(activity, "getDownloadInfo?commandId=3"), "\"success\":false");
        assertHas(bridge(activity, "deleteAllDownloads?commandId=4"), "\"success\":false");
        // Leaving playback looks for a queued download.
        assertEquals("> bridge://shell/leavingPlayback?commandId=5\n< null\n",
                Start.bridge(activity, "bridge://shell/leavingPlayback?commandId=5"));
    }

    @Test
    public void theServiceFollowsPlaybackTheNetworkTheEnvironmentAndTheActivity() throws Exception {
        MainActivity activity = launch();
        // Playback holds a download back until it ends.
        Start.bridge(activity, "bridge://shell/enterPlayback?commandId=4");
        // During playback a new download gets 100/102, the same code as a download queued behind
        // another in the first test.
        assertHas(bridge(activity, "startDownload?commandId=5&assetId=a1&mediaId=m1" + ITEM), state("a1", 100, 102, 0));
        // The output of leavingPlayback itself carries a1's start.
        assertHas(Start.bridge(activity, "bridge://shell/leavingPlayback?commandId=6"), state("a1", 200, 200, 0));
        // The service is in the foreground while the activity is not.
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // With the activity paused, the service shows notification 1001 titled "Downloading".
        Start.lifecycle("lifecycle pause");
        assertEquals("Downloading", shadowOf(notifications).getNotification(1001).extras.getString("android.title"));
        Start.lifecycle("lifecycle resume");
        // Resuming the activity removes that notification.
        assertEquals(0, shadowOf(notifications).size());

        // Without a network a download waits; the network's return starts it.
        Start.waitMillis("wait 4000");
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // With no active network, a2 waits with 100/103.
        assertHas(bridge(activity, "startDownload?commandId=7&assetId=a2&mediaId=m2" + ITEM), state("a2", 100, 103, 150000000));
        shadowOf(network).setActiveNetworkInfo(mobile);
        // The network is restored in the shadow and the broadcast announces the change; settle
        // lets the work this posts run before the status is read.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Start.settle();
        assertHas(bridge(activity, "getDownloadStatus?commandId=8&assetId=a2"), "\"status\":200,\"extraStatus\":200");

        // Mobile data is not the preferred network any more: the next one waits until it is again.
        Start.bridge(activity, "bridge://shell/setAppPreference?commandId=9&appPreferenceKey=preferredNetwork&appPreferenceValue=WiFi");
        Start.waitMillis("wait 4000");
        // With WiFi preferred and the mobile network active, a3 waits with the same 100/103 it
        // would get with no network.
        assertHas(bridge(activity, "startDownload?commandId=10&assetId=a3&mediaId=m3" + ITEM), state("a3", 100, 103, 150000000));
        // Setting MobileOrWiFi starts a3 within that command's output.
        assertHas(Start.bridge(activity, "bridge://shell/setAppPreference?commandId=11&appPreferenceKey=preferredNetwork"
                + "&appPreferenceValue=MobileOrWiFi"), state("a3", 200, 200, 150000000));

        // With Download&Go off the environment wipes the user's downloads.
        environment(activity, "{\"features\":{}}");
        assertHas(bridge(activity, "getDownloadsList?commandId=12"), "\"downloadInfo\":[]");
    }

    @Test
    public void theNetworksReturnStartsNoDownloadOfAnotherUser() throws Exception {
        MainActivity activity = launch();
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        bridge(activity, "startDownload?commandId=4&assetId=a1&mediaId=m1" + ITEM);
        // a1 is queued for u1 with no network, and then the user becomes u2.
        environment(activity, "{\"userId\":\"u2\",\"features\":{\"DownloadAndGo\":true}}");
        shadowOf(network).setActiveNetworkInfo(mobile);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The network's return starts nothing for two seconds, because a1 belongs to u1.
        assertEquals("> wait 2000\n", Start.waitMillis("wait 2000"));
        // Its own user's return starts it.
        assertHas(Start.bridge(activity, "bridge://devTools/setEnvironment?commandId=5&env="
                + Uri.encode("{\"userId\":\"u1\",\"features\":{\"DownloadAndGo\":true}}")), state("a1", 200, 200, 0));
    }

    @Test
    public void playsADownloadOfflineAndRecordsTheFirstPlayOnce() throws Exception {
        MainActivity activity = launch();
        Start.bridge(activity, "bridge://videoPlayer/onError?commandId=4&callback=onError");
        bridge(activity, "startDownload?commandId=5&assetId=a1&mediaId=m1" + ITEM);
        // Four seconds complete a1, so it can play offline.
        Start.waitMillis("wait 4000");
        // setDataSource with isOffline=true; each call appends the mediaId.
        String open = "bridge://videoPlayer/setDataSource?commandId=6&ownerId=o1&hostId=127.0.0.1:9&isLive=false&isOffline=true&mediaId=";
        Start.bridge(activity, open + "m1");
        String play = Start.bridge(activity, "bridge://videoPlayer/play?commandId=7");
        // The first play of a downloaded asset reports 800/801 with the time playback started.
        assertHas(play, "  js: onState({\"assetId\":\"a1\",\"status\":800,\"extraStatus\":801,\"playbackStartTimestamp\":");
        // (?s) lets .* span line breaks, and the greedy leading .* makes the group capture the
        // digits of the last playbackStartTimestamp in the output.
        long first = Long.parseLong(play.replaceAll("(?s).*\"playbackStartTimestamp\":(\\d+).*", "$1"));
        Start.bridge(activity, "bridge://videoPlayer/stop?commandId=8");
        Start.bridge(activity, open + "m1");
        // A second play of the same download sends no onState, and its status keeps the first
        // timestamp.
        assertFalse(Start.bridge(activity, "bridge://videoPlayer/play?commandId=9").contains("onState"));
        assertHas(bridge(activity, "getDownloadStatus?commandId=10&assetId=a1"), "\"playbackStartTimestamp\":" + first + "}");
        // What was not downloaded does not play offline.
        Start.bridge(activity, "bridge://videoPlayer/stop?commandId=11");
        // m2 was never downloaded, so setDataSource fails with player error 124 through the
        // onError subscription.
        assertHas(Start.bridge(activity, open + "m2"), "  js: onError({\"message\":\"(player error 124)\"})\n");
    }
}
